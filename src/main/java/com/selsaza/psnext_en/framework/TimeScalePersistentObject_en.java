/*
 * Provides English captions for the per-unit time scale definitions.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.TimeScalePersistentObject.
 */
public class TimeScalePersistentObject_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key is a unit name followed by DefText, and its value is that unit plus "Def". Weeks,
     * months, quarters and years appear alongside seconds, minutes and days, but no hour entry
     * exists here.
     */
    static final Object[][] contents = {
        { "dayDefText", "Day Def" },
        { "minuteDefText", "Minute Def" },
        { "monthDefText", "Month Def" },
        { "quarterDefText", "Quarter Def" },
        { "secondDefText", "Second Def" },
        { "weekDefText", "Week Def" },
        { "yearDefText", "Year Def" },
    };
}
