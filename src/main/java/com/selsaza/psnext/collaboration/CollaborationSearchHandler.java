package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.OrganizationHierarchyManager;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

/**
 * Handles searches for the collaboration data cache.
 *
 */
public class CollaborationSearchHandler {
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.CollaborationSearchHandler");
	
	// Parent data cache
	public CollaborationDataCache dataCache = null;
	
	/**
	 * Constructor.
	 */
	public CollaborationSearchHandler(CollaborationDataCache dataCache) {
		this.dataCache = dataCache;
	}
	
	/**
	 * Returns the data cache's current issue node if it holds an issue.
	 * @return Selected issue node.
	 */
	private ForumTreeNode getSelectedThreadNode() {
		ForumTreeNode node = dataCache.getIssueNode();
		if (node == null) {
			return null;
		} else if (node.issue != null) {
			return node;
		}
		return null;
	}

	/**
	 * Returns the data cache's current document node if it holds a file.
	 * @return Selected document node.
	 */
	private ForumTreeNode getSelectedTopicNode() {
		ForumTreeNode node = dataCache.getDocumentNode();
		if (node == null) {
			return null;
		} else if (node.file != null) {
			return node;
		}
		return null;
	}

	//
	// Finds and Activates :
	//

	/**
	 * Selects the node of a post search result later on the event thread and
	 * then raises a view event.
	 */
	public class ActivateLater implements Runnable {
		
		public ForumPostSearchResult result = null;
		public ForumTreeNode node = null;
		
		public ActivateLater(ForumPostSearchResult result, ForumTreeNode node) {
			this.result = result;
			this.node = node;
		}
		
		@Override
		public void run() {
			// lastSearchResult is set only while the node is selected and the event fires, so
			// listeners reached from selectNode or fireEvent can read the result. It is cleared
			// again at the end of run.
			dataCache.lastSearchResult = result;
			dataCache.selectNode(node, false);
			// Document results fire event 197 (the documents posts view) and issue posts event 185.
			if (result.isDocumentResult()) {
				Util.getInstance().getEventManager().fireEvent(this, 197);
			} else {
				Util.getInstance().getEventManager().fireEvent(this, 185);
			}
			dataCache.lastSearchResult = null;
		}
	}	
	
	/**
	 * Activates a particular search result.
	 * @param result Post result to activate.
	 */
	public void activatePost(ForumPostSearchResult result, ForumTreeNode node) {
		// This is deferred to the event thread, so callers' selectNode and showNode calls made
		// before this return take effect before the post is activated.
		SwingUtilities.invokeLater(new ActivateLater(result, node));
	}
	
