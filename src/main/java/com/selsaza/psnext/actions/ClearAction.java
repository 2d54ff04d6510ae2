/*
 * Declares the clear action with keys from its own bundle and an icon. Its default enabled flag is
 * false. What a trigger does is inherited from ExtAction.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ClearAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.ClearAction");

    public ClearAction() {
        super(bundle, "Clear", "Clear_the_data", ImageUtil.loadMenuIcon("clear.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionClear");
    }

}
