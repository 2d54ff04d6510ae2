/*
 * Supplies a list of values through a single accessor.
 */
package com.selsaza.psnext.fieldengine;

import java.util.List;

public interface ValueListProvider {
  List getValueList();
}
