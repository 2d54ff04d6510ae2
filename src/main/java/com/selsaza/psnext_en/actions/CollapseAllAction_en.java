/*
 * English menu text; the value Co&llapse All keeps its ampersand, which this bundle returns
 * unchanged for the caller to interpret.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.CollapseAllAction.
 */
public class CollapseAllAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Co_llapse_All", "Co&llapse All" },
        { "Collapse_all_rows", "Collapse all rows" },
    };
}
