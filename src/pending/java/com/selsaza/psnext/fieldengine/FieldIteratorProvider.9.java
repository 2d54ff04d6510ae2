package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ComboCache;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PerformingOrgs;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.User;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectIDProvider;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

public class FieldIteratorProvider implements FDPContextProvider
{
	static private final ResourceBundle bundle = ExtResourceBundle.loadBundle("fieldengine.FieldIteratorProvider");

	/** Localized names of the level choices. */
    public static final String[] levelNames = {bundle.getString("None"), bundle.getString("Parents_Only"), bundle.getString("Children_Only"), bundle.getString("Specific_Levels")};

    /**
     * The flags array has a fixed size of 34; an index outside 0 to 33 throws.
     */
    public static final boolean[] flags = new boolean[34];

	private Sandbox sandbox;
	private long contextId;
	private Slot slot;
    private WorkSchedule schedule;
    private WorkSchedule altSchedule;

    public GroupByIteratorProvider groupBy = null;
    public Object contextValue = null;

    private LinkedNodeList entries = new LinkedNodeList();
    
    public HashSet<SPKey> projectKeys = new HashSet<SPKey>();
    private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList<TaskIDProvider>();

    private Stack stack = new Stack();

    public transient HashSet[] hashSets;

    private FilterField filterField = null;

    static class PreLoadCriteria implements Criteria
    {
        public long loadDepth = 0;
        public PreLoadCriteria(long loadDepth)
        {
            this.loadDepth = loadDepth;
        }
        public PreLoadCriteria(PreLoadCriteria copy)
        {
            this.loadDepth = copy.loadDepth;
        }
        @Override
        public boolean equals(Object o)
        {
            // Equality is by type alone, so two preload criteria with different load depths
            // compare equal; the depth does not take part in comparisons.
            return o instanceof PreLoadCriteria;
        }

        @Override
        public Object clone()
        {
            return new PreLoadCriteria(this);
        }

        @Override
        public boolean accepts(Object value)
        {
            // Returning false on an interrupted thread rejects every later item, so an interrupted
            // preload stops opening projects instead of finishing the pass.
            if (Thread.currentThread().isInterrupted()) return false;
            if (value instanceof Project)
            {
                ((Project) value).openAnywhere(loadDepth);
            }

            return true;
        }
    }
    /**
     * Accepts providers whose resource passes the type check, the filter field
     * and the provider sets of the resource, user, organization and cost modes.
     */
    class ResourceCriteria implements Criteria
    {
        public Criteria filter;
        public ResourceCriteria(Criteria filter)
        {
            this.filter = filter;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof ResourceCriteria;
        }

        @Override
        public boolean accepts(Object o)
        {
            if (filter != null && !filter.accepts(o)) return false;

            // A range-limited provider is unwrapped so the checks below see the real provider; the
            // outer filter is still applied to the wrapper.
            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }

            // check type
            if (o instanceof ResourceProvider)
            {
                ResourceProvider itemProvider = (ResourceProvider) o;
                Resource item = itemProvider.getResource(sandbox);

                // generic type checking
                if (item != null && !matchesFilterMode(item.getType()))
                {
                    return false;
                }

                if (item instanceof LaborResource)
                {
                    if (filterField != null)
                    {
                        // Do field check
                        try
                        {
                            FieldData data = filterField.evaluate(sandbox, (LaborResource) item, null);
                            // Only a boolean true passes the filter field; a non-boolean result or
                            // an evaluation error rejects the resource.
                            boolean valid = data instanceof FieldBooleanData && ((FieldBooleanData) data).getValue();

                            if (!valid) return false;
                        }
                        catch (FieldGetDataException e)
                        {
                            return false;
                        }
                    }

                    // Check Resource
                    HashSet list = getProviders(6);

                    if (list != null && !list.contains(item))
                    {
                        return false;
                    }

                    list = getProviders(10);

                    // When a user set is active, a labor resource passes only if its internal id
                    // resolves to a user in that set; no resource without a matching user is ever
                    // accepted here, and the organization and cost checks are skipped.
                    if (list != null)
                    {
                        // get user
                        BasicUser user = sandbox.getUserFinder().getUserById(item.getInternalID());

                        if( user != null )
                        {
                            if (list.contains(user)) return true;
                        }

                        return false;
                    }

                    list = getProviders(7);

                    if (list != null)
                    {
                        // The organization set may hold organizations or resources directly, so a
                        // resource passes if either its organization or the resource itself is
                        // listed.
                        if (!list.contains(item.getOrganization()) && !list.contains(item)) return false;
                    }

                    list = getProviders(11);

                    if (list != null) return false; // not a cost

                    return true; // accept
                }
                else if( item instanceof Cost )
                {
                    // For a cost, an active cost set decides alone; otherwise any active resource
                    // or user set rejects it, because a cost is neither.
                    HashSet list = getProviders(11);

                    if( list != null)
                        return list.contains(item);

                    if (getProviders(6) != null) return false; // not a resource
                    if (getProviders(10) != null) return false; // not a resource
                }
                else // not a resource, verify that we're not checking for resources
                if (item == null)
                {
                    if (o instanceof BasicUser)
                    {
                        if (getProviders(6) != null) return false; // not a resource

                        HashSet list = getProviders(10);

                        if (list != null)
                        {
                            if (list.contains(o))
                            {
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                    }

                    if (getProviders(6) != null) return false;
                    if (getProviders(10) != null) return false;
                    if (getProviders(11) != null) return false;
                }
            }

            return true;
        }

        @Override
        public Object clone()
        {
            return new ResourceCriteria(filter);
        }
    }

