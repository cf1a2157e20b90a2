/*
 * Receives broadcasts and only logs the extras bundle of each incoming intent; it prints nothing
 * and passes no data on.
 */
package com.lorlanor.posprinterdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "FCMBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Mensaje FCM recibido: " + intent.getExtras());
    }
}
