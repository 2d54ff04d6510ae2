/*
 * Defines the paste action from its own resource bundle with the paste menu icon, marks it
 * default-disabled and sets its primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class PasteAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.PasteAction");

    public PasteAction() {
        super(bundle, "Paste_ctrlV", "Paste_data_from", ImageUtil.loadMenuIcon("paste.png"), null);
        setDefaultEnabled(false);
        setPrimaryText("tbactionPaste");
    }
}
