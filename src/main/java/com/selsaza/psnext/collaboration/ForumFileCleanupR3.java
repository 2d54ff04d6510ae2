package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ForumFileCleanupR3 extends PersistentObject {

    //-------------------------------------------------------------------------
    // CLASS VARIABLES
    //-------------------------------------------------------------------------
    public static final long serialVersionUID = -1777777777777777772L;
    /**
     * Resource bundle holding the messages of the forum file cleanup.
     */
    public static ResourceBundle resources = ExtResourceBundle.loadBundle("collaboration.ForumFileCleanup");

    //-------------------------------------------------------------------------
    // INSTANCE VARIABLES
    //-------------------------------------------------------------------------
    private long fileId;                    // primary key
    private long projectId;
    // Source value copied into projectId.
    private long taskProjectId = 0;

    //-------------------------------------------------------------------------
    // ACCESSOR METHODS
    //-------------------------------------------------------------------------
    /**
     * Returns the class name.
     *
     * @return String -- The class name.
     */
    @Override
    public String toString() {
        return this.getClass().getName();
    }

    //-------------------------------------------------------------------------
    // PROCESSORS
    //-------------------------------------------------------------------------
    /**
     * Maps the fields to their table columns.
     *
     * @param pcc -- The column processing control.
     * @throws DBInterfaceException -- If a column cannot be processed.
     */
    @Override
    public void processColumns(ProcessColControl pcc)
            throws DBInterfaceException {
        fileId = processColumn(pcc, ForumFileTable.internalId, fileId, //
                true);
        // In R3, the source value is the file table's own work package column, with no task join as in
        // ForumFileCleanup.
        taskProjectId = processColumn(pcc, ForumFileTable.workPackageId, taskProjectId, //
                false);
        projectId = processColumn(pcc, ForumFileTable.taskId, projectId, //
                false);
    }

    /**
     * Copies taskProjectId into projectId for each row in the forum file table
     * whose projectId is 0 and whose taskProjectId is positive. Streams out
     * the progress.
     *
     * @param stream Stream receiving the progress messages
     * @param _db Database
     * @param sessionData SessionData
     * @throws ExtException if the update fails
     */
    public static void repopulateProjectIds(ObjectOutputStream stream,
            Database _db, SessionData sessionData) throws ExtException {
        boolean failed = false;
        ResultSet results = null;
        boolean isAutoCommit = true;
        try {
            isAutoCommit = _db.getConnection().getAutoCommit();
            _db.getConnection().setAutoCommit(false);

            // Get the total number of records that needs to be updated.
            DBMetaData meta = _db.getMetaData();
            ForumFileCleanupR3 helper = new ForumFileCleanupR3();
            // Selects rows whose task id is 0 and whose work package id is positive. Updated rows leave
            // the filter, so the process can be run again and reaches only the rows that remain.
            String json = "WHERE (";
            json += ForumFileTable.taskId.getFullName(meta) + " = 0 AND ";
            json += ForumFileTable.workPackageId.getFullName(meta) + " > 0";
            json += ")";
            int count = PersistentObject.getCount(_db, helper, json);
            // The stream protocol matches ForumFileCleanup: first the count, then one formatted
            // progress message per row.
            stream.writeObject(String.valueOf(count));
            stream.flush();

            // populate the rows in the database with the appropriate data
            int counter = 0;
            results = helper.select(_db, json, null);
            while (results.next()) {
                counter++;
                stream.writeObject(MessageFormat.format(//
                        resources.getString("Updating_Collaboration_file"), //
                        new Integer(counter), new Integer(count)));
                stream.flush();
                ForumFileCleanupR3 data = new ForumFileCleanupR3();
                data.loadFromResultSet(results, meta, null);
                // Copies the work package id into the task id column. Mapping in processColumns decides which
                // column each field writes to.
                data.projectId = data.taskProjectId;
                data.update(_db, sessionData, null, null, false);
            }
        } catch (Throwable t) {
            // Any Throwable sets the flag so that finally rolls back instead of committing. The
            // message text names ForumFileCleanup even in R3.
            failed = true;
            throw ExtException.wrap(t,
                    "Failed during ForumFileCleanup.repopulateProjectID.");
        } finally {
            PersistentObject.close(results);
            try {
                try {
                    if (failed) {
                        // SQL errors during rollback are ignored so that the original error is kept;
                        // the original auto-commit setting is restored in every case.
                        _db.getConnection().rollback();
                    } else {
                        _db.getConnection().commit();
                    }
                } finally {
                    _db.getConnection().setAutoCommit(isAutoCommit);
                }
            } catch (SQLException e) {
                if (!failed) {
                    throw ExtException.wrap(e,
                            "Failed during ForumFileCleanup.repopulateProjectID.");
                }
            }
        }
    }
}
