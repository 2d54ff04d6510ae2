/*
 * Holds a project-version summary, filled either from the project table or from a loaded Project,
 * that can stand in for the full project until it is needed. getProject looks the project up in a
 * sandbox; if it is absent, it creates a partially loaded Project and copies this summary onto it
 * through reset. Ordering uses the collation key of the name, then internal id and version, while
 * equals and hashCode use only id and version. Permission checks go through mProjectACL, which
 * WithACL reads from the ACL column and which processColumns otherwise sets to an empty list on
 * read.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.client.ClientSession;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.projectplanner.BasicProjectInfoProvider;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectTableDef;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.CollationKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

/**
 * A simplified persistent form of a Project.
 *
 * The name is kept as a collation key; during serialization it is written
 * through mName and the key is rebuilt when the object is read back.
 */
public class BasicProject extends PersistentObject implements BasicProjectInfoProvider
{
	public static final long serialVersionUID = -974012511474392737L;

	public String mID;

	/**
	 * Collation key of the project name; not serialized itself.
	 */
	private transient CollationKey mNameKey;
	
	/**
	 * Non-null only while the object is being serialized; getName reads the collation key instead.
	 */
	private String mName;

	public long mInternalID;

	public int mVersion;

	private Set mWorkPackages = null;

	private Set mAssignments = null;

	private Set mTasks = null;

	private Set mParentTasks = null;

	public boolean mHasCollaboration = false;

	public boolean mHasCollaborationDocs = false;

	public boolean mHasCollaborationIssues = false;

	public boolean mHasCollaborationThreads = false;

	public boolean mHasWorkPackages = false;

	/**
	 * Every permission check dereferences this field, so it must have been set by processColumns
	 * on read, by WithACL or by reset before those checks run.
	 */
	public ACL mProjectACL = null;

	public boolean active;

	public long internalLock;

	public long lastModDate;

	public Project project;

	public Project.WithPerformingOrgs resolver;

	public Date start;

	public Date finish;

	public long manager1ID;

	public long manager2ID;

	public long manager3ID;

	/**
	 * reset treats -1 as "no portfolio folder"; any other value becomes a PortfolioFolder with
	 * this id.
	 */
	public long portFolderID;

	public long mOrdinalRank;

	public double mScaledRank;

	private LinkedHashMap mOrdinalMetricRank = null;

	private LinkedHashMap mScaledMetricRank = null;

	public BasicProject()
	{

	}

	public BasicProject(long id)
	{
		mInternalID = id;
	}

	public BasicProject(long id, int version)
	{
		mInternalID = id;
		mVersion = version;
	}

	public BasicProject(Project p, boolean includeWorkPackages)
	{
		mID = p.getId();
		setName(p.getName());
		mInternalID = p.getInternalId();
		mVersion = p.getVersion();
		// The lock is copied only for template projects; other projects keep 0.
		internalLock = p.isTemplateFlag() ? p.getInternalLock() : 0;
		project = p;
		active = p.isActive();
		if (includeWorkPackages)
		{
			ExtIterator iter = p.getTaskListIterator();
			// The iterator is reset before walking so that iteration starts from the first task.
			iter.reset();
			while (iter.hasNext())
			{
				Task t = (Task) iter.next();
				if (t.isWorkPackage())
				{
					// mWorkPackages stays null and mHasWorkPackages stays false unless a
					// work-package task is found.
					mHasWorkPackages = true;
					if (mWorkPackages == null)
					{
						mWorkPackages = new TreeSet();
					}
					BasicWorkPackage w = new BasicWorkPackage(p, t);
					mWorkPackages.add(w);
				}
			}
		}
	}

	public BasicProject(Project p)
	{
		this(p, false);
	}

	public Project getProject(Sandbox box, boolean tryIfNotFound)
	{
		// Searches only when no project is cached and tryIfNotFound is set; otherwise it returns
		// the cached value, which may be null.
		if (project == null && tryIfNotFound)
		{
			project = box.findProject(getInternalId(), getVersion());
			if (project == null)
			{
				project = new Project(); // as a new project
				// Must follow the assignment above, because reset writes the summary's id,
				// version, name, dates, managers and ACL into project.
				reset();
				// only its summary is there: its tasks are read when it is opened
				project.setPartiallyLoaded(true);
				project.prepareForSandbox(box);
				// Adding the project to the sandbox lets a later findProject for this id and
				// version return the same object.
				box.addProject(project);
			}
		}
		return project;
	}

