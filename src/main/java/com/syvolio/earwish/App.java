/*
 * Records the application context when the process starts so static helpers can reach resources;
 * getContext returns null until onCreate has run.
 */
package com.syvolio.earwish;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no other one, such as L's static initialiser.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
