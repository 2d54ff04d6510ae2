/*
 * Saves a project under a name and version chosen in a dialog, through the SAVE_AS command.
 * saveAsWithProvider shows an OpenSaveDialog and decides whether the save overwrites. It then
 * checks the chosen version for conflicts and permission, and runs the provider's command with
 * [project, flags, version]. execute unpacks that list into project.saveDefault. On success the
 * project is added to the MRU list and event 102 fires; when the command fails after a rename, the
 * old name is put back.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.GetProjectLockIdReqProcessor;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Saves the currently selected project under a new name or version
 * after prompting for it.
 */
public class SaveAsAction extends ExtAction implements ClientCommandProvider {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.SaveAsAction");
	private Sandbox sandbox;
	public long projectId;
	
	public static class MyCommand extends ClientCommand {
		@Override
		public Long getCommandCode() {
			return ClientCommands.SAVE_AS;
		}

		@Override
		public String getCommandName() {
			return SaveAsAction.bundle.getString("SimpleName");
		}

		@Override
		public void initialize(Sandbox sandbox) {
			addField(new CommandReferenceField(sandbox, 0, SaveAsAction.bundle, "defaultRefFieldName"));
		}
		
		@Override
		public int getFieldDataProviderId() {
			return 1;
		}
	}
	
	public SaveAsAction(Sandbox sandbox, long projectId) {
		super(bundle, "Save_As", "Save_the_current_project",
				ImageUtil.loadMenuIcon("saveas.png"));
		setResourceKey("SaveAs");
		this.sandbox = sandbox;
		this.projectId = projectId;
		this.setPrimaryText("tbactionSaveAs");
	}

    @Override
	public void applyEnabled(ExtAction action) {
		Project project = sandbox.getProject(projectId);
		action.setEnabled(project != null && project.isTemplateFlag());
	}
    
	
	@Override
    public void actionPerformed(ActionEvent evt) {
		// Starts true, so the status bar still refreshes when an exception is thrown. It refreshes
		// not at all when saveAsWithProvider returns false.
		boolean saved = true;
		try
		{
			CursorMgr.pushWaitCursor();
			Project project = sandbox.getProject(projectId);
			saved = saveAsWithProvider(project, sandbox.getSession().getProjectMRUList(), projectId, this);
			sandbox.getEventManager().fireEvent(null, 102);
		}
		catch (Throwable ex) { ErrorProcessing.report (ex); }
		finally
		{
			sandbox.getEventManager().fireEvent(null, 52);
		    if (saved) sandbox.getStatusBar().refresh();
			CursorMgr.popCursor();
		}
	}
	
	/**
	 * Convenience form that uses a new SaveAsAction as the command provider.
	 */
	public static boolean saveAs(Project project, ProjectMRUList projectMRUList, long projectId) {
		return saveAsWithProvider(project, projectMRUList, projectId, new SaveAsAction(project.getSandbox(), projectId));
	}
	
