/*
 * Implements FieldSandbox by passing every call unchanged to the sandbox held in delegate and
 * returning its result as is. Nothing is cached, checked or converted here. Assigning a different
 * delegate therefore redirects all later calls at once, and a subclass can override single methods
 * while inheriting the forwarding for the rest.
 */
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

public class DelegatingFieldSandbox implements FieldSandbox {

	/**
	 * No constructor sets this field, so callers must assign it before the first call. Every
	 * method dereferences it without a check, so an unset delegate throws NullPointerException.
	 */
	public FieldSandbox delegate;


	@Override
	public Organization findOrganization(long key) {
		return delegate.findOrganization(key);
	}

	@Override
	public LinkedNodeList getLinkedNodes() {
		return delegate.getLinkedNodes();
	}

	@Override
	public ExtIterator getProviderIterator() {
		return delegate.getProviderIterator();
	}

	@Override
	public Field getField(int providerId, int fieldId) {
		// Both ids go to the delegate unchanged; any range check or unknown-id handling is left to
		// the delegate.
		return delegate.getField(providerId, fieldId);
	}

	@Override
	public FieldListProvider getFieldListProvider2(int providerId) {
		return delegate.getFieldListProvider2(providerId);
	}

	@Override
	public FiscalPeriodList getFiscalPeriodList() {
		return delegate.getFiscalPeriodList();
	}

	@Override
	public BasicHierarchicalCategory getCategory(int categoryId) {
		return delegate.getCategory(categoryId);
	}

	@Override
	public MatrixLookup getMatrixLookupById(long key) {
		return delegate.getMatrixLookupById(key);
	}

	@Override
	public MatrixLookup getMatrixLookup(String name) {
		// Lookup by key and lookup by name each reach their own delegate method; this class keeps
		// no map of its own.
		return delegate.getMatrixLookup(name);
	}

	@Override
	public NamedItemList getNamedItemList() {
		return delegate.getNamedItemList();
	}

	@Override
	public Organization getOrganizationById(long key) {
		// findOrganization, getOrganizationById and getOrganizationByName each forward to the
		// same-named delegate method; none is routed through another here.
		return delegate.getOrganizationById(key);
	}

	@Override
	public Organization getOrganizationByName(String name) {
		return delegate.getOrganizationByName(name);
	}

	@Override
	public PickListCollection getPickListCollection() {
		return delegate.getPickListCollection();
	}

	@Override
	public LaborResourceList getLaborResourceList() {
		return delegate.getLaborResourceList();
	}

	@Override
	public Organization getOrganization() {
		return delegate.getOrganization();
	}

	@Override
	public StatusIconMapList getStatusIconMapList() {
		return delegate.getStatusIconMapList();
	}

	@Override
	public TimeTrackingObject getTimeTrackingObject() {
		return delegate.getTimeTrackingObject();
	}

	@Override
	public TimeZone getTimeZone() {
		return delegate.getTimeZone();
	}

	@Override
	public UnitGroup getUnitGroup(long key) {
		return delegate.getUnitGroup(key);
	}

	@Override
	public ExtIterator getUnitGroupIterator() {
		return delegate.getUnitGroupIterator();
	}

	@Override
	public ExtIterator getFieldDataTypes() {
		return delegate.getFieldDataTypes();
	}

	@Override
	public UserList getUserList() {
		return delegate.getUserList();
	}

	@Override
	public ViewFieldListProvider getViewFieldListProvider(int providerId) {
		return delegate.getViewFieldListProvider(providerId);
	}

	@Override
	public WorkScheduleList getWorkScheduleList() {
		return delegate.getWorkScheduleList();
	}

	@Override
	public long getTimeScaleKey(TimeScale scale) {
		// The scale passes straight through, so how a key is derived from it is entirely the
		// delegate's rule.
		return delegate.getTimeScaleKey(scale);
	}

	@Override
	public ResolveMode getResolveMode() {
		// Both modes are read from the delegate on every call, so a change there shows up here
		// without any refresh.
		return delegate.getResolveMode();
	}

	@Override
	public UnresolvableMode getUnresolvableMode() {
		return delegate.getUnresolvableMode();
	}

}
