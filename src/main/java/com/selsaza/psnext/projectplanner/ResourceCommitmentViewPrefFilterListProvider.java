/*
 * Provides the filter-list settings for the resource commitment view. Options come from the
 * sandbox preferences for filter kind 21, the name from this class's resource bundle and the field
 * list from the sandbox's commitment field list. A field is accepted when the filter list refers
 * to it.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class ResourceCommitmentViewPrefFilterListProvider implements ViewPrefFilterListProvider
{

	public ResourceCommitmentViewPrefFilterListProvider( Sandbox sandbox, FilterList filterList )
	{
		this.sandbox = sandbox;
		this.filterList = filterList;
	}


	@Override
	public ActiveFilterDialog.Options getOptions()
	{
		// The options are looked up on each call, so later changes to the preferences show up
		// here.
		return sandbox.getPreferences().getFilterOptionsByKind(21);
	}

	@Override
	public String getName2()
	{
		return messages.getString( "Resource_Commitment" );
	}

	@Override
	public SampleFieldListProvider createFieldListProvider( Sandbox sandbox )
	{
		// The sandbox argument is used here, not the field given to the constructor.
		return sandbox.getCommitmentFieldList();
	}


	// ViewPrefFilterListProvider
	@Override
	public FilterList getFilterList()
	{
		return filterList;
	}


	@Override
	public boolean accepts2( Field field )
	{
		// Acceptance depends only on whether the filter list refers to the field.
		return filterList.containsFieldReference( field );
	}

	public static ResourceBundle messages = ExtResourceBundle.forBaseName( "projectplanner.ResourceCommitmentViewPrefFilterListProvider" );

	public Sandbox sandbox;
	/**
	 * This default empty list is replaced by the constructor argument, which may be null.
	 */
	public FilterList filterList = new FilterList();
}
