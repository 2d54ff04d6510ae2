/*
 * Persistent record that maps a single column, the org id of ForumFileTable, into orgID (initially
 * 0) through processColumns, reports false from hasConcurColumns and serves as a
 * CollaborationIDProvider.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class TinyCollaborationDocumentOrgID extends PersistentObject implements
                CollaborationIDProvider {
        public long orgID = 0;

        @Override
        public void processColumns(ProcessColControl pc)
                        throws DBInterfaceException {
                orgID = processColumn(pc, ForumFileTable.orgId, orgID, true);
        }

        @Override
        public boolean hasConcurColumns() {
                return false;
        }
}
