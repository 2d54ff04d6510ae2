/*
 * English caption and tooltip for rearranging nodes; both keys give the same text, so the tooltip
 * adds no detail beyond the caption.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.RearrangeAction.
 */
public class RearrangeAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Rearrange_nodes", "Rearrange nodes" },
        { "Rearrange_nodes_Tip", "Rearrange nodes" },
    };
}
