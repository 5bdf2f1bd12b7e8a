/*
 * Drives LoadingActivity through a first and a later launch, with the "AGREE" flag in the "file"
 * preferences telling them apart. A first launch shows the privacy dialog; agreeing stores the
 * flag and, after one second on the main looper, starts MainActivity and finishes the loading
 * screen. A later launch with the flag already set shows no dialog and moves on after the same
 * second.
 */
package com.syvolio.earwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchAsksAndAgreeOpensMainAfterASecond() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // The location permission request goes first.
        while (shadowOf(loading).getNextStartedActivity() != null) {
        }

        privacy.findViewById(R.id.btn_agree).performClick();
        assertFalse(privacy.isShowing());
        assertTrue(loading.getSharedPreferences("file", Context.MODE_PRIVATE).getBoolean("AGREE", false));
        // Idling 900 ms and then 100 ms more pins the delay at one second: nothing is started
        // before it, MainActivity right at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(loading).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void laterLaunchSkipsTheDialog() {
        // Setting the flag in the application's own preferences before build() makes this launch
        // count as a later one.
        RuntimeEnvironment.getApplication().getSharedPreferences("file", Context.MODE_PRIVATE)
                .edit().putBoolean("AGREE", true).apply();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
    }
}
