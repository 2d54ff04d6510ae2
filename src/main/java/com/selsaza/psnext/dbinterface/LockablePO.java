/*
 * Represents a database row that can be locked, carrying only its primary-key values, its internal
 * lock value and labels for display. The constructor scans a TableDef for primary-key columns and
 * an InternalLock column. processColumns then passes those values through PersistentObject's
 * per-column processing for whichever ProcessColControl mode is active, and in read modes it
 * derives display and group names. The Externalizable methods write and read the same fields in a
 * fixed order, with an int 0 at each class level. Nested subclasses add a person id, project
 * unlocking against rescue records, and person lock links.
 */
package com.selsaza.psnext.dbinterface;

import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.UnitGroupTable;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.RescueProject;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Log;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * <p>
 * LockablePO is used to support objects that might be locked or unlocked.
 * <p>
 */

public class LockablePO extends PersistentObject implements Externalizable {
	

    private static Log log = Log.getLoggerFor(PersistentObject.class);
    public static final long serialVersionUID = -6214385948310131462L;
    /**
     * Loaded once when the class initializes; its "All" entry replaces the group name for
     * unit-group and setup tables.
     */
    public static ResourceBundle messages;

    static {
        messages = ExtResourceBundle.forBaseName("dbinterface.LockablePO");
    }

    /**
     * Holds one PrimaryPair per primary-key column, in the order columnIterator yields them;
     * processColumns handles the key values in that same order.
     */
    private ArrayList primaryPairs = new ArrayList();
    private TableDef table;
    private String displayName;
    private String groupName;
    /**
     * Holds the column whose unquoted name equals InternalLock, ignoring case; if several match,
     * the last one wins, and it stays null when none does.
     */
    private ColDef internalLockColumn = null;
    /**
     * Found by table name in UserProcessor.tableDefs. It is not serialized, so an object read from
     * a stream has it null and processColumns skips the group step.
     */
    private ColDef userColumn = null;
    /**
     * Changed only by setLocked and readExternal; processColumns never touches it.
     */
    private boolean locked = false;

    public LockablePO() {
    }

    /**
     * Needs a non-null TableDef. The no-argument constructor, used for deserialization, leaves the
     * table null and the key list empty.
     */
    public LockablePO(TableDef td) {
        table = td;
        Iterator i = td.columnIterator();
        while (i.hasNext()) {
            ColDef col = (ColDef) i.next();
            if (col.isPrimaryKey()) {
                primaryPairs.add(new PrimaryPair(col));
            }
            if (col.getUnquotedName().equalsIgnoreCase("InternalLock")) {
                internalLockColumn = col;
            }
        }

        // get display name
        displayName = (String) UserProcessor.typeLabels.get(td.getTableName());
        // get group name
        userColumn = (ColDef) UserProcessor.tableDefs.get(td.getTableName());
        // Unit-group tables with no user column get the localized "All" as their group name; other
        // tables with no user column keep groupName null.
        if (userColumn == null && td instanceof UnitGroupTable)
            groupName = messages.getString("All");
    }

    /**
     * Pairs a primary-key ColDef with its current value. The value is null until it is set or
     * read, and processPrimaryPair expects it boxed in the type that matches the column's data
     * type.
     */
    public static class PrimaryPair implements Externalizable {
        public static final long serialVersionUID = 7897487350330814716L;
        public ColDef colDef = null;
        public Object value = null;

        public PrimaryPair() {
        }

        public PrimaryPair(ColDef col) {
            colDef = col;
        }

        /**
         * Writes an int 0, then the column and the value; readExternal must consume them in the
         * same order.
         */
        public void writeExternal(ObjectOutput stream) throws IOException {
            stream.writeInt(0);
            stream.writeObject(colDef);
            stream.writeObject(value);
        }

        public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
            stream.readInt();
            colDef = (ColDef) stream.readObject();
            value = stream.readObject();
        }

