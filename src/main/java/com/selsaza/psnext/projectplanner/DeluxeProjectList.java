package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.framework.ComboCache;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.undo.ArchiveList;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The DeluxeProjectList is a version of the ProjectList object which maintains its own HashMap of
 * Projects by id.
 */
public class DeluxeProjectList extends ProjectList {

	// A HashMap of projects by internal id.
	private HashMap projectsById = new HashMap();

	/** Told when a project of the list was changed in place (see notifyChanged). */
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * Tells the listeners of this list that one of its projects was edited (e.g. its status in the
	 * project view), so they show it again.
	 */
	public void notifyChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : new ArrayList<ChangeListener>(changeListeners)) {
			l.stateChanged(e);
		}
	}

	/*
	 * Sort the project list.
	 */
	public void sortProjects(Comparator comp) {
		// Snapshot the list before reordering so the sort can be undone as one step; skipped when
		// undo is off.
		if (nodes.isUndoEnabled()) {
			ArchiveList.archive(nodes, "Project list sort");
		}
		Collections.sort(nodes, comp);
	}

	/**
	 * Builds a map of the mapped projects keyed by internal id and version.
	 */
	public Map getComboCacheMap() {
		Map map = new HashMap();
		// The new map is keyed by id and version, so two mapped ids holding the same project
		// collapse into one entry.
		for (Project proj : (Collection<Project>) projectsById.values()) {
			map.put(new ComboCache.ComboKey(proj.getInternalId(), proj.getVersion()), proj);
		}
		return map;
	}
	
	/**
	 * Returns the project mapped to the given id. If none is mapped, the first
	 * project in the list is returned. Id 2 is looked up as id 4.
	 */
	public Project getProject(long id){
		// Id 2 and id 4 share one slot, so a lookup with either returns the same project.
		if (id == 2L) {
			id = 4L;
		}
		Project proj = (Project) projectsById.get(id);
		// A missing id never yields null while the list has projects; callers get the first
		// project instead. Null comes back only for an unmapped id on an empty list.
		if (proj == null && !nodes.isEmpty()) {
			proj = (Project) nodes.getFirst();
		}
		return proj;
	}

	/** The project mapped to the tab id (see getProject). */
	@Override
	public Project getDefaultProject(long id) {
		return getProject(id);
	}

	/** Whether a project of the list has the given internal id (as containsId for the id text). */
	public boolean contains(long id) {
		ExtIterator it = nodes.elements();
		for (it.reset(); it.hasNext();) {
			if (((Project) it.next()).getInternalId() == id)
				return true;
		}
		return false;
	}

	/** Drops every id mapped to the project, and the project from the cache. */
	public void unregisterProject(Project proj) {
		projectsById.values().removeIf(p -> p == proj);
		removeProject(proj);
	}

	/**
	 * Maps a project to the given id. Id 2 is mapped as id 4.
	 */
	public void putProject(long id, Project p) {
		// Ids 4 and 32768 are only mapped for projects that are in the list.
		if (id == 2L) {
			id = 4L;
		}
		// For ids 4 and 32768 a project not already in the list is silently ignored, so those
		// slots keep their previous mapping. Other ids are mapped without this check.
		if (id == 4L || id == 32768L) 
			if (! nodes.contains(p)) 
				return;
			
		projectsById.put(id, p);
	}
	
	/**
	 * Returns the project after the given one in the filtered list, wrapping around
	 * to the start; null if there is no other project.
	 */
	public Project getNextProject(Project proj, long filterId){
		Project next = null;
		if (proj != null) {
			ExtIterator it = iteratorFor(filterId);
			// Positions the iterator just before proj so the following next() steps over proj
			// itself.
			it.seek(proj);
			if (it.hasNext()) {
				it.next();
				// When proj was the last filtered item, fall through and wrap to the first item.
				if (it.hasNext()) {
					next = (Project) it.peek();
				}
				else {
					it.moveToStart();
					if (it.hasNext()) {
						next = (Project) it.next();
					}
				}
			}
		}
		// A list whose only filtered item is proj wraps back to proj, which is reported as null
		// rather than as its own neighbour.
		if (next != null && next != proj) {
			return next;
		}
		return null;
	}
	
	// Moves the iterator backwards from the end until the given object is the previous element.
	private void seekTo(ExtIterator it, Object proj) {
		// The search runs from the end; if proj is absent the loop leaves the iterator at the
		// start and hasPrevious() is then false.
		it.moveToEnd();
		while (it.hasPrevious()) {
			if (it.peekPrevious() == proj) {
				return;
			}
			it.previous();
		}
	}

	/**
	 * Returns the project before the given one in the filtered list, wrapping around
	 * to the end; null if there is no other project.
	 */
	public Project getPreviousProject(Project proj, long filterId){
		Project next = null;
		if (proj != null) {
			ExtIterator it = iteratorFor(filterId);
			seekTo(it, proj);
			if (it.hasPrevious()) {
				it.previous();
				// When proj was the first filtered item, wrap to the last item instead.
				if (it.hasPrevious()) {
					next = (Project) it.peekPrevious();
				}
				else {
					it.moveToEnd();
					if (it.hasPrevious()) {
						next = (Project) it.previous();
					}
				}
			}
		}
		if (next != null && next != proj) {
			return next;
		}
		return null;
	}	
	
	/**
	 * Precondition: no project with this internal id may already be cached; Verify.check enforces
	 * it before any state changes.
	 */
	public void addProject(Project proj){
		// Make sure this is a NEW project.
		Verify.check(getCachedProjects(proj.getInternalId()) == null);
		// Marks the project as summary-only and records its entry in the sandbox before it joins
		// the list and the cache.
		proj.setSummaryOnly(true);
		proj.getSandbox().markEntry(proj.getEntryKey(), true);
		nodes.addLast2(proj);
		addToCache(proj);
	}
	
	/**
	 * Re-add a project back to list managed by sandbox.
	 * @param id
	 * @param proj
	 */
	public void reinsertProject(long id, Project proj) {
		if (proj != null) {
			Sandbox sandbox = proj.getSandbox();
			// The sandbox state is reset before the project is added, so the add and the mapping
			// start from a fresh state.
			sandbox.getStateHolder().reset();
			addProject(proj);
		    // Maps the id only after addProject has put the project in the list, which putProject
		    // requires for ids 4 and 32768.
		    sandbox.mapProject(id, proj);
	            proj.fireProjectChanged();
		}
	}

	/**
	 * If the given version of the project's id is cached as the given project, the
	 * cache entry is removed and the project is cached again.
	 * @param version
	 * @param proj
	 */
	public void unmapVersion(int version, Project proj) {
		// Removes and re-adds the entry only when the cache holds this exact instance for that
		// version; an entry for another object is left alone.
		Object cachedProj = getFromCache(proj.getInternalId(), version);
		if (cachedProj == proj) {
			removeFromCache(proj.getInternalId(), version);
			addToCache(proj);
		}
	}

	public void unmapProject(long projID, Project proj) {
		// Same as unmapVersion, but the key is the given id with the project's current version.
		Object cachedProj = getFromCache(projID, proj.getVersion());
		if (cachedProj == proj) {
			removeFromCache(projID, proj.getVersion());
			addToCache(proj);
		}
	}
	
	/**
	 * Removes the task from its project. If the project has no more tasks, the
	 * project is deleted; otherwise the project is updated and its listeners notified.
	 */
	public boolean onTaskChanged(Task task) {
		Project project = task.getProject();
		
		// The task is unlocked before its tree is removed from the project.
		project.unlockTask(task);

		// Remove it from the project.
		project.removeTaskTree(task);

		// If the parent project has no more tasks remove it as well.
		if (project.getTaskCount() == 0) {
			// Deleting also unlocks the project, because deleteProject passes unlock as true.
			deleteProject(project);
		} else {
			// The task index is rebuilt before listeners run so that they see the reduced task
			// set.
			project.taskIndex.rebuild();
			// Notify interested parties that this project has changed.
			project.fireProjectChanged();
		}
		return true;
	}

	/**
	 * Actually removes a project from the project list.
	 * @param proj
	 * @param unlock whether to unlock the project first
	 * @return always true
	 */
	public boolean removeProject(Project proj, boolean unlock) {
		if (unlock) {
			proj.unlockForCurrentUser();
		}
		// Notify sandbox objects that the project is going away. 
		proj.getSandbox().projectRemoving(proj);
		nodes.remove(proj);
		// Clean up our accounting structures.
		unregisterProject(proj);
		proj.getSandbox().projectRemoved(proj);

		return true;
	}

	/**
	 * Wrapper method to remove a project from the list (and unlock it).
	 *  
	 * @param project
	 */
	public boolean deleteProject(Project project) {
		return removeProject(project, true);
	}

	/**
	 * Deletes every project in the list.
	 */
	public void deleteAllProjects() {
		// The filtered iterator visits the projects being deleted.
		ExtIterator it = iteratorFor(164033L);
		it.moveToStart();
		while (it.hasNext()) {
			Project proj = (Project)it.next();
			deleteProject(proj);
		}
	}
}
