package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.LaborAssignmentIterator;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.TaskIDProvider;
import com.selsaza.psnext.reports.BasicBlock;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Stack;

public class FieldIteratorProvider implements FDPContextProvider {
  static private final ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldIteratorProvider");

  public static final String[] levelNames = new String[] {
    FieldIteratorProvider.bundle.getString("None"),
    FieldIteratorProvider.bundle.getString("Parents_Only"),
    FieldIteratorProvider.bundle.getString("Children_Only"),
    FieldIteratorProvider.bundle.getString("Specific_Levels") };

  public static final boolean flags[] = new boolean[34];

  private Sandbox sandbox;

  private long contextId;

  private Slot slot;
  private WorkSchedule schedule;
  private WorkSchedule altSchedule;

  public GroupByIteratorProvider groupBy = null;
  public Object contextValue = null;

  private LinkedNodeList entries = new LinkedNodeList();

  public HashSet<SPKey> projectKeys = new HashSet<SPKey>();
  public HashSet<SPKey> taskKeys = new HashSet<SPKey>();

  private LinkedNodeList<TaskIDProvider> taskIds = new LinkedNodeList<TaskIDProvider>();

  public transient HashSet[] hashSets;

  public boolean filtered = false;

  public ContextGrabber contextGrabber;

  private static abstract class DataHolder {
    private FieldDataProvider[] providers;
    // Provider holders waiting to be resolved into providers on first access
    private Object lazyValue;
    public int count;

    public DataHolder(int depth) {
      providers = new FieldDataProvider[depth];
    }

    public final void clear() {
      lazyValue = null;

      // Only the first count entries are cleared; entries past count are expected to be null
      // already.
      for (int i = 0; i < count; i++)
        providers[i] = null;
      count = 0;
      // Subclass state is reset only after the providers are cleared.
      reset();
    }

    public void reset() {
    }

    public void onCopy(DataHolder other) {
    }

    public final void copyFrom(DataHolder other) {
      // The subclass hook runs before the providers are copied.
      onCopy(other);

      // The array only grows, and the entries from other.count up to the old count are nulled so
      // no stale providers remain.
      if (providers.length < other.count) {
        providers = new FieldDataProvider[other.count];
      }
      int i;
      for (i = 0; i < other.count; i++)
        providers[i] = other.providers[i];
      for (; i < count; i++)
        providers[i] = null;

      count = other.count;
    }

    public final void ensureResolved() {
      if (lazyValue != null) {
        resolve();
      }
    }

    public final FieldDataProvider getProvider(int index) {
      if (lazyValue != null)
        resolve();

      if (index >= 0 && index < providers.length) {
        return providers[index];
      }
      return null;
    }

    public final void setProvider(int i, FieldDataProvider provider) {
      if (i >= providers.length) {
        // Growing to i + 2 leaves room for the odd partner of an even index in the paired layout.
        FieldDataProvider newProviders[] = new FieldDataProvider[i + 2];
        System.arraycopy(providers, 0, newProviders, 0,
            Math.min(providers.length, i + 2));
        providers = newProviders;
      }
      providers[i] = provider;
    }

    public final Object getValue() {
      if (lazyValue != null)
        resolve();

      if (count > 0) {
        // A fresh array of exactly count entries is returned, so callers cannot change the
        // holder's internal array.
        FieldDataProvider[] array = new FieldDataProvider[count];
        for (int i = 0; i < count; i++) {
          array[i] = providers[i];
        }
        return array;
      }
      return null;
    }

    public final void append(Object value) {
      // A direct append replaces any pending snapshot, so that snapshot is never resolved over the
      // new values.
      lazyValue = null;

      int copy = 0;
      if (value != null) {
        // No capacity check is made here, so the array must already be at least as long as the
        // appended value.
        FieldDataProvider[] externalProviders = (FieldDataProvider[]) value;
        for (; copy < externalProviders.length; copy++)
          providers[copy] = externalProviders[copy];
      }

      // Slots from index copy up to the old count are cleared, leaving nothing stale beyond the
      // new count.
      while (count - 1 >= copy) {
        providers[count - 1] = null;
        count--;
      }

      count = copy;
    }

