/*
 * Gives a view preference's filter list, active-filter options, name, a field acceptance test, and
 * a factory making a field list provider for a given sandbox.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;

public interface ViewPrefFilterListProvider
{
  public FilterList getFilterList();

  public ActiveFilterDialog.Options getOptions();

  public FieldListProvider createFieldListProvider(Sandbox sandbox);

  public String getName2();

  public boolean accepts2(Field field);
}
