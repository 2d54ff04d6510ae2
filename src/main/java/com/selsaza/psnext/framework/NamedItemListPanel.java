/*
 * Lists the items of a MutableNamedItemCollection, filtered by an optional Criteria, and lets the
 * user create, copy, edit or delete them through four actions. Each action works through the
 * collection (createItem, storeItem, saveItem, removeItem, insertSorted) and the sandbox. It then
 * refreshes the IteratorListModel and updateButtons, and records the outcome in the changed, dirty
 * and deleted flags and in the new, edited and deleted item lists, which the enclosing dialogs
 * read when they close. updateButtons ties Copy, Edit and Delete to whether an item is selected
 * and tells an enclosing NamedItemListDialog. A double click runs Edit.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.setup.SolutionSetup;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.MutableNamedItemCollection;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.SolutionListCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class NamedItemListPanel
		extends JPanel
		implements MouseListener
{
	/**
	 * Passed to every collection call; DeleteAction also asks it whether an item is referenced.
	 */
	public Sandbox sandbox;
	public static ResourceBundle panelBundle = ExtResourceBundle.loadBundle("framework.NamedItemListDialog");
	public final MutableNamedItemCollection collection;
	private IteratorListModel listModel;
	private JList list = new ExtJList();
	private JPanel buttonPanel = new JPanel();
	private ExtJButton newButton;
	private ExtJButton copyButton;
	private ExtJButton editButton;
	private ExtJButton deleteButton;
	private Criteria criteria;

	/**
	 * These flags only go from false to true, except when DeleteAction restores them after
	 * refusing to remove a referenced item.
	 */
	private boolean changed = false;
	private boolean dirty = false;
	private boolean deleted = false;
	private ArrayList<NamedItem> deletedItems = new ArrayList();
	/**
	 * An item gets appended on every successful edit, so one edited twice appears twice.
	 */
	private ArrayList<NamedItem> editedItems = new ArrayList();
	private ArrayList<NamedItem> newItems = new ArrayList();
	/**
	 * Must be set before buildLayout runs, because EditAction's constructor reads it to choose its
	 * label and buildLayout reads it to choose which buttons to add.
	 */
	private boolean viewOnly = false;

	class NewAction
			extends ExtAction
	{
		public NewAction()
		{
			super(panelBundle, "_New", null, null, null);
			setResourceKey("New");
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent ae)
		{
			// The new item is built from the panel's criteria. Nothing is recorded unless
			// storeItem returns true; otherwise the item is dropped and no flag changes.
			MutableNamedItem obj = collection.createItem(sandbox, criteria);
			
			if (collection.storeItem(sandbox, obj, false)) {
				dirty = true;
				collection.insertSorted(obj);
				newItems.add(obj);
				// Refresh comes before setSelectedValue, so the model already contains the item it
				// must select.
				listModel.refresh();
				list.setSelectedValue(obj, true);
				updateButtons();
			}
		}
	}

	class CopyAction
			extends ExtAction
	{
		public CopyAction()
		{
			super(panelBundle, "_Copy", null, null, null);
			setResourceKey("Copy");
			setKeepFocus(true);
		}

		/**
		 * Works only on a selected item. The copy is a clone with a new unique name, and it is
		 * added and selected only after storeItem accepts it, just as New does.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			try
			{
				final MutableNamedItem obj = (MutableNamedItem)list.getSelectedValue();
				if (obj != null)
				{
					MutableNamedItem newObj = (MutableNamedItem) obj.clone();
					// Clones of this type get their internal id set to -1 before they are stored.
					if (newObj instanceof DistinctCopyNeedsNegativeOneInternalId) {
						((DistinctCopyNeedsNegativeOneInternalId)newObj).setInternalId(-1L);
					}
					
					String oldName = obj.getName().trim();
					
					// The new name is the trimmed old name, passed through Util.removeSuffix with
					// " " plus the bundle's Copy string, then followed by that same string.
					// makeUniqueName then adjusts the result against the collection.
					String suffix = Util.removeSuffix(oldName, " " + panelBundle.getString("Copy"));
					String newName = suffix + " " + panelBundle.getString("Copy");
					newObj.setName(collection.makeUniqueName(newName));
					// Clones that provide localizable content have their uids cleared by the
					// helper before they are stored.
					if (newObj instanceof LocalizableProvider) {
						LocalizableProvider.Helper.clearUids((LocalizableProvider)newObj);
					}
					
					if (collection.storeItem(sandbox, newObj, false)) {
						dirty = true;
						collection.insertSorted(newObj);
						newItems.add(newObj);
						listModel.refresh();
						list.setSelectedValue(newObj, true);
						updateButtons();
					}
				}
			}
			catch (Throwable t)
			{
				// Any failure, checked exceptions included, leaves actionPerformed without being
				// wrapped.
				throw sneakyRethrow(t);
			}
		}

		// rethrows any exception, checked ones included, unchanged
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}


	class EditAction
			extends ExtAction
	{
		public EditAction()
		{
			// The label is View in view-only mode and Edit otherwise; the resource key is Edit
			// either way.
			super(panelBundle, (viewOnly ? "View" : "_Edit"), null, null, null);
			setResourceKey("Edit");
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent ae)
		{
			MutableNamedItem obj = (MutableNamedItem)list.getSelectedValue();
			if (obj != null)
			{
				// viewOnly is passed to storeItem. Whenever it returns true, the item counts as
				// changed and dirty and is appended to editedItems.
				if (collection.storeItem(sandbox, obj, viewOnly))
				{
					changed = true;
					dirty = true;
					listModel.itemChanged(obj);
					updateButtons();
					editedItems.add(obj);
				}
			}
		}
	}

	class DeleteAction
			extends ExtAction
	{
		public DeleteAction()
		{
			super(panelBundle, "_Delete", null, null, null);
			setResourceKey("Delete");
			setKeepFocus(true);
		}

		public void actionPerformed(ActionEvent ae)
		{
			MutableNamedItem obj = (MutableNamedItem)list.getSelectedValue();
			if (obj != null)
			{
				// A negative mode stops the delete with no flag change. Zero marks the panel dirty
				// only; a positive mode also marks it changed. For example, mode 1 on an
				// unreferenced item sets changed, dirty and deleted.
				int mode = collection.saveItem(sandbox, obj);
				// Snapshot taken so the flags can be put back if the item turns out to be
				// referenced.
				boolean wasChanged = changed, wasDirty = dirty, wasDeleted = deleted;
				if (mode >= 0) {
					if (mode > 0) {
						changed = true;
					}
					
					dirty = true;
					// Only items the sandbox reports as unreferenced are removed from the
					// collection and recorded. Otherwise a message is shown and all three flags
					// revert.
					if (!sandbox.isReferenced(obj)) {
						collection.removeItem(obj);
						listModel.refresh();
						updateButtons();		
						deleted = true;
						deletedItems.add(obj);
					} else {
						MessageDialog.showMessage(SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
						dirty = wasDirty;
						changed = wasChanged;
						deleted = wasDeleted;
					}
				}
			}
		}
	}

	public NamedItemListPanel(Sandbox ctx, MutableNamedItemCollection coll)
	{
		this(ctx, coll, null, true, false);
	}


	/**
	 * The fields are assigned before buildLayout, since the actions it creates read viewOnly. The
	 * model is built afterwards over the collection's extended iterator, filtered through
	 * CriteriaExtIterator with crit, which is null from the two-argument constructor.
	 */
	public NamedItemListPanel(Sandbox ctx, MutableNamedItemCollection coll, Criteria crit, boolean allowCopy, boolean vOnly)
	{
		collection = coll;
		criteria = crit;
		sandbox = ctx;
		viewOnly = vOnly;
		this.buildLayout(allowCopy);
		CriteriaExtIterator it = new CriteriaExtIterator(collection.extendedIterator(), crit);
		listModel = new IteratorListModel(it);
		list.setModel(listModel);
		list.addMouseListener(this);
	}


	public void setCellRenderer(ListCellRenderer cr)
	{
		list.setCellRenderer(cr);
	}


	public void setSelectedItem(Object itemOrKey)
	{
		// A null argument becomes "", and the name is looked up in the collection. The result goes
		// straight to setSelectedValue.
		String key = itemOrKey!=null ? itemOrKey.toString() : "";
		NamedItem item = collection.getByName(key);
		list.setSelectedValue(item, true);
		updateButtons();
	}


	/**
	 * All four buttons are always created, so updateButtons can set their state even when a button
	 * is not shown. In view-only mode only Edit, labelled View, is added. Copy is hidden when
	 * allowCopy is false.
	 */
	public void buildLayout(boolean allowCopy)
	{
		this.setLayout(new ExtGridBagLayout());

		setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		newButton = new ExtJButton(new NewAction());
		copyButton = new ExtJButton(new CopyAction());
		editButton = new ExtJButton(new EditAction());
		deleteButton = new ExtJButton(new DeleteAction());

		buttonPanel.setLayout(new GridLayout(4, 1, 0, 12));

		if (viewOnly) {
			buttonPanel.add(editButton);
		} else {
			buttonPanel.add(newButton);
			if (allowCopy) {
				buttonPanel.add(copyButton);
			} else {
				copyButton.setVisible(false);
			}
			buttonPanel.add(editButton);
			buttonPanel.add(deleteButton);
		}

		this.add(new JScrollPane(list), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(6, 6, 6, 6), 0, 0));
		this.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE,
				new Insets(6, 6, 6, 6), 0, 0));
		// The panel has no parent yet during construction, so this first call only sets button
		// states.
		updateButtons();
		// Default renderer; setCellRenderer can replace it later.
		list.setCellRenderer(new SolutionListCellRenderer());
	}


	public void updateButtons()
	{
		boolean selected = false;
		MutableNamedItem obj = (MutableNamedItem)list.getSelectedValue();
		if (obj != null)
			selected = true;
		copyButton.setEnabled(selected);
		editButton.setEnabled(selected);
		deleteButton.setEnabled(selected);

		// the enclosing dialog, if any, enables OK only with a selection
		Container p = getParent();
		// The walk stops at the first NamedItemListDialog. Inside the tabbed dialog no such parent
		// exists, so it ends at null.
		while (p != null)
		{
			if (p instanceof NamedItemListDialog)
			{
				((NamedItemListDialog)p).setOkEnabled(selected);
				break;
			}
			else
			{
				p = p.getParent();
			}
		}
	}

	public boolean isChanged()
	{
		return changed;
	}

	public boolean isDirty() { return dirty; }

	public MutableNamedItem getSelectedItem()
	{
		return (MutableNamedItem)list.getSelectedValue();
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public List<NamedItem> getDeletedItems()
	{
		return deletedItems;
	}

	public List<NamedItem> getEditedItems()
	{
		return editedItems;
	}

	/** The items created (New or Copy) and stored while the panel was shown. */
	public List<NamedItem> getNewItems()
	{
		return newItems;
	}

	/** The items selected in the list, in list order. */
	public List<NamedItem> getSelectedItems()
	{
		// Builds a new list on every call, so the caller gets its own copy.
		List<NamedItem> selected = new ArrayList<NamedItem>();
		Object[] values = list.getSelectedValues();
		for (int i = 0; i < values.length; i++)
			selected.add((NamedItem) values[i]);
		return selected;
	}

	public void mouseClicked(MouseEvent e)
	{
		try
		{
			// Runs on every click, so the buttons follow a selection made with the mouse.
			updateButtons();
			if (e.getSource() == list)
			{
				int clicks = e.getClickCount();
				// Exactly two clicks run a fresh EditAction on the selected item; a third click in
				// a row does not.
				if (clicks == 2)
				{
					ActionEvent ae = new ActionEvent(list, e.getID(), "");
					EditAction action = new EditAction();
					action.actionPerformed(ae);
				}
			}
		}
		catch (Throwable t)
		{
			// Failures are reported here instead of propagating out of the event handler.
			ErrorProcessing.reportWithContext(t, "Exception caught in mouseClicked");
		}
	}

	/**
	 * These empty methods are required by MouseListener; only clicks are handled.
	 */
	public void mouseEntered(MouseEvent e)
	{}

	public void mouseExited(MouseEvent e)
	{}

	public void mousePressed(MouseEvent e)
	{}

	public void mouseReleased(MouseEvent e)
	{}
}
