package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.NewIdProvider;

/**
 * Hands out new internal ids from the id provider set on it. When a provider is set, the items of the id
 * setup it serves that have no id yet are given one.
 */
public class IdGenerator {
    private final NamedItemList items;
    private NewIdProvider idProvider;

    public IdGenerator(NamedItemList items) {
        this.items = items;
    }

    public void setIdProvider(NewIdProvider idProvider) {
        this.idProvider = idProvider;
        if (idProvider != null && items != null)
            items.assignInternalIds(idProvider);
    }

    /** The next id of the provider, or -1 while no provider is set. */
    public long nextId() {
        return idProvider != null ? idProvider.nextId() : -1;
    }
}
