package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Action for inserting a template project into a project.
 */
public class InsertTemplateAction extends ExtAction implements
		ClientCommandProvider {

	/** A resource bundle containing action string localization data */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("projectplanner.actions.InsertTemplateAction");

	/**
	 * Constructor
	 *  
	 */
	public InsertTemplateAction() {
		// This action is run as a client command through execute and getCommand.
		super(resourceBundle, "Insert_Template", "Insert_a_template_project",
				ImageUtil.loadMenuIcon("inserttemplate.png"), null);

		// Disabled as a menu action by default.
		setDefaultEnabled(false);

		setPrimaryText("tbactionInsertTemplate");
	}

	/**
	 * Transfers a source project into a destination project.
	 * 
	 * @param sandbox
	 *            the sandbox instance
	 * @param parms
	 *            a list holding the destination project, the source project
	 *            and the task where it is placed
	 * @return the result of the transfer as a Boolean
	 */
	@Override
	public Object execute(Sandbox sandbox, Object parms) throws ExtException {
		// The list must hold at least three entries in a fixed order: destination, source and
		// place.
		List list = (List) parms;

		// A wrong element type throws ClassCastException.
		Project destination = (Project) list.get(0);
		Project source = (Project) list.get(1);
		Task place = (Task) list.get(2);

		boolean result = destination.transferTask(source, place);

		// The boolean result is wrapped because the command contract returns an Object.
		return new Boolean(result);
	}

	@Override
	public ClientCommand getCommand() {
		// Ties this provider to the insert template command.
		return ClientCommands
				.getCommand(ClientCommands.INSERT_TEMPLATE);
	}

}
