package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;

/**
 * FieldUser defines the interface to a class that is a field user, i.e., the
 * class can use a field.
 */
public interface FieldUser {
  /**
   * Return a boolean indicating whether the argument is a field that can be
   * used by this class.
   * 
   * @param field
   *          The field that is the argument.
   */
  public boolean acceptsField(Field field);
}
