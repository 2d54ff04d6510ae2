/*
 * Modal dialog that edits one chart block of a report. It reads a ChartProvider.ChartParams and a
 * list of series, shows them across layout, data, grouping, command, time-axis and axis tabs, and
 * writes them back on Apply or OK. The constructor calls initialize, which copies style values
 * into fields, clones each series into a working list, builds the controls in setupControls and
 * then fills them from the params. The loop-on combo decides which field provider feeds the
 * grouping, sorting, filter and formula controls, and whether the chart uses a time axis. Apply
 * runs inside one undo group, rolls it back when any input fails, and otherwise replaces the
 * caller's series list with the working copies.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.AdHocFilterComboBox;
import com.selsaza.psnext.fieldengine.DefaultField;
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
import com.selsaza.psnext.framework.SeriesDataFormatPanel;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UnitGroup;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.spreadsheet.AbstractGridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComponent;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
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
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.workflow.CommandListPanel;
import com.selsaza.psnext.workflow.WFActionCmdInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventObject;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog serves as its own callback for three collaborators: StyleToolBar calls the row
 * insert, delete and move methods; SeriesDataFormatPanel reads and writes fieldData and
 * fieldFormat through the accessor methods; and the two AxisDefinitionPanel instances reach the
 * interval combo through getTimeScale and setTimeScale.
 */
public class ReportEditGraphDlg extends ExtJDialog implements StyleToolBar.ActionProvider, AxisDefinitionPanel.TimeSeriesInterface, SeriesDataFormatPanel.Accessor {
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportEditGraphDlg");
    /**
     * Set to true only by applyButtonActionPerformed, and only when no input error was found. Code
     * that opens the dialog reads it after show returns to learn whether anything was committed.
     */
    public boolean confirmed = false;
    /**
     * Reset to false at the start of every apply. Any field that fails to parse, or any sub-panel
     * whose save returns false, sets it. okButtonActionPerformed keeps the dialog open while it is
     * true.
     */
    public boolean hasInputError = false;
    private Sandbox sandbox = null;
    /**
     * Used for its report's undo manager, its design panel's report when a series changes
     * provider, its lock state (which adds the Extras tab) and refresh after Apply.
     */
    public ReportComponent reportComponent = null;
    public MasterReport masterReport;
    /**
     * The params object passed in, edited in place. saveToParams and applyButtonActionPerformed
     * write directly into it, so the undo record taken at the start of apply is the only way back
     * to its earlier state.
     */
    private ChartProvider.ChartParams chartParams;
    /**
     * From here down to sliceStyle the fields hold style values copied out of the params at
     * start-up. GridPropDlg and the format dialogs edit them, and saveToParams writes them back.
     * They are kept apart from chartParams so a cancelled dialog leaves the params untouched.
     */
    private ExtBackgroundColor backgroundColor;
    private ExtBackgroundColor altBackgroundColor;
    private Color color;

    public int primaryStyle;
    public int secondaryStyle;

    /**
     * Stored in the params field exploded; showGridLines is stored in enabled2, labelColor in
     * barColor, displayMode in colorIndex and sliceStyle in sliceIndex. The same pairing is used
     * in initialize, saveToParams and gridPropsButtonActionPerformed, so all three must change
     * together.
     */
    private boolean showDataLabels;
    private boolean showGridLines;
    private Color labelColor;
    private int displayMode;
    private int sliceStyle;
    
    /**
     * The four format fields map to params fields whose names differ: tooltipFormat to
     * percentFormat, seriesLabelFormat to valueFormat, legendFormat to dataLabelFormat and
     * labelFormat to cellFormatInfo.
     */
    private FormatInfo tooltipFormat;
    private FormatInfo seriesLabelFormat;
    private FormatInfo legendFormat;
    private FormatInfo labelFormat;

    private static final long serialVersionUID = 1L;
    /**
     * The number format used by the series format panel. updateFieldData sets it to null when a
     * new field data type cannot use it.
     */
    private FieldFormat fieldFormat = null;
    /**
     * A copy of the data of the series field that last changed the data type. The format panel and
     * gridPropsButtonActionPerformed, whose mode flag 8 depends on its type code, both read it.
     */
    private FieldData fieldData = null;
    /**
     * Filled in setupControls with one provider per loop-on entry, in the same order the entries
     * are added to the combo.
     */
    private ArrayList loopOnTargets = new ArrayList();
    /**
     * The provider behind the grouping tab's controls. refreshFieldSources sets it from the
     * selected loop-on entry, and sets it to null on a time axis. A null value disables the series
     * and hierarchy controls.
     */
    private FieldListProvider fieldProvider = null;

    /**
     * The block-level boolean formula shown read-only in formulaArea. refreshFieldSources builds a
     * new one each time the provider changes, and initialize then copies the stored formula into
     * it.
     */
    private ExpressionField formulaField = null;
    /**
     * Level values saved while the level fields are disabled. enableLevelFields fills them when
     * the fields turn off and writes them back when the fields turn on.
     */
    private int startLevel;
    private int endLevel;
    /**
     * The formula text kept while the formula checkbox is cleared, so that checking it again
     * restores the same text.
     */
    private String formulaText = "";
    /**
     * The combo indexes remembered when a checkbox is cleared and restored when it is checked
     * again. refreshFieldSources resets them to 0. hierarchyIndex starts at 1, so the first check
     * picks the first level after "none".
     */
    private int groupByIndex = 0;
    private int sortByIndex = 0;
    private int hierarchyIndex = 1;
    private int filterIndex = 0;
    private int explodeIndex = 0;
    /**
     * Date-span formulas for the time axis. They are created the first time they are needed,
     * either from stored params, from a formula button or from typed text in apply.
     */
    private ExpressionField startFormula = null;
    private ExpressionField endFormula = null;

    /**
     * The working copies edited by the grid. originalSeries is the caller's list, which apply
     * clears and refills from this one.
     */
    private LinkedNodeList seriesList;
    private LinkedNodeList originalSeries;

    /**
     * Set while timeFormatComboActionPerformed changes the precision combo, so that
     * timePrecisionComboActionPerformed does not rebuild the format model in response.
     */
    private boolean ignoreTimeFormatEvents = false;

    /**
     * Becomes true only at the end of initialize. Until then, refreshFieldSources skips the check
     * that clears series operators.
     */
    private boolean initialized = false;

    /**
     * Default text given to a new custom filter placeholder. setCellValue compares a field's base
     * name against it to tell whether the placeholder is still unedited.
     */
    public static final String customFilterName = bundle.getString("CustomFilterName");
    public static final String customFilterDisplayName = bundle.getString("CustomFilterName");
    /**
     * Built on the first non-null provider and afterwards only pointed at a new provider, so the
     * combos keep their model objects.
     */
    private FieldListModel groupByModel = null;
    private FieldListModel sortByModel = null;

    /**
     * Copy of the params' cleared-field bits, edited by the Extras tab. It exists only when the
     * component is locked and is written back by apply; an empty set is stored as null.
     */
    private BitSet clearedGrids;
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    private JPanel layoutTab = new JPanel();
    private ExtJButton editFormulaButton = new ExtJButton();
    private ExtJButton startCalendarButton = new ExtJButton();
    private ExtJButton finishCalendarButton = new ExtJButton();
    private ExtJButton startFormulaButton = new ExtJButton();
    private ExtJButton finishFormulaButton = new ExtJButton();
    private JScrollPane formulaScrollPane = new JScrollPane();
    private ExtJCheckBox formulaCheckBox = new ExtJCheckBox();
    private ExtJCheckBox implicitCheckBox = new ExtJCheckBox();
    private ExtJCheckBox filterCheckBox = new ExtJCheckBox();
    private ExtJCheckBox sortByCheckBox = new ExtJCheckBox();
    private ExtJCheckBox groupByCheckBox = new ExtJCheckBox();
    private ExtJTextField startField = new ExtJTextField();
    private ExtJTextField finishField = new ExtJTextField();
    private ExtJLabel calendarLabel = new ExtJLabel();
    private ExtJLabel intervalLabel = new ExtJLabel();
    private ExtJLabel finishLabel = new ExtJLabel();
    private ExtJLabel startLabel = new ExtJLabel();
    private ExtJComboBox calendarCombo = new ExtJComboBox();
    private ExtJCheckBox overrideTimeCheckBox = new ExtJCheckBox();
    private ExtJLabel loopOnLabel = new ExtJLabel();
    private PopupMenuComboBox loopOnCombo = new PopupMenuComboBox();
    private ExtJComboBox sortByCombo = new ExtJComboBox();
    private ExtJComboBox groupByCombo = new ExtJComboBox();
    private ExtJComboBox intervalCombo = new ExtJComboBox();
    private ExtJComboBox filterCombo = new ExtJComboBox();
    private JTextArea formulaArea = new JTextArea();
    private JPanel spacerPanel = new JPanel();
    private ExtJLabel timeFormatLabel = new ExtJLabel();
    private ExtJCheckBox sortAscendingCheckBox = new ExtJCheckBox();
    private JPanel timeAxisPanel = new JPanel();
    /**
     * Created in setupControls after the tabs are added. refreshFieldSources calls them, so it
     * cannot run before setupControls finishes.
     */
    private AxisDefinitionPanel xAxisPanel;
    private AxisDefinitionPanel yAxisPanel;
    private JPanel extrasPanel=null;
    private ExtJLabel bottomFillerLabel = new ExtJLabel();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton applyButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJLabel chartTypeLabel = new ExtJLabel();
    private ExtJLabel gridLabel = new ExtJLabel();
    
    /**
     * The grid combo switches between these two models by chart type. updateChartOptions picks
     * alternateGridModel for chart type 6 and defaultGridModel for the rest.
     */
    private DefaultComboBoxModel defaultGridModel = new DefaultComboBoxModel(ChartProvider.gridNames);
    private DefaultComboBoxModel alternateGridModel = new DefaultComboBoxModel(ChartProvider.fullOrNoneNames);
    private ExtJComboBox gridCombo = new ExtJComboBox(defaultGridModel);
    private ExtJComboBox legendCombo = new ExtJComboBox(ChartProvider.legendPositionNames);
    private ExtJComboBox chartTypeCombo = new ExtJComboBox(ChartProvider.chartTypeNames);
    private ExtJComboBox hierarchyCombo = new ExtJComboBox(FieldIteratorProvider.levelNames);

    private ExtJLabel titleLabel = new ExtJLabel();
    private ExtJLabel legendLabel = new ExtJLabel();
    private ExtJTextField titleField = new ExtJTextField();
    private ExtJCheckBox hierarchyCheckBox = new ExtJCheckBox();
    private JPanel levelPanel = new JPanel();
    private ExtJLabel endLevelLabel = new ExtJLabel();
    private ExtJTextField startLevelField = new ExtJTextField();
    private ExtJLabel startLevelLabel = new ExtJLabel();
    private ExtJTextField endLevelField = new ExtJTextField();
    private JPanel gridPanel = new JPanel();
    private ExtJCheckBox cumulativeCheckBox = new ExtJCheckBox();
    private ExtJCheckBox showBreakdownCheckBox = new ExtJCheckBox();
    private JPanel groupingTab = new JPanel();
    private ExtJLabel pieTooltipLabel = new ExtJLabel();
    private ExtJLabel pieSliceLabel = new ExtJLabel();
    private ExtJLabel pieLabelPosLabel = new ExtJLabel();
    private SeriesFormatGrid seriesGrid;
    private JPanel dataTab = new JPanel();

    private ExtGridBagLayout groupingLayout = new ExtGridBagLayout();
    private ExtJComboBox pieSliceCombo = new ExtJComboBox(ChartProvider.tooltipNames);
    private ExtJComboBox tooltipCombo = new ExtJComboBox(ChartProvider.tooltipNames);
    private ExtJComboBox pieLabelPosCombo = new ExtJComboBox(ChartProvider.labelPlacementNames);
    private ExtJLabel dataTabFillerLabel = new ExtJLabel();
    private JPanel otherPanel = new JPanel();
    private ExtJTextField explodePercentField = new ExtJTextField();
    private ExtJLabel otherLabel = new ExtJLabel();
    private ExtJTextField otherField = new ExtJTextField();
    private ExtJCheckBox accumSliceCheckBox = new ExtJCheckBox();
    /**
     * Public so that outside code can reach the explode-filter row. explodeCheckBox reflects
     * whether explodeFilterCombo has a selection.
     */
    public final JPanel explodePanel = new JPanel(new ExtGridBagLayout());
    public final ExtJCheckBox explodeCheckBox = new ExtJCheckBox();
    public final JButton explodeButton = new ExtJButton();
    public final AdHocFilterComboBox explodeFilterCombo = new AdHocFilterComboBox();
    private ExtJSlider transparencySlider = new ExtJSlider();
    private ExtJLabel transparencyLabel = new ExtJLabel();
    private SeriesDataFormatPanel seriesFormatPanel;

    private ExtGridBagLayout dataTabLayout = new ExtGridBagLayout();
    private ExtJLabel seriesLabel = new ExtJLabel();
    private ExtJButton titlePropsButton = new ExtJButton();
    private ExtJButton gridPropsButton = new ExtJButton();
    private ExtJButton legendPropsButton = new ExtJButton();
    private ExtJButton labelPropsButton = new ExtJButton();
    private ExtJButton tooltipPropsButton = new ExtJButton();
    private JPanel timeFormatPanel = new JPanel();
    private ExtJComboBox timeFormatCombo = new ExtJComboBox();
    private ExtGridBagLayout timeLayout = new ExtGridBagLayout();
    private ExtJComboBox timePrecisionCombo = new ExtJComboBox();
    private GridLayout levelGridLayout = new GridLayout();
    private GridLayout buttonGridLayout = new GridLayout();
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    private ExtGridBagLayout layoutTabLayout = new ExtGridBagLayout();
    private ExtGridBagLayout explodeLayout = new ExtGridBagLayout();
    private ExtGridBagLayout timeAxisLayout = new ExtGridBagLayout();
    
    /**
     * Both are set up in setupControls. extendPanel exists only for a locked component, and apply
     * calls its applyChanges only when it is non-null.
     */
    private ExtendPanel extendPanel=null;
    private CommandListPanel commandListPanel=null;

    public ReportEditGraphDlg(Sandbox s, BasicBlock params, LinkedNodeList list, ReportComponent rc) {
        // use this form of the constructor so we can get a parent for
        // the dialog.
        super(Client.getMainFrame());
        // initialize does all the work. Errors inside it are reported rather than thrown, so the
        // dialog can still open partly filled.
        initialize(s, params, list, rc);
    }

    /**
     * One header per model column in the series grid, in the order of mapColumn's result: table,
     * field, series name, summary, filter, group by and style.
     */
    private static final GridColHeaderInfo[] columnHeaders;