    /**
     * Each provider is mapped to a holder valid for the given sandbox; providers that are neither
     * memory managed nor holders become null entries.
     */
    public final Object getInSandbox(Sandbox sandbox) {
      if (lazyValue != null)
        resolve();

      if (count > 0) {
        FieldDataProviderProvider[] array = new FieldDataProviderProvider[count];
        for (int i = 0; i < count; i++) {
          if (providers[i] != null) {
            if (providers[i] instanceof MemoryManagedFieldDataProvider) {
              array[i] = ((MemoryManagedFieldDataProvider) providers[i])
                  .getFDPHolder(sandbox);
            } else if (providers[i] instanceof FieldDataProviderProvider) {
              array[i] = (FieldDataProviderProvider) providers[i];
            } else {
              array[i] = null;
            }
          } else {
            array[i] = null;
          }
        }
        return array;
      }
      return null;
    }

    public final void loadSnapshot(Object value) {
      // Resolution is put off until the next read; a null snapshot empties the holder at once
      // instead.
      lazyValue = value;

      if (lazyValue == null)
        clear();
    }

    public final void resolve() {
      // The snapshot holds provider holders, not providers; each one is turned back into a live
      // provider here, and a null holder gives a null slot.
      FieldDataProviderProvider[] externalProviders = (FieldDataProviderProvider[]) lazyValue;
      // lazyValue is cleared before the copy, so a nested getProvider call during resolution does
      // not resolve again.
      lazyValue = null;

      int copy = 0;
      for (; copy < externalProviders.length; copy++) {
        if (externalProviders[copy] != null)
          providers[copy] = externalProviders[copy].getFieldDataProvider();
        else
          providers[copy] = null;
      }

      // Slots above the new count are nulled from the top down so no provider from a larger
      // earlier state stays reachable.
      while (count - 1 >= copy) {
        providers[count - 1] = null;
        count--;
      }

      count = copy;
    }

    /**
     * The copy is shallow: the providers themselves are shared, and only the array is new.
     */
    public final static Object copyArray(Object value) {
      if (value != null) {
        FieldDataProvider[] externalProviders = (FieldDataProvider[]) value;
        FieldDataProvider[] result = new FieldDataProvider[externalProviders.length];
        for (int i = 0; i < externalProviders.length; i++)
          result[i] = externalProviders[i];
        return result;
      }
      return null;
    }

    public Object getBySandbox(Sandbox sandbox) {
      if (lazyValue != null)
        resolve();

      // Each logical slot takes two entries in providers, so count / 2 results are built from the
      // even indices; with count 6 the entries at 0, 2 and 4 are read.
      FieldDataProvider[] array = new FieldDataProvider[count / 2];
      for (int i = 0; i < count / 2; i++) {
        FieldDataProvider provider = providers[i * 2];
        if (provider instanceof ViewFieldDataProvider) {
          ViewFieldDataProvider vfdp = (ViewFieldDataProvider) provider;
          // A view provider is swapped for its sandbox-specific provider only when its contextId
          // equals the slot position; any other view provider is returned unchanged.
          if (vfdp.contextId == i) {
            provider = vfdp.resolveProvider(sandbox, i);
          }
        }
        array[i] = provider;
      }

      return array;
    }

    public void assignState(Object value) {
      lazyValue = null;

      // Any value that is not a provider array leaves copy at 0, so the holder ends up empty.
      int copy = 0;
      if (value instanceof FieldDataProvider[]) {
        FieldDataProvider[] externalProviders = (FieldDataProvider[]) value;

        for (; copy < externalProviders.length; copy++) {
          // Incoming providers go to even indices and each odd partner is cleared, matching the
          // paired layout that getBySandbox reads.
          providers[copy * 2] = externalProviders[copy];
          providers[copy * 2 + 1] = null;
        }
      }

      // The count is stored in raw array entries, so 3 incoming providers give a count of 6.
      copy *= 2;

      // Entries left from a longer earlier state are cleared so the array holds no stale providers
      // past the new count.
      while (count - 1 >= copy) {
        providers[count - 1] = null;
        count--;
      }

      count = copy;
    }
  }

  public static interface FieldIteratorFilterProvider {
    public FilterField getFilterField();

    public ExpressionField getExpressionField();

    public int getFilterType();

    public int getLevel();

    public int getDepth();

    public Slot getSlot();

    public int getMode();

