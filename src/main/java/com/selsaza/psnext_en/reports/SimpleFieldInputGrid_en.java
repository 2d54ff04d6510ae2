/*
 * English labels and prompts for an input grid's clear, find, refresh and delete actions.
 */
package com.selsaza.psnext_en.reports;

import java.util.ListResourceBundle;

/**
 * English strings of reports.SimpleFieldInputGrid.
 */
public class SimpleFieldInputGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The Delete_row_0_ value holds a placeholder. Formatted with MessageFormat and the argument
     * 3, it reads Delete row 3. Read raw, the braces stay in the text.
     */
    static final Object[][] contents = {
        { "Clear", "Clear" },
        { "Delete", "Delete" },
        { "Delete_Record", "Delete Record" },
        { "Delete_View_Record", "Delete View Record" },
        { "Delete_row_0_", "Delete row {0}" },
        { "Do_you_want_to_delete_the", "Doyou want to delete the" },
        { "Find", "Find" },
        { "Refresh_Data", "Refresh Data" },
    };
}
