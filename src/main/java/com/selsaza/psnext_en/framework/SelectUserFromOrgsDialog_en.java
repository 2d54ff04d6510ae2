/*
 * Provides English labels for the dialog that picks users from organizations.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.SelectUserFromOrgsDialog.
 */
public class SelectUserFromOrgsDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The Users_ key keeps a trailing underscore, but its value has no trailing punctuation.
     */
    static final Object[][] contents = {
        { "OK", "OK" },
        { "Users_", "Users" },
    };
}