    /** 
     * Accepts assignments whose resource is in the given set.
     */
    static class ResCostCriteria implements Criteria
    {
        public Criteria filter;
        public HashSet costs;

        public ResCostCriteria(HashSet costs, Criteria filter)
        {
            this.filter = filter;
            this.costs = costs;
        }

        public ResCostCriteria(ResCostCriteria copy)
        {
            this(copy.costs, copy.filter);
        }

        @Override
        public boolean accepts(Object o)
        {
            if (filter != null && !filter.accepts(o)) return false;

            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }

            if (o instanceof Assignment)
            {
                Assignment assign = (Assignment) o;

                if (assign.getResource() != null)
                {
                    // The set is tested against the assignment's resource, so it holds resources
                    // or costs, not assignments.
                    if (costs.contains(assign.getResource()))
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        @Override
        public Object clone()
        {
            return new ResCostCriteria(this);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof ResCostCriteria;
        }
    }

    /**
     * Accepts objects whose organization, user or resource is in the given set.
     */
    static class OrganizationalCriteria implements Criteria
    {
        public HashSet orgs;
        public Criteria filter;
		public Sandbox sandbox;

		public OrganizationalCriteria( Sandbox sandbox, HashSet orgs, Criteria filter)
        {
            this.orgs = orgs;
            this.filter = filter;
            this.sandbox = sandbox;
        }

        public OrganizationalCriteria(OrganizationalCriteria copy)
        {
            this(copy.sandbox, copy.orgs, copy.filter);
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof OrganizationalCriteria;
        }

        @Override
        public boolean accepts(Object o)
        {
            if (filter != null && !filter.accepts(o)) return false;

            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }

            if (o instanceof ViewFieldDataProvider)
            {
                ViewFieldDataProvider vfdp = (ViewFieldDataProvider)o;

                long detailKey = vfdp.getDetailKey();
                // -1 means no detail or resource id. The detail key is looked up as an
                // organization and the resource id as a resource; either being in the set is
                // enough.
                if( detailKey != -1 )
                    if( orgs.contains(sandbox.getOrganizationById(detailKey)))
                        return true;

                detailKey = vfdp.getResourceId();
                if( detailKey != -1 )
                    if( orgs.contains(sandbox.getResourceFinder().getResourceById(detailKey)))
                        return true;

                return false;
            }

            if (o instanceof OrganizationProvider)
            {
                OrganizationProvider item = (OrganizationProvider) o;

                Organization org = item.getOrganization();

                if (org != null)
                {
                    if (orgs.contains(org))
                    {
                        return true;
                    }
                }
            }

            if (o instanceof User)
            {
                // The set is tested with users as well as organizations, so one set may mix
                // organizations, users and resources.
                if (orgs.contains((User) o))
                {
                    return true;
                }
            }

            if (o instanceof ResourceProvider)
            {
                ResourceProvider item = (ResourceProvider) o;

                Resource rsc = item.getResource(sandbox);

                if (rsc != null)
                {
                    // Once a resource is found, the result depends only on the resource being in
                    // the set; a later match on some other property is not tried.
                    return (orgs.contains(rsc));
                }
            }

            return false;
        }

        @Override
        public Object clone()
        {
            return new OrganizationalCriteria(this);
        }
    }

