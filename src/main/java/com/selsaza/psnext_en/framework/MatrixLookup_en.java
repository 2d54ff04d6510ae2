/*
 * Maps three matrix lookup keys to English: a default table name and the two identifier-count
 * labels.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.MatrixLookup.
 */
public class MatrixLookup_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Lookups are case-exact, so "Number_of_Row_identifiers" must keep its lowercase "i".
     */
    static final Object[][] contents = {
        { "DefaultTable", "Default Table" },
        { "Number_of_Column_Identifiers", "Number of Column Identifiers" },
        { "Number_of_Row_identifiers", "Number of Row identifiers" },
    };
}
