/*
 * Stores, per project id and version, a snapshot of each report dataset's computed field values,
 * plus one blob of the project's assignments, as rows of the FieldDataSet table.
 * saveProjectDatasets first deletes the rows for the project's id and version. It then takes the
 * datasets from the sandbox, or else from the ReportsCategories setup record, fills a reusable
 * instance through loadFromReportDataset and inserts one row per dataset. It ends by inserting the
 * assignment list under dataset id -1. processColumns passes each field through processColumn and
 * assigns the result back, deriving the IDVersion value from id and version; purgeProjectDatasets
 * and cleanupDatasets only delete rows.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.AssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.reports.ReportCategoryObject;
import com.selsaza.psnext.reports.ReportDataset;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collection;
import java.util.Set;

public class FieldDataSet extends PersistentObject {

  /**
   * Table Definition for the FIELDDATASET table.
   */
  public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
    public static String tableName8() { return "FieldDataSet"; }

    public static ColDef projectIdCol;
    public static ColDef idVersionCol;
    public static ColDef projectVersionCol;
    public static ColDef datasetIdCol;

    /** BLOB column for the Data for this report. */
    public static ColDef datasetObjCol;

    public TableDef() {
      super(tableName8());
      projectIdCol = addKeyColumn("ProjectID", Types.DECIMAL, 19);
      projectVersionCol = addPrimaryKeyColumn("ProjectVersion", Types.INTEGER);
      datasetIdCol = addKeyColumn("DatasetID", Types.DECIMAL, 19);
      // Holds the combined value computed in processColumns; cleanupDatasets matches it against
      // the project table's IDVersion column.
      idVersionCol = addColumnWithLength("IDVersion", Types.DECIMAL, 19, 0);
      datasetObjCol = addColumnWithLength("DatasetObj", Types.BLOB, 1000000000, 8);
    }

    @Override
    public void makeTableIndexes() {
      // The dataset id index serves the "not in" delete in cleanupDatasets.
      addIndex("FDSDatasetNdx", false).addColumn(datasetIdCol);

      // The IDVersion index serves the correlated "not exists" check in cleanupDatasets.
      addIndex("FDSIDVerNdx", false).addColumn(idVersionCol);

    }
  }

  private static Log log = Log.getLoggerFor(FieldDataSet.class);

  private long projectId;
  private int projectVersion;
  private long datasetId;
  private Object data;
  private Project project;

  public FieldDataSet() {

  }

  /**
   * Only this constructor sets project, which loadFromReportDataset needs for its sandbox;
   * datasetId stays -1 until a dataset is loaded.
   */
  public FieldDataSet(Project project) {
    this.projectId = project.getInternalId();
    this.projectVersion = project.getVersion();
    this.project = project;
    this.datasetId = -1;
  }

  public void setData(Object data) {
    this.data = data;
  }

  /**
   * Replaces data with a fresh UserDataBlock keyed by field, so a reused instance carries nothing
   * over from the previous dataset.
   */
  public void loadFromReportDataset(ReportDataset reportDataset) {
    datasetId = reportDataset.getId();

    // Collect each field's value, computed with the field's default operator
    UserDataBlock d = new UserDataBlock();
    Sandbox sandbox = project.getSandbox();
    Set<Field> fields = reportDataset.fieldSet;

    for (Field field : fields) {
      // A field with flag 16 is skipped unless it also has flag 512: flags 16 alone skip it, 16
      // plus 512 or neither keep it.
      if (field.hasFlags(16) && !field.hasFlags(512)) {
        continue;
      }
      // The value is computed against this object's sandbox and project with no third argument and
      // the field's own default operator.
      UserData value = field.getUserData(sandbox, project, null, field.getDefaultOperator());
      d.setUserData(field, value);
    }
    this.data = d;
  }

  @Override
  public void processColumns(ProcessColControl pc) throws DBInterfaceException {

    projectId = processColumn(pc, TableDef.projectIdCol, projectId, true);
    projectVersion = processColumn(pc, TableDef.projectVersionCol, projectVersion, true);
    // The version takes the low four bits: id 5 and version 3 give (5 << 4) | 3 = 80 | 3 = 83;
    // versions above 15 overlap the id bits.
    long ver = (projectId << 4) | projectVersion;
    // The result is not assigned, so this column is only derived from the two fields and never
    // stored back on the object.
    processColumn(pc, TableDef.idVersionCol, ver, true);
    datasetId = processColumn(pc, TableDef.datasetIdCol, datasetId, true);

    data = processColumn(pc, TableDef.datasetObjCol, data, false);
  }

  /**
   * Rewrites all rows for the project's current id and version; every failure is logged and none
   * is thrown to the caller.
   */
  @SuppressWarnings("unchecked")
  public static void saveProjectDatasets(Database db, SessionData pctx,
      Project project) {

    // First eliminate any datasets with the same ids and versions.
    FieldDataSet tempDS = new FieldDataSet(project);

    DBMetaData meta = db.getMetaData();
    String where = "WHERE " + TableDef.projectIdCol.getFullName(meta) + " = " + tempDS.projectId + " AND "
            + TableDef.projectVersionCol.getFullName(meta) + " = " + tempDS.projectVersion;

    try {
      // A failed delete is only logged, and the inserts below still run.
      tempDS.deleteRecordsFromMyTable(db, pctx, where);
    } catch (Throwable t) {
      // We really don't care
      log.warn("Could not delete existing dataset records for project " + project.getName() + "\n"
          + t.getLocalizedMessage());
    }

    // Projects with version 15 keep no datasets.
    if (project.getVersion() == 15) {
      // Returning after the delete leaves a version-15 project with no rows at all, including no
      // assignment blob.
      return;
    }

    // Use the datasets already held by the sandbox, if any
    Collection<ReportDataset> datasets = null;
    // The sandbox's array is copied into a list so both sources yield the same Collection type.
    if (project.getSandbox().getReportData() != null) {
      ReportDataset[] dsarray = project.getSandbox().getReportData().getDatasets();
      if (dsarray != null) {
        datasets = new LinkedNodeList<ReportDataset>();
        for (int i = 0; i < dsarray.length; i++) {
          datasets.add(dsarray[i]);
        }
      }
    }

    ResultSet rs = null;
    // Reached when the sandbox holds no report data or its dataset array is null.
    if (datasets == null) {
      // Otherwise load them from the report categories setup record
      where = "WHERE " + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) + " = "
          + PersistentObject.jdbcQuote("ReportsCategories");
      try {
        rs = PersistentObject.blobSelect(db, where, SetUpTableDef.setupObjColumn);
        if (rs.next()) {
          ReportCategoryObject repCatObj = (ReportCategoryObject) PersistentObject
              .loadFromBlobResultSet(rs, SetUpTableDef.setupObjColumn, db.getMetaData());
          if (repCatObj != null && repCatObj.getDatasetList() != null) {
            // resolve the fields of each dataset against the sandbox
            datasets = repCatObj.getDatasetList();
            // Fields are resolved against the sandbox before values are computed, and the list is
            // then stored in the sandbox so the next save takes the branch above.
            for (ReportDataset rds : datasets) {
              rds.resolveFields(project.getSandbox());
            }
            project.getSandbox().getReportData()
                .setDatasets((ReportDataset[]) repCatObj.getDatasetList().toArray(
                    new ReportDataset[repCatObj.getDatasetList().size()]));
          }
        }
      } catch (Throwable t) {
        log.warn("Could not read category object for project " + project.getName() + "\n"
            + t.getLocalizedMessage());
        // Any failure discards a partly read list, which sends the code to the branch that empties
        // the sandbox's datasets.
        datasets = null;
      } finally {
        try {
          PersistentObject.close(rs);
        } catch (Throwable t) {
          // Don't care.
        }
      }
    }

    // startFieldCache is paired with stopFieldCache in the finally block, so the cache is switched
    // off even if the loop throws.
    if (datasets != null) {
      // Field caching stays on while the datasets are saved.
      project.startFieldCache();
      try {
        for (ReportDataset dataset : datasets) {
          try {
            // The one tempDS is reused: each insert writes the current dataset's id and values,
            // and a failed insert only skips that dataset.
            tempDS.loadFromReportDataset(dataset);
            tempDS.insert(db, pctx, null);
          } catch (Throwable t) {
            log.warn("Could not insert dataset " + dataset.getName() + " for project " + project.getName() + "\n"
                + t.getLocalizedMessage());
          }
        }
      } finally {
        project.stopFieldCache();
      }
    } else if (project.getSandbox().getReportData() != null) {
      // Clear the datasets held by the sandbox
      project.getSandbox().getReportData().setDatasets(new ReportDataset[0]);
    }

    // Our last step is to save off the assignments in a blob
    // for fast assignment replace
    LinkedNodeList<Assignment> list = new LinkedNodeList<Assignment>();
    try {
      // reset is called before walking the project's task list for its assignments.
      AssignmentIterator it = new AssignmentIterator(project.getTaskListIterator());
      it.reset();
      while (it.hasNext()) {
        Assignment assignment = (Assignment) it.next();
        // Wrap each assignment while it is saved
        assignment.wrapTask();
        list.add(assignment);
      }

      tempDS.data = list;
      // Dataset id -1 marks the assignment row; cleanupDatasets always puts -1 in its keep list so
      // this row survives.
      tempDS.datasetId = -1;
      try {
        tempDS.insert(db, pctx, null);
      } catch (Throwable t) {
        log.warn("Could not insert fast assignment blob for " + project.getName() + "\n" + t.getMessage());
      }
    } finally {
      for (Assignment a : list) {
        a.unwrapTask();
      }
    }
  }

  /**
   * Deletes every row for one project id and version; unlike saveProjectDatasets it needs no
   * Project object.
   */
  public static void purgeProjectDatasets(Database db, SessionData pctx, long projectId, int projectVersion) {

    // First eliminate any datasets with the same ids and versions.
    FieldDataSet tempDS = new FieldDataSet();

    DBMetaData meta = db.getMetaData();
    String where = "WHERE " + TableDef.projectIdCol.getFullName(meta) + " = " + Long.toString(projectId) + " AND "
            + TableDef.projectVersionCol.getFullName(meta) + " = " + Integer.toString(projectVersion);

    try {
      int n = tempDS.deleteRecordsFromMyTable(db, pctx, where);
      // Logs only when rows were actually removed; a failure is logged with its stack trace and
      // not rethrown.
      if (n > 0) {
        log.info("purgeProjectDatasets removed " + Integer.toString(n) + " records for project id "
            + Long.toString(projectId) + " / ver " + Integer.toString(projectVersion));
      }
    } catch (Throwable t) {
      // We really don't care
      log.warn("Could not delete existing dataset records for project id/ver " + Long.toString(projectId) + "/"
          + Integer.toString(projectVersion), t);
    }
  }

  /**
   * Two independent deletes: rows whose project is gone, then rows whose dataset is gone; failure
   * of either is logged and does not stop the other.
   */
  public static void cleanupDatasets(Database db, SessionData pctx) {
    // Remove the dataset records of projects that no longer exist.
    FieldDataSet tempDS = new FieldDataSet();
    DBMetaData meta = db.getMetaData();

    try {
      // A row counts as orphaned when no project row with version other than 15 has the same
      // IDVersion, so rows tied to version-15 projects are removed too.
      int n = tempDS.deleteRecordsFromMyTable(db, pctx,
          "WHERE not exists(select * from "
              + ProjectTableDef.getQualifiedTableName(meta, ProjectTableDef.tableName()) + " where "
              + ProjectTableDef.versionCol.getFullName(meta) + " != " + Integer.toString(15)
              + " AND " + ProjectTableDef.idVersionCol.getFullName(meta) + " = "
              + TableDef.idVersionCol.getFullName(meta) + " )");
      log.info("Cleanup dataset removed " + Integer.toString(n) + " records where project no longer existed.");
    } catch (Throwable t) {
      log.warn("Could not delete dataset records for projects that no longer exist.", t);
    }

    // Second we will have to load the category data to decide where not to
    // delete
    String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) + " = "
        + PersistentObject.jdbcQuote("ReportsCategories");
    ResultSet rs = null;
    Collection<ReportDataset> datasets = null;
    try {
      rs = PersistentObject.blobSelect(db, where, SetUpTableDef.setupObjColumn);
      // Only the first matching setup row is read.
      if (rs.next()) {
        ReportCategoryObject repCatObj = (ReportCategoryObject) PersistentObject
            .loadFromBlobResultSet(rs, SetUpTableDef.setupObjColumn, db.getMetaData());
        if (repCatObj != null && repCatObj.getDatasetList() != null) {
          // we don't have to load the fields
          datasets = repCatObj.getDatasetList();
        }
      }
    } catch (Throwable t) {
      log.warn("Could not read category objects", t);
      datasets = null;
    } finally {
      try {
        PersistentObject.close(rs);
      } catch (Throwable t) {
        // Don't care.
      }
    }

    // We finally got the categories.
    if (datasets != null && !datasets.isEmpty()) {
      // Now we want to delete datasets that are not in our list.
      StringBuffer sb = new StringBuffer(
          " WHERE " + TableDef.datasetIdCol.getFullName(meta) + " not in (-1");
      for (ReportDataset dataset : datasets) {
        sb.append(", ");
        sb.append(dataset.getId());
      }
      sb.append(")");
      try {
        int n = tempDS.deleteRecordsFromMyTable(db, pctx, sb.toString());
        log.info("Cleanup dataset removed " + Integer.toString(n) + " records where dataset no longer existed.");
      } catch (Throwable t) {
        log.warn("Could not delete existing dataset records for non-existent datasets", t);
      }
    }

  }
}