    public boolean acceptsLevel(int level);

    public boolean acceptsType(int sub);

    public boolean hasFilterValues();

    public boolean acceptsProvider(Sandbox sandbox, FieldDataProvider provider);

    public boolean acceptsObject(Object o);

    public boolean isLevelEnabled(int provider);

    public boolean isActive();
  }

  public static interface DataLoopProcessor {
    public void process(FieldIteratorProvider context, FieldDataProvider fdp,
        Slot slt, BasicBlock argData, ExtIterator argIter);

    public void process(FieldIteratorProvider context, FieldDataProvider fdp,
        Slot slt, BasicBlock argData);

    public void done();
  }

  /**
   * The mode picks which member types are accepted along with organizations: 1 labor resources, 2
   * costs, 3 labor resources or users; any other mode accepts only organizations.
   */
  static class MixedOrgCriteria implements Criteria {
    private int mode;

    public MixedOrgCriteria(int mode) {
      this.mode = mode;
    }

    @Override
    public boolean accepts(Object obj) {
      if (obj instanceof Organization) {
        return true;
      } else if (mode == 1) {
        return obj instanceof LaborResource;
      } else if (mode == 2) {
        return obj instanceof Cost;
      } else if (mode == 3) {
        return obj instanceof LaborResource || obj instanceof BasicUser;
      }
      return false;
    }

    @Override
    public Object clone() {
      return new MixedOrgCriteria(mode);
    }
  }

  public static class DirectResourceIteratorProvider implements
      ExtIteratorProvider {

    public Sandbox sandbox;

    public DirectResourceIteratorProvider(Sandbox sandbox) {
      this.sandbox = sandbox;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      if (group instanceof BasicHierarchicalCategory) {
        return sandbox.directResourcesOf((BasicHierarchicalCategory) group);
      } else if (group instanceof ResourceProvider) {
        Resource r = ((ResourceProvider) group).getResource(sandbox);
        if (r instanceof LaborResource) {
          return new OneObjectExtIterator(r);
        }
      }

      // A group of any other type, or one whose resource has the wrong type, gives an empty
      // iterator rather than null.
      return new LinkedNodeList.EmptyListItr();
    }

  }

  public static class DirectUserIteratorProvider implements
      ExtIteratorProvider {

    public Sandbox sandbox;

    public DirectUserIteratorProvider(Sandbox sandbox) {
      this.sandbox = sandbox;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      if (group instanceof BasicHierarchicalCategory) {
        return sandbox.directUsersOf((BasicHierarchicalCategory) group);
      } else if (group instanceof BasicUser) {
        return new OneObjectExtIterator(group);
      } else if (group instanceof ResourceProvider) {
        Resource r = ((ResourceProvider) group).getResource(sandbox);
        if (r instanceof LaborResource) {
          // A labor resource is mapped to its user by internal id.
          BasicUser user = sandbox.getUsers().getByResourceId(r.getInternalId());
          return new OneObjectExtIterator(user);
        }
      }

      return new LinkedNodeList.EmptyListItr();
    }
  }

  public static class DirectCostIteratorProvider implements
      ExtIteratorProvider {
    public Sandbox sandbox;

    public DirectCostIteratorProvider(Sandbox sandbox) {
      this.sandbox = sandbox;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      if (group instanceof Organization) {
        return sandbox.directCostsOf((Organization) group);
      } else if (group instanceof ResourceProvider) {
        Resource r = ((ResourceProvider) group).getResource(sandbox);
        if (r instanceof Cost) {
          return new OneObjectExtIterator(r);
        }
      }
      return new LinkedNodeList.EmptyListItr();
    }
  }

  public static interface GroupByIteratorProvider {
    public ExtIterator iterateGroup(int i);
  }

  public class GlobalValueWrapper implements MemoryManagedFieldDataProvider {
    public Object value;

    public GlobalValueWrapper(Object value) {
      this.value = value;
    }

    public Object getValue() {
      return value;
    }

    @Override
    public int getFieldDataProviderId() {
      // Global values always report provider id 0 and internal id -1.
      return 0;
    }

    @Override
    public ExtIterator getSummaryIterator() {
      return null;
    }

    @Override
    public long getInternalId() {
      return -1;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
      return ((Sandbox) sandbox).getGlobalProvider().getFieldListProvider(
          sandbox);
    }

