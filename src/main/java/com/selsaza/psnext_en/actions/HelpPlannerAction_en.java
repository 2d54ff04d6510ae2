/*
 * English text for three keys; Planner_Help and Planner_Help1 share a value, while ovrPlanner
 * starts in lowercase and must be matched in that case.
 */
package com.selsaza.psnext_en.actions;

import java.util.ListResourceBundle;

/**
 * English strings of actions.HelpPlannerAction.
 */
public class HelpPlannerAction_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        { "Planner_Help", "Planner Help" },
        { "Planner_Help1", "Planner Help" },
        { "ovrPlanner", "Ovr Planner" },
    };
}
