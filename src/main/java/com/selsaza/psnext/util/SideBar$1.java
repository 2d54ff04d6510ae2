package com.selsaza.psnext.util;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class SideBar$1 extends ComponentAdapter
{
    public SideBar val$sideBar;
    
	@Override
	public void componentHidden(ComponentEvent e)
	{
		SideBar.updateSideBar(this.val$sideBar);
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
		SideBar.updateSideBar(this.val$sideBar);
	}
}
