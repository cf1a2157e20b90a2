package com.lorlanor.posprinterdriver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorlanor.posprinterdriver.server.PrintJobServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper for the web, push, settings and boot tests: the server stand-in on a free loopback
 * port set as server_url, printer stand-ins, the system's part in running PrintService, and the
 * reset of the app's static state between tests.
 */
public class WebStandIns extends ExternalResource {
    static final String LINK_CODE = "ABC123";

    Application application;
    SharedPreferences preferences;
    PrintJobServer server;
    private final List<LoopbackPrinter> printers = new ArrayList<>();
    private ServiceController<PrintService> service;
    private int startId = 0;

    @Override
    protected void before() throws Throwable {
        // Clears static state left by an earlier test, even one that failed before after() ran.
        reset();
        application = RuntimeEnvironment.getApplication();
        // A normal permission the manifest asks for: a device grants it at install.
        shadowOf(application).grantPermissions(Manifest.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE);
        preferences = application.getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
        // Port 0 takes a free loopback port, so tests never clash over a fixed one.
        server = new PrintJobServer().start(0);
        preferences.edit().putString("server_url", server.url()).putString("link_code", LINK_CODE).apply();
    }

    @Override
    protected void after() {
        try {
            reset();
            server.close();
            for (LoopbackPrinter printer : printers) {
                printer.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A network printer stand-in set up as printer number index; each connection's bytes become one entry. */
    List<String> printer(int index) throws IOException {
        LoopbackPrinter printer = new LoopbackPrinter();
        printers.add(printer);
        // Settings keys are per printer. For example, index 2 gives "device2_deviceType",
        // "device2_networkAddress" and "device2_networkPort".
        String key = "device" + index + "_";
        preferences.edit().putInt(key + "deviceType", 1).putString(key + "networkAddress", "127.0.0.1")
                .putInt(key + "networkPort", printer.getPort()).apply();
        return printer.jobs;
    }

    /** Runs an intent the app sent to PrintService on the one running service, as the system would. */
    void run(Intent intent) {
        assertTrue(intent.getComponent().getClassName().endsWith(".PrintService"));
        // The first intent creates the service. Later intents go to the same instance, as the
        // system delivers them to a service that is already running.
        service = service == null ? Robolectric.buildService(PrintService.class, intent).create() : service.withIntent(intent);
        // Start ids count up from 1 across the service's life, one for each delivered intent.
        service.startCommand(0, ++startId);
    }

    /** Stops the running service as the system does after stopService. */
    void stop(Intent intent) {
        assertTrue(intent.getComponent().getClassName().endsWith(".PrintService"));
        // Assumes a service is running; with none, service is null here.
        service.destroy();
        service = null;
    }

    void runStartedServices() {
        // Each intent is removed as it is read. Intents that a run itself starts are picked up by
        // the same loop, until none are left.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            run(intent);
        }
    }

    /** Opens the settings as a user does: the start screen, then its settings button. */
    SettingsActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Turns the web switch on in the settings screen and waits for the subscription. */
    void switchWebOn() {
        openSettings().findViewById(R.id.webServiceSwitch).performClick();
        runStartedServices();
        waitFor("subscription", () -> server.subscribers(LINK_CODE) == 1);
    }

    int notificationIcon() {
        // Id 1 is the notification the test reads. Giving 0 when none is posted lets callers
        // compare without a null check.
        Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return notification == null ? 0 : notification.getSmallIcon().getResId();
    }

    /** Idles the main looper (without moving its clock) until the condition holds, for up to 10 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Uses the wall clock, since the looper's clock does not move while waiting.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                // The sleep gives okhttp's threads, the server and the printer listeners time to
                // act between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Static state outlives a test: the channel client, the printing flag and the loaded settings. */
    private static void reset() throws ReflectiveOperationException {
        Field client = GlobalDataStore.class.getDeclaredField("actionCableClient");
        client.setAccessible(true);
        ActionCableClient actionCableClient = (ActionCableClient) client.get(null);
        if (actionCableClient != null) {
            // The listener is cleared first, so the disconnect reports to no listener left from
            // the finished test.
            actionCableClient.setWebSocketStateListener(null);
            actionCableClient.disconnect();
            client.set(null, null);
        }
        Field printing = PrintService.class.getDeclaredField("isPrinting");
        printing.setAccessible(true);
        printing.set(null, false);
        // Set to null so the next test's settings are loaded again from the fresh preferences.
        GlobalDataStore.sharedPreferences = null;
        GlobalDataStore.isConnectedToWebCloud = false;
        GlobalDataStore.CURRENT_VALUE_WEB_SERVICE_ENABLED = false;
        GlobalDataStore.link_code = "";
        GlobalDataStore.lastPrintIdReceived = 0;
    }
}
