/*
 * Accepts an object only when it is a Task whose task type is 0; cloning this criterion is
 * refused.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Criteria;

public class RegularTaskCriteria
    implements Criteria {

    @Override
	public Object clone()
    {
        throw new UnsupportedOperationException();
    }

    @Override
	public boolean accepts(Object obj)
    {
        // Any object that is not a Task fails this cast with a ClassCastException.
        Task task = (Task)obj;
        return task.getTaskType() == 0;
    }
}
