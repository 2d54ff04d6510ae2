package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.CollaborationDatabaseOperationResult;
import com.selsaza.psnext.collaboration.CollaborationUtilities;
import com.selsaza.psnext.collaboration.ForumAttachment;
import com.selsaza.psnext.collaboration.ForumMessage;
import com.selsaza.psnext.collaboration.ForumMessageEditDialog;
import com.selsaza.psnext.collaboration.ForumPost;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.ForumThreadProvider;
import com.selsaza.psnext.collaboration.MutableForumThreadProvider;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Log;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Shows a single thread of notes messages and lets
 * the user post new messages to it.
 */
public class NotesDialog extends ExtJDialog {

    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("mywork.NotesDialog"); // i18n

    private static Log log = Log.getLoggerFor(NotesDialog.class);

    private ExtGridBagLayout layout = new ExtGridBagLayout();

    private NotesMessageListPanel messageListPanel;

    /**
     * "Close" and "Help"
     */
    private JPanel buttonPanel = new JPanel();

    private ExtJButton helpButton = new ExtJButton();

    private ExtJButton closeButton = new ExtJButton();

    private JToolBar toolBar = new JToolBar();

    private ExtJButton newMessageButton = new ExtJButton();

    // When set, the new message button is disabled
    private boolean readOnly = false;

    private Sandbox sandbox;

    private FieldDataProvider dataProvider;

    /**
     * Null while there are no notes
     */
    public ForumThread thread = null;

    /**
     * Display mode, passed on to the message panels
     */
    public int mode;

    /**
     * List of ForumAttachment objects that have updates to flush into DB as part of
     * roll-up save of the note and the associated attachments
     */
    public LinkedNodeList attachments;

    /**
     * List of ForumThread objects that should be updated in DB as part of rollup save
     */
    public LinkedNodeList threadList;

    /**
     * List of ForumPost objects that should be inserted into db as part of rollup save
     */
    public LinkedNodeList contents;

    /**
     * List of ForumMessage objects shown in the dialog
     */
    public LinkedNodeList messages;

    /**
     * Vertical offsets of the message panels, used for block scrolling
     */
    public LinkedNodeList positions;

    /**
     * Id reserved for the message being composed, reset once it is posted
     */
    public long messageId = -1L;

    public boolean initialized = false;

    // Set when the last reloadMessages call could not load the posts
    private boolean loadFailed = false;

    public NotesComponentListener componentListener;

    public MyWorkProject project = null;


    public class NotesComponentListener implements ComponentListener {
        public boolean firstShow = true;

        @Override
        public void componentResized(ComponentEvent event) {
            getFieldData();
        }

        @Override
        public void componentMoved(ComponentEvent event) {
        }

        @Override
        public void componentShown(ComponentEvent event) {
            // The first show loads and scrolls the messages only once. Later shows keep the user's
            // scroll position.
            if (firstShow) {
                showNotes();
                firstShow = false;
            }
        }

        @Override
        public void componentHidden(ComponentEvent event) {
        }
    }


