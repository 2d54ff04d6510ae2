/*
 * English text for two keys; Paste_data_from also appears in PasteSpecialAction_en, but each
 * bundle keeps its own copy.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PasteAction.
 */
public class PasteAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Paste_ctrlV", "Paste" },
        { "Paste_data_from", "Paste data from" },
    };
}
