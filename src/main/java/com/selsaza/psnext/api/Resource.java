/*
 * Wraps a LaborResource behind the FieldAccessor field API: it finds resources by name in the
 * session's working or published lists, creates new ones for a user or an organization, and
 * refuses field reads when the organization cannot read resources. Editing goes lock, change, then
 * save or unlock. lock() refreshes from the database and flags a reload, and save() writes this
 * version and, by default, the other version as well. A separate pending calendar, loaded from
 * stored CalendarInputs, is moved between statuses by the submit, approve, rework and save calls,
 * each gated on approver or self rights, and all of them write through rawSavePendingCalendar.
 * Most failures reach callers wrapped by PSException.wrap.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.approval.ApprovalSaveProcessor;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.BaseUser;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.mywork.CalendarInputTable;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MergeWorkSchedule;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * A Resource can be thought of as a "labor" resource or person resource generally
 * by a person in the Organization
 *
 */
public class Resource extends FieldAccessor {

	/**
	 * Bundle for every user-facing message and category name in this class; keys are looked up per
	 * call.
	 */
	public static ResourceBundle resBdl = ExtResourceBundle.forBaseName("api.Resource"); //$NON-NLS-1$

	/**
	 * Returned by getCategory to identify resources among field accessor categories.
	 */
	public static final int CATEGORY_ID = 6;
	
	/**
	 * Version codes passed to LaborResource.setVersion and compared against getVersion when
	 * choosing which sandbox list to refresh from.
	 */
	public static final int PUBLISHED = 0;
	public static final int WORKING = 1;

	private LaborResource laborResource;
	
	/**
	 * True only when the last lock() found that the record's dirty stamps grew and reloaded it; it
	 * is cleared at construction and at the start of every lock().
	 */
	private boolean reloadedOnLastLock;
	
	/**
	 * Built lazily by getActiveCalendar from the work schedule; later calls return this same
	 * object and do not rebuild it.
	 */
	private Cal calendar = null;

	// pending cal info
	private Cal pendingCalendar = null; //local ref to cached
	/**
	 * Stays 2 when no stored calendar inputs were found, becomes 3 after inputs are merged, and
	 * becomes 1 after a successful save; it is sent as the DB state of the saved inputs.
	 */
	private int pendingCalDBstate = 2; 
	/**
	 * Internal version taken from the loaded inputs and sent back with each save of the pending
	 * calendar.
	 */
	private int pendingCalInternalVersion = 0;

	/**
	 * Needs a logged-in session. It scans the session's working list in order and returns the
	 * first entry whose name equals the given name ignoring case, or null when the list is null or
	 * nothing matches.
	 */
	public static Resource getWorkingResource( String name, AbstractSession session ) throws PSException {
		if (session == null || !session.isLoggedIn()) {
			throw new AccessException(null, resBdl.getString("You_must_supply_a_valid_Session"), null);
		}

		try {
			List<Resource> resources = session.getWorkingResourceList();
			if (resources == null) {
				return null;
			}

			// perform a linear, non-case-sensitive search
			Iterator<Resource> iter = resources.iterator();
			while (iter.hasNext()) {
				Resource res = iter.next();
				// A null name makes compareToIgnoreCase throw NullPointerException, which the
				// catch below turns into a PSException.
				if (res.getLaborResource().getResourceName().compareToIgnoreCase(name) == 0) {
					return res;
				}
			}
	
			return null;
		} catch (Throwable t) {
			// Every failure, including runtime exceptions from the scan, leaves as a PSException
			// with no source object.
			throw PSException.wrap(null, t);
		}
	}

	/**
	 * Same as getWorkingResource, but it searches the session's published list and uses its own
	 * message key for a bad session.
	 */
	public static Resource getPublishedResource( String name, AbstractSession session ) throws PSException {
		if (session == null || !session.isLoggedIn()) {
			throw new AccessException(null, resBdl.getString("You_must_supply_a_valid_Session1"), null);
		}

		try {
			List<Resource> resources = session.getPublishedResourceList();
			if (resources == null) {
				return null;
			}

			// perform a linear, non-case-sensitive search
			Iterator<Resource> iter = resources.iterator();
			while (iter.hasNext()) {
				Resource res = iter.next();
				if (res.getLaborResource().getResourceName().compareToIgnoreCase(name) == 0) {
					return res;
				}
			}

			return null;
		} catch (Throwable t) {
			throw PSException.wrap(null, t);
		}
	}
	
