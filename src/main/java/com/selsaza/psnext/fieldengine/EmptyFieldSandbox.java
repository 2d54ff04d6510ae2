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
 * A sandbox with no data: each lookup gives null or 0, so callers must cope with missing objects.
 */
public class EmptyFieldSandbox implements FieldSandbox
{
    public EmptyFieldSandbox()
    {
    }

    @Override
    public Organization findOrganization(long key)
    {
        return null;
    }

    @Override
    public LinkedNodeList getLinkedNodes()
    {
        return null;
    }

    @Override
    public ExtIterator getProviderIterator()
    {
        return null;
    }

    @Override
    public Field getField(int providerCode, int fieldCode)
    {
        return null;
    }

    @Override
    public FieldListProvider getFieldListProvider2(int providerType)
    {
        return null;
    }

    @Override
    public FiscalPeriodList getFiscalPeriodList()
    {
        return null;
    }

    @Override
    public BasicHierarchicalCategory getCategory(int type)
    {
        return null;
    }

    @Override
    public MatrixLookup getMatrixLookup(String name)
    {
        return null;
    }

    @Override
    public MatrixLookup getMatrixLookupById(long key)
    {
        return null;
    }

    @Override
    public NamedItemList getNamedItemList()
    {
        return null;
    }

    @Override
    public Organization getOrganizationById(long key)
    {
        return null;
    }

    @Override
    public Organization getOrganizationByName(String key)
    {
        return null;
    }

    @Override
    public PickListCollection getPickListCollection()
    {
        return null;
    }

    /**
     * @return the LaborResourceList instance for this field engine sandbox.
     */
    @Override
    public LaborResourceList getLaborResourceList()
    {
        return null;
    }

    /**
     * @return the top-level Organization employed by this field engine sandbox.
     */
    @Override
    public Organization getOrganization()
    {
        return null;
    }

    /**
     * @return the StatusIconMapList employed by this field engine sandbox.
     */
    @Override
    public StatusIconMapList getStatusIconMapList()
    {
        return null;
    }

    /**
     * @return the TimeTrackingObject employed by this field engine sandbox.
     */
    @Override
    public TimeTrackingObject getTimeTrackingObject()
    {
        return null;
    }

    /**
     * @return the TimeZone interface employed by this field engine sandbox.
     */
    @Override
    public TimeZone getTimeZone()
    {
        return null;
    }

    /**
     * Return unit group with this identifier
     *
     * @param groupId for this unit group
     *
     * @return the unit group
     */
    @Override
    public UnitGroup getUnitGroup(long groupId)
    {
        return null;
    }

    /**
     * Returns an iterator for all unit groups
     *
     * @return ExtIterator
     */
    @Override
    public ExtIterator getUnitGroupIterator()
    {
        return null;
    }

    public ExtIterator getFieldDataTypes()
    {
        return new LinkedNodeList.EmptyListItr();
    }

    /**
     * Gets the user list
     *
     * @return UserList
     */
    @Override
    public UserList getUserList()
    {
        return null;
    }

    /**
     * get ViewFieldListProvider
     *
     * @param projectViewId is the id of current project view
     *
     * @return ViewFieldListProvider
     */
    @Override
    public ViewFieldListProvider getViewFieldListProvider(int projectViewId)
    {
        return null;
    }

    /**
     * @return the WorkScheduleList employed by this field engine sandbox.
     */
    @Override
    public WorkScheduleList getWorkScheduleList()
    {
        return null;
    }

    /**
     * Look up the internal persistence key for serializing a given time scale.
     *
     * @param scale is the time scale element we're looking for.
     *
     * @return the persistence key of the time scale.
     */
    @Override
    public long getTimeScaleKey(TimeScale scale)
    {
        return 0;
    }

    /**
     * Get the resolution mode for the fields cached in this object. The default
     * mode is to properly resolve each field by its internal id.
     *
     * @return the resolution mode used to serialize fields associated with this
     * object.
     */
    @Override
    public ResolveMode getResolveMode()
    {
        // Fields are resolved by id, and unresolvable ones are dropped below.
        return ResolveMode.BY_ID;
    }

    /**
     * Get the flag which determines what to do with an unresolvable field.
     *
     * @return the flag that indicates whether to drop the field or not.
     */
    @Override
    public UnresolvableMode getUnresolvableMode()
    {
        return UnresolvableMode.DROP;
    }
}
