/*
 * Extends the forum post search hit with organization data. processColumns adds the
 * OrganizationTable name and internal id after the base columns. The stream carries only orgName
 * after the base data, so orgInternalId is filled from the database but is not restored by
 * readExternal.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.OrganizationTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Content of a forum post ...
 **/
public class ForumPostOrgSearchResult extends ForumPostSearchResult implements Externalizable
{
    /***********************************************************************************
     * 
     *                               DBInterface code
     *
     ***********************************************************************************/

    private long orgInternalId;
    
    
    @Override
	public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
		// The base columns are processed first, so the organization columns follow the parent's in
		// processing order.
		super.processColumns(control);
    	
    	orgName = processColumn(control, OrganizationTable.name, orgName, false);
    	orgInternalId = processColumn(control, OrganizationTable.internalId, orgInternalId, true);
        
    }
	
	
    @Override
    public void writeExternal(ObjectOutput out) throws IOException 
    {
        // Writes this class's version marker, then the whole ForumPostSearchResult layout, then
        // orgName; readExternal consumes them in the same order.
        out.writeInt(0);
                
        super.writeExternal(out);
        out.writeObject(orgName);
        
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException 
    {
      in.readInt(); //version
      super.readExternal(in);
      orgName = (String)in.readObject(); 
    }

    
}
