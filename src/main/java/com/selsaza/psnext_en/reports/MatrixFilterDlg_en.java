/*
 * Supplies the English text for a matrix cell condition definition dialog as a fixed key-to-string
 * table that Java's resource bundle lookup reads.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.MatrixFilterDlg.
 */
public class MatrixFilterDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys are matched exactly and case-sensitively. Sum and Sum1 are separate keys with the same
     * English text, so editing one leaves the other unchanged.
     */
    static final Object[][] contents = {
        { "", "" },
        { "And_Or", "And Or" },
        { "Cancel", "Cancel" },
        { "Delete_Tip", "Delete" },
        { "Description", "Description" },
        { "Field", "Field" },
        { "Help", "Help" },
        { "InsertBefore_Tip", "Insert Before" },
        { "Matrix_Cell_Condition_Definition", "Matrix Cell Condition Definition" },
        { "OK", "OK" },
        { "Rows", "Rows" },
        { "Sum", "Sum" },
        { "Sum1", "Sum" },
        { "Test", "Test" },
        { "Unknown_value", "Unknown value" },
        { "Value", "Value" },
    };
}
