/*
 * Supplies English labels, field captions and validation messages of the time axis edit panel, as
 * key/value pairs that ListResourceBundle reads from getContents on first lookup. Keys missing
 * here are looked up in the parent bundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TimeAxisEditPanel.
 */
public class TimeAxisEditPanel_en extends ListResourceBundle
{
    /**
     * The array is returned as is; ListResourceBundle copies the pairs into its own map, so later
     * lookups do not read the array again.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only the two Value_0 messages are patterns: MessageFormat.format with "abc" gives "Value abc
     * is not a valid date"; getString alone keeps the braces. Specified_ and Speci_fied_ are
     * distinct keys with different values.
     */
    static final Object[][] contents = {
        { "As_Of_Date_of_current_project", "As Of Date of current project" },
        { "Bottom", "Bottom" },
        { "Calendar", "Calendar" },
        { "Calendar_of_current_project", "Calendar of current project" },
        { "Column_spacing_", "Column spacing" },
        { "Date_line", "Date line" },
        { "F_ont_", "F ont" },
        { "Middle", "Middle" },
        { "NoSetNone", "No Set None" },
        { "None", "None" },
        { "Speci_fied_", "Speci fied" },
        { "Specified_", "Specified" },
        { "Time_Axis", "Time Axis" },
        { "Today", "Today" },
        { "Top", "Top" },
        { "Value_0_is_not_a_valid_date_", "Value {0} is not a valid date" },
        { "Value_0_is_not_a_valid_number_", "Value {0} is not a valid number" },
        { "_Offset_progress_indicator", "Offset progress indicator" },
        { "_Reference_Date_", "Reference Date" },
        { "bDateCal", "B Date Cal" },
        { "bRefDateCal", "B Ref Date Cal" },
        { "bRefDateExp", "B Ref Date Exp" },
        { "cbBottomIntervalPattern", "Cb Bottom Interval Pattern" },
        { "cbMidIntervalPattern", "Cb Mid Interval Pattern" },
        { "cbTopIntervalPattern", "Cb Top Interval Pattern" },
        { "tfDate", "Tf Date" },
        { "tfRefDate", "Tf Ref Date" },
    };
}
