package com.selsaza.psnext.framework;

import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectMRUList;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ProjectCache {
	/**
	 * Two levels: internal id maps to a map from version to Project, so several versions of one
	 * project can be held at once.
	 */
	private HashMap projectsById = new HashMap();

	/** The sandbox whose open projects this cache holds (null for a cache of a project list). */
	private Sandbox sandbox;
	
	public ProjectCache() {};

	public ProjectCache(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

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

	// The forms other classes use for the methods above.

	public Project findProject(long id, int version) {
		return getProject(id, version);
	}

	public Project find(long id, int version) {
		return getProject(id, version);
	}

	public Project getByInternalId(long id, int version) {
		return getProject(id, version);
	}

	/** The project of that id and version open in the sandbox (in its project list), else the cached one. */
	public Project getOpenProject(long id, int version) {
		if (sandbox != null) {
			ExtIterator i = sandbox.getProjectList().iterator();
			for (i.reset(); i.hasNext();) {
				Project p = (Project) i.next();
				if (p.getInternalId() == id && p.getVersion() == version)
					return p;
			}
		}
		return getProject(id, version);
	}

	/** The cached project of the given project ID (or name) and version, or null. */
	public Project findProject(String projectId, int version) {
		for (Iterator i = projectsById.values().iterator(); i.hasNext();) {
			Project p = (Project) ((HashMap) i.next()).get(new Integer(version));
			if (p != null && (projectId.equals(p.getId()) || projectId.equals(p.getName())))
				return p;
		}
		return null;
	}

	public Project getByName(String name, int version) {
		return findProject(name, version);
	}

	/** True when some version of the project of the given project ID is cached. */
	public boolean isOpen(String projectId) {
		for (Iterator i = projectsById.values().iterator(); i.hasNext();)
			for (Iterator j = ((HashMap) i.next()).values().iterator(); j.hasNext();)
				if (projectId.equals(((Project) j.next()).getId()))
					return true;
		return false;
	}

	public void add(Project project) {
		addProject(project);
	}

	public void register(Project project) {
		addProject(project);
	}

	public void register(Project project, boolean notify) {
		addProject(project);
	}

	/** Caches a project and puts it in the sandbox's context (the planner tab or view that opened it). */
	public void addToContext(long contextId, Project project) {
		addProject(project);
		if (sandbox != null)
			sandbox.addProjectToContext(contextId, project);
	}

	public void remove(Project project, boolean notify) {
		closeProject(project);
	}

	public void unregister(Project project) {
		closeProject(project);
	}

	public void unloadProject(Project project) {
		closeProject(project);
	}

	/** Closes a project open in the sandbox: it leaves the cache and the project list, unlocked. */
	public void closeProject(Project project) {
		removeProject(project.getInternalId(), project.getVersion());
		if (sandbox != null) {
			sandbox.getOpenProjects().remove(project);
			if (sandbox.getProjectList().nodes.contains(project))
				sandbox.getProjectList().removeProject(project, true);
		}
	}

	public Collection findById(long id) {
		return getProjects(id);
	}

	/**
	 * The projects open in a context (a planner tab or view, by its id): for a sandbox's cache
	 * those its project list shows there; for another cache the cached versions of the project
	 * of that internal id.
	 */
	public ExtIterator iterateProjects(long id) {
		if (sandbox != null)
			return sandbox.getProjectList().iteratorFor(id);
		Collection c = getProjects(id);
		return new CollectionExtIterator(c != null ? c : new ArrayList());
	}

	public ExtIterator getOpenProjects(long contextId) {
		return iterateProjects(contextId);
	}

	public boolean isEmpty(long id) {
		ExtIterator i = iterateProjects(id);
		i.reset();
		return !i.hasNext();
	}

	public boolean hasNoOpenProjects(long contextId) {
		return isEmpty(contextId);
	}

	/** Marks every open project of the context modified. */
	public void markModified(long contextId) {
		for (ExtIterator i = iterateProjects(contextId); i.hasNext();)
			((Project) i.next()).setModified();
	}

	/** Every cached version of every project. */
	List allProjects() {
		List all = new ArrayList();
		for (Iterator i = projectsById.values().iterator(); i.hasNext();)
			all.addAll(((HashMap) i.next()).values());
		return all;
	}

	/** Refreshes every open project (schedule, totals, views) after a bulk edit: those of the sandbox's project list and the cached ones. */
	public void refreshAll() {
		Set open = new LinkedHashSet();
		if (sandbox != null)
			for (ExtIterator i = sandbox.getProjectList().iterator(); i.hasNext();)
				open.add(i.next());
		open.addAll(allProjects());
		for (Iterator i = open.iterator(); i.hasNext();)
			((Project) i.next()).refresh();
	}

	/** Refreshes the projects open in the context of the given owner (see iterateProjects). */
	public void refreshOwner(long ownerId) {
		List open = new ArrayList();
		for (ExtIterator i = iterateProjects(ownerId); i.hasNext();)
			open.add(i.next());
		for (Iterator i = open.iterator(); i.hasNext();)
			((Project) i.next()).refresh();
	}

	/**
	 * Closes an opened work package: its lock is released and, when no other work package of its
	 * project stays open, the project is closed as well. True when the work package was closed.
	 */
	public boolean closeWorkPackage(Task wp) {
		Project project = wp.getProject();
		if (project == null || getProject(project.getInternalId(), project.getVersion()) != project)
			return false;
		project.unlockTask(wp);
		HashMap open = project.getLockedWorkPackages();
		if (open == null || open.isEmpty())
			project.close();
		return true;
	}

	/** The most recently used projects of the sandbox's user. */
	public ProjectMRUList getMRUList() {
		return sandbox != null ? sandbox.getUserSettings().getProjectMRUList() : null;
	}

	/** The tasks of every open project. */
	public ExtIterator taskIterator() {
		List tasks = new ArrayList();
		for (Iterator i = allProjects().iterator(); i.hasNext();)
			for (ExtIterator t = ((Project) i.next()).taskIterator(); t.hasNext();)
				tasks.add(t.next());
		return new CollectionExtIterator(tasks);
	}

	// The collaboration topic trees: published projects, their portfolios and work packages whose
	// documents (docs true) or issues (docs false) the current user may read.

	private static ColDef collaborationAccessColumn(boolean docs) {
		return docs ? ProjectAccess.TableDef.allowDocReadCol
				: ProjectAccess.TableDef.allowIssueReadCol;
	}

	/**
	 * The portfolios (BasicPortfolio, children = their BasicProjects) of the published projects;
	 * privileged: all projects, else only those the current user may read.
	 */
	public Set getPortfolios(boolean docs, boolean privileged) {
		return Client.getHierarchyManager().loadPortfolios(
				ProjectAccess.TableDef.PUBLISHED, !privileged, null, null,
				PlannerBasicProject.WithACL.class.getName(), BasicWorkPackage.class.getName(), null, false, false);
	}

	/** The published projects (BasicProject) whose documents (docs) or issues the current user may read. */
	public Set getProjects(boolean docs) {
		ClientSession session = Util.getClientSession();
		try {
			// with their access lists, which the topic trees read the user's access level from
			String where = ProjectHierarchyManager.buildProjectCriteriaForUser("", collaborationAccessColumn(docs),
					ProjectAccess.TableDef.PUBLISHED, ProjectTableDef.internalIdCol, ProjectTableDef.versionCol,
					session.getUser().getPersonID(), session.getDBReqHeader().getMetaData(), true);
			Set projects = new TreeSet(ProjectHierarchyManager.select(session, PlannerBasicProject.WithACL.class.getName(), where));
			loadCollaborationFlags(session, projects, where);
			return projects;
		} catch (ExtException e) {
			ErrorProcessing.report(e);
			return new TreeSet();
		}
	}

	/**
	 * Marks the projects holding issues (or threads) and documents of their own, not of a task: the
	 * rows their topic tree nodes list when opened.
	 */
	private static void loadCollaborationFlags(ClientSession session, Set projects, String where) throws ExtException {
		DBMetaData dbmd = session.getDBReqHeader().getMetaData();
		Set withIssues = getProjectIdsIn(session, where, ForumThreadTable.getTableName4(), ForumThreadTable.projectId,
				ForumThreadTable.taskId, dbmd);
		Set withDocs = getProjectIdsIn(session, where, ForumFileTable.tableName(), ForumFileTable.projectId,
				ForumFileTable.taskId, dbmd);
		for (Iterator i = projects.iterator(); i.hasNext();) {
			BasicProject project = (BasicProject) i.next();
			Long id = new Long(project.mInternalID);
			project.mHasCollaborationIssues = withIssues.contains(id);
			project.mHasCollaborationDocs = withDocs.contains(id);
			project.mHasCollaboration = project.mHasCollaborationIssues || project.mHasCollaborationDocs;
		}
	}

	/** The ids of the projects matching where that a task-less row of a collaboration table names in its project column. */
	private static Set getProjectIdsIn(ClientSession session, String where, String table, ColDef projectCol,
			ColDef taskCol, DBMetaData dbmd) throws ExtException {
		String condition = where + " AND " + ProjectTableDef.internalIdCol.getFullName(dbmd) + " IN (SELECT "
				+ projectCol.getFullName(dbmd) + " FROM " + TableDef.getQualifiedTableName(dbmd, table) + " WHERE "
				+ taskCol.getFullName(dbmd) + " = 0)";
		Set ids = new HashSet();
		for (Iterator i = ProjectHierarchyManager.select(session, PlannerBasicProject.class.getName(), condition).iterator(); i.hasNext();)
			ids.add(new Long(((BasicProject) i.next()).mInternalID));
		return ids;
	}

	/** The published work packages (BasicWorkPackage) whose documents (docs) or issues the current user may read. */
	public Set getWorkPackages(boolean docs) {
		return new HashSet(Client.getHierarchyManager().loadWorkPackages(
				Util.getClientSession(), collaborationAccessColumn(docs),
				ProjectAccess.TableDef.PUBLISHED, 0, BasicWorkPackage.class.getName()));
	}
}
