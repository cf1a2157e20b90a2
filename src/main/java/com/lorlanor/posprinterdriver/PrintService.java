/*
 * Runs an Android foreground service that takes print jobs from three sources and sends them to
 * network, USB or Bluetooth printers: intents handled by onStartCommand, ActionCable channel
 * messages, and a web server queried over HTTP. Each print path loads a PPDDevice from stored
 * preferences into currentDevice, appends byte lines to the shared dataToPrint queue and calls
 * tryToPrint. tryToPrint hands the work to the synchronized tryToPrintThread on a new thread,
 * which picks the transport by device type and broadcasts the outcome. Web jobs form a chain:
 * processFinish queues the server's data, and while lastPrintIdReceived is positive each print
 * asks the server for the next job. WebSocket state drives the notification icon and a five-second
 * reconnect timer, and an open Bluetooth connection is kept in fields so later jobs to the same
 * address reuse it.
 */
package com.lorlanor.posprinterdriver;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import asyncProcess.AsyncResponse;
import asyncProcess.AsyncUrlGetModern;

import com.lorlanor.netprint.AsyncNetPrint;
import com.lorlanor.netprint.AsyncPrintCallBack;
import com.lorlanor.netprint.AsyncUsbPrint;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: AsyncPrintCallBack for the network printer, AsyncResponse
 * for HTTP replies (processFinish), and ActionCableClient.WebSocketStateListener for connection
 * changes and channel messages.
 */
public class PrintService extends Service implements  AsyncPrintCallBack, AsyncResponse, ActionCableClient.WebSocketStateListener  {
    private static final String CHANNEL_ID = "PrintServiceChannel";
    private static final String TAG = "PPD_PrintService";
    /**
     * Static flag read by getCurrentIcon. tryToPrintThread sets it on its worker thread, and it is
     * cleared on the main looper 500 ms after a send attempt.
     */
    private static boolean isPrinting = false;
    /**
     * Overwritten by every print path and read later by tryToPrintThread on a worker thread, so
     * the most recent assignment decides which printer a queued job goes to.
     */
    private PPDDevice currentDevice;
    /**
     * Read only in bluetoothOpenDevice, which asks for BLUETOOTH_CONNECT through it only when it
     * is non-null; nothing in this class assigns it.
     */
    private Activity activity=null;
    /**
     * Application context cached in onCreate; used for PDF rendering and passed to
     * AsyncUrlGetModern.
     */
    private Context context=null;
    /**
     * Both delegates are set to this service by most print actions; delegatePrintServices is
     * handed to AsyncNetPrint as its printerCallBack on every network job.
     */
    private static AsyncPrintCallBack delegatePrintServices;
    private static AsyncResponse delegateAsyncResponse;
    /**
     * Created lazily on the first network (type 1) or USB (type 3) job and then reused by later
     * jobs of that type.
     */
    private static AsyncNetPrint  asyncNetPrint = null;
    private static AsyncUsbPrint  asyncUsbPrint = null;
    /**
     * Taken from the "fromWeb" extra of a "print" intent; when true, the job also fetches pending
     * server data before anything is sent.
     */
    private boolean fromWeb=false;
    /**
     * Filled from the "printer_type_id" extra; in this class it is only logged, and dispatch uses
     * currentDevice.getDeviceType().
     */
    private int directPrinterDeviceType=0;
    PendingIntent mPermissionIntent;

    /**
     * Queue of byte lines shared by the main thread, HTTP callbacks and the print threads; new
     * jobs append to it, and tryToPrintThread removes only the lines it sent successfully.
     */
    private PrintDataStorage dataToPrint = new PrintDataStorage();

    /**
     * Bluetooth connection state: mmDevice is set by bluetoothFindDevice, and the socket and
     * streams by bluetoothOpenDevice. printInBTDevice treats a non-null mmDevice with a matching
     * address as an open connection to reuse.
     */
    private InputStream mmInputStream;
    private OutputStream mmOutputStream;
    private BluetoothSocket mmSocket  ;
    private BluetoothDevice mmDevice  ;

    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    private static final long RECONNECT_DELAY_MS = 5000; // 5 segundos
    /**
     * Bound to the main looper so reconnect attempts run on the main thread whichever thread
     * reported the disconnect.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel any pending reconnect before a new
     * one is posted.
     */
    private final Runnable reconnectRunnable = () -> {startActionCableClient();};

    /**
     * Resource id of the icon last posted by updateNotificationIcon. 0 means none is recorded, so
     * the next update always posts.
     */
    private static int lastIconShow=0;


    /**
     * Creates the channel here so it exists before onStartCommand builds the first notification
     * with CHANNEL_ID.
     */
    public void onCreate() {
        super.onCreate();
        context=getApplicationContext();
        createNotificationChannel();
    }


