package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class WFActionPanel extends WFPanel
{
	/** The resource bundle for this panel */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("workflow.WFActionPanel");

	/** The workflow actions frame/panel title in menus */
	public static final String actionLabel = resourceBundle.getString("Action");

	private ExtJTabbedPane	tabbedPane;
	private WFActionPropsPanel	propsPanel;
	private WFActionCmdsPanel	cmdsPanel;

	/**
	 * Constructor.
	 *
	 * @param root - Component - passed on to the sub panels
	 * @param sandbox - Sandbox - passed on to the sub panels
	 * @param commandList - CommandListProvider - provider of the selectable commands
	 * @param conditionIndex
	 * @param stateTree - WFStateTreePanel
	 * @param readOnly - boolean - if readonly, nothing can be edited
	 */
	public WFActionPanel(Component root, Sandbox sandbox, WFActionCmdInfo.CommandListProvider commandList, int conditionIndex, WFStateTreePanel stateTree, boolean readOnly)
	{
		super();
		// Failures while building are reported, not thrown, and the panel is still returned.
		try
		{
			tabbedPane = new ExtJTabbedPane();
			propsPanel = new WFActionPropsPanel(root, sandbox, conditionIndex, stateTree, readOnly);
			cmdsPanel = new WFActionCmdsPanel(root, sandbox, commandList, readOnly);

			// Needs tabbedPane and both sub panels to be created first.
			initLayout();
			validate();
			repaint();
		}
		catch (Throwable exception)
		{
			ErrorProcessing.report(exception);
		}
	}

	
	/**
	 * Lays out the tabbed pane. This method is called from
	 * the constructor.
	 */
	private void initLayout() throws Exception
	{
		setLayout(new BorderLayout());
		this.setName("panelWFAction");
		tabbedPane.setName("tbpWFAction");
		
		// Tab order: properties first, commands second.
		tabbedPane.addBundleTab(resourceBundle, "Button_Properties", propsPanel);
		tabbedPane.addBundleTab(resourceBundle, "Commands", cmdsPanel);
		
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	
	/**
	 * Sets an action to display in both sub panels.
	 *
	 * @param action WorkFlowAction to display
	 */
	public void setAction(WorkFlowAction action)
	{
		propsPanel.setAction(action);
		cmdsPanel.setCommandListProvider(action);
	}

	
	/**
	 * Saves the commands and validates the properties of the current action.
	 */
	@Override
	public boolean save()
	{
		// Commands are saved first; if that fails, the properties are not validated and false is
		// returned.
		return  cmdsPanel.save() && propsPanel.validateInput();
	}

	/**
	 * Events and node changes are ignored by this panel.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	@Override
	public void onNodeChanged(WorkFlowNode newNode)
	{
	}

}
