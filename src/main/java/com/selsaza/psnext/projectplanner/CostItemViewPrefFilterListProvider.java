/*
 * Supplies the cost-item filter setup for view preferences: filter options of kind 11 from the
 * user options, the cost field list, and a filter list whose field references decide which fields
 * are accepted.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.SampleFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewPrefFilterListProvider;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.ResourceBundle;

public class CostItemViewPrefFilterListProvider implements ViewPrefFilterListProvider {

  public static ResourceBundle messages = ExtResourceBundle.forBaseName("projectplanner.CostItemViewPrefFilterListProvider");	

  public Sandbox sandbox;

  /**
   * The empty list created here is replaced by the constructor argument.
   */
  public FilterList filterList = new FilterList();

  public CostItemViewPrefFilterListProvider(Sandbox sandbox, FilterList filterList) {
    this.sandbox = sandbox;
    this.filterList = filterList;
  }

  @Override
  public ActiveFilterDialog.Options getOptions() {
    // Kind 11 is the same filter kind the cost status panel uses for its options and filter
    // manager.
    return sandbox.getClient().getUserOptions().getFilterOptionsByKind(11);
  }

  @Override
  public String getName2() {
    return messages.getString("Cost_Item");
  }

  @Override
  public SampleFieldListProvider createFieldListProvider(Sandbox sandbox) {
    // Uses the sandbox passed in, not the stored one.
    return sandbox.getCostFieldListProvider();
  }

  @Override
  public FilterList getFilterList() {
    return filterList;
  }

  @Override
  public boolean accepts2(Field field) {
    return filterList.containsFieldReference(field);
  }

}
