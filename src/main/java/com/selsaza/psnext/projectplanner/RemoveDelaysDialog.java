/*
 * Shows a dialog with two check boxes that, on OK, clears delays and removes gaps on the tasks and
 * assignments supplied by the caller's iterator. The constructor builds the layout through
 * getFieldData and registers the dialog as listener for its three buttons. actionPerformed then
 * runs the whole change as one undoable edit, with a full recalculation before and after it,
 * followed by a change notification. The constructor packs the dialog but does not show it, so the
 * caller must make it visible.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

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
 * This class pops up the dialog to remove delays
 */

public class RemoveDelaysDialog extends ExtJDialog implements ActionListener 
{
	public static ResourceBundle bundle = ExtResourceBundle.load("projectplanner.RemoveDelaysDialog");
	private Sandbox sandbox;
	/**
	 * Walked from the start on OK; it may yield Task and Assignment objects, and anything else is
	 * skipped.
	 */
	private ExtIterator taskIterator;
	
    private JPanel optionsPanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private ExtGridBagLayout gridBagLayout = new ExtGridBagLayout();
    private GridLayout buttonLayout = new GridLayout();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJCheckBox removeDelaysBox = new ExtJCheckBox();
    private ExtJCheckBox removeGapsBox = new ExtJCheckBox();

	public RemoveDelaysDialog(Sandbox sb, ExtIterator iter)
	{
		super(Client.getMainFrame(), bundle, "RemDelayGapTitle", true);
		setName("dlgRemoveDelays");
		sandbox = sb;
		taskIterator = iter;
		getFieldData();
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
		pack();
	}

	/**
	 * This method builds the dialog
	 */
	public void getFieldData()
	{
		getContentPane().setLayout(new BorderLayout());

		removeDelaysBox.setLocalizedText(bundle, "RemDelay");
		removeDelaysBox.setName("chkRemoveDelays");

		removeGapsBox.setLocalizedText(bundle, "RemGaps");
		removeGapsBox.setName("chkRemoveGaps");

		getContentPane().add(optionsPanel, BorderLayout.CENTER);
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
		optionsPanel.setLayout(gridBagLayout);

		okButton.setLocalizedText(bundle, "OK");
		cancelButton.setLocalizedText(bundle, "Cancel");
		helpButton.setLocalizedText(bundle, "Help");
		getRootPane().setDefaultButton(okButton);

		// GridLayout ignores the column count while its row count is nonzero (one by default), so
		// the three buttons sit in a single row, 12 pixels apart.
		buttonLayout.setColumns(2);
		buttonLayout.setHgap(12);

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

		optionsPanel.add(removeDelaysBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		optionsPanel.add(removeGapsBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		// Weight 1.0 lets this cell take the spare width, and the EAST anchor keeps the buttons at
		// its right edge.
		optionsPanel.add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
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
			// Recalculates before the edit starts so the changes below act on current schedule
			// values; the second refreshAll after the loop recomputes from the cleared values
			// before the edit is closed and listeners are notified.
			sandbox.getRecalculator().refreshAll();
			sandbox.getUndoManager().beginEdit("RemoveDelays", 101);
			
			// reset makes each OK pass start from the first item, whatever position the caller
			// left the iterator at.
			for (taskIterator.reset(); taskIterator.hasNext(); )
			{
				Object obj = taskIterator.next();
				
				if (obj instanceof Task)
				{
					Task baseObj = (Task) obj;
						
					// With neither box ticked, Task items are left untouched, and Assignment items
					// have their delay removed only when the delays box is ticked.
					if (removeDelaysBox.isSelected())
					{
						baseObj.setDelay(0L);		// clear up delays
						baseObj.setLevelingDelay(0L);
						// Both the plain and the leveling delay are zeroed before the task is
						// flagged as changed.
						baseObj.markModified();
					}

					if (removeGapsBox.isSelected())
					{
						baseObj.removeGaps();
						baseObj.markModified();
					}
				}
				else
				if (obj instanceof Assignment && removeDelaysBox.isSelected())
				{
					((Assignment) obj).removeDelay();
				}
			}

			sandbox.getRecalculator().refreshAll();
			sandbox.getUndoManager().endEdit();
			sandbox.getChangeNotifier().notifyChanged(this, 101);
			dispose();
		}
		else
		if (ae.getSource() == cancelButton) 
		{
			dispose();
		}
		else
		if (ae.getSource() == helpButton) 
		{
			openHelp("dlgRemoveDelaysGaps");
		}
	}
	
}
