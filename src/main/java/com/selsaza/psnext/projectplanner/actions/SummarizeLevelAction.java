/*
 * Declares the summarize-at-level menu action with its label, description, icon and toolbar text.
 * It starts disabled and defines no enablement rule or handler of its own.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class manages the summarize level action
 */
public class SummarizeLevelAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.SummarizeLevelAction");

    /**
     * Creates the menu to summarize all projects
     */
    public SummarizeLevelAction() {
        super(resourceBundle, "Summarize_at_level_", "Summarize_all_projects_at",
              ImageUtil.loadMenuIcon("summlevel.png"));

        // The action starts disabled, and this class contains nothing that enables it.
        setDefaultEnabled(false);
        setPrimaryText("tbactionSummarizeAtLevel");
    }
}
