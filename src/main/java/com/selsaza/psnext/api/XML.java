package com.selsaza.psnext.api;

/**
 * This class enumarate all the PSNext XML process constants.
 * They can't be changed or extended.
 *
 */
public final class XML
{
    /** Process users and roles */
	private static final int USERROLES_BIT = 0;
	/** Process atteibutes */
	private static final int ATTRIBUTES_BIT = 1;
	/** Process salab organizations */
	private static final int ORGS_BIT = 2;
	/** Process saladmin job classes */
	private static final int JOBCLASSES_BIT = 3;
	/** Process saladmin skills */
	private static final int SKILLS_BIT = 4;
	/** Process job class cost rates */
	private static final int COSTUNITGROUPS_BIT = 5;
	/** Process cost categories */
	private static final int COSTCATEGORIES_BIT = 6;
	/** Process calendars */
	private static final int CALENDARS_BIT = 7;
	/** Process user names and information */
	private static final int USERS_BIT = 8;
	/** Process tasks and in process statusing information */
	private static final int TASKS_BIT = 9;
	/** Process resource assignments (no softs) */
	private static final int RESOURCES_BIT = 10;
    /** Process soft assignments, including work plans */
	private static final int ASSIGNMENTS_BIT = 11;
	/** Process cost items and costing categories */
	private static final int COSTITEMS_BIT = 14;    
    /** Process portfolio folders */
    public static final int TYPE_PORTFOLIOFOLDER_BIT = 21;   
    /** Process dataviews */
    public static final int DATAVIEWS_BIT = 22;    
	/**
	 * Process organization and its aggregation.
	 * Horizontal operation
	 */
	public static final long PROCESS_ORGS = (1 << ORGS_BIT);

	/**
	 * Process job classes and its aggregation.
	 * Horizontal operation
	 */
	public static final long PROCESS_JOBCLASSES = (1 << JOBCLASSES_BIT);

	/**
	 * Process skills.
	 * Horizontal operation
	 */
	public static final long PROCESS_SKILLS = (1 << SKILLS_BIT);

	/**
	 * Process cost categories and cost rates and its aggregation.
	 * Horizontal operation
	 */
	public static final long PROCESS_COSTUNITGROUPS = (1 << COSTUNITGROUPS_BIT);

	/**
	 * Process costing categories.
	 * Horizontal operation
	 */
	public static final long PROCESS_COSTCATEGORIES = (1 << COSTCATEGORIES_BIT);

	/**
	 * Process user roles.
	 * Horizontal operation
	 */
	public static final long PROCESS_USERROLES = (1 << USERROLES_BIT);

	/**
	 * Process users.
	 * Horizontal operation
	 */
	public static final long PROCESS_USERS = (1 << USERS_BIT);

	/**
	 * Process all calendars and their exceptions.
	 * Horizontal operation
	 */
	public static final long PROCESS_CALENDARS = (1 << CALENDARS_BIT);

	/**
	 * Process tasks.
	 * Horizontal operation
	 */
	public static final long PROCESS_TASKS = (1 << TASKS_BIT);

	/**
	 * Process assignments with mandatory resources.
	 * Horizontal operation
	 */
	public static final long PROCESS_RESOURCES = (1 << RESOURCES_BIT);

	/**
	 * Process cost items.
	 * Horizontal operation
	 */
    public static final long PROCESS_COSTITEMS = (1 << COSTITEMS_BIT);

	/**
	 * Process assignments with optional resources (soft).
	 * Horizontal operation
	 */
	public static final long PROCESS_ASSIGNMENTS  = (1 << ASSIGNMENTS_BIT);

	/**
	 * Process attributes.
	 * Horizontal operation
	 */
	public static final long PROCESS_ATTRIBUTES  = (1 << ATTRIBUTES_BIT);
    
	/**
	 * Process portfolio folders.
	 * Horizontal operation
	 */
	public static final long PROCESS_PORTFOLIOFOLDER  = (1 << TYPE_PORTFOLIOFOLDER_BIT);
    
	/**
	 * Process dataviews.
	 * Horizontal operation
	 */
	public static final long PROCESS_DATAVIEWS  = (1 << DATAVIEWS_BIT);
    
    /**
     * Process all users.
     * Horizontal operation of  users (process roles,  attributes,  organizations and users)
     */
    public static final long PROCESS_USERS_COMPONENT = PROCESS_USERROLES
    		| PROCESS_ATTRIBUTES
    		| PROCESS_ORGS
    		| PROCESS_USERS;

    /**
     * Process all resources.
     * Horizontal operation of  resources (process attributes,  organizations,  job classes,  skills,  calendars and resources)
     */
    public static final long PROCESS_RESOURCES_COMPONENT = PROCESS_ATTRIBUTES
			| PROCESS_ORGS
			| PROCESS_JOBCLASSES
			| PROCESS_SKILLS
			| PROCESS_CALENDARS
			| PROCESS_RESOURCES;

    /**
     * Process all cost items.
     * Horizontal operation of cost items (process attributes,  organizations,  cost rates,  cost categories,  calendars and cost items)
    */
    public static final long PROCESS_COSTITEMS_COMPONENT = PROCESS_ATTRIBUTES
								| PROCESS_ORGS
								| PROCESS_COSTUNITGROUPS
								| PROCESS_COSTCATEGORIES
								| PROCESS_CALENDARS
								| PROCESS_COSTITEMS;

    /**
     * Process the system itself.
     * Horizontal operation of the system (process attributes,  organizations,  job classes,  skills,  cost rates,  cost categories,  calendars and dataviews)
     */
    public static final long PROCESS_SYSTEM_COMPONENT = PROCESS_ATTRIBUTES
			| PROCESS_ORGS
			| PROCESS_JOBCLASSES
			| PROCESS_SKILLS
			| PROCESS_COSTUNITGROUPS
			| PROCESS_COSTCATEGORIES
			| PROCESS_CALENDARS
			| PROCESS_DATAVIEWS;

    /** Process the full database, horizontally */
    public static final long PROCESS_ALL = PROCESS_USERROLES
    						| PROCESS_ATTRIBUTES
    						| PROCESS_ORGS
    						| PROCESS_JOBCLASSES
    						| PROCESS_SKILLS
    						| PROCESS_COSTUNITGROUPS
    						| PROCESS_COSTCATEGORIES
    						| PROCESS_CALENDARS
    						| PROCESS_USERS
    						| PROCESS_TASKS
    						| PROCESS_RESOURCES
    						| PROCESS_ASSIGNMENTS
    						| PROCESS_COSTITEMS
    						| PROCESS_PORTFOLIOFOLDER
    						| PROCESS_DATAVIEWS;

}
