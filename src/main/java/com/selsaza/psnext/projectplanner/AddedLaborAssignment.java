/*
 * A labor assignment whose equality rests only on its task and resource, so two instances built
 * for the same task and labor resource count as equal.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;

/**
 * A Labor assignment added to a task instance.
 */
public class AddedLaborAssignment extends LaborAssignment {

    public AddedLaborAssignment(Sandbox sb, Task tar, LaborResource lr) {
        super(sb, tar, lr);
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses 0 for a null task or resource; equal objects share both references and so get the
        // same hash.
        result = prime * result + ((getTask() == null) ? 0 : getTask().hashCode());
        result = prime * result + ((getResource() == null) ? 0 : getResource().hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (obj instanceof AddedLaborAssignment) {
            AddedLaborAssignment assignment = (AddedLaborAssignment) obj;
            // Task and resource are compared by reference, not with equals.
            return (this.getTask() == assignment.getTask()) && (this.getResource() == assignment.getResource());
        }
        return false;
    }

}
