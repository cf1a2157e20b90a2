/*
 * Sends pre-encoded byte blocks to a USB printer through a bulk OUT endpoint. initialice stores
 * the job in static fields, then connectToUsbDevice runs searchUsbDevice, which matches the device
 * by vendor, product and serial and picks an interface with bulk IN and OUT endpoints, and then
 * setupUsbComm, which opens the device and claims that interface. printNow writes each block,
 * after which initialice releases the interface and closes the connection. The device, interface
 * and endpoint fields belong to the instance and are reset on each search; the job data, error and
 * errorText are static, so every instance shares them.
 */
package com.lorlanor.netprint;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lorlanor.posprinterdriver.GlobalDataStore;
import com.lorlanor.posprinterdriver.PPDDevice;

import java.util.HashMap;

public class AsyncUsbPrint implements AsyncPrintCallBack{
    private static final int CHUNK_SIZE = 8192;

    private UsbManager usbManager;
    /**
     * Set by searchUsbDevice, and read by setupUsbComm and printNow; usbDeviceConnection is set by
     * setupUsbComm.
     */
    private UsbDevice usbDeviceFound = null;
    private UsbInterface usbInterfaceFound = null;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbEndpoint usbEndPointIn = null;
    private UsbEndpoint usbEndPointOut = null;

    /**
     * Static, so concurrent or successive instances overwrite each other's value.
     */
    private static Boolean error = false;

    /**
     * Written only by searchUsbDevice, with the reason a device or interface could not be used.
     */
    private static String errorText = "";
    private static PPDDevice currentPpdDevice = null;
    /**
     * printNow reads this rather than taking a parameter, so initialice must set it first.
     */
    private static byte[][] currentDataToPrint = null;
    private Context context;
    private UsbInterface usbInterface;
    public AsyncPrintCallBack printerCallBack = null;
    private String TAG = "PPD_posprinterdriver_AsyncUsbPrint";
    PendingIntent mPermissionIntent;

    /**
     * The context is used for the USB system service and for the device manager's permission
     * requests.
     */
    public AsyncUsbPrint(Context context){
        this.context = context;
    }
    /**
     * Runs synchronously on the calling thread, and printNow sleeps, so avoid calling it from the
     * UI thread. The result lands in the static error field as printNow's return value, which is
     * true on success. The connection is released and closed after each job.
     */
    public void initialice(PPDDevice currentDevice, byte[][] dataToPrint ) {
        Log.i(TAG, "initialice: DeviceId" + currentDevice.getFullName() + " ->" +currentDevice.getUsbVendorIdString() + ":" + currentDevice.getUsbDeviceIdString());
        currentPpdDevice = currentDevice;
        currentDataToPrint = dataToPrint;
        // usbDeviceFound is reset by each search, so only a device matching this job is used here.
        if (connectToUsbDevice( currentDevice)) {
            if (usbDeviceFound!=null) {
                error = printNow();
                // If openDevice returned null, printNow's first bulkTransfer throws inside its try
                // and it returns false, and the close here is skipped.
                if (usbDeviceConnection != null) {
                    usbDeviceConnection.releaseInterface(usbInterfaceFound);
                    usbDeviceConnection.close();
                }

            }else{
                Log.i(TAG, "printInUsbDevice: ERROR " + dataToPrint );
            }
        } else {
            Log.i(TAG, "printInUsbDevice initialice: No conecta" );
        }

    }

    /**
     * Concatenates the blocks in order; for blocks of 3 and 5 bytes the result has 8 bytes and the
     * second block starts at index 3. A null block throws.
     */
    private byte[] combineDataToPrint(byte[][] dataToPrint) {
        int totalLength = 0;
        for (byte[] chunk : dataToPrint) {
            totalLength += chunk.length;
        }

        byte[] combinedData = new byte[totalLength];
        int currentPosition = 0;

        for (byte[] chunk : dataToPrint) {
            System.arraycopy(chunk, 0, combinedData, currentPosition, chunk.length);
            currentPosition += chunk.length;
        }

        return combinedData;
    }

