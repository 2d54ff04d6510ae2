/*
 * Holds a named list of Portfolio items. It serializes the superclass data followed by a trailing
 * int 0, and it offers two scans over the items: removeInvalid drops portfolios whose filter fails
 * validation against a sandbox, and referencesItem reports whether any portfolio's filter refers
 * to a given item.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ItemReferencer;
import com.selsaza.psnext.util.NamedItemList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

/**
 *  A named item list of portfolios
 */

public class PortfolioList extends NamedItemList implements Externalizable, ItemReferencer {
    public static final long serialVersionUID = 8738389960231315059L;

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The int comes after the superclass data here, the reverse of the other classes, and
        // readExternal keeps the same order.
        super.writeExternal(out);
        out.writeInt(0);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        in.readInt();
    }

    public void removeInvalid(Sandbox sb, HashSet errorSet) {
        ExtIterator it = itemIterator();
        for(it.reset(); it.hasNext();) {
            Portfolio p = (Portfolio) it.next();

            // Removing through the iterator keeps the scan valid while deleting, and the same
            // errorSet is passed to every validation.
            if(!p.validateFilter(sb, errorSet)) {
                it.remove();
            }
        }
    }

    /* com.selsaza.psnext.util.ItemReferencer */

    @Override
    public boolean referencesItem(Object item) {
        boolean ret = false;
        ExtIterator it = itemIterator();
        for(it.reset(); it.hasNext();) {
            Portfolio p = (Portfolio) it.next();

            // Stops at the first match; an empty list returns false.
            if(p.referencesItem(item)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