	/**
	 * Creates a working resource for an existing user's person. The caller's organization must be
	 * allowed to write resources, and the user must not already be a resource. The new record is
	 * stamped with the current user's lock id and session id, so its creator holds it locked from
	 * the start.
	 */
	public Resource( User user ) throws AccessException, PermissionException, InvalidParameterException, PSException {
		super(Util.getSandbox());
        
		if (!user.getUser().getOrganization().canWriteResources()) {
			throw new PermissionException(resBdl.getString("The_logged_in_user_does_not")); //$NON-NLS-1$
		}
		if (user.isResource()) {
			throw new InvalidParameterException(resBdl.getString("The_given_user_is_already")); //$NON-NLS-1$
		}

		try {
			// create laber resource object
			setLaborResource(new LaborResource(Util.getSandbox(), user.getUser().getPerson()));
	        
	        // set up for internal repository
		    getLaborResource().setInternalLock(Client.getCurrentUser().getInternalId());
		    getLaborResource().setSessionID(Client.getSessionData().getSessionID());
	        
			// set states
			getLaborResource().getBaseResource().setDBstate(2);
			getLaborResource().setVersion(Resource.WORKING);

			getLaborResource().getPersonalData().setDBstate(2);
			getLaborResource().getPerson().setDBstate(3);
			
	        // Passing true skips the database read, so the pending calendar starts as a new Cal
	        // built from the schedule, with status 0 and pendingCalDBstate 2.
	        loadPendingCalendar( true, getLaborResource().getSchedule());

			setReloadedOnLastLock( false );
		} catch (Throwable t) {
			// This also wraps the PermissionException and InvalidParameterException thrown above
			// only if they were raised inside the try, and those two are not.
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Creates a brand-new person resource in the named organization. The organization checks run
	 * inside the try, so an unknown name (InvalidDataException) or missing write rights
	 * (PermissionException) reach the caller through PSException.wrap like any other failure.
	 */
	public Resource( String organization ) throws InvalidDataException, PSException {
		super(Util.getSandbox());

		try {
			// create laber person object
			setLaborResource(new LaborResource(Util.getSandbox()));
			getLaborResource().getPerson().initialize(sandbox, resBdl.getString("Person")); //$NON-NLS-1$
			getLaborResource().setDBstate(2);
			getLaborResource().setVersion(Resource.WORKING);

			// verify organization
			com.selsaza.psnext.framework.Organization org = Util.getSandbox().findOrganization(organization);
			if (org == null) {
				throw new InvalidDataException(null, resBdl.getString("You_must_specify_a_valid_Organization_")); //$NON-NLS-1$
			}

			// verify read/write access to the organizational unit
			if (!org.canWriteResources()) {
				throw new PermissionException(resBdl.getString("The_logged_in_user_does_not")); //$NON-NLS-1$
			}
	        
	        // set up for internal repository
		    getLaborResource().setInternalLock(Client.getCurrentUser().getInternalId());
		    getLaborResource().setSessionID(Client.getSessionData().getSessionID());
	        
			// The pending calendar is set up only for an approver or for the person itself;
			// otherwise it stays null.
			if (approvalCriteriaMet() || pendingCalMyWorkCriteriaMet()) {
				loadPendingCalendar(true, getLaborResource().getSchedule());
			}
			
			setReloadedOnLastLock( false );

			// The organization field is set last, after the lock and the session stamp are in
			// place.
			setStringField("Organization", organization); //$NON-NLS-1$
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Wraps an already loaded LaborResource with no permission check and no lock. Passing false
	 * makes loadPendingCalendar read any stored calendar inputs for this person from the database,
	 * and failures there are reported rather than thrown.
	 */
	public Resource( LaborResource laborResource ) {
		super(Util.getSandbox());
		setLaborResource(laborResource);
		setReloadedOnLastLock( false );
		if (approvalCriteriaMet() || pendingCalMyWorkCriteriaMet()) {
			loadPendingCalendar(false, laborResource.getSchedule());
		}
	}

    /**
     * Returns true if this Resource represents a Person that is also a User.
     * @throws PSException
     */
    public boolean isUser() throws PSException {
        // Runs a remote select of BaseUser rows whose person id equals this resource's person id;
        // the answer is true when at least one row comes back.
        try {
            // use person id to find out if the person is also a user
            DBMetaData metaData = Client.getDatabase().getMetaData();

            // build query to select user with id matching that of this person
            String whereClause = " WHERE " + UserTable.PERSON_ID.getFullName(metaData) + " = " + getLaborResource().getPersonInternalId(); //$NON-NLS-1$ //$NON-NLS-2$

            // select remotely
            ServletConnection connection = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDatabase(),
                    "com.selsaza.psnext.framework.BaseUser", whereClause, null); //$NON-NLS-1$
            BaseUser bu;
            ArrayList errList;
            try {
                bu = (BaseUser) PersistentObject.getNextRemoteRecord(connection);
                if (bu != null) {
                    // Any further matches are read and discarded, so the selection is fully
                    // consumed before it is ended.
                    while (PersistentObject.getNextRemoteRecord(connection) != null) {
                    }
                }
            } finally {
                // Ending the select sits in finally, so the connection is closed and its errors
                // collected even when reading throws.
                errList = PersistentObject.endRemoteSelect(connection);
            }
            // Server errors win over the result: a user found in the same selection is still
            // reported as a failure.
            if (!errList.isEmpty()) {
                throw new ExtException(ServletError.errListToString(errList, true, true));
            }

            // Return true if the baseuser is found
            if (bu != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

	public boolean wasReloadedOnLastLock() {
		return reloadedOnLastLock;
	}

	/**
	 * Takes the database lock on the person, base-resource and personal-data parts. Published
	 * resources and organizations without write rights are refused. Afterwards, any part held by
	 * someone else raises a LockException carrying that holder's id.
	 */
	public void lock() throws LockException, PermissionException, AccessException, PSException {
		// make sure we're logged in
		AbstractSession.checkLoginStatus(this);
		
		// refresh the retry flag
		setReloadedOnLastLock( false );
		
		if (getLaborResource().isPublished()) {
			throw new LockException(this, resBdl.getString("You_cannot_lock_a_published")); //$NON-NLS-1$
		}

		if (!getLaborResource().getOrganization().canWriteResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user")); //$NON-NLS-1$
		}
		
		// reload if sandbox is dirty
		long origDirtyStamp = getLaborResource().getPerson().getDirtyStamp() +
			getLaborResource().getBaseResource().getDirtyStamp() +
			getLaborResource().getPersonalData().getDirtyStamp();
		try {
			// do a refresh
			getLaborResource().setBaseResource( ResourceProcessor.lockLaborResourceForResource( Client.getDatabase(), Client.getSessionData(), getLaborResource() ).getBaseResource() );
			// check for differences
			if (getLaborResource().getPerson().getDirtyStamp() +
				getLaborResource().getBaseResource().getDirtyStamp() +
				getLaborResource().getPersonalData().getDirtyStamp() > origDirtyStamp)	{

				setReloadedOnLastLock( true );

				// do the refresh
				Client.invalidateCache();
				// Invalidating the client cache first lets the reload fetch current data instead
				// of cached copies.
				getLaborResource().reload(Util.getSandbox());
				getLaborResource().refreshCurrent();
				getLaborResource().setDBstate(1);
			}
		} catch (ExtException e) {
			// Only ExtException is wrapped here; other runtime failures from the refresh propagate
			// unchanged.
			throw PSException.wrap(this, e);
		}

		// check for errors
		long lockedBy =  0;
		// The parts are checked in the order person, base resource, personal data, and only the
		// first part not held by the current user names the lock holder.
		if (!getLaborResource().getPerson().isLockedByCurrentUser()) {
			lockedBy = getLaborResource().getPerson().getInternalLock();
		} else if (!getLaborResource().getBaseResource().isLockedByCurrentUser()) {
			lockedBy = getLaborResource().getBaseResource().getInternalLock();
		} else if (!getLaborResource().getPersonalData().isLockedByCurrentUser()) {
			lockedBy = getLaborResource().getPersonalData().getInternalLock();
		}
		if (lockedBy != 0) {
			throw new LockException(this, lockedBy);
		}

		// clear the save buffer
		if (getLaborResource().getDelayedSave() != null) {
			// Clearing the delayed-save buffer discards edits queued before the lock.
			getLaborResource().getDelayedSave().resetState(false);
		}
	}

	/**
	 * Releases the lock by person id, but only when the current user holds all three parts;
	 * otherwise it returns quietly.
	 */
	public void unlock() throws InternalFailure, AccessException {
		// make sure we're logged in
		AbstractSession.checkLoginStatus(this);

		try {
			// check lock status
			if (!getLaborResource().getPerson().isLockedByCurrentUser() ||
				!getLaborResource().getBaseResource().isLockedByCurrentUser() ||
				!getLaborResource().getPersonalData().isLockedByCurrentUser()) {
				// if any part is not locked by the current user,
				// there is nothing to unlock
				return;
			}

			ResourceProcessor.unlockLaborResource( Client.getDatabase(), Client.getSessionData(), getLaborResource().getPersonInternalId() );
		} catch (ExtException e) {
			// Lock-release failures are reported as InternalFailure, not as a wrapped PSException.
			throw new InternalFailure(this, e);
		} finally {
			// clear the save buffer
			if (getLaborResource().getDelayedSave() != null) {
				getLaborResource().getDelayedSave().resetState(false);
			}
		}
	}

	public void save(boolean autoUnlock) throws UnlockedSaveException, PSException {
		// Delegates with saveOther set to true, so the other version is written as well.
		save(autoUnlock, true);
	}

	/**
	 * Requires the current user to hold all three locks; that check runs before the try, so
	 * UnlockedSaveException reaches the caller unwrapped. With autoUnlock, the lock id is cleared
	 * before writing, so the saved record carries no lock.
	 */
	public void save( boolean autoUnlock, boolean saveOther ) throws UnlockedSaveException, PSException {
		// make sure we're logged in
		AbstractSession.checkLoginStatus(this);

		// check locks
		if (!getLaborResource().getPerson().isLockedByCurrentUser() ||
		    !getLaborResource().getBaseResource().isLockedByCurrentUser() || 
		    !getLaborResource().getPersonalData().isLockedByCurrentUser()) {
			throw new UnlockedSaveException(this);
		}

		try {
			// unlock on save?
			if (autoUnlock) {
				getLaborResource().setInternalLock(0);
			}
	
			// set db state
			getLaborResource().setDBstate(3);

			getLaborResource().prepareForSerialization();

			// update the cache
			Util.getSandbox().addResource(getLaborResource());

			// The name and state are captured just before the write, so a change made by
			// saveLaborResource itself is detected afterwards.
			String oldName = getLaborResource().getResourceName();
			int oldState = getLaborResource().getState();
	
			// do the save
			ResourceProcessor.saveLaborResource( Client.getDatabase(), Client.getSessionData(), getLaborResource());
			getLaborResource().setDBstate(1);

			// check for name change
			boolean nameChanged = false;
			// compareTo is case-sensitive, so a rename from "Alice" to "alice" counts as a change.
			if (getLaborResource().getResourceName().compareTo(oldName) != 0) {
				nameChanged = true;
			}
			
			// check for working/published change
			boolean stateChanged = false;
			if (getLaborResource().getState() != oldState) {
				stateChanged = true;
				// A state change is copied onto the other version, when one is loaded, so that
				// both versions agree.
				if (getLaborResource().getOtherMe() != null) {
					((LaborResource) getLaborResource().getOtherMe()).setState(getLaborResource().getState());
				}
			}

			// The other version is loaded into the sandbox, serialized and written with its own
			// saveLaborResource call; that call is a separate write, so a failure there comes
			// after this version is already stored.
			if (saveOther) {
				// save other version (use sandbox to save memory)
				Util.getSandbox().loadOtherVersion(getLaborResource());
				((LaborResource) getLaborResource().getOtherMe()).prepareForSerialization();

				ResourceProcessor.saveLaborResource( Client.getDatabase(), Client.getSessionData(), (LaborResource) getLaborResource().getOtherMe() );
				getLaborResource().getOtherMe().setDBstate(1);
			}
			
			// These exceptions are thrown only after everything has been saved, so callers should
			// treat them as notices. The message arguments are the old state, the new state, the
			// old name and the new name, in that order.
			if (stateChanged && nameChanged) {
				String msg = MessageFormat.format(resBdl.getString("This_resource_was_saved_but"), //$NON-NLS-1$
						   new Integer(oldState), new Integer(getLaborResource().getState()),
				           oldName, getLaborResource().getResourceName());
				throw new PSException(this, msg);
			} else if (stateChanged) {
				String msg = MessageFormat.format(resBdl.getString("This_resource_was_saved_but1"), //$NON-NLS-1$
						   new Integer(oldState), new Integer(getLaborResource().getState()));
				throw new PSException(this, msg);
			} else if (nameChanged) {
				String msg = MessageFormat.format(resBdl.getString("This_resource_was_saved_but2"), //$NON-NLS-1$
				           oldName, getLaborResource().getResourceName());
				throw new PSException(this, msg);
			}
		} catch (Throwable t) {
			// The notices above pass through this catch as well and come out wrapped.
			throw PSException.wrap(this, t);
		} finally {
			// clear the save buffer
			if (getLaborResource().getDelayedSave() != null) {
				getLaborResource().getDelayedSave().resetState(false);
			}
		}
	}

	/**
	 * Needs a login. The Cal is made from the work schedule on first call and cached in calendar.
	 */
	public Cal getActiveCalendar() throws AccessException, PSException {
		// make sure we're logged in
		AbstractSession.checkLoginStatus(this);
		
		try {
			if (calendar == null) {
				calendar = new Cal(getLaborResource().getWorkSchedule());
			}
	        return calendar;
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Applies the given Cal to the resource's schedule using the client calendar context; calendar
	 * is not replaced.
	 */
	public void setActiveCalendar(Cal cal) throws PSException {
		// make sure we're logged in
		AbstractSession.checkLoginStatus(this);

		try {
			getLaborResource().getSchedule().applyCalendar(cal, Client.getCalendarContext());
		} catch (InvalidDataException t) {
			// Validation errors keep their type and get this resource attached as their object;
			// anything else is wrapped.
			t.setPSObject(this);
			throw t;
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

	public LaborResource getLaborResource() {
		return this.laborResource;
	}

	/**
	 * Returns the person's internal id, or 0 when no labor resource is attached.
	 */
	public long getInternalId() {
		if (this.laborResource != null) {
			return this.laborResource.getPersonInternalId();
		} else {
			return 0;
		}
	}	

	public void setLaborResource(LaborResource laborResource) {
		this.laborResource = laborResource;		
	}

	@Override
	public FieldDataProvider getFieldDataProvider() {
		// All inherited field reads and writes go to the labor resource.
		return laborResource;
	}

	private void setReloadedOnLastLock( boolean reload ) {
		reloadedOnLastLock = reload;
	}
	
	@Override
	public String getCategoryName() {
		return resBdl.getString("Resource"); //$NON-NLS-1$
	}
	
	@Override
	public int getCategory() {
		return CATEGORY_ID;
	}

	@Override
	public String toString() {
		return getLaborResource().getResourceName();
	}

	// STATIC FIELD GETTER AND SETTER FUNCTIONS
	public static List getFieldValues( String fieldName) throws DataFormatException, PSException {
		// Uses the sandbox's shared resource field set, so the values belong to the field, not to
		// any one resource.
		return getFieldValues(fieldName, Util.getSandbox().getResourceFieldSet());
	}

	public static void setFieldValues( String fieldName, List values ) throws InvalidDataException, PSException {
		// Writes go to the same shared resource field set that getFieldValues reads.
		setFieldValues(fieldName, values, Util.getSandbox().getResourceFieldSet());
	}

	@Override
	public boolean changesCriticalPath() {
		// Always true, whatever changed.
		return true;
	}

	/**
	 * With success true, no database read happens and the calendar starts empty. With success
	 * false, the stored CalendarInputs for this person are fetched and merged into the pending
	 * calendar. An existing pending Cal is reused, not replaced. Every failure, including an
	 * access refusal, is only reported, so callers such as the constructors never fail here.
	 */
	public void loadPendingCalendar(boolean success, MergeWorkSchedule workSched) {
		// get pending calendar. It may be loaded at this point or previously
		try {
			CalendarInputs inputs = null;

			if (!success) {
				//retrieve only at non-transient level
				String where = "WHERE " + CalendarInputTable.personIdColumn.getFullName(Client.getDatabase().getMetaData()) + " = " + getLaborResource().getPersonInternalId(); //$NON-NLS-1$ //$NON-NLS-2$
				ServletConnection c = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDatabase(), CalendarInputs.class.getName(), where, false, null);
				ArrayList	errs;
				try {
					// Only the first matching record is used.
					inputs = (CalendarInputs) PersistentObject.getNextRemoteRecord(c);
				} finally {
					errs	= PersistentObject.endRemoteSelect(c);
				}
				if (!errs.isEmpty()) {
					// On server errors the method returns before touching the pending calendar or
					// its DB state.
					ErrorProcessing.reportMessage(ServletError.errListToString(errs, true, true));
					return;
				}
			}

			MergeWorkSchedule wsToUse = workSched;
			if (wsToUse == null) {
				// A null schedule falls back to one built from the sandbox's default calendar.
				wsToUse = new MergeWorkSchedule(Util.getSandbox().getDefaultCalendar());
			}

			// make sure this object is valid
			if (getPendingCalendarNoCriteria() == null) {
				setPendingCalendar(new Cal(wsToUse));
			}
			
			if (inputs == null) {
				// no pending inputs
		        // Default to New
				getPendingCalendarNoCriteria().setStatus( 0);	
				pendingCalDBstate = 2;			
			} else {			
				// set the schedule cal before merging
				inputs.getSchedule().setSandbox(sandbox);
				// This uses the checked getter, so a user who is neither approver nor the resource
				// gets an AccessException here, which the catch only reports.
				getPendingCalendar().mergeFrom(inputs);
				pendingCalDBstate = 3;
				pendingCalInternalVersion = inputs.getInternalVersion();
			}
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}		
	}

	/**
	 * Returns the pending calendar only to an approver of this resource or to the person itself;
	 * it may still be null if it was never loaded.
	 */
	public Cal getPendingCalendar() throws AccessException {
		// must either be an approver for this resource or the resource itself
		if (!approvalCriteriaMet() && !pendingCalMyWorkCriteriaMet()) {
			throw new AccessException(this, resBdl.getString("The_currently_logged_in_user1"), null);	 //$NON-NLS-1$
		}
	
		return (pendingCalendar);
	}
	
	/**
	 * Same field with no access check; it is used internally where the caller has already been
	 * checked.
	 */
	public Cal getPendingCalendarNoCriteria() {
		return (pendingCalendar);
	}
	
	public void setPendingCalendar(Cal newCal) {
		this.pendingCalendar = newCal;
	}

	/**
	 * Open to approvers and to the person itself. The check either returns true or throws, so any
	 * refusal surfaces as a wrapped exception, never as a silent skip.
	 */
	public void submitPendingCalendar() throws PSException {
		try {
			if (okForApprovalOrMyWorkCalendarOp()) {
	
				// set the pending status to submitted
				getPendingCalendar().setStatus( 2);
	
				// save the data
				rawSavePendingCalendar();
			}
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}		

	/**
	 * Unlike submit and save, approval is limited to approvers who can edit calendars.
	 */
	public void approvePendingCalendar() throws PSException {
		try {
			if (okForApprovalCalendarOp()) {

				// set the pending status to approved
				getPendingCalendar().setStatus( 3);
	
				// save the data
				rawSavePendingCalendar();
			}
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * The reason is stored before the status so both go out in the same save.
	 */
	public void reworkPendingCalendar(String reason) throws PSException {
		try {
			if (okForApprovalCalendarOp()) {

				getPendingCalendar().setReason( reason);
				getPendingCalendar().setStatus( 1);

				// save the data
				rawSavePendingCalendar();
			}
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Resets the status to 0 and saves; it has the same access rule as submit.
	 */
	public void savePendingCalendar() throws PSException {
		try {
			if (okForApprovalOrMyWorkCalendarOp()) {
	
				// set status to New
				getPendingCalendar().setStatus( 0);
	
				// save
				rawSavePendingCalendar();
			}
		} catch (Throwable t) {
			throw PSException.wrap(this, t);
		}
	}

	/**
	 * Writes the pending calendar as CalendarInputs, versioned against the person's personal data.
	 * Any stored state is sent as 3, while a calendar never stored keeps 2. Example: loaded with
	 * inputs gives 3, a save gives 1, and the next save turns that 1 back into 3.
	 */
	private void rawSavePendingCalendar() throws PSException {
		// save the data
		// get the inputs scrubbed
		if (pendingCalDBstate != 2) {
			pendingCalDBstate = 3;
		}
		CalendarInputs inputs = new CalendarInputs();
		 
		// The pending Cal is applied back into its own merge schedule so the inputs carry the
		// edited schedule.
		getPendingCalendarNoCriteria().getMergeWorkSchedule().applyCalendar( getPendingCalendar(), Client.getCalendarContext());
		inputs.setSchedule( getPendingCalendar().getMergeWorkSchedule());
		inputs.setInternalId( getLaborResource().getPersonInternalId());
		inputs.setStatus( getPendingCalendar().getStatus());
		inputs.setReason( getPendingCalendar().getReason());
		inputs.setDBstate( pendingCalDBstate);
		inputs.setInternalVersion(pendingCalInternalVersion);

		try {
			// The personal-data version is passed along with the inputs.
			List errors = ApprovalSaveProcessor.saveCalendarDataForInputs(getLaborResource().getPersonInternalId(),
					      getLaborResource().getResourceName(), 
						  getLaborResource().getPersonalData().getInternalVersion(),
						  inputs);
		    if ((errors != null) && !errors.isEmpty()) {
				// Only the first error is shown, preferring its formatted database message when it
				// has one.
				ApprovalSaveProcessor.SaveError err = (ApprovalSaveProcessor.SaveError)errors.get(0);
				String errMsg;
				if (err.getDbError() != null) {
					errMsg = err.getDbError().formatMessage();
				} else {
					errMsg = err.getMessage();
				}
				String msg = MessageFormat.format(resBdl.getString("There_was_a_problem_saving"), 
									   laborResource.getName(), errMsg);

				throw PSException.wrap( this, new ExtException(msg));
		    }				 

		    // if successful, change the status
			pendingCalDBstate = 1;
			
	        // refresh the personal data in the laborResource with the updated version
			LaborResource lr;
			// The refreshed personal data comes from the sandbox list that matches this resource's
			// own version, published or working.
			if( getLaborResource().getVersion() == PUBLISHED ) {
				lr = getLaborResource().getSandbox().getPublishedResources().findById(getLaborResource().getInternalId());
			} else {
				lr = getLaborResource().getSandbox().getWorkingResources().findById(getLaborResource().getInternalId());			    
			}
			getLaborResource().setPersonalData(lr.getPersonalData());

		} catch (Exception t) {
			throw PSException.wrap( this, t);
		}
		
	}
	
	/**
	 * Returns true or throws. It needs a login and a non-null pending calendar. getPendingCalendar
	 * itself throws AccessException before the null test when the caller is neither approver nor
	 * self. The caller must also be an approver who can edit calendars.
	 */
	private boolean okForApprovalCalendarOp() throws AccessException, InvalidDataException {
		// make sure we are logged in and the calendar is not null
		AbstractSession.checkLoginStatus(this);

		if (getPendingCalendar() == null) {
			throw new InvalidDataException(this, resBdl.getString("Pending_calendar_is_null")); //$NON-NLS-1$
		}
		
		if (!approvalCriteriaMet() || !Client.canEditCalendars()) {
			throw new AccessException(this, resBdl.getString("The_logged_in_user_does_not2"), null);	 //$NON-NLS-1$
		}
		
		return true;
	}
	
	/**
	 * The nested test is the same as requiring calendar edit rights together with either approver
	 * status or being the person itself.
	 */
	private boolean okForApprovalOrMyWorkCalendarOp() throws AccessException, InvalidDataException {
		// make sure we are logged in and the calendar is not null
		AbstractSession.checkLoginStatus(this);

		if (getPendingCalendar() == null) {
			throw new InvalidDataException(this, resBdl.getString("Pending_calendar_is_null")); //$NON-NLS-1$
		}

		// it must have a resource and either be an approver for this resource
		// or the resource itself
		if (!approvalCriteriaMet() || !Client.canEditCalendars()) {
			if (!pendingCalMyWorkCriteriaMet() || !Client.canEditCalendars()) {	
				throw new AccessException(this, resBdl.getString("The_logged_in_user_does_not2"), null);	 //$NON-NLS-1$
			}
		}

		return true;
	}
	
	/**
	 * True when the person is a resource and the current user either holds sub-right 50 or is one
	 * of the three managers of the resource's organization, matched by person id; absent managers
	 * are skipped.
	 */
	public boolean approvalCriteriaMet() {
		// resource exists and current user has permission 50
		// or is one of the resource's org-unit managers
		return (((getLaborResource().getPerson().isResource()) && 
			    ((Client.getPermissions().hasSubRight(50))
			     || ((getLaborResource().getOrganization().getManager1User() != null) &&
						(getLaborResource().getOrganization().getManager1User().getPersonID() ==
							Client.getCurrentUser().getPersonID())
					)
				    || ((getLaborResource().getOrganization().getManager2User() != null) &&
							(getLaborResource().getOrganization().getManager2User().getPersonID() ==
								Client.getCurrentUser().getPersonID())
						)
					|| ((getLaborResource().getOrganization().getManager3User() != null) &&
							(getLaborResource().getOrganization().getManager3User().getPersonID() ==
								Client.getCurrentUser().getPersonID())
						)
			    		)
			    		)
			    );  
	}

	/**
	 * True when the person is a resource and the current user's person id equals this resource's
	 * person id.
	 */
	private boolean pendingCalMyWorkCriteriaMet() {
		// resource exists and current user is the resource 
		return ((getLaborResource().getPerson().isResource() && 
					(Client.getCurrentUser().getPersonID() == getLaborResource().getPersonInternalId())));
	}

	/**
	 * @see com.selsaza.psnext.api.FieldAccessor#getBooleanField(java.lang.String)
	 */
	@Override
	public boolean getBooleanField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		// Each field getter below checks the organization's read right before delegating to the
		// labor resource; writes use the inherited setters, which this class leaves unchanged.
		return super.getBooleanField(fieldName);
	}

	/* @see com.selsaza.psnext.api.FieldAccessor#getDatedData(java.lang.String, int)
	 */
	@Override
	public List getDatedData( String fieldName, int type) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		return super.getDatedData( fieldName, type);
	}

	/**
	 * @see com.selsaza.psnext.api.FieldAccessor#getDateField(java.lang.String)
	 */
	@Override
	public Date getDateField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		return super.getDateField(fieldName);
	}	
	/**
	 * @see com.selsaza.psnext.api.FieldAccessor#getDoubleField(java.lang.String)
	 */
	@Override
	public double getDoubleField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		return super.getDoubleField(fieldName);
	}
	/**
	 * @see com.selsaza.psnext.api.FieldAccessor#getIntField(java.lang.String)
	 */
	@Override
	public int getIntField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		return super.getIntField(fieldName);
	}
	/**
	 * @see com.selsaza.psnext.api.FieldAccessor#getLongField(java.lang.String)
	 */
	@Override
	public long getLongField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		return super.getLongField(fieldName);
	}

	/**
	 * @see com.selsaza.psnext.api.FieldAccessor#getStringField(java.lang.String)
	 */
	@Override
	public String getStringField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		return super.getStringField(fieldName);
	}

	/*
	 * @see com.selsaza.psnext.api.FieldAccessor#getStringListField(java.lang.String)
	 */
	@Override
	public List getStringListField( String fieldName ) throws DataFormatException, PSException {
		// verify org unit's permission on view resources
		if (!getLaborResource().getOrganization().canReadResources()) {
			throw new PermissionException(this, resBdl.getString("The_currently_logged_in_user2")); //$NON-NLS-1$
		}
		// As with the other getters, the read-right check comes before the superclass call, so a
		// refused read never touches the field data.
		return super.getStringListField(fieldName);
	}

}
