package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.HCTreeNode;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.UserOptionsMasterDialog;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.setup.ConfigItems;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoList;
import com.selsaza.psnext.util.ConfigImportDialog;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtObjectInputStream;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReportDisplayPanel extends JPanel implements TreeExpansionListener, ComponentListener, ClientListener,
																MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider,
																Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider,
																TopLevelComponent
{
	public static final ResourceBundle bundle = ExtResourceBundle.getBundle("reports.ReportDisplayPanel");

	private static final Log log = Log.getLog(ReportDisplayPanel.class);
	private boolean busy2 = false;
	private boolean modified = false;
	
	
	private int mode = 0;
	private MasterReportList reportList;
	private Sandbox sandbox = Util.getSandbox();
	private MasterReport currentReport;
	public MasterReport.ExtReportFavorite selectedFavorite = null;
	public CannedReportObject cannedReport;
	private boolean initialized = false;
	private boolean changed = false;
	private boolean enabled = false;
	private boolean filtersVisible = false;
	private boolean expanded = false;
	private boolean loading = false;
	private boolean debugMetrics = false;
	private boolean dirty = false;
	private MasterReport.ExtReportFavorite currentFavorite = null;
	private boolean autoLoad = true;
	private boolean modified2 = false;
	private Stack backStack = new Stack();
	private Stack forwardStack = new Stack();
	
	private ExtAction createAction;
	private JPopupMenu popupMenu = new JPopupMenu();
	private BorderLayout borderLayout = new BorderLayout();
	private JPanel contentPanel = new JPanel();
	private ExtJMenu viewMenu = new ExtJMenu(bundle, "_View");
	private ExtJMenu toolsMenu = new ExtJMenu(bundle, "_Tools");
	private ExtJMenu helpMenu = new ExtJMenu(bundle, "_Help");
	
	
	
	private ExtJButton backButton = new ExtJButton();
	private ExtJButton saveButton = new ExtJButton();
	private ExtJToggleButton filterFieldsToggle = new ExtJToggleButton();
	
	
	private ExtJToggleButton maintShowToggle = new ExtJToggleButton();
	
	private ExtJToggleButton gridToggle = new ExtJToggleButton();
	
	private ExtJCheckBoxMenuItem designCheckItem;
	private ExtJCheckBoxMenuItem filterFieldsMenuItem;
	private FilterControl projectFilter = null;
	private FilterControl filterControl = null;
	
	private PopupMenuComboBox reportCombo = new PopupMenuComboBox();
	
	private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();
	
	private ReportDesignPanel designPanel = null;
	private boolean previewEnabled = true;
	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane(2);
	private boolean editAllowed = true;
	
	
	
	private boolean autoRefresh = true;
	
	
	private ExtJComboBox versionCombo = new ExtJComboBox();
	
	
	private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.sortItems);
	
	
	private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.formatItems);
	
	public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
	
	private ReportsUserOptions userOptions;
	
	
	static class ReportContext {
		public MasterReport report;
		public FieldIteratorProvider fieldProvider;
		public ArrayList selectedItems;
		public UserDataBlock dataBlock;
		
		public ReportContext(MasterReport report, FieldIteratorProvider provider, ReportDisplayPanel panel) {
			super();
			this.report = report;
			this.fieldProvider = new FieldIteratorProvider((Sandbox)null);
			this.fieldProvider.deepCopyFrom(provider);
			this.selectedItems = getSelectedItems(panel);
			this.dataBlock = report.collectUserData(provider.getSandbox(), report.saved);
		}
	}
	
	
	
	
	
	static class SimpleIconProviderWithID extends IconProvider.SimpleIconProvider implements InternalIdProvider {
		public int internalId;
		
		public SimpleIconProviderWithID(int closedID, String text, Icon icon) {
			super(text, icon);
			this.internalId = closedID;
		}

		public SimpleIconProviderWithID(int closedID, String text) {
			super(text, null);
			this.internalId = closedID;
		}
		
		@Override
		public long getInternalId() {
			return internalId;
		}
		
	}

	public MasterReport loadReport(File file) {
		MasterReport rpt = new MasterReport();
		FileInputStream inputFile = null;
		
		try {
			inputFile = new FileInputStream(file);
			rpt.readExternal(new ExtObjectInputStream(inputFile));
		}
		catch (Throwable t) {
			ErrorProcessing.showError(t, "Report file cannot be opened or has an incorrect format.");
			return null;
		}
		finally {
			if (inputFile != null)
				try {inputFile.close();} catch (IOException e) {}
		}
		
		MasterReport oldReport = reportList.importReport(this, sandbox, rpt);
		
		if (oldReport != null)
		{
			modified = true;
			saveButton.getAction().setEnabled(modified);
			
			// drop the combo entry that the loaded report replaces
			for (int i = 0; i < reportCombo.getItemCount(); ++i)
				if (((MasterReport)reportCombo.getItemAt(i)).sameIdAs(rpt))
				{
					reportCombo.removeItemAt(i);
					break;
				}

			addReport(rpt);
			
			return rpt;
		}
		
		return null;
	}
	
	
	
	public void importConfiguration(File file)
	{
		try {
			FileInputStream inputFile = new FileInputStream(file);
			ObjectInputStream in = new ExtObjectInputStream(inputFile);
			in.readObject(); 
			LinkedNodeList list = (LinkedNodeList)in.readObject();
			ConfigItems configItems = new ConfigItems(list);
						
			ConfigImportDialog dialog = new ConfigImportDialog(Client.getMainFrame(), bundle, "Configuration_Items", configItems.getTree());
			dialog.setHelpKey("dlgConfigurationItems");
			dialog.show();
						
			if (dialog.getResult() == 1)
			{
				modified = true;
				int x = MessageDialog.showYesNoConfirm(
						bundle.getString("Do_you_want_to_remove_all"), 
						bundle.getString("Clear_current_reports"));
				
				if (x == JOptionPane.YES_OPTION) {
					reportList.removeReports(sandbox);
				}
				
				if (x != JOptionPane.CANCEL_OPTION) {
					configItems.runImport(dialog.options);
					reportList.validate(sandbox);
					rebuildCategoryCombo();
					saveButton.getAction().setEnabled(modified);
				}
			}
		}
		catch (Throwable t) {
			ErrorProcessing.report(t);
		}
	}
	
	@Override
	public void update(Observable obs, Object obj) {
		dirty = true;
	}
	
	public void onPageSelectionChanged(ActionEvent e) {
		int fModeCode = formatCombo.getSelectedIndex();
		
		if (fieldIterator.getFormatIndex() != fModeCode) {
			// revert the combo when the provider rejects the new index
			if (!fieldIterator.setFormatIndex(fModeCode)) {
				formatCombo.setSelectedIndex(fieldIterator.getFormatIndex());
			}
			else if (autoRefresh) saveFavoriteFromProjectTree();
		}
	}
	
	// accessors used by the nested and helper classes
	public static Sandbox getSandbox(ReportDisplayPanel x) {return x.sandbox;}
	public static PopupMenuComboBox getFavoriteCombo(ReportDisplayPanel x) {return x.categoryCombo;}
	public static ExtJComboBox getModeCombo(ReportDisplayPanel x) {return x.versionCombo;}
	public static ExtJComboBox getSortCombo(ReportDisplayPanel x) {return x.sortCombo;}
	public static ReportsUserOptions getUserOptions2(ReportDisplayPanel x) {return x.userOptions;}
	public static FilterControl getLeftFilter(ReportDisplayPanel x) {return x.projectFilter;}
	public static FilterControl getRightFilter(ReportDisplayPanel x) {return x.filterControl;}
	public static boolean isEditAllowed(ReportDisplayPanel x) {return x.editAllowed;}
	public static ArrayList getSelectedItems(ReportDisplayPanel x) {return x.listSelectedItems();}
	public static boolean isAutoRefresh(ReportDisplayPanel x) {return x.autoRefresh;}
	public static boolean setUpdating(ReportDisplayPanel x, boolean q) {
		x.modified2 = q;
		return q;
	}
	public static boolean isLoading(ReportDisplayPanel x) {return x.busy2;}
	public static boolean setLoading(ReportDisplayPanel x, boolean c) {
		x.busy2 = c;
		return c;
	}
	public static MasterReport getCurrentReport(ReportDisplayPanel x) {return x.currentReport;}
	public static boolean isPreviewEnabled(ReportDisplayPanel x) {return x.previewEnabled;}
	public static PopupMenuComboBox getReportCombo(ReportDisplayPanel x) {return x.reportCombo;}
	public static ReportDesignPanel getDesignPanel(ReportDisplayPanel x) {return x.designPanel;}
	public static ExtJToggleButton getTreeToggle(ReportDisplayPanel x) {return x.filterFieldsToggle;}
	public static ExtJToggleButton getPageToggle(ReportDisplayPanel x) {return x.maintShowToggle;}
	public static ExtJToggleButton getGridToggle(ReportDisplayPanel x) {return x.gridToggle;}
	public static ExtJCheckBoxMenuItem getShowTitlesItem(ReportDisplayPanel x) {return x.filterFieldsMenuItem;}
	public static ExtJCheckBoxMenuItem getShowHiddenItem(ReportDisplayPanel x) {return x.designCheckItem;}
	public static ExtJTabbedPane getTabbedPane(ReportDisplayPanel x) {return x.tabbedPane;}
	public static JPopupMenu getPopupMenu(ReportDisplayPanel x) {return x.popupMenu;}

	
	// Tree whose selection changes also cover descendant category nodes
	class HierarchicalAppendingTree extends ExtJTree {
		public HierarchicalAppendingTree()
		{
			super(true);
		}

		private LinkedNodeList pendingPaths = new LinkedNodeList();
		
		@Override
		public void removeSelectionPath(TreePath path) {
			addDescendantPaths(path);
			
			if (pendingPaths.isEmpty()) 	
				getSelectionModel().removeSelectionPath(path);
			else {
				pendingPaths.addFirst2(path);
				TreePath[] paths = new TreePath[pendingPaths.size()];
				paths = (TreePath[])pendingPaths.toArray(paths);
				getSelectionModel().removeSelectionPaths(paths);
				pendingPaths.clear();
			}
		}

		@Override
		public void removeSelectionPaths(TreePath[] paths) {
			addAllDescendantPaths(paths);
			
			if (pendingPaths.isEmpty())
				getSelectionModel().removeSelectionPaths(paths); 
			else {
				for (int i = paths.length - 1; i >= 0; --i)
					pendingPaths.addFirst2(paths[i]);
				TreePath[] rpaths = new TreePath[pendingPaths.size()];
				rpaths = (TreePath[])pendingPaths.toArray(rpaths);
				getSelectionModel().removeSelectionPaths(rpaths);
				pendingPaths.clear();
			}
		}

		@Override
		public void addSelectionPath(TreePath path) {
			addSelectionPaths(new TreePath[]{path});
		}
		
		private void addPaths(TreePath[] paths) {
			getSelectionModel().addSelectionPaths(paths); 
		}

		private void setPaths(TreePath[] paths) {
			getSelectionModel().setSelectionPaths(paths); 
		}
		
		@Override
		public void addSelectionPaths(TreePath[] paths) {
			addPaths(filterDuplicatePaths(paths));
		}
		
		// adds descendant category paths, skipping nodes whose item is already present
		private TreePath[] filterDuplicatePaths(TreePath[] paths)
		{
			addAllDescendantPaths(paths);
			
			if (!pendingPaths.isEmpty()) {

				Set existing = null;
				Iterator i = pendingPaths.iterator();
				
				while (i.hasNext()) {
					TreePath path = (TreePath)i.next();
					Object lpc = path.getLastPathComponent();
					if (lpc instanceof HCTreeNode) {
						if (existing == null)
							existing = collectNodeKeys(paths);
						Object userObject = ((HCTreeNode)lpc).getItem();
						if (existing.contains(userObject))
							i.remove();
						else
							existing.add(userObject);
					}
				}
				
				if (!pendingPaths.isEmpty()) 
				{
					for (int j = paths.length - 1; j >= 0; --j)
						pendingPaths.addFirst2(paths[j]);
					TreePath[] rpaths = new TreePath[pendingPaths.size()];
					paths = (TreePath[])pendingPaths.toArray(rpaths);
					pendingPaths.clear();
				}
			}
			
			return paths;
		}		
		
		public Set collectNodeKeys(TreePath[] paths) {
			Set existing = new HashSet();
			
			for (int i = 0; i < paths.length; ++i) {
				Object lpc = paths[i].getLastPathComponent();
				if (lpc instanceof HCTreeNode) 
					existing.add(((HCTreeNode)lpc).getItem());
			}
			
			return existing;
		}
		
		@Override
		public void setSelectionPath(TreePath path) {
			setSelectionPaths(new TreePath[]{path});
		}
		
		@Override
		public void setSelectionPaths(TreePath[] paths) {
			setPaths(filterDuplicatePaths(paths));
		}
		
		@Override
		public void setSelectionInterval(int index0, int index1) {
			setSelectionPaths(getPathBetweenRows(index0, index1));
		}
		
		@Override
		public void addSelectionInterval(int index0, int index1) {
			addSelectionPaths(getPathBetweenRows(index0, index1));
		}
		
		@Override
		public void removeSelectionInterval(int index0, int index1) {
			removeSelectionPaths(getPathBetweenRows(index0, index1));
		}
		
		private void addAllDescendantPaths(TreePath[] paths)
		{
			for (int i = 0; i < paths.length; ++i)
				addDescendantPaths(paths[i]);
		}

		private void addDescendantPaths(TreePath path)
		{
			if (isPreviewEnabled(ReportDisplayPanel.this))
				if (path.getLastPathComponent() instanceof HCTreeNode)
				{
					Enumeration children = ((HCTreeNode)path.getLastPathComponent()).children();
					while (children.hasMoreElements())
					{
						TreeNode child = (TreeNode)children.nextElement();
						if (child instanceof HCTreeNode)
							if (((HCTreeNode)child).getItem() instanceof BasicHierarchicalCategory)
							{
								TreePath childPath = path.pathByAddingChild(child);
								pendingPaths.addLast2(childPath);
								addDescendantPaths(childPath);
							}
					}
				}
		}
	}
	
	class RedoAction extends ExtAction {

		public RedoAction() {
			super(bundle, "_Redo_ctrlY", "Redo_last_operation", ImageUtil.getIcon("redo.png"), null);
			setResourceKey("Redo");
			setPrimaryText("tbactionRedo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canRedoMore() : false);
			action.setMenuText((undoManager != null) ? undoManager.getRedoPresentationName() : bundle.getString("_Redo"));
			action.setShortDescription((undoManager != null) ? undoManager.getRedoPresentationName() : "");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			if (undoManager != null) {
				undoManager.redo();
				refreshView();
			}
		}

	}

	class RedoActionList extends ExtAction {

		public RedoActionList() {
			super(bundle, "Redo1", "Show_redo_list", ImageUtil.getIcon("droparrow.png"), null);
			setResourceKey("RedoList");
			setPrimaryText("tbactionRedo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canRedoMore() : false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			
			if (undoManager != null && !UndoList.isPopupOpen()) {
				UndoList undoList = new UndoList(undoManager, e, false);
				
				if (undoList.isDisplayable())
					undoList.showFor(ReportDisplayPanel.this);
			}
		}

	}
	
	class UndoAction extends ExtAction {

		public UndoAction() {
			super(bundle, "_Undo_ctrlZ", "Undo_last_operation", ImageUtil.getIcon("undo.png"), null);
			setResourceKey("Undo"); 
			setPrimaryText("tbactionUndo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canUndoMore() : false);
			action.setMenuText((undoManager != null) ? undoManager.getUndoPresentationName() : bundle.getString("_Undo"));
			action.setShortDescription((undoManager != null) ? undoManager.getUndoPresentationName() : "");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			if (undoManager != null) {
				undoManager.undo();
				refreshView();
			}
		}

	}

	class UndoActionList extends ExtAction {

		public UndoActionList() {
			super(bundle, "Undo1", "Show_undo_list", ImageUtil.getIcon("droparrow.png"), null);
			setResourceKey("UndoList"); 
			setPrimaryText("tbactionUndo");
		}
		
		@Override
		public void applyEnabled(ExtAction action) {
			ExtUndoManager undoManager = getUndoManager();
			action.setEnabled((undoManager != null) ? undoManager.canUndoMore() : false);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			ExtUndoManager undoManager = getUndoManager();
			
			if (undoManager != null && !UndoList.isPopupOpen()) {
				UndoList undoList = new UndoList(undoManager, e, true);
				
				if (undoList.isDisplayable())
					undoList.showFor(ReportDisplayPanel.this);
			}
		}

	}
	
	class AddTextAction extends ExtAction {
		public int blockType;
		
		public AddTextAction(ResourceBundle bundle, String key, int blockType) {
			super(bundle, key, null, null);
			this.blockType = blockType;
		}
		
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			getDesignPanel(ReportDisplayPanel.this).addTextBlock(blockType);
		}

	}
	
	class AddGraphAction extends ExtAction {
		public int chartType;
		public int chartVariant;

		public AddGraphAction(ResourceBundle bundle, String key, int chartType, int chartVariant) {
			super(bundle, key, null, null);
			this.chartType = chartType;
			this.chartVariant = chartVariant;
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			getDesignPanel(ReportDisplayPanel.this).addChart(chartType, chartVariant);
		}

	}
	
	class ZoomAction extends ExtAction {
	}
	
	class CopyAction extends ExtAction {

		public CopyAction() {
			super(bundle, "_Copy_ctrlC", "Copy_data_to_the", ImageUtil.getIcon("copy.png"), null);
			setResourceKey("Copy");
		}

	}
	class CutAction extends ExtAction {

		public CutAction() {
			super(bundle, "Cu_t_ctrlX", "Cut_data_to_the", ImageUtil.getIcon("cut.png"), null);
			setResourceKey("Cut");
			setPrimaryText("tbactionCut");
		}

	}
	class PasteAction extends ExtAction {

		public PasteAction() {
			super(bundle, "_Paste_ctrlV", "Paste_data_from_the", ImageUtil.getIcon("paste.png"), null);
			setResourceKey("Paste");
		}

	}
	
	class OptionsAction extends ExtAction {

		public OptionsAction() {
			super(bundle, "Options", "Show_options_dialog", null, null);
			setResourceKey("Options");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			UserOptionsMasterDialog dialog = new UserOptionsMasterDialog();
			dialog.selectNode(dialog.favoritesNode);
			dialog.restoreWindowState();
			if (dialog.getFieldData()) {
				getUserOptions2(ReportDisplayPanel.this).markChanged();
				commitFavorites();
			}
		}
	}
	

}
