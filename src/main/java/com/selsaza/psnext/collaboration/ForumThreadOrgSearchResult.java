/*
 * Forum thread search result that adds the organization name, read from the organization table's
 * name column along with the inherited columns. Its externalized form is an int flag word, the
 * superclass data, then the name.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.OrganizationTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ForumThreadOrgSearchResult extends ForumThreadSearchResult
    implements Externalizable
{
    /**
     * Filled from the organization internal id column, but not part of the externalized data, so
     * readExternal does not restore it.
     */
    private long organizationId2;

    @Override
	public void processColumns(ProcessColControl pcc)
        throws DBInterfaceException
    {
        super.processColumns(pcc);
        organizationName = processColumn(pcc, OrganizationTable.name,
                organizationName, false);

        organizationId2 = processColumn(pcc, OrganizationTable.internalId,
                organizationId2, true);
    }

    @Override
	public void writeExternal(ObjectOutput output) throws IOException
    {
        int flags = 0;
        // The flag word is always written as 0 and readExternal discards it; the read order must
        // mirror this write order.
        output.writeInt(flags);

        super.writeExternal(output);

        output.writeObject(organizationName);

    }

    @Override
	public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {

        // flags
        input.readInt();

        super.readExternal(input);

        organizationName = (String) input.readObject();

    }
}
