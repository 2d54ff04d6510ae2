/*
 * Linked list of assignments that writes a version number after the inherited stream data and
 * deep-copies its elements when cloned.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A list of resource assignments.
 */
public class AssignmentList
extends LinkedNodeList
implements Externalizable
{
    public static final long serialVersionUID = 4549671149530412662L;

    public AssignmentList () {}

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // readExternal reads this number back and discards it.
        output.writeInt(0);   // version
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        input.readInt();   // version
    }
    
    /**
     * Copy constructor.  Makes a deep copy: every assignment is cloned.
     */
    public AssignmentList (AssignmentList from) {
        // The undo setting is copied before any add runs.
        setUndoEnabled(from.isUndoEnabled());

        // Deep copy
        ExtIterator itr = from.nodeIterator();
        for (itr.reset(); itr.hasNext();) {
            Assignment assignment = (Assignment)itr.next();
            // Each element is cloned, so the copy holds its own assignment objects.
            add(assignment.clone());
        }
    }

    @Override
    public Object clone () {
        return new AssignmentList(this);
    }
}
