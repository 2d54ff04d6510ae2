/*
 * Supplies task rows to a field grid, with the backing iterator left to subclasses. Tasks are
 * cached as soon as the model is built, cells always hand out the provider itself rather than a
 * copy, and deleting a row removes the task through its project.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.util.ExtIterator;

public abstract class TaskGridDataModel extends IndexerFieldGridDataModel
{
    /**
     * Constructor for the TaskGridDataModel object
     */
    public TaskGridDataModel(Sandbox sandbox, FieldGridColumnModel columnModel)
    {
        super(sandbox, columnModel);

        refresh(true);  //Cache Tasks
    }
    
    @Override
    public ExtIterator getRowIterator()
    {
        return null;
    }
    
    @Override
    abstract public ExtIterator getBackingIterator();

    /**
     * The caller's makeCopy flag is ignored and false is always passed on.
     */
    @Override
    public FieldDataProvider getProvider(int row, int column, boolean makeCopy)
    {
        // disallow copy
        return super.getProvider(row, column, false);
    }
    
    @Override
    public void deleteElement(int row, int column, FieldDataProvider elt)
    {
        // Elements that are not Task instances are left untouched.
        if (elt instanceof Task)
            ((Task)elt).getProject().deleteTask((Task)elt);
    }
}
