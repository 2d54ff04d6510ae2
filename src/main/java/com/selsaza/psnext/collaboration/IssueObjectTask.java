/*
 * An issue attached to a task. After the parent's columns it processes the task's internal id into
 * taskId, the task's work package id into forumId, and the project name into cachedLabel. Its
 * externalized form is an int written as 0 followed by the parent's data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IssueObjectTask extends IssueObject implements Externalizable {
    public static final long serialVersionUID = -3220786840560207170L;
    @Override
    public void processColumns(ProcessColControl pc)
        throws DBInterfaceException {
        super.processColumns(pc);            
        // Each processColumn result is assigned back to its field, so the field holds whatever the
        // column processing returns for it.
        taskId = processColumn(pc, TaskTableDef.internalIdCol, taskId, true);
        forumId = processColumn(pc, TaskTableDef.workPackageIdCol, forumId, true);
        cachedLabel = processColumn(pc, ProjectTableDef.nameCol, cachedLabel, true);
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal reads and discards this leading int before the parent's fields, keeping the
        // write and read order identical.
        out.writeInt (0);
        super.writeExternal (out);
    }
    
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt ();
        super.readExternal (in);
    }
}
