/*
 * Builds iterators over the objects of a numbered data provider kind, either around a starting
 * object or across the sandbox's projects. iterate resolves each kind by recursing to a coarser
 * kind (tasks from projects, dependencies and assignments from tasks, request commitments from
 * requests) and stacking NestedIterators. It then wraps the result in a filter whenever the
 * FilterProvider supplies one for that kind. gatherList separately lists the sandbox providers
 * that a kind draws on, and FilterCriteria keeps only objects whose FilterField evaluates to a
 * true boolean.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtListIterator;
import com.selsaza.psnext.util.NestedIterator;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.resourcemgr.ResourceCommitment;

import java.util.ArrayList;

public class GatherIteratorProvider
{
	/**
	 * includeInactive and objectId are passed to the sandbox's project iterator whenever projects
	 * are listed.
	 */
	public boolean includeInactive;
	/**
	 * When set, a starting object of the requested kind is expanded into its summary iterator if
	 * it has one.
	 */
	public boolean useSummary;
	public Sandbox sandbox;
	/**
	 * May be null, in which case no level is filtered.
	 */
	public FilterProvider filterProvider;
	public long objectId;
	
	public GatherIteratorProvider(Sandbox sandbox, FilterProvider filterProvider, boolean includeInactive, boolean useSummary, long objectId)
	{
		this.sandbox = sandbox;
		this.filterProvider = filterProvider;
		this.includeInactive = includeInactive;
		this.useSummary = useSummary;
		this.objectId = objectId;
	}
	
	public interface FilterProvider
	{
		public FilterField getFilterField(int dataProviderId);
	}
	
	/**
	 * Adds the provider for the id, then recurses into its parent kind, so the list runs from the
	 * requested kind up toward projects; for id 21 it holds the requested commitment, resource
	 * request, task and project providers, in that order.
	 */
	private static void addProviders(Sandbox sandbox, ArrayList list, int dataProviderId)
	{
		// All supported data providers must be added here
		switch (dataProviderId) {
			case 1:		// projects
				list.add(sandbox.getProjectProvider());
				break;
			case 2:		// tasks
				list.add(sandbox.getTaskProvider());
				addProviders(sandbox, list, 1);
				break;
			case 3:		// dependencies
				list.add(sandbox.getDependencyFields());
				addProviders(sandbox, list, 2);
				break;
			case 4:		// successors
				list.add(sandbox.getSuccessorProvider());
				addProviders(sandbox, list, 2);
				break;
			case 5:		// prime assignments
				list.add(sandbox.getPrimeAssignmentProvider());
				addProviders(sandbox, list, 2);
				break;
			case 6:		// resources
				list.add(sandbox.getResourceProvider());
				break;
			// Resources (6) and commitments (11) add only their own provider; ids outside this
			// switch, such as 14, add nothing.
			case 11:		// commitments
				list.add(sandbox.getCommitmentFields());
				break;
			case 12:		// assignments (all)
				list.add(sandbox.getAssignmentProvider());
				addProviders(sandbox, list, 2);
				break;
			case 20:		// resource requests
				list.add(sandbox.getResourceRequestProvider());
				addProviders(sandbox, list, 2);
				break;
			case 21:		// requested commitments
				list.add(sandbox.getRequestedCommitmentProvider());
				addProviders(sandbox, list, 20);
				break;
		}
	}
	
	/** The commitments on the assignment's task that belong to this assignment (its resource). */
	private static ExtIterator assignmentCommitments(Sandbox sandbox, LaborAssignment assignment)
	{
		ArrayList result = new ArrayList();
		// Every commitment on the task is scanned, and one is kept only when its labor assignment
		// is this same instance, so commitments of other assignments on the task are left out.
		ExtIterator it = sandbox.getResourceCommitmentHash().getTaskCommitments(assignment.getTask());
		while (it.hasNext())
		{
			ResourceCommitment rc = (ResourceCommitment) it.next();
			if (rc.findLaborAssignment() == assignment)
				result.add(rc);
		}
		// Matches are gathered into a list first and returned as a list-backed iterator.
		return new CollectionExtIterator(result);
	}

	public static ArrayList gatherList(Sandbox sandbox, int dataProviderId)
	{
		ArrayList list = new ArrayList();
		addProviders(sandbox, list, dataProviderId);
		return list;
	}
	
	private ExtIterator iterate(final FieldDataProvider nextItem, int dataProviderId, final ExtIterator projectIterator)
	{
		final Sandbox sandbox = this.sandbox;
		ExtIterator iterator = null;
		
		FilterField field = null;
		// The filter is looked up per kind, so each level of the recursion is filtered on its own.
		if (filterProvider != null)
			field = filterProvider.getFilterField(dataProviderId);
		
		// If the next item in the gather of dataProviderId, expand if possible
		if (nextItem != null && nextItem.getFieldDataProviderId() == dataProviderId)
		{
			// A summary iterator is tried first when enabled; without one, or when summaries are
			// off, the object yields only itself.
			if (useSummary)
				iterator = nextItem.getSummaryIterator();
			if (iterator == null)	// no summary exists, just go with a single copy
				iterator = new OneObjectExtIterator(nextItem);
		}
		else	// dataProviderId the next gatherable object from the next item
		{
			switch (dataProviderId)
			{
				// A task or assignment start yields only its project and returns early, which
				// skips the filter at the end; any other start lists the projects for objectId.
				case 1:		// projects
					// If the next item is a child, go up to its parent
					if (nextItem instanceof Task)
						return new OneObjectExtIterator(((Task)nextItem).getProject());
					else if (nextItem instanceof LaborAssignment)
						return new OneObjectExtIterator(((LaborAssignment)nextItem).getProject());
					iterator = sandbox.getProjectIterator(objectId, includeInactive);
					break;
				// Returns directly and hands the task filter to TaskIterator itself; the projects
				// it walks come from the recursive call, which applies the project-level filter.
				case 2:		// tasks of all projects
					// If the next item is a child, go up to its parent
					if (nextItem instanceof LaborAssignment)
						return new OneObjectExtIterator(((LaborAssignment)nextItem).getTask());
					// Otherwise iterate the tasks of the projects
					return new TaskIterator(iterate(nextItem, 1, projectIterator),
							(field != null ? new FilterCriteria(sandbox, field) : null) );
				// Dependencies here, and successors in case 4, nest each task's own list inside
				// the task iterator.
				case 3:		// dependencies
					iterator = new NestedIterator(iterate(nextItem, 2, projectIterator),
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) { return ((Task)owner).getDependencyIterator(); }
						});
					break;
				case 4:		// successors of all projects
					iterator = new NestedIterator(iterate(nextItem, 2, projectIterator),
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) { return ((Task)owner).getSuccessorIterator(); }
						});
					break;
				case 5:		// prime assignments of all projects
					// Prime assignments are drawn from the task iterator by
					// LaborAssignmentIterator.
					iterator = new LaborAssignmentIterator(iterate(nextItem, 2, projectIterator));
					break;
				case 6:		// resources
					// When the resource filter is a global equality filter, the sandbox's range
					// resource is returned alone, again skipping the final filter.
					if (field instanceof FilterField && ((FilterField)field).isGlobalEqualityFilter(sandbox))
						return new OneObjectExtIterator(sandbox.getRangeResource());
					iterator = sandbox.getResourcePool().getIterator();
					break;
				case 11:		// commitments of all providers
					if (field instanceof FilterField && ((FilterField)field).isGlobalEqualityFilter(sandbox))
						return new OneObjectExtIterator(sandbox.getRangeCommitment());
					// Otherwise each pooled resource is walked and its commitments are read from
					// the commitment hash.
					iterator = new NestedIterator(sandbox.getResourcePool().getIterator(),
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) { return sandbox.getResourceCommitmentHash().getResourceCommitments((LaborResource)owner); }
						});
					break;
				case 12: // assignments of all projects, regardless of type
					iterator = new NonLaborAssignmentIterator(iterate(nextItem, 2, projectIterator));
					break;
				// A resource start (id 6) gives that resource's commitments directly; any other
				// start goes through prime assignments and keeps each one's own commitments. Case
				// 18 follows the same logic.
				case 14: // commitments from resource
					// If the next provider is parent, go back to the child
					if (nextItem != null && nextItem.getFieldDataProviderId() == 6)
						iterator = sandbox.getResourceCommitmentHash().getResourceCommitments((LaborResource)nextItem);
					else
						iterator = new NestedIterator(iterate(nextItem, 5, projectIterator),
							new NestedIterator.IteratorProvider()
							{
								public boolean isOuterKeyed() { return false; }
								public ExtIterator getInnerIterator(Object owner) { return assignmentCommitments(sandbox, (LaborAssignment)owner); }
							});
					break;
				case 16:	// commitments from the affected task in termination
					iterator = new NestedIterator(iterate(nextItem, 2, projectIterator),
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) { return sandbox.getResourceCommitmentHash().getTaskCommitments((Task)owner); }
						});
					break;
				case 18:	// commitments from the affected resource in termination
					// If the next provider is parent, go back to the child
					if (nextItem != null && nextItem.getFieldDataProviderId() == 6)
						iterator = sandbox.getResourceCommitmentHash().getResourceCommitments((LaborResource)nextItem);
					else
					iterator = new NestedIterator(iterate(nextItem, 5, projectIterator),
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) { return assignmentCommitments(sandbox, (LaborAssignment)owner); }
						});
					break;
				case 20:	// requests from all tasks of the given project
					ExtIterator taskIterator; 
					// With no start, every project is listed; a project start uses only that
					// project. Each project's task list is then filtered with the task-level
					// filter (id 2), looked up when the inner iterator is requested.
					if (nextItem == null || nextItem instanceof Project)
					{
						// all projects, or just the given one
						if (nextItem == null)
							taskIterator = iterate(nextItem, 1, projectIterator);
						else
							taskIterator = new OneObjectExtIterator(nextItem);
						iterator = new NestedIterator(taskIterator,
							new NestedIterator.IteratorProvider()
							{
								public boolean isOuterKeyed() { return false; }
								public ExtIterator getInnerIterator(Object owner) {
									ExtListIterator iter = ((Project)owner).getTaskListIterator();
									FilterField filter = (filterProvider != null ? filterProvider.getFilterField(2) : null);
									if (filter != null)
										return new CriteriaExtIterator(iter, new FilterCriteria(sandbox, filter));
									return iter;
								}
								}, true);
					} // otherwise use the task itself
					else if (nextItem instanceof Task)
						iterator = new OneObjectExtIterator(nextItem);
					// always filter out requests from non-persistent tasks
					iterator = new NestedIterator(iterator,
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) {
								// Tasks that are not persistent yield null instead of an iterator,
								// so their requests are never loaded.
								if (owner instanceof Task && !((Task)owner).isPersistent()) return null;
								// Requests come from the request manager, which may load them; a
								// null list also yields null.
								ArrayList list = sandbox.getRequestManager().getOrLoadRequests(sandbox, (FieldDataProvider)owner);
								return (list != null ? new CollectionExtIterator(list) : null);
							}
							});
					break;
				// Commitments are read from each request that case 20 finds for the same start.
				case 21:	// commitments of requests of all tasks
					// traverse all requests, then the commitment iterator
					iterator = new NestedIterator(iterate(nextItem, 20, projectIterator),
						new NestedIterator.IteratorProvider()
						{
							public boolean isOuterKeyed() { return false; }
							public ExtIterator getInnerIterator(Object owner) {
								return ((ResourceRequest)owner).getCommitmentIterator(); }
							});
					break;
			}
		}
		
		// Every result that reaches this point is filtered with this level's field; ids the switch
		// does not handle arrive here with a null iterator.
		if (field != null)
			return new CriteriaExtIterator(iterator, new FilterCriteria(sandbox, field));
		return iterator;
	}
	
	public ExtIterator getIterator(FieldDataProvider startingObject, int dataProviderId)
	{
		// Public entry point; the project iterator argument starts as null and is only passed
		// along through the recursion.
		return iterate(startingObject, dataProviderId, null);
	}
	
	static class FilterCriteria implements Criteria
	{
		public Field field;
		public Sandbox sandbox;
		
		public FilterCriteria(Sandbox sandbox, Field field)
		{
			this.sandbox = sandbox;
			this.field = field;
		}
		
		public boolean accepts(Object object)
		{
			// Only field data providers can pass; any other object is rejected.
			if (object instanceof FieldDataProvider) {
				FieldDataProvider provider = (FieldDataProvider)object;
				FieldData data;
				try {
					// The field is evaluated for this provider, with the provider's summary
					// iterator passed along.
					data = field.getData(sandbox, provider, null, provider.getSummaryIterator(), null);
					// Any non-boolean result, null included, counts as a rejection.
					if (!(data instanceof FieldBooleanData)) return false;
					
					return ((FieldBooleanData)data).getValue();
				} catch (FieldGetDataException e) {
					// An evaluation error rejects the object instead of stopping the iteration.
					return false;
				}
			}
			return false;
		}
		public Object clone()
		{
			// The copy shares the same sandbox and field instances.
			return new FilterCriteria(sandbox, field);
		}
	}
}
