package com.selsaza.psnext.framework.customize;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.framework.Global;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * Provides a field list editor shown as a single-column grid.
 * Rows coming from the external field provider are listed first and cannot be edited;
 * the last row is an empty row used to add a field.
 * The editor panel also adds the option of selecting a row and clicking the
 * delete button to remove the row from the list.
 */
public class CustomCommandFieldEditPanel
        extends JPanel
        implements ActionListener, GridSelectionListener
{

  private static final long serialVersionUID = 1L;
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.customize.CustomCommandEditPanel");

  private final static GridColHeaderInfo columnHeaders[] = {new GridColHeaderInfo(resourceBundle, "Field")};

  public Sandbox sandbox;

  /**
   * The external list of field selection provider.
   */
  private FieldListProvider fieldListProvider;

  /**
   * The list of fields being modified by this editor.
   */
  private LinkedNodeList fieldList;

  /**
   * Delete button
   */
  private ExtJButton deleteButton = new ExtJButton(ImageUtil.loadMenuIcon("delete.png"));

  /**
   * A specialized grid for editing field list.
   */
  private FieldGrid fieldGrid;

  /**
   * Toolbar attach to the grid panel.
   */
  private ExtJToolBar toolBar = new ExtJToolBar();

  public CustomCommandFieldEditPanel(Sandbox sandbox, FieldListProvider fieldListProvider, LinkedNodeList fieldList)
  {
    this.sandbox = sandbox;
    this.fieldListProvider = fieldListProvider;
    this.fieldList = fieldList;

    fieldGrid = new FieldGrid();
    // The panel sets mode 5 after the grid's constructor has set mode 4, so mode 5 is the one in
    // effect.
    fieldGrid.setSelectionMode(5);
    try
    {
      buildLayout();
    }
    catch (Exception error)
    {
      // A layout failure is reported rather than thrown, so the panel is still built, possibly
      // without its toolbar or grid.
      ErrorProcessing.reportWithContext(error,
          "Initialization error in CustomCommandFieldEditPanel");
    }

    // Enable the button only if the row is not from the external provider.
    deleteButton.setEnabled(false);
    deleteButton.addActionListener(this);
    fieldGrid.addGridSelectionListener((GridSelectionListener) this);
  }

  public void setFieldListProvider(FieldListProvider fieldListProvider)
  {
    this.fieldListProvider = fieldListProvider;
    // The row count and cell values read the provider on every call, so a repaint is enough to
    // show the new provider rows.
    fieldGrid.repaint();
  }

  private void buildLayout() throws Exception
  {
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);
    toolBar.add(deleteButton);

    setLayout(new ExtGridBagLayout());
    add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    add(fieldGrid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Method to support checking of the content of the field list.
   *
   * @return whether the field grid has content
   */
  public boolean hasFields()
  {
    return fieldGrid.hasContent();
  }

  /**
   * Override to perform the enabling / disabling function of all sub-component.
   *
   * @param enable flag.
   */
  @Override
  public void setEnabled(boolean enable)
  {
    // The panel and the grid are switched; disabling also turns the delete button off, and it is
    // turned on again through onSelectionChanged, which checks the grid's enabled state.
    super.setEnabled(enable);
    fieldGrid.setEnabled(enable);
    if (!enable)
      deleteButton.setEnabled(false);
  }

  /**
   * Returns the list of fields being edited.
   */
  public LinkedNodeList getFieldList()
  {
    return fieldList;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == deleteButton)
    {
      // The last row is the empty add row, so only rows below maxv can be removed; maxv then drops
      // to each removed row.
      int maxv = fieldGrid.getNumRows() - 1;
      ExtIterator geom = fieldGrid.getSelectionAreas(true);
      // Selection areas are walked from last to first and rows bottom-up within each area, so
      // removing a row never shifts the index of a row still waiting to be removed.
      geom.toLast();
      while (geom.hasPrevious())
      {
        Rectangle area = (Rectangle) geom.previous();
        // Only whole-row selections, marked by x == -1, take part in a delete; cell selections are
        // ignored.
        if (area.x == -1)
        {
          // For a three-row area at y = 4, start is 6 and the loop visits rows 6, 5 and 4.
          int start = area.y + area.height - 1;
          for (int k = 0; k < area.height; k++)
          {
            // Rows already below a removed row stay in range; a row at or past maxv was either
            // removed or is the add row.
            if (start >= 0 && start < maxv)
            {
              int extmax = 0;
              // Grid rows are offset by the provider rows, so with 2 provider fields grid row 5 is
              // entry 3 of fieldList.
              if (fieldListProvider != null)
                extmax = fieldListProvider.getFieldCount();
              fieldList.remove(start - extmax);
              maxv = start;
            }
            start--;
          }
        }
      }
      fieldGrid.repaint();
    }
  }

  /**
   * Utility method to manage the enabling of the delete button.
   * The delete button is only enabled if a single row is selected.
   */
  @Override
  public void onSelectionChanged(GridSelectionEvent gse)
  {
    int[] selrows = fieldGrid.getSelectedRows(false);

    // Only selection events of type 1 change the button state.
    if (gse.type == 1)
    {
      boolean dEnabled = false;
      if (selrows.length == 1)
      {
        int extmax = 0;
        if (fieldListProvider != null)
          extmax = fieldListProvider.getFieldCount();
        // A single selected row can be deleted only if it lies past the provider rows and the grid
        // is enabled.
        dEnabled = (gse.row >= extmax && fieldGrid.isEnabled());
      }
      deleteButton.setEnabled(dEnabled);
    }
  }

  public static LinkedNodeList fieldListOf(CustomCommandFieldEditPanel customCommandFieldEditPanel)
  {
    return customCommandFieldEditPanel.fieldList;
  }

  public static FieldListProvider fieldProviderOf(CustomCommandFieldEditPanel customCommandFieldEditPanel)
  {
    return customCommandFieldEditPanel.fieldListProvider;
  }

  public static GridColHeaderInfo[] getColumnHeaders()
  {
    return columnHeaders;
  }

  /** Inner class used to construct a derived type of PopupMenuGrid */
  public class FieldGrid
          extends PopupMenuGrid
          implements GridDataModel
  {
    private static final long serialVersionUID = 1L;
    private GridCellComboBoxRenderer comboRenderer;

    public FieldGrid()
    {
      super(null, null, null, false, true);
      setGridName("gridCustomFieldEditPanel");
      setDataModel((GridDataModel) this);
      getColumnSettings().setColumnStyle(0, 128);
      setRowHeaderMode(1);
      setSelectionMode(4);
      comboRenderer = new GridCellComboBoxRenderer();
      setColumnHeaderLines(2);
    }

    @Override
    public int getNumRows()
    {
      // Row count is edited fields plus one add row plus provider fields; with 2 provider fields
      // and 3 edited fields that gives 6 rows.
      return fieldListOf(CustomCommandFieldEditPanel.this).size() + 1 + (fieldProviderOf(CustomCommandFieldEditPanel.this) != null ? fieldProviderOf(CustomCommandFieldEditPanel.this).getFieldCount() : 0);
    }

    @Override
    public int getNumColumns()
    {
      return 1;
    }

    /** Whether the grid lists edited fields (the add row and the provider's own rows aside). */
    public boolean hasContent()
    {
      return fieldListOf(CustomCommandFieldEditPanel.this).size() > 0;
    }

    /**
     * Fields offered in the cell combo box.
     */
    private ExtIterator fieldIterator()
    {
      // The combo box offers a single field, built fresh for each editor.
      return new OneObjectExtIterator(new Global.GlobalReferenceField(0, -1, Util.getSandbox()));
    }

    @Override
    public GridCellEditor getCellEditor(int nRow, int nCol, Object value)
    {
      return new GridCellComboBoxEditor(new IteratorListModel(fieldIterator()));
    }

    @Override
    public GridCellRenderer getCellRenderer(int nRow, int nCol, Object value)
    {
      return comboRenderer;
    }

    @Override
    public Object getColumnHeaderValue(int nCol)
    {
      if (nCol < 0 || nCol >= getNumColumns())
        return "";
      return getColumnHeaders()[nCol].text;
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int nCol)
    {
      if (nCol < 0 || nCol >= getNumColumns())
        return null;
      return new HelpInfo(getColumnHeaders()[nCol]);
    }

    @Override
    public Object getRowHeaderValue(int nRow)
    {
      return null;
    }

    /**
     * Rows from the external provider come first, followed by the edited fields
     * and an empty row for adding a field.
     */
    @Override
    public Object getCellValue(int nRow, int nCol)
    {
      int extmax = 0;
      if (fieldProviderOf(CustomCommandFieldEditPanel.this) != null)
        extmax = fieldProviderOf(CustomCommandFieldEditPanel.this).getFieldCount();
      // Provider rows come first and are read from the provider, not from fieldList.
      if (extmax > 0 && nRow < extmax)
      {
        Field f = fieldProviderOf(CustomCommandFieldEditPanel.this).getField(nRow);
        return f.getName();
      }
      // Every row before the final add row maps to fieldList at nRow minus the provider count.
      if (nRow < getNumRows() - 1)
      {
        Field f = (Field) fieldListOf(CustomCommandFieldEditPanel.this).get(nRow - extmax);
        return f.getName();
      }
      return "";
    }

    /**
     * Sets the contents of the cell within the container.
     * The value is a simple string containing the name of the field.
     * This method finds the name in the item collection and passes it to the container.
     */
    @Override
    public boolean setCellValue(Object val, int nRow, int nCol)
    {
      if (val != null)
      {
        ExtIterator geom = fieldIterator();
        geom.toFirst();
        while (geom.hasNext())
        {
          Field fe = (Field) geom.next();
          // Names match without regard to case; a value that matches no offered field leaves the
          // list unchanged and returns false.
          if (fe.getName().equalsIgnoreCase(val.toString()))
          {
            // Rows of the external provider come before the edited fields.
            int extmax = 0;
            if (fieldProviderOf(CustomCommandFieldEditPanel.this) != null)
              extmax = fieldProviderOf(CustomCommandFieldEditPanel.this).getFieldCount();
            int index = nRow - extmax;
            // Editing the add row appends a field; editing an existing row replaces that entry in
            // place.
            if (index >= fieldListOf(CustomCommandFieldEditPanel.this).size())
              fieldListOf(CustomCommandFieldEditPanel.this).add(fe);
            else
              fieldListOf(CustomCommandFieldEditPanel.this).set(index, fe);
            repaint();
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public boolean isCellEditable(int nRow, int nCol)
    {
      int extmax = 0;
      if (fieldProviderOf(CustomCommandFieldEditPanel.this) != null)
        extmax = fieldProviderOf(CustomCommandFieldEditPanel.this).getFieldCount();
      // Provider rows are read-only; every row from extmax on, the add row included, can be
      // edited.
      return !(nRow < extmax);
    }

    @Override
    public boolean clear(int nRow, int nCol)
    {
      // Clearing a cell is never allowed, so removal goes only through the delete button.
      return false;
    }
  }
}
