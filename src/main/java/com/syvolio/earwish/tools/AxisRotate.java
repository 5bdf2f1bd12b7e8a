/*
 * Lazy singleton whose getAngle turns accelerometer x and y into a rotation from 0 to 360 degrees.
 */
package com.syvolio.earwish.tools;

/**
 * Turns the device's accelerometer reading into the angle that stands its picture upright.
 */
public class AxisRotate {
    private static AxisRotate instance;

    public static synchronized AxisRotate getInstance() {
        if (instance == null) {
            instance = new AxisRotate();
        }
        return instance;
    }

    /**
     * Gravity's direction in the picture's plane (x across, y down the picture) gives the roll, in
     * degrees 0..360; z, along the lens, does not turn the picture. Upright (0, g) gives 0, and
     * (g, 0) gives 90.
     */
    public double getAngle(int x, int z, int y) {
        // atan2 of x over y: (-g, 0) gives -90, which becomes 270.
        double angle = Math.toDegrees(Math.atan2(x, y));
        return angle < 0 ? angle + 360 : angle;
    }
}