    public static class SPKey extends ComboCache.ComboKey
    {
	public SPKey(ProjectIDProvider p)
	{
	    super(p.getProjectID(), p.getVersion());
	}

	public SPKey(long projectID, int version)
	{
	    super(projectID, version);
	}

	public SPKey(TaskIDProvider taskid)
	{
	    super(taskid.getProjectId(), taskid.getVersion());
	}

	@Override
	public int hashCode()
	{
		// The hash uses only the project id, never the version, so keys that equals treats as
		// matching (same id, any version against -1) always land in the same bucket.
		return (int) getFirstKey();
	}

	@Override
	public boolean equals(Object o)
	{
	    // Any ComboKey is compared, not only SPKey, so a plain ComboKey with the same project id
	    // can match an SPKey in a set.
	    if (o instanceof ComboCache.ComboKey) {
		ComboCache.ComboKey other = (ComboCache.ComboKey) o;
		if (getFirstKey() != other.getFirstKey()) {
		    // if the project ids are different, then no point in
		    // going any further.
		    return false;
		}
		// if version is the same or either is -1 then they are the same
		if (getSecondKey() == other.getSecondKey() || getSecondKey() == -1 || other.getSecondKey() == -1) {
		    return true;
		}
	    }
	    return false;
	}

    }

    /**
     * Nests a HashIteratorProvider over each project of the source iterator.
     */
    public static class ProjectHashIteratorProvider implements ExtIteratorProvider
    {
        public ExtIterator sourceIterator;
        public ProjectHashIteratorProvider(ExtIterator sourceIterator) {this.sourceIterator = sourceIterator;}
        @Override
        public ExtIterator iteratorOf(Object container)
        {
            return new BasicNestedIterator(sourceIterator, new HashIteratorProvider((Project) container));
        }
    }

    public static class HashIteratorProvider implements ExtIteratorProvider
    {
    	public Project project;
    	public HashIteratorProvider(Project p) { project = p; }

    	@Override
    	public ExtIterator iteratorOf(Object provider)
        {
	    return ProjectHash.hashIterator(project, (ProjectHash.HashProvider) provider);
    	}
	 }


    public static class SimpleFilterFieldCriteria implements Criteria
    {
		public Sandbox sandbox;
    	public Field field;
    	public SimpleFilterFieldCriteria( Sandbox sandbox, Field field ) { this.field = field; this.sandbox = sandbox; }
    	@Override
    	public boolean equals(Object obj)
        {
    		return obj instanceof SimpleFilterFieldCriteria;
    	}

    	@Override
    	public boolean accepts(Object obj)
        {
    		if( obj instanceof FieldDataProvider ) {
        		FieldDataProvider fdp = (FieldDataProvider)obj;
        		try {
        			FieldData data = field.evaluate(sandbox, fdp, null);

        			// Any result that is not a true boolean, including an evaluation failure,
        			// rejects the object.
        			boolean ret = (data instanceof FieldBooleanData && ((FieldBooleanData)data).getValue());
        			return ret;
        		}
        		catch (FieldGetDataException e) {
        		}
    		}

    		return false;
    	}

    	@Override
    	public Object clone() { return new SimpleFilterFieldCriteria(sandbox, field); }
    }
    
    public static class PortfolioCriteria implements Criteria
    {
    	public PortfolioFolder folder;
    	public Criteria filter;
    	public boolean includeSubfolders;
    	
    	public PortfolioCriteria(PortfolioFolder theFolder)
    	{
    		this(theFolder, false, null);
    	}
    	
    	public PortfolioCriteria(PortfolioFolder theFolder, Criteria filter)
    	{
    		this(theFolder, false, filter);
    	}
    	
    	public PortfolioCriteria(PortfolioFolder theFolder, boolean includeSubfolders, Criteria filter)
    	{
    		folder = theFolder;
    		this.filter = filter;
    		this.includeSubfolders = includeSubfolders;
    	}
    	
    	@Override
    	public boolean equals(Object obj) 
    	{
    		return obj instanceof PortfolioCriteria;
    	}
    	
