/*
 * Declares the summarize menu action with its label, description, icon and toolbar text. It starts
 * disabled and defines no enablement rule or handler of its own.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class manages the summarize action
 */
public class SummarizeAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.SummarizeAction");

    /**
     * Creates the menu to summarize all projects
     */
    public SummarizeAction() {
        super(resourceBundle, "Summarize_ctrl=", "Summarize1",
              ImageUtil.loadMenuIcon("summarize.png"));

        // The action starts disabled, and this class contains nothing that enables it.
        setDefaultEnabled(false);
        setPrimaryText("tbactionSummarize");
    }
}
