/*
 * Defines the save-as-rework action from its own bundle with the rednot.png icon, marks it
 * default-disabled and sets its approvals primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ReworkAction extends ExtAction {

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.ReworkAction");

    public ReworkAction() {
        super(bundle, "Re_work", "Save_data_as_rework", ImageUtil.loadMenuIcon("rednot.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionApprovalsRework");
    }
}
