package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.tree.TreeNode;

/**
 * EditablePickListEntry create a list entry object with an editable name,
 * code and hierarchical path.
 */
public class EditablePickListEntry implements BasicPickListEntry, java.io.Externalizable
{
    public static final long serialVersionUID = 4726641928915535253L;
    private String name;
    private String path;
    private String code;
    private long id;
    private EditablePickListEntry parent;
    private transient LinkedNodeList children;
    private boolean hidden = false;

    // if defined, this is returned by getName instead of the name
    private String displayName;

    // string attributes stored by index
    private transient java.util.ArrayList attributes;

    /**
     * Construct an empty EditablePickListEntry, used for deserialization.
     */
    public EditablePickListEntry()
    {
    }

    /**
     * Construct a clone of this EditablePickListEntry.
     *
     * @return a clone of the original EditablePickListEntry.
     */
    @Override
    public Object clone()
    {
        // The clone carries name, code, id and parent but not the path, display name, hidden flag,
        // children or attributes.
        return new EditablePickListEntry(this);
    }

    /**
     * Copy all attributes from entry
     *
     * @param entry to copy attributes from.
     *
     */
    public void copyAttributes(EditablePickListEntry entry)
    {
        // Shares the same list object, so a later setAttribute on either entry is seen by both.
        attributes = entry.attributes;
    }

    /**
     * Construct an EditablePickListEntry from a BasicPickListEntry.
     *
     * @param entry is the BasicPickListEntry to construct this
     * EditablePickListEntry from.
     */
    public EditablePickListEntry(BasicPickListEntry entry)
    {
        name = entry.getName();
        // The code is not taken from the source entry; it always starts empty.
        code = "";
        id = entry.getInternalId();
        TreeNode parentNode = entry.getParent();
        if (parentNode instanceof BasicPickListEntry)
        {
            // The parent is a placeholder holding only the id, with no name or links, so path and
            // level stop there.
            parent = new EditablePickListEntry(((BasicPickListEntry) parentNode).getInternalId());
        }
    }

    /**
     * Construct an EditablePickListEntry.
     *
     * @param name is the name for the pick list entry.
     * @param code is the code for the pick list entry.
     * @param id is the internal pick list ID of the entry.
     */
    public EditablePickListEntry(String name, String code, long id)
    {
        this.name = name;
        this.code = code;
        this.id = id;
    }

    /**
     * Set the name returned by getName instead of the real name. An empty
     * name clears it.
     */
    public void setDisplayName(String newName)
    {
        // Paths include the name, so a cached path could be stale once the shown name changes.
        path = null; // force path to be re-computed
        // A null name is stored as null and an empty one clears it; both make getName fall back to
        // the real name.
        if (newName != null && newName.length() <= 0)
        {
            this.displayName = null;
        }
        else
        {
            this.displayName = newName;
        }
    }

    public String getAttribute(int topLevelValue)
    {
        // Indexes past the end, unset slots and a null list all read as an empty string; a
        // negative index still throws.
        String returnValue = "";
        if (attributes != null && topLevelValue < attributes.size())
        {
            returnValue = (String) attributes.get(topLevelValue);
            if (returnValue == null)
            {
                returnValue = "";
            }
        }

        return returnValue;
    }

    public void setAttribute(int index, String value)
    {
        if (attributes == null)
        {
            // Null slots are padded up to the index, e.g. setting index 3 on an empty list gives
            // [null, null, null, value].
            attributes = new java.util.ArrayList(index + 1);
        }
        while (index >= attributes.size())
        {
            attributes.add(null);
        }
        attributes.set(index, value);
    }

    public void clearAttributes()
    {
        attributes = null;
    }

