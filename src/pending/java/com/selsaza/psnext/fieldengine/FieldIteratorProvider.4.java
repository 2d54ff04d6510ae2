package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.approval.ApprovalPerson;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumPost;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mail.BatchAsgnSumPerson;
import com.selsaza.psnext.mail.BatchIssueSumPerson;
import com.selsaza.psnext.mywork.CalendarInputs;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyTaskInputs;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.portfoliocontrol.SandboxRankingData;
import com.selsaza.psnext.projectplanner.AsgnSummaryPerson;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ResourceRequest;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.projectplanner.TaskStep;
import com.selsaza.psnext.reports.Block;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.CompoundCriteria;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LogicalCriteria;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

// Builds iterators over organizations, blocks, categories and other providers,
// and resolves related field data providers by their category id.
public class FieldIteratorProvider implements FDPContextProvider {
  private static final ResourceBundle resourceBundle = ExtResourceBundle.getBundle("fieldengine.FieldIteratorProvider");
  /**
   * Indexed by filter level: 0 none, 1 parents only, 2 children only, 3 specific levels.
   */
  public static final String[] levelNames = new String[4];
  static {
    levelNames[0] = resourceBundle.getString("None");
    levelNames[1] = resourceBundle.getString("Parents_Only");
    levelNames[2] = resourceBundle.getString("Children_Only");
    levelNames[3] = resourceBundle.getString("Specific_Levels");
  }
  public static final boolean[] flags = new boolean[34];
  private Sandbox sandbox;
  private long contextId;
  private WorkSchedule schedule;
  private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList<TaskIDProvider>();
  
  private Stack stack = new Stack();

  public static interface FieldIteratorFilterProvider {
    FilterField getFilterField();
    ExpressionField getExpressionField();
    int getFilterType();
    int getLevel();
    int getDepth();
    Slot getSlot();
    int getMode();
    boolean acceptsLevel(int level);
    boolean acceptsType(int type);
    boolean hasFilterValues();
    boolean acceptsProvider(Sandbox sandbox, FieldDataProvider provider);
    boolean acceptsObject(Object object);
    boolean isLevelEnabled(int level);
    boolean isActive();
  }

  /**
   * Organizations always pass; mode 1 also admits labor resources, mode 2 costs, mode 3 labor
   * resources and users; any other mode admits only organizations.
   */
  static class MixedOrgCriteria implements Criteria {
    private int mode;

    public MixedOrgCriteria(int mode) { this.mode = mode; }

    @Override
    public boolean accepts(Object object) {
      if (object instanceof Organization) return true;
      if (mode == 1) return object instanceof LaborResource;
      if (mode == 2) return object instanceof Cost;
      if (mode == 3) return (object instanceof LaborResource || object instanceof BasicUser);
      return false;
    }

    @Override
    public Object clone() {
      return new MixedOrgCriteria(mode);
    }
    
  }
  
  static class SetCriteria implements Criteria {
    private Set items;
    public SetCriteria(Set items) { this.items = items; }
    @Override
    public boolean accepts(Object item) { return items.contains(item); }
    @Override
    public Object clone() { return new SetCriteria(items); }
  }
  static class SingleOrgCriteria implements Criteria {
    public Organization organization;

    public SingleOrgCriteria(Organization organization) { this.organization = organization; }

    public SingleOrgCriteria(SingleOrgCriteria copy) { this(copy.organization); }

    /**
     * Any two SingleOrgCriteria count as equal, whatever organization they hold.
     */
    @Override
    public boolean equals(Object object) {
      return (object instanceof SingleOrgCriteria);
    }

    @Override
    public boolean accepts(Object object) {
      // A range-limited provider is judged by the provider it wraps.
      if (object instanceof Field.RangeLimitedFDP) object = ((Field.RangeLimitedFDP)object).getProvider();
      if (object instanceof OrganizationProvider) {
        Organization org;
        // An effective time of 0 means the current organization; otherwise historical providers
        // are asked for the organization at that time.
        if (organization.getEffectiveTime() != 0 && object instanceof OrganizationProvider.Historical) {
          org = ((OrganizationProvider.Historical)object).getOrganization(organization.getEffectiveTime());
        }
        else {
          org = ((OrganizationProvider)object).getOrganization();
        }
        return organization.equals(org);
      }
      return false;
    }

