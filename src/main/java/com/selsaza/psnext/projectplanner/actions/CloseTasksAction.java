/*
 * Defines a menu action built from the CloseTasksAction bundle keys and the closetasks menu icon;
 * it starts disabled and sets its toolbar text key.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * Closes the selected tasks.
 */
public class CloseTasksAction extends ExtAction {
    public static ResourceBundle bundle = ExtResourceBundle
        .forBaseName("projectplanner.actions.CloseTasksAction");

    public CloseTasksAction() {
        super(bundle, "CloseTasksMnu", "CloseTasksDesc", ImageUtil
            .loadMenuIcon("closetasks.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionCloseTasks");
    }
}
