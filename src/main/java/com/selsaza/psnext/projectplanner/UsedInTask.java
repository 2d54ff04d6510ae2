package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBError;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Verify;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Base class for the project planner's assignment-to-task support classes.
 *
 */
public abstract class UsedInTask extends PersistentObject {
    /**
     * Object ID of assignment or timesheet conversion.
     */
    public long objectId;
    /**
     * Project key of task.
     */
    public long projectId;
    /**
     * Project version of task.
     */
    public int projectVersion;
    /**
     * List of work package and task ID's, merged together. In each array of longs,
     * the first element is a work package ID and the remainder are task ID's for
     * that work package, with no multiple occurrences of the same task ID.
     */
    public long[][] taskList;

    /**
     * A fresh instance has zero IDs and no task list; getOrCreate fills in IDs after reflective
     * construction.
     */
    public UsedInTask() {
        setFields(0, 0, 0, null);
    }

    @Override
    public abstract void processColumns(ProcessColControl pc) throws DBInterfaceException;

    public void setFields(long objectId, long projectId, int projectVersion, long[][] taskList) {
        this.objectId = objectId;
        this.projectId = projectId;
        this.projectVersion = projectVersion;
        this.taskList = taskList;
    }

    /** keys the row to one task: a single row holding its work package followed by the task id */
    public void setKeys(long objectId, long projectId, int projectVersion, long workPackageId, long taskId) {
        setFields(objectId, projectId, projectVersion, new long[][] { { workPackageId, taskId } });
    }

    /**
     * Stores a single two-element row holding the start and end work package, not a work package
     * followed by task IDs.
     */
    public void setRange(long objectId, long projectId, int projectVersion, long startWP, long endWP) {
        taskList = new long[1][];
        taskList[0] = new long[2];
        taskList[0][0] = startWP;
        taskList[0][1] = endWP;
        this.objectId = objectId;
        this.projectId = projectId;
        this.projectVersion = projectVersion;
    }

    public static class TableDef extends com.selsaza.psnext.dbinterface.TableDef {
        /**
         * The object, project and version columns form the key, so one row exists per object per
         * project version.
         */
        public ColDef objectId = this.addKeyColumn("ObjectID", 3, 19); //$NON-NLS-1$
        public ColDef projectId = this.addKeyColumn("ProjectID", 3, 19); //$NON-NLS-1$
        public ColDef projectVersion = this.addKeyColumn("ProjectVersion", 4, 0); //$NON-NLS-1$
        public ColDef taskList = this.addColumnWithLength("TaskList", 2004, 65000, 8); //$NON-NLS-1$

        public TableDef(String tblName) {
            super(tblName);
        }
    }

    public TableDef getTableDef() {
        return (null);
    }

    /**
     * Deletes all the assignment information for the given project.
     *
     * @param db The database.
     * @param sesData The session data.
     * @param project The project that is being deleted/replaced
     * @param replacingVersion If true, then only delete the assignments for
     *           this version of the project, leaving the assignments for other
     *           versions alone.
     */
    public void deleteForProject(Database db, SessionData sesData, Project project, boolean replacingVersion)
            throws ExtException {
        DBMetaData dbmd = db.getMetaData();
        String where = "WHERE " + getTableDef().projectId.getFullName(dbmd) + " = " + project.getInternalId(); //$NON-NLS-1$ //$NON-NLS-2$
        if (replacingVersion)
            where += " AND " + getTableDef().projectVersion.getFullName(dbmd) + " = " + project.getVersion(); //$NON-NLS-1$ //$NON-NLS-2$
        deleteRecordsFromMyTable(db, sesData, where);
    }

    /**
     * Object used as a key for the object hashtable. The reason for a key is to
     * avoid the case when multiple object with the same "ObjectID" written by
     * different projects.
     */
    private static class UITKey {
        public long projectId;
        public int projectVersion;
        public long objectId;

