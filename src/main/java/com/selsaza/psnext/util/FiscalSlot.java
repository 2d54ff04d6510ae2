/*
 * Adds a text label to a start–end slot; the label is written after the slot's own fields when
 * externalized and read back in the same order, and clone and toString carry it too.
 */
package com.selsaza.psnext.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A period of a fiscal time scale: its start and end, and its label ("Q1", "P01" ...).
 */
public class FiscalSlot extends Slot
{
    public static final long serialVersionUID = 1L;

    private String label = "";

    public FiscalSlot()
    {
        super();
    }

    public FiscalSlot(long start, long end, String label)
    {
        super(start, end);
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public long getStartTime()
    {
        return getStart();
    }

    public long getStartMillis()
    {
        return getStart();
    }

    public void setEndTime(long end)
    {
        setEnd(end);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        // The label follows the slot's fields, so readExternal must read it after
        // super.readExternal.
        out.writeObject(label);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        label = (String) in.readObject();
    }

    @Override
    public Object clone()
    {
        // Builds a new FiscalSlot from start, end and label instead of calling super.clone.
        return new FiscalSlot(getStart(), getEnd(), label);
    }

    @Override
    public String toString()
    {
        // Only the label is shown as text; start and end are left out.
        return label;
    }
}
