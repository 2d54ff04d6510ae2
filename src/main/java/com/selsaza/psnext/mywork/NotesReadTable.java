/*
 * Defines the NotesRead table, keyed by ThreadID and UserID, with a LastReadDate column.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class NotesReadTable extends TableDef 
{

    public static final long serialVersionUID = -5160514187917355562L;
    /**
     * Assigned by the constructor, so these stay null until a NotesReadTable has been created.
     */
    public static ColDef threadIdCol, userIdCol, lastReadDateCol;

    public NotesReadTable () 
    {
        super(getTableName27());
        
        threadIdCol = addKeyColumn("ThreadID", 3, 19); //$NON-NLS-1$
        userIdCol = addKeyColumn("UserID", 3, 19); //$NON-NLS-1$
        lastReadDateCol = addColumn("LastReadDate", 93, 0); //$NON-NLS-1$
    }

    public static String getTableName27() 
    {
        return "NotesRead"; //$NON-NLS-1$
    }
    
    @Override
    public void makeTableIndexes ()
    {
    }
}
