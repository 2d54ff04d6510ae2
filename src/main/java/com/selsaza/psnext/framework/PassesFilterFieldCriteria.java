/*
 * Decides whether an object passes a FilterField: an object that wraps a field data provider is
 * unwrapped first, and the filter is evaluated against the current sandbox only when the
 * provider's id matches the filter's provider id.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.Util;

public class PassesFilterFieldCriteria implements Criteria
{
  public FilterField filter;

  public PassesFilterFieldCriteria() 
  { 
    // With no filter set, accepts passes every object.
    this.filter = null; 
  }
  
  public PassesFilterFieldCriteria(PassesFilterFieldCriteria par)
  {
    this.filter = par.filter;
  }

  public void setFilter(FilterField filter)
  {
    this.filter = filter;
  }

  @Override
  public boolean accepts(Object obj)
  {
    if (filter != null) {
      if (obj instanceof FieldDataProviderProvider)
        obj = ((FieldDataProviderProvider)obj).getFieldDataProvider();
      // Objects that are not providers, or that belong to another provider id, are accepted
      // unfiltered.
      if (obj instanceof FieldDataProvider
          && ((FieldDataProvider)obj).getFieldDataProviderId() == filter.getProviderId())
      {
        return (filter.evaluate(Util.getSandbox(), (FieldDataProvider)obj));
      }
    }
    return true;
  }

  @Override
  public Object clone()
  {
    // The clone shares the same FilterField instance.
    return new PassesFilterFieldCriteria(this);
  }

}
