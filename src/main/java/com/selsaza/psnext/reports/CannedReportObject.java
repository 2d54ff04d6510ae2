/*
 * Persists one static report: its saved report definition (the favorite), its folder path, its
 * access list, its generated output items and its edit lock, all mapped onto the static-report
 * table through processColumns. Most nested subclasses override processColumns to read or write
 * only some columns, so selectFromDB can be handed the subclass's name to load just names, just
 * locks, just definitions or just data. On the server, handleGenerateRequest reads a header, a
 * null-terminated run of folder names and a run of ids ended by a value of zero or less, then runs
 * generateReport for each matching definition. generateReport writes the collected output back
 * through the Data subclass. On the client, ServletRequestParameterProcessor writes those
 * parameters in the same order and reads back the reply that the finally block of
 * handleGenerateRequest always sends: the "basicSuccess" marker, an error list only when errors
 * exist, then the Integer count.
 */
package com.selsaza.psnext.reports;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DBReqHeader;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.DomainConfig;
import com.selsaza.psnext.framework.FolderProvider;
import com.selsaza.psnext.framework.LoadInterruptedException;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SessionData;
import com.selsaza.psnext.framework.layout.Workspace;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.servlet.ServletJob;
import com.selsaza.psnext.servlet.ServletJobDefinition;
import com.selsaza.psnext.servlet.ServletJobResults;
import com.selsaza.psnext.setup.LocalizableItem;
import com.selsaza.psnext.setup.LocalizableStringProvider;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.LocalizableString;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.MutableInternalIdProvider;
import com.selsaza.psnext.util.MutableNamedItem;
import com.selsaza.psnext.util.NamedItem;
import com.selsaza.psnext.util.ResolveMode;
import com.selsaza.psnext.util.SerializableReferenceProvider;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.UnresolvableMode;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A row of the static-report table; the instance's runtime class decides which columns
 * processColumns touches, so the subclass passed to selectFromDB fixes what a loaded object holds.
 */
public class CannedReportObject extends PersistentObject implements Cloneable, Comparable, IconProvider, FolderProvider, LocalizableStringProvider, InternalIdProvider, MutableInternalIdProvider, MutableNamedItem
{
	/**
	 * Source of every user-facing message in this file, including lock dialogs and the generation
	 * status text.
	 */
	public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("reports.CannedReportObject");
	public static final long serialVersionUID = 7095433132495824160L;
	public long internalId;			// The database's internal identifier for this object
	/**
	 * Copied only by the copy constructor; none of the processColumns variants here read or write
	 * it.
	 */
	public long folderId;
	/**
	 * Last value read from or set for the lock column; setMyLock refreshes it from a temporary
	 * JustLock.
	 */
	private long internalLock = 0;
	/**
	 * Generated report output stored in the report-data column; it is null for objects built from
	 * a definition and for subclasses that skip that column.
	 */
	public List items;
	/**
	 * Reset to 0 on copy and carried through CFG externalization; it is not mapped by
	 * processColumns.
	 */
	public long sortOrder;
	
	/**
	 * Folder path; toString and populateReportTree put "/" in front of it, so it is treated as
	 * having no leading slash.
	 */
	public String path;
	public AccessControlList accessList;
	/**
	 * The report definition; when it is non-null it also owns the display name, so setName and
	 * getDisplayName go through it first.
	 */
	public MasterReport.ExtReportFavorite favorite;
	public Date date;
	
	/**
	 * Used for the name only while favorite is null; setRawName keeps it and storedName in step.
	 */
	public LocalizableString localizedName;
	/**
	 * Plain localized text of the name, and the last fallback in getDisplayName and
	 * getLocalizedPath.
	 */
	public String storedName;
	// the sandbox's group tree the report was last saved against
	public transient Object groupTree;

	/**
	 * Shared by every instance through getIcon.
	 */
	public static final Icon icon = ImageUtil.loadIcon("staticreport.png");
	
	/**
	 * Leaves all fields at their defaults; objects built by selectFromDB get their values from
	 * processColumns.
	 */
	public CannedReportObject()
	{
	}
	
	/**
	 * Guarantees a non-null favorite: a null argument is replaced by a favorite wrapping the
	 * "none" report, with visibility 1.
	 */
	public CannedReportObject(MasterReport.ExtReportFavorite fav)
	{
		items = null;
		accessList = new AccessControlList();
		path = "";
		
		favorite = fav;
		if(favorite == null)
		{
			favorite = new MasterReport.ExtReportFavorite(MasterReport.getNoneReport());
			favorite.visibility = 1;
		}
	}
	
	@Override
	public String getPath()
	{
		return this.path;
	}
	
	/**
	 * Builds a new record with a fresh date. Because favorite is still null when setName runs, the
	 * name goes through setRawName into localizedName and storedName. The access list is copied
	 * from the client's list for static reports when one exists; otherwise a single default
	 * AccessItem is added. DB state 1 is the same state that the loaders here set after a read.
	 */
	public CannedReportObject(String name, long id)
	{
		setName(name);
		items = new ArrayList();
		accessList = new AccessControlList();
		
		// The client-wide access template is copied, not shared, so later edits to this report's
		// list do not change it.
		AccessControlList tmpList = Client.getAccessControlList(Util.getContext(), "AccessStaticReportBundle");
		if (tmpList != null)
		{
			accessList.clear();
			accessList.copyFrom(tmpList);
		}
		else
		{
			AccessItem item = new AccessItem(-99, -99L, 65535L);
			accessList.addItem(item);
		}

		date = new Date();
		path = "";
		this.setDBstate(1);
		internalId = id;
	}
	
	/**
	 * The lock column is written through a JustLock, whose processColumns maps only the id and
	 * lock columns, so locking never rewrites the name, definition or items. The lock value it
	 * ends with is then copied back into this object.
	 */
	public void setMyLock(boolean newLock) throws ExtException
	{
		// If this object is already a JustLock, call the super method directly.  Otherwise,
		// create a temporary JustLock object and set the lock on that.
		if(this instanceof JustLock)
			super.setMyLock(newLock);
		else
		{
			JustLock j = new JustLock(this);
			j.setMyLock(newLock);
			setInternalLock(j.getInternalLock());
		}
	}
	
