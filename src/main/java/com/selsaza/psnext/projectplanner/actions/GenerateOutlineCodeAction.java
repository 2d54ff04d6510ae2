package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.OutlineCodeDialog;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action which opens the outline code dialog.
 */
public class GenerateOutlineCodeAction extends ExtAction {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.GenerateOutlineCodeAction");

	/**
	 * Sandbox that supplies the project for the dialog.
	 */
	public Sandbox sandbox;
	
	/**
	 * Handle of the project that the dialog works on.
	 */
	private long projectHandle;

	/**
	 * Constructor
	 * 
	 * @param sand
	 *            pointer to the Sandbox instance
	 * @param projectHandle
	 *            the project handle
	 */
	public GenerateOutlineCodeAction(Sandbox sand, long projectHandle) {
		super(resourceBundle, "Generate_Outline_Code", "Generate_outline_code_for",
				ImageUtil.loadMenuIcon("generateoutlinecode.png"), null);

		this.sandbox = sand;
		this.projectHandle = projectHandle;
		setPrimaryText("tbactionGenerateOutlineCode");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selsaza.psnext.util.ExtAction#applyEnabled(com.selsaza.psnext.util.ExtAction)
	 */
	@Override
	public void applyEnabled(ExtAction action) {
		// Needs both a loaded project and full planner access.
		action.setEnabled(sandbox.getProject(projectHandle) != null && Client.hasFullPlannerAccess());
	}

	/**
	 * Shows the outline code dialog for the current project.
	 * 
	 * @param e
	 *            the action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Relies on the enablement check above, because the project is passed on without a null
		// test.
		OutlineCodeDialog outlineDialog = new OutlineCodeDialog(sandbox, sandbox
				.getProject(projectHandle));
		// Shown with setVisible rather than show.
		outlineDialog.setVisible(true);
	}

}