    private void createNotificationChannel() {

        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Print Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null because the service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picks the icon by priority: printing overrides everything, then the cloud connection state
     * if the web service is enabled, else the base print icon. Example: web service enabled,
     * disconnected and isPrinting true gives ic_print_sending.
     */
    private int getCurrentIcon(){
        // Icono base según el estado de la conexión
        int currentIcon = R.drawable.ic_print; // Servicio web desactivado
        if (GlobalDataStore.CURRENT_VALUE_WEB_SERVICE_ENABLED) {
            currentIcon = GlobalDataStore.isConnectedToWebCloud ? R.drawable.impresoraok : R.drawable.impresorainterrogante;
        }
        // Cambiar icono si está imprimiendo
        if (isPrinting) {
            currentIcon = R.drawable.ic_print_sending;
        }
        return currentIcon;
    }

    /**
     * Promotes the service to the foreground with notification ID 1. Any exception from
     * startForeground is swallowed, so the action in onStartCommand still runs if promotion is
     * refused.
     */
    private void startForegroundServiceNotification() {
        Log.e(TAG, "startForegroundServiceNotification:");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        int currentIcon=getCurrentIcon();
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("PosPrinterDriver Servicio de Impresión")
                .setContentText("El servicio de impresión está en funcionamiento")
                .setSmallIcon(currentIcon)
                .setContentIntent(pendingIntent)
                .build();
        // On Android 14 and later, startForeground is skipped unless the connected-device
        // foreground permission is granted.
        if (hasRequiredPermissions()) {
            try {
                startForeground(1, notification);
            } catch(Exception e){
            }
        }
        // Resets the tracked icon so the next updateNotificationIcon call reposts even if its icon
        // matches the one just shown.
        lastIconShow=0;

    }

    private boolean hasRequiredPermissions() {
        // The connected-device foreground permission exists from Android 14 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        int permissionBle = ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
        return  permissionBle == PackageManager.PERMISSION_GRANTED ;
    }
    /**
     * Reposts notification ID 1, replacing the foreground notification, only when the icon
     * changes. Its text depends on isPrinting, which also decides the icon, so text and icon
     * change together. It is called from both print threads and the main looper.
     */
    private void updateNotificationIcon() {
        // Seleccionar el icono correcto
        int currentIcon=getCurrentIcon();
        // Si es igual al ultimo icono mostrado no hago nada
        if (lastIconShow==currentIcon) return;
        // Si es diferente actualizo mi lastICon
        lastIconShow=currentIcon;
        // Actualizar la notificación
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("PosPrinterDriver Servicio de Impresión")
                .setContentText(isPrinting ? "Imprimiendo..." : "Servicio de impresión en funcionamiento")
                .setSmallIcon(currentIcon) // Cambiar icono
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1, notification); // 1 es el mismo ID de la notificación inicial
    }

    /**
     * Also run by reconnectRunnable. It connects only when the web service is enabled, a link code
     * is stored, the socket is inactive and no connect is already in progress, so repeated
     * reconnect ticks never stack attempts.
     */
    private void startActionCableClient() {
        Log.i(TAG, "startActionCableClient");
        if (!GlobalDataStore.CURRENT_VALUE_WEB_SERVICE_ENABLED)
            return;
        // The true argument lets GlobalDataStore create the client if needed and register this
        // service with it.
        ActionCableClient actionCableClient = GlobalDataStore.getActionCableClient(this, true);
        Log.i(TAG, "ActionCableClient getIsWebSocketActive?." + String.valueOf(actionCableClient.getIsWebSocketActive()));

        if (!GlobalDataStore.link_code.equals("") && !actionCableClient.getIsWebSocketActive()) {
            Log.i(TAG, "ActionCableClient Existe LinkCode::connect");
            if (!actionCableClient.isConnecting()) {
                Log.i(TAG, "ActionCableClient Existe LinkCode::No esta connectando otro:connect");
                actionCableClient.connect(GlobalDataStore.link_code);
            }else {
                Log.i(TAG, "ActionCableClient Existe LinkCode::Exste un intento de  connectar  NO ME RECONECTO");
            }
        }
    }

    private void stopActionCableClient() {
        Log.i(TAG, "stopActionCableClient");
        // The false argument only fetches an existing client, so nothing happens when none was
        // ever created.
        ActionCableClient actionCableClient = GlobalDataStore.getActionCableClient(this, false);
        if (actionCableClient != null) {
            GlobalDataStore.isConnectedToWebCloud = false;
            actionCableClient.disconnect();
            Log.i(TAG, "ActionCableClient desconectado.");
            // Cancels any queued reconnect so a stop is not undone five seconds later.
            reconnectHandler.removeCallbacks(reconnectRunnable);

        }

    }

