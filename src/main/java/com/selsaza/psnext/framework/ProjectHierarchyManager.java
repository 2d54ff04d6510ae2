package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadTable;
import com.selsaza.psnext.dbinterface.ColDef;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.mywork.AssignmentInputTable;
import com.selsaza.psnext.mywork.MyAssignmentInputs;
import com.selsaza.psnext.mywork.MyWorkProject;
import com.selsaza.psnext.mywork.TimesheetAssignment;
import com.selsaza.psnext.mywork.TimesheetTableDef;
import com.selsaza.psnext.projectplanner.ProjectAccess;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.TaskTableDef;
import com.selsaza.psnext.projectplanner.WorkPackageTableDef;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.collaboration.ForumFileTable;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.UserStringData;
import com.selsaza.psnext.mywork.AddTaskDlg;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.util.ExtIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Loads the project / work package / task / assignment hierarchy a person works in (my work,
 * timesheets, collaboration, the planner's project outline), and builds the SQL conditions that
 * restrict a query to the projects a person may access. The client session keeps one instance;
 * it caches the projects and work package tasks it has loaded.
 */
public class ProjectHierarchyManager {

	private static Log log = Log.getLoggerFor(ProjectHierarchyManager.class);

	/** Name of the project access table (ProjectAccess.TableDef). */
	private static final String PROJECT_ACCESS_TABLE = "ProjectAccess";

	private static final String MY_WORK_PROJECT = "com.selsaza.psnext.mywork.MyWorkProject";
	private static final String MY_WORK_TASK = "com.selsaza.psnext.framework.MyWorkTask";
	private static final String BASIC_TASK = "com.selsaza.psnext.framework.BasicTask";
	private static final String BASIC_WORK_PACKAGE = "com.selsaza.psnext.framework.BasicWorkPackage";
	private static final String BASIC_ASSIGNMENT = "com.selsaza.psnext.framework.BasicAssignment";
	private static final String TIMESHEET_ASSIGNMENT = "com.selsaza.psnext.mywork.TimesheetAssignment";
	private static final String MY_ASSIGNMENT_INPUTS = "com.selsaza.psnext.mywork.MyAssignmentInputs";
	private static final String BASIC_FORUM_THREAD = "com.selsaza.psnext.collaboration.BasicForumThread";
	private static final String FORUM_THREAD = "com.selsaza.psnext.collaboration.ForumThread";
	private static final String TINY_TASK_WPID = "com.selsaza.psnext.collaboration.TinyCollaborationTaskWPID";

	/** Projects loaded so far, by internal id. */
	private HashMap projectCache = new HashMap();
	/** Work package tasks loaded so far, by work package id. */
	private HashMap workPackageTaskCache = new HashMap();
	/** The projects of the last managed-task load, by id string. */
	public HashMap assignmentMap = new HashMap();
	/** The work packages of the last managed-task load, by id string. */
	public HashMap taskMap = new HashMap();

	public ProjectHierarchyManager() {
	}

	/**
	 * The assignments of a person with the projects and work packages they lie in. Keys of the
	 * maps are decimal strings of the ids; assignments are keyed by their task uid.
	 */
	public static class AssignmentHierarchy {
		public List projects = new ArrayList();
		public HashMap projectsById = new HashMap();
		public HashMap workPackagesById = new HashMap();
		public HashMap assignmentsById = new HashMap();
	}

	/** Projects by "id : version", so that several versions of a project can be held. */
	public static class MultiVerProjHashMap extends HashMap {
		public static final long serialVersionUID = 1L;

		public void putProject(BasicProject project) {
			put(formatKey(project.getInternalId(), project.getVersion()), project);
		}

		public BasicProject getProject(long projectId, int version) {
			return (BasicProject) get(formatKey(projectId, version));
		}

		/** The project (of the same version) that owns a work package. */
		public BasicProject getByWorkPackage(BasicWorkPackage wp) {
			return getProject(wp.projectId, wp.version);
		}
	}

	/** The key "first : second", used for maps keyed by two ids. */
	public static String formatKey(long first, long second) {
		return Long.toString(first) + " : " + Long.toString(second);
	}

	// ------------------------------------------------------------------------------------------
	// Access conditions

	/** The condition "accessor is the person or one of the organizations above the person". */
	private static String accessorCondition(ColDef accessorCol, long personId, DBMetaData dbmd) throws ExtException {
		return "(" + accessorCol.getFullName(dbmd) + " = " + personId + " OR " + accessorCol.getFullName(dbmd)
				+ " IN (SELECT " + OrgOrgTable.parentOrgIdColumn.getFullName(dbmd) + " FROM "
				+ TableDef.getQualifiedTableName(dbmd, OrgOrgTable.getTableName15()) + " WHERE "
				+ OrgOrgTable.orgIdColumn.getFullName(dbmd) + " = " + personId + "))";
	}

	/**
	 * Appends to prepend the condition that the person has the right given by flagCol on the project
	 * (or work package) whose id is idCol: a ProjectAccess row of the given version for the person
	 * or one of its organizations. versionCol is the version column of the row's own table, which
	 * must be that version too.
	 */
	public static String buildPersonProjectCriteria(String prepend, ColDef flagCol, int version, ColDef idCol,
			ColDef versionCol, Person person, DBMetaData dbmd) throws ExtException {
		return buildProjectCriteriaForUser(prepend, flagCol, version, idCol, versionCol, person.getPersonId(), dbmd, true);
	}

	public static String buildProjectCriteriaForUser(String prepend, ColDef flagCol, int version, ColDef idCol,
			ColDef versionCol, long personId, DBMetaData dbmd, boolean includeGeneric) throws ExtException {
		return prepend + "EXISTS (SELECT " + ProjectAccess.TableDef.projectOrWpIdCol.getFullName(dbmd) + " FROM "
				+ TableDef.getQualifiedTableName(dbmd, PROJECT_ACCESS_TABLE) + " WHERE "
				+ ProjectAccess.TableDef.projectOrWpIdCol.getFullName(dbmd) + " = " + idCol.getFullName(dbmd)
				+ " AND " + ProjectAccess.TableDef.projectVersionCol.getFullName(dbmd) + " = " + versionCol.getFullName(dbmd)
				+ versionCondition(versionCol, version, dbmd)
				+ " AND " + flagCol.getFullName(dbmd) + " = '1'"
				+ (includeGeneric ? "" : " AND " + ProjectAccess.TableDef.fromGenericCol.getFullName(dbmd) + " != '1'")
				+ " AND " + accessorCondition(ProjectAccess.TableDef.accessorIdCol, personId, dbmd) + ")";
	}

	/**
	 * The condition a version filter puts on the version column: a version, or one of the version
	 * lists of the open dialogs (-5000 all, -5001 all but 15, -5002 all but the published 0, -5003
	 * the working versions 1 to 5, -5004 all but the templates 6 to 8), as
	 * ProjectOutlineListBuilder's VersionCriteria takes them.
	 */
	private static String versionCondition(ColDef versionCol, int version, DBMetaData dbmd) {
		String col = versionCol.getFullName(dbmd);
		switch (version) {
		case -5000:
			return "";
		case -5001:
			return " AND " + col + " != 15";
		case -5002:
			return " AND " + col + " != 0";
		case -5003:
			return " AND " + col + " >= 1 AND " + col + " <= 5";
		case -5004:
			return " AND (" + col + " < 6 OR " + col + " > 8)";
		default:
			return " AND " + col + " = " + version;
		}
	}

	/**
	 * Appends the condition that the person has any access row (for itself or its organizations) on
	 * the object idCol or on its parent parentCol; projectIdCol/personIdCol are the access table's
	 * object and accessor columns.
	 */
	public static String buildPersonProjectCriteriaWithAcl(String prepend, ColDef projectIdCol, ColDef personIdCol,
			int version, ColDef idCol, ColDef parentCol, Person person, DBMetaData dbmd) throws ExtException {
		return prepend + "EXISTS (SELECT " + projectIdCol.getFullName(dbmd) + " FROM "
				+ TableDef.getQualifiedTableName(dbmd, PROJECT_ACCESS_TABLE) + " WHERE ("
				+ projectIdCol.getFullName(dbmd) + " = " + idCol.getFullName(dbmd) + " OR "
				+ projectIdCol.getFullName(dbmd) + " = " + parentCol.getFullName(dbmd) + ")"
				+ " AND " + ProjectAccess.TableDef.projectVersionCol.getFullName(dbmd) + " = " + version
				+ " AND " + accessorCondition(personIdCol, person.getPersonId(), dbmd) + ")";
	}

	public static String appendAccessCondition(String prepend, ColDef flagCol, int version, ColDef idCol,
			ColDef versionCol, Person person, DBMetaData dbmd) throws ExtException {
		return buildPersonProjectCriteria(prepend, flagCol, version, idCol, versionCol, person, dbmd);
	}

	/** As appendAccessCondition, where either of two rights is enough. */
	public static String appendCombinedAccessCondition(String prepend, ColDef flagCol1, ColDef flagCol2, int version,
			ColDef idCol, ColDef versionCol, Person person, DBMetaData dbmd) throws ExtException {
		return prepend + "(" + buildPersonProjectCriteria("", flagCol1, version, idCol, versionCol, person, dbmd)
				+ " OR " + buildPersonProjectCriteria("", flagCol2, version, idCol, versionCol, person, dbmd) + ")";
	}

	// ------------------------------------------------------------------------------------------
	// Loading

	/** Loads the objects of a class matching a where clause through the server. */
	static List select(String className, String where) {
		return select(Util.getSessionData(), Util.getDBReqHeader(), className, where);
	}

	/** The rows of className from the database of a session (the online or the offline one). */
	static List select(ClientSession session, String className, String where) {
		return select(session.getSessionData(), session.getDBReqHeader(), className, where);
	}

	private static List select(SessionData sessionData, DBReqHeader reqHeader, String className, String where) {
		ServletConnection conn = null;
		try {
			conn = PersistentObject.beginRemoteSelect(sessionData, reqHeader,
					className, whereClause(where), null);
			List list = PersistentObject.getRemoteSelectList(conn);
			ServletConnection open = conn;
			conn = null;
			ArrayList errors = PersistentObject.endRemoteSelect(open);
			if (errors != null && !errors.isEmpty())
				log.warn("select of " + className + ": " + errors);
			return list == null ? new ArrayList() : list;
		} catch (Exception e) {
			log.error("select of " + className + " failed", e);
			if (conn != null) {
				try {
					PersistentObject.endRemoteSelect(conn);
				} catch (Exception ignored) {
				}
			}
			return new ArrayList();
		}
	}

	/** The select's WHERE clause for a condition (none for an empty condition). */
	private static String whereClause(String condition) {
		return condition == null || condition.length() == 0 ? "" : "WHERE " + condition;
	}

	/** Loads on the server side, with the errors in the returned bundle. */
	static ObjectStringBundle select(Database db, String className, String where) {
		ArrayList results = new ArrayList();
		String errors = "";
		try {
			if (!PersistentObject.selectFromDB(db, results, whereClause(where), className))
				errors = "Could not load all " + className + " for: " + where;
		} catch (Exception e) {
			errors = e.toString();
		}
		return new ObjectStringBundle(results, errors);
	}

	private static DBMetaData metaData() {
		return Util.getDBReqHeader().getMetaData();
	}

	/** "col IN (a, b, ...)" for ids given as numbers or decimal strings; null if there are none. */
	private static String inList(ColDef col, Collection ids, DBMetaData dbmd) throws ExtException {
		StringBuffer sb = new StringBuffer();
		for (Iterator it = ids.iterator(); it.hasNext();) {
			Object id = it.next();
			if (id instanceof InternalIdProvider)
				id = Long.valueOf(((InternalIdProvider) id).getInternalId());
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(Long.parseLong(id.toString().trim()));
		}
		if (sb.length() == 0)
			return null;
		return col.getFullName(dbmd) + " IN (" + sb + ")";
	}

	/** Loads objects of a class whose idCol is among ids, with an extra condition (may be empty). */
	public static List loadByIds(Collection ids, String className, ColDef idCol, String condition) {
		try {
			String in = inList(idCol, ids, metaData());
			if (in == null)
				return new ArrayList();
			return select(className, in + (condition == null || condition.length() == 0 ? "" : " AND " + condition));
		} catch (ExtException e) {
			log.error("loadByIds", e);
			return new ArrayList();
		}
	}

	/** Server side: the objects of a class whose column is among ids, with an extra condition. */
	public static ObjectStringBundle loadOverviewObjects(Database db, List ids, String className, ColDef col,
			String condition, String selected) {
		try {
			String in = inList(col, ids, db.getMetaData());
			if (in == null)
				return new ObjectStringBundle(new ArrayList(), "");
			String where = in + (condition == null || condition.length() == 0 ? "" : " AND " + condition);
			ObjectStringBundle bundle = select(db, className, where);
			if (selected != null && selected.trim().equalsIgnoreCase("DISTINCT"))
				bundle.value = bundle.objects = distinct((List) bundle.value);
			return bundle;
		} catch (ExtException e) {
			return new ObjectStringBundle(new ArrayList(), e.toString());
		}
	}

	/** Drops objects whose fields equal an earlier one's (as SELECT DISTINCT would). */
	private static ArrayList distinct(List list) {
		ArrayList out = new ArrayList();
		HashSet seen = new HashSet();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Object o = it.next();
			StringBuffer key = new StringBuffer(o.getClass().getName());
			for (Field f : o.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					key.append('|').append(f.get(o));
				} catch (IllegalAccessException e) {
				}
			}
			if (seen.add(key.toString()))
				out.add(o);
		}
		return out;
	}

	private static ArrayList idsOf(Iterator it) {
		ArrayList ids = new ArrayList();
		while (it.hasNext()) {
			Object o = it.next();
			ids.add(Long.valueOf(((InternalIdProvider) o).getInternalId()));
		}
		return ids;
	}

	/** The forum threads of the projects the iterator gives. */
	public static ArrayList loadForumThreads(ExtIterator projects) {
		projects.reset();
		ArrayList ids = idsOf(projects);
		return new ArrayList(loadByIds(ids, BASIC_FORUM_THREAD, ForumThreadTable.projectId, ""));
	}

	/** The note threads (task threads) of the projects the iterator gives that the user has not read. */
	public static ArrayList loadUnreadNotes(ExtIterator projects) {
		projects.reset();
		ArrayList ids = idsOf(projects);
		DBMetaData dbmd = metaData();
		return new ArrayList(loadByIds(ids, BASIC_FORUM_THREAD, ForumThreadTable.projectId,
				ForumThreadTable.taskId.getFullName(dbmd) + " != 0 AND "
						+ ForumThreadTable.personId.getFullName(dbmd) + " = " + Util.getCurrentUser().getPersonID()));
	}

	/** The assignments of a resource to the tasks whose ids are given. */
	private static List loadAssignments(String className, Collection taskIds, long resourceId) {
		return loadByIds(taskIds, className, AssignmentTableDef.taskId,
				AssignmentTableDef.resourceId.getFullName(metaData()) + " = " + resourceId);
	}

	public static ArrayList loadTimesheetAssignments(Collection taskIds, long resourceId) {
		return new ArrayList(loadByIds(taskIds, TIMESHEET_ASSIGNMENT, TimesheetTableDef.taskIdCol,
				TimesheetTableDef.resourceIdCol.getFullName(metaData()) + " = " + resourceId));
	}

	/**
	 * The timesheet assignments (TimesheetAssignment) of a resource that overlap the period from
	 * startDate to endDate, with the same criteria as the server's
	 * TimesheetStatus.loadTimesheetAssignments.
	 *
	 * @param readBlobs true to read the blob columns (the effort slots) with the rows
	 * @param failOnError true to throw a failure (unchecked); false to log it and return an empty list
	 */
	public ArrayList loadAssignments(long resourceId, PlainDate startDate, PlainDate endDate, boolean readBlobs,
			boolean failOnError) {
		ServletConnection conn = null;
		try {
			DBMetaData meta = metaData();
			String where = "WHERE " + TimesheetTableDef.resourceIdCol.getFullName(meta) + " = " + resourceId
					+ " AND " + TimesheetTableDef.actualStartCol.getFullName(meta) + " <= "
					+ endDate.formatTimestampNoMillis() + " AND "
					+ TimesheetTableDef.completedDateCol.getFullName(meta) + " >= "
					+ startDate.formatTimestampNoMillis();
			conn = PersistentObject.beginRemoteSelect(Util.getSessionData(), Util.getDBReqHeader(),
					TIMESHEET_ASSIGNMENT, where, readBlobs, null);
			List list = PersistentObject.getRemoteSelectList(conn);
			ServletConnection open = conn;
			conn = null;
			PersistentObject.endRemoteSelect(open);
			return list == null ? new ArrayList() : new ArrayList(list);
		} catch (Throwable t) {
			if (conn != null) {
				try {
					PersistentObject.endRemoteSelect(conn);
				} catch (Exception ignored) {
				}
			}
			if (failOnError)
				throw new IllegalStateException("Failed while loading the timesheet assignments of resource " + resourceId, t);
			log.error("loadAssignments", t);
			return new ArrayList();
		}
	}

	/** The timesheet assignments of a resource to the given tasks, by task id string. */
	public static HashMap mapTimesheetAssignmentsById(Collection taskIds, long resourceId) {
		HashMap map = new HashMap();
		for (Iterator it = loadTimesheetAssignments(taskIds, resourceId).iterator(); it.hasNext();) {
			TimesheetAssignment a = (TimesheetAssignment) it.next();
			map.put(Long.toString(a.taskId), a);
		}
		return map;
	}

	/** The assignments of a resource to the given tasks, by task uid string. */
	public static HashMap mapAssignmentsById(Collection taskIds, long resourceId) {
		HashMap map = new HashMap();
		for (Iterator it = loadAssignments(BASIC_ASSIGNMENT, taskIds, resourceId).iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			map.put(Long.toString(a.taskUid), a);
		}
		return map;
	}

	/**
	 * The stored timesheet assignments of a resource in the given work packages, keyed by
	 * formatKey(task id, default (parent) task id). With fullLoad false only the rows are read.
	 */
	public static HashMap fetchAssignments(Collection workPackageIds, long resourceId, boolean fullLoad) {
		HashMap map = new HashMap();
		List list = loadByIds(workPackageIds, TIMESHEET_ASSIGNMENT, TimesheetTableDef.workPackageIdCol,
				TimesheetTableDef.resourceIdCol.getFullName(metaData()) + " = " + resourceId);
		for (Iterator it = list.iterator(); it.hasNext();) {
			TimesheetAssignment a = (TimesheetAssignment) it.next();
			if (fullLoad)
				a.hasDelayedSave();
			map.put(formatKey(a.taskId, a.defaultTaskId), a);
		}
		return map;
	}

	/** The task/work package id pairs of the given projects' tasks that match a condition. */
	private static ArrayList workPackagesWith(ArrayList projectIds, String condition) {
		return new ArrayList(loadByIds(projectIds, TINY_TASK_WPID, TaskTableDef.projectIdCol, condition));
	}

	private static String taskIdsIn(ColDef col, DBMetaData dbmd) throws ExtException {
		return TaskTableDef.internalIdCol.getFullName(dbmd) + " IN (SELECT " + col.getFullName(dbmd) + " FROM "
				+ TableDef.getQualifiedTableName(dbmd, ForumThreadTable.getTableName4()) + ")";
	}

	/** Work packages (of the given projects) holding documents. */
	public static ArrayList getDocumentWorkPackages(ArrayList projectIds) {
		try {
			DBMetaData dbmd = metaData();
			return workPackagesWith(projectIds, TaskTableDef.internalIdCol.getFullName(dbmd) + " IN (SELECT "
					+ ForumFileTable.taskId.getFullName(dbmd) + " FROM "
					+ TableDef.getQualifiedTableName(dbmd, ForumFileTable.tableName()) + ")");
		} catch (ExtException e) {
			log.error("getDocumentWorkPackages", e);
			return new ArrayList();
		}
	}

	/** Work packages whose own task holds issues. */
	public static ArrayList getIssueWorkPackages(ArrayList projectIds) {
		try {
			DBMetaData dbmd = metaData();
			return workPackagesWith(projectIds, TaskTableDef.workPackageIdCol.getFullName(dbmd) + " = "
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " AND " + taskIdsIn(ForumThreadTable.taskId, dbmd));
		} catch (ExtException e) {
			log.error("getIssueWorkPackages", e);
			return new ArrayList();
		}
	}

	/** Work packages with issues on tasks below the work package's own task. */
	public static ArrayList getSecondaryIssueWorkPackages(ArrayList projectIds) {
		try {
			DBMetaData dbmd = metaData();
			return workPackagesWith(projectIds, TaskTableDef.workPackageIdCol.getFullName(dbmd) + " != "
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " AND " + taskIdsIn(ForumThreadTable.taskId, dbmd));
		} catch (ExtException e) {
			log.error("getSecondaryIssueWorkPackages", e);
			return new ArrayList();
		}
	}

	/** All work packages of the given projects. */
	public static ArrayList getCollaborationWorkPackages(ArrayList projectIds) {
		DBMetaData dbmd = metaData();
		return workPackagesWith(projectIds, TaskTableDef.workPackageIdCol.getFullName(dbmd) + " != 0");
	}

	// ------------------------------------------------------------------------------------------
	// Planner project outline

	/** How a load checks access: the access column, the view mode (2: no generic access) and the class loaded. */
	public static class LoadOptions {
		public final ColDef accessColumn;
		public final int viewMode;
		public final String className;

		public LoadOptions(ColDef accessColumn, int viewMode, String className) {
			this.accessColumn = accessColumn;
			this.viewMode = viewMode;
			this.className = className;
		}
	}

	/** The options of a load whose caller names none: planner read access, normal view, basic work packages. */
	public LoadOptions getDefaultOptions() {
		return new LoadOptions(ProjectAccess.TableDef.allowPlannerReadCol, 0, BASIC_WORK_PACKAGE);
	}

	/**
	 * The work packages of one project version, as objects of className (null: the options'
	 * class): idCondition (e.g. "= 12"; null for any) limits the work package id and
	 * activeCondition (e.g. " = '1'"; null for any) the active flag; with accessibleOnly only those
	 * the session's person may read by the options' access column are loaded.
	 */
	public List loadWorkPackages(ClientSession session, long projectId, int version, LoadOptions options,
			String idCondition, String activeCondition, boolean accessibleOnly, String className) {
		try {
			DBMetaData dbmd = metaData();
			String where = WorkPackageTableDef.projectIdColumn.getFullName(dbmd) + " = " + projectId + " AND "
					+ WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = " + version;
			if (idCondition != null)
				where += " AND " + WorkPackageTableDef.internalIdColumn.getFullName(dbmd) + " " + idCondition;
			if (activeCondition != null)
				where += " AND " + WorkPackageTableDef.activeColumn.getFullName(dbmd) + activeCondition;
			if (accessibleOnly)
				where = buildProjectCriteriaForUser(where + " AND ", options.accessColumn, version,
						WorkPackageTableDef.internalIdColumn, WorkPackageTableDef.versionColumn,
						session.getUser().getPersonID(), dbmd, options.viewMode != 2);
			return select(session, className != null ? className : options.className, where);
		} catch (ExtException e) {
			log.error("loadWorkPackages", e);
			return new ArrayList();
		}
	}

	/** The work packages (of className) the session's person may read by flagCol. */
	public ArrayList loadWorkPackages(ClientSession session, ColDef flagCol, int versionFilter, int viewMode,
			String className) {
		try {
			DBMetaData dbmd = metaData();
			String where = buildProjectCriteriaForUser("", flagCol, versionFilter, WorkPackageTableDef.internalIdColumn,
					WorkPackageTableDef.versionColumn, session.getUser().getPersonID(), dbmd, viewMode != 2);
			return new ArrayList(select(session, className, where));
		} catch (ExtException e) {
			log.error("loadWorkPackages", e);
			return new ArrayList();
		}
	}

	/**
	 * The projects (BasicProject) the session's person may read by the access column named
	 * accessType. danglingItems is for work packages (the open dialog lists them as such); no
	 * project goes into it.
	 */
	public Set loadPlannerProjectHierarchy(ClientSession session, String accessType, int versionFilter, int viewMode,
			Set danglingItems, boolean activeOnly, boolean withFolders) {
		TreeSet result = new TreeSet();
		try {
			DBMetaData dbmd = metaData();
			ColDef flagCol = accessColumn(accessType);
			String where = buildProjectCriteriaForUser("", flagCol, versionFilter, ProjectTableDef.internalIdCol,
					ProjectTableDef.versionCol, session.getUser().getPersonID(), dbmd, viewMode != 2);
			// the view mode is the status the open dialogs and the project tree show: 0 active, 1 all, 2 inactive
			if (activeOnly || viewMode == 0)
				where += " AND " + ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'";
			else if (viewMode == 2)
				where += " AND " + ProjectTableDef.activeCol.getFullName(dbmd) + " = '0'";
			// the planner's rows: projects with their dates, managers and folder (as the open dialog lists them)
			for (Iterator it = select(session, CombinedBasicProject.class.getName(), where).iterator(); it.hasNext();) {
				BasicProject p = (BasicProject) it.next();
				result.add(p);
			}
		} catch (ExtException e) {
			log.error("loadPlannerProjectHierarchy", e);
		}
		return result;
	}

	/**
	 * The projects the person of the sandbox's session may access by the access column named
	 * accessType (see {@link #loadPlannerProjectHierarchy}).
	 */
	public Set findProjects(Sandbox sandbox, String accessType, int versionFilter, int viewMode,
			Set danglingItems, boolean activeOnly, boolean withFolders) {
		return loadPlannerProjectHierarchy(sandbox.getSession(), accessType, versionFilter, viewMode, danglingItems,
				activeOnly, withFolders);
	}

	private static ColDef accessColumn(String accessType) {
		ColDef[] cols = { ProjectAccess.TableDef.allowPlannerReadCol, ProjectAccess.TableDef.allowPlannerWriteCol,
				ProjectAccess.TableDef.allowCollaborationCol, ProjectAccess.TableDef.allowDocReadCol,
				ProjectAccess.TableDef.allowIssueReadCol, ProjectAccess.TableDef.allowMyWorkReadCol,
				ProjectAccess.TableDef.allowInterlinkSrcCol };
		for (int i = 0; i < cols.length; i++)
			if (accessType != null && cols[i].getUnquotedName().equalsIgnoreCase(accessType))
				return cols[i];
		return ProjectAccess.TableDef.allowPlannerReadCol;
	}

	/** The work packages the person may link to (interlink source right). */
	public Set loadInterlinkWorkPackages(ClientSession session, int versionFilter) {
		return new HashSet(loadWorkPackages(session, ProjectAccess.TableDef.allowInterlinkSrcCol, versionFilter, 0,
				BASIC_WORK_PACKAGE));
	}

	/**
	 * The portfolio folders (BasicPortfolio, children = their projects) holding the given projects,
	 * by their folder ids; projects in no folder are in none.
	 */
	public Set loadPortfolios(ClientSession session, ColDef flagCol, String accessType, int versionFilter,
			int viewMode, Set projectItems, Set danglingItems, boolean activeOnly, boolean includeEmpty,
			boolean includeDangling) {
		HashMap folders = new HashMap();
		for (Iterator it = projectItems.iterator(); it.hasNext();) {
			BasicProject p = (BasicProject) it.next();
			if (activeOnly && !p.active)
				continue;
			if (p.portFolderID != -1) {
				// the folder as a portfolio of the open dialog: its name and its projects
				Long id = Long.valueOf(p.portFolderID);
				BasicPortfolio portfolio = (BasicPortfolio) folders.get(id);
				if (portfolio == null) {
					portfolio = new BasicPortfolio();
					portfolio.internalId = p.portFolderID;
					PortfolioFolder folder = session.getSandbox().findPortfolioFolder(p.portFolderID);
					if (folder != null)
						portfolio.name = folder.getName();
					folders.put(id, portfolio);
				}
				portfolio.children.add(p);
			}
		}
		return new HashSet(folders.values());
	}

	/**
	 * The portfolios (BasicPortfolio, children = their projects of projectClassName) of one project
	 * version. idCondition and activeCondition are the filters of loadProjects(int, ...): idCondition
	 * (e.g. "= 12"; null for any) limits the project ids, activeCondition (e.g. " = '1'"; null for
	 * any) the projects' active flag.
	 * With accessibleOnly only projects the current user may read are taken; with withWorkPackages
	 * their work packages (of workPackageClassName) are loaded too. Projects in no listed folder go
	 * to danglingItems when it is given; with includeEmpty folders without projects are returned too.
	 */
	public Set loadPortfolios(int version, boolean accessibleOnly, String idCondition, String activeCondition,
			String projectClassName, String workPackageClassName, Set danglingItems, boolean withWorkPackages,
			boolean includeEmpty) {
		HashMap portfolios = new HashMap();
		DBMetaData dbmd = metaData();
		for (Iterator it = select(PortfolioFolder.class.getName(), "")
				.iterator(); it.hasNext();) {
			PortfolioFolder folder = (PortfolioFolder) it
					.next();
			BasicPortfolio bp = new BasicPortfolio();
			bp.internalId = folder.getInternalId();
			bp.name = folder.getName();
			portfolios.put(Long.valueOf(bp.internalId), bp);
		}
		List projects = loadProjects(version, idCondition, activeCondition, projectClassName, false, accessibleOnly);
		for (Iterator it = projects.iterator(); it.hasNext();) {
			BasicProject p = (BasicProject) it.next();
			BasicPortfolio bp = (BasicPortfolio) portfolios.get(Long.valueOf(p.portFolderID));
			if (bp == null) {
				if (danglingItems != null)
					danglingItems.add(p);
				continue;
			}
			if (withWorkPackages) {
				ArrayList one = new ArrayList();
				one.add(Long.valueOf(p.getInternalId()));
				p.getWorkPackages().addAll(loadByIds(one, workPackageClassName, WorkPackageTableDef.projectIdColumn,
						WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = " + version));
			}
			bp.children.add(p);
		}
		HashSet result = new HashSet();
		for (Iterator it = portfolios.values().iterator(); it.hasNext();) {
			BasicPortfolio bp = (BasicPortfolio) it.next();
			if (includeEmpty || !bp.children.isEmpty())
				result.add(bp);
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------
	// My work

	public MyWorkProject getProject(long projectId, boolean reload) {
		MyWorkProject p = (MyWorkProject) projectCache.get(Long.valueOf(projectId));
		if (p == null || reload)
			p = loadProject(projectId, reload);
		return p;
	}

	public MyWorkProject loadProject(long projectId, boolean withWorkPackages) {
		ArrayList ids = new ArrayList();
		ids.add(Long.toString(projectId));
		List list = loadProjects(ids, withWorkPackages, -1);
		return list.isEmpty() ? null : (MyWorkProject) list.get(0);
	}

	/**
	 * The (published) projects with the given ids; tracking is the tracking method they must have,
	 * or -1 for any. With withWorkPackages their work packages are loaded too.
	 */
	public List loadProjects(Collection ids, boolean withWorkPackages, int tracking) {
		DBMetaData dbmd = metaData();
		String cond = ProjectTableDef.versionCol.getFullName(dbmd) + " = 0";
		if (tracking >= 0)
			cond += " AND " + ProjectTableDef.trackingSourceCol.getFullName(dbmd) + " = " + tracking;
		List list = loadByIds(ids, MY_WORK_PROJECT, ProjectTableDef.internalIdCol, cond);
		for (Iterator it = list.iterator(); it.hasNext();) {
			MyWorkProject p = (MyWorkProject) it.next();
			projectCache.put(Long.valueOf(p.getInternalId()), p);
			if (withWorkPackages) {
				ArrayList one = new ArrayList();
				one.add(Long.valueOf(p.getInternalId()));
				p.getWorkPackages().addAll(loadByIds(one, BASIC_WORK_PACKAGE, WorkPackageTableDef.projectIdColumn,
						WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = 0"));
			}
		}
		return list;
	}

	/**
	 * The projects of one version (ProjectAccess.TableDef.PUBLISHED or WORKING), as objects of
	 * className: idCondition (e.g. "= 12"; null for any) limits the project id and activeCondition
	 * (e.g. " = '1'"; null for any) the active flag. With accessibleOnly only the projects the
	 * current user may read in the planner are loaded; without it (the administrator's list of all
	 * versions, api.AbstractSession's access level 2) idCondition limits the project version
	 * instead. With withWorkPackages their work packages (BasicProject.getWorkPackages()) are
	 * loaded too.
	 */
	public List loadProjects(int version, String idCondition, String activeCondition, String className,
			boolean withWorkPackages, boolean accessibleOnly) {
		try {
			DBMetaData dbmd = metaData();
			String where;
			if (idCondition != null && !accessibleOnly)
				where = ProjectTableDef.versionCol.getFullName(dbmd) + " " + idCondition;
			else {
				where = ProjectTableDef.versionCol.getFullName(dbmd) + " = " + version;
				if (idCondition != null)
					where += " AND " + ProjectTableDef.internalIdCol.getFullName(dbmd) + " " + idCondition;
			}
			if (activeCondition != null)
				where += " AND " + ProjectTableDef.activeCol.getFullName(dbmd) + activeCondition;
			if (accessibleOnly)
				where = buildProjectCriteriaForUser(where + " AND ", ProjectAccess.TableDef.allowPlannerReadCol, version,
						ProjectTableDef.internalIdCol, ProjectTableDef.versionCol, Util.getCurrentUser().getPersonID(),
						dbmd, true);
			List projects = select(className, where);
			if (withWorkPackages) {
				for (Iterator it = projects.iterator(); it.hasNext();) {
					BasicProject p = (BasicProject) it.next();
					ArrayList one = new ArrayList();
					one.add(Long.valueOf(p.getInternalId()));
					p.getWorkPackages().addAll(loadByIds(one, BASIC_WORK_PACKAGE, WorkPackageTableDef.projectIdColumn,
							WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = " + version));
				}
			}
			return projects;
		} catch (ExtException e) {
			log.error("loadProjects", e);
			return new ArrayList();
		}
	}

	/**
	 * The active published projects the person may add my-work tasks to (my work read right),
	 * overlapping the dates when given; their work packages go into wpSet, and with loadTasks the
	 * tasks of each work package are loaded too (see loadWorkPackageHierarchy). projectMap gets
	 * the projects by id string.
	 */
	public List loadAddTaskProjectHierarchy(LinkedNodeList wpSet, Person person, HashMap projectMap, HashMap tpMap,
			boolean loadTasks, int viewMode, long resourceId, PlainDate start, PlainDate end,
			AddTaskDlg.FilteringOptions filteringOptions, boolean showAllTasks) {
		ArrayList result = new ArrayList();
		try {
			DBMetaData dbmd = metaData();
			String where = buildPersonProjectCriteria("", ProjectAccess.TableDef.allowMyWorkReadCol, 0,
					ProjectTableDef.internalIdCol, ProjectTableDef.versionCol, person, dbmd)
					+ " AND " + ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'";
			if (start != null)
				where += " AND " + ProjectTableDef.finishCol.getFullName(dbmd) + " >= " + start.formatTimestampNoMillis();
			if (end != null)
				where += " AND " + ProjectTableDef.startCol.getFullName(dbmd) + " <= " + end.formatTimestampNoMillis();
			FilterField projectFilter = filteringOptions == null ? null : filteringOptions.getSecondaryFilterField();
			String clause = projectFilter == null ? null : projectFilter.toSqlClause(Util.getSandbox(), 1, (Slot) null);
			if (clause != null)
				where += " AND " + clause;
			List projects = select(MY_WORK_PROJECT, where);
			// only the projects holding a task the dialog's filters let through
			HashSet withTasks = new HashSet();
			for (Iterator it = addableTasks(projects, TaskTableDef.projectIdCol, "", true,
					viewMode == 1, start, end, filteringOptions == null ? null : filteringOptions.getNameFilter(),
					filteringOptions == null ? null : filteringOptions.getIdFilter(), showAllTasks, start != null && end != null,
					filteringOptions == null ? null : filteringOptions.getPrimaryFilterField()).iterator(); it.hasNext();)
				withTasks.add(Long.valueOf(((MyWorkTask) it.next()).projectId));
			for (Iterator it = projects.iterator(); it.hasNext();) {
				MyWorkProject p = (MyWorkProject) it.next();
				if (!withTasks.contains(Long.valueOf(p.getInternalId())))
					continue;
				projectCache.put(Long.valueOf(p.getInternalId()), p);
				if (projectMap != null)
					projectMap.put(Long.toString(p.getInternalId()), p);
				result.add(p);
			}
			HashSet ids = new HashSet();
			for (Iterator it = result.iterator(); it.hasNext();)
				ids.add(Long.valueOf(((MyWorkProject) it.next()).getInternalId()));
			HashMap byId = new HashMap();
			for (Iterator it = result.iterator(); it.hasNext();) {
				MyWorkProject p = (MyWorkProject) it.next();
				byId.put(Long.valueOf(p.getInternalId()), p);
			}
			// a work package reads its project's columns: one row each, joined to its published project
			for (Iterator it = loadByIds(ids, BASIC_WORK_PACKAGE, WorkPackageTableDef.projectIdColumn,
					WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = 0 AND "
							+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " = "
							+ WorkPackageTableDef.projectIdColumn.getFullName(dbmd) + " AND "
							+ ProjectTableDef.versionCol.getFullName(dbmd) + " = 0").iterator(); it.hasNext();) {
				BasicWorkPackage wp = (BasicWorkPackage) it.next();
				MyWorkProject p = (MyWorkProject) byId.get(Long.valueOf(wp.projectId));
				if (p != null)
					p.getWorkPackages().add(wp);
				wpSet.addLast2(wp);
				if (loadTasks)
					loadWorkPackageHierarchy(resourceId, wp, tpMap, true, false, false, start, end, null, null,
							start != null && end != null, null, null);
			}
		} catch (ExtException e) {
			log.error("loadAddTaskProjectHierarchy", e);
		}
		return result;
	}

	/** The task that stands for a work package itself (its id is the work package id). */
	public MyWorkTask findWorkPackageTask(long workPackageId) {
		Long key = Long.valueOf(workPackageId);
		if (workPackageTaskCache.containsKey(key))
			return (MyWorkTask) workPackageTaskCache.get(key);
		ArrayList ids = new ArrayList();
		ids.add(key);
		List list = loadByIds(ids, MY_WORK_TASK, TaskTableDef.internalIdCol, "");
		MyWorkTask task = list.isEmpty() ? null : (MyWorkTask) list.get(0);
		if (task != null) {
			// the row's name and ID, as addableTasks gives them to the dialog's other task rows
			Sandbox sb = Util.getSandbox();
			task.getUserDataBlock().setUserData(sb.getInternalFields().nameField, new UserStringData(new FieldStringData(sb, task.name)));
			task.getUserDataBlock().setUserData(sb.getInternalFields().assignmentField, new UserStringData(new FieldStringData(sb, task.outlineCode)));
		}
		workPackageTaskCache.put(key, task);
		return task;
	}

	/** The condition on tasks for the add-task filters (dates, text, completion). */
	private static String taskFilter(DBMetaData dbmd, boolean filterPastDays, PlainDate start, PlainDate end,
			String textFilter, boolean showAll, boolean useDateRange) throws ExtException {
		StringBuffer sb = new StringBuffer(TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0");
		if (!showAll)
			sb.append(" AND " + TaskTableDef.percentCompleteCol.getFullName(dbmd) + " < 1");
		if ((useDateRange || filterPastDays) && start != null)
			sb.append(" AND " + TaskTableDef.finishCol.getFullName(dbmd) + " >= " + start.formatTimestampNoMillis());
		if (useDateRange && end != null)
			sb.append(" AND " + TaskTableDef.startCol.getFullName(dbmd) + " <= " + end.formatTimestampNoMillis());
		return sb.toString();
	}

	private static boolean contains(String value, String text) {
		return text == null || text.length() == 0
				|| (value != null && value.toLowerCase().indexOf(text.toLowerCase()) >= 0);
	}

	/**
	 * The tasks whose idCol is among ids (and that meet condition) which the add-task filters let
	 * through: dates and completion as taskFilter gives them, no summary tasks with leavesOnly, the
	 * task filter's clause, a name containing textFilter and an ID containing typeFilter.
	 */
	private static List addableTasks(Collection ids, ColDef idCol, String condition, boolean leavesOnly,
			boolean filterPastDays, PlainDate start, PlainDate end, String textFilter, String typeFilter,
			boolean showAll, boolean useDateRange, FilterField filter) throws ExtException {
		DBMetaData dbmd = metaData();
		String cond = taskFilter(dbmd, filterPastDays, start, end, textFilter, showAll, useDateRange) + condition;
		if (leavesOnly)
			cond += " AND " + TaskTableDef.isParentCol.getFullName(dbmd) + " = '0'";
		String clause = filter == null ? null : filter.toSqlClause(Util.getSandbox(), 2, (Slot) null);
		if (clause != null)
			cond += " AND " + clause;
		ArrayList tasks = new ArrayList();
		Sandbox sb = Util.getSandbox();
		for (Iterator it = loadByIds(ids, MY_WORK_TASK, idCol, cond).iterator(); it.hasNext();) {
			MyWorkTask task = (MyWorkTask) it.next();
			if (!contains(task.name, textFilter) || !contains(task.outlineCode, typeFilter))
				continue;
			// the row's name and ID, which the dialog's rows show as "name (ID)"
			task.getUserDataBlock().setUserData(sb.getInternalFields().nameField, new UserStringData(new FieldStringData(sb, task.name)));
			task.getUserDataBlock().setUserData(sb.getInternalFields().assignmentField, new UserStringData(new FieldStringData(sb, task.outlineCode)));
			tasks.add(task);
		}
		return tasks;
	}

	/**
	 * Loads the tasks of a work package the resource can add to a timesheet (filtered as given)
	 * into the work package's task set; tpMap gets each task's work package by task id.
	 */
	public BasicWorkPackage loadWorkPackageHierarchy(long resourceId, BasicWorkPackage wp, HashMap tpMap,
			boolean leavesOnly, boolean filterPastDays, boolean trackDaily, PlainDate start, PlainDate end,
			String textFilter, String typeFilter, boolean useDateRange, FilterField taskFilter,
			FilterField projectFilter) {
		try {
			ArrayList ids = new ArrayList();
			ids.add(Long.valueOf(wp.workPackageId));
			wp.getTaskSet().clear();
			for (Iterator it = addableTasks(ids, TaskTableDef.workPackageIdCol, "", leavesOnly, filterPastDays, start, end,
					textFilter, typeFilter, true, useDateRange, taskFilter).iterator(); it.hasNext();) {
				MyWorkTask task = (MyWorkTask) it.next();
				if (task.getUniqueId() == wp.workPackageId)
					continue;
				wp.getTaskSet().add(task);
				if (tpMap != null)
					tpMap.put(Long.toString(task.getUniqueId()), wp);
			}
			wp.loaded = true;
			return wp;
		} catch (ExtException e) {
			log.error("loadWorkPackageHierarchy", e);
			return null;
		}
	}

	/**
	 * Loads a project's work packages and, in each, the tasks the filters let through; the tasks
	 * in no work package (the non-project's items among them) go into the project's tasks.
	 * projectFilter is not read: the project was listed through it (loadAddTaskProjectHierarchy).
	 */
	public MyWorkProject loadProjectHierarchy(long resourceId, long projectId, HashMap projectMap, HashMap tpMap,
			boolean leavesOnly, boolean filterPastDays, boolean trackDaily, PlainDate start, PlainDate end,
			String textFilter, String typeFilter, boolean showAll, boolean useDateRange,
			FilterField taskFilter, FilterField projectFilter) {
		MyWorkProject project = loadProject(projectId, true);
		if (project == null)
			return null;
		if (projectMap != null)
			projectMap.put(Long.toString(projectId), project);
		try {
			project.getTasks().addAll(addableTasks(Collections.singleton(Long.valueOf(projectId)),
					TaskTableDef.projectIdCol, " AND " + TaskTableDef.workPackageIdCol.getFullName(metaData()) + " = 0",
					leavesOnly, filterPastDays, start, end, textFilter, typeFilter, showAll, useDateRange, taskFilter));
		} catch (ExtException e) {
			log.error("loadProjectHierarchy", e);
		}
		for (Iterator it = project.getWorkPackages().iterator(); it.hasNext();) {
			BasicWorkPackage wp = (BasicWorkPackage) it.next();
			loadWorkPackageHierarchy(resourceId, wp, tpMap, leavesOnly, filterPastDays, trackDaily, start, end,
					textFilter, typeFilter, useDateRange, taskFilter, projectFilter);
			if (!showAll)
				for (Iterator t = wp.getTaskSet().iterator(); t.hasNext();)
					if (((MyWorkTask) t.next()).getPercentComplete() >= 1.00)
						t.remove();
		}
		return project;
	}

	/**
	 * The projects (with work packages and tasks) the person manages, with tasks overlapping the
	 * dates; they are added to projects, which is returned.
	 */
	public List loadManagedTaskHierarchy(LinkedNodeList projects, long personId, PlainDate start, PlainDate finish,
			long managerLevel, boolean showMilestones, boolean showProjectTasks, boolean showSummaryTasks) {
		try {
			DBMetaData dbmd = metaData();
			String mgr = "(" + TaskTableDef.manager1IdCol.getFullName(dbmd) + " = " + personId + " OR "
					+ TaskTableDef.manager2IdCol.getFullName(dbmd) + " = " + personId + " OR "
					+ TaskTableDef.manager3IdCol.getFullName(dbmd) + " = " + personId + ")";
			String where = mgr + " AND " + taskFilter(dbmd, false, start, finish, null, true, start != null && finish != null);
			if (!showSummaryTasks)
				where += " AND " + TaskTableDef.isParentCol.getFullName(dbmd) + " = '0'";
			if (!showProjectTasks)
				where += " AND " + TaskTableDef.workPackageIdCol.getFullName(dbmd) + " != 0";
			HashMap wps = new HashMap();
			List tasks = select(MY_WORK_TASK, where);
			HashSet projectIds = new HashSet();
			for (Iterator it = tasks.iterator(); it.hasNext();)
				projectIds.add(Long.valueOf(((MyWorkTask) it.next()).projectId));
			assignmentMap = new HashMap();
			taskMap = new HashMap();
			for (Iterator it = loadProjects(projectIds, true, -1).iterator(); it.hasNext();) {
				MyWorkProject p = (MyWorkProject) it.next();
				assignmentMap.put(Long.toString(p.getInternalId()), p);
				projects.addLast2(p);
				for (Iterator w = p.getWorkPackages().iterator(); w.hasNext();) {
					BasicWorkPackage wp = (BasicWorkPackage) w.next();
					wps.put(Long.valueOf(wp.workPackageId), wp);
					taskMap.put(Long.toString(wp.workPackageId), wp);
				}
			}
			for (Iterator it = tasks.iterator(); it.hasNext();) {
				MyWorkTask task = (MyWorkTask) it.next();
				if (!showMilestones && task.isMilestone())
					continue;
				BasicWorkPackage wp = (BasicWorkPackage) wps.get(Long.valueOf(task.parentId));
				if (wp != null)
					wp.getTaskSet().add(task);
			}
			loadTaskAssignments(tasks);
			return projects;
		} catch (ExtException e) {
			log.error("loadManagedTaskHierarchy", e);
			return projects;
		}
	}

	/** Gives each task the assignments made to it (of any resource), with their rows' values. */
	private void loadTaskAssignments(List tasks) throws ExtException {
		HashMap byTask = new HashMap();
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			MyWorkTask task = (MyWorkTask) it.next();
			task.getAssignments().clear();
			byTask.put(Long.valueOf(task.getUniqueId()), task);
		}
		DBMetaData dbmd = metaData();
		String join = AssignmentTableDef.resourceId.getFullName(dbmd) + " = " + PersonTable.internalId.getFullName(dbmd) + " AND "
				+ AssignmentTableDef.taskId.getFullName(dbmd) + " = " + TaskTableDef.internalIdCol.getFullName(dbmd) + " AND "
				+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0";
		for (Iterator it = loadByIds(byTask.keySet(), BASIC_ASSIGNMENT, AssignmentTableDef.taskId, join).iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			a.loadTaskFields(Util.getSandbox());
			((MyWorkTask) byTask.get(Long.valueOf(a.projectUid))).getAssignments().add(a);
		}
	}

	/**
	 * The assignments of a resource overlapping the dates, with their projects and work packages.
	 * The projects are also added to the given list. nonProjectDates (may be null) are the ids of the
	 * non-project charges the resource has in the dates (TimesheetTree.findNonProjectCharges); contexts
	 * (may be null) limit the projects to those ids.
	 */
	public AssignmentHierarchy loadAssignmentHierarchy(LinkedNodeList projectList, long resourceId, PlainDate start,
			PlainDate finish, boolean includeCorrections, boolean withWorkPackages, boolean includeTasks,
			boolean includeTotals, Set contexts, Set nonProjectDates) {
		AssignmentHierarchy h = new AssignmentHierarchy();
		DBMetaData dbmd = metaData();
		// an assignment row with its (published) task and person; BasicAssignment reads the row's
		// project id into taskUid, task id into projectUid and work package id into resourceUid
		String where = AssignmentTableDef.resourceId.getFullName(dbmd) + " = " + resourceId + " AND "
				+ AssignmentTableDef.resourceId.getFullName(dbmd) + " = " + PersonTable.internalId.getFullName(dbmd) + " AND "
				+ AssignmentTableDef.taskId.getFullName(dbmd) + " = " + TaskTableDef.internalIdCol.getFullName(dbmd) + " AND "
				+ TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0";
		if (start != null)
			where += " AND " + AssignmentTableDef.finish.getFullName(dbmd) + " >= " + start.formatTimestampNoMillis();
		if (finish != null)
			where += " AND " + AssignmentTableDef.start.getFullName(dbmd) + " <= " + finish.formatTimestampNoMillis();
		if (!includeCorrections)
			where += " AND " + AssignmentTableDef.closed.getFullName(dbmd) + " = '0'";
		List assignments = select(BASIC_ASSIGNMENT, where);
		HashSet projectIds = new HashSet();
		for (Iterator it = assignments.iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			if (contexts != null && !contexts.isEmpty() && !contexts.contains(Long.valueOf(a.taskUid)))
				continue;
			projectIds.add(Long.valueOf(a.taskUid));
			h.assignmentsById.put(Long.toString(a.projectUid), a);
		}
		// the non-project charges of nonProjectDates (tasks of the -99 project) and the tasks of the
		// resource's timesheet rows in the dates that no row above gives (rows added through My Work's
		// Add Assignment), each as an assignment of the resource, read as the rows above are
		HashSet taskIds = new HashSet(nonProjectDates == null ? new HashSet() : nonProjectDates);
		for (Iterator it = (start == null || finish == null ? new ArrayList() : loadAssignments(resourceId, start, finish, false, false)).iterator(); it.hasNext();) {
			TimesheetAssignment t = (TimesheetAssignment) it.next();
			if (!h.assignmentsById.containsKey(Long.toString(t.taskId))
					&& (t.projectId == -99 || contexts == null || contexts.isEmpty() || contexts.contains(Long.valueOf(t.projectId))))
				taskIds.add(Long.valueOf(t.taskId));
		}
		for (Iterator it = loadByIds(taskIds, MY_WORK_TASK, TaskTableDef.internalIdCol,
				TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0").iterator(); it.hasNext();) {
			MyWorkTask task = (MyWorkTask) it.next();
			BasicAssignment a = new BasicAssignment(null, task);
			a.setAssignmentUid(resourceId);
			a.setAssigned(true);
			projectIds.add(Long.valueOf(task.projectId));
			h.assignmentsById.put(Long.toString(a.projectUid), a);
		}
		for (Iterator it = loadProjects(projectIds, withWorkPackages, -1).iterator(); it.hasNext();) {
			MyWorkProject p = (MyWorkProject) it.next();
			h.projects.add(p);
			h.projectsById.put(Long.toString(p.getInternalId()), p);
			projectList.addLast2(p);
			for (Iterator w = p.getWorkPackages().iterator(); w.hasNext();) {
				BasicWorkPackage wp = (BasicWorkPackage) w.next();
				h.workPackagesById.put(Long.toString(wp.workPackageId), wp);
			}
		}
		// each assignment goes to its work package, or to its project when it lies in none; with
		// includeTasks it goes under its task's parent tasks (outline code without the last part)
		// and the topmost of these goes there instead
		HashMap outline = new HashMap();
		if (includeTasks)
			for (Iterator it = loadByIds(projectIds, MY_WORK_TASK, TaskTableDef.projectIdCol,
					TaskTableDef.projectVersionCol.getFullName(dbmd) + " = 0").iterator(); it.hasNext();) {
				MyWorkTask task = (MyWorkTask) it.next();
				outline.put(Long.valueOf(task.internalId), task);
				outline.put(task.projectId + ":" + task.ownerPath, task);
			}
		for (Iterator it = h.assignmentsById.values().iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			BasicWorkPackage wp = (BasicWorkPackage) h.workPackagesById.get(Long.toString(a.resourceUid));
			MyWorkProject p = (MyWorkProject) h.projectsById.get(Long.toString(a.taskUid));
			a.setProject(p);
			Object child = a;
			BasicTask task = (BasicTask) outline.get(Long.valueOf(a.projectUid));
			for (String path = task == null ? null : task.ownerPath; path != null && path.lastIndexOf('.') > 0;) {
				path = path.substring(0, path.lastIndexOf('.'));
				BasicTask parent = (BasicTask) outline.get(a.taskUid + ":" + path);
				if (parent == null)
					break;
				(child == a ? parent.getLinkSet() : parent.getOutlineSet()).add(child);
				child = parent;
			}
			if (wp != null)
				(child == a ? wp.getChildSet() : wp.getOutlineSet()).add(child);
			else if (p != null)
				(child == a ? p.getAssignments() : p.getParentTasks()).add(child);
		}
		// each assignment with the hours stored on it (its timesheet assignment)
		HashMap stored = mapTimesheetAssignmentsById(h.assignmentsById.keySet(), resourceId);
		for (Iterator it = h.assignmentsById.values().iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			TimesheetAssignment t = (TimesheetAssignment) stored.get(Long.toString(a.projectUid));
			if (t != null) {
				a.setTimesheetAssignment(t);
				t.setProjectAndAssignment((MyWorkProject) h.projectsById.get(Long.toString(a.taskUid)), a);
			}
		}
		// each assignment with the tracking inputs entered in My Work's Tasks view (MyTaskTree reads them)
		for (Iterator it = loadByIds(h.assignmentsById.keySet(), MY_ASSIGNMENT_INPUTS, AssignmentInputTable.taskIdColumn,
				AssignmentInputTable.resourceIdColumn.getFullName(dbmd) + " = " + resourceId).iterator(); it.hasNext();) {
			MyAssignmentInputs inputs = (MyAssignmentInputs) it.next();
			((BasicAssignment) h.assignmentsById.get(Long.toString(inputs.taskId))).updateInputs(inputs, true);
		}
		loadNotesForAssignments(new ArrayList(h.assignmentsById.values()), resourceId);
		return h;
	}

	/** The note threads of the tasks of the given task ids (strings or numbers), by task id. */
	private static HashMap loadNotes(Collection taskIds) {
		HashMap notes = new HashMap();
		for (Iterator it = loadByIds(taskIds, FORUM_THREAD, ForumThreadTable.taskId, "").iterator(); it.hasNext();) {
			ForumThread thread = (ForumThread) it.next();
			notes.put(Long.valueOf(thread.taskId), thread);
		}
		return notes;
	}

	/** Gives each task its note thread (from notes if given, else loaded). */
	public void loadNotesForTasks(List tasks, HashMap notes) {
		ArrayList ids = new ArrayList();
		for (Iterator it = tasks.iterator(); it.hasNext();)
			ids.add(Long.valueOf(((MyWorkTask) it.next()).getUniqueId()));
		if (notes == null)
			notes = loadNotes(ids);
		for (Iterator it = tasks.iterator(); it.hasNext();) {
			MyWorkTask task = (MyWorkTask) it.next();
			task.setForumThread((ForumThread) notes.get(Long.valueOf(task.getUniqueId())));
		}
	}

	/**
	 * Gives each assignment of the person its note thread: the thread of its task (projectUid) and
	 * resource (assignmentUid), as BasicAssignment.getThread makes it.
	 */
	public void loadNotesForAssignments(List assignments, long personId) {
		ArrayList ids = new ArrayList();
		for (Iterator it = assignments.iterator(); it.hasNext();)
			ids.add(Long.valueOf(((BasicAssignment) it.next()).projectUid));
		HashMap notes = new HashMap();
		for (Iterator it = loadByIds(ids, FORUM_THREAD, ForumThreadTable.taskId, "").iterator(); it.hasNext();) {
			ForumThread thread = (ForumThread) it.next();
			notes.put(formatKey(thread.getTaskId(), thread.getLastReplyId()), thread);
		}
		for (Iterator it = assignments.iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			a.setForumThread((ForumThread) notes.get(formatKey(a.projectUid, a.assignmentUid)));
		}
	}

	/** Loads the stored timesheet actuals of the resource for the given assignments. */
	public void loadActuals(List assignments, long resourceId) {
		ArrayList ids = new ArrayList();
		for (Iterator it = assignments.iterator(); it.hasNext();)
			ids.add(Long.valueOf(((BasicAssignment) it.next()).projectUid));
		HashMap stored = mapTimesheetAssignmentsById(ids, resourceId);
		for (Iterator it = assignments.iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			TimesheetAssignment t = (TimesheetAssignment) stored.get(Long.toString(a.projectUid));
			if (t != null) {
				a.setTimesheetAssignment(t);
				t.setProjectAndAssignment(a.getProject(), a);
			}
		}
	}

	/** Puts the given assignments of the resource into the hierarchy, with their projects. */
	public void loadResourceData(List assignments, long resourceId, AssignmentHierarchy hierarchy) {
		ArrayList missing = new ArrayList();
		for (Iterator it = assignments.iterator(); it.hasNext();) {
			BasicAssignment a = (BasicAssignment) it.next();
			hierarchy.assignmentsById.put(Long.toString(a.projectUid), a);
			if (!hierarchy.projectsById.containsKey(Long.toString(a.taskUid)))
				missing.add(Long.valueOf(a.taskUid));
		}
		for (Iterator it = loadProjects(missing, true, -1).iterator(); it.hasNext();) {
			MyWorkProject p = (MyWorkProject) it.next();
			hierarchy.projects.add(p);
			hierarchy.projectsById.put(Long.toString(p.getInternalId()), p);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Overview (server side)

	private static String managerCondition(ColDef m1, ColDef m2, ColDef m3, long personId, DBMetaData dbmd)
			throws ExtException {
		return "(" + m1.getFullName(dbmd) + " = " + personId + " OR " + m2.getFullName(dbmd) + " = " + personId
				+ " OR " + m3.getFullName(dbmd) + " = " + personId + ")";
	}

	/** The active published projects the person manages. */
	public ObjectStringBundle queryManagedProjects(long personId, Database db) {
		try {
			DBMetaData dbmd = db.getMetaData();
			return select(db, MY_WORK_PROJECT, managerCondition(ProjectTableDef.manager1IdCol, ProjectTableDef.manager2IdCol,
					ProjectTableDef.manager3IdCol, personId, dbmd) + " AND " + ProjectTableDef.versionCol.getFullName(dbmd)
					+ " = 0 AND " + ProjectTableDef.activeCol.getFullName(dbmd) + " = '1'");
		} catch (ExtException e) {
			return new ObjectStringBundle(new ArrayList(), e.toString());
		}
	}

	/** The published work packages the person manages (of one project, or all with projectId -1). */
	public ObjectStringBundle queryManagedWorkPackages(long personId, long projectId, Database db) {
		try {
			DBMetaData dbmd = db.getMetaData();
			String where = managerCondition(WorkPackageTableDef.manager1IdColumn, WorkPackageTableDef.manager2IdColumn,
					WorkPackageTableDef.manager3IdColumn, personId, dbmd) + " AND "
					+ WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = 0";
			if (projectId >= 0)
				where += " AND " + WorkPackageTableDef.projectIdColumn.getFullName(dbmd) + " = " + projectId;
			return select(db, BASIC_WORK_PACKAGE, where);
		} catch (ExtException e) {
			return new ObjectStringBundle(new ArrayList(), e.toString());
		}
	}

	/** The subquery of the ids of tasks the resource is assigned to. */
	private static String assignedTasks(long resourceId, DBMetaData dbmd) throws ExtException {
		return "SELECT " + AssignmentTableDef.taskId.getFullName(dbmd) + " FROM "
				+ TableDef.getQualifiedTableName(dbmd, AssignmentTableDef.getTableName10()) + " WHERE "
				+ AssignmentTableDef.resourceId.getFullName(dbmd) + " = " + resourceId;
	}

	/** The published projects with tasks the resource is assigned to, tracked by the given method. */
	public ObjectStringBundle loadProjects(long resourceId, int tracking, Database db) {
		try {
			DBMetaData dbmd = db.getMetaData();
			return select(db, MY_WORK_PROJECT, ProjectTableDef.versionCol.getFullName(dbmd) + " = 0 AND "
					+ ProjectTableDef.trackingSourceCol.getFullName(dbmd) + " = " + tracking + " AND "
					+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " IN (SELECT "
					+ AssignmentTableDef.projectId.getFullName(dbmd) + " FROM "
					+ TableDef.getQualifiedTableName(dbmd, AssignmentTableDef.getTableName10()) + " WHERE "
					+ AssignmentTableDef.resourceId.getFullName(dbmd) + " = " + resourceId + ")");
		} catch (ExtException e) {
			return new ObjectStringBundle(new ArrayList(), e.toString());
		}
	}

	/** The published work packages holding tasks the resource is assigned to, in projects of that tracking method. */
	public ObjectStringBundle queryAssignedWorkPackages(long resourceId, int tracking, Database db) {
		try {
			DBMetaData dbmd = db.getMetaData();
			return select(db, BASIC_WORK_PACKAGE, WorkPackageTableDef.versionColumn.getFullName(dbmd) + " = 0 AND "
					+ WorkPackageTableDef.internalIdColumn.getFullName(dbmd) + " IN (SELECT "
					+ TaskTableDef.workPackageIdCol.getFullName(dbmd) + " FROM "
					+ TableDef.getQualifiedTableName(dbmd, TaskTableDef.tableName()) + " WHERE "
					+ TaskTableDef.internalIdCol.getFullName(dbmd) + " IN (" + assignedTasks(resourceId, dbmd) + "))"
					+ " AND " + WorkPackageTableDef.projectIdColumn.getFullName(dbmd) + " IN (SELECT "
					+ ProjectTableDef.internalIdCol.getFullName(dbmd) + " FROM "
					+ TableDef.getQualifiedTableName(dbmd, ProjectTableDef.tableName()) + " WHERE "
					+ ProjectTableDef.trackingSourceCol.getFullName(dbmd) + " = " + tracking + ")");
		} catch (ExtException e) {
			return new ObjectStringBundle(new ArrayList(), e.toString());
		}
	}

	/** The tasks (BasicTask) with the given ids. */
	public ObjectStringBundle loadBasicTasks(List taskIds, Database db) {
		try {
			String in = inList(TaskTableDef.internalIdCol, taskIds, db.getMetaData());
			if (in == null)
				return new ObjectStringBundle(new ArrayList(), "");
			return select(db, BASIC_TASK, in);
		} catch (ExtException e) {
			return new ObjectStringBundle(new ArrayList(), e.toString());
		}
	}
}