    static {
        columnHeaders = new GridColHeaderInfo[7];

        columnHeaders[0] = new GridColHeaderInfo(bundle, "TableColHeader");
        columnHeaders[1] = new GridColHeaderInfo(bundle, "FieldColHeader");
        columnHeaders[2] = new GridColHeaderInfo(bundle, "SeriesNameColHeader");
        columnHeaders[3] = new GridColHeaderInfo(bundle, "SummaryColHeader");
        columnHeaders[4] = new GridColHeaderInfo(bundle, "Filter");
        columnHeaders[5] = new GridColHeaderInfo(bundle, "GroupByColHeader");
        columnHeaders[6] = new GridColHeaderInfo(bundle, "StyleColHeader");
    }

	
    /**
     * The series table on the data tab. It serves as its own data model; each row is a
     * ChartProvider.SeriesParams from seriesList. Column 4, headed Filter, reads and writes
     * series.formulaField, and column 5, headed group by, reads and writes series.filterField.
     * getCellEditor rebuilds the combo contents for the row being edited and records the formula
     * or filter being edited, so that the button editors can open the matching dialog.
     */
    class SeriesFormatGrid extends PopupMenuGrid implements GridDataModel {
        
        private static final long serialVersionUID = 1L;

        private GridCellComboBoxEditor providerEditor;
        private GridCellComboBoxEditor fieldEditor;
        private GridCellWithButtonEditor fieldButtonEditor;
        private FieldListModel fieldListModel;
        /**
         * The column 1 formula currently in the editor. getCellEditor sets it, or setCellValue
         * sets it when a formula is first chosen, and editSeriesFormula reads it.
         */
        private ExpressionField formulaField = null;
        private GridCellComboBoxEditor operatorEditor;
        private GridCellComboBoxRenderer comboRenderer;
        private GridCellWithButtonEditor symbolEditor;
        private GridCellComboBoxEditor filterEditor;
        private GridCellWithButtonEditor filterButtonEditor;
        private FieldListModel filterListModel;
        /**
         * The custom filter from column 4 currently in the editor, read by editFilter.
         */
        private FilterField filterField = null;
        private GridCellComboBoxEditor groupByEditor;
        private GridCellWithButtonEditor groupByButtonEditor;
        private FieldListModel groupByListModel;
        /**
         * The custom group-by formula from column 5 currently in the editor, read by
         * editGroupByFormula.
         */
        private Field groupByFormula = null;

        /**
         * The same list object as the dialog's working seriesList, so edits in the grid change the
         * working copies directly.
         */
        public LinkedNodeList seriesList;

        public SeriesFormatGrid(LinkedNodeList params) {
            // Passes the grid itself as its data model; all cell values come from seriesList.
            super(null, null, null, false, true);

            setDataModel(this);

            seriesList = params;

            // Each editor field is still null when the constructor runs, so every block runs
            // exactly once per grid.
            if (providerEditor == null) {
                DefaultComboBoxModel cm = new DefaultComboBoxModel();
                // The column 0 choices are sandbox providers that carry flag 4, followed by the
                // view providers that FieldListModel.isUsable accepts.
                ExtIterator it = ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this).getProviders();

                while (it.hasNext()) {
                    FieldListProvider provider = (FieldListProvider) it.next();

                    if (provider.hasFlag(4)) {
                        cm.addElement(provider);
                    }
                }

                for (Iterator vit = ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this).getViewProviders(); vit.hasNext();) {
                    ViewFieldListProvider provider = (ViewFieldListProvider) vit.next();

                    if (FieldListModel.isUsable(provider)) {
                        cm.addElement(provider);
                    }
                }

                providerEditor = new GridCellComboBoxEditor(cm);
            }

