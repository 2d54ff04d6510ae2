/*
 * Holds an ordered, editable pick list whose entries also form a tree under a root entry with
 * internal id 0, so the flat order and the parent/child links must stay consistent. Add, insert,
 * move and remove update both, and relinkParents rebuilds the tree from each entry's parent id
 * after loads, clones and moves. Per-alias translations are String arrays in list order keyed by
 * alias kind; they are copied into entry attributes for editing and rebuilt from them. Lists over
 * 50 entries use a name index, and the list serializes with a version number and resolves
 * references by name or internal id.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionItem;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreeNode;

public class NamedPickList extends LinkedNodeList
        implements BasicPickList, SolutionItem {

    public static final long serialVersionUID = -6451416768229671766L;
    /**
     * Next entry id to hand out; it starts at 1 because id 0 marks the root, and addEntry raises
     * it past any explicit id it receives.
     */
    private long nextId = 1;
    /**
     * Root of the tree returned by asTree; entries with no parent or a parent id of 0 are attached
     * here by relinkParents.
     */
    private EditablePickListEntry rootEntry = new EditablePickListEntry(0L);

    /**
     * Name-to-entry map used only for lists over 50 entries; writeExternal does not write it, so
     * it is null after a read until getByKey rebuilds it.
     */
    public transient HashMap nameIndex = null;
    /**
     * An array is only used when its length equals size(); applyValues, loadAliasMaps and
     * translateValue skip arrays of any other length.
     */
    public HashMap aliasValues = null;   // map Integer( kind ) to String[] -- holds translations in column order of list
    public LocalizableString nameString;
    /**
     * Id of the list itself, separate from entry ids; -1 until set, and the value resolve compares
     * in id-based modes.
     */
    public long internalId = -1;

    @Override
    public boolean isBuiltIn() {
        return true;
    }

    /**
     * @param kind
     * @return string[] array of translation values
     */
    public String[] getOrCreateValues(int kind) {
        String[] v = null;
        if (aliasValues == null)
            aliasValues = new HashMap();
        else
            v = getValues(kind);

        // A kind with no array gets a new all-null array sized to the current entry count, stored
        // before it is returned so callers can fill it in place.
        if (v == null) {
            v = new String[size()];
            aliasValues.put(new Integer(kind), v);
        }

        return v;
    }

    /**
     * @param kind
     * @return string[] values
     */
    public String[] getValues(int kind) {
        if (aliasValues != null)
            return (String[]) aliasValues.get(new Integer(kind));

        return null;
    }

    public void applyValues(int kind) {
        // Sets each entry's display name from the kind's array by position; if the array is
        // missing or its length differs from size(), every display name is set to null instead.
        String[] values = getValues(kind);

        if ((values != null) && (values.length != size()))
            values = null;

        int i = 0;
        for(Object item : this) {
            if (item instanceof EditablePickListEntry) {
                EditablePickListEntry entry = (EditablePickListEntry) item;
                entry.setDisplayName(values != null ? values[i] : null);
            }
            // The index advances for every item, not only entries, so it stays aligned with the
            // array positions.
            i++;
        }
    }

    /**
     * Copies the stored values of every active alias map into the attributes of the entries.
     * @param sandbox
     * @return List< AliasMapList.AliasMap > of active aliases, in attribute order
     */
    public ArrayList loadAliasMaps(Sandbox sandbox) {
        ArrayList maps = new ArrayList();

        for (AliasMapList.AliasMap map: (Iterable<AliasMapList.AliasMap>) sandbox.getAliasMaps()) {
            // Only built-in alias maps are collected; each map's position in the returned list is
            // the attribute slot its values are copied into.
            if (map.isBuiltIn()) {
                maps.add(map);

                String[] values = getValues(map.kind);

                if ((values != null) && (values.length == size())) {
                    int i = 0;
                    for (Object item : this) {
                        if (item instanceof EditablePickListEntry) {
                            EditablePickListEntry entry = (EditablePickListEntry) item;
                            // maps.size()-1 is this map's index in the result, e.g. the third
                            // built-in map fills attribute 2, the same index rebuildValues reads
                            // back for maps.get(2).
                            entry.setAttribute(maps.size()-1, values[i]);
                        }
                        i++;
                    }
                }
            }
        }

        return maps;
    }

    public void removeValues(int kind) {
        if (aliasValues != null)
            aliasValues.remove(new Integer(kind));
    }

    /**
     * @param kind
     * @return true if an alias with the passed kind ID exists.
     */
    public boolean hasValues(int kind) {
        if (aliasValues != null)
            return aliasValues.containsKey(new Integer(kind));
        return false;
    }

    /**
     * Build list of aliasValues - value lists indexed by alias IDs, based on attribute values collected into entries
     * @param maps list of active aliases
     * @return the rebuilt alias values, or null if there are none
     */
    public HashMap rebuildValues(ArrayList maps) {
        // Existing translations are discarded first; each alias's values are then read from entry
        // attribute i, the index loadAliasMaps assigned.
        if (aliasValues != null)
            aliasValues.clear();
        else
            aliasValues = new HashMap();

        // One scratch array is reused for every alias and stored as a clone, so each kind keeps
        // its own copy.
        String[] v = new String[size()];

        for (int i=0; i < maps.size(); i++) {
            AliasMapList.AliasMap map = (AliasMapList.AliasMap) maps.get(i);
            boolean save=false;
            int j=0;
            for(Object item : this) {
                if (item instanceof EditablePickListEntry) {
                    EditablePickListEntry entry = (EditablePickListEntry) item;
                    String val = entry.getAttribute(i);
                    // Empty strings count as no translation and are stored as null.
                    if ((val != null) && (val.length() > 0)) {
                        v[j] = val;
                        save = true;
                    }
                    else {
                        v[j] = null;
                    }
                }

                j++;
            }

            // An alias whose entries all have null or empty attributes gets no array at all.
            if (save)
                aliasValues.put(new Integer(map.kind), v.clone());
        }

        // Display names are refreshed from the current sandbox's preferred alias, which sets them
        // to null if that alias has no stored array of matching length.
        applyValues(Util.currentSandbox().getAliasMapList().getPreferredAlias().kind);

        // The attribute copies are cleared once their values have been captured.
        for(Object item : this) {
            if (item instanceof EditablePickListEntry)
                ((EditablePickListEntry) item).clearAttributes();
        }

        // An empty map is replaced by null so hasValues and getValues report nothing and the
        // caller receives null.
        if (aliasValues.isEmpty()) aliasValues = null;

        return aliasValues;
    }

    @Override
    public void setName(String ns) {
        // A null or empty name drops the name entirely, and getName then builds a label from the
        // contents.
        if ((ns != null) && (ns.length() > 0)) {
            if (nameString == null)
                nameString = new LocalizableString();

            nameString.setLocalized(ns);
        }
        else
            nameString = null;
    }

    @Override
    public BasicPickList copyFor(FieldSandbox context) {
        // Only lists with entries or a non-empty localized name go through the context's
        // collection via getOrAdd; an empty unnamed list, or a context without a collection,
        // returns this list.
        if (!isEmpty() || ((nameString != null) && (nameString.getLocalized().length() != 0))) {
            PickListCollection c = context.getPickListCollection();
            if (c != null)
                return c.getOrAdd(this);
        }
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Two unnamed lists are equal when they have the same size and pairwise equal entries in
        // order; two named lists are equal when their localized names match, whatever their
        // contents; a named and an unnamed list are never equal.
        if (obj instanceof NamedPickList) {
            NamedPickList other = (NamedPickList) obj;
            if (other.nameString == null)
            {
                if ((nameString == null) && (other.size() == size()))
                {
                    Iterator i = iterator();
                    Iterator io = other.iterator();
                    boolean same = true;
                    while (i.hasNext()) {
                        if (!i.next().equals(io.next())) {
                            same = false;
                            break;
                        }
                    }
                    result = same;
                }
            } 
            else if (nameString != null)
            {
                result = nameString.getLocalized().equals(other.nameString.getLocalized());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String describe() {
        // Unlike getName, an unnamed list describes itself as empty text.
        if (nameString != null)
            return nameString.getLocalized();
        else
            return "";
    }

    @Override
    public String getName() {
        // Without a localized name the label is "[" plus the items joined by
        // FieldListData.separator and a space, plus "]"; once the text passes 35 characters at a
        // separator, "..." is appended and the remaining items are skipped.
        if ((nameString == null) || (nameString.getLocalized().length() == 0)) {
            // compute a name from contents
            StringBuffer name = new StringBuffer();
            name.append("[");
            for (Iterator i = iterator(); i.hasNext();) {
                Object next = i.next();
                // An item that is this list is written as empty text, since its toString would
                // call getName again and recurse without end.
                name.append((next == this) ? "" : String.valueOf(next));
                if (i.hasNext()) {
                    name.append(FieldListData.separator);
                    if (name.length() > 35) {
                        name.append("...");
                        break;
                    } else {
                        name.append(" ");
                    }
                }
            }
            name.append("]");
            return name.toString();
        } else {
            return nameString.getLocalized();
        }
    }

    public NamedPickList() {
    }

    public NamedPickList(String name) {
        // an empty name leaves the list unnamed
        if ((name != null) && (name.length() > 0))
            nameString = new LocalizableString(name);
    }

    /**
     * Entry ids start at initial instead of 1.
     */
    public NamedPickList(long initial) {
        nextId = initial;
    }

    public NamedPickList(List init) {
        setContents(init);
    }

    public void setContents(List init) {
        // Replaces all entries; an index is prepared when the source has more than 50 items and
        // filled once the entries are added.
        nameIndex = null;
        if (init.size() > 50) {
            nameIndex = new HashMap();
        }

        addEntries(init.iterator());
        if (nameIndex != null) {
            for (EditablePickListEntry entry : (Iterable<EditablePickListEntry>) this)
                nameIndex.put(entry.getName(), entry);
        }
        // A NamedPickList source also passes on its id counter, the same root entry object (not a
        // copy), and a copy of its name.
        if (init instanceof NamedPickList) {
            this.nextId = ((NamedPickList) init).nextId;
            this.rootEntry = ((NamedPickList) init).rootEntry;
            if (((NamedPickList) init).nameString == null) {
                this.nameString = null;
            } else {
                this.nameString = new LocalizableString(((NamedPickList) init).nameString);
            }
        }
    }

    public void addEntries(Iterator init) {
        // Each source item is converted: editable entries via asEntry, other pick list entries via
        // the copy constructor, and anything else into a new entry named by its toString (empty
        // for null) with a fresh id under the root; nameIndex is not touched here.
        clear();

        while (init.hasNext()) {
            EditablePickListEntry newEntry;
            Object item = init.next();
            if (item instanceof EditablePickListEntry)
                newEntry = ((EditablePickListEntry) item).asEntry();
            else if (item instanceof BasicPickListEntry)
                newEntry = new EditablePickListEntry((BasicPickListEntry) item);
            else {
                newEntry = new EditablePickListEntry(((item == null) ? "" : item.toString()), "", nextInternalId());
                newEntry.setParent(rootEntry);
            }
            add(newEntry);
        }
    }

    @Override
    public Object clone() {
        // Copied entries whose parent is this list's root get a null parent, so relinkParents
        // attaches them to the clone's own root; deeper entries are linked through their parent
        // ids.
        NamedPickList c = new NamedPickList();

        for(Iterator i = iterator(); i.hasNext(); ) {
            EditablePickListEntry item = (EditablePickListEntry) i.next();
            EditablePickListEntry newItem = new EditablePickListEntry(item);
            c.add(newItem);
            // internal children will be bound by relink below. Short cut: 
            if (((EditablePickListEntry) newItem.getParent()).getInternalId() == rootEntry.getInternalId())
                newItem.setParent(null);
        }
        // The id counter is copied before relinking so ids handed out by the clone do not repeat
        // ids of the copied entries.
        c.nextId = this.nextId;
        c.relinkParents();

        if (nameString == null)
            c.nameString = null;
        else
            c.nameString = new LocalizableString(nameString);

        // HashMap.clone is shallow, so the String arrays are shared between this list and the
        // clone.
        if (aliasValues != null)
            c.aliasValues = (HashMap) aliasValues.clone();

        return c;
    }

    @Override
    public void setParentItem(EditableNamedItem parentInterface) {
        NamedPickList parent = (NamedPickList) parentInterface;
        // Takes over the parent's id counter, a copy of its name, and its entries; the alias map
        // object is shared, not copied, so changes to it through either list show in both.
        this.nextId = parent.nextId;
        if (parent.nameString == null)
            this.nameString = null;
        else
            this.nameString = new LocalizableString(parent.nameString);

        this.aliasValues = parent.aliasValues;

        this.clear();
        this.addAll(parent);
    }

    @Override
    public TreeNode asTree() {
        return rootEntry;
    }

    public EditablePickListEntry addCopyOf(String key, EditablePickListEntry src) {
        // The new entry gets a fresh id and sits under the entry named by key or under the root,
        // with display value, code and attributes taken from src.
        EditablePickListEntry newItem = 
                addEntry(nextInternalId(), key, src.getDisplayValue(), src.getCode());
        newItem.copyAttributes(src);
        return newItem;
    }

    public EditablePickListEntry addEntry(long entryId, String key, String name, String code) {
        EditablePickListEntry newItem = new EditablePickListEntry(name, code, entryId);
        // Keeps nextId above every explicit id, e.g. adding id 7 while nextId is 5 moves it to 8,
        // so later nextInternalId calls cannot reuse 7.
        if (this.nextId <= entryId)
            this.nextId = entryId + 1;

        // attach to the entry named by key, or to the root if there is none
        EditablePickListEntry parentItem = null;
        if ((key != null) && (key.length() > 0)) {
            parentItem = (EditablePickListEntry) getByKey(key);
            if (parentItem != null)
                newItem.attachTo(parentItem);
            else
                newItem.attachTo(rootEntry);
        }
        else
            newItem.attachTo(rootEntry);

        add(newItem);
        // The index is only updated if it already exists; otherwise getByKey builds it on demand.
        if (nameIndex != null)
            nameIndex.put( newItem.getName(), newItem );

        return newItem;
    }

    public EditablePickListEntry insertEntry(int atIndex, String name, String code) {
        // first create the new item
        EditablePickListEntry newItem = new EditablePickListEntry(name, code, nextInternalId());
        if (atIndex >= 0) {
            EditablePickListEntry atEntry = getEntryAt(atIndex); // entry from the linked list at this index
            if (atEntry != null) {
                //set the parent of this new item to the parent of the item which will be supplanted here
                newItem.setParent(((EditablePickListEntry) atEntry.getParent()));
                //get the location of 'atEntry' inside the childreeIndex of it's parent
                ((EditablePickListEntry) atEntry.getParent()).insertBefore(newItem, atEntry);
            }
            else {
                newItem.attachTo(rootEntry);
            }
            add(atIndex, newItem);
        }
        else {
            //get the last item and attach the new item to that item's parent
            EditablePickListEntry atEntry = getEntryAt(getEntryCount() - 1);
            if (atEntry != null) {
                newItem.attachTo((EditablePickListEntry) atEntry.getParent());
            }
            else {
                newItem.attachTo(rootEntry);
            }
            add(newItem);
        }
        if (nameIndex != null)
            nameIndex.put( newItem.getName(), newItem );

        return newItem;
    }

    public long nextInternalId() {
        // Returns the current counter and then advances it, so a new list's first id is 1.
        return this.nextId++;
    }

    @Override
    public BasicPickListEntry getEntryById(long id) {
        // Linear scan returning the first entry with the id, or null.
        Iterator i = iterator();
        while (i.hasNext()) {
            Object item = i.next();
            if (item instanceof EditablePickListEntry && ((EditablePickListEntry) item).getInternalId() == id) {
                return (EditablePickListEntry) item;
            }
        }

        return null;
    }

    @Override
    public Object getByName(String name) {
        // Matches an item's toString against name through Util.sameString, returning the first
        // match or null.
        Iterator i = iterator();
        while (i.hasNext()) {
            Object item = i.next();
            if (Util.sameString(item.toString(), name))
                return item;
        }

        return null;

    }

    @Override
    public Object getByKey(String key) {
        // nameIndex is a map of names to entries.
        if (size() > 50) {
            if (nameIndex == null) {
                nameIndex = new HashMap();
                for (EditablePickListEntry entry : (Iterable<EditablePickListEntry>) this) {
                    nameIndex.put(entry.getName(), entry);
                }
            }
            return nameIndex.get(key);
        }
        else {
            for (EditablePickListEntry entry : (Iterable<EditablePickListEntry>) this) {
                if (Util.sameString(entry.getName(), key))
                    return entry;
            }
            return null;
        }
    }

    public EditablePickListEntry findByTitle (String title)
    {
        // Matches on the entry's code path rather than its name, returning the first match or
        // null.
        for (EditablePickListEntry item : (Iterable<EditablePickListEntry>) this) {
            if (Util.sameString(item.getCodePath(), title)) {
                return item;
            }
        }

        return null;
    }
    
    public String translateValue(Sandbox sb, String aliasName, String value) {
    	// Finds the alias by name and, if its array matches the list size, returns the toString of
    	// the first item whose translation equals value ignoring case; in every other case, such
    	// as an unknown alias or no match, value is returned unchanged.
    	if ((aliasName != null) && !aliasName.isEmpty()) {
    		AliasMapList.AliasMap map = sb.getAliasMapList().findByName( aliasName );
    		if (map != null) {
    			String[] values = getValues( map.kind );
    			if ((values != null) && (values.length == size())) {
    				int i=0;
    				for (Object item : this) {
    					if ((values[i] != null) && values[i].equalsIgnoreCase(value))
    						return item.toString();
    					i++;
    				}
    			}
    		}
    	}
    	
    	return value;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeInt(4);	// we're 'serialized' up to version4.
        // Field order must match readExternal: id counter, name, alias map, list id, then the
        // superclass data.
        output.writeLong(nextId);
        output.writeObject(this.nameString);
        output.writeObject(this.aliasValues);
        output.writeLong(internalId);
        super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        int v = input.readInt();	// 1-2: name as String, 2+: alias values, 3+: LocalizableString name, 4+: internal id
        nextId = input.readLong();
        if (v > 0) {
            // Streams below version 3 carry the name as a plain String, which is wrapped here; a
            // version of 0 or less reads only the id counter before the superclass data.
            if (v < 3) {
                String s = (String) input.readObject();
                if (s == null) 
                    nameString = null;
                else
                    nameString = new LocalizableString( s );
            }
            else
                this.nameString = (LocalizableString) input.readObject();

            if (v > 1) {
                aliasValues = (HashMap) input.readObject();
            }

            if (v > 3)
                internalId = input.readLong();
        }
        super.readExternal(input);
        // Parent links are rebuilt after the entries are read, attaching each entry to the root or
        // to its parent by id.
        relinkParents();
    }

    /**
     * Empties every child list, the root's included, and clears parent links that point to the
     * root so relinkParents can rebuild the tree; links to other parents stay because
     * relinkParents looks up their ids. The name index is dropped as well.
     */
    public void clearChildLists() {
        // clear all children lists
        if (rootEntry.hasChildren())
            rootEntry.getChildren2().clear();

        ExtIterator ee = iterator2();
        ee.reset();
        while (ee.hasNext()) {
            EditablePickListEntry item = (EditablePickListEntry) ee.next();
            if (item.hasChildren())
                item.getChildren2().clear();
            EditablePickListEntry parent = (EditablePickListEntry) item.getParent();
            if (parent != null && (parent.getInternalId() == 0))
                item.setParent( null ); // keep items only meaningfully linked to parents.
        }
        nameIndex = null;
    }

	/**
	 * Rebuilds internal tree structures. This may be necessary if new content was loaded in the 
	 * this list from other lists (e.g. complex list operations of parts, reading from other lists).
	 * A list may become out of order during such operations, and some items may appear in the list before
	 * their parents.
	 * @note Client code calling this function should call {@link #clearChildLists()} before calling this function
	 */
    public boolean relinkParents() {
        // aux0 is the previously processed entry; the parent is first sought through
        // aux0.getAncestorById, which finds it when the list is in tree order.
        EditablePickListEntry aux0 = null;
        boolean good = true;

        for (EditablePickListEntry item : (Iterable<EditablePickListEntry>) this) {
            EditablePickListEntry parent;
            if (item.getParent() instanceof EditablePickListEntry) {
                EditablePickListEntry parentProxy = (EditablePickListEntry) item.getParent();
                if (parentProxy.getInternalId() != 0) {
                    // there is a hierachy. - try to find right parent in preceding items
                    long parentId = parentProxy.getInternalId();
                    parent = (aux0 != null) ? aux0.getAncestorById(parentId) : null;

                    // if not found, then search in the whole list. For popping items that got out of order.
                    if (parent == null) {
                        // Fallback scan of the whole list; a parent id that is not in the list
                        // puts the entry under the root. Either fallback makes the method return
                        // false.
                        parent = (EditablePickListEntry) getEntryById(parentId);
                        if (parent == null) {
                            Verify.check(false, "Couldn't find parent. Hierarchy in question for picklist.");
                            parent = rootEntry;
                        }
                        else
                            Verify.check(false, "Couldn't find parent using sibling search. Found using long search. List must be out of order.");

                        good = false;
                    }
                }
                else
                    parent = rootEntry;
            }
            else
                parent = rootEntry;

            // Entries are attached in list order, so a parent that comes earlier is already
            // attached when its children are processed.
            item.attachTo(parent);
            aux0 = item;
        }

        return good;
    }

    public void moveUp(int visibleIndex) {
        // visibleIndex counts rows as getEntryAt does; the entry takes the parent of the row above
        // and goes to that row's list position, taking its descendants along when isExpanded is
        // true, after which the tree is cleared and rebuilt.
        if (visibleIndex <= 0) return;
        EditablePickListEntry prevEntry = getEntryAt(visibleIndex - 1);
        // var is the raw list index of the row above, taken before anything is removed.
        int var = indexOf(prevEntry);
        EditablePickListEntry entry = getEntryAt(visibleIndex);
        if ((entry == null) || (prevEntry == null))
            return;
        if (entry.isExpanded()) {
            // collect 'entry' and all its descendants
            LinkedNodeList subList = extractSubtree(entry);
            // change 'entry' parent
            entry.setParent((EditablePickListEntry) prevEntry.getParent());
            // add 'subList' before var
            addAll(var, subList);
        }
        else {
            // A single entry gives up its child list; relinkParents later reattaches its former
            // children through their parent ids.
            remove(entry);
            if (entry.hasChildren())
                entry.getChildren2().clear();
            entry.setParent((EditablePickListEntry) prevEntry.getParent());
            add(var, entry);
        }

        clearChildLists();
        relinkParents();
    }

    public void moveDown(int visibleIndex) {
        if (visibleIndex >= getEntryCount() - 1) return;
        EditablePickListEntry nextEntry = getEntryAt(visibleIndex + 1);
        // before starts just past the next row and, when that row's isExpanded is true, moves past
        // its descendants, e.g. visibleIndex 2 with countDescendants 3 gives 3 + 2 = 5.
        int before = visibleIndex + 1;
        if (nextEntry.isExpanded())
            before += nextEntry.countDescendants() - 1;
        EditablePickListEntry entry = getEntryAt(visibleIndex);
        if ((entry == null) || (nextEntry == null))
            return;

        if (entry.isExpanded()) {
            // collect 'entry' and all its descendants
            LinkedNodeList subList = extractSubtree(entry);
            // change 'entry' parent
            if (nextEntry.hasChildren() && !nextEntry.isExpanded())
                entry.setParent(nextEntry);
            else
                entry.setParent((EditablePickListEntry) nextEntry.getParent());
            // add extracted list at 'before'
            addAll(before, subList);
        }
        else {
            remove(entry);
            if (entry.hasChildren())
                entry.getChildren2().clear();
            // change 'entry' parent
            if (nextEntry.hasChildren() && !nextEntry.isExpanded())
                entry.setParent(nextEntry);
            else
                entry.setParent((EditablePickListEntry) nextEntry.getParent());
            add(before, entry);
        }
        clearChildLists();
        relinkParents();
    }

    private LinkedNodeList extractSubtree(EditablePickListEntry entry) {
        // Removes entry and the run of following items that have entry as an ancestor, returning
        // them in order; super.remove is used so this class's remove does not re-parent their
        // children. The scan stops at the first item outside the subtree, so descendants must
        // directly follow entry.
        LinkedNodeList subList = new LinkedNodeList();
        ExtIterator ei = iterator2();
        // find entry and take it out of the list
        while (ei.hasNext()) {
            EditablePickListEntry item = (EditablePickListEntry) ei.next();
            if (item == entry) {
                // remove entry from its parent
                ((EditablePickListEntry) item.getParent()).getChildren2().remove(item);
                // add it to the list
                subList.add(item);
                super.remove(item);
                break;
            }
        }

        while (ei.hasNext()) {
            EditablePickListEntry item = (EditablePickListEntry) ei.next();
            // stop at the first item that does not descend from entry
            EditablePickListEntry anc = item.getAncestorById(entry.getInternalId());
            if (anc == null)
                break;
            else {
                subList.add(item);
                super.remove(item);
            }
        }
        return subList;
    }

    @Override
    public boolean remove(Object obj) {
        if (obj instanceof EditablePickListEntry) {
            EditablePickListEntry entry = (EditablePickListEntry) obj;
            // When isExpanded is true the entry's following descendants are extracted as well;
            // otherwise its children are moved to its parent so they stay in the tree, and the
            // entry leaves its parent's child list.
            if (entry.isExpanded()) {
                // remove children
                extractSubtree(entry);
            }
            else {
                // move each child from parent to entry's parent children
                if (entry.hasChildren()){
                    ExtIterator ei = entry.getChildren();
                    for(ei.reset(); ei.hasNext(); ) {
                        EditablePickListEntry child = (EditablePickListEntry) ei.next();
                        // re-parent the child to entry's parent
                        child.attachTo((EditablePickListEntry) entry.getParent());
                    }
                }
                // remove entry from its parent
                ((EditablePickListEntry) entry.getParent()).getChildren2().remove(entry);
            }
        }

        return super.remove(obj);
    }

    public EditablePickListEntry getEntryAt(int index) {
        // Counts rows but skips the descendants of each item whose isExpanded is true, so an index
        // can refer to such an item but not to the items under it; returns null past the end.
        ExtIterator i = iterator2();
        EditablePickListEntry item;
        int in = 0;

        for (i.reset(); i.hasNext(); ) {
            item = (EditablePickListEntry) i.next();
            if (in == index)
                return item;

            in++;
            if (item.isExpanded()) {
                // skip the descendants of an expanded item
                for (EditablePickListEntry next = (EditablePickListEntry) i.next(); 
                (next != null) && (next.getAncestorById(item.getInternalId()) != null); 
                next = (EditablePickListEntry) i.next()) {
                }

                // The inner loop stops at null or at the first item outside the subtree, having
                // already read that item, so the iterator steps back to let the outer loop count
                // it.
                i.previous();
            }
        }

        return null;
    }

    public int getEntryCount() {
        return rootEntry.countVisible() - 1;
    }

    @Override
    public LocalizableString getLocalizableString() {
        return nameString;
    }

    @Override
    public void getLocalizableItems(Object po, long tag, String prefix, List<LocalizableItem> l) {
        // Keys are built from prefix and getName, so an unnamed list's key depends on its
        // contents; each entry is added with its position in list order.
        String name = prefix + "." + getName();

        l.add(new LocalizableItem(this, tag, name + ".Name", getLocalizableString()));

        ExtIterator ei = iterator2();
        int index = 0;
        for (ei.reset(); ei.hasNext(); ) {
            EditablePickListEntry e = (EditablePickListEntry) ei.next();
            l.add(new LocalizableItem(this, this, tag, 
                    name + ".item", new EditablePickListEntry.LocalizablePicklistEntry(e, this, index), false));
            index++;
        }
    }

    @Override
    public SerializableReferenceProvider getSerializableReference() {
        // The reference carries only a copy of the name and internalId, the values resolve matches
        // on.
        NamedPickList i = new NamedPickList();
        i.nameString = new LocalizableString(nameString);
        i.internalId = internalId;
        return i;
    }

    @Override
    public SerializableReferenceProvider resolve(Sandbox pf) {
        // BY_NAME compares getName of each NamedPickList in the sandbox's collection; BY_ID and
        // every other mode compare internalId. With no match, KEEP returns this reference itself,
        // while DROP and any other mode return null.
        UnresolvableMode behavior = pf.getUnresolvableMode();
        ResolveMode resolveMode = pf.getResolveMode();

        NamedPickList good = null;

        if (resolveMode == ResolveMode.BY_NAME)	{
            // Match by name only
            Iterator i = pf.getPickListCollection().iterator();

            while (i.hasNext()) {
                Object item = i.next();
                if ((item instanceof NamedPickList) && ((NamedPickList) item).getName().equals(this.getName())) {
                    good = (NamedPickList) item;
                    break;
                }
            }
        }
        else if (resolveMode == ResolveMode.BY_ID) {
            // Match by id only
            Iterator i = pf.getPickListCollection().iterator();

            while (i.hasNext()) {
                Object item = i.next();
                if ((item instanceof NamedPickList) && ((NamedPickList) item).getInternalId() == this.getInternalId()) {
                    good = (NamedPickList) item;
                    break;
                }
            }
        }
        else {
            // Match by id
            Iterator i = pf.getPickListCollection().iterator();

            while (i.hasNext()) {
                Object item = i.next();
                if ((item instanceof NamedPickList) && ((NamedPickList) item).getInternalId() == this.getInternalId()) {
                    good = (NamedPickList) item;
                    break;
                }
            }
        }

        if (good == null) {
            if (behavior == UnresolvableMode.DROP) {
                return good;
            }
            else if (behavior == UnresolvableMode.KEEP) {
                return this;
            }
        }

        return good;
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    @Override
    public void setInternalId(long id) {
        internalId = id;
    }

    @Override
    public boolean referencesItem(Object item) {
        return false;
    }
}
