/*
 * English values for two keys; the key Copy_ctrlC maps only to the word Copy, with no shortcut
 * text in the value.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.CopyAction.
 */
public class CopyAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Copy_ctrlC", "Copy" },
        { "Copy_data_to", "Copy data to" },
    };
}
