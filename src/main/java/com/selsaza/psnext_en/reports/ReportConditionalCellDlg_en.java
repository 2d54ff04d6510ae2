/*
 * Supplies English text for a dialog that defines a conditional cell: column headers for
 * conditions and what each displays, context choices, button captions, and an explanation that the
 * first condition met is used.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.ReportConditionalCellDlg.
 */
public class ReportConditionalCellDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys wrapped in underscores, such as _Default_ and _Empty_, map to the bare words.
     * okButton_Text maps to Ok, not OK.
     */
    static final Object[][] contents = {
        { "ConditionColHeader", "Condition" },
        { "Conditional_Cell_Name", "Conditional Cell" },
        { "DefaultConditionText", "Default Condition" },
        { "DisplayColHeader", "Display" },
        { "Format", "Format" },
        { "Header_", "Header" },
        { "Main", "Main" },
        { "Time_Distributed", "Time Distributed" },
        { "Title", "Title" },
        { "_Custom_", "Custom" },
        { "_Default_", "Default" },
        { "_Empty_", "Empty" },
        { "_Help", "Help" },
        { "applyButton_Text", "Apply" },
        { "cancelButton_Text", "Cancel" },
        { "contextLabel_Text", "Context:" },
        { "explanationText_Text", "Each row gives a condition and what the cell displays when it is met. The first condition met is used." },
        { "okButton_Text", "Ok" },
    };
}
