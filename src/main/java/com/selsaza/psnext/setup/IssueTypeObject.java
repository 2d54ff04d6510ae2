package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.Iterator;

/**
 * IssueTypeObject - the set-up record holding the issue and document types of the collaboration
 * set-up, with the icon settings used to show issues.
 */
public class IssueTypeObject extends PersistentObject implements Externalizable
{
    public static final long serialVersionUID = 4408734219012256331L;

    /** value of the set-up type column for this record */
    public static final String TYPE_ID = "IssueTypes";

    /** internal lock time stamp */
    public long lockStamp;

    /** the issue types (IssueType) */
    public LinkedNodeList issueTypes;
    /** the document types (DocumentType) */
    public LinkedNodeList documentTypes;
    /** the reference types of earlier versions */
    public LinkedNodeList referenceTypes;
    /** the highest type id given out by earlier versions */
    public long legacyVersion;

    private boolean customIcons = false;
    private String iconName = null;

    public IssueTypeObject()
    {
        reset();
    }

    /**
     * Back to the default state: no types and the built-in icons.
     */
    public void reset()
    {
        issueTypes = null;
        documentTypes = null;
        referenceTypes = null;
        legacyVersion = 0L;
        customIcons = false;
        iconName = null;
    }

    public void copyFrom(IssueTypeObject other)
    {
        issueTypes = other.issueTypes;
        documentTypes = other.documentTypes;
        referenceTypes = other.referenceTypes;
        legacyVersion = other.legacyVersion;
        customIcons = other.customIcons;
        iconName = other.iconName;
    }

    /**
     * Takes the settings of another object (read from a configuration file): its icon settings,
     * and its types, each replacing a type of the same name.
     */
    public void mergeFrom(IssueTypeObject other)
    {
        if (other == null)
            return;
        customIcons = other.customIcons;
        iconName = other.iconName;
        issueTypes = mergeList(issueTypes, other.issueTypes);
        documentTypes = mergeList(documentTypes, other.documentTypes);
        if (other.legacyVersion > legacyVersion)
            legacyVersion = other.legacyVersion;
    }

    private static LinkedNodeList mergeList(LinkedNodeList into, LinkedNodeList from)
    {
        if (from == null)
            return into;
        if (into == null)
            into = new LinkedNodeList();
        for (Iterator it = from.iterator(); it.hasNext();)
        {
            Object item = it.next();
            for (Iterator old = into.iterator(); old.hasNext();)
            {
                if (old.next().toString().equals(item.toString()))
                    old.remove();
            }
            into.add(item);
        }
        return into;
    }

    /**
     * Fills the type lists from the types held by the sandbox.
     */
    public void loadLists(Sandbox sb)
    {
        issueTypes = new LinkedNodeList();
        issueTypes.addAll(sb.getTypes(17));
        documentTypes = new LinkedNodeList();
        documentTypes.addAll(sb.getTypes(22));
    }

    /**
     * @return the issue type ids as an SQL list "(1,2,3)", or null when there are no issue types
     */
    public String buildIdList()
    {
        if (issueTypes == null || issueTypes.isEmpty())
            return null;
        StringBuilder buf = new StringBuilder("(");
        for (Iterator it = issueTypes.iterator(); it.hasNext();)
        {
            buf.append(((IssueType) it.next()).getTypeId());
            if (it.hasNext())
                buf.append(',');
        }
        return buf.append(')').toString();
    }

    /**
     * @return the name of the issue type with this id, or "" when there is none
     */
    public String getTypeName(long typeId)
    {
        if (issueTypes != null)
        {
            for (Iterator it = issueTypes.iterator(); it.hasNext();)
            {
                IssueType type = (IssueType) it.next();
                if (type.getTypeId() == typeId)
                    return type.getName();
            }
        }
        return "";
    }

    public boolean getCustomIcons()
    {
        return customIcons;
    }

    public void setCustomIcons(boolean custom)
    {
        customIcons = custom;
    }

    public String getIconName()
    {
        return iconName;
    }

    public void setIconName(String name)
    {
        iconName = name;
    }

    @Override
    public long getInternalLock()
    {
        return lockStamp;
    }

    @Override
    public void setInternalLock(long b)
    {
        lockStamp = b;
    }

    /**
     * Saves the object; clearLock clears the lock value first.
     */
    public void save(boolean clearLock)
    {
        if (clearLock)
            setInternalLock(0);
        if (getDBstate() != 2)
            setDBstate(3);
        new POSaver(this).save();
    }

