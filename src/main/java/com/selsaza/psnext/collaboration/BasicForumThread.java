package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Verify;

import java.util.Date;
import java.util.Iterator;

/**
 * Persistent thread or posting record. Ids use 0 for "not set", and processColumns maps each field
 * to a ForumThreadTable column whose name often differs from the field name.
 */
public class BasicForumThread extends PersistentObject {

	private long threadKey;

	private long parentId = 0;

	public long forumId = 0;

	private long rootId = 0;

	private long lastReplyId = 0;

	private long authorId;

	private long userId;

	private String title;

	private long postCount;

	public long taskId;

	private Date createdDate;

	private Date modifiedDate;

	private long lockVersion = 0;

	private int status = 0;

	private int visibility = 0;

	public int sortOrder = 0;

	private long issueTypeId = 0L;

	/**
	 * Starts one millisecond before the epoch, so an unset last activity date sorts before any
	 * real date.
	 */
	private Date lastActivityDate = new Date(-1);

	private String description = null;

	public BasicForumThread() {
		// One millisecond after the epoch, so an unset creation date differs from both null and
		// the epoch itself.
		createdDate = new java.util.Date(1);
		modifiedDate = new java.util.Date();
	}

	/**
	 * Get the thread key.
	 * @return the thread key
	 */
	public long getThreadKey() {
		return threadKey;
	}

	/**
	 * Set the thread key.
	 * @param threadKey the new thread key
	 */
	public void setThreadKey(long threadKey) {
		this.threadKey = threadKey;
	}

	/**
	 * Get the effective parent Id: uses the task ID if set, then the parent ID, then the root ID.
	 * @return parent Id, or -1 if none is set.
	 */

	public long getEffectiveParentId() {
		if (taskId != 0) {
			return taskId;
		}
		if (parentId != 0) {
			return parentId;
		}
		if (rootId != 0) {
			return rootId;
		}
		return -1;
	}

	/**
	 * Get the parent id of this posting.
	 * @return the parent id
	 */
	public long getParentId() {
		return parentId;
	}

	/**
	 * Set the parent id.
	 * @param parentId the new parent Id
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	/**
	 * Get the Id of the Forum holding the thread
	 * @return the forum key.
	 */
	public long getForumId() {
		return forumId;
	}

	/**
	 * Set the forum id.
	 * @param k the forum id.
	 */
	public void setForumId(long k) {
		this.forumId = k;
	}

	/**
	 * Get the root thread ID of this posting.
	 * @return the root posting Id.
	 */
	public long getRootId() {
		return rootId;
	}

	/**
	 * Set the root posting Id of this posting.
	 * @param id the root posting Id.
	 */
	public void setRootId(long id) {
		this.rootId = id;
	}

	/**
	 * Get the Id of the last reply to this posting.
	 * @return the last reply Id.
	 */
	public long getLastReplyId() {
		return lastReplyId;
	}

	/**
	 * Set the last reply Id.
	 * @param id the last reply Id.
	 */
	public void setLastReplyId(long id) {
		this.lastReplyId = id;
	}

	/**
	 * Get the task Id.
	 * @return the task Id.
	 */
	public long getTaskId() {
		return taskId;
	}

	/**
	 * Set the task Id.
	 * @param id the new task id.
	 */
	public void setTaskId(long id) {
		this.taskId = id;
	}

	/**
	 * Get the author Id.
	 * @return the author id.
	 */
	public long getAuthorId() {
		return authorId;
	}

	/**
	 * Set the author Id.
	 * @param id the author id.
	 */
	public void setAuthorId(long id) {
		this.authorId = id;
	}

	/**
	 * Get the status.
	 * @return the status.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Set the status.
	 * @param status the status.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Set the user Id.
	 * <P>
	 * The user ID is left unchanged while the status is 2.
	 * 
	 * @param userId a user ID
	 */
	public void setUserId(long userId) {
		// While status is 2 the user id is frozen; use setUserIdUnchecked to change it anyway.
		if (status == 2) {
			return;
		}
		this.userId = userId;
	}

