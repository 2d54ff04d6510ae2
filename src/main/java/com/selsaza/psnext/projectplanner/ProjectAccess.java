package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableIndex;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;

/**
 * This class is the persistent object for ProjectAccess table.  It holds
 * the read/write access settings of projects.
 */
public class ProjectAccess extends PersistentObject {

    private static Log log = Log.getLoggerFor(ProjectAccess.class);

    //database fields
    private long                projectId;
    private long                projectOrWpId;
    private int                 projectVersion;
    private long                accessorId;
    private boolean             allowPlannerRead;
    private boolean             allowPlannerWrite;
    private boolean             allowDocRead;
    private boolean             allowIssueRead;
    private boolean             allowMyWorkRead;
    private boolean             allowInterlinkSrc;
    private boolean             fromGeneric;

    /**
     * Constructor for ProjectAccess object.
     */
    public ProjectAccess() {
        this.setAll(0, /* projectId */
                    0, /*projectOrWpId*/
                    0, /* projectVersion */
                    0, /* accessorId */
                    false, /* allowPlannerRead */
                    false, /* allowPlannerWrite*/
                    false, /* allowDocRead */
                    false, /* allowIssueRead */
                    false, /* allowMyWorkRead */
                    false, /* allowInterLinkSrc */
                    false /* fromGeneric*/);
    }

    /**
     * Sets all fields of ProjectAccess object. 
     */
    public void setAll( long projectId,
                        long projectOrWpId,
                        int projectVersion,
                        long accessorId,
                        boolean allowPlannerRead,
                        boolean allowPlannerWrite,
                        boolean allowDocRead,
                        boolean allowIssueRead,
                        boolean allowMyWorkRead,
                        boolean allowInterLinkSrc,
                        boolean fromGeneric) {
        this.projectId = projectId;
        this.projectOrWpId = projectOrWpId;
        this.projectVersion = projectVersion;
        this.accessorId = accessorId;
        this.allowPlannerRead = allowPlannerRead;
        this.allowPlannerWrite = allowPlannerWrite;
        this.allowDocRead = allowDocRead;
        this.allowIssueRead = allowIssueRead;
        this.allowMyWorkRead = allowMyWorkRead;
        this.allowInterlinkSrc = allowInterLinkSrc;
        this.fromGeneric = fromGeneric;
    }

