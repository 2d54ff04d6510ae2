package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Row view used by repopulateProjectIds to copy each file's task project id into its project
 * column.
 */
public class ForumFileCleanup extends PersistentObject {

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
    private long projectId = 0;			    // Foreign Key to Project

    // Used to populate the Project column from the Task.
    private long taskProjectId;		        // Foreign Key to Project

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
        projectId = processColumn(pcc, ForumFileTable.projectId, projectId, //
                false);

        // The task table's project column is mapped with the key flag, so a query on this class
        // joins the task table and matches rows by task.
        taskProjectId = processColumn(pcc, TaskTableDef.projectIdCol, taskProjectId, //
                true);
    }

    /**
     * Update each row in the forum file table to set the project id based on
     * the associated task's project id. Streams out the progress.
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
            ForumFileCleanup helper = new ForumFileCleanup();
            // This is SQL, not JSON. It selects files linked to a nonzero task where the task's c
            // column is 0 and the file's project is still 0. Rows get updated and then drop out of
            // this filter, so the count is taken before the loop starts.
            String json = "WHERE ((" + ForumFileTable.taskId.getFullName(meta) + " = " + TaskTableDef.internalIdCol.getFullName(meta);
            json += ") AND ";
            json += "(" + ForumFileTable.taskId.getFullName(meta) + " != 0) AND ";
            json += "(" + TaskTableDef.projectVersionCol.getFullName(meta) + " = 0) AND ";
            json += "(" + ForumFileTable.projectId.getFullName(meta) + " = 0)";
            json += ")";
            int count = PersistentObject.getCount(_db, helper, json);
            // The first message on the stream is the total row count as a string; progress
            // messages follow, one per row.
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
                ForumFileCleanup data = new ForumFileCleanup();
                data.loadFromResultSet(results, meta, null);
                // The task's project id is copied onto the file row before the update.
                data.projectId = data.taskProjectId;
                data.update(_db, sessionData, null, null, false);
            }
        } catch (Throwable t) {
            failed = true;
            throw ExtException.wrap(t,
                    "Failed during ForumFileCleanup.repopulateProjectID.");
        } finally {
            PersistentObject.close(results);
            try {
                if (failed) {
                    // All updates commit or roll back as one transaction. After a failure, SQL
                    // errors here and while restoring auto-commit are swallowed, so the wrapped
                    // exception from the catch is the one the caller sees.
                    _db.getConnection().rollback();
                } else {
                    _db.getConnection().commit();
                }
                _db.getConnection().setAutoCommit(isAutoCommit);
            } catch (SQLException e) {
                if (!failed) {
                    try {
                        _db.getConnection().setAutoCommit(isAutoCommit);
                    } catch (SQLException ignored) {
                        // the commit error is the one reported
                    }
                    throw ExtException.wrap(e,
                            "Failed during ForumFileCleanup.repopulateProjectID.");
                }
            }
        }
    }
}