	/**
	 * Get the user Id.
	 * @return the user Id.
	 */
	public long getUserId() {
		return userId;
	}

	/**
	 * Set the user Id without checking for the issue status. See setUserId.
	 * @param userId a user ID
	 */
	public void setUserIdUnchecked(long userId) {
		this.userId = userId;
	}

	/**
	 * Get User ID without check on status
	 * 
	 * @return the user ID
	 */
	public long getUserIdUnchecked() {
		return userId;
	}

	/**
	 * Get the visibility.
	 * @return the visibility.
	 */
	public int getVisibility() {
		return visibility;
	}

	/**
	 * Set the visibility.
	 * @param type the visibility.
	 */
	public void setVisibility(int type) {
		this.visibility = type;
	}

	/**
	 * Get the issue type ID (used when the message is an issue)
	 * @return the issue type
	 */
	public long getIssueTypeId() {
		return issueTypeId;
	}

	private transient IssueType cachedIssueType = null;

	/**
	 * -7 is a sentinel that never matches a loaded id, so the first call always scans the sandbox.
	 */
	private transient long cachedIssueTypeId = -7L;
	
	/**
	 * Returns the issue type whose id equals issueTypeId, caching it until issueTypeId changes.
	 * When no type matches, null is returned and nothing is cached, so every later call scans
	 * again.
	 */
	public IssueType getIssueType(Sandbox sb) {
		if (issueTypeId!=cachedIssueTypeId) {
			if (sb!=null) {
				Iterator it=sb.getIssueTypes();
				while (it.hasNext()) {
					IssueType it0=(IssueType) it.next();
					if (it0.getTypeId()==issueTypeId) {
						cachedIssueTypeId=issueTypeId;
						cachedIssueType=it0;
						return cachedIssueType;
					}
				}
			} else {
				// A null sandbox is only allowed on a cache hit; otherwise the assertion fires
				// before null is returned.
				Verify.assertTrue(false,"Trying to get an issue type with a null sandbox. mIssueType = "+Long.toString(issueTypeId));
				return null;
			}
		} else {
			return cachedIssueType;
		}
		return null;
	}

	/**
	 * Set the issue type ID.
	 * @param id issue type ID.
	 */
	public void setIssueTypeId(long id) {
		this.issueTypeId = id;
	}

	/**
	 * Get the sort order.
	 * @return the sort order
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Set the sort order.
	 * @param index the sort order
	 */
	public void setSortOrder(int index) {
		this.sortOrder = index;
	}

	/**
	 * Get the description
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Set the description
	 * @param text the description
	 */
	public void setDescription(String text) {
		this.description = text;
	}

	/**
	 * Get the date this posting was modified.
	 * @return the date modified.
	 */
	public Date getModifiedDate() {
		return modifiedDate;
	}

	/**
	 * Set the date this posting was modified.
	 * @param modifiedDate the date modified.
	 */
	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * Get the date this posting was last active.
	 * @return the date
	 */
	public Date getLastActivityDate() {
		return lastActivityDate;
	}

	/**
	 * Set the date this posting was last active.
	 * @param activeDate the date the posting was active.
	 */
	public void setLastActivityDate(Date activeDate) {
		this.lastActivityDate = activeDate;
	}

	/**
	 * Get the title of the posting
	 * @return the title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the posting.
	 * @param title the new title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the lock version.
	 * @return the lock version.
	 */
	public long getInternalLock() {
		return lockVersion;
	}

	/**
	 * Set the lock version.
	 * @param lockVersion the new lock version.
	 */
	public void setInternalLock(long lockVersion) {
		this.lockVersion = lockVersion;
	}

	/**
	 * Get the post count.
	 * @return the post count.
	 */
	public long getPostCount() {
		return postCount;
	}

