package com.selsaza.psnext.api;

import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.List;
import java.util.ResourceBundle;

/**
 * Wraps a NonLaborAssignment. getID returns the id of the attached cost, so the ID is the cost's
 * id and not the assignment's.
 */
public class CostAssignment extends AssignmentWrapper {

    /**
     * List of one task's non-labor assignments, keyed by each assignment's cost id.
     */
    static class CostAssignList extends WrappedList {

        /**
         * CostAssignList constructor comment.
         */
        public CostAssignList(com.selsaza.psnext.projectplanner.Task aTaskObj) {
            super(aTaskObj.getAssignmentList(), aTaskObj.getName15());
            // Rewound before the loop so the list is built starting from the first non-labor
            // assignment.
            ExtIterator iter = aTaskObj.getNonLaborIterator();
            iter.rewind();
            while (iter.hasNext()) {
                CostAssignment aCostAssignment = new CostAssignment((NonLaborAssignment) iter.next());
                // The key is the cost id, so two assignments for the same cost share a key.
                addIt(aCostAssignment.getID(), aCostAssignment);
            }

        }

        @Override
        public String getTypeName() {
            return getClass().getName();
        }

        @Override
        public String checkTypeAndGetContainerId(Object anItem) {
            // Only CostAssignment items map to a container, which is their task id. Anything else
            // gives null.
            if (anItem instanceof CostAssignment) {
                return ((CostAssignment) anItem).getTaskID();
            } else {
                return null;
            }
        }

        @Override
        public void preProcForAddingToPSNextList(Object anItem) {
            // The item must be a Wrapper around an Assignment, or this cast throws
            // ClassCastException. The assignment is trimmed and the project's dm cleared before
            // the project is marked dirty. Actual effort is reconciled last.
            Assignment anA1 = (Assignment) ((Wrapper) anItem).getWrappedObject();
            com.selsaza.psnext.projectplanner.Task aTask = anA1.getTask();
            com.selsaza.psnext.projectplanner.Project aProject = aTask.getProject();
            anA1.trimRemainingTo(aTask.getFinish());
            aProject.dm.clear();
            aProject.markDirty();
            aTask.reconcileActualEffort();
        }

        @Override
        public void removeFromPSNextList(int anIndex) {
            // Removal goes through the owning task rather than touching the list entry directly.
            Assignment anASS = ((AssignmentWrapper) get(anIndex)).assignment;
            anASS.getTask().removeAssignment(anASS);
        }

    }


    /**
     * Creates a cost assignment on the given task with no cost item attached.
     */
    public CostAssignment(Task aWTask)
            throws PSException {
        // Any failure while building the assignment is rethrown as a PSException with this object
        // attached.
        super(Util.getSandbox());

        com.selsaza.psnext.projectplanner.Task aTask = (com.selsaza.psnext.projectplanner.Task) aWTask.getWrappedObject();
        try {
            this.assignment = new NonLaborAssignment(sandbox, aTask, null);
            aTask.copyAssignmentState(assignment);
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }

    }

    /**
     * Creates a cost assignment on the given task for the given cost item.
     */
    public CostAssignment(Task aWTask, CostItem anItem)
            throws PSException {
        // A null anItem throws NullPointerException inside the try, so it reaches the caller as a
        // wrapped PSException.
        super(Util.getSandbox());

        com.selsaza.psnext.projectplanner.Task aTask = (com.selsaza.psnext.projectplanner.Task) aWTask.getWrappedObject();
        try {
            this.assignment = new NonLaborAssignment(sandbox, aTask, anItem.getCost());
            // Copies the task's assignment state onto the new assignment right after it is
            // created.
            aTask.copyAssignmentState(this.assignment);
        } catch (Throwable ex) {
            throw PSException.wrap(this, ex);
        }
    }


    static {
        // Initialize multi-lingual support
        res = ExtResourceBundle.getBundle("api.CostAssignment");
    }

    public CostAssignment(NonLaborAssignment anASS) {
        super(Util.getSandbox(), anASS);
    }

    /*
     *
     ***************
     * Wrapper Methods *
     ***************
     *
     */

    @Override
    public String getCategoryName() {
        return res.getString("CostAssignment");
    }

    @Override
    public int getCategory() {
        // Category id for cost assignments. CostItem uses 11.
        return 12;
    }


    /**
     * Get a Field List from a category name
     *
     * @param category the string corresponding to the category name
     *
     * @return the returned List
     *
     * @exception PSException base class exception
     */
    public static List getFieldValues(String category)
            throws PSException, DataFormatException {
        // Uses the cost assignment fields (provider 12), while CostItem uses the cost item fields.
        return getFieldValues(category, Util.getSandbox().getNonLaborAssignmentFields());
    }


    /**
     * Set a Field RecordList into a category name
     *
     * @param category the string corresponding to the category name
     * @param list the list of data
     *
     * @exception PSException base class exception
     */
    public static void setFieldValues(String category, List list)
            throws PSException, DataFormatException {
        setFieldValues(category, list, Util.getSandbox().getNonLaborAssignmentFields());
    }


    public NonLaborAssignment getAssignment() {
        return (NonLaborAssignment) this.assignment;
    }

    @Override
    public String getID() {
        return getAssignment().getCost() == null ? null : getAssignment().getCost().getId();
    }


    // Multi lingual support.
    public static ResourceBundle res;

}
