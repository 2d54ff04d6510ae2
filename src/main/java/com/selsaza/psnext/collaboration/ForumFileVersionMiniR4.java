/*
 * Reads just the InternalID of a CollabFileVersion row. ForumFileVersionCleanupR4 uses it to
 * select a file's versions and take the id of the first one without loading the other columns.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;

public class ForumFileVersionMiniR4 extends PersistentObject {
	public static final long serialVersionUID = -1777777777777777774L;
	private long internalId;


    public long getInternalId() {
        return internalId;
    }


    /********************************
     * Database related methods
     ********************************/
     @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
            internalId       = processColumn( c, ForumFileVersionTable.internalId,       internalId,       true);
     }
}
