/*
 * Chooses outline node icons for the task chooser, loading five images once at construction. Only
 * expanded nodes get an icon, picked from the node's type and task state.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.OutlineNodeIconProvider;

import javax.swing.Icon;

public class TaskChooserOutlineIconProvider implements OutlineNodeIconProvider
{
	private Icon projectIcon=null,workPackageIcon=null,taskIcon=null,plannedTaskIcon=null,trackedTaskIcon=null;
	
	public TaskChooserOutlineIconProvider()
	{
		projectIcon=ImageUtil.loadIcon("projicon1.png");
		workPackageIcon=ImageUtil.loadIcon("wpicon1.png");
		taskIcon=ImageUtil.loadIcon("taskicon.png");
		plannedTaskIcon=ImageUtil.loadIcon("ptaskicon.png");
		trackedTaskIcon=ImageUtil.loadIcon("tracktaskicon.png");
	}
	
	/**
	 * Reports no icons, and the handle and collapsed icons are null; only getExpandedIcon picks one.
	 */
	@Override
	public boolean hasIcons()
	{
		return false;
	}
	
	@Override
	public Icon getIcon4(Object node)
	{
		return null;
	}
	
	@Override
	public Icon getCollapsedIcon(Object node)
	{
		return null;
	}
	
	@Override
	public Icon getExpandedIcon(Object node)
	{
	    // The starting value is replaced on every branch. The checks run in order, so a work
	    // package gets its icon even if it is tracked, and a task that is both tracked and planned
	    // shows the tracked icon. Anything that is neither a Project nor a Task gets the plain
	    // task icon.
	    Icon icon = projectIcon;
		if(node instanceof Project)
			icon=this.projectIcon;
    	else if(node instanceof Task)
    	{
    		Task tt=(Task)node;
    		if((tt).isWorkPackage())
    			icon=workPackageIcon;
    		else if(tt.isTracked())
                icon=trackedTaskIcon;
            else if(tt.isPlanned())
                icon=plannedTaskIcon;
    		else
    			icon=taskIcon;
    	}
    	else
    	{
    		icon=taskIcon;
    	}
		
		return icon;	
	}
}
