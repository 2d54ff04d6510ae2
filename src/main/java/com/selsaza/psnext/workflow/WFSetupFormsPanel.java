/*
 * Reuses WFStateFormsPanel to edit default form access for a workflow item. The superclass is
 * built with a null node, the panel and grid are named, and the item's form node is loaded once
 * through super.onNodeChanged. The empty onNodeChanged override keeps later node selections from
 * replacing that content.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.util.ResourceBundle;

public class WFSetupFormsPanel extends WFStateFormsPanel {

	public static ResourceBundle bundle = ExtResourceBundle.getBundle("workflow.WFSetupFormsPanel");
	public static final String labelDefaultFormAccess = bundle.getString("Default_Form_Access"); 
	
    /**
     * Subclass Contructor
     */
    public WFSetupFormsPanel(Component parent, WFStateTreePanel statePanel,
    		Sandbox sandbox, WorkFlowItem wfItem, int mode, boolean fullReadOnly) {

    	// formsGrid is read right after this call, so the superclass constructor must have created
    	// it even with a null node.
    	super(parent, statePanel, sandbox, null, mode, fullReadOnly);

		setName("panelWFSetupForms");
		formsGrid.setGridName("gridWFSetupForms");
    	super.onNodeChanged(wfItem.getFormNode());
    }
    
    @Override
    public void onNodeChanged(WorkFlowNode node) {
    }

}
