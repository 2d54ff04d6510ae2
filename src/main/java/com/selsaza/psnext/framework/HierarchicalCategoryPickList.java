/*
 * Presents the descendants of one sandbox category as a read-only pick list, chosen by provider
 * index. Only that index is serialized. The category is fetched from a sandbox at construction or
 * in copyFor and is null until then, in which case lookups return null and iteration is empty.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.BasicPickList;
import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.NamedPickList;
import com.selsaza.psnext.util.EditableNamedItem;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import javax.swing.tree.TreeNode;

public class HierarchicalCategoryPickList implements BasicPickList,
		Externalizable {
	public static final long serialVersionUID = 7258497734345977484L;

	public BasicHierarchicalCategory category;
	public int providerIndex;

	public HierarchicalCategoryPickList() {
	}

	public HierarchicalCategoryPickList(FieldSandbox fieldSandbox, int provider) {
		providerIndex = provider;
		category = fieldSandbox.getCategory(provider);
	}
	
	@Override
	public boolean isBuiltIn() {
		return false;
	}
	
	@Override
	public void setParentItem(EditableNamedItem item) {
		// no op
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String describe() {
		return getName();
	}

	@Override
	public BasicPickListEntry getEntryById(long id) {
		return category != null ? (BasicPickListEntry) category.getChildOrLoad(
				id, true) : null;
	}

	@Override
	public Object getByName(String name) {
		return category != null ? category.lookup(name) : null;
	}
	
	@Override
	public Object getByKey(String key) {
		return getByName(key);
	}

	@Override
	public TreeNode asTree() {
		return category;
	}

	@Override
	public void setName(String name) {
		// This method does nothing.
	}

	@Override
	public String getName() {
		// Example: index 2 with five provider names gives providerNames[2]; index -1 or 5 gives
		// "UNKNOWN FDP -1" or "UNKNOWN FDP 5".
		return (0 <= providerIndex && FieldListProvider.providerNames.length > providerIndex) ? FieldListProvider.providerNames[providerIndex]
				: "UNKNOWN FDP " + Integer.toString(providerIndex);
	}

	@Override
	public ExtIterator iterator2() {
		return category != null ? category.descendants()
				: new LinkedNodeList.EmptyListItr();
	}

	@Override
	public boolean isEmpty() {
		// True only when no category is set, not when the category has no descendants.
		return category == null;
	}

	public Iterator iterator() {
		return category != null ? category.descendantIterator()
				: new LinkedNodeList.EmptyListItr();
	}

	@Override
	public Object clone() {
		// Copies the entries into a new NamedPickList.
		NamedPickList newList = new NamedPickList();
		// The copy is a plain NamedPickList holding the descendants; parents are relinked only
		// after every entry has been added.
		newList.addEntries(iterator());
		newList.relinkParents();
		return newList;
	}

	@Override
	public BasicPickList copyFor(FieldSandbox sandbox) {
		// Rebinds this object to the other sandbox and returns it rather than a new list.
		category = sandbox.getCategory(providerIndex);
		return this;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Only the index is read back; category stays null until copyFor.
		providerIndex = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(providerIndex);
	}

}
