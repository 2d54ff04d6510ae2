package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.docking.Cargo;
import com.selsaza.psnext.docking.CargoEvent;
import com.selsaza.psnext.docking.CargoEventListener;
import com.selsaza.psnext.docking.Port;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.InstanceState;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizationTreeGrid;
import com.selsaza.psnext.framework.Plugin;
import com.selsaza.psnext.framework.ProjectTreeGrid;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SandboxProvider;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.projectplanner.ProjectOpenNode;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ActivePreferenceItemProvider;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

public class CollaborationIssuesView extends JPanel implements 
Observer, SandboxProvider, CollaborationGridView, 
PortUtilities.BestFocusableComponentProvider, Plugin, MessageListener, CargoEventListener, 
ActiveItemPreferenceListProvider, ActivePreferenceItemProvider, ViewPreferences.IndexProvider 
{

    public CollaborationGrid issuesGrid;
    public ForumTopicTree topicTree;
    private ForumPreference.ForumPreferenceContainer preferenceContainer;
    
    public HashMap nodeCache;
    public HashMap issueCache;
    public boolean ready;
    
    // Used to store the ids of the projects/organizations we want to show.
    public HashSet projectIds;
    public HashSet organizationIds;
    public HashSet projectsWithWorkPackages;

    // Used in refreshing the view.
    private long cacheVersion;
    public CollaborationNodeExpansionState expansionState;
    
    // Needed for the grid.
    public ForumGridDataModel gridDataModel;
    public ForumGridColModel gridColModel;
    public ForumGridRowModel gridRowModel;
    
    // Action listeners.
    public NewDocumentActionListener newDocumentListener;
    public NewIssueActionListener newIssueListener;
    public DeleteActionListener deleteListener;
    public NewPostActionListener newPostListener;
    public TaskLinkActionListener taskLinkListener;
    public TaskUnlinkActionListener taskUnlinkListener;
    
    // Used to print the view.
    private PagePrinter.PrintCommandHelper printHelper;
    public CollaborationDataCache dataCache = null;
    
    // The docking port we live on
    public Port port = null;
    
    // The docking component we live on
    public DockableComponent dockable;
    
    
    public CollaborationIssuesView(CollaborationDataCache dataCache, Port port, DockableComponent dockable) {
        this.issuesGrid = null;
        this.topicTree  = null;
        this.preferenceContainer =   null;
        this.nodeCache  = new HashMap();
        this.issueCache = new HashMap();
        this.ready      = false;
        this.projectIds = new HashSet();
        this.organizationIds = new HashSet();
        this.projectsWithWorkPackages = new HashSet();
        
        this.dataCache = dataCache;
        // The cache refresh count is recorded here; init compares it again and refreshes only when
        // the cache has refreshed since then.
        this.cacheVersion = this.dataCache.getRefreshCount();
        
        this.port = port;
        this.dockable = dockable;
        
        // Set the state of the expanded folders.
        if (this.dataCache.documentExpansionState != null) {
            // The expansion state is copied from the cache's stored state when there is one;
            // otherwise a new state is made from the current refresh count.
            this.expansionState = new CollaborationNodeExpansionState(this.dataCache.documentExpansionState);
        } else {
            this.expansionState = new CollaborationNodeExpansionState(this.dataCache.getRefreshCount());
        }
        ready = true;

        // The preference container must exist before the models and grid below, which all take it
        // as a parameter.
        preferenceContainer = new ForumPreference.ForumPreferenceContainer(this, dockable.getInstanceState().createPreferenceManager(16, 64L));

        // Set the correct sandbox in the preference.
        preferenceContainer.getPreference().getGridPreference(Util.getSandbox()).setSandbox(Util.getSandbox());

        // Create the new models and add the grid.
        topicTree       = new ForumTopicTree(true);
        this.gridDataModel  = new ForumGridDataModel(this, topicTree, preferenceContainer, 17);
        this.gridRowModel   = new ForumGridRowModel(this,  preferenceContainer);
        this.gridColModel   = new ForumGridColModel(preferenceContainer, true);
        this.issuesGrid = new CollaborationGrid(this.dataCache, this, Util.getSandbox(), this.gridDataModel, this.gridRowModel, this.gridColModel, 17);
        this.setLayout(new ExtGridBagLayout());
        this.add(this.issuesGrid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,  GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Find the ProjectTreeView cargo.
        Cargo projectCargo   = this.port.findCargo("COLLABTREE_VIEW");
        
        // Fill the project/organization collections with the IDs of the objects we want to display.
        if (projectCargo != null && projectCargo.getContent() != null) {
            collectProjectIds(((ProjectTreeView)projectCargo.getContent()).getTreeGrid());
        }
        
        Cargo orgCargo       = this.port.findCargo("COLLAB_ORGTREE_VIEW");
        if (orgCargo != null && orgCargo.getContent() != null) {
            collectOrganizationIds((OrganizationTreeGrid)((OrgTreeView)orgCargo.getContent()).getGrid());
        }

        // Set up the print helper and build the tree.
        this.printHelper = new PagePrinter.PrintCommandHelper(this.dockable, new PagePrinter.BasicPrintPageIteratorWrapper(issuesGrid.getGridComponent(), Rights.collaborationLabel), false);
        // The tree is built last, after the grid, the id sets and the print helper are in place.
        rebuildTree();

    }

    /**
     * Returns the dockable this view lives on.
     * @return The dockable.
     */
    @Override
    public DockableComponent getDockable() {
        return dockable;
    }

    /**
     * This method rebuilds the tree.
     */
    private void rebuildTree() {

        // Return if we are not supposed to refresh.
        if (this.dataCache.isSuppressRefresh()) {
            return;
        }
        
        // Wipe out current tree.
        int index = 0;
        // The cache trees are refreshed first, and the topic tree root is emptied before anything
        // is reinserted. Without the clear, every rebuild would append duplicate subtrees after
        // the old ones.
        this.dataCache.refreshTrees();
        this.expansionState.focusNode = null;
        ForumTreeNode topicTreeRoot = (ForumTreeNode)this.topicTree.getRoot();
        topicTreeRoot.removeAllChildren();
        
        // Get the tree roots.
        ForumTreeNode issuesRoot    = (ForumTreeNode)this.dataCache.issueTree.getRoot();
        ForumTreeNode projectFolder = this.dataCache.issueTree.getProjectFolderNode();
        ForumTreeNode docRoot       = (ForumTreeNode)this.dataCache.documentTree.getRoot();
        
        // Get the preference.
        ForumIssuePreference preference = (ForumIssuePreference)this.getPreferenceItem();
        
        // Build the filter for the tree.
        FilterList filter = preference.getFilterList();
        InstanceState.FilterManager filterManager = dockable.getInstanceState().createFilterManager(17);

        HashSet projectsToLoad       = null;
        HashSet organizationsToLoad  = null;
        // Only grouped preferences restrict loading to the collected project and organization ids.
        // Otherwise both sets stay null and nothing is restricted by id.
        if (preference.getGrouped()) {
            projectsToLoad      = this.projectIds;
            organizationsToLoad = this.organizationIds;
        }
        
        // With hidden items shown, each issue-tree child and the organization document root get
        // their own subtree, and the grouping happens afterwards. Without them, one filtered tree
        // is built from the project folder and document root.
        if(preference.getShowHidden()) {

            // Add a subtree for each child of the issue tree.
            if (issuesRoot.hasChildren()) {
                Enumeration issueEnumarator = issuesRoot.children();
                while(issueEnumarator.hasMoreElements()) {
                    ForumTreeNode node = ((ForumTreeNode)issueEnumarator.nextElement()).buildTree(23, projectsToLoad, this.projectsWithWorkPackages, filter, filterManager, this.expansionState, this.dataCache);
                    if (node != null) {
                        topicTree.insertNodeInto(node, topicTreeRoot, index++);
                    }
                }
            }
            
            // Add the organization documents.
            if (docRoot != null && docRoot.isOrganization) {
                ForumTreeNode node = docRoot.buildTree(23, organizationsToLoad, this.projectsWithWorkPackages, filter, filterManager, this.expansionState, this.dataCache);
                if(node != null) {
                    topicTree.insertNodeInto(node, topicTreeRoot, index++);
                }
            }
            
            // Group the children by the preferred field.
            ((ForumTreeNode)this.topicTree.getRoot()).groupChildrenByField(preference.getSortList());
            
        } else {

            // Build the union of all of the project IDs and all the organization IDs.
            HashSet union = null;
            if (projectsToLoad != null) {
                if (union == null) {
                    union = new HashSet();
                }
                union.addAll(projectsToLoad);
            }
            if (organizationsToLoad != null) {
                if (union == null) {
                    union = new HashSet();
                }                
                union.addAll(organizationsToLoad);
            }
            
            // Refresh the nodes for just these projects/organizations.
            this.dataCache.reloadTreeNodes(false, union, this.projectsWithWorkPackages);
            
            // Build the tree - the only tree in this case.
            ForumIssueComparator comparator = new ForumIssueComparator((ForumIssuePreference)this.getPreferenceItem());
            topicTree.insertNodeInto(ForumTreeNode.buildFilteredTree(projectFolder, docRoot, 23, union, this.projectsWithWorkPackages, filter, filterManager, comparator, this.expansionState, this.dataCache, preference.getSortList()), topicTreeRoot, index++);
            
        }
        
        // Set up the row index in the tree.
        topicTree.rebuildRowIndex();
        
    }
    
    /**
     * If we are currently displayed, refresh
     */
    private void refreshIfDisplayed() {

        // Do not attempt to refresh the tree before we're fully loaded.
        if (!this.ready) {
            return;
        }
        
        // See if we are currently displayed.
        if (this.isDisplayed()) {
            // The current preference item is reapplied and its observer reattached before the
            // preference is read, so the checks below use the preference the manager now has
            // selected.
            preferenceContainer.setPreference((ForumIssuePreference)preferenceContainer.getPreferenceManager().getCurrentItem());
            preferenceContainer.attachObserver();
            
            // Changes in the filters or showHidden require a reload of the tree.
            ForumPreference preference = this.preferenceContainer.getPreference();
            // Tree nodes are loaded again when a non-empty filter list is set or hidden items are
            // not shown. For example, with showHidden true and an empty filter list, only
            // refreshGrid runs.
            if((preference.getFilterList() != null && !preference.getFilterList().isEmpty()) || !preference.getShowHidden()) {
                HashSet projectsToLoad       = null;
                HashSet organizationsToLoad  = null;
                if (preference.getGrouped()) {
                    projectsToLoad      = this.projectIds;
                    organizationsToLoad = this.organizationIds;
                }

                // Build the union of all of the project IDs and all the organization IDs.
                HashSet union = null;
                if (projectsToLoad != null) {
                    if (union == null) {
                        union = new HashSet();
                    }
                    union.addAll(projectsToLoad);
                }
                if (organizationsToLoad != null) {
                    if (union == null) {
                        union = new HashSet();
                    }                
                    union.addAll(organizationsToLoad);
                }
                
                this.dataCache.loadTreeNodes(false, union, this.projectsWithWorkPackages);
            }
            
            refreshGrid();
        }
    }
    
    /**
     * Observer callback - refresh if we are displayed.
     */
    @Override
    public void update(Observable obs, Object arg) {
        refreshIfDisplayed();
    }

    /**
     * Refresh the grid.
     */
    public void refreshGrid() {
        // The current preference is reapplied here as well, because refreshGrid can be called
        // directly from messages without going through refreshIfDisplayed.
        this.preferenceContainer.setPreference((ForumIssuePreference)this.preferenceContainer.getPreferenceManager().getCurrentItem());
        preferenceContainer.attachObserver();
        
        // Rebuild the tree.
        rebuildTree();
        
        // Change the selection flag and clear the selection.
        this.dataCache.setSelectionFlag(true);
        this.issuesGrid.setSelection(-1, -1, -1, -1);
        
        // Set the column editability.
        this.issuesGrid.setColumnEditability(((ForumIssuePreference)this.preferenceContainer.getPreference()).getGridPreference(Util.getSandbox()).columnPreference.getEditability());
        
        // Reset the row model and focus on the requested node.
        this.gridRowModel.invalidateCache();
        // focusNode is cleared at the start of every rebuild, so a row is focused only when the
        // rebuild just run set a new one.
        if (this.expansionState.focusNode != null) {
            int row = this.topicTree.getRow(this.expansionState.focusNode);
            if (row >= 0) {
                
                // If this is a moved node, pretend it is not there.
                if (((ForumIssuePreference)this.preferenceContainer.getPreference()).getShowHidden() && expansionState.focusNode.isMoved()) {
                    row = -1;
                }
                
                // Focus on this row.
                this.issuesGrid.focusRow(row);
                this.issuesGrid.scrollToFocus();
            }
        }
        
        // Reset the selection flag.
        this.dataCache.setSelectionFlag(false);
    }

    /**
     * Refresh the view and focus on the correct node
     */
    public void refreshIssuesView() {
        ForumTreeNode dirtyNode   = this.dataCache.getIssueNode();
        boolean       focusIssues = false;

        // Set the expansion state to show our new dirty item.
        if ((dirtyNode != null) && (dirtyNode.issue != null)) {
            focusIssues = true;
            this.expansionState.addAncestors(dirtyNode, this.dataCache);
        }

        // Refresh the grid.
        refreshGrid();
        
        // Focus on the issues grid.
        if (focusIssues) {
            this.port.focusCargo(this.port.findCargo("COLLABISSUES_VIEW"));
        }
    }
    
    /**
     * Returns true if anything on this view is currently displayed.
     * @return True if the view has a graphics context.
     */
    public boolean isDisplayed() {
        // A null graphics context is taken to mean the panel is not shown, so refreshes are
        // skipped while it is hidden.
        Graphics graphics = this.getGraphics();
        if (graphics == null) {
            return false;
        } else {
            graphics.dispose();
            return true;
        }
    }
    
    @Override
    public Sandbox getSandbox() {
        return Util.getSandbox();
    }

    @Override
    public ForumTopicTree getTopicTree() {
        return this.topicTree;
    }
    
    @Override
    public CollaborationNodeExpansionState getExpansionState() {
        // Handing out the expansion state also stores it back on the data cache. A view built
        // later from the same cache then starts with the same expanded nodes, see the constructor.
        this.dataCache.documentExpansionState = this.expansionState;
        return this.expansionState;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The focus component is this panel itself, so showing the view requests focus for the
        // panel.
        getFocusComponent().requestFocus();
    }

    @Override
    public Component getFocusComponent() {
        return this;
    }

    /**
     * Registers this view for messages and cargo events, and attaches the action listeners.
     * start() removes the same registrations, so the two must list the same listeners.
     */
    @Override
    public void init() {
        Util.getSandbox().getMessageCenter().addMessageListener(this);
        this.port.addCargoEventListener(this);
        
        // Create the new action listeners.
        this.newDocumentListener = new NewDocumentActionListener();
        this.newIssueListener    = new NewIssueActionListener();
        this.deleteListener      = new DeleteActionListener();
        this.newPostListener     = new NewPostActionListener();
        this.taskLinkListener    = new TaskLinkActionListener();
        this.taskUnlinkListener  = new TaskUnlinkActionListener();
        
        // Attach the action listeners.
        this.dockable.registerActionListener(ExtActionIDs.NEW_DOCUMENT, this.newDocumentListener);
        this.dockable.registerActionListener(ExtActionIDs.NEW_ISSUE, this.newIssueListener);
        this.dockable.registerActionListener(ExtActionIDs.DELETE,   this.deleteListener);
        this.dockable.registerActionListener(ExtActionIDs.NEW_POST, this.newPostListener);
        this.dockable.registerActionListener(ExtActionIDs.TASK_LINK, this.taskLinkListener);
        this.dockable.registerActionListener(ExtActionIDs.TASK_UNLINK, this.taskUnlinkListener);
        
        // Register the print helper.
        if (this.printHelper != null) {
            this.printHelper.register();
        }
        
        // Refresh ourselves.
        if (this.cacheVersion != this.dataCache.getRefreshCount()) {
            this.cacheVersion = this.dataCache.getRefreshCount();
            refreshIssuesView();
        }
    }

    @Override
    public boolean isEnabled3() {
        return true;
    }

    @Override
    public void start() {
        // start() undoes the registrations made in init rather than adding any.
        Util.getSandbox().getMessageCenter().removeMessageListener(this);
        
        // Detach the action listeners.
        this.dockable.unregisterActionListener(ExtActionIDs.NEW_DOCUMENT, this.newDocumentListener);
        this.dockable.unregisterActionListener(ExtActionIDs.NEW_ISSUE, this.newIssueListener);
        this.dockable.unregisterActionListener(ExtActionIDs.DELETE,   this.deleteListener);
        this.dockable.unregisterActionListener(ExtActionIDs.NEW_POST, this.newPostListener);
        this.dockable.unregisterActionListener(ExtActionIDs.TASK_LINK, this.taskLinkListener);
        this.dockable.unregisterActionListener(ExtActionIDs.TASK_UNLINK, this.taskUnlinkListener);
        if (this.printHelper != null) {
            this.printHelper.unregister();
        }
        this.port.removeCargoEventListener(this);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void stop() {
    }

    @Override
    public void unload() {
        refreshGrid();
    }
    
    /**
     * 
     * @param obj the object that was sent in the message
     * @param id the message id.
     */
    @Override
    public void onMessage(Object obj, int id) {
        switch (id) {
          case 156:
              // Our data sources refreshed.
              refreshIfDisplayed();
              break;
          case 179:
              // The project tree changed.
              collectProjectIds((ProjectTreeGrid)obj);
              refreshIfDisplayed();
              break;
          case 180:
              // The organization tree changed.
              collectOrganizationIds((OrganizationTreeGrid)obj);
              refreshIfDisplayed();
              break;
          case 190:
              refreshIfDisplayed();
              break;
          case 110:    
              refreshGrid();
              break;    
          case 185:
              // Refresh the view and focus on the current node
              refreshIssuesView();
              break;
          case 182:
          case 183:
              // Refresh if the issue node holds an issue.
              ForumTreeNode issueNode = this.dataCache.getIssueNode();
              // Messages 182 and 183 refresh only when the cache's issue node holds an issue.
              if ((issueNode != null) && (issueNode.issue != null)) {
                  refreshGrid();
              }
              break;
          case 188:
              refreshGrid();
              break;
          default:
              break;
        }
    }

    /**
     * Fills the project collection with all of the project IDs of the rows in the given tree.
     * @param tree The tree that has projects from which ids should be collected.
     */
    public void collectProjectIds(ProjectTreeGrid tree) {
        
        // Clear out the current collection.
        this.projectIds.clear();
        this.projectsWithWorkPackages.clear();
        
        // Get a collection of all of the rows in the tree.
        Iterator rows = tree.getRows(new HashSet(), true).iterator();

        // Build a collection of the application IDs of the displayed projects.
        ForumIssuePreference preference = (ForumIssuePreference)this.getPreferenceItem();
        while(rows.hasNext()) {
            ProjectOpenNode poNode = (ProjectOpenNode)rows.next();
            this.projectIds.add(Long.toString(poNode.getInternalId8()));
            // Only an expanded project that has work packages is added to
            // projectsWithWorkPackages. Ids are stored as decimal strings, the same form as the
            // organization ids.
            if ((poNode.getObject() instanceof BasicProject) && ((BasicProject)poNode.getObject()).mHasWorkPackages && poNode.isExpanded()) {
                this.projectsWithWorkPackages.add(Long.toString(poNode.getInternalId8()));
            }
            
            // For work packages, refresh the owner nodes of their project.
            if (preference.getGrouped()) {
                if (poNode.getObject() instanceof BasicWorkPackage) {
                    BasicWorkPackage wp = (BasicWorkPackage)poNode.getObject();
                    this.dataCache.refreshOwnerNodes(wp.projectId, true);
                }
            }
        }
        
    }
    
    /**
     * Fills the organization collection with all of the organization IDs of the rows in the given tree.
     * @param tree The tree that has organizations from which ids should be collected.
     */
    public void collectOrganizationIds(OrganizationTreeGrid tree) {
        
        // Clear out the current collection.
        this.organizationIds.clear();
        
        // Get a collection of all of the rows in the tree.
        Iterator rows = tree.getRows(new HashSet(), true).iterator();

        // Build a collection of the IDs of the displayed organizations.
        while(rows.hasNext()) {
            Organization org = (Organization)rows.next();
            // The organization's internal id is stored as a decimal string so it can share the
            // union set with the project ids in rebuildTree.
            this.organizationIds.add(Long.toString(org.getInternalId()));
        }
        
    }

    /**
     * @param event -- a CargoEvent instance
     * @see com.selsaza.psnext.docking.CargoEventListener#onCargoEvent(com.selsaza.psnext.docking.CargoEvent)
     */
    @Override
    public void onCargoEvent(CargoEvent event) {
    	
    	// Reacts only to event type 4 on a cargo whose content is this view; it replays the grid's
    	// current selection as a type-2 selection event so the grid pushes that selection out
    	// again.
    	if(event.getType() == 4 && event.getCargo().getContent() == this) {
    		
    		GridSelectionEvent selectionEvent = new GridSelectionEvent(this.issuesGrid, 2, this.issuesGrid.getSelectionRow(), this.issuesGrid.getSelectionColumn());
    		issuesGrid.onSelectionChanged(selectionEvent);
 
    	}
    }

    /* (non-Javadoc)
     * returns the current preference list.
     * @see com.selsaza.psnext.util.ActiveItemPreferenceListProvider#getPreferenceList()
     */
    @Override
    public ActiveItemPreferenceList getPreferenceList() {
        return Client.getInstance().getUserOptions().getViewPreferences().forumIssuePrefs;
    }

    /* (non-Javadoc)
     * Sets the current preference.
     * @see com.selsaza.psnext.util.ActivePreferenceItemProvider#setActivePreferenceItem(PreferenceItem)
     */
    @Override
    public void setActivePreferenceItem(PreferenceItem item) {
        preferenceContainer.getPreferenceManager().setActiveItem(item);
    }

    /* (non-Javadoc)
     * returns the current preference.
     * @see com.selsaza.psnext.util.ActivePreferenceItemProvider#getPreferenceItem()
     */
    @Override
    public PreferenceItem getPreferenceItem() {
        return preferenceContainer.getPreferenceManager().getCurrentItem();
    }
    
    @Override
	public int getIndex() {
		return 16;
	}

	/**
     * Register for the refresh message.
     */
    @Override
    public void registerRefreshListener() {
        // Only message 156, the data source refresh, is registered here.
        Util.getSandbox().getMessageCenter().registerForMessage(this, 156);
    }

    /**
     * Creates a new issue of the given type.
     * @param issueType -- the issue type.
     */
    public void applyIssueType(IssueType issueType) {
        // Passing getExpansionState also stores the current expansion state on the data cache
        // before the issue is created.
        dataCache.createIssueInNode(getExpansionState() ,issueType);
        issuesGrid.getGridComponent().requestFocus();
    }

    
    public IssueObject getSelectedIssue() {
        return this.dataCache.buildIssueForNode(this.dataCache.getIssueTargetNode());
    }

    /**
     * This class is the base class for all CollaborationIssuesView ExtActionListeners.
     */
    class IssueViewListener extends ExtActionListenerAdapter {

        @Override
        public Component getFocusComponent() {
            return CollaborationIssuesView.this;
        }

        @Override
        public Container getContainer() {
            return CollaborationIssuesView.this;
        }
    }
    

    class DeleteActionListener extends IssueViewListener {

        @Override
        public void applyEnabled(ExtAction action) {
            // Delete is enabled or disabled by the cache's issueRefreshFlag.
            action.setEnabled(CollaborationIssuesView.this.dataCache.issueRefreshFlag);
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            List list = CollaborationIssuesView.this.issuesGrid.getSelectedNodes();
            CollaborationIssuesView.this.dataCache.handleDelete(arg0, list, false);
            CollaborationIssuesView.this.issuesGrid.getGridComponent().requestFocus();
        }   
    }

    /**
     * This listener is for creating new documents.
     */
    class NewDocumentActionListener extends IssueViewListener {
        
        @Override
        public void applyEnabled(ExtAction action) {
            // New document is always disabled in this view, and its action does nothing.
            action.setEnabled(false);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    /**
     * This listener is for creating new issues.
     */
    class NewIssueActionListener extends IssueViewListener {
        
        @Override
        public void applyEnabled(ExtAction action) {
            // New issue is enabled by issueSearchFlag, but its action here does nothing.
            action.setEnabled(CollaborationIssuesView.this.dataCache.issueSearchFlag);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }
    
    /**
     * This listener is for creating new posts.
     */
    class NewPostActionListener extends IssueViewListener {
        
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(CollaborationIssuesView.this.dataCache.documentEditFlag);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            CollaborationIssuesView.this.dataCache.handleReply(e, false);
            CollaborationIssuesView.this.issuesGrid.getGridComponent().requestFocus();
        }
    }

    /**
     * This listener is for linking posts or issues to tasks.
     */
    class TaskLinkActionListener extends IssueViewListener {
        
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(CollaborationIssuesView.this.dataCache.documentRefreshFlag);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            CollaborationIssuesView.this.dataCache.handleTaskLink(e, CollaborationIssuesView.this.expansionState, false);
            CollaborationIssuesView.this.issuesGrid.getGridComponent().requestFocus();
        }
    }

    /**
     * This listener is for unlinking tasks and issues.
     */
    class TaskUnlinkActionListener extends IssueViewListener {
        
        @Override
        public void applyEnabled(ExtAction action) {
            action.setEnabled(CollaborationIssuesView.this.dataCache.issueMoveFlag);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            CollaborationIssuesView.this.dataCache.handleTaskUnlink(e, CollaborationIssuesView.this.expansionState, false);
            CollaborationIssuesView.this.issuesGrid.getGridComponent().requestFocus();
        }
    }

	@Override
	public void showFileForRow(int row) {
		ForumTreeNode node  = this.topicTree.getNodeAt(row);
		// Rows without an issue are ignored. The panel opens the cache's selected issue, not one
		// looked up from the row's node.
		if ((node != null) && (node.issue != null)) {
			ForumIssuePanel.editIssue(dockable, this, dataCache.getSelectedIssue(), dataCache, null);
		}
	}
	
}
