/*
 * Models an issue as a forum thread and exposes it to the field engine, the workflow engine and
 * the access rules. The thread's columns carry the issue data: the parent id holds the project,
 * the root id the organization, the task id the work package, and several other columns are reused
 * for priority, due date and status. Project, task, organization, creator, responsible and ACL
 * references are cached in fields and resolved from a sandbox by resolveReferences. Workflow state
 * lives in the binary details, and the current workflow node selects the ACLs that decide access
 * levels and responsible people. The nested field classes, all under provider id 17, read and
 * write through the issue; most writes keep the old value, call lockAndUpdateImmediate, and
 * restore the old value if that call throws. The issue is persisted by processColumns and, on the
 * object stream, by a versioned writeExternal/readExternal pair.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.api.APIDelayedSaveProvider;
import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldACL;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIntegerData;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.ExposedFieldsUpdater;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.FieldPermissionsLookup;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.framework.UserNameField;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.reports.ReportGrid;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowAction;
import com.selsaza.psnext.workflow.WorkFlowHistoryField;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;

import unnamed.WorkflowActionEvent;

/**
 * The inherited thread columns are reinterpreted here. Priority is the visibility, due date is the
 * last activity date, last post date is the created date, creation date is shown from the modified
 * date, and the stored open/closed code is the sort order. Keep these mappings in mind when
 * reading any getter or field below, because the inherited names do not match what they hold.
 */
