/*
 * Scales a 0..255 brightness to the window's 0..1 range: 128 gives about 0.5.
 */
package com.syvolio.earwish.tools;

import android.app.Activity;
import android.view.WindowManager;

public class BrightnessUtil {
    /**
     * Sets this screen's brightness from a 0..255 value; the system setting is left alone.
     */
    public static void SetSystemLight(int brightness, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Float division keeps the fraction; 255 gives 1.0 and 0 gives 0.
        lp.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
