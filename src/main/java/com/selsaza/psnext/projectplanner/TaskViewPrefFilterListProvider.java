/*
 * Supplies the task field list, secondary filter options and a given filter list to code that
 * filters task view preferences, answering accepts2 by checking whether that filter list refers to
 * the field.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

/**
 * A filter list provider for task view preferences.
 * 
 */
public class TaskViewPrefFilterListProvider implements
		ViewPrefFilterListProvider {

	public static ResourceBundle bundle = ExtResourceBundle
			.loadBundle("projectplanner.TaskViewPrefFilterListProvider");

	public Sandbox sandbox;

	/**
	 * The constructor always replaces this initial list with its argument, which may be null.
	 */
	public FilterList filterList = new FilterList();

	public TaskViewPrefFilterListProvider(Sandbox sandbox,
			FilterList filterList) {
		this.sandbox = sandbox;
		this.filterList = filterList;
	}

	@Override
	public ActiveFilterDialog.Options getOptions() {
		return sandbox.getPreferences().getSecondaryFilterOptions();
	}

	@Override
	public String getName2() {
		return bundle.getString("Task");
	}

	@Override
	public FieldListProvider createFieldListProvider(Sandbox sandbox) {
		// Uses the sandbox passed in, not the stored field.
		return sandbox.getTaskFieldListProvider();
	}

	@Override
	public FilterList getFilterList() {
		return filterList;
	}

	@Override
	public boolean accepts2(Field field) {
		// A field is accepted only when the filter list refers to it.
		return filterList.containsFieldReference(field);
	}
}
