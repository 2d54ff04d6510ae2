/*
 * Accepts an object only when it is a DefaultField whose getColumnDefinition() is non-null; any
 * other object, including null, is rejected.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.util.Criteria;

/**
 * Accepts only fields that have a column definition.
 */
public class HasColDefCriteria implements Criteria {

  public boolean accepts(Object obj) {
    if (obj instanceof DefaultField) {
      return ((DefaultField) obj).getColumnDefinition() != null;
    }
    return false;
  }

  public Object clone() {
    return new HasColDefCriteria();
  }

}
