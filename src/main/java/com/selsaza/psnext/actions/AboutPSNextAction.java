/*
 * Menu action that opens the About box. The constructor takes its labels, icon and resource key
 * from its own bundle. Each trigger builds an AboutBox on the main frame, with a title key from
 * the same bundle, and shows it centered on that frame.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.client.AboutBox;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class AboutPSNextAction extends ExtAction {
    public static ResourceBundle bundle =
            ExtResourceBundle.loadBundle("actions.AboutPSNextAction");

    public AboutPSNextAction() {
        super(bundle, "About_PSNext", "About_PSNext1", ImageUtil.loadMenuIcon("about.png"), null);
        setResourceKey("AboutPSNext");
        setPrimaryText("tbactionAbout");
    }

    public void actionPerformed(ActionEvent evt) {
        // A new dialog is built on every trigger, so no dialog state carries over from one opening
        // to the next.
        AboutBox ab = new AboutBox(Client.getMainFrame(), AboutPSNextAction.bundle, "About_PSNext_Title", true);
        ab.showCentered(Client.getMainFrame());
    }
}
