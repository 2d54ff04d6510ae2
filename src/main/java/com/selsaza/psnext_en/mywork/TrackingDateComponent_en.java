/*
 * Supplies English tooltips, titles and the "Start:" and "End:" labels for the tracking date
 * control, plus a message rejecting dates before January 1, 1970.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.TrackingDateComponent.
 */
public class TrackingDateComponent_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys ending in _Tip hold tooltip text, and "Start_" and "End_" repeat the text found in
     * TimesheetDateControl_en.
     */
    static final Object[][] contents = {
        { "DateBack_Tip", "Date Back" },
        { "DateForward_Tip", "Date Forward" },
        { "Date_Tracker", "Date Tracker" },
        { "Date_Tracker1", "Date Tracker" },
        { "PopCal_Tip", "Pop Cal" },
        { "before1970Message", "Dates before January 1, 1970 are not supported." },
        { "Start_", "Start:" },
        { "End_", "End:" },
        { "", "" },
    };
}
