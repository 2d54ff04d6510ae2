/*
 * English text for two keys; a key not in this table falls through to the parent bundle, or else
 * MissingResourceException is thrown.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ApproveAction.
 */
public class ApproveAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Save_data_as_approved", "Save data as approved" },
        { "_Approve", "Approve" },
    };
}
