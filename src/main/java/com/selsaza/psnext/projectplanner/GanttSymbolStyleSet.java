/*
 * Holds an ordered list of Gantt symbol styles plus an enabled flag, and stores both through
 * Externalizable with a version number so that older streams still load. After loading, initialize
 * prunes each style against a sandbox and tops up a short list. refresh and acceptsField then walk
 * every style in list order.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.framework.Sandbox;

import java.io.Externalizable;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Set of styles.
 */
public class GanttSymbolStyleSet implements Externalizable
{
	/**
	 * Null after the no-argument constructor until readExternal fills it; every other method
	 * expects it to be non-null.
	 */
	private ArrayList styleList;
	public boolean enabled;
	
	public static final long serialVersionUID = -238568834345711423L;
		
	public GanttSymbolStyleSet()
	{
		styleList = null;
	}
	
	public GanttSymbolStyleSet(Sandbox sandbox)
	{
		styleList = new ArrayList();
		// Three styles by default; only the first is built with the boolean argument true.
		for (int i=0; i<3; i++)
			styleList.add(new GanttSymbolStyle(sandbox, i==0));
		enabled = false;
	}
	
	public GanttSymbolStyleSet(GanttSymbolStyleSet other)
	{
		// Each element goes through its own clone() instead of the list being shared.
		styleList = new ArrayList(other.styleList.size());
		for (int i=0; i<other.styleList.size(); i++)
			styleList.add(((GanttSymbolStyle)other.styleList.get(i)).clone());
		enabled = other.enabled;
	}
	
	public Object clone()
	{
		return new GanttSymbolStyleSet(this);
	}
	
	/**
	 * Save the settings onto the stream.
	 *
	 * @param   out        Save the settings onto this stream.
	 */
	public void writeExternal(ObjectOutput out)
		throws java.io.IOException
	{
		// Version 2 writes the enabled flag after the list; readExternal branches on this number.
		int version = 2;
		out.writeInt(version); 	// version number
		out.writeObject(styleList);
		out.writeBoolean(enabled);
	}
	
	/**
	 * Read the settings from the stream.
	 *
	 * @param   in        Read the settings from this stream.
	 */
	public void readExternal(ObjectInput in)
		throws java.io.IOException, java.lang.ClassNotFoundException
	{
		int version = in.readInt(); 	// version number
		Object obj = in.readObject();
		// A stream may hold a plain style array, which is copied into a new ArrayList; otherwise
		// the stored ArrayList is used as read.
		if (obj instanceof GanttSymbolStyle[]) {
			styleList = new ArrayList();
			GanttSymbolStyle[] array = (GanttSymbolStyle[]) obj;
			for (int i=0; i<array.length; i++)
				styleList.add(array[i]);
		} else {
			styleList = (ArrayList)obj;
		}
		if (version == 0) {
			// version 0 wrote an extra int, skip it
			in.readInt();
		}
		// Streams of version 0 or 1 carry no flag, so enabled keeps its default of false.
		if (version > 1)
			enabled = in.readBoolean();
	}
	
	public GanttSymbolStyle getStyle(int ndx)
	{
		return (GanttSymbolStyle)styleList.get(ndx);
	}
	
	public void refresh()
	{
		for (int i=0; i<styleList.size(); i++)
			((GanttSymbolStyle)styleList.get(i)).removeUnboundSets();
	}
	
	public boolean acceptsField(Field field)
	{
		for (int i=0; i<styleList.size(); i++) {
			if (((GanttSymbolStyle)styleList.get(i)).matchesField(field))
				return true;
		}
		return false;
	}
	
	public boolean initialize(Sandbox sandbox)
	{
		for (int i=0; i<styleList.size(); i++) {
			// Stops at the first style that rejects the sandbox and returns false; the styles
			// after it are not pruned and nothing is added.
			if (!((GanttSymbolStyle)styleList.get(i)).removeInvalidSets(sandbox))
				return false;
		}
		// Adds a single style, so a two-style list from an older stream becomes three.
		if (styleList.size() < 3)
			styleList.add(new GanttSymbolStyle(sandbox, false));
		return true;
	}
}
