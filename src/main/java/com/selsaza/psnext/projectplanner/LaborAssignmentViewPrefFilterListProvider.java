/*
 * Feeds the filter dialog for labor assignment filters over a given FilterList, with filter
 * options of kind 5, a title from its bundle and the sandbox's assignment fields as the field
 * source.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class LaborAssignmentViewPrefFilterListProvider implements ViewPrefFilterListProvider {

    static public ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.LaborAssignmentViewPrefFilterListProvider");

    public Sandbox sandbox;

    public FilterList filters = new FilterList();

    public LaborAssignmentViewPrefFilterListProvider(Sandbox sandbox, FilterList filters) {
        this.sandbox = sandbox;
        // The given list itself is stored, so edits made through getFilterList change the caller's
        // list; the initializer's list is discarded.
        this.filters = filters;
    }

    public ActiveFilterDialog.Options getOptions() {
        // Kind 5 matches ViewPreference.getOptions in LaborAssignmentView.
        return sandbox.getFilterSettings().getFilterOptionsByKind(5);
    }

    public String getName2() {
        return resourceBundle.getString("Labor_Assignment");
    }

    public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
        return sandbox.getAssignmentFields();
    }

    public FilterList getFilterList() {
        return filters;
    }

    public boolean accepts2(Field field) {
        // True when any filter in the list refers to the field.
        return filters.containsFieldReference(field);
    }
}
