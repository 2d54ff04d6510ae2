/*
 * Adds renaming to a named item that can also clone.
 */
package com.selsaza.psnext.util;

public interface MutableNamedItem extends NamedItem, Cloner {
    void setName(String name);
}
