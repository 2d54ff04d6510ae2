package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * This class represents the Database Table for OrganizationAccess.
 * The primary Key for this table is OrganizationId + AccessorId. This is being combined to form a unique Key (orgAccessPair)
 * 
 * The entryType field indicates whether the access settings are permanent
 * or temporary data.
 */
public class OrganizationAccess extends PersistentObject
{
    public static final long serialVersionUID = 8384862294602571450L;

    private static Log log = Log.getLoggerFor(OrganizationAccess.class);

    /** This is the Internal ID of the Organization for which access is being controlled. */
    private long orgId;

    /** This is the Internal ID of the Accessor. */
    private long accessorId;

    private char laborResRead;
    
    private char collaboration;
    
    private char docRead;
    
    private char issueRead;
    
    private char costRead;
    
    private char resReqRead;

    private char laborResBak;

     private char collabBak;
     
     private char docReadBak;
     
     private char issueReadBak;
     
     /**
      * This indicates whether the entry is temporary or permanent.
      * P = data is permanent data
      * T = data is temporary data
      */
     private char entryType;

    /** Constructs an OrganizationAccess */
    public OrganizationAccess()
    {
         this(0, 0, 'N', 'N', 'N','N','N');
    }

    /** Constructs an OrganizationAccess */
    public OrganizationAccess(long orgIdParam, long accessorIdParam)
    {
         this(orgIdParam, accessorIdParam, 'N', 'N','N','N','N');
    }

    /** Constructs an OrganizationAccess */
    public OrganizationAccess(long orgIdParam, long accessorIdParam, char laborResRead, char collaboration, char docRead, char issueRead, char costRead)
    {
        initialize(orgIdParam, accessorIdParam, laborResRead, collaboration, docRead, issueRead, costRead);
    }

    /** Get Organization Internal ID */
    public long getOrgId()
    {
        return this.orgId;
    }

    /** Get Accessor Internal ID */
    public long getAccessorId()
    {
        return this.accessorId;
    }

    /** 
     * Sets the Labor resource read and the flag as to whether the value is
     * permanent data or temporary data
     */
    public void setLaborResRead (char laborResRead, int verMajor)
    {
       // The verMajor value decides how entryType changes. With 3 the entry becomes permanent
       // ('P') and the value is also copied into resReqRead. With 5 it becomes temporary ('T')
       // only if it is not already 'P'. Any other value leaves entryType as it is.
       this.laborResRead = laborResRead;
       if (verMajor == 3){
           entryType = 'P';
           resReqRead = laborResRead;
       } else if (verMajor == 5 &&  entryType != 'P') {
           entryType = 'T';
       }   
    }
    /** 
     * Sets the Issue resource read and the flag as to whether the value is
     * permanent data or temporary data
     */
    public void setIssueRead (char issueRead, int verMajor)
    {
       // Same version rules as setLaborResRead. With verMajor 3 the value is also copied into
       // docReadBak.
       this.issueRead = issueRead;
       if (verMajor == 3){
           entryType = 'P';
           docReadBak = issueRead;
       } else if (verMajor == 5 &&  entryType != 'P') {
           entryType = 'T';
       }   
    }
    
    /** 
     * Sets the Collaboration read and the flag as to whether the value is
     * permanent data or temporary data
     */
    public void setCollaboration (char collaboration, int verMajor)
    {
       // Same version rules as setLaborResRead. With verMajor 3 the value is also copied into
       // laborResBak.
       this.collaboration = collaboration;
       if (verMajor == 3){
           entryType = 'P';
           laborResBak = collaboration;
       } else if (verMajor == 5 &&  entryType != 'P') {
           entryType = 'T';
       }   
    }
    
    /** 
     * Sets the Document read  and the flag as to whether the value is
     * permanent data or temporary data
     */
    public void setDocRead (char docRead, int verMajor)
    {
       // Same version rules as setLaborResRead. With verMajor 3 the value is also copied into
       // collabBak.
       this.docRead = docRead;
       if (verMajor == 3){
           entryType = 'P';
           collabBak = docRead;
       } else if (verMajor == 5 &&  entryType != 'P') {
           entryType = 'T';
       }   
    }
    
