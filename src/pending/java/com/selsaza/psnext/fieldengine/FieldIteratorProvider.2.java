package com.selsaza.psnext.fieldengine;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.reports.BasicBlock;
import com.selsaza.psnext.reports.GroupBySortIterator;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.resourcemgr.Skill;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Slot;
import java.util.HashSet;
import java.util.ResourceBundle;

/**
 * Supplies the iteration context for field evaluation: it builds block iterators, resolves which
 * iterator a field aggregates over, and narrows resources or costs by the providers set for the
 * current context.
 */
public class FieldIteratorProvider implements FDPContextProvider {

	private static final ResourceBundle bundle = ExtResourceBundle.forBaseName("fieldengine.FieldIteratorProvider");
	public static final String[] levelNames = { bundle.getString("None"), bundle.getString("Parents_Only"),
			bundle.getString("Children_Only"), bundle.getString("Specific_Levels") };

	private Sandbox sandbox;
	private long contextId;
	private Slot slot;

	public Object contextValue = null;
	public HashSet<SPKey> projectKeys = new HashSet<SPKey>();
	public HashSet<SPKey> taskKeys = new HashSet<SPKey>();
	public boolean filtered = false;
	public boolean active = false;
	public ContextGrabberWithPrev grabberWithPrev;

	private WorkSchedule schedule;

	class NoOrgParentInHashCriteria implements Criteria {

		public java.util.HashSet excludedOrgs;

		public NoOrgParentInHashCriteria(java.util.HashSet items) {
			excludedOrgs = items;
		}

		/**
		 * An item that is both an Organization and an OrganizationProvider is kept unless it is
		 * also a ResourceProvider whose resource's organization is excluded. Any other item is
		 * cast to OrganizationProvider, so an item that is not one throws ClassCastException.
		 */
		public boolean accepts(Object item) {
			if (item instanceof Organization && item instanceof OrganizationProvider) {
				if (item instanceof ResourceProvider)
					return !excludedOrgs.contains(((ResourceProvider) item).getResource(sandbox).getOrganization());
				return true;
			}
			return !excludedOrgs.contains(((OrganizationProvider) item).getOrganization());
		}

		/**
		 * The criteria holds no per-iteration state, so the same instance is shared instead of
		 * copied.
		 */
		public Object clone() {
			return this;
		}
	}

	class NoJCParentInHashCriteria implements Criteria {

		public java.util.HashSet excludedParents;

		public NoJCParentInHashCriteria(java.util.HashSet set) {
			excludedParents = set;
		}

		public boolean accepts(Object item) {
			// Items that are not resource providers always pass. Only a resource whose job
			// classification is in the set is rejected.
			return !(item instanceof ResourceProvider) || !excludedParents
					.contains(((ResourceProvider) item).getResource(sandbox).getJobClassification());
		}

		public Object clone() {
			return this;
		}
	}

	class NoSkillParentInHashCriteria implements Criteria {

		public java.util.HashSet excludedSkills;

		public NoSkillParentInHashCriteria(java.util.HashSet set) {
			excludedSkills = set;
		}

		/**
		 * A labor resource is rejected as soon as any one of its skills is in the excluded set.
		 * Every other item is accepted.
		 */
		public boolean accepts(Object item) {
			if (item instanceof ResourceProvider) {
				Resource r = ((ResourceProvider) item).getResource(sandbox);
				if (r instanceof LaborResource) {
					ExtIterator iter = ((LaborResource) r).getSkillList().extIterator();
					for (iter.rewind(); iter.hasNext();) {
						Skill skill = (Skill) iter.next();
						if (excludedSkills.contains(skill))
							return false;
					}
				}
			}
			return true;
		}

		public Object clone() {
			return this;
		}
	}

