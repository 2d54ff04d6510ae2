/*
 * Base for post search results found through an attached document: isDocumentResult reports true.
 * processColumns fills the post id, thread id, title, date and author, plus the file's name, id
 * and size. Subclasses call this processColumns first and add their scope columns, then append
 * their own names after this class's stream data. The stream holds a 0 marker ahead of
 * ForumPostSearchResult's data, and the file fields come only from columns.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.PersonTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostDocSearchResult extends ForumPostSearchResult implements Externalizable {
	public static final long serialVersionUID = -1777777774477777771L;

	/**
	 * This is a result fetched on document search
	 */
	@Override
	public boolean isDocumentResult() {
		return true;
	}
	public ForumPostDocSearchResult() {
	}

	// The attached document the post was found through (file table columns).
	public String fileName;
	public long fileId;
	public long fileSize;

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		// Does not call super.processColumns, so this list is the full set of post, file and
		// person columns for the whole family.
		internalId = processColumn(pcc, ForumPostTable.internalId, internalId, true);
		threadId = processColumn(pcc, ForumPostTable.threadId, threadId, false);
		fileName = processColumn(pcc, ForumFileTable.filename, fileName, false);
		fileId = processColumn(pcc, ForumFileTable.internalId, fileId, true);
		postTitle = processColumn(pcc, ForumPostTable.title, postTitle, false);
		postDate = processColumnWithDST(pcc, ForumPostTable.postDate, postDate, false);
		author.setFirst(processColumn( pcc, PersonTable.firstName, author.getFirst(), true ));
		author.setMiddle(processColumn( pcc, PersonTable.middleName, author.getMiddle(), true ));
		author.setLast(processColumn( pcc, PersonTable.lastName, author.getLast(), true ));
		author.setID(processColumn( pcc, PersonTable.ID, author.getID(), true ));
		fileSize = processColumn(pcc, ForumFileTable.fileSize, fileSize, false);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		super.writeExternal(out);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The marker is read only to keep the stream aligned with writeExternal.
		in.readInt();
		super.readExternal(in);
	}
}
