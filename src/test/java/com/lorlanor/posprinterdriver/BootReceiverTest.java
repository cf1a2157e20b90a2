package com.lorlanor.posprinterdriver;

import static com.lorlanor.posprinterdriver.WebStandIns.LINK_CODE;
import static com.lorlanor.posprinterdriver.WebStandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule
    public final WebStandIns web = new WebStandIns();

    @Test
    public void bootStartsThePrintServiceThatConnectsTheChannelOnlyWhenStartOnBootIsOn() {
        Intent bootCompleted = new Intent(Intent.ACTION_BOOT_COMPLETED);
        web.preferences.edit().putBoolean("service_start_on_boot_enabled", false).putBoolean("web_service_enabled_cale", true).apply();
        new BootReceiver().onReceive(web.application, bootCompleted);
        // No service start is recorded while start on boot is off.
        assertNull(shadowOf(web.application).getNextStartedService());

        web.preferences.edit().putBoolean("service_start_on_boot_enabled", true).apply();
        new BootReceiver().onReceive(web.application, bootCompleted);
        Intent started = shadowOf(web.application).getNextStartedService();
        assertEquals("boot", started.getStringExtra("action"));
        // Runs the recorded start through the service, as the system would.
        web.run(started);
        waitFor("subscription", () -> web.server.subscribers(LINK_CODE) == 1);
    }
}
