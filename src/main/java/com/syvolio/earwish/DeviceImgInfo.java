/*
 * Immutable crop rectangle, as x, y, width and height, made Serializable so it can travel in an
 * Intent extra between screens.
 */
package com.syvolio.earwish;

import java.io.Serializable;

/**
 * The device's crop of its picture, passed from MainActivity to VideoActivity as "devImgInfo".
 */
public class DeviceImgInfo implements Serializable {
    /**
     * Final fields set once in the constructor, so a received copy never changes.
     */
    private final int cropX;
    private final int cropY;
    private final int cropW;
    private final int cropH;

    public DeviceImgInfo(int cropX, int cropY, int cropW, int cropH) {
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropW = cropW;
        this.cropH = cropH;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    public int getCropW() {
        return cropW;
    }

    public int getCropH() {
        return cropH;
    }
}
