/*
 * Keeps a node of a hierarchy that maps a set of existing Organization objects onto itself, and
 * loads, saves, copies and serializes such nodes. The mapping is held twice: orgs holds the live
 * Organization objects, and orgIds holds their internal ids as Long values, which is the form
 * written by writeExternal. detachSelfFromSandbox turns ids back into objects by looking them up
 * in the sandbox's organization tree, and updateAccessSelf rebuilds the ids from the objects, so
 * the two lists only agree after one of those calls. Static methods read records through remote
 * blob selects and send whole trees to the server through HCProcessor. The nested FromOrgsField
 * shows the mapped organizations as a grid column of names and turns edited names back into
 * mappings.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DefaultFieldWidthProvider;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.resourcemgr.SpecialTextFieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridSpecialTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class ReOrganization extends Organization {
  public static final long serialVersionUID = 4355459492688190841L;
  ////////////////////////////////////////////////////////////////////////////////
	// Static member Data
	////////////////////////////////////////////////////////////////////////////////
	static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName ("framework.ReOrganization");
	/**
	 * Stays -1 unless set, or unless it is read from a stream whose formatVersion is above 6.
	 */
	private long revision = -1;

	/**
	 * Get the DataFlavor for this kind of data
	 */
	public static DataFlavor organizationDataFlavor () {
		// The flavor is built once per current static container and kept in its resourceDataFlavor
		// field, so later calls return that same cached object.
		if (StaticContainer.getCurrentContainer().resourceDataFlavor == null) {
			StaticContainer.getCurrentContainer().resourceDataFlavor =
				new NamedDataFlavor (ReOrganization.class.getName (), byte[].class, "ReOrganization");
		}
		return StaticContainer.getCurrentContainer().resourceDataFlavor;
	}

	@Override
	public Hashtable getIdMapping() {
		return getSandbox().getIdMap();
	}

	@Override
	public int getFieldDataProviderId() { 
		return 13;
	}
	
	@Override
	public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
		// Casts the sandbox, so any FieldSandbox that is not a Sandbox makes this throw
		// ClassCastException.
		return ((Sandbox)sandbox).getFieldListProvider();
	}
	
	/**
	 * Live Organization objects mapped to this node. Created lazily by getOrgs, so callers should
	 * use the getter rather than the field.
	 */
	private LinkedNodeList orgs=null;
	/**
	 * Internal ids of the mapped organizations, stored as Long. This is the list that
	 * writeExternal serializes, and it is created lazily by getOrgIds.
	 */
	private LinkedNodeList orgIds=null;
	
	public static void refreshAll(ReOrganization reorgs) throws Throwable {
	  // Generation -1 makes the filter "generation > -1", and markPersistent is false, so nothing
	  // is saved when no record matches.
	  loadRecordsAfter(reorgs,-1,false);
	}
	
	public static boolean loadRecordsAfter(ReOrganization rootReorg,long generationNumber,boolean markPersistent) throws Throwable {
	  boolean populating = false;
	  
	  // Filters on the generation column, so for generationNumber 5 the clause ends in "> 5" and
	  // only later generations count.
	  String whereClause = " WHERE "+ReOrganizationTable.generationNumColumn.getFullName(Client.getRequestHeader().getMetaData())+" > "+Long.toString(generationNumber);
	  // The tree is streamed and filled by loadTree only when at least one newer record exists.
	  // Otherwise, if markPersistent is set, the root itself is saved and given an id.
	  if(PersistentObject.getCount(Client.getSessionData(),Client.getRequestHeader(),rootReorg,whereClause) > 0) {

		  ServletConnection con = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getRequestHeader(), ReOrganizationTable.orgObjColumn, null, markPersistent);
		  // loadTree decides the return value, so false is returned whenever no newer records were
		  // found.
		  populating = loadTree(con,rootReorg,markPersistent, null);
		  PersistentObject.endRemoteBlobSelect (con);
	  }
	  else if(markPersistent)
	    rootReorg.saveAndGetId();
	  
	  // Clears modified flags over the whole tree, so freshly loaded or saved data is not treated
	  // as a user edit.
	  rootReorg.setModifiedRecursive(false);
	  return populating;
	}

	public static ReOrganization loadPendingRecord() throws Throwable{
		ReOrganization pending = null;
		// Selects the record whose parent id column is -1 and keeps only the first row the
		// connection returns.
		String whereClause = "WHERE " + ReOrganizationTable.parentReOrgIdColumn.getFullName(Client.getRequestHeader().getMetaData()) + " = " +
			Long.toString(-1L);
		ServletConnection connection = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getRequestHeader(),
			ReOrganizationTable.orgObjColumn, whereClause, false);
		pending = (ReOrganization) PersistentObject.getNextRemoteBlobRecord (connection);
		PersistentObject.endRemoteBlobSelect (connection);
		// Marks the record with DB state 1, the same state loadById sets on a record it finds.
		pending.setDBstate(1);
		return pending;
	}

	/**
	 * Load a specific ReOrg
	 */
	public static ReOrganization loadById(long id) throws Throwable {

		ReOrganization org = null;
		// Selects by internal id and takes the first blob record. The result is null when the
		// connection returns no record.
		String whereClause = "WHERE " + ReOrganizationTable.internalIdColumn.getFullName(Client.getRequestHeader().getMetaData()) + " = " +
			Long.toString(id);
		ServletConnection connection = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(), Client.getRequestHeader(),
			ReOrganizationTable.orgObjColumn, whereClause, false);
		org = (ReOrganization) PersistentObject.getNextRemoteBlobRecord (connection);
		PersistentObject.endRemoteBlobSelect (connection);

		// The DB state is only set when a record came back, so a missing id gives null rather than
		// an exception.
		if (org!= null) {
			org.setDBstate(1);
		}
		return org;
	}

	@Override
	public BasicHierarchicalCategory loadRemote(long internalId) {
		ReOrganization org = null;
		try {
			// A loaded node is given this node's sandbox and relinked into it. Any failure is
			// reported through ErrorProcessing and turned into a null result instead of being
			// thrown.
			org = loadById(internalId);
			if (org != null) {
				org.setSandbox(getSandbox());
				org.relinkSandbox(getSandbox(),false);
			}
		} catch (Throwable throwable) {
			ErrorProcessing.report (throwable);
			return null;
		}
		return org;
	}

	public static void writeReOrgsToServer(ReOrganization org, LinkedNodeList reOrgs) throws Throwable {
			// A null root does nothing, so nothing is sent and the cache is left alone.
			if ((org==null)) return;
			try {
				LinkedNodeList allReOrgs = new LinkedNodeList();
				// Flattens org and all its descendants into one list. The reOrgs argument is
				// passed on unchanged as the list of deleted nodes.
				HierarchicalCategory.collectNodes(org, allReOrgs);
				writeListsToServer(allReOrgs, reOrgs);
			} catch (Throwable e) {
				throw ExtException.wrap(e, "ReOrganization.writeReOrgsToServer()");
			}
	}

	public static void writeListsToServer(LinkedNodeList allReOrgs, LinkedNodeList deletedReOrgs) throws Throwable {
		try {
			// Saved nodes and deleted nodes go out in one request. The "ReOrg" cache is
			// invalidated only after that request returns without throwing.
			HCProcessor.requestSaveHierarchicalCategories(Client.getRequestHeader(),
				Client.getSessionData(), allReOrgs, deletedReOrgs);
			Sandbox.invalidateCache("ReOrg");
		} catch (Throwable e) {
			throw ExtException.wrap(e, "ReOrganization.writeReOrgsToServer()");
		}
	}

	/**
	 * Iterate over the given ReOrg and all of its descendants
	 */
	public static ExtIterator getTreeIterator(ReOrganization org) {
		// The list is built when this is called, so nodes added to or removed from the tree
		// afterwards are not seen by the iterator.
		LinkedNodeList allReOrgs = new LinkedNodeList();
		HierarchicalCategory.collectNodes(org, allReOrgs);
		return allReOrgs.extIterator();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////////
	public ReOrganization () {
		super();
		// A newly built blank instance starts out unmodified.
		setModified(false);
	}


	public ReOrganization (FieldSandbox parentSbx, long internalId) {
		super(parentSbx, internalId);
	}

	public ReOrganization (FieldSandbox parentSbx, long internalId, String name
			, String description, long parentReOrgId, String rbsCode, long generation) {
		super(parentSbx, internalId, name, description, parentReOrgId, rbsCode, generation);
	}

	/**
	 * Construct an instance with an ObjectOutput stream and an id
	 */
	public ReOrganization (
				ObjectOutput objectOutputStream
			,	long internalId) {
		// Used by DummyReOrganization with a null stream, so only the id is set.
		super(objectOutputStream, internalId);
	}

	/**
	 * Return the data flavor object which defines this class of object
	 */
	@Override
	public DataFlavor getDataFlavor() {
		return organizationDataFlavor ();
	}

	public LinkedNodeList getOrgs() {
		if (orgs == null) orgs = new LinkedNodeList();
		return orgs;
	}

	public void addOrg(Organization org) {
		// Skips organizations already present, so the list holds each object once. Unlike
		// addOrgId, it checks for duplicates.
		if (!getOrgs().contains(org)) 
			getOrgs().addLast2(org);
	}
	
	public LinkedNodeList getOrgIds() {
		if (orgIds==null)
			orgIds = new LinkedNodeList();
		return orgIds;
	}
	
	public void setOrgIds(LinkedNodeList list) {
		orgIds = list;
	}
	
	public void addOrgId(long id) {
		// Appends without any duplicate check and boxes the id as a Long, the type
		// detachSelfFromSandbox and updateAccessSelf expect.
		getOrgIds().addLast2(new Long(id));
	}
	
	public void mergeAccessLists() {
		// Adds the permission, resource, cost, document and issue lists of every mapped
		// organization into this node's own lists of the same kind.
		ExtIterator i = getOrgs().extIterator();
		i.reset();
		while(i.hasNext()) {
			Organization org = (Organization) i.next();
			getPermissionAcl().addAll(org.getPermissionAcl());
			getResourceAcl().addAll(org.getResourceAcl());
			getCostAcl().addAll(org.getCostAcl());
			getDocumentAcl().addAll(org.getDocumentAcl());
			getIssueAcl().addAll(org.getIssueAcl());
		}
	}

	@Override
	public BasicHierarchicalCategory createInstance(FieldSandbox parentSbx, long internalId) {
		// Factory hook, so base-class code that creates nodes gets ReOrganization instances.
		return new ReOrganization(parentSbx, internalId);
	}
	
	// ------------------------------------------------------------
	// Copy from the other category into this reorganization
	@Override
	public void copyFieldsFrom(BasicHierarchicalCategory other) {
		// A null source is ignored. A source that is not a ReOrganization only gets the base-class
		// fields copied.
		if (other == null) {
			return;
		}
		super.copyFieldsFrom(other);
		if (!(other instanceof ReOrganization)) {
			return;
		}
		ReOrganization otherReOrg = (ReOrganization)other;
		
		// Each list is cleared before the source entries are added, so afterwards it holds exactly
		// the source's entries instead of a merge.
		getOrgs().clear();
		getOrgs().addAll(otherReOrg.getOrgs());
		
		getOrgIds().clear();
		getOrgIds().addAll(otherReOrg.getOrgIds());
	}

	/**
	 * Postcondition: all values for this object have been written/read to/from database.
	 *
	 * @param	control			allows parameterization of calls to process columns
	 */
	@Override
	public void processColumns (ProcessColControl control) throws DBInterfaceException {
		// The whole object goes through the blob column first, then the scalar columns. orgIds and
		// revision have no column here; they travel inside the blob through writeExternal.
		processBlobColumn (control, ReOrganizationTable.orgObjColumn, false);
		setInternalId (processColumn (control, ReOrganizationTable.internalIdColumn, getInternalId(), true));
		setInternalLock (processColumn (control, ReOrganizationTable.internalLockColumn, getInternalLock(), false));
		setName (processColumn (control, ReOrganizationTable.nameColumn, getName(), false));
		setParentId (processColumn (control, ReOrganizationTable.parentReOrgIdColumn, getParentId(), false));
		setCode (processColumn (control, ReOrganizationTable.rbsCodeColumn, getCode(), false));
		setUserVersion (processColumn (control, ReOrganizationTable.generationNumColumn, getUserVersion(), false));
		setManager1Id(processColumn(control, ReOrganizationTable.manager1IdColumn, getManager1Id(), false));
		setManager2Id(processColumn(control, ReOrganizationTable.manager2IdColumn, getManager2Id(), false));
		setManager3Id(processColumn(control, ReOrganizationTable.manager3IdColumn, getManager3Id(), false));
	}

	////////////////////////////////////////////////////////////////////////////////
	// Data Members
	////////////////////////////////////////////////////////////////////////////////
	private static final TableDef tableDef = new ReOrganizationTable() ;

	/**
	 * Return the tabular description of the fields for this class
	 * @return	tableDef
	 */
	@Override
	public TableDef getTableDef () {
		return tableDef;
	}

	@Override
	public void detachSubtreeFromSandbox(Sandbox sbx) {
		// Children are handled before the node itself, so every descendant resolves its
		// organizations before its parent does.
		if (this.hasChildren()) {
			ExtIterator iter = getChildIterator();
			iter.reset();
			while (iter.hasNext()) {
				ReOrganization child = (ReOrganization)iter.next();
				child.detachSubtreeFromSandbox(sbx);
			}
		}
		detachSelfFromSandbox(sbx);
	}
	
	@Override
	public void detachSelfFromSandbox(Sandbox sbx) {
		super.detachSelfFromSandbox(sbx);

		// Each stored id is looked up in the sandbox's organization tree. Ids with no match are
		// skipped, and addOrg stops an id listed twice from adding the same object twice.
		if (sbx != null && sbx.getOrganization() != null) {
			ExtIterator iter = getOrgIds().extIterator();
			iter.reset();
			while (iter.hasNext()) {
				long id = ((Long)iter.next()).longValue();
				Organization org = (Organization)sbx.getOrganization().getChildById(
											id, true);
				if (org != null) {
					addOrg(org);
				}
			}
		}
	}
	
	@Override
	public void updateAccessTree(boolean b, boolean updateChildren) {
		// Post-order like detachSubtreeFromSandbox: all children are updated before this node.
		if (this.hasChildren()) {
			ExtIterator iter = getChildIterator();
			iter.reset();
			while (iter.hasNext()) {
				ReOrganization child = (ReOrganization)iter.next();
				child.updateAccessTree(b, updateChildren);
			}
		}
		updateAccessSelf(b, updateChildren);
	}
	
	@Override
	public void updateAccessSelf(boolean b, boolean updateChildren) {
		// The super call always gets false for its first flag; b reaches children only through
		// updateAccessTree.
		super.updateAccessSelf(false, updateChildren);
		
		ExtIterator iter = getOrgs().extIterator();

		// Rebuilds the ids from the live objects so the next writeExternal stores the current
		// mapping. Ids that never resolved to an object are dropped here.
		getOrgIds().clear();
		iter.reset();
		while (iter.hasNext()) {
			Organization org = (Organization)iter.next();
			getOrgIds().addLast2(new Long(org.getInternalId()));
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	// Serialization Methods
	//////////////////////////////////////////////////////////////////////
	@Override
	public void readExternal (ObjectInput in)
		throws ClassNotFoundException, IOException {
		super.readExternal(in);
		// formatVersion gates the extra fields. For example, a version 5 stream supplies orgIds
		// but no revision, so revision keeps its prior value, -1 on a new instance.
		if (formatVersion > 3)
			setOrgIds((LinkedNodeList) in.readObject());
		if (formatVersion > 6)
			revision = in.readLong();
		// Reading a stored object does not count as a modification.
		setModified(false);
	}

	@Override
	public void writeExternal (ObjectOutput out)
		throws IOException {
		super.writeExternal (out);
		// Always writes orgIds then revision. The order must match readExternal, which reads them
		// in the same order for streams newer than version 6.
		out.writeObject(getOrgIds());
		out.writeLong(revision);
	}

	// Placeholder that carries only the internal id
	@Override
	public Organization createDummy() {
		// The placeholder holds only this node's internal id.
		return new DummyReOrganization(getInternalId());
	}
	
	public static class DummyReOrganization extends ReOrganization {
    public static final long serialVersionUID = 1L;

    public DummyReOrganization() {
			// Without an argument the placeholder gets id -1.
			this(-1L);
		}
		
		public DummyReOrganization(long id) {
			// The cast picks the ObjectOutput constructor, so the placeholder skips the fuller
			// constructors.
			super((ObjectOutput) null, id);
		}
		
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// The stored form is an int 0 followed by the long id, 12 bytes in all. readExternal
			// reads the int and discards it, so the two methods must stay in step.
			out.writeInt(0);
			out.writeLong(getInternalId());
		}
		
		@Override
		public void readExternal(ObjectInput in) throws
				ClassNotFoundException, IOException {
			in.readInt();
			setInternalId(in.readLong());
		}		
	}
	
	/**
	 * Reads and writes a column-per-field layout. Description, cost slots, the four access lists,
	 * orgIds and the user data block each have their own column here instead of traveling in the
	 * blob.
	 */
	public static class Pre2_0_ReOrganization extends ReOrganization {
		
		/**
		 * Postcondition: all values for this object have been written/read to/from database.
		 *
		 * @param	control			allows parameterization of calls to process columns
		 */
		@Override
		public void processColumns (ProcessColControl control) throws DBInterfaceException {
			setInternalId (processColumn (control, ReOrganizationTable.internalIdColumn, getInternalId(), true));
			setInternalLock (processColumn (control, ReOrganizationTable.internalLockColumn, getInternalLock(), false));
			setName (processColumn (control, ReOrganizationTable.nameColumn, getName(), false));
			setDescription (processColumn (control, ReOrganizationTable.descriptionColumn, getDescription(), false));
			// The slot list is replaced only when the column gives a non-null value; otherwise the
			// existing slots stay.
			SlotLinkedList slots = (SlotLinkedList) processColumn (control, ReOrganizationTable.costColumn, getSlotList(), false);
			if (slots != null)
				setSlots (slots);
			setParentId (processColumn (control, ReOrganizationTable.parentReOrgIdColumn, getParentId(), false));
			setCode (processColumn (control, ReOrganizationTable.rbsCodeColumn, getCode(), false));
			setUserVersion (processColumn (control, ReOrganizationTable.generationNumColumn, getUserVersion(), false));
			setResourceAcl((AccessControlList) processColumn (control, ReOrganizationTable.resourceAclColumn, getResourceAcl(), false));
			setCostAcl((AccessControlList) processColumn (control, ReOrganizationTable.costAclColumn, getCostAcl(), false));
			setLegacyAcl((AccessControlList) processColumn (control, ReOrganizationTable.collabAclColumn, getLegacyAcl(), false));
			setPermissionAcl((AccessControlList) processColumn (control, ReOrganizationTable.permissionsAclColumn, getPermissionAcl(), false));
			setManager1Id(processColumn(control, ReOrganizationTable.manager1IdColumn, getManager1Id(), false));
			setManager2Id(processColumn(control, ReOrganizationTable.manager2IdColumn, getManager2Id(), false));
			setManager3Id(processColumn(control, ReOrganizationTable.manager3IdColumn, getManager3Id(), false));
			setOrgIds((LinkedNodeList) processColumn (control, ReOrganizationTable.organizationIdsColumn, getOrgIds(), false));
			setUserDataBlock ((UserDataBlock) processColumn (control, ReOrganizationTable.fieldDataBlockColumn, getUserDataBlock(), false));
		}
	}
	
  public long getRevision() {
    // Not part of processColumns; it is kept only through writeExternal and readExternal.
    return revision;
  }
  
  public void setRevision(long revision) {
    this.revision = revision;
  }
  
  /**
   * Clears the back-reference on every mapped organization, then empties both lists. When
   * recursive is set, it does the same for every descendant.
   */
  private void detachFromReOrg(boolean recursive) {
     // unlink the mapped organizations and forget them
     ExtIterator iter = getOrgs().extIterator();
     iter.reset();
     while (iter.hasNext()) {
       Organization org = (Organization)iter.next();
       org.setReOrg(null);
     }
     getOrgs().clear();
     getOrgIds().clear();
     if (recursive && hasChildren()) {
       iter = getChildIterator();
       iter.reset();
       while (iter.hasNext()) {
         ReOrganization child = (ReOrganization)iter.next();
         child.detachFromReOrg(recursive);
       }
     }
   }
   
   @Override
   public boolean removeAndReparent() {
     // Detaches the mapped organizations before the base removal, so none of them keeps pointing
     // at a removed node. shouldDetachChildren2 decides whether descendants are detached too.
     detachFromReOrg(shouldDetachChildren2());
     return super.removeAndReparent();
   }
   
    @Override
    public ComparingField getSortField(Sandbox sbx) {
	// Nodes sort by the name field of the sandbox's reorganization provider.
	return sbx.getReOrganizationProvider().nameField;
    }
  /**
   * FromOrgsField - This class is used to display the previous organizations as
   * a list of FieldStringData
   *   
   */
  protected static class FromOrgsField extends DefaultField implements FieldGridCellEditorProvider
  																			, FieldGridCellRendererProvider
                                          , ComparingField
                                          , DefaultFieldWidthProvider {
		
    public static final long serialVersionUID = -4278021194422749773L;

    public FromOrgsField() {
			super();
		}

		////////////////////////////////////////////////////////////////////////////////
		// Constructor
		////////////////////////////////////////////////////////////////////////////////
		public FromOrgsField(
				int n
			,	int id
			,	int type
			,	Sandbox sbx) {
			// The value is a list of string items labelled from the "Previous_Organizations"
			// resource key and combined with the parent operator.
			super (n, id
		  			, type
	  				, resourceBundle, "Previous_Organizations"
						, new FieldListData(sbx, new FieldStringData(sbx))
			  		, FieldDataOperator.getParentOperator());

		}

		////////////////////////////////////////////////////////////////////////////////
		// Field methods
		////////////////////////////////////////////////////////////////////////////////
		@Override
		public void storeData(FieldSandbox sbx, FieldDataProvider provider,
				FieldData data, Slot slot, FieldContext ctx)
		throws FieldPutDataException {
			// Works in three passes: resolve every name to an organization, drop organizations
			// that are no longer named, then add the new ones. An unresolved name does not stop
			// the other changes; the last bad name is only reported by the exception thrown at the
			// end.
			boolean resolved = true;
			String badStr = "";
			LinkedNodeList newOrgs = new LinkedNodeList();
			ExtIterator iter = ((FieldListData) data).extIterator();
			// Get Organization so we can compare names
			Organization current = ((Sandbox) sbx).getOrganization();
			
			/*
				The context may supply a different organization.
			*/
			if (ctx instanceof OrganizationDefGridDataModel) {
				// A grid data model of this type supplies its own column-model organization, and
				// names are then resolved against it instead of the sandbox's.
				current = ((OrganizationDefGridDataModel) ctx).getColumnModel();
			}

			iter.reset();
			while (iter.hasNext()) {
				// A name is tried as given, then prefixed with the current organization's name and
				// a dot. For example, under "Acme" the entry "Sales" is tried as "Sales" and then
				// as "Acme.Sales".
				String orgNameStr = ((FieldStringData) iter.next()).toString();
				Organization foundOrg = (Organization)current.getOrganizationByName(orgNameStr);
				if (foundOrg == null) {
					foundOrg = (Organization)current.getOrganizationByName(current.getName() + "." + orgNameStr);
				}
				if (foundOrg != null) {
					newOrgs.addLast2(foundOrg);
				} 
				else {
					resolved = false;
					badStr = orgNameStr;
				}
			}

			// remove any organizations no longer on the list
			ExtIterator i = ((ReOrganization) provider).getOrgs().extIterator();
			// Unless concurrency control is disabled, removing an organization that the current
			// user has not locked throws before its mapping is changed.
			i.reset();
			while (i.hasNext()) {
				Organization o = (Organization) i.next();
				if (!newOrgs.contains(o)) {
					if (!Util.isConcurrencyControlDisabled() && !o.isLockedByCurrentUser()) {
						/* This is changing a mapping of a locked organization */
						throw new FieldPutDataException(
								MessageFormat.format(resourceBundle
										.getString("Organization_0"),
										new Object[] { o.getCustomName() }));
					}
					o.setReOrg(null);
					((ReOrganization) provider).getOrgs().remove(o);
					((ReOrganization) provider).markModified();
				}
			}

			// now make sure the new orgs are in the list
			i = newOrgs.extIterator();
			// An organization mapped to a different node needs confirmation. In interactive mode a
			// result of 1 keeps it where it is; non-interactive runs keep res at 0, log the change
			// and remap.
			i.reset();
			while (i.hasNext()) {
				Organization o = (Organization) i.next();
				boolean ok = true;
				// If the organization is mapped to a different ReOrg.
				if (o.getReOrg() != null && o.getReOrg().getInternalId() != ((ReOrganization) provider).getInternalId()) {
					int res = 0; // Yes
					String mes = MessageFormat.format(resourceBundle
							.getString("Organization_0_is_currently"),
							(new Object[] { o.getCustomName(),
									o.getReOrg().getCustomName() }));
					if (Util.isInteractive()) {
						res = MessageDialog.showConfirm(mes, resourceBundle.getString("Remap_Organization_"));
					} else {
						Field.log.info(MessageFormat.format("Changing mapping of Organization {0} from Pending Organization {1} to {2}", new Object[] {o.getCustomName(), o.getReOrg().getCustomName(), ((ReOrganization) provider).getCustomName()}));
					}
					if (res == 1) {
						((ReOrganization) provider).getOrgs()
								.remove(o);
						ok = false;
					} else {
						// Remapping also needs the current user to hold the lock on the node that
						// owns the organization now, unless concurrency control is disabled.
						if(!Util.isConcurrencyControlDisabled() && !o.getReOrg().isLockedByCurrentUser()) {
							/* This is changing a mapping on a locked ReOrg */
							throw new FieldPutDataException(MessageFormat
									.format(resourceBundle
											.getString("Pending_Organization_0"),
											new Object[] { o.getReOrg().getCustomName() }));
													
						}
						// The organization is removed from its old node, and that node is marked
						// modified so it gets saved as well.
						o.getReOrg().getOrgs().remove(o);
						o.getReOrg().markModified();
					}
				}
				// addOrg and markModified run before the lock check, so when this throws, this
				// node already lists the organization while its back-reference still points to the
				// old node.
				if (ok && !((ReOrganization) provider).getOrgs().contains(o)) {
					((ReOrganization) provider).addOrg(o);
					((ReOrganization) provider).markModified();
					if(!Util.isConcurrencyControlDisabled() && !o.isLockedByCurrentUser()) {
						/* This is mapping a locked organization to a new ReOrg */
						throw new FieldPutDataException(MessageFormat
								.format(resourceBundle
										.getString("Organization_0"),
										new Object[] { o.getCustomName() }));
												
					}
					o.setReOrg((ReOrganization) provider);
					o.markDirty (false);
					o.markModified();
				}
			}
			if (!resolved) {
				// Covers a null name item, which is reported using the "_null_" resource text.
				if (badStr == null) {
					badStr = resourceBundle.getString("_null_");
				}
				throw new FieldPutDataException(MessageFormat.format(
						resourceBundle.getString("BadOrgName_0"),
						new Object[] { badStr }));
			}
		}

		private FieldListData buildFieldData(FieldSandbox sbx, ExtIterator iter) {
			// Each mapped organization becomes one string item holding its custom name.
			FieldListData result = new FieldListData(sbx, new FieldStringData());
			iter.reset();
			while (iter.hasNext()) {
				Organization org = (Organization) iter.next();
				result.add(new FieldStringData(sbx, org.getCustomName()));
			}	
			return result;
		}
		
		@Override
		public FieldData fetchData(FieldSandbox sbx, FieldDataProvider provider, Slot slot) {
	    	// Reads the live orgs list, not orgIds, so ids that were never resolved do not appear
	    	// in the field.
	    	return buildFieldData(sbx, ((ReOrganization) provider).getOrgs().extIterator());		
		}
		
		// get the names of the organizations in a list into a single string.
		public String formatOrgNames(FieldDataProvider data) {
			// A null provider gives an empty string. Otherwise custom names are joined by
			// FieldListData.SEPARATOR, so A and B give "A", the separator, then "B".
			if (data == null)
				return "";

			String orgs = new String("");
			ExtIterator i = ((ReOrganization) data).getOrgs().extIterator();
			if (i == null)
				return null;
			i.reset();

			if (i.hasNext()) {
				Organization org = (Organization) i.next();
				orgs = org.getCustomName();
			}
			while (i.hasNext()) {
				Organization org = (Organization) i.next();
				orgs = orgs + FieldListData.SEPARATOR + org.getCustomName();
			}
			return orgs;
		}

		@Override
		public GridCellEditor getEditor(FieldCellEditorContainer container) {
			// The text editor opens showing the current names, joined the same way formatOrgNames
			// joins them.
			final SpecialTextFieldGridTextEditor textEditor = new
			SpecialTextFieldGridTextEditor(container.getSandbox(), formatOrgNames(container
							.getFieldDataProvider()));

			GridCellWithButtonEditor buttonEditor = new
			GridCellWithButtonEditor(textEditor, false);
			// The button opens a tree browse dialog on a copy of the orgs list, so the dialog
			// never changes the node directly. On confirm the chosen names are joined, put into
			// the editor and committed; the grid is refreshed either way.
			buttonEditor.getButton().addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					FieldDataProvider c = container.getFieldDataProvider();
					LinkedNodeList orgList = (c == null ? new LinkedNodeList() :
							new LinkedNodeList (((ReOrganization) c).getOrgs()));
					Organization currentCompany
						= ((OrganizationDefGridDataModel)container.getGrid().getDataModel()).getColumnModel();
					CategoryTreeBrowseDialog dialog = new CategoryTreeBrowseDialog(
							true, false, currentCompany, orgList);
					dialog.setEnabled(buttonEditor.isCellEnabled());
					dialog.show();
					if (!dialog.isCancelled()){
								String orgListNames = "";
								ExtIterator iter = orgList.extIterator();

								iter.reset();
								// The separator is added only when another item follows, so there
								// is none at the end.
								for (boolean hasNext = iter.hasNext(); hasNext;) {
									Organization org = (Organization) iter.next();
									orgListNames = orgListNames + org.getCustomName();

									hasNext = iter.hasNext();
									if (hasNext)
										orgListNames = orgListNames + FieldListData.SEPARATOR;
							}
							textEditor.setValue3((Object) orgListNames);
							container.commitEditing();
						}
						container.refresh();
				}
			});
			return buttonEditor;
		}

		@Override
		public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
			FieldGridSpecialTextRenderer textRenderer = new FieldGridSpecialTextRenderer();

				FieldDataProvider c = container.getFieldDataProvider();
				if (c != null) {
					String orgListNames = new String("");
					ExtIterator iter = ((ReOrganization) c).getOrgs().extIterator();

					iter.reset();
					if (iter.hasNext()) {
						Organization org = (Organization) iter.next();
						// The renderer joins getName values, while the editor, fetchData and
						// formatOrgNames use getCustomName.
						orgListNames = org.getName();
					}
					while (iter.hasNext()) {
						Organization org = (Organization) iter.next();
						orgListNames = orgListNames + FieldListData.SEPARATOR
								+ org.getName();
					}
					textRenderer.setText(orgListNames);
				}

			return new GridCellWithButtonRenderer(textRenderer, 1);
		}

		@Override
		public boolean isCalculated() {
			// Marks the field as calculated.
			return true;
		}

		/**
		 * Return the reference of each item in the list, one per line
		 * 
		 * @param currentSlot
		 * @return String representation of data in slot (for export to named data format)
		 */
		@Override
		public String formatSlot(FieldDataProvider data, Slot currentSlot) {
			// References are joined one per line. An empty list gives the localized
			// "No_previous_organizations" text instead of an empty string.
			if (data == null) {return null;}
			String result = new String("");
			ExtIterator iter = ((ReOrganization) data).getOrgs().extIterator();
			if (iter == null) {
				return null;
			}
			iter.reset();

			if (iter.hasNext()) {
				Organization org = (Organization) iter.next();
				result = org.getReference();
			}
			while (iter.hasNext()) {
				Organization org = (Organization) iter.next();
				result = result + "\n" + org.getReference();
			}
			if (result.length()==0) {
				result = resourceBundle.getString("No_previous_organizations");
			}
			return result;
		}
		
		@Override
		public int compare(FieldDataProvider current, boolean bothDefined, FieldDataProvider data) {
      // Unless both providers are ReOrganization nodes, the result is 0.
      if (!(current instanceof ReOrganization && data instanceof ReOrganization))
        return 0; 
    
      ReOrganization thisReorg = (ReOrganization)current;
      ReOrganization otherReorg = (ReOrganization)data;

      ExtIterator thisIter = thisReorg.getOrgs().extIterator();
      ExtIterator otherIter = otherReorg.getOrgs().extIterator();

      if (thisIter != null)
        thisIter.reset();

      if (otherIter != null) 
        otherIter.reset();

      // all empty lists are equal
      if (thisIter==null||!thisIter.hasNext()) {
        if (otherIter==null||!otherIter.hasNext())
          return 0;
        else        
          return bothDefined ? -1:1;
      } else if (otherIter==null||!otherIter.hasNext())
        return bothDefined? 1 : -1;   
      
      int result;
      while (thisIter.hasNext() && otherIter.hasNext()) {
        Organization thisOrg = (Organization)thisIter.next();
        Organization otherOrg = (Organization)otherIter.next();
	// Pairs are compared by the sandbox organization field list's sort field. For [A,B] against
	// [A] with bothDefined true, A equals A, and then the longer list left gives 1.
	result = thisOrg.compareWith(otherOrg, Util.getSandbox().getOrgFieldList().sortField, true);
        if (result != 0)
          return bothDefined ? result: -result;
      }
      // we got this far, then one is shorter than the other
      if (thisIter.hasNext()) // current is longer
        return bothDefined ? 1: -1;
      if (otherIter.hasNext()) // data is longer
        return bothDefined ? -1: 1;

      return 0; // even!!!
    }

    @Override
    public int getWidth() {
      return 150;
    }
  }
  
  @Override
  public boolean okToInsert (Database db) throws DBInterfaceException {
      ResultSet rs = null;
      try {
          // Insertion is allowed only when the select returns no row. Any failure is wrapped as a
          // DBInterfaceException, and the result set is closed in every case.
          rs = select (db, null, null);
          if (rs.next()) {
              return false;
          } else {
              return true;
          }
      } catch (Throwable throwable) {
          throw DBInterfaceException.wrap (throwable, this, "Exception occurred while calling okToInsert");
      } finally {
          PersistentObject.close (rs);
      }
  }

}