public class IssueObject
        extends BasicForumThread
        implements MemoryManagedFieldDataProvider,
        Externalizable,
        ResponsiblePeopleProvider,
        ExposedFieldsUpdater,
        Locker,
        PersistentObject.ImmediateUnlocker,
        WorkFlowState.WorkFlowStateProvider,
        WorkFlowInfoProvider,
        SettableType.SettableTypeOwner,
        FieldPermissionProvider,
        APIDelayedSaveProvider
{

    private static final long serialVersionUID = 5064059127264544326L;

    /**
     * Shared by every nested field for its label key and by the status code for the localized
     * "Open", "Closed" and "Unknown" texts. StatusField.storeData matches user input against these
     * same strings, so changing a translation changes which input it accepts.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.IssueObject");

    /**
     * Filled by resolveReferences from the root id or by setOrganization. setOrganizationId clears
     * it when the id no longer matches, so the next resolve looks it up again.
     */
    public Organization organization;

    /**
     * Filled by resolveReferences through sandbox.findProject, by loadProject (which can create
     * and open a new Project), or by setProject/setTask. setProjectId clears it when the id
     * changes.
     */
    public Project project;
    /**
     * Cached work package task. It is set by resolveReferences only while the project is being
     * resolved, and by loadProject, loadTask or setTask. setTaskInternalId clears it.
     */
    private Task task;
    /**
     * Resolved from the author id. resolveReferences sets it only while it is null. validateFields
     * replaces it on every call and leaves it null when the user is not in the sandbox list.
     */
    public BasicUser creator;
    /**
     * Resolved from the user id. Unlike creator, resolveReferences looks it up again whenever its
     * person id differs from the current user id.
     */
    public BasicUser responsible;
    /**
     * Stays -1 until setSequenceNumber is called. It is written by every writeExternal but read
     * back only from streams of version 3 or later.
     */
    public long sequenceNumber = -1L;

    /**
     * Created on the first getDelayedSave call and reused afterwards. hasPendingDelayedSave
     * reports pending work only once this exists and its undo list is not empty.
     */
    private DelayedSaveProvider.TheDelayedSaver delayedSaver;
    /**
     * Project or organization ACL. It is not part of the external stream, so after readExternal it
     * stays null until resolveReferences or a setter fills it. getBaseAccessLevel then falls back
     * to the open project's lock ACL.
     */
    private transient ACL acl = null;
    /**
     * Work package ACL supplied at creation. getBaseAccessLevel rates it with the work package
     * manager, and isMissingResponsiblePermission tries it first for each responsible.
     */
    private transient ACL secondaryAcl = null;

    public void setAcl(ACL acl)
    {
        this.acl = acl;
    }

    public ACL getAcl()
    {
        return acl;
    }

    public void setSecondaryAcl(ACL second)
    {
        this.secondaryAcl = second;
    }

    public ACL getSecondaryAcl()
    {
        return secondaryAcl;
    }

    /**
     * Folds the 64-bit thread key into an int by XORing its high and low halves. For example, key
     * 0x1_00000002 gives 1 ^ 2 = 3. Equal keys always give equal hashes, so this agrees with
     * equals for two issues.
     */
    @Override
    public int hashCode()
    {
        long thread = this.getThreadKey();
        return (int) (thread ^ (thread >>> 32));
    }

    /**
     * Two issues are equal exactly when their thread keys match, whatever their other data. Any
     * other kind of object is left to the superclass's equals.
     */
    @Override
    public boolean equals(Object other)
    {
        if ( other instanceof IssueObject )
        {
            IssueObject thread = ( (IssueObject) other );
            return thread.getThreadKey() == this.getThreadKey();
        }

        return super.equals( other );
    }

    public transient String cachedKey = null;
    public transient String cachedLabel = null;
    public transient String cachedValue = null;

    /**
     * Holds the workflow state and the user data block. processColumns, readExternal, copyFrom,
     * setDetails and loadDetails can replace it. After each replacement the code in this class
     * calls attachObject(this) on it, except in copyFrom and setDetails, whose callers do that.
     */
    private ForumThreadBinaryDetails details = new ForumThreadBinaryDetails();

    /** Named attributes of the issue (name to value), carried over when a working copy is made. */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /** Values of the issue keyed by field id, carried over when a working copy is made. */
    private Map<Object, Object> values = new HashMap<Object, Object>();

    /** Text shown beside the issue's state image in the state change panel. */
    private String imageText = "";

    /** Edit state of the issue: 0 unchanged, -1 once it has a stored form that is being edited. */
    private transient int modificationState = 0;

    /**
     * A public no-argument constructor is required for Externalizable, which instantiates the
     * object before calling readExternal. It leaves ids, ACLs and references at their defaults.
     */
    public IssueObject()
    {
    }

    /**
     * Returns the live map, so changes made through it are stored and written out. setAttributes,
     * by contrast, always takes a copy.
     */
    public Map<String, Object> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes)
    {
        // A null argument becomes an empty map. Otherwise the entries are copied, so later changes
        // to the caller's map do not reach this issue.
        this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>( attributes );
    }

    public Map<Object, Object> getValues()
    {
        // Live map, as with getAttributes. Keys are field ids of any type.
        return values;
    }

    public void setValues(Map<Object, Object> values)
    {
        // Same null and copy rules as setAttributes: null gives an empty map, anything else is
        // copied.
        this.values = values == null ? new HashMap<Object, Object>() : new HashMap<Object, Object>( values );
    }

    public String getImageText()
    {
        return imageText;
    }

    public void setImageText(String imageText)
    {
        // Null is stored as "", so getImageText never returns null and writeExternal always writes
        // a string.
        this.imageText = imageText == null ? "" : imageText;
    }

    public void setModificationState(int state)
    {
        this.modificationState = state;
    }

    /**
     * A non-naked issue immediately asks its freshly created details to clone their user data. A
     * naked one keeps the details exactly as constructed.
     */
    public IssueObject(boolean isNaked)
    {
        if ( !isNaked )
        {
            details.cloneUserData();
        }
    }

    public IssueObject(
            long parentId,
            long taskId,
            long rootId,
            long forumId,
            ACL secondaryAcl,
            ACL projectAcl,
            long issueTypeId)
    {
        // All the work happens in initialize, which the Project constructor below reuses.
        initialize( parentId, taskId, rootId, forumId, secondaryAcl, projectAcl, issueTypeId );
    }

    public void initialize(
            long parentId,
            long taskId,
            long rootId,
            long forumId,
            ACL secondaryAcl,
            ACL projectAcl,
            long issueTypeId)
    {
        // One timestamp is shared by the last activity date and the created date, so a new issue's
        // due date and last post date start equal.
        Date now = new Date();
        // A new issue takes a new thread id; the server stores it under that id.
        setThreadKey( Client.getNewIds( 1 ) );
        setLastActivityDate( now );
        // Visibility holds the priority, so new issues start at priority 1.
        setVisibility( 1 );
        // Sort order holds the stored open/closed code; 0 is the code StatusField reads as Open.
        setSortOrder( 0 );
        setIssueTypeId( issueTypeId );
        // The creating user becomes both the responsible (through the unchecked setter) and the
        // author. This is also what exempts them from the read-only rule for new issues in
        // computeAccessLevel.
        setUserIdUnchecked( Client.getCurrentUser().getPersonID() );
        setAuthorId( Client.getCurrentUser().getPersonID() );
        // Status 2 is the value computeAccessLevel treats as a new issue.
        setStatus( 2 );
        setSecondaryAcl( secondaryAcl );
        setAcl( projectAcl );
        setParentId( parentId );
        setRootId( rootId );
        // A positive task id wins. Otherwise the forum id is used, so the Project constructor,
        // which passes 0 for both, ends with task id 0.
        if ( taskId > 0 )
        {
            setTaskId( taskId );
        }
        else
        {
            setTaskId( forumId );
        }
        setDescription( "" );
        setCreatedDate( now );
        // DB state 2 is the insert state for save, and lock() does not request a server lock while
        // the state is 2.
        setDBstate( 2 );
        // Must run after the ids above are set, because resolving the creator, responsible,
        // project and ACL reads them. Validation then records any user ids the sandbox does not
        // know.
        refreshFields( Util.getSandbox() );
        FieldSandboxUtilities.validateFields( Util.getSandbox(), this );
    }

    public IssueObject(
            Project project,
            long issueTypeId)
    {
        this.project = project;
        // The project's internal id becomes the parent id, and its lock ACL for index 0 becomes
        // the primary ACL. Task, root and forum ids are 0 and there is no secondary ACL.
        initialize( project.getInternalId(),
                0L,
                0L,
                0L,
                null,
                project.applyLock( 0 ),
                issueTypeId );
    }

    /**
     * Copies the shared attributes of another issue into this one.
     */
    public void copyFrom(IssueObject object)
    {
        // After the superclass copies its data, the other issue's details object is shared by
        // reference, not copied. Callers such as lock and isActionAllowed call attachObject(this)
        // on it afterwards.
        super.copyFrom( object );
        details = object.details;
    }

    public void setDetails(ForumThreadBinaryDetails input)
    {
        // Does not attach the details to this issue. loadDetails calls attachObject itself right
        // after using this setter.
        details = input;
    }

    public ForumThreadBinaryDetails getDetails()
    {
        // Creates empty details on demand. Methods such as getItem and getState test the field
        // directly and return null instead of creating details.
        if ( details == null )
        {
            details = new ForumThreadBinaryDetails();
        }

        return details;
    }

    /**
     * Field Manager callback to permit the DataProvider to handle persistent storage of the columns it manages
     *
     * @param pcc
     * @throws com.selsaza.psnext.dbinterface.DBInterfaceException
     */
    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException
    {
        // The superclass handles the thread's own columns first, then the details travel in the
        // threadDetails column of the same row.
        super.processColumns( pcc );
        // now the details
        details = (ForumThreadBinaryDetails) processColumn( pcc,
                ForumThreadTable.threadDetails,
                details,
                false );
        // Whether or not the column yields details, the issue ends with non-null, attached
        // details. A missing column value is replaced by a fresh empty instance.
        if ( details != null )
        {
            details.attachObject( this );
        }
        else
        {
            this.details = new ForumThreadBinaryDetails();
            this.details.attachObject( this );
        }


    }

    /**
     * ObjectOutput mechanism writer.
     *
     * @param out
     * @throws IOException
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Version 3 adds the sequence number, version 4 the attributes, values and image text.
        // readExternal only reads them from streams of that version or later.
        out.writeInt( 4 /* Version */ );
        // The superclass data must come right after the version int, because readExternal reads
        // them in that order.
        super.writeExternal( out );
        //writes thread binary details
        out.writeObject( details );

        // From here the order must match readExternal exactly, field by field. Inserting or
        // reordering an item shifts every later read.
        out.writeLong( getThreadKey() );
        out.writeLong( getTaskId() );
        out.writeLong( getParentId() );
        out.writeLong( getForumId() );
        out.writeLong( getRootId() );
        out.writeLong( getLastReplyId() );
        out.writeLong( getAuthorId() );
        out.writeLong( getUserId() );
        out.writeObject( getTitle() );
        out.writeLong( getPostCount() );
        out.writeObject( getCreatedDate() );
        out.writeObject( getModifiedDate() );
        out.writeInt( getStatus() );
        // Writes the raw sortOrder field, not getSortOrder(), which is overridden to return the
        // computed status code.
        out.writeInt( sortOrder );
        out.writeInt( getVisibility() );
        out.writeLong( getIssueTypeId() );
        out.writeObject( getLastActivityDate() );
        out.writeObject( getDescription() );
        out.writeLong( getInternalLock() );
        out.writeLong( getSequenceNumber() );
        // The maps are written as fresh HashMap copies, so the stream holds their contents at this
        // moment.
        out.writeObject( new HashMap<String, Object>( attributes ) );
        out.writeObject( new HashMap<Object, Object>( values ) );
        out.writeObject( imageText );
    }

    /**
     * ObjectOutput mechanism reader.
     *
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The version is read first and decides which optional groups follow. The writer always
        // sends 4.
        int v = in.readInt(); /* Version */
        // Mirrors writeExternal: superclass data, then details, then the scalar fields in the
        // written order.
        super.readExternal( in );
        details = (ForumThreadBinaryDetails) in.readObject();
        // A stream below version 2 carries only the superclass data and the details, and the
        // scalar fields keep their current values.
        if ( v >= 2 )
        {
            setThreadKey( in.readLong() );
            setTaskId( in.readLong() );
            setParentId( in.readLong() );
            setForumId( in.readLong() );
            setRootId( in.readLong() );
            setLastReplyId( in.readLong() );
            setAuthorId( in.readLong() );
            setUserId( in.readLong() );
            setTitle( (String) in.readObject() );
            setPostCount( in.readLong() );
            setCreatedDate( (Date) in.readObject() );
            setModifiedDate( (Date) in.readObject() );
            setStatus( in.readInt() );
            setSortOrder( in.readInt() );
            setVisibility( in.readInt() );
            setIssueTypeId( in.readLong() );
            setLastActivityDate( (Date) in.readObject() );
            setDescription( (String) in.readObject() );
            if ( v >= 1 )
            {
                setInternalLock( in.readLong() );
            }
            // Streams of version 2 leave sequenceNumber at its current value, -1 for a new
            // instance.
            if ( v >= 3 )
            {
                setSequenceNumber( in.readLong() );
            }
            // Only version 4 carries the attributes, values and image text. For a version 3 stream
            // they keep their defaults: empty maps and "". The setters copy the maps read and
            // replace null values.
            if ( v >= 4 )
            {
                setAttributes( (Map<String, Object>) in.readObject() );
                setValues( (Map<Object, Object>) in.readObject() );
                setImageText( (String) in.readObject() );
            }
        }
        // Re-attaches the deserialized details to this instance, as processColumns does after a
        // database read.
        if ( details != null )
        {
            details.attachObject( this );
        }
    }

    /**
     * Resolves the stored identifiers into the objects of the sandbox.
     */
    public void resolveReferences(Sandbox sandbox)
    {
        // The creator is looked up only once. An already resolved creator is kept even if the
        // author id changes.
        if ( getAuthorId() != 0L && creator == null )
        {
            creator = sandbox.getUserList().findUser( getAuthorId() );
        }
        // The responsible is looked up again when it is missing, stale or the user id is 0, but
        // only a non-zero id is searched. For example, responsible 5 with user id 9 triggers a
        // lookup of 9, while user id 0 keeps whatever responsible is cached.
        if ( responsible == null || responsible.getPersonID() != getUserId() || getUserId() == 0 )
        {
            if ( getUserId() != 0L )
            {
                responsible = sandbox.getUserList().findUser( getUserId() );
            }
        }

        // Lets the details bind their own contents to the sandbox before the owners are resolved.
        details.applySandbox( sandbox );

        // The project is only searched in the sandbox, never loaded, and the task is looked up
        // only when that search succeeds. Use loadProject or loadTask to load them.
        if ( getParentId() != 0L && project == null )
        {
            project = sandbox.findProject( getParentId(), 0 );
            if ( project != null )
            {
                if ( getEffectiveTaskId() != 0L && task == null )
                {
                    task = project.findTaskById( getEffectiveTaskId() );
                }
            }
        }
        if ( getRootId() != 0L && organization == null )
        {
            // An organization id that the sandbox cannot find trips the Verify check.
            organization = sandbox.findOrganization( getRootId() );
            Verify.check( organization != null );
        }

        // setting the correct acl
        if ( project != null )
        {
            setAcl( project.getAcl( 0 ) );
        }
        else if ( organization != null )
        {
            setAcl( organization.getIssueAcl() );
        }

        // The issue type, when there is one, pushes its field data onto this issue as the last
        // step, after all references are in place.
        SettableType settableType = this.getType( sandbox );
        if ( settableType != null )
        {
            settableType.applyFieldData( sandbox, this );
        }
    }

    /**
     * Falls back to the parent id when there is no task id. For example, task 0 and parent 42 give
     * 42, while task 7 gives 7. loadTask and resolveReferences use this value as the key to look
     * up the task.
     */
    public long getEffectiveTaskId()
    {
        if ( getTaskId() != 0 )
            return getTaskId();
        else
            return getParentId();
    }

    /**
     * Unlike resolveReferences, this creates a Project for the parent id, registers it in the
     * sandbox and opens it, so it can reach the server. An already cached project is returned as
     * it is.
     */
    public Project loadProject(Sandbox sandbox)
    {
        if ( getParentId() != 0L && project == null )
        {
            project = new Project( sandbox );
            project.setSessionInfo( getParentId(), 0 );
            sandbox.addProject( project );
            if ( getEffectiveTaskId() != 0 )
            {
                project.openFullAnywhere();
                task = project.findTaskById( getEffectiveTaskId() );
            }
            else
            {
                project.openSkeletonAnywhere();
            }
        }
        return project;
    }

    public Task loadTask(Sandbox sandbox)
    {
        // Only runs when no task is cached and there is something to look for. An already loaded
        // project is opened before the task is searched in it.
        if ( task == null )
        {
            if ( getEffectiveTaskId() != 0 )
            {
                if ( project == null )
                {
                    // loadProject also looks up the task when it creates the project.
                    loadProject( sandbox );
                }
                else
                {
                    project.openAnywhere( -1L );
                    task = project.findTaskById( getEffectiveTaskId() );
                }

                // A task that cannot be found is replaced by a placeholder Task(true). This stops
                // later calls from searching again.
                if ( task == null )
                {
                    task = new Task( true );
                }
            }
        }
        // Returns the cached task only when its project id equals the effective task id. For
        // example, effective id 42 with a task whose getProjectId() is 42 returns it, and any
        // other value returns null.
        return ( (task != null) && ( (getEffectiveTaskId() == task.getProjectId()) ) ) ? task : null;
    }

    /**
     * Refreshes the fields that hold the resolved state of the object.
     */
    @Override
    public void refreshFields(Sandbox sandbox)
    {
        // All three entry points share resolveReferences. Cached creator, project and organization
        // are kept, so clear them first (as setProjectId and setOrganizationId do) for a fresh
        // lookup.
        resolveReferences( sandbox );
    }

    /** Binds a loaded issue to the sandbox: resolves its references there. */
    public void setSandbox(Sandbox sandbox)
    {
        resolveReferences( sandbox );
    }

    /** Resolves the owner (project, task, organization) again after its ids changed. */
    public void refreshOwner(Sandbox sandbox)
    {
        resolveReferences( sandbox );
    }

    /**
     * Loads on demand, so the first call may create and open the project through loadProject.
     */
    public Project getProject(Sandbox sandbox)
    {
        return loadProject( sandbox );
    }

    /**
     * Goes through loadTask, so it returns null unless the task matches the effective task id.
     */
    public Task getTask(Sandbox sandbox)
    {
        return loadTask( sandbox );
    }

    /**
     * Integrity check: looks up the creator and responsible users and records
     * the identifiers that could not be found.
     */
    @Override
    public void validateFields(
            Sandbox sandbox,
            ValidateRequirements require)
    {
        // Uses lookupUser instead of findUser and overwrites the cached creator, even with null.
        // Every id that is not found is recorded in require so the caller can fetch it.
        if ( getAuthorId() != 0L )
        {
            creator = sandbox.getUserList().lookupUser( getAuthorId() );
            if ( creator == null )
            {
                require.addIdOne( getAuthorId() );
            }
        }
        // The responsible follows the same rule: it is replaced on every call, and a missing id is
        // added to require.
        if ( getUserId() != 0L )
        {
            responsible = sandbox.getUserList().lookupUser( getUserId() );
            if ( responsible == null )
            {
                require.addIdOne( getUserId() );
            }
        }
    }

    public void setProject(Object object)
    {
        // A non-Project argument only trips the check and is then ignored. A project whose id
        // differs from the parent id is still stored after the second check fails.
        Verify.check( object instanceof Project );
        if ( object instanceof Project )
        {
            project = (Project) object;
            Verify.check( getParentId() == project.getInternalId() );
        }
    }

    public void setTask(Object object)
    {
        // The task's project replaces the cached project. The parent id must be that project's id,
        // and the check only reports a mismatch without undoing it.
        Verify.check( object instanceof Task );
        if ( object instanceof Task )
        {
            task = (Task) object;
            project = task.getProject();
            Verify.check( getParentId() == project.getInternalId() );
        }
    }

    public void setOrganization(Object object)
    {
        // Unlike setProject and setTask, a wrong type is ignored without a Verify check.
        if ( object instanceof Organization )
        {
            organization = (Organization) object;
            Verify.check( getRootId() == organization.getInternalId() );
        }
    }

    /**
     * @return field access identifier of this object in the Field manager.
     */
    @Override
    public int getFieldDataProviderId()
    {
        // Provider id 17 ties this object to its fields. Each nested field passes 17 as its first
        // constructor argument, and the sandbox lists for field lists and workflow items are also
        // fetched with 17.
        return 17;
    }

    /**
     * Obtains the user data block stored with this issue.
     *
     * @return
     */
    @Override
    public UserDataBlock getUserDataBlock()
    {
        // Null details mean there is no block at all. Otherwise the details create the block on
        // first use, bound to this issue.
        if ( details == null )
        {
            return null;
        }
        else
        {
            return details.getOrCreateUserData( this );
        }
    }

    /**
     * @param sandbox
     * @return
     */
    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
    {
        // The sandbox must be a Sandbox, since the cast is unconditional.
        return ( (Sandbox) sandbox ).getFieldListProvider( 17 );
    }

    @Override
    public ExtIterator getSummaryIterator()
    {
        return null;
    }

    @Override
    public long getInternalId()
    {
        // The thread key doubles as the internal id used by IDField, getStoredIssue and the delete
        // check in getStoredIssue.
        return getThreadKey();
    }

    @Override
    public boolean isUndoable()
    {
        return false;
    }

    public Organization getOrganization()
    {
        return organization;
    }

    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(long number)
    {
        sequenceNumber = number;
    }

    // The thread columns hold the issue's owners: the parent id is the project, the root id the
    // organization (see BasicForumThread.processColumns).

    public long getProjectId()
    {
        return getParentId();
    }

    public void setProjectId(long projectId)
    {
        // Setting a different project id drops a cached project that no longer matches, so the
        // next resolve finds the new one. A cached task is left untouched.
        setParentId( projectId );
        if ( project != null && project.getInternalId() != projectId )
        {
            project = null;
        }
    }

    public long getOrganizationId()
    {
        return getRootId();
    }

    public void setOrganizationId(long organizationId)
    {
        // Same rule as setProjectId: a cached organization with another id is dropped.
        setRootId( organizationId );
        if ( organization != null && organization.getInternalId() != organizationId )
        {
            organization = null;
        }
    }

    /**
     * Sets the task (or work package) the issue is linked to, 0 for none.
     */
    public void setTaskInternalId(long taskId)
    {
        setTaskId( taskId );
        // The cached task is always dropped, even when the id is unchanged.
        task = null;
    }

    /**
     * The work package of the issue: its task id when that is not the project itself; 0 when the
     * issue is not in a work package.
     */
    public long getWorkPackageId()
    {
        // A task id equal to the parent id means the issue sits on the project itself. For
        // example, parent 42 with task 42 gives 0, parent 42 with task 7 gives 7, and task 0 gives
        // 0.
        long taskId = getTaskId();
        return ( taskId != 0 && taskId != getParentId() ) ? taskId : 0L;
    }

    /**
     * The kind of thread: 2 for an issue, other values for plain forum threads.
     */
    public int getKind()
    {
        return getStatus();
    }

    /** The due date is kept in the issue's last activity date (column IssueDueDate). */
    public Date getDueDate()
    {
        return getLastActivityDate();
    }

    /** The priority is kept in the issue's visibility (column IssuePriority). */
    public int getPriority()
    {
        return getVisibility();
    }

    /** The responsible person is the issue's user id (column PersonID). */
    public long getResponsibleId()
    {
        return getUserId();
    }

    public void setResponsibleId(long personId)
    {
        // Only the id changes. The cached responsible object is refreshed by the next
        // resolveReferences, because its person id no longer matches.
        setUserId( personId );
    }

    /** The date of the last post, kept in the created date (column LastPostDate). */
    public Date getLastPostDate()
    {
        return getCreatedDate();
    }

    public void setLastPostDate(Date date)
    {
        setCreatedDate( date );
    }

    /**
     * Whole days the issue is past its due date as of now; 0 when it has no due date or is not
     * yet due.
     */
    public long getDelay()
    {
        // No due date means no delay.
        Date due = getDueDate();
        if ( due == null )
        {
            return 0L;
        }
        // Only whole elapsed days count, and future dates give 0. For example, a due date 2.5 days
        // ago gives 216000000 ms, which divided by 86400000 is 2. A due date tomorrow gives 0.
        long late = System.currentTimeMillis() - due.getTime();
        return ( late > 0L ) ? ( late / 86400000L ) : 0L;
    }

    /**
     * Writes the issue to the server as its DB state asks (remoteStateUpdate: 2 inserts, 3
     * updates, 4 deletes; a current or unloaded issue writes nothing) and marks it current.
     * Returns whether the save went through (not cancelled, no conflict or failure).
     */
    public boolean save(Sandbox sandbox)
    {
        // The shared save routine takes a list, so this issue is wrapped in a one-element list
        // together with the localized progress text.
        List objects = new ArrayList();
        objects.add( this );
        CollaborationDatabaseOperationResult result =
                CollaborationUtilities.saveObjectList( objects, resourceBundle.getString( "Saving_issue_" ) );
        // success flags a cancelled worker and changed a conflict or failure
        boolean written = !result.success && !result.changed;
        // References are re-resolved only after a successful write and only when a sandbox is
        // given. For example, success false and changed false give true and trigger a resolve,
        // while any set flag returns false with no resolve.
        if ( written && sandbox != null )
        {
            resolveReferences( sandbox );
        }
        return written;
    }

    /**
     * The issue as it is stored on the server (read afresh, references resolved), or null when
     * it was never saved or has been deleted.
     */
    public IssueObject getStoredIssue(Sandbox sandbox)
    {
        // An issue that is still in create state or has no id has nothing on the server to read.
        if ( getDBstate() == PersistentObject.DB_CREATE || getInternalId() == 0L )
        {
            return null;
        }
        // Always reads afresh through loadTopic. The result data is cast to an issue, so the topic
        // loaded for this id must be an IssueObject or null.
        CollaborationDatabaseOperationResult result = CollaborationUtilities.loadTopic( getInternalId() );
        return (IssueObject) result.data;
    }

    /**
     * Takes the details (workflow state and user data) of the copy stored on the server; an
     * issue that was never saved, or is being changed (locked by this user), keeps its own.
     */
    public void loadDetails(Sandbox sandbox)
    {
        // A modified issue keeps its own details and skips the server read entirely.
        IssueObject stored = isModified() ? null : getStoredIssue( sandbox );
        if ( stored != null )
        {
            // Adopts the stored copy's details object, then re-attaches it, because it was
            // attached to the stored copy.
            setDetails( stored.getDetails() );
            details.attachObject( this );
        }
    }

    /**
     * Exposes the internal id of the issue.
     */
    protected static class IDField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564482L;

        public IDField()
        {
            super();
        }

        public IDField(Sandbox sandbox)
        {
            // Provider 17, field id 26. Each nested field uses a different field id within
            // provider 17; the third argument varies between field kinds, for example 1 here, 16
            // for references.
            super( 17,
                    26,
                    1,
                    IssueObject.resourceBundle,
                    "IDFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // The id is shown as a decimal string, for example 123456 becomes "123456". There is
            // no storeData override here.
            return new FieldStringData( sandbox, Long.toString( ( ( IssueObject ) dataProvider ).getInternalId() ) );
        }

    } // IDField


    /**
     * Exposes the title of the issue.
     */
    protected static class TitleField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564482L;

        public TitleField()
        {
            super();
        }

        public TitleField(Sandbox sandbox)
        {
            super( 17,
                    0,
                    1,
                    IssueObject.resourceBundle,
                    "TitleFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            // Binds the field to the thread's title column. The other column-backed fields bind to
            // their own columns in the same way.
            setColumn( ForumThreadTable.title );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            return new FieldStringData( sandbox, ( ( IssueObject ) dataProvider ).getTitle() );
        }

        @Override
        public void storeData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                FieldData fieldData,
                Slot cachedColumn,
                FieldContext fieldContext)
                throws FieldPutDataException
        {
            if ( dataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) dataProvider;
                // keep the old value to restore it on failure
                String current = object.getTitle();
                // The new text is stored before the server call, so the rollback below has a value
                // to undo.
                object.setTitle( fieldData.format2( (FieldFormat) null ) );
                try
                {
                    // Unlike most of the other fields, this call is not skipped in API mode.
                    object.lockAndUpdateImmediate( sandbox, this );
                }
                catch (FieldPutDataException ex)
                {
                    object.setTitle( current );
                    throw ex;
                }
            }
        }

    } // TitleField

    /**
     * Exposes the priority of the issue, stored in the visibility column.
     */
    protected static class PriorityField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564483L;

        public PriorityField()
        {
            super();
        }

        public PriorityField(Sandbox sandbox)
        {
            super( 17,
                    1,
                    1,
                    IssueObject.resourceBundle,
                    "PriorityFld",
                    new FieldIntegerData( sandbox ),
                    FieldDataOperator.getDefault() );
            setColumn( ForumThreadTable.issuePriority );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // Priority is read straight from the visibility column.
            return new FieldIntegerData( sandbox, ( ( IssueObject ) dataProvider ).getVisibility() );
        }

        @Override
        public void storeData(
                FieldSandbox fieldSandbox,
                FieldDataProvider fieldDataProvider,
                FieldData fieldData,
                Slot slot,
                FieldContext fieldContext)
                throws FieldPutDataException
        {
            if ( fieldDataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) fieldDataProvider;
                // keep the old value to restore it on failure
                int current = object.getVisibility();
                // The numeric value is truncated to an int, so 2.9 becomes priority 2.
                object.setVisibility( (int) fieldData.getDoubleValue() );
                try
                {
                    if ( !Util.isApiMode() )
                    {
                        object.lockAndUpdateImmediate( fieldSandbox, this );
                    }
                }
                catch (FieldPutDataException ex)
                {
                    object.setVisibility( current );
                    throw ex;
                }
            }
        }

    } // PriorityField

    /**
     * Exposes the issue type, which determines the workflow of the issue.
     */
    protected static class IssueTypeField
            extends SettableType.SettableTypeField
            implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider,
            ValueMapProvider
    {
        public static final long serialVersionUID = -2755018106565564484L;

        public IssueTypeField()
        {
            super();
        }

        public IssueTypeField(Sandbox sandbox)
        {
            // The superclass builds the data holder. Field id 2, with null passed as its last
            // argument.
            super( sandbox,
                    17,
                    2,
                    IssueObject.resourceBundle,
                    "IssueTypeFld",
                    null );
        }

        @Override
        public boolean isWritable(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn,
                FieldContext fieldContext)
        {
            // Besides the superclass rules, the type can only be changed at access level 4.
            if ( !super.isWritable( sandbox, dataProvider, cachedColumn, fieldContext ) )
            {
                return false;
            }

            if ( dataProvider instanceof IssueObject )
            {
                if ( ( ( IssueObject ) dataProvider ).getAccessLevel() == 4 )
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void storeData(
                FieldSandbox fieldSandbox,
                FieldDataProvider dataProvider,
                FieldData fieldData,
                Slot cachedColumn,
                FieldContext fieldContext)
                throws FieldPutDataException
        {
            if ( dataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) dataProvider;
                // An empty choice, which getEditor offers first, clears the type to -1 without
                // looking at any IssueType.
                if ( Util.equalStrings( fieldData.toString(), "" ) )
                {
                    long current = object.getIssueTypeId();

                    object.setIssueTypeId( -1L );
                    if ( !Util.isApiMode() )
                    {
                        try
                        {
                            object.lockAndUpdateImmediate( fieldSandbox, this );
                        }
                        catch (FieldPutDataException ex)
                        {
                            object.setIssueTypeId( current );
                            throw ex;
                        }
                    }
                    return;
                }

                // Types are matched by display name, and the first type whose name equals the
                // input wins.
                Iterator iterator = ( (Sandbox) fieldSandbox ).getIssueTypes();

                while ( iterator.hasNext() )
                {
                    IssueType type = (IssueType) iterator.next();
                    if ( Util.equalStrings( type.getName(), fieldData.toString() ) )
                    {
                        // The permission check throws before anything changes, so a refused type
                        // leaves the issue untouched.
                        if ( !canUseIssueType( object, type ) )
                        {
                            throw new FieldPutDataException( "You do not have permissions to use this Type." );
                        }

                        long current = object.getIssueTypeId();

                        object.setIssueTypeId( type.getTypeId() );
                        // The workflow state is created or validated against the new type's
                        // workflow item before the server update.
                        object.refreshState( (Sandbox) fieldSandbox, true );

                        try
                        {
                            if ( !Util.isApiMode() )
                            {
                                // Outside API mode, action 36 is sent before and action 37 after
                                // the immediate update. The result of the first call is passed on
                                // to the second.
                                boolean isLocked = WorkFlowInfoProvider.Utilities.sendAction( ( Sandbox ) fieldSandbox,
                                        object,
                                        36,
                                        64L,
                                        false );
                                object.lockAndUpdateImmediate( fieldSandbox, this );
                                WorkFlowInfoProvider.Utilities.sendAction( ( Sandbox ) fieldSandbox,
                                        object,
                                        37,
                                        64L,
                                        isLocked );
                            }
                        }
                        catch (FieldPutDataException ex)
                        {
                            // Only the type id is restored on failure. The workflow state
                            // refreshed above is not rolled back.
                            object.setIssueTypeId( current );
                            throw ex;
                        }
                        // The new type's field data is applied only after the update succeeded.
                        type.applyFieldData( (Sandbox) fieldSandbox, dataProvider );
                        return;
                    }
                }

                // No type matched the input and the type id stays as it was. With a workflow item
                // the stored sort order becomes -1; otherwise a -1 read back through getSortOrder
                // is reset to 0.
                if ( object.getItem( (Sandbox) fieldSandbox ) != null )
                {
                    object.setSortOrder( -1 );
                }
                else
                {
                    if ( object.getSortOrder() == -1 )
                    {
                        object.setSortOrder( 0 );
                    }
                }
            }
        }

        /**
         * FieldGridCellRendererProvider interface implementation.
         *
         * @return
         */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer cellRendererContainer)
        {
            return new GridCellComboBoxRenderer();
        }

        /**
         * The editor used in field grids: a combo box listing the issue types
         * the issue may use, preceded by an empty entry.
         *
         * @param container
         * @return
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer container)
        {
            // Only an issue provider gets the type list. A null container or another provider gets
            // the null-provider text editor.
            if ( container != null )
            {
                FieldDataProvider provider = container.getProvider();
                if ( provider instanceof IssueObject )
                {
                    // Offers only the types that canUseIssueType allows for this issue. The empty
                    // first entry lets the user clear the type, which storeData stores as -1.
                    LinkedNodeList types = ( ( IssueObject ) provider ).listIssueTypes( container.getSandbox() );
                    types.addFirst( "" );
                    return new GridCellComboBoxEditor( new IteratorListModel( types.nodeIterator() ) );
                }
            }
            return new NullFDPGridCellTextEditor();
        }

    } // IssueTypeField

    public LinkedNodeList listIssueTypes(Sandbox sandbox)
    {
        // Returns a fresh list on every call, so getEditor can prepend its empty entry without
        // affecting anyone else.
        LinkedNodeList types = new LinkedNodeList();

        boolean mayManageIssues = Client.getCurrentUser().getPerson().getRights().hasRight( Rights.rightBit45Set )
                || Client.getCurrentUser().getPerson().getRights().hasRight( Rights.rightBit68Set );

        // Walks the sandbox's types for provider 17 and casts each one to IssueType.
        Iterator iterator = sandbox.getTypes( getFieldDataProviderId() ).iterator();

        while ( iterator.hasNext() )
        {
            IssueType type = (IssueType) iterator.next();

            // The same per-type check that IssueTypeField.storeData applies is used here, so the
            // editor never offers a type that storing would refuse.
            if ( canUseIssueType( this, type ) )
            {
                types.add( type );
            }
        }

        return types;
    }

    public static boolean canUseIssueType(FieldDataProvider provider, IssueType type)
    {
        // Each flag needs both a right bit and a product. bm covers issues with a parent id, bv
        // issues with a root id.
        boolean bm = ( Client.getRights().hasRight( Rights.rightBit45Set ) && Client.getRights().hasProduct( 6 ) );
        boolean bv = ( Client.getRights().hasRight( Rights.rightBit68Set ) && Client.getRights().hasProduct( 10 ) );
        int accessLevel;
        boolean valid;

        // A type that is not enabled in the current sandbox is refused whatever the rights.
        if ( type.isEnabled( Util.getSandbox() ) )
        {
            valid = false;
            FieldACL acl = type.getPermissions();
            // A type without permissions gives -1, which the final test accepts, so such types are
            // open to everyone.
            if ( acl == null )
            {
                accessLevel = -1;
            }
            else
            {
                // The type's ACL is cloned before binding, so its shared permissions are not bound
                // to this issue.
                acl = (FieldACL) acl.clone();
                acl.bindField( 17, 7 );
                acl.bind( provider, Util.getSandbox() );
                accessLevel = type.computeAccessLevel( acl );
            }

            // Three cases make the type usable whatever its ACL: it is the issue's current type,
            // bm is set and the issue has a parent id, or bv is set and it has a root id.
            if ( provider != null && provider instanceof IssueObject )
            {
                if ( ( ( IssueObject ) provider ).getIssueTypeId() == type.getTypeId() )
                {
                    valid = true;
                }

                if ( bm && ( ( IssueObject ) provider ).getParentId() > 0 )
                {
                    valid = true;
                }

                if ( bv && ( ( IssueObject ) provider ).getRootId() > 0 )
                {
                    valid = true;
                }
            }

            // For example, an ACL level of 2 on a type the issue does not already use, without bm
            // or bv, gives false, while level 3 gives true.
            if ( ( accessLevel >= 3 ) || ( accessLevel == -1 ) || valid )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Exposes the due date, stored as the last activity date.
     */
    protected static class DueDateField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564485L;

        public DueDateField()
        {
            super();
        }

        public DueDateField(Sandbox sandbox)
        {
            super( 17,
                    3,
                    1,
                    IssueObject.resourceBundle,
                    "DueDateFld",
                    new FieldDateData( sandbox ),
                    FieldDataOperator.getDefault() );
            setColumn( ForumThreadTable.issueDueDate );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // Without a due date the field reports no data, and null is returned.
            if ( ( ( IssueObject ) dataProvider ).getLastActivityDate() != null )
            {
                return new FieldDateData( sandbox,
                        ( ( IssueObject ) dataProvider ).getLastActivityDate().getTime(),
                        true );
            }
            return null;
        }

        @Override
        public void storeData(
                FieldSandbox fieldSandbox,
                FieldDataProvider fieldDataProvider,
                FieldData fieldData,
                Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            // Input that is not FieldDateData is ignored without error, and the date is left as it
            // was.
            if ( fieldDataProvider instanceof IssueObject && fieldData instanceof FieldDateData )
            {
                IssueObject object = (IssueObject) fieldDataProvider;
                // keep the old value to restore it on failure
                Date current = object.getLastActivityDate();
                // The date value is taken as milliseconds from the field data's long value.
                object.setLastActivityDate( new Date( ( (FieldDateData) fieldData ).getLongValue() ) );
                try
                {
                    if ( !Util.isApiMode() )
                    {
                        object.lockAndUpdateImmediate( fieldSandbox, this );
                    }
                }
                catch (FieldPutDataException ex)
                {
                    object.setLastActivityDate( current );
                    throw ex;
                }
            }
        }

    } // DueDateField

    /**
     * Exposes the description of the issue.
     */
    protected static class DescriptionField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564486L;

        public DescriptionField()
        {
            super();
        }

        public DescriptionField(Sandbox sandbox)
        {
            super( 17,
                    4,
                    1,
                    IssueObject.resourceBundle,
                    "DescriptionFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            setColumn( ForumThreadTable.issueDescription );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // Reads the description property, which the field binds to the issueDescription
            // column.
            return new FieldStringData( sandbox, ( ( IssueObject ) dataProvider ).getDescription() );
        }

        @Override
        public void storeData(
                FieldSandbox fieldSandbox,
                FieldDataProvider fieldDataProvider,
                FieldData fieldData,
                Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if ( fieldDataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) fieldDataProvider;
                // keep the old value to restore it on failure
                String current = object.getDescription();

                // Like the title, the text is stored unformatted, with a null format, before the
                // update attempt.
                object.setDescription( fieldData.format2( (FieldFormat) null ) );
                try
                {
                    if ( !Util.isApiMode() )
                    {
                        object.lockAndUpdateImmediate( fieldSandbox, this );
                    }
                }
                catch (FieldPutDataException ex)
                {
                    object.setDescription( current );
                    throw ex;
                }
            }
        }

    } // DescriptionField

    /**
     * Exposes the open/closed status of the issue.
     */
    protected static class StatusField
            extends DefaultField
            implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider
    {

        public static final long serialVersionUID = -2755018106565564487L;

        public StatusField()
        {
            super();
        }

        public StatusField(Sandbox sandbox)
        {
            super( 17,
                    5,
                    1,
                    IssueObject.resourceBundle,
                    "StatusFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            String stat;
            // Status code 0 maps to Open, 1 to Closed, and any other code to Unknown.
            switch ( ( ( IssueObject ) dataProvider ).getStatusCode( (Sandbox) sandbox ) )
            {
                case 0:
                    stat = IssueObject.resourceBundle.getString( "Open" );
                    break;
                case 1:
                    stat = IssueObject.resourceBundle.getString( "Closed" );
                    break;
                default:
                    stat = IssueObject.resourceBundle.getString( "Unknown" );
            }
            return new FieldStringData( sandbox, stat );
        }

        @Override
        public boolean isWritable(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn,
                FieldContext fieldContext)
        {
            // The superclass may veto first. After that, an issue type with a workflow item blocks
            // manual status changes, because the status then comes from the workflow node.
            if ( !super.isWritable( sandbox, dataProvider, cachedColumn, fieldContext ) )
            {
                return false;
            }

            if ( dataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) dataProvider;
                // Checks the item's node list, not the state, so a type with a workflow blocks
                // writes even before a workflow state exists.
                if ( object.getWorkFlowStateList( (Sandbox) sandbox ) != null )
                {
                    return false;
                }
                // Writing needs access level 3 or higher.
                if ( object.getAccessLevel() >= 3 )
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void storeData(
                FieldSandbox fieldSandbox,
                FieldDataProvider fieldDataProvider,
                FieldData fieldData,
                Slot slot,
                FieldContext fieldContext) throws FieldPutDataException
        {
            if ( fieldDataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) fieldDataProvider;
                int code = -1;

                String open = IssueObject.resourceBundle.getString( "Open" );
                String closed = IssueObject.resourceBundle.getString( "Closed" );

                // The input is compared against the localized Open and Closed texts, giving code 0
                // or 1.
                if ( Util.equalStrings( open, fieldData.toString() ) )
                {
                    code = 0;
                }
                else if ( Util.equalStrings( closed, fieldData.toString() ) )
                {
                    code = 1;
                }

                // Text that matches neither label is ignored without storing anything.
                if ( code == -1 )
                {
                    return;
                }

                // keep the old value to restore it on failure
                int current = object.getSortOrder();
                // The code goes into the sort order. It is visible again through getSortOrder only
                // while no workflow node exists, since computeStatus falls back to the stored
                // value.
                object.setSortOrder( code );
                try
                {
                    if ( !Util.isApiMode() )
                    {
                        object.lockAndUpdateImmediate( fieldSandbox, this );
                    }
                }
                catch (FieldPutDataException ex)
                {
                    object.setSortOrder( current );
                    throw ex;
                }
            }
        }

        /**
         * FieldGridCellRendererProvider interface implementation.
         *
         * @return
         */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer cellRendererContainer)
        {
            return new GridCellComboBoxRenderer();
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer container)
        {

            // The editor offers exactly the two localized labels that storeData recognizes.
            if ( container != null && container.getProvider() instanceof IssueObject )
            {
                LinkedNodeList states = new LinkedNodeList();
                String open = IssueObject.resourceBundle.getString( "Open" );
                String closed = IssueObject.resourceBundle.getString( "Closed" );
                states.add( open );
                states.add( closed );
                return new GridCellComboBoxEditor( new IteratorListModel( states.nodeIterator() ) );
            }
            else
            {
                return new NullFDPGridCellTextEditor();
            }
        }

    } // StatusField

    /**
     * Tells whether the issue is still open.
     */
    protected static class OpenField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564488L;

        public OpenField()
        {
            super();
        }

        public OpenField(Sandbox sandbox)
        {
            super( 17,
                    6,
                    1,
                    IssueObject.resourceBundle,
                    "OpenFld",
                    new FieldBooleanData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // Anything other than code 1 counts as open, including Unknown codes.
            return
                    new FieldBooleanData( sandbox,
                            (( IssueObject ) dataProvider ).getStatusCode( ( Sandbox ) sandbox ) != 1 );
        }

    } // OpenField

    /**
     * Tells whether some of the possible responsibles lack the permissions to see the issue.
     */
    protected static class MissingResponsiblePermissionsField extends DefaultField
    {
        public static final long serialVersionUID =  -2755018106565564488L;

        public MissingResponsiblePermissionsField()
        {
            super();
        }

        public MissingResponsiblePermissionsField(Sandbox sandbox)
        {
            super(
                    17,
                    36,
                    1,
                    IssueObject.resourceBundle,
                    "MissingResponsiblePermissionsFieldFld",
                    new FieldBooleanData(sandbox),
                    FieldDataOperator.getDefault());
            setOptionOne(true);
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // The whole access walk runs on each fetch. See isMissingResponsiblePermission.
            return new FieldBooleanData(sandbox, ((IssueObject)dataProvider).isMissingResponsiblePermission());
        }

    } //MissingResponsiblePermissionsField

    /**
     * Exposes the creator of the issue; it cannot be changed.
     */
    protected static class CreatorField
            extends UserNameField
    {

        public static final long serialVersionUID = -2755018106565564489L;

        public CreatorField()
        {
            super();
        }

        public CreatorField(Sandbox sandbox)
        {
            super( sandbox,
                    17,
                    7,
                    1,
                    IssueObject.resourceBundle,
                    "CreatorFld",
                    null );
            setOptionOne( true );
        }

        @Override
        public BasicUser lookupUser(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                // Returns the cached creator, which stays null until resolveReferences or
                // validateFields has run.
                return ( (IssueObject) dataProvider ).creator;
            }
            else
            {
                return null;
            }
        }

        @Override
        public void setUser(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                BasicUser user)
        {
            // silently ignore setting
        }
    } // CreatorField

    /**
     * Exposes the creation date, stored as the modified date.
     */
    protected static class CreateDateField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564490L;

        public CreateDateField()
        {
            super();
        }

        public CreateDateField(Sandbox sandbox)
        {
            super( 17,
                    8,
                    1,
                    IssueObject.resourceBundle,
                    "CreateDateFld",
                    new FieldDateData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
            setColumn( ForumThreadTable.createDate );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // Shows the modified date. It must be set here, because getTime is called on it
            // directly.
            return new FieldDateData( sandbox,
                    ( ( IssueObject ) dataProvider ).getModifiedDate().getTime(),
                    true );
        }

    } // CreateDateField

    /**
     * Exposes the responsibles of the issue: the users allowed to perform the
     * current workflow step, or the assigned responsible when there is no workflow.
     */
    protected static class ResponsibleField
            extends DefaultField
            implements FieldGridCellEditorProvider,
            FieldGridCellRendererProvider
    {

        public static final long serialVersionUID = -2755018106565564491L;

        public ResponsibleField()
        {
            super();
        }

        public ResponsibleField(Sandbox sandbox)
        {
            // Field id 9. The value is a list of strings, so more than one responsible can be
            // shown.
            super( 17,
                    9,
                    637534721,
                    IssueObject.resourceBundle,
                    "ResponsibleFld",
                    new FieldListData( sandbox, new FieldStringData( sandbox ) ),
                    FieldDataOperator.getDefault() );
        }

        @Override
        public boolean isWritable(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn,
                FieldContext fieldContext)
        {
            // The list can be edited only at access level 3 or higher, and only for issues without
            // a workflow item.
            if ( super.isWritable( sandbox, dataProvider, cachedColumn, fieldContext ) && ( dataProvider instanceof IssueObject ) )
            {
                IssueObject object = (IssueObject) dataProvider;

                if ( object.getAccessLevel() >= 3 )
                {

                    if ( object.getItem( (Sandbox) sandbox ) != null )
                    {
                        return false; // the workflow controls the assignment of responsibles
                    }
                    else
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox,
                                   FieldDataProvider dataProvider,
                                   Slot cachedColumn)
        {
            // A fresh list is built on each fetch, and it stays empty when the provider is not an
            // issue.
            FieldListData fieldListData = new FieldListData( sandbox, new FieldStringData( sandbox ) );

            if ( dataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) dataProvider;
                // With a current node, the responsibles are all users of the sandbox who may
                // Perform under that node's ACL.
                if ( object.getCurrentNode( (Sandbox) sandbox ) != null )
                {
                    FieldACL acl = object.getCurrentAcl( (Sandbox) sandbox );
                    if ( acl != null )
                    {
                        // The ACL is applied to this issue, so its field-based items resolve to
                        // this issue's users.
                        acl = (FieldACL) acl.clone(); // the shared acl must not be changed
                        acl.applyFieldAccess( dataProvider, (Sandbox) sandbox );
                        Iterator users = sandbox.getUserList().users();
                        for ( ; users.hasNext(); )
                        {
                            BasicUser basicUser = (BasicUser) users.next();
                            if ( AccessControlManager.forIssues().allows( basicUser, acl, "Perform" ) )
                            {
                                // Each entry carries the display name together with the user's
                                // internal id.
                                fieldListData.addValue( new FieldStringData
                                        . WithID( sandbox,
                                        basicUser.getDisplayName2(),
                                        basicUser.getInternalId() ) );
                            }
                        }
                    }
                } // end if any current node
                else
                {
                    // Without a current node, the single cached responsible is shown, or nothing
                    // when it is not resolved.
                    if ( object.responsible != null )
                    {
                        fieldListData.addValue( new FieldStringData.WithID( sandbox,
                                object.responsible.getDisplayName2(),
                                object.responsible.getInternalId() ) );
                    }
                }
            }

            return fieldListData;
        }

        @Override
        public void storeData(FieldSandbox fieldSandbox,
                              FieldDataProvider fieldDataProvider,
                              FieldData fieldData,
                              Slot slot,
                              FieldContext fieldContext)
                throws FieldPutDataException
        {
            // No value is taken from fieldData. The method only runs the immediate update outside
            // API mode and rethrows its failure.
            if ( fieldDataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) fieldDataProvider;
                try
                {
                    if ( !Util.isApiMode() )
                    {
                        object.lockAndUpdateImmediate( fieldSandbox, this );
                    }
                }
                catch (FieldPutDataException ex)
                {
                    throw ex;
                }
            }
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer cellRendererContainer)
        {
            // Issues get a text renderer with a button; other providers use the default renderer.
            if ( cellRendererContainer.getProvider() instanceof IssueObject )
            {
                return new GridCellWithButtonRenderer( new GridCellTextRenderer(), 1 );
            }
            
            return 	super.getRenderer(cellRendererContainer);            
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer container)
        {
            final Sandbox sandbox = container.getSandbox();
            FieldDataProvider dataProvider = container.getProvider();

            if ( dataProvider instanceof IssueObject )
            {
                final IssueObject issue = (IssueObject) dataProvider;
                // The text cannot be typed into; responsibles change only through the button's
                // dialog.
                final FieldGridTextEditor textEditor = new FieldGridTextEditor( sandbox );

                textEditor.getTextField().setEditable( false );

                // A workflow issue opens the responsible people dialog, and afterwards the editor
                // shows the stored value again instead of committing.
                if ( issue.getItem( sandbox ) != null )
                {
                    final GridCellWithButtonEditor responsibleEditor = new GridCellWithButtonEditor( textEditor, false );

                    ( responsibleEditor.getButton() ).addActionListener( new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent evt)
                        {
                            // The provider is fetched from the container again when the button is
                            // pressed, not from the issue captured when the editor was built.
                            new ResponsiblePeopleDialog( (IssueObject) container.getProvider(), false ).show();
                            responsibleEditor.resetValue();
                        }

                    } );
                    return responsibleEditor;
                }
                else
                {// this is not a workflow issue use the responsible chooser directly
                    // Without a workflow the chooser dialog edits the responsible directly, and
                    // only an accepted choice is committed and sent to the server.
                    final GridCellWithButtonEditor responsibleEditor = new GridCellWithButtonEditor( textEditor, false );

                    ( responsibleEditor.getButton() ).addActionListener( new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent evt)
                        {
                            ResponsibleChooserDialog rcd = new ResponsibleChooserDialog( (IssueObject) container.getProvider() );
                            rcd.show();
                            if ( rcd.accepted )
                            {
                                responsibleEditor.commitValue();
                                responsibleEditor.fireValueChanged();
                                try
                                {
                                    if ( !Util.isApiMode() )
                                    {
                                        // A failed update is reported, not thrown, because this
                                        // runs in an action listener. The committed value stays in
                                        // the editor.
                                        issue.lockAndUpdateImmediate( sandbox, ResponsibleField.this );
                                    }
                                }
                                catch (Throwable t)
                                {
                                    ErrorProcessing.report( t );
                                }
                            }
                            else
                            {
                                // A cancelled choice restores the editor's original value.
                                responsibleEditor.resetValue();
                            }
                        }

                    } );
                    return responsibleEditor;
                }

            }
            else
            {
                return new NullFDPGridCellTextEditor();
            }
        }

    } // ResponsibleField

    /**
     * Exposes the date of the last posting, stored as the created date.
     */
    protected static class LastPostingField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564492L;

        public LastPostingField()
        {
            super();
        }

        public LastPostingField(Sandbox sandbox)
        {
            super( 17,
                    10,
                    1,
                    IssueObject.resourceBundle,
                    "LastPostingFld",
                    new FieldDateData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
            setColumn( ForumThreadTable.lastPostDate );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // The last posting date is held in the created date, which must be set, since getTime
            // is called on it.
            return new FieldDateData( sandbox,
                    ( ( IssueObject ) dataProvider ).getCreatedDate().getTime(),
                    true );
        }

    } // LastPostingField

    /**
     * Exposes the number of postings. Column postingsCount houses this field.
     */
    protected static class PostingsField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564493L;

        public PostingsField()
        {
            super();
        }

        public PostingsField(Sandbox sandbox)
        {
            super( 17,
                    11,
                    1,
                    IssueObject.resourceBundle,
                    "PostingsFld",
                    new FieldIntegerData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
            setColumn( ForumThreadTable.postingsCount );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // The long post count is narrowed to an int for the integer field data.
            return
                    new FieldIntegerData( sandbox,
                            (int) ( ( IssueObject ) dataProvider ).getPostCount() );
        }

    } // PostingsField

    /**
     * Exposes the name of the organization, work package or project the issue belongs to.
     */
    protected static class ThreadParentField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564494L;

        public ThreadParentField()
        {
            super();
        }

        public ThreadParentField(Sandbox sandbox)
        {
            super( 17,
                    12,
                    1,
                    IssueObject.resourceBundle,
                    "ThreadParentFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // The owner is checked in a fixed order: organization, then work package, then
            // project.
            IssueObject object = (IssueObject) dataProvider;
            String parent;
            // A root id is shown as the cached organization's name. The organization is not loaded
            // here, so an unresolved one is reported as not accessible.
            if ( object.getRootId() != 0 )
            {
                if ( object.organization != null )
                {
                    parent = object.getOrganization().getName();
                }
                else
                {
                    parent = IssueObject.resourceBundle.getString( "_Organization_Not_accessible_" );
                }
            }
            else if ( object.getTaskId() != 0 )
            {
                // loadTask may open the project. A null task or a task without a work package is
                // reported as not accessible.
                Task task = object.loadTask( (Sandbox) sandbox );
                if ( ( task == null ) || ( task.getWorkPackage() == null ) )
                {
                    parent = IssueObject.resourceBundle.getString( "_Workpackage_Not_accessible_" );
                }
                else
                {
                    parent = task.getWorkPackage().getDisplayName();
                }
            }
            else if ( object.getParentId() != 0 )
            {
                // loadProject may create and open the project, so this fetch can reach the server.
                Project project = object.loadProject( (Sandbox) sandbox );
                if ( project != null )
                {
                    parent = project.getName();
                }
                else
                {
                    parent = IssueObject.resourceBundle.getString( "_Project_Not_accessible_" );
                }
            }
            else
            {
                parent = IssueObject.resourceBundle.getString( "Unknown1" );
            }

            return new FieldStringData( sandbox, parent );
        }

    } // ThreadParentField

    /**
     * Exposes the kind of location the issue belongs to.
     */
    protected static class ThreadLocationField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564495L;

        public ThreadLocationField()
        {
            super();
        }

        public ThreadLocationField(Sandbox sandbox)
        {
            super( 17,
                    13,
                    1,
                    IssueObject.resourceBundle,
                    "ThreadLocationFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            IssueObject object = (IssueObject) dataProvider;
            String location;
            // Uses the same precedence as ThreadParentField, so the location kind always matches
            // the name that field shows.
            if ( object.getRootId() != 0 )
            {
                location = IssueObject.resourceBundle.getString( "Organization" );
            }
            else if ( object.getTaskId() != 0 )
            {
                location = IssueObject.resourceBundle.getString( "Workpackage" );
            }
            else if ( object.getParentId() != 0 )
            {
                location = IssueObject.resourceBundle.getString( "Project" );
            }
            else
            {
                location = IssueObject.resourceBundle.getString( "Unknown" );
            }

            return new FieldStringData( sandbox, location );
        }

    } // ThreadLocationField

    /**
     * Tells whether the issue belongs directly to a project.
     */
    protected static class ProjectThreadField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564496L;

        public ProjectThreadField()
        {
            super();
        }

        public ProjectThreadField(Sandbox sandbox)
        {
            super( 17,
                    14,
                    1,
                    IssueObject.resourceBundle,
                    "ProjectThreadFld",
                    new FieldBooleanData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            IssueObject object = (IssueObject) dataProvider;
            // True only for a parent id with no task id. The three boolean location fields test
            // their ids independently, so more than one can be true at once.
            return
                    new FieldBooleanData( sandbox,
                            ( ( object.getParentId() != 0 )
                            && ( object.getTaskId() == 0 ) ) );
        }

    } // ProjectThreadField

    /**
     * Tells whether the issue belongs to a work package.
     */
    protected static class WorkpackageThreadField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564497L;

        public WorkpackageThreadField()
        {
            super();
        }

        public WorkpackageThreadField(Sandbox sandbox)
        {
            super( 17,
                    15,
                    1,
                    IssueObject.resourceBundle,
                    "WorkpackageThreadFld",
                    new FieldBooleanData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            IssueObject object = (IssueObject) dataProvider;
            // Any non-zero task id counts, including one equal to the parent id.
            return
                    new FieldBooleanData( sandbox, object.getTaskId() != 0 );
        }

    } // WorkpackageThreadField

    /**
     * Tells whether the issue belongs to an organization.
     */
    protected static class OrganizationThreadField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564498L;

        public OrganizationThreadField()
        {
            super();
        }

        public OrganizationThreadField(Sandbox sandbox)
        {
            super( 17,
                    16,
                    1,
                    IssueObject.resourceBundle,
                    "OrganizationThreadFld",
                    new FieldBooleanData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            IssueObject object = (IssueObject) dataProvider;
            return new FieldBooleanData( sandbox, object.getRootId() != 0 );
        }

    } // OrganizationThreadField

    /**
     * Reference to the project the issue belongs to.
     */
    protected static class ProjectRefField
            extends ReferenceField
    {

        public static final long serialVersionUID = 8457050054730058972L;

        public ProjectRefField()
        {
            super();
        }

        public ProjectRefField(Sandbox sandbox)
        {
            // Field id 17 within provider 17. Reference fields pass 16 as the third argument.
            super( 17,
                    17,
                    16,
                    IssueObject.resourceBundle,
                    "ProjectRefFld",
                    new FieldReferenceData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public String getLabelName(boolean addFlag)
        {
            // The label is a fixed text, whatever addFlag says.
            return "[" + ("Project") + "]";
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                // Loading the target may create and open the project through loadProject.
                return ( (IssueObject) dataProvider ).loadProject( (Sandbox) sandbox );
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if ( sandbox instanceof Sandbox )
            {
                // The possible targets come from field list provider 1.
                return ( (Sandbox) sandbox ).getFieldListProvider( 1 ).elements();
            }
            else
            {
                return null;
            }
        }

    } // ProjectRefField

    /**
     * Reference to the work package the issue belongs to.
     */
    protected static class WorkPackageRefField
            extends ReferenceField
    {

        public static final long serialVersionUID = 8457050054730058973L;

        public WorkPackageRefField()
        {
            super();
        }

        public WorkPackageRefField(Sandbox sandbox)
        {
            super( 17,
                    18,
                    16,
                    IssueObject.resourceBundle,
                    "WorkPackageRefFld",
                    new FieldReferenceData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox,
                                    FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                // Uses loadTask, so a task that does not match the effective task id resolves to
                // null.
                return ( (IssueObject) dataProvider ).loadTask( (Sandbox) sandbox );
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if ( sandbox instanceof Sandbox )
            {
                // The possible targets come from field list provider 2.
                return ( (Sandbox) sandbox ).getFieldListProvider( 2 ).elements();
            }
            return null;
        }

    } // WorkPackageRefField

    /**
     * Reference to the organization the issue belongs to.
     */
    protected static class OrganizationRefField
            extends ReferenceField
    {

        public static final long serialVersionUID = 8457050054730058974L;

        public OrganizationRefField()
        {
            super();
        }

        public OrganizationRefField(Sandbox sandbox)
        {
            super( 17,
                    19,
                    16,
                    IssueObject.resourceBundle,
                    "OrganizationRefFld",
                    new FieldReferenceData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                // Returns only the cached organization; nothing is loaded.
                return ( (IssueObject) dataProvider ).organization;
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if ( sandbox instanceof Sandbox )
            {
                // The possible targets come from field list provider 7.
                return ( (Sandbox) sandbox ).getFieldListProvider( 7 ).elements();
            }
            else
            {
                return null;
            }
        }

    } // OrganizationRefField

    /**
     * Reference to the creator of the issue.
     */
    protected static class CreatorRefField
            extends ReferenceField
    {

        public static final long serialVersionUID = 8457050054730058975L;

        public CreatorRefField()
        {
            super();
        }

        public CreatorRefField(Sandbox sandbox)
        {
            super( 17,
                    20,
                    16,
                    IssueObject.resourceBundle,
                    "CreatorRefFld",
                    new FieldReferenceData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                // Returns only the cached creator; nothing is loaded.
                return ( (IssueObject) dataProvider ).creator;
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if ( sandbox instanceof Sandbox )
            {
                // Creator and responsible both take their targets from field list provider 10.
                return ( (Sandbox) sandbox ).getFieldListProvider( 10 ).elements();
            }
            else
            {
                return null;
            }
        }

    } // CreatorRefField

    /**
     * Reference to the responsible of the issue.
     */
    protected static class ResponsibleRefField
            extends ReferenceField
    {

        public static final long serialVersionUID = 8457050054730058976L;

        public ResponsibleRefField()
        {
            super();
        }

        public ResponsibleRefField(Sandbox sandbox)
        {
            super( 17,
                    21,
                    16,
                    IssueObject.resourceBundle,
                    "ResponsibleRefFld",
                    new FieldReferenceData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public boolean isLoop()
        {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                // The cached responsible, as resolved by resolveReferences or validateFields.
                return ( (IssueObject) dataProvider ).responsible;
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if ( sandbox instanceof Sandbox )
            {
                return ( (Sandbox) sandbox ).getFieldListProvider( 10 ).elements();
            }
            else
            {
                return null;
            }
        }

    } // ResponsibleRefField

    /**
     * Reference to the issues of a data provider.
     */
    public static class IssuesReferenceField
            extends ReferenceField
    {

        public static final long serialVersionUID = 6805925807617500387L;

        public IssuesReferenceField()
        {
            super();
        }

        public IssuesReferenceField(FieldSandbox sandbox,
                                    int fieldProviderId,
                                    int projectReferenceFieldId)
        {
            // Uses the issue bundle and the key "IssuesRef" unless a subclass supplies its own.
            this( sandbox, fieldProviderId, projectReferenceFieldId, IssueObject.resourceBundle, "IssuesRef" );
        }

        public IssuesReferenceField(FieldSandbox sandbox,
                                    int fieldProviderId,
                                    int projectReferenceFieldId,
                                    ResourceBundle resourceBundle,
                                    String refField)
        {
            // The provider id and field id come from the caller, so any provider can carry a
            // reference to its issues.
            super( fieldProviderId,
                    projectReferenceFieldId,
                    16,
                    resourceBundle,
                    refField,
                    null,
                    new FieldReferenceData( sandbox ),
                    FieldDataOperator.getDefault() );
        }

        @Override
        public String getLabelName(boolean addFlag)
        {
            return "[" + ("Issue") + "]";
        }

        @Override
        public boolean isLoop()
        {
            // Reports a loop, matching the target below, which is an iterator over many issues and
            // not a single object.
            return true;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider dataProvider)
        {
            if ( sandbox instanceof Sandbox )
            {
                // The sandbox's issue cache supplies the issues belonging to the given data
                // provider.
                return ( (Sandbox) sandbox ).getIssueCache().iteratorFor( dataProvider );
            }

            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox)
        {
            if ( sandbox instanceof Sandbox )
            {
                // The possible targets are the issues themselves, from field list provider 17.
                return ( (Sandbox) sandbox ).getFieldListProvider( 17 ).elements();
            }

            return null;
        }

    } // IssuesReferenceField

    /**
     * Reference to all the issues of a data provider.
     */
    public static class AllIssuesReferenceField
            extends IssuesReferenceField
    {

        public static final long serialVersionUID = 6805925807617500388L;

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider dataProvider)
        {
            if ( sandbox instanceof Sandbox )
            {
                // Unlike the parent class, it asks the cache for the issues by owner.
                return ( (Sandbox) sandbox ).getIssueCache().iteratorForOwner( dataProvider );
            }
            return null;
        }

        public AllIssuesReferenceField(FieldSandbox sandbox,
                                       int fieldProviderId,
                                       int projectReferenceFieldId)
        {
            super( sandbox, fieldProviderId, projectReferenceFieldId, IssueObject.resourceBundle, "_All_Issues_" );
        }

        @Override
        public String getLabelName(boolean addFlag)
        {
            return "[" + ("All Issues") + "]";
        }

    } // AllIssuesReferenceField

    /**
     * Exposes the name of the issue's workflow item. Lists of known items serve as its choices.
     */
    protected static class WorkFlowField
            extends DefaultField
            implements ValueMapProvider
    {

        public static final long serialVersionUID = -2755018106565564485L;

        public WorkFlowField()
        {
            super();
        }

        public WorkFlowField(Sandbox sandbox)
        {
            // Field id 23, with a different third argument than the plain fields.
            super( 17,
                    23,
                    33554433,
                    IssueObject.resourceBundle,
                    "WorkFlowFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedField)
        {
            if ( dataProvider instanceof IssueObject )
            {
                IssueObject obj = (IssueObject) dataProvider;

                // Null when the issue has no workflow item, including issues whose workflow state
                // has not been created yet.
                WorkFlowItem item = obj.getItem( (Sandbox) sandbox );
                if ( item != null )
                {
                    return new FieldStringData( sandbox, item.getName() );
                }
            }

            return null;
        }

        @Override
        public List getValueList()
        {
            // Returns null when there is no current sandbox, unlike getValueMap, which returns an
            // empty map.
            if ( Util.getSandbox() != null )
            {
                return Util.getSandbox().getWorkFlowItems( getProviderId() );
            }

            return null;
        }

        @Override
        public Map getValueMap()
        {
            HashMap items = new HashMap();

            if ( Util.getSandbox() != null )
            {
                List loadedItems = Util.getSandbox().getWorkFlowItems( getProviderId() );

                if ( loadedItems != null )
                {
                    Iterator iterator = loadedItems.iterator();

                    while ( iterator.hasNext() )
                    {
                        WorkFlowItem item = (WorkFlowItem) iterator.next();

                        // Maps each item's internal id, boxed as a Long, to its name.
                        items.put( new Long( item.getInternalId() ), item.getName() );
                    }
                }
            }

            return items;
        }

    }

    protected static class WorkFlowStateField
            extends com.selsaza.psnext.workflow.WorkFlowStateField
    {

        public static final long serialVersionUID = -2755018106565564485L;

        public WorkFlowStateField()
        {
            super();
        }

        public WorkFlowStateField(Sandbox sandbox)
        {
            // Field id 24. The superclass does the state handling through listStates and setState.
            super( sandbox,
                    17,
                    24,
                    IssueObject.resourceBundle,
                    "WorkFlowStateFld" );
        }

        @Override
        public List listStates(Sandbox sandbox, FieldDataProvider dataProvider)
        {
            if ( dataProvider instanceof IssueObject )
            {
                IssueObject obj = (IssueObject) dataProvider;

                // Lists every node of the type's workflow item, not just the nodes reachable from
                // the current one.
                return obj.getWorkFlowStateList( sandbox );
            }

            return null;
        }

        @Override
        public void setState(Sandbox sandbox,
                             FieldDataProvider dataProvider,
                             WorkFlowNode node) throws FieldPutDataException
        {
            IssueObject obj = (IssueObject) dataProvider;

            WorkFlowItem item = obj.getItem( sandbox );
            WorkFlowState state = obj.getState( sandbox );

            // Without an item or state there is nothing to move, so the call is ignored.
            if ( item == null || state == null )
            {
                return;
            }

            // The move is made in the name of the current person, and only a successful move is
            // saved.
            boolean moved = state.moveToNode( Client.getCurrentUser().getPersonID(),
                    node,
                    item,
                    2,
                    null );

            if ( moved )
            {
                try
                {
                    if ( !Util.isApiMode() )
                    {
                        obj.lockAndUpdateImmediate( sandbox, this );
                    }
                }
                catch (FieldPutDataException ex)
                {
                    throw ex;
                }
            }
        }

        @Override
        public boolean isWritable(
                FieldSandbox fs,
                FieldDataProvider fdp,
                Slot s,
                FieldContext fc)
        {
            if ( !super.isWritable( fs, fdp, s, fc ) )
            {
                return false;
            }

            if ( fdp instanceof IssueObject )
            {
                IssueObject obj = (IssueObject) fdp;

                // Only access level 4 may set the state, and only when the workflow has more than
                // one node. A single-node workflow is never writable here.
                if ( obj.getAccessLevel() == 4 )
                {
                    LinkedNodeList nodes = obj.getWorkFlowStateList( Util.getSandbox() );

                    if ( nodes != null )
                    {
                        if ( nodes.size() > 1 )
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

    }

    protected static class WorkFlowStateVoteField
            extends com.selsaza.psnext.workflow.WorkFlowStateVoteField
    {

        public static final long serialVersionUID = 1L;

        public WorkFlowStateVoteField()
        {
            super();
        }

        public WorkFlowStateVoteField(Sandbox sandbox)
        {
            super( sandbox,
                    17,
                    37,
                    IssueObject.resourceBundle,
                    "WorkFlowStateVoteFld" );
            // The label is cleared after construction.
            setLabel( (String) null );
        }

    }

    protected static class LastWorkFlowUpdateDateField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564492L;

        public LastWorkFlowUpdateDateField()
        {
            super();
        }

        public LastWorkFlowUpdateDateField(Sandbox sandbox)
        {
            super( 17,
                    30,
                    1,
                    IssueObject.resourceBundle,
                    "LastWorkFlowStateUpdateDate",
                    new FieldDateData( sandbox ),
                    FieldDataOperator.getDefault() );
            // The label is cleared after construction.
            setLabel( (String) null );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            // -1 is passed on when no workflow state, history or usable entry is found.
            long date = -1;

            if ( dataProvider instanceof IssueObject )
            {
                IssueObject obj = (IssueObject) dataProvider;

                WorkFlowState state = obj.getWorkFlowState( (Sandbox) sandbox );
                if ( state != null )
                {
                    List list = state.getHistory();
                    if ( list != null && !list.isEmpty() )
                    {
                        WorkFlowState.WorkFlowNodeState nodeState = null;
                        // Starts past the last entry, so previous() returns the newest history
                        // entry first.
                        ListIterator iterator = list.listIterator( list.size() );

                        // walk back to the latest entry that was not recalled or rejected
                        while ( iterator.hasPrevious() && nodeState == null )
                        {
                            nodeState = (WorkFlowState.WorkFlowNodeState) iterator.previous();

                            switch ( nodeState.getType() )
                            {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    // Types 0 to 3 supply the date and end the walk, because
                                    // nodeState stays non-null.
                                    date = nodeState.getDate().toMillis();
                                    break;
                                case 4:
                                case 5:
                                    // Types 4 and 5 reset nodeState, so the walk goes on to the
                                    // next older entry.
                                    nodeState = null;
                                    break;
                                // Any other type also ends the walk, but without a date, leaving
                                // -1.
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            return new FieldDateData( sandbox, date, true );
        }

    }

    protected static class WorkFlowPrevStateField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018111115564485L;

        public WorkFlowPrevStateField()
        {
            super();
        }

        public WorkFlowPrevStateField(Sandbox sandbox)
        {
            super( 17,
                    25,
                    33554433,
                    IssueObject.resourceBundle,
                    "WorkFlowPrevStateFld",
                    new FieldStringData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox,
                                   FieldDataProvider dataProvider,
                                   Slot cachedField)
        {
            if ( dataProvider instanceof IssueObject )
            {
                IssueObject obj = (IssueObject) dataProvider;

                // Null when there is no type, state or previous state; the field then reports no
                // data.
                String prevState = obj.getLastStateName( (Sandbox) sandbox );
                if ( prevState != null )
                {
                    return new FieldStringData( sandbox, prevState );
                }
            }
            return null;
        }

    }

    /**
     * FDPH support
     */
    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox)
    {
        // A new holder is created on every call.
        return new FDPHolder.IssuesHolder( sandbox, this );
    }

    /**
     * Returns the display name of the responsible, or an empty string.
     */
    public String getResponsibleName()
    {
        // Tries one refresh when the responsible is missing. It returns "" when the responsible is
        // still unresolved.
        if ( responsible == null )
        {
            refreshFields( Util.getSandbox() );
        }
        if ( responsible != null )
        {
            return responsible.getDisplayName2();
        }
        else
        {
            return "";
        }
    }

    /**
     * Retrieves a formatted list string with all names of possible responsibles.
     *
     * @return The formatted list of responsible names.
     */
    public String getResponsibleNamesText()
    {
        // Joins the sorted names with "; ", so the names X and Y become "X; Y", and no names give
        // "".
        StringBuffer resources = new StringBuffer();
        boolean isFirst = true;

        List names = getResponsibleNames();
        for ( Iterator iterator = names.iterator(); iterator.hasNext(); )
        {
            String item = (String) iterator.next();
            if ( isFirst )
            {
                isFirst = false;
            }
            else
            {
                resources.append( "; " );
            }
            resources.append( item );
        }

        return resources.toString();
    }

    /**
     * Retrieves all names of possible responsibles for this issue according to the ACL.
     *
     * @return The sorted list of responsible names.
     */
    public List getResponsibleNames()
    {
        ArrayList resources = new ArrayList();
        Iterator iterator;

        // The TreeSet removes duplicate names and sorts them with the utility string comparator.
        TreeSet sortedList = new TreeSet( Util.stringComparator );

        AccessControlManager manager = AccessControlManager.forIssues();
        FieldACL acl = getCurrentAcl( Util.getSandbox() );

        // Without an ACL for the current node there are no responsibles, and an empty list is
        // returned.
        if ( acl == null )
        {
            return resources;
        }
        // The shared ACL is cloned before this issue's field access and user items are applied to
        // it.
        acl = (FieldACL) acl.clone();
        refreshFields( Util.getSandbox() );
        acl.applyFieldAccess( this, Util.getSandbox() );
        acl.applyUserItems( Util.getSandbox() );

        if ( acl != null )
        {
            iterator = acl.itemIterator();

            while ( iterator.hasNext() )
            {
                AccessItem item = (AccessItem) iterator.next();
                // keep the group and user items allowed to perform

                if ( ( item.getType() == 3 || item.getType() == 5 )
                        && manager.itemAllows( item, "Perform" ) )
                {
                    // Type 5 items are named from the user list and skipped when the user is
                    // unknown; type 3 items use their own name.
                    if ( item.getType() == 5 )
                    {
                        BasicUser basicUser = Util.getSandbox().getUserList().getUser( item.getAccessId() );
                        if ( basicUser != null )
                        {
                            sortedList.add( basicUser.getDisplayName2() );
                        }
                    }
                    else
                    {
                        sortedList.add( item.getName() );
                    }
                }
            } // while()
        } // if()
        resources.addAll( sortedList );

        return resources;
    }

    /**
     * Retrieves the ids of the users allowed to perform the current step of this issue.
     */
    @Override
    public List listResponsiblePeople(Sandbox sandbox)
    {
        // Ids are returned as decimal strings, one for each sandbox user who may Perform under the
        // cloned node ACL.
        ArrayList ids = new ArrayList();
        FieldACL acl = getCurrentAcl( sandbox );
        if ( acl != null )
        {
            acl = (FieldACL) acl.clone();
            acl.applyFieldAccess( this, sandbox );
            Iterator users = sandbox.getUserList().users();
            while ( users.hasNext() )
            {
                BasicUser basicUser = (BasicUser) users.next();
                if ( AccessControlManager.forIssues().allows( basicUser, acl, "Perform" ) )
                {
                    ids.add( Long.toString( basicUser.getInternalId() ) );
                }
            }
        }
        return ids;
    }

    /**
     * Retrieves a formatted string with all names allowed to perform on this issue.
     *
     * @return The formatted list of allowed names.
     */
    public String getAllowedNamesText()
    {
        StringBuffer resources = new StringBuffer();
        AccessControlManager acm = AccessControlManager.forIssues();
        FieldACL acl = getCurrentAcl( Util.getSandbox() );

        // No ACL for the current node gives an empty text.
        if ( acl == null )
        {
            return "";
        }
        acl = (FieldACL) acl.clone();
        refreshFields( Util.getSandbox() );
        acl.applyFieldAccess( this, Util.getSandbox() );

        boolean isFirst = true;
        AccessItem item;
        Iterator iterator;
        TreeSet sortedList = new TreeSet( Util.stringComparator );

        if ( acl != null )
        {
            iterator = acl.itemIterator();
            while ( iterator.hasNext() )
            {
                item = (AccessItem) iterator.next();
                // Organization items count only when they allow Perform. Type 6 is shown by the
                // organization's name and skipped if the sandbox cannot find it; other
                // organization items use their own name.
                if ( item.isOrg() )
                {
                    if ( !acm.itemAllows( item, "Perform" ) )
                    {
                        continue;
                    }
                    if ( item.getType() == 6 )
                    {
                        Organization org = Util.getSandbox().findOrganization( item.getAccessId() );
                        if ( org != null )
                        {
                            sortedList.add( org.getName() );
                        }
                    }
                    else
                    {
                        sortedList.add( item.getName() );
                    }
                }

                // User items are named through the user list and skipped when the user is unknown.
                if ( item.isUser() && acm.itemAllows( item, "Perform" ) )
                {
                    BasicUser basicUser = Util.getSandbox().getUserList().getUser( item.getAccessId() );
                    if ( basicUser != null )
                    {
                        sortedList.add( basicUser.getDisplayName2() );
                    }
                }
                // items of type -99 are listed by their name
                if ( item.getType() == -99 )
                {
                    sortedList.add( item.getName() );
                }
            } // while()

            // the list is now sorted, print the list out
            for ( Iterator iterator1 = sortedList.iterator(); iterator1.hasNext(); )
            {
                String str = (String) iterator1.next();
                if ( isFirst )
                {
                    isFirst = false;
                }
                else
                {
                    resources.append( "; " );
                }
                resources.append( str );
            }
        } // if()
        return resources.toString();
    }

    /**
     * Computes the access level (0 to 4) that an ACL grants through the given
     * access control manager.
     *
     * @param acm
     * @param acl
     * @return
     */
    public static int accessLevelFor(AccessControlManager acm,
                                     ACL acl)
    {
        // Every level above 1 also needs product 1. Without it the ladder stops at 1 even when all
        // keys are granted.
        boolean enterprise = Client.getRights().hasProduct( 1 );

        if ( acm.getBundleName().equalsIgnoreCase( "AccessProjectBundle" ) ||
                acm.getBundleName().equalsIgnoreCase( "AccessProjectWPBundle" ) )
        {
            // Each step requires the previous one. For example, I1 and I2 granted with product 1,
            // but no I3, give 2; I1, I2 and I3 without product 1 give 1; no I1 gives 0.
            if ( !(acl.hasAccess( acm, "I1" )) )
            {
                return 0;
            }
            if ( !(acl.hasAccess( acm, "I2" ) && enterprise) )
            {
                return 1;
            }
            if ( !(acl.hasAccess( acm, "I3" ) && enterprise) )
            {
                return 2;
            }
            if ( !(acl.hasAccess( acm, "I4" ) && enterprise) )
            {
                return 3;
            }
            return 4;
        }
        else
        {
            // Same ladder with the CL keys. For example, CL1 to CL4 all granted with product 1
            // give 4.
            if ( !(acl.hasAccess( acm, "CL1" )) )
            {
                return 0;
            }
            if ( !(acl.hasAccess( acm, "CL2" ) && enterprise) )
            {
                return 1;
            }
            if ( !(acl.hasAccess( acm, "CL3" ) && enterprise) )
            {
                return 2;
            }
            if ( !(acl.hasAccess( acm, "CL4" ) && enterprise) )
            {
                return 3;
            }
            return 4;
        }
    }

    /**
     * Checks whether the current user may perform according to the given ACL.
     *
     * @param acl The ACL to check.
     * @return Boolean
     */
    private Boolean hasPerformAccess(FieldACL acl)
    {
        AccessControlManager permission = AccessControlManager.forIssues();
        // Works on a clone, with references refreshed first, so that field-based items resolve
        // against this issue's current users.
        acl = (FieldACL) acl.clone(); // the shared acl must not be changed
        refreshFields( Util.getSandbox() );
        acl.applyFieldAccess( this, Util.getSandbox() );

        // Returns a boxed Boolean so checkPerformRights can combine it with a result that may be
        // null.
        return ( new Boolean ( permission.allowsCurrentUser( acl, "Perform" ) ) );
    }

    /**
     * Retrieves the field ACL of the current node.
     */
    public FieldACL getFieldAcl(Sandbox sandbox)
    {
        // Passes the acting user id in the nodeId position. getWorkFlowNode uses that value only
        // as the user id for ensureWorkFlowState.
        return getTransitionAcl( sandbox, getActingUserId() );
    }

    /**
     * Returns a copy of the ACL bound to this issue when it needs resolution.
     */
    private FieldACL resolveAcl(
            Sandbox sandbox,
            FieldACL acl)
    {
        // Only ACLs with field items are cloned and bound. Others are returned shared and must not
        // be changed by callers.
        if ( acl != null && acl.hasFieldItems() )
        {
            acl = (FieldACL) acl.clone();
            acl.applyFieldAccess( this, sandbox );
        }
        return acl;
    }

    /**
     * Retrieves the ACL of the node, else of the workflow item, else of the issue type.
     */
    public FieldACL getTransitionAcl(
            Sandbox sandbox,
            long nodeId)
    {
        // Without an issue type there is no ACL at all.
        IssueType issueType = getIssueType( sandbox );
        if ( issueType == null )
        {
            return null;
        }

        WorkFlowNode node = getWorkFlowNode( sandbox, nodeId );

        // Falls back in order: the node's ACL, then the workflow item's form ACL, then the type's
        // responsible ACL, and null when none is set.
        if ( node == null || node.getAcl() == null )
        {
            WorkFlowItem item = getItem( sandbox );
            if ( ( item != null ) && ( item.getFormAcl() != null ) )
            {
                return resolveAcl( sandbox, item.getFormAcl() );
            }
            else
            {
                if ( issueType.getResponsible() != null )
                {
                    return resolveAcl( sandbox, issueType.getResponsible() );
                }
            }
        }
        else
        {
            return resolveAcl( sandbox, node.getAcl() );
        }

        return null;
    }

    /**
     * Retrieves the ACL that defines the responsibles of this issue.
     */
    public FieldACL getCurrentAcl(Sandbox sandbox)
    {
        return getNodeAcl( sandbox, getActingUserId() );
    }

    /**
     * Retrieves the responsible ACL of the node, else of the workflow item, else of the issue type.
     */
    public FieldACL getNodeAcl(
            Sandbox sandbox,
            long nodeId)
    {
        // Same precedence as getTransitionAcl, but using the node's second ACL and the item's form
        // display ACL.
        IssueType issueType = getIssueType( sandbox );
        if ( issueType == null )
        {
            return null;
        }
        // first test the Acl set at the node (secondAcl)
        WorkFlowNode node = getWorkFlowNode( sandbox, nodeId );
        if ( node == null || node.getSecondAcl() == null )
        {
            WorkFlowItem item = getItem( sandbox );
            if ( ( item != null ) && ( item.getFormDisplayAcl() != null ) )
            {
                // These ACLs are returned shared and unbound. That is why every caller clones them
                // before calling applyFieldAccess.
                return item.getFormDisplayAcl();
            }
            else
            {
                if ( issueType.getResponsible() != null )
                {
                    return issueType.getResponsible();
                }
            }
        }
        else
        {
            return node.getSecondAcl();
        }

        return null;
    }

    @Override
    public int getSortOrder()
    {
        // The sort order seen by callers is the computed status, not the stored field.
        // writeExternal writes the stored field directly.
        return getStatusCode( Util.getSandbox() );
    }

    /**
     * Returns the status of the issue: 1 when the current node is terminal, 0 otherwise.
     *
     * @return The status.
     */
    public int getStatusCode(Sandbox sandbox)
    {
        return computeStatus( sandbox, getActingUserId() );
    }

    public int computeStatus(
            Sandbox sandbox,
            long nodeId)
    {
        // A terminal workflow node gives 1 and any other node 0. For example, a node with
        // isTerminal() true shows the issue as Closed.
        if ( sandbox != null )
        {
            WorkFlowNode node = getWorkFlowNode( sandbox, nodeId );
            if ( node != null )
            {
                if ( node.isTerminal() )
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        }

        // Without a sandbox or a current node, the stored sort order is the status, which is the
        // value StatusField.storeData sets.
        return super.getSortOrder();
    }

    /**
     * The access level granted by the rights of the user and by the ACLs of the
     * project, work package or organization of the issue.
     */
    public int getBaseAccessLevel()
    {
        int access = 0;

        // The right bits paired with product 1 grant full access outright: bit 45 for project
        // issues and bit 68 for organization issues.
        if ( getParentId() > 0 &&
                Client.getCurrentUser()
                        .getPerson()
                        .getRights()
                        .hasRight( Rights.rightBit45Set ) && Client.getRights().hasProduct( 1 ) )
        {
            return 4;
        }

        if ( getRootId() > 0 &&
                Client.getCurrentUser()
                        .getPerson()
                        .getRights()
                        .hasRight( Rights.rightBit68Set ) && Client.getRights().hasProduct( 1 ) )
        {
            return 4;
        }

        // The work package ACL is graded with the work package manager, and access keeps the
        // higher of the levels found.
        if ( secondaryAcl != null )
        {
            int t = accessLevelFor( AccessControlManager.forWorkPackages(), getSecondaryAcl() );

            if ( t > access )
            {
                access = t;
            }
        }

        ACL acl = getAcl();
        // When the ACL has not been resolved, the project open in the sandbox context lends its
        // lock ACL, but only when it is this issue's project.
        if ( ( acl == null ) && ( getParentId() > 0 ) )
        {// fall back on the acl of the open project
            Sandbox sandbox = Util.getSandbox();
            if ( sandbox != null )
            {
                Project project = sandbox.getProject( sandbox.contextId );
                if ( ( project != null ) &&
                        ( project.getInternalId() == getParentId() ) )
                {
                    acl = project.applyLock( 0 );
                }
            }
        }
        if ( acl != null )
        {
            int t = access;

            // Project issues grade the ACL with the project manager, and others with the
            // organization manager. For example, work package level 2 and project level 3 give 3.
            if ( getParentId() > 0 )
            {
                t = accessLevelFor( AccessControlManager.forProjects(), acl );
            }
            else
            {
                t = accessLevelFor( AccessControlManager.forOrganizations(), acl );
            }

            if ( t > access )
            {
                access = t;
            }
        }

        return access;
    }

    /**
     * The access level of the user for this issue.
     */
    public int getAccessLevel()
    {
        // Applies the rule that makes a new issue read-only for others. getStrictAccessLevel
        // passes true, which skips that rule.
        return computeAccessLevel( false );
    }

    public int getStrictAccessLevel()
    {
        return computeAccessLevel( true );
    }

    /**
     * Computes the access level of the user for this issue from the base access
     * level and the field ACL of the current node.
     */
    public int computeAccessLevel(boolean disableLoopCheck)
    {
        int access = getBaseAccessLevel();

        // Full access from the base level is final, and the field ACL is not consulted.
        if ( access == 4 )
        {
            return access;
        }
        FieldACL fieldAcl = getFieldAcl( Util.getSandbox() );

        // a new issue without workflow gives only read access to anybody but its author and responsible
        boolean isNew = ( getStatus() == 2 );
        // Status 2 without a workflow item limits access to 1 for everyone except the author and
        // the responsible. Passing true for disableLoopCheck turns this rule off.
        boolean isNewAndNotMine = ( isNew &&
                ( getItem( Util.getSandbox() ) == null ) &&
                !( disableLoopCheck ||
                        getAuthorId() == Client.getCurrentUser().getPersonID() ||
                        getUserIdUnchecked() == Client.getCurrentUser().getPersonID() ) );

        if ( isNewAndNotMine )
        {
            return 1;
        }

        // Without a field ACL the base level stands.
        if ( fieldAcl == null )
        {
            return access;
        }

        fieldAcl = (FieldACL) fieldAcl.clone(); // the shared acl must not be changed
        refreshFields( Util.getSandbox() );
        fieldAcl.applyFieldAccess( this, Util.getSandbox() );

        // The field ACL's level replaces the base level instead of taking the higher one. For
        // example, base 3 with a field ACL level of 1 gives 1.
        access = accessLevelFor( AccessControlManager.forIssueFields(), fieldAcl );

        return access;
    }

    /**
     * Tells whether the issue may be edited.
     */
    public boolean canEdit()
    {
        // Both the base level and the effective level must exceed 2. For example, base 3 with a
        // field ACL level of 2 cannot edit.
        if ( getBaseAccessLevel() > 2 )
        {
            return getAccessLevel() > 2;
        }
        else
        {
            return false;
        }
    }

    /**
     * Retrieves the assigned WorkFlowItem or null if none.
     */
    @Override
    public WorkFlowItem getItem(Sandbox sandbox)
    {
        if ( details == null )
        {
            return null;
        }

        IssueType issueType = getIssueType( sandbox );
        if ( issueType == null )
        {
            return null;
        }

        // The item is reported only once a workflow state exists, so a new issue whose state has
        // not been created yet reports no item.
        if ( details.getWorkflowState() == null )
        {
            return null;
        }

        // The item is looked up by the type's workflow item id among the items for provider 17.
        return sandbox.getWorkFlowItems(17).findByInternalId( issueType.getWorkFlowItemId() );
    }

    /**
     * Retrieves the workflow state of this issue or null if none.
     */
    @Override
    public WorkFlowState getState(Sandbox sandbox)
    {
        if ( details == null )
        {
            return null;
        }

        IssueType issueType = getIssueType( sandbox );
        if ( issueType == null )
        {
            return null;
        }

        // Returns the details' state as it is, without creating or validating it.
        return details.getWorkflowState();
    }

    /**
     * Retrieves the current workflow node.
     */
    @Override
    public WorkFlowNode getNode(Sandbox sandbox)
    {
        return getCurrentNode( sandbox );
    }

    /**
     * Retrieves the nodes recorded in the workflow history of this issue or null.
     */
    @Override
    public List getAssignees(Sandbox sandbox)
    {
        List responsible = null;

        WorkFlowItem item = getItem( sandbox );
        if ( item == null )
        {
            // Null, not an empty list, when there is no item or state.
            return null;
        }

        WorkFlowState state = getState( sandbox );
        if ( state == null )
        {
            return null;
        }

        List nodes = state.getHistoryNodeIds();
        if ( nodes != null && nodes.size() > 0 )
        {
            responsible = new ArrayList();
            Long current;

            for ( Iterator it = nodes.iterator(); it.hasNext(); )
            {
                current = (Long) it.next();
                // Each recorded node id is looked up in the item, so ids the item no longer has
                // appear as null entries.
                responsible.add( item.findNodeById( current.longValue() ) );
            }
        }

        return responsible;
    }

    /**
     * Uses the current node and acl to determine whether the user may act on the issue.
     */
    @Override
    public Boolean isActive3()
    {
        return checkPerformRights( true );
    }

    public Boolean checkPerformRights(boolean clientRightImmunity)
    {
        // Null means there is no ACL to judge by, which differs from false (an ACL that denies
        // Perform).
        FieldACL acl = getCurrentAcl( Util.getSandbox() );

        if ( acl == null )
        {
            return null;
        }
        boolean clientRightsGrant = true;
        // With immunity requested, the client must also hold product 1. For example, no product 1
        // gives false even when the ACL allows Perform.
        if ( clientRightImmunity )
        {
            clientRightsGrant = Client.getRights().hasProduct( 1 );
        }
        return clientRightsGrant && hasPerformAccess( acl );
    }

    public WorkFlowState getWorkFlowState(Sandbox sandbox)
    {
        return getState( sandbox );
    }

    /**
     * Locks the issue, checks that its state did not change since it was loaded
     * and performs the given workflow action.
     *
     * @return whether an action was performed
     */
    @Override
    public boolean isActionAllowed(
            Sandbox sandbox,
            int actionIndex)
    {
        long stateIndex;
        CollaborationDataCache cache = sandbox.getCollaborationCache();
        WorkFlowNode node;
        WorkFlowAction action;
        IssueObject copy;
        String nodeName;

        // The wait cursor must be popped on every return path, and each branch below does so.
        CursorMgr.pushWaitCursor();

        // The node id is remembered before locking, so it can be compared with the freshly locked
        // copy.
        stateIndex = getCurrentNodeId();

        // Locking returns the issue as currently stored, and null means it was deleted.
        copy = CollaborationUtilities.lockIssue( this );
        if ( copy == null )
        {
            CursorMgr.popCursor();

            MessageDialog.showNotice( Client.getMainFrame(),
                    ForumIssuePanel.resources,
                    "This_issue_has_been_deleted" );

            return false;
        }

        // Another user holds the lock. Their name is shown and nothing changes.
        if ( !copy.isLockedByCurrentUser() )
        {
            CursorMgr.popCursor();

            MessageDialog.showNotice(
                    Client.getMainFrame(),
                    ForumIssuePanel.resources.getString( "This_issue_is_currently_locked" ) +
                            copy.getLockHoldingUserName() +
                            ForumIssuePanel.resources.getString( "_You_cannot_edit_this_issue" ) );

            return false;
        }

        // The fresh copy's data, including its shared details, replaces this issue's before the
        // node check.
        copyFrom( copy );
        if ( details != null )
        {
            details.attachObject( this );
        }

        // the state may have been advanced by another transaction
        if ( copy.getCurrentNodeId() != stateIndex )
        {
            // The action is abandoned, the node name is shown, listeners are told that issues
            // changed, and the lock taken above is released.
            CursorMgr.popCursor();

            node = copy.getCurrentNode( sandbox );
            nodeName = "Unknown";
            if ( node != null )
            {
                nodeName = node.getName();
            }
            MessageDialog.showNotice(
                    Client.getMainFrame(),
                    ForumIssuePanel.resources.getString( "Since_it_was_loaded_this" ) + nodeName +
                            ForumIssuePanel.resources.getString( "_Your_action_has_been_aborted_" ) );
            cache.fireIssueEvent( true );

            CollaborationUtilities.unlockThread( this );
            return false;
        }

        // executeAction may return null when no action advanced the state. The pending save below
        // still runs either way.
        action = executeAction( sandbox, actionIndex );

        // The issue is queued and saved through the collaboration cache right away.
        cache.addPendingIssueUpdate( this );

        cache.savePendingChanges();

        // The lock is released only while one is held.
        if ( getInternalLock() > 0 )
        {
            CollaborationUtilities.unlockThread( this );
        }
        try
        {
            // Event 37 with context 64 is dispatched after the save. A dispatch failure is shown
            // to the user and does not undo the action.
            sandbox.getEventDispatcher().dispatch( new WorkflowActionEvent( 37,
                    sandbox,
                    this,
                    action,
                    64L ) );
        }
        catch (ExtException ex)
        {
            MessageDialog.showMessage( ForumFilePanel.resourceBundle.getString( "Exception_sending_work_flow" ) + ex.getMessage(),
                    1 );
        }

        cache.fireIssueEvent( true );

        CursorMgr.popCursor();

        // True only when an action was performed.
        return action != null;
    }

    /**
     * Retrieves a readable name for this issue.
     */
    @Override
    public String getLabel()
    {
        return getTitle();
    }

    /**
     * Performs the given action (or the first possible one when -1) from the
     * current node of the issue's workflow.
     *
     * @return WorkFlowAction The action performed, or null.
     */
    public WorkFlowAction executeAction(
            Sandbox sandbox,
            int action)
    {
        WorkFlowAction matchAction = null;
        long itemId;
        WorkFlowItem item;
        WorkFlowNode node;
        long stateId;
        LinkedNodeList nodeActions;
        Iterator iterator;
        WorkFlowState state;

        // Makes sure a workflow state exists, or validates the existing one, before actions are
        // looked up.
        refreshState( sandbox, false );

        IssueType issueType = getIssueType( sandbox );
        // A missing type or a non-positive workflow item id means there are no actions to perform.
        if ( ( issueType == null ) || ( itemId = issueType.getWorkFlowItemId() ) <= 0 )
        {
            return matchAction;
        }

        state = getDetails().getWorkflowState();
        if ( state == null )
        {
            return matchAction;
        }

        // Actions are taken from the node of the latest state.
        stateId = state.getLatestNodeId();

        item = sandbox.getWorkFlowItems(17).findByInternalId( itemId );
        if ( item == null )
        {
            return matchAction;
        }

        node = item.findNodeById( stateId );
        if ( node == null )
        {
            return matchAction;
        }

        nodeActions = node.getActions();

        iterator = nodeActions.iterator();
        // The first listed action whose index matches, or any action when -1 is given, that
        // advance accepts is performed. An exception is shown and the search moves on to the next
        // candidate.
        while ( iterator.hasNext() )
        {
            matchAction = (WorkFlowAction) iterator.next();
            if ( ( matchAction.getActionIndex() == action ) || ( action == -1 ) )
            {
                try
                {
                    if ( state.advance( getInternalLock(),
                            action,
                            matchAction,
                            item,
                            this,
                            this,
                            64L ) )
                    {
                        // Model change 182 is fired only after a successful advance.
                        sandbox.getModelNotifier().fireChange( (Object) null, 182 );

                        return matchAction;
                    }
                }
                catch (ExtException ex)
                {
                    MessageDialog.showMessage( ForumIssuePanel.resources.getString( "Exception_sending_work_flow" ) + ex.getMessage(),
                            1 );
                }
            }
        }

        // Reached when no candidate advanced, even if matchAction was set during the loop.
        return null;
    }

    public void refreshState(
            Sandbox sandbox,
            boolean reset)
    {
        // Uses the acting user id, so the current client user becomes the state's user when a new
        // state is created.
        ensureWorkFlowState( sandbox, reset, getActingUserId() );
    }

    /**
     * Creates the workflow state of the issue when missing, otherwise makes sure it is valid.
     */
    public void ensureWorkFlowState(
            Sandbox sandbox,
            boolean force,
            long userId)
    {
        WorkFlowItem item;
        WorkFlowState state;
        IssueType type;
        if ( details == null )
        {
            return;
        }

        type = getIssueType( sandbox );

        // Does nothing without a type, or when the type's workflow item is not among provider 17's
        // items.
        if ( type != null )
        {
            item = sandbox.getWorkFlowItems(17).findByInternalId( type.getWorkFlowItemId() );
            state = details.getWorkflowState();

            if ( item != null )
            {
                if ( state == null )
                {
                    // A missing state is created for the item and the given user. An existing one
                    // is checked against the item instead.
                    details.setWorkflowState( new WorkFlowState( item, userId ) );
                }
                else
                {
                    state.ensureValidState( sandbox, item );
                }
            }
        }
    }

    /**
     * Retrieves the node of the latest state.
     */
    public WorkFlowNode getWorkFlowNode(
            Sandbox sandbox,
            long userId)
    {
        if ( details == null )
        {
            return null;
        }

        IssueType issueType = getIssueType( sandbox );
        if ( issueType == null )
        {
            return null;
        }

        // Unlike ensureWorkFlowState, this never creates a state. No state means no node.
        WorkFlowState state = details.getWorkflowState();

        if ( state == null )
        {
            return null;
        }

        // Validation runs before the latest node id is read, so the id reflects any correction
        // that ensureValidState made.
        ensureWorkFlowState( sandbox, false, userId );
        long stateId = state.getLatestNodeId();

        WorkFlowItem item = sandbox.getWorkFlowItems(17).findByInternalId( issueType.getWorkFlowItemId() );
        if ( item != null )
        {
            return item.findNodeById( stateId );
        }
        else
        {
            return null;
        }
    }

    private long getActingUserId()
    {
        // Outside the client and API mode the fixed value -7 is used, because no current user
        // applies there.
        long acting = -7;
        if ( Util.isClient() || Util.isApiMode() )
        {
            acting = Client.getCurrentUser().getInternalID();
        }

        return acting;
    }

    /**
     * Retrieves the node that corresponds to the current WorkFlowState.
     */
    public WorkFlowNode getCurrentNode(Sandbox sandbox)
    {
        return getWorkFlowNode( sandbox, getActingUserId() );
    }

    /**
     * Retrieves the nodes of the workflow item of this issue.
     */
    public LinkedNodeList getWorkFlowStateList(Sandbox sandbox)
    {
        // The nodes come from the workflow item alone. Unlike getItem, no workflow state is
        // needed.
        if ( details == null )
        {
            return null;
        }

        IssueType issueType = getIssueType( sandbox );
        if ( issueType == null )
        {
            return null;
        }

        WorkFlowItem item = sandbox.getWorkFlowItems(17).findByInternalId( issueType.getWorkFlowItemId() );

        if ( item != null )
        {
            return item.getNodes();
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the name of the previous workflow state.
     *
     * @return String The name of the state.
     */
    public String getLastStateName(Sandbox sandbox)
    {
        WorkFlowState.WorkFlowNodeState state2;
        if ( details == null )
        {
            return null;
        }

        IssueType issueType = getIssueType( sandbox );

        if ( issueType == null )
        {
            return null;
        }

        WorkFlowState state = details.getWorkflowState();

        if ( state == null )
        {
            return null;
        }

        // Null when the state records no previous entry.
        state2 = state.getPreviousState();

        if ( state2 == null )
        {
            return null;
        }

        return state2.getStateName();
    }

    public long getCurrentNodeId()
    {
        // Uses the global sandbox. The overload below exists for callers holding a different one.
        return getCurrentNodeId( Util.getSandbox() );
    }

    /** The current node's id in the given sandbox (a server sandbox has no Util.getSandbox()). */
    public long getCurrentNodeId(Sandbox sandbox)
    {
        WorkFlowNode node = getCurrentNode( sandbox );
        if ( node != null )
        {
            // The node's state id, compared in isActionAllowed to detect a concurrent move. -1
            // means there is no node.
            return node.getStateId();
        }
        return -1;
    }

    public static class LinkField
            extends DefaultField
            implements FieldGridCellRendererProvider,
            FieldGridCellEditorProvider,
            ReportGrid.ReportGridEditorProvider
    {
        public static final long serialVersionUID = -5120811321914424108L;

        public LinkField()
        {
            super();
        }

        public LinkField(Sandbox sandbox)
        {
            // Field id 29. The value is not stored; see isCalculated and fetchData.
            super( 17,
                    29,
                    536870913,
                    IssueObject.resourceBundle,
                    "Link",
                    new FieldIntegerData( sandbox ),
                    FieldDataOperator.getDefault() );
        }

        @Override
        public boolean isWritable(FieldSandbox sandbox, FieldDataProvider dataProvider,
                                  Slot cachedColumn, FieldContext fieldContext)
        {
            // Writable only inside the client and only for issues.
            if ( super.isWritable( sandbox, dataProvider, cachedColumn, fieldContext ) && Util.isClient() )
            {
                if ( dataProvider instanceof IssueObject )
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider dataProvider, Slot cachedColumn)
        {
            // Always reports 0. Display and editing are left to the link renderer and editor.
            return new FieldIntegerData( sandbox, 0 );
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer cellRendererContainer)
        {
            FieldDataProvider dataProvider = cellRendererContainer.getProvider();
            if ( dataProvider != null )
            {
                if ( dataProvider instanceof IssueObject )
                {
                    return new IssueLinkCellRenderer( cellRendererContainer );
                }
            }
            // Non-issue providers get no renderer at all.
            return null;
        }

        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer container)
        {
            // Any non-null provider gets the link editor, not only issues.
            if ( container.getProvider() != null )
            {
                return new IssueLinkCellEditor( container );
            }
            else
            {
                return new NullFDPGridCellTextEditor();
            }
        }

        @Override
        public boolean isCalculated()
        {
            return true;
        }

    }

    /**
     * Retrieves whether the supplied user can act on this issue.
     *
     * @return whether the user may perform
     */
    public boolean canUserPerform(
            Sandbox sandbox,
            long nodeId,
            long userId,
            boolean checkHistory)
    {
        FieldACL acl;
        boolean canPerform = false;
        BasicUser basicUser;

        // No node means no one can perform, and the method returns false.
        WorkFlowNode node = getWorkFlowNode( sandbox, nodeId );
        if ( node != null )
        {
            AccessControlManager permission = AccessControlManager.forIssues();

            // The node's responsible ACL is cloned and applied only after the issue's references
            // are resolved, so field-based items see the current users.
            acl = getNodeAcl( sandbox, nodeId );
            if ( acl == null )
            {
                return false;
            }
            acl = (FieldACL) acl.clone();
            resolveReferences( sandbox );
            acl.applyFieldAccess( this, sandbox );

            basicUser = new BasicUser( sandbox, nodeId, userId );

            // The first check is whether the ACL lets this user Perform.
            canPerform = permission.checkUser( basicUser, acl, "Perform" );

            // check the history of the issue for the action already taken on that node by the user
            if ( checkHistory && canPerform )
            {
                LinkedNodeList actions = node.getActions();

                if ( actions.size() > 0 )
                {

                    // getState is non-null here, because getWorkFlowNode returned a node, which it
                    // only does when a state exists.
                    WorkFlowState state = getState( sandbox );
                    WorkFlowState.RecordedAction action = state.getLatestState().findAction( nodeId );

                    if ( action != null )
                    {
                        // Check if the user already voted for the action
                        Iterator iterator = actions.iterator();
                        WorkFlowAction wfAction;
                        while ( iterator.hasNext() )
                        {
                            wfAction = (WorkFlowAction) iterator.next();
                            // An action already recorded for this node that matches one of the
                            // node's actions means the user has acted, and the method returns
                            // false.
                            if ( action.getActionType() == wfAction.getActionIndex() )
                            {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return canPerform;
    }

    protected static class IsResponsibleField
            extends DefaultField
    {

        public static final long serialVersionUID = -2755018106565564491L;

        public IsResponsibleField()
        {
            super();
        }

        public IsResponsibleField(Sandbox sandbox)
        {
            super( 17,
                    27,
                    1,
                    IssueObject.resourceBundle,
                    "IsResponsibleFld",
                    new FieldBooleanData( sandbox ),
                    FieldDataOperator.getDefault() );
            setOptionOne( true );
        }

        @Override
        public FieldData fetchData(
                FieldSandbox sandbox,
                FieldDataProvider dataProvider,
                Slot cachedColumn)
        {
            FieldACL acl;
            boolean isResponsible = false;

            // Computed only on the client. Everywhere else it reports false.
            if ( Util.isClient() && dataProvider instanceof IssueObject )
            {
                IssueObject object = (IssueObject) dataProvider;
                // With a current node, the current user must be allowed to Perform under the
                // cloned node ACL.
                if ( object.getCurrentNode( (Sandbox) sandbox ) != null )
                {
                    acl = object.getCurrentAcl( (Sandbox) sandbox );
                    if ( acl != null )
                    {
                        acl = (FieldACL) acl.clone();
                        acl.applyFieldAccess( dataProvider, (Sandbox) sandbox );
                        if ( AccessControlManager.forIssues()
                                .allows( Client.getCurrentUser(), acl, "Perform" ) )
                        {
                            isResponsible = true;
                        }
                    }
                } // end if any current node
                else
                {
                    // Without a node, the current user counts only for an issue without a workflow
                    // item where they are the unchecked user id.
                    if ( object.getItem( (Sandbox) sandbox ) == null &&
                            Client.getCurrentUserId() ==
                                    object.getUserIdUnchecked() )
                    {
                        isResponsible = true;
                    }
                }
            }
            return new FieldBooleanData( sandbox, isResponsible );
        }

    }

    static class WorkflowHistoryField
            extends WorkFlowHistoryField
    {
        public WorkflowHistoryField()
        {
            super();
        }

        public static final long serialVersionUID = 7031630862526065043L;

        public WorkflowHistoryField(Sandbox sandbox)
        {
            // Field id 28 within provider 17.
            super( sandbox, 17, 28 );
        }

        @Override
        public void prepare(Sandbox sandbox, FieldDataProvider dataProvider, boolean force)
        {
            ( (IssueObject) dataProvider ).refreshState( sandbox, force );
        }

    }

    /**
     * Returns true when there is no current ACL, or when some user allowed to Perform fails every
     * visibility check. Otherwise it returns false.
     */
    public boolean isMissingResponsiblePermission() {
        AccessControlManager locationAccessControlManager = AccessControlManager.forIssues();
        AccessControlManager projectAccessControlManager = AccessControlManager.forProjects();
        AccessControlManager workPackageAccessControlManager = AccessControlManager.forWorkPackages();
        AccessControlManager organizationAccessControlManager = AccessControlManager.forOrganizations();
        FieldACL acl = getCurrentAcl(Util.getSandbox());

        // An issue without a current node ACL is reported as missing permissions.
        if (acl == null) {
            return true;
        }
        acl = (FieldACL)acl.clone();
        refreshFields(Util.getSandbox());
        acl.applyFieldAccess(this, Util.getSandbox());
        if (acl != null) {
            for (Iterator iterator = acl.itemIterator(); iterator.hasNext();) {
                AccessItem item = (AccessItem)iterator.next();
                boolean hasAccess=false;
                // if it is an organization
                if (item.isOrg()  ){
                    //skip it when no permission
                    if (!locationAccessControlManager.itemAllows(item, "Perform")  ) continue;
                    AccessControlList organizationACL = new AccessControlList();
                    // A copy is changed to type 2, so the shared ACL's item keeps its type 6.
                    if (item.getType() == 6) {
                        // membership of an organization is checked as a group
                        item=new AccessItem(item);
                        item.setType(2);
                    }
                    organizationACL.addItem(item);
                    // expand the item into the actual users
                    organizationACL.resolveMembers(Util.getSandbox() );
                    organizationACL.applyUserItems(Util.getSandbox() );

                    // Each member user is checked against the work package ACL first, then against
                    // the project or organization ACL, and finally against the user's own right
                    // bits.
                    for ( AccessItem member:  (Iterable<AccessItem>) organizationACL) {

                        // skip it
                        if (!member.isUser() ) continue;

                        hasAccess = false;
                        // The secondary ACL is resolved and tested with the work package manager.
                        if (getSecondaryAcl() != null) {
                            hasAccess = workPackageAccessControlManager.hasAccess(
                                Util.getSandbox(), member,
                                getSecondaryAcl().resolve(Util.getSandbox()),
                                ForumTreeNode.getAccessKey(1, false, true));
                        }
                        if (!hasAccess && getAcl() != null) {
                            // Organization issues use the organization manager with the
                            // organization access key, and fall back to right bit 68.
                            if (getRootId()!=0) {
                                // for Organization issue
                                hasAccess = organizationAccessControlManager.hasAccess(
                                    Util.getSandbox(), member,
                                    getAcl().resolve(Util.getSandbox()),
                                    ForumTreeNode.getAccessKey(1, false, false));
                                if (hasAccess == false) {
                                    BasicUser user = Util.getSandbox().getUserList().findUser(member.getAccessId());
                                    if (user != null) {
                                        hasAccess = user.hasAllRights(Rights.rightBit68Set);
                                    }
                                    else {
                                        Verify.check(false, "Expected to find user in master user list.");
                                    }
                                }
                            } else {
                                // Project issues use the project manager with the project access
                                // key, and fall back to right bit 45.
                                hasAccess = projectAccessControlManager.hasAccess(
                                    Util.getSandbox(), member,
                                    getAcl().resolve(Util.getSandbox()),
                                    ForumTreeNode.getAccessKey(1, false, true));
                                if ( hasAccess == false ) {
                                    BasicUser user = Util.getSandbox().getUserList().findUser(member.getAccessId());
                                    if (user != null) {
                                        hasAccess = user.hasAllRights(Rights.rightBit45Set);
                                    }
                                    else {
                                        Verify.check(false, "Expected to find user in master user list.");
                                    }
                                }
                            }
                        }
                        // The first member without access settles the answer as true.
                        if (!hasAccess) {
                            return true;
                        }
                    }
                }
                // if no permission it ignores
                if ((item.getType() != 3 && item.getType() != 5 ) || !locationAccessControlManager.itemAllows(item, "Perform")) continue;

                hasAccess = false;
                if (getSecondaryAcl() != null) {
                    hasAccess = workPackageAccessControlManager.hasAccess(
                            Util.getSandbox(), item,
                            getSecondaryAcl().resolve(Util.getSandbox()),
                            ForumTreeNode.getAccessKey(1, false, true));
                }
                if (!hasAccess && getAcl() != null) {
                    if (getRootId()!=0) {
                        // for Organization issue
                        hasAccess = organizationAccessControlManager.hasAccess(
                            Util.getSandbox(), item, getAcl().resolve(Util.getSandbox()), ForumTreeNode.getAccessKey(1, false, false));
                        if ( hasAccess == false ) {
                            BasicUser user = Util.getSandbox().getUserList().findUser(item.getAccessId());
                            if (user != null) {
                                hasAccess = user.hasAllRights(Rights.rightBit68Set);
                            }
                            else {
                                Verify.check(false, "Expected to find user in master user list.");
                            }
                        }
                    } else {
                        hasAccess = projectAccessControlManager.hasAccess(
                            Util.getSandbox(), item, getAcl().resolve(Util.getSandbox()), ForumTreeNode.getAccessKey(1, false, true));
                        if ( hasAccess == false ) {
                            BasicUser user = Util.getSandbox().getUserList().findUser(item.getAccessId());
                            if ( user!= null ) {
                                hasAccess = user.hasAllRights( Rights.rightBit45Set);
                            }
                            else {
                                Verify.check(false, "Expected to find user in master user list.");
                            }
                        }
                    }
                }
                // The first item without access settles the answer as true.
                if (!hasAccess) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List findIssues(long projectId, long taskId, long organizationId, long issueId)
    {
        // Stays null when the select fails. The last line then turns it into an empty list.
        ArrayList list = null;
        try
        {
            DBMetaData dbmd = Client.getDatabase().getMetaData();
            StringBuffer bf = new StringBuffer( "WHERE (" );

            // A positive task id is passed as allFilters, which drops the clause that limits
            // results to issues without a task.
            bf.append( buildIssueFilter( projectId, taskId, organizationId, issueId, (taskId > 0) ) );
            // Results are ordered by internal id, highest first.
            bf.append( ") ORDER BY " + ForumThreadTable.internalId.getFullName( dbmd ) + " DESC" );

            ServletConnection sc = PersistentObject.beginRemoteSelect(
                    Client.getSession(),
                    Client.getDatabase(),
                    "com.selsaza.psnext.collaboration.IssueObject",
                    bf.toString(),
                    null);

            // obtain the item list from the remote call and end the connected session.
            list = (ArrayList) PersistentObject.getRemoteSelectList( sc );
            List errorLines = PersistentObject.endRemoteSelect( sc );
            if ( ( errorLines != null ) && errorLines.size() > 0 )
            {
            }
        }
        catch (Throwable ex)
        {
            // Any failure is reported here, and the caller gets an empty list, never null.
            ErrorProcessing.report( ex );
        }

        return list == null ? new ArrayList() : list;
    }

    private static String buildIssueFilter(
            long projectId,
            long taskId,
            long organizationId,
            long issueId,
            boolean allFilters)
    {
        // Each id is appended as a decimal number, and a non-positive id adds no clause. For
        // example, project 42 with no other ids gives "((P = 42) AND (T = 0) AND (Type = 2))",
        // where P, T and Type stand for the full column names.
        boolean hasFilter = false;
        DBMetaData metaData = Client.getDatabase().getMetaData();
        StringBuffer bf = new StringBuffer();

        bf.append( "(" );

        if ( projectId > 0 )
        {

            bf.append( "(" + ForumThreadTable.projectId.getFullName( metaData ) + " = " + Long.toString( projectId ) + ")" );
            if ( !allFilters )
            {
                // When allFilters is false, only project issues without a task match.
                bf.append( " AND (" + ForumThreadTable.taskId.getFullName( metaData ) + " = 0)" );
            }
            hasFilter = true;
        }

        if ( hasFilter )
        {
            bf.append( " AND " );
        }

        // The thread type clause is always present, so the filter returns only issue threads even
        // when every id is 0.
        bf.append( "(" + ForumThreadTable.threadType.getFullName( metaData ) + " = 2)" );

        if ( issueId > 0 )
        {
            bf.append( " AND (" + ForumThreadTable.internalId.getFullName( metaData ) + " = " + Long.toString( issueId ) + ")" );
        }

        if ( taskId > 0 )
        {
            bf.append( " AND (" + ForumThreadTable.taskId.getFullName( metaData ) + " = " + Long.toString( taskId ) + ")" );
        }

        if ( organizationId > 0 )
        {
            bf.append( " AND (" + ForumThreadTable.orgId.getFullName( metaData ) + " = " + Long.toString( organizationId ) + ")" );
        }

        bf.append( ")" );

        return bf.toString();
    }

    @Override
    public boolean shouldUnlock(Sandbox sb)
    {
        // Only context 64 keeps the lock.
        return ( sb.contextId != 64L );
    }

    @Override
    public long lock() throws LockException
    {
        // An issue already locked by this user, or still in DB state 2 (not yet on the server),
        // needs no server lock and returns 0.
        if ( !isLockedByCurrentUser() && getDBstate() != 2 )
        {
            IssueObject object = CollaborationUtilities.lockIssue( this );
            if ( object == null )
            {
                // A deleted issue gets a notice and the result 1.
                MessageDialog.showKeyedNotice( CollaborationUtilities.resourceBundle, "This_issue_has_been_deleted" );
                return 1;
            }

            if ( !object.isLockedByCurrentUser() )
            {
                // A lock held by someone else gets the holder's name in a notice and the result 1.
                String info = CollaborationUtilities.resourceBundle.getString( "This_issue_is_currently_locked" ) + object.getLockHoldingUserName() + ".";
                MessageDialog.showNotice( info );
                return 1;
            }
            // On success the locked copy's data replaces this issue's, and its details are
            // re-attached here.
            copyFrom( object );
            if ( details != null )
            {
                details.attachObject( this );
            }
            return 0;
        }
        return 0;

    }

    @Override
    public void onNewVersion(boolean doEventReset)
    {
    }

    @Override
    public SettableType getType(FieldSandbox sandbox)
    {
        // The settable type is the issue type resolved in the given sandbox, which must be a
        // Sandbox.
        return getIssueType( (Sandbox) sandbox );
    }

    @Override
    public void setType(SettableType type)
    {
        // Only the id is stored. The type's field data is applied later by resolveReferences.
        setIssueTypeId( type.getInternalId() );
    }


    /**
     * FieldPermissionProvider
     */
    @Override
    public boolean checkPermission(
            Field f,
            int permissionId)
    {
        // Checks run only in the client. Everywhere else every permission is granted.
        if ( Util.isClient() )
        {

            int providerLoopAccess = computeAccessLevel( false );
            // Reading this provider's fields needs access level 1 or higher.
            if ( permissionId == 0 &&
                    ( f.getProviderId() == getFieldDataProviderId() ) &&
                    providerLoopAccess < 1 )
            {
                return false;
            }
            if ( ( permissionId == 1 ) &&
                    ( f.getProviderId() == getFieldDataProviderId() ) )
            {
                // without at least write access to the issue, deny writing to its fields
                if ( providerLoopAccess < 2 )
                {
                    // Writing this provider's fields needs access level 2 or higher, and the issue
                    // type may refuse individual fields.
                    return false;
                }
                else
                {
                    SettableType type = getType( (FieldSandbox) Util.getSandbox() );
                    if ( type != null )
                    {
                        if ( !type.allowWrite( f ) )
                        {
                            return false;
                        }
                    }
                }
            }

            AccessControlManager acm = AccessControlManager.getActiveManager();
            // An active unrestricted manager grants everything left after the level checks.
            if ( acm != null && acm.isUnrestricted() )
            {
                return true;
            }

            FieldACL acl = getFieldAcl( Util.getSandbox() );
            if ( acl != null )
            {
                // A matching entry in the node's field ACL decides the answer.
                FieldPermissionsLookup.AllowReadWrite permission = acl.checkFieldAccess( f );
                if ( permission != null )
                {
                    return permission.hasPermission( permissionId );
                }
            }
            // no ACL entry for the field: use the field's own defaults
            if ( permissionId == 0 )
            {
                // Without an entry, read falls back to option four and write to option eight of
                // the field.
                return f.isOptionFour();
            }
            if ( permissionId == 1 )
            {
                return f.isOptionEight();
            }

            // Any other permission id draws a warning and is then granted.
            Verify.warnUnless( false, "permissionId must be READ or WRITE" );
        }

        return true;
    }

    /**
     * APIDelayedSaveProvider
     */
    @Override
    public DelayedSaveProvider.DelayedSave getDelayedSave()
    {
        if ( delayedSaver == null )
        {
            // Bound to the global sandbox at first use and reused by every later call.
            delayedSaver = new DelayedSaveProvider.TheDelayedSaver( Util.getSandbox(), this );
        }

        return delayedSaver;
    }

    /**
     * Tells whether changes are waiting in the delayed saver.
     */
    public boolean hasPendingDelayedSave()
    {
        return ( delayedSaver != null ) && ( delayedSaver.getUndoList() != null ) && !( delayedSaver.getUndoList().isEmpty() );
    }

}
