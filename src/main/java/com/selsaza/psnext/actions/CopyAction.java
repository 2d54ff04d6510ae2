/*
 * Declares the copy action through the five-argument ExtAction constructor, with a trailing null.
 * Its default enabled flag is false, and it has its own toolbar text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class CopyAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.CopyAction");

    public CopyAction() {
        super(bundle, "Copy_ctrlC", "Copy_data_to", ImageUtil.loadMenuIcon("copy.png"), null);
        setDefaultEnabled(false);
        setPrimaryText("tbactionCopy");
    }
}
