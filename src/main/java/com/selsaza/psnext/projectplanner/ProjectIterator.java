/*
 * Walks the projects of a source iterator and yields only those with a labor assignment to one of
 * a set of resources, or a single anchor project when one is set. reset primes current with the
 * first match, hasNext tests it, and next returns it and moves on; with no resources every project
 * matches. Copies share the same source iterators, so advancing one also moves the others'
 * sources.
 */
package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;

public class ProjectIterator extends ExtIteratorAdapter
{
	private ExtIterator projects;
	private ExtIterator resources;
	private LaborResource resource;
	private Project anchor;

	private Project current;

	/**
	 * Constructor for ProjectIterator
	 */
	public ProjectIterator()
	{
		projects = null;
		resources = null;
		resource = null;
		anchor = null;

		current = null;
	}

	/**
	 * Clone constructor
	 */
	public ProjectIterator(ProjectIterator other)
	{
		projects = other.projects;
		resources = other.resources;
		resource = other.resource;
		anchor = other.anchor;

		current = other.current;
	}


	public boolean equals(Object other)
	{
		if (other instanceof ProjectIterator)
		{
			ProjectIterator i = (ProjectIterator)other;
			// Equality ignores the current position and compares the anchor by identity.
			return Util.isEqual(projects, i.projects)
						&&	Util.isEqual(resources, i.resources)
						&&	anchor == i.anchor;
		}
		return false;
	}
	private void advance()
	{
		// Reads the source's current element before stepping it, so the next advance resumes after
		// the match.
		while (projects.hasNext())
		{
			Project next = (Project)projects.current();
			projects.next();

			if (matches(next))
			{
				current = next;
				return;
			}
		}

		current = null;
	}

	@Override
	public void reset()
	{
		current = null;

		if (anchor != null)
		{
			// In anchor mode at most one element is yielded: the anchor if it matches, otherwise
			// nothing.
			if (matches(anchor))
				current = anchor;
		}
		else if (projects != null)
		{
			projects.reset();
			advance();
		}
	}

	public boolean hasNext()
	{
		return current != null;
	}

	@Override
	public Object current()
	{
		return current;
	}

	public Object next()
	{
		Object result = current();
		// Anchor mode ends after one element.
		if (anchor != null)
			current = null;
		else
			advance();

		return result;
	}

	/**
	 * True when any assignment on any task of p refers to the very same resource object as one in
	 * resources; for example, a project whose only assignment is to resource R matches when R is
	 * in the set. The resources iterator is reset for every assignment.
	 */
	public boolean matches(Project p)
	{
		if (resources != null)
		{
			ExtIterator tasks = p.getTasks();

			for (tasks.reset(); tasks.hasNext(); tasks.next())
			{
				Task task = (Task)tasks.current();

				ExtIterator assignments = task.getAssignments();

				for (assignments.reset(); assignments.hasNext(); assignments.next())
				{
					LaborAssignment assignment = (LaborAssignment)assignments.current();

					for (resources.reset(); resources.hasNext(); resources.next())
					{
						LaborResource r = (LaborResource)resources.current();
						if (assignment.getResource() == r)
							return true;
					}
				}
			}

			return false;
		}

		return true;
	}

	public Object clone()
	{
		return new ProjectIterator(this);
	}
}
