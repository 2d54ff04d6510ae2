package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.MutableForumThreadProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.EffectiveWorkScheduleProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Simple wrapper class around the underlying associated Basic object.  Implements
 * TreeNode and FieldDataProvider.
 */
public class TimesheetTreeNode extends DefaultMutableTreeNode implements OutlineNode,
	                                                                     FieldDataProvider,
	                                                                     FieldDataProviderProvider,
	                                                                     SampleTimesheet.TimesheetMiniblobProvider,
	                                                                     MutableForumThreadProvider,
	                                                                     EffectiveWorkScheduleProvider {
	public static final long serialVersionUID = -9015277749645602229L;

	/** Our resource bundle for internationalization */
	public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.TimesheetTreeNode");
	
	public int type = -1;
	public boolean allowsChildren = false;
	public boolean isProject = false;
	public boolean isWorkPackage = false;
	public boolean isHidden = false;
	public boolean isGroup = false;
	public boolean isTask = false;
	public boolean isEntry = false;
	public boolean isActual = false;
	public boolean isField = false;
	public boolean isCorrection = false;
	public boolean isTotals = false;
	public boolean isProjectRow = false;
	public boolean isProjectSummary = false;
	public boolean isAssignment = false;
	public boolean visible = true;

	public BasicTask task = null;
	public BasicAssignment assignment = null;
	public MyWorkProject project = null;
	public BasicWorkPackage workPackage = null;
	public Field field = null;
	public int index = 0;
	/** Rows of tasks outside any project, and the group node holding them (set by TimesheetTree). */
	public boolean isNonProjectNode = false;
	public boolean isNonProjectGroup = false;
	/** For a field row: the index of its field in the distribution view options. */
	public int fieldIndex = 0;

	/** mini constructor */
	public TimesheetTreeNode( int type ) {
		this.type = type;
	}

	/**
	 * @return boolean TreeNode interface.
	 */
	@Override
	public boolean getAllowsChildren() {
		return allowsChildren;
	}

	/**
	 * Returns the display text of this node.  This override calls getDisplayText().
	 * 
	 * @return A string representation of this node.
	 */
	@Override
	public String toString() {
		return getDisplayText();
	}

	public boolean isAllowsChildren() {
		return allowsChildren;
	}

	public void setAllowsChildren(boolean value) {
		allowsChildren = value;
	}

	/** Adds the node as the last child unless it is a child already. */
	public void addChildOnce(TimesheetTreeNode child) {
		if (!isNodeChild(child))
			add(child);
	}

	public BasicTask getTask() {
		return task;
	}

	public MyWorkProject getProject() {
		return project;
	}

	public BasicAssignment getAssignment() {
		return assignment;
	}
	
	public TimesheetSlotList getSlotList(boolean forceCreate) {
		if (assignment != null) {
			return assignment.getSlots(forceCreate);
		}
		return null;
	}

	/**
	 * @return TimesheetSlotList
	 */
	public TimesheetSlotList getSlotListAlt(boolean forceCreate) {
		if (assignment != null) {
			return assignment.getSlotList(forceCreate);
		}
		return null;
	}

	/**
	 * @return TimesheetAssignment
	 */
	public TimesheetAssignment getTimesheetAssignment(boolean forceCreate) {
		if (assignment != null) {
			return assignment.ensureTimesheetAssignment(forceCreate);
		}
		return null;
	}

	/**
	 * @return Date
	 */
	public Date getStartDate() {
		// Falls back from actual start to planned start to custom start; null only when all three
		// are unset. Assumes assignment is non-null, so calling this on a node without one throws.
		if (assignment.getActualStart() != null) {
			return assignment.getActualStart();
		}
		else if (assignment.getStartDate() != null) {
			return assignment.getStartDate();
		}
		else if (assignment.getCustomStart() != null) {
			return assignment.getCustomStart();
		}
		else
			return null;
	}

	/**
	 * @return Date
	 */
	public Date getEndDate() {
		// Unlike getStartDate there is no planned-finish step: actual finish, then custom finish,
		// else null. Also assumes a non-null assignment.
		if (assignment.getActualFinish() != null) {
			return assignment.getActualFinish();
		}
		else if (assignment.getCustomFinish() != null) {
			return assignment.getCustomFinish();
		}
		else
			return null;
	}

	/**
	 * Find the first parent type Project Node or null if there is none.  It is possible
	 * to have a project node deeper in the tree, if for instance there is a planning work
	 * package at the top of the hierarchy that has the whole project underneath it.
	 */
	public TimesheetTreeNode findProjectNode() {
		// walk up the tree until we find either the root or a node
		// that is marked as a project.
		TimesheetTreeNode node = this;
		// Starts from the parent, so a project node never finds itself; the root is reached when
		// getParent() is null.
		while (node.getParent() != null) {
			node = (TimesheetTreeNode)node.getParent();
			// the non-project group holds the non-project charges as a project node holds its rows
			if (node.isProject || node.isNonProjectGroup)
				return node;
		}
		// no project node found.
		return null;
	}

	/**
	 * Compute the display text of this node, based on its type.
	 *
	 * @return String
	 */
	public String getDisplayText() {
		// The branch order matters because several flags can be set on one node; an entry is
		// tested before project row, assignment and so on, and the first true flag decides the
		// text.
		if (this.isEntry) {
			if (assignment.isLinked()) {
				// The display name is HTML-escaped because the whole string is rendered as HTML
				// once the bundle suffix is appended.
				return "<HTML>" + Util.escapeHtml(assignment.getDisplayName()) + resourceBundle.getString("_B_new_B_HTML_");
			}
			else {
				return assignment.getDisplayName();
			}
		}
		else if (this.isProjectRow) {
			return project.getName();
		}
		else if (this.isAssignment) {
			return assignment.getDisplayName();
		}
		else if (this.isNonProjectNode) {
			// a non-project charge has no assignment row: its one row is named for the charge
			return assignment.getDisplayName();
		}
		else if (this.isActual) {
			return resourceBundle.getString("_Actual_");
		}
		else if (this.isTask) {
			return ((BasicTask)task).name;
		}
		else if (this.isProject) {
			return project.getName();
		}
		else if (this.isWorkPackage) {
			return workPackage.taskName;
		}
		else if (this.isProjectSummary) {
			return project.getName();
		}
		else if (this.isTotals) {
			return resourceBundle.getString("Totals");
		}
		else if (this.isField) {
			return ("(" + field.getName() + ")");
		}
		else if (this.isCorrection) {
			return resourceBundle.getString("_Corrections_");
		}
		else if (this.isNonProjectGroup) {
			return project.getName();
		}
		else {
			return "";
		}
	}

	/**
	 * Checks to see if this timesheet node has been submitted (and not taken back).  This
	 * method will return true if the node is of type entry, field or correction and the
	 * TimesheetAssignment associated with it is locked (meaning its been submitted).
	 *
	 * @return true if this node has been submitted and not taken back.
	 */
	public boolean isSubmitted() {
		if (this.isEntry || this.isField || this.isCorrection) {
			// Passes false so checking submission never creates a TimesheetAssignment; with none
			// present the node counts as not submitted.
			TimesheetAssignment tsAssignment = this.assignment.ensureTimesheetAssignment(false);
			if (tsAssignment != null)
				return tsAssignment.isLocked();
		}
		return false;
	}

	/**
	 * Set the visible attribute on this node.  Collapsed nodes will not
	 * be visible, and nodes whose parents are not visible should not
	 * be visible themselves.
	 *
	 * @param value
	 */
	public void setVisible(boolean value) {
		visible = value;
	}

	/**
	 * Get the visible attribute for this node.
	 *
	 * @return Visible
	 */
	public boolean getVisible() {
		return visible;
	}

	/**
	 * Get the parent of this node or null if there is no parent,
	 * casts the TreeNode parent to an OutlineNode for use by SmartGrid.
	 *
	 * @return parent OutlineNode
	 */
	@Override
	public OutlineNode getParent2() {
		// Outline level 0 has no outline parent, even though the tree node at that level still has
		// a parent.
		if (getOutlineLevel() == 0) {
			return null;
		}
		return (OutlineNode)getParent();
	}

	/**
	 * Uses the tree node's level and converts it to an 'outline level' where
	 * the root has an outline level of zero.
	 *
	 * @return the outline level.
	 */
	@Override
	public int getOutlineLevel() {
		// Subtracts one from the tree depth, so a direct child of the root is at outline level 0
		// and the root itself is at -1.
		return getLevel() - 1;
	}

	/**
	 * Return true if this node is expanded or false if it is not expanded.  The
	 * reverse of its visible property.
	 *
	 * @return true/false
	 */
	@Override
	public boolean isExpanded() {
		// Expanded is defined as the inverse of the visible flag, so setVisible(false) makes the
		// node report expanded.
		return !getVisible();
	}

	/**
	 * Shows or hides the node's children: the tree gives rows to the children of visible nodes
	 * (TimesheetTree.indexRows).
	 */
	public void setExpanded(boolean expanded) {
		setVisible(expanded);
	}

	/**
	 * Tests to see if this node has children.
	 *
	 * @return true this node has children
	 */
	@Override
	public boolean hasChildren() {
		return (getChildCount() > 0);
	}

	/**
	 * Not implemented: shows a message and returns null.
	 */
	@Override
	public ExtIterator getChildren() {
		MessageDialog.showMessage("getChildrenIterator() not implemented");
		return null;
	}

	/**
	 * Returns an instance of the FieldDataProvider interface that is the actual real
	 * object that holds the field information.  For assignments this is another
	 * proxy object for the TimesheetAssignment subclass.
	 *
	 * @return null if there is no FieldDataProvider associated with this node.
	 */
	@Override
	public FieldDataProvider getFieldDataProvider() {
		if (isProject) {
			return getProject();
		}
		else if (isWorkPackage || isTask) {
			return getTask();
		}
		else if (isEntry || isActual || isAssignment) {
			return getTimesheetAssignment(false);
		}
		else
			return null;
	}

	/**
	 * Provide a unique id for the FieldDataProvider behind this object.
	 */
	@Override
	public int getFieldDataProviderId() {
		// These ids must stay in step with getFieldDataProvider and getFieldListProvider: 1 for
		// project, 2 for task or work package, 14 for timesheet assignment nodes, -1 otherwise.
		if (isProject) {
			return 1;
		}
		else if (isWorkPackage || isTask) {
			return 2;
		}
		else if (isEntry || isActual || isAssignment) {
			return 14;
		}
		else
			return -1;
	}

	/**
	 * Gets the user data block of the associated TimesheetAssignment for actual, field
	 * and correction nodes; returns null otherwise or if there is no TimesheetAssignment.
	 */
	@Override
	public UserDataBlock getUserDataBlock() {
		// Calls getTimesheetAssignment(false) twice; neither call creates one, so a null first
		// result leads straight to a null return.
		if ((!isActual && !isField && !isCorrection) ||
			(getTimesheetAssignment(false) == null)) {
			return null;
		}
		else {
			return getTimesheetAssignment(false).getUserDataBlock();
		}
	}

	/**
	 * Get the FieldListProvider interface.
	 *
	 * @return FieldListProvider
	 */
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sb) {
		Sandbox sandbox = (Sandbox)sb;
		if (isProject) {
			return sandbox.getProjectFieldListProvider();
		}
		else if (isWorkPackage || isTask) {
			return sandbox.getTaskFieldListProvider();
		}
		else if (isEntry || isActual || isAssignment) {
			return sandbox.getTimesheetAssignmentFieldListProvider();
		}
		else
			return null;
	}

	/**
	 * There is no summary iterator, always returns null.
	 *
	 * @return ExtIterator
	 */
	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	/**
	 * Get the internal id of this, always returns -1.
	 *
	 * @return int -1
	 */
	@Override
	public long getInternalId() {
		return -1;
	}

	/**
	 * Checks to see if this field data provider allows undo from the
	 * User Interface, always returns false.
	 *
	 * @return boolean
	 */
	@Override
	public boolean isUndoable() {
		return false;
	}

	/**
	 * Routes all of our userDataBlock calls to our assignment.
	 * 
	 * @param assignmentUid
	 * @return UserDataBlock
	 */
	@Override
	public UserDataBlock getUserDataBlock2(int assignmentUid) {
		// Ids 2 and 5 read from the assignment itself and only for entry or assignment nodes; 14
		// reads the timesheet block and is valid only on actual nodes. Any other id, or a
		// non-matching node, yields null.
		switch (assignmentUid) {
            case 2 :
                if (isEntry || isAssignment) {
                    return assignment.getUserDataBlock();
                }
				break;
            case 5 :
                if (isEntry || isAssignment) {
                    return assignment.getUserDataBlock();
                }
				break;

            case 14 : 
            	if (isActual) {
            		return getUserDataBlock();
            	}
            	else {
					Verify.check(false, "Expected Timesheet miniblob from node that was not actuals.");
            	}
 				break;

			default : break;
		}

		return null;
	}

	@Override
	public ForumThread getThread(Sandbox sandbox, boolean forceCreate) {
		ForumThread thread = null;
		if (assignment != null) {
			thread = assignment.getForumThread();
			// A new thread is returned but not stored on the assignment; it is kept only when
			// updateThread is called.
			if (thread == null && forceCreate) {
				thread = new ForumThread();
				thread.setParentId(assignment.getTaskUid());
				thread.setForumId(assignment.getResourceUid());
				thread.setTaskId(assignment.getProjectUid());
				thread.setLastReplyId(assignment.getAssignmentUid());
			}
		}
		return thread;
	}

	@Override
	public void updateThread(Sandbox sandbox, ForumThread thread) {
		if (assignment != null) {
			assignment.setForumThread(thread);
		}
	}

	public PermissionProvider getPermissionProvider() {
		// Work package takes precedence over project; failing both, the search climbs the parents,
		// ending with null at a node whose parent is not a TimesheetTreeNode.
		if (workPackage != null) {
			return workPackage;
		}
		if (project != null) {
			return project;
		}
		if (parent instanceof TimesheetTreeNode) {
			return ((TimesheetTreeNode)parent).getPermissionProvider();
		}
		return null;
	}

	/**
	 * Returns an integer to be used as a sorting order.
	 * @return int
	 */
	public int getOrder() {
		// -100 is the order for nodes with no assignment, task or work package; findInsertIndex
		// treats it specially.
		if (assignment != null) {
			return assignment.getRank();
		}
		else if (task != null) {
			return ((BasicTask)task).outlineLevel;
		}
		else if (workPackage != null) {
			return workPackage.getOutlineLevel();
		}
		return -100;
	}

	/**
	 * Inserts node at the correct spot in the insertion order.
	 * @param node
	 */
	public void insertSorted(TimesheetTreeNode node) {
		insert(node, findInsertIndex(node.getOrder()));
	}

	/**
	 * Repositions a node when it's children have been reloaded.
	 * @param insertNode
	 */
	public void reposition(TimesheetTreeNode insertNode) {
		// Removal happens only if the node is already a child, so insertSorted never sees the node
		// counted in its own position.
		Enumeration children = children();
		boolean found= false;
		int count = 0;
		TimesheetTreeNode node = null;
		while (children.hasMoreElements()) {
			node = (TimesheetTreeNode)children.nextElement();
			if (node == insertNode)
				found = true;
		}
		if(found)
			remove(insertNode);
		insertSorted(insertNode);
	}

	/**
	 * Finds an insertion point based the order of the children and the incoming order.
	 * @param order
	 * @return int insertion point.
	 */
	public int findInsertIndex(int order) {
		Enumeration children = children();
		TimesheetTreeNode node = null;
		int count = 0;
		while (children.hasMoreElements()) {
			node = (TimesheetTreeNode)children.nextElement();
			// A child with a strictly greater order marks the spot, so equal orders keep insertion
			// sequence. An order of -100 never matches and is always appended at the end.
			if (node.getOrder() > order && order != -100)// -100 keeps our negative sequenced timesheet assignment entries in position
				return count;
			++count;
		}
		// count equals getChildCount() after a full pass, so this guard never changes the result.
		if (count > getChildCount())
			return getChildCount();
		return count;
	}

	/**
	 * @return boolean if this is a finished task or project.
	 */
	public boolean isFinished() {
		if (this.isWorkPackage) {
			return isWorkPackage;
		}
		if (this.isTask && task != null) {
			return (((BasicTask)task).internalId == ((BasicTask)task).parentId);
		}
		return false;
	}
	
	/**
	 * Returns a work schedule for this object.  If the assignment at this node has a resource with
	 * a valid work schedule then that schedule is returned.  If not, the default (calendars/default) 
	 * work schedule is returned.
	 */
	@Override
	public WorkSchedule getWorkSchedule() {
		WorkSchedule sched = null;
		long resUid = -1;
		
		if (this.assignment != null) {
			// The labor resource is looked up by the assignment's uid; if none is found or it has
			// no schedule, the session default is used.
			resUid = this.assignment.getAssignmentUid();
			LaborResource res = Util.getSession().getLaborResource(resUid);
			if (res != null) {
				sched = res.getWorkSchedule();
			}
		}
		if (sched != null) {
			return sched;
		}
		sched = Util.getSession().getDefaultWorkSchedule();
		return sched;
	}

}
