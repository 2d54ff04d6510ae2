/*
 * Defines the save-as-reviewed action from its own bundle with the review icon, marks it
 * default-disabled and sets its approvals primary text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ReviewedAction extends ExtAction {

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.ReviewedAction");

    public ReviewedAction() {
        super(bundle, "_Reviewed", "Save_data_as_reviewed", ImageUtil.loadMenuIcon("review.png"));
        setDefaultEnabled(false);
        setPrimaryText("tbactionApprovalsReviewed");
    }
}
