package com.selsaza.psnext.nodechart;

/**
 * The node grid of workflow diagrams (states and the actions between them).
 */
public class WorkFlowNodeGrid extends NodeGrid
{
    public static final long serialVersionUID = 1L;

    public WorkFlowNodeGrid()
    {
        super();
    }
}
