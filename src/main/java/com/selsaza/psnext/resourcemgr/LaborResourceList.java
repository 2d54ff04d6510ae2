package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizedPO;
import com.selsaza.psnext.framework.OrganizedPOList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.ArrayExtIterator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ErrorProcessing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;

public class LaborResourceList extends OrganizedPOList
{
	public static final long serialVersionUID = -543271287842961080L;

	//
	// constructor
	//
	public LaborResourceList(Sandbox sandbox, int vers)
	{
		super(sandbox, vers);
		createFields(sandbox);
	}

	//
	// -- the names under which the rest of the program reaches the list
	//

	/** Resource fields that the assignment and request fields show through their resource. */
	public LaborResource.IdField idField;
	public LaborResource.NameField nameField;
	public LaborResource.NumField numberField;
	public LaborResource.RBSField rbsField;

	private void createFields(Sandbox sandbox)
	{
		idField = new LaborResource.IdField(sandbox);
		nameField = new LaborResource.NameField(sandbox);
		numberField = new LaborResource.NumField(sandbox);
		rbsField = new LaborResource.RBSField(sandbox);
	}

	public void add(OrganizedPO res)
	{
		addOrReplace(res);
	}

	public void detach(LaborResource res)
	{
		remove5(res);
	}

	public void remove(long id)
	{
		removeById(id);
	}

	public void replaceId(long oldId, LaborResource res)
	{
		replaceById(oldId, res);
	}

	public LaborResource find(long internalId) { return getByInternalId(internalId); }
	public LaborResource findResource(long internalId) { return getByInternalId(internalId); }
	public LaborResource findLaborResource(long internalId) { return getByInternalId(internalId); }
	public LaborResource findByPersonId(long personId) { return getByInternalId(personId); }
	public LaborResource getLaborResource(long internalId) { return getByInternalId(internalId); }
	public LaborResource getResourceById(long internalId) { return getByInternalId(internalId); }

	public LaborResource findByName(String name) { return getByName(name); }
	public LaborResource findResource(String name) { return getByName(name); }
	public LaborResource getResourceByName(String name) { return getByName(name); }
	public LaborResource resolveResource(FieldStringData fsd) { return resolveFromField(fsd); }

	public ExtIterator elements() { return iterator(); }
	public ExtIterator allItems() { return iterator(); }
	public ExtIterator allIterator() { return iterator(); }
	public ExtIterator allResources() { return iterator(); }
	public ExtIterator extIterator() { return iterator(); }
	public ExtIterator getIterator() { return iterator(); }
	public ExtIterator items() { return iterator(); }
	public ExtIterator iterate() { return iterator(); }
	public ExtIterator iterateAll() { return iterator(); }
	public ExtIterator resourceIterator() { return iterator(); }
	public ExtIterator laborResources() { return iterator(); }
	public ExtIterator createIterator() { return iterator(); }

	public Collection values() { return getOrganizedPOs(); }
	public Collection getItems() { return getSortedList(); }

	public List getAll()
	{
		return new ArrayList(getOrganizedPOs());
	}

	public int count()
	{
		return size();
	}

	/** The list is sorted again on next use. */
	public void rebuildIndex()
	{
		markUnsorted();
	}

	/** The resource selected in the resource views. */
	public void select(LaborResource res) { getSandbox().setCurrentObject(res.getFieldDataProviderId(), res); }
	public LaborResource getSelected() { return getSandbox().getCurrentLaborResource(); }
	public LaborResource getSelectedResource() { return getSelected(); }
	public LaborResource getActive() { return getSelected(); }

	/** Saves each resource with changes; stops at the first that is not saved. */
	public boolean save()
	{
		Iterator iter = getOrganizedPOs().iterator();
		while (iter.hasNext())
		{
			LaborResource lr = (LaborResource) iter.next();
			if (lr.isModified())
			{
				try {
					if (!ResourceProcessor.saveLaborResourceWithRetry(lr, true))
						return false;
				} catch (Throwable th) {
					ErrorProcessing.report(th);
					return false;
				}
			}
		}
		return true;
	}

	public boolean commitEdits()
	{
		return save();
	}

	//
	// getByInternalId()
	//

	public LaborResource getByInternalId(long internalId)
	{
		return (LaborResource)getById(internalId);
	}

	public LaborResource findById(long internalId)
	{
		return getByInternalId(internalId);
	}

	//
	// getByName()
	//

