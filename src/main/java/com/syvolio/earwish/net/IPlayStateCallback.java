package com.syvolio.earwish.net;

/**
 * State codes passed as the state argument of callbackState, plus a callback for the playback UTC
 * time; RECORD_ING is 5 and RECORD_ERROR is 6.
 */
public interface IPlayStateCallback {
	int PLAY_STATE_START=0;
	int PLAY_STATE_END=1;
	int PLAY_STATE_POS=2;
	int PLAY_STATE_RECORDING_START=3;
	int PLAY_STATE_RECORDING_END=4;
	int PLAY_STATE_RECORD_ERROR=6;
	int PLAY_STATE_RECORD_ING=5;
	public void callbackState(int state, int type, int posOrframeIndex, long totalTime);
	public void callbackPlayUTC(long utc);
}