	/**
	 * Activates a particular search result.
	 * This method is used when checking if we already have the node in the tree.
	 * @param result Post result to activate.
	 */
	public void activatePostResult(ForumPostSearchResult result) {
		// Activates this post on top of the currently selected document.
		if (getSelectedTopicNode() != null && result.getThreadId() == getSelectedTopicNode().getFile().getFileId()) {
			activatePost(result, getSelectedTopicNode());
			return;
		}

		
		// Activates the post of a document thread that is an organization resource.
		if (result.orgId != 0) {
			// Organization threads live in the document tree, and project threads in the issue
			// tree.
			ForumTreeNode organizationNode = dataCache.findNodeInTree(true, dataCache.documentTree, result.orgId, null, null);
			if (organizationNode == null) {
				MessageDialog.showMessage(resourceBundle, "The_organization3", "Organization_Not", 0);
				return;
			}
	
			ForumTreeNode node = dataCache.documentTree.findByWorkPackageId(organizationNode, result.getThreadId());
	
	        if (organizationNode.documentsNode != null) {
	        	dataCache.selectNode(organizationNode.documentsNode, true);
	        }
	        if (node != null) {
	        	// selects the file
		        dataCache.showNode(node, true);
		        activatePost(result, node);
	        } else {
	        	MessageDialog.showMessage(resourceBundle, "The_document_containing", "Thread_Not_Found", 0);
	        }
		}
		
		// Activates the post of a thread in a project or work package.
    	if (result.projectId != 0 || result.workPackageId != 0) {
    		// Find the forum node for the project.
    		ForumTreeNode node = dataCache.findNodeInTree(true, dataCache.issueTree, result.projectId, null, null);
    		if (node == null) {
    			if (result.workPackageId != 0) {
    				node = dataCache.findNodeInTree(true, dataCache.issueTree, result.workPackageId, null, null);
    			}
    			
    			if (node == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Project3", "Project_Not_Found", 0);
    				return;
    			}
    		}

    		// Find the forum node for the work package.
    		if (result.workPackageId != 0) {
    			node = dataCache.findNodeInTree(true, dataCache.issueTree, result.workPackageId, null, null);

    			if (node == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Work_Package3", "Work_Package_Not", 0);
    				return;
    			}
    		}
    		
    		// Find the forum file in the work package.
    		ForumTopicTree tree = dataCache.issueTree;
    		// A thread found directly under the work package is shown at once. Otherwise the task
    		// path below is searched.
    		ForumTreeNode fileNode = tree.findByWorkPackageId(node, result.getThreadId());

    		// activates this post on top of the currently selected post.
    		if (fileNode != null) {
    			if (node.documentsNode != null) {
    				dataCache.selectNode(node.documentsNode, true);
    			}
                dataCache.showNode(fileNode, true);
    			activatePost(result, fileNode);
    			return;
    		} else {

    			// Set when the node was found directly by the task id, so no child task lookup is needed.
				boolean foundInWP = false;
				fileNode = null;
    			// Tasks are searched in the issue tree using getTaskId first and the taskId field
    			// second.
    			if (result.getTaskId() != 0 || result.taskId != 0) {
					//If we have task id and/or parent task id, look in task tree
					if (result.getTaskId() != 0){
						fileNode = dataCache.findNodeInTree(true, dataCache.issueTree, result.getTaskId(), null, null);
					}
					else{
						fileNode = dataCache.findNodeInTree(true, dataCache.issueTree, result.taskId, null, null);
						if (fileNode != null) {
							foundInWP = true;
						}
					}
	        		// Find the forum node for the task.
	        		if (fileNode == null) {
	    	        	MessageDialog.showMessage(resourceBundle, "The_document_containing", "Thread_Not_Found", 0);
	    	        	return;
	        		}
        		}

    			// A taskId field differing from getTaskId means fileNode is the parent task, and
    			// the child is looked up under it.
    			if (result.taskId != 0 && result.taskId != result.getTaskId() && !foundInWP) {
    				// Here fileNode is the Parent task node. Find the child task node in the data cache.
    				fileNode = dataCache.findAndSelectChild(fileNode,true,result.taskId,null);
    				if (fileNode  == null) {
    					MessageDialog.showMessage(resourceBundle, "The_document_containing", "Thread_Not_Found", 0);
    					return;
    				}
    			}
    			
    			// This is our last fallback so that if nodes don't exist... we don't try and do more work
    			if (fileNode == null) {
    	        	MessageDialog.showMessage(resourceBundle, "The_document_containing", "Thread_Not_Found", 0);
    	        	return;
    			}

    			// scan the task node for a matching thread to the result
    			node = tree.findByWorkPackageId(fileNode, result.getThreadId());
    			
    			// activates this post on top of the currently selected post.
        		if (node != null) {
        			if (fileNode.documentsNode != null) {
        				dataCache.selectNode(fileNode.documentsNode, true);
        			}
        			
                    dataCache.showNode(node, true);
        			activatePost(result, node);
        		} else {
        	        MessageDialog.showMessage(resourceBundle, "The_document_containing", "Thread_Not_Found", 0);
        		}
        		
        	}
    	}
	}
	
	
	/**
	 * Finds and returns a post search result for the specified post ID.
	 * @param postId ID of post to find.
	 * @return Post search result of the specified post ID.
	 */
	public ForumPostSearchResult findPostSearchResult(long postId, boolean findDocument) {
		// Creates the SQL statement: 
		try {
			// The four kinds of thread are tried in turn: project, top-level project task, work
			// package parent task, then other work package task, and organization last. The first
			// select that yields a record wins, and only its first record is read.
			DBMetaData metaData = Client.getDatabase().getMetaData();
			String criteria, sqlStatement;
			
			//
			// Find threads that are projects :
			//
			criteria = ""; 
			sqlStatement = "";

			// Builds joins between ForumPost, ForumThread and Person tables.
			criteria += " WHERE (" + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) + ")"; 
			criteria += " AND (";
			criteria += "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")";
			criteria += " AND " + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData);

			// Add criterion clause.
			criteria += " AND " + ForumPostTable.internalId.getFullName(metaData) + " = " + Long.toString(postId) + " AND ";
			// This closing parenthesis is kept apart from criteria on purpose. Appending it here
			// would close the group before the project and ACL conditions are added.
			sqlStatement += ")";

			// Match ids and only present issues.
			criteria += "("+ ForumThreadTable.projectId.getFullName(metaData) + "!= 0 AND " + ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) +" AND " +
					ProjectTableDef.publishDateCol.getFullName(metaData) + " IS NOT NULL AND ";

			// A task id of 0 restricts this select to threads attached directly to the project and
			// not to a task.
			criteria += ForumThreadTable.taskId.getFullName(metaData) + " = 0" + " AND ";

			// The builder takes the criteria built so far and returns it extended with the current
			// person's project access condition. Its output must stay inside the group opened by "
			// AND (" above.
			criteria = ProjectHierarchyManager.buildPersonProjectCriteriaWithAcl(criteria, ProjectAccess.TableDef.projectIdCol, 
					ProjectAccess.TableDef.accessorIdCol, 
					0, ProjectTableDef.internalIdCol, ProjectTableDef.internalIdCol, Client.getCurrentUser().getPerson(), metaData);				
			criteria += ")";
			// The held-back ")" in sqlStatement is appended after the ACL clause so it closes the
			// group opened by " AND (" above. The ACL builder must therefore run before this
			// concatenation.
			sqlStatement = criteria + sqlStatement;

			// Runs the SQL statement for forum post in a project.
			ForumPostSearchResult projectResult;

	        ServletConnection connection = PersistentObject.beginRemoteSelect(
	        															Client.getSession(), 
	        															Client.getDatabase(), 
	        															"com.selsaza.psnext.collaboration.ForumPostProjectSearchResult", 
	        															sqlStatement, 
	        															null);

	        projectResult = (ForumPostSearchResult) PersistentObject.getNextRemoteRecord(connection);

	        PersistentObject.endRemoteSelect(connection);
	        
			if (projectResult != null) {
				return projectResult;
			}
			
			//
			// Find threads that are tasks :
			//
			criteria = ""; 
			sqlStatement = "";

			// Builds joins between ForumPost, ForumThread and Person tables.
			criteria += " WHERE (" + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) + ")"; 
			criteria += " AND (";
			criteria += "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")";
			criteria += " AND " + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData);

			// Add criterion clause.
			criteria += " AND " + ForumPostTable.internalId.getFullName(metaData) + " = " + Long.toString(postId) + " AND ";
			sqlStatement += ")";

			// Match ids and only present issues.
			criteria += "("+ ForumThreadTable.projectId.getFullName(metaData) + "!= 0 AND " + ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) +" AND " +
							ProjectTableDef.publishDateCol.getFullName(metaData) + " IS NOT NULL AND ";
			//Special condition for post in tasks
			criteria += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) +") AND (";
			// Only top-level tasks (parent id 0) that are not milestones match here. Deeper tasks
			// are left to the work package selects.
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " = 0) AND (";	//Top task node only
			criteria += TaskTableDef.durationCol.getFullName(metaData) + " != 0" + ")) AND (";

			// The result of this call replaces criteria, so anything appended before it must
			// already form a valid prefix.
			criteria = ProjectHierarchyManager.buildPersonProjectCriteriaWithAcl(criteria, ProjectAccess.TableDef.projectIdCol, 
																			ProjectAccess.TableDef.accessorIdCol, 
						0, ProjectTableDef.internalIdCol, ProjectTableDef.internalIdCol, Client.getCurrentUser().getPerson(), metaData);				
			criteria += ")";
			sqlStatement = criteria + sqlStatement;

			// Runs the SQL statement for forum post in a project task.
			ForumPostSearchResult projectTaskResult;

	        connection = PersistentObject.beginRemoteSelect(
	        															Client.getSession(), 
	        															Client.getDatabase(), 
	        															"com.selsaza.psnext.collaboration.ForumPostProjectTaskSearchResult", 
	        															sqlStatement, 
	        															null);

	        projectTaskResult = (ForumPostSearchResult) PersistentObject.getNextRemoteRecord(connection);

	        PersistentObject.endRemoteSelect(connection);

			if (projectTaskResult != null) {
				return projectTaskResult;
			}


			//
			// Find threads that are work packages :
			//
			criteria = ""; 
			sqlStatement = "";

			// Builds joins between ForumPost, ForumThread and Person tables.
			criteria += " WHERE (" + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) + ")"; 
			criteria += " AND (";
			criteria += "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")";
			criteria += " AND " + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData);

			// Add criterion clause.
			criteria += " AND " + ForumPostTable.internalId.getFullName(metaData) + " = " + Long.toString(postId) + " AND ";
			sqlStatement += ")";

			// Match ids and only present issues.
			criteria += "(" + ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) +" AND " + 
										ProjectTableDef.publishDateCol.getFullName(metaData) + " IS NOT NULL AND " + 
										ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) +" AND ";
			criteria += "(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) +") AND ";

			criteria += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) +") AND (";
			// The parent task must be non-zero and equal to the task's own id. This separates
			// parent task rows from the child task rows matched by the next select.
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND ("; 	//Not top task node
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";	//Parent task node
			criteria += TaskTableDef.durationCol.getFullName(metaData) + " != 0)) AND (";

			// Work package queries pass the work package id and parent columns to the ACL builder,
			// where project queries pass the project ones.
			criteria = ProjectHierarchyManager.buildPersonProjectCriteriaWithAcl(criteria, ProjectAccess.TableDef.projectIdCol, 
						ProjectAccess.TableDef.accessorIdCol, 
						0, WorkPackageTableDef.internalIdColumn, WorkPackageTableDef.projectIdColumn, Client.getCurrentUser().getPerson(), metaData);				
			criteria += ")";
			sqlStatement = criteria + sqlStatement;

			// Runs the SQL statement for forum post in a work package.
			ForumPostSearchResult workPackageResult;

	        connection = PersistentObject.beginRemoteSelect(
	        											Client.getSession(), 
	        											Client.getDatabase(), 
	        											"com.selsaza.psnext.collaboration.ForumPostWorkPackageSearchResult", 
	        											sqlStatement, 
	        											null);

	        workPackageResult = (ForumPostSearchResult) PersistentObject.getNextRemoteRecord(connection);

	        PersistentObject.endRemoteSelect(connection);
	        if (workPackageResult != null) {
	        	return workPackageResult;
	        }
	        // Now check for post in task in Workpackage.
	        criteria = ""; 
			sqlStatement = "";

			// Builds joins between ForumPost, ForumThread and Person tables.
			criteria += " WHERE (" + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) + ")"; 
			criteria += " AND (";
			criteria += "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")";
			criteria += " AND " + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData);

			// Add criterion clause.
			criteria += " AND " + ForumPostTable.internalId.getFullName(metaData) + " = " + Long.toString(postId) + " AND ";
			sqlStatement += ")";

			// Match ids and only present issues.
			criteria += "(" + ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) +" AND " + 
										ProjectTableDef.publishDateCol.getFullName(metaData) + " IS NOT NULL AND " + 
									ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) +" AND ";
			criteria += "(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) +") AND ";

			//Special condition for post in tasks
			criteria += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) +") AND (";
			// This is the mirror of the previous select: the parent differs from the task id, so
			// only child tasks inside a work package match.
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND ("; 	//Not top task node
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND ("; //Not parent task node
			criteria += TaskTableDef.durationCol.getFullName(metaData) + " != 0)) AND (" ;

			criteria = ProjectHierarchyManager.buildPersonProjectCriteriaWithAcl(criteria, ProjectAccess.TableDef.projectIdCol, 
						ProjectAccess.TableDef.accessorIdCol, 
						0, WorkPackageTableDef.internalIdColumn, WorkPackageTableDef.projectIdColumn, Client.getCurrentUser().getPerson(), metaData);				
			criteria += ")";
			sqlStatement = criteria + sqlStatement;

			// Runs the SQL statement for forum post for a post in a work package task.
			ForumPostSearchResult workPackageTaskResult;

	        connection = PersistentObject.beginRemoteSelect(
	        											Client.getSession(), 
	        											Client.getDatabase(), 
	        											"com.selsaza.psnext.collaboration.ForumPostWorkPackageTaskSearchResult", 
	        											sqlStatement, 
	        											null);

	        workPackageTaskResult = (ForumPostSearchResult) PersistentObject.getNextRemoteRecord(connection);

	        PersistentObject.endRemoteSelect(connection);
	        if (workPackageTaskResult != null) {
	        	return workPackageTaskResult;
	        }

			//
			// Find threads that are organizations.
			//
			criteria = " WHERE (" + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData) + ") AND (";
			criteria += "(" + ForumPostTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) + ")";
			criteria += " AND " + ForumPostTable.threadId.getFullName(metaData) + " = " + ForumThreadTable.internalId.getFullName(metaData);

			// Add criterion clause.
			criteria += " AND " + ForumPostTable.internalId.getFullName(metaData) + " = " + Long.toString(postId) + " AND (";
			
			// Match ids and finds only threads associated with organizations.
			criteria += ForumThreadTable.orgId.getFullName(metaData) + " != 0" + " AND " + 
			 			ForumThreadTable.orgId.getFullName(metaData) + " = " + OrganizationTable.internalId.getFullName(metaData) + ")";
            criteria += " AND (";

            // findDocument selects which organization right is required: document read when true,
            // issue read when false.
            criteria = OrganizationHierarchyManager.buildMinOrgQuery(criteria, 
            													( (findDocument) ? 
            															(OrganizationAccess.TableDef.allowDocRead) :
            															(OrganizationAccess.TableDef.allowIssueRead)), 
            													OrganizationTable.internalId , Client.getCurrentUser().getPerson(), metaData);
			criteria += ")";
			// This parenthesis closes the group left open by the opening clause. Any group added
			// above must keep the count balanced.
			sqlStatement = criteria + ")";

			// Runs the SQL statement for forum post organization.
			ForumPostSearchResult orgResult;
	        // Send message to server and obtain a list of records.
	        connection = PersistentObject.beginRemoteSelect(
	        												Client.getSession(), 
	        												Client.getDatabase(), 
	        												"com.selsaza.psnext.collaboration.ForumPostOrgSearchResult", 
	        												sqlStatement, 
	        												null);
	        
	        orgResult = (ForumPostSearchResult) PersistentObject.getNextRemoteRecord(connection);

	        // Only the warnings of this last select are kept. The earlier selects end without
	        // their warnings being shown.
	        ArrayList warnings = PersistentObject.endRemoteSelect(connection);
	        if (orgResult != null) {
	        	return orgResult;
	        }
	        
			// Shows the concurrency warnings returned by the last select.
			ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", warnings);				
			return null;
		} catch (Throwable t) {
        	ErrorProcessing.report(t);
		}
		return null;	
	}
	
	/**
	 * Finds and returns a file search result for the specified file object key.
	 * @param fileObjectKey Object key of forum file.
	 * @return File search result of the specified file object key.
	 */
	public ForumFileSearchResult findFileSearchResult(long fileObjectKey) {
		// Creates the SQL statement to find the forum file search result : 
		try {
			DBMetaData metaData = Client.getDatabase().getMetaData();
			StringBuffer buffer = new StringBuffer();
			buffer.append("WHERE " + ForumFileTable.posterId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData));
			buffer.append(" AND (" + ForumFileTable.currentVersion.getFullName(metaData) + " = " + ForumFileVersionTable.internalId.getFullName(metaData) + ")");
			buffer.append(" AND (" + ForumFileTable.internalId.getFullName(metaData) + " = " + ForumFileVersionTable.fileId.getFullName(metaData) + ")");
			buffer.append(" AND (" + ForumFileTable.internalId.getFullName(metaData) + " = " + Long.toString(fileObjectKey) + ")");
	        List parameteres = null;
			
			// This snapshot is taken before the project and task joins are appended. The fallback
			// select below therefore matches the file by id and author alone.
			String issuequery = buffer.toString();

			buffer.append(" AND (" + ForumFileTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData));
			// The file must sit under a published project, in one of its work packages, on a
			// non-milestone child task.
			buffer.append(" AND " + ProjectTableDef.publishDateCol.getFullName(metaData) + " IS NOT NULL");
			buffer.append(" AND " + ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) + " ) AND (");
			//Condition for document in task
			buffer.append("(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) +") AND ");
			buffer.append("(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumFileTable.taskId.getFullName(metaData) +") AND (");
			buffer.append(TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND ("); 	//Not top task node
			buffer.append(TaskTableDef.workPackageIdCol.getFullName(metaData) + " != " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (");
			buffer.append(TaskTableDef.durationCol.getFullName(metaData) + " != 0))");

	        ServletConnection connection = PersistentObject.beginRemoteSelect(
	        															Client.getSession(), 
	        															Client.getDatabase(), 
	        															"com.selsaza.psnext.collaboration.ForumFileWorkPackageTaskSearchResult", 
	        															buffer.toString(), parameteres);

	        // Only the first record is read. A file found in a task is returned without running
	        // the broader select.
	        ForumFileSearchResult task_result = (ForumFileSearchResult) PersistentObject.getNextRemoteRecord(connection);
	        
	        PersistentObject.endRemoteSelect(connection);
			if (task_result != null) {
				return task_result;
			}
			
			//If we dont' find the file in a task, we do a more traditional search as shown below

	        // Creates and executes the SQL statement for forum file search results :
	        //
	        // Send message to server and obtain a list of records for a normal issue/file check
			//
	        connection = PersistentObject.beginRemoteSelect(
	        												Client.getSession(), 
	        												Client.getDatabase(), 
	        												"com.selsaza.psnext.collaboration.ForumFileSearchResult", 
	        												issuequery, parameteres);

	        ForumFileSearchResult result = (ForumFileSearchResult) PersistentObject.getNextRemoteRecord(connection);
	        ArrayList concurrentObjectList = PersistentObject.endRemoteSelect(connection);
	        ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", concurrentObjectList); 
	        return result;
		} catch (Throwable t) {
        	ErrorProcessing.report(t);
		}		
    	return null;
	}
	
	/**
	 * Finds and returns a thread search result for the specified thread ID.
	 * @param threadId ID of thread to find.
	 * @return Thread search result of the specified thread ID.
	 */
	public ForumThreadSearchResult findThreadSearchResult(long threadId) {
		try {
			// Creates the SQL statement to find the forum thread search result :
			DBMetaData metaData = Client.getDatabase().getMetaData();
			String criteria = "WHERE " + ForumThreadTable.creatorId.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData);
			criteria += " AND " + ForumThreadTable.internalId.getFullName(metaData) + " = " + Long.toString(threadId);
			List parameters = null;

			// This snapshot holds only the author join and the thread id. It serves as the
			// fallback query when the work-package-task select finds nothing.
			String issueQuery = criteria;

			criteria = criteria + " AND (" + ForumThreadTable.projectId.getFullName(metaData) + " = " + ProjectTableDef.internalIdCol.getFullName(metaData) + " AND " ;
			criteria += ProjectTableDef.publishDateCol.getFullName(metaData) + " IS NOT NULL";
			criteria += " AND " + ProjectTableDef.internalIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.projectIdColumn.getFullName(metaData) + " AND (" ;
			//Condition for thread in task
			criteria += "(" + TaskTableDef.workPackageIdCol.getFullName(metaData) + " = " + WorkPackageTableDef.internalIdColumn.getFullName(metaData) +") AND ";
			criteria += "(" + TaskTableDef.internalIdCol.getFullName(metaData) + " = " + ForumThreadTable.taskId.getFullName(metaData) +") AND (";
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != 0) AND ("; 	//Not top task node
			criteria += TaskTableDef.workPackageIdCol.getFullName(metaData) + " != " + TaskTableDef.internalIdCol.getFullName(metaData) + ") AND (";
			criteria += TaskTableDef.durationCol.getFullName(metaData) + " != 0)))";

			ServletConnection connection = PersistentObject.beginRemoteSelect(
																		Client.getSession(), 
																		Client.getDatabase(), 
																		"com.selsaza.psnext.collaboration.ForumThreadWorkPackageTaskSearchResult", 
																		criteria, 
																		parameters);

			// When the thread lies in a work package task, this typed result is returned and the
			// plain thread query is skipped.
			ForumThreadWorkPackageTaskSearchResult task_result = (ForumThreadWorkPackageTaskSearchResult) PersistentObject.getNextRemoteRecord(connection);
			
			PersistentObject.endRemoteSelect(connection);
			if (task_result != null) {
				return task_result;
			}
			
			// Creates and executes the SQL statement for forum thread search :
			//
			// Send message to server and obtain a list of records.
			connection = PersistentObject.beginRemoteSelect(
															Client.getSession(), 
															Client.getDatabase(), 
															"com.selsaza.psnext.collaboration.ForumThreadSearchResult", 
															issueQuery, 
															parameters);

			ForumThreadSearchResult result = (ForumThreadSearchResult) PersistentObject.getNextRemoteRecord(connection);
			
			ArrayList concurrentObjectList = PersistentObject.endRemoteSelect(connection);
			
			ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", concurrentObjectList); 
			
			return result;
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}			
		return null;
	}

	/**
	 * Finds and activates an issue thread search result.
	 */
	/**
	 * Brings a thread search result in line with its issue after the issue was saved.
	 * @param result Thread result to update.
	 * @param issue The saved issue.
	 */
	public void updateResult(ForumThreadSearchResult result, IssueObject issue) {
		result.update(issue, Util.getSandbox(), Client.getCurrentUser().getPersonID());
		result.issue = issue;
	}

	public void activateThread(ForumThreadSearchResult result) {
		activateThreadResult(result, false, null, null);
	}

	/**
	 * Finds and activates an issue thread search result for a given issue.
	 */
	public void activateThreadForIssue(ForumThreadSearchResult result, IssueObject i) {
		activateThreadResult(result, false, null, i);
	}
	
	/**
	 * Activates a thread search result.
	 */
	public void activateThreadResult(ForumThreadSearchResult result, boolean findCopy, ForumTreeNode nearNode, IssueObject newlyCreatedIssue) {

		// If this issue is already the selected thread, only the activation event is raised and
		// the tree is left untouched.
		if (getSelectedThreadNode() != null && 
        		(result.getInternalKey() == getSelectedThreadNode().getIssue().getInternalId())) {
    	   	Util.getInstance().getEventManager().fireEvent(this, 185);
    	   	return;
		}
		
		// Activates a thread that is an organization resource.
		if (result.getOrganizationId() != 0) {
			// Find the forum node for the organization.
			ForumTopicTree tree = dataCache.documentTree;
			ForumTreeNode node = dataCache.findNodeInTree(false, tree, result.getOrganizationId(),null,null);
			if (node == null) {
            
				MessageDialog.showMessage(resourceBundle, "The_organization1", "Organization_Not", 0);
				return;
			}

			// scan the issuethread folder for a matching thread to the result
			ForumTreeNode issueNode = null;
			
			// issues with status 2 are stored in a dedicated folder
			if (result.getStatus() == 2) {
				if (node.issuesNode != null) {
					dataCache.selectNode(node.issuesNode, false);
					issueNode = tree.findByInternalId(node.issuesNode, result.getInternalKey());
				}
			}
			else {
				issueNode = tree.findByInternalId(node, result.getInternalKey());
			} 
			
    		if (issueNode != null) {
                dataCache.showNode(issueNode, false);
    		} else { 
				// For an issue just created and not yet in the tree, a node is added instead of
				// reporting it missing. The ids must match, or Verify fails.
				if (newlyCreatedIssue != null){
					Verify.that(newlyCreatedIssue.getInternalId() == result.getInternalKey(), "Expected the newlyCreatedIssue in findAndActivateThread to match the search result.");
					dataCache.addIssueNode(newlyCreatedIssue, node, null);
					return;
				}
				MessageDialog.showMessage(resourceBundle, "The_thread_could_not", "Thread_Not_Found", 0);
    		}
		}
		
		// Activates an issue thread in a project or work package.
    	if (result.getProjectId() != 0 || result.getThreadId() != 0) {
    		// Find the forum node for the project.
    		ForumTopicTree tree = dataCache.issueTree;
    		// The project lookup falls back to the task id, and getThreadId is used below as the
    		// work package id.
    		ForumTreeNode fileNode = dataCache.findNodeInTree(false, tree, result.getProjectId(),nearNode,null);
    		if (fileNode == null) {
    			if (result.getTaskId() != 0){
    				fileNode = dataCache.findNodeInTree(false, tree, result.getTaskId(),nearNode,null);
    			}
    			if (fileNode == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Project1", "Project_Not_Found", 0);
    				return;
    			}
    		}

    		// Set when the node was found directly by the task id, so no child task lookup is needed.
			boolean foundInWP = false;
    		if (result.getThreadId() != 0 || result.getTaskId() != 0) {
    			// Find the forum node for the work package or task.
				if (result.getThreadId() != 0) {
					fileNode = dataCache.findNodeInTree(false, tree, result.getThreadId(),nearNode,null);
				}
				else {
					fileNode = dataCache.findNodeInTree(false, tree, result.getTaskId(),nearNode,null);
					if (fileNode != null) {
						foundInWP = true;
					}
				}    			
    			if (fileNode == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Work_Package1", "Work_Package_Not", 0);
    				return;
    			}
    		}

    		// if the task id differs from the work package id then it must be in a task
			if (result.getTaskId() != 0 && result.getTaskId() != result.getThreadId() && !foundInWP) {
				// Here fileNode is the Parent task node
				fileNode = dataCache.findAndSelectChild(fileNode, false, result.getTaskId(),null);
				if (fileNode == null) {
					MessageDialog.showMessage(resourceBundle, "The_Task_containing1", "Thread_Not_Found", 0);
					return;
				}
			}
	    	
    		ForumTreeNode node=null;
			// issues with status 2 are stored in a dedicated folder
			if (result.getStatus() == 2) {
    			if (fileNode.issuesNode != null) {
    				dataCache.selectNode(fileNode.issuesNode, false);
                    node = tree.findByInternalId(fileNode.issuesNode, result.getInternalKey());
    			}
    		} else {				
	            node = tree.findByInternalId(fileNode, result.getInternalKey());
    		}
           
  
    		if (node != null) {
                dataCache.showNode(node, false);
    		} else { 
    			if (newlyCreatedIssue != null){
	    			Verify.that(newlyCreatedIssue.getInternalId() == result.getInternalKey(), "Expected the newlyCreatedIssue in findAndActivateThread to match the search result.");
    				dataCache.addIssueNode(newlyCreatedIssue, fileNode, null);
    				return;
    			}
                
    	        // After this message the method still falls through and raises the activation
    	        // event.
    	        MessageDialog.showMessage(resourceBundle.getString("The_thread_you"), resourceBundle.getString("Thread_Not_Found"), 0, "dlgSelectedTopicNotFound");
            }
        }

		//Raise an event so that the Issue is activated in Findview
    	Util.getInstance().getEventManager().fireEvent(this, 185);
       
	}	


	/**
	 * Finds and activates a file search result.
	 */
	public void activateFile(ForumFileSearchResult result) {
		activateFileResult(result, false, null);
	}

	/**
	 * Activates a file search result.
	 */
	public void activateFileResult(ForumFileSearchResult result, boolean findCopy, ForumTreeNode nearNode) {
		// Activates a document file that is an organization resource.
		if (result.getOrgId() != 0) {
			// Find the forum node for the organization.
			ForumTopicTree tree = dataCache.documentTree;
			ForumTreeNode node = dataCache.findNodeInTree(true, tree, result.getOrgId(),null,null);
			if (node == null) {
				MessageDialog.showMessage(resourceBundle, "The_organization", "Organization_Not", 0);
				return;
			}

	        // The organization's documents folder is selected before its files are searched.
	        dataCache.selectNode(node.documentsNode, true);

            // scan the organization node for a matching file to the result
            ForumTreeNode docNode = tree.findByWorkPackageId(node, result.getInternalId());
			
            if (docNode != null) {
                dataCache.showNode(docNode, true);
            } else {
                MessageDialog.showMessage(resourceBundle, "The_file_could_not_be", "Thread_Not_Found", 0);
            }
		}

		
		// Activates a document file in a project or work package.
    	if (result.getProjectId() != 0 || result.getWorkPackageId() != 0) {
    		// Find the forum node for the project.
    		ForumTopicTree tree = dataCache.issueTree;
    		// A project node is tried first; when it is missing, the work package id is used as
    		// the starting node.
    		ForumTreeNode fileNode = dataCache.findNodeInTree(true, tree, result.getProjectId(),nearNode,null);
    		if (fileNode == null) {
    			if (result.getWorkPackageId() != 0) {
    				fileNode = dataCache.findNodeInTree(true, tree, result.getWorkPackageId(),nearNode,null);
    			}
	    		if (fileNode == null) {
	    			MessageDialog.showMessage(resourceBundle.getString("The_Project"), resourceBundle.getString("Project_Not_Found"), 0);
	    			return;
	    		}
    		}

			// Set when the node was found directly by the task id, so no child task lookup is needed.
			boolean foundInWP = false;
    		if (result.getWorkPackageId() != 0 || result.getTaskId() != 0) {
    			// Find the forum node for the work package or task.
				if (result.getWorkPackageId() != 0) {
					fileNode = dataCache.findNodeInTree(true, tree, result.getWorkPackageId(),nearNode,null);
				}
				else {
					// a task in no work package stays under the project node when no node has its id
					ForumTreeNode taskNode = dataCache.findNodeInTree(true, tree, result.getTaskId(),nearNode,null);
					if (taskNode != null) {
						fileNode = taskNode;
						foundInWP = true;
					}
				}
    			if (fileNode == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Work_Package", "Work_Package_Not", 0);
    				return;
    			}
    		}
    		
    		// if the task id differs from the work package id then it must be in a task
			if (result.getTaskId() != 0 && result.getTaskId() != result.getWorkPackageId() && !foundInWP) {
				// Here fileNode is the Parent task node
				fileNode = dataCache.findAndSelectChild(fileNode, true, result.getTaskId(),null);
    			if (fileNode == null) {
    				MessageDialog.showMessage(resourceBundle.getString("The_Task_containing"), resourceBundle.getString("Thread_Not_Found"), 0);
    				return;
    			}
			}

	        // The documents folder of the final work package or task node is selected before the
	        // file is looked up within it.
	        dataCache.selectNode(fileNode.documentsNode, true);

    		ForumTreeNode docNode = null;
            docNode = tree.findByWorkPackageId(fileNode, result.getInternalId());

            if (docNode != null) {
                // folders should be expanded
                dataCache.showNode(docNode, true);
            } else {
				MessageDialog.showMessage(resourceBundle, "The_file_you_selected", "Thread_Not_Found", 0, "dlgSelectedFileNotFound");
            }
        }

		//Raise an event so that the file is activated in Findview
    	Util.getInstance().getEventManager().fireEvent(this, 197);
	}

	
	/**
	 * Activates a particular search result.
	 * @param result Post result to activate.
	 */
	public void activatePostInNode(ForumPostSearchResult result, ForumTreeNode nearNode) {

		// Activates this post on top of the currently selected issue thread.
		if (getSelectedThreadNode() != null && (result.getThreadId() == getSelectedThreadNode().getIssue().getInternalId())) {
			activatePost(result, getSelectedThreadNode());
			return;
		}

		// Activates the post of a thread that is an organization resource.
		if (result.orgId != 0) {
			// Find the forum node for the organization.
			ForumTopicTree tree = dataCache.documentTree;
			ForumTreeNode node = dataCache.findNodeInTree(false, tree, result.orgId,null,null);
			if (node == null) {
				MessageDialog.showMessage(resourceBundle, "The_organization2", "Organization_Not", 0);
				return;
			}
			
			ForumTreeNode issueNode = tree.findByInternalId(node, result.getThreadId());
			// A status 2 issue is only shown after its node's issues folder has been selected.
			if ((issueNode != null) && (issueNode.issue.getStatus() == 2)) {
				if (node.issuesNode != null)
					dataCache.selectNode(node.issuesNode, false);
			}
			if (issueNode != null) {
				dataCache.showNode(issueNode, false);
				activatePost(result, issueNode);
			} else {
				MessageDialog.showMessage(resourceBundle, "The_thread_containing", "Thread_Not_Found", 0);
			}
		}

		
		// Activates the post of an issue thread in a project or work package.
    	if (result.projectId != 0 || result.workPackageId != 0) {
    		// Find the forum node for the project.
    		ForumTopicTree tree = dataCache.issueTree;
    		ForumTreeNode fileNode = dataCache.findNodeInTree(false, tree, result.projectId,nearNode,null);
    		if (fileNode == null) {
    			if (result.workPackageId != 0) {
    				fileNode = dataCache.findNodeInTree(false, tree, result.workPackageId,nearNode,null);
    			}
    			
    			if (fileNode == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Project2", "Project_Not_Found", 0);
    				return;
    			}
    		}

    		// Find the forum node for the work package.
    		if (result.workPackageId != 0) {
    			// When a work package id is present it replaces the project node found above.
    			fileNode = dataCache.findNodeInTree(false, tree, result.workPackageId,nearNode,null);

    			if (fileNode == null) {
    				MessageDialog.showMessage(resourceBundle, "The_Work_Package2", "Work_Package_Not", 0);
    				return;
    			}
    		}
    		
    		// Find the issue thread in the work package.
    		ForumTopicTree tree2 = dataCache.issueTree;
    		ForumTreeNode issueNode = tree2.findByInternalId(fileNode, result.getThreadId());

    		// activates this post on top of the currently selected post.
    		if (issueNode != null) {
    			// Status 2 issues live in the issues folder, so that folder is selected first when
    			// it exists.
    			if (issueNode.issue.getStatus() == 2) {
                	if (fileNode.issuesNode != null)
                		dataCache.selectNode(fileNode.issuesNode, false);
               }
    			dataCache.showNode(issueNode, false);
    			activatePost(result, issueNode); 
    		} 
    		else { 
    			// Set when the node was found directly by the task id, so no child task lookup is needed.
				boolean foundInWP = false;
				issueNode = null;
    			// This is used when the post is not directly under the work package. getTaskId and
    			// the taskId field are tried in that order.
    			if (result.getTaskId() != 0 || result.taskId != 0) {
					//If we have task id and/or parent task id, look in task tree
					if (result.getTaskId() != 0) {
						issueNode = dataCache.findNodeInTree(false, tree, result.getTaskId(),nearNode,null);
					}
					else{
						issueNode = dataCache.findNodeInTree(false, tree, result.taskId,nearNode,null);
						
						if (issueNode != null) {
							foundInWP = true;
						}
					}
	        		if (issueNode == null) {
	    	        	MessageDialog.showMessage(resourceBundle, "The_thread_containing", "Thread_Not_Found", 0);
	    	        	return;
	        		}
        		}

    			// A differing taskId field names a child of the node just found. It is skipped
    			// when that node already came from the field itself.
    			if (result.taskId != 0 && result.taskId != result.getTaskId() && !foundInWP) {
    				// Here issueNode is the Parent task node
    				issueNode = dataCache.findAndSelectChild(issueNode,false,result.taskId,null);
    				if (issueNode == null) {
    					MessageDialog.showMessage(resourceBundle, "The_thread_containing", "Thread_Not_Found", 0);
    					return;
    				}
    			}

    			if (issueNode == null) {
    	        	MessageDialog.showMessage(resourceBundle, "The_thread_containing", "Thread_Not_Found", 0);
    	        	return;
    			}
    			
	        // scan the task node for a matching thread to the result
    			ForumTreeNode finalNode = tree2.findByInternalId(issueNode, result.getThreadId());
    			
    			// activates this post on top of the currently selected post.
        		if (finalNode != null) {
        			if (finalNode.issue.getStatus() == 2) {
                    	if (issueNode.issuesNode != null)
                    		dataCache.selectNode(issueNode.issuesNode, false);
                   }
        			dataCache.showNode(finalNode, false);
        			activatePost(result, finalNode);
        		} else {
        	        MessageDialog.showMessage(resourceBundle, "The_thread_containing", "Thread_Not_Found", 0);
        		}
        		
        	}
    	}
	}
	
	/**
	 * Finds and activates an issue for processing and approval.
	 * @param projectId ID of project that contains the work package.
	 * @param workPackageId ID of work package that owns the issue's task.
	 * @param taskId object key of task that owns the issue.
	 * @param issueId ID of the issue to find, or -1 for the first issue.
	 */
	public void activateIssue(long projectId, long workPackageId, long taskId, long issueId) {
		ForumTopicTree tree = dataCache.issueTree;
		
		// Gets the project topic node.
		ForumTreeNode topicNode = dataCache.findNodeInTree(false, tree, projectId,null,null);
		// This is true when the project lookup failed but the work package node was found, so the
		// work package lookup below is not repeated.
		boolean haveNodeAlready = false;
		
		if (topicNode == null) {
			if (workPackageId != 0) {
				topicNode = dataCache.findNodeInTree(false, tree, workPackageId,null,null);
			}
			if (topicNode == null) {
				MessageDialog.showMessage(resourceBundle, "The_Project1", "Project_Not_Found", 0);
				return;
			}
			haveNodeAlready = true;
		}
		
		if ((workPackageId != 0) && (!haveNodeAlready)) {
			topicNode = dataCache.findNodeInTree(false, tree, workPackageId,null,null);
			if (topicNode == null) {
				MessageDialog.showMessage(resourceBundle, "The_Work_Package1", "Work_Package_Not", 0);
				return;
			}
		}
		
		// A non-zero taskId narrows the node to that child task. Its lookup uses the project or
		// work package node as the parent.
		if (taskId != 0) {
			
			topicNode = dataCache.findAndSelectChild(topicNode, false, taskId,null);
			if (topicNode == null) {
				MessageDialog.showMessage(resourceBundle, "The_task_containing_the_issue", "Task_not_found", 0);
				return;
			}

		}
		
		ForumTreeNode node = null;

		// issues in a project or task are stored in a dedicated folder
		if (topicNode.issuesNode != null) {
			dataCache.selectNode(topicNode.issuesNode, false);
			
			// An issueId of -1 skips the scan. An id that matches no child also falls back to the
			// folder's first child.
			if (issueId != -1) {
				for (Enumeration e = topicNode.issuesNode.children(); e.hasMoreElements();) { 
					ForumTreeNode n = (ForumTreeNode) e.nextElement();
					if (n.issue.getInternalId()==issueId) {
						node = n;
						break;
					}
				}
			}
			if (node==null) 
				node = (ForumTreeNode)topicNode.issuesNode.getFirstChild();
		}
        
		if (node != null) {
			dataCache.showNode(node, false);
	    	// The activation event is raised only when an issue node was shown.
	    	Util.getInstance().getEventManager().fireEvent(this, 185);
		} else {
			MessageDialog.showMessage(resourceBundle, "No_issues_could_be_found_for", "No_issues_found", 0);
		}
	}	
}
