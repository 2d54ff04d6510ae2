/*
 * Supplies an integer code for field data in a given slot.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.Slot;

public interface FieldDataCodeProvider {
  int getCode(FieldSandbox sb, FieldDataProvider data, Slot slot);

}
