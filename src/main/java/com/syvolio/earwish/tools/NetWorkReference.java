/*
 * Lazy singleton bound to the application context. It registers for Wi-Fi state broadcasts and, on
 * each one, tells its single StatusInterface whether the current network name marks the device.
 * ifNeed can also be called directly.
 */
package com.syvolio.earwish.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Watches the phone's Wi-Fi and says whether it is the device's.
 */
public class NetWorkReference {
    private static NetWorkReference instance;
    private final Context context;
    private StatusInterface statusInterface;

    public interface StatusInterface {
        void onStatus(boolean status);
    }

    private NetWorkReference(Context context) {
        // Keeps the application context, so the singleton holds no activity, and the receiver
        // lives as long as the process.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts that arrive before a listener is set are dropped, not queued.
                if (statusInterface != null) {
                    statusInterface.onStatus(ifNeed());
                }
            }
        }, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public static synchronized NetWorkReference getInstance(Context context) {
        if (instance == null) {
            instance = new NetWorkReference(context);
        }
        return instance;
    }

    public void setOnStatusInterface(StatusInterface statusInterface) {
        this.statusInterface = statusInterface;
    }

    /**
     * True when the phone's Wi-Fi carries the device's name, as MainActivity.connect checks it.
     */
    public boolean ifNeed() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return false;
        }
        // getSSID wraps the name in quotes, which are stripped first.
        String ssid = info.getSSID().replace("\"", "");
        // With wifi "syvolio", "syvolio-12ab" passes, while "syvolio" alone does not.
        return ssid.contains(Configuration.wifi) && !ssid.equals(Configuration.wifi);
    }
}
