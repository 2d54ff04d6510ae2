package com.selsaza.psnext.reports;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.NodeView;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNetworkView;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.util.List;

/**
 * This is a workflow view with support for receiving user option changes.
 *
 */
public class ReportWorkflowView extends WorkFlowNetworkView implements ActiveItemPreferenceListProvider
{
    /**
     * Constructor
     * @param        sandbox       the sandbox
     * @param        item          the item
     * @param        node          the node
     * @param        assignees     the assignees
     */
    public ReportWorkflowView(Sandbox sandbox, WorkFlowItem item, WorkFlowNode node, List assignees)
    {
        // The view is passed null for both of the middle arguments and true for the flag.
        super(sandbox, item, null, null, true, node, assignees);
    }

    /**
     * Add this view to the active Preference List Provider list
     */
    @Override
    public void addNotify()
    {
        // The view registers after the superclass finishes addNotify and unregisters before
        // removeNotify, so it is listed as a provider only while it is displayable.
        super.addNotify();
        ((NodeView)this).sandbox.getActiveItemPreferenceListProviders().add(this);
    }

    /**
     * Remove this view from the active Preference List Provider list
     */
    @Override
    public void removeNotify()
    {
        ((NodeView)this).sandbox.getActiveItemPreferenceListProviders().remove(this);
        super.removeNotify();
    }
}
