/*
 * Assignment that moves only a small set of fields through column processing: task name, rank,
 * four ids, the person's three name parts and the user data block. Each field is passed to
 * processColumn with its current value and set to the result. getUserDataBlock creates an empty
 * block on first use.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.projectplanner.TaskTableDef;

/**
 * Assignment that processes only a basic set of columns.
 */
public class ReallyBasicAssignment extends BasicAssignment {

    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        setTaskName(processColumn(control, TaskTableDef.outlineCodeCol, getTaskName(), true));
        setRank(processColumn(control, TaskTableDef.outlineIndexCol, getRank(), true));
        setTaskUid(processColumn(control, AssignmentTableDef.projectId, getTaskUid(), true));
        setProjectUid(processColumn(control, AssignmentTableDef.taskId, getProjectUid(), true));
        setAssignmentUid(processColumn(control, AssignmentTableDef.resourceId, getAssignmentUid(), true));
        setResourceUid(processColumn(control, AssignmentTableDef.workPackageId, getResourceUid(), false));
        getPersonName().setFirst(processColumn(control, PersonTable.firstName, getPersonName().getFirst(), true));
        getPersonName().setMiddle(processColumn(control, PersonTable.middleName, getPersonName().getMiddle(), true));
        getPersonName().setLast(processColumn(control, PersonTable.lastName, getPersonName().getLast(), true));
        // The cast is needed because this processColumn call's result is not typed as
        // UserDataBlock.
        this.userData = (UserDataBlock) processColumn(control, AssignmentTableDef.extendedFields, this.userData, false);
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        // Lazy creation means callers never receive null, even when processColumns left userData
        // null.
        if (userData == null) {
            userData = new UserDataBlock();
        }

        return userData;
    }

}
