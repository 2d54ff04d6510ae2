package com.selsaza.psnext.framework;

import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.mywork.TimesheetObject;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.LinkedNodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Caches the note threads of timesheet objects, assignments and tasks,
 * keyed by task id and resource id, so that they are loaded from the db only once.
 */
public class NotesHash extends HashMap {

  public NotesHash() {}

  /**
   * Gets a thread for a timesheet object, returns NULL if none.
   */
  public ForumThread getThread(Sandbox db, TimesheetObject timesheet) {
    return getThread(db, timesheet.taskId, timesheet.resourceId);
  }

  /**
   * Gets a thread for an assignment, returns NULL if none.
   */
  public ForumThread getThread(Sandbox db, BasicAssignment assignment) {
    return getThread(db, assignment.taskUid, assignment.resourceUid);
  }

  /**
   * Gets the note thread of a task for a resource, loading it once; returns NULL if none.
   */
  public ForumThread getThread(Sandbox db, long taskId, long resourceId) {
    String key = ProjectHierarchyManager.formatKey(taskId, resourceId);
    if (containsKey(key))
      return (ForumThread) get(key);
    ForumThread thread = null;
    DBMetaData md = db.getDatabase().getMetaData();
    List list = ProjectHierarchyManager.select("com.selsaza.psnext.collaboration.ForumThread",
        ForumThreadTable.taskId.getFullName(md) + " = " + taskId + " AND "
        + ForumThreadTable.resourceId.getFullName(md) + " = " + resourceId);
    if (!list.isEmpty())
      thread = (ForumThread) list.get(0);
    put(key, thread);
    return thread;
  }
}
