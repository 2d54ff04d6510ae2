/*
 * Shows a modal dialog with one NamedItemListPanel per tab and OK, Cancel and Help buttons.
 * Callers add tabs through addTab, which stores a help key at the same index as the tab, so tabs
 * and help pages stay paired by position. On OK it gathers edited items from every tab, and
 * deleted items from tabs that report a deletion. OK and Cancel both recompute changed from the
 * panels' dirty flags before dispose. These panels have no NamedItemListDialog parent, so their
 * selection never disables OK.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class NamedItemListTabbedDialog
		extends ExtJDialog
		implements ActionListener
{
	private JPanel mainPanel = new JPanel();
	private ExtJTabbedPane tabbedPane;
	private JPanel buttonPanel = new JPanel();
	private ExtJButton okButton = new ExtJButton(NamedItemListDialog.dialogBundle, "OK");
	private ExtJButton cancelButton = new ExtJButton(NamedItemListDialog.dialogBundle, "Cancel");
	private ExtJButton helpButton = new ExtJButton(NamedItemListDialog.dialogBundle, "Help");
	private boolean okPressed = false;
	/**
	 * True when any tab's panel is dirty; it is computed only when OK or Cancel is pressed.
	 */
	private boolean changed = false;
	/**
	 * Set on OK when at least one tab reports a deletion.
	 */
	private boolean edited = false;
	private ArrayList<NamedItem> deletedItems = new ArrayList();
	private ArrayList<NamedItem> editedItems = new ArrayList();
	/** The help page of each tab, in tab order. */
	private ArrayList<String> helpPages = new ArrayList<>();
	
	public NamedItemListTabbedDialog(ResourceBundle resources, String title)
	{
		super(Client.getMainFrame(), resources, title, true);
		tabbedPane = new ExtJTabbedPane();
		getFieldData();
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		helpButton.addActionListener(this);
	}

	/**
	 * The tab title is the collection's toString. The panel uses Util.getSandbox() and the
	 * defaults: no criteria, copy allowed, editable.
	 */
	public void addTab(EditableNamedItemList coll, String helpKey)
	{
		tabbedPane.add(coll.toString(), new NamedItemListPanel(Util.getSandbox(), coll));
		addHelpPage(helpKey);
	}

	public void getFieldData()
	{
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout());

		mainPanel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		buttonPanel.setLayout(new ExtGridBagLayout());

		buttonPanel.add(okButton,
						new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
											   GridBagConstraints.EAST,
											   GridBagConstraints.NONE, new Insets(6,
				6, 6, 6), 0, 0));
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		buttonPanel.add(helpButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));

		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Finds the index of the selected tab by comparing components and returns that tab's help
	 * page. For example, with three tabs and the second selected, it returns helpPages entry 1. It
	 * returns null when no tab matches.
	 */
	public String getSelectedName()
	{
		int count = tabbedPane.getComponentCount();
		for (int i = 0; i < count; i++)
		{
			if (tabbedPane.getComponent(i) == tabbedPane.getSelectedComponent())
				return getHelpPageAt(i);
		}
		return null;
	}

	/** Adds the help page of the tab added last. */
	public void addHelpPage(String helpKey)
	{
		helpPages.add(helpKey);
	}

	/** The help page of tab i, or null when none was added for it. */
	public String getHelpPageAt(int i)
	{
		return (i >= 0 && i < helpPages.size()) ? helpPages.get(i) : null;
	}

	public void showHelp3()
	{
		// getSelectedName can return null, and that value is passed on as it is.
		openHelp(getSelectedName());
	}

	public boolean isOkPressed()
	{
		return okPressed;
	}

	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * Resets changed first, then stops at the first dirty panel; with no tabs it stays false.
	 */
	private void updateChanged()
	{
		changed = false;
		int count = tabbedPane.getComponentCount();
		for (int i = 0; i < count; i++)
		{
			Component comp = tabbedPane.getComponent(i);
			if (comp instanceof NamedItemListPanel && ((NamedItemListPanel)comp).isDirty())
			{
				changed = true;
				break;
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Every tab component is cast to NamedItemListPanel, which holds because addTab adds only
		// those. Deleted items are taken only from tabs whose isDeleted is true.
		if (e.getSource() == okButton)
		{
			okPressed = true;
			updateChanged();
			int tabcount = tabbedPane.getTabCount();
			for(int i = 0; i < tabcount; i++) {
				ArrayList edItems;
				edItems = (ArrayList) ((NamedItemListPanel) (tabbedPane.getComponentAt(i))).getEditedItems();
				if (edItems != null) {
					editedItems.addAll(edItems);
				}
				if (((NamedItemListPanel) (tabbedPane.getComponentAt(i))).isDeleted()) {
					edited = true;
					ArrayList delItems;
					delItems = (ArrayList) ((NamedItemListPanel) (tabbedPane.getComponentAt(i))).getDeletedItems();
					deletedItems.addAll(delItems);
				}
			}
			dispose();
		}
		else if (e.getSource() == cancelButton)
		{
			// Cancel still recomputes changed, because the panels' actions have already stored
			// their work through the collections. okPressed stays false and both item lists stay
			// empty.
			updateChanged();
			dispose();
		}
		else if (e.getSource() == helpButton)
		{
			showHelp3();
		}
	}
	public boolean isEdited() {
		return edited;
	}
	public List<NamedItem> getDeletedItems() { return deletedItems; }
	/**
	 * Both lists are filled only on OK.
	 */
	public List<NamedItem> getEditedItems() { return editedItems; }
}
