package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.InternalIdProvider;

/** A system-wide on/off setting of the sandbox, known by its id. */
public class GlobalFlag implements InternalIdProvider {

    private final long id;
    private boolean value;

    public GlobalFlag(long id) {
        this.id = id;
    }

    public long getInternalId() {
        return id;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
