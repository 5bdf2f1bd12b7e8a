/*
 * Process-wide mutable settings: the device address and video port, whether the phone is on the
 * device's Wi-Fi, the monitor shape, and the folders under DCIM for photos and videos. The fields
 * are public and not final, so tests can repoint the addresses before any link opens.
 */
package com.syvolio.earwish.tools;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

public class Configuration {
    /**
     * The device's address. The system property device.ip points it elsewhere, such as at a
     * stand-in on this machine.
     */
    public static String SERVER_IP = System.getProperty("device.ip", "192.168.10.1");
    /**
     * Where the video start and stop commands are broadcast besides SERVER_IP.
     */
    public static String BROADCAST_IP = System.getProperty("device.broadcast", "192.168.10.255");
    public static int SERVER_PORT_VIDEO = 7080;

    /**
     * Whether the phone is on the device's Wi-Fi, as NetWorkReference last said.
     */
    public static boolean status = false;
    /**
     * The bare name the device Wi-Fi names carry; a name equal to it is no device's.
     */
    public static String wifi = "syvolio";

    /**
     * The picture is round, so the monitor is square.
     */
    public static boolean SHOW_MONITOR_SQUARE = true;

    /**
     * Computed once when the class loads, so later changes to external storage are not seen.
     */
    private static final String PATH_ROOT = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM) + File.separator + "Earwish";
    public static String PATH_IMAGE = PATH_ROOT + File.separator + "Photo";
    public static String PATH_VIDEO = PATH_ROOT + File.separator + "Video";

    /**
     * Screen width, height, larger and smaller side in pixels; the smaller side is the monitor's.
     */
    public static int[] getWides(Context context) {
        // Read from the context's display metrics; a 1080 x 2340 portrait screen gives {1080,
        // 2340, 2340, 1080}.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels,
                Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels)};
    }
}
