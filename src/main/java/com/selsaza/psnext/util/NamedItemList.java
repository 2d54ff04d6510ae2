package com.selsaza.psnext.util;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.setup.CFGLoadInfo;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableProvider;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

public class NamedItemList extends LinkedNodeList implements Externalizable, TreeNode,
        NamedItemCollection, LocalizableProvider {
    public static final long serialVersionUID = -8135788695467109680L;

    public String name;
    public Comparator comparator;

    /**
     * Default: When comparing just use the name
     *
     */
    public NamedItemList() {
        // Util.nameComparator is given item names, not items; insertSorted passes it name strings.
        this(Util.nameComparator);
    }

    /**
     * Construct with a given comparator
     *
     * @param comparator the comparator
     */
    public NamedItemList(Comparator comparator) {

        this.comparator = comparator;

    }

    /**
     * Clone copy: the contents are taken over from the base, and the name and comparator
     * are copied.
     *
     * @param base
     *      the base.
     */
    public NamedItemList(NamedItemList base) {
        // The copy constructor shares the base's comparator instance rather than copying it.
        super(base);

        name = base.name;
        comparator = base.comparator;
    }

    /**
     * Construct a NamedItemList, but add all of the specified items to it (assumes the incoming
     * list is already sorted based on the insertSorted collision rules...)
     *
     * @param base
     */
    public NamedItemList(LinkedNodeList base) {
        /* Use the basic list constructor to create an empty container */
        super();
        // The items go in as given with no sorting, so an unsorted base leaves insertSorted
        // positions unreliable.
        addAll(base);
        /* Use the default name comparator for insertSorted() ... */
        comparator = Util.nameComparator;
    }

    /**
     * Clone implementation. Uses the default public copy constructor.
     *
     * @return a clone copy.
     */
    @Override
    public Object clone() {
        return new NamedItemList(this);
    }

    // /////////////////////////////////////////////////////////////////////
    //
    // Externalization
    //
    // /////////////////////////////////////////////////////////////////////
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The int written after the list content marks that a name follows; readExternal only
        // reads the name when that int is above 0.
        out.writeInt(1);
        out.writeObject(name);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        if (in.readInt() > 0) {
            name = (String) in.readObject();
        }
    }

    /**
     * Load the list with the content of another. All contents are added.
     *
     * @param otherList
     *      the source.
     * @param sort
     *      Whether the list should be sorted.
     */
    public void assign(NamedItemList otherList, boolean sort) {

        clear();
        addAll(otherList);

        /* Force the sort */
        if (sort) {
            Collections.sort(this, this.comparator);
        }
    }

    /**
     * Insert in order/sorted position.
     *
     * @param newItem the item to insert.
     * @return the index at which the insertion occurred
     */
    @Override
    public int insertSorted(NamedItem newItem) {
        int cntr = 0;
        /*
         * Find the item that the new item should come before (including conflict resolution) or
         * this item if it should come at the end of the list.
         */
        String newItemNm = (String) newItem.getName();

        ExtListIterator tIter = extendedListIterator();
        tIter.reset();
        while (tIter.hasNext()) {
            NamedItem tItem = (NamedItem) tIter.current();
            int rVal = comparator.compare(newItemNm, tItem.getName());
            // The new item goes before the first item that compares equal or greater, so it lands
            // ahead of any existing items with the same name.
            if (rVal <= 0) {
                /*
                 * Insert this item before this
                 */
                tIter.add(newItem);
                // The return value is the item's position in the list, counted from 0.
                return cntr;
            }
            cntr++;
            tIter.next();
        }
        /*
         * Item belongs at the end of the list.
         */
        addLast2(newItem);
        return cntr;
    }

    /**
     * Remove an item from the collection
     *
     * @param item
     *      The item to remove
     * @return true if the item was found (and hence removed)
     */
    @Override
    public boolean removeItem(NamedItem item) {
        return remove(item);
    }

    /**
     * Adds an item to the list, resolving any potential conflicts.
     *
     * @param newItem
     *      @see NamedItemCollection.addItem
     */
    @Override
    public int addItem(NamedItem newItem, Boolean overwrite, CFGLoadInfo loadInfo) {
        return NamedItemCollection.Utilities.addItemResolvingConflicts(this, newItem, overwrite, loadInfo);
    }

    /**
     * Find the named item other than a specific one (may be null for any item with the name)
     *
     * @param name
     * @param notThisOne
     *      the excluded item
     * @return the item
     */
    @Override
    public NamedItem findByName(String name, NamedItem notThisOne) {
        return NamedItemCollection.Utilities.findOtherByName(this, name, notThisOne);
    }

    /**
     * Get the item.
     *
     * @param name
     * @return the item
     */
    @Override
    public NamedItem getByName(String name) {
        return findByName(name, null);
    }

    /**
     * Assign internal ids.
     *
     * @param provider the provider.
     */
    public void assignInternalIds(NewIdProvider provider) {

        ExtIterator tIter = this.extendedIterator();
        tIter.reset();
        while (tIter.hasNext()) {
            Object obj = tIter.next();
            if (!(obj instanceof MutableInternalIdProvider)) {
                Verify.check(false, "Items in list " + this
                        + " should implement MutableInternalIdProvider");
                // The first item that is not a MutableInternalIdProvider stops the pass, so items
                // after it get no id.
                break;
            }
            MutableInternalIdProvider newObj = (MutableInternalIdProvider) obj;
            // Only a negative id counts as unassigned here, whereas setInternalIds looks for
            // exactly -1.
            if (newObj.getInternalId() < 0) {
                newObj.setInternalId(provider.nextId());
            }
        }
    }

    /**
     * Traverses the collection and gives every item that has no id yet a new id
     * drawn from the database.
     *
     * @param dbase  a database.
     * @param session the session data.
     */
    public void setInternalIds(Database dbase, SessionData session) throws ExtException {

        try {

            /*
             * Items that have no id yet carry this value.
             */
            final int NO_ID = -1;

            int cnt = 0;
            long newId = 0;

            //
            // Do this twice - once to count how many ones are new and need to get a new id
            // and then the next time actually assign
            for (int pass = 1; pass <= 2; pass++) {

                // Pass 1 only counts items with no id; pass 2 allocates one block of that size and
                // hands out consecutive ids. For 3 unassigned items starting at 500, they get 500,
                // 501 and 502 in list order.
                if (pass == 2) {
                    // Done on the first pass, skip if none to count
                    if (cnt == 0) {
                        // If no item needs an id, nothing is allocated from the database.
                        return;
                    }
                    newId = NewIDProcessor.getNewIdFromDb(dbase, session, cnt, "generic");
                }

                ExtIterator tIter = this.extendedIterator();
                tIter.reset();
                while (tIter.hasNext()) {
                    Object item = tIter.next();
                    if (item instanceof MutableInternalIdProvider) {
                        MutableInternalIdProvider mItem = (MutableInternalIdProvider) item;
                        if (mItem.getInternalId() == NO_ID) {
                            if (pass == 1) {
                                cnt++;
                            } else {
                                mItem.setInternalId(newId++);
                            }
                        }
                    }
                }
            }
        } catch (ExtException ex) {
            throw ExtException.wrap(ex, "Failed during NamedItemList.setInternalIds");
        }
    }

    /**
     * A resolver for items by set internal id
     *
     * @param id the id to find
     * @return a resolved object.
     */
    public InternalIdProvider findByInternalId(long id) {
        ExtIterator iter = this.extendedIterator();
        iter.reset();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof InternalIdProvider) {
                InternalIdProvider iip = (InternalIdProvider) item;
                if (iip.getInternalId() == id)
                    return iip;
            }
        }
        return null;
    }

    /**
     * Override from collection interface. Same as static implementation.
     *
     * @param name
     * @return the adjusted name.
     */
    @Override
    public String makeUniqueName(String name) {
        return NamedItemCollection.Utilities.makeUniqueName(this, name);
    }

    /**
     * Returns the next item in the collection if there is one (immediately after the
     * one specified by item). If there is no next, then the *previous* item is returned.
     * This utility is intended to be used by update/delete cases in which a selected item
     * from a collection has some operation applied and the collection updated. When updating
     * the GUI to reflect the collection contents, it is convenient to produce a "next item"
     * that can be logically framed as "ok - it was deleted, and this is the closet item next
     * to the one that is being operated on" (and naturally, if the operated on item was the
     * last, then the closest is the previous)
     *
     * @param fromItem
     *      The base item (that is - the closest item to try to return is the item
     *      immediately following this one (if it exists) of immediately preceding this one
     *      (if there was nothing following).
     * @return
     *      See method comment, could return null if fromItem is the only item.
     */
    public NamedItem getAdjacentItem(NamedItem fromItem) {

        Object nextItem = null;
        ExtIterator iter = (ExtIterator) iteratorAt(fromItem);

        // The previous item is taken first as a fallback; it is replaced by the following item
        // when one exists.
        if (iter.hasPrevious()) {
            nextItem = iter.previous();
        }
        // The iterator steps past fromItem before checking for a following item.
        iter.next();
        if (iter.hasNext()) {
            nextItem = iter.current();
        }
        return (NamedItem) nextItem;
    }

    /**
     * Sorts the list with its comparator.
     *
     */
    public void sortItems() {
        Collections.sort(this, comparator);
    }

    /**
     * Set the name
     *
     * @param name     the new name
     */
    public void setName4(String name) {
        this.name = name;
    }

    public void setDisplayName(String name) {
        setName4(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        if (name != null) {
            return name;
        }
        return super.toString();
    }

    /*
     * TreeNode methods.
     */

    @Override
    public Enumeration children() {
        return new Enumeration() {
            @Override
            public boolean hasMoreElements() {
                return items.hasNext();
            }

            @Override
            public Object nextElement() {
                // Returns null instead of throwing once the items run out.
                return items.hasNext() ? items.next() : null;
            }

            public Iterator items = iterator();
        };
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * For HTML and other tree nodes that have content
     *
     * @param index the index.
     * @return a tree node.
     */
    @Override
    public TreeNode getChildAt(int index) {
        Object itemObj = get(index);
        if (itemObj instanceof TreeNode) {
            if (Util.isDebugging()) {
                // This check is inside the TreeNode branch, so in debug mode it fires exactly when
                // a tree node is returned.
                Verify.check(false, "Calling getChildAt() for non-tree list. USE get() instead.");
            }
            return (TreeNode) itemObj;
        }
        return null;
    }

    @Override
    public int getChildCount() {
        return size();
    }

    @Override
    public int getIndex(TreeNode node) {
        // Always 0, whatever node is passed; there is no parent either, so this list only acts as
        // a root.
        return 0;
    }

    @Override
    public TreeNode getParent() {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return size() == 0;
    }

    // /////////////////////////////////////////////////////////////
    //
    // LocalizableProvider
    //
    // /////////////////////////////////////////////////////////////
    /**
     * This method is called upon to return the key that is used when this
     * is added to a namespace.  The return is concatenated with a string
     * that represents the namespace that this particular item is being added to.
     *
     * @return the namespace.
     */
    public String getNameKey() {
        return this.name;
    }

    /** Sets the name the list is shown by. */
    public void setTitle(String title) {
        setName4(title);
    }

    /** Sets the key of the list in the namespace (its name). */
    public void setNameKey(String key) {
        setName4(key);
    }

    /**
     * Collects the LocalizableItems of the items in this list that are
     * LocalizableProviders, under this list's namespace.
     *
     * @param owner  the owner.
     * @param id     the id.
     * @param namespace the namespace.
     * @param result    the list to add to.
     */
    @Override
    public void getLocalizableItems(Object owner, long id, String namespace, List<LocalizableItem> result) {

        // Collection goes a level below the children resource
        namespace += '.' + getNameKey();

        ExtListIterator t = extendedListIterator();
        t.reset();
        while (t.hasNext()) {
            Object obj = t.current();
            if (obj instanceof LocalizableProvider) {
                ((LocalizableProvider) obj).getLocalizableItems(owner, id, namespace, result);
            }
            t.next();
        }
    }
}
