/*
 * Models one node in a tree of folders that group projects and rank them by weighted criteria.
 * Each folder is stored as a whole serialized object in a blob column, with a few plain columns
 * beside it. A folder holds an access control list, an ordered map of criterion names to weights,
 * a parallel list of descriptions, and a filter that decides which projects pass. Edits follow a
 * lock, change, save-or-discard cycle: lockFolder keeps the copy read under the lock, and save or
 * the static write methods send the subtree through HCProcessor. Nested field classes expose the
 * criteria, filter, ranking status and users to grid editors.
 */
package com.selsaza.psnext.portfoliocontrol;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.Database;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.ExtIteratorFLP;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDoubleData;
import com.selsaza.psnext.fieldengine.FieldFormat;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldListData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.FilterField;
import com.selsaza.psnext.fieldengine.FilterFieldBuilder;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.framework.BasicHierarchicalCategory;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.EligibleFieldCriteria;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.FieldPermissionsLookup;
import com.selsaza.psnext.framework.HCProcessor;
import com.selsaza.psnext.framework.HierarchicalCategory;
import com.selsaza.psnext.framework.LockException;
import com.selsaza.psnext.framework.Locker;
import com.selsaza.psnext.framework.POLocker;
import com.selsaza.psnext.framework.POSaver;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.framework.ValidateRequirements;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.projectplanner.FilterEditDialog;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.ProjectList;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditorInfo;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.Criteria;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.ScrollableMsgDlg;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * One class fills several roles for the framework: it is a tree node, its own access-list provider
 * and editor, the permission source for its fields, and the Locker whose lock the grid editors try
 * before editing.
 */
public class PortfolioFolder extends BasicHierarchicalCategory implements Externalizable, IconProvider, AccessControlManager.ACLProvider, AccessControlManager.ACLEditor, FieldPermissionProvider, Locker {
    /**
     * Loaded once and shared by every folder; getIcon returns it.
     */
    public static final Icon icon = ImageUtil.loadIcon("portfolio.png");

    /* Resource bundle for messages */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("portfoliocontrol.PortfolioFolder");

    public static final long serialVersionUID = 1L;

    public static final XMLFieldItem uidField = new XMLFieldItem("UID", true, false);
    /**
     * The three ranking items are handed to MetricsField, CriteriaField and DescriptionField as
     * their XML field items.
     */
    public static final XMLFieldItem weightsField = new XMLFieldItem("RankWeights");
    public static final XMLFieldItem criteriaField = new XMLFieldItem("RankCriteria");
    public static final XMLFieldItem descriptionsField = new XMLFieldItem("RankDescriptions");

    /**
     * Null after the no-arg constructor until readExternal or copyFieldsFrom sets it;
     * addRequirementsHere and detachSelfFromSandbox check for null before using it.
     */
    private AccessControlList accessList;
    /**
     * Maps each criterion name to its Double weight. Insertion order matters: MetricsField and
     * CriteriaField rebuild it by position, and DescriptionField pairs its keys with descriptions
     * by position.
     */
    private Map criteriaWeights = new LinkedHashMap();
    /**
     * When readExternal reads a stream older than version 3, it pads this list with one empty
     * string per criterion so the two sizes agree.
     */
    private Vector /* of String */descriptions = new Vector(); // should match size of criteriaWeights
    /**
     * Decides passesFilter. detachSelfFromSandbox replaces a null or ineligible filter with a
     * constant-true one.
     */
    private FilterField filterField;
    /**
     * Set by lockFolder from the row read under the lock, and consumed and cleared by
     * discardChanges. Being transient, it is never serialized.
     */
    private transient PortfolioFolder storedCopy;

    /**
     * Transient, so it is never serialized. updateResourceLinks resolves it again against the
     * sandbox user list, and getManagerIds reports its id.
     */
    public transient BasicUser owner = null;

    /**
     * Needed by Externalizable. It builds no access list, so the state comes from readExternal or
     * copyFieldsFrom.
     */
    public PortfolioFolder() {
        super();
    }

    /**
     * After a resource or user changed: resolves the folder's owner again and drops the cached
     * rankings, which are rebuilt for the folder's current users on next use.
     */
    public void updateResourceLinks(Sandbox sb) {
        // The owner is swapped only when the user list has a user with the same internal id;
        // otherwise the old object is kept.
        if (owner != null && sb.getUserList() != null) {
            BasicUser user = (BasicUser) sb.getUserList().findUser(owner.getInternalId());
            if (user != null) {
                owner = user;
            }
        }
        if (sb.getRankingData() != null) {
            sb.getRankingData().clearCache();
        }
    }

    /**
     * Used by createInstance for folders created in the tree, so these always start with an access
     * list from initAccess.
     */
    public PortfolioFolder(long internalId) {
        super(internalId);

        initAccess();
    }

    /**
     * Only 1 counts as a write check; any other value is a read, and a read of field id 0 is
     * granted at once. Next comes the folder-level check through the portfolio manager, then the
     * unrestricted-manager shortcut, then the field's own rights. Example: with access control on,
     * permission 0, a field absent from the list, and a restricted manager, the answer is
     * field.isOptionFour().
     */
    @Override
    public boolean checkPermission(Field field, int permission) {
        if (!Util.isAccessControlEnabled())
            return true;

        String operation;
        if (permission == 1)
            operation = "Write";
        else if (field.getFieldId() == 0)
            return true;
        else
            operation = "Read";

        // If user is not allowed to handle portfolios, then no permission
        if (!AccessControlManager.portfolioFolderManager().isPermitted(accessList, operation))
            return false;

        // Otherwise, if the active manager is unrestricted, allow everything
        AccessControlManager manager = AccessControlManager.getActiveManager();
        if ((manager != null) && (manager.isUnrestricted()))
            return true;

        // A non-null answer from the list decides the result on its own. Null means the field has
        // no entry.
        FieldPermissionsLookup.AllowReadWrite rights = accessList.checkFieldAccess(field);

        if (rights != null)
            return rights.hasPermission(permission);

        // Fields not in the list fall back to the field's own defaults
        if (permission == 0)
            return field.isOptionFour();
        if (permission == 1)
            return field.isOptionEight();
        // A permission value other than 0 or 1 that has passed the folder-level check is granted.
        return true;
    }

