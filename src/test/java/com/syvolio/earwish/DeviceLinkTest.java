/*
 * Feeds hand-built status packets straight into the shared EarNetMsgClient singleton and records
 * every listener callback as a string, so each test can compare the exact order of events. setUp
 * disconnects and clears the Ear singleton before registering the recorder, and tearDown removes
 * it and ends all links, because both singletons outlive a test. The last test instead runs a
 * DeviceStandIn over a real link to check that a setting travels out to the device.
 */
package com.syvolio.earwish;

import static com.syvolio.earwish.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.syvolio.earwish.net.Ear;
import com.syvolio.earwish.net.EarNetMsgClient;
import com.syvolio.earwish.net.IOMsgListsener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private final EarNetMsgClient client = EarNetMsgClient.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback appends one line; onReceivedAttrValue drops its arguments, so attribute values
     * never show up in events.
     */
    private final IOMsgListsener recorder = new IOMsgListsener() {
        public void onReceivedBatteryInfo(int vol) { events.add("battery " + vol); }
        public void onReceivedDevicedInfo(String info) { events.add("info " + info); }
        public void onDisconected() { events.add("disconnected"); }
        public void onConnectFailed() { events.add("failed"); }
        public void onConnected() { events.add("connected"); }
        public void onReceivedAttrValue(int aType, int aValue) { events.add("attr"); }
        public void onReceivedImgCrop(int x1, int y1, int width, int height) {
            events.add("crop " + x1 + "," + y1 + "," + width + "," + height);
        }
    };

    @Before
    public void setUp() {
        client.disconnect();
        Ear.getInstance().clear();
        client.addIoMsgListsener(recorder);
    }

    @After
    public void tearDown() {
        client.removeIoMsgListsener(recorder);
        TestSupport.endLinks();
        Ear.getInstance().clear();
    }

    /** A status packet: version 1.2.minor, battery, Wi-Fi name, then the given TLV bytes. */
    private static byte[] status(int minor, int battery, String wifi, int... tlvs) {
        // Bytes 0 to 4 carry the version and battery, 5 to 7 stay zero, the Wi-Fi name starts at 8
        // and the TLV bytes at 40, so the name must fit in 32 bytes. The getFmVersion assertion
        // below shows bytes 2, 1, 0 read as the dotted version: minor 3 gives 1.3.5.
        ByteBuffer out = ByteBuffer.allocate(40 + tlvs.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 5).put((byte) minor).put((byte) 1).put((byte) 0).put((byte) battery);
        out.position(8);
        out.put(wifi.getBytes(StandardCharsets.US_ASCII)).position(40);
        for (int b : tlvs) {
            out.put((byte) b);
        }
        return out.array();
    }

    private void receive(byte[] packet) {
        client.receivedata(packet, 0, packet.length);
    }

    @Test
    public void shortPacketsAreDroppedAndAnOverlongRecordEndsParsing() {
        // A 39-byte packet, one short of the 40-byte header, yields no data callback, yet the
        // first packet still reports connected.
        receive(new byte[39]);
        assertEquals(List.of("connected"), events);
        events.clear();

        // The first record's eight value bytes are the little-endian shorts 1, 2, 3, 4 that become
        // the crop; the second claims 50 value bytes where only 8 remain, so parsing stops without
        // a second crop.
        receive(status(2, 60, "syvolio_a",
                4, 0, 8, 0, 1, 0, 2, 0, 3, 0, 4, 0,
                4, 0, 50, 0, 9, 0, 9, 0, 9, 0, 9, 0));
        assertEquals(List.of("crop 1,2,3,4", "info syvolio_a", "battery 60"), events);
    }

    @Test
    public void deviceInfoIsReportedOnlyWhenVersionOrWifiChange() {
        // Battery is reported for every packet, info only when minor (2 to 3) or the name (a to b)
        // changes, and connected only once.
        receive(status(2, 60, "syvolio_a"));
        receive(status(2, 61, "syvolio_a"));
        receive(status(3, 61, "syvolio_a"));
        receive(status(3, 61, "syvolio_b"));
        assertEquals(List.of("connected", "info syvolio_a", "battery 60", "battery 61",
                "info syvolio_a", "battery 61", "info syvolio_b", "battery 61"), events);
        assertEquals("1.3.5", Ear.getInstance().getFmVersion());
    }

    @Test
    public void attributeSettingReachesTheDevice() throws Exception {
        DeviceStandIn device = TestSupport.startDevice();
        try {
            client.connect();
            waitFor("link", client::isConnected, 5000);
            client.sendAttrValue(7, 300);
            waitFor("setting", () -> device.attrSettings.size() == 1, 3000);
            assertEquals(7, device.attrSettings.get(0)[0]);
            assertEquals(300, device.attrSettings.get(0)[1]);
        } finally {
            device.stop();
        }
    }
}
