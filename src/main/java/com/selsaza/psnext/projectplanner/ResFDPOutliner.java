package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.IteratorIndexer;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.Outliner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The interpreter and manager for the outline of resource FieldDataProviders
 *
 * For the purpose of this code, a resource's "assignments" include the
 * assignments of its cost accounts as well.
**/
public class ResFDPOutliner implements Outliner
{
	private Sandbox sandbox;				// The host sandbox

	//
	// Outliner data.
	//

	public HashSet collapsedNodes;			// The list of currently collapsed objects
	private boolean recursive;
	private long filterFlags;

	public ResFDPOutliner(Sandbox sb, boolean r, long filter)
	{
		this.sandbox = sb;
		this.filterFlags = filter;
		collapsedNodes = new HashSet();
		setRecursive(r);
	}

	/**
	 * Set whether or not the assignments display will be recursive
	**/
	public void setRecursive(boolean r)
	{
		recursive = r;
	}

	/**
	 * Fetch an iterator for the assignments and cost accounts associated
	 * with the first resource in resourceIter up to and including the
	 * data provider fdp.
	**/
	public ExtIterator assignmentsFor(ExtIterator resourceIter, FieldDataProvider fdp, HashMap overrides, boolean justCollapsed)
	{
		// An override map associates (Resource,FieldDataProvider) pairs with
		// Assignments.  The basic algorithm will be to populate with the
		// appropriate filter set, then apply the override map on top.

		ExtIterator result = null;

		// peek reads the block's ResFDP without advancing the iterator. When there is none, parent
		// is null and is treated as not expandable.
		ResFDP parent = (resourceIter.hasNext()) ? (ResFDP) resourceIter.peek() : null;
		// Assignments are shown when the caller asks for collapsed content, or when the parent is
		// expandable and not collapsed.
		boolean showAnywayWhenCollapsed = justCollapsed || (parent != null && isExpandable(parent) && hasChildrenOf(parent));

		//
		// If the given fdp is a resource, assignments are the basic match.
		// Otherwise, the resource for this block might have assignments
		// under the task/project.
		//

		if (fdp instanceof LaborResource)
		{
			if (showAnywayWhenCollapsed)
			{
				LaborResource r = (LaborResource) fdp;

				if (recursive)
                {
					// Filter values 4, 2 and 32768 take the nonEmptyAssignments path; any other
					// filter is looked up through the labor index.
					if (filterFlags == 4L || filterFlags == 2L || filterFlags == 32768L)
                    {
						result = ProjectHash.nonEmptyAssignments(sandbox, r);
                    }
					else
                    {
						result = ProjectHash.assignmentsBy(sandbox, new OneObjectExtIterator(r), sandbox.laborIndex);
                    }
                }
				else
                {
					result = ProjectHash.assignmentsOf(sandbox.filterFor(filterFlags), r);
                }

				// Overridden assignments for this resource are merged into a set, so duplicates
				// collapse but order is lost. The base result is copied only once, when the first
				// matching override appears.
				if (overrides != null)
				{
					HashSet overriddenSet = null;
					for (Iterator ii = overrides.entrySet().iterator(); ii.hasNext(); )
					{
						Map.Entry entry = (Map.Entry) ii.next();
						ResFDP key = (ResFDP) entry.getKey();
						if (key.resource == r)
						{
							if (overriddenSet == null)
							{
								overriddenSet = new HashSet();
								// The result iterator is reset before copying, in case it has
								// already been read.
								for (result.reset(); result.hasNext(); )
                                {
									overriddenSet.add((Assignment) result.next());
                                }
							}

							overriddenSet.add(entry.getValue());
						}
					}
					if (overriddenSet != null)
                    {
						result = new CollectionExtIterator(overriddenSet);
                    }
				}
			}
		}
		else
		if (fdp instanceof Cost)
		{
			if (showAnywayWhenCollapsed)
			{
				Cost cost = (Cost) fdp;

				if (recursive)
                {
					if (filterFlags == 4L || filterFlags == 2L || filterFlags == 32768L)
                    {
						result = ProjectHash.nonEmptyAssignments(sandbox, cost);
                    }
					else
                    {
						result = ProjectHash.assignmentsBy(sandbox, new OneObjectExtIterator(cost), sandbox.costIndex);
                    }
                }
				else
				{
					result = ProjectHash.assignmentsOf(sandbox.filterFor(filterFlags), cost);
				}
            }
		}
		else
		if (fdp instanceof Project)
		{
			if (showAnywayWhenCollapsed)
			{
				Project proj = (Project) fdp;
				if (parent != null)
				{
					result = ProjectHash.assignmentsOf(proj, parent.resource);

					if (overrides != null)
					{
						HashSet overriddenSet = null;
						for (Iterator ii = overrides.entrySet().iterator(); ii.hasNext(); )
						{
							Map.Entry entry = (Map.Entry) ii.next();
							ResFDP itemOwner = (ResFDP) entry.getKey();
							// Only overrides for this resource on tasks of this project are
							// merged.
							if (itemOwner.resource == parent.resource && itemOwner.provider instanceof Task && ((Task) itemOwner.provider).getProject() == proj)
							{
								if (overriddenSet == null)
								{
									overriddenSet = new HashSet();
									for (result.reset(); result.hasNext(); )
                                    {
										overriddenSet.add((Assignment) result.next());
                                    }
								}

								Object tmp = entry.getValue();
								overriddenSet.add(tmp);
							}
						}
						if (overriddenSet != null)
                        {
							result = new CollectionExtIterator(overriddenSet);
                        }
					}
				}
			}
		}
		else
		if (fdp instanceof Task)
		{
			if (parent != null)
			{
				Task task = (Task) fdp;
				ExtIterator taskIter;

				// For a summary task that is being shown, the subtasks returned by
				// getSubtasks(true) are searched; otherwise only the task itself is.
				if (showAnywayWhenCollapsed && task.isSummary())
                {
					taskIter = task.getSubtasks(true);
                }
				else
                {
					taskIter = new OneObjectExtIterator(task);
                }

				LinkedNodeList list = new LinkedNodeList();
				for (taskIter.reset(); taskIter.hasNext(); )
				{
					Task t = (Task) taskIter.next();
					Assignment assignment = t.findAssignment(parent.resource, null);
					if (assignment != null)
					{
						list.add(assignment);
					}
					else
					// This final check accommodates overrides
					if (overrides != null)
					{
						// An override applies only where the task has no real assignment for the
						// resource. The lookup relies on ResFDP equality by identity.
						assignment = (Assignment) overrides.get(new ResFDP(parent.resource, t));
						if (assignment != null)
                        {
							list.add(assignment);
                        }
					}
				}
				result = list.extIterator();
			}
		}

		return result;
	}

