/*
 * Stores a language and country pair in private preferences and pushes the matching locale into a
 * context's resources and its application's. getSystemDefaultLanguage should run first: it records
 * the system locale and loads the saved pair into static fields, which setLanguage then applies.
 * changeLanguage saves a new pair, applies it at once and then tells every registered listener, so
 * open screens can redraw.
 */
package com.example.multilanguagedemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the user's language choice and applies it to a context's resources. An empty language and
 * country mean "follow the system".
 */
public class LanguageUtil {
    private static final String PREFS = "language";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_COUNTRY = "country";

    /**
     * Starts as the JVM default and is replaced by getSystemDefaultLanguage with the first locale
     * of the system resources.
     */
    private static Locale systemLocale = Locale.getDefault();
    private static String language = "";
    private static String country = "";
    private static final List<LanguageInterface> listeners = new ArrayList<>();

    /**
     * Notes the system's locale, before any choice of the app's is applied, and reads the saved
     * choice.
     */
    public static void getSystemDefaultLanguage(Context context) {
        // Resources.getSystem() reads the system configuration rather than this app's, so a locale
        // already applied to the app does not come back here.
        systemLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        language = prefs.getString(KEY_LANGUAGE, "");
        country = prefs.getString(KEY_COUNTRY, "");
    }

    /**
     * Applies the saved choice, or the system's locale, to the context's resources.
     */
    public static void setLanguage(Context context) {
        // An empty language selects the system locale; a saved ("en", "") gives new Locale("en",
        // "").
        apply(context, language.isEmpty() ? systemLocale : new Locale(language, country));
    }

    /**
     * {language, country} in use; {"", ""} while following the system.
     */
    public static String[] getLanguage() {
        // A new array on each call, so callers cannot change the fields through it.
        return new String[]{language, country};
    }

    public static void changeLanguage(Context context, String lang, String ctry) {
        // apply() writes the preferences in the background, while the fields and resources below
        // change at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, lang).putString(KEY_COUNTRY, ctry).apply();
        language = lang;
        country = ctry;
        setLanguage(context);
        // Iterates over a copy, so a listener may add or remove listeners during the call without
        // breaking the loop.
        for (LanguageInterface listener : new ArrayList<>(listeners)) {
            listener.languageChanged();
        }
    }

    public static void followSystemLanguage(Context context) {
        changeLanguage(context, "", "");
    }

    public static void addLanguageInterfaceListen(LanguageInterface listener) {
        // Duplicates are skipped, so a listener is told only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeLanguageInterfaceListen(LanguageInterface listener) {
        listeners.remove(listener);
    }

    private static void apply(Context context, Locale locale) {
        // Both sets of resources are updated, so later lookups through either context use the new
        // locale.
        for (Resources res : new Resources[]{context.getResources(),
                context.getApplicationContext().getResources()}) {
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
