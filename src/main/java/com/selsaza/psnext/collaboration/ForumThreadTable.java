/*
 * Defines the CollabThread table schema: the constructor hands the table name to TableDef and
 * registers twenty columns in a fixed order, and makeTableIndexes then adds six single-column
 * indexes on the id and lock columns. Each returned ColDef is stored in a static field, so other
 * code can name a column without holding a table instance. Those statics are set only while a
 * ForumThreadTable is being constructed, so a constructor must run before they, or
 * makeTableIndexes, are used.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class ForumThreadTable extends TableDef {
	
	/** Serial version ID for serialization/deserialization */
	public static final long serialVersionUID = -2679829488311967224L;

    /**
     * Returns the constant table name; the constructor passes it to TableDef, so the name is fixed
     * before any column is added.
     */
    static public String getTableName4()
        {
        return "CollabThread";
        }
    
    /**
     * Each static ColDef is null until the first constructor run, and every later construction
     * overwrites it with that table's column object.
     */
    public static ColDef internalId;
    public static ColDef creatorId;
    public static ColDef personId;
    public static ColDef title;
    public static ColDef postingsCount;
    public static ColDef lastPostDate;
    public static ColDef taskId;
    public static ColDef projectId;
    public static ColDef workPackageId;
    public static ColDef orgId;
    public static ColDef resourceId;
    public static ColDef threadType;
    public static ColDef createDate;
    public static ColDef issueStatus;
    public static ColDef issuePriority;
    public static ColDef issueType;
    public static ColDef issueDueDate;
    public static ColDef issueDescription;
    public static ColDef internalLock;
    public static ColDef threadDetails;
    
    /**
     * InternalID is the only column added through addKeyColumn; every other column goes through
     * addColumn or addColumnWithLength and is stored in the static field of the same name.
     */
    public ForumThreadTable()
        {
        super(getTableName4());
        
        // *** CALL TABLEDEF METHODS TO PUT ADDITIONAL TABLE COLUMN ***
        
        internalId = addKeyColumn("InternalID", 3, 19);
        projectId = addColumnWithLength("ProjectID", 3, 19, 0);
        orgId = addColumnWithLength("OrgID", 3, 19, 0);
        workPackageId = addColumnWithLength("WorkPackageID", 3, 19, 0);
        resourceId = addColumnWithLength("ResourceID", 3, 19, 0);
        
        threadType = addColumn("ThreadType", 4, 0);
        creatorId = addColumnWithLength("CreatorID", 3, 19, 0);
        personId = addColumnWithLength("PersonID", 3, 19, 0);
        title = addColumnWithLength("Title", 12, 255, 0);
        postingsCount = addColumn("PostingsCount", 4, 0);
        lastPostDate = addColumn("LastPostDate", 93, 0);
        
        taskId = addColumnWithLength("TaskID", 3, 19, 0);
        issueStatus = addColumn("IssueStatus", 4, 0);
        issuePriority = addColumn("IssuePriority", 4, 0);
        issueType = addColumnWithLength("IssueType", 3, 19, 0);
        issueDueDate = addColumn("IssueDueDate", 93, 0);
        createDate = addColumn("CreateDate", 93, 0);
        issueDescription = addColumnWithLength("IssueDescription", 12, 2000, 0);
        internalLock = addColumnWithLength("InternalLock", 3, 19, 0);
        // The only column given a nonzero last argument (8) and by far the largest length.
        threadDetails = addColumnWithLength("ThreadDetails", 2004, 133000000, 8);
        }
    
    
    
    /**
     * Always reports this table as legacy to TableDef.
     */
    @Override
    public boolean isLegacyTable() { return true; }
    
    /**
     * Reads the static ColDef fields filled by the constructor, so it depends on the constructor
     * having already run on this class.
     */
    @Override
    public void makeTableIndexes()
        {
        // *** CALL TABLEDEF METHODS TO PUT ANY ADDITIONAL TABLE INDEXES ***
        addIndex("ResourceIDNdx", false).addColumnDef(resourceId);
        addIndex("ProjectIDNdx", false).addColumnDef(projectId);
        addIndex("OrgIDNdx", false).addColumnDef(orgId);
        addIndex("WorkPackageIDNdx", false).addColumnDef(workPackageId);
        addIndex("TaskIDNdx", false).addColumnDef(taskId);
        addIndex("CollabInternalLock", false).addColumnDef(internalLock);
        }
    }
