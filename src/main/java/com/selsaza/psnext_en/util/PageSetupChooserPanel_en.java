/*
 * Supplies English texts for choosing a page setup. Page_Setup and cbPageSetup share the same
 * wording, and _Use_Default_ ends in a colon and a space.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.PageSetupChooserPanel.
 */
public class PageSetupChooserPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Page_Setup", "Page Setup" },
        { "Page_Setup_Definitions", "Page Setup Definitions" },
        { "_Use_Default_", "Use Default: " },
        { "cbPageSetup", "Page Setup" },
    };
}