	public static boolean saveAsWithProvider(Project project, ProjectMRUList projectMRUList, long projectId, ClientCommandProvider provider) {
	    if (project != null && project.isTemplateFlag()) {
			OpenSaveDialog saveAsDialog = 
				new OpenSaveDialog(project.getSandbox(), bundle, 
						"Project_Save_As", project.getVersion(), 
						ProjectAccess.TableDef.allowPlannerReadCol, 
						project.getName(),
						9);
		    saveAsDialog.setHelpPage("dlgProjectSaveAs");
		    saveAsDialog.show();
		    // A cancelled dialog returns false before anything changes.
		    if (!saveAsDialog.isConfirmed()) return false;
	        boolean overwrite = false;
		    String proj = saveAsDialog.getNameText();
	        
		    // A ready project kept at the same exact name and version only gets a warning, and the
		    // method then returns false.
		    if (project.isReady() &&
		            proj.equals(project.getName()) &&
		            saveAsDialog.getSelectedVersion() == project.getVersion()) {
				MessageDialog.showFormattedWarning(bundle,
						"Project_is_readonly_you",
						new Object[] {project.getName()},
						"dlgProjIsReadOnly");
			} else {
			    String oldProjName = null;
			    // A name change, ignoring case, means overwrite, and the old name is kept so it
			    // can be restored. For the same name on a saved (id >= 0) dirty project, the user
			    // chooses, and 0 means overwrite. For example, "Plan" to "plan" is not treated as
			    // a rename.
			    if (!proj.equalsIgnoreCase(project.getName())) {
			       overwrite = true;
			       oldProjName = project.getName();
			    } else if (project.getInternalId() >= 0 && project.getDirtyFlag()) { 
			       overwrite = (MessageDialog.showAlertConfirm(bundle, "SaveOrSaveAsMsg", 
			    		              "dlgProjNameModified") == 0 ? 
			            	   true : false);
			    }
			    
			    // The new name is applied before saving, so the command saves under it.
			    project.setName6(proj);
	
		        // Only a non-overwrite save to a different version checks the target version.
		        if (!overwrite && (saveAsDialog.getSelectedVersion() != project.getVersion())) {
		            // Refuses when the target version is already loaded in this sandbox.
		            if (project.getSandbox().getProjectManager().findProject(
		            		               project.getInternalId(),
		            		               saveAsDialog.getSelectedVersion()) != null) {
		                MessageDialog.showBundleNotice(bundle, "NoSaveVersionLoadedMsg");
		                return false;
		            }
		            //Test to see if the project exists.
		            if (GetProjectLockIdReqProcessor.requestLockIdValue(Util.getClientSession(), project.getInternalId(), 
		            		saveAsDialog.getSelectedVersion()) >= 0) {
		                //Need to have permission on the chosen version
		                if (!Project.hasProjectAccess(project.getSandbox(), project.getInternalId(),
		                        saveAsDialog.getSelectedVersion())){
		                    MessageDialog.showWarning(bundle, "NoPermissionToWriteErr", 
		                            "dlgNoWritePermission");
		                    return false;
		                }
		                //need to ask to overwrite
		                if (MessageDialog.showAlertConfirm(bundle, "OverwriteProjMsg", 
		                        "dlgProjVersExists") == 1) {
		                    return false;
		                } 
		                if (saveAsDialog.getSelectedVersion() == 1 && !project.confirmOverwrite()) {
		                    project.getSandbox().getEventManager().fireEvent(null, 102);
		                    return false;
		                }
		            }
		        }
	     
			    // For example, an overwrite with save settings enabled gives flags 1|8 = 9.
			    int flags = 0;
			    if (overwrite) flags |= 1;
	            if (Util.getCurrentSession().getSaveSettings().isEnabled()) flags |= 8; 
	            if (project.isReadOnlyState()) flags |= 0x20;
			    boolean ret = false;
				try {
					
					ArrayList<Object> list = new ArrayList<Object>(3);
					list.add(project);
					list.add(new Integer(flags));
					list.add(new Integer(saveAsDialog.getSelectedVersion()));
					// The command's result is cast to Boolean, so the provider's command must
					// return one.
					ret = ((Boolean)provider.getCommand().execute(project.getSandbox(), provider, list, project)).booleanValue();
					if (ret) {
				        if (projectMRUList != null) {
							projectMRUList.addNode(new ProjectOpenSave(2, 
									new ProjectOpenSave.SimpleMembers(project)), 
									projectId);
				        }
						project.getSandbox().getEventManager().fireEvent(null, 102);
						return true;
					}
				} catch (ExtException e) {
					ErrorProcessing.report(e);
				}
		        // Reached when the command returns false or throws an ExtException; a rename is
		        // then undone.
		        if (oldProjName != null) {
				    project.setName6(oldProjName);
		        }
			}
		}
		return false;
	}
    
	@Override
	public Object execute (Sandbox sandbox, Object argObject) throws ExtException {
		// Expects the three-element list built in saveAsWithProvider, in that order: project,
		// flags, version.
		List<?> list = (List<?>)argObject;
		Project project = (Project) list.get(0);
		int flags = (Integer) list.get(1);
		int newVersion = (Integer) list.get(2);  	
    	return project.saveDefault(newVersion, Rights.defaultRightsSet, flags);
	}

	@Override
	public ClientCommand getCommand() {
		return ClientCommands.getCommand(ClientCommands.SAVE_AS);
	}

}
