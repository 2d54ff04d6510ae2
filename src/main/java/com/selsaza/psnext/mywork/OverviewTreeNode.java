/*
 * Models one row of the Overview tree as a Swing tree node. Public boolean flags mark the row's
 * role, and its data comes from the task, assignment, timesheet, issue or project object that the
 * flag needs. getDisplayText turns the flags into the row label by testing them in a fixed order
 * and filling a localized message pattern from the matching data field. OverviewTreeCellRenderer
 * reads the same flags to choose icons and fonts. The node also implements OutlineNode by mapping
 * outline level, parent and expansion onto the Swing hierarchy with the tree root left out. Period
 * start text is computed once and cached on the project-level ancestor that sibling rows share.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Represents a node in the Overview tree. Nodes can represent many different
 * things, such as tasks, assignments, projects, etc. Some public boolean flags
 * are defined here to indicate the nature of various nodes, which are used by
 * the tree cell renderer to select icons and fonts to display next to trees.
 */
public class OverviewTreeNode extends DefaultMutableTreeNode implements OutlineNode {
    public static final long serialVersionUID = -968723553917695722L;

    /**
     * Loaded once when the class initialises, this bundle supplies every label pattern to every
     * node.
     */
    public static ResourceBundle messages = ExtResourceBundle.loadBundle("mywork.OverviewTreeNode");

    /**
     * This field hides the protected field of the same name in DefaultMutableTreeNode.
     * getAllowsChildren and setChildrenAllowed here read and write this copy, which starts at
     * false.
     */
    public boolean allowsChildren = false;
    public boolean isProjectNode = false;
    public boolean isWorkPackageNode = false;

    /**
     * When several flags are true, getDisplayText and the renderer each act on the first one they
     * test, and the two test in different orders.
     */
    public boolean hidden = false;
    public boolean overdueTracking;
    public boolean noTasks;
    public boolean overdueTimesheet;
    public boolean missingTimesheet;
    public boolean collapsed;
    public boolean assignmentTracking;
    public boolean missingAssignment;
    public boolean nextTaskTracking;
    public boolean nextAssignmentTracking;
    public boolean upcomingTimesheet;
    public boolean timesheetPeriod;
    public boolean overdueOrRejected = false;
    public boolean upcomingTracking = false;
    public boolean loading = false;
    public boolean unableToLoad = false;
    public boolean overdueIssues = false;
    public boolean upcomingIssues = false;
    public boolean unsubmitted = false;
    public boolean issueRow = false;
    public boolean issueRow2 = false;
    public boolean isRootNode = false;
    public boolean isSectionHeader = false;
    public boolean isTaskRow = false;
    public boolean isAclOrgNode = false;
    public boolean expanded = true;
    public boolean isNone = false;

    /**
     * These are the data slots read by getDisplayText. Only the slot matching the node's flag
     * needs to be set, but a flag whose slot is null makes getDisplayText throw
     * NullPointerException; for example, overdueTracking with a null overviewTask.
     */
    public BasicTask task = null;
    public MyWorkTask myWorkTask = null;
    public OverviewTask overviewTask = null;
    public OverviewAssignment overviewAssignment = null;

    public ForumThreadSearchResult forumSearchResult = null;

    /**
     * Status 0 and 1 select the working timesheet label and 2 the rework label; any other value
     * fails the Verify check in getDisplayText.
     */
    public int timesheetStatus = 0;
    /**
     * Both must be set for timesheetPeriod nodes. Each serves as the formatter's calendar as well
     * as the date being formatted.
     */
    public PlainDate periodStart = null, periodEnd = null;
    public OverviewTimesheetEstimate timesheetEstimate = null;
    public OverviewTimesheetAssignment timesheetAssignment = null;

    public PlainDate dueDate = null;

    /**
     * -1 marks an empty cache. Only the ancestor node found by getPeriodStartText fills and reads
     * these two fields.
     */
    private long cachedPeriodStart = -1;
    private String cachedPeriodText = "";
    /**
     * This is the label for root, ACL org, task row and section header nodes, which have no data
     * object.
     */
    public String defaultText = "";

    public OverviewTree tree = null; // Tree to which this node belongs
    public MyWorkProject project = null;
    public BasicWorkPackage workPackage = null; // Work package shown by a work package node

    public OverviewTreeNode()
    {
        // Delegates to the other constructor with a null tree.
        this(null);
    }

    public OverviewTreeNode(OverviewTree tree)
    {
        super();

        this.tree = tree;
    }

    public boolean getAllowsChildren()
    {
        // Reports the field declared in this class, not the inherited one.
        return allowsChildren;
    }

    public String toString()
    {
        // JTree.convertValueToText calls toString, so the default Swing label comes from
        // getDisplayText.
        return getDisplayText();
    }

