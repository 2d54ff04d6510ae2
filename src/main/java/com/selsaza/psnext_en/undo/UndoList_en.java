/*
 * Holds four English undo and redo texts, in singular and plural forms, each with a {0} for the
 * step count. If formatted with MessageFormat, Undo_0_Steps with 3 gives "Undo 3 Steps".
 */
package com.selsaza.psnext_en.undo;

import java.util.ListResourceBundle;

/**
 * English strings of undo.UndoList.
 */
public class UndoList_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Redo_0_Step", "Redo {0} Step" },
        { "Redo_0_Steps", "Redo {0} Steps" },
        { "Undo_0_Step", "Undo {0} Step" },
        { "Undo_0_Steps", "Undo {0} Steps" },
    };
}
