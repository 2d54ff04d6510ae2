package com.selsaza.psnext.mail;

import com.selsaza.psnext.framework.EmailContentsPanel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A panel holding one AttachmentItem per attachment.
 * 
 */
public class AttachmentItemPanel extends JPanel implements AttachmentContainer {
	public static final long serialVersionUID = -7640070102666666340L;

	public ExtGridBagLayout layout = new ExtGridBagLayout();
	public Border border;
	public Component parent; 
	public List items = null;
	public boolean readOnly = false;
	
	/**
	 * Construct a new AttachmentItemPanel object.
	 * 
	 * @param parent The parent Component (usually a dialog or frame)
	 */
	public AttachmentItemPanel(Component parent, boolean readOnly) {

		this(parent, null, readOnly);
	}

	/**
	 * Construct a new AttachmentItemPanel object.
	 * 
	 * @param parent The parent Component (usually a dialog or frame)
	 */
	public AttachmentItemPanel(Component parent, Attachment attach, 
			boolean readOnly) {

		this.parent = parent;
		this.readOnly = readOnly;

		try {
			initLayout();
			if (attach != null) {
				addAttachment(attach);
			}
		} catch (Exception e) {
			ErrorProcessing.reportWithContext(e, "Initialization error in AttachmentItemPanel");
		}
	}

	private void initLayout() throws Exception {
		border = BorderFactory.createEmptyBorder();

		this.setLayout(layout);
		this.setBackground(Color.white);

		border = BorderFactory.createEmptyBorder();
		// This FlowLayout replaces the grid-bag layout set above, so the items flow left to right
		// with 4-pixel gaps.
		this.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 4));
		this.setBackground(Color.white);
	}

	public void removeItem(AttachmentItem item) {
		// Items in the list and child components are assumed to share the same index, so the same
		// i removes both. Adding children by any other path breaks this.
		for (int i=0; i<items.size(); i++) {
			AttachmentItem tempItem = (AttachmentItem)items.get(i);
			if (item == tempItem) {
				items.remove(i);
				this.remove(i);
				break;
			}
		}
		
		// After a removal, images are renumbered by their position in the whole list, non-image
		// items included, matching how addAttachment numbers them.
		updateImageNumbers();
		
		this.validate();
		this.repaint();
		
		// Refresh the attachment tabs of the contents panel
		if (parent instanceof EmailContentsPanel) {
			((EmailContentsPanel)parent).updateAttachmentTabs(false);
		}
	}
	
	public void updateImageNumbers() {
		// Update image numbers for images only
		for (int i=0; i<items.size(); i++) {
			AttachmentItem tempItem = (AttachmentItem)items.get(i);
			if (tempItem.attachment instanceof ImageAttachment) {
				tempItem.setImageIndex(i);
			}
		}
	}
	
	public void clearItems() {
		if (items != null) {
			// Removing from the end keeps the list and component indices aligned while each
			// removal takes place.
			for (int i = items.size()-1; i>=0; i--) {
				AttachmentItem tempItem = (AttachmentItem)items.get(i);
				items.remove(i);
				this.remove(i);
			}
		}
		
		this.validate();
		this.repaint();
		
		// Refresh the attachment tabs of the contents panel
		if (parent instanceof EmailContentsPanel) {
			((EmailContentsPanel)parent).updateAttachmentTabs(false);
		}
	}

	/**
	 * Add an attachment to this panel.
	 * 
	 * @param attach The attachment
	 * @return The number of items after adding
	 */
	public int addAttachment(Attachment attach) {

		// The list is created lazily. Until the first add, items is null, and removeItem and
		// updateImageNumbers would throw.
		if (items == null) {
			items = new ArrayList();
		}

		if (attach instanceof ImageAttachment) {
			((ImageAttachment)attach).imageNumber = (items.size()+1);
		}
		
		AttachmentItem item = new AttachmentItem(parent, this, attach, readOnly);
		items.add(item);
		this.add(item);
		return items.size();
	}

	/**
	 * Return true if there are items.
	 * 
	 * @return true if there are items
	 */
	public boolean hasItems() {

		return (items != null && items.size() > 0);
	}

	/**
	 * Get the list of attachments.
	 * 
	 * @return The attachments in a list
	 */
	public List getAttachments() {
		if (items != null) {
			List attachmentList = new ArrayList();
			for (int i=0; i<items.size(); i++) {
				AttachmentItem att = (AttachmentItem)items.get(i);
				attachmentList.add(att.attachment);
			}
			return attachmentList;
		}
		// This returns null, not an empty list, when nothing has ever been added.
		return null;
	}

}
