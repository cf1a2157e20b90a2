/*
 * Receives a URI whose query parameters give a file path (path), a printer slot number (pn,
 * default "1") and a direct flag, and prints the file's image on that slot through
 * GlobalDataStore. With direct=1 it prints at once on a background thread and closes. Otherwise it
 * shows a preview with a button for the requested slot and buttons for up to five stored devices.
 * A path ending in .pdf is printed as its first page rendered to a bitmap, and the preview reuses
 * that page once it is shown; other paths go as a URI to tryToPrintImageUri.
 */
package com.lorlanor.posprinterdriver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

public class PrintFileActivity extends Activity {

    private static final String TAG = "PrintFileActivity";
    /**
     * Set from the path suffix in handleSendImageFile and read by processPrintButton to choose the
     * PDF route.
     */
    private Boolean isPdf= false;
    // Set once the preview shows the PDF's page; until then it shows the loading picture.
    private volatile boolean pdfPageShown = false;
    ImageView previewImageView = null;
    /**
     * Slot number as text, later parsed with Integer.parseInt; a non-numeric value makes the print
     * attempt throw, and the error is only logged.
     */
    String deviceIdStr="1";

    //deviceIdStr=pn
    //path=path
    Handler handler= new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG,"PrintFileActivity onCreate");

        Intent intent = getIntent();
        Uri data = intent.getData();
        Log.d(TAG,"PrintFileActivity:"+data);

        // Without a data URI there is nothing to print, so the activity closes at once.
        if (data != null) {
            handleSendImageFile(data);
        } else {
            Log.e(TAG, "La URI recibida es nula.");
            finish();
        }
    }

    private void handleSendImageFile(Uri data) {

        String path = data.getQueryParameter("path");
        this.deviceIdStr = data.getQueryParameter("pn");
        String direct = data.getQueryParameter("direct");

        // The PDF test looks only at the extension, ignoring case, so "A.PDF" counts, while a PDF
        // whose path lacks that suffix is handled as an image.
        if( (path!=null) && path.toLowerCase().endsWith(".pdf") ){
            System.out.println("Es un archivo PDF");
            this.isPdf=true;
        }else {
            System.out.println("No es un archivo PDF");
            this.isPdf=false;
        }

        if(direct==null){
            direct="";
        }

        if(this.deviceIdStr==null) {
            this.deviceIdStr="1";
        }

        Log.d(TAG, "Path: " + path);
        Log.d(TAG, "PN: " + this.deviceIdStr);
        Log.d(TAG, "direct: " + direct);
        Log.d(TAG, "handleSendImage intent/deviceIdStr" + this.deviceIdStr);

        // Direct mode finishes right after starting the thread, so printing continues with no
        // screen; errors, including a bad pn, are only logged.
        if (direct.equals("1")) {
            final String finalTargetDeviceIndex = this.deviceIdStr;
            Thread imageThread = new Thread(() -> {
                Log.d(TAG, "Image URI: " + path);

                try {
                    Uri imageUri = Uri.parse(path);

                    if( (path!=null) && path.toLowerCase().endsWith(".pdf") ){
                        File file = GlobalDataStore.downloadPdfFile(path, getApplicationContext());
                        Bitmap bitmap = GlobalDataStore.renderPdfPageToBitmap(getApplicationContext(), file, 0);
                        BitmapDrawable drawablePDF = new BitmapDrawable(getResources(), bitmap);

                        // Loads the slot's settings from GlobalDataStore.sharedPreferences, which
                        // this branch does not assign, so it uses whatever that field already
                        // holds.
                        PPDDevice targetDevice = new PPDDevice(Integer.parseInt(this.deviceIdStr));
                        targetDevice.loadPreferences(GlobalDataStore.sharedPreferences);
                        byte[][] preparedData = GlobalDataStore.getImageData(targetDevice, drawablePDF);
                        GlobalDataStore.tryToPrintImageArray(this, Integer.parseInt(finalTargetDeviceIndex), preparedData);
                    }
                    else {
                        GlobalDataStore.tryToPrintImageUri(this, Integer.parseInt(finalTargetDeviceIndex), imageUri);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error durante la impresión: " + e.getMessage());
                   }
            });

            imageThread.start();
            this.finish();
        }
        else {
            if (path != null) {
                setContentView(R.layout.activity_preview_image);
                previewImageView = findViewById(R.id.previewImageView);

                Button buttonA = findViewById(R.id.printButton); // Boton por defecto
                Button buttonB = findViewById(R.id.printButton1);
                Button buttonC = findViewById(R.id.printButton2);
                Button buttonD = findViewById(R.id.printButton3);
                Button buttonE = findViewById(R.id.printButton4);
                Button buttonF = findViewById(R.id.printButton5);

                // Preferences are loaded here so that deviceList and its names are current before
                // the buttons are labelled.
                GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
                GlobalDataStore.loadPreferences();
                // Buttons B to F map to list positions 0 to 4 but send slot numbers "1" to "5"; a
                // button past the list size is hidden.
                int maxbuttons = GlobalDataStore.deviceList.size();


                if (maxbuttons > 0) {
                    buttonB.setText(GlobalDataStore.deviceList.get(0).getName());
                } else {
                    buttonB.setVisibility(View.GONE); // Ocultar el botón
                }

                if (maxbuttons > 1) {
                    buttonC.setText(GlobalDataStore.deviceList.get(1).getName());
                } else {
                    buttonC.setVisibility(View.GONE); // Ocultar el botón
                }

                if (maxbuttons > 2) {
                    buttonD.setText(GlobalDataStore.deviceList.get(2).getName());
                } else {
                    buttonD.setVisibility(View.GONE); // Ocultar el botón
                }

                if (maxbuttons > 3) {
                    buttonE.setText(GlobalDataStore.deviceList.get(3).getName());
                } else {
                    buttonE.setVisibility(View.GONE); // Ocultar el botón
                }

                if (maxbuttons > 4) {
                    buttonF.setText(GlobalDataStore.deviceList.get(4).getName());
                } else {
                    buttonF.setVisibility(View.GONE); // Ocultar el botón
                }

                previewImageView.setVisibility(View.VISIBLE);

                // The PDF is downloaded and rendered off the main thread, and only the view update
                // is posted back through handler.
                if( (path!=null) && path.toLowerCase().endsWith(".pdf") ){
                    new Thread(() -> {
                        try {
                            File file = GlobalDataStore.downloadPdfFile(path, getApplicationContext()); // Descarga el PDF
                            Bitmap bitmap = GlobalDataStore.renderPdfPageToBitmap(getApplicationContext(), file, 0); // Página 1 (índice 0)

                            handler.post(() -> {
                                // A null render leaves the preview and pdfPageShown unchanged, so
                                // a print will fetch the page again.
                                if (bitmap != null) {
                                    previewImageView.setImageBitmap(bitmap);
                                    pdfPageShown = true;
                                }
                            });
                        } catch (IOException e) {
                            // A failed download is only printed, which leaves pdfPageShown false.
                            e.printStackTrace();
                        }
                    }).start();

                }
                else {
                    System.out.println("No es un archivo PDF");
                    // Glide shows the spinner while loading and the posprinterdriver drawable if
                    // the path cannot be loaded.
                    Glide.with(this)
                            .load(path)
                            .placeholder(R.drawable.loading_spinner)
                            .error(R.drawable.posprinterdriver)
                            .into(previewImageView);
                }
                buttonA.setVisibility(View.VISIBLE);

                Log.d(TAG, "handleSendImage intent/setImage path=" + path);
                Log.d(TAG, "handleSendImage intent/setImage deviceIdStr=" + this.deviceIdStr);

                // Button A prints to the slot from the URI's pn parameter; the other buttons print
                // to fixed slots.
                buttonA.setOnClickListener(v -> processPrintButton(this.deviceIdStr,path) );
                buttonB.setOnClickListener(v -> processPrintButton("1",path));
                buttonC.setOnClickListener(v -> processPrintButton("2",path));
                buttonD.setOnClickListener(v -> processPrintButton("3",path));
                buttonE.setOnClickListener(v -> processPrintButton("4",path));
                buttonF.setOnClickListener(v -> processPrintButton("5",path));

            } else {
                Log.e(TAG, "No image URI found");
                this.finish();
            }
        }

    }


    /**
     * Prints on a new thread, then finishes the activity on the UI thread whether printing
     * succeeded or threw.
     */
    private void processPrintButton(String deviceIdStr,String path){
        Thread imageThread = new Thread(() -> {
            Log.d(TAG, "Image URI: " + path);
            try {
                Uri imageUri = Uri.parse(path);
                if (isPdf) {
                    // getDrawable is read off the main thread, and its result is used only when
                    // pdfPageShown says the page bitmap is set.
                    Drawable drawablePDF = previewImageView.getDrawable();
                    // Before the preview shows the page, the page is fetched here as a direct link does.
                    if (!pdfPageShown) {
                        File file = GlobalDataStore.downloadPdfFile(path, getApplicationContext());
                        drawablePDF = new BitmapDrawable(getResources(), GlobalDataStore.renderPdfPageToBitmap(getApplicationContext(), file, 0));
                    }

                    // A fresh PPDDevice for the chosen slot is loaded from preferences and passed
                    // with the drawable to getImageData, whose rows then go to
                    // tryToPrintImageArray.
                    PPDDevice targetDevice = new PPDDevice(Integer.parseInt(deviceIdStr));
                    targetDevice.loadPreferences(GlobalDataStore.sharedPreferences);
                    byte[][] preparedData = GlobalDataStore.getImageData(targetDevice, drawablePDF);
                    GlobalDataStore.tryToPrintImageArray(this, Integer.parseInt(deviceIdStr), preparedData);
                } else {
                    GlobalDataStore.tryToPrintImageUri(this, Integer.parseInt(deviceIdStr), imageUri);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error durante la impresión: " + e.getMessage());
            }
            // finish goes through runOnUiThread because this code runs on the worker thread.
            runOnUiThread(() -> {
                this.finish();
            });
        });

        imageThread.start();

    }

}
