/*
 * Provides English title, label and button text for a function choice dialog, served by key
 * through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.FunctionChoiceDialog.
 */
public class FunctionChoiceDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each key maps to fixed text and contains no format slots.
     */
    static final Object[][] contents = {
        { "CancelBtn", "Cancel" },
        { "Description", "Description" },
        { "FunctionDlg", "Function" },
        { "Function_description", "Function description" },
        { "HelpBtn", "Help" },
        { "OKBtn", "OK" },
    };
}
