/*
 * Represents one node of the job classification tree: its name, description, parent link, dated
 * cost slots, time scale and user data block, mapped column by column onto JobClassificationTable.
 * The static load methods fetch records through a remote select, and the save methods send
 * collected node lists through HCProcessor, then notify the sandbox of a "JobClass" change. Two
 * transient flags, lockHeld and lockRetained, decide whether a save clears the tree's locks.
 * Serialization writes a version int ahead of the superclass state. DummyJobClassification carries
 * only the internal id, and getFromSandbox turns it back into the real node. Nested DefaultField
 * classes expose the id, full path and parent path for XML import and export.
 */
package com.selsaza.psnext.resourcemgr;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DatedSlotListProvider;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.JobClassificationProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.Assignment;
import com.selsaza.psnext.projectplanner.JobClassInTask;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.ResourceProfile;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.projectplanner.UsedInTask;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.util.ExtListIterator;

import java.awt.datatransfer.DataFlavor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * JobClassification 
 * The JobClassification class is the data object that represents a job
 * classification.
 */

public class JobClassification extends HierarchicalCategory implements Externalizable, IconProvider, ProjectHash.HashProvider,
		JobClassificationProvider {
	public static final long serialVersionUID = -7393100629691488571L;

	public static final XMLFieldItem uidField = new XMLFieldItem("UID", true, false);

	public static final XMLFieldItem fullNameField = new XMLFieldItem("FullName");

	public static final XMLFieldItem parentIdField = new XMLFieldItem("ParentId", true, false);

	public static final XMLFieldItem costField = new XMLFieldItem("Cost", "CostFormat");

	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("resourcemgr.JobClassification");

	/**
	 * The flavor is created once and cached in the current StaticContainer's clipDataFlavor field,
	 * so later calls return whatever flavor that field already holds.
	 */
	public static DataFlavor getDataFlavor2() {
		StaticContainer ct = StaticContainer.getCurrentContainer();

		if (ct.clipDataFlavor == null)
			ct.clipDataFlavor = new NamedDataFlavor(JobClassification.class.getName(), byte[].class, "JobClassification");

		return (ct.clipDataFlavor);
	}


	/**
	 * Used only when Util.isServer() is true; on a client, getHash looks the hash up in the
	 * sandbox instead.
	 */
	private transient ProjectHash projectHash = new ProjectHash();

	/**
	 * Filled lazily by getResourceProfile and cleared by reset; isTemp reports whether it is
	 * currently set.
	 */
	private transient ResourceProfile resourceProfile;

	@Override
	public Hashtable getIdMapping() {
		return (getSandbox().getJobClassHashtable());
	}

	@Override
	public int getFieldDataProviderId() {
		// Provider id 8 is the same value the XML field constructors below pass as their first
		// argument.
		return 8;
	}

	/**
	 * Reloads the tree when the server holds records newer than the given generation number.
	 */
	public static boolean loadRecords(JobClassification currentRecord, long lastGen, boolean debugging, JobClassification lc)
			throws Throwable {
		boolean ret = false;
		// Counts only rows newer than lastGen; for example, lastGen 42 gives " WHERE <generation
		// column> > 42".
		String qry = " WHERE " + JobClassificationTable.generationNumCol.getFullName(Client.getSessionData().getDatabaseType()) + " > " + Long.toString(lastGen);
		int cnt = PersistentObject.getCount(Client.getSessionData(), Client.getDBReqHeader(), currentRecord, qry);

		if (cnt > 0) {
			// The select passes no where clause, so once any newer row exists the whole table is
			// streamed into loadTree, not just the changed rows.
			ServletConnection sc = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
					"com.selsaza.psnext.resourcemgr.JobClassification", null, debugging, null);
			try {
				ret = loadTree(sc, currentRecord, debugging, lc);
			} finally {
				// Runs in finally so the remote select is closed even if loadTree throws.
				PersistentObject.endRemoteSelect(sc);
			}
		} else if (debugging) {
			// With nothing newer on the server, a debugging run saves the current record alone.
			currentRecord.saveAndGetId();
		}

		// Reached on every path that does not throw, so a freshly loaded or unchanged tree does
		// not count as unsaved edits.
		currentRecord.setModifiedRecursive(false);
		return ret;
	}

	/**
	 * Returns the root JobClassification node.
	 * 
	 */
	public static JobClassification getRootClassification() throws Throwable {
		// The root is the row whose parent id is -1, which is the value
		// JobClassificationTable.createRecords gives the seeded root.
		String jcSelectClause = "WHERE " + JobClassificationTable.parentIdCol.getFullName(Client.getSessionData().getDatabaseType()) + " = "
				+ Long.toString(-1L);

		ServletConnection sc = PersistentObject.beginRemoteSelect(Client.getSessionData(), Client.getDBReqHeader(),
			"com.selsaza.psnext.resourcemgr.JobClassification", jcSelectClause, false, null);

		JobClassification rootJC;

		try {
			// Only the first record of the result is read.
			rootJC = (JobClassification) PersistentObject.getNextRemoteRecord(sc);
		} finally {
			PersistentObject.endRemoteSelect(sc);
		}

		rootJC.setDBstate(1);

		return (rootJC);
	}

	@Override
	public BasicHierarchicalCategory loadRemote(long newValueInternalId) {
		try {
			// Any failure is reported and turned into null, so callers must expect a null branch.
			return (HCProcessor.requestJobClassificationBranch(Client.getDBReqHeader(), Client.getSessionData(), newValueInternalId, getSandbox()));
		} catch (Throwable ex) {
			ErrorProcessing.report(ex);
			return (null);
		}
	}

	/** Whether the current user holds the lock on this tree for a save (set around the save/unlock). */
	private transient boolean lockHeld;
	/** Whether the next save keeps the held lock; otherwise the save clears it, as Skill's save(unlock) does. */
	private transient boolean lockRetained;

	/**
	 * Dropping the held lock also cancels any pending retainLock request, so that request cannot
	 * carry over into a later lock.
	 */
	public void setLockHeld(boolean lockHeld) {
		this.lockHeld = lockHeld;
		if (!lockHeld)
			this.lockRetained = false;
	}

	/** Keeps the held lock over the next writeToServer. */
	public void retainLock() {
		this.lockRetained = true;
	}

	public static void writeToServer(JobClassification jc, LinkedNodeList collectedNodes) throws Throwable {
		// A null tree is a no-op.
		if (jc == null)
			return;

		try {
			// A held lock that is not retained is cleared on the saved records.
			if (jc.lockHeld && !jc.lockRetained)
				jc.clearLocksRecursive();
			// Reset on every call, so retainLock covers only one save; lockHeld itself is left as
			// it is.
			jc.lockRetained = false;
			LinkedNodeList childrenNodes = new LinkedNodeList();

			collectNodes(jc, childrenNodes);
			// The caller's collectedNodes are sent as the second, pruned list of the save request.
			writeListToServer(childrenNodes, collectedNodes);
		} catch (Throwable ex) {
			throw ExtException.wrap(ex, "JobClassification.writeJobClassificationsToServer()");
		}
	}

	/** Saves this job classification alone to the server and returns its internal id. */
	public long saveAndGetId() throws Throwable {
		LinkedNodeList one = new LinkedNodeList();
		one.addLast2(this);
		// The single-node list is saved with no pruned list; the id is read back only after the
		// request returns.
		HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), one, null);
		return getInternalId();
	}

	public static void writeListToServer(LinkedNodeList childrenNodes, LinkedNodeList prunedNodes) throws Throwable {
		try {
			HCProcessor.requestSaveHierarchicalCategories(Client.getDBReqHeader(), Client.getSessionData(), childrenNodes, prunedNodes);
			// Skipped when the save throws, so listeners hear only about saves that completed.
			Sandbox.notifyChanged("JobClass");
		} catch (Throwable ex) {
			throw ExtException.wrap(ex, "JobClassification.writeJobClassificationsToServer()");
		}
	}

	/**
	 * Returns an iterator over the nodes collected from the given tree.
	 */
	public static ExtIterator iterateTree(JobClassification topNode) {
		// A new list is built on each call and the iterator walks that list.
		LinkedNodeList nodes = new LinkedNodeList();
		
		collectNodes(topNode, nodes);
		return (nodes.extIterator());
	}

	/**
	 * Building this instance runs the JobClassificationTable constructor, which fills the static
	 * ColDef fields used by processColumns and the queries above.
	 */
	private static final TableDef table = new JobClassificationTable();

	public static class XMLUIDField extends DefaultField {
		public static final long serialVersionUID = 4212692123555814474L;

		public XMLUIDField() {
		}

		public XMLUIDField(Sandbox sb) {
			super(8, 1000, 1, null, "XMLUIDField", JobClassification.uidField, new FieldStringData(sb),
					FieldDataOperator.getParentOperator());
		}

		@Override
		public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
			long uid = ((JobClassification) provider).getInternalId();

			// Written as the decimal text of the internal id narrowed to int; for example, id 57
			// gives "57".
			return (new FieldStringData(sandbox, Integer.toString((int) uid)));
		}
	}

	public static class XMLFullNameField extends DefaultField {
		public static final long serialVersionUID = 4241692123771114474L;

		@Override
		public void putData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot,
			FieldContext context) throws FieldPutDataException {
			// Import keeps only the text after the last dot, so "Employee.Engineer.Senior" sets
			// the name "Senior", and a name with no dot is used whole. The parent is not changed
			// here.
			String nm = ((FieldStringData) data).getString();
			String leafName = nm;
			int icnt = nm.lastIndexOf('.');

			if (icnt >= 0)
				leafName = nm.substring(icnt + 1);

			((JobClassification) provider).setName(leafName);
		}

		@Override
		public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
			return (new FieldStringData(sandbox, ((JobClassification) provider).getFullPath()));
		}
	}

	public static class XMLParentNameField extends DefaultField {
		public static final long serialVersionUID = 4212692123779666474L;

		public XMLParentNameField() {
		}

		public XMLParentNameField(Sandbox sb) {
			super(8, 1002, 1, null, "XMLParentNameField", JobClassification.parentIdField, new FieldStringData(sb),
					FieldDataOperator.getParentOperator());
		}

		@Override
		public FieldData getFieldData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
			BasicHierarchicalCategory parentHC = ((JobClassification) provider).getParentCategory();

			// The root has no parent and exports an empty string.
			if (parentHC != null)
				return (new FieldStringData(sandbox, ((JobClassification) provider).getParentCategory().getFullPath()));

			return (new FieldStringData(sandbox, ""));
		}
	}

	public static class CostRateField extends DefaultField implements FieldGridCellEditorProvider,
			FieldGridCellRendererProvider, ComparingField, DefaultFieldWidthProvider, DatedSlotListProvider {
		public static final long serialVersionUID = -1918849164084867429L;

		public CostRateField() {
		}

		@Override
		public FieldData getFieldData(FieldSandbox sb, FieldDataProvider provider, Slot pdSlot) {
			return (null);
		}

		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			return (null);
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
			return (null);
		}

		@Override
		public int compare(FieldDataProvider fv1, boolean forward, FieldDataProvider fv2) {
			return (0);
		}

		@Override
		public int getWidth() {
			return 0;
		}

		@Override
		public SlotLinkedList getSlotList(FieldDataProvider provider) {
			return (null);
		}
	}

	/**
	 * Public no-arg constructor needed by Externalizable; the new object starts out unmodified.
	 */
	public JobClassification() {
		setModified(false);
	}

	public JobClassification(FieldSandbox sandbox, long newId) {
		super(sandbox, newId);
	}

	public JobClassification(FieldSandbox sandbox, long newId, String newName, double initialValue, TimeScale pref) {
		super(sandbox, newId, newName, initialValue, pref);
	}

	public JobClassification(ObjectOutput out, long newId) {
		super(out, newId);
	}

	/**
	 * Holds only the internal id. It writes version 1 and the id, and on read it discards the
	 * extra version 0 fields so the stream stays aligned.
	 */
	private static class DummyJobClassification extends JobClassification {
		public static final long serialVersionUID = -7061005875730568420L;

		public DummyJobClassification() {
			super((ObjectOutput) null, -1);
		}

		private DummyJobClassification(long internalId) {
			super((ObjectOutput) null, internalId);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(1);
			out.writeLong(getInternalId());
		}

		@Override
		public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
			int vers = in.readInt();

			setInternalId(in.readLong());

			// version 0 streams carry the full record, which is skipped here
			if (vers == 0) {
				in.readLong();

				in.readObject();

				in.readObject();

				in.readLong();

				in.readLong();

				in.readObject();

				in.readObject();

				in.readInt();
			}
		}
	}

	public JobClassification toDummy() {
		// Keeps just the id; getFromSandbox resolves it back to the full node.
		return (new DummyJobClassification(getInternalId()));
	}

	/**
	 * With a sandbox root, the node is looked up by id in that tree and the lookup's result is
	 * returned. Without a root, a dummy becomes a new JobClassification with the same id (the
	 * sandbox may be null), and any other node returns itself.
	 */
	public JobClassification getFromSandbox(Sandbox sb) {
		if (sb == null || sb.getJobClassificationRoot() == null) {
			if (this instanceof DummyJobClassification)
				return (new JobClassification(sb, getInternalId()));

		} else
			return ((JobClassification) sb.getJobClassificationRoot().getChildById(getInternalId(), true));

		return (this);
	}

	@Override
	public DataFlavor getDataFlavor() {
		return getDataFlavor2();
	}

	/** The cost rates of the job classification over time (its cost slots). */
	public ExtListIterator getRateIterator() {
		return getCostListIterator();
	}

	/** The cost rate of the job classification at the given time, 0 when none is set. */
	public double getRateAt(long when) {
		return getCostAt(when);
	}

	@Override
	public ProjectHash getHash(Sandbox sb) {
		// The server keeps one hash per object; a client gets the hash from the sandbox's
		// jobClassHashFinder by internal id.
		if (Util.isServer())
			return (projectHash);
		return (sb.jobClassHashFinder.findHash(getInternalId()));
	}

	@Override
	public void reset() {
		resourceProfile = null;
	}

	@Override
	public ResourceProfile getResourceProfile(Sandbox sb) {
		// Fetched once by id and then cached until reset or setResourceProfile replaces it.
		if (resourceProfile == null)
			resourceProfile = ProjectHash.ResourceProfileObject.getProfile(sb, getInternalId());

		return (resourceProfile);
	}

	@Override
	public boolean isTemp() {
		// True exactly when a profile is cached, whether it was fetched or set directly.
		return (resourceProfile != null);
	}

	@Override
	public void setResourceProfile(ResourceProfile rp) {
		resourceProfile = rp;
	}

	@Override
	public boolean isResource() {
		return (false);
	}

	@Override
	public boolean matchesAssignment(Assignment assign) {
		// Only labor assignments can match, and only when their job classification has this node's
		// internal id; a labor assignment without one does not match.
		if (assign instanceof LaborAssignment) {
			LaborAssignment labor = (LaborAssignment) assign;
			JobClassification jc = labor.getJobClassification();

			if (jc != null)
				return (jc.getInternalId() == getInternalId());
		}

		return (false);
	}

	@Override
	public boolean matchesTask(Task t) {
		// Job classifications do not filter by task, so every task matches.
		return (true);
	}

	@Override
	public UsedInTask.TableDef getTableDef2() {
		return (JobClassInTask.tableDef);
	}

	@Override
	public String getFilter() {
		return (JobClassInTask.class.getName());
	}

	@Override
	public long getInternalId2() {
		return (getInternalId());
	}

	@Override
	public ProjectHash.HashFinder getFinder(Sandbox sb) {
		return (sb.jobClassHashFinder);
	}

	@Override
	public JobClassification getJobClassification() {
		return (this);
	}

	@Override
	public BasicHierarchicalCategory createInstance(FieldSandbox sb, long newIntId) {
		return (new JobClassification(sb, newIntId));
	}

	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		Sandbox sb = (Sandbox) sandbox;

		return (sb.getJobClassFieldList());
	}

	@Override
	public void copyFieldsFrom(com.selsaza.psnext.framework.BasicHierarchicalCategory srcJC) {
		// A null source copies nothing.
		if (srcJC == null)
			return;

		super.copyFieldsFrom(srcJC);

		if (!(srcJC instanceof JobClassification))
			return;
	}

	@Override
	public void processColumns(ProcessColControl ps) throws DBInterfaceException {
		// Each column gets the current value and the returned value is stored back, so one method
		// covers both directions of the column transfer. The true flag is passed only for the
		// internal id, which is the table's primary key column.
		setInternalId(processColumn(ps, JobClassificationTable.internalIdCol, getInternalId(), true));
		setInternalLock(processColumn(ps, JobClassificationTable.internalLockCol, getInternalLock(), false));
		setName(processColumn(ps, JobClassificationTable.nameCol, getName(), false));
		setDescription(processColumn(ps, JobClassificationTable.descriptionCol, getDescription(), false));
		setParentId(processColumn(ps, JobClassificationTable.parentIdCol, getParentId(), false));
		setCostSlots((SlotLinkedList) processColumn(ps, JobClassificationTable.costCol, getCostSlots(), false));
		// The time scale is stored as its ordinal.
		setTimeScaleOrdinal(processColumn(ps, JobClassificationTable.timeScaleCol, getTimeScale().getOrdinal(), false));
		setUserVersion(processColumn(ps, JobClassificationTable.generationNumCol, getUserVersion(), false));
		setUserDataBlock((UserDataBlock) (processColumn(ps, JobClassificationTable.fieldDataBlockCol, getUserDataBlock(), false)));
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 1 writes only the superclass state, without the separate slot and time scale
		// fields.
		int vers = 1;

		out.writeInt(vers);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int vers = in.readInt();

		super.readExternal(in);

		// Streams older than version 1 carry the slots and time scale after the superclass data,
		// so those are read here to keep the stream aligned.
		if (vers < 1) {
			setSlots((SlotLinkedList) (in.readObject()));
			setTimeScale(TimeScale.forOrdinalOrNone(in.readInt()));
		}

		// A freshly deserialized object does not count as modified.
		setModified(false);
	}

	/**
	 * @return an icon
	 */
	@Override
	public Icon getIcon() {
		// Parents and leaves get different icons.
		return ((hasChildren() ? ImageUtil.loadIcon("jobclassparent.png") : (ImageUtil.loadIcon("jobclass.png"))));
	}

	@Override
	public boolean usesBlobRecords() {
		return (false);
	}

	@Override
	public ComparingField getSortField(Sandbox sb) {
		return (sb.getJobClassFieldList().nameField);
	}

	@Override
	public boolean isLocalOnly() {
		// With no client context at all, the node is treated as local only.
		if (Util.getClientContext() == null)
			return (true);

		return (Util.getClientContext().localOnly);
	}

	@Override
	public TableDef getTableDef() {
		return table;
	}


    // ----- the hierarchy under the names other callers use

    /** The dotted path of the levels start..end (see substring). */
    public String getMaskedCode(int start, int end) {
        return substring(start, end);
    }

    /**
     * Returns the same text as getMaskedCode.
     */
    public String getLabelPart(int start, int end) {
        return substring(start, end);
    }

    /** The full dotted path (outline name) of the node. */
    public String getOutlineName() {
        return getPath();
    }

    public ExtIterator childIterator() {
        return getChildren();
    }

    public void addChildCategory(JobClassification child) {
        addChild(child);
    }

    public String getNodeName() {
        return getName();
    }

    /** The depth of the class in the hierarchy (0 for the root). */
    public int getHeading() {
        return getDepth();
    }

	/**
	 * Database upgrade: gives every job classification below this root that has no internal id
	 * yet a new id from the database (as Skill.assignInternalIds does for skills).
	 */
	public void assignInternalIds(Database db,
			SessionData session) throws ExtException {
		Skill.assignMissingIds(this, db, session);
	}

    /** The objects (users, resources) filed under this job classification while a data tree is built. */
    private transient LinkedNodeList members;

    public void addMember(Object member) {
        // The list is created on the first add.
        if (members == null)
            members = new LinkedNodeList();
        members.addLast2(member);
    }

    public void clearMembers() {
        // Drops the list, so getMembers returns a new empty list again.
        members = null;
    }

    public LinkedNodeList getMembers() {
        // With no members, a new empty list comes back each time, so adding to that list records
        // nothing on this node.
        return members != null ? members : new LinkedNodeList();
    }
}
