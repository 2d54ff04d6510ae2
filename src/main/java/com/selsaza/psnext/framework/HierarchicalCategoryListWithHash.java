/*
 * Keeps, beside the inherited list of a category's children, a HashMap from internal id to
 * category, and mirrors each addition and removal into the index of every ancestor's child list.
 * The add paths batch the entry with the values of the entry's own index, index the batch up the
 * parent chain, then link the entry. The remove paths unlink first, then gather ids and unindex
 * them up the same chain. Inherited list methods not overridden here leave the index untouched.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A LinkedNodeList of categories that also keeps a hash index, by internal id,
 * of the categories below it. Changes are passed up to the lists of the
 * ancestor categories so that their indexes stay complete.
 */
public class HierarchicalCategoryListWithHash extends LinkedNodeList {

	public static final long serialVersionUID = 5162039659407145122L;

	/**
	 * Keys are boxed internal ids; values are categories. Since Long compares by value, a lookup
	 * with a freshly boxed id finds the stored entry.
	 */
	private HashMap idIndex = new HashMap();
	
	/**
	 * The ancestors' indexes are updated before this one: parentContext's child list takes the
	 * same batch and recurses with its own parent, stopping when the context is null or is the
	 * batch's first entry.
	 */
	private void putIndexEntries(BasicHierarchicalCategory parentContext, LinkedNodeList entries) {
		if (parentContext != null && parentContext != entries.getFirst()) {
			HierarchicalCategoryListWithHash parentContents = (HierarchicalCategoryListWithHash)parentContext.getChildList();
			parentContents.putIndexEntries(
				parentContext.getParentCategory(), entries);
		}
		Iterator itr = entries.iterator();
		while (itr.hasNext()) {
			BasicHierarchicalCategory entry = (BasicHierarchicalCategory)itr.next();
			idIndex.put(new Long(entry.getInternalId()), entry);
		}
	}
	
	private void removeIndexEntries(BasicHierarchicalCategory parentContext, Collection keys) {
		if (parentContext != null) {
			HierarchicalCategoryListWithHash parentContents = (HierarchicalCategoryListWithHash)parentContext.getChildList();
			parentContents.removeIndexEntries(
				parentContext.getParentCategory(), keys);
		}
		Iterator itr = keys.iterator();
		while (itr.hasNext()) {
			idIndex.remove((Long)itr.next());
		}
	}
	
	public BasicHierarchicalCategory getById(long id) {
		// Returns null when no category with that id has been indexed here.
		return (BasicHierarchicalCategory) idIndex.get(new Long(id));
	}
	
	public void addAt(int index, BasicHierarchicalCategory entry) {
		// Unlike addCategory there is no check on the parent; a null parent gives a null context,
		// so only this list's index is updated.
		BasicHierarchicalCategory parentCategory = (BasicHierarchicalCategory) entry.getParentCategory();
		LinkedNodeList entries = new LinkedNodeList();
		entries.add(entry);
		// Copying the entry's own index indexes a moved subtree in one batch; for example, an
		// entry with two children and one grandchild, all added through these methods, adds four
		// ids.
		if (entry.hasChildren()) {
			HierarchicalCategoryListWithHash entryContents = (HierarchicalCategoryListWithHash)entry.getChildList();
			entries.addAll(entryContents.idIndex.values());
		}
		// The context is the grandparent because this list is the parent's child list, and the
		// grandparent's child list is the one that holds the parent.
		putIndexEntries(parentCategory == null ? null : parentCategory.getParentCategory(), entries);
		super.add(index, entry);
	}
	
	/**
	 * Appends the entry (with its subtree) to the list and indexes it by id.
	 */
	public LinkedNodeList.Node addCategory(BasicHierarchicalCategory entry) {
		BasicHierarchicalCategory parentCategory = (BasicHierarchicalCategory) entry.getParentCategory();
		Verify.check(null != parentCategory);
		LinkedNodeList entries = new LinkedNodeList();
		entries.add(entry);
		if (entry.hasChildren()) {
			HierarchicalCategoryListWithHash entryContents = (HierarchicalCategoryListWithHash)entry.getChildList();
			entries.addAll(entryContents.idIndex.values());
		}
		// Indexes the entry, then appends it at the end of the list.
		putIndexEntries(parentCategory == null ? null : parentCategory.getParentCategory(), entries);
		return super.addLast2(entry);
	}
	
