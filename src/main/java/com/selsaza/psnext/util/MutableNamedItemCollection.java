/*
 * Extends a named item collection with creating, storing and saving items, each within a Sandbox.
 */
package com.selsaza.psnext.util;

import com.selsaza.psnext.framework.Sandbox;

public interface MutableNamedItemCollection extends NamedItemCollection {

    MutableNamedItem createItem(Sandbox sb, Object opts);

    boolean storeItem(Sandbox sb, MutableNamedItem item, boolean overwrite);

    int saveItem(Sandbox sb, MutableNamedItem item);

}
