package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.SingleInputDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * This grid shows the categories of the Master Report.  Categories can be sorted, added, deleted,
 * moved up or down on the list, renamed, enabled or disabled, and given security attributes.
 */
public class CategoryMaintGrid extends PopupMenuGrid implements GridDataModel, ReportMaintPanel.MaintGrid
{
    public ReportMaintPanel panel;

    /**
     * Creates the grid
     *
     * @param panel the panel holding the grid
     */
    public CategoryMaintGrid(ReportMaintPanel panel)
    {
        super(null, null, null, false, true);
        this.panel = panel;
        // The grid is its own data model, so the row and cell methods below are what it displays.
        setDataModel(this);
        setSelectionMode(4);
        setSortMode(1);
    }

    /**
     * Gets the number of categories in the Master Report
     *
     * @return the number of categories, or 0 if there are none
     */
    public int getCategoryCount()
    {
        // When there is no category array yet, the grid has zero rows.
        if (panel.categories != null)
            return panel.categories.length;
        else
            return 0;
    }

    /**
     * Gets a category by row number
     *
     * @param index the row number
     * @return A MasterReport.ReportCategory object, describing a category
     */
    public MasterReport.ReportCategory getCategory(int index)
    {
        // An index outside 0 to getCategoryCount() - 1 throws ArrayIndexOutOfBoundsException.
        return (MasterReport.ReportCategory)panel.categories[index];
    }

    /**
     * See if we support an action
     *
     * @param command the action
     * @return true if the action is supported in the current state
     */
    @Override
    public boolean supportsAction(int command)
    {
        switch (command)
        {
            case 0: case 9:
                return true;

            // These actions need a selection
            case 1: case 2: case 3: case 6:
            {
            	int[] rows = this.getSelectedRows(true);
            	return rows != null && rows.length > 0;
            }

            // Allowed with no selection or with every row selected
            case 4:
            {
            	int[] rows = this.getSelectedRows(true);
            	return rows == null || rows.length == 0 || rows.length == this.getCategoryCount();
            }

            default:
                return false;
        }
    }

    @Override
    public void onChange(int command)
    {
        // not used
    }

    @Override
    public void refresh()
    {
        // not used
    }

    /** Lays the columns out again in the current order. */
    @Override
    public void refreshOrder() {
        rebuildColumns();
    }

    class UndoCategoriesReorder extends ExtUndo
    {
        public UndoCategoriesReorder()
        {
            previousOrder = (Object[])panel.categories.clone();
        }

        /**
         * Undo and redo run the same swap. The snapshot is copied into the live array in place,
         * and the order it replaces becomes the next snapshot. Because the copy goes into the same
         * array, this only works while the length stays the same, as it does for a reorder.
         */
        private void swapCategories()
        {
            // Clone first, since the arraycopy below overwrites the current order.
            Object[] tmp = (Object[])panel.categories.clone();

            System.arraycopy(previousOrder, 0,
                             panel.categories, 0, previousOrder.length);
            previousOrder = tmp;

            redraw();
        }

        @Override
        public void undo()
        {
            super.undo();
            swapCategories();
        }

        @Override
        public void redo()
        {
            super.redo();
            swapCategories();
        }

        public Object[] previousOrder;
    }

    /**
     * Must run after startUndo and before the array changes, because the undo object snapshots the
     * order when it is built. Nothing is recorded unless an undo sequence is active.
     */
    public void recordReorderUndo()
    {
        if (ExtUndoManager.getActiveManager() != null &&
            ExtUndoManager.getActiveManager().isSequenceActive())
        {
            Verify.verify(ExtUndoManager.getActiveManager() ==
                          panel.reportList.getUndoManager(),
                          "Bad UNDO Manager.");

            ExtUndoManager.getActiveManager().addUndo(new UndoCategoriesReorder());
        }
    }

