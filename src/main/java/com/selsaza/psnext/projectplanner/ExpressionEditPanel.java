/*
 * Swing panel for editing a formula expression. A text area sits in the top half of a vertical
 * split, and the bottom half holds a field tree whose selection drives a filtered field list, a
 * help pane and field buttons. A row of operator buttons sits below the split. Every button and
 * field double click funnels into insertText, which replaces the current selection in the formula
 * area and returns focus to it. The Test button and validateFormula parse a clone of the
 * ExpressionField first and check its type against the FieldData given to the constructor; only
 * validateFormula then parses into the real field. The nested AutoComplete opens a filtered name
 * list on Ctrl+Space after a dot, and the nested FieldTree loads a node's children only when the
 * node is first expanded.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.ExpressionField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSetList;
import com.selsaza.psnext.fieldengine.ReferenceInterface;
import com.selsaza.psnext.framework.PopupMenuTextArea;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.help.PopupHelpEditListener;
import com.selsaza.psnext.help.ToolTipProvider;
import com.selsaza.psnext.setup.FieldDefinitionGrid;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJSplitPane;
import com.selsaza.psnext.util.ExtJTitledPanel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ToolTipPane;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.JWindow;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/***********************************************************************/
/*   ExpressionEditPanel - top level panel for editing a formula       */
/***********************************************************************/
public class ExpressionEditPanel extends JPanel implements ActionListener {

    /**
     * Shared bundle for button captions, titles, tooltips and message texts; the nested operator
     * buttons, the filter callback and the double-click handler read it directly.
     */
    public static ResourceBundle resources = ExtResourceBundle
        .forBaseName("projectplanner.ExpressionEditPanel");

    // properties
    private Sandbox sandbox;
    /**
     * Passed with the sandbox to every tryParse call, and the source of the fields shown in the
     * tree and the unfiltered list.
     */
    private FieldListProvider fieldListProvider;
    /**
     * The field being edited. It is parsed only after a clone has parsed and type-checked, so a
     * failing edit leaves it unchanged.
     */
    private ExpressionField formulaField;
    /**
     * When true, validateFormula accepts a blank text by clearing the field instead of parsing it;
     * set through setEditMode.
     */
    public boolean required;

    /**
     * Criteria chosen from the filter popup, or null for no filtering. FieldSelectionPanel reads
     * it on every list reload, and the filter callback compares the old and new references to
     * detect a change.
     */
    public Criteria filter = null;
    // widgets
    public PopupMenuTextArea formulaArea;

    /**
     * Colour captured by disableControls before the area is greyed, so enableControls can restore
     * it; null until the first disable of an editable area.
     */
    public Color savedForeground = null;

    private ExtJTitledPanel insertBox = new ExtJTitledPanel();
    /**
     * Built in the constructor before initComponents, which lays the buttons out left to right in
     * array order.
     */
    public ExtJButton[] operatorButtons;

    public ExtJButton functionsButton = new ExtJButton();
    private ExtGridBagLayout insertLayout = new ExtGridBagLayout();
    /**
     * The top pane holds the formula area and Test button, the bottom pane the field selection,
     * side buttons and help.
     */
    public ExtJSplitPane splitPane = new ExtJSplitPane(JSplitPane.VERTICAL_SPLIT, true);
    private ExtJTitledPanel fieldsPanel = new ExtJTitledPanel();

    /**
     * Created in the constructor; its own constructor reads sandbox, fieldListProvider and filter
     * from this instance, so those must already be set.
     */
    public FieldSelectionPanel fieldSelection;

    public ExtJButton minButton = new ExtJButton();
    private ExtGridBagLayout sideButtonsLayout = new ExtGridBagLayout();
    private ExtGridBagLayout fieldsLayout = new ExtGridBagLayout();
    public ExtJButton useButton = new ExtJButton();
    private JPanel sideButtonsPanel = new JPanel();
    private ExtJButton filterButton = new ExtJButton();
    public ExtJButton maxButton = new ExtJButton();
    public ExtJButton listButton = new ExtJButton();
    public ExtJButton sumButton = new ExtJButton();

    private JPanel testPanel = new JPanel();
    private JScrollPane formulaScrollPane;
    private ExtJButton testButton = new ExtJButton();
    private ExtGridBagLayout testLayout = new ExtGridBagLayout();
    /**
     * The type the edited expression must match; when it is null, isTypeCompatible accepts any
     * result.
     */
    private FieldData fieldData;
    /**
     * Switches isTypeCompatible from FieldData.isCompatibleWith to a strict comparison of type
     * codes.
     */
    public boolean listMode;
    
    private JPanel helpPanel = new JPanel();
    private ExtJLabel descriptionLabel = new ExtJLabel();
    /**
     * Shows the tooltip text of the field selected in the list; setHelpText keeps it from being
     * left empty.
     */
    private ToolTipPane helpPane = new ToolTipPane();

    /***********************************************************************/
    /*   Constructor                                                       */
    /***********************************************************************/
    public ExpressionEditPanel(Sandbox sandbox, FieldListProvider fieldListProvider,
        ExpressionField formulaField, FieldData fieldData) {
        // These assignments must precede the creation of FieldSelectionPanel below, whose tree and
        // list are built from sandbox and fieldListProvider.
        this.sandbox = sandbox;
        this.fieldListProvider = fieldListProvider;
        this.formulaField = formulaField;
        this.fieldData = fieldData;
        required = false;
        listMode = false;
        
        // The array order fixes the left-to-right order of the buttons in the insert box and the
        // order disableControls and enableControls walk through.
        operatorButtons = new ExtJButton[] { new PlusButton(),
                                             new MinusButton(),
                                             new MultiplyButton(),
                                             new DivideButton(),
                                             new InButton(),
                                             new ContainsButton(),
                                             new IfButton(),
                                             new EqualsButton(),
                                             new NotEqualsButton() };

        // The text area and the selection panel must exist before initComponents, which configures
        // them and adds them to containers.
        formulaArea = new AlwaysHighlightTextArea();
        formulaScrollPane = new JScrollPane(formulaArea);
        fieldSelection = new FieldSelectionPanel();

        initComponents();

        formulaArea.setLineWrap(true);
        formulaArea.setWrapStyleWord(true);

        // Loads the current expression text. The sandbox must be a FieldSandbox, or the cast
        // throws.
        formulaArea.setText(formulaField.getExpressionText((FieldSandbox)sandbox));
        // Default help ids; applyHelpIds uses only the expression id, as the text area's menu
        // name.
        applyHelpIds(new HelpIds());

        // Starts in the non-aggregate state with only Use shown. The list selection listener later
        // swaps in Sum, List, Min and Max when the tree path is aggregate.
        useButton.setVisible(true);
        sumButton.setVisible(false);
        listButton.setVisible(false);
        minButton.setVisible(false);
        maxButton.setVisible(false);

        // Filter, Test and Functions share this panel's actionPerformed, which tells them apart by
        // event source; the five field buttons share one FieldButtonListener.
        filterButton.addActionListener(this);

        FieldButtonListener fbl = new FieldButtonListener();
        useButton.addActionListener(fbl);
        sumButton.addActionListener(fbl);
        listButton.addActionListener(fbl);
        minButton.addActionListener(fbl);
        maxButton.addActionListener(fbl);

        testButton.addActionListener(this);

        functionsButton.addActionListener(this);

    } /***********************************************************************/
    /*   insertText                                                        */
    /***********************************************************************/
    /** Insert the text at the current position of the formula and refocus  */
    /**
     * Insert Text
     */
    public void insertText(String text) {
        // With no selection this inserts at the caret. With a selection, the highlighted part of
        // the formula is overwritten. Focus goes back to the area so typing can continue.
        formulaArea.replaceSelection(text);
        formulaArea.requestFocus();

    }

