/*
 * Drives MainActivity and the screens it opens under Robolectric, with every test starting from a
 * reset fresh-process state. Shadowed USB and Bluetooth printers stand in for attached hardware.
 * The tests cover the five printer rows built from DevicePreferences, the service start and local
 * broadcasts, and the link code. They also cover the one-time permission request, the USB
 * permission broadcast, the FCM receiver's logging, and the billing flow with its purchase check.
 * DeviceConfigActivityTest reuses the static helpers here.
 */
package com.lorlanor.posprinterdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {
    /**
     * The order matters because the test compares this array, as a list, with the permissions
     * MainActivity requests.
     */
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE};

    /** A fresh process: the statics the app keeps between screens start empty again. */
    @Before
    public void resetAppState() throws ReflectiveOperationException {
        // Clearing the private flag lets a new activity ask for permissions again, as it would in
        // a new process.
        Field asked = DeviceManager.class.getDeclaredField("permisionsHasRequest");
        asked.setAccessible(true);
        asked.set(null, false);
        // With the cached DeviceManager cleared, the next screen builds a new one against the
        // current shadows.
        Field deviceManager = GlobalDataStore.class.getDeclaredField("deviceManager");
        deviceManager.setAccessible(true);
        deviceManager.set(null, null);
        // Clearing this forces the preferences to be read again from the current test's
        // application.
        GlobalDataStore.sharedPreferences = null;
        GlobalDataStore.setUsbDeviceList(new ArrayList<>());
        GlobalDataStore.setBluetoothDeviceList(new ArrayList<>());
        GlobalDataStore.setCanPrint(false);
        // Drops the purchases and products that earlier tests registered with the billing stub.
        BillingClient.clearForTest();
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
    }

    /** Robolectric's shadows stand in for the devices: a USB printer and a bonded Bluetooth printer. */
    static UsbDevice attachPrinters(boolean usbPermission) {
        // The vendor id 1208, product id 514 and name TM-T20 are the values
        // DeviceConfigActivityTest expects to be saved; class 7 is the USB printer class.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 1208, 514, 7, 1, 2, "Epson", "TM-T20", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // usbPermission decides whether the app already holds USB permission for the device, which
        // controls whether it is listed right away.
        usbManager().addOrUpdateUsbDevice(usb, usbPermission);
        BluetoothDevice bluetooth = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(bluetooth).setName("BT58");
        shadowOf(bluetooth).setBluetoothClass(new BluetoothClass(0x0680)); // imaging, printer
        // The adapter is enabled with this single bonded device, and the app's list shows its name
        // as "PRN->BT58".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(bluetooth));
        return usb;
    }

    static org.robolectric.shadows.ShadowUsbManager usbManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    /**
     * getChildAt counts laid-out children, not adapter positions, so the tall h1200dp
     * configuration keeps all five rows available.
     */
    static TextView text(RecyclerView list, int row, int id) {
        return list.getChildAt(row).findViewById(id);
    }

    @Test
    public void listsPrintersOneToFiveFromDevicePreferences() {
        Context context = RuntimeEnvironment.getApplication();
        // Device 2 is a network printer (type 1), device 3 is Bluetooth (type 4) and device 4 is
        // USB (type 3); devices 1 and 5 have no keys and fall back to defaults.
        context.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE).edit()
                .putString("device2_name", "Kitchen").putInt("device2_deviceType", 1)
                .putString("device2_networkAddress", "127.0.0.1")
                .putInt("device3_deviceType", 4).putString("device3_blueToothDeviceAddress", "00:11:22:33:44:55")
                .putInt("device4_deviceType", 3).apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.deviceRecyclerView);

        assertEquals(5, list.getAdapter().getItemCount());
        // The row label is the zero-based index, a dash, then the saved name, or "Device n" when
        // no name is saved.
        assertEquals("0 - Device 1", ((TextView) list.getChildAt(0).findViewById(R.id.deviceNameTextView)).getText().toString());
        assertEquals("1 - Kitchen", ((TextView) list.getChildAt(1).findViewById(R.id.deviceNameTextView)).getText().toString());
        // When no port is saved, the address is shown with 9100 appended after a dot.
        assertEquals("127.0.0.1.9100", ((TextView) list.getChildAt(1).findViewById(R.id.deviceAddressTextView)).getText().toString());
        assertEquals("00:11:22:33:44:55", text(list, 2, R.id.deviceAddressTextView).getText().toString());
        // The icons are listed in the same order as the row types of rows 1 to 3.
        int[] icons = {R.drawable.ic_ethernet, R.drawable.ic_bluetooth, R.drawable.ic_usb};
        for (int row = 1; row <= 3; row++) {
            ImageView icon = list.getChildAt(row).findViewById(R.id.connectionTypeImageView);
            assertEquals(icons[row - 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // A tap while the rows are being redrawn has no row to act on, and is ignored.
        shadowOf(activity).clearNextStartedActivities();
        list.getAdapter().notifyDataSetChanged();
        list.getChildAt(1).findViewById(R.id.configureButton).performClick();
        list.getChildAt(1).findViewById(R.id.printTestButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startsServiceShowsItsMessagesAndKeepsTheLinkCode() {
        preferences().edit().putString("link_code", "ABC123").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText linkCode = activity.findViewById(R.id.linkCodeEditText);
        assertEquals("ABC123", linkCode.getText().toString());
        // Setting up the activity starts PrintService with action startActionCable.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PrintService.class.getName(), service.getComponent().getClassName());
        assertEquals("startActionCable", service.getStringExtra("action"));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent("PRINT_SERVICE_EVENT").putExtra("message", "Printed"));
        broadcasts.sendBroadcast(new Intent("WEBSOCKET_STATE_CHANGE").putExtra("isActive", true));
        // The local broadcasts are only handled once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("Printed", ((TextView) activity.findViewById(R.id.statusTextView)).getText().toString());
        assertEquals(activity.getString(R.string.web_connected), ((TextView) activity.findViewById(R.id.webStateTextView)).getText().toString());

        // The surrounding spaces are trimmed before the code is stored in GlobalDataStore and in
        // preferences, and the service is started again.
        linkCode.setText(" NEW42 ");
        activity.findViewById(R.id.linkCodeButton).performClick();
        assertEquals("NEW42", GlobalDataStore.link_code);
        assertEquals("NEW42", preferences().getString("link_code", ""));
        assertEquals("startActionCable", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("action"));

        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksMissingPermissionsOnceAndRefreshesDeviceListsWhenGranted() throws ReflectiveOperationException {
        attachPrinters(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request carries DeviceManager's code and all five permissions, and no devices are
        // listed until it is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(DeviceManager.getRequestPermissionCode(), request.requestCode);
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
        assertTrue(GlobalDataStore.getUsbDeviceList().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A results array of all zeros means every permission is granted, since PERMISSION_GRANTED
        // is 0.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[PERMISSIONS.length]);
        assertEquals("TM-T20", GlobalDataStore.getUsbDeviceList().get(0).getUsbProductName());
        assertEquals("PRN->BT58", GlobalDataStore.getBluetoothDeviceList().get(0).getName());

        // The flag reset in resetAppState stays set within this process, so a second activity does
        // not ask again.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("asked once a process", shadowOf(reopened).getLastRequestedPermission());

        // A new process with every permission already granted: nothing is asked, the lists fill at once.
        resetAppState();
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals(1, GlobalDataStore.getUsbDeviceList().size());
        assertEquals(1, GlobalDataStore.getBluetoothDeviceList().size());
    }

    @Test
    public void usbPermissionGrantRefreshesUsbListAndFcmReceiverLogs() throws PendingIntent.CanceledException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The device is attached without USB permission, so the USB list starts empty even though
        // the runtime permissions are granted.
        UsbDevice usb = attachPrinters(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(GlobalDataStore.getUsbDeviceList().isEmpty());

        // The user allows it: the system sends DeviceManager's own request with its extras filled in.
        usbManager().addOrUpdateUsbDevice(usb, true);
        // FLAG_NO_CREATE only returns the PendingIntent that DeviceManager already registered; if
        // there were none, the result would be null and send would fail.
        PendingIntent request = PendingIntent.getBroadcast(activity, 0, new Intent(DeviceManager.getUsbPermissionAction())
                .setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent grant = new Intent().putExtra(UsbManager.EXTRA_DEVICE, usb).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        request.send(activity, 0, grant);
        ShadowLooper.idleMainLooper();
        // The list entry is named "USB Device " followed by the system's device id.
        assertEquals("USB Device " + usb.getDeviceId(), GlobalDataStore.getUsbDeviceList().get(0).getName());

        // After the device is removed, the same grant leaves the list empty, which shows the list
        // is rebuilt on each grant.
        usbManager().removeUsbDevice(usb);
        request.send(activity, 0, grant);
        ShadowLooper.idleMainLooper();
        assertTrue("the list is replaced, not added to", GlobalDataStore.getUsbDeviceList().isEmpty());

        // An FCM RECEIVE broadcast sent to this package is logged with its extras under the
        // FCMBroadcastReceiver tag.
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(activity.getPackageName()).putExtra("message", "hello"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("FCMBroadcastReceiver").get(0).msg.contains("message=hello"));
    }

    @Test
    public void onlyVerifiedPurchaseCanPrintAndSubscribeStartsTheChosenProductsFlow() {
        // Both purchases carry the same signature string; GPA.1 is purchased and acknowledged,
        // while GPA.2 is pending.
        BillingClient.registerPurchaseForTest(new Purchase("GPA.1", "token1", Purchase.PurchaseState.PURCHASED, true, "{\"orderId\":\"GPA.1\"}", "c2lnbmF0dXJl"));
        BillingClient.registerPurchaseForTest(new Purchase("GPA.2", "token2", Purchase.PurchaseState.PENDING, false, "{\"orderId\":\"GPA.2\"}", "c2lnbmF0dXJl"));
        // canPrint starts true, so the later assertion shows that the purchase check turned it
        // off.
        GlobalDataStore.setCanPrint(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse("no signature verifies with the key in SecurityUtils", GlobalDataStore.canPrint());

        // No products registered: the choice opens empty.
        assertEquals(0, subscriptionList(openSubscriptionChoice(activity)).getAdapter().getItemCount());

        // One monthly product is registered, with a single offer whose single pricing phase gives
        // the price the row shows.
        BillingClient.registerProductForTest(new ProductDetails("subscription_monthly", "Monthly", "Print unmarked",
                List.of(new ProductDetails.SubscriptionOfferDetails("offer1", List.of(new ProductDetails.PricingPhase("4,99 €"))))));
        SubscriptionOptionsActivity options = openSubscriptionChoice(activity);
        RecyclerView choice = subscriptionList(options);
        assertEquals(1, choice.getAdapter().getItemCount());
        assertEquals("4,99 €", text(choice, 0, R.id.priceTextView).getText().toString());
        // Subscribing finishes the options screen and returns the chosen product id in the result
        // intent.
        choice.getChildAt(0).findViewById(R.id.subscribeButton).performClick();
        assertTrue(options.isFinishing());
        Intent chosen = shadowOf(options).getResultIntent();
        assertEquals("subscription_monthly", chosen.getStringExtra("selected_product_id"));

        // Passing the result back to MainActivity tries to start the billing flow, which the stub
        // cannot do, so an error toast appears.
        shadowOf(activity).receiveResult(options.getIntent(), Activity.RESULT_OK, chosen);
        assertEquals(activity.getString(R.string.error_while_start_subscription_flow), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the options screen the way the subscribe button asks the system to.
     */
    private static SubscriptionOptionsActivity openSubscriptionChoice(MainActivity activity) {
        activity.findViewById(R.id.subscribeButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionOptionsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SubscriptionOptionsActivity.class, intent).setup().get();
    }

    private static RecyclerView subscriptionList(SubscriptionOptionsActivity options) {
        return options.findViewById(R.id.subscriptionRecyclerView);
    }
}
