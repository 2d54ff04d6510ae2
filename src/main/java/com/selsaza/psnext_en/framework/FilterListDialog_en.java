/*
 * Provides English labels for listing system and user filters, with buttons to create, copy, edit
 * and delete them.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FilterListDialog.
 */
public class FilterListDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Set_0_Filter takes a name for {0}, so Task gives Set Task Filter.
     */
    static final Object[][] contents = {
        { "Apply_filters_and_close", "Apply filters and close" },
        { "Cancel", "Cancel" },
        { "Close", "Close" },
        { "Copy", "Copy" },
        { "Delete", "Delete" },
        { "Edit", "Edit" },
        { "Help", "Help" },
        { "New", "New" },
        { "Select_All_None", "Select All None" },
        { "Set_0_Filter", "Set {0} Filter" },
        { "System_Filters", "System Filters" },
        { "User_Filters", "User Filters" },
    };
}
