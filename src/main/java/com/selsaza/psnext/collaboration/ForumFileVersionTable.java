/*
 * Defines the CollabFileVersion table, one row per stored version of a forum file, whose FileID
 * holds the InternalID of a CollabFile row. The constructor registers the columns and fills the
 * static ColDef fields that ForumFileVersion, ForumFileSearchResult and the cleanup classes read.
 * Those fields stay null until an instance is built.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

import java.sql.Types;

public class ForumFileVersionTable extends TableDef {

    public static final long serialVersionUID = -4581944751413972054L;

    public static String getTableName52() {
        return "CollabFileVersion";
    }

    public ForumFileVersionTable() {
        super( getTableName52());

        internalId       = addKeyColumn("InternalID",             Types.DECIMAL,            19);
        fileId           = addColumnWithLength("FileID",          Types.DECIMAL,            19,     0);
        // Version is an INTEGER column, while ForumFileVersion keeps it as a long.
        version          = addColumn( "Version",                              Types.INTEGER,               0);
        posterId         = addColumnWithLength("PosterID",        Types.DECIMAL,            19,     0);
        binaryFileId     = addColumnWithLength("BinaryFileID",    Types.DECIMAL,            19,     0);
        versionFilename  = addColumnWithLength("VersionFilename", Types.VARCHAR,            260,    0);
        notes            = addColumnWithLength("Notes",           Types.VARCHAR,            2000,   0);
        // VersionDate orders a file's versions: the cleanup sorts on it descending to find the
        // newest.
        versionDate      = addColumn("VersionDate",                          Types.TIMESTAMP,               0);
        // Rolledback and Renamed are single characters that ForumFileVersion reads as booleans.
        rolledBack       = addColumnWithLength("Rolledback",      Types.CHAR,               1,      0);
        renamed          = addColumnWithLength("Renamed",         Types.CHAR,               1,      0);
        segmentCount     = addColumn("SegmentCount",                         Types.INTEGER,               0);
        fileSize         = addColumnWithLength("FileSize",        Types.DECIMAL,            19,     0);
    }

    @Override
    public void makeTableIndexes() {

    }

    // Primary key
    public static ColDef internalId;
    public static ColDef fileId;
    public static ColDef version;
    public static ColDef posterId;
    public static ColDef versionFilename ;
    public static ColDef binaryFileId;
    public static ColDef notes;
    public static ColDef versionDate;
    public static ColDef rolledBack;
    public static ColDef renamed;
    public static ColDef segmentCount;
    public static ColDef fileSize;

}
