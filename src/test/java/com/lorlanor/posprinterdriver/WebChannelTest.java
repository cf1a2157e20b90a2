package com.lorlanor.posprinterdriver;

import static com.lorlanor.posprinterdriver.WebStandIns.LINK_CODE;
import static com.lorlanor.posprinterdriver.WebStandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebChannelTest {
    @Rule
    public final WebStandIns web = new WebStandIns();

    @Test
    public void queuedJobsReachTheirPrintersOnceEachUntilTheServerHasNoneLeft() throws Exception {
        List<String> printer1 = web.printer(1);
        List<String> printer2 = web.printer(2);
        web.switchWebOn();
        // Job 1 is stored with no broadcast, and only job 2's broadcast prompts a fetch. The log
        // checked below still shows job 1 handed out first, as the oldest pending job for the link
        // code.
        web.server.storeJob(LINK_CODE, "1", "Table 4$intro$");
        web.server.queueJob(LINK_CODE, "2", "Kitchen: soup$intro$");

        // Waiting for the id=2 line as well keeps the log assertion from running before the
        // acknowledgement of job 2, which follows the second print.
        waitFor("both jobs", () -> printer1.size() + printer2.size() == 2 && web.server.pendingJobs(LINK_CODE) == 0
                && web.server.log().contains("getdata " + LINK_CODE + " id=2 -> none"));
        assertEquals(List.of("Table 4\n"), printer1);
        assertEquals(List.of("Kitchen: soup\n"), printer2);
        // Each getdata acknowledges the job just printed: id=0 gets job 1, id=1 removes job 1 and
        // gets job 2, and id=2 removes job 2 and gets none.
        assertEquals(List.of("getdata " + LINK_CODE + " id=0 -> job 1", "getdata " + LINK_CODE + " id=1 -> job 2",
                "getdata " + LINK_CODE + " id=2 -> none"),
                web.server.log().stream().filter(line -> line.startsWith("getdata")).collect(Collectors.toList()));
        assertEquals(R.drawable.ic_print_sending, web.notificationIcon());
        // The icon changes only once the looper's clock has moved 500 ms.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(R.drawable.impresoraok, web.notificationIcon());
    }

    @Test
    public void aChannelMessageWithQuotesAndNewLinesReachesTheServerAsSent() throws Exception {
        web.switchWebOn();
        String message = "Table \"4\": \\ soup\nand bread";
        GlobalDataStore.getActionCableClient(web.application, false).sendMessage(message);
        waitFor("the message", () -> web.server.log().stream().anyMatch(line -> line.startsWith("ignored ")));
        // The server logs a non-subscribe frame as "ignored " plus its raw text, so substring(8)
        // drops that prefix.
        String frame = web.server.log().stream().filter(line -> line.startsWith("ignored ")).findFirst().get().substring(8);
        // The data field holds JSON as a string, so it is parsed twice.
        assertEquals(message, new JSONObject(new JSONObject(frame).getString("data")).getString("content"));
    }

    @Test
    public void afterTheServerDropsTheSocketTheClientSubscribesAgainFiveSecondsLater() throws Exception {
        List<String> printer1 = web.printer(1);
        web.switchWebOn();
        ActionCableClient client = GlobalDataStore.getActionCableClient(web.application, false);

        web.server.dropSockets();
        waitFor("not connected icon", () -> web.notificationIcon() == R.drawable.impresorainterrogante && web.server.log().contains("socket closed"));
        long settled = System.currentTimeMillis() + 300; // the client's last close callbacks, on okhttp's threads
        waitFor("the close to settle", () -> System.currentTimeMillis() > settled);
        // After four seconds of looper time the client is neither connecting nor connected, so it
        // has not resubscribed before its delay.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(client.isConnecting() || client.getIsWebSocketActive());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // a close callback that comes late posts the reconnect again, 5 s after itself, so the clock goes on
        waitFor("second subscription", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return web.server.subscribers(LINK_CODE) == 1 && web.notificationIcon() == R.drawable.impresoraok;
        });

        web.server.sendTest(LINK_CODE, "1");
        waitFor("test page", () -> printer1.size() == 1);
        assertEquals("Simple PosPrinterDriver test\n", printer1.get(0));
    }
}
