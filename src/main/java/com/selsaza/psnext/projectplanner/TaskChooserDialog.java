/*
 * A modal dialog that lists a project's tasks, filtered by criteria, in a TaskChooserGrid. OK
 * takes the first provider for the selected rows and keeps it when it is a Task. Close and OK both
 * dispose the dialog. The caller reads getChosenTask afterwards, which is null unless OK found a
 * Task.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TaskChooserDialog extends ExtJDialog implements ActionListener
{
	public static ResourceBundle bundle =
		ExtResourceBundle.forBaseName("projectplanner.TaskChooserDialog");
	
	private ExtJButton closeButton = new ExtJButton(bundle, "CloseBtn");
	private ExtJButton okButton = new ExtJButton(bundle, "OKBtn");
	private ExtJButton helpButton = new ExtJButton(bundle, "HelpBtn");
	private TaskChooserGrid chooserGrid;
	/**
	 * Stays null unless OK is pressed while the first selected provider is a Task.
	 */
	private Task chosenTask;
	
	public JPanel mainPanel = new JPanel();
	
	public TaskChooserDialog(Dialog owner, Sandbox sandbox, Project project, Criteria criteria)
	{
		super(owner, bundle, "ChooseTaskDlg", true);
		setup(sandbox, project, criteria);
	}

	
	private void setup(Sandbox sandbox, Project project, Criteria criteria)
	{
		setName("dlgTaskChooser");
		chosenTask = null;
		chooserGrid = new TaskChooserGrid(sandbox, project, criteria);
		chooserGrid.setSelectionMode(1, false, false);
		
		getFieldData();
		
		okButton.addActionListener(this);
		helpButton.addActionListener(this);
		closeButton.addActionListener(this);
	}
	
	public void getFieldData()
	{
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(mainPanel, BorderLayout.CENTER);
		
		mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		mainPanel.setLayout(new ExtGridBagLayout());
		
		// Uses a fixed 400 by 400 size instead of pack.
		this.setSize(400, 400);
		
		// The grid spans five rows of column 0, and the buttons stack in rows 2 to 4 of column 1.
		mainPanel.add(this.chooserGrid, new GridBagConstraints(0, 0, 1, 5, 1.0, 1.0
				, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(okButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(closeButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(helpButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
				, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
	}
	
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource().equals(okButton))
		{
			FieldGridDataModel model = (FieldGridDataModel) this.chooserGrid.getDataModel();
			int[] rows = this.chooserGrid.getSelectedRows(true);
			// Only the first provider returned is used; if it is not a Task, chosenTask keeps its
			// earlier value.
			ExtIterator i = model.getProviders(rows, true);
			i.reset();
			if (i.hasNext())
			{
				Object o = i.next();
				if (o instanceof Task)
				{
					this.chosenTask = (Task) o;
				}
			}
			
			// The dialog closes after OK even when no task was chosen.
			dispose();
		}
		if (e.getSource().equals(closeButton))
		{
			dispose();
		}
		else if (e.getSource().equals(helpButton))
		{
			openHelp("dlgChooseTask");
		}
	}
	
	/**
	 * Meant to be read once the dialog has closed; it returns null when no task was chosen.
	 */
	public Task getChosenTask()
	{
		return this.chosenTask;
	}
}
