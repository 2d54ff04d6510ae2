/*
 * Builds an editor for a FilteredColorList: a toolbar of insert, delete, move-up and move-down
 * buttons sits above a grid built over the given list, whose rows are FilteredColorItem objects.
 * Each row has one column that chooses its filter and two that choose its foreground and
 * background colours. Toolbar clicks arrive at the panel's actionPerformed, which passes them to
 * the grid's row operations. Column edits write straight into the row item: the filter column goes
 * through a FilterGridCellEditor backed by a per-row FilterProvider, and the colour columns go
 * through a combo of preset colours plus a colour-chooser button. Callers invoke apply to end a
 * pending edit and validateData to check that every row has a filter.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterGridCellEditor;
import com.selsaza.psnext.framework.FilteredColorItem;
import com.selsaza.psnext.framework.FilteredColorList;
import com.selsaza.psnext.framework.MutableExpressionProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.DefaultRowObjectListGrid;
import com.selsaza.psnext.spreadsheet.GridCellColorWithLabelComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellColorWithLabelComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataEvent;
import com.selsaza.psnext.spreadsheet.GridDataListener;
import com.selsaza.psnext.spreadsheet.RowObjectGrid;
import com.selsaza.psnext.util.ColorUtilities;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class FilteredColorsPanel
    extends JPanel
    implements ActionListener
{

  /**
   * Shared by the panel and by every column class for tooltip and header text.
   */
  public static ResourceBundle bundle = ExtResourceBundle.forBaseName("projectplanner.FilteredColorsPanel");

  private ExtGridBagLayout layout = new ExtGridBagLayout();

  /**
   * Created in the constructor before layoutComponents runs, because layout adds it to the panel;
   * it is public, so callers can reach the grid directly.
   */
  public FilteredColorGrid grid;

  private ExtJToolBar toolBar = new ExtJToolBar();
  /**
   * Each button gets empty text and a tooltip key from bundle, so it shows only its icon.
   */
  private ExtJButton insertButton = new ExtJButton(new ExtAction(bundle, "", "InsertBefore_Tip", ImageUtil.loadMenuIcon("insertbefore.png")));
  private ExtJButton deleteButton = new ExtJButton(new ExtAction(bundle, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png")));
  private ExtJButton arrowUpButton = new ExtJButton(new ExtAction(bundle, "", "ArrowUp_Tip", ImageUtil.loadMenuIcon("arrowup.png")));
  private ExtJButton arrowDownButton = new ExtJButton(new ExtAction(bundle, "", "ArrowDown_Tip", ImageUtil.loadMenuIcon("arrowdown.png")));


  public FilteredColorsPanel(Sandbox sandbox, FilteredColorList colorList, FieldListProvider fieldListProvider)
  {
    // The grid must exist before layoutComponents, which places it below the toolbar.
    grid = new FilteredColorGrid(sandbox, colorList, fieldListProvider);

    layoutComponents();

    // One listener, this panel, serves all four buttons.
    insertButton.addActionListener(this);
    deleteButton.addActionListener(this);
    arrowUpButton.addActionListener(this);
    arrowDownButton.addActionListener(this);

  }

  private void layoutComponents()
  {
    this.setLayout(layout);

    // The toolbar is fixed and borderless, and it does not request focus on click, so pressing a
    // button does not pull focus away from the grid.
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setFloatable(false);

    toolBar.add(insertButton);
    toolBar.add(deleteButton);
    toolBar.add(arrowUpButton);
    toolBar.add(arrowDownButton);

    // In row 0 the toolbar takes the full width but no extra height; in row 1 the grid takes all
    // remaining space in both directions. Both keep a 6-pixel margin on the left and right.
    this.add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
    this.add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 0, 0));
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // All four toolbar buttons share this listener, and the source tells them apart; the insert
    // button inserts a new row before the selected one.
    if (e.getSource() == insertButton)
      grid.replaceSelectedRow();
    else if (e.getSource() == deleteButton)
      grid.removeSelectedRows();
    else if (e.getSource() == arrowUpButton)
      grid.moveSelectedRowUp();
    else if (e.getSource() == arrowDownButton)
      grid.moveSelectedRowDown();
  }  //  end actionPerformed()

  /** ends a cell edit in progress, so its value reaches the colour list the grid edits */
  public void apply()
  {
    grid.commitEdit();
  }

  /**
   * Returns false when any row lacks a filter; see validateRows.
   */
  public boolean validateData()
  {
    return grid.validateRows();
  }

  /**
   * Its three columns read and write the FilteredColorItem rows in place rather than keeping
   * copies.
   */
  public class FilteredColorGrid extends DefaultRowObjectListGrid
      implements GridDataListener
  {

    private FieldListProvider fieldListProvider;
    private ArrayList columns;


    public FilteredColorGrid(Sandbox sandbox, FilteredColorList colorList, FieldListProvider fieldListProvider)
    {
      super(colorList, null, false, true);
      this.fieldListProvider = fieldListProvider;
      columns = new ArrayList();
      // The order of this list fixes the column indices used below (0 filter, 1 foreground, 2
      // background), so reordering it means moving the widths too.
      columns.add(new FilterColumn(sandbox));
      columns.add(new ForegroundColumn());
      columns.add(new BackgroundColumn());
      setColumnObjects(columns);
      // Adjust the column widths.
      GridColumnModel gcm = getGridColumnModel();
      gcm.setColumnWidth(0, 180);
      gcm.setColumnWidth(1, 100);
      gcm.setColumnWidth(2, 100);

      setRowOptions(3);

      setSelectionOptions(4);

      addGridDataListener((GridDataListener)this);
    }  //  end constructor FilteredColorGrid()


    @Override
    public Object createRowObject()
    {
      // A blank row starts without a filter, so validateRows rejects it until one is chosen;
      // FilterColumn.createCellEditor also calls this when an empty grid row is edited.
      return new FilteredColorItem();
    }  //  end createRowObject()

    @Override
    public void onDataChanged(GridDataEvent e)
    {
    }  //  end onDataChanged()

    /** true when every colour row has its filter chosen (a row without one colours nothing) */
    public boolean validateRows()
    {
      // Rows that are not FilteredColorItem are skipped, and an empty grid passes.
      for (Object row : getRows())
      {
        if (row instanceof FilteredColorItem && ((FilteredColorItem) row).getFilterField() == null)
          return false;
      }
      return true;
    }  //  end validateRows()

    /**
     * Static accessor that the inner column classes call with FilteredColorGrid.this.
     */
    public static FieldListProvider getFieldListProvider(FilteredColorGrid grid)
    {
        return grid.fieldListProvider;
    }  //  end getFieldListProvider()

    /**
     * Column 0 shows and edits the row's FilterField.
     */
    class FilterColumn
        extends RowObjectGrid.ColumnObject
    {
      public Sandbox sandbox;

      private GridCellComboBoxRenderer comboRenderer;
      private GridCellWithButtonRenderer buttonRenderer;


      public FilterColumn(Sandbox sand)
      {
        super(bundle, "Filter", "fldOther.dlgFilter.Filter");
        this.sandbox = sand;
      }  //  end constructor FilterColumn()


      @Override
      public boolean isEditable(Object rowObject)
      {
        return true;
      }  //  end isEditable()

      /**
       * A FilterField value is stored as is, and any other non-null value is matched by name among
       * the provider's fields. A null row, a null value or a name that matches nothing leaves the
       * row unchanged and returns false.
       */
      @Override
      public boolean setValue(Object rowObject, Object value)
      {
        if (rowObject != null)
        {
          FilterField filter = null;

          if (value instanceof FilterField)
          {
            filter = (FilterField)value;
          }
          else if (value != null)  // Must be user-typed selection from ComboBox
          {
            // The match is cast to FilterField, so the name must belong to a FilterField or the
            // cast throws.
            filter = (FilterField)FieldSandboxUtilities.findFieldByName(
                FilteredColorGrid.getFieldListProvider(FilteredColorGrid.this).getFields(4),
                value.toString()
                );
          }

          if (filter != null)
          {
            ((FilteredColorItem)rowObject).setFilterField(filter);
            return true;
          }
        }
        return false;
      }  //  end setValue2()

      @Override
      public Object getValue(Object rowObject)
      {
        // A missing row shows as an empty string rather than null.
        return rowObject != null ? ((FilteredColorItem)rowObject).getFilterField() : "";
      }  //  end getValue4()

      @Override
      public GridCellRenderer createCellRenderer(final RowObjectGrid grid, int rowIdx, int colIdx, final Object rowObject)
      {
        // Both renderers are built on first use, and the same pair serves every row of this
        // column.
        if (buttonRenderer == null)
        {
          comboRenderer = new GridCellComboBoxRenderer();
          buttonRenderer = new GridCellWithButtonRenderer(comboRenderer);
        }
        return buttonRenderer;
      }  //  end createCellRenderer()

      @Override
      public GridCellEditor createCellEditor(final RowObjectGrid grid, final int rowIdx, int colIdx, Object rowObject)
      {
        // For a row with no object yet, a fresh FilteredColorItem is created so the editor has
        // something to write into; it is put into the grid only when the expression changes.
        Object item = rowObject;
        boolean newRow = false;

        if (item == null)
        {
          rowObject = item = grid.createRowObject();
          newRow = true;
        }
        // Final copies let the anonymous editor below capture these values.
        final boolean isNew = newRow;
        final Object finalItem = item;
        final RowObjectGrid finalGrid = grid;
        final int finalRowIdx = rowIdx;

        // A new editor is built for each edit and is wired to a FilterProvider holding this row's
        // item, which is the fresh one for a new row.
        FilterGridCellEditor editor = new FilterGridCellEditor(sandbox, FilteredColorGrid.getFieldListProvider(FilteredColorGrid.this), new FilterProvider(rowObject), false)
        {
          @Override
          public void onExpressionChanged(ExpressionField field)
          {
            if (isNew)  // Need to set row object into data model's row after changes.
            {
              finalGrid.setRowObject(finalRowIdx, finalItem);
              finalGrid.repaint();
            }
          }  //  end onExpressionChanged()
        };  //  end FilterGridCellEditor()

        return editor;
      }  //  end createCellEditor()


      /**
      /* Provides an instance per selected row object
      /* to facilitate changes to the item for the selected table row.
      */ 
      protected class FilterProvider implements MutableExpressionProvider
      {
        /**
         * The row's FilteredColorItem, or null.
         */
        public Object item;

        /**
         * Full-arg constructor.
         * @param item the object to encapsulate.
         */
        public FilterProvider(Object item)
        {
          super();
          this.item = item;
        }  //  end full-arg constructor FilterProvider()

        @Override
        public ExpressionField getExpression()
        {
          // Null when there is no item.
          return this.item != null ? ((FilteredColorItem)item).getFilterField() : null;
        }  //  end getExpression()

        @Override
        public boolean setExpression(ExpressionField expfld)
        {
          // The cast means only a FilterField can be stored, and any other ExpressionField type
          // throws. The method returns true even when there is no item and nothing was set.
          if (this.item != null)
            ((FilteredColorItem)item).setFilterField((FilterField)expfld);
          return true;
        }  //  end setExpression()
      }  //  end class FilterProvider

    }  //  end class FilterColumn



    /** Abstract superclass for foreground/background color grid cell editors and renderers.  **/

    abstract class ColorColumn
        extends RowObjectGrid.ColumnObject
    {

      /**
       * Built on first render and reused for every row of this column instance; each subclass
       * instance keeps its own.
       */
      private GridCellWithButtonRenderer renderer;


      /**
      /* Constructor.
      */
      public ColorColumn(ResourceBundle bundle, String text, String key)
      {
        super(bundle, text, key);
      }  //  end constructor ColorColumn()


      /**
      /* The method is overridden by the specific foreground or background
      /* color column subclass to get the respective color from the target item.
      */ 
      public abstract Color getColor(Object item);

      /**
      /* The method is overridden by the specific foreground or background
      /* color column subclass to set the respective color on the target item.
      */ 
      public abstract void setColor(Object item, Color color);

      @Override
      public boolean setValue(Object item, Object value)
      {
          // Any value that is not a Color, null included, stores null and so clears that colour;
          // the result is true either way.
          setColor(item, (value instanceof Color) ? (Color)value : null);
          return true;
      }  //  end setValue2()

      @Override
      public Object getValue(Object item)
      {
          // A missing row yields an empty string, as in FilterColumn.
          return (item != null) ? getColor(item) : "";
      }  //  end getValue4()

      @Override
      public GridCellRenderer createCellRenderer(RowObjectGrid grid, int row, int column, Object value)
      {
          // A null row gets no renderer.
          if (value!=null) {
              if (renderer==null) {
                  renderer = new GridCellWithButtonRenderer(new GridCellColorWithLabelComboBoxRenderer());
              }
              return renderer;
          }
          return null;
      }  //  end createCellRenderer()

      @Override
      public GridCellEditor createCellEditor(RowObjectGrid grid, final int row, int column, Object item)
      {
          if (item != null)
          {
              final Object value = item;
              // Builds the combo's choices: the preset colours, the item's current colour in front
              // if it is not a preset, and a null-colour entry first of all. For example, presets
              // red and green with current blue give none, blue, red, green, and with current red
              // they give none, red, green.
              ArrayList colors = ColorUtilities.getPresetColors();
              Color cc = getColor(item);
              if (cc!=null && colors.indexOf(cc)<0) {
                  colors.add(0, cc);
              }
              colors.add(0, ColorUtilities.createColorEntry(null));
              GridCellColorWithLabelComboBoxEditor colorEditor = new GridCellColorWithLabelComboBoxEditor(colors);

              final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(colorEditor);
              // The button opens a colour chooser titled with the column header and starting at
              // the current colour. A chosen colour is written to the item directly and the edit
              // committed, while a cancelled dialog returns null and leaves the colour as it was.
              buttonEditor.getButton().addActionListener(new ActionListener()
              {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                  Color color = JColorChooser.showDialog(FilteredColorsPanel.this, ColorColumn.this.getHeaderText(), getColor(value));
                  if (color != null)
                  {
                    ColorColumn.this.setColor(value, color);
                    buttonEditor.commitEdit();
                  }
                  buttonEditor.cancelEdit();
                }
              }
              );
              return buttonEditor;
          }
          else
          {
              // There is no editor for a row without an item, so a colour cannot be set on an
              // empty row until the filter column creates its item.
              return null;
          }
      }  //  end createCellEditor()
    }  //  end ColorColumn

    /**
     * Column 2, bound to the item's background colour.
     */
    class BackgroundColumn
        extends ColorColumn
    {
      public BackgroundColumn()
      {
          super(bundle, "Background", "fldOther.dlgFilter.Background");
      }  //  end constructor BackgroundColumn()

      @Override
      public Color getColor(Object item)
      {
          // Casts, so item must be a FilteredColorItem.
          return ((FilteredColorItem)item).getBackground();
      }  //  end getColor()

      @Override
      public void setColor(Object item, Color color)
      {
          ((FilteredColorItem)item).setBackground(color);
      }  //  end setColor()

    }  //  end class BackgroundColumn


    /**
     * Column 1, bound to the item's foreground colour.
     */
    class ForegroundColumn
        extends ColorColumn
    {
      public ForegroundColumn()
      {
          super(bundle, "Foreground", "fldOther.dlgFilter.Foreground");
      }  //  end constructor ForegroundColumn()

      @Override
      public Color getColor(Object item)
      {
          return ((FilteredColorItem)item).getForeground();
      }  //  end getColor()

      @Override
      public void setColor(Object item, Color color)
      {
          ((FilteredColorItem)item).setForeground(color);
      }  //  end setColor()

    }  //  end class ForegroundColumn


  }  //  end class FilteredColorGrid

}  //  end class FilteredColorsPanel
