package com.selsaza.psnext.setup;

import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.ItemListPanel;
import com.selsaza.psnext.help.HelpEditInfo;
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
 * attach their listeners to the panel's actions and save their items in onApply/onFinish; the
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
	}

	/**
	 * Shows the items of the node list again and forgets the changes noted so far.
	 */
	public void reloadModel()
	{
		Object selected = getList().getSelectedValue();
		listModel = new IteratorListModel(new CollectionExtIterator(nodeList != null ? nodeList : new ArrayList()));
		getList().setModel(listModel);
		loaded = false;
		cache = null;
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
	 * action the subclass does not handle itself shows the items again.
	 */
	public void actionPerformed(ActionEvent e)
	{
		reloadModel();
	}

	/** Names the list component (for help and scripts). */
	public void setListFieldName(String name)
	{
		getList().setName(name);
	}

	@Override
	public boolean canDeactivate()
	{
		return true;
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

	@Override
	public void enterEditMode()
	{
		editing = true;
		setEditMode(true);
	}

	@Override
	public void exitEditMode()
	{
		editing = false;
		setEditMode(false);
	}

	public boolean isEditing()
	{
		return editing;
	}

	@Override
	public void onEdited(boolean dirty)
	{
		loaded = loaded || dirty;
		setPending(loaded);
	}

	@Override
	public boolean hasChanges()
	{
		return loaded;
	}

	@Override
	public void setChanged(boolean changed)
	{
		loaded = changed;
	}

	@Override
	public String getKey()
	{
		return key;
	}

	@Override
	public HelpEditInfo getHelpInfo()
	{
		return null;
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
	public void onRemove() throws Throwable
	{
		reloadModel();
	}

	@Override
	public void onApply() throws Throwable
	{
	}

	@Override
	public void onFinish() throws Throwable
	{
		reloadModel();
	}

	@Override
	public void onDiscard() throws Throwable
	{
	}

	@Override
	public String getTitle()
	{
		return toString();
	}
}
