/*
 * Shows the stored scheduled job definitions in a grid and lets the user insert, copy, delete,
 * edit and run them, then writes the changes back to the database. The nested ServletJobTableModel
 * holds the rows. Its reload selects the jobs from the database, drops view jobs when view
 * definitions are off, and sorts the rest. Cell commits arrive through setCellValue, which marks
 * the job updated and records it in the static modifiedJobs map that all instances share.
 * deleteJobs removes rows at once but queues the saved jobs in deletedJobs. saveJobs then writes
 * those deletions, then every row not in state 1, then a JobDefGeneration record carrying a lock,
 * and asks the servers to rescan. The constructor must run first, then buildMenus, which creates
 * the model; most commands dereference tableModel and cannot run before it exists.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.domainconfig.ConfigureServerProcessor;
import com.selsaza.psnext.framework.CalendarDialog;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.help.HelpEditInfo;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResultsDlg;
import com.selsaza.psnext.spreadsheet.Grid;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.GridColHeaderInfo;
import com.selsaza.psnext.spreadsheet.GridDataModel;
import com.selsaza.psnext.spreadsheet.GridSelectionEvent;
import com.selsaza.psnext.spreadsheet.GridSelectionListener;
import com.selsaza.psnext.spreadsheet.PopupMenuGrid;
import com.selsaza.psnext.spreadsheet.SolutionGridCellLabelRenderer;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtActionListenerAdapter;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJMenu;
import com.selsaza.psnext.util.ExtJPopupMenu;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.HelpInfo;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ParseData;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * Provides a display for manually scheduling jobs.
 */
public class ServletJobSetup extends JPanel implements SetupPlugin, GridSelectionListener
{
    /**
     * Public and static, so the nested model and the outer panel both read it for column headers,
     * label texts, dialog messages and cell strings; every key used below must exist in this
     * bundle.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("setup.ServletJobSetup");

    private static final HelpEditInfo helpEditInfo = new HelpEditInfo(resourceBundle, "Scheduled_Jobs");
    /**
     * Same text that toString returns, which setButtonsEnabled passes to the read-only and
     * edit-mode status messages.
     */
    public static final String helpKey = helpEditInfo.text;

    /**
     * Jobs not yet saved have negative ids; the ids given to new jobs start here.
     */
    public static final long FAKE_DATABASE_ID_FOR_NEW_JOBS = -1L;

    /**
     * The array position is the column index that every switch in this class uses: getEditorFor,
     * getRendererFor, isCellEditable, getCellValue, setCellValue and the description renderer in
     * buildUI. Reordering or inserting entries therefore means changing all of those switches, and
     * getNumColumns takes the array length as the column count.
     */
    private static final GridColHeaderInfo[] columnHeaders =
    {
        new GridColHeaderInfo (resourceBundle, "Schedule"),		// Checkbox for enabling/disabling
        new GridColHeaderInfo (resourceBundle, "Trigger"),		// Checkbox for enabling/disabling triggers
        new GridColHeaderInfo (resourceBundle, "Job_Type"),
        new GridColHeaderInfo (resourceBundle, "Description"),
        new GridColHeaderInfo (resourceBundle, "Next_Execute"),
        new GridColHeaderInfo (resourceBundle, "Reschedule_Interval"),
        new GridColHeaderInfo (resourceBundle, "Num_Intervals"),
        new GridColHeaderInfo (resourceBundle, "Parameters"),
        new GridColHeaderInfo (resourceBundle, "History")
    };

    // Object attributes ...
    private ExtJToolBar toolBar;
    private JMenuBar menuBar;
    private SetupComponent setupComponent = null;
    private ExtJButton newButton = new ExtJButton();
    private ExtJButton deleteButton= new ExtJButton();
    private ExtJButton copyButton= new ExtJButton();
    private ExtJButton refreshButton = new ExtJButton();
    private ExtJButton runButton = new ExtJButton();
    private ExtJLabel titleLabel = new ExtJLabel(resourceBundle, "Scheduled_Jobs_");
    private ExtJLabel disabledLabel = new ExtJLabel();
    private PopupMenuGrid jobGrid;
    /**
     * Stays null until buildMenus creates it; setChanged, isReadOnly, hasChanges, both refresh
     * methods and the job commands all dereference it, so none of them may run before buildMenus.
     */
    private ServletJobTableModel tableModel = null;
    /**
     * Holds jobs already taken out of the grid but still in the database, each set to state 4;
     * saveJobs calls save() on each and then empties the list, and onFinish unlocks whatever is
     * still queued.
     */
    private LinkedNodeList deletedJobs = new LinkedNodeList();
    private ExtActionList actionList;
    private ExtAction newAction;
    private ExtAction deleteAction;
    private ExtAction copyAction;
    private ExtActionListener newCommand;
    private ExtActionListener deleteCommand;
    private ExtActionListener copyCommand;
    public ExtGridBagLayout gridBagLayout = new ExtGridBagLayout ();
    /**
     * Written by setPending and cleared by updateActions; runSelectedJob reads it to decide
     * whether the generation record keeps the current user's lock or is unlocked.
     */
    private boolean editing = false;
    /**
     * Pending-edit flag written only by onEdited; hasChanges ORs it with the model's dataChanged,
     * because cell edits set only dataChanged.
     */
    private boolean hasPendingChanges = false;
    public Sandbox sandbox;
    private String setupName = null;

    /**
     * Static, so every instance of this screen shares one map. Keys are the jobs touched since the
     * last clear: setCellValue stores FALSE for an edited job and deleteJobs stores TRUE for a
     * deleted one. saveJobs passes the map to sandbox.notifyModified before onEdited(false) clears
     * it, so that order must be kept or listeners receive an empty map.
     */
    static private HashMap<SerializableReferenceProvider,Boolean> modifiedJobs = new HashMap<SerializableReferenceProvider,Boolean>() ;

    public ServletJobSetup (Sandbox sb, SetupComponent sc, String key)
    {
        setName("panelScheduledJobs");
        // setupComponent must be assigned before buildUI runs, because buildUI takes the tool bar
        // and menu bar from it.
        this.setupComponent = sc ;
        this.sandbox = sb ;
        try
        {
            // A failure here is reported rather than thrown, so the constructor still returns a
            // panel that may be only partly built.
            buildUI ();
        }
        catch (Exception e)
        {
            ErrorProcessing.reportWithContext (e, "Problems creating the Scheduled Job Setup display");
        }
        // Assigned after the UI is built; getKey is the only reader.
        this.setupName = key ;
    }
    
    @Override
    public void onSelectionChanged (GridSelectionEvent evt)
    {
        // Run Now is enabled only for a selection of exactly one row, matching runSelectedJob,
        // which does nothing for any other selection size.
        int[] rows = jobGrid.getSelectedRows(true) ;
        runButton.getAction().setEnabled(rows.length == 1) ;
    }

    /**
     * This method gets the unique key associated with this screen's component.
     */
    @Override
    public String getKey () {
        return setupName;
    }

    @Override
    public HelpEditInfo getHelpInfo ()
    {
        return helpEditInfo;
    }

    @Override
    public String toString ()
    {
        return helpEditInfo.text;
    }