        public ColDef getColDef() {
            return colDef;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object o) {
            value = o;
        }
    }

    /**
     * Mirrors writeExternal field for field: superclass data, the skipped int, key pairs, table
     * name, display and group names, lock column, then the locked flag. Only the table's name is
     * stored, and the TableDef is looked up again with DBSchema.findTableDef.
     */
    public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
        super.readExternal(stream);
        stream.readInt();
        primaryPairs = (ArrayList) stream.readObject();
        table = DBSchema.findTableDef((String) stream.readObject());
        displayName = (String) stream.readObject();
        groupName = (String) stream.readObject();
        internalLockColumn = (ColDef) stream.readObject();
        locked = stream.readBoolean();
    }

    public void writeExternal(ObjectOutput stream) throws IOException {
        super.writeExternal(stream);
        stream.writeInt(0);
        stream.writeObject(primaryPairs);
        stream.writeObject(table == null ? "" : table.getTableName());
        stream.writeObject(displayName);
        stream.writeObject(groupName);
        stream.writeObject(internalLockColumn);
        stream.writeBoolean(locked);
    }

    // implementation of PersistentObject abstract methods
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {

        // [primary pairs]
        Iterator i = primaryPairs.iterator();
        // Key columns go first, in constructor order. The sequence of processColumn calls must be
        // the same when writing and when reading a stream.
        while (i.hasNext()) {
            PrimaryPair pair = (PrimaryPair) i.next();
            processPrimaryPair(control, pair);
        }

        // [lock]
        long lock = processColumn(control, internalLockColumn, getInternalLock(), false);
        // Stored back in every mode; in read modes this is how the lock value loaded from the
        // database or stream reaches the object.
        setInternalLock(lock);

        // [user]
        if (userColumn != null) {
            // Runs only when a user column exists, and its result replaces groupName in every
            // mode.
            groupName = processColumn(control, userColumn, groupName, true);
            // if setup type object, plus group name
            if (control.isReadOperation() && table != null && table instanceof SetUpTableDef) {
                // For setup tables the label is looked up under "SetUp." plus the group just read,
                // so group Calendar gives the key SetUp.Calendar; the group is then shown as the
                // localized "All".
                displayName = (String) UserProcessor.typeLabels.get("SetUp." + groupName);
                groupName = messages.getString("All");
            }

        }

        // On reads of project rows, the key whose ColDef is the very ProjectTableDef.versionCol
        // object is passed to Project.versionName and appended in parentheses, so display name P
        // with version v becomes P(name of v).
        if (control.isReadOperation() && table instanceof ProjectTableDef) {
            // if project type object, plus version name
            i = primaryPairs.iterator();
            while (i.hasNext()) {
                PrimaryPair pair = (PrimaryPair) i.next();
                if (pair.getColDef() == ProjectTableDef.versionCol) {
                    displayName += "(" + Project.versionName(((Integer) pair.getValue()).intValue()) + ")";
                }
            }
        }

        // Adds the same version suffix for work-package rows, matching the key by identity against
        // WorkPackageTableDef.versionColumn.
        if (control.isReadOperation() && table instanceof WorkPackageTableDef) {

            // if workpackage type object, plus version name
            i = primaryPairs.iterator();
            while (i.hasNext()) {
                PrimaryPair pair = (PrimaryPair) i.next();
                if (pair.getColDef() == WorkPackageTableDef.versionColumn) {
                    displayName += "(" + Project.versionName(((Integer) pair.getValue()).intValue()) + ")";
                }
            }
        }

    }

    // helper method for processing primary key values
    private void processPrimaryPair(ProcessColControl control, PrimaryPair pair) throws DBInterfaceException {
        // determine data type
        Object obj = pair.value;
        ColDef col = pair.colDef;

        // Dispatches on the column's JDBC type code so that processColumn is called with the
        // matching primitive or object overload. Null numbers become 0 and a null boolean becomes
        // false before the call.
        switch (col.getDataType()) {
            case Types.VARCHAR: {
                String value = (String) obj;
                // handle case where value passed in may
                // be too long for field
                if ((control.mode == ProcessColControl.DO_INSERT) || (control.mode == ProcessColControl.DO_UPDATE)
                        || (control.mode == ProcessColControl.WRITE_TO_STREAM)) {
                    // On insert, update and stream writes, a string longer than the column is cut
                    // to the column length, so 12 characters going into a 10-character column keep
                    // only the first 10.
                    if (value.length() > col.getColLength()) {
                        value = value.substring(0, col.getColLength());
                    }
                }
                // process column
                String value2 = processColumn(control, col, value, true);
                // Results are stored back only in the two read modes; in every other mode the pair
                // keeps its original value, not the truncated one.
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = value2;
                }
                break;
            }
            case Types.INTEGER: {
                int value = (obj == null) ? 0 : ((Integer) obj).intValue();
                int value2 = processColumn(control, col, value, true);
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = new Integer(value2);
                }
                break;
            }
            case Types.DOUBLE: {
                double value = (obj == null) ? 0 : ((Double) obj).doubleValue();
                double value2 = processColumn(control, col, value, true);
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = new Double(value2);
                }
                break;
            }
            // Type code 1 is handled as a boolean column.
            case 1: {
                boolean value = (obj == null) ? false : ((Boolean) obj).booleanValue();
                boolean value2 = processColumn(control, col, value, true);
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = new Boolean(value2);
                }
                break;
            }
            // Type code 3 is handled as a long column.
            case 3: {
                long value = (obj == null) ? 0L : ((Long) obj).longValue();
                long value2 = processColumn(control, col, value, true);
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = new Long(value2);
                }
                break;
            }
            // Timestamp and date keys share the Date overload, and their value is passed as it is,
            // with no default for null.
            case Types.TIMESTAMP:
            case Types.DATE: {
                Date value = processColumn(control, col, (Date) obj, true);
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = value;
                }
                break;
            }
            // Any other type goes through the Object overload.
            default: {
                Object value = processColumn(control, col, obj, true);
                if ((control.mode == ProcessColControl.READ_FROM_STREAM) || (control.mode == ProcessColControl.DO_SELECT)) {
                    pair.value = value;
                }
                break;
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String string) {
        displayName = string;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String string) {
        groupName = string;
    }

    /**
     * Returns the live list, not a copy, so callers' changes affect what processColumns handles.
     */
    public ArrayList getPrimaryPairs() {
        return primaryPairs;
    }

    public TableDef getTable() {
        return table;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean b) {
        locked = b;
    }

    // extend LockablePO to add column - primary person id
    public static class PersonIDHolder extends LockablePO implements Externalizable {

        public long personId = 0;
        public ColDef personColumn = null;

        public PersonIDHolder() {
        }

        /**
         * Picks the person column by table type; a later match overrides an earlier one, and for
         * any other table it stays null.
         */
        public PersonIDHolder(TableDef td) {
            super(td);

            if (td instanceof BaseLaborResourceTable) {
                personColumn = BaseLaborResourceTable.personIdColumn;
            }
            if (td instanceof PersonalResDataTable) {
                personColumn = PersonalResDataTable.personIdCol;
            }
            if (td instanceof UserTable) {
                personColumn = UserTable.personIdColumn;
            }
        }

        public long getPersonId() {
            return personId;
        }

        /**
         * The person id is processed after all LockablePO columns, and its returned value always
         * replaces personId.
         */
        public void processColumns(ProcessColControl control) throws DBInterfaceException {
            super.processColumns(control);
            personId = processColumn(control, personColumn, personId, true);
        }

        /**
         * Reads the superclass fields first, then its own int 0, column and id, matching
         * writeExternal.
         */
        public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
            super.readExternal(stream);
            stream.readInt();
            personColumn = (ColDef) stream.readObject();
            personId = stream.readLong();
        }

        public void writeExternal(ObjectOutput stream) throws IOException {
            super.writeExternal(stream);
            stream.writeInt(0);
            stream.writeObject(personColumn);
            stream.writeLong(personId);
        }

    }

    /**
     * Keeps the internal lock in its own lockValue field through the overridden accessors, and
     * checks rescue records before saving with a zero lock.
     */
    public static class LockableProject extends LockablePO {
        public static final long serialVersionUID = 460135038236563846L;
        public long lockValue = 0;

        public LockableProject() {
        }

        public LockableProject(TableDef td) {
            super(td);
        }

        @Override
        public long getInternalLock() {
            return lockValue;
        }

        @Override
        public void setInternalLock(long l) {
            lockValue = l;
        }

        /**
         * A lock of 0 means the row is being saved unlocked. Before delegating to
         * PersistentObject.update, the method reads the project id and version from the key pairs,
         * deletes that version's rescue records in every state except 3, and, if a state-3 record
         * with a stored project object remains, raises the lock to Long.MAX_VALUE - 1 so the saved
         * row stays locked. A key that is absent leaves its -99 default in the SQL.
         */
        public int update(Database db, SessionData data, List errorMessage, boolean doWait) throws DBInterfaceException {
            if (getInternalLock() == 0) {
                long id = -99;
                int version = -99;
                Iterator i = getPrimaryPairs().iterator();
                while (i.hasNext()) {
                    PrimaryPair pair = (PrimaryPair) i.next();
                    String name = pair.getColDef().getUnquotedName();
                    // Keys are matched by unquoted column name, not by identity; the id value must
                    // be a Long and the version an Integer.
                    if (name.equals(ProjectTableDef.internalIdCol.getUnquotedName())) {
                        id = ((Long) pair.getValue()).longValue();
                    } else if (name.equals(ProjectTableDef.versionCol.getUnquotedName()))
                        version = ((Integer) pair.getValue()).intValue();
                }
                DBMetaData meta = db.getMetaData();
                try {
                    // delete the rescue records of this project version whose state is not 3
                    String where = "WHERE " + RescueProject.Table.internalIdColumn.getFullName(meta) + " = " + id + " AND "
                                    + RescueProject.Table.versionColumn.getFullName(meta) + " = " + version + " AND "
                                    + RescueProject.Table.stateColumn.getFullName(meta) + " != " + 3;
                    // Deleting first leaves only state-3 records, so the count below sees just
                    // those that hold a stored project.
                    new RescueProject().deleteRecordsFromMyTable(db, data, where);

                    // if a rescue record with a stored project in state 3 remains, keep the project locked
                    where = "WHERE " + RescueProject.Table.internalIdColumn.getFullName(meta) + " = " + id + " AND "
                                    + RescueProject.Table.versionColumn.getFullName(meta) + " = " + version + " AND "
                                    + RescueProject.Table.projectObjColumn.getFullName(meta) + " IS NOT NULL" + " AND "
                                    + RescueProject.Table.stateColumn.getFullName(meta) + " = " + 3;

                    if (PersistentObject.getCount(db, new RescueProject(), where) >= 1) {
                        setInternalLock(Long.MAX_VALUE - 1);
                    }
                } catch (SQLException e) {
                    // A SQL failure aborts before super.update, so the row is not written.
                    throw new DBInterfaceException(e, "Problem unlocking project");
                }

            }
            // Runs for every lock value; the rescue checks above come before it only when the lock
            // was 0.
            return super.update(db, data, errorMessage, doWait);
        }
    }

    /**
     * Adds a lock id, active and pending flags, and parent, child and sibling links to other
     * lockable objects. It does not override processColumns, so these pass only through the stream
     * methods.
     */
    public static class LockablePerson extends LockablePO implements Externalizable {
        public long lockId = 0;
        public boolean active = false;
        public boolean pending = false;

        public LockablePO lockParent = null;
        public LockablePO lockChild = null;
        public LockablePO lockSibling = null;

        public LockablePerson() {
        }

        public LockablePerson(TableDef td) {
            super(td);
        }

        public long getLockId() {
            return lockId;
        }

        public void setLockId(long l) {
            lockId = l;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isPending() {
            return pending;
        }

        public void setActive(boolean b) {
            active = b;
        }

        public void setPending(boolean b) {
            pending = b;
        }

        public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
            super.readExternal(stream);
            stream.readInt();
            lockId = stream.readLong();
            active = stream.readBoolean();
            pending = stream.readBoolean();
            lockParent = (LockablePO) stream.readObject();
            lockChild = (LockablePO) stream.readObject();
            lockSibling = (LockablePO) stream.readObject();
        }

        public void writeExternal(ObjectOutput stream) throws IOException {
            super.writeExternal(stream);
            stream.writeInt(0);
            stream.writeLong(lockId);
            stream.writeBoolean(active);
            stream.writeBoolean(pending);
            // Writing the links serializes the linked objects too. Java serialization writes a
            // shared object once per stream and restores references to it, so cycles among the
            // links survive the round trip.
            stream.writeObject(lockParent);
            stream.writeObject(lockChild);
            stream.writeObject(lockSibling);
        }

        public LockablePO getLockParent() {
            return lockParent;
        }

        public void setLockParent(LockablePO hierarchyLock) {
            lockParent = hierarchyLock;
        }

        public LockablePO getLockSibling() {
            return lockSibling;
        }

        public void setLockSibling(LockablePO hierarchyLock) {
            lockSibling = hierarchyLock;
        }

        public LockablePO getLockChild() {
            return lockChild;
        }

        public void setLockChild(LockablePO hierarchyLockable) {
            lockChild = hierarchyLockable;
        }
    }
}
