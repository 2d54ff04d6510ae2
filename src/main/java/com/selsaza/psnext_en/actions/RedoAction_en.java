/*
 * English text for two keys; the value of Redo_ctrlY is just Redo, with no shortcut text added by
 * this bundle.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.RedoAction.
 */
public class RedoAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Redo_ctrlY", "Redo" },
        { "Redo_last_operation", "Redo last operation" },
    };
}
