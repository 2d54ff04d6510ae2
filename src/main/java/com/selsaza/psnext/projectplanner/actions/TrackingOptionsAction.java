package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.TrackingOptionsDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This class manages tracking option
 */
public class TrackingOptionsAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.TrackingOptionsAction");

    private Sandbox sandbox;
    private long projectId;


    /**
     * Creates the tracking option menu
     */
    public TrackingOptionsAction(Sandbox sandbox, long projectId) {
        super(resourceBundle, "Tracking_Options_", "Set_tracking_options_for_current",
              ImageUtil.loadMenuIcon("trackopts.png"));
        setResourceKey("TrackingOptions");
        this.sandbox = sandbox;
        this.projectId = projectId;
        setPrimaryText("tbactionTrackingOptions");
    }

    /**
     * Sets the enabled state of the action
     *
     * @param action the action
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // For application type 128 the enabled state is left as it was, not set to false.
        if (sandbox.applicationType != 128L)
            action.setEnabled(sandbox.getProject(projectId) != null &&
                              Client.canEditTracking());
    }

    /**
     * Handles the actionPerformed of the current state of the tracking
     * options of a project.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        Project p = sandbox.getProject(projectId);
        if (p != null) {
            TrackingOptionsDialog dialog = new TrackingOptionsDialog(sandbox, p, false);
            dialog.show();
            // A true result means the options changed. Only then is the project marked and code
            // 102 broadcast.
            if (dialog.getFieldData()) {
                // tracking options have been changed: mark the project and notify listeners
                p.markModified();
                sandbox.getMessageDispatcher().broadcast(this, 102);
            }
        }
    }
}