            if (fieldEditor == null) {
                fieldListModel = new FieldListModel(null, null);
                fieldEditor = new GridCellComboBoxEditor(fieldListModel);
                fieldButtonEditor = new GridCellWithButtonEditor(fieldEditor);
                // The button beside the field combo opens the formula editor for the formula that
                // getCellEditor recorded.
                fieldButtonEditor.getButton().addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        editSeriesFormula();
                    }
                });
            }

            if (filterEditor == null) {
                filterListModel = new FieldListModel(null, null);
                filterEditor = new GridCellComboBoxEditor(filterListModel);
                filterButtonEditor = new GridCellWithButtonEditor(filterEditor);
                filterButtonEditor.getButton().addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        editFilter();
                    }
                });
            }

            if (groupByEditor == null) {
                groupByListModel = new FieldListModel(null, null);
                groupByEditor = new GridCellComboBoxEditor(groupByListModel);
                groupByButtonEditor = new GridCellWithButtonEditor(groupByEditor);
                groupByButtonEditor.getButton().addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        editGroupByFormula();
                    }
                });
            }

            if (operatorEditor == null) {
                operatorEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel());
            }
            // One SymbolEditor serves both as the cell content and as the listener for its own
            // button, so the button press edits the series that the editor last received.
            SymbolEditor e = new SymbolEditor();

            symbolEditor = new GridCellWithButtonEditor(e);
            symbolEditor.getButton().addActionListener(e);

            comboRenderer = new GridCellComboBoxRenderer();

            setFrozenRows(2);
        }

        /**
         * Does nothing unless a formula is recorded. The expression editor offers only graphable
         * operands. On confirm it updates the dialog's field data, and if the formula's name
         * changed it writes that name into the first selected row and refreshes only the name
         * column. Example: formula renamed from "A" to "B" with row 2 selected gives row 2 the
         * series name "B".
         */
        public void editSeriesFormula() {
            if (formulaField != null) {
                String oldName = formulaField.getName();

                int id = formulaField.getProviderId();

                ExpressionEditDialog dlg = new ExpressionEditDialog(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), ReportEditGraphDlg.this.masterReport
                    .fieldListFor(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), id), formulaField, false, false, new FieldData() {
                        @Override
                        public boolean acceptsOperand(FieldData oper) {
                            return oper.isGraphable();
                        }

                        @Override
                        public String getText() {
                            return bundle.getString("GraphableDataName");
                        }
                    });

                dlg.show();

                if (dlg.isConfirmed()) {
                    updateFieldData(formulaField);

                    if (!oldName.equals(formulaField.getName())) {
                        int[] rows = getSelectedRows(false);

                        if (rows.length > 0) {
                            ((ChartProvider.SeriesParams) seriesList.get(rows[0])).setName(formulaField.getName());
                            refreshCells(rows[0], 2, rows[0], 2);
                        }
                    }
                }
            }
        }

        /**
         * Opens the filter editor on the recorded custom filter. The returned value is taken from
         * dlg.getFieldData(), and setCellValue treats false as a cancel. Returns false when no
         * filter is recorded.
         */
        public boolean editFilter() {
            if (filterField != null) {
                int id = filterField.getProviderId();
                FieldListProvider p = ReportEditGraphDlg.this.masterReport.fieldListFor(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), id);
                FilterEditDialog dlg = new FilterEditDialog(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), p, filterField);

                dlg.show();

                return dlg.getFieldData();
            }

            return false;
        }

        /**
         * Opens the expression editor on the recorded group-by formula, casting it to
         * ExpressionField, and returns whether the user confirmed. Returns false when no formula
         * is recorded.
         */
        public boolean editGroupByFormula() {
            if (groupByFormula != null) {
                int id = groupByFormula.getProviderId();
                FieldListProvider p = ReportEditGraphDlg.this.masterReport.fieldListFor(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), id);
                ExpressionEditDialog dlg = new ExpressionEditDialog(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), p, (ExpressionField) groupByFormula, false);

                dlg.show();

                return dlg.isConfirmed();
            }

            return false;
        }

        @Override
        public int getNumRows() {
            if (seriesList != null) {
                return seriesList.size();
            }

            return 3;
        }

        @Override
        public int getNumColumns() {
            return 7;
        }

        /**
         * Every column lookup goes through this mapping; it is the identity now, so model and view
         * columns match.
         */
        public int mapColumn(int col) {
            return col;
        }

        @Override
        public GridCellEditor getCellEditor(int row, int c, Object currentValue) {
            int col = mapColumn(c);

            if (col == 0) {
                return providerEditor;
            }

            // The field list follows the provider of the current field. Item 0 is either the row's
            // existing formula, edited with the button editor, or a fresh constant "0" formula
            // offered as the choice for starting a new formula.
            if (col == 1) {
                Field f = (Field) currentValue;
                int id = f.getProviderId();
                FieldListProvider p = ReportEditGraphDlg.this.masterReport.fieldListFor(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), id);

                fieldListModel.setProvider(p, FieldListModel.defaultCriteria);

                if ((f.getFieldId() < 0) && (currentValue instanceof ExpressionField)) {
                    formulaField = (ExpressionField) currentValue;
                    fieldListModel.insertItem(0, formulaField);
                    return fieldButtonEditor;
                } else {
                    formulaField = null;
                    fieldListModel.insertItem(0, Cell.createExpressionField(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), p.getFieldDataProviderId(), "0"));
                    return fieldEditor;
                }
            }

            // Filter choices are fields matching FieldDataTypeCriteria(3) from the row's provider.
            // The two inserts at 0 leave a blank entry at index 0, which clears the filter, and
            // the custom filter, existing or new placeholder, at index 1.
            if (col == 4) {
                ChartProvider.SeriesParams p = (ChartProvider.SeriesParams) seriesList.get(row);
                int id = p.dataField.getProviderId();
                FieldListProvider provider = ReportEditGraphDlg.this.masterReport.fieldListFor(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), id);

                filterListModel.setProvider(provider, new DefaultFieldListProvider.FieldDataTypeCriteria(3));

                if ((currentValue instanceof FilterField) && (((Field) currentValue).getFieldId() < 0)) {
                    filterField = (FilterField) currentValue;
                    filterListModel.insertItem(0, filterField);
                    filterListModel.insertItem(0, "");
                    return filterButtonEditor;
                } else {
                    filterField = null;

                    // Placeholder custom filter with field id -98. Its default text is
                    // customFilterName, so setCellValue can tell it has not been edited yet.
                    FilterField default_filter = new FilterField(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), provider.getFieldDataProviderId(),
                        -98, 4, FieldDataOperator.getParentOperator());
                    default_filter.setDefaultText(customFilterName);
                    filterListModel.insertItem(0, default_filter);
                    filterListModel.insertItem(0, "");
                    return filterEditor;
                }
            }

            // Group-by choices are fields matching FieldTypeCriteria(8207), laid out like column
            // 4: a blank at index 0, then the existing or default custom formula at index 1.
            if (col == 5) {
                ChartProvider.SeriesParams p = (ChartProvider.SeriesParams) seriesList.get(row);
                int id = p.dataField.getProviderId();
                FieldListProvider provider = ReportEditGraphDlg.this.masterReport.fieldListFor(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), id);

                groupByListModel.setProvider(provider, new DefaultFieldListProvider.FieldTypeCriteria(8207));

                if ((currentValue instanceof Field) && (((Field) currentValue).getFieldId() < 0)) {
                    groupByFormula = (Field) currentValue;
                    groupByListModel.insertItem(0, groupByFormula);
                    groupByListModel.insertItem(0, "");
                    return groupByButtonEditor;
                } else {
                    groupByFormula = null;

                    Field default_groupBy = Cell.createExpressionField(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), provider.getFieldDataProviderId(),bundle.getString("GroupByFormulaDefault"));
                    groupByListModel.insertItem(0, default_groupBy);
                    groupByListModel.insertItem(0, "");
                    return groupByEditor;
                }
            }

            // Operator choices come from the data field. With no series or no data field only min
            // and max are offered. On a time axis with no group-by field the list operator is
            // added at the end.
            if (col == 3) {
                ChartProvider.SeriesParams p = (ChartProvider.SeriesParams) seriesList.get(row);
                DefaultComboBoxModel opModel;

                if ((p == null) || (p.dataField == null)) {
                    opModel = new DefaultComboBoxModel();
                    opModel.addElement(FieldDataOperator.getMinOperator());
                    opModel.addElement(FieldDataOperator.getMaxOperator());
                } else {
                    opModel = p.dataField.buildComboModel(p.getRawDataOperator(), false);
                }

                if (ReportEditGraphDlg.this.isTimeAxis()&&(p.filterField==null)) {
                    opModel.addElement(FieldDataOperator.getListOperator());
                }

                operatorEditor.setModel(opModel);

                return operatorEditor;
            }

            if (col == 6) {
                return symbolEditor;
            }

            return super.getCellEditor(row, col, currentValue);
        }

        /**
         * Draws column 6 as the series' legend icon for the selected chart type. Opacity is (100 -
         * slider) / 100, so a slider at 30 gives 0.7. The icon's last flag is true only on a time
         * axis when the series has a group-by field.
         */
        public GridCellRenderer symbolRenderer = new GridCellRenderer() {

            public JLabel label = new JLabel();
            public JPanel panel = new JPanel();

            {
                panel.setLayout(new BorderLayout());
                panel.add(label, BorderLayout.CENTER);
            }

            @Override
            public Component prepareRenderer(GridCellRendererInfo info, Object value) {

                GridCellComponent.applyStyle(info, label);
                label.setDoubleBuffered(false);
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setVerticalAlignment(SwingConstants.CENTER);
                panel.setBackground(Color.WHITE);

                ChartProvider.SeriesParams p = (ChartProvider.SeriesParams) value;

                label.setIcon(MChartProvider.createLegendIcon(p, getChartTypeCombo(ReportEditGraphDlg.this).getSelectedIndex(), (100 - getTransparencySlider(ReportEditGraphDlg.this).getValue()) / 100.0f,
                    ReportEditGraphDlg.this.isTimeAxis()&&(p.filterField!=null)));
                label.setBorder(GridCellComponent.emptyBorder);

                return panel;
            }
        };

        /**
         * Editor for the style column. The cell shows the legend icon, and the attached button
         * opens the series style dialog for the series that was last set into the editor.
         */
        public class SymbolEditor extends AbstractGridCellEditor implements ActionListener {

            public JLabel symbolLabel = new JLabel();
            public ChartProvider.SeriesParams seriesParams;

            public SymbolEditor() {
                symbolLabel.setHorizontalAlignment(SwingConstants.CENTER);
                symbolLabel.setVerticalAlignment(SwingConstants.CENTER);
            }

            @Override
            public Component prepareEditor(GridCellEditorInfo info, Object value) {
                GridCellComponent.applyStyle(info, symbolLabel);

                setValue3(value);

                symbolLabel.setIcon(MChartProvider.createLegendIcon(seriesParams, getChartTypeCombo(ReportEditGraphDlg.this).getSelectedIndex(), (100 - getTransparencySlider(ReportEditGraphDlg.this)
                    .getValue()) / 100.0f, ReportEditGraphDlg.this.isTimeAxis()&&(seriesParams.filterField!=null)));

                return symbolLabel;
            }

            @Override
            public Object getValue3() {
                return seriesParams;
            }

            /**
             * Values that are not SeriesParams are ignored, so the previously held series stays in
             * place.
             */
            @Override
            public void setValue3(Object value) {
                if (value instanceof ChartProvider.SeriesParams) {
                    seriesParams = (ChartProvider.SeriesParams) value;
                }
            }

            @Override
            public boolean canEditCell(GridCellEditorInfo info, int row, int column) {
                return true;
            }

            @Override
            public void focusEditor(EventObject e, Component editor, GridCellEditorInfo info) {
            }

            // invoked by button, to actually edit
            @Override
            public void actionPerformed(ActionEvent e) {

                // Takes a snapshot of the dialog's current settings into a throwaway params
                // object, so the style dialogs see unsaved choices without touching chartParams.
                ChartProvider.ChartParams temp = new ChartProvider.ChartParams();

                saveParams(ReportEditGraphDlg.this, temp);
                 // The sliced-series dialog is used for chart types 4 and 5, for a time-axis
                 // series with a group-by field, or when showValues is set; every other case uses
                 // the plain series dialog.
                 if ((temp.index == 4)
                         || (temp.index == 5)
                         || (ReportEditGraphDlg.this.isTimeAxis() && (seriesParams.filterField != null))
                         || temp.showValues)
                {
                    // Also writes the selected chart type into the dialog's live chartParams
                    // before the sliced dialog opens.
                    getChartParams(ReportEditGraphDlg.this).index = getChartTypeCombo(ReportEditGraphDlg.this).getSelectedIndex();

                    ReportEditSlicedSeriesDlg dlg = new ReportEditSlicedSeriesDlg(temp, seriesParams);

                    dlg.show();

                    if (dlg.accepted) {
                        // Settings are copied into the existing row object rather than replacing
                        // it, so seriesList keeps the same objects. stopEditing then commits the
                        // cell.
                        seriesParams.copySettingsFrom(dlg.seriesParams);
                        stopEditing();
                    }
                } else {
                    ReportEditSeriesDlg dlg = new ReportEditSeriesDlg(temp, seriesParams);
                    dlg.show();
                    if (dlg.accepted) {
                        seriesParams.copySettingsFrom(dlg.series);
                        stopEditing();
                    }
                }
            }
        }

        @Override
        public GridCellRenderer getCellRenderer(int row, int c, Object value) {
            int col = mapColumn(c);

            if (col == 6) {
                return new GridCellWithButtonRenderer(symbolRenderer);
            }

            if (col == 0) {
                return comboRenderer;
            }

            if (col == 1) {
                return comboRenderer;
            }

            if (col == 4) {
                return comboRenderer;
            }

            if (col == 3) {
                return comboRenderer;
            }

            if (col == 5) {
                return comboRenderer;
            }

            return super.getCellRenderer(row, col, value);
        }

        // given an index to our data, return an object that will be
        // printed in the header
        @Override
        public Object getColumnHeaderValue(int col) {
            // Out-of-range columns get an empty header text and a null help entry.
            col = mapColumn(col);

            if ((col >= 0) && (col < getNumColumns())) {
                return getColumnHeaders()[col].text;
            }

            return "";
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col) {
            col = mapColumn(col);
            if ((col >= 0) && (col < getNumColumns())) {
                return new HelpInfo(getColumnHeaders()[col]);
            }

            return null;
        }

        @Override
        public Object getRowHeaderValue(int r) {
            return null;
        }

        @Override
        public boolean isCellEditable(int row, int c) {
            int col = mapColumn(c);

            if (col == 3) {
                ChartProvider.SeriesParams series = null;

                try {
                    series = (ChartProvider.SeriesParams) seriesList.get(row);
                } catch (Exception ex) {
                }

                if (series != null) {
                    return ReportEditGraphDlg.this.canEditSeries(series);
                }
            }

            if (col == 5) {
                return ((FieldListProvider.LoopOn) getLoopOnCombo(ReportEditGraphDlg.this).getSelectedItem()).loopType == 103;
            }

            return true;
        }

        @Override
        public Object getCellValue(int row, int c) {
            ChartProvider.SeriesParams series = null;

            try {
                series = (ChartProvider.SeriesParams) seriesList.get(row);
            } catch (Exception ex) {
            }

            if (series != null) {
                switch (mapColumn(c)) {
                    case 6:
                        return series;

                    // A series without a data field shows provider 0.
                    case 0:
                        if (series.dataField == null) {
                            return ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this).getProvider(0);
                        }

                        return ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this).getProvider(series.dataField.getProviderId());

                    case 1:
                        return series.dataField;

                    case 2:
                        return series.getDisplayName();

                    case 3:
                        if (ReportEditGraphDlg.this.canEditSeries(series)) {
                            // Shows the explicit operator when one is set; otherwise shows the
                            // operator the field would use by default.
                            return (series.getRawDataOperator() != null) ? (Object) series.getRawDataOperator() : (Object) series.dataField.getEffectiveOperator();
                        } else {
                            // the series doesn't take data
                            // operators, don't show content
                            return "";
                        }

                    case 4:
                        return (series.formulaField != null) ? (Object) series.formulaField : "";
                    // The group-by field is shown only on loop type 103; elsewhere the cell shows
                    // blank while the value stays in the series.
                    case 5:
                        // only editable for time series
                        return ((series.filterField != null) && ((((FieldListProvider.LoopOn) getLoopOnCombo(ReportEditGraphDlg.this).getSelectedItem()).loopType == 103))) ? (Object) series.filterField
                            : "";
                        
                    default:
                        break;
                }
            }

            return bundle.getString("Unknown");
        }

        @Override
        public boolean setCellValue(Object val, int row, int c) {
            ChartProvider.SeriesParams series = null;

            try {
                series = (ChartProvider.SeriesParams) seriesList.get(row);
            } catch (Exception ex) {
            }

            if (series != null) {
                switch (mapColumn(c)) {
                    case 6:
                        return true;

                    // Choosing a different provider replaces the field with the first real field
                    // of that provider (index 1, after the "0" formula placeholder), and clears
                    // the operator and custom name. It returns false when the provider is the same
                    // or has no fields.
                    case 0:
                        if (val instanceof FieldListProvider) {
                            FieldListProvider provider = (FieldListProvider) val;

                            if (provider.getFieldDataProviderId() != series.dataField.getProviderId()) {
                                MasterReport mr = ReportEditGraphDlg.this.reportComponent.designPanel.report;
                                fieldListModel.setProvider(provider, mr.getSetCriteria(provider.getProviderType()));
                                fieldListModel.insertItem(0, Cell.createExpressionField(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), provider.getFieldDataProviderId(), "0"));

                                if (fieldListModel.getSize() > 1) {
                                    series.dataField = (Field) fieldListModel.getElementAt(1);
                                    series.setDataOperator((FieldDataOperator) null);
                                    series.seriesName = null;
                                    ReportEditGraphDlg.this.updateFieldData(series.dataField);
                                    refreshCells(row, 1, row, 4);
                                    return true;
                                }
                            }
                        }

                        return false;

                    case 1:
                        if (val instanceof Field) {
                            // A stored field (id of 0 or more) drops any custom name so the series
                            // takes the field's name. Switching from a stored field to a formula
                            // opens the formula editor at once.
                            int oldId = series.dataField.getFieldId();
                            series.dataField = (Field) val;
                            int newId = series.dataField.getFieldId();

                            if (newId >= 0) {
                                series.seriesName = null;
                            }

                            if ((newId < 0) && (oldId >= 0)) {
                                // a new formula opens the formula editor right away
                                formulaField = (ExpressionField) series.dataField;
                                editSeriesFormula();
                            }

                            // an operator that the new field cannot take is replaced
                            if (series.getRawDataOperator() != null) {
                                // Operators 17 and 19 are replaced by max when the new field's
                                // data is null or cannot be incremented, and the summary cell is
                                // refreshed.
                                int operCode = series.getRawDataOperator().getCode();

                                if ((operCode == 17) || (operCode == 19)) {

                                    FieldData fieldData = series.dataField.getFieldData();

                                    if ((fieldData == null) || !fieldData.canIncrement(ReportEditGraphDlg.getSandbox(ReportEditGraphDlg.this), fieldData)) {
                                        series.setDataOperator(FieldDataOperator.getMaxOperator());
                                        refreshCells(row, 3, row, 3);
                                    }
                                }
                            }

                            ReportEditGraphDlg.this.updateFieldData(series.dataField);

                            refreshCells(row, 2, row, 2);

                            return true;
                        }

                        return false;

                    case 2:
                        // The name is stored only when it differs from the current display name,
                        // so an unchanged cell leaves seriesName null and the name keeps following
                        // the field.
                        if (!val.equals(series.getDisplayName()) ) {
                            if (series.seriesName == null) {
                                series.seriesName = new LocalizableString(val.toString());
                            } else {
                                series.seriesName.setValue(val.toString());
                            }
                        }

                        return true;

                    case 3:
                        if (val instanceof FieldDataOperator) {
                            series.setDataOperator((FieldDataOperator) val);
                            return true;
                        }

                        return false;

                    // Any value that is not a Field, such as the blank first entry, clears the
                    // filter. A new custom filter chosen over a stored one opens the filter editor
                    // at once.
                    case 4:
                        if (val instanceof Field) {
                            int oldId = 0;

                            if (series.formulaField != null) {
                                oldId = series.formulaField.getFieldId();
                            }

                            Field prev = series.formulaField;

                            series.formulaField = (Field) val;

                            // a new custom filter opens the filter editor right away
                            if ((series.formulaField.getFieldId() < 0) && (oldId >= 0) && (series.formulaField instanceof FilterField)) {
                                filterField = (FilterField) series.formulaField;

                                // The placeholder's default text is blanked while editing, so the
                                // editor does not start with the placeholder label. It is put back
                                // if the user cancels.
                                boolean isCustomFormula = filterField.getBaseName().equals(customFilterName);

                                if (isCustomFormula) {
                                    filterField.setDefaultText("");
                                }

                                // On cancel the previous filter is restored and the cell
                                // refreshed. Example: a row with no filter (oldId 0) picks the
                                // placeholder (id -98); the editor is cancelled, so formulaField
                                // returns to null.
                                if (!editFilter()) {
                                    if (isCustomFormula) {
                                        filterField.setDefaultText(customFilterName);
                                    }

                                    // cancelled
                                    series.formulaField = prev;
                                    refreshCells(row, 4, row, 4);
                                }
                            }
                        }else{
                            series.formulaField=null;
                        }
                        

                        return true;
                    case 5:
                        // Mirrors the column 4 handling for the group-by field stored in
                        // series.filterField, using editGroupByFormula.
                        if (val instanceof Field) {
                            int oldId = 0;

                            if (series.filterField != null) {
                                oldId = series.filterField.getFieldId();
                            }

                            Field prev = series.filterField;

                            series.filterField = (Field) val;

                            if ((series.filterField.getFieldId() < 0) && (oldId >= 0)) {
                                // a custom group by definition, as
                                // opposed to a predefined one.
                                groupByFormula = series.filterField;

                                boolean isCustomFormula = groupByFormula.getBaseName().equals(customFilterDisplayName);

                                if (isCustomFormula) {
                                    groupByFormula.setDefaultText("");
                                }

                                if (!editGroupByFormula()) {
                                    if (isCustomFormula) {
                                        groupByFormula.setDefaultText(customFilterDisplayName);
                                    }

                                    // cancelled
                                    series.filterField = prev;
                                    refreshCells(row, 5, row, 5);
                                }
                            }

                            // A series that now has a group-by field cannot keep a date operator,
                            // so the operator is cleared and the summary cell refreshed.
                            if (series.filterField != null) {
                                if (series.isDateOperator()) {
                                	series.setDataOperator((FieldDataOperator) null);
                                	refreshCells(row, 3, row, 3);
                                }
                            }
                        }else{
                            series.filterField=null;
                        }
                        

                        return true;
                    default:
                        break;
                }
            }

            return false;
        }

        @Override
        public boolean clear(int row, int column) {
            return false;
        }
    }

    /**
     * The order matters: fields and the working series list must exist before setupControls builds
     * the grid; setupControls must finish, creating the axis panels, before refreshFieldSources
     * runs; and initialized is set last so the series operator check runs only for later changes.
     */
    private void initialize(Sandbox s, BasicBlock params, LinkedNodeList list,
    		ReportComponent rc) {

        sandbox = s;
        reportComponent = rc;
        masterReport = rc.getReport();

        // The caller's list is kept to be overwritten on a successful apply; the dialog edits only
        // the copies.
        originalSeries = list;

        ChartProvider.ChartParams cmp = (ChartProvider.ChartParams) params;
        chartParams = cmp;

        backgroundColor = cmp.getBackgroundColorInfo();
        altBackgroundColor = cmp.getPlotBackgroundColorInfo();
        color = cmp.foregroundColor;

        legendFormat = cmp.dataLabelFormat;
        labelFormat = cmp.cellFormatInfo;
        tooltipFormat = cmp.percentFormat;
        seriesLabelFormat = cmp.valueFormat;
        showDataLabels = cmp.exploded;
        showGridLines = cmp.enabled2;
        labelColor = cmp.barColor;
        displayMode = cmp.colorIndex;
        sliceStyle = cmp.sliceIndex;
        primaryStyle = cmp.sortOrder;
        secondaryStyle = cmp.viewAngle;

        // Provider ids of 34 and above get no provider here; refreshFieldSources replaces this
        // value from the loop-on selection in any case.
        if (params.getDataProviderId() < 34) {
            fieldProvider = masterReport.fieldListFor(sandbox, params.getDataProviderId());
        }

        // working copy, written back to the original list on apply
        seriesList = new LinkedNodeList();
        ExtIterator seriesIt = originalSeries.extIterator();
        seriesIt.reset();
        // A series without a data field gets a constant "0" formula whose default text is its old
        // display name. This sets the field on the caller's series object before it is copied.
        while (seriesIt.hasNext()) {
            ChartProvider.SeriesParams seriesParam = (ChartProvider.SeriesParams) seriesIt.next();
            if (seriesParam.dataField == null) {
            	String origName = seriesParam.getDisplayName();
            	seriesParam.dataField = Cell.createExpressionField(sandbox,
                            0, "0");
            	    ((DefaultField) seriesParam.dataField).setDefaultText(origName);
            }

            seriesList.add(new ChartProvider.SeriesParams(seriesParam));
        }

        // Any exception during setup is reported with context and the dialog stays open with
        // whatever was filled so far.
        try {
            setupControls(cmp);
            fieldFormat=cmp.fieldFormat;
            // fieldData is null here, so whenever there is at least one series the first series'
            // field sets the initial data type for the format panel.
            fieldData = null;

            if (((fieldData == null) || (fieldFormat == null)) && (seriesList.size() > 0)) {
                Field f = ((ChartProvider.SeriesParams) seriesList.getFirst()).dataField;

                if (f != null) {
                    updateFieldData(f);
                }
            }

            seriesFormatPanel.refreshModels();

            titleField.setLocalizedText(cmp.title);
            chartTypeCombo.setSelectedIndex(cmp.index);
            legendCombo.setSelectedIndex(cmp.labelMode);
            
            // Chart type 6 uses the shorter grid list. A stored grid index above 1 is clamped to 1
            // in the params themselves; for example 3 becomes 1.
            if (cmp.index == 6) {
        		gridCombo.setModel(alternateGridModel);
        		if (cmp.chartType>1) cmp.chartType=1;
        	}

            gridCombo.setSelectedIndex(cmp.chartType);
            // The slider shows opacity as a percentage: a stored transparency of 0.25 gives 75.
            // saveToParams inverts the same formula.
            transparencySlider.setValue(100 - (int) (cmp.transparency * 100));
            cumulativeCheckBox.setSelected(cmp.antialiased);
            showBreakdownCheckBox.setSelected(cmp.showValues);
            showBreakdownCheckBox.setVisible(false);
            pieSliceCombo.setSelectedIndex(cmp.labelPlacement);
            tooltipCombo.setSelectedIndex(cmp.gridMode);
            pieLabelPosCombo.setSelectedIndex(cmp.renderMode);
            accumSliceCheckBox.setSelected(cmp.stacked);
            
            // Shows the explode gap with at most three fraction digits in the default locale
            // format; for example 12.34567 shows as 12.346.
            DecimalFormat df = new DecimalFormat();

            df.setMaximumFractionDigits(3);
            explodePercentField.setText(df.format(cmp.gapWidth));
            otherField.setLocalizedText(cmp.accumLabel);
            
            startLevel = ((BasicBlock) params).minLevel;
            endLevel = ((BasicBlock) params).maxLevel;
            startLevelField.setText(Integer.toString(startLevel));
            endLevelField.setText(Integer.toString(endLevel));
            hierarchyCombo.setSelectedIndex(params.getLevel());
            hierarchyCheckBox.setSelected(params.getLevel() != 0);

            // Resets the grouping controls and sets fieldProvider from the loop-on entry chosen in
            // setupControls. updateChartOptions then applies the chart type's grid and
            // label-position rules.
            refreshFieldSources();
            updateChartOptions(); 
                
            if (fieldProvider != null) {
                enableHierarchyControls(DefaultFieldListProvider.isFlagged(fieldProvider.getFieldDataProviderId()));
                enableSeriesControls(true);

                filterCombo.setSelectedIndex(-1);

                // The provider's iterator 4 supplies the filter choices; with none, filtering is
                // disabled.
                ExtIterator it = fieldProvider.getIterator(4);

                it.reset();

                if ((it != null) && it.hasNext()) {
                    filterCombo.setEnabled(true);
                    filterCombo.setModel(new IteratorListModel(it));
                    filterCheckBox.setEnabled(true);
                } else {
                    filterCombo.setEnabled(false);
                    filterCheckBox.setEnabled(false);
                }

                // Copies the stored formula into the formulaField that refreshFieldSources just
                // created, and checks the formula box only if the formula has text.
                if (((PrimitiveBlock) params).formulaField != null) {
                    formulaField.copyFrom(params.getExpressionField());
                    formulaArea.setText(params.getExpressionField().getExpressionText((FieldSandbox) sandbox));
                    formulaText = formulaArea.getText();
                    formulaCheckBox.setSelected((formulaText.length() > 0));
                }

                // Restores the stored filter, group-by and sort choices. Each checkbox is checked
                // only if the stored item was found in its combo, and the found index is
                // remembered for later re-checks.
                if (((PrimitiveBlock) params).filterField != null) {
                    filterCombo.setSelectedItem(((PrimitiveBlock) params).filterField);
                    filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
                    filterIndex = filterCombo.getSelectedIndex();
                }
                if(params.hasGroupField()){
                    groupByCombo.setSelectedItem(params.getGroupByField());
                    groupByCheckBox.setSelected(groupByCombo.getSelectedIndex() != -1);
                    groupByIndex=groupByCombo.getSelectedIndex();
                }
                
                if(params.getSortByField()!=null){
                    sortByCombo.setSelectedItem(params.getSortByField());
                    sortByCheckBox.setSelected(sortByCombo.getSelectedIndex()!=-1);
                    sortByIndex=sortByCombo.getSelectedIndex();
                }
                sortAscendingCheckBox.setSelected(params.ascending);
                
                // A stored explode field checks the explode box and fills the explode combo with
                // that filter selected.
                if(((ChartProvider.ChartParams)params).explodeField!=null){
                    explodeCheckBox.setSelected(true);
                    explodeFilterCombo.populateCombo(sandbox, (FilterField) cmp.explodeField, fieldProvider, false);
                }
                
            } else {
                enableSeriesControls(false);
                enableHierarchyControls(false);
            }

            overrideTimeCheckBox.setSelected(((BasicBlock) cmp).overrideTime);

            // Offsets greater than 0 are shown as dates; otherwise the default start and finish
            // texts from setupControls stay. A stored formula then overrides either text.
            if (params.spanStartOffset > 0) {
                startField.setText(FieldDateData.formatDate(sandbox.getDateContext(), params.spanStartOffset));
            }

            if (params.spanEndOffset > 0) {
                finishField.setText(FieldDateData.formatDate(sandbox.getDateContext(), params.spanEndOffset));
            }

            if (params.startSpanFormula != null) {
                startFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
                startFormula.setDefaultText(bundle.getString("startFormulaName"));
                startFormula.copyFrom(params.startSpanFormula);

                startField.setText(params.startSpanFormula.getExpressionText((FieldSandbox) sandbox));
            }

            if (params.endSpanFormula != null) {
                endFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
                endFormula.setDefaultText(bundle.getString("endFormulaName"));
                endFormula.copyFrom(params.endSpanFormula);

                finishField.setText(params.endSpanFormula.getExpressionText((FieldSandbox) sandbox));
            }

            // Time scales with ordinal 0 keep the month default chosen in setupControls.
            if (params.getTimeScale().getOrdinal() > 0) {
                intervalCombo.setSelectedItem(params.getTimeScale());
            }

            if (params.schedule != null) {
                calendarCombo.setSelectedItem(params.schedule);
            }

            // Index 0 is the "no calendar override" entry, used when the stored schedule is not in
            // the list.
            if (calendarCombo.getSelectedIndex() < 0) {
                calendarCombo.setSelectedIndex(0);
            }

            enableTimeFields(overrideTimeCheckBox.isSelected());

            // The accumulate option is shown only on a time axis or for provider 1.
            accumSliceCheckBox.setVisible(isTimeAxis()||(params.getDataProviderId()==1));
            // The check box stores the inverse of params.enabled. applyButtonActionPerformed
            // writes enabled back from this box.
            implicitCheckBox.setSelected(!(params.isActive()));
            
            // From here on, refreshFieldSources also checks the series operators.
            initialized = true;
            showChartHelp();
            
            seriesFormatPanel.getFormatCombo().setHelpId("fldOther.dlgEditChartComponent.tabData.DataFormat");
            seriesFormatPanel.getPrecisionCombo().setHelpId("fldOther.dlgEditChartComponent.tabData.DataFormat");
            seriesFormatPanel.getTimescaleCombo().setHelpId("fldOther.dlgEditChartComponent.tabData.DataFormat");
            loopOnCombo.setHelpId("fldOther.dlgEditChartComponent.tabData.LoopOn");
            
            // Sizes the dialog to its filled contents.
            pack();
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Problem initializing ReportEditGraphDlg");
        }
    }

    /**
     * Builds and lays out every control and wires every listener. Listeners are attached only
     * after their combos are filled, so filling does not fire handlers that need parts not yet
     * built. The sandbox-dependent combos are filled only when a sandbox is present.
     */
    private void setupControls(ChartProvider.ChartParams cmp) throws Exception {
        calendarCombo.setName("cbCalendar");
        intervalCombo.setName("cbInterval");
        finishField.setName("tfFinish");
        startField.setName("tfStart");
        loopOnCombo.setName("cbLoopOn");
        timeFormatCombo.setName("cbTimeFormat");
        chartTypeCombo.setName("cbChartType");
        gridCombo.setName("cbGrid");
        titleField.setName("tfTitle");
        legendCombo.setName("cbLegend");
        endLevelField.setName("tfEndLevel");
        startLevelField.setName("tfStartLevel");
        tooltipCombo.setName("cbToolTipContent");
        pieSliceCombo.setName("cbPieSliceContent");
        pieLabelPosCombo.setName("cbPieLabelPos");
        otherField.setName("tfOther");
        gridPropsButton.setNameFromBundle(bundle, "bGridProps");
        titlePropsButton.setNameFromBundle(bundle, "bTitleProps");
        legendPropsButton.setNameFromBundle(bundle, "bLegendProps");
        labelPropsButton.setNameFromBundle(bundle, "bLabelProps");
        tooltipPropsButton.setNameFromBundle(bundle, "bTooltipProps");
        transparencySlider.setName("slTransparency");
        startCalendarButton.setNameFromBundle(bundle,"bStartCal");
        startFormulaButton.setNameFromBundle(bundle,"bStartCalFormula");
        finishCalendarButton.setNameFromBundle(bundle,"bFinishCal");
        finishFormulaButton.setNameFromBundle(bundle,"bFinishCalFormula");

        timePrecisionCombo.setBundle(bundle, "cbTimePrecision");

        // The grid is created from the working series list, which must already be set.
        seriesGrid = new SeriesFormatGrid(seriesList);

        getContentPane().setLayout(contentLayout);
        layoutTab.setLayout(layoutTabLayout);
        editFormulaButton.setBundleText(bundle,"editFormulaButton_Text");
        editFormulaButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editFormulaButtonActionPerformed(e);
                }
            });

        overrideTimeCheckBox.setTextFromBundle(bundle,"Override_time_distribution");
        overrideTimeCheckBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    overrideTimeCheckBoxActionPerformed(e);
                }
            });

        if (sandbox != null) {
            DefaultComboBoxModel m = new DefaultComboBoxModel();
            // Index 0 of the calendar list is the "no override" entry that apply and the calendar
            // buttons treat as "use the default schedule".
            m.addElement(bundle.getString("NoCalendarOverride"));

            for (Object calendar : sandbox.getCalendars()) {
                m.addElement(calendar);
            }

            calendarCombo.setModel(m);
            calendarCombo.setSelectedIndex(0);

            m = new DefaultComboBoxModel();

            // Built-in time scales come first, followed by the sandbox's custom scales.
            ExtIterator it = TimeScale.iterator(false);

            it.reset();

            while (it.hasNext()) {
                m.addElement(it.next());
            }

            it = sandbox.getCustomTimeScales().extIterator();
            it.reset();

            while (it.hasNext()) {
                m.addElement(it.current());
                it.next();
            }

            intervalCombo.setModel(m);
            intervalCombo.setSelectedItem(TimeScale.month);

            FieldDateData temp = new FieldDateData();
            // A null stored format builds the list with its "no format" entry selected.
            timeFormatCombo.setModel(temp.buildFormatModel(((BasicBlock) cmp).dateFormat, (((BasicBlock) cmp).dateFormat == null)));
            timePrecisionCombo.setModel(temp.buildPrecisionModel(((BasicBlock) cmp).dateFormat));
            
            // Create Iterator entries on the report provider.
            m = (DefaultComboBoxModel) loopOnCombo.getModel();
            
            FieldListProvider.LoopOn match=null;

            // Only top-level loop-on entries (ownerProviderId -1) are listed. An entry matches the
            // stored params when its provider matches and either its loop type equals the stored
            // one, or the entry has loop type -1 and the stored loop type equals the stored view
            // definition id. The last matching entry wins.
            for (int i = 0; i < FieldListProvider.loopOnEntries.length; i++) {
                FieldListProvider.LoopOn op = FieldListProvider.loopOnEntries[i];

                if (op.ownerProviderId == -1) {
                    m.addElement(op);
                    loopOnTargets.add(sandbox.getProvider(op.providerId));
                    if ((op.providerId==cmp.getDataProviderId())&&((((BasicBlock) cmp).loopType==((PrimitiveBlock) cmp).viewDefinitionId)&&(op.loopType==-1)||(op.loopType==((BasicBlock) cmp).loopType))) {
                        match=op;
                    }
                }
            }

            // View providers are loop-on entries themselves and are listed after the built-in
            // entries, under the same rule.
            for (Iterator vit = sandbox.getViewProviders(); vit.hasNext();) {
                FieldListProvider.LoopOn op = (ViewFieldListProvider) vit.next();

                if (op.ownerProviderId == -1) {
                    m.addElement(op);
                    loopOnTargets.add(op);
                    if ((op.providerId==cmp.getDataProviderId())&&((((BasicBlock) cmp).loopType==((PrimitiveBlock) cmp).viewDefinitionId)&&(op.loopType==-1)||(op.loopType==((BasicBlock) cmp).loopType))) {
                        match=op;
                    }
                }
            }
            
            if(match!=null) {
            	// The loop-on listener is attached later in this method, so this selection does
            	// not call refreshFieldSources, which could not run yet because the axis panels
            	// are not built.
            	loopOnCombo.setSelectedItem(match);
            }

        }

        ImageIcon icon = ImageUtil.loadIcon("calendar.png");
        startCalendarButton.setIcon(icon);
        startCalendarButton.setMargin(new Insets(0, 0, 0, 0));
        startCalendarButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    startCalendarButtonActionPerformed(e);
                }
            });

        finishCalendarButton.setIcon(icon);
        finishCalendarButton.setMargin(new Insets(0, 0, 0, 0));
        finishCalendarButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    finishCalendarButtonActionPerformed(e);
                }
            });

        Insets margin = new Insets(0, 0, 0, 0);
        startFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        startFormulaButton.setMargin(margin);
        startFormulaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startFormulaButtonActionPerformed(e);
            }
        });

        finishFormulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        finishFormulaButton.setMargin(margin);
        finishFormulaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                finishFormulaButtonActionPerformed(e);
            }
        });

        implicitCheckBox.setTextFromBundle(bundle,"implicitCheckBox_Text");
        formulaCheckBox.setTextFromBundle(bundle,"formulaCheckBox_Text");
        formulaCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                formulaCheckBoxActionPerformed(e);
            }
        });

        filterCheckBox.setTextFromBundle(bundle,"filterCheckBox_Text");
        filterCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterCheckBoxActionPerformed(e);
            }
        });

        sortByCheckBox.setTextFromBundle(bundle,"sortByCheckBox_Text");
        sortByCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sortByCheckBoxActionPerformed(e);
            }
        });

        groupByCheckBox.setTextFromBundle(bundle,"groupByCheckBox_Text");
        groupByCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                groupByCheckBoxActionPerformed(e);
            }
        });

        calendarLabel.setBundleText(bundle,"calendarLabel_Text");
        calendarLabel.setLabelFor(calendarCombo);
        intervalLabel.setBundleText(bundle,"intervalLabel_Text");
        intervalLabel.setLabelFor(intervalCombo);
        finishLabel.setBundleText(bundle,"finishLabel_Text");
        finishLabel.setLabelFor(finishField);
        startLabel.setBundleText(bundle,"startLabel_Text");
        startLabel.setLabelFor(startField);
        loopOnLabel.setBundleText(bundle,"loopOnLabel_Text");
        loopOnLabel.setLabelFor(loopOnCombo);
        formulaArea.setEditable(false);
        spacerPanel.setOpaque(false);
        setModal(true);
        setTitleFromBundle(bundle,"Title");
        setName("dlgReportEditChartBlock");
        loopOnCombo.setMaximumRowCount(12);
        loopOnCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loopOnComboActionPerformed(e);
            }
        });
        chartTypeCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chartTypeComboActionPerformed(e);
            }
        });
        // These default texts serve as markers: apply and the formula buttons treat a field still
        // holding them as "no date set".
        startField.setText(bundle.getString("startDateDefault"));
        finishField.setText(bundle.getString("finishDateDefault"));

        timeFormatLabel.setBundleText(bundle,"timeFormatLabel_Text");
        timeFormatLabel.setLabelFor(timeFormatCombo);
        sortAscendingCheckBox.setTextFromBundle(bundle,"sortAscendingCheckBox_Text");
        timeAxisPanel.setLayout(timeAxisLayout);

        calendarCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                calendarComboActionPerformed(e);
            }
        });

        cancelButton.setBundleText(bundle,"cancelButton_Text");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButtonActionPerformed(e);
            }
        });

        applyButton.setBundleText(bundle,"applyButton_Text");
        applyButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyButtonActionPerformed(e);
            }
        });

        okButton.setBundleText(bundle,"okButton_Text");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonActionPerformed(e);
            }
        });

        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);
        helpButton.setBundleText(bundle,"helpButton_Text");
        helpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpButtonActionPerformed(e);
            }
        });

        buttonPanel.setLayout(buttonGridLayout);

        groupByCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                groupByComboActionPerformed(event);
            }
        });

        sortByCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sortByComboActionPerformed(e);
            }
        });

        filterCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                filterComboActionPerformed(e);
            }

        });

        hierarchyCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hierarchyComboActionPerformed(e);
            }
        });

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                tabbedPaneStateChanged(e);
            }
        });

        chartTypeLabel.setBundleText(bundle,"chartTypeLabel_Text");
        chartTypeLabel.setLabelFor(chartTypeCombo);
        gridLabel.setBundleText(bundle,"gridLabel_Text");
        gridLabel.setLabelFor(gridCombo);
        titleLabel.setBundleText(bundle,"titleLabel_Text");
        titleLabel.setLabelFor(titleField);
        legendLabel.setBundleText(bundle,"legendLabel_Text");
        legendLabel.setLabelFor(legendCombo);
        hierarchyCheckBox.setTextFromBundle(bundle,"hierarchyFilterLabel_Text");
        hierarchyCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hierarchyCheckBoxActionPerformed(e);
            }
        });
        endLevelLabel.setBundleText(bundle,"endLevelLabel_Text");
        endLevelLabel.setLabelFor(endLevelField);
        // Level fields start at "0". initialize overwrites them with the stored levels, then
        // refreshFieldSources clears them.
        startLevelField.setColumns(2);
        startLevelField.setText("0");
        startLevelLabel.setBundleText(bundle,"startLabel_Text");
        startLevelLabel.setLabelFor(startLevelField);
        endLevelField.setColumns(2);
        endLevelField.setText("0");

        endLevelField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                endLevelFieldActionPerformed(e);
            }
        });

        cumulativeCheckBox.setTextFromBundle(bundle,"cummulativeCheckBox_Text");
        showBreakdownCheckBox.setTextFromBundle(bundle,"Show_data_breakdown_in_each");
        pieTooltipLabel.setBundleText(bundle,"pieTooltipLabel_Text");
        pieTooltipLabel.setLabelFor(tooltipCombo);
        pieSliceLabel.setBundleText(bundle,"pieLabelContentLabel_Text");
        pieSliceLabel.setLabelFor(pieSliceCombo);
        pieLabelPosLabel.setBundleText(bundle,"pieLabelPosLabel_Text");
        pieLabelPosLabel.setLabelFor(pieLabelPosCombo);
        dataTab.setLayout(dataTabLayout);
        groupingTab.setLayout(groupingLayout);
        // Created with this dialog as accessor; initialize calls refreshModels once fieldData is
        // known.
        seriesFormatPanel = new SeriesDataFormatPanel(this, bundle, "fieldFormatLabel_Text");
        explodePercentField.setColumns(3);
        // Initial explode gap of 10, the same value apply falls back to when the text does not
        // parse.
        explodePercentField.setText("10");
        otherLabel.setBundleText(bundle,"otherLabel_Text");
        otherLabel.setLabelFor(otherField);
        otherField.setColumns(15);

        otherField.setText(bundle.getString("otherTextField_Text"));
        accumSliceCheckBox.setTextFromBundle(bundle,"accumSliceCheckBox_Text");
        levelPanel.setLayout(levelGridLayout);
        levelGridLayout.setHgap(5);
        otherPanel.setLayout(explodeLayout);

        pieSliceCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pieSliceComboActionPerformed(e);
            }
        });
        transparencySlider.setPaintLabels(true);
        transparencySlider.setPaintTicks(true);
        transparencyLabel.setBundleText(bundle,"transparencyLabel");
        transparencyLabel.setLabelFor(transparencySlider);

        pieLabelPosCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pieLabelPosComboActionPerformed(e);
            }
        });
        seriesLabel.setBundleText(bundle,"seriesLabel_Text");
        titlePropsButton.setMargin(margin);
        titlePropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        titlePropsButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                titlePropsButtonActionPerformed(e);
            }
        });

        gridPropsButton.setMargin(margin);
        gridPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));

        gridPropsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gridPropsButtonActionPerformed(e);
            }
        });

        legendPropsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                legendPropsButtonActionPerformed(e);
            }
        });

        legendPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        legendPropsButton.setMargin(margin);
        labelPropsButton.setMargin(margin);
        labelPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));

        labelPropsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                labelPropsButtonActionPerformed(e);
            }

        });

        tooltipPropsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tooltipPropsButtonActionPerformed(e);
            }
        });

        tooltipPropsButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        tooltipPropsButton.setMargin(margin);
        timeFormatPanel.setLayout(timeLayout);
        buttonGridLayout.setHgap(12);

        // Layout tab

        getContentPane().add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH,
                new Insets(0, 0, 3, 3), 0, 0));

        layoutTab.add(titleLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 5, 0), 0, 0));
        layoutTab.add(titleField, new GridBagConstraints(2, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 0), 0, 0));
        layoutTab.add(titlePropsButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 5, 10), 0, 0));

        layoutTab.add(chartTypeLabel, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutTab.add(chartTypeCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutTab.add(gridPropsButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

        layoutTab.add(legendLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutTab.add(legendCombo, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutTab.add(legendPropsButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

        layoutTab.add(gridLabel, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutTab.add(gridCombo, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));

        layoutTab.add(pieLabelPosLabel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutTab.add(pieLabelPosCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 15, 0));

        layoutTab.add(pieSliceLabel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutTab.add(pieSliceCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 15, 0));
        layoutTab.add(labelPropsButton, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

        layoutTab.add(pieTooltipLabel, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 15, 5, 0), 0, 0));
        layoutTab.add(tooltipCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 5, 5, 0), 0, 0));
        layoutTab.add(tooltipPropsButton, new GridBagConstraints(3, 6, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

        layoutTab.add(dataTabFillerLabel, new GridBagConstraints(3, 9, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        layoutTab.add(transparencyLabel, new GridBagConstraints(0, 8, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 0), 0, 0));
        layoutTab.add(transparencySlider, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

        layoutTab.add(gridPanel, new GridBagConstraints(0, 0, 4, 10, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        // Grouping and Filtering tab

        groupingTab.add(hierarchyCheckBox, new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 0), 0, 0));
        groupingTab.add(hierarchyCombo, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

        levelPanel.add(startLevelLabel, null);
        levelPanel.add(startLevelField, null);

        levelPanel.add(endLevelLabel, null);
        levelPanel.add(endLevelField, null);

        otherPanel.add(accumSliceCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),0, 0));
        otherPanel.add(explodePercentField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        otherPanel.add(otherLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        otherPanel.add(otherField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 2), 0, 0));
        
        explodeFilterCombo.setSelectedIndex(-1);
        
        // Choosing index 0 when other items exist opens the filter editor, but only if that item
        // is a new expression with field id -1 and no root. In every case the explode checkbox
        // follows whether anything is selected.
        explodeFilterCombo.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if((explodeFilterCombo.getSelectedIndex()==0)&&(explodeFilterCombo.getModel().getSize()>1)){
                    Object item=explodeFilterCombo.getSelectedItem();
                    if((item instanceof ExpressionField)&&(((ExpressionField)item).getFieldId()==-1)&&(((ExpressionField)item).hasNoRoot())){
                      explodeFilterCombo.showFilterEditor(getSandbox(ReportEditGraphDlg.this),getFieldProvider(ReportEditGraphDlg.this),true,false);
                      explodeFilterCombo.invalidate();
                    }
                }
                explodeCheckBox.setSelected(explodeFilterCombo.getSelectedIndex()!=-1);
            }
        });
        
        explodeCheckBox.setTextFromBundle(bundle, "ExplodePieCheckboxLabel");
        // Clearing the box remembers the current explode selection and empties it; checking it
        // again restores the remembered index.
        explodeCheckBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                if(!explodeCheckBox.isSelected()){
                    setExplodeIndex(ReportEditGraphDlg.this, explodeFilterCombo.getSelectedIndex());
                    explodeFilterCombo.setSelectedIndex(-1);
                }else{
                    explodeFilterCombo.setSelectedIndex(getExplodeIndex(ReportEditGraphDlg.this));
                }
                explodeFilterCombo.repaint();
            }
        });

        explodeButton.setMargin(margin);
        explodeButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        // Opens the filter editor for the explode combo against the current provider.
        explodeButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                explodeFilterCombo.showFilterEditor(getSandbox(ReportEditGraphDlg.this),getFieldProvider(ReportEditGraphDlg.this),true,false);
                explodeFilterCombo.invalidate();
                explodeFilterCombo.repaint();
            }
        });
        
        explodePanel.add(explodeCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),0, 0));
        explodePanel.add(explodeFilterCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        explodePanel.add(explodeButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        formulaScrollPane.getViewport().add(formulaArea, null);

        groupingTab.add(groupByCombo, new GridBagConstraints(2, 1, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 5), 0, 0));
        groupingTab.add(groupByCheckBox, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 5, 5), 0, 0));
        groupingTab.add(sortByCheckBox, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0, 0));
        groupingTab.add(sortByCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

        groupingTab.add(sortAscendingCheckBox, new GridBagConstraints(3, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        groupingTab.add(levelPanel, new GridBagConstraints(3, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 2, 0));
        groupingTab.add(filterCheckBox, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0, 0));
        groupingTab.add(filterCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
        groupingTab.add(formulaCheckBox, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 15, 5, 5), 0, 0));
        groupingTab.add(formulaScrollPane, new GridBagConstraints(2, 10, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        groupingTab.add(editFormulaButton, new GridBagConstraints(4, 10, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 15), 0, 0));
        groupingTab.add(implicitCheckBox, new GridBagConstraints(0, 11, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 15, 3, 5), 0, 0));
        groupingTab.add(otherPanel,new GridBagConstraints(0, 12, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(3, 15, 0, 15), 0, 0));
        groupingTab.add(explodePanel,new GridBagConstraints(0, 13, 5, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(3, 15, 0, 15), 0, 0));
        
        // Data Series Tab

        dataTab.add(loopOnLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
        dataTab.add(loopOnCombo, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
        dataTab.add(seriesFormatPanel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 0), 0, 0));

        dataTab.add(seriesLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 0), 0, 0));

        dataTab.add(seriesGrid, new GridBagConstraints(0, 3, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 15, 10, 0), 0, 0));
        // The toolbar calls the row methods of this dialog to add, delete and reorder series.
        dataTab.add(new StyleToolBar(this), new GridBagConstraints(4,3,1,1,0.0,0.0,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,3,10, 5),0, 0));

        // Time Axis Tab

        timeAxisPanel.add(overrideTimeCheckBox,
            new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 0, 5), 0, 0));

        timeAxisPanel.add(startLabel, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timeAxisPanel.add(startField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 5), 0, 0));
        timeAxisPanel.add(startCalendarButton, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0));
        timeAxisPanel.add(startFormulaButton, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 5, 10), 0, 0));

        timeAxisPanel.add(finishLabel, new GridBagConstraints(0, 10, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timeAxisPanel.add(finishCalendarButton, new GridBagConstraints(4, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timeAxisPanel.add(finishFormulaButton, new GridBagConstraints(5, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        timeAxisPanel.add(finishField, new GridBagConstraints(3, 10, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 5, 0));

        timeAxisPanel.add(intervalLabel, new GridBagConstraints(0, 12, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timeAxisPanel.add(intervalCombo, new GridBagConstraints(3, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 5, 0));

        timeAxisPanel.add(calendarLabel, new GridBagConstraints(0, 11, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 3, 5), 0, 0));
        timeAxisPanel.add(calendarCombo, new GridBagConstraints(3, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 5, 0));

        timeAxisPanel.add(timeFormatLabel, new GridBagConstraints(0, 13, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 20, 7, 5), 0, 0));
        timeAxisPanel.add(bottomFillerLabel,
            new GridBagConstraints(4, 16, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timeAxisPanel.add(cumulativeCheckBox, new GridBagConstraints(0, 14, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 5, 0), 0, 0));

        timeAxisPanel.add(showBreakdownCheckBox, new GridBagConstraints(0, 15, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 20, 10, 0), 0, 0));

        timeAxisPanel.add(timeFormatPanel,
            new GridBagConstraints(3, 13, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        timeFormatPanel.add(timeFormatCombo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timeFormatPanel.add(timePrecisionCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        timeAxisPanel.add(spacerPanel,
            new GridBagConstraints(1, 0, 5, 16, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

        getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);

        timeFormatCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                timeFormatComboActionPerformed(e);
            }
        });

        timePrecisionCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                timePrecisionComboActionPerformed(e);
            }
        });

        // The command list panel needs a list to edit, so an empty one is added to the params when
        // absent.
        if(chartParams.getCommandList()==null){
            chartParams.setCommandList(new WFActionCmdInfo.CommandInfoList());
        }
        commandListPanel=new CommandListPanel(this,sandbox,chartParams,false);

        // Tab order: layout, data, grouping and filtering, commands, time axis, then the X and Y
        // axis tabs.
        tabbedPane.addTabFromBundle(layoutTab, bundle, "LayoutTabName");
        tabbedPane.addTabFromBundle(dataTab, bundle, "DataTabName");
        tabbedPane.addTabFromBundle(groupingTab, bundle, "GroupingFilteringTabName");
        tabbedPane.addTabFromBundle(commandListPanel, bundle, "cmdListTab");
        tabbedPane.addTabFromBundle(timeAxisPanel, bundle, "TimeAxisTabName");
        
        // The X axis format uses the row-options variant; gridPropsButtonActionPerformed relies on
        // it to read the major grid and hide-label settings.
        if(cmp.xAxisFormat==null){
        	cmp.xAxisFormat=new AxisFormatInfo.WithRowOptions();
        }
        xAxisPanel=new AxisDefinitionPanel(cmp.xAxisFormat, this);
        tabbedPane.addTabFromBundle(xAxisPanel, bundle, "X_Axis_definition");
        
        if(cmp.yAxisFormat==null){
        	cmp.yAxisFormat=new AxisFormatInfo();
        }
        yAxisPanel=new AxisDefinitionPanel(cmp.yAxisFormat, this);
        tabbedPane.addTabFromBundle(yAxisPanel, bundle, "Y_Axis_definition");
        
        // The Extras tab appears only for a locked component. It edits a clone of the
        // cleared-field bits, so the params do not change until apply.
        if((reportComponent!=null)&&reportComponent.isLocked()){
            extendPanel=new ExtendPanel(reportComponent.getGenerator());
            extrasPanel=new JPanel(new ExtGridBagLayout());
            extrasPanel.add(extendPanel,new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            extrasPanel.add(new JLabel(),new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            JPanel gridClearPanel=new JPanel();
            gridClearPanel.setLayout(new ExtGridBagLayout());
            gridClearPanel.setBorder(BorderFactory.createEtchedBorder());
            if(((BasicBlock) cmp).clearedFields!=null){
            	clearedGrids=(BitSet)((BasicBlock)cmp).clearedFields.clone();
            }else{
            	clearedGrids=new BitSet();
            }
            gridClearPanel.add(new ExtJLabel(bundle, "Clear_the_following_Current_"),new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
            gridClearPanel.add(new ReportEditBlockDlg.ClearCurrentGrid(clearedGrids),new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));
            extrasPanel.add(gridClearPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 7, 7), 0, 0));
            tabbedPane.addTabFromBundle(extrasPanel, Report.strings, "Extras");
        }
    }

    @Override
    public FieldData getFieldData() {
        return fieldData;
    }

    @Override
    public FieldFormat getFieldFormat() {
        return fieldFormat;
    }

    @Override
    public void setFieldFormat(FieldFormat f) {
        fieldFormat = f;
    }

    public boolean isHierarchy() {
        // Hierarchy index 3 is the one choice that uses the start and end level fields.
        return hierarchyCombo.getSelectedIndex() == 3;
    }

    public boolean isTimeAxis() {
        // Loop type 103 is the time-axis case; with no loop-on selection the chart is not treated
        // as a time axis.
        FieldListProvider.LoopOn l = (FieldListProvider.LoopOn) loopOnCombo.getSelectedItem();

        if (l != null) {
        	return(l.loopType==103);
        }

        return false;
    }

    @Override
    public TimeScale getTimeScale() {
        return (TimeScale) intervalCombo.getSelectedItem();
    }

    @Override
    public void setTimeScale(TimeScale scale) {
        intervalCombo.setSelectedItem(scale);
    }

    /**
     * Start and finish controls depend only on the override box; interval, calendar, format,
     * precision and cumulative need both the override and a time axis.
     */
    public void enableTimeFields(boolean isOverride) {
        startField.setEnabled(isOverride);
        startCalendarButton.setEnabled(isOverride);
        startFormulaButton.setEnabled(isOverride);
        finishField.setEnabled(isOverride);
        finishCalendarButton.setEnabled(isOverride);
        finishFormulaButton.setEnabled(isOverride);
        intervalCombo.setEnabled(isOverride && isTimeAxis());
        calendarCombo.setEnabled(isOverride && isTimeAxis());
        timeFormatCombo.setEnabled(isOverride && isTimeAxis());
        timePrecisionCombo.setEnabled(isOverride && isTimeAxis());
        cumulativeCheckBox.setEnabled(isOverride && isTimeAxis());
    }

    /**
     * Disabling also unchecks the box, and the level fields follow both this flag and the
     * hierarchy choice.
     */
    public void enableHierarchyControls(boolean enabled) {
        hierarchyCombo.setEnabled(enabled);
        hierarchyCheckBox.setEnabled(enabled);

        if (!enabled) {
            hierarchyCheckBox.setSelected(false);
        }

        enableLevelFields(enabled && isHierarchy());
    }

    /**
     * On disabling enabled fields, the typed levels are saved into startLevel and endLevel, defaulting to 0 and 99
     * when blank or not numeric, and the fields are cleared. Re-enabling writes the saved values
     * back.
     */
    public void enableLevelFields(boolean enabled) {
        boolean wasEnabled = startLevelField.isEnabled();
        startLevelField.setEnabled(enabled);
        endLevelField.setEnabled(enabled);
        startLevelLabel.setEnabled(enabled);
        endLevelLabel.setEnabled(enabled);

        if (enabled) {
            startLevelField.setText(Integer.toString(startLevel));
            endLevelField.setText(Integer.toString(endLevel));
        } else if (wasEnabled) {
            startLevel = 0;
            endLevel = 99;

            // Nothing is parsed when the start field is blank, even if the end field has text. A
            // failed parse keeps any value already read: start "2" with end "x" saves start 2 and
            // end 99.
            if (startLevelField.getText().length() > 0) {
                try {
                    String txt = startLevelField.getText();

                    if ((txt != null) && (txt.length() > 0)) {
                        startLevel = Integer.parseInt(txt);
                    }

                    txt = endLevelField.getText();

                    if ((txt != null) && (txt.length() > 0)) {
                        endLevel = Integer.parseInt(txt);
                    }
                } catch (Exception ex) { // ignore, keep the defaults
                }
            }

            startLevelField.setText("");
            endLevelField.setText("");
        }
    }

    /**
     * The implicit checkbox stays usable on a time axis even without a provider; all other series
     * controls follow the flag.
     */
    public void enableSeriesControls(boolean enabled) {
        formulaCheckBox.setEnabled(enabled);
        implicitCheckBox.setEnabled(isTimeAxis()||enabled);
        groupByCheckBox.setEnabled(enabled);
        sortByCheckBox.setEnabled(enabled);
        filterCheckBox.setEnabled(enabled);
        groupByCombo.setEnabled(enabled);
        sortByCombo.setEnabled(enabled);
        filterCombo.setEnabled(enabled);
        sortAscendingCheckBox.setEnabled(enabled);

        editFormulaButton.setEnabled(enabled);
    }

    /**
     * Takes a new copy of the field's data only when the data type code differs, so a field of the
     * same type keeps the current copy and its units. After a change the unit group is copied in
     * with its base unit, any format the new type cannot use is dropped, and the format panel
     * models are rebuilt.
     */
    public void updateFieldData(Field field) {
        boolean modelChanged = false;

        if ((fieldData == null) || (fieldData.getTypeCode() != field.getDataCopy().getTypeCode())) {
            modelChanged = true;

            fieldData = field.getDataCopy();

            if ((field instanceof UnitGroup.Provider) && (fieldData instanceof UnitGroup.MutableUnitProvider)) {
                UnitGroup.Provider up = (UnitGroup.Provider) field;
                UnitGroup.MutableUnitProvider mup = (UnitGroup.MutableUnitProvider) fieldData;

                mup.setUnitGroup(up.getUnitGroup());
                mup.setUnit(up.getUnitGroup().getBaseUnit());
            }

            if ((fieldFormat != null) && !fieldFormat.isCompatibleWith(fieldData)) {
            	fieldFormat = null;
            }
        }

        if (modelChanged) {
            seriesFormatPanel.refreshModels();
        }
    }

    /**
     * Remembered grid and label-position indexes while a chart type forces its own value; -1 means
     * nothing is remembered.
     */
    public int savedGridIndex=-1;
    public int savedPieLabelPos=-1;

    /**
     * Applies the chart type's rules to the grid and label-position combos. Example: grid index 2
     * with chart type 4 chosen saves 2, shows 0 and disables the combo; choosing type 0 afterwards
     * switches back to the default model and restores 2.
     */
    public void updateChartOptions() {
			
    	int sel = chartTypeCombo.getSelectedIndex();

        switch(sel){
        case 4:
        case 5:
        	if(savedGridIndex==-1) savedGridIndex=gridCombo.getSelectedIndex();
        	gridCombo.setSelectedIndex(0);
            gridCombo.setEnabled(false);
            break;
        // Chart type 6 restores a saved grid, then switches to the shorter grid list, clamping the
        // index to at most 1.
        case 6:
        	if(savedGridIndex!=-1){
            	gridCombo.setSelectedIndex(savedGridIndex);
            	savedGridIndex=-1;
            }
            if(gridCombo.getModel()!=alternateGridModel){
        		int curr=gridCombo.getSelectedIndex();
        		
        		if(curr>1) curr=1;
        		
        		gridCombo.setModel(alternateGridModel);
            	gridCombo.setSelectedIndex(curr);
        	}   
        	gridCombo.setEnabled(true);
        	break;
        default:
        	if(gridCombo.getModel()!=defaultGridModel){
        		int curr=gridCombo.getSelectedIndex();
            	gridCombo.setModel(defaultGridModel);
            	gridCombo.setSelectedIndex(curr);
        	}   
	        if(savedGridIndex!=-1){
	        	gridCombo.setSelectedIndex(savedGridIndex);
	        	savedGridIndex=-1;
	        }
            gridCombo.setEnabled(true);
        }
        
        // Chart types 6 and 1 force label position 0 and lock the combo, remembering the previous
        // choice until another type is selected.
        switch(sel){
        case 6:
        case 1:
          	if(savedPieLabelPos==-1) savedPieLabelPos=pieLabelPosCombo.getSelectedIndex();
        	pieLabelPosCombo.setSelectedIndex(0);  
            pieLabelPosCombo.setEnabled(false);
            break;
        default:
	        if(savedPieLabelPos!=-1){
	        	pieLabelPosCombo.setSelectedIndex(savedPieLabelPos);
	        	savedPieLabelPos=-1;
	        }
            pieLabelPosCombo.setEnabled(true);
        }
    }

    /**
     * Called at start-up and whenever the loop-on selection changes. It clears every grouping,
     * sorting, filtering and formula choice, takes the provider from the loop-on entry (none on a
     * time axis), re-enables controls to match, and then re-checks each series' operator.
     */
    public void refreshFieldSources() {
        groupByIndex=0;
        sortByIndex=0;
        filterIndex=0;
        explodeIndex=0;

        groupByCombo.setSelectedIndex(-1);
        sortByCombo.setSelectedIndex(-1);
        filterCombo.setSelectedIndex(-1);
        formulaCheckBox.setSelected(false);
        sortAscendingCheckBox.setSelected(false);
        groupByCheckBox.setSelected(false);
        sortByCheckBox.setSelected(false);
        filterCheckBox.setSelected(false);
        formulaText = "";

        formulaArea.setText(formulaText);
        formulaField = null;

        startLevelField.setText("");
        endLevelField.setText("");

        FieldListProvider.LoopOn op = (FieldListProvider.LoopOn) loopOnCombo.getSelectedItem();

        if ((op != null)&&!isTimeAxis()) {
            fieldProvider = masterReport.fieldListFor(sandbox, op.providerId);
        } else {
            fieldProvider = null;
        }

        enableTimeFields(overrideTimeCheckBox.isSelected());
        
        xAxisPanel.setTimeAxisMode(isTimeAxis());
        xAxisPanel.setGridLines(showGridLines,1);
        yAxisPanel.setGridLines(showGridLines,0);

        if (fieldProvider == null) {
            enableSeriesControls(false);
            enableHierarchyControls(false);
        } else {
            enableHierarchyControls(DefaultFieldListProvider.isFlagged(fieldProvider.getFieldDataProviderId()));
            enableSeriesControls(true);

            // Group-by and sort-by lists show fields matching FieldTypeCriteria(8235) from the
            // provider.
            DefaultFieldListProvider.FieldTypeCriteria c = new DefaultFieldListProvider.FieldTypeCriteria(8235);

            if (groupByModel == null) {
                groupByModel = new FieldListModel(fieldProvider, c);
                sortByModel = new FieldListModel(fieldProvider, c);

                groupByCombo.setModel(groupByModel);
                sortByCombo.setModel(sortByModel);
            } else {
                groupByModel.setProvider(fieldProvider, c);
                sortByModel.setProvider(fieldProvider, c);
            }

            filterCombo.setSelectedIndex(-1);
            explodeFilterCombo.setSelectedIndex(-1);

            // The provider's iterator 4 feeds both the filter combo and the explode filter combo;
            // when it is empty both are disabled.
            ExtIterator it = fieldProvider.getIterator(4);

            it.reset();

            if ((it != null) && it.hasNext()) {
                filterCombo.setEnabled(true);
                filterCombo.setModel(new IteratorListModel(it));
                filterCheckBox.setEnabled(true);
                explodeFilterCombo.populateCombo(this.sandbox, null, fieldProvider, false);
            } else {
                filterCombo.setEnabled(false);
                filterCheckBox.setEnabled(false);
                explodeFilterCombo.setEnabled(false);
                explodeCheckBox.setEnabled(false);
            }

            // Reset formula field to appropriate type.
            formulaField = new ExpressionField(sandbox, fieldProvider.getFieldDataProviderId(), -1, 2, FieldDataOperator.getParentOperator());
            // The dialog only grows to fit its preferred size; it never shrinks here.
            Dimension currentSize = getSize();
            Dimension preferredSize = getPreferredSize();
            boolean changedSize = false;

            if (currentSize.getHeight() < preferredSize.getHeight()) {
                currentSize.height = preferredSize.height;
                changedSize = true;
            }

            if (currentSize.getWidth() < preferredSize.getWidth()) {
                currentSize.width = preferredSize.width;
                changedSize = true;
            }

            if (changedSize) {
                pack();
                setSize(getPreferredSize());
            }

        }

        // Clears operators the current setup no longer supports. Code 18 is kept only on a time
        // axis for a series without a group-by field. Any operator is cleared when canEditSeries
        // refuses the series. Code 17 needs data that can be incremented and code 19 needs data
        // that can be offset by one.
        if (initialized) {
            boolean override = isTimeAxis();

            ExtIterator it = seriesList.extIterator();
            it.reset();
            while (it.hasNext()) {
                ChartProvider.SeriesParams series = (ChartProvider.SeriesParams) it.next();

                if (series.getRawDataOperator() != null) {
                    int operCode = series.getRawDataOperator().getCode();

                    if ((!override || (series.filterField!=null))&&(operCode == 18)) {
                        series.setDataOperator((FieldDataOperator) null);
                    } else if (!canEditSeries(series)) {
                        series.setDataOperator((FieldDataOperator) null);
                    } else {
                        FieldData fieldData = series.dataField.getFieldData();

                        if (((fieldData != null) && (((operCode != 17) || fieldData.canIncrement(sandbox, fieldData))) && ((operCode != 19) || fieldData
                            .canOffsetByOne(sandbox, fieldData)))) {
                            continue;
                        }

                        series.setDataOperator((FieldDataOperator) null);
                    }
                }
            }
            accumSliceCheckBox.setVisible(isTimeAxis()||((fieldProvider!=null)&&(fieldProvider.getFieldDataProviderId()==1)));
        }

        // Refreshes the whole grid, since operators and editability may have changed.
        seriesGrid.refreshCells(-1, -1, -1, -1);
    }

    public void startCalendarButtonActionPerformed(ActionEvent e) {
        WorkSchedule schedule;

        // A selected calendar opens the date picker with that schedule; the "no override" entry at
        // index 0 uses the sandbox default.
        if (calendarCombo.getSelectedIndex() > 0) {
            schedule = (WorkSchedule) calendarCombo.getSelectedItem();
        } else {
            schedule = sandbox.getDefaultSchedule();
        }

        CalendarDialog dlg = CalendarDialog.showFromText(this, sandbox, schedule, startField.getText());

        dlg.show();

        String dateFormat = dlg.getFormattedDate();

        // A null result means the picker was closed without a date, and the text stays as it was.
        if (dateFormat != null) {
            startField.setText(dateFormat);
        }
    }

    public void finishCalendarButtonActionPerformed(ActionEvent e) {
        WorkSchedule schedule;

        if (calendarCombo.getSelectedIndex() > 0) {
            schedule = (WorkSchedule) calendarCombo.getSelectedItem();
        } else {
            schedule = sandbox.getDefaultSchedule();
        }

        CalendarDialog dlg = CalendarDialog.showFromText(this, sandbox, schedule, finishField.getText());

        dlg.show();

        String dateFormat = dlg.getFormattedDate();

        if (dateFormat != null) {
            finishField.setText(dateFormat);
        }
    }

    /**
     * Creates the start formula on first use and seeds it from the typed text unless that text is
     * still the default. If the editor is cancelled, a formula created by this call is dropped
     * again, while one that already existed is kept.
     */
    public void startFormulaButtonActionPerformed(ActionEvent e) {
        boolean applyDefault = false;

        if (startFormula == null) {
            applyDefault = true;
            startFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
            startFormula.setDefaultText(bundle.getString("startFormulaName"));
        }

        if (!startField.getText().equals(bundle.getString("startDateDefault"))) {
            startFormula.tryParse(sandbox, sandbox.getDateFieldProvider(), startField.getText());
        }

        ExpressionEditDialog dialog = new ExpressionEditDialog(sandbox, sandbox.getDateFieldProvider(), startFormula, false, true, new FieldDateData());

        dialog.show();

        if (dialog.isConfirmed()) {
            startField.setText(startFormula.getExpressionText((FieldSandbox) sandbox));
        } else if (applyDefault) {
            startFormula = null;
        }
    }

    /**
     * Same flow as the start formula button, for the finish date.
     */
    public void finishFormulaButtonActionPerformed(ActionEvent e) {
        boolean applyDefault = false;

        if (endFormula == null) {
            applyDefault = true;
            endFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
            endFormula.setDefaultText(bundle.getString("endFormulaName"));
        }

        if (!finishField.getText().equals(bundle.getString("finishDateDefault"))) {
            endFormula.tryParse(sandbox, sandbox.getDateFieldProvider(), finishField.getText());
        }

        ExpressionEditDialog dialog = new ExpressionEditDialog(sandbox, sandbox.getDateFieldProvider(), endFormula, false, true, new FieldDateData());

        dialog.show();

        if (dialog.isConfirmed()) {
            finishField.setText(endFormula.getExpressionText((FieldSandbox) sandbox));
        } else if (applyDefault) {
            endFormula = null;
        }
    }

    // Show the formula editor when the user presses the edit button.
    public void editFormulaButtonActionPerformed(ActionEvent e) {

        // The text area and checkbox are refreshed from the formula however the editor was closed.
        new ExpressionEditDialog(sandbox, fieldProvider, formulaField, false, true, new FieldBooleanData()).show();

        formulaArea.setText(formulaField.getExpressionText((FieldSandbox) sandbox));

        formulaCheckBox.setSelected((formulaArea.getText().trim().length() > 0));
    }

    /**
     * Clearing the box keeps the text in formulaText and empties the area; apply stores the
     * formula only while the box is checked and the area has text.
     */
    public void formulaCheckBoxActionPerformed(ActionEvent e) {
        if (!formulaCheckBox.isSelected()) {
        	formulaText = formulaArea.getText();
            formulaArea.setText("");
        } else {
            // re-assigning text keeps same version in case we
            // re-enable.
            formulaArea.setText(formulaText);
        }
    }

    /**
     * Unchecking remembers the selection and clears it; checking restores it. Example: filter
     * index 3, uncheck gives -1 and saves 3, check selects 3 again.
     */
    public void filterCheckBoxActionPerformed(ActionEvent e) {
        if (!filterCheckBox.isSelected()) {
            filterIndex=filterCombo.getSelectedIndex();
            filterCombo.setSelectedIndex(-1);
        } else {
        	filterCombo.setSelectedIndex(filterIndex);
        }
        filterCombo.repaint();
    }

    public void sortByCheckBoxActionPerformed(ActionEvent e) {
        if (!sortByCheckBox.isSelected()) {
            sortByIndex=sortByCombo.getSelectedIndex();
            sortByCombo.setSelectedIndex(-1);
        } else {
            sortByCombo.setSelectedIndex(sortByIndex);
        }

        sortByCombo.repaint();
    }

    public void groupByCheckBoxActionPerformed(ActionEvent e) {
        if (!groupByCheckBox.isSelected()) {
            groupByIndex=groupByCombo.getSelectedIndex();
            groupByCombo.setSelectedIndex(-1);
        } else {
            groupByCombo.setSelectedIndex(groupByIndex);
        }

        groupByCombo.repaint();
    }

    /**
     * Index 0 is "no hierarchy". Unchecking remembers the current level and selects 0; checking
     * restores it, so the level fields follow.
     */
    public void hierarchyCheckBoxActionPerformed(ActionEvent e) {
        if (!hierarchyCheckBox.isSelected()) {
            hierarchyIndex=hierarchyCombo.getSelectedIndex();
            hierarchyCombo.setSelectedIndex(0);
        } else {
            hierarchyCombo.setSelectedIndex(hierarchyIndex);
        }

        sortByCombo.repaint();

        enableLevelFields(isHierarchy());
    }

    public void loopOnComboActionPerformed(ActionEvent e) {
        refreshFieldSources();
    }

    public void chartTypeComboActionPerformed(ActionEvent e) {
        updateChartOptions();
    }

    
    
    public void calendarComboActionPerformed(ActionEvent e) {

    }

    public void cancelButtonActionPerformed(ActionEvent e) {
        this.dispose();
    }

    public void helpButtonActionPerformed(ActionEvent e) {
        showHelp();
    }

    /**
     * Runs the same apply, then closes unless an input error was found.
     */
    public void okButtonActionPerformed(ActionEvent e) {
        applyButtonActionPerformed(e);

        if (hasInputError) {
            // keep dlg open to fix it
        } else {
            this.dispose();
        }
    }

    /**
     * Copies the style fields and the simple layout controls into the given params without
     * recording undo. Apply uses it on chartParams, and the style editor uses it on a throwaway
     * copy.
     */
    private void saveToParams(ChartProvider.ChartParams cmp) {
    	
        cmp.dataLabelFormat=legendFormat;
        cmp.cellFormatInfo=labelFormat;

        cmp.setBackgroundColorInfo(backgroundColor);
        cmp.setPlotBackgroundColorInfo(altBackgroundColor);
        cmp.foregroundColor = color;
        cmp.percentFormat = tooltipFormat;
        cmp.valueFormat = seriesLabelFormat;

        cmp.exploded = showDataLabels;
        cmp.enabled2 = showGridLines;
        cmp.barColor = labelColor;
        cmp.colorIndex = displayMode;
        cmp.sliceIndex = sliceStyle;
        cmp.sortOrder = primaryStyle;
        cmp.viewAngle = secondaryStyle;

        cmp.setTitle(titleField.getText());
        cmp.index = chartTypeCombo.getSelectedIndex();
        cmp.labelMode = legendCombo.getSelectedIndex();
        // Inverse of the slider mapping: slider 75 stores 0.25.
        cmp.transparency = (float) (100 - transparencySlider.getValue()) / 100.0f;
        cmp.chartType = gridCombo.getSelectedIndex();
        cmp.antialiased = cumulativeCheckBox.isSelected();
        cmp.showValues = showBreakdownCheckBox.isSelected();
        cmp.labelPlacement = pieSliceCombo.getSelectedIndex();
        cmp.gridMode = tooltipCombo.getSelectedIndex();
        cmp.renderMode = pieLabelPosCombo.getSelectedIndex();

        ((BasicBlock) cmp).overrideTime = overrideTimeCheckBox.isSelected();
        ((BasicBlock) cmp).timeAxis = isTimeAxis();
        cmp.fieldFormat = fieldFormat;
        cmp.setAccumLabel(otherField.getText());
    }

    /**
     * Records undo on the params, writes every control into them, parses the numeric and date
     * inputs, and saves each sub-panel. Any failure sets hasInputError, rolls back the undo group
     * and shows a notice; success commits the series list.
     */
    public void applyButtonActionPerformed(ActionEvent e) {
        hasInputError = false;

        ExtUndoManager undoMgr = reportComponent.getReport().getUndoManager();
        undoMgr.startUndo("Edit_Chart_Block");
        chartParams.recordUndo();

        saveToParams(chartParams);

        FieldListProvider.LoopOn op = (FieldListProvider.LoopOn) loopOnCombo.getSelectedItem();
        
        if (hierarchyCheckBox.isSelected()) {
        	chartParams.setLevel(hierarchyCombo.getSelectedIndex());
        } else {
        	chartParams.setLevel(0);
        }
        
        chartParams.stacked=accumSliceCheckBox.isSelected();
        
        // An empty set of cleared fields is stored as null.
        if((clearedGrids!=null)&&!clearedGrids.isEmpty()){
            ((BasicBlock) chartParams).clearedFields=clearedGrids;
        }else{
            ((BasicBlock) chartParams).clearedFields=null;
        }
        
        try {
            DecimalFormat df = new DecimalFormat();

            // The parse happens in the default locale. Text that does not parse stores 10 and
            // flags an error.
            df.setMaximumFractionDigits(10); // allow many fraction
            // digits -- we will
            // display fewer
            Number number = df.parse(explodePercentField.getText());

            chartParams.gapWidth = number.doubleValue();
        } catch (Throwable ex) {
            chartParams.gapWidth = 10.0;
            hasInputError = true;
        }

        // With no loop-on selection the loop type becomes -1 and the view definition id 0.
        if (op != null) {
            ((BasicBlock) chartParams).loopType = op.loopType;
            chartParams.setViewDefinitionId(op.providerId);
        } else {
            ((BasicBlock) chartParams).loopType = -1;
            chartParams.setViewDefinitionId(0);
        }

        if (groupByCheckBox.isSelected()) {
            chartParams.setGroupByField((Field) groupByCombo.getSelectedItem());
        } else {
            chartParams.setGroupByField((Field) null);
        }

        if (sortByCheckBox.isSelected()) {
            chartParams.setSortByField((Field) sortByCombo.getSelectedItem());
        } else {
            chartParams.setSortByField((Field) null);
        }

        ((BasicBlock) chartParams).ascending = sortAscendingCheckBox.isSelected();

        // Levels are parsed only for the limited hierarchy level; bad text stores 0 and 99 and flags an
        // error.
        if (hierarchyCheckBox.isSelected() && isHierarchy()) {
            try {
                ((BasicBlock) chartParams).minLevel = Integer.parseInt(startLevelField.getText());
                ((BasicBlock) chartParams).maxLevel = Integer.parseInt(endLevelField.getText());
            } catch (Exception ex) {
                hasInputError = true;
                ((BasicBlock) chartParams).minLevel = 0;
                ((BasicBlock) chartParams).maxLevel = 99;
            }
        }

        if (filterCheckBox.isSelected()) {
            ((PrimitiveBlock) chartParams).filterField = (FilterField) filterCombo.getSelectedItem();
        } else {
            ((PrimitiveBlock) chartParams).filterField = null;
        }

        if (formulaCheckBox.isSelected() && (formulaArea.getText().length() != 0)) {
            ((PrimitiveBlock) chartParams).formulaField = formulaField;
        } else {
            ((PrimitiveBlock) chartParams).formulaField = null;
        }

        ((BasicBlock) chartParams).overrideTime = overrideTimeCheckBox.isSelected();
        ((BasicBlock) chartParams).timeAxis = isTimeAxis();

        if (((BasicBlock) chartParams).timeAxis) {
            // set it to -1 so this value will unset if we are
            // going to a different time axis.
            ((BasicBlock) chartParams).spanStartOffset = -1;
            ((BasicBlock) chartParams).spanEndOffset = -1;
            ((BasicBlock) chartParams).timeScale=TimeScale.month;
            chartParams.schedule = null;
        }

        if (((BasicBlock) chartParams).overrideTime) {
            // The default start text is not stored.

            String txtDate = startField.getText();

            // Blank or default start text means no start: the offset becomes -1, the formula is
            // dropped and the field shows the default text again.
            if ((txtDate == null) || (txtDate.length() == 0) || txtDate.equals(bundle.getString("startDateDefault"))) {
                ((BasicBlock) chartParams).spanStartOffset = -1;
                ((BasicBlock) chartParams).startSpanFormula = null;

                startField.setText(bundle.getString("startDateDefault"));
            } else {

                if (startFormula == null) {
                    startFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
                    startFormula.setDefaultText(bundle.getString("startFormulaName"));
                }

                // Text that does not parse as a date expression flags an input error; the start
                // formula is stored either way.
                if (startFormula.tryParse(sandbox, sandbox.getDateFieldProvider(), txtDate)) {
                    ((BasicBlock) chartParams).endSpanFormula = endFormula;
                } else {
                    hasInputError = true;
                }

                ((BasicBlock) chartParams).startSpanFormula = startFormula;
            }

            txtDate = finishField.getText();

            // The finish date follows the same rules as the start date.
            if ((txtDate == null) || (txtDate.length() == 0) || txtDate.equals(bundle.getString("finishDateDefault"))) {
                ((BasicBlock) chartParams).spanEndOffset = -1;
                ((BasicBlock) chartParams).endSpanFormula = null;

                finishField.setText(bundle.getString("finishDateDefault"));
            } else {

                if (endFormula == null) {
                    endFormula = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
                    endFormula.setDefaultText(bundle.getString("endFormulaName"));
                }

                if (endFormula.tryParse(sandbox, sandbox.getDateFieldProvider(), txtDate)) {
                    ((BasicBlock) chartParams).endSpanFormula = endFormula;
                } else {
                    hasInputError = true;
                }
            }

            TimeScale temp = (TimeScale) intervalCombo.getSelectedItem();

            if (temp != null) {
                ((BasicBlock) chartParams).timeScale = temp;
            }

            // Index 0 is "no override", stored as a null schedule.
            if (calendarCombo.getSelectedIndex() > 0) {
            	chartParams.schedule=(WorkSchedule) calendarCombo.getSelectedItem();
            } else {
            	chartParams.schedule=null;
            }

            // Format index 0 means no format; otherwise the chosen format is stored with the
            // chosen precision applied.
            if (timeFormatCombo.getSelectedIndex() > 0) {
                ((BasicBlock) chartParams).dateFormat = (FieldDateData.DateFieldFormat) timeFormatCombo.getSelectedItem();
                ((BasicBlock) chartParams).dateFormat = (FieldDateData.DateFieldFormat)
                	((BasicBlock) chartParams).dateFormat.withPrecision(timePrecisionCombo.getSelectedIndex(),
                        -1, false);
            } else {
                ((BasicBlock) chartParams).dateFormat = null;
            }
        }

        // Each sub-panel is saved even after an earlier one fails, so every panel gets to apply
        // its changes and report its error.
        if(!commandListPanel.save()){
            hasInputError=true;
        }
        
        if(!xAxisPanel.applyChanges()){
            hasInputError=true;
        }
        
        if(!yAxisPanel.applyChanges()){
            hasInputError=true;
        }
        
        if (extendPanel != null) {
            if (!extendPanel.applyChanges())
                hasInputError = true;
        } 
        
        if (hasInputError) {
            undoMgr.undoUndo();
            MessageDialog.showNotice(bundle, "BadInputMessage");
        } else {
            confirmed = true;
            // The caller's list is cleared and refilled with the working objects themselves, so
            // later grid edits in this dialog change those same objects.
            ExtIterator srcIter = seriesList.extIterator();

            srcIter.reset();
            originalSeries.clear();

            while (srcIter.hasNext()) {
                originalSeries.add(srcIter.next());
            }

            // Only the Apply button refreshes the component; OK leaves that to the caller after
            // the dialog closes.
            if ((e.getSource() == applyButton) && (reportComponent != null)) {
                reportComponent.refresh();
            }
        }

        // The explode field and the enabled flag are written after the error check, inside the
        // same undo group.
        if(explodeCheckBox.isSelected()){
            ((ChartProvider.ChartParams)chartParams).explodeField=(Field)explodeFilterCombo.getSelectedItem();
        }else{
            ((ChartProvider.ChartParams)chartParams).explodeField=null;
        }
        
        ((PrimitiveBlock)chartParams).enabled=!implicitCheckBox.isSelected();
        undoMgr.endUndo();
    }

    /**
     * Selecting an item checks the box and selecting nothing clears it; the same holds for the
     * sort and filter combos.
     */
    public void groupByComboActionPerformed(ActionEvent e) {
        groupByCheckBox.setSelected(groupByCombo.getSelectedIndex() != -1);
    }

    public void sortByComboActionPerformed(ActionEvent e) {
        sortByCheckBox.setSelected(sortByCombo.getSelectedIndex() != -1);
    }

    public void filterComboActionPerformed(ActionEvent e) {
        filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
    }

    /**
     * Any hierarchy choice other than index 0 checks the box, and the level fields follow whether
     * the choice is index 3.
     */
    public void hierarchyComboActionPerformed(ActionEvent e) {
        enableLevelFields(isHierarchy());

        hierarchyCheckBox.setSelected(hierarchyCombo.getSelectedIndex() != 0);
    }

    public void endLevelFieldActionPerformed(ActionEvent e) {

    }

    public void tabbedPaneStateChanged(ChangeEvent e) {
        showChartHelp();
    }

    /**
     * The same help page serves every tab.
     */
    public void showChartHelp() {
        setHelpPage("dlgEditChartComponent");
    }

    public void pieSliceComboActionPerformed(ActionEvent e) {

    }

    public void pieLabelPosComboActionPerformed(ActionEvent e) {

    }

    //
    // StyleToolBar.ActionProvider methods
    // 
    
    @Override
    public void insertRowBefore(ActionEvent e) {
        // add. Make a new one.
        int curr;
        // With rows selected, a copy of the last selected row is inserted at that row's index,
        // before it. With none selected, the first row is copied to the end. An empty list gets a
        // blue series on the provider's first field whose data is empty, or on the sandbox total
        // effort field.
        int[] rows = seriesGrid.getSelectedRows(true);

        if (rows.length > 0) {
            curr = rows[rows.length - 1];

            ChartProvider.SeriesParams second = new ChartProvider.SeriesParams((ChartProvider.SeriesParams) seriesList.get(curr));

            second.refreshName();
            seriesList.add(curr, second);
        } else if (seriesList.size() > 0) {
            // curr is the size before adding, which is the index of the new last row, so the new
            // row is selected.
            curr = seriesList.size();

            ChartProvider.SeriesParams second = new ChartProvider.SeriesParams((ChartProvider.SeriesParams) seriesList.getFirst());

            second.refreshName();
            seriesList.addLast2(second);
        } else {
            curr = seriesList.size();

            Field field = null;

            if (fieldProvider != null) {
                ExtIterator it = fieldProvider.fieldIterator();

                it.reset();

                while (it.hasNext()) {
                    Field f = (Field) it.next();

                    if (f.isDataEmpty()) {
                        field = f;

                        break;
                    }
                }
            }

            if (field == null) {
                field = sandbox.getEffortFields().totalEffortField;
            }

            ChartProvider.SeriesParams newSeriesParams = new ChartProvider.SeriesParams(field, false, Color.BLUE);
            seriesList.addLast2(newSeriesParams);
            updateFieldData(field);
        }

        seriesGrid.selectRows(new int[] { curr });
        seriesGrid.refreshCells(-1, -1, -1, -1);
    }

    @Override
    public void deleteRow(ActionEvent e) {
        // delete. Remove any selected.
        int[] rows = seriesGrid.getSelectedRows(true);

        // Removing from the highest index down keeps the lower indexes valid, provided the
        // selection is ascending.
        for (int i = rows.length - 1; i >= 0; i--) {
            seriesList.remove(rows[i]);
        }

        seriesGrid.refreshCells(-1, -1, -1, -1);
    }

    @Override
    public void moveRowUp(ActionEvent e) {
        // promote. Find selected and move them up 1.
        int[] rows = seriesGrid.getSelectedRows(true);

        // A row moves up only if rows above it remain that are not selected. Example: rows {0, 1,
        // 3} give 0 > 0 false and 1 > 1 false, but 3 > 2 is true, so row 3 moves to 2 and the
        // selection becomes {0, 1, 2}.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] > (i)) {
                Object o1 = seriesList.get(rows[i]);
                seriesList.remove(rows[i]);
                seriesList.add(rows[i] - 1, o1);
                rows[i]--;
            }
        }

        seriesGrid.selectRows(rows);
        seriesGrid.refreshCells(-1, -1, -1, -1);
    }

    @Override
    public void moveRowDown(ActionEvent e) {
        // demote. Find selected and move them down 1.
        int[] rows = seriesGrid.getSelectedRows(true);

        // A row moves down only if rows below it remain that are not selected. Example: size 5,
        // rows {2, 4}: 4 < 5 - 2 + 1 fails, 2 < 3 holds, so row 2 moves to 3 and the selection
        // becomes {3, 4}.
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] < (seriesList.size() - rows.length + i)) {
                Object o1 = seriesList.get(rows[i]);
                seriesList.remove(rows[i]);
                seriesList.add(rows[i] + 1, o1);
                rows[i]++;
            }
        }

        seriesGrid.selectRows(rows);
        seriesGrid.refreshCells(-1, -1, -1, -1);
    }
    
    /**
     * Edits the grid and colour settings on a throwaway params object; the dialog's fields and
     * both axis panels' grid lines are updated only when the user confirms.
     */
    public void gridPropsButtonActionPerformed(ActionEvent e) {
        ChartProvider.ChartParams temp = new ChartProvider.ChartParams();

        temp.setBackgroundColorInfo(backgroundColor);
        temp.setPlotBackgroundColorInfo(altBackgroundColor);
        temp.foregroundColor = color;
        temp.index = chartTypeCombo.getSelectedIndex();
        temp.chartType = gridCombo.getSelectedIndex();
        temp.exploded = showDataLabels;
        temp.enabled2 = showGridLines;
        temp.barColor = labelColor;
        temp.colorIndex = displayMode;
        temp.sliceIndex = sliceStyle;
        temp.sortOrder = primaryStyle;
        temp.viewAngle = secondaryStyle;
        temp.transparency = (float) (100 - transparencySlider.getValue()) / 100.0f;

        // Mode bits passed to the grid dialog: 1 for a time axis, 2 for an X-axis major grid, 4
        // for hidden X-axis labels and 8 when the field data type code is 4. Example: a time axis
        // with major grid and hidden labels gives 1 | 2 | 4 = 7.
        int mode = 0;

        if (isTimeAxis()) {
            mode = 1;
            AxisFormatInfo info = xAxisPanel.getEditedFormat();
            if(info instanceof AxisFormatInfo.WithRowOptions){
                AxisFormatInfo.WithRowOptions t = (AxisFormatInfo.WithRowOptions) info;
                if (t.majorGrid) {
                    mode |= 2;
                }
                
                if (t.hideLabels) {
                    mode |= 4;
                }
                
                if ((fieldData != null) && (fieldData.getTypeCode() == 4)) {
                    mode |= 8;
                }
            }
        }

        GridPropDlg dlg = new GridPropDlg(temp,this, mode);

        dlg.show();

        if (dlg.confirmed) {
            backgroundColor = temp.getBackgroundColorInfo();
            altBackgroundColor = temp.getPlotBackgroundColorInfo();
            color = temp.foregroundColor;
            showDataLabels = temp.exploded;
            showGridLines = temp.enabled2;
            labelColor = temp.barColor;
            displayMode = temp.colorIndex;
            sliceStyle = temp.sliceIndex;
            primaryStyle = temp.sortOrder;
            secondaryStyle = temp.viewAngle;
            xAxisPanel.setGridLines(showGridLines,1);
            yAxisPanel.setGridLines(showGridLines,0);
        }
    }

    /**
     * The format is replaced with the dialog's formatInfo however the dialog closed.
     */
    public void legendPropsButtonActionPerformed(ActionEvent e) {
        FormatInfoDlg dlg = new FormatInfoDlg(legendFormat, this, bundle,"Legend_Properties_Dlg_Title");
        dlg.setHelpPage("dlgLegendProperties");
        dlg.show();

        legendFormat = dlg.formatInfo;
    }

    /**
     * The title button edits labelFormat, which saveToParams stores in cellFormatInfo, and passes
     * 7 as an extra argument to the format dialog.
     */
    public void titlePropsButtonActionPerformed(ActionEvent e) {
        FormatInfoDlg dlg = new FormatInfoDlg(labelFormat, this, bundle,"Label_Properties_Dlg_Title",7);
        dlg.setHelpPage("dlgLabelProperties");
        dlg.show();

        labelFormat = dlg.formatInfo;
    }

    public void tooltipPropsButtonActionPerformed(ActionEvent e) {
        FormatInfoDlg dlg = new FormatInfoDlg(tooltipFormat, this, bundle,"Tooltip_Properties_Dlg_Title");
        dlg.setHelpPage("dlgTooltipProperties");
        dlg.show();

        tooltipFormat = dlg.formatInfo;
    }

    /**
     * The label button edits seriesLabelFormat, which saveToParams stores in valueFormat.
     */
    public void labelPropsButtonActionPerformed(ActionEvent e) {
        FormatInfoDlg dlg = new FormatInfoDlg(seriesLabelFormat, this, bundle,"Label_Properties_Dlg_Title");
        dlg.setHelpPage("dlgLabelProperties");
        dlg.show();

        seriesLabelFormat = dlg.formatInfo;
    }

    /**
     * Rebuilds the format list at the new precision, starting from the selected format or the
     * default one when index 0, "no format", is selected.
     */
    public void timePrecisionComboActionPerformed(ActionEvent e) {
        if (ignoreTimeFormatEvents) {
            return;
        }

        FieldFormat t = null;

        // Rebuild the format selections to correspond to the new
        // precision.
        FieldDateData fdd = new FieldDateData();

        if (timeFormatCombo.getSelectedIndex() > 0) {
            t = (FieldFormat) timeFormatCombo.getSelectedItem();
        } else {
            t = fdd.getDefaultFormat();
        }

        FieldFormat def = t.withPrecision(timePrecisionCombo.getSelectedIndex(), -1, false);

        timeFormatCombo.setModel(fdd.buildFormatModel(def, false));
    }

    /**
     * Choosing "no format" brings the precision combo back to the default format's precision. The
     * guard flag stops the precision handler from rebuilding the format list in response.
     */
    public void timeFormatComboActionPerformed(ActionEvent e) {
        // The selection of No Format will change its precision to default.
        if (timeFormatCombo.getSelectedIndex() == 0) {
            FieldDateData fdd = new FieldDateData();

            if (fdd.getDefaultFormat().getPrecision() != timePrecisionCombo.getSelectedIndex()) {
                ignoreTimeFormatEvents = true;

                timePrecisionCombo.setSelectedIndex(fdd.getDefaultFormat().getPrecision());
                ignoreTimeFormatEvents = false;
            }
        }
    }
    
    /**
     * A series is not editable only when the loop is not the time-axis type (103), the group-by
     * box is unchecked or the series field is missing or from provider 0, and the sandbox reports
     * relation 1 between the loop provider and the series provider. With no loop-on selection
     * every series is editable.
     */
    public boolean canEditSeries(ChartProvider.SeriesParams series) {
        FieldListProvider.LoopOn op=(FieldListProvider.LoopOn)loopOnCombo.getSelectedItem();
    
        if((op!=null)
                &&(op.loopType!=103)
                &&(!groupByCheckBox.isSelected()
                ||(series.dataField==null)
                ||(series.dataField.getProviderId()==0))){
            int id=(series.dataField!=null)?series.dataField.getProviderId():0;
            return sandbox.getProviderRelation(op.providerId,id)!=1;
        }
        return true;
    }

    /**
     * Turning the override on refills empty start and finish fields with their default texts, so
     * apply reads them as "no date set".
     */
    public void overrideTimeCheckBoxActionPerformed(ActionEvent e) {
        if (overrideTimeCheckBox.isSelected()) {
            if (startField.getText().length() == 0) {
                startField.setText(bundle.getString("startDateDefault"));
            }

            if (finishField.getText().length() == 0) {
                finishField.setText(bundle.getString("finishDateDefault"));
            }
        }

        enableTimeFields(overrideTimeCheckBox.isSelected());
    }
    
    
    //Some package level accessors
    
    public static Sandbox getSandbox(ReportEditGraphDlg dlg) {
        return dlg.sandbox;
    }
    public static FieldListProvider getFieldProvider(ReportEditGraphDlg dlg) {
        return dlg.fieldProvider;
    }
    /**
     * Stores the index and returns it.
     */
    public static int setExplodeIndex(ReportEditGraphDlg dlg, int index){
        return dlg.explodeIndex=index;
    }
    
    public static int getExplodeIndex(ReportEditGraphDlg dlg){
       return(dlg.explodeIndex);
    }
    public static ExtJComboBox getChartTypeCombo(ReportEditGraphDlg dlg) {
        return dlg.chartTypeCombo;
    }
    public static ExtJSlider getTransparencySlider(ReportEditGraphDlg dlg){
        return dlg.transparencySlider;
    }
    public static void saveParams(ReportEditGraphDlg dlg, ChartProvider.ChartParams cmp){
        dlg.saveToParams(cmp);
    }
    public static ChartProvider.ChartParams getChartParams(ReportEditGraphDlg dlg){
        return dlg.chartParams;
    }
    public static GridColHeaderInfo[] getColumnHeaders(){
        return columnHeaders;
    }
    public static PopupMenuComboBox getLoopOnCombo(ReportEditGraphDlg dlg){
        return dlg.loopOnCombo;
    }
}
