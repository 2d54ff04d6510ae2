package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.SerializableReferenceProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;


/**
 * A setup plugin showing one list of items (its node list) in an item list panel. Subclasses
 * attach their listeners to the panel's actions, give their help info and save their items in
 * onRemove/onApply/onFinish/onDiscard; the
 * listeners mark the panel loaded and note each changed (false) or removed (true) item in cache.
 */
public abstract class ItemListPanelSetupAdapter extends ItemListPanel implements SetupPlugin
{
	public static final long serialVersionUID = -2730462957412265815L;

	/** the items shown */
	public Collection nodeList;
	/** the model of the list, over nodeList */
	public IteratorListModel listModel;
	/** the key of this plugin in the setup tree */
	public String key;
	/** true once an item was added, changed or removed since the last reload */
	public boolean loaded = false;
	/** changed (false) and removed (true) items since the last reload */
	public HashMap<SerializableReferenceProvider, Boolean> cache = null;

	private boolean pending = false;
	private boolean editing = false;

	public ItemListPanelSetupAdapter()
	{
		this(null, new ArrayList(), null);
	}

	public ItemListPanelSetupAdapter(SetupComponent setup, Collection nodeList, String key)
	{
		super(setup);
		this.nodeList = nodeList;
		this.key = key;
		listModel = new IteratorListModel(new CollectionExtIterator(nodeList != null ? nodeList : new ArrayList()));
		getList().setModel(listModel);
		// setup plugins start read-only; the design mode of the setup component lifts it
		readOnly = true;
	}

	/**
	 * Shows the items of the node list again and forgets the changes noted so far.
	 */
	public void reloadModel()
	{
		showItems();
		loaded = false;
		cache = null;
	}

	/** Shows the items of the node list again, keeping the selection. */
	private void showItems()
	{
		Object selected = getList().getSelectedValue();
		listModel = new IteratorListModel(new CollectionExtIterator(nodeList != null ? nodeList : new ArrayList()));
		getList().setModel(listModel);
		if (selected != null)
			getList().setSelectedValue(selected, true);
		repaint();
	}

	/** Shows another list of items. */
	public void setNodeList(Collection nodeList)
	{
		this.nodeList = nodeList;
		reloadModel();
	}

	/**
	 * The panel listens to the controls it builds (and the subclasses to those they add): an
	 * action the subclass does not handle itself shows the items again (keeping the changes
	 * noted so far).
	 */
	public void actionPerformed(ActionEvent e)
	{
		showItems();
	}

	/** Names the list component (for help and scripts). */
	public void setListFieldName(String name)
	{
		getList().setName(name);
	}

	/**
	 * In edit mode the user confirms the changes (or cancels leaving); the actions of the panel
	 * are then released.
	 */
	@Override
	public boolean canDeactivate()
	{
		if (setup != null && setup.isEditMode() && !setup.promptSaveChanges())
			return false;
		return updateActions();
	}

	@Override
	public boolean isPending()
	{
		return pending;
	}

	@Override
	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	@Override
	public Component getPanel()
	{
		return this;
	}

	@Override
	public String getTitleFor(PersistentObject obj)
	{
		return getTitle();
	}

	/** Whether the user may change the items: setup right 13. */
	public boolean hasEditPermission()
	{
		return Client.getRights().hasLicenseRight(13);
	}

	@Override
	public void enterEditMode()
	{
		editing = true;
		readOnly = false;
		setEditMode(true);
		SetupComponent.showEditModeMessage(toString());
	}

	@Override
	public void exitEditMode()
	{
		editing = false;
		readOnly = true;
		setEditMode(false);
		SetupComponent.showReadOnlyMessage(toString());
		if (setup != null)
			setup.setAllowEdit(hasEditPermission());
	}

	public boolean isEditing()
	{
		return editing;
	}

	@Override
	public void onEdited(boolean dirty)
	{
		loaded = dirty;
	}

	@Override
	public boolean hasChanges()
	{
		return loaded;
	}

	/** Sets the read-only state (the setup component sets it when edit mode ends). */
	@Override
	public void setChanged(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public void onCreate()
	{
		reloadModel();
	}

	@Override
	public void refresh()
	{
		reloadModel();
	}

	@Override
	public String getTitle()
	{
		return toString();
	}
}
