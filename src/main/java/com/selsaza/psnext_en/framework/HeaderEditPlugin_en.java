/*
 * Gives English text for a document editing dialog title, an action for editing raw HTML, and a
 * name label.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.HeaderEditPlugin.
 */
public class HeaderEditPlugin_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "EditDocumentDialogTitle", "Edit Document" },
        { "Edit_Raw_HTML", "Edit Raw HTML" },
        { "Name_", "Name" },
    };
}
