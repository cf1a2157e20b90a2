package com.lorlanor.posprinterdriver;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import com.mivevio.helper.printer.PrinterLib;

import java.nio.charset.StandardCharsets;

/**
 * The older single-logo store that LogoConfig uses: the logo's path, kept in preferences, and its
 * raster as text.
 */
public class Globals {
    /**
     * Kept under its own "picturePath" key, apart from the printers' own picture paths.
     */
    public static String picturePath = "";
    public static String logoProcesed = "";

    public static void loadPreferences(SharedPreferences sharedPrefs) {
        picturePath = sharedPrefs.getString("picturePath", "");
    }

    public static void savePreferences(SharedPreferences sharedPrefs) {
        sharedPrefs.edit().putString("picturePath", picturePath).apply();
    }

    /** The logo's raster as ISO-8859-1 text, one character a byte, or "" without a logo. */
    public static String getImageData() {
        if (picturePath.isEmpty()) {
            return "";
        }
        byte[] data = PrinterLib.getBitmapData(BitmapFactory.decodeFile(picturePath));
        // ISO-8859-1 maps each byte 0..255 to one character, so getBytes(ISO_8859_1) gives the
        // same raster bytes back.
        return data == null ? "" : new String(data, StandardCharsets.ISO_8859_1);
    }
}
