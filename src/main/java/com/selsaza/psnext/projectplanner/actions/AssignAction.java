/*
 * Opens the bulk assignment dialog for the current project, passing the active view as the source
 * when that view is a task grid. The action is enabled by default only when the client allows
 * writing.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ActiveViewProvider;
import com.selsaza.psnext.projectplanner.AssignDialog;
import com.selsaza.psnext.projectplanner.TaskGridProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The assign action type brings up an assignment dialog which allows
 * bulk assignments to be made to the current project.
 */
public class AssignAction extends ExtAction {

	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.AssignAction");


	public Sandbox sandbox;
	public ActiveViewProvider viewProvider;
	public long projectId;

	public AssignAction(Sandbox pi_objContext, ActiveViewProvider avp, long pId) {
		super(bundle, "Assign", "Make_assignments_on", ImageUtil
				.loadMenuIcon("assigndialog.png"));
		this.sandbox = pi_objContext;
        this.viewProvider = avp;
		this.projectId = pId;
		this.setPrimaryText("tbactionAssign");
        setDefaultEnabled(Client.isWriteEnabled());
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Nothing happens while the current container is printing.
		if (!StaticContainer.getCurrentContainer().printing) {
            TaskGridProvider source = null;
            // The active view is read at click time; a view that is not a TaskGridProvider, or a
            // null view, leaves source null for the dialog.
            Component comp = viewProvider.getActiveView();
            if(comp instanceof TaskGridProvider)
                source = (TaskGridProvider) comp;
            AssignDialog dialog = new AssignDialog(sandbox, source, projectId);
            dialog.show();
        }
	}
	
	

}
