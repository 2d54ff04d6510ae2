/*
 * English text for two keys; its Paste_data_from entry is independent of the same key in the paste
 * bundle, and either may change alone.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.PasteSpecialAction.
 */
public class PasteSpecialAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Paste_Special", "Paste Special" },
        { "Paste_data_from", "Paste data from" },
    };
}
