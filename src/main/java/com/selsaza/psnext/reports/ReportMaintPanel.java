package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.framework.AccessControlManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A panel which shows the UI elements required for administering reports: creating them, editing report and category properties,
 * and so on.
 */
public class ReportMaintPanel extends JPanel implements GridSelectionListener
{
  //- Constants

  public static final ResourceBundle bundle = ExtResourceBundle.forBaseName("reports.ReportMaintPanel");

  //- Fields

  public boolean modified;
  private ExtJTabbedPane tabbedPane;

  public FieldIteratorProvider fieldProvider;
  
  public boolean sortedByCategory = false;
  public MasterReport.ReportCategory category;
  public LinkedNodeList deletedReports;
  public MasterReportList reportList;
  public MasterReport[] reports;
  public int reportCount;
  public ReportDataset[] datasets = null;
  public Object[] categories;
  public Field[] fields = new Field[0];

  public boolean fieldsDeferred = true;
  public boolean fieldMode = false;
  public boolean fieldsLoaded = false;

  public MaintGrid currentGrid = null;

  private HashMap<SerializableReferenceProvider, Boolean> categoryFlags = new HashMap<SerializableReferenceProvider, Boolean>();

  public Action actions[] = new Action[8];

  public boolean ready = true;

  public LinkedList grids = new LinkedList();
  public LinkedList gridTitles = new LinkedList();
  // Settings for automatic dataset creation
  public int datasetSize = 35;
  public boolean createAll = false;
  public boolean createSelected = false;
  public JTree reportTree;
  public boolean selectFirst = true;

  public boolean treeNeedsRefresh = false;
  public boolean gridsNeedRefresh = false;

  //- Methods

  /**
   * Load up an action, to be used when any grid needs an action refreshed.
   */
  public void setAction(int n, Action action)
  {
    actions[n] = action;
  }

  /**
   * Tell all grids except the current one to reload specific action status.
   */
  public void notifyOtherGrids(int n)
  {
    notifyGridsExcept(n,currentGrid);
  }

  /**
   * Tell all grids -except- the one listed to reload specific action status.
   */
  /** Tells every grid of the panel what changed (n). */
  public void notifyGrids(int n)
  {
    notifyGridsExcept(n, null);
  }

  public void notifyGridsExcept(int n,MaintGrid g)
  {
    int j;

    for (j=0; j < tabbedPane.getComponentCount(); j++)
    {
      // Each tab component is cast to MaintGrid, so every grid added through addGrid must
      // implement that interface.
      MaintGrid grid = (MaintGrid) tabbedPane.getComponent(j);

      // Passing null as the excluded grid notifies every tab, including the current one.
      if (grid != g)
        grid.onChange(n);
    }
  }

  /**
   * Enable or disable each action according to the current grid.
   */
  public void refreshActions()
  {
    // Each action index is also an index into supportsAction, so actions must hold a non-null
    // entry in every slot before the first refresh.
    for (int z=0; z < actions.length; z++)
      actions[z].setEnabled(getCurrentGrid().supportsAction(z));
  }

  /**
   * Constructor
   */
  public ReportMaintPanel(FieldIteratorProvider provider)
  {
    this.fieldProvider = provider; // cache field provider
    reportList = provider.getSandbox().getMasterReportList(); // cache our report information
    deletedReports = reportList.getDeletedReports(); // cache list of deleted reports

    buildGui();
  }

  /**
   * Assign the category list.
   */
  public void setCategories( Object[] newCategories )
  {
    reportList.setCategories( newCategories );
    this.categories = newCategories;
    notifyOtherGrids(8); // notify the other grids
  }

  /**
   * Assign a set of datasets to the report list.
   */
  public void setDatasets( ReportDataset[] newDatasets )
  {
    reportList.setDatasets( newDatasets );
    this.datasets = newDatasets;
    notifyOtherGrids(2); // tell our subgrids to refresh datasets
  }

  /**
   * Setup the report grid, refreshing all data (if required)
   */
  public void refreshData()
  {
    // Data is reloaded only when datasets were never loaded, the category array is no longer the
    // same object the list holds, or the list reports a change. Otherwise only the action states
    // are refreshed.
    if ( datasets == null || // We need datasets, or
         categories != reportList.getCategories() || // The category list has changed, or
         reportList.reportsChanged) // The report list itself has changed.
    {
      // Copy over datasets
      datasets = reportList.getDatasets();
      if (datasets == null)
        datasets = new ReportDataset[0];

      // Copy over categories
      categories = reportList.getCategories();
      if (categories == null)
        categories = new Object[0];

      // Copy over the reports
      Collection clist = reportList.getReports();
      if (clist == null)
        reports = new MasterReport[0];
      else
        if (reports == null || reports.length != reportCount || reportList.reportsChanged)
        {
          reports = new MasterReport[clist.size()];
          clist.toArray(reports);
          // In category mode the array keeps list order, which the flag-based order sort relies
          // on. Only the flat view is sorted by the reports' natural order.
          if (!sortedByCategory) // only sort if we're looking at everything
            Arrays.sort(reports);
        }
      reportCount = reports.length;
      fields = new Field[0];
      // Grids that cannot do a full field load (action 10) leave field collection deferred until a
      // grid that can is shown.
      fieldsDeferred = !getCurrentGrid().supportsAction(10);
      refreshFields();
      notifyGridsExcept(15, (MaintGrid)null);
    }
    refreshActions();
  }

