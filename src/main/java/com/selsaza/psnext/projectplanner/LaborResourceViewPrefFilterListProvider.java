/*
 * Feeds the filter dialog for resource filters over a given FilterList, with filter options of
 * kind 6, a title from its bundle and the sandbox's resource fields as the field source.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class LaborResourceViewPrefFilterListProvider implements ViewPrefFilterListProvider {

    static public ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.LaborResourceViewPrefFilterListProvider");

    public Sandbox sandbox;

    public FilterList filters = new FilterList();

    public LaborResourceViewPrefFilterListProvider(Sandbox sandbox, FilterList filters) {
        this.sandbox = sandbox;
        // The given list itself is stored, so edits made through getFilterList change the caller's
        // list; the initializer's list is discarded.
        this.filters = filters;
    }

    public ActiveFilterDialog.Options getOptions() {
        // Kind 6 here, where the labor assignment provider uses kind 5.
        return sandbox.getFilterSettings().getFilterOptionsByKind(6);
    }

    public String getName2() {
        return resourceBundle.getString("Resource");
    }

    public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
        return sandbox.getResourceFields();
    }

    public FilterList getFilterList() {
        return filters;
    }

    public boolean accepts2(Field field) {
        // True when any filter in the list refers to the field.
        return filters.containsFieldReference(field);
    }
}
