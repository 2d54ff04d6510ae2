/*
 * Declares the add-assignment action with bundle keys for its name and tip, a mini icon and a
 * toolbar text key. Its default enabled flag is false. It has no actionPerformed of its own, so a
 * trigger runs whatever ExtAction provides.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class AddAssignmentsAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.AddAssignmentsAction");

    public AddAssignmentsAction() {
        super(bundle, "_Add_Assignment", "Add_project_or_non", ImageUtil.loadMenuIcon("miniasgnnew.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionAddAssignment");
    }

}
