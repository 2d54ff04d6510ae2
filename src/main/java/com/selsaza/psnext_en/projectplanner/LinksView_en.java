/*
 * Maps the links view title and its predecessor and successor labels; each key's text equals the
 * key.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.LinksView.
 */
public class LinksView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Links", "Links" },
        { "Predecessor", "Predecessor" },
        { "Successor", "Successor" },
    };
}
