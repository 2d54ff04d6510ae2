/*
 * An issue attached to an organization. It adds the organization name column to the parent's
 * column processing, and its externalized form is an int written as 0 followed by the parent's
 * data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.OrganizationTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IssueObjectOrganization extends IssueObject implements Externalizable {
    public static final long serialVersionUID = -3220786820360207170L;

    @Override
    public void processColumns(ProcessColControl pc)
        throws DBInterfaceException {
        super.processColumns(pc);            
        // The organization name column is processed after the parent's columns and stored in
        // cachedValue.
        cachedValue = processColumn(pc, OrganizationTable.name, cachedValue, true);
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The leading 0 is written before the parent's data, and readExternal must discard it
        // before the parent reads, keeping the two in step.
        out.writeInt (0);
        super.writeExternal (out);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt ();
        super.readExternal (in);
    }    
}
