/*
 * Menu action for technical support, with its labels, icon, resource key and toolbar text key
 * taken from its own bundle and constants.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.help.HelpUtil;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HelpSupportAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.HelpSupportAction");

    public HelpSupportAction() {
        super(bundle, "Tech_Support", "Tech_Support1", ImageUtil.loadMenuIcon("techsupport.png"), null);
        setResourceKey("SupportHelp");
        setPrimaryText("tbactionTechSupport");
    }

    /**
     * Passes a relative HTML page path to HelpUtil.openHelpPage rather than a short topic key like
     * the ones the component help actions pass.
     */
    public void actionPerformed(ActionEvent evt) {
        // show the support topic
        HelpUtil.openHelpPage("General/glSelsazaSupport.html");
    }

}
