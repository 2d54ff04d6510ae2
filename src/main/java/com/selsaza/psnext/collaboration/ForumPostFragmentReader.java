/*
 * Carries only the internal id of a ForumSearchTable row. It reads or writes that single column
 * and externalizes it after a version int and the PersistentObject state.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumPostFragmentReader extends PersistentObject implements Externalizable
{
 
	private long internalId;

	public static final long serialVersionUID = -1772727727747757779L;

	@Override
	public String toString()
	{
		return this.getClass().getName();
	}

	@Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        internalId = processColumn(control, ForumSearchTable.internalIdCol, internalId, true);
    }

	@Override
	public void writeExternal(ObjectOutput out) throws IOException 
	{
		// Writes version 0 first; readExternal reads and ignores it, then expects the parent state
		// and one long in that order.
		out.writeInt(0);

		super.writeExternal(out);

		out.writeLong(internalId);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
	{
		in.readInt(); //version
		super.readExternal(in);
		internalId = in.readLong();
	}
}
