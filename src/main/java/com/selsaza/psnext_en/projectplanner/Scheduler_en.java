/*
 * Supplies the English labels used by the scheduler, keyed by short identifiers;
 * ResourceBundle.getBundle chooses this class for English locales and resolves each getString call
 * against these pairs.
 */
package com.selsaza.psnext_en.projectplanner;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.Scheduler.
 */
public class Scheduler_en extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this once, on first lookup, and caches the pairs in its own map, so
     * returning the static array directly is enough.
     */
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Only Args_0_1_2 holds a placeholder: MessageFormat.format with argument "x" turns "Args {0}
     * 1 2" into "Args x 1 2"; plain getString returns the braces unchanged.
     */
    static final Object[][] contents = {
        { "Args_0_1_2", "Args {0} 1 2" },
        { "Assignments", "Assignments" },
        { "Baseline", "Baseline" },
        { "Cost_Item_Assignments", "Cost Item Assignments" },
        { "Critical_Chain", "Critical Chain" },
        { "Edit", "Edit" },
        { "File", "File" },
        { "Format", "Format" },
        { "Help", "Help" },
        { "Insert", "Insert" },
        { "InterLinkMnu", "Inter Link" },
        { "JCTreeView", "JCTree View" },
        { "Links", "Links" },
        { "OrgTreeView", "Org Tree View" },
        { "OutlineMnu", "Outline" },
        { "Perform_resource_leveling", "Perform resource leveling" },
        { "R/O", "R/O" },
        { "ResrcsMnu", "Resources" },
        { "SkillTreeView", "Skill Tree View" },
        { "Steps", "Steps" },
        { "TaskFuncsMnu", "Task Functions" },
        { "Tools", "Tools" },
        { "Trees", "Trees" },
        { "View", "View" },
        { "_Level_Resources_", "Level Resources" },
    };
}
