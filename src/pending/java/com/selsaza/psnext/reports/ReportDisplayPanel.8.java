package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.setup.SolutionBundle;
import com.selsaza.psnext.util.BundleString;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReportDisplayPanel extends JPanel
        implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener,
                PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer,
                LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider,
                TopLevelComponent {
	public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");
	private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);
	private boolean initialized = false;
	private boolean modified = false;
	private int mode = 0;
	private Sandbox sandbox = Util.getSandbox();
	private boolean busy2 = false;
	private boolean enabled = false;
	private boolean loading = false;
	private boolean debugMetrics = false;
	private boolean dirty = false;
	private MasterReport.ExtReportFavorite currentFavorite = null;

	private boolean autoLoad = true;
	private boolean modified2 = false;

	private MasterReportList reportList;

	private MasterReport currentReport;
	public CannedReportObject cannedReport;

	private Stack backStack = new Stack();
	private Stack forwardStack = new Stack();

	private ExtAction createAction;
	private ExtAction emailAction;
	
	private static transient ArrayList selectedItems = null;
	
	private boolean dragging = false;

	private FileFilter configFileFilter = new ExtFileFilter(new String[] { "cfg" }, "Configuration Files");
	private FileFilter reportFileFilter = new ExtFileFilter(new String[] { "rpt" }, bundle
	        .getString("Report_Files_Description"));
	private FileFilter reportSetFileFilter = new ExtFileFilter(new String[] { "rst" }, bundle
	        .getString("Report_Set_Files"));

	public FileFilter defaultOpenFilter, fileFilter;
	{
		defaultOpenFilter = reportFileFilter;
		fileFilter = reportFileFilter;
	}

	private BorderLayout borderLayout = new BorderLayout();

	private ExtJMenu fileMenu = new ExtJMenu(bundle, "_File");

	private ExtJButton newButton = new ExtJButton();
	private ExtJButton forwardButton = new ExtJButton();
	private ExtJButton backButton = new ExtJButton();
	private ExtJButton deleteButton = new ExtJButton();
	private ExtJButton collapseAllButton = new ExtJButton();
	private ExtJToggleButton dynamicToggle = new ExtJToggleButton();
	private ExtJToggleButton designToggle = new ExtJToggleButton();
	private ExtJCheckBoxMenuItem leftMenuItem;
	private ExtJCheckBoxMenuItem rightMenuItem;
	private PopupMenuComboBox reportCombo = new PopupMenuComboBox();
	private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();
	private ExtJTree favoritesTree = new HierarchicalAppendingTree();
	private ExtJTree projectTree = new HierarchicalAppendingTree();

	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane(2);
	private SimpleIconProviderWithID favoritesIconProvider = new SimpleIconProviderWithID(-1, favoritesLabel);
	private DefaultMutableTreeNode favoritesRootNode = new DefaultMutableTreeNode(
	        favoritesIconProvider);

	private DefaultMutableTreeNode favoritesRootNodeAlt = new DefaultMutableTreeNode(
	        favoritesIconProvider);

	private boolean dynamicRoot = true;

	public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
	private ReportsUserOptions userOptions;
	public Vector displayedReports = new Vector();
	public int previousMode = 0;

    static class ReportContext {
	public MasterReport report;
	public FieldIteratorProvider fieldProvider;
	public ArrayList selectedItems;
	public UserDataBlock dataBlock;
	public ReportContext(MasterReport report, FieldIteratorProvider fieldProvider, ReportDisplayPanel page) {
	    this.report = report;
	    this.fieldProvider = new FieldIteratorProvider((Sandbox) null);
	    this.fieldProvider.deepCopyFrom(fieldProvider);
	    this.selectedItems  = ReportDisplayPanel.getSelectedItems(page);
	    this.dataBlock = report.collectUserData(fieldProvider.getSandbox(), report.saved);
	}
    }
    
    public boolean isReportVisible(MasterReport.ReportCategory category, MasterReport report) {
	if (dynamicRoot || getWorkspace().isAllowed(0, Workspace.toKey(category))) {
	    return true;
	} else {
	    return getWorkspace().isAllowed(0, new Workspace.PairKey(category.getInternalId(), report.getInternalId()));
	}
    }

    public void onCategoryChanged(ActionEvent e) {
	// This does nothing until the category combo has entries and the panel is initialized.
	// initialized is cleared while the combo model is rebuilt so that the change events fired by
	// setModel are ignored. The finally block restores the flag even if the rebuild throws.
	if (categoryCombo.getModel().getSize() > 0 && initialized) { //already loaded . . .
	    initialized = false;
	    Object oldSelection = reportCombo.getSelectedItem();
	    try {
		MasterReport.ReportCategory cat = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
		if (cat == null) {
		    // When no category is selected, the first entry is used. An empty model is excluded by
		    // the size check above.
		    cat = (MasterReport.ReportCategory) categoryCombo.getModel().getElementAt(0);
		}

		displayedReports.clear();
		for (MasterReport report : reportList.getReports()) {
		    if (report != null && cat != null && report.hasCategory(cat)  && isReportVisible(cat, report)) {
			displayedReports.add(report);
		    }
		    // oldSelection is swapped for the equal-id instance from the fresh list. The later
		    // selectReport call then works against the current report objects.
		    if (oldSelection != null && ((MasterReport) oldSelection).sameIdAs(report)) {
		    	oldSelection = report;
		    }
		}
		// Reports are sorted only for categories whose enabled flag is set. Otherwise the list
		// keeps reportList order.
		if (cat.enabled) {
		    Collections.sort(displayedReports);
		}
		// The shared "none" report is retagged with just this category and always placed at index
		// 0, so the combo is never empty.
		MasterReport.getNoneReport().categories.clear();
		MasterReport.getNoneReport().setCategory(cat, true);
		displayedReports.add(0, MasterReport.getNoneReport());
		reportCombo.setModel(new DefaultComboBoxModel(displayedReports));
	    } finally {
		initialized = true;
	    }
	    if (oldSelection != null) {
	    	selectReport((MasterReport) oldSelection);
	    } else if (reportCombo.getSelectedIndex() == -1) {
	    	reportCombo.setSelectedIndex(0);
	    }
	}
    }

    public void onPinReport(ActionEvent e) {
	currentReport.setGeneratorFlag(fieldIterator.getSandbox(), true);
    }

    public void onUnpinReport(ActionEvent e) {
	currentReport.setGeneratorFlag(fieldIterator.getSandbox(), false);
    }

    public void onForward(ActionEvent e) {
	goForward();
    }

    public void onBack(ActionEvent e) {
	goBack();
    }

    public void onReportChanged(MasterReport selectedReport) {
	// History is pushed only when the selection moves to a report with a different id. Reselecting
	// the same report leaves both stacks untouched.
	if (!selectedReport.sameIdAs(currentReport)) {
	    pushHistory();
	}
    }

    public Object captureContext() {
	// A canned report is stored in history with its items and favorite cleared. The object itself
	// is pushed, not a copy, so later changes to cannedReport show up in the history entry.
	if (cannedReport != null) {
	    cannedReport.items = null;
	    cannedReport.favorite = null;
	    return cannedReport;
	} else {
	    if (currentReport != null) {
		currentReport.prepareIterator(fieldIterator);
	    }
	    // A ReportContext deep-copies the field iterator into a provider with no sandbox. This
	    // keeps the snapshot independent of later edits to fieldIterator.
	    return new ReportContext(currentReport, fieldIterator, this);
	}
    }

    public void pushHistory() {

		// A new navigation invalidates the forward history, as in a browser. The back action is
		// enabled because the stack now holds at least one entry.
		forwardStack.clear();
		forwardButton.getAction().setEnabled(false);
		backStack.push(captureContext());
		backButton.getAction().setEnabled(true);
    }

    public void goBack() {
		if (!backStack.isEmpty()) {
		    // The current state is saved onto the opposite stack before popping, so back and
		    // forward are symmetric. Entries that are neither type are popped and skipped.
		    forwardStack.push(captureContext());
		    forwardButton.getAction().setEnabled(true);
		    Object data = backStack.pop();
		    if (data instanceof ReportContext) {
			ReportContext context = (ReportContext) data;
			fieldIterator.deepCopyFrom(context.fieldProvider);
			restoreContext(context.selectedItems, context.report, context.dataBlock);
		    } else if (data instanceof CannedReportObject) {
			loadCannedReport((CannedReportObject) data, true);
		    } 
		    backButton.getAction().setEnabled(!backStack.isEmpty());
		}
    }

    public void goForward() {
		if (!forwardStack.isEmpty()) {
		    backStack.push(captureContext());
		    backButton.getAction().setEnabled(true);
		    Object data = forwardStack.pop();
		    if (data instanceof ReportContext) {
			ReportContext context = (ReportContext) data;
			fieldIterator.deepCopyFrom(context.fieldProvider);
			restoreContext(context.selectedItems, context.report, context.dataBlock);
		    } else if (data instanceof CannedReportObject) {
			loadCannedReport((CannedReportObject) data, true);
		    }
		    forwardButton.getAction().setEnabled(!forwardStack.isEmpty());
		}
    }

    public void restoreContext(ArrayList selections, MasterReport report, UserDataBlock data) {
    	// Stored user data is applied before the selection and the report are restored, so that
    	// showReport sees the restored values.
    	if (data != null) {
    	    sandbox.getUserContext().getUserDataBlock().copyExposedFrom(sandbox, data);
    	}
		restoreSelection(selections);
		showReport(report);
		refreshSelection();
    }
    


    /**
     * Select the category corresponding to currentReport
     */
    public void selectCategory() {
	for (int i = 0; i < reportList.getCategories().length; i++) {
	    MasterReport.ReportCategory category = (MasterReport.ReportCategory) (reportList.getCategories())[i];
	    // The first category in list order that the current report has wins. If none matches, the
	    // combo is left unchanged. currentReport must be non-null here.
	    if (currentReport.hasCategory(category)) {
		categoryCombo.setSelectedItem(category);
		break;
	    }
	}
    }
    
    public void refreshSelection() {
    	selectReport(currentReport);
    }

    /**
     * Selects the current report in the report combo
     */
    public void selectReport(MasterReport report) {
		// The lookup below matches currentReport, not the report argument. The argument only gates
		// the call on being non-null.
		if (report == null || !initialized) {
		    return;
		}

	// Find the corresponding report in the main list
		int i;
		// initialized is cleared around setSelectedIndex so the combo's change handler does not
		// react to this programmatic selection.
		for (i = 0; i < reportCombo.getItemCount();) {
		    MasterReport r = (MasterReport) reportCombo.getItemAt(i);
		    if (currentReport.sameIdAs(r)) {
			initialized = false;
			try {
			    reportCombo.setSelectedIndex(i);
			} finally {
			    initialized = true;
			}
			break;
		    }
		    i++;
		}
	
	// If it was not found, select it through a temporarily editable combo
		if (i == reportCombo.getItemCount()) {
		    initialized = false;
		    reportCombo.setEditable(true);
		    try {
			reportCombo.setSelectedItem(currentReport);
		    } finally {
			reportCombo.setEditable(false);
			initialized = true;
		    }
		}
	
	Client.setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"),
		currentReport.getTitleText()));
    }

    public void onToggleLeftView(ActionEvent e) {
	if (e.getSource() == leftMenuItem) {
		dynamicToggle.setSelected(leftMenuItem.isSelected());
	} else if (e.getSource() == dynamicToggle) {
		leftMenuItem.setSelected(dynamicToggle.isSelected());
	}
	if (dynamicToggle.isSelected()) {
	    // When ensureLoaded returns false, maintenance mode is not entered and both toggles are
	    // reset to unselected.
	    if (reportList.ensureLoaded(sandbox)) {
		for (Object o : sandbox.getSolutionObjects()) {
		    if (o instanceof SolutionBundle) {
			((SolutionBundle) o).resolve(sandbox);
		    }
		}
		showMaintenanceMode();
	    } else {
		dynamicToggle.setSelected(false);
		leftMenuItem.setSelected(false);
	    }
	} else {
	    // With a pending undo, the categories stay locked and all back/forward history is
	    // discarded and disabled.
	    if (!reportList.hasPendingUndo()) {
		reportList.unlockCategories();
		} else {
		backButton.getAction().setEnabled(false);
		forwardButton.getAction().setEnabled(false);
		forwardStack.clear();
		backStack.clear();
	    }
	    rebuildCategoryCombo();
	    // Mode 3 means the static reports were shown before this view was entered, so the panel
	    // goes back to them.
	    if (previousMode == 3) {
		showStaticReports();
	    } else {
		showCurrentReport();
	    }
	}	
    }

    public void onToggleRightView(ActionEvent e) {
	if (rightMenuItem != null) {
		if (e.getSource() == rightMenuItem) {
		    designToggle.setSelected(rightMenuItem.isSelected());
		} else if (e.getSource() == designToggle) {
		    rightMenuItem.setSelected(designToggle.isSelected());
		}
	}
	if (designToggle.isSelected()) {
	    showStaticReports();
	} else {
	    showCurrentReport();
	}
    }

    public void onSaveFavorite(ActionEvent e) {

	String favoriteName = "";
	boolean isReplacingAdhoc = false;
	boolean isReplacingValid = false;

	int adhocFavoritesBeforeFavorite = 0;
	int validFavoritesBeforeFavorite = 0;

	MasterReport.ExtReportFavorite favorite = createFavorite("");

	// The dialog repeats until a non-blank name is given. Cancelling it returns without saving.
	// Declining a replacement blanks the name, which reopens the dialog.
	while (favoriteName.length() == 0) {
	    CannedReportDlg dlg = new CannedReportDlg(fieldIterator.getSandbox(), favorite, getSelectedObjects());
	    dlg.show();
	    favoriteName = dlg.displayName;

	    if (!dlg.getFieldData()) {
	    	return;
	    } else {
	    	favorite.setFlags(dlg.projectVersionSelected, dlg.resStatusSelected, dlg.projectStatusSelected);
	    }

	    if (favoriteName.length() == 0) {
	    	MessageDialog.showNotice(bundle, "Blank_names_are_not_allowed");
	    } else {
		// See if there is a favorite with the same name
			adhocFavoritesBeforeFavorite = 0;
			validFavoritesBeforeFavorite = 0;
			for (Iterator iter = userOptions.favoritesIterator(); iter.hasNext();) {
			    MasterReport.ReportFavorite f = (MasterReport.ReportFavorite) iter.next();
	
			    if (Util.stringsEqual(favoriteName, f.getTitleText())) {
	
					if (MessageDialog.showConfirm(this, new BundleString(bundle,
						"There_is_already_a_favorite"), new Object[] { f.getTitleText() },
						new BundleString(bundle, "Replace_Favorite")) != JOptionPane.OK_OPTION) {
					    favoriteName = "";
					} else {
					    isReplacingAdhoc = true;
					    isReplacingValid = f.valid;
					}
					break;
			    }
			    adhocFavoritesBeforeFavorite++;
			    if (f.valid) {
			    	validFavoritesBeforeFavorite++;
			    }
			}
	    }
	}

	favorite.setTitle(favoriteName);

	// Replace the existing favorite or add a new one
	if (isReplacingAdhoc) {
	    userOptions.setFavorite(adhocFavoritesBeforeFavorite, favorite);
	} else {
	    userOptions.addFavorite(favorite);
	}

	// A replaced valid favorite keeps its tree position in both trees. Otherwise a new node is
	// appended.
	if (isReplacingValid) {
		((DefaultMutableTreeNode) favoritesRootNode.getChildAt(
				validFavoritesBeforeFavorite)).setUserObject(favorite);
		((DefaultMutableTreeNode) favoritesRootNodeAlt.getChildAt(
				validFavoritesBeforeFavorite)).setUserObject(favorite);

	} else {
	    addFavoriteToTrees(favorite);
	}

	// When the home page has the same title, it is switched to the new favorite object.
	if (userOptions.homePage != null && Util.stringsEqual(favoriteName, userOptions.homePage.getTitleText())) {
	    userOptions.homePage = favorite;
	}
    }

	public void addFavoriteToTrees(MasterReport.ReportFavorite favorite) {
		addFavoriteNode(favoritesRootNode, favoritesTree, favorite);
		addFavoriteNode(favoritesRootNodeAlt, projectTree, favorite);
	}

	public void addFavoriteNode(DefaultMutableTreeNode root, JTree tree, MasterReport.ReportFavorite favorite) {
		DefaultMutableTreeNode firstChild = root.getChildCount() > 0 ? (DefaultMutableTreeNode) root.getFirstChild() : null;
		// A String first child is taken to be a placeholder, so it is cleared before the first
		// real favorite is added.
		if (firstChild == null || firstChild.getUserObject() instanceof String) {
			root.removeAllChildren();
		}
		root.add(new DefaultMutableTreeNode(favorite));
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(root);
	}

    public int currentViewMode() {
	// Preview mode takes precedence over the selected tab.
	if (isPreviewMode()) {
	    return 2;
	} else if (tabbedPane.getSelectedIndex() == 1) {
	    return 1;
	} else {
	    return 0;
	}
    }

    public MasterReport.ExtReportFavorite createFavorite(String title) {
	int currentMode = currentViewMode();

	MasterReport.ExtReportFavorite favorite = new MasterReport.ExtReportFavorite(title, currentReport, currentMode,
		sandbox.getPrimaryReportSetting(), sandbox.getSecondaryReportSetting(), fieldIterator.getFilterMode());
	// Levels 0 through 33 of the field iterator are copied into the favorite.
	for (int i = 0; i < 34; i++) {
	    favorite.setFieldItem(i, fieldIterator.iterateLevel(i));
	}
	favorite.addItems(fieldIterator.iterateItems());
	
	favorite.setFilterList(listSelectedItems());
	favorite.setUserData(currentReport.collectUserData(sandbox, currentReport.saved));

	((MasterReport.ReportFavorite) favorite).valid = true;
	 
	return favorite;
    }
    
    private ArrayList listSelectedItems() {
		int tree1Count = 0;
		int tree2Count = 0;
		TreePath[] tree1Paths = favoritesTree.getSelectionPaths();
		TreePath[] tree2Paths = projectTree.getSelectionPaths();
		if (tree1Paths != null) {
			tree1Count = tree1Paths.length;
		}
		if (tree2Paths != null) {
			tree2Count = tree2Paths.length;
		}		
		// The list is sized for both trees' selections. Roots are skipped, so the list may end up
		// shorter.
		ArrayList selectionList = new ArrayList ( tree1Count + tree2Count);
		for (int i = 0; i < tree1Count; i++) {
			Object pathItem = tree1Paths[i].getLastPathComponent();
			if (pathItem instanceof DefaultMutableTreeNode) {
				pathItem = ((DefaultMutableTreeNode) pathItem).getUserObject();
			}
		    if (pathItem != favoritesIconProvider) {
		    	selectionList.add(pathToIds(tree1Paths[i]));
		    }
		}
		for (int i = 0; i < tree2Count; i++) {
			Object pathItem = tree2Paths[i].getLastPathComponent();
			if (pathItem instanceof DefaultMutableTreeNode) {
				pathItem = ((DefaultMutableTreeNode) pathItem).getUserObject();
			}
		    if (pathItem != favoritesIconProvider) {
		    	selectionList.add(pathToIds(tree2Paths[i]));
		    }
		}
		return selectionList;
    }
    
    private ArrayList expandedPaths(JTree tree) {
		// getExpandedDescendants returns null when the root is not expanded. That gives an empty
		// list.
		Enumeration pathEnum = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
		ArrayList pathList = new ArrayList();
		if (pathEnum != null) {
			while (pathEnum.hasMoreElements()) {
			    TreePath path = (TreePath) pathEnum.nextElement();
			    pathList.add(pathToIds(path));
			}
	    }
	    return pathList;
    }
    
    private void restoreExpandedPaths(ArrayList ids, JTree tree) {
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
		    long[] currentSet = (long[]) iter.next();
		    if (currentSet != null) {
				Object node = tree.getModel().getRoot();
				TreePath path = new TreePath(node);
				// Each long packs one tree level, the node type in the low 4 bits and the id
				// shifted left by 4. Index 0 stands for the root and is skipped, so a full match
				// gives a path whose count equals the array length.
				for (int depth = 1; depth < currentSet.length && node != null; depth++) {
				    // low 4 bits hold the node type, the rest the id
				    int type = (int) (currentSet[depth] & 0x0F);
				    long id = currentSet[depth] >> 4;
				    Enumeration e = ((TreeNode) node).children();
				    node = null;
				    while (e.hasMoreElements()) {
					Object o = e.nextElement();
					if (matchesId(id, type, o)) {
					    path = path.pathByAddingChild(o);
					    node = o;
					    break;
					}
				    }
				}
				// Expand only when every stored level matched. A stale id that no longer appears
				// among the children ends the walk early, and that path is then silently dropped.
				if (path.getPathCount() == currentSet.length) {
				    tree.expandPath(path);
				}
		    }
		}

    }
    
    private void restoreSelectedPaths(JTree tree, ArrayList ids) {
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
		    long[] currentSet = (long[]) iter.next();
		    if (currentSet != null) {
				Object node = tree.getModel().getRoot();
				TreePath path = new TreePath(node);
				// This uses the same encoding as restoreExpandedPaths. The difference is that
				// project nodes may be repopulated with their work packages before the children
				// are searched.
				for (int depth = 1; depth < currentSet.length && node != null; depth++) {
				    int type = (int) (currentSet[depth] & 0x0F);
				    long id = currentSet[depth] >> 4;
				    Enumeration e = ((TreeNode) node).children();
				    if (node instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
						Object userObject = mutableNode.getUserObject();
						if (userObject instanceof BasicProject) {
						    BasicProject p = (BasicProject) userObject;
						    if (e.hasMoreElements()) {
								// Ensure we have loaded any child work packages
								TreeNode n = mutableNode.getFirstChild();
								// When the first child is not a work package, the project's
								// children are placeholders. They are replaced with its work
								// packages, and these are loaded first if the list is empty, so
								// that stored work package ids can be matched.
								if (n instanceof DefaultMutableTreeNode
									&& !(((DefaultMutableTreeNode) n).getUserObject() instanceof BasicWorkPackage)) {
								    if (p.getWorkPackages().isEmpty()) {
								    	p.loadWorkPackages(Util.getLoadContext());
								    }
								    mutableNode.removeAllChildren();
								    for (Iterator it = p.getWorkPackages().iterator(); it.hasNext();) {
								    	mutableNode.add(new DefaultMutableTreeNode(it.next()));
								    }
								    ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(mutableNode);
								    // The enumeration was taken before the children were replaced,
								    // so it is fetched again. Otherwise the search would run over
								    // the removed placeholder nodes.
								    e = ((TreeNode) node).children();
								}
						    }
						}
				    }
				    node = null;
				    while (e.hasMoreElements()) {
					Object o = e.nextElement();
					if (matchesId(id, type, o)) {
					    path = path.pathByAddingChild(o);
					    node = o;
					    break;
					}
				    }
				}
				if (path.getPathCount() == currentSet.length) {
					Object pathItem = path.getLastPathComponent();
					if (pathItem instanceof DefaultMutableTreeNode) {
						pathItem = ((DefaultMutableTreeNode) pathItem).getUserObject();
					}
				    // The favorites root carries favoritesIconProvider as its user object and is
				    // never added to the selection. This mirrors listSelectedItems, which never
				    // stores it.
				    if (pathItem != favoritesIconProvider) {
				    	tree.addSelectionPath(path);
				    }
				}
		    }
		}

    }
}
