/*
 * Shows a modal dialog for editing a fiscal time scale: its name, its base time scale, and a list
 * of fiscal slots. The slots appear in a two-column grid. The constructor builds a working slot
 * list with SlotGrid.copySlots, and the grid and both nested fill dialogs read and change that
 * list. The scale's name, base scale and slot list are written only when OK passes validation. On
 * OK the slots are sorted, each slot gets an end time equal to the next slot's start, and the
 * slots are put back into the scale. Callers check getFieldData afterwards to learn whether OK
 * committed the changes.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.SlotGrid;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FiscalSlot;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PlainDate;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/**
 * Modal editor whose result is reported through getFieldData; the read-only mode is chosen once in
 * the constructor.
 */
public class FiscalTimeScaleEditDialog extends ExtJDialog implements ActionListener
{
  /**
   * Public so the nested fill dialogs and the static header info can take their texts, titles and
   * default values from the same bundle.
   */
  static public ResourceBundle resourceBundle = 
    ExtResourceBundle.loadBundle("framework.FiscalTimeScaleEditDialog");

  /**
   * Header text and help for the label column (column 1) of the slot grid, built once from the
   * "Label" bundle entries.
   */
  private static final GridColHeaderInfo columnHeaderInfo = 
    new GridColHeaderInfo(resourceBundle, "Label");

  private Sandbox sandbox;
  /**
   * Used by the fill-dates dialog to parse its start and end fields and to preset them, and by the
   * fill-labels dialog to format slot dates.
   */
  public  FieldFormat dateFormat;
  private FiscalTimeScale timeScale;
  /**
   * Working slot list shared by the grid, the delete action, both fill dialogs and the OK handler;
   * grid row indexes point directly into it.
   */
  private LinkedNodeList slots;
  private SlotGrid slotGrid;
  /**
   * Set to true only after OK passes its name checks and the slots have been written back.
   */
  private boolean confirmed = false;

  private JPanel panel = new JPanel();
  private ExtJLabel nameLabel = new ExtJLabel();
  private PopupMenuTextField nameField = new PopupMenuTextField();
  public ExtJLabel timeScaleLabel = new ExtJLabel();
  public PopupMenuComboBox timeScaleCombo = new PopupMenuComboBox();
  public JPanel buttonPanel = new JPanel();
  public GridLayout buttonLayout = new GridLayout();
  public ExtJButton okButton = new ExtJButton();
  public ExtJButton cancelButton = new ExtJButton();
  public ExtJButton helpButton = new ExtJButton();
  private ExtJButton fillDatesButton = new ExtJButton();
  private ExtJButton fillLabelsButton = new ExtJButton();
  private ExtJToolBar toolBar = new ExtJToolBar();
  private ExtJButton deleteButton = new ExtJButton();

  /**
   * Slot grid with a second column that shows and edits each FiscalSlot's label; column 0 and all
   * rows past the end of the list are left to SlotGrid.
   */
  class FiscalSlotGrid extends SlotGrid
  {
    public boolean readOnly;

    public FiscalSlotGrid(Sandbox sandbox, LinkedNodeList slots)
    {
      super(sandbox, slots);
      setReadOnly(false);
    }

    public boolean isReadOnly()
    {
      return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
      this.readOnly = readOnly;
    }

    /**
     * Column 0 comes from SlotGrid and column 1 is the label column added here.
     */
    public int getNumColumns()
    {
      return 2;
    }
    
    /**
     * Only column 1 gets its header from this dialog's bundle; every other index is answered by
     * SlotGrid.
     */
    public Object getColumnHeaderValue(int columnIndex)
    {
      if (columnIndex == 1)
        return getColumnHeaderInfo().text;
      else
        return super.getColumnHeaderValue(columnIndex);
    }

    public HelpInfo getColumnHeaderHelpInfo(int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return super.getColumnHeaderHelpInfo(columnIndex);
          
        case 1:
          return new HelpInfo(getColumnHeaderInfo());
          
        default:
          return null;
      }
    }

    /**
     * Rows at or past slots.size(), such as an empty row below the last slot, fall through to
     * SlotGrid even for column 1.
     */
    public Object getCellValue(int rowIndex, int columnIndex)
    {
      if ((columnIndex == 1) && (rowIndex < this.slots.size()))
      {
        FiscalSlot slot = (FiscalSlot)this.slots.get(rowIndex);

        return slot.getLabel();
      }
      return super.getCellValue(rowIndex, columnIndex);
    }

