/*
 * Builds one list from the USB and Bluetooth devices held in GlobalDataStore plus the network
 * printers found by scans, and lets the user pick one. The pick is copied into the printer being
 * edited and saved at once. The cut option and the lines before the cut are saved only by the save
 * button, which also closes the screen. Scan results arrive one at a time through onPrinterFound,
 * and each one rebuilds the whole list for the adapter.
 */
package com.lorlanor.posprinterdriver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup of one printer (deviceIndex): its connection, chosen from the USB and Bluetooth devices
 * that DeviceManager found and the network printers that a scan finds, its cut and its logo.
 */
public class DeviceConfigActivity extends AppCompatActivity implements DeviceSelectAdapter.OnDeviceSelectListener, NetworkPrinterScanner.PrinterScanCallback {

    private PPDDevice currentDevice;
    private final List<PPDDevice> networkDeviceList = new ArrayList<>();
    private DeviceSelectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config);

        // Set here so that the loadPreferences and savePreferences calls on this screen have a
        // store even when this screen is the first to need it.
        GlobalDataStore.sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
        // Printer 1 when the intent carries no index.
        currentDevice = new PPDDevice(getIntent().getIntExtra("deviceIndex", 1));
        currentDevice.loadPreferences(GlobalDataStore.sharedPreferences);
        setTitle(currentDevice.getName());

        DeviceManager deviceManager = GlobalDataStore.getDeviceManager(this);
        // Refreshed before allDevices() reads both lists for the adapter.
        deviceManager.refreshBlueToothDevices();
        deviceManager.refreshUsbDevices();

        RecyclerView recyclerView = findViewById(R.id.deviceSelectRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter marks the entry with the printer's current address as selected.
        adapter = new DeviceSelectAdapter(allDevices(), currentDevice.getDeviceAddress(), this);
        recyclerView.setAdapter(adapter);

        Spinner cutOptionSpinner = findViewById(R.id.cutOptionSpinner);
        // The stored cut option is used as the spinner position and the save button writes the
        // position back, so the order of the spinner's entries must match the option values.
        cutOptionSpinner.setSelection(currentDevice.getPrinterCutOption());
        EditText lineBeforeCutEditText = findViewById(R.id.lineBeforeCutEditText);
        lineBeforeCutEditText.setText(String.valueOf(currentDevice.getLineBeforeCut()));

        findViewById(R.id.scanButton).setOnClickListener(v -> new NetworkPrinterScanner(this).execute());
        findViewById(R.id.logoButton).setOnClickListener(v ->
                startActivity(new Intent(this, LogoConfigActivity.class).putExtra("deviceIndex", currentDevice.getDeviceIndex())));
        findViewById(R.id.saveButton).setOnClickListener(v -> {
            currentDevice.setPrinterCutOption(cutOptionSpinner.getSelectedItemPosition());
            String lines = lineBeforeCutEditText.getText().toString();
            // An empty field saves 0; any other text must parse as an int.
            currentDevice.setLineBeforeCut(lines.isEmpty() ? 0 : Integer.parseInt(lines));
            currentDevice.savePreferences(GlobalDataStore.sharedPreferences);
            finish();
        });
    }

    private List<PPDDevice> allDevices() {
        List<PPDDevice> devices = new ArrayList<>(GlobalDataStore.getUsbDeviceList());
        devices.addAll(GlobalDataStore.getBluetoothDeviceList());
        devices.addAll(networkDeviceList);
        return devices;
    }

    /** Copies the chosen connection into the printer and saves it. */
    @Override
    public void onDeviceSelected(PPDDevice device) {
        // Every connection field is copied whatever the chosen type, so values left from an
        // earlier connection of another kind are overwritten with the chosen device's; name, cut
        // and logo settings stay.
        currentDevice.setDeviceType(device.getDeviceType());
        currentDevice.setNetworkAddress(device.getNetworkAddress());
        currentDevice.setNetworkPort(device.getNetworkPort());
        currentDevice.setUsbDeviceId(device.getUsbDeviceId());
        currentDevice.setUsbVendorId(device.getUsbVendorId());
        currentDevice.setUsbProductId(device.getUsbProductId());
        currentDevice.setUsbManufacturerName(device.getUsbManufacturerName());
        currentDevice.setUsbProductName(device.getUsbProductName());
        currentDevice.setUsbSerialNumber(device.getUsbSerialNumber());
        currentDevice.setBlueToothDeviceAddress(device.getBlueToothDeviceAddress());
        currentDevice.setBlueToothDeviceName(device.getBlueToothDeviceName());
        currentDevice.savePreferences(GlobalDataStore.sharedPreferences);
        adapter.setSelectedDeviceName(currentDevice.getDeviceAddress());
    }

    @Override
    public void onPrinterFound(String ip) {
        // Indexes follow the order of discovery (1, 2, 3...), and the port is not set, so it keeps
        // whatever a new PPDDevice holds. Nothing removes earlier finds, so a second scan adds its
        // printers again.
        PPDDevice device = new PPDDevice(networkDeviceList.size() + 1);
        device.setName(ip);
        device.setDeviceType(1);
        device.setNetworkAddress(ip);
        networkDeviceList.add(device);
        adapter.updateData(allDevices());
    }

    @Override
    public void onScanComplete(List<String> printers) {
    }
}
