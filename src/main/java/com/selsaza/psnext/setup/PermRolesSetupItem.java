/*
 * Stores the permission roles of the system as one persistent object, kept as a serialized blob in
 * the setup table row whose type is "PermissionRoles". Roles are RoleItem objects grouped into 15
 * lists, and a list's position is the bundle index that setBundleByName and getItemsByBundle also
 * use. Objects come from load, which reads from a local database, or from loadRemote, which reads
 * over a servlet connection and can lock the row; they are written back with saveItems or
 * assignInternalIds. readExternal upgrades older streams by padding the list array, migrating
 * legacy items and resetting bundle indexes, in that order.
 */
package com.selsaza.psnext.setup;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.NewIDProcessor;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.SetUpTableDef;
import com.selsaza.psnext.projectplanner.Access;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MenuBarPreference;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.SolutionItem;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PermRolesSetupItem extends PersistentObject implements Externalizable, LocalizableProvider
{ 
	/**
	 * A role: an access item with a localizable label, the index of the permission list it belongs
	 * to, and an internal id that stays -1 until one is assigned.
	 */
	static public class RoleItem extends AccessItem implements Externalizable, SolutionItem
	{ public static final long serialVersionUID = -7857351095310345741L;
		private LocalizableString label;
		private int bundleIndex;
		public long internalId;

		public RoleItem()
		{ super();
		this.internalId=-1;
		}
		/**
		 * The flag value passed in goes to setFlags, and both accessId and internalId start at -1.
		 */
		public RoleItem(String name, long flags)
		{ label=new LocalizableString(name);
		setFlags(flags);
		accessId=-1;
		internalId=-1;
		}
		public RoleItem(RoleItem other)
		{ super();
		this.copyFrom(other);
		// Runs after copyFrom so that the copy gets no id; it then takes a fresh one in
		// assignInternalIds or saveItems.
		this.internalId=-1;
		}
		public RoleItem(String name, long flags, String bundleName)
		{ this(name, flags);
		setBundleByName(bundleName);
		}
		public String getName()
		{ return label.getLocalized();
		}
		public void setName(String name)
		{ if (label==null)
			label=new LocalizableString();
		label.setValue(name);
		}

		public int combinedIds()
		{ return bundleIndex;
		}

		public void setBundleIndex(int bundleIndex)
		{ this.bundleIndex=bundleIndex;
		}

		/**
		 * Each name maps to the same list index that getItemsByBundle returns for it, and all four
		 * project and work package names map to 0. An unknown name leaves bundleIndex unchanged.
		 */
		public void setBundleByName(String bundleName)
		{ if (bundleName.compareTo("AccessCostBundle")==0)
			this.bundleIndex=2;
		else if (bundleName.compareTo("AccessOrgDocBundle")==0)
			this.bundleIndex=13;
		else if (bundleName.compareTo("AccessOrgIssueBundle")==0)
			this.bundleIndex=1;
		else if (bundleName.compareTo("AccessOrgSetupBundle")==0)
			this.bundleIndex=3;
		else if (bundleName.compareTo("AccessProjectBundle")==0 || bundleName.compareTo("AccessPooBundle")==0)
			this.bundleIndex=0;
		else if (bundleName.compareTo("AccessProjectWPBundle")==0 || bundleName.compareTo("AccessPooWPBundle")==0)
			this.bundleIndex=0;
		else if (bundleName.compareTo("AccessResourceBundle")==0)
			this.bundleIndex=4;
		else if (bundleName.compareTo("AccessUserBundle")==0)
			this.bundleIndex=14;
		else if (bundleName.compareTo("AccessReportBundle")==0)
			this.bundleIndex=5;
		else if (bundleName.compareTo("AccessStaticReportBundle")==0)
			this.bundleIndex=7;
		else if (bundleName.compareTo("AccessFieldBundle")==0)
			this.bundleIndex=6;
		else if (bundleName.compareTo("AccessFormTabBundle")==0)
			this.bundleIndex=8;
		else if (bundleName.compareTo("AccessViewDefBundle")==0)
			this.bundleIndex=9;
		else if (bundleName.compareTo("AccessCollabDocWFBundle")==0)
			this.bundleIndex=10;
		else if (bundleName.compareTo("AccessCollabIssueWFBundle")==0)
			this.bundleIndex=11;
		else if (bundleName.compareTo("AccessPortfolioFolderBundle")==0)
			this.bundleIndex=12;
		}

		public long getInternalId()
		{ return internalId;
		}
		public void setInternalId(long id)
		{ internalId=id;
		}

		/**
		 * The layout is label, flags, version, then fields grouped by the version that added them.
		 * The label comes before the version, so readExternal has to read it as an Object before
		 * it knows its type.
		 */
		public void writeExternal(ObjectOutput output) throws IOException
		{ // save the largest supported version number
		output.writeObject(label);
		output.writeLong(flags);
		int version=4;
		output.writeInt(version);
		// version 1 items
		output.writeObject(fieldSetAccesses);
		output.writeObject(fieldAccesses);
		output.writeObject(menuBarPreference);
		// version 2 items
		output.writeInt(bundleIndex);
		// version 4 items
		output.writeLong(internalId);
		}
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
		{ Object labelOrName=input.readObject();
		flags=input.readLong();
		int version=input.readInt();
		// Version 0 streams hold no field access lists or menu bar preference.
		if (version>0)
		{ fieldSetAccesses=(List)input.readObject();
		fieldAccesses=(List)input.readObject();
		menuBarPreference=(MenuBarPreference)input.readObject();
		}
		// Streams older than version 2 leave bundleIndex at 0; the outer readExternal later sets
		// it from the list position for every stream older than 4.
		if (version>1)
			bundleIndex=input.readInt();
		// Before version 3 the label was stored as a plain String, so it is wrapped here.
		if (version>2)
			label=(LocalizableString)labelOrName;
		else
			label=new LocalizableString((String)labelOrName);
		// Streams older than version 4 keep the -1 set by the no-arg constructor.
		if (version>=4)
			internalId=input.readLong();
		}
		public String toString()
		{ return label.toString();
		}
		/**
		 * A plain AccessItem has no label, bundle index or id, so only its name is taken and the
		 * other two fields stay as they were.
		 */
		@Override
		public void copyFrom(AccessItem other)
		{ super.copyFrom(other);
		if (other instanceof RoleItem)
		{ RoleItem otherItem = (RoleItem)other;
		label=new LocalizableString(otherItem.label);
		bundleIndex=otherItem.bundleIndex;
		internalId=otherItem.internalId;
		}
		else
		{ label=new LocalizableString(other.getName());
		}
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object) 
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			
			if (!super.equals(o))
			{
				return false;
			}
			
			if (getClass() != o.getClass())
			{
				return false;
			}
			
			RoleItem other = (RoleItem) o;
			if (internalId != other.internalId)
			{
				return false;
			}
			
			if (label == null)
			{
				if (other.label != null)
				{
					return false;
				}
			}
			else if (!label.equals(other.label))
			{
				return false;
			}
			
			if (bundleIndex != other.bundleIndex)
			{
				return false;
			}
			
			return true;
		}
		
		/**
		 * The reference carries only label, bundleIndex and internalId, and it shares this item's
		 * label object.
		 */
		public SerializableReferenceProvider getSerializableReference()
		{ RoleItem rval = new RoleItem();
		rval.label=label;
		rval.bundleIndex=bundleIndex;
		rval.internalId=internalId;
		return rval;
		}

			public SerializableReferenceProvider resolve(Sandbox sb)
			{ return (SerializableReferenceProvider)this;
			}
			
			public LocalizableString getLocalizableString()
			{	   return label;
			}

			public void getLocalizableItems(Object parent, long parentId, String prefix, List<LocalizableItem> items)
			{
				// Each role gives one entry, labelled with the passed prefix plus ".Name".
				items.add(new LocalizableItem(this, parentId, prefix+".Name", getLocalizableString()));
			}
	}

	public static final long serialVersionUID = -6820845733079180863L;
	/**
	 * Always 15 lists once built or read, indexed by bundle index; the no-arg constructor leaves
	 * this null until readExternal fills it.
	 */
	private List[] itemLists;
	private long lockValue;


	public PermRolesSetupItem()
	{
	}

	/**
	 * With false the lists stay null, so every list getter would fail until they are set.
	 */
	public PermRolesSetupItem(boolean createItemLists)
	{
		super();
		if (createItemLists)
		{
			itemLists=new ArrayList[15];
			for (int i=0;i<15;++i)
			{
				itemLists[i]=new ArrayList();
			}
		}
	}

	public List[] getItemLists()
	{ return itemLists;
	}

	public List getProjectItems()
	{ return itemLists[0];
	}

	public List getOrgCostItems()
	{ return itemLists[2];
	}

	/**
	 * @return the org doc items
	 */
	public List getOrgDocItems()
	{
		return itemLists[13];
	}

	public List getOrgIssueItems()
	{ return itemLists[1];
	}

	public List getOrgPermissionItems()
	{ return itemLists[3];
	}
	public List getOrgResourceItems()
	{ return itemLists[4];
	}

	public List getOrgUserItems()
	{ return itemLists[14];
	}

	public List getReportItems()
	{ return itemLists[5];
	}
	public List getFormTabItems()
	{ return itemLists[8];
	}

	public List getStaticReportItems()
	{ return itemLists[7];
	}

	public List getDataViewItems()
	{ return itemLists[9];
	}

	public List getFieldItems()
	{ return itemLists[6];
	}

	public List getDocWorkflowItems()
	{ return itemLists[10];
	}

	public List getIssueWorkflowItems()
	{ return itemLists[11];
	}
	public List getPortfolioFolderItems()
	{ return itemLists[12];
	}

	/**
	 * Gives null for an index outside 0 to 14 instead of throwing.
	 */
	public List getItemsAt(int bundleIndex)
	{ if (bundleIndex >=0 && bundleIndex < 15)
	return itemLists[bundleIndex];
	else
		return null;
	}

	/**
	 * Uses the same name-to-index table as RoleItem.setBundleByName and gives null for an unknown
	 * bundle name.
	 */
	public List getItemsByBundle(String bundleName)
	{ if (bundleName.compareTo("AccessCostBundle")==0)
		return getOrgCostItems();
	if (bundleName.compareTo("AccessOrgDocBundle")==0)
		return getOrgDocItems();
	if (bundleName.compareTo("AccessOrgIssueBundle")==0)
		return getOrgIssueItems();
	if (bundleName.compareTo("AccessOrgSetupBundle")==0)
		return getOrgPermissionItems();
	if (bundleName.compareTo("AccessProjectBundle")==0 || bundleName.compareTo("AccessPooBundle")==0)
		return getProjectItems();
	if (bundleName.compareTo("AccessProjectWPBundle")==0 || bundleName.compareTo("AccessPooWPBundle")==0)
		return getProjectItems();
	if (bundleName.compareTo("AccessResourceBundle")==0)
		return getOrgResourceItems();
	if (bundleName.compareTo("AccessUserBundle")==0)
		return getOrgUserItems();
	if (bundleName.compareTo("AccessReportBundle")==0)
		return getReportItems();
	if (bundleName.compareTo("AccessStaticReportBundle")==0)
		return getStaticReportItems();
	if (bundleName.compareTo("AccessFieldBundle")==0)
		return getFieldItems();
	if (bundleName.compareTo("AccessFormTabBundle")==0)
		return getFormTabItems();
	if (bundleName.compareTo("AccessViewDefBundle")==0)
		return getDataViewItems();
	if (bundleName.compareTo("AccessCollabDocWFBundle")==0)
		return getDocWorkflowItems();
	if (bundleName.compareTo("AccessCollabIssueWFBundle")==0)
		return getIssueWorkflowItems();
	if (bundleName.compareTo("AccessPortfolioFolderBundle")==0)
		return getPortfolioFolderItems();
	return null;
	}

	// persistent object stuff

	public void setInternalLock(long value)
	{ lockValue=value;
	}
	public long getInternalLock()
	{ return lockValue;
	}

	/**
	 * Ties the row to type "PermissionRoles", stores this object in the setup blob column, and
	 * reassigns lockValue from the lock column call's result.
	 */
	public void processColumns(ProcessColControl processControl) throws DBInterfaceException
	{ processColumn(processControl,SetUpTableDef.typeColumn,"PermissionRoles",true);
	processBlobColumn(processControl,SetUpTableDef.setupObjColumn,false);
	lockValue=processColumn(processControl,SetUpTableDef.internalLockColumn,lockValue,false);
	}
	public void writeExternal(ObjectOutput output) throws IOException
	{ output.writeObject(itemLists);
	output.writeLong(lockValue);
	// The version is written after the data, so readExternal cannot branch on it before reading
	// the lists.
	int version=4;
	output.writeInt(version);
	}
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{ itemLists=(List[])input.readObject();
	lockValue=input.readLong();
	int version=input.readInt();
	// make sure all item lists exist
	if (itemLists.length<15)
	{ List[] saved = itemLists;
	itemLists=new ArrayList[15];
	System.arraycopy(saved,0,itemLists,0,saved.length);
	for (int i=saved.length;i<15;++i)
		itemLists[i]=new ArrayList();
	}
	// Version 3 streams already went through this migration; older ones are converted now.
	if (version<3)
	{
		migrateLegacyItems();
	}
	
	// Forces each role's bundleIndex to match the list that holds it; this also gives index 13 to
	// the org doc copies made by the migration.
	if (version<4)
	{
		for (int i=0, n=itemLists.length; i < n; ++i)
		{
			Iterator it = itemLists[i].iterator();
			while (it.hasNext())
			{
				RoleItem role = (RoleItem)it.next();
				role.setBundleIndex(i);
			}
		}
	}

	}

	/**
	 * Removes each role for which resolve5 fails in the given sandbox; the result is always true.
	 */
	public boolean filterBySandbox(Sandbox sb)
	{
		
		for (int i=0; i <itemLists.length; ++i)
		{ 
			Iterator itemIt = itemLists[i].iterator();
		  	while (itemIt.hasNext())
		  	{
		  		RoleItem item = (RoleItem)itemIt.next();
		  		if (!item.resolve5(sb))
		  		{
		  			itemIt.remove();
		  		}
		  	}
		}
		return true;
	}	
	
	/**
	 * Check all role items, assign unique internal Ids to the ones lacking one, and update the object.
	 * @throws ExtException 
	 */
	public void assignInternalIds(Database db, SessionData sd) throws ExtException
	{ try
	  { int missingCount = 0;
		long firstInternalId=0;

		for (int p=1; p<=2; ++p)
		{
		  // 1st pas: count how many ids are needed
		  // 2nd pass: assign ids
		  if (p==2)
		  { if (missingCount==0)
		      break;
		    firstInternalId=NewIDProcessor.getNewIdFromDb(db,sd,missingCount,"generic");
		  }
		  
		  long nextId=firstInternalId;
		  for (int i=0; i<itemLists.length; ++i)
		  { Iterator itemIt = itemLists[i].iterator();
		    while (itemIt.hasNext())
		    { RoleItem item = (RoleItem)itemIt.next();
		      if (item.getInternalId()==-1)
		      { if (p==1)
		          missingCount++;
		        else
		        { long id = nextId++;
		          item.setInternalId(id);
		        }
		      }
		    }
		  }
		}
	  }
	  catch (ExtException ee)
	  { throw ExtException.wrap(ee,"Failed during PermRolesSetupItem.convertFor50");
	  }
	  update(db,sd,null);
	}

	public void getLocalizableItems(Object parent, long parentId,String prefix, List<LocalizableItem> items)
	{
		for (int i=0; i <itemLists.length; ++i)
		{ 
			// For example, prefix "Roles" at index 5 gives "Roles.Report", and each role then adds
			// ".Name".
			String prefix2 = prefix + "." + getCategoryName(i);
		  	Iterator itemIt = itemLists[i].iterator();
		  	while (itemIt.hasNext())
		  	{
		  		RoleItem item = (RoleItem)itemIt.next();
		  		item.getLocalizableItems(parent, parentId, prefix2, items);
		  	}
		}
	}
	
	/**
	 * These names must stay in step with getCategoryIndex, which finds the index again from the
	 * labels built with them.
	 */
	public String getCategoryName(int index)
	{
		switch(index)
		{
		case 0: return "Project";
		case 1: return "OrgIssue";
		case 2: return "OrgCost";
		case 3: return "OrgPermissions";
		case 4: return "OrgResource";
		case 5: return "Report";
		case 6: return "Field";
		case 7: return "StaticReport";
		case 8: return "FormTab";
		case 9: return "DataView";
	    case 10: return "DocWorkflow";
	    case 11: return "IssueWorflow";
	    case 12: return "PortfolioFolder";
	    case 13: return "OrgDoc";
	    case 14: return "OrgUser";
		}
		return "Unknown";
	}
	
	/**
	 * Matches on the name with a dot on each side, so ".Report." does not match inside
	 * ".StaticReport.". A label that matches no category maps to 1.
	 */
	public static int getCategoryIndex(String label)
	{
		if (label.contains(".Project."))
			return 0;
		
		if (label.contains(".OrgIssue."))
			return 1;
		
		if (label.contains(".OrgPermissions."))
			return 3;
		
		if (label.contains(".OrgResource."))
			return 4;
		
		if (label.contains(".OrgCost."))
			return 2;
		
		if (label.contains(".Report."))
			return 5;
		
		if (label.contains(".Field."))
			return 6;
		
		if (label.contains(".StaticReport."))
			return 7;
		
		if (label.contains(".FormTab."))
			return 8;
		
		if (label.contains(".DataView."))
			return 9;
		
		if (label.contains(".DocWorkflow."))
			return 10;
		
		if (label.contains(".IssueWorflow."))
			return 11;

		if (label.contains(".PortfolioFolder."))
			return 12;
		
		if (label.contains(".OrgDoc."))
			return 13;
		
		if (label.contains(".OrgUser."))
			return 14;
		
		return 1;
	}
	
	
	public boolean findLocalizable(LocalizableItem item, String path, String label)
	{
		// The category index comes from the item's label, so only the list named in that label is
		// searched.
		int index = getCategoryIndex(item.getLabel());
		
		return Sandbox.findLocalizable(itemLists[index], item, path, label);
	}
	

	public static PermRolesSetupItem loadRemote(boolean lockObject) throws Throwable
	{ 

	  DBMetaData metaData = Client.getDatabase().getMetaData();
	  
	  String whereClause="WHERE "+
		SetUpTableDef.typeColumn.getFullName(metaData)+
		" = "+jdbcQuote("PermissionRoles");

	  // The lock flag goes to the remote select; endRemoteBlobSelect runs in finally, so the
	  // connection is closed even when reading the record throws.
	  ServletConnection sc = beginRemoteBlobSelect(Client.getSession(), Client.getDatabase(),SetUpTableDef.setupObjColumn,whereClause, lockObject);
	  PermRolesSetupItem value;
	  try
	  { value=(PermRolesSetupItem)getNextRemoteBlobRecord(sc);
	  }
	  finally
	  { endRemoteBlobSelect(sc);
	  }
	  // A lock was asked for but is held by another user, so the caller gets a LockException
	  // instead of an object it cannot save.
	  if (lockObject && !value.isLockedByCurrentUser())
	  {
		  throw new LockException(value);
	  }

	  return value;

	}
	
	/**
	 * The roles that fail in the sandbox are removed from the returned object itself.
	 */
	public static PermRolesSetupItem loadRemoteFiltered(Sandbox sb, boolean lockObject) throws Throwable
	{
		  PermRolesSetupItem value = loadRemote(lockObject);
		  value.filterBySandbox(sb);
		  return value;
	}

	public void saveItems(boolean unlock)
	{
		
		for (int i=0; i <itemLists.length; ++i)
		{ 
		  	Iterator itemIt = itemLists[i].iterator();
		  	while (itemIt.hasNext())
		  	{
		  		RoleItem item = (RoleItem)itemIt.next();
		  		// Gives a client-generated id to each role that has none, so every role is saved
		  		// with an id.
		  		if (item.getInternalId() < 0)
		  		{
		  			item.setInternalId(Client.newInternalId());
		  		}
		  	}
		}
		if (unlock)
		{
			// A lock value of 0 releases the lock when the row is saved.
			setInternalLock(0);
		}
		 setDBstate(3);
		 (new POSaver(this)).save();
		
	}
	
	/**
	 * Reads only the first matching row and gives null if there is none. Any failure is printed
	 * and rethrown wrapped in an ExtException, and the result set is always closed.
	 */
	public static PermRolesSetupItem load(Database db) throws ExtException
	{ DBMetaData metaData = db.getMetaData();
		String whereClause="WHERE "+
			SetUpTableDef.typeColumn.getFullName(metaData)+
			" = "+jdbcQuote("PermissionRoles");
		ResultSet resultSet=null;
		try
		{ resultSet=blobSelect(db,whereClause,SetUpTableDef.setupObjColumn);
		  if (resultSet.next())
		  { return (PermRolesSetupItem)loadFromBlobResultSet(resultSet,SetUpTableDef.setupObjColumn,
					  db.getMetaData());
		  }
		  return null;
		}
		catch (Throwable e)
		{ e.printStackTrace();
		  throw ExtException.wrap(e,"Failed during PermRolesSetupItem.load");
		}
		finally
		{ close(resultSet);
		}
	}
	
	/**
	 * Called from readExternal for streams older than version 3. Project roles are upgraded by
	 * Access and org permission roles by Organization. Each org permission role whose flags are
	 * then above 0 gets setBitSet(4).
	 */
	public void migrateLegacyItems()
	{
		List projItems = getProjectItems();
		Iterator it = projItems.iterator();
		while (it.hasNext())
		{
			RoleItem item = (RoleItem)it.next();
			Access.upgradeLegacyItem(item);
		}
		
		List orgItems = getOrgPermissionItems();
		it = orgItems.iterator();
		while (it.hasNext())
		{
			RoleItem item = (RoleItem)it.next();
			Organization.upgradeLegacyItem(item);
			if (item.getFlags()>0)
				item.setBitSet(4);
		}
		// create an orgdoc item list, using orgissues
		if (getOrgDocItems().isEmpty())
		{
			List orgIssueItems = getOrgIssueItems();
			it = orgIssueItems.iterator();
			while (it.hasNext())
			{
				RoleItem item = (RoleItem)it.next();
				
				getOrgDocItems().add(new RoleItem(item));
			}
		}
	}
	
	

}
