/*
 * Modal-style editor for a list of validator conditions that works on copies of the conditions
 * given to it. The copies are shown in a ConditionEditPanel grid; OK saves the grid and marks the
 * dialog confirmed, while Cancel just closes it. After the dialog closes, callers check
 * getFieldData and then take getConditions.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/*******************************************************************************
 * Dialog used to edit a list of validator conditions
 ******************************************************************************/

public class ConditionListEditDlg extends ExtJDialog {
	
	private static final long serialVersionUID = 1L;

	/** Resource Bundle */
	public static ResourceBundle bundle = ExtResourceBundle
			.forBaseName("workflow.ConditionListEditDlg");

	/**
	 * Working copies edited by the grid; the caller's list is not touched.
	 */
	private List<WFActionCondition> conditions = new ArrayList<WFActionCondition>();

	/** The panel holding the condition grid */
	private ConditionEditPanel editPanel;

	/** dialog confirmed flag - set to true when OK button clicked */
	private boolean confirmed;

	/** Constructor */
	public ConditionListEditDlg(Sandbox sandbox, List<WFActionCondition> conditions, int index) {
		super(Client.getMainFrame(), bundle, "Validator_List_Edit", true);

		// Each condition is copied so that edits made in the grid are discarded on Cancel.
		for (WFActionCondition cmd : conditions) {
			this.conditions.add(new WFActionCondition(cmd));
		}
		confirmed = false; // will be true when OK's pressed

		try {
			getContentPane().setLayout(new BorderLayout());

			// The panel receives this dialog as parent and the same working list it edits.
			editPanel = new ConditionEditPanel(this, sandbox, this.conditions, index);

			ExtJButton cancelButton = new ExtJButton();
			ExtJButton okButton = new ExtJButton();
			ExtJButton helpButton = new ExtJButton();
			JPanel buttonPanel = new JPanel();

			cancelButton.setBundleText(bundle, "Cancel");
			okButton.setBundleText(bundle, "OK");
			helpButton.setBundleText(bundle, "Help");

			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});

			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The grid is saved before confirming, so getConditions holds the edited
					// values when getFieldData is true.
					editPanel.save();
					confirmed = true;
					dispose();
				}
			});

			helpButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					openHelp("dlgCommandValidator");
				}
			});

			buttonPanel.setLayout(new ExtGridBagLayout());
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.add(okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
			buttonPanel.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

			getRootPane().setDefaultButton(okButton);
			getContentPane().add(editPanel, BorderLayout.CENTER);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in FieldUpdaterDlg"); //$NON-NLS-1$
		}
		setSize(500, 700);
	}

	/**
	 * Return a flag from the OK operation.
	 * 
	 * @return true if OK was pressed
	 */
	public boolean getFieldData() {
		// False unless OK was pressed; closing or cancelling leaves it false.
		return confirmed;
	}

	public List<WFActionCondition> getConditions() {
		// Returns the working list itself, not a copy.
		return conditions;
	}
	

}
