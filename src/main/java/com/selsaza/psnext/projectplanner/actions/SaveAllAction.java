/*
 * Saves every project the project manager yields for this action's projectId, through the SAVE_ALL
 * command. actionPerformed passes the project iterator as both the argument and the target.
 * execute walks the iterator and calls SaveAction.saveProject for each project with the session's
 * MRU list. It refreshes the status bar if at least one save succeeded, then flushes the server
 * connection.
 */
package com.selsaza.psnext.projectplanner.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.framework.customize.ClientCommandProvider;
import com.selsaza.psnext.framework.customize.ClientCommands;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Save All Action.
 */
public class SaveAllAction extends ExtAction implements ClientCommandProvider {
	public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.actions.SaveAllAction");

	private Sandbox sandbox;

	private long projectId;
	
	/**
	 * Describes the SAVE_ALL command: its code, its localized name, one reference field and data
	 * provider id 1.
	 */
	public static class MyCommand extends ClientCommand {
		@Override
		public Long getCommandCode() {
			return ClientCommands.SAVE_ALL;
		}

		@Override
		public String getCommandName() {
			return SaveAllAction.bundle.getString("SimpleName");
		}
		
		@Override
		public void initialize(Sandbox sandbox) {
			addField(new CommandReferenceField(sandbox, 0, SaveAllAction.bundle, "defaultRefFieldName"));
		}

		@Override
		public int getFieldDataProviderId() {
			return 1;
		}
	}
	
	public SaveAllAction(Sandbox sandbox, long projectId) {
		super(bundle,
			  "Save_All",
			  "Save_all_project",
			  ImageUtil.loadMenuIcon("saveall.png")); //$NON-NLS-1$
		this.sandbox = sandbox;
		this.projectId = projectId;
		setResourceKey("SaveAll");
		this.setPrimaryText("tbactionSaveAll");
	}

    @Override
	public void applyEnabled(ExtAction action) {
		// Enabled only while the project manager holds projects for this id.
		action.setEnabled(!sandbox.getProjectManager().isEmpty(projectId));
	}
    
    @Override
    public void actionPerformed(ActionEvent evt) {
    	// Commits pending edits before any project is saved.
    	Util.commitPendingEdits();
		
		try {
			CursorMgr.pushWaitCursor();
			ExtIterator iter = sandbox.getProjectManager().iterateProjects(projectId);
			getCommand().execute(sandbox, this, iter, iter);
		}
		catch (Throwable ex) {
			ErrorProcessing.report(ex);
		}
		finally {
			// Runs after every attempt, whether or not it failed: fires event 52 and pops the wait
			// cursor.
			sandbox.getEventManager().fireEvent(null, 52);
			CursorMgr.popCursor();
		}
    }
    
	@Override
	public Object execute(Sandbox sandbox, Object argObject)
			throws ExtException {
		boolean saved = false;
		ExtIterator iter;
		// A single Project is wrapped in an iterator so one loop covers both argument forms.
		if (argObject instanceof Project) iter = new OneObjectExtIterator((Project) argObject);
		else iter = (ExtIterator) argObject;
		ProjectMRUList projectMRUList = sandbox.getSession().getProjectMRUList();
		// Reset so the walk starts at the first project even if the iterator was used before.
		iter.reset();
		while (iter.hasNext()) {
		    // A failed project does not stop the others, because saveProject reports an
		    // ExtException and returns false. saved becomes true once any project succeeds.
		    if (SaveAction.saveProject((Project) iter.next(), projectMRUList, 
		    		false, projectId)) saved = true;
		}
		if (saved) {
	        sandbox.getStatusBar().refresh();
		}
	    // Flushes even when nothing was saved. The command's result is always null.
	    Util.getServerConnection().flush();
		return null;
	}
    
	@Override
	public ClientCommand getCommand() {
		return ClientCommands.getCommand(ClientCommands.SAVE_ALL);
	}
    
}
