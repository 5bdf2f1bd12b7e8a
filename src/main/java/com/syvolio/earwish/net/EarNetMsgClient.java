/*
 * A single UDP message client for the device. connect asks UdpClient to reach the server, and
 * UdpClient calls back receivedata. Each status packet moves the state to connected and is decoded
 * into firmware version, battery and SSID, plus optional TLV attributes. The results go to the
 * registered IOMsgListsener objects and the shared Ear holder. A null packet marks the link failed
 * and clears that state.
 */
package com.syvolio.earwish.net;

import android.util.Log;

import com.syvolio.earwish.tools.Configuration;

import java.util.ArrayList;
import java.util.List;

public class EarNetMsgClient implements IOTCallback {

    private UdpClient udpClient;
    //电量值，-1需要显示未知。
    private int preBatter = -1;
    //accessory wifi
    private String accWifi = null;

    /**
     * Connection states; isDisconnected treats NONE, DISCONNECT and FAILED alike, so connect is
     * allowed from any of them.
     */
    public static final int CONNECTSTATE_NONE = 0;
    public static final int CONNECTSTATE_CONNECTING = 1;
    public static final int CONNECTSTATE_CONNECTED = 2;
    public static final int CONNECTSTATE_DISCONNECT = 3;
    public static final int CONNECTSTATE_FAILED = 4;

    private int connectState = CONNECTSTATE_NONE;
    private static final String TAG = "EarNetMsgClient";
    /**
     * Listeners are notified in the order they were added; add and remove ignore duplicates and
     * absent entries.
     */
    private List<IOMsgListsener> ioMsgListseners = new ArrayList<>();

    public void setConnectState(int connectState) {
        this.connectState = connectState;
    }


    public String getAccWifi() {
        return accWifi;
    }

    public void setAccWifi(String accWifi) {
        this.accWifi = accWifi;
    }

    public void addIoMsgListsener(IOMsgListsener ioMsgListsener) {
        if (!ioMsgListseners.contains(ioMsgListsener)) {
            ioMsgListseners.add(ioMsgListsener);
        }
    }

    public void removeIoMsgListsener(IOMsgListsener ioMsgListsener) {
        if (ioMsgListseners.contains(ioMsgListsener)) {
            ioMsgListseners.remove(ioMsgListsener);
        }
    }

    /**
     * Registers itself with UdpClient so that received packets and failures arrive in receivedata.
     */
    private EarNetMsgClient() {
        udpClient = new UdpClient();
        udpClient.registerDataListener(this);
    }

    private static volatile EarNetMsgClient myEarClient;
    /**
     * Double-checked locking on the volatile field creates exactly one client even if the first
     * calls race.
     */
    public static EarNetMsgClient getInstance(){
        if (myEarClient == null){
            synchronized (EarNetMsgClient.class){
                if (myEarClient == null){
                    myEarClient = new EarNetMsgClient();
                }
            }
        }
        return myEarClient;
    }

    public boolean isDisconnected(){
        return connectState==CONNECTSTATE_DISCONNECT||connectState==CONNECTSTATE_FAILED||connectState==CONNECTSTATE_NONE;

    }

    public boolean isConnected() {
        return connectState==CONNECTSTATE_CONNECTED;
    }

