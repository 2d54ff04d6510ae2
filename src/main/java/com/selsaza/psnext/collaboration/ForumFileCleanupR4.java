package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ProcessColControl;

/**
 * Minimal row view that maps only the file key and the document type column. Its fields are public and it has
 * no query of its own.
 */
public class ForumFileCleanupR4 extends com.selsaza.psnext.dbinterface.PersistentObject {

    public static final long serialVersionUID = -1777777777777777772L;

    //-------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //-------------------------------------------------------------------------
    public long fileId;                    // primary key
    public long linkedId;

    @Override
    public void processColumns(ProcessColControl pcc)
            throws com.selsaza.psnext.dbinterface.DBInterfaceException {
        fileId = processColumn(pcc, ForumFileTable.internalId, fileId, //
                true);
        linkedId = processColumn(pcc, ForumFileTable.documentTypeId, linkedId, //
                false);
    }
}
