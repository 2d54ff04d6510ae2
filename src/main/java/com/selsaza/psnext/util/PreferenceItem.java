package com.selsaza.psnext.util;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxReferenceValidater;
import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.setup.CfgLoadable;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableStringProvider;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.UserOptions;

import java.util.List;

/**
 * Base class of the items stored in a preference list.
 */
public abstract class PreferenceItem extends UserOptionItem
	implements MutableNamedItem, Cloneable, SandboxReferenceValidater,
			CfgLoadable, LocalizableStringProvider,
			InternalIdProvider, TabIdProvider, ViewPreferences.IndexProvider {

	/**
	 * Subclasses must return a deep enough copy for PreferenceList to store it as an independent
	 * item when lists are not shared.
	 */
	public abstract Object clone();
	public abstract void setName(String newName);

	/** Whether the item changed since its observers were last told (Observable.hasChanged). */
	/**
	 * Whether the item is the user's own, not one of the corporate preference set's items (those
	 * are shared; a user changes a copy of them, see PreferenceManager.copyItem).
	 */
	public boolean isPersonal() {
		CorporatePreferenceSet.PreferenceItemIdSet set =
				Client.getPreferenceManager().getCorporatePreferenceItemIdSet();
		return set == null || !set.containsId(this);
	}

	/**
	 * The internal id of the user who owns the item: the current user for a personal item, 0 for a
	 * shared item of the corporate preference set.
	 */
	public long getOwnerId() {
		return isPersonal() ? Client.getCurrentUserId() : 0L;
	}

	public boolean isModified() {
		return hasChanged();
	}

	/** Set by an option dialog when its edit has just made the item the active item of its list. */
	public transient boolean activated = false;

	/** True between a view's beginEdit and endEdit of this item (InstanceState.PreferenceManager). */
	private transient boolean editing = false;

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	/**
	 * Whether the item (or the item it is a working copy of: same internal id) is the active item of
	 * its list in the user's view preferences.
	 */
	public boolean isActive() {
		UserOptions options = Client.getUserOptions();
		int index = getIndex();
		if (options == null || options.getViewPreferences() == null || index < 0 || index >= ViewPreferences.NUM_MAPS)
			return false;
		PreferenceList list = options.getViewPreferences().getPreferenceList(index, getTabId());
		if (!(list instanceof ActiveItemPreferenceList))
			return false;
		PreferenceItem active = ((ActiveItemPreferenceList) list).getActiveItem();
		return active != null && active.getInternalId() == getInternalId();
	}

	/**
	 * Used to check whether this item can appear in the field.
	 * By default, items will not appear in the field.
	 * @param field
	 * @return boolean whether preference list is acceptable for the given field
	 */
	public boolean acceptsField(Field field) {
		// Returns false by default, so a subclass must override this for the item to be offered in
		// any field.
		return false;
	}

	/**
	 * The mask of the field groups this item's columns are taken from; by default none (0), as by
	 * default the item accepts no field.
	 * @return the field mask of the item
	 */
	public long getFieldMask() {
		return 0L;
	}

	/**
	 * Mark the item as changed.
	 * By default, sets the observable changed flag on.
	 */
	public void markChanged() {
		// Uses the Observable-style changed flag; observers are not notified here.
		setChanged();
	}

	/**
	 * Clears the observable changed flag.
	 */
	public void markUnchanged() {
		clearChanged();
	}

	/**
	 * Returns whether this item is valid for the given sandbox.
	 * @param sandbox
	 * @return boolean whether item is valid inside this sandbox
	 */
	public abstract boolean isValid(Sandbox sandbox);

	/**
	 * Returns a string uniquely identifying this item for the NamedItemList class.
	 * @see com.selsaza.psnext.util.NamedItem#getName()
	 */
	public abstract String getName();

	/**
	 * Subclasses must provide a display string, as lists and dialogs show items through toString.
	 */
	public abstract String toString();

	/**
	 * Gets a unique ID for this item.
	 * @return the value of this items unique ID
	 */
	public abstract long getInternalId();

	/**
	 * Sets a unique ID for this item.
	 * @param internalId the ID to assign to this item
	 */
	public abstract void setInternalId(long internalId);

	/**
	 * Gets the tab ID of this item.
	 * @return the tab ID of this item
	 */
	public abstract long getTabId();

	/**
	 * The long kept in a serialized reference to the item: the tab id of its preference list
	 * (resolve looks the list up by index and tab id).
	 */
	public long getSavedLong() {
		return getTabId();
	}

	/**
	 * Returns the index of the preference object.
	 * @return index of the preference object
	 */
	public abstract long getSortIndex();

	/**
	 * Return a variable name and label for the UI.
	 * @return the LocalizableString instance holding the UI label for the object
	 */
	public abstract LocalizableString getLocalizableString();

	/**
	 * Set a variable name and label for the UI.
	 * @param locString the LocalizableString instance holding the UI label for the object
     */
	public abstract void setLocalizableString(LocalizableString locString);

	/**
	 * Returns the type code of the item.
	 * @return the type code of the item: by default its view preference index
	 */
	public int getItemType() {
		return getIndex();
	}

	/**
	 * Returns the version of the item's settings; items that keep no version of their own are at 0.
	 * @return the version of the item
	 */
	public long getItemVersion() {
		return 0;
	}

	/** Return the contained objects that can be localized.
	 *  @param master the enclosing object
	 *  @param nodeId the id number of the enclosing framework object
	 *  @param parentPath the path representation of the enclosing object
	 *  @param paths the list of paths to add to
	 */
	public abstract void getLocalizableItems(Object master, long nodeId, String parentPath, List<LocalizableItem> paths);
}
