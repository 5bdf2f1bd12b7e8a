/*
 * Settings screen with buttons for the language list and the notes. On each resume it refreshes
 * two lines from the Ear singleton, so values that arrived while another screen was in front show
 * when the user returns.
 */
package com.syvolio.earwish;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageUtil;
import com.syvolio.earwish.net.Ear;

/**
 * Leads to the language list and the notes, and shows what the linked device reported.
 */
public class SettingActivity extends CheckPermission {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        // Applied before setContentView, so the layout's strings come out in the chosen language.
        LanguageUtil.setLanguage(this);
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ear is emptied when the link fails, so "unknown" shows while not linked.
        ((TextView) findViewById(R.id.setting_version)).setText(getString(R.string.fm_version) + ": "
                + orUnknown(Ear.getInstance().getFmVersion()));
        ((TextView) findViewById(R.id.setting_wifi)).setText(getString(R.string.device_wifi) + ": "
                + orUnknown(Ear.getInstance().getWifiSsid()));
    }

    private String orUnknown(String value) {
        // Null and empty both show the unknown string, so the line never ends bare after the
        // colon.
        return value == null || value.isEmpty() ? getString(R.string.unknown) : value;
    }

    public void language(View view) {
        startActivity(LanguageListActivity.class);
    }

    public void note(View view) {
        startActivity(NoteActivity.class);
    }
}
