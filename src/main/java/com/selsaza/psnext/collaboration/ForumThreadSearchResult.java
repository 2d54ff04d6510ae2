/*
 * Holds one forum thread or issue found by a search as a flat record, and loads the list of a
 * user's due-dated open items for an overview. A record is filled in one of three ways: from an
 * IssueObject through update, from a joined thread and person row through processColumns, or from
 * a stream through readExternal. The static loadOpenIssues builds SQL WHERE strings for project,
 * project task, work package and organization scopes. It runs them through this class's
 * subclasses, gives each row a duration in working days and an issue type name, and appends
 * everything to the caller's list before sorting it. It returns an empty string on success and an
 * error message otherwise.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.OrganizationAccess;
import com.selsaza.psnext.framework.OrganizationHierarchyManager;
import com.selsaza.psnext.framework.OrganizationTable;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.UserComponentRights;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.mywork.OverviewRequestProcessor;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.setup.IssueTypeObject;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.PlainTimeZone;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Base class for forum thread objects found in a search
 * 
 */
public class ForumThreadSearchResult extends PersistentObject implements
		Externalizable {
	/**
	 * Supplies the localized prefixes that getPathLabel puts in front of each non-empty name.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle
			.forBaseName("collaboration.ForumThreadSearchResult");
	/**
	 * A fixed value, so that serialized instances stay compatible across builds of this class.
	 */
	public static final long serialVersionUID = -1777774447777777772L;

	private static Log log = Log
			.getLoggerFor(com.selsaza.psnext.collaboration.ForumThreadSearchResult.class);

	/**
	 * Primary key of the thread row, read from ForumThreadTable.internalId by processColumns.
	 */
	public long internalKey;
	public long projectId;
	/**
	 * Set only by update, from the thread's forum id; processColumns maps no column to it, so rows
	 * loaded from the database keep 0.
	 */
	public long threadId = 0;
	public long organizationId;
	/**
	 * The responsible person of the thread, not the viewer: update takes it from getResponsibleId,
	 * and processColumns reads it from the thread's person column.
	 */
	public long personId;
	public String title;
	public long taskId = 0;
	public Date postedDate;
	public PersonName personName = new PersonName();
	public String projectName;
	public String workPackageName;
	public String organizationName;
	public String taskName = "";
	/**
	 * Holds the thread kind (the threadType column), while state holds the issue status computed
	 * for a viewer or read from the issueStatus column.
	 */
	public int status = 0;
	private int priority = 0;
	private int state = 0;
	/**
	 * Working days set by loadOpenIssues; writeExternal does not write it, so a deserialized copy
	 * has 0 again.
	 */
	public int duration = 0;
	/**
	 * Issue type id, which loadOpenIssues turns into the memo text through
	 * IssueTypeObject.getTypeName.
	 */
	private long referenceId = 0;
	private String note;
	private String memo; // fill in by caller
	/**
	 * Starts at one millisecond before the epoch, so a result built without a due date still
	 * compares under dateComparator.
	 */
	private Date dueDate = new Date(-1);
	public transient IssueObject issue = null;

	public ForumThreadSearchResult(IssueObject obj, Sandbox sandbox,
			long personId) {
		// Copies every value from the issue through update; personId is the viewer whose view
		// decides the computed state.
		update(obj, sandbox, personId);
	}

	/**
	 * Takes the values of this result again from the issue, as the constructor does.
	 */
	public void update(IssueObject obj, Sandbox sandbox, long personId) {
		internalKey = obj.getInternalId();
		projectId = obj.getProjectId();
		organizationId = obj.getOrganizationId();
		taskId = obj.getTaskId();
		// The cast requires obj to be a BasicForumThread at run time; any other IssueObject throws
		// ClassCastException here.
		threadId = ((BasicForumThread) obj).getForumId();
		title = obj.getTitle();
		postedDate = obj.getLastPostDate();
		// The parameter personId is used only for computeStatus below; the stored personId is the
		// issue's responsible person.
		this.personId = obj.getResponsibleId();
		status = obj.getKind();
		priority = obj.getPriority();
		// The state depends on the viewer, so the same issue can give different states for
		// different users.
		state = obj.computeStatus(sandbox, personId);
		dueDate = obj.getDueDate();
		referenceId = obj.getIssueTypeId();

		// WP & Project & Organization names come from the issue's cached
		// strings
		workPackageName = obj.cachedKey;
		projectName = obj.cachedLabel;
		organizationName = obj.cachedValue;
	}

	// default constructor for persistent object loading
	public ForumThreadSearchResult() {
		// The no-argument constructor is used when rows are loaded; it gives postedDate a non-null
		// placeholder until processColumns or readExternal sets it.
		postedDate = new Date(1);
	}

	/**
	 * Returns the internal (primary) key.
	 * 
	 * @return - the internal key
	 */
	public long getInternalKey() {
		return internalKey;
	};

	/**
	 * Joins the non-empty names in a fixed order: project, work package, task, organization, each
	 * after its localized prefix. For example, project "Alpha" and task "Design", with the other
	 * names null or empty, give the Project_ prefix plus "Alpha" followed by the _Task_ prefix
	 * plus "Design". If every name is empty the result is "". nameComparator orders results by
	 * this label.
	 */
	public String getPathLabel() {
		String result = "";

		if (projectName != null && projectName.length() > 0)
			result += resourceBundle.getString("Project_") + projectName;

		if (workPackageName != null && workPackageName.length() > 0)
			result += resourceBundle.getString("_Work_Package_")
					+ workPackageName;

		if (taskName != null && taskName.length() > 0)
			result += resourceBundle.getString("_Task_") + taskName;

		if (organizationName != null && organizationName.length() > 0)
			result += resourceBundle.getString("Organization_")
					+ organizationName;

		return result;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getWorkPackageName() {
		return workPackageName;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public String getTaskName() {
		return taskName;
	}

	/** The key the result list is sorted by: the thread title, without regard to case. */
	public String getSortKey() {
		// A null title sorts as the empty string, before every non-empty title.
		return title == null ? "" : title.toLowerCase();
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getNote() {
		return note;
	}

	public long getProjectId() {
		return projectId;
	}

	public long getThreadId() {
		return threadId;
	}

	public long getOrganizationId() {
		return organizationId;
	}

	public long getTaskId() {
		return taskId;
	}

	public int getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public int getPriority() {
		return priority;
	}

	public long getReferenceId() {
		return referenceId;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String s) {
		memo = s;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getOwnerName() {
		// The name parts come from the PersonTable columns that processColumns reads, so this is
		// empty unless the row was loaded from the joined person table.
		return personName.getDisplayName();
	}

	public int getDuration() {
		return duration;
	}

	public Date getPostedDate() {
		return postedDate;
	}

	@Override
	public String toString() {
		// Returns only the class name, not the record's values.
		return this.getClass().getName();
	}

	@Override
	public void processColumns(ProcessColControl control)
			throws DBInterfaceException {

		// Maps each field to a column in a fixed order. The PersonTable columns require the query
		// to join the person table, as the criteria in loadOpenIssues do. The two dates go through
		// the DST-aware variant. threadId, taskName, duration and memo have no column here.
		internalKey = processColumn(control, ForumThreadTable.internalId,
				internalKey, true);
		projectId = processColumn(control, ForumThreadTable.projectId,
				projectId, false);
		taskId = processColumn(control, ForumThreadTable.taskId, taskId, false);
		organizationId = processColumn(control, ForumThreadTable.orgId,
				organizationId, false);
		personId = processColumn(control, ForumThreadTable.personId, personId,
				false);
		title = processColumn(control, ForumThreadTable.title, title, false);
		status = processColumn(control, ForumThreadTable.threadType, status,
				false);
		postedDate = processColumnWithDST(control, ForumThreadTable.lastPostDate,
				postedDate, false);
		personName.setFirst(processColumn(control, PersonTable.firstName,
				personName.getFirst(), true));
		personName.setMiddle(processColumn(control, PersonTable.middleName,
				personName.getMiddle(), true));
		personName.setLast(processColumn(control, PersonTable.lastName,
				personName.getLast(), true));
		personName.setID(processColumn(control, PersonTable.personId,
				personName.getID(), true));
		state = processColumn(control, ForumThreadTable.issueStatus, state,
				false);
		priority = processColumn(control, ForumThreadTable.issuePriority,
				priority, false);
		referenceId = processColumn(control, ForumThreadTable.issueType,
				referenceId, false);
		dueDate = processColumnWithDST(control, ForumThreadTable.issueDueDate,
				dueDate, false);
		note = processColumn(control, ForumThreadTable.issueDescription, note,
				false);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// version
		int version = 0;
		// The version number is written first so that readExternal can read it before the
		// superclass state; readExternal reads it but does not check it.
		out.writeInt(version);
		// The fields after this must be written in exactly the order readExternal reads them;
		// moving or adding one on only one side would shift every later value.
		super.writeExternal(out);

		out.writeLong(internalKey);
		out.writeLong(taskId);
		out.writeLong(projectId);
		out.writeLong(threadId);
		out.writeLong(organizationId);
		out.writeLong(personId);
		out.writeObject(title);
		out.writeInt(status);
		out.writeObject(postedDate);
		out.writeObject(personName);
		out.writeInt(state);
		out.writeInt(priority);
		out.writeLong(referenceId);
		out.writeObject(dueDate);
		out.writeObject(note);
		out.writeObject(workPackageName);
		out.writeObject(projectName);
		out.writeObject(organizationName);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// version
		int version = in.readInt();
		// Reads the superclass state in the same position writeExternal wrote it. taskName,
		// duration and memo are not in the stream, so they keep their field initial values.
		super.readExternal(in);

		internalKey = in.readLong();
		taskId = in.readLong();
		projectId = in.readLong();
		threadId = in.readLong();
		organizationId = in.readLong();
		personId = in.readLong();
		title = (String) in.readObject();
		status = in.readInt();
		postedDate = (Date) in.readObject();
		personName = (PersonName) in.readObject();
		state = in.readInt();
		priority = in.readInt();
		referenceId = in.readLong();
		dueDate = (Date) in.readObject();
		note = (String) in.readObject();
		workPackageName = (String) in.readObject();
		projectName = (String) in.readObject();
		organizationName = (String) in.readObject();
	}

	/**
	 * Appends to returnList the matching project, project task, work package and organization
	 * threads, and then the matching issues, and sorts the whole list. When startDate is null,
	 * every duration is measured against endDate, so endDate must then be non-null. Otherwise the
	 * first row found throws, and the method returns the failure message. Returns "" on success.
	 */
	public static String loadOpenIssues(Sandbox sandbox,
			IssueTypeObject issueTypes, PlainDate startDate, PlainDate endDate,
			BasicUser user, WorkSchedule workSchedule, List returnList) {

		String result = "";
		String tempIssueFilter = "";
		boolean noStartDate = true;
		ResultSet rs = null;
		try {
			Database db = sandbox.getDatabase();
			// Returns before any query, leaving returnList unchanged.
			if (db == null)
				return "Null database in serverLoadOpenIssues";

			DBMetaData dbmd = db.getMetaData();
			// read the component rights of the logged-in user
			long userPersonId = user.getInternalID();
			// Set from the user's component rights and passed to every call of
			// buildProjectCriteriaForUser below.
			boolean bit45 = false;
			String criteria;
			criteria = " WHERE " + PersonTable.internalId.getFullName(dbmd)
					+ " = " + userPersonId;
			UserComponentRights ucr = new UserComponentRights();
			rs = ucr.select(db, criteria, null);
			// Only the first rights row is read; with no row the flag stays false.
			if (rs.next()) {
				ucr.loadFromResultSet(rs, dbmd, null);
				bit45 = ucr.getRights().hasRight(Rights.rightBit45Set);
			}
			PersistentObject.close(rs);
			rs = null;

			// Build a query joining the thread and person tables
			criteria = "WHERE ("
					+ ForumThreadTable.personId.getFullName(dbmd) + " = "
					+ PersonTable.internalId.getFullName(dbmd) + ")";

			// the issue query takes the listed issue types, the owner query
			// excludes them
			String idList = issueTypes.buildIdList();
			// The type list splits the data in two. The owner queries exclude these types, and the
			// issue queries (the "Extra" strings) take only them. With a null list,
			// tempIssueFilter stays empty, and the Extra strings are then never run, because the
			// issue block below checks the same condition.
			if (idList != null) {
				tempIssueFilter = " WHERE ("
						+ ForumThreadTable.issueType.getFullName(dbmd)
						+ " IN " + idList + ")";
				criteria += " AND ("
						+ ForumThreadTable.issueType.getFullName(dbmd)
						+ " NOT IN " + idList + ")";
			}

			// The thread type and due date range apply to both the owner criteria and the issue
			// filter.
			String tempDue = " AND ("
					+ ForumThreadTable.threadType.getFullName(dbmd) + " = "
					+ Integer.toString(2) + ")";

			// The presence of a start date also decides which way each duration is measured in the
			// loops below.
			if (startDate != null) {
				// with a start date, durations are counted from the start date
				noStartDate = false;
				// The bounds are pasted into the SQL as literal timestamps; the range is
				// start-inclusive and end-exclusive.
				tempDue += " AND "
						+ ForumThreadTable.issueDueDate.getFullName(dbmd)
						+ " >= "
						+ startDate.formatTimestampNoMillis();
			}

			if (endDate != null) {
				tempDue += " AND "
						+ ForumThreadTable.issueDueDate.getFullName(dbmd)
						+ " < " + endDate.formatTimestampNoMillis();
			}

			// Both filters get the same type and date conditions; only the owner criteria gets the
			// status and owner conditions below.
			tempIssueFilter += tempDue;
			criteria += tempDue;

			// Issue rows get no status or owner condition in SQL; they are filtered later through
			// getStatusCode and canUserPerform.
			criteria += " AND "
					+ ForumThreadTable.issueStatus.getFullName(dbmd) + " = "
					+ Integer.toString(0);
			// show only issues with user as owner
			criteria += " AND " + ForumThreadTable.personId.getFullName(dbmd)
					+ " = " + Long.toString(userPersonId);

			// build the order by extension
			String orderBy = " ORDER BY "
					+ ForumThreadTable.issueDueDate.getFullName(dbmd);

			// Join project where project version is 0 and active
			String headProjectQuery = criteria + " AND ("
					+ ForumThreadTable.projectId.getFullName(dbmd) + " != 0"
					+ " AND "
					+ ForumThreadTable.projectId.getFullName(dbmd) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmd) + " = 0"
					+ " AND "
					+ ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'"
					+ " AND (";

			// Same project join as headProjectQuery, but built on the issue type filter instead of
			// the owner criteria.
			String headProjectQueryExtra = tempIssueFilter + " AND ("
					+ ForumThreadTable.projectId.getFullName(dbmd) + " != 0"
					+ " AND "
					+ ForumThreadTable.projectId.getFullName(dbmd) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmd) + " = 0"
					+ " AND "
					+ ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'"
					+ " AND (";

			// Join project task where work package is 0 and version is 0
			String headProjectTaskQuery = headProjectQuery + "("
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmd) + ")"
					+ " AND ("
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " = 0"
					+ ") AND ("
					+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0))"
					+ " AND (";

			// Same task join as headProjectTaskQuery, built on the issue type filter.
			String headProjectTaskQueryExtra = headProjectQueryExtra + "("
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmd) + ")"
					+ " AND ("
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " = 0"
					+ ") AND ("
					+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0))"
					+ " AND (";

			// Issues created at project level have no task
			String headProjectLevelQuery = headProjectQuery
					+ ForumThreadTable.taskId.getFullName(dbmd) + " = 0" + " AND (";

			// The three closing parentheses close the groups opened by headProjectQuery (two) and
			// headProjectLevelQuery (one). Any change to an "AND (" in a head string needs a
			// matching change here.
			String projectQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headProjectLevelQuery,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							ProjectTableDef.internalIdCol,
							ProjectTableDef.versionCol, userPersonId, dbmd,
							bit45)
					+ ")))" + orderBy;

			// Only two closers are needed, because the task join in headProjectTaskQuery closes
			// one group of headProjectQuery itself.
			String projectTaskQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headProjectTaskQuery,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							ProjectTableDef.internalIdCol,
							ProjectTableDef.versionCol, userPersonId, dbmd,
							bit45)
					+ "))" + orderBy;

			// Project-level issues of the listed types: the thread has no task.
			String headProjectLevelQueryExtra = headProjectQueryExtra
					+ ForumThreadTable.taskId.getFullName(dbmd) + " = 0" + " AND (";

			// Must close the same three groups as projectQuery.
			String issueProjectQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headProjectLevelQueryExtra,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							ProjectTableDef.internalIdCol,
							ProjectTableDef.versionCol, userPersonId, dbmd,
							bit45)
					+ ")))" + orderBy;

			// Must close the same two groups as projectTaskQuery.
			String issueTaskQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headProjectTaskQueryExtra,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							ProjectTableDef.internalIdCol,
							ProjectTableDef.versionCol, userPersonId, dbmd,
							bit45)
					+ "))" + orderBy;

			// Where issue is created below work package level, join with
			// work package table (enforce version 0)
			String headWorkPackageQueryNoTasks = criteria + " AND ("
					+ ForumThreadTable.taskId.getFullName(dbmd) + " != 0"
					+ " AND "
					+ ForumThreadTable.projectId.getFullName(dbmd) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmd) + " = 0"
					+ " AND "
					+ ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'"
					+ " AND " + WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = 0"
					+ " AND "
					+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0"
					+ " AND "
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " = "
					+ WorkPackageTableDef.internalIdColumn.getFullName(dbmd)
					+ " AND (";

			// Issue counterpart of the work package join, starting from the issue type filter; the
			// task version condition is added by headTaskQueryNoWPExtra.
			String headWorkPackageQueryNoTasksExtra = tempIssueFilter
					+ " AND ("
					+ ForumThreadTable.taskId.getFullName(dbmd) + " != 0"
					+ " AND "
					+ ForumThreadTable.projectId.getFullName(dbmd) + " = "
					+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " AND "
					+ ProjectTableDef.versionCol.getFullName(dbmd) + " = 0"
					+ " AND "
					+ ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'"
					+ " AND " + WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = 0"
					+ " AND "
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " = "
					+ WorkPackageTableDef.internalIdColumn.getFullName(dbmd)
					+ " AND (";

			String headTaskQuery = headWorkPackageQueryNoTasks + "("
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmd) + ")"
					+ " AND ("
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " != 0"
					+ ")" + " AND ("
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " != "
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + ")"
					+ " AND ("
					+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0))"
					+ " AND (";

			// Matches any task with a non-zero work package id in version 0.
			String headWorkPackageTaskQuery = headWorkPackageQueryNoTasks + "("
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmd) + ")"
					+ " AND ("
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " != 0"
					+ ")" + " AND ("
					+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0))"
					+ " AND (";

			// Unlike the owner work package query, this one does not require a non-zero work
			// package id on the task.
			String headTaskQueryNoWPExtra = headWorkPackageQueryNoTasksExtra
					+ "("
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " = "
					+ ForumThreadTable.taskId.getFullName(dbmd) + ")"
					+ " AND ("
					+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0))"
					+ " AND (";

			// Join for adapted work package query
			String workPackageQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headWorkPackageTaskQuery,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							WorkPackageTableDef.internalIdColumn,
							WorkPackageTableDef.versionColumn, userPersonId,
							dbmd, bit45)
					+ "))" + orderBy;

			headTaskQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headTaskQuery,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							WorkPackageTableDef.internalIdColumn,
							WorkPackageTableDef.versionColumn, userPersonId,
							dbmd, bit45)
					+ "))" + orderBy;

			// Rights are checked against the work package id and version columns rather than the
			// project ones.
			String issueWorkPackageQuery = ProjectHierarchyManager
					.buildProjectCriteriaForUser(headTaskQueryNoWPExtra,
							ProjectAccess.TableDef.allowIssueReadCol, 0,
							WorkPackageTableDef.internalIdColumn,
							WorkPackageTableDef.versionColumn, userPersonId,
							dbmd, bit45)
					+ "))" + orderBy;

			// Organization threads: a non-zero org id that joins OrganizationTable, with the read
			// check for the user added by buildMinOrgQuery.
			String orgQuery = OrganizationHierarchyManager.buildMinOrgQuery(
					criteria + " AND ("
							+ ForumThreadTable.orgId.getFullName(dbmd) + " != 0"
							+ " AND "
							+ ForumThreadTable.orgId.getFullName(dbmd) + " = "
							+ OrganizationTable.internalId.getFullName(dbmd) + ")"
							+ " AND (",
					OrganizationAccess.TableDef.allowIssueRead,
					OrganizationTable.internalId, userPersonId, dbmd);
			// need to close parentheses
			orgQuery += ")" + orderBy;

			String tempOrgQuery = OrganizationHierarchyManager.buildMinOrgQuery(
					tempIssueFilter + " AND ("
							+ ForumThreadTable.orgId.getFullName(dbmd) + " != 0"
							+ " AND "
							+ ForumThreadTable.orgId.getFullName(dbmd) + " = "
							+ OrganizationTable.internalId.getFullName(dbmd) + ")"
							+ " AND (",
					OrganizationAccess.TableDef.allowIssueRead,
					OrganizationTable.internalId, userPersonId, dbmd);
			// need to close parentheses
			tempOrgQuery += ")" + orderBy;

			// The due dates are turned into PlainDate in this time zone before the working time is
			// measured.
			PlainTimeZone localTimeZone = new PlainTimeZone();

			/**
			 * The returned list of objects.
			 */
			LinkedNodeList ipList = new LinkedNodeList();
			// Results are kept per scope so that they can be appended to returnList in a fixed
			// order: projects and tasks, then work packages, then organizations, then issues.
			LinkedNodeList permList = new LinkedNodeList();
			LinkedNodeList orgList = new LinkedNodeList();

			// The subclass instance is used only to run the select; each row is loaded into a new
			// instance below.
			rs = new ForumThreadProjectSearchResult().select(db, projectQuery, null);
			while (rs.next()) {
				ForumThreadProjectSearchResult utSR = new ForumThreadProjectSearchResult();
				// --------------------------------------------------
				// fill in the info
				// --------------------------------------------------
				utSR.loadFromResultSet(rs, db.getMetaData(), null);

				// duration in working days between the due date and the
				// bound of the searched range
				PlainDate compareDate2 = new PlainDate(localTimeZone, utSR
						.getDueDate().getTime());
				// Without a start date the duration runs from the due date to endDate; with one it
				// runs from startDate to the due date. Working milliseconds are divided by the
				// length of a day tick and cut down to an int: 2.6 days' worth gives 2.
				if (noStartDate) {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(compareDate2
									.getMillis(), endDate.getMillis()) / TimeScale.day
							.getTickLength());
				} else {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(
									startDate.getMillis(), compareDate2
											.getMillis()) / TimeScale.day
							.getTickLength());
				}

				// The memo shows the issue type's name for the row's type id.
				utSR.setMemo(issueTypes.getTypeName(utSR.getReferenceId()));
				// --------------------------------------------------
				// add it to the list
				// --------------------------------------------------
				ipList.add(utSR);
			}
			PersistentObject.close(rs);
			// Process project task query before org query, so that tasks are
			// ordered earlier in the list
			OverviewRequestProcessor
					.queryObjects(db,
							"com.selsaza.psnext.collaboration.ForumThreadProjectTaskSearchResult",
							projectTaskQuery);
			// Logs the full SQL so that a wrong clause can be seen at debug level.
			log.debug("queryProjectTasks: " + projectTaskQuery);
			// Project task rows follow the project rows in the same list, ahead of the work
			// package and organization results.
			rs = new ForumThreadProjectTaskSearchResult().select(db,
					projectTaskQuery, null);
			while (rs.next()) {
				ForumThreadProjectTaskSearchResult utSR = new ForumThreadProjectTaskSearchResult();
				// --------------------------------------------------
				// fill in the info
				// --------------------------------------------------
				utSR.loadFromResultSet(rs, db.getMetaData(), null);

				PlainDate compareDate2 = new PlainDate(localTimeZone, utSR
						.getDueDate().getTime());
				if (noStartDate) {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(compareDate2
									.getMillis(), endDate.getMillis()) / TimeScale.day
							.getTickLength());
				} else {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(
									startDate.getMillis(), compareDate2
											.getMillis()) / TimeScale.day
							.getTickLength());
				}

				utSR.setMemo(issueTypes.getTypeName(utSR.getReferenceId()));
				// --------------------------------------------------
				// add it to the list
				// --------------------------------------------------
				ipList.addLast2(utSR);
			}
			PersistentObject.close(rs);

			log.debug("queryWorkPackage: " + workPackageQuery);
			rs = new ForumThreadWorkPackageSearchResult().select(db,
					workPackageQuery, null);
			// Same duration and memo steps as the project loop, collected in permList.
			while (rs.next()) {
				ForumThreadWorkPackageSearchResult utSR = new ForumThreadWorkPackageSearchResult();
				// --------------------------------------------------
				// fill in the info
				// --------------------------------------------------
				utSR.loadFromResultSet(rs, db.getMetaData(), null);

				PlainDate compareDate3 = new PlainDate(localTimeZone, utSR
						.getDueDate().getTime());
				if (noStartDate) {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(compareDate3
									.getMillis(), endDate.getMillis()) / TimeScale.day
							.getTickLength());
				} else {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(startDate
									.getMillis(), compareDate3
									.getMillis()) / TimeScale.day
							.getTickLength());
				}

				utSR.setMemo(issueTypes.getTypeName(utSR.getReferenceId()));
				// --------------------------------------------------
				// add it to the list
				// --------------------------------------------------
				permList.addLast2(utSR);
			}
			PersistentObject.close(rs);

			log.debug("queryOrganization: " + orgQuery);
			rs = new ForumThreadOrgSearchResult().select(db, orgQuery, null);
			// Same duration and memo steps again, collected in orgList.
			while (rs.next()) {
				ForumThreadOrgSearchResult utSR = new ForumThreadOrgSearchResult();
				// --------------------------------------------------
				// fill in the info
				// --------------------------------------------------
				utSR.loadFromResultSet(rs, db.getMetaData(), null);

				PlainDate compareDate4 = new PlainDate(localTimeZone, utSR
						.getDueDate().getTime());
				if (noStartDate) {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(compareDate4
									.getMillis(), endDate.getMillis()) / TimeScale.day
							.getTickLength());
				} else {
					utSR.duration = (int) (workSchedule
							.workMillisBetweenDefault(
									startDate.getMillis(), compareDate4
											.getMillis()) / TimeScale.day
							.getTickLength());
				}

				utSR.setMemo(issueTypes.getTypeName(utSR.getReferenceId()));

				// --------------------------------------------------
				// add it to the list
				// --------------------------------------------------
				orgList.addLast2(utSR);
			}
			PersistentObject.close(rs);

			// a local temp variable to save ForumThreads from jointable
			ArrayList listTable = new ArrayList();

			// Only perform issue query if issue types were returned;
			// otherwise, return empty list
			if (idList != null) {
				// The four issue queries load IssueObject subclasses named by class name; their
				// results are joined into one list.
				ArrayList listProject = OverviewRequestProcessor
						.queryObjects(
								db,
								"com.selsaza.psnext.collaboration.IssueObjectProject",
								issueProjectQuery);
				ArrayList listTask = OverviewRequestProcessor
						.queryObjects(
								db,
								"com.selsaza.psnext.collaboration.IssueObjectTask",
								issueTaskQuery);
				ArrayList listWorkpackage = OverviewRequestProcessor
						.queryObjects(
								db,
								"com.selsaza.psnext.collaboration.IssueObjectWorkPackage",
								issueWorkPackageQuery);
				ArrayList listOrg = OverviewRequestProcessor
						.queryObjects(
								db,
								"com.selsaza.psnext.collaboration.IssueObjectOrganization",
								tempOrgQuery);
				ArrayList issueList = new ArrayList();
				issueList.addAll(listProject);
				issueList.addAll(listTask);
				issueList.addAll(listWorkpackage);
				issueList.addAll(listOrg);

				for (IssueObject next : (ArrayList<IssueObject>) issueList) {
					// References are resolved before the status, permission and constructor calls
					// below read the issue.
					next.resolveReferences(sandbox);
					// skip closed issues and issues the user may not read
					if (next.getStatusCode(sandbox) != 1
							&& next.canUserPerform(sandbox, userPersonId,
									user.getOrgID(), true)) {
						// Built with the viewer's id, so the stored state is the one computed for
						// this user.
						ForumThreadSearchResult utSR = new ForumThreadSearchResult(
								next, sandbox, userPersonId);
						PlainDate compareDate5 = new PlainDate(
								localTimeZone, utSR.getDueDate().getTime());
						if (noStartDate) {
							utSR.duration = (int) (workSchedule
									.workMillisBetweenDefault(
											compareDate5.getMillis(),
											endDate.getMillis()) / TimeScale.day
									.getTickLength());
						} else {
							utSR.duration = (int) (workSchedule
									.workMillisBetweenDefault(startDate
											.getMillis(), compareDate5
											.getMillis()) / TimeScale.day
									.getTickLength());
						}

						// Same memo and duration rules as the owner rows, so all four groups can
						// be sorted together.
						utSR.setMemo(issueTypes.getTypeName(utSR
								.getReferenceId()));
						// --------------------------------------------------
						// add it to the list
						// --------------------------------------------------
						listTable.add(utSR);
					}
				}
			}

			// add the results of the searches to the real return list
			returnList.addAll(ipList); // Projects and tasks first...
			returnList.addAll(permList); // then work packages...
			returnList.addAll(orgList); // then organizations...
			returnList.addAll(listTable); // then issues.
			// sort the list by due date, then by path label
			Collections.sort(returnList, dateComparator);
			// Collections.sort is stable, so after these two passes the list is ordered by path
			// label, and items with equal labels keep due date order. The sort covers the whole
			// returnList, including items the caller added before, and all of them must be
			// ForumThreadSearchResult, or the comparators throw ClassCastException.
			Collections.sort(returnList, nameComparator);
		} catch (Throwable t) {
			// Every append to returnList comes after the queries, so a failure in a query leaves
			// the caller's list unchanged.
			return "serverLoadOpenIssues failed" + t.getMessage();
		} finally {
			try {
				// Runs on every exit, including the early return and the catch, so the last open
				// result set is closed.
				PersistentObject.close(rs);
			} catch (Throwable t) {
				// This message reaches the caller only when the try block ended normally; after a
				// return in try or catch, the returned value has already been fixed.
				result = "serverLoadOpenIssues failed while trying to close the ResultSet"
						+ t.getStackTrace().toString();
			}
		}
		return result;
	}

	/**
	 * Orders by Date.compareTo on the due dates; a result whose due date is null throws
	 * NullPointerException here.
	 */
	public static final Comparator dateComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {

			ForumThreadSearchResult a = (ForumThreadSearchResult) o1;
			ForumThreadSearchResult b = (ForumThreadSearchResult) o2;
			return a.getDueDate().compareTo(b.getDueDate());
		}

	};

	// Include path label in sort for overview
	public static final Comparator nameComparator = new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {

			ForumThreadSearchResult a = (ForumThreadSearchResult) o1;
			ForumThreadSearchResult b = (ForumThreadSearchResult) o2;
			// Both labels are rebuilt on every comparison, so the sort calls getPathLabel many
			// times per item.
			return Util.compareStrings(a.getPathLabel(), b.getPathLabel());
		}

	};

}