    /**
     * Records the state for getCurrentIcon, refreshes the icon, keeps at most one reconnect
     * pending (scheduled on loss, cancelled on connect), and broadcasts WEBSOCKET_STATE_CHANGE
     * with "isActive" inside the app.
     */
    @Override
    public void onWebSocketStateChanged(boolean isConnectedToWebCloud) {
        GlobalDataStore.isConnectedToWebCloud = isConnectedToWebCloud;
        updateNotificationIcon(); // Actualizar icono de notificación
        if (!isConnectedToWebCloud) {
            Log.d(TAG, "Conexión perdida, intentando reconectar en " + RECONNECT_DELAY_MS + "ms");
            reconnectHandler.removeCallbacks(reconnectRunnable); // Cancelar cualquier intento previo
            reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
        } else {
            Log.d(TAG, "Conexión establecida, Borrando el runnable ms");
            reconnectHandler.removeCallbacks(reconnectRunnable); // Cancelar reintentos si conecta
        }
        // Enviar mensaje a MainActivity
        Intent intent = new Intent("WEBSOCKET_STATE_CHANGE");
        intent.putExtra("isActive", isConnectedToWebCloud);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only JSON objects are acted on, with "printer" holding the device id as a numeric string and
     * "function" being "test" or "print". A non-numeric printer value throws
     * NumberFormatException, which the JSONException handler does not catch.
     */
    @Override
    public void onChannelMessageReceived(String message) {
        Log.d(TAG, "Mensaje recibido en MainActivity: " + message);

        if (GlobalDataStore.isJson(message)) {
            Log.d(TAG, "El mensaje es un JSON válido.");

            try {
                if (message.trim().startsWith("{")) {
                    JSONObject jsonObject = new JSONObject(message);
                    int deviceId = Integer.parseInt(jsonObject.getString("printer"));
                    String function = jsonObject.getString("function");
                    if (function.equals("test")) {
                        handlePrintRequest(deviceId, "Simple PosPrinterDriver test$intro$");
                    }
                    // Example: {"printer":"2","function":"print"} resets the id to 0 and asks the
                    // server for its first pending job. The printer that prints it is the
                    // device_id in the server's reply, read in processFinish, not the 2 parsed
                    // here.
                    if (function.equals("print")) {
                        GlobalDataStore.lastPrintIdReceived = 0;
                        getPendingDataToPrintFromWeb();
                    }
                } else if (message.trim().startsWith("[")) {
                    JSONArray jsonArray = new JSONArray(message);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error al procesar JSON: " + e.getMessage());
            }

        } else {
            Log.d(TAG, "El mensaje no es un JSON válido.");
            if (message.equals("test")) {

            }
        }
    }

    /**
     * Builds the device from GlobalDataStore.sharedPreferences as already assigned, converts the
     * text with prepareDataToPrint for that device, appends it to the queue and starts a print
     * thread.
     */
    private void handlePrintRequest(int deviceId, String mensajeRecibido) {
        Log.i(TAG, "handlePrintRequest - procesando impresión para deviceId: " + deviceId);

        currentDevice = new PPDDevice(deviceId);
        currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
        currentDevice.show_log();
        // Appends rather than replaces, so lines left by an earlier failed send are printed ahead
        // of this text.
        dataToPrint.addAllLines(GlobalDataStore.prepareDataToPrint(getResources(), mensajeRecibido, currentDevice));
        if (tryToPrint()) {
            Log.i(TAG, "Impresión completada con éxito");
        } else {
            Log.i(TAG, "Error en la impresión");
        }

    }

    /**
     * Every call first promotes the service to the foreground, then dispatches on the "action"
     * string extra. A null intent leaves action null and falls through to the unknown-action
     * branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "PrintService onStartCommand");
        String action = null;
        if (intent!=null){
            action = intent.getStringExtra("action");
        }
        Log.d(TAG, "PrintService onStartCommand action="+action);

        // Promover el servicio a Foreground al iniciar
        startForegroundServiceNotification();
        // Manejar las diferentes acciones
        if ("print".equals(action)) {
            // Ahora que el servicio está en el fondo, imprimimos
            String data = intent.getStringExtra(Intent.EXTRA_TEXT);
            String deviceIdStr = intent.getStringExtra("device_id");
            // Device id defaults to 1 when the extra is absent; a non-numeric string throws
            // NumberFormatException.
            int deviceId = (deviceIdStr != null) ? Integer.parseInt(deviceIdStr) : 1;
            // Assigned here before use, and also read later by channel messages and processFinish,
            // which load device preferences from it.
            GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            currentDevice = new PPDDevice(deviceId);
            currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
            delegatePrintServices = this;
            delegateAsyncResponse = this;
            fromWeb = intent.getBooleanExtra("fromWeb",false);
            if (data == null || data.isEmpty()) {
                data = "No data provided";
            }
            dataToPrint.addAllLines(GlobalDataStore.prepareDataToPrint(getResources(), data, currentDevice)) ;
            directPrinterDeviceType = intent.getIntExtra("printer_type_id",0);
            Log.i(TAG, "PrintService directPrinterDeviceType="+directPrinterDeviceType);
            // With fromWeb, the intent's text stays queued while the server is asked for pending
            // data. processFinish then prints both together. If the server returns empty data, the
            // text waits in the queue for the next job.
            if (fromWeb){
                getPendingDataToPrintFromWeb();
            }else {
                tryToPrint();
            }
        } else if ("printimagearray".equals(action)) {
            // Ahora que el servicio está en el fondo, imprimimos
            String deviceIdStr = intent.getStringExtra("device_id");
            int deviceId = (deviceIdStr != null) ? Integer.parseInt(deviceIdStr) : 1;
            // Expects a serialized byte[][] whose lines are queued as they are, without
            // prepareDataToPrint.
            byte[][] data = (byte[][]) intent.getSerializableExtra("logo_array");

            GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            currentDevice = new PPDDevice(deviceId);
            currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
            delegatePrintServices = this;
            delegateAsyncResponse = this;
            dataToPrint.addAllLines(data) ;
            // When GlobalDataStore.canPrint() is false, the logo image is appended after the job's
            // own lines; the printpdf path does the same, while printimage queues it before the
            // image.
            if (!GlobalDataStore.canPrint()){
                Log.e(TAG, "Añado el logo de posprinter");
                Drawable drawableLogo = this.getResources().getDrawableForDensity(R.drawable.logo_posprinterdriver, DisplayMetrics.DENSITY_MEDIUM);
                byte[][] dataLogo = GlobalDataStore.getImageData(currentDevice, drawableLogo);
                dataToPrint.addAllLines(dataLogo) ;
            }
            tryToPrint();
        } else if ("printpdf".equals(action)) {
            // Ahora que el servicio está en el fondo, imprimimos
            String deviceIdStr = intent.getStringExtra("device_id");
            int deviceId = (deviceIdStr != null) ? Integer.parseInt(deviceIdStr) : 1;
            GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            currentDevice = new PPDDevice(deviceId);
            currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
            delegatePrintServices = this;
            delegateAsyncResponse = this;
            Uri imageUri= intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Only page 0 of the PDF is rendered and printed.
            Drawable drawable = GlobalDataStore.getDrawableFromPdfUri(context,imageUri, 0);
            byte[][] dataImg = GlobalDataStore.getImageData(currentDevice, drawable);
            dataToPrint.addAllLines(dataImg) ;
            if (!GlobalDataStore.canPrint()){
                Log.e(TAG, "Añado el logo de posprinter");
                Drawable drawableLogo = this.getResources().getDrawableForDensity(R.drawable.logo_posprinterdriver, DisplayMetrics.DENSITY_MEDIUM);
                byte[][] dataLogo = GlobalDataStore.getImageData(currentDevice, drawableLogo);
                dataToPrint.addAllLines(dataLogo) ;
            }
            tryToPrint();
        } else if ("printimageuri".equals(action)) {
            // Ahora que el servicio está en el fondo, imprimimos
            String deviceIdStr = intent.getStringExtra("device_id");
            int deviceId = (deviceIdStr != null) ? Integer.parseInt(deviceIdStr) : 1;
            GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            currentDevice = new PPDDevice(deviceId);
            currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
            Uri imageUri= intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, "PrintService imageUri="+imageUri);
            Log.i(TAG, "PrintService deviceIdStr="+deviceIdStr );

            // Loads the image off the calling path and queues and prints it in the callback. This
            // branch does not set the delegates, so the static values from an earlier job remain.
            // On error nothing is queued and only a log entry is written.
            GlobalDataStore.getDrawableFromUriAsync(this, imageUri,new GlobalDataStore.DrawableCallback() {
                @Override
                public void onDrawableLoaded(Drawable drawable) {
                    byte[][] dataImg = GlobalDataStore.getImageData(currentDevice, drawable);
                    dataToPrint.addAllLines(dataImg) ;
                    tryToPrint();
                }
                @Override
                public void onError(Exception e) {
                    Log.e("Example", "Error al cargar el Drawable: " + e.getMessage());
                }
            });

        } else if ("printimage".equals(action)) {
            // Ahora que el servicio está en el fondo, imprimimos
            String deviceIdStr = intent.getStringExtra("device_id");
            int deviceId = (deviceIdStr != null) ? Integer.parseInt(deviceIdStr) : 1;
            GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
            currentDevice = new PPDDevice(deviceId);
            currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
            delegatePrintServices = this;
            delegateAsyncResponse = this;
            if (!GlobalDataStore.canPrint()){
                Log.e(TAG, "Añado el logo de posprinter");
                Drawable drawableLogo = this.getResources().getDrawableForDensity(R.drawable.logo_posprinterdriver, DisplayMetrics.DENSITY_MEDIUM);
                byte[][] dataLogo = GlobalDataStore.getImageData(currentDevice, drawableLogo);
                dataToPrint.addAllLines(dataLogo) ;
            }
            Uri imageUri= intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Loads the image synchronously, unlike the printimageuri branch.
            Drawable drawable = GlobalDataStore.getDrawableFromUri(getApplicationContext(), imageUri);
            byte[][] dataImg = GlobalDataStore.getImageData(currentDevice, drawable);
            dataToPrint.addAllLines(dataImg) ;
            tryToPrint();
        } else if ("printFromWeb".equals(action)) {
            //No hago nada
        } else if ("printtest".equals(action)) {
            // Relies on GlobalDataStore.sharedPreferences having been assigned earlier.
            // handlePrintRequest builds its own PPDDevice, replacing the one created here.
            String deviceIdStr = intent.getStringExtra("device_id");
            int deviceId = (deviceIdStr != null) ? Integer.parseInt(deviceIdStr) : 1;
            currentDevice = new PPDDevice(deviceId);
            currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
            delegatePrintServices = this;
            delegateAsyncResponse = this;
            handlePrintRequest(deviceId, "Simple PosPrinterDriver test$intro$");
        } else if ("startActionCable".equals(action)) {
            startActionCableClient();
        } else if ("stopActionCable".equals(action)) {
            stopActionCableClient();
        } else if ("boot".equals(action)) {
            // A boot start only reconnects the WebSocket; nothing is printed.
            startActionCableClient();
        } else if ("config".equals(action)) {
            Log.i(TAG, "PrintService iniciado para cambios de configuración");
        }  else {
            // Reached for any unlisted action, including a null intent, after startForeground has
            // already run.
            Log.e(TAG, "Acción desconocida en Intent");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Usar START_NOT_STICKY para evitar reinicios automáticos
        return START_NOT_STICKY;
    }

    /**
     * Splits on newline and re-appends "\n" to each piece, encoding with the platform default
     * charset. Example: "A\nB" gives two lines, "A\n" and "B\n". Because split drops trailing
     * empty strings, "A\n\n" gives only "A\n".
     */
    public byte[][] getBytesFromString(String printData) {
        String[] sDataArray = printData.split("\\n");
        byte[][] bytes = new byte[sDataArray.length][];
        for (int i = 0; i < sDataArray.length; i++) {
            String sData = sDataArray[i] + "\n";
            bytes[i] =  sData.getBytes();
        }
        return bytes;
    }
    @Override
    public void printResult(String result) {

    }

    @Override
    public void printErrorResult(String msgError) {

    }
    /**
     * This always returns true because the work runs on a new thread. Callers such as
     * handlePrintRequest therefore never see the real result; tryToPrintThread reports it through
     * notifyMainActivity. The threads send one at a time.
     */
    private boolean tryToPrint(){
        new Thread(() -> {
            tryToPrintThread();  // Lanzamos la impresión en un hilo nuevo
        }).start();
        return true;
    }
    /**
     * Local broadcast, delivered only to receivers inside this app, that registered for
     * PRINT_SERVICE_EVENT.
     */
    private void notifyMainActivity(String message) {
        Intent intent = new Intent("PRINT_SERVICE_EVENT");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Synchronized on the service instance, so print threads run one after another. Order matters:
     * cut lines are appended before the snapshot so they belong to this job, and the queue is
     * trimmed only after the transport reports success.
     */
    private synchronized boolean tryToPrintThread() {
        Log.i(TAG, "tryToPrint");
        boolean isSuccessPrint=false;
        boolean isPrinterConnected=GlobalDataStore.canPrint();
        // Example: cut option 1 with 3 lines before cut builds three "$intro$" tokens, then
        // "$intro$$cut$". Any option above 1 ends with "$cutt$" instead. Option 0 or below adds
        // nothing.
        if (currentDevice.getPrinterCutOption() > 0) {
            // Añadir saltos de línea antes del corte
            String finalData="";
            Log.e(TAG, "getPrinterCutOption");
            if (currentDevice.getLineBeforeCut() > 0) {
                for(int i=1;i<=currentDevice.getLineBeforeCut();i++){
                    finalData=finalData+"$intro$";
                }
            }
            // Construir el comando de corte
            String cutCommand;
            if (currentDevice.getPrinterCutOption() == 1) {
                cutCommand = finalData + "$intro$$cut$";
            } else {
                cutCommand = finalData + "$intro$$cutt$";
            }
            Log.e(TAG, "getPrinterCutOption:addFinalData"+cutCommand);
            dataToPrint.addAllLines(GlobalDataStore.prepareDataToPrint(getResources(), cutCommand, currentDevice));

        }


        // The lines sent now; lines that a new job adds meanwhile stay for its own thread.
        byte[][] linesToSend = dataToPrint.getAllData();
        // Set before dispatch so updateNotificationIcon shows the sending icon while the job is
        // handed over.
        isPrinting = true;
        updateNotificationIcon();
        // Type 1 goes to the network printer, 3 to USB and 4 to Bluetooth. Type 2 and unknown
        // types leave isSuccessPrint false, so the lines stay queued and the error text is
        // broadcast.
        switch (currentDevice.getDeviceType()){
            case 1:
                if (asyncNetPrint==null){
                    Log.e(TAG, "Start AsyncNetPrint:");
                    asyncNetPrint=new AsyncNetPrint();
                }else{
                    Log.e(TAG, "AsyncNetPrint Actual Status :");
                    Log.e(TAG, "        getInitialicing:"+ asyncNetPrint.getInitialicing());
                    Log.e(TAG, "        getOperative   :"+ asyncNetPrint.getOperative());
                    Log.e(TAG, "        getError       :"+ asyncNetPrint.getError());
                }

                // Reassigned on every job so the printer object reports to the current delegate.
                asyncNetPrint.printerCallBack = delegatePrintServices;
                asyncNetPrint.initialice(currentDevice,linesToSend);
                // For types 1 and 3, success means only that the job was handed to the async
                // printer object; its real outcome is reported later through its own callbacks.
                isSuccessPrint=true;
                break;
            case 2:
                break;
            case 3:
                if (asyncUsbPrint==null) {
                    asyncUsbPrint=new AsyncUsbPrint(getApplicationContext());
                }
                asyncUsbPrint.initialice(currentDevice,linesToSend);
                isSuccessPrint=true;
                break;
            case 4:
                // The only synchronous transport: the socket write happens on this thread and its
                // real result decides whether the lines are removed.
                isSuccessPrint=printInBTDevice( currentDevice.getBlueToothDeviceAddress(), linesToSend);
                Log.i(TAG, "tryToPrint "+ String.valueOf(isSuccessPrint)+"  id="+String.valueOf(GlobalDataStore.lastPrintIdReceived));
                break;
            default:
                break;

        }
        // The sent lines are removed only on success. After a failure they stay and are sent again
        // in front of the next job.
        if (isSuccessPrint){
            dataToPrint.removeLines(linesToSend.length);
            notifyMainActivity(getResources().getString(R.string.printing_text_ok));
        }else{
            Log.i(TAG, "tryToPrint "+ String.valueOf(isSuccessPrint)+"  id="+String.valueOf(GlobalDataStore.lastPrintIdReceived));
            notifyMainActivity(getResources().getString(R.string.printing_error_text));
        }
        // Clears the flag 500 ms later on the main looper, so the sending icon stays visible
        // briefly even when the hand-over returns at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            isPrinting = false;
            updateNotificationIcon();
        }, 500);
        // Continues the web chain whether or not this send succeeded. Example: a server reply with
        // id 42 sets lastPrintIdReceived to 42 in processFinish, so after printing, the service
        // asks for the job after 42. A value of 0 ends the chain.
        if (GlobalDataStore.lastPrintIdReceived > 0) {
            getPendingDataToPrintFromWeb();
        }
       return isSuccessPrint;
    }




    /**
     * Handles three cases. With no device it finds and opens one. With the same address it reuses
     * the existing socket, leaving bluetoothSendData to reconnect it if it dropped. With a
     * different address it closes the old connection and opens a new one. If the device is not
     * found, nothing is sent and false is returned. The dataToPrint parameter shadows the queue
     * field and holds only this job's snapshot.
     */
    private boolean printInBTDevice( String _deviceAddress, byte[][] dataToPrint) {
        Log.i(TAG, "printInBTDevice: "+_deviceAddress);
        boolean closeDevice=false;
        boolean openDevice=false;
        boolean printed=false;


        if (mmDevice == null){
            Log.i(TAG, "printInBTDevice:       ->mmDevice=null");
            closeDevice=false;
            openDevice = true;

        }else{
           Log.i(TAG, "printInBTDevice: mmDevice= no es null" );
            if (_deviceAddress.equals(mmDevice.getAddress())) {
                Log.i(TAG, "printInBTDevice:- mmdevice= esta abiero" + mmDevice.getAddress().toString());
                closeDevice = false;
                openDevice = false;
                printed = true;
            } else {
                Log.i(TAG, "printInBTDevice:->mmdevice= "+ mmDevice.getAddress().toString()+ " ??=?? " + _deviceAddress);
                closeDevice = true;
                openDevice = true;
            }
        }


        if (closeDevice){
            // Cerrar de una vez por todas.
            Log.i(TAG, "printInBTDevice:- Cierro Device");
            bluetoothCloseDeviceLogged();
        }

        if (openDevice){
            //abrir
            Log.i(TAG, "printInBTDevice:- Abro Device");
            if (bluetoothFindDevice(_deviceAddress)){
                if (bluetoothOpenDevice()){
                    printed = true;
                } else {
                    // A failed open closes what it made and clears mmDevice, so the next job opens again.
                    bluetoothCloseDeviceLogged();
                }
            }
        }

        if (printed){
            Log.i(TAG, "printInBTDevice: Envio datos.");
            printed=bluetoothSendData(0,dataToPrint);
        }else{
            Log.i(TAG, "printInBTDevice: Error al enviar datos a Bluetooth.");
        }

        Log.i(TAG, "printInBTDevice: final" + String.valueOf(printed));
        return printed;
    }



    /** LLAMADA getPendingDataToPrintFromWeb.
     */
    private void  getPendingDataToPrintFromWeb(){
        // Sends the link code and the last received id (0 to start from the first pending job).
        // The reply comes back to processFinish.
        Log.e(TAG, "getPendingDataToPrintFromWeb string_id="+String.valueOf(GlobalDataStore.lastPrintIdReceived));


        // Preparar los parámetros de la petición
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("linkcode",GlobalDataStore.link_code);
            jsonObject.put("id",GlobalDataStore.lastPrintIdReceived);
            sendAsyncUrlData(jsonObject,"getdata",GlobalDataStore.server_getData);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /** LLAMADA getPendingDataToPrintFromWeb sendAsyncUrlData
     */
    public void sendAsyncUrlData(JSONObject jsonObject,String strProcess,String urlToSend){
        Log.e(TAG, "sendAsyncUrlData :"+strProcess+" url ="+GlobalDataStore.getServerUrl()+urlToSend);
        new AsyncUrlGetModern(PrintService.this,context,GlobalDataStore.getServerUrl()+urlToSend,jsonObject,strProcess).execute();
        Log.e(TAG, "sendAsyncUrlData :FIN:");
    }

    @Override
    public void processStringCallBack(String stringData) {

    }

    @Override
    public void processUpdate(int updateValue) {

    }


    @Override
    public void statusChange() {

    }

    /** Llamda al procesar la lectura de datos a imprimir desde la web.
     * Se obtiene la cadena de contenido del servidor, se presentan las lineas en el Log y se llama a la impresion.
     *
     */
    @Override
    public void processFinish(String contentServer) {
        Log.d(TAG, "sendAsyncUrlData processFinish= : "+ contentServer);
        try {
            JSONObject jsonContentServer =new JSONObject(contentServer);
            String process=jsonContentServer.getString("process");
            String serverData=jsonContentServer.getString("data");
            String result=jsonContentServer.getString("result");
            if (result.equals("ok")){

                switch (process){
                    case "getdata":
                        JSONObject jsonServerData=new JSONObject(serverData);
                        String deviceIdStr = jsonServerData.has("device_id") ? jsonServerData.getString("device_id") : "1";
                        int deviceId = Integer.parseInt(deviceIdStr);
                        currentDevice = new PPDDevice(deviceId);
                        currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
                        // When the reply has no id, lastPrintIdReceived keeps its previous value,
                        // which decides whether the chain continues.
                        if (jsonServerData.has("id")) {
                            GlobalDataStore.lastPrintIdReceived = Integer.parseInt(jsonServerData.getString("id"));
                        }
                        String strData = jsonServerData.getString("data");
                        //Que imprimo.
                        if (strData.isEmpty()) {
                            if (GlobalDataStore.lastPrintIdReceived>0){
                                getPendingDataToPrintFromWeb();
                            }
                        } else {
                            dataToPrint.addAllLines(GlobalDataStore.prepareDataToPrint(getResources(), strData, currentDevice));
                            Log.d(TAG, "sendAsyncUrlData processFinish= : "+ dataToPrint+"-->imprimir");
                            // After tryToPrint, tryToPrintThread requests the next job itself, so
                            // the chain continues until the server returns id 0 or empty data.
                            if (!dataToPrint.isEmpty()){
                                tryToPrint();
                            }
                        }
                        break;
                    default: break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in order: removes the foreground notification, disconnects the WebSocket and
     * cancels reconnects, then closes any Bluetooth connection.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "PrintService onDestroy");
        super.onDestroy();
        stopForeground(true);
        stopActionCableClient();
        bluetoothCloseDeviceLogged();
        Log.d(TAG, "PrintService detenido");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Reiniciar el servicio en primer plano
        Intent intent = new Intent(getApplicationContext(), PrintService.class);
        intent.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
    }



    /* Funciones para bluetooth */
    boolean bluetoothFindDevice(String _deviceAddress) {
        Log.i(TAG, "printInBTDevice:bluetoothFindDevice");
        BluetoothAdapter mBluetoothAdapter;
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d(TAG, "printInBTDevice:mBluetoothAdapter NULL");
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Log.d(TAG, "printInBTDevice:mBluetoothAdapter.isEnabled false");
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            }

            Log.d(TAG, "printInBTDevice:mBluetoothAdapter.Buscndo dispositivos emparejados");
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(_deviceAddress)) {
                        mmDevice = device;
                        return true;
                    }

                    Log.i(TAG, "         = " + device.getName());
                }

            }

        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException = " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception = " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requires mmDevice to have been set by bluetoothFindDevice. It checks the adapter, whether it
     * is enabled, and BLUETOOTH_CONNECT on Android 12 and later, then creates an RFCOMM socket and
     * connects. Any failure returns false, and printInBTDevice then closes whatever was created.
     */
    boolean bluetoothOpenDevice() {
        Log.i(TAG, "printInBTDevice:bluetoothOpenDevice");
        BluetoothAdapter mBluetoothAdapter;
        // Open a connection to the
        // Bluetooth printer device.
        Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo  Adaptador");


        try {
            mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null){
                Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo  Adaptador:OK");
            }else{
                Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo  Adaptador:Null");
                return false;
            }

        } catch(Exception e) {
            Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo  Adaptador:Error");
            Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:bluetoothOpenDevice BluetoothAdapter Error: " + e.toString());
            return false;
        }
        //Check the adapter
        if(mBluetoothAdapter!=null){
            if(!mBluetoothAdapter.isEnabled()){
                Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:El adaptador Bluetooth no está habilitado o no está disponible.");
                return false;
            }else{
                Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:El adaptador Bluetooth está habilitado.");
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Comprobando permisos ANDROID>11.");
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:Comprobando permisos ANDROID>11.FALTA");
                // Si no tienes el permiso, solicítalo (solo posible con una actividad)
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                            REQUEST_BLUETOOTH_PERMISSION);
                }
                return false;

            }
        }

        UUID MY_UUID  = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        // UUID for SPP (Serial Port Profile)
        Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo Socket");
        try {
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);

            if (mmSocket != null){
                Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo Socket :OK");
            }else{
                Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo Socket :Null");
                return false;
            }

        } catch(IOException e) {
            return  false;
        }
        // Starting the connection
        Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Conectando al Socket");
        try {
            // Blocks until connected or failed, which is acceptable because it runs on the print
            // thread, not the main thread.
            mmSocket.connect();
            Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Conectando al Socket:OK");
        } catch(IOException e) {
            Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:Conectando al Socket:ERROR");
            return false;
        }
        // Get a pointer to the socket’s output stream
        Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo:Stream");
        try {
            // Both streams are kept in fields so bluetoothSendData and bluetoothCloseDevice can
            // use them on later jobs.
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream  = mmSocket.getInputStream();
            Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo:Stream:OK");
        } catch(IOException e) {
            Log.e(TAG, "printInBTDevice:bluetoothOpenDevice:Obteniendo:Stream:ERROR");
            return false;
        }
        Log.i(TAG, "printInBTDevice:bluetoothOpenDevice:Dispositivo Bluetooth conectado correctamente.");
        Log.e(TAG, "bluetoothOpenDevice->:OK: ");
        return true;
    }

    /**
     * Reconnects the socket first if it has dropped, then writes and flushes each line, pausing
     * after each one. Example: with timeToWait 0, a 48-byte line waits 3 ms, while a 10-byte line
     * gives 0 and is followed by no pause.
     */
    boolean bluetoothSendData(int timeToWait,byte[][] dataToPrint) {
        Log.i(TAG, "printInBTDevice:bluetoothSendData:");
        boolean result=false;
        try {
            if(mmSocket.isConnected()) {
                Log.i(TAG, "printInBTDevice:bluetoothSendData: Socket Conectado");
                result=true;
            }
            else {
                Log.i(TAG, "printInBTDevice:bluetoothSendData: Socket NO Conectado:lo conecto");
                try {
                    mmSocket.connect();
                    mmOutputStream = mmSocket.getOutputStream();
                    mmInputStream  = mmSocket.getInputStream();
                    result=true;
                } catch(IOException e) {
                    Log.i(TAG, "printInBTDevice:bluetoothSendData: Socket NO Conectado:lo conecto");
                    e.printStackTrace();
                    result=false;
                }
            }
            if (result){
                Log.i(TAG, "printInBTDevice:bluetoothSendData: Enviando datos");
                DataOutputStream dos  = new DataOutputStream(mmOutputStream);
                for (byte[] lineToPrint:  dataToPrint) {
                    dos.write(lineToPrint, 0, lineToPrint.length);
                    dos.flush();
                    // Pausa proporcional al tamaño de la línea enviada
                    int lineToPrintWaitFor = lineToPrint.length / 16 + timeToWait ;
                    if (lineToPrintWaitFor > 0)
                        Thread.sleep(lineToPrintWaitFor);
                }
            }
        }catch (NullPointerException e){
            Log.e(TAG, "bluetoothSendData NullPointerException: " + e.toString());
            e.printStackTrace();
            result=false;
        } catch(Exception e) {
            Log.e(TAG, "bluetoothSendData Exception: " + e.toString());
            // The broken socket is closed and mmDevice cleared, so the next job opens a new one.
            bluetoothCloseDeviceLogged();
            mmDevice = null;
            e.printStackTrace();
            result=false;
        }
        return result;

    }
    /**
     * Closes output, input and socket in that order, then clears mmDevice. An IOException from an
     * earlier close skips the later closes and leaves mmDevice set.
     */
    private void bluetoothCloseDevice() throws IOException {
        Log.i(TAG, "printInBTDevice:bluetoothCloseDevice- Cierro Device");
        if(mmOutputStream != null)
            mmOutputStream.close();
        if(mmInputStream != null)
            mmInputStream.close();
        if(mmSocket != null)
            mmSocket.close();
        if (mmDevice !=null){
            mmDevice=null;
        }
        Log.i(TAG, "printInBTDevice:bluetoothCloseDevice- Desconectado!");
    }

    /** bluetoothCloseDevice, with an IOException only printed. */
    private void bluetoothCloseDeviceLogged() {
        try {
            bluetoothCloseDevice();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
