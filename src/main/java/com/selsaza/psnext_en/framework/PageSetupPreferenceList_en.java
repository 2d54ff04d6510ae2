/*
 * Maps two keys to the English page setup title and its options label.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.PageSetupPreferenceList.
 */
public class PageSetupPreferenceList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Plain text values without slots.
     */
    static final Object[][] contents = {
        { "Page_Setup", "Page Setup" },
        { "Page_Setup_Options", "Page Setup Options" },
    };
}
