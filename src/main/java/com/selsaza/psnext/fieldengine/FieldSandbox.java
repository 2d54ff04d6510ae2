package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.FiscalPeriodList;
import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.resourcemgr.LaborResourceList;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.sysadmin.UserList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.UnresolvableMode;

import java.util.TimeZone;

/**
 * an interface tying back to the sandbox in use at the time getData is called
 */
public interface FieldSandbox
{
	/**
	 * converts a timescale object to a scalekey
	 * @param timeScale
	 * a timescale context
	 * @return
	 * sandbox-specific numeric scalekey
	 */
	public long getTimeScaleKey(TimeScale timeScale);

	/**
	 * returns the sandbox's current time zone.
	 *
	 * @return time zone
	 */
	public TimeZone getTimeZone();

	/**
	 * returns the WorkScheduleList to use
	 *
	 * @return WorkScheduleList to use
	 */
	public WorkScheduleList getWorkScheduleList();

	/**
	 * <code>getProviderIterator</code> returns an ExtIterator filled with all
	 * location/node/link list providers in the Sandbox
	 *
	 * @return an <code>ExtIterator</code> value
	 */
	public ExtIterator getProviderIterator();

	/**
	 * getUnitGroupIterator method that returns an ExtIterator filled with all
	 * UnitGroups in the Sandbox
	 *
	 * @return an <code>ExtIterator</code> object
	 */
	public ExtIterator getUnitGroupIterator();

	/**
	 * An ExtIterator over one prototype FieldData of each data type a formula literal may be
	 * read as.
	 */
	public ExtIterator getFieldDataTypes();

	/**
	 * <code>getUnitGroup</code> method returns a UnitGroup for a unitGroupId
	 *
	 * @param unitGroupId
	 *            <code>long</code>
	 * @return a UnitGroup
	 */
	public UnitGroup getUnitGroup(long unitGroupId);

	/**
	 * <code>getStatusIconMapList</code> method shall return a StatusIconMapList
	 * list containing all terms related to this sandbox
	 *
	 * @return a<code>StatusIconMapList</code> object
	 */
	public StatusIconMapList getStatusIconMapList();

	/**
	 * retrieves a field associated with the given field list provider
	 * @param providerId
	 *            field list ID
	 * @param fieldId
	 *            field enumerator/ID
	 * @return field with the given enumeration/ID
	 */
	public Field getField(int providerId, int fieldId);

	/**
	 * methods used to get field list providers from the sandbox
	 *
	 * @param viewId
	 *            a <code>int</code> value
	 * @return a <code>FieldListProvider</code> object
	 */
	public FieldListProvider getFieldListProvider2(int viewId);

	/**
	 * <code>getLinkedNodes</code> proveds access to the node linkage for the
	 * current sandbox
	 *
	 * @return a<code>LinkedNodeList</code> value
	 */
	public LinkedNodeList getLinkedNodes();
	
	/**
	 * getNamedItemList method returns a list of named items
	 *
	 * @return a<code>NamedItemList</code> object
	 */
	public NamedItemList getNamedItemList();

	/**
	 * getMatrixLookup method returns a matrix looku object 
	 * for the specified matrix lookup property
	 *
	 * @param name a<code>String</code> MatrixLookup property name
	 * @return a<code>MatrixLookup</code> object
	 */
	public MatrixLookup getMatrixLookup(String name);
	
	/**
	 *  getMatrixLookupById
	 * @param id  a<code>long</code> MatrixLookup
	 * @return a<code>MatrixLookup</code> object
	 */
	public MatrixLookup getMatrixLookupById(long id);

	/**
	 * returns the current period list.
	 *
	 * @return a period list
	 */
	public FiscalPeriodList getFiscalPeriodList();
	
	/**
	 * returns the PickListCollection
	 *
	 * @return PickListCollection
	 */
	public PickListCollection getPickListCollection();
	
	/**
	 * return the List of users in this Sandbox  
	 * @return the UserList
	 */
	public UserList getUserList();
	
	/**
	 * getTimeTrackingObject returns settings for timesheets
	 * @return a<code>TimeTrackingObject</code> object
	 */
	public TimeTrackingObject getTimeTrackingObject();

	/**
	 * get the labor ResourceList in use by this Sandbox
	 * @return the <code>LaborResourceList</code>
	 */
	public LaborResourceList getLaborResourceList();
	
	/**
	 * @return the Organization of this Sandbox
	 */
	public Organization getOrganization();
	
	/**
	 * @param key identifier of the organization
	 * @return the Organization with this key
	 */
	public Organization getOrganizationById(long key);
	
	/**
	 * @param name name of the organization
	 * @return the Organization with this name
	 */
	public Organization getOrganizationByName(String name);

	/**
	 *
	 * @param key
	 * @return The organization with this key or null if such an organization
	 * is not found.
	 */
	public Organization findOrganization(long key);

	/**
	 * get the BasicHierarchicalCategory for the specified identifier
	 * @param id
	 * @return a BasicHierarchicalCategory
	 */
	public BasicHierarchicalCategory getCategory(int id);

	/**
	 * Find and return the viewFieldListProvider by id.
	 * @param id
	 * @return the viewFieldListProvider for the passed in id. 
	 * null means the viewFieldListProvider is not found.
	 * @pre id<0
	 */
	public ViewFieldListProvider getViewFieldListProvider( int id );

	/**
	 * Get the ResolveMode of this FieldSandbox
	 * @return ResolveMode
	 */
	public ResolveMode getResolveMode();

	/**
	 * Get the Unresolvable Mode
	 * @return UnresolvableMode
	 */
	public UnresolvableMode getUnresolvableMode();

}
