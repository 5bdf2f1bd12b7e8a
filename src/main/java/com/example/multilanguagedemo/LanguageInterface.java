/*
 * Single callback that LanguageUtil calls on each registered listener after a switch.
 */
package com.example.multilanguagedemo;

/**
 * Told by LanguageUtil when the app's language changes.
 */
public interface LanguageInterface {
    void languageChanged();
}
