package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

/**
 * Definition of the CalendarInput table, with one row per person keyed on PersonID.
 */
public class CalendarInputTable extends TableDef
{
  public static final long serialVersionUID = -6067239381478178051L;
  
  public static String getTableName26()
  {
    return "CalendarInput"; //$NON-NLS-1$
  }
  
  public static ColDef  personIdColumn;
  public static ColDef  calendarObjColumn;
  public static ColDef statusColumn;
  public static ColDef reasonColumn;

  /**
   *  Constructor.  This calls the <code>TableDef</code> constructor with the
   *  table name, and then adds each of the columns of the table.
   *
   */
  public CalendarInputTable()
  {
    super(getTableName26());
    
    personIdColumn         = addKeyColumn("PersonID", 3, 19);  //$NON-NLS-1$
    // Holds the schedule object that CalendarInputs.processColumns reads and writes.
    calendarObjColumn     = addColumnWithLength("CalendarObj", 2004, 524000, 0); //$NON-NLS-1$
    // Status is one character long. processStatus reads the stored value back into the range 0 to
    // 3.
    statusColumn = addColumnWithLength("Status", 1, 1, 0);  //$NON-NLS-1$
    reasonColumn = addColumnWithLength("Reason", 12, 255, 0);  //$NON-NLS-1$
  }
  
  /**
   *  This table has no indexes.
   *
   */
  @Override
  public void makeTableIndexes()
  {
  } // makeTableIndexes()
}