        public UITKey(long pid, int pVersion, long oid) {
            projectId = pid;
            projectVersion = pVersion;
            objectId = oid;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof UITKey) {
                UITKey uitk = (UITKey) obj;
                return uitk.objectId == objectId && uitk.projectVersion == projectVersion
                        && uitk.projectId == projectId;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Each long is folded into 32 bits by XOR-ing its halves, so high bits still affect
            // the hash; equal keys always give equal hashes.
            return (int) (objectId ^ (objectId >>> 32)) ^ projectVersion ^ (int) (projectId ^ (projectId >>> 32));
        }
    }

    /**
     * IMPORTANT! WHENEVER YOU ARE USING UITKey, DON'T TRY TO MODIFY THE FIELDS OF
     * AN ALREADY EXISTING OBJECT WITH A NEW KEY, AS THIS WILL INAVETABLY CAUSE
     * CONFUSION AND DIRT.
     *
     * Returns the UsedInTask object that corresponds to the requested object ID,
     * project ID and version. If no such object is cached or found in the
     * database, it creates one. The object is cached and will later be saved
     * together with the others by a call to {@link #saveAll()}.
     *
     * @param pid The project ID.
     * @param pVersion The project version.
     * @param oid The object ID that the UsedXXX object is sought for.
     */
    public UsedInTask getOrCreate(long pid, int pVersion, long oid) throws ExtException {
        UsedInTask inTask;

        UITKey ka = new UITKey(pid, pVersion, oid);
        // Lookup goes cache, then database, then a new instance, so repeated requests in one save
        // cycle return the same object.
        inTask = (UsedInTask) cache.get(ka);
        if (inTask == null) {
            inTask = loadExisting(pid, pVersion, oid);

            if (inTask == null) {
                try {
                    inTask = (UsedInTask) getClass().newInstance();
                    inTask.objectId = oid;
                    inTask.projectId = pid;
                    inTask.projectVersion = pVersion;
                    // State 2 marks a new row, state 3 an existing one; saveEntry picks insert or
                    // update from this.
                    inTask.setDBstate(2);
                } catch (Throwable t) {
                    throw new ExtException(t, "Could not create new instance"); //$NON-NLS-1$
                }
            } else {
                // make sure taskList references all of the task list from the DB
                // in such a way as it can still be processed when it is saved.
                for (int i = 0; i < inTask.taskList.length; i++) {
                    for (int j = 1; j < inTask.taskList[i].length; j++)
                        inTask.addObject(inTask.objectId, inTask.taskList[i][0], inTask.taskList[i][j]);
                }
                inTask.setDBstate(3);
            }
            cache.put(ka, inTask);
        }
        return (inTask);
    }

    /**
     * Saves all of the UsedInTask instances that have been requested since the
     * prior saveAll, whether new or updated. The list of new ones is then cleared
     * (so that new instances are again returned which have never been saved).
     */
    public void saveAll() throws ExtException {

        Iterator iter = cache.values().iterator();
        if (!iter.hasNext())
            return;

        // Nothing is sent when the cache is empty; otherwise every cached instance goes through
        // one remote save session.
        RemoteSaveSession session = beginRemoteSave(Client.getSession(), Client.getDatabase(), true, false, null);

        try {
            while (iter.hasNext()) {
                UsedInTask used = (UsedInTask) iter.next();
                used.saveEntry(session);
            }
        } catch (ExtException e) {
            endRemoteSave(session);
            throw e;
        } catch (RuntimeException e) {
            endRemoteSave(session);
            throw e;
        }

        // The cache is cleared before the session result is checked, so instances are dropped even
        // when the server reports errors.
        cache.clear();
        ArrayList errorList = endRemoteSave(session);
        if (!errorList.isEmpty()) {
            throw new ExtException(ServletError.errListToString(errorList, true, true));
        }
    }

