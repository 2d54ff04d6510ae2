/*
 * English text for two keys that both give General Help; each key is looked up separately, and
 * either may change alone.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.HelpGeneralAction.
 */
public class HelpGeneralAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "General_Help", "General Help" },
        { "General_Help1", "General Help" },
    };
}
