/*
 * Supplies two English forms of one prompt, one ending in a colon and one without, under keys that
 * differ only by a trailing 1.
 */
package com.selsaza.psnext_en.mywork;

import java.util.ListResourceBundle;

/**
 * English strings of mywork.DescriptionCellEditor.
 */
public class DescriptionCellEditor_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Description_for_task_", "Description for task:" },
        { "Description_for_task_1", "Description for task" },
    };
}
