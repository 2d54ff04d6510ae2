/*
 * Per-user collaboration settings: last-read dates keyed by object id, a most-recent-first list of
 * file locations, a column order, layout bytes and a visibility flag. Last-read dates only move
 * forward, and the location list keeps at most 100 entries. The object serializes itself with a
 * leading version number, and readExternal accepts streams from older versions. The getters
 * recreate collections that are null before using them.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CollaborationUserOptions extends UserOptionItem implements Externalizable
{
	public static final long serialVersionUID = -5555567692223191449L;

	private LinkedNodeList columnOrder = new LinkedNodeList();
	private boolean flagged = false;
	private LinkedNodeList recentLocations = new LinkedNodeList();

	/**
	 * Keys are Long object ids and values are Dates; lookups box the id so they match the stored
	 * keys.
	 */
	private HashMap lastReadTimes = new HashMap();
	private byte[] layoutData;

	public boolean visible;

	
	/**
	 * Returns null when no date has been recorded for this id.
	 */
	public Date getLastRead(long objectID)
	{
		if (lastReadTimes == null)
			lastReadTimes = new HashMap();
		return (Date)lastReadTimes.get(new Long(objectID));
	}
	
	/**
	 * Never moves a date backward: with 10:00 stored, 9:00 is ignored and 11:00 replaces it.
	 */
	public void setLastRead(long objectID, Date lastRead)
	{
		if (lastReadTimes == null)
			lastReadTimes = new HashMap();

		Date stored = (Date)lastReadTimes.get(new Long(objectID));
		if (stored != null && stored.getTime() >= lastRead.getTime())
			return;
			
		lastReadTimes.put(new Long(objectID), lastRead);
	}
	
	/**
	 * A found entry is moved to the front so recently used locations stay first; the method
	 * returns at once, so the iterator is not used after the list changes. Returns an empty string
	 * when the id is unknown.
	 */
	public String getLocationName(long objectID)
	{
		for (ExtIterator itr = recentLocations.extIterator();itr.hasNext();)
		{
			ForumUserFileLocation recent = (ForumUserFileLocation)itr.next();
			if (recent.fileId == objectID)
			{
				recentLocations.remove(recent);
				recentLocations.addFirst(recent);
				return recent.fileName;
			}
		}
		return "";
	}
	
	/**
	 * An existing entry is updated in place and not reordered; a new entry goes to the front, and
	 * the oldest entry is dropped once the list exceeds 100.
	 */
	public void setLocationName(long objectID, String path)
	{
		for (ExtIterator itr = recentLocations.extIterator();itr.hasNext();)
		{
			ForumUserFileLocation recent = (ForumUserFileLocation)itr.next();
			if (recent.fileId == objectID)
			{
				recent.fileName = path;
				return;
			}
		}
		
		ForumUserFileLocation newRecent = new ForumUserFileLocation();
		newRecent.fileId = objectID;
		newRecent.fileName = path;
		if (recentLocations == null)
			recentLocations = new LinkedNodeList();
		recentLocations.addFirst(newRecent);
		if (recentLocations.size() > 100)
			recentLocations.removeLast();
	}
	
	
	
	public byte[] getLayoutData()
	{
		return layoutData;
	}
	
    public boolean isVisible2()
    {
        return visible;
    }

	/**
	 * Sets the default column order and starts with visible set to true.
	 */
	public CollaborationUserOptions()
	{
		columnOrder.add(new Integer(4));
		columnOrder.add(new Integer(5));				
		columnOrder.add(new Integer(2));
		columnOrder.add(new Integer(1));
		columnOrder.add(new Integer(3));
		columnOrder.add(new Integer(0));
        visible = true;
	}
	
	@Override
	public UserOptionsDialogPlugin getDialogPlugin()
	{
		return null;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Version 2 layout: version, column order, location list, entry count followed by key and
		// value pairs, flagged, layout bytes, visible.
		final int currentVersion = 2;
		out.writeInt(currentVersion);
		out.writeObject(columnOrder);
		out.writeObject(recentLocations);
		
		Set entrySet = lastReadTimes.entrySet();
		out.writeInt(entrySet.size());
		for (Iterator itr = entrySet.iterator();itr.hasNext();)
		{
			Map.Entry entry = (Map.Entry)itr.next();
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());			
		}
		
		out.writeBoolean(flagged);
		out.writeObject(layoutData);
		out.writeBoolean(visible);

	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		columnOrder = (LinkedNodeList)in.readObject();
		recentLocations = (LinkedNodeList)in.readObject();
		// A fresh map replaces any earlier entries, so after reading only the stream's dates
		// remain.
		lastReadTimes = new HashMap();
		
		int mapSize = in.readInt();
		for (int x = 0; x < mapSize; x++)
		{
			Object key = (Object)in.readObject();
			Object value = (Object)in.readObject();
			lastReadTimes.put(key, value);
		}

		if (version >= 1)
			flagged = in.readBoolean();
		
		// Streams before version 2 carry no layout bytes or visible flag, so visible becomes
		// false, unlike the constructor's default of true.
		if (version >= 2)
		{
			layoutData = (byte[])in.readObject();
			visible = in.readBoolean();
		}
		else
		{
			visible = false;
		}
	}
}
