/*
 * Extends FieldContext with one flag query, isApplyingMap, for implementers to answer.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldContext;

public interface ApplyingMapProvider extends FieldContext {
  public boolean isApplyingMap();
}
