/*
 * Carries one video frame, either as a private copy of raw bytes or as a Bitmap, together with its
 * timestamp, rotation angle and a snap value.
 */
package com.syvolio.earwish.net;

import android.graphics.Bitmap;

public  class AVFrame {

    private Bitmap bitmap=null;
    private byte[] frmData=null;
    private double rotateAngle;
    private long timestamp;
    /**
     * Defaults to 0 unless a constructor with a snap argument sets it.
     */
    int snap=0;
    /**
     * Copies size bytes from offset, so later reuse of aImage does not change this frame; a range
     * past the end of aImage throws IndexOutOfBoundsException.
     */
    public AVFrame(long timestamp, double rotateAngle, byte [] aImage, int offset, int size) {
        this.timestamp = timestamp;
        this.rotateAngle = rotateAngle;
        byte[] tempImage = new byte[size];
        System.arraycopy(aImage, offset, tempImage, 0, size);
         frmData = tempImage;
    }

    public AVFrame(long timestamp, double rotateAngle, byte [] aImage, int offset, int size,int Lsnap) {
        this.timestamp = timestamp;
        this.rotateAngle = rotateAngle;
        byte[] tempImage = new byte[size];
        System.arraycopy(aImage, offset, tempImage, 0, size);
        frmData = tempImage;
        snap=Lsnap;
    }

    /**
     * Keeps a reference to the bitmap rather than a copy, and frmData stays null.
     */
    public  AVFrame(long timestamp, double rotateAngle, Bitmap bitmap,int snap)
    {
        this.timestamp = timestamp;
        this.rotateAngle = rotateAngle;
        this.bitmap=bitmap;
        this.snap=snap;
    }
    public double getRotateAngle() {
        return rotateAngle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getFrmData() {
        return frmData;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Reports the bitmap's byte count when a bitmap is held, otherwise the length of the copied
     * data, e.g. size 4096 gives 4096.
     */
    public  int getFrmSize()
    {
        if(bitmap!=null)
        {
            return bitmap.getByteCount();
        }
        return  frmData.length;
    }
}
