/*
 * Holds the id arrays and object lists that describe the collaboration hierarchy for one request,
 * fills them from the database, and carries them between server and client. loadHierarchy first
 * resets every id array to empty. For resources, tasks and groups it then runs one
 * ProjectHierarchyManager query each, choosing document-side or thread-side columns by the
 * request's notify flag, and copies the returned ids into the matching array. Problems are
 * collected as strings in messages instead of being thrown, and joinMessages turns them into one
 * text. writeExternal and readExternal move the arrays and lists in a fixed order and leave
 * messages out.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.ObjectStringBundle;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * As an Externalizable, it relies on the implicit public no-argument constructor, which
 * deserialization calls before readExternal.
 */
public class CollaborationHierarchyResults implements Externalizable {
  /** Version number used for serialization. */
  public static final long serialVersionUID = -1L;

  /**
   * Each id array stays null until loadHierarchy or readExternal sets it; after loadHierarchy each
   * is at least an empty array.
   */
  public long[] documentProjectIds = null;
  public long[] threadProjectIds = null;
  public long[] documentTaskIds = null;
  public long[] taskWpIds = null;
  public long[] threadTaskWpIds = null;
  public long[] spareIds = null;
  public long[] documentOrgIds = null;
  public long[] threadOrgIds = null;
  public long[] auxiliaryIds = null;
  /**
   * forumFiles and issues stay null unless the request's approved flag is set or they are read
   * from a stream.
   */
  public List forumFiles = null;
  public List issues = null;
  /**
   * Holds String problem texts; it is not serialized, so a deserialized instance has null here.
   */
  public ArrayList messages = null;

  /**
   * Puts a dashed separator line between entries, never before the first or after the last; null
   * or empty messages give "". For ["a", "b"] the result is "a", newline, dashes, newline, "b".
   */
  public String joinMessages() {
    String mess = "";
    boolean first = true;

    if (messages != null) {
      // Each element must be a String; loadHierarchy only adds String texts.
      for (String message : (ArrayList<String>) messages) {

        if (first) {
          first = false;
        } else {
          mess += "\n---------------------------------------\n";
        }

        mess += message;
      }
    }

    return mess;
  }

