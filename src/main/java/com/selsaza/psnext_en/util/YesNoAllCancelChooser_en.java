/*
 * Gives five choice captions: yes and no, each also in a for-all form, plus cancel. Array order
 * does not affect lookup, which goes by key.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.YesNoAllCancelChooser.
 */
public class YesNoAllCancelChooser_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Yes", "Yes" },
        { "Yes_All", "Yes to All" },
        { "No", "No" },
        { "No_All", "No to All" },
        { "Cancel", "Cancel" },
    };
}
