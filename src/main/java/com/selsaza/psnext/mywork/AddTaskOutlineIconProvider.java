/*
 * Supplies the icons the outline renderer and editor draw for add-task nodes: expander icons for
 * open and closed states and a per-node icon chosen by node kind and checked state. All icons are
 * loaded once per instance, from application image files or from the look and feel's tree icons,
 * and each query method only picks among them using the node's flags.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;

import javax.swing.Icon;
import javax.swing.UIManager;

public class AddTaskOutlineIconProvider implements OutlineNodeIconProvider 
{
	/**
	 * Some icons load in field initialisers and the rest in the constructor; both finish before
	 * any getter can be called.
	 */
	private Icon projectIcon = ImageUtil.loadIcon("projicon1.png"); //$NON-NLS-1$
	private Icon workPackageIcon = ImageUtil.loadIcon("wpicon1.png"); //$NON-NLS-1$
	private Icon actualIcon = ImageUtil.loadIcon("actualicon.png"); //$NON-NLS-1$
	private Icon expandIcon;
	private Icon collapseIcon;
	private Icon expandIconSelected = ImageUtil.loadIcon("plussignwhite.gif"); //$NON-NLS-1$
	private Icon collapseIconSelected = ImageUtil.loadIcon("minussignwhite.gif"); //$NON-NLS-1$
	private Icon nonProjectIcon;
	private Icon projectTaskIcon;
	private Icon checkedIcon;
	private Icon uncheckedIcon;
	private Icon openIcon;
	private Icon closedIcon;
	private Icon leafIcon;
	private Icon disabledCheckIcon;

	public AddTaskOutlineIconProvider()
	{
		expandIcon = ImageUtil.loadIcon("plussign.gif"); //$NON-NLS-1$
		collapseIcon = ImageUtil.loadIcon("minussign.gif"); //$NON-NLS-1$
		nonProjectIcon = ImageUtil.loadIcon("nonproject.png"); //$NON-NLS-1$
		projectTaskIcon = ImageUtil.loadIcon("ptaskicon.png"); //$NON-NLS-1$
		checkedIcon = ImageUtil.loadIcon("check.gif"); //$NON-NLS-1$
		uncheckedIcon = ImageUtil.loadIcon("uncheck.gif"); //$NON-NLS-1$
		// These three come from the current Swing look and feel and are null when it defines no
		// such key, in which case the fallback nodes get no icon.
		openIcon = UIManager.getIcon("Tree.openIcon"); //$NON-NLS-1$
		closedIcon = UIManager.getIcon("Tree.closedIcon"); //$NON-NLS-1$
		leafIcon = UIManager.getIcon("Tree.leafIcon"); //$NON-NLS-1$
		disabledCheckIcon = ImageUtil.loadIcon("disablecheck.gif"); //$NON-NLS-1$
	}
	
	@Override
	public boolean hasIcons() 
	{
		return true;
	}

	@Override
	public Icon getIcon4(Object nodeObj) 
	{
		// Nodes must be AddTaskTreeNode; project and summary nodes, which AddTaskGrid draws with
		// white text, get the white variant.
		AddTaskTreeNode node = (AddTaskTreeNode)nodeObj;
		
		if (node.isProject || node.isSummary)
		{
			return expandIconSelected;
		}
		else
		{
			return expandIcon;
		}

	}

	@Override
	public Icon getCollapsedIcon(Object nodeObj) 
	{
		// Same split as getIcon4, with the white variant again for project and summary nodes.
		AddTaskTreeNode node = (AddTaskTreeNode)nodeObj;

		if (node.isProject || node.isSummary)
		{
			return collapseIconSelected;
		}
		else
		{
			return collapseIcon;
		}
		
	}

	/* These icons belong to the NODE (i.e. which icons folders should display) */
	@Override
	public Icon getExpandedIcon(Object nodeObj) 
	{
		// Checks run in this order and the first match wins: node kinds first, then the
		// highlighted flag, then checked state for project tasks and tasks, and last leaf, open or
		// closed by visibility, so a highlighted task shows the disabled check whether checked or
		// not.
		AddTaskTreeNode node = (AddTaskTreeNode)nodeObj;
		Icon retval = null;
		
		if (node.isProject)
		{
			retval = projectIcon;
		}
		else if (node.isBasicTask)
		{
			retval = projectTaskIcon;
			if (node.basicTask != null)
			{
				BasicTask task = (BasicTask)node.basicTask;
				// A basic task whose parentId equals its own internalId gets the work-package
				// icon; otherwise, or with no basicTask, the project-task icon stays.
				if (task.parentId == task.internalId)
				{
					retval = workPackageIcon;
				}
			}
		}
		else if (node.isWorkPackage)
		{
			retval = workPackageIcon;
		}
		else if (node.isSummary)
		{
			retval = nonProjectIcon;
		}
		else if (node.isNonProject)
		{
			retval = nonProjectIcon;
		}
		else if (node.highlighted)
		{
			retval = disabledCheckIcon;
		}
		else if ((node.isProjectTask) && (node.isChecked()))
		{
			retval = checkedIcon;
		}
		else if ((node.isProjectTask) && (!node.isChecked()))
		{
			retval = uncheckedIcon;
		}
		else if ((node.isTask) && (node.isChecked()))
		{
			retval = checkedIcon;
		}
		else if ((node.isTask) && (!node.isChecked()))
		{
			retval = uncheckedIcon;
		}
		else if (node.isLeaf())
		{
			retval = leafIcon;
		}
		else if (node.isChildrenVisible())
		{
			retval = openIcon;
		}
		else
		{
			retval = closedIcon;
		}
		
		return retval;
	}

}
