/*
 * Edits a bubble-chart report block in a modal tabbed dialog. The constructor copies the block's
 * settings into working fields and controls, and listeners keep related controls in step while the
 * user edits. onApply writes everything back inside one undo step. Series rows are edited on
 * copies held by the inner SeriesFormatGrid, and syncSeries copies them back during apply.
 * Choosing what to loop on drives refreshFieldLists, which rebuilds the field provider and every
 * field-dependent list and clears the grouping, filter and formula choices. When input is invalid,
 * the undo step is rolled back and OK leaves the dialog open.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtBackgroundColor;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSlider;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.workflow.CommandListPanel;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * dialog for editing a bubble chart block in a report
 */
public class ReportEditBubbleDlg extends ExtJDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Every label and message key used here is looked up in this bundle, and the inner grid uses
     * it too. It is static so the column header table can be built in the static initializer
     * below.
     */
    public static final ResourceBundle strings = ExtResourceBundle.forBaseName("reports.ReportEditBubbleDlg");

    /**
     * One header per grid column, indexed the same way as SeriesFormatGrid's column cases 0 to 7,
     * and read through getColumnHeaders for both header text and header help.
     */
    private static final GridColHeaderInfo[] columnHeaders;

    /**
     * Set once an apply succeeds, and also by the series grid when a format, precision or time
     * scale cell is edited; nothing in this class sets it back to false.
     */
    public boolean changed = false;
    
    /**
     * Reset at the start of each onApply; any failed parse, panel apply or style-filter mismatch
     * sets it, which rolls the undo step back and stops onOk from closing the dialog.
     */
    public boolean inputInvalid = false; // used for undo on invalid input

    static
    {
        // Exactly eight entries, so getColumnHeaderValue and getColumnHeaderHelpInfo can index any
        // column that getNumColumns reports.
        columnHeaders = new GridColHeaderInfo[8];

        columnHeaders[0] = new GridColHeaderInfo(strings, "Plot"); // $NON-NLS-1$
        columnHeaders[1] = new GridColHeaderInfo(strings, "TableColHeader"); // $NON-NLS-1$
        columnHeaders[2] = new GridColHeaderInfo(strings, "FieldColHeader"); // $NON-NLS-1$
        columnHeaders[3] = new GridColHeaderInfo(strings, "Label"); // $NON-NLS-1$
        columnHeaders[4] = new GridColHeaderInfo(strings, "SummaryColHeader"); // $NON-NLS-1$
        columnHeaders[5] = new GridColHeaderInfo(strings, "Format"); // $NON-NLS-1$
        columnHeaders[6] = new GridColHeaderInfo(strings, "Precision"); // $NON-NLS-1$
        columnHeaders[7] = new GridColHeaderInfo(strings, "Time_scale"); // $NON-NLS-1$
    }

    /**
     * Source of field providers, calendars, time scales, the global field list and the date
     * context; the inner grid reaches it through the static getSandbox accessor.
     */
    private Sandbox sandbox = null;

    /**
     * Supplies the report and its undo manager for onApply, and its lock state decides whether the
     * Extras tab is built; after Apply it is refreshed.
     */
    public ReportComponent reportComponent = null;
    
    /**
     * The block being edited, taken from the constructor argument; onApply writes straight into
     * it, so all changes land on the live block inside the undo step.
     */
    private ReportBubble2D.ChartParams chartParams = null;

    /**
     * Working copies of the block's appearance settings, loaded in the constructor, changed by the
     * property sub-dialogs and copied back only in onApply, so cancelling leaves the block
     * untouched. The pairings do not follow the names: chartColor holds fillColor, gridColor
     * borderColor, legendFormat valueFormat, labelFormat labelFormat, tooltipFormat countFormat,
     * labelContentFormat sizeFormat, gridEnabled legendVisible, labelColor foregroundColor,
     * legendIndex limit and labelIndex precision.
     */
    private FormatInfo legendFormat;
    private FormatInfo labelFormat;
    private Color chartColor;
    private ExtBackgroundColor backgroundColor;
    private Color gridColor;
    private FormatInfo tooltipFormat;
    private FormatInfo labelContentFormat;
    private boolean gridEnabled;
    private boolean hideLabels;
    private Color labelColor;
    private int legendIndex; //used to set dialog values in GridPropDlg
    private int labelIndex;

    /**
     * Filled in step with the loop-on combo model in layoutControls, one entry per added choice:
     * the sandbox provider for a built-in choice, the view itself for a view choice.
     */
    private ArrayList loopValues = new ArrayList();

    /**
     * Field provider for the current loop choice. It is null when nothing is selected or the loop
     * is grouped, and then the formula, filter, group-by and hierarchy controls are disabled.
     */
    private FieldListProvider fieldProvider = null;

    /**
     * Filter expression edited by editFormula. Every refreshFieldLists call sets it to null first
     * and then, when a provider exists, replaces it with a fresh empty expression for that
     * provider.
     */
    private ExpressionField formulaField = null;

    /**
     * Level range held while the level fields are disabled. setLevelsEnabled saves the typed
     * values here when disabling and writes them back into the fields when enabling.
     */
    private int startLevel;
  
    private int endLevel;

    /**
     * Formula text put aside when the formula box is unchecked and restored when it is checked
     * again; refreshFieldLists empties it.
     */
    private String savedFormulaText = ""; //$NON-NLS-1$

    /**
     * Group-by combo index restored when the group-by box is checked again; refreshFieldLists
     * resets it to 0.
     */
    private int savedGroupByIndex = 0;

    // last hierarchy chosen by user
    private int lastIntervalIndex = 1; 

    /**
     * Filter combo index restored when the filter box is checked again; refreshFieldLists resets
     * it to 0.
     */
    private int savedFilterIndex = 0;

    /**
     * Expression behind the start date text, created on demand by the formula button or by
     * onApply; while it is null, the start text has not been turned into a formula.
     */
    private ExpressionField startExpression = null;

    private ExpressionField endExpression = null;
    
    // flag set to ignore precision changes while
    // rebuilding the model. 
    private boolean suppressDateSync = false;
    
    /**
     * Created on the first refresh that has a provider and reloaded in place afterwards, so
     * groupByCombo keeps the same model object; hierarchyModel is built and reloaded alongside
     * with the same criteria.
     */
    private FieldListModel fieldModel = null;

    private FieldListModel hierarchyModel = null;

    private ExtJTabbedPane tabs = new ExtJTabbedPane();

    private JPanel layoutPanel = new JPanel();
    
    private CommandListPanel commandPanel;
    
    private BubbleStylePanel stylePanel;

    private ExtJLabel titleLabel = new ExtJLabel();

    private ExtJTextField titleField = new ExtJTextField();

    private ExtJLabel legendLabel = new ExtJLabel();

    private ExtJComboBox legendCombo = new ExtJComboBox(ChartProvider.legendPositionNames);    

    private ExtJLabel gridLabel = new ExtJLabel();

    private ExtJComboBox gridCombo = new ExtJComboBox(ChartProvider.gridNames);
    
    private ExtJButton gridPropsButton = new ExtJButton();

    private ExtJLabel tooltipLabel = new ExtJLabel();

    private ExtJButton tooltipPropsButton = new ExtJButton();

    private ExtJLabel labelContentLabel = new ExtJLabel();
    
    private ExtJButton labelContentPropsButton = new ExtJButton();

    private ExtJLabel transparencyLabel = new ExtJLabel();

    /**
     * Shows transparency as a percentage, while the block stores its complement as bubbleScale; a
     * slider value of 75 corresponds to a bubbleScale of 0.25.
     */
    private ExtJSlider transparencySlider = new ExtJSlider();

    private ExtJLabel bubbleForEachLabel = new ExtJLabel();

    /**
     * Holds LoopOn choices; its selection decides the field provider, whether the loop is grouped,
     * and the view override and view definition id stored on apply.
     */
    private PopupMenuComboBox loopOnCombo = new PopupMenuComboBox();

    private ExtJLabel labelFieldLabel = new ExtJLabel();

    private PopupMenuComboBox labelFieldCombo = new PopupMenuComboBox();

    private ExtJLabel groupedByLabel = new ExtJLabel();

    private ExtJButton editFormulaButton = new ExtJButton();     

    private ExtJButton startCalendarButton = new ExtJButton();
    
    private ExtJButton finishCalendarButton = new ExtJButton();

    private ExtJButton startFormulaButton = new ExtJButton();
    
    private ExtJButton finishFormulaButton = new ExtJButton();

    private JScrollPane formulaScroll = new JScrollPane();

    private ExtJCheckBox formulaCheckBox = new ExtJCheckBox();

    private ExtJCheckBox implicitCheckBox = new ExtJCheckBox(); 

    private ExtJCheckBox filterCheckBox = new ExtJCheckBox(); 

    private ExtJCheckBox groupByCheckBox = new ExtJCheckBox(); 

    /**
     * Holds a formatted date, a formula text or the localized startDateDefault placeholder;
     * onApply treats the placeholder and empty text alike as meaning no start offset.
     */
    private ExtJTextField startDateField = new ExtJTextField(); 

    private ExtJTextField finishDateField = new ExtJTextField(); 

    private ExtJLabel calendarLabel = new ExtJLabel(); 

    private ExtJLabel intervalLabel = new ExtJLabel(); 

    private ExtJLabel finishDateLabel = new ExtJLabel(); 

    private ExtJLabel startDateLabel = new ExtJLabel(); 

    /**
     * Index 0 is the no-override placeholder, so code takes a WorkSchedule from this combo only
     * when the index is above 0.
     */
    private ExtJComboBox calendarCombo = new ExtJComboBox(); 
    
    private ExtJCheckBox overrideCheckBox = new ExtJCheckBox();

    private ExtJComboBox groupByCombo = new ExtJComboBox(); 

    private ExtJComboBox intervalCombo = new ExtJComboBox(); 

    private ExtJComboBox filterCombo = new ExtJComboBox(); 

    private JTextArea formulaArea = new JTextArea(); 

    private JPanel spacerPanel = new JPanel();

    private ExtJLabel timeFormatLabel = new ExtJLabel();

    private JPanel timingPanel = new JPanel();

    private ExtJLabel bottomFillerLabel = new ExtJLabel();
    
    private JPanel buttonPanel = new JPanel();
    
    private ExtJButton cancelButton = new ExtJButton();
    
    private ExtJButton okButton = new ExtJButton();
    
    private ExtJButton applyButton = new ExtJButton();
    
    private ExtJButton helpButton = new ExtJButton();
        
    private ExtJButton legendPropsButton = new ExtJButton(); 

    private ExtJButton titlePropsButton = new ExtJButton(); 
    
    /**
     * Its index is stored directly as columnMode: 0 for disabled, 1 for enabled.
     */
    private ExtJComboBox toolTipCombo = new ExtJComboBox(new String[] {
            strings.getString("Disabled"), // $NON-NLS-1$
            strings.getString("Enabled") // $NON-NLS-1$
        });
    
    /**
     * Its index is stored directly as sizeMode: 0 none, 1 brief, 2 full.
     */
    private ExtJComboBox labelContentCombo = new ExtJComboBox(new String[] {
            strings.getString("None"), // $NON-NLS-1$
            strings.getString("Brief"), // $NON-NLS-1$
            strings.getString("Full") // $NON-NLS-1$
        });
    
    /**
     * Its index is stored as the block level. Index 0 means no hierarchy filter, and index 3 is
     * the only choice that enables the level range fields.
     */
    private ExtJComboBox hierarchyCombo = new ExtJComboBox(FieldIteratorProvider.levelNames);
    
    private ExtJCheckBox hierarchyFilterCheckBox = new ExtJCheckBox(); 
    
    private JPanel levelPanel = new JPanel();
    
    private ExtJLabel endLevelLabel = new ExtJLabel();
    
    private ExtJTextField startLevelField = new ExtJTextField();
    
    private ExtJLabel startLevelLabel = new ExtJLabel();
    
    private ExtJTextField endLevelField = new ExtJTextField();
    
    private JPanel formPanel = new JPanel();
    
    private JPanel groupingPanel = new JPanel();
   
    /**
     * Created in layoutControls from the block's series, with three fixed rows.
     */
    private SeriesFormatGrid seriesGrid; 
    
    private JPanel dataTabPanel = new JPanel();
    
    private ExtGridBagLayout groupingLayout = new ExtGridBagLayout();
    
    private ExtJLabel layoutFillerLabel = new ExtJLabel();
    
    private ExtGridBagLayout dataLayout = new ExtGridBagLayout();
    
    private JPanel gridHolderPanel = new JPanel();
    
    private BorderLayout borderLayout = new BorderLayout();
    
    private JPanel dataFillerPanel = new JPanel();
    
    private JPanel groupingFillerPanel = new JPanel();

    private JPanel timeFormatPanel = new JPanel();
    
    private ExtJComboBox timeFormatCombo = new ExtJComboBox();
    
    private ExtJComboBox timeDetailCombo = new ExtJComboBox();
    
    /**
     * Each axis panel applies its own edits in onApply and reports failure by returning false;
     * extendPanel and extrasPanel exist only for a locked report component.
     */
    private AxisDefinitionPanel xAxisPanel;
    private AxisDefinitionPanel yAxisPanel;
    private ExtendPanel extendPanel;
    private JPanel extrasPanel = null;
    
    private ExtGridBagLayout timeLayout = new ExtGridBagLayout();

    private GridLayout levelLayout = new GridLayout();
    
    private GridLayout buttonLayout = new GridLayout();
    
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();

    private ExtGridBagLayout layoutTabLayout = new ExtGridBagLayout();

    private ExtGridBagLayout timingLayout = new ExtGridBagLayout();

    /**
     * Report that owns the block; it resolves provider ids into field lists for the dialog and for
     * the grid.
     */
    public MasterReport masterReport;

    /**
     * Construct the dialog
     */
    public ReportEditBubbleDlg(Sandbox sandbox, BasicBlock block, ReportComponent reportComponent)
    {
        super(Client.getMainFrame());
        this.masterReport = reportComponent.getReport();
        this.sandbox = sandbox;
        this.reportComponent = reportComponent;

        // we're absolutely for sure updating a bubble graph right now
        ReportBubble2D.ChartParams params = (ReportBubble2D.ChartParams) block;
        // The block must be a ReportBubble2D.ChartParams. The cast happens before the try block,
        // so a failed cast is not passed to ErrorProcessing.
        chartParams = params;

        // Take working copies of the appearance settings; the sub-dialogs edit these copies, and
        // the block changes only in onApply.
        chartColor = params.fillColor;
        backgroundColor = params.background;
        gridColor = params.borderColor;
        legendFormat = params.valueFormat;
        labelFormat = params.labelFormat;
        tooltipFormat = params.countFormat;
        labelContentFormat = params.sizeFormat;
        gridEnabled = params.legendVisible;
        labelColor = params.foregroundColor;
        legendIndex = params.limit; //used to set dialog values in GridPropDlg
        labelIndex = params.precision;
        
        try
        {
            // init dynamic components
            layoutControls(params);

            // Only loop provider ids below 34 get a field list here. refreshFieldLists, a few
            // lines below, replaces this value with one computed from the loop-on selection made
            // in layoutControls.
            if (block.getLoopProviderId() < 34)
                fieldProvider = masterReport.fieldListFor(sandbox, block.getLoopProviderId());

            // page 1 - layout
            titleField.setLocalizedText(params.title);
            legendCombo.setSelectedIndex(params.labelMode);
            // bubbleScale 0.25 gives 100 - 25 = 75. The int cast truncates, so 0.333 gives 100 -
            // 33 = 67, and applying then writes back 0.33.
            transparencySlider.setValue(100 - (int)(params.bubbleScale * 100.0F));
            gridCombo.setSelectedIndex(params.scaleMode);
            // Any positive columnMode selects Enabled; applying stores the index, so the value
            // becomes exactly 1.
            toolTipCombo.setSelectedIndex((params.columnMode > 0) ? 1 : 0);
            labelContentCombo.setSelectedIndex(params.sizeMode);
            
            // Stored before the hierarchy selection and refreshFieldLists, because both reach
            // setLevelsEnabled. Enabling writes these values into the fields; disabling reads the
            // fields back, which gives 0 and 99 when they are empty.
            startLevel = block.minLevel;
            endLevel = block.maxLevel;
            
            startLevelField.setText(Integer.toString(startLevel));
            endLevelField.setText(Integer.toString(endLevel));
            // Setting the index fires onHierarchySelected, which syncs the level fields; the check
            // box is then set to show whether the stored level is non-zero.
            hierarchyCombo.setSelectedIndex(block.getLevel());
            hierarchyFilterCheckBox.setSelected((block.getLevel() != 0));
            // Runs before the block's label, filter, group-by and formula settings are restored,
            // because it clears all of them and rebuilds their lists for the selected provider.
            refreshFieldLists();

            // page 2 - data
            if (fieldProvider != null)
            {
            	// hierarchy options depend on the provider
            	setHierarchyEnabled(DefaultFieldListProvider.isFlagged(fieldProvider.getFieldDataProviderId()));
            	
                // enable formula bits
                setFormulaOptionsEnabled(true);

                // get label fields for provider
                FieldListModel model = new FieldListModel(fieldProvider, new DefaultFieldListProvider.FieldDataTypeCriteria(2));
                // add default first choice
                model.insertItem(0, strings.getString("defaultLabelField")); // $NON-NLS-1$
                // Label choices are fields of data type 2, with the default entry inserted at
                // index 0; onApply maps index 0 back to no label field.
                labelFieldCombo.setModel(model);
                filterCombo.setSelectedIndex(-1);

                // Only type-4 fields can act as filters; with none, both the filter combo and its
                // check box are disabled.
                ExtIterator fieldIter = fieldProvider.fieldsOfType(4);
                fieldIter.reset();
                if (fieldIter == null || !fieldIter.hasNext())
                {
                    filterCombo.setEnabled(false);
                    filterCheckBox.setEnabled(false);                
                }
                else
                {
                    filterCombo.setEnabled(true);
                    filterCombo.setModel(new IteratorListModel(fieldIter));
                    filterCheckBox.setEnabled(true);
                }
                
                
                // formulaField is the fresh expression that refreshFieldLists just created for the
                // provider; the block's expression is loaded into it, so editing works on this
                // dialog's expression rather than the block's.
                if (((PrimitiveBlock) block).formulaField != null)
                {
                    formulaField.copyFrom(block.getExpressionField());
                    formulaArea.setText(block.getExpressionField().getExpressionText((FieldSandbox)sandbox));
                    savedFormulaText = formulaArea.getText();
                    formulaCheckBox.setSelected(savedFormulaText.length() > 0);
                }

                // A saved label field is selected by value; without one, index 0, the default
                // entry, is selected.
                if (params.groupField != null)
                {
                    labelFieldCombo.setSelectedItem(params.groupField);
                    savedFilterIndex = filterCombo.getSelectedIndex();
                }
                else 
                    labelFieldCombo.setSelectedIndex(0);
                    
                // The filter is restored by value, and the box is checked only if the field was
                // found in the list.
                if (((PrimitiveBlock) block).filterField != null)
                {
                    filterCombo.setSelectedItem(((PrimitiveBlock)block).filterField);
                    filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
                    savedFilterIndex = filterCombo.getSelectedIndex();
                }
                // The group-by field is restored the same way, and its index is kept for
                // re-checking later.
                if (block.hasGroupField())
                {           
                    groupByCombo.setSelectedItem(block.getGroupByField());
                    groupByCheckBox.setSelected(groupByCombo.getSelectedIndex() != -1);                
                    savedGroupByIndex = groupByCombo.getSelectedIndex();
                }                          
            }
            else
            {
                // disable formula bits
                setFormulaOptionsEnabled(false);
                // Without a provider, hierarchy is switched off and the implicit box hidden; later
                // in the constructor its visibility is set again from the loop provider id.
                setHierarchyEnabled(false);
                implicitCheckBox.setVisible(false);                
            }
                        
            // overrideTime decides, through setDatesEnabled below, whether the date, interval,
            // calendar and format controls can be used.
            overrideCheckBox.setSelected(((BasicBlock)params).overrideTime);

            // Offsets above 0 are shown as dates in the sandbox date context; 0 or -1 keeps the
            // placeholder text set in layoutControls.
            if (block.spanStartOffset > 0)
            {
                startDateField.setText(FieldDateData.formatDate(sandbox.getDateContext(), block.spanStartOffset));
            }
        	
            if (block.spanEndOffset > 0)
            {
                finishDateField.setText(FieldDateData.formatDate(sandbox.getDateContext(), block.spanEndOffset));
            }

            // A saved start formula is applied after the offset, so its text replaces the date. A
            // working copy goes into startExpression, so editing and apply work on that copy
            // rather than the block's field.
            if (block.startSpanFormula != null)
            {
                startExpression = 
                    new ExpressionField(sandbox, 0, -1, 
                        2,  
                        FieldDataOperator.getParentOperator());
                startExpression.setDefaultText(strings.getString("startFormulaName")); // $NON-NLS-1$
                startExpression.copyFrom(block.startSpanFormula);
                startDateField.setText(block.startSpanFormula.getExpressionText((FieldSandbox)sandbox));
            }

            if (block.endSpanFormula != null)
            {
                endExpression = 
                    new ExpressionField(sandbox, 0, -1, 
                        2,  
                        FieldDataOperator.getParentOperator());
                endExpression.setDefaultText(strings.getString("endFormulaName")); // $NON-NLS-1$
                endExpression.copyFrom(block.endSpanFormula);
                finishDateField.setText(block.endSpanFormula.getExpressionText((FieldSandbox)sandbox));
            }

            // An ordinal of 0 keeps the month selection made in layoutControls.
            if (block.getTimeScale().getOrdinal() > 0)
                intervalCombo.setSelectedItem(block.getTimeScale());

            // A schedule that is not in the combo list leaves no selection, so index 0, no
            // override, is forced.
            if (block.schedule != null)
                calendarCombo.setSelectedItem(block.schedule);
            if (calendarCombo.getSelectedIndex() < 0)
                calendarCombo.setSelectedIndex(0);
            
            // Runs after the override box is set; it also applies the grouped-loop condition to
            // the interval, calendar and format combos.
            setDatesEnabled(overrideCheckBox.isSelected());

                        
            // The implicit box is shown only when the loop provider id is 1 and starts checked
            // when the block is inactive; onApply stores the inverse as enabled.
            implicitCheckBox.setVisible((block.getLoopProviderId() == 1));
            implicitCheckBox.setSelected(!block.isActive());            
            
            applyDialogName();

            loopOnCombo.setHelpId("fldOther.dlgEditChartComponent.tabData.LoopOn"); // $NON-NLS-1$
            pack();
            // Widen the packed dialog by half: a packed width of 600 becomes 900, and the height
            // stays the same.
            setSize((int) (getWidth() * 1.5), getHeight());
        }
        catch (Exception exception)
        {           
            ErrorProcessing.reportWithContext(exception, "Problem initializing ReportEditGraphDlg"); // $NON-NLS-1$            
        }
    }

    /**
     * Builds the dialog before any block value is loaded: names, labels, listeners and combo
     * models, the panel layouts, and the command, style, axis and optional Extras tabs. Models
     * such as loop-on, calendar and interval are filled here, so the constructor only has to
     * select in them.
     */
    private void layoutControls(ReportBubble2D.ChartParams params) throws Exception
    {
        setModal(true);
        setTitleFromBundle(strings, "Title");
        setName("dlgReportEditBubbleBlock"); // $NON-NLS-1$
        // Component names identify controls in code and are not displayed.
        titleField.setName("tfTitle"); // $NON-NLS-1$
        legendCombo.setName("cbLegend"); // $NON-NLS-1$
        gridCombo.setName("cbGrid"); // $NON-NLS-1$
        toolTipCombo.setName("cbToolTipContent"); // $NON-NLS-1$
        labelContentCombo.setName("cbLabelContent"); // $NON-NLS-1$
        loopOnCombo.setName("cbLoopOn"); // $NON-NLS-1$
        labelFieldCombo.setName("cbLabel"); // $NON-NLS-1$
        endLevelField.setName("tfEndLevel"); // $NON-NLS-1$
        startLevelField.setName("tfStartLevel"); // $NON-NLS-1$
        calendarCombo.setName("cbCalendar"); // $NON-NLS-1$
        intervalCombo.setName("cbInterval"); // $NON-NLS-1$
        finishDateField.setName("tfFinish"); // $NON-NLS-1$
        startDateField.setName("tfStart"); // $NON-NLS-1$
        timeFormatCombo.setName("cbTimeFormat"); // $NON-NLS-1$
        transparencySlider.setName("slTransparency"); 

        titlePropsButton.setNameFromBundle(strings, "bTitleProps");
        legendPropsButton.setNameFromBundle(strings, "bLegandProps");
        gridPropsButton.setNameFromBundle(strings, "bGridProps");
        labelContentPropsButton.setNameFromBundle(strings, "bLabelContentProps");
        tooltipPropsButton.setNameFromBundle(strings, "bTooltipProps");
        
        titleLabel.setBundleText(strings, "titleLabel_Text"); 
        titleLabel.setLabelFor(titleField);
        gridLabel.setBundleText(strings, "gridLabel_Text"); // $NON-NLS-1$
        gridLabel.setLabelFor(gridCombo);
        legendLabel.setBundleText(strings, "legendLabel_Text"); 
        legendLabel.setLabelFor(legendCombo);
        tooltipLabel.setBundleText(strings, "pieTooltipLabel_Text"); // $NON-NLS-1$
        tooltipLabel.setLabelFor(toolTipCombo);
        labelContentLabel.setBundleText(strings, "Label_Contents_"); // $NON-NLS-1$
        labelContentLabel.setLabelFor(labelContentCombo);
        transparencyLabel.setBundleText(strings, "transparencyLabel");
        transparencyLabel.setLabelFor(transparencySlider);
        transparencySlider.setPaintLabels(true);
        transparencySlider.setPaintTicks(true);

        // One zero Insets is shared by the small property buttons, so no margin is added around
        // their icons.
        Insets insets = new Insets(0, 0, 0, 0);
                
        legendPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        legendPropsButton.setMargin(insets);
        
        // Each property button opens a sub-dialog on a working copy held in this dialog, not on
        // the block. The title button edits labelFormat through editLabelProps.
        legendPropsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editLegendProps(e);
            }
        });
        
        titlePropsButton.setMargin(insets);
        titlePropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        titlePropsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editLabelProps(e);
            }
        });

        gridPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        gridPropsButton.setMargin(insets);
        
        gridPropsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editGridProps(e);
            }
        });

        tooltipPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        tooltipPropsButton.setMargin(insets);
        
        tooltipPropsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editTooltipProps(e);
            }
        });

        labelContentPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        labelContentPropsButton.setMargin(insets);
        
        labelContentPropsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editLabelContentProps(e);
            }
        });        
        
        // The grid copies the block's series now; its operator column later consults loopOnCombo,
        // which is filled just below.
        seriesGrid = new SeriesFormatGrid(params);

        // page 2 - data
        DefaultComboBoxModel loopOnModel = (DefaultComboBoxModel) loopOnCombo.getModel();
        FieldListProvider.LoopOn selectedItem = null;

        // A built-in loop choice is added only when it has no owning provider (-1) and is not of
        // type 103, the grouped type that isGroupedLoop checks. An entry is preselected when its
        // provider matches the block's loop provider and either its loop type equals the block's
        // loop-on id, or its type is -1 and the loop-on id equals the view definition id. A later
        // match replaces an earlier one.
        for (int i = 0; i < FieldListProvider.LOOP_ON_CHOICES.length; i++)
        {
            FieldListProvider.LoopOn loopOn = FieldListProvider.LOOP_ON_CHOICES[i];
            if (loopOn.ownerProviderId == -1 && loopOn.loopType != 103)
            {
                loopOnModel.addElement(loopOn);
                loopValues.add(sandbox.getFieldListProvider(loopOn.providerId));
                if (loopOn.providerId == params.getLoopProviderId())
                {
                    if ((((BasicBlock)params).getLoopOnId() == ((PrimitiveBlock)params).viewDefinitionId && loopOn.loopType == -1)
                        ||
                        (loopOn.loopType == ((BasicBlock)params).getLoopOnId()))
                    {
                      selectedItem = loopOn;
                    }
                }
            }
        }

        // View providers follow with the same ownership and matching rules but without the 103
        // exclusion, so a grouped loop can be chosen only from these entries.
        Iterator viewIter = sandbox.viewFieldListProviders();
        while (viewIter.hasNext())
        {
            FieldListProvider.LoopOn loopOn = (ViewFieldListProvider) viewIter.next();

            if (loopOn.ownerProviderId == -1)
            {
                loopOnModel.addElement(loopOn);
                loopValues.add(loopOn);
                if (loopOn.providerId == params.getLoopProviderId())
                {
                    if ((((BasicBlock)params).getLoopOnId() == ((PrimitiveBlock)params).viewDefinitionId && loopOn.loopType == -1)
                        ||
                        (loopOn.loopType == ((BasicBlock)params).getLoopOnId()))
                    {
                      selectedItem = loopOn;
                    }
                }
            }
        }
    
        // Selected before the listener below is attached, so this initial selection does not run
        // refreshFieldLists.
        if (selectedItem != null)        
            loopOnCombo.setSelectedItem(selectedItem);

        labelFieldLabel.setBundleText(strings, "labelFieldLabel"); // $NON-NLS-1$
        labelFieldLabel.setLabelFor(labelFieldCombo);


        bubbleForEachLabel.setBundleText(strings, "Generate_a_bubble_for_each_"); // $NON-NLS-1$
        bubbleForEachLabel.setLabelFor(loopOnCombo);

        loopOnCombo.setMaximumRowCount(12); 
        
        loopOnCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onLoopOnChanged(e);
            }
        });

        // Shows the block's saved label field in the grouped-by text; onTabChanged repeats this
        // each time the data tab is shown.
        if (((BasicBlock)params).groupField != null)
        {
            groupedByLabel.setText(MessageFormat.format(strings.getString("Grouped_By_0_"), //$NON-NLS-1$
                                    new String[]{((BasicBlock)params).groupField.getName()}));
        }
        else
        {
            groupedByLabel.setText(""); //$NON-NLS-1$
        }        
                                    
        gridHolderPanel.setLayout(borderLayout);
        
        // Selecting in these combos keeps their check boxes in step; a hierarchy selection also
        // switches the level fields.
        groupByCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onGroupBySelected(e);
            }
        });
        
        filterCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onFilterSelected(e);
            }
        });
        
        hierarchyCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onHierarchySelected(e);
            }
        });

        groupByCheckBox.setTextFromBundle(strings, "groupByCheckBox_Text"); 
        groupByCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onGroupByToggle(e);
            }
        });

        editFormulaButton.setBundleText(strings, "editFormulaButton_Text");
        editFormulaButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                editFormula(ae);
            }
        });

        implicitCheckBox.setTextFromBundle(strings, "implicitCheckBox_Text"); 

        formulaCheckBox.setTextFromBundle(strings, "formulaCheckBox_Text"); 

        formulaCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onFormulaToggle(e);
            }
        });

        filterCheckBox.setTextFromBundle(strings, "filterCheckBox_Text"); 
        
        filterCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onFilterToggle(e);
            }
        });
        
        hierarchyFilterCheckBox.setTextFromBundle(strings, "hierarchyFilterLabel_Text"); 
        
        hierarchyFilterCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onHierarchyToggle(e);
            }
        });
        
        endLevelLabel.setBundleText(strings, "endLevelLabel_Text"); 
        endLevelLabel.setLabelFor(endLevelField);
        
        // Two-column level fields start at 0; the constructor overwrites them with the block's
        // levels.
        startLevelField.setColumns(2);
        startLevelField.setText("0"); // $NON-NLS-1$
        startLevelLabel.setBundleText(strings, "startLabel_Text"); 
        startLevelLabel.setLabelFor(startLevelField);
        endLevelField.setColumns(2);
        endLevelField.setText("0"); // $NON-NLS-1$

        endLevelField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onEndLevelChanged(e);
            }
        });

        // The formula is shown read-only and can be changed only through editFormula.
        formulaArea.setEditable(false);

        cancelButton.setBundleText(strings, "cancelButton_Text"); 
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCancel(e);
            }
        });

        applyButton.setBundleText(strings, "applyButton_Text"); 
        applyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onApply(e);
            }
        });

        okButton.setBundleText(strings, "okButton_Text"); 
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onOk(e);
            }
        });
        
        // Enter presses OK, which applies and closes only when the input is valid.
        getRootPane().setDefaultButton(okButton);
         
        helpButton.setBundleText(strings, "helpButton_Text"); 
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onHelp(e);
            }
        });

        overrideCheckBox.setTextFromBundle(strings, "Override_time_distribution");
        overrideCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onOverrideToggle(e);
            }
        });        
        
        // Index 0 is the no-override text and WorkSchedule entries start at index 1, which is why
        // later code tests for an index above 0.
        DefaultComboBoxModel calendarModel = new DefaultComboBoxModel();
        
        calendarModel.addElement(strings.getString("NoCalendarOverride")); // $NON-NLS-1$
        
        for (Object calendar : sandbox.getCalendars())
        {
            calendarModel.addElement(calendar);
        }
        
        calendarCombo.setModel(calendarModel);
        calendarCombo.setSelectedIndex(0);
        
        // Standard time scales come first, then the sandbox's custom scales; month is the default
        // selection.
        DefaultComboBoxModel intervalModel = new DefaultComboBoxModel();
        
        ExtIterator iter = TimeScale.iterator(false);
        
        iter.reset();
        while (iter.hasNext())
        {
            intervalModel.addElement(iter.next());
        }

        iter = sandbox.getCustomTimeScales().extIterator();
        
        iter.reset();
        while (iter.hasNext())
        {
            intervalModel.addElement(iter.current());
            iter.next();
        }
        
        intervalCombo.setModel(intervalModel);
        intervalCombo.setSelectedItem(TimeScale.month);
        
        // Both date lists are built from the block's own date format; the second argument to
        // buildFormatModel tells it whether the block has none.
        FieldDateData dateData = new FieldDateData();

        timeFormatCombo.setModel(dateData.buildFormatModel(params.dateFormat, params.dateFormat == null));
        timeDetailCombo.setModel(dateData.buildPrecisionModel(params.dateFormat));    
        
        // A single calendar icon instance is shared by both calendar buttons.
        ImageIcon calendarIcon = ImageUtil.loadIcon("calendar.png"); // $NON-NLS-1$
        
        startCalendarButton.setIcon(calendarIcon);
        startCalendarButton.setMargin(new Insets(0,0,0,0));
        startCalendarButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                chooseStartDate(e);
            }
        });

        finishCalendarButton.setIcon(calendarIcon);
        finishCalendarButton.setMargin(new Insets(0,0,0,0));
        finishCalendarButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                chooseFinishDate(e);
            }
        });
        
        startFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        startFormulaButton.setMargin(insets);
        
        startFormulaButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editStartFormula(e);
            }
        });

        finishFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif")); // $NON-NLS-1$        
        finishFormulaButton.setMargin(insets);
        
        finishFormulaButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editFinishFormula(e);
            }
        });
        
        calendarLabel.setBundleText(strings, "calendarLabel_Text");
        calendarLabel.setLabelFor(calendarCombo);
        intervalLabel.setBundleText(strings, "intervalLabel_Text");
        intervalLabel.setLabelFor(intervalCombo);
        finishDateLabel.setBundleText(strings, "finishLabel_Text");
        finishDateLabel.setLabelFor(finishDateField);
        startDateLabel.setBundleText(strings, "startLabel_Text");
        startDateLabel.setLabelFor(startDateField);
        spacerPanel.setOpaque(false);
        
        // Placeholder texts stand for an empty date. onApply, onOverrideToggle and the formula
        // editors compare against the same bundle keys, so the keys must stay matched.
        startDateField.setText(strings.getString("startDateDefault"));
        finishDateField.setText(strings.getString("finishDateDefault"));

        timeFormatLabel.setBundleText(strings, "timeFormatLabel_Text");
        timeFormatLabel.setLabelFor(timeFormatCombo);
        
        calendarCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onCalendarChanged(e);
            }
        });
       
        // The format and detail combos update each other; suppressDateSync breaks the cycle when
        // onTimeFormatSelected changes the detail combo.
        timeFormatCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onTimeFormatSelected(e);
            }
        });
       
        timeDetailCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                onTimeDetailChanged(e);
            }
        });       
        
        
        // build the layout
        layoutPanel.setLayout(layoutTabLayout);
        
        // layout tab components
        layoutPanel.add(titleLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 5, 0), 0, 0));
        // Layout tab rows 0, 2, 3, 5, 6 and 8 hold title, legend, grid, label content, tooltip and
        // transparency; the unused rows in between take no height.
        layoutPanel.add(titleField, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 15), 0, 0));
        layoutPanel.add(titlePropsButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));
        
        layoutPanel.add(legendLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutPanel.add(legendCombo, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutPanel.add(legendPropsButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

        layoutPanel.add(gridLabel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutPanel.add(gridCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutPanel.add(gridPropsButton, new GridBagConstraints(3, 3, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));          

        layoutPanel.add(labelContentLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutPanel.add(labelContentCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutPanel.add(labelContentPropsButton, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));          
        
        layoutPanel.add(tooltipLabel, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutPanel.add(toolTipCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutPanel.add(tooltipPropsButton, new GridBagConstraints(3, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

        layoutPanel.add(transparencyLabel, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 0), 0, 0));
        layoutPanel.add(transparencySlider, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
        
        
        // The filler in row 9 has weight 1.0 both ways and takes the spare space, so the controls
        // stay at the top left.
        layoutPanel.add(layoutFillerLabel, new GridBagConstraints(3, 9, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // formPanel spans rows 0 to 9 and columns 0 to 3. It is added after the controls, so in
        // Swing's paint order it lies beneath them.
        layoutPanel.add(formPanel, new GridBagConstraints(0, 0, 4, 10, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // groupingFiltering tab components
        groupingPanel.setLayout(groupingLayout);
        // Grouping tab rows: group-by at 2, hierarchy filter and levels at 6, filter at 9, formula
        // at 10 and implicit at 11.
        groupingPanel.add(hierarchyFilterCheckBox, new GridBagConstraints(0, 6, 2, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 0), 0, 0));
        groupingPanel.add(hierarchyCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        
        // level panel and components
        levelPanel.setLayout(levelLayout);
        // The default GridLayout has a single row, so the four level components sit side by side
        // with a 5-pixel gap.
        levelLayout.setHgap(5);
        levelPanel.add(startLevelLabel, null);
        levelPanel.add(startLevelField, null);
        levelPanel.add(endLevelLabel, null);
        levelPanel.add(endLevelField, null);
        
        groupingPanel.add(levelPanel, new GridBagConstraints(3, 6, 2, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 2, 0));

        groupingPanel.add(groupByCheckBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 5, 5), 0, 0));
        groupingPanel.add(groupByCombo, new GridBagConstraints(2, 1, 1, 2, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 5), 0, 0));
        groupingPanel.add(filterCheckBox, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0, 0));
        groupingPanel.add(filterCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        groupingPanel.add(formulaCheckBox, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0, 0));
        formulaScroll.getViewport().add(formulaArea, null);
        // Only the formula scroll has weight, so it takes the grouping tab's spare space.
        groupingPanel.add(formulaScroll, new GridBagConstraints(2, 10, 2, 1, 1.0, 1.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        groupingPanel.add(editFormulaButton, new GridBagConstraints(4, 10, 2, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 15), 0, 0));
        groupingPanel.add(implicitCheckBox, new GridBagConstraints(0, 11, 5, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 3, 5), 0, 0));
        // Added after the controls and spanning the whole grid, so it lies beneath them.
        groupingPanel.add(groupingFillerPanel, new GridBagConstraints(0, 1, 5, 13, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // data tab components      
        dataTabPanel.setLayout(dataLayout);
        dataTabPanel.add(bubbleForEachLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
        dataTabPanel.add(loopOnCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        dataTabPanel.add(groupedByLabel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 0, 0), 0, 0));
        dataTabPanel.add(labelFieldLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 10, 0), 0, 0));
        dataTabPanel.add(labelFieldCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 10, 0), 0, 0));
        gridHolderPanel.add(seriesGrid, BorderLayout.CENTER);
        // The series grid takes all the spare space of the data tab.
        dataTabPanel.add(gridHolderPanel, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 10, 15), 0, 0));                
        dataTabPanel.add(dataFillerPanel, new GridBagConstraints(0, 0, 3, 3, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // timing tab components
        timingPanel.setLayout(timingLayout);
        timeFormatPanel.setLayout(timeLayout);
        timingPanel.add(overrideCheckBox, new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 5), 0, 0));
 
        timingPanel.add(startDateLabel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timingPanel.add(startDateField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 5), 0, 0));
        timingPanel.add(startCalendarButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
        timingPanel.add(startFormulaButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 10), 0, 0));
        
        timingPanel.add(finishDateLabel, new GridBagConstraints(0, 10, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timingPanel.add(finishCalendarButton, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timingPanel.add(finishFormulaButton, new GridBagConstraints(5, 10, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        timingPanel.add(finishDateField, new GridBagConstraints(3, 10, 1, 1, 1.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 5, 0));
        
        timingPanel.add(intervalLabel, new GridBagConstraints(0, 12, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timingPanel.add(intervalCombo, new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 5, 0));
        timingPanel.add(calendarLabel, new GridBagConstraints(0, 11, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timingPanel.add(calendarCombo, new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 5, 0));

        timingPanel.add(timeFormatLabel, new GridBagConstraints(0, 13, 3, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 7, 5), 0, 0));
        timingPanel.add(bottomFillerLabel, new GridBagConstraints(4, 16, 1, 1, 0.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        
        timeFormatPanel.add(timeFormatCombo, new GridBagConstraints(0, 0, 1, 1, 0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timeFormatPanel.add(timeDetailCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        timingPanel.add(timeFormatPanel, new GridBagConstraints(3, 13, 2, 1, 0.0, 0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        timingPanel.add(spacerPanel, new GridBagConstraints(1, 0, 5, 16, 0.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
        
        // ok/cancel button panel components
        buttonLayout.setHgap(12);
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);        

        // command and style tabs
        if (params.getCommandList() == null)
        {
            // CommandListPanel always receives a list: an empty one is created when the block has
            // none.
            params.setCommandList(new WFActionCmdInfo.CommandInfoList());
        }        
        
        // Command and style panels are given the block and write their edits through save and
        // storeStyles at the start of onApply.
        commandPanel = new CommandListPanel(this, sandbox, params, false);
        stylePanel = new BubbleStylePanel (sandbox, params, masterReport);
        tabs.addTabFromBundle(layoutPanel, strings, "LayoutTabName"); // $NON-NLS-1$
        tabs.addTabFromBundle(dataTabPanel, strings, "DataTabName"); // $NON-NLS-1$
        tabs.addTabFromBundle(stylePanel, strings, "Style");
        tabs.addTabFromBundle(groupingPanel, strings, "GroupingFilteringTabName"); // $NON-NLS-1$
        tabs.addTabFromBundle(commandPanel, strings, "Launch_Link");

        // Missing axis formats are created on the block itself before the panels are built on
        // them; the X axis uses the variant with row options.
        if (params.xAxisFormat == null)
            params.xAxisFormat = new AxisFormatInfo.WithRowOptions();
        xAxisPanel = new AxisDefinitionPanel(params.xAxisFormat, null);
        tabs.addTabFromBundle(xAxisPanel, strings, "X_Axis_definition"); // $NON-NLS-1$

        if (params.yAxisFormat == null)
            params.yAxisFormat = new AxisFormatInfo();
        yAxisPanel = new AxisDefinitionPanel(params.yAxisFormat, null);
        tabs.addTabFromBundle(yAxisPanel, strings, "Y_Axis_definition"); // $NON-NLS-1$

        // The Extras tab exists only for a locked component, and its title comes from Report's
        // bundle rather than this dialog's.
        if (reportComponent != null && reportComponent.isLocked())
        {
            extendPanel = new ExtendPanel(reportComponent.getGenerator());

            extrasPanel = new JPanel(new ExtGridBagLayout());
            
            extrasPanel.add(extendPanel,
                            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
            
            extrasPanel.add(new JLabel(),
                            new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0
                                , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                new Insets(0, 0, 0, 0), 0, 0));
            
            tabs.addTabFromBundle(extrasPanel, Report.strings, "Extras"); // $NON-NLS-1$
        }        
        
        // dialog components
        tabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                onTabChanged(e);
            }
        });
        // The tabs take all the spare space, and the button row sits beneath them, aligned right.
        getContentPane().setLayout(contentLayout);
        getContentPane().add(tabs, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 3), 0, 0));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
    }

    /**
     * True only for hierarchy index 3, the choice that enables the level range fields and makes
     * onApply read them.
     */
    public boolean getFieldData()
    {
    	return (hierarchyCombo.getSelectedIndex() == 3);
    }
    
    /**
     * A selection counts as grouped when its loop type is 103; no selection counts as not grouped.
     */
    public boolean isGroupedLoop()
    {
        FieldListProvider.LoopOn l = ((FieldListProvider.LoopOn)loopOnCombo.getSelectedItem());
        if (l != null)
        {
            return l.loopType == 103;
        }
        return false;
    }
    
    /**
     * Enable/disable date intervals
     */
    public void setDatesEnabled(boolean enabled)
    {
        // Date entry follows the flag alone, while the interval, calendar and format combos also
        // need a grouped loop. With override on and an ungrouped loop, only the start and finish
        // controls can be used.
        startDateField.setEnabled(enabled);
        startCalendarButton.setEnabled(enabled);
        startFormulaButton.setEnabled(enabled);
        
        finishDateField.setEnabled(enabled);
        finishCalendarButton.setEnabled(enabled);
        finishFormulaButton.setEnabled(enabled);
           
        intervalCombo.setEnabled(enabled && isGroupedLoop());
        calendarCombo.setEnabled(enabled && isGroupedLoop());
        timeFormatCombo.setEnabled(enabled && isGroupedLoop());
        timeDetailCombo.setEnabled(enabled && isGroupedLoop());
    }

    /**
     * Enable/disable hierarchy options
     */
    public void setHierarchyEnabled(boolean enabled)
    {
    	// Disabling also unchecks the hierarchy filter, so onApply stores level 0; the level
    	// fields are enabled only when the flag holds and index 3 is chosen.
    	hierarchyCombo.setEnabled(enabled);
        hierarchyFilterCheckBox.setEnabled(enabled);
        if (!enabled)
            hierarchyFilterCheckBox.setSelected(false);        
        
        setLevelsEnabled(enabled && getFieldData());
    }    
    
    /**
     * Enable/disable level fields
     */
    public void setLevelsEnabled(boolean enabled)
    {
        // wasEnabled matters because only a change from enabled to disabled saves the typed
        // values; a second disable does not overwrite them with empty text.
        boolean wasEnabled = startLevelField.isEnabled();
        startLevelField.setEnabled(enabled);
        endLevelField.setEnabled(enabled);
        startLevelLabel.setEnabled(enabled);
        endLevelLabel.setEnabled(enabled);
        
        if (enabled)
        {
            startLevelField.setText(Integer.toString(startLevel));
            endLevelField.setText(Integer.toString(endLevel));
        }
        else if (wasEnabled)
        {
            // Defaults used when a field is blank or fails to parse. Start "2" and end "5" store 2
            // and 5. Start "x" throws at once, leaving 0 and 99. Start "2" and end "x" leaves 2
            // and 99.
            startLevel = 0;
            endLevel = 99;
            
            if (startLevelField.getText().length() > 0)
            {
                try
                {
                    String sStart = startLevelField.getText();
                    
                    if (sStart != null && sStart.length() > 0)
                        startLevel = Integer.parseInt(sStart);
                    
                    String sEnd = endLevelField.getText();
                    
                    if (sEnd != null && sEnd.length() > 0)
                        endLevel = Integer.parseInt(sEnd);

                }
                catch (Exception e)
                {
                    
                }
            }
            
            // Cleared so the disabled fields show nothing; enabling writes the stored values back.
            startLevelField.setText(""); // $NON-NLS-1$
            endLevelField.setText(""); // $NON-NLS-1$
        }
    }    
    
    
    /**
     * Enable/disable formula options
     */
    public void setFormulaOptionsEnabled(boolean enabled)
    {
        // Changes only enablement, keeping the checked states and selections. It is called with
        // false whenever there is no field provider, including for a grouped loop.
        formulaCheckBox.setEnabled(enabled);
        implicitCheckBox.setEnabled(enabled);
        groupByCheckBox.setEnabled(enabled);
        filterCheckBox.setEnabled(enabled);
        groupByCombo.setEnabled(enabled);
        filterCombo.setEnabled(enabled);
        editFormulaButton.setEnabled(enabled);
    }

    /**
     * Refresh models
     */
    public void refreshFieldLists()
    {
        // Each grouping, filter and formula choice is cleared first, because the lists rebuilt
        // below belong to the new provider and the old selections need not exist in them. The
        // constructor restores the block's choices after calling this.
        savedGroupByIndex = 0;
        savedFilterIndex = 0;

        groupByCombo.setSelectedIndex(-1);
        filterCombo.setSelectedIndex(-1);
        
        groupedByLabel.setText(""); //$NON-NLS-1$
        
        formulaCheckBox.setSelected(false);
        groupByCheckBox.setSelected(false);
        filterCheckBox.setSelected(false);
        
        savedFormulaText = ""; //$NON-NLS-1$
        formulaArea.setText(savedFormulaText);
        formulaField = null;
        
        startLevelField.setText(""); //$NON-NLS-1$
        endLevelField.setText(""); //$NON-NLS-1$
        
        FieldListProvider.LoopOn l = ((FieldListProvider.LoopOn)loopOnCombo.getSelectedItem());

        // A grouped loop gets no field provider, which disables the formula and hierarchy options
        // below.
        if (l != null && !isGroupedLoop())
        {
            fieldProvider = masterReport.fieldListFor(sandbox, l.providerId);
        }
        else
        {
            fieldProvider = null;            
        }

        // Run again because the grouped state may have changed with the loop choice.
        setDatesEnabled(overrideCheckBox.isSelected());
        
        if (fieldProvider == null)
        {
            // disable filter options
            setFormulaOptionsEnabled(false);
            setHierarchyEnabled(false);
        }
        else
        {
        	// set filter options according to what type it is
        	setHierarchyEnabled(DefaultFieldListProvider.isFlagged(fieldProvider.getFieldDataProviderId()));
        	
            // enable filter options
            setFormulaOptionsEnabled(true);

            // The group-by and hierarchy lists share a single field type criteria.
            DefaultFieldListProvider.FieldTypeCriteria criteria = new DefaultFieldListProvider.FieldTypeCriteria(8235);

            // The models are created once and reloaded afterwards, so groupByCombo keeps its model
            // object.
            if (fieldModel == null)
            {
                fieldModel = new FieldListModel(fieldProvider, criteria);
                hierarchyModel = new FieldListModel(fieldProvider, criteria);
                groupByCombo.setModel(fieldModel);
            }
            else
            {
                fieldModel.reload(fieldProvider, criteria);
                hierarchyModel.reload(fieldProvider, criteria);
            }
            
            // get label fields for provider
            FieldListModel model = new FieldListModel(fieldProvider, new DefaultFieldListProvider.FieldDataTypeCriteria(2));
            // add default first choice
            model.insertItem(0, strings.getString("defaultLabelField")); // $NON-NLS-1$
            labelFieldCombo.setModel(model);
            labelFieldCombo.setSelectedIndex(0);       
            
            filterCombo.setSelectedIndex(-1);
            // Same rule as in the constructor: only type-4 fields can filter.
            ExtIterator fieldIter = fieldProvider.fieldsOfType(4);
            fieldIter.reset();
            if (fieldIter == null || !fieldIter.hasNext())
            {                
                filterCombo.setEnabled(false);
                filterCheckBox.setEnabled(false);                
            }
            else
            {
                filterCombo.setEnabled(true);
                filterCombo.setModel(new IteratorListModel(fieldIter));
                filterCheckBox.setEnabled(true);
            }

            // A fresh, empty filter expression for the new provider; editFormula edits it, and
            // onApply stores it only when the formula box is checked and the text is not empty.
            formulaField =
                new ExpressionField(
                    sandbox, 
                    fieldProvider.getFieldDataProviderId(), 
                    -1, 2,  
                    FieldDataOperator.getParentOperator());
            
            // The dialog is resized to its preferred size only when that is taller or wider than
            // the current size; otherwise the size stays. The local changed flag here is separate
            // from the field of the same name.
            pack();
            
            Dimension oldSize = getSize();
            Dimension size = getPreferredSize();
            boolean changed = false;
            
            if (oldSize.getHeight() < size.getHeight())
            {
                oldSize.height = size.height;
                changed = true;
            }

            if (oldSize.getWidth() < size.getWidth())
            {
                oldSize.width = size.width;
                changed = true;
            }
            
            if (changed)
                setSize(getPreferredSize());
        }

        // The implicit box shows only for a provider whose field data provider id is 1.
        implicitCheckBox.setVisible((fieldProvider !=null && fieldProvider.getFieldDataProviderId() == 1));

        // The style panel receives the loop provider id, or 0 when nothing is selected.
        if (l != null)
            stylePanel.setSeriesIndex(l.providerId);        
        else
            stylePanel.setSeriesIndex(0);        
    }

    /**
     * Index 0 of the calendar combo means no override, so the sandbox default calendar is used. A
     * null result from the calendar dialog leaves the text unchanged.
     */
    public void chooseStartDate(ActionEvent ae)
    {
       
        WorkSchedule calendar;
          
        if (calendarCombo.getSelectedIndex() > 0)
        {
            calendar = (WorkSchedule) calendarCombo.getSelectedItem();
        }
        else
        {
            calendar = sandbox.getDefaultCalendar();
        }
        
        CalendarDialog dlg = 
            CalendarDialog.showFromText(this, sandbox, calendar, 
                    startDateField.getText());
        dlg.show();
        
        String choice = dlg.getFormattedDate();
        
        if (choice != null)
        {
            startDateField.setText(choice);            
        }
    }

    /**
     * Works like chooseStartDate, for the finish field.
     */
    public void chooseFinishDate(ActionEvent e)
    {
        
        WorkSchedule calendar;
          
        if (calendarCombo.getSelectedIndex() > 0)
        {
            calendar = (WorkSchedule) calendarCombo.getSelectedItem();
        }
        else
        {
            calendar = sandbox.getDefaultCalendar();
        }
        
        CalendarDialog dlg = 
            CalendarDialog.showFromText(this, sandbox, calendar, 
                    finishDateField.getText());
        dlg.show();
        
        String choice = dlg.getFormattedDate();
        
        if (choice != null)
        {
            finishDateField.setText(choice);            
        }  
    }

    /**
     * The expression is created on demand and dropped again if that first edit is cancelled, so
     * startExpression returns to null. Text other than the placeholder is parsed first, so the
     * editor opens on what the field shows; a confirmed edit writes the expression text back into
     * the field.
     */
    public void editStartFormula(ActionEvent ae)
    {
        boolean operandCreated = false;
    
        if (startExpression == null)
        {
            startExpression = 
                new ExpressionField(sandbox, 0, -1, 
                        2,  
                        FieldDataOperator.getParentOperator());
            startExpression.setDefaultText(strings.getString("startFormulaName")); // $NON-NLS-1$
            operandCreated = true;
        }
        
        if (!startDateField.getText().equals(strings.getString("startDateDefault")))
        {
            startExpression.tryParse(sandbox, 
                sandbox.getGlobalFieldList(),
                startDateField.getText());
        }

        ExpressionEditDialog dlg =
            new ExpressionEditDialog(
                    sandbox,
                    sandbox.getGlobalFieldList(),
                    startExpression,
                    false,
                    true, new FieldDateData());  

        dlg.show();
        
        if (dlg.isConfirmed())
        {
            startDateField.setText(startExpression.getExpressionText((FieldSandbox)sandbox));
        }
        else
        {
            if (operandCreated)
            {
                startExpression = null;
            }
        }
    }
       
    /**
     * Mirrors editStartFormula for the finish date, using endExpression and the finish
     * placeholder.
     */
    public void editFinishFormula(ActionEvent ae)
    {
        boolean operandCreated = false;
    
        if (endExpression == null)
        {
            endExpression = 
                new ExpressionField(sandbox, 0, -1, 
                        2,  
                        FieldDataOperator.getParentOperator());
            endExpression.setDefaultText(strings.getString("endFormulaName")); // $NON-NLS-1$
            operandCreated = true;
        }
        
        if (!finishDateField.getText().equals(strings.getString("finishDateDefault")))
        {
            endExpression.tryParse(sandbox, 
                sandbox.getGlobalFieldList(),
                finishDateField.getText());
        }

        ExpressionEditDialog dlg =
            new ExpressionEditDialog(
                    sandbox,
                    sandbox.getGlobalFieldList(),
                    endExpression,
                    false,
                    true, new FieldDateData());
        
        dlg.show();
        
        if (dlg.isConfirmed())
        {
            finishDateField.setText(endExpression.getExpressionText((FieldSandbox)sandbox));
        }
        else
        {
            if (operandCreated)
            {
                endExpression = null;
            }
        }
    }
    
    /**
     * Edits formulaField for the current provider with a boolean result type. The text area and
     * check box are refreshed after the dialog closes whether or not it was confirmed, and the box
     * is checked only when the text is not blank.
     */
    public void editFormula(ActionEvent ae)
    {
        ExpressionEditDialog dlg =
            new ExpressionEditDialog(
                sandbox,
                fieldProvider,
                formulaField,
                false,
                true, new FieldBooleanData());

        dlg.show();
        
        formulaArea.setText(formulaField.getExpressionText((FieldSandbox)sandbox));
        formulaCheckBox.setSelected(formulaArea.getText().trim().length() > 0);
    }

    /**
     * Unchecking hides the text but keeps it in savedFormulaText, and checking restores it.
     * onApply stores the formula only when the box is checked and the text is not empty.
     */
    public void onFormulaToggle(ActionEvent ae)
    {
        if (!formulaCheckBox.isSelected())
        {
            savedFormulaText = formulaArea.getText();
            formulaArea.setText(""); // $NON-NLS-1$
        }
        else
        {
            formulaArea.setText(savedFormulaText);
        }        
    }

    /**
     * Index -1 clears the combo, and the combo's listener then keeps the box unchecked. Checking
     * again restores the saved index, which is 0 after a refresh.
     */
    public void onFilterToggle(ActionEvent ae)
    {
        if (!filterCheckBox.isSelected())
        {
            savedFilterIndex = filterCombo.getSelectedIndex();
            filterCombo.setSelectedIndex(-1);
        }
        else
        {
            filterCombo.setSelectedIndex(savedFilterIndex);
        }
        filterCombo.repaint();    
    }
    
    /**
     * Works like onFilterToggle, and also updates the grouped-by text to the restored group-by
     * choice.
     */
    public void onGroupByToggle(ActionEvent ae)
    {
        if (!groupByCheckBox.isSelected())
        {
            savedGroupByIndex = groupByCombo.getSelectedIndex();
            groupByCombo.setSelectedIndex(-1);
            groupedByLabel.setText(""); //$NON-NLS-1$
        }
        else
        {
            groupByCombo.setSelectedIndex(savedGroupByIndex);
            groupedByLabel.setText(MessageFormat.format(strings.getString("_Grouped_By_0_"), groupByCombo.getSelectedItem()));
        }
        groupByCombo.repaint();
    }
    
    /**
     * Index 0 stands for no hierarchy filter. The previous choice goes into lastIntervalIndex and
     * is restored when the box is checked again, defaulting to 1 if none was stored.
     */
    public void onHierarchyToggle(ActionEvent e)
    {
        if (!hierarchyFilterCheckBox.isSelected())
        {
            lastIntervalIndex = hierarchyCombo.getSelectedIndex();
            hierarchyCombo.setSelectedIndex(0);
        }
        else
        {
            hierarchyCombo.setSelectedIndex(lastIntervalIndex);
        }
        setLevelsEnabled(getFieldData());        
    }
    
    /**
     * A new loop choice resets every provider-dependent choice through refreshFieldLists.
     */
    public void onLoopOnChanged(ActionEvent e)
    {
        refreshFieldLists();
    }

    public void onCalendarChanged(ActionEvent e)
    {        
    }
    
    /**
     * Closes without writing anything; only an earlier Apply has changed the block.
     */
    public void onCancel(ActionEvent ae)
    {
        dispose();
    }

    public void onHelp(ActionEvent ae)
    {
        showHelp();
    }
    
    /**
     * Applies first and closes only when the apply succeeded; on failure the apply has been undone
     * and the dialog stays open for correction.
     */
    public void onOk(ActionEvent ae)
    {
        onApply(ae);
        
        if (!inputInvalid)
        {
            dispose();
        }
    }

    /**
     * Writes every tab back into the block inside one undo step. recordUndo captures the block
     * first; if any check fails, undoUndo reverts the step and a notice is shown; endUndo closes
     * the step in both cases.
     */
    public void onApply(ActionEvent ae)
    {
        inputInvalid = false;
        ExtUndoManager testUndoMgr = reportComponent.getReport().getUndoManager();

        testUndoMgr.startUndo("Edit_Bubble_Block"); // $NON-NLS-1$
        chartParams.recordUndo();
        
        FieldListProvider.LoopOn selectedItem = (FieldListProvider.LoopOn) loopOnCombo.getSelectedItem();
        
        // Command, style and series panels save first; the series grid copies its edited rows into
        // the block's series list.
        commandPanel.save();
        stylePanel.storeStyles(chartParams);
        
        seriesGrid.syncSeries(chartParams);
        
        // get values for paremeters from dialog
        chartParams.valueFormat = legendFormat;
        // Working copies go back to the block under the same pairings used when they were loaded.
        chartParams.labelFormat = labelFormat;
        chartParams.fillColor  = chartColor;
        chartParams.borderColor  = gridColor;
        chartParams.background  = backgroundColor;
        chartParams.countFormat  = tooltipFormat;
        chartParams.sizeFormat  = labelContentFormat;
        chartParams.legendVisible  = gridEnabled;
        chartParams.foregroundColor  = labelColor;
        chartParams.limit = legendIndex; //used to set dialog values in GridPropDlg
        chartParams.precision = labelIndex;
        chartParams.setTitle(titleField.getText());
        chartParams.labelMode = legendCombo.getSelectedIndex();
        // Inverse of the constructor mapping: a slider value of 75 gives (100 - 75) / 100 = 0.25.
        chartParams.bubbleScale = (float)(100 - transparencySlider.getValue()) / 100.0f;
        chartParams.scaleMode = gridCombo.getSelectedIndex();
        chartParams.columnMode = toolTipCombo.getSelectedIndex();
        chartParams.sizeMode = labelContentCombo.getSelectedIndex();
        
        // An unchecked hierarchy box stores level 0 whatever the combo shows.
        if (hierarchyFilterCheckBox.isSelected())
            chartParams.setLevel(hierarchyCombo.getSelectedIndex());
        else
        	chartParams.setLevel(0);
        
        // The loop choice becomes the view override (its loop type) and the view definition id
        // (its provider id); with no choice, these are -1 and 0.
        if (selectedItem != null)
        { 
            ((BasicBlock)chartParams).setViewOverride(selectedItem.loopType); // loop on
            chartParams.setViewDefinitionId(selectedItem.providerId);
        }
        else
        {
            ((BasicBlock)chartParams).setViewOverride(-1);
            chartParams.setViewDefinitionId(0);
        }
               
        // make the style filters use the block's provider
        for (int count = 0; count < chartParams.bubbleStyles.size() - 1; count++)
        {
            // Every style except the last must filter on the block's view definition. The first
            // mismatch shows a notice and marks the input invalid, which rolls this apply back at
            // the end; each mismatched filter is then requested again through getFilter with the
            // view definition id.
            if (chartParams.getBubbleStyle(count).filter.getProviderId() != ((PrimitiveBlock)chartParams).viewDefinitionId)
            {
                if (!inputInvalid)
                {
                    MessageDialog.showNotice(strings, "Style_filters_have_been_set");
                    inputInvalid = true;
                }
                
                chartParams.getBubbleStyle(count).getFilter(sandbox, ((PrimitiveBlock)chartParams).viewDefinitionId);
            }
        }
            
        //always use the default style provider, not the saved one
        chartParams.getBubbleStyle(chartParams.bubbleStyles.size() - 1).getFilter(sandbox, ((PrimitiveBlock)chartParams).viewDefinitionId);

        // Group-by is stored only when checked. When a group-by is set and there is more than one
        // style, a notice says the extra styles go unused, but the apply does not fail.
        if (groupByCheckBox.isSelected())
        {
            chartParams.setGroupByField((Field)groupByCombo.getSelectedItem());
        }
        else
        {
            chartParams.setGroupByField((Field) null);
        }           

        if (chartParams.getGroupByField() != null && chartParams.bubbleStyles.size() > 1)
        {
            MessageDialog.showNotice(strings, "UnusedStyles"); //$NON-NLS-1$
        }
        
        // Levels are read only when the stored level is 3. A parse failure marks the input invalid
        // and stores 0 and 99; start "1" with an empty end sets 1 first, then fails and ends at 0
        // and 99.
        if (((BasicBlock)chartParams).getLevel() == 3)
        {
            try
            {
                ((BasicBlock)chartParams).minLevel = Integer.parseInt(startLevelField.getText());
                ((BasicBlock)chartParams).maxLevel = Integer.parseInt(endLevelField.getText());
            }
            catch (Exception exc)
            {
                inputInvalid = true;
                ((BasicBlock)chartParams).minLevel = 0;
                ((BasicBlock)chartParams).maxLevel = 99;
            }
        }
        // Index 0 is the default label entry, meaning no label field.
        if (labelFieldCombo.getSelectedIndex() != 0)
        {
            chartParams.groupField = (Field)labelFieldCombo.getSelectedItem();
        }
        else
        {
            chartParams.groupField = null;
        }
            

        // The filter is stored only while its box is checked; otherwise it is cleared.
        if (filterCheckBox.isSelected())
            ((PrimitiveBlock)chartParams).filterField = (FilterField) filterCombo.getSelectedItem();
        else
            ((PrimitiveBlock)chartParams).filterField = null;

        if (formulaCheckBox.isSelected() && formulaArea.getText().length() != 0)
            ((PrimitiveBlock)chartParams).formulaField = formulaField;
        else
            ((PrimitiveBlock)chartParams).formulaField = null;

        ((BasicBlock)chartParams).overrideTime = overrideCheckBox.isSelected();
        ((BasicBlock)chartParams).groupedLoop = isGroupedLoop();
     
        // A grouped loop resets the span to -1 offsets, the month scale and no schedule; the
        // override branch below can then set them again.
        if (((BasicBlock)chartParams).groupedLoop)
        {
            ((BasicBlock)chartParams).spanStartOffset = -1;
            ((BasicBlock)chartParams).spanEndOffset = -1;   
            ((BasicBlock)chartParams).timeScale = TimeScale.month;
            chartParams.schedule = null;
        }
        
        if (((BasicBlock)chartParams).overrideTime)
        { 
            // Start text that is empty or the placeholder means no start offset (-1). Any other
            // text is parsed into startExpression, created here if needed, and a failed parse
            // marks the input invalid.
            String dateString = startDateField.getText(); 
       
            if (dateString == null || dateString.length() == 0
                    ||
                    dateString.equals(strings.getString("startDateDefault")))
            {
                ((BasicBlock)chartParams).spanStartOffset = -1;
            }
            else
            {
                if (startExpression == null)
                {
                    startExpression = 
                        new ExpressionField(sandbox, 0, -1, 
                                2,  
                                FieldDataOperator.getParentOperator());
                    startExpression.setDefaultText(strings.getString("startFormulaName")); // $NON-NLS-1$
                }
                
                if (startExpression.tryParse(sandbox, 
                        sandbox.getGlobalFieldList(),
                        dateString)) 
                {                        
                    ((BasicBlock)chartParams).startSpanFormula  = startExpression;
                }
                else
                {
                    inputInvalid = true;
                }

                ((BasicBlock)chartParams).startSpanFormula = startExpression;
            }

            // Finish text follows the same rule as the start; the finish formula is stored on the
            // block only when the parse succeeds.
            dateString = finishDateField.getText(); 
       
            if (dateString == null || dateString.length() == 0
                    ||
                    dateString.equals(strings.getString("finishDateDefault")))
            {
                ((BasicBlock)chartParams).spanEndOffset = -1;
            }
            else
            {
                if (endExpression == null)
                {
                    endExpression = 
                        new ExpressionField(sandbox, 0, -1, 
                                2,  
                                FieldDataOperator.getParentOperator());
                    endExpression.setDefaultText(strings.getString("endFormulaName")); // $NON-NLS-1$
                }
                
                if (endExpression.tryParse(sandbox, 
                        sandbox.getGlobalFieldList(),
                        dateString)) 
                {                        
                     ((BasicBlock)chartParams).endSpanFormula  = endExpression;
                }
                else
                {
                    inputInvalid = true;
                }
            }

            // interval for displaying stuff
            TimeScale interval = (TimeScale) intervalCombo.getSelectedItem();
            
            // A null interval keeps whatever scale the block already has.
            if (interval != null)
                 ((BasicBlock)chartParams).timeScale = interval;
            
            // Only indexes above 0 are real calendars; index 0 stores no schedule.
            if (calendarCombo.getSelectedIndex() > 0)
                chartParams.schedule = 
                    (WorkSchedule) calendarCombo.getSelectedItem();
            else
                chartParams.schedule = null;
            
            // Format index 0 means the default date format and is stored as null. Any other choice
            // is derived using the detail combo's index as its precision.
            if (timeFormatCombo.getSelectedIndex() > 0)
            {
                ((BasicBlock)chartParams).dateFormat = (FieldDateData.DateFieldFormat) timeFormatCombo.getSelectedItem();
                ((BasicBlock)chartParams).dateFormat = (FieldDateData.DateFieldFormat) ((BasicBlock)chartParams).dateFormat.derive(
                                                        timeDetailCombo.getSelectedIndex(), -1, false);
            }
            else
            	((BasicBlock)chartParams).dateFormat = null;
        }
             
        // The axis panels and the Extras panel apply their own edits; any failure joins the same
        // rollback.
        if (!xAxisPanel.applyChanges())
            inputInvalid = true;

        if (!yAxisPanel.applyChanges())
            inputInvalid = true;            

        if (extendPanel != null && !extendPanel.applyChanges())
        {
            inputInvalid = true;
        }
        
        ((PrimitiveBlock)chartParams).enabled = !implicitCheckBox.isSelected();
        
        // On failure the step is undone and a notice shown. On success the changed flag is set,
        // and the report is refreshed only for the Apply button, because OK reaches this same
        // method and then disposes the dialog.
        if (inputInvalid)
        {
            testUndoMgr.undoUndo();
            MessageDialog.showNotice(strings, "BadInputMessage");
        }
        else
        {
            changed = true;
            // if event was clicked the apply button then send report refresh command
            // if report for dialog was not passed as parameter then do nothing
            if (ae.getSource() == applyButton && reportComponent != null)
            {
                reportComponent.refresh();
            }
        }
        // Closes the undo step in both branches, after undoUndo when the input was invalid.
        testUndoMgr.endUndo();
    }
    
    /**
     * Keeps the box in step with the combo; index -1 means nothing is chosen.
     */
    public void onGroupBySelected(ActionEvent ae)
    {
        groupByCheckBox.setSelected(groupByCombo.getSelectedIndex() != -1);
    }

    /**
     * Keeps the filter box in step with the filter combo; index -1 unchecks it.
     */
    public void onFilterSelected(ActionEvent e)
    {
        filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
    }
    
    /**
     * Index 0 means no hierarchy filter, so the box is unchecked; index 3 enables the level
     * fields.
     */
    public void onHierarchySelected(ActionEvent e)
    {
    	setLevelsEnabled(getFieldData());
    	hierarchyFilterCheckBox.setSelected(hierarchyCombo.getSelectedIndex() != 0);
    } 
     
    /**
     * Each tab change resets the help page. On the data tab it shows the block's stored label
     * field, not edits that have not been applied yet.
     */
    public void onTabChanged(ChangeEvent e)
    {
        applyDialogName();
        
        if (tabs.getSelectedComponent() == dataTabPanel)
        {
            if (((BasicBlock)chartParams).groupField != null)
            {           
                groupedByLabel.setText(
                        MessageFormat.format(strings.getString("Grouped_By_0_"), 
                                new String[]{((BasicBlock)chartParams).groupField.getName()}));
            }
            else
            {
                groupedByLabel.setText(""); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Every tab uses the same help page.
     */
    public void applyDialogName()
    {
       setHelpPage("dlgEditBubbleComponent"); 
    }     
        
    public void onEndLevelChanged(ActionEvent e)
    {
    }

    /**
     * Takes whatever formatInfo the dialog holds when it closes; legendFormat becomes the block's
     * valueFormat on apply.
     */
    public void editLegendProps(ActionEvent ae)
    {
        FormatInfoDlg dlg = 
            new FormatInfoDlg(legendFormat, this, strings, "Legend_Properties_Dlg_Title");
        dlg.setHelpPage("dlgLegendProperties"); 
        dlg.show();
        legendFormat = dlg.formatInfo;
    }

    /**
     * Used by the title button; the result becomes the block's labelFormat on apply.
     */
    public void editLabelProps(ActionEvent ae)
    {
        FormatInfoDlg dlg = 
            new FormatInfoDlg(labelFormat, this, strings, "Label_Properties_Dlg_Title", 7);
        dlg.setHelpPage("dlgLabelProperties"); 
        dlg.show();
        labelFormat = dlg.formatInfo;
    }

    /**
     * Carries the working values into a temporary ChartProvider.ChartParams whose fields
     * GridPropDlg edits, and copies them back only when confirmed. The pairings are: chartColor as
     * the background color, gridColor as foreground, gridEnabled as exploded, hideLabels as
     * enabled2, labelColor as bar color, legendIndex as color index and labelIndex as slice index.
     */
    public void editGridProps(ActionEvent ae)
    {
        //hold chart params
        ChartProvider.ChartParams gridPropsParams = new ChartProvider.ChartParams();        
        gridPropsParams.setBackgroundColor(chartColor);
        gridPropsParams.foregroundColor  = gridColor;
        gridPropsParams.exploded = gridEnabled;
        gridPropsParams.enabled2 = hideLabels;
        gridPropsParams.barColor  = labelColor;
        gridPropsParams.colorIndex = legendIndex; 
        gridPropsParams.sliceIndex = labelIndex;
        // The index of -1 and the chart type taken from the grid combo are inputs only and are not
        // read back.
        gridPropsParams.index = -1;
        gridPropsParams.chartType = gridCombo.getSelectedIndex();
        
        //set dialog values
        GridPropDlg dlg = new GridPropDlg(gridPropsParams, this, 0);
        dlg.show();
        
        //save values if user did not cancel dialog
        if (dlg.confirmed)
        {
            chartColor = gridPropsParams.getBackgroundColor();
            // The background is also read back as an ExtBackgroundColor, which becomes the block
            // background on apply.
            backgroundColor = gridPropsParams.getBackgroundColorInfo();
            gridColor = gridPropsParams.foregroundColor;
            gridEnabled = gridPropsParams.exploded;
            hideLabels = gridPropsParams.enabled2;
            labelColor = gridPropsParams.barColor;
            legendIndex = gridPropsParams.colorIndex;
            labelIndex = gridPropsParams.sliceIndex;
        }
    }

    /**
     * tooltipFormat becomes the block's countFormat on apply.
     */
    public void editTooltipProps(ActionEvent ae)
    {
        FormatInfoDlg dlg = 
            new FormatInfoDlg(tooltipFormat, this, strings, "Tooltip_Properties_Dlg_Title");
        dlg.setHelpPage("dlgTooltipProperties");
        dlg.show();
        tooltipFormat = dlg.formatInfo;
    }
    
    /**
     * labelContentFormat becomes the block's sizeFormat on apply.
     */
    public void editLabelContentProps(ActionEvent ae)
    {
        FormatInfoDlg dlg = 
            new FormatInfoDlg(labelContentFormat, this, strings, "Label_Content_Properties_Dialog");
        dlg.setHelpPage("dlgLabelProperties"); 
        dlg.show();
        labelContentFormat = dlg.formatInfo;
    }
    
    /**
     * Derives the chosen format, or the default one when index 0 is chosen, with the new
     * precision, and rebuilds the format list from the result. The guard skips all of this while
     * onTimeFormatSelected is moving the detail combo.
     */
    public void onTimeDetailChanged(ActionEvent ae)
    {
        if (suppressDateSync)
            return;
        
        FieldDateData dateData = new FieldDateData();
        
        FieldFormat dateFormat;
        
        if (timeFormatCombo.getSelectedIndex() > 0)
            dateFormat = (FieldFormat) timeFormatCombo.getSelectedItem();
        else
            dateFormat = dateData.getDefaultFormat();
    
        FieldFormat newFormat = dateFormat.derive(
            timeDetailCombo.getSelectedIndex(), -1, false);
        
        timeFormatCombo.setModel(dateData.buildFormatModel(newFormat, false));
    }
    
    /**
     * Choosing index 0, the default format, moves the detail combo to the default precision when
     * it differs. suppressDateSync is set around that change so onTimeDetailChanged does not
     * rebuild the format list during this selection.
     */
    public void onTimeFormatSelected(ActionEvent ae)
    {
        if (timeFormatCombo.getSelectedIndex() == 0)
        {
            FieldDateData dateData = new FieldDateData();
            
            if (dateData.getDefaultFormat().getPrecision() != timeDetailCombo.getSelectedIndex())
            {
                suppressDateSync = true;
                timeDetailCombo.setSelectedIndex(dateData.getDefaultFormat().getPrecision());
                suppressDateSync = false;
            }
        }        
    }
    
    /**
     * Turning override on puts the placeholder text back into empty date fields, so the enabled
     * fields are not left blank.
     */
    public void onOverrideToggle(ActionEvent ae)
    {
        if (overrideCheckBox.isSelected())
        {
            if (startDateField.getText().length() == 0)
            {
                startDateField.setText(strings.getString("startDateDefault"));
            }
            
            if (finishDateField.getText().length() == 0)
            {
                finishDateField.setText(strings.getString("finishDateDefault"));
            }
        }
        
        
        setDatesEnabled(overrideCheckBox.isSelected());        
    }
    
    /**
     * Undo entry that swaps the format settings of the edited block
     */
    class UndoReportEditBubbleDlg extends ExtUndo
    {
        /**
         * Saved formats that swapFormats exchanges with the block's; dialog identifies the block
         * through getChartParams.
         */
        public FormatInfo savedValueFormat;
        public FormatInfo savedLabelFormat;
        public FormatInfo savedCountFormat;
        public FormatInfo savedSizeFormat;
        public ReportEditBubbleDlg dialog;       
        
        /**
         * Exchanging the four formats is its own inverse, so undo and redo both call it after the
         * base step: two swaps restore the original pairing.
         */
        private void swapFormats()
        {
            FormatInfo temp = getChartParams(dialog).valueFormat;
            getChartParams(dialog).valueFormat = savedValueFormat;
            savedValueFormat = temp;
            
            temp = getChartParams(dialog).countFormat;
            getChartParams(dialog).countFormat = savedCountFormat;
            savedCountFormat = temp;
            
            temp = getChartParams(dialog).sizeFormat;
            getChartParams(dialog).sizeFormat = savedSizeFormat;
            savedSizeFormat = temp;
            
            temp = getChartParams(dialog).labelFormat;
            getChartParams(dialog).labelFormat = savedLabelFormat;
            savedLabelFormat = temp;
        }

        @Override
        public void undo()
        {
            super.undo();
            swapFormats();
        }
        
        @Override
        public void redo()
        {
            super.redo();
            swapFormats();
        }
    }     
    
    /**
     * Grid of three fixed rows (X value, Y value, bubble value) over eight columns: plot label,
     * provider, field, label, operator, format, precision and time scale. It serves as its own
     * data model and edits copies of the block's series, so the block changes only when syncSeries
     * runs during apply.
     */
    class SeriesFormatGrid extends PopupMenuGrid implements GridDataModel
    {
        
        private static final long serialVersionUID = 1L;

        /**
         * Editors are built once in the constructor and reused; getCellEditor swaps their models
         * for each cell.
         */
        private GridCellComboBoxEditor nameEditor;

        private GridCellWithButtonEditor buttonEditor;

        private FieldListModel fieldEditorModel;

        private GridCellComboBoxEditor seriesFieldEditor;

        private GridCellComboBoxEditor operatorEditor;

        /**
         * Expression of the field cell being edited; editCellFormula does nothing while it is
         * null.
         */
        private ExpressionField currentExpression = null;

        /**
         * Reused for precision previews in column 6; its digit and grouping settings are
         * overwritten before each use.
         */
        private NumberFormat numberFormat = new DecimalFormat();

        private GridCellComboBoxRenderer comboRenderer;

        private GridCellComboBoxEditor formatEditor;

        /**
         * Accepts every numeric field, and a non-numeric one only if it has data type 2; clone
         * returns the same instance because the criteria holds no state. It limits the X and Y
         * rows' field choices.
         */
        private Criteria fieldCriteria =
            new Criteria()
            {
                @Override
                public boolean accepts(Object object)
                {
                    if (!((Field)object).isNumeric())
                        return ((Field)object).getDataType() == 2;
                    else
                        return true;
                }
                @Override
                public Object clone()
                {
                    return this;
                }
            };

        /**
         * Copies of the block's series, one per grid row, indexed by getSeries.
         */
        public ArrayList series;
        
        public ReportBubble2D.SeriesParams getSeries(int row)
        {
            return (ReportBubble2D.SeriesParams) series.get(row);
        }
        
        /**
         * Replaces the block's list with fresh copies, so later grid edits do not reach the block
         * until the next sync.
         */
        public void syncSeries(ReportBubble2D.ChartParams params)
        {
            params.seriesList.clear();
            for (int count = 0; count < series.size(); count++)
            {
                params.seriesList.add(new ReportBubble2D.SeriesParams(getSeries(count)));
            }
        }

        public SeriesFormatGrid(ReportBubble2D.ChartParams params)
        {
            super(null, null, null, false, true);

            // Each series is copied when loaded, so grid edits stay off the block.
            series = new ArrayList(params.seriesList.size());
                    
            for (int count = 0; count < params.seriesList.size(); count++)
                series.add(new ReportBubble2D.SeriesParams(params.getSeries(count)));
            
            setDataModel((GridDataModel) this);

            if (seriesFieldEditor == null)
            {
                DefaultComboBoxModel model = new DefaultComboBoxModel();
                
                FieldListProvider editorProvider = null;
                ExtIterator iter = getSandbox(ReportEditBubbleDlg.this).fieldListProviders();
                
                while (iter.hasNext())
                {
                    editorProvider = (FieldListProvider) iter.next();
                    
                    // Provider choices only list providers that take type-4 fields, plus views
                    // that FieldListModel accepts.
                    if (editorProvider.hasFieldsOfType(4))
                        model.addElement(editorProvider);                
                }
                
                Iterator viewIter = getSandbox(ReportEditBubbleDlg.this).viewFieldListProviders();
                
                while (viewIter.hasNext())
                {
                    ViewFieldListProvider viewEditorProvider = (ViewFieldListProvider) viewIter.next();
                    
                    if (FieldListModel.accepts(viewEditorProvider))
                        model.addElement(viewEditorProvider);                
                }

                
                seriesFieldEditor = new GridCellComboBoxEditor(model);
            }

            if (nameEditor == null)
            {
                // The field-name editor starts with an empty model that is reloaded for each cell;
                // the button variant wraps it and opens editCellFormula for expression fields.
                fieldEditorModel = new FieldListModel(null, null);
                nameEditor = new GridCellComboBoxEditor(fieldEditorModel);

                buttonEditor = new GridCellWithButtonEditor(nameEditor);
                buttonEditor.getButton().addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        editCellFormula();
                    }
                });
            }

            // Default operator list; getCellEditor replaces its model for each row with only the
            // operators the field's data allows.
            if (operatorEditor == null)
            {
                DefaultComboBoxModel opModel = new DefaultComboBoxModel();
                opModel.addElement(FieldDataOperator.getMinOperator());
                opModel.addElement(FieldDataOperator.getMaxOperator());
                opModel.addElement(FieldDataOperator.getSumOperator());
                opModel.addElement(FieldDataOperator.getAvgOperator());
                operatorEditor = new GridCellComboBoxEditor(opModel);
            }

            setFixedColumnCount(2);

            comboRenderer = new GridCellComboBoxRenderer();
            formatEditor = new GridCellComboBoxEditor();
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int col, Object value)
        {
            // Operator, format, precision and time scale columns render as combos; the other
            // columns use the default renderer.
            switch (col)
            {
                case 4 :
                case 5 :
                case 6 :
                case 7 :
                    return comboRenderer;
                default :
                    return super.getCellRenderer(row, col, value);
            }
        }

        @Override
        public GridCellEditor getCellEditor(int row, int col, Object value)
        {
            // Editors are chosen per column from the row's current field and a copy of its field
            // data.
            Field field = getSeries(row).field;

            // get the type of this field
            FieldData fieldData = field.getDataCopy();
            FieldFormat defaultFormat = getSeries(row).getDefaultFormat();

            switch (col)
            {
            // the plot label has no editor
            case 0: 
                return null;
            // field type   
            case 1:
                return seriesFieldEditor;
                
            case 2 : // field
                // The field list is reloaded for the row's provider each time. Row 2, the bubble
                // value, offers any field under the default criteria, while rows 0 and 1 use
                // fieldCriteria. The first entry is either the row's own expression, edited
                // through the button editor, or a new "0" expression offered as a starting point.
                int pId = field.getProviderId();

                FieldListProvider provider = masterReport.fieldListFor(ReportEditBubbleDlg.getSandbox(ReportEditBubbleDlg.this), pId);

                fieldEditorModel.reload(provider, (row == 2) ? FieldListModel.DEFAULT_CRITERIA : fieldCriteria); 
                
                if (field.getFieldId() < 0 && value instanceof ExpressionField)
                {
                    currentExpression = (ExpressionField) value;

                    fieldEditorModel.insertItem(0, currentExpression);
                    return buttonEditor;
                }
                else
                {
                    currentExpression = null;
                
                    fieldEditorModel.insertItem(0, Cell.createExpressionField(ReportEditBubbleDlg.getSandbox(ReportEditBubbleDlg.this), provider.getFieldDataProviderId(), "0"));
                    
                    return nameEditor;
                }
            case 4 : // operator
                {
                // Sum is offered only when the data can be incremented and average only when it
                // can be offset by one; min and max are always listed.
                DefaultComboBoxModel op = new DefaultComboBoxModel();

                if (fieldData.canIncrement(getSandbox(ReportEditBubbleDlg.this), fieldData))
                    op.addElement(FieldDataOperator.getSumOperator());
                if (fieldData.canOffsetByOne(getSandbox(ReportEditBubbleDlg.this), fieldData))
                    op.addElement(FieldDataOperator.getAvgOperator());

                op.addElement(FieldDataOperator.getMinOperator());
                op.addElement(FieldDataOperator.getMaxOperator());

                operatorEditor.setModel(op);
                return operatorEditor;
                }
            case 5 : // format
            {
                //set up format using default value
                 
                if (field instanceof UnitGroup.Provider
                    && fieldData instanceof UnitGroup.MutableUnitProvider)
                {
                    // For a field that carries a unit group and data that accepts one, the data
                    // copy is set to the group's base unit before the format list is built from
                    // it.
                    UnitGroup group = ((UnitGroup.Provider) field).getUnitGroup();
                    UnitGroup.MutableUnitProvider unitProvider = (UnitGroup.MutableUnitProvider) fieldData;
                    unitProvider.setUnitGroup(group);
                    unitProvider.setUnit(group.getBaseUnit());
                }

                // The second argument tells the list whether the series has no format of its own.
                formatEditor.setModel(fieldData.buildFormatModel(
                    defaultFormat, getSeries(row).isFormatUnset()));
                 
                return formatEditor;
            }
            case 6 : // precision
            {
                formatEditor.setModel(fieldData.buildPrecisionModel(defaultFormat));
                return formatEditor;
            }
            case 7 : // time scale
            {
                formatEditor.setModel(fieldData.buildTimeScaleModel(defaultFormat));
                return formatEditor;
            }                
            }
            return super.getCellEditor(row, col, value);
        }

        @Override
        public Object getCellValue(int row, int col)
        {

            // Returns the display value for each column; cells with nothing to show return an
            // empty string.
            Object obj = ""; // $NON-NLS-1$
            ReportBubble2D.SeriesParams sr = getSeries(row);
            
            // Row indexes 0, 1 and 2 map to these labels, which is why the grid has exactly three
            // rows.
            String[] valuesLabels = 
            {
                strings.getString("X_Value"), // $NON-NLS-1$
                strings.getString("Y_Value"), // $NON-NLS-1$
                strings.getString("Bubble_Value") // $NON-NLS-1$
            };
            
            if (sr != null)
            {
                Field field = sr.field;
                FieldFormat format = sr.getDefaultFormat();
                
                switch (col)
                {
                    case 0 :
                        return valuesLabels[row];
                    case 1 :
                        return ReportEditBubbleDlg.getSandbox(ReportEditBubbleDlg.this).getFieldListProvider(sr.field.getProviderId());
                    case 2 :
                        return sr.field;
                    case 3 :
                        return sr.getDisplayName();
                    case 4 :
                        // The operator column is blank where no operator applies; otherwise it
                        // shows the chosen operator or the field's default.
                        if (isOperatorApplicable(sr))
                        {
                            if (sr.operator != null)
                                return sr.operator.toString();
                            else
                                return sr.field.getDefaultOperator();
                        }
                        else
                            return ""; // $NON-NLS-1$
                    case 5 :
                    	                     
                        // An unset format is shown wrapped as a default string, so it reads as the
                        // inherited default rather than a chosen format.
                        if (format != null)
                        {
                            if (sr.isFormatUnset())
                                obj = new FieldData.DefaultString(format.toString());
                            else
                                obj = format;
                        }
                        else
                            obj = ""; // $NON-NLS-1$

                        break;
                    case 6 :                       
                        if (format != null)
                        {
                            // Positive decimal places show a sample number at the format's
                            // precision, negative ones a time mode label, and zero shows nothing.
                            // With precision 2 and grouping on, a sample of 1234.5 would read
                            // 1,234.50 in an English locale.
                            int decimals = field.getDataCopy().getDecimalPlaces(format);
                            int precision = format.getPrecision();
                           
                            if (decimals > 0)
                            {
                                numberFormat.setMaximumFractionDigits(precision); 
                                numberFormat.setMinimumFractionDigits(precision); 
                                numberFormat.setGroupingUsed(format.isGroupingUsed()); 
                                obj = numberFormat.format(format.getSampleValue());
                            }
                            else if (decimals < 0)
                            {
                                obj = FieldData.getTimeModeLabel(precision);
                            }
                            else
                                obj = ""; // $NON-NLS-1$
                        }
                        else
                            obj = ""; // $NON-NLS-1$
                        break;
                    case 7 :
                        if (format != null)
                        {
                            // Scale kind 1 shows the time scale, 2 shows it as a per-unit string
                            // ("/" followed by the scale name), 3 shows it as a rate, and any
                            // other kind shows nothing.
                            int scale = field.getDataCopy().getScaleKind(format);
                            
                            switch (scale)
                            {
                                case 1 :
                                    obj = TimeScale.forOrdinal(format.getTimeMode());
                                    break;
                                case 2:
                                    obj  = "/" + TimeScale.forOrdinal(format.getTimeMode()).toString(); // $NON-NLS-1$
                                    break;
                                case 3:
                                    obj = new TimeScale.Rate(format.getTimeMode());
                                    break;
                                default:
                                  obj = "";                              
                            }                
                        }
                        else
                            obj = ""; // $NON-NLS-1$
                        break;
                }
            }

            return obj;
        }

        @Override
        public boolean setCellValue(Object value, int row, int col)
        {
            // Applies one edit to the row's series copy and fires change events over the columns
            // whose display depends on it. Provider, field, label and operator edits return true
            // once stored; format, precision and time scale edits signal through fireCellsChanged
            // and the dialog's changed flag and return false.
            ReportBubble2D.SeriesParams sr = getSeries(row);
            Field field = sr.field;
            switch (col)
            {
            // field type
            case 1:
            {
                if (value instanceof FieldListProvider)
                {    
                    FieldListProvider newProvider = (FieldListProvider) value;
                    // Picking the same provider does nothing. A new provider selects the first of
                    // its fields that the report's set criteria accept, or a "0" expression when
                    // none does; operator and label are cleared so they are recomputed for the new
                    // field.
                    if (newProvider.getFieldDataProviderId() != sr.field.getProviderId())
                    {
                        // do a global search for this field id
                        Criteria fieldCriteria = 
                            reportComponent.designPanel.report.getSetCriteria(newProvider.getFieldDataProviderId());
                        
                        ExtIterator iter = new CriteriaExtIterator(newProvider.allFields(), fieldCriteria);
                        
                        iter.reset();
                        
                        if (iter.hasNext())
                        {
                        	sr.field = (Field) iter.current();
                        }
                        else
                        {
                            sr.field = 
                                Cell.createExpressionField(getSandbox(ReportEditBubbleDlg.this), newProvider.getFieldDataProviderId(), "0"); // $NON-NLS-1$                            
                        }
                        sr.operator = null;
                        sr.label = null;
                        
                        // reset format (as for a new field: a text field has no default format, and
                        // a new data type drops it)

                        if (!sr.isFormatUnset() && (sr.field.getDataType() != field.getDataType()
                            || !sr.getDefaultFormat().isCompatibleWith(sr.field.getFieldData())))
                            sr.setFormat((FieldFormat)null);

                        // Where an operator applies, the new field starts with sum, otherwise with
                        // none; every cell from provider to time scale is redrawn.
                        if (isOperatorApplicable(sr))
                            sr.operator = FieldDataOperator.getSumOperator(); 
                        else
                            sr.operator = null;
    
                        fireCellsChanged(row, 1, row, 7);
                        return true;
                    }
                }
                break;
            }

            // field
            case 2 :
                if (value instanceof Field)
                {
                    // The old id shows whether this is a switch from a plain field to an
                    // expression (negative id), which opens the formula editor at once; a switch
                    // from one expression to another does not.
                    int start = sr.field.getFieldId();
                    sr.field = (Field)value;
                    sr.label = null;

                    if (sr.field.getFieldId() < 0 && start >= 0)
                    {
                        currentExpression = (ExpressionField) sr.field;
                        editCellFormula();
                    }
                    // Currently have to clear format here if new field doesn't use it or is of
                    // another data type (a text field's label format takes any data)

                    if (!sr.isFormatUnset()
                        && (sr.field.getDataType() != field.getDataType()
                            || !sr.getDefaultFormat().isCompatibleWith(sr.field.getFieldData())))
                        sr.setFormat((FieldFormat)null);

                    // The field's own default format is cleared as well when it no longer suits
                    // the field's data.
                    if (sr.field.getDefaultFormat() != null)
                    {
                        if (!sr.field.getDefaultFormat().isCompatibleWith(sr.field.getFieldData()))
                            sr.field.setFormat((FieldFormat)null);
                    }

                    fireCellsChanged(row, 2, row, 7);
                    return true;
                }
                break;

            // label
            case 3 :
                // A label equal to the displayed name is not stored, so the row keeps following
                // the field's name until a different text is typed.
                if (!value.equals(sr.getDisplayName()))
                {
                    if (sr.label == null)
                        sr.label = new LocalizableString(value.toString());
                    else
                        sr.label.setValue(value.toString());
                }
                return true;
                
            // operator
            case 4 :
                if (value instanceof FieldDataOperator)
                {
                    sr.operator = (FieldDataOperator) value;
                    return true;
                }
                break;

            case 5 : // format
            {

                if (value instanceof FieldFormat)
                {

                    // The chosen format takes the current precision, time mode and custom flag,
                    // plus other settings through copySettingsFrom, so picking a format style
                    // keeps the precision. Any value that is not a format, such as the default
                    // entry, clears the series format; columns 5 to 7 are redrawn.
                    FieldFormat defaultFormat = sr.getDefaultFormat();
                    FieldFormat format =
                            ((FieldFormat) value).derive(defaultFormat.getPrecision(),
                                    defaultFormat.getTimeMode(), defaultFormat.isCustom());
                    
                    format.copySettingsFrom(defaultFormat);
                    
                    sr.setFormat(format);
                }
                else 
                {
                    sr.setFormat((FieldFormat) null);
                }
            
                // notify renderer that a wide range of cells could need updating
                fireCellsChanged(row, col, row, col + 2);
                ReportEditBubbleDlg.this.changed = true;
            }
            break;
            
            case 6 : // precision
            {
                // Precision comes from a chosen format, from a time mode index, or from the field
                // data's default when the text starts with "<"; otherwise it is unchanged. An
                // unset format gets a derived copy and a set one is changed in place: choosing 3
                // with time mode t on an unset format stores derive(3, t, false).
                FieldFormat defaultFormat = sr.getDefaultFormat();
                int precision = defaultFormat.getPrecision();
                int timeMode = defaultFormat.getTimeMode();
                
                if (value instanceof FieldFormat)
                    precision = ((FieldFormat) value).getPrecision();                
                else
                {
                    int modeIndex = FieldData.indexOfTimeMode(value);

                    if (modeIndex != -1)
                        precision = modeIndex;
                    else if (value.toString().startsWith("<")) // $NON-NLS-1$
                        // restore default
                        precision = field.getDataCopy().getDefaultFormat().getPrecision();
                }
                
                if (sr.isFormatUnset())
                    sr.setFormat(defaultFormat.derive(
                        precision, timeMode, false));
                else
                    defaultFormat.setPrecisionAndTimeMode(precision, timeMode);
                    
                // notify renderer that a wide range of cells could need updating
                fireCellsChanged(row, col - 1, row, col + 1);
                ReportEditBubbleDlg.this.changed = true;
            }
            break;
            
            case 7 : // time scale
            {
                // Only the time mode changes; a value that is not a TimeScaleItem keeps the
                // current mode.
                FieldFormat defaultFormat = sr.getDefaultFormat();
                int precision = defaultFormat.getPrecision();
                int timeMode = defaultFormat.getTimeMode();
                
                if (value instanceof FieldData.TimeScaleItem)
                    timeMode = ((FieldData.TimeScaleItem) value).getScale();                
                
                if (sr.isFormatUnset())
                    sr.setFormat(defaultFormat.derive(
                        precision, timeMode, false));
                else
                    defaultFormat.setPrecisionAndTimeMode(precision, timeMode);
                
                // notify renderer that a wide range of cells could need updating
                fireCellsChanged(row, col - 2, row, col);
                ReportEditBubbleDlg.this.changed = true;
            }
            break;
            }
            return false;
        }

        /**
         * Opens the expression editor on currentExpression with the field list for its provider;
         * the result type accepts only graphable operands and names itself with the
         * GraphableDataName text.
         */
        public void editCellFormula()
        {
            if (currentExpression == null)
                return;
            
            int providerId = currentExpression.getProviderId();
            ExpressionEditDialog dlg =
                new ExpressionEditDialog(
                    getSandbox(ReportEditBubbleDlg.this),
                    masterReport.fieldListFor(getSandbox(ReportEditBubbleDlg.this), providerId),
                    currentExpression,
                    false,
                    false,
                    new FieldData()
                    {
                        @Override
                        public boolean acceptsOperand(FieldData operand)
                        {
                            return operand.isGraphable();
                        }

                        @Override
                        public String getText()
                        {
                            return strings.getString("GraphableDataName"); // $NON-NLS-1$
                        }
                    });

            dlg.show();
        }

        @Override
        public int getNumRows()
        {
            // Fixed at three, one row for each value label in getCellValue.
            return 3;
        }

        @Override
        public int getNumColumns()
        {
            // Matches the eight entries of columnHeaders.
            return 8;
        }

        @Override
        public Object getColumnHeaderValue(int colNum)
        {
            // Out-of-range columns get empty text here and no help info below.
            if (colNum < 0 || colNum >= getNumColumns())
                return ""; // $NON-NLS-1$
            return ReportEditBubbleDlg.getColumnHeaders()[colNum].text;
        }
        
        @Override
        public HelpInfo getColumnHeaderHelpInfo(int colNum)
        {
            if (colNum < 0 || colNum >= getNumColumns())
                return null;
            return new HelpInfo(ReportEditBubbleDlg.getColumnHeaders()[colNum]);            
        }

        @Override
        public Object getRowHeaderValue(int rowNum)
        {
            return null;
        }

        /**
         * With no loop choice or a negative loop provider id, operators always apply. With
         * group-by unchecked, or a field from provider 0, they apply only when the sandbox
         * relation between the loop provider and the field's provider is -1. With group-by checked
         * and a field from any other provider, they always apply.
         */
        public boolean isOperatorApplicable(ReportBubble2D.SeriesParams sr)
        {
            FieldListProvider.LoopOn l = (FieldListProvider.LoopOn)
            getLoopOnCombo(ReportEditBubbleDlg.this).getSelectedItem();

            if ((l == null) || (l.providerId < 0))
            {
                return true;
            }

            if (!ReportEditBubbleDlg.getGroupByCheckBox(ReportEditBubbleDlg.this).isSelected() || sr.field == null
                                                      || sr.field.getProviderId() == 0)
            {
                int fieldprov = sr.field.getProviderId();                
                return (getSandbox(ReportEditBubbleDlg.this).getProviderRelation(l.providerId, fieldprov) == -1);
            }

            return true;
        }

        /**
         * Columns 0 to 3 are always editable. The operator column follows isOperatorApplicable,
         * format needs format choices, precision needs a non-zero number of decimal places, and
         * time scale a non-zero scale kind, matching what getCellValue shows.
         */
        @Override
        public boolean isCellEditable(int row, int col)
        {
            ReportBubble2D.SeriesParams sr = getSeries(row);
            Field field = sr.field;

            switch (col)
            {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            
            // operator
            case 4 :
                return isOperatorApplicable(getSeries(row));

            //format
            case 5: 
                return field.getDataCopy().getChoices() != null;

            //precision
            case 6: 
                return field.getDataCopy().getDecimalPlaces(sr.getDefaultFormat()) != 0;
             
            // time scale
            case 7: 
                return field.getDataCopy().getScaleKind(sr.getDefaultFormat()) != 0;
            }

            return false;
        }

        @Override
        public boolean clear(int row, int col)
        {
            // Always returns false; no cell value is cleared.
            return false;
        }

    }	

	/**
	 * Static accessors through which the inner classes reach the dialog's block, sandbox, column
	 * headers, loop-on combo and group-by box.
	 */
	public static ReportBubble2D.ChartParams getChartParams(ReportEditBubbleDlg dlg)
	{
		return dlg.chartParams;
	}

	public static Sandbox getSandbox(ReportEditBubbleDlg dlg)
	{
		return dlg.sandbox;
	}
	
	public static GridColHeaderInfo[] getColumnHeaders()
	{
		return columnHeaders;
	}

	public static PopupMenuComboBox getLoopOnCombo(ReportEditBubbleDlg dlg)
	{
		return dlg.loopOnCombo;
	}

	public static ExtJCheckBox getGroupByCheckBox(ReportEditBubbleDlg dlg)
	{
		return dlg.groupByCheckBox;
	} 
    
    
}