    /**
     * build the display UI
     */
    private void buildUI () throws Exception
    {
        // The grid asks the table model first for a column-specific editor or renderer and falls
        // back to its own default whenever the model returns null.
        jobGrid = new PopupMenuGrid (null, null, null)
        {
            @Override
            public GridCellEditor getCellEditor (int row, int col, Object cellValue)
            {
                GridCellEditor editor = ((ServletJobTableModel)getDataModel()).getEditorFor (row, col, cellValue);
                return (editor == null) ? super.getCellEditor (row, col, cellValue) : editor;
            }

            @Override
            public GridCellRenderer getCellRenderer (int row, int col, Object cellValue)
            {
                GridCellRenderer renderer = ((ServletJobTableModel)getDataModel()).getRendererFor (row, col, cellValue);
                // Column 3 always gets a fresh SolutionGridCellLabelRenderer bound to that row's
                // job, replacing whatever the model returned; the job is read through the outer
                // panel's tableModel.
                if (col == 3)	// description
                {
                    SolutionGridCellLabelRenderer r = new SolutionGridCellLabelRenderer (sandbox);
                    r.setBoundValue (ServletJobSetup.getTableModel(ServletJobSetup.this).getJob (row));
                    return r;
                }
                return (renderer == null) ? super.getCellRenderer (row, col, cellValue) : renderer;
            }

        };
        jobGrid.setGridName ("gridScheduledJobs");
        jobGrid.setSelectionMode (2);
        // Selection changes call onSelectionChanged, which enables or disables Run Now.
        jobGrid.addGridSelectionListener ((GridSelectionListener)this);
        // Both bars belong to setupComponent; buildMenus fills them and onCreate empties them.
        toolBar = setupComponent.getToolBar ();
        menuBar = setupComponent.getMenuBar ();
        newCommand = new NewCommand ();
        deleteCommand = new DeleteCommand ();
        copyCommand = new CopyCommand ();
        ExtAction action;

        //  create the new button
        action = new ExtAction(resourceBundle, "Insert_ctrlI", "Insert_a_new_Job", ImageUtil.loadMenuIcon ("insertafter.png"))
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                insertJob (e);
            }
        };
        action.setResourceKey ("InsertSchedJob");
        action.setPrimaryText ("tbactionSystemInsertScheduledJob");
        newButton.installAction (action);

        //	create the delete button
        action = new ExtAction(resourceBundle, "Delete_DEL", "Delete_an_existing_Job", ImageUtil.loadMenuIcon ("delete.png"))
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                deleteJobs (e);
            }
        };
        action.setResourceKey ("DeleteSchedJob");
        action.setPrimaryText ("tbactionSystemDelete");
        deleteButton.installAction (action);

        //	create the copy button
        action = new ExtAction(resourceBundle, "Copy_ctrlC", "Copy_an_Existing_Job", ImageUtil.loadMenuIcon ("copy.png"))
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                copyJobs (e);
            }
        };
        action.setResourceKey ("CopySchedJob");
        action.setPrimaryText ("tbactionSystemCopyScheduledJob");
        copyButton.installAction (action);

        //	create the run button
        action = new ExtAction(resourceBundle, "Run_Now_Button", "Run_Now_Button_Desc", ImageUtil.loadMenuIcon ("login.png"))
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                runNow (e);
            }
        };
        action.setResourceKey ("RunSchedJob");
        action.setPrimaryText ("tbactionRunScheduledJob");
        runButton.installAction (action);
        // Starts disabled; onSelectionChanged enables it once the selection holds exactly one row.
        runButton.setEnabled (false);     // initially disable

        //	create the refresh button
        action = new ExtAction(resourceBundle, "Refresh", null)
        {
            @Override
            public void actionPerformed (ActionEvent e)
            {
                refresh (e);
            }
        };
        action.setKeepFocus (true);             // keep focus when this button clicked
        action.setResourceKey("RefreshDisp");
        action.setPrimaryText(null);
        refreshButton.installAction (action);

        disabledLabel.setName ("ServletJobSetup.disabledLabel");

        // create and layout panel
        this.setLayout (gridBagLayout);
        // Row 0 holds the title, the status label that takes all spare width (weightx 1.0) and the
        // refresh button at the east edge; the grid fills row 1 across all three columns and takes
        // all spare height (weighty 1.0).
        this.add (titleLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        this.add (disabledLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
        this.add (refreshButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
        this.add (jobGrid, new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 6, 6, 6), 0, 0));

        // create the actions and commands to enable/disable them :
        actionList = new ExtActionList ();
        // The menu actions are paired with command listeners whose applyEnabled copies the enabled
        // state of the matching toolbar button, so setButtonsEnabled also governs the menu items.
        newAction = (ExtAction)actionList.addAction (new NewAction ());
        deleteAction = (ExtAction)actionList.addAction (new DeleteAction ());
        copyAction = (ExtAction)actionList.addAction (new CopyAction ());
        newAction.setListener (newCommand);
        deleteAction.setListener (deleteCommand);
        copyAction.setListener (copyCommand);
        
        // Sets the status label once at construction; the model's reload calls it again after
        // refreshing the server information.
        updateDisabledLabel ();
    }

    /**
     * update the disabled label from latest info.
     */
    public void updateDisabledLabel ()
    {
        boolean viewDefsEnabled = Client.getServerSettings().enableViewDefinitions ();
        // Outcome by scheduled-jobs state and view-definition setting: state 0 shows
        // Scheduled_Jobs_Disabled, or Scheduled_Jobs_ViewDefs_Disabled when view definitions are
        // off. State 2 shows Scheduled_Jobs_Mixed or Scheduled_Jobs_ViewDefs_Mixed. Any other
        // state shows View_Defs_Disabled when view definitions are off and stays empty otherwise.
        // The first assignment for state 0 is replaced only when view definitions are off.
        disabledLabel.setText ("");
        if (Client.getScheduledJobsState() == 0) {
            disabledLabel.setBundleText(resourceBundle, "Scheduled_Jobs_Disabled");
        }
        if (Client.getScheduledJobsState() == 0 && viewDefsEnabled == false) {
            disabledLabel.setBundleText(resourceBundle, "Scheduled_Jobs_ViewDefs_Disabled");
        }
        else if (Client.getScheduledJobsState() == 2	&& viewDefsEnabled == false) {
            disabledLabel.setBundleText(resourceBundle, "Scheduled_Jobs_ViewDefs_Mixed");
        }
        else if (Client.getScheduledJobsState() == 2) {
            disabledLabel.setBundleText(resourceBundle, "Scheduled_Jobs_Mixed");
        }
        else if (viewDefsEnabled == false) {
            disabledLabel.setBundleText(resourceBundle, "View_Defs_Disabled");
        }
    }

    /**
     * Implementation for SetupPlugin. Clears the menu and tool bars and stops listening to actions.
     */
    @Override
    public void onCreate () {
        // Empties both bars, then stops the action list and clears its actions; buildMenus later
        // repopulates the bars and restarts listening.
        Util.removeComponents(menuBar);
        Util.removeComponents(toolBar);
        actionList.stopListening();
        actionList.clearActions();
    }

    /**
     * Inserts a new job to the schedule list
     */
    public void insertJob (ActionEvent e)
    {
        // Only opens the type menu below newButton; the job itself is created by the AddJobAction
        // the user picks.
        tableModel.showInsertMenu (newButton);
    }

    /**
     * Reload data from database.
     */
    public void refresh (ActionEvent e)
    {
        // With unsaved changes the user must confirm, because reload replaces the job list from
        // the database and drops in-memory edits; any answer other than 0 cancels. After the
        // reload, onEdited(false) clears the pending flag and the shared modified-job map.
        if (hasChanges())
            if (MessageDialog.showConfirm(resourceBundle.getString("You_have_unsaved_changes_nIf")) != 0)
            {
                return;
            }
        tableModel.reload ();
        jobGrid.refreshCells (-1, -1, -1, -1) ;
        onEdited (false);
    }

    /**
     * Execute the selected Job manually. It will execute as soon as possible
     */
    public void runNow (ActionEvent e)
    {
        // Any state other than 1 means some or all servers cannot run scheduled jobs, as the
        // chosen messages say; the user is warned and must confirm (answer 0) before the job runs
        // anyway.
        if (Client.getScheduledJobsState() != 1) {
            // Some or all application servers are disabled
            String name = Util.getServerInfo().getServerNames();
            // Drops the last character of the joined server-name string before placing it in the
            // message.
            String shortName = name.substring (0, name.length() - 1);
            String message = MessageFormat.format(resourceBundle.getString("Scheduled_Jobs_State_Disabled"), shortName);
            if (Client.getScheduledJobsState() == 2)
                message = MessageFormat.format(resourceBundle.getString("Scheduled_Jobs_State_Mixed"), shortName);
            if (MessageDialog.showAlertConfirm(message, "dlgJobRunOnAnyAppServer") != 0)
                return;   // do not run job if user says so
        }

        // Check if one of the selected jobs is a View job and ViewDefinitions are disabled
        if (Client.getServerSettings().enableViewDefinitions () == false) {
            int[] rows = jobGrid.getSelectedRows(true) ;
            // The view-job check reads rows[0] only when the selection is exactly one row.
            if (rows.length == 1) {
                ServletJobDefinition job = tableModel.getJob (rows[0]);
                // A single selected view job (type 2) is refused while view definitions are off;
                // the alert's answer is ignored and nothing runs.
                if (job.jobType == 2) {
                    MessageDialog.showAlertConfirm(resourceBundle.getString("Scheduled_Jobs_Type_Disabled"), "dlgJobNotRunDataViewsDisabled");
                    return;
                }
            }
        }

        runSelectedJob ();
        // reloadTable is set when some row is not in state 1, and the table is reloaded only when
        // it stays false. A row in any other state holds unsaved work that reload would discard,
        // so in that case the grid keeps its in-memory rows.
        boolean reloadTable = false;
        for (int i = 0; i < tableModel.getNumRows (); i++)
            if (tableModel.getJob (i).getDBstate () != 1)
            {
                reloadTable = true ;
                break ;
            }
        if (!reloadTable)
        {
            tableModel.reload ();
            onEdited (false);
            tableModel.dataChanged = false;
            jobGrid.refreshCells (-1, -1, -1, -1) ;
        }
    }

    /**
     * Deletes the selected jobs
     */
    public void deleteJobs (final ActionEvent e)
    {
        // First pass: if any selected job is referenced in the sandbox, nothing at all is deleted
        // and a message is shown instead.
        int[] rows = jobGrid.getSelectedRows(true) ;
        boolean mustDontDelete = false;
        for (int i = 0 ; i < rows.length ; i++)
        {
                ServletJobDefinition job = tableModel.getJob (rows[i]);
            if ( sandbox.isReferenced ((Object) job) )
            {
                mustDontDelete = true ;
                break ;
            }
        }
        if (!mustDontDelete)    // we first iterate through and remove items from display
        {
            // Rows are removed from the highest index down, so that, with ascending selected
            // indexes, each removal leaves the lower indexes still to be processed pointing at the
            // same jobs.
            for (int i = rows.length-1 ; i >= 0 ; i--)  // do it from back to front
            {
                ServletJobDefinition job = tableModel.getJob (rows[i]);
                // Skip unsaved jobs, except e-mailing jobs
                if (job.internalId < 0 && job.jobType != 3) 
                    continue;
                // The row leaves the grid at once. A job not in state 2 is also set to state 4,
                // queued in deletedJobs for saveJobs and recorded as TRUE in the shared map; a
                // state-2 job is only dropped from the list.
                tableModel.removeJob (rows[i]);
                if (job.getDBstate() != 2) {
                    job.setDBstate (4);
                    deletedJobs.add (job);   // we will delete from db at "save" time
                    modifiedJobs.put (job, Boolean.TRUE) ;
                }
            }
            jobGrid.refreshCells (-1, -1, -1, -1) ;
            // removeJob does not set dataChanged, so the pending flag is raised here.
            onEdited (true);
        }
        else
        {
            MessageDialog.showMessage (SolutionSetup.resources, "Can_t_delete_ref_item", "Ref_by_solution", 0);
        }
    }

    /**
     * Copies the selected jobs in the schedule list
     */
    public void copyJobs (final ActionEvent e)
    {
        // Only saved jobs (internalId 0 or more) are copied, each appended to the end of the list.
        // The edit dialog appears only when a single row is selected, so copying several rows adds
        // them without prompting; if the user cancels that dialog nothing is added, yet
        // onEdited(true) still runs.
        ServletJobDefinition job = null;
        int[] rows = jobGrid.getSelectedRows(true) ;
        for (int i = 0 ; i < rows.length ; i++)
        {
            job = tableModel.getJob (rows[i]);
            // Process only saved jobs
            if (job.internalId >= 0) 
                tableModel.addJob (job, rows.length==1);
        }
        jobGrid.refreshCells (-1, -1, -1, -1) ;
        onEdited (true);
    }

    /**
     * Implementation for SetupPlugin. Builds the table model, the tool bar and the menus.
     */
    @Override
    public void buildMenus ()
    {
        // The model is created on the first call only, after buildUI has added jobGrid to this
        // panel; the model's constructor calls reload, which casts grid.getParent() to
        // ServletJobSetup, so this order is required.
        if (tableModel == null)
        {
            tableModel = new ServletJobTableModel (sandbox, jobGrid);
            jobGrid.setDataModel (tableModel);
            if (tableModel.getNumRows () > 0)
                jobGrid.selectFirstRow ();
        }

        // Create toolbar & menubar (before loading/creating objects)
        setupComponent.installControls (toolBar, menuBar);
        toolBar.addSeparator();
        toolBar.add(newButton);
        toolBar.add(copyButton);
        toolBar.add(deleteButton);
        toolBar.addSeparator();
        toolBar.add(runButton);
        setupComponent.addExtraTools(toolBar);
        // Create menus
        ((ExtJMenu)menuBar.getComponent(0)).insertActionItem (newAction, 0);
        ((ExtJMenu)menuBar.getComponent(1)).setEnabled(true);
        ((ExtJMenu)menuBar.getComponent(1)).addActionItem (copyAction);
        ((ExtJMenu)menuBar.getComponent(1)).addActionItem (deleteAction);
        // Show menus
        setupComponent.showBars (toolBar, menuBar);
        onEdited (false);

        // The screen starts read-only: setChanged(true) sets the model's readOnly flag and
        // exitEditMode disables the edit buttons and sets edit permission. Listening starts last,
        // after the buttons have their initial state.
        setChanged (true);   // table is read only
        exitEditMode();
        repaint();
        actionList.startListening();   // enable command buttons, etc.
    }

    /**
     * Use this method to get the target for any command.
     */
    @Override
    public Component getPanel () { return this; }

    /**
     * if true, will make table readonly
     */
    @Override
    public void setChanged (boolean changed) { tableModel.readOnly = changed; }

    /**
     * return read only flag
     */
    @Override
    public boolean isReadOnly () { return tableModel.readOnly; }

    /**
     * Returns true if there are unsaved changes.
     */
    @Override
    public boolean hasChanges () { return hasPendingChanges || tableModel.dataChanged; }

    /**
     * Records whether there are pending edits; clears the modified jobs when there are none.
     */
    @Override
    public void onEdited (boolean edited)
    {
        // Clearing also empties the static modifiedJobs map, which is shared by every instance of
        // this screen.
        hasPendingChanges = edited;
        if (! hasPendingChanges)
            modifiedJobs.clear();
    }

    /**
     * Invoked when the user enters edit mode
     */
    @Override
    public void enterEditMode ()
    {
        // Enable buttons on screen, now that we're editing
        setButtonsEnabled (true);
    }

    /**
     * Checks whether the user may edit this screen.
     */
    public boolean hasPermission ()
    {
        // Edit permission comes only from license right 13 as reported by Client.getRights.
        return  Client.getRights().hasLicenseRight(13);
    }

    /**
     * Exits edit mode. Must reset screen to readonly state.
     */
    @Override
    public void exitEditMode ()
    {
        // Disable buttons
        setButtonsEnabled (false);
        // Buttons are disabled first, and then the setup component learns whether this user may
        // enter edit mode again.
        setupComponent.setAllowEdit (hasPermission());
    }

    /**
     * Set buttons's enability.
     */
    public void setButtonsEnabled (boolean flag)
    {
        // The menu actions follow these buttons through their applyEnabled methods; runButton is
        // not touched here and follows the selection instead.
        newButton.setEnabled (flag);
        deleteButton.setEnabled (flag);
        copyButton.setEnabled (flag);
        if ( !flag )
            SetupComponent.showReadOnlyMessage (toString());
        else
            SetupComponent.showEditModeMessage (toString());
    }

    @Override
    public void addNotify ()
    {
        super.addNotify();
    }

    @Override
    public void removeNotify ()
    {
        super.removeNotify();
    }

    /**
     * Reload data from database.
     */
    @Override
    public void refresh ()
    {
        // Unlike refresh(ActionEvent), this reloads without asking and without clearing the
        // pending-edit flag or the modified-job map.
        tableModel.reload();
        jobGrid.refreshCells (-1, -1, -1, -1);
    }

    /**
     * Implementation for SetupPlugin. Called when the screen is being removed.
     */
    @Override
    public void onRemove () throws Throwable
    {
        // Fetches the generation record with argument true and then reloads the list from the
        // database.
        ServletJobDefinition.JobDefGeneration.remoteGet (true);
        tableModel.reload();    // refresh list
    }

    /**
     * Saves jobs and update timestamp tag.
     */
    @Override
    public void onApply () throws Throwable
    {
        // With writeStampValue true, a generation record saved by saveJobs is written with lock 0.
        saveJobs (true, true);
        onEdited (false);      // disables Apply & disc.
        tableModel.dataChanged = false;
    }

    /**
     * Implementation for SetupPlugin. Saves the jobs but keeps the edit lock.
     */
    @Override
    public void onDiscard ()
    {
        // writeStampValue false means any generation record saved here keeps the current user's id
        // as its lock.
        saveJobs (false, true);
    }

    /**
     * Save edited jobs into db
     */
    public void saveJobs (boolean writeStampValue, boolean restartServerInstances)
    {
        // Deletions are written first, then every remaining row not in state 1 (new, edited or
        // queued to run). doSave becomes true when any save() returns true, and someActive when
        // any of those rows is active, whether or not its own save succeeded.
        boolean doSave = false;
        boolean someActive = false;
        boolean hasViewDefJobs = false;

        // First delete any jobs as requested
        for (Iterator iter = deletedJobs.iterator(); iter.hasNext();)
        {
            ServletJobDefinition job = (ServletJobDefinition)iter.next ();
            if (job.save())
                doSave = true;      // job was actually deleted now
        }
        // The queue is emptied whether or not each deletion's save() returned true.
        deletedJobs.clear();    // get rid of all 'deleted' jobs

        // Save edited jobs
        for (int i = 0; i < tableModel.getNumRows (); i++)
        {
            ServletJobDefinition job = tableModel.getJob (i);
            // remember whether there are view jobs
            if (job.jobType == 2)
                hasViewDefJobs = true;

            if (job.getDBstate() != 1) // new or edited or to be executed
            {
                // Each changed row is saved with internal version -99; on success it goes back to
                // state 1, so a later save skips it.
                job.setInternalVersion (-99);
                if (job.save()) {
                    doSave = true;      // job was actually saved
                    job.setDBstate (1);
                }
                if (job.active)
                    someActive = true;
            }
        }

        // When anything was written, a new generation record is saved: lock 0 when writeStampValue
        // is true, otherwise the current user's id. Servers are then told to rescan (0, which the
        // call's comment says covers all instances), and the thread pauses 500 ms, ignoring
        // anything thrown during the pause.
        if (doSave)           // If anything was saved:
        {
            PersistentObject gen = new ServletJobDefinition.JobDefGeneration();
            gen.setInternalVersion (-99);
            if (writeStampValue)
                gen.setInternalLock (0);   // no edition in progress (unlock)
            else
                gen.setInternalLock (Client.getCurrentUser().getInternalId());   // stays locked
            new POSaver(gen).save ();
            if (restartServerInstances)
            {
                ServletJobDefinition.rescanServletJobs (0);  // rescan all server instances for new info
                try {Thread.sleep (500L); } catch (Throwable t) {}
            }
        }
        // refresh stamp info
        tableModel.reload();
        jobGrid.refreshCells (-1, -1, -1, -1);
        // Warnings appear only when an active job was among the changed rows and something was
        // saved: state 0 says the jobs will not run, state 2 says they may not, and otherwise a
        // view job with view definitions off gets its own warning.
        if (someActive && doSave)
        {
            if (Client.getScheduledJobsState() == 0)	// If server(s) are disabled
                MessageDialog.showMessage (resourceBundle.getString("Jobs_will_not_run"),
                                           2) ;
            else if (Client.getScheduledJobsState() == 2)	// mixed state
                MessageDialog.showMessage (resourceBundle.getString("Jobs_may_not_run"),
                                           2) ;
            else if (hasViewDefJobs && Client.getServerSettings().enableViewDefinitions () == false)	// View Definitions are disabled
                MessageDialog.showMessage (resourceBundle.getString("ViewDef_Jobs_will_not_run"),
                                           2) ;
        }
        // Listeners get the map here, before onEdited(false) clears it.
        sandbox.notifyModified (ServletJobDefinition.class, modifiedJobs);
        onEdited (false);      // update apply, edit & cancel buttons
        tableModel.dataChanged = false ; // in case tableModel thought changes were pending
    }

    /**
     * Runs the selected job as soon as possible.
     */
    public void runSelectedJob ()
    {
        int[] rows = jobGrid.getSelectedRows(true) ;
        if (rows.length != 1)
            return;

        // Reached only with exactly one row selected; an inactive job is switched to a single-run
        // mode first.
        ServletJobDefinition	job = tableModel.getJob (rows[0]);

        if (!job.active)	// not active => make it for one execution
            job.setActiveForOneRun ();

        // A repeating job's nextExecute is stepped back by numIntervals units of its calendar
        // field until it is no later than now. Example: due tomorrow 09:00, 6-hour steps, now
        // today 10:00: 03:00 tomorrow, 21:00, 15:00, then 09:00 today, which is not after 10:00,
        // so the loop stops. The job is then due at once and stays on the same 6-hour spacing.
        // numIntervals above 0 keeps every step negative, which is what ends the loop.
        if (job.numIntervals > 0 && job.getInterval()>0)
        {
            // This is a repeated job with some interval between each run...
            GregorianCalendar cal = new GregorianCalendar ();
            cal.setTimeInMillis (job.nextExecute.getTime());
            while (cal.getTime().getTime() > System.currentTimeMillis())
            {
                cal.add (job.getIntervalForCalendar(), -job.numIntervals);
                // move computed execution time back until it is "less" than current time.
            }
            job.nextExecute = cal.getTime();
        }
        else if (job.nextExecute.getTime() > System.currentTimeMillis() )
        {
            job.nextExecute = new Date();    // execute job "now"
        }

        // New jobs keep their state
        if (job.getDBstate() != 2)
            job.setDBstate (3);

        // Saved with version -99. On success the job goes to state 1, a generation record is saved
        // (lock kept while editing, else 0), and only this job's id is rescanned. If save()
        // returns false nothing else happens and the job keeps state 3.
        job.setInternalVersion (-99);
        if (job.save())
        {
            job.setDBstate (1);    // just saved

            PersistentObject gen = new ServletJobDefinition.JobDefGeneration ();
            gen.setInternalVersion (-99);
            if (editing)
                gen.setInternalLock (Client.getCurrentUser().getInternalId());   // keep lock
            else
                gen.setInternalLock (0);   // no edition in progress (unlock)
            new POSaver(gen).save ();
            ServletJobDefinition.rescanServletJobs (job.internalId);     // rescan servers to see new info
        }
    }

    /**
     * Unlocks any edition of job.
     */
    @Override
    public void onFinish () throws Throwable
    {
        // Releases locks on jobs still queued for deletion and on rows still in state 3, such as
        // one whose run-now save returned false. It then writes a generation record with version
        // -100 and lock 0 before reloading.
        for (Iterator iterator = deletedJobs.iterator(); iterator.hasNext();)
        {
            ((ServletJobDefinition) iterator.next ()).unlock();
        }
        for(int i = 0; i < tableModel.getNumRows (); i++)
            if (tableModel.getJob (i).getDBstate() == 3)
                tableModel.getJob (i).unlock ();
        PersistentObject generation = new ServletJobDefinition.JobDefGeneration();
        generation.setInternalVersion (-100);
        generation.setInternalLock (0);
        new POSaver(generation).save ();
        tableModel.reload ();
        jobGrid.refreshCells (-1, -1, -1, -1);
    }

    @Override
    public boolean isPending () { return editing; }

    @Override
    public void setPending (boolean flag) {
        // Only records the flag and repaints every cell.
        editing = flag;
        jobGrid.refreshCells (-1, -1, -1, -1);
    }

    /**
     * Updates active actions when edit mode changes
     */
    @Override
    public boolean updateActions ()
    {
        // In edit mode the user is asked to save; a false answer blocks the switch and leaves both
        // the action list and editing as they were. Otherwise listening stops and editing is
        // cleared, and canDeactivate has the same side effects.
        if (setupComponent.isEditMode()) {
            if (!setupComponent.promptSaveChanges())
                return false;
        }
        actionList.stopListening ();
        editing = false;
        return true;
    }

    @Override
    public boolean canDeactivate ()
    {
        return updateActions ();
    }

    /**
     * Every object gets the same screen-wide title.
     */
    @Override
    public String getTitleFor (PersistentObject obj) { return getTitle(); }

    @Override
    public String getTitle () {
        return resourceBundle.getString("Scheduled_Job_data");
    }

    // ==================================
    // == methods for AppServer-related ==
    // ==================================

    /**
     * Updates the information on whether scheduled jobs are enabled on the application servers.
     */
    public static void refreshServerEnabled ()
    {
        // The wait cursor is popped in finally, so a failing server request cannot leave it shown.
        // Any Throwable is reported instead of thrown, so reload carries on with whatever server
        // information was already held.
        try {
            CursorMgr.pushWaitCursor();
            try
            {
                Util.getServerInfo().update(ConfigureServerProcessor.requestServerInfo(Client.getConfiguration()));
            }
            finally
            {
                CursorMgr.popCursor ();
            }
        }
        catch (Throwable t)
        {
            ErrorProcessing.reportWithContext (t, "Exception caught in " +
                "ServletJobSetup:serverGetSchedJobsEnabled");
        }
    }

    // -------------- Following is Action support ------------------


    class NewAction extends ExtAction
    {
        /**
         * Menu-side counterpart of the Insert toolbar action, built from the same resource keys
         * plus setupComponent; behaviour and enabled state come from NewCommand.
         */
        public NewAction () {
            super(resourceBundle, "Insert_ctrlI", "Insert_a_new_Job", null, setupComponent);
        }
    }

    class NewCommand extends ExtActionListenerAdapter
    {
        @Override
        public void applyEnabled (ExtAction action) {
            // Mirrors newButton, so the menu item is enabled exactly when setButtonsEnabled
            // enabled the button.
            action.setEnabled (newButton.isEnabled ());
        }

        @Override
        public void actionPerformed (ActionEvent e)
        {
            insertJob (e);
        }

        @Override
        public Component getFocusComponent ()
        {
            // Focus and container both resolve to this panel for command routing.
            return ServletJobSetup.this;
        }

        @Override
        public Container getContainer ()
        {
            return ServletJobSetup.this;
        }
    }

    class DeleteAction extends ExtAction
    {
        public DeleteAction () {
            // Menu-side counterpart of the Delete toolbar action; DeleteCommand supplies its
            // behaviour.
            super(resourceBundle, "Delete_DEL", "Delete_an_existing_Job", null, setupComponent);
        }
    }

    class DeleteCommand extends ExtActionListenerAdapter
    {
        @Override
        public void applyEnabled (ExtAction action) {
            // Mirrors deleteButton's enabled state.
            action.setEnabled (deleteButton.isEnabled ());
        }

        @Override
        public void actionPerformed (ActionEvent e)
        {
            deleteJobs (e);
        }

        @Override
        public Component getFocusComponent ()
        {
            return ServletJobSetup.this;
        }

        @Override
        public Container getContainer ()
        {
            return ServletJobSetup.this;
        }
    }

    class CopyAction extends ExtAction
    {
        public CopyAction () {
            // Menu-side counterpart of the Copy toolbar action; CopyCommand supplies its
            // behaviour.
            super(resourceBundle, "Copy_ctrlC", "Copy_an_Existing_Job", null, setupComponent);
        }
    }

    class CopyCommand extends ExtActionListenerAdapter
    {
        @Override
        public void applyEnabled (ExtAction action) {
            // Mirrors copyButton's enabled state.
            action.setEnabled (copyButton.isEnabled ());
        }

        @Override
        public void actionPerformed (ActionEvent e)
        {
            copyJobs (e);
        }

        @Override
        public Component getFocusComponent ()
        {
            return ServletJobSetup.this;
        }

        @Override
        public Container getContainer ()
        {
            return ServletJobSetup.this;
        }
    }


    // ---------- Nested classes -------------

    /**
     * Table model for the jobs listed in the setup screen
     */
    public static class ServletJobTableModel implements GridDataModel, ActionListener
    {
        public String[] columnNames = null ;
        /**
         * A row index is a list index. reload refills and sorts the list, AddJobAction and addJob
         * append to it, and removeJob deletes from it.
         */
        public ArrayList<ServletJobDefinition> jobs = new ArrayList<ServletJobDefinition> ();
        /**
         * Set at each reload; the history column compares it with the heartbeat deadline to judge
         * stalled jobs against load time, not the current clock.
         */
        private long	loadTime;	// time at which data was lastly loaded

        /**
         * Starts true, and the outer setChanged writes it. While it is true only columns 7 and 8
         * can be edited, and their dialogs receive the flag.
         */
        public boolean readOnly = true;
        /**
         * Set by cell commits and added jobs, reset by reload; the outer hasChanges and saveJobs
         * read and reset it.
         */
        public boolean dataChanged = false;
        private Sandbox sandbox ;
        private Grid grid ;

        /**
         * nameEditor is the text part of calendarEditor; the calendar button handler reads and
         * replaces its text.
         */
        private GridCellTextEditor nameEditor = new GridCellTextEditor();
        private GridCellWithButtonEditor calendarEditor = new GridCellWithButtonEditor (nameEditor);
        private GridCellComboBoxEditor reportEditor = null;
        private GridCellComboBoxEditor intervalEditor = null;
        /**
         * Shared by the parameters and history button editors and made non-editable in the
         * constructor, so those cells change only through their dialogs.
         */
        private GridCellTextEditor paramsTextEditor = new GridCellTextEditor();
        private GridCellWithButtonEditor paramsEditor = new GridCellWithButtonEditor (paramsTextEditor);
        private GridCellWithButtonEditor resultsEditor = new GridCellWithButtonEditor (paramsTextEditor);
        private ExtSimpleDateFormat dateFormat = new ExtSimpleDateFormat();

        private GridCellWithButtonRenderer buttonRenderer = new GridCellWithButtonRenderer (new GridCellTextRenderer ());
        private GridCellComboBoxRenderer comboRenderer = new GridCellComboBoxRenderer ();

        /**
         * Constructor
         */
        public ServletJobTableModel (Sandbox sandbox, Grid grid)
        {
            this.sandbox = sandbox ;
            this.grid = grid ;

            // The job-type combo offers a single localized entry.
            reportEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(new String[]{ (String)resourceBundle.getString("Report_Generation" ) }));
            // The position in this list is the interval value setCellValue stores; index 0 stands
            // for no interval.
            intervalEditor = new GridCellComboBoxEditor(new DefaultComboBoxModel(ServletJobDefinition.getIntervalTextValues()));

            // the button editors report their clicks to this model
            calendarEditor.getButton().addActionListener (this);

            paramsTextEditor.getTextComponent().setEditable (false);
            paramsEditor.getButton().addActionListener (this);
            resultsEditor.getButton().addActionListener (this);

            // The grid must already be a child of a ServletJobSetup, because reload casts
            // grid.getParent().
            reload ();
        }

        /**
         * Reloads the table content.
         */
        public void reload ()
        {
            // Server information is refreshed before the label update, so the label shows the new
            // state. The list is cleared and dataChanged reset before selecting, so unsaved
            // in-memory edits are dropped.
            refreshServerEnabled (); // updates info about servlet enabled on servers.
            ((ServletJobSetup)grid.getParent()).updateDisabledLabel();
            loadTime = System.currentTimeMillis ();
            jobs.clear ();
            dataChanged = false;
            PersistentObject.selectFromDB(sandbox, jobs, null, ServletJobDefinition.class.getName());
            // Remove View jobs from list if they are not enabled
            for (Iterator<ServletJobDefinition> iterator = jobs.iterator(); iterator.hasNext();) {
                // View jobs (type 2) are removed when view definitions are off, so they are
                // neither shown nor saved by saveJobs; every other job is validated against the
                // sandbox.
                ServletJobDefinition job = iterator.next();
                if (job.jobType == 2 && Client.getServerSettings().enableViewDefinitions() == false)
                    iterator.remove();
                else
                    job.validate(sandbox);
            }
            // Order: unsaved jobs first, by ascending id (-3 before -1), then job type ascending,
            // then name, then lastExecute with never-run jobs first. Example: saved type-0 jobs
            // named B and A sort as A, B, both after every unsaved job.
            Collections.sort (jobs, new Comparator()
            {
                @Override
                public int compare (Object o1, Object o2)
                {
                    ServletJobDefinition//
                        job1 = (ServletJobDefinition)o1, //
                        job2 = (ServletJobDefinition)o2;

                    if (job1 == job2)
                        return 0;
                    // a. order new jobs (negative id)
                    if (job1.internalId < 0)  // new job
                        return job1.internalId < job2.internalId ? -1 : 1;
                    else if (job2.internalId < 0)
                        return 1;
                    // b. group by type ; (same report jobs at the same time)
                    if (job1.jobType < job2.jobType)
                        return -1;
                    else if (job1.jobType > job2.jobType)
                        return 1;
                    // c. compare by name
                    int s = job1.getName ().compareTo (job2.getName ());
                    if (s != 0)
                        return s;
                    // d. compare by last date
                    if (job1.lastExecute == null)
                        if (job2.lastExecute == null) return 0; else return -1;
                    else if (job2.lastExecute == null)
                        return 1;
                    else
                        return job1.lastExecute.compareTo (job2.lastExecute);
                }
            });
        }

        /**
         * Obtains the editor used to modify the cells.
         */
        public GridCellEditor getEditorFor (int row, int col, Object cellValue)
        {
            // Columns 0, 1, 3 and 6 return null and use the grid's default editor; whether a cell
            // may be edited at all is decided separately by isCellEditable.
            switch (col) {
            case 2:
                return reportEditor;
            case 4:
                return calendarEditor;
            case 5:
                return intervalEditor;
            case 7:
                return paramsEditor;
            case 8:
                return resultsEditor;
            default:
                return null;
            }
        }

        /**
         * Obtains a render for cell table.
         */
        public GridCellRenderer getRendererFor (int row, int col, Object cellValue)
        {
            // Date, parameters and history cells draw with a button and the interval cell as a
            // combo; null leaves the grid's default renderer.
            switch (col) {
            case 4:         // This one has a button
            case 7:         // parameters button
            case 8:         // result button
            return buttonRenderer;
            case 5:         // Reschedule interval
            return comboRenderer;
            default:
                return null;
            }
        }

        /**
         * Can the cell be editable
         */
        @Override
        public boolean isCellEditable (int row, int col)
        {
            // Columns 7 and 8 stay editable even when read-only, since their buttons open dialogs
            // that receive readOnly themselves. In edit mode the triggers checkbox needs triggers,
            // the type is fixed, the interval is locked for type-1 jobs, and the count only when
            // an interval is set.
            if (col == 8 //
                || col == 7) //
                return true;
            else if (readOnly)
                return false;
            else
            {
                ServletJobDefinition job = (ServletJobDefinition)jobs.get(row);
                switch (col)
                {
                case 0:    // active
                case 3:    // description
                case 4:    // execution date
                case 7:    // parameters
                case 8:    // results
                    return true;
                case 1:		// triggers enable/disable
                    return job.hasTriggers ();
                case 2:     // type of job
                    return false;
                case 5:     // rescheduling interval
                    return job.jobType != 1 ;
                case 6:     // number of rescheduling intervals (1 minute, 2 hours...)
                    return job.getInterval() != 0; // disable if no interval
                default:
                    return true;
                }
            }
        }

        // ----------- GridDataModel related methods --------------

        /**
         * Obtains the number of columns for the informative display
         */
        @Override
        public int getNumColumns ()
        {
            return columnHeaders.length;
        }

        /**
         * Return the value of specific column given by 'column'.
         */
        @Override
        public Object getColumnHeaderValue (int column)
        {
            // An out-of-range column yields an empty header, and the help lookup below yields
            // null, instead of an exception.
            return column < 0 || column >= getNumColumns() ? "" : ServletJobSetup.getColumnHeaders()[column].text;       // export column names
        }

        /**
         * Obtains help information for the given column, with the given ID
         */
        @Override
        public HelpInfo getColumnHeaderHelpInfo (int column)
        {
            return column < 0 || column >= getNumColumns() ? null : new HelpInfo (ServletJobSetup.getColumnHeaders()[column]);
        }

        /**
         * No row label
         */
        @Override
        public Object getRowHeaderValue (int row)
        {
            return "";
        }

        /**
         * Nothing to clear.
         */
        @Override
        public boolean clear (int row, int col)
        {
            return false;
        }

        /**
         * Check if name is unique in the grid. Used while editing a cell
         */
        public boolean isNameUnique (String name)
        {
            // The comparison ignores case, so Job collides with job; every row is checked,
            // including one whose name is being edited.
            for(int i = 0 ; i < jobs.size () ; i++)
            {
                ServletJobDefinition job = (ServletJobDefinition)jobs.get(i);
                if (job.getName ().equalsIgnoreCase (name))
                    return false;
            }
            return true;
        }

        /**
         * Obtains the job at the given index.
         */
        public ServletJobDefinition getJob (int index)
        {
            return (ServletJobDefinition)jobs.get (index);
        }

        /**
         * Returns true if the job is not active, has no interval and its next execution time is past.
         * In this case, the grid shows "empty" information for next execution.
         */
        public boolean isPendingOneShot (ServletJobDefinition job)
        {
            // Used by the date and interval columns; nextExecute must not be null.
            return job.active == false
                && job.getInterval() == 0
                && job.nextExecute.getTime() < System.currentTimeMillis ();
        }

        /**
         * Provides information for a particular cell in the table
         */
        @Override
        public Object getCellValue (int row, int col)
        {
            // Rows past the end of the list fall through and return null.
            if (row < jobs.size())
            {
                ServletJobDefinition job = (ServletJobDefinition)jobs.get(row);
                switch (col)
                {
                case 0:    // active ?
                    return new Boolean (job.active);
                case 1:		// enable triggers ?
                    // A job without triggers shows an empty string instead of a checkbox value.
                    return job.hasTriggers () ? new Boolean (job.enableTriggers) : ""; // checkbox in the cell
                case 2:     // job type
                    return job.getTypeName ();
                case 3:    // description of job
                    return job.description ;
                // Blank for a past one-shot job. An active, overdue job whose lastStatus is not 0
                // shows the RunAsSoonAsPossible text, but only while read-only; otherwise the
                // formatted nextExecute is shown.
                case 4:
                    // nothing to show for a past one-shot job
                    if (isPendingOneShot (job))
                        return "";
                    else if (job.active && job.lastStatus != 0
                             && job.nextExecute.getTime() < System.currentTimeMillis()
                             && readOnly)
                        return resourceBundle.getString("RunAsSoonAsPossible") ;
                    else
                        return dateFormat.format (job.nextExecute);
                case 5:    // time interval between two re-schedulings
                    // For a past one-shot job the interval cell shows NextTrigger only when
                    // triggers exist and are enabled, and is blank otherwise.
                    if (isPendingOneShot (job))
                        return job.enableTriggers && job.hasTriggers () ? resourceBundle.getString("NextTrigger") : "";
                    else
                        return job.getIntervalText ();
                case 6:    // number of those intervals
                    // Blank when there is no interval, so a count of 0 is not shown.
                    return job.getInterval() == 0 ? "" : new Integer (job.numIntervals);    // don't show "0"
                case 7:    // parameters
                    return job.displayParams ();
                case 8:    // last execute
                    // If it never ran, no 'last execution' time
                    if (job.lastExecute == null || job.lastExecute.getTime() <= 0)
                        return resourceBundle.getString("Never_run");
                    else
                    {
                        String text;
                        if (job.lastStatus == 0)
                        {
                            if (job.owner != null && job.owner.length () > 0)
                            {
                                // Compute if job is stalled (its heartbeat expired before the grid model was loaded).
                                long stallStart = job.lastExecute.getTime() + ((long)job.heartbeat) * 60000;
                                // heartbeat is in minutes (times 60000 ms). Example: started 10:00
                                // with heartbeat 5 gives stallStart 10:05. Loaded at 10:06:30, the
                                // limit is 10:05:20, so the cell shows STALLED; loaded at 10:06:00
                                // the limit is 10:04:50 and the normal date-and-status text is
                                // shown.
                                if (stallStart < (loadTime - (60000/*1 min*/+10000/*10 sec*/)))
                                    text = MessageFormat.format(resourceBundle.getString("STALLED_since_0_Started"),
                                        dateFormat.format (new Date (stallStart)), dateFormat.format(job.lastExecute));
                                else
                                    text = MessageFormat.format("{0} : {1}", dateFormat.format (job.lastExecute), job.getLastStatusText ());
                                // The owner is appended after an @ in both the stalled and the
                                // normal text.
                                text += "@" + job.owner;
                            }
                            else
                                text = resourceBundle.getString("Stopped");
                        }
                        else
                            text = MessageFormat.format("{0} : {1}", dateFormat.format (job.lastExecute), job.getLastStatusText ());
                        return text;
                    }
                }
            }
            return null;
        }

        /**
         * Handles the buttons of the date, parameters and history cells.
         */
        @Override
        public void actionPerformed (ActionEvent e)
        {
            // The editor text may be the RunAsSoonAsPossible label rather than a date; it is then
            // replaced by the selected row's real nextExecute so the calendar dialog receives
            // parseable text. A chosen date is written into the editor and committed, and the edit
            // ends either way.
            if (e.getSource() == calendarEditor.getButton())
            {
                String value = nameEditor.getTextComponent().getText();
                if (value.equals(resourceBundle.getString("RunAsSoonAsPossible")))
                {
                    int row = grid.getSelectedRow () ;
                    ServletJobDefinition job = (ServletJobDefinition)jobs.get (row);
                    value = dateFormat.format (job.nextExecute);
                }
                CalendarDialog cd = CalendarDialog.showFromText (grid, sandbox, sandbox.getDefaultWorkSchedule(), value);
                cd.show();
                String newDate = cd.getFormattedDate();
                if (newDate != null)
                {
                    nameEditor.setText (newDate);
                    grid.commitEdit();
                }
                grid.endEdit();
            }
            else if (e.getSource() == paramsEditor.getButton())
            {
                // The parameter dialog opens with readOnly, so in read-only mode it can only show.
                // Only when it reports a change is the job marked updated and the model flagged,
                // and then just this cell is repainted.
                int row = grid.getSelectedRow();
                int col = grid.getSelectedColumn();
                ServletJobDefinition job = (ServletJobDefinition)jobs.get (row);

                // edit parameters in dialog
                if (job.editParams (sandbox, readOnly))
                {
                    job.setUpdated ();
                    grid.commitEdit();
                    dataChanged = true;
                }
                grid.endEdit();
                grid.refreshCells (row, col, row, col);
            }
            else if (e.getSource() == resultsEditor.getButton())
            {
                // The history dialog only displays results; nothing is marked changed.
                ServletJobDefinition job = (ServletJobDefinition)jobs.get (grid.getSelectedRow());

                // show results in dialog
                new ServletJobResultsDlg (sandbox, job, readOnly).show();

                grid.endEdit();
            }
        }

        /**
         * Shows the popup menu for inserting a new job.
         */
        public void showInsertMenu (Component parent)
        {
            // Job types offered: 3 for batch e-mail, 0 for report generation and 2 for view
            // generation, the last disabled while view definitions are off.
            ExtJPopupMenu menu = new ExtJPopupMenu ();
            menu.setName("mInsert");
            menu.createMenuItem (new AddJobAction  (ServletJobDefinition.res, "Batch_Email", 3));
            menu.createMenuItem (new AddJobAction (ServletJobDefinition.res, "Generate_Reports", 0));
            AddJobAction action = new AddJobAction (ServletJobDefinition.res, "Generate_View", 2);
            // Disable if ViewDefinitions are not currently enabled.
            action.setEnabled (Client.getServerSettings().enableViewDefinitions ());
            menu.createMenuItem (action);
            // Placed just below the given component, in its parent's coordinates.
            menu.show (parent.getParent(), //
                parent.getX(), //
                parent.getY() + parent.getHeight());
        }

        /**
         * Remove the obj at this position in the row and return the removed obj
         */
        public Object removeJob (int rowIndex)
        {
            // Does not set dataChanged; deleteJobs raises the change with onEdited(true).
            return jobs.remove (rowIndex);
        }

        /**
         * Called when a "add job" menuItem is selected
         */
        class AddJobAction extends ExtAction
        {
            public int jobType;
            public AddJobAction (ResourceBundle res, String name, int defaultJobType) {
                super(res, name, null);
                jobType = defaultJobType;
                // The resource key is set to the localized text for name, not to the key itself.
                setResourceKey (res.getString(name));
            }
            @Override
            public void actionPerformed (ActionEvent e)
            {
                // obtain a new description
                String description = resourceBundle.getString("New_Job_Description");
                // Picks the first free name, ignoring case: if the base text and base1 already
                // exist, the loop stops at base2.
                String suffix = description;
                for (int i = 1 ; !isNameUnique (suffix) ; i++)
                {
                    suffix = description + Integer.toString(i);
                }
                ServletJobDefinition job = new ServletJobDefinition (jobType, suffix);

                // edit parameters right now ...
                if (job.editParams (sandbox, false))
                {
                    // Added only when editParams returns true. The job goes to the end, after the
                    // sorted rows, until the next reload, and only that row is repainted.
                    jobs.add (job);
                    dataChanged = true;
                    int index = jobs.size() - 1;
                    getGrid(ServletJobTableModel.this).refreshCells (index, -1, index, -1);
                }
            }
        }

        /**
         * Insert a new job in the table of jobs. The job is a copy of the parameter.
         */
        public void addJob (ServletJobDefinition otherJob, boolean showDialog)
        {
            // The copy is edited in the dialog only when showDialog is true. A cancelled dialog
            // adds nothing; the caller repaints the grid.
            ServletJobDefinition job = new ServletJobDefinition (otherJob);	// makes a copy

            // edit parameters for copied job ...
            if (!showDialog || job.editParams (sandbox, false))
            {
                // The copy's localizable string loses its internal id before the copy joins the
                // list.
                job.getLocalizableString().clearInternalId();
                jobs.add (job);
                dataChanged = true;
            }
        }

        /**
         * Set the new value of the specified cell in grid.
         */
        @Override
        public boolean setCellValue (Object cellValue, int row, int col)
        {
            if (row < jobs.size())
            {
                ServletJobDefinition job = (ServletJobDefinition)jobs.get (row);
                if (job.getDBstate () == 1)
                {
                }
                // Each applied change calls setUpdated and records the job as FALSE in the shared
                // modified-job map.
                switch (col)
                {
                case 0:    	// active ?
                    if (cellValue instanceof Boolean)
                    {
                        job.active = ((Boolean)cellValue).booleanValue();
                        job.setUpdated ();
                        // Columns 2 to 6 are repainted because the date and interval texts depend
                        // on the active flag.
                        grid.refreshCells (row, 2, row, 6);    // rows could update (due to next schedule time)
                        modifiedJobs.put(job, Boolean.FALSE);
                    }
                    break;
                case 1:    	// enable triggers ?
                    if (cellValue instanceof Boolean)
                    {
                        job.enableTriggers = ((Boolean)cellValue).booleanValue();
                        job.setUpdated ();
                        grid.refreshCells (row, 2, row, 6);
                        modifiedJobs.put(job, Boolean.FALSE);
                    }
                    break;
                case 3:    		// description of job
                    job.setName(cellValue.toString());
                    job.setUpdated ();
                    modifiedJobs.put(job, Boolean.FALSE);
                    break;
                case 4:    		// execution time/date
                    if (cellValue instanceof Date)
                    {
                        job.nextExecute = (Date)cellValue;
                        job.setUpdated ();
                        grid.refreshCells (row, 2, row, 6);    // rows could update (due to next schedule time)
                        modifiedJobs.put(job, Boolean.FALSE);
                        break ;
                    }
                    else
                    {
                        // Text input is parsed, and the parse status decides how nextExecute
                        // changes; any other status leaves the date unchanged.
                        ParseData parseData = new ParseData();
                        dateFormat.parseDate (cellValue.toString(), parseData);
                        switch (parseData.getParseStatus())
                        {
                        // A date-only entry keeps the old time of day: a job due at 14:30:00 moved
                        // to another day is still due at 14:30:00.
                        case 1:     // date only: keep the time of day
                            GregorianCalendar calendar1 = new GregorianCalendar ();
                            GregorianCalendar calendar2 = new GregorianCalendar ();
                            calendar1.setTime (parseData.getSelectedDate());
                            calendar2.setTime (job.nextExecute);
                            calendar1.set (Calendar.HOUR_OF_DAY, calendar2.get (Calendar.HOUR_OF_DAY));
                            calendar1.set (Calendar.MINUTE, calendar2.get (Calendar.MINUTE));
                            calendar1.set (Calendar.SECOND, calendar2.get (Calendar.SECOND));
                            job.nextExecute = new Date (calendar1.getTimeInMillis());
                            job.setUpdated ();
                            modifiedJobs.put(job, Boolean.FALSE);
                            break;
                        // A time-only entry means the next time that clock time occurs: entering
                        // 08:00 at 09:30 gives 08:00 tomorrow, and entering 11:00 at 09:30 gives
                        // 11:00 today.
                        case 2:     // time only: next occurrence of that time
                            GregorianCalendar calendar3 = new GregorianCalendar ();
                            calendar3.setTime(parseData.getSelectedDate());
                            GregorianCalendar calendar = new GregorianCalendar ();
                            calendar.set (Calendar.HOUR_OF_DAY, calendar3.get (Calendar.HOUR_OF_DAY));
                            calendar.set (Calendar.MINUTE, calendar3.get (Calendar.MINUTE));
                            calendar.set (Calendar.SECOND, calendar3.get (Calendar.SECOND));
                            if (calendar.getTimeInMillis() < System.currentTimeMillis())  // if passed:
                                calendar.add (Calendar.DATE, 1);    // set to the same time tomorrow, for instance...
                            job.nextExecute = new Date (calendar.getTimeInMillis());
                            job.setUpdated ();
                            modifiedJobs.put(job, Boolean.FALSE);
                            break;
                        // Statuses 3 and 4 carry a full date and time, used as parsed.
                        case 3:
                        case 4:     // full date
                            job.nextExecute = parseData.getSelectedDate();
                            job.setUpdated ();
                            modifiedJobs.put(job, Boolean.FALSE);
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 5:    // time interval between two re-schedulings
                    // The chosen text is looked up in the interval list and its index is stored;
                    // text that matches no entry changes nothing.
                    String values[] = ServletJobDefinition.getIntervalTextValues();
                    for(int i = 0 ; i < values.length ; i++)
                    {
                        // Column 6 is repainted when the interval switches between zero and
                        // nonzero, since both its editability and its blank display depend on
                        // that.
                        if (Util.sameText(cellValue.toString(), values[i]))
                        {
                            // repaint column 6 when the interval is switched on or off
                            if (job.getInterval() == 0 && i != 0
                                || job.getInterval() != 0 && i == 0)
                                grid.refreshCells (row, 6, row, 6);    // update col6 (might disable)
                            job.setInterval(i);
                            job.setUpdated ();
                            modifiedJobs.put(job, Boolean.FALSE);
                            break ;
                        }
                    }
                    break;
                case 6:    // number of those intervals
                    // An Integer value is stored directly; text is parsed, and negative or
                    // non-numeric input is ignored.
                    if (cellValue instanceof Integer)
                    {
                        job.numIntervals = ((Integer)cellValue).intValue();
                        job.setUpdated ();
                        modifiedJobs.put(job, Boolean.FALSE);
                        break;
                    }
                    try
                    {
                        int num = Integer.parseInt(cellValue.toString());
                        if (num >= 0)
                        {
                            job.numIntervals = num;
                            job.setUpdated ();
                            modifiedJobs.put(job, Boolean.FALSE);
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        break;
                    }

                    break;
                case 7:		// parameters
                    // Parameters were already changed in their dialog; the commit here only marks
                    // the job updated.
                    job.setUpdated ();
                    modifiedJobs.put(job, Boolean.FALSE);
                    break;
                case 8:		// analysis results
                    // Returns without setting dataChanged.
                    return false;	// no modification at all
                }
            }
            // Reached for every column except 8, whether or not a value was applied.
            dataChanged = true;
            return true;
        }

        /**
         * Obtains the number of rows for the informative display
         */
        @Override
        public int getNumRows ()
        {
            return jobs.size ();
        }

        public static Sandbox getSandbox (ServletJobTableModel model)
        {
            return model.sandbox;
        }

        /**
         * Used by AddJobAction to repaint the row it adds.
         */
        public static Grid getGrid (ServletJobTableModel model)
        {
            return model.grid;
        }

    }

    public static GridColHeaderInfo[] getColumnHeaders()
    {
        return columnHeaders;
    }

    public static ServletJobTableModel getTableModel(ServletJobSetup servletJobSetup)
    {
        // Returns null until buildMenus has created the model.
        return servletJobSetup.tableModel;
    }

    public static HashMap getModifiedJobs()
    {
        // Returns the shared static map itself, not a copy, so changes made through it reach what
        // saveJobs reports and what onEdited clears.
        return modifiedJobs;
    }

    public static SetupComponent getSetupComponent(ServletJobSetup servletJobSetup)
    {
        return servletJobSetup.setupComponent;
    }

    public static ExtJButton getNewButton(ServletJobSetup servletJobSetup)
    {
        return servletJobSetup.newButton;
    }

    public static ExtJButton getDeleteButton(ServletJobSetup servletJobSetup)
    {
        return servletJobSetup.deleteButton;
    }

    public static ExtJButton getCopyButton(ServletJobSetup servletJobSetup)
    {
        return servletJobSetup.copyButton;
    }

}
