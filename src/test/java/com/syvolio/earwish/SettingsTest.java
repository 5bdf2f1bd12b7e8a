/*
 * Walks from the main screen's settings icon to the settings, language and note screens, and
 * checks that choosing a language in LanguageListActivity changes the texts of screens shown
 * afterwards. The language list is a RecyclerView whose rows are
 * LanguageRecyclerAdapter.NormalHolder views with a label and a checkbox; the helpers lay it out,
 * find rows by label and read the tick. The last test drives the adapter directly to show how
 * binding sets the ticks and how a click on an unknown name leaves the language as it was.
 */
package com.syvolio.earwish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageUtil;
import com.syvolio.earwish.net.Ear;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void followTheSystem() {
        LanguageUtil.getSystemDefaultLanguage(RuntimeEnvironment.getApplication());
        LanguageUtil.followSystemLanguage(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Ear.getInstance().clear();
        TestSupport.endLinks();
    }

    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsLeadToLanguageAndNotesAndShowTheDevice() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.img_setting).performClick();
        assertEquals(SettingActivity.class.getName(), startedClass(main.get()));
        main.pause().stop().destroy();

        // The Ear singleton is filled before the settings screen is built, since the screen shows
        // the version and Wi-Fi name at the end of its labels.
        Ear.getInstance().setFmVersion("1.2.5");
        Ear.getInstance().setWifiSsid("syvolio_ear_01");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((TextView) settings.findViewById(R.id.setting_version)).getText().toString().endsWith("1.2.5"));
        assertTrue(((TextView) settings.findViewById(R.id.setting_wifi)).getText().toString().endsWith("syvolio_ear_01"));
        settings.findViewById(R.id.setting_language).performClick();
        assertEquals(LanguageListActivity.class.getName(), startedClass(settings));
        settings.findViewById(R.id.setting_note).performClick();
        assertEquals(NoteActivity.class.getName(), startedClass(settings));
    }

    @Test
    public void noteBackClosesIt() {
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class).setup().get();
        note.findViewById(R.id.note_back).performClick();
        assertTrue(note.isFinishing());
    }

    /**
     * Searches only the rows currently laid out as children, comparing the label exactly; a
     * missing label fails the test with an AssertionError naming it.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (((LanguageRecyclerAdapter.NormalHolder) holder).languageText.getText().toString().equals(name)) {
                return holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean ticked(RecyclerView list, String name) {
        return ((LanguageRecyclerAdapter.NormalHolder) row(list, name)).languageCheckBox.isChecked();
    }

    private static RecyclerView shownList(ActivityController<LanguageListActivity> controller) {
        // Idles first so pending adapter updates are applied, then measures and lays out at 480 by
        // 800 because a RecyclerView that was never laid out has no child rows for row() to find.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = controller.get().findViewById(R.id.language_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    @Test
    public void tickingALanguageSwitchesTheAppsTexts() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Connect", ((Button) main.get().findViewById(R.id.wifi_connect_btn)).getText().toString());
        main.pause().stop();

        ActivityController<LanguageListActivity> languages = Robolectric.buildActivity(LanguageListActivity.class).setup();
        RecyclerView list = shownList(languages);
        // Three rows, follow system, English and Simplified Chinese, with only follow system
        // ticked at first.
        assertEquals(3, list.getChildCount());
        assertTrue(ticked(list, "Follow system"));
        assertFalse(ticked(list, "English"));
        assertFalse(ticked(list, "简体中文"));

        ((LanguageRecyclerAdapter.NormalHolder) row(list, "简体中文")).languageCheckBox.performClick();
        // After the click the list is laid out again with its labels in Chinese as well, so the
        // follow-system row must now be found by its Chinese label.
        list = shownList(languages);
        assertTrue(ticked(list, "简体中文"));
        assertFalse(ticked(list, "跟随系统"));
        // Restarting the paused main screen brings it back with its texts in the chosen language,
        // so the button reads the Chinese word for Connect.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("连接", ((Button) main.get().findViewById(R.id.wifi_connect_btn)).getText().toString());
        main.pause().stop();

        ((LanguageRecyclerAdapter.NormalHolder) row(list, "跟随系统")).languageCheckBox.performClick();
        list = shownList(languages);
        assertTrue(ticked(list, "Follow system"));
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connect", ((Button) main.get().findViewById(R.id.wifi_connect_btn)).getText().toString());
        main.pause().stop().destroy();
        languages.pause().stop().destroy();
    }

    @Test
    public void adapterTicksOnlyTheLanguageInUseAndIgnoresUnknownNames() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        LanguageUtil.changeLanguage(context, "en", "");
        LanguageRecyclerAdapter adapter = new LanguageRecyclerAdapter(context,
                new ArrayList<>(Arrays.asList("Follow system", "English", "Klingon")));
        FrameLayout parent = new FrameLayout(context);
        boolean[] ticks = new boolean[3];
        LanguageRecyclerAdapter.NormalHolder unknown = null;
        // Every holder is pre-ticked so the read-back shows what onBindViewHolder set; only the
        // English row, matching the language changed to above, stays ticked.
        for (int i = 0; i < 3; i++) {
            LanguageRecyclerAdapter.NormalHolder holder =
                    (LanguageRecyclerAdapter.NormalHolder) adapter.onCreateViewHolder(parent, 0);
            holder.languageCheckBox.setChecked(true);
            adapter.onBindViewHolder(holder, i);
            ticks[i] = holder.languageCheckBox.isChecked();
            unknown = holder;
        }
        assertTrue(Arrays.equals(new boolean[]{false, true, false}, ticks));

        // unknown ends up as the holder bound to Klingon; clicking it leaves the stored language
        // at en with an empty second part.
        unknown.languageCheckBox.performClick();
        assertTrue(Arrays.equals(new String[]{"en", ""}, LanguageUtil.getLanguage()));
    }
}