    private void saveEntry(RemoteSaveSession s) throws ExtException {
        // takeEntries consumes the pending entries; a list with no work package holding any task
        // counts as empty.
        taskList = takeEntries(new Long(objectId));
        boolean saveInTaskList = (taskList != null);
        if (saveInTaskList) {
            saveInTaskList = false;
            for (int i = 0; i < taskList.length; i++) {
                if (taskList[i].length > 1) {
                    saveInTaskList = true;
                    break;
                }
            }
        }
        // An empty new instance is never inserted and is marked state 1; an empty existing one
        // becomes state 4 and is deleted.
        if (!saveInTaskList) {
            if (getDBstate() == 2) {
                Verify.assertTrue(true, "Bad state for UsedInTask update."); //$NON-NLS-1$
                setDBstate(1);
                return;
            }
            setDBstate(4);
        }
        switch (getDBstate()) {
            case 2:
                remoteInsert(s, null);
                break;
            case 3:
                remoteUpdate(s, null);
                break;
            case 4:
                remoteDelete(s);
                break;
        }
    }

    /**
     * Looks for a matching instance (i.e., with the same object ID and project ID
     * and version) in the database, and returns that instance (or null if no such
     * instance exists).
     *
     * @param projectId identifier of project
     * @param projectVersion project version
     * @param objectId identifer of object
     */
    public UsedInTask loadExisting(long projectId, int projectVersion, long objectId) throws ExtException {

        DBMetaData dbmd = Client.getDatabase().getMetaData();
        TableDef td = getTableDef();

        StringBuffer where = new StringBuffer("WHERE "); //$NON-NLS-1$
        where.append(td.projectId.getFullName(dbmd));
        where.append(" = "); //$NON-NLS-1$
        where.append(projectId);
        where.append(" AND "); //$NON-NLS-1$
        where.append(td.projectVersion.getFullName(dbmd));
        where.append(" = "); //$NON-NLS-1$
        where.append(projectVersion);
        where.append(" AND "); //$NON-NLS-1$
        where.append(td.objectId.getFullName(dbmd));
        where.append(" = "); //$NON-NLS-1$
        where.append(objectId);

        ServletConnection conn = beginRemoteSelect(Client.getSession(), Client.getDatabase(), this.getClass().getName(), where.toString(),
                null);
        ArrayList found = (ArrayList) getRemoteSelectList(conn);
        ArrayList errors = endRemoteSelect(conn);
        String errorMessages = ""; //$NON-NLS-1$
        for (int i = 0; i < errors.size(); i++) {
            DBError err = (DBError) errors.get(i);
            errorMessages += "\n" + err.formatMessage(); //$NON-NLS-1$
        }
        Verify.warnUnless(errors.isEmpty(), "SELECT warning(s) reported by server:" + errorMessages); //$NON-NLS-1$
        if (found.size() > 0) {
            // The key columns allow at most one match; more is reported but the first row is still
            // returned.
            Verify.assertTrue(found.size() == 1, "More that one XXXInTask returned"); //$NON-NLS-1$
            return (UsedInTask) found.get(0);
        } else
            return (null);
    }

