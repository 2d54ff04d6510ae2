/*
 * Declares the evaluate-time-rules action from its own bundle and a mini icon, with its default
 * enabled flag set to false.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class EvalTimeRulesAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.EvalTimeRulesAction");

    public EvalTimeRulesAction() {
        super(bundle, "_Evaluate_Time_Rules", "Evaluate_time_rules", ImageUtil.loadMenuIcon("miniasgn.png"));
        setDefaultEnabled(false);
        // Unlike the sibling actions, which each pass a tbaction key, this one passes null as its
        // primary text.
        setPrimaryText(null);
    }

}
