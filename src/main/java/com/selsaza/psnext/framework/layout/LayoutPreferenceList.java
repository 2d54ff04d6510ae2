package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ResourceBundle;

public class LayoutPreferenceList extends PreferenceList implements MutableTabIdProvider {
	
    private long tabId;
    /** Internal id of the user who created the list (0 = unknown); only the owner adds layouts. */
    private long ownerId;
    public Sandbox sandbox;
	
    public LayoutPreferenceList() {}

	@Override
	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	public LayoutPreferenceList(Sandbox data, long tabId) {

		super(layoutsTitle);
		sandbox = data;
		this.tabId = tabId;
		if (data != null)
			ownerId = data.ownerId;
	}
	
	public LayoutPreferenceList(PreferenceList that, Criteria criteria, boolean copyChildren) {
		super(that, criteria, copyChildren);
		sandbox = ((LayoutPreferenceList) that).sandbox;
		tabId = ((LayoutPreferenceList) that).tabId;
		ownerId = ((LayoutPreferenceList) that).ownerId;
	}

	@Override
	public PreferenceList copyFiltered(Criteria criteria, boolean copyChildren) {
		return new LayoutPreferenceList(this, criteria, copyChildren);
	}

	/**
	 * Returns the dialog key used for editing this list, depending on its tab.
	 */
	@Override
	public String getEditorTitle(UserOptionsMasterDialog dialog, UserOptionsTreeNode treeNode) {
		
		if (tabId == 1L)
			return "dlgOptions.cmpResources.modLayouts.ItemList";
		if (tabId == 32768L)
			return null;
		if (tabId == 4L)
			return "dlgOptions.cmpPlanner.modLayouts.ItemList";
		return null;
	}
	
	// Externalizable stuff

	public void writeExternal(ObjectOutput out) throws IOException {
		final int version = 1;
		out.writeInt(version);
		super.writeExternal(out);
		out.writeLong(tabId);
		out.writeLong(ownerId);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		super.readExternal(in);
		tabId = in.readLong();
		if (version >= 1)
			ownerId = in.readLong();
		setName8(layoutsTitle);
	}

	@Override
	public boolean isValid(Sandbox sd) {
		sandbox = sd;
		
		for(Iterator<LayoutItem> iter = iterator(); iter.hasNext(); ) {
			LayoutItem current = iter.next();
			if (current instanceof CargoLayoutItem) {
				CargoLayoutItem item = (CargoLayoutItem) current;
				if (item.getTabId() <= 0)
					item.setTabId(tabId);
			}
		}
		return super.isValid(sd);
	}

	public long getTabId() {
		return tabId;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setTabId(long tabId) {
		this.tabId = tabId;
		
		for(Iterator<LayoutItem> iter = iterator(); iter.hasNext(); ) {
			LayoutItem current = iter.next();
			if (current instanceof CargoLayoutItem)
				((CargoLayoutItem) current).setTabId(tabId);
		}
	}
	
	/**
	 * This list has no default item.
	 */
	@Override
	public PreferenceItem createDefaultItem() {
		return null;
	}
	
	/**
	 * Returns a brand new PreferenceItem that can be inserted into this list.
	 */
	@Override
	public PreferenceItem createItem() {
		
		Component current = Client.getCurrentComponent();
		if (current instanceof LayoutHandler)
			return ((LayoutHandler) current).buildLayoutItem(makeUniqueName((String) null), true);
		return null;
	}

	/**
	 * Add/Select a particular component based on a LayoutActionItem
	 */
	public Component showItem(Component owner, LayoutActionItem item, boolean add) {
		
		if (owner == null)
			owner = sandbox.getMainComponent();

		selectItem(item.getCargoItem());
		if (owner instanceof LayoutHandler)
			((LayoutHandler) owner).handleActionItem(item, add);
		return owner;
	}
	
	/**
	 * Add/Select a particular component based on a LayoutActionItem
	 */
	public Component showItem(LayoutActionItem item, boolean add) {
		return showItem(null, item, add);
	}

	/**
	 * Sets the current layout item
	 */
	public boolean selectItem(LayoutItem item) {
		
		if (item != null && containsItem(item)) {
			
			// un-set the current layout item
			for (Iterator<LayoutItem> iter = this.iterator(); iter.hasNext(); ) {
				LayoutItem current = iter.next();
				current.setCurrent(false);
			}
			item.setCurrent(true);
			sandbox.getLayoutSelection().setCurrentLayout(tabId, item);
			return true;
		}
		return false;
	}
	
	/**
	 * Makes a layout item the current one of this list and applies it to a component that handles layouts;
	 * fullApply also resets the focus of the component's main panel.
	 */
	public void applyItem(Component component, LayoutItem item, boolean fullApply) {
		selectItem(item);
		if (component instanceof LayoutHandler)
			((LayoutHandler) component).applyLayoutAction(item, fullApply);
	}

	/**
	 * Set the list back to a factory default state, if applicable
	 */
	@Override
	public void reset() {
		// ignore
	}

	/**
	 * Items are never inserted into this list from outside.
	 */
	@Override
	public boolean insertItem(PreferenceItem item) {
		return false;
	}

	/**
	 * Shows the list's changes: the current layout is applied again to the sandbox's main
	 * component.
	 */
	@Override
	public void refresh() {
		LayoutItem current = getCurrentLayout();
		if (current != null && sandbox != null)
			applyItem(sandbox.getMainComponent(), current, false);
	}

	/**
	 * Fills this list (the sandbox's layout registry) with the layouts of every tab kept in the
	 * sandbox's view preferences (their layout lists); a layout already held is not added twice.
	 */
	public void load(Sandbox sb) {
		sandbox = sb;
		ViewPreferences prefs = sb.getViewPreferences();
		if (prefs == null)
			return;
		for (Object list : prefs.getAllLists()) {
			if (!(list instanceof LayoutPreferenceList) || list == this)
				continue;
			for (Iterator<LayoutItem> iter = ((LayoutPreferenceList) list).iterator(); iter.hasNext(); ) {
				LayoutItem item = iter.next();
				if (findItemById(item.getInternalId()) == null)
					addItem(item);
			}
		}
	}

	/**
	 * Returns the current layout item, or null if there is none
	 */
	public LayoutItem getCurrentLayout() {
		
		for (Iterator<LayoutItem> iter = this.iterator(); iter.hasNext(); ) {
			LayoutItem item = iter.next();
			if (item.isCurrent())
				return item;
		}
		return null;
	}
	
	/**
	 * Find a layout item by name and/or cargo setup ID
	 */
	public LayoutItem findItem(long setupId, String itemName) {
		
		for (Iterator<LayoutItem> iter = this.iterator(); iter.hasNext(); ) {
			LayoutItem item = iter.next();
			if (item instanceof CargoLayoutItem && ((CargoLayoutItem) item).getInternalId() == setupId)
				return item;
		}
		LayoutItem layoutItem = (LayoutItem) this.getItemByName(itemName);
		if (layoutItem != null)
			return layoutItem;
		return null;
	}
	
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("framework.layout.LayoutPreferenceList");
	
	public final static String layoutsTitle = bundle.getString("Layouts");
	
	public static final long serialVersionUID = 2310480154861154232L;
	
}
