/*
 * Declares the approve action from its own bundle and icon, with its default enabled flag set to
 * false. Its toolbar text key is an approvals-calendar key rather than one matching its name key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ApproveAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.ApproveAction");

    public ApproveAction() {
        super(bundle, "_Approve", "Save_data_as_approved", ImageUtil.loadMenuIcon("approve.png"));
        setDefaultEnabled(false); 
        setPrimaryText("tbactionApprovalsCalendarApproved");
    }

}
