/*
 * Defines a menu action built from the DissolveAction bundle keys and the dissolvetask menu icon;
 * it starts disabled and sets its toolbar text key.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Dissolves the selected task(s).
 */
public class DissolveAction extends ExtAction {
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("projectplanner.actions.DissolveAction");

    public DissolveAction() {
        super(bundle, "Dissolve", "Dissolve_a_task", ImageUtil
            .loadMenuIcon("dissolvetask.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionDissolve");
    }
}
