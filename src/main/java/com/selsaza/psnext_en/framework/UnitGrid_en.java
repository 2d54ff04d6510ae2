/*
 * Provides English column headers and validation messages for the unit grid.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.UnitGrid.
 */
public class UnitGrid_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The two "A ..." rows reject blank or duplicate labels. Original_Text resolves to just
     * "Original".
     */
    static final Object[][] contents = {
        { "A_blank_label_is_not_allowed_", "A blank label is not allowed" },
        { "A_label_may_not_be_the_same", "A label may not be the same" },
        { "Base_Units", "Base Units" },
        { "Description", "Description" },
        { "Error_", "Error" },
        { "Label", "Label" },
        { "Original_Text", "Original" },
    };
}
