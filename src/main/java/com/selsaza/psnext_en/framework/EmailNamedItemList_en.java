/*
 * Holds English text for confirming a delete and for a unique name; two distinct keys share the
 * value Confirm Delete.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.EmailNamedItemList.
 */
public class EmailNamedItemList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Confirm_Delete", "Confirm Delete" },
        { "Confirm_Delete_Title", "Confirm Delete" },
        { "Unique_name", "Unique name" },
    };
}