	/**
	 * Returns false instead of throwing when the lock cannot be set. On failure, only the id and
	 * lock columns of the stored row are reloaded to find who holds the lock; the dialog then
	 * shows this report's text and that user name, or a localized "unknown user" when none is
	 * found.
	 */
	public boolean acquireLock(Sandbox psnSandbox, String title)
	{
		boolean lockAcquired = true;
		
		try
		{
			setMyLock(true);
		}
		catch(com.selsaza.psnext.util.ExtException ee)
		{
			lockAcquired = false;
			CannedReportObject existingObject = loadById(psnSandbox, getInternalId(), JustLock.class.getName());
			
			String lockUserName = null;
			if(existingObject != null)
				lockUserName = existingObject.getLockHoldingUserName();
			
			if (lockUserName == null)
				lockUserName = resourceBundle.getString("an_unknown_user");
			
			MessageDialog.showMessage(title, new String[] {toString(), lockUserName} );
		}
		
		return lockAcquired;
	}

	/**
	 * Makes an unsaved duplicate. The id is -1, DB state 2 is the same value that save uses for
	 * new rows, and the date is now. Items and the name fields are not copied, so the name
	 * survives only through the copied favorite; with a null source favorite the copy has no name.
	 */
	public CannedReportObject(CannedReportObject that)
	{
		items = null;
		internalId = -1;
		path = new String(that.path);
		accessList = new AccessControlList(that.accessList);
		if (that.favorite != null)
		{
			favorite = new MasterReport.ExtReportFavorite();
			favorite.copyFrom(that.favorite);
		}
		else
			favorite = null;
		date = new Date();
		sortOrder = 0L;
		folderId = that.folderId;
		this.setDBstate(2);
	}
	
	/**
	 * Shallow copy: items, access list, favorite and date are shared with the source, not
	 * duplicated. localizedName, storedName and folderId are left unchanged.
	 */
	public CannedReportObject copyFrom(CannedReportObject that)
	{
		items = that.items;
		internalId = that.internalId;
		path = that.path;
		accessList = that.accessList;
		favorite = that.favorite;
		date = that.date;
		sortOrder = that.sortOrder;
		this.setDBstate(that.getDBstate());
		return this;
	}

	public boolean isSaveable()
	{ return true; }
	
	/**
	 * Goes through the copy constructor, so a clone is a new unsaved record with id -1 and no
	 * items, not a field-for-field copy.
	 */
	public Object clone()
	{
		return new CannedReportObject(this);
	}
	
	public long getInternalId()
	{ return internalId; }
	
	public void setInternalId(long id)
	{ internalId = id; }

	/**
	 * Two reports are equal when both name and path match, whatever their ids are.
	 */
	public boolean equals(Object o)
	{
		if(o instanceof CannedReportObject)
			return (Util.areEqual(getName(), ((CannedReportObject)o).getName()) && Util.areEqual(path, ((CannedReportObject)o).path));
		return false;
	}
	
	public String getName() 
	{ 
		return this.getDisplayName();
	}
	
	/**
	 * With a favorite the name becomes its title; without one it is parsed as a tagged string by
	 * setRawName.
	 */
	public void setName(String name)
	{
		if(favorite == null)
			setRawName(name);
		else
			favorite.setTitle(name);
	}
	
	/**
	 * Name lookup order: favorite title, then localized name, then storedName, which may be null.
	 */
	public String getDisplayName()
	{
		if (favorite != null)
			return favorite.getTitleText();
		else if (this.localizedName != null)
			return this.localizedName.getLocalized();
		else
			return storedName;
	}
	
	public Icon getIcon() 
	{ return icon; }

	public long getInternalLock() 
	{ return internalLock; }

	public void setInternalLock(long id) 
	{ internalLock = id; }

	/**
	 * Same test as equals, but typed and without the instanceof check, so a null argument throws.
	 */
	public boolean sameAs(CannedReportObject o)
	{
		return (Util.areEqual(o.getName(),getName()) && Util.areEqual(o.path, path));
	}

