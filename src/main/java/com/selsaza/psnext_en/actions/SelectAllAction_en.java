/*
 * English text for two keys; Select_All_ctrlA yields Select All without shortcut text, and
 * Select_all_items differs from it in case.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.SelectAllAction.
 */
public class SelectAllAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Select_All_ctrlA", "Select All" },
        { "Select_all_items", "Select all items" },
    };
}
