package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.TaskIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.List;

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
        List assignments = new ArrayList();
        ExtIterator[] kinds = { new LaborAssignmentIterator( new TaskIterator( sandbox.getProjects(), null ) ),
                new NonLaborAssignmentIterator( new TaskIterator( sandbox.getProjects(), null ) ) };
        for ( ExtIterator it : kinds )
            for ( it.reset(); it.hasNext(); )
                assignments.add( it.next() );
        return new CollectionExtIterator( assignments );
    }
}
