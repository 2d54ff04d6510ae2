/*
 * English navigation-bar label, menu label and description for showing the network view, looked up
 * by key through ListResourceBundle.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.NetworkViewAction.
 */
public class NetworkViewAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "NetworkNavbar", "Network" },
        { "NetworkViewMnu", "Network View" },
        { "Show_the_network_view", "Show the network view" },
    };
}
