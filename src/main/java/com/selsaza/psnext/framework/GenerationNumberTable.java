package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * This is the Generation Number table.<BR><BR>
 *
 * This class is a representation of the Generation Number table. The Generation Number table contains one record.
 */
public class GenerationNumberTable extends TableDef {

    public static final long serialVersionUID = -3717854846163353112L;

    public static String getTableName12(){
    return "GenerationNum"; 
  }
 
    public GenerationNumberTable() 

    {
        super(getTableName12());

        internalIdColumn = addPrimaryKeyColumn("InternalID", 3);
        generationNumColumn = addColumnWithLength("GenerationNum",  3, 19, 0);
    }

    @Override
    public void makeTableIndexes() {

    }
    
    @Override
    public void createRecords(Database database, SessionData inSessionData) throws DBInterfaceException {

    GenerationNumber generationNumberRecord = new GenerationNumber();
    // First, make a record for the generation number record.
    try {
      generationNumberRecord.setGenerationNumber(1L);
      generationNumberRecord.insertIfNew(database, inSessionData, false);
    } catch (Throwable t) {
      throw DBInterfaceException.wrap(t, generationNumberRecord,
        "Exception occurred while calling createRecords method for the " + getTableName12() + " table.");
    }
    
  }
    public static ColDef internalIdColumn;
    public static ColDef generationNumColumn;

}
