/*
 * Lets the tab id reported by TabIdProvider be set afterwards.
 */
package com.selsaza.psnext.util;

public interface MutableTabIdProvider extends TabIdProvider {
    public void setTabId(long tabId);
}
