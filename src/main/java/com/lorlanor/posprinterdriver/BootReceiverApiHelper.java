/*
 * Static wrappers that each make one platform call needing a minimum API level, marked with
 * @RequiresApi so callers must check Build.VERSION first. Each returns the platform result
 * unchanged.
 */
package com.lorlanor.posprinterdriver;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class BootReceiverApiHelper {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(PrintService context, Intent serviceIntent) {
        return context.startForegroundService(serviceIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(MainActivity context, BroadcastReceiver receiver, IntentFilter intentFilter, int flags) {
        return context.registerReceiver(receiver, intentFilter, flags);
    }

    /**
     * Looks a service up by its class instead of by name; Context.getSystemService(Class) exists
     * from API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static Object getSystemService(PrintService context, Class<?> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
