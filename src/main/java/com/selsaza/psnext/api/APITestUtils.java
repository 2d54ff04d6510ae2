/*
 * Static helpers that let tests see state hidden behind API wrappers. Each isLockedByCurrentUser
 * overload asks the wrapped internal object for its lock state, setDebugMode forwards to Util, and
 * isReadOnly checks whether a field can be edited.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

/**
 * this is a utility class meant to provide the API some unit testing access.
 */
public class APITestUtils {

  public static boolean isLockedByCurrentUser(Organization o) {
    return o.getOrganization().isLockedByCurrentUser();
  }

  public static boolean isLockedByCurrentUser(Skill s) {
    return s.getSkill().isLockedByCurrentUser();
  }

  public static boolean isLockedByCurrentUser(JobClassification jc) {
    return jc.getJobClassification().isLockedByCurrentUser();
  }
  
  public static boolean isLockedByCurrentUser(PortfolioFolder pf) {
    return pf.getPortfolioFolder().isLockedByCurrentUser();
  }
  
  public static void setDebugMode(boolean debugMode) {
    Util.setDebugMode(debugMode);
  }
  
  /** 
   * check if this field is read only
   */

  public static boolean isReadOnly(FieldDefinition f, FieldAccessor fa) {

    // The accessor's sandbox must be a FieldSandbox or this cast throws ClassCastException; the
    // result is the negation of the default field's isEditable, asked with a null slot and
    // context.
    FieldSandbox sandbox = (FieldSandbox) fa.sandbox;

    return !f.defaultField.isEditable(sandbox, 
      fa.getFieldDataProvider(), (Slot)null, (FieldContext)null);
  }
  
}
