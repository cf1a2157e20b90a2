// Stand-in for a network receipt printer, written for this project: a TCP listener on 127.0.0.1
// (a free port) that keeps the bytes of each connection, one job a connection.
package com.lorlanor.posprinterdriver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowLooper;

public class LoopbackPrinter implements AutoCloseable {
    private final ServerSocket serverSocket;
    /** Each connection's bytes, one character a byte (ISO-8859-1), in the order they arrived. */
    public final List<String> jobs = new CopyOnWriteArrayList<>();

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
            try (Socket socket = serverSocket.accept()) {
                jobs.add(new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (IOException closedOrDropped) {
                // the listener was closed, or a job's connection dropped: wait for the next one
            }
        }
    }

    /** Waits up to 10 s for the job number index (from 0), running Robolectric's main looper meanwhile. */
    public String awaitJob(int index) throws InterruptedException {
        for (int i = 0; i < 100 && jobs.size() <= index; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return jobs.get(index);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
