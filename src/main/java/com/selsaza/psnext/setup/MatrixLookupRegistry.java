package com.selsaza.psnext.setup;

import com.selsaza.psnext.framework.MatrixLookup;
import com.selsaza.psnext.framework.Sandbox;

/**
 * The sandbox's index of matrix lookups, which Sandbox.getMatrixLookup(name) and getMatrixLookupById(id)
 * read: rebuilt from the sandbox's matrix lookup list after lookups are added or removed.
 */
public class MatrixLookupRegistry {

    /** Drops the indexed lookups and indexes those of the sandbox's matrix lookup list. */
    public void rebuild(Sandbox sandbox) {
        for (MatrixLookup old : sandbox.findAll(MatrixLookup.class))
            sandbox.unregister(old);
        for (Object lookup : sandbox.getMatrixLookups())
            sandbox.register(lookup);
    }
}
