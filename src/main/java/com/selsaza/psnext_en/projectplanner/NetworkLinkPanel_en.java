/*
 * Gives the network link panel's options for link labels, their font, lead and lag display, and
 * logic display, all looked up by key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.NetworkLinkPanel.
 */
public class NetworkLinkPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Link_Label", "Link Label" },
        { "Link_Label_Font", "Link Label Font" },
        { "Show_Lead_Lag", "Show Lead Lag" },
        { "Show_Logic", "Show Logic" },
    };
}
