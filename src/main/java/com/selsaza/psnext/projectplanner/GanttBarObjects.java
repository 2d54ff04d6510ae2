package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.util.ExtIterator;

public class GanttBarObjects
{
    /**
     * @return the dataProvider
     */
    public FieldDataProvider getDataProvider()
    {
        return dataProvider;
    }

    /**
     * @param dataProvider
     *            the dataProvider to set
     */
    public void setDataProvider(FieldDataProvider dataProvider)
    {
        this.dataProvider = dataProvider;
    }

    /**
     * @return the primaryIterator
     */
    public ExtIterator getPrimaryIterator()
    {
        return primaryIterator;
    }

    /**
     * @param primaryIterator
     *            the primaryIterator to set
     */
    public void setPrimaryIterator(ExtIterator primaryIterator)
    {
        this.primaryIterator = primaryIterator;
    }

    /**
     * @return the secondaryIterator
     */
    public ExtIterator getSecondaryIterator()
    {
        return secondaryIterator;
    }

    /**
     * @param secondaryIterator
     *            the secondaryIterator to set
     */
    public void setSecondaryIterator(ExtIterator secondaryIterator)
    {
        this.secondaryIterator = secondaryIterator;
    }

    /**
     * Clears the fields of this set.
     */
    public void clear()
    {
        this.dataProvider = null;
        this.primaryIterator = null;
        this.secondaryIterator = null;
    }

    /**
     * @return <code>true</code> if all fields are empty (null)
     */
    public boolean isEmpty()
    {
        return this.dataProvider == null &&
            this.primaryIterator == null &&
            this.secondaryIterator == null;
    }


    // Private
    private FieldDataProvider dataProvider;
    private ExtIterator primaryIterator;
    private ExtIterator secondaryIterator;

}
