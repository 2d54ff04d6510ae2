package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ReportDisplayPanel
        extends JPanel
        implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {

    private static final long serialVersionUID = 1L;

    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");

    private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);

    private boolean initialized = false;
    private boolean modified = false;
    private int mode = 0;

    private Sandbox sandbox = Util.getSandbox();
    private boolean busy2 = false;
    private boolean changed = false;


    private boolean enabled = false;
    private boolean filtersVisible = false;
    private boolean expanded = false;

    private boolean loading = false;

    private boolean debugMetrics = false;

    private boolean dirty = false;

    private MasterReport.ExtReportFavorite currentFavorite = null;
    private boolean autoLoad = true;

    private boolean modified2 = false;

    private MasterReportList reportList;
    private MasterReport currentReport;

    public MasterReport.ExtReportFavorite pendingFavorite = null;
    public CannedReportObject cannedReport;


    private Stack backStack = new Stack();
    private Stack forwardStack = new Stack();

    private ExtAction createAction;
    private ExtAction editAction;
    private ExtAction emailAction;

    private ExtActionList actionList;
    private UserDataBlock userData;

    private JPopupMenu popupMenu = new JPopupMenu();

    private static transient ArrayList cachedSelection = null;

    private boolean dragging = false;


    private FileFilter configFileFilter = new ExtFileFilter(new String[]{"cfg"}, "Configuration Files");
    private FileFilter reportFileFilter = new ExtFileFilter(new String[]{"rpt"}, resourceBundle.getString("Report_Files_Description"));
    private FileFilter reportSetFileFilter = new ExtFileFilter(new String[]{"rst"}, resourceBundle.getString("Report_Set_Files"));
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
    private ExtJButton newButton = new ExtJButton();
    private ExtJButton addFavoriteButton = new ExtJButton();
    private ExtJButton forwardButton = new ExtJButton();
    private ExtJButton backButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton collapseAllButton = new ExtJButton();
    private ExtJButton newReportButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private ExtJButton previewButton = new ExtJButton();
    private ExtJButton emailButton = new ExtJButton();
    private ExtJButton copyButton = new ExtJButton();
    private ExtJButton addChartBlockButton = new ExtJButton();
    private ExtJButton addButton = new ExtJButton();
    private ExtJButton addGanttBlockButton = new ExtJButton();
    private ExtJButton addBubbleBlockButton = new ExtJButton();
    private ExtJButton addNetworkBlockButton = new ExtJButton();
    private ExtJButton addOutlineBlockButton = new ExtJButton();
    private ExtJButton addWorkflowBlockButton = new ExtJButton();
    private ExtJButton addMatrixBlockButton = new ExtJButton();
    private ExtJButton nextPageButton = new ExtJButton();
    private ExtJButton lastPageButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton editButton = new ExtJButton();

    private ExtJButton chartButton = new ExtJButton();
    private ExtJToggleButton dynamicToggle = new ExtJToggleButton();
    private ExtJToggleButton designToggle = new ExtJToggleButton();

    private ExtJButton addFolderButton = new ExtJButton();
    private ExtJButton insertBeforeButton = new ExtJButton();
    private ExtJButton deleteRowButton = new ExtJButton();
    private ExtJButton maintDeleteButton = new ExtJButton();
    private ExtJButton expandButton = new ExtJButton();
    private ExtJButton collapseButton = new ExtJButton();
    private ExtJButton alphabetizeButton = new ExtJButton();
    private ExtJToggleButton filterFieldsToggle = new ExtJToggleButton();
    private ExtJToggleButton maintShowToggle = new ExtJToggleButton();
    private ExtJToggleButton designModeToggle = new ExtJToggleButton();
    private ExtJToggleButton gridToggle = new ExtJToggleButton();

    private ExtJCheckBoxMenuItem checkBoxMenuItem;
    private ExtJCheckBoxMenuItem leftMenuItem;
    private ExtJCheckBoxMenuItem rightMenuItem;

    private ExtJCheckBoxMenuItem designCheckItem;
    private ExtJCheckBoxMenuItem filterFieldsMenuItem;

    private JToolBar.Separator separator1 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator22 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator3 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator4 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator2 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator32 = new ExtJToolBar.Separator();
    private JPanel filterPanel = new JPanel();
    private FilterControl projectFilter = null;
    private FilterControl filterControl = null;


    private PopupMenuComboBox reportCombo = new PopupMenuComboBox();
    private ExtJLabel currentReportLabel = new ExtJLabel();

    private ExtJLabel categoryLabel = new ExtJLabel();
    private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();

    private JSplitPane splitPane = new JSplitPane();
    private JPanel leftPanel = new JPanel();
    private JPanel rightPanel = new JPanel();


    private ReportDesignPanel designPanel = null;
    private boolean previewEnabled = true;


    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree cannedTree = new ExtJTree(true);
    private ExtJTree dataSetTree = new ExtJTree(true);
    private ExtJTree projectTree = new HierarchicalAppendingTree();
    private CardLayout cardLayout = new CardLayout();
    private JPanel cardPanel = new JPanel();
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane(2);
    private String favoritesLabel = resourceBundle.getString("Favorites");
    private String projectsCardName = resourceBundle.getString("Projects");
    private String resourcesLabel = resourceBundle.getString("Resources1");
    private String staticCardName = resourceBundle.getString("Static_Reports");
    private String dataSetsCardName = resourceBundle.getString("Report_Data_Sets");
    private String laborResourcesLabel = resourceBundle.getString("Labor_Resources");
    private String portfoliosLabel = resourceBundle.getString("Portfolios");


    private SimpleIconProviderWithID fieldProvider = new SimpleIconProviderWithID(6, laborResourcesLabel);
    private SimpleIconProviderWithID costItemsProvider = new SimpleIconProviderWithID(11, resourceBundle.getString("Cost_Items"));
    private SimpleIconProviderWithID usersProvider = new SimpleIconProviderWithID(10, resourceBundle.getString("Users"));
    private SimpleIconProviderWithID folderIconProvider = new SimpleIconProviderWithID(19, portfoliosLabel, ImageUtil.loadIcon("portfoliofolder.png"));
    private SimpleIconProviderWithID favoritesIconProvider = new SimpleIconProviderWithID(-1, favoritesLabel);


    private DefaultMutableTreeNode favoritesRootNode = new DefaultMutableTreeNode(favoritesIconProvider);
    private DefaultMutableTreeNode favoritesRootNodeAlt = new DefaultMutableTreeNode(favoritesIconProvider);
    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode portfolioRoot = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode cannedRoot = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode selectedNode;
    private DefaultMutableTreeNode lastNode = null;
    private DefaultMutableTreeNode portfolioNode;
    private HCTreeNode folderTreeNode;
    private BasicPortfolio portfolio = null;

    private DefaultMutableTreeNode portfolioNode2;
    private DefaultMutableTreeNode categoryNode;
    private DefaultMutableTreeNode costItemsNode;
    private DefaultMutableTreeNode staticNode;
    private HCTreeNode firstHierarchyNode;

    private HCTreeNode folderNode;

    private HCTreeNode hcResourceNode;

    private boolean editAllowed = true;
    private boolean costItemsVisible = true;
    private boolean addToOrganization = true;

    private boolean autoRefresh = true;

    private boolean savingFavorite = false;

    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.projectStatusNames);
    private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
    private ExtJLabel projectLabel = new ExtJLabel();
    private ExtJLabel groupLabel = new ExtJLabel();
    private ExtJLabel formatLabel = new ExtJLabel();
    private ExtJLabel resourceStatusLabel = new ExtJLabel();
    private ExtJLabel pageLabel = new ExtJLabel();

    private ExtJLabel filterLabel = new ExtJLabel();

    private boolean allowDesign = true;

    private boolean cannedReportsEnabled = false;
    private boolean noReportsWarned = false;
    private boolean dynamicRoot = true;
    private boolean previewEnabled2 = true;

    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);


    public MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel(false);

    public ReportMaintPanel maintPanel = null;

    private ReportsUserOptions userOptions;

    public static boolean convertToView = false;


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



    public ArrayList menuNodes = new ArrayList();
    public boolean refreshPending = false;
    public boolean layoutPending = false;
    public Workspace workspace;
    public Vector pendingObjects = new Vector();
    public int updateCount = 0;

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {}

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
                    Iterator iterator = project.getWorkPackages().iterator();
                    Enumeration enumeration = node.children();
                    while (enumeration.hasMoreElements() && iterator.hasNext()) {
                        TreeNode child = (TreeNode) enumeration.nextElement();
                        // A child that is not a DefaultMutableTreeNode counts as a mismatch. The
                        // comparison is by identity, so an equal but different work package object
                        // also forces a rebuild.
                        if (!(child instanceof DefaultMutableTreeNode)
                                || ((DefaultMutableTreeNode) child).getUserObject() != iterator.next()) {
                            mismatch = 1;
                            break;
                        }
                    }
                    // The children are kept only when every child matched its work package in
                    // order and both sequences ran out together. A node with fewer or more
                    // children than work packages is rebuilt even if the shared prefix matched.
                    rebuild = mismatch == 0 && !enumeration.hasMoreElements() && !iterator.hasNext() ? 0 : 1;
                } else {
                    // An empty work package list is taken to mean the packages were never loaded,
                    // so they are loaded here and the node is always rebuilt. A project whose list
                    // stays empty after loading is loaded again on every expansion.
                    project.loadWorkPackages(Util.getLoadContext());
                    rebuild = 1;
                }
                if (rebuild != 0) {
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
     * constructed half-initialized. The message listener registration and busy2 below still run in
     * that case.
     */
    public ReportDisplayPanel() {
        try {
            // Problems reading the client properties are ignored on purpose, and convertToView
            // then keeps its previous static value. Because the field is static, one panel setting
            // it affects every other panel.
            try {
                Properties properties = ClientSession.loadProperties((StringBuffer) null);
                String allowConvert = properties != null ? properties.getProperty("allowConvertToView") : null;
                // Conversion is considered only when the property is exactly "true" and a client
                // is connected. It is then granted only if both the license check and the
                // permission check pass.
                if (allowConvert != null && allowConvert.toString().equals("true") && Client.isConnected()) {
                    convertToView = Client.getClient().hasLicense(8) && Client.getClient().hasPermission(57);
                }
            } catch (Throwable e) {}
            setName("tab" + getTabName());
            addComponentListener(this);
            actionList = new ExtActionList();
            reportList = sandbox.getReportList();
            // Without this feature the design and maintenance panels are never created, so
            // designPanel and maintPanel stay null. Code that uses them must check for null first.
            boolean designAllowed = Client.getClient().isFeatureEnabled(14);
            if (designAllowed) {
                designPanel = new ReportDesignPanel();
                designPanel.sandbox = sandbox;
                designPanel.setVisible(false);
                maintPanel = new ReportMaintPanel(fieldIterator);
                maintPanel.setVisible(false);
            }
            // With no current user, userOptions stays null and the three visibility flags keep
            // their default of true. activate later calls userOptions.favoritesIterator() without
            // checking for null.
            if (Client.getCurrentUser() != null) {
                userOptions = Client.getCurrentUser().getUserOptions().getReportsOptions();
                userOptions.addObserver(this);
                // hiddenTypes holds Integer ids, so each lookup boxes its int. The ids 10, 11 and
                // 6 match the internal ids given to the users, cost items and labor resources
                // providers.
                editAllowed = !userOptions.hiddenTypes.contains(new Integer(10));
                costItemsVisible = !userOptions.hiddenTypes.contains(new Integer(11));
                addToOrganization = !userOptions.hiddenTypes.contains(new Integer(6));
            }
            // The controls must exist before their visibility is set below, which is why buildUi
            // runs first.
            buildUi();
            this.currentReport = MasterReport.createDefault();
            separator3.setVisible(designAllowed);
            separator22.setVisible(designAllowed);
            saveButton.setVisible(designAllowed);
            previewButton.setVisible(designAllowed);
            newReportButton.setVisible(designAllowed);
            designModeToggle.setVisible(designAllowed);
            designModeToggle.setSelected(false);
            gridToggle.setVisible(designAllowed);
            gridToggle.setSelected(false);
            dynamicToggle.setVisible(designAllowed);
            dynamicToggle.setSelected(false);
            // The flags cannedReportsEnabled and allowDesign are only read here, after buildUi, so
            // any change buildUi makes to them takes effect.
            designToggle.setVisible(cannedReportsEnabled && allowDesign);
            designToggle.setSelected(false);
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
        // busy2 is set last, after the listener is registered, and it is set even when
        // initialization failed.
        busy2 = true;
    }

    public String getTabName() {
        return "Reports";
    }

    @Override
    public void activate(LinkData data, boolean select) {
        try {
            if (data != null && data.getTarget().equals(getName())) {
                data.setState(4);
                String reportId = data.getReportId();
                String favoriteName = data.getFavoriteName();
                String cannedReportId = data.getCannedReportId();
                // A report id takes priority: after it is handled the method returns, so a
                // favorite name or canned report id in the same link is ignored.
                if (reportId != null && reportId.length() > 0) {
                    MasterReport report = null;
                    // The report is found by exact name. If no report matches, the project may
                    // still be selected but no report is shown.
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
                            // A project matches only when both its id and its version equal the
                            // link's values. If several match, only the first is selected.
                            if (Util.equals(project.mID, projectId) && project.mVersion == version) {
                                selectObject(project);
                                break;
                            }
                        }
                    }
                    if (report != null) {
                        setCurrentReport(report);
                        showReport(null, report, null);
                    }
                    return;
                }
                // The favorite name is checked before the canned report id, so a link carrying
                // both opens the favorite.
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
                        // The cast assumes every stored favorite is an ExtReportFavorite. A plain
                        // ReportFavorite would throw here, and the outer catch would then handle
                        // it.
                        applyFavorite((MasterReport.ExtReportFavorite) favorite);
                    }
                } else if (cannedReportId != null && cannedReportId.length() > 0) {
                    // An unknown canned report id is silently ignored.
                    CannedReportObject object = CannedReportObject.findById(sandbox, cannedReportId);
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
        // A report name containing MessageFormat syntax is safe here, because it is passed as an
        // argument and not as the pattern.
        return MessageFormat.format(resourceBundle.getString("FrameReportTitle"), currentReport.getName());
    }

    /**
     * The action is returned so that callers can register it and keep a reference in one
     * expression.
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
     * The favorite is captured before the trees are rebuilt, because the rebuild replaces the
     * nodes the current state refers to. Expanded paths are saved first and restored last for the
     * same reason.
     */
    public void saveFavoriteFromFavoritesTree() {
      ArrayList expandedPaths = expandedPaths(favoritesTree);

      MasterReport.ExtReportFavorite favorite;
      if (pendingFavorite != null) {
        // A pending favorite is used only once: it is copied and then cleared, and the report's
        // current user data is attached to the copy.
        favorite = pendingFavorite.copyAsTemplate();
        pendingFavorite = null;
        favorite.setUserData(currentReport.collectUserData(sandbox, false));
      } else {
        favorite = createFavorite("tempSave");
      }
      try {
        // savingFavorite is true only while the tree is rebuilt, and the finally block clears it
        // even if the rebuild throws.
        savingFavorite = true;
        buildPortfolioTree();
        refreshFavorites();
      } finally {
        savingFavorite = false;
      }

      ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(rootNode);

      // The selection is read after the rebuild so that it refers to the new nodes, then it is
      // stored in the favorite before the favorite is applied.
      LinkedNodeList objs = getSelectedObjects();


      favorite.setSelection(fieldIterator, sandbox.projects, objs);

      applyFavorite(favorite);

      restoreExpandedPaths(expandedPaths, favoritesTree);
    }

    /**
     * This mirrors saveFavoriteFromFavoritesTree for the project tree. Unlike that method, it does
     * not replace the favorite's selection before applying it.
     */
    public void saveFavoriteFromProjectTree() {
      ArrayList expandedPaths = expandedPaths(projectTree);


      MasterReport.ExtReportFavorite favorite;
      if (pendingFavorite != null) {
        favorite = pendingFavorite.copyAsTemplate();
        pendingFavorite = null;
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

  }
