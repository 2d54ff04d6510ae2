/*
 * Base layout preference item. Its only own state is the current flag, and it returns an empty
 * type name, null icons and cargo item, tab id 0 and list index 14, which subclasses can override.
 * It is externalized as a version int, then the superclass data, then the flag. fromTabId builds
 * special layout items for client tabs. The nested SerializableResolver carries a layout reference
 * through streams and resolves it back to an item in a sandbox's layout lists.
 */
package com.selsaza.psnext.framework.layout;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.SerializableReferenceProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import javax.swing.Icon;

public class LayoutItem extends DefaultPreferenceItem implements Externalizable, ViewPreferences.IndexProvider, LayoutActionItem {

	public static final long serialVersionUID = 1L;

	public LayoutItem() {
		current = false;
	}

	public LayoutItem(LayoutItem that) {
		super(that);
		current = that.current;
	}

	public LayoutItem(String name) {
		super(name);
		current = false;
	}

	/**
	 * LayoutItems have a different dialog plugin than regular preferences
	 */
	@Override
	public UserOptionsDialogPlugin getDialogPlugin() {
		return new LayoutItemPlugin();
	}

	@Override
	public Object clone() {
		// Delegates to the copy constructor, which copies the superclass state and the current
		// flag.
		return new LayoutItem(this);
	}

	@Override
	public String getTypeName() {
		return "";
	}

	@Override
	public Icon getIcon() {
		return null;
	}

	@Override
	public Icon getSmallIcon() {
		return null;
	}

	@Override
	public Icon getSelectedIcon(boolean newTab) {
		return null;
	}	
	
	@Override
	public CargoLayoutItem getCargoItem() {
		return null;
	}	
	
	//
	// Externalizable Members
	//

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 1 is written first so readExternal can tell streams that carry the current flag
		// from version-0 streams that do not; the write order must match the read order.
		out.writeInt(1);
		super.writeExternal(out);
		out.writeBoolean(current);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// For a version-0 stream the flag is not read, so it keeps the value set by the
		// constructor (false for the no-arg one).
		int version = in.readInt();
		super.readExternal(in);
		if (version >= 1)
			current = in.readBoolean();
	}

	

	//
	// Preference Item Members
	//

	/**
	 * Returns a special layout item for the tab with the given id;
	 * a non-required id is stored as -1 - tabId
	 */
	public static LayoutItem fromTabId(long tabId, boolean required) {
		// Example: tabId 4 with required false searches for a tab whose id is -5, while required
		// true searches for id 4. Without a match, a required call still returns a special item
		// built from "", null and the tab id, and an optional one returns null.
		long componentId = required ? tabId : -1 - tabId;
		
		for (Iterator<Client.Tab> iter = Client.tabIterator(); iter.hasNext(); ) {
			Client.Tab tab = iter.next();
			if (tab.id == componentId)
				return new CorporatePreferenceSet.SpecialLayoutItem(tab);
		}
		
		if (required) {
			return new CorporatePreferenceSet.SpecialLayoutItem("", null, tabId);
		}
		
		return null;
	}

	@Override
	public boolean isValid(Sandbox setupData) {
		return true;
	}
	
	@Override
	public boolean referencesItem(Object item) {
		return false;
	}

	/** The item's type: the index of the preference list holding it. */
	public int getItemType() {
	    // The item type is the index, 14 here unless a subclass overrides getIndex.
	    return getIndex();
	}

	@Override
	public int getIndex() {
		return 14;
	}

	@Override
	public long getTabId() {
		return 0;
	}
	
	public Port.Data getPortData() {
		return null;
	}	

	/**
	 * The layout's description: the text the layout editor's description field keeps (its cargo
	 * item's title); "" for an item without one.
	 */
	public String getDescription() {
		CargoLayoutItem cargo = getCargoItem();
		return cargo != null && cargo.getTitle() != null ? cargo.getTitle() : "";
	}

	/** The group (workspace tab flag) whose menu lists the item: its own tab. */
	public long getGroupId() {
		return getTabId();
	}

	/** The label of the menu that lists the item: the title of its group's tab ("" when there is none). */
	public String getMenuLabel() {
		Client.Tab tab = Client.getTab(getGroupId());
		return tab != null && tab.title != null ? tab.title : "";
	}

	public boolean isCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	/**
	 * Set by the owning list when it selects this item, and clears on its other items; it is
	 * persisted from version 1 on.
	 */
	private boolean current;

	//
	// Nested Classes
	//
	
	public static class SerializableResolver extends LayoutItem {

		public static final long serialVersionUID = 1L;
		
		public SerializableResolver() {}
		
		/**
		 * Wraps the cargo item in a BetterSerializableDummy, which then answers internal id,
		 * string and resolution.
		 */
		public SerializableResolver(CargoLayoutItem original) {
			dummy = new BetterSerializableDummy(original);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			// Only the version and the dummy are written, not LayoutItem's own data or current
			// flag.
			out.writeInt(1);
			out.writeObject(dummy);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// A version-0 stream carries just an internal id and leaves dummy null, so the getters
			// fall back to the superclass and resolve searches by that id.
			int version = in.readInt();
			if (version == 0)
				setInternalId(in.readLong());
			else
				dummy = (BetterSerializableDummy) in.readObject();
		}

		@Override
		public long getInternalId() {
			return dummy != null ? dummy.getInternalId() : super.getInternalId();
		}

		@Override
		public LocalizableString getLocalizableString() {
			return dummy != null ? dummy.getLocalizableString() : super.getLocalizableString();
		}

		@Override
		public SerializableReferenceProvider getSerializableReference() {
			return this;
		}

		@Override
		public SerializableReferenceProvider resolve(Sandbox sandbox) {
			
			if (dummy == null) {
				long internalId = getInternalId();
				// Scans every layout list at index 14 of the sandbox's view preferences and
				// returns the first item with the same internal id.
				ExtIterator<LayoutPreferenceList> enu = sandbox.getViewPreferences().iteratorFor(14);
				enu.reset();
				while (enu.hasNext()) {
					for (Iterator<LayoutItem> i = enu.next().iterator(); i.hasNext(); ) {
						LayoutItem item = i.next();
						if (item.getInternalId() == internalId)
							return item;
					}
				}
				
				// A negative id is read as a stored non-required tab id. For example, -5 is passed
				// to fromTabId, which computes -1 - (-5) = 4 and looks for tab 4.
				if (internalId < 0)
					return LayoutItem.fromTabId(internalId, false);
				return null;
			}
			
			SerializableReferenceProvider result = dummy.resolve(sandbox);
			// When the dummy resolves to itself, this resolver is returned so callers still
			// receive a LayoutItem.
			return result == dummy ? this : result;
		}
		
		/**
		 * Null after the no-arg constructor or a version-0 read; the methods above check it before
		 * delegating.
		 */
		public BetterSerializableDummy dummy;
	}
}
