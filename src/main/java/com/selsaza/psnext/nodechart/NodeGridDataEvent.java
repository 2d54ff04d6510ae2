/*
 * Reports a change to a NodeGrid's nodes or links; type is 1 for an added node and 2 for links or
 * moves.
 */
package com.selsaza.psnext.nodechart;

import java.util.EventObject;

public class NodeGridDataEvent extends EventObject
{
    public int type;

    public NodeGridDataEvent(Object obj, int i)
    {
        super(obj);
        type = i;
    }
}
