/*
 * Maps the keys used by the ReportEditStateChange code to English text as a ListResourceBundle,
 * found by ResourceBundle.getBundle for an English locale.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportEditStateChange.
 */
public class ReportEditStateChange_en extends ListResourceBundle
{
    /**
     * Returns the static rows that ListResourceBundle loads into its lookup.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Every value here is plain text with no placeholders.
     */
    static final Object[][] contents = {
        { "Apply", "Apply" },
        { "Category_", "Category" },
        { "Title", "Title" },
        { "Transparent_", "Transparent" },
        { "Vertical_", "Vertical" },
        { "cancelButton_Text", "Cancel" },
        { "helpButton_Text", "Help" },
        { "okButton_Text", "Ok" },
    };
}
