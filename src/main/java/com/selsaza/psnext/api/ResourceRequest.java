package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.customize.ClientCommand;
import com.selsaza.psnext.projectplanner.ResourceRequestToolBar;
import com.selsaza.psnext.resourcemgr.ContractToolBar;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Wrapper for a resource request, with its project manager and resource manager actions.
 */
public class ResourceRequest extends Wrapper
	implements ResourceRequestToolBar.IteratorProvider, ContractToolBar.ContractListener {

	public static final int CATEGORY_ID = 20;
	public static ResourceBundle res = ExtResourceBundle.forBaseName("api.ResourceRequest");

	private com.selsaza.psnext.projectplanner.ResourceRequest request;
	/**
	 * True when the request is handled from the project manager side.
	 */
	public boolean pmSide = false;

	/**
	 * Set to false at the start of each lock attempt and to true only after a successful lock that
	 * refreshed client data.
	 */
	private boolean reloadedOnLastLock;

	/**
	 * Built lazily by getCommitmentList and then cached; later changes to the request's
	 * commitments are not reflected.
	 */
	private WrappedList commitments;

	/**
	 * The actions are created during field initialization and hold this wrapper as their provider
	 * or listener, so they always act on this request.
	 */
	private ExtAction pmSubmit = new APIpmSubmitAction(sandbox, this);
	private ExtAction pmRecall = new APIpmRecallAction(sandbox, this);
	private ExtAction pmApprove = new APIpmApproveAction(sandbox, this);
	private ExtAction pmRevise = new APIpmReviseAction(sandbox, this);
	private ExtAction pmRework = new APIpmReworkAction(sandbox, this);
	private ExtAction rmSubmit = new APIrmSubmitAction(sandbox, this);
	private ExtAction rmRecall = new APIrmRecallAction(sandbox, this);
	private ExtAction rmRework = new APIrmReworkAction(sandbox, this);

	private class APIpmSubmitAction extends ResourceRequestToolBar.SubmitAction implements ClientCommand.APICommand{
		public APIpmSubmitAction(Sandbox sandbox, ResourceRequestToolBar.IteratorProvider provider)
		{
			super(sandbox, provider);
		}
	}
	private class APIpmRecallAction extends ResourceRequestToolBar.RecallAction implements ClientCommand.APICommand{
		public APIpmRecallAction(Sandbox sandbox, ResourceRequestToolBar.IteratorProvider provider)
		{
			super(sandbox, provider);
		}
	}
	private class APIpmApproveAction extends ResourceRequestToolBar.ApproveAction implements ClientCommand.APICommand{
		public APIpmApproveAction(Sandbox sandbox, ResourceRequestToolBar.IteratorProvider provider)
		{
			super(sandbox, provider);
		}
	}
	private class APIpmReviseAction extends ResourceRequestToolBar.ReviseAction implements ClientCommand.APICommand{
		public APIpmReviseAction(Sandbox sandbox, ResourceRequestToolBar.IteratorProvider provider)
		{
			super(sandbox, provider);
		}
	}
	private class APIpmReworkAction extends ResourceRequestToolBar.ReworkAction implements ClientCommand.APICommand{
		public APIpmReworkAction(Sandbox sandbox, ResourceRequestToolBar.IteratorProvider provider)
		{
			super(sandbox, provider);
		}
	}
	private class APIrmSubmitAction extends ContractToolBar.SubmitAction implements ClientCommand.APICommand{
		public APIrmSubmitAction(Sandbox sandbox, ContractToolBar.ContractListener listener)
		{
			super(sandbox, listener);
		}
	}
	private class APIrmRecallAction extends ContractToolBar.RecallAction implements ClientCommand.APICommand{
		public APIrmRecallAction(Sandbox sandbox, ContractToolBar.ContractListener listener)
		{
			super(sandbox, listener);
		}
	}
	private class APIrmReworkAction extends ContractToolBar.ReworkAction implements ClientCommand.APICommand{
		public APIrmReworkAction(Sandbox sandbox, ContractToolBar.ContractListener listener)
		{
			super(sandbox, listener);
		}
	}

	static class ResourceRequestList extends WrappedList {
		/** The requests an iterator of the request provider walks, from its start, as a list. */
		private static List requestsOf(ExtIterator requests) {
			List list = new ArrayList();
			requests.reset();
			while (requests.hasNext()) {
				list.add(requests.next());
			}
			return list;
		}

		/**
		 * Builds the list of resource requests of the given project.
		 *
		 * @param  project
		 *
		 */
		public ResourceRequestList(com.selsaza.psnext.projectplanner.Project project) {

			// The superclass receives the project's requests and the project id as container id,
			// which equals getParentID for requests whose parent is that project.
			super(requestsOf(Util.getSandbox().getRequestProvider().getProjectRequests(project)), project.getId());
			for (Iterator<com.selsaza.psnext.projectplanner.ResourceRequest> iter = list.iterator(); iter.hasNext();) {
				com.selsaza.psnext.projectplanner.ResourceRequest rr = iter.next();
				ResourceRequest apiRR = new ResourceRequest( rr, true );
				addIt(new Long(rr.getInternalId()).toString(), apiRR);
			}

		}

		public ResourceRequestList(com.selsaza.psnext.projectplanner.Task parent) {

			// Container id is the task's getName15, matching getParentID for task-owned requests.
			super(requestsOf(Util.getSandbox().getRequestProvider().getTaskRequests(parent)), parent.getName15());
			// A task that does not accept requests gets an empty list, even if the provider
			// returned requests for it.
			if ( parent.acceptsResourceRequests() ) {
				for (Iterator<com.selsaza.psnext.projectplanner.ResourceRequest> iter = list.iterator(); iter.hasNext();) {
					com.selsaza.psnext.projectplanner.ResourceRequest rr = iter.next();
					ResourceRequest apiRR =  new ResourceRequest( rr, true );
					addIt(new Long(rr.getInternalId()).toString(), apiRR);
				}
			}
			else
				list = new ArrayList<com.selsaza.psnext.projectplanner.ResourceRequest>();
		}

		/**
		 *@see WrappedList#getTypeName
		 */
		public String getTypeName() {
			return getClass().getName();
		}

		/**
		 *@see WrappedList#checkTypeAndGetContainerId
		 */
		public String checkTypeAndGetContainerId(Object object) {
			String parent = null;
			if (object instanceof ResourceRequest) {
				parent = ((ResourceRequest)object).getParentID();
			}
			return parent;
		}

		/**
		 * @see WrappedList#removeFromPSNextList
		 */
		public void removeFromPSNextList(int pos) {
			com.selsaza.psnext.projectplanner.ResourceRequest rr =
				(com.selsaza.psnext.projectplanner.ResourceRequest) this.list.get(pos);
			// Removal marks the request with DB state 4 after locking it; a failed lock becomes an
			// unchecked RuntimeException.
			try {
				rr.lock();
				rr.setDBstate(4);
			} catch (com.selsaza.psnext.framework.LockException e) {
				throw new RuntimeException(WrappedList.res.getString("remove_failed"), e);
			}
		}
	}

	/**
	 * Create a new empty resource request with default fields, and initialize hidden fields.
	 * It is attached to the specified project. The new object is not yet in the database.
	 *
	 * @param parent Project.
	 */
	public ResourceRequest(Project parent) {
		super( Util.getSandbox() );
		request = new com.selsaza.psnext.projectplanner.ResourceRequest( sandbox, parent.getFieldDataProvider() );
		pmSide = true;
	}

	public ResourceRequest(Task parent) {
		super( Util.getSandbox() );
		// Rejects tasks that do not accept resource requests before any request object is created.
		if ( !((com.selsaza.psnext.projectplanner.Task)parent.getWrappedObject()).acceptsResourceRequests() )
			throw new RuntimeException(res.getString("A_ResourceRequest_can_only") );
		request = new com.selsaza.psnext.projectplanner.ResourceRequest( sandbox, parent.getFieldDataProvider() );
		pmSide = true;
	}


	/**
	 * Wraps the given request and sets the pmSide field.
	 *
	 * @param newRequest
	 * @param isPMSide
	 */
	public ResourceRequest(com.selsaza.psnext.projectplanner.ResourceRequest newRequest, boolean isPMSide) {
		// Delegating constructor leaves pmSide false unless isPMSide overrides it here.
		this(newRequest);
		pmSide = isPMSide;
	}

	/**
	 * Wraps the given request on the resource manager side.
	 *
	 * @param newRequest
	 */
	public ResourceRequest(com.selsaza.psnext.projectplanner.ResourceRequest newRequest) {
		super( Util.getSandbox() );
		request = newRequest;
	}

	/**
	 * @return API list of commitments
	 */
	public List getCommitmentList() throws PSException {
		if (commitments == null) {
			try {
				commitments =
					new ResourceCommitment.ResourceCommitmentList(request);
			} catch (Throwable e) {
				throw PSException.wrap(this, e);
			}
		}
		return commitments;
	}

	/**
	 * @return A boolean indicating whether the most recent call to lock
	 * resulted in a call to PSNext referesh data from the DB
	 * (true means DB refresh, else no).
	 */
	public boolean wasReloadedOnLastLock() {
		return reloadedOnLastLock;
	}

	//overriden methods

	/**
	 * Lock the request
	 *
	 * @throws LockException for any problem with locking
	 * @throws PermissionException for lack of permission to lock
	 * @throws AccessException for lack of access to lock the request.
	*/
	public void lock()
		throws LockException, PermissionException, AccessException, PSException {

		AbstractSession.checkLoginStatus( this );

		// Only a manager of the request's organization may lock it.
		if(request.getOrganization().isManagedByCurrentUser() == false)
			throw new PermissionException(this, res.getString("The_currently_logged_in_user"));

		if (!Client.getPermissions().hasObjectRight(3))
			throw new AccessException(this, res.getString("The_logged_in_user_does_not1"), null);

		// When the owning project is already locked by this user, a separate request lock is
		// rejected; the same check guards unlock and save.
		if (request.getProject() != null && request.getProject().isLockedByCurrentUser()) {
			throw new LockException(this, res.getString("lockNotRequired"));
		}

		try {
			reloadedOnLastLock = false;
			DBMetaData meta = Client.getDatabase().getMetaData();
			// Builds a WHERE clause selecting this request's row by internal id for POLocker.
			String where = "WHERE " +
			    com.selsaza.psnext.projectplanner.ResourceRequest.Table.internalIdColumn.getFullName(meta) +
			    " = " + request.getInternalID();
			POLocker locker = new POLocker(request, where);
			locker.tryLock();
			if (locker.isLocked()) {
				// Client data is refreshed before copying the locked copy into the wrapped
				// request, so the wrapper holds database state plus the new lock.
				Client.refreshAll();
				reloadedOnLastLock = true;
				com.selsaza.psnext.projectplanner.ResourceRequest rr =
						(com.selsaza.psnext.projectplanner.ResourceRequest) locker.getLockedObject();
				rr.setDBstate(1);
			    rr.rebindSandbox(Util.getSandbox());
				rr.setState(2);

				// The wrapped request is updated in place rather than replaced, so existing
				// references to it stay valid.
				request.copyFrom(rr);
				request.setInternalLock( Client.getCurrentUser().getInternalId());
				request.setSessionID(Client.getSessionData().getSessionID());
			}
			else {
				// Prefers the locker's own failure message when it gives a reason, else a generic
				// message.
				if( locker.getFailureReason().length() > 0 )
					throw new LockException(this, locker.getFailureMessage());
				else
					throw new LockException(this, res.getString("Unable_to_lock"));
			}
		} catch (Throwable e) {
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Unlock the resource request.
	 *
	 * @throws LockException for any problem with unlocking
	 */
	public void unlock() throws InternalFailure, AccessException, PSException {
		AbstractSession.checkLoginStatus( this );
		if (request.getProject() != null && request.getProject().isLockedByCurrentUser()) {
			throw new LockException(this, res.getString("lockNotRequired"));
		}

		try {
			// Unlocking a request not locked by the current user is a silent no-op.
			if (!request.isLockedByCurrentUser()) {
				return;
			}

			ResourceProcessor.unlockResourceRequest(Client.getDatabase(),
					   Client.getSessionData(), request.getInternalId());

			request.setInternalLock(0L);
		} catch (Throwable e) {
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Persist the resource request.
	 *
	 * @throws UnlockedSaveException for save without lock on object. Calling lock first
	 * prevents this error
	 */
	public void save(boolean withRetry) throws UnlockedSaveException, PSException {
		AbstractSession.checkLoginStatus( this );
		if (request.getProject() != null && request.getProject().isLockedByCurrentUser()) {
			throw new LockException(this, res.getString("lockNotRequired"));
		}

		try {
			//must have the lock in order to do the save
			if (!request.isLockedByCurrentUser()) {
				throw new UnlockedSaveException(this);
			}
			saveWithStatus(request);
		} catch (Throwable e) {
			throw PSException.wrap(this, e);
		}
	}

	/**
	 * Action. Submit a requestion to RM.
	 *
	 * @throws PSException Wrong State
	 */
	public void PMsubmit() throws PSException {
    	// Enabled state is refreshed against the current request state before checking it; the
    	// other PM and RM actions follow the same pattern.
    	pmSubmit.applyEnabled(pmSubmit);
		if (pmSubmit.isEnabled()){
			try {
				pmSubmit.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		} else {
			// The error message includes the current status field so the caller can see why the
			// transition was refused.
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}
	/**
	 * Action. Recall a requestion to RM.
	 *
	 * @throws PSException Wrong State
	 */
	public void PMrecall() throws PSException {
    	pmRecall.applyEnabled(pmRecall);
    	if (pmRecall.isEnabled()){
			try {
				pmRecall.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
    	} else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}
	/**
	 * Action. Rework a request.
	 *
	 * @throws PSException Wrong State
	 */
	public void PMrework() throws PSException {
    	pmRework.applyEnabled(pmRework);
		if (pmRework.isEnabled()){
			try {
				pmRework.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		} else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}
	/**
	 * Action. Revise a request.
	 *
	 * @throws PSException Wrong State
	 */
	public void PMrevise() throws PSException {
    	pmRevise.applyEnabled(pmRevise);
		if (pmRevise.isEnabled()){
			try {
				pmRevise.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		} else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}
	/**
	 * Action. Approve a request.
	 *
	 * @throws PSException Wrong State
	 */
	public void PMapprove() throws PSException {
    	pmApprove.applyEnabled(pmApprove);
		if (pmApprove.isEnabled()){
			try {
				pmApprove.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		}else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}

	/**
	 * Action. Truncate PM view for request.
	 *
	 * @param from Date
	 * @throws PSException For wrong date
	 */
	public void PMtruncate(java.util.Date from) throws PSException {
		try {
			FieldDateData dd = new FieldDateData( sandbox );
			// A null date throws NullPointerException here, which is not wrapped in PSException.
			dd.setDateMillis(from.getTime());
			ResourceRequestToolBar.truncateRequests(sandbox, getSelectedRequestsIterator(), dd);
		} catch (ApiRuntimeException e) {
			throw new PSException(e.getMessage(),e.getCause());
		}
	}
	/**
	 * Action. Submit a requestion to RM.
	 *
	 * @throws PSException Wrong State
	 */
	public void RMsubmit() throws PSException {
		rmSubmit.applyEnabled(rmSubmit);
		if (rmSubmit.isEnabled()){
			try {
				rmSubmit.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		}else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
 	}
	/**
	 * Action. Recall a requestion to RM.
	 *
	 * @throws PSException Wrong State
	 */
	public void RMrecall() throws PSException {
		rmRecall.applyEnabled(rmRecall);
		if (rmRecall.isEnabled()){
			try {
				rmRecall.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		}else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}
	/**
	 * Action. Rework a request.
	 *
	 * @throws PSException Wrong State
	 */
	public void RMrework() throws PSException {
		rmRework.applyEnabled(rmRework);
		if (rmRework.isEnabled()){
			try {
				rmRework.actionPerformed(null);
			} catch (ApiRuntimeException e) {
				throw new PSException(e.getMessage(),e.getCause());
			}
		}else {
			throw new PSException( MessageFormat.format( res.getString("Wrong_State"), String.valueOf( getStringField("status") ) ));
		}
	}

  /**
   * @see Wrapper#getCategory
   */
  public int getCategory(){
    return CATEGORY_ID;
  }

  /**
   * @see Wrapper#getCategoryName
   */
  public String getCategoryName(){
	  return res.getString("Resource_Request");
  }

  public String toString() {
	  return new Long(request.getInternalId()).toString();
  }

	// every field change locks the request first
	public void clearDatedData(String fieldName, Date beginDate,
		Date endDate) throws DataFormatException, PSException {
		lockIt();
		super.clearDatedData(fieldName, beginDate, endDate);
	}

	public void setBooleanField(String fieldName, boolean newValue)
		throws DataFormatException, PSException {

		lockIt();
		super.setBooleanField(fieldName, newValue);
	}

	public void setDatedData(String fieldName, List infoList)
		throws DataFormatException, PSException {

		lockIt();
		super.setDatedData(fieldName, infoList);
	}

	public void setDateField(String fieldName, Date newValue)
		throws DataFormatException, PSException {

		lockIt();
		super.setDateField(fieldName, newValue);
	}

	public void setDoubleField(String fieldName, double newValue)
		throws DataFormatException, PSException {

		lockIt();
		super.setDoubleField(fieldName, newValue);
	}

	public void setIntField(String fieldName, int newValue)
		throws DataFormatException, PSException {

		lockIt();
		super.setIntField(fieldName, newValue);
	}

	public	void setListField(String fieldName, List newValue)
			throws DataFormatException, PSException {
		lockIt();
		super.setListField(fieldName, newValue);
	}

	public void setLongField(String fieldName, long newValue)
		throws DataFormatException, PSException {

		lockIt();
		super.setLongField(fieldName, newValue);
	}

	public void setStringField(String fieldName, String newValue)
		throws DataFormatException, PSException {
		lockIt();
		super.setStringField(fieldName, newValue);
	}

	public void setStringListField(String fieldName, List newValue)
		throws DataFormatException, PSException {

		lockIt();
		super.setStringListField(fieldName, newValue);
	}

	public void setValue(String fieldName, Object newValue) throws PSException {
		lockIt();
		super.setValue(fieldName, newValue);
	}

	public void updateDatedData(String fieldName, List infoList)
		throws DataFormatException, PSException {
		lockIt();
		super.updateDatedData(fieldName, infoList);
	}

	/**
	 * Every field setter calls this first, so editing a field takes the request lock as a side
	 * effect.
	 */
	private void lockIt() throws LockException {
		try {
			if (request.lock() == 0L) {
				// a return value of 0 is not treated as an error
			}
		} catch (com.selsaza.psnext.framework.LockException le) {
			// Framework lock failures are rethrown as the API LockException with the original lock
			// code.
			throw new LockException(this, le.getLockCode());
		}
	}
    //end overriden methods

	/**
	 * Return the wrapped object.
	 *
	 * @return Object The wrapped object (a com.selsaza.psnext.projectplanner.ResourceRequest)
	 */
	public Object getWrappedObject() {
		return request;
	}

	/**
	 * Determines whether the entity represented by this object
	 * changes the critical path when changed.
	 *
	 * @return boolean
	 */
	public boolean changesCriticalPath() {
		return false;
	}

	/**
	 * Returns a String that uniquely identifies this object
	 * @return String
	 */
	public String getID() {
		return new Long(request.getInternalId()).toString();
	}

	/**
	 * Returns the object that provides field data for this object
	 * (this is the object that does the actual work associated with getters and setters).
	 * @return Object
	 */
	public FieldDataProvider getFieldDataProvider() {
		return request;
	}


	/**
	 * Returns the project id or task getName15 used as list container ids; any other parent yields
	 * an empty string.
	 */
	public String getParentID() {
		Object parent = request.getParent();
		if ( parent instanceof com.selsaza.psnext.projectplanner.Project )
			return ((com.selsaza.psnext.projectplanner.Project)parent).getId();
		if ( parent instanceof com.selsaza.psnext.projectplanner.Task )
			return ((com.selsaza.psnext.projectplanner.Task)parent).getName15();
		return "";
	}


	/**
	 * Implements IteratorProvider method.
	 * @return The ExtIterator over the selected rows.
	 */
	public ExtIterator getSelectedRequestsIterator() {
		// Actions act only on this single wrapped request.
		return new OneObjectExtIterator(request);
	}

	/**
	 * Persists the wrapped resource request. Assumes that the resource request is locked by the
	 * current user.
	 * @param request ignored; the wrapped request is the one persisted
	 */
	public void saveWithStatus(com.selsaza.psnext.projectplanner.ResourceRequest request) {
		try {
			// Always saves this.request, never the parameter, with retry enabled.
			ResourceProcessor.saveResourceRequestWithRetry( this.request, true);
		} catch (ExtException e) {
			throw new RuntimeException(res.getString("save_error"), e);
		}
	}


	  /**
	   * @param field the field to check.
	   * @return true when the field is not subject to the request state check, false otherwise.
	   * @throws AccessException when the field may not be edited.
	   */
	public boolean doIsEditableCheck(Field field) throws AccessException {
	  	// On the PM side, fields without bit eight are editable in any state and return true.
	  	if( pmSide ) {
			if( !field.isBitEight() )
		  		return true;

			// PM-side edits of state-checked fields are allowed only in request states 0, 6 and 7.
			int[] dbStates = { 0, 6, 7 };
			if( !request.isStateIn(dbStates) )
				throw new AccessException(this, res.getString("Field_is_not_editable_"), null);
	  	} else {
			// RM side requires managing the organization, a state in 1, 2 or 5, and the comments
			// field.
			if(request.getOrganization().isManagedByCurrentUser() == false)
				throw new AccessException(this, res.getString("Field_is_not_editable_"), null);

			int[] dbStates = { 1, 2, 5 };
			if(!request.isStateIn(dbStates))
				throw new AccessException(this, FieldAccessor.res.getString("Field_is_not_editable_"), null);

			// only the comments field is editable on the resource manager side
			if(!(field instanceof com.selsaza.psnext.projectplanner.ResourceRequest.CommentsField ))
				throw new AccessException(this, FieldAccessor.res.getString("Field_is_not_editable_"), null);

	  	}

	  	// False means the field passed the state checks above.
	  	return false;
	}

}
