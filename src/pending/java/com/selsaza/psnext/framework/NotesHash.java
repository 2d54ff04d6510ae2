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
  public ForumThreadFor getThreadForPlaceholder() { return null; }
}
