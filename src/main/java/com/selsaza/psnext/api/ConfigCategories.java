/*
 * Holds int category codes as public static final constants and nothing else: no methods, no
 * state. Every value from 0 to 145 appears exactly once, plus 147. The values share one number
 * space whatever the name prefix. They are compile-time constants, so classes compiled against
 * them keep the old number until those classes are recompiled.
 */
package com.selsaza.psnext.api;

/**
 * A container for Configuration Category constants
 */
public final class ConfigCategories
{
   /**
    * 0 is also the default value of an unset int field or array element, so a code that was never
    * assigned reads as PROCESS_NONE.
    */
   public final static int PROCESS_NONE          							= 0;
   public final static int PROCESS_FORMULAS      							= 1;
   public final static int PROCESS_FILTERS       							= 2;
   public final static int PROCESS_UDFS          							= 3;
   public final static int PROCESS_PROJCNTL_FORM 							= 4;
   public final static int PROCESS_TASKCNTL_FORM 							= 5;
   public final static int PROCESS_PROJINFO_FORM 							= 6;
   public final static int PROCESS_PREFS         							= 7;
   /**
    * Declaration order does not follow numeric order here: 12, 13 and 14 come before 11. Anything
    * that walks these by value must not rely on their position in the source.
    */
   public final static int PROCESS_PROJ_VIEW                      = 8;
   public final static int PROCESS_PROJCNTL_VIEW                  = 9;
   public final static int PROCESS_TASKGANTT_VIEW                 = 10;
   public final static int PROCESS_TASKTMPL_VIEWS                 = 12;
   public final static int PROCESS_RESDIST_VIEW                   = 13;
   public final static int PROCESS_COSTITEMDISTR_VIEW             = 14;
   /**
    * Holds 11 even though it is declared after 12, 13 and 14.
    */
   public final static int PROCESS_MYGANTT_VIEW                   = 11;
   public final static int PROCESS_RESMGR_VIEW                    = 15;
   public final static int PROCESS_COSTMGR_VIEW                   = 16;
   public final static int PROCESS_USERS_VIEW                     = 17;
   public final static int PROCESS_HEADER                         = 18;
   public final static int PROCESS_FOOTER                         = 19;
   public final static int PROCESS_PAGESETUP                      = 20;
   public final static int PROCESS_PERMISSION_ROLES               = 21;
   /**
    * 24 follows 21 directly; 22 and 23 are declared further down, after 29.
    */
   public final static int PROCESS_CURRENCY                       = 24;
   public final static int PROCESS_EMAIL                       	= 25;
   public final static int PROCESS_PORTFOLIOS	         			= 26;
   public final static int PROCESS_RBS_STRUCTURE         			= 27; 
   public final static int PROCESS_REPORTS         					= 28;
   public final static int PROCESS_REPORT_CATEGORIES         		= 29; 

   /**
    * These take 22 and 23, filling the gap left between PROCESS_PERMISSION_ROLES and
    * PROCESS_CURRENCY.
    */
   public final static int PROCESS_TIME_TRACKING                  = 22;
   public final static int PROCESS_WORK_FLOWS                     = 23;

   public final static int PROCESS_NETWORK_VIEW                   = 30;
   public final static int PROCESS_OUTLINE_VIEW                   = 31;
   
   public final static int PROCESS_FIELD_FORMATTING                 = 32;
   /**
    * 33 is distinct from PROCESS_ISSUES at 79 despite the similar names.
    */
   public final static int PROCESS_COLLAB_ISSUE                   = 33;
   public final static int PROCESS_TIME                   		  = 34;
   
   public final static int PROCESS_LOOKUP_TABLE                   = 35;
   
   public final static int PROCESS_MYWORK_TIMESHEET_VIEW         = 36;
   public final static int PROCESS_APPROVAL_TIMESHEET_VIEW       = 37;
   public final static int PROCESS_MYWORK_TASKS_VIEW             = 38;
   public final static int PROCESS_TASKUTIL_VIEW                 = 39;
   public final static int PROCESS_EXPORT_SCENARIOS              = 40;
   
   public final static int PROCESS_RESOURCE_LOG             	  = 41;
   public final static int PROCESS_COSTITEMS_LOG                 = 42;
   public final static int PROCESS_PLANNER_LOG                  = 43;
   public final static int PROCESS_USERS_LOG                 	  = 44;
   
   public final static int PROCESS_FISCAL_PERIODS              	  = 45;
   public final static int PROCESS_DEFAULT_PERMISSIONS           = 46;
   
