/*
 * Chooses outline icons for forum tree nodes from images loaded once, when the provider is
 * created. Each getter casts its argument to ForumTreeNode, so any other object throws
 * ClassCastException. getIcon4 and getCollapsedIcon pick white plus or minus variants for project
 * nodes and the plain variants otherwise; getExpandedIcon picks an icon by node kind.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;

import javax.swing.Icon;

public class ForumDocumentOutlineIconProvider implements OutlineNodeIconProvider {
	private Icon projectIcon;
	private Icon workPackageIcon;
	private Icon taskIcon;
	private Icon plusIcon;
	private Icon minusIcon;
	private Icon plusWhiteIcon;
	private Icon minusWhiteIcon;
	private Icon documentIcon;
	private Icon parallelTaskIcon;
	private Icon corpIcon;
	private Icon orgTreeIcon;
	private Icon orgTreeChildIcon;
	/**
	 * Loaded in a field initializer, which runs before the constructor body loads the other icons.
	 */
	private Icon projectFolderIcon = ImageUtil.loadIcon("projectfolder.png");
	private Icon docFolderIcon;
	
	public ForumDocumentOutlineIconProvider() {
		projectIcon = ImageUtil.loadIcon("projicon1.png");
		workPackageIcon = ImageUtil.loadIcon("wpicon1.png");
		taskIcon = ImageUtil.loadIcon("taskicon.png");;
		plusWhiteIcon = ImageUtil.loadIcon("plussignwhite.gif");;
		minusWhiteIcon = ImageUtil.loadIcon("minussignwhite.gif");;
		plusIcon = ImageUtil.loadIcon("plussign.gif");;
		minusIcon = ImageUtil.loadIcon("minussign.gif");;
		parallelTaskIcon = ImageUtil.loadIcon("ptaskicon.png");
		documentIcon = ImageUtil.loadIcon("document.png");		
		corpIcon = ImageUtil.loadIcon("aclcorp.png");
		orgTreeIcon = ImageUtil.loadIcon("aclorgtree.png");
		orgTreeChildIcon = ImageUtil.loadIcon("orgtreechild.png");
		docFolderIcon = ImageUtil.loadIcon("docfolder.png");
	}
	
	@Override
	public boolean hasIcons() {
		return true;
	}

	@Override
	public Icon getIcon4(Object o) {
		if (((ForumTreeNode)o).isProject)
			return plusWhiteIcon;
		else
			return plusIcon;
	}

	@Override
	public Icon getCollapsedIcon(Object o) {
		// Project nodes use the white variants, in the same way as getIcon4.
		if (((ForumTreeNode)o).isProject)
			return minusWhiteIcon;
		else
			return minusIcon;
	}

	@Override
	public Icon getExpandedIcon(Object o) {
		ForumTreeNode ftn = (ForumTreeNode)o;
		Icon icon;
		
		// Flags are tested in this order and the first match wins; a node that is both project and
		// task gets projectIcon. A task whose task is a summary gets the parallel task icon before
		// the plain task check. Organizations show corpIcon when expanded, otherwise orgTreeIcon
		// if they have an organization child and orgTreeChildIcon if not. A node matching no flag
		// gets documentIcon when file is set, else corpIcon.
		if (ftn.isProjectsRoot)
			icon = projectFolderIcon;
		else if (ftn.isDocumentsRoot)
			icon = docFolderIcon;
		else if (ftn.isProject)
			icon = projectIcon;
		else if (ftn.isTask && ftn.task != null && ftn.task.summary)
			icon = parallelTaskIcon;
		else if (ftn.isTask)
			icon = taskIcon;
		else if (ftn.isWorkPackage)
			icon = workPackageIcon;
		else if (ftn.isOrganization) {
			if (((ForumTreeNode)o).expanded)
				icon = corpIcon;
			else {
				if (((ForumTreeNode)o).hasOrgChild())
					icon = orgTreeIcon;
				else
					icon = orgTreeChildIcon;							
			}
		} else if (ftn.file != null) 
			icon = documentIcon;
		else 
			icon = corpIcon;
		return icon;
	}
}
