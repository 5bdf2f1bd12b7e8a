/*
 * Thread-safe first-in first-out list: every method locks the queue, so the receiving thread may
 * add while others take.
 */
package com.syvolio.earwish.net;

import java.util.LinkedList;

/**
 * Frames handed from the receiving thread to the drawing and recording threads, oldest first.
 */
public class AVFrameQueue {
    private final LinkedList<AVFrame> frames = new LinkedList<>();

    public synchronized void addLast(AVFrame frame) {
        frames.addLast(frame);
    }

    /**
     * The oldest frame, or null when the queue is empty.
     */
    public synchronized AVFrame removeHead() {
        // pollFirst returns null rather than throwing on empty, so readers can poll without
        // checking getCount.
        return frames.pollFirst();
    }

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized void removeAll() {
        frames.clear();
    }
}
