/*
 * Provides English labels and tooltips for a distribution fields edit panel, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.DistrFieldsEditPanel.
 */
public class DistrFieldsEditPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * One key is a dotted path, fldOther.dlgOptions.tabDistribution.Field. The dots are plain
     * characters in the key rather than nesting, so the whole string must match.
     */
    static final Object[][] contents = {
        { "", "" },
        { "FieldCol", "Field" },
        { "Rows_fields", "Rows fields" },
        { "delete_Tip", "Delete" },
        { "fldOther.dlgOptions.tabDistribution.Field", "Field" },
        { "insertBefore_Tip", "Insert Before" },
        { "FormatLabel", "Format:" },
        { "HideZeroes", "Hide Zeroes" },
        { "TimeLabelBox", "Time Label Box" },
        { "TimeScaleLabel", "Time scale:" },
    };
}
