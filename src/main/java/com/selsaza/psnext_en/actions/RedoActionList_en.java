/*
 * English text for two keys; Redo1 gives the plain word Redo, the same value RedoAction_en gives
 * under its own key.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.RedoActionList.
 */
public class RedoActionList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Redo1", "Redo" },
        { "Show_redo_list", "Show redo list" },
    };
}