    @Override
    public boolean isUndoable() {
      return false;
    }

    @Override
    public UserDataBlock getUserDataBlock() {
      return sandboxOf(FieldIteratorProvider.this).getGlobalProvider()
          .getUserDataBlock();
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
      return ((Sandbox) sandbox).getGlobalProvider();
    }
  }

  class MatchesFDPIDCriteria implements Criteria {
    public int fdpId;

    public MatchesFDPIDCriteria(int fdpId) {
      this.fdpId = fdpId;
    }

    @Override
    public boolean accepts(Object o) {
      if (o instanceof FieldDataProvider) {
        return ((FieldDataProvider) o).getFieldDataProviderId() == fdpId;
      }
      return false;
    }

    @Override
    public Object clone() {
      // The instance is returned as its own clone, so any copy shares the mutable fdpId field.
      return this;
    }
  }

  class JobClassCurrentsCriteria implements Criteria {
    public FieldIteratorFilterProvider filter;

    public JobClassCurrentsCriteria(FieldIteratorFilterProvider filter) {
      this.filter = filter;
    }

    @Override
    public Object clone() {
      return new JobClassCurrentsCriteria(filter);
    }

    @Override
    public boolean accepts(Object obj) {
      if (isFlagged(FieldIteratorProvider.this)
          && laborAssignmentOf(FieldIteratorProvider.this).getResource() instanceof LaborResource) {
        return obj.equals(laborAssignmentOf(FieldIteratorProvider.this)
            .getResource().getJobClassification());
      } else if (isFlagged(FieldIteratorProvider.this)
          && laborAssignmentOf(FieldIteratorProvider.this).getJobClassification() != null) {
        return obj.equals(laborAssignmentOf(FieldIteratorProvider.this).getJobClassification());
      } else if (getResource() != null) {
        return obj.equals(getResource().getJobClassification());
      } else if (timesheetOf(FieldIteratorProvider.this) != null) {
        return obj
            .equals(timesheetOf(FieldIteratorProvider.this).getJobClassification());
      } else if (!isAcEnabled(FieldIteratorProvider.this)
          && !isAeEnabled(FieldIteratorProvider.this)) {
        if (organizationOf(FieldIteratorProvider.this) != null) {
          ExtIterator ai;
          // When the filter accepts the organization, resources are taken from the whole subtree;
          // otherwise only direct members are used.
          if (filter.acceptsObject(organizationOf(FieldIteratorProvider.this))) {
            ai = sandboxOf(FieldIteratorProvider.this)
                .allResourcesOf(organizationOf(FieldIteratorProvider.this));
          } else {
            ai = sandboxOf(FieldIteratorProvider.this)
                .directResourcesOf(organizationOf(FieldIteratorProvider.this));
          }

          ai.reset();

          while (ai.hasNext()) {
            if (obj.equals(((LaborResource) ai.next()).getJobClassification())) {
              return true;
            }
          }
          return false;
        } else {
          // With no organization in context, every job classification is accepted.
          return true;
        }
      } else {
        ExtIterator ai = new LaborAssignmentIterator(filteredIteratorOf(
            FieldIteratorProvider.this, filter),
            organizationOf(FieldIteratorProvider.this),
            jobClassificationOf(FieldIteratorProvider.this),
            skillOf(FieldIteratorProvider.this));

        ai.reset();

        while (ai.hasNext()) {
          if (obj.equals(((LaborAssignment) ai.next()).getJobClassification())) {
            return true;
          }
        }
        return false;
      }
    }
  }

  static class JCCriteria implements Criteria {
    public HashSet allowed;
    public Criteria delegate;
    public Sandbox sandbox;

    public JCCriteria(Sandbox sandbox, HashSet allowed, Criteria delegate) {
      this.allowed = allowed;
      this.delegate = delegate;
      this.sandbox = sandbox;
    }

    public JCCriteria(JCCriteria clone) {
      this(clone.sandbox, clone.allowed, clone.delegate);
    }

    /**
     * All JCCriteria instances compare equal to one another, whatever their allowed sets or
     * delegates.
     */
    @Override
    public boolean equals(Object o) {
      return o instanceof JCCriteria;
    }

