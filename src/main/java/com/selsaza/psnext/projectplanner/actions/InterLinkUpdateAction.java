package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.InterLinkUpdateDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action which opens the inter-project link update dialog.
 */
public class InterLinkUpdateAction extends ExtAction {
    
    /** A resource bundle containing action string localization data */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName(
            "projectplanner.actions.InterLinkUpdateAction");
    
    /**
     * Sandbox that supplies the project to update.
     */
    public Sandbox sandbox;
    
    /**
     * Handle of the project whose links are updated.
     */
    public long projectHandle;
    
    /**
     * Constructor
     * 
     * @param sand
     *            Pointer to the Sandbox instance
     * @param projectHandle
     *            the project handle
     */
    public InterLinkUpdateAction(Sandbox sand, long projectHandle) {
        super(resourceBundle, "InterLinkUpdateMnu", "InterLinkUpdateDesc", ImageUtil
                .loadMenuIcon("interlinkupdate.png"), null);
        this.sandbox = sand;
        this.projectHandle = projectHandle;
        setPrimaryText("tbactionUpdateInterlnik");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#applyEnabled(com.selsaza.psnext.util.ExtAction)
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // Needs a loaded project and planner access.
        action.setEnabled(sandbox.getProject(projectHandle) != null && Client.hasPlannerAccess());
    }
    
    /**
     * Show the interlink synchronize dialog
     * 
     * @param e
     *            the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Project project = sandbox.getProject(projectHandle);
        // Checked again because the action may be triggered after the project has been unloaded.
        if (project != null) {
            InterLinkUpdateDialog dialog = new InterLinkUpdateDialog(sandbox, project);
            dialog.show();
        }
    }
    
}
