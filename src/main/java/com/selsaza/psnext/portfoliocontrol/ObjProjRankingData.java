/*
 * Reads project ranking rows and returns them as a list of CombinedBasicProject objects.
 * processColumns pairs each field with its column in ProjectTableDef and stores what processColumn
 * returns. getRankedProjects selects the matching rows, loads each one into this object's fields
 * through loadFromResultSet, and copies those fields into a new project. One instance serves as a
 * reusable row buffer, so after a call its fields hold only the last row read.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.CombinedBasicProject;
import com.selsaza.psnext.projectplanner.ProjectTableDef;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Loads ranking information for projects having a folder.
 */

public class ObjProjRankingData extends PersistentObject
{
    /**
     * Unique ID/revision
     */
    public long internalId;
    public int version;
    /**
     * Portfolio folder ID
     */
    public long portFolderId;
    public long ordinalRank;
    public double scaledRank;
    /**
     * Metric-rank maps, replaced by whatever processColumn returns; they are null until a row has
     * been processed.
     */
    private LinkedHashMap ordinalMetricRank = null;
    private LinkedHashMap scaledMetricRank = null;

    @Override
    public void processColumns(ProcessColControl colProcessor) throws DBInterfaceException
    {
        internalId = processColumn(colProcessor, ProjectTableDef.internalIdCol, internalId, true);
        version = processColumn(colProcessor, ProjectTableDef.versionCol, version, true);
        portFolderId = processColumn(colProcessor, ProjectTableDef.portFolderIdCol, portFolderId, true);
        ordinalRank = processColumn(colProcessor, ProjectTableDef.ordinalRankingCol, ordinalRank, true);
        scaledRank = processColumn(colProcessor, ProjectTableDef.scaledRankingCol, scaledRank, true);
        // Processing metric-type rankings
        ordinalMetricRank = (LinkedHashMap) processColumn(colProcessor, ProjectTableDef.metricOrdinalRankCol, ordinalMetricRank, true);
        scaledMetricRank = (LinkedHashMap) processColumn(colProcessor, ProjectTableDef.metricScaledRankCol, scaledMetricRank, true);
    }

    public Vector getRankedProjects(Database db) throws DBInterfaceException, SQLException
    {
        Vector res = new Vector();
        // Only rows whose version column equals 6 and whose folder id is above 0 are read; the
        // column names are qualified through the database metadata.
        String where = "WHERE (" + ProjectTableDef.versionCol.getFullName(db.getMetaData()) + " = 6) AND ("
                + ProjectTableDef.portFolderIdCol.getFullName(db.getMetaData()) + " > 0)";

        ResultSet rs = select(db, where, null);
        try {
        while (rs.next()) {
            // Overwrites this object's fields with the current row, so they must be copied into
            // the project before the next rs.next().
            loadFromResultSet(rs, db.getMetaData(), (List) null);
            CombinedBasicProject bp = new CombinedBasicProject();
            bp.mInternalID = internalId;
            bp.mVersion = version;
            bp.portFolderID = portFolderId;
            bp.mOrdinalRank = ordinalRank;
            bp.mScaledRank = scaledRank;
            bp.setOrdinalMetricRank(ordinalMetricRank);
            bp.setScaledMetricRank(scaledMetricRank);
            res.add(bp);
        }
        } finally {
            // Runs even if loading throws; the statement is taken before the result set is closed,
            // and may be null.
            Statement st = rs.getStatement();
            rs.close();
            if (st != null) {
                st.close();
            }
        }
        return res;
    }

}
