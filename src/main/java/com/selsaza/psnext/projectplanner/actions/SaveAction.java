/*
 * Saves one project through the customizable SAVE client command. actionPerformed commits pending
 * edits and first lets dispatch handle the event. It then calls saveProject, which finds the
 * command provider registered for the project, falling back to a new SaveAction. saveProject runs
 * the command and, on a true result, records the project in the MRU list. execute, reached through
 * that command, builds the save flags and calls project.saveDefault only if validateForSave
 * passes. validateForSave checks either work-package locks or plan access, depending on the
 * template flag, and then calls prepareSave on the work packages.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Saves the currently selected project.
 */
public class SaveAction extends ExtAction implements ClientCommandProvider {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.SaveAction");

	private Sandbox sandbox;
	
	public long projectId;
	
	/**
	 * Describes the SAVE command: its code, its localized name, one reference field and data
	 * provider id 1.
	 */
	public static class MyCommand extends ClientCommand {
		@Override
		public Long getCommandCode() {
			return ClientCommands.SAVE;
		}
		
		@Override
		public String getCommandName() {
			return SaveAction.bundle.getString("SimpleName");
		}

		@Override
		public void initialize(Sandbox sandbox) {
			addField(new CommandReferenceField(sandbox, 0, SaveAction.bundle, "defaultRefFieldName"));
		}
		
		@Override
		public int getFieldDataProviderId() {
			return 1;
		}
	}
	
	public SaveAction(Sandbox sandbox, long projectId) {
		super(bundle,
			  "Save_ctrlS",
			  "Save_the_current",
			  ImageUtil.loadMenuIcon("save.png"),
			  null); //$NON-NLS-1$
		setResourceKey("Save");
		this.sandbox = sandbox;
		this.projectId = projectId;
		this.setPrimaryText("tbactionSaveProject");
	}

    /**
     * If the focus owner has a listener, that listener decides enablement; otherwise this action
     * decides for itself.
     */
    @Override
    public void updateEnabled() {
        ExtActionListener l = findListener(getFocusOwner2());
        if (l != null) l.applyEnabled(this);
        else applyEnabled(this);
    }
    
    /**
     * With the project loaded, the menu text names it and the action is enabled. Otherwise the
     * default display name is restored and the action is disabled. The tooltip is reset from the
     * short description in both cases.
     */
    @Override
	public void applyEnabled(ExtAction action) {
	    Project project = sandbox.getProject(projectId);
		if (project != null) {
			MessageFormat.format(bundle.getString("SaveProj_"), project.getName());
			action.setLocalizedMenuItemText(bundle, "SaveProj_", new Object[] { project.getName() });
			action.setEnabled(true);
		} else {
			action.setMenuText(action.getDisplayName5()); 
			action.setEnabled(false);
		}
	    action.setToolTip(action.getShortDescription());
	}
	
	@Override
    public void actionPerformed(ActionEvent evt) {
		// Commits first so the save sees values still being edited, even when dispatch then takes
		// over.
		Util.commitPendingEdits();

		// When dispatch handles the event, the method returns before the try block, so neither
		// event 52 nor the cursor push and pop happen.
		if (dispatch(evt)) return;
		
		try {
			CursorMgr.pushWaitCursor();
			Project project = sandbox.getProject(projectId);
			if (project != null) {
				if (saveProject(project, sandbox.getSession().getProjectMRUList(), false, projectId)) {
					sandbox.getStatusBar().refresh();
				}
				// Runs whatever the save result was: the refreshing flag is cleared and event 102
				// fires.
				project.setRefreshing(false);
				sandbox.getEventManager().fireEvent(null, 102);
			}
		} catch (Throwable ex) { ErrorProcessing.report (ex); }
		finally {
			// Always fires event 52 and pops the cursor, balancing the push above.
			sandbox.getEventManager().fireEvent(null, 52);
			CursorMgr.popCursor();
		}

	}
	
	/**
	 * Returns true only when the command returns Boolean true and an MRU list was supplied. A null
	 * result, false or a null list yields false. An ExtException is reported and also yields
	 * false; other throwables propagate. For example, bgFlag true starts flags at 0x10.
	 */
	public static boolean saveProject(Project project, ProjectMRUList projectMRUList, boolean bgFlag, long projectId) {
		int flags = 0;
		if (bgFlag) flags |= 0x10;
		try {
			ClientCommandProvider provider = Client.findCommandProvider(projectId, ExtActionIDs.SAVE_ACTION);
			if (provider == null) {
				// The fallback provider is built with the default sandbox, but the command itself
				// runs with the project's sandbox.
				provider = new SaveAction(Util.getDefaultSandbox(), projectId);
			}
			List<Object> list = new ArrayList<Object>(2);
			list.add(project);
			list.add(new Integer(flags));
			Object arg = provider.getCommand().execute(project.getSandbox(), provider, list, project);
	        if (arg == null || ((Boolean)arg).booleanValue() == false || projectMRUList == null) return false;
            projectMRUList.addNode(new ProjectOpenSave(2, 
					new ProjectOpenSave.SimpleMembers(project)), projectId);
			return true;
		}
		catch (ExtException e) {
			ErrorProcessing.report (e);
			return false;
		}
	}
	