    /***********************************************************************/
    /* applyHelpIds */
    /***********************************************************************/
    public void applyHelpIds(HelpIds helpIds) {
        // A null argument leaves the current menu name unchanged.
        if (helpIds != null) {
            formulaArea.setMenuName(helpIds.expressionHelpId);
        }
    }

    /***********************************************************************/
    /*   initComponents                                                    */
    /***********************************************************************/
    /** Initialized screen components.  */
    /**
     * Initialize Components
     */
    public void initComponents() {
        // Component names give the area and buttons identifiers that do not depend on their
        // translated captions.
        formulaArea.setName("tfTheFormula");
        testButton.setName("bTest");

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(6, 6, 6, 6));

        // The GridBagConstraints used by the add calls at the end of this method require this
        // layout in place of the BorderLayout set above.
        setLayout(new ExtGridBagLayout());

        // insertBox
        insertBox.setTitleFromBundle(resources, "InsertBox");
        insertBox.setLayout(insertLayout);

        // functionsButton
        functionsButton.setBundleText(resources, "FunctionsBtn");

        // useButton
        useButton.setBundleText(resources, "UseBtn");
        useButton.setName("bUse");

        // sumButton
        sumButton.setBundleText(resources, "SumBtn");
        sumButton.setName("bSum");

        // listButton
        listButton.setBundleText(resources, "ListBtn");
        listButton.setName("bList");

        // minButton
        minButton.setBundleText(resources, "MinBtn");
        minButton.setName("bMin");

        // maxButton
        maxButton.setBundleText(resources, "MaxBtn");
        maxButton.setName("bMax");

        sideButtonsPanel.setLayout(sideButtonsLayout);

        // formulaArea and Pane
        formulaArea.setLineWrap(true);
        // Five rows set the area's preferred height; the scroll pane's minimum keeps at least 80
        // pixels when the split divider is dragged upward.
        formulaArea.setRows(5);
        formulaArea.setWrapStyleWord(true);
        formulaScrollPane.setMinimumSize(new Dimension(24, 80));

        // testButton
        testButton.setBundleText(resources, "testBtn");

        // panel for the top half of the split pane
        testPanel.setLayout(testLayout);

        // add components to panels

        // insertBox
        for (int i = 0; i < operatorButtons.length; i++) {
            // Column i of row 0, each with weightx 1.0, so spare width is shared evenly among the
            // operator buttons.
            insertBox.add( operatorButtons[i],
                new GridBagConstraints(i, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(4, 4, 4, 4), 0, 0));
        }        
        
        // Placed in the column after the last operator button, with no weight and a left inset of
        // 20 to set it apart from the operators.
        insertBox.add( functionsButton,
            new GridBagConstraints(operatorButtons.length, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(4, 20, 4, 4), 0, 0));

        // field selection panel
        fieldsPanel.setLayout(fieldsLayout);
        fieldsPanel.setTitleFromBundle(resources, "FieldsTitle1"); // the [Fields] title

        // field help box
        descriptionLabel.setBundleText(resources, "Field_description");
        // Three blank HTML lines give the help pane some height before any field is selected.
        helpPane.setText("<HTML><br><br><br></HTML>");
        helpPanel.setLayout(new ExtGridBagLayout());
        JScrollPane scrollPane = new JScrollPane(helpPane);
        // With no horizontal bar, long help text wraps. Keeping the vertical bar always visible
        // keeps the width constant as the text length changes.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        helpPanel.add( descriptionLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 2, 0, 0), 0, 0));
        helpPanel.add( scrollPane,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // field filter button
        filterButton.setMargin(new Insets(2, 2, 2, 2));
        // The caption key is empty, so the button shows only filterIcon and the tooltip; the
        // filter callback later swaps both.
        ExtAction action = new ExtAction(resources, "", "Set_filter_for_the_field_list", 
                        FieldSetList.filterIcon);
        action.setPrimaryText("tbactionFieldFilterDialog");
        filterButton.installAction(action);
        fieldsPanel.add(filterButton,
            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // The field selection spans columns 0 to 2 of row 1 and the help panel the same columns of
        // row 2, both with weighty 0.5, so extra height is split equally; the side buttons take
        // column 3 across both rows.
        fieldsPanel.add(fieldSelection,
            new GridBagConstraints(0, 1,
                3, 1, 1.0, 0.5, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(6, 0, 0, 6), 0, 0));

        // side buttons panel
        fieldsPanel.add(sideButtonsPanel,
            new GridBagConstraints(3, 1, 1, 2, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.NONE,
                new Insets(3, 0, 3, 0), 0, 0));

        fieldsPanel.add(helpPanel,
            new GridBagConstraints(0, 2, 3, 1, 1.0, 0.5,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(6, 0, 3, 6), 0, 0));

        // Rows 1 to 5 stack Use, Sum, List, Min and Max. GridBagLayout gives no space to invisible
        // components, so the hidden group leaves no gaps.
        sideButtonsPanel.add(useButton,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        sideButtonsPanel.add(sumButton,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        sideButtonsPanel.add(listButton,
            new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        sideButtonsPanel.add(minButton,
            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        sideButtonsPanel.add(maxButton,
            new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));

        // testPanel
        testPanel.add(formulaScrollPane,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(6, 6, 6, 6), 0, 0));
        // The Test button sits to the right of the formula, anchored top-left and never stretched.
        testPanel.add(testButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));

        // finally : add all these container to the main container
        splitPane.add(testPanel, JSplitPane.TOP);
        splitPane.add(fieldsPanel, JSplitPane.BOTTOM);

        // The split pane fills row 0 across two columns and takes all the weight. The insert box
        // in row 3 has no vertical weight, so it keeps its preferred height at the bottom.
        add(splitPane,
            new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        add(insertBox,
            new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }


    /**
     * Only sets the flag read by validateFormula.
     */
    public void setEditMode(boolean isRequired) {
        required = isRequired;
    }


    public String getFormulaText() {
        return formulaArea.getText();
    }


    /**
     * Replaces the visible text only; formulaField is not parsed until validateFormula runs.
     */
    public void setFormulaText(String text) {
        formulaArea.setText(text);
    }


    /**
     * Blanks only the visible text. formulaField keeps its parsed expression, which
     * reloadAndEnable reads back.
     */
    public void clearAndDisable() {
        disableControls();
        formulaArea.setText("");
        fieldSelection.setEnabled(false);
    }

    public void reloadAndEnable() {
        enableControls();
        // Reloads from formulaField, so edits made before clearAndDisable that were never
        // validated are lost.
        formulaArea.setText(formulaField.getExpressionText((FieldSandbox)sandbox));
        fieldSelection.setEnabled(true);
    }

    /**
     * Fires only on double clicks while the formula area is disabled. The list's own double-click
     * handler in FieldSelectionPanel acts only while the area is enabled, so the two never both
     * act on one click. The event source is the selected Field; nothing fires when no field is
     * selected.
     */
    public void addFieldDoubleClickListener(final ActionListener listener) {
        fieldSelection.fieldList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() > 1 && !formulaArea.isEnabled()) {
                    // configureSplitter returns the list's selected field, or null.
                    Field field = fieldSelection.configureSplitter();
                    if ( field != null) {
                        ActionEvent action = new ActionEvent(field, 0, "");
                        listener.actionPerformed(action);
                    }
                }
            }
        });
    }