	/**
	 * A folder matches when the path equals it or continues it after a '/'. For folder "A/B": path
	 * "A/B" and "A/B/C" match, while "A/BC" passes startsWith but fails the character check. An
	 * empty list returns false.
	 */
	public boolean isInFolders(List folderList)
	{
		for (String folder : (List<String>)folderList) 
		{
			if (path.startsWith(folder)) {
				if (path.length() == folder.length()) {
					return true;
				}
				if (path.charAt(folder.length()) == (int)'/') {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Re-points the favorite at the report that reportList finds by the current id or the title
	 * text, so a definition still resolves after report ids change; when nothing is found the old
	 * id is kept.
	 */
	public void resolveReport( MasterReportList reportList )
	{
		if(favorite != null)
		{
			MasterReport reportData = reportList.findReport( ((MasterReport.ReportFavorite)favorite).reportId, favorite.getTitleText() );
			if(reportData != null)
				((MasterReport.ReportFavorite)favorite).reportId = reportData.getId();
		}
	}
	

	public void setGroupTree(Object groupTree)
	{
		this.groupTree = groupTree;
	}

	public Object getGroupTree()
	{
		return groupTree;
	}

	/**
	 * A zero id means the record was never stored: it gets a new id from the client and state 2.
	 * Otherwise the state becomes 3 unless it is already 2 or 4. For example, a loaded row in
	 * state 1 is saved as 3. POSaver then performs the write and reports success.
	 */
	public boolean save()
	{	
		if (internalId == 0) 
		{
			this.setDBstate(2);
			this.internalId = Client.newInternalId();
		}
		else if (this.getDBstate() != 2 && this.getDBstate() != 4) 
		{
			this.setDBstate(3);
		}
		
		POSaver saver = new POSaver(this);
		saver.save();

		return saver.isSucceeded();
	}
	
	/**
	 * Shared mapping for reading and writing. The name column carries the tagged form from
	 * getLocalizedPath and is parsed back through setRawName. The name is processed before the
	 * definition so that a favorite without a localizable uid can take localizedName as its title.
	 */
	public void processColumns(ProcessColControl control)
		throws DBInterfaceException
	{
		internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
		setRawName(processColumn(control, CannedReportTable.nameColumn, getLocalizedPath(), false));
		path = processColumn(control, CannedReportTable.folderColumn,      path, false);
		items = (List)processColumn(control, CannedReportTable.reportDataColumn, items, false);
		accessList = (AccessControlList)processColumn(control, CannedReportTable.aclColumn, accessList, false);
		favorite = (MasterReport.ExtReportFavorite)processColumn(control, CannedReportTable.definitionColumn, favorite, false);
		if(favorite != null && favorite.getLocalizableString().getUid() == null)
			favorite.setLocalizableTitle(this.localizedName);

		date = processColumnWithDST(control, CannedReportTable.startColumn, date, false);
		setInternalLock( processColumn(control, CannedReportTable.internalLockColumn, getInternalLock(), false) );

	}
	
	/**
	 * Orders by path, then by name, then by id, so distinct rows with the same name in the same
	 * folder still compare unequal. A non-report argument is compared by name alone.
	 */
	public int compareTo(Object that)
	{
		if (that instanceof CannedReportObject)
		{
			int rc = Util.comparator.compare(path, ((CannedReportObject)that).path);
			if (rc != 0)
				return rc;
			
			rc = Util.comparator.compare(getName(), ((CannedReportObject)that).getName());
			if (rc == 0)
			{
				if (getInternalId() < ((CannedReportObject)that).getInternalId())
					rc = -1;
				else if (getInternalId() > ((CannedReportObject)that).getInternalId())
					rc = 1;
			}
			return rc;
		}
		else
			return Util.comparator.compare(getName(), that);
	}

	/**
	 * Gives "Name (/folder)" when the path has non-blank text; otherwise just the display name.
	 */
	public String toString()
	{
		if ((path != null) && (path.trim().length() > 0) && (path.length() > 0) )
			return MessageFormat.format("{0} (/{1})", new String[] {getDisplayName(), path} );
		else
			return getDisplayName();
	}
	
	/**
	 * Reads through favorite, so it needs a non-null favorite; the same holds for
	 * setLocalizableString.
	 */
	public LocalizableString getLocalizableString()
	{
		return this.favorite.getLocalizableString();
	}

	public void setLocalizableString(LocalizableString localizedString)
	{
		this.favorite.setLocalizableTitle(localizedString);
	}
	
	/**
	 * Adds exactly one translatable item, the report name, under the given prefix followed by
	 * ".Name".
	 */
	public void getLocalizableItems(Object dbObject, long fileId, String fieldIdPrefix, List<LocalizableItem> fileItems)
	{
		fileItems.add(new LocalizableItem(this, fileId, fieldIdPrefix + ".Name", getLocalizableString() ));
	}
	

	/**
	 * Loads every row as a CFG and marks each as state 1, the same state as a freshly loaded
	 * object.
	 */
	public static ArrayList loadAllConfigs(Sandbox psnSandbox)
	{
		ArrayList configs = new ArrayList();
		selectFromDB(psnSandbox, configs, null, CannedReportObject.CFG.class.getName());
		for(Iterator itt = configs.iterator(); itt.hasNext();)
		{
			CannedReportObject co = (CannedReportObject)itt.next();	
			co.setDBstate(1);
		}
		return configs;
	}
	
	/** All static reports stored in the data base. */
	public static ArrayList loadAll(Sandbox psnSandbox)
	{
		ArrayList reports = new ArrayList();
		selectFromDB(psnSandbox, reports, null, CannedReportObject.class.getName());
		for(Iterator itt = reports.iterator(); itt.hasNext();)
			((CannedReportObject)itt.next()).setDBstate(1);
		return reports;
	}

	/**
	 * Quotes are doubled so the name stays one SQL literal; a null name produces the literal text
	 * 'null'. Only the first matching row is returned. Any failure is reported and yields null.
	 */
	public static CannedReportObject findByName(Sandbox psnSandbox, String name)
	{
		CannedReportObject report = null;
		try
		{
			DBMetaData metaData = psnSandbox.getDBMetaData();
			// Quotes inside the name are doubled so the value stays a single SQL literal
			String whereClause = "WHERE " + CannedReportTable.nameColumn.getFullName(metaData) +
								" = " + "'" + (name == null ? null : name.replace("'", "''")) + "'"; 
			ArrayList objectList = new ArrayList();
			selectFromDB(psnSandbox, objectList, whereClause, CannedReportObject.class.getName());
			if (objectList.isEmpty())
			{
				return null;
			}
			report = (CannedReportObject)objectList.get(0);
			if(report == null)
				return(null);
			report.setDBstate(1);
		}
		catch (Throwable ex)
		{
			ErrorProcessing.report(ex);
			return null;
		}
		return report;
	}
	
	public static class ReportFolder
	{
		public String path;
		
		public ReportFolder() 
		{}
		
		/**
		 * Climbs from the node, pushing each label, and stops once the current node's grandparent
		 * is null, so the root and its direct child are left out. For root > top > A > B starting
		 * at B: B is pushed, then A; at top the grandparent is null, so the path is "/A/B".
		 */
		public ReportFolder(DefaultMutableTreeNode node)
		{
			StringBuffer sb = new StringBuffer();
			Stack stack = new Stack();
			do {
				stack.push(node.getUserObject().toString());
				node = (DefaultMutableTreeNode)node.getParent();
			} while (node != null && node.getParent() != null && node.getParent().getParent() != null);
			while (!stack.isEmpty())
			{
				sb.append('/');
				sb.append(stack.pop());
			}
			path = sb.toString();
		}

		public String getPath() { return path; }

		/**
		 * Shows only the last segment: "/A/B" displays as "B", and a path with no slash displays
		 * whole.
		 */
		public String toString()
		{
			int lastIndex = path.lastIndexOf((int)'/');
			if (lastIndex < 0) return path;
			return path.substring(lastIndex+1);
		}
	}
	
	/**
	 * Loads lightweight ReportTree rows, which carry no items or definition. It drops each row
	 * whose normalized access list lacks "Category" access and, unless showAll is set, each row
	 * the workspace does not allow either directly or through an ancestor folder. The rows that
	 * remain are built into the tree under root.
	 */
	public static void populateReportTree(Sandbox psnSandbox, DefaultMutableTreeNode root, boolean showAll)
	{
		ArrayList reports = new ArrayList();
		selectFromDB(psnSandbox, reports, null, CannedReportObject.ReportTree.class.getName());
		AccessControlManager accessMgr = AccessControlManager.staticReportManager();
		
		Workspace workspace = null;
		if(!showAll)
			workspace = psnSandbox.getWorkspace();
		
		for(Iterator itt = reports.iterator(); itt.hasNext();)
		{
			CannedReportObject crObject = (CannedReportObject)itt.next();	
			crObject.setDBstate(1);
			if (crObject.accessList != null)
				crObject.accessList.normalize((FieldSandbox)psnSandbox);
			if(!accessMgr.hasAccess(crObject.accessList, "Category"))
			{
				itt.remove();
				continue;
			}
			
			if(workspace != null)
			{
				if(!workspace.isAllowed(0, Workspace.toKey(crObject)))
				{  
					String path = "/" + crObject.getPath();
					boolean removeStatic = true;
					
					// Walks up the folder chain: for path "A/B" it tests "/A/B", then "/A", and
					// stops when the last slash is at index 0 or absent. Any allowed level keeps
					// the report.
					while(path != null && path.length() > 0)
					{
						if(workspace.isAllowed(0, path) )
						{
							removeStatic = false;
							break;
						}
						
						int index = path.lastIndexOf('/');
						if( index <=  0)
							break;
						
						path = path.substring(0, index );
					}
					
					if(removeStatic)
						itt.remove();
				}
			}
		}
		FolderProvider.Builder.buildTree(reports, root);
	}
	
	/**
	 * Puts reports before every other object type and compares reports with their own compareTo;
	 * two non-reports fall back to the shared comparator.
	 */
	public static final Comparator reportComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof CannedReportObject)
			{
				if (o2 instanceof CannedReportObject)
				{
					return ((CannedReportObject)o1).compareTo(o2);
				}
				else
					return -1;
			}
			if (o2 instanceof CannedReportObject) return 1;
			return Util.comparator.compare(o1, o2);
		}
	};
	
	/**
	 * Unlike populateReportTree, applies no access or workspace filtering and marks no DB state.
	 */
	public static MutableTreeNode buildReportTree(Sandbox psnSandbox)
	{
		ArrayList records = new ArrayList();
		selectFromDB(psnSandbox, records, null, CannedReportObject.ReportTree.class.getName());
		return FolderProvider.Builder.createTree(records);
	}

	/**
	 * Tree node that always shows the closed-folder icon, whatever it holds.
	 */
	public static class TreeNodeWithIcon extends DefaultMutableTreeNode implements IconProvider
	{
		public static final Icon closedFolderIcon = ImageUtil.loadIcon("closedfolder.png");
		
		public TreeNodeWithIcon(Object o) { super(o); }
		
		public Icon getIcon() { return closedFolderIcon; }
	}

	/**
	 * Loads only the definition columns of one row through ReadDef; the result is null when no row
	 * exists or the load fails.
	 */
	public static MasterReport.ExtReportFavorite findFavorite(Sandbox psnSandbox, long id)
	{
		return((new CannedReportObject.ReadDef()).findFavoriteById(psnSandbox, id));
	}
	
	/**
	 * Configuration form of a report that also serves as its own serializable reference. Its
	 * external format begins with a version number, 1 for what writeExternal writes now.
	 */
	public static class CFG extends CannedReportObject.SetupTree implements Externalizable, SerializableReferenceProvider 
	{
		public static final long serialVersionUID = -6817131658498433308L;
		public CFG() 
		{
		}
		
		/**
		 * Carries only the id and the name (through a fresh favorite), which is enough for resolve
		 * to match by id or by name.
		 */
		public CFG(CannedReportObject copyFrom) 
		{
			this.internalId = copyFrom.internalId;
			this.favorite = new MasterReport.ExtReportFavorite();
			setName(copyFrom.getName());
			
		}
		
		/**
		 * Like SetupTree, the clone is a plain CannedReportObject built by the copy constructor,
		 * not a CFG.
		 */
		public Object clone()
		{
			return new CannedReportObject(this); 
		}

		/**
		 * No name field is written; the name travels inside the favorite. The order of writes must
		 * match readExternal exactly.
		 */
		public void writeExternal(ObjectOutput out)
		throws IOException 
		{
			out.writeInt(1);
			out.writeLong(this.internalId);
			out.writeObject(this.path);
			out.writeObject(this.accessList);
			out.writeObject(this.favorite);
	    	out.writeObject(this.date);
	    	out.writeLong(this.sortOrder);
	    }

	    /**
	     * Streams with a version below 1 carry a stored name after the id. Such a name becomes the
	     * favorite's title when the favorite has no localizable uid; in every other case
	     * localizedName is built from storedName.
	     */
	    public void readExternal(ObjectInput in)
	    throws IOException, ClassNotFoundException
	    {
	    	int version = in.readInt();
	    	this.internalId = in.readLong();
	    	if (version < 1)
	    		this.storedName = (String)in.readObject();
	    	this.path = (String)in.readObject();
	    	this.accessList = (AccessControlList)in.readObject();
	    	this.favorite = (MasterReport.ExtReportFavorite)in.readObject();
	    	this.date = (Date)in.readObject();
	    	this.sortOrder = in.readLong();
	    	if(version < 1 && this.favorite != null && favorite.getLocalizableString().getUid() == null)
	    		this.favorite.setTitle(this.storedName);
	    	else
	    		this.localizedName = new LocalizableString(this.storedName);
	    	
	    }

		public SerializableReferenceProvider getSerializableReference() 
		{
			return new CFG(this);
		}
		
		/**
		 * Searches all stored configs by id or by name, according to the sandbox's resolve mode;
		 * with no break in the loop, the last match wins. When nothing matches, KEEP and
		 * SET_TO_RESOLVABLE_OBJECT return this reference itself, and any other mode returns null.
		 */
		public SerializableReferenceProvider resolve(Sandbox psnSandbox) 
		{
			ArrayList configs = CannedReportObject.loadAllConfigs(psnSandbox);
			CFG fcfg = null;
			for (CFG cfg : (ArrayList<CFG>)configs)
			{
				if ((psnSandbox.getResolveMode() == ResolveMode.BY_ID) && (cfg.getInternalId() == internalId))
				{
					fcfg = cfg;
				}
				else if ((psnSandbox.getResolveMode() == ResolveMode.BY_NAME) && (cfg.getName().equals(this.getName())))
				{
					fcfg = cfg;
				}
			}
			if ((psnSandbox.getUnresolvableMode() == UnresolvableMode.KEEP) || (psnSandbox.getUnresolvableMode() == UnresolvableMode.SET_TO_RESOLVABLE_OBJECT))
			{
				if (fcfg == null)
				{
					fcfg = this;
				}
			}
			return fcfg;
		}
	}
	
	/**
	 * Parses a tagged multi-language string and caches its localized text in storedName, so
	 * getDisplayName works without the favorite.
	 */
	public void setRawName(String name)
	{
		localizedName = new LocalizableString();
		localizedName.parseTaggedString(name);
		storedName =  localizedName.getLocalized();
	}
	
	/**
	 * Gives the tagged form, which is what the name column stores. It prefers the favorite, then
	 * localizedName, and otherwise falls back to storedName, which is not tagged.
	 */
	public String getLocalizedPath() 
	{ 
		if(this.favorite != null)
		{
			return this.favorite.getLocalizableString().toTaggedString();
		}
		else if(localizedName != null)
		{
			return localizedName.toTaggedString();
		}
		else
			return storedName;
	}

	
	/**
	 * Reads every column except the generated items, so setup screens avoid loading report output.
	 */
	public static class SetupTree extends CannedReportObject implements NamedItem
	{
		public static final long serialVersionUID = -6817131658498433307L;
		/**
		 * Because getName returns toString, a NamedItem name here includes the "(/folder)" suffix.
		 */
		public String getName() { return toString(); }
		
		public Object clone()
		{
			return new CannedReportObject(this); 
		}
		
		/**
		 * Same order as the base mapping, minus the report-data column.
		 */
		public void processColumns(ProcessColControl control)
		throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			setRawName(processColumn(control, CannedReportTable.nameColumn, getLocalizedPath(), false));
			path = processColumn(control, CannedReportTable.folderColumn, path, false);
			accessList = (AccessControlList)processColumn(control, CannedReportTable.aclColumn, accessList, false);
			favorite = (MasterReport.ExtReportFavorite)processColumn(control, CannedReportTable.definitionColumn, favorite, false);
			if(favorite != null && favorite.getLocalizableString().getUid() == null)
				favorite.setLocalizableTitle(this.localizedName);

			date = this.processColumnWithDST(control, CannedReportTable.startColumn, date, false);
			setInternalLock( processColumn(control, CannedReportTable.internalLockColumn, getInternalLock(), false) );
		}
	}
	
