package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.MutableForumThreadProvider;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.fieldengine.ResourceProvider;
import com.selsaza.psnext.fieldengine.SkillsProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.AssignmentIDProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.TaskProvider;
import com.selsaza.psnext.resourcemgr.JobClassification;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.fieldengine.DefaultField;

import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.List;

/**
 * A persistent timesheet for one resource on one task of a project; its slot lists, notes and user
 * data live in a single binary contents blob.
 */
public class TimesheetObject extends PersistentObject implements
		MemoryManagedFieldDataProvider, JobClassificationProvider,
		OrganizationProvider, TaskProvider, SkillsProvider,
		SampleTimesheet.TimesheetReferenceProvider, MutableForumThreadProvider, AssignmentIDProvider, ResourceProvider {

	private static final long serialVersionUID = 1L;

	public static ResourceBundle messages = ExtResourceBundle
			.forBaseName("mywork.TimesheetObject"); //$NON-NLS-1$

	public transient Sandbox sandbox;
	public long projectId; // id of the project context for the timesheet.
	public long defaultTaskId; // id of the default task of the timesheet.
	public long taskId; // id of the leaf task to which the amounts are charged
	public long resourceId; // id of the resource
	public double hours; // the derived totals hours for the timesheet
	public Date periodStart;
	public Date periodEnd;
	public Date submittedDate;
	// the contents for the timesheet.
	public TimesheetBinaryContents contents = null;

	/**
	 * Transient, so it is never saved with the object.
	 */
	public transient int state = 0;

	/**
	 * Construct an instance bound to the argument sandbox.
	 */
	public TimesheetObject(Sandbox sb) {
		sandbox = sb;
		contents = new TimesheetBinaryContents();
	}

	/**
	 * The timesheet fields of a sandbox saved in columns of the timesheet table beyond a timesheet
	 * record's own columns (the exposed user fields): the extra fields a timesheet save writes along
	 * with each record. Empty when the sandbox is null.
	 */
	public static List getExposedFields(Sandbox sb) throws DBInterfaceException {
		if (sb == null)
			return new ArrayList();
		List fields = sb.getTimesheetFields().getFields(true);
		List own = new TimesheetObject(sb).makeFullColDefList(null);
		for (Iterator it = fields.iterator(); it.hasNext();) {
			if (own.contains(((DefaultField) it.next()).getColumn()))
				it.remove();
		}
		return fields;
	}

	public TimesheetSlotList getSlotList() {
		return getContents().getMainSlots();
	}

	public TimesheetSlotList getOtherSlotList() {
		return getContents().getAltSlots();
	}

	public TimesheetSlotList getSecondSlotList() {
		return getContents().getOverflowSlots();
	}

	public ArrayList getNotes() {
		return getContents().getNotes();
	}

	@Override
	public UserDataBlock getUserDataBlock() {
		return getContents().getUserData();
	}

	public void setSlotList(TimesheetSlotList sl) {
		getContents().setMainSlots(sl);
	}

	public void setSecondSlotList(TimesheetSlotList sl) {
		getContents().setOverflowSlots(sl);
	}

	public void setNotes(ArrayList notes) {
		getContents().setNotes(notes);
	}

	public void setOtherSlotList(TimesheetSlotList sl) {
		getContents().setAltSlots(sl);
	}

	/**
	 * Construct a new timesheet for the ids of the argument forum thread.
	 * 
	 * @param old
	 *            the forum thread to take the ids from.
	 */
	public TimesheetObject(BasicForumThread old) {
		// Built from a forum thread: the thread's parent, forum, user and author ids become
		// project, default task, task and resource ids. The hours value of -1 is set here and
		// nowhere else in this file.
		setDBstate(1);
		this.projectId = old.getParentId();
		this.defaultTaskId = old.getForumId();
		this.taskId = old.getUserId();
		this.resourceId = old.getAuthorId();
		this.contents = new TimesheetBinaryContents();
		this.hours = -1D;
		this.periodStart = old.getCreatedDate();
		this.periodEnd = null;
		this.submittedDate = null;
	}

	/**
	 * Constructor to import from a parent Timesheet record.
	 * 
	 * @param parent
	 */
	public TimesheetObject(TimesheetObjectOldstyle parent) {
		// Field mapping from the old record is not one-to-one: the old timestamp becomes
		// periodStart, old startDate becomes periodEnd and old endDate becomes submittedDate. Main
		// slots are never left null.
		setDBstate(3);
		this.projectId = parent.projectId;
		this.defaultTaskId = parent.timesheetId;
		this.taskId = parent.taskId;
		this.resourceId = parent.resourceId;
		this.contents = new TimesheetBinaryContents();
		if (parent.primarySlots == null)
			this.contents.setMainSlots(new TimesheetSlotList());
		else
			this.contents.setMainSlots(parent.primarySlots);
		this.contents.setAltSlots(parent.secondarySlots);
		this.contents.setNotes(parent.datedNotes);
		this.contents.setUserData(parent.userData);
		this.hours = parent.hours;
		this.periodStart = parent.timestamp;
		this.periodEnd = parent.startDate;
		this.submittedDate = parent.endDate;
	}

	public boolean attachSandbox(Sandbox p_oSandbox) {
		sandbox = p_oSandbox;
		// The sandbox is attached before user data is validated, since validation receives this
		// object.
		return getContents().validateUserData(p_oSandbox, this);
	}

	/**
	 * Construct an empty instance. Used for ObjectStreams.
	 */
	public TimesheetObject() {
		this((Sandbox) null);
	}

	/**
	 * Obtain a short identifying key used internally to identify the UFDP that
	 * supplies field data for this object.
	 */
	@Override
	public int getFieldDataProviderId() {
		return 14;
	}

	/**
	 * Return the binary contents of this timesheet, creating them if needed.
	 */
	public TimesheetBinaryContents getContents() {
		// Contents may be null after loading from a column, so it is recreated lazily; callers of
		// getContents never see null.
		if (contents == null) {
			contents = new TimesheetBinaryContents();
		}
		return contents;
	}

	public void setSandbox(Sandbox p_oSandbox) {
		sandbox = p_oSandbox;
	}

	/**
	 * Brings what this timesheet refers to into the sandbox: the task it is charged to (loading
	 * its project when the sandbox lacks it), or at least the project of its context.
	 */
	public void loadReferences(Sandbox sb) {
		sandbox = sb;
		if (sb == null)
			return;
		Task task = (taskId != 0) ? getTask() : null;
		if (task == null && projectId != 0)
			getProject();
	}

	@Override
	public Sandbox getSandbox() {
		return sandbox;
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sb) {
		return ((Sandbox) sb).getFieldListProvider();
	}

	@Override
	public ExtIterator getSummaryIterator() {
		return null;
	}

	/**
	 * Timesheets have no internal id.
	 */
	@Override
	public long getInternalId() {
		return -1;
	}

	/**
	 * Is this object undoable
	 */
	@Override
	public boolean isUndoable() {
		return false;
	}

	/**
	 * Read or write the persistent columns of the timesheet.
	 */
	@Override
	public void processColumns(ProcessColControl pCC)
			throws DBInterfaceException {

		projectId = processColumn(pCC, TimesheetTableDef.projectIdCol, projectId,
				true);
		defaultTaskId = processColumn(pCC, TimesheetTableDef.workPackageIdCol,
				defaultTaskId, true);
		taskId = processColumn(pCC, TimesheetTableDef.taskIdCol, taskId, true);
		resourceId = processColumn(pCC, TimesheetTableDef.resourceIdCol,
				resourceId, true);
		hours = processColumn(pCC, TimesheetTableDef.remainingEstimateCol,
				hours, false);

		// Persisted columns keep their table names, so periodEnd lives in actualStartCol and
		// periodStart in lastUpdateDateCol, the only date read with DST handling.
		periodEnd = processColumn(pCC, TimesheetTableDef.actualStartCol,
				periodEnd, false);
		submittedDate = processColumn(pCC,
				TimesheetTableDef.completedDateCol, submittedDate, false);
		periodStart = processColumnWithDST(pCC,
				TimesheetTableDef.lastUpdateDateCol, periodStart, false);
		// The contents column replaces the in-memory blob wholesale and may yield null, which
		// getContents covers.
		contents = (TimesheetBinaryContents) processColumn(pCC,
				TimesheetTableDef.binaryContentsCol, contents, false);

	}

	/**
	 * Return the slot list, creating it first if asked to.
	 * 
	 * @param ensure
	 *            whether we should create the slot list if needed.
	 * @return the slot list.
	 */
	public TimesheetSlotList ensureSlotList(boolean ensure) {
		if (getSlotList() == null && ensure) {
			setSlotList(new TimesheetSlotList());
			// Only the main slot list marks the record dirty when created; the other lists do not
			// change DB state.
			setDBstate(2);
		}
		return getSlotList();
	}

	/**
	 * Return the second slot list, creating it first if asked to.
	 * 
	 * @param ensure
	 *            whether we should create the slot list if needed.
	 * @return the second slot list.
	 */
	public TimesheetSlotList ensureSecondSlotList(boolean ensure) {
		if (getSecondSlotList() == null && ensure) {
			setSecondSlotList(new TimesheetSlotList());
		}
		return getSecondSlotList();
	}

	public ArrayList ensureNotes(boolean ensure) {
		if (getNotes() == null && ensure) {
			setNotes(new ArrayList());
		}
		return getNotes();
	}

	/**
	 * Return the other slot list, creating it first if asked to.
	 * 
	 * @param ensure
	 *            whether we should create the slot list if needed.
	 * @return the other slot list.
	 */
	public TimesheetSlotList ensureOtherSlotList(boolean ensure) {
		if (getOtherSlotList() == null && ensure) {
			setOtherSlotList(new TimesheetSlotList());
		}
		return getOtherSlotList();
	}

	/**
	 * Retrieve the total hours in this timesheet
	 */
	public double getHours() {
		return hours;
	}

	/**
	 * Matches a note dated anywhere within the given calendar day, using the client calendar.
	 */
	public DatedNote findNoteForDate(PlainDate day) {
		if (getNotes() != null) {
			Iterator myit = getNotes().iterator();
			PlainDate notedate = new PlainDate(Client.getPlainTimeZone(),
					day.getMillis());
			notedate.truncateToDay(); // insure truncated to day
			// The window runs from 23:59:59 of the previous day to 23:59:59 of this day, both
			// exclusive; a note stamped exactly 23:59:59 on the day itself is not found.
			notedate.subtractSeconds(1); // insure that we're just before
							// midnight on the day before
			PlainDate nextdate = new PlainDate(notedate);
			nextdate.addDays(1);
			int i = 0;
			while (myit.hasNext()) {
				DatedNote note = (DatedNote) myit.next();
				if (note.date.after(notedate) && note.date.before(nextdate))
					return note;
				i++;
			}
		}
		return null;
	}

	/**
	 * These throw if the main slot list is null; use ensureSlotList(true) first when that may
	 * happen.
	 */
	public long getSlotStart() {
		// scan through the main slots.
		return getSlotList().getStart();
	}

	public long getSlotEnd() {
		return getSlotList().getEnd();
	}

	/**
	 * Get the slot status of a range.
	 * 
	 * @param start
	 *            date of start of range
	 * @param end
	 *            date after the end of the range
	 * @return the slot status of the range.
	 */
	public int getStatus(long start, long end) {
		return getSlotList().getRangeStatus(start, end);
	}

	/**
	 * Get the identifier for the Project of the timesheet.
	 */
	@Override
	public long getProjectID() {
		return projectId;
	}

	/**
	 * Get the timesheet version.
	 */
	@Override
	public int getVersion() {
		return -1;
	}

	/**
	 * The version of the task's project the timesheet refers to (the timesheet version).
	 */
	@Override
	public long getTaskVersion() {
		return getVersion();
	}

	public long getDefaultTaskId() {
		// The task's parent is preferred over the stored default task id whenever the task can be
		// found.
		Task task = getTask();
		if (task != null) {
			Task milestone = task.getParentTask();
			if (milestone != null)
				return milestone.getInternalId();
		}
		return defaultTaskId;
	}

	@Override
	public long getTaskId() {
		return taskId;
	}

	@Override
	public Task getTask() {
		Task task = null;
		if (sandbox != null) {
			task = sandbox.findTask(projectId, taskId, 0);
			if (task == null) {
				// In client mode 128 a missing task triggers loading the resource's projects; an
				// unmodified version-0 project for this id is added directly instead of being
				// reloaded.
				if (sandbox.clientMode == 128L) {
					try {
						LaborResource lr = getResource();
						if (lr != null) {
							Project project = null;
							if (sandbox.desktopContext != null)
								project = sandbox
										.getProjectForClient(128L);
							if (project != null
									&& (project.getInternalId() == projectId)
									&& (project.getVersion() == 0)
									&& (!project.isModified())) {
								lr.getHash(sandbox).getProjectData(project, lr);
							} else {
								ProjectHash.loadProvider(sandbox, lr, true, false);
							}
						}
						task = sandbox.getTask(projectId, taskId, 0);
					} catch (LoadInterruptedException lie) {
					}

				}
				if (task == null) // fall back to loading the task through the project hash
					task = ProjectHash.findOrLoadTask(sandbox, projectId,
							taskId, 0);
			}
		}
		return task;
	}

	@Override
	public Resource getResource(Sandbox sb) {
		if (sb != null) {
			return sb.getResourceManager().findById(resourceId);
		}
		return null;
	}

	@Override
	public LaborResource getResource() {
		return (LaborResource) getResource(sandbox);
	}

	@Override
	public long getResourceId() {
		return resourceId;
	}

	@Override
	public Assignment getAssignment() {
		Assignment assign = null;
		Task task = getTask();
		if (task != null) {
			ExtIterator i = task.getAssignments();
			i.reset();
			while (i.hasNext()) {
				Assignment temp = (Assignment) i.next();
				Resource r = temp.getResource();
				if (r != null && (r.getInternalID() == resourceId)) {
					assign = temp;
					break;
				}
			}
		}
		return assign;
	}

	@Override
	public Project getProject() {
		// With a sandbox, a skeleton project is created and registered if unknown, so a project is
		// always returned in that case.
		if (sandbox != null) {
			Project proj = sandbox.findProject(projectId, 0);
			if (proj == null) {
				proj = new Project(sandbox);
				proj.setSessionInfo(projectId, 0);
				sandbox.registerProject(proj);
			}
			proj.openSkeletonAnywhere();
			return proj;
		}
		Task task = getTask();
		if (task != null) {
			return task.getProject();
		}
		return null;
	}

	@Override
	public Organization getOrganization() {
		Organization org = null;
		LaborResource lr = getResource();
		if (lr != null) {
			org = lr.getOrganization();
		}
		return org;
	}

	public String getResourceName() {
		String name = null;
		LaborResource lr = getResource();
		if (lr != null) {
			name = lr.getName();
		}
		return name;
	}

	@Override
	public JobClassification getJobClassification() {
		LaborResource lr = getResource();
		if (lr != null)
			return lr.getJobClassification();
		return null;
	}

	@Override
	public LinkedNodeList getSkills() {
		LaborResource lr = getResource();
		if (lr != null)
			return lr.getSkills();
		// Returns an empty list rather than null when the resource is unknown.
		return new LinkedNodeList();
	}

	public boolean hasNoteInSlot(Slot slot) {
		ArrayList notes = ensureNotes(false);
		if (notes == null)
			return false;

		// A null slot means any note at all counts.
		if (slot == null)
			return !notes.isEmpty();
		long ms = slot.getStart();
		long lastms = slot.getEnd();
		// Steps one day (86,400,000 ms) at a time over [start, end); a 3-day slot checks three
		// dates.
		for (; ms < lastms; ms += 86400000L) {
			PlainDate temp = new PlainDate();
			temp.setMillis(ms);
			DatedNote note = findNoteForDate(temp);
			if (note != null)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only task and resource ids, a subset of the fields in equals, so equal objects
		// still share a hash.
		long temp = taskId ^ (resourceId << 16);
		return (int) (temp ^ (temp >>> 32));
	}

	@Override
	public boolean equals(Object rhs) {
		if (rhs instanceof TimesheetObject) {
			return (this.taskId == ((TimesheetObject) rhs).taskId)
					&& (this.projectId == ((TimesheetObject) rhs).projectId)
					&& (this.resourceId == ((TimesheetObject) rhs).resourceId);
		}
		return false;
	}

	@Override
	public ForumThread getThread(Sandbox sandbox, boolean create) {
		ForumThread thr = sandbox.getForumThreads().find(sandbox, taskId, resourceId);
		if (thr == null && create) {
			// A created thread is returned without being stored; updateThread must be called to
			// keep it.
			thr = new ForumThread();
			thr.setParentId(projectId);
			thr.setForumId(defaultTaskId);
			thr.setUserId(taskId);
			thr.setAuthorId(resourceId);
		}
		return thr;
	}

	@Override
	public void updateThread(Sandbox sandbox, ForumThread thr) {
		sandbox.getForumThreads().put(taskId, resourceId, thr);
	}

	/**
	 * Read the argument number of timesheets and updates the slot list to a new
	 * slot list that's not a derivative of the old class.
	 */
	public static void convertForVersion20(ObjectOutputStream outstream,
			Database db, SessionData session) throws ExtException {
		boolean alreadyErrored = false;
		ResultSet rs = null;
		try {
			DBMetaData meta = db.getMetaData();
			String whereClause = "WHERE " //$NON-NLS-1$
					+ TimesheetTableDef.binaryContentsCol.getFullName(meta)
					+ " is null"; //$NON-NLS-1$
			TimesheetObjectOldstyle ts = new TimesheetObjectOldstyle();
			int total = PersistentObject.getCount(db, ts, whereClause);
			outstream.writeObject(String.valueOf(total));
			outstream.flush();
			rs = ts.select(db, whereClause, null);
			int loaded = 0;
			while (rs.next()) {
				loaded++;
				outstream.writeObject(MessageFormat.format(
						messages.getString("Updating_timesheet_0_of"), //$NON-NLS-1$
						new Integer(loaded), new Integer(total)));
				outstream.flush();
				ts = new TimesheetObjectOldstyle();
				ts.loadFromResultSet(rs, meta, null);

				// Create a new timesheetobject from the original.
				TimesheetObject myts = new TimesheetObject(ts);
				myts.update(db, session, null, null, false);
			}
		} catch (Throwable t) {
			// Marks the failure so a close error in finally does not mask it.
			alreadyErrored = true;
			throw ExtException.wrap(t,
					"Failed during TimesheetObject.convertFor20."); //$NON-NLS-1$
		} finally {
			try {
				PersistentObject.close(rs);
			} catch (DBInterfaceException ex) {
				// don't rethrow if an exception already exist, to avoid
				// concealing
				// first source
				if (!alreadyErrored) {
					Verify
							.warn(
									ex,
									"Problems closing Result set for TimesheetObject convertfor20."); //$NON-NLS-1$
				}
			}
		}
	}

	public static void convertForSlotPack(ObjectOutputStream outstream,
			Database db, SessionData session) throws ExtException {
		boolean alreadyErrored = false;
		ResultSet rs = null;
		try {
			DBMetaData meta = db.getMetaData();
			TimesheetObject ts = new TimesheetObject();
			int total = PersistentObject.getCount(db, ts, null);
			outstream.writeObject(String.valueOf(total));
			outstream.flush();
			rs = ts.select(db, null, null);
			int loaded = 0;
			while (rs.next()) {
				loaded++;
				outstream.writeObject(MessageFormat.format(
						messages.getString("Packing_timesheet_0_of"), //$NON-NLS-1$
						new Integer(loaded), new Integer(total)));
				outstream.flush();
				ts = new TimesheetObject();
				ts.loadFromResultSet(rs, meta, null);

				// Pack the main slot list.
				TimesheetSlotList slots = ts.getSlotList();
				if (slots != null)
					slots.mergeAdjacent();
				ts.update(db, session, null, null, false);
			}
		} catch (Throwable t) {
			alreadyErrored = true;
			throw ExtException.wrap(t,
					"Failed during TimesheetObject.convertForSlotPack."); //$NON-NLS-1$
		} finally {
			try {
				PersistentObject.close(rs);
			} catch (DBInterfaceException ex) {
				// don't rethrow if an exception already exist, to avoid
				// concealing
				// first source
				if (!alreadyErrored) {
					Verify
							.warn(
									ex,
									"Problems closing Result set for TimesheetObject convertforSlotPack."); //$NON-NLS-1$
				}
			}
		}
	}

	private void normalizeSlots() {
		TimesheetSlotList sl = getSlotList();
		if (sl != null) {
			// Every slot of status 4 in the main list's full range becomes status 5.
			sl.replaceStatus(sl.getStart(), sl.getEnd(), 4, 5);
		}
	}

	/**
	 * Rewrite the slot statuses of all timesheets stored on the -99 project.
	 */
	public static void convertReviewedNonProjectActuals(
			ObjectOutputStream outstream, Database db, SessionData session)
			throws ExtException {
		boolean alreadyErrored = false;
		ResultSet rs = null;
		try {
			DBMetaData meta = db.getMetaData();
			String whereClause = "WHERE " //$NON-NLS-1$
					+ TimesheetTableDef.projectIdCol.getFullName(meta) + " = " //$NON-NLS-1$
					+ Long.toString(-99);
			TimesheetObject ts = new TimesheetObject();
			int total = PersistentObject.getCount(db, ts, whereClause);
			outstream.writeObject(String.valueOf(total));
			outstream.flush();
			rs = ts.select(db, whereClause, null);
			int loaded = 0;
			while (rs.next()) {
				loaded++;
				outstream.writeObject(MessageFormat.format(
						messages.getString("Updating_timesheet_0_of"), //$NON-NLS-1$
						new Integer(loaded), new Integer(total)));
				outstream.flush();
				ts = new TimesheetObject();
				ts.loadFromResultSet(rs, meta, null);

				// Replace the statuses in the slots.
				ts.normalizeSlots();
				ts.update(db, session, null, null, false);
			}
		} catch (Throwable t) {
			alreadyErrored = true;
			throw ExtException
					.wrap(
							t,
							"Failed during TimesheetObject.convertReviewedNonProjectActuals."); //$NON-NLS-1$
		} finally {
			try {
				PersistentObject.close(rs);
			} catch (DBInterfaceException ex) {
				// don't rethrow if an exception already exist, to avoid
				// concealing first source
				if (!alreadyErrored) {
					Verify
							.warn(
									ex,
									"Problems closing Result set for TimesheetObject convertReviewedNonProjectActuals."); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Create a field data provider holder for this object.
	 */
	@Override
	public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
		return new FDPHolder.TimesheetHolder(sandbox, this);
	}

}
