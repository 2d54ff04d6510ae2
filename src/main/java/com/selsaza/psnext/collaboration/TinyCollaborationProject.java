/*
 * Persistent record that maps two ProjectTableDef columns through processColumns: the internal id
 * into projectID and the version column into sequence. Unlike the other small collaboration
 * records here, it keeps the inherited hasConcurColumns and implements no CollaborationIDProvider.
 * Its fixed serialVersionUID keeps serialized forms compatible.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

public class TinyCollaborationProject extends PersistentObject {
        public static final long serialVersionUID = -1772727727747757779L;

        public long projectID;
        public int sequence;

        /*
         * (non-Javadoc)
         *
         * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
         */
        @Override
        public void processColumns(ProcessColControl pc) throws DBInterfaceException {
                projectID = processColumn(pc, ProjectTableDef.internalIdCol,
                                projectID, true);
                sequence = processColumn(pc, ProjectTableDef.versionCol, sequence,
                                true);
        }
}
