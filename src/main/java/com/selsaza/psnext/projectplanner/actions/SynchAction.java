/*
 * Opens the synchronization dialog for one project. The action is enabled only when the current
 * user holds right 14 and the client is not offline. The progress status bar is started before the
 * dialog is created and stopped after the call ends. An ExtException raised while creating or
 * showing the dialog is shown to the user as a message.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ProgressStatusBar;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.SynchDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action starts the synchronization for a project.
 */
public class SynchAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.SynchAction");

    private Sandbox sandbox;
    public boolean synchEnabled = true;
    private long projectId;

    /**
     * Creates the synchronization menu
     */
    public SynchAction(Sandbox sandbox, long projectId) {
        super(resourceBundle, "SynchroMnu", "SynchroMnuDesc",
              ImageUtil.loadMenuIcon("synchronizeprojects.png"), null);
        this.sandbox = sandbox;
        this.projectId = projectId;
        setPrimaryText("tbactionSynchronize");
    }

    /**
     * Sets the enabled state of the action
     *
     * @param action the action
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // The right and the offline state are read on every enablement refresh, so going offline
        // disables the action at the next refresh.
        action.setEnabled(Client.getCurrentUser().hasRight(14) && !Util.isOffline());
    }

    /**
     * Performs the SynchAction.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // The bar is started outside the try, so the finally always pairs it with a stop.
        ProgressStatusBar.start();
        try {
            new SynchDialog(sandbox, projectId).show();
        } catch (ExtException ex) {
            // Only ExtException is turned into a message. Any other exception still stops the
            // progress bar and then propagates to the caller.
            MessageDialog.showMessage(ex.getMessage());
        } finally {
            ProgressStatusBar.stop();
        }
    }
}