    static public class LocalizablePicklistEntry
        extends LocalizableString
    {
        /**
         * Links this entry to one slot of the pick list's per-alias value arrays, chosen by index.
         */
        public EditablePickListEntry entry;
        public AliasMapList aliasMaps;
        public NamedPickList pickList;
        public int index;

        public LocalizablePicklistEntry(EditablePickListEntry entry, NamedPickList pickList, int index)
        {
            this.entry = entry;
            this.pickList = pickList;
            this.index = index;
            this.aliasMaps = Util.getContext().getAliasMapList();
        }

        public String[] lookupValues(String alias)
        {
            // Returns null when the alias has no map or the pick list holds no values for its
            // kind.
            AliasMapList.AliasMap aliasMap = aliasMaps.findByName(alias);
            String[] values = null;
            if (aliasMap != null)
            {
                values = pickList.getValues(aliasMap.kind);
            }
            return values;
        }

        public String[] ensureValues(String alias)
        {
            AliasMapList.AliasMap aliasMap = aliasMaps.findByName(alias);
            if (aliasMap == null)
            {
                // An unknown alias is registered in the shared alias map list before its values
                // are created.
                aliasMap = new AliasMapList.AliasMap(alias);
                aliasMaps.insertSorted((NamedItem) aliasMap);
            }
            return pickList.getOrCreateValues(aliasMap.kind);
        }

        @Override
        public boolean isEmpty4()
        {
            return false;
        }

        @Override
        public String getOverride(String alias)
        {
            String[] values = lookupValues(alias);
            if (values != null)
            {
                // Assumes index is within the array returned for that alias.
                return values[this.index];
            }
            else
            {
                return "";
            }
        }

        @Override
        public void setOverride(String alias, String override)
        {
            String[] values = ensureValues(alias);
            values[this.index] = override;
        }

        /**
         * Set the value for the base alias
         */
        @Override
        public void setValue(String base)
        {
            setOverride(Util.getDefaultLanguage(), base);
        }

        /**
         * Remove all overrides associated with this localizable entry
         */
        @Override
        public void clearOverrides()
        {
            // Clearing only touches aliases that already have values, so none are created here.
            for (int i = 0; i < Util.getLanguages().length; ++i)
            {
                String[] values = lookupValues(Util.getLanguages()[i]);
                if (values != null)
                {
                    values[this.index] = null;
                }
            }
        }

        /**
         * Return the unique ID identifying this localizable entry
         */
        @Override
        public String getUid()
        {
            if (pickList.getLocalizableString() != null)
            {
                // The id is written in base 62 to keep the suffix short; without a pick list
                // string there is no uid.
                return pickList.getLocalizableString().getUid() + "_" + Util.toRadixString(entry.getInternalId(), 62);
            }
            return null;
        }

        /**
         * Reset through the pick list's localizable string, including the base
         */
        @Override
        public void reset()
        {
            resetWithBase(true);
        }

        @Override
        public void resetWithBase(boolean resetBase)
        {
            if (pickList.getLocalizableString() != null)
            {
                pickList.getLocalizableString().resetWithBase(resetBase);
            }
        }

        /**
         * Get the value used as the base for alias maps
         */
        @Override
        public String getBase()
        {
            return entry.getDisplayValue();
        }

        /**
         * Set the value used as the base for alias maps
         */
        @Override
        public void setBase(String newValue)
        {
            entry.setName(newValue);
        }

        /**
         * Return a clone of this object.
         */
        @Override
        public Object clone()
        {
            return new LocalizablePicklistEntry(entry, pickList, index);
        }
    }

    /**
     * Copy constructor of an existing EditablePickListEntry.
     *
     * @param copy is the existing EditablePickListEntry to make a copy of.
     */
    public EditablePickListEntry(EditablePickListEntry copy)
    {
        // Children, attributes, display name and hidden flag are not copied; the parent is shared,
        // not duplicated.
        name = copy.name;
        code = copy.code;
        id = copy.id;
        parent = copy.parent;
    }

    /**
     * Verify if this object is identical to another object
     */
    @Override
    public boolean equals(Object compare)
    {
        if (this == compare)
        {
            return true;
        }
        if (compare instanceof EditablePickListEntry)
        {
            EditablePickListEntry comp = (EditablePickListEntry) compare;
            // Equality goes by path alone, so two entries with the same names under the same
            // ancestors are equal whatever their ids; hashCode hashes the path to match.
            return getPath().equals(comp.getPath());
        }
        return false;
    }

