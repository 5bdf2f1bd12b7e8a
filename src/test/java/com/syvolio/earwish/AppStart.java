/*
 * Drives the app end to end under Robolectric. It points the address settings at the loopback,
 * starts a DeviceStandIn, agrees on the launch screen's dialog, waits for MainActivity to show the
 * link and battery, then opens VideoActivity and waits for frames drawn through
 * ShadowScreenSurface. Each step prints what it saw, and the teardown stops the screens, the
 * device and the links in turn.
 */
package com.syvolio.earwish;

import static com.syvolio.earwish.TestSupport.shownRes;
import static com.syvolio.earwish.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.syvolio.earwish.tools.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.DeviceStandIn;

/**
 * The app's start in its host here: the device stand-in on this machine, then the screens a user
 * goes through, printing what each shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurface.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Configuration.SERVER_IP = "127.0.0.1";
        Configuration.BROADCAST_IP = "127.0.0.1";
        DeviceStandIn device = new DeviceStandIn(Configuration.SERVER_IP);
        device.start();
        System.out.println("device stand-in on " + Configuration.SERVER_IP + ": battery " + device.battery
                + "%, Wi-Fi " + device.wifiName);

        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        // The latest dialog is the one LoadingActivity showed during setup.
        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("launch: " + ((TextView) privacy.findViewById(R.id.tv_title)).getText() + " dialog shown");
        privacy.findViewById(R.id.btn_agree).performClick();
        // Runs a second of main-looper time so that delayed posts after agreeing, such as the move
        // to the next screen, have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(loading.get()).getNextStartedActivity();

        // Built from the intent the loading screen started, so it gets the same extras.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity mainScreen = main.get();
        // Polls for up to ten seconds until the crop info has arrived and the Wi-Fi icon shows
        // connected.
        waitFor("the device's status", () -> mainScreen.deviceImgInfo != null
                && shownRes(mainScreen.findViewById(R.id.iv_wifi)) == R.mipmap.connected, 10000);
        // Lets posted UI updates, such as the battery text, land before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("main: connected, " + ((TextView) mainScreen.findViewById(R.id.bat_val)).getText());

        mainScreen.findViewById(R.id.wifi_connect_btn).performClick();
        Intent video = shadowOf(mainScreen).getNextStartedActivity();
        // Main is paused and stopped, as the system would do when the video screen covers it.
        main.pause().stop();
        ActivityController<VideoActivity> videoScreen = Robolectric.buildActivity(VideoActivity.class, video).setup();
        // Counts from the current total, so frames drawn earlier are left out.
        int drawn = ShadowScreenSurface.posted.get();
        waitFor("frames", () -> ShadowScreenSurface.posted.get() - drawn >= 20, 20000);
        System.out.println("video: " + (ShadowScreenSurface.posted.get() - drawn) + " frames received and drawn, "
                + ((TextView) videoScreen.get().findViewById(R.id.bat_val)).getText());

        // Torn down in order: screens first, then the device, then the links TestSupport holds.
        videoScreen.pause().stop().destroy();
        main.destroy();
        device.stop();
        TestSupport.endLinks();
    }
}
