/*
 * Keeps each parent provider's resource requests in an undoable list, held in an undoable map
 * keyed by provider identity. loadRequests fills the map from the database with undo recording
 * off, validating and rebinding each loaded request before filing it under its parent.
 * getOrLoadRequests loads one provider lazily, and addRequest inserts or replaces a request by
 * internal id. saveChanges writes every matching request whose DB state is not 1 and then sets it
 * back to 1. unlockAndRemove releases the current user's locks in one remote save and drops the
 * matching requests, and the nested Criteria classes choose which requests these passes touch.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.resourcemgr.ResourceProcessor;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoArrayList;
import com.selsaza.psnext.undo.UndoHashMap;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Maintains the resource requests grouped by their parent provider.
 */
public class ResourceRequestMap {
	public static ResourceBundle bundle;
	/**
	 * Values are UndoArrayList instances reached through get2/put2, so changes to the map can take
	 * part in undo.
	 */
	public UndoHashMap requestsByProvider;

	static {
		bundle = ExtResourceBundle.load("projectplanner.ResourceRequestMap");
	}

	public ResourceRequestMap() {
		// Wrapping an IdentityHashMap means two distinct provider objects always get separate
		// lists, even if they compare equal.
		requestsByProvider = new UndoHashMap(new IdentityHashMap());
	}

	/**
	 * providersById maps Long internal ids to providers: the keys build the IN list and the values
	 * become each loaded request's parent.
	 */
	public void loadRequests(Sandbox sandbox, HashMap providersById)
			throws Exception {
		DBMetaData metaData = Client.getDatabase().getMetaData();
		ExtIterator iter = new CollectionExtIterator(providersById.keySet());
		iter.reset();
		// Undo is switched off so loading records no undo steps, and the finally block restores
		// the previous setting even when loading fails.
		boolean oldUndoState = ExtUndoManager.isUndoEnabled();
		try {
			ExtUndoManager.setUndoEnabled(false);
			while (iter.hasNext()) {
				// joinSql turns ids taken from iter into a SQL list, and the outer loop repeats
				// until iter is exhausted or it returns null.
				String sql = SqlListBuilder.joinSql(iter);
				if (sql == null)
					break;
				// For example, if sql is "12,15" the clause becomes WHERE (<projOrWp column> IN
				// (12,15)).
				sql = " WHERE ("
						+ ResourceRequest.Table.projOrWpIdColumn
								.getFullName(metaData) + " IN (" + sql + "))";
				ArrayList loadedRequests = (ArrayList) WorkerThreadManager
						.loadRecordsForSession(ResourceRequest.class.getName(),
								sql, bundle.getString("LoadRequestsMsg"),
								10000).value;

				if (loadedRequests != null) {
					// All loaded requests are validated first so their requirements can be
					// fulfilled in one call before any request is rebound.
					ValidateRequirements reqs = new ValidateRequirements();
					Iterator iter2 = loadedRequests.iterator();
					while (iter2.hasNext()) {
						ResourceRequest req = (ResourceRequest) iter2.next();
						req.validate(sandbox, reqs);
					}
					sandbox.fulfillRequirements(reqs, true);
					// The set holds each touched list once, so every list is sorted only once per
					// batch.
					HashSet tmpChangedLists = new HashSet();
					iter2 = loadedRequests.iterator();
					while (iter2.hasNext()) {
						ResourceRequest req = (ResourceRequest) iter2.next();
						req.rebindSandbox(sandbox);
						// The Long key must match the key type of providersById, or the parent
						// lookup returns null.
						req.setParent(providersById
								.get(new Long(req.getWorkId())));
						// DB state 1 is also the state saveChanges restores after writing, so a
						// freshly loaded request is not counted as dirty.
						req.setDBstate(1);

						defaultOrganization(req);

						UndoArrayList vecReqs = (UndoArrayList) requestsByProvider
								.get2(req.getParent());
						addOrReplace(vecReqs, req);
						// A list that addOrReplace has just created is not collected here. A
						// second request for the same parent finds that list through get2, so any
						// list holding two or more loaded requests still gets sorted.
						if (vecReqs != null) {
							tmpChangedLists.add(vecReqs);
						}
					}
					Iterator changedListIter = tmpChangedLists.iterator();
					while (changedListIter.hasNext()) {
						UndoArrayList vecReqs = (UndoArrayList) changedListIter
								.next();
						vecReqs.sort();
					}
				}
			}
		} catch (Exception exc) {
		} finally {
			ExtUndoManager.setUndoEnabled(oldUndoState);
		}
	}