    @Override
    public void writeExternal(ObjectOutput s) throws IOException
    {
        s.writeInt(1);
        s.writeLong(lockStamp);
        s.writeObject(issueTypes);
        s.writeObject(documentTypes);
        s.writeObject(referenceTypes);
        s.writeLong(legacyVersion);
        s.writeBoolean(customIcons);
        s.writeObject(iconName);
    }

    @Override
    public void readExternal(ObjectInput s) throws IOException, ClassNotFoundException
    {
        s.readInt();
        lockStamp = s.readLong();
        issueTypes = (LinkedNodeList) s.readObject();
        documentTypes = (LinkedNodeList) s.readObject();
        referenceTypes = (LinkedNodeList) s.readObject();
        legacyVersion = s.readLong();
        customIcons = s.readBoolean();
        iconName = (String) s.readObject();
    }

    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException
    {
        processColumn(pc, SetUpTableDef.typeColumn, TYPE_ID, true);
        processBlobColumn(pc, SetUpTableDef.setupObjColumn, false);
        setInternalLock(processColumn(pc, SetUpTableDef.internalLockColumn, getInternalLock(), false));
    }

    /**
     * Reads the record from the server; with lockObject the record is locked for the current
     * user. A missing record gives a new object.
     */
    public static IssueTypeObject loadRemote(boolean lockObject, boolean raiseErrors) throws Throwable
    {
        DBMetaData metaData = Client.getRequestHeader().getMetaData();
        String whereClause = "WHERE " + SetUpTableDef.typeColumn.getFullName(metaData) + " = " + jdbcQuote(TYPE_ID);

        ServletConnection sc = beginRemoteBlobSelect(Client.getSessionData(), Client.getRequestHeader(), SetUpTableDef.setupObjColumn, whereClause, lockObject);
        IssueTypeObject value;
        try
        {
            value = (IssueTypeObject) getNextRemoteBlobRecord(sc);
        }
        finally
        {
            endRemoteBlobSelect(sc);
        }
        if (value == null)
        {
            value = new IssueTypeObject();
            value.setDBstate(2);
        }
        else if (lockObject && !value.isLockedByCurrentUser())
        {
            if (raiseErrors)
                throw new LockException(value);
        }
        return value;
    }

    /**
     * Reads the record from the server with the types of the current sandbox.
     */
    public static IssueTypeObject load(boolean lockObject, boolean raiseErrors) throws Throwable
    {
        return load(Util.getSandbox(), lockObject, raiseErrors);
    }

    /**
     * Reads the record from the server with the types of the given sandbox.
     */
    public static IssueTypeObject load(Sandbox sandbox, boolean lockObject, boolean raiseErrors) throws Throwable
    {
        IssueTypeObject value = loadRemote(lockObject, raiseErrors);
        value.loadLists(sandbox);
        return value;
    }

    /**
     * Reads the record from the server into the given object.
     */
    public static void refreshFrom(IssueTypeObject target, boolean lockObject, boolean raiseErrors) throws Throwable
    {
        refreshFrom(target, Util.getSandbox(), lockObject, raiseErrors);
    }

    /**
     * Reads the record from the server into the given object, with the types of the given sandbox.
     */
    public static void refreshFrom(IssueTypeObject target, Sandbox sandbox, boolean lockObject, boolean raiseErrors) throws Throwable
    {
        IssueTypeObject value = load(sandbox, lockObject, raiseErrors);
        target.copyFrom(value);
        target.setInternalLock(value.getInternalLock());
        target.setDBstate(value.getDBstate() == 2 ? 2 : 3);
    }

    /**
     * Reads the record from the database; a missing record gives a new object.
     */
    public static IssueTypeObject loadFromDatabase(Database conn) throws ExtException
    {
        DBMetaData meta = conn.getMetaData();
        String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(meta) + " = " + jdbcQuote(TYPE_ID);
        ResultSet query = null;
        try
        {
            query = blobSelect(conn, where, SetUpTableDef.setupObjColumn);
            if (!query.next())
                return new IssueTypeObject();
            return (IssueTypeObject) loadFromBlobResultSet(query, SetUpTableDef.setupObjColumn, conn.getMetaData());
        }
        catch (Throwable e)
        {
            throw DBInterfaceException.wrap(e, null, "Failed during IssueTypeObject.load");
        }
        finally
        {
            close(query);
        }
    }
}
