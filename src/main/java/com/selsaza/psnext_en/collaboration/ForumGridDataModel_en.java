/*
 * Maps a single key to the English name used for the program itself, read through the standard
 * ResourceBundle lookup.
 */
package com.selsaza.psnext_en.collaboration;

import java.util.ListResourceBundle;

/**
 * English strings of collaboration.ForumGridDataModel.
 */
public class ForumGridDataModel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "PSNext", "The program" },
    };
}