    	public boolean isInFolder(PortfolioFolder pFolder)
        {
	        if (pFolder == folder)
	        {
		    return true;
	        }
	        if (includeSubfolders && pFolder != null)
	        {
		    // Walks up the parent chain, so a project in any nested subfolder matches when
		    // subfolders are included; a null folder matches only when the criteria folder is also
		    // null.
		    for (PortfolioFolder parent = (PortfolioFolder)pFolder.getParent(); parent != null; parent = (PortfolioFolder)parent.getParent())
		    {
		        if (parent == folder)
		        {
			        return true;
		        }
		    }
	        }
	        return false;
		}

		@Override
		public boolean accepts(Object obj) 
		{
    		// Objects that are neither projects nor ranking data are always rejected, even when
    		// the filter accepts them.
    		if (filter == null || filter.accepts(obj))
    		{
        		PortfolioFolder pFolder = null;
        		if (obj instanceof Project)
        		{
        			pFolder = ((Project)obj).getPortfolioFolder();
        			return isInFolder(pFolder);
        		}
        		else if (obj instanceof SandboxRankingData.RankingDataObject)
        		{
        			pFolder = ((SandboxRankingData.RankingDataObject)obj).getPortfolioFolder();
        			return isInFolder(pFolder);
        		}
    		}

    		return false;
		}
    	
    	@Override
    	public Object clone() 
    	{
    		return new PortfolioCriteria(folder, includeSubfolders, filter);
    	}
    }
    
    public static class PerformingOrgsCriteria implements Criteria
    {
    	public PerformingOrgs performingOrgs;
    	
    	/**
    	 * Initializes the performing orgs criteria with the PO from the project.
    	 */
    	public PerformingOrgsCriteria(Project fromProject)
    	{
    		performingOrgs = fromProject.getPerformingOrgs();
    	}
    	
    	public PerformingOrgsCriteria(PerformingOrgs performingOrgs) {
			this.performingOrgs = performingOrgs;
		}

		public PerformingOrgsCriteria(PerformingOrgsCriteria original)
		{
			performingOrgs = original.performingOrgs;
		}
		
		@Override
		public boolean accepts(Object o)
        {
            if (o instanceof Field.RangeLimitedFDP)
            {
                o = ((Field.RangeLimitedFDP) o).getProvider();
            }
            
            if (o instanceof Resource) {
				return performingOrgs.containsResource((Resource) o);
			} else if (o instanceof Cost) {
				return performingOrgs.containsResource((Cost) o);
			} else if (o instanceof OrganizationProvider) {
				return performingOrgs.containsOrganizationOf((OrganizationProvider) o);
			}
			else
			{
				// Reaching here means the object has no organization to test; the check reports it
				// and the object is rejected.
				Verify.check(false, "Called PerformingOrgs Criteria when object has no associated org.");
			}
			
			return false;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return obj instanceof PerformingOrgsCriteria;
		}

		@Override
		public Object clone()
		{
			return new PerformingOrgsCriteria(this);
		}
    }
    
    static class ProjectIDCriteria implements Criteria
    {
    	public HashSet projectIds; // ids are Long objects, not longs
    	
    	public ProjectIDCriteria(HashSet ids)
    	{
    		projectIds = ids;
    	}
    	
	    @Override
	    public boolean equals(Object o)
	    {
	    	// Unlike the other criteria, equality here also compares the id sets, so two criteria
	    	// over different projects are not equal.
	    	return o instanceof ProjectIDCriteria && projectIds.equals(((ProjectIDCriteria)o).projectIds);
	    }

		@Override
		public boolean accepts(Object object)
        {
            if (object instanceof Field.RangeLimitedFDP)
            {
                object = ((Field.RangeLimitedFDP) object).getProvider();
            }
            
            if (object instanceof Project) {
				Project project = (Project)object;
				// The set holds Long objects, so the id is boxed before the lookup; a primitive
				// long would never be found.
				return projectIds.contains(new Long(project.getInternalId()));
			}
			return false;
		}

		@Override
		public Object clone()
		{
			return new ProjectIDCriteria(projectIds);
		}
    }
    
    public static class ProjectAssignmentIteratorProvider implements ExtIteratorProvider, Criteria
    {
    	// Provider id that accepted assignments must have; the ids below are filters, -1 meaning none.
    	public int fieldDataProviderId;
    	
    	public long organizationId;
    	public long classificationId;
    	public long skillId;
    	
    	public long costCategoryId;
    	