    /** 
     * Sets the Cost read  and the flag as to whether the value is
     * permanent data or temporary data
     */
    public void setCostRead (char costRead, int verMajor)
    {
       // Same version rules as setLaborResRead. With verMajor 3 the value is also copied into
       // issueReadBak.
       this.costRead = costRead;
       if (verMajor == 3){
           entryType = 'P';
           issueReadBak = costRead;
       } else if (verMajor == 5 &&  entryType != 'P') {
           entryType = 'T';
       }   
    }

    /**
     * Builds the value for the OrgAccessPair key column, for example org 7 and accessor 2 give
     * "7-2". Two longs of up to 20 characters each, plus the dash, fit within the 50-character
     * column.
     */
    private String getPairKey()
    {
        Long orgID = new Long (getOrgId());
        Long accId = new Long (getAccessorId());
        return orgID.toString() + "-" + accId.toString();
    }
    
    /**
     * Holds all the initialization code to keep the constructors from becoming too large.
     */
    public void initialize(long orgIdParam, long accessorIdParam, char laborResRead, char collaboration, char docRead, char issueRead, char costRead)
    {
        this.orgId = orgIdParam;
        this.accessorId = accessorIdParam;
        this.laborResRead = laborResRead;
        this.collaboration = collaboration;
        this.docRead = docRead;
        this.issueRead = issueRead;
        this.costRead = costRead;
        // A blank entryType is neither 'P' nor 'T', so the first version-5 setter call marks the
        // entry 'T', while a version-3 call marks it 'P'.
        this.entryType = ' ';
        
        // The copied fields always start as 'N', whatever access flags the caller passes in.
        this.resReqRead = 'N';
        this.laborResBak = 'N';
        this.collabBak = 'N';
        this.docReadBak = 'N';
        this.issueReadBak = 'N';
    }

