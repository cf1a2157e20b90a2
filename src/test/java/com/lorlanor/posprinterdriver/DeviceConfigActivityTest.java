package com.lorlanor.posprinterdriver;

import static com.lorlanor.posprinterdriver.MainActivityTest.preferences;
import static com.lorlanor.posprinterdriver.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DeviceConfigActivityTest {

    @Before
    public void freshProcessWithDevices() throws ReflectiveOperationException {
        new MainActivityTest().resetAppState();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivityTest.PERMISSIONS);
        MainActivityTest.attachPrinters(true);
    }

    /** The rows: USB and Bluetooth devices that DeviceManager found, then the network printer the scan reported. */
    private static RecyclerView listWithScannedPrinter(DeviceConfigActivity activity) {
        activity.onPrinterFound("127.0.0.1");
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.deviceSelectRecyclerView);
    }

    private static void select(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.selectButton).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.checkImageView).getVisibility() == View.VISIBLE;
    }

    @Test
    public void configuredNetworkPrinterPrintsTestPageWithItsCut() throws Exception {
        preferences().edit().putBoolean("service_enabled", false).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView printers = main.get().findViewById(R.id.deviceRecyclerView);
        printers.getChildAt(1).findViewById(R.id.configureButton).performClick();
        Intent configure = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(2, configure.getIntExtra("deviceIndex", 0));
        DeviceConfigActivity config = Robolectric.buildActivity(DeviceConfigActivity.class, configure).setup().get();

        RecyclerView list = listWithScannedPrinter(config);
        assertEquals("USB Device 0", text(list, 0, R.id.deviceNameTextView).getText().toString());
        assertEquals("PRN->BT58", text(list, 1, R.id.deviceNameTextView).getText().toString());
        assertEquals("127.0.0.1", text(list, 2, R.id.deviceNameTextView).getText().toString());
        select(list, 2);
        assertTrue(checked(list, 2));
        ((Spinner) config.findViewById(R.id.cutOptionSpinner)).setSelection(1);
        ((EditText) config.findViewById(R.id.lineBeforeCutEditText)).setText("2");
        config.findViewById(R.id.logoButton).performClick();
        Intent logo = shadowOf(config).getNextStartedActivity();
        assertEquals(LogoConfigActivity.class.getName(), logo.getComponent().getClassName());
        assertEquals(2, logo.getIntExtra("deviceIndex", 0));
        config.findViewById(R.id.saveButton).performClick();
        assertTrue(config.isFinishing());

        main.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("1 - Device 2", text(printers, 1, R.id.deviceNameTextView).getText().toString());
        assertEquals("127.0.0.1.9100", text(printers, 1, R.id.deviceAddressTextView).getText().toString());

        try (LoopbackPrinter printer = new LoopbackPrinter()) {
            // The scan only reports port 9100; the stand-in listens on a free port.
            preferences().edit().putInt("device2_networkPort", printer.getPort()).apply();
            printers.getChildAt(1).findViewById(R.id.printTestButton).performClick();
            Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(PrintService.class, job).create().startCommand(0, 1);
            String expected = "Simple PosPrinterDriver test\n" + "\n\n\n" + "\u001dV\u0000";
            assertEquals(expected, printer.awaitJob(0));
        }
    }

    @Test
    public void selectionIsSavedUnderThePrintersKeysAndMovesTheCheckMark() {
        preferences().edit().putInt("device3_deviceType", 1).putString("device3_networkAddress", "127.0.0.1").apply();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceConfigActivity.class).putExtra("deviceIndex", 3);
        RecyclerView list = listWithScannedPrinter(Robolectric.buildActivity(DeviceConfigActivity.class, intent).setup().get());
        assertTrue("the saved connection is checked", checked(list, 2));

        select(list, 1);
        SharedPreferences saved = preferences();
        assertEquals(4, saved.getInt("device3_deviceType", 0));
        assertEquals("00:11:22:33:44:55", saved.getString("device3_blueToothDeviceAddress", ""));
        assertEquals("BT58", saved.getString("device3_blueToothDeviceName", ""));
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 2));

        select(list, 0);
        assertEquals(3, saved.getInt("device3_deviceType", 0));
        assertEquals(1208, saved.getInt("device3_usbVendorId", 0));
        assertEquals(514, saved.getInt("device3_usbProductId", 0));
        assertEquals("TM-T20", saved.getString("device3_usbProductName", ""));
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));
        assertFalse("other printers keep their keys", saved.contains("device1_deviceType"));
    }
}
