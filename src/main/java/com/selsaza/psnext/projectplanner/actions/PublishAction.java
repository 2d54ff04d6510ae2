/*
 * Publishes projects to the server, either from the menu through a selection dialog or as a client
 * command. actionPerformed first offers the event to dispatch, asks for confirmation when the
 * workspace has unsaved changes, shows an OpenSaveDialog and hands its selection to
 * publishProjects. That method runs the command registered for PUBLISH and shows any non-empty
 * message text in a scrollable dialog. execute accepts a single Project or an iterator, calls
 * ProjectProcessor.publishProjects and then clearLoads.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class PublishAction extends ExtAction implements ClientCommandProvider { 

	public Sandbox sandbox;

	public PublishAction(Sandbox sandbox) {
		super(bundle, "Publish_F9", "Publish_working_projects", 
			ImageUtil.loadMenuIcon("publish.png"), null);
		this.sandbox = sandbox;
		setPrimaryText("tbactionPublishProjects");
	}

	/**
	 * update the enabling/disabling
	 */
	public void updateEnabled() {
		// Enabling goes to the listener found for the focused component when there is one;
		// otherwise this action's own rules apply.
		ExtActionListener l = findListener (getFocusOwner2());
		if (l != null) {
			l.applyEnabled (this);
		} else {
			applyEnabled (this);
		}
	}
	public void applyEnabled(ExtAction action) {
		action.setMenuText(action.getDisplayName5());
		action.setToolTip(action.getShortDescription());
		// Menu text and tooltip are reset on every pass, and the action stays enabled only while
		// the server session's database connection is not read-only.
		action.setEnabled (!Util.getServerSession().getDBConnection().isReadOnly());
	}
	

    public void publishProjects(ExtIterator islctedProjs) {

		// A null iterator publishes nothing and shows nothing.
		if (islctedProjs != null) {
			try
			  {
			    String messages=
				(String) getCommand().execute(sandbox,this, islctedProjs,islctedProjs);
			    if (messages != null && messages.length()>0) 
				ScrollableMsgDlg.showMessage(Client.getMainFrame(),
							     messages,PublishAction.bundle.getString("PSNextDlgTitle"),
							     1, false);
			  } catch(Throwable t) {
			    // Any failure, including a failed cast of the result, is reported with this
			    // context text and is not rethrown to actionPerformed.
			    ErrorProcessing.reportWithContext(t,"Error..cannot publish projects in Scheduler.PublishAction");
			  } 
		    
		}			 
	}
    
	/**
	 * Describes the PUBLISH client command: its code, its localized name, a single reference field
	 * added on initialise, and field data provider id 1.
	 */
	public static class MyCommand extends ClientCommand{
	    public Long getCommandCode(){
		return ClientCommands.PUBLISH;
	    }
	    public String getCommandName(){
		return PublishAction.bundle.getString("SimpleName");
	    }
	    public void initialize(Sandbox sandbox){
		addField(new CommandReferenceField(sandbox, 0, bundle, "defaultRefFieldName"));
	}
	    
	    public int getFieldDataProviderId(){
		return 1;						
	    }
	}	

	public void actionPerformed(ActionEvent e) {
		if (dispatch(e)) {
			return;
		}
		// 0 means confirmed
		int doit = 0;
		if (sandbox.getWorkspace().hasUnsavedChanges()) {
			// Any non-zero answer from the confirmation skips publishing entirely.
			doit =  MessageDialog.showAlertConfirm(
				bundle, "You_have_selected_to_publish");
		}

		if (doit == 0) {
			boolean pushed = false;
			try {
				OpenSaveDialog dlg = new OpenSaveDialog (sandbox, bundle, 
					"PublishDlg", 
					1, 
					ProjectAccess.TableDef.allowPlannerWriteCol,"",
					3); 
				dlg.setHelpTopic ("dlgPublishProjects");	
				// The selection is read only after show returns, so publishing never starts while
				// the dialog is open.
				dlg.show();
				// The wait cursor is pushed after the dialog closes. If the dialog throws first,
				// the finally block pops nothing.
				CursorMgr.pushWaitCursor();
				pushed = true;
				publishProjects(dlg.getSelectedItems());
			}
			catch (Throwable t) {
				// Failures from building the dialog or from publishing are reported here rather
				// than propagated to the caller.
				ErrorProcessing.report (t);
			}
			finally {
				if (pushed) {
					CursorMgr.popCursor();
				}
			}

		    }
	}

    /**
     * implement ClientCommandProvider
     */
    public ClientCommand getCommand() {
	return(ClientCommands.
	       getCommand(ClientCommands.PUBLISH));
    }
			
    public Object execute(Sandbox context, Object params) throws ExtException
    {
		ExtIterator iter = null;
		// A single Project is wrapped as a one-item iterator of ProjectOpenSave; anything else
		// must already be an ExtIterator, or the cast throws.
		if (params instanceof Project) {
			ProjectOpenSave pos = new ProjectOpenSave ((Project) params);
			iter = new OneObjectExtIterator (pos);
		} else {
			iter = (ExtIterator) params;
		}
		// the messages the server gave (what publishProjects shows)
		Object messages = ProjectProcessor.publishProjects(Util.getServerSession (), iter, false, 0).getMessage();
		// clearLoads runs only after the server call returns normally; if publishing throws, the
		// hashes and load states are left as they were.
		clearLoads(context);
		return messages;
	}

	/**
	 * After a publish (here or by Save And Publish) the resources' and cost items' published assignments
	 * and profiles read before are read anew, and the sandbox's projects are registered in the cleared hashes again
	 * (ProjectHash.refresh).
	 */
	public static void clearLoads(Sandbox context) {
		ProjectHash.clearHashes(context, context.getResourceSource().allItems());
		ProjectHash.clearHashes(context, context.getCostList().allItems());
		// Every sandbox object iterated under type 164033L is cast to Project, so each one must be
		// a Project.
		ExtIterator projects = context.iterateByType(164033L);
		for (projects.reset(); projects.hasNext();)
			((Project) projects.next()).loadState.invalidate();
	}

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName ("projectplanner.actions.PublishAction");
}
