package com.selsaza.psnext.sysadmin;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collection form of the BasicUsers.
 *
 */
public class BasicUserList extends OrganizedPOList
{
    public static final long serialVersionUID = 1L;

    private Set unloadableIds; // if you fail a load, it will get cached here.

    public BasicUserList(Sandbox sb)
    {
        super(sb, 0);
    }

    public BasicUser getUserByKey(String nameKey)
    {
        return (BasicUser) findByKey(nameKey);
    }

    public BasicUser getUserByName(String userName)
    {
        Iterator iter = getSortedList().iterator();
        while (iter.hasNext())
        {
            BasicUser tmpUser = (BasicUser) iter.next();
            if (tmpUser.getFullName2().equals(userName))
            {
                return tmpUser;
            }
        }

        return null;
    }

    public BasicUser getUserByExposedId(String userId)
    {
        if (userId.equals(""))
        {
            return null;
        }

        Iterator iter = getSortedList().iterator();
        while (iter.hasNext())
        {
            BasicUser tmpUser = (BasicUser) iter.next();

            if ((tmpUser.getExposedID() != null) && tmpUser.getExposedID().equals(userId))
            {
                return tmpUser;
            }
        }

        return null;
    }

    public BasicUser findUserByKey(String nameKey)
    {
        return (BasicUser) findByKey(nameKey);
    }

    @Override
    public Object toSearchKey(String nameKey)
    {
        return Util.getCollator().getCollationKey(nameKey);
    }

    public BasicUser getCachedUserById(long id)
    {
        return (BasicUser) super.getById(id);
    }

    /**
     * Try to load a user with the given id and if needed, dynamically load the user.
     *
     * @param id
     *
     * @return loaded user
     */
    public BasicUser loadUserById(long id)
    {
        BasicUser obj = getCachedUserById(id);

        if (obj == null)
        {
            if (getSandbox() != null)
            {
                if (getSandbox().getDatabase() != null)
                {
                    if (unloadableIds == null)
                        unloadableIds = new HashSet();

                    Database db = getSandbox().getDatabase();
                    Long objId = Util.longValueOf(id);

                    if (!unloadableIds.contains(objId))
                    {
                        try
                        {
                            // connect to server
                            db.connect();

                            // build where clause for query
                            String whereClause = UserTable.personIdColumn.getFullName(db.getMetaData()) + " = " +
                                                 id;

                            // try to load the user
                            getSandbox().loadObjects(db, whereClause);

                            // attempt to get reloaded object now
                            obj = (BasicUser) super.getById(id);

                            if (obj != null)
                            {
                                // resolve references of loaded object
                                obj.resolveReferences(true, System.currentTimeMillis());
                            }
                            else
                            {
                                unloadableIds.add(objId);
                            }
                        }
                        catch (Throwable x)
                        {
                            // failed to load object - most likely does not exist
                            log.warn("Could not dynamically load user with ID = " + id, x);
                        }
                    }
                }
            }
        }

        return obj;
    }

    /**
     * Attempts to find a user object that matches a field data object. If the field data object has an object
     * id, then this function attempts to load a user based on a SQL where clause. Otherwise, it tries
     * to find the user in this list based on its key.
     * This is the preferred way to find a user so as to ensure that a user that isn't in the cached list
     * is properly loaded.
     *
     * @param uid field data storage object of unique user identifier
     *
     * @return object representing the user or null if one couldn't be found.
     */
    public BasicUser getUserByFieldData(FieldStringData uid)
    {
        BasicUser user = null;

        if (uid.getId() != -1)
        {
            user = loadUserById(uid.getId());

            if (user != null)
            {
                uid.setValue(user.getDisplayName2());
                return user;
            }
        }

        if ((uid.getStringValue() != null) && (uid.getStringValue().length() > 0))
        {
            user = findUserByKey(uid.getStringValue());
        }

        return user;
    }

