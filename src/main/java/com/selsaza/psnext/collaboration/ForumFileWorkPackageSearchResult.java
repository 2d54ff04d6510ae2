/*
 * File search hit placed in a project and work package. After the base columns it reads the
 * project and work package names and the task ids from joined planner tables. It appends the two
 * names to the base stream.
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

public class ForumFileWorkPackageSearchResult extends ForumFileSearchResult implements Externalizable {

    public ForumFileWorkPackageSearchResult() {
        super();
    }

    @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
        super.processColumns(c);
        projectName        = processColumn(c, ProjectTableDef.nameCol, projectName, false);
        workPackageName = processColumn(c, WorkPackageTableDef.nameColumn, workPackageName, false);
        // Overwrites the file table's TaskID value with the task table's InternalID, and taskId
        // then takes the task's WorkPackageID.
        taskInternalId = processColumn(c, TaskTableDef.internalIdCol, taskInternalId, true);
        taskId = processColumn(c, TaskTableDef.workPackageIdCol, taskId, true);

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Layout is a 0, the full base stream, then projectName and workPackageName, which
        // readExternal reads back in that order.
        out.writeInt(0); // version
        super.writeExternal(out);
        out.writeObject(projectName);
        out.writeObject(workPackageName);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version
        super.readExternal(in);
        projectName = (String) in.readObject();
        workPackageName = (String) in.readObject();
    }




}
