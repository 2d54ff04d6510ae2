/*
 * Holds two English exception labels, each ending without punctuation, which ListResourceBundle
 * serves by key.
 */
package com.selsaza.psnext_en.framework.customize;

import java.util.ListResourceBundle;

/**
 * English strings of framework.customize.CustomServletEventInfo.
 */
public class CustomServletEventInfo_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ClassCastException_trying", "ClassCastException trying" },
        { "ClassNotFoundException_trying", "ClassNotFoundException trying" },
    };
}
