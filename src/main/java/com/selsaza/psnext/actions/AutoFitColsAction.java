/*
 * Declares the auto-fit-columns action with name and description keys from its own bundle and its
 * own icon. Its default enabled flag is false. It defines no click handling of its own.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class AutoFitColsAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.AutoFitColsAction");

    public AutoFitColsAction() {
        super(bundle, "AutoFitColsName", "AutoFitColsDescription", ImageUtil.loadMenuIcon("autofitcol.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionAutoFitColumns");
    }

}
