/*
 * Tests NetVideoClient's frame handling against a DatagramSocket that plays the device, plus
 * AxisRotate's angle math. A frame's payload is a real JPEG made with ImageIO followed by a spare
 * byte and its length; send() cuts it into three UDP parts behind a 28-byte header. The tests
 * check which frames reach the registered IYUVCallback: only frames with every part and a JPEG
 * that decodes.
 */
package com.syvolio.earwish;

import static com.syvolio.earwish.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.syvolio.earwish.net.AVFrame;
import com.syvolio.earwish.net.IYUVCallback;
import com.syvolio.earwish.net.NetVideoClient;
import com.syvolio.earwish.tools.AxisRotate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoProtocolTest {

    /** A frame's payload: the JPEG, a spare byte and the JPEG's length. */
    private static byte[] payload(byte[] jpeg, int length) {
        // Total size is jpeg.length + 5, with the length as a little-endian int in the last four
        // bytes.
        return ByteBuffer.allocate(jpeg.length + 5).order(ByteOrder.LITTLE_ENDIAN)
                .put(jpeg).put((byte) 0).putInt(length).array();
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.setRGB(32, 24, 0xFFFFFF);
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void jpegEndingNeedsStartMarkerEndMarkerAndLength() throws Exception {
        NetVideoClient client = new NetVideoClient();
        byte[] jpeg = jpeg();
        assertEquals(jpeg.length, client.checkJpegEnding(payload(jpeg, jpeg.length), jpeg.length + 5));
        // A length field one short, or a zeroed second byte that breaks the JPEG start marker FF
        // D8, each makes the check return 0.
        assertEquals(0, client.checkJpegEnding(payload(jpeg, jpeg.length - 1), jpeg.length + 5));
        jpeg[1] = 0;
        assertEquals(0, client.checkJpegEnding(payload(jpeg, jpeg.length), jpeg.length + 5));
    }

    private static void send(DatagramSocket device, SocketAddress to, int frameId, byte[] data, int part) throws Exception {
        // Parts are ceil(n / 3) bytes with the last taking the rest: a 100-byte payload splits 34,
        // 34, 32.
        int chunk = (data.length + 2) / 3;
        int len = Math.min(chunk, data.length - part * chunk);
        ByteBuffer packet = ByteBuffer.allocate(28 + len).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 2 carries the frame id and byte 3 is 1 only on the third part; the int at offset 8
        // is the whole packet's length, header included.
        packet.put((byte) 0x55).put((byte) 0xAA).put((byte) frameId).put((byte) (part == 2 ? 1 : 0));
        packet.put((byte) 3).put((byte) 0).putShort((short) 0).putInt(28 + len);
        packet.putInt(0).putInt(0).putInt(1000).putInt(0).put(data, part * chunk, len);
        device.send(new DatagramPacket(packet.array(), packet.position(), to));
    }

    /**
     * Native graphics lets the JPEG actually decode into a Bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void framesMissingAPacketOrNotDecodingAreSkipped() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        NetVideoClient client = new NetVideoClient();
        client.registerYUVDataListener(new IYUVCallback() {
            public void callbackYUVData(byte[] dataY, int width, int height, int shotID) { }
            public void receiveFrameData(Bitmap bitmap, double angle, long timestamp) { }
            public void receiveFrameDataObj(AVFrame avFrame) { frames.incrementAndGet(); }
            public void receiveFrameLoss() { }
        });
        try (DatagramSocket device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            client.connect("127.0.0.1", device.getLocalPort());
            assertTrue(client.isConnected());
            DatagramPacket start = new DatagramPacket(new byte[2], 2);
            // connect sends a two-byte request, and its source address is where the parts must go.
            device.receive(start);
            assertEquals(" F", new String(start.getData()));
            byte[] jpeg = jpeg();
            byte[] data = payload(jpeg, jpeg.length);
            // Frame 1 lacks its middle part and frame 2 is complete, so exactly one frame is
            // delivered; the 200 ms pause checks that frame 1 does not turn up late.
            send(device, start.getSocketAddress(), 1, data, 0);
            send(device, start.getSocketAddress(), 1, data, 2);
            for (int part = 0; part < 3; part++) {
                send(device, start.getSocketAddress(), 2, data, part);
            }
            waitFor("the whole frame", () -> frames.get() == 1, 3000);
            Thread.sleep(200);
            assertEquals(1, frames.get());

            byte[] garbled = jpeg.clone();
            // Zeroing all but the first two and last two bytes keeps the start and end markers and
            // the length, so the frame passes the ending check but cannot decode; frame 4 after it
            // must still arrive.
            Arrays.fill(garbled, 2, garbled.length - 2, (byte) 0);
            byte[] bad = payload(garbled, garbled.length);
            for (int part = 0; part < 3; part++) {
                send(device, start.getSocketAddress(), 3, bad, part);
            }
            for (int part = 0; part < 3; part++) {
                send(device, start.getSocketAddress(), 4, data, part);
            }
            waitFor("the frame after the garbled one", () -> frames.get() == 2, 2000);
        } finally {
            client.disconnect();
        }
        assertFalse(client.isConnected());
    }

    @Test
    public void axisRotateTurnsGravityDownwards() {
        AxisRotate rotate = AxisRotate.getInstance();
        // Results span 0 to 360: +z gives 0, +x 90, -z 180 and -x 270, and y = 500 in the third
        // case does not move it off 180.
        assertEquals(0, rotate.getAngle(0, 0, 1000), 0.01);
        assertEquals(90, rotate.getAngle(1000, 0, 0), 0.01);
        assertEquals(180, rotate.getAngle(0, 500, -1000), 0.01);
        assertEquals(270, rotate.getAngle(-1000, 0, 0), 0.01);
    }
}