    /**
     * Hash by path, consistent with equals
     */
    @Override
    public int hashCode()
    {
        return getPath().hashCode();
    }

    /**
     * This object is already an EditablePickListEntry
     */
    public EditablePickListEntry asEntry()
    {
        return this;
    }

    /**
     * Construct an EditablePickListEntry from a path and a code.
     *
     * @param path is the hierachical path describing the entry.
     * @param code is the code for the pick list entry.
     */
    public EditablePickListEntry(String path, String code)
    {
        this.path = path;
        this.code = code;
        // With no dot, lastIndexOf gives -1 and the whole path becomes the name; a trailing dot
        // leaves the name null.
        int i = this.path.lastIndexOf('.');
        if (i < this.path.length() - 1)
        {
            name = this.path.substring(i + 1);
        }
        this.id = -1;
    }

    /**
     * Construct an EditablePickListEntry and set it's Id
     *
     * @param id is the entry id.
     */
    public EditablePickListEntry(long id)
    {
        this.id = id;
    }

    /**
     * Get the ancestor node with a given ID by climbing up the hierarchy.
     * The current node can be the ancestor
     * @param targetId is the ID of the node we're looking for
     *
     * @return the ancestor node with that ID, or null if
     * we can't find that node as an ancestor.
     */
    public EditablePickListEntry getAncestorById(long targetId)
    {
        // The entry itself counts as a match before any ancestor is checked.
        if (this.id == targetId)
        {
            return this;
        }
        EditablePickListEntry ancestor = (EditablePickListEntry) this.getParent();
        while (ancestor != null)
        {
            if (ancestor.id == targetId)
            {
                return ancestor;
            }
            ancestor = (EditablePickListEntry) ancestor.getParent();
        }
        return null;
    }

    /**
     * Return this entry's internal id.
     *
     * @return this entry's internal id.
     */
    @Override
    public long getInternalId()
    {
        return id;
    }

    /**
     * Return this entry's own name, ignoring any display name.
     *
     * @return this entry's own name.
     */
    @Override
    public String getDisplayValue()
    {
        return name;
    }

    /**
     * Return this entry's leaf name.
     *
     * @return this entry's leaf name.
     */
    @Override
    public String getName()
    {
        // getDisplayValue is the one to use for the stored name.
        if (displayName != null)
        {
            return this.displayName;
        }

        return name;
    }

    /**
     * Set this entry's leaf name.
     *
     * @param newName is the new name to assign to this entry.
     */
    @Override
    public void setName(String newName)
    {
        this.name = newName;
    }

    /**
     * Return this entry's code.
     *
     * @return this entry's code.
     */
    public String getCode()
    {
        return this.code;
    }

    /**
     * Set this entry's code.
     *
     * @param newCode is the new code to assign to this entry.
     */
    public void setCode(String newCode)
    {
        this.code = newCode;
    }

    /**
     * Get set of child entries.
     */
    public LinkedNodeList getChildren2()
    {
        return children;
    }

    /**
     * Add a new child entry to this entry.
     */
    public void addChild(EditablePickListEntry newChild)
    {
        if (this.getChildren2() == null)
        {
            this.children = new LinkedNodeList();
        }
        this.getChildren2().add(newChild);
    }

    /**
     * Override toString method to print the full hierarchical string for this
     * entry.
     *
     * @return the full hierarchical string for this entry.
     */
    @Override
    public String toString()
    {
        // The path is computed once and cached; setDisplayName clears it, but setName and
        // reparenting do not.
        if (path == null || path.length() == 0)
        {
            path = substring(0, -1);
        }

        return path;
    }

