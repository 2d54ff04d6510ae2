/*
 * A task Gantt view that passes 32768L to TaskGanttView and then sets viewType to the same value.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.util.ExtActionDelegator;

public class PortfolioGanttView extends TaskGanttView
{
    /**
     * Constructor
     */
    public PortfolioGanttView(Sandbox sb, ExtActionDelegator parent)
    {
        super(sb, parent, 32768L);
        viewType = 32768L;
    }
}
