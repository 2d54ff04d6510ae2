/*
 * Carries the settings for rendering one grid cell: the grid, row and column, colors, font,
 * alignment, icon and text position, and state flags such as selection, focus and underline.
 * Renderers read it in prepareRenderer. Alignment is resolved lazily from the value's type by
 * resolveAlignment. Editability is asked of the grid's data model for the stored row and column,
 * and grid-derived queries return null or false when no grid is set.
 */
package com.selsaza.psnext.spreadsheet;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class GridCellRendererInfo
{
    public GridCellRendererInfo(Grid g)
    {
        grid  = g;
    }

    // Picks the text or the number alignment from the value's type, unless an alignment is already set
    public void resolveAlignment(Object value, Field field)
    {
        // A resolved alignment sticks, so reusing this object for another cell keeps it until
        // setAlignment(-1) is called.
        if (alignment != -1) return;

        // Values that are neither FieldData nor Number, including null and strings, keep this
        // default and get the text alignment.
        int fieldType = 2;

        if (value instanceof FieldData) {
            FieldData fldData = (FieldData) value;
            fieldType = fldData.getTypeCode();
            // For FieldData of type 2, the field's own data type is used when a field is given.
            if (fieldType == 2 && field != null) {
                fieldType = field.getDataType();
            }
        } else if (value instanceof Number) {
            fieldType = 1;
        }

        // Example: an Integer gets type 1 and the number alignment (RIGHT by default), while a
        // String stays 2 and gets the text alignment (LEFT).
        switch(fieldType)
        {
            case 2:
            case 4:
            case 11:
            case 12:

                alignment = textAlignment;
                break;

            default:
                alignment = numberAlignment;
        }

    }

    public Grid getGrid()  { return grid;  }

    /** The pane the grid's cells are painted and edited in. */
    public Grid.CellPane getCellPane()
    {
        return grid != null ? grid.getCellPane() : null;
    }

    public JComponent getComponent()
    {
        if (grid != null)
        {
            return grid.getGridComponent();
        }
        else
        {
            return null;
        }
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

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        // A null font is ignored, so the previous font stays; until one is set, getFont returns
        // null.
        if (font != null)
        {
            this.font = font;
        }
    }

    public boolean isTransparent()
    {
        return transparent;
    }

    public void setTransparent(boolean transparent)
    {
        this.transparent = transparent;
    }

    public int getAlignment()
    {
        return alignment;
    }

    public void setAlignment(int align)
    {
        alignment = align;
    }

    public Icon getIcon()
    {
        return icon;
    }
    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    public int getTextPosition()
    {
        return textPosition;
    }

    public void setTextPosition(int textPosition)
    {
        this.textPosition = textPosition;
    }

    public boolean isUnderline()
    {
        return underline;
    }

    public void setUnderline(boolean underline)
    {
        this.underline = underline;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    /** Whether the cell is selected (drawn highlighted). */
    public boolean isSelected()
    {
        return isHighlighted();
    }

    /** Whether the cell may be edited (for an editor: is being edited). */
    public boolean isEditing()
    {
        return isCellEditable();
    }

    /** Whether the cell is drawn for printing rather than on screen. */
    public boolean isPrinting()
    {
        // False when no grid is set.
        return grid != null && grid.isPrinting();
    }

    public boolean isFocused()
    {
        return focused;
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
    }

    /**
     * Asks the data model with the stored row and column, so both must be set first. Returns false
     * when there is no grid or no model.
     */
    public boolean isCellEditable()
    {
        if (grid != null)
        {
            GridDataModel gridDataModel = grid.getDataModel();
            if (gridDataModel != null)
            {
                return gridDataModel.isCellEditable(getRow(), getColumn());
            }
        }
        return false;
    }

    public void setRow(int row)
    {
         this.row = row;
    }

    public int getRow()
    {
        return row;
    }

    public void setColumn(int column)
    {
        this.column = column;
    }

    public int getColumn()
    {
        return column;
    }

    public Color getSelectionForeground()
    {
        return selectionForeground;
    }

    public void setSelectionForeground(Color selectionForeground)
    {
        this.selectionForeground = selectionForeground;
    }

    public Color getSelectionBackground()
    {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionBackground)
    {
        this.selectionBackground = selectionBackground;
    }

    /** Whether the cell is drawn as editable (set by the grid when configuring the renderer). */
    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public void setAutoSize(boolean autoSize)
    {
        this.autoSize = autoSize;
    }

    /** Whether the cell shows its editor's button also when not editing. */
    public boolean hasButton()
    {
        return hasButton;
    }

    public void setHasButton(boolean hasButton)
    {
        this.hasButton = hasButton;
    }

    public void setIconPosition(int iconPosition)
    {
        this.iconPosition = iconPosition;
    }

    public void setWordWrap(boolean wordWrap)
    {
        this.wordWrap = wordWrap;
    }

    private Grid grid;

    private Color foreground;
    private Color background;
    private Font  font;

    /**
     * -1 means not yet resolved, and only then does resolveAlignment fill it in.
     */
    private int alignment = -1;
    /**
     * Defaults that resolveAlignment applies to text-like and number-like values.
     */
    public short textAlignment = SwingConstants.LEFT;
    public short numberAlignment = SwingConstants.RIGHT;
    private Icon icon;
    /**
     * The label renderer hides the text for -1 and maps TOP, BOTTOM, LEADING and TRAILING to text
     * positions; the default 0 matches none of them.
     */
    private int textPosition;
    private boolean underline = false;
    private boolean enabled = true;
    private boolean highlighted;
    private boolean focused;
    /**
     * Header renderers treat a column of -1 as the row header and a row of -1 as the column header
     * when testing rollover.
     */
    private int row;
    private int column;

    private Color selectionForeground;
    private Color selectionBackground;
    private boolean editable = true;
    private boolean autoSize;
    private boolean hasButton;
    private int iconPosition = SwingConstants.LEADING;
    private boolean wordWrap;
    /** Vertical alignment of the content (SwingConstants.TOP/CENTER/BOTTOM). */
    public int verticalAlignment = SwingConstants.CENTER;

    public boolean hidden = false;
    /**
     * Public and also reachable through isTransparent; the icon renderer makes its label
     * non-opaque when it is true.
     */
    public boolean transparent = false;
}
