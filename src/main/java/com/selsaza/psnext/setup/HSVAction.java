/*
 * Help menu and toolbar action, with texts and keys from the setup.SetupComponent bundle and a
 * help icon, that opens help when triggered.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HSVAction extends ExtAction {

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.SetupComponent");

    /**
     * One shared action slot, null until setInstance stores an action; getInstance returns
     * whatever was stored.
     */
    private static ExtAction instance = null;

    public static ExtAction getInstance() {
        return instance;
    }

    public static void setInstance(ExtAction action) {
        instance = action;
    }

    public HSVAction() {
        super(
            HSVAction.bundle,
            "View_Help_F1",
            "View_Help1",
            ImageUtil.loadMenuIcon("help.png"),
            null);
        setPrimaryText("tbactionHelp");
        setResourceKey("ViewHelp");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Help.show();
    }
}
