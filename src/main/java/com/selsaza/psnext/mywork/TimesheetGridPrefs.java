/*
 * Holds the column layout of a timesheet grid as a fixed array of 27 TimesheetGridPrefsItem
 * entries plus a bold and a plain font. It also keeps two derived index lists: one for the visible
 * items and one for the items with a non-zero level. create builds the default layout, copyFrom
 * and clone make copies, and writeExternal and readExternal store and restore the layout. The
 * index lists are transient and go stale whenever item visibility or level changes; create,
 * copyFrom, readExternal and setDisplayMode rebuild them themselves. The getters that take a
 * visible position reach the item through visibleIndexes.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.Cloner;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.Util;

import java.awt.Font;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

public class TimesheetGridPrefs implements Cloner, Externalizable
{
	/**
	 * Resource bundle for displays
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("mywork.TimesheetGridPrefs");

	/**
	 * The total number of preference items
	 */
	protected static final int NUM = 27;

	public static final long serialVersionUID = 5937802158432148564L;

	/**
	 * Layout variant read by create: 2 makes items 0 and 1 visible 20-pixel columns, and any other
	 * value leaves them hidden at width 0. writeExternal does not store it, so readExternal leaves
	 * it unchanged.
	 */
	public int type;
	/**
	 * Slot positions are fixed: setDisplayMode works on indexes 12 to 19, which create fills with
	 * the seven day columns and the week totals.
	 */
	public TimesheetGridPrefsItem[] items = new TimesheetGridPrefsItem[NUM];
	public Font boldFont, plainFont;
	/**
	 * visibleIndexes[k] is the item index of the k-th visible item; only the first visibleCount
	 * entries are current, and later entries are leftovers.
	 */
	public transient int[] visibleIndexes = new int[NUM];
	public transient int visibleCount = 0;
	/**
	 * Same scheme for the items whose level is non-zero (isGrouped).
	 */
	public transient int[] secondaryIndexes = new int[NUM];
	public transient int secondaryCount = 0;

	public transient Sandbox sandbox = null;
	/**
	 * Marked transient, yet writeExternal stores it explicitly, because Externalizable writes only
	 * what writeExternal writes.
	 */
	public transient int displayMode = 0;


	/**
	 * No-argument constructor required by Externalizable; it leaves type 0, the fonts null and
	 * every item slot null until readExternal or copyFrom fills them.
	 */
	public TimesheetGridPrefs()
	{
	}

	/**
	 * Creates an empty TimesheetGridPrefs
	 */
	public TimesheetGridPrefs(Sandbox sb, int type)
	{
		this.type = type;
		sandbox = sb;
		displayMode = 0;
		boldFont = new Font("SansSerif", Font.BOLD, 12);
		plainFont = new Font("SansSerif", Font.PLAIN, 12);
	}

	/**
	 * Builds the default layout. Items 2 to 10 and 19 to 26 have a non-zero level, so
	 * secondaryCount is 17 for every type. Sixteen items are visible, or 18 when type is 2.
	 * displayMode stays 0, so all seven day columns show.
	 */
	public static TimesheetGridPrefs create(Sandbox sb, int type)
	{
		TimesheetGridPrefs grid = new TimesheetGridPrefs(sb, type);

		// Item arguments are label, type, column index, width (also taken as the default width),
		// level, resizable, editable and visible.
		if (type == 2)
		{
			grid.items[0] = new TimesheetGridPrefsItem("", -1, -1, 20, 0, true, false, true);
			grid.items[1] = new TimesheetGridPrefsItem("", -1, -1, 20, 0, true, false, true);
		}
		else
		{
			grid.items[0] = new TimesheetGridPrefsItem("", -1, -1, 0, 0, false, false, false);
			grid.items[1] = new TimesheetGridPrefsItem("", -1, -1, 0, 0, false, false, false);
		}

		grid.items[2] = new TimesheetGridPrefsItem(resources.getString("Name"), 14, 0, 198, 1, true, false, true);

		grid.items[3] = new TimesheetGridPrefsItem(resources.getString("ID"), 14, 1, 56, 1, true, false, true);

		grid.items[4] = new TimesheetGridPrefsItem(resources.getString("WBS_Code"), 14, 2, 60, 1, false, false, false);
		grid.items[5] = new TimesheetGridPrefsItem(resources.getString("Notes"), 14, 3, 50, 2, true, false, true);
		grid.items[6] = new TimesheetGridPrefsItem(resources.getString("Daily_Notes"), 14, 17, 50, 2, true, false, true);
		grid.items[7] = new TimesheetGridPrefsItem(resources.getString("Start"), 14, 4, 55, 1, false, false, false);
		grid.items[8] = new TimesheetGridPrefsItem(resources.getString("Finish"), 14, 5, 55, 1, false, false, false);
		grid.items[9] = new TimesheetGridPrefsItem(resources.getString("Duration"), 14, 6, 60, 1, false, false, false);
		grid.items[10] = new TimesheetGridPrefsItem(resources.getString("_Completed"), 14, 7, 72, 1, false, false, false);

		grid.items[11] = new TimesheetGridPrefsItem("", -1, -1, 58, 0, true, false, true);
		grid.items[12] = new TimesheetGridPrefsItem("DAY1", -1, -1, 37, 0, true, true, true);
		grid.items[13] = new TimesheetGridPrefsItem("DAY2", -1, -1, 37, 0, true, true, true);
		grid.items[14] = new TimesheetGridPrefsItem("DAY3", -1, -1, 37, 0, true, true, true);
		grid.items[15] = new TimesheetGridPrefsItem("DAY4", -1, -1, 37, 0, true, true, true);
		grid.items[16] = new TimesheetGridPrefsItem("DAY5", -1, -1, 37, 0, true, true, true);
		grid.items[17] = new TimesheetGridPrefsItem("DAY6", -1, -1, 37, 0, true, true, true);
		grid.items[18] = new TimesheetGridPrefsItem("DAY7", -1, -1, 37, 0, true, true, true);
		grid.items[19] = new TimesheetGridPrefsItem(resources.getString("Week_Totals"), 14, 9, 43, 2, true, false, true);


		grid.items[20] = new TimesheetGridPrefsItem(resources.getString("Status"), 14, 10, 60, 2, true, false, true);
		grid.items[21] = new TimesheetGridPrefsItem(resources.getString("Actual_Effort"), 14, 12, 65, 1, false, false, false);
		grid.items[22] = new TimesheetGridPrefsItem(resources.getString("Remaining_Estimate"), 14, 11, 70, 2, true, true, true);
		grid.items[23] = new TimesheetGridPrefsItem(resources.getString("Actual_Start"), 14, 13, 72, 1, false, false, false);
		grid.items[24] = new TimesheetGridPrefsItem(resources.getString("Actual_Finish"), 14, 14, 72, 1, false, false, false);
		grid.items[25] = new TimesheetGridPrefsItem(resources.getString("Completed_Date"), 14, 15, 72, 1, false, false, false);
		grid.items[26] = new TimesheetGridPrefsItem(resources.getString("Last_Update"), 14, 16, 58, 1, true, false, true);

		grid.visibleCount = 0;
		grid.secondaryCount = 0;
		for (int i = 0; i < NUM; i++)
		{
			if (grid.items[i].isVisible())
				grid.visibleIndexes[grid.visibleCount++] = i;
			if (grid.items[i].isGrouped())
				grid.secondaryIndexes[grid.secondaryCount++] = i;
		}
		return grid;
	}

	public void setSandbox(Sandbox sb)
	{
		sandbox = sb;
	}

	/**
	 * Field initializers run before copyFrom, so every item slot is still null and copyFrom
	 * allocates a fresh item for each.
	 */
	public TimesheetGridPrefs(TimesheetGridPrefs item)
	{
		copyFrom(item);
	}

	@Override
	public Object clone()
	{
		return new TimesheetGridPrefs(this);
	}

	/**
	 * Items are copied field by field into this object's own item instances, so later edits to one
	 * side's items do not reach the other; the fonts and sandbox are shared references. other must
	 * hold all NUM items, since a null entry throws NullPointerException.
	 */
	public void copyFrom(TimesheetGridPrefs other)
	{

		visibleCount = secondaryCount = 0;

		this.type = other.type;
		this.sandbox = other.sandbox;
		this.displayMode = other.displayMode;
		this.boldFont = other.boldFont;
		this.plainFont = other.plainFont;
		for (int i = 0; i < NUM; i++)
		{
			if (items[i] == null)
				items[i] = new TimesheetGridPrefsItem();
			items[i].copyFrom(other.items[i]);
			if (items[i].isVisible())
				visibleIndexes[visibleCount++] = i;
			if (items[i].isGrouped())
				secondaryIndexes[secondaryCount++] = i;
		}
	}


	/**
	 * Call after changing any item's visibility; getLabel, getWidth and getColumnIndex read the
	 * list built here.
	 */
	public void refreshVisibleIndexes()
	{
		visibleCount = 0;
		if (visibleIndexes == null)
			visibleIndexes = new int[NUM];
		for (int i = 0; i < NUM; i++)
		{
			if (items[i].isVisible())
				visibleIndexes[visibleCount++] = i;
		}
	}

	/**
	 * index is a visible position, not an item index, and must be below getVisibleCount; only
	 * getWidth checks that bound.
	 */
	public String getLabel(int index)
	{
		return items[visibleIndexes[index]].getLabel();
	}

	public int getWidth(int index)
	{
		if (index >= getVisibleCount())
			return 0;
		return items[visibleIndexes[index]].getWidth();
	}

	public int getColumnIndex(int index)
	{
		return items[visibleIndexes[index]].getColumnIndex();
	}

	public int getVisibleCount()
	{
		return visibleCount;

	}

	public int refreshSecondaryIndexes()
	{
		secondaryCount = 0;
		if (secondaryIndexes == null)
			secondaryIndexes = new int[NUM];
		for (int i = 0; i < NUM; i++)
		{
			if (items[i].isGrouped())
				secondaryIndexes[secondaryCount++] = i;
		}
		return secondaryCount;
	}


	/**
	 * Write contents to an external stream
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// A leading 0 is written here and skipped by readExternal; everything after it must stay
		// in exactly the order readExternal reads.
		output.writeInt(0);
		output.writeInt(displayMode);
		for (int i = 0; i < NUM; i++)
		{
			output.writeObject(items[i]);
		}
		output.writeObject(boldFont);
		output.writeObject(plainFont);
	}

	/**
	 * Read contents from an external stream
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		input.readInt();

		displayMode = input.readInt();
		for (int i = 0; i < NUM; i++)
		{
			items[i] = (TimesheetGridPrefsItem) input.readObject();
		}
		boldFont = Util.validateFont((Font) input.readObject());
		plainFont = Util.validateFont((Font) input.readObject());
		// Reapplying the stored mode overrides the stored visibility of items 13 to 19.
		// setDisplayMode already refreshes the visible list, so the following call repeats that
		// work before the grouped list is rebuilt.
		setDisplayMode(displayMode);
		refreshVisibleIndexes();
		refreshSecondaryIndexes();
	}

	/**
	 * Mode 1 hides items 13 to 18 (DAY2 to DAY7 in the default layout) and item 19, leaving item
	 * 12 as the only day column. Any other mode shows all of them and copies item 12's width to
	 * items 13 to 18; for example, a DAY1 width of 45 becomes the width of all seven days. Only
	 * the visible list is refreshed here, not the grouped one.
	 */
	public void setDisplayMode(int mode)
	{
		displayMode = mode;
		if (mode == 1)
		{
			for (int i = 13; i < 19; i++)
				items[i].setVisible(false);

			items[19].setVisible(false);

		}
		else
		{
			int w = items[12].getWidth();
			for (int i = 13; i < 19; i++)
			{
				items[i].setVisible(true);
				items[i].setWidth(w);
			}
			items[19].setVisible(true);
		}
		refreshVisibleIndexes();
	}
}
