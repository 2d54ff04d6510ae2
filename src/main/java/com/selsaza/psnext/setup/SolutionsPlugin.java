/*
 * Setup panel that shows the sandbox's solution bundles as a tree on the left of a split pane,
 * with a SolutionSetup detail editor on the right, and passes setup-framework callbacks to both.
 * buildMenus builds the layout, which creates the SolutionSetup and loads the bundles, then fills
 * the shared toolbar with SolutionSetup's buttons. The pending, changed and edited flags are not
 * stored here: they map onto SolutionSetup's edit-mode, ready and new-solution-pending state.
 * Leaving the plugin, applying, discarding and finishing each end or reload the solution edit, and
 * release or refresh the sandbox lock when the current user holds it.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtDefaultTreeCellRenderer;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SolutionsPlugin extends JPanel implements SetupPlugin {

	private static final long serialVersionUID = 1L;

	/**
	 * Shares SolutionSetup's resource bundle, which supplies the title and the label of the
	 * unattached patches node.
	 */
	public static final ResourceBundle messages = SolutionSetup.resources;

	private static final HelpEditInfo helpInfo = new HelpEditInfo(messages, "Solutions");

	/**
	 * Same text that toString returns, which is passed to the read-only and edit-mode messages.
	 */
	public static final String helpTitle = helpInfo.title;
	
	/**
	 * The tree of solutions and their patches, drawn by the
	 * "SolutionTreeCellRenderer" inner class.
	 */
	private ExtJTree tree = new ExtJTree();
	
	/**
	 * Placeholders only; buildMenus replaces both with the setup component's shared bars, and
	 * onCreate updates whichever menu bar is current.
	 */
	private ExtJToolBar toolBar= new ExtJToolBar();
	private JMenuBar menuBar= new JMenuBar();

	private JSplitPane splitPane = new JSplitPane();

	private Sandbox sandbox = null;
	private SetupComponent setupComponent = null;
	private SolutionSetup solutionSetup = null;
	public String pluginName = null;
	/**
	 * Lets the first buildLayout call load the bundles and later calls refresh them instead.
	 */
	private boolean initialized = false;
	
	public SolutionsPlugin(Sandbox sb, SetupComponent sc, String name) {
		super();
		pluginName = name;
		this.setupComponent = sc;
		this.sandbox = sb;
		setName("panelSystemSolutions");
	}
	
	@Override
	public void buildMenus() {
        // A layout failure is reported, not rethrown, so the toolbar is still set up; buildLayout
        // creates a new SolutionSetup on each call, so the buttons below come from that new
        // instance.
        try {
        	buildLayout();
        }
        catch (Exception e) {
            ErrorProcessing.report(e);
        }
		// Marks SolutionSetup ready, which isReadOnly reports as true.
		setChanged(true);
		// Controls are installed on the shared bars before the buttons are added, and the bars are
		// shown only after all buttons are in place.
		toolBar = setupComponent.getToolBar();
		menuBar = setupComponent.getMenuBar();
		setupComponent.installControls(toolBar, menuBar);
		
		toolBar.add(solutionSetup.getNewButton());
		toolBar.add(solutionSetup.getCreatePatchButton());
		toolBar.add(solutionSetup.getRiButton());
		toolBar.add(solutionSetup.getMergeButton());
		toolBar.addSeparator();
		toolBar.add(solutionSetup.getRenameButton());
		toolBar.add(solutionSetup.getCopyButton());
		toolBar.add(solutionSetup.getUninstallButton());		
		toolBar.add(solutionSetup.getLockButton());
		toolBar.add(solutionSetup.getUnlockButton());		
		toolBar.addSeparator();
		toolBar.add(solutionSetup.getGlobalToggle());		
		toolBar.add(solutionSetup.getExpandButton());
		toolBar.add(solutionSetup.getCollapseButton());
		
		setupComponent.showBars(toolBar, menuBar);
		
		solutionSetup.setupMenus(menuBar);
		
		// Clears the new-solution flag and edit mode, so the plugin opens read-only with no
		// pending changes.
		onEdited(false);
		setPending(false);
		
		SetupComponent.showReadOnlyMessage(toString());
		repaint();
	}
	
	/**
	 * Returns false and changes nothing when the user declines the save prompt in edit mode.
	 * Otherwise it commits and reloads the architecture, releases a lock held by the current user,
	 * leaves edit mode and clears SolutionSetup's tree; a failed release is reported but still
	 * ends in true.
	 */
	@Override
	public boolean updateActions() {
		// in edit mode, ask whether to save the changes before leaving
		if (setupComponent.isEditMode()) {
			if (!setupComponent.promptSaveChanges()) {
				return false;
			}
			sandbox.commitArchitecture();
			sandbox.reloadArchitecture();			
		}

		if (getSandbox().getLock().isLockedByCurrentUser()) {
    		try {
				sandbox.releaseLock(true);    			
			} catch (Throwable e)
			{
				ErrorProcessing.report(e);
			}
		}

		setPending(false);
		solutionSetup.clearTree();
		return true;
	}
	
	@Override
	public boolean canDeactivate() {
		// Deactivation uses the same steps, so the save prompt can veto it.
		return updateActions();
	}

	@Override
	public boolean isPending() {
		return solutionSetup.isEditMode();
	}
	
	@Override
	public void setPending(boolean pending) {
		solutionSetup.setEditMode(pending);
	}
	
	@Override
	public Component getPanel() {
		return this;
	}

	public Sandbox getSandbox() {
		return sandbox;
	}
	
	/**
	 * Always returns the title of this plugin.
	 * @param po	not used in plugin
	 * @return	the title of this plugin
	 */
	@Override
	public String getTitleFor(PersistentObject po) {
		return getTitle();
	}
	/**
	 * @return	the title of this plugin
	 */
	@Override
	public String getTitle() {
		return messages.getString("Solutions");
	}

	/**
	 * The same result decides allowEdit when edit mode ends.
	 */
	public boolean hasPermission() {
		return Client.getRights().hasLicenseRight(13);
	}
	
	@Override
	public void enterEditMode() {
		SetupComponent.showEditModeMessage(toString());

		// Edit mode is set before SolutionSetup starts editing.
		setPending(true);
		solutionSetup.startEditing();
	}

	@Override
	public void exitEditMode() {
		SetupComponent.showReadOnlyMessage(toString());
		
		// Reloads without the clean-only flag; a load failure is reported and editing still stops.
		try {
			loadSolutions(false);
		} catch (Throwable t) {
			ErrorProcessing.report(t);
		}
		solutionSetup.stopEditing();

		// update allowEdit based on user permissions
		setupComponent.setAllowEdit(hasPermission());
		this.repaint();
    }

	@Override
	public void onEdited(boolean b) {
		solutionSetup.setNewSolutionPending(b);
	}

	@Override
	public boolean hasChanges() {
		return solutionSetup.isNewSolutionPending();
	}

	@Override
	public boolean isReadOnly() {
		return solutionSetup.isReady();
	}

	@Override
	public void setChanged(boolean b) {
		solutionSetup.setReady(b);
	}
	
	@Override
	public void refresh() {
		// Any failure skips the remaining steps, but the repaint below still runs.
		try {
			loadSolutions(false);
			solutionSetup.refreshTree();
            this.refreshView();
		} catch (Throwable e) {
			ErrorProcessing.report(e);
		}
        this.repaint();
	}

	/**
	 * Loads bundles through the sandbox, flushes each one, has SolutionSetup reload its tree, then
	 * rebuilds this panel's tree. solutionSetup is null until buildLayout first runs, and then
	 * only the SolutionSetup reload is skipped.
	 */
	public void loadSolutions(boolean ifClean) throws Throwable {
		sandbox.loadSolutionBundles(ifClean, true);
		for (SolutionBundle bundle : (Iterable<SolutionBundle>) sandbox.getSolutionBundles()) {
			bundle.flush();
		}

		if (solutionSetup != null) {
			solutionSetup.reloadTree();
		}
		rebuildTree();
		this.repaint();
	}

	@Override
	public String getKey() {
		return pluginName;
	}

	@Override
	public HelpEditInfo getHelpInfo() {
		return helpInfo;
	}

	@Override
	public void onCreate() {
		Util.updateMenuBar(this.menuBar);
	}
	
	@Override
	public void onRemove() throws Throwable {
		// The removed-bundle list is emptied before reloading with ifClean set to true.
		solutionSetup.getRemovedBundles().clear();
		loadSolutions(true);
	}
	
	@Override
	public void onApply() {
		// Persists the edit, then tells the sandbox that solutions were saved.
		reloadSolutions(true);
		sandbox.notifySolutionsSaved();
	}
	
	@Override
	public void onDiscard() {
		reloadSolutions(false);
	}

	/**
	 * Ends the solution edit and keeps the changes only when persist is true. It then drops the
	 * bundles SolutionSetup recorded as removed, reloads renderers with a null class and map, and
	 * releases the current user's lock with the same flag. A failed release is reported and the
	 * build field is still updated.
	 */
	public void reloadSolutions(boolean persist) {
		sandbox.endSolutionEdit(persist);

		sandbox.removeBundles(solutionSetup.getRemovedBundles());

		sandbox.reloadRenderers((Class<?>) null, (HashMap<?, ?>) null);

		if (getSandbox().getLock().isLockedByCurrentUser()) {
    		try {
				sandbox.releaseLock(persist);    			
			} catch (Throwable e)
			{
				ErrorProcessing.report(e);
			}
		}

		solutionSetup.updateBuildField();
	}

	@Override
	public void onFinish() throws Throwable {
		// Finishes the edit without persisting and reloads bundles only when a new solution is
		// pending; the lock is refreshed here, not released.
		solutionSetup.getRemovedBundles().clear();
		sandbox.finishSolutionEdit(false);
		if (hasChanges()) {
			sandbox.loadSolutionBundles(false, true);
		}
		
		if (getSandbox().getLock().isLockedByCurrentUser()) {
    		try {
				sandbox.refreshSolutionLock(false);    			
			} catch (Throwable e)
			{
				ErrorProcessing.report(e);
			}
		}

		repaint();
	}
	
	private void buildLayout() throws Exception {
        setLayout(new BorderLayout());
        
        // The tree is replaced before loadSolutions runs, so rebuildTree fills the new tree, not
        // the old one.
        tree = new ExtJTree();        
        
        solutionSetup = new SolutionSetup(this);

        try {
			// first time: load the solution bundles, afterwards refresh
			if (!initialized) {
				loadSolutions(false);
				initialized = true;
			} else
			{
				refresh();
			}
		} catch (Throwable e) {
			ErrorProcessing.report(e);
		}

        // Every selection change refreshes the detail view.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();

		        refreshView();
			}
		});
        
        tree.setCellRenderer(new SolutionTreeCellRenderer());
        // Single selection keeps getLastSelectedPathComponent in step with the one selected node
        // that rebuildTree reads.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // With the root hidden, its children show as the top level: each solution, then the
        // unattached patches node.
        tree.setRootVisible(false);
        
        // attach the panes to the layout
        splitPane.add(solutionSetup, JSplitPane.RIGHT);
        JPanel firstPane = new JPanel(new ExtGridBagLayout());
        firstPane.setBorder(BorderFactory.createEtchedBorder());
        
        add(splitPane,java.awt.BorderLayout.CENTER);
        
		firstPane.setLayout(new GridBagLayout());
		// fill in the tree pane
		firstPane.add(new JScrollPane(tree), new GridBagConstraints(
				0, 0, 0, 0, 1.0, 1.0, 
				GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
				new Insets(0, 5, 0, 5), 0, 0));        
        splitPane.setLeftComponent(firstPane);
        // The tree pane starts 222 pixels wide.
        splitPane.setDividerLocation(222);

        splitPane.repaint();
    }
	
	/**
	 * Builds a new model in two passes. First, each bundle without patched collections becomes a
	 * child of the hidden root. Then each patch goes under every top-level solution it patches, or
	 * under a single unattached node created on first need. For example, solutions A and B, patch
	 * P of A and patch Q of nothing give root → A(P), B, unattached(Q).
	 */
	public void rebuildTree() {
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
		DefaultMutableTreeNode unattachedNode = null;

		DefaultMutableTreeNode previousNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		Object previousObject = (previousNode != null) ? previousNode.getUserObject() : null;
		TreePath newPath = null;
		// Load solutions that are not patches
		for (SolutionBundle bundle : (Iterable<SolutionBundle>) sandbox.getSolutionBundles()) {
			if (!bundle.hasPatchedCollections()) {
				DefaultMutableTreeNode solutionNode = new DefaultMutableTreeNode(bundle);
				rootNode.add(solutionNode);
				// Matching by name reselects a solution even when the reloaded bundle is a
				// different object; a selected patch or unattached node leaves newPath null.
				if (previousObject instanceof SolutionBundle && bundle.getName().equals(((SolutionBundle)previousObject).getName())) {
					newPath = new TreePath(solutionNode.getPath());
				}
			}
		}
		
		// Add patches
		for (SolutionBundle bundle : (Iterable<SolutionBundle>) sandbox.getSolutionBundles()) {
			if (bundle.hasPatchedCollections()) {
				boolean isPatched = false;
				for (Enumeration<?> e = rootNode.children(); e.hasMoreElements(); ) {
					DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) e.nextElement();
					// a child may hold a String, such as the unattached patches node
					if ((childNode.getUserObject() instanceof SolutionBundle) &&
						(bundle.patchesBundle((SolutionBundle) childNode.getUserObject()))) {
						DefaultMutableTreeNode patchNode = new DefaultMutableTreeNode(bundle);
						childNode.add(patchNode);
						isPatched = true;
					}
				}
			
				// patches whose parent is not found go under a separate node
				if (!isPatched) {
					if (unattachedNode == null) {
						unattachedNode = new DefaultMutableTreeNode(messages.getString("unattached_patches_nodeTitle"));
						rootNode.add(unattachedNode);
					}

					DefaultMutableTreeNode patchNode = new DefaultMutableTreeNode(bundle);
					unattachedNode.add(patchNode);
				}
			}
		}

        // Setting a null path clears the selection in the new model.
        tree.setModel(new DefaultTreeModel(rootNode));
        tree.getSelectionModel().setSelectionPath(newPath);
	}
	
	/**
	 * Called on tree selection and after a refresh to update the detail view.
	 */
    public void refreshView() {

		try {
			// The wait cursor is popped in finally, so an error cannot leave it showing.
			CursorMgr.pushWaitCursor();

			solutionSetup.updateDetailFields();

			splitPane.doLayout();
			solutionSetup.repaint();

		} catch (Throwable t) {
			ErrorProcessing.report(t);
			return;
		} finally {
			CursorMgr.popCursor();
		}
    }

    public ExtJTree getTree() {
    	return tree;
    }

	/**
	 * Adds the bundle to the sandbox list and inserts a node into the current model instead of
	 * rebuilding it. A non-patch is appended at the top level and selected. A patch goes under
	 * every top-level solution it patches, and the first such node is selected. A patch that
	 * matches none gets no node, and the selection is cleared.
	 */
	public void addBundle(SolutionBundle bundle) {
		sandbox.getSolutionBundles().add(bundle);
		solutionSetup.refreshTree();
		
		DefaultMutableTreeNode newNode = null;
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
		TreePath newPath = null;
		
		if (bundle.hasPatchedCollections()) {
			for (Enumeration<?> e = rootNode.children(); e.hasMoreElements(); ) {
				DefaultMutableTreeNode parent = (DefaultMutableTreeNode) e.nextElement();
				if (parent.getUserObject() instanceof SolutionBundle
						&& bundle.patchesBundle((SolutionBundle) parent.getUserObject())) {
					newNode = new DefaultMutableTreeNode(bundle);
					parent.add(newNode);
					if (newPath == null) {
						newPath = new TreePath(newNode.getPath());
					}
				}
			}
		} else {
			newNode = new DefaultMutableTreeNode(bundle);
			rootNode.add(newNode);
			newPath = new TreePath(newNode.getPath());
		}
		
        tree.getSelectionModel().setSelectionPath(newPath);
		// Nodes were added directly, without model events, so updateUI redraws the tree.
		tree.updateUI();
	}
	
    @Override
    public String toString() 
    { 
    	return helpInfo.title; 
    }

    /**
     * The plugin field must be set before events arrive; adjusting events are skipped, so the view
     * refreshes once per completed change.
     */
    class SolutionListSelectionListener implements ListSelectionListener {

		public SolutionsPlugin plugin;

		@Override
		public void valueChanged(ListSelectionEvent e) {

			if (!e.getValueIsAdjusting()) {
				plugin.refreshView();
			}
		}
	}
    
    /**
     * Shows a bundle by name, with '*' appended when it is deleted; other values keep the default
     * text.
     */
    class SolutionChangedListCellRenderer extends DefaultListCellRenderer {
    	
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof SolutionBundle) {
				SolutionBundle solution = (SolutionBundle) value;
				String name = solution.getName();
				if (solution.isDeleted()) {
					name += '*';
				}
				c.setText(name);
			}
			return c;
		}
	}

    class SolutionTreeCellRenderer extends ExtDefaultTreeCellRenderer { 

		public ImageIcon collectionIcon = ImageUtil.loadIcon("collection.png");
		public ImageIcon patchIcon = ImageUtil.loadIcon("patch.png");
		public ImageIcon objectIcon = ImageUtil.loadIcon("object.png");
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

	        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

	        // Patch bundles get the patch icon and solutions the collection icon, and deleted
	        // bundle names get '*'. Other nodes, such as the unattached label, get the object icon
	        // and keep the text set by the superclass.
	        if (value instanceof DefaultMutableTreeNode) {
	        	DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
	            
				if (node.getUserObject() instanceof SolutionBundle) { 
					SolutionBundle bundle = (SolutionBundle) node.getUserObject();
					if (bundle.hasPatchedCollections()) {
						setIcon(patchIcon);
					} else {
						setIcon(collectionIcon);
					}
	
					String name = bundle.getName();
					if (bundle.isDeleted()) {
						name += '*';
					}				
					setText(name);
				}
				else {
					setIcon(objectIcon);
				}
	        }

	        return this;
	    }
	}
}
