/*
 * Chooses the icons an outline view draws for forum tree nodes: expand and collapse glyphs, and
 * one icon per node. The constructor loads the fixed icon set once through ImageUtil.
 * getExpandedIcon casts the key to ForumTreeNode and tests its flags in a fixed order, and the
 * first match decides. Attachment nodes get the platform's icon for their file extension, found
 * through a temporary file and kept in a static cache shared by every instance. Issue nodes pick
 * open, overdue, closed, read or unread icons from the issue type, status code, due date and the
 * user's last-read time.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;
import com.selsaza.psnext.util.Util;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class ForumOutlineIconProvider implements OutlineNodeIconProvider {

	private Icon projectIcon;

	private Icon workPackageIcon;

	private Icon taskIcon;

	private Icon expandIcon;

	private Icon collapseIcon;

	private Icon expandSelectedIcon;

	private Icon collapseSelectedIcon;

	private Icon documentIcon;

	private Icon summaryTaskIcon;

	private Icon corpIcon;

	private Icon orgTreeIcon;

	private Icon orgTreeChildIcon;

	/**
	 * Loaded in the field initializer, so it is set before the constructor body runs; all the
	 * other icons are loaded in the constructor.
	 */
	private Icon projectFolderIcon = ImageUtil.loadIcon("projectfolder.png"); //$NON-NLS-1$

	private Icon portfolioFolderIcon;

	private Icon portfolioIcon;

	private Icon docFolderIcon;

	private Icon issueFolderOpenIcon;

	private Icon issueClosedIcon;

	private Icon issueOpenIcon;

	private Icon issueOverdueIcon;

	private Icon readNotesIcon;

	private Icon unreadNotesIcon;

	private Icon postIcon;

	private Icon unreadPostIcon;

	/**
	 * Keyed by the extension with its leading dot, such as ".pdf", and holding only icons the file
	 * system view returned non-null; being static, its entries outlive any one provider.
	 */
	public static HashMap extensionIconCache = new HashMap();

	public ForumOutlineIconProvider() {
		this.projectIcon = ImageUtil.loadIcon("projicon1.png"); //$NON-NLS-1$
		this.workPackageIcon = ImageUtil.loadIcon("wpicon1.png"); //$NON-NLS-1$
		this.taskIcon = ImageUtil.loadIcon("taskicon.png"); //$NON-NLS-1$
		this.expandSelectedIcon = ImageUtil.loadIcon("plussignwhite.gif"); //$NON-NLS-1$
		this.collapseSelectedIcon = ImageUtil.loadIcon("minussignwhite.gif"); //$NON-NLS-1$
		this.expandIcon = ImageUtil.loadIcon("plussign.gif"); //$NON-NLS-1$
		this.collapseIcon = ImageUtil.loadIcon("minussign.gif"); //$NON-NLS-1$
		this.summaryTaskIcon = ImageUtil.loadIcon("ptaskicon.png"); //$NON-NLS-1$
		this.documentIcon = ImageUtil.loadIcon("document.png"); //$NON-NLS-1$
		this.corpIcon = ImageUtil.loadIcon("aclcorp.png"); //$NON-NLS-1$
		this.orgTreeIcon = ImageUtil.loadIcon("aclorgtree.png"); //$NON-NLS-1$
		this.orgTreeChildIcon = ImageUtil.loadIcon("orgtreechild.png"); //$NON-NLS-1$
		this.docFolderIcon = ImageUtil.loadIcon("docfolder.png"); //$NON-NLS-1$
		this.issueFolderOpenIcon = ImageUtil.loadIcon("issuefolderopen.png"); //$NON-NLS-1$
		this.issueClosedIcon = ImageUtil.loadIcon("issueclosed.png"); //$NON-NLS-1$
		this.issueOpenIcon = ImageUtil.loadIcon("issueopen.png"); //$NON-NLS-1$
		this.issueOverdueIcon = ImageUtil.loadIcon("issueoverdue.png"); //$NON-NLS-1$
		this.readNotesIcon = ImageUtil.loadIcon("readnotes.png"); //$NON-NLS-1$
		this.unreadNotesIcon = ImageUtil.loadIcon("unreadnotes.png"); //$NON-NLS-1$
		this.postIcon = ImageUtil.loadIcon("post.png");
		this.unreadPostIcon = ImageUtil.loadIcon("postunread.png");
		this.portfolioFolderIcon = ImageUtil.loadIcon("portfoliofolder.png");
		this.portfolioIcon = ImageUtil.loadIcon("portfolio.png");

	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider#hasIcons()
	 */
	@Override
	public boolean hasIcons() {
		// Always true, so the outline asks this provider for node icons.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider#getIcon4(java.lang.Object)
	 */
	@Override
	public Icon getIcon4(Object key) {
		// Any key that is not a ForumTreeNode makes the cast throw ClassCastException; project
		// rows get the selected-style glyph and every other row the plain one.
		ForumTreeNode node = (ForumTreeNode) key;
		if (node.isProject) {
			return this.expandSelectedIcon;
		}

		return this.expandIcon;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider#getCollapsedIcon(java.lang.Object)
	 */
	@Override
	public Icon getCollapsedIcon(Object key) {
		// Mirrors getIcon4: project rows use the selected-style minus glyph.
		ForumTreeNode node = (ForumTreeNode) key;
		if (node.isProject) {
			return this.collapseSelectedIcon;
		}

		return this.collapseIcon;
	}

	/* (non-Javadoc)
	 * @see com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider#getExpandedIcon(java.lang.Object)
	 */
	@Override
	public Icon getExpandedIcon(Object key) {
		// The branches run top to bottom and the first true flag wins, so a node flagged both as
		// projects root and as project shows the project folder icon; placeholders return null at
		// once, so no icon is drawn.
		Icon icon = null;
		ForumTreeNode node = (ForumTreeNode) key;
		if (node.isProjectsRoot) {
			icon = projectFolderIcon;
		}
		else if (node.isProjectsFilter) {
			icon = portfolioIcon;
		}
		else if (node.isPortfolioFilter) {

			icon = portfolioFolderIcon;
		}
		else if (node.isFilterFolder) {
			icon = this.portfolioIcon;
		}
		else if (node.isDocumentsRoot) {
			icon = docFolderIcon;
		}
		else if (node.isIssuesRoot) {
			icon = issueFolderOpenIcon;
		}
		else if (node.isPlaceholder) {
			return null;
		}
		else if (node.isProject) {
			icon = this.projectIcon;
		}
		else if (node.isTask && node.task != null && node.task.summary) {
			icon = this.summaryTaskIcon;
		}
		else if (node.isTask) {
			icon = this.taskIcon;
		}
		else if (node.isWorkPackage) {
			icon = this.workPackageIcon;
		}
		else if (node.isOrganization) {
			// An expanded organization shows the corporation icon; a collapsed one shows the tree
			// icon when it has organization children, and the child icon otherwise.
			if (node.expanded) {
				icon = this.corpIcon;
			}
			else if (node.hasOrgChild()) {
				icon = this.orgTreeIcon;
			}
			else {
				icon = this.orgTreeChildIcon;
			}
		}
		else if (node.file != null) {
			// Looked up by extension through the static cache, so files of one type share an icon.
			icon = iconForNode(node);
		}
		else if (node.issue != null) {
			// The type comes from the current context; with no type, the built-in issue icons and
			// the status and due-date rule at the end of this branch apply.
			IssueType issueType = node.issue.getIssueType(Util.getCurrentContext());
			if (issueType != null) {
				// Types that carry their own icons use them; otherwise the built-in icons further
				// down are used with the same rules.
				if (issueType.getIcons() != null) {
					if (!issueType.getSimpleTopic()) {
						int state = node.issue.getStatusCode(Util.getSandbox());
						Date d = new Date();
						// Status code 0 counts as open and any other code as closed. For an open
						// issue due yesterday, its getTime() is below now, so the overdue icon is
						// chosen; due tomorrow gives the open icon.
						if (state == 0) {
							// Open issues whose due date is now or already past show as overdue; an
							// issue with no due date shows as open.
							if (node.issue.getDueDate() == null || node.issue.getDueDate().getTime() > d.getTime()) {
								icon = issueType.getOpenIcon();
							}
							else {
								icon = issueType.getOverdueIcon();
							}
						}
						else {
							icon = issueType.getClosedIcon();
						}
					}
					else {
						// Simple topics show read or unread instead of status. The user's
						// last-read time for the issue is compared with the date of the last
						// element of messages_list, or with the issue's modified date when that
						// list is null or empty. Example: read at 10:00, last message at 10:05,
						// three posts, so the overdue icon marks the topic unread.
						Date d1 = Client.getUserOptions().getCollaborationOptions().getLastRead(node.issue.getInternalId());
						if (d1 != null) {
							long lastMessageTime = 0;
							if (node.messages_list != null && node.messages_list.size() > 0) {
								lastMessageTime = ((ForumMessage) node.messages_list.getLast()).getDate().getTime();
							}
							else {
								lastMessageTime = node.issue.getModifiedDate().getTime();
							}
							if (d1.getTime() < lastMessageTime && node.issue.getPostCount() > 0) {
								icon = issueType.getOverdueIcon();
							}
							else {
								icon = issueType.getOpenIcon();
							}
						}
						else {
							// With no last-read record, any post at all counts as unread.
							if (node.issue.getPostCount() > 0) {
								icon = issueType.getOverdueIcon();
							}
							else {
								icon = issueType.getOpenIcon();
							}
						}
					}
				}
				else {
					// Same rules as above, using the provider's own issue icons, and the read and
					// unread notes icons for simple topics.
					if (!issueType.getSimpleTopic()) {
						int state = node.issue.getStatusCode(Util.getSandbox());
						Date d = new Date();
						if (state == 0) {
							if (node.issue.getDueDate() == null || node.issue.getDueDate().getTime() > d.getTime()) {
								icon = issueOpenIcon;
							}
							else {
								icon = issueOverdueIcon;
							}
						}
						else {
							icon = issueClosedIcon;
						}
					}
					else {
						Date d1 = Client.getUserOptions().getCollaborationOptions().getLastRead(node.issue.getInternalId());
						if (d1 != null) {
							long lastMessageTime = 0;
							if (node.messages_list != null && node.messages_list.size() > 0) {
								lastMessageTime = ((ForumMessage) node.messages_list.getLast()).getDate().getTime();
							}
							else {
								lastMessageTime = node.issue.getModifiedDate().getTime();
							}
							if (d1.getTime() < lastMessageTime && node.issue.getPostCount() > 0) {
								icon = unreadNotesIcon;
							}
							else {
								icon = readNotesIcon;
							}
						}
						else {
							if (node.issue.getPostCount() > 0) {
								icon = unreadNotesIcon;
							}
							else {
								icon = readNotesIcon;
							}
						}
					}
				}
			}
			else {
				// No issue type: only the status and due-date rule applies, with the built-in
				// icons.
				int state = node.issue.getStatusCode(Util.getSandbox());
				Date d = new Date();
				if (state == 0) {
					if (node.issue.getDueDate() == null || node.issue.getDueDate().getTime() > d.getTime()) {
						icon = issueOpenIcon;
					}
					else {
						icon = issueOverdueIcon;
					}
				}
				else {
					icon = issueClosedIcon;
				}
			}
		}
		else if (node.isPost) {
			if (node.getMessage().visible) icon = unreadPostIcon;
			else icon = postIcon;
		}
		else {
			// A node matching no flag falls back to the corporation icon.
			icon = this.corpIcon;
		}

		return icon;
	}

	/**
	 * Static, so other code can get a file icon without a provider instance.
	 */
	public static Icon iconForNode(ForumTreeNode node) {
		return iconForFile(node.file);
	}

	public static Icon iconForFile(ForumFile file) {
		// Any Throwable from the lookup, such as a null file, a missing dot or a temp-file
		// failure, is swallowed and the default document icon is returned.
		try {
			String filename = file.getFileName();
			if (filename != null) {
				// The extension runs from the last dot to the end, so "report.final.pdf" gives
				// ".pdf". A name without a dot makes lastIndexOf return -1 and substring throw,
				// which ends in the default icon.
				String extension = filename.substring(filename.lastIndexOf('.'), filename.length());

				// check cache for icon matching this file
				Icon icon = (Icon) extensionIconCache.get(extension);
				if (icon != null) {
					return icon;
				}

				// The temp file is deleted once the icon has been looked up.
				File tmpFile = File.createTempFile("fdoiconneeded", extension); //$NON-NLS-1$
				icon = FileSystemView.getFileSystemView().getSystemIcon(tmpFile);
				// Only non-null icons are cached, so an extension with no system icon is looked up
				// again, with a new temp file, on every call.
				if (icon != null) {
					// stick it in cache
					extensionIconCache.put(extension, icon);
					tmpFile.delete();
					return icon;
				}

				// done with tempFile
				tmpFile.delete();
			}
		}
		catch (Throwable e) {
			// ignore
		}

		// have to use a default icon
		return ImageUtil.loadIcon("document.png");
	}

}
