/*
 * Gives the tests one way to wait on the app's threads, read which image a view shows, and start
 * and tear down the DeviceStandIn and the link singletons. Tests call waitFor and shownRes inside
 * their checks, startDevice when a device is needed, and end or endLinks from @After, where the
 * screen goes first, then the device, then the clients.
 */
package com.syvolio.earwish;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.syvolio.earwish.net.EarNetMsgClient;
import com.syvolio.earwish.net.MyEarVideoClient;
import com.syvolio.earwish.tools.NetWorkReference;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import stubs.DeviceStandIn;

final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling before the check runs whatever the app's threads posted since the last round;
            // the condition is checked once more after the deadline passes, before failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static int shownRes(ImageView view) {
        // Reads the resource id Robolectric recorded when the drawable was made, so icons are
        // compared by resource rather than by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static DeviceStandIn startDevice() throws Exception {
        DeviceStandIn device = new DeviceStandIn("127.0.0.1");
        device.start();
        return device;
    }

    /** Ends a test's screen and device, then its links. */
    static void end(ActivityController<?> controller, DeviceStandIn device) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (device != null) {
            device.stop();
        }
        endLinks();
    }

    /**
     * The singletons outlive a test: end what a test left running, and let the next test's
     * application make its own NetWorkReference.
     */
    static void endLinks() {
        MyEarVideoClient.getInstance().stopRecording();
        MyEarVideoClient.getInstance().disconnect();
        EarNetMsgClient.getInstance().disconnect();
        ReflectionHelpers.setStaticField(NetWorkReference.class, "instance", null);
    }
}
