/*
 * Holds one printer slot's connection and print settings, identified by an index, and persists
 * them to SharedPreferences under keys prefixed with "device<index>_". loadPreferences fills every
 * field from those keys, using defaults for a slot never saved, and savePreferences writes the
 * same set back after clamping lineBeforeCut. deviceType selects which group of fields forms the
 * address: network host and port, USB ids, or Bluetooth address. getMaxWidthOption turns the size
 * and dpi options into a printable width in dots. The name field starts null, so loadPreferences
 * or setName has to run before getName.
 */
package com.lorlanor.posprinterdriver;

import android.content.SharedPreferences;
import android.util.Log;

public class PPDDevice {

    private static String TAG= "PPDDevice";
    private String name;
    private String picturePath="";
    private int deviceIndex;
    /**
     * Connection kind: 0 means not configured (see isConfigured), and getDeviceAddress reads 1 as
     * network, 3 as USB and 4 as Bluetooth; any other value gives an empty address.
     */
    private int deviceType=0;

    private String networkAddress;
    /**
     * The same port is the fallback in loadPreferences when no port is stored.
     */
    private int networkPort=9100;

    /**
     * These start at 0, but loadPreferences defaults a missing id to -1, which the matching
     * *String getters show as an empty string.
     */
    private int usbDeviceId=0,usbVendorId=0,usbProductId=0;
    private int lineBeforeCut=0;

    /**
     * Zero selects the custom maxWidth; any other value makes getMaxWidthOption derive the width
     * from this option and printerDpiOption.
     */
    private int printerSizeOption=1;
    private int printerCutOption=0;
    /**
     * Only the value 2 changes the width step in getMaxWidthOption, from 200 to 180 dots.
     */
    private int printerDpiOption=1;


    private String usbManufacturerName="",usbProductName="",usbSerialNumber="";
    private String blueToothDeviceAddress="";
    private String blueToothDeviceName="";

    /**
     * Custom width in dots, read by getMaxWidthOption only when printerSizeOption is 0.
     */
    private int maxWidth=384;
    private boolean gradient=true;
    private boolean inverse=false;
    private boolean printLogo=true;

    private int textAlign=1;


    public int getLineBeforeCut() {
        return lineBeforeCut;
    }

    public void setLineBeforeCut(int lineBeforeCut) {
        this.lineBeforeCut = lineBeforeCut;
    }

    public int getPrinterCutOption() {
        return printerCutOption;
    }

    public void setPrinterCutOption(int printerCutOption) {
        this.printerCutOption = printerCutOption;
    }

    public int getPrinterDpiOption() {
        return printerDpiOption;
    }

    public void setPrinterDpiOption(int printerDpiOption) {
        this.printerDpiOption = printerDpiOption;
    }

