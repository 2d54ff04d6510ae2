/*
 * Holds one hour range of a day, a start hour and an end hour, together with a numeric factor. It
 * writes itself to an object stream and rebuilds itself from one in a fixed field order. The copy
 * constructor, clone and copyFrom all copy the same three fields.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.util.Cloner;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DayDefItem implements Externalizable, Cloner
{

    public int startHour;
    public int endHour;
    public double factor;

    public static final long serialVersionUID = -17733477555577771L;

    public DayDefItem(int s, int e, double f)
    {
        startHour = s;
        endHour = e;
        factor = f;
    }

    public DayDefItem()
    {
        this(0, 0, 0);
    }

    public DayDefItem(DayDefItem dayDefItem)
    {
        copyFrom(dayDefItem);
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
        // The stream layout is an int version, then start hour, end hour and the factor as a
        // double, so reads must follow the same order writeExternal uses.
        int version = in.readInt();
        startHour = in.readInt();
        endHour = in.readInt();
        factor = in.readDouble();
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(0); // version #
        out.writeInt(startHour);
        out.writeInt(endHour);
        out.writeDouble(factor);
    }

    /**
     * Builds the item that spans the whole day, hours 0 to 24, with a factor of 1.
     */
    public static DayDefItem createDefault()
    {
        DayDefItem daydefitem = new DayDefItem();
        daydefitem.startHour = 0;
        daydefitem.endHour = 24;
        daydefitem.factor = 1;
        return daydefitem;
    }

    public int getStartHour()
    {
        return startHour;
    }

    public void setStartHour(int hour)
    {
        startHour = hour;
    }

    public int getEndHour()
    {
        return endHour;
    }

    public void setEndHour(int endHour)
    {
        this.endHour = endHour;
    }

    public double getFactor()
    {
        return factor;
    }

    public void setFactor(double factor)
    {
        this.factor = factor;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof DayDefItem)
        {
            DayDefItem other = (DayDefItem) obj;
            // Start hour, end hour and factor must all match.
            return startHour == other.startHour && endHour == other.endHour
                    && factor == other.factor;
        }
        return false;
    }

    /**
     * Only the two hours go into the hash, so items that are equal (same hours and factor) always
     * hash alike; for example, 8 to 17 gives 31*8+17 = 265 whatever the factor is.
     */
    public int hashCode()
    {
        return 31 * startHour + endHour;
    }

    // implement Cloner interface

    public Object clone()
    {
        return new DayDefItem(this);
    }

    /**
     * Overwrites all three fields from other, and throws NullPointerException if other is null.
     */
    public void copyFrom(DayDefItem other)
    {
        startHour = other.startHour;
        endHour = other.endHour;
        factor = other.factor;
    }

}
