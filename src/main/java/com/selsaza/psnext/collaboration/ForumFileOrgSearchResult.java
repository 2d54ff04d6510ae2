/*
 * Holds a file search hit scoped to an organization. processColumns adds the organization name and
 * id to the base row mapping, and the Externalizable methods add the name after the base class's
 * data. Reading must follow the writing order: a version int, the base fields, then the name.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.OrganizationTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumFileOrgSearchResult extends ForumFileSearchResult implements Externalizable
{
	private final static int serialVersion = 0;
	
	private long organizationId;

    /**
     * Default construct necessary for the Externalizable interface. Should not be called.
     */
    public ForumFileOrgSearchResult ()
    {
    }
	
    @Override
    public void processColumns(ProcessColControl p) throws DBInterfaceException
    {
        super.processColumns(p);
        orgName = processColumn(p, OrganizationTable.name, orgName, false);
        // The id comes only from the query row; the stream does not carry it, so a deserialized
        // copy keeps 0.
        organizationId = processColumn(p, OrganizationTable.internalId, organizationId, true);
    }
    
    @Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(serialVersion);
		super.writeExternal(out);
		out.writeObject(orgName);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// the version is read but currently not used
		in.readInt();
		super.readExternal(in);
		orgName = (String) in.readObject();
	}
}
