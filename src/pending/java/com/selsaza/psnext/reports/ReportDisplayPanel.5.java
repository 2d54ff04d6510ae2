package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ReportDisplayPanel extends JPanel implements TreeExpansionListener,
		ComponentListener, ClientListener, MessageListener,
		PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider,
		PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator,
		PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {

	public static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle("reports.ReportDisplayPanel");

	private static final Log log = Log.getLog(ReportDisplayPanel.class);

	private boolean initialized = false;
	private boolean modified = false;

	private int mode = 0;

	private Sandbox sandbox = Util.getSandbox();

	private boolean busy2 = false;

	private boolean enabled = false;

	private MasterReport.ExtReportFavorite currentFavorite = null;
	private MasterReportList reportList;
	private MasterReport currentReport;
	public CannedReportObject cannedReport;

	private Stack backStack = new Stack();

    private ExtAction editAction;
    private JPopupMenu popupMenu = new JPopupMenu();

	private FileFilter configFileFilter = new ExtFileFilter(
	        new String[]{"cfg"}, "Configuration Files"); //$NON-NLS-1$ //$NON-NLS-2$

	public FileFilter fileFilter = reportFileFilter;

	private ExtJMenu fileMenu = new ExtJMenu(resourceBundle, "_File");

	private ExtJToolBar toolBar = ExtJToolBar.createToolBar();
	private ExtJButton newButton = new ExtJButton();
	private ExtJButton saveButton = new ExtJButton();
	private ExtJButton addButton = new ExtJButton();
	private ExtJToggleButton designModeToggle = new ExtJToggleButton();

	private ExtJCheckBoxMenuItem checkBoxMenuItem;

	private PopupMenuComboBox reportCombo = new PopupMenuComboBox();
	private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();

	private ReportDesignPanel designPanel = null;

	private ExtJTree favoritesTree = new HierarchicalAppendingTree();
	private ExtJTree projectTree = new HierarchicalAppendingTree();
	private BasicPortfolio portfolio = null;

	private boolean autoRefresh = true;
	private boolean allowDesign = true;

	public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);

	public MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel(false);
	public ReportMaintPanel maintPanel = null;

	public Vector displayedReports = new Vector();

	class AddTextAction extends ExtAction {
		public int blockType;

		public AddTextAction(ResourceBundle resourceBundle, String s, int type) {
			super(resourceBundle, s, null, null);
			blockType = type;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ReportDisplayPanel.getDesignPanel(ReportDisplayPanel.this).addTextBlock(blockType);
		}
	}

	class AddGraphAction extends ExtAction {
		public int chartType;
		public int chartVariant;

		public AddGraphAction(ResourceBundle resourceBundle, String s, int graphType, int type) {
			super(resourceBundle, s, null, null);
			chartType = graphType;
			chartVariant = type;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ReportDisplayPanel.getDesignPanel(ReportDisplayPanel.this).addChartBlock(chartType, chartVariant);
		}
	}

	public void loadCannedReport(CannedReportObject cr, boolean silent) {
		// autoRefresh is off for the whole load, so tree selection events raised by
		// restoreSelection are ignored by treeSelectionChanged. The finally block turns it back on
		// even when loading fails.
		autoRefresh = false;
		// cannedReport is cleared first and set again only when reportPanel accepts the items. A
		// failed load therefore leaves no canned report for editSelectedReport to open.
		cannedReport = null;

		CursorMgr.startWait();
		fieldIterator.reset();
		fieldIterator.setDirty(true);

		try {
			cr.items = new CannedReportObject.Data().loadItems(sandbox, cr.internalId);

			if (cr.favorite == null)
				cr.favorite = CannedReportObject.loadFavorite(sandbox, cr.internalId);

			// reset becomes true only when the favorite resolves its report. It is then passed to
			// loadReports.
			boolean reset = false;
			if (cr.favorite != null) {
				// With design allowed, the favorite resolves against the active filters and the
				// current tree selection. Otherwise it resolves against an empty filter set and an
				// empty selection.
				if (allowDesign) {
					LinkedNodeList selectedObjects = getSelectedObjects();
			        if (cr.favorite.resolveReport(fieldIterator, sandbox.activeFilters, selectedObjects))
			            reset = true;
				}
				else {
			        if (cr.favorite.resolveReport(fieldIterator, new HashSet(), new LinkedList()))
			            reset = true;
				}

				// A failure while applying the favorite is logged as a warning and the load
				// continues with the fields as they stand.
				try {
					cr.favorite.applyAll(fieldIterator);
				} catch (Throwable t) {
					Verify.warn(t, "Problems resolving static report.  Continuing anyway."); //$NON-NLS-1$
				}
			}
			else {
				if (!silent)
					ErrorProcessing.showError(
						ReportDisplayPanel.resourceBundle.getString("Static_report_definition_could")); //$NON-NLS-1$
			}

            // When loadReports returns false, the favorite's own report is shown instead. With no
            // favorite, nothing is shown.
            if (!reportPanel.loadReports(cr.items, reset)) {
            	if (cr.favorite != null)
            		showReport(((MasterReport.ReportFavorite) cr.favorite).report);
            }
			else {
				currentReport = reportPanel.report;

				MasterReport.ContextProvider cp = new MasterReport.ContextProvider();
				currentReport.loadContext(sandbox, cp);

				if (cp.hasErrors())
					;
				cannedReport = cr;
			}

            restoreSelection((ArrayList)null);
			refreshSelection();

		} finally {
			autoRefresh = true;
			CursorMgr.endWait();
		}
	}

	public String formatFavoriteLabel(Object value) {
		if (value instanceof MasterReport.ExtReportFavorite) {
			MasterReport.ReportFavorite favorite = (MasterReport.ExtReportFavorite) value;
			StringBuffer label = new StringBuffer();

			label.append("<html><b>");
			label.append(favorite);
			label.append("</b> [");
			label.append(resourceBundle.getString("_Report_"));
			label.append(favorite.report.toString());
			label.append("]");
			label.append("</html>");

			return label.toString();
		}
		else
			return null;
	}

	/**
	 * Every selected canned report is loaded in path order, and each one pushes a history entry,
	 * so the last path is the one left displayed. Returns true whenever any selection exists, even
	 * if no path held a canned report.
	 */
	public boolean openSelectedCannedReports(JTree tree) {
		TreePath paths[] = tree.getSelectionPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				Object lastComponent = paths[i].getLastPathComponent();

				if (lastComponent instanceof DefaultMutableTreeNode)
					lastComponent = ((DefaultMutableTreeNode) lastComponent).getUserObject();

				if (lastComponent instanceof CannedReportObject) {
					pushHistory();
					loadCannedReport((CannedReportObject) lastComponent, false);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Unlike the canned-report version, this stops at the first selected favorite and returns
	 * true. It returns false when nothing is selected or no path holds a favorite.
	 */
	public boolean openSelectedFavorite(JTree tree) {
		TreePath paths[] = tree.getSelectionPaths();
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				Object lastComponent = paths[i].getLastPathComponent();

				if (lastComponent instanceof DefaultMutableTreeNode)
					lastComponent = ((DefaultMutableTreeNode) lastComponent).getUserObject();

				if (lastComponent instanceof MasterReport.ReportFavorite) {
					pushHistory();
					// The favorite is applied with autoRefresh off so the selection changes it
					// makes do not start a refresh of their own.
					autoRefresh = false;
					try {
						applyFavorite((MasterReport.ExtReportFavorite) lastComponent);
					} finally {
						autoRefresh = true;
					}

					return true;
				}
			}
		}

		return false;
	}

	public void treeSelectionChanged(TreeSelectionEvent e) {
        if (autoRefresh)
            updateSelection(e.getSource());
	}

	/**
	 * The field iterator is rebuilt from scratch only when refreshTreeFor does not handle the
	 * source. The favorites tree is read first; the project tree is read when that returns true,
	 * and processTreeSelection always returns true.
	 */
	private void updateSelection(Object source) {
	    if (!refreshTreeFor(source)) {
	        fieldIterator.reset();
	        fieldIterator.setDirty(true);

	        setSelectedFavorite((MasterReport.ExtReportFavorite) null);
	        if (processTreeSelection(favoritesTree))
	            processTreeSelection(projectTree);

	        refreshReport();
	        updateLabels();
	    }
    }

	/**
	 * Adds each selected tree object to the field iterator and, for containers, sets it as the
	 * context. When autoRefresh is off nothing is added. The method returns true in every case.
	 */
	private boolean processTreeSelection(JTree tree) {
		if (autoRefresh) {
			TreePath paths[] = tree.getSelectionPaths();

			if (paths != null) {
				for (int i = 0; i < paths.length; i++) {
					Object o = paths[i].getLastPathComponent();
					Object parent = null;

					// resolve with path
					TreeNode node = null;
					if (o instanceof TreeNode) {
						node = (TreeNode) o;
						// The parent's user object is kept so resources and users can be added
						// under the node that holds them.
						parent = resolveUserObject(node.getParent());
					}
					o = resolveUserObject(o);

					// The top-level portfolio is compared by identity. All its children are added
					// as projects with no view check, unlike nested portfolios below, which check
					// each child.
					if (o == portfolio) {
						// whoops, user has selected entire portfolio...
						for (Iterator childIterator = ((BasicPortfolio) o).iterateChildren();
								childIterator.hasNext();) {
							Object child = childIterator.next();
							fieldIterator.addProject((Project) child);
						}

						fieldIterator.setContext(portfolio);
					}
					else if (o instanceof BasicPortfolio) {
					    for (Iterator childIterator = ((BasicPortfolio) o).iterateChildren(); childIterator.hasNext();) {
					        Object child = childIterator.next();

                            if (child instanceof DefaultMutableTreeNode)
                                child = ((DefaultMutableTreeNode) child).getUserObject();
					            
					        if (child instanceof BasicProject) {
					            BasicProject project = (BasicProject) child;
					            if (sandbox.canView((BasicProjectInfoProvider) project))
					                selectProject(project);
                            }
					        else if (child instanceof BasicWorkPackage) {
					            BasicWorkPackage bwp = (BasicWorkPackage) child;
					            if (sandbox.canViewVersion(bwp.version, bwp.projectActive))
					                attachWorkPackage(fieldIterator, bwp);
					        }
					    }
						
						fieldIterator.setContext(o);
					}
					else if (o instanceof Task) {
						Task task = (Task) o;
						fieldIterator.addTask((TaskIDProvider) task);
						fieldIterator.addObject(task.getProject());
						fieldIterator.setContext(o);
					}
					else if (o instanceof Project) {
						fieldIterator.addProject((Project) o);
						fieldIterator.setContext(o);
					}
					else if ((o instanceof Resource) || (o instanceof BasicUser) ) {
						fieldIterator.addChild(parent, o);
					}
					else if (o instanceof BasicWorkPackage) {
						attachWorkPackage(fieldIterator, (BasicWorkPackage) o);
						fieldIterator.setContext(o);
					}
					else if (o instanceof BasicProject) {
						selectProject(((BasicProject) o));
						fieldIterator.setContext(o);
					}
					else if (o instanceof PortfolioFolder) {
						// Children of a folder are read from the tree node, so a folder that is
						// not a TreeNode contributes only itself.
						if (node != null) {
							for (Enumeration e = node.children();
									e.hasMoreElements();) {
								Object child = e.nextElement();

								if (child instanceof DefaultMutableTreeNode)
									child = ((DefaultMutableTreeNode) child).getUserObject();

								if (child instanceof BasicProject)
									selectProject(((BasicProject) child));
								else if (child instanceof BasicWorkPackage)
									attachWorkPackage(fieldIterator, (BasicWorkPackage) child);
							}
						}

						fieldIterator.addObject(o);
						fieldIterator.setContext(o);
					}
					else
					    fieldIterator.addObject(o);
				}
			}
		}

		return true;
	}

	public void addReport(MasterReport report) {
		MasterReport.ReportCategory category = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
		boolean added = false;

		if (category.enabled) {
			// The scan starts at index 1, so slot 0 is never compared or inserted before. If the
			// combo's category is disabled, or no later entry sorts after the report, the report
			// is appended to the combo instead of inserted into displayedReports.
			for (int i = 1; i < displayedReports.size(); ++i) {
				if (report.compareTo(displayedReports.get(i)) < 0) {
					displayedReports.add(i, report);
					added = true;
					break;
				}
			}
		}

		if (!added)
			reportCombo.addItem(report);

		try {
			// initialized is cleared while the selection changes, so listeners that check it can
			// ignore this programmatic selection. The finally block sets it back to true even if
			// setSelectedItem throws.
			initialized = false;
			reportCombo.setSelectedItem(report);
		} finally {
			initialized = true;
		}

	}

	/**
	 * The report goes into the combo and list first. The list change is wrapped in an undo edit,
	 * and the panel then switches to design mode with the toggle and menu check kept in step.
	 */
	public void saveNewReport() {
		addReport(currentReport);

		reportList.getUndoManager().beginEdit("UndoReportAdd");
		reportList.getReports().add(currentReport);
	    reportList.getUndoManager().endEdit();

		modified = true;
		reportList.reportsChanged = true;

		designModeToggle.setSelected(true);
		checkBoxMenuItem.setSelected(true);

		showDesignMode();
	}

	public MasterReport copyReport(MasterReport report) {
		return MasterReport.loadIfLocked(sandbox, report);
	}

	public void cleanupReport(MasterReport report) {
		MasterReport.checkOut(report);
	}

	public void editReportProperties(ActionEvent e) {
		MasterReport.ReportCategory category = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
		ReportPropertiesDlg dlg = new ReportPropertiesDlg(sandbox, currentReport, category);
		dlg.show();
		if (dlg.confirmed) {
			pushHistory();
			currentReport = dlg.report;
			HashMap catMap = new HashMap();

			// Categories are keyed by their index so the bit positions in currentReport.categories
			// can be mapped back to them. Bits with no matching category are skipped.
			for (int i = 0; i < reportList.getCategories().length; ++i) {
				MasterReport.ReportCategory cat = (MasterReport.ReportCategory) reportList.getCategories()[i];
				catMap.put(cat.index, cat);
			}

			// handle any new category assignments
			for (int i = 0; i < currentReport.categories.length(); ++i) {
				if (currentReport.categories.get(i)) {
					MasterReport.ReportCategory cat = (MasterReport.ReportCategory) catMap.get(new Integer(i));

					if (cat != null)
						maintPanel.addCategory(cat);
				}
			}

			saveNewReport();
		}
	}

	public void showGraphMenu(ActionEvent e) {
		JPopupMenu pm = new JPopupMenu();
		pm.setName("mPopupReportsChart"); //$NON-NLS-1$

		JMenuItem item = pm.add(new AddGraphAction(resourceBundle,
			"Time_Phased_Histogram", 0, 0)); //$NON-NLS-1$
		item.setName("mPopupChartTimePhasedHist"); //$NON-NLS-1$

		pm.addSeparator();

		ExtJMenu subMenu = new ExtJMenu(resourceBundle, "Bar"); //$NON-NLS-1$
		subMenu.setName("mPopupBar"); //$NON-NLS-1$

		ExtAction action = new AddGraphAction(resourceBundle,
			"Task", 0, 1); //$NON-NLS-1$
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			0, 2);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle,
			"Resource", 0, 3); //$NON-NLS-1$
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);

		subMenu = new ExtJMenu(resourceBundle, "Line"); //$NON-NLS-1$
		subMenu.setName("mPopupLine"); //$NON-NLS-1$
		action = new AddGraphAction(resourceBundle, "Task",
			0, 11);
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			0, 12);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Resource", //$NON-NLS-1$
			0, 13);
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);

		subMenu = new ExtJMenu(resourceBundle, "Pie"); //$NON-NLS-1$
		subMenu.setName("mPopupPie"); //$NON-NLS-1$
		action = new AddGraphAction(resourceBundle, "Task", 5, 1);
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			5, 2);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Resource", //$NON-NLS-1$
			5, 3);
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);

		subMenu = new ExtJMenu(resourceBundle, "Radar"); //$NON-NLS-1$
		subMenu.setName("mPopupRadar"); //$NON-NLS-1$
		action = new AddGraphAction(resourceBundle, "Task", 6,
			1);
		action.setResourceKey("Task"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Project", //$NON-NLS-1$
			6, 2);
		action.setResourceKey("Project"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddGraphAction(resourceBundle, "Resource", //$NON-NLS-1$
			6, 3);
		action.setResourceKey("Resource"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		pm.add(subMenu);
		pm.show(addButton.getParent(), addButton.getX(),
				addButton.getY() + addButton.getHeight());
	}

	public void showTextMenu(ActionEvent e) {
		ExtJMenu subMenu = new ExtJMenu(resourceBundle, "Add_Summary_Block"); //$NON-NLS-1$
		subMenu.setName("mPopupAddSummaryBlock"); //$NON-NLS-1$
		ExtAction action = new AddTextAction(resourceBundle, "Just_Projects", 10); //$NON-NLS-1$
		action.setResourceKey("JustProjects"); //$NON-NLS-1$
		subMenu.addActionItem(action);
		action = new AddTextAction(resourceBundle, "Just_Resources", //$NON-NLS-1$
			12);
		action.setResourceKey("JustResources"); //$NON-NLS-1$
		subMenu.addActionItem(action);

		ExtJMenu subMenu2 = new ExtJMenu(resourceBundle, "Add_Normal_Block"); //$NON-NLS-1$
		subMenu2.setName("mPopupAddNormalBlock"); //$NON-NLS-1$
		action = new AddTextAction(resourceBundle, "Projects_Tasks", //$NON-NLS-1$
			100);
		action.setResourceKey("Projects/Tasks"); //$NON-NLS-1$
		subMenu2.addActionItem(action);
		action = new AddTextAction(resourceBundle, "Projects_Resources", //$NON-NLS-1$
			101);
		action.setResourceKey("Projects/Resources"); //$NON-NLS-1$
		subMenu2.addActionItem(action);
		action = new AddTextAction(resourceBundle, "Resources_Projects", //$NON-NLS-1$
			102);
		action.setResourceKey("Resources/Projects"); //$NON-NLS-1$
		subMenu2.addActionItem(action);

		ExtJMenu subMenu3 = new ExtJMenu(resourceBundle, "Add_Detailed_Block"); //$NON-NLS-1$
		subMenu3.setName("mPopupAddDetailedBlock"); //$NON-NLS-1$
		action = new AddTextAction(resourceBundle,
			"Projects_Tasks_Assignments", 200); //$NON-NLS-1$
		action.setResourceKey("Projs/Tasks/Asgns"); //$NON-NLS-1$
		subMenu3.addActionItem(action);
		action = new AddTextAction(resourceBundle,
			"Resources_Projects_Task_Assignments", 201); //$NON-NLS-1$
		action.setResourceKey("Res/Projs/Tasks/Asgns"); //$NON-NLS-1$
		subMenu3.addActionItem(action);

		JPopupMenu pm = new JPopupMenu();
		pm.setName("mPopupReportsText"); //$NON-NLS-1$
		Component menuItem;
		menuItem = pm.add(new AddTextAction(resourceBundle,
			"Add_Empty_Text_Block", 0)); //$NON-NLS-1$
		menuItem.setName("mPopupTextAddEmptyTextBlock"); //$NON-NLS-1$

		pm.addSeparator();
		pm.add(subMenu);
		pm.add(subMenu2);
		pm.add(subMenu3);
		pm.show(addButton.getParent(), addButton.getX(),
				addButton.getY() + addButton.getHeight());
	}

	public void refreshDesign(ActionEvent e) {
		designPanel.addGanttBlock();
	}

	public void resetDesign(ActionEvent e) {
		designPanel.editSelectedBlock();
	}

	public void editSelectedReport(ActionEvent e) {
		if (isReportSetMode())
			maintPanel.editProperties();
		else if (isPreviewMode()) {
			if (cannedReport != null)
				new CannedReportDlg(sandbox, cannedReport, true, null).show();
		}
		else {
			// The placeholder "none" report is compared by identity and cannot have its properties
			// edited.
			if (currentReport == MasterReport.getNoneReport()) {
				MessageDialog.showWarning(resourceBundle, "Properties_cannot_be_set_for"); //$NON-NLS-1$
				return;
			}

			MasterReport copy = null;

			// A checked-out report is replaced by a copy. If the copy is still checked out, the
			// edit is abandoned. The shared flag is carried back onto the old instance before
			// currentReport moves to the copy.
			if (currentReport.isCheckedOut()) {
				copy = copyReport(currentReport);
				if (copy.isCheckedOut())
					return;

				currentReport.setShared(copy.isShared());
				currentReport = copy;
			}

			// Shared reports need client permission 14 before their properties can be edited.
			if (currentReport.isShared() && !Client.getInstance().hasPermission(14)) {
				MessageDialog.showMessage(resourceBundle,
					"NoRenameDefaultMsg", new Object[] {currentReport.getTitleText()}); //$NON-NLS-1$
			}
			else {
				ReportPropertiesDlg dlg = new ReportPropertiesDlg(sandbox, currentReport);
				dlg.show();
				if (dlg.confirmed) {
					reportList.reportsChanged = true;

					if (copy != null) {
						// reload with new info
						replaceReport(copy);
						showReport(copy);
					}

					reportCombo.repaint();
					Client.setFrameTitle(
						MessageFormat.format(
							resourceBundle.getString("FrameReportTitle"), //$NON-NLS-1$
							new Object[] {currentReport.getTitleText()}));
					modified = true;
					saveButton.getAction().setEnabled(modified);

					// Clearing copy after a confirmed edit keeps the copy from being checked back
					// out below.
					copy = null;
				}
			}

			// Reached when the dialog was cancelled or permission was refused. The unused copy is
			// checked out and the report is refreshed.
			if (copy != null) {
				cleanupReport(copy);
				refreshReport();
			}
		}
	}

	/**
	 * The current report must still be the one being replaced, since it is the entry removed from
	 * displayedReports before the new one is added.
	 */
	public void replaceReport(MasterReport report) {
		displayedReports.remove(currentReport);
		addReport(report);
		reportList.replaceOrAddReport(sandbox, report);
	}

	public void applyDesignChanges(ActionEvent e) {
		designPanel.deleteSelected();
	}
}
