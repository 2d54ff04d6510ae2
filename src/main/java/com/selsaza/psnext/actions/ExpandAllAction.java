/*
 * Declares the expand-all action with label and tip keys from its own bundle and an icon. Its
 * default enabled flag is false, and it defines no click handling of its own.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ExpandAllAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.ExpandAllAction");

    public ExpandAllAction() {
        super(bundle, "Ex_pand_All", "Expand_all_rows", ImageUtil.loadMenuIcon("expall.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionExpandAll");
    }

}
