package com.selsaza.psnext.reports;

import com.selsaza.psnext.fieldengine.ConstantField;
import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ViewFieldListProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.ExpressionEditDialog;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJList;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.TooltipDlg;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class represents the line edit dialog. It maintains all of the state
 * information and handles all actions performed in the line edit dialog.
 */
public class ReportEditLineDlg extends ExtJDialog {
    /**
     * The resource bundle for line editing
     */
    public final static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportEditLineDlg");

    /**
     * The flag indicating whether this dialog has been accepted. Set to true by
     * OK and Apply.
     */
    public boolean accepted = false;

    /**
     * Set to true if input was found to be invalid. This is used to cancel the
     * dialog close process.
     */
    public boolean inputError = false;
    
    /**
     * The sandbox for the current session.
     */
    private Sandbox sandbox = null;

    /**
     * The select line to edit
     */
    private Line line = null;

    /**
     * If true, then the list editing buttons are visible and enabled, if false,
     * then the list editing buttons are hidden and disabled
     */
    private boolean listEditable = false;

    /**
     * True if the selected source is a specific field loop.
     */
    public boolean specificLoop = false;

    /**
     * The selected field from the source or destination list. This is used
     * during double clicking and to turn on and off the list buttons if the
     * selected item is a list field that is not the block's source field.
     */
    private Field selectedField = null;

    /**
     * The current providerType.
     */
    private int providerType;

    /**
     * The field list model for the source list control.
     */
    private FieldListModel fieldModel = null;

    /**
     * Changes to the previous line's cells are applied to this vector. This is
     * used so that changes are not committed until the changes are applied.
     */
    private Vector destCells = null;

    /**
     * component may be null
     */
    private ReportComponent component = null;

    /**
     * report must exist
     */
    private Report report = null;
    
    /**
     * master report must exist
     */
    public MasterReport masterReport;

    private ExpressionField formulaField;

    private ExpressionField conditionField;

    private FieldListProvider conditionProvider;

    /**
     * Used to save the formula while the formula radio button is not selected.
     */
    private String savedFormula;
    
    private Field defaultTextField;
    
    // *****************************************************************************
    //
    // BEGIN GUI CODE
    //
    // *****************************************************************************
    
    /**
     * The tabbed pane
     */
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

    /**
     * The "Data" tab panel
     */
    private JPanel dataPanel = new JPanel();

    /**
     * The "context" label
     */
    private ExtJLabel contextLabel = new ExtJLabel();

    /**
     * The "report type" label
     */
    private ExtJLabel typeLabel = new ExtJLabel();

    /**
     * The scroll pane for the list of report fields to pick from
     */
    private JScrollPane sourceScroll = new JScrollPane();

    /**
     * The scroll pane for the list of fields that will be output by this line
     */
    private JScrollPane destScroll = new JScrollPane();

    /**
     * The "providerCombo" label
     */
    private ExtJLabel sourceLabel = new ExtJLabel();

    /**
     * The combo box for selection of the field layout provider
     */
    private ExtJComboBox sourceCombo = new ExtJComboBox();

    /**
     * The source list
     */
    private JList sourceList = new ExtJList();

    /**
     * The destination list
     */
    private JList destList = new ExtJList();

    /**
     * The remove source button
     */
    private ExtJButton removeButton = new ExtJButton();

    /**
     * The add source button
     */
    private ExtJButton addButton = new ExtJButton();

    /**
     * The button to move the target field up in the target field order.
     */
    private ExtJButton upButton = new ExtJButton();

    /**
     * The button to move the target filed down in the target field order.
     */
    private ExtJButton downButton = new ExtJButton();

    /**
     * The edit field button.
     */
    private ExtJButton editButton = new ExtJButton();

    /**
     * The "Min" apply button, used to choose the field output operator.
     */
    private ExtJButton minButton = new ExtJButton();

    /**
     * The "Avg" apply button, used to choose the field output operator.
     */
    private ExtJButton avgButton = new ExtJButton();

    /**
     * The "Max" apply button, used to choose the field output operator.
     */
    private ExtJButton maxButton = new ExtJButton();

    /**
     * The "Sum" apply button, used to choose the field output operator.
     */
    private ExtJButton sumButton = new ExtJButton();

    /**
     * The "List" apply button, used to choose the field output operator.
     */
    private ExtJButton listButton = new ExtJButton();

    /**
     * The Spacer
     */
    private ExtJLabel spacerLabel = new ExtJLabel();

    /**
     * The field help button
     */
    private ExtJButton fieldHelpButton = new ExtJButton();

    /**
     * The "Extras" tab panel
     */
    private JPanel extrasPanel = new JPanel();

    /**
     * The collapser check box
     */
    private ExtJCheckBox collapserCheckBox = new ExtJCheckBox();

    /**
     * The start-collapsed check box
     */
    private ExtJCheckBox startCollapsedCheckBox = new ExtJCheckBox();

    /**
     * The header check box
     */
    private ExtJCheckBox headerCheckBox = new ExtJCheckBox();

    /**
     * The footer check box
     */
    private ExtJCheckBox footerCheckBox = new ExtJCheckBox();

    /**
     * The "Page Breaks" block panel
     */
    private JPanel blockPanel = new JPanel();

    /**
     * The do page break check box
     */
    private ExtJCheckBox pageBreakCheckBox = new ExtJCheckBox();

    /**
     * The avoid page break check box
     */
    private ExtJCheckBox avoidBreakCheckBox = new ExtJCheckBox();

    /**
     * The "Always" breaks radio button
     */
    private ExtJRadioButton alwaysRadio = new ExtJRadioButton();

    /**
     * The "By Formula" breaks radio button
     */
    private ExtJRadioButton formulaRadio = new ExtJRadioButton();

    /**
     * The formula scroll area
     */
    private JScrollPane formulaScroll = new JScrollPane();

    /**
     * The formula text area button
     */
    private ExtJButton formulaButton = new ExtJButton();

    /**
     * The formula text area
     */
    private JTextArea formulaArea = new JTextArea();

    /**
     * Radio button group for block level formating choices
     */
    private ButtonGroup radioGroup = new ButtonGroup();

    /** The Format tab. */
    private FormatInfoPanel formatPanel = new FormatInfoPanel(2);

    /**
     * The button panel, contains the OK, Cancel, Apply and Help buttons
     */
    private JPanel buttonPanel = new JPanel();

    /**
     * The ok button.
     */
    private ExtJButton okButton = new ExtJButton();