    /**
     * Alphabetizes the categories
     *
     * @return always true
     */
    @Override
    public boolean canReset()
    {
        panel.reportList.getUndoManager().startUndo("UndoAlphabetizeCategories");
        recordReorderUndo();

        // Sorts in place by the categories' natural ordering, after the old order has been
        // recorded for undo.
        Arrays.sort(panel.categories);

        panel.reportList.getUndoManager().endUndo();
        return true;
    }

    /**
     * Categories hold no reports.
     *
     * @return null
     */
    @Override
    public MasterReport[] getSelectedReports()
    {
        return null;
    }

    /**
     * Sets the security attributes of the selected category rows, via the AccessControlManager class.
     * If there is no selection in the grid, no change is made.
     *
     * @return true if successful, false otherwise
     */
    @Override
    public boolean canFill()
    {
        boolean bResult = false;

        int[] rows = this.getSelectedRows(true);
        if ( rows != null && rows.length > 0)
        {
            // crow is the row whose category the dialog edits. Its permissions are then copied to
            // every other selected row.
            int crow = ClearSelection();
            MasterReport.ReportCategory category = getCategory(crow);
            AccessControlManager acm = AccessControlManager.getInstance();

            acm.selectDialog("dlgPermissions");

            panel.reportList.getUndoManager().startUndo("UndoSetCategoryPermissions");
            // Recorded before the dialog edits the access list, so the old permissions are kept.
            // If the dialog is cancelled, this record is erased again.
            category.recordRenameUndo("Category Permissions");

            if (acm.promptAccess(category.accessList,
                                 MessageFormat.format(resourceBundle.getString("PermissionDlgTitle"),
                                                      new Object[] { category.getName() }),
                                 false) != 1)
            {
                // Any result other than 1 drops what was recorded. The endUndo below still closes
                // the sequence.
                panel.reportList.getUndoManager().eraseUndo();
            }
            else
            {
                for (int i = 0; i < rows.length; ++i)
                {
                    // the current row already holds the new permissions
                	if ( rows[i] != crow )
                	{
                		MasterReport.ReportCategory tcategory = getCategory(rows[i]);

                		tcategory.recordRenameUndo("Category Permissions");
                		tcategory.accessList.copyFrom(category.accessList);
                	}
                }

                bResult = true;
            }

            panel.reportList.getUndoManager().endUndo();
        }

        return bResult;
    }

    /**
     * Moves the selected categories up one on the list
     *
     * @return True if successful, false otherwise
     */
    @Override
    public boolean canInsert()
    {
        panel.reportList.getUndoManager().startUndo("UndoReorderCategories");
        recordReorderUndo();

        if (ReportMaintPanel.shiftUp(this, panel.categories))
        {
            panel.reportList.getUndoManager().endUndo();
            return true;
        }
        else
        {
            // Nothing moved, so the recorded reorder is dropped before the sequence is closed.
            panel.reportList.getUndoManager().eraseUndo();
            panel.reportList.getUndoManager().endUndo();
            return false;
        }
    }

    /**
     * Moves the selected categories down one on the list
     *
     * @return True if successful, false otherwise
     */
    @Override
    public boolean canClear()
    {
        panel.reportList.getUndoManager().startUndo("UndoReorderCategories");
        recordReorderUndo();

        if (ReportMaintPanel.shiftDown(this, panel.categories))
        {
            panel.reportList.getUndoManager().endUndo();
            return true;
        }
        else
        {
            panel.reportList.getUndoManager().eraseUndo();
            panel.reportList.getUndoManager().endUndo();
            return false;
        }
    }

    class UndoCategoriesChangeSize extends ExtUndo
    {
        public UndoCategoriesChangeSize()
        {
            previousCategories = (Object[])panel.categories.clone();
        }

        /**
         * A size change cannot be copied in place, so the whole arrays are exchanged through
         * setCategories.
         */
        private void restoreCategories()
        {
            Object[] tmp = previousCategories;
            previousCategories = panel.categories;
            panel.setCategories(tmp);
            redraw();
        }

        @Override
        public void undo()
        {
            super.undo();
            restoreCategories();
        }

