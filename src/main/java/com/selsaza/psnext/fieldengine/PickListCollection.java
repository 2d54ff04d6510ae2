package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.CategoryTreeBrowseDialog;
import com.selsaza.psnext.framework.HierarchicalCategoryPickList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.setup.PickListDialog;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.EditableNamedItemList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.Util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * A collection of picklists containing both permanent and transient lists
 */

public class PickListCollection extends EditableNamedItemList  {

    /**
     * Message bundle shared by all instances; it supplies the dialog texts and the permanent-list
     * error below.
     */
    public static ResourceBundle pickListMessages = ExtResourceBundle.forBaseName("fieldengine.PickListCollection");

    public PickListCollection() {
    }

    /**
     * Creates a copy-constructed copy of other.
     */
    public PickListCollection(PickListCollection other) {
        copyFrom(other);
    }

    /**
     * Makes this collection identical in content (but not in object identity) to other.
     */
    public void copyFrom(PickListCollection other) {
        // Clearing first means a repeated copyFrom replaces the content instead of appending to
        // it.
        clear();
        // Editable lists are copied, the others are shared
        ExtIterator iter = other.itemIterator();
        // Non-editable lists are added as the same objects, so later changes to them show up in
        // both collections.
        for (iter.reset(); iter.hasNext();) {
            BasicPickList aList = (BasicPickList) iter.next();
            if (aList instanceof NamedPickList) {
                insertSorted((NamedItem)((NamedPickList)aList).clone());
            } else {
                insertSorted(aList);
            }
        }
    }

    /**
     * Loads the Pick Lists from the database.
     */
    public void load(Database db, SessionData session) throws ExtException {
        setInternalIds(db, session);
    }

    /**
     * Ensures that the collection of pick lists contains the default
     * category lists. Category lists already in the collection are
     * attached to the given sandbox instead.
     */
    public void ensureCategoryLists(FieldSandbox tree) {
        // Existing category lists are only re-pointed at the new sandbox; the default set is added
        // only when none is present.
        boolean foundOne = false;
        ExtIterator iter = itemIterator();
        for (iter.reset(); iter.hasNext();) {
            Object foo = iter.next();
            if (foo instanceof HierarchicalCategoryPickList) {
                HierarchicalCategoryPickList categoryList = (HierarchicalCategoryPickList) foo;
                categoryList.category = tree.getCategory(categoryList.providerIndex);
                foundOne = true;
            }
        }
        if (!foundOne) {
            // All four default category lists are added together, so finding any one of them later
            // skips this block.
            add(new HierarchicalCategoryPickList(tree, 7));
            add(new HierarchicalCategoryPickList(tree, 8));
            add(new HierarchicalCategoryPickList(tree, 9));
            add(new HierarchicalCategoryPickList(tree, 19));
        }
    }

    /**
     * Activates the Pick Lists, which means to apply values to the corresponding picklist
     * providers if applicable.
     */
    public void activateLists(int listTypeID) {
        ExtIterator iter = itemIterator();
        for (iter.reset(); iter.hasNext();) {
            Object o = iter.next();
            if (o instanceof NamedPickList) {
                ((NamedPickList) o).applyValues(listTypeID);
            }
        }
    }

    /**
     * Reverses the effects of activateLists.
     */
    public void deactivateLists(int listTypeID) {
        ExtIterator iter = itemIterator();
        for (iter.reset(); iter.hasNext();) {
            Object o = iter.next();
            if (o instanceof NamedPickList) {
                ((NamedPickList) o).removeValues(listTypeID);
            }
        }
    }

