/*
 * Holds one English sentence opening with {0} left for a manager's name, so "X" as the argument
 * gives "The previous manager X has".
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.Access.
 */
public class Access_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "The_previous_manager_0_has", "The previous manager {0} has" },
    };
}