   public final static int PROCESS_ASSIGN_OPTIONS                = 47;
      
   public final static int PROCESS_PLANNER_MENUBAR_OPTIONS       = 48;
   public final static int PROCESS_PLANNER_TOOLBAR_OPTIONS       = 49;
   public final static int PROCESS_STATIC_REPORTS                = 50;
  
   public final static int PROCESS_INTERLINK_MAPS                = 51;
   public final static int PROCESS_VIEW_DEFINITIONS              = 52;
   
   public final static int PROCESS_PLANNER_GRAPHS                = 53;
   public final static int PROCESS_APPROVAL_TS_SUMMARY           = 54;
   public final static int PROCESS_SCHEDULED_JOBS                = 55;
   
   public final static int PROCESS_PLANNER_LABOR_ASSIGNMENT      = 56;
   public final static int PROCESS_PLANNER_COST_ASSIGNMENT       = 57;
   public final static int PROCESS_PLANNER_LINKS                 = 58;
   public final static int PROCESS_STEPS						 = 59;
   public final static int PROCESS_PLANNER_LAYOUTS               = 60;
   
   /**
    * This block runs 61 to 71 without gaps; the next value, 72, already belongs to PROCESS_FORMS,
    * so a new entry in this family needs an unused number elsewhere.
    */
   public final static int PROCESS_PORTCTRL_PROJECT              = 61;
   public final static int PROCESS_PORTCTRL_GANTT                = 62;
   public final static int PROCESS_PORTCTRL_TASK_UTILIZATION     = 63;
   public final static int PROCESS_PORTCTRL_GRAPH                = 64;
   public final static int PROCESS_PORTCTRL_LABOR_ASSIGNMENT     = 65;
   public final static int PROCESS_PORTCTRL_COST_ASSIGNMENT      = 66;
   public final static int PROCESS_PORTCTRL_LINKS                = 67;
   public final static int PROCESS_PORTCTRL_STEPS                = 68;
   public final static int PROCESS_PORTCTRL_MENU                 = 69;
   public final static int PROCESS_PORTCTRL_TOOLBAR              = 70;
   public final static int PROCESS_PORTCTRL_LAYOUT               = 71;
   
   public final static int PROCESS_FORMS                         = 72;
   public final static int PROCESS_RESLEVEL_OPTIONS              = 73;
   public final static int PROCESS_POOLEDRISK_OPTIONS            = 74;
   public final static int PROCESS_UI_COMMANDS                   = 75;
   public final static int PROCESS_RESOURCE_CONTRACT             = 76;
   public final static int PROCESS_RESOURCE_UTILIZATION          = 77;
   public final static int PROCESS_DOCUMENTS                     = 78;
   public final static int PROCESS_ISSUES                        = 79;
   public final static int PROCESS_RESOURCE_ORGANIZATIONS        = 80;
   
   public final static int PROCESS_RESOURCE_MENUBAR              = 81;
   public final static int PROCESS_RESOURCE_TOOLBAR              = 82;   
   /**
    * Takes 83, placed among the resource entries rather than in the 61 to 71 block that holds the
    * other PORTCTRL codes.
    */
   public final static int PROCESS_PORTCTRL_PORTFOLDER              = 83;
   public final static int PROCESS_RESOURCE_LAYOUT              = 84;
   
