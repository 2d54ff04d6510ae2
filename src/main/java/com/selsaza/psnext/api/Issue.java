package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.CollaborationDatabaseOperationResult;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ForumFilePanel;
import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import unnamed.WorkflowActionEvent;

/**
 * Represents a collaboration issue.
 */
public class Issue extends Wrapper {
	static public ResourceBundle res = ExtResourceBundle.getExtBundle("api.Issue");	
	
	private IssueObject issue;
	public static final int CATEGORY_ID = 17;
    // non null if there is a pending action that needs to be handled after the issue is saved; only the last action is kept
    private com.selsaza.psnext.workflow.WorkFlowAction savePendingOnAction;
    
	/**
	 * Creates an Issue object based on an existing issue.
	 * @param issue existing issue.
	 */
	public Issue (IssueObject issue) {
		super(Util.getSandbox());
		this.issue = issue;
	}

	/**
	 * Creates an (unsaved) project issue and assigns it to a project using default Issue Type.
	 * @param p the project.
	 */
	public Issue (Project p) {
		this(p, null);
	}
	
	/**
	 * Creates an (unsaved) task issue and assigns it to a task using default Issue Type.
	 * @param t the task.
	 */
	public Issue (Task t) {
		this(t, null);
	}
	
	/**
	 * Creates an (unsaved) organization issue and assigns it to an organization, with default Issue Type.
	 * @param o organization.
	 */
	public Issue (Organization o) {
		this(o, null);
    }
		
	/**
	 * Creates an (unsaved) project issue and assigns it to a project.
	 * @param p the project.
	 * @param type Issue Type; if <code>null</code>, the default is set.
	 */
	public Issue (Project p, String type) {
		super(Util.getSandbox());
		com.selsaza.psnext.projectplanner.Project serverProject = (com.selsaza.psnext.projectplanner.Project) p.getWrappedObject();
		
		// An empty project is opened first so that its internal id and version are set before the
		// published and id checks below.
		if (p.isEmptyProject()) {
			// this will open it for editing
			serverProject.setSessionInfo(serverProject.getInternalId(), serverProject.getVersion());
			serverProject.openSkeletonAnywhere();
		}		
		
		if (!Project.mostLikelyHasPublishedProject(serverProject))
			throw new RuntimeException(res.getString("notPublished"));		
		// An id below 1 means the project has no stored identity an issue could refer to.
		if (serverProject.getInternalId() < 1)
			throw new RuntimeException(res.getString("negative_internal_id2")); 

		issue = new IssueObject(serverProject, getIssueType(type));
        
        // Creation fails at once if the current user could not edit the new issue.
        if( !issue.canEdit() )
            throw new RuntimeException(res.getString("The_currently_logged_in_user"));
        
	}
	
	/**
	 * Creates an (unsaved) task issue and assigns it to a task.
	 * @param t the task.
	 * @param type Issue Type; if <code>null</code>, the default is set.
	 */
	public Issue (Task t, String type) {
		super(Util.getSandbox());
		com.selsaza.psnext.projectplanner.Task serverTask = (com.selsaza.psnext.projectplanner.Task) t.getWrappedObject();

		com.selsaza.psnext.projectplanner.Project serverProject = serverTask.getProject();
		
		if (!Project.mostLikelyHasPublishedProject(serverProject))
			throw new RuntimeException(res.getString("notPublished"));
		
		if (serverProject.getInternalId() < 1)
			throw new RuntimeException(res.getString("negative_internal_id2")); 

		// Stays 0 when the task has no task id.
		long taskInternalId = 0;
		if( serverTask.hasTaskId() )
			taskInternalId = serverTask.getInternalId();
		
		// The organization id is 0, so the issue belongs to the task and its project only.
		issue = new IssueObject(serverProject.getInternalId(), taskInternalId, 0, serverTask.getInternalId(),
				serverTask.getAcl(0), serverProject.getAcl(0), getIssueType(type));
        
        if( !issue.canEdit() )
            throw new RuntimeException(res.getString("The_currently_logged_in_user"));
	}
	
