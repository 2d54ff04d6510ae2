/*
 * Holds the column layout of a distribution grid: widths, fixed flags and title wrapping kept in
 * three slots, plus the row header width, grid-line switches and row metrics. Grid column indexes
 * are mapped onto the slots. Index -1 is the row header, 0 and 1 use their own slots while
 * showSecondary is false, and every other column shares slot 2. The copy constructor duplicates
 * the arrays so a clone shares no state, and the Externalizable methods write format 4 and read
 * formats 0 through 4.
 */
package com.selsaza.psnext.spreadsheet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class
        FieldGridDistrColumnModel
    extends
        GridColumnModelAdapter
    implements
        DistrGridColumnModel,
        MutableShowGridLinesProvider,
        Externalizable
{

	public static final long serialVersionUID = 889206289741411975L;

	/**
	 * When true, columns 0 and 1 lose their own slots and getColumnCount reports 0.
	 */
	private boolean showSecondary;

    private int rowHeaderWidth;
    /**
     * Slots 0 and 1 hold the two leading columns and slot 2 is shared by the rest; fixed uses the
     * same slots.
     */
    private int[] widths;
    private boolean[] fixed;
    private boolean showHorizontalGridLines;
    private boolean showVerticalGridLines;
    /** Header height (0: the grid's default), row height and row margin of the distribution grid. */
    private int headerHeight = 0;
    private int rowHeight = 18;
    private int rowMargin = 0;
    /** Whether the title of column type 0 (category), 1 (field) and 2 (dated) wraps. */
    private boolean[] titleWrapped = new boolean[3];

    public FieldGridDistrColumnModel()
    {
        this(false);
    }

    public FieldGridDistrColumnModel(boolean showSecondary)
    {
        this.showSecondary = showSecondary;
        rowHeaderWidth = 14;
        widths = new int[3];
        widths[0] = 72;
        widths[1] = 72;
        widths[2] = 48;
        fixed = new boolean[3];
        fixed[0] = false;
        fixed[1] = false;
        fixed[2] = false;
        showHorizontalGridLines = true;
        showVerticalGridLines = true;
    }

    public FieldGridDistrColumnModel(FieldGridDistrColumnModel toCopy)
    {
        showSecondary = toCopy.showSecondary;
        rowHeaderWidth = toCopy.rowHeaderWidth;
        // Arrays are copied, not shared, so editing a clone leaves this model as it was.
        widths = new int[toCopy.widths.length];
        System.arraycopy(toCopy.widths, 0, widths, 0, toCopy.widths.length);
        fixed = new boolean[toCopy.fixed.length];
        System.arraycopy(toCopy.fixed, 0, fixed, 0, toCopy.fixed.length);
        showHorizontalGridLines = toCopy.showHorizontalGridLines;
        showVerticalGridLines = toCopy.showVerticalGridLines;
        headerHeight = toCopy.headerHeight;
        rowHeight = toCopy.rowHeight;
        rowMargin = toCopy.rowMargin;
        titleWrapped = toCopy.titleWrapped.clone();
    }

    @Override
    public Object clone()
    {
        return new FieldGridDistrColumnModel(this);
    }

    /**
     * Writes format 4. Keep this field order in step with readExternal, which reads formats 0 to
     * 4.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Written first so readExternal can choose how to read the rest.
        int version = 4;
        out.writeInt(version);
        out.writeObject(widths);
        out.writeObject(fixed);
        out.writeInt(rowHeaderWidth);
        out.writeBoolean(showVerticalGridLines);
        out.writeBoolean(showHorizontalGridLines);
        out.writeBoolean(showSecondary);
        out.writeInt(headerHeight);
        out.writeInt(rowHeight);
        out.writeInt(rowMargin);
        out.writeObject(titleWrapped);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
        int version = in.readInt();
        // Format 0 has one optional width: widths[1] gets it when the flag is set, and widths[0]
        // becomes 0. Fields it does not read keep the values the no-argument constructor gave.
        if (version == 0) {
            boolean showComputed = in.readBoolean();
            int computedWidth = in.readInt();
            widths[0] = 0;
            widths[1] = showComputed ? computedWidth : 0;
            widths[2] = in.readInt();
            rowHeaderWidth = in.readInt();
        } else if (version == 1) {
            int mode = in.readInt();
            int size = in.readInt();
            int[] savedWidths = new int[size];
            for (int i = 0; i < size; i++) {
                savedWidths[i] = in.readInt();
            }
            // Mode 2 restores both leading widths, mode 1 puts its one saved width in slot 1, and
            // any other mode zeroes both; for mode 1 with saved {60}, widths become {0, 60, ...}.
            widths[0] = (mode == 2) ? savedWidths[0] : 0;
            widths[1] = (mode == 2) ? savedWidths[1]
                    : (mode == 1) ? savedWidths[0] : 0;
            widths[2] = in.readInt();
            rowHeaderWidth = in.readInt();
        } else {
            // From format 2 on, the arrays are read whole, replacing the constructor's arrays with
            // whatever length was written.
            widths = (int[])in.readObject();
            fixed = (boolean[])in.readObject();
            rowHeaderWidth = in.readInt();
            showVerticalGridLines = in.readBoolean();
            showHorizontalGridLines = in.readBoolean();
            // Format 2 lacks showSecondary and format 3 lacks the row metrics and wrap flags;
            // those keep their constructed values.
            if (version >= 3) {
                showSecondary = in.readBoolean();
            }
            if (version >= 4) {
                headerHeight = in.readInt();
                rowHeight = in.readInt();
                rowMargin = in.readInt();
                titleWrapped = (boolean[])in.readObject();
            }
        }
    }

    /**
     * Indexes the slot array directly; grid column numbers go through getColumnWidth, which maps
     * them.
     */
    public int getWidthAt(int index)
    {
        return widths[index];
    }

    public void setWidthAt(int index, int width)
    {
        widths[index] = width;
    }

    public boolean isFixedAt(int index)
    {
        return fixed[index];
    }

    public void setFixedAt(int index, boolean isFixed)
    {
        fixed[index] = isFixed;
    }

    @Override
    public boolean isShowHorizontalGridLines()
    {
        return showHorizontalGridLines;
    }

    /**
     * Only the horizontal lines are switched here; setGridLinesVisible switches the vertical ones.
     */
    @Override
    public void setShowGridLines(boolean showGridLines)
    {
        this.showHorizontalGridLines = showGridLines;
    }

    @Override
    public boolean isShowVerticalGridLines()
    {
        return showVerticalGridLines;
    }

    @Override
    public void setGridLinesVisible(boolean showGridLines)
    {
        this.showVerticalGridLines = showGridLines;
    }

    @Override
    public boolean isColumnVisible(int index)
    {
        if (index == -1) {
            return false;
        } else if ((index < 2) && !showSecondary) {
            return !showSecondary;
        } else {
            return true;
        }
    }

    /**
     * Stores a width for a grid column: -1 sets the row header, leading columns set their own
     * slot, and any other column sets slot 2 with a floor of 5, so 3 becomes 5.
     */
    @Override
    public void moveColumn(int index, int width)
    {
        if (index == -1) {
            rowHeaderWidth = width;
        } else if ((index < 2) && !showSecondary) {
            setWidthAt(index, width);
        } else {
            setWidthAt(2, Math.max(width, 5));
        }
    }

    /**
     * With showSecondary false, column 1 reads slot 1 (72 by default); with it true, column 1
     * reads slot 2 (48).
     */
    @Override
    public int getColumnWidth(int index)
    {
        if (index == -1) {
            return rowHeaderWidth;
        } else if ((index < 2) && !showSecondary) {
            return getWidthAt(index);
        } else {
            return getWidthAt(2);
        }
    }

    @Override
    public int getColumnCount()
    {
        return (showSecondary) ? 0 : 2;
    }

    public void setShowSecondary(boolean showSecondary)
    {
        this.showSecondary = showSecondary;
    }

    /**
     * The row header is never fixed; other columns map to slots as in getColumnWidth.
     */
    public boolean isFixed(int index)
    {
        if (index == -1) {
            return false;
        } else if ((index < 2) && !showSecondary) {
            return isFixedAt(index);
        } else {
            return isFixedAt(2);
        }
    }

    public int getHeaderHeight()
    {
        return headerHeight;
    }

    public void setHeaderHeight(int height)
    {
        headerHeight = height;
    }

    public int getRowHeight()
    {
        return rowHeight;
    }

    public void setRowHeight(int height)
    {
        rowHeight = height;
    }

    public int getRowMargin()
    {
        return rowMargin;
    }

    public void setRowMargin(int margin)
    {
        rowMargin = margin;
    }

    /** Whether the title of the column wraps; like the widths, columns from 2 on share one setting. */
    public boolean isTitleWrapped(int index)
    {
        if (index < 0)
            return false;
        // Column 5 reads slot 2, so all dated columns share one flag.
        return titleWrapped[Math.min(index, 2)];
    }

    public void setTitleWrapped(int index, boolean wrapped)
    {
        // Negative indexes are ignored.
        if (index >= 0)
            titleWrapped[Math.min(index, 2)] = wrapped;
    }

    /** The period columns hold numbers: their text is never wrapped. */
    public boolean isWrapRow(int row)
    {
        return false;
    }

    public boolean isWrapColumn(int column)
    {
        return false;
    }

    /**
     * No column is reported unchangeable.
     */
    public boolean isUnchangeable(int index)
    {
        return false;
    }
}
