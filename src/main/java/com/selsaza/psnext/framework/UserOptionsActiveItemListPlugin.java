package com.selsaza.psnext.framework;

import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Help;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreeNode;

/**
 * Plugin dialog for showing a Preference List that supports an "Active" option.
 * 
 * @see com.selsaza.psnext.util.ActiveItemPreferenceList
 */
public class UserOptionsActiveItemListPlugin extends JPanel implements
		UserOptionsDialogPlugin {

	// Message bundles
	public static ResourceBundle s_resBundle = ExtResourceBundle
			.forBaseName("framework.UserOptionsActiveItemListPlugin");

	public Sandbox sandbox;
	public ExtGridBagLayout layout = new ExtGridBagLayout();
	public UserOptionsMasterDialog masterDialog;
	public UserOptionsTreeNode treeNode;
	public Border border;
	public JScrollPane scrollPane = new JScrollPane();
	public JList list = new JList();
	public SortedListModel listModel = new SortedListModel();
	public UserOptionsListSelectionListener selectionListener = new UserOptionsListSelectionListener();
	public JPanel buttonPanel = new JPanel();
	public ExtJButton setActiveButton = new ExtJButton();
	public ExtJButton deleteButton = new ExtJButton();
	public ExtJButton newButton = new ExtJButton();
	public ExtJButton renameButton = new ExtJButton();
	public ExtJButton editButton = new ExtJButton();
	public ExtJButton copyButton = new ExtJButton();
	public ExtJButton importButton = new ExtJButton();

	private UserOptionsTreeModel treeModel;

	/**
	 * Constructs an ActiveItemListPlugin.
	 */
	public UserOptionsActiveItemListPlugin(Sandbox sandbox,
			UserOptionsTreeNode treeNode, UserOptionsTreeModel treeModel) {
		// The three references are kept before initComponents runs, because it reads treeModel (to
		// decide whether import is shown) and treeNode (to decide whether the Set Active button is
		// laid out).
		this.sandbox = sandbox;
		this.treeNode = treeNode;
		this.treeModel = treeModel;
		list.setName("listUserOptionsActive");

		// Any failure while building the panel is reported, not thrown, so the dialog can still
		// open with a partly built plugin.
		try {
			initComponents();

			// Setup field to allow single selection; attach listener
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(selectionListener);
			// The renderer holds the dockable that was active when this plugin was built, so its
			// Active marker follows that tab, not whichever tab becomes active later.
			list.setCellRenderer(new UserOptionsListCellRenderer(sandbox.getActiveDockable()));
		} catch (Exception exc) {
			ErrorProcessing.reportWithContext(exc,
					"Initialization error in UserOptionsActiveItemListPlugin");
		}
	}

	/**
	 * Initializes the UI widgets.
	 * 
	 * @throws Exception
	 */
	public void initComponents() throws Exception {
		border = BorderFactory.createEmptyBorder(6, 6, 6, 6);
		this.setLayout(layout);
		this.setBorder(border);

		setActiveButton.setBundleText(s_resBundle, "Set_Active");
		setActiveButton.setName("bSetActive");
		setActiveButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setActiveItem(e);
			}
		});
		deleteButton.setBundleText(s_resBundle, "Delete");
		deleteButton.setName("bDelete");
		deleteButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteItem(e);
			}
		});
		newButton.setBundleText(s_resBundle, "New_");
		newButton.setName("bNew");
		newButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addNewItem(e);
			}
		});
		renameButton.setBundleText(s_resBundle, "Rename_");
		renameButton.setName("bRename");
		renameButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				renameItem(e);
			}
		});
		editButton.setBundleText(s_resBundle, "Edit_");
		editButton.setName("bEdit");
		editButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editItem(e);
			}
		});
		copyButton.setBundleText(s_resBundle, "Copy");
		copyButton.setName("bCopy");
		copyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyItem(e);
			}
		});
		importButton.setBundleText(s_resBundle, "Import_");
		// Import opens a dialog that needs the tree model, so the button stays hidden when no
		// model was given.
		importButton.setVisible(treeModel != null);
		importButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				importItems(e);
			}
		});

		// Build all the panels...
		buttonPanel.setLayout(new GridLayout(6, 1, 0, 12));
		this.add(scrollPane, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
						6, 6, 6, 6), 0, 0));
		// Set Active is added only for nodes backed by an active-item list; otherwise the button
		// exists but is never placed in the panel.
		if (treeNode.getActiveItemPrefList() != null) {
			this.add(setActiveButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
					GridBagConstraints.NORTH, GridBagConstraints.NONE,
					new Insets(6, 6, 18, 6), 0, 0));
		}
		this.add(buttonPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		buttonPanel.add(deleteButton, null);
		buttonPanel.add(newButton, null);
		buttonPanel.add(renameButton, null);
		buttonPanel.add(editButton, null);
		buttonPanel.add(copyButton, null);
		buttonPanel.add(importButton, null);
		scrollPane.getViewport().add(list, null);
	}

	/**
	 * Attaches a dialog to this plugin in order to support its functionality.
	 * 
	 * @param dialog
	 *            The dialog.
	 * @see UserOptionsDialogPlugin#attachDialog
	 */
	@Override
	public void attachDialog(UserOptionsMasterDialog dialog) {
		// Get our master dialog reference
		masterDialog = dialog;

		// Goto first child
		Enumeration e = treeNode.children();

		// Fill our list box with all our options
		while (e.hasMoreElements()) {
			UserOptionsTreeNode node = (UserOptionsTreeNode) e.nextElement();
			listModel.addElement(node);
		}

		// Reset the list model
		list.setModel(listModel);

		// Update for default selection
		updateButtonStates();
		// The double-click listener is added here rather than in the constructor, because
		// setActiveItem needs masterDialog, which is only set by this method.
		list.addMouseListener(new internalListDoubleClickListener());
	}

	/**
	 * Update the choice in preferences based on mouse double-click event in
	 * list.
	 */
	class internalListDoubleClickListener extends MouseAdapter {
		public void mouseClicked(MouseEvent evt) {
			// A click count above one is a double-click; it runs the same path as the Set Active
			// button.
			if (evt.getClickCount() > 1) {
				setActiveItem(null);
			}
		}
	}

	/**
	 * Updates the buttons based on the state of the control. Edit and rename
	 * need a visible selected option item; delete also needs the list to hold
	 * more than one item or to allow removing the last one; copy needs any
	 * selection; set active needs the node's tab to be the current one.
	 */
	public void updateButtonStates() {
		boolean isSelected = (list.getSelectedIndex() >= 0) ? true : false;
		boolean canDelete = false;
		boolean isOkToSetActive = false;

		// Get the selected option item
		boolean visible = false;
		if (isSelected) {
			UserOptionsTreeNode selectedNode = (UserOptionsTreeNode) list
					.getSelectedValue();
			// Hidden items can still be copied, but rename, edit and delete need the item to be
			// visible.
			visible = selectedNode.mOptionItem.isVisible();

			// Get the associated preference item for the node
			PreferenceItem item = (PreferenceItem) selectedNode.mOptionItem;
			// This cast assumes every option item in this list is a DefaultPreferenceItem.
			DefaultPreferenceItem prefItem = (DefaultPreferenceItem) item;
			prefItem.getLocalizableString().localize();

			// A positive tabId marks a tab-specific list; activating is then allowed only while
			// that tab is the active dockable.
			if (treeNode.tabId > 0) {
				// Determine whether the selected item is the
				// active item for the selected tab...
				DockableComponent dockableComp = sandbox.getActiveDockable();
				if (dockableComp != null) {
					isOkToSetActive = (treeNode.tabId == dockableComp.getTabId());
				}
			} else {
				isOkToSetActive = true;
			}

		}

		// Allow delete only if item is one of multiple items or the list
		// allows removing the last one
		if (visible && (treeNode.getPrefList().getItemCount() > 1 || treeNode.getPrefList().allowsEmpty()))
			canDelete = true;

		// Update buttons based on selection
		deleteButton.setEnabled(canDelete);
		copyButton.setEnabled(isSelected);
		renameButton.setEnabled(visible);
		editButton.setEnabled(visible);
		setActiveButton.setEnabled(isOkToSetActive);

	}

	/**
	 * Returns whether this panel plugin is visible (available).
	 * 
	 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#isAvailable()
	 */
	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Informs the display that it needs to reset itself because it's filler may
	 * have changed elsewhere.
	 * 
	 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#reset()
	 */
	@Override
	public void reset() {
	}

	/**
	 * Returns the Component interface for this display.
	 * 
	 * @return The Component for this panel.
	 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#asComponent()
	 */
	@Override
	public Component asComponent() {
		return this;
	}

	/**
	 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#onOptionChanged(com.selsaza.psnext.framework.UserOptionItem)
	 */
	@Override
	public void onOptionChanged(UserOptionItem item) {
	}

	/**
	 * Applies the passed-in PreferenceItem to the appropriate provider. The
	 * provider is determined by reference to the node's tabId property. If the
	 * value of tabId is 0 or less, or the item is not an index provider, then
	 * the item will be applied universally. Otherwise, the item will be applied
	 * to a particular tab (if the latter's instance is running).
	 * 
	 * @param item
	 *            The item to apply.
	 * @param use
	 *            Passed on to the provider along with the item.
	 */
	public void applyItem(PreferenceItem item, boolean use) {
		ActiveItemPreferenceList provider = treeNode.getActiveItemPrefList();

		if (provider != null) {
			// Items are applied globally when the node is not bound to a tab, or when the item
			// cannot be indexed per view.
			if (treeNode.tabId <= 0
					|| !(item instanceof ViewPreferences.IndexProvider)) {

				Verify.check(
						!ViewPreferences.isStandardItem(item),
						"Processing as if not a tab specific preference");

				// Preference is to be applied universally
				// (i.e., not specific to any particular tab)
				provider.setActiveItem(item, use);
				provider.commit();
			} else {
				DockableComponent dockableComp = sandbox.getActiveDockable();

				// When the node's tab is not the active dockable, nothing is applied or committed.
				if (dockableComp != null) {
					if (dockableComp.getTabId() == treeNode.tabId) {
						// Preference is tab specific for a running tab
						// Apply it directly to tab's View object.
						InstanceState view = dockableComp.getInstanceState();
						// The view is updated before the provider so that the running tab sees the
						// new preference as soon as the commit fires.
						view.setPreference(item.getItemType(), item);
						provider.setActiveItem(item, use);
						provider.commit();
					} else {
						// Preference is tab specific for a non-running
						// tab on the current design/view.
					}
				}
			}
		}
	}

	/**
	 * Removes the passed-in PreferenceItem from the appropriate provider while
	 * returning the currently active PreferenceItem. The provider is determined
	 * by reference to the node's tabId property. If the value of tabId is 0 or
	 * less, then the item will be removed universally. Otherwise, the item will
	 * be removed while the tab is running.
	 * 
	 * @param item
	 *            The item to remove.
	 * @return The active PreferenceItem
	 */
	private PreferenceItem removeItem(PreferenceItem item) {

		// Get the currently active item
		PreferenceItem active = null;

		// Get an item to select after the deletion
		PreferenceItem toSelect = treeNode.getPrefList().getSibling(item);

		if (treeNode.getPrefList() instanceof ActiveItemPreferenceList) {
			ActiveItemPreferenceList provider = (ActiveItemPreferenceList) treeNode
					.getPrefList();

			InstanceState view = null;
			int id = 0;
			if (treeNode.tabId <= 0
					|| !(item instanceof ViewPreferences.IndexProvider)) {

				Verify.check(
						!ViewPreferences.isStandardItem(item),
						"Processing as if not a tab specific preference");

				// Preference is to be applied universally
				// (i.e., not specific to any particular tab)
				active = provider.getActiveItem();
			} else {
				DockableComponent dockableComp = sandbox.getActiveDockable();
				if (dockableComp != null) {

					if (dockableComp.getTabId() == treeNode.tabId) {
						// Preference is tab specific for a running tab
						// Apply it directly to tab's View object.
						view = sandbox.getActiveInstanceState();
						id = item.getItemType();
						active = view.getPreference(id);
					} else {
						// Preference is tab specific for a non-running
						// tab on the current design/view.
					}
				}
			}

			// Removal happens whatever the active-item lookup found; only the fallback below
			// depends on it.
			provider.remove(item);

			// If the deleted item was the active one, the provider's new active item replaces it
			// in the running view, and the change is committed.
			if (item == active) {
				if (view != null)
					view.setPreference(id, provider.getActiveItem());

				active = provider.getActiveItem();
				provider.commit();
			}
		} else {
			treeNode.getPrefList().remove(item);
		}

		// Attempt selection of a sibling to this node
		// using the item returned by getSibling(), saved
		// previously at the start of this method.
		if (toSelect != null) {
			// Attempt to select item in tree
			for (Enumeration en = listModel.elements(); en.hasMoreElements();) {
				UserOptionsTreeNode selNode = (UserOptionsTreeNode) en
						.nextElement();
				if (selNode.mOptionItem == toSelect) {
					list.setSelectedValue(selNode, true);
					break;
				}
			}
		}
		return active;
	}

	/**
	 * Returns the help key to display for this plugin.
	 * 
	 * @return Help key to display.
	 * @see com.selsaza.psnext.framework.UserOptionsDialogPlugin#getHelpKey(com.selsaza.psnext.framework.UserOptionsTreeNode)
	 */
	@Override
	public String getHelpKey(UserOptionsTreeNode node) {
		return Help.nullText;
	}

	/**
	 * Adds new PreferenceItem to list.
	 * <p>
	 * If the list is a LayoutPreferenceList, the new layout is created through
	 * the list's own GUI while this dialog is moved out of sight.
	 * </p>
	 * <p>
	 * Otherwise, the provider's newItem() method is called to obtain an
	 * item, which is then added to the list.
	 * </p>
	 * 
	 * @param event
	 *            The triggering event.
	 */
	public void addNewItem(ActionEvent event) {
		if (treeNode.getPrefList() instanceof LayoutPreferenceList) {
			// We Need to go through a GUI interface
			LayoutPreferenceList layouts = (LayoutPreferenceList) treeNode
					.getPrefList();

			// Layouts can only be created by their owner; any other user sees a notice instead.
			if (Util.getContext().ownerId == layouts.getOwnerId()) {
				final Point location = masterDialog.getLocationOnScreen();
				// The dialog is moved off screen rather than hidden, so the layout GUI is not
				// covered; its old position is restored once newItem returns.
				masterDialog.setLocation(5000, 5000);

				// This is deferred so that the move takes effect before the layout GUI opens.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						PreferenceItem item = layouts.newItem();
						masterDialog.setLocation(location);
						if ((item != null) && layouts.editName(item)) {
							layouts.add(item);
							// Every item node added here uses node type 4, the same as in copy and
							// import.
							UserOptionsTreeNode newNode = new UserOptionsTreeNode(
									4,
									item.getName(), item, treeNode.mViewId,
									treeNode.tabId);
							masterDialog.treeModel.insertSorted(treeNode,
									newNode, Util.stringComparator);
							// The same node is inserted sorted into both the tree and this list,
							// so the two views keep the same order.
							listModel.insertSorted(newNode, Util.stringComparator);

							PreferenceItem activeItem = (PreferenceItem) newNode.mOptionItem;
							// A newly created item becomes the active one straight away.
							applyItem(activeItem, true);
							masterDialog.treeModel.nodeChanged(newNode);
							list.setSelectedValue(newNode, false);
							masterDialog.setVisible(true);
							masterDialog.selectNode(newNode);
							masterDialog.switchToCloseButton();
							updateButtonStates();
							list.revalidate();
							list.repaint();
						}
					}
				});
			} else {
				MessageDialog.showNotice(this, s_resBundle,
						"Cannot_create_a_new_layout");
			}
		} else {

			// Standard list managed by the active item list provider
			// No special GUI necessary
			PreferenceItem item = treeNode.getPrefList().newItem();
			if ((item != null) && treeNode.getPrefList().editName(item)) {
				treeNode.getPrefList().add(item);
				UserOptionsTreeNode newNode = new UserOptionsTreeNode(
						4, item.getName(),
						item, treeNode.mViewId, treeNode.tabId);
				masterDialog.treeModel.insertSorted(treeNode, newNode, Util.stringComparator);
				listModel.insertSorted(newNode, Util.stringComparator);

				PreferenceItem activeItem = (PreferenceItem) newNode.mOptionItem;
				applyItem(activeItem, true);
				masterDialog.treeModel.nodeChanged(newNode);
				list.setSelectedValue(newNode, false);
				masterDialog.selectNode(newNode);
				masterDialog.switchToCloseButton();
				updateButtonStates();
				list.revalidate();
				list.repaint();
			}
		}
	}

	/**
	 * Copies the selected PreferenceItem - renaming it as appropriate.
	 * 
	 * @param event
	 *            The triggering event.
	 */
	public void copyItem(ActionEvent event) {
		UserOptionsTreeNode selectedNode = (UserOptionsTreeNode) list
				.getSelectedValue();
		PreferenceItem item = (PreferenceItem) selectedNode.mOptionItem;
		DefaultPreferenceItem copy = (DefaultPreferenceItem) item.clone();
		// The copy is given a unique name before the user edits it, so accepting the default name
		// cannot clash with an existing item.
		copy.setLocalizedName(treeNode.mPrefList.getUniqueName(copy.getName()));

		if (treeNode.getPrefList().editName(copy)) {
			treeNode.getPrefList().add(copy);

			UserOptionsTreeNode newNode = new UserOptionsTreeNode(
					4, copy.getName(),
					copy, treeNode.mViewId, treeNode.tabId);
			masterDialog.treeModel.insertSorted(treeNode, newNode, Util.stringComparator);
			listModel.insertSorted(newNode, Util.stringComparator);

			PreferenceItem activeItem = (PreferenceItem) newNode.mOptionItem;
			applyItem(activeItem, true);
			masterDialog.treeModel.nodeChanged(newNode);
			list.setSelectedValue(newNode, false);
			masterDialog.selectNode(newNode);
			masterDialog.switchToCloseButton();
			updateButtonStates();
		}
	}

	/**
	 * Applies the selected PreferenceItem.
	 * 
	 * @param event
	 *            The triggering event.
	 */
	public void editItem(ActionEvent event) {
		UserOptionsTreeNode selectedNode = (UserOptionsTreeNode) list
				.getSelectedValue();
		PreferenceItem item = (PreferenceItem) selectedNode.mOptionItem;

		applyItem(item, true);
		masterDialog.treeModel.nodeChanged(selectedNode);
		list.setSelectedValue(selectedNode, false);
		masterDialog.selectNode(selectedNode);
		updateButtonStates();
	}

	/**
	 * Renames the selected PreferenceItem.
	 * 
	 * @param event
	 *            The triggering event.
	 */
	public void renameItem(ActionEvent event) {
		UserOptionsTreeNode selectedNode = (UserOptionsTreeNode) list
				.getSelectedValue();
		PreferenceItem item = (PreferenceItem) selectedNode.mOptionItem;

		if (treeNode.getPrefList().editName(item)) {
			masterDialog.switchToCloseButton();
			selectedNode.mLabel = item.getName();
			PreferenceItem newItem = (PreferenceItem) selectedNode.mOptionItem;
			// The item is replaced by itself so that the list can take note of its new name.
			treeNode.getPrefList().replace(newItem, newItem);
			// The node is removed and re-inserted in both the tree and the list so it moves to its
			// sorted place under the new label.
			masterDialog.treeModel.removeNodeFromParent(selectedNode);
			masterDialog.treeModel.insertSorted(treeNode, selectedNode, Util.stringComparator);
			listModel.removeElement(selectedNode);
			listModel.insertSorted(selectedNode, Util.stringComparator);
			list.setSelectedValue(selectedNode, false);
			updateButtonStates();
		} else {
			updateButtonStates();
		}

	}

	/**
	 * Deletes the selected PreferenceItem.
	 * 
	 * @param event
	 *            The triggering event.
	 */
	public void deleteItem(ActionEvent event) {
		UserOptionsTreeNode selectedNode = (UserOptionsTreeNode) list
				.getSelectedValue();
		// The option dialog returns 0 when the first (confirming) choice is picked.
		int ok = MessageDialog.showAlertConfirm(this, s_resBundle
				.getString("Are_you_sure_you_wish_to_delete")
				+ selectedNode.mLabel
				+ s_resBundle.getString("_nThis_is_permanent_and"),
				s_resBundle.getString("Confirm_Option_Deletion"));

		if (ok == 0) {
			// The parent is captured before detaching, because afterwards getParent no longer
			// returns it and it is needed to find the new active node.
			TreeNode parentNode = selectedNode.getParent();
			masterDialog.treeModel.removeNodeFromParent(selectedNode);
			listModel.removeElement(selectedNode);
			PreferenceItem recent = (PreferenceItem) selectedNode.mOptionItem;

			PreferenceItem active = removeItem(recent);
			// A non-null result means another item became active, so its node is repainted to show
			// its Active marker.
			if (active != null) {
				UserOptionsTreeNode activeItemNode = masterDialog
						.findNodeByItem(parentNode, active);
				masterDialog.treeModel.nodeChanged(activeItemNode);
			}

			masterDialog.switchToCloseButton();
			updateButtonStates();
		}
	}

	/**
	 * Imports items (renaming them as appropriate) by launching a separate
	 * dialog which allows users to select from the complete set of available
	 * items for the current type of preference provider.
	 * 
	 * @param event
	 *            The triggering event.
	 */
	public void importItems(ActionEvent event) {
		// Only an ActiveItemPreferenceList supplies an import message; other lists import without
		// one.
		ActiveItemPreferenceList prefList = (treeNode.mPrefList instanceof ActiveItemPreferenceList)
				? (ActiveItemPreferenceList) treeNode.mPrefList : null;
		UserOptionImportDialog dialog = new UserOptionImportDialog(sandbox,
				treeModel);
		String text = (prefList != null) ? prefList.getImportMessage(masterDialog, treeNode) : null;
		if (text != null)
			dialog.setMessage(text);
		dialog.show();
		// A result of 1 means the user confirmed the import.
		if (dialog.getResult() == 1) {
			List results = dialog.getFieldData();
			for (int i = 0; i < results.size(); i++) {
				PreferenceItem item = (PreferenceItem) results.get(i);
				// Items are cloned and renamed uniquely so that imports never share an instance or
				// a name with the source items.
				item = (PreferenceItem) item.clone();
				item.setName(treeNode.mPrefList.getUniqueName(item.getName()));

				item.setInternalId(-1); // Clear the internal id of the copy
				treeNode.getPrefList().add(item);
				UserOptionsTreeNode newNode = new UserOptionsTreeNode(
						4, item.getName(),
						item, treeNode.mViewId, treeNode.tabId);
				masterDialog.treeModel.insertSorted(treeNode, newNode, Util.stringComparator);
				listModel.insertSorted(newNode, Util.stringComparator);
			}
		}
		masterDialog.switchToCloseButton();
		updateButtonStates();
	}

	/**
	 * Sets a selected option as "active" as per the particular preference.
	 * 
	 * @param event
	 *            The activation event
	 */
	public void setActiveItem(ActionEvent event) {
		UserOptionsTreeNode node = (UserOptionsTreeNode) list
				.getSelectedValue();
		// Nothing to activate without a selection or an active-item list
		if (node == null || treeNode.getActiveItemPrefList() == null)
			return;
		PreferenceItem selItem = (PreferenceItem) node.mOptionItem;
		PreferenceItem activeItem = selItem;

		if (treeNode.tabId <= 0
				|| !(selItem instanceof ViewPreferences.IndexProvider)) {

			Verify.check(!ViewPreferences.isStandardItem(selItem),
					"Processing as if not a tab specific preference");

			// Preference is applied universally
			activeItem = treeNode.getActiveItemPrefList().getActiveItem();
		} else {
			DockableComponent dockableComp = sandbox.getActiveDockable();

			if (dockableComp != null) {
				if (dockableComp.getTabId() == treeNode.tabId) {
					// Preference is tab specific for a running tab
					InstanceState view = dockableComp.getInstanceState();
					activeItem = view.getPreference(selItem.getItemType());
				} else {
					// Preference is tab specific for a non-running
					// tab on the current design/view.
				}
			}
		}

		// Nothing happens when the selection is already active; otherwise both the old and the new
		// active node are repainted.
		if (selItem != activeItem) {
			UserOptionsTreeNode deactivatedNode = masterDialog
					.findNodeByItem(node.getParent(), activeItem);
			applyItem(selItem, true);
			masterDialog.treeModel.nodeChanged(deactivatedNode);
			masterDialog.treeModel.nodeChanged(node);
			list.setSelectedValue(node, false);
			masterDialog.switchToCloseButton();
			list.revalidate();
			list.repaint();
		}
	}

	/**
	 * List model that keeps its elements sorted by their string form.
	 */
	class SortedListModel extends DefaultListModel {
		public SortedListModel() {
			super();
		}

		public void insertSorted(Object item, Comparator comparator) {
			// Set all this up, so we don't have to keep doing it
			String element = item.toString();

			// Look for a place to insert our element
			for (int i = 0; i < size(); i++) {
				// Inserts before the first element that is not smaller, so an equal name goes
				// ahead of existing equal names; with no such element the item is appended.
				if (comparator.compare(element, getElementAt(i).toString()) <= 0) {
					insertElementAt(item, i);
					return; // we've done it; split
				}
			}
			addElement(item);
		}
	}

	/**
	 * Listens for list selection changes to modify button states.
	 */
	class UserOptionsListSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events fired during a drag are ignored, so the buttons update once per
			// final selection.
			if (e.getValueIsAdjusting())
				return;
			updateButtonStates();
		}
	} // end class UserOptionListSelectionListener

}
// end class UserOptionsActiveItemListPlugin