    /**
     * Searches the "cachable" database table for assignment information that is
     * partially connected to an object that is being reassigned.
     *
     * @param db The database to search.
     * @param td The table definition so that the fields can be get at.
     * @param className Which class to create the objects as, when matching
     *           records are found.
     * @param nextObjectID Object id of the object that is to be reassigned.
     * @param objectID Object id of the object that needs to be reassigned to.
     * @return A collection of UsedInTask instances of the appropriate short
     *         name. The ProjectID and ProjectVersion will match.
     */
    static public Collection selectLinked(Database db, TableDef td, String className, long nextObjectID, long objectID)
            throws ExtException {

        DBMetaData dbmd = db.getMetaData();
        StringBuffer where = new StringBuffer("WHERE "); //$NON-NLS-1$
        where.append(td.objectId.getFullName(dbmd));
        where.append(" = "); //$NON-NLS-1$
        where.append(nextObjectID);
        where.append(" AND ((");//$NON-NLS-1$
        where.append(td.projectId.getFullName(dbmd));
        where.append("*16) + "); //$NON-NLS-1$
        where.append(td.projectVersion.getFullName(dbmd));
        where.append(" ) in "); //$NON-NLS-1$
        where.append("(select ((a."); //$NON-NLS-1$
        where.append(td.projectId.getName(dbmd));
        where.append("*16) + a."); //$NON-NLS-1$
        where.append(td.projectVersion.getName(dbmd));
        where.append(") from "); //$NON-NLS-1$
        where.append(TableDef.getQualifiedTableName(dbmd, td.getTableName()));
        where.append(" a, "); //$NON-NLS-1$
        where.append(TableDef.getQualifiedTableName(dbmd, td.getTableName()));
        where.append(" b WHERE "); //$NON-NLS-1$
        where.append("a."); //$NON-NLS-1$
        where.append(td.projectId.getName(dbmd));
        where.append(" = b."); //$NON-NLS-1$
        where.append(td.projectId.getName(dbmd));
        where.append(" AND "); //$NON-NLS-1$
        where.append("a."); //$NON-NLS-1$
        where.append(td.projectVersion.getName(dbmd));
        where.append(" = b."); //$NON-NLS-1$
        where.append(td.projectVersion.getName(dbmd));
        where.append(" AND "); //$NON-NLS-1$
        where.append("a."); //$NON-NLS-1$
        where.append(td.objectId.getName(dbmd));
        where.append(" = "); //$NON-NLS-1$
        where.append(nextObjectID);
        where.append(" AND "); //$NON-NLS-1$
        where.append("b."); //$NON-NLS-1$
        where.append(td.objectId.getName(dbmd));
        where.append(" = "); //$NON-NLS-1$
        where.append(objectID);
        where.append(" )  ORDER BY "); //$NON-NLS-1$
        where.append(td.objectId.getFullName(dbmd));
        where.append(", "); //$NON-NLS-1$
        where.append(td.projectId.getFullName(dbmd));
        where.append(", "); //$NON-NLS-1$
        where.append(td.projectVersion.getFullName(dbmd));

        ResultSet rs = null;
        ArrayList found = new ArrayList();
        try {
            PersistentObject po = (PersistentObject) Class.forName(className).newInstance();
            rs = po.select(db, where.toString(), null);
            while (rs.next()) {
                po = (PersistentObject) Class.forName(className).newInstance();
                po.loadFromResultSet(rs, db.getMetaData(), null);
                found.add(po);
            }
        } catch (Exception ex) {
            // Any failure yields null rather than a partial list; the caller's iterator call then
            // throws and is reported by its catch.
            found = null;
            ErrorProcessing.report(ex);
        } finally {
            try {
                PersistentObject.close(rs);
            } catch (Exception e) {
                ErrorProcessing.report(e);
            }
        }
        return (found);
    }

    /**
     * Combines the assignment information from a source and destination and changes
     * all references of the source into references of the destination.
     *
     * @param db The database to be changed.
     * @param sesData The session data.
     * @param td The table definition of the assignment table to be combined.
     * @param className The name of the class to be used so that that instances can
     *           be created.
     * @param nextObjectID Object id of the object that is to be replaced by the
     *           other id. All occurances of references to this object in records
     *           of type given by the table def will be replaced by references to
     *           the object with id objectID.
     * @param objectID See nextObjectID.
     */
    static public void reassignObjectId(Database db, SessionData sesData, TableDef td, String className,
                                        long nextObjectID, long objectID) throws ExtException {

        try {
            Collection from = selectLinked(db, td, className, nextObjectID, objectID);
            Collection to = selectLinked(db, td, className, objectID, nextObjectID);
            Iterator fromIter = from.iterator();
            Iterator toIter = to.iterator();
            // Records linked to both IDs are merged into the objectID record and the other
            // deleted; remaining nextObjectID rows are then simply renamed by the UPDATE.
            while (fromIter.hasNext()) {
                UsedInTask fromObj = (UsedInTask) fromIter.next();
                UsedInTask toObj = (UsedInTask) toIter.next();
                // A mismatched pair stops the whole reassignment, including the final UPDATE.
                if ((fromObj.projectId != toObj.projectId) || (fromObj.projectVersion != toObj.projectVersion)) {
                    Verify.warnUnless(false, "From and to matching records returned inconsistent results."); //$NON-NLS-1$
                    return;
                }
                toObj.mergeFrom(fromObj);
                toObj.update(db, sesData, null, false);
                fromObj.delete(db, sesData, false);
            }
            DBMetaData dbmd = db.getMetaData();
            String updStmt = "UPDATE " + TableDef.getQualifiedTableName(dbmd, td.getTableName()) + " SET " //$NON-NLS-1$ //$NON-NLS-2$
                    + td.objectId.getName(dbmd) + " = " + Long.toString(objectID) + " WHERE " //$NON-NLS-1$ //$NON-NLS-2$
                    + td.objectId.getFullName(dbmd) + " = " + Long.toString(nextObjectID); //$NON-NLS-1$
            executeStatement(db, sesData, updStmt);
        } catch (Throwable t) {
            throw new ExtException(t, "Problems trying to change ObjID in " + td.getTableName() + " from " //$NON-NLS-1$ //$NON-NLS-2$
                    + nextObjectID + " to " + objectID); //$NON-NLS-1$
        }
    }

