/*
 * Describes one column of the timesheet grid: its label, type, column index, current and default
 * width, level, and the resizable, editable and visible flags. After construction it changes only
 * through setWidth, setVisible, copyFrom or readExternal. writeExternal and readExternal must keep
 * the same field order.
 */
package com.selsaza.psnext.mywork;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TimesheetGridPrefsItem implements Externalizable
{

	public static final long serialVersionUID = 1873116123010817454L;
	private String label;
	private int type;
	private int columnIndex;
	private int width;        // actual width
	private int defaultWidth; // default width
	private boolean resizable;
	/**
	 * Any non-zero value, negative included, makes isGrouped return true.
	 */
	private int level;
	private boolean editable;
	private boolean visible;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeInt(0);
		output.writeObject(label);
		output.writeInt(type);
		output.writeInt(columnIndex);
		output.writeInt(width);
		output.writeInt(defaultWidth);
		output.writeBoolean(resizable);
		output.writeInt(level);
		output.writeBoolean(editable);
		output.writeBoolean(visible);

	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		input.readInt();
		label = (String) input.readObject();
		type = input.readInt();
		columnIndex = input.readInt();
		width = input.readInt();
		defaultWidth = input.readInt();
		resizable = input.readBoolean();
		level = input.readInt();
		editable = input.readBoolean();
		visible = input.readBoolean();
	}

	/**
	 * Gives a hidden, non-resizable column with an empty label and width 0;
	 * TimesheetGridPrefs.copyFrom uses it as a blank target, and Externalizable needs it to
	 * rebuild an instance.
	 */
	public TimesheetGridPrefsItem()
	{
		this("", -1, -1, 0, 0, false, false, false);

	}

	public TimesheetGridPrefsItem(String label, int type, int columnindex, int width, int level, boolean yesno, boolean editable, boolean visible)
	{
		this.label = label;
		this.type = type;
		this.columnIndex = columnindex;
		this.width = width;
		// defaultWidth starts equal to width; setWidth later changes only width.
		this.defaultWidth = this.width;
		// The parameter named yesno is stored as resizable.
		this.resizable = yesno;
		this.level = level;
		this.editable = editable;
		this.visible = visible;
	}

	public void copyFrom(TimesheetGridPrefsItem item)
	{
		this.label = item.label;
		this.type = item.type;
		this.columnIndex = item.columnIndex;
		this.width = item.width;
		this.defaultWidth = item.defaultWidth;
		this.resizable = item.resizable;
		this.level = item.level;
		this.editable = item.editable;
		this.visible = item.visible;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setVisible(boolean value)
	{
		this.visible = value;
	}

	public String getLabel()
	{
		return label;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

	public int getWidth()
	{
		return width;
	}

	public boolean isGrouped()
	{
		if (level != 0) return true;
		return false;
	}

	public boolean isVisible()
	{
		return visible;
	}

	@Override
	public String toString()
	{
		return label.toString();
	}
}
