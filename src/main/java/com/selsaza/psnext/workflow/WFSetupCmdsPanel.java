/*
 * Shows the workflow item's default action commands by placing a WFActionCmdsPanel in the centre
 * of a BorderLayout. save delegates to that inner panel. actionPerformed and onNodeChanged do
 * nothing, so the panel does not follow node selection.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class WFSetupCmdsPanel extends WFPanel {

    public static ResourceBundle bundle = ExtResourceBundle.getBundle("workflow.WFSetupCmdsPanel");
    public static final String labelInitialCommands = bundle.getString("Initial_Commands");
    private WFActionCmdsPanel actionCmdsPanel;
    
    public WFSetupCmdsPanel(Component parent, WFStateTreePanel statePanel,
            Sandbox sandbox, WorkFlowItem wfItem, int mode, boolean fullReadOnly) {
    	super();
    	// Any Throwable from building the inner panel or the layout is reported through
    	// ErrorProcessing and not rethrown, so the constructor always returns.
    	try {
            actionCmdsPanel = new WFActionCmdsPanel(parent, sandbox, wfItem.getDefaultAction(), fullReadOnly);
    		initComponents();
            validate();
            repaint();
    	} catch (Throwable t) {
    		ErrorProcessing.report(t);
    	}
    }
    
    private void initComponents() throws Exception {
    	setName("panelWFSetupCmds");
    	// Runs only after actionCmdsPanel has been created, since it reads the inner panel's grid.
    	actionCmdsPanel.getGrid().setGridName("gridlWFSetupCmds");
        setLayout(new BorderLayout());
        add(actionCmdsPanel, BorderLayout.CENTER);
    }

	/**
	 * Stop editing and save the commands
	 */
	@Override
	public boolean save() {
		return actionCmdsPanel.save();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void onNodeChanged(WorkFlowNode node) {
	}

}
