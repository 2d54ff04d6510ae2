package com.selsaza.psnext.resourcemgr;

/**
 * Marker interface for filter list providers of selected resources.
 */
public interface SelectedResourceFilterListProvider {
}
