/*
 * Shows forum topics, issues and documents as a grid built from the shared collaboration data
 * cache, filtered by the active document preference and by the projects and organizations selected
 * in other views. Sandbox messages, preference changes and port cargo events lead into
 * refreshIfReady, refreshView or refreshAndActivate, and each of these reaches rebuildTree through
 * refreshView; rebuildTree refills topicTree, which the grid models read. The project and
 * organization id sets filled by updateProjectSelection and updateOrganizationSelection are passed
 * on only when the preference is grouped. init registers the message listener, cargo listener,
 * action listeners and print helper, and start removes the same registrations. Inner listener
 * classes enable their actions from flags on the data cache and forward the actions to it.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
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
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * The panel that contains the grid view of documents.
 * 
 */
public class CollaborationDocumentsView extends JPanel implements 
				Observer, 
				SandboxProvider,
				CollaborationGridView, 
				PortUtilities.BestFocusableComponentProvider,
				Plugin,
				MessageListener,
				CargoEventListener,
				ActiveItemPreferenceListProvider,
				ActivePreferenceItemProvider,
				ViewPreferences.IndexProvider
{
	
	/**
	 * The document/file grid
	 */
	public CollaborationGrid grid = null;

	/**
	 * The tree of topics and documents shown in the grid.
	 */
	
	public ForumTopicTree topicTree = null;
	
	/// The preference item.
    private ForumPreference.ForumPreferenceContainer preferenceContainer = null;
    
    public HashMap docMap = new HashMap();
    public HashMap fileMap = new HashMap();
    
    
    /// The ids of the selected projects.
    public HashSet projectIds = new HashSet();
    
    /**
     * Internal ids of the organizations selected in the organization tree, kept as decimal
     * strings; refilled by updateOrganizationSelection and handed to tree building only when the
     * active preference is grouped.
     */
    public HashSet orgIds = new HashSet();

    
    /// The ids of the selected projects that have work packages.
    public HashSet projectIdsWithWorkPackages = new HashSet();
       
    
	/**
	 * Set once construction is complete; refreshIfReady() does nothing before that.
	 */

    public boolean initialized = false;
    
	
	/**
	 * Holds expanded nodes and the anchor node used for scrolling; getExpansionState also stores
	 * it back on the data cache so a later view can start from it.
	 */
	public CollaborationNodeExpansionState expansionState;
	
	/**
	 * All three grid models share the same preference container, so switching the active
	 * preference item changes data, rows and columns together.
	 */
	public ForumGridDataModel dataModel;
	public ForumGridColModel colModel;
	public ForumGridRowModel rowModel;
	
	/**
	 * Created in init and kept so start can unregister exactly the instances that were registered;
	 * they are null before init runs.
	 */
	public NewDocumentActionListener newDocumentListener;
	public DeleteActionListener deleteListener;
	public NewPostActionListener newPostListener;
	public NewIssueActionListener newIssueListener;
	public TaskLinkActionListener taskLinkListener;
	public TaskUnlinkActionListener taskUnlinkListener;
	
    
    /**
     * Installed in init and uninstalled in start; prints the grid component under the documents
     * label.
     */
    private PagePrinter.PrintCommandHelper printHelper;
	public DockableComponent dockable;
	
	
	
   
   

	
	
	
	/// The version of the cached data.
    private long cachedVersion;
	
	
    public ForumTreeNode selectedNode = null;
    public CollaborationDataCache dataCache = null;
    /**
     * Used to listen for cargo events in init and start, and to focus this view's cargo in
     * refreshAndActivate.
     */
    public Port port = null;
    
    /**
    * Constructor.
    *
    * @param dc The shared data cache.
    */
    public CollaborationDocumentsView(CollaborationDataCache dc, Port p, DockableComponent dockable)
    {
    	
    	// The cache must be non-null: its refresh count and expansion state are read immediately
    	// below.
    	dataCache = dc;
    	
        
        // keep track of cache version
        cachedVersion = dataCache.getRefreshCount();
        
        port = p;
        
        this.dockable = dockable;
        // Reuse the expansion state kept on the cache when there is one, so expanded nodes carry
        // over between view instances; otherwise start a new state seeded with the cache's refresh
        // count.
        if (dataCache.issueExpansionState != null) {
            expansionState = new CollaborationNodeExpansionState(dataCache.issueExpansionState);
        } else {
            expansionState = new CollaborationNodeExpansionState(dataCache.getRefreshCount());
        }
    	
                
    	initialized = true;
        
        // The preference manager index 15 is the same value getIndex returns.
        preferenceContainer = new ForumPreference.ForumPreferenceContainer(this, dockable.getInstanceState().createPreferenceManager(
				15, 131072L));
        
        // init the preference
        preferenceContainer.getPreference().getGridPreference(Util.getSandbox()).setSandbox(Util.getSandbox());
        
        // The value 22 passed here and below is also given to the grid, the filter manager and
        // buildTree, so all of them work with the same setting.
        topicTree  = new ForumTopicTree(true);
        
    	dataModel = new ForumGridDataModel(this, topicTree, preferenceContainer, 22);
    	rowModel = new ForumGridRowModel(this, preferenceContainer);
    	colModel = new ForumGridColModel(preferenceContainer, true);
    
    	grid = new CollaborationGrid(dc, this, Util.getSandbox(), dataModel, rowModel, colModel, 22);

    	
    	setLayout(new ExtGridBagLayout());
    	
    	add(grid, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
    			0, 0));
    	// The print helper is only built here; it takes effect when init installs it.
    	printHelper = new PagePrinter.PrintCommandHelper(dockable,
    								new PagePrinter.BasicPrintPageIteratorWrapper(grid.getGridComponent(), Rights.documentsLabel), false);
    	
    	// Builds the tree once during construction so the grid has rows before its first refresh.
    	rebuildTree();
    	
    }
    
	
    
    
    
    
	/**
	 * Rebuilds the topic tree from the cached issue and document trees.
	 */
	private void rebuildTree() 
	{
		// While the cache suppresses refresh, the topic tree keeps its previous children
		// unchanged.
		if (dataCache.isSuppressRefresh()) return;
		
		// The cache trees are refreshed first because the issue and document roots are read from
		// them below.
		dataCache.refreshTrees();
		// Cleared here; refreshView scrolls to the anchor only if something during this rebuild
		// sets it again.
		expansionState.anchorNode = null;
		int rowIndex = 0;
		 
		ForumTreeNode topicRoot = (ForumTreeNode) topicTree.getRoot();
		// rowIndex below is the insertion position under the emptied root, so inserted nodes stay
		// in build order.
		topicRoot.removeAllChildren();
		 
		ForumTreeNode issueRoot = (ForumTreeNode) dataCache.issueTree.getRoot();
		ForumTreeNode projectFolder = dataCache.issueTree.getProjectFolderNode(); 
		ForumTreeNode documentRoot = (ForumTreeNode) dataCache.documentTree.getRoot();
		ForumDocumentPreference prefs = (ForumDocumentPreference) this.getActivePreferenceItem();
		
		
		// Left null unless the preference is grouped, so an ungrouped view passes no project or
		// organization ids to tree building.
		HashSet projectIds = null;
		HashSet orgIds = null;
		if (prefs.getGrouped()) {
			projectIds = this.projectIds;
			orgIds = this.orgIds;
		}
		
		
		FilterList filterList = prefs.getFilterList();
		InstanceState.FilterManager filterManager = dockable.getInstanceState().createFilterManager(22);
		
		// Show-hidden mode rebuilds each top-level node separately and groups them afterwards; the
		// other mode merges the id sets, reloads the cache nodes and builds one filtered tree.
		if (prefs.getShowHidden())
		{
			// An issue root that is not loaded contributes no nodes.
			if (issueRoot.isLoaded())
			{
				Enumeration children = issueRoot.children();
				while (children.hasMoreElements())
				{
					ForumTreeNode child = (ForumTreeNode) children.nextElement();
					// buildTree returns the node to insert or null; null results are dropped and
					// rowIndex advances only on insertion, so with three children where the second
					// returns null, the others land at positions 0 and 1.
					child = child.buildTree(
							22,
							projectIds, 
							projectIdsWithWorkPackages,
				  		  	filterList, 
				  		  	filterManager,
				  		  	expansionState, 
				  		  	dataCache);
					if (child != null) {
						topicTree.insertNodeInto(child, topicRoot, rowIndex++);
					}
				}
			}
			
			// The document root is added only when it is an organization node, and it is filtered
			// by organization ids instead of project ids.
			if (documentRoot != null && documentRoot.isOrganization)
			{
				ForumTreeNode child = documentRoot.buildTree(
												22,
												orgIds,
												projectIdsWithWorkPackages,
												filterList,
					  		  					filterManager,
					  		  					expansionState,
					  		  					dataCache);
				if (child != null) {
					topicTree.insertNodeInto(child, topicRoot, rowIndex++);
				}
				
			}
			
			ForumTreeNode documentTree = (ForumTreeNode) topicTree.getRoot();
			// Grouping runs after both insertions, so issue and document nodes are grouped
			// together by the preference's sort list.
			documentTree.groupChildrenByField(prefs.getSortList());
			
		}
		else
		{
			

			// Both id sets are set together above, so this merged set is null when ungrouped and,
			// when grouped, holds project and organization ids alike; projects {"5"} and
			// organizations {"9"} give {"5","9"}.
			HashSet summaryLevelProjectIds = null;
						
			
			if (projectIds != null)
			{
				if (summaryLevelProjectIds == null) summaryLevelProjectIds = new HashSet();
				
				summaryLevelProjectIds.addAll(projectIds);
			}
			
			if (orgIds != null)
			{
				if (summaryLevelProjectIds == null) summaryLevelProjectIds = new HashSet();
				
				summaryLevelProjectIds.addAll(orgIds);
			}
			
			// Nodes are reloaded for the merged ids before the filtered tree is built from them.
			dataCache.reloadTreeNodes(true, summaryLevelProjectIds, projectIdsWithWorkPackages);
			
			ForumDocumentComparator docComparator = new ForumDocumentComparator(prefs);
			
			
			// Builds one filtered, sorted tree from the project folder and the document root using
			// the comparator made from the same preference.
			ForumTreeNode root = ForumTreeNode.buildFilteredTree(
		    		projectFolder,
		    		documentRoot,
		    		22,
		    		summaryLevelProjectIds,
		    		projectIdsWithWorkPackages,
		    		filterList,
		    		filterManager,
		    		docComparator,
		    		expansionState,
		    		dataCache,
		    		prefs.getSortList());
			// In this mode the root receives exactly one child, at position 0.
			topicTree.insertNodeInto(root, topicRoot, rowIndex++);
		}
		
		/** Rebuild the row position list. */
		topicTree.rebuildRowIndex();
		
		
		
	}
	
	public DockableComponent getDockable() {
		return dockable;
	}
	
	
	
	/**
    * If all the initialization is complete, and if the documents view is actually visible,
    * then update it.
    */
   private void refreshIfReady() {
       // Set at the end of the constructor's first block; calls before that return without work.
       if ( ! initialized )
               return;
       // A view that is not displayed skips the refresh entirely; it is updated again on a later
       // message or in init when the cache version changed.
       if ( isDisplayed() ) {
           // The active item is reloaded into the container and the observer re-attached before
           // reading the preference, because the active item may have changed since the container
           // was built.
           preferenceContainer.setPreference( (ForumDocumentPreference) preferenceContainer.getPreferenceManager().getActiveItem() );
           preferenceContainer.attachObserver();
           
       	ForumPreference pref = preferenceContainer.getPreference();

       	// Extra node loading happens only when a non-empty filter list exists or hidden items are
       	// not shown; an unfiltered show-hidden view goes straight to refreshView.
       	if ( (pref.getFilterList() != null && ! pref.getFilterList().isEmpty()) || ! pref.getShowHidden() )
       	{
       		
       		HashSet projectIds = null;
       		HashSet orgIds = null;
       		if (pref.getGrouped()) {
       			projectIds = this.projectIds;
       			orgIds = this.orgIds;
       		}
       		
       		// Same merge as in rebuildTree: null when ungrouped, otherwise the union of project
       		// and organization ids.
       		HashSet summaryLevelProjectIds = null;
       		if (projectIds != null)
			{
				if (summaryLevelProjectIds == null) summaryLevelProjectIds = new HashSet();
				
				summaryLevelProjectIds.addAll(projectIds);
			}
			
			if (orgIds != null)
			{
				if (summaryLevelProjectIds == null) summaryLevelProjectIds = new HashSet();
				
				summaryLevelProjectIds.addAll(orgIds);
			}
			
			// Loads tree nodes for the merged ids so the filtered rebuild in refreshView can find
			// them.
			dataCache.loadTreeNodes(true, summaryLevelProjectIds, projectIdsWithWorkPackages);
       	}
       	
           refreshView ();
       }
   }

   
   

    
	/**
	 * Refreshes the view when the observed preferences change.
	 */
    public void update(Observable o, Object arg)
    {
    	// Preference changes seen by the observer go through the same readiness and visibility
    	// checks as messages.
    	refreshIfReady();
    }
    
 
    
    
    
    /**
     * Update the view based on current data. 
     */
    public void refreshView ()
    {
    	// Re-reads the active preference item so rebuildTree and the pinned column count below use
    	// the current one.
    	preferenceContainer.setPreference( (ForumDocumentPreference) preferenceContainer.getPreferenceManager().getActiveItem() );
    	preferenceContainer.attachObserver();
    	
    	/// Rebuild the tree.
    	rebuildTree();
    	
    	
    	
    	
       	// The cache's selection flag is true while the selection is reset, row heights invalidated
       	// and the scroll position restored, and is set false at the end.
       	dataCache.setSelectionFlag (true);

        // reset to no selection, because the selection anchors may be completely bogus
        grid.setSelectionRange(-1, -1, -1, -1);
        
        // rebuild row height
    	rowModel.invalidateCache();
        
    	// Pinned columns come from the grid preference's column model, so the fixed column count
    	// follows the active preference.
    	grid.setFixedColumnCount(((ForumDocumentPreference) preferenceContainer.getPreference()).getGridPreference(Util.getSandbox()).columnModel
                .getPinnedCount());
    	
    	/**
    	 * Make the expansion state row the first line in the window.
    	 */
    	
    	
    	if (expansionState.anchorNode != null) {
    		// A negative row means the anchor node is not in the rebuilt tree, and the scroll
    		// position is left alone.
    		int row = topicTree.getRow(expansionState.anchorNode); 
    		if (row >= 0) {
    			grid.scrollToRow(row);
    			grid.updateScrollPosition();
    		}
    	}
    	
    	dataCache.setSelectionFlag (false);
    	
	}
    
    
	/**
	 * Refreshes and, when the cache's document node has a file, expands its ancestors first so it
	 * is in the rebuilt tree, then focuses this view's cargo in the port.
	 */
	public void refreshAndActivate ()
    {
    	ForumTreeNode node = dataCache.getDocumentNode();
    	boolean focusNeeded = false;
    	if (node != null && node.file != null) {
    		focusNeeded = true;
    		expansionState.addAncestors(node, dataCache);
    	}
    	refreshView();
    	if (focusNeeded) {
    		port.focusCargo (port.findCargo("COLLABDOCUMENTS_VIEW"));
    	}
	}
	    
    /**
     * @return
     * 		True if the grid is visible.
     */
    public boolean isDisplayed()
    {
		// Swing returns no Graphics for a component that is not displayable, which is used here as
		// the visibility test.
		if (this.getGraphics()== null )
			return false;
		else
			return true;
    }
    
    /**
	 * Get the sandbox this view is using.
	 * 
	 * @return the sandbox this view is using
	 */
	public Sandbox getSandbox()
	{
		return Util.getSandbox();
	}

	public ForumTopicTree getTopicTree() {
		return topicTree;
	}
	
	public CollaborationNodeExpansionState getExpansionState() {
		// Writing the state back to the cache lets a view built later reuse it in its constructor.
		dataCache.issueExpansionState = expansionState;
		return expansionState;
	}
	
	public void addNotify()
	{
		super.addNotify();
		// Requests focus on the view itself once it has a native peer so its key bindings take
		// effect.
		getFocusComponent().requestFocus(); // make sure we get key binding
											// work
	}

	public Component getFocusComponent()
	{
		return this;
	}

	/**
	 * Plugin interface
	 */
	public void init()
	{
		// init the selection listener by adding it to the sandbox
		Util.getSandbox().getMessageManager().addMessageListener(this);
		
		// Cargo events are needed for onCargoEvent, which replays the grid selection.
		port.addCargoEventListener((CargoEventListener) this);
		
		newDocumentListener = new NewDocumentActionListener();
		deleteListener = new DeleteActionListener();
		newPostListener = new NewPostActionListener();
		newIssueListener = new NewIssueActionListener();
		taskLinkListener = new TaskLinkActionListener();
		taskUnlinkListener = new TaskUnlinkActionListener();
		
		// Each action id is bound to a listener instance kept in a field so start can unregister
		// the same one.
		dockable.registerActionListener(ExtActionIDs.NEW_DOCUMENT, newDocumentListener);
		dockable.registerActionListener(ExtActionIDs.DELETE, deleteListener);
		dockable.registerActionListener(ExtActionIDs.NEW_POST, newPostListener);
		dockable.registerActionListener(ExtActionIDs.NEW_ISSUE, newIssueListener);
		
		dockable.registerActionListener(ExtActionIDs.LINK_TASK, taskLinkListener);
		dockable.registerActionListener(ExtActionIDs.UNLINK_TASK, taskUnlinkListener);
		
		
		if (printHelper != null) printHelper.install();
		
		// Refreshes only if the cache was refreshed since this view last looked: a count of 3 seen
		// at construction and 5 now triggers refreshAndActivate and stores 5; an unchanged count
		// skips the rebuild.
		if (cachedVersion != dataCache.getRefreshCount()) {
			cachedVersion = dataCache.getRefreshCount();
			refreshAndActivate();
		}
		
		
	}
	
	

	/**
	 * Plugin interface
	 */
	public boolean isEnabled3()
	{
		return true;
	}

	/**
	 * Plugin interface
	 */
	public void start()
	{
		// Removes every registration that init made: message listener, action listeners, print
		// helper and cargo listener.
		Util.getSandbox().getMessageManager().removeMessageListener(this);
		
		dockable.unregisterActionListener(ExtActionIDs.NEW_DOCUMENT, newDocumentListener);
		dockable.unregisterActionListener(ExtActionIDs.DELETE, deleteListener);
		dockable.unregisterActionListener(ExtActionIDs.NEW_POST, newPostListener);
		dockable.unregisterActionListener(ExtActionIDs.NEW_ISSUE, newIssueListener);
		
		dockable.unregisterActionListener(ExtActionIDs.LINK_TASK, taskLinkListener);
		dockable.unregisterActionListener(ExtActionIDs.UNLINK_TASK, taskUnlinkListener);

		if (printHelper != null) printHelper.uninstall();
		
		port.removeCargoEventListener((CargoEventListener)this);
		
		
	}

	/**
	 * Plugin interface
	 */
	public boolean isActive()
	{
		return true;
	}

	/**
	 * Plugin interface
	 */
	public void stop()
	{
		
	}

	public void unload()
	{
		// Rebuilds the tree regardless of visibility or the initialized flag.
		refreshView();
	}
	
	
	/**
	 * Dispatches sandbox messages by id: some go through the readiness check, others rebuild
	 * directly.
	 */
	public void onMessage(Object notifier, int command)
	{
   		switch (command)
   		{
   			case 155:
   			case 189:
   				refreshIfReady ();
   	    		break;
   			case 191:
   			    // The notifier is cast to ProjectTreeGrid, so this message id must come from one,
   			    // or a ClassCastException is thrown.
   			    updateProjectSelection ( ( ProjectTreeGrid ) notifier );
   	    		refreshIfReady ();
   	    		break;
   			case 192:
   			    // Same requirement here: the notifier must be an OrganizationTreeGrid.
   			    updateOrganizationSelection ( ( OrganizationTreeGrid ) notifier );
   	    		refreshIfReady ();
   	    		break;
   	    		
			case 194:
			case 195:
				{
					// Rebuilds only when the cache's document node exists and refers to a file.
					ForumTreeNode docNode = dataCache.getDocumentNode();
					if (docNode != null && docNode.file != null) {
						refreshView();
					}
				}
				break;
			case 197:
				refreshAndActivate();
				break;
		case 200:
				refreshView();
				break;
   		}

   	}
   	
   /**
    * Defines the current set of project IDs pulled in with the current tree selection. The issueActiveList
    * is regenerated after this object has been updated
    * @param projectTree
    */     
   public void updateProjectSelection ( ProjectTreeGrid projectTree )
   {
       // Both sets are cleared first, so rows no longer selected drop out.
       projectIds.clear();
       projectIdsWithWorkPackages.clear();
       Iterator iter = projectTree.getRows ( new HashSet (), true ).iterator ();
       ForumDocumentPreference prefs = (ForumDocumentPreference) getActivePreferenceItem();
       for ( ; iter.hasNext (); )
       {
           ProjectOpenNode projNode = ( ProjectOpenNode ) iter.next ();
           // Ids are stored as decimal strings, so an internal id of 42 becomes "42", matching how
           // orgIds are stored.
           projectIds.add ( Long.toString ( projNode.getInternalId8() ) );
           if ( projNode.getObject() instanceof BasicProject )
           {
               // A project counts as having work packages only when it has them and its node is
               // expanded in the project tree.
               if ( ( ( BasicProject ) projNode.getObject() ).mHasWorkPackages &&
                    projNode.isExpanded() )
               {
                   projectIdsWithWorkPackages.add ( Long.toString ( projNode.getInternalId8() ) );
               }
           }
           // When grouped, work package rows also refresh the owner nodes of their project; other
           // rows skip that step.
           if ( prefs.getGrouped() ) {
               if ( ! ( projNode.getObject() instanceof BasicWorkPackage ))
                   continue;
               BasicWorkPackage wp = (BasicWorkPackage) projNode.getObject();
               dataCache.refreshOwnerNodes( wp.projectId, true );
           }
       }
   }

	
	
	public void applyDocumentType(DocumentType docType)
	{
		// Creates the document through the cache using the current expansion state, which
		// getExpansionState also stores on the cache, then returns focus to the grid.
		dataCache.createDocumentInNode(this.getExpansionState(), docType);
		grid.getGridComponent().requestFocus();
	}

	
	public ForumFile getSelectedFile()
	{
		// Builds a file object for the cache's document target node.
		return dataCache.buildFileForNode(dataCache.getDocumentTargetNode());
	}
	
   /**
    * Defines the current set of organization IDs pulled in with the current tree selection.
    * @param organizationTree
    */     
   public void updateOrganizationSelection ( OrganizationTreeGrid organizationTree )
   {
	   // Rebuilt from scratch on each call, with ids stored as decimal strings.
	   orgIds.clear();
       for ( Iterator iter = organizationTree.getRows ( new HashSet (), true ).iterator (); iter.hasNext (); )
       {
          Organization org = (Organization)iter.next();
          orgIds.add ( Long.toString (org.getInternalId()  ) );
       }
   }
   
   
   public void onCargoEvent(CargoEvent cargoEvent) {
		// Reacts only to events of type 4 whose cargo contains this view; events for other cargo
		// are ignored.
		if ( cargoEvent.getType() ==  4  &&
            cargoEvent.getCargo().getContent() == this  ) {
        	fireGridSelection();
        }
		
	}
	
	
	
	
	
	
	
    public ActiveItemPreferenceList getPreferenceList() {
        // The preference list lives in the client's user options, not in this view.
        return Client.getInstance().getUserOptions().getViewPreferences().forumDocumentPrefs;
    }

    
    public void setActivePreferenceItem(PreferenceItem activePreferenceItem) {
        preferenceContainer.getPreferenceManager().setActiveItem(activePreferenceItem);
    }

    
    
    /**
     * Cast to ForumDocumentPreference in several places, so the manager's active item must be of
     * that type.
     */
    public PreferenceItem getActivePreferenceItem() {
        return preferenceContainer.getPreferenceManager().getActiveItem();
    }
    
    
    public int getIndex() {
        // Matches the index 15 used to create the preference manager in the constructor.
        return 15;
    }




	public void firePreferenceItemChanged() {
		// onMessage handles id 155 with refreshIfReady, so while listening this view refreshes
		// itself through the message manager.
		Util.getSandbox().getMessageManager().postMessage(this, 155); 
	}

	

	
	private void fireGridSelection()
	{
		
		
		// Rebuilds a selection event from the grid's current start and end and hands it to the
		// grid's own handler, so the current selection is processed again.
		GridSelectionEvent gse =  new GridSelectionEvent(grid,
	        	  2, grid.getSelectionStart(), grid.getSelectionEnd());
	        grid.onSelectionChanged(gse);
	}
	
	
	
	
	/**
	 * Base class for all listeners associated with this view.
	 */
	class DocumentViewListener extends ExtActionListenerAdapter
	{
		
		public DocumentViewListener()
		{
		}
		
		 
		 public Component getComponent3()
		 {
			 // Every listener reports the outer view as its component and container.
			 return CollaborationDocumentsView.this;
		 }

		 public Container getContainer()
		 {
		 	return CollaborationDocumentsView.this;
		 }
	}
	
	
	class NewDocumentActionListener extends DocumentViewListener {
		public NewDocumentActionListener ()
		{
		}


		public void applyEnabled(ExtAction anAction)
		{
			// New document is enabled exactly when the cache's issueLinkFlag is set.
			if ( dataCache.issueLinkFlag )
			{
				anAction.setEnabled(true);
			}
			else
			{
				anAction.setEnabled(false);
			}
		}

		
		// there never is an actual action on this method
		public void actionPerformed(ActionEvent arg0)
		{
			
		}
		
	}
	
	
	class DeleteActionListener extends DocumentViewListener {
		public DeleteActionListener ()
		{
		}


		public void applyEnabled(ExtAction anAction)
		{
			
			// Delete is enabled from the cache's documentSearchFlag.
			if ( dataCache.documentSearchFlag )
			{
				anAction.setEnabled(true);
			}
			else
			{
				anAction.setEnabled(false);
			}
			}

		
		public void actionPerformed(ActionEvent arg0)
		{
			
			// Deletes the nodes selected in the grid through the cache, then refocuses the grid.
			dataCache.handleDelete(arg0, grid.getSelectedNodes (), true);
			grid.getGridComponent().requestFocus ();
		}
	}
	
	
	class NewPostActionListener extends DocumentViewListener {
		public NewPostActionListener ()
		{
		}


		public void applyEnabled(ExtAction anAction)
		{
			// New post is enabled exactly when the cache's issueEditFlag is set.
			if (dataCache.issueEditFlag)
			{
			anAction.setEnabled(true);
			} else {
				anAction.setEnabled(false);
			}
		}

		public void actionPerformed(ActionEvent arg0)
		{
			// The reply is handled entirely by the cache; the view only restores grid focus.
			dataCache.handleReply(arg0, true);
			grid.getGridComponent().requestFocus ();
		}
	}
	
	class NewIssueActionListener extends DocumentViewListener {
		public NewIssueActionListener()
		{
		}


		public void applyEnabled(ExtAction anAction)
		{
				// New issue is always disabled in this view.
				anAction.setEnabled(false);
		}

		// there never is an actual action on this method
		public void actionPerformed(ActionEvent arg0)
		{
			
		}
	}
	
	class TaskLinkActionListener extends DocumentViewListener {
		public TaskLinkActionListener()
		{
		}


		public void applyEnabled(ExtAction anAction)
		{
				// Task link is enabled from the cache's issueDeleteFlag.
				if (dataCache.issueDeleteFlag) 
					anAction.setEnabled(true);
				else{
					anAction.setEnabled(false);
				}
		}

		public void actionPerformed(ActionEvent arg0)
		{
			// Links through the cache with this view's expansion state, then refocuses the grid.
			dataCache.handleTaskLink(arg0, expansionState, true);
			grid.getGridComponent().requestFocus ();
		}
	}
	
	class TaskUnlinkActionListener extends DocumentViewListener {
		public TaskUnlinkActionListener()
		{
		}


		public void applyEnabled(ExtAction anAction)
		{
				// Task unlink is enabled from the cache's documentDeleteFlag.
				if (dataCache.documentDeleteFlag) {	
				anAction.setEnabled(true);
			} else {
				anAction.setEnabled(false);
			}
		}

		public void actionPerformed(ActionEvent arg0)
		{
			// Unlinks through the cache with this view's expansion state, then refocuses the grid.
			dataCache.handleTaskUnlink(arg0, expansionState, true);
			grid.getGridComponent().requestFocus();
		}
	}
	
	
	
	
	
	
	
	
	/**
     * Show the file of the node at the given row.
     */
    public void showFileForRow (int row) {
        
        // Rows with no node, or whose node has no file, open nothing.
        ForumTreeNode nodeToShow = topicTree.getNodeAt(row);
        if (nodeToShow != null && nodeToShow.file != null) {
            ForumFilePanel.openFile(nodeToShow.file, Client.getMainFrame());
        }
        
    }
	
    
    
    
	
}
