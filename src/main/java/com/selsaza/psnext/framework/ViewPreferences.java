/*
 * Holds the view, toolbar, menu, layout, header, footer and page-setup preference lists in one
 * persistent record, stored as an externalized blob in the setup table under the type "CorpPref".
 * The lists live in 35 maps indexed by the *_MAP constants, each map keyed by a tab flag, plus two
 * separate collaboration lists. getPreferenceList looks a list up, and getAllLists flattens them
 * in a fixed order that merging and set membership rely on. After loading, convertFor50 (for
 * streams without corporate sets) and refreshAll attach a sandbox, create missing lists, upgrade
 * legacy items and fold the 2L and 32768L tab lists into the 4L lists. Corporate preference sets
 * pick items by bits in each item's sort index, and mergeFrom copies corporate items into another
 * preferences object.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.approval.ApprovalTsSummaryGridPrefs;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumDocumentPreferenceList;
import com.selsaza.psnext.collaboration.ForumIssuePreferenceList;
import com.selsaza.psnext.costmgr.CostDefinitionView;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObjectLoader;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.layout.CargoLayoutItem;
import com.selsaza.psnext.framework.layout.LayoutItem;
import com.selsaza.psnext.framework.layout.LayoutPreferenceList;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.mywork.ApprovalTimesheetPreferenceList;
import com.selsaza.psnext.mywork.MyGanttPlugin;
import com.selsaza.psnext.mywork.MyWorkTaskPreferenceList;
import com.selsaza.psnext.mywork.TimesheetPreferenceList;
import com.selsaza.psnext.portfoliocontrol.PortFolderView;
import com.selsaza.psnext.projectplanner.CostItemDistrView;
import com.selsaza.psnext.projectplanner.GraphView;
import com.selsaza.psnext.projectplanner.LaborAssignmentView;
import com.selsaza.psnext.projectplanner.LinksView;
import com.selsaza.psnext.projectplanner.MenuBarPreferenceList;
import com.selsaza.psnext.projectplanner.NetworkView;
import com.selsaza.psnext.projectplanner.NonLaborAssignmentView;
import com.selsaza.psnext.projectplanner.OutlineView;
import com.selsaza.psnext.projectplanner.ProjectView;
import com.selsaza.psnext.projectplanner.ResourceDistrView;
import com.selsaza.psnext.projectplanner.TaskDistrView;
import com.selsaza.psnext.projectplanner.TaskGanttView;
import com.selsaza.psnext.projectplanner.TaskStepView;
import com.selsaza.psnext.projectplanner.TaskTemplate;
import com.selsaza.psnext.projectplanner.ToolBarPreferenceList;
import com.selsaza.psnext.resourcemgr.JobClassTreeView;
import com.selsaza.psnext.resourcemgr.RacContractView;
import com.selsaza.psnext.resourcemgr.ResourceDefinitionView;
import com.selsaza.psnext.resourcemgr.ResourceOrgTreeView;
import com.selsaza.psnext.resourcemgr.SkillTreeView;
import com.selsaza.psnext.sysadmin.UserDefinitionView;
import com.selsaza.psnext.util.ActiveItemPreferenceList;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.DefaultPreferenceItem;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LongObjectList;
import com.selsaza.psnext.util.MutableTabIdProvider;
import com.selsaza.psnext.util.NamedItemList;
import com.selsaza.psnext.util.PreferenceItem;
import com.selsaza.psnext.util.PreferenceList;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.dbinterface.DBReqHeader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * The object is externalized as a whole through writeExternal/readExternal, so the public
 * no-argument constructor must stay. The stream layout is versioned; see the version history near
 * the fields before changing either method.
 */
public class ViewPreferences extends PersistentObject implements java.io.Externalizable
{
	/**
	 * Builds the empty skeleton that externalization fills: one empty PrefListMap per map index,
	 * in index order. getMap reads by position, so the list must always hold exactly NUM_MAPS
	 * entries or lookups throw IndexOutOfBoundsException.
	 */
	public ViewPreferences()
	{
		super();
		internalLock = 0; 
        prefMaps = new MapList(NUM_MAPS);
        for (int ii = 0; ii < NUM_MAPS; ++ii)
        	prefMaps.add(new PrefListMap());
	}
		
	/**
	 * Builds a complete default object: every standard list is created for its tabs, and a single
	 * corporate set with internal id 1 is named from getDefaultSetName(0), which is the "Set"
	 * resource text followed by "1". initPreferenceLists runs first because it creates the empty
	 * corporateSets list that the set is inserted into.
	 */
	public ViewPreferences(Sandbox s)
	{
		this();
		initPreferenceLists(s);
		CorporatePreferenceSet cs = new CorporatePreferenceSet(getDefaultSetName(0));
		cs.setInternalId(1);
		corporateSets.insertSorted(cs);
	}

    /**
     * Implemented by preference items that know the map index they belong to; isStandardItem uses
     * this to tell header, footer and page-setup items from ordinary view items.
     */
    public static interface IndexProvider {
        public int getIndex();
    }

    /**
     * Returns true only for items from a map other than HEADER_MAP, FOOTER_MAP or PAGESETUP_MAP.
     * For example, an item reporting index 1 (TASKGANTT_MAP) is standard, while one reporting 33
     * (FOOTER_MAP) is not. An item that does not implement IndexProvider fails the Verify check
     * and is treated as not standard.
     */
    public static boolean isStandardItem(PreferenceItem item) {
        if (item instanceof IndexProvider) {
            int index = ((IndexProvider)item).getIndex();
            return (index != HEADER_MAP) && (index != FOOTER_MAP) && (index != PAGESETUP_MAP);
        } else {
            Verify.check(false, "Preference Item: " + item.getName() + " is not an IndexProvider");
            return false;
        }
    }

    /**
     * Must equal the number of *_MAP constants below, 0 through 34. The constructors, getAllLists,
     * refreshMaps and the ID pass in convertFor50 all loop up to this value.
     */
    public static final int NUM_MAPS = 35;

	/**
	 * The map indexes are positions in prefMaps. Every method here, from getViewName and
	 * getIndexName to the externalization order, switches on these values, so a value must never
	 * be renumbered.
	 */
	public static final int PROJLIST_MAP = 0;
	public static final int TASKGANTT_MAP = 1;
	public static final int NETWORK_MAP = 2;
	public static final int OUTLINE_MAP = 3;
	public static final int RESDISTR_MAP = 4;
	public static final int COSTITEMDISTR_MAP = 5;
	public static final int GRAPH_MAP = 6;
	public static final int TASKDISTR_MAP = 7;
	public static final int TOOLBAR_MAP = 8;
	public static final int MENUBAR_MAP = 9;
	public static final int LINKS_MAP = 10;
	public static final int LABORASSIGN_MAP = 11;
	public static final int NONLABORASSIGN_MAP = 12;
	public static final int TASKSTEP_MAP = 13;
	public static final int LAYOUTS_MAP = 14;
	/**
	 * COLLABDOCUMENTS_MAP and COLLABISSUES_MAP still occupy slots in prefMaps, but
	 * getPreferenceList and iteratorFor redirect them to the forumDocumentPrefs and
	 * forumIssuePrefs fields.
	 */
	public static final int COLLABDOCUMENTS_MAP = 15;
	public static final int COLLABISSUES_MAP = 16;
	public static final int RESDEFINITION_MAP = 17;
	public static final int RAC_MAP = 18;
	public static final int PORTFOLDER_MAP = 19;
	public static final int ORGTREE_MAP = 20;
    public static final int JOBCLASSTREE_MAP = 21;
    public static final int SKILLTREE_MAP = 22;
    public static final int REORGTREE_MAP = 23;
	public static final int COSTITEMDEFINITION_MAP = 24;
	public static final int USERDEFINITION_MAP = 25;
    public static final int APPROVALSUMMARY_MAP = 26;
    public static final int APPROVALTIMESHEET_MAP = 27;
    public static final int TIMESHEET_MAP = 28;
    public static final int TASKSHEET_MAP = 29;
    public static final int PROJECTTREE_MAP = 30;
    public static final int COLLABDOCUMENTSTREE_MAP = 31;
    /**
     * The header, footer and page-setup maps each hold a single list under tab key 0 rather than
     * under a tab flag.
     */
    public static final int HEADER_MAP = 32;
    public static final int FOOTER_MAP = 33;
    public static final int PAGESETUP_MAP = 34;

    /**
     * Maps a map index to its view name. Two cases also depend on the tab. TASKGANTT_MAP yields
     * "MYGANTT_VIEW" only for tab 32, and PROJECTTREE_MAP yields "COLLABTREE_VIEW" for tabs 64 and
     * 131072 but "PLANNER_PROJECTTREE_VIEW" for every other tab. Toolbar, menu bar, layouts,
     * header, footer, page setup and out-of-range indexes fall to the default and get an empty
     * string.
     */
    public static String getViewName(int mapIndex, long tabId)
    {
        switch (mapIndex) {
            case PROJLIST_MAP:              return "PROJLIST_VIEW";
            case TASKGANTT_MAP:
                if (tabId == 32L)
                    return "MYGANTT_VIEW";
                return "TASKGANTT_VIEW";
            case NETWORK_MAP:               return "NETWORK_VIEW";
            case OUTLINE_MAP:               return "OUTLINE_VIEW";
            case RESDISTR_MAP:              return "RESUTIL_VIEW";
            case COSTITEMDISTR_MAP:         return "COSTUTIL_VIEW";
            case GRAPH_MAP:                 return "GRAPH_VIEW";
            case TASKDISTR_MAP:             return "TASKUTIL_VIEW";
            case LINKS_MAP:                 return "LINKS_VIEW";
            case LABORASSIGN_MAP:           return "LABORASSIGN_VIEW";
            case NONLABORASSIGN_MAP:        return "COSTASSIGN_VIEW";
            case TASKSTEP_MAP:              return "TASKSTEP_VIEW";
            // Both document maps share one view name.
            case COLLABDOCUMENTS_MAP:
            case COLLABDOCUMENTSTREE_MAP:   return "COLLABDOCUMENTS_VIEW";
            case COLLABISSUES_MAP:          return "COLLABISSUES_VIEW";
            case RESDEFINITION_MAP:         return "RESDEFINITION_VIEW";
            case RAC_MAP:                   return "RAC_VIEW";
            case PORTFOLDER_MAP:            return "PORTFOLDER_VIEW";
            case ORGTREE_MAP:               return "ORGTREE_VIEW";
            case JOBCLASSTREE_MAP:          return "JOBCLASSTREE_VIEW";
            case SKILLTREE_MAP:             return "SKILLTREE_VIEW";
            case REORGTREE_MAP:             return "REORGTREE_VIEW";
            case COSTITEMDEFINITION_MAP:    return "COSTITEMDEFINITION_VIEW";
            case USERDEFINITION_MAP:        return "USERDEFINITION_VIEW";
            case APPROVALSUMMARY_MAP:       return "APPROVALSUMMARY_VIEW";
            case APPROVALTIMESHEET_MAP:     return "APPROVALTIMESHEET_VIEW";
            case TIMESHEET_MAP:             return "TIMESHEET_VIEW";
            case TASKSHEET_MAP:             return "TASKSHEET_VIEW";
            case PROJECTTREE_MAP:
                if (tabId != 64L && tabId != 131072L)
                    return "PLANNER_PROJECTTREE_VIEW";
                return "COLLABTREE_VIEW";
            default:
                return "";
        }
    }
 
    /**
     * Appends every item of itemList to headList in iteration order. A null list adds nothing,
     * which matters because getPreferenceList returns null for tabs a map has no list for.
     */
    public static void addItems(List headList, PreferenceList itemList)
    {
        if (itemList != null)
        {
            Iterator iter = itemList.iterator();
        	while (iter.hasNext())
        	   headList.add(iter.next());
        }
    }
    