        @Override
        public void redo()
        {
            super.redo();
            restoreCategories();
        }

        public Object[] previousCategories;
    }

    public void recordSizeChangeUndo()
    {
        if (ExtUndoManager.getActiveManager() != null &&
            ExtUndoManager.getActiveManager().isSequenceActive())
        {
            Verify.verify(ExtUndoManager.getActiveManager() ==
                          panel.reportList.getUndoManager(),
                          "Bad UNDO Manager.");

            ExtUndoManager.getActiveManager().addUndo(new UndoCategoriesChangeSize());
        }
    }

    /**
     * Gets rid of all of the selected categories in the grid.
     *
     * @return true if the selection was not empty, false otherwise
     */
    @Override
    public boolean canRemove()
    {
        int[] selected = getSelectedRows(true);

        if (selected.length > 0)
        {
            int newSize;

            panel.reportList.getUndoManager().startUndo("UndoDeleteCategories");
            recordSizeChangeUndo();

            newSize = panel.categories.length;

            // Walk the selection from the last row back, so removing a row never shifts a row
            // still waiting to be removed. This relies on the selected rows being in ascending
            // order. Example: with [A,B,C,D] and rows {1,3} selected, row 3 just drops D
            // (copyCount 0), and row 1 moves C into slot 1. That leaves [A,C] as the first newSize
            // = 2 entries.
            for (int i = selected.length - 1; i >= 0; --i)
            {
                int iCur = selected[i];
                int copyCount = newSize - iCur - 1;

                if (copyCount > 0)
                    System.arraycopy(panel.categories, iCur + 1, panel.categories, iCur, copyCount);

                --newSize;
                panel.categories[newSize] = null;
            }

            // The rows were compacted in place, so a new array of exactly newSize entries replaces
            // the old one. The undo snapshot is a clone and keeps the old rows.
            Object[] tmp = new Object[newSize];

            if (newSize > 0)
                System.arraycopy(panel.categories, 0, tmp, 0, newSize);

            panel.setCategories(tmp);
            repaint();
            panel.reportList.getUndoManager().endUndo();
            return true;
        }
        return false;
    }

    /**
     * Inserts a new category, named by the user, at the position of the last
     * category that is selected on the grid.
     *
     * @return true if a category was added, false if the dialog was cancelled
     */
    @Override
    public boolean canPaste()
    {
        SingleInputDialog dlg = new SingleInputDialog(Client.getMainFrame(),
                                                      resourceBundle,
                                                      "New_Report_Category",
                                                      "NewNamePrompt");

        dlg.setHelpPage("dlgNewReportCategory");
        dlg.show();

        String newName = dlg.getValue();

        // A null value means the dialog was cancelled, and nothing changes.
        if (newName != null)
        {
            panel.reportList.getUndoManager().startUndo("UndoAddCategory");
            recordSizeChangeUndo();

            // Compute an index to insert the category into the master report.
            int[] selectedRows = getSelectedRows(true);
            // With no selection, the new category goes first. Otherwise it takes the place of the
            // last selected row, and that row and the ones after it move down one. Example: with 4
            // rows and rows {1,2} selected, the insert is at 2, and old rows 2 and 3 move to 3 and
            // 4.
            int insertIndex = 0;

            if (selectedRows.length > 0)
                insertIndex = selectedRows[selectedRows.length - 1];

        	// Collect the category indexes already in use
        	java.util.BitSet catindex = new java.util.BitSet();
        	for (int i = 0; i < this.getCategoryCount(); ++i)
        	{
        		catindex.set(this.getCategory(i).index);
        	}

            // Get the next category Index
            int newCatIndex = catindex.nextClearBit(0);
        
            Object[] tmp = new Object[panel.categories.length + 1];

            // Copy over pre-insert rows
            if (insertIndex > 0)
                System.arraycopy(panel.categories, 0, tmp, 0, insertIndex);

            // Copy over post-insert rows
            if (panel.categories.length > insertIndex)
                System.arraycopy(panel.categories,
                                 insertIndex,
                                 tmp,
                                 insertIndex + 1,
                                 panel.categories.length - insertIndex);

            tmp[insertIndex] = new MasterReport.ReportCategory(newName, newCatIndex);
            panel.setCategories(tmp);
            panel.reportList.getUndoManager().endUndo();

            // Highlight the new row so the user can see it.
            selectRows(new int[] {insertIndex});
            scrollToCell(insertIndex, 0);
            repaint();
            return true;
        }

        return false;
    }