    @Override
    public boolean accepts(Object obj) {
      // The delegate acts as a gate: anything it rejects is rejected here, whatever the allowed
      // set holds.
      if (delegate != null && !delegate.accepts(obj)) {
        return false;
      }
      // Range-limited wrappers are unwrapped so the checks below look at the underlying provider.
      if (obj instanceof Field.RangeLimitedFDP) {
        obj = ((Field.RangeLimitedFDP) obj).getProvider();
      }
      JobClassification classification = null;
      if (obj instanceof ViewFieldDataProvider) {
        long objectId = ((ViewFieldDataProvider) obj).getObjectId();
        sandbox.findById(objectId);
      } else if (obj instanceof JobClassificationProvider) {
        classification = ((JobClassificationProvider) obj).getJobClassification();
      }
      if (classification != null && allowed.contains(classification)) {
        return true;
      }
      // Resources are matched against the same allowed set that holds job classifications.
      if (obj instanceof ResourceProvider) {
        Resource resource = ((ResourceProvider) obj).getResource(sandbox);
        if (resource != null) {
          return allowed.contains(resource);
        }
      }
      return false;
    }

    @Override
    public Object clone() {
      return new JCCriteria(this);
    }
  }

  public class NestedGroupIteratorProvider implements ExtIteratorProvider {
    public Stack stack = new Stack();
    public BasicBlock block;

    public NestedGroupIteratorProvider(BasicBlock block) {
      // The context at the time of construction is saved so every later getIterator starts from
      // that same state.
      pushTo(stack);
      this.block = block;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      FieldDataProvider fdp = (group instanceof Field.RangeLimitedFDP ? ((Field.RangeLimitedFDP) group)
          .getProvider()
          : (FieldDataProvider) group);
      // The saved context is restored before each group is entered, so state left by an earlier
      // group does not carry over.
      restoreFromStack(stack);

      int fdpId = fdp.getFieldDataProviderId();
      if (fdp instanceof ViewFieldDataProvider) {
        // A view provider is placed under its contextId rather than its provider id.
        fdpId = ((ViewFieldDataProvider) fdp).contextId;
      }

      FieldDataProvider oldProvider = getCurrent(fdpId);
      // The group's provider is put in context only while the iterator is built; finally puts back
      // the previous provider even if building throws.
      putContext(fdpId, fdp);
      try {
        return iteratorFor(block.getDataProviderId(), block);
      } finally {
        putContext(fdpId, oldProvider);
      }
    }
  }

  class NestedSummaryGroupIteratorProvider implements ExtIteratorProvider {
    public FieldIteratorFilterProvider filterProvider;
    public int fdpId;

    public NestedSummaryGroupIteratorProvider(int fdpId,
        FieldIteratorFilterProvider filterProvider) {
      this.fdpId = fdpId;
      this.filterProvider = filterProvider;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      FieldDataProvider fdp = (group instanceof Field.RangeLimitedFDP ? ((Field.RangeLimitedFDP) group)
          .getProvider()
          : (FieldDataProvider) group);
      FieldDataProvider oldProvider = getCurrent(fdp.getFieldDataProviderId());
      putContext(fdp.getFieldDataProviderId(), fdp);
      try {
        return buildIterator(fdp, fdpId, filterProvider);
      } finally {
        putContext(fdp.getFieldDataProviderId(), oldProvider);
      }
    }
  }

  static class FilterFormulaCriteria implements Criteria {
    public Sandbox sandbox;
    public HashSet allowedProviders;
    public FieldIteratorFilterProvider filter;
    public Criteria innerCriteria;

    public FilterFormulaCriteria(Sandbox sandbox, HashSet allowedProviders,
        Criteria inner) {
      this(sandbox, null, allowedProviders, inner);
    }

    public FilterFormulaCriteria(Sandbox sandbox, FieldIteratorFilterProvider filter, HashSet allowedProviders,
        Criteria inner) {
      this.sandbox = sandbox;
      this.allowedProviders = allowedProviders;
      this.innerCriteria = inner;
      this.filter = filter;
    }

    public FilterFormulaCriteria(FilterFormulaCriteria clone) {
      this(clone.sandbox, clone.filter, clone.allowedProviders, clone.innerCriteria);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof FilterFormulaCriteria)) {
        return false;
      }

