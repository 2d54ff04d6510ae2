package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ProjectCache;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorAdapter;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.undo.ArchiveList;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class ProjectList
{
	private ProjectCache cache;

	public LinkedNodeList nodes = new LinkedNodeList();

	public ProjectList()
	{
		nodes.setUndoEnabled(true);

		cache = new ProjectCache();
	}

	public ExtIterator iteratorFor(long fileTypes)
	{
		if (fileTypes == 164033L)
			return nodes.elements();
		else if ((fileTypes & 0x8006L) != 0)
			return nodes.filteredElements();
		else if (fileTypes == 256L)
			return nodes.filteredElements();
		else
			return new ExtIteratorAdapter();
	}

	/** The projects shown on the given tab (same as iteratorFor). */
	public ExtIterator getProjects(long tabId)
	{
		return iteratorFor(tabId);
	}

	/** Same as iteratorFor. */
	public ExtIterator getProjectIterator(long tabId)
	{
		return iteratorFor(tabId);
	}

	/** Same as iteratorFor. */
	public ExtIterator iterator(long tabId)
	{
		return iteratorFor(tabId);
	}

	/** Every project of the list. */
	public ExtIterator iterator()
	{
		return nodes.elements();
	}

	/** Same as iterator(). */
	public ExtIterator getIterator()
	{
		return iterator();
	}

	/** Same as iterator(). */
	public ExtIterator getProjectIterator()
	{
		return iterator();
	}

	/** The first project shown on the given tab, or null. */
	public Project getDefaultProject(long tabId)
	{
		ExtIterator i = iteratorFor(tabId);
		i.reset();
		return i.hasNext() ? (Project) i.next() : null;
	}

	/** Sorts the list; the order before is archived for undo when undo is on. */
	public void sort(Comparator comparator)
	{
		if (nodes.isUndoEnabled()) {
			ArchiveList.archive(nodes, "Project list sort");
		}
		Collections.sort(nodes, comparator);
	}

	public boolean isEmptyFor(long fileTypes)
	{
		ExtIterator i = iteratorFor(fileTypes);
		for (i.reset(); i.hasNext(); i.next())
			return false;

		return true;
	}

	public void addToCache(Project p)
	{
		cache.addProject(p);
	}

	public void removeFromCache(long projectID, int version)
	{
		cache.removeProject(projectID, version);
	}

	public void removeProject(Project project)
	{
		removeFromCache(project.getInternalId(), project.getVersion());
	}

	public void invalidateFor(long fileTypes)
	{
		ExtIterator i = iteratorFor(fileTypes);

		for (i.reset(); i.hasNext();)
		{
			Project p = (Project)i.next();
			p.invalidate();
		}
	}

	public void releaseAll()
	{
		ExtIterator i = nodes.elements();

		for (i.reset(); i.hasNext();)
		{
			Project p = (Project)i.next();
			p.release();
		}
	}

	public void validateAll(Sandbox sandbox, ValidateRequirements vr)
	{
		ExtIterator i = nodes.elements();

		for (i.reset(); i.hasNext();)
		{
			Project p = (Project)i.next();
			p.addValidateRequirements(sandbox, vr);
		}

		sandbox.validate(vr, false);
	}

	public boolean applySoftAssignments(Sandbox sandbox, long fileTypes)
	{
		SoftAssignmentStatus softAssignmentStatus = null;
		
		if (sandbox.getSoftAssignmentStatus() == null)
			softAssignmentStatus = new SoftAssignmentStatus();
		
	 	ExtIterator i = iteratorFor(fileTypes);
	 	for (i.reset(); i.hasNext(); )
	 	{
	 		Project p = (Project)i.next();
	 		p.attachToSandbox(sandbox, softAssignmentStatus);
	 	}
		
		 if (softAssignmentStatus != null)
		 {
			 softAssignmentStatus.showPurgedMessage();
		 }
		 
		return true;
	}
	
	public Project getFromCache(long projectID, int version)
	{
		return cache.getProject(projectID, version);
	}

	public Project findProject(String projID, int version)
	{
		ExtIterator i = nodes.elements();

		for (i.reset(); i.hasNext();)
		{
			Project p = (Project)i.next();
			if (p.getVersion() == version && p.getId().equals(projID))
				return p;
		}

		return null;
	}
	/**
	 * Method getCachedProjects returns the cached projects for the given id.
	 * 
	 * @param sandboxId
	 *          the id the projects are cached under.
	 * @return the cached projects.
	 */
	public Collection getCachedProjects(long sandboxId)
	{
		return cache.getProjects(sandboxId);
	}

	/**
	 * Method hasModifiedProjects.
	 * @return boolean
	 */
	public boolean hasModifiedProjects()
	{
		return hasModifiedVersion(1);
	}

	/**
	 * Returns whether one of the projects in the project list has the given version
	 * and is modified.
	 * @param version the version to check if it was modified.
	 * @return boolean true if one of the projects has a modified version.
	 */
	public boolean hasModifiedVersion(int version) {
		ExtIterator it = nodes.elements();
		for (it.reset(); it.hasNext();) {
			Project proj = (Project) it.next();
			if (proj.getVersion() == version && proj.isModified())
				return true;
		}
		return false;
	}
	
	/**
	 * Returns true if the project list contains a project with given id.
	 * @param id the project id
	 * @return returns true if the project list contains a project with given id.
	 */
	public boolean containsId(String id) {
		ExtIterator it = nodes.elements();
		for (it.reset(); it.hasNext();) {
			Project proj = (Project) it.next();
			if (proj.getId().equals(id))
				return true;
		}
		return false;		
	}
	
	
	public static class StandardCriteria implements Criteria
	{
	
		public boolean accepts(Object object)
		{
			Project project = (Project)object;
			int version = project.getVersion();
			
			return version < 6 || version > 8; 
		}
		
		public Object clone()
		{
			return new StandardCriteria();
		}

	}
	
	public static class ObjectiveCriteria implements Criteria
	{
		public boolean accepts(Object object)
		{
			Project project = (Project)object;
			int version = project.getVersion();
			return version >= 6 && version <= 8;
		}
		
		public Object clone()
		{
			return new ObjectiveCriteria();
		}
	}
	
	public static class ObjectiveOrTemplateCriteria implements Criteria
	{
		public boolean accepts(Object object)
		{
			Project project = (Project)object;
			int version = project.getVersion();
			return version >= 6 && version <= 8 ||
						 version == 15;
		}
		
		public Object clone()
		{
			return new ObjectiveOrTemplateCriteria();
		}
	}
	
}
