/*
 * Posts a JSON object to a URL with OkHttp and hands a JSON result string back to an AsyncResponse
 * on the main thread. execute shows a non-cancelable progress dialog when the context is an
 * Activity, then enqueues the POST. OkHttp runs the callbacks on its own thread, so dismissing the
 * dialog and calling the delegate are both posted to mainHandler. The delegate gets either
 * {"result":"ok","async":"geturl","process":…,"data":…} or {"result":"error","message":…}. Because
 * the dismiss is posted before the result, the dialog is gone when processFinish runs.
 */
package asyncProcess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlanor.posprinterdriver.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AsyncUrlGetModern {

    private static final String TAG = "AsyncUrlGetModern";
    /**
     * Sets the Content-Type of the POST body, with UTF-8 as the declared charset.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so work posted here from OkHttp's callback thread runs on the UI
     * thread in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    //Properties
    private Context context;
    private String serverUrl;
    private JSONObject json;
    private String processName;
    /**
     * Stays null when the context is not an Activity; dismissProgressDialog checks for that.
     */
    private AlertDialog progressDialog;
    private AsyncResponse delegate;

    /**
     * Only stores the arguments; nothing is sent until execute, which calls json.toString(), so
     * json must not be null.
     */
    public AsyncUrlGetModern(AsyncResponse delegate, Context context, String serverUrl, JSONObject json, String processName) {
        this.context = context;
        this.delegate = delegate;
        this.serverUrl = serverUrl;
        this.json = json;
        this.processName = processName;
    }

    /**
     * Returns at once; the outcome arrives later through delegate.processFinish. The dialog is
     * built before the call is enqueued, so the posted dismiss finds progressDialog already set.
     */
    public void execute() {
        showProgressDialog();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Log.e(TAG, "Request serverUrl: " + serverUrl);
        Log.e(TAG, "Request body: " + body);

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(body)
                .build();

        // OkHttp calls exactly one of onFailure or onResponse for each enqueued call, so the
        // delegate hears once per execute.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers failures with no HTTP reply, such as DNS, connect or timeout errors.
                Log.e(TAG, "Request failed: " + e.getMessage());
                dismissProgressDialog();
                sendError("Connection failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Posted before sendSuccess or sendError, so on the main thread the dialog closes
                // before the delegate runs.
                dismissProgressDialog();
                // True for status codes 200 to 299.
                if (response.isSuccessful()) {
                    // body().string() reads and closes the body; it can be read only once. A drop
                    // while reading is reported as a failed connection.
                    String responseBody;
                    try {
                        responseBody = response.body().string();
                    } catch (IOException e) {
                        sendError("Connection failed: " + e.getMessage());
                        return;
                    }
                    Log.d(TAG, "Response successful: " + responseBody);
                    sendSuccess(responseBody);
                } else {
                    // Non-2xx replies carry only the status message; the body is closed unread.
                    response.close();
                    // For example, a 404 whose reason phrase is Not Found yields the message
                    // "Server error: Not Found".
                    sendError("Server error: " + response.message());
                }
            }
        });
    }

    /**
     * Builds and shows views directly, so execute should be called on the main thread. With a
     * non-Activity context there is no window to attach to, so the dialog is skipped.
     */
    private void showProgressDialog() {
        if (!(context instanceof Activity)) {
            Log.e(TAG, "Context is not an Activity. Cannot show dialog.");
            return;
        }

        Activity activity = (Activity) context;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // The null root is used because the dialog supplies the parent when setView attaches the
        // layout.
        View dialogView = inflater.inflate(R.layout.progress_dialog, null);

        TextView progressText = dialogView.findViewById(R.id.progress_text);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);

        progressText.setText(processName);
        builder.setView(dialogView);
        // With cancel disabled, back presses and outside taps can't close it; only
        // dismissProgressDialog does.
        builder.setCancelable(false);
        progressDialog = builder.create();
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Posted because it is called from OkHttp's thread; the isShowing check makes a second
        // dismiss harmless.
        mainHandler.post(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The message goes back inside a JSON object, so the delegate parses the same shape for both
     * outcomes; if a put throws, the partly filled object is still delivered.
     */
    private void sendError(String message) {
        mainHandler.post(() -> {
            JSONObject result = new JSONObject();
            try {
                result.put("result", "error");
                result.put("message", message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            delegate.processFinish(result.toString());
        });
    }

    /**
     * data is the raw body stored as a JSON string value, so a JSON reply arrives escaped and the
     * delegate has to parse it a second time.
     */
    private void sendSuccess(String data) {
        mainHandler.post(() -> {
            JSONObject result = new JSONObject();
            try {
                result.put("result", "ok");
                result.put("async", "geturl");
                result.put("process", processName);
                result.put("data", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            delegate.processFinish(result.toString());
        });
    }
}
