/*
 * Static helpers that run the collaboration subsystem's database work on WorkerThreadManager
 * workers: loading issues, files, posts, file versions and search fragments; saving, updating and
 * deleting objects; and locking and unlocking threads and files. Each worker builds a WHERE
 * criteria string from column full names, runs one remote select or save session, and puts rows,
 * error lists or a caught Throwable into a DBWorkerStatus. The calling side converts that status
 * into a CollaborationDatabaseOperationResult, in which success is set only on cancellation and
 * changed marks concurrency errors or a failure. The tree helpers build on loadFiles and
 * loadTopics to refill ForumTreeNode branches and keep the sandbox's file and issue hashes in step
 * with the tree. The attachment helpers save a file in segments, remove segments and plaintext
 * fragments, and drop attachment links from cached lists.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ForumFileHash;
import com.selsaza.psnext.framework.IssueHash;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.SandboxEvent;

/**
 * Common database-related functions for the collaboration subsystem. All methods
 * are static.
 */
public class CollaborationUtilities
{
	/**
	 * Shared by every method and both nested worker classes for status-bar texts, dialog texts and
	 * notices; it is public, static and not final, so whatever value it holds when a key is looked
	 * up is the one used.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.CollaborationUtilities");

	/**
	 * Read and populate the issues and/or documents belonging to the given
	 * node. If the node is a project, then only issues and/or documents of
	 * type: "project level" are included. If the node is a WBS task, then only
	 * issues and/or documents belonging to that task are included.
	 * 
	 * @param documents
	 *            true for documents, and false for issues.
	 * @param treeNode
	 *            the node to populate.
	 * @param suppressDummy
	 *            suppresses adding a dummy node for files and issues with
	 *            posts.
	 * @param tree
	 *            The tree containing the node.
	 */
	public static void populateTreeNode(boolean documents, ForumTreeNode treeNode, boolean suppressDummy,
			ForumTopicTree tree)
	{
		// Passes null for both selections, so the branch is always cleared and fully reloaded,
		// with no entry kept back from the previous contents.
		populateTreeNodeWithSelection(documents, treeNode, suppressDummy, null, null, tree);
	}

	/**
	 * Refills either the documents branch or the issues branch of treeNode, never both in one
	 * call. When a selected file, or a selected issue of kind 2, is given, the branch's first
	 * child is removed and the selected node is queued in the pending list, the branch and hash
	 * are kept, and the selected entry is skipped in the reload. Otherwise the branch reference is
	 * set to null and the node's entries are removed from the sandbox hash before the reload.
	 * Every Throwable is reported through ErrorProcessing.report, and the tree can then be left
	 * partly filled.
	 */
	public static void populateTreeNodeWithSelection(boolean documents, ForumTreeNode treeNode,
			boolean suppressDummy, ForumTreeNode selectedFile, ForumTreeNode selectedIssue, ForumTopicTree tree)
	{
	    // The whole body sits in one try block, so a failure from the loaders, the hashes or the
	    // tree calls stops population at that point without reaching the caller.
	    try
	    {
            // Only project, work package, organization and task nodes carry document or issue
            // branches; any other node returns with its branches and the hashes untouched.
            if (!treeNode.isProject && !treeNode.isWorkPackage && !treeNode.isOrganization && !treeNode.isTask)
            {
                // Not a candidate to display documents or issues.
                return;
            }

            ForumTreeNode node = treeNode;

            // The access level is asked for the branch being filled; at 0 or below nothing is
            // loaded or cleared, so an existing branch keeps its old children.
            if (node.getAccessLevel(documents) > 0)
            {
                java.util.List list = null;
                // The sandbox is fetched once and supplies both the file hash here and the issue
                // hash in the issues branch below.
                Sandbox sb = Util.getSandbox();
                ForumFileHash hash = sb.getForumFileHash();

                if (documents)
                {
                    // Populate the documents node.
                    if (list == null)
                    {
                        // loadFiles runs its own worker. Its data is null after a cancel; after
                        // concurrency errors or a failure it can still hold rows, but
                        // loadReferences was not called on them.
                        list = (java.util.List) (loadFiles(node).data);
                    }

                    if (list == null)
                    {
                        // With an empty list the loop adds nothing, but the clearing below still
                        // runs, so a cancelled load leaves an emptied branch when no file is
                        // selected.
                        list = new ArrayList();
                    }

                    // Repopulate the file model.
                    java.util.Iterator it = list.iterator();

                    boolean populate = true;
                    // Keeping a selected file: the first child of the documents branch is dropped
                    // and the selected node is queued in pendingDocuments, and populate turns
                    // false so the branch and the hash entries survive the reload.
                    if (selectedFile != null)
                    {
                        node.documentsNode.remove(0);
                        node.documentsNode.pendingDocuments.add(selectedFile);
                        populate = false;
                    }

                    if (populate)
                    {
                        // On a full reload the branch reference is dropped, so the files re-added
                        // through addDocument below are the branch's only contents.
                        node.documentsNode = null;

                        // Exactly one owner key is cleared, tested in the order task, project,
                        // organization; a node that has a task clears only that task's files even
                        // when it also has a project.
                        if (node.task != null)
                        {
                            hash.removeTaskFiles(node.task);
                        }
                        else if (node.project != null)
                        {
                            hash.removeProjectFiles(node.project);
                        }
                        else if (node.organization != null)
                        {
                            hash.removeOrganizationFiles(node.organization);
                        }
                    }

                    while (it.hasNext())
                    {
                        // loadFiles returns ForumFile rows, so every element of the list is cast
                        // directly.
                        ForumFile file = (ForumFile) it.next();

                        // add the file to the root, "Documents", folder

                        // If this is the one just selected, don't reinsert it.
                        if (selectedFile == null || (selectedFile.file.getFileId() != file.getFileId()))
                        {
                            // Files are matched by id, so the selected file already queued in
                            // pendingDocuments is not added a second time; with no selection every
                            // file is added.
                            ForumTreeNode fileNode = new ForumTreeNode();
                            fileNode.file = file;
                            // File nodes get nodeKind 1, while issue nodes in the branch below get
                            // nodeKind 0.
                            fileNode.nodeKind = 1;

                            node.addDocument(fileNode, tree);

                            // Each file that enters the tree also enters the sandbox file hash,
                            // which keeps the hash in step with the entries just cleared above.
                            hash.addFile(file);
                            // If there are posts, then add a dummy node.
                            if (fileNode.file.getFlags() > 0 && !suppressDummy)
                            {
                                // getFlags() is treated as a post count here; loadPostMessages
                                // sets it to the number of posts loaded. A file with posts gets a
                                // placeholder child with isPost set at the end of its children,
                                // and the file node is disabled and unflagged; suppressDummy skips
                                // this.
                                ForumTreeNode dumNode = new ForumTreeNode();
                                dumNode.isPost = true;
                                fileNode.setEnabled(false);
                                tree.insertIfVisible(dumNode, fileNode, fileNode.getChildCount());
                                fileNode.setFlagged(false);
                            }
                        }
                    }

                    // Resort the documents subtree.
                    node.populateDocuments(tree);
                }
                else
                {
                    // Unlike the documents branch, a selected issue is kept only when its kind is
                    // 2; any other selected issue leads to a full reload in which it is reinserted
                    // like the rest.
                    boolean repopulateIssues = true;
                    if (selectedIssue != null && selectedIssue.issue.getKind() == 2 /* LOCAL_ISSUE */)
                    {
                        // Keep the previously selected local issue in the tree.
                        node.issuesNode.remove(0);
                        // The selected issue is queued in pendingIssues after the first child is
                        // removed, which mirrors the pendingDocuments step for files.
                        node.issuesNode.pendingIssues.add(selectedIssue);
                        repopulateIssues = false;
                    }

                    // Now find all the issues.

                    IssueHash issueHash = sb.getIssueHash();
                    // A full reload clears the branch and removes one owner's issues from the
                    // issue hash, tested in the same task, project, organization order as for
                    // files.
                    if (repopulateIssues)
                    {
                        node.issuesNode = null;

                        if (node.task != null)
                        {
                            issueHash.removeTaskIssues(node.task);
                        }
                        else if (node.project != null)
                        {
                            issueHash.removeProjectIssues(node.project);
                        }
                        else if (node.organization != null)
                        {
                            issueHash.removeOrganizationIssues(node.organization);
                        }
                    }

                    java.util.List topicList = null;
                    if (topicList == null)
                    {
                        // loadTopics resolves references on each issue only when no error or
                        // failure occurred; its data is null after a cancel, which the next test
                        // turns into an empty list.
                        topicList = (ArrayList) loadTopics(node).data;
                    }

                    if (topicList == null)
                    {
                        topicList = new ArrayList();
                    }

                    // add all the issues to the root of the Issues subtree

                    java.util.Iterator it = topicList.iterator();
                    // Topics arrive ordered by internal id, highest first, because of the ORDER BY
                    // clause in loadTopics.
                    while (it.hasNext())
                    {
                        IssueObject issue = (IssueObject) it.next();
                        // If this is the one just selected, don't reinsert it.
                        if (selectedIssue == null || repopulateIssues || selectedIssue.issue.getThreadKey() != issue.getThreadKey())
                        {
                            // When repopulateIssues is true the selected issue is inserted again,
                            // because the branch was cleared; only a kept local issue is skipped,
                            // matched by thread key.
                            ForumTreeNode issueNode = new ForumTreeNode();
                            issueNode.issue = issue;
                            issueNode.nodeKind = 0;

                            // Only kind-2 issues go through addIssue and into the issue hash;
                            // every other issue is placed with insertSorted and is not added to
                            // the hash.
                            if (issue.getKind() == 2 /* LOCAL_ISSUE */)
                            {
                                // It's a local issue.
                                node.addIssue(issueNode, tree);
                                issueHash.addIssue(issue);
                            }
                            else
                            {
                                node.insertSorted(tree, issueNode);
                            }

                            // If there are posts, then add a dummy node.
                            if (issue.getPostCount() > 0 && !suppressDummy)
                            {
                                // Placeholder child for an issue whose post count is above 0, as
                                // for files; loadIssuePosts keeps that count equal to the number
                                // of posts it loaded.
                                ForumTreeNode dumNode = new ForumTreeNode();
                                dumNode.isPost = true;
                                issueNode.setEnabled(false);
                                tree.insertIfVisible(dumNode, issueNode, issueNode.getChildCount());
                                issueNode.setFlagged(false);
                            }
                        }
                    }

                    // Resort the issues subtree.
                    node.populateIssues(tree);
                }
            }
        }
        catch (Throwable t)
        {
            // The error is reported and the method returns normally, so callers cannot tell a
            // failed population from a finished one.
            ErrorProcessing.report(t);
        }
    }

