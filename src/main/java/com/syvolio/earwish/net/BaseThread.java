package com.syvolio.earwish.net;

/**
 * A Thread with a running flag and a sleep that stopThread can cut short.
 */
public class BaseThread extends Thread {
    protected boolean isRunning;
    private Object mWaitObject = new Object();

    /**
     * Clears the flag, then wakes any thread waiting in sleep so it can see isRunning is false.
     */
    public void stopThread(){
        isRunning = false;
        weakup();
    }
    public void startThread(){
        isRunning = true;
        start();
    }


    /**
     * Waits up to time milliseconds on mWaitObject; a call to weakup ends the wait early.
     */
    protected void sleep(int time){
        try {
            synchronized (mWaitObject) {
                mWaitObject.wait(time);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void weakup(){
        synchronized (mWaitObject) {
            mWaitObject.notify();
        }
    }
}
