/*
 * Holds English labels for the buttons Cancel, Help and OK and for a title, each value matching
 * its key.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FieldUpdaterDlg.
 */
public class FieldUpdaterDlg_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "OK", "OK" },
        { "Title", "Title" },
    };
}