	/**
	 * Adds no overrides, so it maps every column like the base class.
	 */
	public static class GenerateTree extends CannedReportObject
	{
		public static final long serialVersionUID = 7419188629154597545L;

	}
	
	/**
	 * Light row for building trees: id, name, path, access list and date only. It is not saveable,
	 * so POSaver-based saves will not write these partial objects.
	 */
	public static class ReportTree extends CannedReportObject
	{
		private static final long serialVersionUID = 4136999913725326404L;

		/**
		 * Orders by name and then id, ignoring path. A null argument compares as an empty name,
		 * and non-reports use their toString with id -1.
		 */
		public int compareTo(Object o)
		{
			long objectId = -1;
			String name;
			if (o instanceof CannedReportObject)
			{
				name = ((CannedReportObject)o).getName();
				objectId = ((CannedReportObject)o).getInternalId();
			}
			else if (o == null)
				name = "";
			else
				name = o.toString();
			int rc = Util.comparator.compare(getName(), name);
			if (rc == 0)
			{
				if (getInternalId() < objectId) rc = -1;
				else if (getInternalId() > objectId) rc = 1;
			}
			return rc;
		}

		public String toString()
		{
			return getName();
		}
		
		@Override
		public boolean isSaveable()
		{ return false; }
		
		public void processColumns(ProcessColControl control)
			throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			setRawName(processColumn(control, CannedReportTable.nameColumn, getLocalizedPath(), false));
			path = processColumn(control, CannedReportTable.folderColumn,      path, false);
			accessList = (AccessControlList)processColumn(control, CannedReportTable.aclColumn, accessList, false);
			date = this.processColumnWithDST(control, CannedReportTable.startColumn, date, false);
		}
	}
	
	/**
	 * Loads only the id, name and path, which is enough to describe a report in error messages.
	 */
	public static class JustName extends ReportTree
	{
		public void processColumns(ProcessColControl control)
			throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			setRawName(processColumn(control, CannedReportTable.nameColumn, getLocalizedPath(), false));
			path = processColumn(control, CannedReportTable.folderColumn,      path, false);
		}
	}
	
	/* Quick and Dirty Class just to grab the Internal ID and LOCK For the purpose of setting the lock. */
	public static class JustLock extends ReportTree
	{		
		public JustLock() { super(); }
		/**
		 * Takes the id and lock from another report so setMyLock can write just the lock column
		 * for it.
		 */
		public JustLock(CannedReportObject copyFrom) {
			setInternalId(copyFrom.getInternalId());
			setInternalLock(copyFrom.getInternalLock());
		}
		/**
		 * Maps only id and lock, so updating a JustLock leaves the other columns unchanged.
		 */
		public void processColumns(ProcessColControl control)
			throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			setInternalLock( processColumn(control, CannedReportTable.internalLockColumn, getInternalLock(), false) );
		}
	}
	
	/**
	 * Loads the id, name, definition and folder: the fields the folder mode of
	 * handleGenerateRequest needs to match and run reports.
	 */
	public static class ReadDefWithFolder extends CannedReportObject
	{
		public void processColumns(ProcessColControl control)
			throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			setRawName(processColumn(control, CannedReportTable.nameColumn, getLocalizedPath(), false));
			favorite = (MasterReport.ExtReportFavorite)processColumn(control, CannedReportTable.definitionColumn, favorite, false);
			if(favorite != null && favorite.getLocalizableString().getUid() == null)
				favorite.setLocalizableTitle(this.localizedName);
			path = processColumn(control, CannedReportTable.folderColumn, path, false);
		}
	}
	/**
	 * creatorClass picks the subclass, and therefore the columns loaded. Only the first row is
	 * returned; any failure is reported and yields null.
	 */
	public static CannedReportObject loadById(Sandbox psnSandbox, long reportId, String creatorClass)
	{
		CannedReportObject report = null;
		try 
		{
			DBMetaData metaData = psnSandbox.getDBMetaData();
			String whereClause = "WHERE " + CannedReportTable.internalIdColumn.getFullName(metaData) +
									" = " + Long.toString(reportId); 
			ArrayList objectList = new ArrayList();
			PersistentObject.selectFromDB(psnSandbox, objectList, whereClause, creatorClass);
			if (objectList.isEmpty())
			{
				return null;
			}
			report = (CannedReportObject)objectList.get(0);
		}
		catch (Throwable tt)
		{
			ErrorProcessing.report(tt);
		}
		return report;
	}
	
	/**
	 * Parses the reply that handleGenerateRequest writes. An optional List holds (report, error)
	 * pairs read two at a time, and it is followed by the Integer count. For totalReports 5 and a
	 * count of 3, it appends "2 reports failed" and then the plural success message. Any error
	 * list, or a missing count, makes the result false.
	 */
	public static boolean appendGenerateStatus(ObjectInput in, StringBuffer plainTextResults, int totalReports)
	throws Throwable
	{
		boolean status = true;
		
		Object response = in.readObject();
		if (response instanceof List)
		{
			plainTextResults.append(resourceBundle.getString("Errors_while_generating_reports_n"));
			Iterator itt = ((List)response).iterator();
			while (itt.hasNext())
			{
				Object associatedObject = itt.next();
				Object blownObject = itt.next();
				plainTextResults.append(MessageFormat.format(resourceBundle.getString("Report_0_Error_1_n"), associatedObject, blownObject));
				if (blownObject instanceof Throwable)
					plainTextResults.append(ErrorProcessing.describeError((Throwable)blownObject));
				else if (blownObject instanceof ServletError)
					plainTextResults.append(((ServletError)blownObject).formatMessage());
			}
			
			plainTextResults.append("\n\n");
			status = false;
			
			//Read the next, which should be the actual results.
			response = in.readObject();
		}
		
		if (response instanceof Integer)
		{
			int generatedReportCount = ((Integer)response).intValue();
			
			//A totalReports of -1 means the expected count is unknown, so no failure count is shown.
			if (totalReports != -1)
			{
				if(generatedReportCount != totalReports)
					plainTextResults.append(MessageFormat.format(resourceBundle.getString("_n_0_reports_failed_"), new Integer(totalReports - generatedReportCount)));
			}
			
			if(generatedReportCount == 0)
				plainTextResults.append(resourceBundle.getString("No_reports_were_generated_"));
			else if(generatedReportCount == 1)
				plainTextResults.append(resourceBundle.getString("1_report_was_successfully"));
			else if(generatedReportCount > 1)
				plainTextResults.append(MessageFormat.format(resourceBundle.getString("_0_reports_were_successfully"), response));
		}
		else
		{
			plainTextResults.append(resourceBundle.getString("No_status_response_from_the"));
			if (response != null)
				plainTextResults.append(response.toString());
			status = false;
		}
		
		return(status);
	}
	
	/**
	 * Server side of a generate job. Whatever happens, the finally block writes a reply and
	 * releases the database connection and the sandbox. Each report runs after psnSandbox.cleanUp,
	 * so one report's data does not carry into the next, and a disabled servletJob aborts the loop
	 * with LoadInterruptedException.
	 */
	public static void handleGenerateRequest(ObjectInputStream in, ObjectOutputStream out, SessionData sessionData, ServletJob servletJob)
	throws Exception
	{
		PersistentObject.POSelect select = null;
		LinkedNodeList errorList = new LinkedNodeList();
		int count = 0;
		int totalReports = 0;
		
		Sandbox psnSandbox = null;
		try
		{
			DBReqHeader header = (DBReqHeader)in.readObject();
			
			Database db = new Database(header.getConnParam(), header.getMetaData(), header.getTimeout());
			
			psnSandbox = DomainConfig.getServerSandboxCopy(db, header, sessionData);
			psnSandbox.setDatabase(db);
			psnSandbox.clientMode = 128L;
			// the reports' resource parts iterate the domain's labor resources
			psnSandbox.loadResources();
			
			// A non-null first object selects folder mode; a null one means the stream holds only
			// ids.
			String nextFolder = (String)in.readObject();
			if (nextFolder != null)
			{
				ArrayList allReports = new ArrayList(); 
				// Reads every definition once; the select is ended and cleared before generation,
				// so the finally block will not end it a second time.
				select = PersistentObject.beginSelect(db, CannedReportObject.ReadDefWithFolder.class.getName(), null, null);
				while (true)
				{
					PersistentObject report = select.nextRecord();
					if(report == null)
						break;
					allReports.add(report);
				}
			
				select.endSelect();
				select = null;
				LinkedNodeList folders = new LinkedNodeList();
				// The first folder name has already been read, so do-while adds it before reading
				// on to the null terminator.
				do {
					folders.add(nextFolder);
					nextFolder = (String)in.readObject();
				} while (nextFolder != null);
				Object sentProgress = Util.beginProgress();
				ListIterator itt = allReports.listIterator();
				while(itt.hasNext())
				{
					if(servletJob != null && !servletJob.isEnabled())
					{
						String errStr = resourceBundle.getString("Job_was_interrupted_");
						throw new LoadInterruptedException(errStr);
					}
					CannedReportObject dbDefn = (CannedReportObject)itt.next();
					// A report is counted in totalReports before it runs, and is removed after it
					// runs or fails, so the id pass that follows cannot generate it again.
					if (dbDefn.isInFolders(folders))
					{
						try 
						{
							++totalReports;
							psnSandbox.cleanUp();
							generateReport(psnSandbox, dbDefn.internalId, dbDefn.favorite);
							sentProgress = Util.logProgress("Report "+dbDefn.toString()+": ", sentProgress);
							++count;
						} 
						catch (Throwable blewUp) 
						{
							sentProgress = Util.logProgress("Blew up Report "+dbDefn.toString()+": ", sentProgress);
							errorList.add(dbDefn);
							errorList.add(blewUp);
						}
						itt.remove();
					}
				}
				// Ids are matched against the reports still in the list. An id whose report was
				// already generated through a folder, or that has no row, is skipped without being
				// counted.
				long id = in.readLong();
				while (id > 0){
					itt = allReports.listIterator();
					while(itt.hasNext())
					{
						if(servletJob != null && !servletJob.isEnabled())
						{
							String errStr = resourceBundle.getString("Job_was_interrupted_");
							throw new LoadInterruptedException(errStr);
						}
						CannedReportObject reportDef = (CannedReportObject)itt.next();
						if (reportDef.internalId == id)
						{
							try {
								++totalReports;
								psnSandbox.cleanUp();
								generateReport(psnSandbox, reportDef.internalId, reportDef.favorite);
								++count;
							} catch (Throwable blewUp) {
								errorList.add(reportDef);
								errorList.add(blewUp);
							}
							itt.remove();
						}
					}
					id = in.readLong();
				}
			}
			else
			{
				// Id-only mode: generateById loads each definition itself, and the loop ends at
				// the first id of zero or less, such as the -1 that writeParams writes.
				long id = in.readLong();
				while (id > 0)
				{
					if(servletJob != null && !servletJob.isEnabled())
					{
						String errStr = resourceBundle.getString("Job_was_interrupted_");
						throw new LoadInterruptedException(errStr);
					}
					
					try 
					{
						++totalReports;
						psnSandbox.cleanUp();
						generateById(psnSandbox, id);
						++count;
					} 
					catch (Throwable ex) 
					{
						// Labels the failure as "name (/path)", or just the name, using the name
						// and path columns; the bare id is used when the row cannot be loaded.
						Object reportInfo = loadById(psnSandbox, id, JustName.class.getName());
						if(reportInfo == null)
							reportInfo = new Long(id);
						else
						{
							String pathName = ((CannedReportObject)reportInfo).getName();
							String path = ((CannedReportObject)reportInfo).path;
							
							if ((path != null) && (path.trim().length() > 0))
							{
								if (path.length() > 0)
									reportInfo =  MessageFormat.format("{0} (/{1})", new String[] {pathName, path} );
							}
							else if ((pathName != null) && (pathName.trim().length() > 0))
								reportInfo = pathName;
						}
						errorList.add(reportInfo);
						errorList.add(ex);
					}
					id = in.readLong();
				}
			}
		}
		catch (Throwable ex)
		{
			// A failure outside a single report, such as reading the header, is still reported as
			// an error pair, with a fixed label in place of a report.
			errorList.add("***Report Generate Problem");
			errorList.add(ex);
		}
		finally
		{
			// Order must match appendGenerateStatus: the marker first, then the error list only
			// when it is non-empty, then the count. Write failures are only logged.
			try 
			{
				out.writeObject("basicSuccess");
				if (errorList != null) {
					if (errorList.size() > 0) {
						out.writeObject(errorList);
					}
				}
				out.writeObject(new Integer(count));
				out.flush();
			}
			catch (Throwable ex2)
			{
				Verify.warn(ex2, "Problems writing Report Generate Status");
			}
			// Cleanup runs even when writing the reply failed; an unfinished select is ended
			// before the connection is closed.
			try {
				if (select != null) {
					select.endSelect();
				}
				if (psnSandbox != null) {
					if (psnSandbox.getDbConnection() != null) {
						psnSandbox.getDbConnection().close();
					}
					psnSandbox.release(false);
				}
			}
			catch (Throwable ex2) {
				Verify.warn(ex2, "Problems during Report Generate db Cleanup");
			}
		}
	}
	
	/**
	 * Throws from generateReport when the definition cannot be loaded, since findFavorite then
	 * returns null.
	 */
	public static void generateById(Sandbox psnSandbox, long reportDefId) 
		throws com.selsaza.psnext.util.ExtException
	{
		MasterReport.ExtReportFavorite reportDef = findFavorite(psnSandbox, reportDefId);
		generateReport(psnSandbox, reportDefId, reportDef); 
	}
	
	/**
	 * Applies the definition to a fresh FieldIteratorProvider and collects the report output into
	 * a list. If the sandbox already holds loaded data, it is released first. When collection
	 * fails with an OutOfMemoryError cause on a sandbox that had not been released first, it
	 * releases, rebuilds and collects once more. The list is then saved through Data, and a
	 * missing definition, missing report or failed save throws ExtException.
	 */
	public static void generateReport(Sandbox psnSandbox, long reportDefId, MasterReport.ExtReportFavorite reportDef) 
		throws com.selsaza.psnext.util.ExtException
	{
		if (reportDef != null)
		{
			psnSandbox.fieldIteratorProvider = new FieldIteratorProvider(psnSandbox);
			reportDef.applyAll(psnSandbox.fieldIteratorProvider);
			if (((MasterReport.ReportFavorite)reportDef).report != null)
			{
				boolean secondTime = false;
				ArrayList reportList = new ArrayList();
				if (psnSandbox.isLoaded())
				{
					psnSandbox.release(false);
					secondTime = true;
				}
				try 
				{
					((MasterReport.ReportFavorite)reportDef).report.collectReports(psnSandbox.fieldIteratorProvider, reportList);
				}
				catch (RuntimeException re) 
				{
					if (re.getCause() instanceof OutOfMemoryError && !secondTime) 
					{
						// Out of memory on the first attempt: release the sandbox and try once more.
						psnSandbox.release(false);
						psnSandbox.fieldIteratorProvider = new FieldIteratorProvider(psnSandbox);
						reportDef.applyAll(psnSandbox.fieldIteratorProvider);
						reportList = new ArrayList();
						((MasterReport.ReportFavorite)reportDef).report.collectReports(psnSandbox.fieldIteratorProvider, reportList);
					}
					else
					{
						throw re;
					}
				}
				psnSandbox.cleanUp();
				boolean wasSaved = saveReportData(psnSandbox, reportDefId, reportList);
				if (!wasSaved)
				{
					throw new ExtException("Write to database failed for id:" + Long.toString(reportDefId));
				}
				// Cleared only on success; after an exception the provider stays set on the
				// sandbox.
				psnSandbox.fieldIteratorProvider = null;
			}
			else
			{
				throw new ExtException("Could not find report for definition:" + Long.toString(reportDefId));
			}
		}
		else
		{
			throw new ExtException("Empty report definition for id:" + Long.toString(reportDefId));
		}
	}
	
	/**
	 * Without an open connection, the save goes through POSaver, and since the id is non-zero it
	 * is treated as an update. With a connection, the update counts as successful only when
	 * exactly one row changes; a database error is reported and returns false.
	 */
	private static boolean saveReportData(Sandbox psnSandbox, long reportId, List reportList)
	{
		boolean result = false;

		CannedReportObject reportData = new Data(reportId, reportList);
		if (psnSandbox.getDbConnection() == null) {
			result = reportData.save();
		}
		else {
			try {
				int rc = reportData.update(psnSandbox.getDbConnection(), psnSandbox.getSessionData(), null, false);
				result = rc == 1;
			}
			catch (DBInterfaceException dbie) {
				ErrorProcessing.reportWithContext(dbie, "Problem updating static report");
			}
		}
		return result;
	}

	/**
	 * Carries only the id, the generated items and the date, the columns its processColumns maps.
	 */
	public static class Data extends CannedReportObject {

		public Data() {
			super();
		}
		
		public Data(long id, List list) {
			super();
			this.internalId = id;
			this.items = list;
			this.date = new Date();
		}
		
		public void processColumns(ProcessColControl control)
		throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			items = (List)processColumn(control, CannedReportTable.reportDataColumn, items, false);
			date = this.processColumnWithDST(control, CannedReportTable.startColumn, date, false);
		}

		/**
		 * Reads one row's items by id; the result is null when no row exists or the load fails.
		 */
		public List findItemsById(Sandbox psnSandbox, long objectId)
		{
			CannedReportObject object = null;
			try {
				DBMetaData metaData = psnSandbox.getDBMetaData();
				String whereClause = "WHERE " + CannedReportTable.internalIdColumn.getFullName(metaData) +
				" = " + Long.toString(objectId); 
				ArrayList objectList = new ArrayList();
				PersistentObject.selectFromDB(psnSandbox, objectList, whereClause, getClass().getName());
				if (!objectList.isEmpty()) {
					object = (CannedReportObject)objectList.get(0);
				}
			}
			catch (Throwable tt) {
				ErrorProcessing.report(tt);
			}
			return (object!=null)? object.items : null;
		}
	}
	
	/**
	 * Reads the id, name and definition, enough for findFavoriteById to return a definition
	 * without loading the generated items.
	 */
	public static class ReadDef extends CannedReportObject {

		public void processColumns(ProcessColControl control)
		throws DBInterfaceException
		{
			internalId = processColumn(control, CannedReportTable.internalIdColumn, internalId, true);
			setRawName(processColumn(control, CannedReportTable.nameColumn, getLocalizedPath(), false));
			favorite = (MasterReport.ExtReportFavorite)processColumn(control, CannedReportTable.definitionColumn, favorite, false);
			if(favorite != null && favorite.getLocalizableString().getUid() == null)
				favorite.setLocalizableTitle(this.localizedName);
		}
		
		public MasterReport.ExtReportFavorite findFavoriteById(Sandbox psnSandbox, long objectId)
		{
			CannedReportObject object = null;
			try {
				DBMetaData metaData = psnSandbox.getDBMetaData();
				String whereClause = "WHERE " + CannedReportTable.internalIdColumn.getFullName(metaData) +
				" = " + Long.toString(objectId); 
				ArrayList objectList = new ArrayList();
				PersistentObject.selectFromDB(psnSandbox, objectList, whereClause, getClass().getName());
				if (!objectList.isEmpty()) {
					object = (CannedReportObject)objectList.get(0);
				}
			}
			catch (Throwable tt) {
				ErrorProcessing.report(tt);
			}
			return (object!=null)? object.favorite : null;
		}
	}

	/*===========================================================================================
	 * The following internal class defines the format of parameters for running canned reports
	 *===========================================================================================
	 */
	public static class ServletRequestParameterProcessor implements ServletJobDefinition.RequestParameterProcessor {
		
		public String getTypeName() {
			return(ServletJobDefinition.CANNEDREPORT_JOB_NAME);
		}
		public int getTypeId() {
			return(0);
		}
		public String getRequestName() {
			return("generateCannedReport");
		}
		
		/**
		 * Canned reports have no triggers, so this does nothing and both trigger queries return
		 * false.
		 */
		public void trigger(Sandbox psnSandbox, int triggerType, Object definition, Object triggerParams, DBReqHeader header, SessionData sessionData)
		{
			return;
		}
		
		public boolean hasTriggers(Object definition) { return(false); }
		public boolean hasTrigger(int triggerType, Object definition) { return(false); }
		
		/**
		 * Starts from two empty lists when there are no current parameters, and edits those lists
		 * in place through the dialog. It returns null when dlg.getFieldData() is false.
		 */
		public Object editParams(Sandbox psnSandbox, Object currentParams, boolean showAll) 
		{
			List[] paramsWrapper = (List[])currentParams;
			if (paramsWrapper == null) {
				paramsWrapper = new LinkedNodeList[] { new LinkedNodeList(), new LinkedNodeList() };
				currentParams = (Object)paramsWrapper;
			}
			GenerateCannedDlg dlg = new GenerateCannedDlg(psnSandbox, paramsWrapper[0], paramsWrapper[1], showAll);
			dlg.show();
			return (dlg.getFieldData())? currentParams : null;
		}
		
		public boolean validate(Sandbox psnSandbox, Object params) {
			return (params instanceof List[]);
		}
		
		/**
		 * Appends the update's folders and reports into the existing lists in place; with no
		 * current params, the update itself is returned.
		 */
		public Object updateParams(Object params, Object update) {
			if (params != null) {
				if (update != null) {
					List[] paramsWrapper = (List[])params;
					List[] updateWrapper = (List[])update;
					paramsWrapper[0].addAll(updateWrapper[0]);
					paramsWrapper[1].addAll(updateWrapper[1]);
				}
				return params;
			}
			return update;
		}
		
		/**
		 * New lists holding the same elements, so later adds to the copy leave the original
		 * unchanged.
		 */
		public Object copyParams(Object params) {		
			LinkedNodeList[] cp = null;
			if (params != null) {
				cp = new LinkedNodeList[] { new LinkedNodeList(), new LinkedNodeList() };
				List[] wrapper = (List[])params;
				cp[0].addAll(wrapper[0]);
				cp[1].addAll(wrapper[1]);
			}
			return cp;
		}
		
		/**
		 * Gives "Folders: a, b" followed by "Reports: x", skipping any empty section, and an empty
		 * string for null params.
		 */
		public String displayParams(Object params) 
		{
			StringBuffer sb = new StringBuffer();
			List[] paramsWrapper = (List[])params;
			if (paramsWrapper != null) {
				if (paramsWrapper[0].size() != 0) {
					Iterator itt = paramsWrapper[0].iterator();
					sb.append(resourceBundle.getString("Folders_") + itt.next());
					while (itt.hasNext()) {
						sb.append(", ");
						sb.append(itt.next());
					}
				}
				if (paramsWrapper[1].size() != 0) {
					Iterator itt = paramsWrapper[1].iterator();
					sb.append(resourceBundle.getString("Reports_")+ itt.next());
					while (itt.hasNext()) {
						sb.append(", ");
						sb.append(itt.next());
					}
				}
			}
			return sb.toString();
		}
		
		/**
		 * Writes exactly what handleGenerateRequest reads after the header: folder objects and a
		 * null, then report ids and -1. Elements at index 1 that are neither Long nor report are
		 * skipped. Null params give an immediate null and -1, which selects id-only mode with no
		 * ids.
		 */
		public void writeParams(ObjectOutputStream out, Object params) throws IOException
		{
			List[] paramsWrapper = (List[])params;
			if (paramsWrapper != null) {
				Iterator itt = paramsWrapper[0].iterator();
				while (itt.hasNext()) {
					out.writeObject(itt.next());
				}
				out.writeObject(null);
				itt = paramsWrapper[1].iterator();
				while (itt.hasNext()) {
					Object next = itt.next();
					if (next instanceof Long)
					{
						out.writeLong(((Long)next).longValue());
					}
					else if (next instanceof CannedReportObject)
					{
						out.writeLong(((CannedReportObject)next).getInternalId());
					}
				}
				out.writeLong(-1L);
			}
			else
			{
				out.writeObject(null);
				out.writeLong(-1L);
			}
		}
		
		/**
		 * Passes -1 as the total, so no failed-report count is shown. Status becomes 1 only when
		 * no errors came back and a count arrived; a missing marker or a read error gives status 2
		 * with a message.
		 */
		public void interpretResults(ObjectInputStream in, Object params, ServletJobResults results) 
		{
			Object responseCode = null;
			
			try 
			{
				responseCode = in.readObject();
				if ((responseCode != null) && responseCode.equals("basicSuccess"))
				{
					StringBuffer plainTextResults = new StringBuffer();
					boolean status = appendGenerateStatus(in, plainTextResults, -1);
					if (status)
					{
						results.status = 1;
					}
					else
					{
						results.status = 2;
					}
					results.plainTextResults = plainTextResults.toString();
				}
				else
				{
					results.plainTextResults = MessageFormat.format(resourceBundle.getString("Failed_Processing_status_n_0_"), responseCode);
					results.status = 2;
				}
				in.close();
			}
			catch(Throwable ex)
			{
				results.plainTextResults = MessageFormat.format(resourceBundle.getString("Errors_processing_response_"), responseCode);
				results.status = 2;
			}
		}
		
	}
}
