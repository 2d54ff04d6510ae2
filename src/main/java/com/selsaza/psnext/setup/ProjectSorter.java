/*
 * Declares a sort over one field with an ascending or descending direction, run by applySort.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.fieldengine.Field;

public interface ProjectSorter
{
	public abstract void setSortField(Field sortField);
	public abstract Field getSortField();
	public abstract void setAscending(boolean ascending);
	public abstract boolean isAscending();
	public abstract void applySort();
}
