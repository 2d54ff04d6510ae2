/*
 * Supplies the prompt, the title and four choice captions for imported view definitions that
 * already exist.
 */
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

    /**
     * Keys are case-sensitive strings, so Add, Replace, Skip and Update must be looked up with
     * exactly this spelling.
     */
    static final Object[][] contents = {
        { "Add", "Add" },
        { "Duplicate_Prompt", "Some of the imported view definitions already exist. What should be done with them?" },
        { "Duplicate_Title", "Duplicate View Definitions" },
        { "Replace", "Replace" },
        { "Skip", "Skip" },
        { "Update", "Update" },
    };
}
