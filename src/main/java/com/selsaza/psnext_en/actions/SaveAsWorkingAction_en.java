/*
 * English text for two keys; _Save_ctrlS yields only Save, and Save_data_as_working gives the
 * longer phrase, both returned as written.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.SaveAsWorkingAction.
 */
public class SaveAsWorkingAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Save_data_as_working", "Save data as working" },
        { "_Save_ctrlS", "Save" },
    };
}
