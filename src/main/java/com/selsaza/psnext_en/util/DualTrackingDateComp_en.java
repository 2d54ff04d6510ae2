/*
 * Gives English texts for a date control: start and end labels, and lock and unlock tooltips, in
 * six key and value pairs in all.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.DualTrackingDateComp.
 */
public class DualTrackingDateComp_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Date_control", "Date control" },
        { "End_", "End: " },
        { "Start_", "Start: " },
        { "lock_tooltip", "Lock tooltip" },
        { "unlock_tooltip", "Unlock tooltip" },
        { "", "" },
    };
}
