/*
 * Shows three switches that save boolean settings in the private DevicePreferences store and drive
 * PrintService. Each switch is set from its stored value before it gets a listener, so restoring
 * state does not write back or send commands. Every change saves the preference, asks
 * GlobalDataStore to reload preferences, and for two switches sends an intent to PrintService.
 */
package com.lorlanor.posprinterdriver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";
    private SharedPreferences sharedPreferences;
    private SwitchCompat serviceStartOnBootSwitch;
    private SwitchCompat serviceSwitch;
    private SwitchCompat webServiceSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        serviceStartOnBootSwitch = findViewById(R.id.serviceStartOnBootSwitch);
        serviceSwitch = findViewById(R.id.serviceSwitch);
        webServiceSwitch = findViewById(R.id.webServiceSwitch);
        // Every read and write below goes through this one file name, so a key only matches values
        // stored under it.
        sharedPreferences = getSharedPreferences("DevicePreferences", MODE_PRIVATE);

        // Defaults apply only when a key was never saved: a fresh install shows the service and
        // start-on-boot switches on and the web service switch off.
        boolean isServiceEnabled = sharedPreferences.getBoolean("service_enabled", true);
        // The key is spelled web_service_enabled_cale here and in the listener below; both must
        // stay identical or the switch will not restore its saved state.
        boolean isWebServiceEnabled = sharedPreferences.getBoolean("web_service_enabled_cale", false);
        boolean isServiceStartOnBootEnabled = sharedPreferences.getBoolean("service_start_on_boot_enabled", true);
        serviceStartOnBootSwitch.setChecked(isServiceStartOnBootEnabled);

        serviceStartOnBootSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("service_start_on_boot_enabled", isChecked);
            editor.apply();

            // apply updates the in-memory values at once and writes to disk in the background, so
            // the reload comes after the new value is in place.
            GlobalDataStore.loadPreferences();
        });

        serviceSwitch.setChecked(isServiceEnabled);

        serviceSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("service_enabled", isChecked);
            editor.apply();

            GlobalDataStore.loadPreferences();

            // Turning this switch off stops PrintService entirely, unlike the web service switch,
            // which only sends a stop command.
            if (isChecked == true)
                startPrintService();
            else
                stopPrintService();
        });

        webServiceSwitch.setChecked(isWebServiceEnabled);

        webServiceSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("web_service_enabled_cale", isChecked);
            editor.apply();

            GlobalDataStore.loadPreferences();

            if (isChecked == true)
                startCableService();
            else
                stopCableService();
        });
    }

    /**
     * If PrintService is already running, startService delivers another start command with action
     * config rather than creating a second instance.
     */
    private void startPrintService()
    {
        Log.d(TAG, "startPrintService");

        Intent intent = new Intent(this, PrintService.class);

        intent.putExtra("action", "config");
        startService(intent);
    }

    private void stopPrintService()
    {
        Log.d(TAG, "stopPrintService");

        Intent intent = new Intent(this, PrintService.class);

        intent.putExtra("action", "config");
        stopService(intent);
    }

    /**
     * This targets the same PrintService as the print switch, so turning the web service on also
     * starts PrintService if it was stopped.
     */
    private void startCableService()
    {
        Log.d(TAG, "startCableService");

        Intent intent = new Intent(this, PrintService.class);

        intent.putExtra("action", "startActionCable");
        startService(intent);
    }

    private void stopCableService()
    {
        Log.d(TAG, "stopCableService");

        Intent intent = new Intent(this, PrintService.class);

        // El servicio sigue activo; solo recibe la orden de detener ActionCable.
        intent.putExtra("action", "stopActionCable");
        startService(intent);
    }
}
