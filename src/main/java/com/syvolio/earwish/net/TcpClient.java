/*
 * Provides an abstract TCP client that connects on its own thread and relays events to subclasses.
 * connect stores the target and starts a thread that runs run. run first drops any previous
 * transceiver, then connects with a 2 s timeout. It wraps the socket in a SocketTransceiver whose
 * callbacks decode a small header and forward it to the abstract methods. A failure closes the
 * socket and calls onConnectFailed.
 */
package com.syvolio.earwish.net;

import com.syvolio.earwish.tools.ConvertUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class TcpClient implements Runnable {
    private String hostIP;
    private int port;
    /**
     * Replaced on each run and read by other threads, hence volatile; disconnect nulls it.
     */
    private volatile SocketTransceiver transceiver;
    private volatile boolean connect=false;
    public TcpClient () {
    }

    /**
     * Returns at once; the result arrives later through onConnect or onConnectFailed on the new
     * thread.
     */
    public void connect(String ip, int port) {
        this.hostIP = ip;
        this.port = port;
        new Thread(this).start();
    }
    public void run() {
        Socket socket = null;
        try {
            // Stops any earlier connection before opening a new one, so at most one transceiver is
            // active.
            disconnect();
            InetSocketAddress address = new InetSocketAddress(hostIP, port);
            socket = new Socket();
            socket.connect(address, 2000);//2s

            transceiver = new SocketTransceiver(socket) {
                @Override
                public void onReceive(InetAddress netAddress, byte[] buffer, int nLen) {


                    // Reads three 2-byte header fields from one scratch array: type at 2–3, length
                    // at 4–5 and result code at 6–7. The buffer must hold at least 8 bytes.
                    byte sub[] = new byte[2];
                    System.arraycopy(buffer, 2, sub, 0, 2);
                    int msg_type=ConvertUtil.byteArrayToInt(sub);
                    System.arraycopy(buffer, 4, sub, 0, 2);
                    int lenth=ConvertUtil.byteArrayToInt(sub);
                    System.arraycopy(buffer, 6, sub, 0, 2);
                    int res_code=ConvertUtil.byteArrayToInt(sub);

                    L.i("tcp socket run recv: ","msg_type:"+msg_type+"  lenth: "+lenth+"   res_code: "+res_code+"    byte_lenth: "+nLen);

                    // The whole buffer is forwarded from index 0, header included, with the
                    // received length.
                    TcpClient.this.onReceive(this,msg_type,res_code, buffer,0, nLen);
                }

                @Override
                public void onDisconnect(InetAddress netAddress) {
                    // Clears the flag before notifying, so getTransceiver already returns null
                    // inside onDisconnect.
                    TcpClient.this.connect=false;
                    TcpClient.this.onDisconnect(this);
                }
            };
            transceiver.start();
            connect=true;
            onConnect(transceiver);
        } catch (Exception e) {
            // The socket is non-null here when connecting failed after it was created, for example
            // on the 2 s timeout.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            onConnectFailed();
        }
    }

    public void disconnect() {
        if (transceiver != null) {
            transceiver.stop();
            transceiver = null;
        }
    }

    public boolean isConnected() {
        return connect;
    }

    /**
     * Returns null until run has set connect to true, and again after the transceiver reports a
     * disconnect.
     */
    public SocketTransceiver getTransceiver() {
        if (isConnected()) {
            return transceiver;
        } else {
            return null;
        }
    }

    public abstract void onConnectFailed();
    public abstract void onConnect(SocketTransceiver transceiver);

    public abstract void onReceive(SocketTransceiver transceiver, int msg_type,int res_code,byte[] buffer,int start_ind, int byte_lenth);

    public abstract void onDisconnect(SocketTransceiver transceiver);
}
