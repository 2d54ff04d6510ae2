/*
 * Keeps one user's stored preferences for the client: window placement, access control lists per
 * owner, view preferences, setup grid column models, sort and filter settings, and the options of
 * each module. There are two ways to build one. A new user gets defaults from the Sandbox
 * constructor; stored options go through the no-argument constructor and then readExternal. Either
 * way, applyOptions must then run so references are resolved against the sandbox and missing parts
 * get defaults. writeExternal streams the fields behind a version number, and readExternal reads
 * them back in the same order, gating each later item on that number. hasChanged and markSaved
 * compare byte snapshots of that same streamed form to tell whether anything changed since the
 * last save.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.approval.ApprovalOptions;
import com.selsaza.psnext.approval.ApprovalSummaryPrefItem;
import com.selsaza.psnext.approval.ApprovalUserOptions;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ShortcutPanel;
import com.selsaza.psnext.collaboration.CollaborationUserOptions;
import com.selsaza.psnext.collaboration.DocumentsUserOptions;
import com.selsaza.psnext.costmgr.CostMgrOptions;
import com.selsaza.psnext.criticalchain.SynchronizeProjectsDialog;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.mywork.MyWorkUserOptions;
import com.selsaza.psnext.mywork.TaskUserOptions;
import com.selsaza.psnext.mywork.TimesheetPersistentOptionData;
import com.selsaza.psnext.mywork.TimesheetUserOptions;
import com.selsaza.psnext.portfoliocontrol.PortfolioControlOptions;
import com.selsaza.psnext.projectcontrol.ProjectControlOptions;
import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.projectplanner.ActiveFilterDialog;
import com.selsaza.psnext.projectplanner.AssignDialog;
import com.selsaza.psnext.projectplanner.AssignmentOptions;
import com.selsaza.psnext.projectplanner.DefaultTimeScaleOptions;
import com.selsaza.psnext.projectplanner.FulfillSoftAssignmentsDialog;
import com.selsaza.psnext.projectplanner.OpenSaveDialog;
import com.selsaza.psnext.projectplanner.OverAllocationSearchDialog;
import com.selsaza.psnext.projectplanner.PlannerApprovalTimesheetOptions;
import com.selsaza.psnext.projectplanner.PooledRiskSetUpDialog;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ResourceLevel;
import com.selsaza.psnext.projectplanner.Scheduler;
import com.selsaza.psnext.projectplanner.SelectResourceDialog;
import com.selsaza.psnext.projectplanner.SortDialog;
import com.selsaza.psnext.projectplanner.SynchDialog;
import com.selsaza.psnext.projectplanner.UserDistrDataEditDialog;
import com.selsaza.psnext.reports.ReportsUserOptions;
import com.selsaza.psnext.resourcemgr.ResourceMgrOptions;
import com.selsaza.psnext.setup.TypePlugin;
import com.selsaza.psnext.sysadmin.SysAdminOptions;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.projectplanner.ActEffortDistributionOptions;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Observable;
import java.util.function.Supplier;

/*
 * Encapsulates always present user options.
 */
public class UserOptions implements Externalizable
{
    // CAUTION // CAUTION // CAUTION // CAUTION // CAUTION // CAUTION
    //
    // Be careful not to overwrite an existing/reserved version number.
    //
    // CAUTION // CAUTION // CAUTION // CAUTION // CAUTION // CAUTION

/**
    version  history...
    =======
    1   - inserted reports options data after my work options
    2   - inserted metrics data
    3   - timesheet options appear after metrics
    4   - inserted option map data after timesheet options
    6   - adding first sort options
    7   - adding second and third sort options
    9   - adding eighth grids
    9   - adding ninth grids
    10  - adding window state
    10  - adding sidebar width
    11  - adding window maximized boolean
    12  - adding open save multiuser flag
    13  - approval options moved into an ApprovalSummaryPrefItem of the view
          preferences (with 'Item' as first column)
    14  - adding new open save options
    15  - adding customData
    16  - adding user options for PortfolioControl
    17  - adding Project:ResourceLevel options
    18  - adding Resource Manager options here
    19  - adding 2 new filters
    20  - adding 2 new filters
    21  - adding 2 new filters
    22  - adding tenth grid
    23  - adding timesheet option data
    24  - adding over allocation search options
    25  - adding second and third grids
    26  - adding an extra filter
    27  - added Cost Mgr options
    28  - added Project Tree filters
    29  - added DocumentsSettings
    30  - adding extra filter
    31  - adding shortcut panel UserItemLists
    32  - adding Synchronize Projects sync preference
    33  - adding layoutItemMap
    34  - upgrading Project and Organization AccessControlList stored in options
*/

    static final private int version = 34;

    /**
     * Externalizable needs this public no-argument constructor to read a stream. It leaves every
     * field at its initializer: mostly null, sidebarWidth 200, flags 0. readExternal and then
     * applyOptions fill them in.
     */
    public UserOptions()
    {
        // do nothing
    } // end constructor

    /**
     * Builds the defaults for a user with no stored options, binding the dialog options to sandbox
     * s. s must supply the main, first, second and third sort contexts. Grid column models stay
     * null until a setter fills them. The module options such as cost or portfolio options, and
     * the layout map, are left for applyOptions to create.
     */
    public UserOptions( Sandbox s )
    {
        windowMaximized = false;
        sidebarWidth = 200;
        savedWindowState = null;

        // An empty table, so getAccessControlList gives null for every owner until
        // setAccessControlList stores a list.
        accessControlLists = new Hashtable();
        viewPreferences = new ViewPreferences( s );

        selectResourceOptions = new SelectResourceDialog.Options( s );
        assignOptions = new AssignDialog.Options( s );
        fulfillSoftAssignmentsOptions = new FulfillSoftAssignmentsDialog.Options( s );
        // The general sort options take the main sort context's nameField, while each numbered
        // sort option below takes its own context's field list.
        sortOptions = new SortDialog.Options( s, s.getMainSortContext().nameField );

        primaryFilterOptions = new ActiveFilterDialog.Options();
        secondaryFilterOptions = new ActiveFilterDialog.Options();
        tertiaryFilterOptions = new ActiveFilterDialog.Options();

        extraFilterOptions1 = new ActiveFilterDialog.Options();
        extraFilterOptions2 = new ActiveFilterDialog.Options();
        extraFilterOptions3 = new ActiveFilterDialog.Options();
        extraFilterOptions4 = new ActiveFilterDialog.Options();
        extraFilterOptions5 = new ActiveFilterDialog.Options();
        extraFilterOptions6 = new ActiveFilterDialog.Options();
        extraFilterOptions7 = new ActiveFilterDialog.Options();
        extraFilterOptions8 = new ActiveFilterDialog.Options();
        timesheetOptionData = new TimesheetPersistentOptionData();

        projectMruList = new ProjectMRUList( s );
        viewMetrics = new Scheduler.ViewMetrics();
        optionMap = new UserDistrDataEditDialog.OptionMap();

        firstSortOptions = new SortDialog.Options( s, s.getFirstSortContext().firstSortFields );
        secondSortOptions = new SortDialog.Options( s, s.getSecondSortContext().secondSortFields );
        thirdSortOptions = new SortDialog.Options( s, s.getThirdSortContext().thirdSortFields );

        // Open/save options start with no stored settings here; for streams older than version 14,
        // readExternal rebuilds them from the old rectangle and multi-user values instead.
        openSaveOptions = new OpenSaveDialog.Options( s, null, null, new ArrayList(), false );

        synchronizePreference = new SynchronizeProjectsDialog.SyncPreference();
        resourceLevelPreference = new ResourceLevel.Preference();

        pooledRiskOptions = new PooledRiskSetUpDialog.Options( s );

        overAllocationOptions = new OverAllocationSearchDialog.OptionsList();

        extraFilterOptions9 = new ActiveFilterDialog.Options();
        extraFilterOptions10 = new ActiveFilterDialog.Options();

        synchOptions = new SynchDialog.Options( s );

        projectTreeFilters = new ProjectTreePanel.FiltersList();

        primaryShortcutItems = new ShortcutPanel.UserItemList();
        secondaryShortcutItems = new ShortcutPanel.UserItemList();
    } // end 2-pass constructor

    /**
     * Shows only the window state and the last client tab, not the rest of the options.
     */
    public String toString()
    {
        return "Window State: " + windowState + "\n  Last client tab: " + lastClientTab;
    } // end toString

    /** The stored form of the options when last saved (see markSaved); null when not saved yet. */
    private transient byte[] savedForm;

