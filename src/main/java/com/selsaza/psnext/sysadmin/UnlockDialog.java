/*
 * Modal dialog that shows lists of lockable objects in up to five tabs (projects, resources, cost
 * items, users, others), with one UnlockGrid per non-empty list, and records whether the user
 * pressed Unlock. The select-all button toggles the flags of whichever grid's tab is current, and
 * stateChanged keeps that current grid up to date. isConfirmed reports the outcome after the
 * dialog is disposed.
 */
package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UnlockDialog extends ExtJDialog implements ActionListener, ChangeListener
{
	/**
	 * Supplies the button and tab labels. The title comes from the bundle passed to the
	 * constructor instead.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("sysadmin.UnlockDialog");

	private boolean confirmed;
	public JPanel buttonPanel = new JPanel();
	public GridLayout buttonLayout = new GridLayout();
	public ExtJButton selectAllButton = new ExtJButton();
	public ExtJButton unlockButton = new ExtJButton();
	public ExtJButton cancelButton = new ExtJButton();
	public ExtJButton helpButton = new ExtJButton();
	public JPanel contentPanel = new JPanel();
	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
  	private UnlockGrid projectGrid = null;
  	private UnlockGrid resourceGrid = null;
  	private UnlockGrid costItemGrid = null;
  	private UnlockGrid userGrid = null;
  	private UnlockGrid otherGrid = null;
  	private UnlockGrid selectedGrid = null;

	public UnlockDialog(ResourceBundle bundle, String messageBundleKey,
		Object[] messageBundleArgs, ArrayList projList, ArrayList resList,
		ArrayList costList, ArrayList userList, ArrayList otherList)
	{
		super(Client.getBaseFrame(), true, true);
		this.setName("dlgUnlock");

		initialize(bundle, messageBundleKey, messageBundleArgs, projList, resList, costList, userList, otherList);
	}


	private void initialize(ResourceBundle bundle, String messageBundleKey,
		Object[] messageBundleArgs, ArrayList projList, ArrayList resList,
		ArrayList costList, ArrayList userList, ArrayList otherList)
	{
		// Starts unconfirmed, so closing by Cancel or by the window leaves isConfirmed false.
		confirmed = false;

		// A null or empty list produces no grid, and the matching tab is later skipped.
		if (projList != null && !projList.isEmpty())
			projectGrid = new UnlockGrid (projList);
      	if (resList != null && !resList.isEmpty())
    		resourceGrid = new UnlockGrid (resList);
      	if (costList != null && !costList.isEmpty())
    		costItemGrid = new UnlockGrid (costList);
      	if (userList != null && !userList.isEmpty())
    		userGrid = new UnlockGrid (userList);
      	if (otherList != null && !otherList.isEmpty())
    		otherGrid = new UnlockGrid (otherList);

		setBundleTitle(
			bundle,
			messageBundleKey,
			messageBundleArgs);

		// Must run after the grids are built, because it adds a tab only for each non-null grid.
		getFieldData();

		enableUnlockButton();

		// Add internal listeners.
		selectAllButton.addActionListener(this);
		// Listeners are added once here, and actionPerformed tells the buttons apart by event
		// source.
		unlockButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);

		// Sizes the dialog to the laid-out components, so it comes after getFieldData.
		pack();
	}

	/**
      * Setup all the components for this dialog.
      */
	public void getFieldData()
	{
		getContentPane().setLayout(new BorderLayout());

		contentPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
		contentPanel.setLayout(new ExtGridBagLayout());
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		selectAllButton.setBundleText(resourceBundle, "Select_All_None");
		selectAllButton.setName("bSelectAllNone");
		unlockButton.setBundleText(resourceBundle, "Unlock");
		unlockButton.setName("bUnlock");

		// Pressing Enter in the dialog activates Unlock, which confirms and closes it.
		getRootPane().setDefaultButton(unlockButton);


		buttonLayout.setHgap(12);
		buttonPanel.setLayout(buttonLayout);
		cancelButton.setBundleText(resourceBundle, "Cancel");
		helpButton.setBundleText(resourceBundle, "Help");
		buttonPanel.add(selectAllButton, null);
		buttonPanel.add(unlockButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);

      	if (projectGrid != null)
        	tabbedPane.addBundleTab(resourceBundle,"Projects",projectGrid);
      	if (resourceGrid != null)
        	tabbedPane.addBundleTab(resourceBundle,"Resources",resourceGrid);
      	if (costItemGrid != null)
        	tabbedPane.addBundleTab(resourceBundle,"Cost_Items",costItemGrid);
      	if (userGrid != null)
        	tabbedPane.addBundleTab(resourceBundle,"Users",userGrid);
      	if (otherGrid != null)
        	tabbedPane.addBundleTab(resourceBundle,"Others",otherGrid);
		tabbedPane.addChangeListener(this);
		// Picks up the tab selected initially, before any change event arrives.
		setSelectedGrid((UnlockGrid)tabbedPane.getSelectedComponent());

      	// Tabs fill the top row across two columns with CENTER anchor (10), BOTH fill (1) and full
      	// weight, so they absorb resizing. The buttons sit at row 4 on the east side at natural
      	// size.
      	contentPanel.add(tabbedPane, new GridBagConstraints(0, 0, 2, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
		contentPanel.add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 0.0d, 0.0d, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
	}
	
	public UnlockGrid getSelectedGrid ()
	{
		return selectedGrid;
	}
	
	private void setSelectedGrid (UnlockGrid grid)
	{
		selectedGrid = grid;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
        if ((e.getSource() instanceof JTabbedPane))
        {
			// Only UnlockGrid tabs update the current grid. Any other component leaves it as it
			// was.
			if (((JTabbedPane)e.getSource()).getSelectedComponent() instanceof UnlockGrid)
			{
				setSelectedGrid((UnlockGrid)((JTabbedPane)e.getSource()).getSelectedComponent());
				getSelectedGrid().repaintCells(-1, -1, -1, -1);	// Force a redraw
			}
        }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Unlock sets confirmed before disposing, while Cancel disposes without it.
		if (e.getSource() == unlockButton)
		{
			confirmed = true;
			dispose();
		}
		else if (e.getSource() == cancelButton)
		{
			dispose();
		}
		else if (e.getSource() == helpButton)
		{
			showHelp();
		}
		else if (e.getSource() == selectAllButton)
		{
			// Toggles the current grid: if areAllUnlocked is true, every flag is cleared via
			// lockAll, otherwise every flag is set via unlockAll. For example, two items with one
			// flag set become both set, and pressing again clears both.
			if (getSelectedGrid().areAllUnlocked())
				getSelectedGrid().lockAll();
			else
				getSelectedGrid().unlockAll();
			getSelectedGrid().repaintCells(-1, -1, -1, -1);	// Force a redraw
		}
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	private void enableUnlockButton()
	{
		// This button is always enabled.
		unlockButton.setEnabled(true);
	}
}
