/*
 * Shows the supported languages in a RecyclerView and listens to LanguageUtil so the screen
 * rebuilds itself after a switch. The row names come from getLanguagesSupport in list order;
 * registration happens in onCreate and is undone in onDestroy.
 */
package com.syvolio.earwish;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageInterface;
import com.example.multilanguagedemo.LanguageUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the supported languages with the one in use ticked; ticking another switches the app.
 */
public class LanguageListActivity extends CheckPermission implements LanguageInterface {

    /**
     * "Follow the system" first, as the entry with an empty locale.
     */
    public static ArrayList<LocaleInfo> getLanguagesSupport() {
        ArrayList<LocaleInfo> list = new ArrayList<>();
        // Read through App.getContext(), so the application must already be created, and the label
        // comes out in whatever language is applied at the time of the call.
        list.add(new LocaleInfo(App.getContext().getString(R.string.follow_system), new Locale("", "")));
        list.add(new LocaleInfo("English", Locale.ENGLISH));
        list.add(new LocaleInfo("简体中文", Locale.SIMPLIFIED_CHINESE));
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // False: this screen does not ask for the location permission.
        super.onCreate(savedInstanceState, false);
        // Applied before setContentView so the inflated layout uses the chosen language.
        LanguageUtil.setLanguage(this);
        setContentView(R.layout.activity_language_list);
        LanguageUtil.addLanguageInterfaceListen(this);

        ArrayList<String> names = new ArrayList<>();
        for (LocaleInfo info : getLanguagesSupport()) {
            names.add(info.lang);
        }
        RecyclerView list = findViewById(R.id.language_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new LanguageRecyclerAdapter(this, names));
    }

    @Override
    public void languageChanged() {
        // Shown again under the new language, with the new tick.
        recreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LanguageUtil.removeLanguageInterfaceListen(this);
    }
}
