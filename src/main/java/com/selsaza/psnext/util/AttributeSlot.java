package com.selsaza.psnext.util;

/**
 * A slot with an attribute of its period (the drawer of a bar section, say).
 */
public class AttributeSlot extends Slot
{
    public static final long serialVersionUID = 1L;

    private Object attribute;

    public AttributeSlot(long start, long end, Object attribute)
    {
        super(start, end);
        this.attribute = attribute;
    }

    public Object getAttribute()
    {
        return attribute;
    }

    public void setAttribute(Object attribute)
    {
        this.attribute = attribute;
    }

    @Override
    public Object clone()
    {
        return new AttributeSlot(getStart(), getEnd(), attribute);
    }
}