	/**
	 * Creates an (unsaved) organization issue and assigns it to an organization.
	 * @param o the organization to attach issue to.
	 * @param type Issue Type; if <code>null</code>, the default is set.
	 */
	public Issue (Organization o, String type) {
		super(Util.getSandbox());
		com.selsaza.psnext.framework.Organization serverO = o.getOrganization();

        // Project and task ids are 0 and there is no task ACL, so only the organization's issue
        // ACL applies.
        issue = new IssueObject(0, 0, serverO.getInternalId(), 0, null, serverO.getIssueAcl(), getIssueType(type));
        
        if( !issue.canEdit() )
            throw new RuntimeException(res.getString("The_currently_logged_in_user"));        
        
	}
	
  /**
   * Returns true only when collaboration is loaded, the issue is being moved rather than copied,
   * and the sandbox view is 64L. The caller uses the result to decide whether to call the matching
   * end method after the save.
   */
  private boolean beginCollaborationDataCacheMoveIfNecessary(IssueObject o, boolean newCopy) {
    if(Util.isCollaborationLoaded() && !newCopy && Util.getSandbox().collaborationView == 64L)
      return Util.getSandbox().getCollaborationCache().refreshIfSelected(o);
  
    return false;
  }
  
  private void endCollaborationDataCacheMoveIfNecessary(IssueObject o, boolean newCopy) {
    if(Util.isCollaborationLoaded() && !newCopy && Util.getSandbox().collaborationView == 64L)
      Util.getSandbox().getCollaborationCache().moveIssueNode(o);
  }
	
	/**
	 * Reassigns this issue object to a new project. If <code>newCopy</code> is true, it saves a copy of the current issue as new (no need to lock as new issue).
	 * Otherwise, locks and saves this issue.
	 * @param p the project.
	 * @param newCopy whether to save a new copy instead of this issue.
	 */	
	public void reassign(Project p, boolean newCopy ) 
	throws LockException, AccessException, PSException {   
		com.selsaza.psnext.projectplanner.Project serverProject = (com.selsaza.psnext.projectplanner.Project) p.getWrappedObject();
		if( !Project.mostLikelyHasPublishedProject(serverProject))
			throw new PSException(res.getString("notPublished"));
		
		long projectId = serverProject.getInternalId();
		if (projectId > 0 ) {
		  // Checked before the object is modified, so the cache is queried while the issue is
		  // still in its old place.
		  boolean rebuildUIData = beginCollaborationDataCacheMoveIfNecessary(issue, newCopy);
      
			IssueObject toReassign = null;
			if (newCopy) {
				toReassign = new IssueObject();
				// The copy is made from the current state of the issue. The original is left
				// unlocked and unchanged.
				toReassign.copyFrom(issue);
				toReassign.setDBstate(2); // make it new
			} else {
				toReassign = issue;
				// An existing issue is locked before its fields change; a failed lock aborts
				// before anything is modified.
				lock();  // lock this object
			}
			/* assign to the project */
			toReassign.setProjectId(projectId);
			
			// just in case - unassign from task/org
			toReassign.setTaskInternalId(0);
			toReassign.setTaskId(0);
			toReassign.setOrganizationId(0);

			this.save(toReassign, true);
			
      // The cache node is moved only when the begin step reported a refresh, so both steps act on
      // the same selected issue.
      if(rebuildUIData)
        endCollaborationDataCacheMoveIfNecessary(issue, newCopy);
		} else {
			throw new PSException(res.getString("negative_internal_id")); 
		}
			
	}
	