    /**
     * Disables every button in this panel except the filter button, and makes the area read-only
     * as well as disabled.
     */
    public void disableControls() {
        for (int i = 0; i < operatorButtons.length; i++) {
            operatorButtons[i].setEnabled( false);            
        }
        functionsButton.setEnabled( false);
        listButton.setEnabled( false);
        maxButton.setEnabled( false);
        minButton.setEnabled( false);
        sumButton.setEnabled( false);
        testButton.setEnabled( false);
        useButton.setEnabled( false);
        // disable formulaArea
        if ( (savedForeground == null) && formulaArea.isEditable()) {
            savedForeground = formulaArea.getForeground();
        }
        formulaArea.setEditable( false);
        formulaArea.setEnabled( false);
        formulaArea.setForeground( formulaArea.getDisabledTextColor());
    }


    public void enableControls() {
        for (int i = 0; i < operatorButtons.length; i++) {
            operatorButtons[i].setEnabled( true);
            
        }
        functionsButton.setEnabled( true);
        listButton.setEnabled( true);
        maxButton.setEnabled( true);
        minButton.setEnabled( true);
        sumButton.setEnabled( true);
        testButton.setEnabled( true);
        useButton.setEnabled( true);
        // Enables the area as well, which disableControls turns off along with making it
        // read-only.
        formulaArea.setEnabled( true);
        formulaArea.setEditable( true);
        // If disableControls never saved a colour, the current foreground stays.
        if (savedForeground != null) {
            formulaArea.setForeground( savedForeground);
        }
    }


    /**
     * Blank text (whitespace only) with required set clears the field and returns true; blank text
     * without required is parsed like any other text. Otherwise the text goes into a clone
     * carrying the original's id, so a failed parse or type mismatch leaves formulaField
     * untouched. Only after both checks pass is the same text parsed into the real field. A type
     * mismatch shows an error dialog and returns false; a parse failure returns false with no
     * dialog from this method.
     */
    public boolean validateFormula() {
        if (formulaArea.getText().trim().length() == 0 && required) {
            formulaField.clearFields();
            return true;
        } 
        // Create a copy of formula field:
        ExpressionField tmpField = (ExpressionField)formulaField.clone();

        // Give the copy the id of the original field
        tmpField.setFieldId(formulaField.getFieldId());
        
        // Parse the temporary field
        if (tmpField.tryParse(sandbox, fieldListProvider, formulaArea.getText())) {
            
            // Checks the clone's parsed data type against fieldData before anything is written to
            // formulaField.
            if (isTypeCompatible(tmpField.getFieldData())) {
                // Parse into the real field
                boolean success = formulaField.tryParse(sandbox, fieldListProvider,
                    formulaArea.getText());
                // The same text has just parsed on the clone, so this is expected to succeed; the
                // assertion reports otherwise, and the result is returned either way.
                Verify.assertTrue(success, "Successfully parsed in to \"temp\" "
                    + "field, but failed going to real field");
                return success;

            } else {
                // BadTypeMsg receives the expected type's text first and the parsed type's text
                // second.
                Object[] args = new Object[] {
                    fieldData.getText(), tmpField.getFieldData().getText()
                };
                MessageDialog.showError(resources, "BadTypeMsg", args);
                return false;
            }

        }
        return false;

    }


    /**
     * Null fieldData accepts any result. Outside list mode the check is delegated to
     * isCompatibleWith. In list mode the type codes must be equal, except that when the original
     * code is 12 the result must also be 12, and then the item type codes of the two FieldListData
     * values are compared. Example: original 12 with item code 3 against a result of 12 with item
     * code 3 gives true; a result of code 3 gives false.
     */
    public boolean isTypeCompatible(FieldData tmp) {

        if (fieldData != null) {
            
            if ( listMode) {
                int originalType = fieldData.getTypeCode();
                int tmpType = tmp.getTypeCode();
                
                // list data: compare the types of the list items
                if ( originalType == 12){
                    if ( tmpType != 12){
                        return false;
                    }
                    // The casts rely on both values being FieldListData once both type codes are
                    // 12.
                    originalType = ((FieldListData)fieldData).getItemData().getTypeCode();
                    tmpType = ((FieldListData)tmp).getItemData().getTypeCode();
                }
                
                return originalType == tmpType;
            }
            return fieldData.isCompatibleWith(tmp);
        }
        return true;
    }