    /**
     * Returns true when bulkTransfer took every block whole; a short or failed write stops the
     * job and returns false.
     */
    public boolean printNow() {
        Log.i(TAG,"printNow");
        Boolean printed=true;
        try{
        byte[] fullData = combineDataToPrint(currentDataToPrint);
        for (byte[] chunk : currentDataToPrint) {
            // A timeout of 0 makes each transfer wait without a time limit; a return of -1 or any
            // count short of the block length ends the job.
            if (usbDeviceConnection.bulkTransfer(usbEndPointOut, chunk, chunk.length, 0) != chunk.length) {
                printed = false;
                break;
            }
            // Pausa proporcional al tamaño del bloque enviado
            int chunkDelay = chunk.length/128;
            if (chunkDelay>0){Thread.sleep(chunkDelay);}
        }
        Log.i(TAG,"Datos enviados correctamente a la impresora USB");
        }catch(Exception ex){
        ex.printStackTrace();
            Log.i(TAG,"printErrorResult A3" + ex.toString());
            printed=false;
        }
        return printed;
    }

    /**
     * The search's boolean only drives a log line; success depends on whether an interface was
     * found and whether setupUsbComm opens it.
     */
    private boolean connectToUsbDevice(PPDDevice ppdDevice) {
        Log.i(TAG,"connectToUsbDevice?");
        if(!searchUsbDevice(ppdDevice)){
            Log.i(TAG,"connectToUsbDevice? no se encuentra");
        }
        if (usbInterfaceFound!=null){
            return setupUsbComm();
        }else {
            return false;
        }
    }

    /**
     * These callback methods only log, and statusChange does nothing.
     */
    @Override
    public void printErrorResult(String s) {
        Log.i(TAG,"printErrorResult");
    }

    @Override
    public void printResult(String s) {
        Log.i(TAG,"printResult");
    }

        @Override
    public void statusChange() {
    }

