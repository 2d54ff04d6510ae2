/*
 * Defines the save-as-working action from its own bundle with the save icon, using the
 * four-argument super constructor, marks it default-disabled and sets a primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SaveAsWorkingAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.SaveAsWorkingAction");

    public SaveAsWorkingAction() {
        super(bundle, "_Save_ctrlS", "Save_data_as_working", ImageUtil.loadMenuIcon("save.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionClear");
    }
}
