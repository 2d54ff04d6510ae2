/*
 * English texts for the skill tree view; the key SkillTreePrefListName maps to "Skill Tree", so
 * the text shown need not match its key.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.SkillTreeView.
 */
public class SkillTreeView_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Sort", "Sort" },
        { "Spreadsheet", "Spreadsheet" },
        { "SkillTreePrefListName", "Skill Tree" },
    };
}
