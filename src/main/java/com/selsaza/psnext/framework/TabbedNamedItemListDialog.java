/*
 * Dialog whose OK and Cancel buttons both just close it, while Help opens the stored help topic.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public class TabbedNamedItemListDialog
        extends ExtJDialog
        implements ActionListener {
    /** The resource bundle of the named item list dialog. */
    public static ResourceBundle resourceBundle;

    static {
        resourceBundle = ExtResourceBundle.forBaseName("framework.NamedItemListDialog");
    }

    /* -------
     * Buttons
     * ------- */
    private ExtJButton okButton;
    private ExtJButton cancelButton;
    private ExtJButton helpButton;
    private String helpTopic;

    /**
     * Opens the help topic of the dialog.
     */
    public void getFieldData() {
        openHelp(helpTopic);
    }

    /* ------------------
     * Event Processing
     * ------------------ */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // Sources are compared by reference against the three button fields; events from any other
        // source are ignored.
        if (e.getSource() == okButton) {
            dispose();
        } else if (e.getSource() == cancelButton) {
            dispose();
        } else if (e.getSource() == helpButton) { // launch help
            getFieldData();
        }
    }
}