    /**
     * Editing a row at or past slots.size() first appends a blank FiscalSlot so the edit has a
     * target. If the column-0 edit is then rejected, that slot is removed again so a failed entry
     * leaves no empty slot behind. For example, with 3 slots, an edit on row 3 appends slot index
     * 3, and a successful edit then reports a change range that starts at row 3.
     */
    public boolean setCellValue(Object value, int rowIndex, int columnIndex)
    {
      boolean result = true;
      FiscalSlot newSlot = null;

      if (rowIndex >= this.slots.size())
      {
         newSlot = new FiscalSlot();
         this.slots.addLast2(newSlot);
      }
      if (columnIndex == 0)
        result = super.setCellValue(value, rowIndex, columnIndex);
      else
      {
        FiscalSlot slot = (FiscalSlot)this.slots.get(rowIndex);

        // The label is stored as the value's string form; nothing is parsed.
        slot.setLabel(value.toString());
      }
      if (result)
      {
        // When a slot was appended, -1 is passed instead of rowIndex for the range end, so the
        // change is reported past the single edited row.
        fireCellsChanged(rowIndex, -1, (newSlot != null) ? -1 : rowIndex, -1);
      }
      else if (newSlot != null)
        this.slots.remove(newSlot);
      return result;
    }
    
    /**
     * Read-only mode blocks every cell. On rows beyond the list only column 0 is editable, so a
     * new row can only be started from column 0 and not from its label.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      if (isReadOnly())
        return false;
      if ((rowIndex >= this.slots.size()) && (columnIndex > 0))
        return false;
      return true;
    }
  };

  /**
   * Construct the dialog
   */
  public FiscalTimeScaleEditDialog(Sandbox sandbox,
                                   FiscalTimeScale timeScale,
                                   boolean readOnly)
  {
    // Modal dialog on the client's main frame, titled from the bundle's Edit_Fiscal_Calendar
    // entry.
    super(Client.getMainFrame(), resourceBundle, "Edit_Fiscal_Calendar",
          true);
    this.sandbox = sandbox;
    this.timeScale = timeScale;
    // Date format shared with the nested dialogs through the public field.
    this.dateFormat = new FieldDateData.StyleDateFormat(
      3, 3, true);

    // Fills the combo with every entry that TimeScale.iterator(false) yields, in iteration order.
    Vector timeScaleList = new Vector(5, 2);
    ExtIterator i = TimeScale.iterator(false);

    i.toFirst();
    while (i.hasNext())
    {
      timeScaleList.addElement(i.current());
      i.next();
    }

    // Working list that the grid edits; the scale's own slot list is refilled from it only on OK.
    slots = SlotGrid.copySlots(timeScale.slotIterator());
    slotGrid = new FiscalSlotGrid(sandbox, slots);
      slotGrid.setVisibleRowCount(10);
      slotGrid.setVisibleColumnCount(2);
      // Column 1 is the label column.
      slotGrid.getColumnWidths().setWidth(1, 124);

    nameField.setText(timeScale.getName());
    timeScaleCombo.setModel(
      new DefaultComboBoxModel(timeScaleList));

    // The OK handler reads the selection back and casts it to TimeScale for setBaseScale.
    timeScaleCombo.setSelectedItem(timeScale.getUnitList());

    // If building the components fails, the error is reported and the dialog is still packed and
    // shown with whatever was built.
    try
    {
      initComponents();
    }
    catch (Exception e)
    {
      ErrorProcessing.handleError(
        e, "Initialization error in FiscalTimeScaleEditDialog");
    }
    pack();

    // Listeners are added after initComponents and pack, once the buttons have their actions
    // installed.
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);
    fillDatesButton.addActionListener(this);
    fillLabelsButton.addActionListener(this);
    deleteButton.addActionListener(this);

