/*
 * Holds the collapse icon for one work package row in AddTaskDialog. Clicking the icon flips the
 * collapsed flag in that package's AddTaskData, and the dialog then redraws the whole table, which
 * hides or shows the package's tasks.
 */
package com.selsaza.psnext.light.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Image;
import com.selsaza.psnext.light.shared.AddTaskData;

import java.io.Serializable;

public class AddTaskPackageLine implements Serializable
{
	private static final long serialVersionUID = -4067585947151163050L;
	private AddTaskData data;
	public Image collapseIcon;
	private AddTaskDialog dialog;
	
	public AddTaskPackageLine(AddTaskDialog d, AddTaskData data)
	{
		this.data = data;
		this.dialog = d;
		// The icon shows plus when the package is collapsed and minus when it is expanded; each
		// redraw builds a new line from the data.
		if( data.isCollapsed() )
		{
			collapseIcon = new Image( timesheet.images.getPlusSignImage() );
	    }
		else
		{
			collapseIcon = new Image( timesheet.images.getMinusSignImage() );
		}
		CollapseHandler collapseHandler = new CollapseHandler();
		collapseIcon.addClickHandler( collapseHandler );

	}

	public class CollapseHandler implements ClickHandler
	{
		public void onClick(ClickEvent event)
		{
			data.setCollapsed(!data.isCollapsed());
			dialog.renderTable();
		}
	}


}
