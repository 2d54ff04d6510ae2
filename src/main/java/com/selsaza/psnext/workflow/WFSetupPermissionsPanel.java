/*
 * Reuses WFStatePermissionsPanel to edit default permissions for a workflow item. Unlike the forms
 * variant, it hands wfItem and roleCategory straight to the superclass, then names the panel and
 * loads the item's form node once through super.onNodeChanged. The empty onNodeChanged override
 * ignores later node selections.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.util.ResourceBundle;

public class WFSetupPermissionsPanel extends WFStatePermissionsPanel {

	public static ResourceBundle bundle = ExtResourceBundle.getBundle("workflow.WFSetupPermissionsPanel");
	public static final String labelDefaultPermissions = bundle.getString("Default_Permissions"); 
	
    /**
     * Subclass Contructor
     */
    public WFSetupPermissionsPanel(Component component, WFStateTreePanel statePanel,
            Sandbox startSandbox, WorkFlowItem wfItem, int roleCategory, boolean fullReadOnly)
    {
        super(component, statePanel, startSandbox, wfItem, roleCategory, fullReadOnly);

		setName("panelWFSetupPermissions");
    	super.onNodeChanged(wfItem.getFormNode());
    }
    
    @Override
    public void onNodeChanged(WorkFlowNode node) {
    }

}
