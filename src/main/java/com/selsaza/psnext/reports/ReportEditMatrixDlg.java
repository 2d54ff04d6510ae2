/*
 * Edits the settings of a report matrix block in a tabbed dialog: the loop-on source, the row and
 * column value and sort fields, a grid of conditional cell styles, totals, filters, layout,
 * header, time span and, for locked components, extras. All edits go to workParams, a copy of the
 * caller's params, so Cancel discards them. apply() checks the row and column choices, then within
 * one undo step copies workParams into params and overrides totals, filter, level and time
 * settings from the controls, rolling back on bad input. Setup builds the content, filter and time
 * tabs, then loads saved values; the initialized flag holds back formula prompts during that
 * loading.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.HeaderEditPlugin;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellLabelRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextArea;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Besides being the dialog, it is the StyleToolBar's action provider, so the toolbar's insert,
 * move and delete buttons land in insertRowBefore, moveRowUp, moveRowDown and deleteRow below. It
 * is also the ApplyActionProvider, and it passes itself to each ReportEditCellDlg it opens.
 */
public class ReportEditMatrixDlg extends ExtJDialog
   implements StyleToolBar.ActionProvider, ApplyActionProvider
{
   /**
    * Public and static because the static nested classes ValueSetValue and Mimic, and the CCGrid
    * inner class, also read their captions from it.
    */
   public static ResourceBundle resourceBundle = ExtResourceBundle.loadBundle("reports.ReportEditMatrixDlg");
   /**
    * Header captions for the two CCGrid columns, condition first and display second. The grid's
    * getNumColumns returns 2, so the length of this array and that count must change together.
    */
   private static final GridColHeaderInfo[] columnHeaders = new GridColHeaderInfo[2];
   /**
    * Becomes true the first time apply finishes without errors and is never set back, so a caller
    * sees true even if a later Apply in the same session failed.
    */
   public boolean applied = false;
   /**
    * Source of the field lists, view loop-ons, calendars and date format. It is also cast to
    * FieldSandbox wherever expression text is needed.
    */
   private Sandbox sandbox;
   /**
    * Working copy built in initialize. Every control, cell dialog and the condition grid read and
    * write this object, and params sees the result only through copyFrom in apply.
    */
   private ReportMatrix.MatrixParams workParams = null;
   /**
    * The caller's block settings. They are read while the tabs are built and written only by
    * apply, after saveUndoState.
    */
   private ReportMatrix.MatrixParams params = null;
   /**
    * Field list of the loop-on source currently selected. It is null when the loop-on combo has no
    * selection, and in that case the filter and hierarchy controls are disabled.
    */
   private FieldListProvider loopProvider = null;
   /**
    * The report element being edited. Its report supplies the field lists, undo manager and set
    * criteria, and it is refreshed after a successful Apply.
    */
   private ReportComponent component;
   /**
    * Grid whose rows are workParams.conditionalStyles. It is created in getFieldData before
    * refreshLoopOn runs, because that method clears its selection.
    */
   private CCGrid conditionGrid;
   /**
    * In these two-element arrays index 0 is the column value field and index 1 its sort order. The
    * row arrays below use the same layout.
    */
   private ExtJLabel[] columnLabels = { new ExtJLabel(), new ExtJLabel() };
   private ExtJComboBox[] columnCombos = { new ExtJComboBox(), new ExtJComboBox() };
   private ExtJLabel[] rowLabels = { new ExtJLabel(), new ExtJLabel() };
   private ExtJComboBox[] rowCombos = { new ExtJComboBox(), new ExtJComboBox() };
   /**
    * Besides being a button, its caption is what apply compares with the event's action command
    * when it decides whether to refresh the component.
    */
   private ExtJButton applyButton = new ExtJButton();
   private FormatInfoPanel formatPanel = new FormatInfoPanel(3);
   private HeaderEditPlugin headerPlugin;
   private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
   private JPanel contentPanel = new JPanel();
   private JPanel filterPanel = new JPanel();
   private JPanel timePanel = new JPanel();
   /**
    * Created only when the component is locked. A null extendPanel is how apply knows there are no
    * extras to apply.
    */
   private JPanel extrasPanel = null;
   private ExtendPanel extendPanel = null;
   public MasterReport masterReport;
   public boolean initialized = false;
   /**
    * Lists the standard top-level loop types followed by the sandbox's view field lists. Changing
    * the selection runs refreshLoopOn.
    */
   public PopupMenuComboBox loopOnCombo = new PopupMenuComboBox();
   public ExtJCheckBox totalsRowCheck = new ExtJCheckBox(resourceBundle, "Show_totals_row_using_the");
   public ExtJTextField totalsRowText = new ExtJTextField();
   public ExtJCheckBox totalsRowCustomCheck = new ExtJCheckBox(resourceBundle, "with_a_custom_display");
   /**
    * Holds the row total caption while totalsRowCheck is off, because syncTotalsRow blanks the
    * text field then and refills it from here when the box is ticked again. totalsColBuffer does
    * the same for the column caption.
    */
   public StringBuffer totalsRowBuffer = new StringBuffer();
   public ExtJCheckBox totalsColCheck = new ExtJCheckBox(resourceBundle, "Show_totals_column_using_the");
   public ExtJTextField totalsColText = new ExtJTextField();
   public ExtJCheckBox totalsColCustomCheck = new ExtJCheckBox(resourceBundle, "with_a_custom_display");
   public StringBuffer totalsColBuffer = new StringBuffer();
   public ExtJCheckBox cornerTotalsCheck = new ExtJCheckBox(resourceBundle, "Include_the_complete_totals");
   public ExtJCheckBox cornerCustomCheck = new ExtJCheckBox(resourceBundle, "with_a_custom_display");
   private ExtJButton totalsRowButton = new ExtJButton();
   private ExtJButton totalsColButton = new ExtJButton();
   private ExtJButton cornerButton = new ExtJButton();
   public ExtJCheckBox emptyOverrideCheck = new ExtJCheckBox(resourceBundle, "Override_empty_cells_with");
   /**
    * Provider id of the loop-on source in use. refreshLoopOn compares the old and new values to
    * decide whether cells and totals must be reset, and the cell editors stamp this id onto each
    * cell before opening.
    */
   public int loopOnId;
   public ExtJCheckBox formulaCheck = new ExtJCheckBox();
   private ExtJCheckBox implicitCheck = new ExtJCheckBox();
   public ExtJCheckBox filterCheck = new ExtJCheckBox();
   public JScrollPane formulaScroll = new JScrollPane();
   public ExtJComboBox filterCombo = new ExtJComboBox();
   public JTextArea formulaArea = new JTextArea();
   public ExtJButton editFormulaButton = new ExtJButton();
   public ExtJLabel endLevelLabel = new ExtJLabel();
   public ExtJTextField startLevelText = new ExtJTextField();
   public ExtJLabel startLevelLabel = new ExtJLabel();
   public ExtJTextField endLevelText = new ExtJTextField();
   public ExtJCheckBox hierarchyFilterCheck = new ExtJCheckBox();
   /**
    * Index 0 means no hierarchy filter, and onHierarchyComboChanged clears the check box for it.
    * Index 3 enables the start and end level fields.
    */
   public ExtJComboBox hierarchyCombo = new ExtJComboBox(FieldIteratorProvider.levelNames);
   public ExtGridBagLayout filterLayout = new ExtGridBagLayout();
   public GridLayout levelLayout = new GridLayout();
   /**
    * Cached level range. setLevelFieldsEnabled shows these values when the range fields are
    * enabled, and reads the text back into them, defaulting to 0 and 99, when the fields are
    * disabled.
    */
   public int startLevel;
   public int endLevel;
   /**
    * Filter formula text stashed by onFormulaToggled while formulaCheck is off, and restored when
    * the box is ticked again.
    */
   public String savedFormula = "";
   public int savedRowFilterIndex = 0;
   /**
    * Hierarchy index restored when hierarchyFilterCheck is turned on. It starts at 1, so ticking
    * the box before any choice selects index 1 rather than 0; index 0 would clear the box again
    * through onHierarchyComboChanged.
    */
   public int savedHierarchyIndex = 1;
   /**
    * Filter combo index stashed by onFilterToggled. It is -1 when nothing was selected at the
    * moment the box was cleared.
    */
   public int savedFilterIndex = 0; 
   /**
    * Expression behind the filter formula. refreshLoopOn replaces it with a fresh field for each
    * non-null provider and sets it to null otherwise, and apply hands this same object to params.
    */
   private ExpressionField formulaField = null;
   /**
    * Three models per axis. Slot 0 feeds the value combo, slot 1 the sort combo for fields without
    * a picklist, and slot 2 the sort combo with the extra picklist entries; the value-change
    * handlers swap the sort combo between slots 1 and 2.
    */
   public FieldListModel[] columnModels = { null, null, null };
   public FieldListModel[] rowModels = { null, null, null };
   /**
    * Per-slot formula placeholders kept at the top of the combo lists. A formula field coming from
    * params or from a cell dialog is copied into these, so the combo can select an item its model
    * actually contains.
    */
   public ExpressionField[] columnFormulas = { null, null };
   public ExpressionField[] rowFormulas = { null, null };
   /**
    * Millisecond date picked in the calendar dialog, or -1 once a formula has been confirmed for
    * that end of the span.
    */
   public long startDateMillis = 0L;
   public long finishDateMillis = 0L;
   /**
    * Dialog-owned date formulas for the time span, created on demand. apply parses the text fields
    * into them and points params at them.
    */
   public ExpressionField startDateFormula = null;
   public ExpressionField finishDateFormula = null;
   public ExtJButton startCalButton = new ExtJButton();
   public ExtJButton startFormulaButton = new ExtJButton();
   public ExtJButton finishCalButton = new ExtJButton();
   public ExtJButton finishFormulaButton = new ExtJButton();
   public ExtJCheckBox timeDistrCheck = new ExtJCheckBox();
   public ExtJTextField startText = new ExtJTextField();
   public ExtJTextField finishText = new ExtJTextField();
   public ExtJLabel finishLabel = new ExtJLabel();
   public ExtJLabel startTimeLabel = new ExtJLabel();
   public ExtJLabel calendarLabel = new ExtJLabel();
   public ExtJComboBox calendarCombo = new ExtJComboBox();
   public JPanel timeGridPanel           = new JPanel();
   public ExtJLabel timeSpacerLabel = new ExtJLabel();
   /**
    * Result of the latest apply. onOk closes the dialog only when it is false.
    */
   public boolean hasErrors           = false;
   static
   {
      // Fixed model: the order and number of columns are known.
      columnHeaders[0] = new GridColHeaderInfo(resourceBundle, "ConditionColHeader");
      columnHeaders[1] = new GridColHeaderInfo(resourceBundle, "DisplayColHeader");
   }
   /**
    * Parents the dialog to the client's main frame; all other setup happens in initialize.
    */
   public ReportEditMatrixDlg(Sandbox sandbox, ReportMatrix.MatrixParams params, ReportComponent component)
   {
      super(Client.getFrame());
      initialize(sandbox, params, component);
   }
   /**
    * Copies params before any control is built, because the controls read and write the copy. An
    * exception while building is reported and swallowed, so the dialog can still appear with only
    * some tabs filled.
    */
   private void initialize(Sandbox sandbox, ReportMatrix.MatrixParams params, ReportComponent component)
   {
      this.sandbox = sandbox;
      this.params = params;
      workParams = new ReportMatrix.MatrixParams(params);
      this.component = component;
      // The component must be non-null here, and masterReport must be set before buildContent asks
      // it for field lists.
      masterReport = component.getReport();
      try
      {
         buildContent();
         setTitleFromBundle(resourceBundle,"Title");
         setName("dlgReportEditMatrixBlock");
         // pack sizes the dialog once all tabs exist; refreshLoopOn may enlarge it again later.
         pack();
         updateHelpKey();
      }
      catch (Exception e)
      {
         ErrorProcessing.reportWithContext(e, "Initialization of ReportConditionalCellDlg failed");
      }
   }
   /**
    * Order matters here. getFieldData builds the content tab and runs refreshLoopOn, which creates
    * the combo models and formulaField that the end of this method fills from params, and
    * initialized is set only after that loading.
    */
   private void buildContent()
      throws Exception
   {
      // The filter controls are fields created with the dialog, so refreshLoopOn inside this call
      // can already reset them before buildFilterPanel lays them out.
      getFieldData();
      buildFilterPanel();     
      buildTimePanel();
      // The layout tab starts from params.format, not from the copy; apply writes the panel's
      // format straight back to params.
      formatPanel.loadFormat(params.format, null);
      // The header tab edits the copy's header, and apply commits it before copying workParams
      // into params.
      headerPlugin = new HeaderEditPlugin(workParams.header);
      // Build tabbed pane
      tabbedPane.addTabFromBundle(contentPanel,resourceBundle,"Content");  //$NON$I18N$
      tabbedPane.addTabFromBundle(filterPanel, resourceBundle,"Filter");  //$NON$I18N$
      tabbedPane.addTabFromBundle(formatPanel, resourceBundle,"Layout");  //$NON$I18N$
      tabbedPane.addTabFromBundle(headerPlugin, resourceBundle,"Header");  //$NON$I18N$
      tabbedPane.addTabFromBundle(timePanel, resourceBundle,"Time_Span");  //$NON$I18N$
      // Locked components get an extra tab holding the generator's extension settings.
      if (component != null && component.isLocked())
      {
         extendPanel = new ExtendPanel(component.getGenerator());
         extrasPanel = new JPanel(new ExtGridBagLayout());
         extrasPanel.add(extendPanel,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                                                0, 0));
         extrasPanel.add(new JLabel(),
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                new Insets(0,0,0,0), 0, 0));
         tabbedPane.addTabFromBundle(extrasPanel, Report.strings, "Extras");  //$NON$I18N$
      }
      // Make and insert the OK, Cancel, Apply and Help buttons
      JPanel buttonPanel = new JPanel();
      ExtJButton cancelButton = new ExtJButton();
      ExtJButton okButton = new ExtJButton();           
      ExtJButton helpButton = new ExtJButton();
      cancelButton.setBundleText(resourceBundle,"Cancel");  //$NON$I18N$
      cancelButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onCancel(e);
         }
      });
      this.applyButton.setBundleText(resourceBundle,"Apply");  //$NON$I18N$
      applyButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            apply(e);
         }
      });
      okButton.setBundleText(resourceBundle,"OK");  //$NON$I18N$
      okButton.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onOk(e);
         }
      });
      // Enter in the dialog triggers OK, which applies and closes on success.
      getRootPane().setDefaultButton(okButton);
      helpButton.setBundleText(resourceBundle,"Help");  //$NON$I18N$
      helpButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onHelp(e);
         }
      });
      // Tab changes only re-apply the help page; updateHelpKey uses one key for every tab.
      tabbedPane.addChangeListener(new ChangeListener()
      {
         @Override
         public void stateChanged(ChangeEvent e)
         {
            onTabChanged(e);
         }
      }); 
      GridLayout buttonLayout = new GridLayout();
      buttonLayout.setHgap(3);
      buttonPanel.setLayout(buttonLayout);
      buttonPanel.add(okButton, null);
      buttonPanel.add(cancelButton, null);
      buttonPanel.add(applyButton, null);
      buttonPanel.add(helpButton, null);
      getContentPane().setLayout(new ExtGridBagLayout());
      getContentPane().add(tabbedPane,
                           new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST,
                                                  GridBagConstraints.BOTH, new Insets(0, 0, 3, 3),
                                                  0, 0));
      getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                               GridBagConstraints.EAST,
                                                               GridBagConstraints.NONE,
                                                               new Insets(6, 6, 6, 6), 0, 0));
      // For loop-on ids below 34 the provider is looked up again from params; for any other id the
      // provider chosen by refreshLoopOn in getFieldData stays.
      if (params != null && sandbox != null && params.getLoopOnId() < 34)
         loopProvider = masterReport.fieldListFor(sandbox, params.getLoopOnId());
      // Second run of refreshLoopOn. When the combo kept the entry matching params, loopOnId is
      // unchanged, so rebuild is false and the conditional styles copied from params survive; the
      // filter controls and formulaField are reset, and the lines below refill them from params.
      refreshLoopOn();
      // Selecting programmatically fires onHierarchyComboChanged, which may rewrite startLevel and
      // endLevel from the blanked text fields; the assignments below then restore the saved range.
      hierarchyCombo.setSelectedIndex(params.getLevel());
      hierarchyFilterCheck.setSelected(params.getLevel() != 0);
      // These casts require params to be a BasicBlock and a PrimitiveBlock as well; the level
      // range comes from those fields rather than from the MatrixParams methods.
      startLevel = ((BasicBlock)params).minLevel;
      endLevel = ((BasicBlock)params).maxLevel;
      startLevelText.setText(Integer.toString(startLevel));
      endLevelText.setText(Integer.toString(endLevel));
      // formulaField here is the one refreshLoopOn has just created. Copying the saved expression
      // into it lets the text area and the formula dialog work on the dialog's own field.
      if (((PrimitiveBlock)params).formulaField != null)
      {
         formulaField.copyFrom(params.getExpressionField());
         formulaArea.setText(formulaField.getExpressionText((FieldSandbox)sandbox));
         savedFormula = formulaArea.getText();
         // The box is ticked only when the saved expression has text.
         formulaCheck.setSelected(savedFormula.length() > 0);
      }
      if (((PrimitiveBlock)params).filterField != null)
      {
         filterCombo.setSelectedItem(((PrimitiveBlock)params).filterField);
         // If the saved filter is not in the combo's list, the index stays -1 and the box stays
         // clear. The index is remembered for onFilterToggled.
         filterCheck.setSelected(filterCombo.getSelectedIndex() != -1);
         savedFilterIndex = filterCombo.getSelectedIndex();
      }
      // The implicit option appears only for loop-on id 1; refreshLoopOn applies the same rule
      // when the source changes.
      implicitCheck.setVisible(params.getLoopOnId() == 1);
      // The dialog shows the inverse of enabled (the block filter is active). apply() inverts it back.
      implicitCheck.setSelected(!params.isActive());
      // -98 is the id of a formula (expression) field
      Field xField = params.getColumnField(0);
      // A saved formula field is copied into the slot 0 placeholder, because only the placeholder
      // instance is in the combo's model and selecting the saved instance itself would find no
      // match.
      if (xField != null && xField.getFieldId() == -98)
      {
         columnFormulas[0].copyFrom((ExpressionField)xField);
         xField = columnFormulas[0];
      }
      // This selection fires onColumnValueChanged while initialized is still false, so no formula
      // prompt appears during loading.
      columnCombos[0].setSelectedItem(xField);
      xField = params.getColumnField(1);
      if (xField != null && xField.getFieldId() == -98)
      {
         columnFormulas[1].copyFrom((ExpressionField)xField);
         xField = columnFormulas[1];
      }
      // A null sort field means a sort mode applies instead. In the picklist model, indexes 0, 1
      // and 2 hold Mimic (mode 0), Entire_Picklist (1) and Picklist_Sorted_ (2), so a
      // columnSortMode of 2 selects index 2.
      if (xField != null)
      {
         columnCombos[1].setSelectedItem(xField);
      }
      else
      {
         columnCombos[1].setSelectedIndex(params.columnSortMode);
      }
      Field yField = params.getRowField(0);
      if (yField != null && yField.getFieldId() == -98)
      {
         rowFormulas[0].copyFrom((ExpressionField)yField);
         yField = rowFormulas[0];
      }
      // Rows load exactly like columns, using rowFormulas and rowSortMode.
      rowCombos[0].setSelectedItem(yField);
      yField = params.getRowField(1);
      if (yField != null && yField.getFieldId() == -98)
      {
         rowFormulas[1].copyFrom((ExpressionField)yField);
         yField = rowFormulas[1];
      }
      if (yField != null)
      {
         rowCombos[1].setSelectedItem(yField);
      }
      else
      {
         rowCombos[1].setSelectedIndex(params.rowSortMode);
      }
      // From here on, picking an empty formula placeholder, or any formula in a sort combo, opens
      // the expression editor.
      initialized = true;
   }
   /**
    * The dialog has been canceled, dispose without performing the changes
    */
   public void onCancel(ActionEvent ae) 
   {
      // Only the working copy is dropped; anything an earlier Apply committed stays in params.
      dispose();
   }
   public void onHelp(ActionEvent ae) 
   {
      showHelp();
   }
   public void onOk(ActionEvent ae) 
   {
      apply(ae);
      // On a validation failure the dialog stays open so the user can correct the input; apply has
      // already shown the reason.
      if (!hasErrors)
         dispose();
   }    
   /**
    * Build the content tab: loop type, axis fields, conditional styles and totals
    */
   public void getFieldData()
   {
      // Reads the totals and empty-cell settings from params rather than from workParams, builds
      // and wires the content tab, and ends by running onLoopOnChanged so the axis combos receive
      // their models.
      ExtJButton columnValueButton = new ExtJButton();
      ExtJButton rowValueButton = new ExtJButton();
      ExtJTextArea explanationArea = new ExtJTextArea();
      ExtGridBagLayout contentLayout = new ExtGridBagLayout();
      ExtJButton emptyButton = new ExtJButton();
      ExtJLabel loopOnLabel = new ExtJLabel();
      contentPanel.setLayout(contentLayout);
      loopOnId = params.getLoopOnId();
      loopProvider = masterReport.fieldListFor(sandbox, loopOnId);
      // When params names a source that has no field list, the matrix falls back to provider 1.
      if (loopProvider == null)
      {
         loopOnId = 1;
         loopProvider = masterReport.fieldListFor(sandbox, loopOnId);
      }
      // A non-null caption means the totals row was on. The caption goes both into the field and
      // into the buffer that syncTotalsRow restores from.
      if (params.rowTotalName != null)
      {
         totalsRowCheck.setSelected(true);
         totalsRowText.setLocalizedText(params.rowTotalName);
         totalsRowBuffer.append(params.rowTotalName);
         if (params.rowTotalCell != null)
            totalsRowCustomCheck.setSelected(true);
      }
      else
         totalsRowText.setText(resourceBundle.getString("Totals_Row"));  //$NON$I18N$
      // Applies the check state to the related controls. Example: with no saved caption the box is
      // clear, so the default Totals_Row text moves into the buffer and the field is blanked and
      // disabled; ticking the box later brings that text back.
      syncTotalsRow(totalsRowCheck,totalsRowCustomCheck,totalsRowButton,totalsRowText,totalsRowBuffer);
      if (params.columnTotalName != null)
      {
         totalsColCheck.setSelected(true);
         totalsColText.setLocalizedText(params.columnTotalName);
         totalsColBuffer.append(params.columnTotalName);
         if (params.columnTotalCell != null)
            totalsColCustomCheck.setSelected(true);
      }
      else
         totalsColText.setText(resourceBundle.getString("Totals_Col"));  //$NON$I18N$
      syncTotalsRow(totalsColCheck,totalsColCustomCheck,totalsColButton,totalsColText,totalsColBuffer);
      // hasTotals alone drives the grand total box; a saved grandTotalCell also ticks its custom
      // box.
      if (params.hasTotals)
      {
         cornerTotalsCheck.setSelected(true);
         if (params.grandTotalCell != null)
            cornerCustomCheck.setSelected(true);
      }
      // The grand total has no caption, so a null text field and buffer make syncTotalsRow skip
      // the caption handling.
      syncTotalsRow(cornerTotalsCheck,cornerCustomCheck,cornerButton,null,null);
      // The empty-cell button follows whether params already has an override cell.
      if (params.emptyCell != null)
      {
         emptyOverrideCheck.setSelected(true);
         emptyButton.setEnabled(true);
      }
      else
         emptyButton.setEnabled(false);
      // Fill the loop-on combo with the top level loop types
      DefaultComboBoxModel comboModel = (DefaultComboBoxModel)loopOnCombo.getModel();
      // Remembers the combo entry whose provider matches loopOnId, so it can be selected once the
      // list is complete.
      FieldListProvider.LoopOn stdSelect = null;
      for (int i = 0; i < FieldListProvider.LOOP_ONS.length; i++)
      {
         FieldListProvider.LoopOn lo = FieldListProvider.LOOP_ONS[i];
         if (lo.ownerProviderId == -1 && lo.loopType != 103)  // Only top level
         {
            comboModel.addElement(lo);
            if (lo.providerId == loopOnId)
               stdSelect = lo;
         }
      }
      // View field lists from the sandbox come after the standard loop types; each one is cast to
      // ViewFieldListProvider and used as a LoopOn.
      Iterator loopOns = sandbox.viewFieldLists();
      while (loopOns.hasNext())
      {
         FieldListProvider.LoopOn lo = (ViewFieldListProvider)loopOns.next();
         if (lo.ownerProviderId == -1)  // Only top level
         {
            comboModel.addElement(lo);
            if (lo.providerId == loopOnId)
               stdSelect = lo;
         }
      }
      // With no match, the combo keeps the model's own selection, which for a DefaultComboBoxModel
      // is the first element added. refreshLoopOn then sees a different id and resets the cells.
      if (stdSelect != null)
         loopOnCombo.setSelectedItem(stdSelect);
      loopOnLabel.setBundleText(resourceBundle,"Generate_Matrix_based_on");  //$NON$I18N$
      loopOnCombo.setName("cbLoopOn");       //$NON$I18N$
      loopOnLabel.setLabelFor(loopOnCombo);
      loopOnCombo.setMaximumRowCount(12);
      // Added only after the list is filled and selected, so filling the model does not run
      // refreshLoopOn for each entry.
      loopOnCombo.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onLoopOnChanged(e);
         }
      });
      columnLabels[0].setBundleText(resourceBundle,"Column_Values_");  //$NON$I18N$
      columnCombos[0].setName("cbXAxis"); //$NON$I18N$
      columnLabels[0].setLabelFor(columnCombos[0]);
      columnCombos[0].setMaximumRowCount(12);
      // Value combo changes store the field in workParams and may swap the sort combo's model; see
      // onColumnValueChanged.
      columnCombos[0].addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onColumnValueChanged(e, 0);
         }
      });
      columnLabels[1].setBundleText(resourceBundle,"ColSortByLabel_Text");  //$NON$I18N$
      columnCombos[1].setName("cbYAxisValueSet");  //$NON$I18N$
      columnLabels[1].setLabelFor(columnCombos[1]);
      columnCombos[1].setMaximumRowCount(12);
      // Sort combo changes either store a sort field or set a sort mode, depending on the entry
      // picked.
      columnCombos[1].addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onColumnValueChanged(e, 1);
         }
      });
      // Shared margins for the small ellipsis buttons in this tab.
      Insets buttonInsets = new Insets(2, 1, 2, 1);
      columnValueButton.setNameFromBundle(resourceBundle,"bXAxisCell");  //$NON$I18N$
      columnValueButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      columnValueButton.setMargin(buttonInsets);
      // Opens the cell dialog for the column header cell; a field chosen there is pushed back into
      // the value combo.
      columnValueButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onColumnValueCell(e);
         }
      });
      rowLabels[0].setBundleText(resourceBundle,"Row_Values_");  //$NON$I18N$
      rowCombos[0].setName("cbYAxis");  //$NON$I18N$
      rowLabels[0].setLabelFor(rowCombos[0]);
      rowCombos[0].setMaximumRowCount(12);
      rowCombos[0].addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onRowValueChanged(e, 0);
         }
      });
      rowValueButton.setNameFromBundle(resourceBundle,"bYAxisCell");  //$NON$I18N$
      rowValueButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      rowValueButton.setMargin(buttonInsets);
      rowValueButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onRowValueCell(e);
         }
      });
      rowLabels[1].setBundleText(resourceBundle,"RowSortByLabel_Text");  //$NON$I18N$
      rowCombos[1].setName("cbYAxisValueSet");  //$NON$I18N$
      rowLabels[1].setLabelFor(rowCombos[1]);
      rowCombos[1].setMaximumRowCount(12);
      rowCombos[1].addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onRowValueChanged(e, 1);
         }
      });
      explanationArea.setLineWrap(true);
      explanationArea.setWrapStyleWord(true);
      explanationArea.setBorder(null);
      explanationArea.setBundleText(resourceBundle,"explanationText");  //$NON$I18N$
      // The read-only explanation copies the label's colors and font so it reads as a label rather
      // than as an input box.
      Color labelBack = loopOnLabel.getBackground();
      explanationArea.setBackground(new Color(labelBack.getRed(), labelBack.getGreen(), labelBack.getBlue()));
      explanationArea.setForeground(loopOnLabel.getForeground());
      explanationArea.setFont(loopOnLabel.getFont());
      explanationArea.setEditable(false);
      // The grid must exist before onLoopOnChanged runs at the end of this method, because that
      // method clears its selection when the loop source changes.
      conditionGrid  = new CCGrid();      
      // Layout
      contentPanel.add(loopOnLabel,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(7, 5, 2, 2), 0, 0));
      contentPanel.add(loopOnCombo,
                       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(7, 5, 5, 5), 0, 0));
      contentPanel.add(rowLabels[0],
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(rowCombos[0],
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(rowValueButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                                              GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE,
                                                              new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(rowLabels[1],
                       new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(rowCombos[1],
                       new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      // Empty labels with weightx 1.0 at the right end of each axis row absorb the extra width,
      // keeping the combos left-aligned.
      contentPanel.add(new JLabel(""),
                       new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(columnLabels[0],
                       new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(columnCombos[0],
                       new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(columnValueButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                                                                 GridBagConstraints.WEST,
                                                                 GridBagConstraints.NONE,
                                                                 new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(columnLabels[1],
                       new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(columnCombos[1],
                       new GridBagConstraints(6, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(new JLabel(""),
                       new GridBagConstraints(7, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
      contentPanel.add(explanationArea, new GridBagConstraints(1, 3, 7, 1, 0.0, 0.0,
                                                               GridBagConstraints.CENTER,
                                                               GridBagConstraints.BOTH,
                                                               new Insets(15, 5, 0, 5), 0, 0));
      // Make the grid
      contentPanel.add(conditionGrid, new GridBagConstraints(1, 4, 7, 4, 1.0, 1.0,
                                                             GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.BOTH,
                                                             new Insets(5, 5, 5, 0), 0, 0));
      // The toolbar next to the grid calls back into this dialog's insert, move and delete
      // methods.
      contentPanel.add(new StyleToolBar(this), new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
                                                                      GridBagConstraints.WEST,
                                                                      GridBagConstraints.NONE,
                                                                      new Insets(5, 3, 3, 5), 0, 0));
      // Totals options: row total in grid row 0, column total in row 1, grand total in row 2 and
      // the empty-cell override in row 3.
      JPanel totalsPanel = new JPanel(new ExtGridBagLayout());
      totalsRowButton.setNameFromBundle(resourceBundle,"bTotalsOverride");  //$NON$I18N$
      totalsRowButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      totalsRowButton.setMargin(buttonInsets);
      totalsRowButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onTotalsRowCell(e);
         }
      });
      // Toggling a totals box runs syncTotalsRow again for that group, saving or restoring its
      // caption.
      totalsRowCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            syncTotalsRow(totalsRowCheck,totalsRowCustomCheck,totalsRowButton,totalsRowText,totalsRowBuffer);
         }
      });
      totalsRowCustomCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // The first time custom display is turned on with totals active, the row total cell
            // starts as a duplicate of the last conditional style, which the grid treats as the
            // default row. With three styles, that is index 2.
            if (totalsRowCheck.isSelected() && getParams(ReportEditMatrixDlg.this).rowTotalCell == null)
               getParams(ReportEditMatrixDlg.this).rowTotalCell = getParams(ReportEditMatrixDlg.this).getStyleCell(getParams(ReportEditMatrixDlg.this).conditionalStyles.size() - 1).duplicate();
            // The custom box can be ticked only while its totals box is on, since syncTotalsRow
            // disables it otherwise, so the button follows the custom box alone.
            totalsRowButton.setEnabled(totalsRowCustomCheck.isSelected());
         }
      });
      totalsRowText.setColumns(10);
      totalsPanel.add(totalsRowCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.WEST,
                                                             GridBagConstraints.NONE,
                                                             new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(totalsRowText, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                            GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE,
                                                            new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(totalsRowCustomCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE,
                                                                   new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(totalsRowButton, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                                                              GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE,
                                                              new Insets(3, 3, 0, 0), 0, 0));
      totalsColButton.setNameFromBundle(resourceBundle,"bTotalsColOverride");  //$NON$I18N$
      totalsColButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      totalsColButton.setMargin(buttonInsets);
      totalsColButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onTotalsColCell(e);
         }
      });
      totalsColCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            syncTotalsRow(totalsColCheck,totalsColCustomCheck,totalsColButton,totalsColText,totalsColBuffer);
         }
      });
      totalsColCustomCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Same rule for the column total cell: a duplicate of the last style is made only when
            // no cell exists yet.
            if (totalsColCheck.isSelected() && getParams(ReportEditMatrixDlg.this).columnTotalCell == null)
               getParams(ReportEditMatrixDlg.this).columnTotalCell = getParams(ReportEditMatrixDlg.this).getStyleCell(getParams(ReportEditMatrixDlg.this).conditionalStyles.size() - 1).duplicate();
            totalsColButton.setEnabled(totalsColCustomCheck.isSelected());
         }
      });
      totalsColText.setColumns(10);
      totalsPanel.add(totalsColCheck, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.WEST,
                                                             GridBagConstraints.NONE,
                                                             new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(totalsColText, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                            GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE,
                                                            new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(totalsColCustomCheck, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.WEST,
                                                                   GridBagConstraints.NONE,
                                                                   new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(totalsColButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                                                              GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE,
                                                              new Insets(3, 3, 0, 0), 0, 0));
      // Filler in column 4 takes up the spare width of the totals panel.
      totalsPanel.add(new JLabel(), new GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
      cornerButton.setNameFromBundle(resourceBundle,"bTotalsCornerOverride");  //$NON$I18N$
      cornerButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      cornerButton.setMargin(buttonInsets);
      cornerButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onCornerCell(e);
         }
      });
      cornerTotalsCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            syncTotalsRow(cornerTotalsCheck,cornerCustomCheck,cornerButton,null,null);
         }
      });
      cornerCustomCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Same rule for the grand total cell: it starts as a copy of the default style the
            // first time.
            if (cornerTotalsCheck.isSelected() && getParams(ReportEditMatrixDlg.this).grandTotalCell == null)
               getParams(ReportEditMatrixDlg.this).grandTotalCell = getParams(ReportEditMatrixDlg.this).getStyleCell(getParams(ReportEditMatrixDlg.this).conditionalStyles.size() - 1).duplicate();
            cornerButton.setEnabled(cornerCustomCheck.isSelected());
         }
      });
      totalsPanel.add(cornerTotalsCheck, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                                                                GridBagConstraints.WEST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(cornerCustomCheck, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.WEST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(cornerButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                                                           GridBagConstraints.WEST,
                                                           GridBagConstraints.NONE,
                                                           new Insets(3, 3, 0, 0), 0, 0));
      emptyButton.setNameFromBundle(resourceBundle,"bEmptyOverride");  //$NON$I18N$
      emptyButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      emptyButton.setMargin(buttonInsets);
      emptyButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onEmptyCell(e);
         }
      });
      emptyOverrideCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // Creates a blank text cell the first time the box is toggled, even when it is being
            // cleared; apply ignores the cell unless the box is ticked.
            emptyButton.setEnabled(emptyOverrideCheck.isSelected());
            if (getParams(ReportEditMatrixDlg.this).emptyCell == null)
               getParams(ReportEditMatrixDlg.this).emptyCell = new Cell(Cell.createTextField(getSandbox(ReportEditMatrixDlg.this),""),-1);
         }
      });
      totalsPanel.add(emptyOverrideCheck, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0,
                                                                 GridBagConstraints.WEST,
                                                                 GridBagConstraints.NONE,
                                                                 new Insets(3, 3, 0, 0), 0, 0));
      totalsPanel.add(emptyButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.WEST,
                                                          GridBagConstraints.NONE,
                                                          new Insets(3, 3, 0, 0), 0, 0));
      // Row 10 places the totals panel below the grid, which spans rows 4 to 7.
      contentPanel.add(totalsPanel, new GridBagConstraints(1, 10, 8, 1, 1.0, 0.0,
                                                           GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL,
                                                           new Insets(3, 3, 3, 5), 0, 0));
      // Last step: fills the axis combos and the filter combo for the chosen source. It needs the
      // grid and every combo above to exist already.
      onLoopOnChanged(null);
   }
   /**
    * Keeps one totals group consistent with its main check box. Off: the custom box is cleared and
    * disabled, the button is disabled, and the caption moves from the field into the buffer before
    * the field is blanked. On: the custom box is enabled, the button follows it, and the caption
    * returns from the buffer. Example: with caption Sum, clearing the box leaves buffer Sum and an
    * empty field, and ticking it shows Sum again. The text field and the buffer must be both null
    * or both non-null.
    */
   public static void syncTotalsRow(ExtJCheckBox totalRowCheck,ExtJCheckBox totalRowCustomCheck,ExtJButton totalRowButton,ExtJTextField totalRowText,StringBuffer totalRowBuffer)
   {
      if (!totalRowCheck.isSelected())
      {
         totalRowCustomCheck.setSelected(false);
         totalRowCustomCheck.setEnabled(false);
         totalRowButton.setEnabled(false);
         if (totalRowText != null)
         {
            totalRowText.setEnabled(false);
            // Replaces the whole buffer, so it always holds the last caption shown rather than an
            // accumulation.
            totalRowBuffer.replace(0,totalRowBuffer.length(),totalRowText.getText());
            totalRowText.setText("");
         }
      }
      else
      {
         totalRowCustomCheck.setEnabled(true);
         totalRowButton.setEnabled(totalRowCustomCheck.isSelected());
         if (totalRowText != null)
         {
            totalRowText.setEnabled(true);
            totalRowText.setText(totalRowBuffer.toString());
         }
      }
   }
   /**
    * Add all of the filter dialog fields to the filter panel
    */
   public void buildFilterPanel()
   {
      // Only wires the filter controls and lays them out; their values come later from
      // refreshLoopOn and buildContent.
      endLevelLabel.setBundleText(resourceBundle,"endLevelLabel_Text");  //$NON$I18N$
      endLevelText.setName("tfEndLevel");  //$NON$I18N$
      endLevelLabel.setLabelFor(endLevelText);
      startLevelText.setColumns(2);
      // This 0 is temporary: refreshLoopOn blanks both level fields, and buildContent then writes
      // the saved range.
      startLevelText.setText("0");  //$NON$I18N$
      startLevelLabel.setBundleText(resourceBundle,"startLabel_Text");  //$NON$I18N$
      
      startLevelText.setName("tfStartLevel");  //$NON$I18N$
      startLevelLabel.setLabelFor(startLevelText);
      endLevelText.setColumns(2);
      endLevelText.setText("0");  //$NON$I18N$
      hierarchyCombo.setBundle(resourceBundle,"cbHierarchy");  //$NON$I18N$
      
      filterCombo.setBundle(resourceBundle,"cbFilter");  //$NON$I18N$
      // The formula text is read-only; it changes only through the edit dialog or the formula
      // check box.
      formulaArea.setEditable(false);
      filterCombo.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFilterComboChanged(e);
         }
      });
      hierarchyCombo.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onHierarchyComboChanged(e);
         }
      });
      editFormulaButton.setBundleText(resourceBundle,"editFormulaButton_Text");  //$NON$I18N$
      editFormulaButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onEditFormula(e);
         }
      });
      implicitCheck.setTextFromBundle(resourceBundle,"implicitCheckBox_Text");  //$NON$I18N$
      
      formulaCheck.setTextFromBundle(resourceBundle,"formulaCheckBox_Text");  //$NON$I18N$
      formulaCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFormulaToggled(e);
         }
      });
      filterCheck.setTextFromBundle(resourceBundle,"filterCheckBox_Text");  //$NON$I18N$
      
      filterCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFilterToggled(e);
         }
      });
      hierarchyFilterCheck.setTextFromBundle(resourceBundle,"hierarchyFilterLabel_Text");  //$NON$I18N$
      
      hierarchyFilterCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onHierarchyToggled(e);
         }
      });
      endLevelText.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onEndLevelChanged(e);
         }
      });
      // Layout
      filterPanel.setLayout(filterLayout);
      filterPanel.add(hierarchyFilterCheck,
                      new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE, new Insets(5, 15, 5, 0), 0,
                                             0));
      filterPanel.add(hierarchyCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                                                             GridBagConstraints.WEST,
                                                             GridBagConstraints.HORIZONTAL,
                                                             new Insets(5, 0, 5, 5), 0, 0));
      // do the levels panel...
      JPanel levelPanel = new JPanel();
      levelPanel.setLayout(levelLayout);
      levelLayout.setHgap(5);
      levelPanel.add(startLevelLabel, null);
      levelPanel.add(startLevelText, null);
      levelPanel.add(endLevelLabel, null);
      levelPanel.add(endLevelText, null);
      filterPanel.add(levelPanel,
                      new GridBagConstraints(3, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 2, 0));
      filterPanel.add(filterCheck,
                      new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                             GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0,
                                             0));
      filterPanel.add(filterCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                                                          GridBagConstraints.WEST,
                                                          GridBagConstraints.HORIZONTAL,
                                                          new Insets(0, 0, 5, 5), 0, 0));
      filterPanel.add(formulaCheck,
                      new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0,
                                             0));
      formulaScroll.getViewport().add(formulaArea, null);
      filterPanel.add(formulaScroll, new GridBagConstraints(2, 10, 2, 1, 1.0, 1.0,
                                                            GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.BOTH,
                                                            new Insets(0, 0, 5, 5), 0, 0));
      filterPanel.add(editFormulaButton,
                      new GridBagConstraints(4, 10, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, new Insets(0, 0, 5, 15), 0,
                                             0));
      filterPanel.add(implicitCheck,
                      new GridBagConstraints(0, 11, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.NONE, new Insets(0, 20, 3, 5), 0,
                                             0));
      JPanel holdit = new JPanel();
      filterPanel
            .add(holdit, new GridBagConstraints(0, 1, 5, 13, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
                                                0, 0));
   }
   /**
    * Keep the filter check box in step with the filter combo
    * @param ae
    */
   public void onFilterComboChanged(ActionEvent ae)
   {
      // The box follows the combo: any selection ticks it and index -1 clears it. onFilterToggled
      // relies on this when it clears the selection.
      filterCheck.setSelected(filterCombo.getSelectedIndex() != -1);
   }
   /**
    * Whether the hierarchy combo selects a level range
    */
   public boolean isLevelRangeSelected()
   {
      // Every other index, including 0, leaves the level fields disabled.
      return hierarchyCombo.getSelectedIndex() == 3;
   }
   /**
    * Set whether the hierarchical filter controls are active or not
    */
   public void setHierarchyEnabled(boolean ok)
   {
      hierarchyCombo.setEnabled(ok);
      hierarchyFilterCheck.setEnabled(ok);
      // Disabling also unticks the box, so apply stores level 0.
      if (!ok)
         hierarchyFilterCheck.setSelected(false);
      // The level fields need both the hierarchy controls enabled and the range entry chosen.
      setLevelFieldsEnabled(ok && isLevelRangeSelected());
   }
   /**
    * Set whether the level range fields are active or not
    */
   public void setLevelFieldsEnabled(boolean ok)
   {
      startLevelText.setEnabled(ok);
      endLevelText.setEnabled(ok);
      startLevelLabel.setEnabled(ok);
      endLevelLabel.setEnabled(ok);
      // Enabled: the cached range is shown. Disabled: the cache is reset to 0 and 99, then
      // refilled from whatever the fields hold before they are blanked, so the range survives a
      // disable and re-enable. Example: start 2 and end x give startLevel 2 and endLevel 99,
      // because the failed parse of x is ignored.
      if (ok)
      {
         startLevelText.setText(Integer.toString(startLevel));
         endLevelText.setText(Integer.toString(endLevel));
      }
      else
      {
         startLevel = 0;
         endLevel = 99;
         // The end field is read only when the start field has text.
         if (startLevelText.getText().length() > 0)
         {
            try
            {
               String startString = startLevelText.getText();
               if (startString != null && startString.length() > 0)
                  startLevel = Integer.parseInt(startString);
               String endString = endLevelText.getText();
               if (endString != null && endString.length() > 0)
                  endLevel = Integer.parseInt(endString);
            }
            catch (Exception e)
            {
            }
         }
         startLevelText.setText("");
         endLevelText.setText("");
      }
   }
   /**
    * Set whether the filter controls are active or not
    */
   public void setFilterEnabled(boolean ok)
   {
      // Covers the implicit, filter and formula controls; refreshLoopOn may disable the filter
      // combo and box again when the provider lists nothing.
      implicitCheck.setEnabled(ok);
      filterCheck.setEnabled(ok);
      formulaCheck.setEnabled(ok);
      filterCombo.setEnabled(ok);
      editFormulaButton.setEnabled(ok);
   }
   /**
    * Respond to the level combo changing its selection
    * @param ae
    */
   public void onHierarchyComboChanged(ActionEvent ae)
   {
      // Moving into or out of the range entry toggles the level fields. Index 0 clears the
      // hierarchy box and any other index ticks it.
      setLevelFieldsEnabled(isLevelRangeSelected());
      hierarchyFilterCheck.setSelected(hierarchyCombo.getSelectedIndex() != 0);
   }
   /**
    * Edit the filter formula
    */
   public void onEditFormula(ActionEvent ae)
   {
      // The dialog edits formulaField in place. The field exists whenever this button is enabled,
      // because refreshLoopOn creates it for every non-null provider and disables the button
      // otherwise.
      ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, loopProvider, formulaField, false, true,new FieldBooleanData());
      dlg.show();
      formulaArea.setText(formulaField.getExpressionText((FieldSandbox)sandbox));
      // The box is ticked only when the edited expression has visible, non-blank text.
      formulaCheck.setSelected(formulaArea.getText().trim().length() > 0);
   }
   public void onFormulaToggled(ActionEvent ae)
   {
      // Clearing the box stashes the text and blanks the area; ticking it restores the stash.
      // formulaField keeps its expression either way, and apply decides from the box and the
      // area's text.
      if (!formulaCheck.isSelected())
      {
         savedFormula = formulaArea.getText();
         formulaArea.setText("");  //$NON$I18N$
      }
      else
      {
         formulaArea.setText(savedFormula);    
      }
   }
   public void onFilterToggled(ActionEvent ae)
   {
      if (!filterCheck.isSelected())
      {
         savedFilterIndex = filterCombo.getSelectedIndex();
         // Clearing the selection fires onFilterComboChanged, which keeps the box clear.
         filterCombo.setSelectedIndex(-1);
      }
      else
      {
         // If nothing was selected when the box was cleared, the saved index is -1, so this
         // selects nothing and onFilterComboChanged clears the box again.
         filterCombo.setSelectedIndex(savedFilterIndex);     
      }
      filterCombo.repaint();
   }
   public void onHierarchyToggled(ActionEvent ae)
   {
      if (!hierarchyFilterCheck.isSelected())
      {
         savedHierarchyIndex = hierarchyCombo.getSelectedIndex();
         // Selecting 0 fires onHierarchyComboChanged, which leaves the box cleared.
         hierarchyCombo.setSelectedIndex(0);
      }
      else
      {
         // Restores the earlier level, or 1 if none was stored.
         hierarchyCombo.setSelectedIndex(savedHierarchyIndex);     
      }
      setLevelFieldsEnabled(isLevelRangeSelected());
   }
   public void onEndLevelChanged(ActionEvent ae)
   {
   }
   /**
    * Selection has changed on a column combo
    * @param e the event which caused the call (ignored)
    * @param idx 0 for the column values or 1 for their sort order
    */
   public void onColumnValueChanged(ActionEvent e, int idx)
   {
      // Handles both column combos. A Field item becomes the stored column field; a ValueSetValue,
      // Mimic included, sets columnSortMode and stores null as the sort field. For the value combo
      // it then swaps the sort combo between the plain and the picklist models.
      Field selected = null;
      Object item = columnCombos[idx].getSelectedItem();
      if (item instanceof Field)
      {
         selected = (Field)item;
         if (selected.getFieldId() == -98)
         {
            // The expression text decides whether the placeholder still needs a formula from the
            // user.
            String exprText = ((ExpressionField)selected).getExpressionText((FieldSandbox)sandbox);
            // An empty expression is only the default so far, so ask the user for one.
            // The sort combo always asks.
            if (initialized && (idx == 1 || exprText.length() == 0))
            {
               // Editing shown, clear all changes if it is canceled
               ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, loopProvider,
                                                                   (ExpressionField)selected, false,
                                                                   true, null);
               dlg.show();
               // On cancel the combo goes back to what workParams holds, which calls this method
               // again with that item, and this call stops before storing anything.
               if (!dlg.isConfirmed())
               {
                  columnCombos[idx].setSelectedItem(workParams.getColumnField(idx));
                  return;
               }
            }
         }
         // An explicit sort field cancels any picklist sort mode.
         if (idx == 1)
            workParams.columnSortMode = 0;
      }
      else if (item instanceof ValueSetValue)
      {
         // Special strings
         workParams.columnSortMode = ((ValueSetValue)item).value;
      }
      // selected is null for a ValueSetValue or an empty selection, so the slot is cleared.
      setColumnField(idx, selected);
      // If the column values changed, then manage the additional choices for the sort order
      if (idx == 0 && columnModels[1] != null)
      {
         // A field with a picklist allows sorting by the picklist
         if (selected == null || selected.getPickList() == null)
         {
            // Switching to the plain model keeps a field chosen as sort key, while a picklist or
            // Mimic choice falls back to index 0, the Mimic entry, with sort mode 0. Example:
            // Entire_Picklist was chosen (mode 1) and the new value field has no picklist, so the
            // sort combo shows Mimic and the mode becomes 0.
            if (columnCombos[1].getModel() != columnModels[1])
            {
               Object oldItem = columnCombos[1].getSelectedItem();
               columnCombos[1].setModel(columnModels[1]);
               if (oldItem instanceof Field)
                  columnCombos[1].setSelectedItem(oldItem);
               else
               {
                  columnCombos[1].setSelectedIndex(0);
                  workParams.columnSortMode = 0;
               }
            }
         }
         else
         {
            // In the picklist model the first three entries sit at the index equal to their sort
            // mode, so a non-field choice is restored from columnSortMode.
            if (columnCombos[1].getModel() != columnModels[2])
            {
               Object oldItem = columnCombos[1].getSelectedItem();
               columnCombos[1].setModel(columnModels[2]);
               if (oldItem instanceof Field)
                  columnCombos[1].setSelectedItem(oldItem);
               else
                  columnCombos[1].setSelectedIndex(workParams.columnSortMode);
            }
         }
         // Repainting refreshes the Mimic caption, which reads the value combo's current
         // selection.
         columnCombos[1].repaint();
      }
   }
   public void setColumnField(int idx, Field field)
   {
      // Writes straight into workParams; params is untouched until apply.
      workParams.setColumnField(idx,field);
   }
   /**
    * User has requested change to the rendering of the column header cell
    * @param ae the event which caused the call (ignored)
    */
   public void onColumnValueCell(ActionEvent ae)
   {
      // Pose dialog for Report table element
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox,workParams.getColumnHeaderCell(),formatPanel.getFormat(),0,component,this);
      // The cell dialog edits the column header cell of workParams in place, using the layout
      // tab's current format.
      dlg.show();
      if (dlg.applied)
      {
         // The field chosen in the cell dialog replaces the value combo's selection, and a formula
         // is first copied into the placeholder so the combo holds it. The selection then runs
         // onColumnValueChanged, which prompts again only when the copied expression is empty.
         Field field = workParams.getColumnHeaderCell().getField();
         if (field.getFieldId() == -98)
         {
            columnFormulas[0].copyFrom((ExpressionField)field);
            field = columnFormulas[0];
         }
         columnCombos[0].setSelectedItem(field);
         columnCombos[0].repaint();
      }
   }
   /**
    * Selection has changed on a row combo
    * @param e the event which caused the call (ignored)
    * @param idx 0 for the row values or 1 for their sort order
    */
   public void onRowValueChanged(ActionEvent e, int idx)
   {
      // Row counterpart of onColumnValueChanged, with rowCombos, rowModels, rowFormulas and
      // rowSortMode following the same rules.
      Field selected = null;
      Object item = rowCombos[idx].getSelectedItem();
      if (item instanceof Field)
      {
         selected = (Field)item;
         if (selected.getFieldId() == -98)
         {
            String exprText = ((ExpressionField)selected).getExpressionText((FieldSandbox)sandbox);
            // An empty expression is only the default so far, so ask the user for one.
            // The sort combo always asks.
            if (initialized && (idx == 1 || exprText.length() == 0))
            {
               // Editing shown, clear all changes if it is canceled
               ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, loopProvider,
                                                                   (ExpressionField)selected, false,
                                                                   true, null);
               dlg.show();
               if (!dlg.isConfirmed())
               {
                  // A cancelled formula edit puts back the row field held in workParams and leaves
                  // without storing.
                  rowCombos[idx].setSelectedItem(workParams.getRowField(idx));
                  return;
               }
            }
         }
         // A real field picked as the row sort key resets rowSortMode to 0.
         if (idx == 1)
            workParams.rowSortMode = 0;
      }
      else if (item instanceof ValueSetValue)
      {
         // Special strings
         workParams.rowSortMode = ((ValueSetValue)item).value;
      }
      setRowField(idx, selected);
      // If the row values changed, then manage the additional choices for the sort order
      if (idx == 0 && rowModels[1] != null)
      {
         // A field with a picklist allows sorting by the picklist
         if (selected == null || selected.getPickList() == null)
         {
            // Without a picklist, the row sort combo returns to the plain model, and a non-field
            // choice falls back to Mimic with mode 0.
            if (rowCombos[1].getModel() != rowModels[1])
            {
               Object oldItem = rowCombos[1].getSelectedItem();
               rowCombos[1].setModel(rowModels[1]);
               if (oldItem instanceof Field)
                  rowCombos[1].setSelectedItem(oldItem);
               else
               {
                  rowCombos[1].setSelectedIndex(0);
                  workParams.rowSortMode = 0;
               }
            }
         }
         else
         {
            // With a picklist, a non-field choice is restored from rowSortMode, which matches the
            // entry's index.
            if (rowCombos[1].getModel() != rowModels[2])
            {
               Object oldItem = rowCombos[1].getSelectedItem();
               rowCombos[1].setModel(rowModels[2]);
               if (oldItem instanceof Field)
                  rowCombos[1].setSelectedItem(oldItem);
               else
                  rowCombos[1].setSelectedIndex(workParams.rowSortMode);
            }
         }
         // Repaint so the row Mimic shows the new value field.
         rowCombos[1].repaint();
      }
   }
   public void setRowField(int idx, Field field)
   {
      // Stores into workParams only; params changes in apply.
      workParams.setRowField(idx, field);
   }
   /**
    * User requested an edit of row value cell's display 
    * @param ae the event which caused the call
    */
   public void onRowValueCell(ActionEvent ae)
   {
      // Pose dialog for Result Value cell
      ((Cell)workParams.getRowHeaderCell()).fieldId = loopOnId;
      // Like the column header editor, but it first stamps loopOnId on the row header cell, as the
      // other cell editors here do.
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox, workParams.getRowHeaderCell(), formatPanel.getFormat(),0,component,this);
      dlg.show();
      if (dlg.applied)
      {
         Field field = workParams.getRowHeaderCell().getField();
         if (field.getFieldId() == -98)
         {
            rowFormulas[0].copyFrom((ExpressionField)field);
            field = rowFormulas[0];
         }
         rowCombos[0].setSelectedItem(field);
         rowCombos[0].repaint();
      }
   }
   public boolean editCell(Cell cell)
   {
      // Pose dialog for CCG cell
      cell.fieldId = loopOnId;
      // Opens with the same arguments as the totals editors; the return value tells the grid's
      // style button whether the user applied.
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox,cell,formatPanel.getFormat(),2,component,this,true,true);
      dlg.show();
      return dlg.applied;
   }
   /**
    * Reached only through totalsRowButton, which is enabled only while the custom box is ticked;
    * the custom box's listener creates rowTotalCell if it is still null, and the dialog edits that
    * cell in place.
    */
   public void onTotalsRowCell(ActionEvent ae)
   {
      // Pose dialog for CCG cell
      ((Cell)workParams.rowTotalCell).fieldId = loopOnId;
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox,workParams.rowTotalCell,formatPanel.getFormat(),2,component,this,true,true);
      dlg.show();
      if (dlg.applied)
      {
      }
   }
   /**
    * Column total counterpart: columnTotalCell is created by its custom box listener and edited in
    * place.
    */
   public void onTotalsColCell(ActionEvent ae)
   {
      // Pose dialog for CCG cell
      ((Cell)workParams.columnTotalCell).fieldId = loopOnId;
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox,workParams.columnTotalCell,formatPanel.getFormat(),2,component,this,true,true);
      dlg.show();
      if (dlg.applied)
      {
      }
   }
   /**
    * Grand total counterpart: grandTotalCell is created by its custom box listener and edited in
    * place.
    */
   public void onCornerCell(ActionEvent ae)
   {
      // Pose dialog for CCG cell
      ((Cell)workParams.grandTotalCell).fieldId = loopOnId;
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox,workParams.grandTotalCell,formatPanel.getFormat(),2,component,this,true,true);
      dlg.show();
      if (dlg.applied)
      {
      }
   }
   /**
    * The empty-cell button is enabled only after the override box was ticked, whose listener
    * creates emptyCell, or when params already had one. This cell gets field id 0 instead of
    * loopOnId.
    */
   public void onEmptyCell(ActionEvent ae)
   {
      // Pose dialog for CCG cell
      ((Cell)workParams.emptyCell).fieldId = 0;
      ReportEditCellDlg dlg = new ReportEditCellDlg(this,sandbox,workParams.emptyCell,formatPanel.getFormat(),0,component,this,true,true);
      dlg.show();
      if (dlg.applied)
      {
      }
   }
   /**
    * The loop on combo has freshly changed
    * @param e the event which caused the call (ignored)
    */
   public void onLoopOnChanged(ActionEvent e)
   {
      // Every change of loop source, as well as both setup calls, goes through refreshLoopOn.
      refreshLoopOn();
   }
   /**
    * Change the fields to match the loopon selection
    */
   public void refreshLoopOn()
   {
      // Resolves the new source, resets the filter tab and rebuilds the axis combo lists. When the
      // provider id changed, it also resets the conditional styles and the custom totals cells.
      FieldListProvider.LoopOn select = (FieldListProvider.LoopOn)loopOnCombo.getSelectedItem();
      int oldLoopOnId = loopOnId;
      // No selection leaves no provider and loop-on id 0.
      if (select == null)
      {
         loopProvider = null;
         loopOnId = 0;
      }
      else
      {
         loopProvider = masterReport.fieldListFor(sandbox, select.providerId);
         loopOnId = select.providerId;
      }
      // Reset the filter items
      savedRowFilterIndex = 0;
      // Filter state resets on every call, even when the source is unchanged; buildContent reloads
      // the saved filter afterwards.
      savedFilterIndex    = 0; 
      filterCombo.setSelectedIndex(-1);
      formulaCheck.setSelected(false);
      filterCheck.setSelected(false);
      savedFormula = "";
      formulaArea.setText(savedFormula);
      formulaField = null;
      startLevelText.setText("");
      endLevelText.setText("");
      // Re-syncs the time controls with their check box.
      setTimeFieldsEnabled(timeDistrCheck.isSelected());
      // Example: switching from provider 1 to a view with another id makes clean true, while
      // picking the same entry again leaves it false and keeps the styles.
      boolean clean = oldLoopOnId != loopOnId;
      // Slot 0 fills the value combos and slot 1 the sort combos.
      refreshColumnModels(0, clean);
      refreshColumnModels(1, clean);
      if (clean)
      {
         // Reset all cells and the total options
         workParams.conditionalStyles.clear();
         // After a reset the grid holds a single row, the default row, whose condition cannot be
         // edited.
         workParams.addConditionalStyle(sandbox,0);
         totalsRowCustomCheck.setSelected(false);
         totalsColCustomCheck.setSelected(false);
         cornerCustomCheck.setSelected(false);
         totalsRowButton.setEnabled(false);
         totalsColButton.setEnabled(false);
         cornerButton.setEnabled(false);
         workParams.rowTotalCell = null;
         workParams.columnTotalCell = null;
         workParams.grandTotalCell = null;
         // The old row selection would point at rows that no longer exist.
         conditionGrid.setSelectionRange(-1, -1, -1, -1);
      }
      if (loopProvider == null)
      {
         setFilterEnabled(false);
         setHierarchyEnabled(false);
         implicitCheck.setVisible(false);
      }
      else
      {
         // Hierarchy filtering is offered only when DefaultFieldListProvider flags the provider's
         // data id.
         setHierarchyEnabled(DefaultFieldListProvider.isFlagged(loopProvider.getFieldDataProviderId()));
         setFilterEnabled(true);
         filterCombo.setSelectedIndex(-1);
         // Fill the filter combo
         ExtIterator it = loopProvider.getIterator(4);
         it.reset();
         // The combo and its box are enabled only when iterator 4 yields at least one entry; the
         // model reads from that iterator, and apply casts the chosen entry to FilterField.
         if (it != null && it.hasNext())
         {
            filterCombo.setEnabled(true);
            filterCombo.setModel(new IteratorListModel(it));
            filterCheck.setEnabled(true);
         }
         else
         {
            filterCombo.setEnabled(false);
            filterCheck.setEnabled(false);
         }
         // Reset the formula persistent field.
         formulaField = new ExpressionField(sandbox, loopProvider.getFieldDataProviderId(),
                                            -1, 2, FieldDataOperator.getDefault());
         // pack resets the dialog to its preferred size for the new lists, and the checks below
         // enlarge it again if it still falls short in height or width.
         pack();
         Dimension curSize = getSize();
         Dimension prefSize = getPreferredSize();
         boolean shouldSet = false;
         if (curSize.getHeight() < prefSize.getHeight())
         {
            curSize.height = prefSize.height;
            shouldSet = true;
         }
         if (curSize.getWidth() < prefSize.getWidth())
         {
            curSize.width = prefSize.width;
            shouldSet = true;
         }
         if (shouldSet)
            setSize(getPreferredSize());
         // Same visibility rule as in buildContent, now tested on the provider's data id.
         implicitCheck.setVisible(loopProvider.getFieldDataProviderId() == 1);
      }
   }
   public void refreshColumnModels(int slot, boolean rebuild)
   {
      // A slot's formula placeholders are recreated when missing or bound to a different provider,
      // so each formula is built for the current source.
      if (columnFormulas[slot] == null || columnFormulas[slot].getProviderId() != loopProvider.getFieldDataProviderId())
      {
         columnFormulas[slot] = new ExpressionField(sandbox, loopProvider.getFieldDataProviderId(),
                                                    -98, 2,
                                                    FieldDataOperator.getDefault());
         columnFormulas[slot].setDefaultText(ExpressionField.defaultFormulaName());
      }
      if (rowFormulas[slot] == null || rowFormulas[slot].getProviderId() != loopProvider.getFieldDataProviderId())
      {
         rowFormulas[slot] = new ExpressionField(sandbox, loopProvider.getFieldDataProviderId(),
                                                 -98, 2,
                                                 FieldDataOperator.getDefault());
         rowFormulas[slot].setDefaultText(ExpressionField.defaultFormulaName());
      }
      // The report's set criteria for this provider are passed to every model built or updated
      // here.
      Criteria criteria = component.designPanel.report.getSetCriteria(loopProvider.getFieldDataProviderId());
      // Models are created once and updated afterwards, so each combo keeps the same model object
      // across source changes.
      if (columnModels[slot] == null)
      {
         columnModels[slot] = new FieldListModel(loopProvider, criteria);
         columnCombos[slot].setModel(columnModels[slot]);
         rowModels[slot] = new FieldListModel(loopProvider, criteria);
         rowCombos[slot].setModel(rowModels[slot]);
      }
      else
      {
         columnModels[slot].update((Object)loopProvider, criteria);
         rowModels[slot].update((Object)loopProvider, criteria);
      }
      // The formula fields are not part of the provider, so put them at the top of the lists
      columnModels[slot].insertItem(0, columnFormulas[slot]);
      // Resulting order for slot 0: formula placeholder, then the provider's fields.
      rowModels[slot].insertItem(0, rowFormulas[slot]);
      // Slot 1 also gets a Mimic of the matching value combo at index 0, giving Mimic, formula,
      // then fields. The picklist model in slot 2 becomes Mimic, Entire_Picklist (1),
      // Picklist_Sorted_ (2), formula, then fields, and shares the same Mimic instance.
      if (slot == 1)
      {
         // Mimic the value combos
         Mimic mimic = new Mimic(columnCombos[0]);
         columnModels[slot].insertItem(0, mimic);
         Mimic rowmimic = new Mimic(rowCombos[0]);
         rowModels[slot].insertItem(0, rowmimic);
         if (columnModels[2] == null)
         {
            columnModels[2] = new FieldListModel(loopProvider, criteria);
            rowModels[2] = new FieldListModel(loopProvider, criteria);
         }
         else
         {
            columnModels[2].update((Object)loopProvider, criteria);
            rowModels[2].update((Object)loopProvider, criteria);
         }
         columnModels[2].insertItem(0, mimic);
         rowModels[2].insertItem(0, rowmimic);
         columnModels[2].insertItem(1, new ValueSetValue(resourceBundle.getString("Entire_Picklist"),1));  //$NON$I18N$
         rowModels[2].insertItem(1, new ValueSetValue(resourceBundle.getString("Entire_Picklist"),1));  //$NON$I18N$
         columnModels[2].insertItem(2, new ValueSetValue(resourceBundle.getString("Picklist_Sorted_"),2));  //$NON$I18N$
         rowModels[2].insertItem(2, new ValueSetValue(resourceBundle.getString("Picklist_Sorted_"),2));  //$NON$I18N$
         columnModels[2].insertItem(3, columnFormulas[1]);
         rowModels[2].insertItem(3, rowFormulas[1]);
      }
      // Rebuild clears both workParams fields for the slot. Selecting index slot - 1 gives -1, no
      // selection, for the value combos and 0, the Mimic, for the sort combos.
      if (rebuild)
      {
         setColumnField(slot, null);
         setRowField(slot, null);
         columnCombos[slot].setSelectedIndex(slot - 1);
         rowCombos[slot].setSelectedIndex(slot - 1);
      }
   }
   /**
    * Inserts a new style above the first selected row, or at the top when nothing is selected.
    * Selecting the default last row inserts before it, so the default stays last.
    */
   @Override
   public void insertRowBefore(ActionEvent ae)
   {
      int[] indices = conditionGrid.getSelectedRows(false);
      int startRow = (indices.length > 0) ? indices[0] : 0;
      workParams.addConditionalStyle(sandbox,startRow);
      conditionGrid.repaint();
   }
   /**
    * Moves each selected style up one place, walking the selection from the front. min tracks the
    * topmost slot still free, so a block already at the top stays put. Example: a selection of 0,
    * 1 and 3 keeps 0 and 1, moves 3 to 2, and reselects 0, 1 and 2.
    */
   @Override
   public void moveRowUp(ActionEvent ae)
   {
      int[] indices = conditionGrid.getSelectedRows(false);
      int min = 0;
      for (int i = 0; i < indices.length; i++)
      {
         if (indices[i] == min)
            ++min;
         else
         {
            workParams.moveStyleUp(indices[i]);
            indices[i] -= 1;
         }
      }
      conditionGrid.selectRows(indices);
      conditionGrid.repaint();
   }
   /**
    * Mirror image of moveRowUp, walking the selection from the end with max as the lowest free
    * slot. Example: with four styles and rows 1 and 3 selected, 3 stays, 1 moves to 2, and 2 and 3
    * are reselected.
    */
   @Override
   public void moveRowDown(ActionEvent ae)
   {
      int[] indices = conditionGrid.getSelectedRows(false);
      int max = workParams.conditionalStyles.size() -1;
      for (int i = indices.length - 1; i >= 0; i--)
      {
         if (indices[i] == max)
            --max;
         else
         {
            workParams.moveStyleDown(indices[i]);
            indices[i] += 1;
         }
      }
      conditionGrid.selectRows(indices);
      conditionGrid.repaint();
   }
   @Override
   public void deleteRow(ActionEvent ae)
   {
      int[] indices = conditionGrid.getSelectedRows(false);
      if (indices != null && indices.length > 0)
      {
         // Removes from the highest index down, so each removal leaves the lower pending indexes
         // valid, then reselects the first removed position if a row now occupies it. Example:
         // removing rows 1 and 2 of four leaves two rows and selects row 1.
         for (int i = indices.length - 1; i >= 0; i--)
            workParams.removeStyle(indices[i]);
         if (indices[0] < conditionGrid.getNumRows())
            conditionGrid.selectRows(new int[] { indices[0]});
         conditionGrid.repaint();
      }
   }
   /**
    * Shared header table for the grid, filled in the static block.
    */
   public static GridColHeaderInfo[] getColumnHeaders() { return columnHeaders; }
   /**
    * Grid that is its own data model over workParams.conditionalStyles: column 0 shows each row's
    * filter clause and column 1 its style cell. Both columns edit through a button that opens a
    * dialog on the row recorded in currentRow, and no value is ever set through the grid.
    */
   class CCGrid extends PopupMenuGrid implements GridDataModel
   {
      /**
       * Row last handed out by getCellEditor; the button listeners and both editors read it.
       */
      private int currentRow;
      /**
       * One label renderer backs both cell renderers, and getCellRenderer sets its icon for each
       * cell just before it is used.
       */
      private GridCellLabelRenderer labelRenderer = new GridCellLabelRenderer()
      {
         @Override
         public void setLabelValue(Object value)
         {
            setText(value.toString());
         }
      };
      public GridCellRenderer cellRenderer = new GridCellWithButtonRenderer(labelRenderer);
      public GridCellRenderer filterRenderer = new GridCellWithButtonRenderer(labelRenderer);
      private GridCellWithButtonEditor filterButtonEditor;
      private GridCellWithButtonEditor styleButtonEditor;
      public CCGrid()
      {
         super(null,null,null,false,true);
         // Registers itself as the data model, which is why getNumRows and the methods below read
         // workParams.
         setDataModel((GridDataModel)this);  
         setSelectionMode(2);
         // Condition column: the button opens MatrixFilterDlg on the current row's clause and
         // clears that clause's cachedField when the dialog's getFieldData returns true.
         filterButtonEditor = new GridCellWithButtonEditor(new ConditionEditor());
         filterButtonEditor.getButton().addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               ReportMatrix.MatrixFilter clause = getParams(ReportEditMatrixDlg.this).getFilter(currentRow);
               // No clause means there is nothing to edit, so the button does nothing.
               if (clause != null)
               {
                  MatrixFilterDlg dlg = new MatrixFilterDlg(getSandbox(ReportEditMatrixDlg.this), loopOnId, clause);
                  dlg.show();
                  // Drop the cached field
                  if (dlg.getFieldData())
                     clause.cachedField = null;
                  getGrid(ReportEditMatrixDlg.this).refreshView();
               }
            }
         });
         // Style column: the button opens the cell editor for the current row's style, then
         // redraws the grid.
         styleButtonEditor = new GridCellWithButtonEditor(new StyleEditor());
         styleButtonEditor.getButton().addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               Cell cell = getParams(ReportEditMatrixDlg.this).getStyleCell(currentRow);
               if (cell != null)
               {
                  editCell(cell);
                  getGrid(ReportEditMatrixDlg.this).refreshView();
               }
            }
         });
      }
      @Override
      public int getNumRows()
      {
         // One grid row per conditional style; the last one is the default.
         return getParams(ReportEditMatrixDlg.this).conditionalStyles.size();
      }
      @Override
      public GridCellRenderer getCellRenderer(int row, int col, Object value)
      {
         // Column 1 shows the style's icon; column 0 clears the shared icon so a condition never
         // shows one.
         if (col == 1)
         {
            Cell cell = getParams(ReportEditMatrixDlg.this).getStyleCell(row);
            labelRenderer.setIcon(cell != null ? cell.getIcon() : null);
            return cellRenderer;      
         }
         labelRenderer.setIcon(null);
         return filterRenderer;
      }
      @Override
      public void configureRenderer(int row, int col, GridCellRendererInfo info)
      {
         super.configureRenderer(row, col, info);
         // Row -1 is skipped, and style cells paint with their own formatting.
         if (col == 1 && row != -1)
         {
            Cell cell = getParams(ReportEditMatrixDlg.this).getStyleCell(info.getRow());
            if (cell != null)
               cell.renderCell(info, null);
         }    
      }
      @Override
      public Object getRowHeaderValue(int adjustedRow)
      {
         // Row headers stay blank.
         return "";  //$NON$I18N$
      }
      @Override
      public int getNumColumns()
      {
         return 2;
      }
      @Override
      public Object getColumnHeaderValue(int col) 
      {
         if ( col>=0 && col< getNumColumns())
         {
            return getColumnHeaders()[col].text;
         }
         return null;
      }
      @Override
      public HelpInfo getColumnHeaderHelpInfo(int col)
      {
         if (col >= 0 && col < getNumColumns())
            return new HelpInfo(getColumnHeaders()[col]);
         return null;
      }
      @Override
      public Object getCellValue(int row, int col)
      {
         switch (col)
         {
            case 0:
               // The last row always reads _Default_; other rows show their clause, or _Default_
               // if they have none.
               if (row != getNumRows() - 1)
               {
                  ReportMatrix.MatrixFilter clause = getParams(ReportEditMatrixDlg.this).getFilter(row);
                  if (clause != null)
                     return clause.toString();
               }
               return resourceBundle.getString("_Default_");  //$NON$I18N$
            case 1:
            {
               Cell cell = getParams(ReportEditMatrixDlg.this).getStyleCell(row);
               // A missing style cell shows _Empty_.
               return cell != null ? cell.toString() : resourceBundle.getString("_Empty_");   //$NON$I18N$           
            }
            default:
               return "";
         }
      }
      @Override
      public boolean setCellValue(Object value, int row, int col)
      {
         // Nothing is written through the grid; the dialogs change workParams directly and the
         // grid is then refreshed.
         return false;
      }
      @Override
      public boolean isCellEditable(int row, int col)
      {
         // All styles editable, even default.  The condition of the last (default) row is not.
         switch (col)
         {
            case 0:
               // The default row's condition cannot be edited, while every style can.
               return row != getNumRows() - 1;
            case 1:
               return true;
         }
         return false;
      }
      @Override
      public GridCellEditor getCellEditor(int row, int col, Object value)
      {
         // Records the row here because the button listeners receive no row of their own.
         currentRow = row;
         if (col == 0)
            return filterButtonEditor;
         return styleButtonEditor;
      }
      @Override
      public void configureEditor(int row, int col, EventObject anEvent, GridCellEditorInfo info, Object value)
      {
         super.configureEditor(row, col, anEvent, info, value);
         // While open, the editor takes on the style cell's format.
         if (col == 1)
         {
            Cell cell = getParams(ReportEditMatrixDlg.this).getStyleCell(currentRow);
            if (cell != null)
               cell.formatInfo.applyTo(info);         
         }
      }
      @Override
      public boolean clear(int row, int col)
      {
         // Clearing a cell is refused.
         return false;
      }
      @Override
      public String toString()
      {
         return "";  //$NON$I18N$
      }
      /**
       * Display-only editor for the condition column. It shows the current row's clause as a label
       * behind the edit button, and setValue3 ignores values because the filter dialog edits the
       * clause in place.
       */
      public class ConditionEditor extends AbstractGridCellEditor implements ActionListener
      {
         public GridCellLabelRenderer label = new GridCellLabelRenderer();
         /**
          * Produce the layout appropriate to the offered type 
          */
         @Override
         public Component prepareEditor(GridCellEditorInfo info, Object value)
         {
            // The clause must exist here; prepareEditor calls toString on it without a check.
            ReportMatrix.MatrixFilter clause = getParams(ReportEditMatrixDlg.this).getFilter(currentRow);
            label.prepareRenderer(info,null);
            label.setLabelValue(clause.toString());
            return label;
         }
         @Override
         public Object getValue3()
         {
            return getParams(ReportEditMatrixDlg.this).getFilter(currentRow);
         }
         @Override
         public void setValue3(Object v)
         {
         }
         @Override
         public void focusEditor(EventObject eo, Component component, GridCellEditorInfo info)
         {
         }
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
         }
         @Override
         public boolean canEditCell(GridCellEditorInfo info, int row, int col)
         {
            return true;
         }
      }
      /**
       * Display-only editor for the style column. It shows the style cell's icon and display text,
       * and setValue3 ignores values because the cell dialog edits the cell in place.
       */
      public class StyleEditor extends AbstractGridCellEditor implements ActionListener
      {
         public GridCellLabelRenderer label = new GridCellLabelRenderer();
         /**
          * Produce the layout appropriate to the offered type 
          */
         @Override
         public Component prepareEditor(GridCellEditorInfo info, Object value)
         {
            // The style cell must exist here; prepareEditor reads its icon without a check.
            Cell cell = getParams(ReportEditMatrixDlg.this).getStyleCell(currentRow);
            label.prepareRenderer(info, cell.getIcon());
            label.setLabelValue(cell.getDisplayText());
            return label;
         }
         @Override
         public Object getValue3()
         {
            return getParams(ReportEditMatrixDlg.this).getStyleCell(currentRow);
         }
         @Override
         public void setValue3(Object v)
         {
         }
         @Override
         public boolean canEditCell(GridCellEditorInfo info, int row, int col)
         {
            // All styles editable, even default.
            return true;
         }
         @Override
         public void focusEditor(EventObject eo, Component component, GridCellEditorInfo info)
         {
         }
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
         }
      }
   }
   /**
    * Combo entry that carries a sort mode rather than a field. The value-change handlers store
    * value as the sort mode with a null sort field; the picklist entries use 1 and 2.
    */
   static class ValueSetValue
   {
      public String text;
      public int value;
      public ValueSetValue(String text, int value)
      {
         this.text = text;
         this.value = value;
      }
      @Override
      public String toString()
      {
         return text;
      }
   }
   /**
    * Sort entry with mode 0 whose caption follows the paired value combo's selection, formatted
    * through SortByDefaultValueIndicator, and is empty while that combo has nothing selected.
    * Choosing it stores sort mode 0 and no sort field.
    */
   static class Mimic extends ValueSetValue
   {
      public JComboBox source;
      public Mimic(JComboBox source)
      {
         super("", 0);  //$NON$I18N$
         this.source = source;
      }
      @Override
      public String toString()
      {
         Object selected = source.getSelectedItem();
         if (selected != null)
            return MessageFormat.format(resourceBundle.getString("SortByDefaultValueIndicator"), new Object[] {source.getSelectedItem()});  //$NON$I18N$
         return "";  //$NON$I18N$
      }
   }
   /**
    * Runs for both Apply and OK. A validation failure returns before any undo step, leaving params
    * unchanged. Otherwise the combos are aligned with workParams, one undo step is opened,
    * workParams is copied into params and the option controls override the copied values, and any
    * error rolls the step back.
    */
   @Override
   public void apply(ActionEvent e)
   {
      // Cleared first, so a failure in an earlier call does not block this one.
      hasErrors = false;
      // Transfer the workParams table selections back to the params
      if (workParams.getColumnHeaderCell().getField() == null)
      {
         // Both axes need a value field; the notice names the axis left empty, and hasErrors keeps
         // OK from closing.
         MessageDialog.showNotice(resourceBundle,"You_must_select_a_Column_Value");  //$NON$I18N$
         hasErrors = true;
         return;
      }
      if (workParams.getRowHeaderCell().getField() == null)
      {
         MessageDialog.showNotice(resourceBundle,"You_must_select_a_Row_Value");  //$NON$I18N$
         hasErrors = true;
         return;
      }
      // A formula set through the cell dialog is a different object from the placeholder, so it is
      // copied into the placeholder and stored back, leaving workParams and the combo with the
      // same instance.
      Field field = workParams.getColumnField(0);
      if (field.getFieldId() == -98 && field != columnFormulas[0])
      {
         columnFormulas[0].copyFrom((ExpressionField)field);
         field = columnFormulas[0];
         setColumnField(0, field);
      }
      // Syncing the combo fires onColumnValueChanged, now with initialized true, which prompts for
      // slot 0 only when the expression is empty.
      if (field != columnCombos[0].getSelectedItem())
      {
         columnCombos[0].setSelectedItem(field);
         columnCombos[0].repaint();
      }
      // A positive sort mode means a picklist order, so the sort field is dropped. Example: mode 2
      // clears the field and selects index 2, Picklist_Sorted_.
      if (workParams.columnSortMode > 0)
      {
         setColumnField(1, null);
         if (columnCombos[1].getSelectedIndex() != workParams.columnSortMode)
         {
            columnCombos[1].setSelectedIndex(workParams.columnSortMode);
            columnCombos[1].repaint();
         }
      }
      else
      {
         // Mode 0: with no sort field the combo shows index 0, the Mimic; otherwise the sort field
         // gets the same placeholder treatment as slot 0.
         field = workParams.getColumnField(1);
         if (field == null)
         {
            if (columnCombos[1].getSelectedIndex() != 0)
            {
               columnCombos[1].setSelectedIndex(0);
               columnCombos[1].repaint();
            }
         }
         else
         {
            if (field != null && field.getFieldId() == -98  && field != columnFormulas[1])
            {
               columnFormulas[1].copyFrom((ExpressionField)field);
               field = columnFormulas[1];
               setColumnField(1, field);
            }
            if (field != columnCombos[1].getSelectedItem())
            {
               columnCombos[1].setSelectedItem(field);
               columnCombos[1].repaint();
            }
         }
      }
      // Rows get the same treatment as columns.
      field = workParams.getRowField(0);
      if (field.getFieldId() == -98 && field != rowFormulas[0])
      {
         rowFormulas[0].copyFrom((ExpressionField)field);
         field = rowFormulas[0];
         setRowField(0, field);
      }
      if (field != rowCombos[0].getSelectedItem())
      {
         rowCombos[0].setSelectedItem(field);
         rowCombos[0].repaint();
      }
      if (workParams.rowSortMode > 0)
      {
         setRowField(1, null);
         if (rowCombos[1].getSelectedIndex() != workParams.rowSortMode)
         {
            rowCombos[1].setSelectedIndex(workParams.rowSortMode);
            rowCombos[1].repaint();
         }
      }
      else
      {
         field = workParams.getRowField(1);
         if (field == null)
         {
            if (rowCombos[1].getSelectedIndex() != 0)
            {
               rowCombos[1].setSelectedIndex(0);
               rowCombos[1].repaint();
            }
         }
         else
         {
            if (field.getFieldId() == -98  && field != rowFormulas[1])
            {
               rowFormulas[1].copyFrom((ExpressionField)field);
               field = rowFormulas[1];
               setRowField(1, field);
            }
            if (field != rowCombos[1].getSelectedItem())
            {
               rowCombos[1].setSelectedItem(field);
               rowCombos[1].repaint();
            }
         }
      }
      // Every change to params from here on forms one undo step named Edit_Matrix_Block. undoUndo
      // below discards it on error, and endUndo closes it on both paths.
      ExtUndoManager undoMan = component.getReport().getUndoManager();
      undoMan.startUndo("Edit_Matrix_Block");
      // Captures params before anything in it changes.
      params.saveUndoState();
      // Commits the header edits before the copy, so the header travels with workParams.
      headerPlugin.commit();
      // Bulk copy first. The blocks below then set totals, empty cell, format, level, filter,
      // formula and time span from the controls, so an unticked option clears whatever the copy
      // brought in.
      params.copyFrom(workParams);
      // Extract list settings
      if (totalsRowCheck.isSelected())
      {
         // A ticked totals box keeps the typed caption, and keeps the custom cell only when its
         // custom box is ticked too.
         params.setRowTotalName(totalsRowText.getText());
         if (totalsRowCustomCheck.isSelected())
            params.rowTotalCell = workParams.rowTotalCell;
         else
            params.rowTotalCell = null;
      }
      else
      {
         // An unticked box clears both the caption and the cell.
         params.rowTotalName = null;
         params.rowTotalCell = null;
      }
      if (totalsColCheck.isSelected())
      {
         params.setColumnTotalName(totalsColText.getText());
         if (totalsColCustomCheck.isSelected())
            params.columnTotalCell = workParams.columnTotalCell;
         else
            params.columnTotalCell = null;
      }
      else
      {
         params.columnTotalName = null;
         params.columnTotalCell = null;
      }
      // The grand total has no caption; hasTotals carries its on or off state.
      if (cornerTotalsCheck.isSelected())
      {
         params.hasTotals = true;
         if (cornerCustomCheck.isSelected())
            params.grandTotalCell = workParams.grandTotalCell;
         else
            params.grandTotalCell = null;
      }
      else
      {
         params.hasTotals = false;
         params.grandTotalCell = null;
      }
      // The override cell is used only when its box is ticked, even though the box's listener may
      // have created one.
      if (emptyOverrideCheck.isSelected())
      {
         params.emptyCell = workParams.emptyCell;
      }
      else
      {
         params.emptyCell = null;
      }
      // The format comes from the layout tab, which started from params.format in buildContent.
      params.format = formatPanel.getFormat();
      FieldListProvider.LoopOn selected = (FieldListProvider.LoopOn)loopOnCombo.getSelectedItem();
      // An unticked hierarchy box stores level 0, whatever the combo shows.
      if (hierarchyFilterCheck.isSelected())
         params.setLevel(hierarchyCombo.getSelectedIndex());
      else
         params.setLevel(0);
      // The chosen LoopOn provides both the loop type and the view definition id; with nothing
      // chosen they become -1 and 0.
      if (selected != null)
      {
         ((BasicBlock)params).loopType = selected.loopType;
         params.setViewDefinitionId(selected.providerId);
      }
      else
      {
         ((BasicBlock)params).loopType = -1;
         params.setViewDefinitionId(0);
      }
      // With a level set, the range is parsed from the text fields. A bad number marks an error
      // and stores 0 to 99, but the undo below then reverts params in any case.
      if (((BasicBlock)params).getLevel() != 0)
      {
         try
         {
            ((BasicBlock)params).minLevel = Integer.parseInt(startLevelText.getText());
            ((BasicBlock)params).maxLevel = Integer.parseInt(endLevelText.getText());
         }
         catch (Exception ex)
         {
            hasErrors = true;
            ((BasicBlock)params).minLevel = 0;
            ((BasicBlock)params).maxLevel = 99;
         }
      }
      // The filter selection must be a FilterField; an unticked box stores none.
      if (filterCheck.isSelected())
      {
         ((PrimitiveBlock)params).filterField = (FilterField)filterCombo.getSelectedItem();
      }
      else
         ((PrimitiveBlock)params).filterField = null;
      // A formula is kept only when its box is ticked and its text is non-empty, and params then
      // shares formulaField with the dialog.
      if (formulaCheck.isSelected() && formulaArea.getText().length() != 0)
      {
         ((PrimitiveBlock)params).formulaField = formulaField;
      }
      else
      {
         ((PrimitiveBlock)params).formulaField = null;
      }
      // Get the timespan, distribution and calendar
      ((BasicBlock)params).spanEnabled = timeDistrCheck.isSelected();
      ((BasicBlock)params).clearTimeSpan = false;
      if (((BasicBlock)params).clearTimeSpan)
      {
         // Erase them
         ((BasicBlock)params).spanStartOffset = -1L;
         ((BasicBlock)params).spanEndOffset = -1L;
         ((BasicBlock)params).timeScale = TimeScale.MONTH;
         params.schedule = null;
      }
      if (((BasicBlock)params).spanEnabled)
      {
         // Start of span: empty text or the startDateDefault caption means no start, stored as
         // offset -1. Anything else is parsed as a formula over the project fields, and a parse
         // failure marks an error.
         String startString = startText.getText();
         if (startString == null || startString.length() == 0 ||
             startString.equals(resourceBundle.getString("startDateDefault")))
         {
            ((BasicBlock)params).spanStartOffset = -1L;
         }
         else
         {
            if (startDateFormula == null)
            {
               startDateFormula = new ExpressionField(sandbox, 0, -1,
                                                      2, FieldDataOperator.getDefault());
               startDateFormula.setDefaultText(resourceBundle.getString("startFormulaName"));  //$NON$I18N$
            }
            if (startDateFormula.tryParse(sandbox, sandbox.getProjectFieldList(), startString))
               ((BasicBlock)params).startSpanFormula = startDateFormula;
            else
               hasErrors = true;
            ((BasicBlock)params).startSpanFormula = startDateFormula;
         }
         // End of span: the same rule, using finishDateDefault and finishDateFormula.
         String finishString = finishText.getText();
         if (finishString == null || finishString.length() == 0 ||
             finishString.equals(resourceBundle.getString("finishDateDefault")))
         {
            ((BasicBlock)params).spanEndOffset = -1L;
         }
         else
         {
            if (finishDateFormula == null)
            {
               finishDateFormula = new ExpressionField(sandbox, 0, -1,
                                                       2, FieldDataOperator.getDefault());
               finishDateFormula.setDefaultText(resourceBundle.getString("endFormulaName"));  //$NON$I18N$
            }
            if (finishDateFormula.tryParse(sandbox, sandbox.getProjectFieldList(), finishString))
               ((BasicBlock)params).endSpanFormula = finishDateFormula;
            else
               hasErrors = true;
         }
         // Index 0 is the no-override entry added in buildTimePanel; any later entry is a
         // WorkSchedule.
         if (calendarCombo.getSelectedIndex() > 0)
            params.schedule = (WorkSchedule)calendarCombo.getSelectedItem();
         else
            params.schedule = null;
         ((BasicBlock)params).timeScale = TimeScale.MONTH;
         ((BasicBlock)params).timeScaleSettings = null;
      }
      ((PrimitiveBlock)params).enabled = !implicitCheck.isSelected();
      // The extras panel can veto the apply; its false result rolls everything back like any other
      // error.
      if (extendPanel != null && !extendPanel.applyChanges())
         hasErrors = true;
      if (hasErrors)
      {
         // Reverts params to the state saved before copyFrom, then tells the user the input was
         // bad.
         undoMan.undoUndo();
         MessageDialog.showNotice(resourceBundle,"BadInputMessage");
      }
      else
      {
         applied = true;
         // Only the Apply button refreshes: its caption is compared with the action command, so
         // OK, whose event carries its own caption, closes the dialog instead.
         if (e.getActionCommand().equals(applyButton.getText()) && component != null)
         {
            component.refresh();
         }
      }
      // Closes the undo step on both the success and the error path.
      undoMan.endUndo();
   }
   /**
    * Lays out the time-span tab and loads its values from params. The calendar list starts with a
    * no-override entry, positive offsets show as dates, and saved formulas are parsed into
    * dialog-owned fields whose text then replaces any date shown.
    */
   public void buildTimePanel()
   {
      timePanel.setLayout(new ExtGridBagLayout());
      timeDistrCheck.setTextFromBundle(resourceBundle,"timeDistrCheckBox_Text");  //$NON$I18N$
      timeDistrCheck.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onTimeDistrToggled(e);
         }
      });
      calendarLabel.setBundleText(resourceBundle,"calendarLabel_Text");  //$NON$I18N$
      calendarCombo.setName("cbCalendar");  //$NON$I18N$
      calendarLabel.setLabelFor(calendarCombo);
      finishLabel.setBundleText(resourceBundle,"finishLabel_Text");  //$NON$I18N$
      finishText.setName("tfFinish");  //$NON$I18N$
      finishLabel.setLabelFor(finishText);
      startTimeLabel.setBundleText(resourceBundle,"startLabel_Text");  //$NON$I18N$
      startText.setName("tfStart");  //$NON$I18N$
      startTimeLabel.setLabelFor(startText); 
      startCalButton.setNameFromBundle(resourceBundle,"bStartCal"); 
      startFormulaButton.setNameFromBundle(resourceBundle,"bStartCalFormula"); 
      finishCalButton.setNameFromBundle(resourceBundle,"bFinishCal");  
      finishFormulaButton.setNameFromBundle(resourceBundle,"bFinishCalFormula");
      // One calendar icon serves both date buttons.
      ImageIcon calendarIcon = ImageUtil.loadIcon("calendar.png"); 
      startCalButton.setIcon(calendarIcon);
      startCalButton.setMargin(new Insets(0, 0, 0, 0));
      startCalButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onStartCalendar(e);
         }
      });
      finishCalButton.setIcon(calendarIcon);
      finishCalButton.setMargin(new Insets(0, 0, 0, 0));
      finishCalButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFinishCalendar(e);
         }
      });
      Insets buttonInsets = new Insets(2, 1, 2, 1);
      startFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      startFormulaButton.setMargin(buttonInsets);
      startFormulaButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onStartFormula(e);
         }
      });
      finishFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));  //$NON$I18N$
      finishFormulaButton.setMargin(buttonInsets);
      finishFormulaButton.addActionListener(new ActionListener()
      {
         /* (non-Javadoc)
          * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
          */
         @Override
         public void actionPerformed(ActionEvent e)
         {
            onFinishFormula(e);
         }
      });
      // Layout Panel
      timePanel.add(timeDistrCheck,
                    new GridBagConstraints(0, 4, 5, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE, new Insets(5, 10, 5, 5), 0, 0));
      timePanel.add(startTimeLabel,
                    new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
      timePanel.add(startText, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                      GridBagConstraints.HORIZONTAL,
                                                      new Insets(3, 1, 3, 5), 5, 0));
      timePanel.add(startCalButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                                                         0));
      timePanel
            .add(startFormulaButton, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE,
                                                            new Insets(0, 0, 0, 10), 0, 0));
      timePanel.add(finishLabel,
                    new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
      timePanel.add(finishCalButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                                                            GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                            new Insets(0, 0, 0, 0), 0, 0));
      timePanel.add(finishFormulaButton, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0,
                                                                GridBagConstraints.WEST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(0, 0, 0, 10), 0, 0));
      timePanel
            .add(finishText, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL, new Insets(3, 1, 3, 5), 5,
                                                    0));
      timePanel.add(calendarLabel,
                    new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
      timePanel.add(calendarCombo,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.NONE, new Insets(5, 1, 5, 0), 5, 0));
      timePanel.add(timeSpacerLabel, new GridBagConstraints(3, 12, 1, 1, 0.0, 1.0,
                                                            GridBagConstraints.CENTER,
                                                            GridBagConstraints.NONE,
                                                            new Insets(0, 0, 0, 0), 0, 0));
      timePanel.add(timeGridPanel,
                    new GridBagConstraints(0, 4, 4, 8, 0.0, 0.0, GridBagConstraints.WEST,
                                           GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      // The time controls follow the saved span flag until the user toggles it.
      timeDistrCheck.setSelected(((BasicBlock)params).spanEnabled);
      setTimeFieldsEnabled(((BasicBlock)params).spanEnabled);
      // Without a sandbox the calendar combo keeps its empty model.
      if (sandbox != null)
      {
         DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
         comboModel.addElement(resourceBundle.getString("NoCalendarOverride"));  //$NON$I18N$
         for (Object cal : sandbox.getCalendars())
            comboModel.addElement(cal);
         calendarCombo.setModel(comboModel);
         calendarCombo.setSelectedIndex(0);
      }
      // Only positive offsets count as dates; 0 and -1 leave the field empty.
      if (((BasicBlock)params).spanStartOffset > 0L)
      {
         startText.setText(FieldDateData.formatDate(sandbox.getDateFormat(), ((BasicBlock)params).spanStartOffset));
         startDateMillis = ((BasicBlock)params).spanStartOffset;
      }
      if (((BasicBlock)params).spanEndOffset > 0L)
      {
         finishText.setText(FieldDateData.formatDate(sandbox.getDateFormat(), ((BasicBlock)params).spanEndOffset));
         finishDateMillis = ((BasicBlock)params).spanEndOffset;
      }
      // The saved formula is parsed into a new dialog field and its text shown, which overrides
      // any date set above.
      if (((BasicBlock)params).startSpanFormula != null)
      {
         startDateFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getDefault());
         startDateFormula.setDefaultText(resourceBundle.getString("startDateFormulaName"));  //$NON$I18N$
         startDateFormula.tryParse(sandbox, sandbox.getProjectFieldList(), ((BasicBlock)params).startSpanFormula.getExpressionText((FieldSandbox)sandbox));
         startText.setText(((BasicBlock)params).startSpanFormula.getExpressionText((FieldSandbox)sandbox));
      }
      if (((BasicBlock)params).endSpanFormula != null)
      {
         finishDateFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getDefault());
         finishDateFormula.setDefaultText(resourceBundle.getString("endDateFormulaName"));  //$NON$I18N$
         finishDateFormula.tryParse(sandbox, sandbox.getProjectFieldList(), ((BasicBlock)params).endSpanFormula.getExpressionText((FieldSandbox)sandbox));
         finishText.setText(((BasicBlock)params).endSpanFormula.getExpressionText((FieldSandbox)sandbox));
      }
      // Selecting a saved schedule that is not listed leaves the selection where it was; the check
      // below catches a combo left with no selection.
      if (params.schedule != null)
         calendarCombo.setSelectedItem(params.schedule);
      if (calendarCombo.getSelectedIndex() < 0)
         calendarCombo.setSelectedIndex(0);
   }
   /**
    * Change the enabled state of the time distribution fields
    * @param e 
    */
   public void onTimeDistrToggled(ActionEvent e)
   {
      // Turning the span on fills an empty start or finish field with its placeholder caption;
      // turning it off leaves the text but disables the controls.
      if (timeDistrCheck.isSelected())
      {
         if (startText.getText().length() == 0)
            startText.setText(resourceBundle.getString("startTextField_Text"));  //$NON$I18N$
         if (finishText.getText().length() == 0)
            finishText.setText(resourceBundle.getString("finishTextField_Text"));  //$NON$I18N$
      }
      setTimeFieldsEnabled(timeDistrCheck.isSelected());
   }
   /**
    * Pick the start date from a calendar.
    * @param ae
    */
   public void onStartCalendar(ActionEvent ae)
   {
      // The calendar dialog uses the override schedule when one is chosen (index above 0) and the
      // sandbox default otherwise, starting from the current start text. The text and
      // startDateMillis change only when the dialog returns a formatted date.
      WorkSchedule cal;
      if (calendarCombo.getSelectedIndex() > 0)
         cal = (WorkSchedule)calendarCombo.getSelectedItem();
      else
         cal = sandbox.getDefaultCalendar();
      CalendarDialog dlg = CalendarDialog.showFromText(this, sandbox,
                                                               cal, startText.getText());
      dlg.show();
      String newText = dlg.getFormattedDate();
      if (newText != null)
      {
         startDateMillis = dlg.getSelectedDate().getTimeInMillis();
         startText.setText(newText);
      }
   }
   /**
    * Edit the start date formula.
    * @param ae
    */
   public void onStartFormula(ActionEvent ae)
   {
      // Creates the start formula on first use, seeds it from the field's text unless that is the
      // startDateDefault caption, and opens the editor for a date-valued expression. Confirming
      // writes the expression text back and sets startDateMillis to -1; cancelling drops a formula
      // this call created, leaving the earlier state.
      boolean created = false;
      if (startDateFormula == null)
      {
         startDateFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getDefault());
         startDateFormula.setDefaultText(resourceBundle.getString("startDateFormulaName"));  //$NON$I18N$
         created = true;
      }
      if (!startText.getText().equals(resourceBundle.getString("startDateDefault")))
         startDateFormula.tryParse(sandbox, sandbox.getProjectFieldList(), startText.getText());
      // Editing shown, clear all changes if it is canceled
      ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox,
                                                          sandbox.getProjectFieldList(), startDateFormula, false,
                                                          true, new FieldDateData());
      dlg.show();
      if (dlg.isConfirmed())
      {
         startText.setText(startDateFormula.getExpressionText((FieldSandbox)sandbox));
         startDateMillis = -1L;
      }
      else if (created)
         startDateFormula = null;
   }
   /**
    * Pick the finish date from a calendar.
    * @param ae
    */
   public void onFinishCalendar(ActionEvent ae)
   {
      // Same as onStartCalendar, for the finish field and finishDateMillis.
      WorkSchedule cal;
      if (calendarCombo.getSelectedIndex() > 0)
         cal = (WorkSchedule)calendarCombo.getSelectedItem();
      else
         cal = sandbox.getDefaultCalendar();
      CalendarDialog dlg = CalendarDialog.showFromText(this, sandbox,
                                                               cal, finishText.getText());
      dlg.show();
      String newText = dlg.getFormattedDate();
      if (newText != null)
      {
         finishDateMillis = dlg.getSelectedDate().getTimeInMillis();
         finishText.setText(newText);
      }
   }
   /**
    * Edit the finish date formula.
    * @param ae
    */
   public void onFinishFormula(ActionEvent ae)
   {
      // Finish counterpart of onStartFormula: seeds from the field unless it shows
      // finishDateDefault, and on cancel drops a formula created by this call.
      boolean created = false;
      if (finishDateFormula == null)
      {
         finishDateFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getDefault());
         finishDateFormula.setDefaultText(resourceBundle.getString("endDateFormulaName"));  //$NON$I18N$
         created = true;
      }
      if (!finishText.getText().equals(resourceBundle.getString("finishDateDefault")))
         finishDateFormula.tryParse(sandbox, sandbox.getProjectFieldList(), finishText.getText());
      // Editing shown, clear all changes if it is canceled
      ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox,
                                                          sandbox.getProjectFieldList(), finishDateFormula, false,
                                                          true, new FieldDateData());
      dlg.show();
      if (dlg.isConfirmed())
      {
         finishText.setText(finishDateFormula.getExpressionText((FieldSandbox)sandbox));
         finishDateMillis = -1L;
      }
      else if (created)
         finishDateFormula = null;
   }
   /**
    * Enables or disables every time-span input except the check box itself, which stays usable so
    * the span can be turned back on.
    */
   public void setTimeFieldsEnabled(boolean active)
   {
      startText.setEnabled(active);
      startCalButton.setEnabled(active);
      startFormulaButton.setEnabled(active);
      finishText.setEnabled(active);
      finishCalButton.setEnabled(active);
      finishFormulaButton.setEnabled(active);
      calendarCombo.setEnabled(active);
   }
   /**
    * Respond to a change of tab in the tabbedpane
    * @param ce event
    */
   public void onTabChanged(ChangeEvent ce)
   {
      // Every tab shares one help page, so this only applies it again.
      updateHelpKey();
   }
   /**
    * Set the help key of the dialog
    */
   public void updateHelpKey()
   {
      // One key for every tab of this dialog.
      setHelpPage("dlgEditMatrixBlock");
   }
   /**
    * Static accessors let the anonymous listeners and inner classes reach this dialog's fields
    * through ReportEditMatrixDlg.this; each call returns the object held at that moment.
    */
   public static ReportMatrix.MatrixParams getParams(ReportEditMatrixDlg instance) { return instance.workParams; }
   public static CCGrid getGrid(ReportEditMatrixDlg instance) { return instance.conditionGrid; }
   public static Sandbox getSandbox(ReportEditMatrixDlg instance) { return instance.sandbox; }
}
