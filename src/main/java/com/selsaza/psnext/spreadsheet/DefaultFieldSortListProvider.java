package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.PreferenceItem;

/**
 * A default FieldSortListProvider.
 * Provides a <code>FieldSortObjectList</code> for the Grid to use as its sort definition.
 * <p>Note: The <code>markChanged()</code> method in the preferenceItem will be called whenever
 * <code>sort()</code> is called.
 */
public class DefaultFieldSortListProvider implements FieldSortListProvider {
    /**
     * Held by reference; callers edit it directly and then call sort().
     */
    private FieldSortObjectList sortList;
    private FieldListProvider fieldListProv;
    private PreferenceItem preferenceItem;

    /**
     * Construct with Sort List, Field List Provider, and Preference Item.
     */
    public DefaultFieldSortListProvider(FieldSortObjectList sortList, FieldListProvider fieldListProv, PreferenceItem preferenceItem) {
        this.sortList = sortList;
        this.fieldListProv = fieldListProv;
        this.preferenceItem = preferenceItem;
    }

    /**
     * Get the FieldSortList used to provide the sorting mechanism for the register.
     * @return The FieldSortList instance
     */
    @Override
    public FieldSortObjectList getSortList() {
        return this.sortList;
    }

    /**
     * Taken to mean this sort list has been adjusted somehow, so it needs resaved.
     */
    @Override
    public void sort() {
        // Does no sorting; it only flags the preference item as changed so it is saved, and does
        // nothing when no item was given.
        if (preferenceItem != null) {
            preferenceItem.markChanged();
        }
    }

    /**
     * Returns the field list provider given at construction.
     * @param sandbox
     * @return The list provider
     */
    @Override
    public FieldListProvider createListProvider(Sandbox sandbox) {
        // The sandbox is ignored and the same provider is always returned.
        return fieldListProv;
    }
}
