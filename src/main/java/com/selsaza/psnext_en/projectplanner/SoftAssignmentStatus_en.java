/*
 * Gives English text for two keys, one of them a dialog message; other keys fall through to the
 * parent bundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.SoftAssignmentStatus.
 */
public class SoftAssignmentStatus_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Neither value has a placeholder, so callers can show getString results directly.
     */
    static final Object[][] contents = {
        { "ResPurgedMsg", "Resource Purged" },
        { "dlgSoftAssignmentMessage", "Dlg Soft Assignment Message" },
    };
}
