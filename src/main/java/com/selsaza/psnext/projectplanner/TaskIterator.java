package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

/**
 * This object handles iterating across both a Project (or Projects if used
 * recursively) and Tasks in a Project. It can be used with a Criteria, though
 * this usage can be avoided by using the applyCriteria function of Project and
 * Task objects. It can also be constructed with a specific Task to iterate 
 * across as well.
 */
public class TaskIterator extends ExtIteratorAdapter
{
    /**
     * The underlying iterator over Project objects. This will be null if
     * this object is instead construct with a single Task to iterate across.
     */
    private ExtIterator source; //Project

    /**
     * If this object was constructed with a specific Task to iterate
     * across, the reference is this field. Otherwise, this field is null.
     */
    private Task task;

    /**
     * The current ExtIterator over tasks in the current source Project. This
     * is used to determine the next task to return. This field will be null
     * if the default constructor is used.
     */
    private ExtIterator taskIterator;

    /**
     * The Criteria set on this object for iteration.
     */
    private Criteria criteria; //Task criteria

    /* 
     * The next Task to be returned, or null if there are no more Task
     * objects left to be returned.
     */
    private Object nextTask; //Task

    /**
     * The default constructor. This object will return nothing.
     */
    public TaskIterator()
    {
        reset(null, null, null);
    }

    /**
     * Construct the iterator.
     *
     * @param source   the Project iterator
     * @param criteria the Task criteria to be applied
     */
    public TaskIterator(ExtIterator source, Criteria criteria)
    {
        reset(source, null, criteria);
    }

    /**
     * Construct the iterator.
     *
     * @param task     the single Task to be iterated over
     * @param criteria the Task criteria to be applied
     */
    public TaskIterator(Task task, Criteria criteria)
    {
        reset(null, task, criteria);
    }

    /**
     * Copy constructor.
     *
     * @param copy the object to copy
     */
    public TaskIterator(TaskIterator copy)
    {
        try {
            source = (copy.source != null) ? (ExtIterator) copy.source.clone() : null;
            task = copy.task;
            taskIterator = (copy.taskIterator != null) ? (ExtIterator) copy.taskIterator.clone() : null;
            criteria = (copy.criteria != null) ? (Criteria) copy.criteria.clone() : null;
            nextTask = copy.nextTask;
        }
        catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * This method sets the Criteria for this iterator, as long as no
     * Criteria has been set yet. Otherwise the attempt to set the criteria
     * will be ignored.
     *
     * @param crit the Criteria (Task) to set
     * @return true if the Criteria was set; false otherwise
     */
    public boolean setCriteriaOnce(Criteria crit)
    {
        boolean success = false;
        if (criteria == null) {
            //No Criteria set yet
            criteria = crit;
            //Criteria set with success
            success = true;
        }
        return success;
    }

    /**
     * This method resets this iterator based on the given parameters; only
     * one should be specified. This iterator will be as if the TaskIterator
     * constructor was called with these parameters.
     *
     * @param source   the Project iterator; may be null
     * @param task     the Task to match; may be null
     * @param criteria the task criteria to apply
     */
    public void reset(ExtIterator source, Task task, Criteria criteria)
    {
        this.source = source;
        this.task = task;
        this.criteria = criteria;
        taskIterator = null;
        nextTask = null;
    }

    /**
     * This method compares this object with another for equality.
     *
     * @param obj the object to compare this one to
     * @return true if obj indicates the same iterator as this object's
     * current state; false otherwise
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof TaskIterator) {
            TaskIterator other = (TaskIterator) obj;
            return Util.isEqual(source, other.source) &&
                (task == other.task) &&
                Util.isEqual(taskIterator, other.taskIterator) &&
                Util.isEqual(criteria, other.criteria);
        }
        else
            return false;
    }

    /**
     * This method finds the "next" Task, which may include finding the next
     * Project and its next Task. The current Task is assumed to have been
     * returned by this point.
     *
     * @param initialize if true, initialize the source iterator before using
     * it to find the next Task
     * @return the next Task, or null if there is none
     */
    private Object findNext(boolean initialize)
    {
        // Initialize source Project iterator if requested
        if (initialize) {
            source.rewind();
        }
        
        // While there are still Project objects left to consider
        while (source.hasNext()) {
            // If the taskIterator field hasn't been set yet, set it now
            if (initialize) {
                Project proj = (Project) source.current();
                proj.ensureLoaded();
                taskIterator = proj.getTaskListIterator();
                taskIterator.rewind();
            }
            
            // If the current Project has tasks left to consider
            while (taskIterator.hasNext()) {
                // Get the next Task
                Task nt = (Task) taskIterator.current();
                // Set the Criteria on the Task
                nt.applyCriteria(criteria);
                // Advance in the iterator to the next Task
                taskIterator.next();
                
                // If there is no Criteria or it accepts this Task,
                // return it
                if (criteria == null || criteria.accepts(nt))
                    return nt;
            }
            
            // After the first iteration, all must be initialized
            initialize = true;

            // Move on to the next Project
            source.next();
        }
            
        // If there are no more candidates, return null
        return null;
    }

    // From ExtIterator

    /**
     * Reset the iterator.
     */
    @Override
    public void rewind()
    {
        nextTask = null;

        //If this is a single Task iterator
        if (task != null) {
            task.applyCriteria(criteria);
            if (criteria == null || criteria.accepts(task)) {
                nextTask = task;
            }
        }
        //If this is an ExtIterator on Project objects
        else if (source != null) {
            nextTask = findNext(true);
        }
    }

    /**
     * Checks for more elements to iterate over.
     *
     * @return true if there are more elements, false otherwise
     */
    @Override
    public boolean hasNext()
    {
        return (nextTask != null);
    }

    /**
     * Get the next element in the iteration.
     */
    @Override
    public Object current()
    {
        return nextTask;
    }

    /**
     * Advance to the next iteration.
     */
    @Override
    public Object next()
    {
        Object result = current();

        //If this is a single Task iterator
        if (task != null) {
            nextTask = null;
        }
        //If this is an ExtIterator on Project objects
        else {
            nextTask = findNext(false);
        }

        return result;
    }

    /**
     * Clone method that creates (and returns) a new copy of the iterator.
     */
    @Override
    public Object clone()
    {
        return new TaskIterator(this);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
