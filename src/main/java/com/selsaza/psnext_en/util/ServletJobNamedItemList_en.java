/*
 * Supplies an English title and question for the case where imported scheduled jobs already exist,
 * as a pair of keyed texts in a shared static array.
 */
package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ServletJobNamedItemList.
 */
public class ServletJobNamedItemList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Duplicate_Prompt", "Some of the imported scheduled jobs already exist. What should be done with them?" },
        { "Duplicate_Title", "Duplicate Scheduled Jobs" },
    };
}
