/*
 * Menu action that shuts the client down through Client.exit. Its labels, icon, resource key and
 * toolbar text key come from its own bundle and constants.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

 public class ExitAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.ExitAction");

    public ExitAction() {
        super(bundle, "Exit_PSNext", "Exit_PSNext_Tip",ImageUtil.loadMenuIcon("exitpsnext.png"), null);
        setResourceKey("Exit");
        setPrimaryText("tbactionExit");
    }

    public void actionPerformed(ActionEvent e) {
        try {
            Client.exit();
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Processing exit action (ExitAction.actionPerformed)");
        }
    }
}
