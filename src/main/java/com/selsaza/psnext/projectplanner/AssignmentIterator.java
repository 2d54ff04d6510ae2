/*
 * Walks the assignments of every task yielded by a parent iterator as one flat sequence, or yields
 * one fixed assignment when a filter assignment is given. The iterator looks one step ahead: reset
 * and next compute nextAssignment, while hasNext and current only read it. Between calls, findNext
 * keeps its position in the parent iterator and in the current task's assignment iterator. accepts
 * is the hook that decides which assignments are returned.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

public class AssignmentIterator extends ExtIteratorAdapter {
    private ExtIterator parentIterator;
    private ExtIterator taskAssignmentIterator;
    private Assignment filterAssignment;
    /**
     * Look-ahead value: the assignment the next call to next will return, or null once the
     * sequence is exhausted.
     */
    private Assignment nextAssignment;

    public AssignmentIterator (ExtIterator parentIterator, Assignment filterAssignment) {
        this.parentIterator = parentIterator;
        this.taskAssignmentIterator = null;
        this.filterAssignment = filterAssignment;
        this.nextAssignment = null;
    }

    public AssignmentIterator (ExtIterator parentIterator) {
        this(parentIterator, null);
    }

    public AssignmentIterator (AssignmentIterator from) {
        // A copy clones both position iterators rather than sharing them; the filter and the
        // look-ahead value are shared references.
        this.parentIterator = (from.parentIterator != null) ? (ExtIterator)from.parentIterator.clone()
            : null;
        this.taskAssignmentIterator = (from.taskAssignmentIterator != null) ?
            (ExtIterator)from.taskAssignmentIterator.clone() : null;
        this.filterAssignment = from.filterAssignment;
        this.nextAssignment = from.nextAssignment;
    }

    @Override
    public boolean equals (Object other) {      // Compare instances.
        if (other instanceof AssignmentIterator) {
            AssignmentIterator o = (AssignmentIterator)other;
            // Equality ignores position: it compares the parent iterators and the identity of the
            // filter assignment, not the task iterator or the look-ahead value.
            return Util.isEqual(parentIterator, o.parentIterator) &&
                filterAssignment == o.filterAssignment;
        } else {
            return false;
        }
    }

    // Fetch the next accepted assignment, if any, walking the assignments of each task
    // of the parent iterator in turn.
    private Assignment findNext (boolean first) {
        // first marks a fresh task, whose assignment iterator is rebuilt from the parent's current
        // task. Example: tasks T1 (a1, a2), T2 (none) and T3 (b1) give a1, then a2; T1 then runs
        // out, T2 is skipped and b1 is returned, and the call after b1 returns null.
        if (first) {
            parentIterator.reset();
        }
        while (parentIterator.hasNext()) {
            // On a new task, restart the iterator over its assignments
            if (first) {
                Task task = (Task)parentIterator.current();
                taskAssignmentIterator = task.assignmentIterator();
                taskAssignmentIterator.reset();
            }
            // With first false, this resumes the current task's iterator, so reset must have run
            // before next.
            while (taskAssignmentIterator.hasNext()) {
                // Grab the next node in the sub collection
                Assignment next = (Assignment)taskAssignmentIterator.current();
                taskAssignmentIterator.next();
                if (accepts(next)) {
                    return next;
                }
            }
            // Nothing left in sub-collection, advance to the next node in parent collection
            first = true;
            parentIterator.next();
        }
        return null;
    }

    @Override
    public void reset () {
        this.nextAssignment = null;

        // With a filter, the parent iterator is never walked; the sequence holds that one
        // assignment if accepts allows it, and is empty otherwise.
        if (filterAssignment != null) {
            if (accepts(filterAssignment)) {
                nextAssignment = filterAssignment;
            }
        } else if (parentIterator != null) {
            nextAssignment = findNext(true);
        }
    }

    @Override
    public boolean hasNext () {
        return (nextAssignment != null);
    }

    @Override
    public Object current () {
        return nextAssignment;
    }

    @Override
    public Object next () {
        Object result = current();

        // A filtered sequence holds at most one element, so after it the iterator is exhausted.
        if (filterAssignment != null) {
            nextAssignment = null;
        } else {
            nextAssignment = findNext(false);
        }
        return result;
    }

    /**
     * Acceptance hook: returning true here yields every assignment, and subclasses can override it
     * to filter.
     */
    public boolean accepts (Assignment assignment) {
        return true;
    }

    /**
     * Duplicate this iterator.
     *
     * @return a copy of this iterator.
     */
    @Override
    public Object clone () {
        return new AssignmentIterator(this);
    }
}
