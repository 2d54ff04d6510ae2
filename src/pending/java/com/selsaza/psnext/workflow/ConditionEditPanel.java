package com.selsaza.psnext.workflow;

/**
 * Grid panel for conditions that does nothing when the node changes.
 */
public class ConditionEditPanel extends WFGridPanel {

	/**
	 * Empty override; the inherited node-change handling is replaced by a no-op.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public void onNodeChanged(WorkFlowNode node) {
			// Nothing to do in this class.		
	}

}
