/*
 * Handles only an ACTION_SEND intent that has a type, passing it to PrintService as a foreground
 * start. It then finishes at once whatever the intent held, so the activity never stays on screen.
 */
package com.lorlanor.posprinterdriver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/**
 * Share target: hands shared text, an image or a PDF to PrintService for printer 1 and closes.
 */
public class PrintActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(intent.getAction()) && type != null) {
            // Text goes through GlobalDataStore, which opens the settings first; other types start
            // the service directly, without a printer index.
            if (type.startsWith("text/")) {
                GlobalDataStore.tryToPrintData(this, 1, intent.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                Intent serviceIntent = new Intent(this, PrintService.class);
                // Every type that does not start with image/ is sent as a PDF.
                serviceIntent.putExtra("action", type.startsWith("image/") ? "printimage" : "printpdf");
                serviceIntent.putExtra(Intent.EXTRA_STREAM, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
        finish();
    }
}
