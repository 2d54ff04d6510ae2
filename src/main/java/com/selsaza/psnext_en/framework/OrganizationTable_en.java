/*
 * Maps the organization table's name column, whole-organization label and set label to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrganizationTable.
 */
public class OrganizationTable_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * "Set {1}" uses only the second MessageFormat argument, so formatting it with "x" and "2"
     * gives "Set 2".
     */
    static final Object[][] contents = {
        { "Organization_Name", "Organization Name" },
        { "Entire_Organization", "Entire Organization" },
        { "Set_1", "Set {1}" },
        { "single_char_A", "A" },
    };
}
