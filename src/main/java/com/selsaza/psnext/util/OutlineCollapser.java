package com.selsaza.psnext.util;

/** Marker interface for collapsing outline nodes.
 */
public interface OutlineCollapser {
}
