/*
 * Five pairs label the inter link update dialog's title, target, Close, Update and Help controls;
 * getContents returns them for the bundle's key lookup.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.InterLinkUpdateDialog.
 */
public class InterLinkUpdateDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "CloseBtn", "Close" },
        { "InterLink_Update", "Inter Link Update" },
        { "TargetLbl", "Target" },
        { "UpdateBtn", "Update" },
        { "_Help", "Help" },
    };
}
