package com.syvolio.earwish.net;

import android.graphics.Bitmap;

/**
 * Receives video as raw Y data with size and shot id, as a Bitmap with angle and timestamp, as a
 * whole AVFrame, or as notice of a lost frame.
 */
public interface IYUVCallback {
	public void callbackYUVData(byte[] dataY, int width, int height,int shotID);
	public void receiveFrameData(Bitmap bitmap,double angle, long timestamp);
	public void receiveFrameDataObj(AVFrame avFrame);
	public void receiveFrameLoss();

}
