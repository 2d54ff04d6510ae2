package com.selsaza.psnext.criticalchain.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.criticalchain.SynchronizeProjectsDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.DeluxeProjectList;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * This action synchronizes the schedules of the open projects.
 */
public class SynchronizeProjectsAction extends ExtAction
{
    /**
     * Shared bundle; the same base name as the other critical chain actions.
     */
    public static ResourceBundle actionStrings = ExtResourceBundle.forBaseName("criticalchain.actions.CCActionStrings");

    public Sandbox sandbox;
    public long projectId;

    /**
     * Creates action for the user interface.
     * @param sandbox    the application sandbox this action is running in
     * @param projectId  the ID of the selected project for this action
     */
    public SynchronizeProjectsAction(Sandbox sandbox, long projectId)
    {
        super(actionStrings,"Synchronize_Projects","Synchronize_Projects_Tip",ImageUtil.loadMenuIcon("syncprojects.png"));
        this.sandbox = sandbox;
        this.projectId = projectId;
        // Clears the primary text after the superclass has set up the label and tooltip.
        setPrimaryText(null);
    }

    /**
     * Enables the action if
     *   the scheduler is in view,
     *   the project list holds more than one project,
     *   the selected project (indicated by its ID) is not in the project list and
     *   the user has permission to change the projects
     */
    @Override
    public void applyEnabled(ExtAction self)
    {
        Component comp = Client.getCurrentView();
        if (comp instanceof Scheduler) {
            DeluxeProjectList projects = sandbox.getProjectList();
            // The iterator is positioned from projectId. The first next() skips one entry, so
            // hasNext() then tells whether at least one more project follows.
            ExtIterator iter = projects.iterator(projectId);
            // Enabled only when projectId is not in the list. In that case it stands for no single
            // selected project.
            if (!projects.contains(projectId)) {
                iter.next();
                // Requires edit permission on all projects, not just one, because synchronizing
                // changes every open project.
                self.setEnabled(iter.hasNext() && Client.canEditProjects() );
            } else {
                self.setEnabled(false);
            }
        } else {
            self.setEnabled(false);
        }
    }

    /**
     *  Performs the action.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        (new SynchronizeProjectsDialog(sandbox)).show();
    }


}