    @Override
    public Object clone() {
      return new SingleOrgCriteria(this);
    }

  }

  /**
   * A null older criteria means no filter so far, so the newer one is used alone.
   */
  public Criteria combine(Criteria older, Criteria newer) {
    if (older == null) return newer;
    return new CompoundCriteria(older, newer);
  }

  private ExtIterator findIterator(int mode, boolean isSandbox) {
    ExtIterator iterator;
    // Context 128 gathers organizations from the providers themselves; any other context asks the
    // sandbox object for its category 7 iterator.
    if (contextId != 128L) {
      // A sandbox request never uses the context iterator, and an empty context iterator falls
      // through to null.
      if (!isSandbox && (iterator = getSandbox().getSandboxObject().getContextIterator(contextId, 7)) != null) {
        iterator.reset();
        if (iterator.hasNext()) return iterator;
      }
    }
    else {
      HashSet items = getProviders(7);
      if (items != null) {
        Criteria criteria = new MixedOrgCriteria(mode);
        // The filtering iterator is built only if at least one item is accepted, so the caller
        // gets null instead of an empty iterator.
        for (Object object : items) {
          if (criteria.accepts(object)) return new CriteriaExtIterator(new CollectionExtIterator(items), criteria);
        }
      }
    }
    return null;
  }

  private ExtIterator buildIterator() {
    Criteria criteria = null;
    // A current user, or else the user of the current resource, wins over all organization and
    // user-id filters.
    if (currentUser() != null) return singletonIterator(currentUser());
    if (currentResource() != null) return singletonIterator(getSandbox().getUserCache().getUser(currentResource().getPersonInternalId()));

    if (currentOrganization() != null) {
      criteria = new SingleOrgCriteria(currentOrganization());
    }
    else if (getProviders(7) != null) {
      // The criteria passed in is still null at this point.
      criteria = new OrganizationalCriteria(sandbox, getProviders(7), criteria);
    }

    HashSet userValues = getProviders(10);
    if (userValues != null) {
      // User ids narrow the organization criteria: both must accept when both are present.
      criteria = combine(criteria, new UserIDCriteria(userValues));
    }
    if (criteria != null) {
      return new CriteriaExtIterator(getSandbox().getUserCache().getUsers(), criteria);
    }
    // With no context at all, no users are listed rather than every user.
    return new LinkedNodeList.EmptyListItr();
  }
  
  public ExtIterator getOrganizationIterator(Organization topLevelOrg, FieldIteratorFilterProvider filterProvider) {
    // A filter that accepts the organization level takes over before any current object is
    // consulted.
    if (filterProvider != null && filterProvider.acceptsLevel(7)) {
      if (filterProvider.hasFilterValues() && filterProvider instanceof Block) {
        return getBlockIterator((Block)filterProvider, topLevelOrg, currentOrganization(), 7);
      }
      // Filter type 2 skips the category iterator and falls through to the context objects below.
      if (filterProvider.getFilterType() != 2) {
        return getCategoryIterator(filterProvider, topLevelOrg,currentOrganization(), 7);
      }
    }
    
    if (currentOrganization() != null) return singletonIterator(currentOrganization());

    if (currentIssue() != null) {
      Organization org = currentIssue().getOrganization();
      if (org != null) return singletonIterator(org);
      return new LinkedNodeList.EmptyListItr();
    }

    if (currentForum() != null) {
      Organization org = currentForum().getOrganization();
      if (org != null) return singletonIterator(org);
      return new LinkedNodeList.EmptyListItr();
    }
    
    if (getResource() != null) return singletonIterator(getResource().getOrganization());
    
    if (currentUser() != null) return singletonIterator(currentUser().getOrganization());

    if (currentCost() != null) return singletonIterator(currentCost().getOrganization());
    
    if (hasAssignment() && currentAssignment().getResource() != null) {
      return singletonIterator(currentAssignment().getResource().getOrganization());  
    }

    if (currentNonLabor() != null && currentNonLabor().getResource() != null) {
      return singletonIterator(currentNonLabor().getResource().getOrganization());  
    }

    if (currentCostCategory() != null) return singletonIterator(currentCostCategory().getOrganization());

    if (currentTimesheet() != null) return singletonIterator(currentTimesheet().getOrganization());
    
    // Only with no current object in any context are all descendants of the top organization
    // listed.
    return applyFilter(topLevelOrg.descendants(), filterProvider, 7);
  }
  
