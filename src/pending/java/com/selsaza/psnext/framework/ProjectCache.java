package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Project;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ProjectCache {
	/**
	 * Two levels: internal id maps to a map from version to Project, so several versions of one
	 * project can be held at once.
	 */
	private HashMap projectsById = new HashMap();
	
	public ProjectCache() {};

	public void addProject(Project project) {
		Long id = new Long(project.getInternalId());
		HashMap projectsByVersion = (HashMap)projectsById.get(id);
		if(projectsByVersion == null) {
			projectsByVersion = new HashMap();
			projectsById.put(id, projectsByVersion);
		}
		// Adding the same id and version again replaces the earlier entry.
		projectsByVersion.put(new Integer(project.getVersion()), project);
	}

	public Project getProject(long id, int version) {
		Long jId = new Long(id);
		HashMap projectsByVersion = (HashMap)projectsById.get(jId);
		if(projectsByVersion != null) {
			return (Project)projectsByVersion.get(new Integer(version));
		}
		else {
			return null;
		}
	}
	
	public void removeProject(long id, int version) {
		Long jId = new Long(id);
		HashMap projectsByVersion = (HashMap)projectsById.get(jId);
		if(projectsByVersion != null) {
			// When the last version of an id is removed, the id's entry is dropped too, so
			// getProjects returns null rather than an empty collection.
			projectsByVersion.remove(new Integer(version));
			if(projectsByVersion.isEmpty()) {
				projectsById.remove(jId);
			}
		}
	}

	public Collection getProjects(long id) {
		Long jId = new Long(id);
		HashMap projectsByVersion = (HashMap)projectsById.get(jId);
		if(projectsByVersion != null) {
			// Returns the inner map's live values view, so later adds and removes for this id show
			// through it.
			return projectsByVersion.values();
		}
		else {
			return null;
		}
	}

	/**
	 * Nothing in this class assigns the two iterators; outerIterator must range over the version
	 * maps, and innerIterator stays null until advance finds a non-empty one.
	 */
	class Iter implements Iterator {
		public Iterator outerIterator;
		public Iterator innerIterator;

		private void advance() {
			while(outerIterator.hasNext()) {
				HashMap h = (HashMap)outerIterator.next();
				if(!h.isEmpty()) {
					innerIterator = h.values().iterator();
					break;
				}
			}
		}

		@Override
		public boolean hasNext() {
			return (innerIterator != null) && innerIterator.hasNext();
		}

		@Override
		public Object next() {
			Object ret = innerIterator.next();
			// Moves on as soon as the current inner map is used up, so hasNext stays accurate
			// without looking ahead.
			if(!innerIterator.hasNext()) {
				advance();
			}
			return ret;
		}
		
		@Override
		public void remove() {
			// Removes from the current inner map only; an inner map left empty stays in the outer
			// map.
			innerIterator.remove();
		}

	}
}
