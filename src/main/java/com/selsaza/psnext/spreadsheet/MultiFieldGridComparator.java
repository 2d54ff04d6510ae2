package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;

import java.util.Comparator;

/**
 * Knows what to group on.
 *
 */
public interface MultiFieldGridComparator extends Comparator {
  /**
   * @param field
   * @return True if we want to group by this field.
   */
  public boolean acceptsField(Field field);
  
  /**
   * @param field
   * @return True if we want to group by this field, and intend to show subfields
   */
  public boolean isGroupField(Field field);
}
