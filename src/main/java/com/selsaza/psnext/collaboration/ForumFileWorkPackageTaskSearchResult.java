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

/**
 * Like the work package hit but also loads the task name. taskName already travels in the base
 * stream, so only the two other names and the work package id are added here.
 */
public class ForumFileWorkPackageTaskSearchResult extends ForumFileSearchResult implements Externalizable {

    public ForumFileWorkPackageTaskSearchResult() {
        super();
    }

    @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
        super.processColumns(c);
        projectName        = processColumn(c, ProjectTableDef.nameCol, projectName, false);
        workPackageName = processColumn(c, WorkPackageTableDef.nameColumn, workPackageName, false);
        taskName = processColumn(c, TaskTableDef.nameCol, taskName, false);
        // This overwrites the taskInternalId read from the file table with the task's work
        // package id, which the hit's task line is told apart from. taskId takes the task's id.
        taskInternalId = processColumn(c, TaskTableDef.workPackageIdCol, taskInternalId, true);
        taskId = processColumn(c, TaskTableDef.internalIdCol, taskId, true);
        workPackageId = processColumn(c, TaskTableDef.workPackageIdCol, workPackageId, true);

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A separate format version, the names and the work package id follow the base stream, in
        // the order readExternal reads them.
        out.writeInt(0); // version
        super.writeExternal(out);
        out.writeObject(projectName);
        out.writeObject(workPackageName);
        out.writeLong(workPackageId);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version
        super.readExternal(in);
        projectName = (String) in.readObject();
        workPackageName = (String) in.readObject();
        workPackageId = in.readLong();
    }



}
