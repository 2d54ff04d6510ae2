/*
 * Builds the approval summary for one manager over a date range. The client sends a request over a
 * servlet connection, and the server reads it, queries the database and returns a list of
 * ApprovalPerson objects. On the server, buildApprovalSummaryData builds a map of people keyed by
 * internal id, then passes it through steps that add actual and planned timesheet rows, optional
 * forum threads and calendar status, each looking people up in that same map. Every query joins
 * the organization, person and user tables and keeps published resources of organizations whose
 * manager1Id equals the given organization id, plus an optional SQL filter clause.
 */
package com.selsaza.psnext.approval;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.UserTable;
import com.selsaza.psnext.framework.WorkScheduleList;
import com.selsaza.psnext.mywork.CalendarInputTable;
import com.selsaza.psnext.mywork.CalendarInputsStatus;
import com.selsaza.psnext.mywork.TimesheetSlotList;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.resourcemgr.PersonalResData;
import com.selsaza.psnext.resourcemgr.PersonalResDataTable;
import com.selsaza.psnext.servlet.PSServlet;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.ServletConnection;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ApprovalSummaryProcessor {
   /**
    * Failures while writing the server's response are logged here instead of being thrown.
    */
   private static Log log = Log.getLoggerFor(ApprovalSummaryProcessor.class);

/*
********************************************************************************
********************************************************************************
****************** Client-side methods *****************************************
********************************************************************************
********************************************************************************
 */

   /**
    * Gets approval summary data from the web server.
    *
    * @return a list of ApprovalPerson objects that were summarized by the server
    * @throws ExtException
    */
   public static List requestApprovalSummaryData(long rootOrgId, PlainDate startDate, PlainDate endDate,
                                                 boolean showThreads) throws ExtException {
      try {
         // One connection carries both the request and the response; the request is closed before
         // the response is read.
         ServletConnection servCon = new ServletConnection(Client.getServletBase(), "getApprovalSummaryData");

         // build the request
         servCon.getRequestStream().writeObject(Client.getReqHeader());
         // Fields follow the order that handleApprovalSummaryRequest reads them in: header, person
         // id, root organization id, start date, end date, thread flag; changing one side without
         // the other misaligns the stream.
         servCon.getRequestStream().writeLong(Client.getCurrentUser().getPersonID());
         servCon.getRequestStream().writeLong(rootOrgId);
         servCon.getRequestStream().writeObject(startDate);
         servCon.getRequestStream().writeObject(endDate);
         servCon.getRequestStream().writeBoolean(showThreads);

         // we are done with the request
         servCon.closeRequest();

         // check the identifier as a response
         servCon.getResponseReader();
         // Stays null when the response ends before a list arrives, so callers can receive null
         // rather than an empty list.
         List summaryData = null;
         try {
            summaryData = (List) servCon.getResponseStream().readObject();
         } catch (EOFException eof) {
            // no data to return
         }
         servCon.closeResponse();
         return summaryData;
      } catch (Throwable t) {
         // Any failure, including a failed cast of the response object, is wrapped into a single
         // ExtException.
         throw ExtException.wrap(t, "Failed while requesting approval summary data " +
                 "(ApprovalSummaryProcessor.getApprovalSummaryData()).");
      }
   }


/*
********************************************************************************
********************************************************************************
****************** Server-side methods *****************************************
********************************************************************************
********************************************************************************
 */

   public static void handleApprovalSummaryRequest(ObjectInputStream TSIn,
                                                   ObjectOutputStream TSOut,
                                                   SessionData sessionData) throws ExtException {
      List summaryList;
      try {
         // Reads follow the client's write order exactly, so the client's person id must still be
         // read to keep the stream aligned.
         DBReqHeader reqHeader = (DBReqHeader) TSIn.readObject();
         TSIn.readLong(); // the client's person id: the session's own is the one that counts
         long currentUserInternalId = sessionData.getInternalPersonID();
         // This id is what every query matches against an organization's manager1Id, and
         // buildApprovalSummaryData compares it with the session person's id to choose its path.
         long currentOrgInternalId = TSIn.readLong();
         PlainDate startDate = (PlainDate) TSIn.readObject();
         PlainDate endDate = (PlainDate) TSIn.readObject();
         boolean showThreads = TSIn.readBoolean();
         TSIn.close();

         // prepare summary data for the client
         summaryList = buildApprovalSummaryData(reqHeader, sessionData, currentUserInternalId, currentOrgInternalId,
                 startDate, endDate, showThreads);
      } catch (Throwable t) {
         // A failure while reading or building is thrown, and nothing is written to the output.
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.doGetApprovalSummaryReq()).");
      }

      // send identifier response to client
      try {
         // The "basicSuccess" string goes ahead of the list; a failure while writing either one is
         // logged, not thrown.
         TSOut.writeObject("basicSuccess");
         TSOut.writeObject(summaryList);
         TSOut.flush();
      } catch (Throwable t) {
         ExtException e = ExtException.wrap(t, "Failed while writing identifier response " +
                 "(ApprovalSummaryProcessor.doGetApprovalSummaryReq()).");
         log.error(e.buildReport());
      }
   }

   public static List buildApprovalSummaryData(DBReqHeader reqHeader, SessionData sessionData, long currentUserInternalId,
                                               long currentOrgInternalId, PlainDate startDate, PlainDate endDate,
                                               boolean showThreads) throws ExtException {

      // The domain configuration is found by the connection parameters' domain path and supplies
      // the server sandbox copy.
      DomainConfig config = PSServlet.getConfigData(reqHeader.getConnParam().getDomainPath());
      Database pDB = null;
      List summaryList = null;
      // Collects people from every pass and is returned as the result.
      ApprovalPersonList approvalPersonList = new ApprovalPersonList();

      try {
         // normalize the start and end dates
         startDate.setTime(startDate.getTime());
         endDate.setTime(endDate.getTime());

         pDB = new Database(reqHeader.getConnParam(), reqHeader.getMetaData(), reqHeader.getTimeout());
         // The sandbox copy is used only to build the organization filter clauses.
         Sandbox sb = config.getServerSandboxCopy(pDB, sessionData);

         // When the organization id differs from the session person's id, the steps run once for
         // each clause from Organization.buildPersonFilterClauses, each wrapped as " AND (clause)"
         // and appended to every query, and people from all passes go into one list.
         if (currentOrgInternalId != currentUserInternalId) {
            List orgFilterList = Organization.buildPersonFilterClauses(currentUserInternalId,
                                                                       sb,
                                                                       pDB.getMetaData(), false);
            for (Iterator it = orgFilterList.iterator(); it.hasNext(); ) {
               String personClause = " AND (" + (String) it.next() + ")";
               // buildPersonList must run first in each pass, because every later step looks
               // people up in the map it returns.
               HashMap summaryMap = buildPersonList(pDB, currentOrgInternalId, personClause);

               // assignActualHours also runs assignPlannedHours, so planned rows attach to the
               // actual rows already on each person.
               assignActualHours(pDB, summaryMap, currentOrgInternalId, personClause, startDate, endDate);
               if (showThreads)
                  assignForumThreadHours(pDB, summaryMap, currentOrgInternalId, personClause, startDate, endDate);

               // get the calendar input status for the logins.
               assignCalStatus(pDB, summaryMap, currentOrgInternalId, personClause, startDate, endDate);
               approvalPersonList.addAll(summaryMap.values());
            }
         } else {
            // A single pass with an empty filter clause.
            HashMap summaryMap = buildPersonList(pDB, currentOrgInternalId, "");
            assignActualHours(pDB, summaryMap, currentOrgInternalId, "", startDate, endDate);
            if (showThreads)
               assignForumThreadHours(pDB, summaryMap, currentOrgInternalId, "", startDate, endDate);
            assignCalStatus(pDB, summaryMap, currentOrgInternalId, "", startDate, endDate);
            approvalPersonList.addAll(summaryMap.values());
         }
         // Filter out users inactive over the period, unless selected.
         for (Iterator it = approvalPersonList.iterator(); it.hasNext(); ) {
            ApprovalPerson item = (ApprovalPerson) it.next();
            // A person is dropped when they become active only after endDate or stay active only
            // until before startDate, unless selected. Example: activeUntil before startDate and
            // not selected means removed; the same person when selected is kept; a null activeFrom
            // or activeUntil never causes removal.
            if (((item.getActiveFrom() != null && item.getActiveFrom().after(endDate)) ||
                 (item.getActiveUntil() != null && item.getActiveUntil().before(startDate))) &&
                !item.isSelected()) {
               it.remove();
            }
         }

         if (pDB != null) {
            pDB.getConnection().close();
         }

      } catch (Throwable t) {
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.doGetApprovalSummaryData()).");
      } finally {
         // The finally block closes the connection on the failure path too; an SQLException from
         // that close is ignored.
         try {
            if (pDB != null) {
               pDB.getConnection().close();
            }
         } catch (SQLException e) {
         }
      }

      // return summary data
      summaryList = approvalPersonList;
      return summaryList;
   }

   /**
    * Loads each published person whose organization's manager1Id equals the given id and who
    * matches the filter clause, keyed by internal id as a Long, so a repeated id keeps its last
    * row; it then sets regular hours for these people.
    */
   private static HashMap buildPersonList(Database pDB,
                                          long currentOrgInternalId,
                                          String approvalFilterClause) throws ExtException {
      HashMap personMap = new HashMap();
      ResultSet rs = null;
      try {
         ApprovalPerson approvalPerson = new ApprovalPerson();
         DBMetaData metaData = pDB.getMetaData();
         // The qualifier names one more table after a leading comma and then the WHERE conditions;
         // the filter clause is appended as it stands, so it must be empty or begin with " AND ".
         String qualifier = "," + OrganizationTable.getQualifiedTableName(metaData, OrganizationTable.tableName()) +
                            " WHERE " + OrganizationTable.internalId.getFullName(metaData) +
                            " = " + PersonTable.orgId.getFullName(metaData) + " AND " +
                            UserTable.personIdColumn.getFullName(metaData) + " = " + PersonTable.internalId.getFullName(metaData) +
                            " AND " + PersonTable.publishedRes.getFullName(metaData) +
                            " = '1' AND " + OrganizationTable.manager1Id.getFullName(metaData) +
                            " = " + currentOrgInternalId + approvalFilterClause;
         // This instance only drives the select; each row is loaded into a new ApprovalPerson.
         rs = approvalPerson.select(pDB, qualifier, null);


         while (rs.next()) {
            ApprovalPerson aPerson = new ApprovalPerson();
            aPerson.loadFromResultSet(rs, pDB.getMetaData(), null);
            personMap.put(new Long(aPerson.getInternalId()), aPerson);
         }

      } catch (Throwable t) {
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.buildPersonList()).");
      } finally {
         PersistentObject.close(rs);
      }

      // Runs after the result set is closed, with the same organization id and filter clause, so
      // it covers the same people.
      assignPersonalResInternalVersion(pDB, personMap, currentOrgInternalId, approvalFilterClause);

      return personMap;
   }

   /**
    * Attaches planned assignment data to the people in summaryData; an assignment counts when it
    * overlaps the period, which means it starts on or before endDate and finishes on or after
    * startDate.
    */
   public static void assignPlannedHours(Database pDB,
                                         Map summaryData,
                                         long currentOrgInternalId,
                                         String approvalFilterClause,
                                         PlainDate startDate,
                                         PlainDate endDate) throws ExtException {
      ResultSet rs = null;
      try {
         DBMetaData metaData = pDB.getMetaData();
         String qualifier = "," + OrganizationTable.getQualifiedTableName(metaData, OrganizationTable.tableName()) +
                            "," + PersonTable.getQualifiedTableName(metaData, PersonTable.getTableName18()) +
                            "," + UserTable.getQualifiedTableName(metaData, UserTable.tableName()) +
                            " WHERE " + OrganizationTable.internalId.getFullName(metaData) +
                            " = " + PersonTable.orgId.getFullName(metaData) + " AND " +
                            PersonTable.internalId.getFullName(metaData) + " = " +
                            AssignmentTableDef.resourceId.getFullName(metaData) + " AND " +
                            UserTable.personIdColumn.getFullName(metaData) + " = " +
                            PersonTable.internalId.getFullName(metaData) +
                            " AND " + PersonTable.publishedRes.getFullName(metaData) +
                            " = '1' AND " + OrganizationTable.manager1Id.getFullName(metaData) +
                            " = " + currentOrgInternalId + approvalFilterClause +
                            " AND " + AssignmentTableDef.start.getFullName(metaData) +
                            " <= " + endDate.formatTimestampNoMillis() +
                            " AND " + AssignmentTableDef.finish.getFullName(metaData) +
                            " >= " + startDate.formatTimestampNoMillis();
         // This instance only drives the select; each row gets its own new SummaryPlannedInfo,
         // which is handed to setPlannedInfo.
         rs = new SummaryPlannedInfo().select(pDB, qualifier, null);
         while (rs.next()) {
            SummaryPlannedInfo info = new SummaryPlannedInfo();
            info.loadFromResultSet(rs, pDB.getMetaData(), null);

            // The timesheet object is matched by task, resource and project uid; a match receives
            // the planned info, otherwise a new empty object is added to the person first.
            ApprovalPerson person = (ApprovalPerson) summaryData.get(new Long(info.getAssignmentUid()));
            ApprovalTimesheetObject tobj = person.findTimesheetObject(info.getTaskUid(),
                                                                      info.getResourceUid(),
                                                                      info.getProjectUid());
            if (tobj == null) {
               tobj = new ApprovalTimesheetObject();
               person.addTimesheetObject(tobj);
            }
            tobj.setPlannedInfo(info);
         }
      } catch (Throwable t) {
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.assignPlannedHours()).");
      } finally {
         PersistentObject.close(rs);
      }
   }

   /**
    * Adds forum threads of type 1 on tasks at project version 0 whose actual finish is after a
    * cutoff one year before startDate, or is not yet set.
    */
   public static void assignForumThreadHours(Database pDB,
                                             Map summaryData,
                                             long currentOrgInternalId,
                                             String approvalFilterClause,
                                             PlainDate startDate,
                                             PlainDate endDate) throws ExtException {
      ResultSet rs = null;
      try {
         DBMetaData metaData = pDB.getMetaData();
         // startDate is cloned so that subtracting a year does not shift the start date used by
         // the caller's later steps.
         PlainDate threadCutoff = (PlainDate) startDate.clone();
         threadCutoff.subtractYears(1);
         String qualifier = "," + OrganizationTable.getQualifiedTableName(metaData, OrganizationTable.tableName()) +
                            "," + TaskTableDef.getQualifiedTableName(metaData, TaskTableDef.tableName()) +
                            "," + UserTable.getQualifiedTableName(metaData, UserTable.tableName()) +
                            " WHERE " + ForumThreadTable.taskId.getFullName(metaData) +
                            " = " + TaskTableDef.internalIdCol.getFullName(metaData) + " AND " +
                            OrganizationTable.internalId.getFullName(metaData) +
                            " = " + PersonTable.orgId.getFullName(metaData) + " AND " +
                            PersonTable.internalId.getFullName(metaData) + " = " +
                            ForumThreadTable.resourceId.getFullName(metaData) + " AND " +
                            UserTable.personIdColumn.getFullName(metaData) + " = " +
                            PersonTable.internalId.getFullName(metaData) +
                            " AND " + PersonTable.publishedRes.getFullName(metaData) +
                            " = '1' AND " + OrganizationTable.manager1Id.getFullName(metaData) +
                            " = " + currentOrgInternalId + approvalFilterClause +
                            " AND " + ForumThreadTable.threadType.getFullName(metaData) +
                            " = 1" +
                            " AND " + TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0" +
                            " AND (" + TaskTableDef.actualFinishCol.getFullName(metaData) + " > " + threadCutoff.formatTimestampNoMillis() +
                            " OR " + TaskTableDef.actualFinishCol.getFullName(metaData) + " IS NULL)";

         rs = new ForumThread().select(pDB, qualifier, null);

         while (rs.next()) {
            ForumThread thread = new ForumThread();
            thread.loadFromResultSet(rs, pDB.getMetaData(), null);
            // Each thread finds its person through its last reply id and its timesheet object
            // through parent, forum and task ids; a new timesheet object is added when none
            // matches.
            ApprovalPerson person = (ApprovalPerson) summaryData.get(new Long(thread.getLastReplyId()));
            ApprovalTimesheetObject tobj = person.findTimesheetObject(thread.getParentId(),
                                                                      thread.getForumId(),
                                                                      thread.getTaskId());
            if (tobj == null) {
               tobj = new ApprovalTimesheetObject();
               person.addTimesheetObject(tobj);
            }
            tobj.attachThread(thread);
         }
      } catch (Throwable t) {
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.assignPlannedHours()).");
      } finally {
         PersistentObject.close(rs);
      }
   }


   /**
    * Loads timesheet rows for the same people on tasks at project version 0 whose actual start is
    * on or before endDate and whose completed date is on or after startDate, trims their slot
    * lists, attaches them to their people, and then adds planned data.
    */
   public static void assignActualHours(Database pDB,
                                        Map approvalPersonMap,
                                        long currentOrgInternalId,
                                        String approvalFilterClause,
                                        PlainDate startDate,
                                        PlainDate endDate) throws ExtException {
      ResultSet rs = null;
         try {
            ApprovalTimesheetObject summaryActualInfo = new ApprovalTimesheetObject();
            DBMetaData metaData = pDB.getMetaData();
            String qualifier = "," + OrganizationTable.getQualifiedTableName(metaData, OrganizationTable.tableName()) +
                               "," + PersonTable.getQualifiedTableName(metaData, PersonTable.getTableName18()) +
                               "," + UserTable.getQualifiedTableName(metaData, UserTable.tableName()) +
                               "," + TaskTableDef.getQualifiedTableName(metaData, TaskTableDef.tableName()) +
                               " WHERE " + OrganizationTable.internalId.getFullName(metaData) +
                               " = " + PersonTable.orgId.getFullName(metaData) + " AND " +
                               PersonTable.internalId.getFullName(metaData) + " = " +
                               TimesheetTableDef.resourceIdCol.getFullName(metaData) + " AND " +
                               UserTable.personIdColumn.getFullName(metaData) + " = " +
                               PersonTable.internalId.getFullName(metaData) +
                               " AND " + TaskTableDef.internalIdCol.getFullName(metaData) +
                               " = " + TimesheetTableDef.taskIdCol.getFullName(metaData) +
                               " AND " + PersonTable.publishedRes.getFullName(metaData) +
                               " = '1' AND " + OrganizationTable.manager1Id.getFullName(metaData) +
                               " = " + currentOrgInternalId + approvalFilterClause +
                               " AND " + TaskTableDef.projectVersionCol.getFullName(metaData) + " = 0" +
                               " AND " + TimesheetTableDef.actualStartCol.getFullName(metaData) +
                               " <= " + endDate.formatTimestampNoMillis() +
                               " AND " + TimesheetTableDef.completedDateCol.getFullName(metaData) +
                               " >= " + startDate.formatTimestampNoMillis();

            rs = summaryActualInfo.select(pDB, qualifier, null);
            while (rs.next()) {
               ApprovalTimesheetObject ati = new ApprovalTimesheetObject();
               ati.loadFromResultSet(rs, pDB.getMetaData(), null);

               // The row's resourceId picks its person from the map built by buildPersonList.
               ApprovalPerson person = (ApprovalPerson) approvalPersonMap.get(new Long(ati.resourceId));

               // drop slots lying more than a week outside the summary period
               TimesheetSlotList slotList = ati.getSlotList();
               if(slotList != null && slotList.count()>0) {
                   // 604800000 ms is seven days. Example: with startDate at millis S, slots below
                   // S minus 604800000 are cut, and slots above endDate plus the same amount are
                   // cut; the same pair of cuts is applied to all three slot lists, each only when
                   // it is present and non-empty.
                   slotList.restrict(0L, startDate.getMillis() - 604800000L);
                   slotList.restrict(endDate.getMillis() + 604800000L, Long.MAX_VALUE);
               }

               TimesheetSlotList slotList2nd = ati.getOtherSlotList();
               if(slotList2nd != null && slotList2nd.count()>0) {
                   slotList2nd.restrict(0L, startDate.getMillis() - 604800000L);
                   slotList2nd.restrict(endDate.getMillis() + 604800000L, Long.MAX_VALUE);
               }

               TimesheetSlotList secondSlots = ati.getSecondSlotList();
               if(secondSlots!=null && secondSlots.count()>0){
                 secondSlots.restrict(0L, startDate.getMillis() - 604800000L);
                 secondSlots.restrict(endDate.getMillis() + 604800000L, Long.MAX_VALUE);
               }
               // Violations come only from the primary slot list and only over startDate to
               // endDate, not over the added week margins.
               person.addTimesheetObject(ati);
               if (slotList != null)
                  person.setTimeRuleViolations(slotList.getViolations(startDate.getMillis(), endDate.getMillis()));
            }
         } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed while getting approval summary data " +
                    "(ApprovalSummaryProcessor.assignActualHours()).");
         } finally {
            // The actual rows' result set is closed before the planned hours are queried.
            PersistentObject.close(rs);
         }

      // assign planned hours too.  it will be linked together in each ApprovalPerson as a
      // matching ApprovalTimesheetObject
      assignPlannedHours(pDB, approvalPersonMap, currentOrgInternalId, approvalFilterClause, startDate, endDate);
   }

   /**
    * Sets calendar status and overtime hours for people whose person start date is empty or on or
    * before endDate and whose person end date is empty or on or after startDate.
    */
   public static void assignCalStatus(Database pDB,
                                      Map approvalPersonMap,
                                      long currentOrgInternalId,
                                      String approvalFilterClause,
                                      PlainDate startDate,
                                      PlainDate endDate) throws ExtException {
      ResultSet rs = null;
      try {
         DBMetaData metaData = pDB.getMetaData();
         // One status object is reused, and each row overwrites it before its values are copied
         // into the person.
         CalendarInputsStatus status = new CalendarInputsStatus();
         String qualifier = "," + OrganizationTable.getQualifiedTableName(metaData, OrganizationTable.tableName()) +
                            "," + PersonTable.getQualifiedTableName(metaData, PersonTable.getTableName18()) +
                            "," + UserTable.getQualifiedTableName(metaData, UserTable.tableName()) +
                            " WHERE " + OrganizationTable.internalId.getFullName(metaData) +
                            " = " + PersonTable.orgId.getFullName(metaData) + " AND " +
                            PersonTable.internalId.getFullName(metaData) + " = " +
                            CalendarInputTable.personIdColumn.getFullName(metaData) + " AND " +
                            UserTable.personIdColumn.getFullName(metaData) + " = " +
                            PersonTable.internalId.getFullName(metaData) +
                            " AND " + PersonTable.publishedRes.getFullName(metaData) +
                            " = '1' AND " + OrganizationTable.manager1Id.getFullName(metaData) +
                            " = " + currentOrgInternalId + approvalFilterClause +
                            " AND (" + PersonTable.startDate.getFullName(metaData) +
                            " IS NULL OR " + PersonTable.startDate.getFullName(metaData) +
                            " <= " + endDate.formatTimestampNoMillis() + ")" +
                            " AND (" + PersonTable.endDate.getFullName(metaData) +
                            " IS NULL OR " + PersonTable.endDate.getFullName(metaData) +
                            " >= " + startDate.formatTimestampNoMillis() + ")";

         rs = status.select(pDB, qualifier, null);
         while (rs.next()) {
            status.loadFromResultSet(rs, pDB.getMetaData(), null);
            ApprovalPerson person = (ApprovalPerson) approvalPersonMap.get(new Long(status.getUserId()));
            person.setStatus(status.getStatus());
            // Overtime hours are taken from the status's getInternalVersion value.
            person.setOvertimeHours(status.getInternalVersion());
         }
      } catch (Throwable t) {
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.assignCalStatus()).");
      } finally {
         PersistentObject.close(rs);
      }
   }

   /**
    * Sets regular hours for the people from their personal resource data rows, under the same
    * organization and filter conditions as buildPersonList.
    */
   public static void assignPersonalResInternalVersion(Database pDB,
                                                       Map ApprovalData,
                                                       long currentOrgInternalId,
                                                       String approvalFilterClause) throws ExtException {
      ResultSet rs = null;
      try {
         Sandbox.PersistentWorkScheduleList workSchedules = new Sandbox.PersistentWorkScheduleList();
         // Work schedules are loaded once, and the same list is applied to every row.
         workSchedules.load(pDB);
         WorkScheduleList schedList = workSchedules.getList();
         DBMetaData metaData = pDB.getMetaData();
         PersonalResData result = new PersonalResData();
         String qualifier = "," + OrganizationTable.getQualifiedTableName(metaData, OrganizationTable.tableName()) +
                            "," + PersonTable.getQualifiedTableName(metaData, PersonTable.getTableName18()) +
                            "," + UserTable.getQualifiedTableName(metaData, UserTable.tableName()) +
                            " WHERE " + OrganizationTable.internalId.getFullName(metaData) +
                            " = " + PersonTable.orgId.getFullName(metaData) + " AND " +
                            PersonTable.internalId.getFullName(metaData) + " = " +
                            PersonalResDataTable.personIdCol.getFullName(metaData) + " AND " +
                            UserTable.personIdColumn.getFullName(metaData) + " = " +
                            PersonTable.internalId.getFullName(metaData) +
                            " AND " + PersonTable.publishedRes.getFullName(metaData) +
                            " = '1' AND " + OrganizationTable.manager1Id.getFullName(metaData) +
                            " = " + currentOrgInternalId + approvalFilterClause;
         rs = result.select(pDB, qualifier, null);
         while (rs.next()) {
            // The single result object is reloaded for each row; regular hours are read before
            // applyWorkSchedules runs on it.
            result.loadFromResultSet(rs, pDB.getMetaData(), null);
            ApprovalPerson aPerson = (ApprovalPerson) ApprovalData.get(new Long(result.getPersonId()));
            aPerson.setRegularHours(result.getInternalVersion());
            result.applyWorkSchedules(schedList);
         }
      } catch (Throwable t) {
         throw ExtException.wrap(t, "Failed while getting approval summary data " +
                 "(ApprovalSummaryProcessor.assignPersonalResInternalVersion()).");
      } finally {
         PersistentObject.close(rs);
      }

   }
}
