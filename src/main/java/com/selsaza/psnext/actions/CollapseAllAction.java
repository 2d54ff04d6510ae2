/*
 * Declares the collapse-all action with label and tip keys from its own bundle and an icon. Its
 * default enabled flag is false. It adds no behavior beyond its configuration.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class CollapseAllAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.CollapseAllAction");

    public CollapseAllAction() {
        super(bundle, "Co_llapse_All", "Collapse_all_rows", ImageUtil.loadMenuIcon("colall.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionCollapseAll");
    }
}