	/**
	 * Reassigns this issue object to a new task. If <code>newCopy</code> is true, it saves a copy of the current issue as new (no need to lock as new issue).
	 * Otherwise, locks and saves this issue.
	 * @param t the task.
	 * @param newCopy whether to save a new copy instead of this issue.
	 */	
	public void reassign(Task t, boolean newCopy) 
		throws LockException, AccessException, PSException {

		com.selsaza.psnext.projectplanner.Task serverTask = (com.selsaza.psnext.projectplanner.Task) t.getWrappedObject();
		com.selsaza.psnext.projectplanner.Project serverProject = serverTask.getProject();
		if( !Project.mostLikelyHasPublishedProject(serverProject))
			throw new PSException(res.getString("notPublished"));
		
		long projectId = serverProject.getInternalId();
		if (projectId > 0 ) {
      boolean rebuildUIData = beginCollaborationDataCacheMoveIfNecessary(issue, newCopy);
      
			IssueObject toReassign = null;
			if (newCopy) {
				toReassign = new IssueObject();
				toReassign.copyFrom(issue);
				toReassign.setDBstate(2); // make it new
			} else {
				toReassign = issue;
				lock();  // lock this object
			}
			/* assign to the task's project */
			toReassign.setProjectId(projectId);
			// Both the task id and the task internal id are set; the organization id is left as it
			// was.
			toReassign.setTaskId(serverTask.getInternalId());
			toReassign.setTaskInternalId(serverTask.getInternalId());

			this.save(toReassign, true);
      
      if(rebuildUIData)
        endCollaborationDataCacheMoveIfNecessary(issue, newCopy);
		} else {
			throw new PSException(res.getString("negative_internal_id")); 
		}
	}
	
	/**
	 * Reassigns this issue object to a specific organization. If <code>newCopy</code> is true, it saves a copy of the current issue as new (no need to lock as new issue).
	 * Otherwise, locks and saves this issue.
	 * @param o the organization.
	 * @param newCopy whether to save a new copy instead of this issue.
	 */	
	public void reassign(Organization o, boolean newCopy) 
		throws LockException, AccessException, PSException {
		
		com.selsaza.psnext.framework.Organization serverOrg = o.getOrganization();
		// DB state 2 marks an unsaved organization, which has no stored id to reference.
		if( serverOrg.getDBstate() == 2)
			throw new PSException(res.getString("new_org")); // cannot assign issues to the new orgs
		
    
    boolean rebuildUIData = beginCollaborationDataCacheMoveIfNecessary(issue, newCopy);
    
		IssueObject toReassign = null;
		if (newCopy) {
			toReassign = new IssueObject();
			toReassign.copyFrom(issue);
			toReassign.setDBstate(2); // make it new
		} else {
			toReassign = issue;
			lock();  // lock this object
		}

		// Project and task links are cleared so the issue is attached to the organization alone.
		toReassign.setProjectId(0);
		toReassign.setTaskId(0);
		toReassign.setTaskInternalId(0);
		toReassign.setOrganizationId(serverOrg.getInternalId());		
			
		/* 
		 * refresh the data that depends on the organization
		 */
		toReassign.resolveReferences(sandbox);
	
		this.save(toReassign, true);			
    
    if(rebuildUIData)
      endCollaborationDataCacheMoveIfNecessary(issue, newCopy);
	}
	
	/**
	 * Retrieves the list of possible work flow actions from the current workflow position.
	 * @return list of the possible work flow actions; empty if no work flow actions are available.
	 */	
	public List getWorkFlowActions() {
		WorkFlowNode currentNode = issue.getCurrentNode(sandbox);
		List result = new ArrayList();
		if (currentNode != null) {
			for( com.selsaza.psnext.workflow.WorkFlowAction wfa : (LinkedNodeList<com.selsaza.psnext.workflow.WorkFlowAction>) currentNode.getActions()) 
				result.add(new WorkFlowAction(wfa));
		}
		return result;
	}

	/**
	 * Executes a work flow action. You must lock and save the issue after this operation to keep the result.
	 * @param wfa work flow action
	 * @throws LockException if the issue is not locked by the current user.
	 * @throws PSException if the action is not available.
	 */	
	public void performAction(WorkFlowAction wfa) throws LockException, PSException {	
		boolean found = false;
		// The action changes issue state, so it requires the caller's lock. It still has to be
		// saved afterwards to persist.
		if(!issue.isLockedByCurrentUser()) 
			throw new LockException(this, issue.getInternalLock());
		com.selsaza.psnext.workflow.WorkFlowAction realAction = wfa.getAction();
		for ( com.selsaza.psnext.workflow.WorkFlowAction workFlowAction : (LinkedNodeList<com.selsaza.psnext.workflow.WorkFlowAction>) issue.getCurrentNode(sandbox).getActions()) 
			if (workFlowAction.getName().equalsIgnoreCase(realAction.getName())){
				issue.executeAction(sandbox, realAction.getActionIndex());
				found = true;
				// Remembered so the save can send the work flow event only after the issue is
				// stored.
				savePendingOnAction = realAction;
			}
		if(!found){
			throw new PSException(res.getString("invalidAction"));
        }
	}