    /**
     * Return this entry's rendered hierarchical path.
     *
     * @param sandbox to attach the field to.
     *
     * @return this entry's rendered hierarchical path.
     */
    @Override
    public FieldHierarchyStringData toHierarchyString(FieldSandbox sandbox)
    {
        return new FieldHierarchyStringData(sandbox, this);
    }

    /**
     * Recursively count the entries that are actually visible on the screen.
     *
     * @return the number of entries that are visible.
     */
    public int countVisible()
    {
        int count = 1;

        // The hidden flag, reported by isExpanded, decides whether children are counted, so an
        // entry with the flag set counts as 1.
        if (!isExpanded() && this.getChildren2() != null)
        {
            ExtIterator i = this.getChildren2().extIterator();

            for (i.reset(); i.hasNext(); count += ((EditablePickListEntry) i.next()).countVisible())
            {    ;
            }
        }

        return count;
    }

    /**
     * Recursively count this entry and all its descendants.
     *
     * @return the number of entries in this subtree.
     */
    public int countDescendants()
    {
        int count = 1;

        if (this.getChildren2() != null)
        {
            ExtIterator i = this.getChildren2().extIterator();

            for (i.reset(); i.hasNext(); count += ((EditablePickListEntry) i.next()).countDescendants())
            {    ;
            }
        }

        return count;
    }

    /**
     * Insert a new child entry after the reference entry. Nothing is done
     * unless the reference entry is a child of this one. The new entry's
     * parent is set to this entry.
     *
     * @param newChild is the new entry.
     * @param refChild is the reference entry.
     */
    public void insertAfter(EditablePickListEntry newChild, EditablePickListEntry refChild)
    {
        // The parent is reset only after the list insert, and only if it differs, to avoid
        // redundant writes.
        if (hasChildren() && this.getChildren2().contains(refChild))
        {
            int i = this.getChildren2().indexOf(refChild);

            this.getChildren2().add(i + 1, newChild);

            if (newChild.getParent() != this)
            { // we need to perform cross-linking
                newChild.setParent(this);
            }
        }
    }

    /**
     * Insert a new entry before another one. Nothing is done unless the
     * reference entry is a child of this one. The new entry's parent is set
     * to this entry.
     *
     * @param newChild is the new entry.
     * @param refChild is the reference entry.
     */
    public void insertBefore(EditablePickListEntry newChild, EditablePickListEntry refChild)
    {
        if (hasChildren() && this.getChildren2().contains(refChild))
        {
            int i = this.getChildren2().indexOf(refChild);

            this.getChildren2().add(i, newChild);

            if (newChild.getParent() != this)
            { // we need to perform cross-linking
                newChild.setParent(this);
            }
        }
    }

    /**
     * Detach an entry from its parent and attach it as the last child of its
     * previous sibling. The first child of a parent is not detached.
     */
    public void detach()
    {
        EditablePickListEntry prevNode = null;
        ExtIterator iterator;
        Object entry;

        // only an entry that is not the first child can be detached
        if (getParent() != null && !isFirstChild())
        {
            iterator = this.parent.getChildren();

            // prevNode trails one step behind the iterator, so at the match it holds the preceding
            // sibling.
            for (iterator.reset(), entry = getParent(); iterator.hasNext();)
            {
                prevNode = (EditablePickListEntry) entry;
                if ((entry = iterator.next()) == this)
                {
                    break;
                }
            }
        }
        else
        {
            return;
        }

        // the entry was not found among its parent's children
        if (entry != this)
        {
            return;
        }

        // first detach the node from its linked list
        for (Iterator i = ((EditablePickListEntry) getParent()).getChildren2().iterator(); i.hasNext();)
        {
            if (i.next() == this)
            {
                i.remove();
                break;
            }
        }

        // then attach the node to its previous sibling
        attachTo(prevNode);
    }

