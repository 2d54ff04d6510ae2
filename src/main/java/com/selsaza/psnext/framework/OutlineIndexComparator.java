package com.selsaza.psnext.framework;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders tasks (and work packages) by their outline index, then by internal id so that distinct items with the
 * same index are both kept in a sorted set.
 */
public class OutlineIndexComparator implements Comparator<Object>, Serializable {
    private static final long serialVersionUID = 1L;

    private static long outlineIndex(Object o) {
        if (o instanceof BasicTask)
            return ((BasicTask) o).outlineLevel;
        if (o instanceof BasicWorkPackage)
            return ((BasicWorkPackage) o).getOutlineLevel();
        return 0;
    }

    private static long internalId(Object o) {
        if (o instanceof BasicTask)
            return ((BasicTask) o).getInternalId();
        if (o instanceof BasicWorkPackage)
            return ((BasicWorkPackage) o).getInternalId();
        return 0;
    }

    @Override
    public int compare(Object a, Object b) {
        int c = Long.compare(outlineIndex(a), outlineIndex(b));
        return c != 0 ? c : Long.compare(internalId(a), internalId(b));
    }
}