    /**
     * Whether the options differ from what was last saved in this session; true when they were
     * not saved yet (or cannot be compared).
     */
    public boolean hasChanged()
    {
        // Serializes the options now and compares the result byte by byte with the snapshot
        // markSaved kept. Everything writeExternal streams counts, including the filtered view
        // preferences. Transient fields and dividerLocation do not count. For example, before the
        // first markSaved, savedForm is null, so the answer is true even with no edits.
        byte[] now = storedForm();
        return now == null || savedForm == null || !Arrays.equals(now, savedForm);
    }

    /** Notes the options as saved as they are now (called when they were saved). */
    public void markSaved()
    {
        // Call this right after a successful save. If storedForm fails here, savedForm becomes
        // null and hasChanged answers true until a later markSaved succeeds.
        savedForm = storedForm();
    }

    /** The options as writeExternal stores them, or null when they cannot be written. */
    private byte[] storedForm()
    {
        try
        {
            // ObjectOutputStream writes its own stream header, but both snapshots come through
            // this same path, so the header bytes match and only option data can differ.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            writeExternal(out);
            // Closing flushes the object stream's internal buffer; without it toByteArray could
            // miss the last bytes written.
            out.close();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // Any write failure, including one inside a nested option object, becomes null here
            // instead of propagating to hasChanged or markSaved.
            return null;
        }
    }

    public void setSavedWindowState( WindowState savedWindowState, int sidebarWidth )
    {
        // Set together because both stream as version 10 items, right after the ninth grid
        // columns; readExternal reads them in one gated block.
        this.savedWindowState = savedWindowState;
        this.sidebarWidth = sidebarWidth;
    } // end setSavedWindowState

    public WindowState getSavedWindowState()
    {
        return savedWindowState;
    } // end getSavedWindowState

    public int getSidebarWidth()
    {
        return sidebarWidth;
    } // end getSidebarWidth
    
    public void setWindowState( WindowState ws )
    {
        // windowState is separate from savedWindowState: it streams second, right after the
        // version number, while the saved state streams much later.
        windowState = ws;

    } // end setWindowState
    public WindowState getWindowState()
    {
        return windowState;
    }
    public long getFlags()
    {
        // flags comes only from the stream. applyOptions rewrites the stored values 32768 and 2 to
        // 4 when the options are applied.
        return flags;
    }

    public AccessControlList getAccessControlList( String owner )
    {
        // The table can be null after readExternal when the stream held null, so it is created
        // here instead of failing on get.
        if ( accessControlLists == null )
        {
            accessControlLists = new Hashtable();
        }
        AccessControlList acl = (AccessControlList) accessControlLists.get( owner );
        // An empty stored list is reported as null, so callers, and the version 34 upgrade in
        // readExternal, treat it like no list at all.
        if ( acl != null && acl.isEmpty() )
            acl = null;
        return acl;
    }

    public void setAccessControlList( String owner, AccessControlList acl )
    {
        // Lazily created for the same reason as in getAccessControlList.
        if ( accessControlLists == null )
        {
            accessControlLists = new Hashtable();
        }
        if ( accessControlLists.containsKey( owner ) )
        {
            accessControlLists.remove( owner );
        }
        // Hashtable rejects a null owner or a null list with a NullPointerException, so callers
        // must pass both.
        accessControlLists.put( owner, acl );
    }

    /**
     * Keeps the list as the default access control list of the owner (an access bundle name);
     * it is stored with these options (see {@link #setAccessControlList(String, AccessControlList)}).
     */
    public void saveDefault( String owner, AccessControlList acl )
    {
        // Same effect as setAccessControlList. The list reaches storage only when writeExternal
        // next streams the whole table.
        setAccessControlList( owner, acl );
    }

    public ViewPreferences getViewPreferences()
    {
        return viewPreferences;
    }

    /** The forum issue and document preferences used where no view holds its own: the active items of those lists. */
    public final ActivePreference issuePreference = new ActivePreference( this, ViewPreferences.COLLABISSUES_MAP );
    /**
     * Both are built for every instance, including the empty one readExternal fills, and neither
     * is streamed. They receive this instance while it is still being constructed.
     */
    public final ActivePreference documentPreference = new ActivePreference( this, ViewPreferences.COLLABDOCUMENTS_MAP );

    public void setViewPreferences( ViewPreferences vp )
    {
        // Replaces the whole preference set. The header, footer and page setup lists, the approval
        // summary item and the timesheet lookup all read this field, so they follow the new set at
        // once.
        viewPreferences = vp;
    }

    /**
     * A new set of view preferences holding the defaults of the current sandbox (as the
     * constructor builds for a new user): a fresh working copy, not these options' own.
     */
    public ViewPreferences createViewPreferences()
    {
        // Takes the sandbox from Util.getSandbox(), not from a parameter, so a current sandbox
        // must be set. The result is not stored in these options.
        return new ViewPreferences( Util.getSandbox() );
    }

    public SelectResourceDialog.Options getSelectResourceOptions()
    {
        return selectResourceOptions;
    }

    public AssignDialog.Options getAssignOptions()
    {
        return assignOptions;
    }

    public FulfillSoftAssignmentsDialog.Options getFulfillSoftAssignmentsOptions()
    {
        return fulfillSoftAssignmentsOptions;
    }

    public SortDialog.Options getSortOptions()
    {
        return sortOptions;
    }

    public SortDialog.Options getFirstSortOptions()
    {
        return firstSortOptions;
    }

    public SortDialog.Options getSecondSortOptions()
    {
        return secondSortOptions;
    }

    public SortDialog.Options getThirdSortOptions()
    {
        return thirdSortOptions;
    }

    public ActiveFilterDialog.Options getPrimaryFilterOptions()
    {
        return primaryFilterOptions;
    }

    public ActiveFilterDialog.Options getSecondaryFilterOptions()
    {
        return secondaryFilterOptions;
    }

