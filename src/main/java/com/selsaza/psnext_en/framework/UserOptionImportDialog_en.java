/*
 * Supplies English labels for the dialog that imports named options.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UserOptionImportDialog.
 */
public class UserOptionImportDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Holds the dialog title, the instruction line and the OK, Cancel and Help button captions.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Import_options", "Import options" },
        { "OK", "OK" },
        { "Select_named_options_to_import", "Select named options to import" },
    };
}
