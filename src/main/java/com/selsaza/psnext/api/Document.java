package com.selsaza.psnext.api;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.CollaborationDataCache;
import com.selsaza.psnext.collaboration.CollaborationDatabaseOperationResult;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ForumAttachmentPanel;
import com.selsaza.psnext.collaboration.ForumCheckinDialog;
import com.selsaza.psnext.collaboration.ForumCheckoutDialog;
import com.selsaza.psnext.collaboration.ForumFile;
import com.selsaza.psnext.collaboration.ForumFileInsertDialog;
import com.selsaza.psnext.collaboration.ForumFilePanel;
import com.selsaza.psnext.collaboration.ForumFileSearchResult;
import com.selsaza.psnext.collaboration.ForumFileVersion;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.DelayedSaveProvider;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.SettableType;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import unnamed.WorkflowActionEvent;

/**
 * This class provides methods to work with Collaboration's documents (AKA Forum
 * files).
 */
public class Document extends Wrapper {
    /**
     * Shared by every instance; keys missing from the bundle surface as runtime errors when the
     * matching failure path runs.
     */
    static public ResourceBundle res = ExtResourceBundle.loadBundle("api.Document");
    public static final int CATEGORY_ID = 22;
    /**
     * The wrapped forum file; every operation in this class reads and mutates it in place.
     */
    private ForumFile doc;
    /**
     * Set by performAction and consumed by the next save, which dispatches the workflow event and
     * then clears it even if dispatch fails.
     */
    private com.selsaza.psnext.workflow.WorkFlowAction savePendingOnAction;

    ///////////////////////////////////////////////////////////////////////////////

    public Document(ForumFile doc) {
        super(Util.getCurrentSandbox());
        this.doc = doc;
    }

    public Document(Project project, String inPath) throws PSException {
        this(project, inPath, null);
    }

    /**
     * Builds a new, unsaved document attached to the project as a whole: task and organization ids
     * are zero. A null or empty type name gives type id 0.
     */
    public Document(Project project, String inPath, String typeName) throws PSException {
        super(Util.getCurrentSandbox());
        com.selsaza.psnext.projectplanner.Project proj = (com.selsaza.psnext.projectplanner.Project) project.getWrappedObject();

        // an empty project is reloaded first
        if (project.isEmptyProject()) {
            // Reloading fills the project's ids and contents so the published check and internal
            // id below see real values.
            proj.reload(proj.getInternalId(), proj.getVersion());
            proj.reloadContents();
        }

        if (Project.mostLikelyHasPublishedProject(proj)) {

            long internalId = proj.getInternalId();
            // Ids below 1 mean the project has no database identity yet, so the document could not
            // be linked to it.
            if (internalId < 1) {
                throw new PSException(res.getString("negative_internal_id1")); //$NON-NLS-1$
            }

            try {
                // The file is validated before any forum object is built, so a bad path fails with
                // no side effects.
                ForumFileInsertDialog.checkFile(inPath);
            } catch (ExtException e) {
                throw new PSException(res.getString("fileCheckError"), e); //$NON-NLS-1$
            }
            doc = new ForumFile(internalId, 0, 0, 0, null, proj.getAcl(0),
                    getDocumentType(typeName));
            // Permission is checked after construction because canCreate is evaluated on the new
            // forum file itself.
            if (!doc.canCreate()) {
                throw new PermissionException(res
                        .getString("The_currently_logged_in_user")); //$NON-NLS-1$
            }
            doc.setFilePath(inPath);
        } else {
            // Unpublished projects fail with an unchecked exception, not PSException, so callers
            // catching only PSException will not see it.
            throw new RuntimeException(res.getString("notPublished")); //$NON-NLS-1$
        }
    }

    public Document(Task task, String inPath) throws PSException {
        this(task, inPath, null);
    }

