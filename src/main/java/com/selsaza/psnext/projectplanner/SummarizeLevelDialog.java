/*
 * Lets the user pick an outline level from 0 to 10, then walks a task iterator and sets expansion
 * through an outliner. Tasks above the chosen level are collapsed, tasks at the level are
 * expanded, and deeper tasks are left as they are. All of these changes are grouped into a single
 * undo edit. When no outliner or iterator is passed in, it uses a DefaultOutliner and the task
 * list iterator of the project with the given id.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.DefaultOutliner;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Outliner;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class SummarizeLevelDialog extends ExtJDialog implements ActionListener
{
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName(
            "projectplanner.SummarizeLevelDialog");
	private Outliner outliner;
	private Sandbox sandbox;
	private ExtIterator iterator;
	private ExtJComboBox levelCombo = new ExtJComboBox();
    private JPanel mainPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();


	public SummarizeLevelDialog(Sandbox sandbox, Outliner outliner, ExtIterator iterator, long projectId)
	{
		super(Client.getMainFrame(), bundle, "Summarize_at_Level", true);
		this.sandbox = sandbox;
		// A null outliner falls back to a DefaultOutliner.
		this.outliner = outliner == null ? new DefaultOutliner() : outliner;
		// A null iterator falls back to the task list of the project with projectId.
		this.iterator = iterator == null ? sandbox.getProjectById(projectId).getTaskListIterator() : iterator;

		getFieldData();

		// Populate the combo box with levels.
		Vector vec = new Vector(11);
		// Index i holds Integer i, so the selected index equals the chosen level.
		for (int i = 0; i < 11; i++)
		{
			vec.addElement(new Integer(i));
		}
		levelCombo.setBundle(bundle, "cbLevel");
		DefaultComboBoxModel model = new DefaultComboBoxModel(vec);
		levelCombo.setModel(model);

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		pack();
		show();
	}

    public void getFieldData()
    {
        this.getContentPane().setLayout(new BorderLayout());
        this.getContentPane().add(mainPanel, BorderLayout.CENTER);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        mainPanel.setLayout(mainLayout);

        okButton.setBundleText( bundle, "OK" );
        cancelButton.setBundleText( bundle, "Cancel" );
        helpButton.setBundleText( bundle, "Help" );

        this.getRootPane().setDefaultButton(okButton);
        buttonLayout.setColumns(2);
        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);


		mainPanel.add(levelCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		mainPanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    }

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{
			// The begin and end calls bracket the loop so that all expansion changes are undone as
			// one step.
			sandbox.getUndoManager().beginEdit("Summarize_At_Level", 101);
			// Example: choosing 2 collapses tasks at levels 0 and 1 and expands tasks at level 2.
			int level = levelCombo.getSelectedIndex();
			iterator.reset();
			while(iterator.hasNext())
			{
				Object taskObject = null;
				// Reads the object at the current position before calling next, so each pass
				// handles the current element and then advances.
				if (iterator instanceof Outliner.ObjectProvider)
				{
					taskObject = ((Outliner.ObjectProvider)iterator).getObject();
				}
				else
				{
					taskObject = iterator.getCurrent();
				}
				if (taskObject != null)
				{
					int objectLevel = outliner.getLevelOf(taskObject);
					if (objectLevel < level)
						outliner.setExpanded(taskObject, false);
					else if (objectLevel == level)
						outliner.setExpanded(taskObject, true);
				}
				iterator.next();
			}
			sandbox.getUndoManager().endEdit();
			// Notifies the listener only after the edit is closed, then dismisses the dialog.
			sandbox.getMessageListener().onMessage(this, 101);
			dispose();
		}
		else if (e.getSource() == cancelButton)
		{
			dispose();
		}
		else if (e.getSource() == helpButton)
		{
			openHelp("dlgSummarizeAtLevel");
		}
	}
}
