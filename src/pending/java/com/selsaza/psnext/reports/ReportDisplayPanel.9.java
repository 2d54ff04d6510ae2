package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJMenuBar;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ReportDisplayPanel extends JPanel implements TreeExpansionListener,
        ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider,
        PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator,
        PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider,
        TopLevelComponent {
    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");
    private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);
    private boolean suspended = false;
    private boolean modified = false;
    private int displayMode = 0;
    private Sandbox sandbox = Util.getSandbox();
    private boolean needsReload = false;
    private boolean changed = false;
    private boolean enabled = false;
    private boolean filtersVisible = false;
    private boolean expanded = false;
    private boolean loading = false;
    private boolean debugMetrics = false;
    private boolean dirty = false;
    private MasterReport.ExtReportFavorite currentFavorite = null;
    private boolean autoLoad = true;
    private MasterReportList reportList;
    private MasterReport currentReport;
    public MasterReport.ExtReportFavorite pendingFavorite = null;
    public CannedReportObject cannedReport;
    private Stack navigationStack = new Stack<>();
    private ExtAction defaultAction;
    private ExtActionList actionList;
    private UserDataBlock userData;
    private JPopupMenu popupMenu = new JPopupMenu();
    private static transient ArrayList cachedSelection = null;
    private boolean dragging = false;
    private JPanel toolbarPanel = new JPanel();
    private ExtJMenuBar menuBar = new ExtJMenuBar();
    private ExtJMenu fileMenu = new ExtJMenu(ReportDisplayPanel.bundle, "_File");
    private ExtJMenu viewMenu = new ExtJMenu(ReportDisplayPanel.bundle, "_View");
    private ExtJMenu reportMenu;
    private ExtJButton newButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton refreshButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private ExtJToggleButton dynamicToggle = new ExtJToggleButton();
    private ExtJToggleButton designToggle = new ExtJToggleButton();
    private ExtJToggleButton designModeToggle = new ExtJToggleButton();
    private ExtJCheckBoxMenuItem checkBoxMenuItem;
    private ExtJCheckBoxMenuItem rightMenuItem;
    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree projectTree = new HierarchicalAppendingTree();
    private ExtJTabbedPane tabbedPane = new ExtJTabbedPane(2);
    private SimpleIconProviderWithID fieldProvider = new SimpleIconProviderWithID(6, fieldsLabel);
    private SimpleIconProviderWithID costItemsProvider = new SimpleIconProviderWithID(11, ReportDisplayPanel.bundle.getString("Cost_Items"));
    private SimpleIconProviderWithID usersProvider = new SimpleIconProviderWithID(10, ReportDisplayPanel.bundle.getString("Users"));
    private SimpleIconProviderWithID folderIconProvider = new SimpleIconProviderWithID(19, portfolioFoldersLabel, ImageUtil.getIcon("portfoliofolder.png"));
    private SimpleIconProviderWithID favoritesIconProvider = new SimpleIconProviderWithID(-1, favoritesLabel);
    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode selectedNode;
    private DefaultMutableTreeNode lastNode = null;
    private BasicPortfolio portfolio = null;
    private DefaultMutableTreeNode portfolioNode;
    private boolean comboListenersEnabled = true;
    private boolean savingFavorite = false;
    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.projectStatusNames);
    private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
    private boolean allowDesign = true;
    private boolean cannedReportsEnabled = false;
    private boolean dynamicRoot = true;
    private boolean staticRoot = true;
    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
    public ReportMaintPanel maintPanel = null;
    private ReportsUserOptions userOptions;
    public boolean busy = false;

    /**
     * Tells whether a tree node's user object is the one stored as an unpacked (id, version) pair;
     * it is the reverse of the encoding pathToIds applies, and the two must agree. For synthetic
     * nodes the ids are fixed negatives: -1000 for the panel's own portfolio, -1001 fields, -1002
     * cost items, -1003 portfolio folders, -1004 favorites, -1005 users. These are compared by
     * identity, not type.
     */
    private boolean matchesId(long id, int version, Object object) {
        object = this.resolveUserObject(object);
        if (object instanceof BasicProject) {
            BasicProject project = (BasicProject) object;
            return id == project.mInternalID && version == project.mVersion;
        } else if (object instanceof BasicWorkPackage) {
            BasicWorkPackage workPackage = (BasicWorkPackage) object;
            return id == workPackage.internalId && version == workPackage.version;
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
            // Hierarchical categories share one id space, so the version slot carries a category
            // kind instead: 1 Organization, 2 JobClassification, 3 Skill, as written by pathToIds.
            // Any other version never matches.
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
     * Encodes a tree path as one packed long per level, so expansion state can be kept across a
     * rebuild of the tree and matched again with matchesId. Slot 0 stands for the root; it is
     * never filled and stays 0. If any level holds an object of an unlisted kind, including a
     * favorite, the whole path yields null and cannot be restored.
     */
    private long[] pathToIds(TreePath path) {
        long[] ids = new long[path.getPathCount()];

        for (int i = 1; i < path.getPathCount(); i++) {
            Object userObject = this.resolveUserObject(path.getPathComponent(i));
            if (userObject instanceof BasicWorkPackage) {
                BasicWorkPackage wp = (BasicWorkPackage) userObject;
                ids[i] = this.packId(wp.internalId, wp.version);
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
        return id << 4 | (long) version;
    }

    @Override
    public boolean canClose() {
        // Closing is allowed only if isDirty returns true. isDirty may prompt to save, and it also
        // tears down the panel's listening state.
        return this.isDirty();
    }

    /**
     * Rebuilds the portfolio's child list and tree node from scratch from the sandbox's open
     * projects, keeping only those in the portfolio. Both lists are cleared first, so calling this
     * twice does not add duplicates. The changed flag is reset even when there is no portfolio.
     */
    public void refreshProjectNodes() {
        if (this.portfolio != null) {
            this.portfolio.children.clear();
            this.portfolioNode.removeAllChildren();
            Iterator projectCursor = this.sandbox.iterateObjects(164033L);

            while (projectCursor.hasNext()) {
                Project project = (Project) projectCursor.next();
                if (this.sandbox.isInPortfolio((BasicProjectInfoProvider) project)) {
                    this.portfolioNode.add(buildProjectTaskNode(project));
                    this.portfolio.children.add(project);
                }
            }
        }

        this.changed = false;
    }

    /**
     * The result can hold up to three entries, in this order: the portfolio, the last node's
     * object and the selected node's object. Null references are skipped, and a value may appear
     * twice if two of them hold the same object.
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
        return 128L;
    }

    @Override
    public void saveState() {
        if (Util.usesSystemMenuBar()) {
            Util.installMenuBar(this.menuBar);
        }

        // A drag that has begun (message 38) must be flushed to the sandbox before reports are
        // rebuilt from it.
        if (this.dragging) {
            this.dragging = false;
            this.sandbox.flush();
        }

        cachedSelection = null;
        Workspace workspace = this.getWorkspace();
        if (workspace != null) {
            this.dynamicRoot = workspace.isAllowed(0, "DynamicReportRoot!");
            this.staticRoot = workspace.isAllowed(0, "StaticReportRoot!");
            // Design stays allowed unless the workspace lacks the positive right and explicitly
            // grants the negated "-" right. The same rule applies to canned reports below.
            this.allowDesign = this.dynamicRoot || !workspace.isAllowed(0, "-DynamicReportRoot!");
            this.cannedReportsEnabled = this.staticRoot || !workspace.isAllowed(0, "-StaticReportRoot!");
        } else {
            // Without a workspace, allowDesign and cannedReportsEnabled keep their earlier values;
            // only the root flags are reset.
            this.staticRoot = this.dynamicRoot = true;
        }

        if (this.rightMenuItem != null) {
            this.rightMenuItem.setVisible(this.cannedReportsEnabled && this.allowDesign);
        }

        if (this.designToggle != null) {
            this.designToggle.setVisible(this.cannedReportsEnabled && this.allowDesign);
        }

        this.sandbox.currentFieldIterator = this.fieldIterator;
        this.actionList.startListening();
        if (this.needsReload) {
            this.reportList.reportsChanged = true;
            // On a reload after the first load, the current state is saved first: either the
            // canned report or a temporary favorite copied from the pending one, plus which nodes
            // were expanded. This lets reloadReports replace the report objects and the trees
            // without losing the user's place.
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

                // savingFavorite is raised only while reloadReports runs, and the finally block
                // clears it even if the reload throws.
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
                    favorite.resolveReport(this.fieldIterator, this.sandbox.openProjects, nList);
                    boolean foundReport = false;
                    if (((MasterReport.ReportFavorite) favorite).report != null) {
                        // The reload replaced every report object. The favorite is therefore
                        // pointed back at the new instance with the same id, and falls back to the
                        // default report if that id no longer exists.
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
                // First load: the user options are the defaults, where -1 means unset. A current
                // favorite then overrides them, and its view mode is applied only when it is
                // non-negative.
                int versionMask = 0;
                int resourceStatus = 0;
                int projectStatus = 0;
                int viewMode = 0;
                if (this.userOptions.versionMask != -1) {
                    versionMask = this.userOptions.versionMask;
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

                // Without design rights the static view (2) is forced. Without canned reports, a
                // request for the static view falls back to view 0.
                if (!this.allowDesign) {
                    viewMode = 2;
                } else if (!this.cannedReportsEnabled && viewMode == 2) {
                    viewMode = 0;
                }

                if (viewMode == 2) {
                    this.showStaticReports();
                    this.designToggle.setSelected(true);
                    if (this.rightMenuItem != null) {
                        this.rightMenuItem.setSelected(true);
                    }
                } else if (viewMode == 1) {
                    this.tabbedPane.getModel().setSelectedIndex(1);
                }

                // Combo listeners are turned off while the combos are set from code, so they do
                // not react as if the user had changed them. The finally block turns them back on.
                this.comboListenersEnabled = false;

                try {
                    // A mask of 0 means no version was chosen and is widened to 511, all nine low
                    // bits set.
                    if (versionMask == 0) {
                        versionMask = 511;
                    }

                    if (projectStatus == -1) {
                        projectStatus = 0;
                    }

                    this.selectVersion(versionMask);
                    this.sortCombo.setSelectedIndex(projectStatus);
                    this.sandbox.setVersionFilter(versionMask, projectStatus);
                    if (resourceStatus < 0) {
                        resourceStatus = 0;
                    }

                    this.formatCombo.setSelectedIndex(resourceStatus);
                    this.fieldIterator.setResourceStatus(resourceStatus);
                } finally {
                    this.comboListenersEnabled = true;
                }

                this.userOptions.commit();
                this.reloadReports();
                if (this.currentFavorite != null) {
                    this.applyFavorite(this.currentFavorite);
                } else {
                    this.showReport(this.currentReport == null ? MasterReport.defaultReport() : this.currentReport);
                }

                // From here on, isDirty runs its full save and cleanup path instead of returning
                // true at once.
                this.autoLoad = false;
            }

            this.loading = false;
        } else if (this.allowDesign) {
            Iterator projectFieldCursor = this.fieldIterator.projectIterator();

            while (projectFieldCursor.hasNext()) {
                Project project = (Project) projectFieldCursor.next();
                // A project with unsaved edits forces the report to be recomputed. The hasChanges
                // flags of all open projects are cleared afterwards, so each edit triggers only
                // one recompute.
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

            // The portfolio node is kept at index 1 under the root only while the portfolio has
            // children. It is inserted or removed to match, and the tree model is told which
            // subtree changed.
            if (this.changed) {
                this.refreshProjectNodes();
                if (this.portfolio != null && !this.portfolio.children.isEmpty()) {
                    if (this.portfolioNode.getParent() == null) {
                        this.rootNode.insert(this.portfolioNode, 1);
                        ((DefaultTreeModel) this.favoritesTree.getModel()).nodeStructureChanged(this.rootNode);
                    } else {
                        ((DefaultTreeModel) this.favoritesTree.getModel()).nodeStructureChanged(this.portfolioNode);
                    }
                } else if (this.portfolioNode.getParent() != null) {
                    this.rootNode.remove(this.portfolioNode);
                    ((DefaultTreeModel) this.favoritesTree.getModel()).nodeStructureChanged(this.rootNode);
                }
            }
        }

        // Set by messages 101-104 and 113 after project data loads. The project hash is rebuilt
        // before any report is refreshed, and a project that needs a refresh also triggers a
        // recompute.
        if (this.loading) {
            if (this.portfolio != null && !this.portfolio.children.isEmpty()) {
                ProjectHash.rebuild(this.sandbox);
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

        if (this.reportList.needsValidation()) {
            this.reportList.validate(this.sandbox);
        }

        this.commitFavorites();
        // The user data collected in isDirty is used only for the next reload, so it is dropped
        // here.
        this.userData = null;
    }

    public void selectVersion(int mask) {
        selectVersionInCombo(this.versionCombo, mask, 0);
    }

    /**
     * Selects the first model entry from startIndex whose mask equals the given one. If none
     * matches, a ProjectVersionMask is built from the mask. The combo is made editable for a
     * moment so that setSelectedItem accepts an item that is not in the model. Every model entry
     * must be a Project.ProjectVersion.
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
            version = new Project.ProjectVersionMask(mask);
        }

        box.setEditable(true);
        box.setSelectedItem(version);
        box.setEditable(false);
    }

    public boolean isVersionSelected(int mask) {
        // Throws NullPointerException if nothing is selected.
        return ((Project.ProjectVersion) this.versionCombo.getSelectedItem()).getMask() == mask;
    }

    @Override
    public boolean isDirty() {
        if (this.autoLoad) {
            return true;
        } else {
            this.userData = this.currentReport.collectUserData(this.sandbox, this.currentReport.dataScope);
            this.actionList.stopListening();
            if (this.modified) {
                // Dialog results: 0 saves, 2 cancels and keeps the panel, and 1 or any other value
                // leaves without saving. In the discard case modified stays true, so the later
                // block purges deleted reports and marks a reload.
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

                        this.modified = false;
                        this.busy = false;
                        this.needsReload = false;
                        // Report categories flagged in the maintenance panel are saved after the
                        // reports. The category cache is cleared first so the saved state is read
                        // back fresh.
                        if (this.maintPanel != null && this.maintPanel.getCategoryFlags().size() > 0) {
                            this.sandbox.getCategoryCache().invalidate(this.sandbox);
                            this.sandbox.saveAll(MasterReport.ReportCategory.class, this.maintPanel.getCategoryFlags());
                            this.maintPanel.getCategoryFlags().clear();
                        }
                }
            } else {
                this.needsReload = false;
            }

            // Leaving while in design mode switches the toggles back and re-shows the current
            // report, so the next activation starts in the normal view.
            if (!this.isDefaultMode() && !this.isPreviewMode()) {
                this.designModeToggle.setSelected(false);
                this.dynamicToggle.setSelected(false);
                this.checkBoxMenuItem.setSelected(false);
                this.debugMetrics = true;
                this.showCurrentReport();
            }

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

    @Override
    public void onMessage(Object source, int message) {
        // Data-change messages only set flags; the actual work waits until saveState runs on the
        // next activation. Messages 17 and 19 behave differently depending on whether this module
        // is the active one (flags 128).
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
                // These messages also mean the set of projects in the portfolio may have changed,
                // so the project nodes are rebuilt in saveState.
                this.loading = true;
                this.changed = true;
        }

    }

}
