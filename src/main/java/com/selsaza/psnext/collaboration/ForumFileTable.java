/*
 * Defines the schema of the CollabFile table, one row per forum file. The constructor registers
 * each column with its SQL type and size and stores the resulting ColDef in a static field. The
 * search-result and cleanup classes pass those fields to processColumn and use them to build query
 * conditions. The static fields stay null until the first ForumFileTable is built, and each new
 * instance replaces them. No indexes are declared, and the table reports itself as legacy.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

public class ForumFileTable extends TableDef {

    public static final long serialVersionUID = 827054747858438026L;
    public static String tableName() {
        return "CollabFile";
    }

    public ForumFileTable() {
        super( tableName());

        // Ids use DECIMAL with length 19, enough for any Java long, whose largest value
        // 9223372036854775807 has 19 digits.
        internalId = addKeyColumn( "InternalID",                Types.DECIMAL,                             19);
        currentVersion    = addColumnWithLength( "CurrentVersion",          Types.DECIMAL,                             19,     0);
        nextVersion    = addColumnWithLength( "NextVersion",          Types.DECIMAL,                             19,     0);
        binaryFileId   = addColumnWithLength( "BinaryFileID",         Types.DECIMAL,                             19,     0);
        // TaskID is read into ForumFileSearchResult.taskInternalId, not into its taskId.
        taskId           = addColumnWithLength( "TaskID",                Types.DECIMAL,                             19,     0);
        projectId        = addColumnWithLength( "ProjectID",             Types.DECIMAL,                             19,     0);
        orgId            = addColumnWithLength( "OrgID",                 Types.DECIMAL,                             19,     0);
        workPackageId    = addColumnWithLength( "WorkPackageID",         Types.DECIMAL,                             19,     0);
        posterId         = addColumnWithLength( "PosterID",              Types.DECIMAL,                             19,     0);
        checkoutId       = addColumnWithLength( "CheckoutID",            Types.DECIMAL,                             19,     0);
        // Filename allows 260 characters, the same as VersionFilename in the version table.
        filename         = addColumnWithLength( "Filename",              Types.VARCHAR,                             260,    0);
        description      = addColumnWithLength( "Description",           Types.VARCHAR,                             2000,   0);
        // addColumn takes no length; it is used here for the TIMESTAMP and INTEGER columns.
        lastModDate      = addColumn( "LastModDate",                                Types.TIMESTAMP,                                    0);
        checkoutDate     = addColumn( "CheckoutDate",                               Types.TIMESTAMP,                                    0);
        checkoutReason   = addColumnWithLength( "CheckoutReason",        Types.VARCHAR,                             255,    0);
        fileSize         = addColumnWithLength( "FileSize",              Types.DECIMAL,                             19,     0);
        segmentCount     = addColumn( "SegmentCount",                                    Types.INTEGER,                                      0);
        internalLock     = addColumnWithLength( "InternalLock",          Types.DECIMAL,                             19,     0);
        documentTypeId   = addColumnWithLength( "DocumentTypeID",        Types.DECIMAL,                             19,     0);
        // DocumentDetails is a BLOB with length 133000000, and it is the only sized column whose
        // last argument is 8 instead of 0.
        documentDetails  = addColumnWithLength( "DocumentDetails",       Types.BLOB,              133000000,    8);
        postCount		 = addColumn( "PostCount",						 					  Types.INTEGER,					0);
        lastPostDate	 = addColumn( "LastPostDate",						Types.TIMESTAMP,					0);
        deletedColumn    = addColumn( "Deleted",                                     Types.INTEGER,                                      0);
    }

    /**
     * Left empty, so this definition declares no index of its own.
     */
    @Override
    public void makeTableIndexes() {
    }

    // Primary key
    public static ColDef internalId;

    /**
     * Holds the InternalID of a CollabFileVersion row; ForumFileVersionCleanupR4 computes it as
     * the file's latest-dated version.
     */
    public static ColDef currentVersion;

    public static ColDef nextVersion;

    public static ColDef binaryFileId;

    public static ColDef posterId;

    public static ColDef filename;

    public static ColDef description;

    public static ColDef checkoutId;

    public static ColDef lastModDate;
    public static ColDef checkoutDate;
    public static ColDef checkoutReason;

    public static ColDef taskId;
    public static ColDef projectId;
    public static ColDef workPackageId;
    public static ColDef orgId;


    public static ColDef fileSize;
    public static ColDef segmentCount;
    public static ColDef internalLock;
    public static ColDef documentTypeId;
    public static ColDef documentDetails;

    public static ColDef postCount;
    public static ColDef lastPostDate;
    // 0 for a live file row; readers select on it (see api.Project).
    public static ColDef deletedColumn;
    @Override
    public boolean isLegacyTable() {
        return true;
    }
}