   /**
    * Has no PROCESS_ prefix but takes 85 in the same sequence; a new constant must avoid every
    * used value, whatever its prefix.
    */
   public final static int OVER_ALLOCATION_SEARCH               = 85;
   public final static int PROCESS_DV_BASED_FIELDS               = 86;
   public final static int PROCESS_SHARED_FIELD_ATTRIBUTES       = 87;
   public final static int PROCESS_FIELD_ICONS                   = 88;
   public final static int PROCESS_FIELD_ACLS                    = 89;
   public final static int PROCESS_FIELD_SETS                    = 90;
   public final static int PROCESS_PICKLISTS                     = 91;
   public final static int PROCESS_ALIAS_MAPS                    = 92;
   public final static int PROCESS_PROJCNTL_LAYOUTS              = 93;
   public final static int PROCESS_PROJCNTL_MENUS                = 94;
   public final static int PROCESS_PROJCNTL_TOOLBARS             = 95;
   public final static int PROCESS_MYWORK_MENUS                  = 96;
   public final static int PROCESS_MYWORK_TOOLBARS               = 97;
   public final static int PROCESS_MYWORK_LAYOUTS                = 98;
   public final static int PROCESS_APPROVAL_MENUS                = 99;
   public final static int PROCESS_APPROVAL_TOOLBARS             = 100; 
   public final static int PROCESS_APPROVAL_LAYOUTS              = 101; 
   public final static int PROCESS_RESOURCE_PENDING_ORG          = 102; 
   public final static int PROCESS_RESOURCE_JOBCLASS             = 103; 
   public final static int PROCESS_RESOURCE_SKILL                = 104; 
   public final static int PROCESS_COSTITEM_UTILIZATION          = 105; 
   public final static int PROCESS_COSTITEM_ORG_TREE             = 106; 
   public final static int PROCESS_COSTITEM_PENDING_ORG_TREE     = 107; 
   public final static int PROCESS_COSTITEM_MENU                 = 108; 
   public final static int PROCESS_COSTITEM_TOOLBAR              = 109; 
   public final static int PROCESS_COSTITEM_LAYOUTS              = 110;
   public final static int PROCESS_USER_ORG_TREE                 = 111; 
   public final static int PROCESS_USER_PENDING_ORG_TREE         = 112;
   public final static int PROCESS_USER_MENU                     = 113; 
   public final static int PROCESS_USER_TOOLBAR                  = 114;
   public final static int PROCESS_USERS                         = 115; 
   /**
    * Another unprefixed name in the shared sequence, holding 116 between PROCESS_USERS and
    * PROCESS_TYPES.
    */
   public final static int SETUP_SECURITY_ID                     = 116;
   public final static int PROCESS_TYPES                         = 117; 
   public final static int PROCESS_VALIDATION_RULES              = 118; 
   /**
    * These eight tree codes run from 119 to 126 in one block.
    */
   public final static int PROCESS_PLANNER_PROJECT_TREE          = 119; 
   public final static int PROCESS_PLANNER_ORG_TREE              = 120; 
   public final static int PROCESS_PLANNER_JOB_CLASS_TREE        = 121; 
   public final static int PROCESS_PLANNER_SKILL_TREE            = 122; 
   public final static int PROCESS_PORTCTRL_PROJECT_TREE         = 123; 
   public final static int PROCESS_PORTCTRL_ORG_TREE             = 124; 
   public final static int PROCESS_PORTCTRL_JOB_CLASS_TREE       = 125; 
   public final static int PROCESS_PORTCTRL_SKILL_TREE           = 126;
   
   /**
    * Shared styles
    */
   public final static int STYLE_SHEETS                  		= 127;
   
   /**
    * Follows STYLE_SHEETS at 127, which also sits in this same number space.
    */
   public final static int PROCESS_CORP_PREF_SETS                = 128;
   
   //COLLAB
   public final static int PROCESS_COLLAB_MENUS                     = 129;
   /**
    * Together with 129 and 131 declared around it, these form a block of three consecutive codes.
    */
   public final static int PROCESS_COLLAB_TOOLBARS                  = 130;
   public final static int PROCESS_COLLAB_LAYOUTS                   = 131;
       
   public final static int PROCESS_DOC_MENUS                     = 132;
   public final static int PROCESS_DOC_TOOLBARS                  = 133;
   public final static int PROCESS_DOC_LAYOUTS                   = 134;
   
   public final static int PROCESS_COLLAB_PROJECT_TREE           = 135;
   public final static int PROCESS_COLLAB_ORG_TREE               = 136;
   
   public final static int PROCESS_DOC_PROJECT_TREE              = 137;
   public final static int PROCESS_DOC_ORG_TREE                  = 138;
   
   public final static int PROCESS_SOLUTIONS                  = 139;
   /**
    * Values 140 to 145 continue one by one from PROCESS_SOLUTIONS at 139.
    */
   public final static int PROCESS_CALENDARS					=140;
   public final static int PROCESS_COST_ITEM_CATEGORIES		=141;
   public final static int PROCESS_COST_ITEM_UNIT_GROUPS	=142;
   public final static int PROCESS_INDIVIDUAL_REPORT_CATEGORIES 	= 143; 
   public final static int PROCESS_INDIVIDUAL_PERMISSION_ROLES  	= 144; 
   /**
    * The last consecutive value is 145; the next code below sets 147, and 146 is not assigned in
    * this class.
    */
   public final static int PROCESS_WORKSPACES = 145;
   /**
    * The highest value here; because these are compile-time constants, they can be used as case
    * labels in a switch on an int.
    */
   public final static int PROCESS_USER_ROLES = 147;

};
