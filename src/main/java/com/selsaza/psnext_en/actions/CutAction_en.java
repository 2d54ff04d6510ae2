/*
 * English values for two keys; Cut_data_to is returned as the bare phrase Cut data to, with
 * nothing appended by this bundle.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.CutAction.
 */
public class CutAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cut_ctrlX", "Cut" },
        { "Cut_data_to", "Cut data to" },
    };
}
