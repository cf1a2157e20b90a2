package com.lorlanor.posprinterdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lorlanor.posprinterdriver.WebStandIns.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each print job started as a user starts it, run through the app's code to a printer: a TCP
 * listener on 127.0.0.1, Robolectric's USB connection or its Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintJobsTest.KeptUsbData.class)
public class PrintJobsTest {
    /** A 2:1 picture (a 768x384 PNG, a 200x100 PDF page) on a 384-dot printer: 192 rows + 24 padding rows of 4 + 48 bytes. */
    private static final int PICTURE_ROWS = 216;
    private static final int ROW_LENGTH = 52;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent.getStringExtra("message"));
        }
    };
    private LoopbackPrinter printer;
    private MockWebServer webServer;
    private ServiceController<PrintService> service;

    @Before
    public void setUp() throws IOException {
        // The process-wide state a previous test's application left behind.
        GlobalDataStore.sharedPreferences = null;
        ReflectionHelpers.setStaticField(PrintService.class, "asyncUsbPrint", null);
        LocalBroadcastManager.getInstance(app).registerReceiver(eventReceiver, new IntentFilter("PRINT_SERVICE_EVENT"));
        printer = new LoopbackPrinter();
    }

    @After
    public void tearDown() throws IOException {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(eventReceiver);
        printer.close();
        if (webServer != null) {
            webServer.shutdown();
        }
        Glide.tearDown();
    }

    @Test
    public void testPageFromMainActivityRowPrintsOnItsUsbPrinterAndReleasesIt() throws IOException {
        attachUsbPrinter();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.deviceRecyclerView);
        list.getChildAt(1).findViewById(R.id.printTestButton).performClick();
        runStartedServices();
        waitFor("the service's event", () -> events.size() == 1);

        UsbDeviceConnection connection = usbConnection();
        assertEquals("Simple PosPrinterDriver test\n", new String(available(shadowOf(connection).getOutgoingDataStream()), StandardCharsets.ISO_8859_1));
        assertEquals(List.of("Printed"), events);
        assertEquals(List.of("release 0", "close"), ((KeptUsbData) Shadow.extract(connection)).calls);
    }

    @Test
    public void jobForAUsbPrinterNotAttachedDoesNotGoToTheOneFoundBefore() throws IOException {
        attachUsbPrinter();
        setPrinter(3, "deviceType", 3, "usbVendorId", 1208, "usbProductId", 514, "usbSerialNumber", "SN43");
        GlobalDataStore.tryToPrintData(app, 2, "First$intro$");
        runStartedServices();
        waitFor("the first event", () -> events.size() == 1);
        UsbDeviceConnection connection = usbConnection();

        GlobalDataStore.tryToPrintData(app, 3, "Second$intro$");
        runStartedServices();
        waitFor("the second event", () -> events.size() == 2);
        assertSame(connection, usbConnection());
        assertEquals("First\n", text(available(shadowOf(connection).getOutgoingDataStream())));
    }

    /** Attaches a permitted USB printer with serial SN42 and sets printer 2 to it. */
    private void attachUsbPrinter() {
        setPrinter(2, "deviceType", 3, "usbVendorId", 1208, "usbProductId", 514, "usbSerialNumber", "SN42");
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 0, 0, 0, "Epson", "TM-T20", "1.0",
                new UsbConfiguration[]{configuration}, "SN42", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN42";
                    }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    private static UsbDeviceConnection usbConnection() {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PrintService.class, "asyncUsbPrint"), "usbDeviceConnection");
    }

    /** Robolectric's USB connection, its data kept readable past releaseInterface; records that and close. */
    @Implements(UsbDeviceConnection.class)
    public static class KeptUsbData extends ShadowUsbDeviceConnection {
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            calls.add("release " + usbInterface.getId());
            return true;
        }

        @Implementation
        protected void close() {
            calls.add("close");
        }
    }

    @Test
    public void textFromTryToPrintDataArrivesInLinesThenFeedLinesAndFullCut() {
        setNetworkPrinter(2, "printerCutOption", 1, "lineBeforeCut", 2);
        // On Android 13 the service runs in the foreground without Android 14's permission for it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);

        GlobalDataStore.tryToPrintData(app, 2, "Hello$intro$World");
        runStartedServices();

        assertEquals("Hello\nWorld\n\n\n\u001dV\u0000", text(printed(0)));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void textSharedToPrintActivityPrintsOnBluetoothPrinterOneWithPartialCut() throws IOException {
        InputStream sink = bluetoothPrinter("printerCutOption", 2);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        Robolectric.buildActivity(PrintActivity.class, share("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello$intro$Wörld")).setup();
        runStartedServices();
        waitFor("the service's event", () -> events.size() == 1);

        assertEquals("Hello\nW\u00f6rld\n\u001dV\u0001", text(available(sink)));
        assertEquals(List.of("Printed"), events);
    }

    @Test
    public void bluetoothJobsAfterARefusedOpenAndWhileAnotherSendsArriveOnceEach() throws IOException {
        InputStream sink = bluetoothPrinter();
        GlobalDataStore.tryToPrintData(app, 1, "First$intro$");
        runStartedServices();
        waitFor("the refused job's event", () -> events.size() == 1);
        assertEquals(List.of(app.getString(R.string.printing_error_text)), events);

        // With the permission: a line of 1000 bytes (sent, then 62 ms' pause), and a second job while it sends.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String line = "x".repeat(999) + "\n";
        GlobalDataStore.tryToPrintData(app, 1, line);
        GlobalDataStore.tryToPrintData(app, 1, "Second$intro$");
        runStartedServices();
        waitFor("both jobs' events", () -> events.size() == 3);
        assertEquals("First\n" + line + "Second\n", text(available(sink)));
    }

    @Test
    public void sharedImageAndPdfPrintAsRasterRowsWithTheUnpaidMark() {
        setNetworkPrinter(1);
        byte[] mark = unpaidMark(1);

        Robolectric.buildActivity(PrintActivity.class, share("image/png").putExtra(Intent.EXTRA_STREAM, file("shared.png", png(768, 384)))).setup();
        runStartedServices();
        byte[] image = printed(0);
        assertEquals(mark.length + PICTURE_ROWS * ROW_LENGTH, image.length);
        assertArrayEquals(mark, Arrays.copyOf(image, mark.length));
        assertRows(image, mark.length, 48, PICTURE_ROWS, 192);

        Robolectric.buildActivity(PrintActivity.class, share("application/pdf").putExtra(Intent.EXTRA_STREAM, file("shared.pdf", pdf()))).setup();
        runStartedServices();
        byte[] pdf = printed(1);
        assertRows(pdf, 0, 48, PICTURE_ROWS, 0);
        assertArrayEquals(mark, Arrays.copyOfRange(pdf, PICTURE_ROWS * ROW_LENGTH, pdf.length));
    }

    @Test
    public void directLinkPrintsThePngOnTheLinkedPrinter() throws IOException {
        setNetworkPrinter(2);

        Robolectric.buildActivity(PrintFileActivity.class, link(serve("label.png", png(768, 384)), true)).setup();
        runStartedServices();

        byte[] image = printed(0);
        assertEquals(PICTURE_ROWS * ROW_LENGTH, image.length);
        assertRows(image, 0, 48, PICTURE_ROWS, 192);
    }

    @Test
    public void pdfLinkPreviewHasAButtonForEachPrinterAndAPressPrintsOnIt() throws IOException {
        setNetworkPrinter(3);
        PrintFileActivity activity = Robolectric.buildActivity(PrintFileActivity.class, link(serve("invoice.pdf", pdf()), false)).setup().get();
        ImageView preview = activity.findViewById(R.id.previewImageView);
        List<String> names = new ArrayList<>();
        for (int button : new int[]{R.id.printButton1, R.id.printButton2, R.id.printButton3, R.id.printButton4, R.id.printButton5}) {
            names.add(((Button) activity.findViewById(button)).getText().toString());
        }
        assertEquals(List.of("Device 1", "Device 2", "Printer 3", "Device 4", "Device 5"), names);

        // Pressed while the preview still shows the loading picture (the server answers 300 ms late).
        assertEquals(R.drawable.loading_spinner, shadowOf(preview.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.printButton3).performClick();
        waitFor("the PDF page", () -> ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 200);
        assertEquals(100, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
        runStartedServices();

        byte[] pdf = printed(0);
        assertRows(pdf, 0, 48, PICTURE_ROWS, 0);
        assertArrayEquals(unpaidMark(3), Arrays.copyOfRange(pdf, PICTURE_ROWS * ROW_LENGTH, pdf.length));
    }

    @Test
    public void logoConfigActivityPicksSavesShowsAndPrintsTheLogoAndCancelExitClearsIt() {
        setNetworkPrinter(3);
        Activity screen = Robolectric.buildActivity(LogoConfigActivity.class,
                new Intent(app, LogoConfigActivity.class).putExtra("deviceIndex", 3)).setup().get();
        pickImage(screen, file("photo.png", png(768, 256)));

        // The longer side is capped at 384: saved and shown as 384x128.
        File saved = new File(app.getFilesDir(), "logo3.png");
        assertEquals(saved.getAbsolutePath(), preferences().getString("device3_picturePath", ""));
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        Bitmap stored = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(List.of(384, 128, 384, 128), List.of(shown.getWidth(), shown.getHeight(), stored.getWidth(), stored.getHeight()));

        screen.findViewById(R.id.buttonPrint).performClick();
        runStartedServices();
        byte[] logo = printed(0);
        assertEquals(paddedRows(128) * ROW_LENGTH, logo.length);
        assertRows(logo, 0, 48, paddedRows(128), 128);

        screen.findViewById(R.id.buttonCancel).performClick();
        screen.findViewById(R.id.buttonExit).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("", preferences().getString("device3_picturePath", null));
    }

    @Test
    public void logoConfigPicksSavesAndSendsTheRasterThroughPrintActivity() {
        setNetworkPrinter(1);
        Activity screen = Robolectric.buildActivity(LogoConfig.class).setup().get();
        pickImage(screen, file("picked.png", png(240, 64)));
        assertEquals(new File(app.getFilesDir(), "logo.png").getPath(), Globals.picturePath);

        screen.findViewById(R.id.buttonPrint).performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(List.of(PrintActivity.class.getName(), Intent.ACTION_SEND, "text/plain"),
                List.of(sent.getComponent().getClassName(), sent.getAction(), sent.getType()));
        Robolectric.buildActivity(PrintActivity.class, sent).setup();
        runStartedServices();

        // At the picture's own size (under 500 dots): rows of a 4-byte header and 240/8 bytes.
        byte[] logo = printed(0);
        assertArrayEquals(sent.getStringExtra(Intent.EXTRA_TEXT).getBytes(StandardCharsets.ISO_8859_1), logo);
        assertEquals(34 * paddedRows(64), logo.length);
        assertRows(logo, 0, 30, paddedRows(64), 64);
    }

    @Test
    public void jobOnAPrinterWithoutConnectionReportsTheErrorAndStaysForTheNextJob() {
        setNetworkPrinter(2);

        GlobalDataStore.tryToPrintData(app, 1, "First$intro$");
        runStartedServices();
        waitFor("the service's event", () -> events.size() == 1);
        assertEquals(List.of(app.getString(R.string.printing_error_text)), events);
        GlobalDataStore.tryToPrintData(app, 2, "Second$intro$");
        runStartedServices();

        assertEquals("First\nSecond\n", text(printed(0)));
        waitFor("the second event", () -> events.size() == 2);
        assertEquals(app.getString(R.string.printing_text_ok), events.get(1));
    }

    // ---- helpers ----

    private SharedPreferences preferences() {
        return app.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
    }

    /** Stores printer settings as the setup screen does: device<index>_<key>. */
    private void setPrinter(int index, Object... settings) {
        SharedPreferences.Editor editor = preferences().edit();
        for (int i = 0; i < settings.length; i += 2) {
            String key = "device" + index + "_" + settings[i];
            if (settings[i + 1] instanceof Integer) {
                editor.putInt(key, (Integer) settings[i + 1]);
            } else {
                editor.putString(key, (String) settings[i + 1]);
            }
        }
        editor.commit();
    }

    /** Printer 1 as a paired Bluetooth printer on an enabled adapter; returns the bytes sent to it. */
    private InputStream bluetoothPrinter(Object... settings) throws IOException {
        setPrinter(1, "deviceType", 4, "blueToothDeviceAddress", "00:11:22:33:44:55");
        setPrinter(1, settings);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    /** A named network printer (so 384 dots wide) on the printer stand-in. */
    private void setNetworkPrinter(int index, Object... settings) {
        setPrinter(index, "name", "Printer " + index, "deviceType", 1, "networkAddress", "127.0.0.1", "networkPort", printer.getPort());
        setPrinter(index, settings);
    }

    /** Runs the service starts the app made in one PrintService, as the system does. */
    private void runStartedServices() {
        waitFor("a started service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PrintService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The bytes of the printer stand-in's connection number n. */
    private byte[] printed(int n) {
        waitFor("job " + n, () -> printer.jobs.size() > n);
        return printer.jobs.get(n).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] available(InputStream in) throws IOException {
        return in.readNBytes(in.available());
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** PrinterLib pads a picture's rows with blank ones up to the next multiple of 24 (a whole band when already one). */
    private static int paddedRows(int height) {
        return height + 24 - height % 24;
    }

    /**
     * `rows` rows from `offset`, each PrinterLib's header {31, 16, bytes, 0} and `bytes` bytes:
     * the first `halfDark` rows with the left half of their dots dark, as png() draws, the rest blank.
     */
    private static void assertRows(byte[] data, int offset, int bytes, int rows, int halfDark) {
        for (int row = 0; row < rows; row++) {
            byte[] expected = new byte[4 + bytes];
            System.arraycopy(new byte[]{31, 16, (byte) bytes}, 0, expected, 0, 3);
            Arrays.fill(expected, 4, row < halfDark ? 4 + bytes / 2 : 4, (byte) 0xFF);
            int start = offset + row * (4 + bytes);
            assertArrayEquals("row " + row, expected, Arrays.copyOfRange(data, start, start + 4 + bytes));
        }
    }

    /** The mark that PrintService adds while canPrint() is false, at the printer's width. */
    private byte[] unpaidMark(int index) {
        PPDDevice device = new PPDDevice(index);
        device.loadPreferences(preferences());
        ByteArrayOutputStream mark = new ByteArrayOutputStream();
        byte[][] rows = GlobalDataStore.getImageData(device, app.getResources().getDrawableForDensity(R.drawable.logo_posprinterdriver, 160));
        for (byte[] row : rows) {
            mark.writeBytes(row);
        }
        // The 96x32 logo (a dark box in a white border) at 384 dots: 128 rows + 16 blank ones.
        assertEquals(144, rows.length);
        assertArrayEquals(new byte[48], Arrays.copyOfRange(rows[0], 4, 52));
        assertEquals(List.of((byte) 0, (byte) 0xFF, (byte) 0), List.of(rows[64][4], rows[64][28], rows[64][51]));
        return mark.toByteArray();
    }

    private Intent share(String type) {
        return new Intent(app, PrintActivity.class).setAction(Intent.ACTION_SEND).setType(type);
    }

    /** The link posprinterdriver://print?path=...&pn=2, with direct=1 when direct. */
    private static Intent link(String path, boolean direct) {
        Uri.Builder uri = new Uri.Builder().scheme("posprinterdriver").authority("print")
                .appendQueryParameter("path", path).appendQueryParameter("pn", "2");
        if (direct) {
            uri.appendQueryParameter("direct", "1");
        }
        return new Intent(Intent.ACTION_VIEW, uri.build());
    }

    /** Answers the screen's ACTION_GET_CONTENT with the picked picture. */
    private static void pickImage(Activity screen, Uri picture) {
        screen.findViewById(R.id.buttonImageSelect).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(List.of(Intent.ACTION_GET_CONTENT, "image/*"), List.of(request.getAction(), request.getType()));
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Serves bytes over http on 127.0.0.1 and returns their URL. */
    private String serve(String name, byte[] bytes) throws IOException {
        webServer = new MockWebServer();
        webServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(bytes)).setBodyDelay(300, TimeUnit.MILLISECONDS);
            }
        });
        webServer.start(InetAddress.getByName("127.0.0.1"), 0);
        return webServer.url("/" + name).toString();
    }

    /** A content Uri of a file that another app (TestFiles) shares. */
    private Uri file(String name, byte[] bytes) {
        Robolectric.setupContentProvider(TestFiles.class, TestFiles.AUTHORITY);
        try {
            Files.write(new File(app.getCacheDir(), name).toPath(), bytes);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return Uri.parse("content://" + TestFiles.AUTHORITY + "/" + name);
    }

    /** A PNG of width x height, its left half black and its right half white. */
    private static byte[] png(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        new Canvas(picture).drawRect(0, 0, width / 2f, height, new Paint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A one-page PDF of 200x100 points. */
    private static byte[] pdf() {
        return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Another app's files in this app's cache folder, with their path in MediaStore's DATA column but for "picked" ones. */
    public static class TestFiles extends ContentProvider {
        static final String AUTHORITY = "com.lorlanor.posprinterdriver.test.files";

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Like a picker's provider, it gives "picked" files without the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{uri.getLastPathSegment().startsWith("picked") ? MediaStore.MediaColumns.DISPLAY_NAME : MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
