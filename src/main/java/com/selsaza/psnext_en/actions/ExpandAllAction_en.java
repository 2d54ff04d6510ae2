/*
 * English text for two keys; Ex&pand All keeps its ampersand in the value, and the bundle does not
 * strip it.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.ExpandAllAction.
 */
public class ExpandAllAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Ex_pand_All", "Ex&pand All" },
        { "Expand_all_rows", "Expand all rows" },
    };
}
