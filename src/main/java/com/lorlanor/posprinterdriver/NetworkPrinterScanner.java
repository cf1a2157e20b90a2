/*
 * Scans the local network in the background for hosts that accept TCP connections on port 9100 and
 * treats each one as a printer. doInBackground probes the subnet prefix followed by .1 through
 * .254, one address after another. Each hit is published, so onPrinterFound runs on the UI thread
 * as soon as that host is found. The full list goes to onScanComplete when the loop ends; if the
 * callback is null, results are dropped.
 */
package com.lorlanor.posprinterdriver;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NetworkPrinterScanner extends AsyncTask<Void, String, List<String>> {

    private static final String TAG = "PrinterScanner";
    private static final int PORT = 9100; // Puerto común para impresoras de red
    /**
     * Connect timeout for each address: a subnet with no responding hosts takes up to about 254 ×
     * 200 ms, roughly 51 seconds, to scan.
     */
    private static final int TIMEOUT = 200; // Tiempo de espera en ms

    private PrinterScanCallback callback;

    public interface PrinterScanCallback {
        void onPrinterFound(String ip);
        void onScanComplete(List<String> printers);
    }

    public NetworkPrinterScanner(PrinterScanCallback callback) {
        this.callback = callback;
    }

    @Override
    protected List<String> doInBackground(Void... voids) {
        List<String> foundPrinters = new ArrayList<>();
        String subnet = NetworkUtils.getSubnet();

        // Without a prefix the scan returns an empty list, which still reaches onScanComplete
        // through onPostExecute.
        if (subnet == null) {
            Log.e(TAG, "No se pudo obtener el rango de subred.");
            return foundPrinters;
        }

        for (int i = 1; i <= 254; i++) {
            String ip = subnet + "." + i;
            // try-with-resources closes each probe socket right after its connect succeeds or
            // fails.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
                Log.i(TAG, "Impresora encontrada en IP: " + ip);
                foundPrinters.add(ip);
                publishProgress(ip);
            } catch (IOException ignored) {
                // Si no hay respuesta, asumimos que no hay impresora en esta IP
            }
        }
        return foundPrinters;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (callback != null) {
            callback.onPrinterFound(values[0]);
        }
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        if (callback != null) {
            callback.onScanComplete(result);
        }
    }
}
