/*
 * English texts for the help page and for tooltips being switched on or off, served by key through
 * ListResourceBundle.
 */
package com.selsaza.psnext_en.help;

import java.util.ListResourceBundle;

/**
 * English strings of help.Help.
 */
public class Help_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Help", "Help" },
        { "Help_page_not_available", "Help page not available" },
        { "Tooltips_disabled", "Tooltips disabled" },
        { "Tooltips", "Tooltips" },
        { "Tooltips_enabled", "Tooltips enabled" },
    };
}
