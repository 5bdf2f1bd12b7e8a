/*
 * Checks that each generated view binding class inflates its layout and that its fields are the
 * very views findViewById returns from the root, compared by identity through assertSame.
 */
package com.syvolio.earwish;

import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;

import com.syvolio.earwish.databinding.ItemAdBinding;
import com.syvolio.earwish.databinding.ItemDataBinding;
import com.syvolio.earwish.databinding.LanguageRadioListBinding;
import com.syvolio.earwish.databinding.ListLanguageItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    @Test
    public void eachBindingInflatesItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // inflate with only an inflater gives a root with no parent, so each lookup searches that
        // root's own tree.
        ItemAdBinding ad = ItemAdBinding.inflate(inflater);
        assertSame(ad.expressAdContainer, ad.getRoot().findViewById(R.id.express_ad_container));
        ItemDataBinding data = ItemDataBinding.inflate(inflater);
        assertSame(data.title, data.getRoot().findViewById(R.id.title));
        LanguageRadioListBinding radio = LanguageRadioListBinding.inflate(inflater);
        // Binding field names follow the layout ids as spelled, so language_radio_gruop becomes
        // languageRadioGruop.
        assertSame(radio.languageRadioGruop, radio.getRoot().findViewById(R.id.language_radio_gruop));
        assertSame(radio.languageTitle, radio.getRoot().findViewById(R.id.language_title));
        ListLanguageItemBinding item = ListLanguageItemBinding.inflate(inflater);
        assertSame(item.langCheck, item.getRoot().findViewById(R.id.lang_check));
        assertSame(item.langText, item.getRoot().findViewById(R.id.lang_text));
    }
}
