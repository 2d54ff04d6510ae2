package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;

/**
 * The assignments a sandbox offers as candidates of an assignment reference (see
 * ProjectHash.AssignReferenceField.getIterator): every assignment the sandbox holds.
 */
public class AssignableSource
{
    private final Sandbox sandbox;

    public AssignableSource( Sandbox sandbox )
    {
        this.sandbox = sandbox;
    }

    /** Every assignment held by the sandbox, labor and non-labor alike. */
    public ExtIterator listAll()
    {
        return new CollectionExtIterator( sandbox.findAll( Assignment.class ) );
    }
}