  /**
   * Compute/refresh the field list depending on the current mode.
   */
  public void refreshFields()
  {
    CursorMgr.showWaitCursor();
    Client.setStatusText(bundle.getString("Loading_reports_for_maintenance"));
    try {
      // Field mode lists every schema field, loaded once and then reused until the array is
      // emptied. Usage is gathered only when collection is not deferred.
      if (fieldMode)
      {
        // Map out ALL fields in the schema
        if (!fieldsLoaded || fields == null || fields.length == 0)
        {
          ArrayList list = new ArrayList();
          ExtIterator it = fieldProvider.getSandbox().getFieldList().fieldIterator();
          it.reset();
          while (it.hasNext())
            list.add(it.next());
          fields = new Field[list.size()];
          list.toArray(fields);
          fieldsLoaded = true;
        }

        // Now update the field set with usage information
        if (!fieldsDeferred)
        {
          MasterReport.ContextProvider ctxp = new MasterReport.ContextProvider();
  
          for (int z=0; z < reportCount; z++)
            reports[z].collectUsedFields(fieldProvider.getSandbox(), ctxp);
        }
      }
      else
      {
        // Only load them if we have to
        fieldsLoaded = false;

        // Need an empty set to store all field references
        TreeSet set = new TreeSet(Util.FIELD_COMPARATOR);

        // Collect used reports fields; if not deferred, we want them all at once
        if (!fieldsDeferred)
        {
          MasterReport.ContextProvider ctxp = new MasterReport.ContextProvider();
          for (int z=0; z < reportCount; z++)
            set.addAll(reports[z].collectUsedFields(fieldProvider.getSandbox(), ctxp));
        }

        // Collect used dataset fields
        for (int z=0; z < datasets.length; z++)
          if (datasets[z].fieldSet != null)
             set.addAll(datasets[z].fieldSet);

        // Now build an array
        fields = new Field[set.size()];
        set.toArray(fields);
      }

      // Up-date the datasets to the field array we're using
      for (int z=0; z < datasets.length; z++)
         datasets[z].mapFieldArray(fields);

      // Now we need to up-date the report's internal used-field cache, to record what fields in the current field set
      // were used.
      if (!fieldsDeferred)
        for (int z=0; z < reportCount; z++)
           reports[z].updateFieldBits(fields, false);
    }
    finally {
      // The cursor and status text are restored even if loading throws. The grid notification
      // after the block is then skipped.
      CursorMgr.restoreCursor();
      Client.setStatusText("");
    }

    notifyGridsExcept(4,(MaintGrid)null);
  }

  /**
   * Switch to full field collection mode.
   */
  public void collectAllFields()
  {
    fieldsDeferred = false;
    refreshFields();
  }

  /**
   * Edit the currently selected report's properties
   */
  public void editReportProperties()
  {
    MasterReport rpt[] = getCurrentGrid().getSelectedReports();

    // Editing properties works only on a single selected report. No selection or a multiple
    // selection does nothing.
    if ((rpt == null) || (rpt.length != 1))
      return;

    ReportPropertiesDlg dlg = new ReportPropertiesDlg(fieldProvider.getSandbox(), rpt[0]);
    dlg.show();
    if (dlg.confirmed)
    {
      getCurrentGrid().selectCell(-1,-1,-1,-1); // Clear selection
      notifyOtherGrids(1);  // inform our subgrids that a report has changed
    }
  }

  /**
   * Edit the permissions of the selected reports: a report is seen by whoever may see one of its
   * categories, so the access list of each category the selected reports are filed under is
   * edited in turn; a category changed with OK is marked in the category flags for saving.
   */
  public void setPermissions()
  {
    MasterReport rpt[] = getCurrentGrid().getSelectedReports();
    if ((rpt == null) || (rpt.length == 0))
      return;

    Object[] categories = reportList.getCategories();
    for (int j = 0; categories != null && j < categories.length; j++)
    {
      MasterReport.ReportCategory category = (MasterReport.ReportCategory) categories[j];
      boolean used = false;
      for (int i = 0; i < rpt.length && !used; i++)
        used = rpt[i].categories != null && rpt[i].categories.get(category.index);
      if (used && AccessControlManager.getInstance().editWithFlag(category.accessList, category.getName(), false) == 1)
        categoryFlags.put(category.resolve(Util.getSandbox()), false);
    }
  }

  /**
   * Setup the report grid using a new set of reports.
   */
  public void setReports(Set set, boolean okIfNull)
  {
    // This is skipped while the report tree is being rebuilt, because that rebuild can fire
    // selection changes that call back in here.
    if (!ready)
      return;

    CursorMgr.showWaitCursor();
    try {
      // reportCount must match the new array length before collectAllFields, which walks reports
      // up to reportCount.
      reports = new MasterReport[set.size()];
      reportCount = reports.length;
      set.toArray(reports);
      if (getCurrentGrid().supportsAction(10)) // watch for cases where the grid doesn't support full field load
        collectAllFields();
      else
        fieldsDeferred = true;

      notifyGridsExcept(1,(MaintGrid)null); // tell subgrids that the current report has changed

      // Now refresh this view in particular.
      refreshCurrentGrid();
    }
    finally {
      CursorMgr.restoreCursor();
    }
    refreshActions();
  }

  /**
   * Cause this particular report display to refresh itself.
   */
  public void refreshCurrentGrid()
  {
    currentGrid.refresh();
  }

