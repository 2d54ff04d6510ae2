/*
 * Persistent record that maps a single column, the project id of ForumThreadTable, into
 * threadProjectID (initially 0) through processColumns, reports false from hasConcurColumns and
 * serves as a CollaborationIDProvider for threads.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class TinyCollaborationThreadProjectID extends PersistentObject
                implements CollaborationIDProvider {
        public long threadProjectID = 0;

        @Override
        public void processColumns(ProcessColControl pc)
                        throws DBInterfaceException {
                threadProjectID = processColumn(pc, ForumThreadTable.projectId,
                                threadProjectID, true);
        }

        @Override
        public boolean hasConcurColumns() {
                return false;
        }
}
