/*
 * Lets the user edit an ordered list of typed field values in a one-column grid, optionally
 * choosing the data type and whether values are ranges or exact matches. The caller's
 * LinkedNodeList is edited in place: inserts, deletes, moves and cell edits all change it
 * directly, so Cancel does not undo them. The inner DataModel maps list entries to grid rows,
 * ValueGrid picks text or calendar-button cells from the current type, and ValuePair wraps each
 * FieldData. OK requires a non-empty list, sorts it when ranges are chosen, and sets the flag
 * isAccepted reports.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class ValueListDialog extends ExtJDialog implements ActionListener
{
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.ValueListDialog");
    /**
     * Header text and help shown for the single value column.
     */
    private static final GridColHeaderInfo headerInfo = new GridColHeaderInfo(bundle, "ValueColumnHeader");
    /**
     * The caller's list, edited in place; each element is a ValuePair.
     */
    private LinkedNodeList values;

    /**
     * Set only when OK closes the dialog with a non-empty list.
     */
    private boolean           accepted;
    private ExtJLabel         typeLabel  = new ExtJLabel();
    private ExtJComboBox      typeCombo  = new ExtJComboBox();
    private PopupMenuGrid     grid;
    private ExtJToolBar       toolBar    = new ExtJToolBar();
    private ExtJButton        insertButton   = new ExtJButton();
    private ExtJButton        deleteButton   = new ExtJButton();
    private ExtJRadioButton   rangeRadio = new ExtJRadioButton();
    private ExtJRadioButton   exactRadio = new ExtJRadioButton();
    private JPanel            buttonPanel = new JPanel();
    private ExtJButton        cancelButton = new ExtJButton();
    private ExtJButton        okButton   = new ExtJButton();
    private ExtJButton        helpButton = new ExtJButton();
    private GridLayout        buttonLayout = new GridLayout();
    private ExtJButton        moveUpButton = new ExtJButton();
    private ExtJButton        moveDownButton = new ExtJButton();
    public  Sandbox           sandbox;
    /**
     * Template for new and parsed values; its type code decides parsing and whether cells get a
     * calendar button, and choosing a type in the combo replaces it.
     */
    public  FieldData         fieldData;
    /**
     * Applied to values before display and used when parsing typed text; the first constructor
     * passes null.
     */
    public  FieldFormat       format;
    /**
     * Read from the range radio when OK is pressed, and decides whether the list is sorted.
     */
    public boolean            rangeMode;

    /*
     * Editable dialog that shows the data type combo and the
     * range/exact choice.
     */
    public ValueListDialog(LinkedNodeList values, FieldData ofd, boolean rangeMode, Sandbox sb)
    {
        this(sb,
             bundle,
             "Value_List",
             null,
             values,
             ofd,
             null,
             rangeMode,
             true,   // show Data Type controls
             false); // values are editable
    }

    public ValueListDialog(Sandbox sb,
                           ResourceBundle bundle,
                           String key,
                           Object[] args,
                           LinkedNodeList values,
                           FieldData ofd,
                           FieldFormat format,
                           boolean readOnly)
    {
        // Hides the type and range controls and fixes range mode to false, so OK leaves the order
        // as entered.
        this(sb, bundle, key, args, values, ofd, format, false, false, readOnly);
    }

    public ValueListDialog(Sandbox sb,
                           ResourceBundle bundle,
                           String key,
                           Object[] args,
                           LinkedNodeList values,
                           FieldData ofd,
                           FieldFormat format,
                           boolean rangeMode,
                           boolean showCombo,
                           boolean readOnly)
    {
      super(Client.getMainFrame(), bundle, key, args, true);

       this.sandbox = sb;
       this.rangeMode = rangeMode;

       this.values  = values;
       accepted   = false;

       fieldData = ofd;
       this.format = format;

       // Built after sandbox is assigned, because ValueGrid's text editor is created with it, and
       // before initComponents, which adds the grid to the layout.
       grid = new ValueGrid(readOnly);

      try
      {
         initComponents(sb);

         if (!showCombo)
         {
            typeLabel.setVisible(false);
            typeCombo.setVisible(false);
            rangeRadio.setVisible(false);
            exactRadio.setVisible(false);
         }

         // read-only: hide the OK button and toolbar and make
         // Cancel the default Close button
         if (readOnly)
         {
            okButton.setVisible(false);
            toolBar.setVisible(false);
            cancelButton.setBundleText(ValueListDialog.bundle, "Close");
            // Runs after initComponents, which made OK the default, so Enter now closes the
            // read-only dialog.
            getRootPane().setDefaultButton(cancelButton);
         }

      }
      catch (Exception e)
      {
         // A failure while building the layout is reported and construction goes on, so the
         // listeners below are still attached.
         ErrorProcessing.reportWithContext(e, "Initialization error in ValueListDialog");
      }

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);

      insertButton.addActionListener(this);
      deleteButton.addActionListener(this);

      moveUpButton.addActionListener(this);
      moveDownButton.addActionListener(this);

      pack();
      // Keeps the packed width but fixes the height at 400.
      setSize(getPreferredSize().width, 400);
   }


   private void initComponents(Sandbox sb) throws Exception
   {
       typeCombo.setName("cbType");

       getContentPane().setLayout(new ExtGridBagLayout());

       // Each toolbar button takes its tooltip and icon from an ExtAction built from the bundle.
       ExtAction action = new ExtAction(bundle,null,"Insert_Tip",
                                        ImageUtil.loadMenuIcon("insertbefore.png"));
       action.setPrimaryText("tbactionInsertRowBeforeDialog");
       insertButton.installAction(action);

       action = new ExtAction(bundle, null, "ArrowUp_Tip",
                              ImageUtil.loadMenuIcon("arrowup.png"));
       action.setPrimaryText("tbactionMoveRowUpDialog");
       moveUpButton.installAction(action);

       action = new ExtAction(bundle, null, "ArrowDown_Tip",
                              ImageUtil.loadMenuIcon("arrowdown.png"));
       action.setPrimaryText("tbactionMoveRowDownDialog");
       moveDownButton.installAction(action);


       action = new ExtAction(
                   bundle,null,"Delete_Tip",
                   ImageUtil.loadMenuIcon("delete.png"));
       action.setPrimaryText("tbactionDeleteRowDialog");
       deleteButton.installAction(action);

        // The type label and combo are filled only when a template value exists.
        if (fieldData != null)
        {
            typeLabel.setBundleText(bundle, "Data_Type_");
            typeLabel.setLabelFor(typeCombo);
            typeCombo.setModel(FieldData.buildTypeComboModel(sb));
            // Selects the wrapper of the current template so the combo opens on its type.
            typeCombo.setSelectedItem(fieldData.newWrapper());
            typeCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // The chosen wrapper's owner becomes the new template for later inserts and
                    // parses.
                    fieldData = ((FieldData.Wrapper)getTypeCombo(ValueListDialog.this).getSelectedItem()).getOwner();
                    ExtIterator iter = getValues(ValueListDialog.this).extIterator();
                    // Each value is then adjusted to the new type: refreshValue returns true for
                    // one it had to rebuild from text, and the iterator drops that pair, while
                    // compatible values are coerced and kept.
                    iter.reset();
                    while (iter.hasNext())
                    {
                        ValuePair pair = (ValuePair)iter.next();
                        if (pair.refreshValue(sb, fieldData))
                            iter.remove();
                    }

                    // Redraws the grid cells after the list has changed.
                    getGrid(ValueListDialog.this).updateCells(-1, -1, -1, -1);
                }
            });
        }

        grid.setBorder(BorderFactory.createLoweredBevelBorder());

        toolBar.setRequestFocusEnabled(false);
        toolBar.setBorderPainted(false);
        toolBar.setFloatable(false);
        toolBar.add(insertButton);
        toolBar.add(deleteButton);
        toolBar.addSeparator();
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);

        cancelButton.setBundleText(bundle, "Cancel");
        okButton.setBundleText(bundle, "OK");
        helpButton.setBundleText(bundle, "Help");

        rangeRadio.setBundleText(bundle, "Values_represent_ranges_");
        exactRadio.setBundleText(bundle, "Values_must_match_exactly_");

        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(6);

        getRootPane().setDefaultButton(okButton);

        // Grid bag rows from the top: type label and combo, toolbar, grid, the two radios, then
        // the button panel on the right; only the grid has weights, so it takes all extra space
        // when the dialog grows.
        getContentPane().add(typeLabel,
                             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(6, 6, 6, 6), 0, 0));

        getContentPane().add(typeCombo,
                             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(6, 6, 6, 6), 0, 0));

        getContentPane().add(toolBar,
                             new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                    new Insets(6, 6, 0, 6), 0, 0));

        getContentPane().add(grid,
                             new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
                                                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                                    new Insets(6, 6, 6, 6), 0, 0));

        getContentPane().add(rangeRadio,
                             new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(0, 6, 0, 6), 0, 0));

        getContentPane().add(exactRadio,
                             new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0,
                                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(0, 6, 6, 6), 0, 0));

        getContentPane().add(buttonPanel,
                             new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0,
                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
                                                    new Insets(6, 6, 6, 6), 0, 0));

        rangeRadio.setSelected(rangeMode);
        exactRadio.setSelected(! rangeMode);

        // Grouping the radios keeps at most one selected; the initial choice follows rangeMode.
        ButtonGroup rangeGroup = new ButtonGroup();
        rangeGroup.add(rangeRadio);
        rangeGroup.add(exactRadio);

        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
    }

    public void show()
    {
        grid.requestFocus();
        super.show();
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public void actionPerformed(ActionEvent event)
    {
        if (event.getSource() == okButton)
        {
            // The radio is read before the empty check, so rangeMode is updated even when the
            // dialog stays open.
            rangeMode = rangeRadio.isSelected();
            // An empty list is refused with a notice and the dialog stays open.
            if (values.isEmpty())
            {
                MessageDialog.showNotice(bundle, "There_must_be_at_least_one");
                grid.updateCells(-1, -1, -1, -1);
                return;
            }
            // In range mode the values are sorted by ValuePair.compareTo before accepting, so the
            // caller receives them in that order.
            if (rangeMode)
                Collections.sort(values);
            accepted = true;
            dispose();
        }
        else if (event.getSource() == cancelButton)
            dispose();
        else if (event.getSource() == helpButton)
            openHelp("dlgValueList");
        else if (event.getSource() == insertButton)
        {
            // A new value starts as a copy of the template with the dialog format and a reset
            // state, and goes in before the current row, or at the top when there is none: a
            // current row of -1 gives index max(-1, 0) = 0.
            FieldData value = (FieldData) fieldData.clone();
            value.setFormat(format);
            value.resetState();
            values.add(Math.max(grid.getCurrentRow(), 0), new ValuePair(value, -1));
            grid.repaint();
        }
        else if (event.getSource() == deleteButton)
        {
            // Rows are removed from the end of the array backwards, so for ascending rows each
            // removal leaves the lower indexes valid; a row at or past the list size, such as the
            // blank entry row, is skipped. With three values and rows {1, 3} selected, row 3 is
            // ignored and row 1 removed.
            int[] rows = grid.getSelectedRows(true);
            for (int i = (rows.length - 1); i >= 0; --i)
                if (rows[i] < values.size())
                    values.remove(rows[i]);
            grid.repaint();
        }
        else if (event.getSource() == moveUpButton)
        {
            int row = grid.getCurrentRow();
            // Only a stored value below the top can move up; it swaps with the one above and the
            // current row follows it, so row 2 becomes row 1.
            if (row > 0 && row < values.size())
            {
                Object tmp = values.get(row);
                values.set(row, values.get(row - 1));
                values.set(row - 1, tmp);
                grid.setCurrentRow(row - 1);
                grid.ensureCurrentVisible();
                grid.repaint();
            }
        }
        else if (event.getSource() == moveDownButton)
        {
            int row = grid.getCurrentRow();
            // The bound size - 1 keeps the last value and the blank entry row from moving down:
            // with three values only rows 0 and 1 can.
            if (row >= 0 && row < values.size() - 1)
            {
                Object tmp = values.get(row);
                values.set(row, values.get(row + 1));
                values.set(row + 1, tmp);
                grid.setCurrentRow(row + 1);
                grid.ensureCurrentVisible();
                grid.repaint();
            }
        }
    }

    /**
     * Grid model of one column backed by the dialog's value list.
     */
    class DataModel implements GridDataModel
    {
        /**
         * When false, every cell is editable and an extra blank row is shown for new entries.
         */
        public boolean readOnly;

        public DataModel(boolean readOnly)
        {
            this.readOnly = readOnly;
        }

        public int getNumRows()
        {
            // With three values this gives 4 rows when editable and 3 when read-only.
            return getValues(ValueListDialog.this).size() + (readOnly ? 0 : 1);
        }

        public int getNumColumns()
        {
            return 1;
        }

          public boolean isCellEditable(int row, int col)
          {
              return ! readOnly;
          }

        public Object getRowHeaderValue(int row)
        {
            return "";
        }

        public Object getColumnHeaderValue(int col)
        {
            return ((col >= 0) && (col < getNumColumns())) ? ValueListDialog.getHeaderInfo().text : "";
        }

        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            return (col >= 0 && col < getNumColumns()) ? new HelpInfo(ValueListDialog.getHeaderInfo()) : null;
        }

        public Object getCellValue(int row, int col)
        {
            if (col == 0 && row < getValues(ValueListDialog.this).size())
            {
                // The dialog format is set on the stored value each time it is read, so the grid
                // shows it in that format.
                FieldData value = ((ValuePair)getValues(ValueListDialog.this).get(row)).value;
                value.setFormat(format);
                return value;
            }
            // The blank entry row and any other column show an empty string.
            return "";
        }

        public boolean setCellValue(Object value, int row, int col)
        {
            if (col == 0)
            {
            FieldData newValue;

            // A FieldData of the template's type is copied as is; anything else is parsed from its
            // trimmed text into a copy of the template, and a parse result of zero or less rejects
            // the edit.
            if (value instanceof FieldData && ((FieldData)value).getTypeCode() == fieldData.getTypeCode())
            {
                newValue = (FieldData)((FieldData)value).clone();
            }
            else
            {
                newValue = (FieldData)fieldData.clone();
                if (newValue.parseValue(value.toString().trim(), format) <= 0)
                    return false;
            }

            // An edit on the blank entry row appends a new pair and repaints, which adds a fresh
            // blank row below; an edit on a stored row replaces the value inside its existing
            // pair, keeping its index.
            if (row >= getValues(ValueListDialog.this).size())
            {
                getValues(ValueListDialog.this).add(new ValuePair(newValue, -1));
                getGrid(ValueListDialog.this).repaint();
            }
            else
            {
                ((ValuePair)getValues(ValueListDialog.this).get(row)).setValue(newValue);
            }
            return true;
        }
            return false;
        }

        public boolean clear(int row, int col)
        {
            // Clearing cells is not supported; it always returns false.
            return false;
        }
    }

    class ValueGrid extends PopupMenuGrid implements ActionListener, GridCellRenderer
    {
        /**
         * The button renderer and editor wrap the plain text ones, so the calendar result written
         * into textEditor is what the button cell commits.
         */
        private GridCellRenderer textRenderer = new FieldGridTextRenderer();
        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer(textRenderer);
        private FieldGridTextEditor textEditor = new FieldGridTextEditor(sandbox);
        private GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(textEditor);

        public ValueGrid(boolean readOnly)
        {
            super(new DataModel(readOnly), null, null, false, true);
            setSelectionMode(2);
            buttonEditor.getButton().addActionListener(this);
        }

        // type code 4 (dates) gets a cell with a calendar button
        public GridCellRenderer getCellRenderer(int row, int column, Object value)
        {
            // For this type code the grid is its own renderer, so prepareRenderer picks the
            // renderer per cell.
            if (fieldData.getTypeCode() == 4)
        {
                return this;
        }
            else
            {
                return super.getCellRenderer(row, column, value);
            }
        }

        public GridCellEditor getCellEditor(int row, int column, Object value)
        {
            // Every cell of this type edits through the button editor.
            if (fieldData.getTypeCode() == 4)
            {
                return buttonEditor;
            }
            else
            {
                return super.getCellEditor(row, column, value);
            }
        }

        public void actionPerformed(ActionEvent evt)
        {
            if (evt.getSource() == buttonEditor.getButton())
            {
                // The calendar opens on the sandbox's default calendar, seeded with the text
                // currently typed in the cell.
                CalendarDialog dialog = CalendarDialog.showFromText(this, sandbox,
                                                                    sandbox.getDefaultCalendar(),
                                                                    textEditor.getTextComponent().getText());
                dialog.show();
                // A chosen date is written into the editor text and committed with stopEditing; a
                // null date cancels the edit.
                if (dialog.getFormattedDate() != null)
                {
                    textEditor.setTextValue(dialog.getFormattedDate());
                    stopEditing();
                }
                else
                {
                    cancelEditing();
                }
                cancelEditing();
            }
        }

        public java.awt.Component prepareRenderer(GridCellRendererInfo rinfo, Object value)
        {
            // Only the focused cell in column 0 shows the calendar button; other date cells and
            // all other types draw as plain text.
            if (fieldData.getTypeCode() == 4 && rinfo.getColumn() == 0 && rinfo.isFocused())
            {
                return buttonRenderer.prepareRenderer(rinfo, value);
            }
            else
            {
                return textRenderer.prepareRenderer(rinfo, value);
            }
        }
    }

    /**
     * Pairs a value with an int index; every pair made in this dialog gets -1, and the grid reads
     * only the value.
     */
    static public class ValuePair implements Comparable
    {
    public FieldData value;
    public int index;
    public ValuePair(FieldData fd, int row)
        {
            index = row;
            value = fd;
        }

        public void setValue(FieldData value)
        {
            this.value = value;
        }

        public int getIndex()
        {
            return index;
        }

        public FieldData getValue()
        {
            return value;
        }
        public boolean refreshValue(Sandbox sandbox, FieldData fieldValue)
        {
            // A value that does not fit the new type is rebuilt: its old text is parsed into a
            // copy of the new template, its state is reset when that parse returns 0, and true
            // tells the caller to drop the pair.
            if (value == null || !value.isTypeCompatible(fieldValue, true))
            {
                String valString = value.toString();
                value = (FieldData)fieldValue.clone();
                if (value.parseValue(valString, null) == 0)
                  value.resetState();

                return true;
            }

            // A compatible value is coerced to the new type and kept, which false reports.
            value =  value.coerceTo(sandbox, fieldValue, true);

            return false;
        }

        public int compareTo(Object obj)
        {
            // Ordering used by Collections.sort in range mode, delegating to compareValues with a
            // null first argument.
            return value.compareValues(null, ((ValuePair)obj).value);
        }
    };

    // static accessors used by the inner classes
    public static ExtJComboBox getTypeCombo(ValueListDialog target)
    {
      return target.typeCombo;
    }

    public static LinkedNodeList getValues(ValueListDialog target)
    {
      // Returns the caller's list itself, so changes made through it are the dialog's edits.
      return target.values;
    }

    public static PopupMenuGrid getGrid(ValueListDialog target)
    {
      return target.grid;
    }

    public static GridColHeaderInfo getHeaderInfo()
    {
      return headerInfo;
    }

}
