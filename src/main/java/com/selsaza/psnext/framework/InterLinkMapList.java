/*
 * Holds interlink maps in a named list and writes one extra integer after the base list's state
 * when serialized.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class InterLinkMapList extends NamedItemList implements Externalizable
{
	public static final long serialVersionUID = 4297054806197867844L;

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);

		int count = 0;

		// Always writes 0; readExternal reads and discards this int, so both methods must keep the
		// same order.
		out.writeInt(count);

	}



	public void readExternal(ObjectInput in)
			throws IOException,
			       ClassNotFoundException
	{
		super.readExternal(in);

		in.readInt();
	}


	/**
	 * Drops each map whose resolveFields returns false, and returns true no matter how many were
	 * removed.
	 */
	public boolean removeInvalid(Sandbox sandbox)
	{
		ExtIterator iter = itemIterator();
		iter.reset();
		while (iter.hasNext())
		{
			InterLink.Map map = (InterLink.Map) iter.next();
			if (!map.resolveFields(sandbox))
			{
				iter.remove();
			}
		}

		return true;
	}



}
