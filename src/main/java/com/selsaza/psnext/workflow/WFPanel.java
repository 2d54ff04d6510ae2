package com.selsaza.psnext.workflow;

import java.awt.event.ActionEvent;

import javax.swing.JPanel;

/**
 * Base class for workflow editor panels: each one saves its own data and refreshes when the
 * selected node changes.
 */
public abstract class WFPanel extends JPanel implements WFPanelInterface {

	/**
	 * Save the panel data
	 */
	public abstract boolean save();
    
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public abstract void actionPerformed(ActionEvent e);
	
	/**
	 * Update the panel for the given node.
	 * 
	 * @param node
	 */
	public abstract void onNodeChanged(WorkFlowNode node);
}
