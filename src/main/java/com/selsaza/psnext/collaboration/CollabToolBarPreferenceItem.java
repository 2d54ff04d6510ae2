/*
 * Defines the tool bar preferences for the collaboration view as a ToolBarPreferenceItem. The
 * two-argument constructor can fill a main bar and a navigation bar with a default set of actions,
 * while the no-argument constructor leaves both empty. The copy constructor backs clone().
 * Serialization adds a leading int marker ahead of the parent's data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceItem;
import com.selsaza.psnext.util.ToolBarPreference;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CollabToolBarPreferenceItem extends ToolBarPreferenceItem
{
	/** Serialization ID */
	public static final long serialVersionUID = 3112347684120169103L;

	/**
	 * Constructor 
	 */
	public CollabToolBarPreferenceItem()
	{
		this( false, "");	
	}
	
	/**
	 * Constructor
	 * 
	 * @param hasDefaults whether the default tool bar items are added
	 * @param sn the name passed to the parent item
	 */
	public CollabToolBarPreferenceItem( boolean hasDefaults, String sn)
	{
		// The parent receives the name and the fixed value 64L unchanged; the no-argument
		// constructor passes false and an empty name, so its bars start empty.
		super( sn, 64L);
		if (hasDefaults)
		{
			ToolBarPreference mainBar = getMainBar();
			
			// Buttons appear in the order they are added, and SEPARATOR entries split them into
			// groups such as new topic/issue, delete, reply/forward and read marks.
			mainBar.add( ExtActionIDs.COLLAB_START);
			mainBar.add( ExtActionIDs.SEPARATOR);
			mainBar.add( ExtActionIDs.COLLAB_NEW_TOPIC);
			mainBar.add( ExtActionIDs.COLLAB_NEW_ISSUE);
			mainBar.add( ExtActionIDs.SEPARATOR);
			mainBar.add( ExtActionIDs.DELETE);
			mainBar.add( ExtActionIDs.SEPARATOR);
			mainBar.add( ExtActionIDs.COLLAB_REPLY);
			mainBar.add( ExtActionIDs.COLLAB_FORWARD);
			mainBar.add( ExtActionIDs.SEPARATOR);
			mainBar.add( ExtActionIDs.COLLAB_MARK_READ);
			mainBar.add( ExtActionIDs.COLLAB_MARK_UNREAD);
			mainBar.add( ExtActionIDs.PRINT);
			mainBar.add( ExtActionIDs.COLLAB_SEARCH);
			mainBar.add( ExtActionIDs.HELP);
			
			ToolBarPreference navBar = getNavBar();
			navBar.add( ExtActionIDs.NAVIGATE_FIRST);
			navBar.add( ExtActionIDs.NAVIGATE_PREVIOUS);
			navBar.add( ExtActionIDs.NAVIGATE_NEXT);
			navBar.add( ExtActionIDs.NAVIGATE_LAST);
			navBar.add( ExtActionIDs.NAVIGATE_REFRESH);
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param toolBarPrefItem the item to copy
	 */
	public CollabToolBarPreferenceItem( CollabToolBarPreferenceItem toolBarPrefItem)
	{
		super( toolBarPrefItem);
	}
	
	/** 
	 * @see com.selsaza.psnext.projectplanner.ToolBarPreferenceItem#clone()
	 */
	public Object clone()
	{
		// Cloning goes through the copy constructor, so the clone is again a
		// CollabToolBarPreferenceItem.
		return new CollabToolBarPreferenceItem( this);
	}

	/** 
	 * @see com.selsaza.psnext.projectplanner.ToolBarPreferenceItem#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal( ObjectOutput objectOutput)
		throws IOException
	{	
		// This int is written before the parent's data, and readExternal reads and discards it
		// first, so the two methods must change together.
		objectOutput.writeInt( 0);
		super.writeExternal( objectOutput);
	}

	/** 
	 * @see com.selsaza.psnext.projectplanner.ToolBarPreferenceItem#readExternal(java.io.ObjectInput)
	 */
	public void readExternal( ObjectInput objectInput)
		throws IOException, ClassNotFoundException
	{
		objectInput.readInt();
		super.readExternal( objectInput);
	}
	
}
