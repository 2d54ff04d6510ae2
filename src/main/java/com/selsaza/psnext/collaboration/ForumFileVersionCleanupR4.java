/*
 * Recomputes the current version of one forum file. processColumns loads a CollabFile row's
 * InternalID and CurrentVersion. updateCurrentVersion then queries CollabFileVersion for that file
 * and stores the InternalID of its latest-dated version in currentVersion.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.ExtException;

import java.sql.ResultSet;

// cleanup purpose
public class ForumFileVersionCleanupR4 extends PersistentObject {
	public static final long serialVersionUID = -1777777757777777772L;
	public long fileId;
    public long currentVersion;

    @Override
    public void processColumns(ProcessColControl c) throws DBInterfaceException {
        fileId = processColumn(c, ForumFileTable.internalId, fileId, true);
        currentVersion = processColumn(c, ForumFileTable.currentVersion, currentVersion, false);
    }

    /**
     * Sets currentVersion to the InternalID of the first version row for fileId when ordered by
     * VersionDate descending, which is the latest-dated one. Only the field changes; nothing is written
     * back here.
     */
    public void updateCurrentVersion(Database db) throws ExtException {
        ResultSet rs = null;
        DBMetaData metaData = db.getMetaData();
        try {
            // Example: for fileId 42 the condition reads WHERE FileID = 42 ORDER BY VersionDate
            // DESC, with full column names. Versions that share the latest date come back in no
            // fixed order.
            String cond = "WHERE "+ForumFileVersionTable.fileId.getFullName(metaData) +
                    " = " + Long.toString(fileId) +
                    " ORDER BY " + ForumFileVersionTable.versionDate.getFullName(metaData) + " DESC";

            // One ForumFileVersionMiniR4 builds the select, and a second one is filled from the
            // first row.
            rs = new ForumFileVersionMiniR4().select(db, cond, null);
            rs.next();
            ForumFileVersionMiniR4 mini = new ForumFileVersionMiniR4();
            mini.loadFromResultSet(rs, metaData, null);
            currentVersion = mini.getInternalId();

        } catch (Throwable e) {
            // Any failure, SQL errors included, is rethrown as an ExtException that carries the
            // file id.
            throw ExtException.wrap(e, "Failed during ForumFileVersionCleanupR4.updateCurrentVersion, for " + fileId);

        } finally {
            PersistentObject.close(rs);
        }
    }
}
