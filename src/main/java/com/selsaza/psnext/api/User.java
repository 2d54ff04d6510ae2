package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.UserOptions;
import com.selsaza.psnext.framework.UserRoleObject;
import com.selsaza.psnext.resourcemgr.BaseLaborResource;
import com.selsaza.psnext.resourcemgr.BaseLaborResourceTable;
import com.selsaza.psnext.sysadmin.SysAdmin;
import com.selsaza.psnext.sysadmin.UserProcessor;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * User is a container for user data.
 * 
 * @see com.selsaza.psnext.api.PSObject
 * @see com.selsaza.psnext.api.Resource
 */
public class User extends FieldAccessor {
    public static ResourceBundle resBdl = ExtResourceBundle.loadBundle("api.User");
    /**
     * Before you use the getCategory() method, see
     * {@link com.selsaza.psnext.api.PSObject#getCategory() PSObject.getCategory()}
     * For details.
     */
    public static final int CATEGORY_ID = 10;
    private com.selsaza.psnext.framework.User user;
    private boolean reloadedOnLastLock;

    /**
     * Returns the User object whose ID matches the userId parameter.
     * 
     * @param userId
     *            id of the user to return.
     * @param session
     *            A reference to a valid psnext.session.Session object.
     * @return a User object if a valid user_id and session is given. null
     *         otherwise.
     * @throws PSException
     */
    public static User getUser(String userId, AbstractSession session)
            throws PSException {
        if (session == null || !session.isLoggedIn()) {
            throw new AccessException(null, resBdl
                    .getString("You_must_supply_a_valid_Session"), null); //$NON-NLS-1$"
        }
        try {
            List l = session.getUserList();
            // A session with no user list gives null, the same result as an ID that isn't found.
            if (l == null) {
                return null;
            }

            for (Iterator i = l.iterator(); i.hasNext();) {
                User u = (User) i.next();
                // Matching is on the exposed ID and ignores case, and the first match in the
                // session's list wins. A null userId makes compareToIgnoreCase throw, and that is
                // rethrown as a PSException.
                if (u.getUser().getExposedID().compareToIgnoreCase(userId) == 0) {
                    return u;
                }
            }

            return null;
        } catch (Throwable e) {
            throw PSException.wrap(null, e);
        }
    }

    /**
     * Returns the logged in User object using the given session.
     * 
     * @param session
     *            A reference to a valid psnext.session.Session object.
     * 
     * @return the logged in User object. null otherwise.
     * @throws PSException
     *             the given session has not logged in.
     */
    public static User getLoggedInUser(AbstractSession session)
            throws PSException {
        if (session == null || !session.isLoggedIn()) {
            throw new AccessException(null, resBdl
                    .getString("You_must_supply_a_valid_Session"), null); //$NON-NLS-1$"
        }
        try {
            // The session argument is only checked for login. The user itself comes from the
            // client-wide logged-in user, and each call wraps it in a new User object.
            com.selsaza.psnext.framework.User loggedInUser = Client.getLoggedInUser();
            if (loggedInUser == null) {
                return null;
            }
            return new User(loggedInUser);
        } catch (Throwable e) {
            throw PSException.wrap(null, e);
        }
    }

