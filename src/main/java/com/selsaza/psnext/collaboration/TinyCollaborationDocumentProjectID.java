/*
 * Persistent record that maps a single column, the project id of ForumFileTable, into projectID
 * (initially 0) through processColumns, reports false from hasConcurColumns and serves as a
 * CollaborationIDProvider.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class TinyCollaborationDocumentProjectID extends PersistentObject
                implements CollaborationIDProvider {
        public long projectID = 0;

        @Override
        public void processColumns(ProcessColControl pc)
                        throws DBInterfaceException {
                projectID = processColumn(pc, ForumFileTable.projectId, projectID, true);
        }

        @Override
        public boolean hasConcurColumns() {
                return false;
        }
}
