/*
 * English text for two keys; Undo1 gives plain Undo, the same value UndoAction_en gives for
 * Undo_ctrlZ.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.UndoActionList.
 */
public class UndoActionList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Show_undo_list", "Show undo list" },
        { "Undo1", "Undo" },
    };
}