	public LinkedNodeList.Node detachCategory(BasicHierarchicalCategory entry) {
		BasicHierarchicalCategory parentCategory = (BasicHierarchicalCategory) entry.getParentCategory();
		LinkedNodeList entries = new LinkedNodeList();
		entries.add(entry);
		if (entry.hasChildren()) {
			HierarchicalCategoryListWithHash entryContents = (HierarchicalCategoryListWithHash)entry.getChildList();
			entries.addAll(entryContents.idIndex.values());
		}
		putIndexEntries(parentCategory == null ? null : parentCategory.getParentCategory(), entries);
		// Same indexing as addCategory, but the entry goes to the front of the list through
		// addFirst2.
		return super.addFirst2(entry);
	}
	
	@Override
	public Object remove(int index) {
		// The element is unlinked first, so the ids below are gathered from an entry that is no
		// longer in the list.
		BasicHierarchicalCategory entry = (BasicHierarchicalCategory) super.remove(index);
		BasicHierarchicalCategory parentCategory = (BasicHierarchicalCategory) entry.getParentCategory();
		Verify.check(null != parentCategory);
		ArrayList removeIds = new ArrayList();
		removeIds.add(new Long(entry.getInternalId()));
		// Collects the children's ids and, from each child's own index, the deeper descendants'
		// ids.
		if (entry.hasChildren()) {
			Iterator itr = entry.getChildren();
			while (itr.hasNext()) {
				BasicHierarchicalCategory sub = (BasicHierarchicalCategory)itr.next();
				removeIds.add(new Long(sub.getInternalId()));
				if (sub.hasChildren()) {
					HierarchicalCategoryListWithHash subList = (HierarchicalCategoryListWithHash)sub.getChildList();
					removeIds.addAll(subList.idIndex.keySet());
				}
			}
		}
		// Example: removing A with children B and C, where C's list indexes D, gives ids A, B, C
		// and D, which are dropped here and from every ancestor's index.
		removeIndexEntries(parentCategory == null ? null: parentCategory.getParentCategory(), removeIds);
		return entry;
	}
	
	/**
	 * Unlinks by object rather than by position, and touches no index when the category was not in
	 * the list and false is returned.
	 */
	public boolean removeWithIndex(BasicHierarchicalCategory category) {
		boolean done = super.remove(category);
		if (done) {
			BasicHierarchicalCategory parentCategory = (BasicHierarchicalCategory) category.getParentCategory(); 
			Verify.check(null != parentCategory);
			ArrayList removeIds = new ArrayList();
			removeIds.add(new Long(category.getInternalId()));
			if (category.hasChildren()) {
				Iterator itr = category.getChildren();
				while (itr.hasNext()) {
					BasicHierarchicalCategory sub = (BasicHierarchicalCategory)itr.next();
					removeIds.add(new Long(sub.getInternalId()));
					if (sub.hasChildren()) {
						HierarchicalCategoryListWithHash subList = (HierarchicalCategoryListWithHash)sub.getChildList();
						removeIds.addAll(subList.idIndex.keySet());
					}
				}
			}
			removeIndexEntries(parentCategory == null ? null: parentCategory.getParentCategory(), removeIds);
		}
		return done;
	}
	
	public LinkedNodeList.Node appendCategory(BasicHierarchicalCategory entry) {
		return addCategory(entry);
	}

	public void rebuildHash() {
		rebuildIndex();
	}

	/**
	 * Rebuilds the index so that every category is keyed by its current internal id.
	 */
	public void rebuildIndex() {
		// The old entry set is held before the field is replaced, so the loop reads the old map
		// while filling the new one. A category whose id changed since indexing moves to its new
		// key; if two end up with one id, the later one in iteration order wins.
		Set entrySet = idIndex.entrySet();
		idIndex = new HashMap();
		Iterator itr = entrySet.iterator();
		while (itr.hasNext()) {
			Map.Entry entry= (Map.Entry)itr.next();
			Long key = (Long) entry.getKey();
			BasicHierarchicalCategory value = (BasicHierarchicalCategory)entry.getValue();
			if (key.longValue() != value.getInternalId()) {
				idIndex.put(new Long(value.getInternalId()), value);
			} else {
				idIndex.put(key, value);
			}
		}
	}
	
}
