/*
 * Declares the column layout and indexes of the "Project" table through the TableDef base class.
 * The constructor registers each column in a fixed order and stores the returned ColDef in a
 * static field, so other code can refer to a column without holding an instance. Those fields stay
 * null until a ProjectTableDef is constructed, and each new construction replaces them and the
 * shared instance. makeTableIndexes builds its indexes from the same static fields, so it relies
 * on the constructor having run first.
 */
package com.selsaza.psnext.projectplanner;

import java.sql.Types;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.dbinterface.TableIndex;

public class ProjectTableDef extends TableDef
{
    /**
     * The static ColDef fields are shared by every instance and are reassigned each time the
     * constructor runs.
     */
    public static ColDef internalIdCol;
    public static ColDef versionCol; // Version
    public static ColDef idVersionCol;

    public static ColDef internalLockCol; // Internal lock

    public static ColDef idCol; // ID of the Project

    public static ColDef nameCol; // Name of the Project
    public static ColDef manager1IdCol; // InternalID of Manager 1
    public static ColDef manager2IdCol; // InternalID of Manager 2
    public static ColDef manager3IdCol; // InternalID of Manager 3
    public static ColDef projectObjCol; // Full project, blob
    public static ColDef skeletonProjectObjCol; // Skeleton definition of project, blob
    public static ColDef resolverObjCol; // Resolver object
    public static ColDef projectAclCol; // Project ACLs
    public static ColDef trackingSourceCol; // Tracking source
    public static ColDef trackingOptionsCol; // Tracking options
    public static ColDef activeCol; // Active flag
    public static ColDef startCol;
    public static ColDef finishCol;
    public static ColDef publishDateCol;
    public static ColDef createDateCol; // Date created
    public static ColDef lastModDateCol; // Date last modified
    public static ColDef prevPublishDateCol;
    public static ColDef lastModByCol;
    public static ColDef hasWorkPackageCol;
    public static ColDef rescueProjObjCol;
    public static ColDef portFolderIdCol;
    public static ColDef ordinalRankingCol;
    public static ColDef scaledRankingCol;
    public static ColDef metricOrdinalRankCol;
    public static ColDef metricScaledRankCol;
    public static ColDef closedCol;
    public static ColDef typeIdCol;
    public static ColDef IS_SUMMARY; // 1 when only the project's summary is kept

    /**
     * Holds the most recently constructed instance; it stays null until the constructor first
     * completes.
     */
    private static ProjectTableDef instance = null;

    /**
     * Static, so the constructor can pass the name to super() before the object exists, and other
     * code can get the name without an instance.
     */
    public static String tableName()
    {
        return "Project";
    }