  public ExtIterator getCategoryIterator(FieldIteratorFilterProvider provider, BasicHierarchicalCategory top, OutlineNode current, int type) {
    ExtIterator iterator;
    // With a current node the iteration moves down to its children; a null children iterator is
    // returned as null.
    if (current != null) { // a current node is set: continue with its children
      iterator = current.getChildren();
      if (iterator != null) iterator = applyFilter(iterator, provider, type);
    }
    else { // no current node, first level
      switch (provider.getFilterType()) {
      case 3: {
        // Filter type 3 starts at the configured level; every other type starts from the single
        // top node.
        iterator = nodesAtLevel(provider.getLevel(), (OutlineNode)top);
        break;
      }

      default: {
        iterator = singletonIterator(findTopNode((OutlineNode)top, type));
        break;
      }

      }
    }
    return iterator;

  }

  public ExtIterator getBlockIterator(Block provider, BasicHierarchicalCategory top, OutlineNode current, int type) {
    // Level 0 is the first pass: it finds all nodes matching the range and records their ancestors
    // in loopSet for the deeper passes.
    if (provider.hierarchyLevel == 0) {
      ExtIterator allDecendants = top.descendants();
      LogicalCriteria topCriteria = new LogicalCriteria();
      Criteria rangeCriteria = buildCriteria(provider);
      topCriteria.addAlternative(rangeCriteria);
      ExtIterator blocks = new CriteriaExtIterator(allDecendants, topCriteria);
      provider.loopSet = new HashSet();
      // The matching nodes are walked once here only to fill loopSet; reset callers see them
      // again.
      blocks.reset();
      while (blocks.hasNext()) {
        Object current1 = blocks.next();
        if (current1 instanceof OutlineNode) {
          // collect all ancestors of the matching nodes
          OutlineNode parent = ((OutlineNode) current1).getParentNode();
          while (parent != null) {
            provider.loopSet.add(parent);
            parent = parent.getParentNode();
          }
        }
      }
      // After the walk the criteria widens to accept the collected ancestors too, so the returned
      // iterator also yields the parents of matches. Without a range criteria no ancestors are
      // added.
      if (rangeCriteria != null) topCriteria.addAlternative(new SetCriteria(provider.loopSet));
      // The level prerequisite is applied only now, so the ancestor walk above saw every matching
      // node at any level.
      topCriteria.setPrerequisite(levelCriteria((FieldIteratorFilterProvider)provider));
      return blocks;
    }
    // Without a first pass or a current node there is nothing to iterate and null is returned.
    if (current != null ) {
      ExtIterator iterator = current.getChildren();
      if (iterator == null) return null;
      LogicalCriteria criteria = new LogicalCriteria();
      Criteria innerCriteria = buildCriteria(provider);
      Criteria outerCriteria;
      if (innerCriteria != null) outerCriteria = new CompoundCriteria(innerCriteria, getCurrentsCriteria(type,provider));
      else outerCriteria = getCurrentsCriteria(type,provider);
      // At deeper levels a child passes if it is an ancestor recorded by the first pass, or
      // matches the range and current-object criteria.
      criteria.addAlternative(new SetCriteria(provider.loopSet));
      criteria.addAlternative(outerCriteria);
      criteria.setPrerequisite(getLevelCriteria((FieldIteratorFilterProvider)provider, type));
      return new CriteriaExtIterator(iterator, criteria);
    }
    return null;
  }
  
