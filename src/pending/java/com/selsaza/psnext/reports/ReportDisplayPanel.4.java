package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Reports panel: builds the project, portfolio and resource trees that reports run against, and
 * keeps the project and resource filter controls in step with the sandbox and the field iterator.
 */
public class ReportDisplayPanel extends JPanel implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {

    public static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle("reports.ReportDisplayPanel");
    private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);
    private boolean initialized = false;
    private boolean modified = false;
    private Sandbox sandbox = Util.getSandbox();
    private boolean busy2 = false;
    private boolean enabled = false;
    private boolean expanded = false;
    private boolean loading = false;
    private boolean dirty = false;
    private MasterReport.ExtReportFavorite activeFavorite = null;
    private boolean firstDisplay = true;
    private boolean refreshing = false;

    private MasterReportList reportList;
    private MasterReport currentReport;

    public MasterReport.ExtReportFavorite pendingFavorite = null;
    private Stack backStack = new Stack();
    private ExtAction editAction;
    private ExtAction emailAction;

    public FileFilter fileFilter = reportFileFilter;

    private JPanel contentPanel = new JPanel();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton editButton = new ExtJButton();
    private ExtJButton chartButton = new ExtJButton();
    private ExtJToggleButton dynamicToggle = new ExtJToggleButton();
    private ExtJToggleButton designToggle = new ExtJToggleButton();

    private FilterControl projectFilter = null;
    private FilterControl filterControl = null;

    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree cannedTree = new ExtJTree(true);
    private ExtJTree dataSetTree = new ExtJTree(true);
    private ExtJTree projectTree = new HierarchicalAppendingTree();

    private SimpleIconProviderWithID folderIconProvider = new SimpleIconProviderWithID(19, portfoliosTitle, ImageUtil.loadIcon("portfoliofolder.png"));

    private DefaultMutableTreeNode favoritesRootNode = new DefaultMutableTreeNode(favoritesIconProvider);
    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode selectedTree;
    private DefaultMutableTreeNode lastNode = null;
    private DefaultMutableTreeNode portfolioNode;
    private HCTreeNode folderTreeNode;
    private BasicPortfolio portfolio = null;
    private DefaultMutableTreeNode portfolioNode2;
    private boolean addToOrganization = true;

    private boolean autoRefresh = true;
    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.projectStatusNames);
    private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
    private ExtJLabel projectLabel = new ExtJLabel();
    private ExtJLabel groupLabel = new ExtJLabel();
    private ExtJLabel resourceStatusLabel = new ExtJLabel();

    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
    public ReportMaintPanel maintPanel = null;
    private ReportsUserOptions userOptions;

    public boolean isMode2(int m)
    {
        return m == 2;
    }

    public boolean isMode0Or3(int m)
    {
        return m == 3 || m == 0;
    }

    public boolean isMode4(int m)
    {
        return m == 4;
    }

    /**
     * Adds label, combo and "..." button in consecutive columns of row j, and returns the next
     * free column. Only the combo takes the weight wt.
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
                // The version selection changes only when the dialog is confirmed.
                if(versionChoiceDlg.isConfirmed()){
                    selectVersion(versionChoiceDlg.selectedVersions);
                }
            }
        });
        p.add(btnProjVer, new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        return i;
    }

    public int addProjectFilter(JPanel p, int i, int j, boolean twoRow)
    {
        // The list is created on demand and stored back in userOptions, so the FilterControl and
        // the options share the same list.
        if (userOptions.projectPowerFilters == null)
            userOptions.projectPowerFilters = new ArrayList();
        ArrayList powerFilters = userOptions.projectPowerFilters;
        projectFilter = new FilterControl(new OpenSaveDialog.MiniProjectFLP(sandbox), userOptions.projectFilter, powerFilters);
        // The sandbox takes the control's initial selection before the listener is attached, so
        // this first assignment triggers no save.
        sandbox.setProjectFilter(projectFilter.getSelectedFilter());
        // With twoRow the control takes one column and no weight. Otherwise it spans four columns
        // and takes all horizontal weight.
        p.add(projectFilter, new GridBagConstraints(i++, j, twoRow ? 1 : 4, 1, twoRow ? 0.0 : 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        projectFilter.addPropertyChangeListener("filtercombo.filter", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                FilterField ff = getLeftFilter(ReportDisplayPanel.this).getSelectedFilter();
                // A favorite is saved only when setProjectFilter reports a change and auto refresh
                // is on.
                if (getSandbox(ReportDisplayPanel.this).setProjectFilter(ff) && isAutoRefresh(ReportDisplayPanel.this)) {
                    saveFavoriteFromFavoritesTree();
                }
            }
        });
        return i;
    }

    public int addResourceFilter(JPanel p, int i, int j, boolean twoRow)
    {
        if (userOptions.resourcePowerFilters == null)
            userOptions.resourcePowerFilters = new ArrayList();
        ArrayList resourcePowerFilters = userOptions.resourcePowerFilters;
        filterControl = new FilterControl(sandbox.getResourceFilterProvider(), userOptions.resourceFilter, resourcePowerFilters);
        fieldIterator.setFilterField(filterControl.getSelectedFilter());
        filterControl.addPropertyChangeListener("filtercombo.filter", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent event) {
                FilterField ff = getRightFilter(ReportDisplayPanel.this).getSelectedFilter();
                // Identity check: selecting the same filter again neither resets the iterator nor
                // saves.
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

    public int addProjectStatusRow(JPanel p, int i, int j, double wt)
    {
        groupLabel = new ExtJLabel(resourceBundle, "Prj_Status_");
        groupLabel.setLabelFor(sortCombo);
        p.add(groupLabel, new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        p.add(sortCombo, new GridBagConstraints(i++, j, 1, 1, wt, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        return i;
    }

    public int addResourceStatusRow(JPanel p, int i, int j, double wt)
    {
        resourceStatusLabel = new ExtJLabel(resourceBundle, "Res_Status_");
        resourceStatusLabel.setLabelFor(formatCombo);
        p.add(resourceStatusLabel, new GridBagConstraints(i++, j, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        p.add(formatCombo, new GridBagConstraints(i++, j, 1, 1, wt, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 0), 0, 0));
        return i;
    }

    public static DefaultComboBoxModel createVersionModel()
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // The "All" entry always comes first, ahead of every registered version.
        model.addElement(new Project.ProjectVersionMask(resourceBundle.getString("All"), 511));
        for (Object obj : Project.registry.values()) {
            model.addElement(obj);
        }
        return model;
    }

    public static void attachWorkPackage(FieldIteratorProvider fip, BasicWorkPackage wp)
    {
        // When the work package's project is not yet in the sandbox, a project is created from the
        // package's id, version and name and registered first. The task is then attached and the
        // project added only if absent.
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

    public void selectProject(BasicProject prj)
    {
        Project p = prj.getProject(sandbox, true);
        if (p != null) {
            fieldIterator.addProject(p);
        }
    }

    public DefaultMutableTreeNode buildResourceNodes(Collection set, Object obj)
    {
        // If the resource filter no longer resolves to a field, it is dropped from the iterator
        // and the control. Otherwise the iterator takes the resolved field.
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
                // A user with no labor resource is always listed. One with a resource must pass
                // both the status mode and the resource filter.
                shouldAdd = res == null || (fieldIterator.matchesFilterMode(res.getStatus()) && matchesFilter(fieldIterator.getFilterField(), res));
                if (shouldAdd) {
                    node2.add(leaf);
                    Organization org = user.getOrganization();
                    // Members without an organization fall back to the sandbox default, so
                    // addMember is never called on null.
                    if (org == null)
                        org = sandbox.getDefaultOrganization();
                    // Users are added to their organization only when they have no labor resource
                    // or addToOrganization is false.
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
                    JobClassification jc = lr.getJobClassification();
                    // Same fallback for a missing job classification.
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

    public DefaultMutableTreeNode buildProjectNode(BasicProject project)
    {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(project);
        if (project.mHasWorkPackages) {
            if (project.getWorkPackages().isEmpty()) {
                // When the project reports work packages but the set is empty, an empty-string
                // child is added so the node still has a child under it.
                n.add(new DefaultMutableTreeNode(""));
            } else {
                for (Object bwp : project.getWorkPackages()) {
                    n.add(new DefaultMutableTreeNode(bwp));
                }
            }
        }
        return n;
    }

    public DefaultMutableTreeNode buildProjectTaskNode(Project project)
    {
        DefaultMutableTreeNode n = new DefaultMutableTreeNode(project);
        ExtIterator taskList = project.getTaskListIterator();
        for (taskList.reset(); taskList.hasNext(); ) {
            Task task = (Task) taskList.next();
            // Only tasks that carry work package data become children.
            if (task.getWorkPackageData() != null)
                n.add(new DefaultMutableTreeNode(task));
        }
        return n;
    }

    public boolean matchesFilter(FilterField ff, FieldDataProvider fdp)
    {
        if (ff != null)
            try {
                FieldData d = ff.evaluate(sandbox, fdp, null);
                // A null filter matches everything. A result that is not boolean, or an evaluation
                // error, counts as no match.
                return (d instanceof FieldBooleanData) && ((FieldBooleanData) d).getValue();
            } catch (FieldGetDataException e) {
                return false;
            }
        else
            return true;
    }

    public void buildPortfolioTree()
    {
        try {
            FilterField ff = sandbox.getProjectFilter();
            Field f = Cell.resolveField(resourceBundle.getString("Project_Data_Tree_Filter"), sandbox, ff, new MasterReport.ContextProvider());
            if (f == null && ff != null) {
                ff = null;
                if (projectFilter != null) {
                    // The filter no longer resolves to a field, so the control is cleared.
                    // autoRefresh is off meanwhile so the "filtercombo.filter" listener does not
                    // call saveFavoriteFromFavoritesTree. The finally block restores it even on an
                    // exception.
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
                // Change flags are cleared on every project that getProject(sandbox, false)
                // returns, whether visible or not.
                Project project = prj.getProject(sandbox, false);
                if (project != null)
                    project.hasChanges = false;

                if (sandbox.isProjectVisible((BasicProjectInfoProvider) prj)) {
                    PortfolioFolder pf = sandbox.getPortfolioFolderById(prj.portFolderID);
                    if (pf != null)
                        pf.addNode(buildProjectNode(prj));
                    portfolioAll.children.add(prj);
                    // Each parent gets its own node from buildProjectNode because a
                    // DefaultMutableTreeNode can have only one parent. Adding the same node to a
                    // second parent would remove it from the first.
                    selectedTree.add(buildProjectNode(prj));
                    if (prj.isManagedBy(Client.getInstance().getPersonID())) {
                        lastNode.add(buildProjectNode(prj));
                        portfolioMy.children.add(prj);
                    } else {
                        for (BasicWorkPackage bwp : (Set<BasicWorkPackage>) prj.getWorkPackages()) {
                            if (bwp.isAssignedTo(Client.getInstance().getPersonID())) {
                                // Fresh node for the "My" branch. The same work package may also
                                // appear under other branches, each with its own node.
                                DefaultMutableTreeNode n = new DefaultMutableTreeNode(bwp);
                                lastNode.add(n);
                                portfolioMy.children.add(bwp);
                            }
                        }
                    }
                }
            }
            // Work packages without a listed project are shown with their project name, since they
            // appear on their own under the all-projects node.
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
            // Assigned work packages join the "My" branch only when not already there from the
            // loops above. Without the contains check the same package would be listed twice.
            for (BasicWorkPackage wp : (Set<BasicWorkPackage>) sandbox.assignedWorkPackages) {
                if (sandbox.isVersionVisible(wp.version, wp.projectActive)) {
                    if (!portfolioMy.children.contains(wp)) {
                        DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(wp);
                        lastNode.add(n2);
                        portfolioMy.children.add(wp);
                    }
                }
            }
            // An empty "My" branch is dropped. Because lastNode is null, the root-building code
            // below leaves the branch out entirely.
            if (lastNode.getChildCount() == 0) {
                lastNode = null;
                Object o = null;
            }

            // When nothing is visible, a placeholder string is added to the all-projects
            // portfolio's children, not to the tree node.
            if (selectedTree.getChildCount() == 0)
                portfolioAll.children.add(resourceBundle.getString("No_Projects_Available"));
            refreshProjectNodes();
            if (sandbox.portfolios != null && !sandbox.portfolios.isEmpty())
                portfolioNode = buildPortfolioNode(sandbox.portfolios.iterator());

            // Root children are rebuilt in a fixed order: favorites first, then the optional
            // branches, and the all-projects node last. Optional branches are added only when
            // non-null or non-empty.
            rootNode.removeAllChildren();
            rootNode.add(favoritesRootNode);
            if (portfolio != null && !portfolio.children.isEmpty())
                rootNode.add(portfolioNode2);
            if (lastNode != null)
                rootNode.add(lastNode);
            if (portfolioNode != null)
                rootNode.add(portfolioNode);
            if (sandbox.getFolderHierarchy().hasFolders()) {
                folderTreeNode = new HCTreeNode(sandbox.getFolderHierarchy());
                rootNode.add(folderTreeNode);
            } else {
                folderTreeNode = null;
            }
            rootNode.add(selectedTree);
        } finally {
            // Released in finally, so the folder hierarchy is freed whether or not the tree build
            // fails partway.
            sandbox.getFolderHierarchy().release();
        }
    }

    public DefaultMutableTreeNode buildPortfolioNode(Iterator it)
    {
        DefaultMutableTreeNode pn2 = new DefaultMutableTreeNode(folderIconProvider);
        while (it.hasNext()) {
            BasicPortfolio bp = (BasicPortfolio) it.next();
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

            // Portfolios whose children are all hidden by visibility rules are left out.
            if (n.getChildCount() > 0) pn2.add(n);
        }
        // Returns null when no portfolio has a visible child, so the caller adds no empty
        // portfolios branch.
        if (pn2.getChildCount() == 0) return null;
        return pn2;
    }

    public void applyFavorite(MasterReport.ExtReportFavorite favorite)
    {
        // The selection is stored before the trees are refreshed and restored afterwards, so
        // rebuilding the trees does not lose the favorite's selection. The context is restored
        // after that.
        favorite.applying = true;
        favorite.storeSelection(fieldIterator);
        if (refreshTrees())
            refreshFavorites();
        favorite.restoreSelection(fieldIterator);
        restoreContext(favorite.getFilterList(), ((MasterReport.ReportFavorite) favorite).report, ((MasterReport.ReportFavorite) favorite).userData);
        refreshTreeFor(favorite);
    }

    /**
     * Dispatch goes by object identity against the four trees. Any other value returns false.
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
            // The data set tree reports true even when the maintenance panel is not ready and
            // nothing is selected.
            if (maintPanel.ready) {
                selectReports(dataSetTree, true);
            }
            return true;
        }
        return false;
    }

}
