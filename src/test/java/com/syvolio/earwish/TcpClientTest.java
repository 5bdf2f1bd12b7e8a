/*
 * Runs TcpClient against a plain ServerSocket on the loopback address and turns its callbacks into
 * strings on a blocking queue, since they arrive from the client's own threads. next() waits up to
 * five seconds for the next event and returns null on timeout, which then fails the equality
 * check. One test covers connect, a single framed message and the peer closing; the other a port
 * with no listener.
 */
package com.syvolio.earwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvolio.earwish.net.SocketTransceiver;
import com.syvolio.earwish.net.TcpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final TcpClient client = new TcpClient() {
        public void onConnectFailed() { events.add("failed"); }
        public void onConnect(SocketTransceiver transceiver) { events.add("connect"); }
        public void onReceive(SocketTransceiver transceiver, int msgType, int resCode, byte[] buffer, int start, int length) {
            events.add("receive " + msgType + " " + resCode + " " + length);
        }
        public void onDisconnect(SocketTransceiver transceiver) { events.add("disconnect"); }
    };

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsReceivesAndNoticesThePeerLeaving() throws Exception {
        // Port 0 picks a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client.connect("127.0.0.1", server.getLocalPort());
            Socket peer = server.accept();
            assertEquals("connect", next());
            assertTrue(client.isConnected());
            OutputStream out = peer.getOutputStream();
            // Ten bytes: the little-endian shorts at offsets 2 and 4 give message type 0x1234 and
            // length 10, the whole packet including this header, and the bytes 2, 1 at offset 6
            // give result code 0x0102, leaving two payload bytes.
            out.write(new byte[]{0, 0, 0x34, 0x12, 10, 0, 2, 1, 'h', 'i'});
            out.flush();
            assertEquals("receive " + 0x1234 + " " + 0x0102 + " 10", next());
            peer.close();
            assertEquals("disconnect", next());
            assertFalse(client.isConnected());
        }
    }

    @Test
    public void nothingListeningFailsTheConnect() throws Exception {
        int port;
        // Opening and closing a server yields a port that nothing listens on anymore, so the
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        client.connect("127.0.0.1", port);
        assertEquals("failed", next());
        assertFalse(client.isConnected());
    }
}
