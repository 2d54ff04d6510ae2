/*
 * Orders FieldData values for sorting by delegating to compareValues in the given sandbox, with
 * the direction set at construction.
 */
package com.selsaza.psnext.fieldengine;

import java.util.Comparator;

public class FieldDataComparator implements Comparator {

  private FieldSandbox sandbox;
  // true->ascending false->descending
  private boolean ascending;

  public FieldDataComparator(FieldSandbox sb, boolean ascending) {
    sandbox = sb;
    this.ascending = ascending;
  }

  /**
   * Descending order swaps the operands instead of negating the result; any pair that is not two
   * FieldData values compares as equal.
   */
  public int compare(Object o1, Object o2) {
    if((o1 instanceof FieldData) && (o2 instanceof FieldData)) {
      FieldData fd1 = (FieldData)o1;
      FieldData fd2 = (FieldData)o2;
      if (ascending) {
        return fd1.compareValues(sandbox, fd2);
      } else {
        return fd2.compareValues(sandbox, fd1);
      }
    }
    return 0;
  }
}
