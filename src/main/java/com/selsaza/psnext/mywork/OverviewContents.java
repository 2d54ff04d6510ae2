/*
 * Collects one user's overview alerts: overdue and upcoming issues, unsubmitted timesheet periods,
 * and overdue or rejected, missing and upcoming managed tasks, assignments and timesheet
 * estimates. loadFromDatabase is the entry point; it loads the TimeTrackingObject, reads four
 * overview flags that switch each alert group on or off, fills the project and work-package lists
 * through ProjectHierarchyManager, and then runs the loaders that read those lists. Each loader
 * builds a SQL where-clause as a string and hands it to OverviewRequestProcessor, which returns
 * the matching objects. Order matters: loadUnsubmittedTimesheets sets two timesheet fields that
 * loadMissingTimesheetEstimates reads later. Most loaders catch their own failures and append them
 * to mErrors, so one failing step leaves its list empty or partial while the later steps still
 * run.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.collaboration.IssueObject;
import com.selsaza.psnext.collaboration.IssueType;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.AssignmentTableDef;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.ObjectStringBundle;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.OrganizationHierarchyManager;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.Person;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.setup.TimeTrackingObject;
import com.selsaza.psnext.sysadmin.UserList;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * Holds the computed alert lists as public fields so a caller can read them directly after a load.
 * The ProjectHierarchyManager and TimeTrackingObject are transient, so they are null after
 * deserialization. The manager is recreated on demand by loadFromDatabase and
 * setTaskNamesForIssueLists, while mTTO is reloaded only by loadFromDatabase.
 */
public class OverviewContents implements Serializable {
	public static final long serialVersionUID = -3856530221870806557L;

	/**
	 * These default to true and are overwritten from the overview configuration at the start of
	 * each load. Each flag gates both the loading of its project lists and the loaders that read
	 * those lists.
	 */
	public boolean mHasIssues = true;
	public boolean mHasTimesheets = true;
	public boolean mHasManagedTasks = true;
	public boolean mHasAssignments = true;

	/**
	 * Most loaders clear or replace their target list before filling it, so a second load does not
	 * pile results on top of the first. mUnsubmittedTimesheets is only ever added to.
	 */
	public ArrayList mOverdueIssues = new ArrayList();
	public ArrayList mUpcomingIssues = new ArrayList();
	public ArrayList mUnsubmittedTimesheets = new ArrayList();
	public ArrayList mOverdueOrRejectedManagedTasks = new ArrayList();
	public ArrayList mOverdueOrRejectedAssignments = new ArrayList();
	public ArrayList mOverdueOrRejectedTimesheetEstimates = new ArrayList();
	public ArrayList mUpcomingManagedTasks = new ArrayList();
	public ArrayList mUpcomingAssignments = new ArrayList();
	public ArrayList mUpcomingTimesheetEstimates = new ArrayList();
	public ArrayList mMissingManagedTasks = new ArrayList();
	public ArrayList mMissingAssignments = new ArrayList();
	public ArrayList mMissingTimesheetEstimates = new ArrayList();

	/**
	 * These stay null until loadFromDatabase assigns the value of a ProjectHierarchyManager
	 * bundle. The loaders cast each element to MyWorkProject and read its internal id and tracking
	 * options. A list is only iterated under the same flag that loaded it, so a loader never sees
	 * it null.
	 */
	public ArrayList mManagedProjects = null; // managed projects
	public ArrayList mManagedWorkPackages = null; // managed work packages
	public ArrayList mAssignedProjects = null; // assigned projects
	public ArrayList mAssignedWorkPackages = null; // assigned work packages
	/**
	 * Unlike the managed and assigned lists, these start empty. The timesheet block of
	 * loadFromDatabase then replaces them with bundle values.
	 */
	public ArrayList mTimesheetProjects = new ArrayList(); // timesheet projects
	public ArrayList mTimesheetWorkPackages = new ArrayList(); // timesheet
																// work packages
	public LinkedNodeList mManagedTaskParents = null;
	/**
	 * Keys are task ids written as decimal strings and values are task names.
	 * setTaskNamesForIssueLists fills it and setIssueNames reads it with the same key form, so
	 * both sides must keep using Long.toString.
	 */
	public HashMap mIssueTaskNameMap = new HashMap();

	/**
	 * Start of the oldest of the five timesheet periods examined by loadUnsubmittedTimesheets.
	 * loadMissingTimesheetEstimates formats it into its query, so loadUnsubmittedTimesheets must
	 * run first. If it is still null at that point, the call on it throws and that loader records
	 * the error instead of returning results.
	 */
	private PlainDate fifthPeriodUnsubmittedTimesheetDate;
	/**
	 * Status found for the newest of the five periods, or 0 when that period was not fully
	 * covered. loadMissingTimesheetEstimates keeps its results only while this is below 3.
	 */
	private int statusOfLastTimesheetInPeriod;

	private Person mUser = null;
	private TimeZone mTimeZone = null;
	/**
	 * Error report text that builds up during a load and is returned by loadFromDatabase. An empty
	 * string means every step succeeded.
	 */
	private String mErrors = "";
	private transient ProjectHierarchyManager mgr = null;
	private transient TimeTrackingObject mTTO = null;

	public OverviewContents() {
	}

	/**
	 * Fills every enabled alert group for the user and returns mErrors. The timezone fixes what
	 * "today" is for issues and due dates. The timesheet scale sets how long a timesheet period
	 * is.
	 */
	public String loadFromDatabase(Database db, Person user, TimeZone timezone, TimeScale timesheetTimeScale,
			DBReqHeader DBReqHeader, SessionData sessionData) {

		mUser = user;
		mTimeZone = timezone;

		// A load failure is recorded and ends the load here, because the configuration reads that
		// follow depend on mTTO being non-null.
		try {
			mTTO = TimeTrackingObject.load(db);
		} catch (Throwable e) {
			addError(e);
			return mErrors;
		}

		// mTTO is known to be non-null here because the failure branch above returned early.
		mHasIssues = mTTO.getOverviewConfig().getShowIssueAlerts();
		mHasTimesheets = mTTO.getOverviewConfig().getShowTimesheetAlerts();
		mHasManagedTasks = mTTO.getOverviewConfig().getShowManagedProjectAlerts();
		mHasAssignments = mTTO.getOverviewConfig().getShowAssignmentProjectAlerts();

		long uid = user.getPersonId();

		// Issues do not depend on the project lists, so they are loaded before those lists exist.
		if (mHasIssues) {
			loadIssues(db, DBReqHeader, sessionData);
		}

		// This runs ahead of the timesheet estimate loaders below because it sets
		// fifthPeriodUnsubmittedTimesheetDate and statusOfLastTimesheetInPeriod, which they read.
		if (mHasTimesheets) {
			loadUnsubmittedTimesheets(db, timesheetTimeScale);
		}

		// mgr is null on the first load and after deserialization, because it is transient.
		if (mgr == null) {
			mgr = new ProjectHierarchyManager();
		}

		ObjectStringBundle bundle = null;

		if (mHasManagedTasks) {
			bundle = mgr.queryManagedProjects(uid, db);

			// Every bundle carries error text along with its value. The separator naming the call
			// is written only when earlier errors exist, so the first error in the report has no
			// leading separator. The value is still used after errors are reported.
			if (bundle.errors.length() > 0) {
				if (mErrors.length() > 0)
					mErrors += "----------------------serverGetAllManagedProjectsForUser";
				mErrors += bundle.errors;
			}

			mManagedProjects = (ArrayList) bundle.value;

			bundle = mgr.queryManagedWorkPackages(uid, -1L, db);

			if (bundle.errors.length() > 0) {
				if (mErrors.length() > 0)
					mErrors += "----------------------serverGetAllManagedWorkPackagesForUser";
				mErrors += bundle.errors;
			}

			mManagedWorkPackages = (ArrayList) bundle.value;
		}

		if (mHasAssignments) {
			// The same call is made here with 2 and in the timesheet block with 1, filling
			// mAssignedProjects and mTimesheetProjects. The same two numbers reappear as the
			// tracking-source value in the assignment and timesheet queries below.
			bundle = mgr.loadProjects(uid, 2, db);

			if (bundle.errors.length() > 0) {
				if (mErrors.length() > 0)
					mErrors += "----------------------serverGetAllAssignedProjectsForResource";
				mErrors += bundle.errors;
			}

			mAssignedProjects = (ArrayList) bundle.value;

			bundle = mgr.queryAssignedWorkPackages(uid, 2, db);

			if (bundle.errors.length() > 0) {
				if (mErrors.length() > 0)
					mErrors += "----------------------serverGetAllAssignedWorkPackagesForResource";
				mErrors += bundle.errors;
			}

			mAssignedWorkPackages = (ArrayList) bundle.value;
		}

		if (mHasTimesheets) {
			bundle = mgr.loadProjects(uid, 1, db);

			if (bundle.errors.length() > 0) {
				if (mErrors.length() > 0)
					mErrors += "----------------------serverGetAllAssignedProjectsForResource";
				mErrors += bundle.errors;
			}

			mTimesheetProjects = (ArrayList) bundle.value;

			bundle = mgr.queryAssignedWorkPackages(uid, 1, db);

			if (bundle.errors.length() > 0) {
				if (mErrors.length() > 0)
					mErrors += "----------------------serverGetAllAssignedWorkPackagesForResource";
				mErrors += bundle.errors;
			}

			mTimesheetWorkPackages = (ArrayList) bundle.value;
		}

		// These loaders run only after all project lists are in place, because each one iterates
		// one of them to build its per-project clauses.
		if (mHasManagedTasks) {
			loadOverdueOrRejectedManagedTasks(db);
			loadMissingManagedTasks(db);
			loadUpcomingManagedTasks(db);
		}
		if (mHasAssignments) {
			loadOverdueOrRejectedAssignments(db);
			loadMissingAssignments(db);
			// The shared upcoming loader gets its target list, its project list and a flag. false
			// pairs it with mAssignedProjects and tracking source 2.
			loadUpcomingAssignments(db, mUpcomingAssignments, mAssignedProjects, false);
		}
		if (mHasTimesheets) {
			loadOverdueOrRejectedTimesheetEstimates(db);
			loadMissingTimesheetEstimates(db);
			// true pairs the shared loader with mTimesheetProjects and tracking source 1, and
			// sends results to mUpcomingTimesheetEstimates.
			loadUpcomingAssignments(db, mUpcomingTimesheetEstimates, mTimesheetProjects, true);
		}

		return mErrors;
	}

