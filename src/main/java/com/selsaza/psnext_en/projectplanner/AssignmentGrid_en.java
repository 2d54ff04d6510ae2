package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.AssignmentGrid.
 */
public class AssignmentGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "HasActMsg", "Has Act Msg" },
        { "HasBaseMsg", "Has Base Msg" },
        { "NoRightDelActMsg", "No Right Del Act Msg" },
        { "NoRightDelBaseMsg", "No Right Del Base Msg" },
    };
}
