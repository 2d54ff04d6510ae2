/*
 * Holds one forum post: its ids, subject, date, author, attachment links and a styled document
 * body. processColumns maps the post to and from database columns with the same calls, branching
 * on pcc.isReadOperation() only for the document column. writeExternal and readExternal move the
 * core fields through a stream in one fixed order that both must keep. The post acts as its own
 * field data provider and provider holder under id 29, with no user data block and no summary
 * iterator. resolveParent finds the issue or file the post belongs to from its forum id.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PersonName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

public class ForumPost extends PersistentObject implements MemoryManagedFieldDataProvider, FieldDataProviderProvider,
		Externalizable {

	public static final long serialVersionUID = -1777777777777777771L;

	private long internalId;

	private long forumId;

	private long threadId;

	private long sentTime = 0;

	private long editTime = 0;

	private long readTime = 0;

	private String subject;

	private Date postDate;

	public String body;

	/**
	 * Created up front so processColumns can call the setters on it while reading; readExternal
	 * replaces the whole object.
	 */
	private PersonName author = new PersonName();

	public LinkedNodeList attachmentLinks;

	/**
	 * Created lazily by getDocument; processColumns and writeExternal read the field directly, so
	 * it can still be null when they wrap it.
	 */
	private ExtForumPostDocument document = null;

	// The person who wrote the post.
	private long posterId;

	// Where the post was written: project, work package and organization (0 when none).
	private long projectId;
	private long workPackageId;
	private long organizationId;

	public ForumPost() {
		// Starts as an empty list, so the attachment column and the stream have a list to write
		// before any load.
		attachmentLinks = new LinkedNodeList();
	}

	@Override
	public int getFieldDataProviderId() {
		// Fixed id that getFieldListProvider hands to the sandbox to fetch this provider's field
		// list.
		return 29;
	}

	@Override
	public UserDataBlock getUserDataBlock() {
		return null;
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		return sandbox.getFieldListProvider2(getFieldDataProviderId());
	}

	@Override
	public ExtIterator getSummaryIterator() {
		return null;

	}

	@Override
	public long getInternalId() {
		return internalId;

	}

	@Override
	public boolean isUndoable() {
		return false;

	}

	@Override
	public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
		// The post serves as its own holder and its own provider, so both calls return this.
		return this;
	}

	@Override
	public FieldDataProvider getFieldDataProvider() {
		return this;
	}

	public ExtForumPostDocument getDocument() {
		if (document == null) {
			document = new ExtForumPostDocument();
		}

		return document;
	}

	public void setDocument(ExtForumPostDocument document) {
		this.document = document;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Same value as getInternalId.
	 */
	public long getPostId() {
		return internalId;
	}

	public void setInternalId(long i) {
		internalId = i;
	}

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long id) {
		forumId = id;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long t) {
		sentTime = t;
	}

	public long getEditTime() {
		return editTime;
	}

	public void setEditTime(long t) {
		editTime = t;
	}

	public long getReadTime() {
		return readTime;
	}

	public void setReadTime(long t) {
		readTime = t;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long id) {
		threadId = id;
	}

	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date date) {
		postDate = date;
	}

	/**
	 * Copies the four name parts into the existing author object instead of keeping the caller's
	 * PersonName; a null name throws NullPointerException. The poster id behind getAuthorId is a
	 * separate field that this does not change.
	 */
	public void setAuthor(PersonName name) {
		this.author.setFirst(name.getFirst());
		this.author.setMiddle(name.getMiddle());
		this.author.setLast(name.getLast());
		this.author.setID(name.getID());
	}

	public String getAuthorName() {
		return author.getDisplayName();
	}

	public long getAuthorId() {
		return posterId;
	}

	public void setAuthorId(long id) {
		posterId = id;
	}

	public long getProjectId() {
		return projectId;
	}

	public void setProjectId(long id) {
		projectId = id;
	}

	public long getWorkPackageId() {
		return workPackageId;
	}

	public void setWorkPackageId(long id) {
		workPackageId = id;
	}

	public long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(long id) {
		organizationId = id;
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

	public void addAttachments(CollaborationDataCache cache) {
		Date currentDate = new Date();
		for (int i = 0; i < attachmentLinks.size(); i++) {
			ForumAttachmentLink link = (ForumAttachmentLink) attachmentLinks.get(i);
			for (int attIndex = 0; attIndex < link.position; attIndex++) {
				cache.deleteAttachment(new ForumAttachment(link.getName(), link.getAttachmentId(), 0, 0, currentDate,
						attIndex));
			}
		}
	}

	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		// Each call's result is stored back, so these lines both fill the fields on a read and
		// supply them on a write.
		internalId = processColumn(pcc, ForumPostTable.internalId, internalId, true);
		// The forum id is kept in the thread-id column of the post table.
		forumId = processColumn(pcc, ForumPostTable.threadId, forumId, false);
		posterId = processColumn(pcc, ForumPostTable.posterId, posterId, false);
		subject = processColumn(pcc, ForumPostTable.title, subject, false);
		postDate = processColumnWithDST(pcc, ForumPostTable.postDate, postDate, false);

		// The object column may hold a bare ForumPostDocument, which is converted, or a
		// ForumDocumentIOWrapper, whose document is taken; any other value, null included, leaves
		// document as it was.
		if (pcc.isReadOperation()) {
			// The post's own key is its thread id, as ForumPostWriter stores it.
			threadId = internalId;
			Object obj = processColumn(pcc, ForumPostTable.postObj, (Object) null, false);
			if (obj instanceof ForumPostDocument) {
				document = ForumDocumentIOWrapper.convertDocument((ForumPostDocument) obj);
			}
			else if (obj instanceof ForumDocumentIOWrapper) {
				ForumDocumentIOWrapper wrapper = (ForumDocumentIOWrapper) obj;
				document = wrapper.getDocument();
			}
		}
		else {
			// Writes always go through a wrapper, never a bare document.
			ForumDocumentIOWrapper wrapper = new ForumDocumentIOWrapper(document);
			processColumn(pcc, ForumPostTable.postObj, wrapper, false);
		}

		attachmentLinks = (LinkedNodeList) processColumn(pcc, ForumPostTable.attachObj, attachmentLinks, false);

		// The author's name parts and id come from the person table columns joined to the post
		// row.
		author.setFirst(processColumn(pcc, PersonTable.firstName, author.getFirst(), true));
		author.setMiddle(processColumn(pcc, PersonTable.middleName, author.getMiddle(), true));
		author.setLast(processColumn(pcc, PersonTable.lastName, author.getLast(), true));
		author.setID(processColumn(pcc, PersonTable.personId, author.getID(), true));
		author.setID(processColumn(pcc, PersonTable.personId, author.getID(), true));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Format marker written before the superclass data; readExternal reads it first and takes
		// the wrapper path when it is above 0.
		out.writeInt(1);
		super.writeExternal(out);

		out.writeLong(internalId);
		out.writeLong(forumId);
		out.writeLong(threadId);

		out.writeObject(subject);
		out.writeObject(postDate);

		out.writeObject(new ForumDocumentIOWrapper(document));

		out.writeObject(attachmentLinks);
		out.writeObject(author);
		out.writeLong(posterId);

	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int p = in.readInt();
		super.readExternal(in);

		internalId = in.readLong();
		forumId = in.readLong();
		threadId = in.readLong();

		subject = (String) in.readObject();
		postDate = (Date) in.readObject();

		// A marker of 0 or less means the stream holds a bare ForumPostDocument, which is
		// converted through ForumDocumentIOWrapper.
		if (p > 0) {
			ForumDocumentIOWrapper wrapper = (ForumDocumentIOWrapper) in.readObject();
			document = wrapper.getDocument();
		}
		else {
			document = ForumDocumentIOWrapper.convertDocument((ForumPostDocument) in.readObject());
		}
		attachmentLinks = (LinkedNodeList) in.readObject();
		// The stored author replaces the field object outright, unlike setAuthor, which copies the
		// parts.
		author = (PersonName) in.readObject();
		posterId = in.readLong();

	}

	/**
	 * The forum id may refer to an issue or to a document (file) forum; the issue is tried first.
	 */
	public FieldDataProvider resolveParent(Sandbox sandbox) {
		IssueObject iss = sandbox.getIssueCache().getIssue(this.getForumId());
		if (iss != null) {
			return iss;
		}

		return sandbox.getForumFileHash().getFileById(this.getForumId());
	}
}