    /**
     * The apply button.
     */
    private ExtJButton applyButton = new ExtJButton();

    /**
     * The cancel button.
     */
    private ExtJButton cancelButton = new ExtJButton();

    /**
     * The help button.
     */
    private ExtJButton helpButton = new ExtJButton();

    /** The layout for the button panel */
    private GridLayout buttonLayout = new GridLayout();

    /**
     * The layout for the data panel
     */
    private ExtGridBagLayout dataLayout = new ExtGridBagLayout();

    /**
     * The layout for the extras panel
     */
    private ExtGridBagLayout extrasLayout = new ExtGridBagLayout();

    /** Layout for the content pane */
    private ExtGridBagLayout contentLayout = new ExtGridBagLayout();
    
    /**
     * Construct a line editor.
     * @param dlg - the dialog's parent
     * @param sandbox - The session sandbox
     * @param line - The line to edit.
     */
    public ReportEditLineDlg(Dialog dlg, Sandbox sandbox, Line line, ReportComponent component, Report report) {
        this(dlg, sandbox, line, component, report, 0);
    }

    /**
     * Construct a line editor.
     * @param dlg - the dialog's parent
     * @param sandbox - The session sandbox
     * @param line - The line to edit.
     * @param initialTabIndex - the index of the initial tab to show.
     */
    public ReportEditLineDlg(Dialog dlg, Sandbox sandbox, Line line, ReportComponent component, 
            Report report, int initialTabIndex) {
        super(dlg);
        this.sandbox = sandbox;
        this.component = component;
        // component is dereferenced here, so in practice it must not be null even though the field
        // comment allows it.
        this.masterReport = component.getReport();
        this.report = report;

        // suspend the creation of undo marks while the dialog is initialized
        ExtUndoManager.incrementGuard();

        loadLine(line);
        tabbedPane.setSelectedIndex(initialTabIndex);

        // decrement undo manager guard
        ExtUndoManager.decrementGuard();
    }

    /**
     * Load the edit lines panel with the currently selected line.
     * @param line - the line to edit.
     */
    private void loadLine(Line line) {
        this.line = line;
        try {
            // Initialize the GUI components.
            initComponents();

            // Set the initial button states.
            fieldHelpButton.setEnabled(false);
            editButton.setEnabled(false);

            // Was an initial line passed
            if (this.line != null) {
                // Initialize the format tab.
                formatPanel.loadFormat(this.line.formatInfo, this.line.getBlock().formatInfo);

                // Load the source text box from the current provider
                providerType = this.line.getBlock().getLoopLevel();
                if (providerType >= 0) {
                    // Non-negative provider types of 34 or more are treated as type 0 for the
                    // label.
                    int labelType = providerType;
                    if (labelType >= 34) {
                        labelType = 0;
                    }
                    typeLabel.setText(Report.getGlobalLabel(labelType));
                } else {
                    // Negative provider types refer to view field list providers; an unknown one
                    // leaves the label blank.
                    ViewFieldListProvider vflp = sandbox.getViewFieldListProvider(providerType);
                    if (vflp != null) {
                        typeLabel.setText(vflp.toString());
                    } else {
                        typeLabel.setText("");
                    }
                }

                // Load the destination list from a copy of the line.
                DefaultListModel dlm = (DefaultListModel) destList.getModel(); 
                // The cells are copied through TempLine so that editing the list does not touch
                // the line until the changes are applied. The previous line is copied as well so
                // that its cells can be edited as destCells.
                TempLine tempLine = new TempLine(this.line);
                for (Object el : tempLine.getCells().toList()) {
                    dlm.addElement(el);
                }
                if (tempLine.parentLine2 != null) {
                    destCells = tempLine.parentLine2.getCells().toList();
                }

                // Open the expression editor from the formula button
                formulaButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        openExpressionEditor(e);
                    }
                });

                // Button Group
                radioGroup.add(alwaysRadio);
                radioGroup.add(formulaRadio);

                // Initialize the state of the list buttons
                updateButtonStates();

                // Initialize the Extras tab to its initial state
                if (this.line.isGroupExpanded()) {
                    getCollapserCheckBox(this).setSelected(true);
                    getStartCollapsedCheckBox(this).setSelected(this.line.isCumulative());
                    getStartCollapsedCheckBox(this).setEnabled(true);
                } else if (this.line.isHeader() || this.line.isFooter()) {
                    getHeaderCheckBox(this).setSelected(this.line.isHeader());
                    getFooterCheckBox(this).setSelected(!this.line.isHeader());
                }
             
                if (this.line.pageBreakFilter != null) {
                    conditionField.copyFrom(this.line.getPageBreakFilter());
                    formulaArea.setText(this.line.getPageBreakFilter().getExpressionText(
                            (FieldSandbox) sandbox));
                    savedFormula = formulaArea.getText();
                    // This selection is overridden two lines below, so the formula radio is always
                    // selected when a page break filter exists.
                    formulaRadio.setSelected(savedFormula.length() > 0);
                    alwaysRadio.setSelected(false);
                    formulaRadio.setSelected(true);
                } else {
                    alwaysRadio.setSelected(true);
                    formulaRadio.setSelected(false);
                    // With no filter, remember the default condition text so the formula can be
                    // restored when the formula radio is chosen.
                    savedFormula = conditionField.getExpressionText((FieldSandbox) sandbox);
                }
                pageBreakCheckBox.setSelected(this.line.pageBreak);
                avoidBreakCheckBox.setSelected(!this.line.pageBreakFilterEnabled);
                // Sync the enabled state of the page break controls with the loaded checkbox
                // before the listeners are attached.
                onPageBreakToggled(null);