    public ProjectTableDef()
    {
        super(tableName());

        // InternalID is registered with addKeyColumn and Version with addPrimaryKeyColumn, so
        // these two columns go through different base-class methods.
        internalIdCol = addKeyColumn("InternalID", Types.DECIMAL, 19);
        versionCol = addPrimaryKeyColumn("Version", Types.INTEGER);
        idVersionCol = addColumnWithLength("IDVersion", Types.DECIMAL, 19, 0);
        // ID is the only non-BLOB column given a nonzero fourth argument (256); every other
        // non-BLOB column passes 0 and every BLOB column passes 8.
        idCol = addColumnWithLength("ID", Types.VARCHAR, 100,
            256);
        nameCol = addColumnWithLength("Name", Types.VARCHAR, 100, 0);
        manager1IdCol = addColumnWithLength("Manager1ID", Types.DECIMAL, 19, 0);
        manager2IdCol = addColumnWithLength("Manager2ID", Types.DECIMAL, 19, 0);
        manager3IdCol = addColumnWithLength("Manager3ID", Types.DECIMAL, 19, 0);
        // BLOB sizes range from 65000 for ResolverObj and ProjectACL up to 1000000000 for
        // ProjectObj and RescueProjObj.
        projectObjCol = addColumnWithLength("ProjectObj", Types.BLOB, 1000000000, 8);
        skeletonProjectObjCol = addColumnWithLength("SkeletonProjectObj", Types.BLOB, 524000,
            8);
        resolverObjCol = addColumnWithLength("ResolverObj", Types.BLOB, 65000, 8);
        projectAclCol = addColumnWithLength("ProjectACL", Types.BLOB, 65000, 8);
        // addColumn takes no length and is used only for INTEGER, TIMESTAMP and DOUBLE columns;
        // DECIMAL, CHAR, VARCHAR, VARBINARY and BLOB columns go through addColumnWithLength.
        trackingSourceCol = addColumn("TrackingSource", Types.INTEGER, 0);
        trackingOptionsCol = addColumnWithLength("TrackingOptions", Types.VARBINARY, 250, 0);
        // Active, HasWorkPackage and Closed are one-character columns, and of these only Active
        // gets an index.
        activeCol = addColumnWithLength("Active", Types.CHAR, 1, 0);
        startCol = addColumn("Start", Types.TIMESTAMP, 0);
        finishCol = addColumn("Finish", Types.TIMESTAMP, 0);
        publishDateCol = addColumn("PublishDate", Types.TIMESTAMP, 0);
        createDateCol = addColumn("CreateDate", Types.TIMESTAMP, 0);
        lastModDateCol = addColumn("LastModDate", Types.TIMESTAMP, 0);
        lastModByCol = addColumnWithLength("LastModBy", Types.DECIMAL, 19, 0);
        // InternalLock is registered after LastModBy even though its field is declared near the
        // top, so registration order does not follow field order.
        internalLockCol = addColumnWithLength("InternalLock", Types.DECIMAL, 19, 0);
        hasWorkPackageCol = addColumnWithLength("HasWorkPackage", Types.CHAR, 1, 0);
        rescueProjObjCol = addColumnWithLength("RescueProjObj", Types.BLOB, 1000000000, 8);
        portFolderIdCol = addColumnWithLength("PortFolderID", Types.DECIMAL, 19, 0);
        ordinalRankingCol = addColumnWithLength("OrdinalRanking", Types.DECIMAL, 19, 0);
        scaledRankingCol = addColumn("ScaledRanking", Types.DOUBLE, 0);
        metricOrdinalRankCol = addColumnWithLength("MetricOrdinalRank", Types.BLOB, 650000,
            8);
        metricScaledRankCol = addColumnWithLength("MetricScaledRank", Types.BLOB, 650000,
            8);
        prevPublishDateCol = addColumn("PrevPublishDate", Types.TIMESTAMP, 0);
        closedCol = addColumnWithLength("Closed", Types.CHAR, 1, 0);
        typeIdCol = addColumnWithLength("TypeID", Types.DECIMAL, 19, 0);
        IS_SUMMARY = addColumn("IsSummary", Types.INTEGER, 0);

        // Recorded only after every column has been added; a later construction replaces it.
        instance = this;
    }

    /**
     * Returns null if no ProjectTableDef has been constructed yet, because this method does not
     * create one.
     */
    public static ProjectTableDef getInstance()
    {
        return instance;
    }

    @Override
    public boolean isLegacyTable()
    {
        return true;
    }

    @Override
    public void makeTableIndexes()
    {
        // IDNdx covers IDVersion and is the only index created with true as the second argument;
        // the manager, Active, tracking-source and lock indexes each cover a single column.
        addIndex("IDNdx", true).addCol(idVersionCol);
        addIndex("PrjMgr1Ndx", false).addCol(manager1IdCol);
        addIndex("PrjMgr2Ndx", false).addCol(manager2IdCol);
        addIndex("PrjMgr3Ndx", false).addCol(manager3IdCol);
        addIndex("PrjActiveNdx", false).addCol(activeCol);
        addIndex("PrjTrackSrcNdx", false).addCol(trackingSourceCol);
        addIndex("PrjInternalLock", false).addCol(internalLockCol);

        // PrjExtIDNdx is the only composite index, covering ID first and then Version.
        TableIndex objIdIndexDef = addIndex("PrjExtIDNdx", false);
        objIdIndexDef.addCol(idCol);
        objIdIndexDef.addCol(versionCol);
    }

}
