/*
 * An issue attached to a project. It processes the project name column into cachedLabel after the
 * parent's columns, and its externalized form is an int written as 0 followed by the parent's
 * data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IssueObjectProject extends IssueObject implements Externalizable {
    public static final long serialVersionUID = -3220786840360207170L;
    @Override
    public void processColumns(ProcessColControl pc)
        throws DBInterfaceException {
        super.processColumns(pc);            
        cachedLabel = processColumn(pc, ProjectTableDef.nameCol, cachedLabel, true);
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal reads and discards this leading int before handing the stream to the
        // parent, so both sides stay in the same order.
        out.writeInt (0);
        super.writeExternal (out);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt ();
        super.readExternal (in);
    }
}
