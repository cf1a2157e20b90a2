/*
 * Holds process-wide static state that activities, the service and receivers read directly: the
 * SharedPreferences handle, the app switches and link code, the list of configured printers, the
 * scanned USB and Bluetooth lists, the print flag, and lazily created singletons. Entry points
 * that may run in a cold process call init, which opens the store and loads it once. Print
 * requests become intents carrying an action and a device_id extra and start PrintService in the
 * foreground. prepareDataToPrint and getImageData turn text and pictures into arrays of byte
 * lines, and getImageData also serves the $logo$ token.
 */
package com.lorlanor.posprinterdriver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mivevio.helper.printer.PrinterLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static state shared by the screens, the service and the receivers: the settings kept in the
 * DevicePreferences file, printers 1..5, the device lists, and the helpers that hand jobs to
 * PrintService and turn text and pictures into printer lines.
 */
public class GlobalDataStore {
    private static final String TAG = "PPD_GlobalDataStore";
    /**
     * Printers are numbered 1 to MAX_DEVICES, matching the loop in loadPreferences.
     */
    private static final int MAX_DEVICES = 5;

    public static SharedPreferences sharedPreferences = null;
    private static Context appContext = null;

    /**
     * These defaults match the ones loadPreferences passes to getBoolean, so the values are the
     * same before and after loading an empty store.
     */
    public static boolean CURRENT_VALUE_SERVICE_ENABLED = true;
    public static boolean CURRENT_VALUE_WEB_SERVICE_ENABLED = false;
    public static boolean CURRENT_VALUE_SERVICE_START_ON_BOOT_KEY = true;
    public static String link_code = "";

    public static boolean isConnectedToWebCloud = false;
    public static int lastPrintIdReceived = 0;
    public static boolean usbPermissionCorrect = false;
    public static boolean blueToothPermissionCorrect = false;

    /** Path of the server's fetch of pending jobs, after the base URL. */
    public static final String server_getData = "getdata";

    public static List<PPDDevice> deviceList = new ArrayList<>();
    private static List<PPDDevice> usbDeviceList = new ArrayList<>();
    private static List<PPDDevice> bluetoothDeviceList = new ArrayList<>();

    /**
     * Set by MainActivity from the purchase check; false until that runs.
     */
    private static boolean canPrintStatus = false;
    private static ActionCableClient actionCableClient = null;
    private static DeviceManager deviceManager = null;

    public interface DrawableCallback {
        void onDrawableLoaded(Drawable drawable);
        void onError(Exception e);
    }

    /** A link, a push or a boot may start the process cold, so the settings are opened here. */
    private static void init(Context context) {
        // Replaced on every call; the store is opened and loaded only when no screen or earlier
        // call has set sharedPreferences yet.
        appContext = context.getApplicationContext();
        if (sharedPreferences == null) {
            sharedPreferences = appContext.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            loadPreferences();
        }
    }

    public static void loadPreferences() {
        CURRENT_VALUE_SERVICE_ENABLED = sharedPreferences.getBoolean("service_enabled", true);
        CURRENT_VALUE_WEB_SERVICE_ENABLED = sharedPreferences.getBoolean("web_service_enabled_cale", false);
        CURRENT_VALUE_SERVICE_START_ON_BOOT_KEY = sharedPreferences.getBoolean("service_start_on_boot_enabled", true);
        link_code = sharedPreferences.getString("link_code", "");
        // Builds a new list and swaps it in, so any holder of the old list, such as an adapter,
        // keeps the old objects until it is given deviceList again.
        List<PPDDevice> devices = new ArrayList<>();
        for (int i = 1; i <= MAX_DEVICES; i++) {
            PPDDevice device = new PPDDevice(i);
            device.loadPreferences(sharedPreferences);
            devices.add(device);
        }
        deviceList = devices;
    }

    /** Writes the app-level values only; each screen saves its own printer. */
    public static void savePreferences() {
        // apply updates the in-memory store at once and writes to disk in the background.
        sharedPreferences.edit()
                .putBoolean("service_enabled", CURRENT_VALUE_SERVICE_ENABLED)
                .putBoolean("web_service_enabled_cale", CURRENT_VALUE_WEB_SERVICE_ENABLED)
                .putBoolean("service_start_on_boot_enabled", CURRENT_VALUE_SERVICE_START_ON_BOOT_KEY)
                .putString("link_code", link_code)
                .apply();
    }

    public static boolean canPrint() {
        return canPrintStatus;
    }

    public static void setCanPrint(boolean value) {
        canPrintStatus = value;
    }

