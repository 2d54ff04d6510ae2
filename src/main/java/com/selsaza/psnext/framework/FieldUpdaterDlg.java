/*
 * Modal dialog for editing a list of field updaters through a FieldUpdaterPanel, with a toolbar
 * above it and an OK, Cancel and Help row below. It works on copies made with the FieldUpdater
 * copy constructor. OK first removes invalid updaters, then sets confirmed and closes, while
 * Cancel only closes. Callers read isConfirmed and the updaters field once it closes.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.setup.FieldUpdaterPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;

public class FieldUpdaterDlg extends ExtJDialog
{
	/**
	 * The title and the OK, Cancel and Help button texts are looked up in this bundle.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("framework.FieldUpdaterDlg");
	/**
	 * The working copies; the panel is given this same vector and edits it in place.
	 */
	public Vector updaters;
	/**
	 * Set only by the OK button, so closing any other way leaves it false.
	 */
	public boolean confirmed;
	
	private ExtJToolBar toolBar = new ExtJToolBar();
	private FieldUpdaterPanel panel;

	public FieldUpdaterDlg(Sandbox sandbox, Vector source, FieldListProvider targetFlp, FieldListProvider sourceFlp, boolean equalGlobalPlan)
	{
		super (Client.getMainFrame(), resources, "Title", true);
		
		// copy so that cancelling leaves the given updaters unchanged
		updaters = new Vector();
		Iterator iter = source.iterator();
		while (iter.hasNext())
			updaters.add(new FieldUpdater((FieldUpdater)iter.next()));

		confirmed = false;
		
		try {
			getContentPane().setLayout(new BorderLayout());
			
			toolBar.addSeparator();
			toolBar.setRequestFocusEnabled(false);
			toolBar.setBorderPainted(false);
			toolBar.setFloatable(false);			

			panel = new FieldUpdaterPanel(sandbox, updaters, targetFlp, sourceFlp, equalGlobalPlan);
			// The panel installs its actions on the toolbar; the other targets are null.
			panel.installActions(null, toolBar, null, null, null);
			
			ExtJButton cancelButton = new ExtJButton();
			ExtJButton okButton = new ExtJButton();
			ExtJButton helpButton = new ExtJButton();
			JPanel southPane = new JPanel();

			cancelButton.setBundleText(resources, "Cancel");
			okButton.setBundleText(resources, "OK");
			helpButton.setBundleText(resources, "Help");
			
			cancelButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				});
			
			okButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						// Invalid updaters are removed before confirming, so a confirmed list
						// holds only the ones the panel keeps.
						getPanel(FieldUpdaterDlg.this).removeInvalidUpdaters();
						confirmed = true;
						dispose();
					}
				});
			
			helpButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						openHelp("dlgFieldsToUpdateDuringLink");
					}
				});
			
			southPane.setLayout(new ExtGridBagLayout());

			getContentPane().add(southPane, "South");

			southPane.add(okButton,
				new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			southPane.add(cancelButton,
				new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			southPane.add(helpButton,
				new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			
			getRootPane().setDefaultButton(okButton);
			
			getContentPane().add(toolBar, "North");
			getContentPane().add(panel, "Center");
			getContentPane().add(southPane, "South");
		}
		catch (Exception e) {
			// A layout error is reported, but the dialog is still sized and built with whatever
			// parts were added.
			ErrorProcessing.reportWithContext(e, "Initialization error in FieldUpdaterDlg");
		}

		if (equalGlobalPlan)
			setSize(500, 300);
		else
			setSize(300, 300);
	}

	public FieldUpdaterDlg(Sandbox sandbox, Vector source, FieldListProvider targetFlp)
	{
		// Uses the sandbox's global provider as the source field list, with equalGlobalPlan false.
		this(sandbox, source, targetFlp, sandbox.getGlobalProvider(), false);
	}


	public boolean isConfirmed()
	{
		return confirmed;
	}
	
	/**
	 * Static accessor the OK listener uses to reach the private panel.
	 */
	public static FieldUpdaterPanel getPanel(FieldUpdaterDlg dlg)
	{
		return (dlg.panel);
	}
}
