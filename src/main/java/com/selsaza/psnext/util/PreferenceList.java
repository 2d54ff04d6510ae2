package com.selsaza.psnext.util;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.CorporatePreferenceSet;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxReferenceValidater;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.UserOptionsRenameDialog;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.setup.CFGLoadInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * Holds named preference items kept sorted by NamedItemList, and streams its name and items
 * through Externalizable.
 */
public abstract class PreferenceList implements NamedItem, Externalizable, SandboxReferenceValidater, MutableNamedItemCollection
{
	static public ResourceBundle resources = ExtResourceBundle.forBaseName("util.PreferenceList");
    
    static public class CorpCriteria implements Criteria {
        //==== Fields ========
        public CorporatePreferenceSet.PreferenceItemIdSet corpSet;
        public Object    excluded;

        //==== Constructors ========
        public CorpCriteria(CorporatePreferenceSet.PreferenceItemIdSet corpSet) {
            this(corpSet, null);
        }
        public CorpCriteria(CorporatePreferenceSet.PreferenceItemIdSet corpSet, Object excluded) {
            this.corpSet = corpSet;
            this.excluded = excluded;
        }

        //==== Methods ========

        /**
         * Method accepts
         * @see com.selsaza.psnext.util.Criteria#accepts(Object item)
         */
        public boolean accepts(Object item)
        {
            if (!(item instanceof PreferenceItem)) {
				return false;
			}

			PreferenceItem element = (PreferenceItem)item;
            // The excluded item is rejected by identity, and a null corporate set rejects every
            // item.
            return (element != excluded) && corpSet != null && corpSet.containsId(element);
        }

        /**
         * Method clone
         * @see com.selsaza.psnext.util.Criteria#clone()
         */
        public Object clone() {
            return new CorpCriteria(corpSet, excluded);
        }

    }
    
	/**
	 * class ListCriteria contains a criteria that can modify itself according to the list
	 * for which it's being used.
	 */
	static public class ListCriteria implements Criteria
	{
		//==== Fields ========
		public PreferenceList list;

		//==== Constructors ========
		public ListCriteria(PreferenceList list) {
			setList(list);
		}

		//==== Methods ========
		public void setList(PreferenceList list) {
			this.list = list;
		}

		/**
		 * Method accepts
		 * @see com.selsaza.psnext.util.Criteria#accepts(Object item)
		 */
		public boolean accepts(Object item)
		{
			// Accepts nothing by default; subclasses read the list set through setList to decide.
			return false;
		}

		/**
		 * Method clone
		 * @see com.selsaza.psnext.util.Criteria#clone()
		 */
		public Object clone()
		{
			return new ListCriteria(list);
		}
	}

	public class ListModel extends IteratorListModel
	{
		public ListModel(Criteria criteria) {
			// Iterates the live item list of the enclosing PreferenceList, filtered by the
			// criteria.
			super(new CriteriaExtIterator(itemsOf(PreferenceList.this), criteria));
		}

		public static final long serialVersionUID = 3746391645861957300L;
	}


    public class TabbedEditItemDialog extends ExtJDialog implements ActionListener
    {
        //==== Fields ========
        public ExtJButton okButton;
        public ExtJButton cancelButton;
        public boolean confirmed;