    /* ******************************************************************** */
    /*
     * Adding a task to the data structures. - objects contains a "LinkedList" -
     * each entry is an "Object" with a WorkPackage ID and a set. - the set is
     * those tasks of the current work package.
     */

    class WPEntry {
        public long workPackageId;
        public Collection objectIds;

        public WPEntry(long workPackage) {
            workPackageId = workPackage;
            objectIds = new HashSet();
        }
    }
    private Map cache = new HashMap();

    /**
     * Adds the cached task entries of this instance and of the given one under
     * this instance's object ID and rebuilds the task list from them.
     *
     * @param other The instance whose entries are merged into this one.
     */
    public void mergeFrom(UsedInTask other) {
        // Both lists are merged through the per-object sets, so a task ID appearing in both is
        // kept once per work package.
        for (int i = 0; i < taskList.length; i++) {
            for (int j = 1; j < taskList[i].length; j++)
                addObject(objectId, taskList[i][0], taskList[i][j]);
        }
        for (int i = 0; i < other.taskList.length; i++) {
            for (int j = 1; j < other.taskList[i].length; j++)
                addObject(objectId, other.taskList[i][0], other.taskList[i][j]);
        }
        taskList = takeEntries(new Long(objectId));
    }

    /**
     * Deletes the entries from the database and writes to the database the values
     * saved in cache.
     *
     * @param project The project that is being changed.
     */
    public void replaceForProject(Project project, Database db, SessionData sesData) throws ExtException {

        deleteForProject(db, sesData, project, true);
        // Old rows for this project version are removed first so insertEntries can insert without
        // key clashes.
        insertEntries(project.getInternalId(), project.getVersion(), db, sesData);
    }

    /**
     * Writes the values to the database in the passed version. Although the version
     * and project are probably the same, this is not necessarily the case.
     *
     * @param projectID the ID of the project that you're in.
     * @param projectVersion the version of the project.
     */
    public void insertEntries(long projectID, int projectVersion, Database db, SessionData sesData)
            throws ExtException {
        long answerId;
        int ret;
        for (Iterator iter = cache.keySet().iterator(); iter.hasNext();) {
            answerId = ((Long) iter.next()).longValue();
            // Each cached object ID becomes one row; any insert count other than one aborts with
            // an exception.
            setFields(answerId, projectID, projectVersion, takeEntries(new Long(answerId)));

            // now insert it
            ret = insert(db, sesData, null, null);
            if (ret != 1) {
                throw new ExtException("Update failure... should have inserted exactly one record"); //$NON-NLS-1$
            }
        }
        cache.clear();
    }

