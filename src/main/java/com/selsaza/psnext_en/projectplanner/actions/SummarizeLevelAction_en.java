/*
 * Supplies two English summarize-at-level phrases keyed for ListResourceBundle lookup.
 */
package com.selsaza.psnext_en.projectplanner.actions;

import java.util.ListResourceBundle;

/**
 * English strings of projectplanner.actions.SummarizeLevelAction.
 */
public class SummarizeLevelAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    /**
     * Neither value contains a placeholder, so formatting either one with MessageFormat inserts no
     * level number.
     */
    static final Object[][] contents = {
        { "Summarize_all_projects_at", "Summarize all projects at" },
        { "Summarize_at_level_", "Summarize at level" },
    };
}
