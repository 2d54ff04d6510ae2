/*
 * Persistent record that maps the work package id column of TaskTableDef into taskWPID (initially
 * 0) through processColumns and reports false from hasConcurColumns; unlike most of its
 * neighbours, it implements no CollaborationIDProvider.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.TaskTableDef;

public class TinyCollaborationTaskWPID extends PersistentObject {
    public long taskWPID = 0;

    @Override
    public void processColumns(ProcessColControl pc)
                    throws DBInterfaceException {
            taskWPID = processColumn(pc, TaskTableDef.workPackageIdCol, taskWPID, true);               
    }

    @Override
    public boolean hasConcurColumns() {
            return false;
    }
}