    /**
     * Copies the base fields first, then the folder-specific ones. It only acts when the source is
     * a PortfolioFolder; for any other category only the base fields are copied.
     */
    @Override
    public void copyFieldsFrom(BasicHierarchicalCategory hcategory) {
        super.copyFieldsFrom(hcategory);

        if (hcategory instanceof PortfolioFolder) {
            PortfolioFolder folder = (PortfolioFolder) hcategory;

            if ((folder.accessList == null) || (folder.accessList.isEmpty())) {
                // A null or empty source list empties this folder's list in place. If this folder
                // has no list, it stays null.
                if (accessList != null)
                    accessList.clear();
            } else {
                accessList = (AccessControlList) folder.accessList.clone();
            }

            // The map and vector are refilled rather than replaced, so references already handed
            // out by getCriteriaWeights and getDescriptions keep seeing the copied values.
            criteriaWeights.clear();
            descriptions.clear();
            criteriaWeights.putAll(folder.criteriaWeights);
            descriptions.addAll(folder.descriptions);
            // Cloning keeps the two folders from sharing one filter. A null source filter leaves
            // this folder's filter as it was.
            if (folder.filterField != null)
                filterField = (FilterField) folder.filterField.clone();

            // clear cached field permissions
            clearFieldPermissions();
        }
    }

    @Override
    public BasicHierarchicalCategory createInstance(FieldSandbox fsb, long internalId) {
        return new PortfolioFolder(internalId);
    }

    /**
     * The shell carries only the internal id. It has no access list, criteria or children, because
     * it is built with the no-arg constructor.
     */
    public PortfolioFolder createShell() {
        PortfolioFolder folder = new PortfolioFolder();
        folder.setInternalId(getInternalId());
        return folder;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fsb) {
        // The FieldSandbox must really be a Sandbox, or the cast throws ClassCastException.
        return ((Sandbox) fsb).getPortfolioFolderFields();
    }

    /**
     * Created lazily on the first call per current StaticContainer and cached there; later calls
     * in the same container return the same instance.
     */
    public static DataFlavor flavor() {
        if (StaticContainer.getCurrentContainer().calendarDataFlavor == null)
            StaticContainer.getCurrentContainer().calendarDataFlavor = new NamedDataFlavor(PortfolioFolder.class.getName(), byte[].class, "PortfolioFolder");

        return StaticContainer.getCurrentContainer().calendarDataFlavor;
    }

    /**
     * The blob column holding the whole serialized folder is processed first. Then the key and
     * plain columns follow. The generation column carries the user version, which loadBlobsAfter
     * compares against and lockFolder checks.
     */
    @Override
    public void processColumns(ProcessColControl pcc) throws DBInterfaceException {
        processBlobColumn(pcc, PortfolioFolderTable.folderObjCol, false);

        setInternalId(processColumn(pcc, PortfolioFolderTable.internalIdCol, getInternalId(), true));
        setInternalLock(processColumn(pcc, PortfolioFolderTable.lockCol, getInternalLock(), false));

        setName(processColumn(pcc, PortfolioFolderTable.nameCol, getName(), false));
        setDescription(processColumn(pcc, PortfolioFolderTable.descriptionCol, getDescription(), false));
        setParentId(processColumn(pcc, PortfolioFolderTable.parentIdCol, getParentId(), false));
        setUserVersion(processColumn(pcc, PortfolioFolderTable.generationCol, getUserVersion(), false));
    }

    /**
     * The nested fields' short constructors pass the same 19 as their provider id, tying them to
     * this class.
     */
    @Override
    public int getFieldDataProviderId() {
        return 19;
    }

    @Override
    public DataFlavor getDataFlavor() {
        return flavor();
    }

    /**
     * Saves in order: optional check-in, state marking, a server write of the collected subtree, a
     * sandbox update, and a list-change event. Any failure is reported to the user and swallowed,
     * so the caller cannot tell whether the save succeeded.
     */
    public void save(Sandbox sandbox, boolean checkinOnSave) {
        try {
            // Clearing the lock before the write stores the record already checked in.
            if (checkinOnSave)
                setInternalLock(0);

            setInternalVersion(-99);

            // States 2 and 4 pass through unchanged, so they are not overwritten by the modified
            // state 3.
            if ((getDBstate() != 2) && (getDBstate() != 4))
                setDBstate(3);

            // The folders made below this one while it was locked are written with it.
            LinkedNodeList newNodes = new LinkedNodeList();
            BasicHierarchicalCategory.collectNodes(this, newNodes);
            // A null last argument sends no deletions with this save.
            HCProcessor.requestSaveHierarchicalCategories(Client.getDatabase(), Client.getSessionData(), newNodes, null);

            // The sandbox is updated only after the server write returns, so on failure the local
            // list is left as it was.
            sandbox.updateCategory(this);
            Sandbox.fireListChanged("PortfolioFolders");
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Error in PortfolioFolder.saveMe():");
        }
    }

    /**
     * Locks this folder unless it is already locked by the current user or deleted.
     *
     * @return 0 on success, a non-zero value if the lock could not be acquired
     */
    @Override
    public long lock() throws LockException {

        // lockFolder returns 1 when the lock is refused or an error was reported, and 4096 when
        // the server holds a newer user version.
        if (isLockedByCurrentUser() || getDBstate() == 2)
            return 0L; // Already held
        else
            return lockFolder();
    }

    /**
     * Shows a suppressible message naming this folder; suppressedErrors is handed straight to the
     * dialog.
     */
    @Override
    public void onNewVersion(boolean suppressedErrors) {
        String errMessage = MessageFormat.format(resourceBundle.getString("You_are_attempting_to"), new Object[]{getDescription()});

        ScrollableMsgDlg.showMessage(Client.getMainFrame(), errMessage, MessageDialog.messages.getString("PSNext"),
                0, suppressedErrors,
                resourceBundle.getString("Suppress_subsequent_error"));
    }

    /**
     * Locks the folder's row for update and reads the stored blob into the locker's target, giving
     * three outcomes. Example: local user version 5 and stored 6 means the stored copy is saved
     * back unlocked and 4096 is returned, leaving this object unchanged. Stored 5 means this
     * folder takes the lock and keeps the copy.
     */
    public long lockFolder() throws LockException {
        try {
            // Lock the folder on server, and do the update if safe to do so
            DBMetaData dbmd = Client.getDatabase().getMetaData();
            // The clause selects the single row whose internal-id column equals this folder's id.
            String whereClause = "WHERE (" + PortfolioFolderTable.internalIdCol.getFullName(dbmd) + " = " + getInternalId() + ")";

            POLocker locker = new POLocker(this, whereClause);
            locker.setForUpdate(true);
            // Naming the blob column makes the locker rebuild its target from the stored
            // serialized folder, which lockFolder then compares and keeps.
            locker.setBlobColumn(PortfolioFolderTable.folderObjCol);

            locker.acquire();

            if (!locker.isAcquired()) {
                // The user is told here; the caller only sees the return code 1.
                MessageDialog.showNotice(resourceBundle, "Unable_to_lock_Portfolio_Folder", new Object[]{getDescription()});

                return 1L;
            } else if (getUserVersion() < ((PortfolioFolder) locker.getTarget()).getUserVersion()) {
                // A newer version exists on the server: release the lock again
                ((PortfolioFolder) locker.getTarget()).setInternalLock(0);
                ((PortfolioFolder) locker.getTarget()).setDBstate(3);
                // Writing the target back with lock 0 and state 3 releases the server lock just
                // taken, so the refused folder is not left locked.
                new POSaver(locker.getTarget()).save();

                return 4096L;
            } else {
                setInternalLock(Client.getCurrentUser().getPersonID());
                setSessionID(Client.getSessionData().getSessionID());
                // the stored copy read under the lock: discardChanges() returns to it
                storedCopy = (PortfolioFolder) locker.getTarget();

                return 0L;
            }
        } catch (LockException e) {
            throw e;
        } catch (Throwable t) {
            ErrorProcessing.reportWithContext(t, "Lock failed in PortfolioFolder");
            return 1L;
        }
    }

