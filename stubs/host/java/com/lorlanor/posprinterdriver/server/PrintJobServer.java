// Stand-in for the app's web server, written for this project; not the real server. It keeps print
// jobs per link code, hands them out on POST /getdata and tells the app about them over an Action
// Cable WebSocket at /cable. Every answer is computed from the jobs and subscriptions it holds.
package com.lorlanor.posprinterdriver.server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start with {@code new PrintJobServer().start(0)} (a free loopback port) or run {@link #main} for
 * port 3000. Jobs come from {@link #queueJob} / {@link #sendTest} or from HTTP:
 * {@code POST /jobs?linkcode=L&printer=P} with the text as body, {@code POST /test?linkcode=L&printer=P}.
 */
public class PrintJobServer extends Dispatcher {
    private static final String CHANNEL = "WebNotificationsChannel";
    private static final long PING_SECONDS = 3;

    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PrintJobServer ping");
        thread.setDaemon(true);
        return thread;
    });
    /** Job id -> {link code, printer, text}, oldest first. */
    private final Map<Integer, String[]> jobs = new LinkedHashMap<>();
    /** Open sockets -> subscribed identifier and its link code (null until subscribed). */
    private final Map<WebSocket, String[]> sockets = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private int lastJobId = 0;
    private boolean echo = false;

    public PrintJobServer start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
        pinger.scheduleAtFixedRate(this::ping, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
        return this;
    }

    /** The base URL the app's server_url setting takes, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** What the server saw and did, one line an event. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** Stores a job without telling anyone, as when it was queued while the app was away. */
    public synchronized int storeJob(String linkCode, String printer, String text) {
        jobs.put(++lastJobId, new String[]{linkCode, printer, text});
        record("job " + lastJobId + " stored for " + linkCode + " printer " + printer + ": " + text);
        return lastJobId;
    }

    /** Stores a job and tells the link code's subscribers to fetch it. */
    public synchronized int queueJob(String linkCode, String printer, String text) {
        int id = storeJob(linkCode, printer, text);
        broadcast(linkCode, printer, "print");
        return id;
    }

    public synchronized void sendTest(String linkCode, String printer) {
        broadcast(linkCode, printer, "test");
    }

    public synchronized int pendingJobs(String linkCode) {
        int count = 0;
        for (String[] job : jobs.values()) {
            count += job[0].equals(linkCode) ? 1 : 0;
        }
        return count;
    }

    public synchronized int subscribers(String linkCode) {
        int count = 0;
        for (String[] subscription : sockets.values()) {
            count += subscription != null && subscription[1].equals(linkCode) ? 1 : 0;
        }
        return count;
    }

    /** Closes every WebSocket from the server's side, as a restart of the real server would. */
    public synchronized void dropSockets() {
        for (WebSocket socket : new ArrayList<>(sockets.keySet())) {
            socket.close(1001, "server restart");
        }
        record("sockets dropped");
    }

    public void close() throws IOException {
        pinger.shutdownNow();
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            switch (url.encodedPath()) {
                case "/cable":
                    return new MockResponse().setHeader("Sec-WebSocket-Protocol", "actioncable-v1-json").withWebSocketUpgrade(cable);
                case "/getdata":
                    JSONObject ask = new JSONObject(request.getBody().readUtf8());
                    return json(nextJob(ask.getString("linkcode"), ask.optInt("id", 0)));
                case "/jobs":
                    int id = queueJob(required(url, "linkcode"), required(url, "printer"), request.getBody().readUtf8());
                    return json(new JSONObject().put("id", String.valueOf(id)));
                case "/test":
                    sendTest(required(url, "linkcode"), required(url, "printer"));
                    return json(new JSONObject().put("result", "ok"));
                default:
                    record(request.getMethod() + " " + url.encodedPath() + " -> 404");
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException | NullPointerException e) {
            record(request.getMethod() + " " + url.encodedPath() + " -> 400 " + e.getMessage());
            return new MockResponse().setResponseCode(400);
        }
    }

    /** Acknowledges job acknowledged (when > 0) and answers the link code's oldest pending job. */
    private synchronized JSONObject nextJob(String linkCode, int acknowledged) throws JSONException {
        String[] done = jobs.get(acknowledged);
        if (done != null && done[0].equals(linkCode)) {
            jobs.remove(acknowledged);
        }
        for (Map.Entry<Integer, String[]> job : jobs.entrySet()) {
            if (job.getValue()[0].equals(linkCode)) {
                record("getdata " + linkCode + " id=" + acknowledged + " -> job " + job.getKey());
                return new JSONObject().put("id", String.valueOf(job.getKey()))
                        .put("device_id", job.getValue()[1]).put("data", job.getValue()[2]);
            }
        }
        record("getdata " + linkCode + " id=" + acknowledged + " -> none");
        return new JSONObject().put("id", "0").put("data", "");
    }

    private void broadcast(String linkCode, String printer, String function) {
        try {
            String data = new JSONObject().put("printer", printer).put("function", function).toString();
            int sent = 0;
            for (Map.Entry<WebSocket, String[]> socket : sockets.entrySet()) {
                String[] subscription = socket.getValue();
                if (subscription != null && subscription[1].equals(linkCode)) {
                    socket.getKey().send(new JSONObject().put("identifier", subscription[0])
                            .put("message", new JSONObject().put("data", data)).toString());
                    sent++;
                }
            }
            record("broadcast " + linkCode + " " + data + " to " + sent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void ping() {
        for (WebSocket socket : sockets.keySet()) {
            socket.send("{\"type\":\"ping\",\"message\":" + System.currentTimeMillis() / 1000 + "}");
        }
    }

    private synchronized void forget(WebSocket socket) {
        if (sockets.containsKey(socket)) {
            sockets.remove(socket);
            record("socket closed");
        }
    }

    private void record(String event) {
        log.add(event);
        if (echo) {
            System.out.println(event);
        }
    }

    private static String required(HttpUrl url, String name) {
        return Objects.requireNonNull(url.queryParameter(name), "missing " + name);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private final WebSocketListener cable = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (PrintJobServer.this) {
                sockets.put(socket, null);
                record("socket open");
            }
            socket.send("{\"type\":\"welcome\"}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (PrintJobServer.this) {
                try {
                    JSONObject command = new JSONObject(text);
                    // Any command other than subscribe is only logged here. An Action Cable server
                    // instead passes a message command to the channel's action and ends the
                    // subscription on unsubscribe.
                    if (!"subscribe".equals(command.optString("command"))) {
                        record("ignored " + text);
                        return;
                    }
                    String identifier = command.getString("identifier");
                    JSONObject channel = new JSONObject(identifier);
                    String linkCode = channel.optString("channel_id");
                    boolean accepted = CHANNEL.equals(channel.optString("channel")) && !linkCode.isEmpty() && sockets.containsKey(socket);
                    if (accepted) {
                        // A socket holds one subscription here, so a second subscribe replaces the
                        // first, whereas Action Cable keeps each subscription of a connection
                        // under its identifier.
                        sockets.put(socket, new String[]{identifier, linkCode});
                    }
                    record("subscribe " + identifier + (accepted ? " confirmed" : " rejected"));
                    socket.send(new JSONObject().put("identifier", identifier)
                            .put("type", accepted ? "confirm_subscription" : "reject_subscription").toString());
                } catch (JSONException e) {
                    record("bad command " + text);
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            forget(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable failure, Response response) {
            forget(socket);
        }
    };

    /** Runs the stand-in on 127.0.0.1, port 3000 or the first argument, until stopped. */
    public static void main(String[] args) throws Exception {
        PrintJobServer server = new PrintJobServer();
        server.echo = true;
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("Print job server stand-in on " + server.url() + " (Ctrl-C stops it). Queue a job:");
        System.out.println("  curl --data 'Hello$intro$' '" + server.url() + "jobs?linkcode=CODE&printer=1'");
        Thread.currentThread().join();
    }
}
