/*
 * English text for two keys, Submit and Submit_pending_data; each value is the key's words with
 * the underscores replaced by spaces.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.SubmitAction.
 */
public class SubmitAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Submit", "Submit" },
        { "Submit_pending_data", "Submit pending data" },
    };
}
