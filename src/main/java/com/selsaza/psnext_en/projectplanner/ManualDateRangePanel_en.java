/*
 * Provides the date range panel's start and finish labels and button texts; keys for calendar and
 * help buttons, like bHelpStartCal, map to the key split into capitalized words.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.ManualDateRangePanel.
 */
public class ManualDateRangePanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "DateRangeBox", "Date Range Box" },
        { "FinishLbl", "Finish" },
        { "StartLbl", "Start" },
        { "UseDateRangeBtn", "Use Date Range" },
        { "bFinishCalFormula", "B Finish Cal Formula" },
        { "bHelpFinishCal", "B Help Finish Cal" },
        { "bHelpStartCal", "B Help Start Cal" },
        { "bStartCalFormula", "B Start Cal Formula" },
    };
}