    /**
     * Returns true if any of the pick lists has values for the given list type.
     */
    public boolean isListUsed(int listTypeID) {
        ExtIterator iter = itemIterator();
        for (iter.reset(); iter.hasNext();) {
            Object o = iter.next();
            if (o instanceof NamedPickList) {
                if (((NamedPickList) o).hasValues(listTypeID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * If the list is found (or a copy of it is found), that
     * list is returned. If it does not yet exist, it is added to
     * the collection.
     */
    public NamedPickList getOrAdd(NamedPickList list) {
        // The match may be an equal copy rather than the same object; the caller gets the stored
        // instance back in that case.
        NamedPickList ed = find(list);
        if (ed != null) {
            return ed;
        }
        add(list);
        return list;
    }

    @Override
    public Object clone() {
        return new PickListCollection(this);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // format version
        out.writeInt(0);
        super.writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version is read and ignored because only format 0 is written.
        in.readInt();
        super.readExternal(in);
    }

    /**
     * An identical object wins at once; otherwise the last equal list seen is returned, or null
     * when nothing matches.
     */
    public NamedPickList find(NamedPickList list) {
        BasicPickList found = null;

        ExtIterator iter = itemIterator();
        for (iter.reset(); iter.hasNext();) {
            BasicPickList testCase = (BasicPickList) iter.next();

            // This is definitely the list we're looking for, return
            // it immediately
            if (testCase == list) {
                return (NamedPickList) testCase;
            }

            // Here we expect that a "transient" list will be accepted
            // as the "found" value if there is no other possible match.
            if (testCase.equals(list)) {
                // The loop keeps going so that an identical object further on still takes priority
                // over this equal one.
                found = testCase;
            }
        }
        return (NamedPickList) found;
    }

    /**
     * Override from EditableNamedItemList which creates a new, empty pick list.
     */
    @Override
    public MutableNamedItem createItem(Sandbox sandbox, Object refData) {
        // Starts with an empty name; it is expected to be filled in through the editor.
        return new NamedPickList("");
    }

    /**
     * Override from EditableNamedItemList which lets the user edit the named item.
     * Returns true if the edit was accepted.
     */
    @Override
    public boolean storeItem(Sandbox owner, MutableNamedItem item, boolean removeAfter) {
        // Only NamedPickList items open the editor; the other branches always return false.
        if (item instanceof NamedPickList) {
            // Pop up the pick list's editor
            PickListDialog dialog = new PickListDialog(owner, this, (NamedPickList) item, removeAfter);
            dialog.show();
            if (dialog.getFieldData()) {
                return true;
            }
        } else if (removeAfter) {
            // category lists are only shown, not edited
            CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(false, false,
                    ((HierarchicalCategoryPickList)item).asTree(), new LinkedNodeList(),
                    MessageFormat.format(pickListMessages.getString("_0_List"), item.getName()),
                    0);
            dialog.setEnabled(false);
            dialog.show();
        } else {
            // just a reminder for the client
            MessageDialog.showNotice(pickListMessages, "_0_is_an_automatically_generated", new Object[]{item});
        }
        return false;
    }

    /**
     * Clears all references to the item (returns the # of cleared references, or -1
     * if the item can't be removed)
     */
    @Override
    public int saveItem(Sandbox sandbox, MutableNamedItem item) {
        if (item instanceof NamedPickList) {
            NamedPickList listItem = (NamedPickList)item;
            // search for references to this list first
            LinkedNodeList entries = new LinkedNodeList();
            // Collects every field in every provider of the sandbox whose pick list equals this
            // one.
            ExtIterator iter = sandbox.fieldListProviders();
            for (iter.reset(); iter.hasNext();) {
                ExtIterator piter = ((FieldListProvider) iter.next()).fieldIterator();
                for (piter.reset(); piter.hasNext(); ) {
                    Field f = (Field)piter.next();
                    if (f instanceof UserField.EditablePickListProvider) {
                        BasicPickList userListObj = ((UserField.EditablePickListProvider)f).getPickList();
                        if (userListObj != null && userListObj.equals(listItem)) {
                            entries.add(f);
                        }
                    }
                }
            }
            // Warn before clearing any references
            if (!entries.isEmpty()) {
                // Without interaction, ok stays 1, so used lists are refused and -1 is returned
                // without asking.
                int ok = 1;
                if (Util.isInteractive()) {
                    ok = MessageDialog.showConfirmation(pickListMessages,
                            "Picklist_0_is_used_by_1_",
                            new Object[] { listItem, new Integer(entries.size())});
                }
                // Only a confirmation result of 0 goes on to clear the references.
                if (ok != 0) {
                    return -1;
                }
            }

            int numEntries = 0;
            for (Iterator litter = entries.iterator(); litter.hasNext();) {
                UserField.EditablePickListProvider fieldProvider =
                    (UserField.EditablePickListProvider) litter.next();
                // References are cleared only after confirmation, and the count of cleared fields
                // is returned; this is 0 when nothing referenced the list.
                fieldProvider.setPickList((BasicPickList)null);
                numEntries++;
            }
            return numEntries;
        } else {
            MessageDialog.showNotice(pickListMessages, "_0_is_a_permanent_Pick_List", new Object[]{item});
            // In console mode a dialog can't stop the caller, so the refusal is also thrown as an
            // exception.
            boolean inConsoleMode = Util.isNonInteractive();
            if (inConsoleMode) {
                throw new ApiRuntimeException(null,
                        MessageFormat.format(
                                pickListMessages.getString("_0_is_a_permanent_Pick_List"),
                                        new Object[] {item}));
            }
        }
        return -1;
    }
}
