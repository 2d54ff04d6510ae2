/*
 * Declares only one nested interface, which has no members.
 */
package com.selsaza.psnext.framework;

public interface FinderKeyProvider {
   
   public interface FieldDataProviderFinder {
   }
   
}
