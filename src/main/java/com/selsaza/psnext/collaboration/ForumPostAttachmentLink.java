/*
 * Loads only a post's id and its attachment-link list, reading the same ForumPostTable columns
 * that ForumPost uses, without the rest of the post.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.LinkedNodeList;

public class ForumPostAttachmentLink extends PersistentObject {

	public static final long serialVersionUID = -1777777777777777772L;

	private long postId;

	/**
	 * Stays null until processColumns fills it, so getAttachments can return null.
	 */
	private LinkedNodeList attachments = null;

	@Override
	public String toString() {
		return getClass().getName();
	}

	@Override
	public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
		postId = processColumn(pcc, ForumPostTable.internalId, postId, true);
		attachments = (LinkedNodeList) processColumn(pcc, ForumPostTable.attachObj, attachments, false);
	}

	public long getPostId() {
		return postId;
	}

	public LinkedNodeList getAttachments() {
		return attachments;
	}
}
