/*
 * Launches the progress update dialog for one project. The action is enabled only while that
 * project is loaded and the client may edit projects. On click it reads the active view, passes it
 * on as a task grid only when it is one, and gives the dialog the project id rather than the
 * Project.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.TaskGridProvider;
import com.selsaza.psnext.projectplanner.UpdateProgressDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action launches the progress dialog
 */
public class UpdateProgressAction extends ExtAction {
    public static ResourceBundle resourceBundle = 
        ExtResourceBundle.forBaseName("projectplanner.actions.UpdateProgressAction");

    public Sandbox sandbox;
    public ActiveViewProvider activeView;
    public long projectId;

    /**
     * Creates the progress menu
     */
    public UpdateProgressAction(Sandbox sandbox, ActiveViewProvider activeView, long projectId) {
        super(resourceBundle, "UpdateProgress", "UpdateProgressDesc",
              ImageUtil.loadMenuIcon("uppgress.png"));
        this.sandbox = sandbox;
        this.activeView = activeView;
        this.projectId = projectId;
        setPrimaryText("tbactionUpdateProgress");
    }

    /**
     * Decide the enabled state of the action
     * 
     * @param action the action
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // The lookup runs on each enablement refresh, so removing the project from the sandbox
        // disables the action.
        action.setEnabled(sandbox.getProject(projectId) != null && Client.canEditProjects());
    }

    /**
     * Handles the action.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // Left null when the active view is not a task grid, so the dialog gets no grid in that
        // case.
        TaskGridProvider taskGridProvider = null;
        Component view = activeView.getActiveView();
        if (view instanceof TaskGridProvider)
            taskGridProvider = (TaskGridProvider) view;

        // The dialog is only constructed here, with no show call, and it receives the id so it can
        // resolve the project itself.
        new UpdateProgressDialog(sandbox, taskGridProvider, projectId);
    }
}
