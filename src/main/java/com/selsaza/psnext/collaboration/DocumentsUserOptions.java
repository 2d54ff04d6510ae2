/*
 * Per-user document options: a recent-documents list, an options map, a byte array and an enabled
 * flag, saved through versioned externalization. readExternal must read in exactly the order
 * writeExternal writes: version, recent list, pair count and key/value pairs, data, and enabled.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.framework.UserOptionItem;
import com.selsaza.psnext.framework.UserOptionsDialogPlugin;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public 	class DocumentsUserOptions extends UserOptionItem
implements Externalizable
{
	public static final long serialVersionUID = -5555567692223191449L;

	/**
	 * nodeList is neither written nor read, so after deserialization it is a fresh empty list.
	 */
	private LinkedNodeList nodeList = new LinkedNodeList();
	private LinkedNodeList recentDocuments = new LinkedNodeList();
	private HashMap optionMap = new HashMap();

	public byte[] getData()	{ return data;}
	public boolean isEnabled()	{ return enabled;}

	private byte[] data;
	public boolean enabled = false;

	@Override
	public UserOptionsDialogPlugin getDialogPlugin()
	{
		return null;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		int version = 0;
		out.writeInt(version);

		out.writeObject(recentDocuments);

		// convert the map into a set of key-value pairs.
		Set options = this.optionMap.entrySet();
		// The count comes first so the reader knows how many pairs follow; two options give 2,
		// key1, value1, key2, value2.
		out.writeInt(options.size());
		for(Iterator iter = options.iterator(); iter.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)iter.next();
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());
		}
		out.writeObject(data);
		out.writeBoolean(enabled);

	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();

		recentDocuments = (LinkedNodeList)in.readObject();
		// convert the map from a set of key-value pairs into a map.
		optionMap = new HashMap();
		int size = in.readInt();
		for(int i = 0; i < size; ++i)
		{
			Object key = in.readObject();
			Object value = in.readObject();
			optionMap.put(key, value);
		}
		// A null array written by writeExternal reads back as null, and the cast still succeeds.
		data = (byte[])in.readObject();
		enabled = in.readBoolean();
	}
}
