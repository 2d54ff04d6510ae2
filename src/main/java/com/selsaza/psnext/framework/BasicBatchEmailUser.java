package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>Extends BasicEmailUser with the personal resource data of the user,
 * from which the work schedule of the user is taken.</p>
 */
public class BasicBatchEmailUser extends BasicEmailUser {

    private static Log log4 = Log.getLoggerFor(BasicBatchEmailUser.class);

    public static final long	serialVersionUID = 1L;

    public PersonalResData personalResData;

    /**
     * Sets the sandbox of this user.
     * @param sandbox the sandbox.
     */
    @Override
    public void setSandbox(Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    /**
     * Returns the sandbox of this user.
     * @return the sandbox, may be null.
     */
    @Override
    public Sandbox getSandbox() {
        return sandbox;
    }

    private PersonalResData getPersonalResData() {
        return this.personalResData;
    }

    public boolean hasPersonalResData() {
        return (this.personalResData != null);
    }

    /**
     * Whether batch e-mails can reach this user: an address of the user is selected (or the
     * sandbox's e-mail setup overrides the user's choice) and filled in.
     */
    public boolean isEmailEnabled() {
        GlobalUserEmailOptions options = getEmailOptions();
        if (options == null) {
            return false;
        }
        Sandbox sb = getSandbox();
        boolean override = sb != null && sb.getEmailSetup() != null && sb.getEmailSetup().overrideUserOptions();
        return options.hasAvailableEmail(override);
    }
    
    /**
     * Returns the base schedule of the personal resource data if there is one,
     * else the sandbox's default schedule, else a new default schedule.
     */
    public WorkSchedule getWorkSchedule() {
        // The order of precedence is the personal base schedule, then the sandbox default, then a
        // new schedule named "default" in a plain time zone. This means a schedule is always
        // returned.
        if (this.personalResData != null) {
            return this.personalResData.getBaseSchedule();
        }

        if (this.sandbox != null) {
            return this.sandbox.getDefaultWorkSchedule();
        }

        return new WorkSchedule(new PlainTimeZone(),"default");
    }
    
    /**
     * <p>This method is used by the serialization engine that uses the java.io.Externalizable interface.</p>
     *
     * @param out the output to write to.
     * @throws IOException if an error occurs during serializing.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {

        // The write order must match readExternal exactly: the superclass state first, then the
        // reserved int, then the personal data, which may be null.
        super.writeExternal(out);

        // reserved int, read back and ignored by readExternal
        out.writeInt(0);
        out.writeObject(this.personalResData);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException  {

        super.readExternal(in);

        in.readInt(); // reserved int written by writeExternal
        this.personalResData = (PersonalResData) in.readObject();
    }

    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        super.processColumns(pc);
        this.personalResData = (PersonalResData) processColumn(pc, PersonalResDataTable.personalResDataObjCol,
                    this.personalResData, true);
    }

    /**
     * <p>A utility method for loading a set of BasicBatchEmailUser.</p>
     *
     * @param db (Database) If supplied, this method will use direct sql access,
     *            else, server remoting (psservlet API) will be used.
     * @param sb (Sandbox) Sandbox set on each loaded user.
     * @param ll (LinkedNodeList) A target to receive the collection of BasicBatchEmailUser.
     * @param condition If supplied, will be appended to the query after WHERE or AND.
     * @throws Throwable if loading fails
     */
    public static void loadUsers(Database db, Sandbox sb, LinkedNodeList ll, String condition)
            throws Throwable {
        Collection tables = null;
        String join = null;
        // For direct SQL, the joins are spliced into the query and the extra condition follows
        // WHERE. For the remote path, the join is written as WHERE equalities, so the condition is
        // appended with AND.
        String where = " WHERE ";
        if (db != null) {
            DBMetaData metaData = db.getMetaData();
            tables = new ArrayList();
            tables.add(UserTable.personIdColumn.getUnquotedTableName());
            tables.add(PersonalResDataTable.personIdCol.getUnquotedTableName());
            
            join = " INNER JOIN " + db.getTableNameFor(metaData,UserTable.personIdColumn) + " ON " +
                    UserTable.personIdColumn.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData);
            // A left outer join keeps users who have no personal resource data. Their
            // personalResData stays null.
            join += " LEFT OUTER JOIN " + db.getTableNameFor(metaData,PersonalResDataTable.personIdCol) + " ON " +
                    UserTable.personIdColumn.getFullName(metaData) + " = " +
                    PersonalResDataTable.personIdCol.getFullName(metaData);

        } else {
            DBMetaData metaData = Client.getDatabase().getMetaData();
            
            join    = "WHERE " +
                    UserTable.personIdColumn.getFullName(metaData) +
                    " = " + PersonTable.internalId.getFullName(metaData);
            // The remote path uses an equality here in place of the left outer join, so it only
            // matches users who have personal resource data.
            join +=  " AND " +
                    UserTable.personIdColumn.getFullName(metaData) +
                    " = " + PersonalResDataTable.personIdCol.getFullName(metaData);
            where = " AND ";
        }

        // The condition is appended as raw SQL text.
        if (condition != null) {
            join += where + condition;
        }

        List parameters = null;

        if (db != null) {
            ResultSet rs = null;
            try {
            	// The schedules are loaded once, before reading any rows. Each user's personal
            	// data then has its schedules attached from this shared list.
            	Sandbox.PersistentWorkScheduleList workSchedules = new Sandbox.PersistentWorkScheduleList();
            	workSchedules.load(db);
                rs = (new BasicBatchEmailUser()).select(db, join, parameters, tables);
                while (rs.next()) {
                    BasicBatchEmailUser user = new BasicBatchEmailUser();
                    user.loadFromResultSet(rs, db.getMetaData(), null);
                    user.setSandbox(sb);
                    if (user.getPersonalResData() != null) {
                        user.getPersonalResData().applyWorkSchedules(workSchedules.getList());
                    }
                    ll.add(user);
                }

            } catch (Throwable ex) {
                // Every failure, including a failure while reading rows, is rethrown wrapped. The
                // result set is closed in every case. Users added to ll before the failure remain
                // in it.
                throw ExtException.wrap(ex, "framework.BasicBatchEmailUser.loadBasicBatchEmailUsers()");
            } finally {
                PersistentObject.close(rs);
            }
        } else {
            // Throws an exception if an error has been detected.
            try {
                SessionData cl = Client.getSessionData();

                ServletConnection sc = PersistentObject.beginRemoteSelect(cl,
                        Client.getDatabase(), "com.selsaza.psnext.framework.BasicBatchEmailUser", join, parameters);

                Collection remoteUsers = PersistentObject.getRemoteSelectList(sc);
                for (Object o : remoteUsers) {
                    ((BasicBatchEmailUser) o).setSandbox(sb);
                }
                ll.addAll(remoteUsers);
                // Errors reported by the remote select are passed to the message reporter and are
                // not thrown. The sandbox is set on each user loaded by this path.
                ErrorProcessing.reportMessage(ServletError.errListToString(PersistentObject.endRemoteSelect(sc), true, true));
            } catch (Throwable ex) {
                throw ExtException.wrap(ex, "BasicBatchEmailUser.loadBasicBatchEmailUsers()");
            }
        }

    }

}
