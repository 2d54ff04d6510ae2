/*
 * Shows a dialog asking for a start number and an increment, then on OK gives every task of the
 * project a new task number as one undoable edit. The constructor builds the layout through
 * getFieldData, registers the dialog with its three buttons, then packs and shows it.
 * actionPerformed checks both numbers before touching any task. A bad entry raises an error
 * message and leaves the dialog open so the user can correct it.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * This class pops up the dialog to renumber tasks
 */

public class RenumberTasksDialog extends ExtJDialog implements ActionListener 
{
	public static ResourceBundle bundle = ExtResourceBundle.load("projectplanner.RenumberTasksDialog");
	
	private Sandbox sandbox;
	/**
	 * Source of the tasks renumbered on OK.
	 */
	private Project project;

    private JPanel optionsPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
	
	private ExtJLabel startLabel = new ExtJLabel();
	private ExtJTextField startField = new ExtJTextField();
	private ExtJLabel incrementLabel = new ExtJLabel();
	private ExtJTextField incrementField = new ExtJTextField();

	public RenumberTasksDialog(Sandbox sb, Project proj)
	{
		super(Client.getMainFrame(), bundle, "Renumber_Tasks", true);
		setName("dlgRenumberTasks");
		sandbox = sb;
		project = proj;
		getFieldData();
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		pack();
		show();
	}

	/**
	 * This method builds the dialog
	**/
	public void getFieldData()
	{
		startField.setName("tfStart");
		incrementField.setName("tfIncrement");

		getContentPane().setLayout(new BorderLayout());
		startLabel.setLocalizedText(bundle, "Start_number_");
		startLabel.setLabelFor(startField);
		// Both fields default to 1, giving the numbering 1, 2, 3 unless changed.
		startField.setText("1");
		incrementLabel.setLocalizedText(bundle, "Increment_by_");
		incrementLabel.setLabelFor(incrementField);
		incrementField.setText("1");
		getContentPane().add(optionsPanel, BorderLayout.CENTER);
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		optionsPanel.setLayout(gridBagLayout);

		okButton.setLocalizedText(bundle, "OK");
		cancelButton.setLocalizedText(bundle, "Cancel");
		helpButton.setLocalizedText(bundle, "Help");
		getRootPane().setDefaultButton(okButton);

		buttonLayout.setColumns(2);
		buttonLayout.setHgap(12);

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		optionsPanel.add(startLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		
		optionsPanel.add(startField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		optionsPanel.add(incrementLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		
		optionsPanel.add(incrementField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		// Spans both columns at the right; row 2 holds nothing, so GridBag gives it no height.
		optionsPanel.add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	}

	/**
	 * This method performs the action based on the button pressed
	**/
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == okButton) 
		{
			// One parser reads both fields in turn, so each value is copied out right after its
			// check passes.
			FieldIntegerData FiD = new FieldIntegerData();
			// Start must parse in full and be above zero; a value of 0 or below falls to the
			// start-number error.
			if (FiD.parsesFully(startField.getText(), null)
					&& FiD.intValue() > 0) 
			{
				int startNum = FiD.intValue();
				// Increment is checked only after start has passed, so at most one error message
				// shows per click.
				if (FiD.parsesFully(incrementField.getText(), null)
						&& FiD.intValue() > 0) 
				{
					int increment = FiD.intValue();
				
					// modify database

					sandbox.getUndoManager().beginEdit("Renumber_Tasks", 101);
					// Numbers follow the iterator's task order: start 10 and increment 5 give 10,
					// 15 and 20 to the first three tasks.
					int taskNumber = startNum;
					ExtIterator iter = project.taskIterator();

					for (iter.reset(); iter.hasNext(); ) 
					{
						// Assumes the project's task iterator yields only Task objects; each one
						// is flagged modified after its number changes.
						Task task = (Task)iter.next();
						task.setTaskNumber(taskNumber);
						task.markModified();
						taskNumber += increment;
					}

					// The edit is closed and listeners are notified only after every task is
					// numbered, and only then does the dialog close.
					sandbox.getUndoManager().endEdit();
					sandbox.getChangeNotifier().notifyChanged(this, 101);
					dispose();
				} 
				else
					MessageDialog.showError(bundle,"Bad_increment_number_", "dlgBadIncrNumber");
			} 
			else
				MessageDialog.showError(bundle,"Bad_start_number_", "dlgBadStartNumber");
		} 
		else
		if (ae.getSource() == cancelButton) 
		{
			// Cancel closes without any edit, leaving task numbers unchanged.
			dispose();
		} 
		else
		if (ae.getSource() == helpButton) 
		{
			openHelp("dlgRenumberTasks");
		}
	}
}
