/*
 * Help action fixed to the ovrPlanner topic. It reuses HelpComponentAction's icon and click
 * handling and adds its own bundle and resource key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class HelpPlannerAction extends HelpComponentAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.HelpPlannerAction");

    public HelpPlannerAction() {
        super(bundle, "Planner_Help", "Planner_Help1", "ovrPlanner");
        setResourceKey("PlannerHelp");
    }
}