    public NotesDialog(Sandbox sandbox, FieldDataProvider dataProvider, boolean readOnly, int mode) {
        // Every list is created before the try block so that closeDialog and the save paths never
        // see a null list, even when initialization fails partway.
        super(Client.getMainFrame());
        this.sandbox = sandbox;
        this.dataProvider = dataProvider;
        this.mode = mode;
        positions = new LinkedNodeList();
        messages = new LinkedNodeList();
        attachments = new LinkedNodeList();
        contents = new LinkedNodeList();
        threadList = new LinkedNodeList();
        try {
            this.readOnly = readOnly;
            if (dataProvider instanceof ForumThreadProvider) {
                // Passing false reads an existing thread without creating one, so thread stays
                // null for a row that has no notes yet.
                thread = ((ForumThreadProvider) dataProvider).getThread(sandbox, false);
            }
            // Initialize title components
            String taskName = null;
            if (dataProvider instanceof MyTaskTreeNode) {
                MyTaskTreeNode rowNode = (MyTaskTreeNode) dataProvider;
                if (rowNode.isAssignment) {
                    taskName = (rowNode.assignment).getTaskName();
                } else if (rowNode.isTask) {
                    taskName = (rowNode.myTask).getTitle();
                }
            } else if (dataProvider instanceof TimesheetTreeNode) {
                TimesheetTreeNode rowNode = (TimesheetTreeNode) dataProvider;
                taskName = (rowNode.assignment).getTaskName();
            }
            messageListPanel = new NotesMessageListPanel(this);
            initComponents();
            if (this.readOnly) {
                newMessageButton.setEnabled(false);
            }
            // flat, rollover-style toolbar
            toolBar.setBorder(null);
            toolBar.setRollover(true);
            newMessageButton.setIcon(ImageUtil.loadMenuIcon("newpost.png"));
            if (taskName == null || taskName.length() == 0) {
                setBundleTitle(resourceBundle, "Notes");
            } else {
                setFormattedTitle(resourceBundle, "Notes_for", new Object[]{taskName});
            }
            componentListener = new NotesComponentListener();
            addComponentListener(componentListener);
            // With no thread the editor opens at once. The thread itself is created only when a
            // message is actually posted (see ensureThread).
            if (thread == null) {
                onNewMessage(new ActionEvent(this, 0, ""));
            } else {
                // This must run after initComponents because reloadMessages fills the list that
                // messageListPanel displays.
                reloadMessages(); // this method should occur AFTER components
            }
            // Closing is routed through closeDialog so the empty-thread cleanup and the
            // read-status update also run when the window's X button is used.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            // To support X button
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeDialog(e);
                }
            });
        } catch (Exception e) {
            ErrorProcessing.reportWithContext(e, "Initialization error in NotesDialog");
        }
    }

    /**
     * Include special logic to clean up empty threads
     */
    public void closeDialog(WindowEvent e) {
        boolean wasEmpty = false;
        // An empty local list may only mean nothing was loaded yet, so the database is queried
        // again before the thread is treated as empty and deleted.
        if (messages.size() <= 0 && thread != null) {
            // If no messages in thread then lets double check the DB
            reloadMessages();
            // If thread was empty then the thread should be deleted
            if (messages.size() <= 0 && !loadFailed) {
                wasEmpty = true;
                // The thread row is deleted before its read-status rows are cleared, and the field
                // is then set to null so the provider is told it no longer has a thread.
                CollaborationUtilities.deleteObject(thread, resourceBundle.getString("Clearing_Notes_")); // i18n
                // Clear any associated read status object for a blank thread.
                clearReadStatus(thread.getThreadKey());
                thread = null;
                if (dataProvider instanceof MutableForumThreadProvider) {
                    ((MutableForumThreadProvider) dataProvider).updateThread(sandbox, thread);
                }
            }
        }
        // A thread deleted just above gets no read time, because markRead would insert a fresh
        // read-status row for a thread that no longer exists.
        if (thread != null && !wasEmpty) {
            // Always update read status if thread exists
            recordReadTime(thread.getThreadKey(), thread.getCreatedDate());
            // The thread's created date is stored as the read time; onNewMessage sets it to the
            // date of the latest posted message.
            markRead(thread.getThreadKey(), Client.getCurrentUser().getPersonID(), thread.getCreatedDate());
        }
        dispose();
    }

    /**
     * Lays out the message list again after a resize
     */
    public void getFieldData() {
        messageListPanel.recalculateAndScroll();
    }

    /**
     * Loads the messages and scrolls to the last read one
     */
    public void showNotes() {
        if (thread != null) {
            reloadMessages();
            messageListPanel.rebuildMessages();
        }
        messageListPanel.computeOffsets();
        messageListPanel.enableScrollTracking();
        messageListPanel.scrollToLastRead();
    }

    /**
     * Replaces the messages with the posts stored for the thread and resynchronises the post
     * count. A null result counts as zero posts. This requires a non-null thread; otherwise the
     * error is caught and reported.
     */
    public void reloadMessages() {
        loadFailed = false;
        try {
            // Cached offsets belong to the old panels, so they are dropped and then recomputed by
            // computeOffsets.
            positions.clear();
            CollaborationDatabaseOperationResult loaded = CollaborationUtilities.loadPostsByIssue(thread.getThreadKey());
            // success marks a cancelled load and changed a failed one
            loadFailed = loaded.success || loaded.changed;
            ArrayList postList = (ArrayList) loaded.data;
            if (postList == null) {
                postList = new ArrayList();
            }
            thread.setPostCount(postList.size());
            if (messages == null) {
                messages = new LinkedNodeList();
            } else {
                messages.clear();
            }
            Iterator postListIter = postList.iterator();
            while (postListIter.hasNext()) {
                ForumPost post = (ForumPost) postListIter.next();
                ForumMessage message = new ForumMessage(post);
                messages.add(message);
            }
        } catch (Throwable th) {
            loadFailed = true;
            ErrorProcessing.report(th);
        }
    }

    public void addMessage(ForumMessage message) {
        // Saves first, so the panel is refreshed against data that has already been persisted.
        saveAllChanges(attachments, threadList, contents, messages);
        messageListPanel.refreshAfterMessage(message);
    }

    /**
     * Change a state attribute of an object and ensure that the object is
     * included in the list
     */
    public static void setStateAndAdd(PersistentObject o, int state, List list) {
        o.setDBstate(state);
        // Stops the same object from being saved twice when it is marked several times before a
        // flush.
        if (list.indexOf(o) == -1) {
            list.add(o);
        }
    }

    /**
     * Close/Help button events
     */
    private void onCloseClicked(ActionEvent e) {
        closeDialog((WindowEvent) null);
    }

    private void onHelpClicked(ActionEvent e) {
        openHelp("dlgNotesForTaskName");
    }

    private void initComponents() throws Exception {
        getContentPane().setLayout(layout);
        helpButton.setBundleText(resourceBundle, "Help");
        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleHelp(NotesDialog.this, e);
            }
        });
        closeButton.setBundleText(resourceBundle, "Close");
        newMessageButton.setBundleText(resourceBundle, "New_Message");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleClose(NotesDialog.this, e);
            }
        });
        newMessageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onNewMessage(e);
            }
        });
        // The message list takes row 1 and grows in both directions. The toolbar sits in row 0,
        // column 1, and the buttons sit in row 2, aligned east.
        getContentPane().add(messageListPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
                , GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(closeButton, null);
        buttonPanel.add(helpButton, null);
        getContentPane().add(toolBar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        toolBar.add(newMessageButton, null);
    }

    /**
     * Saves, updates or deletes the given persistent objects in one remote
     * save session, run on a worker thread.
     */
    public static CollaborationDatabaseOperationResult commitChanges(List list, String statusMessage, boolean flag) {
        CollaborationDatabaseOperationResult result = new CollaborationDatabaseOperationResult();
        // An empty list returns a result that is neither failed nor cancelled, without starting a
        // worker thread.
        if (list.size() <= 0) {
            return result;
        }
        Boolean flagObject = new Boolean(flag);
        WorkerThreadManager manager = new WorkerThreadManager(10000, list, statusMessage, flagObject) {
            @Override
            public Object doWork(WorkerThreadManager worker) {
                DBWorkerStatus status = new DBWorkerStatus();
                try {
                    List objects = (List) worker.getFirstParam();
                    String message = (String) worker.getSecondParam();
                    Boolean saveFlag = (Boolean) worker.getThirdParam();
                    worker.setStatusMessage(message);
                    boolean defaultFlag = false;
                    List relatedList = null;
                    // One save session is opened through the first object and covers every object
                    // in the list. State 4 means delete; every other state goes through
                    // remoteStateUpdate.
                    PersistentObject first = (PersistentObject) objects.get(0);
                    PersistentObject.RemoteSaveSession session = first.beginRemoteSave(Client.getSession(), Client.getDatabase(),
                            defaultFlag, saveFlag.booleanValue(), relatedList);
                    for (PersistentObject object : (List<PersistentObject>) objects) {
                        if (object.getDBstate() == 4) {
                            object.remoteDelete(session);
                        } else {
                            object.remoteStateUpdate(session, relatedList);
                        }
                    }
                    status.errors = first.endRemoteSave(session);
                } catch (Throwable th) {
                    status.failure = th;
                }
                return status;
            }
        };
        // The result is read after executeDefault(), which returns only once the work
        // is finished or cancelled.
        manager.executeDefault();
        new DBWorkerStatus();
        // A cancelled save reports nothing and leaves failed unset; callers check cancelled
        // separately.
        if (manager.isCancelled()) {
            result.success = true;
            return result;
        }
        DBWorkerStatus workerStatus = (DBWorkerStatus) manager.getResult();
        ArrayList errors = workerStatus.errors;
        // Server-side errors and exceptions are both reported, and either one marks the result as
        // failed.
        if (errors != null && !errors.isEmpty()) {
            ErrorProcessing.showConcurrencyWarnings(Client.getMainFrame(), "", "", errors);
            result.changed = true;
        }
        if (workerStatus.failure != null) {
            ErrorProcessing.report(workerStatus.failure);
            result.changed = true;
        }
        return result;
    }

    /**
     * Flush all dirty information associated with notes messages and
     * attachments back into the database.
     * <p/>
     * Note that the lists passed in contain objects for different tables,
     * so they are committed in order: deleted attachments, message content,
     * then thread information.
     * <p/>
     * When a new attachment cannot be saved, its link is removed from the
     * posts and from the messages.
     *
     * @param attachments - attachment updates
     * @param infoList    - thread information updates
     * @param contentList - the posts or message content rollup list
     * @param messageList - the displayed messages, may be null
     */
    public static void saveAllChanges(List attachments, List infoList,
                                      List contentList, LinkedNodeList messageList) {
        try {
            Iterator attachmentIter = attachments.iterator();
            // Attachments marked for deletion are collected and committed after the new ones are saved
            LinkedNodeList deleteList = new LinkedNodeList();
            while (attachmentIter.hasNext()) {
                ForumAttachment attachment = (ForumAttachment) attachmentIter.next();
                // State 2 marks a new attachment, which is saved directly. Any other state is
                // expected to be a delete, and those are committed in a batch afterwards.
                if (attachment.getDBstate() == 2) {
                    if (attachment.getFile() == null) {
                        Verify.verify(false, "Attachment found with null java file!");
                        continue;
                    }
                    try {
                        // When a file cannot be stored, its link is removed from the posts and
                        // messages so that no saved message points at a missing attachment.
                        if (!CollaborationUtilities.saveAttachment(attachment, -1L, false)) {
                            CollaborationUtilities.removeAttachmentLinkFromPosts(contentList, attachment.getFileSize(), attachment.getAttachmentKey());
                            if (messageList != null) {
                                CollaborationUtilities.removeAttachmentLinkFromMessages(messageList, attachment.getFileSize(), attachment.getAttachmentKey());
                            }
                        }
                    } catch (Throwable th) {
                        ErrorProcessing.report(th);
                        // After an unexpected error the remaining attachments are skipped, but the
                        // deletes and the content gathered so far are still committed.
                        break;
                    }
                } else {
                    Verify.verify(attachment.getDBstate() == 4, "Attachment found in non-delete, non-create state in NotesDialog.java");
                    deleteList.add(attachment);
                }
            }
            // Deletes are committed before message content, and content before thread info,
            // matching the order described in the method comment.
            commitChanges(deleteList, resourceBundle.getString("Saving_Notes_attachment_details"), false);
            deleteList.clear();
            commitChanges(contentList, resourceBundle.getString("Saving_Notes_message_content"), false); // i18n
            commitChanges(infoList, resourceBundle.getString("Saving_Notes_information_to"), false); // i18n
        } catch (Throwable th) {
            ErrorProcessing.reportWithContext(th, "NotesDialog.commitChangesToDB()");
        }
        // The lists are cleared even when an error occurs, so a failed flush is not retried on the
        // next save.
        attachments.clear();
        contentList.clear();
        infoList.clear();
    }

    /**
     * Ensure that we have a ForumThread object that can be used as the parent element for
     * new a new notes message.
     */
    public void ensureThread() {
        if (dataProvider instanceof ForumThreadProvider) {
            // Passing true asks the provider to create the thread. A new key, author, date and
            // status are then assigned, and it is saved with state 2 as an insert.
            thread = ((ForumThreadProvider) dataProvider).getThread(sandbox, true);
        }
        if (thread != null) {
            long threadId = Client.allocateId();
            thread.setAuthorId(Client.getCurrentUser().getPersonID());
            thread.setThreadKey(threadId);
            thread.setCreatedDate(new Date());
            thread.setStatus(1);
            setStateAndAdd(thread, 2, threadList);
            recordReadTime(thread.getThreadKey(), thread.getCreatedDate());
            if (dataProvider instanceof MutableForumThreadProvider) {
                ((MutableForumThreadProvider) dataProvider).updateThread(sandbox, thread);
            }
            // The new thread is persisted before the first message, so the post's thread id refers
            // to a stored thread.
            saveAllChanges(attachments, threadList, contents, messages);
        }
    }

    /**
     * Update the local record of the read time for the thread
     */
    public static void recordReadTime(long threadId, Date readDate) {
        Client.getUserOptions().getCollaborationOptions().setLastRead(threadId, readDate);
    }

    /**
     * Clear all read status objects associated with the given thread ID
     */
    public static void clearReadStatus(long threadId) {
        DBMetaData meta = Client.getDatabase().getMetaData();
        // The thread id is a long formatted as text, so it can be placed directly in the WHERE
        // clause.
        String whereClause = "WHERE " + NotesReadTable.threadIdCol.getFullName(meta) +
                " = " + Long.toString(threadId);
        ArrayList foundList = (ArrayList) WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.mywork.NotesReadStatus",
                whereClause, resourceBundle.getString("Updating_read_status_for_Notes_"), // i18n
                10000).value;
        if (foundList == null) {
            foundList = new ArrayList();
        }
        Iterator iter = foundList.iterator();
        LinkedNodeList readList = new LinkedNodeList();
        while (iter.hasNext()) {
            NotesReadStatus status = (NotesReadStatus) iter.next();
            // Every read-status row found for the thread, for all users, is marked for deletion
            // (state 4).
            status.setDBstate(4);
            readList.add(status);
        }
        commitChanges(readList, resourceBundle.getString("Clearing_Notes_read_status"), false); // i18n
    }

    /**
     * Record in the database that this user has now read this thread
     * or update the value for the last read time.
     */
    public static void markRead(long threadId, long userId, Date readDate) {
        try {
            DBMetaData meta = Client.getDatabase().getMetaData();
            String whereClause = "WHERE " + NotesReadTable.threadIdCol.getFullName(meta) +
                    " = " + Long.toString(threadId);
            String searchClause = whereClause + " AND " +
                    NotesReadTable.userIdCol.getFullName(meta) +
                    " = " + Long.toString(userId);
            ArrayList foundList = (ArrayList) WorkerThreadManager.loadRecordsForSession("com.selsaza.psnext.mywork.NotesReadStatus",
                    searchClause, resourceBundle.getString("Analyzing_read_status_for"), // i18n
                    10000).value;
            if (foundList == null) {
                foundList = new ArrayList();
            }
            NotesReadStatus readStatus;
            // An existing row for this user is updated (state 3). Otherwise a new row is inserted
            // (state 2), leaving at most one row per thread and user once saved.
            if (foundList.size() > 0) {
                readStatus = (NotesReadStatus) foundList.get(0);
                readStatus.setLastReadDate(readDate);
                readStatus.setDBstate(3);
            } else {
                readStatus = new NotesReadStatus();
                readStatus.setThreadId(threadId);
                readStatus.setUserId(userId);
                readStatus.setLastReadDate(readDate);
                readStatus.setDBstate(2);
            }
            LinkedNodeList readList = new LinkedNodeList();
            readList.add(readStatus);
            commitChanges(readList, resourceBundle.getString("Saving_Notes_read_status_to"), false); // i18n
        } catch (Throwable th) {
            ErrorProcessing.report(th);
        }
    }

    /**
     * Opens the editor for a new message and saves it once it is posted
     */
    public void onNewMessage(ActionEvent evt) {
        try {
            boolean wasEmpty = false;
            ForumMessage message = new ForumMessage();
            // A reserved id is reused when the editor is cancelled and reopened, so each post
            // consumes only one id.
            if (messageId == -1) {
                messageId = Client.allocateIds(1);
            }
            message.setId(messageId);
            message.setParentId(Client.getCurrentUser().getPersonID());
            if (thread != null) {
                message.setThreadId(thread.getThreadKey());
            } else {
                wasEmpty = true;
            }
            message.getPost().setAuthor(Client.getCurrentUser().getPersonName());
            ForumMessageEditDialog editDialog = new ForumMessageEditDialog(message, attachments, true, false, null, thread, null);
            editDialog.show();
            if (editDialog.posted) {
                // The id is freed for the next message only after a successful post.
                messageId = -1L;
                if (thread == null) {
                    // The first message creates the thread lazily, so closing an empty editor
                    // never leaves an empty thread behind.
                    ensureThread();
                    message.setThreadId(thread.getThreadKey());
                    message.getPost().setSentTime(thread.getCreatedDate().getTime());
                }
                positions.clear();
                if (messages == null) {
                    messages = new LinkedNodeList();
                }
                messages.add(message);
                // A new message starts hidden; visibility is left for the list panel to handle on
                // refresh.
                message.visible = false;
                // Update meta data in the information object
                thread.setPostCount(thread.getPostCount() + 1L);
                // The thread's date follows the newest message and is also used as the read time,
                // so the poster's own message counts as read.
                thread.setCreatedDate(message.getDate());
                recordReadTime(thread.getThreadKey(), thread.getCreatedDate());
                thread.setUserId(Client.getCurrentUser().getPersonID());
                thread.setPersonName(Client.getCurrentUser().getPersonName());
                setStateAndAdd(message.getPost(), 2, contents);
                // The thread moves to state 3 (update) to persist the new count, date and last
                // poster, even right after the insert done by ensureThread.
                setStateAndAdd(thread, 3, threadList);
                addMessage(message);
                // addMessage has already flushed these lists, so this second save runs on lists
                // that may be empty again.
                saveAllChanges(attachments, threadList, contents, messages);
                // Only a thread that existed before this post is unlocked.
                if (!wasEmpty) {
                    CollaborationUtilities.unlockThread((BasicForumThread) thread);
                }
            }
        } catch (Throwable th) {
            ErrorProcessing.report(th);
        }
    }

    /**
     * Bridge to actionPerformed methods
     */
    public static void handleHelp(NotesDialog dialog, ActionEvent evt) {
        dialog.onHelpClicked(evt);
    }

    public static void handleClose(NotesDialog dialog, ActionEvent evt) {
        dialog.onCloseClicked(evt);
    }

}
