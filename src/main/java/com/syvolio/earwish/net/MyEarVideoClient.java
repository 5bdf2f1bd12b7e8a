/*
 * Process-wide singleton in front of one NetVideoClient. Listener registration, recording and
 * swipe values pass straight through to it, while connect and disconnect also flip PlayState's
 * playing flag and record a connection state that isConnected and isDisconnected read.
 */
package com.syvolio.earwish.net;

import android.util.Log;

import com.syvolio.earwish.tools.Configuration;

public class MyEarVideoClient {

	private static final String TAG = "VideoClient";
	private static volatile MyEarVideoClient myEarClient;

	private NetVideoClient client = new NetVideoClient();

	/**
	 * Starts at 0 (CONNECTSTATE_NONE), so isDisconnected is true before the first connect. Only
	 * connect and disconnect assign it, setting CONNECTED and DISCONNECT; CONNECTING and FAILED
	 * are not assigned in this class.
	 */
	private int connectState;
	public static final int CONNECTSTATE_NONE = 0;
	public static final int CONNECTSTATE_CONNECTING = 1;
	public static final int CONNECTSTATE_CONNECTED = 2;
	public static final int CONNECTSTATE_DISCONNECT = 3;
	public static final int CONNECTSTATE_FAILED = 4;

	private MyEarVideoClient() {
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized MyEarVideoClient getInstance() {
		if (myEarClient == null) {
			myEarClient = new MyEarVideoClient();
		}
		return myEarClient;
	}

	public void registerYUVDataListener(IYUVCallback callback) {
		client.registerYUVDataListener(callback);
	}

	public void unregisterYUVDataListener(IYUVCallback callback) {
		client.unregisterYUVDataListener(callback);
	}

	public void registerPlayStateListener(IPlayStateCallback callback) {
		client.registerPlayStateListener(callback);
	}

	public void unregisterPlayStateListener(IPlayStateCallback callback) {
		client.unregisterPlayStateListener(callback);
	}

	public boolean isDisconnected() {
		if (connectState == CONNECTSTATE_DISCONNECT
				|| connectState == CONNECTSTATE_FAILED || connectState == CONNECTSTATE_NONE) {
			return true;
		}
		return false;
	}

	public boolean isConnected() {
		if (connectState == CONNECTSTATE_CONNECTED) {
			return true;
		}
		return false;
	}

	public void connect() {
		PlayState.getInstance().setPlaying(true);
		client.connect(Configuration.SERVER_IP,
				Configuration.SERVER_PORT_VIDEO);
		// Marked connected as soon as client.connect returns.
		connectState = CONNECTSTATE_CONNECTED;
	}

	public void disconnect() {
		Log.i(TAG, "disconnect");
		PlayState.getInstance().setPlaying(false);
		client.disconnect();
		connectState = CONNECTSTATE_DISCONNECT;
		Log.i(TAG, "disconnect end");
	}
	
	public boolean getVideoTaskExist(){
		return  client.getVideoTaskExist();
	}

	public void startRecording(String fileName) {
		client.startRecording(fileName);
	}

	public void stopRecording() {
		client.stopRecording();
	}
	public void setSwipeDirection(int direction) { client.setSwipDirection(direction); }
	public void setSwipeAngle(double angle) { client.setSwipeAngle(angle);}
}
