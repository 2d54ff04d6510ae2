/*
 * Shows and edits the regions of one GanttBarStyle.RegionSet in a grid that is its own data model.
 * Each of the 22 rows is a region named from regionNames. Column 1 holds its used flag, column 2 a
 * line number, and columns 3 to 6 its start symbol, drawer, middle symbol and end symbol.
 * Renderers and editors are created once, shared by all rows and picked by column. The owning
 * panel swaps the region set in with setRegionSet; while none is set, only the name column has
 * values and no cell can be edited. Reads and writes go straight to the Region objects, so edits
 * change the style in place.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ColorDrawerEditor;
import com.selsaza.psnext.framework.ColorDrawerRenderer;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellCheckBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ColorDrawer;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;

import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class GanttBarGrid extends PopupMenuGrid implements GridDataModel
{
    // ---------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------

    public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("projectplanner.GanttBarGrid");

    // Region names and columns
    public static final String[] regionNames =
    {
        resourceBundle.getString("CompletedRgn"),
        resourceBundle.getString("ScheduledRgn"),
        resourceBundle.getString("FreeFloatRgn"),
        resourceBundle.getString("TotalFloatRgn"),
        resourceBundle.getString("NegFloatRgn"),
        resourceBundle.getString("StartDelayRgn"),
        resourceBundle.getString("Baseline1Rgn"),
        resourceBundle.getString("Baseline2Rgn"),
        resourceBundle.getString("Baseline3Rgn"),
        resourceBundle.getString("Baseline4Rgn"),
        resourceBundle.getString("Baseline5Rgn"),
        resourceBundle.getString("Baseline6Rgn"),
        resourceBundle.getString("Baseline7Rgn"),
        resourceBundle.getString("Baseline8Rgn"),
        resourceBundle.getString("Baseline9Rgn"),
        resourceBundle.getString("Baseline10Rgn"),
        resourceBundle.getString("Baseline11Rgn"),
        resourceBundle.getString("Baseline12Rgn"),
        resourceBundle.getString("Baseline13Rgn"),
        resourceBundle.getString("Baseline14Rgn"),
        resourceBundle.getString("BuffIncurRgn"),
        resourceBundle.getString("Finish_Delay")
    };

    // Column headers
    private static final GridColHeaderInfo[] columnHeaders;

    // Cell renderers and editors
    private GanttBarStyle.RegionSet regionSet;
    /**
     * One renderer and one editor instance per column type, reused for every row; values pass
     * through them rather than being held by them.
     */
    private GridCellCheckBoxRenderer checkBoxRenderer;
    private GridCellComboBoxRenderer comboRenderer;
    private GridCellWithButtonRenderer symbolRenderer;
    private GridCellWithButtonRenderer colorRenderer;
    private GridCellCheckBoxEditor checkBoxEditor;
    private GridCellComboBoxEditor comboEditor;
    private GridCellWithButtonEditor symbolEditor;
    private GridCellWithButtonEditor colorEditor;

    // Static constructor
    static
    {
        // Column headers
        columnHeaders = new GridColHeaderInfo[7]; // Region, Used, Line, Start, Span, End, Milestone

        // Array positions are the column indices used by every switch in this class, so reordering
        // headers would misalign them.
        columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "RegionCol");
        columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "UsedCol");
        columnHeaders[2] = new GridColHeaderInfo(resourceBundle, "LineCol");
        columnHeaders[3] = new GridColHeaderInfo(resourceBundle, "StartCol");
        columnHeaders[4] = new GridColHeaderInfo(resourceBundle, "SpanCol");
        columnHeaders[5] = new GridColHeaderInfo(resourceBundle, "EndCol");
        columnHeaders[6] = new GridColHeaderInfo(resourceBundle, "MilestoneCol");
    }

    // Constructors
    /**
     * Constructs the grid with a given region set to list.
     */
    public GanttBarGrid(GanttBarStyle.RegionSet regionSet)
    {
        super(null, null, null, false, true);
        // The grid is its own data model, so cells read the current regionSet directly.
        this.setDataModel((GridDataModel) this);
        this.setEditOnSingleClick(false);

        // Cell renderers
        this.checkBoxRenderer = new GridCellCheckBoxRenderer();
        this.comboRenderer = new GridCellComboBoxRenderer();
        // This symbol renderer is shared by columns 3, 5 and 6; the drawer in column 4 gets a
        // separate color renderer.
        this.symbolRenderer = new GridCellWithButtonRenderer(new GanttSymbolGrid.SymbolRenderer());
        this.colorRenderer = new GridCellWithButtonRenderer(new ColorDrawerRenderer());

        // Cell editors
        this.checkBoxEditor = new GridCellCheckBoxEditor();
        this.comboEditor = new GridCellComboBoxEditor(createRegionComboModel());
        GanttSymbolGrid.SymbolEditor symbolEditorComp =
            new GanttSymbolGrid.SymbolEditor();
        this.symbolEditor = new GridCellWithButtonEditor(symbolEditorComp);
        // The button next to the cell is wired to the symbol editor component itself, which
        // handles the click as an ActionListener; the color editor below is wired the same way.
        this.symbolEditor.getButton().addActionListener(symbolEditorComp);
        ColorDrawerEditor colorEditorComp =
            new ColorDrawerEditor(null, resourceBundle, "SpanTitle",
                                  GanttSpan.createDrawers(true), GanttSpan.createDrawers(false), true);
        colorEditorComp.setTitle("dlgSpan");
        this.colorEditor = new GridCellWithButtonEditor(colorEditorComp);
        this.colorEditor.getButton().addActionListener(colorEditorComp);

        // Update to use the given region set
        this.setRegionSet(regionSet);
    }

    /**
     * Setter.
     */
    public void setRegionSet(GanttBarStyle.RegionSet regionSet)
    {
        // Only stores the reference and does not repaint; the panel's callers repaint after
        // switching sets. A null value is allowed and makes the style columns empty and read-only.
        this.regionSet = regionSet;
    }

    private ComboBoxModel createRegionComboModel()
    {
        // The None text is followed by line numbers 0 to 4. When None is picked, setCellValue
        // cannot parse it, so it stores -1, and getCellValue shows None again for any negative
        // row.
        Object[] comboModel = new Object[6];
        comboModel[0] = resourceBundle.getString("None");
        comboModel[1] = new Integer(0);
        comboModel[2] = new Integer(1);
        comboModel[3] = new Integer(2);
        comboModel[4] = new Integer(3);
        comboModel[5] = new Integer(4);
        return new DefaultComboBoxModel<Object>(comboModel);
    }

    // ---------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------

    /**
     * Returns the renderer applicable to the given cell.
     */
    public GridCellRenderer getCellRenderer(int row, int col, Object value)
    {
        // Column 0 falls back to the base grid's renderer and shows the plain region name.
        switch (col)
        {
        case 1: return this.checkBoxRenderer;
        case 2: return this.comboRenderer;
        case 3: case 5: case 6: return this.symbolRenderer;
        case 4: return this.colorRenderer;

        default:
            return super.getCellRenderer(row, col, value);
        }
    }

    /**
     * Returns whether the given cell can be edited.
     */
    public boolean isCellEditable(int row, int col)
    {
        // With no region set nothing is editable. With a set, column 0 is never editable and
        // column 1 always is. Column 2 needs an enabled region, and columns 3 to 6 also need the
        // region not to be hidden.
        if (this.regionSet != null)
        {
            GanttBarStyle.Region region =
                this.regionSet.getRegion(row);
            switch (col)
            {
            case 1: return true;
            case 2: return region.isEnabled();
            case 3: case 4: case 5: case 6:
                return (region.isEnabled() && !region.isHidden());
            }
        }

        return false;
    }

    /**
     * Returns the editor applicable to the given cell.
     */
    public GridCellEditor getCellEditor(int row, int col, Object value)
    {
        switch (col)
        {
        case 1: return this.checkBoxEditor;
        case 2: return this.comboEditor;
        case 3: case 5: case 6: return this.symbolEditor;
        case 4: return this.colorEditor;

        default:
            // The name column has no editor, which matches isCellEditable returning false for it.
            return null;
        }
    }

    /**
     * Returns the value for a cell.
     */
    public Object getCellValue(int row, int col)
    {
        // Names are read before the region set check, so they show even when no set is present;
        // row must be in 0 to 21.
        if (col == 0)
            return (Object) regionNames[row];

        if (this.regionSet != null)
        {
            GanttBarStyle.Region region =
                this.regionSet.getRegion(row);
            switch (col)
            {
            case 1: return new Boolean(region.isEnabled());
            // For an enabled region, a row of 0 or more is shown as an Integer that matches the
            // combo entries, and a negative row as the None text. A disabled region gives null.
            case 2: if (region.isEnabled())
                    {
                        int regionValue = region.getRow();
                        if (regionValue >= 0)
                            return new Integer(regionValue);
                        else
                            return (Object) resourceBundle.getString("None");
                    }
                break;
            // Symbols and the drawer are shown only for enabled regions that are not hidden, the
            // same rule isCellEditable uses for editing them.
            case 3: if (region.isEnabled() && !region.isHidden())
                        return (Object) region.getStartSymbol();
                break;
            case 4: if (region.isEnabled() && !region.isHidden())
                        return (Object) region.getDrawer();
                break;
            case 5: if (region.isEnabled() && !region.isHidden())
                        return (Object) region.getMiddleSymbol();
                break;
            case 6: if (region.isEnabled() && !region.isHidden())
                        return (Object) region.getEndSymbol();
                break;
            }
        }
        return null;
    }

    /**
     * Sets the value for a cell.
     * Always returns TRUE.
     */
    public boolean setCellValue(Object value, int row, int col)
    {
        // Requires a region set. Values of the wrong type are ignored for the matching column, but
        // the method still returns true.
        GanttBarStyle.Region region =
            this.regionSet.getRegion(row);
        switch (col)
        {
        case 1:
            if (value instanceof Boolean)
                region.setEnabled(((Boolean)value).booleanValue());
            break;
        case 2:
            int regionValue;
            if (value instanceof Integer)
                regionValue = ((Integer)value).intValue();
            else
            {
                try
                {
                    // Combo text that is not a number, such as None, becomes -1.
                    regionValue = Integer.parseInt(value.toString());
                }
                catch (NumberFormatException e)
                {
                    regionValue = -1;
                }
            }
            // Only -1 (no line) to 4 are stored; any other number leaves the region's row
            // unchanged.
            if (regionValue >= -1 && regionValue <= 4)
                region.setRow(regionValue);
            break;
        case 3:
            if (value instanceof GanttSymbol)
                region.setStartSymbol((GanttSymbol) value);
            break;
        case 4:
            if (value instanceof ColorDrawer)
                region.setDrawer((ColorDrawer) value);
            break;
        case 5:
            if (value instanceof GanttSymbol)
                region.setMiddleSymbol((GanttSymbol) value);
            break;
        case 6:
            if (value instanceof GanttSymbol)
                region.setEndSymbol((GanttSymbol) value);
            break;
        }
        // Repaints the whole row rather than one cell, because changing the used flag changes what
        // columns 2 to 6 show and whether they can be edited.
        this.repaintCells(row, -1, row, -1);
        return true;
    }

    /**
     * Clears cell value.
     */
    public boolean clear(int row, int col)
    {
        // Not supported
        return false;
    }

    /**
     * Returns number of rows.
     */
    public int getNumRows()
    {
        // Fixed at 22, matching the length of regionNames, so getCellValue's lookup by row stays
        // in range.
        return 22;
    }

    /**
     * Returns a row header.
     * We have no row headers!
     */
    @Override
    public Object getRowHeaderValue(int row)
    {
        return "";
    }

    /**
     * Returns number of columns.
     */
    public int getNumColumns()
    {
        return columnHeaders.length;
    }

    /**
     * Returns the header for the given column.
     */
    public Object getColumnHeaderValue(int col)
    {
        // Out-of-range columns get an empty title rather than an array index exception.
        if (col < 0 || col >= getNumColumns())
            return "";

        return columnHeaders[col].text;
    }

    /**
     * Returns the help info for a column header, or null if none exists.
     */
    public HelpInfo getColumnHeaderHelpInfo(int col)
    {
        if (col < 0 || col >= getNumColumns())
            return null;
        // Help is built fresh on each call from the column's header info.
        return new HelpInfo(columnHeaders[col]);
    }
}