	/**
	 * Never loads: a provider that has no list in the map yields null.
	 */
	public ArrayList getRequests(FieldDataProvider provider) {
		UndoArrayList vecReqs = (UndoArrayList) requestsByProvider
				.get2(provider);
		return vecReqs != null ? vecReqs.getItems() : null;
	}

	public ArrayList getOrLoadRequests(Sandbox sandbox, FieldDataProvider wp) {
		UndoArrayList vec = (UndoArrayList) requestsByProvider.get2(wp);
		if (vec == null) {
			HashMap h = new HashMap();
			h.put(new Long(wp.getInternalId()), wp);
			try {
				loadRequests(sandbox, h);
				vec = (UndoArrayList) requestsByProvider.get2(wp);
				// Storing an empty list when the load found nothing keeps later calls from
				// querying the database again for this provider.
				if (vec == null) {
					vec = new UndoArrayList();
					requestsByProvider.put2(wp, vec);
				}
			} catch (Exception exc) {
			}
		}
		// A failed load leaves vec null: null is returned, as getRequests does for a provider
		// never loaded.
		return vec != null ? vec.getItems() : null;
	}

	/**
	 * defaultOrganization runs only when the lock is obtained; a failed lock leaves the request
	 * unchanged.
	 */
	public boolean tryLock(ResourceRequest request) {
		if (Locker.Helper.tryLock(request)) {
			defaultOrganization(request);
			return true;
		}
		return false;
	}

	private void defaultOrganization(ResourceRequest request) {
		// Reset the state of requests without an organization:
		if (request.getOrganization() == null
				&& request.getState() != 4) {
			request.setState(0);
		}
	}

	/**
	 * Returns false only when the matching request is locked by the current user and its DB state
	 * is not 1, so local edits are kept. A null list is created, stored under the request's parent
	 * and appended to. A request with a negative id is always appended without a duplicate check.
	 * Otherwise a request with the same internal id is replaced in place, or the new one is
	 * appended if none matches.
	 */
	private boolean addOrReplace(UndoArrayList vecReqs, ResourceRequest request) {
		if (vecReqs == null) {
			vecReqs = new UndoArrayList();
			requestsByProvider.put2(request.getParent(), vecReqs);
		} else if (request.getInternalId() >= 0) {
			for (int i = 0; i < vecReqs.size5(); i++) {
				ResourceRequest existingRequest = (ResourceRequest) vecReqs
						.get4(i);
				if (existingRequest.getInternalId() == request.getInternalId()) {
					// Ensure requests for a locked object isn't loaded:
					if (existingRequest.isLockedByCurrentUser()
							&& existingRequest.getDBstate() != 1)
						return false;

					vecReqs.set(i, request);
					return true;
				}
			}
		}
		vecReqs.add5(request);
		return true;
	}

	/**
	 * The request's parent must already be set, because it is the key used to find the list.
	 */
	public boolean addRequest(ResourceRequest request) {
		UndoArrayList vecReqs = (UndoArrayList) requestsByProvider
				.get2(request.getParent());
		return addOrReplace(vecReqs, request);
	}

