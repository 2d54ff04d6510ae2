package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.BasicPickListEntry;
import com.selsaza.psnext.fieldengine.EditablePickListEntry;
import com.selsaza.psnext.util.Util;

/**
 * States for pick list items, when used with pick list.
 * 
 */
public class PickListItem {

	/**
	 * The object being wrapped.
	 */
	private EditablePickListEntry item;

	/**
	 * If the object was not set with a parent, this string represents its full path, without the simple name.
	 */
	private String parentName;

	/**
	 * Wraps a new entry built from a dotted path; the parent name is kept separately because the
	 * new entry has no parent object.
	 */
	public PickListItem(String fullName, String code) {
		item = new EditablePickListEntry(fullName, code);

		// so we can return for getParentName correct values
		int lastIndex = fullName.lastIndexOf('.');
		// A leading or trailing dot, or no dot at all, leaves parentName null; "A.B.C" gives
		// "A.B".
		if (lastIndex > 0 && lastIndex < fullName.length() - 1) {
			parentName = fullName.substring(0, lastIndex);
		}

	}

	public PickListItem(BasicPickListEntry entry) {
		// The code of the source entry is not carried over; the copy starts with an empty code.
		item = new EditablePickListEntry(entry.getPath(), "");
		if (entry.getParent() instanceof BasicPickListEntry)
			parentName = ((BasicPickListEntry) entry.getParent()).getPath();
	}

	public PickListItem(EditablePickListEntry entry) {
		item = entry;
		if (item.getParent() instanceof EditablePickListEntry) {
			parentName = ((EditablePickListEntry) item.getParent()).getPath();
		}
	}

	public String getName() {
		return item.getDisplayValue();
	}

	public void setName(String name) {
		item.setName(name);
	}

	public String getCode() {
		return item.getCode();
	}

	public void setCode(String code) {
		item.setCode(code);
	}

	public void setAlias(String name, String value) {
		// retrieve the attribute definition id and set it
		int aliasId = Util.getSandbox().getAliasMaps().indexOfName(name);
		item.setAttribute(aliasId, value);
	}

	public String getFullyQualifiedName() {
		// Return the full path to the element or the parent's name with this element's name appended
		if (parentName != null && item.getParent() == null) {
			return parentName + "." + item.getName();
		} else
			return item.getPath();
	}

	public boolean equals(Object o) {
		// basic equality
		if (o == this)
			return true;

		if (o instanceof PickListItem) {
			PickListItem pli = (PickListItem) o;
			// Compares path and code ignoring case; hashCode folds case the same way to match.
			return pli.getFullyQualifiedName().equalsIgnoreCase(this.getFullyQualifiedName()) && pli.getCode().equalsIgnoreCase(this.getCode());
		}

		return false;
	}

	public int hashCode() {
		return 31 * caseFoldHash(getFullyQualifiedName()) + caseFoldHash(getCode());
	}

	private static int caseFoldHash(String s) {
		if (s == null)
			return 0;
		int h = 0;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return h;
	}

	public long getId() {
		return item.getInternalId();
	}

	public String getParentName() {
		return parentName;
	}

	public BasicPickListEntry getWrappedItem() {
		return item;
	}

}
