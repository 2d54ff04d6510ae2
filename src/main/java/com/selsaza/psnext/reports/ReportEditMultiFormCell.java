/*
 * Presents a modal two-tab dialog for editing a multi-form cell. The first tab, a BlockEditPanel,
 * edits the loop settings of the cell's block: loop source, sort, filter, formula, record limits,
 * the form to repeat and the row/column layout. The second tab edits field updaters and, in global
 * mode, a set of cleared-field flags shown in a ClearCurrentGrid. Controls are filled from the
 * cell's block when built, and nothing is written back until Apply or OK calls applyToBlock. The
 * updater list and cleared flags are committed only when that validation passes, and Apply wraps
 * all writes in one undo step of the report's undo manager.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.AdHocFilterComboBox;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.FieldUpdater;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.setup.FieldUpdaterPanel;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.spreadsheet.DefaultGridColumnModel;
import com.selsaza.psnext.spreadsheet.DefaultGridRowModel;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJTextField;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The dialog box for editing the contents of a MultiFormCell.
 */
public class ReportEditMultiFormCell extends ExtJDialog
{
	private static final long serialVersionUID = 1L;
	
	/** The bundle to use for this dialog */
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportEditMultiFormCell");

    /** True if the Apply button has been pressed on the dialog */
    public boolean applied = false;
    /** True if the dialog contains invalid input */
    public boolean invalidInput = false;
    
    private Sandbox sandbox = null;
    // The field updaters last applied to the cell.
    private List originalUpdaters = null;
    private ArrayList pendingUpdaters = new ArrayList();
    
    /**
     * Working copy of the block's cleared-field flags, edited in place by ClearCurrentGrid.
     * onApply clones it back into the block only when the input is valid, so Cancel leaves the
     * block's own BitSet untouched.
     */
    private BitSet clearedBits;
    
    private Vector fieldUpdaters;           // A copy of the current field updaters, under
                                            // development.
    private boolean globalMode = true;
    /**
     * Tested for null in initComponents and onApply: without it no Apply button is added, no undo
     * step is opened and no refresh happens.
     */
    private ReportComponent reportComponent;
    /**
     * Taken from the report component and handed to the BlockEditPanel, where its presence decides
     * whether the loop list is built in global mode.
     */
    public MasterReport masterReport;
    public MultiFormCell multiFormCell;
    /**
     * Holds two tabs in a fixed order, data at index 0 and preamble at index 1; the constructor's
     * tabPosition indexes into this order.
     */
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
    private BlockEditPanel blockEditPanel = null;
    private JPanel preamblePanel = new JPanel();
    private JPanel buttonPanel = new JPanel();
    private ExtJButton cancelButton = new ExtJButton();
    private ExtJButton okButton = new ExtJButton();
    private ExtJButton applyButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private FieldUpdaterPanel fieldUpdaterPanel;
    /**
     * Only used to find the parent block that BlockEditPanel needs; a null line gives the panel a
     * null parent block.
     */
    private Line line;
    
