/*
 * Supplies two English error texts about a missing or invalid base calendar, each looked up by its
 * exact key.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.MergeWorkSchedule.
 */
public class MergeWorkSchedule_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "No_base_calendar_specified", "No base calendar specified" },
        { "You_must_specify_a_valid_base", "You must specify a valid base" },
    };
}
