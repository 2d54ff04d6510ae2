package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldComparator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridComparator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * An ordered collection of {@link FieldSortObject} objects.  This class
 * is used to store and implement multi-column sorting for any type of
 * object that hold a {@link FieldDataProvider}.<p>
 * 
 * A sort direction on FieldSortObject is ascending (value 0) or
 * descending (value 1).
 */
public class FieldSortObjectList extends ArrayList implements Externalizable, FieldGridComparator {

	private static final long serialVersionUID = 9075997524132323810L;

	private int sortMode;
	

	public FieldSortObjectList() {
	}

	/**
	 * Create a new FieldSortObjectList with a specified sort mode.
	 */
	public FieldSortObjectList(int sortMode) {
		this.sortMode = sortMode;
	}
	

	public FieldSortObjectList(ArrayList l, int sortMode) {
		this.sortMode = sortMode;
		addAll(l);

	}

	/**
	 * @param sortMode The sortMode to set.
	 */
	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	/**
	 * @return Returns the sortMode.
	 */
	public int getSortMode() {
		return sortMode;
	}

	/**
	 * Return the FieldSortObject that holds the given field.
	 * @param field The field to search for.
	 * @return The FieldSortObject entry for the given field, or <code>null</code>
	 *         if this list does not contain the field.
	 */
	public FieldSortObject findObject(Field field) {
		Iterator it = this.iterator();
		while (it.hasNext()) {
			FieldSortObject obj = (FieldSortObject) it.next();
			// Matching here is by identity (==), unlike most other lookups in this list, which
			// match by field id.
			if (obj.getField() == field) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Counts grouped entries only up to the first entry that is not grouped. For example, grouped
	 * flags [true, true, false, true] give 2.
	 */
	public int countLeadingGrouped() {
		int result = 0;

		Iterator it = this.iterator();
		while (it.hasNext()) {
			if (((FieldSortObject) it.next()).getGrouped()) {
				++result;
			} else {
				break;
			}

		}
		return result;
	}


	/**
	 * return an iterator containing only the grouped sort objects, backed
	 * by a LinkedNodeList.
	 * @return The iterator
	 */
	public ExtIterator iterateGrouped() {
		LinkedNodeList lnl = new LinkedNodeList();
		Iterator it = this.iterator();
		while (it.hasNext()) {
			FieldSortObject fobj = (FieldSortObject)it.next();
			if (fobj.getGrouped()) {
				lnl.add(fobj);
			}
		}
		return lnl.extIterator();
	}

	/**
	 * For a given field look to see if the field is in our field list.
	 * 
	 * @param field
	 *          the field to compare
	 * @param checkFieldId
	 *          if true then also check the fieldId, otherwise any field of
	 *          the same class matches
	 * @return 1 if sorted ascending, -1 if sorted descending, 0 if the field
	 *         is not found
	 */
	public int getDirectionFor(Field field, boolean checkFieldId) {
		for (Iterator it = this.iterator(); it.hasNext();) {
			FieldSortObject obj = (FieldSortObject) it.next();
			// Entries match when their field has the same class as the argument. The field id is
			// compared only if checkFieldId is true. Without it, the first entry of that class
			// wins.
			if ((obj != null) && (obj.field != null)
					&& (obj.field.getClass() == field.getClass())) {
				if (checkFieldId) {
					if (obj.field.getFieldId() == field.getFieldId()) {
						if (obj.getDirection() == 0) {
							return 1;
						} else {
							return -1;
						}
					}
				} else {
					if (obj.getDirection() == 0) {
						return 1;
					} else {
						return -1;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * For a given field look to see if the field is in our field list.
	 * Any field of the same class matches.
	 * 
	 * @param field
	 *          the field to compare
	 * @see {@link #getSortIcon(Field, boolean)}
	 * @return the ImageIcon indicating that it is sorted Ascending, Descending
	 *         or nothing
	 */
	public Icon getSortIcon(Field field) {
		return getSortIcon(field, false);
	}

	/**
	 * For a given field look to see if the field is in our field list.
	 * 
	 * @param field
	 *          the field to compare
	 * @param checkFieldId
	 *          if true then also check the fieldId, otherwise any field of
	 *          the same class matches
	 * @return the ImageIcon indicating that it is sorted Ascending, Descending
	 *         or nothing
	 */
	public Icon getSortIcon(Field field, boolean checkFieldId) {
		for (Iterator it = this.iterator(); it.hasNext();) {
			FieldSortObject obj = (FieldSortObject) it.next();
			if ((obj != null) && (obj.field != null)
					&& (obj.field.getClass() == field.getClass())) {
				if (checkFieldId) {
					if (obj.field.getFieldId() == field.getFieldId()) {
						if (obj.getDirection() == 0) {
							return ImageUtil.loadIcon("sortup.png");
						} else {
							return ImageUtil.loadIcon("sortdown.png");
						}
					}
				} else {
					if (obj.getDirection() == 0) {
						return ImageUtil.loadIcon("sortup.png");
					} else {
						return ImageUtil.loadIcon("sortdown.png");
					}
				}
			}
		}
		return null;
	}

	public Object clone() {
		// Makes a deep copy: each entry is cloned, so changing the copy does not change this
		// list's entries.
		FieldSortObjectList result = new FieldSortObjectList(this.sortMode);
		Iterator it = iterator();
		while (it.hasNext()) {
			FieldSortObject obj = (FieldSortObject) it.next();
			result.add(obj.clone());
		}
		return result;
	}

	public void resolveAll(Sandbox context, boolean deleteUnlinked) {
		Iterator it = iterator();
		while (it.hasNext()) {
			FieldSortObject obj = (FieldSortObject) it.next();
			// sortMode is passed to resolve as the lookup mode for placeholder fields.
			boolean shouldStayInList = obj.resolve(context, sortMode);

			if (shouldStayInList) {
				// With deleteUnlinked, a resolved entry is still dropped unless its field has flag
				// 1048576.
				boolean hasFlag = (obj.field.hasFlags(1048576));
				if (deleteUnlinked && !hasFlag) {
					shouldStayInList = false;
				}
			}
			if (!shouldStayInList) {
				it.remove();
			}
		}
	}

	/**
	 * Remove any fields from this list that are not approved by the given
	 * criteria.
	 */
	public void removeRejected(Criteria disp) {
		Iterator it = iterator();
		while (it.hasNext()) {
			FieldSortObject obj = (FieldSortObject) it.next();
			Field f = obj.getField();
			if (!disp.accepts(f)) {
				it.remove();
			}
		}
	}

	/**
	 * Remove a field from the collection.
	 */
	public void removeField(Field field) {
		Iterator it = iterator();
		while (it.hasNext()) {
			FieldSortObject fso = (FieldSortObject) it.next();
			// Removes only the first entry whose field id matches. This throws an exception if an
			// entry has a null field.
			if (fso.getField().getFieldId() == field.getFieldId()) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * Add a new primary sort field. Any prior sort fields are removed.
	 */
	public void setSort(Field field, boolean ascending, boolean grouped, Sandbox ctx) {
		clear();
		if (field != null) {
			addSort(field, ascending, grouped, ctx);
		}
	}

	/**
	 * Add an entry for the given field to the end of the collection.
	 * If grouped is true and an entry for the field already exists, it is
	 * not added again; the existing entry is marked as grouped instead.
	 */
	public void addSort(Field field, boolean ascending, boolean grouped, Sandbox ctx) {
		// For a grouped add, an existing entry with the same field id is marked grouped and keeps
		// its position and direction. A non-grouped add never checks for duplicates.
		if (grouped) {
			Iterator it = iterator();
			while (it.hasNext()) {
				FieldSortObject obj = (FieldSortObject) it.next();
				if (obj.getFieldId() == field.getFieldId()) {
					obj.setGrouped(true);
					return;
				}
			}
		}
		FieldSortObject fs = new FieldSortObject(field, (ascending ? 0 : 1),
				grouped);
		// With no context the entry is added without resolving. Otherwise it is added only if
		// resolve keeps it.
		if (ctx == null || fs.resolve(ctx, sortMode)) {
			add(fs);
		}
	}

	public void toggleSort(Field field, Sandbox ctx) {
		Iterator it = iterator();
		while (it.hasNext()) {
			FieldSortObject fso = (FieldSortObject) it.next();
			if (fso.getFieldId() == field.getFieldId()) {
				fso.setDirection(fso.getDirection() == 0 ? 1
						: 0);
				// The entry is re-resolved after the flip. A false result from resolve is ignored
				// here, so the entry is never removed by this call.
				fso.resolve(ctx, sortMode);
				return;
			}
		}
	}


	/**
	 * Compares two rows, grouping fields first.
	 * 
	 */
	public int compareRows(FieldDataProvider objectA, FieldDataProvider objectB) {
		// A null row compares as equal to anything, so nulls are left in no particular order.
		if (objectA == null || objectB == null) {
			return 0;
		}
		
		int result = 0; // inconclusive so far, both objects are equal.

		// First, compare fields that are marked as grouping fields.
		Iterator it = this.iterator();
		while (it.hasNext()) {
			FieldSortObject fso = (FieldSortObject) it.next();
			if (fso.getGrouped()) {
				FieldComparator c = fso.getComparator();
				result = c.compare(objectA, objectB);
				if (result != 0) {
					return result;
				}
			}
		}
		// If we're here, then all the grouping fields evaluate the two objects
		// as being equal.
		it = this.iterator();
		while (it.hasNext()) {
			FieldSortObject fso = (FieldSortObject) it.next();
			if (!fso.getGrouped()) {
				FieldComparator c = fso.getComparator();
				result = c.compare(objectA, objectB);
				if (result != 0) {
					return result;
				}
			}
		}
		return result;
	}
	

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version value is read to keep the stream aligned, but it is not checked.
		in.readInt(); // version, unused
		sortMode = in.readInt();
		int size = in.readInt();
		clear();
		// A negative size never reaches 0 through the decrement, so the loop keeps reading until
		// the stream fails.
		while (size-- != 0) {
			add((FieldSortObject) in.readObject());
		}
	}


	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0); // version
		out.writeInt(sortMode);
		int size = size();
		out.writeInt(size);
		Iterator it = iterator();
		while (it.hasNext()) {
			out.writeObject(it.next());
		}

	}
	

	/**
	 * Determine if the collection contains a sort entry for the given field
	 */
	public boolean containsField(Field f) {
		Iterator it = this.iterator();
		while (it.hasNext()) {
			FieldSortObject obj = (FieldSortObject) it.next();
			if (obj.getFieldId() == f.getFieldId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the primary sort field
	 * 
	 * @return The primary sort field
	 */
	public Field getPrimarySortField() {
		// An empty list has no primary sort field.
		FieldSortObject fso = isEmpty() ? null : (FieldSortObject) get(0);
		if (fso != null) {
			return fso.field;
		} else {
			return null;
		}

	}

	/**
	 * Get the direction of the primary sort field
	 * 
	 * @return true for ascending, false for descending
	 */
	public boolean isPrimaryAscending() {
		FieldSortObject fso = isEmpty() ? null : (FieldSortObject) get(0);
		if (fso != null) {
			return fso.getDirection() == 0;
		} else {
			return false;
		}
	}


	public int compare(Object o1, Object o2) {


		FieldDataProvider objectA = null;
		FieldDataProvider objectB = null; 

		if (o1 instanceof FieldDataProvider) {
			objectA = (FieldDataProvider)o1;
		}
		// If an object is both kinds, the provider it holds takes precedence over the object
		// itself.
		if (o1 instanceof FieldDataProviderProvider) {
			objectA = ((FieldDataProviderProvider)o1).getFieldDataProvider();
		}

		if (o2 instanceof FieldDataProvider) {
			objectB = (FieldDataProvider)o2;
		}
		if (o2 instanceof FieldDataProviderProvider) {
			objectB = ((FieldDataProviderProvider)o2).getFieldDataProvider();
		}


		// If either object is neither kind, it compares as equal.
		if (objectA != null && objectB != null) {
			return compareRows(objectA,objectB);
		}

		return 0;
	}


	public Icon getIcon(Field field) {

		return getSortIcon(field);
	}

	public void resolve(Sandbox context, boolean deleteUnlinked) {
		resolveAll(context, deleteUnlinked);
	}

	public void resolveFields(Sandbox context, boolean deleteUnlinked) {
		resolveAll(context, deleteUnlinked);
	}

	public boolean referencesField(Field field) {
		return containsField(field);
	}

	public void sortBy(Field field, boolean ascending, boolean grouped, Sandbox ctx) {
		setSort(field, ascending, grouped, ctx);
	}

	public void toggleDirection(Field field, Sandbox ctx) {
		toggleSort(field, ctx);
	}

	public int getSortDirection(Field field, boolean checkFieldId) {
		return getDirectionFor(field, checkFieldId);
	}

	public void pruneByCriteria(Criteria criteria) {
		removeRejected(criteria);
	}

	/**
	 * @return the field data provider id of the fields this list sorts by (that of its first
	 *         entry), or -1 if the list is empty.
	 */
	public int getFieldDataProviderId() {
		for (Iterator it = iterator(); it.hasNext();) {
			FieldSortObject obj = (FieldSortObject) it.next();
			if (obj != null && obj.getField() != null) {
				return obj.getField().getProviderId();
			}
		}
		return -1;
	}

	@Override
	public Field getField() {
		return getPrimarySortField();
	}

	@Override
	public boolean isAscending() {
		return isPrimaryAscending();
	}

}
