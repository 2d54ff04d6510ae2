/*
 * English strings for reopening; ReopenTxt keeps a trailing space so that text appended after it,
 * such as a name, stays separated.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ReopenAction.
 */
public class ReopenAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Reopen", "Reopen" },
        { "ReopenTxt", "Reopen " },
        { "Reopen_Tip", "Reopen" },
    };
}
