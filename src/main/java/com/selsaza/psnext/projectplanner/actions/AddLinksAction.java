/*
 * Opens the add-links dialog for one project; the action is enabled by default only when the
 * client allows writing.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.AddLinksDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The add links action type launches a dialog for adding links in the
 * project.
 */
public class AddLinksAction extends ExtAction {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.AddLinksAction");

	public Sandbox sandbox;
	public long projectId;
	
	
	public AddLinksAction(Sandbox	pi_objContext, long pId) {
		super(bundle, "Add_Links", "Add_links", ImageUtil
				.loadMenuIcon("addlinks.png"));
		this.sandbox = pi_objContext;
		projectId = pId;
		this.setPrimaryText("tbactionAddLinks");
	    // The default enabled state follows the client's write permission as it stands when the
	    // action is constructed.
	    setDefaultEnabled(Client.isWriteEnabled());
	}
	
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Each click builds a new dialog for the stored sandbox and project id.
		AddLinksDialog dialog = new AddLinksDialog(sandbox, projectId);
		dialog.show();
	}

	
}