	/**
	 * Returns false for null. When the template flag is false, work-package locks are checked;
	 * when it is true, plan access is checked. In batch mode, each refusal notice is thrown as an
	 * ExtException instead of returning false.
	 */
	public static boolean validateForSave(Project obj) throws ExtException {
		if (obj != null) {
			if (!obj.isTemplateFlag()) {
				boolean hasROTask = false;
				boolean hasNonWriteAccessTask = false;
				Long currIntID = new Long(Client.getCurrentUser().getInternalID());
				HashMap<?, ?> lockedWP = obj.getLockedWorkPackages();
				HashSet<Task> newWritableSet = new HashSet<Task>();
				ExtIterator e = obj.getTaskListIterator();
				e.reset();
				while (e.hasNext()) {
					Task task = (Task) e.next();
					if (!task.isWorkPackage()) continue; // We only care about work packages.
					// A work package under a locked ancestor counts as read-only, and it only
					// matters if it was modified. Any other work package must map to the current
					// user in lockedWP. For example, if lockedWP maps id 42 to 7 and the current
					// user is 7, task 42 is writable.
					if (task.isAncestorLocked()) {
						if (task.getWorkPackageData().isModified()) {
							hasROTask = true;
						}
					} else {
						if (!currIntID.equals(lockedWP.get(new Long(task.getInternalId())))) {
							hasNonWriteAccessTask = true;
							// Stops at the first work package not locked by this user, because
							// that alone blocks the save.
							break;
						} else {
							newWritableSet.add(task);
						}
					}
				}
				
				// The checks run in a fixed order: a work package locked by someone else, then no
				// writable work package, then some read-only ones. In the last case the user may
				// confirm, and 0 means continue.
				if (hasNonWriteAccessTask) {
				    String noSaveMsg = bundle.getString("WPNoSaveNotLockedByYouMsg");
				    MessageDialog.showNotice(noSaveMsg, "dlgWPsNotLockedByYou");
				    if (Util.isBatchMode()) {
				    	throw new ExtException(noSaveMsg);
				    }
					return false;
				} else if (newWritableSet.isEmpty()) {
				    String noSaveMsg = bundle.getString("WPNoSaveAllROMsg");
				    MessageDialog.showNotice(noSaveMsg, "dlgWPsAllLoadedReadOnly");
				    if (Util.isBatchMode()) {
				    	throw new ExtException(noSaveMsg);
				    }
					return false;
				} else if (hasROTask) {
					if (MessageDialog.showAlertConfirm(bundle, "SomeROWPNoSaveMsg",
									"dlgWPsSomeLoadedReadOnly") != 0) {
						return false;
					}
				}
				// Hands the writable work packages to the project as filter 2 before saving.
				obj.setFilter(2, newWritableSet);
			} else {			
				//check for plan write permission.
				obj.getAccess().refreshFor(obj, obj.getSandbox());
				// A non-null message from the access manager means access is refused, and it is
				// shown to the user.
				String wrmsg = AccessControlManager.getInstance().checkAccess(obj.getAccess().getAccessKey(), obj.toString());
				if (wrmsg != null) {
					MessageDialog.showMessage(wrmsg, 0);
				    if (Util.isBatchMode()) {
				    	throw new ExtException(wrmsg);
				    }

					return false;
				} else if (!obj.getAccess().hasAccess("Write")) {
					int result = MessageDialog.showFormattedAlertConfirm(bundle,
							"You_do_not_have_write_permission2",
							new Object[] { obj },
							"dlgDoNotHaveWritePermission");
					if (result != 0)
						return false;
				}			
	
				// A project for which isReady is true is refused even after the access checks
				// pass.
				if (obj.isReady()) {
					String msg = MessageFormat.format(bundle.getString("Project_is_readonly"),
						new Object[] { obj.getName() }); 
					
					MessageDialog.showNotice(msg, "dlgProjReadOnly");
					if (Util.isBatchMode()) throw new ExtException(msg.toString());
					return false;
				}
			}
			
			// Both paths reach this point: every work package with a save handler gets prepareSave
			// before the save.
			ExtIterator e = obj.getTaskListIterator();
			e.reset();
			while (e.hasNext()) {
				Task item = (Task) e.next();
				if (item.isWorkPackage()) {
					if (item.getSaveHandler() != null) {
						item.getSaveHandler().prepareSave(item, obj.getSandbox());
					}
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Accepts either a bare Project, with flags 0, or a list of [project, Integer flags]. For
	 * example, list flags 0x10 with save settings enabled and a read-only state give 0x10|8|0x20 =
	 * 0x38. Returns Boolean false when validation fails.
	 */
	@Override
	public Object execute (Sandbox sandbox, Object argObject) throws ExtException {
		int flags = 0;
		Project project;
		
		if (argObject instanceof Project) {
			project = (Project) argObject;
		} else {
			List<?> args = (List<?>)argObject;
			project = (Project) args.get(0);
			flags = (Integer) args.get(1);
		}

		if (sandbox.getSession().getSaveSettings().isEnabled()) flags |= 8;
		if (project.isReadOnlyState()) flags |= 0x20;
		
		boolean ret = false;
		if (validateForSave(project)) {
			ret = project.saveDefault(project.getVersion(), 
					Rights.defaultRightsSet,
					flags);
		}
		return ret;
	}

	@Override
	public ClientCommand getCommand() {
		return ClientCommands.getCommand(ClientCommands.SAVE);
	}
	
}
