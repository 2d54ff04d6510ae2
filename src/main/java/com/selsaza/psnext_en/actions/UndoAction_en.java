/*
 * English text for two keys; Undo_ctrlZ yields just Undo, and Undo_last_operation gives the
 * matching longer phrase.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.UndoAction.
 */
public class UndoAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Undo_ctrlZ", "Undo" },
        { "Undo_last_operation", "Undo last operation" },
    };
}
