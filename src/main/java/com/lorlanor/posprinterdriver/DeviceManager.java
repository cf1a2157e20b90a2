/*
 * Finds printers reachable over USB and paired Bluetooth, turns each into a PPDDevice and
 * publishes the lists into GlobalDataStore, along with permission flags. Runtime permissions are
 * requested through a static flag, so only the first requestPermissions call does anything in a
 * process. When nothing is missing, the PermissionsGrantedListener is called at once; otherwise
 * the answer goes to the activity under REQUEST_PERMISSIONS_CODE. USB devices lacking access start
 * a system permission request whose answer is broadcast with ACTION_USB_PERMISSION, and
 * onPermissionsGranted refreshes both lists.
 */
package com.lorlanor.posprinterdriver;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DeviceManager {

    private static String TAG="DeviceManager";
    /**
     * Null when the device has no Bluetooth support, which refreshBlueToothDevices checks before
     * any use.
     */
    private final BluetoothAdapter bluetoothAdapter;
    private final UsbManager usbManager;
    private final Context context;
    /**
     * Action of the USB permission broadcast; getUsbPermissionAction exposes it so a receiver can
     * filter for the same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.lorlanor.posprinterdriver.USB_PERMISSION";
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    /**
     * Results of the runtime permission dialog come back to the activity's
     * onRequestPermissionsResult with this code, not to this class.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1002;
    /**
     * Static, so it is shared by every instance; it is set after the first requestPermissions run
     * whatever the outcome and is not reset in this class.
     */
    private static boolean permisionsHasRequest=false;

    /**
     * Optional; called only from requestPermissions, and only when no permission is missing.
     */
    private DeviceManager.PermissionsGrantedListener listener;

    public interface PermissionsGrantedListener {
        void onPermissionsGranted();
    }

    public PermissionsGrantedListener getPermissionsGrantedListener() {
        return listener;
    }

    public void setPermissionsGrantedListener(PermissionsGrantedListener listener) {
        this.listener = listener;
    }

    public static int getREQUEST_BLUETOOTH_PERMISSION() {
        return REQUEST_BLUETOOTH_PERMISSION;
    }

    public static int getRequestPermissionCode() {
        return REQUEST_PERMISSIONS_CODE;
    }

    public void requestPermissions(@NonNull Activity activity) {
        Log.i(TAG, "Permido requestPermissions ");
        List<String> permissionsToRequest = new ArrayList<>();
        if(permisionsHasRequest==false){
            // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older
            // versions skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
                Log.i(TAG, "Permido requestPermissions Falta BLUETOOTH_CONNECT");
            }

            // Verificar y solicitar permiso de notificaciones si es necesario
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
                Log.i(TAG, "Permido requestPermissions Falta POST_NOTIFICATIONS");
            }

            // Verificar y solicitar permisos de almacenamiento si son necesarios
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.i(TAG, "Permido requestPermissions Falta WRITE_EXTERNAL_STORAGE");
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    Log.i(TAG, "Permido requestPermissions Falta READ_EXTERNAL_STORAGE");
                }
            }
            // Verificar y solicitar el permiso FOREGROUND_SERVICE_CONNECTED_DEVICE
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
                Log.i(TAG, "Permido requestPermissions Falta FOREGROUND_SERVICE_CONNECTED_DEVICE");
            }

            // With missing permissions the dialog is shown and the listener is not called here;
            // with none missing the listener runs synchronously.
            if (!permissionsToRequest.isEmpty()) {
                // Si hay permisos faltantes, solicitarlos
                Log.i(TAG, "Permido requestPermissions SE SOLICITAM");
                ActivityCompat.requestPermissions(activity, permissionsToRequest.toArray(new String[0]), REQUEST_PERMISSIONS_CODE);
            } else if (listener != null) {
                // Todos los permisos ya están otorgados: Llamar al callback onPermissionsGranted()
                listener.onPermissionsGranted();
            }
            // Set after both branches, so a later call, even after the user denied, only logs.
            permisionsHasRequest = true;
        } else {
            Log.i(TAG, "Permido requestPermissions Ya solicitado");
        }
    }

    public static String getUsbPermissionAction() {
        return ACTION_USB_PERMISSION;
    }

    /**
     * Keeps the application context so no Activity is held, while the USB service comes from the
     * passed context.
     */
    public DeviceManager(Context context) {
        this.context = context.getApplicationContext();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Asks the system for access to one USB device, or refreshes the USB list if access is already
     * granted. This cannot loop with refreshUsbDevices, which calls back here only for devices
     * without permission and so always takes the request branch.
     */
    public void requestUsbPermission(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            Log.i(TAG, "Solicitando permiso para dispositivo USB: " + device.getDeviceName());
            // The explicit package limits the broadcast to this app; FLAG_MUTABLE lets the system
            // add the grant result and device extras, and request code 0 is shared by every
            // device.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
        } else {
            Log.i(TAG, "Permiso para dispositivo USB ya concedido: " + device.getDeviceName());
             refreshUsbDevices();
        }
    }

    /**
     * Rebuilds the USB list from scratch on each call from devices this app may already use;
     * devices without access trigger a permission request instead of being listed.
     */
    public void refreshUsbDevices(){
        Log.i(TAG, "refreshUsbDevices");
        List<PPDDevice> usbDeviceList = new ArrayList<>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        for (UsbDevice usbDevice : deviceList.values()) {
            Log.i(TAG, "Dispositivo USB encontrado ? : " + usbDevice.getDeviceName());
            // usbPermissionCorrect is set true when any device has access and is never set false
            // here.
            if (usbManager.hasPermission(usbDevice)) {
                //se otorgaron los permisos lo indicamos en globales
                GlobalDataStore.usbPermissionCorrect = true;

                // Ids count only listed devices: with three attached and the second lacking
                // access, the listed ones get 1 and 2.
                PPDDevice ppdDevice = new PPDDevice(usbDeviceList.size()+1);
                ppdDevice.setName("USB Device " + usbDevice.getDeviceId());
                Log.i(TAG, "Dispositivo USB : getDeviceId" + usbDevice.getDeviceId());
                Log.i(TAG, "Dispositivo USB : getDeviceName" + usbDevice.getDeviceName());
                Log.i(TAG, "Dispositivo USB : getDeviceClass" + usbDevice.getDeviceClass());
                Log.i(TAG, "Dispositivo USB : getDeviceSubclass" + usbDevice.getDeviceSubclass());
                Log.i(TAG, "Dispositivo USB : getVendorId" + usbDevice.getVendorId());
                Log.i(TAG, "Dispositivo USB : getProductId" + usbDevice.getProductId());
                Log.i(TAG, "Dispositivo USB : getInterfaceCount" + usbDevice.getInterfaceCount());
                Log.i(TAG, "Dispositivo USB : mManufacturerName" + usbDevice.getManufacturerName());
                Log.i(TAG, "Dispositivo USB : mProductName" + usbDevice.getProductName());
                Log.i(TAG, "Dispositivo USB : mSerialNumber" +  usbDevice.getSerialNumber());

                ppdDevice.setUsbProductId(usbDevice.getProductId());
                ppdDevice.setUsbDeviceId(usbDevice.getDeviceId());
                ppdDevice.setUsbVendorId(usbDevice.getVendorId());
                ppdDevice.setUsbManufacturerName(usbDevice.getManufacturerName());
                ppdDevice.setUsbProductName(usbDevice.getProductName());
                ppdDevice.setUsbSerialNumber(usbDevice.getSerialNumber());

                // Type 3 makes DeviceAdapter show the USB icon.
                ppdDevice.setDeviceType(3);
                usbDeviceList.add(ppdDevice);
                Log.i(TAG, "Dispositivo USB encontrado: "+ usbDevice.getDeviceName());
            } else {
                Log.i(TAG, "No hay permiso USBs ");
                requestUsbPermission(usbDevice);
            }
        }
        // Published even when empty, replacing any earlier USB list.
        GlobalDataStore.setUsbDeviceList(usbDeviceList);

        Log.i(TAG, "Número de dispositivos USB encontrados: "+ usbDeviceList.size());
    }
    /**
     * Lists bonded devices only, with no discovery; a missing or disabled adapter publishes an
     * empty list.
     */
    public void refreshBlueToothDevices(){
        Log.i(TAG, "refreshBlueToothDevices");
        List<PPDDevice> bluetoothDeviceInnerList = new ArrayList<>();

        // Verificar si el adaptador Bluetooth es nulo o si no está habilitado
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.w(TAG, "Bluetooth no está habilitado o no es compatible.");
        }else{

            // Verificar el permiso BLUETOOTH_CONNECT en Android 12 o superior
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Returns before publishing, so the Bluetooth list already in GlobalDataStore
                // stays as it was.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    GlobalDataStore.blueToothPermissionCorrect = false;
                    Log.i(TAG, "refreshBlueToothDevices Permiso pendiente");
                    return;  // Salir si el permiso es necesario y no se ha otorgado
                }
            }else{
                Log.i(TAG, "refreshBlueToothDevices Android <12, no miro si hay permiso");
                GlobalDataStore.blueToothPermissionCorrect = true;  // Si la versión es menor a S, permitir el acceso a los dispositivos Bluetooth
            }
            // Obtener los dispositivos emparejados con el adaptador Bluetooth
            Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();

            // Ids restart at 1 in each list, so a USB and a Bluetooth device can share the same
            // id.
            for (BluetoothDevice device : bluetoothDevices) {

                int deviceMajor = device.getBluetoothClass().getMajorDeviceClass();
                int deviceDeviceClass = device.getBluetoothClass().getDeviceClass();
                PPDDevice ppdDevice = new PPDDevice(bluetoothDeviceInnerList.size()+1);
                // A device with major class IMAGING whose device class is 1664 or equals the
                // IMAGING value gets the "PRN->" prefix, e.g. name T1 becomes "PRN->T1"; any other
                // gets "?  ->T1".
                if (deviceMajor == BluetoothClass.Device.Major.IMAGING && (deviceDeviceClass == 1664 || deviceDeviceClass == BluetoothClass.Device.Major.IMAGING)) {
                    ppdDevice.setName("PRN->"+device.getName());
                } else {
                    ppdDevice.setName("?  ->"+device.getName());
                }
                // Type 4 makes DeviceAdapter show the Bluetooth icon.
                ppdDevice.setDeviceType(4);
                ppdDevice.setBlueToothDeviceName(device.getName());
                ppdDevice.setBlueToothDeviceAddress(device.getAddress());
                bluetoothDeviceInnerList.add(ppdDevice);
                Log.i(TAG, "Dispositivo Bluetooth encontrado: " + device.getName());
            }
        }
        Log.i(TAG, "getBluetoothDeviceList hay aqui despues de cargarlos: " + bluetoothDeviceInnerList.size());
        // Asignar la lista de dispositivos a las variables globales
        GlobalDataStore.setBluetoothDeviceList(bluetoothDeviceInnerList);
        Log.i(TAG, "Número de dispositivos Bluetooth encontrados: "+ bluetoothDeviceInnerList.size());
    }
    /**
     * Refreshes Bluetooth first, then USB; the USB pass may itself start permission requests for
     * devices that still lack access.
     */
    public void onPermissionsGranted() {
        Log.i(TAG, "Permido requestPermissions onPermissionsGranted");
        refreshBlueToothDevices();
        refreshUsbDevices();
    }

    public interface DeviceListener {
        void onUsbDevicesUpdated(List<PPDDevice> usbDevices);
        void onBluetoothDevicesUpdated(List<PPDDevice> bluetoothDevices);
    }
}