    public BasicUser getUserByLoginId(String loginId)
    {
        Iterator iter = getOrganizedPOs().iterator();
        while (iter.hasNext())
        {
            BasicUser tmpUser = (BasicUser) iter.next();
            if (Util.stringsEqual(loginId, tmpUser.getLoginID()))
            {
                return tmpUser;
            }
        }

        return null;
    }

    public BasicUser getUserById(long id)
    {
        return loadUserById(id);
    }

    // Other names callers across the program use for getUserById(long).
    public BasicUser findUser(long id)
    {
        return getUserById(id);
    }

    public BasicUser getUser(long id)
    {
        return getUserById(id);
    }

    public BasicUser findById(long id)
    {
        return getUserById(id);
    }

    public BasicUser lookupUser(long id)
    {
        return getUserById(id);
    }

    public BasicUser getMasterUser(long id)
    {
        return getUserById(id);
    }

    /** @return the user with the given id if it is already loaded, else null */
    public BasicUser getCachedUser(long id)
    {
        return getCachedUserById(id);
    }

    /** @return an iterator over the users, sorted */
    public ExtIterator userIterator()
    {
        return iterator();
    }

    public BasicUser getUserByPersonId(String personId)
    {
        Iterator iter = getOrganizedPOs().iterator();
        while (iter.hasNext())
        {
            BasicUser tmpUser = (BasicUser) iter.next();

            PersonName pn = tmpUser.getPersonName();
            if (pn != null)
            {
                if (pn.getID().equalsIgnoreCase(personId) == true)
                {
                    return tmpUser;
                }
            }
        }

        return null;
    }

    public void addUsers(LinkedNodeList l)
    {
        ExtIterator iter = l.getExtIterator();
        iter.reset();
        while (iter.hasNext())
        {
            BasicUser u = (BasicUser) iter.next();
            addUser(u);
        }
    }

    public void addMissingUsers(LinkedNodeList l)
    {
        ExtIterator iter = l.getExtIterator();
        iter.reset();
        while (iter.hasNext())
        {
            BasicUser u = (BasicUser) iter.next();
            if (!(getCachedUserById(u.getInternalId()) instanceof User))
            {
                addUser(u);
            }
        }
    }

    public void addUser(BasicUser u)
    {
        if (Util.isClient())
        {
            if ((u.getPersonID() == Client.getUser().getPersonID()) &&
                    (u instanceof User))
            {
                // the user being added to the list is the logged in user
                User via = (User) u;
                User prevUserObj = Client.getUser();

                // preserve local options of previously loaded user
                UserOptions prevUserPrefs = prevUserObj.getUserOptions();
                via.setUserOptions(prevUserPrefs);

                // restore the session ID field
                via.setSessionID(Client.getSessionData().getSessionID());

                // replace previous logged in user
                prevUserObj.shallowCopyFrom(via);
                // the copied person holds only its role id: bind the role again, as the login does
                prevUserObj.getPerson().applyUserRole(prevUserObj.getSandbox().getUserRoles());
                Util.getReferenceCache().update();
                if (Util.getReferenceCache().needsResolve())
                {
                    prevUserObj.resolveReferences();
                }

                // restore user preferences on logged in user
                prevUserObj.setUserOptions(prevUserPrefs);
            }
        }

        super.addOrReplace(u);
    }

    public void validate(ValidateRequirements requirements, boolean recursive)
        throws ExtException
    {
    }

    @Override
    public String getTableName()
    {
        return new IDOnly().getClass().getName();
    }

    @Override
    public String buildSelectQuery(String inPersonIds)
    {
        String query;

        query = "WHERE " + UserTable.personIdColumn.getFullName(Client.getDBReqHeader().getMetaData()) + " IN (" +
                inPersonIds + ")";
        return (query);
    }

    public static class IDOnly extends OrganizedPOList.IDOnly
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void processColumns(ProcessColControl p)
            throws DBInterfaceException
        {
            // classLevel id is our userId
            internalId = processColumn(p, UserTable.personIdColumn, internalId, true);
        }
    }

    /**
     * <code>log</code> - Debug message logger for this class.
     */
    public static Log log = Log.getLoggerFor(BasicUserList.class);
}
