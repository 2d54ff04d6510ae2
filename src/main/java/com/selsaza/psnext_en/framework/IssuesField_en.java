/*
 * Maps three issue-state keys, each ending in an underscore, to the plain English words Closed,
 * Open and Overdue.
 */
package com.selsaza.psnext_en.framework;

import java.util.ListResourceBundle;

/**
 * English strings of framework.IssuesField.
 */
public class IssuesField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Lookup matches keys exactly, so "Open" without the trailing underscore is not found here.
     */
    static final Object[][] contents = {
        { "Closed_", "Closed" },
        { "Open_", "Open" },
        { "Overdue_", "Overdue" },
    };
}
