/*
 * Holds two English tracking options strings as a key/value array; ListResourceBundle rejects a
 * null key or value with NullPointerException when it loads them.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.TrackingOptionsAction.
 */
public class TrackingOptionsAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Set_tracking_options_for_current", "Set tracking options for current" },
        { "Tracking_Options_", "Tracking Options" },
    };
}
