package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.SortableObject;

import java.util.Comparator;
import java.util.ResourceBundle;

/**
 * The sort terms are OBS objects; toggling reverses the sort direction of a term that is already
 * sorted.
 */
public interface GridSortModel<T extends SortableObject>	
{
	final ResourceBundle resources = ExtResourceBundle.forBaseName("spreadsheet.GridSortModel");

	public Comparator getComparator();

	public boolean isSorted();
	
	/**
	 * Sorts the grid for this OBS by the column. If the column is already
	 * sorted, then the sort direction is reversed.
	 * 
	 * @param obs
	 *            Selected OBS
	 */
	public void toggleSortColumn(T obs);
	
	public void setSorted(T obs, boolean descFlag);

	public void setDescending(T obs, boolean descFlag);
	
	/**
	 * Removes from the sort the selected OBS.
	 * 
	 * @param obs
	 *            Selected OBS
	 */
	public void removeSortColumn(T obs);

	public boolean isAscending(T obs);

	public boolean isMultiSort();
	
	/**
	 * Adds a new OBS sort that will define the next sort term.
	 * 
	 * @param obs
	 *            New sort term
	 */
	public void addSortColumn(T obs);

	public void setAscending(T obs, boolean Ascending);
 
	public void setSortColumn(T obs, boolean Ascending);
	
	public boolean isSortColumn(T obs);

	/**
	 * @return true if the column is a term of the sort in any of its groups; a model without
	 *         groups has one sort, so this is isSortColumn
	 */
	public default boolean containsSortColumn(T obs) {
		return isSortColumn(obs);
	}
	
	public void clearSort();
}
