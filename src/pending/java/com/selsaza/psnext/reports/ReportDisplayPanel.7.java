package com.selsaza.psnext.reports;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientListener;
import com.selsaza.psnext.client.TopLevelComponent;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.FilterControl;
import com.selsaza.psnext.framework.PopupMenuComboBox;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.setup.LocalizableProvider;
import com.selsaza.psnext.setup.SolutionSetup;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtFileFilter;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJCheckBoxMenuItem;
import com.selsaza.psnext.util.ExtJComboBox;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToggleButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PerformanceAuditor;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Stack;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ReportDisplayPanel extends JPanel implements TreeExpansionListener, ComponentListener, ClientListener, MessageListener, PagePrinter.PrintPageIteratorProvider, PagePrinter.ActivePanelProvider, PagePrinter.PrintPageImageableProvider, Observer, LinkData.Activator, PagePrinter.PrintDataProvider, PagePrinter.PrintFDPProvider, PagePrinter.PageSetupOwnerProvider, TopLevelComponent {

    public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportDisplayPanel");
    private static final Log log = Log.getLoggerFor(ReportDisplayPanel.class);
    private boolean initialized = false;
    private boolean modified = false;
    private int mode = 0;
    private Sandbox sandbox = Util.getCurrentSandbox();
    private boolean changed = false;
    private boolean enabled = false;
    private boolean filtersVisible = false;
    private boolean expanded = false;
    private boolean debugMetrics = false;
    private MasterReport.ExtReportFavorite currentFavorite = null;
    private boolean modified2 = false;
    private MasterReportList reportList;
    private MasterReport currentReport;
    public MasterReport.ExtReportFavorite pendingFavorite = null;

    public CannedReportObject cannedReport;

    private Stack backStack = new Stack();
    private Stack forwardStack = new Stack();
    private ExtAction createAction;
    private ExtAction editAction;
    private ExtAction emailAction;
    private ExtActionList actionList;
    private JPopupMenu popupMenu = new JPopupMenu();
    private FileFilter configFileFilter = new ExtFileFilter(new String[] { "cfg" }, "Configuration Files");

    private ExtJMenu reportMenu;
    private ExtJMenu addGraphMenu;
    private ExtJButton newButton = new ExtJButton();
    private ExtJButton addFavoriteButton = new ExtJButton();
    private ExtJButton forwardButton = new ExtJButton();
    private ExtJButton backButton = new ExtJButton();
    private ExtJButton deleteButton = new ExtJButton();
    private ExtJButton collapseAllButton = new ExtJButton();
    private ExtJButton newReportButton = new ExtJButton();
    private ExtJButton saveButton = new ExtJButton();
    private ExtJButton previewButton = new ExtJButton();
    private ExtJButton copyButton = new ExtJButton();
    private ExtJButton addChartBlockButton = new ExtJButton();
    private ExtJButton addButton = new ExtJButton();
    private ExtJButton addGanttBlockButton = new ExtJButton();
    private ExtJButton addBubbleBlockButton = new ExtJButton();
    private ExtJButton addNetworkBlockButton = new ExtJButton();
    private ExtJButton addOutlineBlockButton = new ExtJButton();
    private ExtJButton addWorkflowBlockButton = new ExtJButton();
    private ExtJButton addMatrixBlockButton = new ExtJButton();

    private ExtJButton nextPageButton = new ExtJButton();
    private ExtJButton lastPageButton = new ExtJButton();
    private ExtJButton helpButton = new ExtJButton();
    private ExtJButton editButton = new ExtJButton();
    private ExtJButton chartButton = new ExtJButton();
    private ExtJToggleButton dynamicToggle = new ExtJToggleButton();
    private ExtJToggleButton designToggle = new ExtJToggleButton();
    private ExtJButton addFolderButton = new ExtJButton();
    private ExtJButton insertBeforeButton = new ExtJButton();
    private ExtJButton deleteRowButton = new ExtJButton();
    private ExtJButton maintDeleteButton = new ExtJButton();
    private ExtJButton expandButton = new ExtJButton();
    private ExtJButton collapseButton = new ExtJButton();
    private ExtJButton alphabetizeButton = new ExtJButton();
    private ExtJToggleButton filterFieldsToggle = new ExtJToggleButton();
    private ExtJToggleButton maintShowToggle = new ExtJToggleButton();
    private ExtJToggleButton designModeToggle = new ExtJToggleButton();
    private ExtJToggleButton gridToggle = new ExtJToggleButton();
    private ExtJCheckBoxMenuItem maintShowMenuItem;
    private ExtJCheckBoxMenuItem filterFieldsMenuItem;
    private JToolBar.Separator separator1 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator2 = new ExtJToolBar.Separator();
    private JToolBar.Separator separator32 = new ExtJToolBar.Separator();
    private FilterControl projectFilter = null;
    private FilterControl filterControl = null;
    private PopupMenuComboBox reportCombo = new PopupMenuComboBox();

    private ExtJLabel currentReportLabel = new ExtJLabel();
    private ExtJLabel categoryLabel = new ExtJLabel();
    private PopupMenuComboBox categoryCombo = new PopupMenuComboBox();
    private ReportDesignPanel designPanel = null;
    private ExtJTree favoritesTree = new HierarchicalAppendingTree();
    private ExtJTree cannedTree = new ExtJTree(true);
    private ExtJTree dataSetTree = new ExtJTree(true);
    private ExtJTree projectTree = new HierarchicalAppendingTree();
    private CardLayout cardLayout = new CardLayout();
    private JPanel cardPanel = new JPanel();
    private String projectsCardName = bundle.getString("Projects");
    private String staticCardName = bundle.getString("Static_Reports");
    private String dataSetsCardName = bundle.getString("Report_Data_Sets");
    private DefaultMutableTreeNode favoritesRootNode = new DefaultMutableTreeNode(favoritesIconProvider);
    private DefaultMutableTreeNode favoritesRootNodeAlt = new DefaultMutableTreeNode(favoritesIconProvider);
    private boolean savingFavorite = false;

    private ExtJComboBox versionCombo = new ExtJComboBox();
    private ExtJComboBox sortCombo = new ExtJComboBox(ReportsUserOptions.projectStatusNames);
    private ExtJComboBox formatCombo = new ExtJComboBox(ReportsUserOptions.resourceStatusNames);
    private boolean allowDesign = true;
    private boolean cannedReportsEnabled = false;

    public final FieldIteratorProvider fieldIterator = new FieldIteratorProvider(sandbox);
    public MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel(false);
    public ReportMaintPanel maintPanel = null;
    public boolean busy = false;
    public boolean closing = false;
    public int previousMode = 0;

    public void onReportSelected(ActionEvent actionevent) {
        if (initialized) {
            MasterReport masterreport = (MasterReport) reportCombo.getSelectedItem();
            // Once a report is loaded, picking the same report again is ignored.
            if (masterreport == null || masterreport == currentReport && closing == true) {
                return;
            }
            // The closing flag holds the result of the last loadReport or generateReport call.
            if (closing == true) {
                onReportChanged(masterreport);
            }
            fieldIterator.clearAll();
            showReport(masterreport);
        }
    }

    /**
     * Looks only at direct children of the given node and matches by identity, so a favorite
     * nested deeper is not repainted.
     */
    public void refreshFavoriteNode(JTree jtree, TreeNode treenode, MasterReport.ReportFavorite reportfavorite) {
        Enumeration enumeration = treenode.children();
        while (enumeration.hasMoreElements()) {
            DefaultMutableTreeNode defaultmutabletreenode = (DefaultMutableTreeNode) enumeration.nextElement();
            if (defaultmutabletreenode.getUserObject() == reportfavorite) {
                ((DefaultTreeModel) jtree.getModel()).nodeChanged(defaultmutabletreenode);
            }
        }

    }

    public void setSelectedFavorite(MasterReport.ExtReportFavorite reportfavorite) {
        // Only one favorite is marked chosen at a time; the old one is unmarked and both trees are
        // repainted before the new one is marked.
        if (pendingFavorite != reportfavorite) {
            if (pendingFavorite != null) {
                pendingFavorite.chosen = false;
                refreshFavoriteNode(favoritesTree, favoritesRootNode, pendingFavorite);
                refreshFavoriteNode(projectTree, favoritesRootNodeAlt, pendingFavorite);
            }
            pendingFavorite = reportfavorite;
            if (pendingFavorite != null) {
                pendingFavorite.chosen = true;
                refreshFavoriteNode(favoritesTree, favoritesRootNode, pendingFavorite);
                refreshFavoriteNode(projectTree, favoritesRootNodeAlt, pendingFavorite);
            }
        }
        // Choosing a favorite, or clearing it with null, always clears the static report
        // selection.
        cannedReport = null;
        if (cannedReportsEnabled) {
            cannedTree.clearSelection();
        }
    }

    public void showReport(MasterReport masterreport) {
        // Ignored while the project tree is being rebuilt.
        if (savingFavorite) {
            return;
        }
        currentReport = masterreport;
        if (currentReport != null) {
            // Dependent reports are updated only when the sandbox allows writing.
            if (fieldIterator.getSandbox().isWritable()) {
                reportList.updateDependentReports(currentReport);
            }
            // Showing any report clears the favorite highlight first, so the highlight never
            // points at a report that is no longer shown.
            setSelectedFavorite(null);
            closing = reportPanel.loadReport(currentReport, fieldIterator);
            Client.setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"), new Object[] { currentReport.getTitleText() }));
            refreshProjectTree();
            if (modified2)
                PerformanceAuditor.showStatsDialog();
        }
    }

    public void showCurrentReport() {
        if (designPanel != null) {
            designPanel.setVisible(false);
            maintPanel.setVisible(false);
        }
        // The mode is read before setMode(0) overwrites it; the branches below depend on which
        // mode is being left.
        int oldMode = mode;
        Client.setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"), new Object[] { currentReport.getTitleText() }));
        setMode(0);
        boolean flag = false;
        if (reportPanel.report != currentReport) {
            showReport(currentReport);
        } else if (oldMode == 1) {
            flag = currentReport.needsRefresh();
            if (currentReport != MasterReport.getNoneReport()) {
                currentReport.checkDataset(sandbox, false);
                if (!flag && !currentReport.isCheckedOut()) {
                    cleanupReport(currentReport);
                }
                refreshReport();
            }
        } else if (oldMode == 2) {
            flag = reportList.hasPendingUndo();
            cardLayout.show(cardPanel, projectsCardName);
        } else if (oldMode == 3) {
            cardLayout.show(cardPanel, projectsCardName);
        }
        reportPanel.setVisible(true);
        boolean flag1 = ExtUndoManager.terminateActiveUndo();
        // Design and maintenance entry store the prior modified state in busy; while busy is set,
        // modified is left as it is instead of being recomputed.
        if (!busy) {
            modified = flag1 || flag;
        }
        saveButton.getAction().setEnabled(modified);
    }

    public void showStaticReports() {
        if (designPanel != null) {
            designPanel.setVisible(false);
            maintPanel.setVisible(false);
        }
        boolean flag = false;
        if (mode == 2) {
            flag = reportList.hasPendingUndo();
        }
        // Static reports can only be opened from report, maintenance or static mode, never
        // directly from design mode.
        Verify.check(mode != 1, "Not set up to go from design mode to static reports");
        Client.setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitle"), new Object[] { currentReport.getTitleText() }));
        setMode(3);
        cardLayout.show(cardPanel, staticCardName);
        reportPanel.setVisible(true);
        boolean flag1 = ExtUndoManager.terminateActiveUndo();
        if (!busy) {
            modified = flag1 || flag;
        }
        saveButton.getAction().setEnabled(modified);
    }

    public void showDesignMode() {
        designPanel.setReport(currentReport);
        Client.setFrameTitle(MessageFormat.format(bundle.getString("FrameReportTitleDesignMode"), new Object[] { currentReport.getTitleText() }));
        designPanel.setVisible(true);
        reportPanel.setVisible(false);
        maintPanel.setVisible(false);
        designPanel.requestFocus();
        setMode(1);
        // Entering design mode keeps the old modified flag in busy, then forces modified and Save
        // on, since editing is treated as a pending change.
        busy = modified;
        modified = true;
        saveButton.getAction().setEnabled(true);
    }

    public void showMaintenanceMode() {
        // Remembered so the caller can go back to the mode that was active before maintenance.
        previousMode = mode;
        cardLayout.show(cardPanel, dataSetsCardName);
        designPanel.setVisible(false);
        reportPanel.setVisible(false);
        maintPanel.refresh();
        // The data set tree is rebuilt only when the report list changed since the last visit,
        // then the flag is reset.
        if (reportList.reportsChanged) {
            maintPanel.refreshTree();
            selectReports(dataSetTree, false);
            reportList.reportsChanged = false;
        }
        Client.setFrameTitle(bundle.getString("FrameReportTitleMaintenanceMode"));
        setMode(2);
        maintShowToggle.setSelected(maintPanel.sortedByCategory);
        filterFieldsToggle.setSelected(!maintPanel.fieldMode);
        maintShowMenuItem.setSelected(maintPanel.sortedByCategory);
        filterFieldsMenuItem.setSelected(!maintPanel.fieldMode);
        maintPanel.refreshCurrentGrid();
        maintPanel.setVisible(true);
        maintPanel.requestFocus();
        // Same save handling as design mode: the old modified flag goes to busy and Save is forced
        // on.
        busy = modified;
        modified = true;
        maintPanel.updateActions();
        saveButton.getAction().setEnabled(true);
    }

    /**
     * Modes: 0 report view, 1 design, 2 maintenance, 3 static reports. The field mode is set last,
     * so every control is updated before the new mode takes effect.
     */
    public void setMode(int i) {
        dynamicToggle.getAction().setEnabled(i != 1 && i != 3 && Client.isDesignAllowed());
        designModeToggle.getAction().setEnabled(i != 2 && i != 3 && Client.isDesignAllowed());
        previewButton.getAction().setEnabled(i != 2);
        designToggle.getAction().setEnabled(i != 1 && i != 2);
        boolean staticMode = i == 3;
        boolean stable = i == 0;
        boolean staticStable = staticMode || stable;
        newButton.getAction().setEnabled(staticStable);
        categoryLabel.setEnabled(staticStable);
        categoryCombo.setEnabled(staticStable && allowDesign);
        currentReportLabel.setEnabled(staticStable);
        reportCombo.setEnabled(staticStable && allowDesign);
        newReportButton.getAction().setEnabled(stable && Client.isDesignAllowed());
        versionCombo.setEnabled(stable);
        sortCombo.setEnabled(stable);
        formatCombo.setEnabled(stable);
        favoritesTree.setEnabled(stable);
        projectTree.setEnabled(stable);
        editAction.setEnabled(stable && Client.isDesignAllowed());
        createAction.setEnabled(stable);
        emailAction.setEnabled(stable && sandbox.getServerSettings().isEmailEnabled());
        if (projectFilter != null)
            projectFilter.setEnabled(stable);
        if (filterControl != null)
            filterControl.setEnabled(stable);
        cannedTree.setEnabled(staticMode);
        gridToggle.getAction().setEnabled(stable);
        gridToggle.setVisible(staticStable);
        addFavoriteButton.getAction().setEnabled(stable && allowDesign);
        addFavoriteButton.setVisible(staticStable && allowDesign);
        // Back and forward history can only be used in report or static mode, and only when its
        // stack holds an entry.
        forwardButton.getAction().setEnabled(staticStable && !forwardStack.isEmpty());
        forwardButton.setVisible(staticStable);
        backButton.getAction().setEnabled(staticStable && !backStack.isEmpty());
        backButton.setVisible(staticStable);
        separator1.setVisible(staticStable);
        deleteButton.getAction().setEnabled(staticStable);
        deleteButton.setVisible(staticStable);
        collapseAllButton.getAction().setEnabled(staticStable);
        collapseAllButton.setVisible(staticStable);
        boolean maintenanceMode = i == 2;
        insertBeforeButton.setVisible(maintenanceMode);
        insertBeforeButton.getAction().setEnabled(maintenanceMode);
        deleteRowButton.setVisible(maintenanceMode);
        deleteRowButton.getAction().setEnabled(maintenanceMode);
        maintDeleteButton.setVisible(maintenanceMode);
        maintDeleteButton.getAction().setEnabled(maintenanceMode);
        expandButton.setVisible(maintenanceMode);
        expandButton.getAction().setEnabled(maintenanceMode);
        collapseButton.setVisible(maintenanceMode);
        collapseButton.getAction().setEnabled(maintenanceMode);
        separator2.setVisible(maintenanceMode);
        separator32.setVisible(maintenanceMode);
        alphabetizeButton.setVisible(maintenanceMode);
        alphabetizeButton.getAction().setEnabled(maintenanceMode);
        maintShowToggle.setVisible(maintenanceMode);
        maintShowToggle.getAction().setEnabled(maintenanceMode);
        filterFieldsToggle.setVisible(maintenanceMode);
        filterFieldsToggle.getAction().setEnabled(maintenanceMode);
        addFolderButton.setVisible(maintenanceMode);
        addFolderButton.getAction().setEnabled(maintenanceMode);
        boolean designMode = i == 1;
        addChartBlockButton.setVisible(designMode);
        addChartBlockButton.getAction().setEnabled(designMode);
        addButton.setVisible(designMode);
        addButton.getAction().setEnabled(designMode);
        addGanttBlockButton.setVisible(designMode);
        addGanttBlockButton.getAction().setEnabled(designMode);
        addBubbleBlockButton.setVisible(designMode);
        addBubbleBlockButton.getAction().setEnabled(designMode);
        addMatrixBlockButton.setVisible(designMode);
        addMatrixBlockButton.getAction().setEnabled(designMode);
        addNetworkBlockButton.setVisible(designMode);
        addNetworkBlockButton.getAction().setEnabled(designMode);
        addOutlineBlockButton.setVisible(designMode);
        addOutlineBlockButton.getAction().setEnabled(designMode);
        addWorkflowBlockButton.setVisible(designMode);
        addWorkflowBlockButton.getAction().setEnabled(designMode);
        copyButton.setVisible(designMode);
        copyButton.getAction().setEnabled(designMode);
        chartButton.setVisible(designMode);
        chartButton.getAction().setEnabled(designMode);
        nextPageButton.setVisible(designMode || maintenanceMode);
        nextPageButton.getAction().setEnabled(designMode || maintenanceMode);
        lastPageButton.setVisible(designMode || maintenanceMode);
        lastPageButton.getAction().setEnabled(designMode || maintenanceMode);
        helpButton.setVisible(designMode || maintenanceMode);
        helpButton.getAction().setEnabled(designMode || maintenanceMode);
        editButton.setVisible(designMode || maintenanceMode);
        editButton.getAction().setEnabled(designMode || maintenanceMode);
        // Report menus may not be built yet, so they are skipped until then.
        if (reportMenu != null) {
            reportMenu.setEnabled(designMode);
            addGraphMenu.setEnabled(designMode);
        }
        mode = i;
    }

    public void onDesignToggled(ActionEvent actionevent) {
        // The menu item and the toolbar toggle mirror each other; events from any other source are
        // ignored.
        if (actionevent.getSource() == designModeMenuItem) {
            designModeToggle.setSelected(designModeMenuItem.isSelected());
        } else if (actionevent.getSource() == designModeToggle) {
            designModeMenuItem.setSelected(designModeToggle.isSelected());
        } else {
            return;
        }

        if (currentReport != null) {

            if (designModeToggle.isSelected()) {
                // Reports that are neither checked out nor shared open for design directly; the
                // others go through the copy or cancel choice.
                if (!currentReport.isCheckedOut() && !currentReport.isShared()) {
                    showDesignMode();
                } else {
                    // dialog answers are shifted by one: 1 = copy, 2 = cancel
                    int i = -1;
                    int j = currentReport.getState();
                    MasterReport masterreport = copyReport(currentReport);
                    if (masterreport.isCheckedOut()) {
                        i = 0;
                        if (Util.areDialogsAllowed()) {
                            i = JOptionPane.showOptionDialog(this, 
                                                MessageFormat.format(bundle.getString("This_report_is_currently_locked_"), new Object[] { currentReport.getTitleText() }), 
                                                bundle.getString("Design_Report"), 
                                                1, 
                                                3, 
                                                null, 
                                                new String[] { bundle.getString("CopyButton"), bundle.getString("CancelButton") }, 
                                                bundle.getString("CopyButton"));
                        } else {
                            log.info(MessageFormat.format(bundle.getString("This_report_is_currently_locked_"), new Object[] { currentReport.getTitleText() }) + " : defaulting to Yes due to dialog suppression");
                        }
                        // A shown dialog returns 0 for Copy and 1 for Cancel; shifting makes Copy
                        // 1 and Cancel 2, so only the dialog-suppressed path keeps 0 and goes
                        // straight into design on the checked-out report itself. A closed dialog
                        // stays at -1 and falls to the cancel branch.
                        if (i != -1)
                            i++;
                        // After the checked-out dialog the original report is used again, so the
                        // copy made above is dropped and only a chosen Copy makes a fresh
                        // duplicate.
                        masterreport = currentReport;
                    } else if (masterreport.isShared()) {
                        i = JOptionPane.showOptionDialog(
                                            this, 
                            MessageFormat.format(bundle.getString("NoEditDefaultMsg2"), new Object[] { currentReport.getTitleText() }), 
                                            bundle.getString("Design_Report"), 
                                            1, 
                                            3, 
                                            null, 
                                            new String[] { bundle.getString("CopyButton"), bundle.getString("CancelButton") }, 
                                            bundle.getString("CopyButton"));
                        // Same shift as above: Copy becomes 1 and Cancel 2, so a shared report can
                        // never reach the branch that designs it in place.
                        if (i != -1)
                            i++;
                        // Runs whatever the user answered, before the answer is acted on.
                        if (j == 1) {
                            cleanupReport(currentReport);
                        }
                    } else {
                        i = 0;
                    }
                    if (i == 0) {
                        if (masterreport != currentReport) {
                            replaceReport(masterreport);
                            currentReport = masterreport;
                        }
                        showDesignMode();
                    } else if (i == 1) {
                        pushHistory();
                        masterreport = new MasterReport(sandbox, currentReport);
                        LocalizableProvider.Helper.clearUids(masterreport);
                        masterreport.markNew();
                        String tempName = MessageFormat.format(bundle.getString("CopyiedReportName"), new Object[] { currentReport.getTitleText() });
                        masterreport.setTitleText(tempName);
                        // Suffixes start at 2, so clashes give names like "Copy of X 2", then
                        // "Copy of X 3", until no report in the list has the name.
                        int i1 = 2;
                        while (reportList.hasReportNamed(masterreport.getTitleText())) {
                            masterreport.setTitleText(tempName + " " + Long.toString(i1++));
                        }
                        currentReport = masterreport;
                        saveNewReport();
                    } else if (i == 3) {
                        pushHistory();
                        currentReport = new MasterReport(bundle.getString("NewReportName"));
                        currentReport.markNew();
                        MasterReport.ReportCategory reportcategory = (MasterReport.ReportCategory) categoryCombo.getSelectedItem();
                        currentReport.setCategory(reportcategory, true);
                        saveNewReport();
                    } else {
                        designModeToggle.setSelected(false);
                        designModeMenuItem.setSelected(false);
                        if (currentReport != MasterReport.getNoneReport())
                            refreshReport();
                    }
                }
            } else {
                // leaving design mode: offer to remove a report left without content

                if (currentReport != null && currentReport.getGenerators(sandbox).isEmpty() && MessageDialog.showConfirm(this, MessageFormat.format(bundle.getString("All_content_has_been_removed"), new Object[] { currentReport })) == 0) {
                    if (sandbox.isReferencedBySolution(currentReport)) {
                        MessageDialog.showMessage(Client.getMainFrame(), SolutionSetup.resources, "Can_t_delete_ref_item", SolutionSetup.resources.getString("Ref_by_solution"), 0);
                    } else {
                        reportList.getUndoManager().startUndo("UndoRemoveEmptyReport");
                        // Reports in state 2 are not added to the deleted list, only removed from
                        // the report list; both steps sit in one undo unit.
                        if (currentReport.getState() != 2) {
                            reportList.getDeletedReports().add(currentReport);
                        }
                        reportList.getReports().remove(currentReport);
                        reportList.reportsChanged = true;
                        reportList.getUndoManager().endUndo();
                        // Set so that showCurrentReport below keeps the current modified flag
                        // instead of recomputing it.
                        busy = true;
                        showReport(MasterReport.getNoneReport());
                        rebuildCategoryCombo();
                    }
                }
                // Always returns to the report view, whether or not the empty report was removed.
                showCurrentReport();
            }
        }
    }

    public void refreshProjectTree() {
        if (!enabled)
            return;
        // The enabled flag is consumed here, so one request causes at most one rebuild; later
        // calls do nothing until something sets it again.
        enabled = false;
        if (savingFavorite)
            return;
        // Snapshot of the field iterator taken before the rebuild, since rebuildTree may change
        // it; it is copied back right after so the user's field state survives the refresh.
        FieldIteratorProvider fieldIteratorProvider = new FieldIteratorProvider((Sandbox) null);
        fieldIteratorProvider.deepCopyFrom(fieldIterator);
        ArrayList arrayList = expandedPaths(projectTree);
        ArrayList arrayList1 = listSelectedItems();
        // Set while rebuilding so that showReport and refreshReport, if reached through tree
        // events, return early instead of reloading the report in the middle of the rebuild.
        savingFavorite = true;
        try {
            rebuildTree();
            fieldIterator.deepCopyFrom(fieldIteratorProvider);
            ((DefaultTreeModel) projectTree.getModel()).nodeStructureChanged(portfolioRoot);
            restoreExpandedPaths(arrayList, projectTree);
            restoreSelection(arrayList1);
        } finally {
            savingFavorite = false;
        }
    }

    public void refreshReport() {
        if (!savingFavorite) {
            // Regeneration is skipped during a tree rebuild, but the tree refresh and the metrics
            // reset below still run.
            closing = reportPanel.generateReport();
            if (modified2)
                PerformanceAuditor.showStatsDialog();
        }
        refreshProjectTree();
        debugMetrics = false;
    }

    public Workspace getWorkspace() {
        // Fetched from the sandbox on first use and cached after that.
        if (workspace == null)
            workspace = sandbox.getWorkspace((TabIdProvider) this);
        return workspace;
    }

    /**
     * Allowed if the root is dynamic or the workspace allows the category itself. If not, the
     * category's internal id is checked against the first elements of the workspace pair keys.
     * rootSet caches those ids across calls and must start empty.
     */
    public boolean isCategoryAllowed(MasterReport.ReportCategory cat, HashSet rootSet) {
        if (dynamicRoot || getWorkspace().isAllowed(0, Workspace.toKey(cat))) {
            return true;
        } else {
            if (rootSet.isEmpty()) {
                Iterator tmpIt = getWorkspace().getKeyIterator(0);
                while (tmpIt.hasNext()) {
                    Object ob = tmpIt.next();
                    if (ob instanceof Workspace.PairKey) {
                        rootSet.add(((Workspace.PairKey) ob).getFirst());
                    }
                }
            }
            // keeps the set non-empty so the workspace keys are read only once
            if (rootSet.isEmpty())
                rootSet.add(this);

            return rootSet.contains(cat.getInternalId());
        }
    }
}
