package com.selsaza.psnext_en.util;

import java.util.ListResourceBundle;

/**
 * English strings of util.ViewDefNamedItemList.
 */
public class ViewDefNamedItemList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Add", "Add" },
        { "Duplicate_Prompt", "Duplicate Prompt" },
        { "Duplicate_Title", "Duplicate Title" },
        { "Replace", "Replace" },
        { "Skip", "Skip" },
        { "Update", "Update" },
    };
}