      FilterFormulaCriteria other = (FilterFormulaCriteria)obj;
      if (filter == null) {
        if (other.filter != null) {
          return false;
        }
      } else if (other.filter == null) {
        return false;
      } else {
        if (filter.getFilterField() == null) {
          if (other.filter.getFilterField() != null) {
            return false;
          }
        } else if (other.filter.getFilterField() == null || !filter.getFilterField().equals(other.filter.getFilterField())) {
          return false;
        }

        if (filter.getExpressionField() == null) {
          if (other.filter.getExpressionField() != null) {
            return false;
          }
        } else if (other.filter.getExpressionField() == null || !filter.getExpressionField().equals(other.filter.getExpressionField())) {
          return false;
        }
      }

      if (allowedProviders == null) {
        if (other.allowedProviders != null) {
          return false;
        }
      } else if (other.allowedProviders == null || !allowedProviders.equals(other.allowedProviders)) {
        return false;
      }

      if (innerCriteria == null) {
        if (other.innerCriteria != null) {
          return false;
        }
      } else if (other.innerCriteria == null || !innerCriteria.equals(other.innerCriteria)) {
        return false;
      }

      return true;
    }

    @Override
    public boolean accepts(Object o) {
      FieldDataProvider fdp;

      if (o instanceof Field.RangeLimitedFDP) {
        fdp = ((Field.RangeLimitedFDP) o).getProvider();
      } else if (o instanceof FieldDataProvider) {
        fdp = (FieldDataProvider) o;
      } else {
        return false;
      }

      // The checks run cheapest first: set membership, then inner criteria, then the filter
      // formulas.
      if (allowedProviders != null && !containsProvider(allowedProviders, fdp)) {
        return false;
      }

      if (innerCriteria != null && !innerCriteria.accepts(o)) {
        return false;
      }

      if (filter != null) {
        if (!filter.acceptsProvider(sandbox, fdp)) {
          return false;
        }

        // When an active block filter is in use, the field formulas are not checked here.
        if (filter instanceof BasicBlock && ((BasicBlock) filter).usesBlockFilter() && ((BasicBlock) filter).isBlockFilterActive()) {
          return true;
        }

        Field field = filter.getFilterField();

        if (field != null) {
          // A formula written for another provider type does not apply to this provider, so the
          // provider is accepted.
          if (fdp.getFieldDataProviderId() != field.getProviderId()) {
            return true;
          }

          if (!matchesField(field, fdp)) {
            return false;
          }
        }

        field = filter.getExpressionField();

        if (field != null) {
          if (fdp.getFieldDataProviderId() != field.getProviderId()) {
            return true;
          }

          if (!matchesField(field, fdp)) {
            return false;
          }
        }
      }

      return true;
    }

    @Override
    public Object clone() {
      return new FilterFormulaCriteria(this);
    }

    public boolean matchesField(Field f, FieldDataProvider fdp) {
      try {
        ExtIterator subIter = null;

        // For provider id 2 the summary iterator is passed so that aggregate formulas can be
        // evaluated.
        if (f.getProviderId() == 2) {
          if (fdp != null) {
            if (fdp.getFieldDataProviderId() == 2) {
              subIter = fdp.getSummaryIterator();
            }
          }
        }

        // Only a boolean true result accepts the provider; any other result type, a false value,
        // or a FieldGetDataException rejects it.
        FieldData fd = f.getDataForced(sandbox, fdp, filter.getSlot(), subIter, null);

        if (fd instanceof FieldBooleanData) {
          if (((FieldBooleanData) fd).getValue()) {
            return true;
          }
        }
      } catch (FieldGetDataException fexc) {
      }

      return false;
    }

    public boolean containsProvider(HashSet hashSet, FieldDataProvider prov) {
      if (!hashSet.contains(prov)) {
        return false;
      }
      return true;
    }
  }

  public static class HashIteratorProvider implements ExtIteratorProvider {
    public Project project;

    public HashIteratorProvider(Project project) {
      this.project = project;
    }

    @Override
    public ExtIterator getIterator(Object group) {
      // The group must be a ProjectHash.HashProvider, otherwise the cast throws
      // ClassCastException.
      return ProjectHash.assignmentsOf(project, (ProjectHash.HashProvider) group);
    }
  }
}
