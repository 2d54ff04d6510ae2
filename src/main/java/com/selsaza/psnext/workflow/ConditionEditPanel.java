package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;

import java.awt.Component;
import java.util.List;

/**
 * Grid panel for conditions that does nothing when the node changes.
 */
public class ConditionEditPanel extends WFGridPanel {

	/**
	 * Empty override; the inherited node-change handling is replaced by a no-op.
	 */
	private static final long serialVersionUID = 1L;

	public ConditionEditPanel(Component parent, Sandbox sandbox, List<WFActionCondition> conditions, int index) {
		// The row index is passed through to the grid; the trailing 0 is passed as given.
		this(new WFActionPropsPanel.WFActionConditionGrid(parent, sandbox, conditions, index, 0));
	}

	private ConditionEditPanel(WFActionPropsPanel.WFActionConditionGrid wfactionconditiongrid)
	{
		// The grid supplies the sandbox, its rows and its condition index to the base panel,
		// as well as itself (as WFActionPropsPanel.WFActionConditionGridPanel does).
		super(wfactionconditiongrid.sandbox, wfactionconditiongrid.getRows(), wfactionconditiongrid.conditionIndex, wfactionconditiongrid);
	}

	@Override
	public void onNodeChanged(WorkFlowNode node) {
			// Nothing to do in this class.		
	}

}
