/*
 * Single shared holder of three flags that several threads read and write; volatile makes a change
 * on one thread visible to the others without locking.
 */
package com.syvolio.earwish.net;

/**
 * Process-wide state of the live picture: playing, recording and mirrored.
 */
public class PlayState {
    /**
     * Created eagerly with the class, so getInstance needs no lock.
     */
    private static final PlayState instance = new PlayState();
    private volatile boolean recording;
    private volatile boolean mirror;
    private volatile boolean playing;

    private PlayState() {
    }

    public static PlayState getInstance() {
        return instance;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
