/*
 * Maps the interlink source field's name and its Project and Task labels, each label ending in a
 * colon, for lookup through getContents.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.InterlinkSourceInfoField.
 */
public class InterlinkSourceInfoField_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "ILinkSrcFld", "ILink Src" },
        { "ProjLabel", "Project:" },
        { "TaskLabel", "Task:" },
    };
}
