/*
 * Persistent organization record holding only its id, which processColumns maps to the
 * organization table's internal id column in both directions.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class BasicOrganization  extends PersistentObject
{
    public static final long serialVersionUID = 3171934746323173281L;
    
    public long organizationId;
    
    /**
     * Reads or writes the organization id column.
     * 
     * @param proc    column processing control
     */
    @Override
    public void processColumns( ProcessColControl proc ) throws DBInterfaceException
    {
       organizationId = processColumn( proc, OrganizationTable.internalId, organizationId,true );
    }
	
}
