/*
 * Supplies English labels and tooltips for the timesheet grid data model, including the unit names
 * "Days" and "Hours". Keys ending in _Tip hold tooltip text. Keys starting with _HTML_ map to text
 * that contains no markup.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TimesheetGridDataModel.
 */
public class TimesheetGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The two keys ending in 1 repeat the text of their unnumbered twins, but each key is still
     * looked up separately.
     */
    static final Object[][] contents = {
        { "Actual_", "Actual:" },
        { "ActualsDesc_Tip", "Actual units" },
        { "Corrections_", "Corrections:" },
        { "Days", "Days" },
        { "Hours", "Hours" },
        { "PSNext", "The program" },
        { "PSNext1", "The program" },
        { "PlannedHours_Tip", "Planned Hours" },
        { "Planned_", "Planned:" },
        { "RemUnitDesc_Tip", "Remaining units" },
        { "Suppress_violations_text", "Suppress violations text" },
        { "Suppress_violations_text1", "Suppress violations text" },
        { "_HTML_B_Select_one_or_more", "Select one or more days" },
        { "_HTML_B_Submit_one_or_more", "Submit one or more days" },
        { "_HTML_B_Totals_B_HTML", "Totals" },
    };
}
