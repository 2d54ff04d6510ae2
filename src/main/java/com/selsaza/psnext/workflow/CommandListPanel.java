package com.selsaza.psnext.workflow;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJPanel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.EventListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * This panel may be used to edit or view a command list, with a tooltip
 * field shown below the list.
 */
public class CommandListPanel extends ExtJPanel {
	/** Resource bundle */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("workflow.CommandListPanel");
	/**
	 * Created in the constructor before initLayout, which adds it to the centre of this panel;
	 * every public method delegates to it.
	 */
	private WFActionCmdsPanel cmdsPanel;
	private ExtJLabel tooltipLabel = new ExtJLabel();
	private ExtJTextField tooltipField = new ExtJTextField();
	/**
	 * Taken from the provider at construction and replaced by setProvider, so the tooltip
	 * edits the current provider's list.
	 */
	private WFActionCmdInfo.CommandInfoList commandInfoList;

	/**
	 * Construct this command list panel using the given parameters.
	 * 
	 * @param parent The parent component to be used to parent any dialogs
	 * created by the edit dialog.
	 * @param provider A data provider with the data to be presented on new
	 * command list panel
	 * @param readOnly Specify true to make this panel read only.
	 * @param enableRefresh Passed on to the commands panel.
	 */
	public CommandListPanel(Component parent, Sandbox sandbox, WFActionCmdInfo.CommandListProvider provider, boolean readOnly, boolean enableRefresh) {
		 // Must be built before initLayout runs, since the layout adds this panel and reads the
		 // tooltip from commandInfoList.
		 cmdsPanel = new WFActionCmdsPanel(parent, sandbox, provider, readOnly, enableRefresh);
		 commandInfoList = provider.getCommandList();
		initLayout();
		// Lays out the children added by initLayout so the panel shows correctly without waiting
		// for a later layout pass.
		validate();
		repaint();
	}

	/**
	 * Construct this command list panel using the given parameters, with
	 * refresh disabled.
	 * 
	 * @param parent The parent component to be used to parent any dialogs
	 * created by the edit dialog.
	 * @param provider A data provider with the data to be presented on new
	 * command list panel.
	 * @param readOnly Specify true to make this panel read only.
	 */
	public CommandListPanel(Component parent, Sandbox sandbox, WFActionCmdInfo.CommandListProvider provider, boolean readOnly) {
				this(parent, sandbox, provider, readOnly, false);
	}
	
	/**
	 * Add the given listener to the commands panel. 
	 * 
	 * @param listener The listener to add.
	 */
	public void addListener(EventListener listener)
	{
		cmdsPanel.addListener(listener);
	}
	

	/**
	 * Lay out the commands panel with the tooltip field below it.
	 */
	private void initLayout() {
		setLayout(new BorderLayout());

		add(cmdsPanel, BorderLayout.CENTER);
		
		// The label text comes from the "Tooltip" key of this panel's bundle.
		tooltipLabel.setBundleText(bundle,"Tooltip");
		tooltipField.setName("tfTooltip");
        tooltipLabel.setLabelFor(tooltipField);
        // The tooltip field starts with the list's name; save writes the edited text back as that
        // name.
        tooltipField.setText(commandInfoList.getName());
        
        JPanel tooltipPanel = new JPanel();
        tooltipPanel.setLayout(new BorderLayout());
        tooltipPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
        tooltipPanel.add(tooltipLabel, BorderLayout.WEST);
        tooltipPanel.add(tooltipField, BorderLayout.CENTER);
        add(tooltipPanel, BorderLayout.SOUTH);

	}
	
	/**
	 * Store the tooltip and save the command list of this panel
	 * 
	 * @return Returns true if data is saved successfully, false otherwise.
	 */
	public boolean save()
	{
		// The name is stored before the commands are saved, so it is kept even when cmdsPanel.save
		// reports failure.
		commandInfoList.setName(tooltipField.getText());
		return cmdsPanel.save();
	}
	
	/**
	 * Update this panel to present a new set of lists using the given
	 * provider.
	 * 
	 * @param provider A provider for the command lists
	 */
	public void setProvider(WFActionCmdInfo.CommandListProvider provider)
	{
		// The commands panel, commandInfoList and the tooltip field all switch to the new provider.
		cmdsPanel.setCommandListProvider(provider);
		commandInfoList = provider.getCommandList();
		tooltipField.setText(commandInfoList.getName());
	}
	
	/**
	 * Set the read only state for this panel to the given value
	 * 
	 * @param readOnly Specify true to put panel in read only mode. Otherwise
	 * specify false to allow command list changes.
	 */
	public void setReadOnly(boolean readOnly)
	{
		cmdsPanel.setReadOnly(readOnly);
		
	}
}
