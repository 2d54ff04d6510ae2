/*
 * Persistent record that maps a single column, the org id of ForumThreadTable, into threadOrgID
 * (initially 0) through processColumns, reports false from hasConcurColumns and serves as a
 * CollaborationIDProvider for threads.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class TinyCollaborationThreadOrgID extends PersistentObject implements
                CollaborationIDProvider {
        public long threadOrgID = 0;

        @Override
        public void processColumns(ProcessColControl pc) throws DBInterfaceException {
                threadOrgID = processColumn(pc, ForumThreadTable.orgId,
                                threadOrgID, true);
        }

        @Override
        public boolean hasConcurColumns() {
                return false;
        }
}