	@Override
	public Project getProject()
	{
		return getProject(Util.getCurrentSandbox(), true);
	}

	@Override
	public long getProjectID()
	{
		return mInternalID;
	}

	/**
	 * Requires project to be non-null. When start is set, finish is read too, so both dates must
	 * be present together.
	 */
	public void reset()
	{
		project.setSessionInfo(mInternalID, mVersion);
		project.setId(mID);
		project.setInternalLock(internalLock);
		project.setName6(getName());
		if (start != null)
		{
			project.setStartTimeValue(start.getTime());
			project.setFinishTimeValue(finish.getTime());
		}
		else
		{
			project.setStartTimeValue(0);
			project.setFinishTimeValue(0);
		}
		project.setOwner(BasicUser.DummyUser.create(manager1ID));
		project.setManager(BasicUser.DummyUser.create(manager2ID));
		project.setSponsor(BasicUser.DummyUser.create(manager3ID));
		if (portFolderID != -1)
		{
			project.setPortfolioFolder(new PortfolioFolder(portFolderID));
		}
		else
		{
			project.setPortfolioFolder((PortfolioFolder) null);
		}
		// The resolver's ACL takes precedence over the one loaded with the summary.
		if (resolver != null)
		{
			mProjectACL = resolver.acl;
		}
		if (mProjectACL == null)
		{
			mProjectACL = new AccessControlList();
		}
		else if (mProjectACL instanceof AccessControlList)
		{
			// mProjectACL is replaced by a clone before it is applied, so the project does not
			// share the resolver's or the loader's list; ACL objects of other types are applied as
			// they are.
			mProjectACL = (AccessControlList) ((AccessControlList) mProjectACL).clone();
		}
		project.getAccess().applyAcl(mProjectACL);
		project.setActive(active);
	}

	@Override
	public boolean isActive()
	{
		return active;
	}

	public void setName(String name)
	{
		// A null name is stored as the empty string, so getName never returns null once setName
		// has run.
		if (name == null)
		{
			name = "";
		}

		mNameKey = Util.getCollator().getCollationKey(name);
	}

