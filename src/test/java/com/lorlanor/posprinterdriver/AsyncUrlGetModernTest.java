package com.lorlanor.posprinterdriver;

import static com.lorlanor.posprinterdriver.WebStandIns.LINK_CODE;
import static com.lorlanor.posprinterdriver.WebStandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import asyncProcess.AsyncResponse;
import asyncProcess.AsyncUrlGetModern;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AsyncUrlGetModernTest {
    @Rule
    public final WebStandIns web = new WebStandIns();

    /**
     * A concurrent list, so waitFor can read its size from the test thread while a reply is being
     * added.
     */
    private static class Answers extends CopyOnWriteArrayList<JSONObject> implements AsyncResponse {
        @Override
        public void processFinish(String output) {
            try {
                add(new JSONObject(output));
            } catch (Exception e) {
                // A reply that is not valid JSON is thrown as an unchecked exception from the
                // callback, so it is not counted as an answer.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only the final reply is checked, so the string and progress callbacks do nothing.
         */
        @Override
        public void processStringCallBack(String output) {
        }

        @Override
        public void processUpdate(int value) {
        }
    }

    private Answers fetch(Context context, String baseUrl) throws Exception {
        Answers answers = new Answers();
        // The body sends linkcode LINK_CODE with id 0, and the last argument, "getdata", is the
        // text the first test expects in the progress dialog.
        new AsyncUrlGetModern(answers, context, baseUrl + "getdata", new JSONObject().put("linkcode", LINK_CODE).put("id", 0), "getdata").execute();
        return answers;
    }

    @Test
    public void withAnActivityTheProgressDialogShowsUntilTheAnswer() throws Exception {
        web.server.storeJob(LINK_CODE, "2", "Hello");
        Answers answers = fetch(Robolectric.buildActivity(SettingsActivity.class).setup().get(), web.server.url());
        // The latest dialog is the progress dialog that the fetch just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("getdata", ((TextView) dialog.findViewById(R.id.progress_text)).getText().toString());

        waitFor("answer", () -> answers.size() == 1);
        assertFalse(dialog.isShowing());
        assertEquals("ok", answers.get(0).getString("result"));
        // The job arrives as a JSON string inside the reply's data field, so it is parsed a second
        // time.
        JSONObject job = new JSONObject(answers.get(0).getString("data"));
        assertEquals("2", job.getString("device_id"));
        assertEquals("Hello", job.getString("data"));
    }

    @Test
    public void aServerErrorOrARefusedConnectionAnswersErrorAndNothingPrints() throws Exception {
        List<String> printer1 = web.printer(1);
        web.server.storeJob(LINK_CODE, "1", "Never printed$intro$");
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket at once leaves a port number
        // that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        for (String baseUrl : List.of(web.server.url() + "missing/", "http://127.0.0.1:" + closedPort + "/")) {
            Answers answers = fetch(web.application, baseUrl);
            // server_url is set to the same failing base, so the pending-print attempt fails in
            // the same way the fetch does.
            web.preferences.edit().putString("server_url", baseUrl).apply();
            GlobalDataStore.tryToPrintPendingDataFromWeb(web.application);
            web.runStartedServices();
            waitFor("error", () -> answers.size() == 1);
            assertEquals("error", answers.get(0).getString("result"));
        }
        long end = System.currentTimeMillis() + 1000;
        // This condition only becomes true once a full second has passed, which gives a late print
        // time to show up.
        waitFor("a print that must not come", () -> System.currentTimeMillis() > end);
        assertTrue(printer1.isEmpty());
        assertEquals(1, web.server.pendingJobs(LINK_CODE));
    }
}
