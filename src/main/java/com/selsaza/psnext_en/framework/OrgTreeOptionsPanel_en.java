/*
 * Maps the organization tree options panel's sorting and organization labels to English.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.OrgTreeOptionsPanel.
 */
public class OrgTreeOptionsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * The key "Ascending1" yields plain "Ascending"; lookups must use the key with its digit.
     */
    static final Object[][] contents = {
        { "Ascending1", "Ascending" },
        { "Organizations_", "Organizations" },
        { "Sorting", "Sorting" },
    };
}
