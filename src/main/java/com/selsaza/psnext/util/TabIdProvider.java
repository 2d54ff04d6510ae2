package com.selsaza.psnext.util;

/**
 * The TabIdProvider is a contract which provides a long value that
 * identifies the tab to get values from.
 */
public interface TabIdProvider {

   /**
    * Returns the id of the tab to get values from.
    * @return tab id
    */
   public long getTabId();
}
