/*
 * Runs VideoActivity with Monitor drawing onto ShadowScreenSurface bitmaps under native graphics,
 * so pixels and posted frames can be checked. streaming() starts a DeviceStandIn, links the
 * message client and opens the screen, then waits for three new frames; other tests build the
 * screen with no device and feed Monitor frames by hand. Image and video folders point into a
 * per-test temporary folder so files() sees only that test's output, and PlayState's mirror flag
 * is reset because the singleton outlives a test.
 */
package com.syvolio.earwish;

import static com.syvolio.earwish.TestSupport.shownRes;
import static com.syvolio.earwish.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvolio.earwish.net.AVFrame;
import com.syvolio.earwish.net.EarNetMsgClient;
import com.syvolio.earwish.net.Monitor;
import com.syvolio.earwish.net.MyEarVideoClient;
import com.syvolio.earwish.net.NetVideoClient;
import com.syvolio.earwish.net.PlayState;
import com.syvolio.earwish.tools.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import stubs.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DeviceStandIn device;
    private ActivityController<VideoActivity> controller;

    @Before
    public void setUp() throws Exception {
        Configuration.PATH_IMAGE = folder.newFolder("image").getPath();
        Configuration.PATH_VIDEO = folder.newFolder("video").getPath();
        PlayState.getInstance().setMirror(false);
    }

    @After
    public void tearDown() {
        TestSupport.end(controller, device);
        // Removes the encoder the recording test adds, so later tests see no codec.
        ShadowMediaCodec.clearCodecs();
    }

    /** The device up and linked, and the video screen showing its frames. */
    private VideoActivity streaming() throws Exception {
        device = TestSupport.startDevice();
        EarNetMsgClient.getInstance().connect();
        waitFor("link", () -> EarNetMsgClient.getInstance().isConnected(), 5000);
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        // posted is shared across tests, so progress is measured from the count taken here.
        int drawn = ShadowScreenSurface.posted.get();
        waitFor("frames", () -> ShadowScreenSurface.posted.get() - drawn >= 3, 10000);
        return controller.get();
    }

    private static File[] files(String path) {
        return new File(path).listFiles();
    }

    @Test
    public void livePictureIsRoundAndStopsWithTheScreenOrTheLink() throws Exception {
        VideoActivity video = streaming();
        assertTrue(MyEarVideoClient.getInstance().isConnected());
        Bitmap frame = ((Monitor) video.findViewById(R.id.video_view)).getLastFramBmp();
        // A square frame with black corners and a non-black centre: the live picture is cut to a
        // circle.
        assertEquals(frame.getWidth(), frame.getHeight());
        assertEquals(Color.BLACK, frame.getPixel(0, 0));
        assertEquals(Color.BLACK, frame.getPixel(frame.getWidth() - 1, 0));
        assertNotEquals(Color.BLACK, frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
        waitFor("battery", () -> video.findViewById(R.id.bat_layout).getVisibility() == View.VISIBLE, 3000);
        assertEquals(video.getString(R.string.bat_val) + device.battery + "%",
                ((TextView) video.findViewById(R.id.bat_val)).getText().toString());

        // Losing the device closes the screen; nulling the field keeps tearDown from stopping it
        // again.
        device.stop();
        device = null;
        waitFor("the screen to close", video::isFinishing, 8000);
        controller.pause().stop();
        // After pause and stop the video task is gone and the client disconnected; destroy comes
        // last and controller is nulled so tearDown skips it.
        assertFalse(MyEarVideoClient.getInstance().getVideoTaskExist());
        assertTrue(MyEarVideoClient.getInstance().isDisconnected());
        controller.destroy();
        controller = null;
    }

    @Test
    public void controlsChangeThePicture() {
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = controller.get();
        Monitor monitor = video.findViewById(R.id.video_view);
        // The NetVideoClient is read from MyEarVideoClient's private field to check the swipe
        // calibration below.
        NetVideoClient client = ReflectionHelpers.getField(MyEarVideoClient.getInstance(), "client");

        video.findViewById(R.id.view_more).performClick();
        View more = video.findViewById(R.id.layout_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        ImageView mirror = video.findViewById(R.id.video_mirror);
        mirror.performClick();
        assertTrue(PlayState.getInstance().isMirror());
        // The mirror icon follows the state: the left image while mirrored, the right one after
        // the second click turns it off.
        assertEquals(R.mipmap.left_and_right_left, shownRes(mirror));
        mirror.performClick();
        assertFalse(PlayState.getInstance().isMirror());
        assertEquals(R.mipmap.left_and_right_right, shownRes(mirror));

        ImageView zoom = video.findViewById(R.id.zoom);
        zoom.performClick();
        // One click sets the zoom to 15 with the 2x icon; the next resets it to 0 with the 1x
        // icon.
        assertEquals(15, (int) ReflectionHelpers.getField(monitor, "zoomProgress"));
        assertEquals(R.mipmap.towx, shownRes(zoom));
        // 2x shows the frame's centre: a band at its right edge, inside the window, reaches the screen's edge.
        monitor.surfaceChanged(monitor.getHolder(), 0, 64, 64);
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        for (int x = 88; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                frame.setPixel(x, y, Color.BLUE);
            }
        }
        // Calling receiveFrameDataObj directly draws on the test thread, so
        // ShadowScreenSurface.screen holds this frame when it returns.
        monitor.receiveFrameDataObj(new AVFrame(0, 0, frame, 0));
        assertEquals(Color.RED, ShadowScreenSurface.screen.getPixel(0, 32));
        assertEquals(Color.BLUE, ShadowScreenSurface.screen.getPixel(63, 32));
        zoom.performClick();
        assertEquals(0, (int) ReflectionHelpers.getField(monitor, "zoomProgress"));
        assertEquals(R.mipmap.onex, shownRes(zoom));

        ImageView dayNight = video.findViewById(R.id.day_night_sight);
        dayNight.performClick();
        // The first click turns the video layout's background to #E0FFFFFF and shows the white
        // icon; the second brings back the black icon.
        assertEquals(R.mipmap.background_white, shownRes(dayNight));
        assertEquals(Color.parseColor("#E0FFFFFF"),
                ((ColorDrawable) video.findViewById(R.id.video_layout).getBackground()).getColor());
        dayNight.performClick();
        assertEquals(R.mipmap.background_black, shownRes(dayNight));

        video.findViewById(R.id.cam_adjust).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.cam_adjust_buttons).getVisibility());
        // The swipe starts 50 px right of the monitor's centre and ends 50 px below it, a quarter
        // turn that OK saves as angle 90 with direction 1; the reverse swipe brings the angle back
        // to 0, and cancel leaves angle and direction at 0.
        float cx = monitor.getWidth() / 2f;
        float cy = monitor.getHeight() / 2f;
        swipe(monitor, cx + 50, cy, cx, cy + 50);
        video.findViewById(R.id.cam_adjust_ok).performClick();
        assertEquals(90, client.getSwipeAngle(), 0.01);
        assertEquals(1, client.getSwipDirection());
        video.findViewById(R.id.cam_adjust).performClick();
        swipe(monitor, cx, cy + 50, cx + 50, cy);
        video.findViewById(R.id.cam_adjust_ok).performClick();
        assertEquals(0, client.getSwipeAngle(), 0.01);
        video.findViewById(R.id.cam_adjust).performClick();
        video.findViewById(R.id.cam_adjust_cancel).performClick();
        assertEquals(0, client.getSwipeAngle(), 0.01);
        assertEquals(0, client.getSwipDirection());

        int[] at = new int[2];
        more.getLocationOnScreen(at);
        // A touch 5 px above the open more panel hides it and brings back the function bar.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] - 5, 0));
        assertEquals(View.INVISIBLE, more.getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.layout_function).getVisibility());

        // Copying the current configuration and changing only the orientation simulates turning to
        // landscape, which hides the title bar.
        android.content.res.Configuration land = new android.content.res.Configuration(video.getResources().getConfiguration());
        land.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land);
        assertEquals(View.GONE, video.findViewById(R.id.video_title_layout).getVisibility());
        // Back in landscape asks for portrait instead of finishing.
        video.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertFalse(video.isFinishing());
    }

    @Test
    public void framesThatCannotBeDrawnReleaseTheScreen() {
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity video = controller.get();
        Monitor monitor = video.findViewById(R.id.video_view);
        // Starts with FF D8 but is not a decodable JPEG.
        AVFrame garbled = new AVFrame(0, 0, new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2}, 0, 4);
        int drawn = ShadowScreenSurface.posted.get();
        monitor.receiveFrameDataObj(garbled);
        video.findViewById(R.id.cam_adjust).performClick();
        monitor.receiveFrameDataObj(garbled);
        // Both undrawable frames, in normal mode and in camera-adjust mode, still post the canvas,
        // so the surface is never left locked.
        assertEquals(drawn + 2, ShadowScreenSurface.posted.get());
    }

    private static void swipe(Monitor monitor, float x0, float y0, float x1, float y1) {
        // Down, move and up go straight to Monitor.onTouch, 10 ms apart, without view dispatch.
        monitor.onTouch(monitor, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        monitor.onTouch(monitor, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        monitor.onTouch(monitor, MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void takePhotoSavesTheLastFrame() throws Exception {
        VideoActivity video = streaming();
        video.findViewById(R.id.takePhoto).performClick();
        waitFor("photo", () -> files(Configuration.PATH_IMAGE).length == 1
                && video.getString(R.string.takep).equals(ShadowToast.getTextOfLatestToast()), 5000);
        java.awt.image.BufferedImage photo = ImageIO.read(files(Configuration.PATH_IMAGE)[0]);
        // The saved photo is 1800 by 1800, square like the live picture.
        assertEquals(1800, photo.getWidth());
        assertEquals(1800, photo.getHeight());
    }

    @Test
    public void recordingWritesAnMp4AndStopsWhenLeaving() throws Exception {
        // Input and output buffers hold one 240 by 240 frame at 1.5 bytes per pixel, 86,400 bytes;
        // the encoder just copies input to output.
        int size = 240 * 240 * 3 / 2;
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(size, size, (in, out) -> out.put(in)));
        VideoActivity video = streaming();
        View takeVideo = video.findViewById(R.id.takeVideo);
        TextView timer = video.findViewById(R.id.tv_timer);
        takeVideo.performClick();
        assertTrue(PlayState.getInstance().isRecording());
        assertEquals(View.VISIBLE, video.findViewById(R.id.ll_recodingtimer).getVisibility());
        // The timer reads 00:01 after a second of recording.
        waitFor("the timer", () -> "00:01".equals(timer.getText().toString()), 5000);
        takeVideo.performClick();
        assertFalse(PlayState.getInstance().isRecording());
        File[] videos = files(Configuration.PATH_VIDEO);
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertTrue(videos[0].length() > 0);

        // Pausing the screen while recording stops it and shows the takev_s toast.
        takeVideo.performClick();
        assertTrue(PlayState.getInstance().isRecording());
        controller.pause();
        assertFalse(PlayState.getInstance().isRecording());
        assertEquals(video.getString(R.string.takev_s), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceShutterSavesItsJpeg() throws Exception {
        VideoActivity video = streaming();
        // The shutter press makes the device send a JPEG, saved to a file that starts with the
        // JPEG start marker FF D8.
        device.pressShutter();
        waitFor("snapshot", () -> files(Configuration.PATH_IMAGE).length == 1
                && video.getString(R.string.takep).equals(ShadowToast.getTextOfLatestToast()), 5000);
        byte[] saved = Files.readAllBytes(files(Configuration.PATH_IMAGE)[0].toPath());
        assertEquals((byte) 0xFF, saved[0]);
        assertEquals((byte) 0xD8, saved[1]);
    }

    @Test
    public void savingRefusesBlackFramesMissingDataAndTakenNames() throws Exception {
        // Built without setup: saveBitmap is static and saveJpegData needs no lifecycle.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).get();
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        String path = Configuration.PATH_IMAGE + "/a.jpg";
        // An all-black bitmap is refused; one red pixel is enough to save it.
        assertFalse(VideoActivity.saveBitmap(black, path));
        black.setPixel(4, 4, Color.RED);
        assertTrue(VideoActivity.saveBitmap(black, path));

        // Return codes: 1 for null data, 2 when the file name for the current second is already
        // taken.
        assertEquals(1, video.saveJpegData(null));
        SimpleDateFormat second = new SimpleDateFormat("yyyyMMddHHmmss");
        long now = System.currentTimeMillis();
        // Names for both the current and the next second are created, so the check holds even if
        // the clock ticks over before saveJpegData names its file.
        for (long t : new long[]{now, now + 1000}) {
            assertTrue(new File(Configuration.PATH_IMAGE, second.format(new Date(t)) + ".jpg").createNewFile());
        }
        assertEquals(2, video.saveJpegData(new byte[]{1, 2, 3}));
    }
}