    public static List<PPDDevice> getUsbDeviceList() {
        return usbDeviceList;
    }

    public static void setUsbDeviceList(List<PPDDevice> list) {
        usbDeviceList = list;
    }

    public static List<PPDDevice> getBluetoothDeviceList() {
        return bluetoothDeviceList;
    }

    public static void setBluetoothDeviceList(List<PPDDevice> list) {
        bluetoothDeviceList = list;
    }

    public static DeviceManager getDeviceManager(Context context) {
        // Created once with the first caller's context; later contexts are ignored.
        if (deviceManager == null) {
            deviceManager = new DeviceManager(context);
        }
        return deviceManager;
    }

    /**
     * With create false it only returns the existing client, which may be null. The caller, when
     * it listens for the channel, becomes the client's listener.
     */
    public static ActionCableClient getActionCableClient(Context context, boolean create) {
        init(context);
        if (actionCableClient == null && create) {
            actionCableClient = new ActionCableClient();
        }
        // Each call from a context that implements the listener interface hands that context to
        // the client, including calls with create false.
        if (actionCableClient != null && context instanceof ActionCableClient.WebSocketStateListener) {
            actionCableClient.setWebSocketStateListener((ActionCableClient.WebSocketStateListener) context);
        }
        return actionCableClient;
    }

    /** The server_url setting, else the app's default; it ends with "/". */
    public static String getServerUrl() {
        // Requires appContext, which only init sets, because the fallback string is read from it.
        return sharedPreferences.getString("server_url", appContext.getString(R.string.server_url));
    }

    public static String getCableUrl() {
        // Only a leading http is replaced, so https becomes wss and http becomes ws; "cable" is
        // then appended after the trailing slash.
        return getServerUrl().replaceFirst("^http", "ws") + "cable";
    }