    /**
     * Drops the edits made to this folder while it was locked: its fields return to the stored
     * copy read when the lock was taken, and the lock is released.
     */
    public void discardChanges() {
        // Without a stored copy (never locked through lockFolder, or already discarded) only the
        // lock is released. copyFieldsFrom also drops the cached field permissions.
        if (storedCopy != null) {
            copyFieldsFrom(storedCopy);
            storedCopy = null;
        }
        releaseLock();
    }

    /**
     * Collects the tree under root and writes it with writeList. Any throwable reaches the caller
     * unwrapped.
     */
    public static void writeTree(Sandbox sandbox, BasicHierarchicalCategory root, LinkedNodeList queries) throws Throwable {
        LinkedNodeList list = new LinkedNodeList();
        BasicHierarchicalCategory.collectNodes(root, list);
        writeList(sandbox, list, queries);
    }

    /**
     * The sandbox is updated and the event fired only after the server call returns, so a failed
     * write changes nothing locally.
     */
    public static void writeList(Sandbox sandbox, LinkedNodeList list, LinkedNodeList queries) throws Throwable {
        HCProcessor.requestSaveHierarchicalCategories(Client.getDatabase(), Client.getSessionData(), list, queries);

        // The raw cast relies on LinkedNodeList being a List.
        sandbox.updateCategories((List) list);
        Sandbox.fireListChanged("PortfolioFolders");
    }

    /** The folder with the given internal id in this folder's subtree (this one included), or null. */
    public PortfolioFolder getFolderById(long internalId) {
        ExtIterator iter = descendants();
        // Resets before scanning so the search always starts at the first node. It is a linear
        // scan that returns the first match.
        iter.reset();
        while (iter.hasNext()) {
            PortfolioFolder folder = (PortfolioFolder) iter.next();
            if (folder.getInternalId() == internalId)
                return folder;
        }
        return null;
    }