    // In read-only mode the title changes to Inspect, OK is hidden, and Cancel becomes Close and
    // the default button. Every input and the grid are disabled, so the dialog can only be closed.
    if (readOnly)
    {
      setBundleTitle(resourceBundle, "Inspect_Fiscal_Calendar");
      okButton.setVisible(false);
      cancelButton.setBundleText(resourceBundle, "Close");
      nameField.setEnabled(false);
      timeScaleCombo.setEnabled(false);
      fillDatesButton.setEnabled(false);
      fillLabelsButton.setEnabled(false);
      deleteButton.setEnabled(false);
      ((FiscalSlotGrid)slotGrid).setReadOnly(true);
      getRootPane().setDefaultButton(cancelButton);
    }
  }

  /**
   * Lays out the grid-bag rows: 0 for the name, 1 for the time scale, 2 for the toolbar, 3 for the
   * slot grid and 4 for the buttons. Only the grid has both weights at 1.0, so it takes up the
   * extra space when the dialog is resized.
   */
  private void initComponents() throws Exception
  {
    nameField.setName("tfName");
    timeScaleCombo.setName("cbTimeScale");

    toolBar.setOpaque(true);
    toolBar.setRequestFocusEnabled(false);
    toolBar.setBorderPainted(false);
    toolBar.setMargin(new Insets(0,0,0,0));
    toolBar.setFloatable(false);

    getContentPane().add(panel, BorderLayout.CENTER);
    panel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
    panel.setLayout(new ExtGridBagLayout());
    nameLabel.setBundleText(resourceBundle, "Name_");
    nameLabel.setLabelFor(nameField);
    timeScaleLabel.setBundleText(resourceBundle, "TimeScale_");
    timeScaleLabel.setLabelFor(timeScaleCombo);
    buttonPanel.setLayout(buttonLayout);
    okButton.setBundleText(resourceBundle, "OK");
    cancelButton.setBundleText(resourceBundle, "Cancel");
    helpButton.setBundleText(resourceBundle, "Help");
    buttonLayout.setHgap(5);

    // Each toolbar button gets its text, primary text and icon from an ExtAction built from bundle
    // keys.
    ExtAction fillDatesAction = new ExtAction(
      resourceBundle,
      "Fill_dates_",
      null,
      ImageUtil.loadMenuIcon("calendarmini.png"));
      fillDatesAction.setPrimaryText("tbactionFillDates");
      fillDatesAction.setKeepFocus(true);
      fillDatesButton.installAction(fillDatesAction);

    ExtAction fillLabelsAction = new ExtAction(
      resourceBundle,
      "Fill_labels_",
      null,
      ImageUtil.loadMenuIcon("multipage.png"));
      fillLabelsAction.setPrimaryText("tbactionFillLabels");
      fillLabelsAction.setKeepFocus(true);
      fillLabelsButton.installAction(fillLabelsAction);

    ExtAction deleteAction = new ExtAction(
      resourceBundle,
      "Delete",
      null,
      ImageUtil.loadMenuIcon("delete.png"));
      deleteAction.setPrimaryText("tbactionDeleteRowDialog");
      deleteAction.setKeepFocus(true);
      deleteButton.installAction(deleteAction);
    
    fillDatesButton.setOpaque(false);
    fillLabelsButton.setOpaque(false);
    deleteButton.setOpaque(false);
    
    // OK is the default button; the read-only branch of the constructor replaces it with Cancel
    // afterwards.
    getRootPane().setDefaultButton(okButton);

    panel.add(nameField,
      new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
    panel.add(timeScaleLabel,
      new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6), 0, 0));
    panel.add(buttonPanel,
      new GridBagConstraints(0, 4, 3, 1, 1.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);

    panel.add(toolBar,
      new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(6,6,0,6), 0, 0));
    toolBar.add(fillDatesButton, null);
    toolBar.add(fillLabelsButton, null);
    toolBar.addSeparator();
    toolBar.add(deleteButton, null);
    
    panel.add(nameLabel,
      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
    panel.add(slotGrid,
      new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.BOTH, new Insets(6,6,6,6), 0, 0));
    panel.add(timeScaleCombo,
      new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
        GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
  }

  /**
   * Perform action
   */
  public void actionPerformed(ActionEvent e)
  {
    // Dispatches on the event source; each button registered in the constructor has its own
    // branch.
    if (e.getSource() == okButton)
    {
      // stopEditing commits any open cell edit first. If it returns false, OK does nothing and the
      // dialog stays open.
      if (slotGrid.stopEditing())
      {
        // The name is trimmed before the checks, so a name made only of spaces counts as blank.
        String newName = nameField.getText().trim();

        if (newName.length() == 0)
        {
          MessageDialog.showError(
            resourceBundle, "BlankNameMsg");
            
          return;
        }

        // A non-null match from the scale collection blocks the save with the uniqueness error;
        // the current scale is passed along with the name.
        if (sandbox.getFiscalTimeScales().findByName(newName, 
          timeScale) != null)
        {
          MessageDialog.showError(
            resourceBundle, "UniqueNameError");
            
          return;
        }

        timeScale.setName(newName);
        timeScale.setBaseScale((TimeScale)
          timeScaleCombo.getSelectedItem());

        FiscalSlot slot;
        // The scale's slot list is flushed and then refilled from the sorted working list.
        ExtListIterator li = timeScale.slotListIterator();
        li.flush();
        Collections.sort(slots, new SlotGrid.SlotCompare());
        ExtIterator iterator = slots.detachedIterator();
        // -1 marks that no later slot has been seen yet.
        long start = -1;

        // Walk backwards so each slot ends where the following one starts
        iterator.toLast();
        while (iterator.hasPrevious())
        {
          slot = (FiscalSlot)iterator.previous();
          // For slots starting at 100, 200 and 300, the walk sets 300→300 (the last slot gets a
          // zero-length end), then 200→300, then 100→200. Each slot is inserted into the scale as
          // it is visited, from last to first.
          if (start == -1)
            start = slot.getStartTime();
          slot.setEndTime(start);
          start = slot.getStartTime();
          li.insertItem(slot);
        }
        // The flag is set before dispose so getFieldData reports true once the modal dialog
        // returns.
        confirmed = true;
        dispose();
        return;
      }
    }
    else if (e.getSource() == cancelButton)
    {
      dispose();
    }
    else if (e.getSource() == helpButton)
    {
      openHelp("dlgEditFiscalCalendars");
    }
    else if (e.getSource() == fillDatesButton)
    {
      // Both fill dialogs are modal and write straight into the working slot list.
      new FiscalFillDatesDialog().show();
    }
    else if (e.getSource() == fillLabelsButton)
    {
      new FiscalFillLabelsDialog().show();
    }
    else if (e.getSource() == deleteButton)
    {
      // The selection is walked from its last entry. For an ascending selection such as {1, 3},
      // row 3 is removed first so row 1 keeps its index. Selected rows at or beyond the list size,
      // such as the empty row, are skipped.
      int[] selection = slotGrid.getSelectedRows(false);
      int i;

      for (i = selection.length - 1; i >= 0; i--)
      {
        int row = selection[i];
        
        if (row < slots.size())
          slots.remove(row);
      }
      // Repaint so the grid shows the shortened list.
      repaint();
    }
  }

  /**
   * @return true if the dialog was closed with OK
   */  
  public boolean getFieldData()
  {
    return confirmed;
  }
  
  /**
   * Shared header info for the label column, used by FiscalSlotGrid for its header text and help.
   */
  public static GridColHeaderInfo getColumnHeaderInfo()
  {
    return columnHeaderInfo;
  }

  /**
   * Static accessors that the inner dialogs call with FiscalTimeScaleEditDialog.this to reach the
   * outer dialog's sandbox, slot list and grid.
   */
  public static Sandbox getSandbox(FiscalTimeScaleEditDialog obj)
  {
    return obj.sandbox;
  }

  public static LinkedNodeList getSlots(FiscalTimeScaleEditDialog obj)
  {
    return obj.slots;
  }

  public static SlotGrid getSlotGrid(FiscalTimeScaleEditDialog obj)
  {
    return obj.slotGrid;
  }

  /**
   * Replaces the whole working slot list with slots generated from a start date and a repeating
   * pattern of durations. Generation stops at an end date or after a slot count, whichever the
   * radio buttons select.
   */
  public class FiscalFillDatesDialog extends ExtJDialog implements ActionListener
  {
    private JPanel contentPanel = new JPanel();
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton okButton = new ExtJButton(resourceBundle, "OK1");
    private ExtJButton cancelButton = new ExtJButton(resourceBundle, "Cancel1");
    private ExtJButton helpButton = new ExtJButton(resourceBundle, "Help");
    private GridLayout buttonLayout = new GridLayout();
    private ExtJLabel startLabel = new ExtJLabel();
    private PopupMenuTextField startDateField = new PopupMenuTextField();
    private ExtJButton startCalendarButton = new ExtJButton();
    private ExtJTitledPanel repeatPanel = new ExtJTitledPanel();
    private ExtJTitledPanel untilPanel = new ExtJTitledPanel();
    private ExtGridBagLayout repeatLayout = new ExtGridBagLayout();
    private ExtJLabel patternLabel = new ExtJLabel();
    /**
     * The default pattern text comes from the bundle.
     */
    private PopupMenuTextField patternField =
      new PopupMenuTextField(resourceBundle.getString("4w_4w_5w"));
    private ExtJRadioButton endDateRadio = new ExtJRadioButton();
    private PopupMenuTextField endDateField = new PopupMenuTextField();
    private ExtJButton endCalendarButton = new ExtJButton();
    private ExtJRadioButton createdRadio = new ExtJRadioButton();
    /**
     * Default slot count of 12 for the Created option.
     */
    private PopupMenuTextField createCountField = new PopupMenuTextField("12 ");
    private ExtJLabel datesLabel = new ExtJLabel();
    private ExtGridBagLayout untilLayout = new ExtGridBagLayout();
    private ButtonGroup radioGroup = new ButtonGroup();

    public FiscalFillDatesDialog()
    {
      super(Client.getMainFrame(), resourceBundle, "Fill_Dates",
        true);

      // Presets the fields to month 0 and month 11 of the year that a fresh PlainDate holds in the
      // sandbox time zone, each truncated to the month's start and formatted with the outer
      // dialog's date format.
      TimeZone timeZone = getSandbox(FiscalTimeScaleEditDialog.this).getTimeZone();
      PlainDate startCal = new PlainDate(timeZone);
      PlainDate endCal = new PlainDate(timeZone);

      startCal.setMonth(0);
      startCal.truncateToMonth();
      endCal.setMonth(11);
      endCal.truncateToMonth();

      String start = FieldDateData.formatDate(
        timeZone, startCal.getTimeInMillis(), FiscalTimeScaleEditDialog.this.dateFormat);
      String end = FieldDateData.formatDate(
        timeZone, endCal.getTimeInMillis(), FiscalTimeScaleEditDialog.this.dateFormat);

      startDateField.setText(start);
      endDateField.setText(end);

      // Layout errors are ignored here, unlike in the outer dialog.
      try
      {
        initDatesComponents();
      }
      catch (Exception e)
      {
      }
      pack();

      // The count bound is the default; updateEnabledState then enables only the fields that go
      // with it.
      createdRadio.setSelected(true);
      updateEnabledState();

      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);
      startCalendarButton.addActionListener(this);
      endCalendarButton.addActionListener(this);
      createdRadio.addActionListener(this);
      endDateRadio.addActionListener(this);
    }

    // Fields initialization
    private void initDatesComponents() throws Exception
    {
      startDateField.setName("tfStartDate");
      startCalendarButton.setNameFromBundle(resourceBundle, "bStartDateCal");
      endDateField.bindResource(resourceBundle, "tfEndDate");
      endCalendarButton.setNameFromBundle(resourceBundle, "bEndDateCal");
      createCountField.bindResource(resourceBundle, "tfCreate");

      getContentPane().add(contentPanel, BorderLayout.CENTER);
      contentPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
      contentPanel.setLayout(contentLayout);
      buttonPanel.setLayout(buttonLayout);
      buttonLayout.setColumns(2);
      buttonLayout.setHgap(12);
      startLabel.setBundleText(resourceBundle, "Start_date_");
      startLabel.setLabelFor(startDateField);
      startDateField.setResourceKey("fldFiscalPeriods.dlgFillDates.StartDate");
      startCalendarButton.setMargin(new Insets(0, 0, 0, 0));
      startCalendarButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      repeatPanel.setCompoundTitle(resourceBundle, "Repeat");
      repeatPanel.setLayout(repeatLayout);
      untilPanel.setCompoundTitle(resourceBundle, "Until");
      untilPanel.setLayout(untilLayout);
      patternLabel.setBundleText(resourceBundle, "Pattern_");
      patternLabel.labelComponent(patternField, "tfPattern");
      patternField.setResourceKey("fldFiscalPeriods.dlgFillDates.Pattern");
      endDateRadio.bindBundle(resourceBundle, "End_date_");
      endCalendarButton.setMargin(new Insets(0, 0, 0, 0));
      endCalendarButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
      endDateField.setResourceKey("fldFiscalPeriods.dlgFillDates.EndDate");
      createdRadio.bindBundle(resourceBundle, "Created");
      datesLabel.setBundleText(resourceBundle, "dates");
      // The group makes the end-date and count options mutually exclusive.
      radioGroup.add(endDateRadio);
      radioGroup.add(createdRadio);

      getRootPane().setDefaultButton(okButton);
      contentPanel.add(buttonPanel,
        new GridBagConstraints(0, 4, 3, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);
      contentPanel.add(startLabel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(startDateField,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,0), 0, 0));
      contentPanel.add(startCalendarButton,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(6,0,6,6), 0, 0));
      contentPanel.add(repeatPanel,
        new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      repeatPanel.add(patternLabel,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      repeatPanel.add(patternField,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(untilPanel,
        new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      untilPanel.add(endDateRadio,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      untilPanel.add(endDateField,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,0), 0, 0));
      untilPanel.add(endCalendarButton,
        new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(6,0,6,6), 0, 0));
      untilPanel.add(createdRadio,
        new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      untilPanel.add(createCountField,
        new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      untilPanel.add(datesLabel,
        new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
    }

    /**
     * Utility method for enabling the fields
     */      
    private void updateEnabledState()
    {
      // The end-date field and its calendar button are enabled only for the end-date option, and
      // the count field only for the Created option.
      boolean enabled = endDateRadio.isSelected();

      endDateField.setEnabled(enabled);
      endCalendarButton.setEnabled(enabled);

      enabled = createdRadio.isSelected();
      createCountField.setEnabled(enabled);
    }

    /**
     * Perform action
     */
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == okButton)
      {
        // Each input is validated in turn, and the first failure shows its error and returns with
        // the slot list untouched.
        FieldDateData startData = new FieldDateData(
          getSandbox(FiscalTimeScaleEditDialog.this));

        if (!startData.parsesFully (
          startDateField.getText(), FiscalTimeScaleEditDialog.this.dateFormat))
        {
          MessageDialog.showError(resourceBundle, "Bad_start_date");
            
          return;
        }

        long startMillis = startData.getLongValue();

        // The pattern is parsed as a list of durations; an empty list is rejected just like
        // unparsable text.
        FieldListData patternData = new FieldListData(
          getSandbox(FiscalTimeScaleEditDialog.this), new FieldDurationData(getSandbox(FiscalTimeScaleEditDialog.this)));

        if (!patternData.parsesFully(patternField.getText(), null) ||
            (patternData.getCount() == 0))
        {
          MessageDialog.showError(resourceBundle, "Bad_pattern_data");
            
          return;
        }

        // Parallel lists hold one time scale and one tick count per pattern entry. The count is
        // the entry's duration divided by its scale's tick length and truncated, so a duration of
        // 3.5 tick lengths gives 3.
        ArrayList scales = new ArrayList();
        ArrayList counts = new ArrayList();
        ExtIterator i = patternData.valueIterator();

        i.toFirst();
        while (i.hasNext())
        {
          FieldDurationData durationData = (FieldDurationData)i.next();

          scales.add(durationData.getTimeScale2());
          counts.add(
            new Integer((int)(
              durationData.getDuration() /
              durationData.getTimeScale2().getTickLength())));
        }

        // MAX_VALUE sentinels leave the bound that was not chosen effectively unlimited.
        long endMillis = Long.MAX_VALUE;
        int createCount = Integer.MAX_VALUE;

        if (endDateRadio.isSelected())
        {
          if (!startData.parsesFully (
            endDateField.getText(), FiscalTimeScaleEditDialog.this.dateFormat))
          {
            MessageDialog.showError(resourceBundle, "Bad_end_date");
              
            return;
          }
          // startData is reused to parse the end date; the start value was already saved in
          // startMillis, so overwriting it does no harm.
          endMillis = startData.getLongValue();
        }
        else
        {
          FieldIntegerData createData = new FieldIntegerData(
            getSandbox(FiscalTimeScaleEditDialog.this));

          if (!createData.parsesFully (
            createCountField.getText(), null))
          {
            MessageDialog.showError(resourceBundle, "Bad_create_count");
              
            return;
          }

          createCount = createData.getIntValue();
        }
        // The list is cleared only after every input has parsed.
        slots.clear();

        // Generate new slots according to pattern until create date bound
        int patternsMade = 0;
        int scaleIndex = 0;
        long cycleStart = startMillis;

        // Each pass makes one slot, so createCount limits slots and not pattern cycles. With
        // counts {4, 5}, the first slot runs 4 ceilTime steps on the first scale, the next starts
        // at that end and runs 5 steps on the second scale, and then the pattern repeats.
        while (patternsMade < createCount)
        {
          TimeScale scale = (TimeScale)scales.get(scaleIndex);
          Integer count = (Integer)counts.get(scaleIndex);
          long endTime = startMillis;
          int k;

          // ceilTime is called count times, each call starting from the previous result in the
          // sandbox time zone.
          for (k=0; k<count.intValue(); k++)
            endTime = scale.ceilTime(getSandbox(FiscalTimeScaleEditDialog.this).getTimeZone(), endTime);

          FiscalSlot slot = new FiscalSlot(startMillis, endTime, "");
          slots.add(slot);
          patternsMade++;
          // The date bound is tested after the slot is added, so the last slot generated is the
          // first one starting at or after the end date. Under the count option endMillis stays at
          // MAX_VALUE, so this never stops the loop.
          if (startMillis >= endMillis)
            break;
          scaleIndex++;
          if (scaleIndex == scales.size())
          {
            scaleIndex = 0;
            // With the date bound chosen, stop once a whole pattern cycle no longer moves the start
            // forward.
            if (endDateRadio.isSelected() && (endTime == cycleStart))
              break;
            // Records where the next cycle begins so that the following wrap can compare against
            // it.
            cycleStart = endTime;
          }
          // Slots are contiguous: each one starts where the previous one ended.
          startMillis = endTime;
        }
        // The modal dialog closes first, then the outer grid is repainted to show the new list.
        dispose();
        getSlotGrid(FiscalTimeScaleEditDialog.this).repaint();
      }
      else if (e.getSource() == cancelButton)
      {
        dispose();
      }
      else if (e.getSource() == helpButton)
      {
        openHelp("dlgFillDates");
      }
      else if (e.getSource() == startCalendarButton)
      {
        // Opens a calendar seeded with the field's current text; only a non-null chosen date
        // replaces the text.
        CalendarDialog calendarDialog = CalendarDialog.showFromText(
          this,
          getSandbox(FiscalTimeScaleEditDialog.this),
          getSandbox(FiscalTimeScaleEditDialog.this).getDefaultCalendar(),
          startDateField.getText());

        calendarDialog.show();

        String formattedDate = calendarDialog.getFormattedDate();

        if (formattedDate != null)
          startDateField.setText(formattedDate);
      }
      else if (e.getSource() == endCalendarButton)
      {
        CalendarDialog calendarDialog = CalendarDialog.showFromText(
          this,
          getSandbox(FiscalTimeScaleEditDialog.this),
          getSandbox(FiscalTimeScaleEditDialog.this).getDefaultCalendar(),
          endDateField.getText());

        calendarDialog.show();

        String formattedDate = calendarDialog.getFormattedDate();

        if (formattedDate != null)
          endDateField.setText(formattedDate);
      }
      else if (e.getSource() == endDateRadio)
      {
        // Either radio button only switches which bound fields are enabled.
        updateEnabledState();
      }
      else if (e.getSource() == createdRadio)
      {
        updateEnabledState();
      }
    }
  }

  /**
   * Rewrites the labels of the working slots in list order as prefix + generated part + suffix,
   * using the radio button to choose what the generated part is.
   */
  public class FiscalFillLabelsDialog extends ExtJDialog implements ActionListener
  {
    public ExtJButton okButton = new ExtJButton(resourceBundle, "OK2");
    public ExtJButton cancelButton = new ExtJButton(resourceBundle, "Cancel2");
    public ExtJButton helpButton = new ExtJButton(resourceBundle, "Help");
    private JPanel contentPanel = new JPanel();
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    private ExtJRadioButton matchCorrespondingRadio = new ExtJRadioButton();
    private ExtJRadioButton matchNextRadio = new ExtJRadioButton();
    private ExtJRadioButton numberRadio = new ExtJRadioButton();
    private ExtJLabel prefixLabel = new ExtJLabel();
    private PopupMenuTextField prefixField = new PopupMenuTextField();
    private ExtJLabel suffixLabel = new ExtJLabel();
    private PopupMenuTextField suffixField = new PopupMenuTextField();
    private JPanel buttonPanel = new JPanel();
    private GridLayout buttonLayout = new GridLayout();
    private ButtonGroup radioGroup = new ButtonGroup();

    public FiscalFillLabelsDialog()
    {
      super(Client.getMainFrame(), resourceBundle, "Fill_Labels",
        true);
      try
      {
        initLabelsComponents();
      }
      catch (Exception e)
      {
      }
      pack();

      // Numbering is the default labelling option.
      numberRadio.setSelected(true);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      helpButton.addActionListener(this);
    }

    // Fields initialization
    private void initLabelsComponents() throws Exception
    {
      prefixField.setName("tfPrefix");
      suffixField.setName("tfSuffix");

      getContentPane().add(contentPanel, BorderLayout.CENTER);
      contentPanel.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));
      contentPanel.setLayout(contentLayout);
      matchCorrespondingRadio.bindBundle(
        resourceBundle, "Make_label_matches_corresponding");
      matchNextRadio.bindBundle(
        resourceBundle, "Make_label_matches_next_date");
      numberRadio.bindBundle(resourceBundle, "Number_the_dates");
      radioGroup.add(matchCorrespondingRadio);
      radioGroup.add(matchNextRadio);
      radioGroup.add(numberRadio);
      prefixLabel.setBundleText(resourceBundle, "Label_prefix_");
      prefixLabel.setLabelFor(prefixField);
      suffixLabel.setBundleText(resourceBundle, "Label_suffix_");
      suffixLabel.setLabelFor(suffixField);
      buttonPanel.setLayout(buttonLayout);
      buttonLayout.setColumns(2);
      buttonLayout.setHgap(12);

      getRootPane().setDefaultButton(okButton);
      // Grid-bag rows: 0 to 2 for the three options, 3 for the prefix, 4 for the suffix and 5 for
      // the buttons.
      contentPanel.add(prefixLabel,
        new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(prefixField,
        new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(suffixLabel,
        new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
      contentPanel.add(suffixField,
        new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(numberRadio,
        new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(buttonPanel,
        new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST,
          GridBagConstraints.NONE, new Insets(6,6,6,6), 0, 0));
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(helpButton, null);
      contentPanel.add(matchCorrespondingRadio,
        new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
      contentPanel.add(matchNextRadio,
        new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.HORIZONTAL, new Insets(6,6,6,6), 0, 0));
    }

    /**
     * Perform action
     */
    public void actionPerformed(ActionEvent e)
    {
      if (e.getSource() == okButton)
      {
        // Numbering starts at 1 and rises by one for every slot visited.
        int numbering = 1;
        FiscalSlot previousSlot = null;
        ExtIterator i = getSlots(FiscalTimeScaleEditDialog.this).nodeIterator();
        i.toFirst();
        while (i.hasNext())
        {
          FiscalSlot slot = (FiscalSlot)i.next();
          String suffix = null;

          // Corresponding: each slot is labelled with its own start date.
          if (matchCorrespondingRadio.isSelected())
          {
            suffix = FieldDateData.formatDate(
              getSandbox(FiscalTimeScaleEditDialog.this).getTimeZone(), slot.getStartTime(),
              dateFormat);
          }
          else if (matchNextRadio.isSelected())
          {
            // Next date: each slot is labelled with the following slot's start date, written into
            // previousSlot when the next slot is visited. For slots A, B and C, A gets B's date
            // and B gets C's date, while C keeps its old label. suffix is reset so that the
            // current slot is not relabelled in this pass.
            if (previousSlot != null)
            {
              suffix = FieldDateData.formatDate(
                getSandbox(FiscalTimeScaleEditDialog.this).getTimeZone(), slot.getStartTime(),
                dateFormat);

              if (suffix != null)
                previousSlot.setLabel(
                  prefixField.getText() + suffix + suffixField.getText());
            }
            suffix = null;
          }
          else if (numberRadio.isSelected())
          {
            // Numbering gives labels 1, 2, 3 and so on in list order.
            suffix = Integer.toString(numbering);
            numbering++;
          }
          // A slot is relabelled only when its option produced a part, and the prefix and suffix
          // fields are read fresh for each slot.
          if (suffix != null)
            slot.setLabel(
              prefixField.getText() + suffix + suffixField.getText());
          previousSlot = slot;
        }
        // The modal dialog closes, then the outer grid is repainted so the new labels show.
        dispose();
        getSlotGrid(FiscalTimeScaleEditDialog.this).repaint();
      }
      else if (e.getSource() == cancelButton)
      {
        dispose();
      }
      else if (e.getSource() == helpButton)
      {
        openHelp("dlgFillLabels");
      }
    }
  }

}
