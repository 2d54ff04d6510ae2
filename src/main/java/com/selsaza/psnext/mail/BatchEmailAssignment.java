/*
 * Maps one joined assignment, project and task row onto public fields and loads such rows for a
 * labor resource into a caller's list. processColumns binds each field to its table column so that
 * select and loadFromResultSet can fill it. Each of the two static loaders builds a WHERE clause,
 * runs the select, loads each row into a new object, computes daysBetween from the work schedule
 * and appends the object. Both queries order by project name and then finish. This keeps each
 * project's rows adjacent for the grouping in BatchAsgnSumPerson, which compares each name only
 * with the previous one.
 */
package com.selsaza.psnext.mail;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * processColumns passes 0L for the manager, sponsor and owner ids, where the other columns pass
 * the field's current value. The name getters in BatchAsgnSumPerson treat ids of zero or less as
 * no user.
 */
public class BatchEmailAssignment extends PersistentObject
{
	  public static final long serialVersionUID = -6443646303845722070L;

	  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mail.BatchEmailAssignment");


 // AssignmentTableDef
	  // Assignment resource ID
	  public long assignmentId;                       // AssignmentTableDef.resourceId

	  // Assignment start
	  public Date assignmentStart;                   // AssignmentTableDef.start

	  // Assignment finish
	  public Date assignmentFinish;                  // AssignmentTableDef.finish

	  // Assignment early start
	  public Date assignmentEarlyStart;               // AssignmentTableDef.EARLY_START

	  // Assignment late finish
	  public Date assignmentLateFinish;               // AssignmentTableDef.LATE_FINISH

 // ProjectTableDef
	  // Unique project ID
	  public long projectId;                          // ProjectTableDef.internalIdCol

	  // Project name
	  public String projectName;                      // ProjectTableDef.nameCol

	  // Manager ID
	  public long managerId;                          // ProjectTableDef.manager1IdCol

	  // Sponsor ID
	  public long sponsorId;                          // ProjectTableDef.manager2IdCol

	  // Project owner ID
	  public long ownerId;                            // ProjectTableDef.manager3IdCol

	  // Project start
	  public Date projectStart;                      // ProjectTableDef.startCol

	  // Project finish
	  public Date projectFinish;                     // ProjectTableDef.finishCol

 // TaskTableDef
	  // Task name
	  public String taskName;                       // TaskTableDef.nameCol

 // Work days between the current date and the assignment finish

	  public int daysBetween;

	  /*
	   * Public constructors.
	   */

	  public BatchEmailAssignment() { super(); }
	  // Public methods and properties

	  @Override
	  public void processColumns(ProcessColControl aProcessColumns)
	    throws DBInterfaceException
	  {

	    // Assignment resource ID
	    assignmentId = processColumn(aProcessColumns, AssignmentTableDef.resourceId, assignmentId, true);

	    // Project ID
	    projectId = processColumn(aProcessColumns, ProjectTableDef.internalIdCol, projectId, true);

	    // Project name
	    projectName = processColumn(aProcessColumns, ProjectTableDef.nameCol, projectName, true);

	    // Add manager ID
	    managerId = processColumn(aProcessColumns, ProjectTableDef.manager1IdCol, 0L, true);

	    // Add sponsor ID
	    sponsorId = processColumn(aProcessColumns, ProjectTableDef.manager2IdCol, 0L, true);

	    // Add owner ID
	    ownerId = processColumn(aProcessColumns, ProjectTableDef.manager3IdCol, 0L, true);

	    // Add task name
	    taskName = processColumn(aProcessColumns, TaskTableDef.nameCol, taskName, true);

	    // Project start
	    projectStart = processColumn(aProcessColumns, ProjectTableDef.startCol, projectStart, true);

	    // Project finish
	    projectFinish = processColumn(aProcessColumns, ProjectTableDef.finishCol, projectFinish, true);

	    // Assignment start
	    assignmentStart = processColumn(aProcessColumns, AssignmentTableDef.start, assignmentStart, true);

	    // Assignment finish
	    assignmentFinish = processColumn(aProcessColumns, AssignmentTableDef.finish, assignmentFinish, true);

	    // Assignment early start
	    assignmentEarlyStart = processColumn(aProcessColumns, AssignmentTableDef.EARLY_START, assignmentEarlyStart, true);

	    // Assignment late finish
	    assignmentLateFinish = processColumn(aProcessColumns, AssignmentTableDef.LATE_FINISH, assignmentLateFinish, true);
	  }

