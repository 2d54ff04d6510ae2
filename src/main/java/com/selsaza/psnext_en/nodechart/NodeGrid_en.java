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
        { "NoMoveOffGridMsg", "No Move Off Grid Msg" },
        { "NoMoveOnOthersMsg", "No Move On Others Msg" },
    };
}
