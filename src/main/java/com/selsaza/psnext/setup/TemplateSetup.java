/*
 * Lets users design the form tabs of each category and stores those forms in the setup table. A
 * fixed defs table gives each category an id, tab flags, a title and a default field layout;
 * TemplateEditInfoList holds one TemplateEditInfo per entry, which loads a TemplateList of
 * TemplateMasterReport forms from the database, the server or those defaults when first needed.
 * The panel shows one lazily built card per form of the current category and routes toolbar
 * actions to the current design view or the category's shared ReportComponentList, whose modified
 * flag isListChanged reports. Static methods build, upgrade, reconnect and insert stored lists.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationComponent;
import com.selsaza.psnext.collaboration.DocumentsComponent;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultFieldListProvider;
import com.selsaza.psnext.fieldengine.DummyField;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListModel;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.ItemListDialog;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.MasterReportCargoProvider;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.PopupMenuLabel;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.framework.Setuphore;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectcontrol.Initiator;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.actions.TaskTemplateAction;
import com.selsaza.psnext.reports.Cell;
import com.selsaza.psnext.reports.ConditionalCell;
import com.selsaza.psnext.reports.FormsHolder;
import com.selsaza.psnext.reports.FormsPropertiesDlg;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportComponent;
import com.selsaza.psnext.reports.ReportComponentList;
import com.selsaza.psnext.reports.ReportDesignPanel;
import com.selsaza.psnext.reports.ReportInputField;
import com.selsaza.psnext.reports.ReportLayout;
import com.selsaza.psnext.reports.ReportWorkflow;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRendererInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJColorChooser;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJRadioButton;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FontPanel;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WFFormData;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TemplateSetup extends JPanel implements ReportComponentList.SelectionListener {

    public static final long serialVersionUID = -1707381574966960193L;

    /**
     * Block list handed to copyBlocks, cutBlocks and pasteBlocks, so blocks cut or copied on one
     * tab can be pasted on any tab of the same category; getCachedList replaces it when the
     * category changes.
     */
    public LinkedNodeList cachedList;

    /**
     * Category the cached list belongs to; Integer.MIN_VALUE matches no category id, so the first
     * getCachedList call always creates a list.
     */
    public int cachedCategoryId = Integer.MIN_VALUE;

    /**
     * Returns the block list for the current category, replacing it with a new one whenever the
     * category differs from cachedCategoryId. Example: copy on a category 1 tab, switch to
     * category 2 and paste: pasteBlocks receives a new, empty list, so nothing from category 1
     * arrives there.
     */
    public LinkedNodeList getCachedList() {
        if (cachedCategoryId != getCurrentInfo().getCategoryId()) {
            cachedList = new LinkedNodeList();
            cachedCategoryId = getCurrentInfo().getCategoryId();
        }
        return cachedList;
    }

    /**
     * Asks Util.refreshContainer to refresh the format toolbar.
     */
    public void refreshToolBar() {
        Util.refreshContainer(formatToolBar);
    }

    /**
     * Static description of one template category: id is also what TemplateEditInfo reports as its
     * category id, flags select the client tabs its forms may appear on, columns and fieldIds
     * drive the default layout built by buildTemplateList, and standard decides whether
     * getActiveForms also offers the global entry's forms.
     */
    public static class TemplateSetupDef {
        /**
         * Definition id; findTemplateDef reduces larger type ids to it by removing whole
         * thousands.
         */
        public int id;
        public int columns;
        /**
         * Title of the single default form that buildTemplateList creates, and the base for unique
         * names of new tabs.
         */
        public String title;
        /**
         * Field ids for the default layout, placed row by row in this order; ids the provider does
         * not know are skipped.
         */
        public int fieldIds[];
        /**
         * Tab flag bits; for the global entry they are computed by the constructor from the client
         * tabs.
         */
        public long flags;
        /**
         * False only for entries built with the six-argument constructor and isStandard false.
         */
        public boolean standard;

        /**
         * Shorthand for a standard definition; entries built this way also get the global entry's
         * matching forms in getActiveForms.
         */
        public TemplateSetupDef(int id, long flags, String title, int columns, int fieldIds[]) {
            this(id, true, flags, title, columns, fieldIds);
        }

        /**
         * Stores the arguments as given; the fieldIds array is kept by reference, not copied.
         */
        public TemplateSetupDef(int id, boolean isStandard, long flags, String title, int columns, int fieldIds[]) {
            this.id = id;
            this.flags = flags;
            this.title = title;
            this.columns = columns;

            this.fieldIds = fieldIds;
            this.standard = isStandard;

            // without explicit flags, take all tab flags except 0x180
            if (this.flags == 0L) {
                // Only the global entry in defs passes 0L, so its flags become the union of all
                // client tab ids; addTabToggleButtons later uses that union as its mask.
                for (Iterator iter = Client.tabIterator(); iter.hasNext();) {
                    Client.Tab tab = (Client.Tab) iter.next();
                    this.flags |= tab.id;
                }
                // Example: tab ids 4, 128 and 2048 give the union 0x884, and clearing 0x180 leaves
                // 0x804.
                this.flags &= ~0x180L;
            }
        }

        public boolean isStandard() {
            return standard;
        }

        /**
         * Flags given to a form created with the new-tab button; the global entry (id 0) yields 0,
         * so its new tabs start with no tab bits.
         */
        public long getMaskedFlags() {
            if (id == 0) {
                return 0L;
            }

            return flags;
        }

        /**
         * True when any bit of flag is present, not all of them; e.g. flags 0x6 tested with 0x4
         * gives true.
         */
        public boolean hasFlag(long flag) {
            return (flags & flag) != 0L;
        }

        /**
         * Used by getActiveForms to pick the entry: type must equal id exactly, with no reduction
         * by thousands as in findTemplateDef, and at least one bit of flag must overlap.
         */
        public boolean matches(int type, long flag) {
            return (type == id) && hasFlag(flag);
        }

        public int getId() {
            return id;
        }

        /**
         * Database key of the category's TemplateList, e.g. id 17 gives "CustomTemplateList17",
         * the same string the TemplateList(list, id) constructor builds; setTemplateListFor
         * matches lists by it.
         */
        public String getListName() {
            return TemplateList.SETUP_TYPE_NAME + Integer.toString(id);
        }

        /**
         * The display text comes from the field engine's description of the id, not from title.
         */
        @Override
        public String toString() {
            return FieldSandboxUtilities.describeProviderId(id);
        }
    }

    /**
     * Resource bundle for every string in this file; it is read while defs is initialized, and
     * static fields initialize in textual order, so it must stay declared before defs.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("setup.TemplateSetup");

    /////////////
    // DEFINES //
    /////////////
    private static final TemplateSetupDef defs[] = {
        new TemplateSetupDef(1, false, 38918L, bundle.getString("ProjectTabName"), 5,
                             new int[] {0, 1, 5, 10, 14, 2, 3, 4, 11, 13, 6}),
        new TemplateSetupDef(2, false, 36868L, bundle.getString("TaskTabName"), 5,
                             new int[] {0, 1, 2, 3, 4, 6, 10, 12}),

        new TemplateSetupDef(19, false, 32772L, bundle.getString("Portfolio_Info"), 2,
                             new int[] {0, 1, 3}),

        new TemplateSetupDef(22, 133120L, bundle.getString("DocumentDefaultTabName"), 3,
                             new int[] {0, 34, 4, 1, 26, 10, 2, 3, 17, 7, 8, 9, 5, 6, 15}),

        new TemplateSetupDef(17, 2112L, bundle.getString("IssueDefTabName"), 4,
                             new int[] {0, 4, 2, 23, 9, 5, 24, 25, 3, 10, 7, 8, 1}),

        new TemplateSetupDef(6, 1L, bundle.getString("ResDefTabName"), 5,
                             new int[] {7, 9, 10, 11, 13, 37, 15, 8, 16, 6, 3, 4, 29, 30, 31, 1, 2, 26, 27, 28}),

        new TemplateSetupDef(10, 512L, bundle.getString("UserDefTabName"), 4,
                             new int[] {4, 5, 6, 8, 26, 0, 1, 7}),

        new TemplateSetupDef(11, 8L, bundle.getString("CostDefTabName"), 5,
                             new int[] {0, 24, 23, 1, 32, 3, 4, 5, 29, 6, 20, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 21}),

        new TemplateSetupDef(14, 48L, bundle.getString("TimesheetDefTabName"), 4,
                             new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
                                        23, 24, 25, 26, 27, 33, 34, 35, 36, 37}),

        new TemplateSetupDef(33, false, 128L, bundle.getString("WorkspaceDefTabName"), 2,
                             new int[] { }),

        // This must be the last entry in this array
        new TemplateSetupDef(0, false, 0L, bundle.getString("GlobalDefTabName"), 2, new int[] {})
    };

    /////////////////////
    // MEMBER DATA     //
    /////////////////////
    private TemplateEditInfoList editInfoList;
    /**
     * Category whose forms are shown; changed only through setCurrentInfo so the selection
     * listener follows it.
     */
    private TemplateEditInfo currentInfo;

    /**
     * Sandbox handed to every dialog, design panel and template load made by this panel.
     */
    private Sandbox sandbox;
    /**
     * Set by setFrozen; while true, double clicks open no maintenance dialog and the snap-to-grid
     * action reports itself disabled.
     */
    private boolean frozen;
    /**
     * True while selectionChanged writes the selection's font into the font controls; their
     * listeners check it so that write is not echoed back as an edit of the selection.
     */
    private boolean updating = false;
    /**
     * Copied into each design panel when it is built and whenever the snap toggle changes.
     */
    private boolean snapToGrid = true;

    /**
     * Changed by setFormsMode; in forms mode new cards open on their design view,
     * updateToolBarState reloads component contexts, and !formsMode is passed to
     * FormsPropertiesDlg.
     */
    private boolean formsMode = false;


    private ExtJToolBar formatToolBar = new ExtJToolBar();
    private ExtJToolBar mainToolBar = new ExtJToolBar();
    private PopupMenuLabel categoryLabel = new PopupMenuLabel("");

    /**
     * Created in initComponents; its icon is copied from its action after binding.
     */
    private ExtJButton tabMaintenanceButton;
    private ExtJButton newTabButton = new ExtJButton();
    private ExtJButton duplicateTabButton = new ExtJButton();
    private ExtJButton deleteTabButton = new ExtJButton();
    private ExtJButton renameTabButton = new ExtJButton();
    private ExtJButton tabPropertiesButton = new ExtJButton();
    private ExtJButton newFieldButton = new ExtJButton();
    private ExtJButton newConditionalButton = new ExtJButton();
    private ExtJButton chartBlockButton = new ExtJButton();
    private ExtJButton textBlockButton = new ExtJButton();
    private ExtJButton ganttBlockButton = new ExtJButton();
    private ExtJButton bubbleBlockButton = new ExtJButton();
    private ExtJButton networkBlockButton = new ExtJButton();
    private ExtJButton outlineBlockButton = new ExtJButton();
    private ExtJButton matrixBlockButton = new ExtJButton();
    private ExtJButton swimlaneBlockButton = new ExtJButton();
    private ExtJButton gridBlockButton = new ExtJButton();
    private ExtJButton workflowBlockButton = new ExtJButton();
    private ExtJButton stateChangeBlockButton = new ExtJButton();
    private ExtJButton generalObjectButton = new ExtJButton();

    private ExtJButton removeFieldButton = new ExtJButton();
    private ExtJButton copyButton = new ExtJButton();
    private ExtJButton cutButton = new ExtJButton();
    private ExtJButton pasteButton = new ExtJButton();
    private ExtJButton selectAllButton = new ExtJButton();
    private ExtJButton permissionButton = new ExtJButton();
    private ExtJButton filterButton = new ExtJButton();
    private ExtJButton fieldPropertiesButton = new ExtJButton();
    private ExtJButton sameWidthButton = new ExtJButton();
    private ExtJButton sameHeightButton = new ExtJButton();
    private ExtJButton sameSizeButton = new ExtJButton();
    private ExtJButton alignLeftButton = new ExtJButton();
    private ExtJButton alignCenterButton = new ExtJButton();
    private ExtJButton alignRightButton = new ExtJButton();
    private ExtJButton alignTopButton = new ExtJButton();
    private ExtJButton alignMiddleButton = new ExtJButton();
    private ExtJButton alignBottomButton = new ExtJButton();

    private ExtJButton pushBackButton = new ExtJButton();
    private ExtJButton foreColorButton = new ExtJButton();
    private ExtJButton backColorButton = new ExtJButton();

    private ExtJToggleButton snapToGridButton = new ExtJToggleButton();
    private PopupMenuComboBox fontComboBox = new PopupMenuComboBox();
    private PopupMenuComboBox fontSizeComboBox = new PopupMenuComboBox();
    private ExtJToggleButton boldButton = new ExtJToggleButton();
    private ExtJToggleButton underlineButton = new ExtJToggleButton();
    private ExtJToggleButton italicButton = new ExtJToggleButton();
    private ExtJToggleButton newInfoButton = new ExtJToggleButton();
    /**
     * One toggle button per client tab that shares a bit with the global mask, each bound to a
     * ToggleAction; filled by addTabToggleButtons before the toolbar is assembled.
     */
    public LinkedNodeList tabToggleButtons = new LinkedNodeList();
    /**
     * Not added to any container here; selectionChanged uses its font for input fields whose
     * format is inherited.
     */
    private JTextArea categoryTextArea = new JTextArea();
    /**
     * Card container holding one ParentPanel per form of the current category; it also answers
     * double clicks with the maintenance dialog.
     */
    private TabbedPaneListener tabbedPane = new TabbedPaneListener();

    /**
     * Builds the whole user interface at once; initComponents starts on the first entry of
     * editInfoList.
     */
    public TemplateSetup(Sandbox sandbox, TemplateEditInfoList editInfoList) {
        setName("panelSystemForms");
        this.sandbox = sandbox;
        this.editInfoList = editInfoList;
        initComponents();
    }

    /**
     * Counts ParentPanel cards, built or not.
     */
    public int getTabCount() {
        return tabbedPane.getPanelCount();
    }

    /**
     * Index follows card insertion order in tabbedPane; the cast holds because addTabPanel and
     * resetTabs add only ParentPanels there.
     */
    public ParentPanel getParentPanel(int i) {
        return (ParentPanel) tabbedPane.getComponent(i);
    }

    /**
     * Shows the card keyed by titleOf(tabObj), which also refreshes the toolbar, then asks the
     * enclosing FormsSetup to refresh its selection with doNotify as triggerLast.
     */
    public void showTab(Object tabObj, boolean doNotify) {
        tabbedPane.showPanelFor(tabObj);
        notifyFormsSetup(doNotify);
    }

    public void showTab(Object tabObj) {
        showTab(tabObj, true);
    }

    /**
     * Like showTab, but instead of notifying FormsSetup it records the shown form as the
     * category's selected tab so rebuildTabs can restore it.
     */
    public void showTabAndSave(Object tabObj) {
        tabbedPane.showPanelFor(tabObj);
        saveSelectedTab();
    }

    /**
     * Builds the toolbars and their actions.
     */
    private void initComponents() {
        // The first info becomes current before anything else because the font listeners and
        // setSelectionListener read getCurrentComponentList; for a list built by the
        // TemplateEditInfoList constructor this is defs[0], the category with id 1.
        setCurrentInfo((TemplateEditInfo) getEditInfoList().getFirst());

        // The toggle buttons must exist before the loop further down adds them to mainToolBar.
        addTabToggleButtons();

        setLayout(new BorderLayout());

        categoryLabel.setToolTipKey("tbactionFormDesignFormCategoryField");

        newFieldButton.setMargin(new Insets(2, 2, 2, 2));
        newConditionalButton.setMargin(new Insets(2, 2, 2, 2));
        chartBlockButton.setMargin(new Insets(2, 2, 2, 2));
        textBlockButton.setMargin(new Insets(2, 2, 2, 2));
        ganttBlockButton.setMargin(new Insets(2, 2, 2, 2));
        bubbleBlockButton.setMargin(new Insets(2, 2, 2, 2));
        networkBlockButton.setMargin(new Insets(2, 2, 2, 2));
        outlineBlockButton.setMargin(new Insets(2, 2, 2, 2));
        matrixBlockButton.setMargin(new Insets(2, 2, 2, 2));
        swimlaneBlockButton.setMargin(new Insets(2, 2, 2, 2));
        workflowBlockButton.setMargin(new Insets(2, 2, 2, 2));
        stateChangeBlockButton.setMargin(new Insets(2, 2, 2, 2));
        generalObjectButton.setMargin(new Insets(2, 2, 2, 2));
        gridBlockButton.setMargin(new Insets(2, 2, 2, 2));
        newFieldButton.setText("*");
        newConditionalButton.setText("**");
        chartBlockButton.setText(":|:");
        textBlockButton.setText("xxx");
        ganttBlockButton.setText("[--]");
        bubbleBlockButton.setText("oo");
        networkBlockButton.setText("[]->[]");
        outlineBlockButton.setText("_-_");
        matrixBlockButton.setText("[x]");
        swimlaneBlockButton.setText("[|||]");
        workflowBlockButton.setText("[]->[]->[]");
        stateChangeBlockButton.setText("->");
        generalObjectButton.setText("{#}");
        gridBlockButton.setText("[+]");
        removeFieldButton.setMargin(new Insets(2, 2, 2, 2));
        removeFieldButton.setText("X");
        copyButton.setMargin(new Insets(2, 2, 2, 2));
        copyButton.setText("C");
        copyButton.setMargin(new Insets(2, 2, 2, 2));
        cutButton.setText("U");
        pasteButton.setMargin(new Insets(2, 2, 2, 2));
        pasteButton.setText("P");
        selectAllButton.setMargin(new Insets(2, 2, 2, 2));
        selectAllButton.setText("P");
        fieldPropertiesButton.setMargin(new Insets(2, 2, 2, 2));
        fieldPropertiesButton.setText("?");
        sameWidthButton.setMargin(new Insets(2, 2, 2, 2));
        sameWidthButton.setText("|-|");
        sameHeightButton.setMargin(new Insets(2, 2, 2, 2));
        sameHeightButton.setText("=");
        sameSizeButton.setMargin(new Insets(2, 2, 2, 2));
        sameSizeButton.setText("#");
        alignLeftButton.setMargin(new Insets(2, 2, 2, 2));
        alignLeftButton.setText("<|");
        alignCenterButton.setMargin(new Insets(2, 2, 2, 2));
        alignCenterButton.setText("<|>");
        alignRightButton.setMargin(new Insets(2, 2, 2, 2));
        alignRightButton.setText("|>");
        alignTopButton.setMargin(new Insets(2, 2, 2, 2));
        alignTopButton.setText("<^>");
        alignMiddleButton.setMargin(new Insets(2, 2, 2, 2));
        alignMiddleButton.setText("<->");
        alignBottomButton.setMargin(new Insets(2, 2, 2, 2));
        alignBottomButton.setText("<_>");
        pushBackButton.setMargin(new Insets(2, 2, 2, 2));
        pushBackButton.setText("[]-");
        boldButton.setMargin(new Insets(2, 2, 2, 2));
        boldButton.setText("B");
        italicButton.setMargin(new Insets(2, 2, 2, 2));
        italicButton.setText("I");
        underlineButton.setMargin(new Insets(2, 2, 2, 2));
        underlineButton.setText("U");
        foreColorButton.setMargin(new Insets(2, 2, 2, 2));
        foreColorButton.setText("A");
        backColorButton.setMargin(new Insets(2, 2, 2, 2));
        backColorButton.setText("-A-");
        snapToGridButton.setMargin(new Insets(2, 2, 2, 2));
        snapToGridButton.setText("::");

        // The font list is filled before the listener is attached, so populating it cannot call
        // setFontName.
        FontPanel.populateFontFaces(fontComboBox);
        fontComboBox.setHelpId("tbactionFormDesignFontList");
        fontComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Ignored while selectionChanged() is syncing the controls from the selection.
                if (!updating) {
                    getCurrentComponentList().setFontName(fontComboBox.getSelectedItem().toString());
                }
            }
        });

        FontPanel.populateFontSizes(fontSizeComboBox);
        fontSizeComboBox.setEditable(true);
        // Width of the size box: with a JTextField editor two columns suffice; otherwise the
        // preferred width becomes the pixel width of "XXXXX" in the box's font plus 14.
        FontMetrics fm = getFontMetrics(fontSizeComboBox.getFont());
        Component editorComp = fontSizeComboBox.getEditor().getEditorComponent();
        if (editorComp instanceof JTextField) {
            ((JTextField)editorComp).setColumns(2);
        } else {
            Dimension size = fontSizeComboBox.getPreferredSize();
            size.width = fm.stringWidth("XXXXX") + 14;
            fontSizeComboBox.setPreferredSize(size);
        }
        fontSizeComboBox.setHelpId("tbactionFormDesignFontSizeList");
        fontSizeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!updating) {
                    try {
                        // Typed sizes are trimmed and parsed; sizes of 5 or less are ignored, so
                        // "4" leaves the selection's font as it was while "12" applies size 12.
                        int fontsize = Integer.parseInt(fontSizeComboBox.getSelectedItem().toString().trim());
                        if (fontsize > 5) {
                            getCurrentComponentList().setFontSize(fontsize);
                        }
                    }
                    catch (NumberFormatException ne) {
                        // Non-numeric input such as "abc" puts 11 back into the box instead of
                        // changing any font.
                        fontSizeComboBox.setSelectedItem(Integer.valueOf(11));
                    }
                }
            }
        });

        tabMaintenanceButton = new ExtJButton();

        // Build Panel
        JPanel northPanel = new JPanel(new ExtGridBagLayout());
        // Row 1 holds the main toolbar and row 2 the format toolbar; only the format row takes
        // extra weight.
        northPanel.add(mainToolBar, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
                       GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        northPanel.add(formatToolBar, new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0, GridBagConstraints.WEST,
                       GridBagConstraints.HORIZONTAL, new Insets(1, 1, 1, 1), 0, 0));
        add(northPanel, BorderLayout.NORTH);

        formatToolBar.add(fieldPropertiesButton, null);
        formatToolBar.add(cutButton, null);
        formatToolBar.add(copyButton, null);
        formatToolBar.add(pasteButton, null);
        formatToolBar.add(removeFieldButton, null);

        formatToolBar.addSeparator();
        formatToolBar.add(pushBackButton, null);

        formatToolBar.addSeparator();
        formatToolBar.add(sameWidthButton, null);
        formatToolBar.add(sameHeightButton, null);
        formatToolBar.add(sameSizeButton, null);

        formatToolBar.addSeparator();
        formatToolBar.add(alignLeftButton, null);
        formatToolBar.add(alignCenterButton, null);
        formatToolBar.add(alignRightButton, null);

        formatToolBar.addSeparator();
        formatToolBar.add(alignTopButton, null);
        formatToolBar.add(alignMiddleButton, null);
        formatToolBar.add(alignBottomButton, null);

        formatToolBar.addSeparator();
        formatToolBar.add(snapToGridButton, null);
        formatToolBar.addSeparator();
        formatToolBar.add(fontComboBox);
        formatToolBar.add(fontSizeComboBox);
        formatToolBar.addSeparator();
        formatToolBar.add(boldButton);
        formatToolBar.add(italicButton);
        formatToolBar.add(underlineButton);
        formatToolBar.addSeparator();
        formatToolBar.add(foreColorButton, null);
        formatToolBar.add(backColorButton, null);

        ////////////////
        // MAIN TOOLBAR
        ////////////////
        mainToolBar.add(newTabButton, null);
        mainToolBar.add(duplicateTabButton, null);
        mainToolBar.add(deleteTabButton, null);
        mainToolBar.add(renameTabButton, null);
        mainToolBar.add(tabPropertiesButton, null);

        mainToolBar.addSeparator();
        mainToolBar.add(newFieldButton, null);
        mainToolBar.add(newConditionalButton, null);
        mainToolBar.add(chartBlockButton, null);
        mainToolBar.add(textBlockButton, null);
        mainToolBar.add(ganttBlockButton, null);
        mainToolBar.add(bubbleBlockButton, null);
        mainToolBar.add(networkBlockButton, null);
        mainToolBar.add(outlineBlockButton, null);
        mainToolBar.add(matrixBlockButton, null);
        mainToolBar.add(swimlaneBlockButton, null);
        mainToolBar.add(gridBlockButton, null);
        mainToolBar.add(workflowBlockButton, null);
        mainToolBar.add(stateChangeBlockButton, null);
        mainToolBar.add(generalObjectButton, null);

        mainToolBar.addSeparator();
        mainToolBar.add(permissionButton, null);
        mainToolBar.add(filterButton, null);

        mainToolBar.addSeparator();
        mainToolBar.add(tabMaintenanceButton);
        mainToolBar.add(newInfoButton);

        // The tab toggle buttons come last on the main toolbar, after the tab-maintenance and
        // new-info buttons.
        Iterator toggleIter = tabToggleButtons.iterator();
        while (toggleIter.hasNext()) {
            mainToolBar.add((Component) toggleIter.next());
        }

        add(tabbedPane, BorderLayout.CENTER);

        // disable buttons
        setButtonsEnabled(false);

        // Every action below works on getCurrentDesignPanel() or getCurrentComponentList(), so it
        // needs a current card and info; the buttons start disabled until resetTabs enables them.
        ExtAction action;

        action = new ExtAction(bundle, "newInputButton", "Create_a_new_field",
                               ImageUtil.loadMenuIcon("newinput.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addInputFieldBlock();
            }
        };
        // Each action gets its own resource key and primary text key; populateMenu later places
        // these same action objects in the menu bar.
        action.setResourceKey("NewField");
        action.setPrimaryText("tbactionFormDesignCreateField");
        newFieldButton.bindAction(action);

        action = new ExtAction(bundle, "New_Conditional_Field", "Create_a_conditional_display",
                               ImageUtil.loadMenuIcon("newccinput.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addConditionalInputBlock();
            }
        };
        action.setResourceKey("CreateConditionalDisplayField");
        action.setPrimaryText("tbactionFormDesignCreateConditionalField");
        newConditionalButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Chart_Block", "Add_Chart_Block1", ImageUtil.loadMenuIcon("chartblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chart button opens a popup of chart kinds instead of adding a block
                // directly.
                showChartMenu(e);
            }
        };
        action.setResourceKey("AddChartBlock");
        action.setPrimaryText("tbactionFormDesignAddChartBlock");
        chartBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Grid", "Add_Grid1", ImageUtil.loadMenuIcon("gridblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addInputGridBlock();
            }
        };
        action.setResourceKey("AddGrid");
        action.setPrimaryText("tbactionFormDesignAddGrid");
        gridBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Text_Block", "Add_Text_Block1", ImageUtil.loadMenuIcon("textblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addTextBlock(0);
            }
        };
        action.setResourceKey("AddTextBlock");
        action.setPrimaryText("tbactionFormDesignAddTextBlock");
        textBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_GANTT_Block", "Add_GANTT_Block1", ImageUtil.loadMenuIcon("ganttblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addGanttBlock();
            }
        };
        action.setResourceKey("AddGanttBlock");
        action.setPrimaryText("tbactionFormDesignAddGanttBlock");
        ganttBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Bubble_Block", "Add_Bubble_Scatter_Diagarm", ImageUtil.loadMenuIcon("bubbleblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addBubbleBlock();
            }
        };
        action.setResourceKey("AddBubbleBlock");
        action.setPrimaryText("tbactionFormDesignAddBubbleBlock");
        bubbleBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Matrix_Block", "Add_Matrix_Block1", ImageUtil.loadMenuIcon("matrixblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addMatrixBlock();
            }
        };
        action.setResourceKey("AddMatrixBlock");
        action.setPrimaryText("tbactionFormDesignAddMatrixBlock");
        matrixBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Swimlane_Block", "Add_Swimlane_Block1", ImageUtil.loadMenuIcon("swimlaneblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addSwimlaneBlock();
            }
        };
        action.setResourceKey("AddSwimlaneBlock");
        action.setPrimaryText("tbactionFormDesignAddSwimlaneBlock");
        swimlaneBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Network_Block", "Add_Network_Block1", ImageUtil.loadMenuIcon("networkblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addNetworkBlock();
            }
        };
        action.setResourceKey("AddNetworkBlock");
        action.setPrimaryText("tbactionFormDesignAddNetworkBlock");
        networkBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_Outline_Block", "Add_Outline_Block1", ImageUtil.loadMenuIcon("outlineblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().addOutlineBlock();
            }
        };
        action.setResourceKey("AddOutlineBlock");
        action.setPrimaryText("tbactionFormDesignAddOutlineBlock");
        outlineBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_WF_Block", "Add_WF_Block1", ImageUtil.loadMenuIcon("newworkflow.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A workflow block is added only when ReportWorkflow finds at least one field data
                // provider for the current category; otherwise the NoWFDiagramCategories message
                // is shown and nothing changes.
                if (ReportWorkflow.collectFieldDataProviders(sandbox, getCurrentInfo().getCategoryId()).size() > 0) {
                    getCurrentDesignPanel().addWorkflowBlock(getCurrentInfo().def.flags, getCurrentInfo().getCategoryId());
                } else {
                    MessageDialog.showLocalized(TemplateSetup.this, bundle, "NoWFDiagramCategories");
                }
            }
        };
        action.setResourceKey("AddWorkflowBlock");
        action.setPrimaryText(null);
        workflowBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_WFStateChange_Block", "Add_WFStateChange_Block1", ImageUtil.loadMenuIcon("newstatechange.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same provider check as the workflow block, with its own message key.
                if (ReportWorkflow.collectFieldDataProviders(sandbox, getCurrentInfo().getCategoryId()).size() > 0) {
                    getCurrentDesignPanel().addStateChangeBlock(getCurrentInfo().def.flags, getCurrentInfo().getCategoryId());
                } else {
                    MessageDialog.showLocalized(TemplateSetup.this, bundle, "NoWFStateChangeCategories");
                }
            }
        };
        action.setResourceKey("AddStateChangeBlock");
        action.setPrimaryText(null);
        stateChangeBlockButton.bindAction(action);

        action = new ExtAction(bundle, "Add_General_Object", "Add_General_Object_Tip", ImageUtil.loadMenuIcon("newreportuiobj.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new block receives the category's definition flags and category id.
                getCurrentDesignPanel().addUIObjectBlock(getCurrentInfo().def.flags, getCurrentInfo().getCategoryId());
            }
        };
        action.setResourceKey("AddGeneralObject");
        action.setPrimaryText(null);
        generalObjectButton.bindAction(action);

        action = new ExtAction(bundle, "propertiesButton", "Properties_of_the_field", ImageUtil.loadMenuIcon("editblock.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().editSelectedBlock();
            }
        };
        action.setResourceKey("FieldProperties");
        action.setPrimaryText("tbactionFieldProperties");
        fieldPropertiesButton.bindAction(action);

        action = new ExtAction(bundle, "removeButton", "Remove_the_selected_field_s_", ImageUtil.loadMenuIcon("delete.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().deleteSelected();
            }
        };
        action.setResourceKey("RemoveFields");
        action.setPrimaryText("tbactionFormDesignRemoveField");
        removeFieldButton.bindAction(action);

        action = new ExtAction(bundle, "Copy", "copy_data_to_the_clipboard", ImageUtil.loadMenuIcon("copy.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Copy, cut and paste all pass getCachedList(), so what is cut or copied stays
                // available per category.
                getCurrentDesignPanel().copyBlocks(getCachedList());
            }
        };
        action.setResourceKey("CopyFields");
        action.setPrimaryText("tbactionFormDesignCopyField");
        copyButton.bindAction(action);

        action = new ExtAction(bundle, "Cut", "cut_data_to_the_clipboard", ImageUtil.loadMenuIcon("cut.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().cutBlocks(getCachedList());
            }
        };
        action.setResourceKey("CutFields");
        action.setPrimaryText("tbactionFormDesignCutField");
        cutButton.bindAction(action);

        action = new ExtAction(bundle, "Select_All", "Select_all_of_the_items", ImageUtil.loadMenuIcon("copy.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().selectAll();
            }
        };
        action.setResourceKey("SelectAllFields");
        action.setPrimaryText("tbactionFormDesignSelectAllField");
        selectAllButton.bindAction(action);

        action = new ExtAction(bundle, "Paste", "Paste_data_from_the_clipboard", ImageUtil.loadMenuIcon("paste.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().pasteBlocks(getCachedList());
            }
        };
        action.setResourceKey("PasteFields");
        action.setPrimaryText("tbactionFormDesignPasteField");
        pasteButton.bindAction(action);

        action = new ExtAction(bundle, "sameWidthButton", "Make_all_the_selected_fields", ImageUtil.loadMenuIcon("samewidth.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().matchWidth();
            }
        };
        action.setResourceKey("MakeSameWidth");
        action.setPrimaryText("tbactionFormDesignSameWidth");
        sameWidthButton.bindAction(action);

        action = new ExtAction(bundle, "sameHeightButton", "Make_all_the_selected_fields1", ImageUtil.loadMenuIcon("sameheight.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().matchHeight();
            }
        };
        action.setResourceKey("MakeSameHeight");
        action.setPrimaryText("tbactionFormDesignSameHeight");
        sameHeightButton.bindAction(action);

        action = new ExtAction(bundle, "sameSizeButton", "Make_all_the_selected_fields2", ImageUtil.loadMenuIcon("samesize.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().matchSize();
            }
        };
        action.setResourceKey("MakeSameSize");
        action.setPrimaryText("tbactionFormDesignSameSize");
        sameSizeButton.bindAction(action);

        action = new ExtAction(bundle, "alignLeftButton", "Align_the_selected_fields", ImageUtil.loadMenuIcon("align_left.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().alignLeft();
            }
        };
        action.setResourceKey("AlignLeft");
        action.setPrimaryText("tbactionFormDesignAlignLeft");
        alignLeftButton.bindAction(action);

        action = new ExtAction(bundle, "alignCenterButton", "Align_the_selected_fields4", ImageUtil.loadMenuIcon("align_center.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().alignCenterHorizontal();
            }
        };
        action.setResourceKey("AlignCenter");
        action.setPrimaryText("tbactionFormDesignAlignCenter");
        alignCenterButton.bindAction(action);

        action = new ExtAction(bundle, "alignRightButton", "Align_the_selected_fields2", ImageUtil.loadMenuIcon("align_right.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().alignRight();
            }
        };
        action.setResourceKey("AlignRight");
        action.setPrimaryText("tbactionFormDesignAlignRight");
        alignRightButton.bindAction(action);

        /**
         * Align Top
         */
        action = new ExtAction(bundle, "alignTopButton", "Align_the_selected_fields3", ImageUtil.loadMenuIcon("align_top.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().alignTop();
            }
        };
        action.setResourceKey("AlignTop");
        action.setPrimaryText("tbactionFormDesignAlignTop");
        alignTopButton.bindAction(action);

        /**
         * Align Middle
         */
        action = new ExtAction(bundle, "alignMiddleButton", "Align_the_selected_fields1", ImageUtil.loadMenuIcon("align_vcenter.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().alignCenterVertical();
            }
        };
        action.setResourceKey("AlignMiddle");
        action.setPrimaryText("tbactionFormDesignAlignMiddle");
        alignMiddleButton.bindAction(action);

        /**
         * Align Bottom
         */
        action = new ExtAction(bundle, "alignBottomButton", "Align_the_selected_fields5", ImageUtil.loadMenuIcon("align_bottom.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentComponentList().alignBottom();
            }
        };
        action.setResourceKey("AlignBottom");
        action.setPrimaryText("tbactionFormDesignAlignBottom");
        alignBottomButton.bindAction(action);

        action = new ExtAction(bundle, "pushBackButton", "Push_the_selected_field_behind", ImageUtil.loadMenuIcon("pushback.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                getCurrentDesignPanel().reorderComponents();
            }
        };
        action.setResourceKey("PushBack");
        action.setPrimaryText("tbactionFormDesignMoveBack");
        pushBackButton.bindAction(action);

        action = new ExtAction(bundle, "foreGroundButton", "foreGroundButton_Tip", ImageUtil.loadMenuIcon("font_color.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser starts from the first selected component's foreground; a null color
                // leaves the selection unchanged.
                Color color = ExtJColorChooser.chooseColor(foreColorButton,
                                                   bundle.getString("FGColor_Prompt"), getCurrentComponentList().getFirstForeground());
                if (color != null) {
                    getCurrentComponentList().setForeground(color);
                }
            }
        };
        action.setResourceKey("SetForegroundColor");
        action.setPrimaryText("tbactionFontColor");
        foreColorButton.bindAction(action);

        action = new ExtAction(bundle, "backGroundButton", "backGroundButton_Tip", ImageUtil.loadMenuIcon("bgcolor.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Color color = ExtJColorChooser.chooseColor(backColorButton,
                                                   bundle.getString("BGColor_Prompt"), getCurrentComponentList().getFirstBackground());
                if (color != null) {
                    getCurrentComponentList().setBackground(color);
                }
            }
        };
        action.setResourceKey("SetBackgroundColor");
        action.setPrimaryText("tbactionBackgroundColor");
        backColorButton.bindAction(action);

        action = new ExtAction(bundle, "boldButton", "boldButton_Tip", ImageUtil.loadMenuIcon("i18bold.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!updating) {
                    // The toggle's new state is pushed to the whole selection unless
                    // selectionChanged is the one setting it.
                    getCurrentComponentList().setBold(boldButton.isSelected());
                }
            }
        };
        action.setResourceKey("SetBold");
        action.setPrimaryText("tbactionFontBold");
        boldButton.bindAction(action);

        action = new ExtAction(bundle, "italicButton", "italicButton_Tip", ImageUtil.loadMenuIcon("i18italic.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!updating) {
                    getCurrentComponentList().setItalic(italicButton.isSelected());
                }
            }
        };

        action.setResourceKey("SetItalic");
        action.setPrimaryText("tbactionFontItalic");
        italicButton.bindAction(action);

        action = new ExtAction(bundle, "underlineButton", "underlineButton_Tip", ImageUtil.loadMenuIcon("underline.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!updating) {
                    getCurrentComponentList().setUnderlined(underlineButton.isSelected());
                }
            }
        };
        action.setResourceKey("SetUnderline");
        action.setPrimaryText("tbactionFontUnderlined");
        underlineButton.bindAction(action);


        action = new ExtAction(bundle,
                               "snapToGridToggleButton",
                               "snapToGridToggleButton_Tip",
                               ImageUtil.loadMenuIcon("snap_grid.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new state is stored and copied into every card that already has a design
                // panel; cards not yet built pick it up in buildPanels.
                snapToGrid = snapToGridButton.isSelected();
                for (int i=0; i < getTabCount(); i++) {
                    ReportDesignPanel panel = getDesignPanel(i);
                    if (panel != null) {
                        panel.snapToGrid = snapToGrid;
                    }
                }
            }

            // Reports the action as disabled while the panel is frozen.
            @Override
            public boolean isEnabled() {
                return !frozen;
            }
        };
        action.setResourceKey("SnapToGrid");
        action.setPrimaryText("tbactionFormDesignSnapToGrid");
        // The button is preselected to match snapToGrid before the action is bound.
        snapToGridButton.setSelected(snapToGrid);
        snapToGridButton.bindAction(action);

        action = new ExtAction(bundle, "tabInsertButton", "Create_a_new_tab",
                               ImageUtil.loadMenuIcon("tabadd.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The new form gets a numbered variant of the category title, e.g. "Task 2" for
                // title "Task", and the category's masked flags; it is kept only if the properties
                // dialog is confirmed.
                TemplateEditInfo info = getCurrentInfo();
                TemplateMasterReport report =
                    new TemplateMasterReport(getUniqueTabName(info.def.title),
                                             info.def.getMaskedFlags());
                // !formsMode is passed to the dialog, as editTabProperties does.
                FormsPropertiesDlg dlg =
                    new FormsPropertiesDlg(sandbox, report, getCurrentInfo(), !formsMode);
                dlg.show();
                if (dlg.isConfirmed()) {
                    // Ctrl adds all listed fields of the category
                    LinkedNodeList columns = null;
                    // Ctrl-click in the situations allowed by Util.isDebugMode() or Util.inTestHarness() fills the new
                    // tab with every listed field of the category, laid out in 5 columns. Without
                    // it the tab starts empty.
                    if (e != null && (e.getModifiers() & ActionEvent.CTRL_MASK) != 0
                        && (Util.isDebugMode() || Util.inTestHarness())) {
                        columns = new LinkedNodeList();
                        DefaultFieldListProvider fdp = sandbox.getProviderFieldList(getCurrentCategoryId());
                        ExtIterator iter =
                            new CriteriaExtIterator(fdp.getFieldIterator(), FieldListModel.e);
                        for (iter.reset(); iter.hasNext();) {
                            columns.add(iter.next());
                        }
                    }

                    // When columns stays null, layoutFields adds nothing, so the new tab starts
                    // empty.
                    layoutFields(sandbox, report, columns, 5);

                    // Shift-click in the same situations calls setFormatInherited(true) on every input field of the
                    // new tab.
                    if (e != null && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0
                        && (Util.isDebugMode() || Util.inTestHarness())) {
                        for (Iterator iter = report.iterateGenerators(sandbox);
                             iter.hasNext();) {
                            Object component = iter.next();
                            if (component instanceof ReportInputField) {
                                ReportInputField field =
                                    (ReportInputField) component;
                                field.setFormatInherited(true);
                            }
                        }
                    }
                    // addForm registers the form with the category's TemplateList, marks the
                    // category modified and shows the new card.
                    addForm(report);
                }
            }
        };

        action.setResourceKey("NewTab");
        action.setPrimaryText("tbactionCreateTab");
        newTabButton.bindAction(action);

        action = new ExtAction(bundle, "Duplicate_tab_",
                               "Duplicate_the_current_tab",
                               ImageUtil.loadMenuIcon("tabdupe.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The current form is wrapped in a Tab only to reuse duplicateTab, which shows the
                // properties dialog and returns null when it is cancelled.
                TemplateMasterReport report = getCurrentReport();
                Tab tabObj = new Tab(report.toString(), report);
                Tab newTab = tabbedPane.duplicateTab(tabObj, false);
                if (newTab != null) {
                    // The copy is passed to LocalizableProvider.Helper.clearUids before it is added.
                    LocalizableProvider.Helper.clearUids(newTab.report);
                    // The duplicate becomes a new card and a new form of the same category.
                    addForm(newTab.report);
                }
            }
        };
        action.setResourceKey("DupeTab");
        action.setPrimaryText("tbactionFormDesignDuplicateTab");
        duplicateTabButton.bindAction(action);

        action = new ExtAction(bundle, "tabDeleteButton", "Delete_selected_tab_s_",
                               ImageUtil.loadMenuIcon("tabdelete.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // At least one tab must remain; with a single tab the LastTabNoDeleteMessage is
                // shown instead.
                if (getTabCount() > 1) {
                    if (removeTab()) {
                        getCurrentComponentList().modified = true;
                    }
                } else {
                    MessageDialog.showLocalized(TemplateSetup.this, bundle, "LastTabNoDeleteMessage");
                }
            }
        };
        action.setResourceKey("DeleteTab");
        action.setPrimaryText("tbactionFormDesignDeleteTab");
        deleteTabButton.bindAction(action);

        /**
         * Open a dialog to get a new tab name
         */
        action = new ExtAction(bundle, "tabRenameButton", "Rename_the_selected_tab",
                               ImageUtil.loadMenuIcon("tabrename.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // renameTab returns true only for an accepted new name; then FormsSetup is
                // refreshed and the category marked modified.
                if (renameTab()) {
                    notifyFormsSetup(true);
                    getCurrentComponentList().modified = true;
                }
            }
        };
        action.setResourceKey("RenameTab");
        action.setPrimaryText("tbactionFormDesignRenameTab");
        renameTabButton.bindAction(action);

        action = new ExtAction(bundle, "Permission", "Set_Permissions_on_selected",
                               ImageUtil.loadMenuIcon("setpermissions.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (editPermissions()) {
                    getCurrentComponentList().modified = true;
                }
            }
        };

        action.setResourceKey("SetTabPermissions");
        action.setPrimaryText("tbactionFormDesignSetTabPermissions");
        permissionButton.bindAction(action);

        action = new ExtAction(bundle, "tabPropertiesButton",
                               "Show_the_properties_dialog",
                               ImageUtil.loadMenuIcon("tabprop.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // -1, -1 makes editTabProperties place the dialog relative to the base frame
                // instead of at a point.
                editTabProperties(-1, -1);
            }
        };
        action.setResourceKey("TabProperties");
        action.setPrimaryText("tbactionFormDesignTabProperties");
        tabPropertiesButton.bindAction(action);

        action = new ExtAction(bundle, "Filter", "Set_a_filter_on_the_selected",
                               ImageUtil.loadMenuIcon("setfilter.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (editFilter()) {
                    getCurrentComponentList().modified = true;
                }
            }
        };

        action.setResourceKey("SetTabFilter");
        action.setPrimaryText("tbactionFormDesignSetTabFilter");
        filterButton.bindAction(action);

        action =
                new ExtAction(bundle, "newInfoButton", "newInfoButton_Tip",
                              ImageUtil.loadMenuIcon("newinfodlg.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts only when the form's 0x800 (2048) bit differs from the button, so selecting
                // the state the form already has does not mark the category dirty; setActive also
                // clears 0x2000.
                TemplateMasterReport report = getCurrentReport();
                if (report != null &&
                    getCurrentReport().isFlagSet(2048L) !=
                    newInfoButton.isSelected()) {
                    // The category is marked dirty before the form's flags change.
                    setInfoDirty(true);
                    report.setActive(newInfoButton.isSelected());
                }
            }
        };

        action.setResourceKey("NewInfoButton");
        action.setPrimaryText("tbactionNewInfoButton");
        newInfoButton.bindAction(action);

        action = new ExtAction(bundle, "Tab_Maintenance_",
                               "Show_Tab_Maintenance_Dialog",
                               ImageUtil.loadMenuIcon("tabright.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                tabbedPane.showMaintenanceDialog();
            }
        };

        action.setResourceKey("maintainTabs");
        action.setPrimaryText("tbactionFormDesignFormTabMaintenance");
        tabMaintenanceButton.bindAction(action);
        tabMaintenanceButton.setIcon(action.getIcon());
    }

    /**
     * Returns the enclosing FormsSetup, or null if there is none.
     */
    public FormsSetup getFormsSetup() {
        // Walks up the parent chain and returns the first FormsSetup ancestor, or null when the
        // panel is not inside one, in which case the helpers below do nothing or return null.
        Container c = getParent();
        FormsSetup setup = null;
        while (c != null) {
            if (c instanceof FormsSetup) {
                setup = (FormsSetup) c;
                break;
            }
            c = c.getParent();
        }
        return setup;
    }

    /**
     * Forwards triggerLast to FormsSetup.refreshSelection; does nothing outside a FormsSetup.
     */
    public void notifyFormsSetup(boolean triggerLast) {
        FormsSetup setup = getFormsSetup();
        if (setup != null) {
            setup.refreshSelection(triggerLast);
        }
    }

    /**
     * Asks FormsSetup for its first report; rebuildTabs uses it as the default selected tab.
     */
    public TemplateMasterReport getFormsSetupReport() {
        FormsSetup setup = getFormsSetup();
        if (setup != null) {
            return setup.selectFirstReport();
        }
        return null;
    }

    /**
     * Returns FormsSetup's previous leaf when that is a form; removeTab shows it after deleting
     * the current tab.
     */
    public TemplateMasterReport getFormsSetupSelected() {
        FormsSetup setup = getFormsSetup();
        if (setup != null) {
            Object item = setup.getPreviousLeaf();
            if (item instanceof TemplateMasterReport) {
                return (TemplateMasterReport) item;
            }
        }
        return null;
    }

    /**
     * Builds a fresh popup on each click: a time-phased histogram item plus Bar, Line, Pie and
     * Radar submenus, each offering Task, Project and Resource. The two numbers of each
     * AddGraphAction go unchanged to addChartBlock, e.g. Line then Project calls addChartBlock(0,
     * 12).
     */
    public void showChartMenu(ActionEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setName("mPopupReportsChart");
        popupMenu.add(new AddGraphAction(bundle, "Time_Phased_Histogram", 0, 0)).setName("mPopupChartTimePhasedHist");
        popupMenu.addSeparator();
        ExtJMenu barMenu = new ExtJMenu(bundle, "Bar");
        barMenu.setName("mPopupBar");
        AddGraphAction ag = new AddGraphAction(bundle, "Task", 0, 1);
        ag.setResourceKey("Task");
        barMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Project", 0, 2);
        ag.setResourceKey("Project");
        barMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Resource", 0, 3);
        ag.setResourceKey("Resource");
        barMenu.addActionItem(ag);

        popupMenu.add(barMenu);
        ExtJMenu lineMenu = new ExtJMenu(bundle, "Line");
        lineMenu.setName("mPopupLine");
        ag = new AddGraphAction(bundle, "Task", 0, 11);
        ag.setResourceKey("Task");
        lineMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Project", 0, 12);
        ag.setResourceKey("Project");
        lineMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Resource", 0, 13);
        ag.setResourceKey("Resource");
        lineMenu.addActionItem(ag);

        popupMenu.add(lineMenu);
        ExtJMenu pieMenu = new ExtJMenu(bundle, "Pie");
        pieMenu.setName("mPopupPie");
        ag = new AddGraphAction(bundle, "Task", 5, 1);
        ag.setResourceKey("Task");
        pieMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Project", 5, 2);
        ag.setResourceKey("Project");
        pieMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Resource", 5, 3);
        ag.setResourceKey("Resource");
        pieMenu.addActionItem(ag);

        popupMenu.add(pieMenu);
        ExtJMenu radarMenu = new ExtJMenu(bundle, "Radar");
        radarMenu.setName("mPopupRadar");
        ag = new AddGraphAction(bundle, "Task", 6, 1);
        ag.setResourceKey("Task");
        radarMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Project", 6, 2);
        ag.setResourceKey("Project");
        radarMenu.addActionItem(ag);
        ag = new AddGraphAction(bundle, "Resource", 6, 3);
        ag.setResourceKey("Resource");
        radarMenu.addActionItem(ag);

        popupMenu.add(radarMenu);
        // The popup is placed just below the text block button, in its parent's coordinates.
        popupMenu.show(textBlockButton.getParent(), textBlockButton.getX(),
                        textBlockButton.getY() + textBlockButton.getHeight());
    }

    /**
     * Menu action carrying a chart type and data type pair for addChartBlock on the current design
     * panel; it is built without tooltip key or icon.
     */
    class AddGraphAction extends ExtAction {

        public int chartType;
        public int dataType;

        public AddGraphAction(ResourceBundle b, String messageKey, int chartType, int dataType) {
            super(b, messageKey, null, null);
            this.chartType = chartType;
            this.dataType = dataType;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            getCurrentDesignPanel().addChartBlock(chartType, dataType);
        }
    }

    /**
     * Syncs the toolbar with the current form and category. The new-info and tab-maintenance
     * buttons show only when the category's flags include 0x800, and new-info is selected when the
     * form's own 0x800 bit is set. Each tab toggle is visible when its tab flag overlaps the
     * category flags and selected when the form has that flag. Example: flags 38918 include 2048,
     * so both buttons show.
     */
    public void updateToolBarState() {
        TemplateMasterReport report = getCurrentReport();
        if (report != null) {
            long flags = getCurrentInfo().def.flags;

            newInfoButton.setVisible((flags & 0x800L) != 0L);
            tabMaintenanceButton.setVisible((flags & 0x800L) != 0L);
            newInfoButton.setSelected(report.isFlagSet(2048L));
            for (ExtJToggleButton b : (LinkedNodeList<ExtJToggleButton>) tabToggleButtons) {
                ToggleAction action = (ToggleAction) b.getAction();
                b.setVisible((flags & action.tabFlag) != 0L);
                b.setSelected(report.isFlagSet(action.tabFlag));
            }
            // In forms mode each component of the current form has its generator reload its
            // context from a new ContextProvider and is then refreshed.
            if (isFormsMode()) {
                TemplateMasterReport tReport = getCurrentReport();
                if (tReport != null) {
                    ExtIterator iter = tReport.generatorCache.extIterator();
                    for (iter.reset(); iter.hasNext(); ){
                        ReportComponent reportComponent = (ReportComponent) iter.next();
                        MasterReport.ReportGenerator rg = reportComponent.getGenerator();
                        rg.loadContext(sandbox, new MasterReport.ContextProvider());
                        reportComponent.refresh();
                    }
                }
            }
        } else {
            // Without a current form the new-info button and all tab toggles are hidden.
            newInfoButton.setVisible(false);
            for (ExtJToggleButton b : (LinkedNodeList<ExtJToggleButton>) tabToggleButtons) {
               b.setVisible(false);
            }
        }
    }

    /**
     * Also serves as a design-mode test: resetTabs enables the editing buttons and refreshTabs
     * disables them.
     */
    public boolean isNewFieldEnabled() {
        return newFieldButton.isEnabled();
    }


    /**
     * Form of the visible card, or null when the pane has no visible card.
     */
    public TemplateMasterReport getCurrentReport() {
        ParentPanel parentPane = tabbedPane.getCurrentPanel();
        if (parentPane != null) {
            return parentPane.report;
        } else {
            return null;
        }
    }


    /**
     * Edits the current form's filter in a FilterEditDialog. An existing filter is handed to the
     * dialog itself; otherwise a new FilterField is made for the current category. When
     * getFieldData() is true, a filter reporting hasNoRoot() is stored as null, removing it. Needs
     * a current form.
     */
    public boolean editFilter() {
        TemplateMasterReport report = getCurrentReport();
        DefaultFieldListProvider provider = sandbox.getProviderFieldList(getCurrentCategoryId());

        FilterField filterField;
        if (report.filter != null) {
            filterField = report.filter;
        } else {
            filterField = new FilterField(sandbox, getCurrentCategoryId(), -1, 4, null);
        }

        FilterEditDialog dialog = new FilterEditDialog(sandbox, provider, filterField);

        dialog.setEditable(true);
        dialog.show();

        if (dialog.getFieldData()) {
            report.filter = filterField.hasNoRoot() ? null : filterField;
            return true;
        }
        return false;
    }

    /**
     * The design view is the second child of a ParentPanel, the "design" card that buildPanels
     * adds second; the cast needs the card to be built.
     */
    public ReportDesignPanel getCurrentDesignPanel() {
        ParentPanel parentPanel = tabbedPane.getCurrentPanel();
        if (parentPanel != null) {
            JScrollPane scrollPane = (JScrollPane) parentPanel.getComponent(1);
            return (ReportDesignPanel) scrollPane.getViewport().getView();
        }

        return null;
    }

    /**
     * The preview is the first child, the "show" card.
     */
    public MasterReport.ReportPanel getCurrentReportPanel() {
        ParentPanel parentPanel = tabbedPane.getCurrentPanel();
        if (parentPanel != null) {
            JScrollPane scrollPane = (JScrollPane) parentPanel.getComponent(0);
            return (MasterReport.ReportPanel) scrollPane.getViewport().getView();
        }

        return null;
    }

    /**
     * Index-based variant that returns null for cards not yet built, which have fewer than two
     * children; the snap-to-grid action relies on this to skip them.
     */
    public ReportDesignPanel getDesignPanel(int index) {
        ParentPanel parentPanel = getParentPanel(index);
        if ((parentPanel != null) && (parentPanel.getComponentCount() > 1)) {
            JScrollPane scrollPane = (JScrollPane) parentPanel.getComponent(1);
            return (ReportDesignPanel) scrollPane.getViewport().getView();
        }

        return null;
    }

    /**
     * Returns the design view in design mode and the preview otherwise, using newFieldButton's
     * enabled state as the mode.
     */
    public Component getActiveComponent() {
        if (isNewFieldEnabled()) {
            return getCurrentDesignPanel();
        } else {
            return getCurrentReportPanel();
        }
    }

    /**
     * Installs the listener on the current category's component list; null detaches it.
     */
    public void setSelectionListener(ReportComponentList.SelectionListener listener) {
        ReportComponentList components = getCurrentComponentList();
        if (components != null) {
            components.setSelectionListener(listener);
        }
    }

    /**
     * Remembers the visible form in the current info so rebuildTabs can reopen it.
     */
    public void saveSelectedTab() {
        if (currentInfo != null) {
            currentInfo.selectedTab = getCurrentReport();
        }
    }

    /**
     * The previous category's selected tab is saved, and the selection listener detached, before
     * the switch. Otherwise the old list would keep notifying this panel. selectionChanged() then refreshes the
     * font controls for the new list.
     */
    public void setCurrentInfo(TemplateEditInfo info) {
        if (info != currentInfo) {
            saveSelectedTab();
            setSelectionListener((ReportComponentList.SelectionListener) null);
            currentInfo = info;
            setSelectionListener((ReportComponentList.SelectionListener) this);
            selectionChanged();

            // The category label is filled from FieldListProvider.c indexed by the category id.
            categoryLabel.setText(MessageFormat.format(bundle.getString("CategoryTypeLabel"), FieldListProvider.c[info.getCategoryId()]));
        }
    }

    public TemplateEditInfoList getEditInfoList() {
        return editInfoList;
    }

    public TemplateEditInfo getCurrentInfo() {
        return currentInfo;
    }

    private ReportComponentList getCurrentComponentList() {
        TemplateEditInfo info = getCurrentInfo();
        if (info != null) {
            return info.getComponentList();
        } else {
            return null;
        }
    }

    private int getCurrentCategoryId() {
        return getCurrentInfo().getCategoryId();
    }

    /**
     * @see java.awt.Component#addNotify()
     */
    @Override
    public void addNotify() {
        super.addNotify();
    }

    /**
     * @see java.awt.Component#removeNotify()
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
    }

    /**
     * Copies the font of the first selected component into the font name, size, bold, italic and
     * underline controls while updating is set. A component without its own font takes
     * categoryTextArea's font if it is an input field with inherited format, else this panel's
     * font. Controls are written only when their value differs. An empty selection leaves them
     * alone.
     */
    @Override
    public void selectionChanged() {
        if (!getCurrentComponentList().isEmpty()) {
            try {
                updating = true;
                ReportComponent c = (ReportComponent)
                                getCurrentComponentList().get(0);

                // Only the first component is read, so a mixed selection shows that component's
                // values.
                Font fnt = c.getFormatFont();
                boolean underline = c.isUnderlined();
                boolean bold = c.getFormat().bold;
                boolean italic = c.isItalic();
                // For fields, we need to check for whether format is inherited
                // to assign font if it is null.
                if (fnt == null) {
                    try {
                        // Any failure while looking up the generator is swallowed and treated like
                        // a field without inherited format.
                        MasterReport.ReportGenerator rg = c.getGenerator();
                        if (rg instanceof ReportInputField &&
                            ((ReportInputField)rg).isFormatInherited()) {
                            fnt = categoryTextArea.getFont();
                        }
                    }
                    catch (Throwable t) {}
                    if (fnt == null) {
                        fnt = getFont();
                    }
                }
                String strFontName = fnt.getName();
                if (!strFontName.equals(fontComboBox.getSelectedItem())) {
                    fontComboBox.getModel().setSelectedItem(strFontName);
                }

                // The size box may hold an Integer or typed text, so its value is compared as text.
                String strSelectedSize = String.valueOf(fontSizeComboBox.getSelectedItem()).trim();
                int iFontSize = fnt.getSize();
                if (!strSelectedSize.equals(Integer.toString(iFontSize))) {
                    fontSizeComboBox.setSelectedItem(new Integer(iFontSize));
                }

                if (boldButton.isSelected() != bold) {
                    boldButton.setSelected(bold);
                }

                if (italic != italicButton.isSelected()) {
                    italicButton.setSelected(getCurrentComponentList().isFirstBold());
                }

                if (underlineButton.isSelected() != underline) {
                    underlineButton.setSelected(underline);
                }
            } finally {
                // Reset in finally so a failure while reading the selection cannot leave the font
                // listeners muted.
                updating = false;
            }
        }
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean b) {
        frozen = b;
    }

    /**
     * Switches every card to its last child, the design view, then enables all editing buttons;
     * this is how design mode is entered.
     */
    public void resetTabs() {
        for (int i = 0; i < getTabCount(); i++) {
            ParentPanel p = getParentPanel(i);
            ((CardLayout) p.getLayout()).last(p);
        }
        // re-add the only panel so it is shown again
        if (tabbedPane.getComponentCount() == 1) {
            // The current panel is looked up before removal; addPanel then re-adds it under its
            // titleOf key and clears the cached current panel.
            ParentPanel p = tabbedPane.getCurrentPanel();
            tabbedPane.removeCurrentPanel();
            tabbedPane.addPanel(p);
            tabbedPane.repaint();
        }
        setButtonsEnabled(true);
    }

    /**
     * Returns every built card to its preview and regenerates its report, then disables the
     * editing buttons; skipped while frozen unless asContainer is true.
     */
    public void refreshTabs(boolean asContainer) {
        if (!isFrozen() || asContainer) {
            for (int i = 0; i < getTabCount(); i++) {
                ParentPanel p = getParentPanel(i);
                p.reset();
            }
            setButtonsEnabled(false);
        }
    }

    /**
     * Enables or disables every design and tab button, including each tab toggle; the disabled
     * state is what isNewFieldEnabled and getActiveComponent read as preview mode.
     */
    public void setButtonsEnabled(boolean b) {
        newFieldButton.setEnabled(b);
        newConditionalButton.setEnabled(b);
        chartBlockButton.setEnabled(b);
        textBlockButton.setEnabled(b);
        ganttBlockButton.setEnabled(b);
        bubbleBlockButton.setEnabled(b);
        matrixBlockButton.setEnabled(b);
        swimlaneBlockButton.setEnabled(b);
        networkBlockButton.setEnabled(b);
        outlineBlockButton.setEnabled(b);
        gridBlockButton.setEnabled(b);
        workflowBlockButton.setEnabled(b);
        stateChangeBlockButton.setEnabled(b);
        generalObjectButton.setEnabled(b);

        fieldPropertiesButton.setEnabled(b);
        sameWidthButton.setEnabled(b);
        sameHeightButton.setEnabled(b);
        sameSizeButton.setEnabled(b);
        alignLeftButton.setEnabled(b);
        alignCenterButton.setEnabled(b);
        alignRightButton.setEnabled(b);
        alignTopButton.setEnabled(b);
        alignMiddleButton.setEnabled(b);
        alignBottomButton.setEnabled(b);
        removeFieldButton.setEnabled(b);
        copyButton.setEnabled(b);
        cutButton.setEnabled(b);
        selectAllButton.setEnabled(b);
        pasteButton.setEnabled(b);
        snapToGridButton.setEnabled(b);
        pushBackButton.setEnabled(b);
        fontComboBox.setEnabled(b);
        fontSizeComboBox.setEnabled(b);
        boldButton.setEnabled(b);

        italicButton.setEnabled(b);
        underlineButton.setEnabled(b);
        foreColorButton.setEnabled(b);
        backColorButton.setEnabled(b);
        newTabButton.setEnabled(b);
        duplicateTabButton.setEnabled(b);
        deleteTabButton.setEnabled(b);
        renameTabButton.setEnabled(b);
        tabPropertiesButton.setEnabled(b);
        permissionButton.setEnabled(b);
        filterButton.setEnabled(b);
        tabMaintenanceButton.setEnabled(b);
        newInfoButton.setEnabled(b);
        for (ExtJToggleButton b1 : (LinkedNodeList<ExtJToggleButton>) tabToggleButtons) {
            b1.setEnabled(b);
        }
    }

    /** Marks the current component list as changed or unchanged. */
    public void setInfoDirty(boolean changed) {
        getCurrentComponentList().modified = changed;
    }

    /**
     * Builds the default TemplateList for a definition: for any id but 0 it looks up each of
     * def.fieldIds in the provider for def.id % 1000, skips ids the provider lacks, and lays the
     * rest out in def.columns columns on one form titled def.title. The global definition (id 0)
     * gets an empty list. Example: the issue entry yields one form with up to 13 fields in 4
     * columns.
     */
    public static TemplateList buildTemplateList(Sandbox sandbox, TemplateSetupDef def) {
        TemplateList tList = new TemplateList(null, def.id);
        tList.reportList = new LinkedList();

        if (def.id != 0) {
            DefaultFieldListProvider provider =
                sandbox.getProviderFieldList(def.id % 1000);

            LinkedNodeList flds = new LinkedNodeList();
            for (int i = 0; i < def.fieldIds.length; i++) {
                Field field = provider.getFieldById(def.fieldIds[i]);
                if (field != null) {
                    flds.addLast(field);
                }
            }

            TemplateMasterReport report = new TemplateMasterReport(def.title, def.flags);
            layoutFields(sandbox, report, flds, def.columns);
            tList.reportList.add(report);
        }

        return tList;
    }

    // Finds the definition for a type; falls back to the global definition
    public static TemplateSetupDef findTemplateDef(int type) {
        // Types above 999 are first reduced by whole thousands, so 1001 and 2001 both find the
        // entry with id 1.
        while (type > 999) {
            type -= 1000;
        }
        for (int i = 0; i < defs.length; i++) {
            if (type == defs[i].id) {
                return defs[i];
            }
        }
        // A type without an entry, e.g. 5, gets the global definition, so callers always receive a
        // definition.
        return defs[defs.length - 1]; // this is the global def
    }

    /**
     * Returns the built-in default list for a type via findTemplateDef and buildTemplateList.
     */
    public static TemplateList getTemplateList(Sandbox sandbox, int type) {
        TemplateSetupDef def = findTemplateDef(type);
        if (def != null) {
            return buildTemplateList(sandbox, def);
        } else {
            Verify.verify(false, "Could not find template type for ID = " + Integer.toString(type));
            TemplateList templateList = new TemplateList(null, type);
            templateList.reportList = new LinkedList();
            return templateList;
        }
    }

    /**
       Insert the default templates. Returns false if any of them could not be inserted.
    */
    public static boolean insertDefaultTemplates(Sandbox sandbox, Database database, SessionData session)
        throws DBInterfaceException {

        // Builds the default list of each definition and, where okToInsert allows, gives its forms
        // database ids and inserts it; a refused list only clears the result and the loop goes on
        // with the rest.
        boolean inserted = true;

        for (int i = 0; i < defs.length; i++) {
            TemplateList tplateList = buildTemplateList(sandbox, defs[i]);

            if (tplateList.okToInsert(database)) {
                tplateList.updateIds(database, session);
                tplateList.insert(database, session, null);
            }
            else {
                inserted = false;
            }
        }
        return inserted;
    }

    /**
     * Callback that fills a new, empty form; upgradeTemplates passes one to addDlgFormForLegacy
     * for each legacy form it creates.
     */
    public interface FormGenerator {
        MasterReport generate(Sandbox sandbox, MasterReport report);
    }


    /**
     * Fills report with five stacked input fields at x=3, width 384: rows at y 3, 31, 59 and 87,
     * each 24 high and 28 apart, then a 120-high box at y 115. The fourth row is an expression
     * field evaluating Now() with a date format derived from entry 3 of
     * FieldDateData.getFormats(); the second carries the User_ label in black.
     */
    public static MasterReport createDocumentLayout(Sandbox sandbox,
                                                    MasterReport report) {
        FieldFormat defaultDateFormat =
            ((FieldFormat) FieldDateData.getFormats().get(3)).derive(1, 0, true);

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(22, 34)),
                   new ReportLayout.ReportLayoutConstraint(3,3,384,24,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(0, 28),
                                        bundle.getString("User_"),
                                        Color.BLACK),
                    new ReportLayout.ReportLayoutConstraint(3,31,384,24,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(22, 17)),
                   new ReportLayout.ReportLayoutConstraint(3, 59, 384, 24, true, false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(Cell.createExpressionFieldWithFormula(sandbox, 0, "Now()",bundle.getString("Time")),
                                        defaultDateFormat, Color.BLACK),
                   new ReportLayout.ReportLayoutConstraint(3,87,384,24,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(22, 1),null, true),
                   new ReportLayout.ReportLayoutConstraint(3, 115, 384, 120, true, true), 1));

        return report;
    }


    /**
     * Fills report with the issue layout: rows at x=3 with y 3, 31 (28 high), 63, 119, 147 and 175
     * (88 high), plus a 448-wide conditional row at y 91. The row at 147 uses the derived date
     * format, as in createDocumentLayout.
     */
    public static MasterReport createIssueLayout(Sandbox sandbox,
                                                 MasterReport report) {
        FieldFormat defaultDateFormat =
            ((FieldFormat) FieldDateData.getFormats().get(3)).derive(1, 0, true);

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(17, 0)),
                   new ReportLayout.ReportLayoutConstraint(3,3,384,24,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(17, 2)),
                   new ReportLayout.ReportLayoutConstraint(3,31,384,28,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(17, 9)),
                   new ReportLayout.ReportLayoutConstraint(3,63,384,24,true,false), (double).825));

        // The conditional cell shows empty text by default and has one style pairing
        // sandbox.getField(17, 36) with a red warning text.
        ConditionalCell condCell = new ConditionalCell(new Cell(Cell.createTextField(sandbox,"")),
            new Object[] { ConditionalCell.createStyle(sandbox.getField(17, 36),
                                 new Cell(Cell.createTextField(sandbox, bundle.getString("Warning_One_or_more_users")),Color.RED)) });

        report.addGenerator(sandbox,
          new ReportInputField(condCell,
                   new ReportLayout.ReportLayoutConstraint(3,91,448,24,false,false), 1));


        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(17, 1)),
                   new ReportLayout.ReportLayoutConstraint(3,119,384,24,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(17, 3),defaultDateFormat,false),
                   new ReportLayout.ReportLayoutConstraint(3,147,384,24,true,false), (double).825));

        report.addGenerator(sandbox,
          new ReportInputField(new Cell(sandbox.getField(17, 4),null, true),
                   new ReportLayout.ReportLayoutConstraint(3, 175, 384, 88, true, true), 1));

        return report;
    }


    /**
     * For each category whose definition flags equal flags, loads that category's stored row for
     * passthrough, reusing one TemplateList whose name is switched per category; each call builds
     * its own SetupPassthru. Results come in category order, and any ExtException makes the whole
     * call return null.
     */
    public static List getCustomTemplateLists(Database db, long flags) {
        try {
            // A new info list is used, so the definitions come from defs rather than from any open
            // panel.
            Iterator iter = new TemplateEditInfoList().iterator();
            TemplateList templateList = new TemplateList(null, 0);
            List passthruList = new LinkedNodeList();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                // Exact equality, not overlap: a category with flags 38918 is picked only when
                // flags is 38918.
                if (info.def.flags == flags) {
                    templateList.name = TemplateList.SETUP_TYPE_NAME + info.getDefId();
                    passthruList.add(templateList.serverGetFormsForPassthru(db));
                }
            }
            return passthruList;
        } catch (ExtException e) {
            return null;
        }
    }

    public static TemplateList loadTemplateList(Sandbox s, int type, boolean doLock) throws Throwable {
        return loadTemplateList(s, type, doLock, true);
    }

    public static TemplateList loadTemplateList(Sandbox s, int type, boolean doLock,
                                                boolean reconnectFields)
        throws Throwable {
        // Starts with no forms; a successful load or remoteGet fills reportList, otherwise it
        // stays null and the defaults below are used.
        TemplateList tlist = new TemplateList(null, type);
        // A sandbox with its own database reads from it. Otherwise the server is asked, but only
        // when Util.isClient() holds. If neither applies, or nothing was found, the built-in default
        // layout is used.
        if (s.getDatabase() != null) {
            tlist.load(s.getDatabase());
        }
        else if (Util.isClient()) {
            tlist.remoteGet(s, doLock);
        }

        if (tlist.reportList == null) {
            tlist = getTemplateList(s, type);
        }

        // Fields are reconnected against the definition found for type, the global one when type
        // has no entry; TemplateEditInfo.load passes false here and reconnects on its own.
        if (reconnectFields) {
            tlist.reconnectfields(findTemplateDef(type), s);
        }
        return tlist;
    }

    /**
     * Maps a setup type to a template id: 4 to 1, 5 to 2, 6 to 1001, anything else to -1.
     * applyTypeFlags feeds the result to setReportFlags, where -1 takes the default case.
     */
    public static int mapTypeToId(int type) {

        switch (type) {
        case 4:
            return 1;
        case 5:
            return 2;
        case 6:
            return 1001;
        default:
            return -1;
        }
    }

    /**
     * Display name for the same three setup types as mapTypeToId; other types show their number.
     */
    public static String getSetupName(int type) {
        switch (type) {
        case 4:
            return bundle.getString("ProjectControlSetupName");
        case 5:
            return bundle.getString("TaskSetupName");
        case 6:
            return bundle.getString("Project_Information_template");
        default:
            return Integer.toString(type);
        }
    }

    /**
     * Sets a form's base flags and folder from its template id: 1, 2, 1001, 2001 and 2002 get 4
     * and the planner folder; 6, 17, 19 and 22 get their own bits and an empty folder; other ids
     * get 0 and keep their folder. The 0x800 bit is then added when isActiveFor holds on the
     * form's flags as they were before this call.
     */
    public static void setReportFlags(int type, TemplateMasterReport report) {
        long flags = 0L;
        switch (type) {
        case 1:
            flags = 4L;
            report.setFolderName(Rights.plannerLabel);
            break;
        case 2:
        case 1001:
            flags = 4L;
            report.setFolderName(Rights.plannerLabel);
            break;
        case 6:
            flags = 1L;
            report.setFolderName("");
            break;
        case 17:
            flags = 64L;
            report.setFolderName("");
            break;
        case 19:
            flags = 4L;
            report.setFolderName("");
            break;
        case 22:
            flags = 131072L;
            report.setFolderName("");
            break;
        case 2001:
        case 2002:
            flags = 4L;
            report.setFolderName(Rights.plannerLabel);
            break;
        default:
            break;
        }
        // Example: a form whose old flags contain 0x2000, given id 17, passes isActiveFor(64) and
        // ends with 64 | 0x800 = 2112.
        if (report.isActiveFor(flags)) {
            report.flags = flags | 0x800L;
        } else {
            report.flags = flags;
        }
    }

    /**
     * Converts an old-format list of one type in place: only when it loads and its first form
     * needs converting are all forms turned into TemplateMasterReports with the given flags and
     * folder, missing ids assigned, and the list written back.
     */
    public static void mergeTemplate(Database db, SessionData session,
                                     int type, long flags, String accessBundle) throws DBInterfaceException {
        TemplateList tList = new TemplateList(null, type);
        if (tList.load(db) && tList.needsConvert()) {
            tList.setFlagAndMerge(db, session, flags, accessBundle, null);
            tList.updateIds(db, session);
            tList.update(db, session, null);
        }
    }

    /**
     * Database upgrade run in a fixed order. It first adds generated New_Document and New_Issue
     * forms with ids -998 and -999 if absent, then converts the project list (1) merging the forms
     * of lists 1001 and 2001 into it, then the task list (2) merging 2002, and finally converts
     * lists 22, 17, 6 and 19 on their own. Merged lists are only read; their forms are appended to
     * the main list, which is what gets saved.
     */
    public static void upgradeTemplates(Sandbox sandbox, Database db,
                                        SessionData session) throws DBInterfaceException {
        TemplateList tList =
            new TemplateList(null, 22);
        tList.addDlgFormForLegacy(sandbox, db, session, -998L,
                                  131072L,
                                  bundle.getString("New_Document"),
                                  new FormGenerator() {
                                      @Override
                                      public MasterReport generate(Sandbox sandbox,
                                                                   MasterReport report) {
                                          return createDocumentLayout(sandbox, report);
                                      }
                                  });


        // Generate a default Issue Template
        tList = new TemplateList(null, 17);
        tList.addDlgFormForLegacy(sandbox, db, session, -999L,
                                  64L,
                                  bundle.getString("New_Issue"),
                                  new FormGenerator() {
                                      @Override
                                      public MasterReport generate(Sandbox sandbox,
                                                                   MasterReport report) {
                                          return createIssueLayout(sandbox, report);
                                      }
                                  });

        tList = new TemplateList(null, 1);
        TemplateList pmoTList = new TemplateList(null, 1001);
        TemplateList projectInfoTList =
            new TemplateList(null, 2001);

        // Lists 1001 and 2001 are merged only when the project list itself needs converting.
        if (tList.load(db) && tList.needsConvert()) {
            tList.setFlagAndMerge(db, session, 6L, Rights.projectControlLabel, null);
            if (pmoTList.load(db)) {
                pmoTList.setFlagAndMerge(db, session, 4100L,
                                         Rights.plannerLabel, tList);
            }
            if (projectInfoTList.load(db)) {
                projectInfoTList.setFlagAndMerge(db, session, 32772L,
                                                 Rights.portfolioControlLabel, tList);
            }
            tList.updateIds(db, session);
            tList.update(db, session, null);
        }

        tList = new TemplateList(null, 2);
        TemplateList taskProjectInfoTList =
            new TemplateList(null, 2002);

        if (tList.load(db) && tList.needsConvert()) {
            tList.setFlagAndMerge(db, session, 4100L, Rights.plannerLabel, null);
            if (taskProjectInfoTList.load(db)) {
                taskProjectInfoTList.setFlagAndMerge(db, session,
                                                     32772L,
                                                     Rights.portfolioControlLabel, tList);
            }
            tList.updateIds(db, session);
            tList.update(db, session, null);
        }

        // Process the various types that have legacy additions
        mergeTemplate(db, session, 22, 131072L, Rights.documentsLabel);
        mergeTemplate(db, session, 17, 64L, Rights.collaborationLabel);
        mergeTemplate(db, session, 6, 1L, Rights.resourcesLabel);
        mergeTemplate(db, session, 19, 32772L, Rights.portfolioControlLabel);
    }

    /**
     * Reloads each category's stored list, re-resolves its fields against the sandbox and writes
     * it back; categories without a stored list are skipped.
     */
    public static void reconnectAllTemplates(Sandbox sandbox, Database db, SessionData session)
        throws DBInterfaceException {

        // Scan all list and reconnect fields
        for (int i = 0; i < defs.length; i++) {
            TemplateSetupDef def = defs[i];
            TemplateList tList = new TemplateList(null, def.id);
            if (tList.load(db)) {
                tList.reconnectfields(def, sandbox);
                tList.update(db, session, null);
            }
        }
    }

    /**
     * Adds one entry per definition, keyed "SetUp." plus its list name, e.g.
     * "SetUp.CustomTemplateList17", valued with the definition's description.
     */
    public static void addSetupKeys(Map values) {
        for (int i = 0; i < defs.length; i++) {
            TemplateSetupDef def = defs[i];
            values.put("SetUp." + def.getListName(),
                       def.toString());
        }
    }

    /**
     * Edits the current form's access list. A form without one starts from a copy of the
     * client-wide AccessFormTabBundle list, or from a single AccessItem when that list is absent.
     * The result is stored only when the dialog returns 1, and an emptied list is stored as null,
     * which isAccessible treats as no restriction.
     */
    public boolean editPermissions() {
        AccessControlManager acm = AccessControlManager.formTabManager();
        acm.setHelpPage("dlgPermissions");
        TemplateMasterReport report = getCurrentReport();
        AccessControlList acl = report.accessList;
        if (acl == null) {
            acl = new AccessControlList();
            AccessControlList global =
                Client.getAccessControlList(Util.getSandbox(), "AccessFormTabBundle");
            if (global != null) {
                acl.clear();
                acl.copyFrom(global);
            } else {
                acl.addItem(new AccessItem(-99, -99L, 65535L));
            }
        }

        if (acm.editItem(acl, getCurrentCategoryId(),
                          MessageFormat.format(bundle.getString("PermissionDlgTitle"),
                                               report.toString())) == 1) {
            if (acl.isEmpty()) {
                report.accessList = null;
            } else {
                report.accessList = acl;
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a toggle button for each client tab whose id shares a bit with the global
     * definition's flags, in tab iterator order; since that mask never contains 0x180, a tab whose
     * id is only 128 gets no button.
     */
    public void addTabToggleButtons() {
        long mask = defs[defs.length - 1].flags;
        for (Iterator iter = Client.tabIterator(); iter.hasNext(); ) {
            Client.Tab tab = (Client.Tab) iter.next();
            if ((tab.id & mask) != 0L) {
                ExtJToggleButton button = new ExtJToggleButton();
                new ToggleAction(tab, button);
                tabToggleButtons.add(button);
            }
        }
    }

    /**
     * Action behind one tab toggle: it keeps its tab flag and button, takes its title and icon
     * from the tab and its tooltip key from "EnableTab" plus the tab id plus "_Tip", and binds
     * itself to the button in the constructor.
     */
    class ToggleAction extends ExtAction {
        public long tabFlag;
        public ExtJToggleButton button;

        public ToggleAction(Client.Tab tab, ExtJToggleButton button) {
            super(tab.title, new BundleString(bundle, "EnableTab" + tab.id + "_Tip"), 0, 0, tab.getMenuIcon());
            this.tabFlag = tab.id;
            this.button = button;
            String buttonKey = tab.title + "Button";
            setResourceKey(buttonKey);
            setPrimaryText("tbaction" + buttonKey);
            this.button.bindAction(this);
        }

        /**
         * Sets or clears the tab flag on the current form to match the button and marks the
         * category modified; ignored when there is no current form.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            TemplateMasterReport report = getCurrentReport();
            if (report != null) {
                setInfoDirty(true);
                report.setFlag(tabFlag, button.isSelected());
            }
        }
     }

    /**
     * One TemplateEditInfo per definition, in defs order, so getFirst is the category with id 1
     * and getLast the global one. The lookups below load a category's TemplateList on demand.
     */
    public static class TemplateEditInfoList extends LinkedNodeList {

        public TemplateEditInfoList() {
            for (int i = 0; i < defs.length; i++) {
                add(new TemplateEditInfo(defs[i]));
            }
        }

        /**
         * Adds form to the first info with that category id, creating an empty list there if none
         * is loaded; an unknown id adds nothing.
         */
        public void addFormToCategory(int defId, Object form) {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                if (info.getCategoryId() != defId) {
                    continue;
                }
                if (info.templateList == null) {
                    info.templateList = new TemplateList(new LinkedList(),defId);
                }
                info.templateList.addForm(form);
                break;
            }
        }

        /**
         * Looks in one category for the form matching r1: a form with r1's id is returned at once;
         * otherwise the last form whose name equals r1's ignoring case, or null. The category is
         * loaded first if needed.
         */
        public TemplateMasterReport findMatchingForm(Sandbox sandbox,
                                                     int categoryId,
                                                     TemplateMasterReport r1) {
            if (r1 == null) {
                return null;
            }

            TemplateMasterReport r2 = null;
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                if (info.getCategoryId() != categoryId) {
                    continue;
                }
                info.ensureLoaded(sandbox);
                for (Iterator formIter = info.getFormsIterator(); formIter.hasNext(); ) {
                    TemplateMasterReport report = (TemplateMasterReport) formIter.next();
                    if (report.getId() == r1.getId()) {
                        return report;
                    } else if (report != null &&
                               report.getName().equalsIgnoreCase(r1.getName())) {
                        r2 = report;
                    }
                }
            }

            return r2;
        }

        /**
         * Searches category which for a form by name and id. Priority: both name and id match,
         * which stops the search, then the last name-only match, then the last id-only match.
         * Example: forms A (id 5) and B (id 7), name "B", flag 5: A is only an id match, B a name
         * match, so B is returned.
         */
        public TemplateMasterReport findForm(Sandbox sandbox, int which, String name,
                                             long flag) {
            TemplateMasterReport r1 = null;
            TemplateMasterReport r2 = null;
            TemplateMasterReport r3 = null;
            Iterator iter = this.iterator();
            while (iter.hasNext() && (r1 == null)) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                if (info.getCategoryId() == which) {
                    info.ensureLoaded(sandbox);
                    Iterator formIter = info.getFormsIterator();
                    while (formIter.hasNext()) {
                        TemplateMasterReport report = (TemplateMasterReport) formIter.next();
                        if (report.getLocalizableString().matches(name)) {
                            if (report.getId() == flag) {
                                r1 = report;
                                break;
                            } else {
                                r2 = report;
                            }
                        } else if (report.getId() == flag) {
                            r3 = report;
                        }
                    }
                }
            }
            if (r1 == null && r2 != null) {
                r1 = r2;
            } else if (r1 == null && r3 != null) {
                r1 = r3;
            }
            return r1;
        }

        /**
         * Installs list in the info whose list name equals list.name, e.g. "CustomTemplateList6";
         * a list with any other name is ignored.
         */
        public void setTemplateListFor(TemplateList list) {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                if ((info.getDef().getListName()).equals(list.name)) {
                    info.templateList = list;
                    break;
                }
            }
        }

        /**
         * Iterator over a category's forms by definition id, loading them unlocked if needed;
         * errors are reported and, like an unknown id, give an empty iterator.
         */
        public ExtIterator getForms(Sandbox sandbox, int which) {
            try {
                Iterator iter = this.iterator();
                while (iter.hasNext()) {
                    TemplateEditInfo info = (TemplateEditInfo) iter.next();
                    if (info.getDef().id == which) {
                        // Loading happens without a lock; a failure jumps to the error report
                        // below.
                        if (info.templateList == null) {
                            info.load(sandbox, false);
                        }
                        return new CollectionExtIterator(
                            info.templateList.reportList);
                    }
                }
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t, "Forms could not be accessed.");
            }

            return new LinkedNodeList.EmptyListItr();
        }

        /**
         * Forms of the entry matching type and flags. For editing, only forms with both 0x800 and
         * a bit of flags are returned, unsorted. Otherwise forms with any bit of flags are
         * returned, preceded for standard entries by matching forms of the global entry, and the
         * combined list is sorted. Errors and unmatched types give an empty iterator.
         */
        public ExtIterator getActiveForms(Sandbox sandbox, int type, long flags, boolean forEdit) {
            try {
                Iterator iter = this.iterator();
                while (iter.hasNext()) {
                    TemplateEditInfo info = (TemplateEditInfo) iter.next();
                    if (info.getDef().matches(type, flags)) {
                        if (info.templateList == null) {
                            info.load(sandbox, false);
                        }
                        if (forEdit) {
                            return new CriteriaExtIterator(info.templateList.reportList,
                                                           new IsActiveForTabCriteria(flags));
                        } else {
                            List activeList = new LinkedNodeList();
                            // standard types also get the matching forms of the last (global) entry
                            if (info.getDef().isStandard()) {
                                // The global entry is last because the constructor adds defs in
                                // order.
                                TemplateEditInfo defInfo = (TemplateEditInfo) getLast();
                                if (defInfo.templateList == null) {
                                    defInfo.load(sandbox, false);
                                }
                                Iterator mIter = defInfo.templateList.getFormsIterator();
                                while (mIter.hasNext()) {
                                    TemplateMasterReport model = (TemplateMasterReport) mIter.next();
                                    if (model.isFlagSet(flags)) {
                                        activeList.add(model);
                                    }
                                }
                            }
                            Iterator objIter = info.templateList.getFormsIterator();
                            while (objIter.hasNext()) {
                                TemplateMasterReport object = (TemplateMasterReport) objIter.next();
                                if (object.isFlagSet(flags)) {
                                    activeList.add(object);
                                }
                            }
                            // Sorted with Collections.sort, so the forms' own ordering decides how
                            // global and category forms interleave.
                            Collections.sort(activeList);

                            return new CollectionExtIterator(activeList);
                        }
                    }
                }
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t, "Forms could not be accessed.");
            }
            return new LinkedNodeList.EmptyListItr();
        }

        /**
         * Keeps every entry; it only drops each loaded list so the next access reloads it.
         */
        @Override
        public void clear() {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                info.templateList = null;
            }
        }

        /**
         * Re-resolves the fields of every loaded list; categories not loaded are skipped.
         */
        public void reconnectAll(Sandbox sandbox) {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                if (info.templateList != null) {
                    info.templateList.reconnectfields(info.def, sandbox);
                }
            }
        }

        /**
         * Refills the combo with all categories sorted by display text through a TreeMap, where
         * two infos with equal text keep only the later one. When selectableInfo is null, the
         * category with id 1 is selected.
         */
        public void fillCombo(JComboBox categoryComboBox,
                              TemplateEditInfo selectableInfo) {
            DefaultComboBoxModel model = (DefaultComboBoxModel) categoryComboBox.getModel();
            model.removeAllElements();

            // add the entries to a map to alphabetize
            Map sorted = new TreeMap();
            Iterator i = iterator();

            while (i.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) i.next();
                sorted.put(info.toString(), info);
                if (selectableInfo == null) {
                    if (info.getCategoryId() == 1) {
                        selectableInfo = info;
                    }
                }
            }

            // now add each string to the document model
            for (i=sorted.values().iterator(); i.hasNext();) {
                model.addElement(i.next());
            }

            if (selectableInfo != null) {
                model.setSelectedItem(selectableInfo);
            }
        }

        /**
         * Loads every category, locking when doLock is set; the first failure propagates and
         * leaves later categories unloaded.
         */
        public void loadAll(Sandbox sandbox, boolean doLock) throws Throwable {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                info.load(sandbox, doLock);
            }
        }

        /**
         * Joins the names of the categories whose loaded forms use field, sep between them; sb may
         * be null and stays null when no category uses it. Example: with sep ", " and two using
         * categories A and B the result is "A, B".
         */
        public StringBuffer appendFieldUsage(Sandbox sandbox,
                                             StringBuffer sb, Field field, String sep) {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                sb= info.appendUsage(sandbox, sb, field, sep);
            }
            return sb;
        }

        /**
         * Unlocks every category; each unlock checks that its list holds a lock, so every list
         * must be loaded.
         */
        public void releaseLocks() {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                info.unlock();
            }
        }

        /**
         * Saves every category whether modified or not; each must have a loaded list.
         */
        public void saveAll(Sandbox sandbox, boolean clearLocks) {
            Iterator iter = this.iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                info.save(sandbox, clearLocks);
            }
        }

        /**
         * Clears field edits in every category; each must have a loaded list.
         */
        public void clearAllFieldEdits(Sandbox sandbox) {
            Iterator iter = iterator();
            while (iter.hasNext()) {
                TemplateEditInfo info = (TemplateEditInfo) iter.next();
                info.clearFieldEdits(sandbox);
            }
        }
    }

    /**
     * Accepts only forms that are active (0x800, 2048) and carry at least one bit of flag;
     * getActiveForms uses it when forms are listed for editing.
     */
    public static class IsActiveForTabCriteria implements Criteria {
        public long flag;

        public IsActiveForTabCriteria(long flag) {
            this.flag = flag;
        }

        @Override
        public boolean accepts(Object o) {
            if (o instanceof TemplateMasterReport) {
                return ((TemplateMasterReport) o).isFlagSet(2048L)
                       && ((TemplateMasterReport) o).isFlagSet(flag);
            }
            return false;
        }

        @Override
        public Object clone() {
            return new IsActiveForTabCriteria(flag);
        }
    }


    /**
     * Per-category edit state: the definition, the lazily loaded TemplateList, the
     * ReportComponentList holding the selection and dirty flag, the tab to reopen, and the set of
     * forms to hide, which it exposes as suppressed values.
     */
    public static class TemplateEditInfo implements SuppressableValues {
        private TemplateSetupDef def;
        private TemplateList templateList;
        /**
         * Shared by every card of the category; its modified flag is the category's dirty flag and
         * its contents the current selection.
         */
        private ReportComponentList componentList = new ReportComponentList();
        /**
         * Form to show when the tabs are rebuilt; null until saveSelectedTab or rebuildTabs sets
         * it.
         */
        private Object selectedTab = null;
        /**
         * Forms that rebuildTabs gives no card; null means none. load rebinds the set to the
         * freshly loaded form objects.
         */
        public HashSet skipForms;
        /**
         * Created on the first getIteratorProvider call from the definition's flags.
         */
        public FieldIteratorProvider iteratorProvider;

        public TemplateEditInfo(TemplateSetupDef def) {
            this.def = def;
        }

        public TemplateSetupDef getDef() {
            return def;
        }

        public long getFlags() {
            return def.flags;
        }

        public  int getDefId() {
            return def.id;
        }

        private ReportComponentList getComponentList() {
            return componentList;
        }

        public boolean isListChanged() {
            if (componentList != null) {
                return componentList.modified;
            } else {
                return false;
            }
        }

        public int getCategoryId() {
            return def.id;
        }

        public Object find(String formName) {
            return templateList.find(formName);
        }

        public Iterator getFormsIterator() {
            return templateList.getFormsIterator();
        }

        /**
         * Loads unlocked if not yet loaded; a failure is reported and the list stays null.
         */
        public void ensureLoaded(Sandbox sandbox) {
            if (templateList == null) {
                try {
                    load(sandbox, false);
                } catch (Throwable t) {
                    ErrorProcessing.report(t);
                }
            }
        }

        /**
         * Loads the stored or default list without field reconnection, then reconnects it with
         * this info's definition; afterwards the selection is cleared and the category marked
         * unmodified.
         */
        public void load(Sandbox sandbox, boolean doLock) throws Throwable {
            templateList = TemplateSetup.loadTemplateList(sandbox, getDefId(), doLock, false);

            templateList.reconnectfields(getDef(), sandbox);
            // Map the skipped forms onto the freshly loaded ones
            if (skipForms != null) {
                // Old entries are matched to new forms by their text via TemplateList.find; forms
                // no longer present are dropped, and a set with no survivors becomes null.
                Iterator iter = skipForms.iterator();
                skipForms = new HashSet();
                while (iter.hasNext()) {
                    Object form = templateList.find(iter.next());
                    if (form != null) {
                        skipForms.add(form);
                    }
                }
                if (skipForms.isEmpty()) {
                    skipForms = null;
                }
            }
            componentList.clear();
            componentList.modified = false;
        }

        /**
         * Rebuilds every form's fields with an edit model that treats nothing as editable, then
         * clears the cached iterator provider; needs a loaded list.
         */
        public void clearFieldEdits(Sandbox sandbox) {
            EditableFieldModel editModel =
                    new EditableFieldModel() {
                        @Override
                        public boolean isEditable(FieldSandbox fieldSandbox,
                                         FieldDataProvider dataProvider,
                                         Field field, Slot slot) {
                            return false;
                        }
                    };

            for (Iterator iter = templateList.getFormsIterator(); iter.hasNext(); ) {
                MasterReport report = (MasterReport) iter.next();
                report.updateFields(sandbox, null, editModel);
            }

            if (iteratorProvider != null) {
                iteratorProvider.clearAll();
            }
        }

        public FieldIteratorProvider getIteratorProvider(Sandbox sandbox) {
            if (iteratorProvider == null) {
                iteratorProvider = new FieldIteratorProvider(sandbox, def.flags);
            }
            return iteratorProvider;
        }

        /**
         * Writes the list, clears the dirty flag and fires message 35 with the definition on the
         * sandbox messenger.
         */
        public void save(Sandbox sandbox, boolean clearLock) {
            templateList.save(clearLock);
            componentList.modified = false;
            sandbox.getSandboxMessenger().fire(def, 35);
        }

        /**
         * Writes an unlocked marker for the list; Verify complains when no lock is held.
         */
        public void unlock() {
            Verify.verify(templateList.getInternalLock() != 0L,
                     "Unlocking not necessary.");
            templateList.quickUnlock();
        }

        public StringBuffer appendUsage(Sandbox sandbox, StringBuffer sb,
                                        Field field, String sep) {
            if (templateList != null && templateList.usesField(sandbox, field)) {
                if (sb == null) {
                    sb = new StringBuffer();
                } else {
                    sb.append(sep);
                }
                sb.append(this.toString());
            }
            return sb;
        }

        @Override
        public String toString() {
            return def.toString();
        }

        @Override
        public HashSet getSuppressed() {
            return skipForms;
        }

        /**
         * Maps each form to its display text in list order.
         */
        @Override
        public Map getValueMap() {
            Map m = new LinkedHashMap();
            Iterator iter = templateList.getFormsIterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                m.put(o, o.toString());
            }
            return m;
        }

        @Override
        public List getValueList() {
            return new ArrayList(getValueMap().values());
        }

        public TemplateList getTemplateList() {
            return templateList;
        }

        @Override
        public void setSuppressed(HashSet skipForms) {
            this.skipForms = skipForms;
        }
    }


    /**
     * Persistent list of forms for one category, stored under name in the setup table as a blob
     * with an internal lock column. It is filled from a database, from the server or from
     * defaults, converted and merged during upgrades, and written back through POSaver.
     */
    public static class TemplateList extends PersistentObject implements Serializable, FormsHolder {
        public static final long serialVersionUID = -5401439220417662216L;

        /**
         * Lock value stored with the row; save(true) and quickUnlock write 0, and unlock expects a
         * nonzero value.
         */
        private long internalLock = 0L;
        public static final String SETUP_TYPE_NAME = "CustomTemplateList";
        /**
         * Row key: SETUP_TYPE_NAME followed by the category id.
         */
        private String name;

        /**
         * Forms of the category; null until loaded or assigned.
         */
        private LinkedList reportList;

        public TemplateList() {
        }

        public TemplateList(LinkedList reportList, int id) {
            this.reportList = reportList;
            name = TemplateList.SETUP_TYPE_NAME + Integer.toString(id);
        }

        /**
         * Returns the name with its trailing number replaced by the first number not used by a form in the list.
         */
        public static String getUniqueName(TemplateList list, String name) {
            // Trailing digits are cut only when something precedes them; otherwise a space is
            // appended. Examples: "Tab 3" becomes "Tab " and yields "Tab 1" if free; "Report"
            // yields "Report 1"; "12" yields "12 1". Numbering starts at 1 and names compare
            // ignoring case.
            int i = name.length() - 1;
            while ((i >= 0) && Character.isDigit(name.charAt(i))) {
                i--;
            }
            if ((i != name.length() - 1) && (i > 0)) {
                name = name.substring(0, i + 1);
            } else if (!name.endsWith(" ")) {
                name = name + " ";
            }

            int j = 1;

            // Each pass rescans all forms for one candidate, so with n consecutive numbers taken
            // the list is scanned n + 1 times.
            while (true) {
                String uniqueName = name + j;
                Object match = null;
                Iterator iter = list.getFormsIterator();
                while (iter.hasNext()) {
                    Object nextForm = iter.next();
                    if (nextForm instanceof MasterReport) {
                        MasterReport nextReport = (MasterReport) nextForm;
                        if ((nextReport).getName().equalsIgnoreCase(uniqueName)) {
                            match = nextForm;
                            break;
                        }
                    }
                }

                if (match == null) {
                    return uniqueName;
                }
                j++;
            }
        }

        /**
         * Process the columns of the POObject
         *
         * @see com.selsaza.psnext.dbinterface.PersistentObject#processColumns(com.selsaza.psnext.dbinterface.ProcessColControl)
         */
        @Override
        public void processColumns(ProcessColControl s) throws DBInterfaceException {
            // Column order: type (name), the blob, then the lock; the lock read back replaces
            // internalLock.
            name = processColumn(s, SetUpTableDef.typeColumn, name, true);
            processBlobColumn(s, SetUpTableDef.setupObjColumn, false);
            setInternalLock(
            processColumn(s, SetUpTableDef.internalLockColumn, getInternalLock(), false));
        }

        public Iterator getFormsIterator() {
            return reportList.iterator();
        }

        public void addForm(Object form) {
            reportList.add(form);
        }

        public void removeForm(Object form) {
            reportList.remove(form);
        }

        public void clearAll() {
            reportList.clear();
        }

        @Override
        public long getInternalLock() {
            return internalLock;
        }

        @Override
        public void setInternalLock(long v) {
            internalLock = v;
        }

        /**
         * Returns the first form whose text matches object's text under Util.namesEqual, or null.
         */
        public Object find(Object object) {
            String name = object.toString();
            Iterator i = reportList.iterator();
            while (i.hasNext()) {
                Object o = i.next();
                if (Util.namesEqual(o.toString(), name)) {
                    return o;
                }
            }
            return null;
        }

        /**
         * First form with that id, or null; every element is cast to MasterReport.
         */
        public Object find(long v) {
            Iterator i = reportList.iterator();
            while (i.hasNext()) {
                MasterReport r = (MasterReport) i.next();
                if (r.getId() == v) {
                    return r;
                }
            }
            return null;
        }

        @Override
        public void remapForms(Sandbox sandbox, Map map) {
            Iterator i = reportList.iterator();
            while (i.hasNext()) {
                MasterReport report = (MasterReport) i.next();
                report.remapForms(sandbox, map);
            }
        }

        /**
         * Prepares and writes the list: forms without an id get one, each form recomputes its used
         * fields, and forms with undo or redo history are recorded in FormsSetup.reportSaveMap and
         * reset, before POSaver writes the row. clearLock sets the lock to 0 first.
         */
        public void save(boolean clearLock) {
            setInternalVersion(-99);
            setDBstate(3);
            if (clearLock) {
                setInternalLock(0L);
            }
            Iterator iter = reportList.iterator();
            while (iter.hasNext()) {
                Object form = iter.next();
                if (form instanceof MasterReport) {
                    MasterReport report = (MasterReport) form;
                    // Forms never given an id (-1) get one from Client.getNextInternalId() before writing.
                    if (report.getId() == -1L) {
                        report.setId(Client.getNextInternalId());
                    }
                    report.computeUsedFields(Util.getSandbox(), true);
                    // Forms for which canUndo() or canRedo() is set are recorded in FormsSetup.reportSaveMap with false,
                    // and reset() is called on them.
                    if (report.getUndoManager().canUndo() ||
                        report.getUndoManager().canRedo()) {
                        if (FormsSetup.reportSaveMap == null) {
                            FormsSetup.reportSaveMap = new HashMap();
                        }
                        FormsSetup.reportSaveMap.put(report, false);
                        report.getUndoManager().reset();
                    }
                }
            }

            POSaver writer = new POSaver(this);
            writer.save();
        }

        /**
         * Writes a Setuphore under the same name with lock 0 through POSaver.
         */
        public void quickUnlock() {
            Setuphore setuphore = new Setuphore(name, 0L);
            setuphore.setInternalVersion(-100);
            setuphore.setDBstate(3);
            POSaver writer = new POSaver(setuphore);
            writer.save();
        }

        /**
         * Loads the setup row named by this list into a new SetupPassthru and returns it.
         */
        public Object serverGetFormsForPassthru(Database db) throws ExtException {
            SetUpTableDef.SetupPassthru setupPassthru = new SetUpTableDef.SetupPassthru();
            setupPassthru.loadFromDatabase(db, name);
            return setupPassthru;
        }


        /**
         * Reads the list from the server. With doLock, a row not locked by the current user raises
         * LockException, the only error passed on; any other failure is reported and leaves
         * reportList as it was, so loadTemplateList falls back to defaults when it was null.
         * Server warnings are reported as a message.
         */
        public void remoteGet(Sandbox sandbox, boolean doLock) throws Throwable {
            try {
                // The WHERE clause compares the type column with the quoted list name, and only
                // the first returned record is used.
                String blobWhere = "WHERE " + SetUpTableDef.typeColumn.getFullName(Client.getDBReqHeader().getMetaData()) + " = " +
                                   PersistentObject.jdbcQuote(name);

                ServletConnection servlet = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getDBReqHeader(),
                                                                                   SetUpTableDef.setupObjColumn, blobWhere, doLock);
                TemplateList tList = (TemplateList) getNextRemoteBlobRecord(servlet);
                if (tList != null) {
                    if (doLock && !tList.isLockedByCurrentUser()) {
                        throw new LockException(tList);
                    }
                    reportList = tList.reportList;
                    internalLock = tList.internalLock;
                    setInternalVersion(tList.getInternalVersion());
                }
                // The select is ended even when nothing was found; its warnings are only reported.
                ArrayList warnings = endRemoteBlobSelect(servlet);
                if (!warnings.isEmpty()) {
                    ErrorProcessing.reportMessage("Got Templates select warnings:\n" +
                                      ServletError.errListToString(warnings,true, true));
                }
            } catch (LockException e) {
                throw e;
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t, "Error during template read. Continuing with default template data.\n" +
                                  "Please try a refresh if you believe this condition is temporary.");
            }
        }

        /**
         * Reads the row for name from db and copies its forms, lock and version into this object.
         * Returns false when no row exists or the select fails; warnings from ending the select
         * are reported, and errors while ending it are ignored.
         */
        public boolean load(Database db) {
            String blobWhere = "WHERE " + SetUpTableDef.typeColumn.getFullName(db.getMetaData()) + " = " +
                               PersistentObject.jdbcQuote(name);
            PersistentObject.POSelect select = null;
            try {
                select = PersistentObject.beginBlobSelect(db, SetUpTableDef.setupObjColumn, blobWhere, false);
                TemplateList tList = (TemplateList) select.nextRecord();
                if (tList != null) {
                    reportList = tList.reportList;
                    internalLock = tList.internalLock;
                    setInternalVersion(tList.getInternalVersion());
                    return true;
                } else {
                    return false;
                }
            } catch (ExtException e) {
                return false;
            } finally {
                if (select != null) {
                    try {
                        PersistentObject.reportWarningsIfNecessary(select.endSelect(),
                                                                   "SELECT warning(s) reported in load Template " +
                                                                   name + ":\n");
                    } catch (ExtException e) {
                    }
                }
            }
        }

        // Returns true if there were ids to update
        public boolean updateIds(Database db, SessionData session) {
            // Gives every form with a negative id a new database id. A failed request is reported
            // and leaves the form at -1, which still counts as updated.
            boolean hadId = false;
            Iterator iter = reportList.iterator();
            while (iter.hasNext()) {
                Object form = iter.next();
                if (form instanceof MasterReport) {
                    MasterReport report = (MasterReport) form;
                    if (report.getId() >= 0L) {
                        continue;
                    }

                    long id = -1L;
                    try {
                        id = NewIDProcessor.getNewIdFromDb(db, session, 1, "generic");

                    } catch (ExtException e) {
                        ErrorProcessing.reportWithContext(e,
                                          "Failed to getID for Default template list");
                    }
                    hadId = true;
                    report.setId(id);
                }
            }
            return hadId;
        }

        // Only the first form of the list is checked for the old format
        public boolean needsConvert() {
            // An empty list never needs conversion; a first form that is not a
            // TemplateMasterReport, or one with no folder, marks the old format.
            if (!reportList.isEmpty()) {

                MasterReport report = (MasterReport) reportList.getFirst();
                return (!(report instanceof TemplateMasterReport)) ||
                    ((TemplateMasterReport) report).hasNoFolder();
            }

            return false;
        }

        /**
         * Converts plain MasterReports in place into TemplateMasterReports keeping their id, or a
         * new one when it is negative (if that request fails the old id stays). Then each form
         * gets flags, with 0x800 added when isActiveFor holds, and the folder. When main is given
         * every form is also appended to it, so both lists then hold the same objects.
         */
        public void setFlagAndMerge(Database db, SessionData session,
                                    long flags, String accessBundle,
                                    TemplateList main) {

            for (ListIterator iter = reportList.listIterator(); iter.hasNext(); ) {
                Object form = iter.next();
                if (!(form instanceof TemplateMasterReport) &&
                    (form instanceof MasterReport)) {
                    MasterReport m = (MasterReport) form;
                    long id = m.getId();
                    if (id < 0L) {
                        try {
                            id = NewIDProcessor.getNewIdFromDb(db, session, 1, "generic");

                        } catch (ExtException e) {
                        }
                    }
                    MasterReport converted = new TemplateMasterReport(m);
                    converted.setId(id);
                    iter.set(converted);
                    form = converted;
                }
                if (form instanceof TemplateMasterReport) {
                    TemplateMasterReport report = (TemplateMasterReport) form;
                    if (report.isActiveFor(flags)) {
                        report.flags = flags | 0x800L;
                    } else {
                        report.flags = flags;
                    }
                    report.setFolderName(accessBundle);

                    if (main != null) {
                        main.addForm(report);
                    }
                }
            }
        }

        /**
         * True as soon as one form contains field.
         */
        public boolean usesField(Sandbox sandbox, Field field) {
            Iterator iter = reportList.iterator();
            while (iter.hasNext()) {
                MasterReport report = (MasterReport) iter.next();
                if (report.containsField(sandbox, field)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Resolves each form's parts against the sandbox with one shared ContextProvider, wraps
         * plain MasterReports in TemplateMasterReports keeping their ids, and attaches def.
         * Collected errors are flushed under a header naming def unless the sandbox's own
         * unresolvable mode is KEEP.
         */
        public void reconnectfields(TemplateSetupDef def, Sandbox sandbox) {
            MasterReport.ContextProvider cp = new MasterReport.ContextProvider();

            if (reportList != null) {
                // listIterator is used to allow element changes
                ListIterator iter = reportList.listIterator();
                while (iter.hasNext()) {
                    MasterReport report = (MasterReport) iter.next();
                    report.resolveParts(sandbox, cp);

                    if (!(report instanceof TemplateMasterReport)) {
                        long id = report.getId();
                        report = new TemplateMasterReport(report);
                        report.setId(id);
                        iter.set(report);
                    }
                    ((TemplateMasterReport)report).setDef(def);
                }
            }

            String header =
                MessageFormat.format(bundle.getString("_0_validation_errors"), def);

            if (sandbox.getOwnUnresolvableMode() != UnresolvableMode.KEEP) {
                cp.flushErrors(header);
            }
        }

        /**
         * Adds one generated form at the front of the stored list, only if the list loads and
         * holds no form with id. Name clashes get " 2", " 3" and so on: with X and X 2 taken, the
         * form is named X 3. The form is active (0x800), the lock is cleared and the list updated.
         */
        public void addDlgFormForLegacy(Sandbox sandbox, Database db,
                                        SessionData session, long id, long flags, String nameBase,
                                        FormGenerator formGen) throws DBInterfaceException {
            if (load(db) && (find(id) == null)) {
                updateIds(db, session);

                String uniqueName = (nameBase);
                if (find(uniqueName) != null) {
                    int i;
                    for (i = 2; find(uniqueName + " " + i) != null; i++) {
                    }
                    uniqueName += " " + i;
                }
                MasterReport report = new TemplateMasterReport(uniqueName,
                                                               flags | 0x800L);
                report.setId(id);
                // The generator fills report before it is inserted at index 0, ahead of the
                // existing forms.
                reportList.add(0, formGen.generate(sandbox, report));
                setInternalLock(0L);
                update(db, session, null);
            }
        }
    }

    /**
     * Form of a template: adds to MasterReport an access list, a filter, grid size, folder, tab
     * flag bits, title and text fonts, and a transient link to its definition, with versioned
     * serialization.
     */
    public static class TemplateMasterReport extends MasterReport {
        public static final long serialVersionUID = 1698001701745625421L;
        /**
         * Null means no restriction; see editPermissions and isAccessible.
         */
        private AccessControlList accessList;
        /**
         * Condition that must not evaluate to false for the form to be shown; null means always
         * shown.
         */
        private FilterField filter;
        /**
         * Grid size; 16 by 16 for forms read from streams before version 2.
         */
        public int gridWidth;
        public int gridHeight;
        /**
         * Folder the form is filed under; null marks an old-format form for needsConvert.
         */
        private LocalizableString folder;
        /**
         * -2049 is every bit except 0x800; forms made by the no-arg constructor or by wrapping a
         * MasterReport keep it until flags are set, and needsDefaultFlags tests for it.
         */
        private long flags = -2049L;
        /**
         * Transient, so a deserialized form has none until reconnectfields calls setDef;
         * getTemplateType then reports -1.
         */
        private transient TemplateSetupDef def;
        private Font titleFont;
        private Font textFont;

        public void setDef(TemplateSetupDef def) {
            this.def = def;
        }

        /**
         * Chooses the preview pane class by definition id; any other id must be the global one
         * (0), which Verify checks, and gets the global forms pane. Needs def to be set.
         */
        public Component createCargoPane(Sandbox sandbox, long l) {
            switch (def.id) {
                case 1:
                    return new Initiator.ProjectControlProjectPane(sandbox, this, l);
                case 2:
                    return new TaskTemplateAction.TaskReportPane(sandbox, this, l);
                case 6:
                    return new MasterReportCargoProvider.ResourceCargoPane(sandbox, this, l);
                case 10:
                    return new MasterReportCargoProvider.UserCargoPane(sandbox, this, l);
                case 11:
                    return new MasterReportCargoProvider.CostCargoPane(sandbox, this, l);
                case 14:
                    return new MasterReportCargoProvider.TimesheetCargoPane(sandbox, this, l);
                case 17:
                    return new CollaborationComponent.IssueCargoPane(sandbox, this, l);
                case 19:
                    return new MasterReportCargoProvider.PortfolioPane(sandbox, this, l);
                case 22:
                    return new DocumentsComponent.DocumentCargoPane(sandbox, this, l);
                default:
                    Verify.verify(def.id == 0, "Expected Task FDP when creating form. Got: " + def.toString());
                    return new MasterReportCargoProvider.GlobalFormsPane(sandbox, this, l);
            }
        }

        public int getTemplateType() {
            int type = -1;
            if (def != null) {
                type = def.id;
            }
            return type;
        }

        public TemplateMasterReport() {}

        /** Whether the form still has the flags of the no-arg constructor (no type flags yet). */
        public boolean needsDefaultFlags() {
            return flags == -2049L;
        }

        /** Gives a form without type flags the defaults of the template type of the given tag. */
        public void applyTypeFlags(int tagId) {
            // Because -2049 includes 0x2000, isActiveFor is true for every id except 2, so tag 4
            // maps to id 1 and ends with 4 | 0x800 = 2052, and an unknown tag gives -1 and ends
            // with 0x800.
            if (needsDefaultFlags()) {
                setReportFlags(mapTypeToId(tagId), this);
            }
        }

        /**
         * New forms get id -1, which save and updateIds later replace.
         */
        public TemplateMasterReport(String name, String folderName, long flags) {
            super(-1L, name, true);
            this.flags = flags;
            setFolderName(folderName);
        }

        public TemplateMasterReport(String name, long flags) {
            this(name, null, flags);
        }

        public void refreshAccess() {
            if (accessList != null) {
                accessList.refreshNames();
            }
        }

        public void applyAccess() {
            if (accessList != null) {
                accessList.recalculateItems();
            }
        }

        public void resetAccess() {
            if (accessList != null) {
                accessList.clearItemValues();
            }
        }

        /**
         * Active when 0x800 is set, or when 0x2000 is set and flag is not 2. Example: flags 0x2000
         * give false for flag 2 and true for flag 4.
         */
        public boolean isActiveFor(long flag) {
            return (flags & 0x800L) != 0L || flag != 2L && (flags & 0x2000L) != 0L;
        }

        public void setFlag(long flag, boolean set) {
            if (set) {
                flags |= flag;
            } else {
                flags &= ~flag;
            }
        }

        public boolean hasNoFolder() {
            return folder == null;
        }

        /**
         * An empty or missing folder displays as the bundle's DefaultFolderName.
         */
        public String getFolderName() {
            if (folder != null && !folder.getLocalized().isEmpty()) {
                return folder.getLocalized();
            }
            return bundle.getString("DefaultFolderName");
        }

        /**
         * Creates an empty folder on demand so callers always receive an object.
         */
        public LocalizableString getFolder() {
            if (folder == null) {
                folder = new LocalizableString("");
            }
            return folder;
        }

        /**
         * A concrete folder name is compared with the folder through Util.q; null, empty or the
         * default folder name matches forms whose folder is null or empty.
         */
        public boolean isInFolder(Object o) {
            if (o != null && !o.toString().isEmpty() && !o.equals(bundle.getString("DefaultFolderName"))) {
                return Util.q.compare(o, folder) == 0;
            }
            return folder == null || folder.toString().isEmpty();
        }

        /**
         * A null name only ensures a folder exists. The default folder name is never written into
         * an empty folder, so it stays empty and getFolderName still shows the default; a
         * non-empty folder does take it.
         */
        public void setFolderName(String name) {
            if (name != null) {
                if (folder == null) {
                    folder = new LocalizableString("");
                }
                if (!folder.getLocalized().isEmpty() || !name.equals(bundle.getString("DefaultFolderName"))) {
                    folder.setValue(name);
                }
            } else if (folder == null) {
                folder = new LocalizableString("");
            }
        }

        public boolean isFlagSet(long flag) {
            return (flags & flag) != 0L;
        }

        /**
         * Adjusts flags when a form moves to a setup type: type 4 keeps only the 0x800 bit and
         * adds 4, type 5 sets exactly 4, and type 6 gives 2052 (0x804) if 0x800 or 0x2000 was set
         * and 4 otherwise; all three move it to the planner folder. Example: type 4 on 0x2804
         * gives 0x804.
         */
        public void setFlagsForType(int type) {
            switch (type) {
                case 4:
                    flags = flags & 0x800L | 4L;
                    setFolderName(Rights.plannerLabel);
                    break;
                case 5:
                    flags = 4L;
                    setFolderName(Rights.plannerLabel);
                    break;
                case 6:
                    if ((flags & 0x2800L) != 0L) {
                        flags = 2052L;
                    } else {
                        flags = 4L;
                    }
                    setFolderName(Rights.plannerLabel);
                    break;
                default:
                    break;
            }
        }

        /**
         * Clears 0x2000 so activity is decided by 0x800 alone.
         */
        public void setActive(boolean active) {
            flags &= ~0x2000L;
            if (active) {
                flags |= 0x800L;
            } else {
                flags &= ~0x800L;
            }
        }

        /**
         * Copies through the copy constructor, which keeps the same access list and filter; the
         * typed overload below gives the copy its own access list.
         */
        @Override
        public MasterReport duplicate(Object sandbox) {
            return new TemplateMasterReport((Sandbox) sandbox, this);
        }

        public TemplateMasterReport duplicate(Sandbox sandbox) {
            TemplateMasterReport report = new TemplateMasterReport(sandbox, this);
            if (accessList != null) {
                report.accessList = new AccessControlList(accessList);
            }
            // The access list is deep-copied. The filter is cloned only when getFieldId() is negative,
            // otherwise the duplicate shares the same filter object.
            if (filter != null && filter.getFieldId() < 0) {
                report.filter = (FilterField) filter.clone();
            }
            return report;
        }

        /**
         * Copy constructor: takes references to the access list and filter plus the flags and grid
         * size; folder and fonts are left to the caller, as duplicateTab sets them.
         */
        public TemplateMasterReport(Sandbox sandbox, TemplateMasterReport report) {
            super(sandbox, report);
            accessList = report.accessList;
            flags = report.flags;
            filter = report.filter;
            gridWidth = report.gridWidth;
            gridHeight = report.gridHeight;
        }

        /**
         * After the base copy, a TemplateMasterReport source also passes its access list and
         * filter references, flags and grid size.
         */
        @Override
        public void copyFrom(MasterReport report) {
            super.copyFrom(report);
            if (report instanceof TemplateMasterReport) {
                TemplateMasterReport source = (TemplateMasterReport) report;
                accessList = source.accessList;
                flags = source.flags;
                filter = source.filter;
                gridWidth = source.gridWidth;
                gridHeight = source.gridHeight;
            }
        }

        /**
         * Wraps an older MasterReport; its access list starts as a copy of the client-wide
         * AccessFormTabBundle list when one exists, and its flags stay at -2049 until the caller
         * sets them.
         */
        public TemplateMasterReport(MasterReport report) {
            super(null, report);
            AccessControlList list = Client.getAccessControlList(Util.getSandbox(), "AccessFormTabBundle");
            if (list != null) {
                accessList = new AccessControlList(list);
            }
        }

        public int getGridWidth() {
            return gridWidth;
        }

        public int getGridHeight() {
            return gridHeight;
        }

        @Override
        public void resolveParts(Sandbox sandbox, MasterReport.ContextProvider provider) {
            super.resolveParts(sandbox, provider);
            if (filter != null) {
                MasterReport.ContextProvider localProvider = new MasterReport.ContextProvider();
                // Filters with a negative getFieldId() are resolved in place. Others are replaced by the
                // object resolveSelf() returns. If either step fails, the filter is dropped and an error is
                // recorded on the shared provider.
                if (filter.getFieldId() < 0) {
                    if (!filter.validateWith(sandbox, localProvider.k)) {
                        provider.recordFilterError(bundle.getString("Could_not_resolve_filter_field"), filter, null);
                        filter = null;
                    }
                } else {
                    Object o = filter.resolveSelf((FieldSandbox) sandbox);
                    if (o instanceof FilterField) {
                        filter = (FilterField) o;
                    } else {
                        provider.recordFilterError(bundle.getString("Could_not_resolve_filter_field"), filter, null);
                        filter = null;
                    }
                }
            }
        }

        /**
         * Writes version 6, the base form, then the fields in the order readExternal expects; a
         * missing folder is first created empty.
         */
        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            output.writeInt(6);
            super.writeExternal(output);
            output.writeObject(accessList);
            // The filter is written through DummyField.toSerializable.
            output.writeObject(DummyField.toSerializable(filter));
            output.writeLong(flags);
            output.writeInt(gridWidth);
            output.writeInt(gridHeight);
            if (folder == null) {
                folder = new LocalizableString("");
            }
            output.writeObject(folder);
            output.writeObject(titleFont);
            output.writeObject(textFont);
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            // the leading int is the stream version; older versions lack later fields
            int version = input.readInt();
            super.readExternal(input);
            accessList = (AccessControlList) input.readObject();
            filter = (FilterField) input.readObject();
            // Versions 0 to 2 stored no long flags: version 0 becomes 8192 (0x2000); versions 1
            // and 2 read an int where 2 gives 8192, 1 gives 2048 (0x800) and any other value 0.
            if (version == 0) {
                flags = 8192L;
            } else if (version < 3) {
                int oldFlag = input.readInt();
                if (oldFlag == 2L) {
                    flags = 8192L;
                } else if (oldFlag == 1) {
                    flags = 2048L;
                } else {
                    flags = 0L;
                }
            } else {
                flags = input.readLong();
            }
            // Streams before version 2 get a 16 by 16 grid.
            if (version > 1) {
                gridWidth = input.readInt();
                gridHeight = input.readInt();
            } else {
                gridWidth = 16;
                gridHeight = 16;
            }
            // Versions 3 to 5 hold the folder as a String, 6 and later as a LocalizableString;
            // older streams leave the folder null, so needsConvert treats such a form as old.
            if (version > 2) {
                if (version > 5) {
                    folder = (LocalizableString) input.readObject();
                } else {
                    setFolderName((String) input.readObject());
                }
            }
            if (version > 3) {
                titleFont = Util.resolveFont((Font) input.readObject());
                textFont = Util.resolveFont((Font) input.readObject());
            } else {
                // Before version 4 both fonts become the same plain Tahoma 11 font.
                titleFont = new Font("Tahoma", 0, 11);
                textFont = titleFont;
            }
            // Forms older than version 5 have bit 4096 recomputed: with any bit of 32770 set, a
            // form without 4 gets 4 added and 4096 cleared, and one with 4 gets 4096; otherwise
            // having 4 adds 4096. Example: read flags 2 become 6.
            if (version < 5) {
                if (isFlagSet(32770L)) {
                    if (!isFlagSet(4L)) {
                        setFlag(4096L, false);
                        setFlag(4L, true);
                    } else {
                        setFlag(4096L, true);
                    }
                } else if (isFlagSet(4L)) {
                    setFlag(4096L, true);
                }
            }
        }

        /**
         * Checks permissions, the filter and, unless ignoreWorkflow is set, whether the
         * current workflow node hides this form.
         */
        public boolean isAccessible(Sandbox sandbox, FieldDataProvider provider, boolean ignoreWorkflow) {
            // An access list is refreshed from the provider, or from the sandbox's global provider
            // when there is none, in which case an empty list hides the form; the current user
            // then needs the Access right. A filter yielding false hides it, and one yielding no
            // result leaves it visible. A null sandbox skips every check.
            if (sandbox != null) {
                if (accessList != null) {
                    if (provider != null) {
                        accessList.refreshFromProvider(provider, sandbox);
                    } else {
                        if (accessList.isEmpty()) {
                            return false;
                        }
                        accessList.refreshFromProvider(sandbox.getGlobal(), sandbox);
                    }
                    if (!AccessControlManager.formTabManager().allowsCurrentUser(accessList, "Access")) {
                        return false;
                    }
                }
                if (filter != null) {
                    // Without a provider, a filter is evaluated against an empty Project only if
                    // allChildrenConstant() allows it. Otherwise the form is hidden.
                    if (provider == null) {
                        if (!filter.allChildrenConstant()) {
                            return false;
                        }
                        provider = new Project();
                    }
                    FieldBooleanData data = (FieldBooleanData) filter.getDataSafe((FieldSandbox) sandbox, provider, (Slot) null);
                    if (data != null && !data.getValue()) {
                        return false;
                    }
                }
                // Workflow checks apply only to WorkFlowInfoProvider providers that have an item.
                if (!ignoreWorkflow && provider instanceof WorkFlowInfoProvider) {
                    WorkFlowItem item = ((WorkFlowInfoProvider) provider).getItem(sandbox);
                    if (item != null) {
                        WorkFlowState state = ((WorkFlowInfoProvider) provider).getState(sandbox);
                        // When the current workflow state maps to a node with form settings, that
                        // node alone decides: a matching entry with flag 2 hides the form, and
                        // anything else shows it. Only when no such node exists does the item's
                        // getFormNode() node get the same check.
                        if (state != null) {
                            WorkFlowNode node = item.findNodeById(state.getLatestNodeId());
                            if (node != null && !node.getForms().isEmpty()) {
                                WFFormData formData = node.findFormById(getId());
                                if (formData != null && formData.hasFlag(2)) {
                                    return false;
                                }
                                return true;
                            }
                        }
                        WorkFlowNode node = item.getFormNode();
                        if (node != null && !node.getForms().isEmpty()) {
                            WFFormData formData = node.findFormById(getId());
                            if (formData != null && formData.hasFlag(2)) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        }

        @Override
        public boolean validateAccess(Sandbox sandbox, FieldDataProvider provider) {
            return isAccessible(sandbox, provider, false);
        }

        public void setTitleFont(Font titleFont) {
            this.titleFont = titleFont;
        }

        public Font getTitleFont() {
            return titleFont;
        }

        public void setTextFont(Font textFont) {
            this.textFont = textFont;
        }

        public Font getTextFont() {
            return textFont;
        }

        public void setLocalizableName(LocalizableString string) {
            super.a(string);
        }

        @Override
        public LocalizableString getLocalizableString() {
            return super.getLocalizableString();
        }

        /**
         * Returns a lightweight reference holding id, name, folder and template type instead of
         * the whole form.
         */
        @Override
        public SerializableReferenceProvider getSerializableReference() {
            return new TemplateMasterReportSRP(getId(), getLocalizableString(), getFolder(), getTemplateType());
        }

        /**
         * Resolves to the sandbox's form by name and template type in BY_NAME mode, otherwise by
         * id; when the sandbox's own unresolvable mode is KEEP, an unresolved reference resolves
         * to this form.
         */
        @Override
        public SerializableReferenceProvider resolve(Sandbox sandbox) {
            Object o = null;
            TemplateMasterReport report;
            if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
                report = sandbox.findTemplateMasterReport(getName(), getTemplateType(), false);
            } else {
                report = sandbox.findTemplateMasterReport(getId());
            }
            if (sandbox.getOwnUnresolvableMode() == UnresolvableMode.KEEP && report == null) {
                report = this;
            }
            return report;
        }

        /**
         * Override of a(LocalizableString) that replaces the folder object;
         * TemplateMasterReportSRP's constructor uses it to set the folder.
         */
        @Override
        public void a(LocalizableString folder) {
            this.folder = folder;
        }

        @Override
        public void getLocalizableItems(Object o, long l, String s, List<LocalizableItem> list) {
            // The folder is offered for localization only when folder.isEmpty() is false.
            if (folder != null && !folder.isEmpty()) {
                list.add(new LocalizableItem(this, l, s + ".Folder", getFolder(), false));
            }
            super.getLocalizableItems(o, l, s, list);
        }
    }

    /**
     * Reference form holding only id, name, folder and template type; it resolves to the real form
     * and serializes as the base form followed by an int 0 and the template type.
     */
    public static class TemplateMasterReportSRP extends TemplateMasterReport implements SerializableReferenceProvider,
            Externalizable {
        /**
         * Kept separately because this object never has a definition set.
         */
        private int templateType = -1;

        public TemplateMasterReportSRP() {}

        public TemplateMasterReportSRP(long id, LocalizableString name, LocalizableString folder, int templateType) {
            setId(id);
            a(folder);
            setLocalizableName(name);
            this.templateType = templateType;
        }

        @Override
        public int getTemplateType() {
            return templateType;
        }

        @Override
        public SerializableReferenceProvider getSerializableReference() {
            return this;
        }

        @Override
        public SerializableReferenceProvider resolve(Sandbox sandbox) {
            Object o = null;
            TemplateMasterReport report;
            // The name lookup uses the localized name text.
            if (sandbox.getResolveMode() == ResolveMode.BY_NAME) {
                report = sandbox.findTemplateMasterReport(getLocalizableString().getLocalized(), templateType, false);
            } else {
                report = sandbox.findTemplateMasterReport(getId());
            }
            if (sandbox.getOwnUnresolvableMode() == UnresolvableMode.KEEP && report == null) {
                report = this;
            }
            return report;
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            // The int written as 0 by writeExternal is read and discarded before the type.
            super.readExternal(input);
            input.readInt();
            templateType = input.readInt();
        }

        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            super.writeExternal(output);
            output.writeInt(0);
            output.writeInt(templateType);
        }
    }

    /**
     * Card for one form, itself a CardLayout holding a "show" preview and a "design" view; both
     * are built on first display, and built records whether they exist.
     */
    class ParentPanel extends JPanel {
        public TemplateMasterReport report;
        public boolean built = false;

        public ParentPanel(TemplateMasterReport report) {
            // Inner cards are switched by name ("show", "design") or by first and last order.
            super(new CardLayout());
            this.report = report;
        }

        /**
         * Built cards switch to the preview and regenerate its report; unbuilt cards are left
         * alone.
         */
        public void reset() {
            if (built) {
                ((CardLayout) getLayout()).first(this);
                ((MasterReport.ReportPanel) ((JScrollPane) getComponent(0)).getViewport()
                        .getView()).generateReport();
            }
        }

        /**
         * Builds the design view over the current category's component list and the preview of
         * report, both with the category's iterator provider, and adds the preview first so it is
         * child 0 and the default card. It reads the current info, so it must run while this
         * form's category is current.
         */
        public void buildPanels() {
            ReportDesignPanel designPanel =
                new ReportDesignPanel(getCurrentComponentList(), getCurrentCategoryId(), true);
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(designPanel);
            // Both scroll panes move 20 pixels per horizontal unit.
            scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
            scrollPane.setBorder(null);

            MasterReport.ReportPanel reportPanel;
            reportPanel = new MasterReport.ReportPanel(true);

            designPanel.setSandbox(sandbox);
            designPanel.setFieldIteratorProvider(getCurrentInfo().getIteratorProvider(sandbox));
            designPanel.setReport(report);
            designPanel.snapToGrid = snapToGrid;
            reportPanel.loadReport(report,
                          getCurrentInfo().getIteratorProvider(sandbox));
            designPanel.updateComponentNames();

            JScrollPane designPane = new JScrollPane();
            designPane.setViewportView(reportPanel);
            designPane.getHorizontalScrollBar().setUnitIncrement(20);
            designPane.setBorder(null);

            add(designPane, "show");
            add(scrollPane, "design");
            built = true;
        }

        /** Builds the panels the first time the panel is shown. */
        @Override
        public void setVisible(boolean b) {
            // In forms mode a card built here switches to its design view instead of the default
            // preview.
            if (b && !built) {
                buildPanels();
                if (isFormsMode()) {
                    ((CardLayout) getLayout()).show(this,"design");
                }
            }
            super.setVisible(b);
        }
    }

    /**
     * Import options dialog for forms config files. selectedOption becomes 0 for rename, 1 for
     * overwrite, 4 for replace group and -1 for skip; cancel leaves the initial -1, the same value
     * as skip.
     */
    public static class FormsCFGOptionsDlg extends ExtJDialog {
        private JPanel optionsPanel = new JPanel();
        private ExtJRadioButton replaceGroupButton = new ExtJRadioButton();
        private ExtJRadioButton skipButton = new ExtJRadioButton();
        private ExtJRadioButton renameButton = new ExtJRadioButton();
        private ExtJRadioButton overwriteButton = new ExtJRadioButton();
        private ButtonGroup optionGroup = new ButtonGroup();
        private JPanel buttonPanel = new JPanel();
        private ExtJButton helpButton = new ExtJButton();
        private ExtJButton cancelButton = new ExtJButton();
        private ExtJButton okButton = new ExtJButton();
        private BorderLayout borderLayout = new BorderLayout();
        public int selectedOption;

        /**
         * Rename is preselected; initialization errors are reported rather than thrown.
         */
        public FormsCFGOptionsDlg() throws HeadlessException {
            super(Client.getBaseFrame());
            setName("dlgFormsCFGOptions");
            try {
                selectedOption = -1;
                jbInit();
                renameButton.setSelected(true);
                pack();
            } catch (Exception e) {
                ErrorProcessing.reportWithContext(e, "Initialization error in ReportCFGOptionsDialog");
            }
        }

        /**
         * Lays out the four options one per row under a label, groups them so only one is
         * selected, and puts OK, Cancel and Help on the bottom row after a blank cell.
         */
        private void jbInit() throws Exception {
            renameButton.setName("rbOptionRename");
            skipButton.setName("rbOptionSkip");
            overwriteButton.setName("rbOptionOverwrite");
            replaceGroupButton.setName("rbOptionReplaceGroup");
            optionsPanel.setLayout(new GridLayout(0, 1, 0, 2));
            optionsPanel.setBorder(BorderFactory.createEtchedBorder());
            getContentPane().setLayout(borderLayout);
            renameButton.bindBundle(bundle, "Rename_Automatically_rename");
            skipButton.bindBundle(bundle, "Skip_Skip_imported_tabs_when");
            overwriteButton.bindBundle(bundle, "Overwrite_Overwrite_an_existing");
            replaceGroupButton.bindBundle(bundle, "Replace_group_Remove_all");
            helpButton.setBundleText(bundle, "Help");
            helpButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onHelp(e);
                }
            });
            cancelButton.setBundleText(bundle, "Cancel");
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onCancel(e);
                }
            });
            okButton.setBundleText(bundle, "OK");
            okButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onOk(e);
                }
            });
            buttonPanel.setLayout(new GridLayout(1, 0, 5, 0));
            setTitle(bundle.getString("Forms_Config_File_Import"));
            getContentPane().add(optionsPanel, BorderLayout.CENTER);
            optionsPanel.add(new ExtJLabel(bundle, "Forms_Import_Options_Cancelling"));
            optionsPanel.add(renameButton, null);
            optionsPanel.add(skipButton, null);
            optionsPanel.add(overwriteButton, null);
            optionsPanel.add(replaceGroupButton, null);
            optionGroup.add(renameButton);
            optionGroup.add(overwriteButton);
            optionGroup.add(replaceGroupButton);
            optionGroup.add(skipButton);
            buttonPanel.add(new JLabel(""), null);
            buttonPanel.add(okButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        }

        public void onOk(ActionEvent e) {
            if (renameButton.isSelected()) {
                selectedOption = 0;
            } else if (replaceGroupButton.isSelected()) {
                selectedOption = 4;
            } else if (overwriteButton.isSelected()) {
                selectedOption = 1;
            } else if (skipButton.isSelected()) {
                selectedOption = -1;
            }
            dispose();
        }

        public void onCancel(ActionEvent e) {
            dispose();
        }

        public void onHelp(ActionEvent e) {
            openHelp("dlgFormsConfigFileImport");
        }
    }

    /**
     * Dialog over a TabGrid for hiding tabs; OK is refused while every tab is hidden.
     */
    public static class HideTabsDlg extends ExtJDialog {
        public boolean confirmed;
        public TabGrid tabGrid;

        public void onOk(ActionEvent e) {
            // At least one tab must stay visible; e.g. with 3 rows and 3 hidden tabs a warning is
            // shown and the dialog stays open.
            if (tabGrid.hiddenTabs.size() < tabGrid.getNumRows()) {
                confirmed = true;
                dispose();
            } else {
                MessageDialog.showWarning(bundle, "You_may_not_hide_all_the_tabs_");
            }
        }

        public void onCancel(ActionEvent e) {
            dispose();
        }

        public void onHelp(ActionEvent e) {
            openHelp(null);
        }
    }

    /**
     * Two-column grid model: column 0 is an editable check box that is true when the tab is not in
     * hiddenTabs, column 1 the tab's text. Highlight and focus painting are switched off; tabs and
     * hiddenTabs must be set before use.
     */
    static class TabGrid extends PopupMenuGrid implements GridDataModel {
        public Object[] tabs;
        public Set hiddenTabs;

        @Override
        public void configureRenderer(int row, int column, GridCellRendererInfo info) {
            super.configureRenderer(row, column, info);
            info.setForeground(getCellForeground(false));
            info.setBackground(getCellBackground(false));
            info.setHighlighted(false);
            info.setFocused(false);
        }

        @Override
        public void configureEditor(int row, int column, EventObject event, GridCellEditorInfo info, Object value) {
            super.configureEditor(row, column, event, info, value);
            info.setHighlighted(false);
            info.setFocused(false);
        }

        @Override
        public Object getRowHeaderValue(int row) {
            return null;
        }

        @Override
        public HelpInfo getColumnHeaderHelpInfo(int column) {
            return null;
        }

        @Override
        public int getNumRows() {
            return tabs.length;
        }

        @Override
        public int getNumColumns() {
            return 2;
        }

        @Override
        public Object getColumnHeaderValue(int column) {
            return "";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getCellValue(int row, int column) {
            Object tab = tabs[row];
            if (column == 0) {
                return new Boolean(!hiddenTabs.contains(tab));
            }
            return tab.toString();
        }

        /**
         * A Boolean in column 0 changes membership in hiddenTabs: true removes the tab, false adds
         * it; other values are rejected.
         */
        @Override
        public boolean setCellValue(Object value, int row, int column) {
            if (value instanceof Boolean) {
                Object tab = tabs[row];
                if ((Boolean) value) {
                    hiddenTabs.remove(tab);
                } else {
                    hiddenTabs.add(tab);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean clear(int row, int column) {
            return false;
        }
    }

    /**
     * CardLayout container for the ParentPanels of the current category. Cards are keyed by
     * titleOf their form, so a rename must re-register the card; a double click opens tab
     * maintenance unless the panel is frozen.
     */
    class TabbedPaneListener extends JPanel implements MouseListener {
        private static final long serialVersionUID = 1L;
        /**
         * Cache for getCurrentPanel; reset to null whenever a card is added or removed.
         */
        public ParentPanel currentPanel;

        public TabbedPaneListener() {
            super(new CardLayout());
            // The pane listens to clicks on itself.
            addMouseListener(this);
            setName("tbpTemplateSetup");
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() > 1 && !isFrozen()) {
                showMaintenanceDialog();
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        /**
         * Card key: the folder display name directly followed by the form name, e.g. folder
         * "Plans" and name "Q1" give "PlansQ1"; other objects use toString and null gives "".
         */
        public String titleOf(Object tabObj) {
            if (tabObj instanceof TemplateMasterReport) {
                return ((TemplateMasterReport) tabObj).getFolderName() + ((TemplateMasterReport) tabObj).getName();
            } else if (tabObj != null) {
                return tabObj.toString();
            } else {
                return "";
            }
        }

        public void addPanel(ParentPanel parent) {
            // Adding a card resets the cached current panel.
            add(parent, titleOf(parent.report));
            currentPanel = null;
        }

        public int getPanelCount() {
            return getComponentCount();
        }

        public void removeCurrentPanel() {
            remove(getCurrentPanel());
            currentPanel = null;
        }

        /**
         * Returns the cached panel while it is visible; otherwise scans for the visible child,
         * since CardLayout keeps only the shown card visible. Returns null when no child is
         * visible.
         */
        public ParentPanel getCurrentPanel() {
            if ((currentPanel == null) || !currentPanel.isVisible()) {
                for (int i = 0; i < getComponentCount(); i++) {
                    Component c = getComponent(i);
                    if (c.isVisible()) {
                        currentPanel = (ParentPanel) c;
                        break;
                    }
                }
            }
            return currentPanel;
        }

        /**
         * Because the key includes the name, the card is removed from the layout, the form
         * retitled, and the card re-added and shown under its new key.
         */
        public void renameCurrent(String newTitle) {
            ParentPanel thePanel = getCurrentPanel();
            CardLayout cl = (CardLayout) getLayout();
            cl.removeLayoutComponent(thePanel);
            (thePanel.report).setTitleText(newTitle);
            cl.addLayoutComponent(thePanel, titleOf(thePanel.report));
            cl.show(this, titleOf(thePanel.report));
        }

        /**
         * Switching cards also refreshes the toolbar for the form now shown.
         */
        public void showPanelFor(Object tabObj) {
            CardLayout cl = (CardLayout) getLayout();
            cl.show(this, titleOf(tabObj));
            updateToolBarState();
        }

        /**
         * Shows a properties dialog on a throwaway form seeded with a unique name and the source's
         * folder, flags and fonts. If confirmed, the source is duplicated, given the edited name,
         * folder, flags and fonts, and wrapped in a new Tab; otherwise null is returned.
         */
        public Tab duplicateTab(Tab tab, boolean suppressDialog) {
            final TemplateMasterReport newInfo = new TemplateMasterReport(getUniqueTabName(tab.toString()),
                                                                          tab.report.getFolderName(),
                                                                          tab.report.flags);
            newInfo.setTitleFont(tab.report.getTitleFont());
            newInfo.setTextFont(tab.report.getTextFont());
            FormsPropertiesDlg dlg = new FormsPropertiesDlg(sandbox, bundle,
                                                             "Duplicate_Form_Properties", newInfo, getCurrentInfo(), true);
            dlg.show();

            if (dlg.isConfirmed()) {
                // Duplicate the form and apply the edited name, folder, flags and fonts
                TemplateMasterReport newReport;
                newReport = tab.report.duplicate(sandbox);
                newReport.setTitleText(newInfo.getName());
                newReport.setFolderName(newInfo.getFolderName());
                newReport.flags = newInfo.flags;
                newReport.setTitleFont(newInfo.getTitleFont());
                newReport.setTextFont(newInfo.getTextFont());
                return new Tab(newReport.getName(), newReport);
            }

            return null;
        }

        /**
         * Lets the user reorder, add, rename, copy and delete the category's active forms. Only
         * forms with 0x800 are listed; the others are held in dropList. Nothing changes until OK:
         * then the list is cleared, refilled with the listed forms in dialog order and retitled
         * from their Tab names, the held forms are appended, and FormsSetup is notified later on
         * the event queue.
         */
        public void showMaintenanceDialog() {
            ItemListDialog dialog = new ItemListDialog(new BundleString(bundle, "Form_Tab_Maintenance"),
                                                       new BundleString(bundle, "Form_Tabs_"));

            dialog.setHelpPage("dlgTabMaintenance");
            final DefaultComboBoxModel model = new DefaultComboBoxModel();

            // New forms made in the dialog take the current form's flags.
            final long flags = getCurrentReport().flags;

            int selectedIndex = 0;
            // Active forms are listed; the others are kept aside and appended again on OK
            LinkedNodeList dropList = new LinkedNodeList();
            TemplateList templateList = getCurrentInfo().templateList;
            for (Iterator obsIter = templateList.getFormsIterator(); obsIter.hasNext(); ) {
                TemplateMasterReport report = (TemplateMasterReport) obsIter.next();

                if (report.isFlagSet(2048L)) {
                    model.addElement(new Tab(report.toString(), report));
                } else {
                    dropList.add(report);
                }
            }

            dialog.getList().setModel(model);
            dialog.addMoveActions();
            dialog.getList().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    updateDialogButtons(dialog);
                }
            });

            // The first entry is preselected, which updates the buttons through the listener; an
            // empty list updates them directly.
            if (selectedIndex < model.getSize()) {
                dialog.getList().setSelectedIndex(selectedIndex);
            } else {
                updateDialogButtons(dialog);
            }

            dialog.getNewAction().setPrimaryText("tbactionCreateTab");
            dialog.getNewAction().addListener(new ExtActionListenerAdapter() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A new form is named DefaultTabName, or a numbered variant when that name is
                    // taken, and is inserted above the selection, or appended when nothing is
                    // selected.
                    String givenName = bundle.getString("DefaultTabName");
                    if (getCurrentInfo().find(givenName) != null) {
                        givenName = getUniqueTabName(givenName);
                    }

                    TemplateMasterReport newReport = new TemplateMasterReport(givenName, flags);
                    FormsPropertiesDlg dlg = new FormsPropertiesDlg(sandbox, bundle,
                                                                     "Form_Properties", newReport, getCurrentInfo(), true);
                    dlg.show();
                    if (dlg.isConfirmed()) {
                        Tab tab = new Tab(newReport.getName(), newReport);
                        int index = dialog.getList().getSelectedIndex();
                        if (index < 0) {
                            model.addElement(tab);
                            dialog.getList().setSelectedIndex(model.getSize() - 1);
                        } else {
                            model.insertElementAt(tab, index);
                            dialog.getList().setSelectedIndex(index);
                        }
                        updateDialogButtons(dialog);
                    }
                }

                @Override
                public Container getContainer() {
                    return dialog;
                }
            });

            dialog.getEditAction().addListener(new ExtActionListenerAdapter() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = dialog.getList().getSelectedIndex();
                    if (index != -1) {
                        Tab tab = (Tab) model.getElementAt(index);
                        SingleInputDialog sDlg = new SingleInputDialog(
                                                   Client.getBaseFrame(), bundle,
                                                   "Rename_Tab_0_",
                                                   new Object[]{tab.toString()},
                                                   "Rename_tab_Prompt",
                                                   new Object[]{tab.toString()},
                                                   tab.toString());
                        sDlg.setHelpPage("dlgRenameTab");
                        sDlg.show();
                        String name = sDlg.getValue();
                        // A rename only changes the Tab's name; the form is retitled when OK is
                        // pressed.
                        if ((name != null) && (name.length() > 0)) {
                            tab.name = name;
                            dialog.getList().repaint();
                        }
                    }
                }

                @Override
                public Container getContainer() {
                    return dialog;
                }
            });

            dialog.getCopyAction().addListener(new ExtActionListenerAdapter() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = dialog.getList().getSelectedIndex();
                    if (index != -1) {
                        Tab tab = (Tab) model.getElementAt(index);
                        // A copy is placed above the original; cancelling its properties dialog
                        // adds nothing.
                        Tab cTab = duplicateTab(tab, true);
                        if (cTab == null) {
                            return;
                        }
                        if (index < 0) {
                            model.addElement(cTab);
                            dialog.getList().setSelectedIndex(model.getSize() - 1);
                        } else {
                            model.insertElementAt(cTab, index);
                            dialog.getList().setSelectedIndex(index);
                        }
                        updateDialogButtons(dialog);
                    }
                }

                @Override
                public Container getContainer() {
                    return dialog;
                }
            });

            dialog.getDeleteAction().addListener(new ExtActionListenerAdapter() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = dialog.getList().getSelectedIndex();
                    if (index != -1) {
                        // Deletion removes only the dialog entry and never the last one; when the
                        // last row is deleted the selection moves up. Example: 3 rows, delete
                        // index 2, and index 1 is selected.
                        if (model.getSize() > 1) {

                            model.removeElementAt(index);
                            if (index == model.getSize()) {
                                index--;
                            }

                            dialog.getList().setSelectedIndex(index);
                        }
                        updateDialogButtons(dialog);
                    }
                }

                @Override
                public Container getContainer() {
                    return dialog;
                }
            });

            dialog.getMoveUpAction().addListener(new ExtActionListenerAdapter() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = dialog.getList().getSelectedIndex();

                    if (index > 0) {
                        Object t = model.getElementAt(index);
                        model.removeElementAt(index);
                        model.insertElementAt(t, index - 1);
                        dialog.getList().setSelectedIndex(index - 1);
                        updateDialogButtons(dialog);
                    }
                }

                @Override
                public Container getContainer() {
                    return dialog;
                }
            });

            dialog.getMoveDownAction().addListener(new ExtActionListenerAdapter() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    int index = dialog.getList().getSelectedIndex();
                    if ((index != -1) && (index < (model.getSize() - 1))) {
                        Object t = model.getElementAt(index);
                        model.removeElementAt(index);
                        model.insertElementAt(t, index + 1);
                        dialog.getList().setSelectedIndex(index + 1);
                        updateDialogButtons(dialog);
                    }
                }

                @Override
                public Container getContainer() {
                    return dialog;
                }
            });

            dialog.show();

            // When getFieldData() is true the edits are applied; otherwise nothing done in the
            // dialog reaches the list, since only the model and Tab names were changed.
            if (dialog.getFieldData()) {
                getCurrentComponentList().modified = true;
                templateList.clearAll();
                for (int i = 0; i < model.getSize(); i++) {
                    Tab tab = (Tab) model.getElementAt(i);
                    MasterReport nextReport = tab.report;
                    nextReport.setTitleText(tab.name);
                    templateList.reportList.add(nextReport);
                }
                // Append the inactive forms that were not listed in the dialog
                templateList.reportList.addAll(dropList);

                // Notify later through the event queue
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        notifyFormsSetup(true);
                    }
                });
            }
        }

        /**
         * Delete needs a selection and more than one row, move up a row above and move down a row
         * below; New is always enabled.
         */
        public void updateDialogButtons(ItemListDialog dialog) {
            dialog.getNewAction().setEnabled(true);
            int val = dialog.getList().getSelectedIndex();
            boolean enable = val != -1;

            dialog.getEditAction().setEnabled(enable);
            dialog.getCopyAction().setEnabled(enable);
            dialog.getDeleteAction().setEnabled(enable && (dialog.getList().getModel().getSize() > 1));
            dialog.getMoveDownAction().setEnabled(enable && (val <
                                             (dialog.getList().getModel().getSize() - 1)));
            dialog.getMoveUpAction().setEnabled(enable && (val > 0));
        }
    }

    /**
     * Recreates all cards from the current category's forms, skipping suppressed ones, and shows
     * the saved selected tab. With no saved tab it takes FormsSetup's first report and notifies
     * with triggerLast true only when there is none; a saved tab always notifies with true. The
     * notification waits for the event queue.
     */
    public void rebuildTabs(boolean unused) {
        Set skipped = getCurrentInfo().skipForms;
        tabbedPane.removeAll();
        Iterator iter = getCurrentInfo().getFormsIterator();
        while (iter.hasNext()) {
            MasterReport report = (MasterReport) iter.next();
            if (skipped != null && skipped.contains(report)) {
                continue;
            }
            addTabPanel(report);
        }
        final boolean notify;
        if (getCurrentInfo().selectedTab == null) {
            getCurrentInfo().selectedTab = getFormsSetupReport();
            notify = getCurrentInfo().selectedTab == null;
        } else {
            notify = true;
        }
        tabbedPane.showPanelFor(getCurrentInfo().selectedTab);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                notifyFormsSetup(notify);
            }
        });
    }

    /**
     * Adds a card for report, registers the form with the category's list, marks the category
     * modified, flips the card to its design view and shows it.
     */
    public void addForm(MasterReport report) {
        JPanel panel = addTabPanel(report);
        TemplateEditInfo info = getCurrentInfo();
        info.templateList.addForm(report);
        info.getComponentList().modified = true;
        ((CardLayout) panel.getLayout()).last(panel);
        showTab((Object) report);
    }

    /**
     * Creates and adds a card; it is built at once only when visible, which CardLayout allows only
     * for a card added to an empty pane. Other cards are built on first display by
     * ParentPanel.setVisible.
     */
    public JPanel addTabPanel(MasterReport report) {
        ParentPanel panel = new ParentPanel((TemplateMasterReport) report);
        tabbedPane.addPanel(panel);
        if (panel.isVisible()) {
            panel.buildPanels();
        }
        return panel;
    }

    // Appends the first free number to the given name
    public String getUniqueTabName(String givenName) {
        // Trailing spaces are trimmed and one space added, then numbers from 2 are tried until
        // find returns null. Example: "Task" with "Task 2" taken gives "Task 3"; digits are kept,
        // so "Task 2" gives "Task 2 2" when that is free. Needs a loaded list.
        String baseName = Util.trimEnd(givenName, " ");
        if (!baseName.endsWith(" ")) {
            baseName += " ";
        }

        int i = 2;
        while (true) {
            String uniqueName = baseName + i;
            Object match = getCurrentInfo().templateList.find(uniqueName);
            if (match == null) {
                return uniqueName;
            }
            i++;
        }
    }

    /**
     * Asks for a new name. A blank or cancelled entry changes nothing; a name equal to the current
     * one under Util.q, or one no form of the category uses, renames the card with the trimmed
     * text and returns true; any other name shows the duplicate message.
     */
    public boolean renameTab() {
        MasterReport currentForm = getCurrentReport();
        SingleInputDialog dlg =
            new SingleInputDialog(Client.getBaseFrame(), bundle,
                                  "Rename_Tab_0_", new Object[] {currentForm.toString()},
                                  "Rename_tab_Prompt", new Object[] {currentForm.toString()},
                                  currentForm.toString());

        dlg.setHelpPage("dlgRenameTab");
        dlg.setPersistBounds(false);
        dlg.showRelativeTo(Client.getBaseFrame());
        String name = dlg.getValue();
        if ((name != null) &&
            (name.trim().length() != 0)) {
            if ((Util.q.compare(name, currentForm.getName()) == 0) ||
                (null == getCurrentInfo().find(name))) {
                tabbedPane.renameCurrent(name.trim());
                return true;
            } else {
                MessageDialog.showMessage(MasterReport.a,
                                     "Name_0_is_either_a_duplicate",
                                     new String[] {name});
            }
        }
        return false;
    }

    /**
     * Renames a folder: every form whose displayed folder name equals displayName gets name.
     * Because empty folders display as DefaultFolderName, renaming that default moves all unfiled
     * forms into the new folder. The category is marked modified even when no form matched.
     */
    public boolean editFolder(String displayName, int x, int y) {
        SingleInputDialog dlg =
            new SingleInputDialog(Client.getBaseFrame(), bundle,
                                  "Edit_folder_0_", new Object[] {displayName},
                                  "Folder_Name_", null,
                                  displayName);
        dlg.setHelpPage("dlgRenameFolder");
        dlg.setPersistBounds(false);
        dlg.showAt(x, y);
        String name = dlg.getValue();
        if ((name != null) && (name.length() > 0)) {
            Iterator iter = getCurrentInfo().getFormsIterator();
            while (iter.hasNext()) {
                TemplateMasterReport report = (TemplateMasterReport) iter.next();
                if (report.getFolderName().equals(displayName)) {
                    report.setFolderName(name);
                }
            }
            getCurrentComponentList().modified = true;
            return true;
        }
        return false;
    }

    /**
     * Shows the properties dialog at x, y when both are non-negative, else relative to the base
     * frame. On confirm the card is re-keyed under the form's possibly changed name, the toolbar
     * refreshed, the category marked modified and FormsSetup notified.
     */
    public boolean editTabProperties(int x, int y) {
        TemplateMasterReport currentForm = getCurrentReport();

        FormsPropertiesDlg dlg =
            new FormsPropertiesDlg(sandbox, currentForm, getCurrentInfo(), !formsMode);
        if ((x >= 0) && (y >= 0)) {
            dlg.setLocation(x, y); dlg.setVisible(true);
        } else {
            dlg.showRelativeTo(Client.getBaseFrame());
        }

        if (dlg.isConfirmed()) {
            getCurrentComponentList().modified = true;
            tabbedPane.renameCurrent(currentForm.getName());
            updateToolBarState();
            notifyFormsSetup(true);
            return true;

        }
        return false;
    }


    /**
     * Deletes the current form after confirmation. The FormsSetup selection is captured before
     * removal and shown afterwards, falling back to whichever card is then visible. Returns false
     * when cancelled or when the form belongs to a solution.
     */
    public boolean removeTab() {

        MasterReport currentForm = getCurrentReport();
        String message = MessageFormat.format(bundle.getString("Remove_tab_Prompt"),
                                              currentForm.toString());
        // A form that a solution holds cannot be deleted.
        if (!sandbox.isSolutionObject(currentForm)) {
            // A showConfirm result of 0 is taken as confirmation.
            if (MessageDialog.showConfirm(message, bundle.getString("Remove_Tab_Title")) == 0) {
                TemplateMasterReport selected = getFormsSetupSelected();

                // The card is removed first, then the form leaves the category's list.
                tabbedPane.removeCurrentPanel();
                TemplateEditInfo info = getCurrentInfo();
                info.templateList.removeForm(currentForm);
                info.getComponentList().modified = true;
                if (selected == null) {
                    selected = getCurrentReport();
                }
                showTab((Object) selected);
                return true;
            }
        } else {
            MessageDialog.askWithOptions(SolutionSetup.resources,
                                 "Can_t_delete_ref_item",
                                 "Ref_by_solution",
                                 0);
        }
        return false;
    }


    /**
     *  Utility for generating the positions of fields
     */
    public static void layoutFields(Sandbox s, MasterReport report, LinkedNodeList flds, int columns) {

        // Places one input field per entry in a grid of 140 by 48 cells with 16 pixels between
        // columns and 8 between rows, starting at (8, 8). Example with 5 columns: field 5 lands at
        // x = 8 + 4 × 156 = 632, and field 6 wraps to (8, 64). A null list adds nothing.
        if (flds != null) {
            int cellWidth = 140;
            int cellHeight = 48;

            int horBorder = 16;
            int verBorder = 8;

            int x = 8;
            int y = 8;

            int columnNum = 0;
            ExtIterator iter = flds.extIterator();
            for (iter.reset(); iter.hasNext();) {
                Field field = (Field) iter.next();
                ReportInputField compField = new ReportInputField(field);
                compField.getLayoutConstraint().setBounds(x, y, cellWidth, cellHeight);
                report.addGenerator(s, compField);
                columnNum++;

                // After the last column the row advances by 56 (48 + 8) and x returns to 8;
                // otherwise x advances by 156 (140 + 16).
                if (columnNum == columns) {
                    columnNum = 0;
                    y += cellHeight + verBorder;
                    x = 8;
                } else {
                    x += cellWidth + horBorder;
                }
            }
        }
    }

    /**
     * Entry of tab lists: name is the shown and editable title, kept apart from the form's own
     * name until the change is applied.
     */
    static class Tab {
        public String name;
        public TemplateMasterReport report;

        @Override
        public String toString() {
            return name;
        }

        public Tab(String name, TemplateMasterReport report) {
            this.name = name;
            this.report = report;
        }
    }


    public boolean isFormsMode() {
        return formsMode;
    }

    /**
     * Registers this panel with the sandbox in forms mode and unregisters it otherwise.
     */
    public void setFormsMode(boolean formsMode) {
        this.formsMode = formsMode;
        if (this.formsMode) {
            sandbox.registerFormsSetup(this);
        } else {
            sandbox.registerFormsSetup((TemplateSetup) null);
        }
    }


    /**
     * Fills the menu bar from this panel's actions: component 1 is cleared and rebuilt as the
     * design menu, while the format menu at component 3 gets its items inserted at positions 0 to
     * 14, ahead of whatever it already holds.
     */
    public void populateMenu(JMenuBar menuBar) {
        // Build design menu
        ExtJMenu designMenu = (ExtJMenu) menuBar.getComponent(1);
        designMenu.removeAll();
        designMenu.setEnabled(true);

        designMenu.addActionItem(cutButton.getExtAction());
        designMenu.addActionItem(copyButton.getExtAction());
        designMenu.addActionItem(pasteButton.getExtAction());
        designMenu.addActionItem(removeFieldButton.getExtAction());
        designMenu.addActionItem(selectAllButton.getExtAction());
        designMenu.addSeparator();
        designMenu.addActionItem(newTabButton.getExtAction());
        designMenu.addActionItem(duplicateTabButton.getExtAction());
        designMenu.addActionItem(renameTabButton.getExtAction());
        designMenu.addActionItem(tabPropertiesButton.getExtAction());
        designMenu.addActionItem(deleteTabButton.getExtAction());
        designMenu.addSeparator();
        designMenu.addActionItem(newFieldButton.getExtAction());
        designMenu.addActionItem(newConditionalButton.getExtAction());
        designMenu.addActionItem(chartBlockButton.getExtAction());
        designMenu.addActionItem(textBlockButton.getExtAction());
        designMenu.addActionItem(ganttBlockButton.getExtAction());
        designMenu.addActionItem(bubbleBlockButton.getExtAction());
        designMenu.addActionItem(networkBlockButton.getExtAction());
        designMenu.addActionItem(outlineBlockButton.getExtAction());
        designMenu.addActionItem(matrixBlockButton.getExtAction());
        designMenu.addActionItem(swimlaneBlockButton.getExtAction());
        designMenu.addActionItem(gridBlockButton.getExtAction());
        designMenu.addActionItem(workflowBlockButton.getExtAction());
        designMenu.addActionItem(stateChangeBlockButton.getExtAction());
        designMenu.addActionItem(generalObjectButton.getExtAction());
        // Build format menu
        ExtJMenu formatMenu = (ExtJMenu) menuBar.getComponent(3);

        formatMenu.insertActionItem(pushBackButton.getExtAction(), 0);
        formatMenu.insertSeparator(1);
        formatMenu.insertActionItem(sameWidthButton.getExtAction(), 2);
        formatMenu.insertActionItem(sameHeightButton.getExtAction(), 3);
        formatMenu.insertActionItem(sameSizeButton.getExtAction(), 4);
        formatMenu.insertSeparator(5);
        formatMenu.insertActionItem(alignLeftButton.getExtAction(), 6);
        formatMenu.insertActionItem(alignCenterButton.getExtAction(), 7);
        formatMenu.insertActionItem(alignRightButton.getExtAction(), 8);
        formatMenu.insertSeparator(9);
        formatMenu.insertActionItem(alignTopButton.getExtAction(), 10);
        formatMenu.insertActionItem(alignMiddleButton.getExtAction(), 11);
        formatMenu.insertActionItem(alignBottomButton.getExtAction(), 12);
        formatMenu.insertSeparator(13);
        formatMenu.insertActionItem(fieldPropertiesButton.getExtAction(), 14);
    }

    /**
     * Calls resetTabs only while the editing buttons are enabled, that is, in design mode.
     */
    public void refreshTabsIfEditable() {
        if (isNewFieldEnabled()) {
            resetTabs();
        }
    }

    /**
     * Lists the categories whose forms use field. Without infoList, all categories are loaded into
     * a new list, and a load failure is reported and gives null; null is also returned when no
     * category uses the field.
     */
    public static StringBuffer findFieldUsage(Sandbox sandbox,
                                              Field field, String sep,
                                              TemplateEditInfoList infoList) {

        StringBuffer sb = null;
        if (infoList == null) {
            infoList = new TemplateEditInfoList();
            try {
                infoList.loadAll(sandbox, false);
            } catch (Throwable t) {
                ErrorProcessing.reportWithContext(t,
                        "Could not read forms from the database: No field usage will be reported from Forms.");
                return null;
            }
        }

        if (infoList != null) {
            sb = infoList.appendFieldUsage(sandbox, sb, field, sep);
        }

        return sb;
    }
}
