/*
 * Keeps one OkHttp WebSocket to an Action Cable server, subscribes to a channel once it opens, and
 * passes channel payloads to a registered listener. connect builds the request from the
 * GlobalDataStore URLs, and the anonymous WebSocketListener updates the volatile isConnecting and
 * isWebSocketActive flags from OkHttp's callback threads. Each change of the active flag goes
 * through setIsWebSocketActive, so the WebSocketStateListener hears about it. sendMessage and
 * subscribeToChannel depend on webSocket having been assigned by connect.
 */
package com.lorlanor.posprinterdriver;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionCableClient  {
    private static final String TAG = "ActionCableClient";

    /**
     * One client per instance, reused by every connect call.
     */
    private OkHttpClient client;
    private WebSocket webSocket;
    private WebSocketStateListener webSocketStateListener;

    /**
     * Volatile because OkHttp callback threads write these flags while callers read them from
     * other threads.
     */
    private volatile boolean isWebSocketActive = false;
    private volatile boolean isConnecting = false;

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setWebSocketStateListener(WebSocketStateListener webSocketStateListener) {
        this.webSocketStateListener = webSocketStateListener;
    }

    public boolean getIsWebSocketActive() {
        return isWebSocketActive;
    }

    /**
     * Notifies the listener on every call, even when the value is unchanged; each server ping
     * calls this with true, so the listener fires once per ping.
     */
    public void setIsWebSocketActive(boolean value) {
        isWebSocketActive = value;
        // Notificar al listener del nuevo estado
        if (webSocketStateListener != null) {
            webSocketStateListener.onWebSocketStateChanged(value);
        }
    }

    /**
     * Both callbacks run on OkHttp's callback thread, not on the caller's thread.
     */
    public interface WebSocketStateListener {
        void onWebSocketStateChanged(boolean isConnected);
        void onChannelMessageReceived(String message);
    }

    public ActionCableClient()  {
        this.client = new OkHttpClient();
    }

    public void connect(final String link_code)
    {
        // Stops a second connect while a handshake is pending; isConnecting is cleared only by
        // onOpen, onFailure, onClosing or onClosed.
        if (isConnecting) {
            Log.d(TAG, "Ya existe una conexión activa o en proceso. Se omite nueva conexión.");
            return;
        }

        if (isWebSocketActive) {
            Log.d(TAG, "Ya existe una conexión activa o en proceso. Se omite nueva conexión.");
            return;
        }

        if (webSocket != null && isWebSocketActive) {
            Log.d(TAG, "Conexión ya establecida. No se vuelve a conectar.");
            return;
        }

        isConnecting = true;
        // The listener is told false before the socket exists, so the UI shows disconnected until
        // onOpen fires.
        setIsWebSocketActive(false);

        Log.d(TAG, "connect Channel-->" + link_code + "->" + GlobalDataStore.getCableUrl() + " O=" + GlobalDataStore.getCableOriginUrl());

        // The protocol header offers the actioncable-v1-json subprotocol, and Origin carries the
        // configured origin URL.
        Request request = new Request.Builder()
                .url(GlobalDataStore.getCableUrl())
                .addHeader("Sec-WebSocket-Protocol", "actioncable-v1-json,actioncable-unsupported")
                .addHeader("Origin", GlobalDataStore.getCableOriginUrl())
                .build();

        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket ws, Response response) {
                Log.d(TAG, "Conectando a Action Cable");
                isConnecting = false;
                setIsWebSocketActive(true);
                // Subscribing has to wait for onOpen, because frames can only be sent on an open
                // socket.
                subscribeToChannel("WebNotificationsChannel", link_code);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                try {
                    JSONObject json = new JSONObject(text);
                    // Action Cable pings carry type "ping" and are used here as a liveness signal.
                    if (json.has("type") && json.getString("type").equals("ping")) {
                        setIsWebSocketActive(true);
                    } else if (json.has("identifier") && json.has("message")) {
                        // A frame like {"identifier":"...","message":{"data":"abc"}} passes "abc"
                        // to the listener; if message is not an object, JSONException is caught
                        // below and the frame is dropped.
                        JSONObject messageObj = json.getJSONObject("message");
                        if (messageObj.has("data")) {
                            String data = messageObj.getString("data");
                            Log.d(TAG, "Mensaje de canal recibido: " + data);
                            handleChannelMessage(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                // Binary frames are only logged and never forwarded.
                Log.d(TAG, "Mensaje recibido en bytes: " + bytes.hex());
            }

            private void handleChannelMessage(String data) {
                if (webSocketStateListener != null) {
                    webSocketStateListener.onChannelMessageReceived(data);
                } else {
                    Log.d(TAG, "No hay listener");
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Log.e(TAG, "Error en WebSocket: " + t.getMessage());
                isConnecting = false;
                setIsWebSocketActive(false);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                isConnecting = false;
                // Replies to the server's close with the normal code 1000 so the close handshake
                // can finish and onClosed follows.
                ws.close(1000, null);
                Log.d(TAG, "WebSocket cerrando: " + reason);
                setIsWebSocketActive(false);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                Log.d(TAG, "WebSocket cerrado: " + reason);
                isConnecting = false;
                setIsWebSocketActive(false);
            }
        });
    }

    private void subscribeToChannel(String channelName, String channelId) {
        Log.d(TAG, "subscribeToChannel " + channelName + ".." + channelId);

        // The identifier is a JSON string holding JSON, so inner quotes are escaped twice; with
        // channelId "ABC" the server receives identifier {"channel":"WebNotificationsChannel",
        // "channel_id":"ABC"}.
        String subscribeMessage = "{\n" +
                "  \"command\": \"subscribe\",\n" +
                "  \"identifier\": \"{\\\"channel\\\":\\\"" + channelName + "\\\", \\\"channel_id\\\":\\\"" + channelId + "\\\"}\"\n" +
                "}";

        Log.d(TAG, "WebSocket subscribeMessage: " + subscribeMessage);
        webSocket.send(subscribeMessage);
    }

    /**
     * Always targets ChatChannel regardless of the subscribed channel, and must only be called
     * after connect has assigned webSocket.
     */
    public void sendMessage(String message) {
        Log.d(TAG, "sendMessage " + message);
        // data is a JSON string that holds a JSON object, so the message is escaped for both.
        String text_message;
        try {
            text_message = new JSONObject().put("command", "message")
                    .put("identifier", "{\"channel\":\"ChatChannel\"}")
                    .put("data", new JSONObject().put("action", "send_message").put("content", message).toString()).toString();
        } catch (JSONException e) {
            // On a JSON build error the message is silently dropped.
            return;
        }
        Log.d(TAG, "sendMessage message " + text_message);
        webSocket.send(text_message);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        if (webSocket != null) {
            // Only starts a graceful close; the flags are reset later by the onClosing and
            // onClosed callbacks, not here.
            webSocket.close(1000, "Desconexión desde cliente");
        }
    }
}