  /** Loads the CollaborationHierarchyResults object with the data needed
   * by the Client.
   *
   * @param iDB Database
   * @param request CollaborationRequestDetails
   * @return true if error messages were collected
   */
  public boolean loadHierarchy(Database iDB, CollaborationRequestDetails request) {
    // Any Throwable in this block is reported and its text added to messages, so the method
    // returns true instead of throwing. Arrays filled before the failure keep their values, and
    // later ones stay empty.
    try {
      //setup defaults
      documentProjectIds = new long[0];
      threadProjectIds = new long[0];
      taskWpIds = new long[0];
      threadTaskWpIds = new long[0];
      documentOrgIds = new long[0];
      threadOrgIds = new long[0];
      documentTaskIds = new long[0];
      spareIds = new long[0];
      auxiliaryIds = new long[0];

      //find all of the ids related to projects
      if(request.resources!=null){
        // With notify, the query gathers distinct project ids from the forum file table; otherwise
        // it gathers thread project ids, restricted to thread type 2.
        if(request.notify){
          ObjectStringBundle stringBundle = ProjectHierarchyManager.loadOverviewObjects(iDB, request.getResources(), "com.selsaza.psnext.collaboration.TinyCollaborationDocumentProjectID", ForumFileTable.projectId, "", "DISTINCT ");

          // A non-empty message from the query is kept, but it does not stop the later sections.
          if(stringBundle.message.length() > 0) {
            if(messages == null) { messages = new ArrayList(); }
            messages.add(stringBundle.message);
          }

          ArrayList infos = (ArrayList) stringBundle.objects;

          // When no object list comes back, the array stays at its empty default.
          if(infos != null){
            // The array is sized to the list, so every slot is filled in list order; with three
            // objects, counter runs 0 to 2.
            documentProjectIds = new long[infos.size()];
            int counter = 0;
            for (Iterator it = infos.iterator(); it.hasNext();) {
              TinyCollaborationDocumentProjectID info = (TinyCollaborationDocumentProjectID) it.next();
              documentProjectIds[counter] = info.projectID;
              counter++;
            }
          }
        } else {
          String selected = "DISTINCT ";
          String condition =  ForumThreadTable.threadType.getFullName(iDB.getMetaData()) + " = " + Integer.toString(2);
          ObjectStringBundle stringBundle = ProjectHierarchyManager.loadOverviewObjects(iDB, request.getResources(), "com.selsaza.psnext.collaboration.TinyCollaborationThreadProjectID", ForumThreadTable.projectId, condition, selected);

          if(stringBundle.message.length() > 0) {
            if(messages == null) { messages = new ArrayList(); }
            messages.add(stringBundle.message);
          }

          ArrayList infos = (ArrayList) stringBundle.objects;

          if(infos != null){
            threadProjectIds = new long[infos.size()];
            int counter = 0;
            for (Iterator it = infos.iterator(); it.hasNext();) {
              TinyCollaborationThreadProjectID info = (TinyCollaborationThreadProjectID) it.next();
              threadProjectIds[counter] = info.threadProjectID;
              counter++;
            }
          }
        }
      }

      //find all of the ids related to task work packages
      if (request.tasks != null) {
        DBMetaData md = iDB.getMetaData();

        if(request.notify){
          String selected = "DISTINCT ," + ForumFileTable.getQualifiedTableName(md, ForumFileTable.tableName()) + ' ';

          // The condition joins the task table to the forum file table on task id and keeps only
          // task rows whose project version column is 0.
          String condition = TaskTableDef.internalIdCol.getFullName(iDB.getMetaData()) + " = " + ForumFileTable.taskId.getFullName(iDB.getMetaData());
          condition += " AND ";
          condition += TaskTableDef.projectVersionCol.getFullName(iDB.getMetaData()) + " = 0";
          // The overview query returns the work package id column of the matching tasks in the
          // requested task list.
          ObjectStringBundle stringBundle = ProjectHierarchyManager.loadOverviewObjects(iDB, request.getTasks(), "com.selsaza.psnext.collaboration.TinyCollaborationTaskWPID", TaskTableDef.workPackageIdCol, condition, selected);

          if(stringBundle.message.length() > 0) {
            if(messages == null) { messages = new ArrayList(); }
            messages.add(stringBundle.message);
          }

          ArrayList infos = (ArrayList) stringBundle.objects;

          if(infos != null){
            taskWpIds = new long[infos.size()];
            int counter = 0;
            for (Iterator it = infos.iterator(); it.hasNext();) {
              TinyCollaborationTaskWPID info = (TinyCollaborationTaskWPID) it.next();
              taskWpIds[counter] = info.taskWPID;
              counter++;
            }
          }
        } else {
          String selected = "DISTINCT ," + ForumThreadTable.getQualifiedTableName(md, ForumThreadTable.getTableName4()) + ' ';
          // Same shape as the notify branch, but joined against the thread table and also
          // requiring thread type 2.
          String condition = ForumThreadTable.threadType.getFullName(md) + " = " + Integer.toString(2) + " AND ";
          condition += TaskTableDef.internalIdCol.getFullName(md) + " = " + ForumThreadTable.taskId.getFullName(md) + " AND ";
          condition += TaskTableDef.projectVersionCol.getFullName(md) + " = 0";
          ObjectStringBundle stringBundle = ProjectHierarchyManager.loadOverviewObjects(iDB, request.getTasks(), "com.selsaza.psnext.collaboration.TinyCollaborationTaskWPID", TaskTableDef.workPackageIdCol, condition, selected);

          if(stringBundle.message.length() > 0) {
            if(messages == null) { messages = new ArrayList(); }
            messages.add(stringBundle.message);
          }
          ArrayList infos = (ArrayList) stringBundle.objects;

          if(infos != null){
            threadTaskWpIds = new long[infos.size()];
            int counter = 0;
            for (Iterator it = infos.iterator(); it.hasNext();) {
              TinyCollaborationTaskWPID info = (TinyCollaborationTaskWPID) it.next();
              threadTaskWpIds[counter] = info.taskWPID;
              counter++;
            }
          }
        }
      }

      //find all of the ids related to organizations
      if (request.groups != null) {
        DBMetaData md = iDB.getMetaData();

        if(request.notify){
          // With notify, org ids come from the forum file table with no extra condition; otherwise
          // from threads of type 2.
          ObjectStringBundle stringBundle = ProjectHierarchyManager.loadOverviewObjects(iDB, request.getGroups(), "com.selsaza.psnext.collaboration.TinyCollaborationDocumentOrgID", ForumFileTable.orgId, "", "DISTINCT ");

          if(stringBundle.message.length() > 0) {
            if(messages == null) { messages = new ArrayList(); }
            messages.add(stringBundle.message);
          }
          ArrayList infos = (ArrayList) stringBundle.objects;

          if(infos != null){
            documentOrgIds = new long[infos.size()];
            int counter = 0;
            for (Iterator it = infos.iterator(); it.hasNext();) {
              TinyCollaborationDocumentOrgID info = (TinyCollaborationDocumentOrgID) it.next();
              documentOrgIds[counter] = info.orgID;
              counter++;
            }
          }
        } else {
          String selected = "DISTINCT ";
          String condition = ForumThreadTable.threadType.getFullName(md) + " = " + Integer.toString(2);
          ObjectStringBundle stringBundle = ProjectHierarchyManager.loadOverviewObjects(iDB, request.getGroups(), "com.selsaza.psnext.collaboration.TinyCollaborationThreadOrgID", ForumThreadTable.orgId, condition, selected);

          if(stringBundle.message.length() > 0) {
            if(messages == null) { messages = new ArrayList(); }
            messages.add(stringBundle.message);
          }
          ArrayList infos = (ArrayList) stringBundle.objects;

          if(infos != null){
            threadOrgIds = new long[infos.size()];

            int counter = 0;

            for (Iterator it = infos.iterator(); it.hasNext();) {
              TinyCollaborationThreadOrgID info = (TinyCollaborationThreadOrgID) it.next();
              threadOrgIds[counter] = info.threadOrgID;
              counter++;
            }
          }
        }
      }

      //if the request has the approved flag set, find the all of the related forum files and threads
      if(request.approved) {
        DBMetaData md = iDB.getMetaData();

        // With notify, only forum files are loaded and issues becomes an empty list; otherwise the
        // reverse, so neither list is null once approved is set.
        if(request.notify){
          // Joins each file to its poster in the person table and to its current version row,
          // limits it to org id 1, and orders it by file id with the highest first.
          String conditions = "WHERE " + ForumFileTable.posterId.getFullName(md) + " = " + PersonTable.internalId.getFullName(md);
          conditions += " AND (" + ForumFileTable.currentVersion.getFullName(md) + " = " + ForumFileVersionTable.internalId.getFullName(md);
          conditions += ")";
          conditions += " AND (" + ForumFileTable.internalId.getFullName(md) + " = " + ForumFileVersionTable.fileId.getFullName(md);
          conditions += ")";
          conditions += " AND (" + ForumFileTable.orgId.getFullName(md) + " = 1" + ")";
          conditions += " ORDER BY " + ForumFileTable.internalId.getFullName(md) + " DESC";
          forumFiles = CollaborationHierarchyResults.queryObjects(iDB, "com.selsaza.psnext.collaboration.ForumFile", conditions);
          issues = new ArrayList();
        } else {
          String conditions = "WHERE (";
          // Selects threads of type 0 or 2 in org 1, with the highest thread id first.
          conditions += "(" + ForumThreadTable.threadType.getFullName(md) + " = 0 OR " + ForumThreadTable.threadType.getFullName(md) + " = 2)";
          conditions += " AND (" + ForumThreadTable.orgId.getFullName(md) + " = 1" + ")";
          conditions += ") ORDER BY "  + ForumThreadTable.internalId.getFullName(md) + " DESC";
          issues = CollaborationHierarchyResults.queryObjects(iDB, "com.selsaza.psnext.collaboration.IssueObject", conditions);
          forumFiles = new ArrayList();
        }
      }
    } catch (Throwable e) {
      ErrorProcessing.report(e);
      if(messages == null) { messages = new ArrayList(); }
      // The text is the exception's toString, so the client sees its class name and message.
      messages.add(e.toString());
    }

    // True when at least one message exists, whether it came from a query bundle or a caught
    // failure.
    return (messages != null && messages.size() > 0);
  }

