/*
 * Checks the settings screen end to end: each switch click is followed by the service intent it
 * sends, which the test runs by hand through the web rule, then by the notification icon, the
 * channel subscription and the stored preferences. The steps share one application, so each
 * getNextStartedService or getNextStoppedService call takes the intent queued by the click just
 * before it. Reopening the activity midway shows the switch states survive a fresh activity.
 */
package com.lorlanor.posprinterdriver;

import static com.lorlanor.posprinterdriver.WebStandIns.LINK_CODE;
import static com.lorlanor.posprinterdriver.WebStandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Gives the test its application, preferences and server, and helpers that run service intents
     * and read the notification icon.
     */
    @Rule
    public final WebStandIns web = new WebStandIns();

    @Test
    public void switchesPersistAndDriveTheServiceTheChannelAndItsIcon() {
        SettingsActivity settings = web.openSettings();
        SwitchCompat service = settings.findViewById(R.id.serviceSwitch);
        SwitchCompat webService = settings.findViewById(R.id.webServiceSwitch);
        SwitchCompat boot = settings.findViewById(R.id.serviceStartOnBootSwitch);
        ShadowApplication system = shadowOf(web.application);
        // Runs what the opened screen started, so the queue reads below see only intents from the
        // clicks that follow.
        web.runStartedServices();

        // The service starts on, so this click queues a stop, and the stopped service leaves no
        // icon (0).
        service.performClick();
        web.stop(system.getNextStoppedService());
        assertEquals(0, web.notificationIcon());
        service.performClick();
        Intent started = system.getNextStartedService();
        assertEquals("config", started.getStringExtra("action"));
        web.run(started);
        assertEquals(R.drawable.ic_print, web.notificationIcon());

        // Start-on-boot starts on, as the later false checks show, so this click turns it off.
        boot.performClick();
        webService.performClick();
        Intent startCable = system.getNextStartedService();
        assertEquals("startActionCable", startCable.getStringExtra("action"));
        web.run(startCable);
        // Connecting and subscribing happen off the test thread, so these poll rather than assert
        // at once.
        waitFor("connected icon", () -> web.notificationIcon() == R.drawable.impresoraok);
        waitFor("subscription with the link code", () -> web.server.subscribers(LINK_CODE) == 1);

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.serviceSwitch)).isChecked());
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.webServiceSwitch)).isChecked());
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.serviceStartOnBootSwitch)).isChecked());
        assertTrue(web.preferences.getBoolean("web_service_enabled_cale", false));
        assertFalse(web.preferences.getBoolean("service_start_on_boot_enabled", true));

        // Turning the web service off queues stopActionCable, which drops the link code's
        // subscription and returns the icon to ic_print.
        webService.performClick();
        Intent stopCable = system.getNextStartedService();
        assertEquals("stopActionCable", stopCable.getStringExtra("action"));
        web.run(stopCable);
        waitFor("closed channel", () -> web.server.subscribers(LINK_CODE) == 0);
        waitFor("web-off icon", () -> web.notificationIcon() == R.drawable.ic_print);
        assertFalse(web.preferences.getBoolean("web_service_enabled_cale", true));
    }
}
