/*
 * English text for two keys; Show_Hide_NavBar yields a value containing a slash, Show/Hide
 * Navigation Bar, returned as written.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.NavBarToggleAction.
 */
public class NavBarToggleAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Show_Hide_NavBar", "Show/Hide Navigation Bar" },
        { "Show_or_Hide_the_NavBar", "Show or hide the navigation bar" },
    };
}
