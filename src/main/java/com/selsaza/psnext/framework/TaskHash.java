package com.selsaza.psnext.framework;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.BasicNestedIterator;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtIteratorProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.OneObjectExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TaskHash {
  private Sandbox sandbox;
  public ProjectMap           tasksByProject    = new ProjectMap();// Sets of tasks by project
  public ProjectMap           taskIdsByProject  = new ProjectMap();// Sets of taskIds by project
  public Map                  criteriaByProject = new HashMap();   // Task selection criteria used to load a project
  private ComboCache.TCache   taskCache         = new ComboCache.TCache(); // cache of tasks by ID

  /**
   * Map key made of a project's internal id and version, so two versions of one project get
   * separate entries.
   */
  static class PKey extends ComboCache.ComboKey { // key used for ProjectMap
    public PKey(Project p) {
      super(p.getInternalId(), p.getVersion());
    }
    public PKey(long pid, int pver) {
      super(pid, pver);
    }
  }
  
  class ProjectMap {
    public HashMap map = new HashMap();  // map<PKey, Set>
    public ProjectMap() {}
    public Set get(Project p) {
      return (Set) map.get(new PKey(p));
    }
    public Set getById(long pid, int pver) {
      return (Set) map.get(new PKey(pid, pver));
    }
    public Set getOrCreate(Project p) {
      Set res = get(p);
      if (res == null) {
        // defined order
        res = new TreeSet(ProjectHash.taskComparator);
        // Always stores into tasksByProject, even when this map is taskIdsByProject.
        tasksByProject.put(p, res);
      }
      return res;
    }
    public void put(Project p, Set s) {
      map.put(new PKey(p), s);
    }
    public Set remove(Project p) {
      return (Set) map.remove(new PKey(p));
    }
    public void clear() {
      map.clear();
    }
  }

  public TaskHash(Sandbox sbx) {
    sandbox = sbx;
  }

  public void clear() {
    criteriaByProject.clear();
    tasksByProject.clear();
    taskIdsByProject.clear();
    taskCache.clear();
  }

  /**
   * Lookup a task by InternalID. Only search among tasks which have been previously loaded,
   * we cannot do a full search for a task by task ID here.
   */
  public Task getTask(long internalPid, long internalTid, int version) {
    // For version -1 the same lookup is repeated up to nine times before the final try. Each try
    // uses identical arguments.
    if (version == -1) {
      for (int i = 0; i <= 8; ++i) {
        Task res = taskCache.getByKey(internalTid, version);
        if (res != null)
          return res;
      }
    }
    return taskCache.getByKey(internalTid, version);
  }
  
  /**
   * Lookup a task by project and task ID. Only search among tasks which have
   * been previously loaded, we cannot do a full search for a task by task ID
   * here. Returns null if no task found.
   */
  public Task getTaskByName(String pid, String tid, int version) {
    if (version == -1) {
      for (int i = 0; i <= 8; ++i) {
        Task res = taskCache.getByStringKeys(pid, tid, version);
        if (res != null)
          return res;
      }
    }
    return taskCache.getByStringKeys(pid, tid, version);
  }
  
  // Set of task ids per project, for fast contains checks.
  public void addTaskId(long pid, long tid, int pver) {
    // taskIdsByProject sets are HashSets of Long, unlike the ordered task sets.
    Set idSet = (Set) taskIdsByProject.getById(pid, pver);
    if (idSet == null) {
      idSet = new HashSet();
      taskIdsByProject.map.put(new PKey(pid, pver), idSet);
    }
    idSet.add(new Long(tid));
  }
  
  public boolean containsTaskId(long pid, long tid, int pver) {
    Set idSet = (Set) taskIdsByProject.getById(pid, pver);
    if (idSet == null)
      return false;
    return idSet.contains(new Long(tid));
  }

  public void refreshTask(Task t) {
    if (t != null) {
      replaceTask(getCachedTasks(t.getProject()), t);
    }
  }

  /**
   * Remove before add, so an equal element already in the set is replaced by t, not kept.
   */
  public void replaceTask(Collection col, Task t) {
    if (t != null) {
      col.remove(t);
      col.add(t);
      taskCache.add(t);
    }
  }

  public void removeProject(Project p) {
    criteriaByProject.remove(p);
    taskIdsByProject.remove(p);
    // Cached tasks of the removed project are evicted from taskCache as well, so lookups by id no
    // longer return them.
    Set prev = tasksByProject.remove(p);
    evictTasks(prev);
  }

  private void evictTasks(Set s) {
    if (s != null && !s.isEmpty()) {
      for (Iterator taskIter = s.iterator(); taskIter.hasNext();) {
        Task t = (Task) taskIter.next();
        taskCache.removeTask(t);
      }
    }
  }

  public Collection getTasks(Project p) {
    // Clears earlier load records, so the next loadProjectTasks queries the database again.
    criteriaByProject.remove(p);
    taskIdsByProject.remove(p);

    // A project without stored tasks, or one that is fully loaded, is marked as holding all tasks.
    // hasCriteria then reports true for every qualifier.
    if (!p.hasStoredTasks() || !p.isPartiallyLoaded())
      addCriteria(p, null); // null criteria marks a load of all tasks

    Set res = (Set) tasksByProject.getOrCreate(p);
    // Evicts the old tasks before clearing, so taskCache never holds tasks that are no longer in
    // the set.
    evictTasks(res);
    res.clear();
    return res;
  }

  public Collection getCachedTasks(Project p) {
    return (Collection) tasksByProject.getOrCreate(p);
  }

  public boolean hasProject(Project p) {
    return (tasksByProject.get(p) != null);
  }

  public void refreshProjectTasks(Project p) {
    addTasksFrom(getTasks(p), p.allTasksIterator());
  }

  /*
   * Load information for tasks belonging to a list of projects
   */
  public void loadTasks(ExtIterator projIter, String qualifier) {
    // A single project is loaded with the simpler per-project query, with no IN list.
    if (projIter instanceof OneObjectExtIterator) {
      Project p = (Project) projIter.next();
      loadProjectTasks(p, qualifier);
      return;
    }

    loadTasksFromList(projIter, qualifier);
  }

  /** The tasks of the projects that meet the SQL where clause (see getTasksIterator). */
  public ExtIterator select(ExtIterator projIter, String where) {
    return getTasksIterator(projIter, where);
  }

  /*
   * Returns an iterator over the tasks of all projects in the list.
   */
  public ExtIterator getTasksIterator(ExtIterator projIter, String qualifier) {
    if (projIter instanceof OneObjectExtIterator) {
      Project p = (Project) projIter.next();
      // Projects without stored tasks provide their own iterator and never go through the cache.
      if (p.hasStoredTasks())
        return new CollectionExtIterator(getTasksFor(p, qualifier));
      else
        return p.taskIterator();
    }
    loadTasksFromList(projIter, qualifier);

    // iterate the tasks of each project in turn
    return new BasicNestedIterator(projIter, new ExtIteratorProvider() {
      @Override
      public ExtIterator getIterator(Object o) {
        Project p = (Project) o;
        if (p.hasStoredTasks()) {
          Set ts = (Set) tasksByProject.get(p);
          if (ts != null)
            return new CollectionExtIterator(ts);
          else
            return null;
        } else {
          return p.taskIterator();
        }
      }
    });
  }

  /**
   * Load task information, creating the needed task objects.
   * 
   * @param p
   *          project whose tasks should be added to the cache
   * @param qualifier
   *          SQL boolean expression
   */
  public void loadProjectTasks(Project p, String qualifier) {
    if (!p.hasStoredTasks())
      return;

    // Skips the query when this qualifier, or an all-task load, has already filled the set.
    if (hasCriteria(p, qualifier))
      return;

    // Next call will create task set if needed
    Set taskSet = (Set) tasksByProject.getOrCreate(p);

    LinkedNodeList taskList = new LinkedNodeList();
    // Results are built in a separate list, so the cached set is changed only after the select
    // finishes.
    loadTasksFromProject(taskList, p, qualifier);
    addTasksFrom(taskSet, taskList.extIterator());
    addCriteria(p, qualifier);
  }

  public void addTasksFrom(Collection col, ExtIterator it) {
    for (it.reset(); it.hasNext();) {
      Task t = (Task) it.next();
      col.add(t);
      taskCache.add(t);
    }
  }

  /**
   * Return a map of tasks for a project defined by a qualifier
   * 
   * @param p
   *          project whose tasks should be loaded
   * @param qualifier
   *          SQL boolean expression
   */
  public Collection getTasksFor(Project p, String qualifier) {
    loadProjectTasks(p, qualifier);

    Set s = (Set) tasksByProject.get(p);
    if (s == null)
      return Collections.EMPTY_SET;

    // If the criteria set is empty, then the last load was for all tasks,
    // and we can just return the result directly with no copying needed.
    Set crit = (Set) criteriaByProject.get(p);
    // An empty criteria set means all tasks were loaded, so the live set is returned uncopied.
    // Callers must not modify it.
    if (crit == null || crit.isEmpty()) {
      return s;
    }

    // Return a copy of the result Task set so the client can modify it
    // as it pleases, *AND* so that any load/get operation can move elements
    // around in the original without messing up the iteration.
    return (Set) ((TreeSet) s).clone();
  }

  public void addCriteria(Project p, Object crit) {
    Set crset = (Set) criteriaByProject.get(p);
    if (crset == null) {
      crset = new HashSet();
      criteriaByProject.put(p, crset);
    } else {
      // After an all-task load, which leaves an empty set, only null may be added again.
      Verify.check(crit == null || !crset.isEmpty(), "Shouldn't be adding criteria when we already did an all query");
    }
    // Null means all tasks, which is recorded by emptying the set.
    if (crit == null) {
      crset.clear();
    } else {
      crset.add(crit);
    }
  }

  /**
   * Returns true iff project p has already been loaded with the same qualifier.
   */
  public boolean hasCriteria(Project p, Object qualifier) {
    Set crset = (Set) criteriaByProject.get(p);
    if (crset == null) {
      return false;
    } else if (crset.isEmpty())
      return true; // We've already done the work for all tasks.
    else if (qualifier == null) {
      return false; // Not already the same as current.
    } else {
      return crset.contains(qualifier);
    }
  }

  /**
   * One query row for a task: project id, version, internal id, parent id and the task object. Its
   * ordering drives loadTasksFromList.
   */
  public static class SimpleTask extends PersistentObject implements FieldDataProviderProvider, Comparable {

    public long projectId;
    public long parentTaskId; // local ID of parent task
    public int projectVersion;
    public long taskId;
    public Task task;

    @Override
    public int compareTo(Object o) {
      SimpleTask other = (SimpleTask) o;
      if (projectId < other.projectId)
        return -1;
      else if (projectId > other.projectId)
        return 1;
      if (projectVersion < other.projectVersion)
        return -1;
      else if (projectVersion > other.projectVersion)
        return 1;

      if (task.getOutlineNumber() < other.task.getOutlineNumber())
        return -1;
      else if (task.getOutlineNumber() > other.task.getOutlineNumber())
        return 1;
      return 0;
    }

    @Override
    public int getFieldDataProviderId() {
      return 2;
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
      return task;
    }

    @Override
    public void processColumns(ProcessColControl processControl) throws DBInterfaceException {
      projectId = processColumn(processControl, TaskTableDef.projectIdCol, projectId, true);
      projectVersion = processColumn(processControl, TaskTableDef.projectVersionCol, projectVersion, true);
      taskId = processColumn(processControl, TaskTableDef.internalIdCol, taskId, true);
      parentTaskId = processColumn(processControl, TaskTableDef.workPackageIdCol, parentTaskId, true);
      task = (Task) processColumn(processControl, TaskTableDef.taskObjCol, task, true);
    }
  }

 /*
  * Builds the query selecting the tasks of the next batch of projects from the iterator.
  * Returns null if no project was added.
  */
  private StringBuffer buildWhereClause(Iterator projIter, String qualifier) {
    DBMetaData metaData = sandbox.getDBMetaData();
    StringBuffer query = new StringBuffer();
    // The text is appended after the select on the task table, adding the project table to the
    // join.
    query.append(", ");
    try {
      query.append(ProjectTableDef.getQualifiedTableName(metaData, ProjectTableDef.tableName()));
    } catch (ExtException ex) {
      ErrorProcessing.report(ex);
      while (projIter.hasNext())
        projIter.next();
      return null;
    }
    query.append(" WHERE ((");
    query.append(ProjectTableDef.idVersionCol.getFullName(metaData));
    query.append(") in ( ");

    boolean addedCriteria = false;
    final int MAX_QUERY_SIZE = 5000; // never generate a query longer than this
    final int MAX_IN_COUNT = 999; // limit on the number of IN list entries
    int count = 0;

    for (; projIter.hasNext();) {
      ++count;
      Project p = (Project) projIter.next();

      if (!p.hasStoredTasks() || hasCriteria(p, qualifier))
        continue;
      // Criteria are recorded as soon as a project enters the IN list, so a later batch or call
      // skips it even if the select has not run yet.
      addCriteria(p, qualifier); // Prevents double submission
      if (addedCriteria)
        query.append(", ");
      else {
        addedCriteria = true;
      }
      // Packs id and version into one number to match the combined id/version column: internal id
      // 7, version 3 gives (7 << 4) | 3 = 115. The encoding stays unambiguous only while the
      // version fits in four bits.
      query.append( (p.getInternalId() << 4) | p.getVersion());
      // Ends the batch once the text passes MAX_QUERY_SIZE or count reaches MAX_IN_COUNT. The
      // caller keeps calling with the same iterator until it is exhausted. count also includes
      // projects that were skipped.
      if (query.length() > MAX_QUERY_SIZE || count >= MAX_IN_COUNT)
        break;
    }

    // No project needed loading, so the caller skips the select for this batch.
    if (!addedCriteria)
      return null;

    // Joins the task rows to their project row on both id and version.
    query.append(" )) AND (");
    query.append(TaskTableDef.projectIdCol.getFullName(metaData));
    query.append(" = ");
    query.append(ProjectTableDef.internalIdCol.getFullName(metaData));
    query.append(") AND (");
    query.append(TaskTableDef.projectVersionCol.getFullName(metaData));
    query.append(" = ");
    query.append(ProjectTableDef.versionCol.getFullName(metaData));
    query.append(") ");

    // The qualifier is appended as raw SQL text.
    if (qualifier != null && qualifier.length() > 0) {
      query.append(" AND ");
      query.append(qualifier);
    }

    return query;
  }

  private void loadTasksFromList(ExtIterator projIter, String qualifier) {
    while (projIter.hasNext()) {
      StringBuffer query = buildWhereClause(projIter, qualifier);
      if (query == null)
        continue;

      Object ts = Util.startTiming();
      // A list is needed because selectFromDB fills it and Collections.sort then reorders it.
      LinkedNodeList resultList = new LinkedNodeList(); // Needed for sorting
      PersistentObject.selectFromDB(sandbox, resultList, query.toString(), SimpleTask.class.getName());

      // The sentinels force the first row to look up its project and parent.
      long lastProjectId = Long.MAX_VALUE;
      int lastProjectVersion = Integer.MAX_VALUE;
      Project p = null;
      Task parent = null;
      Set tasksForProject = null;
      long lastParentId = Long.MAX_VALUE;

      // Sort by ProjectId, OutlineNumber.
      Collections.sort(resultList);
      for (ListIterator resultIter = resultList.listIterator(); resultIter.hasNext();) {
        SimpleTask simpleTask = (SimpleTask) resultIter.next();
        Task task = simpleTask.task;

        // Keep track of the current project as we iterate.
        if (simpleTask.projectId != lastProjectId
            || simpleTask.projectVersion != lastProjectVersion) {
          lastProjectId = simpleTask.projectId;
          lastProjectVersion = simpleTask.projectVersion;

          p = sandbox.getProject(lastProjectId, lastProjectVersion);
          if (p == null) {
            Verify.check(p != null, "Can't find project in cache. internalID = " + Long.toString(lastProjectId));
            tasksForProject = null;
          } else {
            tasksForProject = (Set) tasksByProject.getOrCreate(p);
          }
        }

        // Keep track of the current parent task as we iterate.
        if (simpleTask.parentTaskId == simpleTask.taskId) {
          // Uses -1-free lookup by explicit version; only tasks already in taskCache are found.
          parent = getTask(lastProjectId, simpleTask.parentTaskId, lastProjectVersion);
          if (parent != null)
            task = parent; // use the cached task
          else
            parent = task;
        } else if (simpleTask.parentTaskId == 0) {
          parent = null; // No parent
        } else if (simpleTask.parentTaskId != lastParentId) {
          // the last parent is kept if it's the same as the current parent.
          parent = getTask(lastProjectId, simpleTask.parentTaskId, lastProjectVersion);
        }
        lastParentId = simpleTask.parentTaskId;

        // Rows whose project is not in the sandbox are skipped, but they still update the parent
        // tracking above.
        if (tasksForProject != null && task != null) {
          task.attachTo(sandbox, p, parent);
          replaceTask(tasksForProject, task);
        }
      }
      Util.logTiming("getTaskQueryFromList ", ts);
    }
  }

  /*
   * Get the task information, but don't put it in the cache
   */
  private void loadTasksFromProject(LinkedNodeList results, Project proj, String qualifier) {
    Object ts = Util.startTiming();
    DBMetaData metaData = sandbox.getDBMetaData();
    StringBuffer query = new StringBuffer();
    query.append("WHERE ");
    query.append(TaskTableDef.projectIdCol.getFullName(metaData));
    query.append(" = ");
    query.append(proj.getInternalId());
    query.append(" AND ");
    query.append(TaskTableDef.projectVersionCol.getFullName(metaData));
    query.append(" = ");
    query.append(proj.getVersion());
    if (qualifier != null && qualifier.length() > 0) {
      query.append(" AND ");
      query.append(qualifier);
    }

    PersistentObject.selectFromDB(sandbox, results, query.toString(), SimpleTask.class.getName());
    for (ListIterator resultIter = results.listIterator(); resultIter.hasNext();) {
      SimpleTask simpleTask = (SimpleTask) resultIter.next();
      Task task = simpleTask.task;
      // Each task is tied to this project before it is refreshed from the sandbox.
      task.setProject(proj);
      task.refreshFromSandbox(sandbox);
      // Replaces each row with its Task, so the list then holds Task objects rather than
      // SimpleTask.
      resultIter.set(task);
    }
    Util.logTiming("getTaskQueryFromProject ", ts);
  }

}
