/*
 * Keeps an ordered linked list of AccessItem entries alongside a Hashtable index from access ID to
 * item, and the insert and remove methods defined here keep the two in step. Items arrive through
 * insertSorted, append, prepend, copyFrom or readExternal. normalize and resolveFieldItems then
 * drop unresolvable items, remove duplicates and, for field (generic) items, read the field's
 * value in a sandbox so that derived items for the named users or organizations are put in the
 * index. Lookups such as findItemForUser query that index, stepping from a person to its
 * organization, up through parent organizations, and finally to ID -99. A FieldPermissionsLookup,
 * which is not serialized, caches per-field permissions and is rebound to a sandbox by
 * bindSandbox, applyFieldAccess and setAccessLevel.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.sysadmin.UserList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Maintains a list of accessitem objects
 */
public class AccessControlList extends LinkedList implements Externalizable, Cloner, ItemReferencer, ACL {

    public static final long serialVersionUID = -1117539347377410511L;
    private static Log log = Log.getLoggerFor(AccessControlList.class);

    /**
     * Maps Long access IDs to items. indexItem only stores non-generic items whose ID is not -1.
     * The index can also hold derived items from addDerivedItemsOfType that never enter the list.
     * One key holds one item, so a later item with the same ID replaces the earlier entry.
     * writeExternal does not write the index; readExternal rebuilds it through append.
     */
    private Hashtable itemsByInternalId = new Hashtable();
    /**
     * Not serialized. Externalizable reading runs the public no-arg constructor first, which
     * creates it with the default sandbox. getPermissionsLookup, bindSandbox and setAccessLevel
     * also create it on demand whenever it is null.
     */
    private transient FieldPermissionsLookup permissionsLookup;

    public AccessControlList() {
        this(Util.getDefaultSandbox());
    }

    public AccessControlList(FieldSandbox sandbox) {
        permissionsLookup = new FieldPermissionsLookup(sandbox);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream layout is an int version (written as 0), the item count, then each item as an
        // object. readExternal reads the same three parts in this order.
        out.writeInt(0); // version id
        out.writeInt(size());
        for (Object aThis : this) {
            out.writeObject(aThis);
        }
    }

