/*
 * Subclasses get each chunk read from a TCP socket through onReceive, on a background thread that
 * start launches. A stream end or a read error calls onDisconnect once, while stop ends quietly;
 * the running flag tells the two apart.
 */
package com.syvolio.earwish.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Reads a connected socket on its own thread and hands each read to onReceive.
 */
public abstract class SocketTransceiver implements Runnable {
    private final Socket socket;
    private final InetAddress address;
    private volatile boolean running;

    public SocketTransceiver(Socket socket) {
        this.socket = socket;
        this.address = socket.getInetAddress();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Ends the thread and closes the socket; onDisconnect is then not called.
     */
    public void stop() {
        running = false;
        try {
            // Closing the socket unblocks a read waiting in run.
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // One buffer serves every read, so onReceive must copy what it keeps before returning;
        // only the first len bytes are new.
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            int len;
            while (running && (len = in.read(buffer)) != -1) {
                onReceive(address, buffer, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The end of the stream or an error, not a stop(), is a disconnect.
        if (running) {
            stop();
            onDisconnect(address);
        }
    }

    public abstract void onReceive(InetAddress addr, byte[] buffer, int len);

    public abstract void onDisconnect(InetAddress addr);
}