	@Override
	public String getName()
	{
		if (mNameKey != null)
		{
			return mNameKey.getSourceString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Returns null until setName has run; compareTo calls this on both projects, so every project
	 * being sorted needs a name set.
	 */
	public CollationKey getCollationKey()
	{
		if (mNameKey == null)
		{
			// no fallback key: stays null until setName is called
		}
		return mNameKey;
	}

	@Override
	public String getId()
	{
		return mID;
	}

	@Override
	public int getVersion()
	{
		return mVersion;
	}

	@Override
	public long getInternalId()
	{
		return mInternalID;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	private void writeObject(ObjectOutputStream o) throws IOException
	{
		// mNameKey is transient, so the name is copied into mName just for writing and cleared
		// again; a name never set is written as empty.
		mName = getName();
		o.defaultWriteObject();
		mName = null;
	}

	private void readObject(ObjectInputStream o) throws ClassNotFoundException, IOException
	{
		o.defaultReadObject();
		// Rebuilds the transient key from the deserialized name; a null mName becomes an empty
		// name.
		setName(mName);
		mName = null;
	}

	@Override
	public int compareTo(Object o)
	{
		if (o instanceof BasicProject)
		{

			BasicProject p = (BasicProject) o;
			if (o == this)
			{
				return 0;
			}
			// Same id and version returns 0 before names are compared, which matches equals.
			if ((p.mInternalID == mInternalID) && (p.mVersion == mVersion))
			{
				return 0;
			}
			// Example: "Alpha" against "Beta" is negative. Equal names with ids 10 and 12 give -1,
			// and equal names with the same id and versions 0 and 1 give -1.
			int diff = getCollationKey().compareTo(p.getCollationKey());
			if (diff == 0)
			{
				if (mInternalID < p.mInternalID)
				{
					return -1;
				}
				else if (mInternalID == p.mInternalID)
				{
					if (mVersion < p.mVersion)
					{
						return -1;
					}
					else if (mVersion == p.mVersion)
					{
						return 0;
					}
					else
					{
						return 1;
					}
				}
				else
				{
					return 1;
				}
			}
			return diff;
		}
		else if (o instanceof BasicWorkPackage)
		{
			return -1; // projects are smaller than workpakages
		}
		else
		{
			// Any object that is neither a project nor a work package sorts before this project.
			return 1;
		}
	}

	@Override
	public void processColumns(ProcessColControl proc) throws DBInterfaceException
	{
		mInternalID = processColumn(proc, ProjectTableDef.internalIdCol, mInternalID, true);
		mID = processColumn(proc, ProjectTableDef.idCol, mID, false);
		mVersion = processColumn(proc, ProjectTableDef.versionCol, mVersion, true);
		setName(processColumn(proc, ProjectTableDef.nameCol, getName(), false));
		active = processColumn(proc, ProjectTableDef.activeCol, active, true);
		internalLock = processColumn(proc, ProjectTableDef.internalLockCol, internalLock, true);
		mHasWorkPackages = processColumn(proc, ProjectTableDef.hasWorkPackageCol, mHasWorkPackages, true);
		// the summary reset() copies onto the project: its dates, managers and portfolio folder
		start = processColumn(proc, ProjectTableDef.startCol, start, true);
		finish = processColumn(proc, ProjectTableDef.finishCol, finish, true);
		manager1ID = processColumn(proc, ProjectTableDef.manager1IdCol, manager1ID, true);
		manager2ID = processColumn(proc, ProjectTableDef.manager2IdCol, manager2ID, true);
		manager3ID = processColumn(proc, ProjectTableDef.manager3IdCol, manager3ID, true);
		portFolderID = processColumn(proc, ProjectTableDef.portFolderIdCol, portFolderID, true);
		// The empty default ACL is created only when reading, and only if nothing has supplied one
		// yet.
		if (proc.isReadOperation())
		{
			if (mProjectACL == null)
				mProjectACL = new AccessControlList(); // initially empty
		}
	}

	public static class WithACL extends BasicProject
	{
		public WithACL()
		{
		}

		public WithACL(Project p)
		{
			super(p);
		}

		@Override
		public void processColumns(ProcessColControl proc) throws DBInterfaceException
		{
			// The ACL column is processed before the superclass columns, so a value read here is
			// present when the superclass checks for a null ACL.
			mProjectACL = (AccessControlList) processColumn(proc, ProjectTableDef.projectAclCol, mProjectACL, false);
			super.processColumns(proc);
		}
	}

	@Override
	public int hashCode()
	{
		// Example: id 3 and version 1 give (3 << 4) | 1 = 49. The long result is cast to int, and
		// only id and version are used, as in equals.
		return (int) (mInternalID << 4 | mVersion);
	}

	/**
	 * p1.equals(p2) iff p1.getInternalId()==p2.getInternalId() && p1.getVersion() == p2.getVersion()
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		boolean ret = false;

		// Any BasicProjectInfoProvider, not just a BasicProject, can be equal when its id and
		// version match.
		if (other instanceof BasicProjectInfoProvider)
		{
			final BasicProjectInfoProvider p = (BasicProjectInfoProvider) other;
			ret = (mInternalID == p.getInternalId() && mVersion == p.getVersion());
		}

		return ret;
	}

	public boolean isNonProject()
	{
		return mInternalID == -99;
	}

	@Override
	public boolean hasPermission(int permission)
	{
		String permName = null;
		// Numbers 1 to 5 map to named permissions; any other number, including 0, asks for read
		// access. Example: permission 7 with mVersion 2 checks "ReadWorking", and with mVersion 0
		// it checks "Read".
		switch (permission)
		{
			case 1:
				permName = "Write";
				break;
			case 2:
				permName = "ReadCost";
				break;
			case 3:
				permName = "WriteCost";
				break;
			case 4:
				permName = "WriteBaseline";
				break;
			case 5:
				permName = "WriteACL";
				break;
			default:
				permName = (mVersion == 0) ? "Read" : "ReadWorking";
		}
		return hasPermission(permName);
	}

	public boolean plannerCanRead()
	{
		String permName = (mVersion == 0) ? "Read" : "ReadWorking";
		return mProjectACL.hasAccess(AccessControlManager.projectManager(), permName);
	}

	public boolean hasPermission(String permName)
	{

		// The check is made for the project-manager role returned by AccessControlManager.
		return mProjectACL.hasAccess(AccessControlManager.projectManager(), permName);
	}

	@Override
	public void setInternalLock(long il)
	{
		internalLock = il;
	}

	public void setInternalLock(long il, boolean updateProject)
	{
		internalLock = il;
		if (project != null && updateProject)
		{
			// Verify.check flags a summary-only project, and the test that follows still skips the
			// update in that case.
			Verify.check(!project.isSummaryOnly());
			if (!project.isSummaryOnly())
			{
				project.setInternalLock(il);
			}
		}
	}

	@Override
	public long getInternalLock()
	{
		return internalLock;
	}

	public boolean managedByMe()
	{
		// Compares the current user's person id with all three manager ids.
		long userID = Client.getCurrentUser().getPersonID();
		return (manager1ID == userID || manager2ID == userID || manager3ID == userID);
	}

	public PerformingOrgs getPerformingOrgs()
	{
		// When the project is missing or still has session info, the resolver's orgs are
		// preferred; with neither a project nor a resolver, the result is null.
		if (project == null || project.hasSessionInfo())
		{
			if (resolver != null)
			{
				return resolver.orgs;
			}
			if (project == null)
			{
				return null;
			}
		}
		return project.getPerformingOrgs();
	}

	public void validateReferences(Sandbox box)
	{
		if (project != null)
		{
			// remember the ACL reference
			AccessControlList acl = project.getAccess().getAcl();

			// clear the ACL temporarily
			if (project.hasSessionInfo() && project.getAccess().getAcl() == mProjectACL)
			{
				// While prepareForSandbox runs, the project holds an empty list instead of the
				// shared mProjectACL; the remembered ACL is put back right afterwards.
				project.getAccess().setAcl(new AccessControlList());
			}

			// fix all references that need fixing
			project.prepareForSandbox(box);

			// restore current ACL
			project.getAccess().setAcl(acl);

			// set the access level of the ACL
			if (project.hasSessionInfo() && mProjectACL != null)
			{
				// Permissions are refreshed only when the project's ACL is this same mProjectACL
				// object.
				mProjectACL.setAccessLevel(1, box);
				if (acl == mProjectACL)
				{
					project.getAccess().updatePermissions(mVersion, true);
				}
			}
		}
	}

	public boolean isManagedBy(long userID)
	{
		return (manager1ID == userID || manager2ID == userID || manager3ID == userID);
	}

	@Override
	public Icon getIcon()
	{
		if (!active)
		{
			// Inactive projects show the badge icon for their version, and active ones the plain
			// version icon.
			return Project.getVersionBadgeIcon(mVersion);
		}
		else
		{
			return Project.getVersionIcon(mVersion);
		}
	}

	public boolean hasWorkPackages()
	{
		return mHasWorkPackages;
	}

	public void setHasWorkPackages(boolean hasWorkPackages)
	{
		mHasWorkPackages = hasWorkPackages;
	}

	public void loadWorkPackages(ClientSession session)
	{

		List list = Client.getDataLoader().loadWorkPackages(session, mInternalID, mVersion,
				Client.getDataLoader().getDefaultOptions(), null, null, false, null);
		// A null result leaves any previously loaded work packages in place.
		if (list != null)
		{
			// The list is copied into a TreeSet, so work packages are kept in their natural order.
			mWorkPackages = new TreeSet(list);
		}
	}

	public Set getAssignments()
	{
		if (mAssignments == null)
		{
			mAssignments = new TreeSet();
		}

		return mAssignments;
	}

	public Set getParentTasks()
	{
		if (mParentTasks == null)
		{
			// Tasks and parent tasks are sorted by OutlineIndexComparator rather than by natural
			// order; both sets are created empty on first request.
			mParentTasks = new TreeSet(new OutlineIndexComparator());
		}

		return mParentTasks;
	}

	public Set getTasks()
	{
		if (mTasks == null)
		{
			mTasks = new TreeSet(new OutlineIndexComparator());
		}

		return mTasks;
	}

	public Set getWorkPackages()
	{
		if (mWorkPackages == null)
		{
			mWorkPackages = new TreeSet();
		}

		return mWorkPackages;
	}

	/**
	 * Get the ordinal rank values, created empty on first use.
	 */
	public LinkedHashMap getOrdinalMetricRank()
	{
		if (mOrdinalMetricRank == null)
		{
			mOrdinalMetricRank = new LinkedHashMap();
		}

		return mOrdinalMetricRank;
	}

	/**
	 * Get the scaled rank values, created empty on first use.
	 */
	public LinkedHashMap getScaledMetricRank()
	{
		if (mScaledMetricRank == null)
		{
			mScaledMetricRank = new LinkedHashMap();
		}

		return mScaledMetricRank;
	}

	/**
	 * Set the ordinal rank values.
	 */
	public void setOrdinalMetricRank(LinkedHashMap ordinalRanks)
	{
		mOrdinalMetricRank = ordinalRanks;
	}

	/**
	 * Set the scaled rank values.
	 */
	public void setScaledMetricRank(LinkedHashMap scaledRanks)
	{
		mScaledMetricRank = scaledRanks;
	}

}