	  /**
	   * Selects the resource's assignments on tasks whose project version column is 0, in projects
	   * whose active column is '1' and IS_SUMMARY is 0. The assignment's finish must lie strictly
	   * after aCurrentDate and before aEndDate, and its late finish must be null. Matching rows
	   * are appended to aDueAssignments. The resource id is written into the SQL text as a long,
	   * and the dates come from toSqlString. Errors are rethrown wrapped, and rows already
	   * appended stay in the list.
	   */
	  public static String loadDueAssignments(Database database,
	                                                  long aResourceID,
	                                                  PlainDate aCurrentDate,
	                                                  PlainDate aEndDate,
	                                                  WorkSchedule aSchedule,
	                                                  List aDueAssignments)
            throws Throwable
	  {
	    String retVal = "";
	            PlainTimeZone timeZone = new PlainTimeZone();

	    // Execute load query
	    ResultSet result = null;
	    String query = null;

	        // The metadata supplies the qualified column names. The query joins the three tables
	        // through matching id columns in the WHERE clause.
	        DBMetaData meta = database.getMetaData();

	        // Build query
	        query = "WHERE " +
	                AssignmentTableDef.resourceId.getFullName(meta) + " = " + Long.toString(aResourceID) +
	                " AND " +
	                AssignmentTableDef.projectId.getFullName(meta) + " = " +
	                ProjectTableDef.internalIdCol.getFullName(meta) +
	                " AND " +
	                AssignmentTableDef.taskId.getFullName(meta) + " = " +
	                TaskTableDef.internalIdCol.getFullName(meta) +
	                " AND " +
	                TaskTableDef.projectVersionCol.getFullName(meta) + " = " +
	                0 +
	                " AND " +
	                AssignmentTableDef.finish.getFullName(meta) + " < " +
	                aEndDate.toSqlString();
	                // This lower bound on finish is what separates the due loader from the overdue
	                // one, which has only the upper bound.
	                query += " AND " +
	                AssignmentTableDef.finish.getFullName(meta) + " > " +
	                aCurrentDate.toSqlString();
	                query += " AND " +
	                ProjectTableDef.activeCol.getFullName(meta) + " = '1'" +
	                " AND " +
	                ProjectTableDef.IS_SUMMARY.getFullName(meta) + " = 0" +
	                " AND " +
	                AssignmentTableDef.LATE_FINISH.getFullName(meta) + " IS NULL " +
	                " ORDER BY " +
	                ProjectTableDef.nameCol.getFullName(meta) +
	                "," +
	                AssignmentTableDef.finish.getFullName(meta);
	                

	    try {
	      // The new instance serves only to run the select with this clause.
	      result = new BatchEmailAssignment().select(database, query, null);
	    
	      // Load assignments
	      while (result.next()) {
	        BatchEmailAssignment aAssignment = new BatchEmailAssignment();
	        // Each row is loaded into its own new object before being appended.
	        aAssignment.loadFromResultSet(result, database.getMetaData(), null);

	        PlainDate tmpDate = new PlainDate(timeZone, aAssignment.assignmentFinish.getTime());
	        // Work time from today to the finish is divided by one day tick and truncated by the
	        // int cast. For instance, 2.5 day ticks of work gives 2.
	        aAssignment.daysBetween = (int)
	                (aSchedule.workMillisBetweenDefault(aCurrentDate.getMillis(), tmpDate.getMillis()) /
	                TimeScale.DAY.getTickLength());

	        // Add assignment
	        aDueAssignments.add(aAssignment);
	      }
	    } catch (Throwable t) {
	      throw ExtException.wrap(t, "mail.MailServerProcessor.loadResAssignmentsDue()");
	    } finally {
	      // The result set is closed whether the loop finishes or throws.
	      close(result);
	    }

	    return retVal;
	  }

	  /**
	   * Uses the same filters as loadDueAssignments, except that the finish has no lower bound.
	   * With aEndDate set to today, as BatchAsgnSumPerson passes it, the query picks finishes
	   * before today.
	   */
	  public static String loadOverdueAssignments(Database database,
	                                                  long aResourceID,
	                                                  PlainDate aCurrentDate,
	                                                  PlainDate aEndDate,
	                                                  WorkSchedule aSchedule,
	                                                  List aOverdueAssignments)
            throws Throwable
	  {
	    String retVal = "";
	            PlainTimeZone timeZone = new PlainTimeZone();

	    // Execute load query
	    ResultSet result = null;
	    String query = null;

	        DBMetaData meta = database.getMetaData();

	        // Build query
	        query = "WHERE " +
	                AssignmentTableDef.resourceId.getFullName(meta) + " = " + Long.toString(aResourceID) +
	                " AND " +
	                AssignmentTableDef.projectId.getFullName(meta) + " = " +
	                ProjectTableDef.internalIdCol.getFullName(meta) +
	                " AND " +
	                AssignmentTableDef.taskId.getFullName(meta) + " = " +
	                TaskTableDef.internalIdCol.getFullName(meta) +
	                " AND " +
	                TaskTableDef.projectVersionCol.getFullName(meta) + " = " +
	                0 +
	                " AND " +
	                AssignmentTableDef.finish.getFullName(meta) + " < " +
	                aEndDate.toSqlString();
	                query += " AND " +
	                ProjectTableDef.activeCol.getFullName(meta) + " = '1'" +
	                " AND " +
	                ProjectTableDef.IS_SUMMARY.getFullName(meta) + " = 0" +
	                " AND " +
	                AssignmentTableDef.LATE_FINISH.getFullName(meta) + " IS NULL " +
	                " ORDER BY " +
	                ProjectTableDef.nameCol.getFullName(meta) +
	                "," +
	                AssignmentTableDef.finish.getFullName(meta);
	                

	    try {
	      result = new BatchEmailAssignment().select(database, query, null);
	    
	      // Load assignments
	      while (result.next()) {
	        BatchEmailAssignment aAssignment = new BatchEmailAssignment();
	        aAssignment.loadFromResultSet(result, database.getMetaData(), null);

	        // Initialize day count
	        PlainDate tmpDate = new PlainDate(timeZone, aAssignment.assignmentFinish.getTime());
	        // The interval here runs from the finish to today, the reverse of the due loader, so
	        // the count is whole work days elapsed since the finish.
	        aAssignment.daysBetween = (int)
	                (aSchedule.workMillisBetweenDefault(tmpDate.getMillis(), aCurrentDate.getMillis()) /
	                TimeScale.DAY.getTickLength());

	        // Add assignment
	        aOverdueAssignments.add(aAssignment);
	      }
	    } catch (Throwable t) {
	      // The rows appended before a failure stay in the caller's list, and the result set is
	      // still closed below.
	      throw ExtException.wrap(t, "mail.MailServerProcessor.loadResAssignmentsDue()");
	    } finally {
	      close(result);
	    }

	    return retVal;
	  }

}
