/*
 * Supplies the view-preference filter machinery with resource-request settings. It gives the
 * sandbox's kind-20 filter options, a localized name, the sandbox's resource-request field list
 * provider, and the FilterList given to the constructor, whose field references decide which
 * fields accepts2 admits.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ResourceRequestViewPrefFilterListProvider implements
		ViewPrefFilterListProvider {
	public static ResourceBundle bundle;
	public Sandbox sandbox;
	/**
	 * The constructor replaces this default list with its argument.
	 */
	public FilterList filterList = new FilterList();

	static {
		bundle = ExtResourceBundle
				.load("projectplanner.ResourceRequestViewPrefFilterListProvider");
	}
	
	@Override
	public ActiveFilterDialog.Options getOptions() {
		return sandbox.getFilterSettings().getFilterOptionsByKind(20);
	}

	@Override
	public String getName2() {
		return bundle.getString("Resource_Request");
	}

	@Override
	public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
		return sandbox.getResourceRequestFieldListProvider();
	}

	@Override
	public FilterList getFilterList() {
		return filterList;
	}

	@Override
	public boolean accepts2(Field field) {
		// True only for fields the filter list refers to.
		return filterList.containsFieldReference(field);
	}

	
	public ResourceRequestViewPrefFilterListProvider(Sandbox sandbox,FilterList list) {
		this.sandbox=sandbox;
		this.filterList=list;
	}
}
