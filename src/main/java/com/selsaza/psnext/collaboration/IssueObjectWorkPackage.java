/*
 * An issue attached to a work package. After the parent's columns it processes the task's internal
 * id into taskId and the task's work package id into forumId. It also processes the work package
 * name into cachedKey and the project name into cachedLabel. Its externalized form is an int
 * written as 0 followed by the parent's data.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class IssueObjectWorkPackage extends IssueObject implements Externalizable {
    public static final long serialVersionUID = -3220786840550207170L;
    @Override
    public void processColumns(ProcessColControl pc)
        throws DBInterfaceException {
        super.processColumns(pc);            
        taskId = processColumn(pc, TaskTableDef.internalIdCol, taskId, true);
        forumId = processColumn(pc, TaskTableDef.workPackageIdCol, forumId, true);
        // Unlike the task variant, this variant also fills cachedKey, from the work package name.
        cachedKey = processColumn(pc, WorkPackageTableDef.nameColumn, cachedKey, true);
        cachedLabel = processColumn(pc, ProjectTableDef.nameCol, cachedLabel, true);
    }
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal skips this leading int before the parent reads its own fields, so the two
        // methods must change together.
        out.writeInt (0);
        super.writeExternal (out);
    }
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt ();
        super.readExternal (in);
    }
}
