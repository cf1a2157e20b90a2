/*
 * Screen for choosing, previewing and printing a logo image, with its state kept in Globals fields
 * that are loaded from the default shared preferences on creation and saved on exit or after a
 * pick. The select button opens an image chooser, and onActivityResult handles the picked image:
 * it shrinks it so neither side exceeds 500 pixels, stores it through GlobalDataStore, shows it,
 * and records its path and printable data. The print button hands the text from
 * Globals.getImageData() to PrintActivity as a send intent, and cancel clears the logo fields and
 * the preview.
 */
package com.lorlanor.posprinterdriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;

public class LogoConfig extends Activity {
    private static String internalClassName = "LogoConfig";

    /**
     * Request code sent with the chooser and checked in onActivityResult to recognise its result.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private SharedPreferences sharedPrefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(internalClassName, "onCreate");

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_logo_config);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Fills the Globals fields, including picturePath, before the saved logo is shown below.
		Globals.loadPreferences(sharedPrefs);

		//load image if sharedPrefs
		if (Globals.picturePath != ""){
			Bitmap bitmap = BitmapFactory.decodeFile(Globals.picturePath);
			ImageView imageView = findViewById(R.id.imageView);
			imageView.setImageBitmap(bitmap);
		}

		// Button
		final Button buttonImageSelect = findViewById(R.id.buttonImageSelect);
		final Button buttonCancel = findViewById(R.id.buttonCancel);
		final Button buttonExit = findViewById(R.id.buttonExit);
		final Button buttonPrint = findViewById(R.id.buttonPrint);

		buttonImageSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(internalClassName,"buttonImageSelect PRESSED");

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.logo_config_cmd_select_type)), PICK_IMAGE_REQUEST);
			}
		});

		buttonPrint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(internalClassName,"buttonPrint PRESSED");

				String datos = Globals.getImageData();
				Log.e(internalClassName, "FINAL ENVIO:" + datos);
				if(datos != ""){
					Intent sendIntent = new Intent(getApplicationContext(), PrintActivity.class);
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, datos);
					sendIntent.putExtra("internal", "1");
					sendIntent.setType("text/plain");
					startActivity(sendIntent);
				}
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(internalClassName,"buttonCancel PRESSED");
				// Clears the fields only in memory; they are persisted once Exit or a later pick
				// saves preferences.
				Globals.picturePath = "";
				Globals.logoProcesed = "";

				((ImageView) findViewById(R.id.imageView)).setImageBitmap(null);
			}
		});

		buttonExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i(internalClassName,"buttonExit PRESSED");
				// Together with the save after a pick, this is one of only two places where
				// preferences are written.
				Globals.savePreferences(sharedPrefs);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String SelectedPicture="";

		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null )
		{
			Uri SelectedUri =data.getData();

			//get string image path
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(
					SelectedUri, filePathColumn, null, null, null);

			// A provider without the data column, or no cursor, leaves the path empty; the picture
			// is still read from the Uri below.
			if (cursor != null) cursor.moveToFirst();

			Log.d(internalClassName, DatabaseUtils.dumpCursorToString(cursor));
			// Stays -1 when there is no cursor or no data column, so SelectedPicture remains
			// empty.
			int columnIndex = (cursor == null) ? -1 : cursor.getColumnIndex(filePathColumn[0]);
			if (columnIndex >= 0) SelectedPicture = cursor.getString(columnIndex);
			// Provisional path, replaced by the stored file's path once the bitmap is saved.
			Globals.picturePath = SelectedPicture;

			if (cursor != null) cursor.close();

			try {
				//Obtenemos bitmap
				Bitmap pickedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), SelectedUri);

				//reducimos tamaño
				Bitmap logoImage = pickedImage;
				// Scales the longer side to 500 and keeps the aspect ratio, multiplying before the
				// integer division to keep precision. For example, 1000x600 becomes 500x300, and
				// 400x800 becomes 250x500. Square images take the else branch.
				if (pickedImage.getHeight() > 500 || pickedImage.getWidth() > 500){
					int px, py;

					px = pickedImage.getWidth();
					py = pickedImage.getHeight();

					if ( px > py ){
						px = 500;
						py = py * px / pickedImage.getWidth();
					}else{
						py = 500;
						px = px * py / pickedImage.getHeight();
					}
					logoImage = Bitmap.createScaledBitmap( pickedImage, px, py, false);
				}

				//guardar en ficheros privados
				String newFile = GlobalDataStore.SaveImage(this, logoImage,"logo");

				//mostramos imagen por pantalla
				ImageView imageView = findViewById(R.id.imageView);
				imageView.setImageBitmap(logoImage);
				// Points picturePath at the stored copy, so the next onCreate decodes the logo
				// from it.
				Globals.picturePath = newFile;

				//Preparamos logo en imprimible
				Globals.logoProcesed = Globals.getImageData();
				Globals.savePreferences(sharedPrefs);

			} catch (IOException e) {
				// If decoding or saving fails, picturePath keeps the cursor path and preferences
				// are not saved.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		Log.i(internalClassName, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
        Log.i(internalClassName,"onPause");
    }

	@Override
	protected void onStop() {
        super.onStop();
		Log.i(internalClassName,"onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(internalClassName,"onDestroy");
	}

}
