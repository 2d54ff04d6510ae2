/*
 * Lists projects from the database in a sortable grid and lets the user grant chosen users access
 * to the selected projects. Project records are read through a remote select into one shared list;
 * the grid's data model reads that list, and the comparator sorts it in place. The sort field and
 * direction are kept on the column model held in the current user's options. The add-users command
 * collects the selected project rows and selects them again by id and version to check locks and
 * versions, then asks for users and runs the grant through a worker thread manager. Afterwards,
 * locks the current user holds on loaded projects are released and the list is reloaded. The
 * action is created in the constructor, its listener is bound in addNotify, and the grid is built
 * on the first buildMenus call.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.AddAccessDialog;
import com.selsaza.psnext.framework.AddProjAccessGridListener;
import com.selsaza.psnext.framework.IndexerFieldGridDataModel;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.PurgeObject;
import com.selsaza.psnext.framework.PurgeProject;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SetupGridColumnModel;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.mywork.AddTaskGridDataModel;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectOpenSave;
import com.selsaza.psnext.projectplanner.ProjectProcessor;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.spreadsheet.DefaultFieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGrid;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModel;
import com.selsaza.psnext.spreadsheet.FieldGridColumnModelEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridDataModel;
import com.selsaza.psnext.spreadsheet.FieldGridPopupMenu;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellHeaderRenderer;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridColumnModel;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridPopupMenu;
import com.selsaza.psnext.spreadsheet.GridRowModel;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Acts as its own ProjectSorter: the data model, the comparator and the grid header all call back
 * into it for the sort field, the direction and re-sorting.
 */