	public ExtIterator assignmentsAt(IteratorIndexer resourceIdx, FieldDataProvider fdp, int tgtIdx, HashMap overrides, boolean justCollapsed)
	{
		// The resource iterator is moved to the target index before its current element is peeked.
		return assignmentsFor(resourceIdx.advanceTo(tgtIdx), fdp, overrides, justCollapsed);
	}

	//
	// The Outliner interface implementation.
	//


	@Override
	public Object getParentOf(Object child)
	{
		ResFDP block = (ResFDP) child;

		//
		// This only represents one level of indirection, for now.
		//

		if (block.provider instanceof Task)
		{
			OutlineNode parent = ((Task) block.provider).getParent2();
			if (parent == null)
            {
				// Tasks without a parent task report their project as the parent; projects report
				// the resource.
				parent = ((Task) block.provider).getProject();
            }

			return parent;
        }
		else
		if (block.provider instanceof Project)
        {
			return block.resource;
        }
		else
        {
			return null;
        }
    }


	/**
	 * Return the hierarchy level of a child; i.e., the number of nested parents
     * above the item.
	**/
	@Override
	public int getLevelOf(Object child)
	{
		if (child instanceof ResFDP)
        {
			return ((ResFDP) child).outlineLevel;
        }
		else
        {
			return 0;
        }
	}


	/**
	 * Return true if the node may contain children, and false if it can
	 * not.
	**/
	@Override
	public boolean isExpandable(Object child)
	{
		return ((ResFDP) child).expandable;
	}


	/**
	 * Return true if the node is not collapsed.
	**/
	@Override
	public boolean hasChildrenOf(Object parent)
	{
		// Any node that has not been collapsed counts as having visible children, even one with no
		// children at all.
		return !collapsedNodes.contains(parent);
	}

	/**
	 * Indicate whether or not the children of a given node should be displayed
	**/
	@Override
	public void setExpanded(Object parent, boolean isExpanded)
	{
		if (isExpanded)
		{
			collapsedNodes.remove(parent);
		}
		else
		{
			collapsedNodes.add(parent);
		}
    }

	/**
	 * Fetch an iterator for the children of a node.  Not supported here.
	**/
	@Override
	public ExtIterator childrenOf(Object parent)
	{
		return null;
	}

}
