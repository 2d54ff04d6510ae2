/*
 * Supplies a filter list for kind 12 filtering outside a ViewPreference. Options come from the
 * user settings, fields from the sandbox's non-labor assignment fields, and the list is the one
 * passed in.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class NonLaborAssignmentViewPrefFilterListProvider implements ViewPrefFilterListProvider {
	public static ResourceBundle messages;
	public Sandbox sandbox;
	public FilterList filters;

	static {
		NonLaborAssignmentViewPrefFilterListProvider.messages = ExtResourceBundle
				.load("projectplanner.NonLaborAssignmentViewPrefFilterListProvider");
	}

	public NonLaborAssignmentViewPrefFilterListProvider(Sandbox sandbox, FilterList filters) {
		this.filters = new FilterList();
		this.sandbox = sandbox;
		// The empty list made above is replaced at once, so this object shares the caller's list
		// rather than holding its own.
		this.filters = filters;
	}

	@Override
	public ActiveFilterDialog.Options getOptions() {
		return sandbox.getUserSettings().getFilterOptionsByKind(12);
	}

	@Override
	public String getName2() {
		return NonLaborAssignmentViewPrefFilterListProvider.messages.getString("Cost_Item_Assignment");
	}

	@Override
	public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
		return sandbox.getNonLaborAssignmentFields();
	}

	@Override
	public FilterList getFilterList() {
		return filters;
	}

	@Override
	public boolean accepts2(Field field) {
		// A field counts only if some filter in the list references it.
		return filters.containsFieldReference(field);
	}
}