    /**
     * Does nothing while CONNECTING or CONNECTED, so repeated calls do not open a second link; the
     * state moves to CONNECTING before the call, and a NumberFormatException is only printed.
     */
    public synchronized void connect() {
        if (isDisconnected()) {
            setConnectState(CONNECTSTATE_CONNECTING);
            try {
                    udpClient.connect(Configuration.SERVER_IP, 7090);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the link DISCONNECT and tells every listener.
     */
    public void disconnect() {
       udpClient.disconnect();
       setConnectState(CONNECTSTATE_DISCONNECT);
       // The next link reports device info again, as after a failure.
       accWifi = null;
       for (int i = 0; i < ioMsgListseners.size(); i++) {
           ioMsgListseners.get(i).onDisconected();
       }
    }

    /**
     * Sends the value only while CONNECTED; in any other state the call is silently dropped.
     */
    public synchronized void sendAttrValue(int attr, int value) {
        if (isConnected()) {
            try {
                udpClient.sendAttrSetting(attr, value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void receivedata(byte[] recvData, int recvDataOffset, int recvDataLen) {
        //null data means the connection failed.
        if (recvData != null) {
            // The first non-null packet after any other state counts as the link coming up, and
            // listeners hear onConnected before the packet is checked.
            if (connectState != CONNECTSTATE_CONNECTED) {
                setConnectState(CONNECTSTATE_CONNECTED);
                for (int i = 0; i < ioMsgListseners.size(); i++) {
                    ioMsgListseners.get(i).onConnected();
                }
            }

            // Needs an 8-byte header plus a 32-byte SSID field inside the array bounds; a shorter
            // or out-of-range packet is logged and skipped, with no battery or info callbacks.
            if (recvDataOffset < 0 || recvDataLen < 8 + 32 || recvDataOffset + recvDataLen > recvData.length) {
                Log.e(TAG, "receivedata invalid packet len:" + recvDataLen);
                return;
            }

            // Version bytes are stored lowest part first: bytes 5, 2, 1 at offsets 0, 1, 2 give
            // "1.2.5".
            String fmVersion = String.format("%d.%d.%d", recvData[recvDataOffset + 2] & 0xFF, recvData[recvDataOffset + 1] & 0xFF, recvData[recvDataOffset] & 0xFF);
            L.d(TAG, "receivedata data:" + recvData + " offset:" + recvDataOffset + " len:" + recvDataLen+" ver:"+fmVersion);
            // Battery is byte 4 read unsigned, so listeners get 0 to 255.
            int battery = recvData[recvDataOffset + 4] & 0xFF;
            // The SSID is the 32 bytes after the header, trimmed of surrounding spaces and control
            // characters such as zero padding.
            String ssid = new String(recvData, recvDataOffset + 8, 32).trim();
            ssid = ssid.trim();
            Log.i(TAG, "receivedata len:" + recvDataLen);
            // Anything after the first 40 bytes is a run of TLV records: a type byte at 0, a
            // little-endian length at bytes 2 and 3, then the value.
            if (recvDataLen > 8 + 32) {
                int allTlvLen = recvDataLen - (8 + 32);
                int tlvOffset = recvDataOffset + 8 + 32;
                Log.d(TAG, "allTlvLen:" + allTlvLen);
                // Remainders of 4 bytes or fewer are left unparsed.
                while (allTlvLen > 4) {
                    byte attrType = recvData[tlvOffset];
                    // Length bytes 0x08, 0x00 give valueLen 8, so the record takes 12 bytes in
                    // all.
                    int valueLen = (((recvData[tlvOffset + 3] & 0xFF) << 8) | (recvData[tlvOffset + 2] & 0xFF));
                    int allLen = 4 + valueLen;
                    Log.d(TAG, String.format("attr type:%d len:%d", attrType, valueLen));
                    // A record whose stated length runs past the packet end stops parsing; earlier
                    // records have already been handled.
                    if (allTlvLen < allLen) {
                        //注意一种情况，如果刚好收包到结尾
                        Log.e(TAG, String.format("allTlvLen:%d < tlv len:%d", allTlvLen, allLen));
                        break;
                    }
                    int attrPos = tlvOffset + 4;
                    if (attrType == 0x02 && valueLen >= 3) {
                        //atoy play info
                        byte mode = recvData[attrPos];
                        byte volumeS = recvData[tlvOffset + 5];
                        byte play = recvData[tlvOffset + 6];
                        Log.i(TAG, String.format("atoy mode:%d strength:%d playStatus:%d", mode, volumeS, play));
                        for (int i = 0; i < ioMsgListseners.size(); i++) {
                        }
                    } else if (attrType == 0x03 && valueLen >= 4) {
                        //image width and height.
                        int width = (recvData[attrPos] & 0xFF) | ((recvData[tlvOffset + 5] << 8) & 0xFF00);
                        // Width and height are little-endian 16-bit values, e.g. bytes 0x80, 0x02
                        // give 0x0280 = 640; they are only logged.
                        int height = (recvData[tlvOffset + 6] & 0xFF) | ((recvData[tlvOffset + 7] << 8) & 0xFF00);
                        Log.d(TAG, String.format("width:%d height:%d", width, height));
                    } else if (attrType == 0x04 && valueLen >= 8) {
                        //update crop screenshot.
                        int x1 = (recvData[attrPos] & 0xFF) | ((recvData[tlvOffset + 5] << 8) & 0xFF00);
                        int y1 = (recvData[tlvOffset + 6] & 0xFF) | ((recvData[tlvOffset + 7] << 8) & 0xFF00);
                        int width = (recvData[tlvOffset + 8] & 0xFF) | ((recvData[tlvOffset + 9] << 8) & 0xFF00);
                        int height = (recvData[tlvOffset + 10] & 0xFF) | ((recvData[tlvOffset + 11] << 8) & 0xFF00);
                        for (int i = 0; i < ioMsgListseners.size(); i++) {
                            ioMsgListseners.get(i).onReceivedImgCrop(x1, y1, width, height);
                        }
                    }
                    // Moves to the next record; unknown types, or known types with short values,
                    // are skipped by their length.
                    allTlvLen -= allLen;
                    tlvOffset += allLen;
                    Log.i(TAG, String.format("allTlvLen:%d", allTlvLen));
                }
            }

            // Device info is reported only when the version or SSID differs from what was stored;
            // after a disconnect or failure, accWifi is null, so the next packet always reports.
            if (!fmVersion.equals(Ear.getInstance().getFmVersion())|| !ssid.equals(accWifi)) {
              accWifi=ssid;
                Ear.getInstance().setFmVersion(fmVersion);
                Ear.getInstance().setWifiSsid(accWifi);
                for (int i= 0; i < ioMsgListseners.size(); i++) {
                    ioMsgListseners.get(i).onReceivedDevicedInfo(ssid.trim());
                }
            }

            // Battery is sent to listeners on every valid packet, even if unchanged.
            preBatter = battery;
            for (int i = 0; i < ioMsgListseners.size(); i++) {
                ioMsgListseners.get(i).onReceivedBatteryInfo(battery);
            }
        } else {
            //掉线需要显示未知电量。
            preBatter = -1;
            // A null packet means the link failed: battery becomes unknown, device info is cleared
            // in both places, and listeners get onConnectFailed.
            setConnectState(CONNECTSTATE_FAILED);
            accWifi = null;
            Ear.getInstance().clear();
            //无法连接。
            for (int i = 0; i < ioMsgListseners.size(); i++) {
                ioMsgListseners.get(i).onConnectFailed();
            }
        }
    }

    @Override
    public void receiveAttrValue(int attrType, int value) {
       //not used yet.
    }
}
