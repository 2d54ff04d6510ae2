/*
 * Help action fixed to the ovrPortfolioControl topic. It takes its icon and click behavior from
 * HelpComponentAction and sets its own bundle and resource key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class HelpPortfolioControlAction extends HelpComponentAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.HelpPortfolioControlAction");

    public HelpPortfolioControlAction() {
        super(bundle, "Portfolio_Control_Help", "Portfolio_Control_Help1", "ovrPortfolioControl");
        setResourceKey("PortfolioControlHelp");
    }
}
