/*
 * Lets an implementing type have its internal id set.
 */
package com.selsaza.psnext.framework;

public interface DistinctCopyNeedsNegativeOneInternalId {

  public void setInternalId(long id);
    
}
