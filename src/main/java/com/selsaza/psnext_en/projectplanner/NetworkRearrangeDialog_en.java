/*
 * Supplies the rearrange dialog's scope choices, from all or selected nodes to nodes meeting a
 * filter, plus its DoByPredSucc and DoByWP choices, all resolved by key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NetworkRearrangeDialog.
 */
public class NetworkRearrangeDialog_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Keys with leading underscores such as _All_nodes must be requested with the underscore,
     * since lookup matches the whole string.
     */
    static final Object[][] contents = {
        { "Cancel", "Cancel" },
        { "DoByPredSucc", "Do By Pred Succ" },
        { "DoByWP", "Do By WP" },
        { "Help", "Help" },
        { "Nodes_that_meet_filter_", "Nodes that meet filter" },
        { "Nodes_that_meet_the_acti_ve", "Nodes that meet the acti ve" },
        { "OK", "OK" },
        { "Rearrange_nodes", "Rearrange nodes" },
        { "Rearrange_nodes_by_", "Rearrange nodes by" },
        { "_All_nodes", "All nodes" },
        { "_Selected_nodes", "Selected nodes" },
    };
}
