/*
 * Supplies English names for time units in singular, plural and label forms, plus override and
 * scale-less markers, as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.TimeScale.
 */
public class TimeScale_en extends ListResourceBundle
{
    /**
     * ListResourceBundle reads the pairs returned here when it builds its lookup; an empty table
     * would make every key miss.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each unit has three keys: the singular key (Day), the plural key (Days) and the label key
     * (dayLabel). _scaleless_ shows "(no scale)", and slash resolves to "/". _No_override_1 is a
     * pattern that reads its second argument, so argument 0 is ignored in the output.
     */
    static final Object[][] contents = {
        { "Day", "Day" },
        { "Hour", "Hour" },
        { "Minute", "Minute" },
        { "Month", "Month" },
        { "Quarter", "Quarter" },
        { "Second", "Second" },
        { "Unit", "Unit" },
        { "Week", "Week" },
        { "Year", "Year" },
        { "_No_override_", "No override" },
        { "_No_override_1", "No override {1}" },
        { "_None_", "None" },
        { "_scaleless_", "(no scale)" },
        { "slash", "/" },
        { "Days", "Days" },
        { "Hours", "Hours" },
        { "Minutes", "Minutes" },
        { "Months", "Months" },
        { "Quarters", "Quarters" },
        { "Seconds", "Seconds" },
        { "Units", "Units" },
        { "Weeks", "Weeks" },
        { "Years", "Years" },
        { "dayLabel", "Day" },
        { "hourLabel", "Hour" },
        { "minuteLabel", "Minute" },
        { "monthLabel", "Month" },
        { "noOverrideLabel", "No override" },
        { "quarterLabel", "Quarter" },
        { "secondLabel", "Second" },
        { "unitLabel", "Unit" },
        { "weekLabel", "Week" },
        { "yearLabel", "Year" },
    };
}
