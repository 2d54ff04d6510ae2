/*
 * Modal dialog that edits a field's dated slots in a two-column grid, with the slot in the first
 * column and the value in the second. Each constructor finds a slot source, copies it into slots,
 * and calls init, which builds the DatedGrid and the layout. The grid works only on that copy. On
 * OK the copy is sorted and linked into slotList, inside an undo edit when the provider is
 * undoable. The dialog closes only if confirmed is still true at that point. After the modal show
 * returns, callers read isConfirmed and getFieldData.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlotList;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.UserField;
import com.selsaza.psnext.fieldengine.ViewFieldDataProvider;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.EffectiveWorkScheduleProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.SlotGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class UserDatedDataEditDialog extends ExtJDialog implements ActionListener
{

  /**
   * Assigned in init. It is null for the second and any provider-less construction, in which case
   * OK links the slots with no provider and no undo edit.
   */
  private FieldDataProvider provider;
  /**
   * Working copy shown and edited by the grid. Changes reach slotList only when OK succeeds.
   */
  private LinkedNodeList slots;
  public UserField userField;
  public Sandbox sandbox;
  public DatedFieldDataSlotList slotList;
  private ExtJToolBar toolBar;
  private ExtJButton deleteButton;
  private JPanel buttonPanel;
  private ExtJButton cancelButton;
  private ExtJButton okButton;
  private ExtJButton helpButton;
  private SlotGrid grid;
  private GridLayout buttonLayout;
  /**
   * Set on OK and cleared again if attaching a view provider fails. Exposed through isConfirmed.
   */
  private boolean confirmed;
  /**
   * Computed once in init. It controls the delete button, whether an OK button exists, the cancel
   * label, the grid's enabled state and whether OK does anything.
   */
  private boolean editable;

  /**
   * These static accessors let the calendar-button listener inside DatedGrid reach the dialog's
   * private state.
   */
  public static FieldDataProvider providerOf(UserDatedDataEditDialog d)
  {
    return d.provider;
  }

  public static LinkedNodeList slotsOf(UserDatedDataEditDialog d)
  {
    return d.slots;
  }

  public static SlotGrid gridOf(UserDatedDataEditDialog d)
  {
    return d.grid;
  }

  /**
   * Takes the data already stored on the field for this provider. When there is none, it builds a
   * list from the field's user value. If the field has a formula, that list is also filled with
   * the formula's result coerced to the field's data type.
   */
  public UserDatedDataEditDialog(Sandbox sandbox, FieldDataProvider fieldProvider_,
                                 UserField userField, boolean readOnly)
  {
    super(Client.getFrame(), resources, "Dated_User_Data_Edit", true);

    this.toolBar = new ExtJToolBar();
    this.deleteButton = new ExtJButton();
    this.buttonPanel = new JPanel();
    this.cancelButton = new ExtJButton();
    this.okButton = new ExtJButton();
    this.helpButton = new ExtJButton();
    this.buttonLayout = new GridLayout();

    this.userField = userField;
    this.slotList = (DatedFieldDataSlotList) userField.getUserData(fieldProvider_);

    if (this.slotList == null)
    {
      this.slotList = (DatedFieldDataSlotList) userField.getUserValue(sandbox, fieldProvider_);

      if (userField.getFormula() != null)
      {
        try
        {
          // The formula is fetched with a null slot. Any failure is swallowed, so the dialog still
          // opens with the list unfilled.
          FieldData data = userField.getFormula().fetchData((FieldSandbox) sandbox, fieldProvider_,
                                                           (Slot) null);
          if (data != null)
          {
            data = data.coerceTo(sandbox, userField.getFieldData(), false);
            this.slotList.putData(sandbox, data, null);
          }
        }
        catch (Throwable exc)
        {
        }
      }
    }

    // Editing a copy means that Cancel leaves slotList untouched.
    slots = SlotGrid.copySlots(this.slotList.iterator());
    init(sandbox, fieldProvider_, userField, readOnly);
  }

  /**
   * Builds a list from the field's user value without a provider, links the caller's slots into
   * it, and edits a copy of the result.
   */
  public UserDatedDataEditDialog(Sandbox sandbox, final UserField userField,
                                 LinkedNodeList userSlots, boolean readOnly)
  {
    super(Client.getFrame(), resources, "Dated_User_Data_Edit", true);

    this.toolBar = new ExtJToolBar();
    this.deleteButton = new ExtJButton();
    this.buttonPanel = new JPanel();
    this.cancelButton = new ExtJButton();
    this.okButton = new ExtJButton();
    this.helpButton = new ExtJButton();
    this.buttonLayout = new GridLayout();

    this.userField = userField;
    this.slotList = (DatedFieldDataSlotList) userField.getUserValue(sandbox, null);
    this.slotList.linkSlots(provider, userSlots);

    slots = SlotGrid.copySlots(this.slotList.iterator());
    init(sandbox, null, userField, readOnly);
  }

  /**
   * Accepts any Field and leaves userField and slotList null. As a result init always computes
   * editable as false, and the grid opens view-only with a Close button. The title is the field's
   * name rather than a resource key.
   */
  public UserDatedDataEditDialog(Sandbox sandbox_, FieldDataProvider fieldDataProvider,
                                 Field gridField)
  {
    super(Client.getFrame(), gridField.getName(), true);

    this.toolBar = new ExtJToolBar();
    this.deleteButton = new ExtJButton();
    this.buttonPanel = new JPanel();
    this.cancelButton = new ExtJButton();
    this.okButton = new ExtJButton();
    this.helpButton = new ExtJButton();
    this.buttonLayout = new GridLayout();

    slots = SlotGrid.copySlots(gridField.getIterator(sandbox_, fieldDataProvider));
    init(sandbox_, fieldDataProvider, gridField, false);
  }

  /**
   * The grid must exist before buildUi, which names it and adds it to the layout. A failure while
   * building the UI is reported, not thrown, so the size is still set and the listeners are still
   * attached.
   */
  private void init(Sandbox sandbox_, FieldDataProvider fieldDataProvider_,
                    Field gridField, boolean readOnly)
  {
    this.sandbox = sandbox_;
    // Non-null userField and slotList are required, which only the first two constructors can
    // supply.
    this.editable = readOnly && (userField != null) && (slotList != null);
    this.provider = fieldDataProvider_;
    this.confirmed = false;
    this.grid = new DatedGrid(sandbox_, fieldDataProvider_, slots, gridField);

    try
    {
      buildUi();
    }
    catch (Exception e)
    {
      ErrorProcessing.reportWithContext(e, "Initialization error in UserDatedDataEditDialog");
    }

    setSize(300, 300);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
    deleteButton.addActionListener(this);
  }

  /**
   * Returns the working copy. It is sorted only after a successful OK.
   */
  public LinkedNodeList getFieldData()
  {
    return slots;
  }

  /**
   * The toolbar goes in row 0, the grid in row 1 and the button panel in row 2, aligned right.
   * Only the grid has weights, so only the grid grows when the dialog is resized.
   */
  private void buildUi() throws Exception
  {
    this.setName("dlgUserDatedDataEdit");
    this.grid.setGridName("gridUserDatedDataSlot");

    ExtAction deleteAction =
        new ExtAction(resources, "", "Delete_Tip", ImageUtil.loadMenuIcon("delete.png"));
    deleteAction.setPrimaryText("tbactionDeleteRowDialog");
    this.deleteButton.installAction(deleteAction);
    this.getContentPane().setLayout(new ExtGridBagLayout());
    this.grid.setBorder(BorderFactory.createLoweredBevelBorder());
    this.toolBar.setRequestFocusEnabled(false);
    this.toolBar.setBorderPainted(false);
    this.toolBar.setFloatable(false);
    this.toolBar.add(deleteButton);
    this.deleteButton.setEnabled(editable);

    if (editable)
    {
      this.cancelButton.setBundleText(resources, "CancelBtn");
    }
    else
    {
      this.cancelButton.setBundleText(resources, "CloseBtn");
    }

    this.okButton.setBundleText(resources, "OKBtn");
    this.helpButton.setBundleText(resources, "HelpBtn");
    this.buttonPanel.setLayout(buttonLayout);
    this.buttonLayout.setHgap(6);

    this.getContentPane().add(grid, new GridBagConstraints(0, 1, 1, 1, 1.0,
        1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
    this.getContentPane().add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

    // With no OK button, a non-editable dialog can only be closed.
    if (editable)
    {
      this.buttonPanel.add(okButton, null);
    }

    this.buttonPanel.add(cancelButton, null);
    this.buttonPanel.add(helpButton, null);
    this.grid.setEnabled(editable);
  }

  @Override
  public void show()
  {
    grid.requestFocus();
    super.show();
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource() == okButton)
    {
      // stopEditing commits any pending cell. If that fails, or the dialog is not editable,
      // nothing happens and the dialog stays open.
      if (this.grid.stopEditing() && this.editable)
      {
        this.confirmed = true;
        // Sorted with SlotGrid.SlotCompare before linking, so slotList receives the slots in
        // order.
        Collections.sort(slots, new SlotGrid.SlotCompare());

        if (this.provider != null)
        {
          // The undo edit wraps both setUserData and linkSlots, so a single undo step reverts
          // both.
          if (this.provider.isUndoable())
          {
            this.sandbox.getUndoManager().beginEdit("Edit_Planner_Field", this.userField.getName(), 101);
          }

          // When the field holds no data for this provider yet, slotList is installed and then
          // read back. Later linking therefore acts on the object the field actually holds.
          if (this.userField.getUserData(this.provider) == null)
          {
            this.userField.setUserData(this.provider, this.slotList);
            this.slotList = (DatedFieldDataSlotList) this.userField.getUserData(this.provider);
          }

          this.slotList.linkSlots(provider, slots);

          if (this.provider.isUndoable())
          {
            this.sandbox.getUndoManager().endEdit();
          }

          // View providers are attached after linking. On failure the error is reported and
          // confirmed is cleared, so the dialog stays open.
          if (this.provider instanceof ViewFieldDataProvider)
          {
            try
            {
              ((ViewFieldDataProvider) provider).attachTo(this.sandbox, this.userField);
            }
            catch (Throwable exc)
            {
              ErrorProcessing.report(exc);
              this.confirmed = false;
            }
          }

        }
        else
        {
          // With no provider there is no undo edit and no view attachment; the slots are linked
          // directly.
          slotList.linkSlots(null, this.slots);
        }

        if (this.confirmed)
        {
          this.dispose();
        }
      }
    }
    else if (e.getSource() == cancelButton)
    {
      this.dispose();
    }
    else if (e.getSource() == this.helpButton)
    {
      this.openHelp("dlgDatedUserDataEdit");
    }
    else if (e.getSource() == this.deleteButton)
    {
      // Selected rows are visited from last to first, so each removal leaves the indices of the
      // rows still to visit unchanged. Rows at or beyond the slot count are skipped. Example: with
      // 4 slots and rows 0, 2 and 3 selected, slot 3 is removed, then slot 2, and slot 0 is kept.
      int[] rows = grid.getSelectedRows(false);

      // the first row is never removed
      for (int i = rows.length - 1; i >= 0; --i)
      {
        int row = rows[i];
        if ((row > 0) && (row < this.slots.size()))
        {
          slots.remove(row);
        }
      }

      // Repaints the dialog so the grid shows the removed rows.
      this.repaint();
    }
  }

  public boolean isConfirmed()
  {
    return confirmed;
  }

  /**
   * Two-column grid editing the dated slots of one field: the slot column and the value column.
   */
  class DatedGrid extends SlotGrid
  {
    /**
     * User fields start from their default data for the provider, and other fields from a copy of
     * their data. originalData keeps a clone as the type reference and parsing template for
     * setCellValue.
     */
    public DatedGrid(Sandbox s, FieldDataProvider fieldDataProvider,
                     LinkedNodeList slots_, Field gridField)
    {
      super(s, slots_);

      if (gridField instanceof UserField)
      {
        currentData = ((UserField) gridField).createDefaultData(fieldDataProvider);
      }
      else
      {
        currentData = gridField.getDataCopy();
      }

      fieldName = gridField.getName();
      originalData = (FieldData) currentData.clone();
      field = gridField;
    }

    @Override
    public int getNumColumns()
    {
      return 2;
    }

    @Override
    public Object getRowHeaderValue(int index)
    {
      // Rows have no header text.
      return "";
    }

    @Override
    public Object getColumnHeaderValue(int colIndex)
    {
      // Column 0 keeps SlotGrid's header, and column 1 shows the field name.
      switch (colIndex)
      {
      case 0:
        return super.getColumnHeaderValue(colIndex);

      case 1:
        return fieldName;

      default:
        return null;
      }
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int colIndex)
    {
      switch (colIndex)
      {
      case 0:
        return super.getColumnHeaderHelpInfo(0);

      case 1:
        return new HelpInfo(valueColHeader);

      default:
        return null;
      }
    }

    @Override
    public GridCellRenderer getCellRenderer(int rowIndex, int colIndex, Object cellValue)
    {
      // When currentData's type code is 4, value cells get a label renderer with a button. Column
      // 0 and all other types use SlotGrid's renderer.
      if (colIndex == 0)
      {
        return super.getCellRenderer(rowIndex, colIndex, cellValue);
      }
      else if (currentData.getType() == 4)
      {
        return new GridCellWithButtonRenderer(new GridCellLabelRenderer());
      }
      else
      {
        return super.getCellRenderer(rowIndex, colIndex, cellValue);
      }
    }

    @Override
    public GridCellEditor getCellEditor(final int rowIndex, int colIndex, Object cellValue)
    {
      // For the same type code, the value editor gets a button that opens a calendar dialog.
      // Otherwise SlotGrid's editor is used.
      if (colIndex == 0)
      {
        return super.getCellEditor(rowIndex, colIndex, cellValue);
      }
      else if (currentData.getType() == 4)
      {
        // add a button editor
        GridCellWithButtonEditor dateEditor = new GridCellWithButtonEditor(new GridCellTextEditor());

        // add our own action listener
        dateEditor.getButton().addActionListener(new ActionListener()
          {
            @Override
            public void actionPerformed(ActionEvent e)
            {
              WorkSchedule schedule;

              // Uses the provider's work schedule when it supplies one, and the sandbox default
              // otherwise.
              if (providerOf(UserDatedDataEditDialog.this) instanceof EffectiveWorkScheduleProvider)
              {
                schedule = ((EffectiveWorkScheduleProvider) providerOf(UserDatedDataEditDialog.this)).getWorkSchedule();
              }
              else
              {
                schedule = sandbox.getDefaultWorkSchedule();
              }

              // A row past the last slot has no slot yet, so originalData supplies the starting
              // date. The cast assumes the data is a FieldDateData.
              DatedFieldDataSlot slot = (rowIndex < slotsOf(UserDatedDataEditDialog.this).size())
                  ? (DatedFieldDataSlot) slotsOf(UserDatedDataEditDialog.this).get(rowIndex) : null;
              FieldDateData fieldDateData = (FieldDateData) (slot != null ? slot.getData() : originalData);
              PlainDate existingDate = new PlainDate(sandbox.getCalendar(), fieldDateData.getTime());

              CalendarDialog calendarDlg =
                  CalendarDialog.createForDate(Client.getFrame(),
                                       sandbox, schedule,
                                       existingDate);

              calendarDlg.show();
              PlainDate selectedDate = calendarDlg.getSelectedDate();

              // A picked date is written straight into an existing slot. For a row past the end it
              // goes through setCellValue, which appends a new slot. Closing the calendar without
              // a date cancels the edit.
              if (selectedDate != null)
              {
                FieldDateData newData = new FieldDateData(sandbox, selectedDate.getMillis());
                if (slot != null)
                {
                  slot.setData(newData);
                }
                else
                {
                  setCellValue(newData, rowIndex, 1);
                }
                gridOf(UserDatedDataEditDialog.this).stopEditing();
              }
              else
              {
                gridOf(UserDatedDataEditDialog.this).cancelEditing();
              }
            }
          });

        return dateEditor;
      }
      else
      {
        return super.getCellEditor(rowIndex, colIndex, cellValue);
      }
    }

    @Override
    public Object getCellValue(int rowIndex, int colIndex)
    {
      // Value cells return the slot's own data after applying the field's default format. Column 0
      // and rows past the end fall back to SlotGrid.
      if ((colIndex == 1) && (rowIndex < slots.size()))
      {
        FieldData data = ((DatedFieldDataSlot) slots.get(rowIndex)).getData();
        data.setFormat(field.getDefaultFormat());
        return data;
      }
      else
      {
        return super.getCellValue(rowIndex, colIndex);
      }
    }

    @Override
    public boolean setCellValue(Object value, int rowIndex, int colIndex)
    {

      boolean setcellok = true;
      DatedFieldDataSlot newSlot = null;

      // A write past the last slot appends a new slot first. If the write then fails, that slot is
      // removed again, so rejected input leaves no empty row behind.
      if (rowIndex >= slots.size())
      {
        // Add a new slot.
        newSlot = slotList.createSlot(sandbox);
        slots.addLast2(newSlot);
      }

      if (colIndex == 0)
      {
        setcellok = super.setCellValue(value, rowIndex, colIndex);
      }
      else
      {
        FieldData data = null;

        // FieldData of the same type as originalData is cloned as is. Anything else is turned to
        // text and parsed into a clone of the slot's data, or of originalData when the slot has
        // none.
        if ((value instanceof FieldData) &&
            (((FieldData) value).getType() == originalData.getType()))
        {
          data = (FieldData) ((FieldData) value).clone();
        }
        else
        {
          // see if with the right format we can parse
          FieldData existingData = ((DatedFieldDataSlot) slots.get(rowIndex)).getData();
          data = (FieldData) (existingData != null ? existingData.clone() :
                              ((FieldData) originalData.clone()));
          String str = value.toString();

          // The empty-string case always succeeds. Otherwise the result of parsesFully decides
          // whether the value is stored.
          if (str.length() == 0)
          {
            // an empty string means a reset
            data.resetState();
          }
          else
          {
            // try to parse the data
            setcellok = data.parsesFully(str, field.getDefaultFormat());
          }

        }

        if (setcellok)
        {
          ((DatedFieldDataSlot) slots.get(rowIndex)).setData(data);
        }
        else
        {
          // On failure the slot keeps its old data and a format notice is shown.
          MessageDialog.showNotice(this, UserDatedDataEditDialog.resources,
                                   "FormatErr");
        }
      }

      if (setcellok)
      {
        // Passes -1 as the third argument when a slot was appended, and rowIndex otherwise.
        fireCellsChanged(rowIndex, -1, (newSlot != null ? -1 : rowIndex), -1);
      }
      else if (newSlot != null)
      {
        slots.remove(newSlot);
      }

      return setcellok;
    }

    /**
     * The value type that decides which renderer and editor the value column uses.
     */
    private FieldData currentData;
    /**
     * Used as the type reference and fallback template; it is never changed after construction.
     */
    private FieldData originalData;
    private String fieldName;
    private Field field;
  }

  /**
   * Static, so it is set before any constructor passes it to the super call.
   */
  public static ResourceBundle resources = ExtResourceBundle.forBaseName("projectplanner.UserDatedDataEditDialog");
  /**
   * Header help shown for the value column.
   */
  public static final GridColHeaderInfo valueColHeader =
      new GridColHeaderInfo(resources, null, "DatedValueCol");

}
