/*
 * A project view that forwards the sandbox and the parent delegator to ProjectView together with
 * 32768L.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.ProjectView;
import com.selsaza.psnext.util.ExtActionDelegator;

public class PortfolioProjectView extends ProjectView
{
    /**
     * Constructor
     */
    public PortfolioProjectView(Sandbox sb, ExtActionDelegator parent)
    {
        super(sb, parent, 32768L);
    }
}
