/*
 * Exercises MainActivity's link status and its buttons, some against a DeviceStandIn on the
 * loopback address and some with no device at all. linkedMain starts the device with battery 47,
 * builds the screen and waits until the Wi-Fi icon shows the connected image, so later assertions
 * start from a live link. tearDown ends the screen, the device and all links, and resets the
 * static Configuration.status, which the Wi-Fi test turns on.
 */
package com.syvolio.earwish;

import static com.syvolio.earwish.TestSupport.shownRes;
import static com.syvolio.earwish.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolio.earwish.tools.Configuration;
import com.syvolio.earwish.view.ConnectDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private DeviceStandIn device;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        TestSupport.end(controller, device);
        Configuration.status = false;
    }

    private MainActivity linkedMain() throws Exception {
        device = TestSupport.startDevice();
        device.battery = 47;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor("connected icon", () -> shownRes(main.findViewById(R.id.iv_wifi)) == R.mipmap.connected, 5000);
        return main;
    }

    @Test
    public void statusShowsLinkAndBatteryAndLosingItHidesThem() throws Exception {
        MainActivity main = linkedMain();
        ImageView home = main.findViewById(R.id.iv_home);
        assertEquals(R.mipmap.logo, shownRes(home));
        // Battery arrives after the link is up, so it needs its own wait; the level 47 is shown as
        // text and picks the bat_50 image.
        waitFor("battery", () -> main.findViewById(R.id.bat_layout).getVisibility() == View.VISIBLE, 3000);
        assertEquals(main.getString(R.string.bat_val) + "47%",
                ((TextView) main.findViewById(R.id.bat_val)).getText().toString());
        assertEquals(R.mipmap.bat_50, shownRes(main.findViewById(R.id.bat_img)));

        // Nulling the field keeps tearDown from stopping the device a second time; noticing the
        // lost link can take seconds, hence the 8 s wait.
        device.stop();
        device = null;
        waitFor("not connected icon", () -> shownRes(main.findViewById(R.id.iv_wifi)) == R.mipmap.not_connected, 8000);
        assertEquals(R.mipmap.mobile_phone, shownRes(home));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bat_layout).getVisibility());
    }

    @Test
    public void connectWithoutLinkLeadsToWifiSettings() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With no link, the connect button opens a ConnectDialog whose settings button hands off
        // to the system Wi-Fi settings.
        main.findViewById(R.id.wifi_connect_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.connect_wifi_settings).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void connectWhileLinkedOpensVideoWithTheDeviceCrop() throws Exception {
        MainActivity main = linkedMain();
        // deviceImgInfo may be set after the connected icon appears, so the click waits for it.
        waitFor("crop", () -> main.deviceImgInfo != null, 3000);
        // While linked, the Wi-Fi icon starts VideoActivity and passes the crop as the
        // serializable "devImgInfo" extra, equal field for field to the device's.
        main.findViewById(R.id.iv_wifi).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        DeviceImgInfo crop = (DeviceImgInfo) started.getSerializableExtra("devImgInfo");
        assertEquals(device.crop[0], crop.getCropX());
        assertEquals(device.crop[1], crop.getCropY());
        assertEquals(device.crop[2], crop.getCropW());
        assertEquals(device.crop[3], crop.getCropH());
    }

    @Test
    public void startOnTheDeviceWifiOpensVideo() {
        // The shadowed connection reports the SSID before the activity is built, so the screen
        // sees the phone on the device's network at start-up and sets Configuration.status; no
        // link is needed for the home icon to open video.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("syvolio_ear_01");
        shadowOf(wifi).setConnectionInfo(info);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(Configuration.status);
        main.findViewById(R.id.iv_home).performClick();
        assertEquals(VideoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumOpensTheGallery() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.album_icon).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The album icon asks any viewer for images on external storage rather than starting a
        // screen of this app.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.getData());
        assertEquals("image/*", started.getType());
    }
}
