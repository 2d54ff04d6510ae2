package com.selsaza.psnext.reports;

import com.selsaza.psnext.actions.AboutPSNextAction;
import com.selsaza.psnext.actions.ExitAction;
import com.selsaza.psnext.actions.HelpGeneralAction;
import com.selsaza.psnext.actions.HelpSupportAction;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.Help;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.setup.SolutionSetup;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.SolutionIconProviderTreeCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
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
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Main panel of the reports screen. It holds the selection trees on the left, the report, design
 * or maintenance view on the right, a toolbar and menu bar on top, and a status strip of filters
 * and selection summaries at the bottom. It acts as the listener and provider for tree expansion,
 * printing, client and message events, so most of its behaviour is reached through those
 * interfaces rather than direct calls.
 */
public class ReportDisplayPanel extends JPanel implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {

    /**
     * Shared with the inner renderers and actions below, which look up their labels and tooltips
     * through it.
     */
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");
    private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);

    private boolean initialized = false;

    private boolean modified = false;

    private int mode = 0;

    private Sandbox sandbox = Util.getCurrentSandbox();

    private boolean busy = false;

    private boolean changed = false;

    private boolean enabled = false;

    private boolean inactive = false;

    private boolean filtersVisible = false;

    private boolean showInactive = false;

    private boolean collapsed = false;

    private boolean expanded = false;

    private MasterReport.ExtReportFavorite currentFavorite = null;

    private boolean autoLoad = true;

    private boolean modified2 = false;
    private MasterReportList reportList;

    private MasterReport currentReport;
    public MasterReport.ExtReportFavorite pendingFavorite = null;

    public CannedReportObject cannedReport;

    /**
     * Navigation history for the Back and Forward actions. Both stacks start empty, which is why
     * those actions start disabled.
     */
    private Stack backStack = new Stack();

    private Stack forwardStack = new Stack();
    private ExtAction exportAction;
    private ExtAction importAction;
    private ExtAction emailAction;
    private UserDataBlock userData;
    private JPopupMenu popupMenu = new JPopupMenu();
    public FileFilter fileFilter = reportFileFilter;
    private BorderLayout borderLayout = new BorderLayout();
    private JPanel contentPanel = new JPanel();
    private ExtJMenuBar menuBar = new ExtJMenuBar();
    private ExtJMenu fileMenu = new ExtJMenu(bundle, "_File");
    private ExtJMenu editMenu = new ExtJMenu(bundle, "_Edit");
    private ExtJMenu viewMenu = new ExtJMenu(bundle, "_View");
    private ExtJMenu toolsMenu = new ExtJMenu(bundle, "_Tools");
    private ExtJMenu helpMenu = new ExtJMenu(bundle, "_Help");
    private ExtJMenu reportMenu;
    private ExtJMenu addGraphMenu;
    private ExtJToolBar toolBar = ExtJToolBar.createDefault();
    private ExtJButton refreshButton = new ExtJButton();
    private ExtJButton addFavoriteButton = new ExtJButton();
    private ExtJButton forwardButton = new ExtJButton();
    private ExtJButton backButton = new ExtJButton();
    private ExtJButton expandAllButton = new ExtJButton();
    private ExtJButton collapseAllButton = new ExtJButton();
    private ExtJButton newReportButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private ExtJButton propertiesButton = new ExtJButton();
    private ExtJButton emailButton = new ExtJButton();
    private ExtJButton editBlockButton = new ExtJButton();
    private ExtJButton addChartBlockButton = new ExtJButton();
    private ExtJButton addTextBlockButton = new ExtJButton();
    private ExtJButton addGanttBlockButton = new ExtJButton();
    private ExtJButton addBubbleBlockButton = new ExtJButton();
    private ExtJButton addNetworkBlockButton = new ExtJButton();
    private ExtJButton addOutlineBlockButton = new ExtJButton();
    private ExtJButton addWorkflowBlockButton = new ExtJButton();
    private ExtJButton addMatrixBlockButton = new ExtJButton();
    private ExtJButton undoButton = new ExtJButton();
    private ExtJButton undoListButton = new ExtJButton();
    private ExtJButton redoButton = new ExtJButton();
    private ExtJButton redoListButton = new ExtJButton();
    private ExtJButton deleteBlockButton = new ExtJButton();
    private ExtJToggleButton maintenanceToggle = new ExtJToggleButton();
    private ExtJToggleButton staticReportsToggle = new ExtJToggleButton();
    private ExtJButton createDatasetsButton = new ExtJButton();
    private ExtJButton insertBeforeButton = new ExtJButton();
    private ExtJButton deleteRowButton = new ExtJButton();
    private ExtJButton moveUpButton = new ExtJButton();
    private ExtJButton moveDownButton = new ExtJButton();
    private ExtJButton setPermissionsButton = new ExtJButton();
    private ExtJButton alphabetizeButton = new ExtJButton();
    private ExtJToggleButton filterFieldsToggle = new ExtJToggleButton();
    private ExtJToggleButton reorderToggle = new ExtJToggleButton();
    private ExtJToggleButton designModeToggle = new ExtJToggleButton();
    private ExtJToggleButton metricsToggle = new ExtJToggleButton();
    private ExtJCheckBoxMenuItem designModeMenuItem;
    private ExtJCheckBoxMenuItem maintenanceMenuItem;
    private ExtJCheckBoxMenuItem staticReportsMenuItem;
    private ExtJCheckBoxMenuItem reorderMenuItem;
    private ExtJCheckBoxMenuItem filterFieldsMenuItem;
    private JToolBar.Separator separator1 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator2 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator3 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator4 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator5 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator6 = new ExtJToolBar.Separator();
    private JPanel filterPanel = new JPanel();
    private PopupMenuComboBox reportCombo = new PopupMenuComboBox();
    private ExtJLabel currentReportLabel = new ExtJLabel();
    private ExtJLabel categoryLabel = new ExtJLabel();
    private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();
    private JSplitPane splitPane = new JSplitPane();
    private JPanel leftPanel = new JPanel();
    private JPanel rightPanel = new JPanel();
    private ReportDesignPanel designPanel = null;
    private ExtJTree projectsTree = new HierarchicalAppendingTree();

    /**
     * Builds the whole screen in one pass: tree names and renderers, actions, toolbar, menus,
     * cards and the status strip. The order matters. Rights are read first because they decide
     * which controls get hidden, added or skipped. Actions are installed on their buttons before
     * the menus are built, because the menus reuse each button's ExtAction. Both trees get their
     * renderers before the tab pane is filled.
     */
    public void buildUi() throws Exception {
        // Set the report panel's owner before anything else is built, so it already points back at
        // this panel when listeners start firing.
        reportPanel.owner = this;

        // The menu names include the tab name, which gives each menu a distinct component name per
        // tab.
        fileMenu.setName("m" + getTabName() + "File");
        editMenu.setName("m" + getTabName() + "Edit");
        viewMenu.setName("m" + getTabName() + "View");
        toolsMenu.setName("m" + getTabName() + "Tools");
        helpMenu.setName("m" + getTabName() + "Help");

        projectsTree.setName("trProjects");
        // Each tree is registered with Help under the name set on the line before, so set the name
        // before registering.
        Help.getInstance().register(projectsTree);

        resourcesTree.setName("trResources");
        Help.getInstance().register(resourcesTree);

        staticReportsTree.setName("trStaticReports");
        Help.getInstance().register(staticReportsTree);

        maintenanceTree.setName("trMaintenance");
        Help.getInstance().register(maintenanceTree);

        tabbedPane.setName("tbpReportsSelection");

        // The projects portfolio node only exists when the session grants project access. Without
        // that right, projectsPortfolio and projectsPortfolioNode are never assigned here.
        if ( Client.getSession().getRights().isGranted(Rights.projectAccessSet) ) {
            projectsPortfolio = new BasicPortfolio.WithStandardIcon(-1000L, bundle.getString("Planner_Projects"));
            projectsPortfolioNode = new DefaultMutableTreeNode(projectsPortfolio);

            changed = true;
        }

        // fullAccess controls which file, edit, view and tools entries appear and which
        // maintenance card gets added. allowDesign is true with fullAccess or with the group right
        // checked on the next line.
        final boolean fullAccess = Client.getUser().hasRole(14);
        allowDesign = fullAccess || Client.getUser().hasGroupRight(7);
        cannedReportsEnabled = true;

        // Without design rights the user only works with static reports. The category and report
        // combos are disabled, the version and resource status combos are hidden, and the static
        // toggle is hidden because that card is forced on at the end of this method.
        if ( !allowDesign ) {
            MasterReport.setNoneReportTitle(bundle.getString("Please_choose_a_static_report"));
            noReportsWarned = false;
            versionCombo.setVisible(false);
            resourceStatusCombo.setVisible(false);
            categoryCombo.setEnabled(false);
            reportCombo.setEnabled(false);
            staticReportsToggle.setVisible(false);
        }

        categoryCombo.setName("cbReportCategory");
        reportCombo.setName("cbCurrentReport");
        versionCombo.setName("cbVersion");
        projectStatusCombo.setName("cbProjStatus");
        resourceStatusCombo.setName("cbResStatus");
        categoryCombo.setHelpId("tbactionReportCategory");
        reportCombo.setHelpId("tbactionReportCurrentReport");

        // Each favorites root starts with a single placeholder child, so the tree never shows an
        // empty root.
        favoritesRootNode.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));
        favoritesRootNodeAlt.add(new DefaultMutableTreeNode(bundle.getString("No_Favorites")));

        fieldIterator.active = false;
        // Select the first status entry before adding the listener, so this initial choice does
        // not fire onResourceStatusChanged.
        resourceStatusCombo.setSelectedIndex(0);
        resourceStatusCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onResourceStatusChanged(e);
            }
        });

        // One selection listener is shared by every tree, including the maintenance tree when it
        // exists, so treeSelectionChanged gets all tree selections.
        TreeSelectionListener sel = new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent event) {
                treeSelectionChanged(event);
            }
        };

        projectsTree.setRootVisible(false);
        projectsTree.setShowsRootHandles(true);

        // Projects tooltips are built as HTML. Projects show a bold name, then an inactive marker
        // when the project is not active, then the version name. Portfolios and folders show a
        // bold name, then a filtered marker when the sandbox has a project filter, then the
        // current sort and mode. Favorites go through tooltipFor, and anything else falls back to
        // the default tooltip.
        IconProvider.IconProviderTreeCellRenderer ren = new IconProvider.IconProviderTreeCellRenderer() {
            public String getToolTipText() {
                if ( value instanceof BasicProjectInfoProvider ) {
                    BasicProjectInfoProvider info = (BasicProjectInfoProvider) value;

                    StringBuffer tip = new StringBuffer("<html><b>");
                    tip.append(info.getName());
                    tip.append("</b> [");

                    // getProject() is checked for null first, so the inactive marker only applies
                    // when a project object is present.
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

                if ( value instanceof MasterReport.ExtReportFavorite ) return ReportDisplayPanel.this.tooltipFor(value);

                return super.getToolTipText();
            }
        };

        projectsTree.setCellRenderer(ren);
        projectsTree.setModel(new DefaultTreeModel(projectsRoot));
        projectsTree.addTreeSelectionListener(sel);
        projectsTree.addTreeExpansionListener(this);

        resourcesTree.setRootVisible(false);
        resourcesTree.setShowsRootHandles(true);

        // Editing gets its own icon only for labor resources whose parent node is an organization
        // and that appear in the sandbox's imported resources. Every other node is drawn by the
        // default renderer.
        ren = new IconProvider.IconProviderTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object val, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus) {
                if ( isEditAllowed(ReportDisplayPanel.this) ) {
                    final Object obj = resolveUserObject(val);

                    if ( obj instanceof LaborResource ) {
                        final TreeNode parent = ((TreeNode) val).getParent();

                        // resources of an organization that were imported get their own icon
                        if ( parent instanceof HCTreeNode && ((HCTreeNode) parent).getNodeObject() instanceof Organization && getSandbox(ReportDisplayPanel.this).getImportedResources().find(((LaborResource) obj).getInternalId()) != null ) {
                            // The default renderer runs first so that label, colours and selection
                            // state are set. Only then are value and the icon replaced, which the
                            // icon lookup would otherwise overwrite.
                            super.getTreeCellRendererComponent(tree, val, isSelected, isExpanded, isLeaf, row, hasFocus);
                            // value is swapped for the resolved user object, so getToolTipText
                            // below sees the resource rather than the tree node.
                            value = obj;
                            setIcon(ImageUtil.loadIcon("importusers.png"));

                            return this;
                        }
                    }
                }

                return super.getTreeCellRendererComponent(tree, val, isSelected, isExpanded, isLeaf, row, hasFocus);
            }

            public String getToolTipText() {
                final String tip = ReportDisplayPanel.this.tooltipFor(value);

                // A null from tooltipFor means there is no custom tooltip, and the default tooltip
                // is used instead.
                if ( tip != null ) return tip;

                return super.getToolTipText();
            }
        };
        resourcesTree.setCellRenderer(ren);
        resourcesTree.setModel(new DefaultTreeModel(this.resourcesRoot));
        resourcesTree.addTreeSelectionListener(sel);
        // The popup check runs on both press and release, because in Swing the popup trigger
        // arrives on a different event depending on the platform.
        resourcesTree.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                if ( e.isPopupTrigger() ) getPopupMenu(ReportDisplayPanel.this).show((JComponent) e.getSource(), e.getX(), e.getY());
            }

            public void mousePressed(MouseEvent e) {
                if ( e.isPopupTrigger() ) getPopupMenu(ReportDisplayPanel.this).show((JComponent) e.getSource(), e.getX(), e.getY());
            }
        });

        ren = new SolutionIconProviderTreeCellRenderer(new SolutionIconProviderTreeCellRenderer.StaticReportConverter()) {
            public String getToolTipText() {
                // Static report tooltips name the report only when the canned object carries a
                // favorite. When favorite is null the default tooltip is used.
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

        staticReportsTree.setRootVisible(false);
        staticReportsTree.setShowsRootHandles(true);
        staticReportsTree.setCellRenderer(ren);
        staticReportsTree.setModel(new DefaultTreeModel(cannedRoot));
        staticReportsTree.addTreeSelectionListener(sel);

        // The maintenance tree is only configured and wired when a maintenance panel exists. Its
        // model starts as a bare root, and the panel keeps a reference to this tree and starts
        // hidden.
        if ( maintPanel != null ) {
            maintenanceTree.setRootVisible(false);
            maintenanceTree.setShowsRootHandles(true);

            ren = new SolutionIconProviderTreeCellRenderer(new SolutionIconProviderTreeCellRenderer.ReportCategoryConverter());

            maintenanceTree.setCellRenderer(ren);
            maintenanceTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));

            maintPanel.reportTree = maintenanceTree;
            maintPanel.setVisible(false);

            maintenanceTree.addTreeSelectionListener(sel);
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

        ExtAction undoAction = registerAction(new UndoAction());
        ExtAction undoListAction = registerAction(new UndoActionList());
        ExtAction redoAction = registerAction(new RedoAction());
        ExtAction redoListAction = registerAction(new RedoActionList());

        // Export, import and email are fields rather than locals, because the file menu adds them
        // later and only some of them are installed on buttons.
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
                ReportDisplayPanel.setMetricsMode(ReportDisplayPanel.this, getMetricsToggle(ReportDisplayPanel.this).isSelected());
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

        ExtAction newReportAction = new ExtAction(bundle, "_New_Report", "New_Report", ImageUtil.loadMenuIcon("newreport.png")) {
            public void actionPerformed(ActionEvent e) {
                newReport(e);
            }
        };
        newReportAction.setResourceKey("NewReport");
        newReportAction.setPrimaryText("tbactionReportNewReport");
        newReportButton.installAction(newReportAction);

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

        ExtAction deleteBlockAction = new ExtAction(bundle, "_Delete_Block", "Delete_Block", ImageUtil.loadMenuIcon("delete.png")) {
            public void actionPerformed(ActionEvent evt) {
                // The undo manager is looked up from the current report. With no report, mgr stays
                // null and the delete runs without an undo group.
                ExtUndoManager mgr = (getCurrentReport(ReportDisplayPanel.this) != null) ? getCurrentReport(ReportDisplayPanel.this).getUndoManager() : null;

                // Everything deleteBlock changes is grouped into a single undo step named
                // Delete_Block, so one undo reverses the whole deletion.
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
        // Back and Forward start disabled because the history stacks are empty when the panel is
        // built.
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
                toggleMaintenanceMode(evt);
            }
        };
        maintenanceAction.setResourceKey("Maintenance");
        maintenanceAction.setPrimaryText("tbactionReportMaintenanceMode");
        maintenanceToggle.installAction(maintenanceAction);

        ExtAction staticReportsAction = new ExtAction(bundle, "Static_Reports1", "Static_Reports2", ImageUtil.loadMenuIcon("staticreport.png")) {
            public void actionPerformed(ActionEvent evt) {
                toggleStaticReports(evt);
            }
        };
        staticReportsAction.setResourceKey("StaticReports");
        staticReportsAction.setPrimaryText("tbactionStaticReportsMode");
        staticReportsToggle.installAction(staticReportsAction);

        ExtAction insertBeforeAction = new ExtAction(bundle, "Insert_Before", "Insert_Before1", ImageUtil.loadMenuIcon("insertbefore.png")) {
            public void actionPerformed(ActionEvent e) {
                // The selected category is handed to the maintenance panel before every insert, so
                // new rows go into the category shown in the combo at that moment.
                ReportDisplayPanel.this.maintPanel.category = (MasterReport.ReportCategory) getCategoryCombo(ReportDisplayPanel.this).getSelectedItem();
                ReportDisplayPanel.this.maintPanel.insertRowBefore();
            }
        };
        insertBeforeAction.setResourceKey("InsertBefore");
        insertBeforeAction.setPrimaryText("tbactionReportInsertRowBefore");
        insertBeforeButton.installAction(insertBeforeAction);

        ExtAction createDatasetsAction = new ExtAction(bundle, "Create_Datasets", "Create_new_datasets_for_selected", ImageUtil.loadMenuIcon("analyzereport.png")) {
            public void actionPerformed(ActionEvent e) {
                ReportDisplayPanel.this.maintPanel.autoCreateDatasets();
            }
        };
        createDatasetsAction.setResourceKey("CreateDatasets");
        createDatasetsAction.setPrimaryText("tbactionReportNewDataSet");
        createDatasetsButton.installAction(createDatasetsAction);

        ExtAction deleteRowAction = new ExtAction(bundle, "Delete_Row", "Delete_Row1", ImageUtil.loadMenuIcon("delete.png")) {
            public void actionPerformed(ActionEvent evt) {
                // The check depends on which grid is showing. Category grids are checked row by
                // row, and the report grids are checked per selected report. If any one item is
                // referenced, the whole delete is refused and no row is removed, even the ones
                // that are not referenced.
                final ReportMaintPanel.MaintGrid grid = ReportDisplayPanel.this.maintPanel.getCurrentGrid();

                // rows still referenced elsewhere may not be deleted
                boolean warning = false;

                if ( grid instanceof CategoryMaintGrid ) {
                    final CategoryMaintGrid categoryGrid = (CategoryMaintGrid) grid;

                    // getSelectedRows(true) is scanned until the first referenced row is found.
                    // The break stops the scan, because one hit is enough to refuse the delete.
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

                // This shows the error with message type 0 and returns before deleteRows, so a
                // refused delete leaves the grid untouched.
                if ( warning ) {
                    MessageDialog.showMessage(Client.getMainFrame(), SolutionSetup.bundle, "Can_t_Delete", SolutionSetup.bundle.getString("Error_deleting_referenced"), 0);

                    return;
                }

                ReportDisplayPanel.this.maintPanel.deleteRows();
            }
        };
        deleteRowAction.setResourceKey("DeleteRow");
        deleteRowAction.setPrimaryText("tbactionReportDelete");
        deleteRowButton.installAction(deleteRowAction);

        ExtAction moveUpAction = new ExtAction(bundle, "Move_Up", "Move_Up1", ImageUtil.loadMenuIcon("arrowup.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.maintPanel.moveUp();
            }
        };
        moveUpAction.setResourceKey("MoveUp");
        moveUpAction.setPrimaryText("tbactionReportMoveUp");
        moveUpButton.installAction(moveUpAction);

        ExtAction moveDownAction = new ExtAction(bundle, "Move_Down", "Move_Down1", ImageUtil.loadMenuIcon("arrowdown.png")) {
            public void actionPerformed(ActionEvent evt) {
                ReportDisplayPanel.this.maintPanel.moveDown();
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

        ExtAction reorderAction = new ExtAction(bundle, "Reorder_mode", "Toggle_reorder_mode_for_reports", ImageUtil.loadMenuIcon("reportorder.png")) {
            public void actionPerformed(ActionEvent e) {
                // Same toggle and menu item sync as for filter fields, before the maintenance
                // panel switches its order mode.
                if ( e.getSource() == getReorderToggle(ReportDisplayPanel.this) ) getReorderMenuItem(ReportDisplayPanel.this).setSelected(getReorderToggle(ReportDisplayPanel.this).isSelected());
                else if ( e.getSource() == getReorderMenuItem(ReportDisplayPanel.this) ) getReorderToggle(ReportDisplayPanel.this).setSelected(getReorderMenuItem(ReportDisplayPanel.this).isSelected());

                ReportDisplayPanel.this.maintPanel.toggleCategoryOrder();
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

        leftPanel.setMinimumSize(new Dimension(150, 100));
        leftPanel.setLayout(new ExtGridBagLayout());
        splitPane.setMinimumSize(new Dimension(300, 300));
        rightPanel.setLayout(new ExtGridBagLayout());
        // Any change in the report combo goes through onReportSelected, including selections made
        // by code.
        reportCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onReportSelected(e);
            }
        });
        categoryCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The category listener runs onCategoryChanged first. The follow-up that picks and
                // shows a report only happens while loading is set.
                onCategoryChanged(e);

                if ( isLoading(ReportDisplayPanel.this) ) {
                    MasterReport selectedItem = (MasterReport) getReportCombo(ReportDisplayPanel.this).getSelectedItem();

                    // If the new category leaves nothing selected, the none report is selected.
                    // Loading is switched off only around that selection call. The finally block
                    // restores it even if the selection throws, so the rest of the load still sees
                    // loading as true.
                    if ( selectedItem == null ) {
                        selectedItem = MasterReport.getNoneReport();

                        try {
                            setLoading(ReportDisplayPanel.this, false);
                            getReportCombo(ReportDisplayPanel.this).setSelectedItem(selectedItem);
                        } finally {
                            setLoading(ReportDisplayPanel.this, true);
                        }
                    }

                    // The report is shown only when the selection differs from the current report,
                    // which avoids rebuilding the report that is already displayed.
                    if ( selectedItem != getCurrentReport(ReportDisplayPanel.this) ) showReport(selectedItem);
                }
            }
        });

        final FontMetrics localFormat = getFontMetrics(getFont());
        // This first reading is replaced on the next line. Only the category combo's preferred
        // height is kept.
        Dimension din = reportCombo.getPreferredSize();
        din = categoryCombo.getPreferredSize();
        // Each combo gets the width of 22 capital M's plus 4 pixels. For example, with M at 9
        // pixels that is 22 × 9 + 4 = 202 pixels, whatever the item text is.
        din.width = localFormat.stringWidth("MMMMMMMMMMMMMMMMMMMMMM") + 4;
        categoryCombo.setPreferredSize(din);

        // Minimum and maximum are pinned to the preferred size, so the toolbar layout can neither
        // stretch nor shrink the combo.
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
        // The maximum row count is one more than the number of entries, so the whole version list
        // opens without a scroll bar.
        versionCombo.setMaximumRowCount(versionCombo.getModel().getSize() + 1);
        // The first version is selected before the listener is attached, so this setup does not
        // fire onVersionSelected.
        versionCombo.setSelectedIndex(0);

        versionCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onVersionSelected(e);
            }
        });
        // A project status change is handled by the same routine as a version change.
        projectStatusCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onVersionSelected(e);
            }
        });
        projectsLabel.setBundleText(bundle, "Projects_Label");
        resourcesLabel.setBundleText(bundle, "Resources_Label");

        // The value labels start as "..." and get a minimum size of 50 by 21 pixels, so the status
        // strip has room for them before any selection is made.
        resourcesValueLabel.setMinimumSize(new Dimension(50, 21));
        resourcesValueLabel.setRequestFocusEnabled(false);
        resourcesValueLabel.setText("...");
        projectsValueLabel.setText("...");

        projectsValueLabel.setMinimumSize(new Dimension(50, 21));
        Box mbar = new Box(BoxLayout.Y_AXIS);

        // On platforms that use a system menu bar, the menu bar is installed there and only the
        // toolbar goes into the north box. Otherwise both are stacked in the box.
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

        // Add Favorite only appears when design is allowed. The tools menu applies the same rule
        // below.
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

        // Row actions are shared with the maintenance panel by slot number. Each button's action
        // is passed under a fixed index. Keep both sides consistent if an index changes.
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

        // The dynamic spacer pushes the category and report controls to the right end of the
        // toolbar.
        toolBar.add(new ExtJToolBar.DynamicSpacer());
        toolBar.add(categoryLabel);
        toolBar.add(categoryCombo);
        toolBar.add(currentReportLabel);
        toolBar.add(reportCombo);

        // A filler that is 1 pixel wide and 35 pixels tall holds the toolbar at a fixed height
        // even when it shows no tall controls.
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
        // The left side is a card panel. Its cards are the tab pane with the projects and
        // resources trees, the static reports tree and the maintenance tree. Only the cards whose
        // conditions hold get added.
        leftPanel.add(cardPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        cardPanel.setLayout(cardLayout);

        // cnt is the next tab index. Projects becomes tab 0 and resources tab 1, and the tab
        // listener below depends on those two indices.
        int cnt = 0;

        JScrollPane temp = new JScrollPane();
        temp.getViewport().add(projectsTree, null);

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

        // The tree's scroll pane is wrapped in a border panel only when filter rows exist.
        // Otherwise the scroll pane itself becomes the tab.
        if ( top != null || bottom != null ) {
            temp2 = new JPanel(new BorderLayout());
            temp2.add(temp, BorderLayout.CENTER);

            if ( top != null ) temp2.add(top, BorderLayout.NORTH);

            if ( bottom != null ) temp2.add(bottom, BorderLayout.SOUTH);
        }

        // The projects tab uses its card name as both title and tooltip.
        tabbedPane.insertTab(projectsCardName, ImageUtil.loadIcon("projicon1.png"), temp2, projectsCardName, cnt++);

        JScrollPane temp3 = new JScrollPane();
        temp3.getViewport().add(resourcesTree, null);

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

        // The resources tab starts with an empty title. Its text is kept as the tooltip and shown
        // by the tab listener when the tab is selected.
        tabbedPane.insertTab("", ImageUtil.loadIcon("miniresources.png"), temp4, resourcesTitle, cnt++);

        // only the selected tab shows its title
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int selectedIndex = getTabbedPane(ReportDisplayPanel.this).getSelectedIndex();
                getTabbedPane(ReportDisplayPanel.this).setTitleAt(0, "");
                getTabbedPane(ReportDisplayPanel.this).setTitleAt(1, "");
                getTabbedPane(ReportDisplayPanel.this).setTitleAt(selectedIndex, getTabbedPane(ReportDisplayPanel.this).getToolTipTextAt(selectedIndex));
                getTabbedPane(ReportDisplayPanel.this).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            }
        });
        cardPanel.add(tabbedPane, projectsCardName);

        // cannedReportsEnabled is set true earlier in this method, so the static card is always
        // added here.
        if ( cannedReportsEnabled ) {
            JScrollPane temp5 = new JScrollPane();
            temp5.getViewport().add(staticReportsTree, null);
            cardPanel.add(temp5, staticCardName);
        }

        // The maintenance card is only added with fullAccess. If it is missing, showing that card
        // would find nothing.
        if ( fullAccess ) {
            JScrollPane temp6 = new JScrollPane();
            temp6.getViewport().add(maintenanceTree, null);
            cardPanel.add(temp6, maintenanceCardName);
        }

        splitPane.add(rightPanel, "right");
        // The report panel sits in grid row 1 and spans two columns. The design and maintenance
        // panels share the cell at row 0, column 0, so their visibility decides which of them is
        // shown.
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

        // Creating, saving, editing properties, importing and exporting reports are only offered
        // in the file menu with fullAccess. Printing, email and exit are always present.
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

        // The print entry is added together with its separator, under the printReports right.
        PagePrinter.addPrintActionWithSeparator(this, fileMenu, Rights.printReports, true);
        fileMenu.addActionItem(emailAction);
        fileMenu.addSeparator();

        fileMenu.addActionItem(new ExitAction());

        if ( fullAccess ) {
            undoAction.setMenuItem(editMenu.addActionItem(undoAction));
            redoAction.setMenuItem(editMenu.addActionItem(redoAction));
            editMenu.addSeparator();
            // Cut and Paste need fullAccess, but Copy is always available.
            editMenu.addActionItem(new CutAction());
        }

        editMenu.addActionItem(new CopyAction());

        if ( fullAccess ) {
            editMenu.addActionItem(new PasteAction());
            editMenu.addSeparator();
            // The text block submenu takes its display name and component name from the Add Text
            // Block action, so it matches the toolbar button.
            reportMenu = new ExtJMenu(addTextBlockButton.getExtAction().getDisplayName());
            reportMenu.setName("m" + addTextBlockButton.getExtAction().getResourceKey());

            // Each AddTextAction carries a numeric block kind next to its bundle key. Reuse the
            // existing number when adding an entry of the same kind.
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

            // Each AddGraphAction is built from two numbers next to its bundle key. The Task,
            // Project and Resource entries of each chart type share the first number and differ in
            // the second.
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
            // The check-box menu items are kept in fields so the matching actions can keep them in
            // sync with the toolbar toggles. Without fullAccess they are never created and stay
            // null.
            designModeMenuItem = viewMenu.addCheckBoxActionItem(designModeToggle.getExtAction());
            maintenanceMenuItem = viewMenu.addCheckBoxActionItem(maintenanceToggle.getExtAction());

            // The static reports menu item is created only here or in the branch below. When
            // neither condition holds, the field stays null.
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

        // Same design rule as the toolbar's Add Favorite button.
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

        // The divider starts at 150 pixels, which matches the left panel's minimum width.
        splitPane.setDividerLocation(150);

        // One key listener serves both selection trees, so both handle keys through
        // handleKeyPress.
        final KeyAdapter topKey = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                handleKeyPress(e);
            }
        };

        projectsTree.addKeyListener(topKey);
        resourcesTree.addKeyListener(topKey);

        // filter controls placed in the status bar, followed by the selection summary labels
        int col = 0;

        if ( isShownInStatusBar(userOptions.resourceStatus) ) col = addVersionRow(filterPanel, col, 0, 0.0);

        boolean projectStatusShown = false;

        if ( isShownInStatusBar(userOptions.resourceFlagA) ) {
            // A two-space label separates groups, but only when something is already to its left,
            // so the strip never starts with a gap.
            if ( col != 0 ) filterPanel.add(new JLabel("  "), new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            col = addProjectStatusRow(filterPanel, col, 0, 0.0);
            // When project status is shown in the status strip, its label replaces projectsLabel.
            // projectStatusShown also suppresses the separate project summary pair at the end.
            projectsLabel = projectsStatusLabel;
            projectStatusShown = true;
        }

        if ( isShownInStatusBar(userOptions.resourceFlagB) ) {
            if ( col != 0 ) filterPanel.add(new JLabel("  "), new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            col = addProjectFilter(filterPanel, col, 0, true);
        }

        boolean spacerAdded = false;

        // A single spacer with weight 1.0 takes up the remaining width. Placed here, it splits the
        // project controls on the left from the resource controls on the right. If no project
        // controls were added, it is placed after the resource controls instead, so it is added
        // exactly once.
        if ( col != 0 ) {
            filterPanel.add(new JLabel(" "),
                new GridBagConstraints(col++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            spacerAdded = true;
        }

        boolean resourceStatusShown = false;

        if ( isShownInStatusBar(userOptions.resourcePanelPlacement) ) {
            col = addResourceStatusRow(filterPanel, col, 0, 0.0);
            // When resource status is in the strip, its label takes over resourcesLabel, and the
            // separate resource summary pair below is skipped.
            resourcesLabel = resourcesStatusLabel;
            resourceStatusShown = true;
        }

        if ( isShownInStatusBar(userOptions.resourceFilters) ) {
            // The gap label here is only needed after the resource status row, because the spacer
            // already separates these controls from the project side.
            if ( resourceStatusShown ) filterPanel.add(new JLabel("  "), new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            col = addResourceFilter(filterPanel, col, 0, true);
        }

        if ( !spacerAdded ) {
            filterPanel.add(new JLabel(" "),
                new GridBagConstraints(col++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            spacerAdded = true;
        }

        // The summary pairs are only added when their status rows are not in the strip. Each value
        // label gets a lowered bevel with 3 pixels of padding on each side. Resources come before
        // projects.
        if ( !resourceStatusShown ) {
            final CompoundBorder compoundBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(115, 114, 105), new Color(165, 163, 151)),
                BorderFactory.createEmptyBorder(0, 3, 0, 3));
            resourcesValueLabel.setBorder(compoundBorder);
            filterPanel.add(resourcesLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 0, 3, 0), 0, 0));
            filterPanel.add(resourcesValueLabel,
                new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
        }

        if ( !projectStatusShown ) {
            final CompoundBorder compoundBorder2 = BorderFactory.createCompoundBorder(
                BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.white, Color.white, new Color(115, 114, 105), new Color(165, 163, 151)),
                BorderFactory.createEmptyBorder(0, 3, 0, 3));
            projectsValueLabel.setBorder(compoundBorder2);
            filterPanel.add(projectsLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 5, 3, 0), 0, 0));
            filterPanel.add(projectsValueLabel, new GridBagConstraints(col++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 4), 0, 0));
        }

        // Users without design rights start on the static reports card instead of the trees card.
        if ( !allowDesign ) cardLayout.show(cardPanel, staticCardName);
    }

}