    	public ProjectAssignmentIteratorProvider(Organization organization, JobClassification classification, Skill skill)
    	{
    		fieldDataProviderId = 5;
    		
    		// -1 means no restriction on that attribute.
    		organizationId = organization != null ? organization.getInternalId() : -1;
    		classificationId = classification != null ? classification.getInternalId() : -1;
    		skillId = skill != null ? skill.getInternalId() : -1;
    		
    		costCategoryId = -1;
    	}
    	
    	public ProjectAssignmentIteratorProvider(Organization organization, CostCategory costCategory)
    	{
    		fieldDataProviderId = 12;
    		
    		organizationId = organization != null ? organization.getInternalId() : -1;
    		classificationId = -1;
    		skillId = -1;
    		costCategoryId = costCategory != null ? costCategory.getInternalId() : -1;
    	}
    	
    	public ProjectAssignmentIteratorProvider(ProjectAssignmentIteratorProvider copy)
    	{
    		this.fieldDataProviderId = copy.fieldDataProviderId;
    		organizationId = copy.organizationId;
    		classificationId = copy.classificationId;
    		skillId = copy.skillId;
    		costCategoryId = copy.costCategoryId;
    	}
    	
    	@Override
    	public Object clone() {
			return new ProjectAssignmentIteratorProvider(this);
		}

		@Override
		public boolean equals(Object obj) {
    		if (obj instanceof ProjectAssignmentIteratorProvider)
    		{
    			ProjectAssignmentIteratorProvider other = (ProjectAssignmentIteratorProvider)obj;
    			// The cost category is not compared, so two providers differing only in cost
    			// category are equal.
    			return fieldDataProviderId == other.fieldDataProviderId && organizationId == other.organizationId &&
    			classificationId == other.classificationId && skillId == other.skillId;
    		}
    		
    		return false;
    	}

		@Override
		public ExtIterator iteratorOf(Object object) {
			if (object instanceof Project)
    		{
    			Project project = (Project)object;
    			
    			return new CriteriaExtIterator(project.getAssignmentIterator(), this);
    		}

			// A non-project container is reported and yields an empty iterator rather than
			// failing.
			Verify.check(false, "Not a project: " + object.getClass().toString());
			return new LinkedNodeList.EmptyListItr();
		}

		@Override
		public boolean accepts(Object object) 
		{
			if (object instanceof Assignment ) 
	        {
				Assignment assignment = (Assignment)object;

				if (assignment.getFieldDataProviderId() != fieldDataProviderId) return false;

			    if (organizationId != -1)
			    {
			    	Organization org = assignment.getOrganization();

			    	if (org == null || org.getInternalId() != organizationId) return false;
			    }
	        	
			    if (classificationId != -1)
			    {
			    	// The cast assumes that a classification filter is set only together with the
			    	// labor provider id, which the first constructor guarantees; the provider-id
			    	// check above has already rejected other kinds.
			    	JobClassification jc = ((LaborAssignment)assignment).getJobClassification();

			    	if (jc == null || jc.getInternalId() != classificationId) return false;
			    }
	        	
			    if (costCategoryId != -1)
			    {
			    	// Likewise, a cost category filter comes only from the non-labor constructor,
			    	// so the assignment here is a non-labor assignment.
			    	Cost cost = ((NonLaborAssignment)assignment).getCost();
			    	CostCategory category = cost != null ? cost.getCostCategory() : null;

			    	if (category == null || category.getInternalId() != costCategoryId) return false;
			    }
	        	
			    // Trivial case
			    if (skillId == -1) return true;
			    
			    // Skill
			    ExtIterator i = ((LaborAssignment)assignment).getSkillList().skillIterator();
			    // The iterator is rewound before scanning so the search starts from the first
			    // skill.
			    i.rewind();
			    while (i.hasNext())
			    {
			    	Skill s = (Skill)i.next();
			    	
			    	if (s.getInternalId() == skillId) return true;
			    }

			    return false;
	        }
			
			return false;
		}
    }
    
    class OrgCurrentsCriteria implements Criteria {

		public OrgCurrentsCriteria() {}

		@Override
		public Object clone() {
			return new OrgCurrentsCriteria();
		}

