/*
 * Keeps a rescue copy of a Project, keyed by internal id and version, in the RescueProject table,
 * and coordinates it with the lock and session columns of the Project and WorkPackage tables.
 * preSave replaces any rescue row and inserts one in state 1. postSave then clears it to state 0
 * on success or marks it state 3 on failure. postClose moves a state-1 row to state 2, and
 * whichever of save or close finishes second does the unlocking and fires a ProjectUnlockedEvent.
 * convertRescueBlobs moves rescue blobs still held in the Project table into this table as state-3
 * rows, reporting progress to a stream.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.api.event.ProjectUnlockedEvent;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.customize.APIServerEvent;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Verify;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.ResourceBundle;

public class RescueProject extends PersistentObject {
    public static final long serialVersionUID = 1L;

    /**
     * Together with version this forms the key used in every WHERE clause the class builds.
     */
    public long                   internalId;                     // InternalID of the project
    public int                    version;                        // Version of the project
    /**
     * Takes the values 0, 1, 2 and 3 in the SQL below, and the save and close methods branch on
     * which one the row holds.
     */
    public int                    state;                          // Rescue state
    /**
     * Written to and read from the ProjectObj column by processColumns; null when the key-only
     * constructor was used.
     */
    public Project                project;                        // Rescue project obj

    /**
     * Supplies the ConvertMsg pattern used for progress messages in convertRescueBlobs.
     */
    public static ResourceBundle  messages = ExtResourceBundle.forBaseName("projectplanner.RescueProject");

    /** Empty constructor for persistence methods. */
    public RescueProject() {
    }

    /**
     * Sets the composite key from the project, state 1 and the rescue project.
     * 
     * @param proj
     *            the project
     */
    public RescueProject(Project proj) {
        // Key fields come from the project itself, so the rescue row always matches that project's
        // Project table row.
        this.internalId = proj.getInternalId();
        this.version = proj.getVersion();
        this.state = 1;
        this.project = proj;
    }

    // Sets the composite key without a rescue project.
    public RescueProject(long pInternalId, int pVersion) {
        // state keeps its default 0 here; preSave sets it to 1 only when it inserts.
        this.internalId = pInternalId;
        this.version = pVersion;
        this.project = null;
    }

    /**
     * Column definitions for the RescueProject table, published through static fields that
     * processColumns and the SQL builders read.
     */
    public static class Table extends TableDef {
        public static String tableName() {
            return "RescueProject";
        }

        /**
         * Stays null until the first Table is constructed, so getInstance and every SQL builder
         * that calls it depend on a Table having been created beforehand.
         */
        private static Table   instance = null;

        public static ColDef            internalIdColumn;
        public static ColDef            versionColumn;
        public static ColDef            projectObjColumn;
        public static ColDef            stateColumn;

        public Table() {
            super(tableName());
            // Each constructor call reassigns these static columns and instance, so the last Table
            // built is the one all code sees.
            Table.internalIdColumn = addKeyColumn("InternalID", 3, 19);
            Table.versionColumn = addPrimaryKeyColumn("Version", 4);
            // The project object is stored in this column and cleared to NULL by postSave once a
            // save succeeds.
            Table.projectObjColumn = addColumnWithLength("ProjectObj", 2004, 1000000000, 8);
            Table.stateColumn = addColumn("State", 4, 0);
            Table.instance = this;
        }

        public static Table getInstance() {
            return instance;
        }

        @Override
        public void makeTableIndexes() {
            // No indexes
        }

        @Override
        public boolean isLegacyTable() {
            // Marks this as a non-legacy table; makeTableIndexes above creates no indexes for it.
            return false;
        }
    }

    @Override
    public void processColumns(ProcessColControl ctrl) throws DBInterfaceException {
        // Process InternalID, version and state
        internalId = processColumn(ctrl, Table.internalIdColumn, internalId, true);
        // Version and internalId are processed as key columns (true); state and the project blob
        // are not.
        version = processColumn(ctrl, Table.versionColumn, version, true);
        state = processColumn(ctrl, Table.stateColumn, state, false);
        // Process the Projects LOB
        project = (Project) processColumn(ctrl, Table.projectObjColumn, project, false);
    }

    /**
     * Removes every rescue row for this key first, so at most one row exists afterwards, then
     * optionally inserts a fresh state-1 row holding the project.
     */
    public void preSave(Database db, SessionData sessionData, boolean insertNew) throws ExtException {
        try {
            // Metadata supplies the qualified column names embedded in all SQL strings below.
            DBMetaData meta = db.getMetaData();

            // First, ditch all RescueProject objects with our ID/Version combo
            deleteRecordsFromMyTable(db, sessionData, "WHERE " + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                    + Table.versionColumn.getFullName(meta) + " = " + version);

            if (insertNew) {
                // The row is stamped with the current session before insert so it is stored with
                // that session id.
                setSessionID(sessionData.getSessionID());
                // Clears the project's filter before insert writes the project into the ProjectObj
                // column.
                project.setFilter(0, (HashSet) null);
                state = 1;
                // insert returns the affected row count; anything but 1 throws and is wrapped
                // below.
                if (insert(db, sessionData, null) != 1) {
                    throw new Exception("RescueProject.preSave operation should insert exactly one RescueProject record");
                }

                // Sets the Project row's session id column to Long.MAX_VALUE for this internal id
                // and version; postSave on failure later writes the real session id back.
                String sql = "UPDATE " + db.qualifyName(ProjectTableDef.getInstance().getQuotedName(meta)) + " SET "
                        + TableDef.sessionIdColumn.getName(meta) + " = " + Long.MAX_VALUE + " WHERE "
                        + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalId + " AND "
                        + ProjectTableDef.versionCol.getFullName(meta) + " = " + version;

                executeStatement(db, sessionData, sql);
            }
        } catch (Throwable err) {
            // Every Throwable, including SQL and insert-count failures, leaves as an ExtException.
            throw ExtException.wrap(err, "");
        }
    }

    /**
     * Finishes a save. On success it clears the blob and sets state 0, unless a close already
     * moved the row to state 2, in which case it deletes that row and unlocks the project. On
     * failure it keeps the rescue copy in state 3.
     */
    public void postSave(Database db, SessionData sessionData, boolean success) throws ExtException {
        DBMetaData meta = db.getMetaData();
        try {
            if (success) {
                // remove reference to project blob in RescueProject
                String sql = "UPDATE " + db.qualifyName(Table.getInstance().getQuotedName(meta)) + " SET "
                        + Table.projectObjColumn.getName(meta) + " = NULL" + ", " + Table.stateColumn.getName(meta) + " = " + 0 + " WHERE "
                        + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND " + Table.versionColumn.getFullName(meta) + " = "
                        + version + " AND " + Table.stateColumn.getFullName(meta) + " != " + 2;
                // The update skips a state-2 row. Example: a close during the save moved the row
                // from 1 to 2, so zero rows change and the branch below completes the close.
                int numRecsAffected = executeStatement(db, sessionData, sql);
                if (numRecsAffected == 0) {
                    boolean error = false;
                    try {
                        // With auto-commit off, the delete and both unlock updates form one
                        // transaction that closeDatabase ends using the error flag.
                        db.getConnection().setAutoCommit(false);

                        // No record was updated, so delete the one in state 2.
                        sql = "WHERE " + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                                + Table.versionColumn.getFullName(meta) + " = " + version + " AND " + Table.stateColumn.getFullName(meta) + " = "
                                + 2;
                        int numObjectsDeleted = deleteRecordsFromMyTable(db, sessionData, sql);
                        // More than one state-2 row for a key breaks the one-row-per-key rule from
                        // preSave and aborts the transaction.
                        if (numObjectsDeleted > 1) {
                            throw new Exception("RescueProject.postSave (success) operation should delete 0 or 1 RescueProject record");
                        }
                        if (numObjectsDeleted == 1) {
                            // Unlocks only a row whose lock holds this person's id and whose
                            // session id is this session; any other count than one throws.
                            sql = "UPDATE " + db.qualifyName(ProjectTableDef.getInstance().getQuotedName(meta)) + " SET "
                                    + ProjectTableDef.internalLockCol.getName(meta) + " = 0" + " WHERE "
                                    + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalId + " AND "
                                    + ProjectTableDef.versionCol.getFullName(meta) + " = " + version + " AND "
                                    + ProjectTableDef.internalLockCol.getFullName(meta) + " = " + sessionData.getInternalPersonID() + " AND "
                                    + TableDef.sessionIdColumn.getFullName(meta, ProjectTableDef.tableName()) + " = "
                                    + sessionData.getSessionID();

                            int numRecordsAffected = executeStatement(db, sessionData, sql);
                            if (numRecordsAffected != 1) {
                                throw new Exception("RescueProject.postSave (success) operation should update exactly one Project table record");
                            }

                            // now unlock any work packages belonging to this project.
                            sql = "UPDATE " + db.qualifyName(WorkPackageTableDef.getInstance().getQuotedName(meta)) + " SET "
                                    + WorkPackageTableDef.internalLockColumn.getName(meta) + " = 0" + " WHERE "
                                    + WorkPackageTableDef.projectIdColumn.getFullName(meta) + " = " + internalId + " AND "
                                    + WorkPackageTableDef.versionColumn.getFullName(meta) + " = " + version + " AND "
                                    + WorkPackageTableDef.internalLockColumn.getFullName(meta) + " = " + sessionData.getInternalPersonID()
                                    + " AND " + TableDef.sessionIdColumn.getFullName(meta, WorkPackageTableDef.tableName()) + " = "
                                    + sessionData.getSessionID();

                            executeStatement(db, sessionData, sql);
                        }
                    } catch (Exception ex) {
                        // In this branch the exception is not rethrown; the flag only reaches
                        // closeDatabase and suppresses the unlock event below.
                        error = true;
                    } finally {
                        ProjectProcessor.closeDatabase(db, error, "Failure in RescueProject.posSave", false);
                    }
                    // The event is fired after closeDatabase, so listeners query data that has
                    // already been committed.
                    if (!error) {
                        // Fire event only after transaction is complete and committed.
                        fireUnlockEvent(db, sessionData, internalId, version);
                    }
                }
            } else {
                // Extend the project lock with this session's ID.
                String updateSet = TableDef.sessionIdColumn.getName(meta) + " = " + sessionData.getSessionID();

                String sql = "UPDATE " + db.qualifyName(ProjectTableDef.getInstance().getQuotedName(meta)) + " SET " + updateSet + " WHERE "
                        + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalId + " AND "
                        + ProjectTableDef.versionCol.getFullName(meta) + " = " + version;

                executeStatement(db, sessionData, sql);

                // Set the rescue state to 3 unless it is 2.
                sql = "UPDATE " + db.qualifyName(Table.getInstance().getQuotedName(meta)) + " SET " + Table.stateColumn.getName(meta) + " = "
                        + 3 + " WHERE " + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                        + Table.versionColumn.getFullName(meta) + " = " + version + " AND " + Table.stateColumn.getFullName(meta) + " != "
                        + 2;
                // Zero rows means the only rescue row left is in state 2, or none exists, because
                // a close arrived during the save.
                int numSavablesAffected = executeStatement(db, sessionData, sql);
                if (numSavablesAffected == 0) {
                    boolean error = false;
                    try {
                        // The state change and the Project lock update below form one transaction
                        // ended by closeDatabase.
                        db.getConnection().setAutoCommit(false);
                        // Moving a closed row from 2 to 3 keeps the rescue copy, so a later
                        // postClose finds state 3 and keeps the project locked.
                        sql = "UPDATE " + db.qualifyName(Table.getInstance().getQuotedName(meta)) + " SET "
                                + Table.stateColumn.getName(meta) + " = " + 3 + " WHERE "
                                + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                                + Table.versionColumn.getFullName(meta) + " = " + version + " AND "
                                + Table.stateColumn.getFullName(meta) + " = " + 2;
                        numSavablesAffected = executeStatement(db, sessionData, sql);
                        // At most one state-2 row may exist per key; more aborts the transaction.
                        if (numSavablesAffected > 1) {
                            throw new Exception("RescueProject.postSave (failure) operation should update 0 or 1 RescueProject table record");
                        }
                        if (numSavablesAffected == 1) {
                            // Replaces this person's lock with 9223372036854775806, the value
                            // postClose writes when a state-3 row exists and the value
                            // convertRescueBlobs selects on.
                            sql = "UPDATE " + db.qualifyName(ProjectTableDef.getInstance().getQuotedName(meta)) + " SET "
                                    + ProjectTableDef.internalLockCol.getName(meta) + " = " + 9223372036854775806L + " WHERE "
                                    + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalId + " AND "
                                    + ProjectTableDef.versionCol.getFullName(meta) + " = " + version + " AND "
                                    + ProjectTableDef.internalLockCol.getFullName(meta) + " = " + sessionData.getInternalPersonID() + " AND "
                                    + TableDef.sessionIdColumn.getFullName(meta, ProjectTableDef.tableName()) + " = "
                                    + sessionData.getSessionID();
                            int numRecordsAffected = executeStatement(db, sessionData, sql);
                            if (numRecordsAffected != 1) {
                                throw new Exception("RescueProject.postSave (failure) operation should update exactly one Project table record");
                            }
                        }
                    } catch (Exception ex) {
                        error = true;
                        // Unlike the success path, the exception is rethrown after the flag is set
                        // and is wrapped at the outer catch.
                        throw ex;
                    } finally {
                        ProjectProcessor.closeDatabase(db, error, "Failure in RescueProject.posSave", false);
                    }
                }
            }
        } catch (Throwable err) {
            throw ExtException.wrap(err, "");
        }
    }

    /**
     * Contains logic do complete a "Close" on the project.
     * 
     * @param db
     *            database connection
     * @param sessionData
     *            session data
     * @param deleteWorkPackages
     *            whether the work packages of the project are unlocked too
     */
    public void postClose(Database db, SessionData sessionData, boolean deleteWorkPackages, boolean skipSessionCheckInQueries,
            boolean requireSingleUpdate) throws ExtException {

        try {
            DBMetaData meta = db.getMetaData();

            // First, move the RescueProject record from state 1 to state 2.
            String sql = "UPDATE " + db.qualifyName(Table.getInstance().getQuotedName(meta)) + " SET " + Table.stateColumn.getName(meta) + " = "
                    + 2 + " WHERE " + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                    + Table.versionColumn.getFullName(meta) + " = " + version + " AND " + Table.stateColumn.getFullName(meta) + " = " + 1;

            // One updated row means a save still holds the row in state 1; the close is recorded
            // as state 2 and the later postSave does the unlocking.
            int numRecordsAffected = executeStatement(db, sessionData, sql);
            if (numRecordsAffected == 0) {
                // No record in state 1 was updated.
                boolean error = false;
                // 0 unlocks the project; it becomes 9223372036854775806 only when a state-3 rescue
                // copy must keep it locked.
                long unlockValue = 0;

                try {
                    // Turn auto commit off!
                    db.getConnection().setAutoCommit(false);
                    // If a record in state 3 exists, the project stays locked.
                    sql = "WHERE " + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                            + Table.versionColumn.getFullName(meta) + " = " + version + " AND " + Table.stateColumn.getFullName(meta) + " = "
                            + 3;

                    // A fresh RescueProject only identifies the table for the count; the WHERE
                    // clause selects the state-3 rows for this key.
                    int objectCount = getCount(db, new RescueProject(), sql);
                    if (objectCount >= 1) {
                        unlockValue = 9223372036854775806L;
                    } else {
                        // else, delete the records in state 0
                        sql = "WHERE " + Table.internalIdColumn.getFullName(meta) + " = " + internalId + " AND "
                                + Table.versionColumn.getFullName(meta) + " = " + version + " AND " + Table.stateColumn.getFullName(meta)
                                + " = " + 0;
                        // State-0 rows are left after successful saves and hold no blob, so they
                        // are dropped once no failed save needs its copy.
                        deleteRecordsFromMyTable(db, sessionData, sql);
                    }

                    // Update the Project table record
                    sql = "UPDATE " + db.qualifyName(ProjectTableDef.getInstance().getQuotedName(meta)) + " SET "
                            + ProjectTableDef.internalLockCol.getName(meta) + " = " + unlockValue + " WHERE "
                            + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalId + " AND "
                            + ProjectTableDef.versionCol.getFullName(meta) + " = " + version + " AND "
                            + ProjectTableDef.internalLockCol.getName(meta) + " = " + sessionData.getInternalPersonID();
                    // When the flag is set, the lock is matched on person id alone, so a lock
                    // taken by another session of the same person is released too.
                    if (!skipSessionCheckInQueries) {
                        sql += " AND " + TableDef.sessionIdColumn.getFullName(meta, ProjectTableDef.tableName()) + " = "
                                + sessionData.getSessionID();
                    }
                    numRecordsAffected = executeStatement(db, sessionData, sql);
                    // With requireSingleUpdate false, zero or several updated rows are tolerated.
                    if (numRecordsAffected != 1 && requireSingleUpdate) {
                        throw new Exception("RescueProject.postClose operation should update exactly one Project table record");
                    }

                    // Work packages are unlocked with the same person and optional session
                    // conditions, and their count is not checked.
                    if (deleteWorkPackages) {
                        // Unlock the WorkPackages table records
                        sql = "UPDATE " + db.qualifyName(WorkPackageTableDef.getInstance().getQuotedName(meta)) + " SET "
                                + WorkPackageTableDef.internalLockColumn.getName(meta) + " = 0" + " WHERE "
                                + WorkPackageTableDef.projectIdColumn.getFullName(meta) + " = " + internalId + " AND "
                                + WorkPackageTableDef.versionColumn.getFullName(meta) + " = " + version + " AND "
                                + WorkPackageTableDef.internalLockColumn.getFullName(meta) + " = " + sessionData.getInternalPersonID();
                        if (!skipSessionCheckInQueries) {
                            sql += " AND " + TableDef.sessionIdColumn.getFullName(meta, WorkPackageTableDef.tableName()) + " = "
                                    + sessionData.getSessionID();
                        }

                        numRecordsAffected = executeStatement(db, sessionData, sql);
                    }
                } catch (Exception ex) {
                    error = true;
                    throw ex;
                } finally {
                    ProjectProcessor.closeDatabase(db, error, "Failure in RescueProject.posSave", false);
                }
                if (!error) {
                    // No event fires when the project stays locked because of a state-3 rescue
                    // copy.
                    if (unlockValue == 0) {
                        // Fire event only after transaction is complete and committed when the project was unlocked.
                        fireUnlockEvent(db, sessionData, internalId, version);
                    }
                }
            }
        } catch (Throwable err) {
            throw ExtException.wrap(err, "");
        }
    }

    /**
     * Loads the project's id, name and version by key and fires a ProjectUnlockedEvent for the
     * connection's domain path; it does nothing if no Project row matches.
     */
    private void fireUnlockEvent(Database db, SessionData sessionData, long internalID, int version) throws Exception {
        // Fire the unlock event for the project
        ProjectUnlockedEvent ev = new ProjectUnlockedEvent(db.getConnParam().getDomainPath());
        ResultSet rs = null;
        try {
            DBMetaData meta = db.getMetaData();
            String sql = "WHERE " + ProjectTableDef.internalIdCol.getFullName(meta) + " = " + internalID + " AND "
                    + ProjectTableDef.versionCol.getFullName(meta) + " = " + version;

            ProjectUnlockReqProcessor.UnlockEventInfoProject prj = new ProjectUnlockReqProcessor.UnlockEventInfoProject();
            // The first object only runs the select; a second one below is loaded from the row.
            rs = prj.select(db, sql, null);

            // Only the first matching row is read, since the key selects at most one project
            // version.
            if (rs.next()) {
                ProjectUnlockReqProcessor.UnlockEventInfoProject prjInfo = new ProjectUnlockReqProcessor.UnlockEventInfoProject();
                prjInfo.loadFromResultSet(rs, db.getMetaData(), null);
                ev.setID(prjInfo.projectId);
                ev.setName(prjInfo.name);
                ev.setVersion(prjInfo.version);
                APIServerEvent.fire(ev);
            }
        } finally {
            // The result set is closed even when loading or firing throws.
            close(rs);
        }
    }

    /**
     * Maps the Project table columns needed to read a legacy rescue blob together with its key and
     * lock value.
     */
    public static class ProjectRescueObj extends PersistentObject {

        public static final long serialVersionUID = 1L;

        public Project   project;
        public long      lockValue;
        public long      internalId;
        public int       version;

        @Override
        public void processColumns(ProcessColControl ctrl) throws DBInterfaceException {
            internalId = processColumn(ctrl, ProjectTableDef.internalIdCol, internalId, true);
            version = processColumn(ctrl, ProjectTableDef.versionCol, version, true);
            // The lock value is read so the select can match rows locked with the rescue value.
            lockValue = processColumn(ctrl, ProjectTableDef.internalLockCol, lockValue, false);
            // Process the Projects LOB
            project = (Project) processColumn(ctrl, ProjectTableDef.rescueProjObjCol, project, false);
        }
    }

    /**
     * Copies projects whose rescue blob still sits in the Project table and whose lock holds the
     * rescue value into state-3 RescueProject rows, then clears those blobs. The client reads the
     * count first and then one message per project; for a count of 3 it gets "3" followed by
     * messages built from 1/3, 2/3 and 3/3.
     */
    public static void convertRescueBlobs(ObjectOutputStream out, Database db, SessionData sessionData) throws ExtException {
        ResultSet resultSet = null;
        boolean error = false;

        try {
            DBMetaData md = db.getMetaData();
            int count = 0;
            // 1-based position of the project being converted, shown in the progress messages.
            int i = 1;

            // select projects that still hold a rescue blob
            String sql = " WHERE " + ProjectTableDef.rescueProjObjCol.getFullName(md) + " IS NOT NULL" + " AND "
                    + ProjectTableDef.internalLockCol.getFullName(md) + " = " + 9223372036854775806L;

            // prepare Rescue Project select to get the count
            ProjectRescueObj prjObjectCount = new ProjectRescueObj();

            // The same WHERE clause is later reused for the select and the final UPDATE, so all
            // three touch the same set of rows.
            count = getCount(db, prjObjectCount, sql);

            // inform the client of the number of projects to convert
            out.writeObject(String.valueOf(count));
            // Flushing makes the count reach the client before the conversion starts.
            out.flush();

            // With a count of 0 nothing is deleted, inserted or cleared.
            if (count > 0) {
                // delete all RescueProject records before converting
                new RescueProject().deleteRecordsFromMyTable(db, sessionData, null);

                // The result set stays open across the loop and is closed in the finally block.
                ProjectRescueObj prjObject = new ProjectRescueObj();
                resultSet = prjObject.select(db, sql, null);

                while (resultSet.next()) {
                    // notify the client of the progress: i/count objects.
                    out.writeObject(MessageFormat.format(messages.getString("ConvertMsg"), new Integer(i++), new Integer(count)));
                    out.flush();

                    // A new object per row keeps earlier rows' values from carrying over.
                    prjObject = new ProjectRescueObj();
                    prjObject.loadFromResultSet(resultSet, md, null);
                    RescueProject recueProject = new RescueProject();
                    recueProject.internalId = prjObject.internalId;
                    recueProject.version = prjObject.version;
                    recueProject.project = prjObject.project;

                    // converted records get state 3
                    recueProject.state = 3;
                    // Each converted row is stamped with the current session before insert.
                    recueProject.setSessionID(sessionData.getSessionID());
                    // Any insert count other than 1 aborts the conversion and is wrapped as a
                    // failure below.
                    if (recueProject.insert(db, sessionData, null, null) != 1) {
                        throw new ExtException("Insert failure... should have inserted exactly one record");
                    }
                }

                // clear the converted rescue blobs in the Project table
                sql = "UPDATE " + db.qualifyName(ProjectTableDef.getInstance().getQuotedName(md)) + " SET "
                        + ProjectTableDef.rescueProjObjCol.getName(md) + " = NULL " + sql;

                // Appending the original WHERE clause clears the blob only on rows that still
                // match the conversion condition.
                executeStatement(db, sessionData, sql);
            }
        } catch (Throwable ex) {
            error = true;
            throw ExtException.wrap(ex, "Failed during convertRescueBlobs.");
        } finally {
            try {
                close(resultSet);
            } catch (DBInterfaceException ex) {
                // Report close problems only when no earlier error occurred
                if (!error) {
                    Verify.reportException(ex, "Problems closing Result set during convertRescueBlobs.");
                }
            }
        }
    }
}
