package com.selsaza.psnext.util;

/**
 * An object that may refer to other items (fields, definitions); asked before an item is deleted or changed.
 */
public interface ItemReferencer
{
    public boolean referencesItem(Object item);
}
