/*
 * English labels for the skill tree sorting options; keys carrying underscores, such as _Ascending
 * and _Skill_, are separate from any plain key, since a lookup matches the exact string.
 */
package com.selsaza.psnext_en.resourcemgr;

import java.util.ListResourceBundle;

/**
 * English strings of resourcemgr.SkillTreeOptionsPanel.
 */
public class SkillTreeOptionsPanel_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Sorting", "Sorting" },
        { "_Ascending", "Ascending" },
        { "_Skill_", "Skill" },
    };
}
