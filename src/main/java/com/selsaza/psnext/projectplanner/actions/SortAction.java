package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * This class manages the sort action
 */
public class SortAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.SortAction");

    /**
     * Creates the menu to sort all projects
     */
    public SortAction() {
        super(resourceBundle, "Sort", "Sort_all_projects_", ImageUtil.loadMenuIcon("sort.png"));

        // Disabled by default. This class defines no enable rule or handler of its own.
        setDefaultEnabled(false);
        setPrimaryText("tbactionSort");
    }
}