    /**
     * Create a user associated with the given resource. The UserRole will be
     * set to No Rights.
     * 
     * @param resource
     *            a LaborResource.
     * @throws PSException
     *             the resource is already a user or is not published
     */
    public User(Resource resource) throws PSException {
        super(Util.getSandbox());
        if (resource.isUser())
            throw new InvalidParameterException(resBdl
                    .getString("The_given_resource_is_already")); //$NON-NLS-1$
        if (!resource.getLaborResource().isPublished())
            throw new InvalidParameterException(resBdl
                    .getString("The_given_resource_has_not")); //$NON-NLS-1$
        try {
            setUser(new com.selsaza.psnext.framework.User(Util.getSandbox(), 
                    resource.getLaborResource().getPerson()));
            // A new user starts with no rights. It can then be raised only through setStringField,
            // which rejects any role with a lower priority number than the current one.
            getUser().getPerson().setUserRole(
                    UserRoleObject.noRightsRole);
            // The new record is locked internally by the logged-in user and tied to this session,
            // so save() passes its lock check without an earlier lock() call.
            getUser().setInternalLock(Client.getLoggedInUser().getInternalId());
            getUser().setSessionID(Client.getSessionInfo().getSessionID());
            // The base user and the person are given different DB states, 2 and 3, because the
            // person record already exists for the resource while the user record is new.
            getUser().getBaseUser().setDBstate(2);
            getUser().getPerson().setDBstate(3);
            setReloadedOnLastLock(false);
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * Create a user who is not associated with a resource. The organization
     * must be specified.
     * 
     * @param organization
     *            an Organization ID
     * @throws PSException
     *             the organization does not exist
     */
    public User(String organization) throws InvalidDataException, PSException {
        super(Util.getSandbox());
        try {
            setUser(new com.selsaza.psnext.framework.User(Util.getSandbox()));
            getUser().getPerson().initialize(sandbox,
                    resBdl.getString("Person")); //$NON-NLS-1$
            getUser().setDBstate(2);
            // The organization is checked only after the framework user has been built. On failure
            // the exception is wrapped, and no object is returned.
            if (Util.getSandbox().findOrganization(organization) == null) {
                throw new InvalidDataException(null,
                        resBdl
                                .getString("You_must_specify_a_valid_Organization_")); //$NON-NLS-1$
            }
            getUser().setInternalLock(Client.getLoggedInUser().getInternalId());
            getUser().setSessionID(Client.getSessionInfo().getSessionID());
            setReloadedOnLastLock(false);
            // The organization goes through this class's own setStringField override, which checks
            // only role fields, so the role check doesn't apply here.
            setStringField("Organization", organization); //$NON-NLS-1$
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * This wraps an existing framework user as it stands, with no checks and no lock. A null user
     * is accepted, and later getUser() calls then fail.
     */
    public User(com.selsaza.psnext.framework.User user) throws AccessException {
        super(Util.getSandbox());
        setUser(user);
        setReloadedOnLastLock(false);
    }

    /**
     * Override setBooleanField() to make sure the user cannot remove his
     * rights.
     * 
     * @throws AccessException
     *             the user tries to remove his rights.
     */
    public void setBooleanField(String fieldName, boolean value)
            throws DataFormatException, PSException {
        Field field = findField(fieldName);

        // Turning a rights flag on is always allowed. Turning one off is refused, so callers can't
        // remove rights through this API.
        if (field instanceof com.selsaza.psnext.framework.User.UserRightsField)
            if (!value)
                throw new AccessException(this, resBdl
                        .getString("You_cannot_remove_rights_from"), null); //$NON-NLS-1$

        super.setBooleanField(fieldName, value);
    }

    /**
     * Override setStringField() to make sure the user does not tries to
     * increase his role.
     * 
     * @throws AccessException
     *             the user tries to increase his role.
     */
    public void setStringField(String fieldName, String value)
            throws DataFormatException, PSException {
        try {
            Field field = findField(fieldName);

            if (field instanceof com.selsaza.psnext.framework.User.RoleField) {
                UserRoleObject role = UserRoleObject.findByName(
                		((com.selsaza.psnext.framework.User.RoleField) field)
                            .roleSandbox.getUserRoleList(), value);
                if (role == null)
                    throw new InvalidDataException(null, MessageFormat.format(
                            resBdl
                                    .getString("_0_is_not_a_valid_user_role_"), //$NON-NLS-1$
                            new Object[] { value }));

                // A lower priority value is taken to mean a stronger role. For example, going from
                // priority 5 to 3 is refused, while going from 3 to 5 or staying at 5 is allowed.
                int currentPriority = getUser().getRights().getPriority();
                int newPriority = role.getRights().getPriority();
                if (newPriority < currentPriority)
                    throw new AccessException(this,
                            resBdl
                                    .getString("You_cannot_specify_a_new_role"), //$NON-NLS-1$
                            null);
            }
            // Fields other than the role field skip the role check entirely. Any failure,
            // including the AccessException above, reaches the caller wrapped in a PSException.
            super.setStringField(fieldName, value);
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * Returns true if the user was reloaded on the last lock, because its
     * stored data had been modified since it was loaded.
     */
    public boolean wasReloadedOnLastLock() {
        return this.reloadedOnLastLock;
    }

    /**
     * Returns true if this user is associated with a resource.
     * 
     * @throws PSException
     */
    public boolean isResource() throws PSException {
        try {
            DBMetaData db = Client.getDatabase().getMetaData();

            String query = " WHERE " //$NON-NLS-1$
                    + BaseLaborResourceTable.personIdColumn.getFullName(db)
                    + " = " + getUser().getPersonID(); //$NON-NLS-1$
            ServletConnection sc = PersistentObject
                    .beginRemoteSelect(Client.getSessionInfo(), Client.getDatabase(),
                            "com.selsaza.psnext.resourcemgr.BaseLaborResource", //$NON-NLS-1$
                            query, null);

            BaseLaborResource recovResource = (BaseLaborResource) PersistentObject
                    .getNextRemoteRecord(sc);

            // consume the rest of the resultset
            if (null != recovResource) {
                // The remaining rows are read only to drain the connection before endRemoteSelect.
                // Only the first record decides the result.
                while (PersistentObject.getNextRemoteRecord(sc) != null) {
                }
            }
            // Errors are checked only after the select has been closed. Even when a resource was
            // found, a reported error makes this throw instead of returning true.
            ArrayList errors = PersistentObject.endRemoteSelect(sc);

            // check for errors
            if (!errors.isEmpty()) {
                throw new ExtException(ServletError.errListToString(errors,
                        true, true));
            }
            if (null != recovResource)
                return true;
            return false;
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        }
    }

    /**
     * Locks a User object. Returning successfully from this method indicates
     * that the user and its person were successfully locked for WRITE
     * permission.
     * 
     * @throws LockException
     *             the object cannot be locked.
     * @throws PermissionException
     *             the user cannot read the organization.
     * @throws AccessException
     *             the user does not have login.
     */
    public void lock() throws LockException, PermissionException,
            AccessException, PSException {
        AbstractSession.checkLoginStatus(this);
        // The flag is cleared first, so a lock that throws never reports an old reload.
        setReloadedOnLastLock(false);
        if (!getUser().getOrganization().isReadable()) { 
            throw new PermissionException(this,
                    resBdl.getString("The_currently_logged_in_user")); //$NON-NLS-1$"
        }
        // The two modification times are added together so that one comparison detects a change to
        // either record. For example, 100+200 before and 100+250 after gives 300 < 350, which
        // means the user was reloaded.
        long oldLastModTime = getUser().getPerson().getDirtyStamp()
                + getUser().getBaseUser().getSessionToken();
        try {
            // The user options are saved before shallowCopyFrom, because the copy from the locked
            // record would overwrite them, and they are put back straight after.
            UserOptions options = getUser().getUserOptions();
            getUser().shallowCopyFrom(
                    UserProcessor.lockUser(Client.getDatabase(),
                            Client.getSessionInfo(), getUser()));
            getUser().setUserOptions(options);
            long newLastModTime = getUser().getPerson().getDirtyStamp()
                    + getUser().getBaseUser().getSessionToken();
            if (newLastModTime > oldLastModTime) {
                setReloadedOnLastLock(true);
                // user changed, let's retrieve the sandbox!
                Client.refreshAll();
                getUser().setSandbox(Util.getSandbox());
                getUser().resolveReferences();
                getUser().setDBstate(1);
            }
        } catch (ExtException e) {
            throw PSException.wrap(this, e);
        }
        long lockId = 0;
        // The person lock is checked first. If both records are held by someone else, the person's
        // lock ID is the one reported.
        if (!getUser().getPerson().isLockedByCurrentUser()) {
            lockId = getUser().getPerson().getInternalLock();
        } else if (!getUser().getBaseUser().isLockedByCurrentUser()) {
            lockId = getUser().getBaseUser().getInternalLock();
        }
        if (lockId != 0) {
            throw new LockException(this, lockId);
        }
        // The delayed save is released only after a successful lock. On an exception it is not
        // released here.
        if (getUser().getDelayedSave() != null) {
            getUser().getDelayedSave().resetState(false);
        }
    }

    /**
     * Releases a lock previously applied using PSObject.lock().
     * 
     * @throws InternalFailure
     *             an unspecific error has occurred.
     * @throws AccessException
     *             the user does not have login.
     * @see PSObject#lock()
     */
    public void unlock() throws InternalFailure, AccessException {
        AbstractSession.checkLoginStatus(this);
        try {
            // If either record is not locked by this session, nothing is unlocked, but the finally
            // block still releases the delayed save.
            if (!getUser().getPerson().isLockedByCurrentUser()
                    || !getUser().getBaseUser().isLockedByCurrentUser()) {
                return;
            }
            UserProcessor.unlockUser(Client.getDatabase(),
                    Client.getSessionInfo(), getUser().getPersonID());
        } catch (ExtException e) {
            throw new InternalFailure(this, e);
        } finally {
            if (getUser().getDelayedSave() != null) {
                getUser().getDelayedSave().resetState(false);
            }
        }
    }

    /**
     * 
     * Persists the contents of this user object. save() does not unlock the
     * object (i.e. the same session can make further updates to the object).
     * If force is true, the internal lock is cleared before saving.
     * 
     * @param force
     *            (used by internals only)
     * @throws UnlockedSaveException
     *             the user and/or its associated person is not locked.
     * @throws PSException
     */
    public void save(boolean force) throws UnlockedSaveException, PSException {
        AbstractSession.checkLoginStatus(this);
        // Both the person and the base user must be locked by this session. Either one missing
        // means the save is rejected before anything is changed.
        if (!getUser().getPerson().isLockedByCurrentUser()
                || !getUser().getBaseUser().isLockedByCurrentUser()) {
            throw new UnlockedSaveException(this);
        }
        try {
            if (force) {
                getUser().setInternalLock(0);
            }
            // The DB state is set to 3 while the remote save runs and to 1 afterwards. If the save
            // fails, it is left at 3.
            getUser().setDBstate(3);
            getUser().prepareForSerialization();
            // synchronize with SysAdmin
            UserProcessor.saveUserRemote(Client.getDatabase(),
                    Client.getSessionInfo(), getUser());
            // now set the state to persistent
            getUser().setDBstate(1);
            // update the license count once the whole transaction is done
            SysAdmin.updateUserLicenses();
            // trigger a global event, to signal that a change occur in admin
            // scope
            Util.getSandbox().fireEvent(
                    512L,
                    0, 0, false);
        } catch (Throwable e) {
            throw PSException.wrap(this, e);
        } finally {
            if (getUser().getDelayedSave() != null) {
                getUser().getDelayedSave().resetState(false);
            }
        }

    }

    public com.selsaza.psnext.framework.User getUser() {
        return this.user;
    }

    public long getInternalId() {
        // A user that hasn't been set yet reports an internal ID of 0.
        if (this.user != null)
            return this.user.getPersonID();
        else
            return 0;
    }

    public void setUser(com.selsaza.psnext.framework.User user) {
        this.user = user;
    }

    public FieldDataProvider getFieldDataProvider() {
        return this.user;
    }

    /**
     * Set the wasReloadedOnLastLock flag
     */
    private void setReloadedOnLastLock(boolean flag) {
        this.reloadedOnLastLock = flag;
    }

    public String getCategoryName() {
        return User.resBdl.getString("User"); //$NON-NLS-1$
    }

    public int getCategory() {
        return CATEGORY_ID;
    }

    public String toString() {
        return getUser().getExposedID();
    }

    /**
     * Returns a list of user enumeration field names.
     * 
     * @see PSObject#getFields()
     */
    public static List getFieldValues(String fieldName)
            throws DataFormatException, PSException {
        return getFieldValues(fieldName, Util.getSandbox().getUserFieldSet());
    }

    /**
     * Modifies or creates (if not exists) an enumeration on User fields. The
     * name of the enumeration is the name of the field.
     * 
     * @see PSObject#setFieldValues(String, List)
     */
    public static void setFieldValues(String fieldName, List values)
            throws InvalidDataException, PSException {
        setFieldValues(fieldName, values, Util.getSandbox().getUserFieldSet());
    }

    public boolean changesCriticalPath() {
        return false;
    }
}
