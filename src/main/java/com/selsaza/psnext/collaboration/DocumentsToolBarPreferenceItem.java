/*
 * Holds toolbar preferences under the same ID, 131072L, that the link cell editor uses to find the
 * documents view. The no-arg constructor gives empty bars with a blank instance name. Passing true
 * fills the main bar with copy, status and filter toggles, add folder, print, search, refresh and
 * help commands, and fills the nav bar with navigation commands. clone goes through the copy
 * constructor, and externalization writes version 0 before the base-class state.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;
import com.selsaza.psnext.util.ToolBarPreference;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DocumentsToolBarPreferenceItem
extends ToolBarPreferenceItem
{
	public static final long serialVersionUID = 499012862797041481L;

	public DocumentsToolBarPreferenceItem()
	{
		// Externalizable needs this public no-arg constructor; it leaves the bars empty because
		// readExternal then loads the stored state.
		this(false, "");
	}
	
	public DocumentsToolBarPreferenceItem(boolean initPreference, String instanceName)
	{
		super(instanceName, 131072L);
		if(initPreference) 
		{
			// Entries are stored in the order they are added here, and SEPARATOR entries mark the
			// breaks between groups.
			ToolBarPreference mainBar = getMainBar();		
			mainBar.add(ExtActionIDs.COPY_CMD_ID);
			mainBar.add(ExtActionIDs.SEPARATOR);
			mainBar.add(ExtActionIDs.TOGGLE_STATUS_BAR);
			mainBar.add(ExtActionIDs.TOGGLE_FILTER_BAR);
			mainBar.add(ExtActionIDs.SEPARATOR);
			mainBar.add(ExtActionIDs.COLLABORATION_ADD_FOLDER);
			mainBar.add(ExtActionIDs.SEPARATOR);
			mainBar.add(ExtActionIDs.GEN_PRINT);
			mainBar.add(ExtActionIDs.COLLABORATION_PRINTPICKER);
			mainBar.add(ExtActionIDs.SEPARATOR);
			mainBar.add(ExtActionIDs.COLLABORATION_GOTO_SEARCH);
			mainBar.add(ExtActionIDs.COLLABORATION_SEARCH);
			mainBar.add(ExtActionIDs.COLLABORATION_CLEAR_SEARCH);
			mainBar.add(ExtActionIDs.COLLABORATION_REFRESH);
			mainBar.add(ExtActionIDs.GEN_HELP);

			ToolBarPreference navBar = getNavBar();
			navBar.add(ExtActionIDs.GEN_NAV_TOP);
			navBar.add(ExtActionIDs.GEN_NAV_BOTTOM);
			navBar.add(ExtActionIDs.GEN_NAV_NEXT);
			navBar.add(ExtActionIDs.GEN_NAV_BACK);
			navBar.add(ExtActionIDs.GEN_NAV_HIST);
		}
	}

	public DocumentsToolBarPreferenceItem(DocumentsToolBarPreferenceItem item)
	{
		super(item);
	}

	@Override
	public Object clone()
	{
		return new DocumentsToolBarPreferenceItem(this);
	}

	@Override
	public void writeExternal(ObjectOutput out)
	throws IOException
	{
		int version = 0;
		out.writeInt(version);
		super.writeExternal(out);
	}


	@Override
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException
	{
		// The version is read only to keep the stream aligned; 0 is the only value written.
		int version = in.readInt();
		super.readExternal(in);
	}
}