    @Override
    public Object getRowHeaderValue(int row)
    {
        return null;
    }

    @Override
    public int getNumRows()
    {
        return getCategoryCount();
    }

    @Override
    public int getNumColumns()
    {
        return 2;
    }

    @Override
    public Object getColumnHeaderValue(int col)
    {
        // Only columns 0 and 1 exist; any other column gets an empty header.
        if (col >= 0 && col < 2)
            return columnHeaders[col].text;
        else
            return "";
    }

    @Override
    public HelpInfo getColumnHeaderHelpInfo(int col)
    {
        if (col >= 0 && col < 2)
            return new HelpInfo(columnHeaders[col]);
        else
            return null;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return true;
    }

    @Override
    public Object getCellValue(int row, int column)
    {
        MasterReport.ReportCategory category = getCategory(row);

        if (column == 0)
            return category.getName();
        else if (column == 1)
            return new Boolean(category.enabled);
        else
            return null;
    }

    /**
     * Sets a cell value and flags the category so that its new value
     * is set on the category list of the reports.
     *
     * @param value the new value
     * @param row the category row
     * @param column 0 for the name, 1 for the enabled flag
     * @return true if the value was not null
     */
    @Override
    public boolean setCellValue(Object value, int row, int column)
    {
        boolean bResult = false;

        MasterReport.ReportCategory category = getCategory(row);
        // The undo sequence is opened and closed whatever the value. A null value records nothing
        // and returns false.
        panel.reportList.getUndoManager().startUndo("UndoEditCategory");

        if (value != null)
        {
            category.recordRenameUndo("Category Edit");

            if (column == 0)
            {
                category.setName(value.toString());
                // A rename is passed on to the panel's grids; a change to the enabled flag is not.
                panel.notifyGrids(8);
            }
            else if (column == 1 && value instanceof Boolean)
                category.enabled = ((Boolean)value).booleanValue();

            bResult = true;

        }

        panel.reportList.getUndoManager().endUndo();
    	

        // Every session value is cast to ReportCategory. Only the first one with the same internal
        // id is flagged.
        Object[] gd = Util.getContext().getSession().getValues();

        // Flag the stored category with the same internal id as well
        if (gd != null)
        {
        	for (int i=0; i<gd.length; i++)
        	{
        		if (category.getInternalId() == ((MasterReport.ReportCategory)gd[i]).getInternalId())
        		{
                    panel.getCategoryFlags().put((MasterReport.ReportCategory)gd[i], Boolean.FALSE);
                    break;
        		}
        	}
        }

        // Put the category into the list flagged as "false" so that
        // its new value will be set on the category list for all
        // reports.
        panel.getCategoryFlags().put(category, Boolean.FALSE);

        return bResult;
    }

    @Override
    public boolean clear(int row, int column)
    {
        return false;
    }

    /**
     * Must stay above the static block. Static initializers run in text order, and the headers
     * read this bundle.
     */
    public static ResourceBundle resourceBundle =
        ExtResourceBundle.forBaseName("reports.CategoryMaintGrid");
    private static final GridColHeaderInfo[] columnHeaders =
        new GridColHeaderInfo[2];

    static
    {
        columnHeaders[0] = new GridColHeaderInfo(resourceBundle,
                                                 "Category_NameColHeader");
        columnHeaders[1] = new GridColHeaderInfo(resourceBundle,
                                                 "Category_SortColHeader");
    }
}
