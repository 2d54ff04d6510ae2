/*
 * Defines the CollabSearch table, with an InternalID key column, PostID, ThreadID, PostContent and
 * Title columns, and an index named SearchIdNdx over PostID.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class ForumSearchTable extends TableDef
{
    public static String tableName() { return "CollabSearch".intern(); }
    
    /**
     * These static column handles are null until a table object is built, and every construction
     * reassigns them. makeTableIndexes reads postIdCol, so it needs a constructed table first.
     */
    public static ColDef internalIdCol;
    public static ColDef postIdCol;
    public static ColDef threadIdCol;
    public static ColDef postContentCol;
    public static ColDef titleCol;
    
    public ForumSearchTable()
    {
        super( tableName());
        internalIdCol = addKeyColumn("InternalID".intern(), 3, 19);
        postIdCol = addColumnWithLength("PostID".intern(), 3, 19,0);
        threadIdCol = addColumnWithLength("ThreadID".intern(), 3, 19,0);
        postContentCol =  addColumnWithLength("PostContent".intern(), 12, 3600,0);
        titleCol =  addColumnWithLength("Title".intern(), 12, 255,0);
    }
    
    @Override
    public void makeTableIndexes()
    {
        addIndex("SearchIdNdx".intern(), false)
            .addColumn(postIdCol);
    }
}
