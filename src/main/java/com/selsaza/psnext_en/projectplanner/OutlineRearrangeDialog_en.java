/*
 * Gives the outline rearrange dialog its title, buttons, lowest level option, horizontal and
 * vertical spread choices and project node checkbox, each resolved by key from the getContents
 * table.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.OutlineRearrangeDialog.
 */
public class OutlineRearrangeDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "Help", "Help" },
        { "Rearrange_lowest_level_", "Rearrange lowest level" },
        { "Rearrange_nodes", "Rearrange nodes" },
        { "Spread_horizontally_beneath", "Spread horizontally beneath" },
        { "Spread_vertically_beneath", "Spread vertically beneath" },
        { "_Include_project_node", "Include project node" },
    };
}
