/*
 * English strings for fulfilling soft assignments; the caption's key ends in an underscore,
 * Fulfill_, which callers must match exactly.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.FulfillAction.
 */
public class FulfillAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Fulfill_", "Fulfill" },
        { "Fulfill_soft_assignments", "Fulfill soft assignments" },
    };
}