	/**
	 * Locks current issue for editing by the current (logged in) user.
	 * @throws LockException if locked but not by the current user.
	 * @throws PSException if other exceptions
	 */
	public void lock()
		throws LockException, AccessException, PSException {	
		com.selsaza.psnext.api.AbstractSession.checkLoginStatus(this);
		if ( !Client.canUseCollaboration() )
			throw new AccessException(this, res.getString("The_logged_in_user_does_not1"), null);
		IssueObject locked;
		try {
			// Locking returns a fresh server copy. Null means the issue no longer exists.
			locked = CollaborationUtilities.lockIssue(this.issue);
			if (locked == null)
			  throw new PSException(this, res.getString("This_issue_has_been_deleted"));
			if( !locked.isLockedByCurrentUser() ) 
				throw new LockException(this, locked.getInternalLock());
			// The server copy, including its lock, is copied into the wrapped object so that later
			// saves and checks see the lock.
			issue.copyFrom(locked);
			
        } catch (Throwable t) {
        	// Every failure, including the LockException thrown above, comes out wrapped as a
        	// PSException.
        	throw PSException.wrap(this, t);
        } finally {
        	// commit the delayed save
        	if (issue.getDelayedSave() != null)
        		issue.getDelayedSave().commit();
        }
	}
	
	/**
	 * Unlocks the issue if it is currently locked by logged in user.
	 * @throws PSException if other exceptions
	 */
	public void unlock() 
		throws AccessException, PSException {
		com.selsaza.psnext.api.AbstractSession.checkLoginStatus(this);
		try {
		    // Unlocking something this user does not hold is a silent no-op rather than an error.
		    if(!issue.isLockedByCurrentUser())
			      return;  // not locked, no point to unlock
			CollaborationUtilities.unlockThread(issue);
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
        } finally {
        	// commit the delayed save
        	if (issue.getDelayedSave() != null)
        		issue.getDelayedSave().commit();
        }
	}
	
	/**
	 * Saves the issue into the database. If neither locked nor new, you will get an error.
	 * @param newCopy whether to save as an unlocked copy.
	 * @throws UnlockedSaveException
	 * @throws PSException
	 */
	public void save(boolean newCopy) throws UnlockedSaveException, PSException {
		com.selsaza.psnext.api.AbstractSession.checkLoginStatus(this);
		try {
			// A new issue (DB state 2) may be saved without a lock; an existing one must be locked
			// by the current user.
			if (!issue.isLockedByCurrentUser() && issue.getDBstate() != 2)
				throw new  UnlockedSaveException(this);
			save(issue, newCopy);
        } catch (Throwable t) {
        	throw PSException.wrap(this, t);
        }
	}
	