	public boolean processBlock(BasicBlock block, FieldIteratorProvider.DataLoopProcessor processor) {
		// every data will have the same ranges in a block so if it is a dateblock
		// we get the range once.
		Slot blockRange = null;
		Slot itemRange = null;
		if (block.isDateBlock()) {
			blockRange = this.getSlot();
			block.initRange(this.getSandbox(), blockRange, true);
		}
		itemRange = blockRange;
		ExtIterator it = this.blockIterator(block);
		if (!block.isGrouped()) {
			it.rewind();
			while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
				Object obj = it.next();
				FieldDataProvider fdp;
				if (obj instanceof Field.RangeLimitedFDP) {
					Field.RangeLimitedFDP rlfdp = (Field.RangeLimitedFDP) obj;
					fdp = rlfdp.getProvider();

					// A range-limited item narrows the block range to its own window. The narrowed
					// range stays in itemRange for the items that follow, even plain ones.
					itemRange = rlfdp.intersect(blockRange);
				} else
					fdp = (FieldDataProvider) obj;
				// The context is set before the processor runs, so fields evaluated in the
				// callback resolve against this item.
				this.putContext(block.getContextId(), fdp);
				processor.onBlockItem(this, fdp, itemRange, block);
				// Stops right after the current item when the thread is interrupted, and done() is
				// then never called.
				if (Thread.currentThread().isInterrupted())
					return false;
			}
		} else {
			// A grouped block always goes through groupBySort in blockIterator, so the cast holds.
			// This loop does not check for interruption per item.
			GroupBySortIterator iter = (GroupBySortIterator) it;
			while (iter.hasNext()) {
				// The group iterator is taken before next() advances past the current group item.
				ExtListIterator group = iter.groupIterator();
				FieldDataProvider fdp;
				Object obj = iter.next();
				if (obj instanceof Field.RangeLimitedFDP) {
					Field.RangeLimitedFDP rlfdp = (Field.RangeLimitedFDP) obj;
					fdp = rlfdp.getProvider();

					itemRange = rlfdp.intersect(blockRange);
				} else {
					fdp = (FieldDataProvider) obj;
				}
				processor.onGroupItem(this, fdp, itemRange, block, group);
			}
		}
		if (Thread.currentThread().isInterrupted())
			return false;
		processor.done();
		return true;
	}

	public interface DataLoopProcessor {
		void onGroupItem(FieldIteratorProvider ifc, FieldDataProvider provider, Slot range, BasicBlock block,
				ExtIterator groupIterator);

		void onBlockItem(FieldIteratorProvider ifc, FieldDataProvider provider, Slot range, BasicBlock block);

		void done();
	}

	public interface GroupByIteratorProvider {
		public ExtIterator iterateGroup(int id);
	}

	public ExtIterator groupByIterator(int id) {
		if (contextValue instanceof GroupByIteratorProvider) {
			return ((GroupByIteratorProvider) contextValue).iterateGroup(id);
		}
		return null;
	}

	public static class SimpleFilterFieldCriteria implements Criteria {

		public Sandbox sandbox;
		public Field field;

		public SimpleFilterFieldCriteria(Sandbox s, Field f) {
			field = f;
			sandbox = s;
		}

		/**
		 * Every instance compares equal to any other SimpleFilterFieldCriteria, whatever its field
		 * or sandbox.
		 */
		public boolean equals(Object o) {
			return o instanceof SimpleFilterFieldCriteria;
		}

		/**
		 * Accepts only a provider whose filter field returns a true boolean. A read error or a
		 * non-boolean value rejects it.
		 */
		public boolean accepts(Object target) {
			if (target instanceof FieldDataProvider) {
				FieldDataProvider fdp = (FieldDataProvider) target;

				try {
					FieldData data = field.getDataChecked(sandbox, fdp, null);
					if (data instanceof FieldBooleanData && ((FieldBooleanData) data).getValue())
						return true;
				} catch (FieldGetDataException e) {
				}
			}
			return false;
		}

		public Object clone() {
			return new SimpleFilterFieldCriteria(sandbox, field);
		}
	}

	public ExtIterator blockIterator(BasicBlock block) {
		ExtIterator result = null;
		if (block != null) {
			result = iteratorOf(block.getSource(), block);
			if (result != null) {
				result = applyBlockFilters(result, block);
				// Sorting or grouping wraps the filtered iterator, so filters apply before
				// ordering.
				if (block.getGroupBy() != null || block.getSortBy() != null)
					result = GroupBySortIterator.groupBySort(this, result, block);
				result.rewind();
			}
		}
		return result;
	}

	public FieldData getFieldData(FieldDataProvider fdp, Field f, Slot range, FieldDataOperator operator, BasicBlock block,
			ExtIterator blockIterator) {
		return getFilteredFieldData(fdp, f, range, operator, block, blockIterator, (ExpressionField) null);
	}

	public FieldData getFilteredFieldData(FieldDataProvider fdp, Field f, Slot range, FieldDataOperator operator, BasicBlock block,
			ExtIterator blockIterator, Field filterField) {
		FieldData result = null;
		if (f != null) {
			ExtIterator iterator = resolveIterator(f.getProviderId(), f, fdp, block, blockIterator);
			// When no iterator resolves for a provider id of 0, the data is read from the sandbox
			// value provider instead of the passed provider.
			if (iterator == null && f.getProviderId() == 0)
				fdp = this.sandbox.getValueProvider();

			if (filterField != null) {
				SimpleFilterFieldCriteria filter = new SimpleFilterFieldCriteria(getSandbox(), filterField);
				if (iterator != null) {
					iterator = new CriteriaExtIterator(iterator, filter);
				} else if (fdp != null && filterField.getProviderId() == fdp.getFieldDataProviderId()) {
					if (!filter.accepts(fdp))
						return null;
				}
			}
			// A range with no matching data gives null before the more costly forced read.
			if (range != null && !f.hasAnyMatch(getSandbox(), fdp, range, iterator, operator))
				return null;
			try {
				result = f.getDataForced(getSandbox(), fdp, range, iterator, operator);
			} catch (FieldGetDataException e) {
			}
		}
		return result;
	}

	public ExtIterator resolveIterator(int context, Field f, FieldDataProvider fdp, BasicBlock block,
			ExtIterator blockIterator) {

		if (f instanceof ConstantField)
			return null;
		// passing iterator is passed as the thing we iterate on
		if (block.isGrouped() && blockIterator != null) {
			// The selection field reads only the first element of the current group.
			if (block.getSelectionField() == f && blockIterator != null) { // data is selection
				blockIterator.rewind();
				return new OneObjectExtIterator(blockIterator.next());
			} else { // data is context
				if (blockIterator != null) {
					// The block iterator is cloned so rewinding it here does not disturb the
					// caller's position.
					ExtIterator context2 = (ExtIterator) blockIterator.clone();
					context2.rewind();
					if (block.getContextId() == context) {
						return context2;
					} else {
						// A context of 0 falls through to the value-provider check below.
						if (context != 0) {
							return new BasicNestedIterator(context2, nestedBlockIterator(context, block));
						}
					}
				}
			}
		}
		if (f != null) {
			if (f.getProviderId() == 0)
				return null; // value provider
		}
		return blockProviderIterator(fdp, context, block);
	}

	// Creates an instance of OneObjectExtIterator, unless the input object is null in
	// which case an empty iterator is returned
	public static ExtIterator singletonIterator(Object item) {
		if (item != null)
			return new OneObjectExtIterator(item);
		return new LinkedNodeList.EmptyListItr();
	}

	private Criteria viewCriteria() {
		// The view criteria is needed as soon as any current context or provider set listed here
		// is present, or any project or task key is recorded.
		boolean isView = hasCurrent(1) || hasCurrent(7) || hasCurrent(11) || hasCurrent(6)

				|| hasCurrent(2) || hasCurrent(5) || hasCurrent(12)

				|| hasCurrent(14) || hasCurrent(22)
				|| hasCurrent(17) || hasCurrent(10) || hasCurrent(9) || hasCurrent(19)

				|| !projectKeys.isEmpty() || !taskKeys.isEmpty()

				|| getProviders(7) != null || getProviders(19) != null
				|| getProviders(9) != null

				|| getProviders(11) != null
				|| getProviders(6) != null
				|| getProviders(10) != null;

		return isView ? new ViewFieldListProvider.ViewCriteria(this) : null;
	}

	/**
	 * Explicit resource providers (6) are used as they are. Otherwise the first non-null set among
	 * 7, 8 and 9 is expanded to its resources, and the first match wins. Null means no resource
	 * restriction applies.
	 */
	public ExtIterator resourceIterator() {
		HashSet providers;
		if ((providers = getProviders(6)) != null) {
			return new CollectionExtIterator(providers);
		} else {
			Criteria criteria = null;
			if ((providers = getProviders(7)) == null) {
				if ((providers = getProviders(8)) == null) {
					if ((providers = getProviders(9)) == null) {
						return null;
					} else {
						criteria = new NoSkillParentInHashCriteria(providers);
					}
				} else {
					criteria = new NoJCParentInHashCriteria(providers);
				}
			} else {
				// The criteria drops entries whose parent is also in the set, so a resource is not
				// reached twice, once through a parent and once through a child.
				criteria = new NoOrgParentInHashCriteria(providers);
			}
			if (criteria != null)
				return new BasicNestedIterator(new CriteriaExtIterator(providers, criteria),
						new DirectResourceIteratorProvider(sandbox));
			else
				return null;
		}
	}
	
	public static class DirectResourceIteratorProvider implements ExtIteratorProvider {
		public Sandbox sandbox;

		public DirectResourceIteratorProvider(Sandbox s) {
			sandbox = s;
		}

		@Override
		public ExtIterator provide(Object context) {
			// Categories expand to all of their resources. A provider yields its resource only
			// when it is a labor resource, and anything else yields an empty iterator.
			if (context instanceof BasicHierarchicalCategory)
				return sandbox.getResources((BasicHierarchicalCategory) context);
			else if (context instanceof ResourceProvider) {
				Resource r = ((ResourceProvider) context).getResource(sandbox);
				if (r instanceof LaborResource)
					return new OneObjectExtIterator(r);
			}
			return new LinkedNodeList.EmptyListItr();
		}
	}
	
	/**
	 * Mirrors resourceIterator for costs. Explicit cost providers (11) come first, then
	 * organizations (7) expanded to their costs, else null.
	 */
	public ExtIterator costIterator() {
		HashSet providers;
		if ((providers = getProviders(11)) != null)
			return new CollectionExtIterator(providers);
		else {
			NoOrgParentInHashCriteria criteria = null;
			if ((providers = getProviders(7)) != null) {
				criteria = new NoOrgParentInHashCriteria(providers);
				if (criteria != null)
					return new BasicNestedIterator(new CriteriaExtIterator(providers, criteria), new DirectCostIteratorProvider(sandbox));
				else
					return null;
			} else
				return null;
		}
	}

}
