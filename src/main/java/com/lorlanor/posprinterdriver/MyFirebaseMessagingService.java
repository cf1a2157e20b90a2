package com.lorlanor.posprinterdriver;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMS";
    private static final String TOKEN_KEY = "firebase_token";

    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Nuevo token de FCM: " + token);
        // Guardar el token en las preferencias compartidas
        saveTokenToPreferences(token);
    }

    /**
     * Uses the same preferences file the rest of the app opens, under its own key.
     */
    private void saveTokenToPreferences(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TOKEN_KEY, token);
        editor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Mensaje FCM recibido");

        //Procesa mensaje tipo Data, enviado desde la Web
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Datos del mensaje: " + remoteMessage.getData());
            // Procesar los datos del mensaje
            try {
                // The JSON payload is expected in the "other" data field; if it is missing, it is
                // read as an empty object and the message is dropped.
                String data = remoteMessage.getData().getOrDefault("other", "{}");
                JSONObject jsonObject = new JSONObject(data);

                // Messages for any other service, or with no cmd, are ignored.
                if(jsonObject.has("service") && jsonObject.getString("service").equals("posprinterdriver")) {
                    if(jsonObject.has("cmd")) {

                        String cmd = jsonObject.getString("cmd");
                        Log.i(TAG,"Comando recibido: " + cmd);
                        // "test" prints a test on device index 1; every other command fetches
                        // pending data from the web.
                        if(cmd.equals("test")) {
                            GlobalDataStore.tryToPrintSimpleTest(getApplicationContext(), 1);
                        } else {
                            GlobalDataStore.tryToPrintPendingDataFromWeb(getApplicationContext());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error al procesar JSON", e);
            }
        }

        //Procesa mensaje tipo Notification, enviado desde la Web
        if (remoteMessage.getNotification() != null) {
            GlobalDataStore.tryToPrintPendingDataFromWeb(getApplicationContext());
        }

    }
}
