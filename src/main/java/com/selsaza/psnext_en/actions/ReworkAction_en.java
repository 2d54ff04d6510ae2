/*
 * English text for two keys; the key Re_work splits the word with an underscore, but its value
 * reads Rework.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ReworkAction.
 */
public class ReworkAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Re_work", "Rework" },
        { "Save_data_as_rework", "Save data as rework" },
    };
}
