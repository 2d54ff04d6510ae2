/*
 * Declares the auto-fit-rows action with name and description keys from its own bundle and its own
 * icon. Its default enabled flag is false. It defines no click handling of its own.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class AutoFitRowsAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.AutoFitRowsAction");

    public AutoFitRowsAction() {
        super(bundle, "AutoFitRowsName", "AutoFitRowsDescription", ImageUtil.loadMenuIcon("autofitrow.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionAutoFitRows");
    }

}
