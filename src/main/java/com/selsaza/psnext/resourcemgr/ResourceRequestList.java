package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectCreator;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.FieldRateData;
import com.selsaza.psnext.framework.ClientObjectLoader;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ServerObjectLoader;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotList;
import com.selsaza.psnext.util.SqlListBuilder;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * List of resource requests.
 * <p>
 * Besides the list itself, an index maps each committed resource to the requests that commit it. The requests of a resource are
 * loaded lazily, the first time they are asked for.
 */
public class ResourceRequestList extends OrganizedPOList {

	/** Maps a resource internal ID to a list of ResourceRequest that commit the resource. */
	private transient ResIdRequestListMap resourceRequestMap = new ResIdRequestListMap();

	/** Set of LaborResource internal ids for which requests have already been loaded. */
	private transient HashSet loadedResourceIds = new HashSet();

	public ResourceRequestList(Sandbox sandbox) {
		super(sandbox, 0);
	}

	//////////////////////////////////////////////////////////////////////////
	// Methods we override in order to keep the resource map up to date.

	@Override
	public void addOrReplace(OrganizedPO proxy) {
		// The request is indexed only after the base list holds it, so the index never refers to a
		// request the list lacks.
		super.addOrReplace(proxy);
		// Adding again replaces any earlier entry with the same internal ID under each committed
		// resource, so re-adding a request never duplicates it in the index.
		resourceRequestMap.addRequest((ResourceRequest) proxy);

	}

	/**
	 * Clears this global list
	 *
	 */
	@Override
	public void clear2() {
		// The index and the loaded-resource set must be emptied together with the list; otherwise
		// a later lookup would skip loading and return requests that are no longer held.
		super.clear2();
		resourceRequestMap.clear();
		loadedResourceIds.clear();
	}

	/**
	 * Removes the requests that have no organization or whose organization is not accessible, then forgets which resources were
	 * loaded.
	 */
	public void sortIfNeeded() {
		try {
			// A failure here is ignored so that the inaccessible requests are still removed below.
			removeStaleEntries();
		} catch (ExtException e) {
		}
		
		// Matches are collected first and removed afterwards, because remove5 changes the
		// collection being iterated.
		ArrayList tempList = new ArrayList();
		Iterator all = ((Collection) getOrganizedPOs()).iterator();
		while (all.hasNext()) {
			ResourceRequest baseObj = (ResourceRequest)all.next();
			if (((baseObj.getOrganization() == null) || (baseObj.getOrganization().isAccessible() == false))) {
				tempList.add(baseObj);
		   }
		}
		
		for (int i = 0; i < tempList.size(); i++) {
			remove5((OrganizedPO)tempList.get(i));
		}
		
		// Removing requests may leave a resource with only part of its requests, so every resource
		// is marked unloaded and will be queried again on next access.
		loadedResourceIds.clear();
	}

	@Override
	public void removeById(long id) {
		// The request is looked up and unindexed before the base removal, since getById can no
		// longer find it afterwards; a null result is ignored by removeRequest.
		resourceRequestMap.removeRequest((ResourceRequest) getById(id));
		super.removeById(id);
	}

	@Override
	public void remove5(OrganizedPO ref) {
		// Unindexing uses the request's current commitments; if they changed since it was indexed,
		// entries under resources it no longer commits stay behind.
		resourceRequestMap.removeRequest((ResourceRequest) ref);
		super.remove5(ref);
	}

	/**
	 * Removes the request from this list (and its index) when the list holds it.
	 *
	 * @return true if the request was in the list
	 */
	public boolean removeRequest(ResourceRequest request) {
		if (request == null || getById(request.getInternalId()) == null) {
			return false;
		}
		remove5(request);
		return true;
	}

	/**
	 * Files a request saved with its project: a deleted one leaves the list, any other joins it
	 * (or replaces the copy read before).
	 */
	public void update(OrganizedPO po) {
		if (((ResourceRequest) po).getDBstate() == 4)
			removeRequest((ResourceRequest) po);
		else
			addOrReplace(po);
	}

	/**
	 * Use this <i>only</i> to add an existing request to the index.
	 */
	public void addToIndex(ResourceRequest ref) {
		resourceRequestMap.addRequest(ref);
	}

	/**
	 * Use this <i>only</i> to remove an existing request from the index.
	 */
	public void removeFromIndex(ResourceRequest ref) {
		resourceRequestMap.removeRequest(ref);
	}

