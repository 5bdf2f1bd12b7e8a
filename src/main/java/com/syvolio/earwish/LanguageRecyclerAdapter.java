/*
 * Fills each row with a language name from the given list and a checkbox, and checks only the row
 * whose text equals the name of the first supported entry whose locale matches the language and
 * country from LanguageUtil.getLanguage(). Clicking a row's checkbox reads that row's text and
 * finds the entries with that name in LanguageListActivity.getLanguagesSupport(). It then switches
 * to their locale or, for an empty locale, back to the system language. Row strings and LocaleInfo
 * names are compared by exact string equality, so they must match character for character.
 */
package com.syvolio.earwish;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.multilanguagedemo.LanguageUtil;

import java.util.ArrayList;

// Lists the supported languages and marks the one currently in use
public class LanguageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "langAdapt";

    private Context mContext;
    /**
     * Held by reference, not copied; the row count and row text both read from it, so changes show
     * only after the adapter is notified.
     */
    private ArrayList<String> mDatas;
    private  CheckBox langChecked;

    public LanguageRecyclerAdapter(Context context, ArrayList<String> datas) {
        this.mContext = context;
        this.mDatas = datas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(mContext).inflate(R.layout.list_language_item, parent, false);
        return new NormalHolder(layout);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        NormalHolder normalHolder = (NormalHolder) holder;
        Log.i(TAG,String.format("onBindViewHolder[%d]:%s",position,mDatas.get(position)));

        normalHolder.languageText.setText(mDatas.get(position));
        // Holders are reused, so the box is cleared first; otherwise a recycled row could keep the
        // check from the row it showed before.
        normalHolder.languageCheckBox.setChecked(false);
        ArrayList<LocaleInfo> lang = LanguageListActivity.getLanguagesSupport();
        String imlang[] = LanguageUtil.getLanguage();

        int i;
        // Stops at the first entry matching the current language and country; e.g. if the pair is
        // "fr","FR" and that entry is named "Français", only a row reading "Français" is checked,
        // and if no entry matches, every row stays unchecked.
        for(i=0; i < lang.size(); i++)
        {
            // find the entry of the current language/country
            if(lang.get(i).locale.getLanguage().compareTo(imlang[0]) == 0 &&
               lang.get(i).locale.getCountry().compareTo(imlang[1]) == 0)
            {
                // check this row if it shows the current language
                if(lang.get(i).lang.compareTo(normalHolder.languageText.getText().toString()) == 0)
                {
                    normalHolder.languageCheckBox.setChecked(true);
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public class NormalHolder extends RecyclerView.ViewHolder {
        public TextView languageText;
        public CheckBox languageCheckBox;

        public NormalHolder(View itemView) {
            super(itemView);
            languageText = itemView.findViewById(R.id.lang_text);
            languageCheckBox = itemView.findViewById(R.id.lang_check);

            // The text is read at click time, so a recycled holder acts on the language it
            // currently shows, not the one it was created for.
            languageCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                   changeLanguage(languageText.getText().toString());
                }
            });
        }

        /**
         * There is no break, so each entry with this name triggers a change, and a name not in the
         * list does nothing.
         */
        private void changeLanguage(String name)
        {
            ArrayList<LocaleInfo> lang = LanguageListActivity.getLanguagesSupport();

            for(int i = 0; i < lang.size(); i++)
            {
                if(lang.get(i).lang.compareTo(name) == 0)
                {
                    if(lang.get(i).locale.getLanguage().compareTo("") == 0 &&
                            lang.get(i).locale.getCountry().compareTo("") == 0)
                    {
                        // empty locale means "follow the system language"
                        LanguageUtil.followSystemLanguage(mContext);
                    }
                    else
                    {
                        // Language and country codes are passed separately, e.g. "en" and "US" for
                        // an en-US locale.
                        LanguageUtil.changeLanguage(mContext,lang.get(i).locale.getLanguage(),
                                lang.get(i).locale.getCountry());
                    }
                }
            }
        }
    }
}
