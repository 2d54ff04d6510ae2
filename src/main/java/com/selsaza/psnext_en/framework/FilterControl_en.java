/*
 * Builds English strings for filter controls from a fixed table, then appends an edit label and a
 * tip for each of the KINDS provider kinds on every call.
 */
package com.selsaza.psnext_en.framework;

import com.selsaza.psnext.fieldengine.FieldListProvider;

import java.util.ListResourceBundle;

/**
 * English strings of framework.FilterControl.
 */
public class FilterControl_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // the edit button and the combo box of each kind of object (bFilterControl<kind>, cbFilterControl<kind>)
        Object[][] all = new Object[contents.length + 2 * KINDS][];
        // Fixed pairs come first, so generated pairs start at index contents.length.
        System.arraycopy(contents, 0, all, 0, contents.length);
        for (int kind = 0; kind < KINDS; kind++)
        {
            // Kind k fills slots contents.length + 2k and contents.length + 2k + 1; with the 8
            // fixed rows, kind 1 lands at 10 and 11.
            all[contents.length + 2 * kind] = new Object[] { "bFilterControl" + kind, "Edit..." };
            all[contents.length + 2 * kind + 1] = new Object[] { "cbFilterControl" + kind + "_Tip", "The filter applied to the view" };
        }
        return all;
    }

    /**
     * If this count is 0, getContents returns only a copy of the fixed rows.
     */
    static final int KINDS = FieldListProvider.PROVIDER_COUNT;

    static final Object[][] contents = {
        { "0_Filter_Control", "{0} Filter Control" },
        { "Additional_0_filters", "Additional {0} filters" },
        { "Filter", "Filter" },
        { "System_Filters", "System Filters" },
        { "User_Filters", "User Filters" },
        { "_Multiple_", "Multiple" },
        { "bFilterControl", "B Filter Control" },
        { "cbFilterControl", "Cb Filter Control" },
    };
}
