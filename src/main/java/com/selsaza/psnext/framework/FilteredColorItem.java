package com.selsaza.psnext.framework;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;

public class FilteredColorItem implements Externalizable
{
	public static final long serialVersionUID = 1;
	private Field field;
	private Color foreground;
	private Color background;

	/**
	 * Default constructor -- no field, black on white
	 */
	public FilteredColorItem()
	{
		// Default black on white and no field; resolveField returns false until a field is set.
		this(null, Color.BLACK, Color.WHITE);
	}

	/**
	 * Constructor that initializes data members based on parameters
	 */
	public FilteredColorItem(Field field, Color foreground, Color background)
	{
		this.field = field;
		this.foreground = foreground;
		this.background = background;
	}

	/**
	 * Copy Constructor
	 */
	public FilteredColorItem(FilteredColorItem fcItem)
	{
		// Deep-copies the field so the copy's field can be changed without touching the original;
		// the Color objects are shared.
		this.field = (fcItem.field != null) ? (Field)fcItem.field.clone() : null;
		this.foreground = fcItem.foreground;
		this.background = fcItem.background;
	}

	/**
	 * clone method
	 */
	@Override
	public Object clone()
	{
		return new FilteredColorItem(this);
	}

	/**
	 * Externalization method that saves the colorizer item
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// write local version
		out.writeInt(0);
		// write data elements
		out.writeObject((field != null) ? field.getReference() : null);
		out.writeObject(foreground);
		out.writeObject(background);
	}

	/**
	 * Externalization method that restores the colorizer item
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// read local version
		in.readInt();
		// read data elements
		field = (Field)in.readObject();
		foreground = (Color)in.readObject();
		background = (Color)in.readObject();
	}

	/**
	 * Validates or resolves the field against the given sandbox
	 */
	public boolean resolveField(FieldSandbox sandbox, HashSet aliases)
	{
		if (field == null)
			return false;

		// fields with a negative id are validated, others are resolved in the sandbox
		if (field.getFieldId() < 0)
			return field.validateWith(sandbox, aliases);
		else
		{
			field = (Field)field.resolveSelf(sandbox);
			return field != null;
		}
	}

	/**
	 * Returns whether this item holds the given field
	 */
	public boolean hasField(Field customer)
	{
		// Compares by identity, not equals, so it only matches the exact instance held.
		return field == customer;
	}

	/**
	 * Accessors
	 */
	public FilterField getFilterField()
	{
		return (FilterField)field;
	}

	public boolean setFilterField(FilterField filterField)
	{
		field = filterField;
		return true;
	}

	public Color getForeground()
	{
		return foreground;
	}

	public void setForeground(Color foreground)
	{
		this.foreground = foreground;
	}

	public Color getBackground()
	{
		return background;
	}

	public void setBackground(Color background)
	{
		this.background = background;
	}

}