    public void setChildrenAllowed(boolean allow)
    {
        allowsChildren = allow;
    }

    private String getPeriodStartText()
    {
        // Expects a parent that is an OverviewTreeNode. If that parent is a work package node, its
        // own parent is used instead, so rows under a project and rows under one of its work
        // packages share one cache. For example, an assignment under a work package under project
        // P fills and reads P's cache, using P's project field.
        OverviewTreeNode node = (OverviewTreeNode)getParent();
        if (node.isWorkPackageNode)
            node = (OverviewTreeNode)node.getParent();
        if (node.cachedPeriodStart == -1)
        {
            // Both the tracking start time and its formatted text are kept, so later siblings skip
            // the lookup; nothing here ever resets the cache.
            node.cachedPeriodStart = OverviewTree.getTrackingStartTime(node.project);
            Date startDate = Util.adjustDate(new Date(node.cachedPeriodStart));
            node.cachedPeriodText = ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(startDate);
        }
        return node.cachedPeriodText;
    }

    private String getPersonName(long personId)
    {
        Person person = Util.getContext().getPerson(personId);
        // A missing person yields the Unknown message with the id appended; for example, id 42
        // gives that message followed by 42.
        return (person != null ? person.getPersonName().getDisplayName() : (messages.getString("Unknown") + personId));
    }

    public String getDisplayText()
    {
        // Starts empty, so a node with no recognised flag gets an empty label.
        String name = "";
        // The first true flag in this order decides the label. nextTaskTracking and
        // nextAssignmentTracking share one message pattern and differ only in where the task name
        // comes from.
        if (loading)
            return messages.getString("Loading_Overview_contents_");
        else if (unableToLoad)
            return messages.getString("Unable_to_load_Overview_contents");
        else if (overdueTracking)
        {
            // A milestoneFlag of 2 selects the pattern with a third argument, the date from
            // getTrackingDateText; any other value leaves the date out.
            if (overviewTask.milestoneFlag == 2)
                name = MessageFormat.format(messages.getString("_0_Your_tracking"), new Object[]{overviewTask.taskName, getPersonName(overviewTask.scaleId), getTrackingDateText()});
            else
                name = MessageFormat.format(messages.getString("_0_Your_tracking1"), new Object[]{overviewTask.taskName, getPersonName(overviewTask.scaleId)});
        }
        else if (assignmentTracking)
        {
            // A rowIndex of 2 plays the same role for assignments and adds the timesheet date.
            if (overviewAssignment.rowIndex == 2)
                name = MessageFormat.format(messages.getString("_0_Your_tracking2"), new Object[]{overviewAssignment.taskName, getPersonName(overviewAssignment.scaleId), getTrackingDateText()});
            else
                name = MessageFormat.format(messages.getString("_0_Your_tracking3"), new Object[]{overviewAssignment.taskName, getPersonName(overviewAssignment.scaleId)});
        }
        else if (noTasks)
            name = MessageFormat.format(messages.getString("_0_You_have_not"), new Object[]{myWorkTask.getDisplayName()});
        else if (missingAssignment)
            name = MessageFormat.format(messages.getString("_0_You_have_not1"), new Object[]{timesheetAssignment.taskName});
        else if (nextTaskTracking)
            name = MessageFormat.format(messages.getString("_0_Next_tracking"), new Object[]{myWorkTask.getDisplayName(), getPeriodStartText()});
        else if (nextAssignmentTracking)
            name = MessageFormat.format(messages.getString("_0_Next_tracking"), new Object[]{timesheetAssignment.taskName, getPeriodStartText()});
        else if (upcomingTimesheet)
            name = MessageFormat.format(messages.getString("upcomingTimesheetEstimate"), new Object[]{timesheetAssignment.taskName, getPeriodStartText()});
        else if (overdueTimesheet)
            name = MessageFormat.format(messages.getString("overdueTimesheetEstimate"), new Object[]{timesheetEstimate.taskName});
        else if (missingTimesheet)
            name = MessageFormat.format(messages.getString("missingTimesheetEstimate"), new Object[]{timesheetAssignment.taskName});
        else if (isProjectNode)
            name = project.getName();
        else if (isWorkPackageNode)
            name = workPackage.taskName;
        else if (overdueOrRejected)
            name = messages.getString("Overdue_or_rejected");
        else if (upcomingTracking)
            name = messages.getString("Upcoming_tracking");
        else if (isNone)
            name = messages.getString("None");
        else if (issueRow)
            name = MessageFormat.format(messages.getString("Issue_0_priority_1_2"), new Object[]{forumSearchResult.getTitle(), Integer.toString(forumSearchResult.getPriority()), Util.getContext().getIssueTypeObject().getTypeName(forumSearchResult.getReferenceId()), ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(forumSearchResult.getDueDate())});
        else if (issueRow2)
            name = MessageFormat.format(messages.getString("Issue_0_priority_1_21"), new Object[]{forumSearchResult.getTitle(), Integer.toString(forumSearchResult.getPriority()), Util.getContext().getIssueTypeObject().getTypeName(forumSearchResult.getReferenceId()), ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(forumSearchResult.getDueDate())});
        else if (overdueIssues)
            name = messages.getString("Overdue_Issues");
		else if (upcomingIssues)
			name = messages.getString("Upcoming_Issues");
        else if (isRootNode || isAclOrgNode || isTaskRow || isSectionHeader)
        {
            // These four roles have no data object and show whatever defaultText holds.
            name = defaultText;
        }
        else if (timesheetPeriod)
        {
            // Choose the correct format, "Working timesheet" or "Rework timesheet"
            String formatString = "";
            // Status 0 and 1 share the working-timesheet pattern, and 2 uses the rework one.
            switch (timesheetStatus)
            {
                case 0:
                case 1:
                    formatString = messages.getString("Your_timesheet_for");
                    break;
                case 2:
                    formatString = messages.getString("Your_timesheet_for1");
                    break;
                default:
                    // Any other status fails Verify and then falls back to a bare start-and-end
                    // pattern; for example, status 5 shows the two dates joined by a dash.
                    Verify.isTrue(false, "OverviewTreeNode:getName() -- Timesheet with status other than NONE, WORKING or REWORK detected.");
                    formatString = "{0} - {1}";
            }
            // Format period start and end with the timesheet date format
            SimpleDateFormat fmt = new SimpleDateFormat(Util.getContext().getSettings().getTimeSheetDateFormat());
            // Setting each PlainDate as the formatter's calendar before formatting makes each date
            // print with its own calendar's time zone.
            fmt.setCalendar(periodStart);
            String start = fmt.format(periodStart.getTime());
            fmt.setCalendar(periodEnd);
            String end = fmt.format(periodEnd.getTime());
            name = MessageFormat.format(formatString, new Object[]{start, end});
        }
        else if (unsubmitted)
        {
            // Uses the label of the timesheet range time scale in lower case. A null label falls
            // back to the bundle's generic period text.
            String scaleString = Util.getContext().getSettings().getTimesheetRangeTimeScale(2).getLabel(true);
            if (scaleString == null)
                scaleString = messages.getString("timesheet_periods");
            else
                scaleString = scaleString.toLowerCase();
            name = MessageFormat.format(messages.getString("Unsubmitted"), new Object[]{scaleString});
        }
        // This is an empty string when no flag matched.
        return name;
    }