    /**
     * Compares position by position, so the order matters as well as the content: lists [A, B] and
     * [B, A] give false even with identical items. containsAllItems is the order-independent
     * check.
     */
    public boolean matchesItems(AccessControlList acl) {
        if (size() == acl.size()) {
            Iterator mine = iterator();
            Iterator others = acl.iterator();
            while (mine.hasNext()) {
                AccessItem mi = (AccessItem) mine.next();
                AccessItem oi = (AccessItem) others.next();
                if (mi.isSameAs(oi) == false) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Field items are the generic ones, so a list with only explicit user or organization items
     * returns false.
     */
    public boolean hasFieldItems() {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (item.isGeneric()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A field item matches when its field position equals fieldType and its access ID equals
     * fieldId, the same pairing removeFieldItem uses.
     */
    public boolean hasFieldItem(int fieldType, int fieldId) {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (item.isGeneric() && fieldType == item.getFieldPosition() && fieldId == item.getAccessId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is read to consume it from the stream but is not checked.
        int vid = in.readInt(); //ignoring vid for now
        int size = in.readInt();
        // Only the index is cleared here. After the no-arg constructor the list is already empty,
        // and append re-indexes each item as it is read.
        itemsByInternalId.clear();
        while (size-- != 0) {
            append((AccessItem) in.readObject());
        }
    }

    /**
     * Does not chain to another constructor, so copyFrom sets permissionsLookup: it clones the
     * source's lookup, clears an existing cache, or creates a lookup with the default sandbox.
     */
    public AccessControlList(AccessControlList copy) {
        copyFrom(copy);
    }

    /**
     * Generic (field) items and items with ID -1 stay out of the index, so findByInternalId can
     * never return them.
     */
    private void indexItem(AccessItem item) {
        if (item != null && !item.isGeneric() && item.getAccessId() != -1) {
            itemsByInternalId.put(new Long(item.getAccessId()), item);
        }
    }

    /**
     * Removal is by ID alone, so if another item shared this ID its index entry disappears as
     * well.
     */
    private void unindexItem(AccessItem item) {
        if (item != null && !item.isGeneric() && item.getAccessId() != -1) {
            itemsByInternalId.remove(new Long(item.getAccessId()));
        }
    }

    @Override
    public Object removeFirst() {
        // These LinkedList removals are overridden so that removing by position or from either end
        // also drops the item from the index.
        Object removed = super.removeFirst();
        unindexItem((AccessItem) removed);
        return removed;
    }

    @Override
    public Object removeLast() {
        Object removed = super.removeLast();
        unindexItem((AccessItem) removed);
        return removed;
    }

    @Override
    public Object remove(int i) {
        Object removed = super.remove(i);
        unindexItem((AccessItem) removed);
        return removed;
    }

    /**
     * indexOfItem matches by equals, so the first equal item is removed even if it is a different
     * instance. Going through remove(int) also unindexes it.
     */
    public boolean removeItem(AccessItem acl) {
        int i = indexOfItem(acl);
        if (i > -1) {
            remove(i);
            return true;
        }
        return false;
    }

    public void prepend(AccessItem acl) {
        super.addFirst(acl);
        indexItem(acl);
    }

    public void append(AccessItem acl) {
        super.addLast(acl);
        indexItem(acl);
    }

    /**
     * Items after index shift right by one; the index is keyed by ID, not position, so it needs no
     * adjustment.
     */
    public void insertItem(int index, AccessItem acl) {
        super.add(index, acl);
        indexItem(acl);
    }

    /**
     * LinkedList.add appends and returns true, after which the item is indexed.
     */
    public boolean addItem(AccessItem acl) {
        boolean rval = super.add(acl);
        if (rval) {
            indexItem(acl);
        }
        return rval;
    }

    /**
     * Returns the position where the item was placed, or -1 if obj is not an AccessItem, an equal
     * item is already present, or a pending item found no related item. Type -99 goes first. Type
     * 1 goes first or directly after a leading -99. A pending item goes right after the run of
     * items it contains. Any other item goes in ascending type, then name order. Example: types
     * [-99, 1, 3 "Bob", 5] and a new non-pending type 3 "Carl": at i=2 "Bob" sorts before "Carl",
     * and at i=3, 3 < 5, so it is inserted at 3.
     */
    public int insertSorted(Object obj) {

        if (obj instanceof AccessItem) {
            AccessItem acl = (AccessItem) obj;
            // On an empty list the item goes in at 0 whatever its type, without the duplicate
            // check.
            if (isEmpty()) {
                addItem(acl);
                return 0;
            } else if (indexOfItem(acl) > -1) {
                //this entry is already in the list
                return -1;
            }

            int aclType = acl.getType();
            // A type -99 item always goes to the head, ahead of any existing entry.
            if (aclType == -99) {

                prepend(acl);
                return 0;
            } else if (aclType == 1) {
                // put this item first if the very
                // first item isn't already of type -99.
                if (((AccessItem) getFirst()).getType() != -99) {
                    prepend(acl);
                    return 0;
                } else {
                    insertItem(1, acl);
                    return 1;
                }
            }

            // Becomes true at the first list item the pending item contains. From then on the
            // pending item is placed at the first entry that is not pending or whose name sorts at
            // or after its own.
            boolean foundPendingMatch = false;
            for (int i = 0; i < size(); i++) {
                AccessItem current = (AccessItem) get(i);

                if (acl.isPending()) {
                    // Ensure that the next item that belongs after this pending acl
                    // is also a pending ACL.
                    if (acl.containsItem(current)) {
                        foundPendingMatch = true;
                    } else if (foundPendingMatch && (current.isPending() == false ||
                            current.getName().compareTo(acl.getName()) >= 0)) {
                        insertItem(i, acl);
                        return i;
                    }
                    // When the run of related items reaches the end of the list, the pending item
                    // is appended.
                    if (foundPendingMatch && i == size() - 1) {
                        append(acl);
                        return i + 1;
                    }
                } else {
                    // if I have the same type as the current item
                    // and an alphabetically larger name, then i will be added here
                    if (current.getType() == aclType && current.isPending() == false &&
                            current.getName().compareTo(acl.getName()) >= 0) {
                        insertItem(i, acl);
                        return i;
                    } else if (aclType < current.getType() && current.isPending() == false) {
                        insertItem(i, acl);
                        return i;
                    } else if (i == size() - 1) {
                        append(acl);
                        return i + 1;
                    }
                }
            }
        }
        // Also reached by a pending item when no list item is contained by it, in which case
        // nothing is inserted.
        return -1;
    }

    // returns true if the acl list has an item with the specified bit matching
    public boolean hasMatchingItem(int flag) {
        for (int i = 0; i < size(); i++) {
            AccessItem aclItem = (AccessItem) get(i);
            if (aclItem.isFlagSet(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses equals through findItem, not identity.
     */
    public boolean containsItem(AccessItem item) {
        return findItem(item) != null;
    }

    /**
     * True when any item has a type other than 3; an empty list gives false.
     */
    public boolean hasNonDefaultItem() {
        for (int idx = 0; idx < size(); idx++) {
            AccessItem item = (AccessItem) get(idx);
            if (item.getType() != 3) {
                return true;
            }
        }
        return false;
    }

    public int indexOfItem(AccessItem item) {
        return indexOf(item);
    }


    /**
     * Returns the stored instance rather than the argument, so callers such as mergeFrom can
     * update the entry that is actually in the list.
     */
    public AccessItem findItem(AccessItem item) {
        for (AccessItem check : (Iterable<AccessItem>) this) {
            if (check.equals(item)) {
                return check;
            }
        }
        return null;
    }

    /**
     * Sizes must match and each item of sec must have an equal item here. With duplicates this is
     * one-directional: this [A, B] against sec [A, A] gives true, while this [A, A] against sec
     * [A, B] gives false.
     */
    public boolean containsAllItems(AccessControlList sec) {
        if (sec.size() == size()) {
            for (AccessItem check : (Iterable<AccessItem>) sec) {
                if (findItem(check) == null) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Iterates the Hashtable values, so order is unspecified and derived items not in the list are
     * included.
     */
    public Iterator indexedIterator() {
        return itemsByInternalId.values().iterator();
    }


    /**
     * Unlike hasMatchingItem, this sees derived items from field resolution and skips generic
     * items, which are never indexed.
     */
    public boolean hasIndexedItem(int flag) {
        for (AccessItem aclItem : (Collection<AccessItem>) itemsByInternalId.values()) {
            if (aclItem.isFlagSet(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the indexed access item with an ID of internalId.
     *
     * @param internalId The internal ID to find the access item for.
     * @return The access item, or null if none is indexed for this ID.
     */
    public AccessItem findByInternalId(long internalId) {
        // The key must be boxed as Long to match the stored keys; an Integer with the same value
        // would not be found.
        AccessItem item = (AccessItem)itemsByInternalId.get(new Long(internalId));
        return item;
    }

    /**
     * Lookup order: person ID, then organization ID, then each ancestor organization, then ID -99.
     * A null user gives null. A null sandbox skips the ancestor walk and goes straight to -99.
     */
    public AccessItem findItemForUser(BasicUser user) {
        AccessItem item = null;
        if (user != null) {
            long id = user.getPersonID();
            long orgId = user.getOrgID();
            item = findByInternalId(id);
            if (item == null) {
                item = findByInternalId(orgId);
                if (item == null) {
                    if (user.getSandbox() != null) {
                        Organization org = user.getSandbox().findOrganization(user.getOrgID());
                        if (org != null) {
                            // When the organization found carries the org ID already tried, the
                            // walk starts from its parent so that ID is not looked up twice.
                            if (org.getInternalId() == user.getOrgID()) {
                                org = (Organization) org.getParentCategory();
                            }
                            // The loop body is empty. The condition checks the current
                            // organization is set and nothing was found yet; the update then looks
                            // up that organization's ID and moves to its parent. The walk stops at
                            // the first hit or at the top of the hierarchy.
                            for (; org != null && item == null;
                                 item = findByInternalId(org.getInternalId()),
                                         org = (Organization) org.getParentCategory());
                        }
                    }
                    if (item == null) {
                        item = findByInternalId(-99);
                    }
                }
            }
        }
        return item;
    }


    /**
     * Same walk as findItemForUser without the person step: the organization itself, its
     * ancestors, then -99. A null organization returns null.
     */
    public AccessItem findItemForOrganization(Organization org) {
        AccessItem item = null;
        if (org != null) {
            item = findByInternalId(org.getInternalId());
            if (item == null) {
                org = (Organization) org.getParentCategory();
                for (; org != null && item == null; item = findByInternalId(org.getInternalId()), org = (Organization) org.getParentCategory());
                if (item == null) {
                    item = findByInternalId(-99);
                }
            }
        }
        return item;
    }


    /**
     * Removes pending items and returns true if any was removed.
     */
    public boolean removeMarkedItems() {
        AccessItem last = null;
        boolean rval = false;
        // Walking from the end means removing index i does not shift the positions still to be
        // visited.
        for (int i = size() - 1; i > -1; i--) {
            AccessItem current = (AccessItem) get(i);
            if (current.isPending()) {
                // remove(i) unindexes the item. The type-5 branch below re-indexes it, so it stays
                // reachable through findByInternalId although it is no longer in the list.
                remove(i);
                rval = true;
                if (current.getParent().getType() == 5) {
                    // keep the item indexed under the parent's type and name
                    current.setType(5);
                    current.setName(current.getParentName());
                    indexItem(current);
                }
            }
        }
        return rval;
    }

    /**
     * Copies an ACL
     */
    public void copyFrom(AccessControlList sec) {
        // Copying onto itself would clear the source before reading it, so that case does nothing.
        if (sec != this) {
            // LinkedList.clear is not overridden, so the index must be cleared separately.
            clear();
            itemsByInternalId.clear();

            if (sec != null && !sec.isEmpty()) {
                for (AccessItem item : (Iterable<AccessItem>) sec) {

                    AccessItem newItem;
                    //if RoleItem, clone is an RoleItem rather than AccessItem
                    if (item instanceof PermRolesSetupItem.RoleItem) {
                        // The copy is created with the source item's class so a RoleItem stays a
                        // RoleItem, then filled by copyFrom and indexed by addItem.
                        newItem = new PermRolesSetupItem.RoleItem();
                    } else {
                        newItem = new AccessItem();
                    }
                    newItem.copyFrom(item);
                    addItem(newItem);
                }
                // Temporary (derived) items are shared with the source, not copied. Because this
                // runs after the copies are indexed, a temporary source item with the same ID
                // replaces the copy's index entry.
                for (AccessItem item : (Collection<AccessItem>) sec.itemsByInternalId.values()) {
                    if (item.isTemporary()) {
                        indexItem(item);
                    }
                }

                if (sec.permissionsLookup != null) {
                    // Cloned so this list and the source do not share one permission cache.
                    permissionsLookup = (FieldPermissionsLookup) sec.permissionsLookup.clone();
                } else {
                    permissionsLookup = new FieldPermissionsLookup(Util.getDefaultSandbox());
                }
            } else if (permissionsLookup != null) {
                permissionsLookup.clearCache();
            } else {
                permissionsLookup = new FieldPermissionsLookup(Util.getDefaultSandbox());
            }
        }
    }

    /**
     * Binds each item and then the permission lookup to the same sandbox, creating the lookup with
     * that sandbox if none exists yet.
     */
    public void bindSandbox(Sandbox sandbox) {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            item.bindSandbox(sandbox);
        }
        if (permissionsLookup == null) {
            permissionsLookup = new FieldPermissionsLookup(sandbox);
        }
        getPermissionsLookup(sandbox).setSandbox(sandbox);
    }

    /**
     * Each item checks itself against the requirements; the list is not changed here.
     */
    public void validateItems(Sandbox sandbox, ValidateRequirements req) {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            item.checkRequirements(sandbox, req);
        }
    }

    /**
     * Normalizes this list and applies the field items of the given data provider.
     */
    @Override
    public void applyFieldAccess(FieldDataProvider acl, Sandbox sandbox) {
        // normalize runs first, dropping unresolvable items and duplicates before field items are
        // resolved against the provider. The lookup is then rebound to the sandbox even when acl
        // or sandbox is null.
        normalize((FieldSandbox) sandbox);
        if (acl != null && sandbox != null) {
            refreshFromProvider(acl, sandbox);
        }
        getPermissionsLookup(sandbox).setSandbox(sandbox);
    }

    /**
     * Call this method to apply the access level to this ACL by resolving field items.
     * The sandbox establishes the version of the configurator to dereference the field by
     * position.
     *
     * @param providerType the access level to resolve items to
     * @param sandbox      the sandbox
     */
    @Override
    public void setAccessLevel(int providerType, Sandbox sandbox) {
        // Without a data provider, resolveFieldItems only updates the subtype of field items at
        // providerType (or at position 1 when providerType is 2). Other positions fetch their
        // provider from the sandbox using each item's resolvedFieldPosition.
        normalize((FieldSandbox) sandbox);
        if (sandbox != null) {
            // no data provider is available here, so field items are resolved without one
            resolveFieldItems(providerType, null, sandbox);
        }
        if (permissionsLookup == null) {
            permissionsLookup = new FieldPermissionsLookup(sandbox);
        }
        getPermissionsLookup(sandbox).setSandbox(sandbox);
    }

    @Override
    public boolean referencesItem(Object item) {
        // True as soon as one item reports a reference to the given object.
        for (AccessItem acl : (Iterable<AccessItem>) this) {
            if (acl.referencesItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects any changes to users that effect the ACL in this call, and modifies the ACL
     * accordingly.
     *
     * @param sandbox the sandbox to use as a reference
     * @return true if this ACL was modified, false if nothing was done.
     */
    public boolean applyUserItems(Sandbox sandbox) {
        // For each sandbox user, either expands a type-5 index entry or asks the organization
        // chain whether an entry applies. In both cases it inserts a new type 3 item carrying the
        // found item's flags, with the found item passed as its parent. Returns true once
        // insertSorted has been called, even if insertSorted declined a duplicate.
        boolean modified = false;
        Iterator users = sandbox.getUserManager().userIterator();
        while (users.hasNext()) {
            BasicUser current = (BasicUser) users.next();
            AccessItem found = findByInternalId(current.getInternalID());
            if (found != null) {
                // Entries of other types, such as explicit person items, already cover the user,
                // so nothing is added for them.
                if (found.getType() == 5) {
                    // add an explicit item of type 3 for this person
                    insertSorted(new AccessItem(3, current.getPersonID(),
                            found.getFlags(), current.getDisplayName2(), true, found));
                    modified = true;
                }
            } else {
                // maybe a new user has been added? See if our parent is an organization
                found = findItemForOrganization(((BasicUser) current).getOrganization());
                if (found != null) {
                    insertSorted(new AccessItem(3, current.getPersonID(),
                            found.getFlags(), current.getDisplayName2(), true, found));
                    modified = true;
                }
            }
        }

        return modified;
    }

    /**
     * Simplifies an access list for a field. Drops items whose names cannot be resolved,
     * removes duplicates and re-indexes the remaining items.
     *
     * @param sandbox
     */
    public void normalize(FieldSandbox sandbox) {
        // Steps: drop unresolvable names, copy the list, clear all index entries except type 5,
        // sort the copy by access ID, type and field position, remove duplicates, and re-index
        // what remains.
        dropUnresolvedItems(sandbox);
        // A separate copy is sorted and iterated, so removeItem can change this list during the
        // loop without breaking the iteration.
        LinkedList<AccessItem> sortedList = new LinkedList<AccessItem>(this);
        // Type-5 entries are kept in the index across normalization; indexItem at the end restores
        // entries for the list items.
        Iterator prit = itemsByInternalId.values().iterator();
        while (prit.hasNext()) {
            if (((AccessItem) prit.next()).getType() != 5) {
                prit.remove();
            }
        }

        Collections.sort(sortedList, new Comparator() {
            public int compare(Object o1, Object o2) {
                long diff = ((AccessItem) o1).getAccessId() - ((AccessItem) o2).getAccessId();
                if (diff == 0) {
                    diff = ((AccessItem) o1).getType() - ((AccessItem) o2).getType();
                    if (diff == 0) {
                        diff = (((AccessItem) o1).getFieldPosition() - ((AccessItem) o2).getFieldPosition());
                    }
                }

                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
                return 0;
            }

            public boolean equals(Object obj) {
                return false;
            }
        });

        // Sentinels that no real item matches, so the first item in sorted order is always kept.
        long id = Long.MIN_VALUE;
        long type = Long.MIN_VALUE;
        int field = Integer.MIN_VALUE;
        String plannerName = "";
        for (AccessItem accessItem : sortedList) {
            AccessItem item = accessItem;
            // Type-11 items are compared by name with the last kept item, ignoring ID. Other items
            // are duplicates when access ID, type and field position all equal the last kept
            // item's.
            if (item.getType() == 11 && item.getType() == type && item.getName().equals(plannerName)) {
                // removeItem removes the first equal item in the list, which may be an earlier
                // equal instance rather than this one.
                removeItem(item);
            } else if (item.getType() != 11 && item.getAccessId() == id && item.getType() == type && item.getFieldPosition() == field) {
                removeItem(item);
            } else {
                id = item.getAccessId();
                type = item.getType();
                field = item.getFieldPosition();
                plannerName = item.getName();
            }
        }
        // Puts each remaining non-generic item back into the index after the earlier purge.
        for (AccessItem item : (Iterable<AccessItem>) this) {
            indexItem(item);
        }
    }

    /**
     * True only for field items whose field position is not 0.
     */
    public boolean hasNonZeroFieldItem() {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (item.isGeneric() && item.getFieldPosition() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The provider's own ID is used as the provider type, so field items at the provider's
     * position are resolved against it. A null provider does nothing.
     */
    public void refreshFromProvider(FieldDataProvider acl, Sandbox sandbox) {
        if (acl != null) {
            resolveFieldItems(acl.getFieldDataProviderId(), acl, sandbox);
        }
    }

    /**
     * Resolves the field items of this list. Temporary items are first removed from the
     * index; then, for every field item, the IDs referenced by the field's value are
     * resolved and derived items are indexed for them. Field items whose field cannot be
     * found are removed when the sandbox drops unresolvable items.
     *
     * @param providerType   the type of the data provider this list belongs to
     * @param optionalData   the optional data provider
     * @param sandbox        the sandbox used to validate values in the field list
     */
    public void resolveFieldItems(int providerType, FieldDataProvider optionalData, Sandbox sandbox) {

        // remove everything that is temporary from the index
        Iterator allWithIds = itemsByInternalId.values().iterator();
        // Derived items from an earlier resolution are temporary and are dropped here, so each
        // pass rebuilds them from current field values instead of merging into stale ones.
        while (allWithIds.hasNext()) {
            if (((AccessItem) allWithIds.next()).isTemporary()) {
                allWithIds.remove();
            }
        }

        // The list's own iterator is used so that unresolvable field items can be removed in
        // place. Field items are generic and never indexed, so the index needs no update.
        Iterator optionsIt = iterator();
        while (optionsIt.hasNext()) {
            AccessItem ip = (AccessItem) optionsIt.next();
            if (ip.isGeneric()) {
                int position = ip.getFieldPosition();
                // The item's access ID, cast to int, serves as the field identifier within the
                // field position.
                Field field = sandbox.findField(position, (int) ip.getAccessId());
                if (field != null) {
                    // Label for derived items: an entry of FieldListProvider.XML_TYPE chosen by
                    // the field's provider ID, a dot, and the field name.
                    String sourceName = FieldListProvider.XML_TYPE[field.getProviderId()] + "." + field.getName();
                    if (optionalData != null) {
                        // With an explicit provider, the provider for this item's field position
                        // is derived from it, and the item's IDs are re-read from that provider.
                        FieldDataProvider fdp =
                                FieldIteratorProvider.getFieldDataProvider2(sandbox, optionalData, ip.getFieldPosition());
                        resolveItemField(ip, field, sandbox, fdp);
                    } else {
                        // Items at the caller's own position keep the IDs they already hold; only
                        // their subtype is refreshed.
                        if (ip.getFieldPosition() == providerType || (providerType == 2
                                && ip.getFieldPosition() == 1)) {
                            // we keep the same data item, and get the user ids already in the object.
                            ip.setSubtypeFromField(field);
                        } else {
                            resolveItemField(ip, field, sandbox, sandbox.getDataProvider(ip.getFieldPosition(),
                                    ip.resolvedFieldPosition));
                        }
                    }
                    // Runs for every field found, including the shortcut branch, so IDs already
                    // held by the item also produce derived index entries.
                    addDerivedItems(sourceName, ip);
                } else if (sandbox.getUnresolvableMode() == UnresolvableMode.DROP) {
                    optionsIt.remove();
                }
            }
        }
    }

    /**
     * An empty list gives null rather than a zero-length array. Each element must be an
     * InternalIdProvider.
     */
    private long[] toInternalIds(List ids) {
        if (!ids.isEmpty()) {
            long[] idList = new long[ids.size()];
            int i = 0;
            Iterator idIt = ids.iterator();
            while (idIt.hasNext()) {
                idList[i++] = ((InternalIdProvider) idIt.next()).getInternalId();
            }
            return idList;
        }
        return null;
    }

    /**
     * A resolved ID of -1 means the value holds only a name. It is then looked up as a user
     * display name when giveUser is true, or as an organization name otherwise. Example: an
     * unresolved value naming no known user returns -1 and the caller skips it.
     */
    public static long resolveInternalId(Sandbox sandbox, FieldStringData fsd, boolean giveUser) {
        if (fsd.getResolvedId() == -1) {
            if (giveUser) {
                // look for the user, fetch his ID.
                BasicUser user = sandbox.getUserManager().getUserByDisplayName(fsd.toString());
                if (user != null) {
                    return user.getInternalId();
                }
            } else {
                //see if this is an organization
                Object obj = sandbox.getOrganizations().findByName(fsd.toString());
                if (obj instanceof Organization) {
                    return ((Organization) obj).getInternalId();
                }
            }
            // this value cannot be resolved and should be dropped
            return -1;
        } else {
            return fsd.getResolvedId();
        }
    }

    /**
     * A convenience method to access field data belonging to a named field.
     *
     * @param field      The field to fetch.
     * @param sandbox    The sandbox where we fetch on.
     * @param optionalFp The object where we will fetch the data; may be null.
     * @return Returns the resolved ID list, or null if no ID could be resolved.
     */
    public static long[] resolveIdsForField(Field field, Sandbox sandbox,
                                            FieldDataProvider optionalFp) {
        // ids might be null, basically
        long[] ids = null;
        // Any exception during fetching or resolving is reported through ErrorProcessing instead
        // of being thrown, and the method still returns.
        try {
            FieldData fd = field.fetchData((FieldSandbox) sandbox, optionalFp, (Slot) null);
            // Flag 512 on the field decides whether names are looked up as users rather than
            // organizations.
            boolean isUserList = field.hasFlags(512);
            if (fd instanceof FieldListData) {
                FieldListData flt = (FieldListData) fd;
                // Only non-empty list data with type code 2 is resolved; other list data leaves
                // ids null.
                if (flt.getCount() > 0 && flt.getDataType().getTypeCode() == 2) {
                    ids = new long[flt.getCount()];
                    ExtIterator values = ((FieldListData) fd).extIterator();
                    values.reset();
                    FieldStringData data;
                    int index = 0;
                    while (values.hasNext()) {
                        Object obj = values.next();
                        if (obj instanceof FieldStringData) {
                            data = (FieldStringData) obj;
                        } else {
                            // create a string a data method with the string value.
                            data = new FieldStringData(sandbox, obj.toString());
                        }
                        long found = resolveInternalId(sandbox, data, isUserList);

                        if (found != -1) {
                            ids[index++] = found;
                        }
                    }
                    // Unresolved values leave the array partly filled, so it is trimmed. Example:
                    // 3 values with 1 unresolved give index 2 and a 2-element copy. With none
                    // resolved the result is null, not an empty array.
                    if (index != ids.length) {
                        if (index != 0) {
                            long[] trimmed = new long[index];
                            System.arraycopy(ids, 0, trimmed, 0, index);
                            ids = trimmed;
                        } else {
                            ids = null;
                        }
                    }
                }
            } else if (fd instanceof FieldStringData) {
                // for a string field, there is no reason to return a 0-sized array.
                long found = resolveInternalId(sandbox, (FieldStringData) fd, isUserList);
                if (found != -1) {
                    ids = new long[]{found};
                }
            }
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Could not create User ID list for field " + field);
        }

        return ids;
    }

    /**
     * Re-reads the IDs of one field item. The field's flags decide the subtype and whether IDs go
     * to primary (users) or to the organization list. With no provider it only clears the IDs when
     * the subtype changed.
     */
    private void resolveItemField(AccessItem ip, Field field, Sandbox sandbox,
                                  FieldDataProvider optionalFp) {


        // reset the IDs before resolving them again.
        if (optionalFp != null) {
            // Cleared first so a branch that finds nothing leaves the item with no IDs instead of
            // stale ones.
            ip.setPrimaryIds(null);
            ip.setIds(null);
        }

        // update the subtype to correspond with the field being dereferenced.
        int oldSubtype = ip.getSubtype();
        ip.setSubtypeFromField(field);

        if (optionalFp != null) {
            // Stores the provider's internal ID. A later setAccessLevel call passes it to
            // sandbox.getDataProvider to find the same object again.
            ip.resolvedFieldPosition = optionalFp.getInternalId();
            if (field instanceof BasicUserProvider) {
                long[] userIds = null;
                BasicUser user = ((BasicUserProvider) field).lookupUserInSandbox(sandbox, optionalFp);
                if (user != null) {
                    userIds = new long[]{user.getInternalId()};
                }
                // Each branch expects a specific subtype from setSubtypeFromField. A mismatch is
                // passed to Verify.check and then overwritten, here with 0.
                if (ip.getSubtype() != 0) {
                    Verify.check(false, "GenericType set incorrectly");
                    ip.setSubtype(0);
                }
                ip.setPrimaryIds(userIds);
            } else if (field.hasFlags(512)) {
                if (ip.getSubtype() != 1) {
                    Verify.check(false, "GenericType set incorrectly");
                    ip.setSubtype(1);
                }
                FieldData fd = field.fetchData((FieldSandbox) sandbox, optionalFp, (Slot) null);
                long[] userIds = null;
                if (fd instanceof FieldListData) {
                    userIds = new long[((FieldListData) fd).getCount()];
                    ExtIterator values = ((FieldListData) fd).extIterator();
                    values.reset();
                    FieldStringData data;
                    int index = 0;
                    while (values.hasNext()) {
                        Object obj = values.next();
                        if (obj instanceof FieldStringData) {
                            data = (FieldStringData) obj;
                        } else {
                            // create a string a data method with the string value.
                            data = new FieldStringData(sandbox, obj.toString());
                        }

                        if (data.getResolvedId() == -1) {
                            // look the name up as a user first, then as a resource
                            if (!data.toString().isEmpty()) {
                                InternalIdProvider user = sandbox.getUserManager().getUserByDisplayName(data.toString());
                                if (user == null) {
                                    user = sandbox.getResourceManager().findByName(data.toString());
                                }
                                if (user != null) {
                                    userIds[index++] = user.getInternalId();
                                }
                            }
                        } else {
                            // this is an internal ID, so we will just add this to the
                            // list of resolved user IDs.
                            userIds[index++] = data.getResolvedId();
                        }
                    }
                }
                ip.setPrimaryIds(userIds);
            } else if (field.hasFlags(16384)) {
                if (field instanceof PerformingOrgsField) {
                    // The provider must be a PerformingOrgs.Model here. A null node list is
                    // treated as empty, which leaves both ID lists null.
                    LinkedNodeList projectOrgNodes = ((PerformingOrgs.Model) optionalFp).getPerformingOrgs();
                    if (projectOrgNodes == null)
                        projectOrgNodes = new LinkedNodeList();
                    LinkedNodeList organizations = new LinkedNodeList();
                    LinkedNodeList users = new LinkedNodeList();
                    ExtIterator potentialElements = projectOrgNodes.extIterator();
                    potentialElements.reset();

                    while (potentialElements.hasNext()) {
                        Object element = potentialElements.next();
                        // Organizations go to the organization list. Labor resources count only
                        // when the user manager knows their ID, and they become primary (user)
                        // IDs.
                        if (element instanceof Organization) {
                            organizations.add(element);
                        } else if (element instanceof LaborResource &&
                                sandbox.getUserManager().findUserById(((InternalIdProvider) element).getInternalId()) != null) {
                            users.add(element);
                        }
                    }
                    // IDs and subtype 2 are set only when at least one organization or user was
                    // found; otherwise the cleared IDs stay null.
                    if (!organizations.isEmpty() || !users.isEmpty()) {
                        if (ip.getSubtype() != 2) {
                            Verify.check(false, "GenericType set incorrectly");
                            ip.setSubtype(2);
                        }

                        // copy the ID list out.
                        ip.setPrimaryIds(toInternalIds(users));
                        ip.setIds(toInternalIds(organizations));
                    }
                } else {
                    // copy the organizations list out of the sandbox.
                    FieldData fd = field.fetchData((FieldSandbox) sandbox, optionalFp, (Slot) null);
                    long[] orgIds = null;
                    // List data gives subtype 4 and one entry per value. A single string gives
                    // subtype 3 and at most one ID. Names are resolved through the sandbox's
                    // organization lookup when no resolved ID is present.
                    if (fd instanceof FieldListData) {
                        if (ip.getSubtype() != 4) {
                            Verify.check(false, "GenericType set incorrectly");
                            ip.setSubtype(4);
                        }

                        orgIds = new long[((FieldListData) fd).getCount()];
                        ExtIterator values = ((FieldListData) fd).extIterator();
                        values.reset();
                        FieldStringData data;
                        int index = 0;
                        while (values.hasNext()) {
                            Object obj = values.next();
                            if (obj instanceof FieldStringData) {
                                data = (FieldStringData) obj;
                            } else {
                                // create a string a data method with the string value.
                                data = new FieldStringData(sandbox, obj.toString());
                            }

                            if (data.getResolvedId() == -1) {
                                Object main = sandbox.getOrganizations().findByName(data.toString());
                                if (main instanceof Organization) {
                                    orgIds[index++] = ((Organization) main).getInternalId();
                                }
                            } else {
                                orgIds[index++] = data.getResolvedId();
                            }
                        }
                    } else if (fd instanceof FieldStringData) {
                        if (ip.getSubtype() != 3) {
                            Verify.check(false, "GenericType set incorrectly");
                            ip.setSubtype(3);
                        }

                        if (((FieldStringData) fd).getResolvedId() != -1) {
                            orgIds = new long[]{((FieldStringData) fd).getResolvedId()};
                        } else {
                            Object main = sandbox.getOrganizations().findByName(fd.toString());
                            if (main instanceof Organization) {
                                orgIds = new long[]{((Organization) main).getInternalId()};
                            }
                        }
                    }
                    ip.setIds(orgIds);
                }
            }
        } else {
            // Without a provider the existing IDs are kept, unless the field now calls for a
            // different subtype; then they no longer match and are cleared.
            if (oldSubtype != ip.getSubtype()) {
                ip.setPrimaryIds(null);
                ip.setIds(null);
            }
        }
    }

    /**
     * Primary IDs produce type-5 derived items and secondary IDs produce type-6 items, all named
     * after the source field.
     */
    private void addDerivedItems(String sourceName, AccessItem ip) {
        if (ip.hasIds()) {
            addDerivedItemsOfType(sourceName, ip, ip.getPrimaryIds(), 5);
        }

        if (ip.hasSecondaryIds()) {
            addDerivedItemsOfType(sourceName, ip, ip.getSecondaryIds(), 6);
        }
    }

    /**
     * For each ID with no index entry, a derived item is created, merged with the field item and
     * indexed, but never added to the list. An existing temporary entry, for example one derived
     * from another field item in the same pass, gets the flags ORed in and the source appended to
     * its name. Example: flags 2 and 4 give 6, and names "a" then "b" give "a, b". Non-temporary
     * entries, which are explicit list items, are left as they are.
     */
    private void addDerivedItemsOfType(String sourceName, AccessItem ip, long[] ids, int asType) {
        AccessItem derived;

        AccessItem other;
        for (int i = 0; i < ids.length; i++) {
            other = findByInternalId(ids[i]);
            if (other == null) {

                // create a derived item with this ID.
                derived = new AccessItem(asType, ids[i],
                        ip.getFlags(), sourceName, false, ip, false);

                derived.merge(ip);
                indexItem(derived);
            } else if (other.isTemporary()) {
                other.setFlags(other.getFlags() | ip.getFlags());
                other.setName(other.getName() + ", " + sourceName);
                other.merge(ip);
            }
        }
    }

    /**
     * Creates a field value string of the item names, separated by semicolons.
     *
     * @return the joined names
     */
    public String joinNames() {
        // Names are refreshed first so the joined value matches current labels. Items are
        // separated by ";" with no trailing separator: [Ann, Bob] gives "Ann;Bob", and an empty
        // list gives "".
        String value = "";
        refreshNames();
        boolean first = true;

        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (!first) {
                value += ";";
            }
            value += item.getName();
            first = false;
        }
        return value;
    }

    /**
     * Same as joinNames but joins display names with ", ".
     */
    public String joinDisplayNames() {
        String value = "";
        refreshNames();
        boolean first = true;

        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (!first) {
                value += ", ";
            }
            value += item.getDisplayName();
            first = false;
        }
        return value;
    }

    /**
     * Non-generic items, and generic items whose access ID is at least 100000000, take their value
     * from their label; other field items keep theirs.
     */
    public void refreshNames() {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (!item.isGeneric() || item.getAccessId() >= 100000000) {
                item.setValue(item.getLabel());
            }
        }
    }

    /**
     * Each item recomputes its own value; membership and the index are unchanged.
     */
    public void recalculateItems() {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            item.refreshValue();
        }
    }

    /**
     * Clears the value of every item in the list.
     */
    public void clearItemValues() {
        for (AccessItem item : (Iterable<AccessItem>) this) {
            item.setValue(null);
        }
    }

    // calls resolveFromValue for each item and discards the item
    // if the resolve doesn't return true.
    public void removeUnresolvedItems() {
        // Removing through the iterator bypasses unindexItem, so the whole index is rebuilt
        // afterwards from the items that remain.
        for (Iterator iter = iterator(); iter.hasNext(); ) {
            AccessItem item = (AccessItem) iter.next();
            if (item.resolveFromValue() == false) {
                log.debug("COULD NOT RESOLVE Access Item; removing from ACL: " + item);
                iter.remove();
            }
        }
        itemsByInternalId.clear();
        for (AccessItem item : (Iterable<AccessItem>) this) {
            indexItem(item);
        }
        LinkedList sortedList = new LinkedList(this);
        // Sorted by access ID only. An item is dropped when both its ID and its field position
        // equal those of the last kept item.
        Collections.sort(sortedList, new Comparator() {
            public int compare(Object o1, Object o2) {
                long diff = ((AccessItem) o1).getAccessId() - ((AccessItem) o2).getAccessId();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                }
                return 0;
            }

            public boolean equals(Object obj) {
                return false;
            }
        });

        long id = Long.MIN_VALUE;
        long field = Long.MIN_VALUE;
        for (AccessItem accessItem : (LinkedList<AccessItem>) sortedList) {
            AccessItem item = accessItem;
            if (item.getAccessId() == id && item.getFieldPosition() == field) {
                removeItem(item);
            } else {
                field = item.getFieldPosition();
                id = item.getAccessId();
            }
        }
    }


    /**
     * Items to drop are collected first and removed afterwards, because removing from the list
     * while iterating it would break the iteration. resolveName is called on every item, so names
     * are set even when the mode does not drop.
     */
    public void dropUnresolvedItems(FieldSandbox sandbox) {
        ArrayList<AccessItem> list = new ArrayList();
        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (!item.resolveName(sandbox, true) &&
                    sandbox.getUnresolvableMode() == UnresolvableMode.DROP) {
                log.debug("Removing " + item + " from an access list.\n Could not set name.");
                list.add(item);
            }
        }
        for (AccessItem item : (ArrayList<AccessItem>) list) {
            removeItem(item);
        }
    }


    /**
     * Does nothing when no default sandbox exists.
     */
    public void resolveDefaultSandbox() {
        if (Util.hasDefaultSandbox()) {
            dropUnresolvedItems((FieldSandbox) Util.getDefaultSandbox());
        }
    }


    /**
     * An item equal to one already present only ORs its flags into the stored item, e.g. 2 and 4
     * give 6. Otherwise the same instance from acl is added and indexed, so both lists then hold
     * it.
     */
    public void mergeFrom(AccessControlList acl) {
        for (AccessItem item : (Iterable<AccessItem>) acl) {
            AccessItem other = findItem(item);
            if (other != null) {
                other.setFlags(other.getFlags() | item.getFlags());
            } else {
                addItem(item);
            }
        }
    }

    /**
     * Collects the e-mail recipients of every user this list applies to, and the names
     * of the list's e-mail items. Matching users are added to users if it is not null.
     *
     * @param users
     */
    public List collectNames(Sandbox sandbox, LinkedNodeList users) {
        // A user counts when findItemForUser finds an entry through person, organization,
        // ancestors or -99. Their e-mail recipients are added without a duplicate check, and only
        // type-11 item names are checked against the names already collected.
        List names = new ArrayList();
        Iterator it = sandbox.getUserManager().userIterator();
        while (it.hasNext()) {
            BasicUser user = (BasicUser) it.next();
            if (findItemForUser((BasicUser) user) != null) {
                names.addAll(((BasicUser) user).getEmailRecipients(sandbox.getMailSettings().overrideUserOptions()));
                if (users != null) {
                    users.add(user);
                }
            }
        }
        for (AccessItem item : (Iterable<AccessItem>) this) {
            if (item.getType() == 11 && !names.contains(item.getName())) {
                names.add(item.getName());
            }
        }
        return names;
    }

    /**
     * Removes every matching field item, not just the first. Iterator removal skips unindexItem,
     * and field items are never indexed, so the index stays consistent.
     */
    public boolean removeFieldItem(int fieldType, int position) {
        boolean removed = false;
        for (Iterator iter = iterator(); iter.hasNext(); ) {
            AccessItem item = (AccessItem) iter.next();
            if (item.isGeneric() &&
                    fieldType == item.getFieldPosition() &&
                    position == item.getAccessId()) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Permissions are looked up for the current client user, with results cached in
     * permissionsLookup until clearFieldPermissions.
     */
    public FieldPermissionsLookup.AllowReadWrite checkFieldAccess(Field field) {
        return permissionsLookup.lookupPermission(this, Client.getCurrentUser(), field);
    }

    public void clearFieldPermissions() {
        permissionsLookup.clearCache();
    }

    /**
     * Creates the lookup with the given sandbox only when none exists; an existing lookup keeps
     * its sandbox until setSandbox is called on it.
     */
    public FieldPermissionsLookup getPermissionsLookup(Sandbox s) {
        if (permissionsLookup == null) {
            permissionsLookup = new FieldPermissionsLookup(s);
        }
        return permissionsLookup;
    }

    @Override
    public boolean hasAccess(AccessControlManager acm, String tag) {
        // Delegates the decision to the manager, passing this list.
        return acm.hasAccess(this, tag);
    }

    @Override
    public AccessControlList getAccessControlList(Sandbox s) {
        // The list is its own ACL, so the sandbox argument is not needed.
        return this;
    }

    // The forms other classes use for the methods above.

    public Iterator itemIterator() {
        return iterator();
    }

    /** Resolves the items of this list against an object (organization, project, task ...) of the sandbox. */
    public void resolve(FieldDataProvider provider, Sandbox sandbox) {
        // Resolves field items only; unlike bind it does not normalize or rebind the permission
        // lookup.
        refreshFromProvider(provider, sandbox);
    }

    public void resolve(FieldSandbox sandbox) {
        // Runs only normalize: it drops unresolvable items, removes duplicates and re-indexes,
        // without resolving field values.
        normalize(sandbox);
    }

    /**
     * Full path: normalize, resolve against the provider, and rebind the permission lookup.
     */
    public void bind(FieldDataProvider provider, Sandbox sandbox) {
        applyFieldAccess(provider, sandbox);
    }

    public void applyForumFile(FieldDataProvider forumFile, Sandbox sandbox) {
        applyFieldAccess(forumFile, sandbox);
    }

    /**
     * Resolves field items without a provider, as described at setAccessLevel.
     */
    public void bindToSandbox(int providerType, Sandbox sandbox) {
        setAccessLevel(providerType, sandbox);
    }

    public void validate(Sandbox sandbox, ValidateRequirements requirements) {
        validateItems(sandbox, requirements);
    }

    /** Adds the user items implied by the list's group items; true when the list changed. */
    public boolean addImplicitItems(Sandbox sandbox) {
        return applyUserItems(sandbox);
    }

    /**
     * Only the sandbox is passed on; the user set comes from its user manager.
     */
    public boolean resolveUsers(UserList users, Sandbox sandbox) {
        return applyUserItems(sandbox);
    }

    public boolean resolveMembers(Sandbox sandbox) {
        return applyUserItems(sandbox);
    }

    public boolean expand(Sandbox sandbox) {
        return applyUserItems(sandbox);
    }

    /** Removes the items added as implicit (marked) ones; true when the list changed. */
    public boolean removeImplicitItems() {
        // Returns true when at least one pending item was removed.
        return removeMarkedItems();
    }

    /** True when the list holds field items, whose implied users can be shown. */
    public boolean canShowImplicit() {
        return hasFieldItems();
    }

    /**
     * clear is not overridden, so the index is emptied here as well; the permission lookup is
     * kept.
     */
    public void reset() {
        clear();
        itemsByInternalId.clear();
    }

    /**
     * Null or non-FieldDataProvider objects fail the instanceof test and are ignored.
     */
    public void refreshFromProvider(Object provider, Sandbox sandbox) {
        if (provider instanceof FieldDataProvider)
            refreshFromProvider((FieldDataProvider) provider, sandbox);
    }
}