    /**
     * Only the index is set here; every other field keeps its initializer until loadPreferences or
     * a setter runs.
     */
    public PPDDevice( int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Builds a dotted key from the fields of the current connection kind. For example, host
     * "printer-host" on port 9100 gives "printer-host.9100", and USB device 7, product 20, vendor
     * 30 gives "7.20.30", with product before vendor.
     */
    public String getDeviceAddress(){
        switch (this.deviceType){

            // network
            case 1:
                return this.networkAddress+"."+String.valueOf(this.networkPort);

            // USB
            case 3:
                return String.valueOf(this.usbDeviceId)+"."+String.valueOf(this.usbProductId)+"."+String.valueOf(this.usbVendorId);

            // Bluetooth
            case 4:
                return this.blueToothDeviceAddress;

        }
        // Reached for type 0 and for any unlisted type.
        return "";

    }



    /**
     * Reads every setting of this slot; any key missing from preferences takes the default given
     * here.
     */
    public void loadPreferences(SharedPreferences preferences){
        // Index 2 gives keys such as "device2_name".
        String keyPre="device"+this.deviceIndex+"_";
        int  defaultPrinterSizeOption=1;

        this.name=preferences.getString(keyPre+"name","");
        // An empty stored name marks a slot never saved, and its size option then defaults to 1. A
        // named slot with no stored size option gets 0, the custom width.
        if(this.name.equals("")){
            Log.e(TAG,"Cargando NUEVO:"+keyPre+" ->");

        }
        else{
            Log.e(TAG,"Cargando Existente:"+keyPre+" ->");
            defaultPrinterSizeOption=0;

        }
        this.printerSizeOption=preferences.getInt(keyPre+"printerSizeOption",defaultPrinterSizeOption);
        this.printerDpiOption=preferences.getInt(keyPre+"printerDpiOption",1);
        this.printerCutOption=preferences.getInt(keyPre+"printerCutOption",0);
        this.picturePath=preferences.getString(keyPre+"picturePath","");
        this.deviceType=preferences.getInt(keyPre+"deviceType",0);

        this.networkAddress=preferences.getString(keyPre+"networkAddress","");
        this.networkPort=preferences.getInt(keyPre+"networkPort",9100);

        // -1 marks an id that was never stored.
        this.usbDeviceId=preferences.getInt(keyPre+"usbDeviceId",-1);
        this.usbVendorId=preferences.getInt(keyPre+"usbVendorId",-1);
        this.usbProductId=preferences.getInt(keyPre+"usbProductId",-1);

        this.lineBeforeCut=preferences.getInt(keyPre+"lineBeforeCut",0);

        this.usbManufacturerName=preferences.getString(keyPre+"usbManufacturerName","");
        this.usbProductName=preferences.getString(keyPre+"usbProductName","");
        this.usbSerialNumber=preferences.getString(keyPre+"usbSerialNumber","");

        this.blueToothDeviceAddress=preferences.getString(keyPre+"blueToothDeviceAddress","");
        this.blueToothDeviceName=preferences.getString(keyPre+"blueToothDeviceName","");

        // These three fall back to the fields' current values, so a fresh object gets false, true
        // and true.
        this.inverse=preferences.getBoolean(keyPre+"inverse",this.inverse);
        this.printLogo=preferences.getBoolean(keyPre+"printLogo",this.printLogo);
        this.gradient=preferences.getBoolean(keyPre+"gradient",this.gradient);
        this.maxWidth=preferences.getInt(keyPre+"maxWidth",384);
        this.textAlign=preferences.getInt(keyPre+"textAlign",1);

        Log.e(TAG,"Cargando:"+keyPre+" ->"+this.getDeviceAddress());

    }
    /**
     * Writes the same keys loadPreferences reads. apply updates the in-memory preferences at once
     * and commits to disk in the background, reporting no result.
     */
    public void savePreferences(SharedPreferences preferences){
        String keyPre="device"+this.deviceIndex+"_";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(keyPre+"name",this.name);

        editor.putString(keyPre+"picturePath",this.picturePath);
        editor.putInt(keyPre+"deviceType",this.deviceType);

        editor.putString(keyPre+"networkAddress",this.networkAddress);
        editor.putInt(keyPre+"networkPort",this.networkPort);

        editor.putInt(keyPre+"usbDeviceId",this.usbDeviceId);
        editor.putInt(keyPre+"usbVendorId",this.usbVendorId);
        editor.putInt(keyPre+"usbProductId",this.usbProductId);

        // Values outside 0 to 10 are reset to 0 in the field as well as in storage, so 12 is saved
        // as 0 and the field stays 0.
        if((this.lineBeforeCut<0) || (this.lineBeforeCut>10)){
            this.lineBeforeCut=0;
        }
        editor.putInt(keyPre+"lineBeforeCut",this.lineBeforeCut);

        editor.putInt(keyPre+"printerSizeOption",this.printerSizeOption);
        editor.putInt(keyPre+"printerDpiOption",this.printerDpiOption);
        editor.putInt(keyPre+"printerCutOption",this.printerCutOption);

        editor.putString(keyPre+"usbManufacturerName",this.usbManufacturerName);
        editor.putString(keyPre+"usbProductName",this.usbProductName);
        editor.putString(keyPre+"usbSerialNumber",this.usbSerialNumber);

        editor.putString(keyPre+"blueToothDeviceAddress",this.blueToothDeviceAddress);
        editor.putString(keyPre+"blueToothDeviceName",this.blueToothDeviceName);

        editor.putBoolean(keyPre+"inverse",this.inverse);
        editor.putBoolean(keyPre+"printLogo",this.printLogo);
        editor.putBoolean(keyPre+"gradient",this.gradient);
        editor.putInt(keyPre+"maxWidth",this.maxWidth);
        editor.putInt(keyPre+"textAlign",this.textAlign);

        editor.apply();

        Log.e(TAG,"Granado:"+keyPre+" ->"+this.getDeviceAddress());

    }

    /**
     * Falls back to "Device <index>" for an empty name, for example "Device 3". It throws
     * NullPointerException if name is still null.
     */
    public String getName() {
        if(!this.name.isEmpty()){
            return this.name;
        }
        else{
            return "Device "+String.valueOf(this.deviceIndex);
        }
    }

    /**
     * Joins the non-empty USB strings, the manufacturer with a leading space and the others with
     * underscores. For example, "Maker", "P1" and "S9" give " Maker_P1_S9", a product "P1" alone
     * gives "_P1", and all empty gives "".
     */
    public String getFullName() {
        String fullName="";
        if((this.usbManufacturerName!=null)&& (!this.usbManufacturerName.isEmpty()) ){
            fullName+=" "+this.usbManufacturerName;
        }
        if((this.usbProductName!=null)&& (!this.usbProductName.isEmpty()) ){
            fullName+="_"+this.usbProductName;
        }
        if((this.usbSerialNumber!=null)&& (!this.usbSerialNumber.isEmpty()) ){
            fullName+="_"+this.usbSerialNumber;
        }
        return fullName;
    }


    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }


    public int getNetworkPort() {
        return networkPort;
    }

    public void setNetworkPort(int networkPort) {
        this.networkPort = networkPort;
    }

    /**
     * Any nonzero type counts, including values getDeviceAddress does not handle.
     */
    public boolean isConfigured() {
        return (deviceType!=0);

    }

    public int getUsbDeviceId() {
        return usbDeviceId;
    }

    public void setUsbDeviceId(int usbDeviceId) {
        this.usbDeviceId = usbDeviceId;
    }

    public int getUsbVendorId() {
        return usbVendorId;
    }

    public void setUsbVendorId(int usbVendorId) {
        this.usbVendorId = usbVendorId;
    }

    public int getUsbProductId() {
        return usbProductId;
    }

    /**
     * Each of these four getters shows -1 as an empty string and any other value as its decimal
     * text.
     */
    public String getUsbProductIdString() { if (usbProductId==-1){return "";}else {
        return String.valueOf(usbProductId);} }

    public String getUsbDeviceIdString() { if (usbDeviceId==-1){return "";}else {
        return String.valueOf(usbDeviceId);} }

    public String getUsbVendorIdString() { if (usbVendorId==-1){return "";}else {
        return String.valueOf(usbVendorId);} }

    public String getNetworkPortString() { if (networkPort==-1){return "";}else {
        return String.valueOf(networkPort);} }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public void setUsbProductId(int usbProductId) {
        this.usbProductId = usbProductId;
    }

    public String getBlueToothDeviceAddress() {
        return blueToothDeviceAddress;
    }

    public void setBlueToothDeviceAddress(String blueToothDeviceAddress) {
        this.blueToothDeviceAddress = blueToothDeviceAddress;
    }

    public String getBlueToothDeviceName() {
        return blueToothDeviceName;
    }

    public void setBlueToothDeviceName(String blueToothDeviceName) {
        this.blueToothDeviceName = blueToothDeviceName;
    }

    /**
     * Dumps identity and connection fields at debug level; the option and print-style fields are
     * not included.
     */
    public void show_log(){

        Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX:: ");
        Log.d(TAG, "name:: "+this.name );
        Log.d(TAG, "deviceType:: "+String.valueOf(this.deviceType) );
        Log.d(TAG, "deviceIndex:: "+String.valueOf(this.deviceIndex) );
        Log.d(TAG, "networkAddress:: "+this.networkAddress );
        Log.d(TAG, "networkPort:: "+String.valueOf(this.networkPort) );
        Log.d(TAG, "usbDeviceId:: "+String.valueOf(this.usbDeviceId) );
        Log.d(TAG, "usbVendorId:: "+String.valueOf(this.usbVendorId) );
        Log.d(TAG, "usbProductId:: "+String.valueOf(this.usbProductId) );
        Log.d(TAG, "blueToothDeviceAddress:: "+this.blueToothDeviceAddress );
        Log.d(TAG, "blueToothDeviceName:: "+this.blueToothDeviceName );


        Log.d(TAG, "getDeviceAddress:: "+this.getDeviceAddress() );
        Log.d(TAG, "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX:: ");
    }

    public int getMaxWidth() {
        return maxWidth;
    }
    /**
     * Derives the width as (size option + 1) times 180 when the dpi option is 2, else times 200:
     * size 1 with dpi 1 gives 400, and size 2 with dpi 2 gives 540. Any result below 1 or above
     * 2000, custom or derived, becomes 100, so a custom width of 0 or 2500 yields 100.
     */
    public int getMaxWidthOption() {
        int value= maxWidth;

        // option 0 uses the custom width, others are derived from size and dpi
        if(printerSizeOption !=0){
            value=(printerSizeOption+1)*((printerDpiOption ==2)?180:200);
        }
        if(value<1) value=100;
        if(value>2000) value=100;
        return value;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public boolean isGradient() {
        return gradient;
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public int getTextAlign() {
        return textAlign;
    }
    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String pngPath) {
        this.picturePath = pngPath;
    }

    public boolean isPrintLogo() {
        return printLogo;
    }

    public void setPrintLogo(boolean printLogo) {
        this.printLogo = printLogo;
    }

    public String getUsbManufacturerName() {
        return usbManufacturerName;
    }

    public void setUsbManufacturerName(String usbManufacturerName) {
        this.usbManufacturerName = usbManufacturerName;
    }

    public String getUsbProductName() {
        return usbProductName;
    }

    public void setUsbProductName(String usbProductName) {
        this.usbProductName = usbProductName;
    }

    public String getUsbSerialNumber() {
        return usbSerialNumber;
    }

    public void setUsbSerialNumber(String usbSerialNumber) {
        this.usbSerialNumber = usbSerialNumber;
    }

    public int getPrinterSizeOption() {
        return printerSizeOption;
    }

    public void setPrinterSizeOption(int printerSizeOption) {
        this.printerSizeOption = printerSizeOption;
    }

}