    /**
     * Reloads a file node's messages from the posts whose thread id equals the file's id, which is
     * how files and their posts are linked in loadPostsByIssue. The file's flags are set to the
     * number of posts, the existing message list is cleared or a new one created, each post is
     * wrapped in a ForumMessage, and the unread count is recomputed.
     */
    public static void loadPostMessages(ForumTreeNode fileNode)
    {
        // Populate this file's messages model.

        try
        {
            // Load all the posts.
            ArrayList postList = (ArrayList) loadPostsByIssue(fileNode.file.getFileId()).data;

            // A cancelled load gives null data; it becomes an empty list, so the flags drop to 0
            // and the message list is cleared. For example, a file with 3 cached messages then
            // shows 0 and loses its placeholder rule.
            if (postList == null)
            {
                postList = new ArrayList();
            }

            // Update the file object to reflect the correct number of posts.
            fileNode.file.setFlags(postList.size());

            // An existing list object is cleared rather than replaced, so any other holder of that
            // list sees the new contents.
            if (fileNode.messages_list == null)
            {
                fileNode.messages_list = new LinkedNodeList();
            }
            else
            {
                fileNode.messages_list.clear();
            }

            java.util.Iterator it = postList.iterator();
            while (it.hasNext())
            {
                ForumPost savePost = (ForumPost) it.next();
                // Each post is wrapped in a new ForumMessage, so no message objects from the
                // earlier contents are kept.
                ForumMessage fileMess = new ForumMessage(savePost);

                // Append in query order.
                fileNode.messages_list.add(fileNode.messages_list.size(), fileMess);
            }

            // Run after the list is complete, so the unread count covers every reloaded message.
            fileNode.countUnreadPosts();
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Same steps as loadPostMessages, but keyed by the issue's thread key, storing the post count
     * on the issue and refreshing the node label instead of counting unread posts.
     */
    public static void loadIssuePosts(ForumTreeNode issueNode)
    {
        // Populate issue's messages model.
        try
        {
            // Load all the posts.
            ArrayList postList = (ArrayList) loadPostsByIssue(issueNode.issue.getThreadKey()).data;

            if (postList == null)
            {
                postList = new ArrayList();
            }

            // Update the issue object to reflect the correct number of posts.
            issueNode.issue.setPostCount(postList.size());

            // The count set just above is what the dummy-node rule in
            // populateTreeNodeWithSelection reads through getPostCount.
            if (issueNode.messages_list == null)
            {
                issueNode.messages_list = new LinkedNodeList();
            }
            else
            {
                issueNode.messages_list.clear();
            }

            java.util.Iterator it = postList.iterator();
            while (it.hasNext())
            {
                ForumPost savePost = (ForumPost) it.next();
                // Posts come ordered by postDate from loadPostsByIssue, and appending at the
                // current size keeps that order in the message list.
                ForumMessage issueMess = new ForumMessage(savePost);

                // Append in query order.
                issueNode.messages_list.add(issueNode.messages_list.size(), issueMess);
            }

            // The label is refreshed last, after both the post count and the message list hold the
            // new values.
            issueNode.updateLabel();
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }

	/**
	 * Saves a SINGLE object in a worker thread with a timeout setting.
	 *
	 * @param obj
	 *            the PersistentObject to be saved.
	 * @param statusMessage
	 *            message to display in the status bar.
	 * @param timeout
	 *            timeout for the worker, or -1 for the default.
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult saveObjectWithTimeout(PersistentObject obj, String statusMessage, int timeout)
	{
		// A single object is wrapped in a one-element array, so it goes through the same session
		// code as a batch.
		return saveObjectsWithTimeout(new PersistentObject[] { obj }, statusMessage, timeout);
	}

	/**
	 * Save an object with the default timeout.
	 *
	 * @param obj
	 *            SINGLE object to be saved.
	 *
	 * @param message
	 *            String used for status message.
	 *
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult saveObject(PersistentObject obj, String message)
	{
		// -1 makes saveObjectsWithTimeout use 10000 as the worker timeout.
		return saveObjectWithTimeout(obj, message, -1);
	}

	/**
	 * Save an array of objects with the default timeout.
	 *
	 * @param objs
	 *            PersistentObjects to be saved.
	 *
	 * @param message
	 *            String used for status message.
	 *
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult saveObjects(PersistentObject[] objs, String message)
	{
		// Same default timeout path as saveObject, for an array of objects.
		return saveObjectsWithTimeout(objs, message, -1);
	}

	/**
	 * Saves a list of objects with the default timeout.
	 * 
	 * @param objs
	 *            the objects to be saved.
	 * 
	 * @param message
	 *            the message to be used for the status message.
	 * 
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult saveObjectList(java.util.List objs, String message)
	{
		// Lists go to saveObjectListWithTimeout, which calls remoteStateUpdate instead of
		// remoteInsert on each element.
		return saveObjectListWithTimeout(objs, message, -1);
	}

	/**
	 * Inserts the PersistentObject objs.
	 * 
	 * @param objs
	 *            the array of PersistentObject objects to save.
	 * @param statusMessage
	 *            the message to be used for the status message.
	 * @param timeout0
	 *            timeout for the worker; -1 means 10000.
	 * 
	 * @return database operation result.
	 */
	private static CollaborationDatabaseOperationResult saveObjectsWithTimeout(PersistentObject[] objs,
			String statusMessage, final int timeout0)
	{
		// Only -1 is mapped to the default: 0, other negative values and the 1 passed by
		// saveAttachment are given to the worker unchanged.
		final int timeout = (timeout0 == -1) ? 10000 : timeout0;

		// These finals feed the manager constructor; doWork reads them back through getFirstParam
		// and getSecondParam rather than from the enclosing variables.
		final String statusMessage0 = statusMessage;
		Object parameter1 = null;
		final PersistentObject[] objs0 = objs;

		// A new result starts with its default field values; the branches below set success on
		// cancel and changed on errors or a failure.
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(timeout, objs0, statusMessage0, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
                    // Extract the parameters.
                    PersistentObject[] list =(PersistentObject[]) manager_in.getFirstParam();
                    // The status message given by the caller is the second worker parameter and is
                    // shown while the save runs.
                    String message = (String) manager_in.getSecondParam();
                    
					// Set the status message.
					manager_in.setStatusMessage(message);

                    List attributeList = null;
 
                    // usePSQLExpressions is always false here and is passed unchanged to
                    // beginRemoteSave.
                    boolean usePSQLExpressions = false;
                    // The attribute list is chosen once from the first element: an IssueObject
                    // gets the issue field definitions, a ForumFile gets the file field
                    // definitions, and any other type gets null. The same list is used for every
                    // element, so an array is expected to hold one type.
                    if (list[0] instanceof FieldDataProvider)
                    {
                        // provide custom field definition list for Issue objects
                        if (! (((FieldDataProvider)list[0]) instanceof IssueObject ))
                        {
                            if (list[0] instanceof ForumFile)
                            {
                                attributeList = Util.getSandbox().getFileFieldDefinitions().getAttributeList();
                            }
                        }
                        else
                        {
                            attributeList = Util.getSandbox().getIssueFieldDefinitions().getAttributeList();
                        }
                    }

					// Generically save the objects.
                    PersistentObject.RemoteSaveSession session = list[0].beginRemoteSave(Client.getSession(), Client.getDBReqHeader(),
                                                                        usePSQLExpressions, attributeList);
					// One session is opened on the first element, every element is inserted into
					// it in array order, and the first element closes it; begin, insert and end
					// must stay in this order, because the errors only come back from
					// endRemoteSave.
					for (int c = 0; c < list.length; c++)
					{
                        list[c].remoteInsert(session, attributeList);
					}

                    // The error list returned when the session ends becomes status.errors; an
                    // empty list means the insert went through without concurrency errors.
                    status.errors = list[0].endRemoteSave(session);
                }
				catch (Throwable t)
				{
					// A failure part way through leaves status.errors null, because the session
					// never reaches endRemoteSave.
					status.failure = t;
				}

				return status;
			}
		};

		// The result is read right after this call returns, so this method relies on the worker
		// having finished or been cancelled by then.
		manager.executeDefault();

		// This placeholder status is replaced on the non-cancelled path, where the worker's own
		// DBWorkerStatus is read.
		DBWorkerStatus status = new DBWorkerStatus();

		// A cancelled worker shows no dialog and sets success to true with changed false; callers
		// such as saveAttachment and deleteAttachments read success as an interruption.
		if (manager.isCancelled())
		{
			result.success = true;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			// A non-empty error list shows the concurrency warning with the modified-data text and
			// marks the result changed. For example, one stale record gives success false and
			// changed true.
			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    // FIXME: The string "The data to update has been modified" is duplicated in the code.
                    // Should use only one copy.
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), resourceBundle.getString("The_data_to_update_has_been_modified"), "", status.errors);
                    result.changed = true;
                }
            }

			// A failure is reported and also marks changed, so errors and a failure both end in
			// the same flag.
			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		return result;
	}

	/**
	 * Updates the state of the PersistentObject objs.
	 * 
	 * @param objs
	 *            list of PersistentObject objects to save.
	 * @param statusMessage
	 *            Message to show in status bar
	 * @param timeout0
	 *            timeout for the worker; -1 means 10000.
	 * 
	 * @return database operation result.
	 */
	private static CollaborationDatabaseOperationResult saveObjectListWithTimeout(final java.util.List objs,
			String statusMessage, final int timeout0)
	{
		// Same -1 to 10000 mapping as saveObjectsWithTimeout; the list itself is already final and
		// passed to the worker as is.
		final int timeout = (timeout0 == -1) ? 10000 : timeout0;

		final String statusMessage0 = statusMessage;
		Object parameter1 = null;

		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		// The list is the first worker parameter and the status text the second; the third stays
		// null.
		WorkerThreadManager manager = new WorkerThreadManager(timeout, objs, statusMessage0, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					java.util.List list = (java.util.List) manager_in.getFirstParam();
					String message = (String) manager_in.getSecondParam();

					// Set the status message.
					manager_in.setStatusMessage(message);

					// Now generically save the objects.

                    List attributeList = null;
 
                    // Get first item from list.
                    PersistentObject obj = (PersistentObject) list.get(0);
                    
                    boolean usePSQLExpressions = false;
                    if (obj instanceof FieldDataProvider)
                    {
                        // provide custom field definition list for Issue objects
                        if (! (((FieldDataProvider)obj) instanceof IssueObject ))
                        {
                            if (obj instanceof ForumFile)
                            {
                                attributeList = Util.getSandbox().getFileFieldDefinitions().getAttributeList();
                            }
                        }
                        else
                        {
                            attributeList = Util.getSandbox().getIssueFieldDefinitions().getAttributeList();
                        }
                    }

                    PersistentObject.RemoteSaveSession session = obj.beginRemoteSave(Client.getSession(), Client.getDBReqHeader(),
                                                                    usePSQLExpressions, attributeList);
                    // Each element, including the first, gets remoteStateUpdate in list order on
                    // the one shared session before obj ends it.
                    for (java.util.Iterator it = list.iterator(); it.hasNext();)
                    {
                        PersistentObject item = (PersistentObject) it.next();
                        item.remoteStateUpdate(session, attributeList);
                    }
					
					// endRemoteSave is called on the same element that began the session, and its
					// error list is checked on the calling side.
					status.errors = obj.endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		// Cancel, warning and failure handling match saveObjectsWithTimeout, including the
		// modified-data text in the warning dialog.
		if (manager.isCancelled())
		{
			result.success = true;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), resourceBundle.getString("The_data_to_update_has_been_modified"), "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		return result;
	}

	/**
	 * Updates the PersistentObject objs, including file data.
	 * 
	 * @param objects
	 *            array of PersistentObject objects to save.
	 * @param statusMessage
	 *            Message to show in status bar
	 * 
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult updateObjects(PersistentObject[] objects, String statusMessage)
	{
		// Passes true for includeFileData, so the update session is opened with file data;
		// updateFile reaches this path too.
		return updateObjectsInternal(objects, statusMessage, true);
	}

	/**
	 * Updates the PersistentObject objs.
	 * 
	 * @param objects
	 *            array of PersistentObject objects to save.
	 * @param statusMessage
	 *            Message to show in status bar
	 * @param includeFileData
	 *            passed on to the save session.
	 * 
	 * @return database operation result.
	 */
	private static CollaborationDatabaseOperationResult updateObjectsInternal(final PersistentObject[] objects,
			String statusMessage, boolean includeFileData)
	{

		// The include flag is boxed as the third worker parameter because the worker receives its
		// inputs as objects.
		final String statusMessage0 = statusMessage;
		Object parameter1 = null;

		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		final Boolean bool1 = new Boolean(includeFileData);

		// Update workers always get timeout 10000; there is no timeout argument on this path.
		WorkerThreadManager manager = new WorkerThreadManager(10000, objects, statusMessage0, bool1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
                    PersistentObject[] list = (PersistentObject[]) manager_in.getFirstParam();
                    String message = (String) manager_in.getSecondParam();
					// The boxed flag is read back as the third parameter and unboxed for the
					// five-argument beginRemoteSave.
					Boolean saveFiles = (Boolean) manager_in.getThirdParam();

					// Set the status message.
					manager_in.setStatusMessage(message);

					// Generically update the objects.
                    List attributeList = null;
 
                    boolean usePSQLExpressions = false;
                    // Same first-element choice of attribute list as the save methods.
                    if (list[0] instanceof FieldDataProvider)
                    {
                        // provide custom field definition list for Issue objects
                        if (! (((FieldDataProvider)list[0]) instanceof IssueObject ))
                        {
                            if (list[0] instanceof ForumFile)
                            {
                                attributeList = Util.getSandbox().getFileFieldDefinitions().getAttributeList();
                            }
                        }
                        else
                        {
                            attributeList = Util.getSandbox().getIssueFieldDefinitions().getAttributeList();
                        }
                    }

                    // This beginRemoteSave overload also takes the saveFiles flag, which the
                    // insert and state-update paths do not pass.
                    PersistentObject.RemoteSaveSession session = list[0].beginRemoteSave(Client.getSession(), Client.getDBReqHeader(),
                        usePSQLExpressions, saveFiles.booleanValue(), attributeList);
					// Every array element gets remoteUpdate on the shared session, and the first
					// element ends it.
					for (int c = 0; c < list.length; c++)
						list[c].remoteUpdate(session, attributeList);
					status.errors = list[0].endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		// Result handling matches the save methods: cancel gives success, non-empty errors show
		// the modified-data warning and set changed, and a failure is reported and sets changed.
		if (manager.isCancelled())
		{
			result.success = true;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), resourceBundle.getString("The_data_to_update_has_been_modified"), "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		return result;
	}

	/**
	 * Updates a list of objects in the database.
	 * 
	 * @param objects
	 *            List of objects to be saved.
	 * 
	 * @param statusMessage
	 *            String used for status message.
	 * 
	 * @param includeFileData
	 *            passed on to the save session.
	 * 
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult updateObjectList(java.util.List objects, String statusMessage,
			boolean includeFileData)
	{
		// The list counterpart of updateObjectsInternal, with the same fixed timeout of 10000 and
		// the include flag as the third worker parameter.
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		final Boolean bool1 = new Boolean(includeFileData);

		WorkerThreadManager manager = new WorkerThreadManager(10000, objects, statusMessage, bool1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					java.util.List list = (java.util.List) manager_in.getFirstParam();
					String message = (String) manager_in.getSecondParam();
					Boolean saveFiles = (Boolean) manager_in.getThirdParam();

					// Set the status message.
					manager_in.setStatusMessage(message);

					// Generically update the objects.
                    List attributeList = null;
 
                    boolean usePSQLExpressions = false;
                    // The first list element decides the attribute list, opens the session and
                    // closes it; every element, including it, is updated with remoteUpdate.
                    PersistentObject obj = (PersistentObject) list.get(0);
                    if (obj instanceof FieldDataProvider)
                    {
                        // provide custom field definition list for Issue objects
                        if (! (obj instanceof IssueObject ))
                        {
                            if (obj instanceof ForumFile)
                            {
                                attributeList = Util.getSandbox().getFileFieldDefinitions().getAttributeList();
                            }
                        }
                        else
                        {
                            attributeList = Util.getSandbox().getIssueFieldDefinitions().getAttributeList();
                        }
                    }

                    // saveFiles controls the file-data part of the session exactly as in
                    // updateObjectsInternal.
                    PersistentObject.RemoteSaveSession session = obj.beginRemoteSave(Client.getSession(), Client.getDBReqHeader(),
                        usePSQLExpressions, saveFiles.booleanValue(), attributeList);
					for (java.util.Iterator it = list.iterator(); it.hasNext();)
					{
						PersistentObject item = (PersistentObject) it.next();
						item.remoteUpdate(session, attributeList);
					}
					status.errors = obj.endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		// Same cancel, warning and failure mapping as the other update and save methods.
		if (manager.isCancelled())
		{
			result.success = true;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), resourceBundle.getString("The_data_to_update_has_been_modified"), "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		return result;
	}

	/**
	 * Updates the PersistentObject files.
	 * 
	 * @param fo
	 *            a file to save.
	 * @param statusMessage
	 *            String used for status message.
	 * 
	 * @return Database operation result.
	 */
	public static CollaborationDatabaseOperationResult updateFile(ForumFile fo, String statusMessage)
	{
		// Goes through updateObjects, so the single file is updated with includeFileData true and
		// the fixed timeout.
		return updateObjects(new PersistentObject[] { fo }, statusMessage);
	}

	/**
	 * Loads search fragments through the ForumPostFragmentReader class, matching the post id
	 * column when a post is given and otherwise the thread id column against the issue's thread
	 * key. With both arguments null, the call on the null issue throws inside the worker and is
	 * reported as a failure. The data is copied into the result even when errors set changed;
	 * after a cancel it is null.
	 */
	public static CollaborationDatabaseOperationResult loadSearchFragments(final ForumPost searchPost, final IssueObject searchIssue)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, searchPost, searchIssue, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					final ForumPost post = (ForumPost) manager_in.getFirstParam();
					final IssueObject issue = (IssueObject) manager_in.getSecondParam();

					// Every search-fragment loader shows this same status text while its select
					// runs.
					manager_in.setStatusMessage(resourceBundle.getString("Analyzing_search_table_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();
					String criteria = "";
					if (post != null)
					{
						// Example: a post with id 42 gives "WHERE " then the post id column's full
						// name, " = 42"; the post takes precedence even when an issue is also
						// passed.
						criteria = "WHERE " + ForumSearchTable.postIdCol.getFullName(metaData) + " = "
								+ Long.toString(post.getPostId());
					}
					else
					{
						criteria = "WHERE " + ForumSearchTable.threadIdCol.getFullName(metaData) + " = "
								+ Long.toString(issue.getThreadKey());
					}

					// The rows are read with getRemoteSelectList before endRemoteSelect, which
					// closes the select and returns its error list.
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumPostFragmentReader", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			// The cancel branch returns before data is copied, so the caller sees success true and
			// null data.
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    // Load warnings pass empty texts, unlike the save, update and delete warnings,
                    // which pass a bundle message.
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		// Data is copied on both the clean and the error path; callers must check changed before
		// trusting it.
		result.data = status.data;

		return result;
	}

	/**
	 * File fragments are matched on the same thread id column that issue fragments use, with the
	 * file id as the value, through the same ForumPostFragmentReader class.
	 */
	public static CollaborationDatabaseOperationResult loadFileSearchFragments(final ForumFile searchFile)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, searchFile,
				parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					final ForumFile file = (ForumFile) manager_in.getFirstParam();

					// Only the first worker parameter is used; the second and third are null.
					manager_in.setStatusMessage(resourceBundle.getString("Analyzing_search_table_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();
					String criteria = "WHERE " + ForumSearchTable.threadIdCol.getFullName(metaData) + " = "
							+ Long.toString(file.getFileId());
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumPostFragmentReader", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;

		return result;
	}

	/**
	 * Loads plaintext fragments through the FilePlaintextFragmentReader class by matching the
	 * binary file id column of the file search table. deleteAttachments calls it with an
	 * attachment key to find the fragments it then deletes.
	 */
	public static CollaborationDatabaseOperationResult loadFileFragments(long fileId)
	{
		Object parameter1 = null;
		// The id is boxed so it can travel as a worker parameter and is unboxed again inside
		// doWork.
		final Long fileId0 = new Long(fileId);

		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, fileId0, parameter1,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					long id = ((Long) manager_in.getFirstParam()).longValue();

					manager_in.setStatusMessage(resourceBundle.getString("Analyzing_search_table_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();
					// Example: fileId 9 gives "WHERE " then the binary file id column's full name,
					// " = 9", with no ordering.
					String criteria = "WHERE " + FileSearchTable.binaryFileId.getFullName(metaData) + " = "
							+ Long.toString(id);
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.FilePlaintextFragmentReader", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		// As in the other loaders, data is copied even when errors or a failure set changed.
		result.data = status.data;

		return result;
	}

	/**
	 * Unlocks a thread in a save session opened on the thread itself with usePSQLExpressions false
	 * and no attribute list. Returns true unless the worker failed: concurrency errors are shown
	 * but do not change the return value. A cancel returns false before the local lock reset, so
	 * in that case the in-memory lock value is left as it was.
	 */
	public static boolean unlockThread(BasicForumThread searchObject)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, searchObject,
				parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{

					BasicForumThread thread = null;

					// Extract the parameters.
					thread = (BasicForumThread) manager_in.getFirstParam();

					// The unlock status text is shown for as long as the worker runs.
					manager_in.setStatusMessage(resourceBundle.getString("Attempting_to_unlock_issue_"));

					// Begin, remoteUnlock and end run in this order on the same session; the
					// unlock's errors only come back from endRemoteSave.
					PersistentObject.RemoteSaveSession session = thread.beginRemoteSave(Client.getSession(), Client.getDBReqHeader(), false, null);
					thread.remoteUnlock(session);
					status.errors = thread.endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			// A cancelled unlock returns here, so the local reset after the result handling is not
			// reached on this path.
			return false;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			// changed starts false here and only a failure sets it, which is why a non-empty error
			// list still gives a true return.
			result.changed = false;

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;

		// Mark the thread as unlocked locally whatever the outcome.
		searchObject.setInternalLock(0L);

		// Returns true when no failure was reported; for example, a worker that returned two
		// concurrency errors and no failure still gives true.
		return !result.changed;
	}

	/**
	 * Locks an issue thread with two selects in one worker. The first reads through LockableThread
	 * with the check criteria and the true flag, and its rows are discarded; only its errors are
	 * kept. The second reads the thread as a ForumThread joined to the person table, and at most
	 * one row is accepted. Concurrency errors set changed without a dialog, and the first row is
	 * returned whenever one was read, even if changed is set; a cancel returns null.
	 */
	public static ForumThread lockForumThread(ForumThread searchObject)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, searchObject,
				parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				DBMetaData metaData = Client.getDatabase().getMetaData();
				try
				{
					ForumThread thread = null;

					// Extract the parameters.
					thread = (ForumThread) manager_in.getFirstParam();

					// The lock status text names the issue, and the same key is used for every
					// thread lock.
					manager_in.setStatusMessage(resourceBundle.getString("Attempting_to_lock_issue_"));

					// Example: thread key 7 gives "WHERE (" then the internal id column, " = 7 AND
					// ", the resource id column, " = ", the person table's internal id column and
					// ")", which joins each row to the person table.
					String criteria = "WHERE (" + ForumThreadTable.internalId.getFullName(metaData)
							+ " = " + Long.toString(thread.getThreadKey()) + " AND "
							+ ForumThreadTable.resourceId.getFullName(metaData) + " = "
							+ PersonTable.internalId.getFullName(metaData) + ")";

					// The check criteria matches only the internal id, with no person join, and is
					// the one passed to the LockableThread select.
					String check = "WHERE (" + ForumThreadTable.internalId.getFullName(metaData) + " = "
							+ Long.toString(thread.getThreadKey()) + ")";

					java.util.List list = null;
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.LockableThread", check, true, list);
					// Rows from the first select are read and thrown away; only the errors from
					// ending that select are kept.
					PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

					conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client.getDBReqHeader(),
							"com.selsaza.psnext.collaboration.ForumThread", criteria, false, list);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);

					// Verify.check fails when more than one row comes back for one thread key; the
					// worker's catch turns that into status.failure.
					Verify.check(((ArrayList) status.data).size() <= 1,
							"Error in ForumMasterPanel: lockForumThread: Received "
									+ ((ArrayList) status.data).size() + " records instead of 0 or 1. (1 is most normal.)");

					// Errors from the second select are appended to those from the first, so
					// status.errors holds both selects' errors.
					status.errors.addAll(PersistentObject.endRemoteSelect(conn));
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return null;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			// Lock errors mark changed but show no warning dialog, unlike unlock and the loaders.
			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;
		ArrayList dataVector = (ArrayList) result.data;

		// After a failure the data may be null, and null is then returned.
		if (dataVector != null && dataVector.size() > 0)
		{
			// Only the first row is returned; the Verify check above has already refused more than
			// one.
			return (ForumThread) dataVector.get(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Locks the thread. If the thread was locked successfully, a copy of the thread will be returned.
	 * If it was not found in the database, null is returned.
	 * @param searchObject the thread to lock.
	 * @return the thread locked successfully, or null if the thread was not found.
	 */
    public static BasicForumThread lockBasicForumThread(BasicForumThread searchObject)
    {
        // Same two-select lock as lockForumThread, except that the second select reads
        // BasicForumThread rows and its criteria has no person-table join.
        Object parameter1 = null;
        CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

        WorkerThreadManager manager = new WorkerThreadManager(10000, searchObject,
                                                              parameter1, parameter1)
        {
            @Override
            public Object doWork(WorkerThreadManager manager_in)
            {
                DBWorkerStatus status = new DBWorkerStatus();
                DBMetaData metaData = Client.getDatabase().getMetaData();
                try
                {
                    BasicForumThread thread = null;

                    // Extract the parameters.
                    thread = (BasicForumThread) manager_in.getFirstParam();

                    manager_in.setStatusMessage(resourceBundle.getString("Attempting_to_lock_issue_"));

                    // Here the select criteria and the check criteria are the same text: the
                    // thread's internal id only.
                    String criteria = "WHERE (" + ForumThreadTable.internalId.getFullName(metaData)
                            + " = " + Long.toString(thread.getThreadKey()) + ")";

                    String check = "WHERE (" + ForumThreadTable.internalId.getFullName(metaData) + " = "
                            + Long.toString(thread.getThreadKey()) + ")";

                    java.util.List list = null;
                    ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
                            .getDBReqHeader(), "com.selsaza.psnext.collaboration.LockableThread", check, true, list);
                    PersistentObject.getRemoteSelectList(conn);
                    status.errors = PersistentObject.endRemoteSelect(conn);

                    conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client.getDBReqHeader(),
                            "com.selsaza.psnext.collaboration.BasicForumThread", criteria, false, list);
                    status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);

                    // The same at-most-one-row rule as lockForumThread, with this method's name in
                    // the message.
                    Verify.check(((ArrayList) status.data).size() <= 1,
                            "Error in ForumMasterPanel: lockBasicForumThread: Received "
                                    + ((ArrayList) status.data).size() + " records instead of 0 or 1. (1 is most normal.)");

                    status.errors.addAll(PersistentObject.endRemoteSelect(conn));
                }
                catch (Throwable t)
                {
                    status.failure = t;
                }

                return status;
            }
        };

        manager.executeDefault();

        DBWorkerStatus status = new DBWorkerStatus();

        if (manager.isCancelled())
        {
            result.success = true;
            return null;
        }
        else
        {
            status = (DBWorkerStatus) manager.getResult();

            if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    result.changed = true;
                }
            }

            if (status.failure != null)
            {
                ErrorProcessing.report(status.failure);
                result.changed = true;
            }
        }

        // After a failure the data is null and the method returns null, the same value as for a
        // thread that was not found.
        result.data = status.data;
        ArrayList dataVector = (ArrayList) result.data;

        if (dataVector != null && dataVector.size() > 0)
        {
            return (BasicForumThread) dataVector.get(0);
        }
        else
        {
            return null;
        }
    }
	/**
	 * Locks the issue. If the issue was locked successfully, a copy of the issue will be returned.
	 * If it was not found in the database, null is returned.
	 * @param searchObject the issue to lock.
	 * @return the issue locked successfully, or null if the issue was not found.
	 */
	public static IssueObject lockIssue(IssueObject searchObject)
	{
		// Same two-select lock as lockBasicForumThread, reading IssueObject rows; the returned
		// issue has its references resolved against the sandbox.
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, searchObject,
				parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				DBMetaData metaData = Client.getDatabase().getMetaData();
				try
				{
					IssueObject thread = null;

					// Extract the parameters.
					thread = (IssueObject) manager_in.getFirstParam();

					// The worker casts its first parameter to IssueObject, so only an issue can be
					// passed here.
					manager_in.setStatusMessage(resourceBundle.getString("Attempting_to_lock_issue_"));

					String criteria = "WHERE (" + ForumThreadTable.internalId.getFullName(metaData)
							+ " = " + Long.toString(thread.getThreadKey()) + ")";

					String check = "WHERE (" + ForumThreadTable.internalId.getFullName(metaData) + " = "
							+ Long.toString(thread.getThreadKey()) + ")";

					java.util.List list = null;
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.LockableThread", check, true, list);

					PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

					// The second select uses the IssueObject class name, so the returned row is an
					// issue rather than a plain thread.
					conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client.getDBReqHeader(),
							"com.selsaza.psnext.collaboration.IssueObject", criteria, false, list);

					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);

					Verify.check(((ArrayList) status.data).size() <= 1,
							"Error in ForumMasterPanel: lockThread: Received "
									+ ((ArrayList) status.data).size() + " records instead of 0 or 1. (1 is most normal.)");

					status.errors.addAll(PersistentObject.endRemoteSelect(conn));
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return null;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;
		ArrayList dataVector = (ArrayList) result.data;

		if (dataVector != null && dataVector.size() > 0)
		{
		    IssueObject issue = (IssueObject) dataVector.get(0);
			// References are resolved only on the row being returned, and only after the worker
			// has finished.
			issue.resolveReferences(Util.getSandbox());
			return issue;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Unlocks a file; when update is true the file is first written with remoteUpdate in the same
	 * session, so the update and the unlock share one end call and one error list. The return
	 * value and the local lock reset follow unlockThread: true unless a failure occurred, and a
	 * cancel returns false before the reset.
	 */
	public static boolean unlockFile(ForumFile toUnlock, boolean update)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();
		// The update flag is boxed as the second worker parameter and unboxed inside doWork.
		final Boolean update_in = new Boolean(update);
		WorkerThreadManager manager = new WorkerThreadManager(10000, toUnlock, update_in,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					ForumFile file = null;

					// Extract the parameters.

					file = (ForumFile) manager_in.getFirstParam();
					Boolean update = (Boolean) manager_in.getSecondParam();

					manager_in.setStatusMessage(resourceBundle.getString("Attempting_to_unlock_file_"));

					// The session is opened with usePSQLExpressions false and a null attribute
					// list, and remoteUpdate is also given null, so no custom field definitions
					// are used on this path.
					PersistentObject.RemoteSaveSession session = file.beginRemoteSave(Client.getSession(), Client.getDBReqHeader(), false, null);
					if (update.booleanValue())
					{
						file.remoteUpdate(session, null);
					}
					file.remoteUnlock(session);

					status.errors = file.endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return false;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			// As in unlockThread, changed is reset here and set only by a failure, so concurrency
			// errors are shown but still give a true return.
			result.changed = false;

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;
		// Mark the file as unlocked locally whatever the outcome.
		toUnlock.setInternalLock(0L);

		return !result.changed;
	}

	/**
	 * Locks a file with two selects: LockableFile with the check criteria and the true flag, then
	 * ForumFile joined to the person and version tables. Unlike the thread locks there is no
	 * at-most-one-row check. The first row, if any, is returned after loadReferences; a cancel, a
	 * failure or no match gives null.
	 */
	public static ForumFile lockFile(ForumFile searchFile)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, searchFile,
				parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				DBMetaData metaData = Client.getDatabase().getMetaData();
				try
				{
					ForumFile file = null;

					// Extract the parameters.

					file = (ForumFile) manager_in.getFirstParam();

					manager_in.setStatusMessage(resourceBundle.getString("Attempting_to_lock_file_"));

					// Example: file id 9 gives "WHERE (" poster id = person internal id " AND ("
					// file internal id = version file id ") AND (" current version = version
					// internal id ") AND " file internal id " = 9)", which picks the file row
					// paired with its current version.
					String select_text = "WHERE (" + ForumFileTable.posterId.getFullName(metaData) + " = "
							+ PersonTable.internalId.getFullName(metaData);
					select_text += " AND (" + ForumFileTable.internalId.getFullName(metaData) + " = "
							+ ForumFileVersionTable.fileId.getFullName(metaData);
					select_text += ") AND (" + ForumFileTable.currentVersion.getFullName(metaData) + " = "
							+ ForumFileVersionTable.internalId.getFullName(metaData);
					select_text += ") AND " + ForumFileTable.internalId.getFullName(metaData) + " = "
							+ Long.toString(file.getFileId());
					select_text += ")";

					// The check criteria matches the file's internal id only and is used for the
					// LockableFile select.
					String check = "WHERE (" + ForumFileTable.internalId.getFullName(metaData) + " = "
							+ Long.toString(file.getFileId()) + ")";

					java.util.List list = null;
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.LockableFile", check, true, list);

					// Rows of the LockableFile select are discarded; only its errors are kept and
					// later joined with the second select's errors.
					PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

					conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client.getDBReqHeader(),
							"com.selsaza.psnext.collaboration.ForumFile", select_text, false, list);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);

					status.errors.addAll(PersistentObject.endRemoteSelect(conn));
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return null;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;
		ArrayList dataVector = (ArrayList) result.data;

		if (dataVector != null && dataVector.size() > 0)
		{
			ForumFile file = (ForumFile) dataVector.get(0);
			// References are loaded only on the returned file, against the sandbox.
			file.loadReferences(Util.getSandbox());
			return file;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Reloads one file without locking, through a single ForumFile select with the same person and
	 * current-version join as lockFile, the last two join terms swapped in order. The first row
	 * gets loadReferences and is returned; a cancel or no row gives null.
	 */
	public static ForumFile refreshFileInfo(ForumFile ff)
	{
		// Reloads the file record together with its current version.

		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, ff, parameter1,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				DBMetaData metaData = Client.getDatabase().getMetaData();
				try
				{
					ForumFile file = (ForumFile) manager_in.getFirstParam();

					// The status text here is the document-information key, not the lock key.
					manager_in.setStatusMessage(resourceBundle.getString("Updating_document_information_"));

					String select_text = "WHERE (" + ForumFileTable.posterId.getFullName(metaData) + " = "
							+ PersonTable.internalId.getFullName(metaData);
					select_text += " AND (" + ForumFileTable.currentVersion.getFullName(metaData) + " = "
							+ ForumFileVersionTable.internalId.getFullName(metaData);
					select_text += ") AND (" + ForumFileTable.internalId.getFullName(metaData) + " = "
							+ ForumFileVersionTable.fileId.getFullName(metaData);
					select_text += ") AND " + ForumFileTable.internalId.getFullName(metaData) + " = "
							+ Long.toString(file.getFileId());
					select_text += ")";

					java.util.List list = null;
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumFile", select_text, false, list);

					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					// The error list is created here and filled with addAll, rather than taken
					// directly from endRemoteSelect as in the other loaders.
					status.errors = new ArrayList();
					status.errors.addAll(PersistentObject.endRemoteSelect(conn));
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return null;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;
		ArrayList dataVector = ((ArrayList) result.data);

		// The size test only chooses between the first row and null; it does not look at changed.
		if (dataVector.size() > 0)
		{
			ForumFile file = (ForumFile) dataVector.get(0);
			file.loadReferences(Util.getSandbox());
			return file;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Builds the parenthesized condition for a node's issue threads; loadTopics wraps it after
	 * WHERE. A task node is read through its owner. Traces: project P gives "((projectId = P) AND
	 * (taskId = 0) AND (threadType = 0 OR threadType = 2))"; work package W gives "((threadType =
	 * 0 OR threadType = 2) AND (taskId = W))"; a task T under project P gives "((projectId = P)
	 * AND (threadType...) AND (taskId = T))"; organization O gives "((threadType...) AND (taskId =
	 * 0 ) AND (orgId = O))".
	 */
	public static String buildThreadCriteria(ForumTreeNode node, boolean requireSelectedTaskOnly)
	{
		boolean orConjunction = false;
		ForumTreeNode owner = node;

		// A task node's project or work package flags are read from its owner, while the task's
		// own sort id is used for the task id term further down.
		if (node.isTask)
		{
			// Use the task's containing work package node.
			owner = node.findOwner();
		}

		DBMetaData metaData = Client.getDatabase().getMetaData();
		StringBuffer sql = new StringBuffer();
		sql.append("(");
		boolean taskFiltered = false;

		if (owner.isProject)
		{
			sql.append("(" + ForumThreadTable.projectId.getFullName(metaData) + " = " + Long.toString(owner.getSortId())
					+ ")");
			// The task-id-0 term is added only for a non-task node when requireSelectedTaskOnly is
			// false, and taskFiltered then stops the second task-id-0 term below from being added.
			if (!node.isTask && !requireSelectedTaskOnly)
			{
				sql.append(" AND (" + ForumThreadTable.taskId.getFullName(metaData) + " = " + "0)");
				taskFiltered = true;
			}
			orConjunction = true;
		}

		// Set only after a project term, so the thread-type term is joined with AND only when
		// something comes before it.
		if (orConjunction)
		{
			sql.append(" AND ");
		}
		// Every criteria built here has this thread-type term, which keeps threads of type 0 or 2
		// only.
		sql.append("(" + ForumThreadTable.threadType.getFullName(metaData) + " = 0 OR "
				+ ForumThreadTable.threadType.getFullName(metaData) + " = 2)");

		// A work package node filters on its own sort id as the task id; a task under a work
		// package skips this term and filters on the task's id instead.
		if (owner.isWorkPackage && !node.isTask)
		{
			sql.append(" AND (" + ForumThreadTable.taskId.getFullName(metaData) + " = " + Long.toString(owner.getSortId())
					+ ")");
		}

		if (node.isTask)
		{
			// requesting specific task
			sql.append(" AND (" + ForumThreadTable.taskId.getFullName(metaData) + " = " + Long.toString(node.getSortId())
					 + ")");
		}
		else if (!owner.isWorkPackage && !requireSelectedTaskOnly && !taskFiltered)
		{
			// Not a work package or a specific task: exclude task-specific issues.
			sql.append(" AND (" + ForumThreadTable.taskId.getFullName(metaData) + " = " + "0 )");
		}

		if (node.isOrganization)
		{
			// The organization id comes from owner, which is the node itself here, because only
			// task nodes replace owner.
			sql.append(" AND (" + ForumThreadTable.orgId.getFullName(metaData) + " = " + Long.toString(owner.getSortId())
					+ ")");
		}

		sql.append(")");

		return sql.toString();
	}

	/**
	 * Loads all topics from this node.
	 * 
	 * @param node
	 *            The node whose topics should be loaded.
	 * @return the result, whose data holds the loaded issues.
	 */
	private static CollaborationDatabaseOperationResult loadTopics(ForumTreeNode node)
	{
		// Loads every issue thread matching buildThreadCriteria for the node, with
		// requireSelectedTaskOnly false, ordered by internal id highest first. References are
		// resolved only when no errors or failure occurred; the data is still returned otherwise,
		// and is null after a cancel.
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, node, parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					ForumTreeNode node_in = (ForumTreeNode) manager_in.getFirstParam();

					// Set the status message.
					manager_in.setStatusMessage(resourceBundle.getString("Loading_topics_"));

					/*
					 * Load the threads.
					 */
					DBMetaData metaData = Client.getDatabase().getMetaData();

					// Example: a work package with sort id 5 gives "WHERE (((threadType = 0 OR
					// threadType = 2) AND (taskId = 5))) ORDER BY internalId DESC", each column
					// written by its full name.
					String criteria = "WHERE (" + buildThreadCriteria(node_in, false) + ") ORDER BY "
							+ (ForumThreadTable.internalId.getFullName(metaData)) + " DESC";
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.IssueObject", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;

		// Resolving is skipped on any error, so populateTreeNodeWithSelection can receive issues
		// whose references were not resolved.
		if (!result.changed)
		{
			java.util.List topics = (java.util.List) result.data;
			if (topics != null)
			{
			    java.util.Iterator it = topics.iterator();
			    while( it.hasNext() )
			    {
			        IssueObject issue = (IssueObject)it.next();
					issue.resolveReferences(Util.getSandbox());
			    }
			}
		}

		return result;
	}

    /**
     * Loads a single topic by object id.
     */
    public static CollaborationDatabaseOperationResult loadTopic(long id)
    {
        // Loads a single issue by internal id, reading one record with getNextRemoteRecord rather
        // than a list, and resolves its references when a record came back.
        Object parameter1 = null;
        final Long id0 = new Long(id);

        CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

        WorkerThreadManager manager = new WorkerThreadManager(10000, id0, parameter1, parameter1)
        {
            @Override
            public Object doWork(WorkerThreadManager manager_in)
            {
                DBWorkerStatus status = new DBWorkerStatus();
                try
                {
                    long id = ((Long) manager_in.getFirstParam()).longValue();

                    // Set the status message.
                    manager_in.setStatusMessage(resourceBundle.getString("Loading_topic_"));

                    DBMetaData metaData = Client.getDatabase().getMetaData();

                    // Load the issue.
                    String criteria = "WHERE " + ForumThreadTable.internalId.getFullName(metaData)
                            + " = " + Long.toString(id);
                    ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
                            .getDBReqHeader(), "com.selsaza.psnext.collaboration.IssueObject", criteria, null);
                    // Only the next record is read before the select is ended, so at most one
                    // issue is returned even if more rows match.
                    status.data = (IssueObject) PersistentObject.getNextRemoteRecord(conn);
                    status.errors = PersistentObject.endRemoteSelect(conn);
                }
                catch (Throwable t)
                {
                    status.failure = t;
                }

                return status;
            }
        };

        manager.executeDefault();

        DBWorkerStatus status = new DBWorkerStatus();

        if (manager.isCancelled())
        {
            result.success = true;
            return result;
        }
        else
        {
            status = (DBWorkerStatus) manager.getResult();

            if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

            if (status.failure != null)
            {
                ErrorProcessing.report(status.failure);
                result.changed = true;
            }
        }

        result.data = status.data;

        // The result's data is the issue itself, not a list, so callers of loadTopic cast it to
        // IssueObject.
        if (result.data != null)
        {
            IssueObject issue = (IssueObject) result.data;

            if (issue != null)
            {
                issue.resolveReferences(Util.getSandbox());
            }
        }

        return result;
    }

	/**
	 * Builds the parenthesized condition on the file table for a node. Unlike buildThreadCriteria
	 * it has no thread-type term, and it joins terms with AND whenever the buffer holds more than
	 * its opening parenthesis. Traces: project P gives "((projectId = P) AND (taskId = 0))"; work
	 * package W gives "((taskId = W))"; a task T under project P gives "((projectId = P) AND
	 * (taskId = T))"; organization O gives "((taskId = 0 ) AND (orgId = O))".
	 */
	public static String buildFileCriteria(ForumTreeNode node, boolean requireSelectedTaskOnly)
	{
		ForumTreeNode owner = node;

		if (node.isTask)
		{
			// Use the task's containing work package node.
			owner = node.findOwner();
		}

		DBMetaData metaData = Client.getDatabase().getMetaData();
		boolean taskFiltered = false;
		StringBuffer sql = new StringBuffer();
		sql.append("(");
		if (owner.isProject)
		{
            sql.append("(" + ForumFileTable.projectId.getFullName(metaData) + " = "
					+ Long.toString(owner.getSortId()) + ")");
			// As for threads, this task-id-0 term is added only for a non-task node when
			// requireSelectedTaskOnly is false, and taskFiltered then blocks the second one below.
			if (!node.isTask && !requireSelectedTaskOnly)
			{
                sql.append(" AND (" + ForumFileTable.taskId.getFullName(metaData) + " = " + "0)");
				taskFiltered = true;
			}
		}

		if (owner.isWorkPackage && !node.isTask)
		{
			// The buffer starts with just "(", so a length above 1 means a term is already there
			// and an AND is needed in front of the next one.
			if (sql.length() > 1)
			{
				sql.append(" AND ");
			}
            sql.append("(" + ForumFileTable.taskId.getFullName(metaData) + " = "
					+ Long.toString(owner.getSortId()) + ")");
		}

		if (node.isTask)
		{
			// requesting specific task
			if (sql.length() > 1)
			{
				sql.append(" AND ");
			}
            sql.append("(" + ForumFileTable.taskId.getFullName(metaData) + " = "
					+ Long.toString(node.getSortId()) + ")");
		}
		else if (!owner.isWorkPackage && !requireSelectedTaskOnly && !taskFiltered)
		{
			// Not a work package or a specific task: exclude task-specific files.
			if (sql.length() > 1)
			{
				sql.append(" AND ");
			}
            sql.append("(" + ForumFileTable.taskId.getFullName(metaData) + " = " + "0 )");
		}

		if (node.isOrganization)
		{
			if (sql.length() > 1)
			{
				sql.append(" AND ");
			}
			// The organization id comes from owner, which is the node itself unless the node is a
			// task.
			sql.append("(" + ForumFileTable.orgId.getFullName(metaData) + " = " + Long.toString(owner.getSortId())
					+ ")");
		}

		// The returned text always holds at least its two parentheses, so the length test in
		// loadFiles always adds it.
		sql.append(")");

		return sql.toString();
	}

	/**
	 * Load all files under the given node.
	 * 
	 * @param node
	 *            the node whose files should be loaded.
	 * 
	 * @return the result, whose data holds the loaded files.
	 */
	private static CollaborationDatabaseOperationResult loadFiles(ForumTreeNode node)
	{
		// Loads the node's files joined to their posters and current versions, filtered by
		// buildFileCriteria with requireSelectedTaskOnly false and ordered by file internal id,
		// highest first. loadReferences is called on each file only when no errors or failure
		// occurred; the data is returned either way and is null after a cancel.
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, node, parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					ForumTreeNode node_in = (ForumTreeNode) manager_in.getFirstParam();

					// Set the status message.
					manager_in.setStatusMessage(resourceBundle.getString("Loading_files_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();

					// The three join terms pair each file with its poster in the person table and
					// with the version row named by its current version.
					String criteria = "WHERE " + ForumFileTable.posterId.getFullName(metaData) + " = "
							+ PersonTable.internalId.getFullName(metaData);
					criteria += " AND (" + ForumFileTable.currentVersion.getFullName(metaData) + " = "
							+ ForumFileVersionTable.internalId.getFullName(metaData) + ")";
					criteria += " AND (" + ForumFileTable.internalId.getFullName(metaData) + " = "
							+ ForumFileVersionTable.fileId.getFullName(metaData) + ")";

					String extraCriteria = buildFileCriteria(node_in, false);

					if (extraCriteria.length() > 0)
					{
						criteria += " AND " + extraCriteria;
					}

					criteria += " ORDER BY " + ForumFileTable.internalId.getFullName(metaData) + " DESC";
					// The full criteria and, below, the number of rows are printed to standard
					// output each time files are loaded.
					System.out.println("Criteria: " + criteria);
					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumFile", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					System.out.println("Result size:" + ((ArrayList) status.data).size());
					status.errors = PersistentObject.endRemoteSelect(conn);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		// References are loaded from the worker's status rather than from result.data, which is
		// only assigned after this block.
		if (!result.changed)
		{
			ArrayList files = (ArrayList) status.data;

			if (files != null)
			{
			    Iterator it = files.iterator();
				while( it.hasNext() )
				{				    
				    ForumFile ff = (ForumFile)it.next();
					ff.loadReferences(Util.getSandbox());
				}
			}
		}

		result.data = status.data;
		return result;
	}

	/**
	 * Loads the file's versions ordered by version number and replaces ff.versions with them, then
	 * sets ff.loaded. On a cancel, concurrency errors or a failure the method returns early,
	 * leaving the old versions and the loaded flag as they were, so callers can tell a finished
	 * load by loaded.
	 */
	public static void loadFileVersions(ForumFile ff)
	{
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		WorkerThreadManager manager = new WorkerThreadManager(10000, ff, parameter1, parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					ForumFile ff_in = (ForumFile) manager_in.getFirstParam();

					// Set the status message.
					manager_in.setStatusMessage(resourceBundle.getString("Loading_file_version_information_"));

					/*
					 * Load all the versions.
					 */
					DBMetaData metaData = Client.getDatabase().getMetaData();

					// Versions are joined to their posters through the person table and filtered
					// by the file id.
					String criteria = "WHERE " + ForumFileVersionTable.posterId.getFullName(metaData)
							+ " = " + PersonTable.internalId.getFullName(metaData);
					criteria += " AND " + ForumFileVersionTable.fileId.getFullName(metaData) + " = "
							+ Long.toString(ff_in.getFileId());
					criteria += " ORDER BY " + ForumFileVersionTable.version.getFullName(metaData);

					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumFileVersion", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                    // The early return here means versions are replaced only when the select ended
                    // with an empty error list and no failure.
                    return;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
				return;
			}
		}

		result.data = status.data;
		ArrayList versions = (ArrayList) result.data;

		// The existing list is cleared and refilled in query order, so ff.versions keeps its
		// identity for anyone holding it.
		ff.versions.clear();

		Iterator it = versions.iterator();
		while( it.hasNext() )
		{		    
		    ForumFileVersion ffv = (ForumFileVersion)it.next();
            ff.versions.append(ffv);
		}

		// Set only on this fully successful path.
		ff.loaded = true;
	}

	/**
	 * Load posts of the issue, ordered.
	 * 
	 * @param issue
	 *            ID of the issue.
	 * 
	 * @return the result, whose data holds the loaded posts.
	 */
	public static CollaborationDatabaseOperationResult loadPostsByIssue(long issue)
	{
		// Loads the posts whose thread id equals the given value, joined to their posters and
		// ordered by postDate. loadIssuePosts passes an issue's thread key and loadPostMessages
		// passes a file id, so both issues and files use this method. The data is kept even when
		// changed is set and is null after a cancel.
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		final Long issue0 = new Long(issue);

		WorkerThreadManager manager = new WorkerThreadManager(10000, issue0, parameter1,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					long issue_in = ((Long) manager_in.getFirstParam()).longValue();

					// Set the status message.
					manager_in.setStatusMessage(resourceBundle.getString("Loading_posts_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();

					String criteria = "WHERE " + ForumPostTable.posterId.getFullName(metaData) + " = "
							+ PersonTable.internalId.getFullName(metaData);
					// Example: value 12 gives "WHERE " poster id " = " person internal id " AND "
					// thread id " = 12 ORDER BY " post date, each column by its full name.
					criteria += " AND " + ForumPostTable.threadId.getFullName(metaData) + " = "
							+ Long.toString(issue_in);
					criteria += " ORDER BY " + ForumPostTable.postDate.getFullName(metaData);

					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumPost", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;

		return result;
	}

	/**
	 * Load posts by the given ID.
	 * 
	 * @param parent
	 *            ID to match.
	 * 
	 * @return the result, whose data holds the loaded posts.
	 */
	public static CollaborationDatabaseOperationResult loadPostsByParent(long parent)
	{
		// Matches the post table's own internal id column against the argument, with the person
		// join and no ordering, so the list holds at most the posts with that id.
		Object parameter1 = null;
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		final Long parentId0 = new Long(parent);

		WorkerThreadManager manager = new WorkerThreadManager(10000, parentId0, parameter1,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					long parent_in = ((Long) manager_in.getFirstParam()).longValue();

					// Set the status message.
					manager_in.setStatusMessage(resourceBundle.getString("Loading_posts_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();

					String criteria = "WHERE " + ForumPostTable.posterId.getFullName(metaData) + " = "
							+ PersonTable.internalId.getFullName(metaData);
					// The argument is compared with the post's internal id column, not with a
					// thread or parent column.
					criteria += " AND " + ForumPostTable.internalId.getFullName(metaData) + " = "
							+ Long.toString(parent_in);

					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.ForumPost", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		result.data = status.data;

		return result;
	}

	public static CollaborationDatabaseOperationResult deleteObjects(PersistentObject[] objects, String statusMessage)
	{
		// An empty array returns a default result at once, with no worker started and neither
		// success nor changed set.
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		if (objects.length == 0)
        {
            return result;
        }

		final String statusMessage0 = statusMessage;
		Object parameter1 = null;
		final PersistentObject[] objects0 = objects;

		WorkerThreadManager manager = new WorkerThreadManager(10000, objects0, statusMessage0,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				// c is declared outside the try block and used only by the delete loop.
				int c;

				try
				{
					// Extract the parameters.
					PersistentObject[] dis = (PersistentObject[]) manager_in.getFirstParam();
					String message = (String) manager_in.getSecondParam();

					// Set the status message.
					manager_in.setStatusMessage(message);

                    List attributeList = null;
 
                    boolean usePSQLExpressions = false;
                    // The first element decides the attribute list by the same IssueObject and
                    // ForumFile rules as the save methods.
                    PersistentObject obj = (PersistentObject) dis[0];
                    if (obj instanceof FieldDataProvider)
                    {
                        // provide custom field definition list for Issue objects
                        if (!(obj instanceof IssueObject ))
                        {
                            if (obj instanceof ForumFile)
                            {
                                attributeList = Util.getSandbox().getFileFieldDefinitions().getAttributeList();
                            }
                        }
                        else
                        {
                            attributeList = Util.getSandbox().getIssueFieldDefinitions().getAttributeList();
                        }
                    }

                    // Delete sessions are opened with includeFileData false, and every element is
                    // deleted in array order before the first element ends the session.
                    PersistentObject.RemoteSaveSession session = ((PersistentObject) (dis[0])).beginRemoteSave(Client.getSession(), Client.getDBReqHeader(), usePSQLExpressions, false, attributeList);

					for (c = 0; c < dis.length; c++)
					{
                        PersistentObject o = dis[c];
						o.remoteDelete(session);
					}

					status.errors = dis[0].endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    // Delete warnings use the deleted-data text instead of the modified-data text
                    // of the save and update methods.
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), resourceBundle.getString("The_data_to_del_has_been_modified"), "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		return result;
	}

	public static CollaborationDatabaseOperationResult deleteObjectList(java.util.List objects, String statusMessage)
	{
		// Like deleteObjects, an empty list returns a default result without starting a worker.
		CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();

		if (objects.size() == 0)
        {
            return result;
        }

		final String statusMessage0 = statusMessage;
		Object parameter1 = null;
		final java.util.List objects0 = objects;

		WorkerThreadManager manager = new WorkerThreadManager(10000, objects0, statusMessage0,
				parameter1)
		{
			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();

				try
				{
					// Extract the parameters.
					java.util.List dis = (java.util.List) manager_in.getFirstParam();
					String message = (String) manager_in.getSecondParam();

					// Set the status message.
					manager_in.setStatusMessage(message);

                    // The list version passes no attribute list and false for both flags, with no
                    // field-definition lookup, unlike deleteObjects.
                    PersistentObject.RemoteSaveSession session = ((PersistentObject) (dis.get(0))).beginRemoteSave(Client.getSession(), Client.getDBReqHeader(), false, false, null);
					Iterator it = dis.iterator();
					while( it.hasNext() )
					{
						PersistentObject o = (PersistentObject) it.next();
						o.remoteDelete(session);
					}

					status.errors = ((PersistentObject) (dis.get(0))).endRemoteSave(session);
				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		};

		manager.executeDefault();

		DBWorkerStatus status = new DBWorkerStatus();

		if (manager.isCancelled())
		{
			result.success = true;
			return result;
		}
		else
		{
			status = (DBWorkerStatus) manager.getResult();

			if (status.errors != null)
            {
                if (!status.errors.isEmpty())
                {
                    ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), resourceBundle.getString("The_data_to_del_has_been_modified"), "", status.errors);
                    result.changed = true;
                }
            }

			if (status.failure != null)
			{
				ErrorProcessing.report(status.failure);
				result.changed = true;
			}
		}

		return result;
	}

	/**
	 * Delete object in db.
	 * 
	 * @param obj
	 *            object to be deleted.
	 * 
	 * @param statusMessage
	 *            String used for status message.
	 * 
	 * @return database operation result.
	 */
	public static CollaborationDatabaseOperationResult deleteObject(PersistentObject obj, String statusMessage)
	{
		// A single object is wrapped in a one-element array, so the empty check and the worker
		// path of deleteObjects apply unchanged.
		return deleteObjects(new PersistentObject[] { obj }, statusMessage);
	}

	/**
	 * Delete attachment from server.
	 * 
	 * @param xid XID of attachment to be deleted.
	 * 
	 * @param count the number of records in the DB with the XID to delete.
	 */
	public static void deleteAttachments(long xid, int count)
	{
		// Builds count blank ForumAttachment records with key xid and positions 0 to count-1, one
		// per saved segment; for example, count 3 gives positions 0, 1 and 2. With count 0
		// deleteObjects returns at once, but the search cleanup and fragment removal below still
		// run.
		ForumAttachment[] attachments = new ForumAttachment[count];
		for (int c = 0; c < count; c++)
		{
			attachments[c] = new ForumAttachment();
			attachments[c].setAttachmentKey(xid);
			attachments[c].setPosition(c);
		}

		CollaborationDatabaseOperationResult result = deleteObjects(attachments, resourceBundle.getString("Deleting_attachment_from_server_"));

		// success is set only on cancellation, so it shows the interrupted notice; changed shows
		// the error notice; a clean delete shows nothing.
		if (result.success)
        {
            MessageDialog.showNotice(resourceBundle, "PSNext_was_interrupted_during_delete");
        }
		else if (result.changed)
        {
            MessageDialog.showNotice(resourceBundle, "One_or_more_errors_occurred_during_delete");
        }
		// Delete from the Solr server, if Solr is in use.

		if (Util.getSandbox().getIssueTypeObject().getCustomIcons())
		{
			try
			{
				// Runs only when getCustomIcons() on the sandbox's issue type object returns true;
				// the search text adds the attachment key after "attachid:". Any Throwable is
				// reported and does not stop the fragment cleanup.
				String searchCriteria = "* AND attachid:" + Long.toString(xid);
				SolrRequestProcessor.clearDocumentsInSolr(searchCriteria);
			}
			catch (Throwable t)
			{
				ErrorProcessing.report(t);
			}
		}

		// Also remove the extracted plaintext fragments.
		result = loadFileFragments(xid);

		// Fragments are loaded after the segments are deleted; a cancelled load shows the
		// interrupted notice and deletes nothing.
		if (result.success)
        {
            MessageDialog.showNotice(resourceBundle, "PSNext_was_interrupted_during_delete");
        }
		else if (result.changed == false && result.data != null)
        {
            // The fragment rows are deleted as a list only when their load had no errors or
            // failure; otherwise the error notice is shown.
            deleteObjectList((ArrayList) result.data, resourceBundle.getString("Deleting_attachment_search"));
        }
		else
        {
            MessageDialog.showNotice(resourceBundle, "One_or_more_errors_occurred_during_delete");
        }
	}

	/**
	 * Remove the attachment link and update the instance so it's synchronized.
	 * 
	 * @param writers
	 *            list to remove from.
	 * @param objectID
	 *            ID in DB of ForumPostWriter.
	 * @param attachmentID
	 *            Attachment ID in Attachment table.
	 */
	public static void removeAttachmentLinkFromWriters(java.util.List writers, long objectID, long attachmentID)
	{
		// Removes at most one link: the first writer whose getThreadId() equals objectID and,
		// inside it, the first link whose attachmentId matches. Returning right after list.remove
		// means the iterator is never advanced after the list changes.
		Iterator it = writers.iterator();
		while( it.hasNext() )
		{
		    ForumPostWriter writer = (ForumPostWriter)it.next();
			// A writer whose thread id matches but holds no matching link does not end the search;
			// later writers are still checked.
			if (writer.getThreadId() == objectID)
			{
				// Found the writer. Remove the link.
				LinkedNodeList<ForumAttachmentLink> list = writer.attachments;
				Iterator lit = list.iterator();
				while( lit.hasNext() )
				{
					ForumAttachmentLink attachLinkRec = (ForumAttachmentLink)lit.next();
					if (attachLinkRec.attachmentId == attachmentID)
					{
						// Found the link. Delete it and get out.
						list.remove(attachLinkRec);
						return;
					}
				}
			}
		}
	}

	/**
	 * Remove the attachment link and update the instance so it's synchronized.
	 * 
	 * @param posts
	 *            list to remove from.
	 * @param objectID
	 *            ID in DB of ForumPost.
	 * @param attachmentID
	 *            Attachment ID in Attachment table.
	 */
	public static void removeAttachmentLinkFromPosts(java.util.List posts, long objectID, long attachmentID)
	{
		// Same first-match rule as removeAttachmentLinkFromWriters, with posts matched by
		// getPostId() and links taken from attachmentLinks.
		Iterator it = posts.iterator();
		while( it.hasNext() )
		{
		    ForumPost post = (ForumPost)it.next();
			if (post.getPostId() == objectID)
			{
				// Found the post. Remove the link.
				LinkedNodeList<ForumAttachmentLink> list = post.attachmentLinks;
				Iterator lit = list.iterator();
				while (lit.hasNext())
				{
					ForumAttachmentLink attachLinkRec = (ForumAttachmentLink) lit.next();
					if (attachLinkRec.attachmentId == attachmentID)
					{
						// Found the link. Delete it and get out.
						list.remove(attachLinkRec);
						return;
					}
				}
			}
		}
	}

	/**
	 * Remove the attachment link and update the instance so it's synchronized.
	 * 
	 * @param fileMessages
	 *            list to remove from.
	 * @param objectID
	 *            ID in DB of ForumMessage.
	 * @param attachmentID
	 *            Attachment ID in Attachment table.
	 */
	public static void removeAttachmentLinkFromMessages(LinkedNodeList fileMessages, long objectID, long attachmentID)
	{
		// Find the corresponding post message. Remove the link.

		for (Iterator mit = fileMessages.iterator(); mit.hasNext();)
		{
			// The match reads the post through getPost(), while the links are taken from the
			// message's post field; both refer to the post the message wraps.
			ForumMessage fileMess = (ForumMessage) mit.next();
			if (fileMess.getPost().getPostId() == objectID)
			{
				// Found the post. Remove the link.
				LinkedNodeList<ForumAttachmentLink> list = fileMess.post.attachmentLinks;
				Iterator lit = list.iterator();
				while (lit.hasNext())
				{
					ForumAttachmentLink attachLinkRec = (ForumAttachmentLink) lit.next();
					if (attachLinkRec.attachmentId == attachmentID)
					{
						// Found the link. Delete it and get out.
						list.remove(attachLinkRec);
						return;
					}
				}
			}
		}
	}

	/**
	 * Save the ForumAttachment in segments.
	 * 
	 * @param saveFile
	 *            ForumAttachment for within a Forum Post.
	 * @param oldXID
	 *            previous external ID. 0 if it's a new attachment. -1 to skip
	 *            the plaintext extraction.
	 * @param silent
	 *            passed on to the plaintext extraction; when false, the Solr
	 *            documents of the ID are cleared first.
	 * @return true if the save was successful. False could indicate
	 *         cancellation or errors.
	 */
	public static boolean saveAttachment(ForumAttachment saveFile, long oldXID, boolean silent) throws java.lang.Throwable
	{
		// Saves the file in segments of 1,000,000 bytes, each as a new ForumAttachment copying the
		// caller's metadata with position 0, 1 and so on; countBlocks only supplies the "of"
		// number in the status text. Example: 2,500,000 bytes gives segments of 1,000,000,
		// 1,000,000 and 500,000 bytes at positions 0, 1 and 2. A zero-length file saves no segment
		// and goes straight to the plaintext steps. Exceptions from opening or reading the file go
		// to the caller.
		File file = saveFile.getFile();

		// The length is cast to int, and that value bounds the loop and is passed on to the
		// plaintext extraction.
		int fileLength = (int) file.length();
		FileInputStream inputFile = new FileInputStream(file);
		int sectionCount = 0;
		final int SEGMENT_SIZE = 1000000;

		int segmentCount = ForumAttachment.countBlocks(file.length());
		int position = 0;

		while (position < fileLength)
		{
			// The last segment takes only the remaining bytes, so every content array is at most
			// SEGMENT_SIZE long.
			int segmentSize = (int) Math.min(SEGMENT_SIZE, fileLength - position);
			ForumAttachment curSegment = new ForumAttachment();
			curSegment.content = new byte[segmentSize];
			inputFile.read(curSegment.content);
			curSegment.setFileName(file.getName());
			curSegment.setUploadDate(saveFile.getUploadDate());
			curSegment.setFileSize(saveFile.getFileSize());
			curSegment.setOwnerId(saveFile.getOwnerId());
			curSegment.setAttachmentKey(saveFile.getAttachmentKey());
			curSegment.setPosition(sectionCount);
			curSegment.setContentType(saveFile.getContentType());
			curSegment.setRevision(saveFile.getRevision());
			curSegment.setStorageKey(saveFile.getStorageKey());

			// Each segment is inserted with a timeout of 1, and the status text counts segments
			// from 1 for display.
			CollaborationDatabaseOperationResult result = saveObjectWithTimeout(curSegment,
					resourceBundle.getString("Saving_file_to_server_Segment") + (sectionCount + 1)
							+ resourceBundle.getString("of") + segmentCount, 1);

			// A cancel or any error stops the save. The segments already stored, positions 0 to
			// sectionCount-1, are deleted through deleteAttachments; for example, a failure on the
			// third segment deletes positions 0 and 1. Nothing is deleted when the first segment
			// fails.
			if (result.success || result.changed)
			{
				inputFile.close();

				if (position > 0)
				{
					deleteAttachments(saveFile.getAttachmentKey(), sectionCount);
				}
				return false;
			}
			else
			{
				sectionCount++;
				// position moves by the full segment size even after the short last segment, which
				// ends the loop.
				position += SEGMENT_SIZE;
			}
		}

		inputFile.close();

		// With oldXID -1 the segments are saved but the search cleanup and plaintext extraction
		// are skipped.
		if (oldXID == -1)
        {
			return true;
        }

		// Example: oldXID 0 with attachment key 55 gives 55; oldXID 40 gives 40, so a replaced
		// attachment keeps its earlier id for search and plaintext.
		long correctID = saveFile.getAttachmentKey();
		if (oldXID != 0)
        {
            correctID = oldXID;
        }

		// Delete from Solr server, if we're running Solr.
		if (!silent && Util.getSandbox().getIssueTypeObject().getCustomIcons())
		{
			// Failures while clearing search documents are reported and do not stop the plaintext
			// extraction or change the return value.
			try
			{
				SolrRequestProcessor.clearDocumentsInSolr(Long.toString(correctID));
			}
			catch (Throwable t)
			{
				ErrorProcessing.report(t);
			}
		}

		// Write the plaintext of the object to the file_plaintext table.
		extractPlaintext(file.getAbsolutePath(), saveFile.getFileName(), correctID, saveFile.getAttachmentKey(),
				fileLength, silent);
		// Returns true whatever extractPlaintext returns, once every segment has been saved.
		return true;
	}

	public static boolean extractPlaintext(String inputFilePathName, String filename, long correctID, long attachmentKey,
			int fileLength, boolean removeOldSegments)
	{
		// Delegates to FilePlaintextExtractionReqProcessor with the name, both ids, the length and
		// the remove flag; any Throwable is reported and turned into false.
		try
		{
			boolean success = FilePlaintextExtractionReqProcessor.requestPlaintextStorage(filename, correctID,
					attachmentKey, fileLength, removeOldSegments);

			return success;
		}
		catch (java.lang.Throwable t)
		{
			ErrorProcessing.report(t);
			return false;
		}
	}

	public static void sendFileWorkflowEmail(ForumFile fileToProcess, int workflowType)
	{
		try
		{
			// Builds a SandboxEvent from the workflow type, the sandbox and the file and sends it
			// through the sandbox's mail client processor; failures are reported but show no
			// message to the user.
			Util.getSandbox().getMailClientProcessor().sendEvent(SandboxEvent.create(workflowType, Util.getSandbox(), fileToProcess));
		}
		catch (Throwable t)
		{
			ErrorProcessing.report(t);
		}
	}

	/**
	 * Sends work flow email with no sequence number.
	 * 
	 * @param issueObj
	 *            issue to process.
	 * @param workflowType
	 *            type of event.
	 */
	public static void sendIssueWorkflowEmail(IssueObject issueObj, int workflowType)
	{
		// -1L is stored on the issue as its sequence number before the event is sent.
		sendIssueWorkflowEmailWithDelay(issueObj, workflowType, -1L);
	}

	/**
	 * Sends work flow email after storing the sequence number on the issue.
	 * Shows a message if sending fails.
	 * 
	 * @param issueObj
	 *            issue to process.
	 * @param workflowType
	 *            type of workflow.
	 * @param sequenceNumber
	 *            sequence number stored on the issue.
	 */
	public static void sendIssueWorkflowEmailWithDelay(IssueObject issueObj, int workflowType,
			long sequenceNumber)
	{
		// The sequence number is stored on the issue before sending, so it stays set even when
		// sending fails.
		issueObj.setSequenceNumber(sequenceNumber);
		// e starts empty and is replaced only by a caught exception's message; an exception with a
		// null or empty message is reported but shows no dialog.
		String e = new String("");

		try
		{
			Util.getSandbox().getMailClientProcessor().sendEvent(SandboxEvent.create(workflowType, Util.getSandbox(), issueObj));
		}
		catch (Throwable t)
		{
			e = t.getMessage();
			ErrorProcessing.reportWithContext(t, "Exception caught in MailClientProcessor.sendWorkFlowEmail");
		}

		if (e != null && e.length() > 0)
		{
            // The shown text is the bundle prefix followed directly by the exception message.
            MessageDialog.showMessage(resourceBundle.getString("Exception_sending_work_flow") + e, 1);
        }
	}

	/**
	 * A reusable worker that loads plaintext fragments through the FilePlaintextFragmentReader
	 * class, for a post or for all posts of an issue. Unlike the inline workers in this class it
	 * only fills a DBWorkerStatus; the cancel check, warnings and failure reporting are left to
	 * whoever runs it. The third worker parameter is always null.
	 */
	public static final class PlaintextFragmentWorker extends WorkerThreadManager
		{
			/**
			 * post and issue are the first and second parameters of the worker.
			 */
			public PlaintextFragmentWorker(int timeout, ForumPost post, IssueObject issue)
			{
				super(timeout, post, issue, null);
			}

			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
				DBWorkerStatus status = new DBWorkerStatus();
				try
				{
					// Extract the parameters.
					final ForumPost post = (ForumPost) manager_in.getFirstParam();
					final IssueObject issue = (IssueObject) manager_in.getSecondParam();

					manager_in.setStatusMessage(CollaborationUtilities.resourceBundle.getString("Analyzing_search_table_"));

					DBMetaData metaData = Client.getDatabase().getMetaData();
					String criteria = "";
					// A non-null post takes precedence; the issue is only read when the post is
					// null.
					if (post != null)
					{
						// Example: post 42 gives "WHERE " then the fileOrPostId column's full
						// name, " = 42".
						criteria = "WHERE " + FileSearchTable.fileOrPostId.getFullName(metaData) + " = "
								+ Long.toString(post.getPostId());
					}
					else
					{
						// The criteria starts with a comma and the post table's full name ahead of
						// WHERE, which adds the post table to the select so that fileOrPostId can
						// be joined to the post's internal id and filtered by the issue's thread
						// key.
						criteria = "," + ForumPostTable.getFullTableName(metaData, ForumPostTable.tableName()) + " WHERE "
								+ FileSearchTable.fileOrPostId.getFullName(metaData) + " = "
								+ ForumPostTable.internalId.getFullName(metaData) + " AND "
								+ ForumPostTable.threadId.getFullName(metaData) + " = " + Long.toString(issue.getThreadKey());
					}

					ServletConnection conn = PersistentObject.beginRemoteSelect(Client.getSession(), Client
							.getDBReqHeader(), "com.selsaza.psnext.collaboration.FilePlaintextFragmentReader", criteria, null);
					status.data = (ArrayList) PersistentObject.getRemoteSelectList(conn);
					status.errors = PersistentObject.endRemoteSelect(conn);

				}
				catch (Throwable t)
				{
					status.failure = t;
				}

				return status;
			}
		}

	/**
	 * A reusable worker that reads one attachment record, with its binary column, by internal id
	 * and stores it as the status data. As with PlaintextFragmentWorker, the cancel check and
	 * error handling are left to whoever runs it.
	 */
	public static final class AttachmentBinaryWorker extends WorkerThreadManager
		{
			/**
			 * The key and the status text are the first and second parameters of the worker.
			 */
			public AttachmentBinaryWorker(int timeout, Long attachmentBinaryKey, String statusMessage)
			{
				// The key and the status text travel as the first and second worker parameters;
				// the third is null.
				super(timeout, attachmentBinaryKey, statusMessage, null);
			}

			@Override
			public Object doWork(WorkerThreadManager manager_in)
			{
	            DBWorkerStatus status = new DBWorkerStatus();
            
	            try
	            {
	                // Extract the parameters.
	                Long attachmentBinaryKey = (Long)manager_in.getFirstParam();
	                String statusMessage  = (String)manager_in.getSecondParam();

	                manager_in.setStatusMessage(statusMessage);
                
	                DBMetaData metaData = Client.getDatabase().getMetaData();

	                // Rows are ordered by post date, and only the first blob record is read before
	                // the select is ended.
	                String criteria = "WHERE " + ForumAttachmentTable.internalIdColumn.getFullName(metaData) +
	                    " = " + Long.toString(attachmentBinaryKey.longValue());
	                criteria += " ORDER BY " + ForumAttachmentTable.postDateColumn.getFullName(metaData);

	                ServletConnection conn = PersistentObject.beginRemoteBlobSelect(Client.getSession(), Client.getDBReqHeader(), 
	                    ForumAttachmentTable.binaryObjColumn, criteria);
	                ForumAttachment result = (ForumAttachment)PersistentObject.getNextRemoteBlobRecord(conn);
	                status.errors = PersistentObject.endRemoteSelect(conn);
	                // The attachment is stored after the errors, so a failure in reading or ending
	                // the select leaves the data unset and puts the Throwable in status.failure.
	                status.data = result;
	            }
	            catch (Throwable t)
	            {
	                status.failure = t;
	            }
            
	            return status;
			}
		}
}
