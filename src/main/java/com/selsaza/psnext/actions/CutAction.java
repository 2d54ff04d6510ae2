/*
 * Declares the cut action through the five-argument ExtAction constructor, with a trailing null.
 * It sets the toolbar text key first and then its default enabled flag to false.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class CutAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.CutAction");

    public CutAction() {
        super(bundle, "Cut_ctrlX", "Cut_data_to", ImageUtil.loadMenuIcon("cut.png"), null);
        setPrimaryText("tbactionCut");
        setDefaultEnabled(false);
    }

}
