package com.selsaza.psnext.api;

import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.util.List;
import java.util.ResourceBundle;

/**
 * An ResAssignment is an assignment for a Labor Resource.
 */
public class ResAssignment extends AssignmentWrapper
{
    /**
     * List of the labor assignments on one task, keyed by resource code through getID. Non-labor
     * assignments on the task are not added.
     */
    static class ResAssignList extends WrappedList
    {
        public ResAssignList(com.selsaza.psnext.projectplanner.Task task)
        {
            super(task.getAssignmentList(), task.getName15());

            ExtIterator taIt = task.laborAssignmentIterator();

            for (taIt.reset(); taIt.hasNext();)
            {
                LaborAssignment ca = (LaborAssignment) taIt.next();

                ResAssignment resourceA = new ResAssignment(ca);
                addIt(resourceA.getID(), resourceA);
            }
        }

        @Override
        public String getTypeName()
        {
            return getClass().getName();
        }

        @Override
        public String checkTypeAndGetContainerId(Object obj)
        {
            // Returns null for objects that are not a ResAssignment, which marks them as the wrong
            // type for this list.
            String result = null;

            if (obj instanceof ResAssignment)
                result = ((ResAssignment) obj).getTaskID();

            return result;
        }

        // copy assignment state
        @Override
        public void preProcForAddingToPSNextList(Object obj)
        {
            com.selsaza.psnext.projectplanner.Assignment a = (com.selsaza.psnext.projectplanner.Assignment) ((Wrapper) obj)
                    .getWrappedObject();
            com.selsaza.psnext.projectplanner.Task t = a.getTask();
            com.selsaza.psnext.projectplanner.Project prj = t.getProject();
            // The new assignment takes the task's flags before the project hash is reset and the
            // project and task are recalculated.
            a.setFlags(t.getFlags());

            prj.hashMinder.reset();
            prj.recalculate();
            t.recalculate();
        }

        @Override
        public void removeFromPSNextList(int ind)
        {
            AssignmentWrapper a = (AssignmentWrapper) get(ind);
            com.selsaza.psnext.projectplanner.Assignment ia = a.assignment;
            com.selsaza.psnext.projectplanner.Task t = ia.getTask();

            // Removes the core assignment from its task. The wrapper entry is not removed here.
            t.removeAssignment(ia);
        }

    }

    public static ResourceBundle res = ExtResourceBundle.forBaseName("api.ResAssignment");

    /**
     * Constructor for an ResAssignment, for a Labor Assignment
     * 
     * @param task
     *            the Task to which this assignment will be added.
     * @exception PSException
     */
    public ResAssignment(Task task) throws PSException
    {
        super(Util.getSandbox());

        com.selsaza.psnext.projectplanner.Task t = (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject();
        try
        {
            assignment = new LaborAssignment(sandbox, t, null);
            // copy assignment state
            t.copyAssignmentState(assignment);
        }
        catch (Throwable e)
        {
            // Any failure, including errors, is thrown again as a PSException.
            throw PSException.wrap(this, e);
        }

    }

    /**
     * Constructor for an ResAssignment, for a Labor Assignment.
     * 
     * @param task
     *            the Task to which this assignment will be added.
     * @param res
     *            the Resource to which this Assignment will be assigned.
     * @exception PSException
     */
    public ResAssignment(Task task, Resource res) throws PSException
    {
        // The published check on the resource has an empty body and does not affect construction.
        super(Util.getSandbox());
        if (res.getLaborResource().isPublished())
        {
        }
        com.selsaza.psnext.projectplanner.Task t = (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject();
        try
        {
            assignment = new LaborAssignment(sandbox, t, res.getLaborResource());
            // copy assignment state
            t.copyAssignmentState(assignment);
        }
        catch (Throwable e)
        {
            throw PSException.wrap(this, e);
        }

    }

    /**
     * Constructor for an ResAssignment wrapper to an existing assignment.
     * 
     * @param aAssignment
     *            the core class to wrap
     */
    public ResAssignment(LaborAssignment aAssignment)
    {
        super(Util.getSandbox(), aAssignment);
    }

    /**
     * Get the category name.
     * 
     * @return the category name
     */
    @Override
    public String getCategoryName()
    {
        return res.getString("ResAssignment");
    }

    /**
     * Get the category of this object.
     * 
     * @return the category
     */
    @Override
    public int getCategory()
    {
        // Fixed category code for labor assignments.
        return 5;
    }

    /**
     * Get the list of field values for all ResAssignment of the current user's session.
     * 
     * @param fieldName
     *            reference name of the field for which the values are returned
     * @return the values of the field, for all ResAssignment of the current user's session.
     * 
     * @exception DataFormatException
     * @exception PSException
     */
    public static List getFieldValues(String fieldName) throws DataFormatException, PSException
    {
        return getFieldValues(fieldName, Util.getSandbox().getLaborAssignmentList());
    }

    /**
     * Set the list of field values for all ResAssignment of the current user's session.
     * 
     * @param fieldName
     *            reference name of the field for which the values are set
     * @param list
     *            the list of values to be set
     * @exception DataFormatException
     * @exception PSException
     */
    public static void setFieldValues(String fieldName, List list) throws DataFormatException, PSException
    {
        setFieldValues(fieldName, list, Util.getSandbox().getLaborAssignmentList());
    }

    /**
     * Get the ID of the Labor Resource associated with an ResAssignment.
     * <P>
     * <B>IMPORTANT:</B> If the Assignment is not for a Labor Resource, this method throws an InvalidTypeException.
     * 
     * @return the ID of the labor resource associadted with this Assignment.
     */
    @Override
    public String getID()
    {
        com.selsaza.psnext.framework.Resource resource = assignment.getResource();

        // Returns null when no resource is assigned. A non-labor resource throws instead of
        // returning a code.
        if (resource == null)
        {
            return null;
        }
        else
        {
            // the assigned resource is not a labor resource
            if (!(resource instanceof LaborResource))
            {
                throw new InvalidTypeException(res.getString("This_assignment_is_not_a_LaborResource"));
            }
            else
            {
                return ((LaborResource) resource).getCode();
            }
        }
    }
}