    /**
     * Move the entry up one level of hierarchy, right after its former
     * parent, and convert all its following siblings to its children.
     */
    public void moveUpLevel()
    {
        // get entry's parent
        EditablePickListEntry parent = (EditablePickListEntry) getParent();

        // check if the parent can be detached
        if (parent == null || parent.isRoot())
        {
            return;
        }

        EditablePickListEntry entry = null;
        EditablePickListEntry sibling;
        ExtIterator iterator = parent.getChildren();
        ExtIterator possibleIter = null;

        iterator.reset();

        // move forward to entry position; the rest are the entry's following siblings
        for (; iterator.hasNext() && entry != this; entry = (EditablePickListEntry) iterator.next())
        {    ;
        }
        possibleIter = iterator;

        // move the entry to its grand-parent, right after its former parent
        if (getParent() != null && (parent = (EditablePickListEntry) parent.getParent()) != null)
        {
            ((EditablePickListEntry) getParent()).getChildren2().remove(this);

            // Inserting before setParent keeps getParent still pointing at the former parent,
            // which is the reference entry.
            parent.insertAfter(this, (EditablePickListEntry) getParent());

            setParent(parent);

            // connect now all the following siblings of the entry to the entry
            while (possibleIter.hasNext())
            {
                sibling = (EditablePickListEntry) possibleIter.next();

                // detach the sibling from its current parent and add it as a child of this entry
                ((EditablePickListEntry) sibling.getParent()).getChildren2().remove(sibling);
                addChild(sibling);
                sibling.setParent(this);
            }
        }
    }

    /**
     * Get the distance of the current object from the root.
     * @return the distance to the root
     */
    @Override
    public int getLevel()
    {
        EditablePickListEntry current = this;
        int level = 0;

        // the root itself has no level
        if (getParent() == null)
        {
            // Children of the root are at level 0, their children at 1, and so on.
            return -1;
        }

        // Assumes the chain reaches a root; a placeholder parent without its own parent counts as
        // the root.
        while (!((EditablePickListEntry) current.getParent()).isRoot())
        {
            level += 1;
            current = current.parent;
        }

        return level;
    }

    /**
     * Check if the entry is the super-parent of all the entries
     */
    private boolean isRoot()
    {
        return getParent() == null ? true : false;
    }

    /**
     * Standard externalizable method
     */
    @Override
    public void writeExternal(java.io.ObjectOutput output)
        throws IOException
    {
        // Version 3 writes no attributes; attributes are only read back from version 2 streams.
        output.writeInt(3);

        output.writeObject(name);
        output.writeObject(code);
        output.writeLong(id);
        // 0 stands for no parent, so an entry must not use id 0 as a parent id.
        output.writeLong(parent != null ? parent.id : 0);
    }

    /**
     * Standard externalizable method
     */
    @Override
    public void readExternal(java.io.ObjectInput input)
        throws IOException,
               ClassNotFoundException
    {
        int version = input.readInt();

        name = (String) input.readObject();

        // Version 0 streams hold no code; any missing code reads as an empty string.
        if (version > 0)
        {
            code = (String) input.readObject();
        }

        if (code == null)
        {
            code = "";
        }

        id = input.readLong();

        long pid = input.readLong();

        if (pid != 0)
        {
            // Only the parent id is restored; links to the real parent must be rebuilt by the
            // caller.
            parent = new EditablePickListEntry(pid);
        }

        if (version == 2)
        {
            attributes = (java.util.ArrayList) input.readObject();
        }
    }

    /**
     * Get the number of children of this entry.
     *
     * @return the number of children entries of this one.
     */
    @Override
    public int getChildCount()
    {
        return (this.getChildren2() == null) ? 0 : this.getChildren2()
                .size();
    }

    /**
     * Get whether or not this entry permits children entries.
     *
     * @return yes or no.
     */
    @Override
    public boolean getAllowsChildren()
    {
        return true;
    }

    /**
     * Get whether or not this entry is a leaf entry.
     *
     * @return yes or no.
     */
    @Override
    public boolean isLeaf()
    {
        return (this.getChildCount() == 0) ? true : false;
    }

