/*
 * English strings for inserting after; Insert_after and insert_after differ only in case, remain
 * two entries and both give Insert after.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.InsertAfterAction.
 */
public class InsertAfterAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Insert_after", "Insert after" },
        { "insert_after", "Insert after" },
    };
}
