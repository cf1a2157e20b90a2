/*
 * Opens a new socket for each job, writes every line in order, flushes, and closes the socket when
 * the try block ends, so no connection outlives a call. The three flags record the outcome so it
 * can be polled through the getters. The callback, if set, receives "ok" or the exception message.
 * Because initialice is synchronized, a second job on the same instance waits until the first
 * socket is closed.
 */
package com.lorlanor.netprint;

import android.util.Log;

import com.lorlanor.posprinterdriver.PPDDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends the lines of a job over TCP to a network printer at its address and port. Like
 * AsyncUsbPrint it runs on the calling thread, which PrintService keeps off the main thread.
 */
public class AsyncNetPrint {
    private static final String TAG = "PPD_AsyncNetPrint";
    /**
     * Connect timeout in milliseconds; no socket timeout is set, so writes have no limit of their
     * own.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    public AsyncPrintCallBack printerCallBack = null;
    private boolean initialicing = false;
    private boolean operative = false;
    private boolean error = false;

    public synchronized void initialice(PPDDevice currentDevice, byte[][] dataToPrint) {
        initialicing = true;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(currentDevice.getNetworkAddress(), currentDevice.getNetworkPort()), CONNECT_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            for (byte[] line : dataToPrint) {
                out.write(line);
            }
            out.flush();
            operative = true;
            error = false;
            if (printerCallBack != null) printerCallBack.printResult("ok");
        } catch (IOException e) {
            Log.e(TAG, "initialice: " + e.getMessage());
            operative = false;
            error = true;
            if (printerCallBack != null) printerCallBack.printErrorResult(e.getMessage());
        }
        initialicing = false;
    }

    public boolean getInitialicing() {
        return initialicing;
    }

    public boolean getOperative() {
        return operative;
    }

    public boolean getError() {
        return error;
    }
}
