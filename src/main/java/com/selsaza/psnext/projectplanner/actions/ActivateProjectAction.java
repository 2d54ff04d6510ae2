/*
 * Activates a set of projects that the user picks in a dialog, by running the shared
 * activate-project client command. actionPerformed shows the project picker under a wait cursor
 * and passes the selected items to activateProjects. activateProjects runs the command and shows a
 * notice when it returns any failures. execute forwards a target iterator to ProjectProcessor with
 * the current client session. The nested MyCommand reports the command's code and display name and
 * sets up its reference field. updateEnabled lets the focused component's listener decide the
 * enabled state when there is such a listener.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * The activate project command takes a list of projects chosen in a dialog
 * and activates each of them.
 */
public class ActivateProjectAction extends ExtAction implements
		ClientCommandProvider {
	/**
	 * Also read by MyCommand for its display name and for the label of its reference field.
	 */
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.ActivateProjectAction");

	public Sandbox sandbox;

	// Project command connector to ensure commands are executed uniformly

	public static class MyCommand extends ClientCommand {
		@Override
		public Long getCommandCode() {
			// Reports the same code that getCommand looks up, so both refer to one registered
			// command.
			return ClientCommands.ACTIVATE_PROJECT;
		}

		@Override
		public String getCommandName() {
			return ActivateProjectAction.bundle.getString("SimpleName");
		}

		@Override
		public void initialize(Sandbox sb) {
			// Adds one reference field, labeled from the outer class's bundle, when the command is
			// set up for a sandbox.
			addField(new CommandReferenceField(sb,0,bundle, "defaultRefFieldName")); 			
		}

		@Override
		public int getFieldDataProviderId() {
			return 1;
		}
	}

	public long projectId;

	public ActivateProjectAction(Sandbox sandbox, long pId) {
		super(bundle, "ActPrj", "ActPrjTxt", ImageUtil
				.loadMenuIcon("projactivate.png"));
		this.sandbox = sandbox;
		projectId = pId;
		this.setPrimaryText("tbactionActivateProjects");
	}

	public void activateProjects(ExtIterator projectIDs) {
		// A null iterator is ignored, and the command is not run.
		if (projectIDs != null) {
			try {
                // The command's result is cast to a list of projects that failed; a null or empty
                // list shows no notice.
                LinkedNodeList failures = (LinkedNodeList) getCommand().execute(sandbox,this,projectIDs,projectIDs); 
				if (failures != null && !failures.isEmpty()) {
					MessageDialog.showNotice(bundle,
							"Some_of_the_selected_projects1", "dlgSomeProjsCantBeActivated");
				}
			} catch (Throwable t) {
				// Any error, including a failed cast of the result, is reported with context and
				// not passed on to the caller.
				ErrorProcessing.reportWithContext(t,
						"Error..cannot activate projects in Scheduler.ActivateProjectAction");
			}
		}
	}

	@Override
	public void updateEnabled() {

		// If the focused component supplies a listener for this action, that listener sets the
		// menu text, tooltip and enabled state; otherwise the default below applies.
		ExtActionListener al = findListener(getFocusOwner2());

		if (al != null)
			al.applyEnabled(this);
		else
			applyEnabled(this);
	}

	@Override
	public void applyEnabled(ExtAction ea) {
		// By default the action is always enabled, and its menu text and tooltip are refreshed
		// from its display name and description.
		ea.setMenuText(ea.getDisplayName5());
		ea.setToolTip(ea.getShortDescription());
		ea.setEnabled(true);
	}

	@Override
	public void actionPerformed(ActionEvent ae) {

		// Events that dispatch handles are not processed here; any other event shows the project
		// picker.
		if (!dispatch(ae)) {
			try {
				// The wait cursor pushed here is always popped in finally, even when the dialog or
				// the activation throws.
				CursorMgr.pushWaitCursor();

				OpenSaveDialog dialog = new OpenSaveDialog(sandbox, bundle,
						"ActPrjDlg", -5000,
						ProjectAccess.TableDef.allowPlannerWriteCol, "",
						10);
				dialog.setHelpPage("dlgActivateProjects");

				dialog.show();
				// The selection is read right after show returns and is passed on unchanged.
				ExtIterator selected = dialog.getSelectedItems();
				activateProjects(selected);
			} catch (Throwable t) {
				ErrorProcessing.report(t);
			} finally {
				CursorMgr.popCursor();
			}
		}
	}

	/**
	 * This is the normal routine for invoking the activate project command.
	 * It's up to the caller to obtain the items to activate.
	 */
	@Override
	public Object execute(Sandbox sandbox, Object target) throws ExtException {
		// The target must be an ExtIterator; any other type fails the cast with a
		// ClassCastException.
		return ProjectProcessor.activateProjects(Util.getClientSession(),(ExtIterator) target);
	}

	@Override
	public ClientCommand getCommand() {
		// Looks up the registered command by the same code that MyCommand reports.
		return ClientCommands.getCommand(ClientCommands.ACTIVATE_PROJECT);
	}
}
