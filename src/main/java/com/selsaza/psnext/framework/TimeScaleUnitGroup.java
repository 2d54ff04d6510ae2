/*
 * Presents the time scale's units as a unit group. The unit list is built on each call from
 * TimeScale.scales with its first element removed, and every lookup (by id, by level, by label, by
 * text prefix) walks a list built that way. The methods that add, remove, swap or reparent units
 * do nothing, the floor, ceil and round methods leave the date unchanged, and the id and database
 * state are constants, so this group cannot be edited.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.PlainDate;

public class TimeScaleUnitGroup
    extends TimeScale
    implements UnitGroup, NamedItem
{
    static public final long serialVersionUID = 1206045644595304919L;
    
    private long internalKey;

    public TimeScaleUnitGroup()
    {
        super("TimeScale", "",-1,null);
    }
    
    public TimeScaleUnitGroup(TimeScaleUnitGroup timeScaleUnitGroup)
    {
        super(timeScaleUnitGroup);
    }

    @Override
    public void floor(PlainDate start)
    {
        //dummy implementation
    }
    @Override
    public void ceil(PlainDate finish)
    {
        //dummy implementation
    }
    
    @Override
    public void roundToUnit(PlainDate date)
    {
        //dummy implementation
    }    
    
    @Override
    public int getDBstate()
    {
        // The state is the constant 1 whatever happens to the object.
        return 1;
    }

    @Override
    public long getInternalId()
    {
        // The id is the constant -10, and setInternalId ignores its argument, so the id can never
        // change.
        return -10L;
    }

    /**
     * @see com.selsaza.psnext.dbinterface.PersistentObject#setInternalId(long)
     */
    @Override
    public void setInternalId(long id)
    {
        //do nothing
    }

    /**
     * @see com.selsaza.psnext.framework.UnitGroup#getParent()
     */
    @Override
    public UnitGroup getParent()
    {
        // Each call returns a new copy of this group, never null, so two calls do not give the
        // same object.
        return new TimeScaleUnitGroup(this);
    }

    /**
     * @see com.selsaza.psnext.framework.UnitGroup#getUnitList()
     */
    @Override
    public LinkedNodeList getUnitList()
    {
        LinkedNodeList list = new LinkedNodeList(TimeScale.scales);
        // Index 0 of TimeScale.scales is left out, so getUnitAt(0) returns what is second in
        // TimeScale.scales.
        list.remove(0);
        return list;
    }

    /**
     * Sets the internalKey.
     * @param internalKey The internalKey to set
     */
    public void setInternalKey(long internalKey)
    {
        this.internalKey = internalKey;
    }

    @Override
    public String getName()
    {
        // The name and the description are the same value, so setName and getName go through the
        // description.
        return getDescription();
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.util.NamedItem#setName(java.lang.String)
     */
    @Override
    public void setName(String name)
    {
        setDescription(name);
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#getNewUnitName()
     */
    @Override
    public String getNewUnitName()
    {
        return "";
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#swapUnits(com.selsaza.psnext.framework.Unit
     *             , com.selsaza.psnext.framework.Unit)
     */
    @Override
    public void swapUnits(Unit u1, Unit u2)
    {
        //do nothing
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#addUnit(com.selsaza.psnext.framework.Unit
     *             , boolean)
     */
    @Override
    public void addUnit(Unit unit, boolean bottom)
    {
        //do nothing
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#removeUnit(com.selsaza.psnext.framework.Unit)
     */
    @Override
    public void removeUnit(Unit unit)
    {
        //do nothing
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#unitIterator()
     */
    @Override
    public ExtIterator unitIterator()
    {
        // The list is rebuilt for each iterator, so an iterator reflects TimeScale.scales as it
        // was when the iterator was made.
        return getUnitList().extIterator();
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#getBaseUnit()
     */
    @Override
    public Unit getBaseUnit()
    {
        // Hour is returned as the base unit no matter what the unit list holds.
        return TimeScale.hour;
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#getUnitById(long)
     */
    @Override
    public Unit getUnitById(long id)
    {
        ExtIterator it = unitIterator();
        it.reset();
        while(it.hasNext())
        {
            Unit next = (Unit)it.next();
            // A linear search that returns the first unit with a matching id, or null if none
            // matches.
            if(next.getInternalId() == id)
                return next;
        }
        
        return null;
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#getUnitAt(int)
     */
    @Override
    public Unit getUnitAt(int level)
    {
        // Any level at or above the unit count gives null. The count and the get each build the
        // list again.
        if(level >= getUnitCount())
            return null;
        return (Unit) getUnitList().get(level);
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#findUnit(java.lang.String)
     */
    @Override
    public Unit findUnit(String unitName)
    {
        ExtIterator it = unitIterator();
        it.reset();
        while(it.hasNext())
        {
            Unit next = (Unit)it.next();
            // The label must match exactly, since equals is case-sensitive.
            if (next.getLabel().equals(unitName))
                return next;
        }
        
        return null;
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#getUnitCount()
     */
    @Override
    public int getUnitCount()
    {
        return getUnitList().size();
    }
    

    /* (non-Javadoc)
     * @see com.selsaza.psnext.framework.UnitGroup#setParent(com.selsaza.psnext.framework.UnitGroup)
     */
    @Override
    public void setParent(UnitGroup parent)
    {
        //do nothing
    }

    /**
     * Finds the unit with the longest label that starts the text, passes it to the parser
     * and returns the length of its label, or 0 if none matches.
     */
    @Override
    public int indexOfUnit(String text, UnitProvider parser)
    {
        ExtIterator it = unitIterator();
        it.reset();
        int result = 0;
        Unit unit = null;
        
        while(it.hasNext())
        {
            Unit next = (Unit) it.next();
            // The strict > means that among equal-length matches the first one in list order wins,
            // and an empty label is never chosen because its length, 0, is not greater than the
            // starting 0. For example, with labels "d" and "da" and text "da5", "d" sets result to
            // 1, then "da" raises it to 2.
            if (text.startsWith(next.getLabel()) && next.getLabel().length() > result)
            {
                result = next.getLabel().length();
                unit = next;
            }
        }
        // The parser is only told of a unit when one matched. With no match it is not called and 0
        // is returned.
        if (unit != null)
            parser.setUnit(unit);
        return result;
    }

}