	/**
	 * Accepts a null list and returns false for it.
	 */
	public static boolean anyMatch(ArrayList reqs, Criteria crit) {
		if (reqs != null) {
			Iterator iter = reqs.iterator();
			while (iter.hasNext()) {
				ResourceRequest request = (ResourceRequest) iter.next();
				if (crit.accepts(request)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean containsMatching(Criteria crit) {
		Iterator iter = requestsByProvider.values().iterator();
		while (iter.hasNext()) {
			UndoArrayList reqs = (UndoArrayList) iter.next();
			if (reqs != null && anyMatch(reqs.getItems(), crit)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both criteria must hold: the request belongs to proj by reference and its DB state is not 1.
	 */
	public boolean hasRequestsFor(Project proj) {
		return containsMatching(new CompoundCriteria(new ProjCriteria(
				proj), new ModifiedStateCriteria()));
	}

	public static class ModifiedStateCriteria implements Criteria {
		@Override
		public boolean accepts(Object element) {
			return ((ResourceRequest) element).getDBstate() != 1;
		}

		@Override
		public Object clone() {
			return new ModifiedStateCriteria();
		}
	}

	public static class NonDeletedCriteria implements Criteria {
		@Override
		public boolean accepts(Object element) {
			return ((ResourceRequest) element).getDBstate() != 4;
		}

		@Override
		public Object clone() {
			return new NonDeletedCriteria();
		}
	}

	public static class ProjCriteria implements Criteria {
		public Project project;

		public ProjCriteria(Project proj) {
			project = proj;
		}

		@Override
		public boolean accepts(Object element) {
			// Projects are compared by reference, not by equals.
			return ((ResourceRequest) element).getProject() == project;
		}

		@Override
		public Object clone() {
			return new ProjCriteria(project);
		}
	}

	/**
	 * Makes two passes. The first applies auto-locking, links parents and counts dirty and new
	 * requests. The second, run only if something is dirty, writes each dirty matching request and
	 * resets its DB state to 1.
	 */
	public void saveChanges(Sandbox sandbox, Criteria crit) throws Exception {
		int numDirty = 0;
		int numNew = 0;
		boolean autoLock = false;
		// Registry field 5 gives the auto-lock flag; if computeData returns null, autoLock stays
		// false.
		FieldBooleanData autoLockField = (FieldBooleanData) FieldSandboxUtilities
				.getFieldById(sandbox.getFieldRegistry(), 5)
				.computeData(sandbox);
		if (autoLockField != null) {
			autoLock = autoLockField.getValue();
		}
		Iterator iter = requestsByProvider.values().iterator();
		while (iter.hasNext()) {
			UndoArrayList vec = (UndoArrayList) iter.next();
			Iterator iter2 = vec.getItems().iterator();
			while (iter2.hasNext()) {
				ResourceRequest req = (ResourceRequest) iter2.next();
				if (crit.accepts(req)) {

					// Ensure loaded requests get automatically locked:
					if (autoLock) {
						// A matching request in state 0 moves to state 1. If it was unchanged (DB
						// state 1) it becomes DB state 3 so the second pass writes it, and it is
						// locked unless the current user already holds the lock.
						if (req.getState() == 0) {
							req.setState(1);
							if (req.getDBstate() == 1)
								req.setDBstate(3);
							if (!req.isLockedByCurrentUser())
								req.lock();
						}
					}
					// Ensure parent is linked:
					req.linkToParent(false);
					if (req.getDBstate() != 1) {
						++numDirty;
						// Only requests in DB state 2 with a negative internal id need a new id,
						// and they set the size of the id block.
						if (req.getDBstate() == 2
								&& req.getInternalId() < 0)
							++numNew;
					}
				}
			}
		}
		if (numDirty > 0) {
			ClientSession session = Util.getClientSession();
			// The block size is set before any allocateId call. For example, 3 new requests give a
			// block size of 3 for the 3 allocations that follow.
			session.setIdBlockSize(numNew);
			Iterator vecIter = requestsByProvider.values().iterator();
			while (vecIter.hasNext()) {
				UndoArrayList vec = (UndoArrayList) vecIter.next();
				Iterator iter2 = vec.getItems().iterator();
				while (iter2.hasNext()) {
					ResourceRequest req = (ResourceRequest) iter2.next();
					if (crit.accepts(req)
							&& req.getDBstate() != 1) {
						if (req.getDBstate() == 2) {
							Verify.check(req.getInternalId() < 0);
							if (req.getInternalId() < 0) {
								// A new request gets an allocated id and the current session id,
								// and then the current user's internal lock, before it is saved.
								req.setInternalId(session.allocateId());
								req.setSessionID(Client.getSession().getSessionID());
							}
							req.setInternalLock(Client.getCurrentUser()
									.getInternalID());
							ResourceProcessor.saveResourceRequest(
									Client.getDatabase(), Client.getSession(), req);
							sandbox.getOrganizationIndex().update((OrganizedPO) req);
						} else if (req.getDBstate() == 3) {
							Verify.check(req.isLockedByCurrentUser());
							ResourceProcessor.saveResourceRequest(
									Client.getDatabase(), Client.getSession(), req);
							sandbox.getOrganizationIndex().update((OrganizedPO) req);
						} else if (req.getDBstate() == 4) {
							Verify.check(req.getInternalId() < 0
									|| req.isLockedByCurrentUser());
							if (req.getInternalId() >= 0) {
								ResourceProcessor.saveResourceRequest(
										Client.getDatabase(), Client.getSession(),
										req);
								sandbox.getOrganizationIndex().update((OrganizedPO) req);
							}
							iter2.remove();
						} else {
							Verify.checkWithMessage(false, "Unexpected DB state");
						}
						req.setDBstate(1);
					}

				}
				// Lists left empty are dropped from the map, so getRequests returns null for that
				// provider and getOrLoadRequests would load it again.
				if (vec.isEmpty()) {
					vecIter.remove();
				}
			}
		}
	}

	public void saveProject(Project proj) throws Exception {
		saveChanges(proj.getSandbox(), new ProjCriteria(proj));
	}

	/**
	 * First unlocks the current user's locked matching requests in one remote save session, opened
	 * on the first match. Then it removes every matching request, locked or not, and drops any
	 * lists left empty.
	 */
	public void unlockAndRemove(Criteria crit) {
		PersistentObject.RemoteSaveSession remSave = null;
		// This fresh instance is used only to call endRemoteSave.
		ResourceRequest req = new ResourceRequest();
		try {
			Iterator vecIter = requestsByProvider.values().iterator();
			while (vecIter.hasNext()) {
				UndoArrayList vec = (UndoArrayList) vecIter.next();
				Iterator iter2 = vec.getItems().iterator();
				while (iter2.hasNext()) {
					ResourceRequest req2 = (ResourceRequest) iter2.next();
					if (crit.accepts(req2) && req2.isLockedByCurrentUser()) {
						if (remSave == null)
							remSave = req2.beginRemoteSave(Client
									.getSession(), Client.getDatabase(),
									false, null);
						req2.remoteUnlock(remSave);
					}
				}
			}
			if (remSave != null) {
				// A non-empty error list is turned into an ExtException, which the catch reports
				// instead of rethrowing, so the removal pass still runs.
				ArrayList errs = req.endRemoteSave(remSave);
				if (!errs.isEmpty()) {
					throw new ExtException(
							ServletError.errListToString(errs, true, true));
				}

			}
		} catch (ExtException exc) {
			ErrorProcessing.reportWithContext(exc,
					"Error when unlocking resource requests:");
		}
		Iterator vecIter = requestsByProvider.values().iterator();
		while (vecIter.hasNext()) {
			UndoArrayList vec = (UndoArrayList) vecIter.next();
			Iterator iter2 = vec.getItems().iterator();
			while (iter2.hasNext()) {
				ResourceRequest request = (ResourceRequest) iter2.next();
				if (crit.accepts(request)) {
					iter2.remove();
				}
			}
			if (vec.isEmpty()) {
				vecIter.remove();
			}
		}
	}

	public void removeProject(Project proj) {
		unlockAndRemove(new ProjCriteria(proj));
	}
}
