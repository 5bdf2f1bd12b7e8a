/*
 * Replaces getHolder on each shadowed SurfaceView with one holder per view, whose two overridden
 * calls feed the two static fields the tests read. Because those fields are static they span views
 * and tests, so readers compare against a count taken beforehand.
 */
package com.syvolio.earwish;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's screen surface under a SurfaceView: lockCanvas gives a canvas on a bitmap, so
 * Monitor draws and keeps its frames. Counts the frames posted and keeps the last screen.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurface extends ShadowSurfaceView {
    public static final AtomicInteger posted = new AtomicInteger();
    /**
     * Volatile so that a frame written by a drawing thread is seen by the test thread.
     */
    public static volatile Bitmap screen;
    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            // A fresh 64 by 64 bitmap per lock, so screen holds the frame being drawn or the last
            // one drawn, never a mix of two.
            screen = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted.incrementAndGet();
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
