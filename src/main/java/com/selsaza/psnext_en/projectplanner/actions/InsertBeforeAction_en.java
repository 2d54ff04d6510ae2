/*
 * English caption and description for the insert-before command; the caption key carries the
 * suffix _ctrlI, which callers must use as written.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.InsertBeforeAction.
 */
public class InsertBeforeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Insert_before_ctrlI", "Insert before" },
        { "insert_before_desc", "Insert before desc" },
    };
}