        //==== Methods ========

        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent evt)
        {
            if (evt.getSource() == okButton) {
                // The flag stays false when the dialog is closed any other way than by the OK
                // button.
                confirmed = true;
                dispose();
            }
            else if (evt.getSource() == cancelButton) {
                dispose();
            }
        }

    }

	private String name = "";
	private NamedItemList items = new NamedItemList();

	public static final long serialVersionUID = -756559873903370358L;

	//========= Constructors ======================
	public PreferenceList() {
	}
	public PreferenceList(String name) {
		this.name = name;
	}

	/**
	 * Constructs a clone of the list that may share the items, filtered with the given criteria.
	 *
	 * @param reference the original list
	 * @param criteria the criteria used for filtering
     * @param shared true to share the stored items, false to clone them
	 */
	public PreferenceList(PreferenceList reference, Criteria criteria, boolean shared) {
		this();
		if (reference != null) {
			name = reference.name;
			// A ListCriteria is pointed at the reference list before filtering so that it can
			// judge items against it.
			if (criteria instanceof ListCriteria)
				((ListCriteria)criteria).setList(reference);

			for (Iterator iter = reference.iterator(); iter.hasNext(); ) {
				PreferenceItem item = ((PreferenceItem)iter.next());
				if ((criteria == null) || criteria.accepts(item)) {
					if (shared) {
						items.add(item);
					}
					else {
						// Unshared copies get clones, so edits to the new list leave the reference
						// items untouched.
						items.add(item.clone());
					}
				}
			}
		}
	}

    /**
     * Constructs a copy of the list with only the given elements.
     *
     * @param criteria the criteria that will be tested against each element to determine
     *      if it's included in the copy
     * @param shareItems true to share the stored items, false to clone them
     * @return the new list of items
     */
    public abstract PreferenceList copyFiltered(Criteria criteria, boolean shareItems);

	public abstract PreferenceItem createItem();

	public abstract boolean insertItem(PreferenceItem item);

	public abstract void refresh();

	/**
	 * Binds the list to the sandbox it serves (ViewPreferences.initLists after loading): the lists
	 * and their items take their transient sandbox as they are validated against it (isValid).
	 */
	public void setSandbox(Sandbox sandbox) {
		isValid(sandbox);
	}

	public int getItemCount() {
		return items.size();
	}

	public NamedItemList getItems() {
		return items;
	}

	// ================= Externalizable implementation ========================

	/**
	 * @see Externalizable
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		 // the 0 is to mark the streamed format version number
		output.writeInt(0);
		output.writeObject(name);
		output.writeObject(items);
	}
	/**
	 * @see Externalizable
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// The leading int written by writeExternal is read and ignored; any change to the written
		// order must be mirrored here.
		input.readInt(); // skip version number in the streamed data
		name = (String)input.readObject();
		items = (NamedItemList)input.readObject();
	}

	//========= Methods ======================

	public void reset() {
		items.clear();
	}

	public String getName() {
		return name;
	}
	public void setName8(String name) {
		setName(name);
	}

	public ExtIterator extIterator() {
		return extendedIterator();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEditorTitle(UserOptionsMasterDialog dlg, UserOptionsTreeNode super_node) {
		return null; // can be overridden to return a title
	}

	public String getEditorHelp(UserOptionsMasterDialog dlg, UserOptionsTreeNode super_node) {
		return null; // can be overridden to return a help object
    }

	public PreferenceItem createDefaultItem() {
		// Adds one default-named item only when the list is empty; otherwise returns null and
		// leaves the list as it is.
		if (items.isEmpty()) {
			PreferenceItem item = createItem();
			item.setName(resources.getString("Item"));
			addItem(item);
			return item;
		}
		else {
			return null;
		}
	}

	/**
	 * Sorts the stored items.
	 */
	public void clearItemList() {
		// Despite the name, this only re-sorts the items and removes nothing.
		items.sortItems();
	}

	public boolean isRenamable() {
		return true;
	}

	public int addItem(PreferenceItem item) {
		// Returns the index where the item landed in sorted order.
		return items.insertSorted(item);
	}
	public void removeItem(PreferenceItem item) {
		items.remove(item);
	}
	public int replaceItem(PreferenceItem oldItem, PreferenceItem newItem) {
		removeItem(oldItem);
		return addItem(newItem);
	}
	public int add(PreferenceItem item) {
		return addItem(item);
	}
	public void remove(PreferenceItem item) {
		removeItem(item);
	}
	public int replace(PreferenceItem oldItem, PreferenceItem newItem) {
		return replaceItem(oldItem, newItem);
	}
	public PreferenceItem newItem() {
		return createItem();
	}
	public String getUniqueName(String baseName) {
		return makeUniqueName(baseName);
	}
	public boolean editName(PreferenceItem item) {
		return renameItem(item);
	}
	/** The item to select once the given one is gone: the next one, else the previous one. */
	public PreferenceItem getSibling(PreferenceItem item) {
		return (PreferenceItem)items.getAdjacentItem(item);
	}
	/** Whether the last item of this list may be deleted; a list keeps at least one by default. */
	public boolean allowsEmpty() {
		return false;
	}
	public ExtIterator items() {
		return extIterator();
	}
	public ExtIterator itemIterator() {
		return extIterator();
	}
	public ExtIterator getItemIterator() {
		return extIterator();
	}
	public PreferenceItem getItemByName(String name) {
		return getByName(name);
	}
	public void clearItems() {
		reset();
	}
	public PreferenceItem findByInternalId(long internalId) {
		return findItemById(internalId);
	}
	public PreferenceItem findItem(PreferenceItem item) {
		for (Iterator iter = iterator(); iter.hasNext(); ) {
			PreferenceItem element = (PreferenceItem)iter.next();
			if (element == item || (item != null && item.equals(element))) return element;
		}
		return null;
	}

    /**
     * Returns a unique name variant for an new item that would be added to the list
     * The given base name is used to produce the name.
     * @param baseName
     * @return unique name base name for the list
     */
    public String  makeUniqueName(String baseName) {
        String prefix;
        // An empty or null base name falls back to the localized "Item", numbered without the
        // "Copy" suffix. A free base name is returned as is; otherwise a counter is appended from
        // 1 upward until a name is free, e.g. "ReportCopy1", "ReportCopy2".
        if ((baseName == null) || (baseName.length() == 0)) {
            baseName = resources.getString("Item");
            prefix = baseName;
        }
        else {
            prefix = baseName + resources.getString("Copy");
        }
        if (getByName(baseName) != null) {
            int index = 1;
            while (true) {
                String name = prefix + index;
                if (getByName(name) == null) {
                    return name;
                }
                index++;
            }
        }
        return baseName;
    }

    /**
     * Iterate through the ordered set of ordered objects.
     * @return the iterator
     */
	public Iterator iterator() {
		return items.iterator();
	}

	public ListIterator getListIterator() {
		return items.listIterator();
	}

	/**
	 * Returns an extended iterator over the items.
	*/
	public ExtIterator extendedIterator() {
		return items.extendedIterator();
	}

	public PreferenceItem putItem(String name, PreferenceItem item) {
		return (PreferenceItem)items.findByName(name, item);
	}

	public PreferenceItem getByName(String name) {
		return (PreferenceItem)items.getByName(name);
	}

	public boolean containsItem(PreferenceItem item) {
		return items.contains(item);
	}
	public void copyItems(PreferenceList other, Criteria criteria) {
		if (other != null) {
			for (Iterator iter = other.iterator(); iter.hasNext(); ) {
				PreferenceItem item = ((PreferenceItem)iter.next());
				 if ((criteria == null) || criteria.accepts(item)) {
					mergeItem(item);
				}
			}
		}
	}
	public PreferenceItem mergeItem(PreferenceItem item) {
		PreferenceItem oldItem = getByName(item.getName());
		if (oldItem != null) {
			// Replacing removes the old item before adding, so the new one is placed in sorted
			// position; the old item is returned, or null if there was none.
			replaceItem(oldItem, item);
		}
		else {
			addItem(item);
		}
		return oldItem;
	}

	public void copyCorporateItems(PreferenceList other, CorporatePreferenceSet.PreferenceItemIdSet itemIdSet) {
		copyItems(other, new CorpCriteria(itemIdSet));
	}

	public boolean isValid(Sandbox sandbox) {
		for (Iterator iter = iterator(); iter.hasNext(); ) {
			PreferenceItem item = (PreferenceItem)iter.next();
			if (!item.isValid(sandbox)) return false;
		}
		return true;
	}

    public ListModel createListModel(Criteria criteria) {
        return new ListModel(criteria);
    }

	static public NamedItemList itemsOf(PreferenceList list) {
		return list.items;
	}

	/**
	 *  @see Object#toString()
	 */
	public String toString() {
		return name;
	}

	public boolean renameItem(PreferenceItem mI) {
		UserOptionsRenameDialog renameDialog = new UserOptionsRenameDialog(mI.getLocalizableString(), this);
		renameDialog.setSize(new Dimension(320, 140));
		// Blocks until the dialog closes; the name is changed only when the user confirmed.
		renameDialog.showCentered(Client.getMainFrame().getBounds());
		if (renameDialog.confirmed) {
			mI.setLocalizableString(renameDialog.newName);
		}
		return renameDialog.confirmed;
	}

	//========= From the MutableNamedItemCollection inteface =====================
	public int size() {
		return items.size();
	}

	public int insertSorted(NamedItem item) {
		return addItem((PreferenceItem)item);
	}

	public boolean removeItem(NamedItem item) {
		if (containsItem((PreferenceItem)item)) {
			removeItem((PreferenceItem)item);
			return true;
		}
		else {
			return false;
		}
	}

	/** Add an persistable item contained in this collection. The item may have been modified for a sandbox
	 *	and should be accepted with a corresponding UI interaction.
	 *  @param item the object to add; must be an instance of MutableNamedItem
	 *  @param accept true if an existing item with the same name is to be replaced
	 *  @param loadInfo non-null iff the insertion is caused by the sandbox loading process.
	 *  @return the inserted object's index, -1 if not accepted
	 */
	public int addItem(NamedItem item, Boolean accept, CFGLoadInfo loadInfo) {
		PreferenceItem oldItem = getByName(item.getName());
		if (oldItem != null) {
			// A name clash is judged by name only when loading a sandbox that already holds the
			// old item. Unless replacement was accepted, the incoming item is dropped, or renamed
			// with a new internal id when import option 1001 is 2.
			boolean judgeOnName = (loadInfo != null) && loadInfo.sandbox.contains((Object)oldItem);
			if (!accept && judgeOnName) {
				// the duplicate is only kept when the imported item may be renamed
				if (loadInfo.importOptions.getOption(1001) != 2)
					return -1;
				if (item instanceof MutableInternalIdProvider) {
					((MutableInternalIdProvider)item).setInternalId(Client.newInternalId());
				}
				if (!(item instanceof MutableNamedItem))
					return -1;
				((MutableNamedItem)item).setName(NamedItemCollection.Utilities.makeUniqueName(this, item.getName()));
			}
			else {
				 // On replacement the new item takes over the old internal id, so references by id
				 // stay valid.
				 if (oldItem instanceof InternalIdProvider && item instanceof MutableInternalIdProvider) {
					((MutableInternalIdProvider)item).setInternalId(((InternalIdProvider)oldItem).getInternalId());
				 }
				 if (judgeOnName && oldItem instanceof SerializableReferenceProvider) {
					loadInfo.sandbox.addReference((SerializableReferenceProvider)oldItem);
				}
				removeItem((NamedItem)oldItem);
			}
		}

		if (item instanceof LocalizableNamedItem)
			NamedItemCollection.Utilities.registerLocalizableString(this, (LocalizableNamedItem)item);

		return insertSorted(item);
	}

	public NamedItem findByName(String name, NamedItem item) {
		return putItem(name, (PreferenceItem)item);
	}

	public PreferenceItem findItemById(long internalId) {
		return (PreferenceItem)items.findByInternalId(internalId);
	}

	//========= From the MutableNamedItemCollection interface =====================
	public MutableNamedItem createItem(Sandbox sandbox, Object item) {
		return createItem();
	}

	public boolean storeItem(Sandbox sandbox, MutableNamedItem item, boolean fWarn) {
		// The item goes through the list's editor first (a new item or a copy is not in the list yet).
		return editItem(sandbox, item, !containsItem((PreferenceItem)item)) ? insertItem((PreferenceItem)item) : false;
	}

	/**
	 * Edits the item before it is stored, in the list's own editor where it has one (isCopy: the
	 * item is not in the list yet, a new item or a copy). Answers whether the item is to be stored: here, without an editor,
	 * when it is visible (hidden items are never stored).
	 */
	public boolean editItem(Sandbox sandbox, MutableNamedItem item, boolean isCopy) {
		return ((PreferenceItem)item).isVisible();
	}

	/** Called when an editor of the list's items opens; lists that prepare their editor override it. */
	public void onInit() {
	}

	/** Called when the editor of the list's items closes; lists that release their editor override it. */
	public void onClose() {
	}

	public int saveItem(Sandbox sandbox, MutableNamedItem item) {
		if (item instanceof PreferenceItem) {
			PreferenceItem pItem = (PreferenceItem)item;
			if (pItem.isVisible()) {
				// Saving a visible item removes it from the list and returns 0; a hidden item
				// shows a notice and returns -1.
				removeItem((NamedItem)pItem);
				return 0;
			}
			else
				MessageDialog.showNotice(resources, "CannotDeleteMsg", new Object[]{pItem});
		}
		return -1;
	}
}