    /**
     * Converts the collection into an array of array.
     *
     * @param objectID The Object ID, which in a UsedXXX is a resource or role ID.
     * @return The array built from the cached entries, or null
     */
    private long[][] takeEntries(Object objectID) {
        // Entries are cleared after conversion, so a second call for the same ID yields an empty
        // array; an ID never added yields null.
        LinkedList objectStuff = (LinkedList) cache.get(objectID);
        if (objectStuff == null) {
            Verify.assertTrue(false, "Trying to process empty UsedInTask");//$NON-NLS-1$
            return (null);
        }

        long[][] retArray = new long[objectStuff.size()][];
        int i = 0;
        for (Iterator packageIter = objectStuff.iterator(); packageIter.hasNext(); i++) {
            WPEntry entry = (WPEntry) packageIter.next();
            // Each row is the work package ID followed by its tasks, e.g. package 7 with tasks 11
            // and 12 gives {7, 11, 12}; task order follows the set, not insertion.
            retArray[i] = new long[entry.objectIds.size() + 1];
            int j = 0;
            retArray[i][j++] = entry.workPackageId;

            for (Iterator taskIter = entry.objectIds.iterator(); taskIter.hasNext(); j++) {
                retArray[i][j] = ((Long) taskIter.next()).longValue();
            }
        }
        objectStuff.clear();
        return (retArray);
    }

    /**
     * Adds a resource/role/timesheet conv-to-task assignment to the local collection
     * within the instance (NOT to the database).
     *
     * @param objID the resource, role we are processing.
     * @param wpID the WP that the objectID is linked to.
     * @param taskID the task that is to be added.
     */
    public void addObject(long objID, long wpID, long taskID) {
        // first get the cache
        Long key = new Long(objID);
        LinkedList objectStuff = (LinkedList) cache.get(key);
        if (objectStuff == null) {
            // make up the root object.
            objectStuff = new LinkedList();
            cache.put(key, objectStuff);
        }

        // now look for the workpackage
        Object obj = null;
        if (!objectStuff.isEmpty()) {
            Iterator iter = objectStuff.iterator();
            WPEntry entry;
            while (obj == null && iter.hasNext()) {
                entry = (WPEntry) iter.next();
                if (entry.workPackageId == wpID)
                    obj = entry;
            }
        }

        // create it if you have to
        if (obj == null) {
            obj = new WPEntry(wpID);
            // New work packages go to the front of the list, so takeEntries emits them in reverse
            // order of first use.
            objectStuff.addFirst(obj);
        }

        // now add the object to this set.
        ((WPEntry) obj).objectIds.add(new Long(taskID));
    }

    /**
     * Removes a resource/role/timesheet conv-to-task assignment from the local
     * collection within the instance (NOT to the database).
     *
     * @param objID the resource/role/timesheet conv we are processing.
     * @param wpID the workpackage reference.
     * @param taskID the task id that is being deleted.
     */
    public void removeObject(long objID, long wpID, long taskID) {
        // first get the cache
        Long key = new Long(objID);
        LinkedList objectStuff = (LinkedList) cache.get(key);
        if (objectStuff == null) {
            Verify.assertTrue(false, "Couldn't remove object (wpid) from XXXXInTask" + objID);//$NON-NLS-1$
            return;
        }

        // now look for the workpackage
        Object obj = null;
        if (!objectStuff.isEmpty()) {
            Iterator iter = objectStuff.iterator();
            WPEntry entry;
            while (obj == null && iter.hasNext()) {
                entry = (WPEntry) iter.next();
                if (entry.workPackageId == wpID)
                    obj = entry;
            }
        }
        if (obj == null) {
            Verify.assertTrue(false, "Couldn't remove object from XXXXInTask. Could not find workpackage: " + wpID);//$NON-NLS-1$
            return;
        }

        // A work package emptied by removals stays in the list and is written out as a row holding
        // only its package ID.
        boolean removed = ((WPEntry) obj).objectIds.remove(new Long(taskID));
        if (!removed) {
            Verify.assertTrue(false, "Couldn't remove object from XXXXInTask. Couldn't find existing entry. obj = " + objID //$NON-NLS-1$
                    + " Task = " + taskID);//$NON-NLS-1$
        }
    }
}
