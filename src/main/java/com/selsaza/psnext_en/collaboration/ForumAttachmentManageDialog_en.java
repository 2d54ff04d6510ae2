/*
 * Supplies English labels for a dialog that lists attachments and lets the user open, save, delete
 * or close them.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumAttachmentManageDialog.
 */
public class ForumAttachmentManageDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Attachments_", "Attachments:" },
        { "Close", "Close" },
        { "Delete", "Delete" },
        { "Help", "Help" },
        { "Manage_Attachments", "Manage Attachments" },
        { "Open", "Open" },
        { "Save_As_", "Save As:" },
    };
}
