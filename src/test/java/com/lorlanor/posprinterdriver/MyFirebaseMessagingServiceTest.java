package com.lorlanor.posprinterdriver;

import static com.lorlanor.posprinterdriver.WebStandIns.LINK_CODE;
import static com.lorlanor.posprinterdriver.WebStandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public final WebStandIns web = new WebStandIns();
    private MyFirebaseMessagingService push;

    /**
     * A fresh service is created for each test.
     */
    @Before
    public void createPushService() {
        push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Builds the JSON payload stored under the "other" key, with the target service name and the
     * command.
     */
    private static RemoteMessage data(String service, String cmd) {
        return new RemoteMessage(Map.of("other", "{\"service\":\"" + service + "\",\"cmd\":\"" + cmd + "\"}"), null);
    }

    @Test
    public void testCommandPrintsTheTestPageOnPrinterOneOtherServicesAreIgnoredAndTheTokenIsKept() throws Exception {
        List<String> printer1 = web.printer(1);
        // Neither a message for another service nor one without an "other" field starts anything.
        push.onMessageReceived(data("another-app", "test"));
        push.onMessageReceived(new RemoteMessage(Map.of("title", "no other field"), null));
        assertNull(shadowOf(web.application).getNextStartedService());

        push.onMessageReceived(data("posprinterdriver", "test"));
        web.runStartedServices();
        waitFor("test page", () -> printer1.size() == 1);
        assertEquals("Simple PosPrinterDriver test\n", printer1.get(0));

        push.onNewToken("token-42");
        assertEquals("token-42", web.preferences.getString("firebase_token", null));
    }

    @Test
    public void printCommandAndNotificationMessagesFetchAndPrintThePendingJobs() throws Exception {
        List<String> printer1 = web.printer(1);
        List<String> printer3 = web.printer(3);
        // The job is for device 3; $intro$ becomes a line break, and the printout starts with an
        // extra newline.
        web.server.storeJob(LINK_CODE, "3", "Bar: two coffees$intro$");
        push.onMessageReceived(data("posprinterdriver", "print"));
        web.runStartedServices();
        // Besides the printout, this also waits for lastPrintIdReceived to read 0 again before
        // going on.
        waitFor("first job", () -> printer3.size() == 1 && GlobalDataStore.lastPrintIdReceived == 0);
        assertEquals("\nBar: two coffees\n", printer3.get(0));

        web.server.storeJob(LINK_CODE, "1", "Table 9$intro$");
        // A notification-only message with empty data fetches the pending jobs the same way the
        // print command does.
        push.onMessageReceived(new RemoteMessage(Map.of(), new RemoteMessage.Notification("New order", "Table 9")));
        web.runStartedServices();
        waitFor("second job", () -> printer1.size() == 1 && GlobalDataStore.lastPrintIdReceived == 0);
        assertEquals("\nTable 9\n", printer1.get(0));
        // The first job is not printed again, and the server's queue is empty.
        assertEquals(1, printer3.size());
        assertEquals(0, web.server.pendingJobs(LINK_CODE));
    }
}
