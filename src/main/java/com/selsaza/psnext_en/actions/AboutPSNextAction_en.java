package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.AboutPSNextAction.
 */
public class AboutPSNextAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "About_PSNext", "About PSNext" },
        { "About_PSNext1", "About PSNext" },
        { "About_PSNext_Title", "About PSNext Title" },
    };
}
