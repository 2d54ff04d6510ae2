/*
 * Holds English labels for the reorganization table as a list-based resource bundle.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.ReOrganizationTable.
 */
public class ReOrganizationTable_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The keys Name, Description and Cost_Rate resolve to longer "Pending Organization ..."
     * labels, so look entries up by key rather than by the text shown on screen.
     */
    static final Object[][] contents = {
        { "Entire_Organization", "Entire Organization" },
        { "single_char_A", "A" },
        { "Name", "Pending Organization Name" },
        { "Description", "Pending Organization Description" },
        { "Cost_Rate", "Pending Organization Cost Rate" },
    };
}