	/**
	 * Set the post count.
	 * @param postCount the new post count.
	 */
	public void setPostCount(long postCount) {
		this.postCount = postCount;
	}

	/**
	 * Get the date this posting was created.
	 * @return the date created.
	 */
	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * Set the date this posting was created.
	 * @param createdDate the date created.
	 */
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * Get the class name.
	 * @return the class name.
	 */
	public String toString() {
		return this.getClass().getName();
	}

	/**
	 * Write a thread key to the specified DynamicPersistentObject.
	 * @param dpo the DynamicPersistentObject.
	 */
	public void writeThreadKey(DynamicPersistentObject dpo) {
		// The key is stored as double data, so keys above 2^53 would lose precision.
		dpo.putData(ForumThreadTable.internalId, new FieldDoubleData(null, threadKey));
	}

	/**
	 * Process the columns of the posting table.
	 * @param pcc the ProcessColControl.
	 */
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		// Only the internal id column is flagged true, which marks it as the key. The column names
		// do not match the fields, for example parentId reads projectId and createdDate reads
		// lastPostDate. Keep each pairing when renaming.
		threadKey = processColumn(pcc, ForumThreadTable.internalId, threadKey, true);
		taskId = processColumn(pcc, ForumThreadTable.taskId, taskId, false);
		parentId = processColumn(pcc, ForumThreadTable.projectId, parentId, false);
		rootId = processColumn(pcc, ForumThreadTable.orgId, rootId, false);
		lastReplyId = processColumn(pcc, ForumThreadTable.resourceId, lastReplyId, false);
		authorId = processColumn(pcc, ForumThreadTable.creatorId, authorId, false);
		userId = processColumn(pcc, ForumThreadTable.personId, userId, false);
		title = processColumn(pcc, ForumThreadTable.title, title, false);
		postCount = processColumn(pcc, ForumThreadTable.postingsCount, postCount, false);
		// Dates go through the DST-aware variant; the other columns use the plain one.
		createdDate = processColumnWithDST(pcc, ForumThreadTable.lastPostDate, createdDate, false);
		modifiedDate = processColumnWithDST(pcc, ForumThreadTable.createDate, modifiedDate, false);
		status = processColumn(pcc, ForumThreadTable.threadType, status, false);
		sortOrder = processColumn(pcc, ForumThreadTable.issueStatus, getSortOrder(), false);
		visibility = processColumn(pcc, ForumThreadTable.issuePriority, visibility, false);
		issueTypeId = processColumn(pcc, ForumThreadTable.issueType, issueTypeId, false);
		lastActivityDate = processColumnWithDST(pcc, ForumThreadTable.issueDueDate, lastActivityDate, false);
		description = processColumn(pcc, ForumThreadTable.issueDescription, description, false);
		lockVersion = processColumn(pcc, ForumThreadTable.internalLock, lockVersion, false);
	}

	/**
	 * Copy fields from another posting.
	 * @param from the BasicForumThread to copy from.
	 */
	public void copyFrom(BasicForumThread from) {
		// Shallow copy: the Date and String references are shared with from, so mutating a Date
		// changes both objects. The transient issue type cache is not copied and rebuilds on first
		// use.
		threadKey = from.threadKey;
		taskId = from.taskId;
		parentId = from.parentId;
		forumId = from.forumId;
		rootId = from.rootId;
		lastReplyId = from.lastReplyId;
		authorId = from.authorId;
		userId = from.userId;
		title = from.title;
		postCount = from.postCount;
		createdDate = from.createdDate;
		modifiedDate = from.modifiedDate;
		status = from.status;
		sortOrder = from.sortOrder;
		visibility = from.visibility;
		issueTypeId = from.issueTypeId;
		lastActivityDate = from.lastActivityDate;
		description = from.description;
		lockVersion = from.lockVersion;
		// The session id is copied as well, so the copy belongs to the same session as the source.
		this.setSessionID(from.getSessionID());
	}
}
