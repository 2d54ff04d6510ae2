/*
 * Draws each node of a forum tree as a label whose icon, font style and colour show the node's
 * kind and state. Icons are loaded once at construction, and the plain, bold and italic fonts are
 * derived from the renderer's font on the first render and then reused. Each call lets the
 * superclass set up the text and selection, resets the colour and font, and then goes down a chain
 * of node-kind checks in which the first match wins. Issue and post nodes turn bold when they hold
 * unread content, and some kinds are greyed when highlighting is on.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;

public class ForumHierarchyTreeCellRenderer extends ExtDefaultTreeCellRenderer {

        private Icon portfolioIcon;
        private Icon projectIcon;
        private Icon workPackageIcon;
        private Icon readNotesIcon;
        private Icon documentIcon;
        private Icon postIcon;
        private Icon orgTreeIcon;
        private Icon unreadPostIcon;
        private Icon unreadNotesIcon;
        private Icon taskIcon;
        private Icon projectTaskIcon;
        private Icon portfolioFolderIcon;
        private Icon projectFolderIcon;
        private Icon issueClosedIcon;
        private Icon issueOpenIcon;
        private Icon issueOverdueIcon;
        private Icon issueFolderClosedIcon;
        private Icon issueFolderOpenIcon;
        private Icon issueFolderOverdueIcon;
        private Icon orgTreeChildIcon;
        private Icon aclCorpIcon;
        private Icon docFolderIcon;

        public Font plainFont = null;
        public Font boldFont = null;
        public Font italicFont = null;

        /**
         * When true, projects, work packages and organisation nodes whose access level is below 4
         * are drawn in dark grey italics.
         */
        private boolean highlightEnabled = false;
        /**
         * Forwarded to node.getAccessLevel on each highlight check.
         */
        private boolean countDescendants = true;

        public ForumHierarchyTreeCellRenderer(boolean highlightEnabled, boolean countDescendants) {

                super();

                this.highlightEnabled = highlightEnabled;
                this.countDescendants = countDescendants;

                // All icons are loaded by file name here, so rendering a cell does no image
                // loading.
                aclCorpIcon = ImageUtil.loadIcon("aclcorp.png");
                orgTreeChildIcon = ImageUtil.loadIcon("orgtreechild.png");
                projectIcon = ImageUtil.loadIcon("projicon1.png");
                workPackageIcon = ImageUtil.loadIcon("wpicon1.png");
                readNotesIcon = ImageUtil.loadIcon("readnotes.png");
                portfolioIcon = ImageUtil.loadIcon("portfolio.png");
                documentIcon = ImageUtil.loadIcon("document.png");
                postIcon = ImageUtil.loadIcon("post.png");
                orgTreeIcon = ImageUtil.loadIcon("aclorgtree.png");
                unreadPostIcon = ImageUtil.loadIcon("postunread.png");
                unreadNotesIcon = ImageUtil.loadIcon("unreadnotes.png");
                taskIcon = ImageUtil.loadIcon("taskicon.png");
                projectTaskIcon = ImageUtil.loadIcon("ptaskicon.png");
                portfolioFolderIcon = ImageUtil.loadIcon("portfoliofolder.png");
                projectFolderIcon = ImageUtil.loadIcon("projectfolder.png");

                issueClosedIcon = ImageUtil.loadIcon("issueclosed.png");
                issueOpenIcon = ImageUtil.loadIcon("issueopen.png");
                issueOverdueIcon = ImageUtil.loadIcon("issueoverdue.png");
                issueFolderClosedIcon = ImageUtil.loadIcon("issuefolderclosed.png");
                issueFolderOpenIcon = ImageUtil.loadIcon("issuefolderopen.png");
                issueFolderOverdueIcon = ImageUtil.loadIcon("issuefolderoverdue.png");

                docFolderIcon = ImageUtil.loadIcon("docfolder.png");

                // tweak the border so it looks less compact
                setBorder(new EmptyBorder(0,4,0,0));
        }

        /**
         * Adds 10 pixels to each dimension of the inherited size, so a 120x16 label reports
         * 130x26; the minimum and maximum sizes are padded the same way.
         */
        public Dimension getPreferredSize() {
                Dimension superDimension = super.getPreferredSize();
                return new Dimension(superDimension.width + 10, superDimension.height + 10);
        }


        public Dimension getMinimumSize() {
                Dimension superDimension = super.getMinimumSize();
                return new Dimension(superDimension.width + 10, superDimension.height + 10);
        }


        public Dimension getMaximumSize() {
                Dimension superDimension = super.getMaximumSize();
                return new Dimension(superDimension.width + 10, superDimension.height + 10);
        }


        public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {

                Icon icon = null;
                // The superclass call comes first so that its text and selection setup is in place
                // before this method overrides font, colour and icon. value is cast to
                // ForumTreeNode without a check, so every node in the tree must be one.
                super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
                // convert to a forum node
                ForumTreeNode node = (ForumTreeNode)value;

                // Runs only on the first render, because nothing in this class resets plainFont,
                // so the three fonts stay tied to the font in effect at that moment.
                if (plainFont == null) {
                        plainFont = getFont();
                        boldFont = plainFont.deriveFont(Font.BOLD);
                        italicFont = plainFont.deriveFont(Font.ITALIC);
                }

                // Colour and font are reset on every call because the same component draws every
                // row; without this, the grey, italic or bold style of one node would carry over
                // to the next.
                if (!sel)
                        setForeground(getTextNonSelectionColor());
                else
                        setForeground(getTextSelectionColor());
                setFont(plainFont);

                if (node.isPortfolioFilter)
                        icon = portfolioIcon;
                else if (node.isProject) {
                        icon = projectIcon;
                        // A project is greyed only when highlighting is enabled and its access
                        // level is below 4; with highlighting off, the access level plays no part.
                        if (node.getAccessLevel(countDescendants) < 4 && highlightEnabled) {
                                setForeground(Color.darkGray);
                                setFont (italicFont);
                        }
                } else if (node.isTask) {
                        // Summary tasks get the project-task icon, and a task node whose task is
                        // null falls back to the plain task icon.
                        if (node.task != null && node.task.summary)
                                icon = projectTaskIcon;
                        else
                                icon = taskIcon;
                } else if (node.isWorkPackage) {
                        icon = workPackageIcon;
                        if (node.getAccessLevel(countDescendants)<4 && highlightEnabled) {
                                setForeground(Color.darkGray);
                                setFont (italicFont);
                        }
                } else if (node.issue != null) {  // issue node
                        // The issue type supplies the icons when it is present. Without a type,
                        // the built-in issue icons are used and the issue is never treated as a
                        // folder.
                        IssueType itype = node.issue.getIssueType(Util.getSandbox());
                        boolean isFolder = itype != null ? itype.getSimpleTopic() : false;
                        // A non-folder issue of kind 2 shows its state: status 1 gives the closed
                        // icon, and status 0 gives the overdue icon once the due date has passed
                        // and the open icon otherwise. Any other status leaves the icon null.
                        if (isFolder == false && node.issue.getKind() == 2) {
                            if (node.issue.getStatus()==1)
                                icon = itype != null ? itype.getClosedIcon() : issueClosedIcon;
                            if (node.issue.getStatus()==0) {
                                Date now = new Date();
                                if (node.issue.getDueDate() != null && now.getTime() > node.issue.getDueDate().getTime())
                                    icon = itype != null ? itype.getOverdueIcon() : issueOverdueIcon;
                                else
                                    icon = itype != null ? itype.getOpenIcon() : issueOpenIcon;
                            }
                        } else {
                            // Folders and issues of other kinds show unread state instead. The
                            // newest post time is the last loaded message's date, or the issue's
                            // last post date when no messages are loaded, and if it is later than
                            // the user's last-read time and the issue has posts, the node is drawn
                            // bold with the overdue icon. A never-read issue with posts is treated
                            // as unread.
                            Date lastRead = Client.getUserOptions().getCollaborationOptions().getLastRead(node.issue.getInternalId());
                            if (lastRead != null) {
                                    long topicDate = 0;
                                    if (node.messages_list!=null && node.messages_list.size()>0)
                                            topicDate = ((ForumMessage) node.messages_list.getLast()).getDate().getTime();
                                    else
                                            topicDate = node.issue.getLastPostDate().getTime();
                                    if (lastRead.getTime() < topicDate  && node.issue.getPostCount() > 0) {
                                            icon = itype != null ? itype.getOverdueIcon() : issueOverdueIcon;
                                            setFont(boldFont);
                                    } else {
                                            icon = itype != null ? itype.getOpenIcon() : issueOpenIcon;
                                            setFont(plainFont);
                                    }
                            }
                            else if ( node.issue.getPostCount() > 0) {
                                icon = itype != null ? itype.getOverdueIcon() : issueOverdueIcon;
                                setFont(boldFont);
                            }
                            else {
                                icon = itype != null ? itype.getOpenIcon() : issueOpenIcon;
                                setFont(plainFont);
                            }
                        }
                } else if (node.nodeKind == ForumTreeNode.NT_FILE_VERSION) {  // document node
                        // A document node takes its icon from ForumOutlineIconProvider; one
                        // without a file is reported through Verify.check and falls back to the
                        // generic document icon.
                        if (node.file!=null)
                                icon = ForumOutlineIconProvider.iconForNode(node);
                        else {
                                Verify.check(false, "Expected non-null m_file!");
                                icon = documentIcon;
                        }
                } else if (node.isPost) {
                        // A post stays bold with the unread icon while countUnreadPosts is above
                        // zero.
                        if (node.countUnreadPosts() > 0) {
                                icon = unreadPostIcon;
                                setFont(boldFont);
                        } else {
                                icon = postIcon;
                                setFont(plainFont);
                        }
                } else if ( (node.isOrganization) || (!node.isEnabled()) ) {
                        // The tree root gets the corporate icon whether or not it has an ACL;
                        // other nodes get the org-tree icon with an ACL and the child icon without
                        // one. Disabled nodes are italicised, and the highlight rule can also grey
                        // them.
                        if (node.hasAcl())
                                if (node == tree.getModel().getRoot())
                                        icon = aclCorpIcon;
                                else
                                        icon = orgTreeIcon;
                        else if (node == tree.getModel().getRoot())
                                icon = aclCorpIcon;
                        else
                                icon = orgTreeChildIcon;
                        if (!node.isEnabled()) {
                                setFont (italicFont);
                        }

                        if (node.getAccessLevel(countDescendants) < 4 && highlightEnabled)  {
                                setForeground(Color.darkGray);
                                setFont (italicFont);
                        }
                }  else if (node.isProjectsFilter) {
                    icon = projectFolderIcon;
                } else if (node.isFilterFolder) {
                    icon = portfolioFolderIcon;
                } else if (node.isPortfolioFilter) {
                    icon = portfolioIcon;
                }  else if (node.isDocumentsFolder)
                    icon = docFolderIcon;
                else if (node.isIssuesFolder) {
                    // A sortOrder other than 0, 1 or 2 leaves the icon null.
                    switch (node.sortOrder) {
                        case 0: // open
                            icon=issueFolderOpenIcon;
                            break;
                        case 1: // closed
                            icon=issueFolderClosedIcon;
                            break;
                        case 2: // overdue
                            icon=issueFolderOverdueIcon;
                            break;
                    }
                } else
                        icon = unreadPostIcon;
                // A node that matches none of the kinds has already been given the unread-post
                // icon by the final else, while a null icon from the issue or folder branches is
                // applied as is and leaves the label without an icon.
                setIcon(icon);
                return this;
        }

}
