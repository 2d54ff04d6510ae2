/*
 * Controls and opens the dialog for fulfilling soft assignments in the project slot given by
 * projectHandle. Both the enable check and the action take the active view from the view provider.
 * That view is passed on as a TaskGridProvider when it is one, and as null otherwise. The action
 * is enabled only with full planner access and when the dialog's source iterator yields at least
 * one Task.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.FulfillSoftAssignmentsDialog;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskGridProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action which opens the Fulfill Soft Assignments dialog.
 */
public class FulfillAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.FulfillAction");

	public Sandbox sandbox;

	public ActiveViewProvider viewProvider;

	public long projectHandle;

	/**
	 * Constructor
	 * 
	 * @param sand
	 *            the sandbox instance
	 * @param projectHandle
	 *            the project handle
     * @param viewProvider panels
	 */
	public FulfillAction(Sandbox sand, ActiveViewProvider viewProvider, long projectHandle) {
		super(resourceBundle, "Fulfill_", "Fulfill_soft_assignments", ImageUtil
				.loadMenuIcon("fulfill.png"), null);
		this.sandbox = sand;
		this.viewProvider = viewProvider;
		this.projectHandle = projectHandle;
		setPrimaryText("tbactionFulfill");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selsaza.psnext.util.ExtAction#applyEnabled(com.selsaza.psnext.util.ExtAction)
	 */
	@Override
	public void applyEnabled(ExtAction action) {
		// Without full planner access the iterator is never built and the action is disabled.
		if (Client.hasFullPlannerAccess()) {
            TaskGridProvider taskGridProvider = null;
            Component view = viewProvider.getActiveView();
            // Any other kind of view leaves the provider null, which is still passed to
            // getSourceIterator.
            if (view instanceof TaskGridProvider) {
                taskGridProvider = (TaskGridProvider)view;
            }
            ExtIterator it = FulfillSoftAssignmentsDialog.getSourceIterator(
                    sandbox, taskGridProvider, projectHandle);
            // Stops at the first Task found; an empty iterator, or one with no Task, falls through
            // to disabling.
            for (it.reset(); it.hasNext();) {
                if (it.next() instanceof Task) {
                    action.setEnabled(true);
                    return;
                }
            }
        }
		action.setEnabled(false);
	}

	/**
	 * Shows the Fulfill Soft Assignments dialog for the active view.
	 * 
	 * @param e
	 *            the action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
        // Uses the same view lookup as applyEnabled, so the dialog sees the same source the enable
        // check tested.
        TaskGridProvider taskGridProvider = null;
        Component view = viewProvider.getActiveView();
        if (view instanceof TaskGridProvider) {
            taskGridProvider = (TaskGridProvider)view;
        }

        FulfillSoftAssignmentsDialog dialog = new FulfillSoftAssignmentsDialog(sandbox, taskGridProvider, projectHandle);
		dialog.show();
	}

}
