/*
 * Declares the unsummarize menu action with its label, description, icon and toolbar text. It
 * starts disabled and defines no enablement rule or handler of its own.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class manages the unsummarize action
 */
public class UnsummarizeAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.UnsummarizeAction");

    /** Creates the menu to unsummarize all projects */
    public UnsummarizeAction() {
        super(resourceBundle, "Unsummarize", "Unsummarize1",
              ImageUtil.loadMenuIcon("unsummarize.png"));

        // The action starts disabled, and this class contains nothing that enables it.
        setDefaultEnabled(false);
        setPrimaryText("tbactionUnsummarize");
    }
}
