/*
 * Chooses an icon and font for each OverviewTree row from the flags set on its OverviewTreeNode.
 * Each call first lets the superclass configure the label. It then caches three fonts derived from
 * the superclass font on the first call and reloads every icon field through ImageUtil. Finally it
 * walks an if-else chain in which the first matching flag wins. Values that are not
 * OverviewTreeNode keep the superclass rendering, and a node with none of the tested flags keeps
 * the icon the superclass chose. The renderer returns itself, so one component serves every row.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTree;

/**
 * A tree cell renderer for OverviewTree. Allows icons and fonts to be set at the
 * time of rendering.
 */
public class OverviewTreeCellRenderer extends ExtDefaultTreeCellRenderer
{
    /**
     * All fifteen icon fields are reassigned on every render call, so a value stored into one from
     * outside lasts only until the next row is drawn.
     */
    public Icon issueOverdueIcon;
    public Icon issueOpenIcon;	
    public Icon issueFolderOverdueIcon;
    public Icon issueFolderOpenIcon;
    public Icon upcomingTimesheetIcon;
    public Icon overdueTimesheetIcon;
    public Icon overdueTasksIcon;
    public Icon upcomingTasksIcon;
    public Icon projectIcon;
    public Icon workPackageIcon;
    public Icon taskIcon;
    public Icon assignmentIcon;
    public Icon aclOrgIcon;
    public Icon waitingIcon;
    public Icon redNotIcon;

    /**
     * These stay null until the first render; plainFont being null is what triggers the one-time
     * font setup.
     */
    public Font plainFont = null;
    public Font boldFont = null;
    public Font italicFont = null;

    public Component getTreeCellRendererComponent(
        JTree tree,
        Object value,
        boolean sel,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocus
    ) {
        // The superclass call runs first so its defaults are in place before the code below
        // overrides icon and font, and so getFont returns the label's configured font.
        super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);

        if (plainFont == null)
        {
            // Cache most commonly used fonts:
            plainFont = getFont();
            // The bold and italic variants keep the family and size of the cached plain font.
            boldFont = plainFont.deriveFont(Font.BOLD);
            italicFont = plainFont.deriveFont(Font.ITALIC);
        }

        // Load all icons:
        issueOverdueIcon = ImageUtil.loadIcon("issueoverdue.png");
        issueOpenIcon = ImageUtil.loadIcon("issueopen.png");
        issueFolderOverdueIcon = ImageUtil.loadIcon("issuefolderoverdue.png");
        issueFolderOpenIcon = ImageUtil.loadIcon("issuefolderopen.png");
        overdueTasksIcon = ImageUtil.loadIcon("overduetasks.png");
        upcomingTasksIcon = ImageUtil.loadIcon("upcomingtasks.png");
        projectIcon = ImageUtil.loadIcon("projicon1.png");
        workPackageIcon = ImageUtil.loadIcon("wpicon1.png");
        taskIcon = ImageUtil.loadIcon("taskicon.png");
        assignmentIcon = ImageUtil.loadIcon("miniasgn.png");
        aclOrgIcon = ImageUtil.loadIcon("aclorgtree.png");
        upcomingTimesheetIcon = ImageUtil.loadIcon("upcomingtimesheet.png");
        overdueTimesheetIcon = ImageUtil.loadIcon("overduetimesheet.png");
        waitingIcon = ImageUtil.loadIcon("waiting.png");
        redNotIcon = ImageUtil.loadIcon("rednot.png");

        // Set node-specific icons:

        if (!(value instanceof OverviewTreeNode))
            return this;

        // Reached only when the type check above matched, so this cast holds.
        OverviewTreeNode node = (OverviewTreeNode)value;

        // Display project and work package nodes one way:
        if (node.isProjectNode || node.isRootNode)
        {
            // Root nodes share the project icon. Because this test comes first, a project or root
            // node gets this icon even if a later flag is also set.
            setIcon(projectIcon);
            setFont(plainFont);
        }
        else if (node.isWorkPackageNode || node.isSectionHeader)
        {
            setIcon(workPackageIcon);
            setFont(plainFont);
        }

        // Display assignment tracking nodes another way:
        else if (node.assignmentTracking
                        || node.missingAssignment
                        || node.nextAssignmentTracking
                        || node.missingTimesheet
                        || node.overdueTimesheet
                        || node.upcomingTimesheet)
        {
            // All six assignment and timesheet-estimate flags map to the assignment icon in plain
            // font.
            setIcon(assignmentIcon);
            setFont(plainFont);
        }

        // Task tracking is set another way:
        else if (node.overdueTracking
                || node.noTasks
                || node.nextTaskTracking
                || node.isTaskRow)
        {
            // nextTaskTracking sits here with the task rows, not with nextAssignmentTracking in
            // the branch above.
            setIcon(taskIcon);
            setFont(plainFont);
        }

        // Section headings are "Overdue or Rejected" and "Upcoming"
        else if (node.overdueOrRejected)
        {
            // Section headings are drawn in bold, unlike the plain-font rows.
            setIcon(overdueTasksIcon);
            setFont(boldFont);
        }
        else if (node.upcomingTracking)
        {
            setIcon(upcomingTasksIcon);
            setFont(boldFont);
        }

        // "None" nodes are italics and have no icon
        else if (node.isNone)
        {
            setIcon(null);
            setFont(italicFont);
        }

        // Overdue and upcoming issue headings
        else if (node.overdueIssues)
        {
            setIcon(issueFolderOverdueIcon);
            setFont(boldFont);
        }
        else if (node.upcomingIssues)
        {
            setIcon(issueFolderOpenIcon);
            setFont(boldFont);
        }

        // Issue nodes:
        else if (node.issueRow)
        {
            // issueRow takes the overdue issue icon and issueRow2 the open issue icon, matching
            // the overdue and upcoming issue headings above.
            setIcon(issueOverdueIcon);
            setFont(plainFont);
        }
        else if (node.issueRow2)
        {
            setIcon(issueOpenIcon);
            setFont(plainFont);
        }

        // ACL orgs:
        else if (node.isAclOrgNode)
        {
            setIcon(aclOrgIcon);
            setFont(plainFont);
        }

        // Timesheet period nodes:
        else if (node.timesheetPeriod)
        {
            // timesheetPeriod rows use the upcoming timesheet icon, and unsubmitted rows use the
            // overdue one in bold.
            setIcon(upcomingTimesheetIcon);
            setFont(plainFont);
        }
        else if (node.unsubmitted)
        {
            setIcon(overdueTimesheetIcon);
            setFont(boldFont);
        }

        // "Loading" nodes
        else if (node.loading)
        {
            // The loading and failure states are tested last, so a node that also carries an
            // earlier flag shows that flag's icon; getDisplayText checks these two first instead.
            setIcon(waitingIcon);
            setFont(boldFont);
        }
        else if (node.unableToLoad)
        {
            setIcon(redNotIcon);
            setFont(boldFont);
        }

        return this;
    }
}
