/*
 * Gives access to a field data provider and its id.
 */
package com.selsaza.psnext.fieldengine;

public interface FieldDataProviderProvider {
  FieldDataProvider getFieldDataProvider();

  int getFieldDataProviderId();
}
