/*
 * Supplies the message shown when an options panel has nothing to display.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionsNoOptionsPanel.
 */
public class UserOptionsNoOptionsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Holds one row; any other key misses here.
     */
    static final Object[][] contents = {
        { "There_are_no_options_to_show", "There are no options to show" },
    };
}
