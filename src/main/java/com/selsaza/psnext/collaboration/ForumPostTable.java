/*
 * Defines the CollabPost table. The constructor registers its key and data columns with TableDef
 * and stores each ColDef in a static field. Row classes such as ForumPostSearchResult and
 * ForumPostWriter name their columns through those fields. The statics stay null until a
 * ForumPostTable is constructed, and each new instance reassigns all seven.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class ForumPostTable extends TableDef
{
	public static final long serialVersionUID = 6031053069409000663L;

	public static String tableName()     { return "CollabPost"; }

    public static ColDef internalId;
    public static ColDef threadId;
    public static ColDef posterId;
    public static ColDef title;
    public static ColDef postDate;

    public static ColDef attachObj;

    public static ColDef postObj;
    
    
    public ForumPostTable()
    {
        super(tableName());

        // InternalID is the only column added with addKeyColumn; every other column goes through
        // addColumn or addColumnWithLength.
        internalId = this.addKeyColumn("InternalID", 3, 19);
        threadId = this.addColumnWithLength("ThreadID", 3, 19, 1);
        posterId = this.addColumnWithLength("PosterID", 3, 19, 0);
        title = this.addColumnWithLength("Title", 12, 255, 0);
        postDate = this.addColumn("PostDate", 93, 0);
        postObj = this.addColumnWithLength("PostObj", 2004, 1000000000, 8);
        attachObj = this.addColumnWithLength("AttachObj", 2004, 50000000, 8);
    }

    @Override
    public void makeTableIndexes()
    {
    }
}
