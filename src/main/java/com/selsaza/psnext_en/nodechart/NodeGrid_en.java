/*
 * Holds the two English error messages for moving a node in the node grid: one for moving it off
 * the grid, one for moving it onto another node.
 */
package com.selsaza.psnext_en.nodechart;

import java.util.ListResourceBundle;

/**
 * English strings of nodechart.NodeGrid.
 */
public class NodeGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "NoMoveOffGridMsg", "A node cannot be moved off the grid." },
        { "NoMoveOnOthersMsg", "A node cannot be moved onto another node." },
    };
}