  /**
   * Creates className reflectively to run select with the given condition, then creates a fresh
   * instance for each result row and loads it. The class must therefore be a PersistentObject with
   * a public no-argument constructor. Rows keep the database order, and any failure, including an
   * unknown class name, becomes an ExtException.
   */
  public static ArrayList queryObjects(Database iDB, String className, String condition) throws ExtException {
    ArrayList result = new ArrayList();

    ResultSet rs = null;
    try {
      rs = ((PersistentObject) Class.forName(className).newInstance()).select(iDB, condition, null);

      while (rs.next()) {
        PersistentObject obj = (PersistentObject) Class.forName(className).newInstance();
        obj.loadFromResultSet(rs, iDB.getMetaData(), null);

        result.add(obj);
      }
    } catch (Throwable e) {
      throw ExtException.wrap(e, "Failed to gather data in CollaborationHierarchyResults.");
    } finally {
      // The result set is closed on both the success and the failure path.
      PersistentObject.close(rs);
    }

    return result;
  }

  /**
   * Write the object to a stream.
   * @param out ObjectOutput
   * @throws IOException
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The leading int is written before the fields and skipped by readExternal; the eleven objects
    // after it must stay in the same order on both sides.
    out.writeInt(0);
    out.writeObject(documentProjectIds);
    out.writeObject(threadProjectIds);
    out.writeObject(documentTaskIds);
    out.writeObject(taskWpIds);
    out.writeObject(threadTaskWpIds);
    out.writeObject(spareIds);
    out.writeObject(documentOrgIds);
    out.writeObject(threadOrgIds);
    out.writeObject(auxiliaryIds);
    out.writeObject(forumFiles);
    out.writeObject(issues);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Discards the leading int written by writeExternal.
    in.readInt();
    documentProjectIds = (long[]) in.readObject();
    threadProjectIds = (long[]) in.readObject();
    documentTaskIds = (long[]) in.readObject();
    taskWpIds = (long[]) in.readObject();
    threadTaskWpIds = (long[]) in.readObject();
    spareIds = (long[]) in.readObject();
    documentOrgIds = (long[]) in.readObject();
    threadOrgIds = (long[]) in.readObject();
    auxiliaryIds = (long[]) in.readObject();
    forumFiles = (List) in.readObject();
    issues = (List) in.readObject();
  }
}
