/*
 * A toolbar preference item for the portfolio control that puts a single version int ahead of its
 * parent's externalized data. clone goes through the copy constructor, so the copy keeps this
 * subclass.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.projectplanner.PlannerToolBarPreferenceItem;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PortfolioControlToolBarPreferenceItem extends PlannerToolBarPreferenceItem
{
    public static final long serialVersionUID = 3112347684120169103L;

    /**
     * Constructor
     */
    public PortfolioControlToolBarPreferenceItem()
    {
        this(false, "");
    }

    /**
     * Full constructor
     */
    public PortfolioControlToolBarPreferenceItem(boolean hidden, String name)
    {
        super(hidden, name);
    }

    /**
     * Copy constructor
     */
    public PortfolioControlToolBarPreferenceItem(PortfolioControlToolBarPreferenceItem item)
    {
        super(item);
    }

    /**
     * Creates a copy of this object.
     */
    @Override
    public Object clone()
    {
        return new PortfolioControlToolBarPreferenceItem(this);
    }

    @Override
    public void writeExternal(ObjectOutput region) throws IOException
    {
        final int current = 0;
        // writeExternal and readExternal must stay in step: the int written here is read and
        // discarded before the parent reads its own data.
        region.writeInt(current);

        super.writeExternal(region);
    }

    @Override
    public void readExternal(ObjectInput region) throws IOException, ClassNotFoundException
    {
        region.readInt();	// version (not used)

        super.readExternal(region);
    }
}
