package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;

import javax.swing.Icon;

/** Implementation of the OutlineNodeIconProvider interface to provide icons (including plus or minus signs)
 *  for a TimesheetTree
 * */
public class TimesheetOutlineIconProvider implements OutlineNodeIconProvider {
	private Icon projectIcon = ImageUtil.loadIcon("projicon1.png");
	private Icon wpIcon = ImageUtil.loadIcon("wpicon1.png");
	private Icon assignmentIcon = ImageUtil.loadIcon("miniasgn.png");
	private Icon newAssignmentIcon = ImageUtil.loadIcon("miniasgnnew.png");
 	private Icon actualIcon = ImageUtil.loadIcon("actualicon.png");

 	private Icon collapsedIcon;
 	private Icon expandedIcon;

 	private Icon collapsedWhiteIcon = ImageUtil.loadIcon("plussignwhite.gif");
 	private Icon expandedWhiteIcon = ImageUtil.loadIcon("minussignwhite.gif");
 	private Icon totalsIcon;
 	private Icon calendarIcon;
 	private Icon nonProjectIcon;
 	private Icon taskIcon;
 	private Icon trackTaskIcon;
 	private Icon districtIcon;
 	private Icon correctionsIcon;


 	public TimesheetOutlineIconProvider() {
		collapsedIcon = ImageUtil.loadIcon("plussign.gif");
		expandedIcon = ImageUtil.loadIcon("minussign.gif");
		calendarIcon = ImageUtil.loadIcon("calendarmini.png");
		nonProjectIcon = ImageUtil.loadIcon("nonproject.png");
		totalsIcon = ImageUtil.loadIcon("totals.png");
		taskIcon = ImageUtil.loadIcon("ptaskicon.png");
		trackTaskIcon = ImageUtil.loadIcon("tracktaskicon.png");
		districtIcon = ImageUtil.loadIcon("districon.png");
		correctionsIcon = ImageUtil.loadIcon("corrections.png");
 	}

 	@Override
	public boolean hasIcons() {
		return true;
	}

 	/** Gets the plus sign icon shown in the plus/minus area of a node.
 	 *
 	 * @param o the TimesheetTreeNode to get the icon for
 	 * @return the white plus sign for projects, totals and project rows, else the plain plus sign
 	 */
 	@Override
	public Icon getIcon4(Object o) {
 		// Callers must pass a TimesheetTreeNode; any other object fails the cast with
 		// ClassCastException.
 		TimesheetTreeNode node = (TimesheetTreeNode) o;
 		// so long as this is not a project, which has special colors
 		if (node.isProject || node.isTotals || node.isProjectRow) {
 			return collapsedWhiteIcon;
 		} else {
 			return collapsedIcon;
 		}
 	}

 	@Override
	public Icon getCollapsedIcon(Object o) {

 		// Only project nodes get the white sign here, unlike getIcon4, which also whitens totals
 		// and project rows.
 		TimesheetTreeNode node = (TimesheetTreeNode) o;
 		if (node.isProject) {
 			return expandedWhiteIcon;
 		}
 		else {
 			return expandedIcon;
 		}
 	}

 	@Override
	public Icon getExpandedIcon(Object o) {
 		// The first matching flag wins, so a node with several flags set takes the icon of the
 		// earliest test.
 		Icon icon = null;
		TimesheetTreeNode node = (TimesheetTreeNode) o;
		if(node.isProject) {
			icon = projectIcon;
		}	else if(node.isProjectRow){
			icon = nonProjectIcon;
		}	else if(node.isProjectSummary){
			icon = nonProjectIcon;
		} else if(node.isAssignment){
			icon = calendarIcon;
		} else if(node.isGroup){
			icon = assignmentIcon;
		} else if(node.isEntry){
			// A tracked assignment shows the tracked icon even when it is also new.
			if(node.assignment.isTracked()){
				icon = trackTaskIcon;
			} else if(node.assignment.isNew()){
				icon = newAssignmentIcon;
			} else {
				icon = assignmentIcon;
			}
		} else if(node.isActual) {
			icon = actualIcon;
		} else if(node.isTask){
			icon = taskIcon;
			if(node.task != null){
				// A task whose internalId equals its parentId is shown with the work package icon.
				if(((BasicTask)node.task).internalId == ((BasicTask)node.task).parentId){
					icon = wpIcon;
				}
			}
		} else if(node.isWorkPackage){
			icon = wpIcon;
		} else if(node.isTotals) {
			icon = totalsIcon;
		} else if(node.isField) {
			icon = districtIcon;
		} else if(node.isCorrection) {
			icon = correctionsIcon;
		} else {
			icon = calendarIcon;
		}
		return icon;
   	}

}
