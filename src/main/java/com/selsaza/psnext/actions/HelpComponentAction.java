/*
 * Base help action that opens one fixed help topic through HelpUtil on each trigger. Subclasses
 * supply the bundle, the label keys and the topic, and this constructor always sets the help icon
 * and toolbar text key.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.help.HelpUtil;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class HelpComponentAction extends ExtAction {

    /**
     * The topic is read at trigger time, so changing this public field changes which page the next
     * click opens.
     */
    public String helpTopic;

    public HelpComponentAction(ResourceBundle resBundle, String name, String tip, String helpTopic) {
        super(resBundle, name, tip, ImageUtil.loadMenuIcon("help.png"), null);
        setPrimaryText("tbactionHelp");
        this.helpTopic = helpTopic;
    }

    public void actionPerformed(ActionEvent evt) {
        HelpUtil.openHelpPage(helpTopic);
    }
}