    /**
     * Get a list of children entries of this entry.
     *
     * @return an enumeration of the children entries.
     */
    @Override
    public Enumeration children()
    {
        return new Enumeration()
            {
                public LinkedNodeList emptyList = new LinkedNodeList();
                // An empty list stands in when there are no children, so the enumeration is never
                // null.
                public ExtIterator iterator = (EditablePickListEntry.this.getChildren2() != null) ? EditablePickListEntry.this.getChildren2().extIterator() : emptyList.extIterator();

                @Override
                public boolean hasMoreElements()
                {
                    return this.iterator.hasNext();
                }

                @Override
                public Object nextElement()
                {
                    return this.iterator.next();
                }
            };
    }

    /**
     * Get parent of this entry.
     *
     * @return parent of this entry.
     */
    @Override
    public TreeNode getParent()
    {
        return this.parent;
    }

    /**
     * Attach this entry to a parent entry.
     *
     * @param attachTo is parent entry to attach this one to.
     */
    public void attachTo(EditablePickListEntry attachTo)
    {
        setParent(attachTo);
        if (attachTo != null)
        {
            attachTo.addChild(this);
        }
    }

    /**
     * Set the parent entry of this entry.
     *
     * @param newParent is the new parent entry for this one.
     */
    public void setParent(EditablePickListEntry newParent)
    {
        this.parent = newParent;
    }

    /**
     * Get the child entry that is at a given index.
     *
     * @param index is the position of the child entry.
     *
     * @return the child entry at that index, or null.
     */
    @Override
    public TreeNode getChildAt(int index)
    {
        if (this.getChildren2() == null)
        {
            return null;
        }
        
        ExtIterator iterator = this.getChildren2().extIterator();
        TreeNode returnValue = null;
        int        cpt = 0;
        
        // The loop runs over all children even after the index is found; an out-of-range index
        // gives null.
        for (iterator.reset(); iterator.hasNext();)
        {
            TreeNode node = (TreeNode) iterator.next();
            if (cpt == index) returnValue = node;
            ++cpt;
        }
        
        return returnValue;
    }

    /**
     * Get the index of a given child entry.
     *
     * @param child is the child entry we're looking for. 
     *
     * @return the index of the given child or -1.
     */
    @Override
    public int getIndex(TreeNode child)
    {
        if (this.getChildren2() == null)
        {
            return -1;
        }

        ExtIterator iterator = this.getChildren2().extIterator();
        int        cpt = 0;
        
        for (iterator.reset(); iterator.hasNext();)
        {
            TreeNode node = (TreeNode) iterator.next();
            if (node == child) return cpt;
            ++cpt;
        }
        
        return -1;
    }

    /**
     * Needed for OutlineNode interface
     */
    @Override
    public OutlineNode getParent2()
    {
        return (OutlineNode) getParent();
    }

    /**
     * Get whether or not this entry is expanded.
     *
     * @return yes or no.
     */
    @Override
    public boolean isExpanded()
    {
        return hidden;
    }

    /**
     * Set whether or not this entry is hidden.
     *
     * @param hidden is yes or no.
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Get whether or not this entry has children.
     *
     * @return yes or no.
     */
    @Override
    public boolean hasChildren()
    {
        return this.getChildCount() > 0;
    }

    /**
     * Get whether or not this entry is the first child of another in the
     * graph of entries.
     *
     * @return yes or no.
     */
    public boolean isFirstChild()
    {
        if (this.getParent() == null)
        {
            return false;
        }

        // Relies on the parent being a node whose getIndex compares by identity.
        return this.getParent().getIndex(this) == 0;
    }

    /**
     * Get the children entries iterator of this entry.
     *
     * @return the children entries iterator of this entry.
     */
    @Override
    public ExtIterator getChildren()
    {
        return this.getChildren2() == null ? null :
            this.getChildren2().extIterator();
    }

