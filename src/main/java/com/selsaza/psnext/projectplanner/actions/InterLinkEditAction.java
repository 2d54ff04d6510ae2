/*
 * Edits the inter-project link of the current task, or of the project when no task is current. The
 * enable check and the dialog use the same task-before-project rule. The dialog runs inside an
 * undo edit. An accepted result is stored on the target and marked modified. Change code 102 is
 * broadcast only when applying the link to the sandbox succeeds.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.InterLink;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.InterLinkEditDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action which opens the inter-project link edit dialog.
 */
public class InterLinkEditAction extends ExtAction {
    
    /** A resource bundle containing action string localization data */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName(
            "projectplanner.actions.InterLinkEditAction");
    
    public Sandbox sandbox;
    
    public long projectHandle;
    
    /**
     * Constructor
     * 
     * @param sand
     *            Pointer to Sandbox instance
     * @param projectHandle
     *            the project handle
     */
    public InterLinkEditAction(Sandbox sand, long projectHandle) {
        super(resourceBundle, "InterLinkEdit", "Create_inter_project_links", ImageUtil
                .loadMenuIcon("interlinkedit.png"), null);
        
        this.sandbox = sand;
        this.projectHandle = projectHandle;
        setPrimaryText("tbactionEditInterlink");
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#applyEnabled(com.selsaza.psnext.util.ExtAction)
     */
    @Override
    public void applyEnabled(ExtAction action) {
        // No project leaves the action disabled; a current task needs full planner access, while a
        // project alone needs only planner access.
        boolean enable = false;
        if (sandbox.getProject(projectHandle) != null) {
            if (sandbox.getCurrentTask(projectHandle) != null) {
                enable = Client.hasFullPlannerAccess();
            } else {
                enable = Client.hasPlannerAccess();
            }
        }
        action.setEnabled(enable);
    }
    
    /**
     * Show the interlink edit dialog
     * 
     * @param e
     *            the action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        FieldDataProvider dataProvider = null;
        InterLink interLinkObj = null;
        
        Project project = sandbox.getProject(projectHandle);
        Task task = sandbox.getCurrentTask(projectHandle);
        
        // A current task takes precedence over the project as both data provider and link owner.
        if (task != null) {
            dataProvider = task;
            interLinkObj = task.getInterLink();
        } else {
            if (project != null) {
                dataProvider = project;
                interLinkObj = project.getInterLink();
            } else {
                // No project and no task active - cannot display dialog
                return;
            }
        }
        
        // Create the InterLink if necessary
        if (interLinkObj == null) {
            // A fresh link lets the dialog edit a target that had none.
            interLinkObj = new InterLink();
        }
        
        // Bring up the dialog
        sandbox.getUndoManager().beginEdit("Edit_InterLink", 101);
        // The dialog edits interLinkObj in place, so its fields reflect the user's input once show
        // returns.
        InterLinkEditDialog dia = new InterLinkEditDialog(sandbox, interLinkObj, dataProvider);
        dia.show();
        
        // If the dialog was accepted, establish an InterLink
        if (dia.getFieldData()) {
            // Clear the interlink when it has no source
            if ((interLinkObj.getInternalId() == -1) && (interLinkObj.getSourceId() == null)) {
                // A link with internal id -1 and no source id is stored as null, removing the link
                // from the target.
                interLinkObj = null;
            }
            
            int level = 101;
            if (task != null) {
                task.setInterLink(interLinkObj);
                task.markModified();
            } else if (project != null) {
                project.setInterLink(interLinkObj);
                project.markModified();
            }
            
            if (interLinkObj != null) {
                if (interLinkObj.applyTo(sandbox, dataProvider)) {
                    // Raised from 101 to 102 only when applyTo reports success, and only then is
                    // the change broadcast.
                    level = 102;
                    project.markInterLinksUpdated();
                    sandbox.getNotifier().broadcast(this, level);
                }
            }
        }
        // Closes the undo edit opened before the dialog, whether or not the dialog was accepted.
        sandbox.getUndoManager().endEdit();
    }
    
}
