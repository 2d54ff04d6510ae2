/*
 * Supplies the English title string for the status icon list dialog as one key/value pair.
 */
package com.selsaza.psnext_en.setup;

import java.util.ListResourceBundle;

/**
 * English strings of setup.StatusIconListDialog.
 */
public class StatusIconListDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Shared pair array that getContents above hands back unchanged.
     */
    static final Object[][] contents = {
        { "Status_Icon_Management", "Status Icon Management" },
    };
}
