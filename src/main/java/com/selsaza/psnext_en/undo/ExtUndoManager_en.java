package com.selsaza.psnext_en.undo;

import java.util.ListResourceBundle;

/**
 * English strings of undo.ExtUndoManager.
 */
public class ExtUndoManager_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Redo", "Redo" },
        { "Undo", "Undo" },
    };
}
