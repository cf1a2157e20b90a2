package com.lorlanor.posprinterdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;

public class LogoConfigActivity extends Activity {
    private static String TAG = "PPD_LogoConfig";
    /**
     * Used to match the result in onActivityResult; any value that does not clash with another
     * request from this activity works.
     */
    private int PICK_IMAGE_REQUEST = 1; // Un código arbitrario para identificar la solicitud

    private PPDDevice currentDevice;
    private Activity activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.logo_config_layout);

        //Apertura Shared Preferences
        GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);

        //Recuperac el parametro extra pasado en la llamada a la Activity para seleccionar el dispositivo
        Intent intent = getIntent();
        // Without the extra the index is -1, and the device is loaded with that index.
        int deviceIndex = intent.getIntExtra("deviceIndex", -1);
        currentDevice = new PPDDevice(deviceIndex);
        currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);

        activity = this;

        // Without a stored path the image view is left as it is.
        if (!currentDevice.getPicturePath().equals("")) {
            //Get image view
            ImageView imageView = findViewById(R.id.imageView);
            //Traspasar la imagen a un objeto de tipo Bitmap
            Bitmap myBitmap = BitmapFactory.decodeFile(currentDevice.getPicturePath());
            //Muestra la imagen
            imageView.setImageBitmap(myBitmap);
        }

        Button buttonImageSelect = findViewById(R.id.buttonImageSelect);
        Button buttonCancel = findViewById(R.id.buttonCancel);
        Button buttonExit = findViewById(R.id.buttonExit);
        Button buttonPrint = findViewById(R.id.buttonPrint);


        buttonImageSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonImageSelect PRESSED");
                // Crear un intent para seleccionar una imagen de la galería
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        getResources().getString(R.string.logo_config_cmd_select_type)), PICK_IMAGE_REQUEST);
            }
        });

        buttonPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonPrint PRESSED");

                // Sent as the data to print for the current device.
                String sCommandsEPSON = "$logo$";

                Log.e(TAG, "FINAL ENVIO:" + sCommandsEPSON);

                //Imprime el logo
                GlobalDataStore.tryToPrintData(activity.getApplicationContext(), currentDevice.getDeviceIndex(), sCommandsEPSON);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonCancel PRESSED");
                // Clears the path only in memory; it reaches storage only if the exit button saves
                // preferences, and leaving another way keeps the old logo.
                currentDevice.setPicturePath("");
                ImageView imgView = findViewById(R.id.imageView);
                imgView.setImageBitmap(null);
            }
        });

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "buttonExit PRESSED");
                // Saves currentDevice too, so a cancel followed by exit clears the stored logo.
                GlobalDataStore.savePreferences();
                currentDevice.savePreferences(GlobalDataStore.sharedPreferences);
                finish();
            }
        });


    }

    //************************************************************************
    // FUNCIONES PARA LOGO PICTURE
    //************************************************************************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or one returning no URI leaves the current logo unchanged.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // Obtener el URI de la imagen seleccionada
            Uri imageUri = data.getData();

            // Mostrar la URI de la imagen
            Log.i(TAG, "Image URI: " + imageUri.toString());

            // Convertir la URI en un objeto Bitmap
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                // Calcular el tamaño del Bitmap reducido
                int maxWidth = 384;
                int maxHeight = 384;
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // Keeps the aspect ratio and caps the longer side at 384. Example: 1000x500
                // becomes 384x192; 300x600 becomes 192x384. Integer division rounds down.
                if (width > maxWidth || height > maxHeight) {
                    if (width > height) {
                        height = height * maxHeight / width;
                        width = maxWidth;
                    } else {
                        width = width * maxWidth / height;
                        height = maxHeight;
                    }

                    // The filter flag is false, so scaling uses nearest-neighbour sampling.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }

                Log.i(TAG, "Image Grabar: ");
                //Graba el Bitmap en un archivo
                String myPath = GlobalDataStore.SaveImage(this, bitmap, "logo" + currentDevice.getDeviceIndex());

                ImageView imgView = findViewById(R.id.imageView);
                imgView.setImageBitmap(bitmap);
                //Almacena el path de la imagen en el dispositivo y lo guarda en preferencias
                currentDevice.setPicturePath(myPath);
                currentDevice .savePreferences(GlobalDataStore.sharedPreferences);

            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Error al obtener la imagen", e);
            }
        }
    }


    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }
}
