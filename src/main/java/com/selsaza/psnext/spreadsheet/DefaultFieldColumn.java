package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.util.Criteria;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class defines a field column.
 */
public class DefaultFieldColumn implements Externalizable, FieldColumn
{
    /**
     * This object's version in the Externalizable format.
     */
    public static final long serialVersionUID = 1575577105763039159L;


    /**
     * The column field.
     */
    private Field field;


    /**
     * The preferred width of this column.
     */
    private int width;


	/**
     * whether this column is shown as frozen
     */
    private boolean sortable;

    /**
     * whether this column is shown as hidden
     */
    private boolean filterable;

    /**
     * The sort order for the column; -1 means no order.
     */
    private int sortIndex;


    /**
     * Creates a default column without any field
     */
    public DefaultFieldColumn()
    {
        this((Field)null);
    }


    /**
     * Creates the default column with the specified field.
     *
     * @param field the field
     */
    public DefaultFieldColumn(Field field)
    {
        this.field = field;
        width = 64;
        sortable = false;
        filterable = false;
        sortIndex = -1;
    }


    /**
     * Copy constructor
     *
     * @param other object to copy
     */
    public DefaultFieldColumn(DefaultFieldColumn other)
    {
        this.field = other.field;
        this.width = other.width;
        this.sortable = other.sortable;
        this.filterable = other.filterable;
        this.sortIndex = other.sortIndex;
    }

    /**
     * Create a new object with the same characteristics
     *
     * @return a copy of this object
     */
    @Override
    public Object clone()
    {
        return new DefaultFieldColumn(this);
    }


    /**
     * Return the column preferred width
     *
     * @return the width for the objects in this column
     */
    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Set the column preferred width
     *
     * @param width the column preferred width
     */
	@Override
	public void setWidth(int width)
    {
        this.width = width;
    }


	public final void setField2(Field field)
	{
		this.field = field;
	}

    /**
     * Set the field
     *
     * @param field the field
     */
    @Override
    public void setField(Field field)
    {
        this.field = field;
    }


    /**
     * Return this column's field
     *
     * @return this column's field
     */
    @Override
    public final Field getField()
    {
        return field;
    }


    /**
     * Set the frozen state of this column.  When false, scrolling will affect the column.  When true, the column stays fixed.
     *
     * @param sortable whether the column is shown as frozen
     */
    @Override
    public void setFrozen(boolean sortable)
    {
        this.sortable = sortable;
    }


    /**
     * Return the frozen state of this column.  When false, scrolling will affect the column.  When true, the column stays fixed.
     *
     * @return whether this column shows its data as frozen
     */
    @Override
    public boolean isFrozen()
    {
        return sortable;
    }


    /**
     * Set the hidden state of this column.
     *
     * @param filterable whether the column is shown as hidden
     */
    @Override
    public void setHidden(boolean filterable)
    {
        this.filterable = filterable;
    }


    /**
     * Return the hidden state of this column.
     *
     * @return whether this column shows its data as hidden
     */
    @Override
    public boolean isHidden()
    {
        return filterable;
    }


    /**
     * Set the sort order for this column; 0-based, -1 means no order.
     *
     * @param index the sort order index
     */
    @Override
    public void setSortOrder(int index)
    {
        this.sortIndex = index;
    }


    /**
     * Return the sort column index for this column.
     *
     * @return the sort column index
     */
    @Override
    public int getSortOrder()
    {
        return sortIndex;
    }


    /**
     * Return the field for a given view
     *
     * @param provider the field provider
     *
     * @return the field for that view
     */
    @Override
    public Field getFieldFromProvider(FieldDataProvider provider)
    {
        return field;
    }


    /**
     * Write an externalizable object
     *
     * @param out the output stream
     *
     * @exception IOException if an I/O error occurs
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Format version written first; readExternal reads versions 1 and 2 differently, so this
        // number must go up with any layout change.
        out.writeInt(3);

        // Only the field's reference is written, not the whole field; a null field is written as
        // null.
        out.writeObject(field != null ? field.getReference() : null);
        out.writeInt(width);
        out.writeBoolean(sortable);
        out.writeBoolean(filterable);
        out.writeInt(sortIndex);
    }


    /**
     * Read an externalizable object
     *
     * @param in the input stream
     *
     * @exception IOException if an I/O error occurs
     * @exception ClassNotFoundException if a class in the input stream is not defined
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        int version = in.readInt();

        // Versions 1 and 2 stored the field in the older DummyField form; version 3 and anything
        // else read a serialized object.
        if (version >= 1 && version < 3)
        {
            field = DummyField.readField(in);
        }
        else
        {
            field = (Field)in.readObject();
        }

        width = in.readInt();
        sortable = in.readBoolean();
        filterable = in.readBoolean();

        // Version 1 has no sort index, so the field keeps whatever value it had before reading.
        if (version >= 2)
        {
            sortIndex = in.readInt();
        }
    }



    /**
     * Returns whether or not this object should be kept by a sandbox. If true, resolves it.
     *
     * @param sandbox the sandbox to use for resolution
     *
     * @return whether this object belongs to the sandbox. If true, has been swapped to sandbox version
     */
    @Override
    public boolean keepForSandbox(FieldSandbox sandbox)
    {
        if (field != null)
        {
            // The field is swapped for the sandbox's copy; a null result drops the column.
            field = (Field)field.resolveSelf(sandbox);
        }

        return (field != null);
    }

    // From FieldColumn
    /**
     * Depending on the nature of an implementing class, checks whether the column content matches a criteria as whole,
     * or, each cell that this column represents
     * 
     *@param criteria
     *@return true if the column contains at least one cell with a value that matches a criteria
     */
    @Override
    public boolean matchesCriteria(Criteria criteria)
    {
    	if (field != null)
    		return criteria.accepts(field);
    	
    	// Reached only when the field is null, so this always returns false.
    	return (field != null);
    }

}
