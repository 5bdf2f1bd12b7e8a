/*
 * Stand-in for the Wi-Fi ear camera device, which cannot be had here. It answers the app's status
 * requests on UDP 7090 and streams JPEG frames on UDP 7080, in the forms the app's code reads.
 * Run: java stubs/DeviceStandIn.java [host] [battery] [wifi name]; then type "snap" and Enter to
 * press the shutter, or "quit". The tests and the start start it in-process.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;

public class DeviceStandIn {
    public static final int STATUS_PORT = 7090;
    public static final int VIDEO_PORT = 7080;
    private static final int PACKET_MAX = 4096;
    private static final int HEADER = 28;

    /** Firmware version as major, minor, patch. */
    public volatile int[] version = {1, 2, 5};
    public volatile int battery = 76;
    public volatile String wifiName = "syvolio_ear_01";
    /** The type-4 crop record: x, y, width, height. */
    public volatile int[] crop = {40, 0, 240, 240};
    /** The accelerometer as the packet header carries it. */
    public volatile int accX = 0, accY = 1000, accZ = 0;
    /** Each attribute setting received, as {attr, value}. */
    public final List<int[]> attrSettings = Collections.synchronizedList(new ArrayList<>());
    public volatile int framesSent;

    private final String host;
    private DatagramSocket statusSocket;
    private DatagramSocket videoSocket;
    private volatile SocketAddress viewer;
    private volatile boolean snapNext;
    private volatile boolean running;

    public DeviceStandIn(String host) {
        this.host = host;
    }

    public void start() throws IOException {
        statusSocket = bind(STATUS_PORT);
        videoSocket = bind(VIDEO_PORT);
        running = true;
        daemon(this::serveStatus, "stand-in status");
        daemon(this::serveVideoCommands, "stand-in video");
        daemon(this::stream, "stand-in stream");
    }

    public void stop() {
        running = false;
        viewer = null;
        statusSocket.close();
        videoSocket.close();
    }

    /** The next frame carries the snap flag, as when the device's shutter is pressed. */
    public void pressShutter() {
        snapNext = true;
    }

    private DatagramSocket bind(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        return socket;
    }

    private static void daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** A 4-byte request asks for the status; a longer TLV record is an attribute setting. */
    private void serveStatus() {
        byte[] buffer = new byte[512];
        while (running) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                statusSocket.receive(request);
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, request.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                if (request.getLength() >= 8) {
                    attrSettings.add(new int[]{buffer[0] & 0xFF, in.getInt(4)});
                } else {
                    byte[] status = status();
                    statusSocket.send(new DatagramPacket(status, status.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private byte[] status() {
        ByteBuffer out = ByteBuffer.allocate(40 + 12).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) version[2]).put((byte) version[1]).put((byte) version[0]).put((byte) 0);
        out.put((byte) battery).put(new byte[3]);
        byte[] name = wifiName.getBytes(StandardCharsets.UTF_8);
        out.put(name, 0, Math.min(32, name.length)).position(40);
        out.put((byte) 4).put((byte) 0).putShort((short) 8);
        for (int value : crop) {
            out.putShort((short) value);
        }
        return out.array();
    }

    /** " F" from a sender starts streaming to it, " 7" stops. */
    private void serveVideoCommands() {
        byte[] buffer = new byte[16];
        while (running) {
            try {
                DatagramPacket command = new DatagramPacket(buffer, buffer.length);
                videoSocket.receive(command);
                if (command.getLength() == 2 && buffer[0] == ' ' && buffer[1] == 'F') {
                    viewer = command.getSocketAddress();
                } else if (command.getLength() == 2 && buffer[0] == ' ' && buffer[1] == '7') {
                    viewer = null;
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void stream() {
        int frameId = 0;
        while (running) {
            try {
                Thread.sleep(66);
                SocketAddress to = viewer;
                if (to != null) {
                    sendFrame(to, frameId++ & 0xFF, jpeg(frameId));
                    framesSent++;
                }
            } catch (IOException | InterruptedException e) {
                // the viewer went away or stop() closed the socket
            }
        }
    }

    /** A frame's payload is the JPEG, a spare byte and the JPEG's length, cut into packets. */
    private void sendFrame(SocketAddress to, int frameId, byte[] jpeg) throws IOException {
        ByteBuffer payload = ByteBuffer.allocate(jpeg.length + 5).order(ByteOrder.LITTLE_ENDIAN);
        payload.put(jpeg).put((byte) 0).putInt(jpeg.length);
        byte[] data = payload.array();
        int chunk = PACKET_MAX - HEADER;
        int packets = (data.length + chunk - 1) / chunk;
        int snap = snapNext ? 1 : 0;
        snapNext = false;
        for (int i = 0; i < packets; i++) {
            int len = Math.min(chunk, data.length - i * chunk);
            ByteBuffer packet = ByteBuffer.allocate(HEADER + len).order(ByteOrder.LITTLE_ENDIAN);
            packet.put((byte) 0x55).put((byte) 0xAA).put((byte) frameId).put((byte) (i == packets - 1 ? 1 : 0));
            packet.put((byte) packets).put((byte) snap).put(new byte[2]).putInt(HEADER + len);
            packet.putInt(accZ).putInt(accX).putInt(accY).put(new byte[4]);
            packet.put(data, i * chunk, len);
            videoSocket.send(new DatagramPacket(packet.array(), packet.position(), to));
        }
    }

    /** A bright picture whose colour moves from frame to frame, grained so it spans packets. */
    private static byte[] jpeg(int n) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n % 30) / 30f, 0.6f, 1f));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        Random grain = new Random(n);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                int d = grain.nextInt(24);
                image.setRGB(x, y, image.getRGB(x, y) ^ (d << 16 | d << 8 | d));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(args.length > 0 ? args[0] : "127.0.0.1");
        if (args.length > 1) {
            device.battery = Integer.parseInt(args[1]);
        }
        if (args.length > 2) {
            device.wifiName = args[2];
        }
        device.start();
        System.out.println("device stand-in on " + device.host + ": status " + STATUS_PORT + ", video " + VIDEO_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().equals("snap")) {
                device.pressShutter();
            }
            for (int[] setting : device.attrSettings) {
                System.out.println("attribute " + setting[0] + " = " + setting[1]);
            }
            device.attrSettings.clear();
        }
        device.stop();
    }
}
