/*
 * Adapts a map of FieldSortObjectList, one per field data provider id, to the grid's sort
 * interface: each column call finds the list by the column's provider id and forwards to it, doing
 * nothing or returning false when no list exists for that id. The comparator orders rows by
 * provider id first and then by that provider's list, so rows of one provider stay together. The
 * map is kept by reference and can be swapped with setListsByGroup; clearing is left to
 * subclasses.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.spreadsheet.GridSortModel;

import java.util.Comparator;
import java.util.HashMap;

/**
 * GridSortModel that adapts us to the FieldSortObjectList instances kept per provider id.
 */
public abstract class GroupingFieldGridSortModel implements GridSortModel<Field>
{
    /**
     * Keyed by provider id; stored as given, not copied, so changes made by the owner show here.
     */
    public HashMap<Integer, FieldSortObjectList> listsByGroup;
    public Sandbox sandbox;

    public GroupingFieldGridSortModel(Sandbox sandbox, HashMap<Integer, FieldSortObjectList> listsByGroup) {
        this.sandbox = sandbox;
        this.listsByGroup = listsByGroup;
    }
    public void setListsByGroup(HashMap<Integer, FieldSortObjectList> listsByGroup) {
        this.listsByGroup = listsByGroup;
    }

    /**
     * Columns of the same provider share one sort list.
     */
    private Integer groupKeyOf(Field column) {
        return column.getProviderId();
    }


    @Override
    public boolean isSorted() {
        // Always reports sorted.
        return true;
    }


    @Override
    public void toggleSortColumn(Field column) {
        // Removes the column from its provider's sort list.
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            list.removeField(column);
        }
    }


    @Override
    public void setSorted(Field column, boolean b) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            // Calls addSort with false as the third argument; setAscending makes the same call
            // with true.
            list.addSort(column, b, false, sandbox);
        }
    }


    @Override
    public void setDescending(Field column, boolean b) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            // Calls setSort with false as the third argument; setSortColumn makes the same call
            // with true.
            list.setSort(column, b, false, sandbox);
        }
    }


    @Override
    public void removeSortColumn(Field column) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            // Calls toggleSort on the column in its provider's list.
            list.toggleSort(column, sandbox);
        }
    }


    @Override
    public boolean containsSortColumn(Field column) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        return list != null ? list.findObject(column) != null : false;
    }


    @Override
    public boolean isMultiSort() {
        return true;
    }


    @Override
    public void addSortColumn(Field column) {
        // Removes the column from its provider's list, as toggleSortColumn does.
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            list.removeField(column);
        }
    }


    @Override
    public void setAscending(Field column, boolean b) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            list.addSort(column, b, true, sandbox);
        }
    }


    @Override
    public void setSortColumn(Field column, boolean b) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            list.setSort(column, b, true, sandbox);
        }
    }


    @Override
    public boolean isSortColumn(Field column) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            FieldSortObject sortObject = list.findObject(column);
            // True only when the column has an entry and that entry is grouped.
            return sortObject != null && sortObject.getGrouped();
        }
        return false;
    }

    public boolean isAscending(Field column) {
        FieldSortObjectList list = this.listsByGroup.get(this.groupKeyOf(column));
        if (list != null) {
            FieldSortObject sortObject = list.findObject(column);
            if (sortObject != null) {
                // True only for an entry whose direction is 0; no entry gives false.
                return sortObject.getDirection() == 0;
            }
        }
        return false;
    }


    /**
     * Orders rows by provider id first, then by the sort list of that provider.
     */
    @Override
    public Comparator getComparator() {
        return new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // Rows may be providers themselves or objects that wrap one; anything else is
                // treated as having no provider.
                FieldDataProvider dpa = null;
                if (a instanceof FieldDataProvider) {
                    dpa = (FieldDataProvider) a;
                } else if (a instanceof FieldDataProviderProvider) {
                    dpa = ((FieldDataProviderProvider) a).getFieldDataProvider();
                }
                FieldDataProvider dpb = null;
                if (b instanceof FieldDataProvider) {
                    dpb = (FieldDataProvider) b;
                } else if (b instanceof FieldDataProviderProvider) {
                    dpb = ((FieldDataProviderProvider) b).getFieldDataProvider();
                }
                if (dpa != null) {
                    if (dpb != null) {
                        // Rows of the same provider are ordered by that provider's sort list, or
                        // counted equal when it has none.
                        if (dpa.getFieldDataProviderId() == dpb.getFieldDataProviderId()) {
                            FieldSortObjectList f = listsByGroup.get(dpa.getFieldDataProviderId());
                            return f != null ? f.compareRows(dpa, dpb) : 0;
                        } else {
                            // For example ids 3 and 5 give -2, so provider 3's rows come first.
                            return dpa.getFieldDataProviderId() - dpb.getFieldDataProviderId();
                        }
                    } else {
                        // Rows with a provider sort after rows without one.
                        return 1;
                    }
                } else {
                    // Two rows without a provider compare equal.
                    return dpb != null ? -1 : 0;
                }
            }
        };
    }

    /**
     * Subclass will implement.
     */
    @Override
    public abstract void clearSort();
}
