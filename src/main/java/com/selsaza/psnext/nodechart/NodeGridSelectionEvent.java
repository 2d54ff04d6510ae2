/*
 * Carries a NodeGrid selection change: the grid as source, the type (NodeGrid always passes 1),
 * and the selected node or null.
 */
package com.selsaza.psnext.nodechart;

import java.util.EventObject;

public class NodeGridSelectionEvent extends EventObject
{
    public int type;
    public Node node;

    public NodeGridSelectionEvent(Object obj, int i, Node fn)
    {
        super(obj);
        type = i;
        node = fn;
    }
}
