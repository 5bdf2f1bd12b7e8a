/*
 * A single shared holder for the connected device's firmware version and Wi-Fi SSID;
 * EarNetMsgClient fills it from status packets and clears it when the link fails.
 */
package com.syvolio.earwish.net;

public class Ear {
    private   String wifiSsid;
    private String fmVersion;
    private static volatile Ear _instance = null;

    private Ear() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still get the same instance.
     */
    public synchronized  static Ear getInstance() {
        if (_instance == null) {
            _instance = new Ear();
        }
        return _instance;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public void setWifiSsid(String wifiSsi) {
        this.wifiSsid = wifiSsi;
    }

    public String getFmVersion() {
        return fmVersion;
    }

    public void setFmVersion(String fmV) {
        this.fmVersion = fmV;
    }

    /**
     * Resets both values to null, so the next status packet is seen as new device info.
     */
    public  void clear()
    {
        fmVersion=null;
        wifiSsid=null;
    }
}
