/*
 * Defines the special-paste action from its own bundle, reusing the paste icon and PasteAction's
 * description key; unlike PasteAction it is default-enabled and has its primary text cleared to
 * null.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class PasteSpecialAction extends ExtAction {
    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PasteSpecialAction");

    public PasteSpecialAction() {
        super(bundle, "Paste_Special", "Paste_data_from", ImageUtil.loadMenuIcon("paste.png"), null);
        setDefaultEnabled(true);
        setPrimaryText(null);
    }
}
