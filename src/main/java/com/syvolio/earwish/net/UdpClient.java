/*
 * connect opens a fresh DatagramSocket and starts a thread that keeps sending the status request
 * and waiting up to a second for a reply, passing each reply to the registered IOTCallback. When
 * no reply has come for over three seconds, the callback gets one null report, and gets another
 * only after replies resume and stop again. disconnect closes the socket, which ends the thread;
 * sendAttrSetting sends on whatever socket is current. registerDataListener must come before
 * connect, as both paths call the callback.
 */
package com.syvolio.earwish.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * The device's status link: asks the device for its status about once a second and hands each
 * answer to the listener; a device that stops answering is reported as receivedata(null, 0, 0).
 * Requests and settings are TLV records as in the status packet: type, a spare byte, a 16-bit
 * little-endian length, then the value. Type 0 with no value asks for the status.
 */
public class UdpClient {
    private static final String TAG = "UdpClient";
    private static final int REQUEST_INTERVAL_MS = 1000;
    private static final int LINK_TIMEOUT_MS = 3000;

    private IOTCallback callback;
    private volatile DatagramSocket socket;
    private volatile InetSocketAddress device;
    private Thread thread;

    public void registerDataListener(IOTCallback callback) {
        this.callback = callback;
    }

    public synchronized void connect(String ip, int port) {
        // Closing any earlier link first keeps a single receive thread alive.
        disconnect();
        try {
            socket = new DatagramSocket();
            // A receive waits at most a second, so a silent device still gets a new request each
            // second.
            socket.setSoTimeout(REQUEST_INTERVAL_MS);
        } catch (IOException e) {
            e.printStackTrace();
            callback.receivedata(null, 0, 0);
            return;
        }
        device = new InetSocketAddress(ip, port);
        // The thread keeps its own socket, so after a reconnect an old thread sees its closed
        // socket and stops.
        final DatagramSocket linkSocket = socket;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(linkSocket);
            }
        }, TAG);
        thread.start();
    }

    private void receive(DatagramSocket linkSocket) {
        byte[] buffer = new byte[2048];
        // Starts at connect time, so an unanswered start is reported lost after about three
        // seconds.
        long lastAnswer = System.currentTimeMillis();
        boolean lost = false;
        while (!linkSocket.isClosed()) {
            try {
                send(linkSocket, new byte[]{0, 0, 0, 0});
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                linkSocket.receive(packet);
                lastAnswer = System.currentTimeMillis();
                lost = false;
                // packet.getData() is the shared buffer, so the callback must copy before the next
                // receive overwrites it.
                callback.receivedata(packet.getData(), packet.getOffset(), packet.getLength());
                // Sleeping after an answer spaces the requests about a second apart.
                Thread.sleep(REQUEST_INTERVAL_MS);
            } catch (SocketTimeoutException e) {
                // No answer yet: asked again on the next turn.
            } catch (IOException e) {
                if (linkSocket.isClosed()) {
                    return;
                }
                // No route to the device, for instance: try again a little later.
                try {
                    Thread.sleep(REQUEST_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
            // lost lets the null report fire once per outage; the next answer clears it.
            if (!lost && !linkSocket.isClosed()
                    && System.currentTimeMillis() - lastAnswer > LINK_TIMEOUT_MS) {
                lost = true;
                callback.receivedata(null, 0, 0);
            }
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            // Closing makes a blocked receive throw, and the closed check then ends the loop.
            socket.close();
            socket = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * One TLV record: the attribute as type, its value as a 32-bit little-endian number.
     */
    public void sendAttrSetting(int attr, int value) {
        DatagramSocket linkSocket = socket;
        if (linkSocket == null) {
            return;
        }
        try {
            // Attribute 5 with value 300 sends 05 00 04 00 2C 01 00 00.
            send(linkSocket, new byte[]{(byte) attr, 0, 4, 0, (byte) value, (byte) (value >> 8),
                    (byte) (value >> 16), (byte) (value >> 24)});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send(DatagramSocket linkSocket, byte[] data) throws IOException {
        linkSocket.send(new DatagramPacket(data, data.length, device));
    }
}
