/*
 * Builds and drives the Reports tab: a left card panel of selection trees (projects, resources,
 * static reports, report data sets) and a right area that shows the report, design or maintenance
 * panel. Tree selections fill the shared fieldIterator, which the report panel reads to load or
 * generate currentReport. Favorites and the back/forward stacks capture that selection together
 * with the report and its user data, and restore all three. The int mode (0 view, 1 design, 2
 * maintenance, 3 static) changes only through setMode. onMessage only raises flags such as
 * needsReload, loading and enabled, which saveState, rebuildTree and refreshProjectTree act on
 * later, and isDirty runs the save prompt before the panel is left.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.ExitAction;
import com.selsaza.psnext.actions.HelpGeneralAction;
import com.selsaza.psnext.actions.HelpSupportAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicPortfolioProjectLink;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.EmailItem;
import com.selsaza.psnext.framework.EmailNamedItem;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PageSetupPreference;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.freehep.HEPPrinterJob;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mail.MailClientProcessor;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.Portfolio;
import com.selsaza.psnext.projectplanner.ProjInPortfolio;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.setup.EmailItemDialog;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.setup.SolutionSetup;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoList;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtFile;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.PrintPageIterator;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.ScrollableTreeDialog;
import com.selsaza.psnext.util.SolutionIconProviderTreeCellRenderer;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReportDisplayPanel
        extends JPanel
        implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent, TabIdProvider {

    private static final long serialVersionUID = 1L;

    /**
     * Loaded from the same base name as the bundle field further down; the code uses the two
     * interchangeably for labels, messages and action texts.
     */
    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");

    private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);

    /**
     * Guards the combo handlers: onReportSelected, onCategoryChanged and selectReport do nothing
     * while it is false, so code sets it false around its own changes to the combos and back to
     * true in a finally block.
     */
    private boolean initialized = false;
    /**
     * True while there are report changes that have not been saved. It drives the enabled state of
     * the Save action and makes isDirty ask whether to save before the panel is left.
     */
    private boolean modified = false;
    /**
     * Current view mode: 0 default report view, 1 design, 2 maintenance, 3 static reports. Only
     * setMode writes it, after it has set up the controls for the new mode.
     */
    private int mode = 0;

    private Sandbox sandbox = Util.getSandbox();
    /**
     * Set when the Planner Projects portfolio node is created and by the planner project messages
     * 102, 104 and 113. While it is true, saveState rebuilds the projects tree, and
     * refreshProjectNodes clears it.
     */
    private boolean changed = false;


    /**
     * Set by messages 17 and 19 while this tab is the active module, unless the report panel sent
     * them. refreshProjectTree runs only when it is set and clears it on entry, so one message
     * gives at most one rebuild.
     */
    private boolean enabled = false;
    /**
     * filtersVisible and expanded are set by messages 17 and 19 while another module is active.
     * rebuildTree then reloads the sandbox once and clears both, and message 36 clears them
     * without a reload.
     */
    private boolean filtersVisible = false;
    private boolean expanded = false;

    /**
     * Set by reload and by the project messages in onMessage. saveState then refreshes ProjectHash
     * for a non-empty Planner Projects portfolio and checks the selected projects for needsRefresh
     * before clearing it.
     */
    private boolean loading = false;

    /**
     * Tells saveState that the report must be regenerated: it is set when a selected project has
     * changes or needs a refresh, or when isDirty leaves design or maintenance mode, and
     * refreshReport clears it.
     */
    private boolean debugMetrics = false;

    /**
     * Set by update when the observed report options change; saveState then rebuilds the favorites
     * lists, and refreshFavorites clears it again.
     */
    private boolean dirty = false;

    /**
     * Home page favorite found by refreshFavorites, or null when it no longer resolves. On the
     * first load saveState applies it and takes its view mode, version mask and status settings.
     */
    private MasterReport.ExtReportFavorite currentFavorite = null;
    /**
     * True until the first load in saveState has run; while it is true, isDirty lets the panel be
     * left without prompting or collecting user data.
     */
    private boolean autoLoad = true;

    /**
     * Mirrors the metrics toggle through setUpdating. While it is true, showReport and
     * refreshReport open the performance statistics dialog after every load or generation.
     */
    private boolean modified2 = false;

    private MasterReportList reportList;
    private MasterReport currentReport;

    /**
     * The favorite currently marked as chosen in both trees, set through setSelectedFavorite. Tree
     * rebuilds copy it as a template and clear it, so its settings survive the rebuild.
     */
    public MasterReport.ExtReportFavorite pendingFavorite = null;
    /**
     * Static report on display, or null. captureContext and saveState reload it instead of
     * capturing a favorite, and setSelectedFavorite and loadCannedReport clear it.
     */
    public CannedReportObject cannedReport;


    /**
     * Navigation history. Each entry is either a ReportContext snapshot or a CannedReportObject;
     * pushHistory pushes the current state onto backStack and empties forwardStack.
     */
    private Stack backStack = new Stack();
    private Stack forwardStack = new Stack();

    private ExtAction emailAction;

    private ExtActionList actionList;
    private UserDataBlock userData;

    private JPopupMenu popupMenu = new JPopupMenu();

    /**
     * Static cache filled by getCannedReports and cleared at every call of saveState, so the next
     * request loads the static report configurations again.
     */
    private static transient ArrayList cachedSelection = null;

    /**
     * Set by message 38; saveState flushes the sandbox once and clears the flag.
     */
    private boolean dragging = false;


    private FileFilter configFileFilter = new ExtFileFilter(new String[]{"cfg"}, "Configuration Files");
    private FileFilter reportFileFilter = new ExtFileFilter(new String[]{"rpt"}, resourceBundle.getString("Report_Files_Description"));
    private FileFilter reportSetFileFilter = new ExtFileFilter(new String[]{"rst"}, resourceBundle.getString("Report_Set_Files"));
    /**
     * defaultOpenFilter is the filter the save dialog preselects and remembers; fileFilter is the
     * one the open dialog remembers. Both start as the report file filter.
     */
    public FileFilter defaultOpenFilter = reportFileFilter;
    public FileFilter fileFilter = reportFileFilter;

    private BorderLayout borderLayout = new BorderLayout();
    private JPanel contentPanel = new JPanel();


    private ExtJMenuBar menuBar = new ExtJMenuBar();
    private ExtJMenu fileMenu = new ExtJMenu(resourceBundle, "_File");
    private ExtJMenu editMenu = new ExtJMenu(resourceBundle, "_Edit");
    private ExtJMenu viewMenu = new ExtJMenu(resourceBundle, "_View");
    private ExtJMenu toolsMenu = new ExtJMenu(resourceBundle, "_Tools");
    private ExtJMenu helpMenu = new ExtJMenu(resourceBundle, "_Help");
    private ExtJMenu reportMenu;
    private ExtJMenu addGraphMenu;

    private ExtJToolBar toolBar = ExtJToolBar.createDefault();
    private ExtJButton addFavoriteButton = new ExtJButton();
    private ExtJButton forwardButton = new ExtJButton();
    private ExtJButton backButton = new ExtJButton();
    private ExtJButton collapseAllButton = new ExtJButton();
    private ExtJButton newReportButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private ExtJButton emailButton = new ExtJButton();
    private ExtJButton addChartBlockButton = new ExtJButton();
    private ExtJButton addGanttBlockButton = new ExtJButton();
    private ExtJButton addBubbleBlockButton = new ExtJButton();
    private ExtJButton addNetworkBlockButton = new ExtJButton();
    private ExtJButton addOutlineBlockButton = new ExtJButton();
    private ExtJButton addWorkflowBlockButton = new ExtJButton();
    private ExtJButton addMatrixBlockButton = new ExtJButton();


    private ExtJButton insertBeforeButton = new ExtJButton();
    private ExtJButton deleteRowButton = new ExtJButton();
    private ExtJButton alphabetizeButton = new ExtJButton();
    private ExtJToggleButton filterFieldsToggle = new ExtJToggleButton();
    private ExtJToggleButton designModeToggle = new ExtJToggleButton();


    private ExtJCheckBoxMenuItem designCheckItem;
    private ExtJCheckBoxMenuItem filterFieldsMenuItem;

    private JToolBar.Separator separator1 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator3 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator4 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator2 = new ExtJToolBar.Separator();
    private JPanel filterPanel = new JPanel();
    /**
     * projectFilter and filterControl are created by addProjectFilter and addResourceFilter only
     * when the user options place those controls somewhere; otherwise they stay null, and every
     * use checks for that.
     */
    private FilterControl projectFilter = null;
    private FilterControl filterControl = null;


    private PopupMenuComboBox reportCombo = new PopupMenuComboBox();
    private ExtJLabel currentReportLabel = new ExtJLabel();

    private ExtJLabel categoryLabel = new ExtJLabel();
    private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();

    private JSplitPane splitPane = new JSplitPane();
    private JPanel leftPanel = new JPanel();
    private JPanel rightPanel = new JPanel();


    /**
     * Created in the constructor only when Client.isFeatureEnabled() is true, together with
     * maintPanel; without the feature both stay null.
     */
    private ReportDesignPanel designPanel = null;
    /**
     * While false, HierarchicalAppendingTree adds no descendant category paths to a selection.
     * restoreSelection turns it off while it selects resource paths and back on in a finally
     * block.
     */
    private boolean previewEnabled = true;


    /**
     * Tree of the projects tab, named trProjects. It is rooted at rootNode, which holds favorites,
     * Planner Projects, My Projects, Portfolios, the folder hierarchy and All Projects.
     */
    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree cannedTree = new ExtJTree(true);
    private ExtJTree dataSetTree = new ExtJTree(true);
    /**
     * Tree of the resources tab, named trResources. It is rooted at portfolioRoot, whose top-level
     * nodes the user picks through popupMenu.
     */
    private ExtJTree projectTree = new HierarchicalAppendingTree();
    private CardLayout cardLayout = new CardLayout();
    private JPanel cardPanel = new JPanel();
    /**
     * Holds the projects and resources tabs; its change listener shows only the selected tab's
     * title.
     */
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane(2);
    private String favoritesLabel = resourceBundle.getString("Favorites");
    private String projectsCardName = resourceBundle.getString("Projects");
    private String resourcesLabel = resourceBundle.getString("Resources1");
    private String staticCardName = resourceBundle.getString("Static_Reports");
    private String dataSetsCardName = resourceBundle.getString("Report_Data_Sets");
    private String laborResourcesLabel = resourceBundle.getString("Labor_Resources");
    private String portfoliosLabel = resourceBundle.getString("Portfolios");


    /**
     * Labels for the top-level nodes. Their internal ids are the values stored in
     * userOptions.activeItemIds when the user hides a node through the popup menu.
     */
    private SimpleIconProviderWithID fieldProvider = new SimpleIconProviderWithID(6, laborResourcesLabel);
    private SimpleIconProviderWithID costItemsProvider = new SimpleIconProviderWithID(11, resourceBundle.getString("Cost_Items"));
    private SimpleIconProviderWithID usersProvider = new SimpleIconProviderWithID(10, resourceBundle.getString("Users"));
    private SimpleIconProviderWithID folderIconProvider = new SimpleIconProviderWithID(19, portfoliosLabel, ImageUtil.loadIcon("portfoliofolder.png"));
    private SimpleIconProviderWithID favoritesIconProvider = new SimpleIconProviderWithID(-1, favoritesLabel);


    /**
     * Two parallel favorite lists: favoritesRootNode sits in favoritesTree, and
     * favoritesRootNodeAlt is one of projectTree's menu nodes. The code rebuilds and updates them
     * together.
     */
    private DefaultMutableTreeNode favoritesRootNode = new DefaultMutableTreeNode(favoritesIconProvider);
    private DefaultMutableTreeNode favoritesRootNodeAlt = new DefaultMutableTreeNode(favoritesIconProvider);
    /**
     * Root of favoritesTree's model; buildPortfolioTree replaces its children.
     */
    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    /**
     * Root of projectTree's model; rebuildTree empties it, and syncTreeWithMenu inserts the
     * checked top-level nodes.
     */
    private DefaultMutableTreeNode portfolioRoot = new DefaultMutableTreeNode();
    /**
     * Root of the static reports tree, refilled by loadTreeData from
     * CannedReportObject.populateReportTree.
     */
    private DefaultMutableTreeNode cannedRoot = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode selectedNode;
    /**
     * My Projects node built by buildPortfolioTree; it is set to null when it has no children, so
     * rootNode and getSelectedObjects leave it out.
     */
    private DefaultMutableTreeNode lastNode = null;
    /**
     * Portfolios node built by buildPortfolioNode; restoreSelection matches selected portfolios
     * against its children by label.
     */
    private DefaultMutableTreeNode portfolioNode;
    /**
     * Folder hierarchy node, or null when the folder hierarchy has no children.
     */
    private HCTreeNode folderTreeNode;
    /**
     * Synthetic Planner Projects portfolio with id -1000. buildUi creates it only with the project
     * right; refreshProjectNodes fills it with sandbox projects.
     */
    private BasicPortfolio portfolio = null;

    private DefaultMutableTreeNode portfolioNode2;
    /**
     * categoryNode holds the labor resource list, staticNode the users list and costItemsNode the
     * cost items. rebuildTree makes each one afresh, and when its list is hidden the node has only
     * the label.
     */
    private DefaultMutableTreeNode categoryNode;
    private DefaultMutableTreeNode costItemsNode;
    private DefaultMutableTreeNode staticNode;
    /**
     * Hierarchy nodes made by rebuildTree from the sandbox's first and resource hierarchies; the
     * static hierarchy node follows them in the popup menu.
     */
    private HCTreeNode firstHierarchyNode;

    private HCTreeNode folderNode;

    private HCTreeNode hcResourceNode;

    /**
     * editAllowed, costItemsVisible and addToOrganization record whether the users, cost items and
     * labor resources nodes are shown. The constructor reads them from activeItemIds, and
     * syncTreeWithMenu rebuilds when the tree disagrees with them.
     */
    private boolean editAllowed = true;
    private boolean costItemsVisible = true;
    private boolean addToOrganization = true;

    /**
     * While false, tree selection and filter change events do not update the iterator or the
     * report. The code clears it around its own selection changes and restores it in finally
     * blocks.
     */
    private boolean autoRefresh = true;

    /**
     * Set while trees are rebuilt or a favorite is being captured. showReport returns at once,
     * refreshReport skips generation and refreshProjectTree does nothing while it is set.
     */
    private boolean savingFavorite = false;

    /**
     * versionCombo holds version masks from createVersionModel. sortCombo holds the project status
     * names and formatCombo the resource status names; formatCombo's index is the iterator's
     * filter mode.
     */
    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.projectStatusNames);
    private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
    private ExtJLabel projectLabel = new ExtJLabel();
    private ExtJLabel groupLabel = new ExtJLabel();
    private ExtJLabel formatLabel = new ExtJLabel();
    private ExtJLabel resourceStatusLabel = new ExtJLabel();
    private ExtJLabel pageLabel = new ExtJLabel();

    private ExtJLabel filterLabel = new ExtJLabel();

    /**
     * Set in buildUi from a role or group right and recomputed in saveState from workspace keys;
     * while false the panel offers only static reports.
     */
    private boolean allowDesign = true;

    private boolean cannedReportsEnabled = false;
    /**
     * Remembers that the None report title currently says no static reports are installed, so
     * loadTreeData switches the title only when that state changes.
     */
    private boolean noReportsWarned = false;
    /**
     * Set by saveState from the workspace key for the dynamic root; while true, every category and
     * report is allowed without checking workspace keys.
     */
    private boolean dynamicRoot = true;
    private boolean previewEnabled2 = true;

    /**
     * Shared selection state. Tree selections add projects, tasks, resources and context to it,
     * the report panel generates from it, and favorites and history entries copy it and restore
     * it.
     */
    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);


    /**
     * Panel that shows the generated report; buildUi sets its owner to this panel.
     */
    public MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel(false);

    public ReportMaintPanel maintPanel = null;

    private ReportsUserOptions userOptions;

    /**
     * Static, so one value serves every instance; the constructor turns it on only when the client
     * property, the connection, a license and a permission all allow it.
     */
    public static boolean convertToView = false;


    /**
     * Top-level node label that also exposes an id. rebuildMenu and syncTreeWithMenu compare that
     * id with userOptions.activeItemIds to decide whether the node is shown.
     */
    static class SimpleIconProviderWithID extends IconProvider.SimpleIconProvider implements InternalIdProvider {
        public SimpleIconProviderWithID(int internalId, String text, Icon icon) {
            super(text, icon);
            this.internalId = internalId;
        }
        public SimpleIconProviderWithID(int internalId, String text) {
            super(text, null);
            this.internalId = internalId;
        }

        @Override
        public long getInternalId() {
            return internalId;
        }
        public int internalId;
    }



    /**
     * Nodes offered in popupMenu, in the same order as its check items; syncTreeWithMenu pairs
     * item i with node i.
     */
    public ArrayList menuNodes = new ArrayList();
    public boolean refreshPending = false;
    public boolean layoutPending = false;
    public Workspace workspace;
    public Vector pendingObjects = new Vector();
    public int updateCount = 0;

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {}

    /**
     * When a project node opens, its children are checked against the project's work packages, in
     * order and in count. A mismatch, or an empty work package list, rebuilds the children from
     * the packages, loading them first when none are loaded.
     */
    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        Object lastPathComponent = event.getPath().getLastPathComponent();
        if (lastPathComponent instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) lastPathComponent;
            Object userObject = node.getUserObject();
            if (userObject instanceof BasicProject) {
                BasicProject project = (BasicProject) userObject;
                int mismatch = 0;
                int rebuild;
                // Rebuild the children when they no longer match the project's work packages
                if (!project.getWorkPackages().isEmpty()) {
                    // Children and work packages are walked in step; the loop stops at the first
                    // child whose object is not the package at the same position, or when either
                    // side runs out.
                    Iterator iterator = project.getWorkPackages().iterator();
                    Enumeration enumeration = node.children();
                    while (enumeration.hasMoreElements() && iterator.hasNext()) {
                        TreeNode child = (TreeNode) enumeration.nextElement();
                        if (!(child instanceof DefaultMutableTreeNode)
                                || ((DefaultMutableTreeNode) child).getUserObject() != iterator.next()) {
                            mismatch = 1;
                            break;
                        }
                    }
                    // Counts must also agree: two matching children against three packages leave
                    // the iterator with a next element, so the children are rebuilt.
                    rebuild = mismatch == 0 && !enumeration.hasMoreElements() && !iterator.hasNext() ? 0 : 1;
                } else {
                    // An empty list is taken to mean the packages are not loaded yet. They are
                    // loaded from the client session and the children rebuilt, even when the
                    // project really has none.
                    project.loadWorkPackages(Util.getClientSession());
                    rebuild = 1;
                }
                if (rebuild != 0) {
                    // The children are replaced wholesale, and the model is then told that the
                    // node's structure changed so the open rows are drawn again.
                    node.removeAllChildren();
                    Iterator iterator = project.getWorkPackages().iterator();
                    while (iterator.hasNext()) {
                        node.add(new DefaultMutableTreeNode(iterator.next()));
                    }
                    ((DefaultTreeModel) ((JTree) event.getSource()).getModel()).nodeStructureChanged(node);
                }
            }
        }
    }

    /**
     * Failures while building the panel are reported and swallowed, so the panel can be
     * constructed half-initialized. The message listener registration and needsReload below still run in
     * that case.
     */
    public ReportDisplayPanel() {
        try {
            try {
                // The whole check sits in its own try, so a missing property file or any error
                // leaves convertToView unchanged and construction goes on.
                Properties properties = ClientSession.loadClientProperties((StringBuffer) null);
                String allowConvert = properties != null ? properties.getProperty("allowConvertToView") : null;
                if (allowConvert != null && allowConvert.toString().equals("true") && Client.isConnected()) {
                    convertToView = Client.getClient().hasLicense(8) && Client.getClient().hasPermission(57);
                }
            } catch (Throwable e) {}
            // The name 'tabReports' comes from getTabName; activate compares a link's target with
            // this name before handling it.
            setName("tab" + getTabName());
            addComponentListener(this);
            actionList = new ExtActionList();
            reportList = sandbox.getReportList();
            // The design and maintenance panels exist only when the feature is enabled. Later code
            // relies on them being present once design mode or maintenance mode is entered.
            boolean designAllowed = Client.isFeatureEnabled();
            if (designAllowed) {
                designPanel = new ReportDesignPanel();
                designPanel.sandbox = sandbox;
                designPanel.setVisible(false);
                maintPanel = new ReportMaintPanel(fieldIterator);
                maintPanel.setVisible(false);
            }
            // activeItemIds lists the ids of the nodes the user has hidden; 10, 11 and 6 are the
            // ids given to the users, cost items and labor resources providers.
            if (Client.getCurrentUser() != null) {
                userOptions = Client.getCurrentUser().getUserOptions().getReportsOptions();
                userOptions.addObserver(this);
                editAllowed = !userOptions.activeItemIds.contains(new Integer(10));
                costItemsVisible = !userOptions.activeItemIds.contains(new Integer(11));
                addToOrganization = !userOptions.activeItemIds.contains(new Integer(6));
            }
            // buildUi sets allowDesign and cannedReportsEnabled, so the visibility settings below
            // must come after it.
            buildUi();
            this.currentReport = MasterReport.createDefault();
            separator3.setVisible(designAllowed);
            separator4.setVisible(designAllowed);
            saveButton.setVisible(designAllowed);
            propertiesButton.setVisible(designAllowed);
            newReportButton.setVisible(designAllowed);
            designModeToggle.setVisible(designAllowed);
            designModeToggle.setSelected(false);
            metricsToggle.setVisible(designAllowed);
            metricsToggle.setSelected(false);
            maintenanceToggle.setVisible(designAllowed);
            maintenanceToggle.setSelected(false);
            // The static reports toggle is offered only when static reports are enabled and the
            // user may also design; users limited to static reports go straight to that view
            // below.
            staticReportsToggle.setVisible(cannedReportsEnabled && allowDesign);
            staticReportsToggle.setSelected(false);
            if (!allowDesign) {
                showStaticReports();
            } else {
                showCurrentReport();
                Client.setTitle(resourceBundle.getString("Reports_Title"));
            }
            updateLabels();
            MasterReport.log.debug("Initialization complete");
        } catch (Throwable e) {
            ErrorProcessing.reportError(e, "Initialization of ReportDisplayPanel failed");
        }
        sandbox.getMessageManager().addListener(this);
        // needsReload is set last, after the listener is registered, and it is set even when
        // initialization failed.
        needsReload = true;
    }

    public String getTabName() {
        return "Reports";
    }

    /**
     * Handles a link aimed at this tab by name. A report id wins: the report is looked up by name,
     * a project with the link's id and version is selected, the report is shown, and the method
     * returns. Otherwise a favorite name is tried, then a static report id. Errors go to
     * ErrorProcessing.handleError.
     */
    @Override
    public void activate(LinkData data, boolean select) {
        try {
            if (data != null && data.getTarget().equals(getName())) {
                data.setState(4);
                String reportId = data.getReportId();
                String favoriteName = data.getFavoriteName();
                String cannedReportId = data.getCannedReportId();
                if (reportId != null && reportId.length() > 0) {
                    MasterReport report = null;
                    // Reports are matched on getName against the link's report id. When none
                    // matches, the project may still be selected, but no report is shown.
                    for (MasterReport candidate : this.reportList.getReports()) {
                        if (Util.equals(candidate.getName(), reportId)) {
                            report = candidate;
                            break;
                        }
                    }
                    String projectId = data.getProjectId();
                    if (projectId != null && projectId.length() > 0) {
                        int version = data.getProjectVersion();
                        Iterator iterator = sandbox.projects.iterator();
                        while (iterator.hasNext()) {
                            BasicProject project = (BasicProject) iterator.next();
                            // Both the project id and the version must match; the first such
                            // project is selected and the search stops.
                            if (Util.equals(project.mID, projectId) && project.mVersion == version) {
                                selectObject(project);
                                break;
                            }
                        }
                    }
                    if (report != null) {
                        setCurrentReport(report);
                        showReport(report);
                    }
                    return;
                }
                if (favoriteName != null && favoriteName.length() > 0) {
                    Iterator iterator = userOptions.favoritesIterator();
                    MasterReport.ReportFavorite favorite = null;
                    // The last favorite with a matching name wins
                    while (iterator.hasNext()) {
                        MasterReport.ReportFavorite candidate = (MasterReport.ReportFavorite) iterator.next();
                        if (Util.equals(favoriteName, candidate.getName())) {
                            favorite = candidate;
                        }
                    }
                    if (favorite != null) {
                        applyFavorite((MasterReport.ExtReportFavorite) favorite);
                    }
                } else if (cannedReportId != null && cannedReportId.length() > 0) {
                    // Static reports are looked up by name in the sandbox and shown with silent
                    // true, so a missing definition raises no error dialog.
                    CannedReportObject object = CannedReportObject.findByName(sandbox, cannedReportId);
                    if (object != null) {
                        showCannedReport(object, true);
                    }
                }
            }
        } catch (Throwable e) {
            ErrorProcessing.handleError(e);
        }
    }

    @Override
    public String getFrameTitle() {
        // The title text comes from the bundle with the report name filled in.
        return MessageFormat.format(resourceBundle.getString("FrameReportTitle"), currentReport.getName());
    }

    /**
     * Return the title of this component.
     */
    @Override
    public String getTitle() {
        return Client.getTitleOf(this);
    }

    /**
     * Adds the action to actionList, whose listening saveState starts and isDirty stops, and
     * returns it so the call can be used inline.
     */
    private ExtAction registerAction(ExtAction action) {
        actionList.addAction(action);
        return action;
    }

    @Override
    public void componentResized(ComponentEvent event) {}

    @Override
    public void componentMoved(ComponentEvent event) {}

    @Override
    public void componentShown(ComponentEvent event) {}

    @Override
    public void componentHidden(ComponentEvent event) {}

    /**
     * Rebuilds the projects tree and the favorites while keeping what the user sees. Expanded
     * paths are saved as id arrays and the current state is captured as a favorite, either a copy
     * of the chosen one or a new 'tempSave'. After the rebuild that favorite is applied again.
     * Project filter, version and sort changes call it, and so does saveState after planner
     * project messages.
     */
    public void saveFavoriteFromFavoritesTree() {
      ArrayList expandedPaths = expandedPaths(favoritesTree);

      MasterReport.ExtReportFavorite favorite;
      // The chosen favorite is copied as a template and then cleared, but the copy takes the
      // current report's user data, so changes made since the favorite was chosen are kept.
      if (pendingFavorite != null) {
        favorite = pendingFavorite.copyAsTemplate();
        pendingFavorite = null;
        favorite.setUserData(currentReport.collectUserData(sandbox, false));
      } else {
        favorite = createFavorite("tempSave");
      }
      try {
        // savingFavorite stops showReport and refreshProjectTree from acting on the half-built
        // tree; the finally block clears it even when the rebuild fails.
        savingFavorite = true;
        buildPortfolioTree();
        refreshFavorites();
      } finally {
        savingFavorite = false;
      }

      ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(rootNode);

      // The favorite takes its selection from getSelectedObjects, which returns the Planner
      // Projects and My Projects portfolios and selectedNode's object, and not from the tree
      // selection.
      LinkedNodeList objs = getSelectedObjects();


      favorite.setSelection(fieldIterator, sandbox.projects, objs);

      applyFavorite(favorite);
      // The restored selection goes into the iterator as a click on it would (the rebuild cleared
      // the selection and emptied the iterator, and the favorite was restored without refresh).
      updateSelection(favoritesTree);

      // Expanded paths are matched by packed ids, not by node identity, so nodes rebuilt around
      // new objects still open again.
      restoreExpandedPaths(expandedPaths, favoritesTree);
    }

    /**
     * Same pattern for the resources tree, used after the resource filter or the resource status
     * changes: the tree is rebuilt with rebuildTree, favorites are refreshed and the captured
     * favorite is applied. Unlike the projects variant, it does not call updateSelection
     * afterwards.
     */
    public void saveFavoriteFromProjectTree() {
      ArrayList expandedPaths = expandedPaths(projectTree);


      MasterReport.ExtReportFavorite favorite;
      if (pendingFavorite != null) {
        favorite = pendingFavorite.copyAsTemplate();
        pendingFavorite = null;
        // The copy keeps the chosen favorite's settings but takes the user data the report holds
        // now.
        favorite.setUserData(currentReport.collectUserData(sandbox, false));
      } else {
        favorite = createFavorite("tempSave");
      }
      try {
        savingFavorite = true;
        rebuildTree();
        refreshFavorites();
      } finally {
        savingFavorite = false;
      }

      ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(portfolioRoot);

      applyFavorite(favorite);

      restoreExpandedPaths(expandedPaths, projectTree);
    }
    private MasterReport.ExtReportFavorite selectedFavorite = null;
    private boolean favoriteModified = false;
    public MasterReport.ExtReportFavorite activeFavorite = null;
    /**
     * Static hierarchy node made by rebuildTree; it is listed last in menuNodes.
     */
    private HCTreeNode hcStaticNode;

    /**
     * Rebuilds the candidate top-level nodes of the resources tree: labor resources, users, cost
     * items and the three hierarchies. A list node is filled only when shown; otherwise it carries
     * just its label, so the menu can still list it. portfolioRoot is emptied here, and
     * rebuildMenu inserts the checked nodes again.
     */
    public void rebuildTree()
    {
        try {
            // The flags come from messages 17 and 19 that arrived while another module was active;
            // one sandbox reload covers both, and both are then cleared.
            if (expanded || filtersVisible) {
                sandbox.reload();
                expanded = false;
                filtersVisible = false;
            }

            // Update filtering field list
            Field filterField = Cell.resolveField(resourceBundle.getString("Data_Tree_Resource_Filter"), sandbox, fieldIterator.getFilterField(), new MasterReport.ContextProvider());
            // Cell.resolveField re-resolves the current filter through the bundle's field name.
            // When it no longer resolves, the filter is dropped and the control reset to no filter
            // with autoRefresh off, so the reset does not start a rebuild from its change
            // listener.
            if (filterField == null  && fieldIterator.getFilterField() != null) {
                fieldIterator.setFilterField((FilterField) null);
                if (filterControl != null) {
                    autoRefresh = false;
                    try {
                        filterControl.selectFilter((FilterField) null);
                    }
                    finally {
                        autoRefresh = true;
                    }
                }
            }
            else if (filterField != fieldIterator.getFilterField()) {
                fieldIterator.setFilterField((FilterField) filterField);
            }

            // Resource Fields
            if (addToOrganization) {
                // Besides building the node, buildResourceNodes adds every item it shows to its
                // organization, and labor resources also to their job classification and skills.
                categoryNode = buildResourceNodes(sandbox.getResources().getItems(), fieldProvider);
            }
            else {
                categoryNode = new DefaultMutableTreeNode(fieldProvider);
            }

            // Users
            if (editAllowed) {
                staticNode = buildResourceNodes(sandbox.getUsers().getItems(), usersProvider);
            }
            else {
                staticNode = new DefaultMutableTreeNode(usersProvider);
            }

            // Cost items
            if (costItemsVisible) {
                costItemsNode = buildResourceNodes(sandbox.getCostItems().getAll(), costItemsProvider);
                // An empty cost item list gets a single text child carrying the No_Cost_Items
                // message, so the node does not look empty without explanation.
                if (costItemsNode.getChildCount() == 0) {
                    costItemsNode.add(new DefaultMutableTreeNode(resourceBundle.getString("No_Cost_Items")));
                }
            }
            else {
                costItemsNode = new DefaultMutableTreeNode(costItemsProvider);
            }

            // Rebuild Portfolio tree nodes
            portfolioRoot.removeAllChildren();
            firstHierarchyNode = new HCTreeNode(sandbox.getFirstHierarchy());
            hcResourceNode = new HCTreeNode(sandbox.getResourceHierarchy());
            hcStaticNode = new HCTreeNode(sandbox.getStaticHierarchy());
        }
        finally {
            // Hierarchy caches are cleared in finally, so the next build reads fresh data even
            // after an error.
            sandbox.getFirstHierarchy().clearCaches();
            sandbox.getResourceHierarchy().clearCaches();
            sandbox.getStaticHierarchy().clearCaches();
        }
        // rebuildMenu runs after the new nodes exist; it lists them in the popup menu, and its
        // syncTreeWithMenu call puts the checked ones back under portfolioRoot.
        rebuildMenu();
    }

    /**
     * Unwraps a tree node to its object. HCTreeNode is tested first, so its getUserObject2 is used
     * even if it is also a DefaultMutableTreeNode; any other value, including null, is returned
     * unchanged.
     */
    public Object resolveUserObject(Object nodeOrObject)
    {
        Object obj = nodeOrObject;

        if (obj instanceof HCTreeNode) {
            obj = ((HCTreeNode) obj).getUserObject2();
        }
        else if (obj instanceof DefaultMutableTreeNode) {
            obj = ((DefaultMutableTreeNode) obj).getUserObject();
        }
        return obj;
    }

    public void rebuildMenu()
    {
        // Order matters: syncTreeWithMenu inserts shown nodes in this order and reads menu item i
        // against element i.
        menuNodes = new ArrayList();
        menuNodes.add(favoritesRootNodeAlt);
        menuNodes.add(categoryNode);
        menuNodes.add(staticNode);
        menuNodes.add(costItemsNode);
        menuNodes.add(firstHierarchyNode);
        menuNodes.add(hcResourceNode);
        menuNodes.add(hcStaticNode);

        ItemListener itemListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent itemEvent)
            {
                syncTreeWithMenu();
            }
        };

        popupMenu.removeAll();
        Iterator nodeIterator = menuNodes.iterator();
        while (nodeIterator.hasNext()) {
            // Only objects that provide an internal id can start unchecked; the item starts
            // unchecked when that id is in activeItemIds.
            Object obj = resolveUserObject(nodeIterator.next());
            boolean displayNode = true;
            if (obj instanceof InternalIdProvider) {
                int id = (int) ((InternalIdProvider) obj).getInternalId();
                if (userOptions.activeItemIds.contains(new Integer(id))) {
                    displayNode = false;
                }
            }

            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(obj.toString(), displayNode);
            // Every check change runs syncTreeWithMenu, so hiding or showing a node takes effect
            // at once.
            menuItem.addItemListener(itemListener);
            popupMenu.add(menuItem);
        }
        // Applies the fresh check items straight away, which fills portfolioRoot after rebuildTree
        // emptied it.
        syncTreeWithMenu();
    }

    /**
     * Applies the popup checks to portfolioRoot. Checked nodes are inserted in menu order if
     * missing; unchecked ones are removed and their ids put in activeItemIds, which is cleared
     * first so it ends up holding exactly the unchecked ids. Example: with items 1 and 3
     * unchecked, node 0 goes to index 0 and node 2 to index 1.
     */
    public void syncTreeWithMenu()
    {
        boolean needRefresh = false;
        int nodeCount = 0;

        userOptions.activeItemIds.clear();

        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) popupMenu.getComponent(i);
            MutableTreeNode node = (MutableTreeNode) menuNodes.get(i);
            Object userObject = resolveUserObject(node);

            if (menuItem.isSelected()) {
                if (!portfolioRoot.isNodeChild(node)) {
                    // nodeCount counts the checked nodes so far, so the insert index keeps the
                    // menu order among the shown nodes.
                    portfolioRoot.insert(node, nodeCount);
                    needRefresh = true;
                }
                nodeCount++;
            }
            else {
                userOptions.activeItemIds.add(new Integer((int) ((InternalIdProvider) userObject).getInternalId()));
                if (portfolioRoot.isNodeChild(node)) {
                    portfolioRoot.remove(node);
                    needRefresh = true;
                }
            }
        }

        // When the users, cost items or labor resources node changes visibility, the matching flag
        // flips and rebuildTree runs, because those nodes are built empty while hidden.
        // rebuildTree ends in rebuildMenu, which calls this method again, now with matching flags.
        if ((portfolioRoot.isNodeChild(staticNode) != editAllowed)
                || (portfolioRoot.isNodeChild(costItemsNode) != costItemsVisible)
                || (portfolioRoot.isNodeChild(categoryNode) != addToOrganization))
        {
            editAllowed = portfolioRoot.isNodeChild(staticNode);
            costItemsVisible = portfolioRoot.isNodeChild(costItemsNode);
            addToOrganization = portfolioRoot.isNodeChild(categoryNode);
            rebuildTree();
        }
        else if (needRefresh) {
            DefaultTreeModel treeModel = (DefaultTreeModel) projectTree.getModel();
            treeModel.nodeStructureChanged(portfolioRoot);
        }
    }

    /**
     * Rebuilds the resources and projects trees when design is allowed, and the static reports
     * tree when static reports are enabled. For users limited to static reports, the None report's
     * title switches between the no-reports message and the choose-a-report message whenever that
     * state changes.
     */
    public void loadTreeData()
    {
        if (allowDesign) {
            rebuildTree();
            buildPortfolioTree();
        }

        if (cannedReportsEnabled) {
            cannedRoot.removeAllChildren();
            CannedReportObject.populateReportTree(sandbox, cannedRoot, previewEnabled2);

            // Display proper message if no reports are installed
            if (!allowDesign) {
                if (cannedRoot.getChildCount() == 0) {
                    if (!noReportsWarned) {
                        MasterReport.setNoneReportTitle(resourceBundle.getString("No_static_reports_are_currently"));
                        noReportsWarned = true;
                    }
                }
                else if (noReportsWarned) {
                    MasterReport.setNoneReportTitle(resourceBundle.getString("Please_choose_a_static_report"));
                    noReportsWarned = false;
                }
            }
        }
        MasterReport.log.debug("Projects and Portfolios loaded.");
    }

    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");

    /**
     * Holds the value of modified on entering design or maintenance mode. While it is true,
     * showCurrentReport and showStaticReports do not overwrite modified, so earlier unsaved
     * changes keep Save on.
     */
    private boolean busy = false;

    private boolean inactive = false;

    private boolean showInactive = false;

    private boolean collapsed = false;
    private ExtAction exportAction;
    private ExtAction importAction;
    private ExtJButton refreshButton = new ExtJButton();
    private ExtJButton expandAllButton = new ExtJButton();
    private ExtJButton propertiesButton = new ExtJButton();
    private ExtJButton editBlockButton = new ExtJButton();
    private ExtJButton addTextBlockButton = new ExtJButton();
    private ExtJButton undoButton = new ExtJButton();
    private ExtJButton undoListButton = new ExtJButton();
    private ExtJButton redoButton = new ExtJButton();
    private ExtJButton redoListButton = new ExtJButton();
    private ExtJButton deleteBlockButton = new ExtJButton();
    private ExtJToggleButton maintenanceToggle = new ExtJToggleButton();
    private ExtJToggleButton staticReportsToggle = new ExtJToggleButton();
    private ExtJButton createDatasetsButton = new ExtJButton();
    private ExtJButton moveUpButton = new ExtJButton();
    private ExtJButton moveDownButton = new ExtJButton();
    private ExtJButton setPermissionsButton = new ExtJButton();
    private ExtJToggleButton reorderToggle = new ExtJToggleButton();
    private ExtJToggleButton metricsToggle = new ExtJToggleButton();
    private ExtJCheckBoxMenuItem designModeMenuItem;
    private ExtJCheckBoxMenuItem maintenanceMenuItem;
    private ExtJCheckBoxMenuItem staticReportsMenuItem;
    private ExtJCheckBoxMenuItem reorderMenuItem;
    private JToolBar.Separator separator5 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator6 = new ExtJToolBar.Separator();

    /**
     * Builds the panel once. It names components for help, sets up the four trees with their
     * renderers and listeners, and creates every toolbar action. It then lays out the toolbar, the
     * left card panel and the right panels, fills the menus according to the user's access, and
     * places the filter controls where the user options say.
     */
    public void buildUi() throws Exception {
        reportPanel.owner = this;

        // Menu names follow 'm' + tab name + menu, for example 'mReportsFile'.
        fileMenu.setName("m" + getTabName() + "File");
        editMenu.setName("m" + getTabName() + "Edit");
        viewMenu.setName("m" + getTabName() + "View");
        toolsMenu.setName("m" + getTabName() + "Tools");
        helpMenu.setName("m" + getTabName() + "Help");

        // The projects tree is registered with help as trProjects and the resources tree as
        // trResources.
        favoritesTree.setName("trProjects");
        Help.getInstance().register(favoritesTree);

        projectTree.setName("trResources");
        Help.getInstance().register(projectTree);

        cannedTree.setName("trStaticReports");
        Help.getInstance().register(cannedTree);

        dataSetTree.setName("trMaintenance");
        Help.getInstance().register(dataSetTree);

        tabbedPane.setName("tbpReportsSelection");

        // The projects portfolio node only exists when the session grants project access. Without
        // that right, portfolio and portfolioNode2 are never assigned here.
        if ( Client.getRights().hasSubRight(Rights.rightBit45Set) ) {
            // -1000 is also the id that pathToIds and matchesId use for this node, so its
            // expansion and selection survive rebuilds.
            portfolio = new BasicPortfolio.WithStandardIcon(-1000L, bundle.getString("Planner_Projects"));
            portfolioNode2 = new DefaultMutableTreeNode(portfolio);

            // changed lets the next saveState without a pending reload rebuild the projects tree.
            changed = true;
        }

        final boolean fullAccess = Client.getUser().hasRole(14);
        // allowDesign is set here from role 14 or group right 7, and saveState may recompute it
        // later from workspace keys.
        allowDesign = fullAccess || Client.getUser().hasGroupRight(7);
        cannedReportsEnabled = true;

        // Users limited to static reports can't choose version, resource status, category or
        // report, and get no static reports toggle.
        if ( !allowDesign ) {
            MasterReport.setNoneReportTitle(bundle.getString("Please_choose_a_static_report"));
            noReportsWarned = false;
            versionCombo.setVisible(false);
            formatCombo.setVisible(false);
            categoryCombo.setEnabled(false);
            reportCombo.setEnabled(false);
            staticReportsToggle.setVisible(false);
        }

        categoryCombo.setName("cbReportCategory");
        reportCombo.setName("cbCurrentReport");
        versionCombo.setName("cbVersion");
        sortCombo.setName("cbProjStatus");
        formatCombo.setName("cbResStatus");
        categoryCombo.setHelpId("tbactionReportCategory");
        reportCombo.setHelpId("tbactionReportCurrentReport");

        // Both favorite roots start with the No_Favorites text node; addFavoriteNode removes it
        // when the first real favorite arrives.
        favoritesRootNode.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
        favoritesRootNodeAlt.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));

        fieldIterator.active = false;
        // The index is selected before the listener is added, so setup does not run
        // onPageSelectionChanged.
        formatCombo.setSelectedIndex(0);
        formatCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onPageSelectionChanged(e);
            }
        });

        // One listener serves all four trees; treeSelectionChanged ignores events while
        // autoRefresh is off.
        TreeSelectionListener sel = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                treeSelectionChanged(event);
            }
        };

        favoritesTree.setRootVisible(false);
        favoritesTree.setShowsRootHandles(true);

        // Projects tooltips are built as HTML. Projects show a bold name, then an inactive marker
        // when the project is not active, then the version name. Portfolios and folders show a
        // bold name, then a filtered marker when the sandbox has a project filter, then the
        // current sort and mode. Favorites go through formatFavoriteLabel, and anything else falls back to
        // the default tooltip.
        IconProvider.IconProviderTreeCellRenderer ren = new IconProvider.IconProviderTreeCellRenderer() {
            public String getToolTipText() {
                if ( value instanceof BasicProjectInfoProvider ) {
                    BasicProjectInfoProvider info = (BasicProjectInfoProvider) value;

                    StringBuffer tip = new StringBuffer("<html><b>");
                    tip.append(info.getName());
                    tip.append("</b> [");

                    if ( info.getProject() != null && !info.getProject().isActive() ) tip.append(bundle.getString("Inactive_"));

                    tip.append(Project.versionName(info.getVersion()));
                    tip.append("]</html>");

                    return tip.toString();
                }

                if ( value instanceof BasicPortfolio || value instanceof PortfolioFolder ) {
                    StringBuffer tip = new StringBuffer("<html><b>");
                    tip.append(value);
                    tip.append("</b> [");

                    if ( getSandbox(ReportDisplayPanel.this).getProjectFilter() != null ) {
                        tip.append("<i>");
                        tip.append(bundle.getString("_Filtered_"));
                        tip.append("</i>");
                    }

                    tip.append(getSortCombo(ReportDisplayPanel.this).getSelectedItem());
                    tip.append(" ");
                    tip.append(getModeCombo(ReportDisplayPanel.this).getSelectedItem());
                    tip.append("]</html>");

                    return tip.toString();
                }

                if ( value instanceof MasterReport.ExtReportFavorite ) return ReportDisplayPanel.this.formatFavoriteLabel(value);

                return super.getToolTipText();
            }
        };

        favoritesTree.setCellRenderer(ren);
        favoritesTree.setModel(new DefaultTreeModel(rootNode));
        favoritesTree.addTreeSelectionListener(sel);
        // Only the projects tree listens for expansion, so only it loads work packages when a
        // project node opens.
        favoritesTree.addTreeExpansionListener(this);

        projectTree.setRootVisible(false);
        projectTree.setShowsRootHandles(true);

        // In the resources tree, while the users node is shown, a labor resource under an
        // organization node that is also among the imported resources gets the importusers icon,
        // and the renderer's value becomes the resource itself.
        ren = new IconProvider.IconProviderTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object val, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
                if ( isEditAllowed(ReportDisplayPanel.this) ) {
                    final Object obj = resolveUserObject(val);

                    if ( obj instanceof LaborResource ) {
                        final TreeNode parent = ((TreeNode) val).getParent();

                        // resources of an organization that were imported get their own icon
                        if ( parent instanceof HCTreeNode && ((HCTreeNode) parent).getUserObject2() instanceof Organization && getSandbox(ReportDisplayPanel.this).getImportedResources().find(((LaborResource) obj).getInternalId()) != null ) {
                            super.getTreeCellRendererComponent(tree, val, isSelected, isExpanded, isLeaf, row, hasFocus);
                            value = obj;
                            setIcon(ImageUtil.loadIcon("importusers.png"));

                            return this;
                        }
                    }
                }

                return super.getTreeCellRendererComponent(tree, val, isSelected, isExpanded, isLeaf, row, hasFocus);
            }

            // Favorites get their HTML tooltip; anything else gets the default.
            public String getToolTipText() {
                final String tip = ReportDisplayPanel.this.formatFavoriteLabel(value);

                // A null from formatFavoriteLabel means there is no custom tooltip, and the default tooltip
                // is used instead.
                if ( tip != null ) return tip;

                return super.getToolTipText();
            }
        };
        projectTree.setCellRenderer(ren);
        projectTree.setModel(new DefaultTreeModel(this.portfolioRoot));
        projectTree.addTreeSelectionListener(sel);
        // Both press and release are checked because which of the two is the popup trigger depends
        // on the platform.
        projectTree.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if ( e.isPopupTrigger() ) getPopupMenu(ReportDisplayPanel.this).show((JComponent) e.getSource(), e.getX(), e.getY());
            }

            public void mousePressed(MouseEvent e) {
                if ( e.isPopupTrigger() ) getPopupMenu(ReportDisplayPanel.this).show((JComponent) e.getSource(), e.getX(), e.getY());
            }
        });

        // A static report's tooltip names the report behind its favorite; items without a favorite
        // use the default tooltip.
        ren = new SolutionIconProviderTreeCellRenderer(new SolutionIconProviderTreeCellRenderer.StaticReportConverter()) {
            public String getToolTipText() {
                if ( ((IconProvider.IconProviderTreeCellRenderer) this).value instanceof CannedReportObject ) {
                    MasterReport.ReportFavorite favorite = ((CannedReportObject) ((IconProvider.IconProviderTreeCellRenderer) this).value).favorite;

                    if ( favorite != null ) {
                        final StringBuffer tip = new StringBuffer("<html><b>");
                        tip.append(((IconProvider.IconProviderTreeCellRenderer) this).value);
                        tip.append("</b> [");
                        tip.append(bundle.getString("_Report_"));
                        tip.append(favorite.report.toString());
                        tip.append("]</html>");

                        return tip.toString();
                    }
                }

                return super.getToolTipText();
            }
        };

        cannedTree.setRootVisible(false);
        cannedTree.setShowsRootHandles(true);
        cannedTree.setCellRenderer(ren);
        cannedTree.setModel(new DefaultTreeModel(cannedRoot));
        cannedTree.addTreeSelectionListener(sel);

        // The data set tree is set up only when a maintenance panel exists, and that panel is
        // given the tree to fill.
        if ( maintPanel != null ) {
            dataSetTree.setRootVisible(false);
            dataSetTree.setShowsRootHandles(true);

            ren = new SolutionIconProviderTreeCellRenderer(new SolutionIconProviderTreeCellRenderer.ReportCategoryConverter());

            dataSetTree.setCellRenderer(ren);
            dataSetTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));

            maintPanel.reportTree = dataSetTree;
            maintPanel.setVisible(false);

            dataSetTree.addTreeSelectionListener(sel);
        }

        setLayout(borderLayout);

        contentPanel.setLayout(new BorderLayout());

        refreshButton.setHighlighted(true);
        designModeToggle.setOutlined(true);
        metricsToggle.setOutlined(true);
        addFavoriteButton.setHighlighted(true);
        forwardButton.setHighlighted(true);
        backButton.setHighlighted(true);
        expandAllButton.setHighlighted(true);
        collapseAllButton.setHighlighted(true);
        newReportButton.setHighlighted(true);
        saveButton.setHighlighted(true);
        propertiesButton.setHighlighted(true);
        emailButton.setHighlighted(true);
        editBlockButton.setHighlighted(true);
        addChartBlockButton.setHighlighted(true);
        addTextBlockButton.setHighlighted(true);
        addGanttBlockButton.setHighlighted(true);
        addBubbleBlockButton.setHighlighted(true);
        addMatrixBlockButton.setHighlighted(true);
        undoButton.setHighlighted(true);
        undoListButton.setHighlighted(true);
        redoButton.setHighlighted(true);
        redoListButton.setHighlighted(true);
        addNetworkBlockButton.setHighlighted(true);
        addOutlineBlockButton.setHighlighted(true);
        addWorkflowBlockButton.setHighlighted(true);
        deleteBlockButton.setHighlighted(true);
        maintenanceToggle.setOutlined(true);
        staticReportsToggle.setOutlined(true);
        insertBeforeButton.setHighlighted(true);
        deleteRowButton.setHighlighted(true);
        moveUpButton.setHighlighted(true);
        moveDownButton.setHighlighted(true);
        setPermissionsButton.setHighlighted(true);
        alphabetizeButton.setHighlighted(true);
        reorderToggle.setOutlined(true);
        filterFieldsToggle.setOutlined(true);
        createDatasetsButton.setHighlighted(true);

        // Only these four undo actions are registered in actionList; their applyEnabled methods
        // read getUndoManager for the current mode.
        ExtAction undoAction = registerAction(new UndoAction());
        ExtAction undoListAction = registerAction(new UndoActionList());
        ExtAction redoAction = registerAction(new RedoAction());
        ExtAction redoListAction = registerAction(new RedoActionList());

        // Export and import go through exportReport and importReport, which open the save and open
        // file dialogs.
        exportAction = new ExtAction(bundle, "Export_", "Save_a_Report_to_a", ImageUtil.loadMenuIcon("exportxml.png")) {
            public void actionPerformed(ActionEvent e) {
                exportReport(e);
            }
        };
        exportAction.setResourceKey("Export");

        importAction = new ExtAction(bundle, "Import_", "Load_a_Report_from_a", ImageUtil.loadMenuIcon("importxml.png")) {
            public void actionPerformed(ActionEvent e) {
                importReport(e);
            }
        };
        importAction.setResourceKey("Import");

        emailAction = new ExtAction(bundle, "Email_Report", "Email_Report_Tip", ImageUtil.loadMenuIcon("emailpdf.png")) {
            public void actionPerformed(ActionEvent e) {
                emailPdfReport(e);
            }
        };
        emailAction.setResourceKey("EmailPdf");
        emailAction.setPrimaryText("tbactionEmailPdf");
        emailButton.installAction(emailAction);

        // Refresh calls reload, which does nothing while the panel may not be left.
        ExtAction reloadAction = new ExtAction(bundle, "_Refresh_F5", "Refresh_Data", ImageUtil.loadMenuIcon("refresh.png"), null) {
            public void actionPerformed(ActionEvent e) {
                reload(e);
            }
        };
        reloadAction.setResourceKey("Refresh");
        reloadAction.setPrimaryText("tbactionRefresh");
        refreshButton.installAction(reloadAction);

        ExtAction designModeAction = new ExtAction(bundle, "_Design_Mode", "Design_Mode", ImageUtil.loadMenuIcon("design.png")) {
            public void actionPerformed(ActionEvent e) {
                onDesignToggled(e);
            }
        };
        designModeAction.setResourceKey("DesignMode");
        designModeAction.setPrimaryText("tbactionReportDesignMode");
        designModeToggle.installAction(designModeAction);

        ExtAction metricsModeAction = new ExtAction(bundle, "Metrics_Mode", "Metrics_ModeDescription", ImageUtil.loadMenuIcon("reportmetrics.png")) {
            public void actionPerformed(ActionEvent e) {
                // The metrics toggle only records its state in modified2 through setUpdating; the
                // statistics dialog then opens on the next load or generation.
                ReportDisplayPanel.setUpdating(ReportDisplayPanel.this, getMetricsToggle(ReportDisplayPanel.this).isSelected());
            }
        };
        metricsModeAction.setResourceKey("DebugMode");
        metricsModeAction.setPrimaryText("tbactionReportShowPerformanceMetrics");
        metricsToggle.installAction(metricsModeAction);

        ExtAction saveAction = new ExtAction(bundle, "_Save_All_to_DB_ctrlS", "Save_All_Reports_to", ImageUtil.loadMenuIcon("save.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.saveChanges(evt);
            }
        };
        saveAction.setResourceKey("Save");
        saveAction.setPrimaryText("tbactionReportSave");
        saveButton.installAction(saveAction);

        ExtAction propertiesAction = new ExtAction(bundle, "Properties", "Properties1", ImageUtil.loadMenuIcon("reportproperties.png")) {
            public void actionPerformed(ActionEvent e) {
                editSelectedReport(e);
            }
        };
        propertiesAction.setResourceKey("Properties");
        propertiesAction.setPrimaryText("tbactionReportProperties");
        propertiesButton.installAction(propertiesAction);

        // New Report opens the properties dialog on the current report and, when it is confirmed,
        // adds the result as a new report and enters design mode.
        ExtAction newReportAction = new ExtAction(bundle, "_New_Report", "New_Report", ImageUtil.loadMenuIcon("newreport.png")) {
            public void actionPerformed(ActionEvent e) {
                editReportProperties(e);
            }
        };
        newReportAction.setResourceKey("NewReport");
        newReportAction.setPrimaryText("tbactionReportNewReport");
        newReportButton.installAction(newReportAction);

        // The chart and text buttons open popup menus under themselves; the other block buttons
        // call the design panel directly.
        ExtAction addChartBlockAction = new ExtAction(bundle, "Add_Chart_Block", "Add_Chart_Block1", ImageUtil.loadMenuIcon("chartblock.png")) {
            public void actionPerformed(ActionEvent evt) {
                showGraphMenu(evt);
            }
        };
        addChartBlockAction.setResourceKey("AddChartBlock");
        addChartBlockAction.setPrimaryText("tbactionReportAddChartBlock");
        addChartBlockButton.installAction(addChartBlockAction);

        ExtAction addTextBlockAction = new ExtAction(bundle, "Add_Text_Block", "Add_Text_Block1", ImageUtil.loadMenuIcon("textblock.png")) {
            public void actionPerformed(ActionEvent evt) {
                showTextMenu(evt);
            }
        };
        addTextBlockAction.setResourceKey("AddTextBlock");
        addTextBlockAction.setPrimaryText("tbactionReportAddTextBlock");
        addTextBlockButton.installAction(addTextBlockAction);

        ExtAction addGanttBlockAction = new ExtAction(bundle, "Add_GANTT_Block", "Add_GANTT_Block1", ImageUtil.loadMenuIcon("ganttblock.png")) {
            public void actionPerformed(ActionEvent evt) {
                addGanttBlock(evt);
            }
        };
        addGanttBlockAction.setResourceKey("AddGanttBlock");
        addGanttBlockAction.setPrimaryText("tbactionReportAddGanttBlock");
        addGanttBlockButton.installAction(addGanttBlockAction);

        ExtAction addBubbleBlockAction = new ExtAction(bundle, "Add_Bubble_Block", "Add_Bubble_Scatter_Diagarm", ImageUtil.loadMenuIcon("bubbleblock.png")) {
            public void actionPerformed(ActionEvent e) {
                getDesignPanel(ReportDisplayPanel.this).addBubbleBlock();
            }
        };
        addBubbleBlockAction.setResourceKey("AddBubbleBlock");
        addBubbleBlockAction.setPrimaryText("tbactionReportAddBubbleBlock");
        addBubbleBlockButton.installAction(addBubbleBlockAction);

        ExtAction addMatrixBlockAction = new ExtAction(bundle, "Add_Matrix_Block", "Add_Matrix_Block1", ImageUtil.loadMenuIcon("matrixblock.png")) {
            public void actionPerformed(ActionEvent e) {
                getDesignPanel(ReportDisplayPanel.this).addMatrixBlock();
            }
        };
        addMatrixBlockAction.setResourceKey("AddMatrixBlock");
        addMatrixBlockAction.setPrimaryText("tbactionReportAddMatrixBlock");
        addMatrixBlockButton.installAction(addMatrixBlockAction);

        undoButton.installAction(undoAction);

        undoListButton.installAction(undoListAction);

        redoButton.installAction(redoAction);

        redoListButton.installAction(redoListAction);

        ExtAction addNetworkBlockAction = new ExtAction(bundle, "Add_Network_Block", "Add_Network_Block1", ImageUtil.loadMenuIcon("networkblock.png")) {
            public void actionPerformed(ActionEvent e) {
                getDesignPanel(ReportDisplayPanel.this).addNetworkBlock();
            }
        };
        addNetworkBlockAction.setResourceKey("AddNetworkBlock");
        addNetworkBlockAction.setPrimaryText("tbactionReportAddNetworkBlock");
        addNetworkBlockButton.installAction(addNetworkBlockAction);

        ExtAction addOutlineBlockAction = new ExtAction(bundle, "Add_Outline_Block", "Add_Outline_Block1", ImageUtil.loadMenuIcon("outlineblock.png")) {
            public void actionPerformed(ActionEvent e) {
                getDesignPanel(ReportDisplayPanel.this).addOutlineBlock();
            }
        };
        addOutlineBlockAction.setResourceKey("AddOutlineBlock");
        addOutlineBlockAction.setPrimaryText("tbactionReportAddOutlineBlock");
        addOutlineBlockButton.installAction(addOutlineBlockAction);

        ExtAction addWorkflowBlockAction = new ExtAction(bundle, "Add_Workflow_Block", "Add_Workflow_Block1", ImageUtil.loadMenuIcon("newworkflow.png")) {
            public void actionPerformed(ActionEvent e) {
                getDesignPanel(ReportDisplayPanel.this).addWorkflowBlock(-1L, 1);
            }
        };
        addWorkflowBlockAction.setResourceKey("AddWorkflowBlock");
        addWorkflowBlockAction.setPrimaryText(null);
        addWorkflowBlockButton.installAction(addWorkflowBlockAction);

        ExtAction editBlockAction = new ExtAction(bundle, "_Edit_Block", "Edit_Block", ImageUtil.loadMenuIcon("editblock.png")) {
            public void actionPerformed(ActionEvent evt) {
                editBlock(evt);
            }
        };
        editBlockAction.setResourceKey("EditBlock");
        editBlockAction.setPrimaryText("tbactionReportEditBlock");
        editBlockButton.installAction(editBlockAction);

        // The delete runs inside one undo step on the current report's undo manager when there is
        // one, so a single undo brings the block back.
        ExtAction deleteBlockAction = new ExtAction(bundle, "_Delete_Block", "Delete_Block", ImageUtil.loadMenuIcon("delete.png")) {
            public void actionPerformed(ActionEvent evt) {
                ExtUndoManager mgr = (getCurrentReport(ReportDisplayPanel.this) != null) ? getCurrentReport(ReportDisplayPanel.this).getUndoManager() : null;

                if ( mgr != null ) mgr.startUndo("Delete_Block");

                deleteBlock(evt);

                if ( mgr != null ) mgr.endUndo();
            }
        };
        deleteBlockAction.setResourceKey("DeleteBlock");
        deleteBlockAction.setPrimaryText("tbactionReportDelete");
        deleteBlockButton.installAction(deleteBlockAction);

        ExtAction expandAllAction = new ExtAction(bundle, "Ex_pand_All", "Expand_All", ImageUtil.loadMenuIcon("expall.png")) {
            public void actionPerformed(ActionEvent e) {
                expandAll(e);
            }
        };
        expandAllAction.setResourceKey("ExpandAll");
        expandAllAction.setPrimaryText("tbactionExpandAll");
        expandAllButton.installAction(expandAllAction);

        ExtAction collapseAllAction = new ExtAction(bundle, "Co_llapse_All", "Collapse_All", ImageUtil.loadMenuIcon("colall.png")) {
            public void actionPerformed(ActionEvent e) {
                collapseAll(e);
            }
        };
        collapseAllAction.setResourceKey("CollapseAll");
        collapseAllAction.setPrimaryText("tbactionCollapseAll");
        collapseAllButton.installAction(collapseAllAction);

        ExtAction forwardAction = new ExtAction(bundle, "_Forward", "Forward", ImageUtil.loadMenuIcon("forward.png")) {
            public void actionPerformed(ActionEvent e) {
                onForward(e);
            }
        };
        // Forward and Back start disabled; pushHistory, goBack, goForward and setMode enable them
        // according to the stacks.
        forwardAction.setEnabled(false);
        forwardAction.setResourceKey("Forward");
        forwardAction.setPrimaryText("tbactionReportForward");
        forwardButton.installAction(forwardAction);

        ExtAction backAction = new ExtAction(bundle, "_Back", "Back", ImageUtil.loadMenuIcon("back.png")) {
            public void actionPerformed(ActionEvent e) {
                onBack(e);
            }
        };
        backAction.setEnabled(false);
        backAction.setResourceKey("Back");
        backAction.setPrimaryText("tbactionReportBack");
        backButton.installAction(backAction);

        ExtAction maintenanceAction = new ExtAction(bundle, "Report_Maintenance_", "Report_Maintenance_1", ImageUtil.loadMenuIcon("reportmaint.png")) {
            public void actionPerformed(ActionEvent evt) {
                onToggleLeftView(evt);
            }
        };
        maintenanceAction.setResourceKey("Maintenance");
        maintenanceAction.setPrimaryText("tbactionReportMaintenanceMode");
        maintenanceToggle.installAction(maintenanceAction);

        ExtAction staticReportsAction = new ExtAction(bundle, "Static_Reports1", "Static_Reports2", ImageUtil.loadMenuIcon("staticreport.png")) {
            public void actionPerformed(ActionEvent evt) {
                onToggleRightView(evt);
            }
        };
        staticReportsAction.setResourceKey("StaticReports");
        staticReportsAction.setPrimaryText("tbactionStaticReportsMode");
        staticReportsToggle.installAction(staticReportsAction);

        ExtAction insertBeforeAction = new ExtAction(bundle, "Insert_Before", "Insert_Before1", ImageUtil.loadMenuIcon("insertbefore.png")) {
            public void actionPerformed(ActionEvent e) {
                // The maintenance panel takes the selected category before pasting, so the pasted
                // rows go into that category.
                ReportDisplayPanel.this.maintPanel.category = (MasterReport.ReportCategory) getCategoryCombo(ReportDisplayPanel.this).getSelectedItem();
                ReportDisplayPanel.this.maintPanel.doPaste();
            }
        };
        insertBeforeAction.setResourceKey("InsertBefore");
        insertBeforeAction.setPrimaryText("tbactionReportInsertRowBefore");
        insertBeforeButton.installAction(insertBeforeAction);

        ExtAction createDatasetsAction = new ExtAction(bundle, "Create_Datasets", "Create_new_datasets_for_selected", ImageUtil.loadMenuIcon("analyzereport.png")) {
            public void actionPerformed(ActionEvent e) {
                ReportDisplayPanel.this.maintPanel.createDatasets();
            }
        };
        createDatasetsAction.setResourceKey("CreateDatasets");
        createDatasetsAction.setPrimaryText("tbactionReportNewDataSet");
        createDatasetsButton.installAction(createDatasetsAction);

        ExtAction deleteRowAction = new ExtAction(bundle, "Delete_Row", "Delete_Row1", ImageUtil.loadMenuIcon("delete.png")) {
            public void actionPerformed(ActionEvent evt) {
                final ReportMaintPanel.MaintGrid grid = ReportDisplayPanel.this.maintPanel.getCurrentGrid();

                // rows still referenced elsewhere may not be deleted
                boolean warning = false;

                // Each grid type lists its selection differently; the check stops at the first
                // referenced item and shows one message covering the whole selection.
                if ( grid instanceof CategoryMaintGrid ) {
                    final CategoryMaintGrid categoryGrid = (CategoryMaintGrid) grid;

                    for ( final int row : categoryGrid.getSelectedRows(true) ) {
                        if ( getSandbox(ReportDisplayPanel.this).isReferenced((Object) categoryGrid.getRowObject(row)) ) {
                            warning = true;

                            break;
                        }
                    }
                } else if ( grid instanceof ReportCategoryGrid ) {
                    for ( final MasterReport report : ((ReportCategoryGrid) grid).getSelectedReports() ) {
                        if ( getSandbox(ReportDisplayPanel.this).isReferenced((Object) report) ) {
                            warning = true;

                            break;
                        }
                    }
                } else if ( grid instanceof ReportDatasetGrid ) {
                    for ( final MasterReport report : ((ReportDatasetGrid) grid).getSelectedReports() ) {
                        if ( getSandbox(ReportDisplayPanel.this).isReferenced((Object) report) ) {
                            warning = true;

                            break;
                        }
                    }
                } else if ( grid instanceof ReportFieldUsageGrid ) {
                    for ( final MasterReport report : ((ReportFieldUsageGrid) grid).getSelectedReports() ) {
                        if ( getSandbox(ReportDisplayPanel.this).isReferenced((Object) report) ) {
                            warning = true;

                            break;
                        }
                    }
                }

                if ( warning ) {
                    MessageDialog.showMessage(Client.getMainFrame(), SolutionSetup.resources, "Can_t_Delete", SolutionSetup.resources.getString("Error_deleting_referenced"), 0);

                    return;
                }

                ReportDisplayPanel.this.maintPanel.doRemove();
            }
        };
        deleteRowAction.setResourceKey("DeleteRow");
        deleteRowAction.setPrimaryText("tbactionReportDelete");
        deleteRowButton.installAction(deleteRowAction);

        ExtAction moveUpAction = new ExtAction(bundle, "Move_Up", "Move_Up1", ImageUtil.loadMenuIcon("arrowup.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.maintPanel.doInsert();
            }
        };
        moveUpAction.setResourceKey("MoveUp");
        moveUpAction.setPrimaryText("tbactionReportMoveUp");
        moveUpButton.installAction(moveUpAction);

        ExtAction moveDownAction = new ExtAction(bundle, "Move_Down", "Move_Down1", ImageUtil.loadMenuIcon("arrowdown.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.maintPanel.doClear();
            }
        };
        moveDownAction.setResourceKey("MoveDown");
        moveDownAction.setPrimaryText("tbactionReportMoveDown");
        moveDownButton.installAction(moveDownAction);

        ExtAction setPermissionsAction = new ExtAction(bundle, "Set_Permissions", "Set_Permissions1", ImageUtil.loadMenuIcon("setpermissions.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.maintPanel.setPermissions();
            }
        };
        setPermissionsAction.setResourceKey("SetPermissions");
        setPermissionsAction.setPrimaryText("tbactionReportSetPermissions");
        setPermissionsButton.installAction(setPermissionsAction);

        ExtAction alphabetizeAction = new ExtAction(bundle, "Alphabetize", "Reorder_alphabetically", ImageUtil.loadMenuIcon("alphabetize.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.maintPanel.alphabetize();
            }
        };
        alphabetizeAction.setResourceKey("Alphabetize");
        alphabetizeAction.setPrimaryText("tbactionReportAlphabetize");
        alphabetizeButton.installAction(alphabetizeAction);

        ExtAction filterFieldsAction = new ExtAction(bundle, "Filter_Fields", "Toggle_to_show_all_fields", ImageUtil.loadMenuIcon("filterfields.png")) {
            public void actionPerformed(ActionEvent e) {
                // keep the toolbar toggle and the menu item in step
                if ( e.getSource() == getFilterFieldsToggle(ReportDisplayPanel.this) ) getFilterFieldsMenuItem(ReportDisplayPanel.this).setSelected(getFilterFieldsToggle(ReportDisplayPanel.this).isSelected());
                else if ( e.getSource() == getFilterFieldsMenuItem(ReportDisplayPanel.this) ) getFilterFieldsToggle(ReportDisplayPanel.this).setSelected(getFilterFieldsMenuItem(ReportDisplayPanel.this).isSelected());

                ReportDisplayPanel.this.maintPanel.toggleFieldMode();
            }
        };
        filterFieldsAction.setResourceKey("FilterFields");
        filterFieldsAction.setPrimaryText("tbactionReportFilterFields");
        filterFieldsToggle.installAction(filterFieldsAction);

        // Pairs the toggle with its menu item in the same way as Filter Fields, then switches the
        // maintenance panel's sort by category.
        ExtAction reorderAction = new ExtAction(bundle, "Reorder_mode", "Toggle_reorder_mode_for_reports", ImageUtil.loadMenuIcon("reportorder.png")) {
            public void actionPerformed(ActionEvent e) {
                if ( e.getSource() == getReorderToggle(ReportDisplayPanel.this) ) getReorderMenuItem(ReportDisplayPanel.this).setSelected(getReorderToggle(ReportDisplayPanel.this).isSelected());
                else if ( e.getSource() == getReorderMenuItem(ReportDisplayPanel.this) ) getReorderToggle(ReportDisplayPanel.this).setSelected(getReorderMenuItem(ReportDisplayPanel.this).isSelected());

                ReportDisplayPanel.this.maintPanel.toggleSortByCategory();
            }
        };
        reorderAction.setResourceKey("ReorderMode");
        reorderAction.setPrimaryText("tbactionReportReorderMode");
        reorderToggle.installAction(reorderAction);

        ExtAction addFavoriteAction = new ExtAction(bundle, "_Add_Favorite_", "Add_Favorite_", ImageUtil.loadMenuIcon("favorites2add.png")) {
            public void actionPerformed(ActionEvent e) {
                addFavorite(e);
            }
        };
        addFavoriteAction.setResourceKey("AddFavorite");
        addFavoriteAction.setPrimaryText("tbactionReportAddFavorite");
        addFavoriteButton.installAction(addFavoriteAction);

        // The minimum sizes keep the tree side and the split pane from collapsing completely.
        leftPanel.setMinimumSize(new Dimension(150, 100));
        leftPanel.setLayout(new ExtGridBagLayout());
        splitPane.setMinimumSize(new Dimension(300, 300));
        rightPanel.setLayout(new ExtGridBagLayout());
        reportCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onReportSelected(e);
            }
        });
        // After the category change rebuilds the report combo, while needsReload is set (isLoading
        // reads it) an empty selection becomes the None report. That selection is made with
        // needsReload briefly off, and the selected report is shown when it differs from the
        // current one.
        categoryCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onCategoryChanged(e);

                if ( isLoading(ReportDisplayPanel.this) ) {
                    MasterReport selectedItem = (MasterReport) getReportCombo(ReportDisplayPanel.this).getSelectedItem();

                    if ( selectedItem == null ) {
                        selectedItem = MasterReport.getNoneReport();

                        try {
                            setLoading(ReportDisplayPanel.this, false);
                            getReportCombo(ReportDisplayPanel.this).setSelectedItem(selectedItem);
                        } finally {
                            setLoading(ReportDisplayPanel.this, true);
                        }
                    }

                    if ( selectedItem != getCurrentReport(ReportDisplayPanel.this) ) showReport(selectedItem);
                }
            }
        });

        final FontMetrics localFormat = getFontMetrics(getFont());
        Dimension din = reportCombo.getPreferredSize();
        din = categoryCombo.getPreferredSize();
        // Both combos get a fixed width of 22 'M' characters plus 4 pixels, so long report names
        // don't resize the toolbar; rebuildCategoryCombo later sets the category width again.
        din.width = localFormat.stringWidth("MMMMMMMMMMMMMMMMMMMMMM") + 4;
        categoryCombo.setPreferredSize(din);

        categoryCombo.setMaximumSize(categoryCombo.getPreferredSize());
        categoryCombo.setMinimumSize(categoryCombo.getPreferredSize());

        din = reportCombo.getPreferredSize();
        din.width = localFormat.stringWidth("MMMMMMMMMMMMMMMMMMMMMM") + 4;
        reportCombo.setPreferredSize(din);

        reportCombo.setMaximumSize(reportCombo.getPreferredSize());
        reportCombo.setMinimumSize(reportCombo.getPreferredSize());

        currentReportLabel.setBundleText(bundle, "Current_Report_Label");
        currentReportLabel.setLabelFor(reportCombo);

        categoryLabel.setBundleText(bundle, "Report_Category_Label");
        categoryLabel.setLabelFor(categoryCombo);
        versionCombo.setModel(createVersionModel());
        // One row more than the entries lets the whole version list show without scrolling, and
        // index 0 is the 'All' entry.
        versionCombo.setMaximumRowCount(versionCombo.getModel().getSize() + 1);
        versionCombo.setSelectedIndex(0);

        // The version and sort combos share onVersionSelected, which applies both values together.
        versionCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onVersionSelected(e);
            }
        });
        sortCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onVersionSelected(e);
            }
        });
        projectLabel.setBundleText(bundle, "Projects_Label");
        formatLabel.setBundleText(bundle, "Resources_Label");

        pageLabel.setMinimumSize(new Dimension(50, 21));
        pageLabel.setRequestFocusEnabled(false);
        pageLabel.setText("...");
        filterLabel.setText("...");

        filterLabel.setMinimumSize(new Dimension(50, 21));
        Box mbar = new Box(BoxLayout.Y_AXIS);

        // With a system menu bar the menus go to the platform bar; otherwise they stack above the
        // toolbar in the north box.
        if ( Util.usesSystemMenuBar() ) Util.installSystemMenuBar(menuBar);
        else mbar.add(menuBar);

        mbar.add(new ScrollStrip(toolBar, SwingConstants.HORIZONTAL, Util.isLookAndFeel(4)));
        add(mbar, BorderLayout.NORTH);

        toolBar.add(refreshButton);
        toolBar.add(separator4);
        toolBar.add(designModeToggle);
        toolBar.add(maintenanceToggle);
        toolBar.add(staticReportsToggle);
        toolBar.add(separator3);
        toolBar.add(newReportButton);
        toolBar.add(saveButton);
        toolBar.add(propertiesButton);
        toolBar.add(emailButton);
        toolBar.add(separator2);
        toolBar.add(backButton);
        toolBar.add(forwardButton);

        // Add Favorite is placed only for users who may design.
        if ( allowDesign ) toolBar.add(addFavoriteButton);

        toolBar.add(separator1);
        toolBar.add(expandAllButton);
        toolBar.add(collapseAllButton);
        toolBar.add(editBlockButton);
        toolBar.add(addTextBlockButton);
        toolBar.add(addChartBlockButton);
        toolBar.add(addGanttBlockButton);
        toolBar.add(addBubbleBlockButton);
        toolBar.add(addMatrixBlockButton);
        toolBar.add(addNetworkBlockButton);
        toolBar.add(addOutlineBlockButton);
        toolBar.add(addWorkflowBlockButton);
        toolBar.add(deleteBlockButton);
        toolBar.add(insertBeforeButton);
        toolBar.add(deleteRowButton);
        toolBar.add(separator5);
        toolBar.add(createDatasetsButton);
        toolBar.add(filterFieldsToggle);
        toolBar.add(setPermissionsButton);
        toolBar.add(separator6);
        toolBar.add(reorderToggle);
        toolBar.add(alphabetizeButton);
        toolBar.add(moveUpButton);
        toolBar.add(moveDownButton);

        // The maintenance panel receives the toolbar actions by slot, so its own controls run the
        // same actions and share their enabled state.
        if ( maintPanel != null ) {
            maintPanel.setAction(0, insertBeforeButton.getAction());
            maintPanel.setAction(1, deleteRowButton.getAction());
            maintPanel.setAction(2, moveUpButton.getAction());
            maintPanel.setAction(3, moveDownButton.getAction());
            maintPanel.setAction(6, setPermissionsButton.getAction());
            maintPanel.setAction(4, alphabetizeButton.getAction());
            maintPanel.setAction(7, createDatasetsButton.getAction());
            maintPanel.setAction(5, propertiesButton.getAction());
        }

        toolBar.addSeparator();
        toolBar.add(undoButton);
        toolBar.add(undoListButton);
        toolBar.add(redoButton);
        toolBar.add(redoListButton);
        toolBar.add(metricsToggle);

        // The dynamic spacer pushes the category and report combos to the right end of the
        // toolbar.
        toolBar.add(new ExtJToolBar.DynamicSpacer());
        toolBar.add(categoryLabel);
        toolBar.add(categoryCombo);
        toolBar.add(currentReportLabel);
        toolBar.add(reportCombo);

        // The 1x35 filler keeps the toolbar at least 35 pixels tall.
        Dimension fil = new Dimension(1, 35);
        toolBar.add(new Box.Filler(fil, fil, fil));
        toolBar.setRollover(true);

        if ( Util.isLookAndFeel(1) ) {
            categoryCombo.setBackground(SystemColor.control);
            reportCombo.setBackground(SystemColor.control);
        }

        add(contentPanel, BorderLayout.CENTER);
        contentPanel.add(splitPane, BorderLayout.CENTER);
        splitPane.add(leftPanel, "left");
        leftPanel.add(cardPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        cardPanel.setLayout(cardLayout);

        int cnt = 0;

        JScrollPane temp = new JScrollPane();
        temp.getViewport().add(favoritesTree, null);

        JComponent temp2 = temp;
        JPanel top = null;
        JPanel bottom = null;

        // project filter controls shown above or below the projects tree
        if ( isShownAbove(userOptions.resourceStatus) ) {
            top = new JPanel(new ExtGridBagLayout());
            addVersionRow(top, 0, 0, 1.0);
        } else if ( isShownBelow(userOptions.resourceStatus) ) {
            bottom = new JPanel(new ExtGridBagLayout());
            addVersionRow(bottom, 0, 0, 1.0);
        }

        if ( isShownAbove(userOptions.resourceFlagA) ) {
            if ( top == null ) top = new JPanel(new ExtGridBagLayout());

            addProjectStatusRow(top, 0, 1, 1.0);
        } else if ( isShownBelow(userOptions.resourceFlagA) ) {
            if ( bottom == null ) bottom = new JPanel(new ExtGridBagLayout());

            addProjectStatusRow(bottom, 0, 1, 1.0);
        }

        if ( isShownAbove(userOptions.resourceFlagB) ) {
            if ( top == null ) top = new JPanel(new ExtGridBagLayout());

            addProjectFilter(top, 0, 2, false);
        } else if ( isShownBelow(userOptions.resourceFlagB) ) {
            if ( bottom == null ) bottom = new JPanel(new ExtGridBagLayout());

            addProjectFilter(bottom, 0, 2, false);
        }

        // The scroll pane is wrapped in a BorderLayout panel only when some control sits above or
        // below it; otherwise the tab holds the scroll pane itself.
        if ( top != null || bottom != null ) {
            temp2 = new JPanel(new BorderLayout());
            temp2.add(temp, BorderLayout.CENTER);

            if ( top != null ) temp2.add(top, BorderLayout.NORTH);

            if ( bottom != null ) temp2.add(bottom, BorderLayout.SOUTH);
        }

        // The projects tab's tooltip is projectsCardName, so when the change listener copies
        // tooltips into titles, this tab gets its own title back.
        tabbedPane.insertTab(projectsCardName, ImageUtil.loadIcon("projicon1.png"), temp2, projectsCardName, cnt++);

        JScrollPane temp3 = new JScrollPane();
        temp3.getViewport().add(projectTree, null);

        JComponent temp4 = temp3;
        JPanel resourcesTop = null;
        JPanel resourcesBottom = null;

        // resource filter controls shown above or below the resources tree
        if ( isShownAbove(userOptions.resourcePanelPlacement) ) {
            resourcesTop = new JPanel(new ExtGridBagLayout());
            addResourceStatusRow(resourcesTop, 0, 1, 1.0);
        } else if ( isShownBelow(userOptions.resourcePanelPlacement) ) {
            resourcesBottom = new JPanel(new ExtGridBagLayout());
            addResourceStatusRow(resourcesBottom, 0, 1, 1.0);
        }

        if ( isShownAbove(userOptions.resourceFilters) ) {
            if ( resourcesTop == null ) resourcesTop = new JPanel(new ExtGridBagLayout());

            addResourceFilter(resourcesTop, 0, 2, false);
        } else if ( isShownBelow(userOptions.resourceFilters) ) {
            if ( resourcesBottom == null ) resourcesBottom = new JPanel(new ExtGridBagLayout());

            addResourceFilter(resourcesBottom, 0, 2, false);
        }

        if ( resourcesTop != null || resourcesBottom != null ) {
            temp4 = new JPanel(new BorderLayout());
            temp4.add(temp3, BorderLayout.CENTER);

            if ( resourcesTop != null ) temp4.add(resourcesTop, BorderLayout.NORTH);

            if ( resourcesBottom != null ) temp4.add(resourcesBottom, BorderLayout.SOUTH);
        }

        // The resources tab starts with an empty title and its label as tooltip; the change
        // listener copies the tooltip into the title when the tab is selected.
        tabbedPane.insertTab("", ImageUtil.loadIcon("miniresources.png"), temp4, resourcesLabel, cnt++);

        // only the selected tab shows its title
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int selectedIndex = getTabbedPane(ReportDisplayPanel.this).getSelectedIndex();
                getTabbedPane(ReportDisplayPanel.this).setTitleAt(0, "");
                getTabbedPane(ReportDisplayPanel.this).setTitleAt(1, "");
                // Both titles are cleared first, so after any switch only the selected tab shows
                // text.
                getTabbedPane(ReportDisplayPanel.this).setTitleAt(selectedIndex, getTabbedPane(ReportDisplayPanel.this).getToolTipTextAt(selectedIndex));
                getTabbedPane(ReportDisplayPanel.this).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            }
        });
        // cardPanel switches between the tabbed trees, the static reports tree and the data set
        // tree by card name.
        cardPanel.add(tabbedPane, projectsCardName);

        if ( cannedReportsEnabled ) {
            JScrollPane temp5 = new JScrollPane();
            temp5.getViewport().add(cannedTree, null);
            cardPanel.add(temp5, staticCardName);
        }

        if ( fullAccess ) {
            JScrollPane temp6 = new JScrollPane();
            temp6.getViewport().add(dataSetTree, null);
            cardPanel.add(temp6, dataSetsCardName);
        }

        splitPane.add(rightPanel, "right");
        // The report panel sits in row 1; the design and maintenance panels share row 0, and the
        // mode methods show one of them at a time through visibility.
        rightPanel.add(reportPanel,
            new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        if ( designPanel != null ) rightPanel.add(designPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        if ( maintPanel != null ) rightPanel.add(maintPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        filterPanel.setLayout(new ExtGridBagLayout());
        add(filterPanel, BorderLayout.SOUTH);
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(helpMenu);
        menuBar.add(Box.createHorizontalGlue());

        // File menu report actions exist only with full access; printing, email and exit are
        // offered to everyone.
        if ( fullAccess ) {
            fileMenu.addActionItem(newReportButton.getExtAction());
            fileMenu.addActionItem(saveButton.getExtAction());
            fileMenu.addSeparator();
            fileMenu.addActionItem(propertiesButton.getExtAction());
            fileMenu.addSeparator();
            fileMenu.addActionItem(importAction);
            fileMenu.addActionItem(exportAction);
            fileMenu.addSeparator();
        }

        PagePrinter.addPrintActionWithSeparator(this, fileMenu, Rights.reportsLabel, true);
        fileMenu.addActionItem(emailAction);
        fileMenu.addSeparator();

        fileMenu.addActionItem(new ExitAction());

        if ( fullAccess ) {
            undoAction.setMenuItem(editMenu.addActionItem(undoAction));
            redoAction.setMenuItem(editMenu.addActionItem(redoAction));
            editMenu.addSeparator();
            editMenu.addActionItem(new CutAction());
        }

        editMenu.addActionItem(new CopyAction());

        if ( fullAccess ) {
            editMenu.addActionItem(new PasteAction());
            editMenu.addSeparator();
            // The Edit menu repeats the text and chart popups as submenus; setMode enables them
            // only in design mode.
            reportMenu = new ExtJMenu(addTextBlockButton.getExtAction().getDisplayName());
            reportMenu.setName("m" + addTextBlockButton.getExtAction().getResourceKey());

            // AddTextAction passes its type number to addTextBlock; this list matches the one
            // showTextMenu builds.
            ExtAction textAction = new AddTextAction(bundle, "Add_Empty_Text_Block", 0);
            textAction.setResourceKey("AddEmptyTextBlock");
            reportMenu.addActionItem(textAction);
            reportMenu.addSeparator();

            ExtJMenu submenu = new ExtJMenu(bundle, "Add_Summary_Block");
            submenu.setName("mAddSummaryBlock");
            textAction = new AddTextAction(bundle, "Just_Projects", 10);
            textAction.setResourceKey("JustProjects");
            submenu.addActionItem(textAction);
            textAction = new AddTextAction(bundle, "Just_Resources", 12);
            textAction.setResourceKey("JustResources");
            submenu.addActionItem(textAction);
            reportMenu.add(submenu);
            submenu = new ExtJMenu(bundle, "Add_Normal_Block");
            submenu.setName("mAddNormalBlock");
            textAction = new AddTextAction(bundle, "Projects_Tasks", 100);
            textAction.setResourceKey("Projects/Tasks");
            submenu.addActionItem(textAction);
            textAction = new AddTextAction(bundle, "Projects_Resources", 101);
            textAction.setResourceKey("Projects/Resources");
            submenu.addActionItem(textAction);
            textAction = new AddTextAction(bundle, "Resources_Projects", 102);
            textAction.setResourceKey("Resources/Projects");
            submenu.addActionItem(textAction);
            reportMenu.add(submenu);
            submenu = new ExtJMenu(bundle, "Add_Detailed_Block");
            submenu.setName("mAddDetailedBlock");
            textAction = new AddTextAction(bundle, "Projects_Tasks_Assignments", 200);
            textAction.setResourceKey("Projs/Tasks/Asgns");
            submenu.addActionItem(textAction);
            textAction = new AddTextAction(bundle, "Resources_Projects_Task_Assignments", 201);
            textAction.setResourceKey("Res/Projs/Tasks/Asgns");
            submenu.addActionItem(textAction);
            reportMenu.add(submenu);
            editMenu.add(reportMenu);

            addGraphMenu = new ExtJMenu(addChartBlockButton.getExtAction().getDisplayName());
            addGraphMenu.setName("m" + addChartBlockButton.getExtAction().getResourceKey());

            // AddGraphAction passes a chart type and a variant to addChartBlock; the table matches
            // showGraphMenu.
            ExtAction graphActivator = new AddGraphAction(bundle, "Time_Phased_Histogram", 0, 0);
            graphActivator.setResourceKey("TimePhasedHist");
            addGraphMenu.addActionItem(graphActivator);
            addGraphMenu.addSeparator();

            submenu = new ExtJMenu(bundle, "Bar");
            submenu.setName("mBar");
            graphActivator = new AddGraphAction(bundle, "Task", 0, 1);
            graphActivator.setResourceKey("Task");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Project", 0, 2);
            graphActivator.setResourceKey("Project");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Resource", 0, 3);
            graphActivator.setResourceKey("Resource");
            submenu.addActionItem(graphActivator);
            addGraphMenu.add(submenu);
            submenu = new ExtJMenu(bundle, "Line");
            submenu.setName("mLine");
            graphActivator = new AddGraphAction(bundle, "Task", 0, 11);
            graphActivator.setResourceKey("Task");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Project", 0, 12);
            graphActivator.setResourceKey("Project");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Resource", 0, 13);
            graphActivator.setResourceKey("Resource");
            submenu.addActionItem(graphActivator);
            addGraphMenu.add(submenu);
            submenu = new ExtJMenu(bundle, "Pie");
            submenu.setName("mPie");
            graphActivator = new AddGraphAction(bundle, "Task", 5, 1);
            graphActivator.setResourceKey("Task");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Project", 5, 2);
            graphActivator.setResourceKey("Project");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Resource", 5, 3);
            graphActivator.setResourceKey("Resource");
            submenu.addActionItem(graphActivator);
            addGraphMenu.add(submenu);
            submenu = new ExtJMenu(bundle, "Radar");
            submenu.setName("mRadar");
            graphActivator = new AddGraphAction(bundle, "Task", 6, 1);
            graphActivator.setResourceKey("Task");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Project", 6, 2);
            graphActivator.setResourceKey("Project");
            submenu.addActionItem(graphActivator);
            graphActivator = new AddGraphAction(bundle, "Resource", 6, 3);
            graphActivator.setResourceKey("Resource");
            submenu.addActionItem(graphActivator);
            addGraphMenu.add(submenu);
            editMenu.add(addGraphMenu);
            editMenu.addActionItem(addGanttBlockButton.getExtAction());
            editMenu.addActionItem(addBubbleBlockButton.getExtAction());
            editMenu.addActionItem(addMatrixBlockButton.getExtAction());
            editMenu.addActionItem(addNetworkBlockButton.getExtAction());
            editMenu.addActionItem(addOutlineBlockButton.getExtAction());
            editMenu.addActionItem(addWorkflowBlockButton.getExtAction());
            editMenu.addSeparator();
            editMenu.addActionItem(editBlockButton.getExtAction());
            editMenu.addSeparator();
            editMenu.addActionItem(deleteBlockButton.getExtAction());
            editMenu.addSeparator();
            editMenu.addActionItem(insertBeforeButton.getExtAction());
            editMenu.addActionItem(deleteRowButton.getExtAction());
            editMenu.addActionItem(moveUpButton.getExtAction());
            editMenu.addActionItem(moveDownButton.getExtAction());
            editMenu.addActionItem(setPermissionsButton.getExtAction());
            editMenu.addSeparator();
            viewMenu.addActionItem(refreshButton.getExtAction());
            viewMenu.addSeparator();
            designModeMenuItem = viewMenu.addCheckBoxActionItem(designModeToggle.getExtAction());
            maintenanceMenuItem = viewMenu.addCheckBoxActionItem(maintenanceToggle.getExtAction());

            if ( cannedReportsEnabled ) staticReportsMenuItem = viewMenu.addCheckBoxActionItem(staticReportsToggle.getExtAction());

            viewMenu.addSeparator();
            reorderMenuItem = viewMenu.addCheckBoxActionItem(reorderToggle.getExtAction());
            filterFieldsMenuItem = viewMenu.addCheckBoxActionItem(filterFieldsToggle.getExtAction());
            viewMenu.addSeparator();
        } else {
            viewMenu.addActionItem(refreshButton.getExtAction());
            viewMenu.addSeparator();

            if ( cannedReportsEnabled && allowDesign ) {
                staticReportsMenuItem = viewMenu.addCheckBoxActionItem(staticReportsToggle.getExtAction());
                viewMenu.addSeparator();
            }
        }

        viewMenu.addActionItem(expandAllButton.getExtAction());
        viewMenu.addActionItem(collapseAllButton.getExtAction());
        viewMenu.addSeparator();
        viewMenu.addActionItem(backButton.getExtAction());
        viewMenu.addActionItem(forwardButton.getExtAction());

        if ( allowDesign ) toolsMenu.addActionItem(addFavoriteButton.getExtAction());

        if ( fullAccess ) {
            toolsMenu.addSeparator();
            toolsMenu.addActionItem(alphabetizeButton.getExtAction());
            toolsMenu.addActionItem(createDatasetsButton.getExtAction());
        }

        toolsMenu.addActionItem(new OptionsAction());

        helpMenu.addActionItem(new HelpGeneralAction());
        helpMenu.addActionItem(new HelpSupportAction());
        helpMenu.addSeparator();
        helpMenu.addActionItem(new AboutPSNextAction());

        splitPane.setDividerLocation(150);

        // Delete and debug Ctrl+Q on the two left trees go to handleKeyPress.
        final KeyAdapter topKey = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                handleKeyPress(e);
            }
        };

        favoritesTree.addKeyListener(topKey);
        projectTree.addKeyListener(topKey);

        // filter controls placed in the status bar, followed by the selection summary labels
        int col = 0;

        // col is the next free grid column; each add method returns the column after the controls
        // it placed.
        if ( isShownInStatusBar(userOptions.resourceStatus) ) col = addVersionRow(filterPanel, col, 0, 0.0);

        boolean projectStatusShown = false;

        if ( isShownInStatusBar(userOptions.resourceFlagA) ) {
            // A two-space label separates groups only when something already precedes them.
            if ( col != 0 ) filterPanel.add(new JLabel("  "), new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            col = addProjectStatusRow(filterPanel, col, 0, 0.0);
            // When project status is shown in the status strip, its label replaces projectLabel.
            // projectStatusShown also suppresses the separate project summary pair at the end.
            projectLabel = groupLabel;
            projectStatusShown = true;
        }

        if ( isShownInStatusBar(userOptions.resourceFlagB) ) {
            if ( col != 0 ) filterPanel.add(new JLabel("  "), new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            col = addProjectFilter(filterPanel, col, 0, true);
        }

        boolean spacerAdded = false;

        // The weighted spacer takes the spare width, so project controls sit on the left and
        // resource controls and summaries on the right. When no project control was placed, it is
        // added further down instead.
        if ( col != 0 ) {
            filterPanel.add(new JLabel(" "),
                new GridBagConstraints(col++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            spacerAdded = true;
        }

        boolean resourceStatusShown = false;

        if ( isShownInStatusBar(userOptions.resourcePanelPlacement) ) {
            col = addResourceStatusRow(filterPanel, col, 0, 0.0);
            // When resource status is in the strip, its label takes over formatLabel, and the
            // separate resource summary pair below is skipped.
            formatLabel = resourceStatusLabel;
            resourceStatusShown = true;
        }

        if ( isShownInStatusBar(userOptions.resourceFilters) ) {
            if ( resourceStatusShown ) filterPanel.add(new JLabel("  "), new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            col = addResourceFilter(filterPanel, col, 0, true);
        }

        if ( !spacerAdded ) {
            filterPanel.add(new JLabel(" "),
                new GridBagConstraints(col++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            spacerAdded = true;
        }

        // When resource status is not in the strip, the formatLabel and pageLabel summary pair is
        // shown, with a bevel border on pageLabel.
        if ( !resourceStatusShown ) {
            final CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(115, 114, 105), new Color(165, 163, 151)),
                BorderFactory.createEmptyBorder(0, 3, 0, 3));
            pageLabel.setBorder(compoundBorder);
            filterPanel.add(formatLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
            filterPanel.add(pageLabel,
                new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
        }

        // Likewise the projectLabel and filterLabel summary pair is shown when project status is
        // not in the strip.
        if ( !projectStatusShown ) {
            final CompoundBorder compoundBorder2 = BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(115, 114, 105), new Color(165, 163, 151)),
                BorderFactory.createEmptyBorder(0, 3, 0, 3));
            filterLabel.setBorder(compoundBorder2);
            filterPanel.add(projectLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 5, 3, 0), 0, 0));
            filterPanel.add(filterLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 4), 0, 0));
        }

        // Users limited to static reports see the static reports card from the start.
        if ( !allowDesign ) cardLayout.show(cardPanel, staticCardName);
    }
    private boolean firstDisplay = true;
    private boolean refreshing = false;
    /**
     * All Projects node built by buildPortfolioTree, always added as the last child of rootNode.
     */
    private DefaultMutableTreeNode selectedTree;

    /**
     * Adds the version label, the combo and a '...' button at row j from column i, and returns i +
     * 3. The button opens VersionChoiceDlg on the sandbox's current mask and, when it is
     * confirmed, passes the chosen versions to selectVersion.
     */
    public int addVersionRow(JPanel p, int i, int j, double wt)
    {
        p.add(new ExtJLabel(resourceBundle, "Prj_Version_"), new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        p.add(versionCombo, new GridBagConstraints(i++, j, 1, 1, wt, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        final ExtJButton btnProjVer = new ExtJButton();
        btnProjVer.setNameFromBundle(resourceBundle, "bProjVer");
        btnProjVer.setMargin(new Insets(0, 0, 0, 0));
        btnProjVer.setIcon(ImageUtil.loadIcon("dotdotdot.gif"));
        btnProjVer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {                
                VersionChoiceDlg versionChoiceDlg = new VersionChoiceDlg(resourceBundle, "Project_Version_selection", "Choose_which_project_versions", getSandbox(ReportDisplayPanel.this).getProjectVersionMask());
                versionChoiceDlg.setDialogName("dlgProjectVersionSelection");
                versionChoiceDlg.show();
                if(versionChoiceDlg.isConfirmed()){
                    selectVersion(versionChoiceDlg.selectedVersions);
                }
            }
        });
        p.add(btnProjVer, new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        return i;
    }

    /**
     * Creates projectFilter from the user's saved project filters and power filter list, which is
     * created empty when missing, and applies its filter to the sandbox at once. Later changes
     * apply the filter again; when the sandbox reports a change and autoRefresh is on, the
     * projects tree is rebuilt. Returns i + 1.
     */
    public int addProjectFilter(JPanel p, int i, int j, boolean twoRow)
    {
        if (userOptions.projectFilterList == null)
            userOptions.projectFilterList = new ArrayList();
        ArrayList powerFilters = userOptions.projectFilterList;
        projectFilter = new FilterControl(new OpenSaveDialog.MiniProjectFLP(sandbox), userOptions.projectFilters, powerFilters);
        sandbox.setProjectFilter(projectFilter.getSelectedFilter());
        // The control spans four columns with weight 1 inside a tree panel, and one column without
        // weight in the status strip.
        p.add(projectFilter, new GridBagConstraints(i++, j, twoRow ? 1 : 4, 1, twoRow ? 0.0 : 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        projectFilter.addPropertyChangeListener("filtercombo.filter", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                FilterField ff = getLeftFilter(ReportDisplayPanel.this).getSelectedFilter();
                if (getSandbox(ReportDisplayPanel.this).setProjectFilter(ff) && isAutoRefresh(ReportDisplayPanel.this)) {
                    saveFavoriteFromFavoritesTree();
                }
            }
        });
        return i;
    }

    /**
     * Creates filterControl from the user's resource filters and power filter list, which is
     * created empty when missing, and sets the iterator's filter at once. Each later change to a
     * different filter updates the iterator and, with autoRefresh on, rebuilds the resources tree.
     * Returns i + 1.
     */
    public int addResourceFilter(JPanel p, int i, int j, boolean twoRow)
    {
        if (userOptions.resourceFilterList == null)
            userOptions.resourceFilterList = new ArrayList();
        ArrayList resourcePowerFilters = userOptions.resourceFilterList;
        filterControl = new FilterControl(sandbox.getResourceFilterProvider(), userOptions.resourceFilters, resourcePowerFilters);
        fieldIterator.setFilterField(filterControl.getSelectedFilter());
        filterControl.addPropertyChangeListener("filtercombo.filter", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event) {
                FilterField ff = getRightFilter(ReportDisplayPanel.this).getSelectedFilter();
                if (fieldIterator.getFilterField() != ff) {
                    fieldIterator.setFilterField(ff);
                    if (isAutoRefresh(ReportDisplayPanel.this)) {
                        saveFavoriteFromProjectTree();
                    }
                }
            }
        });
        p.add(filterControl, new GridBagConstraints(i++, j, twoRow ? 1 : 4, 1, twoRow ? 0.0 : 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        return i;
    }

    /**
     * Makes a new groupLabel tied to sortCombo and adds it with the combo; buildUi's later
     * assignment of projectLabel sees this new label. Returns i + 2.
     */
    public int addProjectStatusRow(JPanel p, int i, int j, double wt)
    {
        groupLabel = new ExtJLabel(resourceBundle, "Prj_Status_");
        groupLabel.setLabelFor(sortCombo);
        p.add(groupLabel, new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        p.add(sortCombo, new GridBagConstraints(i++, j, 1, 1, wt, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        return i;
    }

    /**
     * Makes a new resourceStatusLabel tied to formatCombo and adds it with the combo; returns i +
     * 2.
     */
    public int addResourceStatusRow(JPanel p, int i, int j, double wt)
    {
        resourceStatusLabel = new ExtJLabel(resourceBundle, "Res_Status_");
        resourceStatusLabel.setLabelFor(formatCombo);
        p.add(resourceStatusLabel, new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        p.add(formatCombo, new GridBagConstraints(i++, j, 1, 1, wt, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        return i;
    }

    /**
     * The first entry is 'All' with mask 511, followed by every registered version in the
     * registry's order; selectVersionInCombo and isVersionSelected cast each entry to
     * ProjectVersion.
     */
    public static DefaultComboBoxModel createVersionModel()
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new Project.ProjectVersionMask(resourceBundle.getString("All"), 511));
        for (Object obj : Project.registry.values()) {
            model.addElement(obj);
        }
        return model;
    }

    /**
     * Adds a work package's task to the iterator and makes sure its project is there too. If the
     * sandbox has no project with that id and version, a minimal one is made from the package's
     * id, version and project name with default options and added to the sandbox, so later lookups
     * find it.
     */
    public static void attachWorkPackage(FieldIteratorProvider fip, BasicWorkPackage wp)
    {
        Project p = fip.getSandbox().findProject(wp.projectId, wp.version);
        if (p == null) {
            p = new Project(fip.getSandbox());
            p.setSessionInfo(wp.projectId, wp.version);
            p.setName6(wp.projectName);
            p.setOptions(fip.getSandbox().getDefaultOptions());
            fip.getSandbox().addProject(p);
        }
        fip.addTask((TaskIDProvider) wp);
        fip.addProjectIfAbsent(p);
    }

    /**
     * Resolves the tree's project to a Project through getProject and adds it to the iterator;
     * nothing is added when that gives null.
     */
    public void selectProject(BasicProject prj)
    {
        Project p = prj.getProject(sandbox, true);
        if (p != null) {
            fieldIterator.addProject(p);
        }
    }

    /**
     * Builds a node labelled with obj and one child per item that passes the filters, after
     * re-resolving the resource filter as rebuildTree does. Users pass with no labor resource, or
     * when theirs matches status mode and filter; cost items check status mode only; labor
     * resources check both. Passing items join their organization, the default one when missing.
     */
    public DefaultMutableTreeNode buildResourceNodes(Collection set, Object obj)
    {
        Field f = Cell.resolveField(resourceBundle.getString("Data_Tree_Resource_Filter"), sandbox, fieldIterator.getFilterField(), new MasterReport.ContextProvider());
        if (f == null && fieldIterator.getFilterField() != null) {
            fieldIterator.setFilterField((FilterField) null);
            if (filterControl != null) {
                // reset the control without triggering a refresh
                autoRefresh = false;
                try {
                    filterControl.selectFilter((FilterField) null);
                } finally {
                    autoRefresh = true;
                }
            }
        } else if (f != fieldIterator.getFilterField())
            fieldIterator.setFilterField((FilterField) f);
        DefaultMutableTreeNode node2 = new DefaultMutableTreeNode(obj);
        for (Object o : set) {
            DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(o);
            boolean shouldAdd;
            if (o instanceof BasicUser) {
                BasicUser user = (BasicUser) o;
                LaborResource res = sandbox.getLaborResources().findById(user.getInternalId());
                // A user is tested through the labor resource with the same internal id, so a user
                // without one is always listed.
                shouldAdd = res == null || (fieldIterator.matchesFilterMode(res.getStatus()) && matchesFilter(fieldIterator.getFilterField(), res));
                if (shouldAdd) {
                    node2.add(leaf);
                    Organization org = user.getOrganization();
                    if (org == null)
                        org = sandbox.getDefaultOrganization();
                    // A user with a labor resource is added to the organization only while
                    // addToOrganization is false; while it is true, that resource joins through
                    // the labor resource branch.
                    if (res == null || !addToOrganization)
                        org.addMember(o);
                }
            } else if (o instanceof Cost) {
                shouldAdd = fieldIterator.matchesFilterMode(((Cost) o).getStatus());
                if (shouldAdd) {
                    node2.add(leaf);
                    Organization org = ((Cost) o).getOrganization();
                    if (org == null)
                        org = sandbox.getDefaultOrganization();
                    org.addMember(o);
                }
            } else if (o instanceof LaborResource) {
                LaborResource lr = (LaborResource) o;
                shouldAdd = fieldIterator.matchesFilterMode(lr.getStatus()) && matchesFilter(fieldIterator.getFilterField(), lr);
                if (shouldAdd) {
                    node2.add(leaf);
                    Organization org = lr.getOrganization();
                    if (org == null)
                        org = sandbox.getDefaultOrganization();
                    org.addMember(o);
                    // Missing job classifications fall back to the sandbox default, like
                    // organizations; skills are added only when the list exists.
                    JobClassification jc = lr.getJobClassification();
                    if (jc == null)
                        jc = sandbox.getDefaultJobClassification();
                    jc.addMember(o);
                    LinkedNodeList skills = lr.getSkills();
                    if (skills != null) {
                        Iterator sit = skills.iterator();
                        while (sit.hasNext()) {
                            Skill s = (Skill) sit.next();
                            s.addMember(o);
                        }
                    }
                }
            }
        }
        return node2;
    }

    /**
     * Node for a project. When the project has work packages but none are loaded yet, one
     * empty-text child is added so the node shows an expand handle, and treeExpanded replaces it
     * with the real packages.
     */
    public DefaultMutableTreeNode buildProjectNode(BasicProject project)
    {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(project);
        if (project.mHasWorkPackages) {
            if (project.getWorkPackages().isEmpty()) {
                n.add(new DefaultMutableTreeNode(""));
            } else {
                for (Object bwp : project.getWorkPackages()) {
                    n.add(new DefaultMutableTreeNode(bwp));
                }
            }
        }
        return n;
    }

    /**
     * Node with one child per task that has work package data; refreshProjectNodes uses it for the
     * Planner Projects portfolio.
     */
    public DefaultMutableTreeNode buildProjectTaskNode(Project project)
    {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(project);
        ExtIterator taskList = project.getTaskListIterator();
        for (taskList.reset(); taskList.hasNext(); ) {
            Task task = (Task) taskList.next();
            if (task.getWorkPackageData() != null)
                n.add(new DefaultMutableTreeNode(task));
        }
        return n;
    }

    /**
     * With no filter every item matches. Otherwise the filter's value for the item must be a true
     * FieldBooleanData; any other data type, or a data error, does not match.
     */
    public boolean matchesFilter(FilterField ff, FieldDataProvider fdp)
    {
        if (ff != null)
            try {
                FieldData d = ff.getDataChecked(sandbox, fdp, null);
                return (d instanceof FieldBooleanData) && ((FieldBooleanData) d).getValue();
            } catch (FieldGetDataException e) {
                return false;
            }
        else
            return true;
    }

    /**
     * Rebuilds rootNode's children in this order: favorites, Planner Projects when it has
     * children, My Projects when not empty, Portfolios, the folder hierarchy when it has children,
     * and All Projects. The project filter is re-resolved first, as rebuildTree does, and stored
     * in the sandbox. Visible projects go under All Projects; My Projects takes projects the
     * current person manages, otherwise only that person's assigned work packages.
     */
    public void buildPortfolioTree()
    {
        try {
            FilterField ff = sandbox.getProjectFilter();
            Field f = Cell.resolveField(resourceBundle.getString("Project_Data_Tree_Filter"), sandbox, ff, new MasterReport.ContextProvider());
            if (f == null && ff != null) {
                ff = null;
                if (projectFilter != null) {
                    autoRefresh = false;
                    try {
                        projectFilter.selectFilter((FilterField) null);
                    } finally {
                        autoRefresh = true;
                    }
                }
            } else if (f != ff) ff = (FilterField) f;
            sandbox.setProjectFilter(ff);
            MasterReport.loadForField(sandbox, ff);

            Iterator it = sandbox.projects.iterator();

            BasicPortfolio portfolioAll = new BasicPortfolio.WithStandardIcon(-998L, resourceBundle.getString("All_Projects"));
            selectedTree = new DefaultMutableTreeNode(portfolioAll);
            BasicPortfolio portfolioMy = new BasicPortfolio.WithStandardIcon(-999L, resourceBundle.getString("My_Projects"));
            lastNode = new DefaultMutableTreeNode(portfolioMy);

            while (it.hasNext()) {
                BasicProject prj = (BasicProject) it.next();
                Project project = prj.getProject(sandbox, false);
                // Clears each loaded project's change flag; saveState later looks for this flag
                // among the iterator's projects to decide whether to regenerate.
                if (project != null)
                    project.hasChanges = false;

                if (sandbox.isProjectVisible((BasicProjectInfoProvider) prj)) {
                    // A project in a portfolio folder gets a separate node there, because a Swing
                    // tree node can have only one parent; buildProjectNode is called again for
                    // each place.
                    PortfolioFolder pf = sandbox.getPortfolioFolderById(prj.portFolderID);
                    if (pf != null)
                        pf.addNode(buildProjectNode(prj));
                    portfolioAll.children.add(prj);
                    selectedTree.add(buildProjectNode(prj));
                    if (prj.isManagedBy(Client.getInstance().getPersonID())) {
                        lastNode.add(buildProjectNode(prj));
                        portfolioMy.children.add(prj);
                    } else {
                        for (BasicWorkPackage bwp : (Set<BasicWorkPackage>) prj.getWorkPackages()) {
                            if (bwp.isAssignedTo(Client.getInstance().getPersonID())) {
                                DefaultMutableTreeNode n = new DefaultMutableTreeNode(bwp);
                                lastNode.add(n);
                                portfolioMy.children.add(bwp);
                            }
                        }
                    }
                }
            }
            // Standalone work packages appear under All Projects with their project name shown,
            // under My Projects when assigned to the current person, and in their folder.
            for (BasicWorkPackage wp : (Set<BasicWorkPackage>) sandbox.workPackages) {
                if (sandbox.isVersionVisible(wp.version, wp.projectActive)) {
                    portfolioAll.children.add(wp);
                    wp.showProjectName = true;
                    DefaultMutableTreeNode n = new DefaultMutableTreeNode(wp);
                    selectedTree.add(n);
                    if (wp.isAssignedTo(Client.getInstance().getPersonID())) {
                        DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(wp);
                        lastNode.add(n2);
                        portfolioMy.children.add(wp);
                    }
                    PortfolioFolder pf = wp.getPortfolioFolder(sandbox);
                    if (pf != null)
                        pf.addNode(new DefaultMutableTreeNode(wp));
                }
            }
            // Assigned packages not yet listed are added to My Projects; the contains test on its
            // children keeps each one to a single entry.
            for (BasicWorkPackage wp : (Set<BasicWorkPackage>) sandbox.assignedWorkPackages) {
                if (sandbox.isVersionVisible(wp.version, wp.projectActive)) {
                    if (!portfolioMy.children.contains(wp)) {
                        DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(wp);
                        lastNode.add(n2);
                        portfolioMy.children.add(wp);
                    }
                }
            }
            // An empty My Projects node is dropped, and rootNode below adds it only when it is not
            // null.
            if (lastNode.getChildCount() == 0) {
                lastNode = null;
                Object o = null;
            }

            // When no project is visible, the message goes into the All Projects portfolio's child
            // list; the node itself stays empty.
            if (selectedTree.getChildCount() == 0)
                portfolioAll.children.add(resourceBundle.getString("No_Projects_Available"));
            // refreshProjectNodes refills Planner Projects before rootNode decides whether to
            // include it.
            refreshProjectNodes();
            if (sandbox.getPortfolios() != null && !sandbox.getPortfolios().isEmpty())
                portfolioNode = buildPortfolioNode(sandbox.getPortfolios().iterator());

            rootNode.removeAllChildren();
            rootNode.add(favoritesRootNode);
            if (portfolio != null && !portfolio.children.isEmpty())
                rootNode.add(portfolioNode2);
            if (lastNode != null)
                rootNode.add(lastNode);
            if (portfolioNode != null)
                rootNode.add(portfolioNode);
            if (sandbox.getFolderHierarchy().hasChildren()) {
                folderTreeNode = new HCTreeNode(sandbox.getFolderHierarchy());
                rootNode.add(folderTreeNode);
            } else {
                folderTreeNode = null;
            }
            rootNode.add(selectedTree);
        } finally {
            // Folder hierarchy caches are cleared in finally, even when building fails.
            sandbox.getFolderHierarchy().clearCaches();
        }
    }

    /**
     * Builds the Portfolios node. For each portfolio, the project links are loaded by portfolio
     * id, and a sandbox project joins when its internal id equals the link's project id and its
     * version equals the link's position. Visible projects and work packages become children,
     * portfolios without visible children are left out, and null is returned when none remain.
     */
    public DefaultMutableTreeNode buildPortfolioNode(Iterator it)
    {
        DefaultMutableTreeNode pn2 = new DefaultMutableTreeNode(folderIconProvider);
        while (it.hasNext()) {
            // A portfolio definition holds the projects its ProjInPortfolio rows name
            BasicPortfolio bp = new BasicPortfolio.WithStandardIcon((Portfolio) it.next());
            for (Object o : ProjectHierarchyManager.loadByIds(Collections.singleton(bp.internalId),
                    BasicPortfolioProjectLink.class.getName(), ProjInPortfolio.TableDef.colPortfolioId, null))
                for (BasicProject prj : (Collection<BasicProject>) sandbox.projects)
                    if (prj.getInternalId() == ((BasicPortfolioProjectLink) o).projectId
                            && prj.getVersion() == ((BasicPortfolioProjectLink) o).position)
                        bp.children.add(prj);
            // Each portfolio node holds a delegate wrapping the portfolio rather than the
            // portfolio itself.
            DefaultMutableTreeNode n = new DefaultMutableTreeNode(new BasicPortfolio.BasicPortfolioDelagate(bp));
            Iterator c = bp.iterateChildren();
            while (c.hasNext()) {
                Object o = c.next();
                if (o instanceof BasicProject) {
                    BasicProject prj = (BasicProject) o;
                    if (sandbox.isProjectVisible((BasicProjectInfoProvider) prj))
                        n.add(buildProjectNode(prj));
                } else {
                    BasicWorkPackage wp = (BasicWorkPackage) o;
                    if (sandbox.isVersionVisible(wp.version, wp.projectActive))
                        n.add(new DefaultMutableTreeNode(wp));
                }
            }

            if (n.getChildCount() > 0) pn2.add(n);
        }
        if (pn2.getChildCount() == 0) return null;
        return pn2;
    }

    /**
     * Applies a favorite. It is marked as applying and its selection is stored in the iterator
     * before refreshTrees, which may rebuild the trees; favorites are refreshed when it did. The
     * selection is then restored, restoreContext restores the filter list, report and user data,
     * and refreshTreeFor runs.
     */
    public void applyFavorite(MasterReport.ExtReportFavorite favorite)
    {
        favorite.applying = true;
        favorite.storeSelection(fieldIterator);
        if (refreshTrees())
            refreshFavorites();
        favorite.restoreSelection(fieldIterator);
        restoreContext(favorite.getFilterList(), ((MasterReport.ReportFavorite) favorite).report, ((MasterReport.ReportFavorite) favorite).userData);
        refreshTreeFor(favorite);
    }

    /**
     * Dispatches by tree. The projects and resources trees open the selected favorite and return
     * whether there was one; the static tree loads the selected static reports; the data set tree
     * feeds the maintenance panel once it is ready. Any other value gives false, and
     * updateSelection then rebuilds the selection from the trees.
     */
    public boolean refreshTreeFor(Object value)
    {
        if (value == favoritesTree)
            return openSelectedFavorite(favoritesTree);
        if (value == projectTree)
            return openSelectedFavorite(projectTree);
        if (value == cannedTree) {
            openSelectedCannedReports(cannedTree);
            return true;
        }
        if (value == dataSetTree) {
            if (maintPanel.ready) {
                selectReports(dataSetTree, true);
            }
            return true;
        }
        return false;
    }

	/**
	 * Contents of the report combo's model: the None report at index 0, then the category's
	 * reports, built by onCategoryChanged.
	 */
	public Vector displayedReports = new Vector();

	/**
	 * Menu action that adds a text block of blockType to the design panel; it has no tooltip or
	 * icon.
	 */
	class AddTextAction extends ExtAction {
		public int blockType;

		public AddTextAction(ResourceBundle resourceBundle, String s, int type) {
			super(resourceBundle, s, null, null);
			blockType = type;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ReportDisplayPanel.getDesignPanel(ReportDisplayPanel.this).addTextBlock(blockType);
		}
	}

	/**
	 * Menu action that adds a chart block with the given chart type and variant to the design
	 * panel.
	 */
	class AddGraphAction extends ExtAction {
		public int chartType;
		public int chartVariant;

		public AddGraphAction(ResourceBundle resourceBundle, String s, int graphType, int type) {
			super(resourceBundle, s, null, null);
			chartType = graphType;
			chartVariant = type;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ReportDisplayPanel.getDesignPanel(ReportDisplayPanel.this).addChartBlock(chartType, chartVariant);
		}
	}

	/**
	 * Loads a static report. The iterator is cleared, the report's items and favorite are fetched,
	 * and the favorite's report is resolved and its settings applied. The report panel then loads
	 * the items: on failure the favorite's report is shown instead, on success the loaded report
	 * becomes current and cannedReport is set. autoRefresh stays off and the wait cursor on until
	 * the finally block.
	 */
	public void loadCannedReport(CannedReportObject cr, boolean silent) {
		autoRefresh = false;
		// Cleared first, so a failed load leaves no static report recorded.
		cannedReport = null;

		CursorMgr.startWait();
		fieldIterator.reset();
		fieldIterator.setDirty(true);

		try {
			cr.items = new CannedReportObject.Data().findItemsById(sandbox, cr.internalId);

			// The favorite is looked up once and kept on the object; captureContext clears both
			// items and favorite, so a history entry fetches them again.
			if (cr.favorite == null)
				cr.favorite = CannedReportObject.findFavorite(sandbox, cr.internalId);

			boolean reset = false;
			if (cr.favorite != null) {
				// With design allowed, the favorite resolves against the active filters and the
				// current tree objects; otherwise against empty sets.
				if (allowDesign) {
					LinkedNodeList selectedObjects = getSelectedObjects();
			        if (cr.favorite.resolveReport(fieldIterator, sandbox.activeFilters, selectedObjects))
			            reset = true;
				}
				else {
			        if (cr.favorite.resolveReport(fieldIterator, new HashSet(), new LinkedList()))
			            reset = true;
				}

				try {
					// A failure while applying the favorite only warns, so the report still loads.
					cr.favorite.applyAll(fieldIterator);
				} catch (Throwable t) {
					Verify.warn(t, "Problems resolving static report.  Continuing anyway."); //$NON-NLS-1$
				}
			}
			else {
				// silent suppresses the error for a missing definition; history navigation and
				// saveState pass true.
				if (!silent)
					ErrorProcessing.showError(
						ReportDisplayPanel.resourceBundle.getString("Static_report_definition_could")); //$NON-NLS-1$
			}

            if (!reportPanel.loadReports(cr.items, reset)) {
            	if (cr.favorite != null)
            		showReport(((MasterReport.ReportFavorite) cr.favorite).report);
            }
			else {
				currentReport = reportPanel.report;

				MasterReport.ContextProvider cp = new MasterReport.ContextProvider();
				currentReport.loadContext(sandbox, cp);

				if (cp.hasErrors())
					;
				cannedReport = cr;
			}

            // null makes restoreSelection select tree nodes from the iterator's items rather than
            // from saved id paths.
            restoreSelection((ArrayList)null);
			refreshSelection();

		} finally {
			autoRefresh = true;
			CursorMgr.endWait();
		}
	}

	/**
	 * Builds the HTML tooltip for a favorite, a bold name followed by its report in brackets; for
	 * any other value it returns null.
	 */
	public String formatFavoriteLabel(Object value) {
		if (value instanceof MasterReport.ExtReportFavorite) {
			MasterReport.ReportFavorite favorite = (MasterReport.ExtReportFavorite) value;
			StringBuffer label = new StringBuffer();

			label.append("<html><b>");
			label.append(favorite);
			label.append("</b> [");
			label.append(resourceBundle.getString("_Report_"));
			label.append(favorite.report.toString());
			label.append("]");
			label.append("</html>");

			return label.toString();
		}
		else
			return null;
	}

	/**
	 * Pushes history and loads each selected static report in turn, so with several selected the
	 * last one ends up shown. Returns true whenever the tree has a selection, even one without
	 * static reports.
	 */
	public boolean openSelectedCannedReports(JTree tree) {
		TreePath paths[] = tree.getSelectionPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				Object lastComponent = paths[i].getLastPathComponent();

				if (lastComponent instanceof DefaultMutableTreeNode)
					lastComponent = ((DefaultMutableTreeNode) lastComponent).getUserObject();

				if (lastComponent instanceof CannedReportObject) {
					pushHistory();
					loadCannedReport((CannedReportObject) lastComponent, false);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Applies the first selected favorite after pushing history, with autoRefresh off so the
	 * selection changes made while applying don't start another update. Returns false when no
	 * favorite is selected.
	 */
	public boolean openSelectedFavorite(JTree tree) {
		TreePath paths[] = tree.getSelectionPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				Object lastComponent = paths[i].getLastPathComponent();

				if (lastComponent instanceof DefaultMutableTreeNode)
					lastComponent = ((DefaultMutableTreeNode) lastComponent).getUserObject();

				if (lastComponent instanceof MasterReport.ReportFavorite) {
					pushHistory();
					autoRefresh = false;
					try {
						applyFavorite((MasterReport.ExtReportFavorite) lastComponent);
					} finally {
						autoRefresh = true;
					}

					return true;
				}
			}
		}

		return false;
	}

	public void treeSelectionChanged(TreeSelectionEvent e) {
        if (autoRefresh)
            updateSelection(e.getSource());
	}

	/**
	 * When the source tree holds no favorite to open, the selection is rebuilt: the iterator is
	 * reset and marked dirty, the chosen favorite cleared, both trees' selections added, and the
	 * report regenerated and the labels updated.
	 */
	private void updateSelection(Object source) {
	    if (!refreshTreeFor(source)) {
	        fieldIterator.reset();
	        fieldIterator.setDirty(true);

	        setSelectedFavorite((MasterReport.ExtReportFavorite) null);
	        // processTreeSelection always returns true, so both trees are always processed.
	        if (processTreeSelection(favoritesTree))
	            processTreeSelection(projectTree);

	        refreshReport();
	        updateLabels();
	    }
    }

	/**
	 * Adds each selected node's object to the iterator by type and sets the context for
	 * containers. Portfolios add their viewable projects and work packages; folders add the
	 * projects and work packages of their child nodes; resources and users are added under their
	 * parent node's object; anything else is added as a plain object.
	 */
	private boolean processTreeSelection(JTree tree) {
		if (autoRefresh) {
			TreePath paths[] = tree.getSelectionPaths();

			if (paths != null) {
				for (int i = 0; i < paths.length; i++) {
					Object o = paths[i].getLastPathComponent();
					Object parent = null;

					// resolve with path
					TreeNode node = null;
					if (o instanceof TreeNode) {
						node = (TreeNode) o;
						parent = resolveUserObject(node.getParent());
					}
					o = resolveUserObject(o);

					// The Planner Projects portfolio's children are Project objects from
					// refreshProjectNodes, so they are added directly without view checks.
					if (o == portfolio) {
						// whoops, user has selected entire portfolio...
						for (Iterator childIterator = ((BasicPortfolio) o).iterateChildren();
								childIterator.hasNext();) {
							Object child = childIterator.next();
							fieldIterator.addProject((Project) child);
						}

						fieldIterator.setContext(portfolio);
					}
					else if (o instanceof BasicPortfolio) {
					    for (Iterator childIterator = ((BasicPortfolio) o).iterateChildren(); childIterator.hasNext();) {
					        Object child = childIterator.next();

                            // Portfolio children may be tree nodes or the objects themselves;
                            // nodes are unwrapped first.
                            if (child instanceof DefaultMutableTreeNode)
                                child = ((DefaultMutableTreeNode) child).getUserObject();
					            
					        if (child instanceof BasicProject) {
					            BasicProject project = (BasicProject) child;
					            if (sandbox.canView((BasicProjectInfoProvider) project))
					                selectProject(project);
                            }
					        else if (child instanceof BasicWorkPackage) {
					            BasicWorkPackage bwp = (BasicWorkPackage) child;
					            if (sandbox.canViewVersion(bwp.version, bwp.projectActive))
					                attachWorkPackage(fieldIterator, bwp);
					        }
					    }
						
						fieldIterator.setContext(o);
					}
					else if (o instanceof Task) {
						Task task = (Task) o;
						fieldIterator.addTask((TaskIDProvider) task);
						fieldIterator.addObject(task.getProject());
						fieldIterator.setContext(o);
					}
					else if (o instanceof Project) {
						fieldIterator.addProject((Project) o);
						fieldIterator.setContext(o);
					}
					else if ((o instanceof Resource) || (o instanceof BasicUser) ) {
						fieldIterator.addChild(parent, o);
					}
					else if (o instanceof BasicWorkPackage) {
						attachWorkPackage(fieldIterator, (BasicWorkPackage) o);
						fieldIterator.setContext(o);
					}
					else if (o instanceof BasicProject) {
						selectProject(((BasicProject) o));
						fieldIterator.setContext(o);
					}
					else if (o instanceof PortfolioFolder) {
						// Only the folder node's direct children are taken; nested folders add
						// nothing of their own here.
						if (node != null) {
							for (Enumeration e = node.children();
									e.hasMoreElements();) {
								Object child = e.nextElement();

								if (child instanceof DefaultMutableTreeNode)
									child = ((DefaultMutableTreeNode) child).getUserObject();

								if (child instanceof BasicProject)
									selectProject(((BasicProject) child));
								else if (child instanceof BasicWorkPackage)
									attachWorkPackage(fieldIterator, (BasicWorkPackage) child);
							}
						}

						fieldIterator.addObject(o);
						fieldIterator.setContext(o);
					}
					else
					    fieldIterator.addObject(o);
				}
			}
		}

		return true;
	}

	/**
	 * Adds a report to the combo and selects it with initialized off, so onReportSelected does not
	 * react. In a sorted (enabled) category it is inserted into displayedReports before the first
	 * later report, searching from index 1 past the None entry. When no later report exists, or
	 * the category is not sorted, reportCombo.addItem appends it.
	 */
	public void addReport(MasterReport report) {
		MasterReport.ReportCategory category = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
		boolean added = false;

		if (category.enabled) {
			for (int i = 1; i < displayedReports.size(); ++i) {
				if (report.compareTo(displayedReports.get(i)) < 0) {
					displayedReports.add(i, report);
					added = true;
					break;
				}
			}
		}

		if (!added)
			reportCombo.addItem(report);

		try {
			initialized = false;
			reportCombo.setSelectedItem(report);
		} finally {
			initialized = true;
		}

	}

	/**
	 * Registers currentReport as a new report: adds it to the combo, adds it to the list inside
	 * one undo edit, marks the changes, and enters design mode with both toggle and menu item
	 * checked.
	 */
	public void saveNewReport() {
		addReport(currentReport);

		reportList.getUndoManager().beginUndo("UndoReportAdd");
		reportList.getReports().add(currentReport);
	    reportList.getUndoManager().endEdit();

		modified = true;
		reportList.reportsChanged = true;

		designModeToggle.setSelected(true);
		if (designModeMenuItem != null)
			designModeMenuItem.setSelected(true);

		showDesignMode();
	}

	public MasterReport copyReport(MasterReport report) {
		return MasterReport.loadIfLocked(sandbox, report);
	}

	public void cleanupReport(MasterReport report) {
		MasterReport.checkOut(report);
	}

	/**
	 * New Report flow. The properties dialog works on currentReport and the selected category.
	 * When it is confirmed, history is pushed and the dialog's report becomes current. Each set
	 * bit i of its categories is looked up by category index and that category's flag reset in the
	 * maintenance panel, then saveNewReport adds the report.
	 */
	public void editReportProperties(ActionEvent e) {
		MasterReport.ReportCategory category = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
		ReportPropertiesDlg dlg = new ReportPropertiesDlg(sandbox, currentReport, category);
		dlg.show();
		if (dlg.confirmed) {
			pushHistory();
			currentReport = dlg.report;
			HashMap catMap = new HashMap();

			for (int i = 0; i < reportList.getCategories().length; ++i) {
				MasterReport.ReportCategory cat = (MasterReport.ReportCategory) reportList.getCategories()[i];
				catMap.put(cat.index, cat);
			}

			// handle any new category assignments
			for (int i = 0; i < currentReport.categories.length(); ++i) {
				if (currentReport.categories.get(i)) {
					MasterReport.ReportCategory cat = (MasterReport.ReportCategory) catMap.get(new Integer(i));

					if (cat != null)
						maintPanel.resetCategoryFlag(cat);
				}
			}

			saveNewReport();
		}
	}

	/**
	 * Builds a fresh popup of chart choices on every call and shows it just below the Add Chart
	 * button; the type and variant pairs match the Edit menu.
	 */
	public void showGraphMenu(ActionEvent e) {
		JPopupMenu pm = new JPopupMenu();
		pm.setName("mPopupReportsChart"); //$NON-NLS-1$

		JMenuItem item = pm.add(new AddGraphAction(resourceBundle,
			"Time_Phased_Histogram", 0, 0)); //$NON-NLS-1$
		item.setName("mPopupChartTimePhasedHist"); //$NON-NLS-1$

		pm.addSeparator();

		ExtJMenu subMenu = new ExtJMenu(resourceBundle, "Bar"); //$NON-NLS-1$
		subMenu.setName("mPopupBar"); //$NON-NLS-1$

		ExtAction action = new AddGraphAction(resourceBundle,
			"Task", 0, 1); //$NON-NLS-1$
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			0, 2);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle,
			"Resource", 0, 3); //$NON-NLS-1$
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);

		subMenu = new ExtJMenu(resourceBundle, "Line"); //$NON-NLS-1$
		subMenu.setName("mPopupLine"); //$NON-NLS-1$
		action = new AddGraphAction(resourceBundle, "Task",
			0, 11);
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			0, 12);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Resource", //$NON-NLS-1$
			0, 13);
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);

		subMenu = new ExtJMenu(resourceBundle, "Pie"); //$NON-NLS-1$
		subMenu.setName("mPopupPie"); //$NON-NLS-1$
		action = new AddGraphAction(resourceBundle, "Task", 5, 1);
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			5, 2);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Resource", //$NON-NLS-1$
			5, 3);
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);

		subMenu = new ExtJMenu(resourceBundle, "Radar"); //$NON-NLS-1$
		subMenu.setName("mPopupRadar"); //$NON-NLS-1$
		action = new AddGraphAction(resourceBundle, "Task", 6,
			1);
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			6, 2);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Resource", //$NON-NLS-1$
			6, 3);
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);
		pm.show(addChartBlockButton.getParent(), addChartBlockButton.getX(),
				addChartBlockButton.getY() + addChartBlockButton.getHeight());
	}

	/**
	 * Builds a fresh popup of text block choices, an empty block followed by the summary, normal
	 * and detailed submenus, and shows it below the Add Text button.
	 */
	public void showTextMenu(ActionEvent e) {
		ExtJMenu subMenu = new ExtJMenu(resourceBundle, "Add_Summary_Block"); //$NON-NLS-1$
		subMenu.setName("mPopupAddSummaryBlock"); //$NON-NLS-1$
		ExtAction action = new AddTextAction(resourceBundle, "Just_Projects", 10); //$NON-NLS-1$
		action.setResourceKey("JustProjects"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddTextAction(resourceBundle, "Just_Resources", //$NON-NLS-1$
			12);
		action.setResourceKey("JustResources"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		ExtJMenu subMenu2 = new ExtJMenu(resourceBundle, "Add_Normal_Block"); //$NON-NLS-1$
		subMenu2.setName("mPopupAddNormalBlock"); //$NON-NLS-1$
		action = new AddTextAction(resourceBundle, "Projects_Tasks", //$NON-NLS-1$
			100);
		action.setResourceKey("Projects/Tasks"); //$NON-NLS-1$
		subMenu2.addActionItem(action);
		action = new AddTextAction(resourceBundle, "Projects_Resources", //$NON-NLS-1$
			101);
		action.setResourceKey("Projects/Resources"); //$NON-NLS-1$
		subMenu2.addActionItem(action);
		action = new AddTextAction(resourceBundle, "Resources_Projects", //$NON-NLS-1$
			102);
		action.setResourceKey("Resources/Projects"); //$NON-NLS-1$
		subMenu2.addActionItem(action);

		ExtJMenu subMenu3 = new ExtJMenu(resourceBundle, "Add_Detailed_Block"); //$NON-NLS-1$
		subMenu3.setName("mPopupAddDetailedBlock"); //$NON-NLS-1$
		action = new AddTextAction(resourceBundle,
			"Projects_Tasks_Assignments", 200); //$NON-NLS-1$
		action.setResourceKey("Projs/Tasks/Asgns"); //$NON-NLS-1$
		subMenu3.addActionItem(action);
		action = new AddTextAction(resourceBundle,
			"Resources_Projects_Task_Assignments", 201); //$NON-NLS-1$
		action.setResourceKey("Res/Projs/Tasks/Asgns"); //$NON-NLS-1$
		subMenu3.addActionItem(action);

		JPopupMenu pm = new JPopupMenu();
		pm.setName("mPopupReportsText"); //$NON-NLS-1$
		Component menuItem;
		menuItem = pm.add(new AddTextAction(resourceBundle,
			"Add_Empty_Text_Block", 0)); //$NON-NLS-1$
		menuItem.setName("mPopupTextAddEmptyTextBlock"); //$NON-NLS-1$

		pm.addSeparator();
		pm.add(subMenu);
		pm.add(subMenu2);
		pm.add(subMenu3);
		pm.show(addTextBlockButton.getParent(), addTextBlockButton.getX(),
				addTextBlockButton.getY() + addTextBlockButton.getHeight());
	}

	/**
	 * Properties action by mode: maintenance edits the maintenance panel's report properties,
	 * static mode shows the static report dialog, otherwise the current report's properties are
	 * edited. The None report has no properties. A checked-out report is reloaded through
	 * copyReport; if it is still checked out nothing happens, else the copy becomes current.
	 * Shared reports need permission 14.
	 */
	public void editSelectedReport(ActionEvent e) {
		if (isReportSetMode())
			maintPanel.editReportProperties();
		else if (isPreviewMode()) {
			if (cannedReport != null)
				new CannedReportDlg(sandbox, cannedReport, true, null).show();
		}
		else {
			if (currentReport == MasterReport.getNoneReport()) {
				MessageDialog.showWarning(resourceBundle, "Properties_cannot_be_set_for"); //$NON-NLS-1$
				return;
			}

			MasterReport copy = null;

			if (currentReport.isCheckedOut()) {
				copy = copyReport(currentReport);
				if (copy.isCheckedOut())
					return;

				// The copy hands its shared flag to the report it replaces before the check below
				// reads it.
				currentReport.setShared(copy.isShared());
				currentReport = copy;
			}

			if (currentReport.isShared() && !Client.getInstance().hasPermission(14)) {
				MessageDialog.showMessage(resourceBundle,
					"NoRenameDefaultMsg", new Object[] {currentReport.getTitleText()}); //$NON-NLS-1$
			}
			else {
				ReportPropertiesDlg dlg = new ReportPropertiesDlg(sandbox, currentReport);
				dlg.show();
				if (dlg.confirmed) {
					reportList.reportsChanged = true;

					if (copy != null) {
						// reload with new info
						replaceReport(copy);
						showReport(copy);
					}

					reportCombo.repaint();
					Client.getClient().setFrameTitle(
						MessageFormat.format(
							resourceBundle.getString("FrameReportTitle"), //$NON-NLS-1$
							new Object[] {currentReport.getTitleText()}));
					modified = true;
					saveButton.getAction().setEnabled(modified);

					// Clearing copy marks it as kept, so the cleanup below is skipped.
					copy = null;
				}
			}

			// A copy left after a cancelled dialog goes to cleanupReport, and the report is
			// regenerated.
			if (copy != null) {
				cleanupReport(copy);
				refreshReport();
			}
		}
	}

	/**
	 * Takes the current report out of the combo list, adds the new one to the combo, and replaces
	 * or adds it in reportList.
	 */
	public void replaceReport(MasterReport report) {
		displayedReports.remove(currentReport);
		addReport(report);
		reportList.replaceOrAddReport(sandbox, report);
	}
    private int reportsUpdated = 0;
    private boolean updating = false;
    private boolean restoring = false;
    private MasterReport.ExtReportFavorite pendingFavorite2 = null;
    private MasterReport view;
    private static transient ArrayList searchNodes = null;
    public boolean saveFailed = false;

    /**
     * Saves to the database. Reports in state 3 and deleted reports go together in one saveObjects
     * call, then category flags, then saveAll. modified stays true when the save fails. In
     * maintenance mode the category lock is taken again and modified forced on; otherwise the
     * category combo is rebuilt.
     */
    public void saveChanges(ActionEvent evt) {

        // view is checked first when it is in state 3, before the reports are collected.
        if (view != null && view.getState() == 3) {
            view.checkDataset(sandbox, false);
        }

        HashMap reports = new HashMap();
        if (reportList.getReports() != null) {
            Iterator iter = reportList.getReports().iterator();
            while (iter.hasNext()) {
                MasterReport view2 = (MasterReport) iter.next();
                if (view2.getState() == 3) {
                    // Live reports map to FALSE and deleted reports to TRUE in the same map, which
                    // goes to saveObjects in one call.
                    reports.put(view2, Boolean.FALSE);
                }
            }
        }

        if (reportList.getDeletedReports() != null) {
            Iterator iter = reportList.getDeletedReports().iterator();
            while (iter.hasNext()) {
                MasterReport view2 = (MasterReport) iter.next();
                reports.put(view2, Boolean.TRUE);
            }
        }

        if (reports.size() > 0) {
            sandbox.saveObjects(MasterReport.class, reports);
            // The map is cleared after the call; it is not used again in this method.
            reports.clear();
        }
        // The categories are loaded and locked before their flags are saved. The flags are cleared
        // afterwards so the next save does not send them again.
        if (maintPanel.getCategoryFlags().size() > 0) {
            sandbox.getRepository().ensureLoaded(sandbox);
            sandbox.saveObjects(MasterReport.ReportCategory.class, maintPanel.getCategoryFlags());
            maintPanel.getCategoryFlags().clear();
        }
        // saveFailed lets callers see the outcome, and Save stays enabled after a failed save.
        boolean success = reportList.saveAll(sandbox, reportsUpdated);
        modified = reportsUpdated != 0 || !success ? true : false;
        saveFailed = !success;
        // Entering Report Maintenance takes the category lock and forces Save on (its grids do not
        // mark their changes); the save released the lock and the visit goes on, so both again.
        if (isReportSetMode()) {
            try {
                reportList.lockCategories();
            } catch (Throwable x) {
                ErrorProcessing.report(x);
            }
            modified = true;
        }

        saveButton.getAction().setEnabled(modified);
        if (!isReportSetMode()) {
            rebuildCategoryCombo();
        }
    }

    /**
     * Rebuilds the trees when the version or filter mode no longer match
     */
    public boolean refreshTrees() {
        boolean changed = false;
        boolean oldSaving2 = savingFavorite;
        boolean oldAuto = autoRefresh;
        // autoRefresh and savingFavorite are saved and restored rather than just reset, because
        // callers such as restoreSelection and applyFavorite may already have changed them.
        autoRefresh = false;
        savingFavorite = true;
        try {
            // The version combo is set back to the sandbox's version and the projects tree
            // rebuilt, keeping its expansion.
            if (!isVersionSelected(sandbox.getVersion())) {
                selectVersion(sandbox.getVersion());
                ArrayList expanded = expandedPaths(favoritesTree);
                buildPortfolioTree();
                ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(rootNode);
                restoreExpandedPaths(expanded, favoritesTree);
                changed = true;
            }
            // The resource status combo index is the iterator's filter mode; on a mismatch the
            // tree data is reloaded, keeping the resources tree's expansion.
            if (formatCombo.getSelectedIndex() != fieldIterator.getFilterMode()) {
                formatCombo.setSelectedIndex(fieldIterator.getFilterMode());
                ArrayList expanded = expandedPaths(projectTree);
                loadTreeData();
                ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(rootNode);
                restoreExpandedPaths(expanded, projectTree);
                changed = true;
            }
        } finally {
            savingFavorite = oldSaving2;
            autoRefresh = oldAuto;
        }
        return changed;
    }

    /**
     * Restore the selection based on dataset defaults
     */
    public void restoreSelection(ArrayList expanded) {

        // autoRefresh stays off for the whole method so the selection changes made here don't
        // regenerate the report; the finally block sets it to true, not to its previous value.
        autoRefresh = false;
        try {
            refreshTrees();
            // With saved id paths, both trees are cleared and every path is tried in both; a path
            // that doesn't exist in a tree is skipped there.
            if (expanded != null) {
                favoritesTree.clearSelection();
                restoreSelectedPaths(favoritesTree, expanded);
                projectTree.clearSelection();
                restoreSelectedPaths(projectTree, expanded);

            } else {
                // find tree nodes for items
                LinkedNodeList items = new LinkedNodeList();
                // items starts as the iterator's default items; each step below removes the items
                // it found a node for, so later steps look only for what is left.
                fieldIterator.collectDefault(items);

                TreePath[] oldFav = favoritesTree.getSelectionPaths();
                favoritesTree.clearSelection();
                if (!items.isEmpty()) {

                    LinkedList favPaths = new LinkedList();
                    LinkedNodeList favSelected = new LinkedNodeList();

                    Iterator iter = fieldIterator.iterateItems();
                    while (iter.hasNext()) {
                        Object item = iter.next();
                        // Selected portfolios are matched by label against the children of the
                        // Portfolios node.
                        if (item instanceof BasicPortfolio && portfolioNode != null) {
                            BasicPortfolio port = (BasicPortfolio)item;
                            Enumeration iter2 = portfolioNode.children();
                            while (iter2.hasMoreElements()) {
                                Object item2 = iter2.nextElement();
                                if (item2.toString().equals(port.toString())) {
                                    favPaths.add(new TreePath(favoritesTree.getModel().getRoot()).pathByAddingChild(portfolioNode).pathByAddingChild(item2));
                                }
                            }
                        }
                        // A folder's path is built downwards: its chain of parent categories is
                        // pushed, the top one is dropped, and each level is then found among the
                        // current node's children below folderTreeNode.
                        if (item instanceof PortfolioFolder && folderTreeNode != null) {
                            PortfolioFolder portfolioFolder = (PortfolioFolder)item;
                            TreePath treePath = new TreePath(favoritesTree.getModel().getRoot());
                            Stack parentStack = new Stack();
                            for (BasicHierarchicalCategory folder = portfolioFolder; folder != null; folder = folder.getParentCategory()) {
                                parentStack.push(folder);
                            }
                            parentStack.pop(); // already in path
                            treePath = treePath.pathByAddingChild(folderTreeNode);
                            TreeNode currentParent = folderTreeNode;
                            while (!parentStack.isEmpty()) {
                                Object next = parentStack.pop();
                                Enumeration iter2 = currentParent.children();
                                while (iter2.hasMoreElements()) {
                                    Object item2 = iter2.nextElement();
                                    if (item2 instanceof HCTreeNode && ((HCTreeNode)item2).getUserObject2().equals(next)) {
                                        treePath = treePath.pathByAddingChild(item2);
                                        currentParent = (TreeNode)item2;
                                        break;
                                    }
                                }
                            }
                            favPaths.add(treePath);
                        }
                    }

                    // Only when no portfolio or folder matched is the old selection reused: old
                    // project nodes whose project is still wanted stay selected, and old portfolio
                    // paths become candidates.
                    if (oldFav != null && favPaths.isEmpty()) {
                        for (int i = 0; i < oldFav.length; i++) {
                            Object last = oldFav[i].getLastPathComponent();
                            if (last instanceof DefaultMutableTreeNode ) {
                            last = ((DefaultMutableTreeNode) last).getUserObject();
                            } else if (last instanceof HCTreeNode) {
                                last = ((HCTreeNode) last).getUserObject2();

                            }
                            if (last instanceof BasicProjectInfoProvider) {
                                Project proj = ((BasicProjectInfoProvider)last).getProject();
                                if (items.contains(proj)) {
                                    favSelected.add(oldFav[i]);
                                    items.remove(proj);
                                }
                            } else if (last instanceof BasicPortfolio) {
                                favPaths.add(oldFav[i]);
                            }
                        }
                    }

                    // For each candidate container, if every project child is wanted, the
                    // container itself is selected; otherwise only its wanted children. Example: a
                    // portfolio with projects A and B and wanted {A}: B sets found to false, so
                    // only A's path is selected.
                    if (!items.isEmpty() && !favPaths.isEmpty()) {
                        LinkedList tempPath = new LinkedList();
                        Iterator iter2 = favPaths.iterator();
                        while (iter2.hasNext()) {
                            TreePath path2 = (TreePath)iter2.next();
                            TreeNode portNode = (TreeNode)path2.getLastPathComponent();
                            boolean found = true;
                            Enumeration iter3 = portNode.children();
                            while (iter3.hasMoreElements()) {
                                TreeNode item2 = (TreeNode)iter3.nextElement();
                                Object obj = null;
                                if (item2 instanceof DefaultMutableTreeNode) {
                                    obj = ((DefaultMutableTreeNode)item2).getUserObject();
                                } else if (item2 instanceof HCTreeNode) {
                                    obj = ((HCTreeNode)item2).getUserObject2();
                                }
                                if (obj instanceof BasicProject) {
                                    Project proj = ((BasicProject)obj).getProject(sandbox, true);
                                    if (items.contains(proj)) {
                                        tempPath.add(item2);
                                        items.remove(proj);
                                    } else {
                                        found = false;
                                    }
                                }
                            }
                            if (found) {
                                favSelected.add(path2);
                                tempPath.clear();
                            } else {
                                while (!tempPath.isEmpty()) {
                                    favSelected.add(path2.pathByAddingChild(tempPath.removeFirst()));
                                }
                            }
                        }
                    }

                    // The same all-or-children rule is applied to selectedNode's project children.
                    if (!items.isEmpty() && selectedNode != null) {
                        boolean found = true;
                        LinkedList tempPath = new LinkedList();
                        Enumeration children = selectedNode.children();
                        while (children.hasMoreElements()) {
                            DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
                            if (child.getUserObject() instanceof BasicProject) {
                                if (items.contains(((BasicProject)child.getUserObject()).getProject(sandbox, true))) {
                                    TreeNode[] path2 = child.getPath();
                                    int i = 0;
                                    // When the top node of the path has a single child, the new
                                    // path starts at that child instead of the top node.
                                    if (path2[0].getChildCount() == 1) i++;
                                    TreePath path3 = new TreePath(path2[i++]);
                                    while (i < path2.length) {
                                        path3 = path3.pathByAddingChild(path2[i++]);
                                    }
                                    tempPath.add(path3);
                                } else {
                                    found = false;
                                }
                            }
                        }
                        if (found) {
                            TreeNode[] path2 = selectedNode.getPath();
                            int i = 0;
                            if (path2[0].getChildCount() == 1) i++;
                            TreePath path3 = new TreePath(path2[i++]);
                            while (i < path2.length) {
                                path3 = path3.pathByAddingChild(path2[i++]);
                            }
                            favSelected.add(path3);

                        } else {
                            favSelected.addAll(tempPath);
                        }
                    }

                    if (favSelected.size() != 0) {
                        TreePath[] paths = new TreePath[favSelected.size()];
                        favSelected.toArray(paths);
                        favoritesTree.addSelectionPaths(paths);
                    }
                }

                items.clear();
                // For the resources tree, items becomes all of the iterator's items rather than
                // only the defaults.
                fieldIterator.collectAll(items);

                TreePath[] oldProj = projectTree.getSelectionPaths();
                projectTree.clearSelection();
                if (!items.isEmpty()) {
                    LinkedNodeList projSelected = new LinkedNodeList();
                    LinkedNodeList catSelected = new LinkedNodeList();

                    // Check for selected folders
                    if (oldProj != null) {
                        // Old selected categories become candidates, and old selected items that
                        // are still wanted stay selected.
                        for (int i = 0; i < oldProj.length; i++) {

                            Object last = resolveUserObject((oldProj[i].getLastPathComponent())) ;
                            if (last instanceof HierarchicalCategory) {
                                catSelected.add(oldProj[i]);
                            } else if (items.contains(last)) {
                                projSelected.add(oldProj[i]);
                                items.remove(last);
                            }
                        }
                    }
                    // Wanted non-category children of the old categories are selected under them,
                    // until nothing is left to find.
                    Iterator iter = catSelected.iterator();
                    while (iter.hasNext() && !items.isEmpty()) {
                        TreePath scanPath = (TreePath)iter.next();
                        TreeNode portNode = (TreeNode)scanPath.getLastPathComponent();
                        boolean found = false;
                        Enumeration iter2 = portNode.children();
                        while (iter2.hasMoreElements()) {
                            TreeNode child = (TreeNode)iter2.nextElement();
                            if (child instanceof HCTreeNode) {
                                Object obj = ((HCTreeNode)child).getUserObject2();
                                if (!(obj instanceof HierarchicalCategory) && items.contains(obj)) {
                                    projSelected.add(scanPath.pathByAddingChild(child));
                                    items.remove(obj);
                                    if (!found) found = true;
                                    if (items.isEmpty()) break;
                                }
                            }
                        }
                    }

                    try {
                        // previewEnabled is off while paths are added, so
                        // HierarchicalAppendingTree does not add every descendant category of a
                        // selected one.
                        previewEnabled = false;
                        // An old category that is itself wanted is selected again.
                        if (!catSelected.isEmpty()) {
                            Iterator iter2 = catSelected.iterator();
                           while (iter2.hasNext() && !items.isEmpty()) {
                                TreePath scanPath = (TreePath)iter2.next();
                                Object obj = resolveUserObject(scanPath.getLastPathComponent());
                                if (items.contains(obj)) {
                                    projSelected.add(scanPath);
                                items.remove(obj);
                            }
                        }
                        }

                        // Anything still wanted is found by a depth-first walk of portfolioRoot,
                        // and its path is built from the node up through its parents.
                        Enumeration enum2 = portfolioRoot.depthFirstEnumeration();
                        while (enum2.hasMoreElements() && !items.isEmpty()) {
                            TreeNode item2 = (TreeNode)enum2.nextElement();
                           Object obj = resolveUserObject(item2);
                           if (!items.contains(obj)) {
                               // do nothing
                           } else {
                                Vector objs = new Vector();
                                for (TreeNode node = item2; node != null; node = node.getParent()) {
                                    objs.add(0, node);
                                }
                                projSelected.add(new TreePath(objs.toArray()));
                                items.remove(obj);
                                if (items.isEmpty()) break;
                            }
                        }

                        if (projSelected.size() != 0) {
                            TreePath[] paths = new TreePath[projSelected.size()];
                            projSelected.toArray(paths);
                            projectTree.addSelectionPaths(paths);
                        }
                    } finally {
                        previewEnabled = true;
                    }
                }
            }
        } finally {
            autoRefresh = true;
        }
        // The labels are updated after autoRefresh is back on, from the iterator's final state.
        updateLabels();
    }

    /**
     * Passes the reports behind the data set tree's selection to the maintenance panel: selected
     * report nodes, plus every child of any other selected node. With sort by category on, each
     * report's flags is set to its position in the list and the set orders by it; otherwise the
     * reports' natural order is used. Returns false when nothing is selected.
     */
    public boolean selectReports(JTree tree, boolean force) {

        TreePath[] paths = tree.getSelectionPaths();

        if (paths != null) {
            TreeSet sorted = null;
            Iterator iter = reportList.getReports().iterator();
            if (maintPanel.sortedByCategory) {
                int i = 0;
                while (iter.hasNext()) {
                    ((MasterReport)iter.next()).flags = i++;
                }
                sorted = new TreeSet(new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return ((MasterReport)o1).flags - ((MasterReport)o2).flags;
                    }
                });
            } else {
                sorted = new TreeSet();
            }
            for (int i = 0; i < paths.length; i++) {
                Object val = paths[i].getLastPathComponent();
               if (val instanceof DefaultMutableTreeNode) {
                    Object obj = ((DefaultMutableTreeNode)val).getUserObject();
                    if (obj instanceof MasterReport) {
                        sorted.add(obj);
                    } else {
                        Enumeration iter2 = ((DefaultMutableTreeNode)val).children();
                        while (iter2.hasMoreElements()) {
                            sorted.add(((DefaultMutableTreeNode) iter2.nextElement()).getUserObject());
                        }
                    }
                }
            }

            maintPanel.setReports(sorted, force);
            return true;

         } else {
            return false;
        }
    }

    /**
     * Refills the category combo with accessible, workspace-allowed categories, keeping the old
     * selection when it still exists, else taking the first. With none, an 'All' category with
     * index 0 is added. initialized is off during the refill, then onCategoryChanged rebuilds the
     * report combo once.
     */
    public void rebuildCategoryCombo() {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        Dimension dim = categoryCombo.getPreferredSize();
        dim.width = 0;
        Object oldItem = categoryCombo.getSelectedItem();
        initialized = false;
        // The set is filled by isCategoryAllowed the first time it is needed and shared across all
        // categories of this pass.
        HashSet set = new HashSet();
        categoryCombo.removeAllItems();
        for (int i = 0; i < reportList.getCategories().length; i++) {
            MasterReport.ReportCategory category = (MasterReport.ReportCategory)reportList.getCategories()[i];
            if (category.canAccess() && isCategoryAllowed(category, set)) {
                categoryCombo.addItem(category);
                int w = fm.stringWidth(category.toString()) + 20;
                if (w > dim.width) dim.width = w;
            }
        }
        if (categoryCombo.getItemCount() == 0) {
            categoryCombo.addItem(new MasterReport.ReportCategory(resourceBundle.getString("All"), 0));
        }
        if (oldItem != null) {
            categoryCombo.setSelectedItem(oldItem);
        }
        if (categoryCombo.getSelectedIndex() == -1) {
            categoryCombo.setSelectedIndex(0);
        }
        // The width is the widest name plus 20, capped at 17 'M's plus 4; below the cap the combo
        // falls back to its default preferred size.
        int max = fm.stringWidth("MMMMMMMMMMMMMMMMM") + 4;
        if (max < dim.width) {
            dim.width = max;
            categoryCombo.setPreferredSize(dim);
        } else {
            categoryCombo.setPreferredSize(null);
        }
        categoryCombo.setMaximumSize(categoryCombo.getPreferredSize());
        categoryCombo.setMinimumSize(categoryCombo.getPreferredSize());
        initialized = true;
        onCategoryChanged(null);
    }

    /**
     * Does nothing when the panel may not be left (isDirty). It drops every cached node reference
     * so nothing points into the cleared trees, resets undo history before the client refresh, and
     * has saveState build the reports and trees again.
     */
    public void reload(ActionEvent evt) {
        if (!isDirty()) return;
        rootNode.removeAllChildren();
        portfolioRoot.removeAllChildren();
        cannedRoot.removeAllChildren();
        selectedNode = null;
        lastNode = null;
        portfolioNode = null;
        categoryNode = null;
        costItemsNode = null;
        searchNodes = null;
        // loading makes saveState refresh project hashes and check the selected projects after the
        // reload.
        loading = true;
        needsReload = true;
        reportList.getUndoManager().reset();
        Client.refreshAll();
        saveState();
    }

    /**
     * Reloads the reports: a clean copy when nothing is modified, otherwise the current list is
     * validated. The trees are rebuilt, the iterator's items and the navigation history cleared,
     * the category combo rebuilt and all three tree models notified. Favorites are refreshed when
     * design is allowed, and Save is disabled.
     */
    private void reloadReports() {
        CursorMgr.pushWaitCursor();
        try {
            if (!modified) {
                reportList.loadCleanCopy(sandbox);
            } else {
                reportList.validate(sandbox);
            }
            reportList.reportsChanged = true;
            buildTrees();
            fieldIterator.clearItems(true);
            forwardButton.getAction().setEnabled(false);
            backButton.getAction().setEnabled(false);
            forwardStack.clear();
            backStack.clear();
            rebuildCategoryCombo();
            saveButton.getAction().setEnabled(false);
            ((DefaultTreeModel)favoritesTree.getModel()).nodeStructureChanged(rootNode);
            ((DefaultTreeModel)projectTree.getModel()).nodeStructureChanged(portfolioRoot);
            ((DefaultTreeModel)cannedTree.getModel()).nodeStructureChanged(cannedRoot);
            updateLabels();
            if (allowDesign) {
                refreshFavorites();
            }
            loading = false;
        } finally {
            CursorMgr.popCursor();
        }
    }

    /**
     * Refreshes the status strip. filterLabel shows the iterator's selection, or 'None', with the
     * HTML form as tooltip; pageLabel shows the level descriptions, or the resource status name.
     * projectLabel and formatLabel copy those tooltips. The projects label gets the version name
     * as a prefix when a specific version is chosen and a portfolio other than Planner Projects is
     * selected.
     */
    public void updateLabels() {
        String str = fieldIterator.toLabelString();
        if (str.length() == 0) {
            str = resourceBundle.getString("None");
            filterLabel.setText(str);
            filterLabel.setToolTipText(str);
        } else {
            filterLabel.setText(str);
            filterLabel.setToolTipText(fieldIterator.toHtmlLabel());
        }

        projectLabel.setToolTipText(filterLabel.getToolTipText());
        str = fieldIterator.describeLevels();
        if (str.length() == 0) {
            str = formatCombo.getSelectedItem().toString();
            pageLabel.setText(str);
            pageLabel.setToolTipText(str);
        } else {
            pageLabel.setText(str);
            pageLabel.setToolTipText(fieldIterator.describeSummary());
        }

        formatLabel.setToolTipText(pageLabel.getToolTipText());

        boolean multiVersion = false;
        if (versionCombo.getSelectedIndex() != 0) {
            Iterator iter = fieldIterator.iterateItems();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof BasicPortfolio && obj != portfolio) {
                    multiVersion = true;
                    break;
                }
            }
        }

        String labPrj;
        if (multiVersion) {
            labPrj = versionCombo.getSelectedItem().toString() + " " + resourceBundle.getString("Projects_Label");
        } else {
            labPrj = resourceBundle.getString("Projects_Label");
        }

        projectLabel.setText(labPrj);

        formatLabel.setBundleText(resourceBundle, "Resources_Label");

    }
    /**
     * Result of the report panel's last loadReport or generateReport call; onReportSelected reads
     * it.
     */
    public boolean closing = false;
    /**
     * Mode before maintenance was entered; leaving maintenance returns to static reports when it
     * was 3.
     */
    public int previousMode = 0;

    /**
     * Combo handler, ignored while initialized is false. Reselecting the current report is ignored
     * only while closing is true, and while closing is true a report with a different id pushes
     * history. The iterator is cleared before the selected report is shown.
     */
    public void onReportSelected(ActionEvent actionevent) {
        if (initialized) {
            MasterReport masterreport = (MasterReport) reportCombo.getSelectedItem();
            if (masterreport == null || masterreport == currentReport && closing == true) {
                return;
            }
            if (closing == true) {
                onReportChanged(masterreport);
            }
            fieldIterator.clearAll();
            showReport(masterreport);
        }
    }

    /**
     * Repaints the child of treenode that holds this favorite, so its chosen state shows.
     */
    public void refreshFavoriteNode(JTree jtree, TreeNode treenode, MasterReport.ReportFavorite reportfavorite) {
        Enumeration enumeration = treenode.children();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode defaultmutabletreenode = (DefaultMutableTreeNode) enumeration.nextElement();
            if (defaultmutabletreenode.getUserObject() == reportfavorite) {
                ((DefaultTreeModel) jtree.getModel()).nodeChanged(defaultmutabletreenode);
            }
        }

    }

    /**
     * Moves the chosen mark from the old pending favorite to the new one and repaints both in both
     * trees. Every call, even with the same favorite, clears cannedReport and the static tree's
     * selection.
     */
    public void setSelectedFavorite(MasterReport.ExtReportFavorite reportfavorite) {
        if (pendingFavorite != reportfavorite) {
            if (pendingFavorite != null) {
                pendingFavorite.chosen = false;
                refreshFavoriteNode(favoritesTree, favoritesRootNode, pendingFavorite);
                refreshFavoriteNode(projectTree, favoritesRootNodeAlt, pendingFavorite);
            }
            pendingFavorite = reportfavorite;
            if (pendingFavorite != null) {
                pendingFavorite.chosen = true;
                refreshFavoriteNode(favoritesTree, favoritesRootNode, pendingFavorite);
                refreshFavoriteNode(projectTree, favoritesRootNodeAlt, pendingFavorite);
            }
        }
        cannedReport = null;
        if (cannedReportsEnabled) {
            cannedTree.clearSelection();
        }
    }

    /**
     * Makes a report current and loads it into the report panel with the iterator; it does nothing
     * while savingFavorite is set. In a writable sandbox the dependent reports are updated first.
     * The chosen favorite is cleared, the frame title set, and the resources tree refreshed when a
     * message asked for it.
     */
    public void showReport(MasterReport masterreport) {
        if (savingFavorite) {
            return;
        }
        currentReport = masterreport;
        if (currentReport != null) {
            if (fieldIterator.getSandbox().isWritable()) {
                reportList.updateDependentReports(currentReport);
            }
            setSelectedFavorite(null);
            closing = reportPanel.loadReport(currentReport, fieldIterator);
            Client.getClient().setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"), new Object[] { currentReport.getTitleText() }));
            refreshProjectTree();
            if (modified2)
                PerformanceAuditor.showStatsDialog();
        }
    }

    /**
     * Switches to the default view, mode 0. A report that differs from the panel's is loaded;
     * coming from design mode the same report is checked and regenerated; coming from maintenance
     * or static mode the projects card comes back. Then an open undo edit ended here, or pending
     * changes, count as modified, unless busy keeps earlier changes.
     */
    public void showCurrentReport() {
        if (designPanel != null) {
            designPanel.setVisible(false);
            maintPanel.setVisible(false);
        }
        int oldMode = mode;
        Client.getClient().setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"), new Object[] { currentReport.getTitleText() }));
        setMode(0);
        boolean flag = false;
        if (reportPanel.report != currentReport) {
            showReport(currentReport);
        } else if (oldMode == 1) {
            // needsRefresh is read before checkDataset and the regeneration; a report that needed
            // no refresh and is not checked out goes to cleanupReport.
            flag = currentReport.needsRefresh();
            if (currentReport != MasterReport.getNoneReport()) {
                currentReport.checkDataset(sandbox, false);
                if (!flag && !currentReport.isCheckedOut()) {
                    cleanupReport(currentReport);
                }
                refreshReport();
            }
        } else if (oldMode == 2) {
            // Pending undo edits in the report list count as unsaved changes.
            flag = reportList.hasPendingUndo();
            cardLayout.show(cardPanel, projectsCardName);
        } else if (oldMode == 3) {
            cardLayout.show(cardPanel, projectsCardName);
        }
        reportPanel.setVisible(true);
        boolean flag1 = ExtUndoManager.terminateActiveUndo();
        if (!busy) {
            modified = flag1 || flag;
        }
        saveButton.getAction().setEnabled(modified);
    }

    /**
     * Switches to static mode, 3, and shows the static reports card. Coming from design mode is
     * not supported, and Verify.check reports it.
     */
    public void showStaticReports() {
        if (designPanel != null) {
            designPanel.setVisible(false);
            maintPanel.setVisible(false);
        }
        boolean flag = false;
        if (mode == 2) {
            flag = reportList.hasPendingUndo();
        }
        Verify.check(mode != 1, "Not set up to go from design mode to static reports");
        Client.getClient().setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"), new Object[] { currentReport.getTitleText() }));
        setMode(3);
        cardLayout.show(cardPanel, staticCardName);
        reportPanel.setVisible(true);
        boolean flag1 = ExtUndoManager.terminateActiveUndo();
        if (!busy) {
            modified = flag1 || flag;
        }
        saveButton.getAction().setEnabled(modified);
    }

    /**
     * Shows the design panel for currentReport, mode 1. busy keeps whether there were unsaved
     * changes, and modified is forced on so Save is offered while designing. The design and
     * maintenance panels must exist.
     */
    public void showDesignMode() {
        designPanel.setReport(currentReport);
        Client.getClient().setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitleDesignMode"), new Object[] { currentReport.getTitleText() }));
        designPanel.setVisible(true);
        reportPanel.setVisible(false);
        maintPanel.setVisible(false);
        designPanel.requestFocus();
        setMode(1);
        busy = modified;
        modified = true;
        saveButton.getAction().setEnabled(true);
    }

    /**
     * Shows the maintenance panel and the data sets card, mode 2, remembering the previous mode.
     * The report tree is rebuilt and reselected only when the reports changed since the last
     * visit. The toggles and menu items mirror the panel's sort and field modes; Filter Fields is
     * checked when fieldMode is false.
     */
    public void showMaintenanceMode() {
        previousMode = mode;
        cardLayout.show(cardPanel, dataSetsCardName);
        designPanel.setVisible(false);
        reportPanel.setVisible(false);
        maintPanel.refreshData();
        if (reportList.reportsChanged) {
            maintPanel.refreshReportTree();
            selectReports(dataSetTree, false);
            reportList.reportsChanged = false;
        }
        Client.getClient().setFrameTitle(bundle.getString("FrameReportTitleMaintenanceMode"));
        setMode(2);
        reorderToggle.setSelected(maintPanel.sortedByCategory);
        filterFieldsToggle.setSelected(!maintPanel.fieldMode);
        reorderMenuItem.setSelected(maintPanel.sortedByCategory);
        filterFieldsMenuItem.setSelected(!maintPanel.fieldMode);
        maintPanel.refreshCurrentGrid();
        maintPanel.setVisible(true);
        maintPanel.requestFocus();
        busy = modified;
        modified = true;
        maintPanel.refreshActions();
        saveButton.getAction().setEnabled(true);
    }

    /**
     * The one place that enables and shows the controls for a mode. Trees, version, status combos
     * and filters work only in mode 0; refresh, navigation and the category and report combos in 0
     * and 3; block buttons only in 1; row buttons only in 2; undo and redo in 1 and 2. mode is
     * assigned after the controls are set.
     */
    public void setMode(int i) {
        maintenanceToggle.getAction().setEnabled(i != 1 && i != 3 && Client.isDesignAllowed());
        designModeToggle.getAction().setEnabled(i != 2 && i != 3 && Client.isDesignAllowed());
        propertiesButton.getAction().setEnabled(i != 2);
        // The static reports toggle stays usable in the default and static views so the user can
        // switch between them.
        staticReportsToggle.getAction().setEnabled(i != 1 && i != 2);
        boolean staticMode = i == 3;
        boolean stable = i == 0;
        boolean staticStable = staticMode || stable;
        refreshButton.getAction().setEnabled(staticStable);
        categoryLabel.setEnabled(staticStable);
        categoryCombo.setEnabled(staticStable && allowDesign);
        currentReportLabel.setEnabled(staticStable);
        reportCombo.setEnabled(staticStable && allowDesign);
        newReportButton.getAction().setEnabled(stable && Client.isDesignAllowed());
        versionCombo.setEnabled(stable);
        sortCombo.setEnabled(stable);
        formatCombo.setEnabled(stable);
        favoritesTree.setEnabled(stable);
        projectTree.setEnabled(stable);
        importAction.setEnabled(stable && Client.isDesignAllowed());
        exportAction.setEnabled(stable);
        emailAction.setEnabled(stable && sandbox.getGlobalOptions().isEmailEnabled());
        if (projectFilter != null)
            projectFilter.setEnabled(stable);
        if (filterControl != null)
            filterControl.setEnabled(stable);
        cannedTree.setEnabled(staticMode);
        metricsToggle.getAction().setEnabled(stable);
        metricsToggle.setVisible(staticStable);
        addFavoriteButton.getAction().setEnabled(stable && allowDesign);
        addFavoriteButton.setVisible(staticStable && allowDesign);
        // Back and Forward also need a non-empty history stack, besides a stable mode.
        forwardButton.getAction().setEnabled(staticStable && !forwardStack.isEmpty());
        forwardButton.setVisible(staticStable);
        backButton.getAction().setEnabled(staticStable && !backStack.isEmpty());
        backButton.setVisible(staticStable);
        separator1.setVisible(staticStable);
        expandAllButton.getAction().setEnabled(staticStable);
        expandAllButton.setVisible(staticStable);
        collapseAllButton.getAction().setEnabled(staticStable);
        collapseAllButton.setVisible(staticStable);
        boolean maintenanceMode = i == 2;
        insertBeforeButton.setVisible(maintenanceMode);
        insertBeforeButton.getAction().setEnabled(maintenanceMode);
        deleteRowButton.setVisible(maintenanceMode);
        deleteRowButton.getAction().setEnabled(maintenanceMode);
        setPermissionsButton.setVisible(maintenanceMode);
        setPermissionsButton.getAction().setEnabled(maintenanceMode);
        moveUpButton.setVisible(maintenanceMode);
        moveUpButton.getAction().setEnabled(maintenanceMode);
        moveDownButton.setVisible(maintenanceMode);
        moveDownButton.getAction().setEnabled(maintenanceMode);
        separator5.setVisible(maintenanceMode);
        separator6.setVisible(maintenanceMode);
        alphabetizeButton.setVisible(maintenanceMode);
        alphabetizeButton.getAction().setEnabled(maintenanceMode);
        reorderToggle.setVisible(maintenanceMode);
        reorderToggle.getAction().setEnabled(maintenanceMode);
        filterFieldsToggle.setVisible(maintenanceMode);
        filterFieldsToggle.getAction().setEnabled(maintenanceMode);
        createDatasetsButton.setVisible(maintenanceMode);
        createDatasetsButton.getAction().setEnabled(maintenanceMode);
        boolean designMode = i == 1;
        addChartBlockButton.setVisible(designMode);
        addChartBlockButton.getAction().setEnabled(designMode);
        addTextBlockButton.setVisible(designMode);
        addTextBlockButton.getAction().setEnabled(designMode);
        addGanttBlockButton.setVisible(designMode);
        addGanttBlockButton.getAction().setEnabled(designMode);
        addBubbleBlockButton.setVisible(designMode);
        addBubbleBlockButton.getAction().setEnabled(designMode);
        addMatrixBlockButton.setVisible(designMode);
        addMatrixBlockButton.getAction().setEnabled(designMode);
        addNetworkBlockButton.setVisible(designMode);
        addNetworkBlockButton.getAction().setEnabled(designMode);
        addOutlineBlockButton.setVisible(designMode);
        addOutlineBlockButton.getAction().setEnabled(designMode);
        addWorkflowBlockButton.setVisible(designMode);
        addWorkflowBlockButton.getAction().setEnabled(designMode);
        editBlockButton.setVisible(designMode);
        editBlockButton.getAction().setEnabled(designMode);
        deleteBlockButton.setVisible(designMode);
        deleteBlockButton.getAction().setEnabled(designMode);
        undoButton.setVisible(designMode || maintenanceMode);
        undoButton.getAction().setEnabled(designMode || maintenanceMode);
        undoListButton.setVisible(designMode || maintenanceMode);
        undoListButton.getAction().setEnabled(designMode || maintenanceMode);
        redoButton.setVisible(designMode || maintenanceMode);
        redoButton.getAction().setEnabled(designMode || maintenanceMode);
        redoListButton.setVisible(designMode || maintenanceMode);
        redoListButton.getAction().setEnabled(designMode || maintenanceMode);
        if (reportMenu != null) {
            reportMenu.setEnabled(designMode);
            addGraphMenu.setEnabled(designMode);
        }
        mode = i;
    }

    /**
     * Handles the design toggle and its menu item; other sources are ignored. Turning design on
     * for a report that is neither checked out nor shared enters design mode at once. Otherwise
     * copyReport reloads it, and a report still locked or shared gets a Copy or Cancel dialog.
     * Turning design off may remove a report left without content, then returns to the default
     * view.
     */
    public void onDesignToggled(ActionEvent actionevent) {
        if (actionevent.getSource() == designModeMenuItem) {
            designModeToggle.setSelected(designModeMenuItem.isSelected());
        } else if (actionevent.getSource() == designModeToggle) {
            if (designModeMenuItem != null)
                designModeMenuItem.setSelected(designModeToggle.isSelected());
        } else {
            return;
        }

        if (currentReport != null) {

            if (designModeToggle.isSelected()) {
                if (!currentReport.isCheckedOut() && !currentReport.isShared()) {
                    showDesignMode();
                } else {
                    // dialog answers are shifted by one: 1 = copy, 2 = cancel
                    int i = -1;
                    // The state is read before copyReport, so the cleanup below sees the report as
                    // it was.
                    int j = currentReport.getState();
                    MasterReport masterreport = copyReport(currentReport);
                    if (masterreport.isCheckedOut()) {
                        i = 0;
                        if (Util.areDialogsAllowed()) {
                            i = JOptionPane.showOptionDialog(this, 
                                                MessageFormat.format(bundle.getString("This_report_is_currently_locked_"), new Object[] { currentReport.getTitleText() }), 
                                                bundle.getString("Design_Report"), 
                                                1, 
                                                3, 
                                                null, 
                                                new String[] { bundle.getString("CopyButton"), bundle.getString("CancelButton") }, 
                                                bundle.getString("CopyButton"));
                        } else {
                            // With dialogs suppressed the answer stays 0 and becomes 1 after the
                            // shift, so a copy is made.
                            log.info(MessageFormat.format(bundle.getString("This_report_is_currently_locked_"), new Object[] { currentReport.getTitleText() }) + " : defaulting to Yes due to dialog suppression");
                        }
                        if (i != -1)
                            i++;
                        // For a report still locked, the original stays as the base of the copy.
                        masterreport = currentReport;
                    } else if (masterreport.isShared()) {
                        i = JOptionPane.showOptionDialog(
                                            this, 
                            MessageFormat.format(bundle.getString("NoEditDefaultMsg2"), new Object[] { currentReport.getTitleText() }), 
                                            bundle.getString("Design_Report"), 
                                            1, 
                                            3, 
                                            null, 
                                            new String[] { bundle.getString("CopyButton"), bundle.getString("CancelButton") }, 
                                            bundle.getString("CopyButton"));
                        if (i != -1)
                            i++;
                        // A report in state 1 before the reload goes to cleanupReport before the
                        // answer is acted on.
                        if (j == 1) {
                            cleanupReport(currentReport);
                        }
                    } else {
                        // A report that is free and unshared after reloading is edited in place.
                        i = 0;
                    }
                    if (i == 0) {
                        // When copyReport returned a different object, it replaces the current
                        // report in the list and the combo.
                        if (masterreport != currentReport) {
                            replaceReport(masterreport);
                            currentReport = masterreport;
                        }
                        showDesignMode();
                    } else if (i == 1) {
                        pushHistory();
                        // The copy gets fresh uids and is marked new, so saving creates a separate
                        // report.
                        masterreport = new MasterReport(sandbox, currentReport);
                        LocalizableProvider.Helper.clearUids(masterreport);
                        masterreport.markNew();
                        String tempName = MessageFormat.format(bundle.getString("CopyiedReportName"), new Object[] { currentReport.getTitleText() });
                        masterreport.setTitleText(tempName);
                        // A taken name gets a counter: the formatted name, then the name with 2, 3
                        // and so on until reportList has no report of that name.
                        int i1 = 2;
                        while (reportList.hasReportNamed(masterreport.getTitleText())) {
                            masterreport.setTitleText(tempName + " " + Long.toString(i1++));
                        }
                        currentReport = masterreport;
                        saveNewReport();
                    } else if (i == 3) {
                        pushHistory();
                        currentReport = new MasterReport(bundle.getString("NewReportName"));
                        currentReport.markNew();
                        MasterReport.ReportCategory reportcategory = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
                        currentReport.setCategory(reportcategory, true);
                        saveNewReport();
                    } else {
                        designModeToggle.setSelected(false);
                        if (designModeMenuItem != null)
                            designModeMenuItem.setSelected(false);
                        if (currentReport != MasterReport.getNoneReport())
                            refreshReport();
                    }
                }
            } else {
                // leaving design mode: offer to remove a report left without content

                if (currentReport != null && currentReport.getGenerators(sandbox).isEmpty() && MessageDialog.showConfirm(this, MessageFormat.format(bundle.getString("All_content_has_been_removed"), new Object[] { currentReport })) == 0) {
                    // Reports referenced by a solution are kept. Otherwise the removal is one undo
                    // step: reports in state 2 are only dropped from the list, others also go to
                    // the deleted list so saveChanges deletes them.
                    if (sandbox.isReferencedBySolution(currentReport)) {
                        MessageDialog.showMessage(Client.getMainFrame(), SolutionSetup.resources, "Can_t_delete_ref_item", SolutionSetup.resources.getString("Ref_by_solution"), 0);
                    } else {
                        reportList.getUndoManager().startUndo("UndoRemoveEmptyReport");
                        if (currentReport.getState() != 2) {
                            reportList.getDeletedReports().add(currentReport);
                        }
                        reportList.getReports().remove(currentReport);
                        reportList.reportsChanged = true;
                        reportList.getUndoManager().endUndo();
                        // busy keeps showCurrentReport from resetting modified, so Save stays on
                        // for the removal.
                        busy = true;
                        showReport(MasterReport.getNoneReport());
                        rebuildCategoryCombo();
                    }
                }
                showCurrentReport();
            }
        }
    }

    /**
     * Rebuilds the resources tree once after an enabling message and keeps its state across the
     * rebuild: the iterator is deep-copied and put back, and expanded paths and selected ids are
     * saved and reapplied. It returns early unless enabled; enabled is cleared before the
     * savingFavorite check, so the request is used up even when that check ends the call.
     */
    public void refreshProjectTree() {
        if (!enabled)
            return;
        enabled = false;
        if (savingFavorite)
            return;
        FieldIteratorProvider fieldIteratorProvider = new FieldIteratorProvider((Sandbox) null);
        fieldIteratorProvider.deepCopyFrom(fieldIterator);
        ArrayList arrayList = expandedPaths(projectTree);
        ArrayList arrayList1 = listSelectedItems();
        savingFavorite = true;
        try {
            rebuildTree();
            // The copy is put back because rebuilding re-resolves the filter and can change the
            // iterator.
            fieldIterator.deepCopyFrom(fieldIteratorProvider);
            ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(portfolioRoot);
            restoreExpandedPaths(arrayList, projectTree);
            restoreSelection(arrayList1);
        } finally {
            savingFavorite = false;
        }
    }

    /**
     * Regenerates the current report unless a save is in progress, then refreshes the resources
     * tree when asked, and clears debugMetrics, which saveState sets to request this.
     */
    public void refreshReport() {
        if (!savingFavorite) {
            closing = reportPanel.generateReport();
            if (modified2)
                PerformanceAuditor.showStatsDialog();
        }
        refreshProjectTree();
        debugMetrics = false;
    }

    /**
     * The workspace is fetched from the sandbox for this tab's id on first use and kept.
     */
    public Workspace getWorkspace() {
        if (workspace == null)
            workspace = sandbox.getWorkspace((TabIdProvider) this);
        return workspace;
    }

    /**
     * A category is allowed when the dynamic root is allowed or the workspace allows the
     * category's key. Otherwise the first key of each PairKey, which isReportVisible shows is a
     * category id, is gathered once into rootSet, and the category is allowed when its id is
     * there.
     */
    public boolean isCategoryAllowed(MasterReport.ReportCategory cat, HashSet rootSet) {
        if (dynamicRoot || getWorkspace().isAllowed(0, Workspace.toKey(cat))) {
            return true;
        } else {
            if (rootSet.isEmpty()) {
                Iterator tmpIt = getWorkspace().getKeyIterator(0);
                while (tmpIt.hasNext()) {
                    Object ob = tmpIt.next();
                    if (ob instanceof Workspace.PairKey) {
                        rootSet.add(((Workspace.PairKey) ob).getFirst());
                    }
                }
            }
            // keeps the set non-empty so the workspace keys are read only once
            if (rootSet.isEmpty())
                rootSet.add(this);

            return rootSet.contains(cat.getInternalId());
        }
    }
	
	private static transient ArrayList selectedItems = null;

    /**
     * History snapshot: the report, a deep copy of the iterator so later selection changes don't
     * alter it, the selected tree paths as id arrays, and the report's user data.
     */
    static class ReportContext {
	public MasterReport report;
	public FieldIteratorProvider fieldProvider;
	public ArrayList selectedItems;
	public UserDataBlock dataBlock;
	public ReportContext(MasterReport report, FieldIteratorProvider fieldProvider, ReportDisplayPanel page) {
	    this.report = report;
	    this.fieldProvider = new FieldIteratorProvider((Sandbox) null);
	    this.fieldProvider.deepCopyFrom(fieldProvider);
	    this.selectedItems  = ReportDisplayPanel.getSelectedItems(page);
	    // User data is collected through the original iterator's sandbox, because the copy was
	    // made with a null sandbox.
	    this.dataBlock = report.collectUserData(fieldProvider.getSandbox(), report.saved);
	}
    }
    
    /**
     * Per-report workspace check: when the whole category isn't allowed, the pair of category id
     * and report id must be.
     */
    public boolean isReportVisible(MasterReport.ReportCategory category, MasterReport report) {
	if (dynamicRoot || getWorkspace().isAllowed(0, Workspace.toKey(category))) {
	    return true;
	} else {
	    return getWorkspace().isAllowed(0, new Workspace.PairKey(category.getInternalId(), report.getInternalId()));
	}
    }

    /**
     * Rebuilds the report combo for the selected category, falling back to the first entry. It
     * lists the reports in the category that the workspace shows, sorted when the category is
     * enabled, with the None report at index 0 moved into this category. The old selection is then
     * matched by id and selected again.
     */
    public void onCategoryChanged(ActionEvent e) {
	// Runs only once initialized, and clears it during the rebuild so setModel's events don't
	// reach onReportSelected.
	if (categoryCombo.getModel().getSize() > 0 && initialized) { //already loaded . . .
	    initialized = false;
	    Object oldSelection = reportCombo.getSelectedItem();
	    try {
		MasterReport.ReportCategory cat = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
		if (cat == null) {
		    cat = (MasterReport.ReportCategory) categoryCombo.getModel().getElementAt(0);
		}

		displayedReports.clear();
		for (MasterReport report : reportList.getReports()) {
		    if (report != null && cat != null && report.hasCategory(cat)  && isReportVisible(cat, report)) {
			displayedReports.add(report);
		    }
		    // Reports may be reloaded objects, so the old selection is swapped for the list's
		    // object with the same id.
		    if (oldSelection != null && ((MasterReport) oldSelection).sameIdAs(report)) {
		    	oldSelection = report;
		    }
		}
		if (cat.enabled) {
		    Collections.sort(displayedReports);
		}
		// The None report's categories are reset to just this one, so it belongs to whatever
		// category is shown.
		MasterReport.getNoneReport().categories.clear();
		MasterReport.getNoneReport().setCategory(cat, true);
		displayedReports.add(0, MasterReport.getNoneReport());
		reportCombo.setModel(new DefaultComboBoxModel(displayedReports));
	    } finally {
		initialized = true;
	    }
	    if (oldSelection != null) {
	    	selectReport((MasterReport) oldSelection);
	    } else if (reportCombo.getSelectedIndex() == -1) {
	    	reportCombo.setSelectedIndex(0);
	    }
	}
    }

    public void onForward(ActionEvent e) {
	goForward();
    }

    public void onBack(ActionEvent e) {
	goBack();
    }

    /**
     * Pushes history only when the newly selected report has a different id from the current one.
     */
    public void onReportChanged(MasterReport selectedReport) {
	if (!selectedReport.sameIdAs(currentReport)) {
	    pushHistory();
	}
    }

    /**
     * Snapshot for the history stacks. A static report is stored as its object with items and
     * favorite cleared, so loadCannedReport fetches them fresh; otherwise the current report
     * prepares the iterator and a ReportContext copies it.
     */
    public Object captureContext() {
	if (cannedReport != null) {
	    cannedReport.items = null;
	    cannedReport.favorite = null;
	    return cannedReport;
	} else {
	    if (currentReport != null) {
		currentReport.prepareIterator(fieldIterator);
	    }
	    return new ReportContext(currentReport, fieldIterator, this);
	}
    }

    public void pushHistory() {

		// New navigation empties the forward history, so Forward is disabled.
		forwardStack.clear();
		forwardButton.getAction().setEnabled(false);
		backStack.push(captureContext());
		backButton.getAction().setEnabled(true);
    }

    /**
     * The current state goes onto the forward stack before the back entry is restored. A
     * ReportContext is restored by copying its iterator, then restoreContext; a static report is
     * reloaded silently.
     */
    public void goBack() {
		if (!backStack.isEmpty()) {
		    forwardStack.push(captureContext());
		    forwardButton.getAction().setEnabled(true);
		    Object data = backStack.pop();
		    if (data instanceof ReportContext) {
			ReportContext context = (ReportContext) data;
			fieldIterator.deepCopyFrom(context.fieldProvider);
			restoreContext(context.selectedItems, context.report, context.dataBlock);
		    } else if (data instanceof CannedReportObject) {
			loadCannedReport((CannedReportObject) data, true);
		    } 
		    backButton.getAction().setEnabled(!backStack.isEmpty());
		}
    }

    /**
     * Mirror of goBack: the current state goes onto the back stack, and the forward entry is
     * restored the same way.
     */
    public void goForward() {
		if (!forwardStack.isEmpty()) {
		    backStack.push(captureContext());
		    backButton.getAction().setEnabled(true);
		    Object data = forwardStack.pop();
		    if (data instanceof ReportContext) {
			ReportContext context = (ReportContext) data;
			fieldIterator.deepCopyFrom(context.fieldProvider);
			restoreContext(context.selectedItems, context.report, context.dataBlock);
		    } else if (data instanceof CannedReportObject) {
			loadCannedReport((CannedReportObject) data, true);
		    }
		    forwardButton.getAction().setEnabled(!forwardStack.isEmpty());
		}
    }

    /**
     * User data is copied into the sandbox's block before selection and report are restored; a
     * null block leaves the current data as it is.
     */
    public void restoreContext(ArrayList selections, MasterReport report, UserDataBlock data) {
    	if (data != null) {
    	    sandbox.getUserDataHolder().getUserDataBlock().copyExposedFrom(sandbox, data);
    	}
		restoreSelection(selections);
		showReport(report);
		refreshSelection();
    }
    


    /**
     * Select the category corresponding to currentReport
     */
    public void selectCategory() {
	// Selects the first category, in list order, that the current report belongs to.
	for (int i = 0; i < reportList.getCategories().length; i++) {
	    MasterReport.ReportCategory category = (MasterReport.ReportCategory) (reportList.getCategories())[i];
	    if (currentReport.hasCategory(category)) {
		categoryCombo.setSelectedItem(category);
		break;
	    }
	}
    }
    
    public void refreshSelection() {
    	selectReport(currentReport);
    }

    /**
     * Selects the current report in the report combo
     */
    public void selectReport(MasterReport report) {
		// Does nothing for null or before initialized; the combo is searched for an entry with the
		// current report's id and selected with initialized off.
		if (report == null || !initialized) {
		    return;
		}

	// Find the corresponding report in the main list
		int i;
		for (i = 0; i < reportCombo.getItemCount();) {
		    MasterReport r = (MasterReport) reportCombo.getItemAt(i);
		    if (currentReport.sameIdAs(r)) {
			initialized = false;
			try {
			    reportCombo.setSelectedIndex(i);
			} finally {
			    initialized = true;
			}
			break;
		    }
		    i++;
		}
	
	// If it was not found, select it through a temporarily editable combo
		if (i == reportCombo.getItemCount()) {
		    // A JComboBox accepts setSelectedItem for a value outside its model only while
		    // editable, so editing is turned on briefly.
		    initialized = false;
		    reportCombo.setEditable(true);
		    try {
			reportCombo.setSelectedItem(currentReport);
		    } finally {
			reportCombo.setEditable(false);
			initialized = true;
		    }
		}
	
	// The frame title follows the current report's title text either way.
	Client.getClient().setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"),
		currentReport.getTitleText()));
    }

    /**
     * Maintenance toggle handler. Turning it on requires the report list to be loaded through
     * ensureLoaded and resolves solution bundles first; if loading fails, both controls are
     * unchecked. Turning it off releases the category lock when there is no pending undo;
     * otherwise the history is cleared and Back and Forward disabled. The category combo is then
     * rebuilt and the previous view shown.
     */
    public void onToggleLeftView(ActionEvent e) {
	if (e.getSource() == maintenanceMenuItem) {
		maintenanceToggle.setSelected(maintenanceMenuItem.isSelected());
	} else if (e.getSource() == maintenanceToggle) {
		maintenanceMenuItem.setSelected(maintenanceToggle.isSelected());
	}
	if (maintenanceToggle.isSelected()) {
	    if (reportList.ensureLoaded(sandbox)) {
		for (Object o : sandbox.getSolutionObjects()) {
		    if (o instanceof SolutionBundle) {
			((SolutionBundle) o).resolve(sandbox);
		    }
		}
		showMaintenanceMode();
	    } else {
		maintenanceToggle.setSelected(false);
		maintenanceMenuItem.setSelected(false);
	    }
	} else {
	    if (!reportList.hasPendingUndo()) {
		reportList.unlockCategories();
		} else {
		backButton.getAction().setEnabled(false);
		forwardButton.getAction().setEnabled(false);
		forwardStack.clear();
		backStack.clear();
	    }
	    rebuildCategoryCombo();
	    if (previousMode == 3) {
		showStaticReports();
	    } else {
		showCurrentReport();
	    }
	}	
    }

    /**
     * Static reports toggle handler: keeps the toggle and the menu item in step when the item
     * exists, then shows static reports or the default view.
     */
    public void onToggleRightView(ActionEvent e) {
	if (staticReportsMenuItem != null) {
		if (e.getSource() == staticReportsMenuItem) {
		    staticReportsToggle.setSelected(staticReportsMenuItem.isSelected());
		} else if (e.getSource() == staticReportsToggle) {
		    staticReportsMenuItem.setSelected(staticReportsToggle.isSelected());
		}
	}
	if (staticReportsToggle.isSelected()) {
	    showStaticReports();
	} else {
	    showCurrentReport();
	}
    }

    /**
     * Add Favorite flow. A favorite is built from the current state, then the dialog repeats until
     * a non-blank name is given that is new or confirmed as a replacement; cancelling returns
     * without saving. A replacement is stored at the old favorite's index and a new one appended,
     * and a favorite named like the home page becomes the home page.
     */
    public void onSaveFavorite(ActionEvent e) {

	String favoriteName = "";
	boolean isReplacingAdhoc = false;
	boolean isReplacingValid = false;

	int adhocFavoritesBeforeFavorite = 0;
	int validFavoritesBeforeFavorite = 0;

	MasterReport.ExtReportFavorite favorite = createFavorite("");

	// Declining the replacement blanks the name, so the dialog shows again.
	while (favoriteName.length() == 0) {
	    CannedReportDlg dlg = new CannedReportDlg(fieldIterator.getSandbox(), favorite, getSelectedObjects());
	    dlg.show();
	    favoriteName = dlg.displayName;

	    if (!dlg.getFieldData()) {
	    	return;
	    } else {
	    	favorite.setFlags(dlg.projectVersionSelected, dlg.resStatusSelected, dlg.projectStatusSelected);
	    }

	    if (favoriteName.length() == 0) {
	    	MessageDialog.showNotice(bundle, "Blank_names_are_not_allowed");
	    } else {
		// See if there is a favorite with the same name
			adhocFavoritesBeforeFavorite = 0;
			validFavoritesBeforeFavorite = 0;
			// The counters give the index of the match: all favorites before it for the user's
			// list, and valid ones for the tree position.
			for (Iterator iter = userOptions.favoritesIterator(); iter.hasNext();) {
			    MasterReport.ReportFavorite f = (MasterReport.ReportFavorite) iter.next();
	
			    if (Util.stringsEqual(favoriteName, f.getTitleText())) {
	
					if (MessageDialog.showConfirm(this, new BundleString(bundle,
						"There_is_already_a_favorite"), new Object[] { f.getTitleText() },
						new BundleString(bundle, "Replace_Favorite")) != JOptionPane.OK_OPTION) {
					    favoriteName = "";
					} else {
					    isReplacingAdhoc = true;
					    isReplacingValid = f.valid;
					}
					break;
			    }
			    adhocFavoritesBeforeFavorite++;
			    if (f.valid) {
			    	validFavoritesBeforeFavorite++;
			    }
			}
	    }
	}

	favorite.setTitle(favoriteName);

	// Replace the existing favorite or add a new one
	if (isReplacingAdhoc) {
	    userOptions.setFavorite(adhocFavoritesBeforeFavorite, favorite);
	} else {
	    userOptions.addFavorite(favorite);
	}

	// A replaced valid favorite is swapped into its existing tree nodes in both lists; otherwise
	// new nodes are appended.
	if (isReplacingValid) {
		((DefaultMutableTreeNode) favoritesRootNode.getChildAt(
				validFavoritesBeforeFavorite)).setUserObject(favorite);
		((DefaultMutableTreeNode) favoritesRootNodeAlt.getChildAt(
				validFavoritesBeforeFavorite)).setUserObject(favorite);

	} else {
	    addFavoriteToTrees(favorite);
	}

	if (userOptions.homePage != null && Util.stringsEqual(favoriteName, userOptions.homePage.getTitleText())) {
	    userOptions.homePage = favorite;
	}
    }

	public void addFavoriteToTrees(MasterReport.ReportFavorite favorite) {
		addFavoriteNode(favoritesRootNode, favoritesTree, favorite);
		addFavoriteNode(favoritesRootNodeAlt, projectTree, favorite);
	}

	/**
	 * Appends a favorite under root. When the first child is the No_Favorites text node (a String
	 * user object), or root is empty, the children are cleared first; the model is told
	 * afterwards.
	 */
	public void addFavoriteNode(DefaultMutableTreeNode root, JTree tree, MasterReport.ReportFavorite favorite) {
		DefaultMutableTreeNode firstChild = root.getChildCount() > 0 ? (DefaultMutableTreeNode) root.getFirstChild() : null;
		if (firstChild == null || firstChild.getUserObject() instanceof String) {
			root.removeAllChildren();
		}
		root.add(new DefaultMutableTreeNode(favorite));
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(root);
	}

    /**
     * View mode stored in favorites: 2 static reports, 1 resources tab selected, 0 projects tab;
     * saveState reads it back as viewMode.
     */
    public int currentViewMode() {
	if (isPreviewMode()) {
	    return 2;
	} else if (tabbedPane.getSelectedIndex() == 1) {
	    return 1;
	} else {
	    return 0;
	}
    }

    /**
     * Captures the current state as a favorite: report, view mode, the sandbox's report settings
     * and filter mode, the iterator's levels 0 to 33 and its items, the selected tree paths and
     * the report's user data. The result is marked valid.
     */
    public MasterReport.ExtReportFavorite createFavorite(String title) {
	int currentMode = currentViewMode();

	MasterReport.ExtReportFavorite favorite = new MasterReport.ExtReportFavorite(title, currentReport, currentMode,
		sandbox.getPrimaryReportSetting(), sandbox.getSecondaryReportSetting(), fieldIterator.getFilterMode());
	for (int i = 0; i < 34; i++) {
	    favorite.setFieldItem(i, fieldIterator.iterateLevel(i));
	}
	favorite.addItems(fieldIterator.iterateItems());
	
	favorite.setFilterList(listSelectedItems());
	favorite.setUserData(currentReport.collectUserData(sandbox, currentReport.saved));

	((MasterReport.ReportFavorite) favorite).valid = true;
	 
	return favorite;
    }
    
    /**
     * Selected paths of both trees, the projects tree first, as id arrays from pathToIds; a path
     * ending at the favorites label node is skipped. An entry is null when its path holds an
     * object pathToIds can't encode, and the restore methods skip nulls.
     */
    private ArrayList listSelectedItems() {
		int tree1Count = 0;
		int tree2Count = 0;
		TreePath[] tree1Paths = favoritesTree.getSelectionPaths();
		TreePath[] tree2Paths = projectTree.getSelectionPaths();
		if (tree1Paths != null) {
			tree1Count = tree1Paths.length;
		}
		if (tree2Paths != null) {
			tree2Count = tree2Paths.length;
		}		
		ArrayList selectionList = new ArrayList ( tree1Count + tree2Count);
		for (int i = 0; i < tree1Count; i++) {
			Object pathItem = tree1Paths[i].getLastPathComponent();
			if (pathItem instanceof DefaultMutableTreeNode) {
				pathItem = ((DefaultMutableTreeNode) pathItem).getUserObject();
			}
		    if (pathItem != favoritesIconProvider) {
		    	selectionList.add(pathToIds(tree1Paths[i]));
		    }
		}
		for (int i = 0; i < tree2Count; i++) {
			Object pathItem = tree2Paths[i].getLastPathComponent();
			if (pathItem instanceof DefaultMutableTreeNode) {
				pathItem = ((DefaultMutableTreeNode) pathItem).getUserObject();
			}
		    if (pathItem != favoritesIconProvider) {
		    	selectionList.add(pathToIds(tree2Paths[i]));
		    }
		}
		return selectionList;
    }
    
    /**
     * Expanded paths below the root as id arrays; an empty list when nothing is expanded.
     */
    private ArrayList expandedPaths(JTree tree) {
		Enumeration pathEnum = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
		ArrayList pathList = new ArrayList();
		if (pathEnum != null) {
			while (pathEnum.hasMoreElements()) {
			    TreePath path = (TreePath) pathEnum.nextElement();
			    pathList.add(pathToIds(path));
			}
	    }
	    return pathList;
    }
    
    /**
     * Walks each id array from the root, taking at every depth the first child that matches; the
     * path is expanded only when every level matched. Element 0 is the root and is not compared.
     * Example: {0, packId(42, 1)} matches a root child project with internal id 42 and version 1,
     * giving a path of length 2, which is expanded.
     */
    private void restoreExpandedPaths(ArrayList ids, JTree tree) {
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
		    long[] currentSet = (long[]) iter.next();
		    if (currentSet != null) {
				Object node = tree.getModel().getRoot();
				TreePath path = new TreePath(node);
				for (int depth = 1; depth < currentSet.length && node != null; depth++) {
				    // low 4 bits hold the node type, the rest the id
				    int type = (int) (currentSet[depth] & 0x0F);
				    // The arithmetic shift keeps negative ids: packId(-1000, 0) is -16000, and
				    // shifting right by 4 gives -1000 back.
				    long id = currentSet[depth] >> 4;
				    Enumeration e = ((TreeNode) node).children();
				    node = null;
				    while (e.hasMoreElements()) {
					Object o = e.nextElement();
					if (matchesId(id, type, o)) {
					    path = path.pathByAddingChild(o);
					    node = o;
					    break;
					}
				    }
				}
				if (path.getPathCount() == currentSet.length) {
				    tree.expandPath(path);
				}
		    }
		}

    }
    
    /**
     * Like restoreExpandedPaths, but selects. When a project's first child is not a work package,
     * such as the empty-text child from buildProjectNode, the packages are loaded if none are, the
     * children rebuilt and the enumeration restarted. A path ending at the favorites label is not
     * selected.
     */
    private void restoreSelectedPaths(JTree tree, ArrayList ids) {
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
		    long[] currentSet = (long[]) iter.next();
		    if (currentSet != null) {
				Object node = tree.getModel().getRoot();
				TreePath path = new TreePath(node);
				for (int depth = 1; depth < currentSet.length && node != null; depth++) {
				    int type = (int) (currentSet[depth] & 0x0F);
				    long id = currentSet[depth] >> 4;
				    Enumeration e = ((TreeNode) node).children();
				    if (node instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
						Object userObject = mutableNode.getUserObject();
						if (userObject instanceof BasicProject) {
						    BasicProject p = (BasicProject) userObject;
						    if (e.hasMoreElements()) {
								// Ensure we have loaded any child work packages
								TreeNode n = mutableNode.getFirstChild();
								if (n instanceof DefaultMutableTreeNode
									&& !(((DefaultMutableTreeNode) n).getUserObject() instanceof BasicWorkPackage)) {
								    if (p.getWorkPackages().isEmpty()) {
								    	p.loadWorkPackages(Util.getClientSession());
								    }
								    mutableNode.removeAllChildren();
								    for (Iterator it = p.getWorkPackages().iterator(); it.hasNext();) {
								    	mutableNode.add(new DefaultMutableTreeNode(it.next()));
								    }
								    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(mutableNode);
								    e = ((TreeNode) node).children();
								}
						    }
						}
				    }
				    node = null;
				    while (e.hasMoreElements()) {
					Object o = e.nextElement();
					if (matchesId(id, type, o)) {
					    path = path.pathByAddingChild(o);
					    node = o;
					    break;
					}
				    }
				}
				if (path.getPathCount() == currentSet.length) {
					Object pathItem = path.getLastPathComponent();
					if (pathItem instanceof DefaultMutableTreeNode) {
						pathItem = ((DefaultMutableTreeNode) pathItem).getUserObject();
					}
				    if (pathItem != favoritesIconProvider) {
				    	tree.addSelectionPath(path);
				    }
				}
		    }
		}

    }
    private boolean suspended = false;
    private int displayMode = 0;
    /**
     * Set by the constructor, reload and most messages; saveState then reloads reports and trees.
     * isLoading and setLoading read and write it as well, and isDirty clears it after a save.
     */
    private boolean needsReload = false;
    private Stack navigationStack = new Stack<>();
    private ExtAction defaultAction;
    private JPanel toolbarPanel = new JPanel();
    private boolean comboListenersEnabled = true;
    private boolean staticRoot = true;

    /**
     * Inverse of pathToIds for one node: compares the id, and for most types the tag, with the
     * node's object. Fixed ids mark top-level nodes: -1000 Planner Projects, -1001 labor
     * resources, -1002 cost items, -1003 portfolios, -1004 favorites, -1005 users. For categories
     * the tag gives the kind: 1 organization, 2 job classification, 3 skill.
     */
    private boolean matchesId(long id, int version, Object object) {
        object = this.resolveUserObject(object);
        if (object instanceof BasicProject) {
            BasicProject project = (BasicProject) object;
            return id == project.mInternalID && version == project.mVersion;
        } else if (object instanceof BasicWorkPackage) {
            BasicWorkPackage workPackage = (BasicWorkPackage) object;
            return id == workPackage.getInternalId() && version == workPackage.version;
        } else if (object == this.portfolio) {
            return id == -1000L;
        } else if (object instanceof BasicPortfolio) {
            return id == ((BasicPortfolio) object).internalId;
        } else if (object instanceof PortfolioFolder) {
            return id == ((PortfolioFolder) object).getInternalId();
        } else if (object == this.folderIconProvider) {
            return id == -1003L;
        } else if (object == this.fieldProvider) {
            return id == -1001L;
        } else if (object == this.costItemsProvider) {
            return id == -1002L;
        } else if (object == this.favoritesIconProvider) {
            return id == -1004L;
        } else if (object == this.usersProvider) {
            return id == -1005L;
        } else if (object instanceof Task) {
            Task task = (Task) object;
            return id == task.getInternalId() && version == task.getVersion();
        } else if (object instanceof Project) {
            Project project = (Project) object;
            return id == project.getInternalId() && version == project.getVersion();
        } else if (object instanceof BasicHierarchicalCategory) {
            if (id == ((BasicHierarchicalCategory) object).getInternalId()) {
                switch (version) {
                    case 1:
                        return object instanceof Organization;
                    case 2:
                        return object instanceof JobClassification;
                    case 3:
                        return object instanceof Skill;
                }
            }

            return false;
        } else if (object instanceof Resource) {
            Resource resource = (Resource) object;
            return id == resource.getInternalID() && version == resource.getVersion();
        } else if (object instanceof BasicUser) {
            BasicUser user = (BasicUser) object;
            return id == user.getInternalID() && version == user.getVersion();
        } else {
            return false;
        }
    }

    /**
     * Encodes a path as one long per level, leaving index 0 at 0 for the root. It returns null at
     * the first level it can't encode, such as a favorite or a text node, so such paths are never
     * restored.
     */
    private long[] pathToIds(TreePath path) {
        long[] ids = new long[path.getPathCount()];

        for (int i = 1; i < path.getPathCount(); i++) {
            Object userObject = this.resolveUserObject(path.getPathComponent(i));
            if (userObject instanceof BasicWorkPackage) {
                BasicWorkPackage wp = (BasicWorkPackage) userObject;
                ids[i] = this.packId(wp.getInternalId(), wp.version);
            } else if (userObject instanceof BasicProject) {
                BasicProject proj = (BasicProject) userObject;
                ids[i] = this.packId(proj.mInternalID, proj.mVersion);
            } else if (userObject == this.portfolio) {
                ids[i] = this.packId(-1000L, 0);
            } else if (userObject instanceof BasicPortfolio) {
                ids[i] = this.packId(((BasicPortfolio) userObject).internalId, 0);
            } else if (userObject instanceof PortfolioFolder) {
                ids[i] = this.packId(((PortfolioFolder) userObject).getInternalId(), 0);
            } else if (userObject == this.fieldProvider) {
                ids[i] = this.packId(-1001L, 0);
            } else if (userObject == this.costItemsProvider) {
                ids[i] = this.packId(-1002L, 0);
            } else if (userObject == this.folderIconProvider) {
                ids[i] = this.packId(-1003L, 0);
            } else if (userObject == this.favoritesIconProvider) {
                ids[i] = this.packId(-1004L, 0);
            } else if (userObject == this.usersProvider) {
                ids[i] = this.packId(-1005L, 0);
            } else if (userObject instanceof Task) {
                Task task = (Task) userObject;
                ids[i] = this.packId(task.getInternalId(), task.getVersion());
            } else if (userObject instanceof Project) {
                Project project = (Project) userObject;
                ids[i] = this.packId(project.getInternalId(), project.getVersion());
            } else if (userObject instanceof Organization) {
                ids[i] = this.packId(((Organization) userObject).getInternalId(), 1);
            } else if (userObject instanceof JobClassification) {
                ids[i] = this.packId(((JobClassification) userObject).getInternalId(), 2);
            } else if (userObject instanceof Skill) {
                ids[i] = this.packId(((Skill) userObject).getInternalId(), 3);
            } else if (userObject instanceof Resource) {
                Resource resource = (Resource) userObject;
                ids[i] = this.packId(resource.getInternalID(), resource.getVersion());
            } else if (userObject instanceof BasicUser) {
                BasicUser user = (BasicUser) userObject;
                ids[i] = this.packId(user.getInternalID(), user.getVersion());
            } else {
                if (userObject instanceof MasterReport.ReportFavorite) {
                    return null;
                }
                return null;
            }
        }

        return ids;
    }

    // Combines an internal id with a small type/version tag in the low 4 bits.
    public long packId(long id, int version) {
        // Example: id 42 with version 1 gives 42 * 16 + 1 = 673, and matchesId reads 42 and 1
        // back; the tag reads back unchanged only while it fits in 4 bits.
        return id << 4 | (long) version;
    }

    @Override
    public boolean canClose() {
        // Closing is allowed exactly when isDirty lets the panel be left, including its save
        // prompt.
        return this.isDirty();
    }

    /**
     * Refills the Planner Projects node with the sandbox objects of type 164033 that are in the
     * portfolio, each as a task node; the node and the portfolio's child list are rebuilt
     * together. Without the portfolio nothing is built. changed is cleared in either case.
     */
    public void refreshProjectNodes() {
        if (this.portfolio != null) {
            this.portfolio.children.clear();
            this.portfolioNode2.removeAllChildren();
            Iterator projectCursor = this.sandbox.iterateObjects(164033L);

            while (projectCursor.hasNext()) {
                Project project = (Project) projectCursor.next();
                if (this.sandbox.isInPortfolio((BasicProjectInfoProvider) project)) {
                    this.portfolioNode2.add(buildProjectTaskNode(project));
                    this.portfolio.children.add(project);
                }
            }
        }

        this.changed = false;
    }

    /**
     * Objects that favorites resolve against: the Planner Projects portfolio, the My Projects
     * portfolio and selectedNode's object, each only when present.
     */
    public LinkedNodeList getSelectedObjects() {
        LinkedNodeList nodeList = new LinkedNodeList<>(this.sandbox.nodeListOwner);
        if (this.portfolio != null) {
            nodeList.append(this.portfolio);
        }

        if (this.lastNode != null) {
            nodeList.append(this.lastNode.getUserObject());
        }

        if (this.selectedNode != null) {
            nodeList.append(this.selectedNode.getUserObject());
        }

        return nodeList;
    }

    @Override
    public long getFlags() {
        // Also compared with sandbox.activeModuleFlags in onMessage to tell whether this tab is
        // the active module.
        return 128L;
    }

    /** The Reports tab's flag. */
    @Override
    public long getTabId() {
        return getFlags();
    }

    /**
     * Brings the panel up to date: installs its menu bar when a system bar is used, flushes after
     * a drag, reads workspace permissions, registers the iterator with the sandbox and starts
     * action listening. With needsReload set, reports and trees are reloaded, the first time from
     * option defaults or the home page, later by reapplying a capture of the current view.
     * Otherwise changed projects mark the report for regeneration.
     */
    @Override
    public void saveState() {
        if (Util.usesSystemMenuBar()) {
            Util.installMenuBar(this.menuBar);
        }

        if (this.dragging) {
            this.dragging = false;
            this.sandbox.flush();
        }

        cachedSelection = null;
        Workspace workspace = this.getWorkspace();
        if (workspace != null) {
            // 'DynamicReportRoot!' and 'StaticReportRoot!' allow the roots; design and static
            // reports stay available unless the '-' forms of those keys are allowed.
            this.dynamicRoot = workspace.isAllowed(0, "DynamicReportRoot!");
            this.staticRoot = workspace.isAllowed(0, "StaticReportRoot!");
            this.allowDesign = this.dynamicRoot || !workspace.isAllowed(0, "-DynamicReportRoot!");
            this.cannedReportsEnabled = this.staticRoot || !workspace.isAllowed(0, "-StaticReportRoot!");
        } else {
            // Without a workspace both roots count as allowed, and allowDesign and
            // cannedReportsEnabled keep their values.
            this.staticRoot = this.dynamicRoot = true;
        }

        if (this.staticReportsMenuItem != null) {
            this.staticReportsMenuItem.setVisible(this.cannedReportsEnabled && this.allowDesign);
        }

        if (this.staticReportsToggle != null) {
            this.staticReportsToggle.setVisible(this.cannedReportsEnabled && this.allowDesign);
        }

        this.sandbox.currentFieldIterator = this.fieldIterator;
        this.actionList.startListening();
        if (this.needsReload) {
            this.reportList.reportsChanged = true;
            // Later reloads keep the user's view: a static report is reloaded; otherwise the
            // pending favorite, or a new capture, is applied with the user data that isDirty
            // collected.
            if (!this.autoLoad) {
                MasterReport.ExtReportFavorite favorite = null;
                CannedReportObject cannedObject = null;
                ArrayList expandedFavoriteNodes = this.expandedPaths(this.favoritesTree);
                ArrayList expandedProjectNodes = this.expandedPaths(this.projectTree);
                if (this.cannedReport == null) {
                    if (this.pendingFavorite != null) {
                        favorite = this.pendingFavorite.copyAsTemplate();
                        this.pendingFavorite = null;
                    } else {
                        favorite = this.createFavorite("tempSave");
                    }

                    favorite.setUserData(this.userData);
                } else {
                    cannedObject = this.cannedReport;
                }

                try {
                    this.savingFavorite = true;
                    this.reloadReports();
                } finally {
                    this.savingFavorite = false;
                }

                if (cannedObject != null) {
                    this.loadCannedReport(cannedObject, true);
                } else if (favorite != null) {
                    LinkedNodeList nList = this.getSelectedObjects();
                    // The favorite resolves against the open projects, and its report is swapped
                    // for the reloaded one with the same id; when none has that id, the default
                    // report is used.
                    favorite.resolveReport(this.fieldIterator, this.sandbox.openProjects, nList);
                    boolean foundReport = false;
                    if (((MasterReport.ReportFavorite) favorite).report != null) {
                        Iterator reportCursor = this.reportList.getReports().iterator();

                        while (reportCursor.hasNext()) {
                            MasterReport report = (MasterReport) reportCursor.next();
                            if (report.getId() == ((MasterReport.ReportFavorite) favorite).report.getId()) {
                                ((MasterReport.ReportFavorite) favorite).report = report;
                                foundReport = true;
                                break;
                            }
                        }
                    }

                    if (!foundReport) {
                        ((MasterReport.ReportFavorite) favorite).report = MasterReport.defaultReport();
                    }

                    this.applyFavorite(favorite);
                } else {
                    this.showReport(MasterReport.defaultReport());
                }

                this.restoreExpandedPaths(expandedFavoriteNodes, this.favoritesTree);
                this.restoreExpandedPaths(expandedProjectNodes, this.projectTree);
            } else {
                // First load: values come from the user options where set (not -1), and a home
                // page favorite overrides them.
                int versionMask = 0;
                int resourceStatus = 0;
                int projectStatus = 0;
                int viewMode = 0;
                if (this.userOptions.resourceTypeMask != -1) {
                    versionMask = this.userOptions.resourceTypeMask;
                }

                if (this.userOptions.projectStatus != -1) {
                    projectStatus = this.userOptions.projectStatus;
                }

                if (this.userOptions.resourceStatus != -1) {
                    resourceStatus = this.userOptions.resourceStatus;
                }

                if (this.userOptions.viewMode != -1) {
                    viewMode = this.userOptions.viewMode;
                }

                if (this.currentFavorite != null) {
                    if (this.currentFavorite.viewMode >= 0) {
                        viewMode = this.currentFavorite.viewMode;
                    }

                    versionMask = this.currentFavorite.versionMask;
                    resourceStatus = this.currentFavorite.resourceStatus;
                    projectStatus = this.currentFavorite.projectStatus;
                }

                // Users limited to static reports always start in static mode, and static mode
                // falls back to the default view when static reports are off.
                if (!this.allowDesign) {
                    viewMode = 2;
                } else if (!this.cannedReportsEnabled && viewMode == 2) {
                    viewMode = 0;
                }

                if (viewMode == 2) {
                    this.showStaticReports();
                    this.staticReportsToggle.setSelected(true);
                    if (this.staticReportsMenuItem != null) {
                        this.staticReportsMenuItem.setSelected(true);
                    }
                } else if (viewMode == 1) {
                    this.tabbedPane.getModel().setSelectedIndex(1);
                }

                this.comboListenersEnabled = false;

                try {
                    // A mask of 0 means nothing chosen and becomes 511, the 'All' entry of
                    // createVersionModel.
                    if (versionMask == 0) {
                        versionMask = 511;
                    }

                    if (projectStatus == -1) {
                        projectStatus = 0;
                    }

                    this.selectVersion(versionMask);
                    this.sortCombo.setSelectedIndex(projectStatus);
                    // The sandbox and iterator get the same values the combos show, set explicitly
                    // here.
                    this.sandbox.setVersionFilter(versionMask, projectStatus);
                    if (resourceStatus < 0) {
                        resourceStatus = 0;
                    }

                    this.formatCombo.setSelectedIndex(resourceStatus);
                    this.fieldIterator.setFilterMode(resourceStatus);
                } finally {
                    this.comboListenersEnabled = true;
                }

                this.userOptions.markChanged();
                this.reloadReports();
                if (this.currentFavorite != null) {
                    this.applyFavorite(this.currentFavorite);
                } else {
                    this.showReport(this.currentReport == null ? MasterReport.defaultReport() : this.currentReport);
                }

                // After this the panel counts as loaded, and isDirty starts prompting.
                this.autoLoad = false;
            }

            this.loading = false;
        } else if (this.allowDesign) {
            // No reload pending: a selected project that changed since buildPortfolioTree cleared
            // the flags requests regeneration, then the flags of all open projects are cleared.
            Iterator projectFieldCursor = this.fieldIterator.projectIterator();

            while (projectFieldCursor.hasNext()) {
                Project project = (Project) projectFieldCursor.next();
                if (project.hasChanges) {
                    this.debugMetrics = true;
                    break;
                }
            }

            if (this.sandbox.openProjects != null) {
                for (BasicProject basicProject : (Set<BasicProject>) this.sandbox.openProjects) {
                    Project resolvedProject = basicProject.getProject(this.sandbox, false);
                    if (resolvedProject != null) {
                        resolvedProject.hasChanges = false;
                    }
                }
            }

            // Projects opened, made or saved in the planner (messages 102-113) may change the
            // listed projects: the project trees are built again, keeping the current report.
            if (this.changed) {
                this.saveFavoriteFromFavoritesTree();
            }
        }

        // After loading, a selected project that needs a refresh also requests regeneration.
        if (this.loading) {
            if (this.portfolio != null && !this.portfolio.children.isEmpty()) {
                ProjectHash.refresh(this.sandbox);
            }

            this.loading = false;
            if (!this.debugMetrics) {
                Iterator projectFieldCursor = this.fieldIterator.projectIterator();

                while (projectFieldCursor.hasNext()) {
                    Project project = (Project) projectFieldCursor.next();
                    if (project.needsRefresh()) {
                        this.debugMetrics = true;
                        break;
                    }
                }
            }
        }

        // A static report is reloaded silently; anything else is regenerated.
        if (this.debugMetrics) {
            if (this.cannedReport != null) {
                this.loadCannedReport(this.cannedReport, true);
            } else {
                this.refreshReport();
            }
        }

        if (this.dirty) {
            this.refreshFavorites();
        }

        // The valid flag is set by messages 34 and 174 that arrived while another module was
        // active.
        if (this.reportList.getValid()) {
            this.reportList.validate(this.sandbox);
        }

        // Favorites are rebuilt here when the user options changed.
        this.commitFavorites();
        // userData is needed only by the reload above; isDirty collects it again next time.
        this.userData = null;
    }

    public void selectVersion(int mask) {
        selectVersionInCombo(this.versionCombo, mask, 0);
    }

    /**
     * Selects the first entry from startIndex whose mask equals mask. Failing that, a combined
     * entry is made whose label lists each plain version that has flags in the mask, joined by
     * commas. Either way the item is set through a briefly editable combo, which lets the combined
     * entry show without being added to the model.
     */
    public static void selectVersionInCombo(JComboBox box, int mask, int startIndex) {
        Project.ProjectVersion version = null;
        ComboBoxModel model = box.getModel();

        for (int index = startIndex; index < model.getSize(); ++index) {
            Project.ProjectVersion candidate = (Project.ProjectVersion) model.getElementAt(index);
            if (candidate.getMask() == mask) {
                box.setSelectedIndex(index);
                version = candidate;
                break;
            }
        }

        if (version == null) {
            // A mask no entry stands for is shown under the names of the versions it holds.
            StringBuilder label = new StringBuilder();
            for (int index = 0; index < model.getSize(); ++index) {
                Project.ProjectVersion v = (Project.ProjectVersion) model.getElementAt(index);
                if (!(v instanceof Project.ProjectVersionMask) && v.hasFlags(mask)) {
                    if (label.length() > 0)
                        label.append(", ");
                    label.append(v);
                }
            }
            version = new Project.ProjectVersionMask(label.toString(), mask);
        }

        box.setEditable(true);
        box.setSelectedItem(version);
        box.setEditable(false);
    }

    public boolean isVersionSelected(int mask) {
        // Compares masks only, so a combined entry made by selectVersionInCombo counts as selected
        // for its mask.
        return ((Project.ProjectVersion) this.versionCombo.getSelectedItem()).getMask() == mask;
    }

    /**
     * Returns true when the panel may be left. Before the first load it always allows. Otherwise
     * it keeps user data for saveState, stops action listening and, with unsaved changes, asks
     * Yes, No or Cancel: answer 2 keeps the panel, 0 saves, and a failed save asks whether to
     * leave anyway. Design or maintenance mode then returns to the default view.
     */
    @Override
    public boolean isDirty() {
        if (this.autoLoad) {
            return true;
        } else {
            this.userData = this.currentReport.collectUserData(this.sandbox, this.currentReport.dataScope);
            this.actionList.stopListening();
            if (this.modified) {
                switch (MessageDialog.askYesNoCancel(this, bundle, "SaveChangesPrompt", "SaveChangesDlgTItle", "dlgReportUnsavedChanges")) {
                    case 1:
                    default:
                        break;
                    case 2:
                        return false;
                    case 0:
                        if (!this.reportList.saveChanges(this.sandbox, true)) {
                            if (MessageDialog.askOkCancel(this, new BundleString(bundle, "Save_not_successful_nLeave"), new BundleString(bundle, "Bad_Save")) == 1) {
                                return false;
                            }
                        }

                        // After a save, even one the user chose to leave despite failing, there is
                        // nothing to reload.
                        this.modified = false;
                        this.busy = false;
                        this.needsReload = false;
                        if (this.maintPanel != null && this.maintPanel.getCategoryFlags().size() > 0) {
                            this.sandbox.getCategoryCache().invalidate(this.sandbox);
                            this.sandbox.saveAll(MasterReport.ReportCategory.class, this.maintPanel.getCategoryFlags());
                            this.maintPanel.getCategoryFlags().clear();
                        }
                }
            } else {
                this.needsReload = false;
            }

            // Leaving from design or maintenance returns to the default view and asks saveState to
            // regenerate the report.
            if (!this.isDefaultMode() && !this.isPreviewMode()) {
                this.designModeToggle.setSelected(false);
                this.maintenanceToggle.setSelected(false);
                if (this.designModeMenuItem != null)
                    this.designModeMenuItem.setSelected(false);
                this.debugMetrics = true;
                this.showCurrentReport();
            }

            // modified is still true here only when the changes were not saved: deleted reports
            // are purged and needsReload set, so reloadReports later loads a clean copy.
            if (this.modified) {
                this.reportList.purgeDeleted();
                this.modified = false;
                this.busy = false;
                this.needsReload = true;
            }

            this.saveButton.getAction().setEnabled(this.modified);
            this.sandbox.currentFieldIterator = null;
            if (this.maintPanel != null) {
                this.maintPanel.getCategoryFlags().clear();
            }

            return true;
        }
    }

    /**
     * Turns sandbox messages into flags that saveState, rebuildTree and refreshProjectTree act on
     * later. The only direct work is validating reports and repainting for 34 and 174 while this
     * tab is active. Messages 17 and 19 while this tab is active enable one resources tree refresh
     * unless the report panel sent them; from another module they mark a reload.
     */
    @Override
    public void onMessage(Object source, int message) {
        switch (message) {
            case 1:
            case 9:
            case 10:
            case 13:
            case 14:
            case 30:
            case 31:
            case 37:
                this.needsReload = true;
                break;
            case 17:
                if (this.sandbox.activeModuleFlags == 128L) {
                    if (!(source instanceof MasterReport.ReportPanel)) {
                        this.enabled = true;
                    }
                } else {
                    this.filtersVisible = true;
                    this.needsReload = true;
                }
                break;
            case 19:
                if (this.sandbox.activeModuleFlags == 128L) {
                    if (!(source instanceof MasterReport.ReportPanel)) {
                        this.enabled = true;
                    }
                } else {
                    this.expanded = true;
                    this.needsReload = true;
                }
                break;
            case 34:
            case 174:
                if (this.sandbox.activeModuleFlags == 128L) {
                    this.reportList.validate(this.sandbox);
                    this.repaint();
                } else {
                    this.reportList.setValid(true);
                }
                break;
            case 36:
                this.filtersVisible = false;
                this.expanded = false;
                this.needsReload = true;
                break;
            case 38:
                this.dragging = true;
                break;
            case 101:
            case 103:
            case 158:
                this.loading = true;
                break;
            case 102:
            case 104:
            case 113:
                this.loading = true;
                this.changed = true;
        }

    }

    /**
     * Rebuilds both favorites lists from the user options, keeping only favorites whose report
     * resolves, tested with a throwaway iterator so the real one is untouched. currentFavorite
     * becomes the home page, or null when it did not resolve. Empty lists get the No_Favorites
     * node. dirty is cleared.
     */
    private void refreshFavorites() {
        favoritesRootNode.removeAllChildren();
        favoritesRootNodeAlt.removeAllChildren();
        Iterator it = userOptions.favoritesIterator();

        LinkedNodeList sel = getSelectedObjects();
        currentFavorite = userOptions.getHomePage();
        FieldIteratorProvider fip = new FieldIteratorProvider(fieldIterator.getSandbox());

        while (it.hasNext()) {
            MasterReport.ExtReportFavorite fav = (MasterReport.ExtReportFavorite) it.next();

            if (fav.resolveReport(fip, new HashSet(), sel)) {
                favoritesRootNode.add(new DefaultMutableTreeNode(fav));
                favoritesRootNodeAlt.add(new DefaultMutableTreeNode(fav));
            } else {
                MasterReport.log.debug("Favorite " + fav.getTitleText() + " did not resolve");
                if (currentFavorite == fav) {
                    currentFavorite = null;
                }
            }
        }

        if (favoritesRootNode.getChildCount() == 0) {
            favoritesRootNode.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
            favoritesRootNodeAlt.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
        }

        ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(favoritesRootNode);
        ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(favoritesRootNodeAlt);

        dirty = false;
    }

    public void copyToClipboard(String plainText) {
        StringSelection stringSelection = new StringSelection(plainText);
        getToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
    }

    // Delete removes the selected favorites after confirmation; in debug mode Ctrl+Q copies the
    // report title and the selected tree paths to the clipboard.
    public void handleKeyPress(KeyEvent e) {
        JTree tree = (JTree) e.getSource();
        switch (e.getKeyCode()) {
        case KeyEvent.VK_DELETE:
            TreePath[] treePaths = tree.getSelectionPaths();
            if (treePaths != null) {
                // Each selected favorite is confirmed on its own; on Yes it is removed from the
                // user options and both lists are rebuilt from the remaining valid favorites.
                for (int n = 0; n < treePaths.length; n++) {
                    Object component = treePaths[n].getLastPathComponent();
                    if (component instanceof DefaultMutableTreeNode) {
                        component = ((DefaultMutableTreeNode) component).getUserObject();
                    }
                    if (!(component instanceof MasterReport.ReportFavorite)) {
                        continue;
                    }
                    MasterReport.ReportFavorite selFav = (MasterReport.ReportFavorite) component;
                    int answer = MessageDialog
                            .showConfirm(this, MessageFormat.format(bundle.getString("DeleteFavoriteConfirm"),
                                    selFav.toString()), bundle.getString("DeleteFavoriteDlgTitle"));
                    if (answer != JOptionPane.YES_OPTION || selFav == null) {
                        continue;
                    }

                    favoritesRootNode.removeAllChildren();
                    favoritesRootNodeAlt.removeAllChildren();

                    Iterator it = userOptions.favoritesIterator();
                    while (it.hasNext()) {
                        MasterReport.ReportFavorite fav = (MasterReport.ReportFavorite) it.next();
                        if (fav == selFav) {
                            it.remove();
                        } else if (fav.valid) {
                            favoritesRootNode.add(new DefaultMutableTreeNode(fav));
                            favoritesRootNodeAlt.add(new DefaultMutableTreeNode(fav));
                        }
                    }

                    if (favoritesRootNode.getChildCount() == 0) {
                        favoritesRootNode.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
                        favoritesRootNodeAlt.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
                    }
                    ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(favoritesRootNode);
                    ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(favoritesRootNodeAlt);

                }
            }
            break;

        case KeyEvent.VK_Q:
            if (Util.isDebug()) {
                if (e.isControlDown()) {
                    TreePath[] treePathsQ = tree.getSelectionPaths();
                    if (treePathsQ != null) {
                        // The line is the report title, a tab, then the selected paths.
                        StringBuffer line = new StringBuffer(currentReport.getTitleText());
                        line.append("\t");
                        for (int x = 0; x < treePathsQ.length; x++) {
                            if (x != 0) {
                                line.append(";"); // selected paths are separated by a ;
                            }
                            for (int i = 0; i < (treePathsQ[x].getPathCount()); i++) {
                                if (i != 0) {
                                    line.append("/");
                                }

                                Object obj = (treePathsQ[x].getPathComponent(i));
                                if (obj != null && obj.toString() != null) {
                                    line.append((obj).toString());
                                }
                            }
                        }
                        line.append("\n");
                        copyToClipboard(line.toString());
                    }
                }

            }
            break;
        default:

        }
    }

    /**
     * Loads all static report configurations once and caches them statically until saveState
     * clears the cache.
     */
    public static ArrayList getCannedReports() {
        if (cachedSelection == null) {
            cachedSelection = CannedReportObject.loadAllConfigs(Util.getSandbox());
        }
        return cachedSelection;
    }

    /**
     * When the user options changed since the last commit, their version mask is put back in the
     * combo if set and different, favorites are rebuilt and the options marked unchanged.
     */
    public void commitFavorites() {
        if (userOptions.hasChanged()) {
            if (userOptions.resourceTypeMask != -1 && !isVersionSelected(userOptions.resourceTypeMask)) {
                selectVersion(userOptions.resourceTypeMask);
            }
            refreshFavorites();

            userOptions.markUnchanged();
        }
    }

    /**
     * Undo target by mode: the current report in mode 1, the report list in mode 2, none
     * otherwise; the undo and redo actions read it on every use.
     */
    public ExtUndoManager getUndoManager() {
        if (isReportMode()) {
            return currentReport != null ? currentReport.getUndoManager() : null;
        }
        if (isReportSetMode()) {
            return reportList.getUndoManager();
        }
        return null;
    }

    public void refreshView() {
        if (isReportSetMode()) {
            maintPanel.refreshView();
        }
        repaint();
    }

    /**
     * Mode tests: 0 default view, 1 design (isReportMode), 2 maintenance (isReportSetMode), 3
     * static reports (isPreviewMode).
     */
    public boolean isDefaultMode() {
        return mode == 0;
    }

    public boolean isReportMode() {
        return mode == 1;
    }

    public boolean isReportSetMode() {
        return mode == 2;
    }

    public boolean isPreviewMode() {
        return mode == 3;
    }

    /**
     * Applies the given version and sort option to the sandbox and, when auto-refresh is on,
     * refreshes the display.
     */
    public void applyVersion(int version, int sortOption) {
        // short-circuit reset if we're already applied
        if (version == sandbox.getVersion() && sortOption == sandbox.getSortOption()) {
            return;
        }

        // The sandbox gets both values in one call; with autoRefresh on, the projects tree is then
        // rebuilt around the current view.
        sandbox.setVersion(version, sortOption);

        if (autoRefresh) {
            saveFavoriteFromFavoritesTree();
        }
    }

    /**
     * Shared by the version and sort combos: applies the selected mask and the sort index, then
     * shows the version's name as tooltip.
     */
    public void onVersionSelected(ActionEvent ev) {
        applyVersion(((Project.ProjectVersion) versionCombo.getSelectedItem()).getMask(), // the current version selection
                sortCombo.getSelectedIndex());
        versionCombo.setToolTipText(versionCombo.getSelectedItem().toString());
    }

    @Override
    public Component getActivePanel() {
        return reportPanel;
    }

    /**
     * Can the current report be image converted?
     */
    @Override
    public boolean isImageable() {
        // A graph or bubble generator returns true at once; otherwise Gantt or network content
        // also counts.
        boolean hasGantt = false;
        for (Iterator i = currentReport.iterateGenerators(sandbox); i.hasNext();) {
            Object o = i.next();
            if (o instanceof ReportGraph || o instanceof ReportBubble2D) {
                return true;
            }
            if (o instanceof ReportGantt || o instanceof ReportNetwork) {
                hasGantt = true;
            }
        }
        return hasGantt;
    }

    @Override
    public FieldDataProvider getFieldData(int sourceId) {
        return fieldIterator.getCurrent(sourceId);
    }

    @Override
    public PagePrinter.PageSetupOwner getPageSetupOwner() {
        return currentReport != null ? currentReport : null;
    }

    @Override
    public String getData(int sourceId, String fieldName) {
        // Always a single space, whatever the source or field.
        return " ";
    }

    /**
     * Print pages. The generators are ordered by ascending scale with an insertion that keeps
     * equal scales in report order, a new one going before the first larger scale. Each then adds
     * its pages for the page setup. Example: scales 2, 1, 2 give the order 1, 2, 2.
     */
    @Override
    public PrintPageIterator[] createIterators(PageSetupPreference ps) {
        LinkedList orderedList = new LinkedList();
        Iterator gen = currentReport.iterateGenerators(sandbox);
        while (gen.hasNext()) {
            MasterReport.ReportGenerator temp = (MasterReport.ReportGenerator) gen.next();
            for (ListIterator li = orderedList.listIterator(); li.hasNext();) {
                if (((MasterReport.ReportGenerator) li.next()).getScale() > temp.getScale()) {
                    // previous() steps back over the larger element, so add() inserts in front of
                    // it.
                    li.previous();
                    li.add(temp);
                    temp = null; // ensure it won't be added again.
                    break;
                }
            }

            if (temp != null) {
                orderedList.addLast(temp);
            }
        }

        LinkedList pages = new LinkedList();
        for (Iterator iterator = orderedList.iterator(); iterator.hasNext();) {
            MasterReport.ReportGenerator rp = (MasterReport.ReportGenerator) iterator.next();

            rp.applyPageSetup(pages, ps);
        }

        PrintPageIterator[] tmp = new PrintPageIterator[pages.size()];
        pages.toArray(tmp);
        return tmp;
    }

    @Override
    public String getKey() {
        return Rights.reportsLabel;
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    /**
     * Prints the current report to a PDF in the temp directory, named after the report title,
     * opens the email dialog with the file attached, and sends it with the user's options merged
     * with the sandbox's overrides. Cancelled or failed printing ends quietly, and the file is
     * deleted in finally.
     */
    public void emailPdfReport(ActionEvent ev) {
        File tmpFile = null;
        String preference = null;
        String notations = null;
        String report = "";
        try {
            CursorMgr.pushWaitCursor();

            String tempDir = System.getProperty("java.io.tmpdir");

            // A separator is added when java.io.tmpdir lacks a trailing one, which varies by
            // platform.
            if (!tempDir.endsWith(System.getProperty("file.separator"))) {
                tempDir += System.getProperty("file.separator");
            }

            StringBuffer filename = new StringBuffer(tempDir);

            filename.append(Util.toFileName(currentReport.getTitleText())).append(".pdf");
            tmpFile = new File(filename.toString());
            // An old file of the same name is deleted first so printing starts from an empty file.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }

            HEPPrinterJob pj = new HEPPrinterJob(tmpFile);

            PagePrinter.printToJob(this, pj);

            if (pj.isCancelled() || pj.isFailure()) {
                return;
            }

            EmailItem item = new EmailItem(-1);
            EmailItemDialog dialog1 = new EmailItemDialog(-1, item, false, true);
            dialog1.insertFile(tmpFile);
            dialog1.show();
            // The mail goes out only when the dialog is confirmed with result 1.
            if (dialog1.getFieldData() == 1) {
                EmailNamedItem nItem = dialog1.getItem();
                String mailError = MailClientProcessor.sendHtmlEmail(Client.getInstance().getPerson()
                        .getUserOptions().merge(sandbox.getOptions().overrideUserOptions()), nItem, null);
                // an empty mailError means the mail was sent; only an error text is reported
                if (mailError != null && mailError.length() > 0) {
                    StringBuffer buf = new StringBuffer(bundle.getString("Email_pdf_report_failed"));
                    MessageDialog.showMessage(buf.append(mailError).toString(), JOptionPane.ERROR_MESSAGE);

                }
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {

            tmpFile.delete();

            CursorMgr.popCursor();
        }
    }

    /**
     * Shows the save dialog. If the user selects a target file choice other than report (e.g. config file)
     * then the alternate handling is invoked.
     */
    public void saveReport(ActionEvent ev) {
        try {
            CursorMgr.pushWaitCursor();

            // Stops cell editing so pending edits are in the report before it is written.
            sandbox.getEditor().stopEditing();

            ExtJFileChooser fc = ExtJFileChooser.createConfirming("XML");
            fc.addChoosableFileFilter(reportFileFilter);
            fc.addChoosableFileFilter(configFileFilter);
            fc.setAcceptAllFileFilterUsed(false);
            fc.setFileFilter(defaultOpenFilter);
            fc.setDialogTitle(bundle.getString("SaveReportDlgTitle"));

            // The proposed file name follows the last chosen filter: the report title with .rpt,
            // or reportExport.cfg.
            if (defaultOpenFilter == reportFileFilter) {
                fc.setSelectedFile(new File(currentReport.getTitleText() + ".rpt"));
            } else {
                fc.setSelectedFile(new File("reportExport.cfg"));
            }

            // Show the file save dialog
            int yn = fc.showSaveDialog(Client.getFrame());

            if (yn == JFileChooser.APPROVE_OPTION) {
                String fn = fc.getSelectedFile().getPath();

                // The chosen filter becomes the default for the next save.
                defaultOpenFilter = fc.getFileFilter();

                if (defaultOpenFilter == configFileFilter) {
                    if (!ExtFile.hasExtension(fn, ".cfg")) {
                        fn = fn + ".cfg";
                    }

                    ConfigItems items = new ConfigItems();

                    ScrollableTreeDialog dlg = new ScrollableTreeDialog(Client.getFrame(), bundle, "Configuration_Items",
                            items.getTree());

                    dlg.setHelpPage("dlgConfigurationItems");
                    dlg.show();
                    // The configuration is saved only when the item dialog is confirmed with
                    // result 1.
                    if (dlg.getFieldData() == 1) {
                        items.saveIfAllowed(fn);
                    }

                } else if (defaultOpenFilter == reportFileFilter) {
                    // ask before saving a report that contains data from other projects
                    Collection reportProjects = new HashSet();
                    currentReport.collectProjects(sandbox, reportProjects);
                    // The question lists each project on its own line; anything but OK stops the
                    // save.
                    if (reportProjects.size() != 0) {
                        StringBuffer msgstr = new StringBuffer(bundle.getString("This_report_has_the_following"));
                        Iterator itrProject = reportProjects.iterator();
                        while (itrProject.hasNext()) {
                            Object aProject = itrProject.next();
                            msgstr.append(aProject.toString());
                            if (itrProject.hasNext()) {
                                msgstr.append("\n ");
                            }
                        }

                        int retVal = MessageDialog.showQuestion(Util.getActiveWindow(), msgstr.toString());
                        if (retVal != JOptionPane.OK_OPTION) {
                            return;
                        }
                    }
                    // Id -1 is the None report, which can't be saved to a file.
                    if (currentReport.getId() != -1) {
                        File out = fc.getSelectedFile();

                        try {
                            // The report writes itself through writeExternal; the file stream is
                            // closed in finally even when writing fails.
                            FileOutputStream fos = new FileOutputStream(out);
                            try {
                                ObjectOutputStream oos = new ObjectOutputStream(fos);
                                currentReport.writeExternal(oos);
                                oos.flush();
                            } finally {
                                fos.close();
                            }
                        } catch (IOException e) {
                            MessageDialog.showMessage(e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
                            log.debug(e.getStackTrace().toString());
                        }
                    } else {
                        MessageDialog.showNotice(bundle, "The_None_report_cannot_be");
                    }
                }
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {

            CursorMgr.popCursor();
        }
    }

    /**
     * User wants to open a report.
     */
    public void openReport(ActionEvent ev) {
        try {
            CursorMgr.pushWaitCursor();

            ExtJFileChooser fc = ExtJFileChooser.create("XML");
            fc.addChoosableFileFilter(reportFileFilter);
            fc.addChoosableFileFilter(configFileFilter);
            fc.addChoosableFileFilter(reportSetFileFilter);
            fc.setFileFilter(fileFilter);
            fc.setDialogTitle(bundle.getString("ReportFileOpenDlgTitle"));
            // Several files can be opened at once, and each one is handled by its extension.
            fc.setMultiSelectionEnabled(true);
            // Show the file open dialog
            int yn = fc.showOpenDialog(Client.getFrame());
            if (yn == JFileChooser.APPROVE_OPTION) {
                MasterReport lastLoadedReport = null;
                File[] files = fc.getSelectedFiles();
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    String fn = f.getPath();
                    if (ExtFile.hasExtension(fn, ".cfg")) {// loading configuration
                        ConfigItems items = new ConfigItems(fn);
                        items.showLoadWarnings();
                        // Any load problem stops the whole open (isLoaded() answers true when the
                        // load failed); files after this one in the selection are not processed.
                        if (items.isLoaded()) {
                            items.showLoadError();
                            return;
                        }
                        ConfigImportDialog dialog = new ConfigImportDialog(Client.getFrame(), bundle, "Configuration_Items",
                                items.getTree());
                        dialog.setHelpPage("dlgConfigurationItems");
                        dialog.show();

                        if (dialog.getResult() == 1) {
                            // After a configuration import the view is kept: user data and
                            // expansion are saved and a favorite template captured, client data
                            // refreshed, reports reloaded, and the template applied again.
                            userData = currentReport.collectUserData(sandbox, currentReport.saved);
                            items.runImport(dialog.options);

                            ArrayList treePaths = expandedPaths(favoritesTree);
                            ArrayList treePathsAlt = expandedPaths(projectTree);
                            MasterReport.ExtReportFavorite tempTemplate;
                            if (pendingFavorite != null) {
                                tempTemplate = pendingFavorite.copyAsTemplate();
                                pendingFavorite = null;
                            } else {
                                tempTemplate = createFavorite("tempSave");
                            }

                            tempTemplate.setUserData(userData);

                            Client.refreshAll();
                            reportList.reportsChanged = true;
                            modified = true;

                            reloadReports();

                            // apply the template with the saved user data
                            applyFavorite(tempTemplate);

                            restoreExpandedPaths(treePaths, favoritesTree);
                            restoreExpandedPaths(treePathsAlt, projectTree);

                            saveButton.getAction().setEnabled(modified);
                        }
                    } else if (ExtFile.hasExtension(fn, ".rpt")) {
                        MasterReport newReport = loadReport(f);
                        if (newReport != null) {
                            lastLoadedReport = newReport;
                        }
                    } else if (ExtFile.hasExtension(fn, ".rst")) {
                        importConfiguration(f);
                    } else {
                        MessageDialog.showNotice(bundle, "You_can_only_open_files_with");
                    }
                }
                // The list is validated once, after all files.
                reportList.validate(sandbox);
                if (lastLoadedReport != null) {
                    onReportChanged(lastLoadedReport);
                    reportCombo.setSelectedItem(lastLoadedReport);
                    currentReport = lastLoadedReport;
                }
            }

            // The filter is remembered even when the dialog was cancelled, as long as it is an
            // ExtFileFilter.
            FileFilter ff = fc.getFileFilter();
            if (ff instanceof ExtFileFilter) {
                fileFilter = ff;
            }
        } catch (Throwable e) {
            ErrorProcessing.report(e);
        } finally {
            CursorMgr.popCursor();
        }
    }

	/**
	 * Reads a report through readExternal; an unreadable file shows an error and gives null. When
	 * reportList.addReport returns non-null, the combo entry with the same id is removed, the new
	 * report added and selected, Save enabled, and the report returned; otherwise null.
	 */
	public MasterReport loadReport(File file) {
		MasterReport rpt = new MasterReport();
		FileInputStream inputFile = null;
		
		try {
			inputFile = new FileInputStream(file);
			rpt.readExternal(new ExtObjectInputStream(inputFile));
		}
		catch (Throwable t) {
			ErrorProcessing.showError(t, "Report file cannot be opened or has an incorrect format.");
			return null;
		}
		finally {
			if (inputFile != null)
				try {inputFile.close();} catch (IOException e) {}
		}
		
		MasterReport oldReport = reportList.addReport(this, sandbox, rpt);
		
		if (oldReport != null)
		{
			modified = true;
			saveButton.getAction().setEnabled(modified);
			
			// drop the combo entry that the loaded report replaces
			for (int i = 0; i < reportCombo.getItemCount(); ++i)
				if (((MasterReport)reportCombo.getItemAt(i)).sameIdAs(rpt))
				{
					reportCombo.removeItemAt(i);
					break;
				}

			addReport(rpt);
			
			return rpt;
		}
		
		return null;
	}
	
	
	
	/**
	 * Reads a report set file: the first object is read and skipped, the second is the
	 * LinkedNodeList of configuration items offered in the import dialog. On OK the user chooses
	 * to remove all current reports first (Yes), keep them (No) or stop (Cancel). Unless
	 * cancelled, the items are imported and the list revalidated.
	 */
	public void importConfiguration(File file)
	{
		FileInputStream inputFile = null;
		try {
			inputFile = new FileInputStream(file);
			ObjectInputStream in = new ExtObjectInputStream(inputFile);
			in.readObject(); 
			LinkedNodeList list = (LinkedNodeList)in.readObject();
			ConfigItems configItems = new ConfigItems(list);
						
			ConfigImportDialog dialog = new ConfigImportDialog(Client.getMainFrame(), bundle, "Configuration_Items", configItems.getTree());
			dialog.setHelpPage("dlgConfigurationItems");
			dialog.show();
						
			if (dialog.getResult() == 1)
			{
				modified = true;
				int x = MessageDialog.showYesNoConfirm(
						bundle.getString("Do_you_want_to_remove_all"), 
						bundle.getString("Clear_current_reports"));
				
				if (x == JOptionPane.YES_OPTION) {
					reportList.removeReports(sandbox);
				}
				
				if (x != JOptionPane.CANCEL_OPTION) {
					configItems.runImport(dialog.options);
					reportList.validate(sandbox);
					rebuildCategoryCombo();
					saveButton.getAction().setEnabled(modified);
				}
			}
		}
		catch (Throwable t) {
			ErrorProcessing.report(t);
		}
		finally {
			if (inputFile != null)
				try {inputFile.close();} catch (IOException e) {}
		}
	}
	
	@Override
	public void update(Observable obs, Object obj) {
		// Observer of the user's report options: any change marks the favorites for a rebuild in
		// the next saveState.
		dirty = true;
	}
	
	/**
	 * Resource status combo handler; the combo index is the iterator's filter mode, and an
	 * accepted change rebuilds the resources tree when autoRefresh is on.
	 */
	public void onPageSelectionChanged(ActionEvent e) {
		int fModeCode = formatCombo.getSelectedIndex();
		
		if (fieldIterator.getFilterMode() != fModeCode) {
			// revert the combo when the provider rejects the new index
			if (!fieldIterator.setFilterMode(fModeCode)) {
				formatCombo.setSelectedIndex(fieldIterator.getFilterMode());
			}
			else if (autoRefresh) saveFavoriteFromProjectTree();
		}
	}
	
	// accessors used by the nested and helper classes
	public static Sandbox getSandbox(ReportDisplayPanel x) {return x.sandbox;}
	/**
	 * getFavoriteCombo returns categoryCombo and getModeCombo returns versionCombo; the portfolio
	 * tooltip uses getModeCombo for the version name.
	 */
	public static PopupMenuComboBox getFavoriteCombo(ReportDisplayPanel x) {return x.categoryCombo;}
	public static ExtJComboBox getModeCombo(ReportDisplayPanel x) {return x.versionCombo;}
	public static ExtJComboBox getSortCombo(ReportDisplayPanel x) {return x.sortCombo;}
	public static ReportsUserOptions getUserOptions2(ReportDisplayPanel x) {return x.userOptions;}
	public static FilterControl getLeftFilter(ReportDisplayPanel x) {return x.projectFilter;}
	public static FilterControl getRightFilter(ReportDisplayPanel x) {return x.filterControl;}
	public static boolean isEditAllowed(ReportDisplayPanel x) {return x.editAllowed;}
	public static ArrayList getSelectedItems(ReportDisplayPanel x) {return x.listSelectedItems();}
	public static boolean isAutoRefresh(ReportDisplayPanel x) {return x.autoRefresh;}
	/**
	 * Sets modified2 and returns the value passed in.
	 */
	public static boolean setUpdating(ReportDisplayPanel x, boolean q) {
		x.modified2 = q;
		return q;
	}
	/**
	 * isLoading and setLoading read and write needsReload.
	 */
	public static boolean isLoading(ReportDisplayPanel x) {return x.needsReload;}
	public static boolean setLoading(ReportDisplayPanel x, boolean c) {
		x.needsReload = c;
		return c;
	}
	public static MasterReport getCurrentReport(ReportDisplayPanel x) {return x.currentReport;}
	public static boolean isPreviewEnabled(ReportDisplayPanel x) {return x.previewEnabled;}
	public static PopupMenuComboBox getReportCombo(ReportDisplayPanel x) {return x.reportCombo;}
	public static ReportDesignPanel getDesignPanel(ReportDisplayPanel x) {return x.designPanel;}
	public static PopupMenuComboBox getCategoryCombo(ReportDisplayPanel x) {return x.categoryCombo;}
	public static ExtJToggleButton getFilterFieldsToggle(ReportDisplayPanel x) {return x.filterFieldsToggle;}
	public static ExtJCheckBoxMenuItem getFilterFieldsMenuItem(ReportDisplayPanel x) {return x.filterFieldsMenuItem;}
	public static ExtJToggleButton getMetricsToggle(ReportDisplayPanel x) {return x.metricsToggle;}
	public static ExtJToggleButton getReorderToggle(ReportDisplayPanel x) {return x.reorderToggle;}
	public static ExtJCheckBoxMenuItem getReorderMenuItem(ReportDisplayPanel x) {return x.reorderMenuItem;}
	/**
	 * getTreeToggle, getPageToggle and getGridToggle return the filter fields, reorder and metrics
	 * toggles, and getShowTitlesItem the filter fields menu item.
	 */
	public static ExtJToggleButton getTreeToggle(ReportDisplayPanel x) {return x.filterFieldsToggle;}
	public static ExtJToggleButton getPageToggle(ReportDisplayPanel x) {return x.reorderToggle;}
	public static ExtJToggleButton getGridToggle(ReportDisplayPanel x) {return x.metricsToggle;}
	public static ExtJCheckBoxMenuItem getShowTitlesItem(ReportDisplayPanel x) {return x.filterFieldsMenuItem;}
	public static ExtJCheckBoxMenuItem getShowHiddenItem(ReportDisplayPanel x) {return x.designCheckItem;}
	public static ExtJTabbedPane getTabbedPane(ReportDisplayPanel x) {return x.tabbedPane;}
	public static JPopupMenu getPopupMenu(ReportDisplayPanel x) {return x.popupMenu;}

	
	// Tree whose selection changes also cover descendant category nodes
	class HierarchicalAppendingTree extends ExtJTree {
		public HierarchicalAppendingTree()
		{
			super(true);
		}

		/**
		 * Scratch list of descendant category paths gathered for one call; every method leaves it
		 * empty when it returns.
		 */
		private LinkedNodeList pendingPaths = new LinkedNodeList();
		
		/**
		 * Deselecting a category also deselects its descendant categories, in one call on the
		 * selection model with the given path first.
		 */
		@Override
		public void removeSelectionPath(TreePath path) {
			addDescendantPaths(path);
			
			if (pendingPaths.isEmpty()) 	
				getSelectionModel().removeSelectionPath(path);
			else {
				pendingPaths.addFirst2(path);
				TreePath[] paths = new TreePath[pendingPaths.size()];
				paths = (TreePath[])pendingPaths.toArray(paths);
				getSelectionModel().removeSelectionPaths(paths);
				pendingPaths.clear();
			}
		}

		/**
		 * Same for several paths: the given paths come first, in their order, then the
		 * descendants.
		 */
		@Override
		public void removeSelectionPaths(TreePath[] paths) {
			addAllDescendantPaths(paths);
			
			if (pendingPaths.isEmpty())
				getSelectionModel().removeSelectionPaths(paths); 
			else {
				for (int i = paths.length - 1; i >= 0; --i)
					pendingPaths.addFirst2(paths[i]);
				TreePath[] rpaths = new TreePath[pendingPaths.size()];
				rpaths = (TreePath[])pendingPaths.toArray(rpaths);
				getSelectionModel().removeSelectionPaths(rpaths);
				pendingPaths.clear();
			}
		}

		@Override
		public void addSelectionPath(TreePath path) {
			// Single paths go through addSelectionPaths to get the same descendant handling.
			addSelectionPaths(new TreePath[]{path});
		}
		
		private void addPaths(TreePath[] paths) {
			getSelectionModel().addSelectionPaths(paths); 
		}

		private void setPaths(TreePath[] paths) {
			getSelectionModel().setSelectionPaths(paths); 
		}
		
		@Override
		public void addSelectionPaths(TreePath[] paths) {
			addPaths(filterDuplicatePaths(paths));
		}
		
		// adds descendant category paths, skipping nodes whose item is already present
		private TreePath[] filterDuplicatePaths(TreePath[] paths)
		{
			// Duplicates are judged by category object, not by path, so a category reached along
			// two paths is selected once.
			addAllDescendantPaths(paths);
			
			if (!pendingPaths.isEmpty()) {

				Set existing = null;
				Iterator i = pendingPaths.iterator();
				
				while (i.hasNext()) {
					TreePath path = (TreePath)i.next();
					Object lpc = path.getLastPathComponent();
					if (lpc instanceof HCTreeNode) {
						if (existing == null)
							existing = collectNodeKeys(paths);
						Object userObject = ((HCTreeNode)lpc).getUserObject2();
						if (existing.contains(userObject))
							i.remove();
						else
							existing.add(userObject);
					}
				}
				
				if (!pendingPaths.isEmpty()) 
				{
					// The given paths come first, in their order, followed by the kept
					// descendants.
					for (int j = paths.length - 1; j >= 0; --j)
						pendingPaths.addFirst2(paths[j]);
					TreePath[] rpaths = new TreePath[pendingPaths.size()];
					paths = (TreePath[])pendingPaths.toArray(rpaths);
					pendingPaths.clear();
				}
			}
			
			return paths;
		}		
		
		/**
		 * Category objects at the ends of the given paths, used to skip descendants already
		 * selected.
		 */
		public Set collectNodeKeys(TreePath[] paths) {
			Set existing = new HashSet();
			
			for (int i = 0; i < paths.length; ++i) {
				Object lpc = paths[i].getLastPathComponent();
				if (lpc instanceof HCTreeNode) 
					existing.add(((HCTreeNode)lpc).getUserObject2());
			}
			
			return existing;
		}
		
		@Override
		public void setSelectionPath(TreePath path) {
			setSelectionPaths(new TreePath[]{path});
		}
		
		@Override
		public void setSelectionPaths(TreePath[] paths) {
			setPaths(filterDuplicatePaths(paths));
		}
		
		@Override
		public void setSelectionInterval(int index0, int index1) {
			// Row intervals are turned into paths so they get the same descendant handling.
			setSelectionPaths(getPathBetweenRows(index0, index1));
		}
		
		@Override
		public void addSelectionInterval(int index0, int index1) {
			addSelectionPaths(getPathBetweenRows(index0, index1));
		}
		
		@Override
		public void removeSelectionInterval(int index0, int index1) {
			removeSelectionPaths(getPathBetweenRows(index0, index1));
		}
		
		private void addAllDescendantPaths(TreePath[] paths)
		{
			for (int i = 0; i < paths.length; ++i)
				addDescendantPaths(paths[i]);
		}

		/**
		 * Recursively collects, depth first, the paths of child HCTreeNodes whose object is a
		 * category, while previewEnabled is true; other children and their subtrees are skipped.
		 */
		private void addDescendantPaths(TreePath path)
		{
			if (isPreviewEnabled(ReportDisplayPanel.this))
				if (path.getLastPathComponent() instanceof HCTreeNode)
				{
					Enumeration children = ((HCTreeNode)path.getLastPathComponent()).children();
					while (children.hasMoreElements())
					{
						TreeNode child = (TreeNode)children.nextElement();
						if (child instanceof HCTreeNode)
							if (((HCTreeNode)child).getUserObject2() instanceof BasicHierarchicalCategory)
							{
								TreePath childPath = path.pathByAddingChild(child);
								pendingPaths.addLast2(childPath);
								addDescendantPaths(childPath);
							}
					}
				}
		}
	}
	
	/**
	 * Redo for the toolbar and the Edit menu: its enabled state, menu text and tooltip follow
	 * getUndoManager for the current mode.
	 */
	class RedoAction extends ExtAction {

		public RedoAction() {
			super(bundle, "_Redo_ctrlY", "Redo_last_operation", ImageUtil.getIcon("redo.png"), null);
			setResourceKey("Redo");
			setPrimaryText("tbactionRedo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canRedoMore() : false);
			action.setMenuText((undoManager != null) ? undoManager.getRedoPresentationName() : bundle.getString("_Redo"));
			action.setShortDescription((undoManager != null) ? undoManager.getRedoPresentationName() : "");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			if (undoManager != null) {
				undoManager.redo();
				refreshView();
			}
		}

	}

	/**
	 * Drop-down beside Redo that lists redo steps; only one list popup is open at a time.
	 */
	class RedoActionList extends ExtAction {

		public RedoActionList() {
			super(bundle, "Redo1", "Show_redo_list", ImageUtil.getIcon("droparrow.png"), null);
			setResourceKey("RedoList");
			setPrimaryText("tbactionRedo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canRedoMore() : false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			
			if (undoManager != null && !UndoList.isPopupOpen()) {
				UndoList undoList = new UndoList(undoManager, e, false);
				
				if (undoList.isDisplayable())
					undoList.showFor(ReportDisplayPanel.this);
			}
		}

	}
	
	/**
	 * Undo for the toolbar and the Edit menu: its enabled state, menu text and tooltip follow
	 * getUndoManager for the current mode.
	 */
	class UndoAction extends ExtAction {

		public UndoAction() {
			super(bundle, "_Undo_ctrlZ", "Undo_last_operation", ImageUtil.getIcon("undo.png"), null);
			setResourceKey("Undo"); 
			setPrimaryText("tbactionUndo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canUndoMore() : false);
			action.setMenuText((undoManager != null) ? undoManager.getUndoPresentationName() : bundle.getString("_Undo"));
			action.setShortDescription((undoManager != null) ? undoManager.getUndoPresentationName() : "");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			if (undoManager != null) {
				undoManager.undo();
				refreshView();
			}
		}

	}

	/**
	 * Drop-down beside Undo that lists undo steps; only one list popup is open at a time.
	 */
	class UndoActionList extends ExtAction {

		public UndoActionList() {
			super(bundle, "Undo1", "Show_undo_list", ImageUtil.getIcon("droparrow.png"), null);
			setResourceKey("UndoList"); 
			setPrimaryText("tbactionUndo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canUndoMore() : false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			
			if (undoManager != null && !UndoList.isPopupOpen()) {
				UndoList undoList = new UndoList(undoManager, e, true);
				
				if (undoList.isDisplayable())
					undoList.showFor(ReportDisplayPanel.this);
			}
		}

	}
	
	class ZoomAction extends ExtAction {

		public ZoomAction() {
			super(bundle, "Zoom");
			setResourceKey("Zoom");
		}

	}
	
	class CopyAction extends ExtAction {

		public CopyAction() {
			super(bundle, "_Copy_ctrlC", "Copy_data_to_the", ImageUtil.getIcon("copy.png"), null);
			setResourceKey("Copy");
		}

	}
	class CutAction extends ExtAction {

		public CutAction() {
			super(bundle, "Cu_t_ctrlX", "Cut_data_to_the", ImageUtil.getIcon("cut.png"), null);
			setResourceKey("Cut");
			setPrimaryText("tbactionCut");
		}

	}
	class PasteAction extends ExtAction {

		public PasteAction() {
			super(bundle, "_Paste_ctrlV", "Paste_data_from_the", ImageUtil.getIcon("paste.png"), null);
			setResourceKey("Paste");
		}

	}
	
	/**
	 * Opens the user options dialog on its favorites page; on OK the report options are marked
	 * changed and committed, so favorites are rebuilt at once.
	 */
	class OptionsAction extends ExtAction {

		public OptionsAction() {
			super(bundle, "Options", "Show_options_dialog", null, null);
			setResourceKey("Options");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			dialog.selectNode(dialog.favoritesNode);
			dialog.restoreWindowState();
			if (dialog.getFieldData()) {
				getUserOptions2(ReportDisplayPanel.this).markChanged();
				commitFavorites();
			}
		}
	}

    /** Saves the current report to a file. */
    public void exportReport(ActionEvent e) {
        saveReport(e);
    }

    /** Loads a report from a file. */
    public void importReport(ActionEvent e) {
        openReport(e);
    }

    public void addFavorite(ActionEvent e) {
        onSaveFavorite(e);
    }

    public void addGanttBlock(ActionEvent e) {
        // The block actions do nothing while there is no design panel.
        if (designPanel != null)
            designPanel.addGanttBlock();
    }

    public void editBlock(ActionEvent e) {
        if (designPanel != null)
            designPanel.editSelectedBlock();
    }

    public void deleteBlock(ActionEvent e) {
        if (designPanel != null)
            designPanel.deleteSelected();
    }

    private JTree[] allTrees() {
        return new JTree[] { favoritesTree, projectTree, cannedTree, dataSetTree };
    }

    /** Expands every row of the trees. */
    public void expandAll(ActionEvent e) {
        // getRowCount grows as rows open, so the loop also reaches the rows that expanding reveals
        // and opens the whole tree.
        for (JTree t : allTrees())
            if (t != null)
                for (int r = 0; r < t.getRowCount(); r++)
                    t.expandRow(r);
    }

    /** Collapses the trees to their first level. */
    public void collapseAll(ActionEvent e) {
        // Rows are collapsed from the bottom up, so the indexes of rows still to be visited stay
        // valid.
        for (JTree t : allTrees())
            if (t != null)
                for (int r = t.getRowCount() - 1; r >= 0; r--)
                    t.collapseRow(r);
    }

    public void selectObject(BasicProject project) {
        selectProject(project);
    }

    public void setCurrentReport(MasterReport report) {
        currentReport = report;
    }

    public void showCannedReport(CannedReportObject object, boolean silent) {
        loadCannedReport(object, silent);
    }

    /** Rebuilds the trees from the report list, the canned report tree from the server's static reports. */
    public void buildTrees() {
        loadTreeData();
    }

    /** Placements of a filter panel (ReportsUserOptions.panelNames): 0 default, 1 hidden, 2 above the tree, 3 below it, 4 info bar. */
    public boolean isShownAbove(int placement) {
        return placement == 2;
    }

    public boolean isShownBelow(int placement) {
        return placement == 3;
    }

    /** The info bar is the default place of the filter controls. */
    public boolean isShownInStatusBar(int placement) {
        return placement == 4 || placement == 0;
    }

    /**
     * A filter list that is null or empty gives placement 1, hidden; any other list uses the
     * resources panel placement from the user options.
     */
    private int placementOf(ArrayList filters) {
        return filters == null || filters.isEmpty() ? 1 : userOptions.resourcePanelPlacement;
    }

    public boolean isShownAbove(ArrayList filters) {
        return isShownAbove(placementOf(filters));
    }

    public boolean isShownBelow(ArrayList filters) {
        return isShownBelow(placementOf(filters));
    }

    public boolean isShownInStatusBar(ArrayList filters) {
        return isShownInStatusBar(placementOf(filters));
    }
}
