package com.selsaza.psnext.framework;

import java.util.Collection;
import java.util.Iterator;

import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.MutableInternalIdProvider;

/**
 * The iterator over the sandbox's cost categories (Sandbox.getCostCategories()); it can also give
 * the categories that have no id yet their ids from the database, as the other setup lists do.
 */
public class CostCategoryIterator extends CollectionExtIterator {

    private final Collection categories;

    public CostCategoryIterator(Collection categories) {
        super(categories);
        this.categories = categories;
    }

    /**
     * Gives every cost category without an id (negative) a new id; the ids are taken from the
     * database in one block, in list order.
     */
    public void assignInternalIds(Database database, SessionData session) throws ExtException {
        int count = 0;
        for (Iterator it = categories.iterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof MutableInternalIdProvider && ((MutableInternalIdProvider) item).getInternalId() < 0)
                count++;
        }
        if (count == 0)
            return;
        long newId = NewIDProcessor.getNewIdFromDb(database, session, count, "generic");
        for (Iterator it = categories.iterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof MutableInternalIdProvider && ((MutableInternalIdProvider) item).getInternalId() < 0)
                ((MutableInternalIdProvider) item).setInternalId(newId++);
        }
    }
}