    /**
     * Processes the fields inside this object in iteration based on the Control passed.
     *
     * @param control  The control object to determine how to process this object.
     * @throws DBInterfaceException
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
        // Each call reads or writes the field depending on the control. The field order here and
        // the column each field is paired with set what is stored in each row, so changing either
        // affects rows that already exist.
        this.orgId = processColumn(control, TableDef.orgId, this.orgId, false);
         this.accessorId = processColumn(control, TableDef.accessorId, this.accessorId, false);
         // The key column is built from the organization and accessor IDs.
         processColumn(control, TableDef.orgAccessPair, getPairKey(), true);
 
         // Fields are paired with the columns named here, not with the columns of matching names.
         // For example, collaboration is stored in AllowDocRead and costRead in AllowResReqRead.
         this.laborResRead = processColumn(control, TableDef.allowLaborResRead, this.laborResRead, false);
         this.collaboration = processColumn(control, TableDef.allowDocRead, this.collaboration, false);
         this.docRead = processColumn(control, TableDef.allowIssueRead, this.docRead, false);
         this.issueRead = processColumn(control, TableDef.allowCostRead, this.issueRead, false);
         this.costRead = processColumn(control, TableDef.allowResReqRead, this.costRead, false);
         
         // The copied fields follow the same pairing, for example resReqRead is stored in
         // AllowLaborResBak.
         this.resReqRead = processColumn(control, TableDef.allowLaborResBak, this.resReqRead, false);
         
         this.laborResBak = processColumn(control, TableDef.allowDocReadBak, this.laborResBak, false);
         
         this.collabBak = processColumn(control, TableDef.allowIssueReadBak, this.collabBak, false);
         
         this.docReadBak = processColumn(control, TableDef.allowCostBak, this.docReadBak, false);
         
         this.issueReadBak = processColumn(control, TableDef.allowResReqBak, this.issueReadBak, false);
                  
         //Entry type
         this.entryType = processColumn(control, TableDef.entryType, this.entryType, false);
         
    }

    /** Constants used for fields, columns, etc. */
    public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef
    {
        public static final long serialVersionUID = -7860355428445103292L;

        public static ColDef orgAccessPair;
        public static ColDef orgId;
        public static ColDef accessorId;
        public static ColDef allowLaborResRead;
        public static ColDef allowCollaboration;
        public static ColDef allowDocRead;
        public static ColDef allowIssueRead;
        public static ColDef allowCostRead;
        public static ColDef allowResReqRead;
        public static ColDef allowLaborResBak;
        public static ColDef allowCollabBak;
        public static ColDef allowDocReadBak;
        public static ColDef allowIssueReadBak;
        public static ColDef allowCostBak;
        public static ColDef allowResReqBak;
        public static ColDef entryType;

        public static String tableName()
        {
            return getTableName16();
        }

        public static String getTableName16()
        {
            return "OrganizationAccess";
        }

        public TableDef()
        {
            super(getTableName16());

            // The key column holds the combined "orgId-accessorId" text, while the two IDs are
            // also kept in their own columns so they can be indexed.
            this.orgAccessPair = addKeyColumn("OrgAccessPair", Types.VARCHAR, 50);
            this.orgId = addColumnWithLength("OrgID", Types.DECIMAL, 19, 0);
            this.accessorId = addColumnWithLength("AccessorID", Types.DECIMAL, 19, 0);

            this.allowLaborResRead = addColumnWithLength("AllowLaborResRead", Types.CHAR, 1, 0);
            this.allowCollaboration = addColumnWithLength("AllowCollaboration", Types.CHAR, 1, 0);
            this.allowDocRead = addColumnWithLength("AllowDocRead", Types.CHAR, 1, 0);
            this.allowIssueRead = addColumnWithLength("AllowIssueRead", Types.CHAR, 1, 0);
            this.allowCostRead = addColumnWithLength("AllowCostRead", Types.CHAR, 1, 0);
            
            this.allowResReqRead = addColumnWithLength("AllowResReqRead", Types.CHAR, 1, 0);
            this.allowLaborResBak = addColumnWithLength("AllowLaborResBak", Types.CHAR, 1, 0);
            this.allowCollabBak = addColumnWithLength("AllowCollabBak", Types.CHAR, 1, 0);
            this.allowDocReadBak = addColumnWithLength("AllowDocReadBak", Types.CHAR, 1, 0);
            this.allowIssueReadBak = addColumnWithLength("AllowIssueReadBak", Types.CHAR, 1, 0);
            this.allowCostBak = addColumnWithLength("AllowCostBak", Types.CHAR, 1, 0);
            this.allowResReqBak = addColumnWithLength("AllowResReqBak", Types.CHAR, 1, 0);
            this.entryType = addColumnWithLength("EntryType", Types.CHAR, 1, 0);
        }

        @Override
        public void makeTableIndexes()
        {
            // Both indexes are non-unique, because one organization can have several accessors and
            // one accessor can have access to several organizations.
            addIndex("OrgAccOrgNdx", false).addColumn(this.orgId);
            addIndex("OrgAccAccNdx", false).addColumn(this.accessorId);
        }

        /**
         * Creates records for the table.
         *
         * @param db  The Database object to use to access the database.
         * @param sessionData  The SessionData object to use for creation.
         * @throws DBInterfaceException
         */
        @Override
        public void createRecords(Database db, SessionData sessionData) throws DBInterfaceException
        {
            OrganizationAccess orgAccess = null;
            ResultSet rs = null;

            try
            {
                Organization organization = new Organization();
                rs = organization.select(db, null, null);

                // If the Organization table has no rows, org ID 1 is used. Otherwise the internal
                // ID of the first row returned is used.
                long orgIdValue = 1;
                if (rs.next())
                {
                    Organization org = new Organization();
                    org.loadFromResultSet(rs, db.getMetaData(), null);
                    orgIdValue = org.getInternalId();
                }
                // Grants accessor 2 full access to the first organization
                orgAccess = new OrganizationAccess(orgIdValue, 2, '1', '1', '1', '1', '1');
                // okToInsert only allows this insert while the table is empty, so the default row
                // is added only once.
                orgAccess.insertIfNew(db, sessionData, false);
            }
            catch (Throwable e)
            {
                // orgAccess is still null if the failure happens before the default entry is
                // built.
                throw DBInterfaceException.wrap(e, orgAccess, "Exception occurred while calling createRecords method for the " + getTableName16() + " table.");
            }
            finally
            {
                PersistentObject.close(rs);
            }
        }
    }