  /**
   * Grid selection changed, check what actions are valid...
   */
  @Override
  public void onSelectionChanged(GridSelectionEvent evt)
  {
    refreshActions();
  }

  /**
   * Add a new grid to our selection of grids
   */
  public void addGrid(Grid grid,ResourceBundle bundle,String title)
  {
    tabbedPane.addTabFromBundle(grid,bundle,title);
    grid.addGridSelectionListener(this); // Register as a listener
    grids.add(grid); // Cache grid
    gridTitles.add(bundle.getString(title)); // Cache title
  }

  /**
   * Build GUI
   */
  private void buildGui()
  {
    tabbedPane = new ExtJTabbedPane();
    tabbedPane.setName("tbpReportMaint");

    setLayout(new BorderLayout());

    setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

    // Add the grids
    addGrid(new ReportCategoryGrid(this), bundle, "Reports_Categories");
    addGrid(new CategoryMaintGrid(this), bundle, "Categories");
    addGrid(new ReportDatasetGrid(this), bundle, "Reports_Data_Sets");
    addGrid(new ReportFieldUsageGrid(this), bundle, "Reports_Fields");
    addGrid(new DatasetFieldUsageGrid(this), bundle, "Data_Sets_Fields");

    // The selected tab's grid is the current one
    currentGrid = (MaintGrid) tabbedPane.getSelectedComponent();

    // Add the grids to us
    add(tabbedPane, BorderLayout.CENTER);

    // Track the current grid as tabs change
    tabbedPane.addChangeListener(new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e)
      {
        // Only refresh actions on tab-change.
        currentGrid = (MaintGrid) tabbedPane.getSelectedComponent();
        // The selected component is null while the tabs are being rebuilt, for example during
        // removeAll.
        if (currentGrid != null)
        {
          // Entering a tab that supports full field load ends deferred collection before the grid
          // refreshes, so it sees complete usage data.
          if (fieldsDeferred && currentGrid.supportsAction(10))
            collectAllFields();
          refreshActions();
          currentGrid.refresh(); // let grid tell us to change state
        }
      }
    });
  }

  /**
   * Move the selected grid elements up, return true if the move took place
   */
  static public boolean shiftUp(Grid g,Object[] array)
  {
    // The selected rows are assumed to be ascending. A row can rise only while it sits below its
    // place in a packed run at the top. Example: selection {0,1,3} leaves 0 and 1 in place and
    // moves 3 to 2.
    int[] sel = g.getSelectedRows(true);

    if (sel.length > 0)
    {
      for (int z=0; z < sel.length; z++)
      {
        // Rows already packed at the top stay put, so no row swaps with another selected row.
        // Working from the top down keeps each move from colliding with the previous one.
        if (sel[z] > z)
        {
          Object temp = array[sel[z]]; // put current down
          array[sel[z]] = array[sel[z]-1]; // current gets up one
          array[sel[z]-1] = temp;
          sel[z]--; // decrement selection index
        }
      }
    }
    else
      return false;

    // Now reflect the selection changes
    g.setSelectedRows(sel);

    // Scroll to the first selected row
    g.scrollToCell(sel[0],0);

    // Redo the whole grid again
    g.repaint();

    return true;
  }

  /**
   * Move the selected grid elements down, return true if the move took place
   */
  static public boolean shiftDown(Grid g,Object[] array)
  {
    // This mirrors shiftUp from the bottom, walking the selection in reverse so lower rows move
    // only after the rows below them have made room.
    int[] sel = g.getSelectedRows(true);

    if (sel.length > 0)
    {
      for (int z=sel.length-1; z >= 0; z--)
      {
        // A row stays put once it is packed against the end. Example: with 5 items and selection
        // {2,4}, row 4 fails 4 < 5-2+1, while row 2 passes 2 < 3 and moves to 3.
        if (sel[z] < array.length - sel.length + z) // Verify we can advance that far
        {
          Object temp = array[sel[z]];
          array[sel[z]] = array[sel[z]+1];
          array[sel[z]+1] = temp;
          sel[z]++; // increment each by one
        }
      }
    }
    else
      return false;

    // Now reflect the selection changes
    g.setSelectedRows(sel);

    // Scroll to the last selected row
    g.scrollToCell(sel[sel.length-1],0);

    // Redo the whole grid again
    g.repaint();

    return true;
  }

  /**
   * Apply the report order listed in the report array by recording it in reportList and sorting the report list to correspond
   * with what we have in the array we've selected for reports.  This may also take a checkpoint for the undo mechanism.
   */
  public void applyReportOrder(String desc)
  {
    // Set checkpoint first
    reportList.getUndoManager().beginCheckpoint(desc);
    // The reorder edit is recorded before the list changes, so it captures the previous list order
    // for undo.
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isRecording())
    {
      Verify.check(reportList.getUndoManager() == ExtUndoManager.getActiveManager(), "Wrong UNDO manger??");
      ExtUndoManager.getActiveManager().addEdit(new UndoReportListReorder());
    }
    reportList.getUndoManager().endCheckpoint();

    MasterReport[] mrs = new MasterReport[reportList.getReports().size()];
    reportList.getReports().toArray(mrs); // Copy current reports(in list order) to the array

    // Flags temporarily hold each report's list position. That position is used to place reports
    // below, and the flag order sort depends on it too.
    for (int z=0; z < mrs.length; z++)
      mrs[z].flags = z; // set report flags to encode list order

    // Reports in the working array take over the list slots they occupied, in array order, while
    // unlisted reports keep their slots. Example: list [A,B,C,D] with array [C,A] gives positions
    // {2,0}, sorted to {0,2}, so the list becomes [C,B,A,D].
    int order[] = new int[reportCount];

    // Collect the list positions of the reports in the 'reports' array
    for (int z=0; z < order.length; z++)
      order[z] = reports[z].flags;
    Arrays.sort(order); // sort by order value

    // Place the reports, in array order, into the collected positions
    for (int z=0; z < order.length; z++)
       mrs[order[z]] = reports[z];

    // Now flush the reportList and rebuild from the array
    reportList.getReports().clear();

    for (int z=0; z < mrs.length; z++)
      reportList.getReports().add(mrs[z]);
  }

  /**
   * Lock the given report, if it can be locked.  Return false if it could not be locked.
   */
  public boolean lockReport(MasterReport mr)
  {
    // Lock the report before using it
    return tryLockReport(mr,fieldProvider.getSandbox(),!fieldsDeferred, fields);
  }

  /**
   * Generic function call available for controlling the locking process
   */
  static public boolean tryLockReport(MasterReport mr, Sandbox sandbox, boolean updateRefs, Field[] fields)
  {
    // A report that is not checked out counts as lockable without any further work.
    if (mr.isCheckedOut())
    {
      if (!mr.refreshLock(sandbox))
        return false;
      // Usage is recomputed only on a fresh lock and only when field collection is not deferred.
      // This keeps field bits in step with the current field array.
      if (updateRefs)
      {
        mr.computeUsedFields(sandbox, true);
        mr.updateFieldBits(fields, true);
      }
    }
    return true;
  }

  /**
   * Lock all reports previously selected in the given grid that can be locked.  If we can't lock all of them, query the user
   * to go on with the rest or cancel entirely.  Return true if we did so (or user wanted to ignore the failed lock request), and false
   * if no reports could be locked or the user cancelled.
   */
  public boolean lockSelectedReports(Grid g)
  {
    // Get the selected rows
    int[] sel = g.getSelectedRows(true);

    // An empty selection returns true without locking anything. The shift that follows then
    // reports no move.
    if (sel.length > 0)
    {
      int failCount = 0;

      // Lock all the reports that we can
      for (int z=sel.length-1; z >= 0; z--)
      {
        if (!lockReport(reports[sel[z]]))
        {
          // -2 marks a row whose report could not be locked, so it is dropped from the selection
          // below.
          sel[z] = -2;
          failCount++;
        }
      }
      // If every lock fails, the whole operation is abandoned without asking the user.
      if (failCount == sel.length)
        return false; // none of them could be locked, so we need to break off.
      if (failCount > 0)
      {
        if (MessageDialog.confirm(Util.getMainFrame(), bundle,"Not_all_reports_could_be_locked_") != JOptionPane.YES_OPTION)
          return false;
        // Only rows that were locked stay selected, so the following shift moves only reports that
        // are locked.
        int[] sel2 = new int[sel.length - failCount];
        int j = 0;
        for (int z=0; z < sel.length; z++)
        {
          if (sel[z] != -2)
            sel2[j++] = sel[z];
        }
        g.setSelectedRows(sel2);
      }
    }
    return true;
  }

  /**
   * Shift the selected reports one position toward the end of the report array; returns true if it could be done.
   */
  public boolean moveReportsUp(Grid g)
  {
    if (lockSelectedReports(g))
    {
      // shiftDown moves the selected entries toward the end of the report array.
      boolean res = shiftDown(g,reports);
      if (res)
        applyReportOrder("UndoReorderReports");
      return res;
    }
    return false;
  }

  /**
   * Shift the selected reports one position toward the start of the report array; returns true if it could be done.
   */
  public boolean moveReportsDown(Grid g)
  {
    if (lockSelectedReports(g))
    {
      // shiftUp moves the selected entries toward the start of the report array.
      boolean res = shiftUp(g,reports);
      if (res)
        applyReportOrder("UndoReorderReports");
      return res;
    }
    return false;
  }

  /**
   * Alphabetize the listed reports.  Returns true if it was able to perform the operation.
   */
  public boolean alphabetize()
  {
    MasterReport lastRep = null;
    // Reports that cannot be locked must already be in order relative to each other, because
    // sorting would otherwise move them. If any pair is out of order, the operation is refused
    // before anything changes.
    for (int z=0; z < reportCount; z++)
    {
      MasterReport rep = reports[z];
      if (!lockReport(rep))
      {
        if (lastRep != null)
        {
          // Only unlockable reports are compared with each other. lastRep advances only on reports
          // that failed to lock.
          if (lastRep.compareTo(rep) > 0)
          {
            MessageDialog.showMessage(bundle.getString("The_report_list_cannot_be"),2);
            return false;
          }
        }
        lastRep = rep;
      }
    }
    Arrays.sort(reports, 0, reportCount); // sort the array
    applyReportOrder("UndoAlphabetizeReports"); // Now copy the array over the reportList
    return true;
  }

  /**
   * Perform internal record-keeping as prep for a report list change.
   */
  public void recordListModification()
  {
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isRecording())
    {
      Verify.check(reportList.getUndoManager() == ExtUndoManager.getActiveManager(), "Wrong UNDO manger??");
      ExtUndoManager.getActiveManager().addEdit(new UndoLocalReportListModification());
    }
  }

  /**
   * Delete the currently selected report.  Return the new report count.
   */
  public int deleteSelectedReports(Grid g)
  {
    int sel[] = g.getSelectedRows(true);

    // The user is asked once for the whole selection. The single-report wording names the first
    // selected report.
    if (sel.length > 0 &&
        (MessageDialog.askQuestion(g,
                           (sel.length > 1 ? bundle.getString("Do_you_want_to_delete_the") :
                            MessageFormat.format(bundle.getString("Do_you_want_to_delete_report"),reports[sel[0]].getTitleText())),
                           bundle.getString("Delete_Reports")) != JOptionPane.YES_OPTION))
      return reportCount;

    int i;
    int j;
    boolean allSet = false;
    boolean notYet = false;
    // All deletions share one undo checkpoint. The list snapshot is taken before anything is
    // removed.
    reportList.getUndoManager().beginCheckpoint("UndoReportDelete");
    recordListModification();
    // The selection is walked from the last row so that closing each gap leaves the indices of
    // earlier selected rows unchanged.
    for (i=sel.length-1; i >= 0; i--)
    {
      j = sel[i];
      MasterReport rpt = reports[j];
      if (rpt.isShared())
      {
        if (!Client.getPermissions().hasObjectRight(14))
        {
          // With several rows selected, the no-permission notice is shown once. For a single
          // report it names the report.
          if (!notYet)
          {
            if (sel.length > 1)
            {
              MessageDialog.showBundleMessage(g,bundle, "Reserved_reports_cannot_be");
              notYet = true;
            }
            else
              MessageDialog.showFormattedMessage(g,bundle,"Default_Reports_cannot_be",new Object[] {rpt.getTitleText()});
          }
          continue;
        }
        else
        {
          if (!allSet)
            if (JOptionPane.YES_OPTION != MessageDialog.askQuestion(g,
                               MessageFormat.format(bundle.getString("Report_0_is_reserved_Do"), rpt.getTitleText()),
                               bundle.getString("Delete_Reserved_Report_")))
              continue;
        }
      }
      // A report locked by someone else is skipped with a message. The other selected reports are
      // still deleted.
      if (rpt.isCheckedOut() && !rpt.canCheckOut(fieldProvider.getSandbox()))
        MessageDialog.showFormattedMessage(g,bundle,"Report_0_is_locked_and_cannot",new Object[] {rpt.getTitleText()});
      else
      {
        // We extract out the array element before removing from the report-list.

        // Scoot out the old report slot
        int z = reportCount - j - 1;
        if (z > 0)
          System.arraycopy(reports,j+1,reports,j,z);
        reports[--reportCount] = null;

        // Delete this report by flushing the references out of the report-list
        removeReport(rpt);
      }
    }
    reportList.getUndoManager().endCheckpoint();

    g.redraw(); // Redo grid

    g.selectCell(-1,-1,-1,-1); // force selection clear

    refreshReportTree(); // redo report tree
    return reportCount;
  }

  /**
   * Add a report to the report list and return the new count of items.
   */
  public int addReport(Grid g)
  {
    // Prompt for the report we wish to add; it is inserted at the selected
    // position, or at the front if nothing is selected.

    int sel[] = g.getSelectedRows(true);

    MasterReport mr;
    // With nothing selected, the new report goes in at the front of the array.
    int insertPos = 0;

    if (sel.length == 0)
    {
      // Nothing selected
      mr = null;
    }
    else
    {
      mr = reports[sel[0]];
      insertPos = sel[0];
    }

    // Now create a report as normal.
    ReportPropertiesDlg dlg = new ReportPropertiesDlg(fieldProvider.getSandbox(), mr, category);
    dlg.show();

    if (dlg.confirmed)
    {
      mr = dlg.report;
      reportList.getUndoManager().beginCheckpoint("UndoReportAdd");
      recordListModification();

      // The array grows by exactly one slot only when it is full. Otherwise the tail shifts right
      // inside the spare capacity.
      if (reportCount == reports.length)
      {
        MasterReport[] newReports = new MasterReport[reportCount+1];
        if (insertPos > 0)
          System.arraycopy(reports, 0, newReports, 0, insertPos);
        else
          insertPos = 0; // adding at the front...
        System.arraycopy(reports, insertPos, newReports, insertPos+1, reportCount - insertPos);
        reports = newReports;
      }
      else
        System.arraycopy(reports, insertPos, reports, insertPos+1, reportCount - insertPos);

      // Add to the arrray
      reports[insertPos] = mr;
      reportCount++;

      // update map of categories to internal category ids
      HashMap map = new HashMap();

      // Category index maps to its category object, so bit j of the report's category set can be
      // turned into the key of categoryFlags.
      for (int j = 0; j < reportList.getCategories().length; j++) {
        MasterReport.ReportCategory category = (MasterReport.ReportCategory) reportList.getCategories()[j];
        map.put(category.index, category.resolve(Util.getSandbox()));
      }

      // add categories the new report belongs to the report category visibility map
      for (int j = 0; j < mr.categories.length(); j++)
       if (mr.categories.get(j))
         ((HashMap) categoryFlags).put(map.get(j), false);

    // The new report goes into the list just before the report that now follows it in the array,
    // or at the end when there is none.
    insertReport(mr,(reports.length > insertPos + 1 ? reports[insertPos+1] : null));

      reportList.getUndoManager().endCheckpoint();

      if (getCurrentGrid().supportsAction(10)) // watch for cases where the grid doesn't support full field load
        collectAllFields();
      else
        fieldsDeferred = true;
      g.setSelectedRows(new int[] { insertPos });
      g.scrollToCell(insertPos,0);
      g.repaint();

      refreshReportTree(); // redo report tree
    }
    return reportCount;
  }

  /**
   * Sort reports with a consideration for the order flag.
   */
  public void sortByOrder()
  {
    Arrays.sort(reports,new Comparator()
      {
        @Override
        public int compare(Object o1, Object o2)
        {
          // Flags hold list positions assigned from zero, so the subtraction stays small and gives
          // ascending list order.
          return ((MasterReport)o1).flags - ((MasterReport)o2).flags;
        }
      });
  }

  /**
   * Insert a report into the list, ahead of the given report (or at the end if there is none).
   */
  private void insertReport(MasterReport rpt, MasterReport afterRep)
  {
    LinkedNodeList list = reportList.getReports();
    // With no following report, or an empty list, the report is appended.
    if (list.isEmpty() || afterRep == null)
      list.add(rpt);
    else
      list.add(list.indexOf(afterRep),rpt);
    notifyOtherGrids(1); 
  }

  /**
   * Delete the currently selected report from the report list
   */
  private void removeReport(MasterReport rpt)
  {
    // The report is kept in deletedReports after it leaves the live list.
    deletedReports.add(rpt);
    reportList.getReports().remove(rpt);
  }

  /**
   * Get the current selected grid
   */
  public MaintGrid getCurrentGrid()
  {
    return currentGrid;
  }

  /**
   * Create datasets automatically for the reports.
   */
  public void createDatasets()
  {
    DatasetCreateDlg dlg = new DatasetCreateDlg(datasetSize, createAll, createSelected);

    dlg.show();

    if (dlg.confirmed)
    {
      createAll = dlg.createAll;
      createSelected = dlg.createSelected;
      int fieldLimit;

      // "Create all" means no per-dataset field limit. Otherwise the chosen limit is remembered as
      // the dialog default for next time.
      if (createAll)
        fieldLimit = Integer.MAX_VALUE;
      else
      {
        datasetSize = dlg.fieldLimit;
        fieldLimit = datasetSize;
      }

      MasterReport[] reports = null;

      // This path takes every report in list order and forces full field collection first, because
      // dataset assignment needs every report's usage: the panel's reports, whose fields are
      // collected (and which are locked below), become all of them.
      if (createSelected)
      {
        reports = new MasterReport[reportList.getReports().size()];
        reportList.getReports().toArray(reports);
        this.reports = reports;
        reportCount = reports.length;
        collectAllFields(); // Switch to full field collection, as we need to do this for all reports
      }
      else
      {
        reports = getCurrentGrid().getSelectedReports();
        // When the grid offers no selection, the displayed report array is used.
        if (reports == null)
          reports = this.reports;
      }

      // Lock the reports that can be locked
      for (int z=0; z < this.reports.length; z++)
        lockReport(this.reports[z]);

      // The dataset snapshot is taken inside the checkpoint before assignDatasets replaces the
      // array, so undo restores the previous set.
      reportList.getUndoManager().beginCheckpoint("UndoAutoCreateDatasets");
      recordDatasetChange(); // creating datasets changes datasets; generate UNDO point

      datasets = ReportDataset.assignDatasets(fieldProvider.getSandbox(), reports, datasets, fields, fieldLimit);
      setDatasets(datasets);
      notifyGridsExcept(2, (MaintGrid)null); // inform our report grids to refresh their saved datasets
      reportList.getUndoManager().endCheckpoint();
      getCurrentGrid().selectCell(-1,-1,-1,-1); // Clear selection
      getCurrentGrid().refreshOrder(); // force order to refresh
    }
  }

  /**
   * Generate an UNDO point for messing with datasets
   */
  public void recordDatasetChange()
  {
    if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isRecording())
    {
      Verify.check(ExtUndoManager.getActiveManager() == reportList.getUndoManager(), "Bad UNDO Manager.");
      ExtUndoManager.getActiveManager().addEdit(new UndoDatasetsChangeSize());
    }
  }

  /**
   * Implement the Paste menu operation; mark the entire panel as modified.
   */
  public void doPaste()
  {
    if (getCurrentGrid().canPaste())
      modified = true;
  }

  /**
   * Implement the Remove menu operation; mark the entire panel as modified.
   */
  public void doRemove()
  {
    if (getCurrentGrid().canRemove())
      modified = true;
  }

  /**
   * Implement the Insert menu operation; mark the entire panel as modified.
   */
  public void doInsert()
  {
    if (getCurrentGrid().canInsert())
      modified = true;
  }

  /**
   * Implement the Clear menu operation; mark the entire panel as modified.
   */
  public void doClear()
  {
    if (getCurrentGrid().canClear())
      modified = true;
  }

  /**
   * Implement the Fill menu operation; mark the entire panel as modified.
   */
  public void doFill()
  {
    if (getCurrentGrid().canFill())
        modified = true;
  }

  /**
   * Implement the Reset operation; mark the entire panel as modified.
   */
  public void doReset()
  {
    if (getCurrentGrid().canReset())
    {
      getCurrentGrid().selectCell(-1,-1,-1,-1);
      modified = true;
    }
  }

  /**
   * Switch between field and dataset mode.
   */
  public void toggleFieldMode()
  {
    fieldMode = !fieldMode;
    refreshFields();
    // The field array was rebuilt, so a kept selection could point at the wrong cells.
    currentGrid.selectCell(-1,-1,-1,-1);
  }

  /**
   * Switch between grouped-by-category and no grouping for the report order grid.  This also transforms
   * the tab grids for this panel.
   */
  public void toggleSortByCategory()
  {
    sortedByCategory = !sortedByCategory; // toggle sort mode

    // Tabs are rebuilt from the cached grid and title lists, which keep the original order. Grids
    // without action 9 are hidden in category mode.
    tabbedPane.removeAll();

    Iterator git = grids.iterator();
    Iterator tit = gridTitles.iterator();

    // Force this back to a reasonable value
    tabbedPane.setSelectedIndex(-1);

    while (git.hasNext()) // Use our cached lists to rebuild grids
    {
      Object g = git.next();
      Object t = tit.next();
      if (sortedByCategory && !((MaintGrid)g).supportsAction(9))
        continue;
      tabbedPane.add((Component)g, t);
    }

    if (sortedByCategory)
    {
      // Flags are reset to list order before sorting, so the category view follows the stored list
      // order.
      int i = 0;
      for (Iterator it = reportList.getReports().iterator(); it.hasNext();)
        ((MasterReport)it.next()).flags = i++;
      sortByOrder();
    }
    else
      Arrays.sort(reports);

    refreshReportTree();
  }

  /**
   * Redo the report and category tree, and restore any open/closed nodes, as well as the next selected node
   * pattern (so selection can possibly be preserved).
   */
  public void refreshReportTree()
  {
    int i;
    // The ready flag blocks re-entry while the tree is rebuilt. It is restored in finally even if
    // the rebuild throws.
    if (!ready)
      return;
    ready = false;
    try {
      // save the expansion state of the tree
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) reportTree.getModel().getRoot();
      Set allowed = new HashSet();
      // Expansion is remembered by user object because buildTree replaces the nodes. Nodes without
      // a user object cannot be matched and are skipped.
      Enumeration e = reportTree.getExpandedDescendants(new TreePath(root));
      if (e != null)
        while (e.hasMoreElements())
        {
          DefaultMutableTreeNode n = (DefaultMutableTreeNode) ((TreePath) e.nextElement()).getLastPathComponent();
          if (n.getUserObject() == null)
            continue;
          allowed.add(n.getUserObject());
        }

      // Get the current selection path
      TreePath[] paths = reportTree.getSelectionPaths();

      // Remember where the view WAS at the time
      Rectangle vRect = reportTree.getVisibleRect();

      MasterReport.buildTree(root,!sortedByCategory,true,true,reportList);

      // Inform the tree that some nodes have changed
      ((DefaultTreeModel)reportTree.getModel()).nodeStructureChanged(root);

      // Restore selection
      TreePath rootPath = new TreePath(root);
      // The first refresh with a report or category selects the first one instead of any previous
      // selection; a domain without reports has none to select yet.
      if (selectFirst && root.getChildCount() > 0)
      {
        TreeNode tn = root.getFirstChild();
        paths = new TreePath[1];
        paths[0] = rootPath.pathByAddingChild(tn);
        selectFirst = false;
      }

      // Restore expanded categories
      if (!allowed.isEmpty())
      {
        Enumeration me = root.children();

        // Each remembered object is removed once it is expanded, so the scan stops early when all
        // have been restored.
        while (!allowed.isEmpty() && me.hasMoreElements())
        {
          DefaultMutableTreeNode proposed = (DefaultMutableTreeNode) me.nextElement();
          Object o = proposed.getUserObject();

          // Is this someone we can expand
          if(allowed.contains(o))
          {
            // Expand it
            TreePath expandPath = rootPath.pathByAddingChild(proposed);
            reportTree.expandPath(expandPath);

            // No longer look for him
            allowed.remove(o);
          }
        }
      }

      // Now reselect whatever was selected before as best we can
      if (paths != null && paths.length > 0)
      {
        LinkedList goodPaths = new LinkedList();

        for (i=0; i < paths.length; i++)
        {
          // Get the category part of the path
          DefaultMutableTreeNode category = (DefaultMutableTreeNode) (paths[i]).getPathComponent(1);

          Object o = category.getUserObject();
          Enumeration e2 = root.children();
          while (e2.hasMoreElements())
          {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e2.nextElement();
            if (!o.equals(n.getUserObject()))
              continue;

            // If path only has two elements, it's -just- a category, so fast-track the selection now.
            if (paths[i].getPathCount() == 2)
            {
              goodPaths.add(rootPath.pathByAddingChild(n));
              break;
            }

            // Now we must match the report, so select the category as well.

            // Figure out the report.
            MasterReport rep = (MasterReport) ((DefaultMutableTreeNode) (paths[i]).getPathComponent(2)).getUserObject();

            // Pattern match the report against the current tree.
            Enumeration e3 = n.children();
            while (e3.hasMoreElements())
            {
              DefaultMutableTreeNode repNode = (DefaultMutableTreeNode) e3.nextElement();
              // A report that no longer appears under its category adds no path. Old selections
              // that cannot be found are simply dropped.
              if (!rep.sameIdAs((MasterReport) repNode.getUserObject()))
                continue;
              goodPaths.add(rootPath.pathByAddingChild(n).pathByAddingChild(repNode));
              break; // break out of report-matching loop
            }

            // Break out of category-matching loop
            break;
          }
        }

        // Now do some last-minute selection adjustment
        if (!goodPaths.isEmpty())
        {
          TreePath[] newPaths = new TreePath[goodPaths.size()];
          goodPaths.toArray(newPaths);
          reportTree.setSelectionPaths(newPaths);
        }
      }

      // Restore the view
      reportTree.scrollRectToVisible(vRect);
    }
    finally {
      ready = true; // allow future refreshes
    }
  }

  /**
   * Refresh the entire view.
   */
  public void refreshView()
  {
    if ( treeNeedsRefresh )
    {
      refreshReportTree();
      treeNeedsRefresh = false;
    }

    if ( gridsNeedRefresh )
    {
      // Every tab component is cast to MaintGrid, so only MaintGrid grids may be added as tabs.
      for ( int j=0; j < tabbedPane.getComponentCount(); j++ )
        ((MaintGrid)tabbedPane.getComponent(j)).redraw();
      gridsNeedRefresh = false;
    }
  }

  /**
   * Set the category flag for a category
   */
  public void resetCategoryFlag(MasterReport.ReportCategory rc)
  {
    // The flag is keyed by the resolved category reference, not by the category object itself.
    categoryFlags.put( rc.resolve(Util.getSandbox()), false);
  }

  /**
   * Get category flag for a category
   */
  public HashMap<SerializableReferenceProvider, Boolean> getCategoryFlags()
  {
    return categoryFlags;
  }

  //- Inner Classes

  /**
   * This is the common interface that makes it possible to work with different grids.
   */
  interface MaintGrid
  {
    /**
     * Perform a paste; return true if the grid was modified.
     */
    public boolean canPaste();

    /**
     * Perform an insert; return true if the grid was modified.
     */
    public boolean canInsert();

    /**
     * Perform a clear; return true if the grid was modified.
     */
    public boolean canClear();

    /**
     * Perform a remove; return true if the grid was modified.
     */
    public boolean canRemove();

    /**
     * Perform a fill; return true if the grid was modified.
     */
    public boolean canFill();

    /**
     * Perform a reset; return true if the grid was modified.
     */
    public boolean canReset();

    /**
     * Refresh this grid.
     */
    public void refresh();

    /**
     * Notify this grid of a change of the given kind.
     */
    public void onChange(int n);

    /**
     * Return true if the given action is a supported action.
     */
    public boolean supportsAction(int n);

    /**
     * Get a list of reports represented by the current selection.
     */
    public MasterReport[] getSelectedReports();

    /**
     * Select the indicated cells.
     */
    public void selectCell(int topcol, int topRow, int bottomCol, int bottomRow);

    /**
     * Ask that the current report/dataset order be refreshed; this allows the grid to force an order recalculation.
     */
    public void refreshOrder();

    /**
     * Force a redraw of the grid's contents.
     */
    public void redraw();
  }

  /**
   * For undoing any dataset size modifications.
   */
  class UndoDatasetsChangeSize extends ExtUndo
  {
    public ReportDataset savedDatasets[];

    public UndoDatasetsChangeSize()
    {
      // This snapshot is taken on construction, so it must be created before datasets is replaced.
      savedDatasets = (ReportDataset[]) datasets.clone();
    }
    /**
     * Undo and redo do the same swap. Each call exchanges the current and saved arrays, so they
     * alternate correctly.
     */
    private void swapDatasets()
    {
      ReportDataset[] tsa = savedDatasets;
      savedDatasets = datasets;
      setDatasets(tsa);
    }
    @Override
    public void undo() { super.undo(); swapDatasets(); }
    @Override
    public void redo() { super.redo(); swapDatasets(); }
  }

  private class UndoLocalReportListModification extends ExtUndo
  {
    public MasterReport savedReports[];
    public int savedCount;

    public UndoLocalReportListModification()
    {
      super("Reorder_Master_Report_List");
      // Both the array contents and reportCount are captured. Deletions and insertions change
      // both.
      savedReports = (MasterReport[]) reports.clone();
      savedCount = reportCount;
    }
    private void swapState()
    {
      MasterReport[] trta = savedReports;
      savedReports = reports;
      reports = trta;
      int tori = savedCount;
      savedCount = reportCount;
      reportCount = tori;
      getCurrentGrid().redraw(); // redo this grid
      // The tree is only flagged here and rebuilt later by refreshView. An undo can run while a
      // rebuild is in progress.
      treeNeedsRefresh = true;
    }
    @Override
    public void undo() { super.undo(); swapState(); }
    @Override
    public void redo() { super.redo(); swapState(); }
  }

  private class UndoReportListReorder extends ExtUndo
  {
    public MasterReport savedOrder[];

    public UndoReportListReorder()
    {
      super("Reorder_Master_Report_List");
      // Copy over original list-order for the reports for later undoing.
      savedOrder = new MasterReport[reportList.getReports().size()];
      reportList.getReports().toArray(savedOrder);
    }
    private void restoreOrder()
    {
      MasterReport[] tsa = new MasterReport[reportList.getReports().size()];
      reportList.getReports().toArray(tsa);
      reportList.getReports().clear();
      for (int zz=0; zz < savedOrder.length; zz++)
      {
        reportList.getReports().add(savedOrder[zz]);
        // Flags are reset to the restored list order so sortByOrder reproduces it in category
        // mode.
        savedOrder[zz].flags = zz;
      }
      if (sortedByCategory)
        sortByOrder();
      // The order being replaced becomes the saved order, so the next call reverses this one.
      savedOrder = tsa;
    }
    @Override
    public void undo() { super.undo(); restoreOrder(); }
    @Override
    public void redo() { super.redo(); restoreOrder(); }
  }
}