		@Override
		public boolean accepts(Object object) {
			// The sources are tried in a fixed order and the first present one decides; an object
			// is accepted only if it equals that source's organization.
			if (issueOf(FieldIteratorProvider.this) != null) {
				return object.equals(issueOf(FieldIteratorProvider.this).getOrganization());
			}
			if (forumFileOf(FieldIteratorProvider.this) != null) {
				return object.equals(forumFileOf(FieldIteratorProvider.this).getOrganization());
			}
			if (getResource() != null ) {
				return  object.equals(getResource().getOrganization());
			}
			if (costOf(FieldIteratorProvider.this) != null) {
				return object.equals(costOf(FieldIteratorProvider.this).getOrganization());
			}
			if ((isFlagged(FieldIteratorProvider.this) && laborAssignmentOf(FieldIteratorProvider.this).getResource() != null)) {
				return object.equals(laborAssignmentOf(FieldIteratorProvider.this).getResource().getOrganization());
			}
			if (nonLaborAssignmentOf(FieldIteratorProvider.this) != null && nonLaborAssignmentOf(FieldIteratorProvider.this).getResource() != null) {
				return object.equals(nonLaborAssignmentOf(FieldIteratorProvider.this).getResource().getOrganization());
			}
			if (costCategoryOf(FieldIteratorProvider.this) != null) {
				return object.equals(costCategoryOf(FieldIteratorProvider.this).getOrganization());
			}
			if (timesheetOf(FieldIteratorProvider.this) != null) {
				return object.equals(timesheetOf(FieldIteratorProvider.this).getOrganization());
			}
			return false;
		}
    	
    }
    
    class NoSkillParentInHashCriteria implements Criteria
    {
    	public HashSet excludedSkills;
    	
    	public NoSkillParentInHashCriteria(HashSet excluded)
    	{
    		this.excludedSkills = excluded;
    	}
    	
    	@Override
    	public boolean accepts(Object item) {
    		if (item instanceof ResourceProvider)
    		{
    			Resource resource = ((ResourceProvider)item).getResource(sandbox);
    			if (resource instanceof LaborResource)
    			{
    				LaborResource laborResource = (LaborResource)resource;
    				
                    // iterate through the skills and make sure the skills aren't in the excluded hashset
    			    ExtIterator i = laborResource.getSkillList().skillIterator();
    			    i.rewind();

    			    while (i.hasNext())
    			    {
    			    	Skill s = (Skill)i.next();
    			    	// A labor resource is rejected if any of its skills is excluded; non-labor
    			    	// resources and other items pass.
    			    	if (excludedSkills.contains(s)) {
    			    		return false;
    			    	}
    			    }
    			    return true;
    			}
    		}
    		return true;
    	}

		@Override
		public Object clone() {
			// Returns this rather than a copy, so every clone shares the same excluded set.
			return this;
		}
    }
    
    class NoJCParentInHashCriteria implements Criteria
    {
    	public HashSet excludedParents;
    	
    	public NoJCParentInHashCriteria(HashSet excluded)
    	{
    		this.excludedParents = excluded;
    	}
    	
    	@Override
    	public boolean accepts(Object item) {
    		if (item instanceof ResourceProvider)
    		{
    			Resource resource = ((ResourceProvider)item).getResource(sandbox);
    			
    			// Assumes the provider always yields a resource; a null resource is not guarded
    			// against here.
    			if (excludedParents.contains(resource.getJobClassification())) {
    				return false;
    			}
    		}
    		return true;
    	}

		@Override
		public Object clone() {
			return this;
		}
    }
    
    class NoOrgParentInHashCriteria implements Criteria
    {
    	public HashSet excludedOrgs;
    	
    	public NoOrgParentInHashCriteria(HashSet excluded)
    	{
    		this.excludedOrgs = excluded;
    	}
    	
    	@Override
    	public boolean accepts(Object item) {
    		// Items that are not organizations are cast to OrganizationProvider, so every item
    		// reaching this criteria must be an organization provider.
    		if (item instanceof Organization && item instanceof OrganizationProvider ) {
    			if (item instanceof ResourceProvider) {
        			Resource resource = ((ResourceProvider)item).getResource(sandbox);
        			
        			if (excludedOrgs.contains(resource.getOrganization())) {
        				return false;
        			}
    			}
    		} else {
    			if (excludedOrgs.contains(((OrganizationProvider)item).getOrganization())) {
    				return false;
    			}
    		}
    		return true;
    	}

		@Override
		public Object clone() {
			return this;
		}
    }
    
    static class SetCriteria implements Criteria {
    	
    	private Set items;
    	
    	public SetCriteria(Set items) {
    		this.items = items;
    	}
    	
    	@Override
		public Object clone() {
			return new SetCriteria(items);
		}

		@Override
		public boolean accepts(Object object) {
			return items.contains(object);
		}
    	
    }
}
