/*
 * English text for two keys that return the same words, Tech Support; if one table repeated a key,
 * the later row would override the earlier.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.HelpSupportAction.
 */
public class HelpSupportAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Tech_Support", "Tech Support" },
        { "Tech_Support1", "Tech Support" },
    };
}
