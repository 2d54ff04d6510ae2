/*
 * Persistent record that maps a single column, the task id of ForumThreadTable, into threadTaskID
 * (initially 0) through processColumns, reports false from hasConcurColumns and serves as a
 * CollaborationIDProvider for threads.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class TinyCollaborationThreadTaskID extends PersistentObject implements
                CollaborationIDProvider {
        public long threadTaskID = 0;

        @Override
        public void processColumns(ProcessColControl pc) throws DBInterfaceException {
                threadTaskID = processColumn(pc, ForumThreadTable.taskId,
                                threadTaskID, true);
        }

        @Override
        public boolean hasConcurColumns() {
                return false;
        }
}