	public LaborResource getByName(String name)
	{
		// The key is passed through toSearchKey, so the lookup matches by collation key rather
		// than by exact string.
		return (LaborResource)findByKey(name);
	}

	/**
	 * Lookups by name compare collation keys, so names the collator treats as equal resolve to the
	 * same resource.
	 */
	@Override
	public Object toSearchKey(String s)
	{
		// names are compared by their collation key
		return Util.getCollator().getCollationKey(s);
	}

	//
	// resolveFromField()
	//

	public LaborResource resolveFromField(FieldStringData fsd)
	{
		// Tries the internal id first and falls back to the text; an id of -1 means no id is set.
		LaborResource res = null;
		if (fsd.getInternalId() != -1)
		{
			res = getByInternalId(fsd.getInternalId());
			if (res != null)
			{
				// correct field value
				String name = res.getName();
				// On an id match the field text is rewritten to the resource's current name, so
				// stale or renamed text is corrected.
				fsd.setText(name, (FieldFormat) null);
				return res;
			}
		}
		// Null or empty text with no usable id yields null rather than a name lookup.
		if (fsd.getValue() != null && fsd.getValue().length() > 0)
		{
			res = (LaborResource)findByKey(fsd.getValue());
			return res;
		}
		// no text or ID !
		return null;
	}

	//
	// findByUniqueId()
	//

	public LaborResource findByUniqueId(String uniqueId)
	{
		// Linear scan over every resource; returns the first whose code equals uniqueId, or null
		// if none match.
		ExtIterator iter = rebuildList();
		for (iter.reset(); iter.hasNext(); iter.next())
		{
			LaborResource res = (LaborResource)iter.current();
			// getCode() must not be null for any listed resource, or equals throws.
			if (res.getCode().equals(uniqueId))
			{
				return res;
			}
		}
		return null;
	}

	//
	// sortIfNeeded()
	//

	public LaborResource sortIfNeeded()
	{
		return (LaborResource)getOwner();
	}

	//
	// addResource()
	//

	public void addResource(LaborResource res)
	{
		setOwner(res);
	}

	//
	// removeResource()
	//

	public void removeResource(LaborResource res)
	{
		// The resource is dropped from the list before the reference check.
		detach(res);
		if (getSandbox().getReferenceResource() != null)
		{
			// The sandbox reference is cleared only when both the internal id and the version
			// match the removed resource.
			if (res.getInternalId() == getSandbox().getReferenceResource().getInternalId() && res.getVersion() == getSandbox().getReferenceResource().getVersion())
			{
				// the referenced resource was removed
				getSandbox().clearReference(6, res);
			}
		}
	}

	//
	// detachResource()
	//

	public void detachResource(LaborResource res)
	{
		detach(res);
	}

	//
	// deleteResource()
	//

	public boolean deleteResource(LaborResource res)
	{
		// Always reports true; success is not checked after detaching.
		detachResource(res);
		return true;
	}

	//
	// updateAll()
	//
	// -- Update all resources
	//

	public void updateAll()
	{
		Iterator iter = getOrganizedPOs().iterator();
		while (iter.hasNext())
			((LaborResource)iter.next()).refresh();
	}

	//
	// validateAll()
	//
	// -- Validate all resources
	//

	public void validateAll(Sandbox mbox, ValidateRequirements vreq)
	{
		ExtIterator iter = rebuildList();
		// The loop has no increment clause because next() both advances and returns the element.
		for (iter.reset(); iter.hasNext();)
			((LaborResource)iter.next()).validate(mbox, vreq);
	}

	//
	// applyAll()
	//

	public void applyAll(boolean baseline, long now)
	{
		Iterator iter = getOrganizedPOs().iterator();
		while (iter.hasNext())
			((LaborResource)iter.next()).refreshAt(baseline, now);
	}

	//
	// processEntry() - called when linking resources
	//

	@Override
	public void processEntry(Sandbox mbox, Object po)
	{
		// The organization and job classification fall back to sandbox defaults; no link is made
		// when both the resource value and the default are null.
		LaborResource res = (LaborResource)po;

		// link resource to organization
		Organization org = res.getOrganization();
		if (org == null)
			// resources without organization fall back to the sandbox's organization
			org = mbox.getCurrentOrganization();
		
		if (org != null)
			mbox.link(org, res);
		
		// link resource to Job Classification
		JobClassification jc = res.getJobClassification();
		if (jc == null)
			// resources without JobClassification fall back to the sandbox's default one
			jc = mbox.getDefaultJobClassification();
		if (jc != null)
			mbox.link(jc, res);
		
		// link resource to its skills
		Iterator it = res.getSkills().iterator();
		if(it != null)
			while(it.hasNext())
			{
				Skill skill = (Skill)it.next();
				mbox.link(skill, res);
			}
		
	}

