/*
 * Declares the menu action that toggles showing non-summarized items, with its label, description,
 * icon and toolbar text. It starts disabled and defines no enablement rule or handler of its own.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class manages the toggle show non summarized action
 */
public class ToggleShowNonSummarizedAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.ToggleShowNonSummarizedAction");

    public ToggleShowNonSummarizedAction() {
        super(resourceBundle, "ToggleShowNonSummMnu", "ToggleShowNonSummDesc",
              ImageUtil.loadMenuIcon("togglenonsumm.png"));
        // The action starts disabled, and this class contains nothing that enables it.
        setDefaultEnabled(false);
        setPrimaryText("tbactionPlannerToggleShowNonSummarized");
    }
}