    /** Creates a new instance of the ReportEditMultiFormCell class.  
     * @param ownerDlg  The dialog the caused the launch of this one.
     * @param sandbox  The sandbox the cell is edited in.
     * @param multiFormCell  The MultiFormCell to be edited.
     * @param line  The line holding the cell, may be null.
     * @param reportComponent  The component displaying the report.
     * @param tabPosition  Determines the tab to display initially.
     */
    public ReportEditMultiFormCell(Dialog ownerDlg, Sandbox sandbox, MultiFormCell multiFormCell, Line line, ReportComponent reportComponent, int tabPosition) {
        super(ownerDlg);
        // The guard is raised before any control is built. Initialization exceptions are caught
        // and reported rather than rethrown, so the matching decrement at the end always runs.
        ExtUndoManager.incrementGuard();
        this.sandbox = sandbox;                
        this.reportComponent = reportComponent;
        this.multiFormCell = multiFormCell;
        // The cell keeps the sandbox it is being edited in; the rest of the dialog works from the
        // same sandbox.
        multiFormCell.sandbox = sandbox;
        this.line = line;
        masterReport = reportComponent.getReport();
        try {
            initComponents();
            // Only two tabs exist, so tabPosition should be 0 or 1 (or -1 for no selection). Any
            // other index throws, lands in the catch below and skips pack.
            tabbedPane.setSelectedIndex(tabPosition);
            pack();
        }
        catch (Exception e) {
            // The failure is reported and not rethrown, so the dialog can still be shown in a
            // partly built state.
            ErrorProcessing.reportWithContext(e, "Initialization of ReportEditMultiFormCell failed");
        }
        // BlockEditPanel's constructor pairs its own increment and decrement, so the guard count
        // is back where it started once this decrement runs.
        ExtUndoManager.decrementGuard();
    }
    
    
    private void initComponents() throws Exception
    {
        getContentPane().setLayout(new ExtGridBagLayout());
        setModal(true);
        setName("dlgReportEditFormCell");
        tabbedPane.setName("tbpReportEditFormCell");

        setTitleFromBundle(bundle, "DlgTitle");
        cancelButton.setBundleText(bundle, "cancelButton_Text");
        cancelButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        onCancel(e);
                    }
                });
        
        okButton.setBundleText(bundle, "okButton_Text");
        okButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        onOk(e);
                    }
                });
        
        applyButton.setBundleText(bundle, "applyButton_Text");
        applyButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        onApply(e);
                    }
                });

        // Makes Enter in the dialog trigger onOk, which applies and closes only if validation
        // passes.
        getRootPane().setDefaultButton(okButton);
        helpButton.setBundleText(bundle, "helpButton_Text");
        helpButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        onHelp(e);
                    }
                });

        // One row with as many columns as buttons are added, equal widths and 12 pixel gaps, so
        // the optional Apply button simply adds a column.
        buttonPanel.setLayout(new GridLayout(1, 0, 12, 0));
        tabbedPane.addChangeListener(
                new ChangeListener()
                {
                    @Override
                    public void stateChanged(ChangeEvent e)
                    {
                        onTabChanged(e);
                    }
                });
                
        getContentPane().add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.BOTH, new Insets(0, 0, 3, 3), 0, 0));

        // The parent block comes from the line, not from the cell. With no line the panel gets
        // null, and when a master report exists it then offers only the fixed global loop entry.
        blockEditPanel = new BlockEditPanel(sandbox, masterReport, line != null ? line.getBlock() : null, null);
        preamblePanel.setLayout(new ExtGridBagLayout());
        // The working vector starts with a new FieldUpdater built from each applied updater. The
        // panel edits these objects, and the list in originalUpdaters is not touched until a valid
        // apply.
        fieldUpdaters = new Vector();
        if (originalUpdaters != null) {
            for(Iterator itr = originalUpdaters.iterator(); itr.hasNext(); ) {
                fieldUpdaters.add(new FieldUpdater((FieldUpdater) itr.next()));
            }
        }        
        
        // Create a panel for the field updater editor
        JPanel panel = new JPanel();
        panel.setLayout(new ExtGridBagLayout());
        panel.setBorder(BorderFactory.createEtchedBorder());
        ExtJToolBar toolbar = new ExtJToolBar();
        toolbar.addSeparator();
        toolbar.setRequestFocusEnabled(false);
        toolbar.setBorderPainted(false);
        toolbar.setFloatable(false);
        FieldListProvider provider = null;
        boolean showDates = false;
        // The updater panel lists fields of the block's view definition when the cell has a block
        // and the sandbox knows that provider; otherwise it falls back to the global provider.
        // Date fields are offered only for a date block. The cast requires the cell's block to be
        // a PrimitiveBlock.
        BasicBlock block = multiFormCell.getBlock();
        if (block != null) {
            provider = sandbox.getFieldListProvider(((PrimitiveBlock)block).viewDefinitionId);
            showDates = block.isDateBlock();
        }                
        if (provider == null) {
            provider = sandbox.getGlobalProvider();
        }
        
        // Receives the working fieldUpdaters vector, the same object onApply later copies into
        // originalUpdaters.
        fieldUpdaterPanel = new FieldUpdaterPanel(sandbox, fieldUpdaters, provider, showDates, globalMode);
        fieldUpdaterPanel.installActions(null, toolbar, null, null, null);        
        panel.add(new ExtJLabel(bundle, globalMode ? "Set_following_global_fields" : "SetDataLabel"),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
                        GridBagConstraints.BOTH, 
                        new Insets(10, 10, 0, 10), 0, 0));
        
        panel.add(toolbar, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, 
                GridBagConstraints.BOTH, 
                new Insets(5, 0, 0, 0), 0, 0));
            
        panel.add(fieldUpdaterPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        
        preamblePanel.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 3, 3, 7), 0, 0));    
        if (globalMode) {
            JPanel panel1 = new JPanel();
            panel1.setLayout(new ExtGridBagLayout());
            panel1.setBorder(BorderFactory.createEtchedBorder());
            // A block whose clearedFields is null is treated as having no flags set; the clone
            // keeps grid edits off the block until Apply.
            if (((BasicBlock)getBlock()).clearedFields != null) {
                clearedBits = (BitSet)((BasicBlock)getBlock()).clearedFields.clone();
            } else {
                clearedBits = new BitSet();
            }
            
            panel1.add(new ExtJLabel(bundle, "Clear_the_following_Current_"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
                    GridBagConstraints.BOTH, 
                    new Insets(10, 10, 0, 10), 0, 0));
            // The grid gets the very BitSet stored in clearedBits, so each checkbox change lands
            // directly in the working copy.
            panel1.add(new ClearCurrentGrid(clearedBits),new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 10, 10, 10), 0, 0));

            preamblePanel.add(panel1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 7, 7), 0, 0));    
        }
        
        // Adding the data tab first fixes it at index 0 and the preamble at index 1, matching
        // tabPosition and the index tested in onTabChanged.
        tabbedPane.addTabFromBundle(blockEditPanel, bundle, "DataTabName");
        tabbedPane.addTabFromBundle(preamblePanel, bundle, "Preamble");
        // Only sets the help page that showHelp opens for this dialog.
        getFieldData();
        
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        // Apply is offered only when a report component exists, since it refreshes that component
        // and uses its report's undo manager.
        if (reportComponent != null) {
            buttonPanel.add(applyButton, null);
        }
        buttonPanel.add(helpButton, null);
    }
    
    /**
     * Returns the cell's own block, which the data tab reads and writes. The parent block held in
     * BlockEditPanel.block is a different one.
     */
    private BasicBlock getBlock() {
        return multiFormCell.block;
    }
    
    
    /** Event handler for the help button in this dialog */
    public void onHelp(ActionEvent e)
    {
        showHelp();
    }
    
    /** Event handler for the apply button in the dialog */
    public void onApply(ActionEvent e)
    {
        // The undo step is opened before applyToBlock runs so that every write into the block
        // falls inside it. Example: rows "0" makes parseRowsColumns throw, applyToBlock returns
        // false, undoUndo is called on this step, a notice is shown, and the updaters and flags
        // stay uncommitted.
        ExtUndoManager um = reportComponent != null ? reportComponent.getReport().getUndoManager() : null;
        if (um != null) {
            um.startUndo("Edit_Report_Loop");
        }
        
        // applyToBlock writes into the block as it goes, so loop type, sort and record settings
        // are already changed when it returns false.
        invalidInput = !blockEditPanel.applyToBlock();
        // Copies of the working updater list and cleared flags become the applied state when
        // the input is valid.
        if (!invalidInput) {
            // A shallow list copy of the working vector becomes the applied list, and a clone of
            // the working flags replaces the block's flags, keeping later grid edits separate from
            // the block.
            originalUpdaters = new ArrayList(fieldUpdaters);
            ((BasicBlock)getBlock()).clearedFields = (BitSet)clearedBits.clone();
        }
        // Runs after the commit above and on both the valid and the invalid path.
        fieldUpdaterPanel.removeInvalidUpdaters();
        
        if (invalidInput) {
            if (um != null) {
                um.undoUndo();
            }
            MessageDialog.showNotice(bundle, "BadInputMessage");
        }
        else {
            applied = true;
            // Only a press of the Apply button itself refreshes the report view; the OK path
            // reaches here through onOk with okButton as source and relies on the dialog closing.
            if (e.getSource() == applyButton && reportComponent != null) {
                reportComponent.refresh();
            }
        }
        
        if (um != null) {
            um.endUndo();
            // The step is always closed here when it was opened. A mark is added only after a
            // valid apply from the Apply button, never from OK.
            if (!invalidInput && e.getSource() == applyButton) {
                um.addMarkUndo(101);
            }
        }
    }
    
    /** Event handler for the 'Ok' button in the dialog */
    public void onOk(ActionEvent e)
    {
        // Shares onApply, so validation, commit and undo handling are the same as for Apply,
        // except that the report is not refreshed and no undo mark is added. The dialog stays open
        // on invalid input so the user can correct it.
        onApply(e);
        if (!invalidInput) {
            dispose();
        }
    }
    
    /** Event handler for the cancel button in the dialog */
    public void onCancel(ActionEvent e)
    {
        // Closes without calling applyToBlock. Changes already committed by an earlier Apply
        // remain in the block and the cell.
        dispose();
    }
        
    /** Event handler for a tab change, in the dialog. */
    public void onTabChanged(ChangeEvent e)
    {
        if (tabbedPane.getSelectedIndex() == 1) {
        }
    }

    /** Sets the help page of the dialog */    
    public void getFieldData()
    {
        setHelpPage("dlgEditFormCell");
    }
    
    /** The embedded class to edit the contents of the multiFormCell block */
    public class BlockEditPanel extends JPanel
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * Reset at the start of each applyToBlock and set by any failed parse of the value list,
         * the formula, or the rows and columns.
         */
        private boolean invalid = false;
        private Sandbox sandbox = null;
        //the list of field list providers corresponding to the Loop On combo list entires.
        private ArrayList providers = new ArrayList();
        private FieldListProvider provider = null; //the FDP corresponding to the selected Loop On item.
        /**
         * Recreated for each provider by refreshSortAndFilter and left null when the provider is
         * null. refreshState and onEditFormula need it to be non-null.
         */
        private ExpressionField formulaField = null;
        /**
         * Created lazily by updateValueListVisibility, either from a clone of the block's value
         * list or as an empty expression. It is always parsed against the global provider.
         */
        private ExpressionField valueListField = null;
        /**
         * Holds the formula text while the formula box is unchecked, so that checking it again
         * restores what was typed.
         */
        private String formulaText = "";
        /**
         * Remembered sort selection, restored when the sort box is checked again; the filter index
         * below works the same way for the filter combo.
         */
        private int sortIndex = 0;
        private int filterIndex = 0;
        private boolean initialized = false;
        /**
         * Kept at index 0 of the sort model. It is reused while its provider id matches the
         * selected provider and replaced by a fresh expression otherwise.
         */
        private ExpressionField sortFormula; // used for the dropdown's 'Sort Formula'
        private FieldListModel sortModel = null; // The model of the sort combo box
        /**
         * Layout code adds everything through this alias, so every control lands on the
         * BlockEditPanel itself.
         */
        private JPanel panel = this;
        private ExtJButton formulaEditButton = new ExtJButton();
        private ExtJButton valueListEditButton = new ExtJButton();
        
        /**
         * The parent loop's block, used only to find the parent loop-on id and to decide whether a
         * details entry is offered. Reads and writes of the edited block go through getBlockOf
         * instead.
         */
        public Block block = null;
        private ExtJButton filterEditButton =  new ExtJButton();
        private JScrollPane formulaScroll = new JScrollPane();
        private ExtJCheckBox formulaCheckBox = new ExtJCheckBox();
        private ExtJCheckBox filterCheckBox = new ExtJCheckBox();
        private ExtJCheckBox sortCheckBox = new ExtJCheckBox();
        private ExtJLabel loopOnLabel = new ExtJLabel();
        private ExtJComboBox sortCombo = new ExtJComboBox();
        private AdHocFilterComboBox filterCombo = new AdHocFilterComboBox();
        private JTextArea formulaArea = new JTextArea();
        private JTextArea valueListArea = new JTextArea();
        private JScrollPane valueListScroll = new JScrollPane();
        private ExtJLabel valueListLabel = new ExtJLabel();
        private ExtJCheckBox ascendingCheckBox = new ExtJCheckBox();
        private ExtJLabel maxRecordsLabel = new ExtJLabel();
        private ExtJLabel startRecordLabel = new ExtJLabel();
        private ExtJComboBox startRecordsCombo = new ExtJComboBox();
        private ExtJComboBox maxRecordsCombo = new ExtJComboBox();
        private JPanel maxRecordsPanel = new JPanel();
        private ExtJTextField maxRecordsField = new ExtJTextField();
        private ExtJLabel filterLabel = new ExtJLabel();
        private ExtJButton sortEditButton = new ExtJButton();
        private JPanel sortPanel = new JPanel();
        private ExtJComboBox loopOnCombo = new ExtJComboBox();
        private ExtJLabel parentLoopLabel = new ExtJLabel();
        private MasterReport masterReport;
        
        
        /**
         * Constructor for a BlockEditPanel instance.
         */
        public BlockEditPanel(Sandbox sandbox, MasterReport masterReport, Block block, LinkedNodeList specificLoopons)
        {
            // Its own increment/decrement pair leaves the guard count unchanged for the enclosing
            // dialog. initComponents fills the loop-on combo before its listener is attached, so
            // the initial provider is set up here rather than through onLoopOnChanged.
            ExtUndoManager.incrementGuard();
            this.sandbox = sandbox;
            this.masterReport = masterReport;
            this.block = block;
            try {
                initComponents(specificLoopons);
                // A provider is preset only when the cell block's loop-on id is below 34, resolved
                // through the master report. Otherwise the provider stays null and the controls
                // end up disabled. Example: id 5 looks up provider 5, id 40 leaves it null.
                if (getBlockOf(ReportEditMultiFormCell.this).getLoopOnId() < 34) {
                    provider = resolveProvider(sandbox.getFieldListProvider(getBlockOf(ReportEditMultiFormCell.this).getLoopOnId()));
                }
                if (getBlockOf(ReportEditMultiFormCell.this) != null) {
                    // A stored sort field with a negative id that is an ExpressionField is adopted
                    // as sortFormula. refreshSortAndFilter then keeps it as the first dropdown
                    // entry instead of making a fresh one.
                    Field sortField = getBlockOf(ReportEditMultiFormCell.this).getSortField();
                    if (sortField != null) { 
                        if (sortField.getFieldId() < 0 && sortField instanceof ExpressionField) {
                            sortFormula = (ExpressionField)sortField;
                        }
                    }
                }

                // With the block's own provider the ids match, so the existing sort, filter and
                // formula selections are not cleared. refreshState fills them in afterwards.
                refreshSortAndFilter();

                BasicBlock acBlock = getBlockOf(ReportEditMultiFormCell.this);
                // If any global fields pass FieldDataTypeCriteria(0), the record limits become
                // editable combos that can also bind a field. Otherwise a plain text field is
                // shown for the maximum and the start record is hidden.
                FieldListModel m = new FieldListModel(sandbox.getGlobalProvider(),
                    new DefaultFieldListProvider.FieldDataTypeCriteria(0));

                if (m.getSize() != 0) {
                    // The blank first entry stands for no field. applyToBlock only stores a field
                    // when the selection is a Field, so choosing the blank clears it.
                    m.insertItem(0, "");
                    maxRecordsCombo.setModel(m);
                    maxRecordsCombo.setEditable(true);
                    FieldListModel m1 = new FieldListModel(sandbox.getGlobalProvider(),
                        new DefaultFieldListProvider.FieldDataTypeCriteria(0));
                    m1.insertItem(0, "");
                    startRecordsCombo.setModel(m1);

                    if (acBlock.startRecField != null) {
                        startRecordsCombo.setSelectedItem(acBlock.startRecField);
                    }
                    else {
                        startRecordsCombo.setSelectedIndex(0);
                    }

                    if (acBlock.maxRecField != null) {
                        maxRecordsCombo.setSelectedItem(acBlock.maxRecField);
                        // The editor item is set as well so the editable combo's text shows the
                        // bound field.
                        maxRecordsCombo.getEditor().setItem(acBlock.maxRecField);
                    }
                    else if (acBlock.maxRecords <= 0) {
                        maxRecordsCombo.setSelectedItem(bundle.getString("Unlimited"));
                    }
                    else {
                        maxRecordsCombo.setSelectedItem(Integer.toString(acBlock.maxRecords));
                    }

                    maxRecordsField.setVisible(false);
                    maxRecordsLabel.setLabelFor(maxRecordsCombo);
                    startRecordLabel.setLabelFor(startRecordsCombo);
                }
                else {
                    maxRecordsCombo.setVisible(false);
                    startRecordsCombo.setVisible(false);
                    startRecordLabel.setVisible(false);
                    maxRecordsLabel.setLabelFor(maxRecordsField);

                    if (acBlock.maxRecords <= 0) {
                        maxRecordsField.setText(bundle.getString("Unlimited"));
                    }
                    else {
                        maxRecordsField.setText(Integer.toString(acBlock.maxRecords));
                    }
                }

                // Without a provider every sort/filter/formula control is disabled, and -1 is
                // passed so the value-list widgets are hidden and the record widgets shown.
                if (provider != null) {
                    refreshState();
                }
                else {
                    setControlsEnabled(false);
                    updateValueListVisibility(-1);
                }
                initialized = true;
            }
            catch (Exception e) {
                ErrorProcessing.reportWithContext(e, "Initialization of ReportEditBlockDlg failed");
            }
            ExtUndoManager.decrementGuard();
        }

        /**
         * When a master report exists, swaps the provider for the report's field list with the
         * same data provider id. A null provider or a missing report returns the argument
         * unchanged.
         */
        private FieldListProvider resolveProvider(FieldListProvider provider){
            if (masterReport != null && provider != null) {
                provider = masterReport.fieldListFor(sandbox, provider.getFieldDataProviderId());
            }
            return provider;
        }
        
        /**
         * Sort fields come from the report's criteria for that data provider when a report exists,
         * and from the default criteria otherwise.
         */
        private Criteria getCriteria(int dataProviderId) {
            if (masterReport != null) {
                return masterReport.getSetCriteria(dataProviderId);
            } else {
                return FieldListModel.DEFAULT_CRITERIA;
            }
        }        
        /** Sets the initial state of the data controls */
        public void refreshState()
        {
            // Called from the constructor only when a provider exists, and branches on the stored
            // block's loop type. 106 disables everything, other types up to 1000 except 103 enable
            // all and restore sort and direction, and the rest allow filter and formula only.
            // Example: a specific loop-on with field index 3 has type 1003 and takes the last
            // branch.
            if (getBlockOf(ReportEditMultiFormCell.this).loopType == 106) {
                sortCheckBox.setEnabled(false);
                sortCombo.setEnabled(false);
                sortEditButton.setEnabled(false);
                filterCombo.setEnabled(false);
                ascendingCheckBox.setEnabled(false);
                formulaCheckBox.setEnabled(false);
                filterCheckBox.setEnabled(false);
                formulaEditButton.setEnabled(false);
                filterEditButton.setEnabled(false);
            }
            else if (getBlockOf(ReportEditMultiFormCell.this).loopType <= 1000 && 
                     getBlockOf(ReportEditMultiFormCell.this).loopType != 103) {
                setControlsEnabled(true);
                if (getBlockOf(ReportEditMultiFormCell.this).getSortField() != null) {
                    // The check box follows whether the combo actually ended up with a selection,
                    // and that index is remembered for onSortCheck.
                    sortCombo.setSelectedItem(getBlockOf(ReportEditMultiFormCell.this).getSortField());
                    sortCheckBox.setSelected(sortCombo.getSelectedIndex() != -1);
                    sortIndex = sortCombo.getSelectedIndex();
                }
                ascendingCheckBox.setSelected(((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).ascending);
            }
            else {
                sortCheckBox.setEnabled(false);
                sortCombo.setEnabled(false);
                sortEditButton.setEnabled(false);
                ascendingCheckBox.setEnabled(false);
                formulaCheckBox.setEnabled(true);
                filterCheckBox.setEnabled(true);
                filterCombo.setEnabled(true);
                formulaEditButton.setEnabled(true);
                filterEditButton.setEnabled(true);
            }
            
            // Repopulates the filter list with the block's filter preselected. The check box and
            // the remembered index then follow whatever was selected.
            filterCombo.populateCombo(sandbox, getBlockOf(ReportEditMultiFormCell.this).getFilterField(), provider, false);            
            filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
            filterIndex = filterCombo.getSelectedIndex();

            if (((PrimitiveBlock)getBlockOf(ReportEditMultiFormCell.this)).formulaField != null) {
                // formulaField is non-null here because refreshSortAndFilter created one for the
                // non-null provider before this method runs.
                formulaField.copyFrom(getBlockOf(ReportEditMultiFormCell.this).getExpressionField());
                formulaArea.setText(getBlockOf(ReportEditMultiFormCell.this).getExpressionField().getExpressionText((FieldSandbox)sandbox));                    
                formulaText = formulaArea.getText();
                // A stored formula that renders to empty text leaves the box unchecked.
                formulaCheckBox.setSelected(formulaText.length() > 0);
            }
            else {
                formulaArea.setText("");
                formulaText = "";
                formulaCheckBox.setSelected(false);
            }
            updateValueListVisibility(((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).loopType);
        }

        /** Sets whether the data controls are enabled or disabled
         * @param enable if true then the controls are enabled 
         * */
        public void setControlsEnabled(boolean enable)
        {
            // Toggles the nine sort, filter and formula controls only. The loop-on combo, the
            // value-list widgets and the record-limit widgets are not affected.
            formulaCheckBox.setEnabled(enable);
            sortCheckBox.setEnabled(enable);
            filterCheckBox.setEnabled(enable);
            sortCombo.setEnabled(enable);
            filterCombo.setEnabled(enable);
            ascendingCheckBox.setEnabled(enable);
            formulaEditButton.setEnabled(enable);
            filterEditButton.setEnabled(enable);
            sortEditButton.setEnabled(enable);
        }
        
        public void loadForms(int multiplierId) {
        	// Rebuilds the form list from every template category whose id equals multiplierId,
        	// the selected provider's data provider id, after loading each one.
        	DefaultComboBoxModel model = (DefaultComboBoxModel)formCombo.getModel();
        	model.removeAllElements();

        	for (TemplateSetup.TemplateEditInfo categoryInfo : (Iterable<TemplateSetup.TemplateEditInfo>) sandbox.getTemplateEditInfos()) {
        		if (categoryInfo.getCategoryId() != multiplierId)
        			continue;
        		
        		categoryInfo.ensureLoaded(sandbox);
        		Iterator itr = categoryInfo.getFormsIterator();
        		while (itr.hasNext()) {
        			MasterReport r = (MasterReport)itr.next();
        			// The report being edited is left out of its own form list by comparing ids.
        			if (r.getId() != masterReport.getId()) {
        				model.addElement(r);
        			}
        		}
        	}

        	// With no forms a message string becomes the only entry. applyToBlock passes the
        	// selected item to bindReport, so that string is what it receives.
        	if (model.getSize() == 0) {
        		model.addElement(bundle.getString("_No_forms_available_"));
        	}
        	else {
        		// The cell's current report is preselected only if its template type matches this
        		// category; otherwise the first form is selected.
        		TemplateSetup.TemplateMasterReport r = (TemplateSetup.TemplateMasterReport) multiFormCell.getReport();
        		if (r != null && r.getTemplateType() == multiplierId)
        			formCombo.setSelectedItem(r);
        		else
        			formCombo.setSelectedIndex(0);
        	}
        }    
        
        /** Initialize the UI components
         * @param specificLoopons A list of SpecificFDPProvider offered as additional loopons. */
        private void initComponents(LinkedNodeList specificLoopons) throws Exception
        {
        	// formCombo is replaced here before anything reads it. loadForms, called later from
        	// refreshSortAndFilter, fills this instance.
        	formCombo = new ExtJComboBox();
            formCombo.setBundle(bundle, "cbDispalyForms");
            loopOnCombo.setName("cbLoopOn");
            maxRecordsField.setName("tfMaxRecords");
            maxRecordsCombo.setName("cbMaxRecords");
            startRecordsCombo.setName("cbStartRecords");
            layoutCombo.setBundle(bundle, "cbLayout");
            rowsField.bindResource(bundle, "tMaxRows");
            columnsField.bindResource(bundle, "tMaxCols");


            sortCheckBox.setName("chkSortBy");
            sortCombo.setBundle(bundle, "cbSortBy");
            sortEditButton.setNameFromBundle(bundle, "bSortByDots");
            ascendingCheckBox.setName("chkAscending");
            filterCheckBox.setName("chkPassesFilter");
            filterCombo.setBundle(bundle, "cbFilter");
            filterEditButton.setNameFromBundle(bundle, "bFilterDots");
            formulaCheckBox.setName("chkPassesFormula");
            formulaArea.setName("tfFormula");
            formulaEditButton.setName("bEdit");

            // Without a master report the loop list is built in global mode. In that mode the
            // parent loop label and the value-list row are also left out of the layout.
            boolean globalLoop = masterReport == null; 
            parentLoopLabel.setBundleText(bundle, "parentLoopLabel_Text");
            panel.setLayout(new ExtGridBagLayout());
            formulaEditButton.setBundleText(bundle, "editFormulaButton_Text");
            formulaEditButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onEditFormula(e);
                        }
                    });

            valueListEditButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            valueListEditButton.setMargin(new Insets(2, 0, 2, 0));
            valueListEditButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onEditValueList(e);
                        }
                    });
            if (sandbox != null) {
                // Every addElement on this model is paired with a providers.add at the same
                // position, keeping the two lists index-aligned. onLoopOnChanged relies on this to
                // map a combo index to its provider.
                DefaultComboBoxModel model = (DefaultComboBoxModel)loopOnCombo.getModel();
                int parentBlockId = 0;
                FieldListProvider.LoopOn selectedLoopOn = null;
                
                // With a report but no parent block, only the fixed global entry is offered, the
                // combo is locked, and no provider is set.
                if (!globalLoop && block == null) {
                    parentLoopLabel.setBundleText(bundle, "noparentLoopText");
                    provider = null;
                    selectedLoopOn = new FieldListProvider.LoopOnNobundle(bundle.getString("GlobalLoop")+"      ", 0, -1); 
                    model.addElement(selectedLoopOn);
                    providers.add(sandbox.getGlobalProvider());
                    loopOnCombo.setEnabled(false);
                }
                else {
                    if (!globalLoop) {
                        // A loop-on id below -1 names a view provider, whose label is shown. Other
                        // ids outside 0 to 34 are reset to 0 and shown with the global label.
                        // Example: 50 becomes 0.
                        parentBlockId = block.getLoopOnId();
                        if (parentBlockId < -1) {
                            ViewFieldListProvider prov = sandbox.getViewProvider(parentBlockId);
                            if (prov != null) {
                                Object args[] = { prov.toString() };
                                parentLoopLabel.setFormattedText(bundle, "parentLoopLabel_Text", args);
                            }
                            else {
                                parentLoopLabel.setText("");
                            }
                        }
                        else {
                            if (parentBlockId > 34 || parentBlockId < 0) {
                                parentBlockId = 0;
                            }
                            Object args[] = { Report.getGlobalLabel(parentBlockId) };
                            parentLoopLabel.setFormattedText(bundle, "parentLoopLabel_Text", args);
                        }
                    }
                    else if (parentBlockId == 0) {
                        parentBlockId = 0;
                    }
                    
                    // In global mode the last loopOns entry is not offered. Otherwise a global
                    // entry with the global provider is prepended to the list.
                    int maxCount = FieldListProvider.loopOns.length;
                    if (globalLoop) {
                        maxCount -= 1;
                    }
                    else {
                        selectedLoopOn = new FieldListProvider.LoopOnNobundle(bundle.getString("GlobalLoop")+"      ", 0, -1); 
                        model.addElement(selectedLoopOn);
                        providers.add(sandbox.getGlobalProvider());
                    }
                    
                    for (int i = 0; i < maxCount; i++) {
                        FieldListProvider.LoopOn blk = FieldListProvider.loopOns[i];                    
                        // In global mode, owned entries are kept only when owned by the parent id.
                        // Unowned entries are dropped when the sandbox reports relation 0, or -1
                        // in both directions.
                        if (globalLoop) {
                            if (blk.ownerProviderId != -1) {        
                                if (blk.ownerProviderId != parentBlockId){
                                    blk = null;
                                }
                            }
                            else if (sandbox.getProviderRelation(parentBlockId, blk.providerId) == 0) {
                                blk = null;                                                       
                            }
                            else if (sandbox.getProviderRelation(parentBlockId, blk.providerId) == -1 &&
                                sandbox.getProviderRelation(blk.providerId, parentBlockId) == -1) {
                                blk = null;
                            } 
                        }
                        else if (blk.ownerProviderId != -1 && blk.ownerProviderId != parentBlockId) {
                            blk = null;
                        }                      
                        else {
                            if (blk.providerId != 0) {
                                if (parentBlockId == blk.providerId) {
                                    if (block != null) {
                                        blk = new DetailsLoopon(blk);
                                    }
                                    else {
                                        blk = null;   
                                    }
                                } else if (sandbox.getProviderRelation(parentBlockId, blk.providerId) == 0){
                                    blk = null;    
                                }
                            }  
                        }
                        if (blk != null) {
                            model.addElement(blk);

                            // Type 103 entries get a null provider, so choosing one disables the
                            // data controls. Type 106 entries use the global provider. Other
                            // entries are preselected when both provider id and loop type match
                            // the cell's block.
                            if (blk.loopType == 103) {
                                providers.add(null);
                                if (getBlockOf(ReportEditMultiFormCell.this).loopType == 103) {
                                    selectedLoopOn = blk;    
                                }
                            }
                            else if (blk.loopType == 106) {
                                providers.add(sandbox.getGlobalProvider());
                                if (getBlockOf(ReportEditMultiFormCell.this).loopType == 106) {
                                    selectedLoopOn = blk;
                                }                        
                            }
                            else {
                                providers.add(sandbox.getFieldListProviderById(blk.providerId));
                                if (blk.providerId == getBlockOf(ReportEditMultiFormCell.this).getLoopOnId() && blk.loopType == ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).loopType) {
                                    selectedLoopOn = blk;
                                }  
                            }
                        }
                    }
                    
                    // View providers are appended after the fixed entries. The parent's own view
                    // becomes a details entry, and views the sandbox reports as unrelated to the
                    // parent are skipped without a providers entry, keeping the lists aligned.
                    Iterator iterator = sandbox.getViewProviders();
                    while (iterator.hasNext()) {
                        ViewFieldListProvider p = (ViewFieldListProvider)iterator.next();
                        FieldListProvider.LoopOn vw = null;
                        if (parentBlockId == ((FieldListProvider.LoopOn)p).providerId) {
                            vw = new DetailsLoopon(p);                                  
                        }
                        else if (sandbox.getProviderRelation(parentBlockId, p.getViewType()) == 0) {
                           continue;                     
                        } 
                        else {
                            vw = p;    
                        }
                        if (((FieldListProvider.LoopOn)p).providerId == getBlockOf(ReportEditMultiFormCell.this).getLoopOnId() && vw.loopType == ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).loopType) {
                            selectedLoopOn = vw;
                        }  
                        model.addElement(vw);                
                        providers.add(p);
                    }
                }
                
                // Each enabled specific loop-on becomes an entry with the field index as provider
                // id and the field index plus 1000 as loop type. Example: field index 3 gives
                // provider 3 and type 1003.
                if (specificLoopons != null) {
                    for (Iterator it = specificLoopons.iterator(); it.hasNext();) {
                        SpecificFDPProvider sfdp = (SpecificFDPProvider)it.next();
                        if (sfdp.enabled) {            
                            Object[] arg = new Object[1]; 
                            arg[0] = Report.getGlobalLabel(sfdp.fieldIndex);
                            String name = MessageFormat.format(bundle.getString("SpecificLoopName"), arg);                        
                            FieldListProvider.LoopOn loopon = new FieldListProvider.LoopOnNobundle(name, sfdp.fieldIndex, sfdp.fieldIndex + 1000, -1);
                            model.addElement(loopon);
                            providers.add(sandbox.getFieldListProvider(loopon.providerId));
                            if (loopon.providerId == getBlockOf(ReportEditMultiFormCell.this).getLoopOnId() && loopon.loopType == ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).loopType) {
                                selectedLoopOn = loopon;
                            }
                        }
                    }
                }
 
                if (block != null && parentBlockId == 0){
                }                
                // When nothing matched the stored block, no entry is selected. applyToBlock then
                // writes loop type -1 and view definition 0.
                if (selectedLoopOn != null) {
                    loopOnCombo.setSelectedItem(selectedLoopOn);    
                }
                else {
                    loopOnCombo.setSelectedIndex(-1);
                }
            }

            formulaCheckBox.setTextFromBundle(bundle, "formulaCheckBox_Text");
            formulaCheckBox.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onFormulaCheck(e);
                        }
                    });

            filterCheckBox.setTextFromBundle(bundle, "filterCheckBox_Text");
            filterCheckBox.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onFilterCheck(e);
                        }
                    });

            sortCheckBox.setTextFromBundle(bundle, "sortByCheckBox_Text");
            sortCheckBox.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onSortCheck(e);
                        }
                    });

            loopOnLabel.setBundleText(bundle, "loopOnLabel_Text");
            loopOnLabel.setLabelFor(loopOnCombo);
            maxRecordsLabel.setBundleText(bundle, "Max_Records_");
            startRecordLabel.setBundleText(bundle, "Start_Record_");
            valueListLabel.setBundleText(bundle, "Value_List_formula_");
            valueListLabel.setLabelFor(valueListArea);
            maxRecordsField.setColumns(7);
            ascendingCheckBox.setTextFromBundle(bundle, "sortAscendingCheckBox_Text");
            sortCombo.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onSortChanged(e);
                        }
                    });

            filterCombo.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onFilterChanged(e);
                        }
                    });

            filterLabel.setBundleText(bundle, "filterLabel_Text");
            sortEditButton.setMargin(new Insets(0, 2, 0, 2));
            sortEditButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            sortEditButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onEditSortFormula(e);
                        }
                    });

            filterEditButton.setMargin(new Insets(0, 2, 0, 2));
            filterEditButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
            filterEditButton.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onEditFilter(e);
                        }
                    });

            loopOnCombo.setMaximumRowCount(12);
            // The listener is attached only after the initial selection above, so building the
            // list does not call onLoopOnChanged.
            loopOnCombo.addActionListener(
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            onLoopOnChanged(e);
                        }
                    });
            
            sortPanel.setLayout(new ExtGridBagLayout());
            final JPanel layoutPanel = new JPanel(new ExtGridBagLayout());
            rowsField.setColumns(2);
            final ExtJLabel rowColFieldsSeparatorLabel  = new ExtJLabel(bundle, "RowColFieldsSeparatorLabel");
            columnsField.setColumns(2);
            final ExtJLabel rowsColsLabel = new ExtJLabel(bundle, "_Rows_Cols_");
            final ExtJLabel layoutLabel = new ExtJLabel(bundle, "Layout_");
            // Index 0 shows only the rows field, 1 only the columns field, and 2 both with the
            // separator and trailing label. These indices match the switch in applyToBlock.
            layoutCombo.addActionListener(
                new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int layout = getLayoutCombo(BlockEditPanel.this).getSelectedIndex();
                    rowColFieldsSeparatorLabel.setVisible(layout == 2);
                    rowsColsLabel.setVisible(layout == 2);
                    getRowsField(BlockEditPanel.this).setVisible(layout != 1);
                    getColumnsField(BlockEditPanel.this).setVisible(layout != 0);
                    layoutPanel.validate();
                }
            });
            
            // The initial layout comes from the cell. Positive columns and rows select 2, positive
            // columns alone select 1, and anything else selects 0.
            if (multiFormCell.columns > 0) {
                if (multiFormCell.rows > 0) {
                    layoutCombo.setSelectedIndex(2);
                }
                else {
                    layoutCombo.setSelectedIndex(1);
                }
            }
            else {
                layoutCombo.setSelectedIndex(0);
            }
            
            // Fields show at least 1 even for the unused dimension. Example: rows 0 and columns 3
            // show rows "1" and columns "3".
            rowsField.setText(Integer.toString(multiFormCell.rows < 1 ? 1 : multiFormCell.rows));
            columnsField.setText(Integer.toString(multiFormCell.columns  < 1 ? 1 : multiFormCell.columns));
            int col = 0;
            layoutPanel.add(layoutCombo, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            layoutPanel.add(rowsField, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            layoutPanel.add(rowColFieldsSeparatorLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            layoutPanel.add(columnsField, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            layoutPanel.add(rowsColsLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            layoutPanel.add(new JLabel(), new GridBagConstraints(col++, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
 
            panel.setBorder(BorderFactory.createEtchedBorder());
            panel.add(sortPanel, new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 0, 5, 5), 0, 0));
            sortPanel.add(loopOnLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
            sortPanel.add(loopOnCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            // The value-list row shares grid row 1 with the record-limit row.
            // updateValueListVisibility shows only one of them at a time.
            if (!globalLoop) {
                sortPanel.add(parentLoopLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 4, 0, 0), 0, 0));
                sortPanel.add(valueListLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
                valueListScroll.getViewport().add(valueListArea, null);
                sortPanel.add(valueListScroll, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
                sortPanel.add(valueListEditButton, new GridBagConstraints(3, 1, 1, 1, 0, 0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            }
            sortPanel.add(new JLabel(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0));
            maxRecordsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            maxRecordsPanel.add(maxRecordsField);
            maxRecordsPanel.add(maxRecordsCombo);
            maxRecordsPanel.add(startRecordLabel);
            maxRecordsPanel.add(startRecordsCombo);
            sortPanel.add(maxRecordsLabel,new GridBagConstraints(0, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
            sortPanel.add(maxRecordsPanel,new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));


            ExtJLabel formsLabel = new ExtJLabel(bundle, "Form_");
            formsLabel.setLabelFor(formCombo);
            sortPanel.add(formsLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
            sortPanel.add(formCombo, new GridBagConstraints(1, 2, 3, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
 
 
            sortPanel.add(layoutLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
            sortPanel.add(layoutPanel,new GridBagConstraints(1, 3, 3, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

            
            panel.add(sortCheckBox, new GridBagConstraints(0, 4, 2, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 2, 5), 0, 0));
            panel.add(sortCombo, new GridBagConstraints(2, 4, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 3, 0), 0, 0));
            panel.add(sortEditButton, new GridBagConstraints(3, 4, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, 2, 2, 0), 0, 0));
            panel.add(ascendingCheckBox, new GridBagConstraints(4, 4, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
            panel.add(filterCheckBox, new GridBagConstraints(0, 5, 2, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 2, 5), 0, 0));
            panel.add(filterCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(1, 0, 3, 0), 0, 0));
            panel.add(filterEditButton, new GridBagConstraints(3, 5, 1, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(1, 2, 2, 0), 0, 0));
            formulaScroll.getViewport().add(formulaArea, null);
            panel.add(formulaCheckBox, new GridBagConstraints(0, 6, 2, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 3, 5), 0, 0));
            panel.add(formulaScroll, new GridBagConstraints(2, 6, 2, 3, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
            panel.add(formulaEditButton, new GridBagConstraints(4, 6, 1, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(new JLabel(" "), new GridBagConstraints(2, 7, 1, 1, 0, 0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(new JLabel(" "), new GridBagConstraints(4, 7, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        }

        /** Event handler for the 'Edit' button, for the formula area */
        public void onEditFormula(ActionEvent e)
        {    
            // Text typed by hand is parsed into formulaField before the editor opens. On a parse
            // error any answer other than 0 aborts. The editor then works on formulaField itself,
            // the area is reloaded from it, and the check box follows whether the result is
            // non-blank.
            if (!formulaArea.getText().equals(formulaField.getExpressionText((FieldSandbox)sandbox))) {
                if (!formulaField.tryParse(sandbox, provider, formulaArea.getText().trim())) {
                    if (MessageDialog.showAlertConfirm(bundle, "FormulaErrorWarning") != 0) {
                        return;
                    }
                }
            }
            new ExpressionEditDialog(sandbox, provider, formulaField, false, true, new FieldBooleanData()).show();
            formulaArea.setText(formulaField.getExpressionText((FieldSandbox)sandbox));
            formulaCheckBox.setSelected(formulaArea.getText().trim().length() > 0);
        }

        /** Event handler for the 'dotdotdot' button, for the value list formula */
        public void onEditValueList(ActionEvent e)
        {    
            // Same flow as the formula editor, but always against the global provider, and the
            // check box is not touched.
            if (!valueListArea.getText().equals(valueListField.getExpressionText((FieldSandbox)sandbox))) {
                if (!valueListField.tryParse(sandbox, sandbox.getGlobalProvider(), valueListArea.getText().trim())) {
                    if (MessageDialog.showAlertConfirm(bundle, "FormulaErrorWarning") != 0) {
                        return;
                    }
                }
            }
            new ExpressionEditDialog(sandbox, sandbox.getGlobalProvider(), valueListField, false).show();
            valueListArea.setText(valueListField.getExpressionText((FieldSandbox)sandbox));
        }
    
        /** Event handler when the box is checked or unchecked, for a formula */
        public void onFormulaCheck(ActionEvent e)
        {
            // Unchecking stashes the text and blanks the area; checking restores it. Example: "x >
            // 1" disappears on uncheck and comes back on recheck.
            if (!formulaCheckBox.isSelected()) {
                formulaText = formulaArea.getText();
                formulaArea.setText("");
            }
            else {
                formulaArea.setText(formulaText);
            }
        }

        /** Event handler for the filter check box */
        public void onFilterCheck(ActionEvent e)
        {
            // Unchecking remembers the selection and clears it; checking restores the remembered
            // index, which may be -1.
            if (!filterCheckBox.isSelected()) {
                filterIndex = filterCombo.getSelectedIndex();
                filterCombo.setSelectedIndex(-1);
            }
            else {
                filterCombo.setSelectedIndex(filterIndex);
            }
            filterCombo.repaint();
        }

        /** Event handler for the sort check box */
        public void onSortCheck(ActionEvent e)
        {
            // Same stash-and-restore scheme as the filter box. Clearing the selection also hides
            // the sort edit button through onSortChanged.
            if (!sortCheckBox.isSelected()) {
                sortIndex = sortCombo.getSelectedIndex();
                sortCombo.setSelectedIndex(-1);
            }
            else {
                sortCombo.setSelectedIndex(sortIndex);
            }
            sortCombo.repaint();
        }

        /** Event handler for the Loop On combo box */
        public void onLoopOnChanged(ActionEvent e)
        {
            // The combo index maps directly into the parallel providers list. An index of -1 or
            // one beyond the list gives a null provider and disabled controls.
            int index = loopOnCombo.getSelectedIndex();
            if (index != -1 && index < providers.size()) {
                provider = (FieldListProvider)providers.get(index); 
                provider = resolveProvider(provider);
            }
            else {
                provider = null;
            }
            refreshSortAndFilter();
        }
        
        /** On loop change or view init, refresh the criteria of the sort and filter boxes when applicable */
        public void refreshSortAndFilter()
        {
            // Direction is always cleared here; at construction refreshState sets it again from
            // the block. When the provider is no longer the block's loop-on source, sort, filter
            // and formula are all reset, so switching loops discards them.
            ascendingCheckBox.setSelected(false);
            if (provider == null || provider.getFieldDataProviderId() != getBlockOf(ReportEditMultiFormCell.this).getLoopOnId()) {
                sortIndex = 0;
                sortCombo.setSelectedIndex(-1);
                sortCheckBox.setSelected(false);
                filterIndex = 0;
                filterCombo.setSelectedIndex(-1);
                filterCheckBox.setSelected(false);
                formulaCheckBox.setSelected(false);
                formulaText = "";
                formulaArea.setText(formulaText);
                formulaField = null;
            }
            
            int loopOn = -1;
            Object selected = loopOnCombo.getSelectedItem();
            if (selected != null) {
                loopOn = ((FieldListProvider.LoopOn)selected).loopType;
            }
            if (provider == null) {
                setControlsEnabled(false);
                filterCombo.setSelectedIndex(-1);
                filterCombo.removeAllItems();
            }            
            else {
                // Same three-way split as refreshState, but on the selected combo entry's loop
                // type instead of the stored block's type.
                if (loopOn == 106) {
                    sortCheckBox.setEnabled(false);
                    sortCombo.setEnabled(false);
                    sortEditButton.setEnabled(false);
                    filterCombo.setEnabled(false);
                    ascendingCheckBox.setEnabled(false);
                    formulaCheckBox.setEnabled(false);
                    filterCheckBox.setEnabled(false);
                    formulaEditButton.setEnabled(false);
                    filterEditButton.setEnabled(false);                
                }
                else if (loopOn <= 1000 && loopOn != 103) {
                    setControlsEnabled(true);
                    // The sort formula sits at index 0 of a fresh model built with the report's
                    // criteria. onSortChanged shows the edit button only for that index.
                    if (sortFormula == null || sortFormula.getProviderId() != provider.getFieldDataProviderId()) {
                        sortFormula = Cell.createExpressionField(sandbox, provider.getFieldDataProviderId(), bundle.getString("_Sort_Formula"));
                        sortFormula.setDefaultText(bundle.getString("sortFormulaName"));
                    }
                    Criteria criteria = getCriteria(provider.getFieldDataProviderId());
                    sortModel = new FieldListModel(provider, criteria);
                    sortModel.insertItem(0, sortFormula); // Add the sort formula to the dropdown
                    sortCombo.setModel(sortModel);
                    
                    // Forms are reloaded only in this branch, so for value-list and other loop
                    // types the form list keeps its previous contents.
                    loadForms(provider.getFieldDataProviderId());
                }
                else {
                    sortCheckBox.setEnabled(false);
                    sortCombo.setEnabled(false);
                    ascendingCheckBox.setEnabled(false);
                    formulaCheckBox.setEnabled(true);
                    filterCheckBox.setEnabled(true);
                    filterCombo.setEnabled(true);
                    formulaEditButton.setEnabled(true);
                    filterEditButton.setEnabled(true);
                }                                                
                // The filter list is repopulated with nothing selected; in the constructor
                // refreshState repopulates it again with the block's filter.
                filterCombo.populateCombo(sandbox, null, provider, false);   
                // A fresh formula expression for the new provider replaces the previous one, so a
                // formula parsed against another provider is never reused.
                formulaField = new ExpressionField(sandbox, provider.getFieldDataProviderId(), -1, 2, FieldDataOperator.getParentOperator());
            }
            
    
            updateValueListVisibility(loopOn);
        }

        /** Displays the correct value list components based on the loop type */
        public void updateValueListVisibility(int loopOn)
        {
            // The value-list expression is set up once. It is a clone of the block's when one
            // exists, so edits do not touch the block until applyToBlock assigns it.
            if (valueListField == null) {
                if (getBlockOf(ReportEditMultiFormCell.this) != null && ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).valueListField != null) {
                    valueListField = (ExpressionField)((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).valueListField.clone(); 
                    valueListArea.setText(valueListField.getExpressionText((FieldSandbox)sandbox));                    
                }                    
                else {
                    valueListField = new ExpressionField(sandbox, 0, -1, 2, FieldDataOperator.getParentOperator());
                    valueListArea.setText("");
                }
            }
            
            // Only loop type 106 shows the value-list formula, and it then hides the record-limit
            // row. Example: -1 hides the value list and shows the limits.
            boolean isValueList = loopOn == 106;
            
            valueListLabel.setVisible(isValueList);
            valueListScroll.setVisible(isValueList);
            valueListEditButton.setVisible(isValueList);
            maxRecordsPanel.setVisible(!isValueList);
            maxRecordsLabel.setVisible(!isValueList);
        }
        
        /** Saves the contents of the UI into the block
         * @return if fields passed validation
         */
        public boolean applyToBlock()
        {
            // Writes the UI into the cell's block and the cell in a fixed order, marking invalid
            // on parse failures without stopping. Only the value list, the formula, and the rows
            // and columns can make it fail.
            invalid = false;
            Object item = loopOnCombo.getSelectedItem();
            if (item == null) {
                ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).loopType = -1;
                getBlockOf(ReportEditMultiFormCell.this).setViewDefinitionId(0);
            }
            else {
                getBlockOf(ReportEditMultiFormCell.this).loopType = ((FieldListProvider.LoopOn)item).loopType;       
                getBlockOf(ReportEditMultiFormCell.this).setViewDefinitionId(((FieldListProvider.LoopOn)item).providerId);
            }
            
            if (sortCheckBox.isSelected()) {
                getBlockOf(ReportEditMultiFormCell.this).setSortField((Field)sortCombo.getSelectedItem());
            }
            else {
                getBlockOf(ReportEditMultiFormCell.this).setSortField((Field)null);
            }

            // A value list is kept only for loop type 106 with non-empty text. It is reparsed only
            // when the text differs from what the expression already renders.
            if (((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).loopType == 106 && 
                valueListArea.getText().length() != 0) {
                if (!valueListArea.getText().equals(valueListField.getExpressionText((FieldSandbox)sandbox))) {
                    if (!valueListField.tryParse(sandbox, sandbox.getGlobalProvider(), valueListArea.getText().trim())) {
                        invalid = true;
                    }
                }
                ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).valueListField = valueListField;
            }
            else {
                ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).valueListField = null;
            }
            ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).ascending = ascendingCheckBox.isSelected();
            ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).maxRecords = -1;
            ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).maxRecField = null;
            ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).startRecField = null;
            // The limit text comes from the plain field when it is visible. Otherwise a Field in
            // the combo binds maxRecField and other items give text, and the start record binds
            // only when a Field is chosen, so the blank entry means none.
            String sz = null;
            
            if (maxRecordsField.isVisible()) {
                sz = maxRecordsField.getText();    
            }
            else {
                Object t = maxRecordsCombo.getSelectedItem();
                if (t instanceof Field) {
                    ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).maxRecField = (Field)maxRecordsCombo.getSelectedItem();
                }
                else if (t != null) { 
                    sz = t.toString();
                }
                
                t = startRecordsCombo.getSelectedItem();
                if (t instanceof Field) {
                    ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).startRecField = (Field)startRecordsCombo.getSelectedItem();
                }
            }

            
            // The Unlimited text, compared ignoring case, and unparsable text both leave the limit
            // at -1. Example: "25" gives 25, while "abc" gives -1 without marking the input
            // invalid.
            if (sz != null && !sz.equalsIgnoreCase(bundle.getString("Unlimited"))) {
                try {
                    ((BasicBlock)getBlockOf(ReportEditMultiFormCell.this)).maxRecords = Integer.parseInt(sz);
                }
                catch (NumberFormatException ex) {}                        
            }
            
            if (filterCheckBox.isSelected()) {
                ((PrimitiveBlock)getBlockOf(ReportEditMultiFormCell.this)).filterField = (FilterField)filterCombo.getSelectedItem();
            }
            else {
                ((PrimitiveBlock)getBlockOf(ReportEditMultiFormCell.this)).filterField = null;
            }

            // The formula is stored only when checked and non-empty, reparsing typed text against
            // the selected provider first.
            if (formulaCheckBox.isSelected() && formulaArea.getText().length() != 0) {
                if (!formulaArea.getText().equals(formulaField.getExpressionText((FieldSandbox)sandbox))) {
                    if (!formulaField.tryParse(sandbox, provider, formulaArea.getText().trim())) {
                        invalid = true;
                    }
                }
                ((PrimitiveBlock)getBlockOf(ReportEditMultiFormCell.this)).formulaField = formulaField;
            }
            else {
                ((PrimitiveBlock)getBlockOf(ReportEditMultiFormCell.this)).formulaField = null;
            }
            // Binds whatever the form combo holds, which may be the no-forms message string.
            multiFormCell.bindReport(formCombo.getSelectedItem());
    		
            try {
                // Each layout writes its own dimension and zeroes the other. Example: layout 1
                // with columns "3" gives rows 0 and columns 3, and a bad value in the used field
                // marks the input invalid.
                switch (layoutCombo.getSelectedIndex()) {
                case 0:
                    multiFormCell.rows = parseRowsColumns(bundle.getString("Rows"), rowsField);
                    multiFormCell.columns = 0;
                    break;
                case 1:
                    multiFormCell.rows = 0;
                    multiFormCell.columns = parseRowsColumns(bundle.getString("Columns"), columnsField);
                    break;
                case 2:
                    multiFormCell.rows = parseRowsColumns(bundle.getString("Rows"), rowsField);
                    multiFormCell.columns = parseRowsColumns(bundle.getString("Columns"), columnsField);
                    break;
                default:
                    break;
                }
            }
            catch (NumberFormatException e) {
                invalid = true;
            }
            
            return !invalid;

        }
        
        /**
         * The three layout entries are in the order that the index checks in the layout listener
         * and applyToBlock rely on.
         */
        private ExtJComboBox formCombo = new ExtJComboBox(), layoutCombo = new ExtJComboBox(new Object[] {
                bundle.getString("Max_Rows_"), bundle.getString("Max_Columns_"), bundle.getString("Proportional_")});
        private ExtJTextField rowsField = new ExtJTextField(), columnsField = new ExtJTextField();
        
    	/**
    	 * Text that is not an integer leaves result at -1. Any value below 1 shows a message
    	 * naming the field and then throws for applyToBlock to catch. Example: "0" and "abc" both
    	 * fail, "2" returns 2.
    	 */
    	public int parseRowsColumns(String title, JTextField rowColField) throws NumberFormatException {
    		String s = rowColField.getText();
    		int result = -1;
    		try {
    			result = Integer.parseInt(s);
    		}
    		catch (NumberFormatException e) {}
            if (result < 1) {
                MessageDialog.showMessage(MessageFormat.format(bundle.getString("BadRowsColumnsInput"), title));
                throw new NumberFormatException();
            }	
            return result;
    	}
    	

        /** Event handler for the sort combo box */
        public void onSortChanged(ActionEvent e)
        {
            // The check box tracks whether anything is selected. The edit button is visible only
            // for index 0, the sort formula entry.
            int index = sortCombo.getSelectedIndex();
            sortCheckBox.setSelected(sortCombo.getSelectedIndex() != -1);
            sortEditButton.setVisible(index == 0);
        }

        /** Event handler for the filter combo box */
        public void onFilterChanged(ActionEvent e)
        {
            filterCheckBox.setSelected(filterCombo.getSelectedIndex() != -1);
        }

        /** Event handler for the 'dotdotdot' sort button */
        public void onEditSortFormula(ActionEvent e)
        {                
            // The sort formula is seeded from the current choice: another expression is copied,
            // and a plain field is parsed from its text. The editor runs without name validation,
            // and on confirm the formula entry is selected.
            Object item = sortCombo.getSelectedItem();
            if (item != sortFormula) {
                if (item instanceof ExpressionField) {
                    sortFormula.copyFrom((ExpressionField) item);
                }
                else if (item instanceof Field) {
                    sortFormula.tryParse(sandbox, provider, item.toString());
                }
            }

            ExpressionEditDialog dlg = new ExpressionEditDialog(sandbox, provider, sortFormula, false, true, null);
            dlg.setValidateName(false);
            dlg.show();
            if (dlg.isConfirmed()) {
                sortCombo.setSelectedItem(sortFormula);
            }
        }
        /** Event handler for the 'dotdotdot' filter button */       
        public void onEditFilter(ActionEvent e)
        {
            // Editing is left to the filter combo, with the currently selected provider.
            filterCombo.editFilter(sandbox, provider, false);
        }
        
        /**
         * Static accessors used by the layout combo's anonymous listener to reach this panel's
         * controls.
         */
        public static ExtJComboBox getLayoutCombo(BlockEditPanel obj) {
            return obj.layoutCombo;
        }
        
        public static ExtJTextField getRowsField(BlockEditPanel obj) {
            return obj.rowsField;
        }
        
        public static ExtJTextField getColumnsField(BlockEditPanel obj) {
            return obj.columnsField;
        }
   
        /**
         * Marks the entry for the parent loop's own provider. It copies label, provider id, loop
         * type and owner from the original entry, so selection matching by provider id and loop
         * type still works.
         */
        class DetailsLoopon extends FieldListProvider.LoopOnNobundle {
            public DetailsLoopon(FieldListProvider.LoopOn fp) {
                super(fp.toString(), fp.providerId, fp.loopType, fp.ownerProviderId);    
            }
            
            @Override
            public String toString() {
                return getLabel();
            }
        }        
    }

    
    
    /**
     * Static accessor that lets the inner panel reach the cell's block through the enclosing
     * dialog.
     */
    public static BasicBlock getBlockOf(ReportEditMultiFormCell obj) {
        return obj.getBlock();
    }

    /**
     * Two-column grid of checkboxes and current-field names that edits the BitSet it was given in
     * place. Row r shows currentNames[r + 1] and bit r, so the first name is never listed.
     * Example: five names give four rows, and row 0 shows name 1 with bit 0.
     */
    static class ClearCurrentGrid extends PopupMenuGrid implements GridDataModel
    {
        private static final long serialVersionUID = 1L;
        public Object[] rowNames;
        public BitSet checked;
                
        public ClearCurrentGrid(BitSet flags)
        {
            super(null, null, null, false, true);
            setBorder(BorderFactory.createLineBorder(Color.BLACK));
            setDataModel((GridDataModel) this);
            rowNames = FieldListProvider.currentNames;
            checked = flags;
            setRowHeaderVisible(false);
            setColumnHeaderVisible(false);
            setRowHeaderWidth(0);
            setSelectionMode(2);
            setResizeMode(3);
            initGrid();
            // Negative row indices get zero height; other rows use the default height.
            setRowModel(new DefaultGridRowModel(this) {
                @Override
                public int getRowHeight(int row) 
                { 
                    if (row < 0) return 0;
                    return super.getRowHeight(row);
                }
            });
            // Column 0 holds the checkbox and is fixed at 22 pixels; negative columns get zero
            // width.
            setColumnModel(new DefaultGridColumnModel() {
                @Override
                public int getColumnWidth(int col) {
                    if (col < 0) return 0;
                    if (col == 0) return 22;
                    return super.getColumnWidth(col);
                }
            });
        }
        
        @Override
        public void configureRenderer(int row, int col, GridCellRendererInfo info)
        {
            // Cells always use the unselected colors with no highlight or focus mark, so row
            // selection is not shown.
            super.configureRenderer(row, col, info);
            info.setForeground(getCellForeground(false));
            info.setBackground(getCellBackground(false));
            info.setHighlighted(false);
            info.setFocused(false);
        }
 
        @Override
        public void configureEditor(int row, int col, EventObject evt, GridCellEditorInfo info, Object cellValue)
        {
            super.configureEditor(row, col, evt, info, cellValue);
            info.setHighlighted(false);
            info.setFocused(false);
        }

        @Override
        public Object getRowHeaderValue(int row)
        {
            return null;
        }
        
        @Override
        public HelpInfo getColumnHeaderHelpInfo(int col)
        {
            return null;
        }
        
        @Override
        public int getNumRows()
        {
            // The row count is one less than the number of names because index 0 of currentNames
            // is skipped.
            return rowNames.length - 1;
        }        

        @Override
        public int getNumColumns() {
            return 2;
        }
        
        @Override
        public Object getColumnHeaderValue(int col) {
            return "";
        }
        
        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the checkbox column can be edited; the name column is read-only.
            return col == 0;
        }
        
        @Override
        public Object getCellValue(int row, int col) {
            if (col == 0) {
                // The checkbox state is read straight from the shared BitSet at the row's index.
                return new Boolean(checked.get(row));
            }
            return rowNames[row + 1];
        }
        
        @Override
        public boolean setCellValue(Object value, int row, int col) {
            // A Boolean sets or clears that row's bit and reports success. Any other value is
            // rejected by returning false.
            if (value instanceof Boolean){
                if (((Boolean)value).booleanValue()) {
                    checked.set(row);
                }
                else {
                    checked.clear(row);
                }
                return true;
            }
            return false;    
        }
        
        @Override
        public boolean clear(int row, int col)
        {
            return false;
        }
    }

}
