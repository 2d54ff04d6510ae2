package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observer;
import java.util.ResourceBundle;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

public class ReportDisplayPanel extends JPanel implements TreeExpansionListener, java.awt.event.ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, java.util.Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent
{
    // ----- Constants -----
    public static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle("reports.ReportDisplayPanel");
    private int mode = 0;

    // ----- State -----
    private Sandbox sandbox = Util.getSandbox();
    private boolean enabled = false;
    private boolean filtersVisible = false;
    private boolean expanded = false;
    private boolean debugMetrics = false;
    private boolean dirty = false;
    private MasterReport.ExtReportFavorite selectedFavorite = null;
    private boolean favoriteModified = false;
    public MasterReport.ExtReportFavorite activeFavorite = null;
    private ExtAction emailAction;
    private javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();

    // ----- Filter -----
    private FilterControl filterControl = null;
    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);

    // ----- Tree -----
    private ExtJTree projectTree = new HierarchicalAppendingTree();
    private SimpleIconProviderWithID fieldProvider = new SimpleIconProviderWithID(6, laborResourcesLabel);
    private SimpleIconProviderWithID costItemsProvider = new SimpleIconProviderWithID(11, resourceBundle.getString("Cost_Items"));
    private SimpleIconProviderWithID usersProvider = new SimpleIconProviderWithID(10, resourceBundle.getString("Users"));
    private DefaultMutableTreeNode favoritesRootNodeAlt = new DefaultMutableTreeNode(favoritesProvider);
    private DefaultMutableTreeNode portfolioRoot = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode cannedRoot = new DefaultMutableTreeNode();
    private DefaultMutableTreeNode categoryNode;
    private DefaultMutableTreeNode costItemsNode;
    private DefaultMutableTreeNode staticNode;
    private HCTreeNode firstHierarchyNode;
    private HCTreeNode hcResourceNode;
    private HCTreeNode hcStaticNode;
    public ArrayList menuNodes = new ArrayList();

    // ----- User Options -----
    private boolean editAllowed = true;
    private boolean costItemsVisible = true;
    private boolean addToOrganization = true;
    private ReportsUserOptions userOptions;

    // ----- Activity -----
    private boolean autoRefresh = true;

    // ----- Screens -----
    private boolean allowDesign = true;
    private boolean cannedReportsEnabled = false;
    private boolean noReportsWarned = false;
    private boolean previewEnabled2 = true;

    public void rebuildTree()
    {
        try {
            if (expanded || filtersVisible) {
                sandbox.reload();
                expanded = false;
                filtersVisible = false;
            }

            // Update filtering field list
            Field filterField = Cell.resolveField(resourceBundle.getString("Data_Tree_Resource_Filter"), sandbox, fieldIterator.getFilterField(), new MasterReport.ContextProvider());
            // A filter field that no longer resolves is cleared both from the iterator and from
            // the filter control, keeping the two in step; a field that resolves to a different
            // one only replaces the iterator's field.
            if (filterField == null  && fieldIterator.getFilterField() != null) {
                fieldIterator.setFilterField((FilterField) null);
                if (filterControl != null) {
                    // Auto refresh is switched off while the filter selection is cleared so the
                    // change does not trigger a refresh in the middle of a rebuild; the finally
                    // block restores it even if selectFilter throws.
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
                categoryNode = createTreeNode(sandbox.getResources().getItems(), fieldProvider);
            }
            else {
                categoryNode = new DefaultMutableTreeNode(fieldProvider);
            }

            // Users
            if (editAllowed) {
                staticNode = createTreeNode(sandbox.getUsers().getItems(), usersProvider);
            }
            else {
                staticNode = new DefaultMutableTreeNode(usersProvider);
            }

            // Cost items
            if (costItemsVisible) {
                costItemsNode = createTreeNode(sandbox.getCostItems().getItems(), costItemsProvider);
                // A placeholder child is added so the cost items node still shows something when
                // there are no cost items.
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
            // The three hierarchies are released whether or not the rebuild succeeded; they are
            // released here even if fetching them above failed.
            sandbox.getFirstHierarchy().release();
            sandbox.getResourceHierarchy().release();
            sandbox.getStaticHierarchy().release();
        }
        rebuildMenu();
    }

    /**
     * Returns the payload of a tree node, using getUserObject2 for HCTreeNode; any other object is
     * returned as is.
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
        // menuNodes is replaced, not cleared, and the popup is rebuilt from it in the same order,
        // which syncTreeWithMenu relies on.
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
            Object obj = resolveUserObject(nodeIterator.next());
            boolean displayNode = true;
            if (obj instanceof InternalIdProvider) {
                int id = (int) ((InternalIdProvider) obj).getInternalId();
                // Items whose ids are in activeItemIds were hidden last time, so they start
                // unchecked; nodes without an internal id always start checked.
                if (userOptions.activeItemIds.contains(new Integer(id))) {
                    displayNode = false;
                }
            }

            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(obj.toString(), displayNode);
            menuItem.addItemListener(itemListener);
            popupMenu.add(menuItem);
        }
        // Applies the initial check states to the tree, since adding items with a preset state
        // fires no listener yet.
        syncTreeWithMenu();
    }

    public void syncTreeWithMenu()
    {
        boolean needRefresh = false;
        int nodeCount = 0;

        userOptions.activeItemIds.clear();

        for (int i = 0; i < popupMenu.getComponentCount(); i++) {
            JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) popupMenu.getComponent(i);
            // The popup items and menuNodes share the same order, so the item at index i controls
            // the node at index i; rebuildMenu keeps them aligned, and adding a menu item
            // elsewhere would break this pairing.
            MutableTreeNode node = (MutableTreeNode) menuNodes.get(i);
            Object userObject = resolveUserObject(node);

            if (menuItem.isSelected()) {
                if (!portfolioRoot.isNodeChild(node)) {
                    // Inserting at nodeCount keeps the shown nodes in menu order, since nodeCount
                    // counts the checked items already placed.
                    portfolioRoot.insert(node, nodeCount);
                    needRefresh = true;
                }
                nodeCount++;
            }
            else {
                // An unchecked node's user object must be an InternalIdProvider, otherwise this
                // cast throws; its id is recorded so rebuildMenu shows the item unchecked next
                // time.
                userOptions.activeItemIds.add(new Integer((int) ((InternalIdProvider) userObject).getInternalId()));
                if (portfolioRoot.isNodeChild(node)) {
                    portfolioRoot.remove(node);
                    needRefresh = true;
                }
            }
        }

        // If the visibility of the users, cost items or resource node no longer matches its flag,
        // the flags take the tree's state and the whole tree is rebuilt, because those nodes are
        // built differently (populated or empty) depending on the flag.
        if ((portfolioRoot.isNodeChild(staticNode) != editAllowed)
                || (portfolioRoot.isNodeChild(costItemsNode) != costItemsVisible)
                || (portfolioRoot.isNodeChild(categoryNode) != addToOrganization))
        {
            editAllowed = portfolioRoot.isNodeChild(staticNode);
            costItemsVisible = portfolioRoot.isNodeChild(costItemsNode);
            addToOrganization = portfolioRoot.isNodeChild(categoryNode);
            // rebuildTree calls rebuildMenu, which calls this method again; the recursion stops
            // because after the flags are copied from the tree the condition above no longer holds
            // unless the menu state disagrees again.
            rebuildTree();
        }
        else if (needRefresh) {
            DefaultTreeModel treeModel = (DefaultTreeModel) projectTree.getModel();
            treeModel.nodeStructureChanged(portfolioRoot);
        }
    }

    public void loadTreeData()
    {
        // The design tree is built only when design is allowed; canned reports are filled
        // separately and only warn about emptiness when design is off.
        if (allowDesign) {
            rebuildTree();
            buildPortfolioTree();
        }

        if (cannedReportsEnabled) {
            cannedRoot.removeAllChildren();
            CannedReportObject.populateReportTree(sandbox, cannedRoot, previewEnabled2);

            // Display proper message if no reports are installed
            if (!allowDesign) {
                // The title message is changed only when the empty/non-empty state flips, tracked
                // by noReportsWarned, so it is not reset on every load.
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
}