    /**
     * Clears every found field first, so a device from an earlier job is never reused.
     */
    private boolean searchUsbDevice(PPDDevice ppdDevice) {
        Log.i(TAG, "searchUsbDevice");
        usbDeviceFound = null;
        usbInterfaceFound = null;
        usbEndPointOut = null;
        usbEndPointIn = null;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();
        Boolean encontrado=true;

        // Iterar sobre la lista de dispositivos
        for (UsbDevice usbDevice : usbDeviceList.values()) {
            Log.i(TAG, "Buscando getVendorId=" + usbDevice.getVendorId() + "==" + ppdDevice.getUsbVendorIdString());
            // A device without permission triggers a request and is skipped on this pass; it can
            // match on a later call once the user grants access.
            if (usbManager.hasPermission(usbDevice)) {
                // Verificar Vendor ID

                if (ppdDevice.getUsbVendorIdString().equals(String.valueOf(usbDevice.getVendorId()))) {
                Log.i(TAG, "Buscando getUsbProductId=" + usbDevice.getProductId() + "==" + ppdDevice.getUsbProductId());
                    // Verificar Product ID
                    if (String.valueOf(ppdDevice.getUsbProductId()).equals(String.valueOf(usbDevice.getProductId()))) {
                        Log.i(TAG, "Buscando getUsbSerialNumber=" + usbDevice.getSerialNumber() + "==" + ppdDevice.getUsbSerialNumber());
                        // Verificar Serial Number
                        if (String.valueOf(ppdDevice.getUsbSerialNumber()).equals(String.valueOf(usbDevice.getSerialNumber()))) {
                            Log.i("envontrados=", "OKKKKKK=" + usbDevice.getDeviceId());
                            usbDeviceFound = usbDevice;
                        } else {
                            Log.i(TAG, "No e encuentra getUsbSerialNumber ID");
                        }
                    } else {
                        Log.i(TAG, "No e encuentra getUsbProductId ID");
                    }
                } else {
                    Log.i(TAG, "No e encuentra Vendor ID");
                }


                // Verificar si se encontró el dispositivo
                if (usbDeviceFound == null) {
                    errorText = "device not found";
                    error = true;
                    encontrado = false;
                } else {
                    // Imprimir información del dispositivo encontrado
                    String usbDeviceInfo = usbDeviceFound.toString() + "\n"
                            + "DeviceID: " + usbDeviceFound.getDeviceId() + "\n"
                            + "DeviceName: " + usbDeviceFound.getDeviceName() + "\n"
                            + "DeviceClass: " + usbDeviceFound.getDeviceClass() + "\n"
                            + "DeviceSubClass: " + usbDeviceFound.getDeviceSubclass() + "\n"
                            + "VendorID: " + usbDeviceFound.getVendorId() + "\n"
                            + "ProductID: " + usbDeviceFound.getProductId() + "\n"
                            + "InterfaceCount: " + usbDeviceFound.getProductId() + "\n"
                            + "InterfaceCount: " + usbDeviceFound.getProductId() + "\n"
                            + "InterfaceCount: " + usbDeviceFound.getSerialNumber() + "\n"
                            + "getSerialNumber: " + usbDeviceFound.getInterfaceCount();
                    Log.i(TAG, "=" + usbDeviceInfo);
                    // Buscar una interfaz válida con endpoints OUT e IN
                    for (int i = 0; i < usbDeviceFound.getInterfaceCount(); i++) {
                        UsbInterface usbInterface = usbDeviceFound.getInterface(i);

                        // Verificar si la interfaz tiene al menos 2 endpoints
                        if (usbInterface.getEndpointCount() >= 2) {
                            UsbEndpoint outEndpoint = null;
                            UsbEndpoint inEndpoint = null;

                            // Buscar endpoints OUT e IN
                            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                                // Interrupt and control endpoints are ignored; if an interface has
                                // several bulk endpoints in one direction, the last one found is
                                // kept.
                                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                        outEndpoint = endpoint;
                                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                        inEndpoint = endpoint;
                                    }
                                }
                            }

                            // Si se encontraron ambos endpoints, guardarlos
                            if (outEndpoint != null && inEndpoint != null) {
                                usbInterfaceFound = usbInterface;
                                usbEndPointOut = outEndpoint;
                                usbEndPointIn = inEndpoint;
                            }
                        }
                    }

                    // Verificar si se encontró una interfaz válida
                    if (usbInterfaceFound != null) {
                        // Imprimir información de la interfaz, endpoints OUT e IN
                        String usbInterfaceInfo = "UsbInterface found: " + usbInterfaceFound.toString() + "\n\n"
                                + "Endpoint OUT: " + usbEndPointOut.toString() + "\n\n"
                                + "Endpoint IN: " + usbEndPointIn.toString();

                    Log.i(TAG, "Datos="+usbInterfaceInfo);
                    } else {
                        errorText = "No suitable interface found";
                        error = true;
                        encontrado = false;
                    }
                }
            } else {
                // Si no tenemos permiso, solicitarlo
                GlobalDataStore.getDeviceManager(context).requestUsbPermission(usbDevice);
            }
        }
        // Starts as true and becomes false whenever a permitted device fails to match or has no
        // suitable interface.
        return encontrado;
    }

    /**
     * Returns true whenever permission is held, even if openDevice returns null. claimInterface's
     * true argument forces the claim, detaching any kernel driver bound to the interface.
     */
    private boolean setupUsbComm() {
        Log.i(TAG, "setupUsbComm");
        UsbManager usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Boolean hasPermission = usbMgr.hasPermission( usbDeviceFound);
        Log.i(TAG, "setupUsbComm 1");

        if (hasPermission) {
            usbDeviceConnection = usbMgr.openDevice( usbDeviceFound);

            if (usbDeviceConnection != null) {
                usbDeviceConnection.claimInterface(usbInterfaceFound, true);
            }
            return true;
        } else {
            // Permission is granted or refused later by the user, so this job reports no
            // connection.
            usbMgr.requestPermission(usbDeviceFound, mPermissionIntent);
            return false;
        }
    }

}
