/*
 * Opens the dialog for choosing a project's current baseline. The action is enabled only while the
 * project is loaded, its access grants permission 4, and the client may edit projects. The project
 * is looked up again on each enablement check and on each click.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.SetCurrBaselineDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action sets the current baseline of a project
 */
public class SetCurrBaselineAction extends ExtAction {
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.actions.SetCurrBaselineAction");

    public Sandbox sandbox;
    public long projectId;

    public SetCurrBaselineAction(Sandbox sandbox, long projectId) {
        super(resourceBundle, "SetCurrMnu", "SetCurrDesc",
              ImageUtil.loadMenuIcon("setcurrentbaseline.png"), null);
        this.sandbox = sandbox;
        this.projectId = projectId;
        setPrimaryText("tbactionBaselineSetCurrent");
    }

    @Override
    public String getPlainName() {
        return resourceBundle.getString("BaseSetCurrToolName");
    }


    /**
     * Decide the enabled state of the action
     *
     * @param action the action
     */
    @Override
    public void applyEnabled(ExtAction action) {
        Project p = sandbox.getProject(projectId);
        // The null test comes first in the short-circuit chain, so getAccess is never called for a
        // project that is not loaded.
        action.setEnabled(p != null && p.getAccess().hasPermission(4) &&
                          Client.canEditProjects());
    }

    /**
     * Handles the action.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // The lookup happens at click time, so the dialog gets the project as the sandbox holds it
        // at that moment.
        Project project = sandbox.getProject(projectId);
        new SetCurrBaselineDialog(sandbox, project).show();
    }
}