                formulaRadio.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onFormulaToggled(e);
                    }
                });
                alwaysRadio.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                      onFormulaToggled(e); 
                    }
                });

                pageBreakCheckBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        onPageBreakToggled(e);
                    }
                });
            }

            // Set frame size.
            setSize(500, 500);

        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization of ReportEditLineDlg failed");
        }
    }

    public void openExpressionEditor(ActionEvent e) {
        // Call the conditional expression dialog
        ExpressionEditDialog addlg = new ExpressionEditDialog(sandbox, masterReport.fieldListFor(sandbox, providerType),
                conditionField, false, true, new FieldBooleanData());
        addlg.show();
        // The expression dialog edits conditionField in place. Its text is then shown read-only in
        // formulaArea.
        formulaArea.setText(conditionField.getExpressionText((FieldSandbox) sandbox));
        //text not empty only selected
        formulaRadio.setSelected(formulaArea.getText().trim().length() > 0);
    }

    public void onFormulaToggled(ActionEvent e) {
        if (!formulaRadio.isSelected()) {
            // Turning the formula off stashes the current text so it can be restored when the
            // formula radio is selected again; the condition field itself is left unchanged.
            savedFormula = formulaArea.getText();
            formulaArea.setText("");
        } else {
            formulaArea.setText(savedFormula);
        }
    }

    public void onPageBreakToggled(ActionEvent e) {
        // The break options only matter when a page break is requested, so they follow the
        // checkbox.
        boolean enabled = pageBreakCheckBox.isSelected();
        formulaRadio.setEnabled(enabled);
        avoidBreakCheckBox.setEnabled(enabled);
        alwaysRadio.setEnabled(enabled);
    }

    /**
     * Returns the provider type of the selected source, resolved against the
     * line's block. A negative value means the fields need an operator.
     */
    private int getSelectedProviderType() {
        FLPWrapper wrapper = (FLPWrapper) sourceCombo.getSelectedItem();
        // Specific loop sources always report provider type 1, so they never need an operator.
        if (wrapper.specific) {
            return 1;
        }
        
        FieldListProvider provider = wrapper.provider;
        int providerCode = provider.getFieldDataProviderId();
        // A block with a fixed provider treats any other nonzero provider as one whose fields need
        // an aggregate operator.
        if (line.getBlock().hasFixedProvider() && providerCode != 0) {
            return -1;
        }
        providerCode = line.getBlock().compareLevel(sandbox, providerCode);
        return providerCode;
    }

    // This method updates the button group to account for the changed list
    // selection
    private void updateButtonStates() {
        // A negative resolved type means fields must be aggregated. The add button is then
        // disabled and the operator buttons are shown instead.
        listEditable = (getSelectedProviderType() < 0);

        addButton.setEnabled(!listEditable);
        minButton.setVisible(listEditable);
        maxButton.setVisible(listEditable);
        avgButton.setVisible(listEditable);
        sumButton.setVisible(listEditable);
        listButton.setVisible(listEditable);
    }
    
    /**
     * Initialize the visual components of the dialog. This is the dialogs init
     * code and all the language dependent definitions are in here.
     */
    private void initComponents() throws Exception {
        setTitleFromBundle(resourceBundle, "Title");
        setName("dlgReportEditReportLine");
        tabbedPane.setName("tbpReportEditLine");
        sourceCombo.setName("cbSource");
        sourceList.setName("listSource");
        destList.setName("listDest");

        // common GUI initialization
        removeButton.setBundleKey(resourceBundle, "bRemove");
        addButton.setBundleKey(resourceBundle, "bAdd");
        upButton.setBundleKey(resourceBundle, "bUp");
        downButton.setBundleKey(resourceBundle, "bDown");
        editButton.setName("bEdit");
        
        defaultTextField = Cell.createTextField(sandbox, resourceBundle.getString("DefaultTextText")); 
        defaultTextField.setLabel("fldOther.dlgEditReportLine.tabData.Text");

        // Now go through setting up the source combo entries
        if (sandbox != null) {
            int providerCode = this.line.getBlock().getLoopLevel();
            DefaultComboBoxModel dcbm = (DefaultComboBoxModel) sourceCombo.getModel();

            // Non-negative provider codes list every sandbox provider that supports field 4, plus
            // the report layout provider. Negative codes show only the view provider, and the
            // combo box is locked.
            if (providerCode >= 0) {
                for (Iterator iter = sandbox.getProviderIterator(); iter.hasNext();) {
                    FieldListProvider fdp = (FieldListProvider) iter.next();
                    if (fdp.supportsField(4)) {
                        dcbm.addElement(new FLPWrapper(fdp, false));
                    }
                }

                // add the report layout provider for working with fields
                ReportFieldListProvider rflp = new ReportFieldListProvider();
                rflp.initialize(sandbox);
                dcbm.addElement(new FLPWrapper(rflp, false));

                // Select the provider of the line's block, or the default one.
                Object defaultRPL = null; 
                FieldListProvider provider;
                if (line != null) {
                    provider = sandbox.getFieldListProvider(providerCode);
                } else {
                    provider = sandbox.getDefaultFieldListProvider();
                }
                // The selection is made with a new wrapper. This depends on FLPWrapper.equals
                // comparing the provider and the specific flag.
                sourceCombo.setSelectedItem(new FLPWrapper(provider, false));
            } else {
                ViewFieldListProvider vflp = sandbox.getViewFieldListProvider(providerCode);
                dcbm.addElement(new FLPWrapper(vflp, false));
                sourceCombo.setSelectedIndex(0);
                sourceCombo.setEnabled(false);
            }

            if (report.specificProviders != null) {
                for (SpecificFDPProvider specific : report.specificProviders) {
                    if (specific.enabled) {
                        dcbm.addElement(new FLPWrapper(sandbox.getFieldListProvider2(specific.fieldIndex), true));
                    }
                }
            }
        }

        // force an initial selection to exist
        if ((sourceCombo.getSelectedIndex() < 0) && (sourceCombo.getItemCount() > 0)) {
            sourceCombo.setSelectedIndex(0);
        }

        // bind the dialog checkboxes to the bundle
        pageBreakCheckBox.setTextFromBundle(resourceBundle, "Do_a_page_break_before_this");
        alwaysRadio.bindBundle(resourceBundle, "Always");
        formulaRadio.bindBundle(resourceBundle, "By_Formula_");
        avoidBreakCheckBox.setTextFromBundle(resourceBundle, "Avoid_page_break_on_the_first");

        // reduce margins for formula button
        Insets insets = new Insets(2, 1, 2, 1);
        formulaButton.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        formulaButton.setMargin(insets);

        // get initial field list and use it to initialize fields
        FLPWrapper wrapper = (FLPWrapper) sourceCombo.getSelectedItem();
        specificLoop = wrapper.specific;
        FieldListProvider provider = wrapper.provider;
        fieldModel = new FieldListModel(provider, masterReport.getSetCriteria(provider.getFieldDataProviderId()));
        // Force default text field to be first choice for pure text cells.
        fieldModel.setEntry(0, defaultTextField);
        
        // add default formula field so user can specify a formula
        formulaField = Cell.createExpressionField(sandbox, provider.getFieldDataProviderId(),
                resourceBundle.getString("DefaultFormulaText1"));
        formulaField.setLabel("fldOther.dlgEditReportLine.tabData.Formula");
        fieldModel.setEntry(1, formulaField);
        // add constant field so user can choose Conditional cell
        ConstantField conditionalField = new ConstantField(-12, 
                new FieldStringData(null, Report.strings.getString("Conditional_Cell")));
        conditionalField.setLabel("fldOther.dlgEditReportLine.tabData.Conditional");
        fieldModel.setEntry(2, conditionalField); 
        // add the block's source field when the provider matches the block
        if (provider.getFieldDataProviderId() == this.line.getBlock().getLoopLevel()) {
            Field f = this.line.getBlock().getSourceField();
            if (f != null) {
                // Only a source field with id -96 is offered in slot 3.
                if (f.getFieldId() == -96) {
                    fieldModel.setEntry(3, f);
                }
            }
        }
        
        // The page break condition is built for the first selected provider. It is not rebuilt
        // when the source changes.
        conditionField = FieldBooleanData.createFilter(sandbox, provider);
        conditionProvider = provider;
        
        // make formula area non-editable so it can't be dragged onto
        formulaArea.setEditable(false);
        sourceList.setModel(fieldModel);

        // Go through setting up the source list entry
        sourceList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                try {
                    onSourceClicked(event);
                } catch (Throwable ex) {
                    ErrorProcessing.reportWithContext(ex, "Exception caught in ReportEditLineDlg(source field).mouseClicked");
                }
            }
        });
        sourceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                onSourceSelectionChanged(event);
            }
        });

        // Go through setting up the destination list fields
        destList.setModel(new DefaultListModel());
        destList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                try {
                    onDestClicked(event);
                } catch (Throwable ex) {
                    ErrorProcessing.reportWithContext(ex, "Exception caught in ReportEditLineDlg(dest field).mouseClicked");
                }
            }
        });
        destList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                onDestSelectionChanged(event);
            }
        });
        destList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent event) {
                onDestKeyPressed(event);
            }
        });

        //
        // Data Tab
        //
        // The layout for the Data tab
        dataPanel.setLayout(dataLayout);

        // The "<-" move left button
        removeButton.setMargin(new Insets(2, 6, 2, 6));
        removeButton.setIcon(ImageUtil.loadMenuIcon("arrowleft.png"));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelectedFields(e);
            }
        });

        // The "->" move right button
        addButton.setMargin(new Insets(2, 6, 2, 6));
        addButton.setIcon(ImageUtil.loadMenuIcon("arrowright.png"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addFields(e);
            }
        });

        // Setup the source label
        sourceLabel.setBundleText(resourceBundle, "sourceLabel_Text");
        sourceLabel.setLabelFor(sourceCombo);

        // Up button initialization
        upButton.setMargin(new Insets(2, 6, 2, 6));
        upButton.setIcon(ImageUtil.loadMenuIcon("arrowup.png"));
        upButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	moveUp(e);
            }
        });

        // Down button initialization
        downButton.setMargin(new Insets(2, 6, 2, 6));
        downButton.setIcon(ImageUtil.loadMenuIcon("arrowdown.png"));
        downButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	moveDown(e);
            }
        });

        // The "Source" combo box
        sourceCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onSourceChanged(e);
            }
        });

        // Click here to edit the selected cell
        editButton.setBundleText(resourceBundle, "editButton_Text");
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editSelectedCell(e);
            }
        });

        // OK Button
        okButton.setBundleText(resourceBundle, "okButton_Text");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okPressed(e);
            }
        });
        // apply button
        applyButton.setBundleText(resourceBundle, "applyButton_Text");
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	applyChanges(e);
            }
        });
        getRootPane().setDefaultButton(okButton);

        // Cancel Button
        cancelButton.setBundleText(resourceBundle, "cancelButton_Text");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	cancelPressed(e);
            }
        });

        // Help Button
        helpButton.setBundleText(resourceBundle, "helpButton_Text");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	helpPressed(e);
            }
        });

        // Context label
        contextLabel.setBundleText(resourceBundle, "contextLabel_Text");

        // Min Button
        minButton.setMargin(new Insets(2, 10, 2, 10));
        minButton.setBundleText(resourceBundle, "minButton_Text");
        minButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyMinOperator(e);
            }
        });

        // Avg Button
        avgButton.setMargin(new Insets(2, 10, 2, 10));
        avgButton.setBundleText(resourceBundle, "avgButton_Text");
        avgButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyAvgOperator(e);
            }
        });

        // Max Button
        maxButton.setMargin(new Insets(2, 10, 2, 10));
        maxButton.setBundleText(resourceBundle, "maxButton_Text");
        maxButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyMaxOperator(e);
            }
        });

        // Sum Button
        sumButton.setMargin(new Insets(2, 6, 2, 6));
        sumButton.setBundleText(resourceBundle, "sumButton_Text");
        sumButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applySumOperator(e);
            }
        });

        // List Button
        listButton.setMargin(new Insets(2, 10, 2, 10));
        listButton.setBundleText(resourceBundle, "listButton_Text");
        listButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyListOperator(e);
            }
        });

        // Layout for the Extra's Panel
        extrasPanel.setLayout(extrasLayout);

        // Layout for the Block panel
        blockPanel.setLayout(new ExtGridBagLayout());
        blockPanel.setBorder(BorderFactory.createEtchedBorder());

        getContentPane().setLayout(contentLayout);

        // Field help button
        fieldHelpButton.setBundleText(resourceBundle, "fieldHelpButton_Text");
        fieldHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showFieldHelp(e);
            }
        });
        typeLabel.setText("   ");

        //
        // Extras Tab
        //
        // collapser box - operates similarly to the header and footer
        collapserCheckBox.setTextFromBundle(resourceBundle, "collapserCheckBox_Text");
        collapserCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // The isCumulative flag is only set on collapser lines.
                getStartCollapsedCheckBox(ReportEditLineDlg.this).setEnabled(
                		getCollapserCheckBox(ReportEditLineDlg.this).isSelected());

                // The header / footer checkboxes are cleared by this one.
                if (getCollapserCheckBox(ReportEditLineDlg.this).isSelected()) {
                	getHeaderCheckBox(ReportEditLineDlg.this).setSelected(false);
                	getFooterCheckBox(ReportEditLineDlg.this).setSelected(false);
                }
            }
        });

        // start collapsed checkbox
        startCollapsedCheckBox.setTextFromBundle(resourceBundle, "Start_with_next_block_collapsed");

        // bind the checkbox text
        headerCheckBox.setTextFromBundle(resourceBundle, "headerCheckBox_Text");
        footerCheckBox.setTextFromBundle(resourceBundle, "footerCheckBox_Text");

        headerCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getHeaderCheckBox(ReportEditLineDlg.this).isSelected()) {
                    getCollapserCheckBox(ReportEditLineDlg.this).setSelected(false);
                    getFooterCheckBox(ReportEditLineDlg.this).setSelected(false);
                    getStartCollapsedCheckBox(ReportEditLineDlg.this).setEnabled(false);
                }
            }
        });

        footerCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getFooterCheckBox(ReportEditLineDlg.this).isSelected()) {
                    getCollapserCheckBox(ReportEditLineDlg.this).setSelected(false);
                    getHeaderCheckBox(ReportEditLineDlg.this).setSelected(false);
                    getStartCollapsedCheckBox(ReportEditLineDlg.this).setEnabled(false);
                }
            }
        });
        
        
        //
        // Finally! Build the dialog box....
        //
        buttonPanel.setLayout(buttonLayout);
        buttonLayout.setHgap(12);
        
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        // Apply appears only when a component exists; applyChanges only refreshes and sets undo
        // marks in that case.
        if (component != null)
            buttonPanel.add(applyButton, null);
        buttonPanel.add(helpButton, null);

        sourceScroll.getViewport().add(sourceList, null);
        destScroll.getViewport().add(destList, null);

        // The editors intial size....
        setSize(400, 400);

        /*
         *************************************************
         * Begin adding content to the dialog's content pane
         *************************************************
         */

        //
        // DATA tab contents
        //       
        // Field groups
        dataPanel.add(contextLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        dataPanel.add(typeLabel, new GridBagConstraints(1, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        dataPanel.add(sourceLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        dataPanel.add(sourceCombo, new GridBagConstraints(1, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // the source list gets all it available management attributes
        dataPanel.add(sourceScroll, new GridBagConstraints(0, 2, 2, 8, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 200, 0));
        dataPanel.add(addButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        dataPanel.add(removeButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dataPanel.add(listButton, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        dataPanel.add(minButton, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        dataPanel.add(maxButton, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        dataPanel.add(sumButton, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        dataPanel.add(avgButton, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        dataPanel.add(destScroll, new GridBagConstraints(3, 2, 1, 9, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 200, 0));
        dataPanel.add(upButton, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        dataPanel.add(downButton, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        dataPanel.add(editButton, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        dataPanel.add(fieldHelpButton, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
        dataPanel.add(spacerLabel, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));



        //
        // EXTRAS Tab Contents
        //
        // Block check boxes and radios
        blockPanel.add(pageBreakCheckBox, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 3, 5), 0, 0));        
        blockPanel.add(alwaysRadio, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 32, 3, 5), 0, 0));        
        blockPanel.add(formulaRadio, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 32, 3, 5), 0, 0));   
        blockPanel.add(formulaScroll, new GridBagConstraints(1, 2, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        formulaScroll.getViewport().add(formulaArea, null);
        blockPanel.add(formulaButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        blockPanel.add(avoidBreakCheckBox, new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 15, 3, 5), 0, 0));
        
        // Layout the Extras panel
        extrasPanel.add(headerCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 12, 0, 5), 0, 0));
        extrasPanel.add(footerCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 12, 0, 5), 0, 0));
        extrasPanel.add(collapserCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 12, 2, 5), 0, 0));
        extrasPanel.add(startCollapsedCheckBox, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 32, 5, 5), 0, 0));
        extrasPanel.add(blockPanel, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
        		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
       
        //
        // Add the components to the Tabbed Pane
        //
        tabbedPane.addTabFromBundle(dataPanel, resourceBundle, "DataTabName");
        tabbedPane.addTabFromBundle(formatPanel, resourceBundle, "FormattingTabName");
        tabbedPane.addTabFromBundle(extrasPanel, resourceBundle, "ExtrasTabName");

        // Finally....
        getContentPane().add(tabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
        		GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
        		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                onTabChanged(event);
            }
        });

        getFieldData();
    }

    /**
     * Add the selected fields in the source list to the current set of target
     * fields. If no fields are selected in the source list, this method has no
     * effect.<P>
     * @param opToApply - When specified, this function is applied to each
     * inserted field as it is inserted. If null, then nothing happens.
     */
    private void addSelectedFields(FieldDataOperator opToApply) {

        DefaultListModel list = (DefaultListModel) destList.getModel();
        Object[] fields = sourceList.getSelectedValues();

        if (fields.length <= 0) {
            return;
        }
        sourceList.clearSelection();

        // Simply insert the list of fields after the selected field, or
        // at the end of the list of no field is selected.
        int selectedIndex = list.size();
        int[] selectedIndices = destList.getSelectedIndices();
        if (selectedIndices.length == 1) {
            selectedIndex = selectedIndices[0] + 1;
        } 
        // Index of the last inserted cell, used for the selection below. For example, three fields
        // inserted at 4 give lastIndex 6.
        int lastIndex = selectedIndex + fields.length - 1;

        for (int i = 0; i < fields.length; i++) {
            // create the cell.
            Cell c = line.createCell(this, sandbox, fields[i], opToApply, masterReport, component);
            // If a cell cannot be created, the remaining fields are dropped. Cells already
            // inserted are kept, but the selection update below is skipped.
            if (c == null) {
                return;
            } else {
                c.specific = specificLoop;
            }
            list.insertElementAt(c, selectedIndex + i);
            
            // insert into destcells, if exists.
            // for label cells, add label, not the field!
            if (destCells != null) {
                Object field = fields[i];
                if (c.labelField != null) {
                    field = c.labelField;
                    c.labelField = null;
                } else if (c.field != null) {
                    field = c.field;
                }
                destCells.insertElementAt(new Cell(field.toString()), selectedIndex + i);
            }
        }
        destList.setSelectionInterval(selectedIndex, lastIndex);
        // Scroll to the last inserted cell first and then the first, so the start of the inserted
        // block ends up visible when it does not all fit.
        destList.ensureIndexIsVisible(lastIndex);
        destList.ensureIndexIsVisible(selectedIndex);
    }

    /**
     * Add the selected source fields without applying an operator.
     */
    public void addFields(ActionEvent e) {
        addSelectedFields((FieldDataOperator) null);
    }

    /**
     * Called when the source combo box has a new value selected.
     * @param e - the event representing this user action.
     */
    public void onSourceChanged(ActionEvent e) {
        // deselect all fields in destination list
        destList.clearSelection();
        sourceList.clearSelection();

        selectedField = null;
        fieldHelpButton.setEnabled(false);
        editButton.setEnabled(false);

        FLPWrapper wrapper = (FLPWrapper) sourceCombo.getSelectedItem();
        specificLoop = wrapper.specific;
        FieldListProvider provider = wrapper.provider;
        // Switching providers drops the special entries, so they are added again at the same fixed
        // slots that initComponents uses.
        fieldModel.setProvider(provider, masterReport.getSetCriteria(provider.getFieldDataProviderId()));
        fieldModel.setEntry(0, defaultTextField);

        formulaField = Cell.createExpressionField(sandbox, provider.getFieldDataProviderId(),
                resourceBundle.getString("DefaultFormulaText1"));       
        formulaField.setLabel("fldOther.dlgEditReportLine.tabData.Formula");
        fieldModel.setEntry(1, formulaField);
        ConstantField conditionalField = new ConstantField(-12,
                new FieldStringData(null, Report.strings.getString("Conditional_Cell")));
        conditionalField.setLabel("fldOther.dlgEditReportLine.tabData.Conditional");
        fieldModel.setEntry(2, conditionalField); 
        if (provider.getFieldDataProviderId() == this.line.getBlock().getLoopLevel()) {
            Field f = this.line.getBlock().getSourceField();
            if (f != null) {
                if (f.getFieldId() == -96) {
                     fieldModel.setEntry(3, f);
                }
            }
        }

        // update the list buttons
        updateButtonStates();
    }

    /** This method moves the source selection to the destination. */
    public void onSourceClicked(MouseEvent event) {
        if (event.getClickCount() > 1) {
            Field field = (Field) sourceList.getSelectedValue();
            // A double click while operators are required picks a default operator, except for the
            // block's source field or fields with provider id 0, which are added as is.
            // The decision uses the field selected in the source list.
            if (listEditable && (field != line.getBlock().getSourceField())
                    && (field.getProviderId() != 0)) {
                // apply a reasonable operator
                FieldDataOperator op = field.getDefaultOperator();
                // A field's own operator is kept unless it is one of the parent, blank or built-in
                // placeholders. In that case the operator is chosen from the data type code, and
                // unlisted types get Max if their data can be appended and List otherwise.
                if (op == null || op == FieldDataOperator.getParentOperator()
                        || op == FieldDataOperator.getBlankOperator() || op == FieldDataOperator.getBuiltInOperator()) {
                    FieldData fd = field.getDataCopy();
                    switch (fd.getTypeCode()) {
                    case 2:
                    case 12:
                    case 13:
                        op = FieldDataOperator.getListOperator();
                        break;
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                        op = FieldDataOperator.getSumOperator();
                        break;
                    case 4:
                    case 10:
                        op = FieldDataOperator.getMaxOperator();
                        break;
                    default:
                        if (fd.canAppend(sandbox, fd)) {
                            op = FieldDataOperator.getMaxOperator();
                        } else {
                            op = FieldDataOperator.getListOperator();
                        }
                        break;
                    }
                }
                addSelectedFields(op);
            } else {
                // no operator
                addSelectedFields((FieldDataOperator) null);
            }
        }
    }

    /**
     * This method enables the edit button when a destination cell is selected
     * and the field help button when the selected cell's field has help.
     * @param event
     */
    public void onDestSelectionChanged(ListSelectionEvent event) {
        // Enable and disable editbutton depending upon number of selected items
        Object obj = destList.getSelectedValue();
        // no selected fields
        editButton.setEnabled(obj != null);
        if (obj instanceof Cell) {
            selectedField = ((Cell) obj).getField();
        } else {
            selectedField = null;
        }

        HelpInfo fi = new HelpInfo(selectedField);
        fieldHelpButton.setEnabled(fi.hasToolTip());
    }

    /**
     * This method turns on and off enabling for the list buttons based on the
     * number and type of field selected.
     * @param e - the select event.
     */
    public void onSourceSelectionChanged(ListSelectionEvent e) {
        Object obj = sourceList.getSelectedValue();
        if (obj instanceof Field) {
            selectedField = (Field) obj;
        } else {
            selectedField = null;
        }
        HelpInfo fi = new HelpInfo(selectedField);
        fieldHelpButton.setEnabled(fi.hasToolTip());
        if (listEditable) {
            Object[] selectedVals = sourceList.getSelectedValues();
            // If only one field is selected and it needs no operator or is
            // the block's source field
            if (selectedVals.length == 1
                    && (selectedField == null || selectedField.getProviderId() <= 0 || selectedField == line.getBlock()
                            .getSourceField())) {
                // then enable the add button
                addButton.setEnabled(true);
                // disable all other field buttons
                minButton.setEnabled(false);
                maxButton.setEnabled(false);
                avgButton.setEnabled(false);
                sumButton.setEnabled(false);
                listButton.setEnabled(false);
            } else {
                // disable the add button
                addButton.setEnabled(false);
                listButton.setEnabled(true);
                boolean turnMinOn = true;
                boolean turnMaxOn = true;
                boolean turnSumOn = true;
                boolean turnAvgOn = true;

                for (int i = 0; i < selectedVals.length; ++i) {
                    // Every selected value is cast to Field here, so the source model must contain
                    // only Field entries.
                    Field f = (Field) selectedVals[i];
                    FieldData fd = f.getDataCopy();
                    turnMinOn = turnMinOn && fd.canAssign(sandbox, fd);
                    turnMaxOn = turnMaxOn && fd.canAppend(sandbox, fd);
                    turnSumOn = turnSumOn && fd.canIncrement(sandbox, fd);
                    turnAvgOn = turnAvgOn && fd.canOffsetByOne(sandbox, fd);
                }
                minButton.setEnabled(turnMinOn);
                // Max is enabled from the append check result.
                maxButton.setEnabled(turnMaxOn);
                sumButton.setEnabled(turnSumOn);
                avgButton.setEnabled(turnAvgOn);
            }
        }
        // end if(listEditable)
    }

    /** This event implements a double click in the destination field named, send it to the edit window. */
    public void onDestClicked(MouseEvent event) {
        if (event.getClickCount() > 1) {
            editSelectedCell(null);
        }
    }

    /**
     * Moves the selected fields up one position.
     * @param e
     */
    public void moveUp(ActionEvent e) {

        // get arrays of target and field selections
        DefaultListModel list = (DefaultListModel) destList.getModel();
        int[] selection = destList.getSelectedIndices();

        // exit early if no selection is made
        if (selection.length <= 0) {
            return;
        }
        for (int i = 0; i < selection.length; i++) {

            // skip fields that are already at the top
            if (selection[i] <= i) {
                // A field at index i can only move up if at least i selected fields sit above it;
                // since the selection is ascending, selection[i] <= i means it and all fields
                // before it are packed at the top. For example, with selection {0, 1, 4}, indices
                // 0 and 1 stay put and only 4 moves to 3.
                continue;
            }

            // remove it from the list
            int curIndex = selection[i];
            Object obj = list.getElementAt(curIndex);
            list.removeElementAt(curIndex);

            // and reinsert it at the new location
            int newIndex = curIndex - 1;
            list.insertElementAt(obj, newIndex);

            // also update the cell vector
            if (destCells != null) {
                // After the list move, the cell that was at curIndex in destCells is at newIndex +
                // 1; it is swapped in the same way so that destCells stays parallel to the
                // destination list index by index.
                Object cell = destCells.elementAt(newIndex + 1);
                destCells.remove(newIndex + 1);
                destCells.insertElementAt(cell, newIndex);
            }

            // and now update the selection array
            selection[i] = newIndex;
        }

        // and select the item that was just moved
        destList.setSelectedIndices(selection);
        destList.ensureIndexIsVisible(selection[0]);
    }

    /**
     * Moves the selected fields down one position.
     * @param e
     */
    public void moveDown(ActionEvent e) {
        // get arrays of target and field selections
        DefaultListModel list = (DefaultListModel) destList.getModel();
        int[] selection = destList.getSelectedIndices();

        // exit early if no selection is made
        if (selection.length <= 0) {
            return;
        }

        // move each field down one and select the moved field
        for (int i = selection.length - 1; i >= 0; i--) {
            // skip fields that are already at the bottom
            int curIndex = selection[i];
            // Mirror of the moveUp rule: the field at i stays put when it and every later selected
            // field are packed at the bottom. With 6 items and selection {2, 4, 5}, the limit for
            // i=2 is 6-3+2=5 and for i=1 it is 4, so 5 and 4 stay and only 2 moves to 3.
            if (selection[i] >= (list.size() - selection.length + i)) {
                continue;
            }

            // remove it from the list
            Object obj = list.getElementAt(curIndex);

            list.removeElementAt(curIndex);
            int newIndex = curIndex + 1;

            list.insertElementAt(obj, newIndex);
            destList.setSelectedIndex(newIndex);
            
            // also update the cell vector
            if (destCells != null) {
                // destCells is kept parallel to the destination list, so the same element moves
                // from newIndex - 1 to newIndex here.
                Object cell = destCells.elementAt(newIndex - 1);
                destCells.remove(newIndex - 1);
                destCells.insertElementAt(cell, newIndex);
            }

            // and now update the selection array
            selection[i] = newIndex;
        }

        // and select the item that was just moved
        destList.setSelectedIndices(selection);
        destList.ensureIndexIsVisible(selection[selection.length - 1]);

    }
    /**
     * Apply the edited settings to the line.
     */
    public void applyChanges(ActionEvent event) {
        inputError = false;
        // Without a component there is no undo manager, and every undo call below is skipped.
        ExtUndoManager undoMgr = component != null ? component.getReport().getUndoManager() : null;
        if (undoMgr != null) {
            undoMgr.startUndo("Edit_Report_Line");
        }

        //Make sure line in undo manager
        line.recordLineEdit();
        // This is the real previous line, whose cells are replaced by the edited destCells copy.
        Line changedLine = line.getPreviousLine();

        DefaultListModel list = (DefaultListModel) destList.getModel();
        Vector vector = new Vector(list.size());

        for (int i = 0; i < list.size(); i++) {
            vector.addElement(list.elementAt(i));
        }
        // replace the line's cells with the destination list
        line.setCells(vector);
        
        // now, patch up the changed cells if any
        if (changedLine != null && destCells != null) {
            changedLine.recordLineEdit();
            // destCells was edited in step with the destination list, so it is written back to the
            // real previous line.
            changedLine.setCells(destCells);
        }

        // Mark this line as a collapser if checked
        if (getCollapserCheckBox(ReportEditLineDlg.this).isSelected()) {

            Line.setExpandedOf(line, true);
            line.setCumulative(getStartCollapsedCheckBox(ReportEditLineDlg.this).isSelected());
            line.clearHeader();
            line.clearFooter();
        } else {
            Line.setExpandedOf(line, false);
            if (getHeaderCheckBox(ReportEditLineDlg.this).isSelected()) {
                line.setHeaderSpan(-1);
            } else {
                line.clearHeader();
            }
            if (getFooterCheckBox(ReportEditLineDlg.this).isSelected()) {
                line.setFooterSpan(-1);
            } else {
                line.clearFooter();
            }
        }

        // set line properties for page break
        if (pageBreakCheckBox.isSelected()) {
            line.pageBreak = true;
        	if (formulaRadio.isSelected()) {
            	// The filter object is a copy of conditionField, so later edits in this dialog do
            	// not change the line's filter.
            	ExpressionField filter = FieldBooleanData.createFilter(sandbox, conditionProvider);
            	filter.copyFrom(conditionField);
            	line.pageBreakFilter = filter;
        	} else {
        		line.pageBreakFilter = null;
        	}
        	// The avoid checkbox is shown inverted from pageBreakFilterEnabled, matching how it is
        	// loaded.
        	line.pageBreakFilterEnabled = !avoidBreakCheckBox.isSelected();
        } else {
            line.pageBreak = false;
            line.pageBreakFilter = null;
            line.pageBreakFilterEnabled = false;
        }
        
        line.formatInfo = (LineFormatInfo)formatPanel.getFormat();

        // Nothing in this method sets inputError, so this branch runs only if another handler set
        // it during the apply. The undo block is then rolled back and the dialog stays open.
        if (inputError) {
            if (undoMgr != null) {
                undoMgr.undoUndo();
            }
            MessageDialog.showNotice(resourceBundle, "BadInputMessage");
        } else {
            accepted = true;
            if ((event.getSource() == applyButton) && (component != null)) {
                // repaint the modified line
                component.refresh();
            }
        }
        // end the undo block
        if (undoMgr != null) {
            undoMgr.endUndo();
            // Only Apply adds a mark, because OK closes the dialog straight away.
            if (!inputError && (event.getSource() == applyButton)) {
                undoMgr.addMarkUndo(101);
            }
        }
    }

    /**
     * Apply the changes and close the dialog unless there were input errors.
     */
    public void okPressed(ActionEvent event) {
        applyChanges(event);

        // if there are input errors, stay in the dialog so the user may fix it
        if (!inputError) {
            dispose();
        }
    }

    /**
     * Discard any changes called when cancel button is pressed.
     */
    public void cancelPressed(ActionEvent e) {
        dispose();
    }

    /**
     * Display help. We DO NOT exit the editor.
     */
    public void helpPressed(ActionEvent event) {
        showHelp();
    }

    /**
     * Apply the list operator to the selected source fields and move them
     * into the target list.
     */
    public void applyListOperator(ActionEvent e) {
        addSelectedFields(FieldDataOperator.getListOperator());
    }

    /**
     * Apply the min operator to the selected source fields.
     */
    public void applyMinOperator(ActionEvent e) {
        addSelectedFields(FieldDataOperator.getMinOperator());
    }

    /**
     * Apply the max operator the the selected source fields.
     */
    public void applyMaxOperator(ActionEvent e) {
        addSelectedFields(FieldDataOperator.getMaxOperator());
    }

    /**
     * Apply the sum operator to the selected source fields.
     */
    public void applySumOperator(ActionEvent e) {
        addSelectedFields(FieldDataOperator.getSumOperator());
    }

    /**
     * Apply the average operator to the selected source fields.
     */
    public void applyAvgOperator(ActionEvent e) {
        addSelectedFields(FieldDataOperator.getAvgOperator());
    }

    /**
     * Edit the currently selected cell. This a single cell from the target
     * field list. 
     */
    public void editSelectedCell(ActionEvent e) {

        // make sure there is a selected cell
        int index = destList.getSelectedIndex();
        if (index >= 0) {
            // call editCell with correct FieldData
            Cell origCell = null;
            if (destCells != null) {
                // destCells mirrors the destination list by position, so the same index gives the
                // matching previous line cell.
                origCell = (Cell) destCells.get(index);
            }
            ((Cell) destList.getSelectedValue()).editCell(this, sandbox, line, origCell, component);
        }
    }

    /** This method brings up field help for the selected field. */
    public void showFieldHelp(ActionEvent e) {
        HelpInfo fi = new HelpInfo(selectedField);
        // With nothing selected there is no field help to show.
        if (selectedField == null) {
            return;
        }
        new TooltipDlg(selectedField.getName(), fi.getToolTip()).show();
    }

    /**
     * This enables various keypresses that relate to fields: delete removes
     * the selected fields from the target list, enter edits the selected cell
     * and F1 shows field help.
     * @param event - the original keypress event.
     */
    public void onDestKeyPressed(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.VK_DELETE:
            removeSelectedFields((ActionEvent) null);
            break;
        case KeyEvent.VK_ENTER:
            editSelectedCell((ActionEvent) null);
            break;
        case KeyEvent.VK_F1:
            showFieldHelp((ActionEvent) null);
            break;
        default:
            break;
        }
    }

    /**
     * Remove the current set of selected fields from the target field list.
     */
    public void removeSelectedFields(ActionEvent e) {
        DefaultListModel list = (DefaultListModel) destList.getModel();
        int[] selections = destList.getSelectedIndices();
        int index = -1;

        // exit early if no selection is made
        if (selections.length <= 0) {
            return;
        }

        // remove the selected fields, last first
        for (int i = selections.length - 1; i >= 0; i--) {
            index = selections[i];
            list.removeElementAt(index);
            if (destCells != null) {
                destCells.removeElementAt(index);
            }
        }

        // Select the field now at the first removed position, or the last field.
        if (index < list.size()) {
            destList.setSelectedIndex(index);
        } else if (list.size() > 0) {
            destList.setSelectedIndex(list.size() - 1);
        }
    }

    /** This method coordinates looking at the tab panels and setting up the help tab. */
    public void onTabChanged(ChangeEvent e) {
        getFieldData();
    }

    /**
     * This method controls the location of help.
     */
    public void getFieldData() {
        setHelpPage("dlgEditReportLine");
    }

    /**
     * Static accessors for the Extras checkboxes, used by the listeners and by applyChanges.
     */
    public static ExtJCheckBox getCollapserCheckBox(ReportEditLineDlg dlg) {
        return dlg.collapserCheckBox;
    }

    public static ExtJCheckBox getStartCollapsedCheckBox(ReportEditLineDlg dlg) {
        return dlg.startCollapsedCheckBox;
    }

    public static ExtJCheckBox getHeaderCheckBox(ReportEditLineDlg dlg) {
        return dlg.headerCheckBox;
    }

    public static ExtJCheckBox getFooterCheckBox(ReportEditLineDlg dlg) {
        return dlg.footerCheckBox;
    }

    //
    // Temp classes used as combo box items.
    //
    static class FLPWrapper {
        public FieldListProvider provider;
        public boolean specific;
        
        public FLPWrapper(FieldListProvider provider, boolean specific) {
            this.provider = provider;
            this.specific = specific;
        }

        public String toString() {
            if (specific) {
                return MessageFormat.format(resourceBundle.getString("SpecificLoopName"), new Object[] { provider });
            }
            return provider.toString();
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            // A wrapper also matches a bare provider. Comparing in the other direction,
            // provider.equals(wrapper), follows the provider's own equals.
            if (o instanceof FieldListProvider) {
                return (provider.equals(o));
            }
            if (o instanceof FLPWrapper) {
                FLPWrapper wrapper = (FLPWrapper) o;
                // The specific flag is compared so that a specific loop entry never matches the
                // plain entry for the same provider.
                return (provider.equals(wrapper.provider) && (wrapper.specific == specific));
            }
            return false;
        }
    }

    //
    // Temp line, used to copy the source line so that its cell list does
    // not get changed.
    //
    class TempLine extends Line {
        public Line parentLine2;

        public TempLine(Line r) {
            super(r);
            this.parentLine2 = r.getPreviousLine();

            // Copy the previous line so that its cells don't get changed.
            if (parentLine2 != null) {
                // The previous line is copied so that edits to destCells never touch it until they
                // are applied.
                parentLine2 = new Line(parentLine2);
            }
            // The block is shared with the source line, so block queries such as the provider type
            // still work on the copy.
            block = r.block;
        }

        /**
         * Returns the copied previous line rather than the real one.
         */
        public Line getPreviousLine() {
            return parentLine2;
        }
    }

}
