/*
 * Supplies the icons shown beside rows of the my-work outline tree. It loads every image once per
 * provider instance, then picks among them by reading the boolean kind flags on each
 * MyTaskTreeNode passed in. getIcon4 and getCollapsedIcon choose a plus or minus sign, and
 * getExpandedIcon chooses an icon for the node's kind.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;

import javax.swing.Icon;

public class MyTaskOutlineIconProvider implements OutlineNodeIconProvider {

	/**
	 * Field initializers run before the constructor body, so every icon is loaded by the time the
	 * constructor returns.
	 */
	private Icon projectIcon = ImageUtil.loadIcon("projicon1.png");
	private Icon workPackageIcon = ImageUtil.loadIcon("wpicon1.png");
	private Icon taskIcon = ImageUtil.loadIcon("taskicon.png");
	private Icon actualIcon = ImageUtil.loadIcon("actualicon.png");
	private Icon expandIcon;
	private Icon collapseIcon;
	private Icon expandIconWhite = ImageUtil.loadIcon("plussignwhite.gif");
	private Icon collapseIconWhite = ImageUtil.loadIcon("minussignwhite.gif");
	private Icon totalsIcon;
	private Icon calendarIcon;
	private Icon nonProjectIcon;
	private Icon upcomingTasksIcon;
	private Icon assignmentIcon;
	private Icon assignmentCategoryIcon;
	private Icon projectTaskIcon;
	private Icon newAssignmentIcon;
	
	public MyTaskOutlineIconProvider()
	{
		expandIcon = ImageUtil.loadIcon("plussign.gif");
		collapseIcon = ImageUtil.loadIcon("minussign.gif");
		calendarIcon = ImageUtil.loadIcon("calendarmini.png");
		nonProjectIcon = ImageUtil.loadIcon("nonproject.png");
		totalsIcon = ImageUtil.loadIcon("totals.png");
		upcomingTasksIcon = ImageUtil.loadIcon("upcomingtasks.png");
		assignmentIcon = ImageUtil.loadIcon("miniasgn.png");
		assignmentCategoryIcon = ImageUtil.loadIcon("assignmentcategory.png");
		projectTaskIcon = ImageUtil.loadIcon("ptaskicon.png");
		newAssignmentIcon = ImageUtil.loadIcon("miniasgnnew.png");
	}

	@Override
	public boolean hasIcons() {
		// Reports that this provider supplies icons, unconditionally.
		return true;
	}

	@Override
	public Icon getIcon4(Object obj) {
		// Any object that is not a MyTaskTreeNode makes this cast throw ClassCastException.
		MyTaskTreeNode n = (MyTaskTreeNode) obj;
		// top-level category nodes use the white variants
		if (n.projectNode || n.isAssignmentsNode || n.isManagedTasksNode)
			return expandIconWhite;
		else
			return expandIcon;
	}

	@Override
	public Icon getCollapsedIcon(Object obj) {
		MyTaskTreeNode n = (MyTaskTreeNode) obj;
		// top-level category nodes use the white variants
		if (n.projectNode || n.isAssignmentsNode || n.isManagedTasksNode)
			return collapseIconWhite;
		else
			return collapseIcon;
	}

	@Override
	public Icon getExpandedIcon(Object obj) {
		MyTaskTreeNode n = (MyTaskTreeNode) obj;
		Icon icon;
		// Flags are tested in this order and the first set one wins, so a node flagged both
		// projectNode and isTask gets projectIcon; a node with no flag set falls through to
		// calendarIcon.
		if (n.projectNode)
			icon = projectIcon;
		else if (n.isManagedTasksNode)
			icon = upcomingTasksIcon;
		else if (n.isAssignmentsNode)
			icon = assignmentCategoryIcon;
		else if (n.isTask)
			icon = taskIcon;
		else if (n.isTaskTitle) {
			icon = projectTaskIcon;
			// a task that is its own parent is shown as a work package
			if (n.task != null && ((BasicTask) n.task).parentId == ((BasicTask) n.task).internalId )
				icon = workPackageIcon;
		}
		else if (n.isAssignment)
		{
			// Assignment is dereferenced without a null check, so any node flagged isAssignment
			// must carry an assignment.
			if (n.assignment.isNew())
				icon = newAssignmentIcon;
			else
				icon = assignmentIcon;
		}
		else if (n.workPackageNode)
			icon = workPackageIcon;
		else
			icon = calendarIcon;

		return icon;
	}

}
