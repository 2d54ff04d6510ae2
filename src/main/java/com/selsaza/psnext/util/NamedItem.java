package com.selsaza.psnext.util;

/**
 * An item with a name, as presented in the user-interface.
 */
public interface NamedItem {
    /**
     * The name, as presented in the user-interface.
     * @return the name.
     */
    public String getName();
}