public class AddProjAccessPlugin
    extends JPanel
    implements SetupPlugin, ProjectSorter
    {
    // configuration key
    private String key = null;

    /**
     * Grid for the project list; its header shows a sort arrow, and a double-click opens the
     * column editor.
     */
    public static class AddProjAccessGrid extends FieldGrid
        {
        /**
         * Created on the first addListener call; null means no listener was ever added, and both
         * removeListener and handleDoubleClick allow for that.
         */
        private ArrayList listeners = null;

        public AddProjAccessGrid(Sandbox sandbox, FieldGridDataModel model, GridRowModel rowModel, 
        		GridColumnModel columnModel, boolean showIconHeaders, boolean sortOnClick)
            {
            super(sandbox, model, rowModel, columnModel, showIconHeaders, sortOnClick);

            setGridName("gridAddProjAccess");
            }

        /**
         * Lays the columns out again after the column model was edited, keeping the first
         * selectedIndex columns fixed (the column model's selected index).
         */
        public void updateColumns(int selectedIndex)
            {
            setSelectedIndex(selectedIndex);
            rebuildColumns();
            }


        /**
         * A listener already in the list is not added again, so each listener is called at most
         * once per notification.
         */
        public void addListener(AddProjAccessGridListener listener)
            {
            if (null == listeners)
                listeners = new ArrayList();
            if (!listeners.contains(listener))
                listeners.add(listener);
            }

        public void removeListener(AddProjAccessGridListener listener)
            {
            if (null == listeners)
                return;

            if (listeners.contains(listener))
                listeners.remove(listener);
            }

        /**
         * Opens the column editor on this grid's column model with the project field list, hiding
         * the field whose id is in the array. Only on confirmation are columns rebuilt from the
         * model's selected index and listeners told through onAccessAdded. The confirmation flag
         * is returned, so false means nothing changed.
         */
        public boolean handleDoubleClick(MouseEvent event)
            {
            FieldGridColumnModelEditDialog dialog = new FieldGridColumnModelEditDialog(
                getSandbox(),
                (DefaultFieldGridColumnModel) getGridColumnModel(),
                AddTaskGridDataModel.createProjectFieldList(getSandbox()),
                // hidden fields
                new int[] { 8203 });
            dialog.show();
            if (dialog.isConfirmed())
                {
                updateColumns(
                    ((DefaultFieldGridColumnModel)getGridColumnModel()).getSelectedIndex());

                // notify the listeners
                if (null != listeners)
                    {
                    java.util.Iterator it = listeners.iterator();
                    while (it.hasNext())
                        {
                        ((AddProjAccessGridListener)it.next()).onAccessAdded();
                        }
                    }
                }
            return dialog.isConfirmed();
            }

        public GridPopupMenu createPopupMenu(Grid grid, GridDataModel model, int row, int column)
            {
            return new AddProjAccessGridPopupMenu((FieldGrid)grid, (FieldGridDataModel)model, row, column);
            }

        /**
         * Picks the header icon for the given column: an up arrow for ascending or a down arrow
         * for descending when the sort field has the same class as this column's field, and no
         * icon otherwise. Matching is by class rather than instance, so two columns whose fields
         * share a class would both show the arrow.
         */
        public GridCellRenderer getHeaderRenderer(int row, Object object)
            {
            GridCellHeaderRenderer headerRenderer = (GridCellHeaderRenderer)super.getHeaderRenderer(row, object);
            Field thisField = ((FieldGridColumnModel) getGridColumnModel()).getField(row);
            Field sortField = AddProjAccessGridDataModel.getSorter( (AddProjAccessGridDataModel)getGridDataModel() ).getSortField();
            if (  sortField != null &&
                  thisField != null &&
                  sortField.getClass() == thisField.getClass()
                )
                {
                if (AddProjAccessGridDataModel.getSorter( (AddProjAccessGridDataModel)getGridDataModel()).isAscending())
                    headerRenderer.setHeaderIcon(ImageUtil.loadIcon("sortup.png"));
                else
                    headerRenderer.setHeaderIcon(ImageUtil.loadIcon("sortdown.png"));
                }
            else
                headerRenderer.setHeaderIcon(null);

            return headerRenderer;
            }
        }

    /**
     * Context menu for the grid: on a header (row below zero) it adds a sort entry for the clicked
     * column's field, and a re-sort entry is added in every case.
     */
    public static class AddProjAccessGridPopupMenu extends FieldGridPopupMenu
        {
        public AddProjAccessGridPopupMenu(FieldGrid grid, FieldGridDataModel model, int row, int column)
            {
            super(grid, model, row, column);

            // add in special menu items for this type of grid
            Field sortField = ((FieldGridColumnModel) grid.getGridColumnModel()).getField(column);

            if (row < 0)
                {
                buildSortItem(sortField);
                }
            buildReSortItem(true);
            }
        }

    /**
     * Read-only grid model over the plugin's project list. It holds the same list object the
     * plugin loads and sorts, keeps no copy of it, and so must be invalidated after the list
     * changes.
     */
    public static class AddProjAccessGridDataModel extends IndexerFieldGridDataModel implements PurgeObjectContainer
        {
        private LinkedNodeList projects;
        private ProjectSorter sorter;

        public AddProjAccessGridDataModel(ProjectSorter sorter,
                                          Sandbox sandbox,
                                          FieldGridColumnModel columnModel,
                                          LinkedNodeList projects)
            {
            super(sandbox, columnModel);
            this.sorter = sorter;
            this.projects = projects;
            }

        /**
         * Both iterators walk the shared list in its current sorted order.
         */
        public ExtIterator getRowIterator() { return projects.extIterator(); }
        public ExtIterator getBackingIterator() { return projects.extIterator(); }

        public boolean isCellEditable(int row, int column) { return false; }

        /**
         * Static accessor used by the grid's header renderer to reach the sorter.
         */
        public static ProjectSorter getSorter( AddProjAccessGridDataModel projectsGridDataModel)
            {
            return projectsGridDataModel.sorter;
            }

        public void onSortChanged()
            {
            // Re-sorts through the plugin, whose applySort also invalidates the model and
            // repaints.
            sorter.applySort();
            }

        /**
         * Clicking the current sort column flips the direction; clicking any other column makes
         * its field the sort field in ascending order. Fields are compared by identity. Example:
         * sorted by name ascending, clicking name gives descending, and clicking id then gives id
         * ascending.
         */
        public void onColumnClicked(int column)
            {
            Field field = getColumnModel().getField(column);
            if (field == sorter.getSortField())
                {
                sorter.setAscending(!sorter.isAscending());
                }
            else
                {
                sorter.setSortField(field);
                sorter.setAscending(true);
                }
            sorter.applySort();
            }

        /**
         * Drops purged projects from the shared list, so the plugin stops showing them too, then
         * invalidates the cached rows.
         */
        public void purge(LinkedNodeList purgeList)
            {
            projects.removeAll(purgeList);
            invalidate();
            }

        public int getNumRows()
            {
            int rows = super.getNumRows();
            return rows - 1;
            }

        public Object getCellValue(int row, int column)
            {
            // The grid also paints the blank row after the projects, which holds no project.
            PurgeProject project = (PurgeProject) getProvider(row, column, false);
            if (project == null)
                return null;
            Field field = getField(row, column, project);

            Object result = null;
            result = project.getFieldValue(field, getSandbox());

            return result;
            }
        }

    private BorderLayout layout = new BorderLayout();
	/**
	 * Doubles as the read-only flag: isReadOnly returns it, setChanged sets it, and while it is
	 * true the add-users command stays disabled.
	 */
	private boolean loading;
	private SetupComponent setupComponent;
	/**
	 * Shared with the data model and sorted in place by applySort; refresh and onRemove clear it
	 * and fill it again.
	 */
	private LinkedNodeList projects = new LinkedNodeList();
    private AddProjAccessGridDataModel dataModel;
    private AddProjAccessGrid grid;
    private Sandbox sandbox;
    /**
     * Placeholder bars until initialize replaces both with the setup component's own bars.
     */
    public ExtJToolBar toolBar = new ExtJToolBar();
    public JMenuBar menuBar = new JMenuBar();
    /**
     * Set by buildMenus after the first initialize, so the grid is built only once.
     */
    public boolean initialized = false;
    /**
     * Read through isPending; updateActions resets it to false.
     */
    private boolean dirty = false;

    /************* Commands **************************/
    public ExtAction addUserAction;
	/*************************************************/

    private ExtActionList actionList;
    private ExtActionListener addUserListener;
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("setup.AddProjAccessPlugin");

    private static final HelpEditInfo helpInfo = new HelpEditInfo(resourceBundle,
           "Add_Project_Access");

    /** getKey
     * @return - String
     */
    public String getKey()
        {
        return key;
        }

    public HelpEditInfo getHelpInfo()
        {
        return helpInfo;
        }

    public String toString()
        {
        return helpInfo.title;
        }

    /**
     * Tear down the plugin: clears the menu bar and tool bar and stops
     * listening for actions.
     */
    public void onCreate()
        {
        Util.clearComponent(menuBar);
        Util.clearComponent(toolBar);
        actionList.stopListening();
        actionList.clearActions();
        }

    /** Constructor for AddProjAccessPlugin
        @param sandbox - Sandbox
        @param setupComponent - SetupComponent
        @param key - String
        */
    public AddProjAccessPlugin(Sandbox sandbox, SetupComponent setupComponent, String key)
        {
        // Delegates first, so the sandbox, the setup component and the actions are in place before
        // the key is stored.
        this (sandbox, setupComponent);
        this.key = key;
        }

    /** Constructor for AddProjAccessPlugin
     * @param sandbox - Sandbox
     * @param setupComponent - SetupComponent
     */
    public AddProjAccessPlugin(Sandbox sandbox, SetupComponent setupComponent)
        {
        setName("panelAddProjAccessPlug");
        toolBar.setName("toolbarAddProjAccessPlug");

        this.sandbox = sandbox;
        this.setupComponent = setupComponent;

        // The actions must exist before addNotify, which attaches the command listener to
        // addUserAction.
        createActions();
        }

    public boolean isEditable()
        {
        return true;
        }

    /**
     * Marks the panel as loading, which keeps the add-users command disabled, and shows the
     * read-only message before anything loads. Projects are loaded before the data model exists,
     * so the sort inside loadProjects skips its invalidate and repaint. A load failure is
     * reported, and the panel is still built with whatever was read.
     */
    private void initialize()
        {        
        setChanged(true);
        exitEditMode();
        
        try
            {
            loadProjects();
            }
        catch (Throwable e)
            {
            ErrorProcessing.reportWithContext(e, "Some projects may have failed to load.");
            }

        // From here on the fields point at the setup component's shared bars, which buildMenus
        // fills and onCreate clears.
        menuBar = setupComponent.getMenuBar();
        toolBar = setupComponent.getToolBar();

        setLayout(layout);
        setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

        // The model and the grid both take the column model from the user's options, so sorting
        // and column edits act on that stored model.
        dataModel = new AddProjAccessGridDataModel(this, sandbox, getColumnModel(), projects);

        grid = new AddProjAccessGrid(sandbox, dataModel, null,  getColumnModel(), true, true);
        grid.setSelectionMode(1, true, true);
        
        this.add(grid, BorderLayout.CENTER);
        }

    // event listeners

    public ExtActionList getActionList()
        {
        return actionList;
        }

    public void setActionList(ExtActionList actionList)
        {
        this.actionList = actionList;
        }

    /**
     * Replaces any earlier action list; addUserAction is the only action registered in it.
     */
    public void createActions()
        {
        setActionList(new ExtActionList());

        // create menu actions
        addUserAction = actionList.addAction(new AddUserAction());
        }

    /**
     * Called when the component is added to a visible container.  Will bind event
       listeners to the actions.
     */
    public void addNotify()
        {
        // call super method
        super.addNotify();

        // create the command listener
        addUserListener = new AddUserCommand();
        // and add command listener.
        addUserAction.addListener(addUserListener);
        }


    /**
     * Called when the component is removed from a visible container.  After this
     * method is called, callbacks for actions will no longer happen.
     */
    public void removeNotify()
        {
        // The listener removed is the one addNotify created most recently, so each add/remove pair
        // leaves no extra listener on the action.
        super.removeNotify();
        // remove command listener
        addUserAction.removeListener(addUserListener);
        }

    /**
     * Streams every project row whose internal id differs from the fixed excluded value. Each one
     * gets the sandbox's user data and is appended to the end of the shared list, then the list is
     * sorted. Nothing is cleared here, so callers clear the list first. On failure the connection
     * is closed with its own errors swallowed and the original error is rethrown, leaving the
     * projects read so far in the list.
     */
    private void loadProjects() throws Throwable
        {
        ServletConnection scn = null;
        try
            {
            // build the query
            String query = "WHERE " + ProjectTableDef.internalIdCol.
                getFullName(Client.getDatabase().getMetaData()) + " != " +
                -99L;

            // Passes the sandbox's exposed field list to the select instead of null.
            scn =
                PersistentObject.beginRemoteSelect (Client.getSessionData(), Client.getDBReqHeader(),
                                                    "com.selsaza.psnext.framework.PurgeProject",
                                                    query, false,
                                                    FieldSandboxUtilities.getExposedFields(sandbox,
                1));

            while (true)
                {
                // Get the next available project
                PurgeProject proj = (PurgeProject) PersistentObject.getNextRemoteRecord (scn);

                // If there are no more available projects, exit the loop.
                if (proj == null)
                    {
                    break;
                    }

                proj.applyUserData(sandbox);
                this.projects.addLast2(proj);
                }

            PersistentObject.endRemoteSelect(scn);
            // Reset so that, if applySort throws, the catch block does not end the select a second
            // time.
            scn = null;
            applySort();
            }
        catch (Throwable t)
            {
            if (scn != null)
                {
                try
                    {
                    PersistentObject.endRemoteSelect(scn);
                    }
                catch (Throwable ignored)
                    {
                    }
                }
            throw t;
            }
        }

    /**
     * The sort field is stored as the column model's field, so it travels with the column layout
     * kept in the user's options.
     */
    public void setSortField(Field field)
        {
        getColumnModel().setField(field);
        }

    public Field getSortField()
        {
        return getColumnModel().getField();
        }

    /**
     * The direction is kept in the column model's enabled flag, where true means ascending.
     */
    public void setAscending(boolean ascending)
        {
        getColumnModel().setEnabled(ascending);
        }

    public boolean isAscending() { return getColumnModel().isEnabled(); }

    /**
     * Sorts the shared list in place by the current sort field, reading each project's value
     * through the sandbox. With no sort field every pair compares equal, and because
     * Collections.sort is stable the order stays as it was. Nulls come first when ascending and
     * last when descending: with d1 null and d2 set, ascending gives -1 * 1 = -1 and descending
     * gives -1 * -1 = 1.
     */
    public void applySort()
        {
        Comparator comp =
            new Comparator()
                {
                // Reports no comparator as equal, itself included; Collections.sort does not call
                // this method.
                public boolean equals(Object otherComparator)
                    {
                    return false;
                    }

                public int compare(Object object1, Object object2)
                    {
                    if (getSortField() == null)
                        return 0;

                    FieldData d1 = (FieldData)((PurgeProject)object1).getFieldValue(getSortField(), getSandbox(AddProjAccessPlugin.this));
                    FieldData d2 = (FieldData)((PurgeProject)object2).getFieldValue(getSortField(), getSandbox(AddProjAccessPlugin.this));

                    if (d1 == null)
                        {
                        if (d2 == null)
                            return 0;

                        return -1 * (isAscending() ? 1 : -1);
                        }
                    else
                    if (d2 == null)
                        return 1 * (isAscending() ? 1 : -1);

                    // Two non-null values are compared with compareValues, and the result is
                    // multiplied by the direction sign.
                    return
                        d1.compareValues(getSandbox(AddProjAccessPlugin.this), d2) * (isAscending() ? 1 : -1);
                    }
                };

        Collections.sort(projects, comp);

        // dataModel is null during initialize's first load, so only later sorts refresh the grid.
        if (null != dataModel)
            {
            dataModel.invalidate();
            repaint();
            }
        }

    /**
     * Checks the chosen projects again, asks for users, and then grants them access through a
     * worker thread manager. Every problem found on the re-check goes into one message: a project
     * not locked by the current user, a newer version on the server, a project no longer found, or
     * an exception from the select. That message is shown, and the call ends after releasing
     * locks. An empty input list returns before any of this.
     */
    private void grantAccess(LinkedNodeList projectObjects)
        {
        if (projectObjects.isEmpty())
            return;

        // copy these objects for later use
        LinkedNodeList cloneList = (LinkedNodeList) projectObjects.clone();

        String query = "WHERE ";

        // verify locks again to be sure these records aren't locked elsewhere
        // build the query (by id)
        ExtIterator it = projectObjects.extIterator();

        // Writes the first id/version pair without OR, and the while loop adds the rest with OR.
        // Example with projects (id 10, status 0) and (id 12, status 1): WHERE (id = 10 AND
        // version = 0) OR (id = 12 AND version = 1), using full column names from the metadata and
        // matching the version column against getStatus().
        for (it.reset(); it.hasNext(); )
            {
            PurgeProject project = (PurgeProject) it.next();
            DBMetaData metadata = Client.getDatabase().getMetaData();
            query +=
                "(" + ProjectTableDef.internalIdCol.getFullName(metadata) + " = " + project.getInternalId() + " AND ";
            query += ProjectTableDef.versionCol.getFullName(metadata) + " = " + project.getStatus() + ") ";
            break;
            }
        while (it.hasNext())
            {
            PurgeProject project = (PurgeProject) it.next();
            DBMetaData metadata = Client.getDatabase().getMetaData();
            query +=
                "OR (" + ProjectTableDef.internalIdCol.getFullName(metadata) + " = " + project.getInternalId() + " AND ";
            query += ProjectTableDef.versionCol.getFullName(metadata) + " = " + project.getStatus() + ") ";
            }
        // select these records
        String errorMessage = "";
        ServletConnection scn = null;
        try
            {
            scn =
                    PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
                                                       "com.selsaza.psnext.framework.PurgeProject",
                                                       query, true, null);

            while (true)
                {
                // Get the next available project
                PurgeProject proj = (PurgeProject) PersistentObject.getNextRemoteRecord(scn);

                // If there are no more available projects, report the ones not found and exit the loop.
                if (proj == null)
                    {
                    PersistentObject.endRemoteSelect(scn);
                    scn = null;
                    // Reached only at the end of the results, when cloneList holds just the
                    // unmatched projects; each of them adds a not-found line.
                    for (it = cloneList.extIterator(), it.reset(); it.hasNext(); )
                        {
                        PurgeProject missing = (PurgeProject) it.next();
                        errorMessage += MessageFormat.format(resourceBundle.getString(
                                "Project_0_ID_1_version2"), new Object[]
                                                           {
                                                           missing.getName(),
                                                           missing.getCode(),
                                                           Project.versionName(
                                missing.getStatus())});
                        }
                    break;
                    }

                // Each returned record that is not locked by the current user adds a line naming
                // the lock holder.
                if (!proj.isLockedByCurrentUser())
                    {
                    errorMessage += MessageFormat.format(resourceBundle.getString(
                            "Project_0_ID_1_version"), new Object[]
                                                       {
                                                       proj.getName(),
                                                       proj.getCode(),
                                                       Project.versionName(
                            proj.getStatus()),
                                                       proj.getLockHoldingUserName()});
                    }

                for (it = cloneList.extIterator(), it.reset(); it.hasNext(); )
                    {
                    PurgeProject projToClone = (PurgeProject) it.next();
                    // Matching is by internal id. The returned lock value is copied onto the local
                    // copy, and if the local internal version is older than the server's, a
                    // stale-version line is added.
                    if (projToClone.getInternalId() == proj.getInternalId())
                        {
                        projToClone.setInternalLock(proj.getInternalLock());
                        if (projToClone.getInternalVersion() < proj.getInternalVersion())
                            {
                            errorMessage +=
                                    MessageFormat.format(resourceBundle.getString(
                                    "Project_0_ID_1_version1"), new Object[]
                                                       {
                                                       proj.getName(),
                                                       proj.getCode(),
                                                       Project.versionName(
                                    proj.getStatus())});
                            }
                        // The remove is followed straight away by break, so the iterator is never
                        // advanced after the list has changed.
                        cloneList.remove(projToClone);
                        break;
                        }
                    }
                }
            }
        catch (Exception e)
            {
            // Only Exceptions are caught here; the message text is appended so the user sees it in
            // the same dialog as any lock problems.
            errorMessage += e.getMessage();
            if (scn != null)
                {
                try
                    {
                    PersistentObject.endRemoteSelect(scn);
                    }
                catch (Throwable ignored)
                    {
                    }
                }
            }

        // Any collected text, even about a single project, cancels the whole grant: no project is
        // granted before the return.
        if (errorMessage.length() > 0)
            {
            ScrollableMsgDlg.showMessage(
                    Client.getFrame(),
                    errorMessage,
                    resourceBundle.getString("PSNext"),
                    JOptionPane.ERROR_MESSAGE);

            releaseLocks();
            return;
            }

        AddAccessDialog dialog = new AddAccessDialog(
            Client.getFrame(), resourceBundle, "Add_User", true, true,
            2, -1);
        dialog.setName("dlgAddUser");
        dialog.setHelpPage("dlgAddUser");
        dialog.show();

        // An empty access list skips the grant, and locks are still released below.
        AccessControlList addedAccess = dialog.getAccessList();
        if (addedAccess.size() > 0)
            {
            LinkedNodeList users = new LinkedNodeList();
            Iterator users_it = addedAccess.iterator();
            while (users_it.hasNext())
                {
                AccessItem item = (AccessItem) users_it.next();
                // Users are passed on as their access ids boxed in Long.
                users.add(new Long(item.getAccessId()));
                }

            // launch the worker thread.
            it = projectObjects.extIterator();
            it.reset();
            LinkedNodeList projectsList = new LinkedNodeList();
            while (it.hasNext())
                {
                PurgeProject project = (PurgeProject) it.next();
                // Each selected project becomes a ProjectOpenSave entry built from a fixed first
                // argument, its internal id and its status.
                projectsList.addLast2(new ProjectOpenSave(
                        2,
                        project.getInternalId(),
                        project.getStatus()));
                }

            // create a worker thread
            WorkerThreadManager activityManager = new WorkerThreadManager(1000, projectsList,
                    users, null)
                {
                // Passes the project entries and user ids, taken from the manager's first and
                // second parameters, to ProjectProcessor.addProjectAccess. It returns Boolean true
                // on success. It returns null if the thread was interrupted or if the call threw,
                // and in the throwing case the error is reported first.
                public Object doWork(WorkerThreadManager manager)
                    {
                    manager.setStatusMessage(resourceBundle.getString("Granting_selected_users_access"));
                    try
                        {
                        LinkedNodeList projectObjects = (LinkedNodeList)getFirstParam();
                        LinkedNodeList users = (LinkedNodeList)getSecondParam();
                            ProjectProcessor.addProjectAccess(Client.getSessionData(),
                                Client.getDatabase(), projectObjects.extIterator(), users.iterator());

                        // if the thread was cancelled, stop now
                        if (Thread.interrupted())
                            return null;
                        return new Boolean(true);
                        }
                    catch (Throwable t)
                        {
                        ErrorProcessing.report(t);
                        return null;
                        }
                    }
                };

            // The result is read straight after this call returns.
            activityManager.executeDefault();

            boolean bDeleted = false;
            // The success notice appears only when the run was not cancelled and returned true; a
            // null result leaves bDeleted false.
            if (!activityManager.isCancelled())
                {
                Boolean b = (Boolean) activityManager.getResult();
                if (null != b)
                    bDeleted = b.booleanValue();
                }

            if (bDeleted)
                MessageDialog.showNotice(this, resourceBundle,
                    "Access_has_been_successfully", "dlgProjPermissionAccessAdded");
            }
        // Runs whether or not any users were chosen, so the current user's locks are released
        // after every grant attempt that gets past the checks.
        releaseLocks();
        }

    public boolean isPending()
        {
        return dirty;
        }

    public void setPending(boolean dirty)
        {
        this.dirty = dirty;
        }

    /**
     * Returns the column model stored in the current user's options. When none is stored, it
     * builds one with name, id and version columns sorted by name ascending and saves it back.
     * Since the sort field and direction live on this model, every caller shares them.
     */
    public SetupGridColumnModel getColumnModel()
        {
		SetupGridColumnModel columnModel =
            Client.getCurrentUser().getUserOptions().getAddProjAccessColumnModel();

        if (null == columnModel)
            {
            LinkedNodeList fieldList = new LinkedNodeList();
            fieldList.add(sandbox.getFields().nameField);
            fieldList.add(sandbox.getFields().idField);
            fieldList.add(sandbox.getFields().versionField);
            columnModel = new SetupGridColumnModel(fieldList.extIterator());

            columnModel.setField(sandbox.getFields().nameField);
            columnModel.setEnabled(true);
            
            Client.getCurrentUser().getUserOptions().setAddProjAccessColumnModel(columnModel);
            }
        return columnModel;
        }


    /**
     * Builds the grid on the first call only. It then installs the shared bars, adds the add-users
     * action to the tool bar and to the fourth menu of the menu bar, and starts listening last,
     * after the controls are installed. It relies on the setup component's menu bar having at
     * least four menus.
     */
    public void buildMenus()
        {
        if (!initialized)
            {
            initialize();
            initialized = true;
			}
		setupComponent.installControls(toolBar, menuBar, false);

        toolBar.addSeparator();

        toolBar.addAction(addUserAction);

		setupComponent.addExtraTools(toolBar);
		
        ExtJMenu menu = (ExtJMenu)menuBar.getComponent(3);
        menu.setEnabled(true);

        menu.addActionItem(addUserAction);
		
        setupComponent.showBars(toolBar, menuBar);
        onEdited(false);
        
        exitEditMode();
        repaint();
        
        getActionList().startListening();
        }

    /**
     * Returns false, which keeps the plugin active, when the setup component is in edit mode and
     * promptSaveChanges returns false. Otherwise it stops action listening and clears the pending
     * flag.
     */
    public boolean updateActions()
        {
        if (setupComponent.isEditMode() && !setupComponent.promptSaveChanges())
            return false;

        getActionList().stopListening();
        dirty = false;
        return true;
        }

    public boolean canDeactivate()
        {
        return updateActions();
        }

    public Component getPanel()
        {
        return this;
        }

    /**
     * Clears the read-only flag so the command can be enabled again, then reloads the list from
     * scratch. On failure onFinish sets the flag back before the error is rethrown, leaving the
     * command disabled.
     */
    public void onRemove() throws Throwable
        {
        setChanged(false);
        projects.clear();
        
        try
            {
            loadProjects();
            }
        catch (Throwable t)
            {
            onFinish();
            throw t;
            }

        dataModel.invalidate();
        repaint();
        }

    public void onApply() throws Throwable
        {
        }

    /**
     * With at least one project loaded, returns a title formatted from the given object's own
     * name, which must be a PurgeProject; with none loaded, returns the generic title. The loop
     * body returns on its first pass, so the list only decides which branch is taken.
     */
    public String getTitleFor(PersistentObject object)
        {
        if ((projects != null) && !projects.isEmpty())
            {
            ExtIterator i = projects.extIterator();
            
            for (i.reset(); i.hasNext();)
                {
                // use a format to brand the title
                PurgeProject id = (PurgeProject)object;
                return MessageFormat.format(resourceBundle.getString("Project_0_"), new Object[] {id.getName()});
                }
            return getTitle();
            }
        
        return getTitle();
        }
        
    public String getTitle()
        {
        return resourceBundle.getString("Project");
        }
        
    /**
     * Shows the read-only message and lets the setup component allow editing, since isEditable
     * returns true.
     */
    public void exitEditMode()
        {
        toolBar.invalidate();
        SetupComponent.showReadOnlyMessage(toString());
        setupComponent.setAllowEdit(isEditable());
        }

    public void enterEditMode()
        {
        toolBar.invalidate();
        SetupComponent.showEditModeMessage(toString());
        }

    public void onEdited(boolean bEdited)
        {
        // nothing to do here
        }

    public boolean hasChanges() { return false; }

    public void onFinish() throws Throwable
        {
        setChanged(true);
        }

    /**
     * Goes over all loaded projects, not only the selected ones. For each one locked by the
     * current user, it sets the lock to zero, sets a fixed DB state and saves it, then reloads the
     * list. With no projects loaded it neither saves nor refreshes.
     */
    private void releaseLocks()
        {
        if ((projects != null) && !projects.isEmpty())
            {
            ExtIterator i = projects.extIterator();
            
            for (i.reset(); i.hasNext();)
                {
                PurgeObject id = (PurgeObject)i.next();
                if (id.isLockedByCurrentUser())
                    {
                    id.setInternalLock(0L);
                    POSaver po = new POSaver(id);
                    id.setDBstate(3);
                    po.save();
                    }
                }
            // refresh the dataModel
            refresh();
            }
        }

    public void onDiscard() throws Throwable
        {
        }

    public boolean isReadOnly()
        {
        return loading;
        }

    public void setChanged(boolean changed)
        {
        loading = changed;
        }

    /**
     * Reloads from scratch; clearing first matters because loadProjects only appends. Errors are
     * reported rather than thrown, and the grid is refreshed with whatever loaded. It uses
     * dataModel, so it needs initialize to have run.
     */
    public void refresh()
        {
        projects.clear();
        try
            {
            loadProjects();
            }
        catch (Throwable e)
            {
            ErrorProcessing.reportWithContext(e, "Some projects may have failed to load.");
            }
        dataModel.invalidate();
        repaint();
        }

    /**
     * Static accessors let code outside the instance, such as the comparator here, reach private
     * state.
     */
    public static Sandbox getSandbox(AddProjAccessPlugin plugin)
        {
        return plugin.sandbox;
        }

    public static SetupComponent getSetupComponent(AddProjAccessPlugin plugin)
        {
        return plugin.setupComponent;
        }

    public static AddProjAccessGrid getGrid(AddProjAccessPlugin plugin)
        {
        return plugin.grid;
        }

    public static AddProjAccessGridDataModel getDataModel(AddProjAccessPlugin plugin)
        {
        return plugin.dataModel;
        }

    /**
     * Static entry to the private grantAccess, used by the add-users command.
     */
    public static void grantAccessTo(AddProjAccessPlugin plugin, LinkedNodeList projectObjects)
        {
        plugin.grantAccess(projectObjects);
        }

    /**
     * Listener bound in addNotify; turns the grid selection into a project list for grantAccess.
     */
    class AddUserCommand extends ExtActionListenerAdapter
        {
        public AddUserCommand()
            {
            super();
            }

        public void actionPerformed(ActionEvent ev)
            {
            LinkedNodeList array = new LinkedNodeList();
            // Null providers and any provider that is not a PurgeProject are skipped, so a
            // selection with no projects makes grantAccess return at once.
            ExtIterator objects =
                dataModel.getProviders(grid.getSelectedRows(true), true);

            for (objects.reset(); objects.hasNext();)
                {
                FieldDataProvider object = (FieldDataProvider)objects.next();
                if (null == object || !(object instanceof PurgeProject))
                    {
                    continue;
                    }

                array.addLast2(object);
                }

            grantAccessTo(AddProjAccessPlugin.this, array);
            }

        /**
         * Enabled only while the loading flag is clear and the grid has a selection.
         */
        public void applyEnabled(ExtAction command)
            {
            // enable command if not readonly and the grid has a selection
            command.setEnabled((!isReadOnly() && grid.hasSelection()));
            }

        public Component getComponent3()
            {
            return grid;
            }

        public Container getContainer()
            {
            return AddProjAccessPlugin.this;
            }
        }
		

    /**
     * Menu and tool-bar action whose text and icon come from the plugin's resource bundle; the
     * setup component is passed through to ExtAction.
     */
    class AddUserAction extends ExtAction
        {
        public AddUserAction()
            {
            super(resourceBundle, "Add_Users", "Select_users_to_be_given_project",
                ImageUtil.loadMenuIcon("aclusers.png"), getSetupComponent(AddProjAccessPlugin.this));
            setResourceKey("AddUsers");
            setPrimaryText("tbactionSystemAddUsers");
            }
        }

    }
