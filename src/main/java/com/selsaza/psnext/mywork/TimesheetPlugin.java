/*
 * Presents one person's timesheet as a Swing panel: a tree of assignment rows is shown in a grid
 * with frozen columns under a header grid, for a period picked in a toolbar date control. The
 * constructor wires preferences, tree, data, row and column models and the grids together. init
 * registers the toolbar actions with the plugin parent and loads data, while start, stop, unload
 * and preference or message callbacks offer to save pending changes before refreshing. Saving and
 * submitting go through saveTimesheet, which gathers assignments from the tree, narrows the range
 * by day selection and the lock boundary, checks time rules on submit and hands off to
 * saveAssignments. saveAssignments compares each row with a freshly fetched server copy, persists
 * the rows on a worker thread inside one remote save session, updates approvals and requests a
 * status change. The shared startDate and endDate fields bound every tree rebuild, save and rule
 * check, and applyDate is where they are recomputed.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.approval.ApprovalTimesheetObject;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.docking.PortUtilities;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldEffortData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicAssignment;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.DefaultTrackingDate;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.ExtActionIDs;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PluginParent;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StatusChangePerson;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.TimeScaleOwner;
import com.selsaza.psnext.framework.TrackingDate;
import com.selsaza.psnext.framework.ViewPreferences;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.setup.EmailSetupObject;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ActiveItemPreferenceListProvider;
import com.selsaza.psnext.util.ApiRuntimeException;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtActionList;
import com.selsaza.psnext.util.ExtActionListener;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJToolBar;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.FocusOwnerProvider;
import com.selsaza.psnext.util.LinkData;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MessageListener;
import com.selsaza.psnext.util.PagePrinter;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ScrollStrip;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;

import unnamed.DataProviderEvent;

public class TimesheetPlugin extends JPanel implements
                                           MyWorkPlugin,
                                           TimeBasedPlugin,
                                           TimesheetGridDataModelParent,
                                           PagePrinter.PrintDataProvider,
                                           Observer,
                                           MessageListener,
                                           ActiveItemPreferenceListProvider,
                                           PortUtilities.BestFocusableComponentProvider, ViewPreferences.IndexProvider
{

    /**
     * Public and static so that the static save and rule helpers and the static SubmitAction can
     * read localized strings without a plugin instance.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.getBundle("mywork.TimesheetPlugin");
    private static Log log = Log.getLog(TimesheetPlugin.class);

    /**
     * Stays set until the first init call has aligned the date control with the period type, so
     * that alignment happens once per instance.
     */
    public boolean needsDateSetup        = true;

    public Sandbox sandbox;
    public PluginParent pluginParent;

    /**
     * Chooses between two modes throughout: 0 uses the myWork print label, preference list (28,
     * 32L), period type 2 and requires currentProjectId 32L in init; 1 uses the approval label,
     * list (27, 16L), period type 1 and requires 16L. initPreferences resets it to 0.
     */
    public int viewMode;

    public TimesheetPreference.TimesheetPreferenceContainer preferenceContainer;

    /**
     * Holds the person whose timesheet is shown; its selected id and person drive every tree
     * rebuild, save, time-rule check and lock-date test.
     */
    public ResourceControlComponent resourceControl   = null;

    /**
     * The header grid, body grid and three models refer to each other; the constructor builds them
     * and then hands the grid back to each model, so none of them is usable before that wiring
     * finishes.
     */
    public TimesheetHeaderGrid headerGrid;
    public TimesheetGrid       grid;
    public TimesheetGridRowModel rowModel;
    public TimesheetGridDataModel dataModel;
    private TimesheetGridColumnModel columnModel;

    public TimesheetTree tree;

    /**
     * True until the first init completes. While it is set, update and onMessage ignore events;
     * the first init selects the logged-in user, seeds the tracking date and fills actionList.
     */
    private boolean firstLoad       = true;

    /**
     * The start field of dateControl; applyDate, handleLink and reload read and set the period's
     * start date through it.
     */
    public TrackingDateComponent trackingDateComponent;

    // actions

    public ExtActionList actionList   = new ExtActionList();
    private ExtAction      expandAllAction;
    private ExtAction      collapseAllAction;
    public ExtAction timeRulesAction;
    public ExtAction       saveAction;
    public ExtAction       submitAction;
    public ExtAction addTaskAction;
    /**
     * Registered in init and unregistered in start together with the other actions; prints the
     * grid's table component under the mode label joined to getTitle().
     */
    private PagePrinter.PrintCommandHelper printHelper;
    public  ExtJToolBar toolBar = ExtJToolBar.createToolBar();

    /**
     * Sits on the toolbar after the action buttons; its start component becomes
     * trackingDateComponent and init sets its offset from the period type once.
     */
    public TimesheetDateControl dateControl;

    // the first and last date in the 'range' selected by the date control
    public PlainDate    startDate;
    /**
     * Together with startDate this is the period on screen: applyDate sets endDate to startDate
     * plus the settings' day adjustment for the period type. Both bound tree rebuilds, saves, rule
     * checks and the submit lock test in refreshData.
     */
    public PlainDate    endDate;

    /**
     * Read once from the sandbox in the constructor and passed unchanged to saveAssignments on
     * every save.
     */
    private EmailSetupObject emailSetup;

    /**
     * Resolved on each call from the currently active preference, so after
     * preferenceContainer.setActivePreference the next call returns the new preference's grid
     * settings.
     */
    public TimesheetGridPreferences getGridPreferences()
    {
        return preferenceContainer.getActivePreference().getGridPreferences(Util.getSandbox());
    }

    /**
     * Construction order matters: actions exist before the toolbar buttons that wrap them;
     * initPreferences runs before the tree and the three models, which all take
     * preferenceContainer and viewMode; the grid exists before the header grid and print helper
     * built on it. No data is loaded here; that waits for init.
     */
    public TimesheetPlugin(final Sandbox sandbox, final PluginParent pluginParent)
    {
        super();

        this.sandbox     = sandbox;
        this.pluginParent = pluginParent;

        // The plugin name is also the prefix TimesheetAction and SubmitAction put in front of
        // their resource keys.
        setName(getPluginName());

        // create actions
        expandAllAction = new ExpandAllAction();
        collapseAllAction = new CollapseAllAction();
        timeRulesAction = new TimeRulesAction();
        saveAction = new SaveAction();
        submitAction = new SubmitAction(this);
        addTaskAction = new AddTaskAction();

        // set up control for selecting which resource is selected
        resourceControl = new ResourceControlComponent(this, false);

        // Must come before the tree and model construction below, which read preferenceContainer
        // and viewMode.
        initPreferences();

        toolBar = ExtJToolBar.createToolBar();

        dateControl = new TimesheetDateControl(this, false);

        this.trackingDateComponent = this.dateControl.getStartComponent();

        // When the date control has no start date yet, startDate stays null until applyDate or
        // handleLink sets it.
        if (dateControl.getStartDate() != null)
        {
            // set up the first date using the settings from the dateControl
            startDate = (PlainDate)dateControl.getStartDate().clone();
        }
        else
        {
            startDate = null;
        }

        emailSetup = sandbox.getEmailSetup();

        tree = new TimesheetTree(sandbox, preferenceContainer, viewMode);

        // A settings scale of 0 selects the default grid view and any other value the alternate
        // view; init and reload repeat the same choice so a settings change takes effect there
        // too.
        if (Util.getSandbox().getSettings().getTimeSheetScale() == 0)
        {
            getGridPreferences().selectDefaultView();
        }
        else
        {
            getGridPreferences().selectAlternateView();
        }

        // The data model gets this plugin as its parent, which is how it calls back into the
        // plugin through TimesheetGridDataModelParent.
        dataModel = new TimesheetGridDataModel(sandbox, tree, this, preferenceContainer);

        rowModel    = new TimesheetGridRowModel(this, preferenceContainer);
        columnModel = new TimesheetGridColumnModel(sandbox, preferenceContainer);

        grid = new TimesheetGrid(dataModel, rowModel, columnModel);
        // The pinned column count from the grid preferences becomes the frozen column count;
        // reload and refreshGrid reapply it after preferences change.
        grid.setFrozenColumnCount(getGridPreferences().columnModel.getPinnedCount());
        // Each model is handed the grid after the grid was built from them, closing the two-way
        // link.
        rowModel.setGrid(grid);
        columnModel.setGrid(grid);
        dataModel.setGrid(grid);

        // lay out window

        setLayout(new BorderLayout());

        // The header grid is built over the body grid and gets its own column model that also
        // references both grids.
        headerGrid = new TimesheetHeaderGrid(grid);
        headerGrid.setColumnModel(new TimesheetHeaderColumnModel(headerGrid, grid));

        columnModel.setHeaderGrid(headerGrid);
        grid.setHeaderGrid(headerGrid);
        grid.setPinnedColumns(viewMode);
        headerGrid.setScrollRow(0);

        gridPanel.setLayout(new ExtGridBagLayout());
        // The header gets weighty 0.01 and the body grid 1.0, so nearly all spare vertical space
        // goes to the body while both fill horizontally.
        gridPanel.add(headerGrid, new GridBagConstraints(
                                      0, 0, 1, 1, 1.0, 0.01,
                                      GridBagConstraints.NORTH,
                                      GridBagConstraints.BOTH,
                                      new Insets(0, 0, 0, 0), 0, 0));
        gridPanel.add(grid, new GridBagConstraints(
                                              0, 1, 1, 1, 1.0, 1.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.BOTH,
                                              new Insets(0, 0, 0, 0), 0, 0));

        // gridPanel is declared at the end of the class, but its field initializer runs before
        // this constructor body, so the panel already exists here.
        add(gridPanel, "Center");

        // The date pattern comes from the timesheet scale format in settings; reload sets it again
        // after settings change.
        dataModel.setDatePattern(Util.getSandbox().getSettings().getTimeSheetScaleFormat());

        // The print title uses the approval label in view mode 1 and the myWork label otherwise,
        // followed by a colon and the plugin title.
        printHelper = new PagePrinter.PrintCommandHelper(
                              this.pluginParent,
                              new PagePrinter.BasicPrintPageIteratorWrapper(grid.getTableComponent(),
                                                                            (viewMode == 1 ? Rights.approvalLabel : Rights.myWorkLabel) + ":" + getTitle()
                                                                      ), false);

        // Needs the actions and dateControl created above; the toolbar is then wrapped in a
        // ScrollStrip on the north edge.
        addToolbarButtons();

        ScrollStrip scrollStrip = new ScrollStrip(toolBar);
        add(scrollStrip, BorderLayout.NORTH);
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        sandbox.getMessageDispatcher().addListener(this);
    }

    @Override
    public void removeNotify()
    {
        super.removeNotify();
        sandbox.getMessageDispatcher().removeListener(this);
    }


    /**
     * Creates the preference container over the parent's instance preference manager (28, 32L) and
     * observes its active preference, so preference edits reach update. It resets viewMode to 0
     * and casts pluginParent to DockableComponent, so the parent must be one.
     */
    public void initPreferences()
    {
        viewMode = 0;

        preferenceContainer = new TimesheetPreference.TimesheetPreferenceContainer(this,
                                  ((DockableComponent) pluginParent).getInstanceState().getPreferenceManager(28, 32L));

        preferenceContainer.getActivePreference().addObserver(this);
    }

    @Override
    public Component getFocusComponent()
    {
        return grid.getTableComponent();
    }

    /**
     * Only the first call sets the date control offset. The method then returns early when the
     * sandbox's current project id does not match the mode (16L for view mode 1, 32L for mode 0);
     * other modes go on. On the first load in mode 0 it selects the logged-in user and seeds a
     * default tracking date, fills actionList once, refreshes action states and registers six
     * actions with the parent, which start unregisters.
     */
    @Override
    public void init()
    {
        if (needsDateSetup)
        {
            dateControl.setOffset(getPeriodType());
            needsDateSetup = false;
        }

        if (viewMode == 1)
        {
            if (sandbox.currentProjectId != 16L)
            {
                return;
            }
        }
        else if (viewMode == 0)
        {
            if (sandbox.currentProjectId != 32L)
            {
                return;
            }
        }

        if (Util.getSandbox().getSettings().getTimeSheetScale() == 0)
        {
            getGridPreferences().selectDefaultView();
        }
        else
        {
            getGridPreferences().selectAlternateView();
        }


        // refreshView(false) commits the selected preference as active without reloading or
        // refreshing the grid.
        if (viewMode == 0)
        {
            refreshView(false);

            if (firstLoad)
            {
                resourceControl.setPerson(Client.getUser().getPerson());

                // Simulate first date being set.
                WorkerThreadManager.enterNestedCall();

                try
                {
                    trackingDateComponent.setTrackingDate(
                                new DefaultTrackingDate(Util.getSandbox().getSettings().getTimesheetRangeTimeScale(getPeriodType()), false));
                    dateControl.updateEndDate();
                }
                finally
                {
                    WorkerThreadManager.exitNestedCall();
                }
            }
        }

        // actionList is filled only once so later init calls do not add the four actions again.
        if (firstLoad)
        {
            // set up bindings of key strokes to actions
            registerActions();
            firstLoad = false;
        }

        // refreshData runs after the date has been seeded, so the lock test and submit enabling
        // see the seeded period.
        refreshData();

        trackingDateComponent.initFocusPainting();
        trackingDateComponent.doLayout();

        toolBar.doLayout();

        // re-initialize dateControl
        trackingDateComponent.initFocusPainting();
        trackingDateComponent.doLayout();

        // register actions
        pluginParent.registerAction(ExtActionIDs.EXPAND_ALL, expandAllAction);
        pluginParent.registerAction(ExtActionIDs.COLLAPSE_ALL, collapseAllAction);
        pluginParent.registerAction(ExtActionIDs.EVALUATE_TIME_RULES, timeRulesAction);
        pluginParent.registerAction(ExtActionIDs.SAVE, saveAction);
        pluginParent.registerAction(ExtActionIDs.SUBMIT, submitAction);
        pluginParent.registerAction(ExtActionIDs.ADD_ASSIGNMENT, addTaskAction);
        if (printHelper != null)
        {
            printHelper.register();
        }

        // set focus on the grid
        grid.getTableComponent().requestFocus();

        grid.refreshSettings();
    }

    @Override
    public boolean isEnabled3()
    {
        return true;
    }

    /**
     * Counterpart of init: it first offers to save pending changes, then unregisters the six
     * actions and the print helper that init registered.
     */
    @Override
    public void start()
    {
        // check to see if user wants to save first
        confirmSaveChanges();

        pluginParent.unregisterAction(ExtActionIDs.EXPAND_ALL, expandAllAction);
        pluginParent.unregisterAction(ExtActionIDs.COLLAPSE_ALL, collapseAllAction);
        pluginParent.unregisterAction(ExtActionIDs.EVALUATE_TIME_RULES, timeRulesAction);
        pluginParent.unregisterAction(ExtActionIDs.SAVE, saveAction);
        pluginParent.unregisterAction(ExtActionIDs.SUBMIT, submitAction);
        pluginParent.unregisterAction(ExtActionIDs.ADD_ASSIGNMENT, addTaskAction);

        if (printHelper != null)
        {
            printHelper.unregister();
        }
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    /**
     * Only offers to save pending changes; actions stay registered until start runs.
     */
    @Override
    public void stop()
    {
        // check to see if user wants to save
        confirmSaveChanges();
    }

    /**
     * A null link is ignored. When the link names a resource, that person is selected by name;
     * when it carries a date, the date is applied to the tracking component and startDate is read
     * back from the component afterwards.
     */
    @Override
    public void handleLink(LinkData link)
    {
    	if(link != null)
    	{
	        if(link.getResource() != null)
	        {
	            resourceControl.selectPersonByName(link.getResource());
	        }
	        PlainDate linkDate = link.getDate(sandbox);
	        if (linkDate != null)
	        {
	            trackingDateComponent.applyDate(linkDate, true);
	            trackingDateComponent.repaint();
	            startDate = trackingDateComponent.getDate();
	        }
    	}
    }

    /**
     * Supplies header text for printing by data type: 0 and 1 format startDate and endDate with
     * the timesheet date format, 2 gives the selected person's display name and 3 a manager name.
     * Any other type, or type 2 with no person selected, yields the empty string.
     */
    @Override
    public String getData(int dataType, String key)
    {
        switch (dataType)
        {
        case 0:
            return (new SimpleDateFormat(Util.getSandbox().getSettings().getTimeSheetDateFormat())).format(startDate.getTime());

        case 1:
            return (new SimpleDateFormat(Util.getSandbox().getSettings().getTimeSheetDateFormat())).format(endDate.getTime());

        case 2:
        {
            Person person = resourceControl.getSelectedPerson();

            if (person != null)
            {
                return person.getPersonName().getDisplayName();
            }
        }
        break;

        // Manager lookup tries the primary, then the secondary, then the fallback manager of the
        // logged-in user's organization; if none exists the organization name followed by the
        // localized Manager string is returned, so this case does not fall through to the empty
        // string.
        case 3:
        {
            BasicUser manager = Client.getUser().getOrganization().getPrimaryManager();
            if (manager != null)
            {
                return manager.getFullName();
            }

            manager = Client.getUser().getOrganization().getSecondaryManager();
            if (manager != null)
            {
                return manager.getFullName();
            }

            manager = Client.getUser().getOrganization().getFallbackManager();
            if (manager != null)
            {
                return manager.getFullName();
            }

            return Client.getUser().getOrganization().getName() + resourceBundle.getString("Manager");
        }

        default:
            break;
        }

        return "";
    }

    /**
     * Notified by the active preference observed since initPreferences. Events before the first
     * init are ignored; afterwards a refresh that may reload runs only when the panel is showing,
     * after pending changes were offered for saving.
     */
    @Override
    public void update(final Observable obs, final Object obj)
    {
        // check for refreshes
        if (firstLoad)
        {
            return;
        }

        if (refreshIfShowing())
        {
            refreshData(true, false);
        }
    }

    /**
     * A null Graphics is taken to mean the panel is not on screen; then nothing happens and false
     * is returned. Otherwise pending changes are offered for saving and true is returned whatever
     * the user answers.
     */
    public boolean refreshIfShowing()
    {
        if (getGraphics() == null)
        {
            return false;
        }

        confirmSaveChanges();
        return true;
    }

    /**
     * Saves preferences and offers to save data, then rebuilds the grid through reload.
     */
    @Override
    public void unload()
    {
        reload(true, true);
    }
    /**
     * Rebuilds the grid after settings or preferences change. With savePreferences, pending data
     * may be offered for saving, sandbox preferences are saved and the active preference
     * committed. The date range is refreshed and the view, date pattern and frozen columns
     * reapplied. If the tracking date already uses the configured range scale the tree is rebuilt
     * for the current span; otherwise the current date is reapplied through applyDate, which
     * recomputes the span.
     */
    public void reload(final boolean savePreferences, boolean forceSave)
    {
        if (savePreferences)
        {
            if (forceSave)
            {
                confirmSaveChanges();
                // Cleared after the prompt so that applyDate further down is called with checkSave
                // false and does not prompt a second time.
                forceSave = false;
            }

            Util.getSandbox().savePreferences();
            TimesheetPreferenceList prefs = (TimesheetPreferenceList)getPreferenceList();
            preferenceContainer.setActivePreference((TimesheetPreference)preferenceContainer.getPreferenceManager().getActive());

            preferenceContainer.commit();
        }

        boolean rangeChange = false;

        TrackingDate currentDate = trackingDateComponent.getTrackingDate();
        // rangeChange is true only when the current tracking date carries a time scale equal to
        // the settings' range scale for this period type; a date without a scale leaves it false.
        if (currentDate instanceof TimeScaleOwner)
        {
            TimeScale currentDateScale = ((TimeScaleOwner)currentDate).getTimeScale();
            TimeScale timeScale = Util.getSandbox().getSettings().getTimesheetRangeTimeScale(getPeriodType());
            if (currentDateScale.equals(timeScale))
            {
                rangeChange = true;
            }
        }

        dateControl.refreshDates();

        if (Util.getSandbox().getSettings().getTimeSheetScale() == 0)
        {
            getGridPreferences().selectDefaultView();
        }
        else
        {
            getGridPreferences().selectAlternateView();
        }

        // The row cache and header are rebuilt before the date pattern and frozen columns are
        // reapplied, so the new view choice is what they are built from.
        rowModel.invalidateCache();

        this.headerGrid.rebuild();

        dataModel.setDatePattern(Util.getSandbox().getSettings().getTimeSheetScaleFormat());
        this.grid.setFrozenColumnCount(getGridPreferences().columnModel.getPinnedCount());

        // Only the start is passed; the data model receives null as the second bound.
        dataModel.setDateRange(startDate, null);

        if (rangeChange)
        {
            // The tree is rebuilt for the existing startDate and endDate, which stay as they were.
            applyTimeSpan(startDate, endDate, resourceControl.getSelectedId());
            grid.fireDataChanged(false);
            updateData(true);
        }
        else
        {
            // The component's own date is applied to it again and then passed through applyDate,
            // so startDate and endDate are recomputed from it before the tree is rebuilt.
            trackingDateComponent.applyDate(trackingDateComponent.getDate(), false);
            applyDate(trackingDateComponent, forceSave);
            grid.fireDataChanged(false);
        }

        if (rangeChange)
        {
            this.headerGrid.repaint();
            refreshData();
        }

        validate();   // update size of grid.
        this.grid.refreshSettings();
    }

    /**
     * Lighter than reload: invalidates cached rows, rebuilds and repaints the header and reapplies
     * frozen columns without rebuilding the tree or touching the dates. refreshData uses it when
     * preferences changed in no way that needs a reload.
     */
    public void refreshGrid()
    {
        rowModel.invalidateCache();
        headerGrid.rebuild();
        headerGrid.repaint();

        grid.setFrozenColumnCount(getGridPreferences().columnModel.getPinnedCount());
        grid.repaint();

        validate();   // update size of grid.
    }

    /**
     * Adds the four data-editing actions to actionList; expand and collapse are only registered
     * with the parent in init.
     */
    public void registerActions()
    {
        actionList.addAction(saveAction);
        actionList.addAction(submitAction);
        actionList.addAction(addTaskAction);
        actionList.addAction(timeRulesAction);
    }

    /**
     * Toolbar order is add assignment, save, submit, a separator, then the date control.
     */
    public void addToolbarButtons()
    {
        final ExtJButton saveButton;
        ExtJButton submitButton;
        ExtJButton addTaskButton;

        addTaskButton = new ExtJButton(addTaskAction);
        toolBar.add(addTaskButton);

        saveButton    = new ExtJButton(saveAction);
        toolBar.add(saveButton);

        submitButton  = new ExtJButton(submitAction);
        toolBar.add(submitButton);

        toolBar.addSeparator();

        toolBar.addControl(dateControl);
    }

    /**
     * After a tree rebuild the row index is rebuilt and the same tree is handed again to the data
     * model and the grid so both see the new rows.
     */
    private void refreshTreeModels()
    {
        tree.rebuildRowIndex();
        dataModel.setTree(tree);
        grid.setTree(tree);
    }

    /**
     * When the data model's minimum slot count is 3 or more, the tree is re-filtered for the
     * period: row visibility is recomputed, rows without effort are pruned and the row index and
     * bindings are rebuilt. Otherwise only the actuals of the nodes are updated for the period.
     * Cells are repainted when the tree changed or the caller passes rebuildRows.
     */
    public void updateData(final boolean rebuildRows)
    {
        boolean treeModelChanged = false;

        if (dataModel.getMinSlotCount() >= 3)
        {
            tree.refreshRowVisibility(startDate.getMillis(), endDate.getMillis());
            tree.pruneEffortlessRows(startDate.getMillis(), endDate.getMillis());
            tree.rebuildRowIndex();
            dataModel.setTree(tree);
            grid.setTree(tree);

            treeModelChanged = true;
        }
        else
        {
            tree.updateActualsForNodes(startDate.getMillis(), endDate.getMillis());
        }

        if (treeModelChanged || rebuildRows)
        {
            grid.repaintCells(-1, -1, -1, -1);
        }
    }

    /**
     * The whole tree is rebuilt for the period and person in one call, then rebound through
     * refreshTreeModels.
     */
    public void applyTimeSpan(PlainDate t1, PlainDate t2, long id)
    {
        // this is the only call necessary to build the entire tree
        tree.rebuildTree(t1, t2, id, true);

        refreshTreeModels();
    }

    /**
     * Rows currently in the tree's row index, so nodes under collapsed parents are not counted.
     */
    public int getVisibleRowCount()
    {
        return tree.getRowCount();
    }

    /**
     * Returns whether a save may go on. A person must be selected, as it is dereferenced without a
     * check. Hard violations always return false, since the default option is then -1 and the
     * answer is never consulted. Soft ones default to proceeding: answer 0 proceeds, 1 stops, any
     * other leaves true. With dialogs disabled the answer stays 0, so a soft-only result proceeds
     * with a log entry while a hard one still stops.
     */
    public boolean checkTimeRules(final ArrayList dataModified,
                                  final PlainDate   startDate,
                                  final PlainDate   endDate,
                                  final boolean     timesheetSubmitted)
{
        boolean proceed = true;

        Person person = resourceControl.getSelectedPerson();

        WorkSchedule workSchedule = null;

        // if the user is me, then use the calendar and other objects in the new working sandbox
        if (Client.getUser().getInternalId() == person.getResourceId())
        {
            workSchedule = tree.getWorkSchedule();
        }

        // this.startDate goes in as personDate beside the startDate parameter, which may be a
        // narrowed save start; evaluateTimeRules compares the two to decide whether to pass an
        // excluded end date.
        TimeRuleDisplayDialog.TimeRuleViolations violations = TimesheetPlugin.evaluateTimeRules(
                    sandbox, dataModified, startDate, endDate, this.startDate,
                    timesheetSubmitted, person, workSchedule, this.getPeriodType(), null);

        // The summary text is cleared before the violations are shown in the dialog.
        violations.setSummaryText(null);

        if (violations.hasViolations())
        {
            Vector timeRuleViolations = new Vector();
            timeRuleViolations.add(violations);

            // hard violations block the save; soft violations default to yes
            int defaultOptionIndex = -1;
            if (violations.hardViolation)
            {
                proceed = false;
            }
            else
            {
                defaultOptionIndex = 0;
            }

            int answer = 0;

            if (Util.areDialogsEnabled())
            {
                TimeRuleDisplayDialog timeRuleDisplayDialog =
                        new TimeRuleDisplayDialog(timeRuleViolations, 0, defaultOptionIndex, true, this.getPeriodType());
                timeRuleDisplayDialog.show();
                answer = timeRuleDisplayDialog.getFieldData();
            }
            else
            {
                log.info(violations.getDetailText() + " : defaulting to Yes due to dialog suppression");
            }

            if (defaultOptionIndex == 0)
            {
                if (answer == 0)
                {
                    proceed = true;
                }
                else if (answer == 1)
                {
                    proceed = false;
                }
            }
        }

        return proceed;
    }

    /**
     *
     * This is a static method, so make sure any state information that may differ
     * between tracking and my-work is passed in.
     *
     * @param sandbox
     * @param dataModified ArrayList the timesheet data rows to be checked
     * @param startDate
     * @param endDate
     * @param personDate
     * @param timesheetSubmitted
     * @param person
     * @param workSchedule
     * @param viewType
     * @param description
     * @return TimeRuleViolations
     */
    public static TimeRuleDisplayDialog.TimeRuleViolations evaluateTimeRules(
            final Sandbox    sandbox,
            final ArrayList   dataModified,
            final PlainDate   startDate,
            final PlainDate   endDate,
            final PlainDate   personDate,
            final boolean     timesheetSubmitted,
            final Person person,
            WorkSchedule workSchedule,
            final int viewType,
            final String    description
                                         )
    {
        // The schedule lookup falls back in order: the passed schedule, the labor resource's
        // schedule, then the merged schedule from the person's personal resource data; rules are
        // evaluated with whatever is found, possibly null.
        PlainDate ruleStartDate = new PlainDate(startDate);

        if (workSchedule == null)
        {
            LaborResource laborResource = sandbox.getLaborResource(person.getResourceId());
            if (laborResource != null)
            {
                workSchedule = laborResource.getWorkSchedule();
            }
            else
            {
                log.debug("Resource could not be found in Published list for Calendar, name = " +
                        person.getPersonName().getFullName());
            }
        }
        if (workSchedule == null)
        {
            PersonalResData dataResource = CalendarPlugin.fetchPersonalResData(sandbox, person.getResourceId());
            if (dataResource != null)
            {
                workSchedule = dataResource.getWorkSchedule().getMergedSchedule();
            }
        }

        PlainDate excludedEndDate = null;
        // Example: with single-day selection allowed, a displayed period starting on day 1 and a
        // save starting on day 3, personDate differs from the rule start, so day 1 is passed as
        // excludedEndDate. When the dates are equal, or the setting is off, null is passed.
        if ((sandbox.getSettings().getAllowIndividualDaySelection()) && (personDate.getMillis() != ruleStartDate.getMillis()))
        {
            excludedEndDate = new PlainDate(personDate);
        }

        TimeRuleDisplayDialog.TimeRuleViolations violations = TimeRuleDisplayDialog.evaluateRulesFull(
                                    sandbox,
                                    sandbox.getSettings(),
                                    person, ruleStartDate, endDate, excludedEndDate, dataModified,
                                    workSchedule, true, timesheetSubmitted, true, viewType, description);

        // The detail text is replaced by a localized message: hard violations get a must-correct
        // header, soft ones a Yes-to-continue and No-to-return prompt, each followed by the
        // original detail, a line break string and boldOff.
        if (violations.hasViolations())
        {
            final String normalViolationString = violations.getDetailText();
            final String blankString = "";
            final String boldOn = "<HTML>";
            final String boldOff = "</HTML>";

            String detail = "";
            if (violations.hardViolation)
            {
                // some hard violations must be disallowed
                detail = resourceBundle.getString("_B_font_color_FF0000")
                             + resourceBundle.getString("You_must_correct")
                             + normalViolationString
                             + resourceBundle.getString("_BR_")
                             + boldOff;
            }
            else
            {
                // soft violations are warnings, user can proceed
                detail = resourceBundle.getString("_B_Time_Rule")
                             + resourceBundle.getString("_B_Yes_B_to_continue")
                             + resourceBundle.getString("_B_No_B_to_return_and")
                             + normalViolationString
                             + resourceBundle.getString("_BR_")
                             + boldOff;
            }
            violations.setDetailText(detail);
        }

        return violations;
    }


    /**
     * Kind 0 keeps the span, 1 moves its end to the month or period end and 2 moves its start
     * there. Example: a span from day 28 to day 34 with a month end at day 31 gives 28 to 31 for
     * kind 1 and 31 to 34 for kind 2. A missing month end or any other kind fails Verify.check; if
     * execution continues the span is returned unchanged.
     */
    public Slot createSaveSlot(final int saveKind, final PlainDate startDate, final PlainDate endDate)
    {
        Slot result = new Slot(startDate.getMillis(), endDate.getMillis());

        PlainDate monthEnd = null;
        switch (saveKind)
        {
        case 0 :
            // leave as span
            break;

        case 1 :
            // switch end to the month end
            monthEnd = Util.getSandbox().getSettings().getEndOfMonthDate(
                                  startDate, endDate);

            if (monthEnd != null)
            {
                result.setEnd(monthEnd.getMillis());
            }
            else
            {
                Verify.check(false, "Unable to get end of month/period value for span.");
            }
            break;

        case 2 :
            // switch start to the month end
            monthEnd = Util.getSandbox().getSettings().getEndOfMonthDate(
                                  startDate, endDate);

            if (monthEnd != null)
            {
                result.setStart(monthEnd.getMillis());
            }
            else
            {
                Verify.check(false, "Unable to get end of month/period value for span.");
            }
            break;

        default :
            Verify.check(false, "Invalid save type argument for setBlankActualsToZero (must be 0-2)");
            break;
        }
        return result;
    }

    /**
     * @return flags for status of save.  Bit 0 (value=1) indicates errors encountered or an aborted save.
     * Bit 1 (value=2) indicates rows were removed, so the tree has to be rebuilt.
     */
    public int saveTimesheet(final int saveKind, final int saveType)
    {
        // saveKind 1 is the plain save from saveAndRefresh and 3 the submit from finishSubmit,
        // while saveType picks the createSaveSlot kind. The method returns 1 at once when no
        // person is selected or time rules stop a submit.
        int totalAssignmentsSaved = 0;

        int firstDaySelectionIndex    = -1;
        int lastDaySelectionIndex     = -1;

        // Keyed by assignment uid as text and filled with every assignment collected below,
        // visible rows and removed ones alike; addDaySlots looks each submitted assignment up in
        // it.
        HashMap removedAssignmentsMap = new HashMap();

        Person person = resourceControl.getSelectedPerson();

        if (person == null)
        {
            return 1;
        }

        // Only rows in the tree's row index are walked, which is why save and submit call
        // expandAll first: assignments under collapsed nodes would otherwise be left out.
        ArrayList assignmentList = new ArrayList(tree.getRowCount());
        for (int i = 0; i < tree.getRowCount(); i++)
        {
            TimesheetTreeNode node = tree.getNodeAtRow(i);
            if ((node.isAssignment || node.isNonProjectNode) && (node.assignment != null))
            {
                assignmentList.add(node.assignment.ensureTimesheetAssignment(true));
                removedAssignmentsMap.put(Long.toString(node.assignment.getAssignmentUid()), node.assignment);
            }
        }

        // Assignments removed from the tree are saved along with the rows; the cast requires
        // removedAssignments to be a TreeSet.
        Iterator it = ((TreeSet)tree.removedAssignments).iterator();
        while(it.hasNext())
        {
            BasicAssignment assignment = (BasicAssignment)it.next();
            assignmentList.add(assignment.ensureTimesheetAssignment(true));
            removedAssignmentsMap.put(Long.toString(assignment.getAssignmentUid()), assignment);
        }

        PlainDate selectionStart = null;
        PlainDate selectionEnd = null;
        ArrayList daySelection = null;
        ArrayList lockedSlots = null;

        // Day selection applies only to save type 0, with individual day selection allowed, and
        // not to the plain save (saveKind 1). Example with five slots, flags on slots 1 and 3 and
        // slot 2 at max status 3: lockedSlots gets slot 2, daySelection gets slots 1 and 3, and an
        // unflagged slot between them below status 3 would be included too.
        if ((saveType == 0) && (Util.getSandbox().getSettings().getAllowIndividualDaySelection()) && saveKind != 1)
        {
            // find the first and last selected day
            for (int i = 0; i < dataModel.slotCount; i++)
            {
                if (selectionStart == null && dataModel.slotFlags[i])
                {
                    selectionStart = new PlainDate(Util.getSandbox().getTimeZone());
                    selectionStart.setMillis(dataModel.slots[i].getStart());
                    firstDaySelectionIndex = i;
                    break;
                }
            }
            for (int i = dataModel.slotCount - 1; i >= 0; i--)
            {
                if (selectionEnd == null && dataModel.slotFlags[i])
                {
                    selectionEnd = new PlainDate(Util.getSandbox().getTimeZone());
                    selectionEnd.setMillis(dataModel.slots[i].getEnd());
                    lastDaySelectionIndex = i;
                    break;
                }
            }

            if (firstDaySelectionIndex != -1)
            {
                for (int i = 0; i < dataModel.slotCount; i++)
                {
                    // Every slot of the period is tested, not only selected ones, so a status of 3
                    // or more anywhere in the period lands in lockedSlots; with no flagged slot
                    // this loop does not run and both lists stay null.
                    int slotStatus = dataModel.getMaxSlotStatus(dataModel.slots[i]);
                    if (slotStatus >= 3)
                    {
                        // identify the slot as 'locked'
                        if (lockedSlots == null)
                        {
                            lockedSlots = new ArrayList();
                        }

                        lockedSlots.add(dataModel.slots[i]);
                    }
                    else if (i >= firstDaySelectionIndex && i <= lastDaySelectionIndex)
                    {
                        if (daySelection == null)
                        {
                            daySelection = new ArrayList();
                        }
                        daySelection.add(dataModel.slots[i]);
                    }
                }
            }
        }

        // this is the time range of what is displayed on the screen
        PlainDate displayStartDate = this.startDate;
        PlainDate displayEndDate = this.endDate;
        // Without a day selection the save covers the displayed period.
        if (selectionStart == null)
        {
            selectionStart = new PlainDate(displayStartDate);
        }

        if (selectionEnd == null)
        {
            selectionEnd = displayEndDate;
        }

        // Passed to saveAssignments as beforeLock, which then skips slot status changes and the
        // closing status request.
        boolean smokeAndMirrors = false;

        PlainDate lockDate = Util.getSandbox().getSettings().getTimesheetLockDatePlusOneDay(resourceControl.getSelectedPerson().getOrganizationId());
        // Example with the lock boundary on day 10: a save from day 5 to day 9 lies wholly before
        // it and sets smokeAndMirrors; a save from day 5 to day 15 instead has its start moved to
        // day 10. A save starting on or after day 10 is left alone.
        if (lockDate != null && selectionStart.getMillis() < lockDate.getMillis())
        {
            if (selectionEnd.getMillis() <= lockDate.getMillis())
            {
                // the whole range lies before the lock date
                smokeAndMirrors = true;
            }
            else
            {
                // save from the lock date on
                selectionStart.setMillis(lockDate.getMillis());
            }
        }

        // rangeSlot is the displayed period and stays unreshaped; saveSlot is the possibly
        // narrowed save range reshaped by saveType around the month end.
        Slot rangeSlot = createSaveSlot(0, displayStartDate, displayEndDate);
        Slot saveSlot = createSaveSlot(saveType, selectionStart, selectionEnd);
        PlainDate saveStartDate = new PlainDate();
        saveStartDate.setMillis(saveSlot.getStart());
        PlainDate saveEndDate = new PlainDate();
        saveEndDate.setMillis(saveSlot.getEnd());

        // On submit, default zero-effort slots are added before rules run: locked slots get status
        // 5, and the day selection, or when it is null every day of the save range after the lock
        // boundary, gets status 1. saveType 1 tells the rules the timesheet is being submitted.
        if (saveKind == 3)
        {
            boolean timesheetSubmitted = false;
            if (saveType == 1)
            {
                timesheetSubmitted = true;
            }

            if (lockedSlots != null)
            {
                addDaySlots(resourceControl.getSelectedPerson(), saveSlot, lockedSlots, assignmentList, true, removedAssignmentsMap);
            }
            addDaySlots(resourceControl.getSelectedPerson(), saveSlot, daySelection, assignmentList, false, removedAssignmentsMap);

            if (!checkTimeRules(assignmentList, saveStartDate, saveEndDate, timesheetSubmitted))
            {
                return 1;
            }
        }

        // The bit flags returned by saveAssignments become this method's result.
        totalAssignmentsSaved = saveAssignments(saveKind, person, rangeSlot,
                                         saveSlot, daySelection, assignmentList,
                                         emailSetup, smokeAndMirrors);

        // Day flags are cleared after every save that could have used them, so the next save
        // starts with no selection.
        if (Util.getSandbox().getSettings().getAllowIndividualDaySelection() && saveKind != 1)
        {
            for (int i = 0; i < dataModel.slotCount; i++)
            {
                dataModel.slotFlags[i] = false;    // clear day selections
            }
            dataModel.fullRangeSelected = false;
        }


        this.grid.repaintCells(-1, -1, -1, -1);
        grid.fireDataChanged(false);
        // The modified flag is cleared only when bit 0 (error or abort) is clear, so a failed save
        // keeps the model marked as changed.
        if ((totalAssignmentsSaved & 1) == 0)
        {
            dataModel.setModified(false);
        }

        this.grid.repaintAll();

        return totalAssignmentsSaved;
    }

    /**
     * Raised, wrapped in ApiRuntimeException, when saveAssignments runs in API mode and finds
     * server data changed; it carries the same localized text the dialog shows otherwise.
     */
    public static class TSConcurrencyException extends Exception
    {
        public TSConcurrencyException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Local changes are made to the client side data before saving.
     *
     * @param saveKind int timesheet save kind.  Used to determine if status should be updated.
     * @param daySelection List list of selected days
     * @param beforeLock boolean the saved range lies before the lock date; no status update is made.
     * @return int bit flags: bit 0 (value=1) errors encountered or save aborted,
     *         bit 1 (value=2) row structure modified.
     */
    public static int saveAssignments(final int saveKind,
                                      Person person,
                                      Slot rangeSlot,
                                      Slot saveSlot,
                                      List daySelection,
                                      List assignmentList,
                                      EmailSetupObject emailSetup,
                                      boolean beforeLock)
    {
        int result = 0;

        // dailyCase chooses the approval range: the displayed range (rangeSlot) when set, the save
        // range otherwise.
        boolean dailyCase = false;

        ArrayList rows = new ArrayList();  // saved rows.
        // saveStart and saveEnd are the displayed range, not the narrowed save range; status
        // checks, the server comparison and the merge below all use this full range.
        long saveStart = rangeSlot.getStart();
        long saveEnd = rangeSlot.getEnd();

        // First pass: rangeStatus becomes the highest status of any assignment whose slots
        // intersect the range, and each default task id is collected to fetch the server copies in
        // one call. Example: assignments at 1, 2 and 0 give rangeStatus 2.
        int rangeStatus = 0;

        Iterator iter = assignmentList.iterator();
        List wpids = new ArrayList(assignmentList.size());
        TimesheetAssignment timesheetAssignment;
        while (iter.hasNext())
        {
            timesheetAssignment = (TimesheetAssignment)iter.next();
            wpids.add(Long.toString(((TimesheetObject)timesheetAssignment).defaultTaskId));

            if (timesheetAssignment.getSlotList().intersects(saveStart, saveEnd))
            {
                int portionStatus = timesheetAssignment.getStatus(saveStart, saveEnd);
                if (portionStatus > rangeStatus)
                    rangeStatus = portionStatus;
            }
        }
        // The fetched map holds the server copies used below for the concurrency comparison, keyed
        // by formatKey of task and default task id.
        HashMap cachedAssignmentsMap = ProjectHierarchyManager.fetchAssignments(wpids, person.getResourceId(), true);

        // Starts at 7 and only falls as submitted assignments report their range status; a final
        // value of 3 or more switches the approval range to the displayed range.
        int minStatus = 7;

        for (Iterator aiter = assignmentList.iterator(); aiter.hasNext();)
        {
            TimesheetAssignment assignment = (TimesheetAssignment)aiter.next();

            boolean dataEmpty = false;

            // A null assignment, or one without a slot list, skips the emptiness and status work;
            // a non-null one still goes through the server comparison.
            if (assignment != null && assignment.getSlotList() != null)
            {
                boolean tasklistEmpty = true;
                if (assignment.ensureNotes(false) != null && assignment.ensureNotes(false).size() >= 1)
                {
                    tasklistEmpty = false;
                }

                // Assignments without any data populated by the user or imparted from the server are removed.
                if ((assignment.getSlotList().getMaxStatus() < 1) &&
                    tasklistEmpty &&
                    (assignment.getHours() == -1.0) &&
                    (assignment.getSecondSlotList() == null || (assignment.getSecondSlotList() != null && assignment.getSecondSlotList().getMaxStatus() < 1)) &&
                    (assignment.getUserDataBlock() == null || (assignment.getUserDataBlock() != null && assignment.getUserDataBlock().sameAs(new UserDataBlock()))))
                {
                    dataEmpty = true;
                }
                else if (saveKind == 3 && !beforeLock)
                {
                    // A daySelection overrides contiguous selection.
                    if (daySelection != null)
                    {
                        // Only days at status 1 or 2 take the save kind; other days, such as ones
                        // already submitted, are left as they are. After each assignment
                        // rangeStatus is set to the lowest range status seen so far, e.g.
                        // assignments at 3 then 1 leave it at 1.
                        for (Iterator i = daySelection.iterator(); i.hasNext();)
                        {
                            Slot daySlot = (Slot)i.next();
                            int daySubStatus = assignment.getStatus(daySlot.getStart(), daySlot.getEnd());
                            if (daySubStatus != 1 && daySubStatus != 2)
                            {
                                continue;
                            }
                            assignment.applySlotRange(daySlot.getStart(), daySlot.getEnd(), saveKind);
                        }

                        int portionStatus = assignment.getStatus(saveStart, saveEnd);
                        if (portionStatus < minStatus)
                        {
                            minStatus = portionStatus;
                        }

                        rangeStatus = minStatus;
                    }
                    else if (!beforeLock)
                    {
                        // When the save range equals the displayed range the whole range takes the
                        // save kind if its status is 1 or 2, and rangeStatus drops to any lower
                        // non-zero status; otherwise only the narrowed save range is changed and
                        // rangeStatus follows the running minimum as with a day selection.
                        if (rangeSlot.getStart() == saveSlot.getStart() && rangeSlot.getEnd() == saveSlot.getEnd())
                        {
                            dailyCase = true;
                            int portionStatus = assignment.getStatus(saveStart, saveEnd);
                            if (portionStatus == 1 || portionStatus == 2)
                            {
                                assignment.applySlotRange(saveStart, saveEnd, saveKind);
                            }

                            if (portionStatus > 0 && portionStatus < rangeStatus)
                            {
                                rangeStatus = portionStatus;
                            }
                        }
                        else
                        {
                            dailyCase = false;
                            int daySubStatus = assignment.getStatus(saveSlot.getStart(), saveSlot.getEnd());
                            if (daySubStatus == 1 || daySubStatus == 2)
                            {
                                assignment.applySlotRange(saveSlot.getStart(), saveSlot.getEnd(), saveKind);
                            }

                            int portionStatus = assignment.getStatus(saveStart, saveEnd);
                            if (portionStatus < minStatus)
                            {
                                minStatus = portionStatus;
                            }

                            rangeStatus = minStatus;
                        }
                    }
                }

                // Reset the gui level changed and notes flags.
                assignment.setModified(false);
                // Both flags are reset for every examined assignment, before it is known whether
                // the save succeeds.
                assignment.setNotesChanged(false);

                // Empty assignments in a DB state other than 2 are marked for deletion and still
                // saved; those in state 2 are detached from their basic assignment and dropped.
                // Either way bit 1 is set.
                if (dataEmpty)
                {
                    if (assignment.getDBstate() != 2)
                    {
                        assignment.markForDeletion();
                        result |= 2;
                    }
                    else
                    {
                        assignment.getAssignment2().setTimesheetAssignment((TimesheetAssignment)null);
                        assignment = null;
                        result |= 2;
                    }
                }
                else
                {
                    assignment.markSaved();
                }
            }

            // Without a server copy the local assignment is saved as new. With one, the registered
            // cached copy, or lacking it the local assignment, is compared with it over the
            // displayed range. A difference aborts the whole save with 1, or an exception in API
            // mode, before anything is persisted. Otherwise local content is merged into the
            // server copy, which becomes the registered timesheet assignment and is the row saved.
            if (assignment != null)
            {
                BasicAssignment basicAssignment = assignment.getAssignment2();
                TimesheetAssignment cachedAssignment = basicAssignment.getCachedTimesheetAssignment();
                // The comparison copy is looked up by the key fetchAssignments files it under:
                // formatKey(task id, work package (default task) id).
                TimesheetAssignment assignmentCompare = (TimesheetAssignment)cachedAssignmentsMap.get(ProjectHierarchyManager
                                                            .formatKey(((TimesheetObject)assignment).taskId, ((TimesheetObject)assignment).defaultTaskId));

                boolean differentData = false;

                if (assignmentCompare != null)
                {
                    if (cachedAssignment == null)
                    {
                        // candidate has been refreshed but isn't registered, do a range only assignment compare.
                        differentData = assignmentCompare.isDifferent(assignment, saveStart, saveEnd, true);
                    }
                    else
                    {
                        // Compare refreshed assignment range data to cached assignment range data.
                        differentData = cachedAssignment.isDifferent(assignmentCompare, saveStart, saveEnd, false);
                    }

                    if (differentData)
                    {
                        String msg =    resourceBundle.getString("Some_of_the_information_in") +
                                                resourceBundle.getString("by_another_user_since_you") +
                                                resourceBundle.getString("refresh_in_order_to_load_this") +
                                                resourceBundle.getString("the_current_operation_cannot");

                        if (Util.isApiMode())
                        {
                            Exception e = new TSConcurrencyException(msg);
                            throw new ApiRuntimeException(e, null);
                        }

                        MessageDialog.showMessage(msg, 0, "dlgTimesheetInfoChanged");

                        return 1;
                    }
                    else
                    {
                        log.debug("[" + basicAssignment.getDisplayName()
                                  + "] Data is not different during actively submitting date range." );
                        assignmentCompare.mergeContentsFrom(assignment, saveStart, saveEnd);
                        basicAssignment.setTimesheetAssignment(assignmentCompare);              // Sets assignment on basic assignment.
                        if (cachedAssignment != null)
                        {
                            // previousStatus keeps the cached status before this save; the worker
                            // uses it for approval updates and the minimum status, and the status
                            // request skips rows already at or above saveKind.
                            assignmentCompare.previousStatus = cachedAssignment.getStatus(saveStart, saveEnd);
                        }
                        rows.add(assignmentCompare);
                    }
                }
                else
                {
                    log.debug("[" + basicAssignment.getDisplayName()
                              + "] Timesheet assignment is new, no database version available for comparison." );
                    rows.add(assignment);
                    basicAssignment.setTimesheetAssignment(assignment);
                }
            }
        }

        // A submit whose lowest recorded status is 3 or more still uses the displayed range for
        // approvals.
        if (!dailyCase && saveKind == 3 && minStatus >= 3)
        {
            dailyCase = true;
        }

        Sandbox sandbox = Util.getSandbox();
        boolean timesheetApprovalsOn = sandbox.isTimesheetApprovalEnabled();
        boolean futureLookingApprovalsOn = sandbox.isFutureApprovalEnabled();

        ApprovalPerson approvalPerson = null;
        // The approval window covers the displayed range whenever either approval kind is on.
        if (timesheetApprovalsOn || futureLookingApprovalsOn)
        {
            sandbox.getApprovalWindow().setStart(saveStart);
            sandbox.getApprovalWindow().setEnd(saveEnd);
        }

        PlainDate appStartDate = new PlainDate(Util.getSandbox().getTimeZone());
        PlainDate appEndDate = new PlainDate(Util.getSandbox().getTimeZone());
        if (dailyCase)
        {
            appStartDate.setMillis(rangeSlot.getStart());
            appEndDate.setMillis(rangeSlot.getEnd());
        }
        else
        {
            appStartDate.setMillis(saveSlot.getStart());
            appEndDate.setMillis(saveSlot.getEnd());
        }

        // Future-looking approvals get one ApprovalPerson over the approval range; its status is 0
        // when rangeStatus is 0 and the save kind otherwise, and its minimum status starts at 7
        // and is lowered by the worker.
        if (futureLookingApprovalsOn)
        {
            approvalPerson = new ApprovalPerson(sandbox.getPersonRecord(person.getInternalId()));
            approvalPerson.setMinStatus(7);
            if (rangeStatus == 0)
            {
                approvalPerson.setStatus(rangeStatus);
            }
            else
            {
                approvalPerson.setStatus(saveKind);
            }
            approvalPerson.setStartDate(appStartDate);
            approvalPerson.setEndDate(appEndDate);
        }


        // defer operations unless a row requires an immediate save
        boolean deferOperations = true;

        // A single row whose delayed saver requires an immediate save clears deferOperations,
        // which becomes the worker's enabled flag.
        for (Iterator iter2 = rows.iterator(); iter2.hasNext(); )
        {
            TimesheetAssignment row = (TimesheetAssignment) iter2.next();

            if (row != null && row.hasDelayedSave() && row.getDelayedSave().requiresImmediateSave())
            {
                deferOperations = false;
            }
        }

        final Sandbox finalSandbox = sandbox;
        final boolean finalTimesheetApprovalsOn = timesheetApprovalsOn;
        // The rows, save kind and approval person are handed to the worker as its three parameters
        // and read back inside doWork. doWork opens one remote save session for all rows; per row
        // it collects refresh data, sends the exposed fields, commits any delayed saver, updates
        // timesheet approval and workflow states and feeds the approval person. Session errors and
        // any thrown failure come back in a DBWorkerStatus.
        WorkerThreadManager notifyThread = new WorkerThreadManager(10000,
                                                                   rows,
                                                                   new Integer(saveKind),
                                                                   approvalPerson)
        {
            @Override
            public Object doWork(WorkerThreadManager managerInst)
            {
                DBWorkerStatus status = new DBWorkerStatus();

                try
                {
                    ApprovalPerson approvalPerson = (ApprovalPerson)managerInst.getThirdParam();
                    int saveKind = ((Integer)managerInst.getSecondParam()).intValue();
                    ArrayList rows = (ArrayList)managerInst.getFirstParam();

                    managerInst.setStatusMessage(resourceBundle.getString("Saving_timesheet_information_"));

                    // The blank assignment serves only to open and close the shared save session
                    // used by every row.
                    TimesheetAssignment bogus = new TimesheetAssignment();
                    final PersistentObject.RemoteSaveSession session = bogus.beginRemoteSave( Client.getServerUrl(),
                                                                                              Client.getSessionId(),
                                                                                              false,
                                                                                              true,
                                                                                              TimesheetObject.getExposedFields(finalSandbox));
                    // If the row loop fails the session is still ended, any error from ending it
                    // is only logged, and the original failure is rethrown to be stored in
                    // status.failure; on success the errors returned by endRemoteSave are kept.
                    try
                    {
                    final DataProviderEvent.FallbackDataEvent objInstRefreshEvt = new DataProviderEvent.FallbackDataEvent(
                                                                     9, finalSandbox);
                    final DataProviderEvent.FallbackDataEvent clientNotifyEvt = new DataProviderEvent.FallbackDataEvent(
                                                                     3, finalSandbox);

                    for (Iterator manifestIter = rows.iterator(); manifestIter.hasNext(); )
                    {
                        TimesheetAssignment row = (TimesheetAssignment) manifestIter.next();

                        if (row != null)
                        {
                            LinkedNodeList refreshFEDataList = new LinkedNodeList();
                            if (row.hasDelayedSave())
                            {
                                row.getDelayedSave().collectRefreshData(refreshFEDataList, 32L);
                            }

                            row.remoteStateUpdate(session, TimesheetObject.getExposedFields(finalSandbox));

                            if (row.hasDelayedSave())
                            {
                                ((DelayedSaveProvider.TheDelayedSaver)row.getDelayedSave()).commit();
                            }

                            if (finalTimesheetApprovalsOn)
                            {
                                // The second argument is true when the row's previous status
                                // differs from the save kind.
                                finalSandbox.updateTimesheetApproval(row, row.previousStatus != saveKind, objInstRefreshEvt, clientNotifyEvt);
                            }

                            WorkFlowInfoProvider.Utilities.refreshStates(finalSandbox, refreshFEDataList, 32L, 111);

                            if (approvalPerson != null)
                            {
                                // Determine the lowest status in the list
                                int previousStatus = row.previousStatus;
                                // Only non-zero previous statuses lower the minimum, e.g. rows at
                                // 0, 3 and 2 bring it from 7 to 2.
                                if (previousStatus > 0 && previousStatus < approvalPerson.getMinStatus())
                                {
                                    approvalPerson.setMinStatus(previousStatus);
                                }

                                approvalPerson.addTimesheetObject(new ApprovalTimesheetObject(finalSandbox, row));
                            }
                        }
                    }

                    // The approval person is sent in a one-element list only after every row was
                    // processed.
                    if (futureLookingApprovalsOn && approvalPerson != null)
                    {
                        LinkedNodeList holderList = new LinkedNodeList();
                        holderList.add(approvalPerson);

                        finalSandbox.updateApprovalStatus(holderList, saveKind);
                    }

                    }
                    catch (Throwable loopFailure)
                    {
                        try
                        {
                            bogus.endRemoteSave(session);
                        }
                        catch (Throwable endFailure)
                        {
                            log.debug("Remote save session could not be ended: " + endFailure);
                        }
                        throw loopFailure;
                    }
                    status.errors = bogus.endRemoteSave(session);
                }
                catch (Throwable thr)
                {
                    status.failure = thr;
                }

                // Return errors back to main thread.
                return status;
            }
        };

        notifyThread.enabled = deferOperations;
        notifyThread.executeDefault();

        // A cancelled worker returns 1 without reporting errors or requesting any status change.
        if (notifyThread.wasCancelled())
        {
            return 1;
        }

        DBWorkerStatus status = (DBWorkerStatus)notifyThread.getResult();
        List errors = status.errors;

        // Server errors are reported but leave bit 0 clear; only a thrown failure sets it.
        if (errors != null && !errors.isEmpty())
        {
            // Post all status errors to the error manager.
            ErrorProcessing.reportMessage("Database save errors issued by server:" + ServletError.errListToString(errors, true, true));
        }

        if (status.failure != null)
        {
            ErrorProcessing.report(status.failure);

            result |= 1;
        }

         // Skipped when the whole save lies before the lock boundary. Otherwise one
         // StatusChangePerson covers the approval range and only rows whose previous status is
         // below saveKind are added, e.g. with saveKind 3 a row at 1 is included and a row at 3 is
         // not. A non-empty return string is thrown, reported and sets bit 0.
         if (!beforeLock)
         {
            try
            {
               LinkedNodeList holder = new LinkedNodeList();
               StatusChangePerson statusChange1 = new StatusChangePerson(person.getExternalId(), appStartDate,
                                                                                appEndDate, person.getInternalId());

               // Iterate over the saved rows and add to the batch update collection.
               for (Iterator iter2 = rows.iterator(); iter2.hasNext(); )
               {
                  TimesheetAssignment row = (TimesheetAssignment) iter2.next();

                  // Exclude assignments already at the status.
                  if (row.previousStatus < saveKind)
                  {
                     statusChange1.addIDs(row.getProject2().mID, row.getAssignment2().getHierarchyKey(), row.previousStatus);
                  }
               }

               holder.add(statusChange1);

               String rc = TimesheetStatusProcessor.requestStatusUpdate(holder, saveKind, false);

               if ( (rc != null) && (rc.length() > 0) )
               {
                  throw new ExtException(rc);
               }
            }
            catch (Throwable thr)
            {
               ErrorProcessing.reportWithContext(thr, "Exception caught while updating Timesheet status.");
               result |= 1;
            }
         }

        return result;
    }

    /**
     * Returns false only when the user answers 1; answer 0, or disabled dialogs, saves and
     * refreshes, and any other answer goes on without saving. With no changes it returns true at
     * once.
     */
    public boolean confirmSaveChanges()
    {
        String title = resourceBundle.getString("Timesheet");

        if (dataModel.hasChanges())
        {
            int save = 0;

            if (Util.areDialogsEnabled())
            {
                save = MessageDialog.showAlertConfirm(null, resourceBundle.getString("Confirm_Save"),
                                                      title, "dlgTimesheetModsDetected");
            }
            else
            {
                log.info(title + " : defaulting to Yes due to dialog suppression");
            }

            if (save == 0)
            {
                saveAndRefresh();
            }
            else if (save == 1)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getTitle()
    {
        return resourceBundle.getString("Timesheet1");
    }

    /**
     * Prefixed with the parent's name, so each parent gets its own component name and resource
     * keys.
     */
    @Override
    public String getPluginName()
    {
        return pluginParent.getName3() + "plugTimesheet";
    }

    /** One date picks the timesheet period: no start/end range. */
    @Override
    public boolean isRangeEnabled()
    {
        // One date picks the period, so the date control offers no separate range.
        return false;
    }

    /**
     * Plain save: expands everything so all rows are saved, saves with kind 1 and type 0, rebuilds
     * the tree when bit 1 reports removed rows, then refreshes action states. Always returns true,
     * even after a failed save.
     */
    public boolean saveAndRefresh()
    {
        expandAll();

        final int rowStructureModified = saveTimesheet(1, 0);
        boolean hasRowStructureModified = ((rowStructureModified & 2) == 2);
        if (hasRowStructureModified)
        {
            applyTimeSpan(startDate, endDate, resourceControl.getSelectedId());
            updateData(true);
        }

        refreshData();


        return true;
    }

    /**
     * Every node from the root down is expanded depth first; the row index is then rebuilt so the
     * newly visible rows get row numbers.
     */
    public void expandAll()
    {
        Enumeration paths = ((TimesheetTreeNode)tree.getRoot()).depthFirstEnumeration();
        while (paths.hasMoreElements())
        {
            ((TimesheetTreeNode)paths.nextElement()).setExpanded(true);
        }
        tree.rebuildRowIndex();
        grid.repaintCells(-1, -1, -1, -1);
    }

    /**
     * After this, rows under collapsed nodes leave the row index, which is why save and submit
     * call expandAll before walking the tree.
     */
    public void collapseAll()
    {
        Enumeration paths = ((TimesheetTreeNode)tree.getRoot()).depthFirstEnumeration();
        while (paths.hasMoreElements())
        {
            ((TimesheetTreeNode)paths.nextElement()).setExpanded(false);
        }
        tree.rebuildRowIndex();
        grid.repaintCells(-1, -1, -1, -1);
    }

    /**
     * Defaults for the dialog come from the node: a project node gives its project id and key; a
     * task node gives the enclosing project's id and key, when found, plus the task id and outline
     * code. A null node, or one with neither, leaves all defaults at -1 or null.
     */
    public boolean addAssignment(TimesheetTreeNode initialNode)
    {
        long defaultProjectId = -1;
        long defaultTaskId = -1;
        String defaultProjectKey = null;
        String defaultTaskKey = null;

        if (initialNode != null)
        {
            if (initialNode.project != null)
            {
                defaultProjectId = initialNode.project.mInternalID;
                defaultProjectKey = initialNode.project.mID;
            }
            else if (initialNode.task != null)
            {
                TimesheetTreeNode project = initialNode.findProjectNode();
                if (project != null && project.project != null)
                {
                    defaultProjectId = project.project.mInternalID;
                    defaultProjectKey = project.project.mID;
                }
                defaultTaskId = initialNode.task.internalId;
                defaultTaskKey = initialNode.task.outlineCode;
            }
        }

        // The dialog receives the tree's key set and caches and the current period; on result 1
        // the chosen tasks are added, the tree is rebuilt for the selected person and the models
        // are rebound.
        AddTaskDlg dlg = new AddTaskDlg(Client.getMainFrame(), 0,
                                        tree.assignmentKeys, tree.projectCache,
                                        tree.workPackageCache,
                                        resourceBundle.getString("Add_Assignment"),
                                        resourceControl.getSelectedPerson(),
                                        resourceControl.getSelectedId(),
                                        startDate,
                                        endDate,
                                        true, // allow selecting tasks
                                        defaultProjectId, defaultProjectKey, 
                                        defaultTaskId, defaultTaskKey);
        dlg.setName("dlgAddAssignment");
        dlg.setHelpPage("dlgAddAssignment");
        dlg.showCentered(Client.getMainFrame());

        if (dlg.getResult() == 1)
        {
            tree.addNewTasks(dlg.getSelectedTasks(), startDate, endDate);
            tree.rebuildTree(startDate, endDate, resourceControl.getSelectedId(), false);
            refreshTreeModels();
            updateData(true);
        }

        dlg.dispose();
        // Returns true whether or not anything was added.
        return true;
    }

    /**
     *
     * @param spanStart long - millisecond representation of start of time span
     * @param spanEnd long - millisecond representation of end of time span
     * @param splitPoint long -  millisecond representation of split (e.g. 'month end' for fiscal year)
     * @return int[] - the lowest non-zero status before and after the split point.
     */
    public int[] getPortionStatus(long spanStart, long spanEnd, long splitPoint)
    {
        // Lowest non-zero status per portion, 0 meaning none was found. Example: assignment rows
        // whose first portions are at 2, 0 and 1 give 1. The loop covers row indexes below
        // getNumRows() - 1 and looks only at assignment nodes that have a slot list.
        int firstPortionStatus = 0;
        int lastPortionStatus = 0;

        for (int i = 0; i < dataModel.getNumRows() - 1; ++i)
        {
            TimesheetTreeNode node = tree.getNodeAtRow(i);

            if (node != null && node.isAssignment)
            {
                TimesheetSlotList slotList = node.getSlotList(false);

                if (slotList != null)
                {
                    int firstCheck = slotList.getRangeStatus(spanStart, splitPoint);
                    int lastCheck = slotList.getRangeStatus(splitPoint, spanEnd);

                    if (((firstCheck < firstPortionStatus) ||
                                             (firstPortionStatus == 0)) &&
                                            (firstCheck != 0))
                    {
                        firstPortionStatus = firstCheck;
                    }

                    if (((lastCheck < lastPortionStatus) ||
                                             (lastPortionStatus == 0)) &&
                                            (lastCheck != 0))
                    {
                        lastPortionStatus = lastCheck;
                    }
                }
            }
        }

        return new int[] { firstPortionStatus, lastPortionStatus };
    }

    /**
     * Example: first portion at 3 and last at 1 gives 2, submit only after the split; first at 1
     * and last at 3 gives 1; both below 3 gives 0, the whole span.
     */
    public int getSubmitKind(long spanStart, long spanEnd, long splitPoint)
    {
        int[] portionStatus = getPortionStatus(spanStart, spanEnd, splitPoint);
        int firstPortionStatus = portionStatus[0];
        int lastPortionStatus = portionStatus[1];

        int result = 0;                               // submit all

        if (firstPortionStatus >= 3)
        {
            result = 2; // submit last portion only
        }
        else if (lastPortionStatus >= 3)
        {
            result = 1; // submit first only
        }

        return result;
    }

    /**
     * Returns the submit kind and the kind to allow; -1 in the second position means the user
     * cancelled.
     */
    public int[] submitTimesheet(String msgPrefix)
    {
        int submitType = 0;
        int kindOfSubmitToAllow = 0;

        //expand all nodes in the tree, otherwise collapsed assignments are not included.
        expandAll();

        PlainDate monthEnd = Util.getSandbox().getSettings().getEndOfMonthDate(
                                      startDate, endDate);

        if (monthEnd != null)
        {
            // The month end splits the displayed period, and the portion statuses decide which
            // side may still be submitted before the user is asked.
            submitType = getSubmitKind(startDate.getMillis(), endDate.getMillis(), monthEnd.getMillis());
            kindOfSubmitToAllow = determineSubmitKind(submitType, msgPrefix);
        }
        else if (Util.getSandbox().getSettings().getAllowEndOfMonth())
        {
            // Without a month end but with end-of-month allowed, only a plain confirmation is
            // asked; answer 1 cancels and any other submits the whole span (kind 0).
            int response = MessageDialog.showConfirm(resourceBundle,
                                               "Once_you_submit_your_timesheet_",
                                               "Confirm_Submit", "dlgConfirmSubmit");
            if (response == 1)
            {
                kindOfSubmitToAllow = -1;
            }
        }

        return new int[] { submitType, kindOfSubmitToAllow };
    }

    /**
     * Turns the submit kind into the save type to use after asking the user, with -1 meaning
     * cancel.
     */
    private int determineSubmitKind(int submitKind, String messPrefix)
    {
        int kindOfSubmitToAllow = 0;
        int response;

        switch (submitKind)
        {
        // For a full-span submit the partial-submit prompt decides: 0 allows kind 1 (up to the
        // month end), 2 cancels and any other answer keeps 0, the whole span.
        case 0 : // all
            response = MessageDialog.showAlertConfirm(messPrefix,
                                                      resourceBundle.getString("Submit_partial_Timesheet_"),
                                                      "dlgSubmitPartialTimesheet");
            if (response == 0)
            {
                kindOfSubmitToAllow = 1;
            }
            else if (response == 2)
            {
                kindOfSubmitToAllow = -1;
            }

            break;
        // For kinds 1 and 2 a confirmation is asked; answer 1 cancels and any other keeps the same
        // kind.
        case 1 :
            response = MessageDialog.showConfirm(resourceBundle.getString("Once_you_submit_your_timesheet_"),
                                                 resourceBundle.getString("Confirm_Submit"), "dlgConfirmSubmit");
            if (response == 1)
            {
                kindOfSubmitToAllow = -1;
            }
            else
            {
                kindOfSubmitToAllow = 1;
            }
            break;
        case 2 :
            response = MessageDialog.showConfirm(resourceBundle.getString("Once_you_submit_your_timesheet_"),
                                                 resourceBundle.getString("Confirm_Submit"), "dlgConfirmSubmit");
            if (response == 1)
            {
                kindOfSubmitToAllow = -1;
            }
            else
            {
                kindOfSubmitToAllow = 2;
            }
            break;
        default :
            Verify.check(false, "Invalid return value of determineKindOfSubmitsToAllow (should never happen.");
            break;
        }

        return kindOfSubmitToAllow;
    }

    /**
     * When end-of-month is not allowed, a confirmation comes first, with day-selection wording
     * when that setting is on; any answer but 0 cancels. The period is then called month, or
     * fiscal period when the end-of-month calendar setting is above 0, and that word goes into the
     * prompt prefix.
     */
    @Override
    public boolean submit()
    {
        int response;

        if (!Util.getSandbox().getSettings().getAllowEndOfMonth())
        {
            if (Util.getSandbox().getSettings().getAllowIndividualDaySelection())
            {
                response = MessageDialog.showConfirm(resourceBundle.getString("Once_you_submit_your_timesheet_2"),
                                                     resourceBundle.getString("Confirm_Submit"),
                                                     "dlgConfirmSubmitDays");
            }
            else
            {
                response = MessageDialog.showConfirm(resourceBundle.getString("Once_you_submit_your_timesheet_"),
                                                     resourceBundle.getString("Confirm_Submit"), "dlgConfirmSubmit");
            }

            if (response != 0)
            {
                return false;
            }
        }

        String periodName = resourceBundle.getString("month");

        if (Util.getSandbox().getSettings().getEndOfMonthCalendar() > 0)
        {
            periodName = resourceBundle.getString("fiscal_period");
        }

        String onceSubmitted = MessageFormat.format(resourceBundle.getString("This_Timesheet_includes_the"), periodName);

        int[] submitTypes = submitTimesheet(onceSubmitted);
        // A -1 from submitTimesheet means the user cancelled, so nothing is saved.
        if (submitTypes[1] == -1)
        {
            return false;
        }

        finishSubmit(submitTypes[0], submitTypes[1]);
        return true;
    }

    /**
     * The second value becomes saveTimesheet's saveType with saveKind 3. The tree is rebuilt when
     * rows were removed, data and action states are refreshed, and message 175 is sent from this
     * plugin through the dispatcher.
     */
    public void finishSubmit(final int lastSubmitType, final int nextSubmitType)
    {
        final int rowStructureModified = saveTimesheet(3, nextSubmitType);

        boolean hasRowStructureModified = ((rowStructureModified & 2) == 2);

        if (hasRowStructureModified)
        {
            applyTimeSpan(startDate, endDate, resourceControl.getSelectedId());
        }

        updateData(true);
        refreshData();

        grid.repaintCells(-1, -1, -1, -1);

        Util.getSandbox().getMessageDispatcher().sendMessage(this, 175);
    }

    /**
     * Forwards its lists in the same order to addDaySlots with applyTimeRuleSplit false, so added
     * slots get status 1.
     */
    public static void addDefaultSlots(Person person, Slot spanSlot, List assignmentList,
                                       List selectedTasks, HashMap cachedAssignmentsMap)
    {
        addDaySlots(person, spanSlot, assignmentList, selectedTasks, false, cachedAssignmentsMap);
    }

    /**
     *
     * @param person Person
     * @param spanSlot Slot
     * @param daySlots List days to fill; when null, one slot per day of spanSlot after the lock date
     * @param selectedTasks List
     * @param applyTimeRuleSplit boolean status given to the added slots: 5 if set, 1 otherwise
     * @param cachedAssignmentsMap HashMap
     */
    public static void addDaySlots(Person person, Slot spanSlot, List daySlots,
                                   List selectedTasks, boolean applyTimeRuleSplit, HashMap cachedAssignmentsMap)
    {

        // A null list becomes one day-long slot per day from the span start while before the span
        // end, leaving out days that end on or before the lock boundary. Example: a three-day span
        // from D with the boundary at D plus one day keeps the second and third days only.
        if (daySlots == null)
        {
            daySlots = new ArrayList();

            long onDay = spanSlot.getStart();
            long nextDay = onDay + 86400000L;

            PlainDate lockDate = Util.getSandbox().getSettings().getTimesheetLockDatePlusOneDay(person.getOrganizationId());
            while (onDay < spanSlot.getEnd())
            {
                nextDay = onDay + 86400000L;

                if (lockDate != null)
                {
                    if (nextDay > lockDate.getMillis())   // not lock date, nor prior to
                    {
                        daySlots.add(new Slot(onDay, nextDay));
                    }
                }
                else
                {
                    daySlots.add(new Slot(onDay, nextDay));
                }

                onDay = nextDay;
            }
        }

        // With no days to fill nothing is changed.
        if (daySlots.size() == 0)
        {
            return;
        }

        // The first and last day slot bound the span tested against existing slots below.
        long spanStartTime = ((Slot)daySlots.get(0)).getStart();
        long spanEndTime = ((Slot)daySlots.get(daySlots.size() - 1)).getEnd();

        for (Iterator iter = selectedTasks.iterator(); iter.hasNext();)
        {
            TimesheetAssignment assignment = (TimesheetAssignment)iter.next();
            // Locked assignments receive no default slots and no effort update.
            if (assignment.isLocked())
            {
                continue;
            }
            TimesheetSlotList actualList = assignment.ensureSlotList(false);

            // When a map is given the assignment must be in it; if that cached assignment has both
            // enrichment flags set, defaults are added only when the assignment already has slots
            // in the span and skipped otherwise.
            if (cachedAssignmentsMap != null)
            {
                BasicAssignment cachedAssignment = (BasicAssignment)cachedAssignmentsMap.get(Long.toString(assignment.getAssignment2().getAssignmentUid()));
                Verify.check(cachedAssignment != null, "Expected non-null matching assignment!");

                if (cachedAssignment != null && cachedAssignment.projectEnriched && cachedAssignment.assetEnriched)
                {
                    if (actualList != null && actualList.intersects(spanStartTime, spanEndTime))
                    {
                        ;  // existing slots in the span are kept
                    }
                    else
                    {
                        continue;   // skip adding default actual data
                    }
                }
            }

            if (actualList == null)
            {
                actualList = assignment.ensureSlotList(true);
            }
            for (Iterator i3 = daySlots.iterator(); i3.hasNext();)
            {
                Slot daySlot = (Slot)i3.next();
                long daySlotStart = daySlot.getStart();
                long daySlotEnd = daySlot.getEnd();
                // Only days the slot list does not already cover get a zero-effort slot, with
                // status 5 for the time-rule split and 1 otherwise, and the assignment's DB state
                // is set to 3.
                if (!actualList.intersects(daySlotStart, daySlotEnd))
                {
                    int resultStatus = applyTimeRuleSplit ? 5 : 1;
                    actualList.addSlot(new TimesheetSlot(daySlotStart, daySlotEnd, 0d, resultStatus));
                    assignment.setDBstate(3);
                }

                // Effort is refreshed for every day, including days that already had a slot.
                updateAssignmentEffort(daySlotStart, daySlotEnd, assignment);
            }
        }
    }

    /**
     * Sets the effort of the given span from the field engine actuals or the assignment's user data.
     *
     * @param spanStartTime
     * @param spanEndTime
     * @param assignment
     */
    private static void updateAssignmentEffort(final long spanStartTime, final long spanEndTime,
                                               TimesheetAssignment assignment)
    {
        // Reads actual effort for the span from the assignment through the field when it has no
        // basic assignment, otherwise from the basic assignment's user data block if present;
        // without data nothing is added.
        Sandbox api = Util.getSandbox();

        double realEffort = 0.0;

        Slot slot = new Slot(spanStartTime, spanEndTime);

        // Fetch the FE actuals or assignment's UDB actuals.
        FieldEffortData fed = null;
        Field field = api.getAssignmentFields().actualEffortField;
        BasicAssignment ba = assignment.getAssignment2();
        if (ba == null)
        {
            fed = (FieldEffortData)field.getData(api, assignment, slot);
        }
        else
        {
            if (ba.getUserDataBlock() != null)
            {
                fed = (FieldEffortData)ba.getUserDataBlock().getFieldData(api, field, slot);
            }
        }

        if (fed != null)
        {
            realEffort = fed.getEffort();
            // The slot stores effort divided by the span's duration, e.g. an effort of 8 over a
            // duration of 2 stores 4, and is added to the secondary slot list.
            TimesheetSlot tSlot = new TimesheetSlot(
                                          slot.getStart(), slot.getEnd(), (realEffort / slot.getDuration()));
            assignment.ensureSecondSlotList(true);
            assignment.addSecondarySlot(tSlot);
        }
    }

    /**
     * return true if there are hard violations
     */
    public boolean checkTimeRuleViolations()
    {
        // first save
        confirmSaveChanges();

        // Pending changes are offered for saving first. The schedule lookup mirrors
        // evaluateTimeRules: the tree's schedule for the logged-in user, then the labor resource,
        // then personal resource data. The rules run over the whole displayed period and the
        // dialog has no default option.
        Person person = resourceControl.getSelectedPerson();

        PlainDate startDateForModifiedRange = new PlainDate(startDate);

        WorkSchedule workSchedule = null;

        // if the user is me, then use the calendar and other objects in the new working sandbox
        if (Client.getUser().getInternalId() == person.getResourceId())
        {
            workSchedule = tree.getWorkSchedule();
        }
        if (workSchedule == null)
        {
            LaborResource laborResource = sandbox.getLaborResource(person.getResourceId());
            if (laborResource != null)
            {
                workSchedule = laborResource.getWorkSchedule();
            }
            else
            {
                log.debug("Resource could not be found in Published list for Calendar, name = " +
                        person.getPersonName().getFullName());
            }
        }
        if (workSchedule == null)
        {
            PersonalResData dataResource = CalendarPlugin.fetchPersonalResData(sandbox, person.getResourceId());
            if (dataResource != null)
            {
                workSchedule = dataResource.getWorkSchedule().getMergedSchedule();
            }
        }

        TimeRuleDisplayDialog.TimeRuleViolations violations = TimeRuleDisplayDialog.evaluateRules(
                                    sandbox, Util.getSandbox().getSettings(), person, startDateForModifiedRange,
                                    this.endDate, workSchedule, this.getPeriodType());

        Vector timeRuleViolations = new Vector();
        timeRuleViolations.add(violations);

        int answer = 0;

        if (Util.areDialogsEnabled())
        {
            TimeRuleDisplayDialog timeRuleDisplayDialog =
                    new TimeRuleDisplayDialog(timeRuleViolations, 0, -1, true, this.getPeriodType());
            timeRuleDisplayDialog.show();
            answer = timeRuleDisplayDialog.getFieldData();
        }
        else
        {
            log.info("Time Rule Display Dialog defaulted to Yes due to dialog suppression.");
        }

        // The returned flag comes from the violations alone, whatever answer the dialog gave.
        return violations.hardViolation;
    }

    /**
     * @return isHierarchyChanged
     */
    public boolean updateSaveEnabled()
    {
        // A minimum slot count of 3 or more is treated as a changed hierarchy and disables save;
        // otherwise save is enabled when the model has changes and the client may edit. The flag
        // is returned for the submit and add-assignment rules in refreshData.
        boolean isHierarchyChanged = false;
        boolean hasChanges         = false;

        if (dataModel.getMinSlotCount() >= 3)
        {
            isHierarchyChanged = true;
        }

        if (dataModel.hasChanges())
        {
            hasChanges = true;
        }

        if (saveAction != null)
        {
            saveAction.setEnabled( ! isHierarchyChanged && hasChanges && Client.canEdit());
        }

        return isHierarchyChanged;
    }

    @Override
    public void refreshData()
    {
        // While isModified() holds, save and submit just follow whether the model has changes,
        // skipping the rights, hierarchy and lock checks below.
        if (isModified())
        {
            saveAction.setEnabled(dataModel.hasChanges());
            submitAction.setEnabled(dataModel.hasChanges());
            return;
        }

        boolean isHierarchyChanged = updateSaveEnabled();


        // now update submitActions
        Rights rights = null;
        rights = Client.getRights();

        // submit enable
        if (Util.getSandbox().getSettings().getAllowIndividualDaySelection())
        {
            // With single-day selection, submit also needs at least one selected slot; both
            // branches need edit rights, the rights bit and an unchanged hierarchy.
            submitAction.setEnabled(Client.canEdit() &&
                                             rights.hasRight(Rights.rightBit55Set) &&
                                             !isHierarchyChanged &&
                                             dataModel.hasSelectedSlots() && Client.canEdit());
        }
        else
        {
            submitAction.setEnabled(Client.canEdit() &&
                                             rights.hasRight(Rights.rightBit55Set) &&
                                             !isHierarchyChanged);
        }

        // Lock Rules override the submit button status
        final PlainDate lockDate = resourceControl != null && resourceControl.getSelectedPerson() != null ? Util.getSandbox().getSettings().getTimesheetLockDatePlusOneDay(resourceControl.getSelectedPerson().getOrganizationId()) : null;
        // The lock rule overrides the decision above: when a person is selected and the period
        // ends on or before the lock boundary, submit is disabled. Example: boundary on day 10 and
        // a period ending on day 10 disables it; ending on day 11 does not.
        if(lockDate !=null && endDate != null &&  endDate.getMillis() <= lockDate.getMillis())
        {
            submitAction.setEnabled(false);
        }


        // update add assignment button
        if (addTaskAction != null)
        {
            addTaskAction.setEnabled(Client.canEdit() && ! isHierarchyChanged);
        }

        // Debug logging only; the portion statuses computed here change no state.
        if (Util.isDebugEnabled())
        {
            PlainDate monthEnd = Util.getSandbox().getSettings().getEndOfMonthDate(
                                          startDate, endDate);

            if (monthEnd != null)
            {
                int[] portionStatus = getPortionStatus(startDate.getMillis(),
                                                       endDate.getMillis(), monthEnd.getMillis());
                int firstPortionStatus = portionStatus[0];
                int lastPortionStatus = portionStatus[1];

                String firstPortionString = TimesheetSlot.getStatusName(firstPortionStatus);
                String lastPortionString  = TimesheetSlot.getStatusName(lastPortionStatus);

                log.debug("Timesheet Status: firstPortion = " + firstPortionString
                                        + " lastPortion = " + lastPortionString);
            }
        }

    }

    /**
     * Reports the data model's minimum slot count, the same value compared with 3 for the
     * hierarchy test, not the tree row count that getVisibleRowCount gives.
     */
    public int getRowCount()
    {
        return dataModel.getMinSlotCount();
    }

    public  void onShow()
    {
    }

    @Override
    public boolean isTimeScaleVisible()
    {
        return true;
    }

    /**
     * View mode 0 maps to period type 2, mode 1 to 1 and any other mode to 0; the date control,
     * rules and day adjustment all take this value.
     */
    public int getPeriodType()
    {
        if (this.viewMode == 0)
        {
            return 2;
        }
        else if (this.viewMode == 1)
        {
            return 1;
        }
        return 0;
    }

    /**
     * The TimeBasedPlugin entry point always offers to save before changing dates.
     */
    @Override
    public boolean applyDate(TrackingDateComponent dc)
    {
        return applyDate(dc, true);
    }

    /**
     * Makes the date warning in applyDate appear at most once per plugin instance.
     */
    private boolean rangeWarningShown = false;

    public boolean applyDate(TrackingDateComponent dc, boolean checkSave)
    {
        // Nothing happens unless the date component holds a date. The start is floored to the
        // day, and the end is the start moved by the day adjustment for the period type.
        boolean result = false;

        if (dc.hasDate())
        {
            if (checkSave)
            {
                confirmSaveChanges();
            }

            startDate = (PlainDate)dc.getDate().clone();
            TimeScale.day.floor(startDate);

            // The warning shows once, the first time isModified() holds after a date change, and
            // only when messages are enabled; the flag is set even if messages are off.
            if (!rangeWarningShown)
            {
                if (isModified())
                {
                    rangeWarningShown = true;
                    if (Util.areMessagesEnabled())
                    {
                        MessageDialog.showMessage(resourceBundle, "startDateTooLarge", 0);
                    }
                }
            }

            // Example: if the day adjustment returns 6, endDate is six days after the floored
            // startDate, in the sandbox's time zone.
            endDate = new PlainDate(Util.getSandbox().getTimeZone(), startDate.getMillis());
            endDate.addDays(Util.getSandbox().getSettings().calculateDayAdjustment(startDate, 1, getPeriodType()));

            // The span is rebuilt and redrawn in full: tree, data model range, data events, action
            // states and both grids.
            applyTimeSpan(startDate, endDate, resourceControl.getSelectedId());
            dataModel.setDateRange(startDate, null);
            grid.fireDataChanged(false);
            updateData(true);
            refreshData();
            headerGrid.repaint();
            grid.repaintAll();

            result = true;
        }

        return result;
    }

    /**
     * Messages arriving before the first init are ignored.
     */
    @Override
    public void onMessage(Object arg, int type)
    {
        // This message may be received before init() is first called.
        if (firstLoad)
        {
            return;
        }

        boolean fromPlanPlugin = false;
        // check for refreshes
        switch (type)
        {
        // 129 sets fromPlanPlugin and falls through on purpose into the shared refresh handling of
        // 109 and 128.
        case 129:
            fromPlanPlugin = true;

        case 109:
        case 128:

            // 129 is handled only in view mode 1 and 128 only in view mode 0, while 109 is handled
            // in any mode; the refresh runs only when the panel is showing.
            if (fromPlanPlugin && viewMode != 1)
            {
                return;
            }

            if (type == 128
                    && viewMode != 0)
            {
                return;
            }

            if (refreshIfShowing())
            {
                refreshData(true, false);
            }
            break;

        // 111 refreshes the grid and the save state only when the argument is a report panel.
        case 111:
            if (arg instanceof MasterReport.ReportPanel)
            {
                refreshGrid();
                updateSaveEnabled();
            }
            break;

        default:
            break;
        }
    }

    /**
     * Always commits the selected preference; with refreshData false nothing else happens.
     */
    public void refreshView(boolean refreshData)
    {
        refreshData(refreshData, true);
    }

    public void refreshData(boolean refreshData, final boolean saving)
    {
        // Measured first, before the commit below, so the comparison sees the preferences as they
        // stood when this call began.
        boolean prefsChanged = preferencesDiffer(
                                       (TimesheetPreference)preferenceContainer.getPreferenceManager().getActive(),
                                       preferenceContainer.getWorkingCopy());

        // commit currently selected preference and make that active
        preferenceContainer.setActivePreference((TimesheetPreference)preferenceContainer.getPreferenceManager().getActive());
        preferenceContainer.commit();

        // A change that affects rows triggers a full reload, passing saving as the force-save
        // flag; otherwise only the grid is refreshed.
        if (refreshData)
        {
            if (prefsChanged)
            {
                reload(false, saving /* forceSave */);
            }
            else
            {
                refreshGrid();
            }

        }
    }

    /**
     * Detect view preference changes which require a reload to take effect.
     *
     * @param originalPref TimesheetPreference basis of difference
     * @param newPref TimesheetPreference the differencer
     * @return boolean if the preferences require a grid reload
     */
    public static boolean preferencesDiffer(TimesheetPreference originalPref,
                                            TimesheetPreference newPref)
    {

        // The first differing flag among tasks, non-project, compact view, empty rows, corrections
        // and totals decides; then option group 14 is compared by count and entry by entry with
        // !=. Example: equal flags but 3 options before and 4 after counts as changed without
        // comparing entries.
        boolean changed = false;

        if (originalPref.isIncludeTasks() != newPref.isIncludeTasks())
        {
            changed = true;
        }
        else if (originalPref.isIncludeNonProject() != newPref.isIncludeNonProject())
        {
            changed = true;
        }
        else if (originalPref.getGridPreferences(Util.getSandbox()).isCompactView() !=
                         newPref.getGridPreferences(Util.getSandbox()).isCompactView())
        {
            changed = true;

        }
        else if (originalPref.isHideEmptyRows() != newPref.isHideEmptyRows())
        {
            changed = true;
        }
        else if (originalPref.isIncludeCorrections() != newPref.isIncludeCorrections())
        {
            changed = true;
        }
        else if (originalPref.isIncludeTotals() != newPref.isIncludeTotals())
        {
            changed = true;
        }
        else
        {
            int colCount = originalPref.getGridPreferences(Util.getSandbox()).viewOptions.getOptionCount(14);
            if (colCount != newPref.getGridPreferences(Util.getSandbox()).viewOptions.getOptionCount(14))
            {
                changed = true;
            }
            else
            {
                for (int i = 0; i < colCount && !changed; ++i)
                {
                    if (originalPref.getGridPreferences(Util.getSandbox()).viewOptions.getOption(14, i) !=
                                            newPref.getGridPreferences(Util.getSandbox()).viewOptions.getOption(14, i))
                    {
                        changed = true;
                    }
                }
            }
        }

        // if the sandbox properties allow for it, then compare the time scale as well
        if (Util.getSandbox().getSettings().getAllowUserToIndividuallyModifyTimePreferences())
        {
            // Checked only when users may modify their own time preferences, even after an earlier
            // change was found; two null scales count as equal and one null as changed.
            TimeScale oldCalResource = originalPref.getTimeScale();
            TimeScale newCalResource = newPref.getTimeScale();

            if ((oldCalResource != null) && (newCalResource != null))
            {
                if (!oldCalResource.equals(newCalResource))
                {
                    changed = true;
                }
            }
            else if (oldCalResource != newCalResource)
            {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Base for the plugin's own actions: resource keys get the plugin-name prefix and focus and
     * container resolve to this panel.
     */
    class TimesheetAction extends ExtAction implements ExtActionListener
    {
        public TimesheetAction(ResourceBundle rb, String name, String helpLabelName, Icon icon, FocusOwnerProvider focusOwnerProvider, boolean putOnMenu)
        {
            super(rb, name, helpLabelName, icon, focusOwnerProvider, putOnMenu);
        }

        @Override
        public void setResourceKey(String resourceKey)
        {
            // Every key is stored as plugin name plus the given key.
            super.setResourceKey(getPluginName() + resourceKey);
        }

        @Override
        public Component getFocusComponent()
        {
            return TimesheetPlugin.this;
        }

        @Override
        public Container getContainer()
        {
            return TimesheetPlugin.this;
        }
    }

    class SaveAction extends TimesheetAction
    {

        public SaveAction()
        {
            super(
                resourceBundle,
                "_Save_ctrlS",
                "Save_data_as_working",
                ImageUtil.getIcon("save.png"),
                null, // focusOwnerProvider
                true  // putOnMenu
            );

            setResourceKey("Save");
            setPrimaryText("tbactionSaveAsWorking");
        }

        /**
         * Errors are reported instead of escaping the event handler, and the wait cursor is popped
         * in finally so it is restored even when saving throws.
         */
        @Override
        public void actionPerformed(final ActionEvent ae)
        {
            try
            {
                CursorMgr.pushWaitCursor();
                saveAndRefresh();
            }
            catch (Throwable e)
            {
                ErrorProcessing.report(e);
            }
            finally
            {
                CursorMgr.popCursor();
            }
        }

        /**
         * Same hierarchy and change test as updateSaveEnabled, but without the edit-right check.
         */
        @Override
        public void applyEnabled(ExtAction action)
        {
            boolean isHierarchyChanged = false;

            boolean hasChanges         = false;

            if (dataModel.getMinSlotCount() >= 3)
            {
                isHierarchyChanged = true;
            }

            if (dataModel.hasChanges())
            {
                hasChanges = true;
            }

            action.setEnabled( ! isHierarchyChanged && hasChanges);
        }
    }

    class AddTaskAction extends TimesheetAction
    {
        public AddTaskAction()
        {
            super(
                resourceBundle,
                "_Add_Assignment",
                "Add_project_or_non",
                ImageUtil.getIcon("miniasgnnew.png"),
                null, // focusOwnerProvider
                true  // putOnMenu
            );

            setResourceKey("AddAssignment");
            setPrimaryText("tbactionAddAssignment");
        }

        @Override
        public void actionPerformed(final ActionEvent ae)
        {
            // A null node opens the add dialog with no default project or task.
            addAssignment((TimesheetTreeNode)null);
        }

        /**
         * Enabled when the client may edit and the minimum slot count is below 3.
         */
        @Override
        public void applyEnabled(ExtAction action)
        {
            // nothing is enabled if rows are submitted
            boolean isHierarchyChanged = false;

            if (dataModel.getMinSlotCount() >= 3)
            {
                isHierarchyChanged = true;
            }

            action.setEnabled(Client.canEdit() && ! isHierarchyChanged);
        }
    }

    class ExpandAllAction extends TimesheetAction
    {

        public ExpandAllAction()
        {
            super(
                resourceBundle,
                "Ex_pand_All",
                "Expand_Timesheet_completely",
                ImageUtil.getIcon("expall.png"),
                null,
                true
            );

            setResourceKey("ExpandAll");
            setPrimaryText("tbactionExpandAll");
        }

        @Override
        public void actionPerformed(final ActionEvent ae)
        {
            expandAll();
        }
    }

    class CollapseAllAction extends TimesheetAction
    {

        public CollapseAllAction()
        {
            super(
                resourceBundle,
                "Co_llapse_All",
                "Collapse_Timesheet_completely",
                ImageUtil.getIcon("colall.png"),
                null, // focusOwnerProvider
                true  // putOnMenu
            );

            setResourceKey("CollapseAll");
            setPrimaryText("tbactionCollapseAll");
        }

        @Override
        public void actionPerformed(final ActionEvent ae)
        {
            collapseAll();
        }
    }

    class TimeRulesAction extends TimesheetAction
    {
        public TimeRulesAction()
        {
            super(
                resourceBundle,
                "_Evaluate_Time_Rules",
                "Evaluate_time_rules",
                ImageUtil.getIcon("miniasgn.png"),
                null, // focusOwnerProvider
                true  // putOnMenu
            );

            setResourceKey("EvaluateTimeRules");
        }

        @Override
        public void actionPerformed(final ActionEvent ae)
        {
            // The hard-violation result is not used here; the dialog inside is what the user sees.
            checkTimeRuleViolations();
        }
    }

    /**
     * Static so it can serve any TimeBasedPlugin; its resource key is prefixed with that plugin's
     * name and the plugin must also be a Component and Container.
     */
    public static class SubmitAction extends ExtAction implements ExtActionListener
    {
        /**
         * Mirrors the last setEnabled value so applyEnabled can reapply it to other action
         * instances.
         */
        public boolean enabled = false;

        public TimeBasedPlugin plugin;
        public SubmitAction(TimeBasedPlugin plugin)
        {
            super(
                resourceBundle,
                "Submit",
                "Submit_pending_data",
                ImageUtil.getIcon("submittimesheet.png"),
                null, // focusOwnerProvider
                true  // putOnMenu
            );

            this.plugin = plugin;
            setResourceKey(plugin.getPluginName() + "Submit");
            setPrimaryText("tbactionSubmit");
        }

        @Override
        public void applyEnabled(ExtAction action)
        {
            action.setEnabled(enabled);
        }

        @Override
        public Component getFocusComponent()
        {
            return (Component) plugin;
        }

        @Override
        public Container getContainer()
        {
            return (Container) plugin;
        }

        /**
         * Keeps the mirror in step with every enable change.
         */
        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            this.enabled = enabled;
        }

        @Override
        public void actionPerformed(final ActionEvent ae)
        {
            // Runs the plugin's whole submit flow, prompts included.
            plugin.submit();
        }
    }

    /**
     * View mode 1 reads list (27, 16L) and any other mode (28, 32L) from the logged-in user's
     * preferences.
     */
    @Override
    public ActiveItemPreferenceList getPreferenceList()
    {
        if (viewMode == 1)
        {
            return (ActiveItemPreferenceList)Client.getUser().getUserOptions().getPreferences().getList(27, 16L);
        }
        else
        {
            return (ActiveItemPreferenceList)Client.getUser().getUserOptions().getPreferences().getList(28, 32L);
        }
    }
	/**
	 * A fixed 28 whatever the view mode, unlike getPreferenceList.
	 */
	@Override
	public int getIndex()
	{
		return 28;
	}

    @Override
    public boolean isReadOnly()
    {
        return !Client.canEdit();
    }

    /**
     * Reports modified when the start date lies after TimesheetGrid.baseTime, whether or not data
     * is unsaved; refreshData and applyDate both branch on it.
     */
    @Override
    public boolean isModified()
    {
        if(startDate.getTimeInMillis() > TimesheetGrid.baseTime)
            return true;
        return false;
    }

	/**
	 * Filled and added in the constructor; its initializer runs before the constructor body even
	 * though it is declared last.
	 */
	private JPanel gridPanel = new JPanel();
}
