/*
 * Defines named bit flags as long masks, each set to a distinct single bit, so callers can OR
 * several together and test each with a bitwise AND. For example, PROCESS_FORMULAS |
 * PROCESS_FILTERS gives 0x6, and (0x6 & PROCESS_FILTERS) != 0 is true. The class holds constants
 * only and keeps no state.
 */
package com.selsaza.psnext.api;

public final class CFG
{

    /**
     * PROCESS_NONE occupies bit 0 rather than being zero, so OR-ing it into a mask sets a real
     * bit. Its presence is found with (mask & PROCESS_NONE) != 0, not with mask == 0.
     */
    public static final long PROCESS_NONE = 0x1L;

    public static final long PROCESS_FORMULAS = 0x2L;

    public static final long PROCESS_FILTERS = 0x4L;

    public static final long PROCESS_UDFS = 0x8L;

    public static final long PROCESS_PROJCNTL_FORM = 0x10L;

    public static final long PROCESS_TASKCNTL_FORM = 0x20L;

    public static final long PROCESS_PROJINFO_FORM = 0x40L;

    public static final long PROCESS_PREFS = 0x80L;

    public static final long PROCESS_PROJ_VIEW = 0x100L;

    public static final long PROCESS_PROJCNTL_VIEW = 0x200L;

    public static final long PROCESS_TASKGANTT_VIEW = 0x400L;

    public static final long PROCESS_TASKTMPL_VIEWS = 0x1000L;

    public static final long PROCESS_RESDIST_VIEW = 0x2000L;

    public static final long PROCESS_COSTITEMDISTR_VIEW = 0x4000L;

    /**
     * Declared out of numeric order: 0x800 lies between 0x400 and 0x1000. Check every value, not
     * just neighbours, before choosing a bit for a new flag.
     */
    public static final long PROCESS_MYGANTT_VIEW = 0x800L;

    public static final long PROCESS_RESMGR_VIEW = 0x8000L;

    public static final long PROCESS_COSTMGR_VIEW = 0x10000L;

    public static final long PROCESS_USERS_VIEW = 0x20000L;

    public static final long PROCESS_HEADER = 0x40000L;

    public static final long PROCESS_FOOTER = 0x80000L;

    public static final long PROCESS_PAGESETUP = 0x100000L;

    public static final long PROCESS_PERMISSION_ROLES = 0x200000L;

    public static final long PROCESS_CURRENCY = 0x1000000L;

    public static final long PROCESS_EMAIL = 0x2000000L;

    public static final long PROCESS_PORTFOLIOS = 0x4000000L;

    public static final long PROCESS_RBS_STRUCTURE = 0x8000000L;

    public static final long PROCESS_REPORTS = 0x10000000L;

    public static final long PROCESS_REPORT_CATEGORIES = 0x20000000L;

    /**
     * These two values, 0x400000 and 0x800000, fill the gap between 0x200000 and 0x1000000, again
     * out of declaration order.
     */
    public static final long PROCESS_TIME_TRACKING = 0x400000L;

    public static final long PROCESS_WORK_FLOWS = 0x800000L;

    public static final long PROCESS_NETWORK_VIEW = 0x40000000L;

    /**
     * This is bit 31. Without the L suffix the literal would be a negative int, and every flag
     * from here on needs a long mask.
     */
    public static final long PROCESS_OUTLINE_VIEW = 0x80000000L;

    public static final long PROCESS_FIELD_FORMATTING = 0x100000000L;

    public static final long PROCESS_COLLAB_ISSUE = 0x200000000L;

    public static final long PROCESS_TIME = 0x400000000L;

    public static final long PROCESS_LOOKUP_TABLE = 0x800000000L;

    public static final long PROCESS_MYWORK_TIMESHEET_VIEW = 0x1000000000L;

    public static final long PROCESS_APPROVAL_TIMESHEET_VIEW = 0x2000000000L;

    public static final long PROCESS_MYWORK_TASKS_VIEW = 0x4000000000L;

    public static final long PROCESS_TASKUTIL_VIEW = 0x8000000000L;

    public static final long PROCESS_EXPORT_SCENARIOS = 0x10000000000L;

    public static final long PROCESS_RESOURCE_LOG = 0x20000000000L;

    public static final long PROCESS_COSTITEMS_LOG = 0x40000000000L;

    public static final long PROCESS_PLANNER_LOG = 0x80000000000L;

    public static final long PROCESS_USERS_LOG = 0x100000000000L;

    public static final long PROCESS_FISCAL_PERIODS = 0x200000000000L;

    public static final long PROCESS_DEFAULT_PERMISSIONS = 0x400000000000L;

    public static final long PROCESS_ASSIGN_OPTIONS = 0x800000000000L;

    public static final long PROCESS_PLANNER_MENUBAR_OPTIONS = 0x1000000000000L;

    public static final long PROCESS_PLANNER_TOOLBAR_OPTIONS = 0x2000000000000L;

    public static final long PROCESS_STATIC_REPORTS = 0x4000000000000L;

    public static final long PROCESS_INTERLINK_MAPS = 0x8000000000000L;

    public static final long PROCESS_VIEW_DEFINITIONS = 0x10000000000000L;
		
		public static final long PROCESS_PLANNER_GRAPHS = 0x20000000000000L;

    public static final long PROCESS_APPROVAL_TS_SUMMARY = 0x40000000000000L;
		
		/**
		 * Bit 55 is the highest assigned, so bits 56 to 63 are still free.
		 */
		public static final long PROCESS_SCHEDULED_JOBS = 0x80000000000000L;
		
    /**
     * -1L has all 64 bits set, so it matches every flag above, including PROCESS_NONE and every
     * unassigned bit.
     */
    public static final long PROCESS_ALL = -1L;

}
