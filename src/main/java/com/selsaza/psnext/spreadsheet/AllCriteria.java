package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.util.Criteria;

public class AllCriteria  implements Criteria
{
    @Override
    public Object clone()
    {
        // The class has no state, so a fresh instance is a full copy.
        return new AllCriteria();
    }

    /**
     * Evaluates the criteria.
     *
     * @param object the object to evaluate
     *
     * @return true if the object matches the criteria
     */
    @Override
    public boolean accepts(Object object)
    {
        // Every object is accepted, null included.
        return true;
    }
}
