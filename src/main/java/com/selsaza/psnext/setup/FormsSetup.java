/*
 * Builds and runs the sandbox panel for editing form templates: a left side with a form-type combo
 * above a folder tree of reports, and a TemplateSetup editor on the right of a split pane. The
 * layout is built once, on the first buildMenus call, and most other methods use templateSetup and
 * tree, so buildMenus must run before them. refreshTree rebuilds the tree from the current
 * TemplateEditInfo, grouping reports under sorted folder nodes and keeping collapsed folders
 * collapsed. Choosing a tree node shows its form tab, and changing the combo switches the current
 * info and rebuilds tabs and tree. The pending, read-only and dirty states are held by
 * templateSetup, and saving records modified reports in the static reportSaveMap before handing it
 * to the sandbox.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsTreeNode;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.SolutionIconProviderTreeCellRenderer;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The Sandbox panel which manages the templates (forms)
 */
public class FormsSetup extends JPanel implements
		SetupPlugin,
		PagePrinter.ActivePanelProvider {

    // resource bundle
    public static final ResourceBundle bundle = TemplateSetup.bundle;

    /**
     * These initial bars are replaced in buildMenus by the ones setupComponent supplies, and
     * onCreate prepares whichever menuBar is held at that time.
     */
    private ExtJToolBar toolBar = new ExtJToolBar();
    private JMenuBar menuBar = new JMenuBar();
    private SetupComponent setupComponent = null;

    /**
     * Set by initLayout so that repeated buildMenus calls build the split pane, tree and combo
     * only once.
     */
    private boolean initialized = false;
    private static final HelpEditInfo helpInfo = new HelpEditInfo(bundle, "Forms");
    /**
     * Returned by getKey.
     */
    public String formsName = null;

    private Sandbox sandbox;
    public TemplateSetup templateSetup;
    /**
     * Handed to the TemplateSetup built in initLayout, so both share one list; hasChanges,
     * saveTemplates, updateActions and onFinish all walk or act on it.
     */
    public TemplateSetup.TemplateEditInfoList templateEditInfoList = new TemplateSetup.TemplateEditInfoList();
    public JTree tree;
    private PopupMenuComboBox formTypeCombo = new PopupMenuComboBox();
    /**
     * Static, so it is shared by every FormsSetup; saveTemplates replaces it with a new map unless
     * it is already empty.
     */
    public static HashMap<SerializableReferenceProvider, Boolean> reportSaveMap;

    /**
     * Only stores its arguments; no components exist until buildMenus calls initLayout.
     */
    public FormsSetup(Sandbox sandbox, SetupComponent setupComponent, String formsName)
    {
        super();
        this.formsName = formsName;
        setName("panelSystemForms");
        this.setupComponent = setupComponent;
        this.sandbox = sandbox;
    }

    @Override
    public void buildMenus()
    {
        // The combo has already been filled inside initLayout, so its selected item becomes the
        // current info; a failure here is reported and the bar setup below still runs.
        try {
			initLayout();
            templateSetup.setCurrentInfo((TemplateSetup.TemplateEditInfo) formTypeCombo.getSelectedItem());
        } catch (Throwable e) { ErrorProcessing.report(e); }
        // Passes true to templateSetup.setFrozen, so isReadOnly returns true until something
        // unfreezes it.
        setChanged(true);

        // Load and set up all menu and toolbar items
        toolBar = setupComponent.getToolBar();
        menuBar = setupComponent.getMenuBar();
        setupComponent.installControls(toolBar, menuBar);
        setupComponent.addExtraTools(toolBar);
        setupComponent.showBars(toolBar, menuBar);
        templateSetup.populateMenu(menuBar);

        // Clears the info's dirty flag with force false, then refreshes the tabs as editable.
        onEdited(false);
        setEditable(true);
        SetupComponent.showReadOnlyMessage(toString());

        repaint();
    }

    /**
     * Folders are matched by name, so collapse state survives a rebuild: with folder A collapsed
     * and B expanded, after the refresh A stays collapsed while B and any newly added folder are
     * expanded.
     */
    public void refreshTree() {
    	HashMap<String, DefaultMutableTreeNode> folders = new HashMap<String, DefaultMutableTreeNode>();
    	DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel()
			.getRoot();
    	TreePath rootPath = new TreePath(root);
    	Set<String> hiddenChildren = new HashSet<String>();

    	// save the list of collapsed children before refreshing
    	for (Enumeration<?> children = root.children(); children.hasMoreElements();) {
    		DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
    		if (tree.isCollapsed(rootPath.pathByAddingChild(node))) {
    			hiddenChildren.add(node.toString());
    		}
    	}

    	// now empty the tree
    	root.removeAllChildren();

    	// now refill the tree, preserving the expanded/collapsed nodes
    	for (Iterator<?> iterator = templateSetup.getCurrentInfo().getFormsIterator(); iterator.hasNext();) {
    		TemplateSetup.TemplateMasterReport report = (TemplateSetup.TemplateMasterReport) iterator.next();
    		String folderName = report.getFolderName();
    		DefaultMutableTreeNode folder = folders.get(folderName);
    		if (folder == null) {
    			folder = new DefaultMutableTreeNode(folderName);
    			folders.put(folder.toString(), folder);
    			insertSorted(root, folder);
    		}
    		insertSorted(folder, new DefaultMutableTreeNode(report));
    	}
    	((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root);
    	for (Enumeration<?> children = root.children(); children.hasMoreElements();) {
    		DefaultMutableTreeNode node = (DefaultMutableTreeNode) children.nextElement();
    		if (!hiddenChildren.contains(node.toString())) {
    			tree.expandPath(rootPath.pathByAddingChild(node));
    		}
    	}
    }

    /**
     * Inserts before the first child whose text sorts after the new node's text by
     * Util.compareStrings, otherwise appends. With children A and C, B goes to index 1; a name
     * equal to an existing one goes after it, and an empty parent simply gets the child appended.
     */
    public static void insertSorted(DefaultMutableTreeNode parent, MutableTreeNode newChild) {
    	int index = 0;
    	for (Enumeration<?> children = parent.children(); children.hasMoreElements(); index++) {
    		DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
    		if (Util.compareStrings(newChild.toString(), child.getUserObject().toString()) < 0) {
    			parent.insert(newChild, index);
    			return;
    		}
    	}
    	parent.add(newChild);
    }


	/**
	 * Steps run in an order the handlers need: templateSetup exists before the renderer and
	 * listeners that use it, and the combo is filled before its listener is attached, so events
	 * fired while filling reach no listener.
	 */
	private void initLayout() throws Exception {
		if (initialized)
			return;
		initialized = true;

        JSplitPane spLeftRight = new JSplitPane();
		setLayout(new BorderLayout());

		// build the main panel
        templateSetup = new TemplateSetup(sandbox, templateEditInfoList);
        // The split pane respects this minimum, so the divider cannot squeeze the editor narrower
        // than 150 pixels.
        templateSetup.setMinimumSize(new Dimension(150, 0));
        spLeftRight.add(templateSetup, JSplitPane.RIGHT);

		// build the left panel
		JPanel pnlLeft = new JPanel(new ExtGridBagLayout());
		pnlLeft.setBorder(BorderFactory.createEtchedBorder());

		// build the tree
		tree = new ExtJTree(true);
		// only expand and collapse through the expand and collapse signs
		tree.setToggleClickCount(Integer.MAX_VALUE);
		// Refuses any selection whose first node does not hold a TemplateMasterReport, so clicking
		// a folder keeps the old selection; null or empty arrays still pass through and clear it.
		tree.setSelectionModel(new DefaultTreeSelectionModel() {
			public void setSelectionPaths(TreePath[] pPaths) {
				if (pPaths != null && pPaths.length > 0) {
					Object selection = ((DefaultMutableTreeNode) pPaths[0]
							.getLastPathComponent()).getUserObject();
					if (!(selection instanceof TemplateSetup.TemplateMasterReport)){
						return;
					}
				}
				super.setSelectionPaths(pPaths);
			}
			public void removeSelectionPaths(TreePath[] paths) {
				super.removeSelectionPaths(paths);
			}
		});
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new SolutionIconProviderTreeCellRenderer() {

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				if(value instanceof DefaultMutableTreeNode){
					// The focus border marks the report templateSetup is currently editing, not
					// the row with keyboard focus.
					hasFocus = (((DefaultMutableTreeNode)value).getUserObject() == templateSetup.getCurrentReport());
				}

				JLabel label = null;
				Component component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

				String txt = value != null ? value.toString() : "";
				Object val = value;
				// val is the object checked for solution membership: the option item of a
				// UserOptionsTreeNode when set, otherwise the node's user object.
				if (value instanceof UserOptionsTreeNode) {
					val = ((UserOptionsTreeNode) value).mOptionItem != null ? ((UserOptionsTreeNode) value).mOptionItem
							: value;
				} else if (value instanceof DefaultMutableTreeNode) {
					val = ((DefaultMutableTreeNode) value).getUserObject();
				}
				// In solution mode the first bundle's name is shown as a purple prefix, both parts
				// escaped: report Sales in bundle Core becomes <HTML><FONT
				// COLOR=#800080>Core.</FONT>Sales</HTML>.
				if (Client.isSolutionMode() && sandbox.isInSolution(val)) {
					SolutionBundle[] bundles = sandbox
							.getSolutionBundles(val, 1);
					if (bundles.length > 0) {
						StringBuffer sb = new StringBuffer();
						sb.append("<HTML>");
						sb.append("<FONT COLOR=#800080>");
						sb.append(Util.escapeHtml(bundles[0].getName())).append(
								".");
						sb.append("</FONT>");
						sb.append(Util.escapeHtml(txt));
						sb.append("</HTML>");
						txt = sb.toString();
					}
				}

				// Show the text on the label
				label = (JLabel) component;
				label.setText(txt);

				return component;
			}
		});

		// Starts with an empty hidden root; refreshTree fills it with folders and reports.
		tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				// The selection model admits only report nodes, so the user object passed on here
				// is a report.
				TreePath[] selectedPaths = tree.getSelectionPaths();
				if (selectedPaths != null && selectedPaths.length > 0) {
					Object selection = selectedPaths[0].getLastPathComponent();
					if (selection instanceof DefaultMutableTreeNode) {
						Object userObject = ((DefaultMutableTreeNode)selection).getUserObject();
						// selected here: the form's tab is shown without telling this tree again
						templateSetup.showTab(userObject, false);
					}
				}
			}
		});


		// Acts only on double-clicks over a row, which also keeps clickedPath non-null. A leaf is
		// a report, since every folder is created holding one, and opens the tab properties at the
		// pointer; a folder opens its edit dialog, and a true result forces a tree rebuild that
		// reselects the current report.
		MouseAdapter mouseAdapter = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int clickedRow = tree.getRowForLocation(e.getX(), e.getY());
				TreePath clickedPath = tree.getPathForLocation(e.getX(), e.getY());
				if (clickedRow != -1) {
					if(e.getClickCount() != 1){
						if(e.getClickCount() == 2){
							TreeNode selection = (TreeNode) clickedPath
							.getLastPathComponent();
							if (selection.isLeaf()) {
								templateSetup.editTabProperties(e.getXOnScreen(), e
										.getYOnScreen());
							} else {
								if (templateSetup.editFolder(((DefaultMutableTreeNode) selection).getUserObject().toString(),
										e.getXOnScreen(), e
										.getYOnScreen())){
									refreshSelection(true);
								}
							}

						}
					}
				}
			}
		};
		tree.addMouseListener(mouseAdapter);

		JLabel label = new ExtJLabel(bundle, "Basis_");

		// Filled before the listener below is added, as noted at initLayout.
		templateEditInfoList.fillCombo(formTypeCombo, null);
		formTypeCombo.setHelpId("tbactionFormDesignFormTypeList");
		formTypeCombo.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				// Switching form type makes the chosen info current, rebuilds its tabs, then the
				// tree; edit mode is entered only when templateSetup allows new fields.
				templateSetup.setCurrentInfo((TemplateSetup.TemplateEditInfo) getFormTypeCombo(FormsSetup.this)
						.getSelectedItem());
				templateSetup.rebuildTabs(false);
				refreshTree();
				if (templateSetup.isNewFieldEnabled()) {
					enterEditMode();
					repaint();
				}
			}});
		// The popup shows up to 12 entries before scrolling.
		formTypeCombo.setMaximumRowCount(12);

		// Row 0 holds the label and combo; row 1 holds the tree across both columns and takes all
		// extra space.
		pnlLeft.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
		pnlLeft.add(formTypeCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

		pnlLeft.add(new JScrollPane(tree),
        		new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
        				GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 5, 0, 5), 0, 0));
        spLeftRight.add(pnlLeft, JSplitPane.LEFT);
        // Initial width of the left side, in pixels.
        spLeftRight.setDividerLocation(222);

        add(spLeftRight, BorderLayout.CENTER);

	}

	/**
	 * Without force, first tries to reselect the current report in the existing tree and rebuilds
	 * only if it is not found; the repaint lets the renderer move its focus marker.
	 */
	public void refreshSelection(boolean force) {
		TemplateSetup.TemplateMasterReport selection = templateSetup.getCurrentReport();
    	if (force || !selectReport(selection)) {
    		refreshTree();
    		selectReport(selection);
    	}
    	tree.repaint();
	}

	/**
	 * depthFirstEnumeration visits children before their parents, so the first report met is the
	 * first report of the first sorted folder; the two-step path matches the root, folder, report
	 * depth refreshTree builds. Returns null when there are no reports.
	 */
	public TemplateSetup.TemplateMasterReport selectFirstReport() {
    	refreshTree();
    	DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        TreeNode selection = null;
      for (Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
        	DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        	Object val = node.getUserObject();
        	if (val instanceof TemplateSetup.TemplateMasterReport) {
                TemplateSetup.TemplateMasterReport report = (TemplateSetup.TemplateMasterReport) val;
                selection = node.getParent();

                TreePath path = new TreePath(root).pathByAddingChild(selection)
					.pathByAddingChild(node);
                tree.setSelectionPath(path);
                tree.scrollPathToVisible(path);

                return report;
        	}
        }
        return null;
    }

	/**
	 * Checks the row just after the selection first, then the rows above it upward to row 1,
	 * returning the first leaf node met; with row 3 selected it tries rows 4, 2, then 1.
	 */
	public Object getPreviousLeaf() {
		int[] selected = tree.getSelectionRows();
		if (selected.length > 0) {
			for (int i = selected[0]+1; i>0; i--) {
				if (i < tree.getRowCount() && i != selected[0]) {
					Object o = tree.getPathForRow(i).getLastPathComponent();
					if ((o instanceof TreeNode) && ((TreeNode)o).isLeaf())
						return o;
				}
			}
		}
		return null;
	}

    /**
     * Matches by identity, not equals, and returns false for null or when no node holds this exact
     * report; the path assumes the report sits directly under a folder.
     */
    public boolean selectReport(TemplateSetup.TemplateMasterReport report) {
    	if (report != null) {
    	DefaultMutableTreeNode root =
    		(DefaultMutableTreeNode) tree.getModel().getRoot();
        TreeNode selection = null;
    		for (Enumeration<?> e = root.depthFirstEnumeration();
        		e.hasMoreElements();) {
    			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
    			Object val = node.getUserObject();
        		if (val == report) {
    				selection = node.getParent();

			        TreePath path = new TreePath(root).pathByAddingChild(selection)
						.pathByAddingChild(node);
			        tree.setSelectionPath(path);
			        tree.scrollPathToVisible(path);

			        return true;
        		}
        	}
    	}
    	return false;
    }

    @Override
    public boolean updateActions() {
    	// Refuses to leave when in edit mode and the save prompt returns false; otherwise drops
    	// field edits, turns forms mode off, closes sandbox editing and detaches the template
    	// setup.
    	if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges()) {
    		return false;
    	}
    	templateEditInfoList.clearAllFieldEdits(sandbox);
    	setPending(false);
        sandbox.closeEditing();
        sandbox.setTemplateSetup((TemplateSetup) null);
        return true;
    }

    @Override
    public boolean canDeactivate() {
		return updateActions();
	}

	/**
	 * Pending mirrors templateSetup's forms mode, which setPending writes.
	 */
	@Override
	public boolean isPending() {
		return templateSetup.isFormsMode();
	}

	@Override
	public void setPending(boolean pending) {
		templateSetup.setFormsMode(pending);
	}

	@Override
	public java.awt.Component getPanel()
    {
        return this;
    }

    @Override
    public String getTitleFor(PersistentObject persistentObject) { return getTitle(); }

    @Override
    public String getTitle() {
        return bundle.getString("Template");
    }

    /**
     * Decides whether exitEditMode lets setupComponent allow editing again.
     */
    public boolean isFormsEnabled() {
    	return Client.getRights().hasLicenseRight(14);
    }

	@Override
	public void enterEditMode() {
		SetupComponent.showEditModeMessage(toString());
		// Entering edit mode resets the editor tabs after the mode message is shown.
		templateSetup.resetTabs();
	}

	@Override
	public void exitEditMode() {
		SetupComponent.showReadOnlyMessage(toString());
		setEditable(false);
		// Tabs are refreshed as read-only, and editing is re-allowed only if the license check
		// passes.
		setupComponent.setAllowEdit(isFormsEnabled());
	}

	public void setEditable(boolean editable) {
		templateSetup.refreshTabs(editable);
	}

	@Override
	public void onEdited(boolean force) {
		templateSetup.setInfoDirty(force);
	}

	/**
	 * True once any non-null info in the list reports a changed list, the same test saveTemplates
	 * uses to pick reports.
	 */
	@Override
	public boolean hasChanges() {
		for (TemplateSetup.TemplateEditInfo info : (Iterable<TemplateSetup.TemplateEditInfo>) templateEditInfoList) {
			if (info != null && info.isListChanged()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isReadOnly() { return templateSetup.isFrozen(); }
    /**
     * setChanged passes its argument straight to setFrozen, and isReadOnly reads it back; onFinish
     * skips its work while this is true.
     */
    @Override
    public void setChanged(boolean setChanged) { templateSetup.setFrozen(setChanged); }

	@Override
	public void refresh() {
    	try {
    		// Reloading replaces the loaded templates, so it is skipped in edit mode; the tabs are
    		// still refreshed when editable, and any error is reported before the repaint.
    		if (!setupComponent.isEditMode()) {
    			reloadTemplates(false);
    		}
    		templateSetup.refreshTabsIfEditable();
    	} catch (Throwable t) {
    		ErrorProcessing.report(t);
    	}
		repaint();
	}

    @Override
    public String getKey() {
        return formsName;
	}


    @Override
    public HelpEditInfo getHelpInfo() {
        return helpInfo;
    }

	@Override
	public String toString() { return helpInfo.displayName; }

	@Override
	public void onCreate() {
		// templateSetup exists only after initLayout has run, hence the null check.
		Util.prepareMenuBar(menuBar);
		if (templateSetup != null)
			templateSetup.updateToolBarState();
	}

	@Override
	public Component getActivePanel() {
		return templateSetup.getActiveComponent();
	}


	/**
	 * Order matters: the list is loaded first, then tabs are rebuilt and the tree is rebuilt from
	 * the freshly loaded current info.
	 */
	public void reloadTemplates(boolean isRemove) throws Throwable {
		templateEditInfoList.loadAll(sandbox, isRemove);
		templateSetup.rebuildTabs(true);
		refreshTree();
	}

	@Override
	public void onRemove() throws Throwable {
		reloadTemplates(true);
	}

	@Override
	public void onApply() throws Throwable {
		saveTemplates(true);
	}

	@Override
	public void onFinish() throws Throwable {
    	// Locks are released and the templates reloaded only when not read-only.
    	if (!isReadOnly()) {
    		templateEditInfoList.releaseLocks();
    		reloadTemplates(false);
    	}
	}

	/**
	 * Saves the forms
	 */
	public void saveTemplates(boolean selected) throws Throwable {
		// The map is static but is started afresh for each save. Reports that already have an
		// entry are skipped, and only modified reports of dirty editors are recorded, all before
		// saveAll runs.
		if (reportSaveMap == null || !reportSaveMap.isEmpty()) {
			// An existing empty map is kept; a null or non-empty one is replaced.
			reportSaveMap = new HashMap<SerializableReferenceProvider, Boolean>();
		}
		for (TemplateSetup.TemplateEditInfo info : (Iterable<TemplateSetup.TemplateEditInfo>) templateEditInfoList) {
			if (info != null && info.isListChanged()) {
				for (Iterator<?> iterator = info.getFormsIterator(); iterator.hasNext();) {
					TemplateSetup.TemplateMasterReport report = (TemplateSetup.TemplateMasterReport) iterator.next();
					// Keys are the report objects themselves, each recorded with FALSE.
					if (report.isModified() && !reportSaveMap.containsKey(report)) {
						reportSaveMap.put(
								report,
								Boolean.FALSE);
					}
				}
			}
		}
		// The map is complete before saveAll runs and is registered with the sandbox only
		// afterwards.
		templateEditInfoList.saveAll(sandbox, selected);
		if (reportSaveMap != null) {
			sandbox.registerReferences(
				TemplateSetup.TemplateMasterReport.class,
				reportSaveMap);
		}
	}

	@Override
	public void onDiscard() throws Throwable {
    	// Discarding goes through the same save path, passing false as the selected flag to
    	// saveAll.
    	saveTemplates(false);
    }


	/**
	 * Used by the combo listener in initLayout to read the current selection.
	 */
	public static PopupMenuComboBox getFormTypeCombo(FormsSetup formsSetup) {
		return formsSetup.formTypeCombo;
	}
}
