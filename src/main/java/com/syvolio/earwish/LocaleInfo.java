/*
 * Pairs a shown language name with the Locale chosen when that name is picked.
 */
package com.syvolio.earwish;

import java.util.Locale;

public class LocaleInfo {
    public String lang;
    public Locale locale;

    LocaleInfo(String _name,Locale _locale)
    {
        lang = _name;
        locale = _locale;
    }
}
