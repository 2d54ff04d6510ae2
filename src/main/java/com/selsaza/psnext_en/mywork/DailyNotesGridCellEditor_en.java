/*
 * Provides one English title under two keys, Edit_Daily_Note and Edit_Daily_Note1, so a lookup by
 * either returns the same text.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.DailyNotesGridCellEditor.
 */
public class DailyNotesGridCellEditor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Edit_Daily_Note", "Edit Daily Note" },
        { "Edit_Daily_Note1", "Edit Daily Note" },
    };
}