    /**
     * This method has been overridden as the OrganizationAccess PersistentObject cannot
     * distinguish between new and existing objects based upon the keys.
     * Inserting is only allowed while the table is empty.
     */
    @Override
    public boolean okToInsert(Database db) throws DBInterfaceException
    {
        ResultSet rs1 = null;
        try
        {
            // The select has no filter, so any existing row in the table, whatever its key, blocks
            // the insert.
            rs1 = select(db, null, null);
            if (rs1.next())
            {
                return false;
            }
            return true;
        }
        catch (Throwable e)
        {
            throw DBInterfaceException.wrap(e, this, "Exception occurred while calling okToInsert.");
        }
        finally
        {
            close(rs1);
        }
    }
     
    /*
     * Copies the values from the allowCollaboration column to the allowDocRead and 
     * allowIssueRead columns, and likewise for the backup columns.
     * @param stream
     * @param db
     * @param sessionData
     * @throws ExtException
     */
    public static void convertFor50( ObjectOutputStream stream, Database db, SessionData sessionData ) throws ExtException {
        
        ResultSet rs = null;
        
        try {
            
        DBMetaData dbMetaData = db.getMetaData();
        OrganizationAccess defaultOrgAccess = new OrganizationAccess();
        int rows;
        ColDef colDef;
        
        colDef = TableDef.allowCollaboration;
        // The count has no filter, so it covers every row in the table. The update is only skipped
        // when the table is empty.
        rows = getCount(db, defaultOrgAccess, null);
        if (rows > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("UPDATE ");
            // The UPDATE has no WHERE clause, so the AllowDocRead and AllowIssueRead columns of
            // every row are set from AllowCollaboration.
            sb.append(TableDef.getQualifiedTableName(dbMetaData, TableDef.getTableName16()));
            sb.append(" SET ");
            sb.append(TableDef.allowDocRead.getName(dbMetaData));
            sb.append(" = ");
            sb.append(colDef.getName(dbMetaData));
            sb.append(", ");
            sb.append(TableDef.allowIssueRead.getName(dbMetaData));
            sb.append(" = ");
            sb.append(colDef.getName(dbMetaData));       
            executeStatement(db, sb.toString());
            log.debug("Converted " + rows + " Old AllowCollaboration Columns. ");
        }
        
        colDef = TableDef.allowCollabBak;
        // The table is counted again here with the same filter, so this count matches the first
        // one unless the table changed in between.
        rows = getCount(db, defaultOrgAccess, null);
        if (rows > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("UPDATE ");
            // Same as the first update, but for the copy columns: AllowCollabBak is copied into
            // AllowDocReadBak and AllowIssueReadBak in every row.
            sb.append(TableDef.getQualifiedTableName(dbMetaData, TableDef.getTableName16()));
            sb.append(" SET ");
            sb.append(TableDef.allowDocReadBak.getName(dbMetaData));
            sb.append(" = ");
            sb.append(colDef.getName(dbMetaData));
            sb.append(", ");
            sb.append(TableDef.allowIssueReadBak.getName(dbMetaData));
            sb.append(" = ");
            sb.append(colDef.getName(dbMetaData));       
            executeStatement(db, sb.toString());
            log.debug("Converted " + rows + " Old AllowCollabBak Columns. ");
        }
             
        }
        
        catch (Throwable e) {
            // Any failure, including one from the SQL, is wrapped in an ExtException with the
            // method name.
            throw (ExtException.wrap(e, "Failed during OrganizationAccess.convertFor50"));
        } finally {
            close(rs);
        }
    }
}