    /**
     * Dispatches by event source among the filter, Test and Functions buttons; any other source
     * does nothing.
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == filterButton) {
            // Callback passed to the field-set popup: a Criteria source becomes the new filter,
            // and any other source clears it.
            ActionListener listener =  new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    Object source = evt.getSource();
                    Criteria oldFilter = filter;
                    if (source instanceof Criteria) {
                        filter = (Criteria) source;
                        if ( oldFilter == null) {
                            // The icon changes only on a transition between no filter and some
                            // filter; replacing one filter with another keeps filterOnIcon.
                            filterButton.setIcon( FieldSetList.filterOnIcon);
                        }
                    }
                    else {
                        filter = null;
                        if ( oldFilter != null) {
                            filterButton.setIcon( FieldSetList.filterIcon);
                        }
                    }
                    // Compares references, so choosing the same Criteria object again or clearing
                    // an already empty filter skips the tooltip update and the list reload.
                    if ( oldFilter != filter) {
                        if ( filter != null) {
                            filterButton.setToolTipText(resources.getString("Filtering_by") 
                            + filter.toString() );
                        } 
                        else {
                            filterButton.setToolTipText(resources.getString("Set_filter_for_the_field_list") );
                        }                        
                        // Reloads the list from its current source with the new criteria; the tree
                        // selection is kept.
                        fieldSelection.setFilter( filter);
                    }
                }
            };   
            // The current filter is passed along with the callback; the user's choice arrives
            // later through the callback above.
            sandbox.getFieldSetList().showPopupMenu( filterButton, listener, filter, 0);
        } else if (e.getSource() == testButton) {
            // Create a copy of formula field:
            ExpressionField tmpField = (ExpressionField)formulaField.clone();

            // Give the copy the id of the original field
            tmpField.setFieldId(formulaField.getFieldId());
            
            // Same clone, parse and type-check sequence as validateFormula, but formulaField is
            // never modified, so Test has no effect on the edited field.
            if (tmpField.tryParse(sandbox, fieldListProvider, formulaArea.getText())) {
                if (isTypeCompatible(tmpField.getFieldData())) {
                    // The sample comes from the parsed clone's data copy. A nonzero range kind
                    // wraps it in the distribution name: sample 12 with name D shows D(12).
                    String sample = tmpField.getDataCopy().getText();                    
                    if (tmpField.getRangeKind() != 0) {
                        sample = FieldDefinitionGrid.getFieldDistributionName( tmpField) + "(" + sample + ")";
                    }
                    MessageDialog.showInformation(resources.getString("NoErrorDataTypeMsg") + sample,
                        "dlgNoErrors");
                } else {
                    Object[] args = new Object[] {
                        fieldData.getText(), tmpField.getFieldData().getText()
                    };
                    // Unlike validateFormula, this uses the dialog variant that takes a dialog id.
                    MessageDialog.showErrorDialog( resources, "BadTypeMsg", args, 
                                     "dlgBadType");
                }
            } 
        }
        else if (e.getSource() == functionsButton) {
            // The window ancestor must be a JDialog, or the cast throws. selectedFunction is read
            // right after show returns, and it is null when nothing was chosen.
            FunctionChoiceDialog fcd = new FunctionChoiceDialog((JDialog) 
                SwingUtilities.getWindowAncestor(this));
            
            fcd.show();
            if ( fcd.selectedFunction != null) {
                // Non-constant functions are inserted as a bare name padded with spaces, like an
                // operator.
                if ( !fcd.selectedFunction.isConstant()) {
                    insertText(" " + fcd.selectedFunction.getDisplayName() + " ");
                } else {
                    // Builds the name, "(", one comma operator per operator code minus one, and
                    // ")". The caret lands just after "(" when commas were added, and just after
                    // ")" otherwise. Example: name ABS at selection start 10 gives pos 14;
                    // operator code 1 gives count 0 and pos 15, past ")"; operator code 3 adds two
                    // commas and leaves pos 14, inside the parentheses.
                    String str = fcd.selectedFunction.getDisplayName() + "(";
                    int pos = formulaArea.getSelectionStart() + str.length();
                    int count = fcd.selectedFunction.getOperatorCode() - 1;
                    if ( count <= 0) {
                        ++pos;
                    } else {
                        while ( count-- > 0) {
                            str += FieldDataOperator.commaOperator.getDisplayName();
                        }
                    }
                    insertText(str + ")");
                    // pos was computed from the selection start before insertion, which is where
                    // the inserted text begins.
                    formulaArea.setCaretPosition( pos);
                }
                formulaArea.requestFocus();
            }
        }
    }

    // ======================================================================
    //   InsertButton
    // ======================================================================
    abstract class OperatorButton extends ExtJButton implements ActionListener {
        /**
         * Caption comes from the bundle key; each subclass listens to itself and inserts text at
         * the caret through insertText.
         */
        public OperatorButton(ResourceBundle bundle, String key) {
            super(bundle, key);
            setMargin(new Insets(2, 3, 2, 3));
            addActionListener(this);
        }
    }

    /**
     * Text area that keeps its selection visible and carries an AutoComplete that is active only
     * while the area is displayable.
     */
    class AlwaysHighlightTextArea extends PopupMenuTextArea {
        public AutoComplete autoComplete;
        
        public AlwaysHighlightTextArea() {
            // Created eagerly, but it registers listeners only in addNotify, because install needs
            // the enclosing Window.
            autoComplete = new AutoComplete( ExpressionEditPanel.this.sandbox, this); 
        }
        
        public void addNotify() {
            super.addNotify();
            // Runs after super.addNotify, once the area has a window ancestor.
            autoComplete.install();
        }
        
        public void removeNotify() {
            super.removeNotify();
            // Removes the global mouse listener and the window listener so they do not outlive the
            // area's display.
            autoComplete.uninstall();
        }

        public void paint(Graphics g) {
            // make selection visible even if we do not have focus
            getCaret().setSelectionVisible(true);
            super.paint(g);
        }
    }
    
 
    
    class PlusButton extends OperatorButton {
        public PlusButton() {
            super(resources, "plus");
        }

        public void actionPerformed(ActionEvent e) {
            // Inserts the button's own caption with a single space on each side.
            insertText(" " + getText() + " ");
        }
    }

    class MinusButton extends OperatorButton {
        public MinusButton() {
            super(resources, "minus");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }

    class MultiplyButton extends OperatorButton {
        public MultiplyButton() {
            super(resources, "mult");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }

    class DivideButton extends OperatorButton {
        public DivideButton() {
            super(resources, "div");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }

    class InButton extends OperatorButton {
        public InButton() {
            super(resources, "inTxt");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }

    class ContainsButton extends OperatorButton {
        public ContainsButton() {
            super(resources, "containsTxt");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }

    class IfButton extends OperatorButton {
        public IfButton() {
            super(resources, "IfBtn");
        }

        public void actionPerformed(ActionEvent e) {
            // Inserts the caption, the FuncArgs resource text and a trailing space. The caret then
            // moves four characters back from the end of the insertion: before the trailing space
            // and the last three characters of the FuncArgs text.
            insertText(" " + getText() + resources.getString("FuncArgs") + " ");
            formulaArea.setCaretPosition( formulaArea.getCaretPosition() - 4);
        }
    }

    class EqualsButton extends OperatorButton {
        public EqualsButton() {
            super(resources, "eqBtn");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }
    
    class NotEqualsButton extends OperatorButton {
        public NotEqualsButton() {
            super(resources, "notEqBtn");
        }

        public void actionPerformed(ActionEvent e) {
            insertText(" " + getText() + " ");
        }
    }
    
    // =========================================================================
    // class FieldButtonListener
    // =========================================================================
    class FieldButtonListener implements ActionListener {
        /**
         * Handles Use, Sum, List, Min and Max by event source; every branch inserts the qualified
         * name of the selected field.
         */
        public FieldButtonListener() {
        }

        public void actionPerformed(ActionEvent e) {
            // Qualified with the tree path; null when no field is selected, in which case no
            // button does anything.
            String fieldName = fieldSelection.getSelectedFieldName();
            if (fieldName != null) {
                if (e.getSource() == useButton) {
                    insertText(fieldName);
                    formulaArea.requestFocus();
                    return;
                }
                if (e.getSource() == sumButton) {
                    // Four insert calls produce function(name). For example, Sum with path
                    // Tasks.Cost inserts the sum name followed by (Tasks.Cost). The first call
                    // replaces any selection, and the caret follows each inserted piece.
                    insertText(FieldDataOperator.messages.getString("sum"));
                    insertText("(");
                    insertText(fieldName);
                    insertText(")");
                    formulaArea.requestFocus();
                    return;
                }
                if (e.getSource() == listButton) {
                    insertText(FieldDataOperator.messages.getString("list"));
                    insertText("(");
                    insertText(fieldName);
                    insertText(")");
                    formulaArea.requestFocus();
                    return;
                }
                if (e.getSource() == minButton) {
                    insertText(FieldDataOperator.messages.getString("min"));
                    insertText("(");
                    insertText(fieldName);
                    insertText(")");
                    formulaArea.requestFocus();
                    return;
                }
                if (e.getSource() == maxButton) {
                    insertText(FieldDataOperator.messages.getString("max"));
                    insertText("(");
                    insertText(fieldName);
                    insertText(")");
                    formulaArea.requestFocus();
                    return;
                }
            }
        }
    }
    
    /**
     * Scrolls the pane back to the top after each change.
     */
    public void setHelpText(String helpText) {
        helpPane.setText(helpText);
        helpPane.setCaretPosition( 0);
        // Null or empty text is replaced by a short HTML placeholder and revalidated so the pane's
        // size is recomputed.
        if ( (helpText == null) || helpText.equals( "")) {
            helpPane.setText("<HTML><BR</HTML>");
            helpPane.revalidate();
        }
    }

    /**
     * Reached from the list's context menu. It shows the selected field's tooltip text in the help
     * pane, or a message when HelpInfo yields no field.
     */
    public void showFieldHelp(){
        
        Field field = fieldSelection.configureSplitter();

        if ( field != null ){
            HelpInfo info = new HelpInfo(field);

            String title = "";
            Field hField = null;
            Object hoverHelp = null;

            if ( info != null ){
                info.getHelpKey();
                hField = info.getField();
                info.getToolTip();
            }
            
            if ( hField != null ){
                // The tooltip is shown only when Help reports one; the field is then cast to
                // ToolTipProvider, and its text is stored in the HelpInfo and displayed.
                if (Help.hasToolTip(hField)){
                    info.setToolTip(((ToolTipProvider)hField).getToolTipText());
                    setHelpText(info.getToolTip());
                }                
            } else {
                // The message names the HelpInfo's help key.
                MessageDialog.showMessage("Field HelpID: " + info.getHelpKey() + 
                    " does not have bundle setup to process edits.");
            }            
       }        
    }
    
 
    
    /**
     * Completion helper for a text component. Ctrl+Space right after a dot opens a popup list of
     * names, typing narrows the list, Enter or a double click replaces the typed prefix, and
     * outside clicks, focus loss, Escape or any move or resize of the window close the popup.
     */
    static class AutoComplete implements AWTEventListener, KeyListener, FocusListener, 
    CaretListener, ComponentListener {
        public Sandbox sandbox;
        public JTextComponent textComponent;
        public ListPopUp popUp;
        /**
         * Document offset just after the dot where completion started; the text between it and the
         * caret is the typed prefix.
         */
        public int startPos;
        
        public AutoComplete( Sandbox sandbox, JTextComponent textComponent) {
            this.sandbox = sandbox;
            this.textComponent = textComponent;
        }
        
        /**
         * Install the receiver onto the registered text component
         */
        public void install() {
            // Uninstalling first keeps repeated installs from registering the same listeners
            // twice.
            uninstall();
            // A global listener that sees mouse events in every component of the application, so
            // clicks outside the text and popup can close the popup.
            Toolkit.getDefaultToolkit().addAWTEventListener( this, AWTEvent.MOUSE_EVENT_MASK);
            textComponent.addKeyListener( this);
            textComponent.addFocusListener( this);
            textComponent.addCaretListener( this);
            // The following window registration needs a Window ancestor, which exists when install
            // runs from addNotify.
            textComponent.addComponentListener( this);
            // the popup is hidden when the window is moved or resized
            ((Window) SwingUtilities.getAncestorOfClass( Window.class, textComponent)).addComponentListener( this);
        }
        
        /**
         * Uninstall the receiver from the registered text component
         */
        public void uninstall() {
            // Closes any open popup without moving focus before the listeners are removed.
            hidePopUp( false);
            Toolkit.getDefaultToolkit().removeAWTEventListener( this);
            textComponent.removeKeyListener( this);
            textComponent.removeFocusListener( this);
            textComponent.removeCaretListener( this);
            textComponent.removeComponentListener( this);
            ((Window) SwingUtilities.getAncestorOfClass( Window.class, textComponent)).removeComponentListener( this);
        }
        
        /**
         * Find and hide the popup list window
         */
        public void hidePopUp( boolean refocus) {
            // Every other handler checks popUp for null, so disposing it and nulling it together
            // mark the popup as closed; refocus returns keyboard focus to the text.
            if ( popUp != null) {
                popUp.dispose();
                popUp = null;
                if ( refocus) {
                    textComponent.requestFocus();
                }
            }
        }
        
        /**
         * Find an iterator matching the tail of a given string
         */
        private ExtIterator findIterator( String identifier) {
            // Searches every field list provider of the sandbox, in iteration order, and returns
            // the iterator of the first match.
            ExtIterator listsIter = sandbox.getFieldListProviders();            
            for ( listsIter.reset(); listsIter.hasNext();) {
                FieldListProvider list = (FieldListProvider) listsIter.next();
                // Only fields returned for type 16 are candidates.
                ExtIterator fieldsIter = list.getFieldsOfType( 16);
                for ( fieldsIter.reset(); fieldsIter.hasNext();) {
                    Field field = (Field) fieldsIter.next();
                    String fieldName = field.getName();
                    // Case-insensitive suffix match: identifier "total Project" matches a field
                    // named project, and identifier "ject" matches nothing because it is shorter
                    // than the name.
                    if ( (identifier.length() >= fieldName.length()) && identifier.substring( identifier.length() - fieldName.length()).equalsIgnoreCase( fieldName)) {
                        return ((ReferenceInterface) field).getIterator( sandbox);
                    }
                }
            }
            // no matches
            return null;
        }
        
        /**
         * Find the selected string in the popup window and replace the identifier
         */
        public void acceptSelection() {
            // Called only while a popup is open; popUp must be non-null.
            Object selection = popUp.list.getSelectedValue();
            if ( selection != null) {
                int endPos = textComponent.getCaretPosition(); 
                // Replaces the typed prefix from startPos to the caret, so Tasks.na with Name
                // chosen becomes Tasks.Name.
                textComponent.select( startPos, endPos);
                textComponent.replaceSelection( selection.toString());
            }
            hidePopUp( true);
        }
        
        // ================================================================
        // Implementation of CaretListener
        // ================================================================
        
        public void caretUpdate( CaretEvent e) {
            // Each caret move while the popup is open refilters the list by the text typed since
            // startPos.
            if ( popUp != null) {
                int caretPos = textComponent.getCaretPosition();
                // The caret moved left of startPos, for example by deleting the dot, so the popup
                // closes.
                if ( caretPos < startPos) {
                    hidePopUp( true);
                    return;
                }
                try {
                    // With items Name, Number and Owner, typing n leaves Name and Number; typing x
                    // leaves none, and the popup closes.
                    String filter = textComponent.getText( startPos, caretPos - startPos);
                    popUp.filterItems( filter);
                    if ( popUp.list.getModel().getSize() == 0) {
                        hidePopUp( true);
                    }
                }
                catch ( BadLocationException ex) {
                }
            }
        }
        
        // ================================================================
        // Implementation of AWTEventListener
        // ================================================================
        
        private boolean isInsidePopUp( Component widget) {
            // The text component counts as inside, so clicks or focus moves back to it keep the
            // popup open.
            if ( widget == textComponent) {
                return true;
            }
            if ( (popUp != null) && SwingUtilities.isDescendingFrom( widget, popUp)) {
                return true;
            }
            return false;
        }
        
        public void eventDispatched( AWTEvent event) {
            if ( event instanceof MouseEvent) {
                MouseEvent mouseEvt = (MouseEvent) event;
                int modifiers = mouseEvt.getModifiers();
                // Only mouse events with at least one modifier bit in this mask are checked. A
                // popup is closed when the event's source lies outside the text and the popup.
                if ( (modifiers & 0x1f5) != 0) {
                    if ( (popUp != null) && !isInsidePopUp( (Component) mouseEvt.getSource())) {
                        hidePopUp( true);
                    }
                }
            }
        } 
        
        // ================================================================
        // Implementation of KeyListener
        // ================================================================
        
        public void keyPressed( KeyEvent event) {
            if ( popUp != null) {
                // Navigation keys go to the list, so its selection moves while focus stays in the
                // text.
                if ( event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_DOWN || event.getKeyCode() == KeyEvent.VK_PAGE_UP || event.getKeyCode() == KeyEvent.VK_PAGE_DOWN || event.getKeyCode() == KeyEvent.VK_HOME || event.getKeyCode() == KeyEvent.VK_END) {  
                    popUp.list.dispatchEvent( event);
                }
                else if ( event.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Consuming the key stops the text area from also acting on Enter after the
                    // selection is accepted.
                    acceptSelection();
                    event.consume();
                }
                else if ( event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    hidePopUp( true);
                    event.consume();
                }
            }
            else {
                // Completion starts only while no popup is open and only on Ctrl+Space.
                if ( (event.getKeyCode() == KeyEvent.VK_SPACE) && event.isControlDown()) {
                    // only invoke if char before the caret is a '.'
                    int pos = textComponent.getCaretPosition();
                    // At least two characters must precede the caret: the dot and something before
                    // it.
                    if ( pos <= 1) {
                        return;
                    }
                    Document document = textComponent.getDocument();
                    try {
                        String beforePrompt = document.getText( pos - 1, 1);
                        if ( !beforePrompt.equals( ".")) {
                            return;
                        }
                    }
                    catch ( BadLocationException ex) {
                        return;
                    }
                    // startPos is set just after the dot, and pos now points at the dot itself.
                    startPos = pos;
                    pos--;
                    // Takes up to 50 characters before the dot, fewer near the start, trimmed.
                    // Example: in "total Project." with the caret at 14, startPos is 14, pos is
                    // 13, maxLen is 13, and the identifier is "total Project".
                    int maxLen = 50;
                    if ( maxLen > pos) {
                        maxLen = pos;
                    }
                    String identifier;
                    try {
                        identifier = document.getText( pos - maxLen, maxLen).trim();
                    }
                    catch ( BadLocationException ex) {
                        return;
                    }
                    // With no match nothing opens and the key event is left unconsumed.
                    ExtIterator iterator = findIterator( identifier);
                    if ( iterator != null) {
                        // The popup window is owned by the nearest JDialog ancestor of the text.
                        JDialog dialog = (JDialog) SwingUtilities.getAncestorOfClass( JDialog.class, textComponent);
                        popUp = new ListPopUp(dialog);
                        popUp.setItems(iterator);
                        popUp.pack();
                        // show popup underneath current caret position
                        Point componentLoc = textComponent.getLocationOnScreen();
                        Caret caret = textComponent.getCaret(); 
                        // The magic caret position is relative to the component; adding the
                        // caret's height places the popup just below the caret's line.
                        Point caretPoint = caret.getMagicCaretPosition();
                        popUp.setLocation(componentLoc.x + caretPoint.x, componentLoc.y + caretPoint.y + ((DefaultCaret) caret).height);
                        popUp.setVisible( true);
                        // Focus returns to the text so that further typing keeps driving
                        // caretUpdate's filtering.
                        textComponent.requestFocus();
                        event.consume();
                    }
                }
            }
        }
        
        public void keyReleased( KeyEvent event) {
        }
        
        public void keyTyped( KeyEvent event) {
        }
        
        // ================================================================
        // Implementation of FocusListener
        // ================================================================
        
        public void focusGained( FocusEvent event) {
        }
        
        /**
         * Keeps the popup open when focus moves into the text or the popup, and also when the
         * opposite component is null, as happens when focus goes to another application; any other
         * focus target closes it.
         */
        public void focusLost( FocusEvent event) {
            Component gainingFocus = event.getOppositeComponent();
            if ( gainingFocus == null) {
                return;
            }
            if ( isInsidePopUp( gainingFocus)) {
                return;
            }
            hidePopUp( false);
        }
        
        // ================================================================
        // Implementation of ComponentListener
        // ================================================================
        
        public void componentHidden( ComponentEvent event) {
            // A hide, move, resize or show of the text or its window closes the popup without
            // refocusing, because the popup's screen position would no longer match the caret.
            hidePopUp( false);
        }
        
        public void componentMoved( ComponentEvent event) {
            hidePopUp( false);
        }
        
        public void componentResized( ComponentEvent event) {
            hidePopUp( false);
        }
        
        public void componentShown( ComponentEvent event) {
            hidePopUp( false);
        }
        
        // ************************************************************
        // Nested class ListPopUp
        // ************************************************************
        
        class ListPopUp extends JWindow implements KeyListener {
            /**
             * The complete iterator from setItems. filterItems always filters this one, so
             * deleting typed letters brings entries back.
             */
            public ExtIterator items;
            public JList list;
            
            public ListPopUp(Window parent) {
                super( parent);
                setLayout(new BorderLayout());
                list = new JList();
                // The key listener handles Enter and Escape when the list itself has focus. The
                // focus listener is the AutoComplete, so focus leaving the list also closes the
                // popup.
                list.addKeyListener( this);
                list.addFocusListener( AutoComplete.this);
                list.addMouseListener(new MouseAdapter() {
                    public void mouseClicked( MouseEvent e) {
                        if ( e.getClickCount() >= 2) {
                            acceptSelection();
                        }
                    }
                });
                JScrollPane scrollPane = new JScrollPane( list);
                getContentPane().add(scrollPane, BorderLayout.CENTER);
                // Lets the list window take focus, for example after a click in the list.
                setFocusable( true);
            }
            
            public void setItems( ExtIterator items) {
                this.items = items;
                ListModel listModel = new IteratorListModel( items);
                list.setModel( listModel);
                // Preselects the first entry so Enter right after opening accepts it; on an empty
                // model this has no effect.
                list.setSelectedIndex( 0);
            }
            
            public void filterItems( String filter) {
                // Builds a new model each time from the full items, keeping entries whose text
                // starts with the filter.
                ListModel listModel = new IteratorListModel( new CriteriaExtIterator( items, new StartsWithCriteria( filter)));
                list.setModel( listModel);
                list.setSelectedIndex( 0);
            }
            
            // ================================================================
            // Implementation of KeyListener
            // ================================================================
            
            public void keyPressed( KeyEvent e) {
                // Same handling as the text component's Enter and Escape, for when the list has
                // focus.
                if ( e.getKeyCode() == KeyEvent.VK_ENTER) {
                    acceptSelection();
                    e.consume();
                }
                else if ( e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    hidePopUp( true);
                    e.consume();
                }
            }

            public void keyReleased(KeyEvent e) {}

            public void keyTyped(KeyEvent e) {}
            
            // ************************************************************
            // Nested class StartsWithCriteria
            // ************************************************************
            
            class StartsWithCriteria implements Criteria {
                /**
                 * Accepts objects whose toString starts with the prefix, ignoring case. An empty
                 * prefix accepts everything, and strings shorter than the prefix are rejected.
                 */
                public String prefix;
                
                public StartsWithCriteria( String prefix) {
                    this.prefix = prefix;
                }
                
                public Object clone() {
                    return new StartsWithCriteria( prefix);
                }
                
                public boolean accepts(Object object) {
                    String string = object.toString();
                    if ( string.length() >= prefix.length()) {
                        return string.substring( 0, prefix.length()).equalsIgnoreCase( prefix);
                    }
                    return false;
                }
            }
        }
    }


    /**
     * Single-selection tree rooted at the provider. Only fields with flags 16 become nodes, and a
     * node's children are loaded from its ReferenceInterface iterator on first expansion.
     */
    static class FieldTree extends JTree {
        public Sandbox sandbox;
        public FieldListProvider provider;
        public DefaultMutableTreeNode rootNode;

        public FieldTree(Sandbox sandbox, FieldListProvider provider) {
            this.sandbox = sandbox;
            this.provider = provider;
            // The root's user object is a String, so getSelectedReference finds no reference at
            // the root and getSelectedPath gives it no name.
            rootNode = new DefaultMutableTreeNode(provider.toString());
            DefaultTreeSelectionModel model = new DefaultTreeSelectionModel();
            model.setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION);
            setSelectionModel( model);
            setVisibleRowCount( 5);
            setShowsRootHandles( false);
            rebuild();
            // Selecting the root first makes the list start with all of the provider's fields.
            setSelectionRow( 0);
            addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded( TreeExpansionEvent e) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                    if ( node.getUserObject() instanceof ReferenceInterface) {
                        // A single Dummy child marks a node whose children were never loaded. It
                        // is replaced with the real children, and the model is told so the tree
                        // redraws that branch.
                        if ( node.getChildCount() == 1 && ((DefaultMutableTreeNode) node.getChildAt( 0)).getUserObject() instanceof Dummy) {
                            node.removeAllChildren();
                            ReferenceInterface reference = (ReferenceInterface) node.getUserObject();
                            addFieldNodes( node, reference.getIterator( sandbox));
                            ((DefaultTreeModel) getModel()).nodeStructureChanged( node);
                        }
                    }
                }
                
                public void treeCollapsed( TreeExpansionEvent e) {}
            }); // end addTreeExpansionListener()
        } 
        
        public void rebuild() {
            // Clears and rebuilds under a new model, so expanded nodes collapse and loaded
            // children are dropped.
            rootNode.removeAllChildren();
            addFieldNodes( rootNode, provider.getAllFields());
            setModel(new DefaultTreeModel(rootNode));
        }
        
        public void addFieldNodes( DefaultMutableTreeNode container, ExtIterator iterator) {
            for ( iterator.reset(); iterator.hasNext();) {
                Field field = (Field) iterator.next();
                // Only fields whose flags equal 16 are added. Each gets a Dummy child so the tree
                // shows it as expandable before its children are loaded.
                if ( field.getFlags() == 16) {
                    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode( field);
                    container.add( newNode);
                    // placeholder child, replaced when the node is expanded
                    newNode.add( new DefaultMutableTreeNode( new Dummy()));
                }
            }
        }
        
        /**
         * Walks up from the selected node to the nearest user object that is a ReferenceInterface;
         * returns null when nothing is selected or only the root is.
         */
        public ReferenceInterface getSelectedReference() {
            TreePath path = getSelectionPath();
            if ( path != null) { 
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                while ( node != null) {
                    if ( node.getUserObject() instanceof ReferenceInterface) {
                        return (ReferenceInterface) node.getUserObject();
                    }
                    node = (DefaultMutableTreeNode) node.getParent();
                }
            }
            return null;
        }
        
        /**
         * True when any user object on the selected path is a ReferenceInterface whose isLoop is
         * true.
         */
        public boolean isAggregateSelected() {
            TreePath path = getSelectionPath();
            if ( path != null) { 
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                Object[] path1 = node.getUserObjectPath();
                for ( int i = 0; i < path1.length; i++) {
                    Object item = path1[i];
                    if ( item instanceof ReferenceInterface && ((ReferenceInterface) item).isLoop()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Joins the names of the Field objects on the selected path with dots. For root, Tasks,
         * Cost, the root adds nothing because the buffer is still empty, giving Tasks.Cost; the
         * root alone gives an empty string.
         */
        public String getSelectedPath() {
            StringBuffer buffer = new StringBuffer();
            TreePath path = getSelectionPath();
            if ( path != null) { 
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                Object[] path1 = node.getUserObjectPath();
                Object item = null;
                for ( int i = 0; i < path1.length; i++) {
                    item = path1[i];
                    if ( buffer.length() > 0) {
                        buffer.append('.');
                    }
                    if ( item instanceof Field) {
                        buffer.append(((Field) item).getName());
                    }
                }
            } 
            return buffer.toString();
        }
        
        /**
         * Marker type for placeholder children, recognised by the instanceof check in the
         * expansion listener.
         */
        class Dummy {
            public Dummy() {
            }
        }
    }
        
    
    /**
     * Tree on the left, field list on the right. Tree selection reloads the list, list selection
     * updates the side buttons and help, and double clicks insert the selected name.
     */
    class FieldSelectionPanel extends ExtJSplitPane {
        public FieldTree fieldTree;
        public FieldList fieldList;
        
        public FieldSelectionPanel() {
            super( JSplitPane.HORIZONTAL_SPLIT, true);
            fieldTree = new FieldTree( sandbox, fieldListProvider);
            // The outer filter is still null here, because this panel is created in the outer
            // constructor.
            fieldList = new FieldList( fieldListProvider.getAllFields(), filter);
            add( new JScrollPane(fieldTree),JSplitPane.LEFT);
            add( new JScrollPane(fieldList),JSplitPane.RIGHT);
            fieldTree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged( TreeSelectionEvent e) {
                    ReferenceInterface reference = fieldTree.getSelectedReference();
                    if ( reference != null) {
                        // A selected reference lists its own fields; otherwise all of the
                        // provider's fields are listed, each with the current filter.
                        fieldList.loadFields( reference.getIterator( sandbox), filter);
                    }
                    else {
                        fieldList.loadFields( fieldListProvider.getAllFields(), filter);
                    }
                }
            });
            fieldList.addMouseListener(new MouseAdapter() {
                private boolean helpEditListenerAdded = false;

                public void mouseClicked( MouseEvent evt) {
                    // Acts only while the formula area is enabled. An aggregate path wraps the
                    // name in the SumTxt resource text and ")"; otherwise the qualified name is
                    // inserted alone.
                    if ( evt.getClickCount() > 1 && formulaArea.isEnabled()) {
                        String fieldName = getSelectedFieldName();
                        if ( fieldName != null) {
                            if ( fieldTree.isAggregateSelected()) {
                                insertText(resources.getString("SumTxt"));
                                insertText(fieldName);
                                insertText(")");
                            } 
                            else {
                                insertText(fieldName);
                            }
                            formulaArea.requestFocus();
                        }
                    }
                }
                
                public void mousePressed(MouseEvent event) {
                    // determine if popup help is on
                    if (Util.isPopupHelpEnabled()) {
                        if (Util.isHelpEditEnabled() && !helpEditListenerAdded) {
                            // The help edit listener is added once, on the first press while
                            // popup help editing is on.
                            helpEditListenerAdded = true;
                            addMouseListener(new PopupHelpEditListener());
                        }
                    }
                    // A right press opens the context menu.
                    if (event.getButton() == MouseEvent.BUTTON3) {
                        showContextMenu(event);
                    }
                }
                
                public void showContextMenu(MouseEvent evt) {
                    JPopupMenu popup = new JPopupMenu("Popup");
                    JMenuItem item = new JMenuItem("Edit");
                    item.setActionCommand("Edit");
                    popup.add(item);
                    // Selecting the item under the pointer first fires the selection listener,
                    // which updates the buttons and help, so Edit acts on that item.
                    int idx = fieldList.locationToIndex(new Point(evt.getX(), evt.getY()));
                    fieldList.setSelectedIndex(idx);
                    popup.show(evt.getComponent(), evt.getX(), evt.getY());
                    item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            if (e.getActionCommand().equals("Edit")) {
                                showFieldHelp();
                            }
                        }
                    });

                }
            });
            fieldList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Shows Use for a plain path, or Sum, List, Min and Max for an aggregate path,
                    // and enables them only while a field is selected; the help pane shows the
                    // selected field's tooltip.
                    boolean isAggregate = fieldTree.isAggregateSelected();
                    Field field = fieldList.getSelectedField();
                    useButton.setVisible( !isAggregate);
                    sumButton.setVisible( isAggregate);
                    listButton.setVisible( isAggregate);
                    minButton.setVisible( isAggregate);
                    maxButton.setVisible( isAggregate);
                    useButton.setEnabled(field != null);
                    sumButton.setEnabled(field != null);
                    listButton.setEnabled(field != null);
                    minButton.setEnabled(field != null);
                    maxButton.setEnabled(field != null);
                    if ( field != null) {
                        HelpInfo info = new HelpInfo(field);
                        setHelpText(info.getToolTip());
                    }
                }
            }); // end of addListSelectionListener()

        } // end of constructor
        
        /**
         * Reapplies the criteria to the list's current source.
         */
        public void setFilter( Criteria filter) {
            fieldList.applyFilter( filter);
        }

        public Field configureSplitter() {
            return fieldList.getSelectedField();
        }
 
        /**
         * Prefixes the tree path with a dot: path Tasks and field Cost give Tasks.Cost, and with
         * only the root selected just Cost. Returns null when no field is selected.
         */
        public String getSelectedFieldName() {
            Field field = fieldList.getSelectedField();
            if ( field != null) {
                String path = fieldTree.getSelectedPath();
                if ( path.length() > 0) {
                    path += '.';
                }
                return path + field.getName();
            }
            return null;
        }
    }
   
    
    /**
     * List of Field objects. It keeps its last source and filter so applyFilter can reload the
     * same source with new criteria.
     */
    static class FieldList extends JList {
        public ExtIterator source;
        public Criteria filter;
        
        public FieldList(ExtIterator source, Criteria filter) {
            loadFields( source, filter);
        }
        
        public void applyFilter( Criteria filter) {
            loadFields( source, filter);
        }
        
        /**
         * Rewinds the source before reading, so one iterator can be reused across reloads; null
         * criteria keep every field.
         */
        public void loadFields( ExtIterator source, Criteria filter) {
            this.source = source;
            this.filter = filter;
            
            DefaultListModel model = new DefaultListModel();

            for ( source.reset(); source.hasNext();) {
                Field field = (Field) source.next();
                if ( filter != null && !filter.accepts(field)) {
                    continue;
                }
                model.addElement(field);
            }
            setModel(model);
            // Selects the first field, which also fires the selection listener; on an empty list
            // this has no effect.
            setSelectedIndex(0);
        }
        
        /**
         * Null when the list has no selection.
         */
        public Field getSelectedField() {
            return (Field) getSelectedValue();
        }
    }

    // ======================================================================
    //   Help Id's
    // ======================================================================
    public static class HelpIds {
        /** Help Id for the expression */
        public String expressionHelpId;
        /** Help Id for the category */
        public String categoryHelpId;    
        /** Help Id for the fields */
        public String fieldsHelpId;
    
        /** Constructor: set default */
        public HelpIds() {
            // The default ids; applyHelpIds reads only expressionHelpId.
            this ( "fldFields.tabFormulas.dlgEditFormula.Expression",
                   "fldFields.tabFormulas.dlgEditFormula.Category",
                   "fldFields.tabFormulas.dlgEditFormula.Fields" );
        }
        
        /** Constructor: set fields */
        public HelpIds(String expressionName, String categoryName, String fieldName) {
            this.expressionHelpId = expressionName;
            this.categoryHelpId = categoryName;
            this.fieldsHelpId = fieldName;
        }
    }

}
