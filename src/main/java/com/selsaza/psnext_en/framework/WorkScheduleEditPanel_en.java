/*
 * English texts for a calendar editing panel: field labels, work and non-work choices, and
 * validation messages for blank names, duplicate names, bad range values and an empty work week.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.WorkScheduleEditPanel.
 */
public class WorkScheduleEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Base_Calendar:", "Base Calendar:" },
        { "Blank_name_not_allowed_", "A blank name is not allowed." },
        { "Custom", "Custom" },
        { "Default", "Default" },
        { "EmptyWWErr", "The work week has no working time." },
        { "Invalid_end_value", "Invalid end value" },
        { "Invalid_start_value", "Invalid start value" },
        { "Name:", "Name:" },
        { "Non_Work", "Non Work" },
        { "Start_value_must", "The start value must be earlier than the end value." },
        { "There_is_already", "There is already a calendar named \"{0}\"." },
        { "Work", "Work" },
        { "Work_Day_", "Work Day" },
        { "Work_Ranges", "Work Ranges" },
        { "bWorkRangeRepeat", "B Work Range Repeat" },
        { "cbWorkRange", "Cb Work Range" },
        { "tfWorkRange", "Tf Work Range" },
    };
}
