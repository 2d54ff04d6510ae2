/*
 * Provides English column headings, tooltips and messages for a filter row panel, served by key
 * through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FilterRowPanel.
 */
public class FilterRowPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * BadSQLWarningMsg and BadSQLWarningTitle pair a message with its window title. Keys are
     * case-sensitive, so Filter and Filter_Tip are separate entries even though their text is
     * equal.
     */
    static final Object[][] contents = {
        { "And_Or", "And Or" },
        { "BadSQLWarningMsg", "Bad SQLWarning" },
        { "BadSQLWarningTitle", "Incompatible Types" },
        { "Bad_And_Or_value", "Bad And Or value" },
        { "Delete", "Delete" },
        { "Field", "Field" },
        { "Filter", "Filter" },
        { "Filter_Tip", "Filter" },
        { "Insert", "Insert" },
        { "Rows", "Rows" },
        { "Test", "Test" },
        { "Unknown_field", "Unknown field" },
        { "Unknown_test_value", "Unknown test value" },
        { "Unknown_value", "Unknown value" },
        { "Value", "Value" },
    };
}
