/*
 * English text for two keys; _Reviewed carries a leading underscore in the key only, while its
 * value is plain Reviewed.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ReviewedAction.
 */
public class ReviewedAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Save_data_as_reviewed", "Save data as reviewed" },
        { "_Reviewed", "Reviewed" },
    };
}