    /**
     * Unlike the project constructor, the file is checked before the project state, and an empty
     * project is not reloaded first.
     */
    public Document(Task task, String inPath, String typeName) throws PSException {
        super(Util.getCurrentSandbox());
        try {
            ForumFileInsertDialog.checkFile(inPath);
        } catch (ExtException e) {
            throw new PSException(
                    res.getString("fileCheckError"), e); //$NON-NLS-1$
        }
        com.selsaza.psnext.projectplanner.Task t = (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject();
        com.selsaza.psnext.projectplanner.Project proj = t.getProject();
        if (Project.mostLikelyHasPublishedProject(proj)) {
            long internalId = proj.getInternalId();
            if (internalId < 1) {
                throw new PSException(
                        res.getString("negative_internal_id1")); //$NON-NLS-1$
            }

            // A top-level task keeps parent id 0.
            long taskParentId = 0;
            if (t.hasParent()) {
                taskParentId = t.getParentId();
            }
            doc = new ForumFile(internalId, taskParentId, 0, t.getInternalId(),
                    t.getAcl(0), proj.getAcl(0), getDocumentType(typeName));
            if (!doc.canCreate()) {
                throw new PermissionException(res
                        .getString("The_currently_logged_in_user")); //$NON-NLS-1$
            }
            doc.setFilePath(inPath);
        } else {
            throw new RuntimeException(res.getString("notPublished")); //$NON-NLS-1$
        }
    }

    public Document(Organization organization, String inPath) throws PSException {
        this(organization, inPath, null);
    }

    /**
     * Organization documents carry no project or task ids. Lacking permission here raises
     * RuntimeException, not PermissionException as for projects and tasks.
     */
    public Document(Organization organization, String inPath, String typeName) throws PSException {
        super(Util.getCurrentSandbox());
        try {
            ForumFileInsertDialog.checkFile(inPath);
        } catch (ExtException e) {
            throw new PSException(
                    res.getString("fileCheckError"), e); //$NON-NLS-1$
        }
        com.selsaza.psnext.framework.Organization org = organization.getOrganization();
        doc = new ForumFile(0, 0, org.getInternalId(), 0,
                null, org.getDocumentAcl(), getDocumentType(typeName));
        if (!doc.canCreate()) {
            throw new RuntimeException(res
                    .getString("The_currently_logged_in_user")); //$NON-NLS-1$
        }

        doc.setFilePath(inPath);
    }

    /**
     * Reassigns this document to a different project.
     *
     * @param project The project to be assigned to.
     * @throws PSException
     * @throws AccessException
     * @throws LockException
     */
    public void reassign(Project project) throws LockException, AccessException, PSException {
        // Reassignment locks, rewrites all owner ids so exactly one owner kind remains set, then
        // saves with unlock, so on success the document ends unlocked.
        com.selsaza.psnext.projectplanner.Project proj = (com.selsaza.psnext.projectplanner.Project) project.getWrappedObject();
        if (Project.mostLikelyHasPublishedProject(proj)) {
            long internalId = proj.getInternalId();
            if (internalId > 0) {
                lock();
                doc.setProjectId(internalId);
                doc.setTaskId(0);
                doc.setTaskId(0);
                doc.setOrganizationId(0);
                // Owner must be refreshed after the id changes and before save so the stored owner
                // matches the new ids.
                doc.refreshOwner(sandbox);
                save(true);
            } else {
                throw new PSException(res.getString("negative_internal_id")); //$NON-NLS-1$
            }
        } else {
            throw new RuntimeException(res.getString("notPublished")); //$NON-NLS-1$
        }
    }

    /**
     * Reassigns this document to a different task.
     *
     * @param task The task to be assigned to.
     * @throws PSException
     * @throws AccessException
     * @throws LockException
     */
    public void reassign(Task task) throws LockException, AccessException, PSException {
        com.selsaza.psnext.projectplanner.Task t = (com.selsaza.psnext.projectplanner.Task) task.getWrappedObject();
        com.selsaza.psnext.projectplanner.Project proj = t.getProject();
        if (Project.mostLikelyHasPublishedProject(proj)) {
            long internalId = proj.getInternalId();
            if (internalId > 0) {
                lock();
                doc.setProjectId(internalId);
                // Unlike the constructor, the parent id is taken directly without checking
                // hasParent.
                doc.setTaskId(t.getParentId());
                doc.setTaskId(t.getInternalId());
                doc.setOrganizationId(0);
                doc.refreshOwner(sandbox);
                save(true);
            } else {
                throw new PSException(res.getString("negative_internal_id")); //$NON-NLS-1$
            }
        } else {
            throw new RuntimeException(res.getString("notPublished")); //$NON-NLS-1$
        }
    }

    /**
     * Reassigns this document to a different organization.
     *
     * @param organization
     * @throws PSException
     * @throws AccessException
     * @throws LockException
     */
    public void reassign(Organization organization) throws LockException, AccessException, PSException {
        com.selsaza.psnext.framework.Organization org = organization.getOrganization();
        // DB state 2 marks an object not yet stored; its internal id cannot be referenced yet.
        if (org.getDBstate() == 2) {
            throw new PSException(res.getString("new_org")); //$NON-NLS-1$
        }
        lock();
        doc.setProjectId(0);
        doc.setTaskId(0);
        doc.setTaskId(0);
        doc.setOrganizationId(org.getInternalId());
        doc.refreshOwner(sandbox);
        save(true);
    }

    /**
     * Returns the list of workflow actions currently available for this
     * document.
     */
    public List getWorkFlowActions() {
        // A null node means no workflow applies, and the result is an empty list, never null.
        WorkFlowNode nd = doc.getCurrentWorkflowNode(sandbox);
        List<WorkFlowAction> ret = new ArrayList<WorkFlowAction>();
        if (nd != null) {
            LinkedNodeList<com.selsaza.psnext.workflow.WorkFlowAction> v = nd.getActions();
            for (com.selsaza.psnext.workflow.WorkFlowAction act : v) {
                ret.add(new WorkFlowAction(act));
            }
        }
        return ret;
    }

    /**
     * Performs a specific workflow action. The action is also not executed
     * until a successful call to <code>save</code>.
     *
     * @param action
     * @throws LockException The document is not locked by the current user.
     * @throws PSException
     */
    public void performAction(WorkFlowAction action) throws LockException,
            PSException {
        // Unlike save, this requires a lock even for new documents, since only stored documents
        // have workflow actions.
        if (!doc.isLockedByCurrentUser()) {
            throw new LockException(this, doc.getInternalLock());
        }

        // Stale changes mean the stored copy moved since load; applying an action on top could act
        // on outdated state.
        if (doc.getStaleChanges() > 0) {
            throw new PSException(res
                    .getString("Since_it_was_loaded_this1")); //$NON-NLS-1$
        }
        boolean found = false;
        com.selsaza.psnext.workflow.WorkFlowAction act = action.getAction();
        // This assumes a workflow node exists; a document with none would fail here rather than
        // report invalidAction.
        LinkedNodeList<com.selsaza.psnext.workflow.WorkFlowAction> v = doc.getCurrentWorkflowNode(sandbox).getActions();
        for (com.selsaza.psnext.workflow.WorkFlowAction available : v) {
            // Matching is by name, ignoring case; every match applies the target and the last
            // match is the one kept for save.
            if (available.getName().equalsIgnoreCase(act.getName())) {
                ForumFilePanel.setFileState(doc, act.getIndex());
                found = true;
                savePendingOnAction = act;
            }
        }
        if (!found) {
            throw new PSException(res.getString("invalidAction")); //$NON-NLS-1$
        }
    }

    /**
     * Locks the document.
     */
    public void lock() throws LockException, AccessException, PSException {
        // Checks run in order: login, collaboration access, then the lock attempt.
        AbstractSession.checkLoginStatus(this);
        if (!Client.hasCollaborationAccess()) {
            throw new AccessException(this, res
                    .getString("The_logged_in_user_does_not1"), null); //$NON-NLS-1$
        }
        try {
            ForumFile forumFile = CollaborationUtilities.lockFile(doc);
            // A null result from locking means the file no longer exists on the server.
            if (forumFile == null) {
                throw new PSException(this, res
                        .getString("This_issue_has_been_deleted")); //$NON-NLS-1$
            }
            if (!forumFile.isLockedByCurrentUser()) {
                throw new LockException(this, forumFile.getInternalLock());
            } else {
                // The locked server copy replaces local state, so unsaved local edits are
                // overwritten; versions are cleared before reload to avoid duplicates.
                doc.copyFrom(forumFile);
                doc.refreshOwner(sandbox);
                doc.versions.clear();
                CollaborationUtilities.loadFileVersions(doc);
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        } finally {
            // The delayed save is released on every exit path, success or failure.
            if (doc.getDelayedSave() != null) {
                doc.getDelayedSave().resetState(false);
            }
        }
    }

    /**
     * Unlocks the document.
     */
    public void unlock() throws AccessException, PSException {
        AbstractSession.checkLoginStatus(this);
        try {
            // Unlocking a document not held by this user is a silent no-op.
            if (!doc.isLockedByCurrentUser()) {
                return;
            }
            CollaborationUtilities.unlockFile(this.doc, false);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        } finally {
            if (doc.getDelayedSave() != null) {
                doc.getDelayedSave().resetState(false);
            }
        }
    }

    /**
     * Saves the document contents to database. Only new objects or locked objects can be saved.
     * After calling save with the unlock flag set to false, you have to manually unlock the object with the <code>unlock</code>
     * method or save it again with the unlock flag set to true. If the document is saved with the unlock flag set to true,
     * any previous locks by this user are cleared and the object is unlocked at the end of the save operation.
     * @param unlock Whether we should unlock the document.
     * @throws UnlockedSaveException
     * @throws PSException
     */
    public void save(boolean unlock) throws UnlockedSaveException, PSException {
        AbstractSession.checkLoginStatus(this);
        try {

            // Only documents locked by this user or never stored (state 2) may be saved.
            boolean isLocked = doc.isLockedByCurrentUser() || (doc.getDBstate() == 2); // new objects may be saved unlocked
            if (!isLocked) {
                throw new UnlockedSaveException(this);
            }

            String docStr = res.getString("doc"); //$NON-NLS-1$
            LinkedNodeList wfVec = new LinkedNodeList<>();

            // process the delayed save first, it fills the workflow list
            if (doc.hasPendingDelayedSave()) {
                // Processing must come before the database write; it fills wfVec, which the later
                // workflow refresh relies on.
                doc.getDelayedSave().collectWorkFlowProviders(wfVec, 131072L);
            }

            // save object in db
            CollaborationDatabaseOperationResult saveResult = null;
            // New documents are inserted with their file and then marked stored (state 1); the
            // unlock flag has no effect on this path.
            if (doc.getDBstate() == 2) {

                // save data for this forum file
                ForumFileInsertDialog.saveAttachment(doc.getFilePath(), doc, doc.getDocumentType(sandbox));
                doc.setDBstate(1);

            } else {
                if (unlock) {
                    // Clearing the lock field before the write makes the save itself release the
                    // lock.
                    doc.setInternalLock(0L);
                }
                saveResult = CollaborationUtilities.saveObjects(new PersistentObject[]{doc}, ""); //$NON-NLS-1$
            }

            // A changed flag in the result is treated as a save failure and aborts before the
            // delayed save commits.
            if (saveResult != null && saveResult.changed) {
                throw new PSException(
                        MessageFormat.format(res.getString("One_or_more_errors_occurred9"), new Object[]{docStr}));
            }

            // commit the delayed save
            if (doc.hasPendingDelayedSave()) {
                ((DelayedSaveProvider.TheDelayedSaver) doc.getDelayedSave()).commit();
            }

            // refresh the workflow states
            WorkFlowInfoProvider.Utilities.refreshStates(sandbox, wfVec, 131072L, -1);

            // The pending workflow action fires only after the document and its states are
            // persisted.
            if (savePendingOnAction != null) {
                try {
                    sandbox.getEventDispatcher().dispatch(new WorkflowActionEvent(37, sandbox, doc, savePendingOnAction, 131072L));
                } catch (ExtException e) {
                    throw new PSException(
                            ForumFilePanel.resourceBundle.getString("Exception_sending_work_flow") + e.getMessage()); //$NON-NLS-1$
                } finally {
                    savePendingOnAction = null;
                }
            }

            // Headless sessions skip the cache refresh entirely.
            if (Util.hasUserInterface()) {
                final ForumFile newDoc = doc;
                // refresh the collaboration cache on the UI thread
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // disable notifications locally
                        CollaborationDataCache dataCache = Document.this.sandbox.getCollaborationCache();
                        // Notifications stay off during the refresh so listeners get a single
                        // notifyListeners call at the end.
                        dataCache.setNotificationsEnabled(false);
                        // do the refresh
                        ForumFileSearchResult issueInfoVar = dataCache.getSearchResults().findById(newDoc.getInternalId());
                        if (issueInfoVar != null) {
                            dataCache.getSearchResults().refresh(issueInfoVar);
                        }
                        dataCache.notifyListeners();
                    }
                });
            }
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        } finally {
            if (doc.getDelayedSave() != null) {
                doc.getDelayedSave().resetState(false);
            }
        }
    }

    /**
     * Checks out the document to a local file.
     *
     * @param outputPath The path to a local directory where a new file will be created. If null, the system will
     *                   prompt for a location.
     * @param tagNameWithDate Tag to be provided in the notes for this check-out.
     */
    public void checkout(String outputPath, String tagNameWithDate) throws PSException {
        AbstractSession.checkLoginStatus(this);
        try {
            // A null output path makes the dialog prompt for a location.
            ForumCheckoutDialog.checkOut(Client.getMainFrame(), outputPath == null, outputPath,
                    doc, tagNameWithDate, false);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Checks in an externally modified file.
     *
     * @param path           The path where the file was saved.
     * @param useNameWithDate Tag name to be set for the checkin.
     * @param keepCheckedOut Whether the file should stay checked-out after this operation.
     */
    public void checkin(String path, String useNameWithDate, boolean keepCheckedOut)
            throws PSException {
        AbstractSession.checkLoginStatus(this);
        try {
            ForumCheckinDialog.checkIn(Client.getMainFrame(), keepCheckedOut, path, doc, useNameWithDate);
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    /**
     * Saves the attachment to disk.
     *
     * @param path The path where the file that relates to this document should be saved.
     */
    public void saveAs(String path) throws PSException {
        AbstractSession.checkLoginStatus(this);
        File outFile = null;
        try {
            // A bad output path shows an error dialog and is reported to the caller as an exception.
            outFile = ForumCheckoutDialog.validateTargetFile(path, true);
        } catch (ExtException e) {
            MessageDialog.showError(e.getMessage());
            throw new PSException(e.getMessage(), e);
        }
        try {
            // The file's binary is stored under its sequence id in getFileType() segments (as
            // ForumCheckoutDialog reads it).
            ForumAttachmentPanel.saveToFile(doc.getFileName(), doc.getSequence(),
                    doc.getFileType(), outFile);
            Client.getClient().getCheckoutTracker().setLocationName(
                    doc.getFileId(), path);
        } catch (PSException x) {
            // Rethrown as is so PSException subclasses are not wrapped twice.
            throw x;
        } catch (Throwable t) {
            throw PSException.wrap(this, t);
        }
    }

    public List<DocumentHistory> getHistory() throws PSException {
        AbstractSession.checkLoginStatus(this);
        // History is loaded lazily, once, on first request.
        if (!doc.loaded) {
            doc.loadVersions((FieldSandbox) Util.getCurrentSandbox());
        }
        List<DocumentHistory> ret = null;
        // Returns null, not an empty list, when the document has no version list.
        if (doc.versions != null) {
            ret = new ArrayList<DocumentHistory>(doc.versions.size());
            for (ForumFileVersion version : (LinkedNodeList<ForumFileVersion>) doc.versions) {
                ret.add(new DocumentHistory(doc, version));
            }
        }
        return ret;
    }

    public String getID() {
        return (new Long(doc.getInternalId())).toString();
    }

    public Object getWrappedObject() {
        return doc;
    }

    public boolean changesCriticalPath() {
        return false;
    }

    public int getCategory() {
        return CATEGORY_ID;
    }

    public String getCategoryName() {
        return res.getString("Document"); //$NON-NLS-1$
    }

    public FieldDataProvider getFieldDataProvider() {
        return doc;
    }

    public String toString() {
        return getID();
    }

    /**
     * Returns 0 for a null, empty or unknown type name, so unmatched names fall back silently
     * instead of failing.
     */
    private long getDocumentType(String docType) {
        long type = 0L;
        if (docType != null && docType.length() > 0) {
            SettableType t = sandbox.findType(CATEGORY_ID, docType);
            if (t != null) {
                type = t.getInternalId();
            }
        }
        return type;
    }
}
