package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.PersonTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base class for search results found through attached documents, which fills the post, file and
 * author columns.
 */
public class ForumPostDocSearchResult extends ForumPostSearchResult implements Externalizable {
	public static final long serialVersionUID = -1777777774477777771L;

	/**
	 * This is a result fetched on document search
	 */
	@Override
	public boolean isDocumentResult() {
		// Lets callers tell document hits apart from ordinary post hits.
		return true;
	}
	public ForumPostDocSearchResult() {
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
	 */
	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		// The columns here are drawn from the post, file and person tables, so the query must join
		// all three.
		internalId = processColumn(pcc, ForumPostTable.ID, internalId, true);
		forumId = processColumn(pcc, ForumPostTable.FORUM_ID, forumId, false);
		threadId = processColumn(pcc, ForumPostTable.THREAD_ID, threadId, false);
		fileName = processColumn(pcc, ForumFileTable.FILE_NAME, fileName, false);
		fileId = processColumn(pcc, ForumFileTable.FILE_ID, fileId, false);
		subject = processColumn(pcc, ForumPostTable.SUBJECT, subject, false);
		postDate = processColumnWithDST(pcc, ForumPostTable.POST_DATE, postDate, false);
		// Author name parts are read as single fields; setAuthor-style copying is not involved
		// here.
		author.setFirst(processColumn( pcc, PersonTable.FIRST_NAME, author.getFirst(), true ));
		author.setMiddle(processColumn( pcc, PersonTable.MIDDLE_NAME, author.getMiddle(), true ));
		author.setLast(processColumn( pcc, PersonTable.LAST_NAME, author.getLast(), true ));
		author.setID(processColumn( pcc, PersonTable.ID, author.getID(), true ));
		fileSize = processColumn(pcc, ForumFileTable.FILE_SIZE, fileSize, false);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the version marker is added here; all field serialization is left to the
		// superclass.
		out.writeInt(0);
		super.writeExternal(out);
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readInt();
		super.readExternal(in);
	}
}