	/**
	 * Moves this list and all its requests to the given sandbox.
	 * @param sandbox the new sandbox
	 */
	public void refreshRequests(Sandbox sandbox) {
		// The list moves first, so each request is rebound to the sandbox now held by the list.
		setSandbox(sandbox);
		ExtIterator iter = iterator();
		while (iter.hasNext()) {
			((ResourceRequest) iter.next()).rebindSandbox(getSandbox());
		}
	}

	/**
	 * Do validation.
	 * @param sandbox the sandbox in which the requests were read
	 * @param validateRequirements
	 */
	public void validateRequests(Sandbox sandbox, ValidateRequirements validateRequirements) {
		ExtIterator iter = iterator();
		// The iterator is reset before use so that validation always starts from the first
		// request.
		iter.reset();
		while (iter.hasNext()) {
			((ResourceRequest) iter.next()).validate(sandbox, validateRequirements);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Core operations

	/**
	 * Returns the current resource request.
	 */
	public ResourceRequest rebuildList() {
		return ((ResourceRequest) super.getOwner());
	}

	/**
	 * Sets the current resource request.
	 * @param owner the new current request
	 */
	public void setCurrent(ResourceRequest owner) {
		super.setOwner(owner);
	}

	/**
	 * Overridden because multiple SQL tables are involved.
	 */
	@Override
	public String buildSelectQuery(String valuesString) throws ExtException {
		DBMetaData dbmd = Client.getDBConnection().getMetaData();

		// The result is appended after the request table in the FROM clause: the leading comma
		// joins the project table, and only requests of an active project whose version column is
		// 1 are selected.
		return " , " + TableDef.getQualifiedTableName(dbmd, ProjectTableDef.tableName())
			+ " WHERE " + ResourceRequest.Table.internalIdColumn.getFullName(dbmd) + " IN (" + valuesString + ")"
			+ " AND (" + ResourceRequest.Table.projectIdColumn.getFullName(dbmd) + " = "
			+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " AND "
			+ ProjectTableDef.versionCol.getFullName(dbmd) + " = 1 AND "
			+ ProjectTableDef.activeCol.getFullName(dbmd) + " = '1')";
	}

	@Override
	public String getTableName() {
		// The name of the IDOnly class stands in for the table name, which makes the ID-only
		// column definition below the one used for this list.
		return new IDOnly().getClass().getName();
	}

	public static class IDOnly extends OrganizedPOList.IDOnly {
		@Override
		public void processColumns(ProcessColControl pc) throws DBInterfaceException {
			internalId = processColumn(pc, ResourceRequest.Table.internalIdColumn, internalId, true);
		}
	}

	/**
	 * Index of the resource requests by the internal ID of the resources they commit.
	 */
	class ResIdRequestListMap {
		/**
		 * Map of resource IDs to resource request lists. The keys are Longs.
		 * The values are lists of resource requests.
		 */
		public HashMap map = new HashMap();

		/**
		 * Adds a resource request to this map.
		 * @param request ResourceRequest just added
		 */
		public void addRequest(ResourceRequest request) {
			if (request == null) {
				return;
			}
			ExtIterator commitments = request.getCommitmentIterator();
			commitments.reset();
			while (commitments.hasNext()) {
				ResourceCommitment commitment = (ResourceCommitment) commitments.next();

				LaborResource resource = (LaborResource) commitment.getLaborResource();
				if (resource == null) {
					continue;
				}
				// Keys are Long objects so that equal internal IDs map to the same entry.
				Long resIdKey = new Long(resource.getInternalId());
				ArrayList requests = (ArrayList) map.get(resIdKey);
				if (requests == null) {
					requests = new ArrayList();
					map.put(resIdKey, requests);
				} else {
					// make sure there are no duplicate requests
					for (int i = requests.size() - 1; i >= 0; i--) {
						if (((ResourceRequest) requests.get(i)).getInternalId() == request.getInternalId()) {
							requests.remove(i);
						}
					}
				}
				requests.add(request);
			}
		}

		/**
		 * Removes a resource request from this map.
		 * @param request ResourceRequest to remove
		 */
		public void removeRequest(ResourceRequest request) {
			if (request == null) {
				return;
			}
			ExtIterator commitments = request.getCommitmentIterator();

			commitments.reset();
			while (commitments.hasNext()) {
				ResourceCommitment commitment = (ResourceCommitment) commitments.next();

				LaborResource resource = (LaborResource) commitment.getLaborResource();
				if (resource == null) {
					continue;
				}
				Long resIdKey = new Long(resource.getInternalId());
				// The resource is marked unloaded, so its requests are fetched from the database
				// again on next access rather than served from an index that is now incomplete.
				getLoadedIds(ResourceRequestList.this).remove(resIdKey);
				ArrayList requests = (ArrayList) map.get(resIdKey);
				if (requests != null) {
					// Removal goes through equals, while addRequest matches by internal ID, so a
					// different instance with the same ID is not removed here.
					requests.remove(request);
				}
			}
		}

		/**
		 * Clears this HashMap.
		 */
		public void clear() {
			map.clear();
		}

		/**
		 * Get an iterator over all the request commitments for this resource.
		 * @param resource LaborResource to query
		 * @return iterator
		 */
		public ExtIterator getIterator(LaborResource resource) {
			// The key is final because the criteria below read it to keep only the commitments of
			// this resource, not those a shared request holds for other resources.
			final Long key = new Long(resource.getInternalId());
			ArrayList requestList = (ArrayList) map.get(key);
			if (requestList != null) {
				ExtIterator requestIterator = new CollectionExtIterator(requestList);
				return new NestedIterator(requestIterator, new ExtIteratorProvider() {
					@Override
					public ExtIterator createIterator(Object parent) {
						return new CriteriaExtIterator(((ResourceRequest) parent).getCommitmentIterator(),
								new Criteria() {
									@Override
									public boolean accepts(Object commitment) {
										long ownerId = ((ResourceCommitment) commitment).getResourceId();
										return (ownerId == key.longValue());
									}

									@Override
									public Object clone() {
										// This returns an exception object rather than throwing it
										// or returning a copy.
										return new UnsupportedOperationException();
									}
								});
					}
				});
			} else {
				// A resource with no indexed request gets an empty iterator, never null.
				return new ExtIteratorAdapter();
			}
		}
	} // ResourceRequestList.ResIdRequestListMap

	//////////////////////////////////////////////////////////////////////////
	// Lazy loader and related helpers

	/**
	 * Returns a loader over the resource requests selected by the given SQL clause.
	 */
	private PersistentObjectLoader createLoader(String valuesString) {
		if (Util.isClient()) {
			return new ClientObjectLoader(Util.getClientSession(), ResourceRequest.class.getName(), valuesString, false);
		} else {
			return new ServerObjectLoader(
					getSandbox().getDBConnection(),
					valuesString,
					new PersistentObjectCreator() {
						@Override
						public PersistentObject create() {
							return new com.selsaza.psnext.projectplanner.ResourceRequest();
						}
					});
		}
	}

	/**
	 * ensure that all requests have been loaded
	 * @param resources
	 */
	public void loadResourceRequests(ExtIterator resources) {
		ArrayList resIds = new ArrayList(10);
		resources.reset();
		while (resources.hasNext()) {
			LaborResource resource = (LaborResource) resources.next();
			Long id = new Long(resource.getInternalId());
			// Only resources not loaded yet are queried; when all are loaded, the method returns
			// without touching the database.
			if (!loadedResourceIds.contains(id)) {
				resIds.add(id);
			}
		}
		if (resIds.isEmpty()) {
			return;
		}

		// database info
		DBMetaData db = Util.isClient() ? Util.getClientSession().getDBConnection().getMetaData() : getSandbox()
				.getDBConnection().getMetaData();
		try {
			Iterator iter = resIds.iterator();
			while (iter.hasNext()) {
				// joinSql is called repeatedly on the same iterator, so the IDs may be split
				// across several queries; a null result ends the loop.
				String valuesString = SqlListBuilder.joinSql(iter);
				if (valuesString == null) {
					break;
				}

				PersistentObjectLoader loader = createLoader(
						" , " + TableDef.getQualifiedTableName(db, ResInRequest.Table.tableName())
								+ " , " + TableDef.getQualifiedTableName(db, ProjectTableDef.tableName())
								+ " WHERE "
								+ ResourceRequest.Table.internalIdColumn.getFullName(db)
								+ " = " + ResInRequest.Table.internalIdCol.getFullName(db)
								+ " AND "
								+ "("
								+ ResInRequest.Table.resIdCol.getFullName(db)
								+ " IN (" + valuesString + "))"
								+ " AND "
								+ ResourceRequest.Table.projectIdColumn.getFullName(db)
								+ " = " + ProjectTableDef.internalIdCol.getFullName(db)
								+ " AND " + ProjectTableDef.versionCol.getFullName(db)
								+ " = " + 1 + " AND "
								+ ProjectTableDef.activeCol.getFullName(db)
								+ " = '1'");
				loader.connect();
				try {
				while (true) {
					ResourceRequest request = (ResourceRequest) loader.loadObject();
					if (request == null) {
						break;
					}
					// Requests already in the list are kept as they are, so in-memory changes are
					// not overwritten by the database copy.
					if (getById(request.getInternalId()) == null) {
						request.setDBstate(1);
						addOrReplace(request);
					}

				}
				} finally {
					loader.disconnect();
				}

			}
			// The resources are marked loaded only after every batch succeeded; after an exception
			// none are marked, and the next call queries them all again.
			removeStaleEntries();
			loadedResourceIds.addAll(resIds);
		} catch (Exception ex) {
			ErrorProcessing.handleException(ex, "Exception caught while loading Resource Request data.");
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Public operations on resource requests

	/**
	 * Get an iterator over all the commitments of a given resource, loading its requests if needed.
	 * @param resource LaborResource to query.
	 * @return iterator over ResourceCommitment.
	 */
	public ExtIterator getRequests(LaborResource resource) {
		// Ensures the index holds every request of this resource before it is read.
		loadResourceRequests(new OneObjectExtIterator(resource));
		return resourceRequestMap.getIterator(resource);
	}

	/**
	 * Accepts the commitments whose state matches a selection mask.
	 */
	class MaskCriteria implements Criteria {

		private int mask;

		public MaskCriteria(int mask) {
			this.mask = mask;
		}

		public MaskCriteria(MaskCriteria copy) {
			super();
			this.mask = copy.mask;
		}

		@Override
		public Object clone() {
			return new MaskCriteria(this);
		}

		@Override
		public boolean accepts(Object eval) {
			ResourceCommitment commit = (ResourceCommitment) eval;
			// With a mask of 3 both branches are accepted, and with 0 nothing is; for example,
			// state 4 with mask 2 is rejected.
			boolean loadSubTree =
				(commit.getState() >= 3);

			return loadSubTree ? ((mask & 1) != 0)
					: ((mask & 2) != 0);
		}

	}

	/**
	 * Accepts the commitments that belong to a given project or work package.
	 */
	class ParentCriteria implements Criteria {
		private long parentId;

		public ParentCriteria(long parentId) {
			this.parentId = parentId;
		}

		public ParentCriteria(ParentCriteria copy) {
			super();
			this.parentId = copy.parentId;
		}

		@Override
		public Object clone() {
			return new ParentCriteria(this);
		}

		@Override
		public boolean accepts(Object eval) {
			ResourceCommitment commit = (ResourceCommitment) eval;
			return (commit.getProjOrWpId() == parentId);
		}
	}

	/**
	 * Get an iterator over the commitments of this resource that match a particular selection mask.
	 * @param resource resource to query
	 * @param mask selection mask: 1 selects commitments in state 3 or above, 2 the others.
	 * @return iterator of ResourceCommitment instances for this resource matching the selection mask.
	 */
	public ExtIterator getRequestsByMask(LaborResource resource, int mask) {
		return new CriteriaExtIterator(getRequests(resource), new MaskCriteria(mask));
	}

	/**
	 * Get an iterator over the commitments of this resource that match a particular selection mask and the parent.
	 * @param resource resource to query.
	 * @param mask selection mask, see {@link #getRequestsByMask(LaborResource, int)}.
	 * @param parentId The ID of the project or wp that should be the parent.
	 * @return iterator of ResourceCommitment instances matching the selection mask and the parent.
	 */
	public ExtIterator getRequestsByParent(
			LaborResource resource,
			int mask,
			long parentId) {
		return new CriteriaExtIterator(getRequestsByMask(resource, mask), new ParentCriteria(parentId));
	}

	/**
	 * Sum the total requested effort of a resource over a time period for requests matching a particular selection mask.
	 * @param resource resource to query
	 * @param mask selection mask, see {@link #getRequestsByMask(LaborResource, int)}.
	 * @param selSpan the period considered, or null for the whole of each commitment.
	 * @param r receives the result if not null.
	 * @return the total effort
	 * @see #hasOverlap(LaborResource, int, Slot)
	 */
	public double sumEffort(LaborResource resource, int mask, Slot selSpan, FieldEffortData r) {
		// The flag starts true so that returnScale is taken from the first commitment.
		boolean first = true;
		double effort = 0.0;
		TimeScale returnScale = TimeScale.hour;
		ExtIterator reqIter = getRequestsByMask(resource, mask);

		reqIter.reset();
		while (reqIter.hasNext()) {
			ResourceCommitment scanReq = (ResourceCommitment) reqIter.next();
			if (first) {
				first = false;
				returnScale = scanReq.getStartTimeScale();
			}
			if (selSpan != null) {
				effort += scanReq.getEffortInRange(selSpan.getStart(), selSpan.getEnd());
			} else {
				effort += scanReq.getTotalEffort();
			}
		}

		if (r != null) {
			r.setHours(effort);
			r.scaleFrom(returnScale);
		}

		return effort;
	}

	public double sumRate(LaborResource resource, int mask, Slot selSpan, FieldRateData r) {
		return ResourceCommitment.computeAverageRate(getRequestsByMask(resource, mask), selSpan, r);
	}

	/**
	 * Sum the total requested effort of a resource over a time period for a given mask and parent.
	 * @param resource resource to query
	 * @param mask selection mask, see {@link #getRequestsByMask(LaborResource, int)}.
	 * @param parentId parent
	 * @param selSpan the period considered, or null for the whole of each commitment.
	 * @return the total effort
	 * @see #hasOverlap(LaborResource, int, Slot)
	 */
	public double sumEffortForParent(LaborResource resource, int mask,
			long parentId, Slot selSpan) {
		double effort = 0.0;
		ExtIterator reqIter = getRequestsByParent(resource, mask, parentId);

		reqIter.reset();
		while (reqIter.hasNext()) {
			ResourceCommitment scanReq = (ResourceCommitment) reqIter.next();
			if (selSpan != null) {
				effort += scanReq.getEffortInRange(selSpan.getStart(), selSpan.getEnd());
			} else {
				effort += scanReq.getTotalEffort();
			}
		}

		return effort;
	}

	/**
	 * Tests whether the slots of any commitment matching the mask overlap the given span.
	 * @param resource resource to query.
	 * @param mask selection mask, see {@link #getRequestsByMask(LaborResource, int)}.
	 * @param selSpan the period considered.
	 * @return true at the first commitment that overlaps the span.
	 * @see #sumEffort(LaborResource, int, Slot, FieldEffortData)
	 */
	public boolean hasOverlap(LaborResource resource, int mask, Slot selSpan) {
		ExtIterator reqIterator = getRequestsByMask(resource, mask);

		// Test each commitment for overlap.
		reqIterator.reset();
		while (reqIterator.hasNext()) {
			SlotList commitList = ((ResourceCommitment) reqIterator.next())
					.getSlotList();
			if (commitList.overlaps(selSpan.getStart(), selSpan.getEnd())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the span bounded by the non-empty slot lists of all commitments matching the mask.
	 * @param resource select requests by resource.
	 * @param mask use the commitment selection mask.
	 * @return the span from the earliest start to the latest end, or null if no commitment matches.
	 */
	public Slot getCommittedSpan(LaborResource resource, int mask) {
		// Starting at the extreme values makes the first non-empty slot list set both bounds; if
		// none is found, end stays below start and null is returned.
		long start = Long.MAX_VALUE;
		long end = Long.MIN_VALUE;
		ExtIterator reqIterator = getRequestsByMask(resource, mask);

		// Find the extremes across all commitments.
		reqIterator.reset();
		while (reqIterator.hasNext()) {
			SlotList commitList = ((ResourceCommitment) reqIterator.next()).getSlotList();
			if (commitList.isEmpty2()) {
				continue;
			}
			start = Math.min(start, commitList.getStart());
			end = Math.max(end, commitList.getEnd());
		}
		return (end >= start) ? new Slot(start, end) : null;
	}

	/** @return true if there is one or more request */
	public boolean hasRequestsForParent(LaborResource resource,
			int mask,
			long parentId) {
		ExtIterator reqIter = getRequestsByParent(resource, mask, parentId);
		reqIter.reset();
		return reqIter.hasNext();
	}

	/**
	 * Encapsulate the loaded ID set.
	 * @param list ResourceRequestList in which the data is loaded
	 * @return HashSet containing the ids loaded
	 */
	public static HashSet getLoadedIds(ResourceRequestList list) {
		return list.loadedResourceIds;
	}

}
