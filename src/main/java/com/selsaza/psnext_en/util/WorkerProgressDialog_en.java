/*
 * Provides the progress dialog title and the cancel confirmation title and question.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.WorkerProgressDialog.
 */
public class WorkerProgressDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Every key ends in the digit 1, and lookups must match that exact spelling.
     */
    static final Object[][] contents = {
        { "Are_you_sure_you_wish_to_cancel1", "Are you sure you wish to cancel" },
        { "Confirm_Cancel1", "Confirm Cancel" },
        { "Progress_Dialog1", "Progress Dialog" },
    };
}
