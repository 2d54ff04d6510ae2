package com.selsaza.psnext.collaboration;

// Owner of attachment panels; handles requests to remove a panel.
public interface ForumAttachmentPanelContainer {
	public void removeAttachment(ForumAttachmentPanel panel);
}