    /**********************************************************************
    * This method processes all the fields of the persistent object
    * to construct database Select/Insert/Update/Delete queries.
    * @param pc The process control object that runs the operation on each field.
    */
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        this.projectId  = processColumn( pc, TableDef.projectIdCol, this.projectId, false );
        this.projectOrWpId = processColumn( pc, TableDef.projectOrWpIdCol, this.projectOrWpId, false );
        this.projectVersion = processColumn( pc, TableDef.projectVersionCol, this.projectVersion, false );
        this.accessorId = processColumn( pc, TableDef.accessorIdCol, this.accessorId, false );
        this.allowPlannerRead = processColumn( pc, TableDef.allowPlannerReadCol, this.allowPlannerRead, false );
        this.allowPlannerWrite = processColumn( pc, TableDef.allowPlannerWriteCol, this.allowPlannerWrite, false );
        this.allowDocRead = processColumn( pc, TableDef.allowDocReadCol, this.allowDocRead, false );
        this.allowIssueRead = processColumn( pc, TableDef.allowIssueReadCol, this.allowIssueRead, false );
        this.allowMyWorkRead = processColumn( pc, TableDef.allowMyWorkReadCol, this.allowMyWorkRead, false );
        this.allowInterlinkSrc = processColumn( pc, TableDef.allowInterlinkSrcCol, this.allowInterlinkSrc, false );
        // fromGeneric is stored as a 'T'/' ' flag
        this.fromGeneric = processColumn( pc, TableDef.fromGenericCol, this.fromGeneric ? 'T' : ' ', false ) == 'T';
    }

    /**
     * Sets this ProjectAccess object's accessorId value.
     * 
     * @param accessorId   The value to assign to the mapped database field.
     */
    public void setAccessorId(long accessorId) {
        this.accessorId = accessorId;
    }

    /**
     * Gets this ProjectAccess object's projectId value.
     * @return The requested field value from the database row.
     */
    public long getProjectId() {
        return this.projectId;
    }

    /**
     * Gets this ProjectAccess object's projectOrWpId value.
     * @return The requested field value from the database row.
     */
    public long getProjectOrWpId() {
        return this.projectOrWpId;
    }

    /**
     * Gets this ProjectAccess object's projectVersion value.
     * @return The requested field value from the database row.
     */
    public int getProjectVersion() {
        return this.projectVersion;
    }

    /**
     * Gets this ProjectAccess object's accessorId value.
     * @return The requested field value from the database row.
     */
    public long getAccessorId() {
        return this.accessorId;
    }

    /**
     * Gets this ProjectAccess object's allowPlannerRead value.
     * @return The requested field value from the database row.
     */
    public boolean isAllowPlannerRead() {
        return this.allowPlannerRead;
    }

    /**
     * Gets this ProjectAccess object's allowPlannerWrite value.
     * @return The requested field value from the database row.
     */
    public boolean isAllowPlannerWrite() {
        return this.allowPlannerWrite;
    }

    public static void convertAllowCollaborationColumns(ObjectOutputStream os, Database db, SessionData sessionData) throws ExtException {
        ResultSet rs = null;
        try {
            DBMetaData dbmd = db.getMetaData();
            
            ProjectAccess projAccess = new ProjectAccess();
            ColDef allowCollaborationCol = TableDef.allowCollaborationCol;
            
            int num = getCount(db, projAccess, null);
            
            if (num > 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("UPDATE ");
                sb.append(TableDef.getQualifiedTableName(dbmd, TableDef.getTableName37()));
                sb.append(" SET ");
                sb.append(TableDef.allowDocReadCol.getName(dbmd));
                sb.append(" = ");
                sb.append(allowCollaborationCol.getName(dbmd));
                sb.append(", ");
                sb.append(TableDef.allowIssueReadCol.getName(dbmd));
                sb.append(" = ");
                sb.append(allowCollaborationCol.getName(dbmd));

                //an fixed update statement
                PersistentObject.executeStatement( db, sb.toString() );
    
                //log it anyway
                log.debug("Converted " + num + " Old AllowCollaboration Columns. ");
            }
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during ProjectAccess.convertFor50");
        } finally {
            PersistentObject.close(rs);
        }
    }

    /**
	 * Table Definition
	 */
    public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {

        /** The project version the access rows of published projects carry (ProjectVersion). */
        public static final int PUBLISHED = 0;
        /** The project version the access rows of working projects carry (ProjectVersion). */
        public static final int WORKING = 1;

        public static ColDef projectIdCol;
        public static ColDef projectOrWpIdCol;
        public static ColDef projectVersionCol;
        public static ColDef accessorIdCol;
        public static ColDef allowPlannerReadCol;
        public static ColDef allowPlannerWriteCol;
        public static ColDef allowCollaborationCol;
        public static ColDef allowDocReadCol;
        public static ColDef allowIssueReadCol;
        public static ColDef allowMyWorkReadCol;
        public static ColDef allowInterlinkSrcCol;
        public static ColDef fromGenericCol;

        public static String tableName() {
            return "ProjectAccess";
        }

        public static String getTableName37() {
            return tableName();
        }

        public TableDef() {
            super( tableName() );

            projectIdCol = addColumnWithLength("ProjectID", 3, 19, 0);
            projectOrWpIdCol = addColumnWithLength("ProjectOrWPID", 3, 19, 0);
            projectVersionCol = addColumn("ProjectVersion", 4, 0);
            accessorIdCol = addColumnWithLength("AccessorID", 3, 19, 0);
            allowPlannerReadCol = addColumnWithLength("AllowPlannerRead", 1, 1, 0);
            allowPlannerWriteCol = addColumnWithLength("AllowPlannerWrite", 1, 1, 0);
            allowCollaborationCol = addColumnWithLength("AllowCollaboration", 1, 1, 0);
            allowDocReadCol = addColumnWithLength("AllowDocRead", 1, 1, 0);
            allowIssueReadCol = addColumnWithLength("AllowIssueRead", 1, 1, 0);
            allowMyWorkReadCol = addColumnWithLength("AllowMyWorkRead", 1, 1, 0);
            allowInterlinkSrcCol = addColumnWithLength("AllowInterlinkSrc", 1, 1, 0);
            fromGenericCol = addColumnWithLength("FromGeneric", 1, 1, 0);
        }

        @Override
        public void makeTableIndexes() {
            TableIndex tableIndex1 = addIndex("ProjAccPrjNdx", false);
            tableIndex1.addCol(projectIdCol);
            tableIndex1.addCol(projectVersionCol);

            TableIndex tableIndex2 = addIndex("ProjAccAccNdx", true);
            tableIndex2.addCol(accessorIdCol);
            tableIndex2.addCol(projectOrWpIdCol);
            tableIndex2.addCol(projectVersionCol);
        }
    }
}
