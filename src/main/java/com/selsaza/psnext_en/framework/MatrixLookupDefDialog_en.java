/*
 * Maps the matrix lookup definition dialog's labels, buttons and validation messages to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.MatrixLookupDefDialog.
 */
public class MatrixLookupDefDialog_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this once, on the first lookup, and builds its key map from the
     * returned pairs.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Several key pairs share a value, e.g. "Finish_" and "Finish_2" both give "Finish", so either
     * key may be used, but editing one leaves the other unchanged. "DuplicatesNotAllowed" and
     * "EmptyNotAllowed" are complete sentences, while "_0_is_used_by_the_following" is a pattern:
     * with "Grid1" it gives "Grid1 is used by the following".
     */
    static final Object[][] contents = {
        { "Column_Ranges", "Column Ranges" },
        { "Data_Type_", "Data Type" },
        { "DuplicatesNotAllowed", "The name must be unique." },
        { "EmptyNotAllowed", "The name cannot be empty." },
        { "Finish_", "Finish" },
        { "Finish_2", "Finish" },
        { "Help", "Help" },
        { "Interval_Size_", "Interval Size" },
        { "Interval_Size_2", "Interval Size" },
        { "Matrix_Name_", "Matrix name:" },
        { "Maxtrix_Lookup_Definition", "Maxtrix Lookup Definition" },
        { "OK", "OK" },
        { "Row_Ranges", "Row Ranges" },
        { "Simple_Range_", "Simple Range" },
        { "Simple_Range_2", "Simple Range" },
        { "Start_", "Start" },
        { "Start_2", "Start" },
        { "Variable_Range", "Variable Range" },
        { "Variable_Range2", "Variable Range" },
        { "_0_is_used_by_the_following", "{0} is used by the following" },
        { "bColHeaderValue", "B Col Header Value" },
        { "bRowHeaderValue", "B Row Header Value" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
    };
}