    public String getTrackingDateText()
    {
        // Stays empty unless the node is an overdue task or an assignment tracking row. The first
        // uses the task's actualStart and the second the assignment's timesheetDate, both
        // formatted with the same getDateTimeFormat(1, 0) format as issue due dates.
        String trackingTime = "";
        if (overdueTracking)
            trackingTime = ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(new Date(overviewTask.actualStart.getTime()));
        else if (assignmentTracking)
            trackingTime = ExtSimpleDateFormat.getDateTimeFormat(1, 0).format(new Date(overviewAssignment.timesheetDate.getTime()));
        return trackingTime;
    }

    public boolean isExpanded2()
    {
        // Returns the stored flag unchanged, starting at true; OutlineNode callers go through
        // isExpanded instead.
        return expanded;
    }

    public void setExpanded(boolean x)
    {
        expanded = x;
    }

    /**
     * Returns the parent row on this hierarchy.
     * Returns null means the end of this hierarchy.
     *
     * @return the parent row object or null.
     */
    @Override
    public OutlineNode getParent2()
    {
        // Outline level 0 holds the root's children, so the Swing root is never returned as an
        // outline parent.
        if (getOutlineLevel() == 0)
            return null;
        return (OutlineNode)getParent();
    }

    /**
     * Returns the level of this node within the hierarchy.
     *
     * @return an integer, where 0 represents the topmost level.
     */
    @Override
    public int getOutlineLevel()
    {
        // The Swing root sits at level 0 and so gets -1; its children get 0 and their children 1.
        return getLevel() - 1;
    }

    /**
     * Returns the negation of {@link #isExpanded2()}.
     *
     * @return true if the expanded flag is not set.
     */
    @Override
    public boolean isExpanded()
    {
        return !isExpanded2();
    }

    /**
     * Returns whether this row has any children.
     *
     * @return true if there are children.
     */
    @Override
    public boolean hasChildren()
    {
        // Counts the children actually present, whatever allowsChildren says.
        return (getChildCount() > 0);
    }

    /**
     * Not supported: shows a message and returns null.
     *
     * @return null.
     */
    @Override
    public ExtIterator getChildren()
    {
        MessageDialog.showMessage("getChildrenIterator() not implemented");
        return null;
    }

}