  public static boolean isFieldApplicable(int fieldId, int dataCategory) {
    // Ids 1 to 33 index the static relation table; 0 and negative or larger ids go to the view
    // registry instead.
    if (fieldId > 0 && fieldId < 34) {
      if (dataCategory > 0 && dataCategory < 34) {
        // A field applies when the table holds any nonzero relation for this category and field.
        return (FieldListProvider.relationTable[dataCategory][fieldId] != 0);
      }
    }
    else {
      // Only these data categories can have view fields; for any other category the answer is
      // false.
      switch (dataCategory) {
      case 1:
      case 2: 
      case 6:
      case 11: 
      case 19: {
        ViewFieldListProvider view = Util.getViewRegistry().getViewFieldListProvider(fieldId);
        if (view != null) {
          return view.getRelation(dataCategory) != 0;
        }
        break;
      }
      }
    }
    
    return false;
  }
  
  public static FieldDataProvider getFieldDataProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
    FieldDataProvider target = resolveFieldDataProvider(sandbox, source, targetId);
    // Projects are opened with argument 0 before being handed out; resolveFieldDataProvider alone
    // skips this step.
    if (target instanceof Project) {
      ((Project)target).openAnywhere(0L);
    }
    return target;
  }
  
  // Maps a provider to its related provider of the requested category id.
  public static FieldDataProvider resolveFieldDataProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
    // Category 0 always resolves to the sandbox object, even for a null source.
    if (targetId == 0) return sandbox.getSandboxObject();
    if (source == null) return null;
    // Asking for the source's own category returns the source unchanged.
    if (source.getFieldDataProviderId() == targetId) return source;

    // A source with an id below -1 is a view record, so a positive target is resolved through the
    // view itself rather than the switch below.
    if (source.getFieldDataProviderId() < -1 && source instanceof ViewFieldDataProvider && targetId > 0) {
      return ((ViewFieldDataProvider)source).resolveField(sandbox, targetId);
    }
    
    // Target ids below -1 name views; -1 falls through to the switch and, matching no case, ends
    // as null.
    if (targetId < -1) {
      return findViewFieldDataProvider(sandbox, source, targetId);
    }

    switch (source.getFieldDataProviderId()) {

    case 1: {
      switch (targetId) {
      case 7: return ((Project)source).getProjectOrganization();
      case 19: return ((Project)source).getPortfolioFolder();
      }
      break;
    }

    case 2: {
      switch (targetId) {
      case 1: return ((Task)source).getProject();
      case 16: {
        // Only the first input of the task is used, even when the cache holds several.
        ExtIterator iterator = sandbox.getMyTaskCache().getInputs((Task)source);
        if (iterator != null) {
          iterator.reset();
          if (iterator.hasNext()) {
            return (FieldDataProvider)iterator.next();
          }
        }
        return null;
      }
      case 19: return ((Task)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 4: {
      switch (targetId) {
      case 1: return ((TaskStep)source).getTask().getProject();
      case 2: return ((TaskStep)source).getTask();
      case 19: return ((TaskStep)source).getTask().getProject().getPortfolioFolder();
      }
      break;
    }

    case 5: {
      switch (targetId) {
      case 1: return ((Assignment)source).getProject();
      case 2: return ((Assignment)source).getTask();
      case 6: return (LaborResource) ((Assignment)source).getResource();
      case 7: return ((Assignment)source).getOrganization();
      // Assumes an assignment of category 5 is always a LaborAssignment; another subtype would
      // throw ClassCastException here.
      case 8: return ((LaborAssignment)source).getJobClassification();
      case 14: return sandbox.getTimesheetCache().find((Assignment)source);
      case 18: return sandbox.getMyAssignmentCache().find((Assignment)source);
      case 19: return ((Assignment)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 6: {
      switch (targetId) {
      case 7: return ((Resource)source).getOrganization();
      case 8: return ((Resource)source).getJobClassification();
      case 10: { 
        return sandbox.getUserCache().getUser(((Resource)source).getInternalID());
      }
      }
      break;
    }
    
    case 10: {
      switch (targetId) {
      case 6: return ((BasicUser)source).getLaborResource(sandbox);
      case 7: return ((BasicUser)source).getOrganization();
      case 8: return ((BasicUser)source).getJobClassification();
      }
      break;
    }

    case 11: {
      switch (targetId) {
      case 7: return ((Cost)source).getOrganization();
      case 15: return ((Cost)source).getCostCategory();
      }
      break;
    }

    case 12: {
      switch (targetId) {
      case 1: return ((Assignment)source).getProject();
      case 2: return ((Assignment)source).getTask();
      case 7: return ((Assignment)source).getOrganization();
      case 11: return (Cost) ((Assignment)source).getResource();
      case 15: {
        if (((Assignment)source).getResource() != null) {
          return ((Cost) ((Assignment)source).getResource()).getCostCategory();
        }
        // A cost assignment without a resource has no cost category; break falls through to the
        // final null.
        break;
      }
      case 19: return ((Assignment)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 14: {
      switch (targetId) {
      case 1: return ((TimesheetObject)source).getProject();
      case 2: return ((TimesheetObject)source).getTask();
      case 5: return ((TimesheetObject)source).getAssignment();
      case 6: return ((TimesheetObject)source).getResource();
      case 7: return ((TimesheetObject)source).getOrganization();
      case 8: return ((TimesheetObject)source).getJobClassification();
      case 10: { 
        // Throws NullPointerException if the timesheet has no resource.
        return sandbox.getUserCache().getUser(((TimesheetObject)source).getResource().getInternalId());
      }
      case 19: return ((TimesheetObject)source).getProject().getPortfolioFolder();
      }
      break;
    }

    case 15: {
      switch (targetId) {
      case 7: return ((CostCategory)source).getOrganization();
      }
      break;
    }

    case 16: {
      switch (targetId) {
      case 1: return ((MyTaskInputs)source).findProject(sandbox);
      case 2: return ((MyTaskInputs)source).findTask(sandbox);
      case 10: { 
        return sandbox.getUserCache().getUser(((MyTaskInputs)source).userId);
      }
      // Unlike the issue and request cases, a null project is not checked here.
      case 19: return ((MyTaskInputs)source).findProject(sandbox).getPortfolioFolder();
      }
      break;
    }

    case 17:
    {
      switch (targetId) 
      {
      case 1:
          return ((IssueObject)source).loadProject(sandbox);
      case 2:
          return ((IssueObject)source).loadTask(sandbox);
      case 7:
          return ((IssueObject)source).getOrganization();
      case 19:
      {
          Project project = ((IssueObject)source).loadProject(sandbox);
          if (project != null)
              return project.getPortfolioFolder();
          break;
      }
      }
      break;
    }

    case 18: {
      switch (targetId) {
      case 1: return ((MyAssignmentInputs)source).findProject(sandbox);
      case 2: return ((MyAssignmentInputs)source).findTask(sandbox);
      case 5: return ((MyAssignmentInputs)source).findAssignment(sandbox);
      case 6: return ((MyAssignmentInputs)source).getLaborResource(sandbox);
      case 10: { 
        return sandbox.getUserCache().getUser(((MyAssignmentInputs)source).userId);
      }
      case 19: return ((MyAssignmentInputs)source).findProject(sandbox).getPortfolioFolder();
      }
      break;
    }

    case 20: {
      switch (targetId) {
      case 1: return ((ResourceRequest)source).getOrLoadProject(sandbox);
      case 2: return ((ResourceRequest)source).getTask(sandbox);
      case 7: return ((ResourceRequest)source).getOrganization();
      case 8: return ((ResourceRequest)source).getJobClassification();
      case 19: {
        Project project = ((ResourceRequest)source).getOrLoadProject(sandbox);
        if (project != null) return project.getPortfolioFolder();
        break;
      }
      }
      break;
    }

    case 21: {
      switch (targetId) {
      case 1: {
        ResourceCommitment commitment = (ResourceCommitment)source;
        // The request must be found first; getRequest is only called once findRequest has returned
        // non-null.
        if (commitment.findRequest(sandbox) != null)
          return commitment.getRequest().getOrLoadProject(sandbox);
        break;
      }
      case 7: return ((ResourceCommitment)source).getOrganization();
      case 19: {
        ResourceCommitment commitment = (ResourceCommitment)source;
        if (commitment.findRequest(sandbox) != null) {
          Project project = commitment.getRequest().getOrLoadProject(sandbox);
          if (project != null) return project.getPortfolioFolder();
        } 
        break;
      } 
      case 20: return ((ResourceCommitment)source).findRequest(sandbox);
      }
      break;
    }

    case 22: {
        switch (targetId) {
        case 1: 
            return ((ForumFile)source).getOrCreateProject(sandbox);

        case 2: 
            return ((ForumFile)source).getTask(sandbox);

        case 7: 
            return ((ForumFile)source).getOrganization();

        case 19: {
            Project project = ((ForumFile)source).getOrCreateProject(sandbox);
            if (project != null)
                return project.getPortfolioFolder();
            break;
        }
        }
        break;
    }

    case 23: {
      switch (targetId) {
      case 7: return ((ApprovalPerson)source).getOrganization();
      }
      break;
    }

    case 24: {
      switch (targetId) {
      case 7: return ((CalendarInputs)source).getOrganization(sandbox);
      }
      break;
    }

    case 25: {
      switch (targetId) {
      case 1: return ((AsgnSummaryPerson)source).getProject();
      case 2: return ((AsgnSummaryPerson)source).getTask();
      case 5: return ((AsgnSummaryPerson)source).getAssignment();
      case 6: return ((AsgnSummaryPerson)source).getResource();
      case 7: return ((AsgnSummaryPerson)source).getOrganization();
      }
      break;
    }
    
    case 26: {
      switch (targetId) {
      case 1: return ((BatchAsgnSumPerson)source).getProject();
      case 2: return ((BatchAsgnSumPerson)source).findTask();
      case 5: return ((BatchAsgnSumPerson)source).findAssignment();
      case 6: return ((BatchAsgnSumPerson)source).getResource();
      case 7: return ((BatchAsgnSumPerson)source).getOrganization();
      }
      break;
    }

    case 27: {
      switch (targetId) {
      case 1: return ((BatchIssueSumPerson)source).getProject();
      case 2: return ((BatchIssueSumPerson)source).getTask();
      case 5: return ((BatchIssueSumPerson)source).getAssignment();
      case 6: return ((BatchIssueSumPerson)source).getResource();
      case 7: return ((BatchIssueSumPerson)source).getOrganization();
      }
      break;
    }

    case 28: {
      switch (targetId) {
      case 1: return ((SandboxRankingData.RankingDataObject)source).getProject();
      case 10: return ((SandboxRankingData.RankingDataObject)source).getUser();
      case 19: return ((SandboxRankingData.RankingDataObject)source).getPortfolioFolder();
      }
      break;
    }
    
    case 29: {
      // Use the post's parent, then recurse to find data.
      FieldDataProvider parent = ((ForumPost)source).resolveParent(sandbox);
      switch (targetId) {
      case 1:
      case 2: 
      case 7: 
      // These targets are resolved from the parent by recursion, so a null parent ends as null
      // through the null-source check.
      case 19: return resolveFieldDataProvider(sandbox, parent, targetId);

      case 17: {
        if (parent instanceof IssueObject) return parent;
        break;
      }

      case 22: {
        if (parent instanceof ForumFile) return parent;
        break;
      }
      }
      break;
    }
    
    }
    return null;
  }

  public static FieldDataProvider findViewFieldDataProvider(Sandbox sandbox, FieldDataProvider source, int targetId) {
    if (source == null) return null;
    int dataCategory = source.getFieldDataProviderId();
    // Only a relation of exactly 1 is resolved here; any other relation yields null before any
    // iterator is built.
    if ( sandbox.getView(dataCategory).getRelation(sandbox, targetId) != 1) return null;
    // A throwaway provider holds the source as the sole context entry under its own category id,
    // so the view iterator is scoped to that one object.
    FieldIteratorProvider provider = new FieldIteratorProvider(sandbox, sandbox.defaultContextId);
    provider.putContext(dataCategory, (Object)source);
    ExtIterator iterator = provider.iteratorFor(targetId, (FieldIteratorFilterProvider)null);
    iterator.reset();
    if (iterator.hasNext()) {
      // The first record is returned even when the check in finally fails, since Verify.check runs
      // after the return value is taken.
      try {
        return (FieldDataProvider)iterator.next();
      }
      finally {
        // The view is expected to map one source to at most one record; a second record trips this
        // check.
        Verify.check( ! iterator.hasNext(), "Too many view records returned.  (View assumed to be one to one)");
      }
    }
    return null;
  }

  
}
