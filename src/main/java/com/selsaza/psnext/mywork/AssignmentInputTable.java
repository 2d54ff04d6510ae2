/*
 * Describes the AssignmentInput table: its name and fourteen column definitions, four of them key
 * columns, with no indexes. Each constructor call builds the column list through the TableDef
 * helpers and stores the resulting ColDef objects in static fields that other code reads per
 * column.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.TableDef;

public class AssignmentInputTable extends TableDef
{
  public static final long serialVersionUID = -432794227773628359L;
  
  /**
   * Supplies the name both to the TableDef constructor and to callers that need it without
   * building an instance.
   */
  public static String tableName()
  {
    return "AssignmentInput"; //$NON-NLS-1$
  }

  /**
   * These static handles are overwritten by every constructor call, so they hold the ColDef
   * objects of the most recently built instance and stay null until one is built.
   */
  public static ColDef  personIdColumn;
  public static ColDef  projectIdColumn;
  public static ColDef  taskIdColumn;
  public static ColDef  resourceIdColumn;
  public static ColDef  workPackageIdColumn;
  public static ColDef  actualStartColumn;
  public static ColDef  completedDateColumn;
  public static ColDef  actualEffortColumn;
  public static ColDef  remainingEffortColumn;
  public static ColDef  estimatedFinishColumn;
  public static ColDef  estimatedStartColumn;
  public static ColDef  lastUpdateDateColumn;
  public static ColDef  statusColumn;
  public static ColDef  userDefinedDataColumn;
  
  public AssignmentInputTable()
  {
    super(tableName());
    
    // PersonID, ProjectID, TaskID and ResourceID are the only columns added as key columns; the
    // numeric arguments here and below go to TableDef unchanged.
    personIdColumn        = addKeyColumn("PersonID", 3, 19);  //$NON-NLS-1$
    projectIdColumn       = addKeyColumn("ProjectID", 3, 19);  //$NON-NLS-1$
    taskIdColumn          = addKeyColumn("TaskID", 3, 19);  //$NON-NLS-1$
    resourceIdColumn      = addKeyColumn("ResourceID", 3, 19);  //$NON-NLS-1$
    workPackageIdColumn   = addColumnWithLength("WorkPackageID", 3, 19, 0);  //$NON-NLS-1$
    actualStartColumn     = addColumn("ActualStart", 93, 0);  //$NON-NLS-1$
    completedDateColumn   = addColumn("CompletedDate", 93, 0);  //$NON-NLS-1$
    actualEffortColumn    = addColumn("ActualEffort", 8, 0);  //$NON-NLS-1$
    remainingEffortColumn = addColumn("RemainingEffort", 8, 0);  //$NON-NLS-1$
    estimatedFinishColumn = addColumn("EstimatedFinish", 93, 0);  //$NON-NLS-1$
    estimatedStartColumn  = addColumn("EstimatedStart", 93, 0);  //$NON-NLS-1$
    lastUpdateDateColumn  = addColumn("LastUpdateDate", 93, 0);  //$NON-NLS-1$
    statusColumn          = addColumn("Status", 4, 0);  //$NON-NLS-1$
    userDefinedDataColumn = addColumnWithLength("UserDefinedData", 2004, 133000000, 0); //$NON-NLS-1$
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