    public ActiveFilterDialog.Options getTertiaryFilterOptions()
    {
        return tertiaryFilterOptions;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions5()
    {
        // Extra filter options 1, 2 and 5 to 10 are created empty on first request, because
        // streams older than their version leave them null. Options 3 and 4 have plain getters
        // further down.
        if ( null == extraFilterOptions5 )
        {
            extraFilterOptions5 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions5;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions6()
    {
        if ( null == extraFilterOptions6 )
        {
            extraFilterOptions6 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions6;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions7()
    {
        if ( null == extraFilterOptions7 )
        {
            extraFilterOptions7 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions7;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions8()
    {
        if ( null == extraFilterOptions8 )
        {
            extraFilterOptions8 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions8;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions1()
    {
        if ( null == extraFilterOptions1 )
        {
            extraFilterOptions1 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions1;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions2()
    {
        if ( null == extraFilterOptions2 )
        {
            extraFilterOptions2 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions2;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions9()
    {
        if ( null == extraFilterOptions9 )
        {
            extraFilterOptions9 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions9;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions10()
    {
        if ( null == extraFilterOptions10 )
        {
            extraFilterOptions10 = new ActiveFilterDialog.Options();
        }

        return extraFilterOptions10;
    }

    public TimesheetPersistentOptionData getTimesheetOptionData()
    {
        // Timesheet option data streams only from version 23, so data older than that leaves it
        // null until this first call.
        if ( null == timesheetOptionData )
        {
            timesheetOptionData = new TimesheetPersistentOptionData();
        }

        return timesheetOptionData;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions3()
    {
        // extraFilterOptions3 is read from every stream version and set by the Sandbox
        // constructor, so no lazy default is needed here.
        return extraFilterOptions3;
    }

    public ActiveFilterDialog.Options getExtraFilterOptions4()
    {
        // extraFilterOptions4 streams only from version 27. applyOptions creates it when missing,
        // so before applyOptions has run, older data can make this return null.
        return extraFilterOptions4;
    }

    // maps a view kind to its filter options; unknown kinds give null
    public ActiveFilterDialog.Options getFilterOptionsByKind( int kind )
    {
        // Each handled kind maps to one filter slot, going through the getters so the lazily
        // created slots come back non-null. For example, kind 5 gives extraFilterOptions9 and kind
        // 22 gives extraFilterOptions5, while an unmapped kind such as 3 gives null. Kind 10 uses
        // a plain getter and can give null before applyOptions.
        switch ( kind )
        {
            case 1:
                return getPrimaryFilterOptions();
            case 2:
                return getSecondaryFilterOptions();
            case 5:
                return getExtraFilterOptions9();
            case 6:
                return getTertiaryFilterOptions();
            case 10:
                return getExtraFilterOptions4();
            case 11:
                return getExtraFilterOptions3();
            case 12:
                return getExtraFilterOptions10();
            case 17:
                return getExtraFilterOptions6();
            case 20:
                return getExtraFilterOptions1();
            case 21:
                return getExtraFilterOptions2();
            case 22:
                return getExtraFilterOptions5();
            default:
                return null;
        }
    }

    public ProjectMRUList getProjectMruList()
    {
        // Bound to the sandbox by applyOptions on every apply through setSandbox.
        return projectMruList;
    }

    public void setOpenSaveOptions(OpenSaveDialog.Options options)
    {
        openSaveOptions = options;
    }

    public OpenSaveDialog.Options getOpenSaveOptions()
    {
        return openSaveOptions;
    }

    public SynchDialog.Options getSynchOptions()
    {
        return synchOptions;
    }

    public ProjectTreePanel.FiltersList getProjectTreeFilters()
    {
        // Streams only from version 28, so older data gets an empty list on first request.
        // applyOptions resolves the fields only when the list already exists.
        if ( projectTreeFilters == null )
            projectTreeFilters = new ProjectTreePanel.FiltersList();
        return projectTreeFilters;
    }

    public DocumentsUserOptions getDocumentsOptions()
    {
        // Documents options stream from version 29, and applyOptions also creates them. This
        // covers calls made before applyOptions.
        if( documentsOptions == null )
            documentsOptions = new DocumentsUserOptions();

        return documentsOptions;
    }

    public CollaborationUserOptions getCollaborationOptions()
    {
        if( collaborationOptions == null )
            collaborationOptions = new CollaborationUserOptions();

        return collaborationOptions;
    }

    public HeaderPreferenceList getHeaderPreferenceList()
    {
        // Header, footer and page setup lists all live in the view preferences, so viewPreferences
        // must be set. On the no-argument instance it is null until readExternal runs.
        return viewPreferences.getHeaderPreferences();
    }

    public HeaderPreferenceList getSecondaryHeaderPreferenceList()
    {
        return viewPreferences.getFooterPreferences();
    }

    public PageSetupPreferenceList getPageSetupPreferenceList()
    {
        return viewPreferences.getPageSetupPreferences();
    }

    public MyWorkUserOptions getMyWorkOptions()
    {
        // A default made here before applyOptions still gets its add-task setup there, since
        // applyOptions calls initAddTaskOptions on any non-null my-work options and builds one
        // from the sandbox otherwise.
        if (myWorkOptions == null)
            myWorkOptions = new MyWorkUserOptions();
        return myWorkOptions;
    }

    public ReportsUserOptions getReportsOptions()
    {
        // Uses the same constructor readExternal uses for version 0 byte data, here with null for
        // the data.
        if (reportsOptions == null)
            reportsOptions = new ReportsUserOptions( null );
        return reportsOptions;
    }
    public GlobalUserOptions getGlobalOptions()
    {
        // getOptions, getGlobalUserOptions and getTempFolder all go through this getter, so they
        // share the one default object made here.
        if (globalOptions == null)
            globalOptions = GlobalUserOptions.createDefault();
        return globalOptions;
    }

    /** The user's general options (the global ones: calculation, interlink check, ...). */
    public GlobalUserOptions getOptions()
    {
        return getGlobalOptions();
    }

    /**
     * The client platform the user works on: enabled while the client's main window takes input
     * (before there is a window it counts as enabled). Gates the navigation bar's view buttons.
     */
    public static class Platform
    {
        public boolean isEnabled()
        {
            Frame frame = Util.getMainFrame();
            return frame == null || frame.isEnabled();
        }
    }

    /**
     * One static Platform serves every options object. It keeps no state, so each isEnabled call
     * asks the main frame again.
     */
    private static final Platform platform = new Platform();

    public Platform getPlatform()
    {
        return platform;
    }

    public void setMainGridColumns( SetupGridColumnModel grid )
    {
        // Grid column models are set only by callers. applyOptions prunes each non-null model
        // against the sandbox, and a null model streams and reads back as null.
        mainGridColumns = grid;
    }
    public SetupGridColumnModel getMainGridColumns()
    {
        return mainGridColumns;
    }

    public void setSecondGridColumns( SetupGridColumnModel grid )
    {
        secondGridColumns = grid;
    }
    public SetupGridColumnModel getSecondGridColumns()
    {
        return secondGridColumns;
    }

    public void setThirdGridColumns( SetupGridColumnModel grid )
    {
        thirdGridColumns = grid;
    }
    public SetupGridColumnModel getThirdGridColumns()
    {
        return thirdGridColumns;
    }

    public void setFourthGridColumns( SetupGridColumnModel grid )
    {
        fourthGridColumns = grid;
    }
    public SetupGridColumnModel getFourthGridColumns()
    {
        return fourthGridColumns;
    }

    public SetupGridColumnModel getSeventhGridColumns()
    {
        // The seventh grid streams right after the sixth in the first block of grids and is pruned
        // like the others in applyOptions.
        return seventhGridColumns;
    }
    public void setSeventhGridColumns( SetupGridColumnModel grid )
    {
        seventhGridColumns = grid;
    }    
    public void setFifthGridColumns( SetupGridColumnModel grid )
    {
        fifthGridColumns = grid;
    }
    public SetupGridColumnModel getFifthGridColumns()
    {
        return fifthGridColumns;
    }

    public void setSixthGridColumns( SetupGridColumnModel grid )
    {
        sixthGridColumns = grid;
    }
    public SetupGridColumnModel getSixthGridColumns()
    {
        return sixthGridColumns;
    }

    public void setCustomData( Object customData )
    {
        // Custom data is streamed with writeObject, so it must be serializable or writeExternal
        // fails. Setting it here does not notify the field tab preference observers;
        // setFieldTabPrefs does.
        this.customData = customData;
    }

    public Object getCustomData()
    {
        return customData;
    }

    /**
     * The tab preferences of setup's field definitions panel (FieldDefinitionGrid.Prefs, one per
     * tab), kept in the options' custom data so they are streamed with it; null until first set.
     */
    public Collection getFieldTabPrefs()
    {
        // Any custom data that is not a Collection, null included, gives null here.
        return customData instanceof Collection ? (Collection) customData : null;
    }

    /** Replaces the field definition tab preferences and tells the observers of getFieldTabPrefsObservable(). */
    public void setFieldTabPrefs( Collection prefs )
    {
        // Overwrites customData whatever it held before, then notifies observers with the new
        // collection.
        this.customData = prefs;
        getFieldTabPrefsObservable().changed( prefs );
    }

    /** Observed by the field definitions panels, told each time the field tab preferences are set. */
    public FieldTabPrefsObservable getFieldTabPrefsObservable()
    {
        // The observable is transient and created on demand, so a freshly read instance starts
        // with no observers registered.
        if (fieldTabPrefsObservable == null)
            fieldTabPrefsObservable = new FieldTabPrefsObservable();
        return fieldTabPrefsObservable;
    }

    /** Notifies the observers of the field tab preferences. */
    public static class FieldTabPrefsObservable extends Observable
    {
        void changed( Object prefs )
        {
            // Observable.notifyObservers does nothing unless setChanged was called first, so these
            // two calls must stay in this order.
            setChanged();
            notifyObservers( prefs );
        }
    }

    public void setTypeGridPrefs( TypePlugin.SettableTypeGridPrefs grid )
    {
        // Takes the settable type, while the getter returns Object. applyOptions calls
        // resolveTypes on it and lowers its result flag when that fails.
        this.typeGridPrefs = grid;
    }

    public Object getTypeGridPrefs()
    {
        return typeGridPrefs;
    }
    
    public void setEighthGridColumns( SetupGridColumnModel grid )
    {
        // Eighth and ninth grids stream as the version 9 items and are pruned in applyOptions when
        // present.
        eighthGridColumns = grid;
    }

    public SetupGridColumnModel getEighthGridColumns()
    {
        return eighthGridColumns;
    }

    public void setNinthGridColumns( SetupGridColumnModel grid )
    {
        ninthGridColumns = grid;
    }

    public SetupGridColumnModel getNinthGridColumns()
    {
        return ninthGridColumns;
    }

    public DefaultTimeScaleOptions getTimeScaleOptions()
    {
        // Streamed in the first block of every version, so it is null only for an instance built
        // without a stream or with a null stored value.
        if (timeScaleOptions == null)
            timeScaleOptions = new DefaultTimeScaleOptions();
        return timeScaleOptions;
    }

    public AssignmentOptions getAssignmentOptions()
    {
        // Also used by applyOptions as the target when the sandbox forces its own assignment
        // settings, so a default always exists to copy into.
        if (assignmentOptions == null)
            assignmentOptions = new AssignmentOptions();
        return assignmentOptions;
    }

    /**
     * The actual-effort distribution options of this session, made from the assignment options;
     * distributionMode is the "distribute actuals" mode (0 normal, 1 within bounds, 2 full range).
     */
    public ActEffortDistributionOptions getActualsDistribution()
    {
        // Built once from the assignment options and cached in a transient field. It is not
        // rebuilt when the assignment options change later, such as by the copy applyOptions makes
        // from the sandbox, and it is not streamed.
        if (actualsDistribution == null)
            actualsDistribution = getAssignmentOptions().toActEffortDistributionOptions();
        return actualsDistribution;
    }

    public Scheduler.ViewMetrics getViewMetrics()
    {
        // View metrics stream from version 2; the default here covers older data.
        if (viewMetrics == null)
            viewMetrics = new Scheduler.ViewMetrics();
        return viewMetrics;
    }

    public UserDistrDataEditDialog.OptionMap getOptionMap()
    {
        // The option map streams from version 4. applyOptions prunes entries that are not valid in
        // the sandbox.
        if (optionMap == null)
            optionMap = new UserDistrDataEditDialog.OptionMap();
        return optionMap;
    }

    public SynchronizeProjectsDialog.SyncPreference getSynchronizePreference()
    {
        // Null on a freshly read instance with data older than version 32 until applyOptions
        // creates it.
        return synchronizePreference;
    }

    public ResourceLevel.Preference getResourceLevelPreference()
    {
        return resourceLevelPreference;
    }

    public PooledRiskSetUpDialog.Options getPooledRiskOptions()
    {
        // Set by the Sandbox constructor, read from version 17 on, and otherwise created by
        // applyOptions.
        return pooledRiskOptions;
    }

    public LayoutItemMap getLayoutItemMap() {
        // Null until applyOptions creates it for data older than version 33 or for options built
        // without a stream.
        return layoutItemMap;
    }

    public void setLayoutItemMap(LayoutItemMap layoutItemMap) {
        this.layoutItemMap = layoutItemMap;
    }

    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Always writes the current version, 34, first. readExternal uses it to decide which later
        // items are present, so every item below must be read back in exactly this order. A new
        // item goes after the last one, with the version raised and a matching readVersion gate
        // added at the end of readExternal.
        out.writeInt( version );
        out.writeObject( windowState );
        out.writeLong( flags );
        out.writeInt( lastClientTab );
        // The table of every owner's access control list is written whole. Next comes a filtered
        // copy of the view preferences holding only the items NonCorpCriteria accepts, so
        // corporate items are not stored with the user.
        out.writeObject( accessControlLists );

        // save only non-corp viewPrefs
        out.writeObject( new ViewPreferences( viewPreferences, new NonCorpCriteria(), false, true ));

        // Documents options follow the collaboration options directly. readExternal reads them at
        // this spot only for version 29 and later.
        out.writeObject( collaborationOptions );
        out.writeObject( documentsOptions );
        out.writeObject( myWorkOptions );
        // Written as an object. readExternal expects raw bytes at this position only for version 0
        // data.
        out.writeObject( reportsOptions );
        out.writeObject( globalOptions );
        // The first block of grids is main, fourth, fifth, sixth and seventh; the second and third
        // grids stream only at version 25, further down.
        out.writeObject( mainGridColumns );
        out.writeObject( fourthGridColumns );
        out.writeObject( fifthGridColumns );
        out.writeObject( sixthGridColumns);
        out.writeObject( seventhGridColumns);
        out.writeObject( timeScaleOptions );
        out.writeObject( assignmentOptions );
        out.writeObject( selectResourceOptions );
        out.writeObject( assignOptions );
        out.writeObject( fulfillSoftAssignmentsOptions );
        out.writeObject( sortOptions );
        out.writeObject( primaryFilterOptions );
        out.writeObject( secondaryFilterOptions );
        out.writeObject( tertiaryFilterOptions );
        out.writeObject( extraFilterOptions3 );
        out.writeObject( projectMruList );
        out.writeObject( viewMetrics );
        // version 4
        out.writeObject( optionMap );
        // version 6
        out.writeObject( firstSortOptions );
        // version 7
        out.writeObject( secondSortOptions );
        out.writeObject( thirdSortOptions );
        // version 9
        out.writeObject( eighthGridColumns );
        // version 9
        out.writeObject( ninthGridColumns );
        // version 10
        out.writeObject( savedWindowState );
        // version 10
        out.writeInt( sidebarWidth );
        // version 11
        out.writeBoolean( windowMaximized );
        // version 14
        out.writeObject( openSaveOptions);
        // version 15
        out.writeObject( customData);
        // version 16
        out.writeObject( portfolioControlOptions );
        // version 17
        out.writeObject( resourceLevelPreference );
        // Pooled risk options share the version 17 gate with the resource level preference, so
        // they must stay next to it.
        out.writeObject( pooledRiskOptions );
        // version 18
        out.writeObject( resourceMgrOptions );
        // version 19
        out.writeObject(extraFilterOptions1);
        out.writeObject(extraFilterOptions2);
        // version 20
        out.writeObject(extraFilterOptions5);
        out.writeObject(extraFilterOptions6);
        // version 21
        out.writeObject(extraFilterOptions7);
        out.writeObject(extraFilterOptions8);
        // version 22
        out.writeObject(tenthGridColumns);
        // version 23
        out.writeObject(timesheetOptionData);
        // version 24
        out.writeObject(overAllocationOptions);
        // version 25
        out.writeObject(secondGridColumns);
        out.writeObject(thirdGridColumns);
        // version 26
        out.writeObject(extraFilterOptions9);
        // version 27
        out.writeObject(extraFilterOptions4);
        // Version 27 added these seven items at once. readExternal reads all of them under one
        // gate, so none may be moved out of this group.
        out.writeObject(costMgrOptions);
        out.writeObject(sysAdminOptions);
        out.writeObject(projectControlOptions);
        out.writeObject(approvalOptions);
        out.writeObject(synchOptions);
        out.writeObject(typeGridPrefs);
        // version 28
        out.writeObject(projectTreeFilters);
        // version 29 added for documentsOptions
        // version 30
        out.writeObject(extraFilterOptions10);
        // version 31
        out.writeObject(primaryShortcutItems);
        out.writeObject(secondaryShortcutItems);
        // version 32
        out.writeObject(synchronizePreference);
        // version 33
        out.writeObject(layoutItemMap);
    } // end writeExternal


    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // Fields whose items are missing from an older stream keep the values they had before the
        // call, normally the no-argument constructor's initializers. applyOptions then creates the
        // missing defaults.
        int readVersion = in.readInt();

        windowState = (WindowState) in.readObject();
        flags = in.readLong();
        lastClientTab = in.readInt();
        accessControlLists = (Hashtable) in.readObject();
        // The view preferences must be read before the pre-13 branch below, because that branch
        // adds an item to them.
        viewPreferences = (ViewPreferences) in.readObject();
        // older data: turn the stored approval options into an ApprovalSummaryPrefItem
        if ( readVersion < 13 )
        {
        	ApprovalUserOptions options = (ApprovalUserOptions)in.readObject();
        	// The old approval options become one item of preference list (26, 16L). The item gets
        	// a new client id and the bundle's Item label, made unique within that list. This is
        	// the list getApprovalSummaryPrefItem and getTimesheetOptions read.
        	ApprovalSummaryPrefItem item = new ApprovalSummaryPrefItem( Client.nextId(), viewPreferences.getPreferenceList( 26, 16L ).makeUniqueName( bundle.getString( "Item" ) ), options );
        	viewPreferences.getPreferenceList( 26, 16L ).addItem( item );
        }

        collaborationOptions = (CollaborationUserOptions) in.readObject();
        // Only version 29 data and later has documents options at this position; older data leaves
        // them for applyOptions to create.
        if( readVersion >= 29 )
            documentsOptions = (DocumentsUserOptions) in.readObject();

        myWorkOptions = (MyWorkUserOptions) in.readObject();

        // Version 0 streams held the reports options as raw bytes, which ReportsUserOptions turns
        // into an object.
        if (readVersion < 1)
        {
            byte[] data = (byte[]) in.readObject();
            reportsOptions = new ReportsUserOptions( data );
        }
        else
        {
            reportsOptions = (ReportsUserOptions) in.readObject();
        }

        globalOptions = (GlobalUserOptions) in.readObject();
        mainGridColumns = (SetupGridColumnModel) in.readObject();
        fourthGridColumns = (SetupGridColumnModel) in.readObject();
        fifthGridColumns = (SetupGridColumnModel) in.readObject();
        sixthGridColumns = (SetupGridColumnModel)in.readObject();
        seventhGridColumns = (SetupGridColumnModel)in.readObject();
        timeScaleOptions = (DefaultTimeScaleOptions) in.readObject();
        assignmentOptions = (AssignmentOptions) in.readObject();
        selectResourceOptions = (SelectResourceDialog.Options) in.readObject();
        assignOptions = (AssignDialog.Options) in.readObject();
        fulfillSoftAssignmentsOptions = (FulfillSoftAssignmentsDialog.Options) in.readObject();
        sortOptions = (SortDialog.Options) in.readObject();
        primaryFilterOptions = (ActiveFilterDialog.Options) in.readObject();
        secondaryFilterOptions = (ActiveFilterDialog.Options) in.readObject();
        tertiaryFilterOptions = (ActiveFilterDialog.Options) in.readObject();
        extraFilterOptions3 = (ActiveFilterDialog.Options) in.readObject();
        projectMruList = (ProjectMRUList) in.readObject();
        // View metrics exist from version 2; otherwise the field keeps its value, null on a
        // freshly constructed instance.
        if ( readVersion >= 2 )
            viewMetrics = (Scheduler.ViewMetrics) in.readObject();
        // Versions 3 to 7 held two more objects here, read only to move past them. For versions 3
        // and 4 the first is a TimesheetUserOptions, for 5 to 7 a PlannerApprovalTimesheetOptions,
        // and then a TaskUserOptions follows. The casts check the expected types and the values
        // are dropped.
        if ( readVersion >= 3 && readVersion <= 7 ) // skip these objects
        {
            // this is a timesheetUserOptions object -- no longer needed, ignore
            if (readVersion <= 4)
                ((TimesheetUserOptions) in.readObject()).hashCode();
            else
                ((PlannerApprovalTimesheetOptions) in.readObject()).hashCode();
            // this is a taskOptions object -- no longer needed, ignore
            ((TaskUserOptions) in.readObject()).hashCode();
        }
        if (readVersion >= 4)
            optionMap = (UserDistrDataEditDialog.OptionMap) in.readObject();
        if ( readVersion >= 6 )
            firstSortOptions = (SortDialog.Options) in.readObject();
        if ( readVersion >= 7 )
        {
            secondSortOptions = (SortDialog.Options) in.readObject();
            thirdSortOptions = (SortDialog.Options) in.readObject();
        }
        // Version 9 added both grids together, matching the two version 9 writes.
        if ( readVersion >= 9 )
        {
            eighthGridColumns = (SetupGridColumnModel) in.readObject();
            ninthGridColumns = (SetupGridColumnModel) in.readObject();
        }
        if (readVersion >= 10)
        {
            savedWindowState =  (WindowState) in.readObject();
            sidebarWidth = in.readInt();
        }
        // rect and multi carry the open/save settings of streams older than 14. For example,
        // version 12 data reads rect, then windowMaximized, then multi. Version 10 data has
        // neither and keeps null and false.
        Rectangle rect=null;
        boolean multi = false;
        if (readVersion >= 11)
        {
            if (readVersion < 14)
            {
                rect =  (Rectangle) in.readObject();
            }
            windowMaximized = in.readBoolean();
        }
        if (readVersion >= 12 && readVersion < 14)
            multi = in.readBoolean();

        // From version 14 the open/save options are streamed whole. For older data they are
        // rebuilt from rect and multi, which are null and false when the stream predates them.
        if(readVersion >= 14)
            openSaveOptions = (OpenSaveDialog.Options) in.readObject();
        else
            // need to set the data for this area
            openSaveOptions = new OpenSaveDialog.Options(rect,multi);

        // Custom data streams from version 15, so older data leaves no field tab preferences until
        // setFieldTabPrefs runs.
        if(readVersion >= 15)
            customData = in.readObject();

        if ( readVersion >= 16)
        {
            portfolioControlOptions = (PortfolioControlOptions) in.readObject();
        }
        // The resource level preference and the pooled risk options both entered at version 17 and
        // must be read as a pair.
        if ( readVersion >= 17)
        {
            resourceLevelPreference = (ResourceLevel.Preference ) in.readObject();
            pooledRiskOptions = (PooledRiskSetUpDialog.Options ) in.readObject();
        }
        if (readVersion >= 18)
        {
            resourceMgrOptions = (ResourceMgrOptions) in.readObject();
        }
        if (readVersion >= 19)
        {
            extraFilterOptions1 = (ActiveFilterDialog.Options) in.readObject();
            extraFilterOptions2 = (ActiveFilterDialog.Options) in.readObject();
        }
        if (readVersion >= 20)
        {
            extraFilterOptions5 = (ActiveFilterDialog.Options) in.readObject();
            extraFilterOptions6 = (ActiveFilterDialog.Options) in.readObject();
        }
        if (readVersion >= 21)
        {
            extraFilterOptions7 = (ActiveFilterDialog.Options) in.readObject();
            extraFilterOptions8 = (ActiveFilterDialog.Options) in.readObject();
        }
        if (readVersion >= 22)
        {
            // Version 22 added the tenth grid alone; its slot comes before the timesheet option
            // data.
            tenthGridColumns = (SetupGridColumnModel) in.readObject();
        }
        if (readVersion >= 23)
        {
            timesheetOptionData = (TimesheetPersistentOptionData) in.readObject();
        }
        if ( readVersion >= 24 )
        {
            overAllocationOptions = (OverAllocationSearchDialog.OptionsList) in.readObject();
        }
        if (readVersion >= 25)
        {
            // The second and third grids were added at version 25, after the other grids, which is
            // why they stream apart from the first block.
            secondGridColumns = (SetupGridColumnModel)in.readObject();
            thirdGridColumns = (SetupGridColumnModel)in.readObject();
        }
        if (readVersion >= 26)
        {
            extraFilterOptions9 = (ActiveFilterDialog.Options)in.readObject();
        }
        if (readVersion >= 27)
        {
            // The seven version 27 items are read in the order writeExternal writes them.
            extraFilterOptions4 = (ActiveFilterDialog.Options)in.readObject();
            costMgrOptions = (CostMgrOptions)in.readObject();
            sysAdminOptions = (SysAdminOptions)in.readObject();
            projectControlOptions = (ProjectControlOptions) in.readObject();
            approvalOptions = (ApprovalOptions) in.readObject();
            synchOptions = (SynchDialog.Options) in.readObject();
            typeGridPrefs = (TypePlugin.SettableTypeGridPrefs)in.readObject();
        }
        if ( readVersion >= 28 )
            projectTreeFilters = (ProjectTreePanel.FiltersList) in.readObject();
        // version 29 added for documentsOptions
        // version 30
        if (readVersion >= 30)
        {
            extraFilterOptions10 = (ActiveFilterDialog.Options) in.readObject();
        }
        // Both shortcut lists came with version 31 and are read together.
        if( readVersion >= 31 )
        {
            primaryShortcutItems = (ShortcutPanel.UserItemList) in.readObject();
            secondaryShortcutItems = (ShortcutPanel.UserItemList) in.readObject();
        }
        if( readVersion >= 32 )
        {
            synchronizePreference = (SynchronizeProjectsDialog.SyncPreference) in.readObject();
        }
        if((readVersion >= 33))
            layoutItemMap = (LayoutItemMap) in.readObject();

        // Streams before version 34 hold these access control lists in the legacy form, and the
        // three bundle owners below are upgraded in place. getAccessControlList gives null for
        // absent or empty lists, so those are skipped.
        if (readVersion < 34)
        {
            // upgrade legacy Project and Organization AccessControlList stored
            // in options.

            AccessControlList acl;

            // upgrade projects
            acl = getAccessControlList( "AccessProjectBundle" );
            if ( acl != null )
                Access.upgradeLegacyList( acl );

            acl = getAccessControlList( "AccessProjectWPBundle" );
            if ( acl != null )
                Access.upgradeLegacyList( acl );

            // upgrade Organization
            acl = getAccessControlList( "AccessOrgSetupBundle" );
            if ( acl != null )
                Organization.upgradeLegacyList( acl );
        }
    } // end readExternal

    /**
     * Binds options loaded elsewhere to sandbox s. Each part that holds references is resolved or
     * pruned against s, and each missing part gets a default built from s. Returns false when any
     * resolving step reported a problem, but every step still runs.
     */
    public boolean applyOptions(Sandbox s)
    {

        // Each step is written as call && ok, with the call on the left, so short-circuiting never
        // skips a call once ok is false. For example, if the main grid prune returns false, ok
        // turns false and the second grid is still pruned.
        boolean ok = true;

        // The stored flag values 32768 and 2 are both replaced by 4 before the rest is applied;
        // other values pass unchanged.
        if ( flags == 32768 || flags == 2 )
            flags = 4;
  
        // From here on, viewPreferences, the select-resource, assign, fulfill-soft-assignment and
        // sort options, the primary, secondary and tertiary filters, extraFilterOptions3 and
        // projectMruList must be non-null. The Sandbox constructor sets them, and every stream
        // version carries them.
        viewPreferences.refreshAll( s, true );
        if ( myWorkOptions != null )
            myWorkOptions.initAddTaskOptions( s );
        else
            myWorkOptions = new MyWorkUserOptions( s );

        ok = (mainGridColumns ==  null || mainGridColumns.pruneBySandbox( s )) && ok;
        ok = (secondGridColumns == null || secondGridColumns.pruneBySandbox( s )) && ok;
        ok = (thirdGridColumns == null || thirdGridColumns.pruneBySandbox( s )) && ok;
        ok = (fourthGridColumns == null || fourthGridColumns.pruneBySandbox( s )) && ok;
        ok = (fifthGridColumns == null || fifthGridColumns.pruneBySandbox(s)) && ok;
        ok = (sixthGridColumns == null || sixthGridColumns.pruneBySandbox(s)) && ok;

        if( customData != null ) { }
        // Type grid preferences are resolved only when present; their result counts toward ok like
        // the grid prunes.
        if( typeGridPrefs != null ) ok = typeGridPrefs.resolveTypes( s ) && ok;

        ok = (seventhGridColumns == null || seventhGridColumns.pruneBySandbox( s )) && ok;

        ok = selectResourceOptions.applySandbox( s ) && ok;
        ok = assignOptions.applyToGrids( s ) && ok;
        ok = fulfillSoftAssignmentsOptions.applyColumns( s ) && ok;
        ok = sortOptions.resolveOptions( s ) && ok;
        ok = primaryFilterOptions.resolveFilters( s ) && ok;
        ok = secondaryFilterOptions.resolveFilters( s ) && ok;
        ok = tertiaryFilterOptions.resolveFilters( s ) && ok;
        if( extraFilterOptions1 != null )
            ok = extraFilterOptions1.resolveFilters( s ) && ok;
        if( extraFilterOptions2 != null) 
            ok = extraFilterOptions2.resolveFilters( s ) && ok;
        if( extraFilterOptions5 != null )
        {
            ok = extraFilterOptions5.resolveFilters( s ) && ok;
            // The fields of the fifth extra filter are handed to the sandbox's active field
            // tracker, and those of the sixth, below, to the other tracker. Both happen after
            // resolveFilters has run on that filter.
            ArrayList fields = (ArrayList)extraFilterOptions5.getActiveFilters();
            for( int i=0; i<fields.size(); i++ )
            {
                Field f = (Field)fields.get( i );
                s.getActiveFieldTracker().addField( f );
            } // end for -- iterate over saved filtering fields
        }
        if( extraFilterOptions6 != null )
        {
            ok = extraFilterOptions6.resolveFilters( s ) && ok;
            ArrayList fields = (ArrayList)extraFilterOptions6.getActiveFilters();
            for( int i=0; i<fields.size(); i++ )
            {
                Field f = (Field)fields.get( i );
                s.getOtherActiveFieldTracker().addField( f );
            } // end for -- iterate over saved filtering fields
        }
        if( extraFilterOptions7 != null ) ok = extraFilterOptions7.resolveFilters( s ) && ok;
        if( extraFilterOptions8 != null ) ok = extraFilterOptions8.resolveFilters( s ) && ok;
        // Timesheet option data reports through isApplicable whether it fits s. A false answer
        // lowers ok like the resolve steps do.
        if( timesheetOptionData != null ) ok = timesheetOptionData.isApplicable( s ) && ok;
        ok = extraFilterOptions3.resolveFilters( s ) && ok;
        // Older streams leave extraFilterOptions4 null. It is then created empty instead of
        // resolved, so it is never null after this method.
        if( extraFilterOptions4 != null ) ok = extraFilterOptions4.resolveFilters( s ) && ok;
        else extraFilterOptions4 = new ActiveFilterDialog.Options();
        // take over the sandbox's assignment settings when it has some
        if( s.getAssignmentOptions().isForceUserOptions() )
        {
            // Goes through getAssignmentOptions so a default exists to copy into when none was
            // stored.
            getAssignmentOptions().copyFrom( s.getAssignmentOptions().getAssignmentOptions() );
        } // end if -- we have some data
        // The MRU list is rebound to s on every apply.
        projectMruList.setSandbox( s );
        if( optionMap != null )  optionMap.pruneInvalid( s );
        if ( firstSortOptions != null )
        {
            ok = firstSortOptions.resolveOptions( s ) && ok;
        }
        else
        {
            // Sort options missing from older streams are built from the matching sandbox context,
            // as the Sandbox constructor does.
            firstSortOptions = new SortDialog.Options( s, s.getFirstSortContext().firstSortFields );
        }
        if ( secondSortOptions != null )
        {
            ok = secondSortOptions.resolveOptions( s ) && ok;
        }
        else
        {
            secondSortOptions = new SortDialog.Options( s, s.getSecondSortContext().secondSortFields );
        }
        if ( thirdSortOptions != null )
        {
            ok = thirdSortOptions.resolveOptions( s ) && ok;
        }
        else
        {
            thirdSortOptions = new SortDialog.Options( s, s.getThirdSortContext().thirdSortFields );
        }
        if ( eighthGridColumns != null )
        {
            ok = eighthGridColumns.pruneBySandbox( s ) && ok;
        }
        if ( ninthGridColumns != null )
        {
            ok = ninthGridColumns.pruneBySandbox( s ) && ok;
        }

        // Open/save options come from the stream or from the rebuild in readExternal, and are
        // initialized only when present.
        if(openSaveOptions != null) openSaveOptions.initialize(s);
        if (synchOptions != null) synchOptions.applySandbox(s);
        else                      synchOptions = new SynchDialog.Options( s );
        // The portfolio, resource manager, cost, system administration, project control and
        // approval options are each either refreshed against s or created from it, so none of them
        // is null after this method.
        if ( portfolioControlOptions != null )
        {
            portfolioControlOptions.refresh( s );
        }
        else
        {
            portfolioControlOptions = new PortfolioControlOptions( s );
        }

        // version 32 added SyncPreference
        if( synchronizePreference == null )
        {
            synchronizePreference = new SynchronizeProjectsDialog.SyncPreference();
        }
        else
        {
            // A stored preference keeps its settings but has its time scale rebound to s.
            synchronizePreference.rebindTimeScale( s );
        }

        // Project:ResourceLevel options
        if ( resourceLevelPreference == null )
        {
            resourceLevelPreference = new ResourceLevel.Preference();
        }
        else
        {
            // A stored leveling preference has its fields resolved against s; a new one is made
            // empty.
            resourceLevelPreference.resolveFields( s );
        }
        if ( pooledRiskOptions != null )
        {
            pooledRiskOptions.resolveReferences( s );
        }
        else
        {
            pooledRiskOptions = new PooledRiskSetUpDialog.Options( s );
        }
        if ( resourceMgrOptions != null )
        {
            resourceMgrOptions.refresh( s );
        }
        else
        {
            resourceMgrOptions = new ResourceMgrOptions( s );
        }
        if ( costMgrOptions != null )
        {
            costMgrOptions.resolve( s );
        }
        else
        {
            costMgrOptions = new CostMgrOptions( s );
        }

        if ( sysAdminOptions != null )
        {
            sysAdminOptions.refreshReferences( s );
        }
        else
        {
            sysAdminOptions = new SysAdminOptions( s );
        }

        // The tenth grid is pruned late, but it counts toward ok like the others.
        ok = ( tenthGridColumns == null || tenthGridColumns.pruneBySandbox( s ) )  && ok;

        if ( overAllocationOptions == null )
        {
            overAllocationOptions = new OverAllocationSearchDialog.OptionsList();
        }
        else
        {
            // A stored over-allocation list is bound to s; a new one is made empty.
            overAllocationOptions.applySandbox( s );
        }
        if( extraFilterOptions9 != null ) ok = extraFilterOptions9.resolveFilters( s ) && ok;
        if( extraFilterOptions10 != null ) ok = extraFilterOptions10.resolveFilters( s ) && ok;
        if ( projectControlOptions != null )
        {
            projectControlOptions.accepts( s );
        }
        else
        {
            projectControlOptions = new ProjectControlOptions( s );
        }

        if ( approvalOptions != null )
        {
            approvalOptions.isVisibleIn( s );
        }
        else
        {
            approvalOptions = new ApprovalOptions( s );
        }

        // Project tree filters are resolved only when present and are not created here;
        // getProjectTreeFilters creates them on demand.
        if ( projectTreeFilters != null )
            projectTreeFilters.resolveFields( s );

        // Reports options are prepared only when present; getReportsOptions supplies a default
        // otherwise.
        if( reportsOptions != null ) reportsOptions.prepareFilters( s );
        if ( documentsOptions == null )
        {
            documentsOptions = new DocumentsUserOptions();
        }
        // Shortcut lists stream from version 31. Missing ones become empty lists, and stored ones
        // have their items resolved against s.
        if( primaryShortcutItems == null )
        {
            primaryShortcutItems = new ShortcutPanel.UserItemList();
        }
        else
        {
            primaryShortcutItems.resolveItems( s );
        }
        if( secondaryShortcutItems == null )
        {
            secondaryShortcutItems = new ShortcutPanel.UserItemList();
        }
        else
        {
            secondaryShortcutItems.resolveItems( s );
        }

        // do this last, after all other items have been resolved
        if( layoutItemMap == null )
        {
            // Built with this instance after everything above has been resolved or defaulted, so
            // it sees the final state of the other options.
            layoutItemMap = new LayoutItemMap( s, this );
        }
        else
        {
            layoutItemMap.removeUnavailableItems(s);
        }
        // The sandbox's listener is told once every part is in place, including the layout map.
        s.getUserOptionsListener().optionsApplied( s, this );
        
    	return ok;
    } // end applyOptions

    /**
     * Static bundle for this class's texts. readExternal takes the Item label from it when
     * converting pre-13 approval options.
     */
    public static ResourceBundle bundle =  ExtResourceBundle.forBaseName("framework.UserOptions");

    /**
     * Frame position, size and basic state as plain serialized values, with no setters. The fixed
     * serialVersionUID keeps stored states readable while the fields stay compatible.
     */
    public static class WindowState implements Serializable
    {
        public WindowState( int basicState, Point location, Dimension size )
        {
            this.basicState = basicState;
            this.location = location;
            this.size = size;
        }
        private int basicState;
        private Point location;
        private Dimension size;
        public int getBasicState()
        {
            return basicState;
        }
        public Point getLocation()
        {
            return location;
        }
        public Dimension getSize()
        {
            return size;
        }

        public String toString()
        {
            return "Location: " + location + "  Size: " + size + "  State: " + basicState;
        } // toString

        public static final long serialVersionUID = -372692950463446869L;
    } // end class WindowState

    public ApprovalSummaryPrefItem getApprovalSummaryPrefItem()
    {
    	// Looks up the active item of preference list (26, 16L). The casts throw
    	// ClassCastException when the list or its active item has another type, whereas
    	// getTimesheetOptions checks the types and gives null.
    	return (ApprovalSummaryPrefItem)((ActiveItemPreferenceList)viewPreferences.getPreferenceList( 26, 16L )).getActiveItem();
    }

    public PortfolioControlOptions getPortfolioControlOptions()
    {
    	// Null on a freshly read instance until applyOptions refreshes or creates it; the same
    	// holds for the project control, approval, resource manager, cost and system
    	// administration options.
    	return portfolioControlOptions;
    }
    public ProjectControlOptions getProjectControlOptions()
    {
        return projectControlOptions;
    }
    public ApprovalOptions getApprovalOptions()
    {
        return approvalOptions;
    }
    public ResourceMgrOptions getResourceMgrOptions()
    {
        return resourceMgrOptions;
    }

    public CostMgrOptions getCostMgrOptions()
    {
        return costMgrOptions;
    }

    public SysAdminOptions getSysAdminOptions()
    {
        return sysAdminOptions;
    }

    public void setTenthGridColumns( SetupGridColumnModel grid )
    {
        this.tenthGridColumns = grid;
    }
    public SetupGridColumnModel getTenthGridColumns()
    {
        return tenthGridColumns;
    }

    public OverAllocationSearchDialog.OptionsList getOverAllocationOptions()
    {
        // Set by the Sandbox constructor, read from version 24 on, and otherwise created by
        // applyOptions.
        return overAllocationOptions;
    }

    public ArrayList getPrimaryShortcutItems()
    {
        // Returned as ArrayList, which ShortcutPanel.UserItemList must extend for this to compile.
        // Callers get the stored list itself.
        return primaryShortcutItems;
    }

    public ArrayList getSecondaryShortcutItems()
    {
        return secondaryShortcutItems;
    }

    /**
     * Checked when the stream's class descriptor is read. The layout of the data itself is
     * governed by the version written first in writeExternal.
     */
    static public final long serialVersionUID = -8429963544871118700L;

    /**
     * Streams from version 11, so older data leaves it false.
     */
    private boolean windowMaximized;
    private WindowState windowState,savedWindowState;
    /**
     * The initializer also covers instances read from streams older than version 10, which carry
     * no sidebar width.
     */
    private int sidebarWidth = 200;
    private int lastClientTab;
    private long flags;
    /**
     * Maps an owner name, such as an access bundle name, to its AccessControlList and is streamed
     * whole.
     */
    private Hashtable accessControlLists;
    private ViewPreferences viewPreferences;
    private DocumentsUserOptions documentsOptions = null;
    private CollaborationUserOptions collaborationOptions = null;
    private MyWorkUserOptions myWorkOptions = null;
    private ReportsUserOptions reportsOptions = null;
    private GlobalUserOptions globalOptions = null;
    private SetupGridColumnModel mainGridColumns = null;
    private SetupGridColumnModel secondGridColumns = null;
    private SetupGridColumnModel thirdGridColumns = null;
    private SetupGridColumnModel fourthGridColumns = null;
    private SetupGridColumnModel fifthGridColumns = null;
    private SetupGridColumnModel sixthGridColumns = null;
    private SetupGridColumnModel seventhGridColumns = null;
    private SetupGridColumnModel eighthGridColumns = null;
    private SetupGridColumnModel ninthGridColumns = null;
    private SetupGridColumnModel tenthGridColumns = null;
    private DefaultTimeScaleOptions timeScaleOptions = null;
    private Object customData = null;
    /**
     * Transient, so observers registered on it are never streamed.
     */
    private transient FieldTabPrefsObservable fieldTabPrefsObservable = null;
    private TypePlugin.SettableTypeGridPrefs typeGridPrefs= null;

    private AssignmentOptions assignmentOptions = null;

    private transient ActEffortDistributionOptions actualsDistribution = null;

    private SelectResourceDialog.Options selectResourceOptions = null;
    private AssignDialog.Options assignOptions = null;
    private FulfillSoftAssignmentsDialog.Options fulfillSoftAssignmentsOptions = null;
    private SortDialog.Options sortOptions = null;
    private ActiveFilterDialog.Options primaryFilterOptions = null;
    private ActiveFilterDialog.Options secondaryFilterOptions = null;
    private ActiveFilterDialog.Options tertiaryFilterOptions = null;
    private ActiveFilterDialog.Options extraFilterOptions1 = null;
    private ActiveFilterDialog.Options extraFilterOptions2 = null;
    private ActiveFilterDialog.Options extraFilterOptions3 = null;
    private ActiveFilterDialog.Options extraFilterOptions4 = null;
    private ActiveFilterDialog.Options extraFilterOptions5 = null;
    private ActiveFilterDialog.Options extraFilterOptions6 = null;
    private ActiveFilterDialog.Options extraFilterOptions7 = null;
    private ActiveFilterDialog.Options extraFilterOptions8 = null;
    private ActiveFilterDialog.Options extraFilterOptions9 = null;
    private ActiveFilterDialog.Options extraFilterOptions10 = null;
    private TimesheetPersistentOptionData timesheetOptionData = null;
    private ProjectMRUList projectMruList = null;
    private Scheduler.ViewMetrics viewMetrics = null;
    private UserDistrDataEditDialog.OptionMap optionMap = null;
    // version 6
    private SortDialog.Options firstSortOptions = null;
    // version 7
    private SortDialog.Options secondSortOptions = null;
    private SortDialog.Options thirdSortOptions = null;
    private OpenSaveDialog.Options openSaveOptions = null;
    private PortfolioControlOptions portfolioControlOptions = null;
    private ResourceLevel.Preference resourceLevelPreference = null;

    private SynchronizeProjectsDialog.SyncPreference synchronizePreference = null;

    private PooledRiskSetUpDialog.Options pooledRiskOptions = null;
    private ResourceMgrOptions resourceMgrOptions = null;

    private CostMgrOptions costMgrOptions = null;
    private SysAdminOptions sysAdminOptions = null;
    private OverAllocationSearchDialog.OptionsList overAllocationOptions = null;
    private ProjectControlOptions projectControlOptions = null;
    private ApprovalOptions approvalOptions = null;
    private SynchDialog.Options synchOptions = null;
    private ProjectTreePanel.FiltersList projectTreeFilters = null;

    private ShortcutPanel.UserItemList primaryShortcutItems;
    private ShortcutPanel.UserItemList secondaryShortcutItems;
    private LayoutItemMap layoutItemMap;

    /**
     * A non-static inner class, so each instance belongs to one UserOptions. It takes the client's
     * corporate preference item ids once, when built, which happens on every writeExternal call.
     */
    public class NonCorpCriteria extends PreferenceList.ListCriteria
    {
        public CorporatePreferenceSet.PreferenceItemIdSet corpItemIdSet;
        public NonCorpCriteria()
        {
            super( null );
            corpItemIdSet = Client.getInstance().getCorporatePreferenceItemIdSet();
        } // end constructor

        public boolean accepts( Object item )
        {
            if ( item instanceof PreferenceItem )
            {
                PreferenceItem pi = (PreferenceItem )item;
                // With no corporate id set, every preference item passes. With one, only items
                // whose id is absent pass. Objects that are not PreferenceItems never pass.
                return corpItemIdSet == null ||
                        !corpItemIdSet.containsId( pi );
            }

            return false;
        } // end accepts
    } // end inner class NonCorpCriteria


    // The forms other classes use for the options above.

    /** Position of the split pane divider of the options dialog. */
    public int dividerLocation = -1;

    /**
     * These alternative accessors delegate to the main getters, so they share the same objects and
     * the same lazy defaults. For example, getDistrOptionMap creates an OptionMap when none
     * exists, while getSyncPreference can give null before applyOptions on older data.
     */
    public SynchronizeProjectsDialog.SyncPreference getSyncPreference() {
        return getSynchronizePreference();
    }

    public ProjectMRUList getProjectMRUList() {
        return getProjectMruList();
    }

    public ProjectMRUList getProjectMru() {
        return getProjectMruList();
    }

    public ProjectMRUList getRecentProjects() {
        return getProjectMruList();
    }

    public UserDistrDataEditDialog.OptionMap getDistrOptionMap() {
        return getOptionMap();
    }

    public ResourceLevel.Preference getLevelingPreferences() {
        return getResourceLevelPreference();
    }

    public ResourceLevel.Preference getLevelingSettings() {
        return getResourceLevelPreference();
    }

    public DefaultTimeScaleOptions getDefaultTimeScaleOptions() {
        return getTimeScaleOptions();
    }

    public AssignDialog.Options getAssignDialogOptions() {
        return getAssignOptions();
    }

    public Scheduler.ViewMetrics getDisplaySettings() {
        return getViewMetrics();
    }

    /**
     * The approval timesheet options (grid 1) the user keeps in the active approval summary item,
     * handed out through get(); null when there is no such item (the built-in defaults apply).
     */
    public Supplier<TimesheetUserOptions> getTimesheetOptions() {
        // Each check gives null instead of failing: no view preferences, a list that is not an
        // ActiveItemPreferenceList, or an active item that is not an approval summary item.
        if (viewPreferences == null)
            return null;
        PreferenceList list = viewPreferences.getPreferenceList(26, 16L);
        if (!(list instanceof ActiveItemPreferenceList))
            return null;
        final Object item = ((ActiveItemPreferenceList) list).getActiveItem();
        if (!(item instanceof ApprovalSummaryPrefItem))
            return null;
        // The item is fixed when this method runs, but its timesheet options are read on every
        // get(). Changes inside that item are therefore seen, while a newly activated item is not.
        return () -> ((ApprovalSummaryPrefItem) item).getTimesheetOptions();
    }

    /**
     * The user's own timesheet options (grid 0, kept with the my-work options), handed out
     * through get().
     */
    public Supplier<TimesheetUserOptions> getDefaultTimesheetOptions() {
        // getMyWorkOptions runs on each get(), so the supplier follows a replaced my-work object
        // and creates one if none exists.
        return () -> getMyWorkOptions().getTimesheetOptions();
    }

    public ActiveFilterDialog.Options getActiveFilterOptions() {
        // Both filter aliases give the primary filter options, not the slot chosen by
        // getFilterOptionsByKind.
        return getPrimaryFilterOptions();
    }

    public ActiveFilterDialog.Options getFilterOptions() {
        return getPrimaryFilterOptions();
    }

    public GlobalUserOptions getGlobalUserOptions() {
        return getGlobalOptions();
    }

    /**
     * These named accessors read and write the numbered grid fields, so each model is streamed in
     * that field's slot. For example, setPendingOrgColumnModel fills secondGridColumns, which
     * streams only from version 25 on, and setOrgColumnModel fills mainGridColumns, which every
     * version carries.
     */
    public SetupGridColumnModel getOrgColumnModel() {
        return getMainGridColumns();
    }

    public void setOrgColumnModel(SetupGridColumnModel grid) {
        setMainGridColumns(grid);
    }

    public SetupGridColumnModel getPendingOrgColumnModel() {
        return getSecondGridColumns();
    }

    public void setPendingOrgColumnModel(SetupGridColumnModel grid) {
        setSecondGridColumns(grid);
    }

    public SetupGridColumnModel getInactiveOrgColumnModel() {
        return getThirdGridColumns();
    }

    public void setInactiveOrgColumnModel(SetupGridColumnModel grid) {
        setThirdGridColumns(grid);
    }

    public SetupGridColumnModel getHistoricalOrgColumnModel() {
        return getFourthGridColumns();
    }

    public void setHistoricalOrgColumnModel(SetupGridColumnModel grid) {
        setFourthGridColumns(grid);
    }

    public SetupGridColumnModel getCostCategoryColumnModel() {
        return getFifthGridColumns();
    }

    public void setCostCategoryColumnModel(SetupGridColumnModel grid) {
        setFifthGridColumns(grid);
    }
    public SetupGridColumnModel getSkillsColumnModel() {
        return getSixthGridColumns();
    }

    public void setSkillsColumnModel(SetupGridColumnModel grid) {
        setSixthGridColumns(grid);
    }

    public SetupGridColumnModel getJobClassificationColumnModel() {
        return getSeventhGridColumns();
    }

    public void setJobClassificationColumnModel(SetupGridColumnModel grid) {
        setSeventhGridColumns(grid);
    }

    public SetupGridColumnModel getProjectColumnModel() {
        return getEighthGridColumns();
    }

    public void setProjectColumnModel(SetupGridColumnModel grid) {
        setEighthGridColumns(grid);
    }

    public SetupGridColumnModel getPortfolioFolderColumnModel() {
        return getNinthGridColumns();
    }

    public void setPortfolioFolderColumnModel(SetupGridColumnModel grid) {
        setNinthGridColumns(grid);
    }

    public SetupGridColumnModel getAddProjAccessColumnModel() {
        return getTenthGridColumns();
    }

    public void setAddProjAccessColumnModel(SetupGridColumnModel grid) {
        setTenthGridColumns(grid);
    }
    /** @return the view preferences (the preference lists by view and tab). */
    public ViewPreferences getPreferences() {
        return viewPreferences;
    }

    public ViewPreferences getPreferenceLists() {
        return viewPreferences;
    }

    /** The local folder of the collaboration documents (the documents folder of the global options). */
    public String getTempFolder() {
        return getGlobalOptions().getHelpVersion();
    }

    /** The folder documents are checked out to by default: the collaboration documents folder. */
    public String getCollaborationFolder() {
        return getTempFolder();
    }

    /** True when the corporate email setup overrides the user's own email choices. */
    public boolean overrideUserOptions() {
        // False when there is no current sandbox or it has no mail settings; only otherwise is the
        // corporate flag asked.
        Sandbox sandbox = Util.getSandbox();
        return sandbox != null && sandbox.getMailSettings() != null && sandbox.getMailSettings().overrideUserOptions();
    }

    /**
     * The corporate preference set of the current user (the person's own, else the
     * organization's), looked up among these preferences' sets when only its id is known.
     */
    public CorporatePreferenceSet getCorporatePreferences() {
        // Null when there is no current user. A set that is a SerializableResolver is replaced by
        // the set with the same internal id from the view preferences' corporate sets; this lookup
        // is skipped while viewPreferences is null.
        User user = Client.getCurrentUser();
        CorporatePreferenceSet set = user == null ? null : user.getCorporatePreferenceSet(false);
        if (set instanceof CorporatePreferenceSet.SerializableResolver && viewPreferences != null) {
            set = viewPreferences.getCorporateSets().findById(set.getInternalId());
        }
        return set;
    }
}
