package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Report browser panel: keeps the favorites, project and canned-report trees, the category combo
 * and the filter labels in step with the sandbox, and saves edited or deleted reports back through
 * it.
 */
public class ReportDisplayPanel extends JPanel
        implements TreeExpansionListener, ComponentListener, ClientListener,
            MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider,
            PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator,
                PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {

    public static final ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");

    private boolean initialized = false;
    private boolean modified = false;
    private int reportsUpdated = 0;
    private Sandbox sandbox = Util.getSandbox();

    private boolean loading = false;
    private boolean changed = false;
    private boolean dirty = false;
    private boolean updating = false;
    private boolean restoring = false;
    private MasterReport.ExtReportFavorite pendingFavorite2 = null;
    private boolean favoriteModified = false;
    private MasterReportList reportList;
    private MasterReport view;
    public MasterReport.ExtReportFavorite currentFavorite = null;

    public CannedReportObject cannedReport;
    private Stack backStack = new Stack();
    private Stack forwardStack = new Stack();
    private static transient ArrayList searchNodes = null;

    private ExtJToolBar toolBar = ExtJToolBar.createDefault();
    private ExtJButton forwardButton = new ExtJButton();
    private ExtJButton backButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();
    private boolean previewEnabled = true;

    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree cannedTree = new ExtJTree(true);
    private ExtJTree projectTree = new HierarchicalAppendingTree();

    private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode portfolioRoot = new DefaultMutableTreeNode();

    private DefaultMutableTreeNode cannedRoot = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode selectedNode;
    private DefaultMutableTreeNode lastNode = null;
    private DefaultMutableTreeNode portfolioNode;
    private HCTreeNode folderTreeNode;
    private BasicPortfolio portfolio = null;
    private DefaultMutableTreeNode categoryNode;
    private DefaultMutableTreeNode costItemsNode;
    private boolean autoRefresh = true;
    private boolean savingFavorite = false;
    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
    private ExtJLabel projectLabel = new ExtJLabel();
    private ExtJLabel formatLabel = new ExtJLabel();
    private ExtJLabel pageLabel = new ExtJLabel();
    private ExtJLabel filterLabel = new ExtJLabel();
    private boolean allowDesign = true;
    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
    public ReportMaintPanel maintPanel = null;
    public boolean saveFailed = false;

    /**
     * Saves reports in state 3 as updates and every deleted report as a removal in one saveObjects
     * call, then any category flags, then the rest of the list; the save button stays enabled if
     * updates remain or the save failed.
     */
    public void saveChanges(ActionEvent evt) {

        // The current view is checked against its dataset before it is gathered, so it is saved in
        // its checked form.
        if (view != null && view.getState() == 3) {
            view.checkDataset(sandbox, false);
        }

        HashMap reports = new HashMap();
        if (reportList.getReports() != null) {
            Iterator iter = reportList.getReports().iterator();
            while (iter.hasNext()) {
                MasterReport view2 = (MasterReport) iter.next();
                if (view2.getState() == 3) {
                    // FALSE marks an update; TRUE below marks a deletion. A report present in both
                    // lists ends up as a deletion, because the deleted loop runs second and
                    // overwrites the key.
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

        // Skipping the call when nothing is collected avoids an empty save round trip.
        if (reports.size() > 0) {
            sandbox.saveObjects(MasterReport.class, reports);
            reports.clear();
        }
        // The repository is prepared before the category flags are saved. The flags are cleared
        // afterwards so the next save does not send them again.
        if (maintPanel.getCategoryFlags().size() > 0) {
            sandbox.getRepository().prepare(sandbox);
            sandbox.saveObjects(MasterReport.ReportCategory.class, maintPanel.getCategoryFlags());
            maintPanel.getCategoryFlags().clear();
        }
        boolean success = reportList.saveAll(sandbox, reportsUpdated);
        // A nonzero reportsUpdated or a failed saveAll keeps the panel modified, so the user can
        // try again.
        modified = reportsUpdated != 0 || !success ? true : false;
        saveFailed = !success;

        saveButton.getAction().setEnabled(modified);
        // In report-set mode the category combo is left as it is.
        if (!isReportSetMode()) {
            rebuildCategoryCombo();
        }
    }

    /**
     * Rebuilds the trees when the version or filter mode no longer match
     */
    public boolean refreshTrees() {
        // The local changed shadows the field; only the return value reports whether a tree was
        // rebuilt.
        boolean changed = false;
        boolean oldSaving2 = savingFavorite;
        boolean oldAuto = autoRefresh;
        // Auto refresh is turned off and savingFavorite is forced on while trees are rebuilt, so
        // selection events from the rebuild do not trigger previews or favorite saves. The finally
        // block restores the caller's values, even when this call is nested.
        autoRefresh = false;
        savingFavorite = true;
        try {
            if (!isVersionSelected(sandbox.getVersion())) {
                selectVersion(sandbox.getVersion());
                // Expanded paths are captured before the rebuild, because nodeStructureChanged
                // collapses the tree.
                ArrayList expanded = expandedPaths(favoritesTree);
                rebuildTree();
                ((DefaultTreeModel) favoritesTree.getModel()).nodeStructureChanged(rootNode);
                restoreExpandedPaths(expanded, favoritesTree);
                changed = true;
            }
            // The format combo index is compared directly with the filter mode, so the combo's
            // item order must match the filter mode numbering.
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

        // This is reset to true, not to its previous value, when the method exits.
        autoRefresh = false;
        try {
            refreshTrees();
            if (expanded != null) {
                favoritesTree.clearSelection();
                restoreSelectedPaths(favoritesTree, expanded);
                projectTree.clearSelection();
                restoreSelectedPaths(projectTree, expanded);

            } else {
                // find tree nodes for items
                LinkedNodeList items = new LinkedNodeList();
                fieldIterator.collectDefault(items);

                TreePath[] oldFav = favoritesTree.getSelectionPaths();
                favoritesTree.clearSelection();
                if (!items.isEmpty()) {

                    LinkedList favPaths = new LinkedList();
                    LinkedNodeList favSelected = new LinkedNodeList();

                    Iterator iter = fieldIterator.iterateItems();
                    while (iter.hasNext()) {
                        Object item = iter.next();
                        if (item instanceof BasicPortfolio && portfolioNode != null) {
                            BasicPortfolio port = (BasicPortfolio)item;
                            Enumeration iter2 = portfolioNode.children();
                            while (iter2.hasMoreElements()) {
                                Object item2 = iter2.nextElement();
                                // Portfolios are matched to tree children by display string, so
                                // two portfolios with the same name would both be selected.
                                if (item2.toString().equals(port.toString())) {
                                    favPaths.add(new TreePath(favoritesTree.getModel().getRoot()).pathByAddingChild(portfolioNode).pathByAddingChild(item2));
                                }
                            }
                        }
                        if (item instanceof PortfolioFolder && folderTreeNode != null) {
                            PortfolioFolder portfolioFolder = (PortfolioFolder)item;
                            TreePath treePath = new TreePath(favoritesTree.getModel().getRoot());
                            Stack parentStack = new Stack();
                            // This walks up to the root folder. The root is popped first because
                            // folderTreeNode already represents it; the remaining folders are then
                            // matched one level at a time from the top.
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
                                    // If no child matches a folder, the path stops at the deepest
                                    // match and that partial path is still selected.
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

                    // The old selection is reused only when no portfolio or folder item produced a
                    // path. Projects already covered are removed from items so they are not
                    // selected twice.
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

                    // For each portfolio or folder path, a child project is checked against the
                    // remaining items. If every child project is wanted, the parent node is
                    // selected; otherwise only the wanted children are. For example, a folder with
                    // 3 projects of which 2 are wanted gives 2 child paths instead of the folder.
                    if (!items.isEmpty() && !favPaths.isEmpty()) {
                        LinkedList tempPath = new LinkedList();
                        Iterator iter2 = favPaths.iterator();
                        while (iter2.hasNext()) {
                            TreePath path2 = (TreePath)iter2.next();
                            TreeNode portNode = (TreeNode)path2.getLastPathComponent();
                            // Children that are not projects do not clear found.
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

                    // The same all-or-some rule is applied to the children of the last selected
                    // node.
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
                                    // When the model root has a single child, the path starts at
                                    // that child, which matches a tree whose root is hidden or
                                    // collapsed into one level.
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

                // The second phase works from every item, not only the defaults, and selects in
                // projectTree.
                items.clear();
                fieldIterator.collectAll(items);

                TreePath[] oldProj = projectTree.getSelectionPaths();
                projectTree.clearSelection();
                if (!items.isEmpty()) {
                    LinkedNodeList projSelected = new LinkedNodeList();
                    LinkedNodeList catSelected = new LinkedNodeList();

                    // Check for selected folders
                    if (oldProj != null) {
                        for (int i = 0; i < oldProj.length; i++) {

                            Object last = resolveUserObject((oldProj[i].getLastPathComponent())) ;
                            // Previously selected categories are kept only as places to search;
                            // they are not selected again by this loop.
                            if (last instanceof HierarchicalCategory) {
                                catSelected.add(oldProj[i]);
                            } else if (items.contains(last)) {
                                projSelected.add(oldProj[i]);
                                items.remove(last);
                            }
                        }
                    }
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
                                    // found is set here but not read afterwards.
                                    if (!found) found = true;
                                    if (items.isEmpty()) break;
                                }
                            }
                        }
                    }

                    try {
                        // Previews are suppressed while many selection paths are added, and
                        // re-enabled in finally even if selection throws.
                        previewEnabled = false;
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

                        // Items still unmatched are looked for anywhere under portfolioRoot. The
                        // first node in depth-first order wins, and its full path is built from
                        // the root down.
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
        updateLabels();
    }

    /**
     * Collects the reports under the selected nodes into maintPanel. It returns false and changes
     * nothing when the tree has no selection.
     */
    public boolean selectReports(JTree tree, boolean force) {

        TreePath[] paths = tree.getSelectionPaths();

        if (paths != null) {
            TreeSet sorted = null;
            Iterator iter = reportList.getReports().iterator();
            // When sorted by category, each report's flags field is overwritten with its position
            // in the list, so the TreeSet keeps list order. Otherwise reports rely on their
            // natural ordering.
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
                        // A selected non-report node contributes the user objects of its direct
                        // children only, not deeper descendants.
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
     * Refills the category combo with the accessible, allowed categories and tries to keep the old
     * selection. The combo is sized to the widest name plus 20 pixels, capped at the width of 17
     * "M" characters plus 4.
     */
    public void rebuildCategoryCombo() {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        Dimension dim = categoryCombo.getPreferredSize();
        dim.width = 0;
        Object oldItem = categoryCombo.getSelectedItem();
        // Cleared while items change, so category listeners can ignore intermediate events; set
        // again before the final onCategoryChanged call.
        initialized = false;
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
            // A placeholder "All" category with id 0 is added so the combo is never empty and
            // index 0 is always valid.
            categoryCombo.addItem(new MasterReport.ReportCategory(resourceBundle.getString("All"), 0));
        }
        if (oldItem != null) {
            categoryCombo.setSelectedItem(oldItem);
        }
        if (categoryCombo.getSelectedIndex() == -1) {
            categoryCombo.setSelectedIndex(0);
        }
        int max = fm.stringWidth("MMMMMMMMMMMMMMMMM") + 4;
        if (max < dim.width) {
            dim.width = max;
            categoryCombo.setPreferredSize(dim);
        } else {
            // A null preferred size lets the combo compute its own size when the widest name fits
            // under the cap.
            categoryCombo.setPreferredSize(null);
        }
        categoryCombo.setMaximumSize(categoryCombo.getPreferredSize());
        categoryCombo.setMinimumSize(categoryCombo.getPreferredSize());
        initialized = true;
        onCategoryChanged(null);
    }

    /**
     * Does nothing unless the panel is dirty. It drops every cached node reference so nothing
     * points into the cleared trees, and resets undo history before the client refresh.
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
        loading = true;
        reportList.getUndoManager().reset();
        Client.refreshAll();
        saveState();
    }

    private void reloadReports() {
        CursorMgr.pushWaitCursor();
        try {
            // Unmodified lists are reloaded from a clean copy; modified ones are only validated,
            // so unsaved edits survive.
            if (!modified) {
                reportList.loadCleanCopy(sandbox);
            } else {
                reportList.validate(sandbox);
            }
            reportList.reportsChanged = true;
            buildTrees();
            fieldIterator.clearItems(true);
            // Navigation history refers to nodes that no longer exist once the trees are rebuilt,
            // so it is cleared.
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
            // The wait cursor is popped even if reloading throws; loading stays true in that case.
            CursorMgr.popCursor();
        }
    }

    public void updateLabels() {
        String str = fieldIterator.toLabelString();
        // An empty filter is shown as "None" for both text and tooltip.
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

        // The format and project labels reuse the tooltips of the page and filter labels.
        formatLabel.setToolTipText(pageLabel.getToolTipText());

        boolean multiVersion = false;
        // The version prefix is added only when a version other than index 0 is chosen and some
        // selected portfolio differs from the panel's portfolio.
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

}
