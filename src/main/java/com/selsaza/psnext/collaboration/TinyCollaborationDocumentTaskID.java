/*
 * Persistent record that maps a single column, the task id of ForumFileTable, into taskID
 * (initially 0) through processColumns, reports false from hasConcurColumns and serves as a
 * CollaborationIDProvider.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class TinyCollaborationDocumentTaskID extends PersistentObject
                implements CollaborationIDProvider {
        public long taskID = 0;

        @Override
        public void processColumns(ProcessColControl pc)
                        throws DBInterfaceException {
                taskID = processColumn(pc, ForumFileTable.taskId, taskID, true);
        }

        @Override
        public boolean hasConcurColumns() {
                return false;
        }
}