    /**
     * Gathers the items of every list that belongs to the tabs set in pageFlag, tab by tab, in a
     * fixed order within each tab. For example, pageFlag 5 (bits 1 and 4) appends the ten tab-1
     * lists and then the twenty tab-4 lists. Maps that occur under several tabs, such as
     * ORGTREE_MAP, hold a separate list per tab, so nothing is added twice. The bits 2 and 32768
     * have no block here.
     */
    public List collectItems(long pageFlag)
    {
        LinkedNodeList resultList = new LinkedNodeList();
        
        if ((pageFlag & 1L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 1L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 1L));
            addItems(resultList, getPreferenceList(ORGTREE_MAP, 1L));
            addItems(resultList, getPreferenceList(REORGTREE_MAP, 1L));
            addItems(resultList, getPreferenceList(JOBCLASSTREE_MAP, 1L));
            addItems(resultList, getPreferenceList(SKILLTREE_MAP, 1L));
            addItems(resultList, getPreferenceList(RESDEFINITION_MAP, 1L));
            addItems(resultList, getPreferenceList(RAC_MAP, 1L));
            addItems(resultList, getPreferenceList(RESDISTR_MAP, 1L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 1L));
        }       

        if ((pageFlag & 8L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 8L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 8L));
            addItems(resultList, getPreferenceList(ORGTREE_MAP, 8L));
            addItems(resultList, getPreferenceList(REORGTREE_MAP, 8L));
            addItems(resultList, getPreferenceList(COSTITEMDEFINITION_MAP, 8L));
            addItems(resultList, getPreferenceList(COSTITEMDISTR_MAP, 8L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 8L));
        }

        if ((pageFlag & 4L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 4L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 4L));
            addItems(resultList, getPreferenceList(PROJLIST_MAP, 4L));
            addItems(resultList, getPreferenceList(TASKGANTT_MAP, 4L));
            addItems(resultList, getPreferenceList(NETWORK_MAP, 4L));
            addItems(resultList, getPreferenceList(OUTLINE_MAP, 4L));
            addItems(resultList, getPreferenceList(TASKDISTR_MAP, 4L));
            addItems(resultList, getPreferenceList(RESDISTR_MAP, 4L));
            addItems(resultList, getPreferenceList(COSTITEMDISTR_MAP, 4L));
            addItems(resultList, getPreferenceList(GRAPH_MAP, 4L));
            addItems(resultList, getPreferenceList(PORTFOLDER_MAP, 4L));
            addItems(resultList, getPreferenceList(LABORASSIGN_MAP, 4L));
            addItems(resultList, getPreferenceList(NONLABORASSIGN_MAP, 4L));
            addItems(resultList, getPreferenceList(LINKS_MAP, 4L));
            addItems(resultList, getPreferenceList(TASKSTEP_MAP, 4L));
            addItems(resultList, getPreferenceList(PROJECTTREE_MAP, 4L));
            addItems(resultList, getPreferenceList(ORGTREE_MAP, 4L));
            addItems(resultList, getPreferenceList(JOBCLASSTREE_MAP, 4L));
            addItems(resultList, getPreferenceList(SKILLTREE_MAP, 4L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 4L));
        }

        if ((pageFlag & 16L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 16L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 16L));
            addItems(resultList, getPreferenceList(APPROVALSUMMARY_MAP, 16L));
            addItems(resultList, getPreferenceList(APPROVALTIMESHEET_MAP, 16L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 16L));
        }

        if ((pageFlag & 32L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 32L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 32L));
            addItems(resultList, getPreferenceList(TASKGANTT_MAP, 32L));
            addItems(resultList, getPreferenceList(TIMESHEET_MAP, 32L));
            addItems(resultList, getPreferenceList(TASKSHEET_MAP, 32L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 32L));
        }

        // The document and issue lists ignore the tab, so they are read straight from their fields
        // and only under their own tab bits.
        if ((pageFlag & 131072L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 131072L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 131072L));
            addItems(resultList, forumDocumentPrefs);
            addItems(resultList, getPreferenceList(PROJECTTREE_MAP, 131072L));
            addItems(resultList, getPreferenceList(ORGTREE_MAP, 131072L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 131072L));
        }

        if ((pageFlag & 64L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 64L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 64L));
            addItems(resultList, forumIssuePrefs);
            addItems(resultList, getPreferenceList(PROJECTTREE_MAP, 64L));
            addItems(resultList, getPreferenceList(ORGTREE_MAP, 64L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 64L));
        }

        if ((pageFlag & 512L) != 0)
        {
            addItems(resultList, getPreferenceList(MENUBAR_MAP, 512L));
            addItems(resultList, getPreferenceList(TOOLBAR_MAP, 512L));
            addItems(resultList, getPreferenceList(ORGTREE_MAP, 512L));
            addItems(resultList, getPreferenceList(REORGTREE_MAP, 512L));
            addItems(resultList, getPreferenceList(USERDEFINITION_MAP, 512L));
            addItems(resultList, getPreferenceList(LAYOUTS_MAP, 512L));
        }

        return resultList;
    }

    // creates every preference list that is still missing
    private void initPreferenceLists(Sandbox s)
    {
        // Fills only slots that are still empty, so it can run repeatedly: on a new object, on a
        // freshly read stream from an older version that lacked some lists, and before each merge
        // or refresh. It relies on getList returning null for a tab the map does not yet hold.
        if (corporateSets == null)
            corporateSets = new CorporatePreferenceSetList();

        PrefListMap map = prefMaps.getMap(PROJLIST_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new ProjectView.ViewPreferenceList(s, false));
        if (map.getList(2L) == null)
            map.putList(2L, new ProjectView.ViewPreferenceList(s, true));
        if (map.getList(32768L) == null)
            map.putList(32768L, new ProjectView.ViewPreferenceList(s, true));

        map = prefMaps.getMap(TASKGANTT_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new TaskGanttView.ViewPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new TaskGanttView.ViewPreferenceList(s, 32768L));
        // putList returns the list it stored, so the new My Gantt list can be named in the same
        // statement.
        if (map.getList(32L) == null)
            map.putList(32L, new TaskGanttView.ViewPreferenceList(s, 32L)).setName8(MyGanttPlugin.title);

        map = prefMaps.getMap(NETWORK_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new NetworkView.ViewPreferenceList(s));

        map = prefMaps.getMap(OUTLINE_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new OutlineView.ViewPreferenceList(s));

        map = prefMaps.getMap(RESDISTR_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new ResourceDistrView.ViewPreferenceList(s, 4L));
        if (map.getList(1L) == null)
            map.putList(1L, new ResourceDistrView.ViewPreferenceList(s, 1L));

        map = prefMaps.getMap(COSTITEMDISTR_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new CostItemDistrView.ViewPreferenceList(s, 4L));
        if (map.getList(8L) == null)
            map.putList(8L, new CostItemDistrView.ViewPreferenceList(s, 8L));

        map = prefMaps.getMap(GRAPH_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new GraphView.ViewPreferenceList(s));
        if (map.getList(32768L) == null)
            map.putList(32768L, new GraphView.ViewPreferenceList(s));

        map = prefMaps.getMap(TASKDISTR_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new TaskDistrView.ViewPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new TaskDistrView.ViewPreferenceList(s, 32768L));

        // Toolbar, menu bar and layout lists exist for all ten tabs that collectItems and
        // refreshMaps touch: 1, 2, 4, 8, 16, 32, 64, 512, 32768 and 131072.
        map = prefMaps.getMap(TOOLBAR_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new ToolBarPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new ToolBarPreferenceList(s, 32768L));
        if (map.getList(1L) == null)
            map.putList(1L, new ToolBarPreferenceList(s, 1L));
        if (map.getList(2L) == null)
            map.putList(2L, new ToolBarPreferenceList(s, 2L));
        if (map.getList(8L) == null)
            map.putList(8L, new ToolBarPreferenceList(s, 8L));
        if (map.getList(512L) == null)
            map.putList(512L, new ToolBarPreferenceList(s, 512L));
        if (map.getList(32L) == null)
            map.putList(32L, new ToolBarPreferenceList(s, 32L));
        if (map.getList(16L) == null)
            map.putList(16L, new ToolBarPreferenceList(s, 16L));
        if (map.getList(64L) == null)
            map.putList(64L, new ToolBarPreferenceList(s, 64L));
        if (map.getList(131072L) == null)
            map.putList(131072L, new ToolBarPreferenceList(s, 131072L));

        map = prefMaps.getMap(MENUBAR_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new MenuBarPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new MenuBarPreferenceList(s, 32768L));
        if (map.getList(1L) == null)
            map.putList(1L, new MenuBarPreferenceList(s, 1L));
        if (map.getList(2L) == null)
            map.putList(2L, new MenuBarPreferenceList(s, 2L));
        if (map.getList(8L) == null)
            map.putList(8L, new MenuBarPreferenceList(s, 8L));
        if (map.getList(32L) == null)
            map.putList(32L, new MenuBarPreferenceList(s, 32L));
        if (map.getList(512L) == null)
            map.putList(512L, new MenuBarPreferenceList(s, 512L));
        if (map.getList(16L) == null)
            map.putList(16L, new MenuBarPreferenceList(s, 16L));
        if (map.getList(64L) == null)
            map.putList(64L, new MenuBarPreferenceList(s, 64L));
        if (map.getList(131072L) == null)
            map.putList(131072L, new MenuBarPreferenceList(s, 131072L));

        map = prefMaps.getMap(LINKS_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new LinksView.ViewPreferenceList(s));
        if (map.getList(32768L) == null)
            map.putList(32768L, new LinksView.ViewPreferenceList(s));

        map = prefMaps.getMap(LABORASSIGN_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new LaborAssignmentView.ViewPreferenceList(s));
        if (map.getList(32768L) == null)
            map.putList(32768L, new LaborAssignmentView.ViewPreferenceList(s));

        map = prefMaps.getMap(NONLABORASSIGN_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new NonLaborAssignmentView.ViewPreferenceList(s));
        if (map.getList(32768L) == null)
            map.putList(32768L, new NonLaborAssignmentView.ViewPreferenceList(s));

        map = prefMaps.getMap(TASKSTEP_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new TaskStepView.ViewPreferenceList(s));
        if (map.getList(32768L) == null)
            map.putList(32768L, new TaskStepView.ViewPreferenceList(s));

        map = prefMaps.getMap(LAYOUTS_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new LayoutPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new LayoutPreferenceList(s, 32768L));
        if (map.getList(1L) == null)
            map.putList(1L, new LayoutPreferenceList(s, 1L));
        if (map.getList(2L) == null)
            map.putList(2L, new LayoutPreferenceList(s, 2L));
        if (map.getList(8L) == null)
            map.putList(8L, new LayoutPreferenceList(s, 8L));
        if (map.getList(512L) == null)
            map.putList(512L, new LayoutPreferenceList(s, 512L));
        if (map.getList(32L) == null)
            map.putList(32L, new LayoutPreferenceList(s, 32L));
        if (map.getList(16L) == null)
            map.putList(16L, new LayoutPreferenceList(s, 16L));
        if (map.getList(64L) == null)
            map.putList(64L, new LayoutPreferenceList(s, 64L));
        if (map.getList(131072L) == null)
            map.putList(131072L, new LayoutPreferenceList(s, 131072L));

        // Org tree lists exist for tabs 1, 8 and 512 as well as for the planner-related tabs,
        // because refreshAll adds upgraded resource, cost-item and user definition items into the
        // 1L, 8L and 512L lists.
        map = prefMaps.getMap(ORGTREE_MAP);
        if (map.getList(1L) == null)
            map.putList(1L, new OrgTreeView.ViewPreferenceList(s, 1L));
        if (map.getList(8L) == null)
            map.putList(8L, new OrgTreeView.ViewPreferenceList(s, 8L));
        if (map.getList(512L) == null)
            map.putList(512L, new OrgTreeView.ViewPreferenceList(s, 512L));
        if (map.getList(4L) == null)
            map.putList(4L, new OrgTreeView.ViewPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new OrgTreeView.ViewPreferenceList(s, 32768L));
        if (map.getList(64L) == null)
            map.putList(64L, new OrgTreeView.ViewPreferenceList(s, 64L));
        if (map.getList(131072L) == null)
            map.putList(131072L, new OrgTreeView.ViewPreferenceList(s, 131072L));

        map = prefMaps.getMap(REORGTREE_MAP);
        if (map.getList(1L) == null)
            map.putList(1L, new ReOrgTreeView.ViewPreferenceList(s, 1L));
        if (map.getList(8L) == null)
            map.putList(8L, new ReOrgTreeView.ViewPreferenceList(s, 8L));
        if (map.getList(512L) == null)
            map.putList(512L, new ReOrgTreeView.ViewPreferenceList(s, 512L));

        map = prefMaps.getMap(JOBCLASSTREE_MAP);
        if (map.getList(1L) == null)
            map.putList(1L, new JobClassTreeView.ViewPreferenceList(s, 1L));
        if (map.getList(4L) == null)
            map.putList(4L, new JobClassTreeView.ViewPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new JobClassTreeView.ViewPreferenceList(s, 32768L));

        map = prefMaps.getMap(SKILLTREE_MAP);
        if (map.getList(1L) == null)
            map.putList(1L, new SkillTreeView.ViewPreferenceList(s, 1L));
        if (map.getList(4L) == null)
            map.putList(4L, new SkillTreeView.ViewPreferenceList(s, 4L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new SkillTreeView.ViewPreferenceList(s, 32768L));

        map = prefMaps.getMap(RESDEFINITION_MAP);
        if (map.getList(1L) == null)
            map.putList(1L, new ResourceDefinitionView.ViewPreferenceList(s));

        map = prefMaps.getMap(RAC_MAP);
        if (map.getList(1L) == null)
            map.putList(1L, new RacContractView.ViewPreferenceList(s));

        map = prefMaps.getMap(PORTFOLDER_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new PortFolderView.ViewPreferenceList(s));
        if (map.getList(32768L) == null)
            map.putList(32768L, new PortFolderView.ViewPreferenceList(s));

        map = prefMaps.getMap(COSTITEMDEFINITION_MAP);
        if (map.getList(8L) == null)
            map.putList(8L, new CostDefinitionView.ViewPreferenceList(s));

        map = prefMaps.getMap(USERDEFINITION_MAP);
        if (map.getList(512L) == null)
            map.putList(512L, new UserDefinitionView.ViewPreferenceList(s));

        // The header and footer use the same list class, and the second argument marks the footer.
        // The page-setup list is created without a sandbox.
        map = prefMaps.getMap(HEADER_MAP);
        if (map.getList(0L) == null)
            map.putList(0L, new HeaderPreferenceList(s));

        map = prefMaps.getMap(FOOTER_MAP);
        if (map.getList(0L) == null)
            map.putList(0L, new HeaderPreferenceList(s, true));

        map = prefMaps.getMap(PAGESETUP_MAP);
        if (map.getList(0L) == null)
            map.putList(0L, new PageSetupPreferenceList());

        map = prefMaps.getMap(TIMESHEET_MAP);
        if (map.getList(32L) == null)
            map.putList(32L, new TimesheetPreferenceList(0, s));

        map = prefMaps.getMap(APPROVALTIMESHEET_MAP);
        if (map.getList(16L) == null)
            map.putList(16L, new ApprovalTimesheetPreferenceList(s));

        map = prefMaps.getMap(TASKSHEET_MAP);
        if (map.getList(32L) == null)
            map.putList(32L, new MyWorkTaskPreferenceList(s));

        map = prefMaps.getMap(APPROVALSUMMARY_MAP);
        if (map.getList(16L) == null)
            map.putList(16L, new ApprovalTsSummaryGridPrefs(s));

        map = prefMaps.getMap(PROJECTTREE_MAP);
        if (map.getList(4L) == null)
            map.putList(4L, new ProjectTreePanel.PrefList(s, 4L));
        if (map.getList(2L) == null)
            map.putList(2L, new ProjectTreePanel.PrefList(s, 2L));
        if (map.getList(32768L) == null)
            map.putList(32768L, new ProjectTreePanel.PrefList(s, 32768L));
        if (map.getList(64L) == null)
            map.putList(64L, new ProjectTreePanel.PrefList(s, 64L));
        if (map.getList(131072L) == null)
            map.putList(131072L, new ProjectTreePanel.PrefList(s, 131072L));

        // The two collaboration lists are single fields rather than map entries, so they are
        // created separately.
        if (forumDocumentPrefs == null)
            forumDocumentPrefs = new ForumDocumentPreferenceList(s);
        if (forumIssuePrefs == null)
            forumIssuePrefs = new ForumIssuePreferenceList(s);
    }

    /**
     * Builds a copy whose lists keep only items that satisfy criteria, map by map and tab by tab,
     * including the two collaboration lists. With copySets, the corporate set list is shared by
     * reference and not copied, so changes to sets through either object affect both. Without
     * copySets, corporateSets stays null until getCorporateSets creates an empty one.
     */
    public ViewPreferences(ViewPreferences other, Criteria criteria, boolean copySets, boolean processChildren)
    {
        this();
        for (int ii = 0; ii < NUM_MAPS; ++ii)
            prefMaps.set(ii, other.prefMaps.getMap(ii).filter(criteria, processChildren));
        forumDocumentPrefs = new ForumDocumentPreferenceList(other.forumDocumentPrefs, criteria, processChildren);
        forumIssuePrefs = new ForumIssuePreferenceList(other.forumIssuePrefs, criteria, processChildren);
        if (copySets)
            corporateSets = other.corporateSets;
    }

	/**
	 * Gives typed access to the per-index maps held in prefMaps.
	 */
	static class MapList extends ArrayList
	{
	    public MapList() { super(); }
	    public MapList(int size) { super(size); }
	    public PrefListMap getMap(int ii) { return (PrefListMap)this.get(ii); }
	}
	
	/**
	 * Holds one map's lists, keyed by tab flag. Its own stream starts with a version int of 0,
	 * followed by the LongObjectList contents.
	 */
	static class PrefListMap implements Externalizable
	{
	    public static final long serialVersionUID = 1L;

	    public PrefListMap() { entries = new LongObjectList(1); }  //externalization

        /**
         * Keys are tab flags (or 0 for the header, footer and page-setup maps); values are
         * PreferenceList objects.
         */
        public LongObjectList entries;

        /**
         * Sorts the entries in place by ascending key and returns their lists in that order. For
         * keys 32768, 4 and 1, the result is the lists for 1, 4 and 32768. Because the sort
         * changes entries itself, later index-based loops over entries also see the sorted order.
         * getAllLists and iteratorFor depend on this stable order to pair lists positionally.
         */
        public List getSortedLists()
	    {
            Collections.sort(entries, new Comparator() {
                public int compare(Object o1, Object o2) {
                   // The key difference is reduced to its sign so that a long result can be
                   // returned as an int comparison.
                   long diff = ((LongObjectList.Entry) o1).getKey() - ((LongObjectList.Entry) o2).getKey();
                   return diff > 0? 1 : diff < 0? -1 : 0;
                } 
            } );
            
            ArrayList result = new ArrayList();
            
            for (int ii = 0; ii < entries.size(); ++ii)
            {
                LongObjectList.Entry entry = (LongObjectList.Entry)entries.get(ii);
                result.add(entry.getData());
            }
            
	        return result;
	    }
	    
        /**
         * Appends in sorted key order, which keeps getAllLists deterministic.
         */
        public void addListsTo(List entryList)
	    {
            entryList.addAll(getSortedLists());
	    }
	    
	    /**
	     * Builds a new map with a filtered copy of each list under the same key. The entries are
	     * visited in their current order, and the source map is left unchanged.
	     */
	    public PrefListMap filter(Criteria criteria, boolean processChildren)
	    {
	    	PrefListMap result = new PrefListMap();
	    	
	    	for (int ii = 0; ii < entries.size(); ++ii)
	    	{
	    		LongObjectList.Entry entry = (LongObjectList.Entry)entries.get(ii);
	    		PreferenceList copy = ((PreferenceList)entry.getData()).copyFiltered(criteria, processChildren);
	    		result.putList(entry.getKey(), copy);
	    	}
	    	
	    	return result;
	    }
	    
        /**
         * Re-attaches each list to the sandbox after loading. Lists that can change their tab take
         * the entry key as their tab id, so a list read from a stream always matches the slot it
         * is stored in.
         */
        public void initLists(Sandbox s)
	    {
	    	for (int ii = 0; ii < entries.size(); ++ii)
	    	{
	    		LongObjectList.Entry entry = (LongObjectList.Entry)entries.get(ii);
	    		PreferenceList list = (PreferenceList)entry.getData();
	    		list.setSandbox(s);

	    		if (list instanceof MutableTabIdProvider)
	    		    ((MutableTabIdProvider)list).setTabId(entry.getKey());
	    	}
	    }
	    
	    public PreferenceList putList(long tabId, PreferenceList list)
	    {
	    	entries.put(tabId, list);
	    	return list;
	    }
	    
	    public PreferenceList getList(long tabId)
	    {
	    	return (PreferenceList)entries.getValue(tabId);
	    }

	    //serialization
	    
	    @Override
	    public void writeExternal(ObjectOutput objectOutput) throws IOException 
	    {
	        // The version written here is read back and ignored in readExternal, so changing this
	        // format needs a check on the value read.
	        objectOutput.writeInt(0); // version
	        entries.writeExternal(objectOutput);
	    }
	    
	    @Override
	    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException 
	    {
	        objectInput.readInt(); // version
	        entries.readExternal(objectInput);
	    }
	    
	    @Override
	    public String toString() { return entries.toString(); }
	}
	
	/**
	 * Same lookup as getPreferenceList.
	 */
	public PreferenceList getList(int mapIndex, long tabId) {
		return getPreferenceList(mapIndex, tabId);
	}

	/**
	 * Looks a list up by map index and tab. The two collaboration indexes return their single
	 * field list whatever the tab. Any other index returns the map's list for that tab, or null
	 * when there is none, as for ORGTREE_MAP with tab 16.
	 */
	public PreferenceList getPreferenceList(int mapIndex, long tabId)
	{
	    if (mapIndex == COLLABDOCUMENTS_MAP)
	        return forumDocumentPrefs;

	    if (mapIndex == COLLABISSUES_MAP)
	        return forumIssuePrefs;

		PrefListMap map = prefMaps.getMap(mapIndex);
		return map.getList(tabId);
	}
    
    public HeaderPreferenceList getHeaderPrefs() { return getHeaderPreferences(); }

    public HeaderPreferenceList getFooterPrefs() { return getFooterPreferences(); }

    public PageSetupPreferenceList getPageSetupPrefs() { return getPageSetupPreferences(); }

    /**
     * The header, footer and page-setup lists are stored under tab key 0, so the casts hold only
     * as long as those slots are filled with the matching types, as initPreferenceLists and
     * readExternal do.
     */
    public HeaderPreferenceList getHeaderPreferences()
    {
        return (HeaderPreferenceList)getPreferenceList(ViewPreferences.HEADER_MAP, 0);
    }

    public HeaderPreferenceList getFooterPreferences()
    {
        return (HeaderPreferenceList)getPreferenceList(ViewPreferences.FOOTER_MAP, 0);
    }

    public PageSetupPreferenceList getPageSetupPreferences()
    {
        return (PageSetupPreferenceList)getPreferenceList(ViewPreferences.PAGESETUP_MAP, 0);
    }

	/**
	 * Iterates the lists of one map in ascending tab order. For the two collaboration indexes, it
	 * iterates a one-element list holding the field list. convertFor50 uses this for each index,
	 * so the collaboration items are covered once through these indexes.
	 */
	public ExtIterator iteratorFor(int mapIndex)
	{
	    List entryList;
	    if (mapIndex == COLLABDOCUMENTS_MAP)
	    {
	        entryList = new ArrayList();
	        entryList.add(forumDocumentPrefs);
	    }
	    else if (mapIndex == COLLABISSUES_MAP)
	    {
	        entryList = new ArrayList();
	        entryList.add(forumIssuePrefs);
	    }
	    else
	    {
	        PrefListMap map = prefMaps.getMap(mapIndex);
	        entryList = map.getSortedLists();
	    }
	    
	    return new CollectionExtIterator(entryList);
	}
	
	/**
	 * Empties every list in place: item observers are detached first, and then the items are
	 * cleared. The lists themselves stay in their maps, so lookups still find them, only empty.
	 */
	public void deleteAllLists()
	{
	    ExtIterator iter = iterateAllLists();
	    for (iter.reset(); iter.hasNext(); )
	    {
            PreferenceList list = (PreferenceList)iter.next();
	    	discardList(list);
	    }
	}
	
	private void discardList(PreferenceList list)
	{
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            PreferenceItem item = (PreferenceItem)iter.next();
            item.deleteObservers();
        }

	    list.clearItems();
	}
	
    /**
     * Maps this object onto its setup-table row. The type column is fixed to "CorpPref", which is
     * the value loadCorporateRemote and loadCorporateFromDb query for, and the whole object goes
     * into the blob column. The internal lock is both written and read back, so a reload picks up
     * the stored lock value.
     */
    @Override
    public void processColumns(ProcessColControl wrapper) throws DBInterfaceException
    {
    	processColumn(wrapper, SetUpTableDef.typeColumn, "CorpPref", true);
    	processBlobColumn(wrapper, SetUpTableDef.setupObjColumn, false);
    	internalLock = processColumn(wrapper, SetUpTableDef.internalLockColumn, internalLock, false); 
    }
    
	//externalization methods
	
	@Override
	public void writeExternal(ObjectOutput objectOutput) throws IOException
	{
	    // The write order below is the layout of version 27, and readExternal must read in exactly
	    // this order. Header, footer, page setup and the two collaboration lists are written as
	    // whole objects, while the other maps use PrefListMap.writeExternal. A new map must be
	    // appended after corporateSets, with the version raised and a matching guarded read added
	    // at the end of readExternal.
	    objectOutput.writeInt(27);  // version
	    
	    prefMaps.getMap(PROJLIST_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(TASKGANTT_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(NETWORK_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(OUTLINE_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(RESDISTR_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(COSTITEMDISTR_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(RESDEFINITION_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(RAC_MAP).writeExternal(objectOutput);

        objectOutput.writeObject(prefMaps.getMap(HEADER_MAP).getList(0));
        objectOutput.writeObject(prefMaps.getMap(FOOTER_MAP).getList(0));
        objectOutput.writeObject(prefMaps.getMap(PAGESETUP_MAP).getList(0));

        prefMaps.getMap(TASKDISTR_MAP).writeExternal(objectOutput);
        prefMaps.getMap(TOOLBAR_MAP).writeExternal(objectOutput);
        prefMaps.getMap(MENUBAR_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(GRAPH_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(LINKS_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(LABORASSIGN_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(NONLABORASSIGN_MAP).writeExternal(objectOutput);
	    prefMaps.getMap(TASKSTEP_MAP).writeExternal(objectOutput);
        prefMaps.getMap(LAYOUTS_MAP).writeExternal(objectOutput);
        objectOutput.writeObject(forumDocumentPrefs);
        objectOutput.writeObject(forumIssuePrefs);
        
        prefMaps.getMap(PORTFOLDER_MAP).writeExternal(objectOutput);
        prefMaps.getMap(ORGTREE_MAP).writeExternal(objectOutput);
        prefMaps.getMap(REORGTREE_MAP).writeExternal(objectOutput);
        prefMaps.getMap(JOBCLASSTREE_MAP).writeExternal(objectOutput);
        prefMaps.getMap(SKILLTREE_MAP).writeExternal(objectOutput);
        prefMaps.getMap(COSTITEMDEFINITION_MAP).writeExternal(objectOutput);
        prefMaps.getMap(USERDEFINITION_MAP).writeExternal(objectOutput);
        prefMaps.getMap(APPROVALSUMMARY_MAP).writeExternal(objectOutput);
        prefMaps.getMap(APPROVALTIMESHEET_MAP).writeExternal(objectOutput);
        prefMaps.getMap(TIMESHEET_MAP).writeExternal(objectOutput);
        prefMaps.getMap(TASKSHEET_MAP).writeExternal(objectOutput);
        prefMaps.getMap(PROJECTTREE_MAP).writeExternal(objectOutput);
        prefMaps.getMap(COLLABDOCUMENTSTREE_MAP).writeExternal(objectOutput);

        objectOutput.writeObject(corporateSets);
    }
    
    /**
     * Adds to set every item whose sort index has the bit for setId, and reports whether any
     * matched. The bit is counted from the top: setId 0 gives the highest bit (Long.MIN_VALUE),
     * setId 1 the next, and setId 63 gives 1. So an item whose sort index has the top two bits set
     * belongs to both sets 0 and 1. Null lists are skipped.
     */
    public boolean addItemsToSet(int setId, CorporatePreferenceSet set)
    {
        boolean hasItems = false;
        long setFlag = Long.MIN_VALUE >>> setId;
        
        List entryList = getAllLists();
        Iterator iter = entryList.iterator();
        while (iter.hasNext())
        {
            PreferenceList itemList = (PreferenceList)iter.next();
            if (itemList != null)
            {
                ExtIterator iter1 = itemList.extIterator();
                for (iter1.reset(); iter1.hasNext(); )
                {
                    PreferenceItem item = (PreferenceItem)iter1.next();
                    if ((item.getSortIndex() & setFlag) != 0)
                    {
                        set.getItemIds().addId(item);
                        hasItems = true;
                    }
                }
            }
        }
        
        return hasItems;
    }

    /**
     * Takes the given corporate sets (CorporatePreferenceSet items, as another preferences'
     * getCorporateSets().getItems()) as this one's sets, each as its own copy.
     */
    public void loadCorporateSets(List sets)
    {
        // Replaces any current sets with a fresh list of copies, kept in sorted order by
        // insertSorted.
        corporateSets = new CorporatePreferenceSetList();
        for (Object set : sets)
            corporateSets.insertSorted(new CorporatePreferenceSet((CorporatePreferenceSet) set));
    }
    
    /**
     * Builds up to 64 corporate sets, one per sort-index bit that addItemsToSet checks, with
     * internal ids 1 through 64. Set ii takes its name from setNames[ii] when one is given, and
     * the default name otherwise. Set 0 is always kept, and a later set is kept only if it was
     * renamed or has items. For example, setNames ["Alpha"] gives set 1 named "Alpha", while an
     * unnamed, empty sixth set is dropped. Existing sets are not removed, so corporateSets must
     * already exist. An ArrayList argument always selects this overload over the List one.
     */
    public void loadCorporateSets(ArrayList setNames)
    {
        final int CORP_PREF_COUNT = 64;
        for (int ii = 0; ii < CORP_PREF_COUNT; ++ii)
        {
            String requestedName = null;
            if (setNames != null && ii < setNames.size())
                requestedName = (String)setNames.get(ii); 
            
            String defaultName = getDefaultSetName(ii);
            boolean nameChanged = requestedName != null && !requestedName.equals(defaultName); 
            if (requestedName == null)
                requestedName = defaultName;
            
            CorporatePreferenceSet cs = new CorporatePreferenceSet(requestedName);
            cs.setInternalId(ii + 1);
            boolean hasItems = addItemsToSet(ii, cs);
            
            if (ii == 0 || nameChanged || hasItems)
                corporateSets.insertSorted(cs);
        }
    }

	@Override
	public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException
	{
	    // Reads every stream version from 0 to 27. Each block below is guarded by the versions
	    // that wrote it, and the guarded reads run in the same order the fields were written then.
	    // Lists missing from an old stream stay empty here; initPreferenceLists later creates
	    // them.
	    int version = objectInput.readInt();

	    // Before version 13, each view list was written as a single object for the planner tab, so
	    // each one is put under 4L (and under 2L for the project list from version 1).
	    if (version < 13)
        {
            prefMaps.getMap(PROJLIST_MAP).putList(4L, (ProjectView.ViewPreferenceList)objectInput.readObject());

            if (version >= 1)
                prefMaps.getMap(PROJLIST_MAP).putList(2L, (ProjectView.ViewPreferenceList)objectInput.readObject());

            prefMaps.getMap(TASKGANTT_MAP).putList(4L, (TaskGanttView.ViewPreferenceList)objectInput.readObject());

            if (version >= 3)
            {
                prefMaps.getMap(NETWORK_MAP).putList(4L, (NetworkView.ViewPreferenceList)objectInput.readObject());
                prefMaps.getMap(OUTLINE_MAP).putList(4L, (OutlineView.ViewPreferenceList)objectInput.readObject());
            }

            if (version >= 2)
                prefMaps.getMap(TASKGANTT_MAP).putList(32L, (TaskGanttView.ViewPreferenceList)objectInput.readObject());

            // The task template list exists only in streams older than 12. The field keeps it so
            // that convertTaskTemplate can later split its items into the link, assignment and
            // step lists.
            if (version < 12) 
                taskTemplatePrefs = (TaskTemplate.ViewPreferenceList)objectInput.readObject();

            ResourceDistrView.ViewPreferenceList resourceDistrPrefs = (ResourceDistrView.ViewPreferenceList)objectInput.readObject();
            CostItemDistrView.ViewPreferenceList costItemDistrPrefs = (CostItemDistrView.ViewPreferenceList)objectInput.readObject();

            //swap misplaced task and cost item preferences between the two lists

            List itemsToMove = new ArrayList();
            // Task template items found in the cost-item list are moved to the template list, and
            // cost-item items found in the template list are moved back. The matches are collected
            // first and moved afterwards, so neither list is changed while it is being iterated.
            // At version 12 there is no template list, so template items found in the cost-item
            // list are only removed.
            for (Iterator iter = costItemDistrPrefs.iterator(); iter.hasNext();)
            {
                PreferenceItem item = (PreferenceItem)iter.next();
                if (item instanceof TaskTemplate.ViewPreference)
                    itemsToMove.add(item);
            }

            for (Iterator iter = itemsToMove.iterator(); iter.hasNext();)
            {
                PreferenceItem vpref = (PreferenceItem)iter.next();
                if (taskTemplatePrefs != null)
                    taskTemplatePrefs.appendItem(vpref);
                costItemDistrPrefs.removeItem(vpref);
            }
            itemsToMove.clear();

            if (taskTemplatePrefs != null)
                for (Iterator iter = taskTemplatePrefs.iterator(); iter.hasNext();)
                {
                    PreferenceItem item = (PreferenceItem)iter.next();
                    if (item instanceof CostItemDistrView.ViewPreference)
                        itemsToMove.add(item);
                }

            for (Iterator iter = itemsToMove.iterator(); iter.hasNext();)
            {
                PreferenceItem cpref = (PreferenceItem)iter.next();
                costItemDistrPrefs.appendItem(cpref);
                if (taskTemplatePrefs != null)
                    taskTemplatePrefs.removeItem(cpref);
            }

            prefMaps.getMap(RESDISTR_MAP).putList(4L, resourceDistrPrefs);
            prefMaps.getMap(COSTITEMDISTR_MAP).putList(4L, costItemDistrPrefs);
        }
        else
        {
            prefMaps.getMap(PROJLIST_MAP).readExternal(objectInput);
            prefMaps.getMap(TASKGANTT_MAP).readExternal(objectInput);
            prefMaps.getMap(NETWORK_MAP).readExternal(objectInput);
            prefMaps.getMap(OUTLINE_MAP).readExternal(objectInput);
            prefMaps.getMap(RESDISTR_MAP).readExternal(objectInput);
            prefMaps.getMap(COSTITEMDISTR_MAP).readExternal(objectInput);
        }
        
        // From version 16, the resource definition and RAC maps are whole maps. Before that, only
        // the resource definition list for tab 1 was written.
        if (version < 16)
        {
            ResourceDefinitionView.ViewPreferenceList resDefinitionPrefs = 
                (ResourceDefinitionView.ViewPreferenceList)objectInput.readObject();	    
            prefMaps.getMap(RESDEFINITION_MAP).putList(1L, resDefinitionPrefs);
        }
        else
        {
            prefMaps.getMap(RESDEFINITION_MAP).readExternal(objectInput);
            prefMaps.getMap(RAC_MAP).readExternal(objectInput);
        }

        // Through version 23, the cost-item and user definition lists were single objects for tabs
        // 8 and 512. From version 24 they are read as whole maps further down.
        if (version <= 23)
        {
            CostDefinitionView.ViewPreferenceList itemDefPrefs = 
                (CostDefinitionView.ViewPreferenceList)objectInput.readObject();
            prefMaps.getMap(COSTITEMDEFINITION_MAP).putList(8L, itemDefPrefs);

            UserDefinitionView.ViewPreferenceList userDefPrefs = 
                (UserDefinitionView.ViewPreferenceList)objectInput.readObject();
            prefMaps.getMap(USERDEFINITION_MAP).putList(512L, userDefPrefs);
        }
        
        prefMaps.getMap(HEADER_MAP).putList(0, (HeaderPreferenceList)objectInput.readObject());
        prefMaps.getMap(FOOTER_MAP).putList(0, (HeaderPreferenceList)objectInput.readObject());
        prefMaps.getMap(PAGESETUP_MAP).putList(0, (PageSetupPreferenceList)objectInput.readObject());
        
        // Versions 4 to 23 carry the timesheet list as an object. A version-5 stream holds a
        // second timesheet list after it, whose items are copied into a new approval timesheet
        // list with no filtering criteria.
        if (version >= 4 && version < 24)
        {
            TimesheetPreferenceList timesheetList = (TimesheetPreferenceList)objectInput.readObject();
            prefMaps.getMap(TIMESHEET_MAP).putList(32L, timesheetList);
        }

        if (version == 5)
        {
            TimesheetPreferenceList timesheetList = (TimesheetPreferenceList)objectInput.readObject();
            ApprovalTimesheetPreferenceList approvalPrefs = new ApprovalTimesheetPreferenceList(null);
            approvalPrefs.copyItems((PreferenceList)timesheetList, (Criteria)null);
            prefMaps.getMap(APPROVALTIMESHEET_MAP).putList(16L, approvalPrefs);
        }

        if (version >= 6 && version < 24)
        {
            ApprovalTimesheetPreferenceList approvalPrefs = (ApprovalTimesheetPreferenceList)objectInput.readObject();
            prefMaps.getMap(APPROVALTIMESHEET_MAP).putList(16L, approvalPrefs);
        }

        if (version < 13)
        {
            if (version >= 7)
                prefMaps.getMap(TASKDISTR_MAP).putList(4L, (TaskDistrView.ViewPreferenceList)objectInput.readObject());
        }
        else
        {
            prefMaps.getMap(TASKDISTR_MAP).readExternal(objectInput);
        }

        if (version >= 8 && version < 24)
        {
            MyWorkTaskPreferenceList myWorkSheetList = (MyWorkTaskPreferenceList)objectInput.readObject();
            prefMaps.getMap(TASKSHEET_MAP).putList(32L, myWorkSheetList);
        }        

        if (version < 13)
        {
            if (version >= 9)
            {
                prefMaps.getMap(TOOLBAR_MAP).putList(4L, (ToolBarPreferenceList)objectInput.readObject());
                prefMaps.getMap(MENUBAR_MAP).putList(4L, (MenuBarPreferenceList)objectInput.readObject());
            }

	        if (version >= 10)
	            prefMaps.getMap(GRAPH_MAP).putList(4L, (GraphView.ViewPreferenceList)objectInput.readObject());
        }
        else
        {
            prefMaps.getMap(TOOLBAR_MAP).readExternal(objectInput);
            prefMaps.getMap(MENUBAR_MAP).readExternal(objectInput);
            prefMaps.getMap(GRAPH_MAP).readExternal(objectInput);
        }

        // Streams older than 11 have no approval summary list, so an empty one is made without a
        // sandbox. Streams from 24 on read the whole map later.
        if (version < 24)
        {
            if (version < 11)
            {
                ApprovalTsSummaryGridPrefs sumPrefs = new ApprovalTsSummaryGridPrefs(null);
                prefMaps.getMap(APPROVALSUMMARY_MAP).putList(16L, sumPrefs);
            } 
            else 
            {
                ApprovalTsSummaryGridPrefs sumPrefs = (ApprovalTsSummaryGridPrefs)objectInput.readObject();
                prefMaps.getMap(APPROVALSUMMARY_MAP).putList(16L, sumPrefs);
            }
        }

        if (version < 13)
        {
            if (version >= 12)
            {
                prefMaps.getMap(LINKS_MAP).putList(4L, (LinksView.ViewPreferenceList)objectInput.readObject());
                prefMaps.getMap(LABORASSIGN_MAP).putList(4L, (LaborAssignmentView.ViewPreferenceList)objectInput.readObject());
                prefMaps.getMap(NONLABORASSIGN_MAP).putList(4L, (NonLaborAssignmentView.ViewPreferenceList)objectInput.readObject());
                prefMaps.getMap(TASKSTEP_MAP).putList(4L, (TaskStepView.ViewPreferenceList)objectInput.readObject());
            }
        }
        else
        {
            prefMaps.getMap(LINKS_MAP).readExternal(objectInput);
            prefMaps.getMap(LABORASSIGN_MAP).readExternal(objectInput);
            prefMaps.getMap(NONLABORASSIGN_MAP).readExternal(objectInput);
            prefMaps.getMap(TASKSTEP_MAP).readExternal(objectInput);
        }

        if (version >= 14)
            prefMaps.getMap(LAYOUTS_MAP).readExternal(objectInput);

        // The collaboration fields are always assigned here, either from the stream or as empty
        // lists without a sandbox, so they are never left null after a read.
        if (version >= 15)
            forumDocumentPrefs = (ForumDocumentPreferenceList)objectInput.readObject();
        else
            forumDocumentPrefs = new ForumDocumentPreferenceList(null);

        if (version >= 18)
            forumIssuePrefs = (ForumIssuePreferenceList)objectInput.readObject();
        else
            forumIssuePrefs = new ForumIssuePreferenceList(null);
        

        if (version >= 17) 
        { 
            prefMaps.getMap(PORTFOLDER_MAP).readExternal(objectInput);
        }

        // setNames is only carried by versions 19 to 26. It stays set until convertFor50 turns it
        // into corporate sets or refreshAll clears it, so convertFor50 must run before refreshAll
        // for the names to be used.
        setNames = null;
        if (version >= 19 && version < 27) 
        {
            setNames = (ArrayList)objectInput.readObject();
        }

        // An org tree stored for tab 1 as a resource org tree list is replaced at once by an
        // equivalent org tree list. refreshAll repeats this check for lists that arrive by other
        // paths.
        if (version >= 21) 
        {
            prefMaps.getMap(ORGTREE_MAP).readExternal(objectInput);
            PreferenceList flaglessList = prefMaps.getMap(ORGTREE_MAP).getList(1L);
            if (flaglessList instanceof ResourceOrgTreeView.ViewPreferenceList)
            {
                flaglessList = new OrgTreeView.ViewPreferenceList((ResourceOrgTreeView.ViewPreferenceList)flaglessList);
                prefMaps.getMap(ORGTREE_MAP).putList(1L, flaglessList);
            }
        }
        
        // Streams older than 22 may carry Gantt lists whose view type does not match their tab
        // key, so each one is rewritten from its key.
        if (version < 22)
            resetTaskGanttIds();

        if (version > 23)
        {
            prefMaps.getMap(REORGTREE_MAP).readExternal(objectInput);
            prefMaps.getMap(JOBCLASSTREE_MAP).readExternal(objectInput);
            prefMaps.getMap(SKILLTREE_MAP).readExternal(objectInput);
            prefMaps.getMap(COSTITEMDEFINITION_MAP).readExternal(objectInput);
            prefMaps.getMap(USERDEFINITION_MAP).readExternal(objectInput);
        }

        if (version >= 24)
        {
            prefMaps.getMap(APPROVALSUMMARY_MAP).readExternal(objectInput);
            prefMaps.getMap(APPROVALTIMESHEET_MAP).readExternal(objectInput);
            prefMaps.getMap(TIMESHEET_MAP).readExternal(objectInput);
            prefMaps.getMap(TASKSHEET_MAP).readExternal(objectInput);
        }

        if (version >= 25)
            prefMaps.getMap(PROJECTTREE_MAP).readExternal(objectInput);

        if (version >= 26)
            prefMaps.getMap(COLLABDOCUMENTSTREE_MAP).readExternal(objectInput);

        // Without stored sets (versions before 27), corporateSets is null. convertFor50 treats
        // that as a first conversion and builds the sets from setNames or as a single default set.
        if (version >= 27)
            corporateSets = (CorporatePreferenceSetList)objectInput.readObject();
        else
            corporateSets = null;
	}	

	//maintenance methods
    public void resetTaskGanttIds()
    {
        // Sets each Gantt list's view type to the tab key it is stored under, such as 32 for the
        // My Work Gantt list. Any non-Gantt entry fails the Verify check and is left unchanged.
        // save calls this before every save.
        PrefListMap map = prefMaps.getMap(TASKGANTT_MAP);
        for (int jj = 0; jj < map.entries.size(); ++jj)
        {
            LongObjectList.Entry entry = (LongObjectList.Entry)map.entries.get(jj);
        	if (entry.getData() instanceof TaskGanttView.ViewPreferenceList)
        	    ((TaskGanttView.ViewPreferenceList)entry.getData()).setViewType(entry.getKey());
        	else
        	    Verify.check(false,"TASKGANTT map contains entries that aren't ViewPrefLists");
        }
    }

    /**
     * Removes from every list each item whose id is in itemIds, using the iterator so that removal
     * during the walk is allowed. A null id set removes nothing.
     */
    public void removeItemsIn(CorporatePreferenceSet.PreferenceItemIdSet itemIds)
    {
    	if (itemIds != null)
    	{
    		List entryList = getAllLists();

            for (int ii = 0; ii < entryList.size(); ++ii)
            {
                PreferenceList itemList = (PreferenceList)entryList.get(ii);
                if (itemList != null)
                {
                    Iterator iter = itemList.iterator();
                    while (iter.hasNext())
                    {
                    	PreferenceItem item = (PreferenceItem)iter.next();
                    	if (itemIds.containsId(item))
                    	    iter.remove();
                    }
                }
            }
    	}
    }
	
    //merger from a ViewPreferences object
    
    public void mergeFrom(Sandbox s, ViewPreferences other, CorporatePreferenceSet.PreferenceItemIdSet itemIds) 
    {
    	// Order matters. This object's corporate items are dropped first, so re-merging does not
    	// duplicate them. Both objects then get their full set of lists, and the other object's
    	// template items are converted without instantiation. Because getAllLists orders lists by
    	// map index and then by tab key, lists at the same position pair up only when both objects
    	// hold the same tabs, which the size check guards. The other object's set list is then
    	// shared by reference, and each pair copies the corporate items limited to itemIds.
    	if (other != null)
    	{
    		removeItemsIn(getCorporateSets().createAllSetItemIdSet());

    		initPreferenceLists(s);
    		other.initPreferenceLists(s);
            other.convertTaskTemplate(s, false);

    		List entryList = getAllLists();
    		List otherEntryList = other.getAllLists();

    		Verify.ensure(entryList.size() == otherEntryList.size(), 
    				"Current prefs and Corporate prefs have different sizes");
    		
            corporateSets = other.corporateSets; 

    		for (int ii = 0; ii < otherEntryList.size(); ++ii)
    		{
    			PreferenceList otherItemList = (PreferenceList)otherEntryList.get(ii);
    			if (otherItemList != null)
    			{
    				PreferenceList itemList = (PreferenceList) entryList.get(ii);
    				if (itemList != null)
    				{
    					Verify.check(itemList.getClass() == otherItemList.getClass(), 
    							"Different type lists are being merged");
    							itemList.copyCorporateItems(otherItemList, itemIds);
    				}
    				else
    					{
    					Verify.ensure(false, "Null preference list found in the current set of preferences");
    					}
    			}
    		}
    	}
    }
    
    /**
     * Resolves config to the same-id set in other's sets and merges only that set's items. With a
     * null config, no stored sets, or no set with that id, the id set stays null and mergeFrom is
     * called with it.
     */
    public void mergeFromSet(Sandbox s, ViewPreferences other, CorporatePreferenceSet config)
    {
    	CorporatePreferenceSet.PreferenceItemIdSet idSet = null;
    	if (config != null)
    	{
    	    CorporatePreferenceSetList sets = other.getCorporateSets();
    	    if (sets != null)
    	    {
    	        CorporatePreferenceSet set = sets.findById(config.getInternalId());
    	        if (set != null)
                    idSet = set.getItemIds();
    	    }
    	}
    	
        mergeFrom(s, other, idSet);
    }
    
	//lock methods
	
	@Override
	public long getInternalLock()
	{
		return internalLock;
	}
	
	@Override
	public void setInternalLock(long newInternalLock)
	{
		internalLock = newInternalLock;
	}

    //remote updates
    
    public void updateRemote()
	{
	    // Clears the server-side lock in one remote save session. Any error list is shown to the
	    // user, and any exception is reported instead of thrown.
	    try {
            RemoteSaveSession session = beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
            remoteUnlock(session);
            ArrayList errList = endRemoteSave(session);
    	    if (!errList.isEmpty())
            {
    	        ErrorProcessing.showErrorMessage("Error updating ViewPreferences:" + ServletError.errListToString(errList, true, true));
            }
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
    }
    
    /**
     * Writes the object as an insert or an update in one remote session. It returns true only when
     * the session ends with no errors; errors are shown and exceptions reported, and both lead to
     * false.
     */
    public boolean saveRemote(boolean insert)
	{
        try {
            RemoteSaveSession session = beginRemoteSave(Client.getSessionData(), Client.getDBReqHeader(), false, true, null);
            if (insert)
                remoteInsert(session, null);
            else
                remoteUpdate(session, null);
            ArrayList errList = endRemoteSave(session);
            if (!errList.isEmpty())
            {
                ErrorProcessing.showErrorMessage("Error updating ViewPreferences:" + ServletError.errListToString(errList, true, true));
            }
            else
                return true;
        } catch (Throwable t) {
            ErrorProcessing.report(t);
        }
        
        return false;
	}

    /**
     * Saves the preferences to the server after refreshing them against the sandbox (as the
     * localizable items dialog saves the corporate preferences); with unlock, the lock is cleared
     * first. Returns true when the save reports no errors.
     */
    public boolean save(Sandbox s, boolean unlock)
    {
        // Fixes the Gantt view types and refreshes the lists before the lock is cleared and the
        // update is sent, so the stored blob holds the upgraded lists.
        resetTaskGanttIds();
        refreshAll(s, false);
        if (unlock)
            setInternalLock(0L);
        return saveRemote(false);
    }
    
    public static ViewPreferences loadCorporate() throws Throwable
    {
        return ViewPreferences.loadCorporateRemote(false);
    }
     
	/**
	 * Selects the setup row whose type is "CorpPref" and reads the first blob record as a
	 * ViewPreferences. If ending the select reports any errors, null is returned even when a
	 * record was read.
	 */
	public static ViewPreferences loadCorporateRemote(boolean offline) throws Throwable
	{
		DBReqHeader db = Client.getDBReqHeader();
		DBMetaData metaData = db.getMetaData();
		
		String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(metaData) + " = " + jdbcQuote("CorpPref");

		ServletConnection sc = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getDBReqHeader(), SetUpTableDef.setupObjColumn, where, offline);
		ViewPreferences prefs = (ViewPreferences)PersistentObject.getNextRemoteBlobRecord(sc);
		if (!PersistentObject.endRemoteBlobSelect(sc).isEmpty())
		{
			return null;
		}
		
	    return prefs;
	}

    /**
     * Loads the same "CorpPref" blob directly from a database connection. The loader is connected
     * before and disconnected after the single read; an exception during the load propagates
     * before the disconnect.
     */
    public static ViewPreferences loadCorporateFromDb(Database db) throws Throwable
    {
        DBMetaData metaData = db.getMetaData();
        
        String where = "WHERE " + SetUpTableDef.typeColumn.getFullName(metaData) + " = " + jdbcQuote("CorpPref");
        
        PersistentObjectLoader loader = new ServerBlobLoader(db, where, SetUpTableDef.setupObjColumn);
        loader.connect();
        ViewPreferences prefs = (ViewPreferences) loader.loadObject();
        loader.disconnect();
        
        return prefs;
    }
    
    //lists management methods
    
    public ExtIterator iterateAllLists()
    {
        // The cast holds because getAllLists always builds a LinkedNodeList.
        return ((LinkedNodeList)getAllLists()).extIterator();
    }
    
    /**
     * Flattens all lists into one fresh list: maps 0 to 34 in index order, each map's lists in
     * ascending tab order, and then the document and issue lists last. mergeFrom pairs two
     * objects' lists by position in this order, and an empty map adds nothing.
     */
    public List getAllLists()
    {
        List entryList = new LinkedNodeList();
        for (int ii = 0; ii < NUM_MAPS; ++ii)
            prefMaps.getMap(ii).addListsTo(entryList);
        entryList.add(forumDocumentPrefs);
        entryList.add(forumIssuePrefs);
        
        return entryList;
    }
    
    /**
     * Gives the display group name for a tab flag; any flag not listed returns "Unknown". Flags
     * 128 and 256 have names but no preference lists in initPreferenceLists.
     */
    public String getFlagName(long tabFlag)
    {
        if (tabFlag == 1L)
            return "Resources";
    	
        if (tabFlag == 4L)
            return "Planner";
    	
        if (tabFlag == 32768L)
            return "PortfolioControl";
    	
        if (tabFlag == 2L)
            return "ProjControl";

        if (tabFlag == 8L)
            return "CostItems";

        if (tabFlag == 16L)
            return "Approvals";

        if (tabFlag == 32L)
            return "MyWork";

        if (tabFlag == 64L)
            return "Collaboration";
        
        if (tabFlag == 128L)
            return "Reports";

        if (tabFlag == 256L)
            return "System";
        
        if (tabFlag == 512L)
            return "Users";

        if (tabFlag == 4096L)
            return "Global";

        if (tabFlag == 131072L)
            return "Documents";
        
        return "Unknown";
    }

    /**
     * Gives the label shown for each map index in the preference tree; indexes outside the switch
     * return "Unknown".
     */
    public String getIndexName(int typeIndex)
    {
        switch(typeIndex) {
            case ViewPreferences.PROJLIST_MAP: 			return "Project";
            case ViewPreferences.COSTITEMDEFINITION_MAP:return "CostItemDef";
            case ViewPreferences.USERDEFINITION_MAP: 	return "UserDef";
            case ViewPreferences.RESDEFINITION_MAP: 	return "ResDef";
            case ViewPreferences.RAC_MAP: 				return "RACContract";
            case ViewPreferences.TASKGANTT_MAP: 		return "Gantt";
            case ViewPreferences.NETWORK_MAP: 			return "Network";
            case ViewPreferences.OUTLINE_MAP: 			return "Outline";
            case ViewPreferences.RESDISTR_MAP: 			return "ResDistr";
            case ViewPreferences.COSTITEMDISTR_MAP: 	return "CostItemDistr";
            case ViewPreferences.TASKSTEP_MAP: 			return "TaskSteps";
            case ViewPreferences.TASKDISTR_MAP: 		return "TaskDistr";
            case ViewPreferences.GRAPH_MAP: 			return "Graphs";
            case ViewPreferences.LINKS_MAP: 			return "Links";
            case ViewPreferences.LABORASSIGN_MAP: 		return "LaborAsgn";
            case ViewPreferences.NONLABORASSIGN_MAP: 	return "NonLaborAsgn";
            case ViewPreferences.TOOLBAR_MAP: 			return "Toolbars";
            case ViewPreferences.MENUBAR_MAP: 			return "Menu";
            case ViewPreferences.COLLABDOCUMENTS_MAP: 	return "Docs";
            case ViewPreferences.COLLABISSUES_MAP: 		return "Issues";
            case ViewPreferences.LAYOUTS_MAP: 			return "Layouts";
            case ViewPreferences.PORTFOLDER_MAP: 		return "PortFolderView";
            case ViewPreferences.ORGTREE_MAP: 			return "OrgTree";
            case ViewPreferences.REORGTREE_MAP: 		return "ReOrgTree";
            case ViewPreferences.JOBCLASSTREE_MAP: 		return "JobClassTree";
            case ViewPreferences.SKILLTREE_MAP: 		return "SkillTree";
            case ViewPreferences.TIMESHEET_MAP: 		return "MyWorkTimesheet";
            case ViewPreferences.TASKSHEET_MAP: 		return "MyWorkTasksheet";
            case ViewPreferences.APPROVALSUMMARY_MAP: 	return "ApprovalSummary";
            case ViewPreferences.APPROVALTIMESHEET_MAP:	return "ApprovalTimesheet";
            case ViewPreferences.PROJECTTREE_MAP: 		return "ProjectTree";
            case ViewPreferences.COLLABDOCUMENTSTREE_MAP: return "Documnets";
            case ViewPreferences.HEADER_MAP:      		return "Header";
            case ViewPreferences.FOOTER_MAP:    		return "Footer";
            case ViewPreferences.PAGESETUP_MAP:    		return "PageSetup";
        }
        return "Unknown";
    }

    /**
     * Wraps the current corporate sets in a named list for display. This creates an empty set list
     * first if none exists.
     */
    public NamedItemList buildCorpSetList()
    {
        NamedItemList itemList = new NamedItemList();
        
        itemList.addAll(getCorporateSets().getItems());

        itemList.setName4("CorpPrefSets");
        
        return itemList;
    }

    /**
     * Builds the preference tree shown to users, one group per tab in a fixed display order,
     * ending with the global group (4096) for header, footer and page setup.
     */
    public NamedItemList buildPreferenceTree()
    {
        NamedItemList itemList = new NamedItemList();
        itemList.setName4("Preferences");
        
        itemList.add(buildFlagGroup(1L));        
        itemList.add(buildFlagGroup(8L));        
        itemList.add(buildFlagGroup(32768L));        

        itemList.add(buildFlagGroup(2L));        
        itemList.add(buildFlagGroup(4L));        
        itemList.add(buildFlagGroup(16L));        
        itemList.add(buildFlagGroup(32L));        
        itemList.add(buildFlagGroup(131072L));        
        itemList.add(buildFlagGroup(64L));        
        
        itemList.add(buildFlagGroup(512L));        
        itemList.add(buildFlagGroup(4096L));        
        
        return itemList;
    }
    
    /**
     * Collects every list a tab owns into one named group, labelling each list with its map's
     * name. Group 4096 holds only the header, footer and page-setup lists stored under key 0. Any
     * other flag walks all map indexes. Because the document and issue lookups ignore the tab,
     * those two lists are only added under 131072 and 64, or they would appear in every group.
     * setName8 renames the shared list object itself.
     */
    public NamedItemList buildFlagGroup(long tabFlag)
    {
        NamedItemList itemList = new NamedItemList();
        itemList.setName4(getFlagName(tabFlag));
                
        PreferenceList prefList = getPreferenceList(MENUBAR_MAP, 4L); // lookup only, the result is not used
        if (tabFlag == 4096L)
        {
            prefList = getPreferenceList(HEADER_MAP, 0L);
            if (prefList != null)
            {
                prefList.setName8(getIndexName(HEADER_MAP));
                itemList.add(prefList);
            }
            prefList = getPreferenceList(FOOTER_MAP, 0L);
            if (prefList != null)
            {
                prefList.setName8(getIndexName(FOOTER_MAP));
                itemList.add(prefList);
            }
            prefList = getPreferenceList(PAGESETUP_MAP, 0L);
            if (prefList != null)
            {
                prefList.setName8(getIndexName(PAGESETUP_MAP));
                itemList.add(prefList);
            }
        }
        else
        {
            for (int ii = 0; ii < NUM_MAPS; ++ii)
            {
                if (tabFlag != 64L && ii == COLLABISSUES_MAP)
                    continue;
                if (tabFlag != 131072L && ii == COLLABDOCUMENTS_MAP)
                    continue;

                prefList = getPreferenceList(ii, tabFlag);
                if (prefList != null)
                {
                    prefList.setName8(getIndexName(ii));
                    itemList.add(prefList);
                }
            }
        }
        
        return itemList;
    }

    /**
     * Appends an item to the list of a map and tab and optionally makes it active. The cast
     * requires that list to be an active-item list that already exists, so initPreferenceLists
     * must have run.
     */
    private void addActiveItem(int mapIndex, long tabId, PreferenceItem item, boolean activate)
    {
        PrefListMap map = prefMaps.getMap(mapIndex);
        ActiveItemPreferenceList list = (ActiveItemPreferenceList)map.getList(tabId);
        list.appendItem(item);
        if (activate)
            list.setActiveItem(item);
    }
    
    //convert obsolete task template preferences
    
    private void convertTaskTemplate(Sandbox s, boolean performInstantiation)
    {
        // Splits each old task template item into its links, labor, non-labor and step views and
        // appends them to the planner (4L) lists. Only with a sandbox and instantiation is the
        // template list's active item known, so its parts become active in each new list;
        // otherwise none are activated. Clearing the field afterwards makes the conversion run at
        // most once.
        if (taskTemplatePrefs != null)
        {
            PreferenceItem activeItem = null;
            if (s != null && performInstantiation)
            {
                taskTemplatePrefs.setSandbox(s);
                activeItem = taskTemplatePrefs.getActiveItem();
            }
            
            ExtIterator iter = taskTemplatePrefs.extIterator();
            for (iter.reset(); iter.hasNext(); )
            {
                TaskTemplate.ViewPreference item = (TaskTemplate.ViewPreference)iter.next();
                
                boolean activate = item == activeItem;
                
                addActiveItem(LINKS_MAP, 4L, item.getLinksView(), activate);
                addActiveItem(LABORASSIGN_MAP, 4L, item.getLaborAssignmentView(), activate);
                addActiveItem(NONLABORASSIGN_MAP, 4L, item.getNonLaborAssignmentView(), activate);
                addActiveItem(TASKSTEP_MAP, 4L, item.getStepView(), activate);
            }
            
            taskTemplatePrefs = null;
        }
    }
    
    //convert pre-5.0 entities to 5.0 ones

    private void moveItems(Sandbox s, PrefListMap map, long flag, Set projControlItems)
    {
        // Moves every item from the list of tab flag (2L or 32768L) into the planner list (4L) of
        // the same map. Each item gets its tab set to 4L and its name prefixed with the tab's
        // name, unless it already starts with that prefix, so repeated runs do not stack prefixes.
        // For a tab name T, "Costs" becomes "T: Costs". An item whose prefixed name already exists
        // in the planner list is not added, but it is still removed from the source list. Moved
        // items are recorded in projControlItems when that set is given.
        PreferenceList prjCtlList = map.getList(flag );
        if (prjCtlList != null)
        {
            PreferenceList plannerList = map.getList(4L);
            for (Iterator iter = prjCtlList.iterator(); iter.hasNext(); )
            {
                PreferenceItem item = (PreferenceItem)iter.next();

                if (item instanceof MutableTabIdProvider)
                    ((MutableTabIdProvider)item).setTabId(4L);
                else 
                    Verify.check(item.getTabId() == 4L);

                
                // Layout items prefix the names of their contents as well, and tree items from the
                // 32768L tab get their version id set to 6.
                String prefix = Client.getTabName(flag) + ": ";
                if (item instanceof CargoLayoutItem)
                	((CargoLayoutItem)item).prefixNames(s, prefix);

                else if (flag == 32768L && item instanceof ProjectTreePanel.PrefItem)
                    ((ProjectTreePanel.PrefItem)item).setVersionId(6);
                
                if (!item.getName().startsWith(prefix))
                    item.setName(prefix + item.getName());
                
                if (plannerList.getByName(item.getName()) == null)
                {
                    plannerList.addItem(item);
                    if (projControlItems != null)
                        projControlItems.add(item);
                }
                
                iter.remove();
            }
            
            // The source list is left empty, so its active item is cleared.
            if (prjCtlList instanceof ActiveItemPreferenceList)
                ((ActiveItemPreferenceList)prjCtlList).clearActiveItem();
        }
    }

    /**
     * Records the items that were in the planner list before any move, so createWorkspace can tell
     * original planner items from moved ones.
     */
    private void collectPlannerItems(PrefListMap map, Set plannerItems)
    {
        PreferenceList plannerList = map.getList(4L);
        if (plannerList != null)
        {
            for (Iterator iter = plannerList.iterator(); iter.hasNext(); )
            {
                PreferenceItem item = (PreferenceItem)iter.next();
                plannerItems.add(item);
            }
        }
    }

    
    /**
     * Brings loaded preferences up to date, and is run before each save. In order, it creates
     * missing lists and resolves sets against the sandbox. It attaches the sandbox and tab ids,
     * links page setup to the header and footer, and converts task templates. It upgrades org
     * trees and legacy definition items into the tree lists, and folds the 2L and 32768L lists
     * into the planner lists. setNames is cleared at the end, so any names not yet used by
     * convertFor50 are lost.
     */
    public void refreshAll(Sandbox s, boolean initMaps)
    {
		initPreferenceLists(s);
		
        if (corporateSets != null)
            corporateSets.resolveAll(s);
        
    	for (int ii = 0; ii < NUM_MAPS; ++ii)
    		prefMaps.getMap(ii).initLists(s);
    	
    	forumDocumentPrefs.setSandbox(s);
    	forumIssuePrefs.setSandbox(s);
    	
        PageSetupPreferenceList setupPrefs = (PageSetupPreferenceList)prefMaps.getMap(PAGESETUP_MAP).getList(0);
        setupPrefs.updateHeaders((HeaderPreferenceList)prefMaps.getMap(HEADER_MAP).getList(0), (HeaderPreferenceList)prefMaps.getMap(FOOTER_MAP).getList(0));
    	
        convertTaskTemplate(s, true);
        
      //unite org and resource org trees
        PreferenceList oldOrgTree = prefMaps.getMap(ORGTREE_MAP).getList(1L);
        // An org tree list stored for tab 1 in the older resource-org form is swapped for the
        // current org tree list built from it.
        if (oldOrgTree instanceof ResourceOrgTreeView.ViewPreferenceList)
        {
            PreferenceList newOrgTree = new OrgTreeView.ViewPreferenceList((ResourceOrgTreeView.ViewPreferenceList)oldOrgTree);
            prefMaps.getMap(ORGTREE_MAP).putList(1L, newOrgTree);
        }
        
        //move legacy preferences to the new tree lists
        ExtIterator orgItemIter = prefMaps.getMap(ORGTREE_MAP).getList(1L).extIterator();
        // Each old resource org tree item is replaced in place by an org tree item. An item in the
        // legacy format also seeds one item each in the reorganization, job class and skill tree
        // lists for tab 1.
        for (orgItemIter.reset(); orgItemIter.hasNext(); )
        {
            DefaultPreferenceItem item = (DefaultPreferenceItem)orgItemIter.next();
            if (item instanceof ResourceOrgTreeView.ViewPreference)
            {
                OrgTreeView.ViewPreference newItem = new OrgTreeView.ViewPreference(s, (ResourceOrgTreeView.ViewPreference)item);
                prefMaps.getMap(ORGTREE_MAP).getList(1L).replaceItem(item, newItem);
                if (((ResourceOrgTreeView.ViewPreference)item).isLegacyFormat())
                {
                    ReOrgTreeView.ViewPreference newItem1 = new ReOrgTreeView.ViewPreference(s, (ResourceOrgTreeView.ViewPreference)item);
                    prefMaps.getMap(REORGTREE_MAP).getList(1L).addItem(newItem1);
                    
                    JobClassTreeView.ViewPreference newItem2 = new JobClassTreeView.ViewPreference(s, (ResourceOrgTreeView.ViewPreference)item);
                    prefMaps.getMap(JOBCLASSTREE_MAP).getList(1L).addItem(newItem2);
                    
                    SkillTreeView.ViewPreference newItem3 = new SkillTreeView.ViewPreference(s, (ResourceOrgTreeView.ViewPreference)item);
                    prefMaps.getMap(SKILLTREE_MAP).getList(1L).addItem(newItem3);
                }
                
            }
        }
        
        // Resource definition items that still need it are upgraded by adding one item to each of
        // the four tree lists for tab 1. The item is then marked as upgraded, so a later refresh
        // does not add the same items again.
        ExtIterator resourceDefItemIter = prefMaps.getMap(RESDEFINITION_MAP).getList(1L).extIterator();
        for (resourceDefItemIter.reset(); resourceDefItemIter.hasNext(); )
        {
        	ResourceDefinitionView.ViewPreference defItem = (ResourceDefinitionView.ViewPreference)resourceDefItemIter.next();
        	if (defItem.needsUpgrade())
        	{
                OrgTreeView.ViewPreference newOrgItem = new OrgTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(ORGTREE_MAP).getList(1L).addItem(newOrgItem);
                
                ReOrgTreeView.ViewPreference newOrgItem1 = new ReOrgTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(REORGTREE_MAP).getList(1L).addItem(newOrgItem1);
                
                JobClassTreeView.ViewPreference newOrgItem2 = new JobClassTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(JOBCLASSTREE_MAP).getList(1L).addItem(newOrgItem2);
                
                SkillTreeView.ViewPreference newOrgItem3 = new SkillTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(SKILLTREE_MAP).getList(1L).addItem(newOrgItem3);
                
        		defItem.markUpgraded();
        	}
        }

        // Legacy cost-item definition items add org and reorganization tree items for tab 8 and
        // are then marked current, so each one is handled only once.
        ExtIterator costDefinitionItemIter = prefMaps.getMap(COSTITEMDEFINITION_MAP).getList(8L).extIterator();
        for (costDefinitionItemIter.reset(); costDefinitionItemIter.hasNext(); )
        {
        	CostDefinitionView.ViewPreference defItem = (CostDefinitionView.ViewPreference)costDefinitionItemIter.next();
        	if (defItem.isLegacyVersion())
        	{
                OrgTreeView.ViewPreference newOrgItem = new OrgTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(ORGTREE_MAP).getList(8L).addItem(newOrgItem);
                
                ReOrgTreeView.ViewPreference newOrgItem1 = new ReOrgTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(REORGTREE_MAP).getList(8L).addItem(newOrgItem1);
                
        		defItem.markVersionCurrent();
        	}
        }

        // Legacy user definition items add org and reorganization tree items for tab 512 and are
        // then marked as version one, so each one is handled only once.
        ExtIterator userDefinitionItemIter = prefMaps.getMap(USERDEFINITION_MAP).getList(512L).extIterator();
        for (userDefinitionItemIter.reset(); userDefinitionItemIter.hasNext(); )
        {
            UserDefinitionView.ViewPreference defItem = (UserDefinitionView.ViewPreference)userDefinitionItemIter.next();
            if (defItem.isLegacyVersion())
            {
                OrgTreeView.ViewPreference newOrgItem = new OrgTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(ORGTREE_MAP).getList(512L).addItem(newOrgItem);
                
                ReOrgTreeView.ViewPreference newOrgItem1 = new ReOrgTreeView.ViewPreference(s, defItem);
                prefMaps.getMap(REORGTREE_MAP).getList(512L).addItem(newOrgItem1);
                
                defItem.markVersionOne();
            }
        }

        refreshMaps(s, false);
        
        if (initMaps)
    	{
        	// The flag doubles from 1 up to 131072, the last power of two below 262144, and each
        	// map's list for that flag creates its default item. Flags 2 and 32768 are skipped
        	// because refreshMaps has just emptied those lists into the planner lists.
        	for (int mapIndex = 0; mapIndex < NUM_MAPS; ++mapIndex)
        		for (long flag = 1; flag < 262144L; flag *= 2)
        		{
        			if (flag == 2L || flag == 32768L)
        				continue; // owned by planner
        			PreferenceList list = getPreferenceList(mapIndex, flag);
        			if (list != null)
        				list.createDefaultItem();
        		}
    	}
        
        setNames = null;
    }
    
    /**
     * Moves the 2L and 32768L items of every map into that map's 4L list. With
     * detectPlannerDuplicates, each map's planner items are recorded before the move, and moved
     * items go into projControlItems or portfolioItems; createWorkspace uses these three sets. The
     * sets are only added to, never cleared here.
     */
    public void refreshMaps(Sandbox s, boolean detectPlannerDuplicates)
    {
        for (int ii = 0; ii < ViewPreferences.NUM_MAPS; ++ii)
        {
            PrefListMap map = prefMaps.getMap(ii);
            
            if (detectPlannerDuplicates)
                collectPlannerItems(map, plannerItems);

            moveItems(s, map, 2L, detectPlannerDuplicates? projControlItems : null);
            moveItems(s, map, 32768L, detectPlannerDuplicates? portfolioItems : null);
        }
    }
    
    // assign ids to preference items, set up default corporate sets and move
    // project control and portfolio items to the planner
    public void convertFor50(Sandbox s, Database db, SessionData sessionData) throws ExtException
    {
        // A null corporateSets means no sets were ever stored, so isFirst must be read before
        // initPreferenceLists creates an empty list. For the same reason, this has to run before
        // refreshAll or getCorporateSets on a freshly read object.
        boolean isFirst = (corporateSets == null);
        initPreferenceLists(s);
        try
        {
            int idCount = 0;
            long currentId = 0;
            // Assigns ids in two passes. The first counts items whose internal id is -1, and the
            // second reserves that many ids at once and hands them out consecutively. For example,
            // three unnumbered items and a reserved base of 1000 get 1000, 1001 and 1002. When
            // nothing needs an id, no reservation is made.
            for (int phase = 1;phase <= 2; ++phase)
            {
                if (phase == 2)
                {
                    if (idCount == 0)
                        break;
                    currentId = NewIDProcessor.reserveIds(db, sessionData, idCount, "generic");
                }
                for (int mapIndex = 0; mapIndex < ViewPreferences.NUM_MAPS; ++mapIndex)
                {
                    ExtIterator iter = iteratorFor(mapIndex);
                    for (iter.reset(); iter.hasNext();)
                    {
                        PreferenceList list = (PreferenceList)iter.next();
                        for (Iterator iter2 = list.iterator(); iter2.hasNext();)
                        {
                            PreferenceItem item = (PreferenceItem)iter2.next();
                            if (item.getInternalId() == -1L)
                            {
                                if (phase == 1)  // on 1st pass, just compute needed ids
                                    ++idCount;
                                else             // on 2nd pass assign ids
                                    item.setInternalId(currentId++);
                            }
                        }
                    }
                }
            }

            // When setNames was read from a version 19 to 26 stream, up to 64 sets are built from
            // it. Otherwise a single default set 1 is created and filled from the top sort-index
            // bit.
            if (isFirst)  // set up defaults - set #1 and multiple old sets
            {
                if (setNames != null)
                {
                    loadCorporateSets(setNames);
                    setNames = null;
                }
                else
                {
                    CorporatePreferenceSet cs = new CorporatePreferenceSet(getDefaultSetName(0));
                    cs.setInternalId(1);
                    corporateSets.insertSorted(cs);
                    addItemsToSet(0, cs);
                }
            }

            // The move to the planner lists runs last, with duplicate detection, so the ids
            // assigned above travel with the moved items and the workspace collections are filled.
            refreshMaps(s, true);
        }
        catch (ExtException e)
        {
            throw ExtException.wrap(e, "Failed during ViewPreferences.convertFor50");
        }
    }

    /**
     * Builds a workspace around cargoItem with the items and rights of the tab it came from. An id
     * set that is empty, or holds only -1, counts as no restriction and becomes null. Items that
     * were in a planner, project control or portfolio list, or a special layout item with id 4, 2
     * or 32768, pull in that whole collection. Tabs 128 and 256 get rights only, any other tab
     * takes the set's items when a set is given, and otherwise only the bare workspace is
     * returned.
     */
    public Workspace createWorkspace(Sandbox s, LayoutItem cargoItem, CorporatePreferenceSet aset, Rights rights)
    {
        Workspace ws = new Workspace(cargoItem);
        
        CorporatePreferenceSet.PreferenceItemIdSet idSet = null;
        if (aset != null)
        {
            idSet = aset.getItemIds();
            if (idSet != null)
            {
                if (idSet.getIds().isEmpty())
                    idSet = null;
                else if (idSet.getIds().size() == 1)
                    if (idSet.getIds().contains(Long.valueOf(-1L)))
                        idSet = null;
            }
        }
        
        if (plannerItems.contains(cargoItem) || (cargoItem instanceof CorporatePreferenceSet.SpecialLayoutItem && 
                                ((CorporatePreferenceSet.SpecialLayoutItem)cargoItem).getSpecialId() == 4L))
        {
            ws.applyRights(s, 4L, rights);
            ws.addItemsFromCollection(plannerItems, idSet);
        }
        
        else if (projControlItems.contains(cargoItem) || (cargoItem instanceof CorporatePreferenceSet.SpecialLayoutItem && 
                ((CorporatePreferenceSet.SpecialLayoutItem)cargoItem).getSpecialId() == 2L))
        {
            ws.applyRights(s, 2L, rights);
            ws.addItemsFromCollection(projControlItems, idSet);
        }
        
        else if (portfolioItems.contains(cargoItem) || (cargoItem instanceof CorporatePreferenceSet.SpecialLayoutItem && 
                ((CorporatePreferenceSet.SpecialLayoutItem)cargoItem).getSpecialId() == 32768L))
        {
            ws.applyRights(s, 32768L, rights);
            ws.addItemsFromCollection(portfolioItems, idSet);
        }
        
        else if (cargoItem.getTabId() == 128L || cargoItem.getTabId() == 256L)
        {
            ws.applyRights(s, cargoItem.getTabId(), rights);
        }
        else if (aset != null)
        {
            ws.addItemsFromSet(idSet);
            ws.applyRights(s, cargoItem.getTabId(), rights);
        }
        
        return ws;
    }
    
    /**
     * Builds the localized default name from the "Set" resource and a one-based number, so index 0
     * yields that text followed by "1".
     */
    public static String getDefaultSetName(int setIndex)
    {
        return messages.getString("Set") + Integer.toString(setIndex + 1);
    }

    /**
     * Creates an empty list on first use. Because this makes corporateSets non-null, calling it
     * before convertFor50 on a freshly read object stops convertFor50 from treating the object as
     * a first conversion.
     */
    public CorporatePreferenceSetList getCorporateSets() 
    {
        if (corporateSets == null)
            corporateSets = new CorporatePreferenceSetList();
    
        return corporateSets;
    }

    /** The corporate preference sets as the configuration export/import hands them on (tag 128). */
    public CorporatePreferenceSetList getServiceAssignmentFileTypes()
    {
        // Returns the same list as getCorporateSets, creating it if absent.
        return getCorporateSets();
    }

    /** The corporate preference sets an imported set is inserted into (tag 128). */
    public CorporatePreferenceSetList getUtilityOptions()
    {
        // Returns the same list as getCorporateSets, creating it if absent.
        return getCorporateSets();
    }

    /**
     * Set while view preferences changed in this session are not yet saved; cleared once they
     * are (e.g. when a component closes).
     */
    private transient boolean modified;

    public void setModified(boolean value)
    {
        modified = value;
    }

    /**
     * Reports a change when either this flag or the persistent-object state marks one.
     */
    @Override
    public boolean isModified()
    {
        return modified || super.isModified();
    }

    
    /**
     * Null after reading a stream older than version 27 and until convertFor50,
     * initPreferenceLists or getCorporateSets creates it. From version 27 it is written as the
     * last object of the stream.
     */
    private CorporatePreferenceSetList corporateSets;
    /**
     * Stored in and read from the internal lock column by processColumns; save with unlock resets
     * it to 0 before writing.
     */
    private long internalLock;

    /**
     * Always holds NUM_MAPS maps, created in the no-argument constructor. The copy constructor
     * replaces them by position.
     */
    private MapList prefMaps;
    /**
     * Holds the set names from version 19 to 26 streams until convertFor50 uses them or refreshAll
     * clears them.
     */
    private ArrayList setNames;

    /**
     * The collaboration lists are kept outside prefMaps, are written as whole objects, and are
     * never null after a read or initPreferenceLists.
     */
    public ForumDocumentPreferenceList forumDocumentPrefs = null;
    public ForumIssuePreferenceList forumIssuePrefs = null;
    /**
     * Non-null only after reading a stream older than version 12, and cleared by
     * convertTaskTemplate once its items are split.
     */
    private TaskTemplate.ViewPreferenceList taskTemplatePrefs = null;
    /**
     * Filled by refreshMaps with duplicate detection: the items moved from the 2L lists, then from
     * the 32768L lists, and the planner items present before the move. createWorkspace uses all
     * three.
     */
    private Set projControlItems = new HashSet();
    private Set portfolioItems = new HashSet();
    private Set plannerItems = new HashSet();
    

    //version history 1 - project control
    //                2 - myWork Gantt
    //                3 - Network and Outline 
    //                4 - myWork timesheet
    //                5 - approvals read from a timesheet list
    //                6 - approvals timesheet
    //                7 - task distribution
    //                8 - myWork sheet
    //                9 - toolbar/menu bar
    //               10 - graph
    //               11 - approval summary grid
    //               12 - links/assignment/steps, task template dropped
    //               13 - lists stored per tab
    //               14 - Layouts added
    //               15 - discussion docs externalized
    //               16 - resource definition and rac maps externalized
    //               17 - port folder views externalized
    //               18 - discussion Issues externalized
    //               19 - setNames added to ViewPreferences        
    //               21 - org tree map added
    //               22 - convert incorrect taskgantt prefs
    //               24 - tree, definition, timesheet and approval maps externalized
    //               25 - projects tree map added
    //               26 - document tree map added
    //               27 - corporate sets added, setNames dropped
    // it is critical NEVER to change tab names or PreferenceList-to-tab mapping since
    // externalization will break
    
    
    public static ResourceBundle messages = ExtResourceBundle.forBaseName("framework.ViewPreferences");

    //for serialization
    
    public static final long serialVersionUID = 7136699534815748690L;
}
