/*
 * Serves language display names keyed by LongLocale_ or ShortLocale_ plus a two-letter language
 * code, covering eight codes each, along with a login caption.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.Util (the names of the offered languages, long with a mnemonic, and short).
 */
public class Util_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each code appears once with the LongLocale_ prefix and once with ShortLocale_. The long
     * values carry an ampersand before one letter and the short ones none. A key absent here makes
     * getString throw MissingResourceException unless a parent bundle supplies it.
     */
    static final Object[][] contents = {
        { "LongLocale_en", "&English" },
        { "LongLocale_fr", "&French" },
        { "LongLocale_de", "&German" },
        { "LongLocale_es", "&Spanish" },
        { "LongLocale_it", "&Italian" },
        { "LongLocale_ja", "&Japanese" },
        { "LongLocale_pt", "&Portuguese" },
        { "LongLocale_nl", "&Dutch" },
        { "ShortLocale_en", "English" },
        { "ShortLocale_fr", "French" },
        { "ShortLocale_de", "German" },
        { "ShortLocale_es", "Spanish" },
        { "ShortLocale_it", "Italian" },
        { "ShortLocale_ja", "Japanese" },
        { "ShortLocale_pt", "Portuguese" },
        { "ShortLocale_nl", "Dutch" },
        { "login", "Log in" },
    };
}
