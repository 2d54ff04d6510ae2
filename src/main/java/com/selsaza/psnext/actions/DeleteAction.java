/*
 * Declares the delete action with bundle keys and an icon through the five-argument constructor.
 * Its default enabled flag is false, and its toolbar text key is the planner-item delete key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class DeleteAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.DeleteAction");

    public DeleteAction() {
        super(bundle, "Delete", "Delete_an_item", ImageUtil.loadMenuIcon("delete.png"), null);
        setDefaultEnabled(false);
        setPrimaryText("tbactionDeletePlannerItem");
    }

}