    public static String getCableOriginUrl() {
        Uri uri = Uri.parse(getServerUrl());
        // Keeps only the scheme and authority, so any path in the base URL is dropped.
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    public static boolean isJson(String text) {
        // Accepts only text that parses as a JSON object or array; a plain JSON value such as a
        // lone number gives false.
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    private static void startPrintService(Context context, Intent intent) {
        init(context);
        // setClass aims the caller's intent at the service; on Android 8 and later,
        // startForegroundService requires the service to call startForeground soon after it
        // starts.
        intent.setClass(context, PrintService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    private static Intent printIntent(String action, int deviceIndex) {
        Intent intent = new Intent();
        intent.putExtra("action", action);
        // The index travels as a String extra.
        intent.putExtra("device_id", String.valueOf(deviceIndex));
        return intent;
    }

    public static void tryToPrintData(Context context, int deviceIndex, String data) {
        startPrintService(context, printIntent("print", deviceIndex).putExtra(Intent.EXTRA_TEXT, data));
    }

    public static void tryToPrintSimpleTest(Context context, int deviceIndex) {
        startPrintService(context, printIntent("printtest", deviceIndex));
    }

    public static void tryToPrintImageUri(Context context, int deviceIndex, Uri uri) {
        startPrintService(context, printIntent("printimageuri", deviceIndex).putExtra(Intent.EXTRA_STREAM, uri));
    }

    public static void tryToPrintImageArray(Context context, int deviceIndex, byte[][] data) {
        startPrintService(context, printIntent("printimagearray", deviceIndex).putExtra("logo_array", data));
    }

    /** The service adds a line feed to its buffer and then fetches the pending web jobs. */
    public static void tryToPrintPendingDataFromWeb(Context context) {
        // Always addressed to printer 1.
        startPrintService(context, printIntent("print", 1).putExtra(Intent.EXTRA_TEXT, "$intro$").putExtra("fromWeb", true));
    }

    /**
     * Text becomes printer lines in ISO-8859-1: "\n" and $intro$ end a line, $cut$ and $cutt$ are
     * the full and partial cut, and $logo$ is the printer's logo picture when it has one.
     */
    public static byte[][] prepareDataToPrint(Resources resources, String text, PPDDevice device) {
        PrintDataStorage lines = new PrintDataStorage();
        // $intro$ becomes "\n" first, so it never reaches the split. The pattern matches the
        // zero-width points just before and just after each $cut$, $cutt$ or $logo$, so each token
        // stands as its own part: "A$cut$B" gives "A", "$cut$", "B". A token at the very start
        // leaves no empty leading part, trailing empty parts are dropped, and text with no tokens
        // stays one part.
        String[] parts = text.replace("$intro$", "\n").split("(?=\\$(cut|cutt|logo)\\$)|(?<=\\$(cut|cutt|logo)\\$)");
        for (String part : parts) {
            if (part.equals("$cut$")) {
                lines.addAllLines(new byte[][]{{0x1D, 0x56, 0x00}});
            } else if (part.equals("$cutt$")) {
                lines.addAllLines(new byte[][]{{0x1D, 0x56, 0x01}});
            } else if (part.equals("$logo$")) {
                // With no path set, or a file that no longer exists, the token adds nothing.
                if (!device.getPicturePath().isEmpty() && new File(device.getPicturePath()).exists()) {
                    Bitmap logo = BitmapFactory.decodeFile(device.getPicturePath());
                    lines.addAllLines(getImageData(device, new BitmapDrawable(resources, logo)));
                }
            } else {
                // Characters outside ISO-8859-1 are encoded as '?'.
                lines.addLine(part.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return lines.getAllData();
    }

    /**
     * Draws the picture on white at the printer's width (a multiple of 8) and cuts PrinterLib's
     * raster into its rows of a 4-byte header and width/8 bytes.
     */
    public static byte[][] getImageData(PPDDevice device, Drawable drawable) {
        // Rounded down to a multiple of 8 (580 becomes 576) so that each raster row is made of
        // whole bytes.
        int width = device.getMaxWidthOption() / 8 * 8;
        // Keeps the aspect ratio with integer division, so a 200×100 picture at width 576 gets a
        // height of 288. Both Math.max calls keep the size at least 1 and avoid dividing by zero
        // when an intrinsic size is 0 or -1 (no intrinsic size).
        int height = Math.max(1, width * drawable.getIntrinsicHeight() / Math.max(1, drawable.getIntrinsicWidth()));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first, so transparent areas of the picture end up white in the raster.
        canvas.drawColor(Color.WHITE);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        byte[] raster = PrinterLib.getBitmapData(bitmap);
        // At width 576, each row is 576/8 + 4 = 76 bytes.
        int rowLength = width / 8 + 4;
        // Integer division drops any bytes after the last whole row.
        byte[][] rows = new byte[raster.length / rowLength][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Arrays.copyOfRange(raster, i * rowLength, (i + 1) * rowLength);
        }
        return rows;
    }

    /** Saves the picture as a PNG in the app's private files and returns its path. */
    public static String SaveImage(Context context, Bitmap bitmap, String name) throws IOException {
        // Saving again under the same name overwrites the earlier file.
        File file = new File(context.getFilesDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    public static Drawable getDrawableFromUri(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            Log.e(TAG, "getDrawableFromUri: " + e.getMessage());
            return null;
        }
    }

    /** Loads a local or http picture with Glide; must be called on the main thread. */
    public static void getDrawableFromUriAsync(Context context, Uri uri, DrawableCallback callback) {
        // The application context ties the request to the app's lifetime rather than a screen's;
        // Glide delivers both callbacks on the main thread.
        Glide.with(context.getApplicationContext()).load(uri).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                callback.onDrawableLoaded(resource);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                callback.onError(new IOException("Cannot load " + uri));
            }

            // Nothing to release here, because the drawable was already passed to the callback and
            // this target keeps no reference to it.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    public static Drawable getDrawableFromPdfUri(Context context, Uri uri, int pageIndex) {
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return new BitmapDrawable(context.getResources(), renderPdfPage(pfd, pageIndex));
        } catch (IOException e) {
            Log.e(TAG, "getDrawableFromPdfUri: " + e.getMessage());
            return null;
        }
    }

    public static Bitmap renderPdfPageToBitmap(Context context, File file, int pageIndex) throws IOException {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            return renderPdfPage(pfd, pageIndex);
        }
    }

    private static Bitmap renderPdfPage(ParcelFileDescriptor pfd, int pageIndex) throws IOException {
        // Resources close in reverse order, so the page closes before the renderer, as PdfRenderer
        // requires; it also allows only one open page at a time.
        try (PdfRenderer renderer = new PdfRenderer(pfd); PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // Rendering leaves untouched areas as they are, so the bitmap is cleared to white
            // first; its size is the page size in points.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            return bitmap;
        }
    }

    /** Downloads the PDF at url into the app's cache. */
    public static File downloadPdfFile(String url, Context context) throws IOException {
        init(context);
        // The file name is fixed, so each download replaces the last one.
        File file = new File(context.getCacheDir(), "download.pdf");
        // execute blocks until the response arrives, so callers must be off the main thread.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
             FileOutputStream out = new FileOutputStream(file)) {
            if (!response.isSuccessful()) {
                throw new IOException("Download failed: " + response.code());
            }
            out.write(response.body().bytes());
        }
        return file;
    }
}