    /**
     * Get the full hierarchical path of this entry.
     *
     * @return the full hierarchical path of this entry.
     */
    @Override
    public String getPath()
    {
        StringBuffer buffer = new StringBuffer();
        Stack        stack = new Stack();
        EditablePickListEntry current = this;

        // The root's own name is left out of the path, as is the entry itself until the end.
        for (current = (EditablePickListEntry)current.getParent(); (current != null) && !current.isRoot();
                current = (EditablePickListEntry)current.getParent())
        {
            stack.push(current);
        }

        while (!stack.empty())
        {
            EditablePickListEntry add = (EditablePickListEntry) stack.pop();
            // Uses stored names, whereas getPathRange uses display names, so the two forms can
            // differ.
            buffer.append(add.name);
            buffer.append(".");
        }

        buffer.append(name);

        return buffer.toString();
    }

    /**
     * Get the full hierarchical path this HierarchicalNode entry only using
     * alphanumeric codes.
     *
     * @return the full hierarchical path of this entry.
     */
    public String getCodePath()
    {
        // add myself		
        String tmp = this.getCode();

        EditablePickListEntry current = (EditablePickListEntry)this.getParent();

        // build the string from the roots to the leaves
        while ((current != null) && !current.isRoot())
        {
            // A null code would show as "null" in the joined path.
            tmp = current.getCode() + "." + tmp;

            current = (EditablePickListEntry)current.getParent();
        }

        return tmp;
    }

    @Override
    public String getName8()
    {
        return getName();
    }

    /**
     * Get this entry's full label with code and name in format "[code] name"
     *
     * @return this entry's label.
     */
    @Override
    public String getLabel()
    {
        String tmp = this.getCode();

        return ((tmp != null) && (tmp.length() > 0)) ? ("[" + tmp +
                 "] " + this.getName()) : this.getName();
    }

    /**
     * Get a range of entries' path from root to leaf.
     *
     * @param treshold1 is the lower bound of the path's range.
     * @param treshold2 is the upper bound of the path's range.
     *
     * @return the entries' path from root to leaf in the range (treshold1,treshold2).
     */
    @Override
    public String substring(int treshold1, int treshold2)
    {
        // we must have treshold1 less than or equal treshold2
        if (treshold1 < 0)
        {
            return this.getName();
        }
        else if ((treshold2 < 0) || (treshold2 == Integer.MAX_VALUE))
        {
            treshold2 = Integer.MAX_VALUE;
        }

        // find the range
        if (treshold2 < treshold1)
        {
            return new String("");
        }

        // go up in the hierarchy until we get to level treshold2 or lower
        // every time we go up, push the element onto the stack 
        EditablePickListEntry current = this;

        // to discard any element on the path beyond treshold1
        if (current.getLevel() < treshold1)
        {
            return new String("");
        }

        while (current.getLevel() > treshold2)
        {
            current = current.parent;
        }

        Stack path = new Stack();

        // push the elements in the stack until we reach treshold1
        while (current.getLevel() > treshold1)
        {
            path.push(current);
            current = current.parent;
        }

        // Example: for A.B.C with range (0, 1) and C at level 2, the walk starts at B and gives
        // "A.B".
        StringBuffer buffer = new StringBuffer(current.getName());

        // create our path in the reverse order
        while (!path.isEmpty())
        {
            buffer.append('.');
            buffer.append(((EditablePickListEntry) path.pop()).getName());
        }

        return buffer.toString();
    }

    /**
     * Find the first entry of this subtree whose code path or path matches
     * the search text
     */
    @Override
    public Object lookup(String searchText)
    {
        // first check directly on the object
        if ((this.getCodePath() != null) && ((this.getCodePath().length() > 0)) &&
            (Util.matchesText(this.getCodePath(), searchText)))
        {
            return this;
        }

        if (Util.matchesText(this.toString(), searchText))
        {
            return this;
        }

        if (this.hasChildren())
        {
            ExtIterator iterator = this.getChildren();

            for (iterator.reset(); iterator.hasNext();)
            {
                EditablePickListEntry current = (EditablePickListEntry) ((EditablePickListEntry) iterator.next()).lookup(searchText);

                if (current != null)
                {
                    return current;
                }
            }
        }

        return null;
    }
}
