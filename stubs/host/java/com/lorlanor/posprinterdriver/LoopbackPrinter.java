// Stand-in for a network receipt printer, written for this project: a TCP listener on 127.0.0.1
// (a free port) that keeps every byte it receives.
package com.lorlanor.posprinterdriver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadows.ShadowLooper;

public class LoopbackPrinter implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public LoopbackPrinter() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "loopback-printer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept(); InputStream in = socket.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    synchronized (received) {
                        received.write(buffer, 0, count);
                    }
                }
            } catch (IOException closedOrDropped) {
                // the listener was closed, or a job's connection dropped: wait for the next one
            }
        }
    }

    /** What has arrived so far, one character a byte (ISO-8859-1). */
    public String received() {
        synchronized (received) {
            return received.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /** Waits up to 10 s for the expected bytes, running Robolectric's main looper meanwhile; returns what arrived. */
    public String awaitReceived(String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !received().contains(expected); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return received();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
