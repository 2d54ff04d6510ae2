/*
 * English menu label and description for linking selected tasks one after another; the description
 * key is spelled ChainLnkMnuDesc, and callers must use that exact spelling.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.ChainLinkAction.
 */
public class ChainLinkAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ChainLinkMnu", "Chain Link" },
        { "ChainLnkMnuDesc", "Link the selected tasks one after another" },
    };
}