	//
	// indexResources()
	//

	/**
	 * Fills the import lookups with the sandbox's resources: by name and by resource code (ID),
	 * a later resource with the same key replacing an earlier one. Returns the highest internal id
	 * seen (0 for an empty list), so new ids can follow it.
	 */
	public int fillMaps(Sandbox mbox, HashMap byName, HashMap byCode)
	{
		long maxId = 0;
		Iterator iter = super.getOrganizedPOs().iterator();
		while (iter.hasNext())
		{
			LaborResource res = (LaborResource)iter.next();
			byName.put(res.getName(), res);
			byCode.put(res.getCode(), res);
			maxId = Math.max(maxId, res.getInternalId());
		}
		return (int) maxId;
	}

	public int indexResources(Sandbox mbox, HashMap listByUid, HashMap listByCode)
	{
		// Fills both maps keyed by uid and by code; a later resource with the same key replaces an
		// earlier one. Returns the highest state seen, or 0 when the list is empty or every state
		// is at most 0.
		int generationNum = 0;
		
		Iterator iter = super.getOrganizedPOs().iterator();
		while (iter.hasNext())
		{
			LaborResource res = (LaborResource)iter.next();
			listByUid.put(res.getUid(), res);
			listByCode.put(res.getCode(), res);
			if(res.getState() > generationNum)
				generationNum = res.getState();
		}
		
		return generationNum;
	}

	//
	// processRequirements()
	//
	// Purges the resources whose ids the requirements do not contain,
	// then clears the DbState objects.
	//

	public void processRequirements(ValidateRequirements vr, boolean delete) throws ExtException
	{
		LinkedNodeList lnl = new LinkedNodeList();
		// Only positive ids absent from the requirements are purged; ids of 0 or below are always
		// kept.
		Collection c = getDbStates().values();
		Iterator iter = c.iterator();
		while (iter.hasNext())
		{
			Long idLong = (Long) iter.next();
			if (idLong.longValue() > 0 && !vr.containsIdTwo(idLong))
				lnl.add(idLong);
		}

		// The final two flags are complements, so the purge either deletes or does the alternative
		// action, never both.
		ResourceProcessor.requestPurgeLaborResources(Client.getDatabase(), Client.getSessionData(), lnl, delete, !delete);

		// clear DbStates
		getDbStates().clear();
	}

	//
	// flushAll()
	//
	// -- Flush alloc percent of all resources
	//

	public void flushAll()
	{
		Iterator iter = super.getOrganizedPOs().iterator();
		while (iter.hasNext())
		{
			LaborResource lr = (LaborResource)iter.next();
			lr.getAllocPercentItem().flush();
		}
	}

	//
	// buildSelectQuery()
	//

	@Override
	public String buildSelectQuery(String personIDsForSelect)
	{
		// personIDsForSelect is spliced in unquoted, so it must already be a comma-separated list
		// of ids; an empty string produces "IN ()".
		return "WHERE " + BaseLaborResourceTable.versionColumn.getFullName(Client.getDatabase().getMetaData()) + " = " + getKind()
			+ " AND " + BaseLaborResourceTable.personIdColumn.getFullName(Client.getDatabase().getMetaData()) + " IN (" + personIDsForSelect + ")";
	}

	//
	// arrayIterator2()
	//

	public ExtIterator arrayIterator2()
	{
		// Snapshots the sorted list into an array, so later list changes do not affect this
		// iterator.
		Object[] data = getSortedList().toArray();
		return new ArrayExtIterator(data);
	}

	//
	// rebuildList()
	//

	public ExtIterator rebuildList()
	{
		return super.iterator();
	}

	//
	// getTableName() -- the records selected by ID are read as IDOnly
	//

	@Override
	public String getTableName()
	{
		return new LaborResourceList.IDOnly().getClass().getName();
	}

	//
	// IDOnly - ID only class
	//

	public static class IDOnly extends OrganizedPOList.IDOnly
	{
		private static final long serialVersionUID = 1L;
		@Override
		public void processColumns(ProcessColControl pcc) throws DBInterfaceException
		{
			// Only the person id column is read into internalId for the id-only rows.
			internalId = processColumn(pcc, BaseLaborResourceTable.personIdColumn, internalId, true);
		}
	}

}
