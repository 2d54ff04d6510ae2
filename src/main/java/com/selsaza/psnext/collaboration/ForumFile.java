/*
 * Models one document in a collaboration area and moves its state between database columns
 * (processColumns), a versioned stream (writeExternal/readExternal) and the client.
 * loadReferences, reached through refreshFields, setSandbox and refreshOwner, resolves the
 * project, task, organization and users in a Sandbox and caches node and type ACLs on the file.
 * The permission methods read those cached ACLs, together with an ACL taken from the current
 * workflow node, the workflow item or the document type, which is cloned and bound to this file
 * before use. A workflow move locks a fresh copy through CollaborationUtilities, pulls it in with
 * copyFrom and checks that the node has not moved. It then advances the WorkFlowState held in
 * binaryDetails and unlocks the file.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.api.APIDelayedSaveProvider;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ExposedFieldsUpdater;
import com.selsaza.psnext.framework.FieldPermissionsLookup;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.PersonTable;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.PersonName;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import unnamed.WorkflowActionEvent;

/**
 * A file that has been added to a document management area.
 *
 */
public class ForumFile extends PersistentObject
	implements Externalizable, MemoryManagedFieldDataProvider, ResponsiblePeopleProvider,
	ExposedFieldsUpdater, Locker, WorkFlowInfoProvider, SettableType.SettableTypeOwner, WorkFlowState.WorkFlowStateProvider, FieldPermissionProvider, APIDelayedSaveProvider
{
	public static final long serialVersionUID = -1777777777777777773L;

	private long fileId;
	private long folderId;
	private long revision;
	private long sequence;
	/**
	 * Zero means no project; getLinkedId, getPermissionLevel and loadReferences test for a
	 * non-zero value before using it, and the same holds for organizationId.
	 */
	private long projectId = 0;
	private long attachmentId = 0;
	private long organizationId = 0;
	/**
	 * Set to the current user by the creating constructor; loadReferences and validateFields
	 * resolve it into lastUser, and a zero id skips the lookup.
	 */
	private long lastUserId;
	/**
	 * The title may be empty: getTitleOrFileName then falls back to the file name, and
	 * processColumns saves that fallback into the title column.
	 */
	private String name;
	private String description;
	private String summary;
	/**
	 * Holds only the last path component (see setFilePath); it is read from the version table's
	 * filename column, and streams older than format 5 copy the title into it.
	 */
	private String fileName;
	/**
	 * A non-zero value blocks editing: checkEditPermission returns false and isActionAllowed
	 * aborts; it is stored in the checkout column.
	 */
	private long ownerUserId;
    private long taskId;
    private long fileSize;
    private int fileType;

    private Date createdDate;
    private Date modifiedDate;
    private PersonName author;
    /**
     * Stored in the internal-lock column and streamed from format 1 on; Locker code reads and
     * writes it through getInternalLock and setInternalLock.
     */
    private long lockToken;
    private Date lastPostDate;
    /**
     * Transient and absent from processColumns, so it is lost on streaming and reload and is set
     * only through setFilePath.
     */
    private transient String filePath;
    /**
     * Filled by loadVersions in ascending version order, so the last entry is the newest.
     */
    public LinkedNodeList versions;
    /**
     * Set by loadVersions after a successful read; while it is true, loadVersions returns without
     * querying again.
     */
    public boolean loaded;
    /**
     * Holds the workflow state and the user-data block; every load path (readExternal,
     * processColumns) sets this file as its owner.
     */
    public ForumFileBinaryDetails binaryDetails;
    /**
     * Zero means no document type: getDocumentType then returns null, and with it every workflow
     * and type-based ACL lookup does too.
     */
    private long documentTypeId;
    /**
     * Stored in the post-count column and streamed from format 4 on; older streams read it as 0.
     */
    private int flags;
    // Deleted column of the file row: 0 while the file is live.
    private int deleted;

    /**
     * Used for deserialization and by the other constructors; the revision starts at 2 and
     * lastPostDate at one millisecond past the epoch, the same default loadReferences restores
     * when the date is null.
     */
    public ForumFile()
	{
    	loaded = false;
    	binaryDetails = new ForumFileBinaryDetails();
		author = new PersonName();
		revision = 2;
		documentTypeId = 0;
		flags = 0;
		lockToken = 0;
		versions = new LinkedNodeList();
        lastPostDate = new Date(1);

	}

    /**
     * Only a file that is not built for a version calls copyUserData on its new binary details.
     */
    public ForumFile(boolean forVersion)
    {
    	this();
		if (!forVersion)
		{
			binaryDetails.copyUserData();
		}
    }

	/**
	 * Builds a new, unsaved file for the current user under a project or organization, with an
	 * optional task and a document type.
	 */
	public ForumFile(long projInternalId, long taskInternalId, long organizationInternalId, long defaultProjInternalId, ACL nodeACL, ACL typeACL, long dTypeId)
	{
		this();
		setProjectId(projInternalId);
		setOrganizationId(organizationInternalId);
		// A task id of zero or less falls back to defaultProjInternalId, so a file created without
		// a task still gets a task id.
		if (taskInternalId > 0)
		{
			setTaskId(taskInternalId);
		}
		else
		{
			setTaskId(defaultProjInternalId);
		}
		setDocumentTypeId(dTypeId);
		setSummary("");

        // The same state value that lock() tests for, so lock() skips CollaborationUtilities while
        // this file is unsaved.
        setDBstate(2);
        Date now = new Date();
        setModifiedDate(now);
        setOwnerUserId(0);
        lastPostDate = new Date(1);
        
		setCreatedDate(now);
		setLastUserId(Client.getCurrentUser().getPersonID());
		setAuthorName(Client.getCurrentUser().getPersonName());
		// refreshFields runs loadReferences, which may set the node and type ACLs from the task or
		// organization; the two setters after it run later, so the ACLs passed in replace those
		// values.
		refreshFields(Util.getSandbox());
		setNodeAccessACL(nodeACL);
		setTypeAccessACL(typeACL);
		// Validation runs last so that it sees the resolved references, the document type and the
		// ACLs.
		FieldSandboxUtilities.validateFields(Util.getSandbox(), this);

	}

	/**
	 * Workflow moves of the stored copy found since this file was loaded: copyFrom counts one when
	 * the copied-in state stands at another workflow node than the one this file had (the check
	 * ForumFilePanel makes around its lock-and-refresh).
	 */
	private transient int staleChanges;

	/**
	 * Starts at zero on every new or deserialized instance, because the field is transient; only
	 * copyFrom changes it, and only by adding one.
	 */
	public int getStaleChanges()
	{
		return staleChanges;
	}

	/**
	 * Returns -1 when there are no details or no workflow state, which copyFrom takes to mean
	 * there is nothing to compare.
	 */
	private static long latestNodeId(ForumFileBinaryDetails details)
	{
		WorkFlowState state = (details == null) ? null : details.getWorkflowState();
		return (state == null) ? -1 : state.getLatestNodeId();
	}

	/**
	 * Overwrites this file's stored fields with those of a freshly loaded copy. attachmentId,
	 * lastPostDate, filePath, versions and the resolved references are left as they were.
	 */
	public void copyFrom(ForumFile other)
	{
		// The node id is read before binaryDetails is replaced below. Example: the loaded node is
		// 12 and other's node is 15, so staleChanges goes up by one; a loaded node of -1 never
		// counts.
		long loadedNodeId = latestNodeId(binaryDetails);
		if (loadedNodeId != -1 && loadedNodeId != latestNodeId(other.binaryDetails))
			staleChanges++;
		fileId = other.fileId;
		folderId = other.folderId;
		revision = other.revision;
		sequence = other.sequence;
		projectId = other.projectId;
		organizationId = other.organizationId;
		lastUserId = other.lastUserId;
		name = other.name;
		description = other.description;
		summary = other.summary;
		ownerUserId = other.ownerUserId;
		taskId = other.taskId;
	   	createdDate = other.createdDate;
		modifiedDate = other.modifiedDate;
		// The PersonName is shared with other, not duplicated, so a later setAuthorName changes
		// both files' author.
		author = other.author;
	    fileSize = other.fileSize;
	    fileType = other.fileType;
	    setSessionID(other.getSessionID());
	    lockToken = other.lockToken;

		// The details object, and with it the workflow state, is shared with other; its owner is
		// not reset here.
		binaryDetails = other.binaryDetails;
		documentTypeId = other.documentTypeId;
		flags = other.flags;
		fileName = other.fileName;
	}

	/**
	 * readExternal branches on this number, so any change to the write order needs a new value and
	 * a matching branch in readExternal.
	 */
	private static final int VERSION = 5;

	/**
	 * Writes the format number first, then the superclass state, then the fields in the exact
	 * order readExternal reads them; attachmentId, lastPostDate, filePath, versions and deleted
	 * are not written.
	 */
	@Override public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(VERSION);
		super.writeExternal(out);
		out.writeLong(fileId);
		out.writeLong(folderId);
		out.writeLong(revision);
		out.writeLong(sequence);
		out.writeLong(projectId);
		out.writeLong(organizationId);
		out.writeLong(lastUserId);
		out.writeObject(name);
		out.writeObject(description);
		out.writeObject(summary);
		out.writeLong(ownerUserId);
		out.writeLong(taskId);
		out.writeObject(createdDate);
		out.writeObject(modifiedDate);
		out.writeObject(author);
	    out.writeLong(fileSize);
	    out.writeInt(fileType);
	    out.writeLong(lockToken);

		out.writeObject(binaryDetails);
		out.writeLong(documentTypeId);
		out.writeInt(flags);
		out.writeObject(fileName);
	}

	/**
	 * Prints the date as a formatted timestamp to standard output, then returns the stored Date
	 * object itself, not a copy.
	 */
	public Date getLastPostDate()
	{
		PlainDate pd = new PlainDate();
        pd.setMillis(lastPostDate.getTime());
        System.out.println("Last post date: " + pd.formatTimestamp(true));
		return lastPostDate;
	}

	public void setLastPostDate(Date val)
	{
		lastPostDate = val;
	}

	/**
	 * Externalizable runs the public no-arg constructor first, so any field not read here keeps
	 * that constructor's value (lastPostDate stays Date(1)).
	 */
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
	    // The format number is read before the superclass state because writeExternal wrote it
	    // first.
	    int stored_ver = in.readInt();
	    super.readExternal(in);
	    fileId = in.readLong();
		folderId = in.readLong();
		revision = in.readLong();
		sequence = in.readLong();
		projectId = in.readLong();
		// Streams before format 3 carry one extra long after the project id, and it is skipped so
		// the later fields line up.
		if (stored_ver < 3)
		{
			in.readLong(); // read and discard
		}

		organizationId = in.readLong();
		lastUserId = in.readLong();
		name = (String)in.readObject();
		description = (String)in.readObject();
		summary = (String)in.readObject();
		ownerUserId = in.readLong();
		taskId = in.readLong();
		createdDate = (Date)in.readObject();
		modifiedDate = (Date)in.readObject();
		author = (PersonName)in.readObject();
	    fileSize = in.readLong();
	    fileType = in.readInt();

	    // Format 0 has no lock token, so it keeps the constructor's 0.
	    if (stored_ver >= 1)
	    {
	    	lockToken = in.readLong();
	    }

	    // Before format 2 there are no details or type id: a fresh details object is used, and
	    // documentTypeId stays 0, which means no type.
	    if (stored_ver >= 2)
	    {
	    	binaryDetails = (ForumFileBinaryDetails)in.readObject();
	    	documentTypeId = in.readLong();
	    }
	    else
	    {
	    	binaryDetails = new ForumFileBinaryDetails();
	    }

	    // The streamed details may be null, so the owner is set only when an object was read.
	    if (binaryDetails != null)
	    {
	    	binaryDetails.setOwner(this);
	    }

	    if (stored_ver >= 4)
	    {
	    	flags = in.readInt();
	    }
	    else
	    {
	    	flags = 0;
	    }

	    // Streams before format 5 have no separate file name, so the title stands in for it.
	    if (stored_ver >= 5)
	    {
	    	fileName = (String)in.readObject();
	    }
	    else
	    {
	    	fileName = name;
	    }
	}

	/**
	 * Folds the 64-bit file id into 32 bits. Example: id 0x100000002 gives 1 ^ 2 = 3. This matches
	 * equals, which compares only file ids.
	 */
	public int hashCode()
	{
	    long ret = getFileId();
		return (int)(ret ^ (ret >>> 32));
	}

    /**
     * Two ForumFile objects are equal when their file ids match, so two unsaved files that both
     * have id 0 compare equal; any other type goes to the superclass.
     */
    public boolean equals(Object obj)
    {
		if (obj instanceof ForumFile)
		{
			return (((ForumFile)obj).getFileId() == this.getFileId());
		}

		return super.equals(obj);
    }

    @Override
    public long getInternalLock()
    {
    	return lockToken;
    }

    @Override
    public void setInternalLock(long val)
    {
    	lockToken = val;
    }

    public int getFlags()
    {
    	return flags;
    }

    public void setFlags(int val)
    {
    	flags = val;
    }

    /**
     * Looks the type up by a linear scan of the sandbox's document types and returns null when
     * none matches.
     */
    public DocumentType getDocumentType(Sandbox sandbox)
    {
    	if (documentTypeId == 0)
    	{
    		return null;
    	}

    	// A null sandbox with a set type id is reported through Verify.check, and the method then
    	// returns null instead of throwing.
    	if (sandbox == null)
    	{
    		Verify.check(false, "Trying to get a document type with a null sandbox. mTypeID = " +  Long.toString(documentTypeId));
    		return null;
    	}

    	Iterator iter = sandbox.documentTypeIterator();
    	while (iter.hasNext())
    	{
    		DocumentType cur = (DocumentType)iter.next();
    		if (cur.getTypeId() == documentTypeId)
    		{
    			return cur;
    		}
    	}

		return null;
    }


    /**
     * Turns an ACL into a level from 0 to 4. The project bundles test keys D1 to D4 and every
     * other manager tests CL1 to CL4, and each level needs all the keys below it. From level 2 up,
     * the license right is also needed. Example: a user holding D1, D2 and D3 but not D4 gets 3;
     * the same user without the license gets 1.
     */
    public static int getAccessLevel(AccessControlManager manager, ACL result)
    {
    	boolean hasLicense = Client.getRights().hasLicenseRight(0);

		if ((manager.getBundleName().equalsIgnoreCase("AccessProjectBundle"))
			|| manager.getBundleName().equalsIgnoreCase("AccessProjectWPBundle"))
		{
		    if (result.hasAccess(manager, "D1"))
		    {
		    	if (result.hasAccess(manager, "D2") && hasLicense)
		    	{
		    		if (result.hasAccess(manager, "D3") && hasLicense)
		    		{
		    			if (result.hasAccess(manager, "D4") && hasLicense)
		    			{
		    				// All 4 allowed
		    				return 4;
		    			}
		    			return 3;
		    		}
		    		return 2;
		    	}
		    	return 1;
		    }
		}
		else
		{
		    if (result.hasAccess(manager, "CL1"))
		    {
		    	if (result.hasAccess(manager, "CL2") && hasLicense)
		    	{
		    		if (result.hasAccess(manager, "CL3") && hasLicense)
		    		{
		    			if (result.hasAccess(manager, "CL4") && hasLicense)
		    			{
		    				// All 4 allowed
		    				return 4;
		    			}
		    			return 3;
		    		}
		    		return 2;
		    	}
		    	return 1;
		    }
		}

		return 0;
    }

    /**
     * Refreshes references before binding so that the ACL's field-based items resolve against the
     * file's current project, task and organization; the result is the collaboration manager's
     * Perform check, boxed.
     */
    private Boolean checkPerform(FieldACL permACL)
    {
		AccessControlManager manager = AccessControlManager.getCollaborationManager();
		refreshFields(Util.getSandbox());
		permACL.bind(this, Util.getSandbox());
		return new Boolean(manager.isPermitted(permACL, "Perform"));
    }

    /**
     * Picks the first ACL found in this order: the current workflow node's ACL, the workflow
     * item's form ACL, then the document type's permissions. Without a document type there is
     * none. The returned object is shared, so callers clone it before binding.
     */
    public FieldACL getBaseACL(Sandbox sandbox)
    {
    	DocumentType dType = getDocumentType(sandbox);
    	if (dType == null)
    	{
    		return null;
    	}

    	WorkFlowNode node = getCurrentWorkflowNode(sandbox);
    	if ((node != null) && (node.getAcl() != null))
    	{
    		return node.getAcl();
    	}

    	WorkFlowItem workflow = getItem(sandbox);
    	if ((workflow != null) && (workflow.getFormAcl() != null))
    	{
    		return workflow.getFormAcl();
    	}

    	if (dType.getPermissions() != null)
    	{
    		return dType.getPermissions();
    	}

    	return null;
    }

    /**
     * Clones and binds only an ACL that has field items; any other ACL comes back as the same
     * shared, unbound instance.
     */
    private FieldACL prepareACL(Sandbox s, FieldACL base)
    {
    	if ((base != null) && base.hasFieldItems())
    	{
    		base = (FieldACL)base.clone();
    		base.bind(this, s);
    	}

    	return base;
    }

    /**
     * Same order as getBaseACL, but it uses the node's second ACL, the item's form-display ACL and
     * the type's responsible ACL, each passed through prepareACL.
     */
    public FieldACL getWriteACL(Sandbox sandbox)
    {
    	DocumentType dType = getDocumentType(sandbox);
    	if (dType == null)
    	{
    		return null;
    	}

    	WorkFlowNode node = getCurrentWorkflowNode(sandbox);
    	if ((node != null) && (node.getSecondAcl() != null))
    	{
    		return prepareACL(sandbox, node.getSecondAcl());
    	}

    	WorkFlowItem item = getItem(sandbox);
    	if ((item != null) && (item.getFormDisplayAcl() != null))
    	{
    		return prepareACL(sandbox, item.getFormDisplayAcl());
    	}

    	if (dType.getResponsible() != null)
    	{
    		return prepareACL(sandbox, dType.getResponsible());
    	}

    	return null;
    }

    /**
     * Returns null when getItem finds no workflow, for example when the file has no type or no
     * workflow state yet.
     */
    public LinkedNodeList getWorkflowList(Sandbox sandbox)
    {
		WorkFlowItem result = getItem(sandbox);
		if (result != null)
		{
			return result.getNodes();
		}

		return null;
    }

    /**
     * A project file gives level 4 to users with rightBit45Set and license 0, and an organization
     * file does the same for rightBit67Set. Otherwise the result is the higher of the node-ACL
     * level and the type-ACL level, and it is 0 when both cached ACLs are null.
     */
    public int getPermissionLevel()
    {
		if ((projectId > 0) && Client.getCurrentUser().getPerson().getRights().hasRight(Rights.rightBit45Set)
			  && Client.getRights().hasLicenseRight(0))
		{
			return 4;
		}

		if ((organizationId > 0) && Client.getCurrentUser().getPerson().getRights().hasRight(Rights.rightBit67Set) && Client.getRights().hasLicenseRight(0))
		{
			return 4;
		}

		int best = 0;
		if (nodeAccessACL != null)
		{
			int val = getAccessLevel(AccessControlManager.getNodeManager(), getNodeAccessACL());
			if (val > best)
			{
				best = val;
			}
		}

		if (typeAccessACL != null)
		{
			int val;
			// The type ACL is judged by the project manager for project files and by the
			// organization manager for all others, which changes the key set getAccessLevel tests.
			if (getProjectId() > 0)
			{
				val = getAccessLevel(AccessControlManager.getProjectManager(), getTypeAccessACL());
			}
			else
			{
				val = getAccessLevel(AccessControlManager.getOrganizationManager(), getTypeAccessACL());
			}

			if (val > best)
			{
				best = val;
			}
		}

		return best;

    }

    /**
     * Level 4 is kept as it is. Otherwise the write ACL, when there is one, replaces the level
     * rather than capping it. Example: getPermissionLevel gives 3 but the write ACL yields 1, so
     * the result is 1.
     */
    public int getEffectivePermissionLevel()
    {
    	int permissionLevel = getPermissionLevel();
    	if (permissionLevel == 4)
    	{
    		return 4;
    	}

    	FieldACL baseACL = getWriteACL(Util.getSandbox());
    	if (baseACL == null)
    	{
    		return permissionLevel;
    	}

		// The write ACL may be shared and unbound, so it is cloned and bound to freshly refreshed
		// fields before the document manager judges it.
		FieldACL permACL = (FieldACL)baseACL.clone();
		refreshFields(Util.getSandbox());
		permACL.bind(this, Util.getSandbox());

    	return getAccessLevel(AccessControlManager.getDocumentManager(), permACL);
    }

    /**
     * The interface check always includes the license test.
     */
    @Override
    public Boolean isActive3()
    {
    	return checkEditPermission(true);
    }

	/**
	 * Three-valued result: false while the file is checked out, null when no base ACL applies,
	 * otherwise the Perform check combined with the license right when checkLicense is set.
	 */
	public Boolean checkEditPermission(boolean checkLicense)
	{
		if (getOwnerUserId() > 0)
		{
			return new Boolean(false);
		}

		FieldACL baseACL = getBaseACL(Util.getSandbox());
		if (baseACL != null)
		{
    		FieldACL permACL = (FieldACL)baseACL.clone();
    		refreshFields(Util.getSandbox());
    		permACL.bind(this, Util.getSandbox());
			boolean hasLicense = true;
			if (checkLicense)
			{
				hasLicense = Client.getRights().hasLicenseRight(0);
			}

			return new Boolean(hasLicense && checkPerform(permACL));
		}

		return null;
	}

	/** The id of the file's current version (its ForumFileVersion record). */
	public long getFolderId()
	{
		return folderId;
	}

	public long getFileId()
	{
		return fileId;
	}

	/**
	 * Returns the display form of the author's name parts that processColumns or setAuthorName
	 * filled in.
	 */
	public String getAuthorName()
	{
		return author.getDisplayName();
	}

	/**
	 * The id of the current version's stored binary (attachment segments and search fragments
	 * are kept under it).
	 */
	public long getSequence()
	{
		return sequence;
	}

	/**
	 * Returns the most specific owner id: task first, then project, then organization, and -1 when
	 * all three are zero.
	 */
	public long getLinkedId()
	{
		if (taskId != 0)
		{
			return taskId;
		}
		else if (projectId != 0)
		{
			return projectId;
		}
		else if (organizationId != 0)
		{
			return organizationId;
		}

		return -1;
	}

	/**
	 * Creates an empty details object on demand, so callers never get null; unlike the load paths,
	 * this does not set an owner.
	 */
	public ForumFileBinaryDetails getBinaryDetails()
	{
		if (binaryDetails == null)
		{
			binaryDetails = new ForumFileBinaryDetails();
		}

		return binaryDetails;
	}

	/**
	 * Returns a workflow only when there are details, a document type and an existing workflow
	 * state; the item is looked up by the type's workflow id among provider 22's workflow items.
	 */
	@Override
	public WorkFlowItem getItem(Sandbox s)
	{
		if (binaryDetails == null)
		{
			return null;
		}

    	DocumentType dType = getDocumentType(s);
    	if (dType == null)
    	{
    		return null;
    	}

		if (binaryDetails.getWorkflowState() == null)
		{
			return null;
		}

		return s.getWorkFlowItems(22).findByInternalId(dType.getWorkFlowItemId());
    }

    /**
     * Returns the stored state without validating it; it returns null when the file has no
     * document type, even if a state exists.
     */
    @Override
    public WorkFlowState getState(Sandbox s)
    {
    	if (binaryDetails == null)
    	{
    		return null;
    	}

    	DocumentType dType = getDocumentType(s);
    	if (dType == null)
    	{
    		return null;
    	}

    	return binaryDetails.getWorkflowState();
    }

    @Override
    public WorkFlowNode getNode(Sandbox s)
    {
    	return getCurrentWorkflowNode(s);
    }

    /**
     * Maps each node id in the state's history to that workflow's node, in history order, and
     * returns null instead of an empty list when there is no item, no state or no history.
     */
    @Override
    public List getAssignees(Sandbox s)
    {
    	WorkFlowItem item = getItem(s);
    	if (item == null)
    	{
    		return null;
    	}

    	WorkFlowState state = getState(s);
    	if (state == null)
    	{
    		return null;
    	}

    	List stateIDs = state.getHistoryNodeIds();
    	List result = null;

    	if ((stateIDs != null) && (stateIDs.size() > 0))
    	{
    		result = new ArrayList();
    		Iterator iter = stateIDs.iterator();
    		while (iter.hasNext())
    		{
    			Long cur = (Long)iter.next();
    			result.add(item.findNodeById(cur.longValue()));
    		}
    	}

    	return result;
    }

	/**
	 * Locks a fresh copy of the file and runs action index on it. Every return path pops the wait
	 * cursor pushed here, and every path after a successful lock unlocks the file again.
	 */
	@Override
	public boolean isActionAllowed(final Sandbox sandbox, int index)
	{
		CursorMgr.pushWaitCursor();

		CollaborationDataCache cache = sandbox.getCollaborationCache();
		// Taken before copyFrom replaces binaryDetails, because the node id comes from the
		// workflow state inside it.
		long oldNodeID = getCurrentNodeId();
		ForumFile file = CollaborationUtilities.lockFile(this);
		if (file == null)
		{
			CursorMgr.popCursor();
			MessageDialog.showNotice(Client.getMainFrame(), ForumFilePanel.resourceBundle.getString("This_file_could_not_be_found_")
					+ ForumFilePanel.resourceBundle.getString("since_you_started_PSNext_or")
					+ ForumFilePanel.resourceBundle.getString("the_file_properties_right"));
			return false;
		}

		// Nothing was locked on this path or the one above, so neither unlocks the file before
		// returning.
		if (!file.isLockedByCurrentUser())
		{
			CursorMgr.popCursor();
			MessageDialog.showNotice(Client.getMainFrame(), ForumFilePanel.resourceBundle.getString("This_file_is_currently_locked")
								+ file.getLockHoldingUserName()
								+ ForumFilePanel.resourceBundle.getString("_You_cannot_edit_the_file"));
			return false;
		}

		// Brings this object up to date with the locked copy before the checks below read its node
		// and checkout owner.
		copyFrom(file);

		versions.clear();
		CollaborationUtilities.loadFileVersions(this);

		// Someone moved the file to another node since it was loaded, so the action is refused and
		// the selection moves up.
		if (getCurrentNodeId() != oldNodeID)
		{
			WorkFlowNode newNode = getCurrentWorkflowNode(sandbox);
			MessageDialog.showNotice(Client.getMainFrame(), ForumFilePanel.resourceBundle.getString("Since_it_was_loaded_this")
				      + ((newNode == null) ? "" : newNode.getName())
				      + ForumFilePanel.resourceBundle.getString("_Your_action_has_been_aborted_"));
			if (cache != null)
			{
				cache.moveSelectedNodeUp(true);
			}
			CollaborationUtilities.unlockFile(this, true);
			CursorMgr.popCursor();
			return false;
		}

		// The fresh copy shows the file is checked out, so it cannot be advanced.
		if (getOwnerUserId() > 0)
		{
			MessageDialog.showNotice(Client.getMainFrame(), ForumFilePanel.resourceBundle, "Since_it_was_loaded_this1");
			if (cache != null)
			{
			    cache.moveSelectedNodeUp(true);
			}
			CollaborationUtilities.unlockFile(this, true);
			CursorMgr.popCursor();
			return false;
		}

		WorkFlowAction action = this.performWorkflowAction(sandbox, index);
		if (cache != null)
		{
			cache.moveSelectedNodeUp(false);
		}
		// The event is posted and listeners are notified only when a workflow action ran and the
		// unlock succeeded.
		boolean fileUnlocked = CollaborationUtilities.unlockFile(this, true);

		if (fileUnlocked && action != null)
		{
			try
			{
				sandbox.getEventQueue().post( new WorkflowActionEvent(37, sandbox, this, action, 131072L) );
			}
			catch (ExtException e)
			{
				MessageDialog.showMessage(ForumFilePanel.resourceBundle.getString("Exception_sending_work_flow") + e.getMessage(), JOptionPane.INFORMATION_MESSAGE);
			}

			sandbox.getChangeNotifier().fireChange(null, 194);
		}

		CursorMgr.popCursor();

		return (action != null);
	}

    /**
     * Index -1 tries each action of the current node in order and stops at the first one whose
     * advance succeeds; any other index only tries actions with that index. Returns null when
     * there is no type, workflow, state or node.
     */
    public WorkFlowAction performWorkflowAction(Sandbox sandbox, int index)
    {
    	WorkFlowState state;
    	DocumentType dType = getDocumentType(sandbox);
    	if ((dType == null) || (dType.getWorkFlowItemId() <= 0))
    	{
    		return null;
    	}

    	state = getBinaryDetails().getWorkflowState();
    	if (state == null)
    	{
    		return null;
    	}

    	// Makes sure the existing state fits the current workflow definition before its latest
    	// node id is read; the state itself is not null here, so it is validated in place.
    	updateWorkflowState(sandbox, false);

		WorkFlowItem workflow = sandbox.getWorkFlowItems(22).findByInternalId(dType.getWorkFlowItemId());
		if (workflow == null)
		{
			return null;
		}

		WorkFlowNode node = workflow.findNodeById(state.getLatestNodeId());
		if (node == null)
		{
			return null;
		}

		Iterator iter = node.getActions().iterator();
		while (iter.hasNext())
		{
			WorkFlowAction cur = (WorkFlowAction)iter.next();
			if ((cur.getIndex() != index) && (index != -1))
			{
				continue;
			}

			try
			{
				// A false result moves on to the next matching action. An exception is shown to
				// the user and the loop also moves on, so one failing action does not stop the
				// others from being tried.
				if (!state.advance(Client.getCurrentUser().getInternalID(), index, cur, workflow, this, this, 131072L))
				{
					continue;
				}

				sandbox.getChangeNotifier().fireChange(null, 194);
				return cur;
			}
            catch (Throwable e)
            {
            	MessageDialog.showMessage(ForumFilePanel.resourceBundle.getString("Exception_sending_work_flow") + e.getMessage(), JOptionPane.INFORMATION_MESSAGE);
            }
		}

		return null;
    }

  @Override
  public String getLabel()
  {
    return getTitleOrFileName();
  }

    /**
     * Creates a state at the workflow's start for the current user when none exists, and otherwise
     * validates the existing one; nothing changes when the type or the workflow item is missing.
     */
    public void updateWorkflowState(Sandbox s, boolean tmp)
    {
		if (binaryDetails == null)
		{
			return;
		}

		DocumentType dType = getDocumentType(s);
		if (dType == null)
		{
    		return;
		}

    	WorkFlowItem workflow = s.getWorkFlowItems(22).findByInternalId(dType.getWorkFlowItemId());
    	WorkFlowState state = binaryDetails.getWorkflowState();
    	if (workflow == null)
    	{
    		return; // leave the workflow state alone.
    	}

		if (state == null)
		{
    		// Create a new state for this workflow.
			binaryDetails.setWorkflowState(new WorkFlowState(workflow, Client.getCurrentUser().getInternalID()));
		}
		else
		{
	    	state.ensureValidState(s, workflow);
		}
   }

    /**
     * Reading the node also runs updateWorkflowState, so this getter may validate and change the
     * stored state.
     */
    public WorkFlowNode getCurrentWorkflowNode(Sandbox s)
    {
    	if (binaryDetails == null)
    	{
    		return null;
    	}

    	DocumentType dType = getDocumentType(s);
    	if (dType == null)
    	{
    		return null;
    	}

    	WorkFlowState state = binaryDetails.getWorkflowState();
    	if (state == null)
    	{
    		return null;
    	}

    	updateWorkflowState(s, false);

		WorkFlowItem workflow = s.getWorkFlowItems(22).findByInternalId(dType.getWorkFlowItemId());
		if (workflow != null)
		{
			return workflow.findNodeById(state.getLatestNodeId());
		}

    	return null;
    }

    /**
     * Returns the state name of the latest node state, or null at each missing step: details,
     * type, state or latest node state.
     */
    public String getWorkflowStateName(Sandbox s)
    {
    	if (binaryDetails == null)
    	{
    		return null;
    	}

    	DocumentType dType = getDocumentType(s);
    	if (dType == null)
    	{
    		return null;
    	}

    	WorkFlowState state = binaryDetails.getWorkflowState();
    	if (state == null)
    	{
    		return null;
    	}

    	updateWorkflowState(s, false);

		WorkFlowState.WorkFlowNodeState nodeState = state.getLatestState();
		if (nodeState == null)
		{
			return null;
		}

		return nodeState.getStateName();
    }

     /**
      * Uses the client's current sandbox and returns -1 when there is no current node;
      * isActionAllowed compares these ids before and after a refresh.
      */
     public long getCurrentNodeId()
    {
    	WorkFlowNode current = getCurrentWorkflowNode(Util.getSandbox());
    	if (current != null)
    	{
    		return current.getStateId();
    	}

    	return -1;
    }

    /**
     * Keeps the types registered for this file's provider id (22) that canAccessType allows, in
     * iteration order.
     */
    public LinkedNodeList getAccessibleDocumentTypes(Sandbox sandbox)
    {
    	LinkedNodeList result = new LinkedNodeList();

        Iterator iter = sandbox.typeIterator(this.getFieldDataProviderId());
        while (iter.hasNext())
        {
        	DocumentType type = (DocumentType)iter.next();
        	if (canAccessType(type))
        	{
        		result.add(type);
        	}
        }

        return result;
    }

	public boolean canAccessType(DocumentType type)
	{
		return canAccessType(type, false);
	}

	/**
	 * A disabled type is never allowed. An enabled one is allowed when the file's document ACL
	 * gives level 3 or more, when the type has no effective ACL (-1), when the user has the module
	 * rights for the file's project or organization, or, outside creation, when the file already
	 * has this type. Example: the ACL gives 2, there are no rights and the type is already set, so
	 * canAccessType is true but canCreate is false.
	 */
	private boolean canAccessType(DocumentType type, boolean forCreate)
	{
		boolean haveProjectRights = Client.getRights().hasRight(Rights.rightBit45Set)
				&& Client.getRights().hasLicenseRight(6);
		boolean haveOrgRights = Client.getRights().hasRight(Rights.rightBit67Set)
				&& Client.getRights().hasLicenseRight(10);


		if (type.isEnabled(Util.getSandbox()))
		{
			int permission = -1;
			FieldACL t = type.getEffectiveAcl();
			if (t != null)
			{
				// The type's ACL is cloned before bindField and bind so that the shared definition
				// is not tied to this file.
				t = (FieldACL)t.clone();
				t.bindField(22, 3);
				t.bind(this, Util.getSandbox());
				permission = getAccessLevel(AccessControlManager.getDocumentManager(), t);
			}

			boolean typeSet = (getDocumentTypeId() == type.getTypeId());
			boolean haveRights = ((haveProjectRights && (getProjectId() > 0))
					|| (haveOrgRights && (getOrganizationId() > 0)));

			return ((permission >= 3) || (permission == -1) || haveRights || (typeSet && !forCreate));
		}

		return false;
	}

	/**
	 * Whether the current user may create this new file under its document type: as
	 * canAccessType, but the file already having the type does not count.
	 */
	public boolean canCreate()
	{
		DocumentType type = getDocumentType(Util.getSandbox());
		return type != null && canAccessType(type, true);
	}

	public long getTaskId()
	{
		return taskId;
	}

	public long getLastUserId()
	{
		return lastUserId;
	}

	public long getOwnerUserId()
	{
		return ownerUserId;
	}

	public String getTitle()
	{
		return name;
	}

	/**
	 * Example: an empty title with file name "docs/plan.txt" gives "plan.txt". When the file name
	 * is also null or empty, that value is returned as it is.
	 */
	public String getTitleOrFileName()
	{
		String title = name;
		if (title == null || title.isEmpty())
		{
			title = this.getFileName();
			if (title != null && !title.isEmpty())
				title = (new File(title)).getName();
		}
		return title;
	}

	public String getSummary()
	{
		return summary;
	}

	public Date getCreatedDate()
	{
		return createdDate;
	}

	public Date getModifiedDate()
	{
		return modifiedDate;
	}

	public String getDescription()
	{
		return description;
	}

	public long getRevision()
	{
		return revision;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public int getFileType()
	{
		return fileType;
	}

	public String getFileName()
	{
		return fileName;
	}

    public String getFilePath()
    {
    	return filePath;
    }

	public void setFileSize(long val)
	{
		fileSize = val;
	}

	public void setFileType(int val)
	{
		fileType = val;
	}

	public void setFileId(long id)
	{
		fileId = id;
	}

	public void setFolderId(long id)
	{
		folderId = id;
	}

	public void setSequence(long id)
	{
		sequence = id;
	}

	public void setTaskId(long id)
	{
		taskId = id;
	}

	public void setLastUserId(long id)
	{
		lastUserId = id;
	}

	public void setOwnerUserId(long id)
	{
		ownerUserId = id;
	}

	public void setTitle(String name)
	{
		this.name = name;
	}

	/**
	 * val must not be null, because new File(null) throws NullPointerException; fileName keeps
	 * only the last path component.
	 */
	public void setFilePath(String val)
	{
		this.filePath = val;
		fileName = (new File(val)).getName();
	}

	public void setSummary(String val)
	{
		summary = val;
	}

	public void setCreatedDate(Date val)
	{
		createdDate = val;
	}

	public void setModifiedDate(Date val)
	{
		modifiedDate = val;
	}

	public void setDescription(String val)
	{
		description = val;
	}

    public void setRevision(long val)
    {
    	revision = val;
    }

    /**
     * Copies the name parts and id into the existing PersonName, so any file that shares it
     * through copyFrom sees the change too.
     */
    public void setAuthorName(PersonName val)
	{
		author.setFirst(val.getFirst());
		author.setMiddle(val.getMiddle());
		author.setLast(val.getLast());
		author.setID(val.getID());
	}

	public long getProjectId()
	{
		return projectId;
	}

	public void setProjectId(long id)
	{
		projectId = id;
	}

	public long getAttachmentId()
	{
	    return attachmentId;
	}

	public void setAttachmentId(long id)
	{
	    attachmentId = id;
	}

	public long getOrganizationId()
	{
		return organizationId;
	}

	public void setOrganizationId(long id)
	{
		organizationId = id;
	}

	/**
	 * Returns the class name, not the title; use getLabel or getTitleOrFileName for display.
	 */
	public String toString()
	{
		return getClass().getName();
	}

	public long getDocumentTypeId()
	{
		return documentTypeId;
	}

	public void setDocumentTypeId(long id)
	{
		documentTypeId = id;
	}

	/**
	 * The thread key is the file id, since getInternalId returns fileId.
	 */
	@Override
	public void writeThreadKey(DynamicPersistentObject data)
	{
		data.putData(ForumFileTable.internalId, new FieldDoubleData(null, getInternalId()));
	}

    /**
     * Maps each field to its column in both directions. Some columns' names differ from the
     * field's meaning (fileType uses the segment-count column and flags the post-count column), so
     * match on the column, not on the name.
     */
    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException
    {
		fileId = processColumn(control, ForumFileTable.internalId, fileId,true);
		folderId = processColumn(control, ForumFileTable.currentVersion, folderId, false);
		fileName = processColumn(control, ForumFileVersionTable.versionFilename, fileName, true);
		revision = processColumn(control, ForumFileTable.nextVersion, revision, false);
		sequence = processColumn(control, ForumFileTable.binaryFileId, sequence, false);
		taskId = processColumn(control, ForumFileTable.taskId, taskId, false);
		projectId = processColumn(control, ForumFileTable.projectId, projectId, false);
		organizationId = processColumn(control, ForumFileTable.orgId, organizationId, false);
		lastUserId = processColumn(control, ForumFileTable.posterId, lastUserId, false);
		// The value offered for the title column is getTitleOrFileName(), so on save an empty
		// title is replaced by the file name.
		name = processColumn(control, ForumFileTable.filename, getTitleOrFileName(), false);
		summary = processColumn(control, ForumFileTable.description, summary, false);
		ownerUserId = processColumn(control, ForumFileTable.checkoutId, ownerUserId, false);
		createdDate = processColumnWithDST(control, ForumFileTable.checkoutDate, createdDate, false);
		modifiedDate = processColumnWithDST(control, ForumFileTable.lastModDate, modifiedDate, false);
		description = processColumn(control, ForumFileTable.checkoutReason, description, false);

		author.setFirst( processColumn(control, PersonTable.FIRST_NAME, author.getFirst(), true) );
		author.setMiddle( processColumn(control, PersonTable.MIDDLE_NAME, author.getMiddle(), true) );
		author.setLast( processColumn(control, PersonTable.LAST_NAME, author.getLast(), true) );
		author.setID( processColumn(control, PersonTable.ID, author.getID(), true) );
		fileSize = processColumn(control, ForumFileTable.fileSize, fileSize, false);
		fileType = processColumn(control, ForumFileTable.segmentCount, fileType, false);
		lockToken = processColumn(control, ForumFileTable.internalLock, lockToken, false);

		binaryDetails = (ForumFileBinaryDetails)processColumn(control, ForumFileTable.documentDetails, binaryDetails, false);
		documentTypeId = processColumn(control, ForumFileTable.documentTypeId, documentTypeId, false);
		flags = processColumn(control, ForumFileTable.postCount, flags, false);
        lastPostDate = processColumnWithDST(control, ForumFileTable.lastPostDate, lastPostDate, false);
        deleted = processColumn(control, ForumFileTable.deletedColumn, deleted, false);
        // After processing, binaryDetails is never null and always names this file as owner, so
        // workflow and user-data calls can rely on it.
        if (binaryDetails != null)
		{
			binaryDetails.setOwner(this);
		}
		else
		{
			binaryDetails = new ForumFileBinaryDetails();
			binaryDetails.setOwner(this);
		}
    }

	@Override
	public FieldDataProviderProvider getFDPHolder(Sandbox sandbox)
	{
		return new FDPHolder.ForumFileHolder(sandbox, this);
	}

    public int getFieldDataProviderId()
    {
        return 22;
    }

    /**
     * The cast means a FieldSandbox that is not a Sandbox throws ClassCastException.
     */
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
    {
        return ((Sandbox)sandbox).getFieldListProvider(22);
    }

	public long getInternalId()
	{
		return fileId;
	}

    /**
     * Get an iterator over all the UserData that we want to summarize, or <code>null</code> is no data is available.
     */
    public ExtIterator getSummaryIterator()
	{
		return null;
	}

    /**
     * Depends on binaryDetails being set, as it is after construction or processColumns.
     */
    @Override
    public UserDataBlock getUserDataBlock()
    {
    	return binaryDetails.getUserData(this);
    }

    @Override
    public boolean isUndoable()
    {
    	return false;
    }

	/**
	 * Resolved references filled by loadReferences, getOrCreateProject and the setters below; they
	 * are not streamed or stored, and each loadReferences call clears them first.
	 */
	public Project project;
	public Organization organization;
	public Task task;
	public BasicUser ownerUser;
	public BasicUser lastUser;

	/**
	 * Clears every cached reference and rebuilds it from the ids, so a changed id never leaves a
	 * stale object behind.
	 */
	public void loadReferences(Sandbox sandbox)
	{
		project = null;
		organization = null;
		task = null;
		ownerUser = null;
		lastUser = null;

		if ((ownerUserId != 0) && (ownerUser == null))
		{
			ownerUser = sandbox.getUserList().findUser(ownerUserId);
		}

		if ((lastUserId != 0) && (lastUser == null))
		{
			lastUser = sandbox.getUserList().findUser(lastUserId);
		}

		binaryDetails.applyUserData(sandbox);

    	if (getProjectId() != 0)
    	{
    		// The sandbox's cached project is used first; only when it is missing does
    		// getOrCreateProject open one, which can be costly.
    		project = sandbox.getProject(getProjectId(), 0);

    		if (project == null)
    		{
    			project = getOrCreateProject(sandbox);
    		}
    		if (project != null)
    		{
    			// The last-post date follows the project's last-modified time whenever a project
    			// is found.
    			setLastPostDate(new Date(project.getLastModified()));

    			if (getEffectiveTaskId() != 0)
    			{
    		    	task = project.findTask(getEffectiveTaskId());
    		    	if (task != null)
    		    	{
    		    		// The task's ACL replaces the node ACL only when the task has access data;
    		    		// otherwise the previous node ACL stays.
    		    		if (task.getAccess() != null)
						{
							setNodeAccessACL(task.getAcl(3));
						}
    		    	}
    			}
    		}
    	}

    	if (getOrganizationId() != 0)
    	{
    		organization = sandbox.getOrganization(getOrganizationId());
    		// A missing organization is reported, and the type ACL then keeps its old value.
    		Verify.check(organization != null);
			if (organization != null)
			{
				setTypeAccessACL(organization.getACL(3));
    		}
    	}

        if (lastPostDate == null) {
        	lastPostDate = new Date(1);
        }

    	// Document-type field data is applied last, after user data and references are in place.
    	SettableType setType = getType((FieldSandbox)sandbox);
    	if (setType != null)
    	{
    		setType.applyFieldData(sandbox, this);
    	}
    }

    /**
     * Returns the stored task id, or 0 when none is set.
     */
    public long getEffectiveTaskId()
    {
    	if (getTaskId() != 0)
    	{
			return getTaskId();
    	}

    	return 0;
    }

	@Override
	public void refreshFields(Sandbox theSandbox)
	{
		loadReferences(theSandbox);
	}

	/** Binds a loaded file to the sandbox: resolves its owner, project, task and users there. */
	public void setSandbox(Sandbox theSandbox)
	{
		loadReferences(theSandbox);
	}

	/** Resolves the owner (project, task, organization) again after its ids changed. */
	public void refreshOwner(Sandbox theSandbox)
	{
		loadReferences(theSandbox);
	}

	public Project getProject(Sandbox theSandbox)
	{
		return getOrCreateProject(theSandbox);
	}

	/**
	 * Loads owner and last users by id and records each id that cannot be loaded in reqs,
	 * presumably so the caller can fetch them; ids of zero are skipped.
	 */
	@Override
	public void validateFields(Sandbox theSandbox, ValidateRequirements reqs)
	{
		if (ownerUserId != 0)
		{
			ownerUser = theSandbox.getUserList().loadUser(ownerUserId);
    		if (ownerUser == null)
    		{
    			reqs.addIdOne(ownerUserId);
    		}
		}

		if (lastUserId != 0)
		{
			lastUser = theSandbox.getUserList().loadUser(lastUserId);
    		if (lastUser == null)
    		{
    			reqs.addIdOne(lastUserId);
    		}
		}
	}

	/**
	 * Accepts only a Project whose id matches projectId, checked through Verify, and updates the
	 * last-post date from it.
	 */
	public void setProject(Object val)
	{
    	Verify.check(val instanceof Project);
		if (val instanceof Project)
		{
			project = (Project)val;
			Verify.check(getProjectId() == project.getInternalId());
    		setLastPostDate(new Date(project.getLastModified()));
		}
	}

	/**
	 * Opens a project only when an id is set and none is cached. It is added to the sandbox and
	 * opened in full when a task is needed, otherwise as a skeleton. It returns null when
	 * projectId is 0 and nothing is cached.
	 */
	public Project getOrCreateProject(Sandbox sandbox)
	{
		if ((getProjectId() != 0) && (project == null))
		{
			project = new Project(sandbox);
			project.setSessionInfo(getProjectId(), 0);
			sandbox.addProject(project);

			if (getEffectiveTaskId() != 0)
			{
			    project.openFullAnywhere();
	    		task = project.findTask(getEffectiveTaskId());
			}
			else
			{
			    project.openSkeletonAnywhere();
			}

			setLastPostDate(new Date(project.getLastModified()));
		}

		return project;
	}

    /**
     * Sets the task, then its project through setProject, and takes the task's ACL as the node ACL
     * when the task has access data.
     */
    public void setTask(Object val)
    {
    	Verify.check(val instanceof Task);
		if (val instanceof Task)
		{
			task = (Task)val;
			setProject(task.getProject());
			Verify.check(getProjectId() == project.getInternalId());

			if (task != null)
	    	{
	    		if (task.getAccess() != null)
				{
					setNodeAccessACL(task.getAcl(3));
				}
	    	}
		}
    }

	/**
	 * Opens the project only when both the task and the project are missing; if a project is
	 * cached but the task is not, the result stays null.
	 */
	public Task getTask(Sandbox theSandbox)
	{
		if (task == null && (getEffectiveTaskId() != 0) && (project == null))
		{
			getOrCreateProject(theSandbox);
    	}

		return task;
	}

	/**
	 * Values that are not an Organization are ignored without a Verify report.
	 */
	public void setOrganization(Object val)
	{
		if (val instanceof Organization)
		{
			organization = (Organization)val;
			Verify.check(getOrganizationId() == organization.getInternalId());
			setTypeAccessACL(organization.getACL(3));
		}
	}

	public Organization getOrganization()
	{
		return organization;
	}

	/**
	 * Cached type-level access ACL.
	 */
	private transient ACL typeAccessACL = null;

	/**
	 * Cached node-level access ACL.
	 */
	private transient ACL nodeAccessACL = null;

	public void setTypeAccessACL(ACL val)
	{
		typeAccessACL = val;
	}

	public ACL getTypeAccessACL()
	{
		return typeAccessACL;
	}

	public void setNodeAccessACL(ACL val)
	{
		nodeAccessACL = val;
	}

	public ACL getNodeAccessACL()
	{
		return nodeAccessACL;
	}

	/**
	 * True when some person or group allowed to Perform under the base ACL includes a person who
	 * cannot see the file through the node ACL, the type ACL or the module right; true as well
	 * when no base ACL exists. It stops at the first such person.
	 */
	public boolean hasRestrictedAccess()
	{
		AccessControlManager colManager = AccessControlManager.getCollaborationManager();
		AccessControlManager projectManager = AccessControlManager.getProjectManager();
		AccessControlManager nodeManager = AccessControlManager.getNodeManager();
		AccessControlManager orgManager = AccessControlManager.getOrganizationManager();

		FieldACL baseACL = getBaseACL(Util.getSandbox());
		if (baseACL == null)
		{
			return true;
		}

		FieldACL permACL = (FieldACL)baseACL.clone();
		refreshFields(Util.getSandbox());
		permACL.bind(this, Util.getSandbox());

		if (permACL != null)
		{
			Iterator iter = permACL.itemIterator();
			while (iter.hasNext())
			{
				AccessItem item = (AccessItem)iter.next();
				if (item.isGroup())
				{
    				if (!colManager.isPermitted(item, "Perform"))
    				{
    					continue;
    				}

					AccessControlList acl = new AccessControlList();
					// A group item of type 6 is copied as type 2 before it is resolved, so the
					// original ACL item is not changed.
					if (item.getType() == 6)
					{
						item = new AccessItem(item);
						item.setType(2);
					}

					acl.addItem(item);
					acl.resolve((FieldSandbox) Util.getSandbox());
					// Resolving and expanding the single-item list turns the group into its member
					// people, who are each checked below.
					acl.expand(Util.getSandbox());
					Iterator listIter = acl.iterator();
					while (listIter.hasNext())
					{
						AccessItem curItem = (AccessItem)listIter.next();
						if (curItem.isPerson())
						{
							boolean seen = false;

							// Node access is tried first; the type ACL and the module right are
							// consulted only when node access fails.
							if (getNodeAccessACL() != null)
							{
								seen = nodeManager.hasAccess(Util.getSandbox(), curItem, getNodeAccessACL().resolve(Util.getSandbox()),
										ForumTreeNode.getAccessKey(1, true, true));
							}

							if (!seen && getTypeAccessACL() != null)
							{
								// Organization files use the organization manager and
								// rightBit67Set; project files use the project manager and
								// rightBit45Set.
								if (getOrganizationId() != 0)
								{
									seen = orgManager.hasAccess(Util.getSandbox(), curItem, getTypeAccessACL().resolve(Util.getSandbox()),
											ForumTreeNode.getAccessKey(1, true, false));
									if (!seen)
									{
										BasicUser person = Util.getSandbox().getUserList().findUser(curItem.getTargetId());
										if (person != null)
										{
											if (person.hasRight(Rights.rightBit67Set))
											{
												seen = true;
											}
										}
										else
										{
											Verify.check(false, "Expected to find user in master user list.");
										}
									}
								}
								else
								{
									seen = projectManager.hasAccess(Util.getSandbox(), curItem, getTypeAccessACL().resolve(Util.getSandbox()),
											ForumTreeNode.getAccessKey(1, true, true));
									if (!seen)
									{
										// check module rights
										BasicUser person = Util.getSandbox().getUserList().findUser(curItem.getTargetId());
										if (person != null)
										{
											if (person.hasRight(Rights.rightBit45Set))
											{
												seen = true;
											}
										}
										else
										{
											Verify.check(false, "Expected to find user in master user list.");
										}
									}
								}
							}

							if (!seen)
							{
								return true;
							}
						}
					}
				}

				// Items of type 3 or 5 are checked directly as single targets, with the same node,
				// type and module-right sequence as the group members.
				if (((item.getType() == 3) || (item.getType() == 5))
						&& colManager.isPermitted(item, "Perform"))
				{
					boolean seen = false;

					if (getNodeAccessACL() != null)
					{
						seen = nodeManager.hasAccess(Util.getSandbox(), item, getNodeAccessACL().resolve(Util.getSandbox()),
								ForumTreeNode.getAccessKey(1, true, true));
					}

					if (!seen && getTypeAccessACL() != null)
					{
						if (getOrganizationId() != 0)
						{
							seen = orgManager.hasAccess(Util.getSandbox(), item, getTypeAccessACL().resolve(Util.getSandbox()),
									ForumTreeNode.getAccessKey(1, true, false));
							if (!seen)
							{
								BasicUser person = Util.getSandbox().getUserList().findUser(item.getTargetId());
								if (person != null)
								{
									if (person.hasRight(Rights.rightBit67Set))
									{
										seen = true;
									}
								}
								else
								{
									Verify.check(false, "Expected to find user in master user list.");
								}
							}
						}
						else
						{
							seen = projectManager.hasAccess(Util.getSandbox(), item, getTypeAccessACL().resolve(Util.getSandbox()),
									ForumTreeNode.getAccessKey(1, true, true));
							if (!seen)
							{
								// check module rights
								BasicUser person = Util.getSandbox().getUserList().findUser(item.getTargetId());
								if (person != null)
								{
									if (person.hasRight(Rights.rightBit45Set))
									{
										seen = true;
									}
								}
								else
								{
									Verify.check(false, "Expected to find user in master user list.");
								}
							}
						}
					}

					if (!seen)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Collects permitted group names, organization names for type 6 items and person names, plus
	 * every type -99 item whatever its permission. The TreeSet drops duplicates and sorts by
	 * Util.NAME_COMPARATOR, and the names are joined with "; ".
	 */
	public String getAccessNames()
	{
		StringBuffer ret = new StringBuffer();
		AccessControlManager manager = AccessControlManager.getCollaborationManager();
		FieldACL baseACL = getBaseACL(Util.getSandbox());
		if (baseACL == null)
		{
			return "";
		}

		FieldACL permACL = (FieldACL)baseACL.clone();
		refreshFields(Util.getSandbox());
		permACL.bind(this, Util.getSandbox());

		TreeSet names = new TreeSet(Util.NAME_COMPARATOR);
		boolean first = true;

		if (permACL != null)
		{
			Iterator iter = permACL.itemIterator();
			while (iter.hasNext())
			{
				AccessItem item = (AccessItem)iter.next();
				if (item.isGroup())
				{
    				if (!manager.isPermitted(item, "Perform"))
    				{
    					continue;
    				}

					if (item.getType() == 6)
					{
	            		Organization org = Util.getSandbox().getOrganization(item.getTargetId());
	            		if (org != null)
	            		{
	            			names.add(org.getName());
	            		}
					}
					else
					{
						names.add(item.getName());
					}
				}

				if (item.isPerson() && manager.isPermitted(item, "Perform"))
				{
            		BasicUser person = Util.getSandbox().getUserList().lookupUser(item.getTargetId());
            		if (person != null)
            		{
            			names.add(person.getFullName());
            		}
				}

				if (item.getType() == -99)
				{
					names.add(item.getName());
				}
			}

			Iterator accessorsIter = names.iterator();
			while (accessorsIter.hasNext())
			{
				if (first)
				{
					first = false;
				}
				else
				{
					ret.append("; ");
				}

				ret.append((String)accessorsIter.next());
			}
		}

		return ret.toString();
	}

	/**
	 * Example: the list ["A", "B", "C"] becomes "A; B; C"; an empty list gives "".
	 */
	public String getAccessNamesText()
	{
    	StringBuffer buf = new StringBuffer();
        boolean first = true;

    	List names = getAccessNameList();
        Iterator iter = names.iterator();
        while (iter.hasNext())
        {
        	if (first == false)
        	{
        		buf.append("; ");
        	}
        	else
        	{
             first = false;
        	}

        	buf.append((String)iter.next());
        }

        return buf.toString();
	}

	/**
	 * Unlike getAccessNames, the ACL is expanded first, so groups become their members, and only
	 * items of type 3 or 5 are listed. The result is sorted and free of duplicates, or empty when
	 * no base ACL applies.
	 */
	public List getAccessNameList()
	{
    	ArrayList list = new ArrayList();
    	TreeSet vector = new TreeSet(Util.NAME_COMPARATOR);
		AccessControlManager manager = AccessControlManager.getCollaborationManager();
		FieldACL baseACL = getBaseACL(Util.getSandbox());
		if (baseACL == null)
		{
			return list;
		}

		FieldACL permACL = (FieldACL)baseACL.clone();
		refreshFields(Util.getSandbox());
		permACL.bind(this, Util.getSandbox());
        permACL.expand(Util.getSandbox());


		if (permACL != null)
		{
			Iterator iter = permACL.itemIterator();
			while (iter.hasNext())
			{
				AccessItem item = (AccessItem)iter.next();
				if ((item.getType() == 3) || (item.getType() == 5))
				{
    				if (!manager.isPermitted(item, "Perform"))
    				{
    					continue;
    				}

					// Type 5 items are shown by the looked-up user's full name and skipped when
					// the user is unknown; type 3 items use the item's own name.
					if (item.getType() == 5)
					{
	            		BasicUser person = Util.getSandbox().getUserList().lookupUser(item.getTargetId());
	            		if (person != null)
	            		{
	            			vector.add(person.getFullName());
	            		}
					}
					else
					{
						vector.add(item.getName());
					}
				}
			}

        	list.addAll(vector);
		}

		return list;
	}

	/**
	 * Returns the internal ids, as decimal strings, of every sandbox user the collaboration
	 * manager allows to Perform; references are not refreshed before the bind, unlike the other
	 * permission methods.
	 */
	@Override
	public List listResponsiblePeople(Sandbox s)
	{
		ArrayList ret = new ArrayList();
		FieldACL baseACL = getBaseACL(s);
		if (baseACL != null)
		{
			FieldACL permACL = (FieldACL)baseACL.clone();
			permACL.bind(this, s);
			Iterator iter = s.getUserList().userIterator();
			while (iter.hasNext())
			{
				BasicUser u = (BasicUser)iter.next();
				if (AccessControlManager.getCollaborationManager().allows(u, permACL, "Perform"))
				{
					ret.add(Long.toString(u.getInternalId()));
				}
			}
		}

		return ret;
	}

	/**
	 * Returns 0 when the lock is already held, when the file is unsaved, or when locking and
	 * refreshing succeed. It returns 1 after warning that the file was deleted or is locked by
	 * another user.
	 */
	@Override
	public long lock() throws LockException
	{
		if (!isLockedByCurrentUser() && (getDBstate() != 2))
		{
			ForumFile newFile = CollaborationUtilities.lockFile(this);
			if (newFile == null)
			{
				MessageDialog.showWarning(CollaborationUtilities.resourceBundle, "This_file_has_been_deleted");
				return 1;
			}

			if (!newFile.isLockedByCurrentUser())
			{
				MessageDialog.showNotice(CollaborationUtilities.resourceBundle, "This_file_is_currently_locked", new Object[] {newFile.getLockHoldingUserName()});
				return 1;
			}

			// The fresh copy replaces this object's fields, and the versions are reloaded so that
			// they match the locked state.
			copyFrom(newFile);

			versions.clear();
			CollaborationUtilities.loadFileVersions(this);
		}

		return 0;
	}

    public void loadVersions(FieldSandbox fieldSandbox)
    {
    	// Once loaded, the list is never queried again here; other code must clear it and reload
    	// it.
    	if (loaded) return;

    	if (!(fieldSandbox instanceof Sandbox))
    	{
    		return;
    	}

    	Sandbox sandbox = (Sandbox)fieldSandbox;

    	try
    	{
    		LinkedNodeList found = new LinkedNodeList();

    		DBMetaData meta = sandbox.getMetaData();
    		// Joins each version to its poster's person row, keeps only this file's versions and
    		// orders by version and then internal id, which getLatestVersionId relies on.
    		String fullWhere =  "WHERE " + ForumFileVersionTable.posterId.getFullName(meta) + " = " + PersonTable.INTERNAL_ID.getFullName(meta) +
							    	" AND " + ForumFileVersionTable.fileId.getFullName(meta)  + " = " + Long.toString(getFileId()) +
							    	" ORDER BY " + ForumFileVersionTable.version.getFullName(meta)  + "," + ForumFileVersionTable.internalId.getFullName(meta);

			POSelect sel = PersistentObject.beginSelect(sandbox.getConnection(), "com.selsaza.psnext.collaboration.ForumFileVersion", fullWhere, null);
			PersistentObject obj;
			boolean ended = false;

			try
			{
				while ((obj = sel.nextRecord()) != null)
				{
					found.add(obj);
				}

				ended = true;
				PersistentObject.reportWarningsIfNecessary(sel.endSelect(), "Retrieving version info");
			}
			finally
			{
				// The select is ended exactly once: normally after the loop so its warnings can be
				// reported, or here when reading threw.
				if (!ended)
				{
					sel.endSelect();
				}
			}

			// The list is replaced only after the whole query succeeded; on an ExtException the
			// old list stays and loaded remains false, so the next call tries again.
			versions.clear();
			for (Iterator iter = found.iterator(); iter.hasNext();)
			{
				ForumFileVersion cur = (ForumFileVersion)iter.next();
				versions.append(cur);
			}

			// Mark us as loaded
			loaded = true;
    	}
		catch (ExtException e)
		{
			ErrorProcessing.reportWithContext(e, "Could not read Document version info.");
		}
    }

    /**
     * Throws when no versions exist, since getLast on the empty list has nothing to return.
     * loadVersions runs only when the versions are not loaded yet. The answer is the newest
     * version's number, which the history dialog compares with a version's number.
     */
    public long getLatestVersionId()
    {
    	if (!loaded) loadVersions((FieldSandbox)Util.getSandbox());
		return ((ForumFileVersion)versions.getLast()).getVersion();  // last is newest due to sort
    }

    @Override
	public void onNewVersion(boolean undo)
	{
	}

	/**
	 * Editing needs level 3 or more from both the plain and the effective permission level.
	 */
	public boolean canEdit()
	{
		if ((getPermissionLevel() > 2) && (getEffectivePermissionLevel() > 2))
		{
			return true;
		}

		return false;
	}

	@Override
	public SettableType getType(FieldSandbox si)
	{
		return getDocumentType((Sandbox) si);
	}

	/**
	 * Only the type's internal id is kept; getType looks the type up again on each call.
	 */
	@Override
	public void setType(SettableType value)
	{
		setDocumentTypeId(value.getInternalId());
	}

	/**
	 * Outside client mode every field is allowed. Permission type 0 is read and 1 is write, per
	 * the Verify message. For this file's own fields, read needs level 1, and write needs level 2
	 * plus the type's allowWrite. After that come all-access managers, then the write ACL's field
	 * rule, then the field's option bits.
	 */
	@Override
	public boolean checkPermission(Field field, int permissionType)
	{
		if (!Util.isClientMode())
		{
			return true;
		}

		int permLevel = getEffectivePermissionLevel();
		// Example: at effective level 1, a write on one of this file's own fields fails at the
		// next check, while a read passes on to the ACL checks.
		if ((permissionType == 0)
				&& (field.getProviderId() == this.getFieldDataProviderId())
				&& (permLevel < 1))
		{
			return false;
		}

		if ((permissionType == 1)
				&& (field.getProviderId() == this.getFieldDataProviderId()))
		{
			if (permLevel < 2)
			{
				return false;
			}

			SettableType type = this.getType((FieldSandbox) Util.getSandbox());
			if (type != null)
			{
				if (!type.allowWrite(field))
				{
					return false;
				}
			}
		}

		AccessControlManager manager = AccessControlManager.getActiveManager();
		if ((manager != null) && manager.isAllAccess())
		{
			return true;
		}

		// Try acl first
		FieldACL acl = this.getWriteACL(Util.getSandbox());
		// An ACL that gives no ruling for this field (null) falls through to the option-bit
		// defaults below.
		if (acl != null)
		{
			FieldPermissionsLookup.AllowReadWrite permission = acl.checkFieldAccess(field);
			if (permission != null)
			{
				return permission.hasPermission(permissionType);
			}
		}

		// Else use option bits as defaults.
		if (permissionType == 0)
		{
			return field.isOptionFour();
		}
		else if (permissionType == 1)
		{
			return field.isOptionEight();
		}

		// Any other permission type fails the Verify.require check and is then allowed.
		Verify.require(false, "permissionId must be READ or WRITE");
		return true;
    }

    /**
     * Created on first request, bound to the sandbox current at that time, and reused afterwards.
     */
    private DelayedSaveProvider.TheDelayedSaver delayedSaver;

	@Override
	public DelayedSaveProvider.DelayedSave getDelayedSave()
	{
		if (delayedSaver == null)
		{
			delayedSaver = new DelayedSaveProvider.TheDelayedSaver(Util.getSandbox(), this);
		}

		return delayedSaver;
	}

	/**
	 * False until getDelayedSave has created the saver, and also while its undo list is null or
	 * empty.
	 */
	public boolean hasPendingDelayedSave()
	{
		return ((delayedSaver != null) && (delayedSaver.getUndoList() != null)
				&& !delayedSaver.getUndoList().isEmpty());
	}
}
