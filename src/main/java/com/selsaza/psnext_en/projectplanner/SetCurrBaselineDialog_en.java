/*
 * Maps the button labels, field label and title of the current baseline dialog to English text for
 * ResourceBundle lookups.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SetCurrBaselineDialog.
 */
public class SetCurrBaselineDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly and by case, so "OK" and "Ok" would be different lookups.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "CurrBase", "Current baseline" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "SetCurrBaseTitle", "Set Current Baseline" },
    };
}