	/*
	 * Saves the given issue object and handles a pending work flow action.
	 */
	private void save(final IssueObject ish, boolean newCopy) throws UnlockedSaveException, PSException {
		try {
            PersistentObject ishobjects[] = new PersistentObject[1];
            ishobjects[0] = ish;

            String category = res.getString("issue");
            
            // collect the work flow providers of the pending delayed save
            LinkedNodeList workflows = new LinkedNodeList();
            // The providers must be gathered while the delayed save is still pending, because it
            // is committed or rolled back later in this method.
            if (ish.hasPendingDelayedSave()) {
            	ish.getDelayedSave().collectWorkFlowProviders(workflows, 64L);
            }
    		
            CollaborationDatabaseOperationResult res;
            // DB state 2 marks a new object, which is inserted; any other state is updated in
            // place.
            if( ish.getDBstate() == 2 ) {
            	/* since otherwise it won't be set for a new object */
            	ish.setProject(Client.getProject(1));
            	res = CollaborationUtilities.saveObjects(ishobjects, "" );
            	// Once inserted, the object is marked as stored, so a second save goes through the
            	// update branch instead of inserting a duplicate.
            	ish.setDBstate(1);
            } else {  
				if( newCopy )
					ish.setInternalLock(0);  // unlocked copy
            	res = CollaborationUtilities.updateObjects(ishobjects, "" );
            }

			if (res != null && res.changed) {
				Object[] args = { category };
				throw new PSException(MessageFormat.format(Issue.res.getString("One_or_more_errors_occurred9"), args));
        } else {
				if(ish.hasPendingDelayedSave())
				    ((DelayedSaveProvider.TheDelayedSaver)ish.getDelayedSave()).rollback();                        
            }
            WorkFlowInfoProvider.Utilities.refreshStates(this.sandbox, workflows, 64L, -1);
            if (savePendingOnAction != null) {
            	try {
            		/* 
            		 * if an action that is supposed to be set off after the object is actually saved was executed,
            		 * send an event here
            		 */
                    sandbox.getEventDispatcher().dispatch(new WorkflowActionEvent(37,
                    		sandbox, 
                    		issue, 
                    		savePendingOnAction, 
                    		64L));
            	} catch (ExtException ee) {
            		throw new PSException(ForumFilePanel.resourceBundle.getString("Exception_sending_work_flow") + ee.getMessage());
            	} finally {
            		// Cleared even if the dispatch fails, so the same action is never sent twice
            		// by a later save.
            		savePendingOnAction = null;
            	}
            }
            
            if( Util.isGuiMode() ) {
              // Cache and search results are updated on the Swing event thread. The issue is
              // captured as ish, so the refresh reflects the object that was actually saved.
              SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                  CollaborationDataCache cache = sandbox.getCollaborationCache();
                  
                  cache.setUpToDate(false);
                  ForumThreadSearchResult result = cache.getSearchHandler().findThreadSearchResult(ish.getInternalId());
                  if(result != null)
                    cache.getSearchHandler().updateResult(result, ish);

                  cache.queueRefresh();
                }
              });
            }
        } catch (Throwable t) {
        	throw PSException.wrap(this, t);
        } finally {
        	if (issue.getDelayedSave() != null)
        		issue.getDelayedSave().commit();
        }
	}
	
	/**
	 * Removes the issue from the database. If not locked, you will get an error.
	 * @throws UnlockedSaveException
	 * @throws PSException
	 */
	public void remove() throws UnlockedSaveException, PSException {
		com.selsaza.psnext.api.AbstractSession.checkLoginStatus(this);
		// A new issue has never been stored, so it cannot be removed. An unlocked issue is
		// rejected as well.
		if (!issue.isLockedByCurrentUser() || (issue.getDBstate() == 2))
			throw new  UnlockedSaveException(this);
		String category = res.getString("issue");
		CollaborationDatabaseOperationResult res = CollaborationUtilities.deleteObject(issue, "");
		if (res != null && res.changed){
			Object[] args = {category};
			throw new PSException(MessageFormat.format(Issue.res.getString("Del_errors_occurred"), args));
		}
		// After deletion the local object no longer claims a lock.
		issue.setInternalLock(0); // unlock, just in case
	}

	/**
	 * Returns the internal ID of the issue.
	 */
	@Override
	public String getID() {
		// The long id is returned as a decimal string, for example 42 becomes "42". toString
		// returns the same value.
		return new Long(issue.getInternalId()).toString();
	}

	@Override
	public Object getWrappedObject() {
		return issue;
	}
        
       
    @Override
    public boolean changesCriticalPath() {
        return false;
    }
	

	@Override
	public int getCategory() {
		return CATEGORY_ID;
	}

	@Override
	public String getCategoryName() {
		return res.getString("Issue");
	}

	
	@Override
	public FieldDataProvider getFieldDataProvider() {
		return issue;
	}

	@Override
	public String toString() {
		return getID();
	}
	
	/*
	 * This returns internal id of issue type
	 */
	private long getIssueType(String type) {
		// 0 is returned for a null or empty name or for an unknown type, and the constructors
		// treat 0 as the default Issue Type.
		long type_int_id = 0;
		if (type != null && type.length() > 0) {
			SettableType st = sandbox.findType(CATEGORY_ID,type);			
			if (st != null)
				type_int_id = st.getInternalId();
		}
		return type_int_id;
	}
}