	/**
	 * Finds leaf, open tasks that the user manages as first manager, in active current-version
	 * projects with tracking source 4 or 3. A task qualifies when it finishes before its project's
	 * effective due date and is less than fully complete. It must also be absent from the NOT IN
	 * subselect, which lists the ids of TaskInputTable rows whose task belongs to the listed
	 * projects. Each query string begins with a comma and the project table name and then WHERE,
	 * so it extends a table list rather than forming a complete statement.
	 */
	private void loadMissingManagedTasks(Database db) {
		// The query is split into chunks so that each statement stays below a
		// length limit.

		LinkedNodeList taskIDs = new LinkedNodeList();

		try {
			mMissingManagedTasks.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND ((" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(4) + ")";
			querybody += " OR (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(3) + "))";
			querybody += " AND (" + TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')";
			querybody += " AND (" + TaskTableDef.closedCol.getFullName(dbmetadata) + " = '0')";
			querybody += " AND (";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += "(";
			querybody += TaskTableDef.manager1IdCol.getFullName(dbmetadata) + " = " + Long.toString(uid);
			querybody += ")";
			querybody += " AND (((";
			// openingBracket keeps everything up to the groups that will hold the per-project
			// due-date disjunction. querybody is then reused for the NOT IN part, which comes
			// after that disjunction and before the project list.
			openingBracket = querybody;
			querybody = ") AND (";
			querybody += TaskTableDef.internalIdCol.getFullName(dbmetadata) + " NOT IN (SELECT "
					+ TaskInputTable.taskId.getFullName(dbmetadata) + " FROM ";
			querybody += TaskInputTable.getQualifiedTableName(db.getMetaData(), TaskInputTable.tableName());
			querybody += "," + TaskTableDef.getQualifiedTableName(db.getMetaData(), TaskTableDef.tableName());
			querybody += " WHERE (";
			querybody += "(" + TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ TaskInputTable.taskId.getFullName(dbmetadata) + ") AND (";
			// Appended last, after the project list, to end the groups opened in openingBracket
			// and inside the subselect.
			String closingBrackets = ")))))))";

			Iterator iter = mManagedProjects.iterator();
			boolean first = true;
			String duedates = "";
			String projectlist = "";
			while (iter.hasNext()) {
				String projectDueDate = "";
				String projectCondition = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				// When the effective due date is still ahead of today it comes back as 1 ms. The
				// finish comparison then uses a date at the very start of the epoch.
				long duedate = getEffectiveDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				// first is reset at every chunk break, so no chunk starts its disjunction with "
				// OR ".
				if (!first) {
					projectDueDate += " OR ";
					projectCondition += " OR ";
				} else
					first = false;

				// Each project gets two clauses. The due-date clause goes into the outer filter,
				// and the bare project-id clause goes into the subselect's project list.
				projectDueDate += "((" + TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ") AND ";
				projectDueDate += "(" + TaskTableDef.finishCol.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + " OR ";
				projectDueDate += "((" + TaskTableDef.finishCol.getFullName(dbmetadata)
						+ " IS NOT NULL) AND (" + TaskTableDef.finishCol.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + "))) AND (";
				projectDueDate += TaskTableDef.percentCompleteCol.getFullName(dbmetadata) + " < 1.0 ))";

				projectCondition += "(" + TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ")";

				projectlist += projectCondition;
				duedates += projectDueDate;

				// chunkify
				if (projectlist.length() + duedates.length() > 9000) {
					// A chunk is closed once the project list and due-date text together pass 9000
					// characters, so a chunk can overrun by at most one project's clauses. For
					// example, at about 600 characters per project, 15 projects give 9000, which
					// is not over the limit, and the 16th gives 9600 and closes the chunk.
					String queryString = openingBracket + duedates + querybody + projectlist + closingBrackets;

					taskIDs.add(queryString);

					projectlist = "";
					duedates = "";
					first = true;
				}
			}

			// This emits the last partial chunk. With no managed projects no query is built, and
			// mMissingManagedTasks stays empty after the clear above.
			if (projectlist.length() > 0) {
				String queryString = openingBracket + duedates + querybody + projectlist + closingBrackets;

				taskIDs.add(queryString);
			}

			// Each chunk runs as its own query, and the results are appended in chunk order.
			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjectsWithSandbox(db,
						"com.selsaza.psnext.framework.MyWorkTask", idList, true);
				mMissingManagedTasks.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}

	}

	/**
	 * Overdue means due before today with no lower bound. Upcoming means due from today up to, but
	 * not including, seven days later. The two ranges meet at today without overlapping. Here
	 * "today" is taken in the user's time zone, mTimeZone.
	 */
	private void loadIssues(Database db, DBReqHeader DBReqHeader, SessionData sessionData) {
		// today is built from the current time in the user's time zone. nextWeek is seven days
		// after it. For example, if today is day 10, upcoming covers days 10 through 16 and
		// overdue covers everything before day 10.
		PlainDate today = new PlainDate(mTimeZone, System.currentTimeMillis());
		PlainDate nextWeek = new PlainDate(today);
		nextWeek.addDays(7);

		// A null lower bound leaves out the ">=" condition, so overdue has no earliest date.
		mOverdueIssues = loadOpenIssues(db, mUser, null, today, DBReqHeader, sessionData);
		mUpcomingIssues = loadOpenIssues(db, mUser, today, nextWeek, DBReqHeader, sessionData);

		// This runs after both issue lists are assigned, because it reads them to collect task
		// ids.
		setTaskNamesForIssueLists(db);
	}

	public void processDBErrorList(ArrayList dbErrorList) {
	}

	/**
	 * A separator line comes before every report, including the first. ExtException contributes
	 * its built report; other throwables contribute their localized message, and a null message is
	 * appended as the text "null" by string concatenation.
	 */
	private void addError(Throwable ex) {
		mErrors += "\n---------------------\n";

		if (ex instanceof ExtException) {
			ExtException eex = (ExtException) ex;

			mErrors += eex.buildReport();
		} else {
			mErrors += ex.getLocalizedMessage();
		}
	}

	/**
	 * Returns the ids of issue types whose workflow item id is greater than 0, wrapped for an IN
	 * clause. For example, types 4 and 9 give "(4,9)". It returns null when no type has a
	 * workflow, and also on failure. A failure is passed to ErrorProcessing and does not reach
	 * mErrors.
	 */
	private String calculateIssueTypesWithWorkflows(Database db, DBReqHeader DBReqHeader, SessionData sessionData) {
		String typeIds = "";

		try {
			Sandbox sb = DomainConfig.getServerSandboxCopy(db, DBReqHeader, sessionData);

			sb.loadIssueTypes(db);

			Iterator iter = sb.issueTypeIterator();
			while (iter.hasNext()) {
				IssueType item = (IssueType) iter.next();

				if (item.getWorkFlowItemId() > 0) {
					if (typeIds.length() == 0)
						typeIds = Long.toString(item.getTypeId());
					else
						typeIds += "," + Long.toString(item.getTypeId());
				}
			}

			if (typeIds.length() == 0)
				return null;
			else
				return "(" + typeIds + ")";
		} catch (Throwable e) {
			ErrorProcessing.report(e);
		}

		return null;
	}

	/**
	 * Returns open issues for the person whose due date lies in [issueCheckDate, endDate); either
	 * bound may be null, which drops that condition. Issues are searched in four scopes: project,
	 * project task, work-package task and organization, each limited by the person's issue-read
	 * access. Types that have a workflow are kept out of the plain queries and are loaded only as
	 * IssueObjects, which are then filtered in Java. All results are merged and sorted by due
	 * date. On any failure the error is recorded and an empty list comes back.
	 */
	private ArrayList loadOpenIssues(Database db, Person person, PlainDate issueCheckDate, PlainDate endDate,
			DBReqHeader DBReqHeader, SessionData sessionData) {
		ArrayList list = null;

		try {
			String orQuery = "";
			String orPreQualified = "";

			String queryString = "";
			String andClause = "";
			String orderBy = "";

			DBMetaData dbmetadata = db.getMetaData();

			// fromClause starts the plain path with a WHERE that joins the thread's person to the
			// person table.
			String fromClause = "WHERE (" + ForumThreadTable.personId.getFullName(dbmetadata) + " = "
					+ PersonTable.INTERNAL_ID.getFullName(dbmetadata) + ")";

			String typesWithWorkflow = calculateIssueTypesWithWorkflows(db, DBReqHeader, sessionData);

			// issues whose type has a workflow are loaded as issue objects
			if (typesWithWorkflow != null) {
				// orPreQualified selects only the workflow types, and the NOT IN added to
				// fromClause removes the same types. Each issue therefore comes from exactly one
				// of the two paths.
				orPreQualified = " WHERE (" + ForumThreadTable.issueType.getFullName(dbmetadata) + " IN "
						+ typesWithWorkflow + ")";

				fromClause += " AND (" + ForumThreadTable.issueType.getFullName(dbmetadata) + " NOT IN "
						+ typesWithWorkflow + ")";
			}

			// andClause holds the thread-type and due-date conditions that both paths share.
			andClause += " AND (" + ForumThreadTable.threadType.getFullName(dbmetadata) + " = "
					+ Integer.toString(2) + ")";

			if (issueCheckDate != null) {
				andClause += " AND " + ForumThreadTable.issueDueDate.getFullName(dbmetadata) + " >= "
						+ issueCheckDate.formatTimestampNoMillis();
			}

			if (endDate != null) {
				andClause += " AND " + ForumThreadTable.issueDueDate.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis();
			}

			// orQuery gets no status or person conditions. For the issue-object path those checks
			// are done later in Java, through getStatusCode and canUserPerform.
			orQuery = orPreQualified + andClause;
			queryString = fromClause + andClause;

			// The status and person conditions are added only to the plain path's queryString.
			queryString += " AND " + ForumThreadTable.issueStatus.getFullName(dbmetadata) + " = " + Integer.toString(0);
			queryString += " AND " + ForumThreadTable.personId.getFullName(dbmetadata) + " = "
					+ Long.toString(person.getPersonId());

			// orderBy is appended to every query, but the merged list is sorted again at the end,
			// so the per-query order is not what the caller receives.
			orderBy = " ORDER BY " + ForumThreadTable.issueDueDate.getFullName(dbmetadata);

			// project and project task issues
			String projectQuery = queryString + " AND (" + ForumThreadTable.projectId.getFullName(dbmetadata)
					+ " != 0 AND " + ForumThreadTable.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0 AND "
					+ ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1' AND (";
			// Both project variants need a non-zero project id that joins to an active,
			// current-version project, and each leaves a group open for the access criteria.
			String projectPreQualified = orQuery + " AND (" + ForumThreadTable.projectId.getFullName(dbmetadata)
					+ " != 0 AND " + ForumThreadTable.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0 AND "
					+ ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1' AND (";

			// The project-task variant also needs the task to match the thread's task, to belong
			// to no work package, and to be a leaf.
			String projectTaskQuery = projectQuery + "(" + TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmetadata) + ") AND (";
			projectTaskQuery += TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " = 0) AND (";
			projectTaskQuery += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')) AND (";

			String projectTaskPreQualified = projectPreQualified + "("
					+ TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmetadata) + ") AND (";
			projectTaskPreQualified += TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " = 0) AND (";
			projectTaskPreQualified += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')) AND (";

			// Project-level issues add "taskId = 0 AND (", which opens one more group. That is why
			// these variants close with ")))" while the task variants close with "))". The access
			// condition is built by buildPersonProjectCriteria from the allowIssueRead column for
			// mUser.
			String projectIssuesQuery = ProjectHierarchyManager.buildPersonProjectCriteria(
					projectQuery + ForumThreadTable.taskId.getFullName(dbmetadata) + " = 0 AND (",
					ProjectAccess.TableDef.allowIssueReadCol, 0, ProjectTableDef.internalIdCol, ProjectTableDef.versionCol,
					mUser, dbmetadata) + ")))" + orderBy;
			String projectTaskIssuesQuery = ProjectHierarchyManager.buildPersonProjectCriteria(projectTaskQuery,
					ProjectAccess.TableDef.allowIssueReadCol, 0, ProjectTableDef.internalIdCol, ProjectTableDef.versionCol,
					mUser, dbmetadata) + "))" + orderBy;
			String projectIssueObjectsQuery = ProjectHierarchyManager.buildPersonProjectCriteria(
					projectPreQualified + ForumThreadTable.taskId.getFullName(dbmetadata) + " = 0 AND (",
					ProjectAccess.TableDef.allowIssueReadCol, 0, ProjectTableDef.internalIdCol, ProjectTableDef.versionCol,
					mUser, dbmetadata) + ")))" + orderBy;
			String projectTaskIssueObjectsQuery = ProjectHierarchyManager.buildPersonProjectCriteria(
					projectTaskPreQualified, ProjectAccess.TableDef.allowIssueReadCol, 0, ProjectTableDef.internalIdCol,
					ProjectTableDef.versionCol, mUser, dbmetadata) + "))" + orderBy;

			// work package issues
			String workPackageQuery = queryString + " AND (" + ForumThreadTable.taskId.getFullName(dbmetadata)
					+ " != 0 AND " + ForumThreadTable.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0 AND "
					+ ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1' AND "
					+ WorkPackageTableDef.versionColumn.getFullName(dbmetadata) + " = 0 AND "
					+ TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0' AND "
					+ TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " = "
					+ WorkPackageTableDef.internalIdColumn.getFullName(dbmetadata) + " AND (";

			// Work-package variants need a non-zero thread task in an active, current-version
			// project whose task belongs to a current-version work package. Access is then checked
			// on the work package's own id and version columns instead of the project's.
			String workPackagePreQualified = orQuery + " AND (" + ForumThreadTable.taskId.getFullName(dbmetadata)
					+ " != 0 AND " + ForumThreadTable.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0 AND "
					+ ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1' AND "
					+ WorkPackageTableDef.versionColumn.getFullName(dbmetadata) + " = 0 AND "
					+ TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " = "
					+ WorkPackageTableDef.internalIdColumn.getFullName(dbmetadata) + " AND (";

			String subtaskQuery = workPackageQuery + "(" + TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmetadata) + ") AND (";
			subtaskQuery += TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " != 0) AND (";
			subtaskQuery += TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " != "
					+ TaskTableDef.internalIdCol.getFullName(dbmetadata) + ") AND (";
			subtaskQuery += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')) AND (";

			// The plain work-package query takes leaf tasks that have a work package. The
			// pre-qualified version below adds its leaf condition separately.
			String workPackageTaskQuery = workPackageQuery + "(" + TaskTableDef.internalIdCol.getFullName(dbmetadata)
					+ " = " + ForumThreadTable.taskId.getFullName(dbmetadata) + ") AND (";
			workPackageTaskQuery += TaskTableDef.workPackageIdCol.getFullName(dbmetadata) + " != 0) AND (";
			workPackageTaskQuery += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')) AND (";

			String workPackageTaskPreQualified = workPackagePreQualified + "("
					+ TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmetadata) + ") AND (";
			workPackageTaskPreQualified += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')) AND (";

			String workPackageIssuesQuery = ProjectHierarchyManager.buildPersonProjectCriteria(workPackageTaskQuery,
					ProjectAccess.TableDef.allowIssueReadCol, 0, WorkPackageTableDef.internalIdColumn,
					WorkPackageTableDef.versionColumn, mUser, dbmetadata) + "))" + orderBy;
			String subtaskIssuesQuery = ProjectHierarchyManager.buildPersonProjectCriteria(subtaskQuery,
					ProjectAccess.TableDef.allowIssueReadCol, 0, WorkPackageTableDef.internalIdColumn,
					WorkPackageTableDef.versionColumn, mUser, dbmetadata) + "))" + orderBy;
			String workPackageIssueObjectsQuery = ProjectHierarchyManager.buildPersonProjectCriteria(
					workPackageTaskPreQualified, ProjectAccess.TableDef.allowIssueReadCol, 0,
					WorkPackageTableDef.internalIdColumn, WorkPackageTableDef.versionColumn, mUser, dbmetadata) + "))"
					+ orderBy;

			// organization issues
			String orgIssuesQuery = OrganizationHierarchyManager.buildMinOrgQuery(queryString + " AND ("
					+ ForumThreadTable.orgId.getFullName(dbmetadata) + " != 0 AND "
					+ ForumThreadTable.orgId.getFullName(dbmetadata) + " = "
					+ OrganizationTable.INTERNAL_ID.getFullName(dbmetadata) + ") AND (",
					OrganizationAccess.TableDef.allowIssueRead, OrganizationTable.INTERNAL_ID, mUser, dbmetadata);
			// Organization issues need a non-zero organization id that joins to the organization
			// table. Access comes from buildMinOrgQuery on the allowIssueRead column, and a single
			// ")" closes the group opened before it.
			orgIssuesQuery += ")" + orderBy;

			String orgIssueObjectsQuery = OrganizationHierarchyManager.buildMinOrgQuery(orQuery + " AND ("
					+ ForumThreadTable.orgId.getFullName(dbmetadata) + " != 0 AND "
					+ ForumThreadTable.orgId.getFullName(dbmetadata) + " = "
					+ OrganizationTable.INTERNAL_ID.getFullName(dbmetadata) + ") AND (",
					OrganizationAccess.TableDef.allowIssueRead, OrganizationTable.INTERNAL_ID, mUser, dbmetadata);
			orgIssueObjectsQuery += ")" + orderBy;

			// Each plain query comes back as objects of the named result class. These are combined
			// in the fixed order list1, list2, list3, list5 and then list4.
			ArrayList list1 = OverviewRequestProcessor.queryObjects(db,
					"com.selsaza.psnext.collaboration.ForumThreadProjectSearchResult", projectIssuesQuery);
			ArrayList list2 = OverviewRequestProcessor.queryObjects(db,
					"com.selsaza.psnext.collaboration.ForumThreadProjectTaskSearchResult", projectTaskIssuesQuery);
			ArrayList list3 = OverviewRequestProcessor.queryObjects(db,
					"com.selsaza.psnext.collaboration.ForumThreadWorkPackageSearchResult", workPackageIssuesQuery);
			ArrayList list5 = OverviewRequestProcessor.queryObjects(db,
					"com.selsaza.psnext.collaboration.ForumThreadOrgSearchResult", orgIssuesQuery);

			ArrayList list4 = new ArrayList();

			// The workflow path runs only when calculateIssueTypesWithWorkflows found at least one
			// type. Otherwise list4 stays empty.
			if (typesWithWorkflow != null) {
				ArrayList projectIssueObjects = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.collaboration.IssueObjectProject", projectIssueObjectsQuery);
				ArrayList taskIssueObjects = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.collaboration.IssueObjectTask", projectTaskIssueObjectsQuery);
				ArrayList workPackageIssueObjects = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.collaboration.IssueObjectWorkPackage", workPackageIssueObjectsQuery);
				ArrayList orgIssueObjects = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.collaboration.IssueObjectOrganization", orgIssueObjectsQuery);

				// The four issue-object lists are pooled, and every object goes through the same
				// resolve, status and permission steps.
				ArrayList issueObjects = new ArrayList();
				issueObjects.addAll(projectIssueObjects);
				issueObjects.addAll(taskIssueObjects);
				issueObjects.addAll(workPackageIssueObjects);
				issueObjects.addAll(orgIssueObjects);

				// This is a second sandbox copy; the first was used only inside
				// calculateIssueTypesWithWorkflows.
				Sandbox sd = DomainConfig.getServerSandboxCopy(db, DBReqHeader, sessionData);
				// the organization issues resolve their organization in the copy's tree
				HCProcessor.loadOrganizations(db, sd);

				sd.setUserList(new UserList.AlwaysFindsUserList(sd));

				Iterator i = issueObjects.iterator();
				while (i.hasNext()) {
					IssueObject io = (IssueObject) i.next();

					// References are resolved against the sandbox before the status and permission
					// are read from it.
					io.resolveReferences(sd);

					if (io.getStatusCode(sd) == 1)
						continue;

					// Only objects the person may act on are wrapped as ForumThreadSearchResult.
					// The person's id and organization id are passed along with true. Wrapping
					// gives both paths the same element type, which issueDateComparator and
					// setTaskNamesForIssueLists cast to.
					if (io.canUserPerform(sd, person.getPersonId(), person.getOrganizationId(), true)) {
						ForumThreadSearchResult item = new ForumThreadSearchResult(io, sd, person.getPersonId());
						list4.add(item);
					}
				}
			}

			list = new ArrayList();

			list.addAll(list1);
			list.addAll(list2);
			list.addAll(list3);
			list.addAll(list5);
			list.addAll(list4);

			// Collections.sort is stable, so issues with the same due date keep merge order:
			// project, project task, work package, organization, then issue objects. An exception
			// raised while comparing ends in the catch below like any other failure.
			Collections.sort(list, issueDateComparator);
		} catch (Throwable ex) {
			// on failure an empty list is returned
			addError(ex);
			list = new ArrayList();
		}

		return list;
	}

	/**
	 * Fills mIssueTaskNameMap with task id to task name for every task referenced by the overdue
	 * or upcoming issues. Ids are first collected as map keys, so a task shared by several issues
	 * is requested only once, and ids of 0 or less are left out. When the load reports errors, the
	 * errors are appended and the map is left unfilled.
	 */
	public void setTaskNamesForIssueLists(Database db) {
		ArrayList fullList = new ArrayList();

		fullList.addAll(mOverdueIssues);
		fullList.addAll(mUpcomingIssues);

		// The map serves only as a set of ids. The "." value is never read, and putting an id
		// again leaves a single key.
		HashMap testMap = new HashMap();

		Iterator iter = fullList.iterator();
		while (iter.hasNext()) {
			ForumThreadSearchResult item = (ForumThreadSearchResult) iter.next();

			long taskID = item.getTaskId();

			if (taskID > 0) {
				testMap.put(Long.toString(taskID), ".");
			}
		}

		Set testSet = testMap.keySet();
		ArrayList taskIds = new ArrayList(testSet);

		if (mgr == null) {
			mgr = new ProjectHierarchyManager();
		}

		// The id list may be empty when no issue references a task.
		ObjectStringBundle bundle = mgr.loadBasicTasks(taskIds, db);

		if (bundle.errors.length() > 0) {
			if (mErrors.length() > 0)
				mErrors += "---------------------";
			mErrors += bundle.errors;
			return;
		}

		// Each returned BasicTask gives its internal id and name. The id is stored as a string so
		// that setIssueNames finds it with the same key.
		iter = ((ArrayList) bundle.value).iterator();

		while (iter.hasNext()) {
			BasicTask bt = (BasicTask) iter.next();
			String name = bt.name;

			mIssueTaskNameMap.put(Long.toString(bt.internalId), name);
		}
	}

	/**
	 * Copies task names from mIssueTaskNameMap onto the overdue and upcoming issue items. It needs
	 * no database, only the map, so it must follow setTaskNamesForIssueLists. loadIssues does not
	 * call it. Items with no task, or with no entry in the map, keep their current task name.
	 */
	public void setIssueNames() {
		ArrayList fullList = new ArrayList();

		fullList.addAll(mOverdueIssues);
		fullList.addAll(mUpcomingIssues);

		Iterator iter = fullList.iterator();
		while (iter.hasNext()) {
			ForumThreadSearchResult item = (ForumThreadSearchResult) iter.next();

			if (item.getTaskId() > 0) {
				String name = (String) mIssueTaskNameMap.get(Long.toString(item.getTaskId()));

				if (name != null) {
					item.setTaskName(name);
				}
			}
		}
	}

	/**
	 * Sorts overview tree nodes alphabetically by defaultText. The one exception is a root node
	 * paired with an ACL organization node: the root node sorts first whichever side it is on. A
	 * root node compared with any other kind of node falls back to text order.
	 */
	public static final Comparator issueObjectNodeComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			OverviewTreeNode ion1 = (OverviewTreeNode) o1;
			OverviewTreeNode ion2 = (OverviewTreeNode) o2;

			if (ion1.isRootNode && ion2.isAclOrgNode) {
				return -1;
			}

			if (ion1.isAclOrgNode && ion2.isRootNode) {
				return 1;
			}

			return ion1.defaultText.compareTo(ion2.defaultText);
		}
	};

	/**
	 * Orders issue results by ascending due date using the due date's own compareTo. Both
	 * arguments must be ForumThreadSearchResult, or the cast throws.
	 */
	public static final Comparator issueDateComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
			ForumThreadSearchResult is1 = (ForumThreadSearchResult) o1;
			ForumThreadSearchResult is2 = (ForumThreadSearchResult) o2;

			return is1.getDueDate().compareTo(is2.getDueDate());
		}
	};

	/**
	 * Range options for getUpcomingEndRangeValue. The loaders in this class pass only
	 * INTERVAL_ONE_WEEK.
	 */
	public static final int INTERVAL_ONE_WEEK = 0;
	public static final int INTERVAL_TWO_WEEKS = 1;
	public static final int INTERVAL_THIS_MONTH = 2;

	/**
	 * Finds leaf, open tasks the user manages in active current-version projects with tracking
	 * source 4 or 3 that join to a TaskInputTable row. A task qualifies when its input status is
	 * 2, or when, for its project, the input was last updated before the effective due date and
	 * the task finishes before that date and is less than complete. Results come back as
	 * OverviewTask objects.
	 */
	private void loadOverdueOrRejectedManagedTasks(Database db) {
		LinkedNodeList taskIDs = new LinkedNodeList();

		try {
			mOverdueOrRejectedManagedTasks.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND ((" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(4) + ")";
			querybody += " OR (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(3) + "))";
			querybody += " AND (" + TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')";
			querybody += " AND (" + TaskTableDef.closedCol.getFullName(dbmetadata) + " = '0')";
			querybody += " AND (";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += "(";
			querybody += TaskTableDef.manager1IdCol.getFullName(dbmetadata) + " = " + Long.toString(uid);
			querybody += ")";
			querybody += " AND (";
			querybody += "(" + TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ TaskInputTable.taskId.getFullName(dbmetadata) + ") AND ";
			querybody += "(";
			querybody += "(" + TaskInputTable.status.getFullName(dbmetadata) + " = 2) OR ";
			// openingBracket ends with the status test followed by " OR ", so the per-project
			// clauses continue the same disjunction. Each chunk therefore repeats the status test.
			openingBracket = querybody;
			String closingBrackets = ")))";

			Iterator iter = mManagedProjects.iterator();
			boolean first = true;
			String duedates = "";
			while (iter.hasNext()) {
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				long duedate = getEffectiveDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				if (!first) {
					projectDueDate += " OR ";
				} else
					first = false;

				projectDueDate += "((" + TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ") AND ";
				// Unlike the missing-task query, this one also needs the input's last update to
				// fall before the effective due date.
				projectDueDate += "(" + TaskInputTable.lastUpdateDate.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + ") AND ";
				projectDueDate += "(" + TaskTableDef.finishCol.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + " OR ";
				projectDueDate += "((" + TaskTableDef.finishCol.getFullName(dbmetadata)
						+ " IS NOT NULL) AND (" + TaskTableDef.finishCol.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + "))) AND (";
				projectDueDate += TaskTableDef.percentCompleteCol.getFullName(dbmetadata) + " < 1.0))";

				duedates += projectDueDate;

				// chunkify
				if (duedates.length() > 9000) {
					// Only the due-date text counts toward the 9000-character limit here, because
					// this query has no separate project list.
					String queryString = openingBracket + duedates + closingBrackets;

					taskIDs.add(queryString);

					duedates = "";

					first = true;
				}
			}

			if (duedates.length() > 0) {
				String queryString = openingBracket + duedates + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjects(db, "com.selsaza.psnext.mywork.OverviewTask",
						idList);
				mOverdueOrRejectedManagedTasks.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Finds leaf, open tasks the user manages in projects with tracking source 4 or 3 that finish
	 * before their project's next due date and are less than complete. The next due date comes
	 * from the tracking schedule's next occurrence, not from the effective date. Results are
	 * loaded as MyWorkTask through the sandbox query, like the missing managed tasks.
	 */
	private void loadUpcomingManagedTasks(Database db) {
		LinkedNodeList taskIDs = new LinkedNodeList();
		// targetDate is now plus 7 × 86400000 = 604800000 ms, measured from the system clock.
		long targetDate = getUpcomingEndRangeValue(INTERVAL_ONE_WEEK);

		try {
			mUpcomingManagedTasks.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND ((" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(4) + ")";
			querybody += " OR (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(3) + "))";
			querybody += " AND (" + TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0')";
			querybody += " AND (" + TaskTableDef.closedCol.getFullName(dbmetadata) + " = '0')";
			querybody += " AND (";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += "(";
			querybody += TaskTableDef.manager1IdCol.getFullName(dbmetadata) + " = " + Long.toString(uid);
			querybody += ")";
			querybody += " AND (";
			openingBracket = querybody;
			String closingBrackets = "))";

			Iterator iter = mManagedProjects.iterator();
			boolean first = true;
			String duedates = "";
			while (iter.hasNext()) {
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				long duedate = getUpcomingDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				// Projects whose next due date lies past the one-week limit are skipped before
				// first is changed, so OR placement stays correct. For example, a project due in 3
				// days is kept and one due in 10 days is skipped.
				if (duedate > targetDate)
					continue;

				if (!first) {
					projectDueDate += " OR ";
				} else
					first = false;

				projectDueDate += "((" + TaskTableDef.finishCol.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + ") AND (";
				projectDueDate += TaskTableDef.percentCompleteCol.getFullName(dbmetadata) + " < 1) AND ("
						+ TaskTableDef.projectIdCol.getFullName(dbmetadata);
				projectDueDate += " = " + Long.toString(p.mInternalID) + "))";

				duedates += projectDueDate;

				// chunkify
				if (duedates.length() > 9000) {
					String queryString = openingBracket + duedates + closingBrackets;

					taskIDs.add(queryString);

					duedates = "";

					first = true;
				}
			}

			// If every project was skipped, no query runs and the list stays empty after its
			// clear.
			if (duedates.length() > 0) {
				String queryString = openingBracket + duedates + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjectsWithSandbox(db,
						"com.selsaza.psnext.framework.MyWorkTask", idList, true);
				mUpcomingManagedTasks.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Fills results, after clearing it, with the user's assignments on leaf, open tasks in active
	 * current-version projects. A row qualifies when the assignment finishes before its project's
	 * next due date and still has remaining effort. Projects due past one week from now are
	 * skipped. projectIDs holds MyWorkProject objects. Both callers receive
	 * OverviewTimesheetAssignment objects.
	 */
	private void loadUpcomingAssignments(Database db, ArrayList results, ArrayList projectIDs, boolean timesheets) {
		LinkedNodeList taskIDs = new LinkedNodeList();
		long targetDate = getUpcomingEndRangeValue(INTERVAL_ONE_WEEK);

		try {
			results.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			// The flag picks tracking source 1 for timesheet estimates and 2 for assignments,
			// matching the project list the caller passes.
			querybody += " AND (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ (timesheets ? Integer.toString(1) : Integer.toString(2)) + ")";
			querybody += " AND (";
			querybody += AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND (";
			querybody += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += TaskTableDef.closedCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += TaskTableDef.projectVersionCol.getFullName(dbmetadata) + " = 0) AND (";
			querybody += TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ AssignmentTableDef.taskId.getFullName(dbmetadata) + ") AND (";
			querybody += AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = " + Long.toString(uid)
					+ ") AND (";
			openingBracket = querybody;
			String closingBrackets = ")";

			Iterator iter = projectIDs.iterator();
			boolean first = true;
			String duedates = "";
			while (iter.hasNext()) {
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				long duedate = getUpcomingDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				if (duedate > targetDate)
					continue;

				if (!first) {
					projectDueDate += " OR ";
				} else
					first = false;

				projectDueDate += "((" + AssignmentTableDef.finish.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + ") AND (";
				projectDueDate += AssignmentTableDef.remainingEffort.getFullName(dbmetadata) + " > 0) AND ("
						+ AssignmentTableDef.projectId.getFullName(dbmetadata);
				projectDueDate += " = " + Long.toString(p.mInternalID) + "))";

				duedates += projectDueDate;

				// chunkify
				if (duedates.length() > 9000) {
					String queryString = openingBracket + duedates + closingBrackets;

					taskIDs.add(queryString);

					duedates = "";

					first = true;
				}
			}

			if (duedates.length() > 0) {
				String queryString = openingBracket + duedates + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.mywork.OverviewTimesheetAssignment", idList);
				results.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Finds the user's assignments on leaf, open tasks in active current-version projects with
	 * tracking source 1, in projects finishing after the start of the oldest timesheet period.
	 * Only projects that allow timesheet remaining are used. A row qualifies when the assignment
	 * finishes before the project's effective due date and still has remaining effort. There is no
	 * NOT IN subselect here, and the results are kept only when the newest timesheet period has
	 * status below 3.
	 */
	private void loadMissingTimesheetEstimates(Database db) {
		LinkedNodeList taskIDs = new LinkedNodeList();

		try {
			mMissingTimesheetEstimates.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(1) + ")";
			// This reads fifthPeriodUnsubmittedTimesheetDate, so it depends on
			// loadUnsubmittedTimesheets having run earlier in the same load.
			querybody += " AND (" + ProjectTableDef.finishCol.getFullName(dbmetadata) + " > "
					+ fifthPeriodUnsubmittedTimesheetDate.formatTimestampNoMillis() + ")";
			querybody += " AND (";
			querybody += AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND (";
			querybody += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ AssignmentTableDef.taskId.getFullName(dbmetadata) + ") AND (";
			querybody += TaskTableDef.closedCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += "(";
			querybody += "(" + AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = " + Long.toString(uid)
					+ ")";
			querybody += ")";
			querybody += " AND (((";
			openingBracket = querybody;
			String closingBrackets = "))))";

			Iterator iter = mTimesheetProjects.iterator();
			boolean first = true;
			String duedates = "";
			while (iter.hasNext()) {
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				// Projects that do not allow timesheet remaining are skipped before first is
				// changed.
				if (!p.trackingOptions.isAllowTimesheetRemaining())
					continue;

				long duedate = getEffectiveDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				if (!first) {
					projectDueDate += " OR ";
				} else
					first = false;

				projectDueDate += "((" + AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ") AND ";
				projectDueDate += "(" + AssignmentTableDef.finish.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + " OR ";
				projectDueDate += "((" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " IS NOT NULL) AND (" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " < " + endDate.formatTimestampNoMillis() + "))) AND (";
				projectDueDate += AssignmentTableDef.remainingEffort.getFullName(dbmetadata) + " > 0))";

				duedates += projectDueDate;

				// chunkify
				if (duedates.length() > 9000) {
					String queryString = openingBracket + duedates + closingBrackets;

					taskIDs.add(queryString);

					duedates = "";

					first = true;
				}
			}

			if (duedates.length() > 0) {
				String queryString = openingBracket + duedates + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.mywork.OverviewTimesheetAssignment", idList);
				// The queries still run, and the status gate only decides whether their results
				// are kept. For example, a newest-period status of 2 keeps the rows, while 3 drops
				// them.
				if (statusOfLastTimesheetInPeriod < 3)
					mMissingTimesheetEstimates.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Finds the user's assignments on leaf tasks in active current-version projects with tracking
	 * source 2. A row qualifies when it finishes before its project's effective due date and still
	 * has remaining effort. Its task id must also be absent from the NOT IN subselect, which lists
	 * AssignmentInputTable task ids for the listed projects entered by this user for the same
	 * resource. Results are OverviewTimesheetAssignment objects.
	 */
	private void loadMissingAssignments(Database db) {
		LinkedNodeList taskIDs = new LinkedNodeList();

		try {
			mMissingAssignments.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(2) + ")";
			querybody += " AND (";
			querybody += AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND (";
			querybody += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ AssignmentTableDef.taskId.getFullName(dbmetadata) + ") AND (";
			querybody += "(";
			querybody += "(" + AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = " + Long.toString(uid)
					+ ")";
			querybody += ")";
			querybody += " AND (((";
			openingBracket = querybody;
			querybody = ") AND (";
			// The subselect joins input rows to assignment rows on task and resource and ties them
			// to this user, so input from other people does not take a task off the missing list.
			querybody += AssignmentTableDef.taskId.getFullName(dbmetadata) + " NOT IN (SELECT "
					+ AssignmentInputTable.taskIdColumn.getFullName(dbmetadata) + " FROM ";
			querybody += AssignmentInputTable.getQualifiedTableName(db.getMetaData(),
					AssignmentInputTable.tableName());

			querybody += ","
					+ AssignmentTableDef.getQualifiedTableName(db.getMetaData(), AssignmentTableDef.getTableName10());
			querybody += " WHERE (";
			querybody += "(" + AssignmentTableDef.taskId.getFullName(dbmetadata) + " = "
					+ AssignmentInputTable.taskIdColumn.getFullName(dbmetadata) + ") AND ";
			querybody += "(" + AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = "
					+ AssignmentInputTable.resourceIdColumn.getFullName(dbmetadata) + ") AND ";
			querybody += "(" + AssignmentInputTable.personIdColumn.getFullName(dbmetadata) + " = " + uid + ") AND (";
			String closingBrackets = ")))))))";

			Iterator iter = mAssignedProjects.iterator();
			boolean first = true;
			String projectGroup = "";
			String duedates = "";
			while (iter.hasNext()) {
				String projectCondition = "";
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				long duedate = getEffectiveDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				if (!first) {
					projectDueDate += " OR ";
					projectCondition += " OR ";
				} else
					first = false;

				projectCondition += "(" + AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ")";
				projectDueDate += "((" + AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ") AND ";
				projectDueDate += "(" + AssignmentTableDef.finish.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + " OR ";
				projectDueDate += "((" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " IS NOT NULL) AND (" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " < " + endDate.formatTimestampNoMillis() + "))) AND (";
				projectDueDate += AssignmentTableDef.remainingEffort.getFullName(dbmetadata) + " > 0))";

				projectGroup += projectCondition;
				duedates += projectDueDate;

				// chunkify
				if (projectGroup.length() + duedates.length() > 9000) {
					// The combined length of the project group and due-date text sets the chunk
					// break, because both go into every query.
					String queryString = openingBracket + duedates + querybody + projectGroup + closingBrackets;

					taskIDs.add(queryString);

					projectGroup = "";
					duedates = "";

					first = true;
				}
			}

			// projectGroup and duedates grow together in every iteration, so testing one of them
			// is enough to detect a pending tail chunk.
			if (projectGroup.length() > 0) {
				String queryString = openingBracket + duedates + querybody + projectGroup + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.mywork.OverviewTimesheetAssignment", idList);
				mMissingAssignments.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Looks at the five timesheet periods before the current one and turns each period whose
	 * status is 2 or lower into an OverviewTreeNode in mUnsubmittedTimesheets. A period takes the
	 * status of its last day only when every day of it has a TimesheetStatus row; any missing day
	 * makes it 0. It also stores the oldest period start and the newest period's status for
	 * loadMissingTimesheetEstimates.
	 */
	private void loadUnsubmittedTimesheets(Database db, TimeScale timesheetTimeScale) {
		try {
			// today is floored to the start of the day. For the weekly scale the configured first
			// day of the week is set before flooring to the period, so today becomes the start of
			// the current period.
			PlainDate today = new PlainDate(mTimeZone, new Date().getTime());

			TimeScale.DAY.floor(today);
			if (timesheetTimeScale.equals(TimeScale.WEEK))
				today.setFirstDayOfWeek(mTTO.getTimeSheetStartDay());
			timesheetTimeScale.floor(today);

			// Elements 0 to 4 come from calculateDayAdjustment with offsets -5 to -1, and element
			// 5 is the current period's start. The code treats them as ascending period starts,
			// oldest first, and takes each period's length from the gap to the next start.
			PlainDate[] timesheetPeriodBoundaries = new PlainDate[6];
			timesheetPeriodBoundaries[0] = new PlainDate(today);
			timesheetPeriodBoundaries[0].subtractDays(-mTTO.calculateDayAdjustment(today, -5, 0, timesheetTimeScale));
			timesheetPeriodBoundaries[1] = new PlainDate(today);
			timesheetPeriodBoundaries[1].subtractDays(-mTTO.calculateDayAdjustment(today, -4, 0, timesheetTimeScale));
			timesheetPeriodBoundaries[2] = new PlainDate(today);
			timesheetPeriodBoundaries[2].subtractDays(-mTTO.calculateDayAdjustment(today, -3, 0, timesheetTimeScale));
			timesheetPeriodBoundaries[3] = new PlainDate(today);
			timesheetPeriodBoundaries[3].subtractDays(-mTTO.calculateDayAdjustment(today, -2, 0, timesheetTimeScale));
			timesheetPeriodBoundaries[4] = new PlainDate(today);
			timesheetPeriodBoundaries[4].subtractDays(-mTTO.calculateDayAdjustment(today, -1, 0, timesheetTimeScale));
			timesheetPeriodBoundaries[5] = new PlainDate(today);

			// The oldest period start is kept for the project-finish filter in
			// loadMissingTimesheetEstimates.
			fifthPeriodUnsubmittedTimesheetDate = timesheetPeriodBoundaries[0];

			// length of each period in days
			int precalculatedDifferences[] = new int[5];

			for (int i = 0; i < 5; i++) {
				// Each period length is in whole days, from its start to the next start: for
				// example 604800000 ms / 86400000 = 7. A period containing a daylight saving
				// change is 1 hour short or long, and rounding to whole days absorbs that hour.
				precalculatedDifferences[i] = (int) Math.round((double) (timesheetPeriodBoundaries[i + 1].getMillis()
						- timesheetPeriodBoundaries[i].getMillis()) / (1000 * 60 * 60 * 24));
			}

			long personID = mUser.getPersonId();

			TimesheetStatus tsd = null;
			int priorStatus = 0;

			DBMetaData dbmetadata = db.getMetaData();

			// The query takes this user's status rows dated from the oldest period start up to,
			// but not including, the current period start. It orders them by date, so the walk
			// below reads them chronologically.
			String orQuery = "WHERE (" + TimesheetStatusTableDef.resourceIdCol.getFullName(dbmetadata) + " = "
					+ Long.toString(personID);

			String queryString = orQuery;
			queryString += " AND (";
			queryString += TimesheetStatusTableDef.statusDateCol.getFullName(dbmetadata) + " >= "
					+ timesheetPeriodBoundaries[0].formatTimestampNoMillis();

			queryString += " AND ";

			queryString += TimesheetStatusTableDef.statusDateCol.getFullName(dbmetadata) + " < "
					+ today.formatTimestampNoMillis() + ")) ORDER BY "
					+ TimesheetStatusTableDef.statusDateCol.getFullName(dbmetadata);

			ArrayList list = OverviewRequestProcessor.queryObjects(db,
					"com.selsaza.psnext.mywork.TimesheetStatus", queryString);

			int periodResults[] = new int[5];
			for (int i = 0; i < periodResults.length; i++) {
				periodResults[i] = 0;
			}

			// Counts the periods already decided and indexes the one being examined, from 0 up to
			// 5.
			int amountOfDatesProcessed = 0;
			if (!list.isEmpty()) {
				Iterator resultsIterator = list.iterator();

				tsd = null;
				priorStatus = 0;
				int highestPreviousStatus = 6;
				PlainDate periodTargetDate = new PlainDate(timesheetPeriodBoundaries[0]);

				// A non-zero value means that tsd already holds the first row after a gap skip, so
				// the next pass reuses it instead of advancing the iterator.
				int afterFile = 0;

				// Start iterating through returned results
				int periodDaysProcessed = 0;

				// The walk ends when the rows run out or all five periods are decided. Undecided
				// periods are set to 0 afterwards.
				while (resultsIterator.hasNext() && amountOfDatesProcessed < 5) {
					boolean moveNext = true;
					if (afterFile != 0) {
						moveNext = false;
						afterFile = 0;
					}
					if (moveNext) {
						tsd = (TimesheetStatus) resultsIterator.next();
					}

					// Each pass examines one expected day of the current period. periodTargetDate
					// is that day, and tsd is the row that should match it.
					priorStatus = tsd.getStatus();
					if (priorStatus < highestPreviousStatus)
						highestPreviousStatus = priorStatus;

					// Days are matched by exact millisecond value, so a row counts only when its
					// status date falls exactly on the day start computed here. For example, in a
					// 7-day period with rows for days 0, 1 and 3, the check for day 2 finds day 3.
					// The period becomes 0, the target jumps to the next period's start on day 7,
					// and the rows before day 7 are passed over.
					if (periodTargetDate.getMillis() != tsd.getStatusDate().getMillis()) {
						// a day of the period has no status: the period counts as unused
						periodResults[amountOfDatesProcessed] = 0;

						amountOfDatesProcessed++;
						periodDaysProcessed = 0;
						periodTargetDate = new PlainDate(timesheetPeriodBoundaries[amountOfDatesProcessed]);

						// If the rows run out during the skip, tsd keeps the last row and the
						// outer loop condition ends the walk.
						while (tsd.getStatusDate().getMillis() < periodTargetDate.getMillis()) {
							if (resultsIterator.hasNext()) {
								tsd = (TimesheetStatus) resultsIterator.next();
							} else
								break;
						}

						afterFile++;
						continue;
					}

					// On a match the expected day advances by one. When the days matched equal the
					// period's length, the period takes the status of its last day. For example,
					// seven matched rows whose last status is 2 give the period status 2.
					periodTargetDate.addDays(1);

					periodDaysProcessed++;

					if (periodDaysProcessed == precalculatedDifferences[amountOfDatesProcessed]) {
						periodResults[amountOfDatesProcessed] = priorStatus;
						amountOfDatesProcessed++;
						periodDaysProcessed = 0;
					}
				}

				// With no rows at all this loop does not run, all five results stay 0, and every
				// period becomes an alert.
				for (int i = amountOfDatesProcessed; i < 5; i++) {
					periodResults[i] = 0;
				}
			}

			for (int i = 0; i < 5; i++) {
				if (periodResults[i] <= 2) {
					PlainDate periodEnd = new PlainDate(timesheetPeriodBoundaries[i]);
					// The end date is inclusive: a 7-day period starting on day 0 ends on day 6.
					periodEnd.addDays(precalculatedDifferences[i] - 1);

					OverviewTreeNode otn = new OverviewTreeNode();
					otn.periodStart = timesheetPeriodBoundaries[i];
					otn.periodEnd = periodEnd;
					otn.timesheetStatus = periodResults[i];
					otn.timesheetPeriod = true;
					mUnsubmittedTimesheets.add(otn);
				}
			}

			// The newest period is index 4, the one just before the current period.
			statusOfLastTimesheetInPeriod = periodResults[4];
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Finds the user's assignments on leaf tasks in active current-version projects with tracking
	 * source 2 that join to AssignmentInputTable rows for the same task and resource entered by
	 * this user. A row qualifies when the input status is 2, or when, for its project, the input
	 * was last updated before the effective due date and the assignment finishes before that date
	 * with remaining effort. Results are OverviewAssignment objects.
	 */
	private void loadOverdueOrRejectedAssignments(Database db) {
		LinkedNodeList taskIDs = new LinkedNodeList();

		try {
			mOverdueOrRejectedAssignments.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(2) + ")";
			querybody += " AND (";
			querybody += AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND (";
			querybody += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ AssignmentTableDef.taskId.getFullName(dbmetadata) + ") AND (";
			querybody += "(" + AssignmentTableDef.taskId.getFullName(dbmetadata) + " = "
					+ AssignmentInputTable.taskIdColumn.getFullName(dbmetadata) + ") AND ";
			querybody += "(" + AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = "
					+ AssignmentInputTable.resourceIdColumn.getFullName(dbmetadata) + ") AND ";
			querybody += "(" + AssignmentInputTable.personIdColumn.getFullName(dbmetadata) + " = " + uid + ") AND ";
			querybody += "(";
			querybody += "(" + AssignmentInputTable.statusColumn.getFullName(dbmetadata) + " = 2) OR ";
			// As in the managed-task version, the status test comes before the per-project
			// disjunction and is repeated in every chunk.
			openingBracket = querybody;
			String closingBrackets = "))";

			Iterator iter = mAssignedProjects.iterator();
			boolean first = true;
			String duedates = "";
			while (iter.hasNext()) {
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				long duedate = getEffectiveDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				if (!first) {
					projectDueDate += " OR ";
				} else
					first = false;

				projectDueDate += "((" + AssignmentInputTable.lastUpdateDateColumn.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + ") AND (";
				projectDueDate += "((" + AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ") AND ";
				projectDueDate += "(" + AssignmentTableDef.finish.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + " OR ";
				projectDueDate += "((" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " IS NOT NULL) AND (" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " < " + endDate.formatTimestampNoMillis() + "))) AND (";
				projectDueDate += AssignmentTableDef.remainingEffort.getFullName(dbmetadata) + " > 0))))";

				duedates += projectDueDate;

				// chunkify
				if (duedates.length() > 9000) {
					String queryString = openingBracket + duedates + closingBrackets;

					taskIDs.add(queryString);

					duedates = "";

					first = true;
				}
			}

			if (duedates.length() > 0) {
				String queryString = openingBracket + duedates + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.mywork.OverviewAssignment", idList);
				mOverdueOrRejectedAssignments.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Finds the user's assignments on leaf tasks in active current-version projects with tracking
	 * source 1 that join to TimesheetTableDef rows for the same task and resource. Only projects
	 * that allow timesheet remaining are used. A row qualifies when the timesheet row was last
	 * updated before the project's effective due date and the assignment finishes before it with
	 * remaining effort. There is no status branch here, so the disjunction holds only per-project
	 * clauses. Results are OverviewTimesheetEstimate objects.
	 */
	private void loadOverdueOrRejectedTimesheetEstimates(Database db) {
		LinkedNodeList taskIDs = new LinkedNodeList();

		try {
			mOverdueOrRejectedTimesheetEstimates.clear();

			DBMetaData dbmetadata = db.getMetaData();

			long uid = mUser.getPersonId();

			String querybody = "";
			String openingBracket = "";

			querybody += "," + ProjectTableDef.getQualifiedTableName(db.getMetaData(), ProjectTableDef.tableName());
			querybody += ","
					+ AssignmentTableDef.getQualifiedTableName(db.getMetaData(), AssignmentTableDef.getTableName10());
			querybody += " WHERE ((" + ProjectTableDef.activeCol.getFullName(dbmetadata) + " = '1')";
			querybody += " AND (" + ProjectTableDef.versionCol.getFullName(dbmetadata) + " = 0)";
			querybody += " AND (" + ProjectTableDef.trackingSourceCol.getFullName(dbmetadata) + " = "
					+ Integer.toString(1) + ")";
			querybody += " AND (";
			querybody += AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += TaskTableDef.projectIdCol.getFullName(dbmetadata) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmetadata) + ") AND (";
			querybody += TaskTableDef.isParentCol.getFullName(dbmetadata) + " = '0') AND (";
			querybody += TaskTableDef.internalIdCol.getFullName(dbmetadata) + " = "
					+ AssignmentTableDef.taskId.getFullName(dbmetadata) + ") AND (";
			querybody += "(" + AssignmentTableDef.taskId.getFullName(dbmetadata) + " = "
					+ TimesheetTableDef.taskIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += "(" + AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = "
					+ TimesheetTableDef.resourceIdCol.getFullName(dbmetadata) + ") AND ";
			querybody += "(" + AssignmentTableDef.resourceId.getFullName(dbmetadata) + " = " + Long.toString(uid)
					+ ") AND ";
			querybody += "(";
			// openingBracket ends with a bare "(", so the first per-project clause begins the
			// disjunction directly.
			openingBracket = querybody;
			String closingBrackets = "))";

			Iterator iter = mTimesheetProjects.iterator();
			boolean first = true;
			String duedates = "";
			while (iter.hasNext()) {
				String projectDueDate = "";

				MyWorkProject p = (MyWorkProject) iter.next();

				if (!p.trackingOptions.isAllowTimesheetRemaining())
					continue;

				long duedate = getEffectiveDueDateForProject(p, mTimeZone);
				PlainDate endDate = new PlainDate();
				endDate.setMillis(duedate);

				if (!first) {
					projectDueDate += " OR ";
				} else
					first = false;

				projectDueDate += "((" + TimesheetTableDef.lastUpdateDateCol.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + ") AND (";
				projectDueDate += "((" + AssignmentTableDef.projectId.getFullName(dbmetadata) + " = "
						+ Long.toString(p.mInternalID) + ") AND ";
				projectDueDate += "(" + AssignmentTableDef.finish.getFullName(dbmetadata) + " < "
						+ endDate.formatTimestampNoMillis() + " OR ";
				projectDueDate += "((" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " IS NOT NULL) AND (" + AssignmentTableDef.finish.getFullName(dbmetadata)
						+ " < " + endDate.formatTimestampNoMillis() + "))) AND (";
				projectDueDate += AssignmentTableDef.remainingEffort.getFullName(dbmetadata) + " > 0))))";

				duedates += projectDueDate;

				// chunkify
				if (duedates.length() > 9000) {
					String queryString = openingBracket + duedates + closingBrackets;

					taskIDs.add(queryString);

					duedates = "";

					first = true;
				}
			}

			if (duedates.length() > 0) {
				String queryString = openingBracket + duedates + closingBrackets;

				taskIDs.add(queryString);
			}

			iter = taskIDs.iterator();
			while (iter.hasNext()) {
				String idList = (String) iter.next();

				ArrayList tasks = OverviewRequestProcessor.queryObjects(db,
						"com.selsaza.psnext.mywork.OverviewTimesheetEstimate", idList);
				mOverdueOrRejectedTimesheetEstimates.addAll(tasks);
			}
		} catch (Throwable ex) {
			addError(ex);
		}
	}

	/**
	 * Returns the end of an upcoming range as epoch milliseconds, counted from now. One week adds
	 * 604800000 ms and two weeks add 86400000 × 14 = 1209600000 ms; both products fit in an int.
	 * Any other option returns the current time unchanged.
	 */
	public long getUpcomingEndRangeValue(int rangeOption) {
		long endRangeValue = 0;
		long currentTime = new Date().getTime();

		PlainDate pd = new PlainDate();
		pd.setMillis(currentTime);

		if (rangeOption == INTERVAL_ONE_WEEK) // week
		{
			currentTime += 86400000 * 7;
		}

		if (rangeOption == INTERVAL_TWO_WEEKS) // two weeks
		{
			currentTime += 86400000 * 14;
		}

		if (rangeOption == INTERVAL_THIS_MONTH) // this month
		{
			// Months here run from 1 to 12, so 13 wraps to January of the next year. For example,
			// a current month of 12 gives month 1 with the year increased by one, and the day is
			// set to the first.
			int targetMonth = pd.getMonth() + 1;

			if (targetMonth == 13) {
				targetMonth = 1;
				pd.setYear(pd.getYear() + 1);
			}

			pd.setMonth(targetMonth);
			pd.setDayOfMonth(1);

			currentTime = pd.getMillis();
		}

		return currentTime;
	}

	/**
	 * The next scheduled occurrence of the project's tracking cycle in the given time zone, with
	 * no offset applied. The upcoming loaders compare it against the one-week limit.
	 */
	public static long getUpcomingDueDateForProject(MyWorkProject info, TimeZone timeZone) {
		return info.trackingOptions.nextOccurrence(timeZone);
	}

	public long getPreviousDueDateForProject(MyWorkProject info, TimeZone timeZone) {
		return info.trackingOptions.previousOccurrence(timeZone);
	}

	/**
	 * The previous occurrence moved back by the tracking offset in days; the long constant keeps
	 * the multiplication from overflowing an int. For example, a previous occurrence on day 20
	 * with offset 2 gives day 18. A negative offset of -3 gives day 23, and if today is day 21 the
	 * method returns 1 instead. Callers then compare finish dates against a moment at the start of
	 * the epoch.
	 */
	public long getEffectiveDueDateForProject(MyWorkProject info, TimeZone timeZone) {
		long result = info.trackingOptions.previousOccurrence(timeZone)
				- (info.trackingOptions.getOffset() * 86400000L);

		PlainDate today = new PlainDate(timeZone);

		if (today.getMillis() < result)
			return 1L;

		return result;
	}
}
