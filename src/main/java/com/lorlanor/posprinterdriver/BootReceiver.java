package com.lorlanor.posprinterdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Starts PrintService after a broadcast when the start-on-boot preference is on. The action is not
 * checked, so any delivered intent triggers it.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "PPD_BootReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Recuperar el valor de la preferencia si lo estás usando
        GlobalDataStore.sharedPreferences = context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
        // Preferences must be loaded here because the process may have started cold from this
        // broadcast.
        GlobalDataStore.loadPreferences();
// Loguear información del Intent recibido
        String action = intent.getAction();
        Log.i(TAG, action + " received ??? action- starting PrintService?"+action);
        Log.i(TAG, action + " received - starting PrintService");
        // Verificar el valor de la preferencia CURRENT_VALUE_SERVICE_START_ON_BOOT_KEY
        if (GlobalDataStore.CURRENT_VALUE_SERVICE_START_ON_BOOT_KEY) {
            // Iniciar el servicio solo si la preferencia está habilitada
            Intent serviceIntent = new Intent(context, PrintService.class);
            serviceIntent.putExtra("action", "boot");
            // Android Oreo o superior requiere iniciarlo como servicio en primer plano
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the service must call startForeground promptly or the system
                // stops it.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
