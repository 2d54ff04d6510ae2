/*
 * Defines the submit action from its own bundle with the submittimesheet.png icon, using the
 * four-argument super constructor, marks it default-disabled and sets its primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class SubmitAction extends ExtAction {

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.SubmitAction");

    public SubmitAction() {
        super(bundle, "Submit", "Submit_pending_data", ImageUtil.loadMenuIcon("submittimesheet.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionSubmit");
    }
}
