/*
 * Adds a map of values alongside the inherited value list.
 */
package com.selsaza.psnext.fieldengine;

import java.util.Map;

public interface ValueMapProvider extends ValueListProvider {
  Map getValueMap();
}
