/*
 * Flattens a sequence of projects into one iterator over their tasks, and can also return each
 * project ahead of its tasks. advance walks the project iterator and loads the current project.
 * When it starts on a project it builds that project's task iterator, then returns the next task
 * or project. reset, next and clone share the one lookahead element held in current. Call reset
 * before hasNext or peek, because the constructors leave current null.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

public class ProjectTaskIterator extends ExtIteratorAdapter
{
    private ExtIterator projectIterator;

    private Criteria criteria;

    private ExtIterator taskIterator;

    private Object current;

    /**
     * Bit 1 uses the project's own task iterator and skips the tasks of scheduled projects; bit 2
     * returns each project before its tasks; bit 4 is passed to getTaskIterator.
     */
    private int flags;

    /**
     * True while the current project has still to be returned ahead of its tasks.
     */
    private boolean pendingProject;

    public ProjectTaskIterator()
    {
        this(null, null, 0);
    }

    public ProjectTaskIterator(ExtIterator projectIterator, Criteria criteria, int flags)
    {
        this.projectIterator = projectIterator;
        this.criteria = criteria;
        this.flags = flags;

        taskIterator = null;
        current = null;
        // flag 2: return each project before its tasks
        pendingProject = (flags & 2) != 0;
    }

    /**
     * Always clones the project iterator, clones criteria and the task iterator only when they are
     * non-null, and shares current by reference.
     */
    public ProjectTaskIterator(ProjectTaskIterator iter)
    {
        projectIterator = (ExtIterator) iter.projectIterator.clone();
        criteria = iter.criteria != null ? (Criteria) iter.criteria.clone() : null;
        flags = iter.flags;
        taskIterator = iter.taskIterator != null ? (ExtIterator) iter.taskIterator.clone() : null;
        current = iter.current;
        pendingProject = iter.pendingProject;
    }

    /**
     * When first is true, a task iterator is built for the peeked project; advance(false) carries
     * on with the current project's task iterator.
     */
    private Object advance(boolean first)
    {
        if (first)
        {
            pendingProject = (flags & 2) != 0;
            projectIterator.reset();
        }

        while (projectIterator.hasNext())
        {
            Project proj = (Project) projectIterator.peek();

            // Runs on every advance, before the project is returned or its tasks are read.
            proj.load();

            if (first)
            {
                if ((flags & 1) != 0)
                    taskIterator = proj.getTaskIterator(criteria,
                        (flags & 4) != 0);
                else
                    taskIterator = new CriteriaExtIterator(proj.getAllTasks(), criteria);

                taskIterator.reset();
            }

            // reset the first flag for every project encountered
            first = true;

            // With flags 2 and a project P holding T1 and T2, successive results are P, T1, T2,
            // then the next project.
            if (pendingProject)
            {
                pendingProject = false;
                return proj;
            }

            // skip the tasks if flag 1 is set and the project is scheduled
            if ((flags & 1) == 0 || !proj.isScheduled())
            {
                // See if we have a task, using the task iterator
                if (taskIterator.hasNext())
                {
                    // The task is peeked and the task iterator moves past it only when it is
                    // returned.
                    Task result = (Task) taskIterator.peek();

                    // Let this item evaluate the criteria again
                    result.applyCriteria(criteria);

                    taskIterator.next();
                    return result;
                }
            }

            // reset flag so the next project is returned before its tasks,
            // if requested
            pendingProject = (flags & 2) != 0;
            // first is now true, so the next pass builds this next project's task iterator.
            projectIterator.next();
        }

        // Null ends iteration, because hasNext reports false once current holds it.
        return null;
    }

    @Override
    public void reset()
    {
        current = null;
        current = advance(true);
    }

    @Override
    public boolean hasNext()
    {
        return current != null;
    }

    @Override
    public Object peek()
    {
        return current;
    }

    @Override
    public Object next()
    {
        Object result = peek();
        // The following element is computed ahead, so peek and hasNext stay one step ahead of the
        // caller.
        current = advance(false);
        return result;
    }

    @Override
    public Object clone()
    {
        return new ProjectTaskIterator(this);
    }
}
