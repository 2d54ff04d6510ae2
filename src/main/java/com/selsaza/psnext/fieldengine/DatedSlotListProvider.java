package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.SlotLinkedList;

/**
 * Interface for objects that provides SlotLinkedList instances.
 * 
 */
public interface DatedSlotListProvider {
    /**
     * Returns the slot list for this object.
     * 
     * @param root
     * @return the slot list.
     */
    abstract SlotLinkedList getSlotList(FieldDataProvider root);
}