    /** The internal ids of this folder and of every folder below it (sent to the server with triggered e-mails). */
    public long[] getFolderOids() {
        // A first pass collects the nodes so the array can be sized, and a second pass fills it in
        // iteration order. Example: a folder with two child folders gives an array of three ids.
        LinkedNodeList folders = new LinkedNodeList();
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();)
            folders.add(it.next());
        long[] oids = new long[folders.size()];
        int i = 0;
        for (ExtIterator it = folders.extIterator(); it.hasNext();)
            oids[i++] = ((BasicHierarchicalCategory) it.next()).getInternalId();
        return oids;
    }

    /** Saves this folder (and its subtree) to the server and returns its internal id. */
    public long saveAndGetId() throws Throwable {
        // Goes through writeFolders, so failures arrive wrapped in ExtException, and the sandbox
        // is not updated.
        writeFolders(this, null);
        return getInternalId();
    }

    /**
     * Counts the rows whose generation is above afterGeneration, and loads the tree only if there
     * is at least one. Example: rows with generations 9 and 11 and afterGeneration 10 give a count
     * of 1, so loadTree runs and its modified flag is returned. With no newer rows the result is
     * false.
     */
    public static boolean loadBlobsAfter(BasicHierarchicalCategory root, long afterGeneration, boolean reloadNone) throws Throwable {
        boolean modified = false;
        DBMetaData dbmd = Client.getDatabase().getMetaData();
        String query = " WHERE " + PortfolioFolderTable.generationCol.getFullName(dbmd) + " > " + Long.toString(afterGeneration);

        if (PersistentObject.getCount(Client.getSessionData(), Client.getDatabase(), root, query) > 0) {
            // The remote select stays open only while loadTree runs.
            ServletConnection conn = PersistentObject.beginRemoteBlobSelect(
                    Client.getSessionData(), Client.getDatabase(), PortfolioFolderTable.folderObjCol, null, reloadNone);
            try {
                modified = loadTree(conn, root, reloadNone, null);
            } finally {
                // The remote select is ended even if loadTree throws.
                PersistentObject.endRemoteBlobSelect(conn);
            }
        } else if (reloadNone) {
            ((PortfolioFolder) root).saveAndGetId();
        }

        return modified;
    }

    /**
     * Reads every folder row (null where clause) into objects, then merges the whole list into
     * root once. Any failure during the read or merge comes back as an ExtException, and the
     * result set is closed in the finally block.
     */
    public static void load(Database db, BasicHierarchicalCategory root) throws ExtException {
        if (root == null)
            throw new ExtException("Trying to load portfolios over a null root. " +
                    "(Root must be initialized before load is called.)");

        LinkedNodeList foldersList = new LinkedNodeList();
        ResultSet results = null;

        try {
            results = PersistentObject.blobSelect(db, null, PortfolioFolderTable.folderObjCol);

            while (results.next()) {
                foldersList.add(PersistentObject.loadFromBlobResultSet(results, PortfolioFolderTable.folderObjCol, db.getMetaData()));
            }

            BasicHierarchicalCategory.mergeIntoList(foldersList, root);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "Failed during PortfolioFolder.load(Database, BasicHierarchicalCategory)");
        } finally {
            PersistentObject.close(results);
        }
    }

    // Initialize the access control list. If access control is enabled and a default access list
    // is defined, it is copied; otherwise a single default item is added.

    public void initAccess() {
        // Always starts from a fresh list, replacing any list the folder had before.
        accessList = new AccessControlList();

        AccessControlList newList = null;
        if (Util.isAccessControlEnabled())
            newList = Client.getDefaultAccessControlList(Util.getSandbox(), "AccessPortfolioFolderBundle");

        if (newList != null) {
            accessList.clear();
            accessList.copyFrom(newList);
        } else {
            // The fallback item means a folder built here never starts with an empty list.
            accessList.addItem(new AccessItem(-99, -99L, 65535L));
        }

    }


    /**
     * Returns the live list, not a copy; changes through it affect this folder's permissions.
     */
    public AccessControlList getAccessList() {
        return accessList;
    }

    ////////////////////////////////////////////////////////////////////
    // start of ACLProvider methods

    @Override
    public AccessControlList getList(int enablingState) {
        return accessList;
    }

    ////////////////////////////////////////////////////////////////////
    // start of ACLEditor methods

    @Override
    public AccessControlManager getManager(int enablingState) {
        return AccessControlManager.portfolioFolderManager();
    }

    @Override
    public boolean allowsEmpty() { // whether the list may be left without entries
        return false;
    }

    /**
     * The editor opens read-only if the caller asks for it or the current user lacks WriteACL on
     * this list. The folder is marked with state 3 and true is returned only when showEditor
     * returns 1; any other result gives false with no state change.
     */
    @Override
    public boolean editPermissions(int enablingState, boolean readonly, String helpFileName) {
        AccessControlManager acm = getManager(enablingState);

        acm.setHelpFile(helpFileName);
        boolean readOnly = readonly || !acm.isPermitted(getList(enablingState), "WriteACL");

        if ((acm.showEditor(getList(enablingState),
                MessageFormat.format(resourceBundle.getString("Permissions_for_Portfolio"), new Object[]{getName()}),
                this,
                readOnly,
                allowsEmpty())) == 1) {
            setDBstate(3);
            return true;
        } else
            return false;
    }

    ////////////////////////////////////////////////////////////////////

    /**
     * Reads in the data from a flat stream.
     *
     * @param in the stream
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        int version = in.readInt();

        accessList = (AccessControlList) in.readObject();

        // Streams older than version 1 hold one more object at this point; it is read and dropped
        // so the following reads line up.
        if (version < 1)
            in.readObject();

        criteriaWeights = (Map) in.readObject();

        if (version >= 3)
            descriptions = (Vector) in.readObject();
        else {
            // Clearing first means the padding yields exactly one empty description per criterion.
            descriptions.clear();
            for (int i = 0; i < criteriaWeights.size(); i++)
                descriptions.add("");
        }

        // Streams of version 1 or older leave filterField as constructed; detachSelfFromSandbox
        // later supplies a default filter.
        if(version > 1)
            filterField = (FilterField) in.readObject();
    }

    /**
     * Writes out the data to a flat stream.
     *
     * @param out the stream
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Any new field or change of order needs a higher version here and a matching branch in
        // readExternal, or older streams will misread.
        super.writeExternal(out);

        // stream format version; readExternal handles older versions
        int version = 3;
        out.writeInt(version);

        out.writeObject(accessList);
        out.writeObject(criteriaWeights);
        out.writeObject(descriptions);
        // A null filter is written as null and read back as null.
        out.writeObject(filterField);
    }


    @Override
    public Icon getIcon() {
        return icon;
    }

    /**
     * Returns the live map; the nested field classes edit it in place.
     */
    public Map getCriteriaWeights() {
        return criteriaWeights;
    }

    /**
     * Returns the live vector, edited in place by DescriptionField.storeData.
     */
    public Vector getDescriptions() {
        return descriptions;
    }

    /**
     * There is no null check here, so accessList must already exist.
     */
    private void clearFieldPermissions() {
        accessList.clearFieldPermissions();
    }

    /** The folder's access list was edited: its cached field permissions go and it is marked modified. */
    public void markPermissionsChanged() {
        clearFieldPermissions();
        markModified();
    }

    /**
     * Builds a new provider over the sandbox's eligible project fields on each call; the default
     * filter and the filter dialog both use it.
     */
    public static FieldListProvider fieldListFor(Sandbox sandbox) {
        return new ExtIteratorFLP(1, EligibleFieldCriteria.getEligibleFields(sandbox.getProjectFields()));
    }

    /**
     * Moves to the persistent sandbox and makes sure the folder has a usable filter: an existing
     * one is re-attached and dropped if not eligible, and a missing one is replaced by a
     * constant-true filter. With a null sandbox, the filter is left alone and null is passed on.
     */
    @Override
    public void detachSelfFromSandbox(Sandbox sandbox) {
        if (sandbox != null) {
            // The reassigned persistent sandbox is also the one given to the superclass and to the
            // access list below.
            sandbox = (Sandbox) sandbox.getPersistentSandbox();

            // Remove filter fields that are no longer valid
            if(filterField != null) {
                filterField.attachToSandbox(sandbox);

                if(!filterField.isEligible(new EligibleFieldCriteria(new int[]{1})))
                    filterField = null;
            }

            if(filterField == null) {
                FilterFieldBuilder ffb = new FilterFieldBuilder(sandbox, PortfolioFolder.fieldListFor(sandbox));

                // The default is a filter over a single constant true value, the same one
                // FormulaProviderField's editor builds when a folder has no filter.
                filterField = ffb.buildFilter(null, null, -1, 0,
                    ffb.singleton(ffb.constantField(new FieldBooleanData(sandbox, true))),
                    FieldDataOperator.getParentOperator());
            }
        }

        super.detachSelfFromSandbox(sandbox);

        if (accessList != null)
            accessList.refreshFromProvider(this, sandbox);
    }

    /**
     * Recurses depth-first, adding this folder's requirements before its children's. Every child
     * must be a PortfolioFolder.
     */
    public void addRequirements(Sandbox sourceSandbox, ValidateRequirements requirements) {
        addRequirementsHere(sourceSandbox, requirements);

        if (hasChildren()) {
            ExtIterator iter = getChildren();
            iter.reset();

            for (; iter.hasNext();)
                ((PortfolioFolder) iter.next()).addRequirements(sourceSandbox, requirements);
        }
    }

    /**
     * Covers only this folder: the access-list items and the user data block, each when present.
     */
    public void addRequirementsHere(Sandbox sourceSandbox, ValidateRequirements requirements) {
        if (accessList != null)
            accessList.validateItems(sourceSandbox, requirements);

        if (getUserDataBlock() != null)
            getUserDataBlock().addRequirements(sourceSandbox, requirements);
    }

    /**
     * The project is evaluated as the field data provider in its own sandbox. A null filter, a
     * null project, or a non-boolean result all count as passing, so only a boolean false excludes
     * a project.
     */
    public boolean passesFilter(Project project) {
        if(filterField != null && project != null) {
            FieldData passField = filterField.fetchData((FieldSandbox)project.getSandbox(), (FieldDataProvider) project, (Slot) null);

            if(passField instanceof FieldBooleanData)
                return ((FieldBooleanData)passField).getValue();
        }

        // Default to passing
        return true;
    }

    @Override
    public int getCategoryType() {
        return 5;
    }

    /**
     * A single static PortfolioFolderTable, declared near the end of the class, is shared by all
     * folders.
     */
    @Override
    public TableDef getTableDef() {
        return table;
    }

    @Override
    public boolean usesBlobRecords() {
        // Matches processColumns and load: the whole folder lives in the blob column.
        return true;
    }

    /**
     * With no owner this returns null rather than an empty array, so callers must check for null.
     */
    public long[] getManagerIds() {
        if (owner != null)
            return new long[]{owner.getInternalId()};
        else
            return null;
    }

    @Override
    public ComparingField getSortField(Sandbox sandbox) {
        return (ComparingField) sandbox.getPortfolioFolderFields().nameField;
    }

    @Override
    public Hashtable getIdMapping() {
        return null;
    }

    /**
     * Single folders are never loaded remotely; getChildLocal asks getChildOrLoad with false.
     */
    @Override
    public BasicHierarchicalCategory loadRemote(long internalId) {
        return null;
    }

    public BasicHierarchicalCategory getChildLocal(long internalId) {
        return super.getChildOrLoad(internalId, false);
    }

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    /**
     * Writes the tree of folders below <code>folder</code> to the server.
     */
    public static void writeFolders(PortfolioFolder folder, LinkedNodeList deletedTree) throws Throwable {
        // A null folder is ignored. Otherwise its tree is written, and failures are wrapped with
        // context. The sandbox is not updated here, unlike in save.
        if (folder == null) return;

        try {
            // Make the list of entries to be written
            LinkedNodeList fuatList = new LinkedNodeList();
            BasicHierarchicalCategory.collectNodes(folder, fuatList);

            // Write the list to the server
            writeToServer(fuatList, deletedTree);
        } catch (Throwable t) {
            throw ExtException.wrap(t, "PortfolioFolder.writePortfolioFoldersToServer()");
        }
    }

    /**
     * Writes list of folders to the server based on information in list
     */
    public static void writeToServer(LinkedNodeList updatedList, LinkedNodeList deletedTree) throws Throwable {
        try {
            // The event fires only after the write returns. No sandbox update happens here, unlike
            // in writeList.
            HCProcessor.requestSaveHierarchicalCategories(Client.getDatabase(), Client.getSessionData(), updatedList, deletedTree);

            Sandbox.fireListChanged("PortfolioFolders");
        } catch (Throwable t) {
            throw ExtException.wrap(t, "PorfolioFolder.writePortfolioFoldersToServer()");
        }
    }

    /**
     * These static accessors let the nested field classes read and replace the private filter.
     * Setting it does not mark the folder modified.
     */
    public static FilterField getFilterField(PortfolioFolder folder) {
        return folder.filterField;
    }

    public static FilterField setFilterField(PortfolioFolder folder, FilterField field) {
        folder.filterField = field;
        return field;
    }

    private static final TableDef table = new PortfolioFolderTable();

    /**
     * A reference field over the projects that belong to a portfolio folder.
     */
    public static class AllProjectsReferenceField extends ReferenceField {
        public static final long serialVersionUID = 129876934596968875L;

        public AllProjectsReferenceField() {
            super();
        }

        /**
         * The 19 matches getFieldDataProviderId, binding the field to folders.
         */
        public AllProjectsReferenceField(Sandbox sandbox, int fid) {
            this(sandbox, 19, fid, resourceBundle, "AllPrjRefFld");
        }

        public AllProjectsReferenceField(Sandbox sandbox, int fdpid, int fid, ResourceBundle msgs, String localizedKey) {
            super(fdpid, fid, 16, msgs, localizedKey, null, new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        /**
         * The base criteria select the projects belonging to the folder; the subclasses add a
         * second criterion to narrow them. fdp must be a PortfolioFolder.
         */
        public Criteria criteriaFor(FieldDataProvider fdp) {
            return new FieldIteratorProvider.PortfolioCriteria((PortfolioFolder) fdp);
        }
        
        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fdp) {
            // Filters the sandbox's object iterator for the given constant through criteriaFor, so
            // each subclass changes the result just by overriding criteriaFor.
            return new CriteriaExtIterator(((Sandbox) sandbox).getObjectIterator(164033L), criteriaFor(fdp));
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Lists every project of a Sandbox with no folder filter, and returns null for any
            // other FieldSandbox.
            if (sandbox instanceof Sandbox)
                return ((Sandbox)sandbox).getProjectList().getProjectIterator();
            return null;
        }
    }

    /**
     * Narrows the folder's projects with ProjectList.ObjectiveCriteria; everything else is
     * inherited.
     */
    public static class ObjectiveProjectsReferenceField extends AllProjectsReferenceField {
        public static final long serialVersionUID = 129876934596968875L;

        public ObjectiveProjectsReferenceField() {
            super();
        }

        public ObjectiveProjectsReferenceField(Sandbox sandbox, int fid) {
            this(sandbox, 19, fid, resourceBundle, "ObjPrjRefFld");
        }

        public ObjectiveProjectsReferenceField(Sandbox sandbox, int fdpid, int fid, ResourceBundle msgs, String localizedKey) {
            super(sandbox, fdpid, fid, msgs, localizedKey);
        }

        @Override
        public Criteria criteriaFor(FieldDataProvider fdp) {
            return new FieldIteratorProvider.PortfolioCriteria((PortfolioFolder) fdp, new ProjectList.ObjectiveCriteria());
        }
    }

    /**
     * Narrows the folder's projects with ProjectList.StandardCriteria; everything else is
     * inherited.
     */
    public static class PlannerProjectsReferenceField extends AllProjectsReferenceField {
        public static final long serialVersionUID = 129876934596968875L;

        public PlannerProjectsReferenceField() {
            super();
        }

        public PlannerProjectsReferenceField(Sandbox sandbox, int fid) {
            this(sandbox, 19, fid, resourceBundle, "PlnrPrjRefFld");
        }

        public PlannerProjectsReferenceField(Sandbox sandbox, int fdpid, int fid, ResourceBundle msgs, String localizedKey) {
            super(sandbox, fdpid, fid, msgs, localizedKey);
        }

        @Override
        public Criteria criteriaFor(FieldDataProvider fdp) {
            return new FieldIteratorProvider.PortfolioCriteria((PortfolioFolder) fdp, new ProjectList.StandardCriteria());
        }
    }

    /**
     * Base for fields that show the ranking criteria of a portfolio folder and edit them in a dialog.
     */
    public static abstract class BaseMetricsField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
        public static final long serialVersionUID = 1L;

        /**
         * Resource key passed to the edit dialog; null until setHint is called, as the short
         * constructors of the subclasses do.
         */
        private String hint = null;

        public BaseMetricsField() {
            super();
        }

        public BaseMetricsField(int fdpid, int fid, ResourceBundle msgs, String localizedKey, Sandbox sandbox, XMLFieldItem xmlField, FieldData fd) {
            super(fdpid, fid, 1, msgs, localizedKey, xmlField, fd, FieldDataOperator.getParentOperator());
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        /**
         * Subclasses return the folder's live map and vector, or null for a null provider;
         * fetchData, storeData and the dialog all work on these.
         */
        public abstract Map criteriaMap(FieldDataProvider fdp);
        public abstract Vector /* of String */ descriptionList(FieldDataProvider fdp);

        public abstract String getWeightingLabel();

        /**
         * Used by MetricsField.fetchData to wrap each weight.
         */
        public FieldData createData(FieldSandbox fsb, double value) {
            return new FieldDoubleData(fsb, value);
        }

        /* GridEditorProvider */

        public boolean isEditable() {
            // CriteriaField overrides this to return false; the value is handed to
            // MetricFieldDialog in getEditor.
            return true;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer fcr) {
            // A row without a data provider gets no renderer. Calculated fields also show
            // formatSlot's text as a tooltip.
            if (fcr.getDataProvider() == null)
                return null;
            else {
                // Use the super class's renderer, with the button text marking the field as clickable.
                GridCellWithButtonRenderer renderer = new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);

                if (isCalculated())
                    renderer.setToolTipText(formatSlot(fcr.getDataProvider(), null));

                return renderer;
            }
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer fce) {
            // Without a data provider, a plain null-provider editor is returned. Otherwise a
            // button editor opens MetricFieldDialog on the folder's live map and description list,
            // and the edit is then committed and finished.
            if (fce.getDataProvider() == null)
                return new NullFDPGridCellTextEditor();
            else {
                final LockableGridCellWithButtonEditor editor = new LockableGridCellWithButtonEditor(fce) {
                    /*
                      Overridden to add proper tool tip text for calculated fields.
                     */
                    @Override
                    public Component prepareEditor(GridCellEditorInfo info, Object value) {
                        Component comp = super.prepareEditor(info, value);

                        // Only MetricsField and DescriptionField report themselves as calculated,
                        // so only they get the tooltip.
                        if (BaseMetricsField.this.isCalculated())
                            ((JComponent) comp).setToolTipText(BaseMetricsField.this.formatSlot(fce.getDataProvider(), null));

                        return comp;
                    }
                };

                // User cannot type
                ((GridCellTextEditor) editor.getEditor()).getTextComponent().setEditable(false);
                editor.getButton().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            FieldDataProvider fdp = fce.getDataProvider();

                            MetricFieldDialog dlg = new MetricFieldDialog(getName(), getWeightingLabel(),
                                                criteriaMap(fdp),
                                                descriptionList(fdp),
                                                isEditable() || !editor.canEdit(fce));

                            dlg.setHint(getHint(BaseMetricsField.this));
                            dlg.show();

                            // The edit is committed whenever the dialog returns, with no check of
                            // how it was closed. finishEditing runs even after an error.
                            editor.commitEdit();
                        } catch (Throwable t) {
                            ErrorProcessing.reportWithContext(t, "Problems bringing up Metrics edit dialog");
                        }

                        editor.finishEditing();

                    }
                });

                return editor;
            }
        }

        public static String getHint(BaseMetricsField field) {
            // Static access to the private hint, read by the button listener when it sets up the
            // dialog.
            return field.hint;
        }

    }

    /**
     * Reuses CriteriaField's map and description lookups but shows the weights instead of the
     * names. Its data is replaced by a list of doubles, and storeData writes values back by
     * position.
     */
    public static class MetricsField extends CriteriaField {
        public static final long serialVersionUID = 1L;

        public MetricsField() {
            super();
        }

        public MetricsField(int fdpid, int fid, ResourceBundle msgs, String localizedKey, Sandbox sandbox, XMLFieldItem xmlField) {
            super(fdpid, fid, msgs, localizedKey, sandbox, xmlField);

            // weights are stored as doubles
            setFieldData(new FieldListData(sandbox, new FieldDoubleData()));
        }

        public MetricsField(int fdpid, int fid, Sandbox sandbox) {
            this(fdpid, fid, resourceBundle, "RankingWeights", sandbox, weightsField);
            setHint("dlgRankingCriteria");
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            // Works on a cleared copy, so the field's own template data is never filled.
            FieldListData data = (FieldListData) getDataCopy();
            data.clearItems();

            Map map = criteriaMap(fdp);

            if (map != null) {
                // Values come out in the map's insertion order and must be Numbers. Example:
                // {Cost=0.4, Risk=0.6} gives the list [0.4, 0.6].
                for(Iterator iter = map.values().iterator(); iter.hasNext();)
                    data.addItem(createData(fsb, ((Number) iter.next()).doubleValue()));
            }

            return data;
        }

        /** Rebuild the map from the data */
        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData data, Slot s, FieldContext source) throws FieldPutDataException {
            // Snapshots the map, clears it, then pairs each incoming value with the key at the
            // same position. Surplus values get generated keys, and surplus keys are dropped.
            // Example: {A=1, B=2} with data [5, 6, 7] becomes {A=5.0, B=6.0, 1=7.0}; with data [5]
            // it becomes {A=5.0}.
            Map oldMap = criteriaMap(fdp);

            if (oldMap != null) {
                Map newMap = new LinkedHashMap(oldMap);

                oldMap.clear();

                ExtIterator lData = ((FieldListData) data).itemIterator();
                Iterator iter = newMap.entrySet().iterator();

                // Numbers only the generated keys, starting at 1 and counting up for each surplus
                // value.
                int dCount = 1;

                while (lData.hasNext()) {
                    FieldData fData = (FieldData) lData.next();

                    Object key = iter.hasNext() ? ((Map.Entry) iter.next()).getKey() : Integer.toString(dCount++);

                    // Weights are always stored as Double, which CriteriaField.storeData casts
                    // back.
                    oldMap.put(key, new Double(fData.getDoubleValue()));
                }
            }
        }

        @Override
        public boolean isCalculated() {
            // Being calculated makes the renderer and editor attach formatSlot's table as a
            // tooltip.
            return true;
        }

        // Create a string to display the contents of the map as a tooltip
        @Override
        public String formatSlot(FieldDataProvider fdp, Slot s) {
            // Returns null for a null provider or an empty map. Example: {Cost=0.4} gives
            // "<html><table><tr><td><b>Cost:</b></td><td>0.4</td></tr></table></html>".
            if(fdp != null) {
                Map map = criteriaMap(fdp);

                if ((map != null) && !map.isEmpty()) {
                    StringBuffer returnHtml = new StringBuffer("<html><table>");

                    for(Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry) iter.next();

                        returnHtml.append("<tr><td><b>");
                        returnHtml.append(entry.getKey());
                        returnHtml.append(":</b></td><td>");
                        returnHtml.append(entry.getValue());
                        returnHtml.append("</td></tr>");
                    }
                    returnHtml.append("</table></html>");

                    return returnHtml.toString();
                }
            }

            return null;
        }
    }

    /**
     * Shows the criterion names as a list of strings. storeData renames criteria by position while
     * keeping their weights.
     */
    public static class CriteriaField extends BaseMetricsField {
        public static final long serialVersionUID = 1L;

        public CriteriaField() {
            super();
        }

        public CriteriaField(int fdpid, int gid, ResourceBundle msgs, String localizedKey, Sandbox sandbox, XMLFieldItem xmlField) {
            super(fdpid, gid, msgs, localizedKey, sandbox, xmlField, new FieldListData(sandbox, new FieldStringData()));
        }

        public CriteriaField(int fdpid, int gid, Sandbox sandbox) {
            this(fdpid, gid, resourceBundle, "RankingCriteria", sandbox, criteriaField);
            setHint("dlgRankingCriteria");
        }

        @Override
        public Map criteriaMap(FieldDataProvider fdp) {
            if (fdp != null)
                return ((PortfolioFolder) fdp).getCriteriaWeights();
            else
                return null;
        }

        @Override
        public Vector /* of String */ descriptionList(FieldDataProvider fdp) {
            if (fdp != null)
                return ((PortfolioFolder) fdp).getDescriptions();
            else
                return null;
        }

        @Override
        public String getWeightingLabel() {
            return resourceBundle.getString("Weighting");
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            FieldListData data = (FieldListData) getDataCopy();
            data.clearItems();

            Map map = criteriaMap(fdp);

            if (map != null) {
                // Keys are read in insertion order and must be Strings, which the generated keys
                // from MetricsField are.
                for(Iterator iter = map.keySet().iterator(); iter.hasNext();)
                    data.addItem(new FieldStringData(fsb, (String) iter.next()));
            }

            return data;
        }

        /** Rebuild the map from the data */
        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData data, Slot s, FieldContext source) throws FieldPutDataException {
            // Each incoming name takes the weight of the old entry at the same position. Example:
            // {A=1.0, B=2.0} with names [X, Y, Z] becomes {X=1.0, Y=2.0, Z=0.0}. A repeated name
            // keeps only its last weight: [X, X] gives {X=2.0}.
            Map oldMap = criteriaMap(fdp);

            if (oldMap != null) {
                Map newMap = new LinkedHashMap(oldMap);

                oldMap.clear();

                ExtIterator lData = ((FieldListData) data).itemIterator();
                Iterator iter = newMap.entrySet().iterator();

                while (lData.hasNext()) {
                    FieldData fData = (FieldData) lData.next();

                    Object key = fData.toString();
                    Double value = null;

                    if (iter.hasNext())
                        value = (Double) ((Map.Entry) iter.next()).getValue();

                    // A name with no old entry at its position, or one whose old weight is null,
                    // gets 0.0.
                    oldMap.put(key, value == null ? new Double(0.0) : value);
                }
            }
        }

        @Override
        public boolean isEditable() {
            return false;
        }
    }

    /**
     * Reads and writes the description list rather than the map keys, but keeps CriteriaField's
     * map lookup for its tooltip.
     */
    public static class DescriptionField extends CriteriaField {
        public static final long serialVersionUID = 1L;

        public DescriptionField() {
            super();
        }

        public DescriptionField(int fdpid, int gid, Sandbox sandbox) {
            super(fdpid, gid, resourceBundle, "RankingDescriptions", sandbox, descriptionsField);
            setHint("dlgRankingCriteria");
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            FieldListData data = (FieldListData) getDataCopy();
            data.clearItems();

            Vector vector = descriptionList(fdp);

            if (vector != null) {
                // Descriptions are listed in stored order, one string item each.
                for(Iterator iter = vector.iterator(); iter.hasNext(); )
                    data.addItem(new FieldStringData(fsb, (String) iter.next()));
            }

            return data;
        }

        /** Rebuild the descriptions from the data */
        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData data, Slot s, FieldContext source) throws FieldPutDataException {
            // Refills the live vector in the given order. The criteria map is not touched, so the
            // two counts can differ afterwards.
            Vector vector = descriptionList(fdp);

            if (vector != null) {
                vector.clear();

                ExtIterator lData = ((FieldListData) data).itemIterator();

                while (lData.hasNext())
                    vector.add(((FieldData) lData.next()).toString());
            }
        }

        @Override
        public boolean isCalculated() {
            // Marks the field as calculated so the grid shows formatSlot's pairing as a tooltip.
            return true;
        }

        // Create a string to display the criteria with their descriptions as a tooltip
        @Override
        public String formatSlot(FieldDataProvider fdp, Slot s) {
            // Pairs keys with descriptions by position and stops at the shorter of the two.
            // Example: three criteria and two descriptions give two rows. Returns null if either
            // is empty.
            if (fdp != null) {
                Map map = criteriaMap(fdp);
                Vector vector = descriptionList(fdp);

                if ((map != null) && !map.isEmpty() && (vector != null) && !vector.isEmpty()) {
                    StringBuffer returnHtml = new StringBuffer("<html><table>");

                    for(Iterator kIter = map.keySet().iterator(), vIter = vector.iterator();
                        kIter.hasNext() && vIter.hasNext(); ) {
                        returnHtml.append("<tr><td><b>");
                        returnHtml.append(kIter.next());
                        returnHtml.append(":</b></td><td>");
                        returnHtml.append(vIter.next());
                        returnHtml.append("</td></tr>");
                    }
                    returnHtml.append("</table></html>");

                    return returnHtml.toString();
                }
            }

            return null;
        }
    }

    /**
     * A button editor over a text editor that can check the provider's lock before an edit.
     */
    static class LockableGridCellWithButtonEditor extends GridCellWithButtonEditor {
        public LockableGridCellWithButtonEditor(FieldCellEditorContainer fce) {
            super(new GridCellTextEditor(), false);
        }

        /**
         * A disabled cell is never editable. A provider that is a Locker is editable only if
         * Locker.Helper.tryLock succeeds on it; any other provider, or a null container, is
         * editable whenever the cell is enabled.
         */
        public boolean canEdit(FieldCellEditorContainer fce) {
            if (super.isCellEnabled()) {
                if (fce != null && fce.getDataProvider() instanceof Locker && !Locker.Helper.tryLock((Locker) fce.getDataProvider()))
                    return false;

                return true;
            }

            return false;
        }
    }

    /**
     * Shows the state name for the folder's rank count from the sandbox ranking data. Outside a
     * folder in a Sandbox it shows an empty string.
     */
    public static class RankingStatusField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RankingStatusField() {
            super();
        }

        public RankingStatusField(Sandbox sandbox, int fid) {
            super(19, fid, 1, resourceBundle, "Status", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());

            setOptionOne(true);
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot s) {
            String name = "";

            if ((fdp instanceof PortfolioFolder) &&  (fsb instanceof Sandbox))
                name = RankingData.getRankingStateName(((Sandbox) fsb).getRankingData().getRankCount(((PortfolioFolder) fdp).getInternalId()));

            return new FieldStringData(fsb, name);
        }
    }

    /**
     * Like RankingStatusField but names the state for the folder's criteria count instead of its
     * rank count.
     */
    public static class RankingPrevStatusField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public RankingPrevStatusField() {
            super();
        }

        public RankingPrevStatusField(Sandbox sandbox, int fid) {
            super(19, fid, 1, resourceBundle, "PrevStatus", null, new FieldStringData(sandbox), FieldDataOperator.getParentOperator());

            setOptionOne(true);
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot s) {
            String name = "";

            if ((fdp instanceof PortfolioFolder) && (fsb instanceof Sandbox))
                name = RankingData.getRankingStateName(((Sandbox) fsb).getRankingData().getCriteriaCount(((PortfolioFolder) fdp).getInternalId()));

            return new FieldStringData(fsb, name);
        }
    }

    /**
     * Shows the folder's filter as text and edits it through FilterEditDialog. storeData ignores
     * writes because the dialog changes the folder's filter directly.
     */
    public static class FormulaProviderField extends DefaultField implements FieldGridCellEditorProvider, FieldGridCellRendererProvider {
        public static final long serialVersionUID = 1L;

        public FormulaProviderField() {
            super();
        }

        public FormulaProviderField(int fdpid, int gid, Sandbox sandbox) {
            super(fdpid, gid, 1, resourceBundle, "RankableCriteria", null, new FieldStringData(sandbox, ""), FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            // The provider must be a PortfolioFolder.
            FilterField ff = PortfolioFolder.getFilterField((PortfolioFolder) fdp);
            String textRepr;

            if(ff != null)
                textRepr = ff.toString();
            else // Default to passing
                textRepr = (new FieldBooleanData(fsb, true)).format2((FieldFormat) null);

            return new FieldStringData(fsb, textRepr);
        }

        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData data,
            Slot slot, FieldContext source) throws FieldPutDataException {
            // Ignore. FilterEditDialog is in charge of things.
        }

        /* GridEditorProvider */
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer fcr) {
            if (fcr.getDataProvider() == null)
                return null;
            else {
                // Use the super class's renderer, with the button text marking the field as clickable.
                return new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
            }
        }

        @Override
        public GridCellEditor getEditor(final FieldCellEditorContainer fce) {
            if (fce.getDataProvider() == null)
                return new NullFDPGridCellTextEditor();
            else {
                final LockableGridCellWithButtonEditor editor = new LockableGridCellWithButtonEditor(fce);

                // User cannot type
                ((GridCellTextEditor) editor.getEditor()).getTextComponent().setEditable(false);
                editor.getButton().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        try {
                            PortfolioFolder folder = (PortfolioFolder) fce.getDataProvider();
                            Sandbox sandbox = fce.getSandbox();
                            FieldListProvider fieldListProvider = PortfolioFolder.fieldListFor(sandbox);

                            // Evaluated once before the dialog opens, so the lock attempt happens
                            // at that point.
                            boolean isReadOnly = !editor.canEdit(fce);
                        
                            if(PortfolioFolder.getFilterField(folder) == null) {
                                FilterFieldBuilder ffb = new FilterFieldBuilder(sandbox, fieldListProvider);

                                PortfolioFolder.setFilterField(folder, ffb.buildFilter(null, null, -1, 0,
                                        ffb.singleton(ffb.constantField(new FieldBooleanData(sandbox, true))),
                                        FieldDataOperator.getParentOperator()));
                            }

                            FilterEditDialog dlg = new FilterEditDialog(sandbox, fieldListProvider,
                                PortfolioFolder.getFilterField(folder), isReadOnly);

                            dlg.setValidate(false);
                            dlg.show();

                            // Unlike the metrics editor, the commit here depends on the dialog's
                            // result.
                            if(dlg.getFieldData())
                                editor.commitEdit();
                        } catch (Throwable t) {
                            ErrorProcessing.reportWithContext(t, "Problems bringing up Metrics edit dialog");
                        }

                        editor.finishEditing();
                    }
                });

                return editor;
            }
        }
    }

    /**
     * A user list field whose users come from the ranking data for a folder; subclasses change the
     * list by overriding listUsers only.
     */
    public static class SubmittedUsers extends AccessControlManager.PermittedUsers {
        public static final long serialVersionUID = 1L;

        public SubmittedUsers() {
            super();
        }

        public SubmittedUsers(Sandbox sandbox, int fid) {
            this(sandbox, fid, resourceBundle, "SubmittedUsers");
        }

        public SubmittedUsers(Sandbox sandbox, int fid, ResourceBundle messageBundle, String labelKey) {
            super(sandbox, 19, fid, messageBundle, labelKey);
        }

        /* Retrieve the list of users that have submitted the portfolio. */
        public List listUsers(SandboxRankingData rankingData, PortfolioFolder folder) {
            return rankingData.getPublishedUsers(folder.getInternalId());
        }

        /*
         * Resolve the FieldDataProvider, in this case an iterator over the listed users
         */
        @Override
        public Object resolve2(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            // A non-folder provider or a non-Sandbox gives an empty iterator, never null. The
            // reset places the real iterator before its first user.
            if ((fdp instanceof PortfolioFolder) && (fsb instanceof Sandbox)) {
                SandboxRankingData userRankingData = ((Sandbox)fsb).getRankingData();
                ExtIterator iter = new CollectionExtIterator(listUsers(userRankingData, ((PortfolioFolder)fdp)));
                iter.reset();
                return iter;
            }

            return new LinkedNodeList.EmptyListItr();
        }
    }

    /**
     * Same resolution as SubmittedUsers, but over the users who have not published for the folder.
     */
    public static class UnSubmittedUsers extends SubmittedUsers {
        public static final long serialVersionUID = 2L;

        public UnSubmittedUsers() {
            super();
        }

        public UnSubmittedUsers(Sandbox sandbox, int fid) {
            super(sandbox, fid, resourceBundle, "UnsubmittedUsers");
        }

        @Override
        public List listUsers(SandboxRankingData rankingData, PortfolioFolder folder) {
            return rankingData.getUnpublishedUsers(folder.getInternalId());
        }
    }

    /** The tree nodes of the projects and work packages filed in this folder while a data tree is built. */
    private transient List<DefaultMutableTreeNode> treeNodes;

    public void addNode(DefaultMutableTreeNode node) {
        if (treeNodes == null)
            treeNodes = new ArrayList<DefaultMutableTreeNode>();
        treeNodes.add(node);
    }

    /**
     * Drops the list rather than clearing it, so a list already returned by getNodes keeps its
     * contents.
     */
    public void clearNodes() {
        treeNodes = null;
    }

    public List<DefaultMutableTreeNode> getNodes() {
        // With no nodes, a new empty list is returned on each call; adding to it does not attach
        // anything to the folder.
        return treeNodes != null ? treeNodes : new ArrayList<DefaultMutableTreeNode>();
    }
}
