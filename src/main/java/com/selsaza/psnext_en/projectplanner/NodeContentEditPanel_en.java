/*
 * Labels the node content panel's add, remove and replace actions, its font, width and height
 * controls, and a percentage error message; the bundle reads the pairs from getContents and looks
 * them up by key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NodeContentEditPanel.
 */
public class NodeContentEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Add_after_", "Add after" },
        { "Add_before_", "Add before" },
        { "Bad_percentage_value_Please", "Bad percentage value Please" },
        { "Font", "Font" },
        { "Node_width", "Node width" },
        { "Percent_of_node_height_", "Percent of node height" },
        { "_Category_", "Category" },
        { "_Remove", "Remove" },
        { "_Replace_", "Replace" },
    };
}
