/*
 * Maps the title and three button labels of the task chooser dialog to English text, read through
 * getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.TaskChooserDialog.
 */
public class TaskChooserDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * CloseBtn and OKBtn are independent keys; changing one value leaves the other untouched.
     */
    static final Object[][] contents = {
        { "ChooseTaskDlg", "Choose Task" },
        { "CloseBtn", "Close" },
        { "HelpBtn", "Help" },
        { "OKBtn", "OK" },
    };
}
