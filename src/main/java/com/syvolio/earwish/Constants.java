/*
 * Holds a single string constant for an ad slot id.
 */
package com.syvolio.earwish;

public class Constants {
    /**
     * Id of the splash ad slot. No ad service is called, so it names none.
     */
    public static final String ADGoSlashAd = "";
}
