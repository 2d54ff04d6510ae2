/*
 * Menu action for general help. Unlike the topic-specific help actions, which call
 * HelpUtil.openHelpPage, a trigger calls Help.showHelp. Its labels, icon and resource key come
 * from its own bundle.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HelpGeneralAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.HelpGeneralAction");

    public HelpGeneralAction() {
        super(bundle, "General_Help", "General_Help1", ImageUtil.loadMenuIcon("generalhelp.png"), null);
        setResourceKey("GeneralHelp");
        setPrimaryText("tbactionGeneralHelp");
    }

    public void actionPerformed(ActionEvent evt) {
        Help.showHelp();
    }
}
