/*
 * Builds a modal dialog for adding a file to a collaboration tree node. The constructors create or
 * reuse a ForumFile, lay out a tab pane with OK, Cancel and Help buttons, then apply the document
 * type or load the forms directly. Forms are one scrollable master-report tab per report that
 * FormHelper returns for the file. Form edits flow back into the file through updateFields calls,
 * and isEditable decides which fields are writable. On OK, onOk checks the responsible-access
 * rule, sends a workflow action and calls the static saveAttachment, which validates the path,
 * uploads the file and then saves a version record and the file record.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.FormHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJOptionPane;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ExtSimpleDateFormat;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Implements EditableFieldModel so the report panels can ask it which fields may be edited, and
 * DocumentListener so text edits refresh the master report's fields; callers read completed and
 * failed after the dialog closes or construction ends.
 */
public class ForumFileInsertDialog extends ExtJDialog implements EditableFieldModel, DocumentListener, ComponentListener
{
    /**
     * Static because the static saveAttachment and validateFile also take their message texts and
     * dialog titles from it.
     */
    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("collaboration.ForumFileInsertDialog");
    public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
    public JPanel tabPanel = new JPanel();
    public ExtGridBagLayout tabLayout = new ExtGridBagLayout();
    public JPanel buttonPanel = new JPanel();
    public ExtJButton cancelButton = new ExtJButton();
    public ExtJButton okButton = new ExtJButton();
    public ExtJButton helpButton = new ExtJButton();
    public ExtJTabbedPane tabPane = new ExtJTabbedPane();

    public long parentId = 0;
    /**
     * Used by initFile as the project tree id when the parent node is not a work package; the
     * second constructor sets it to -1.
     */
    public long treeNodeId = 0;
    /**
     * Set only by onOk, once its save path finishes without an early return; cancel, validation
     * failures and exceptions leave it false.
     */
    public boolean completed = false;
    public ForumFile file = null;
    public ForumAttachment attachment = null;
    public ForumTreeNode parentNode;
    public GridLayout buttonLayout = new GridLayout();
    public ExtSimpleDateFormat dateFormat = new ExtSimpleDateFormat();
    /**
     * Set by the constructors when applyDocumentType or loadForms returns false; in that case
     * loadForms has already shown an error and disposed the dialog.
     */
    public boolean failed = false;
    private boolean initializing = false;

    // Boolean to indicate when the workflow state is pending.
    private boolean workflowPending = false;

    // Master Report
    private MasterReport masterReport = null;

    // installed template.
    public DocumentType documentType;

    /**
     * Creates a fresh ForumFile for the node from the two ACLs before building controls, because
     * applyDocumentType and loadForms both read this.file. An exception is only reported, leaving
     * a partly built dialog with failed still false.
     */
    public ForumFileInsertDialog(Frame frame, ForumTreeNode node, long internalId, ACL userACL, ACL adminACL,
            DocumentType documentType)
    {
        super(frame, bundle, "New_File", true);
        setName("dlgForumFileInsert");
        this.parentNode = node;
        this.treeNodeId = internalId;
        this.documentType = documentType;
        // Only this constructor sets the flag, so only a dialog built here uploads and saves the
        // file when OK is pressed.
        this.workflowPending = true;
        try {
            initializing = true;
            initFile(userACL, adminACL);
            initControls();
            initializing = false;
            addComponentListener(this);
            this.doLayout();
            // applyDocumentType calls loadForms itself, so exactly one of the two branches loads
            // the forms.
            if (this.documentType != null) {
                if (!applyDocumentType(this.documentType))
                    failed = true;
                else
                    fitToScreen();
            }
            else {
                if (!loadForms())
                    failed = true;
                else
                    fitToScreen();
            }
        }
        catch (Exception ex) {
            ErrorProcessing.reportWithMessage(ex, "Initialization error in ForumFileInsertDialog");
        }
    }

    /**
     * Reuses the parent node's existing file and document type instead of calling initFile.
     * workflowPending stays false, so OK in this dialog skips the workflow action and the upload
     * and just closes with completed set.
     */
    public ForumFileInsertDialog(Frame frame, ForumTreeNode node, ForumTreeNode parent)
    {
        super(frame, bundle, "New_File", true);
        setName("dlgForumFileInsert");
        this.parentNode = node;
        // No tree node id applies here; initFile, which would read it, is not called by this
        // constructor.
        this.treeNodeId = -1;
        this.file = parent.file;
        this.documentType = parent.file.getDocumentType(Util.getSandbox());
        try {
            initializing = true;
            initControls();
            initializing = false;
            addComponentListener(this);
            this.doLayout();
            if (this.documentType != null) {
                if (!applyDocumentType(this.documentType))
                    failed = true;
                else
                    fitToScreen();
            }
            else {
                if (!loadForms())
                    failed = true;
                else
                    fitToScreen();
            }
        }
        catch (Exception ex) {
            ErrorProcessing.reportWithMessage(ex, "Initialization error in ForumFileInsertDialog");
        }
    }

    /**
     * Rebuilds the tabs from scratch each time, so a second call (from applyDocumentType) replaces
     * any forms built before. It returns false after showing an error and disposing the dialog
     * when no master report is returned.
     */
    private boolean loadForms()
    {
        this.tabPanel.removeAll();
        this.tabPane.removeAll();

        Sandbox sandbox = Util.getSandbox();
        FieldIteratorProvider savedProvider = sandbox.iteratorProvider;
        // The provider is bound to this file as its data source, with the same flag value that is
        // passed to getMasterReports below.
        FieldIteratorProvider iteratorProvider = new FieldIteratorProvider(sandbox, 131072L);
        iteratorProvider.addDataProvider(this.file.getFieldDataProviderId(), (Object) this.file);
        iteratorProvider.beginLoad(null, false);
        // The sandbox's iterator provider is swapped for the file-bound one while reports are
        // built; the finally block puts back the saved provider even when a report throws.
        sandbox.iteratorProvider = iteratorProvider;

        boolean hasAnyForm = false;
        try {
            // Get master reports.
            for (TemplateSetup.TemplateMasterReport r : (ArrayList<TemplateSetup.TemplateMasterReport>) FormHelper
                    .getMasterReports(sandbox, this.file, 131072L)) {
                // Create master report panel.
                MasterReport.ReportPanel panel = new MasterReport.ReportPanel(true);
                // Create the report and attach it to the panel.
                MasterReport report = r.duplicate(sandbox);
                // The panel is given the local provider directly, so it keeps reading from this
                // file after the sandbox's provider is restored.
                panel.setReport(report, iteratorProvider);
                panel.setName(report.toString());
                // Overwritten on each pass, so with several reports this holds the last one, and
                // getFieldData updates only that report.
                this.masterReport = report;

                // Update form data.
                report.updateFields(iteratorProvider.getSandbox(), this.file, this);

                // When form data changes, add the current data to the form
                // data.
                panel.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e)
                    {
                        // Any panel change re-pushes field data to every report panel, not only
                        // the one that changed.
                        onReportStateChanged(e);
                    }
                });

                // Add report panel to scroll pane so we can accommodate more
                // content.
                JScrollPane s = new JScrollPane();
                s.setViewportView(panel);
                // Scrolls 20 pixels per arrow or wheel step instead of the default single pixel.
                s.getVerticalScrollBar().setUnitIncrement(20);
                s.getHorizontalScrollBar().setUnitIncrement(20);
                this.tabPane.addTab(panel.getName(), s);

                hasAnyForm = true;
            }
        }
        finally {
            sandbox.iteratorProvider = savedProvider;
        }

        // Reached when the loop ran zero times, for example when the user's permissions yield no
        // master report.
        if (hasAnyForm == false) {
            MessageDialog.showBundleMessage(bundle, "You_are_missing_form_permissions_", "No_forms_available",
                    JOptionPane.ERROR_MESSAGE);
            this.dispose();
            return false;
        }
        else
            this.tabPanel.add(this.tabPane);

        return true;
    }

    private boolean dirty = false;

    /**
     * Returns true when the file belongs to no project and no organization, or when it has no
     * restricted access. Otherwise it asks the user and returns true only when OK is chosen;
     * View_Responsible opens the people dialog and still returns false, so the user must press OK
     * again.
     */
    private boolean checkResponsibleAccess()
    {
        Sandbox sandbox = Util.getSandbox();
        if (file.getProject(sandbox) == null && file.getOrganization() == null)
            return true;
        else if (file.hasRestrictedAccess())
        {
            String type = bundle.getString("Project"); //$NON-NLS-1$
            // The organization check runs last, so a node flagged as both work package and
            // organization is labelled Organization.
            if (parentNode.isWorkPackage)
                type = bundle.getString("Work_Package"); //$NON-NLS-1$
            if (parentNode.isOrganization)
                type = bundle.getString("Organization"); //$NON-NLS-1$

            // Option indices follow this array: 0 is OK, 1 is View_Responsible, 2 is Cancel.
            String[] buttons = { "OK", "View_Responsible", "Cancel" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            int result = ExtJOptionPane.showBundleFormattedOptionDialogNoHelp(Util.getParentFrame(), bundle,
                    "Responsible_missing_collab_read_in_parent_0", new Object[] { type },
                    "Missing_permissions", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons,
                    0);
            if (result == 1) {
                // Show responsible people!
                ResponsiblePeopleDialog dialog;
                dialog = new ResponsiblePeopleDialog(file, true);
                dialog.show();
            }
            // Cancel (2) and a closed dialog both yield false, which makes onOk return without
            // saving.
            return (result == 0);
        }
        else
            return true;
    }

    /**
     * Lays out the tab panel in grid cell (0,0) filling all space, with the button row below it
     * anchored to the right edge.
     */
    private void initControls() throws Exception
    {
        // Cancel button
        cancelButton.setMinimumSize(new Dimension(74, 26));
        cancelButton.setBundleText(bundle, "Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                onCancel(e);
            }
        });
        // Save button
        okButton.setBundleText(bundle, "OK");
        // Pressing Enter in the dialog triggers onOk through this default button.
        this.getRootPane().setDefaultButton(okButton);
        okButton.setMinimumSize(new Dimension(74, 26));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                onOk(e);
            }
        });
        // Help button
        helpButton.setName("bHelp");
        helpButton.setBundleText(bundle, "Help");
        helpButton.setMinimumSize(new Dimension(74, 26));
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                onHelp(e);
            }
        });
        buttonPanel.setLayout(buttonLayout);
        // The buttons sit 12 pixels apart in the grid layout.
        buttonLayout.setHgap(12);
        buttonLayout.setVgap(12);

        tabPane.setName("tbpTabPane");

        tabPanel.setLayout(new BorderLayout());
        this.getContentPane().setLayout(new ExtGridBagLayout());
        this.getContentPane().add(tabPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Row 8 spanning three columns keeps the buttons below the tab panel, with 12 pixels of
        // margin at the bottom and right.
        this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 8, 3, 1, 1.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 0, 12, 12), 0, 0));
        buttonPanel.add(okButton, null);
        buttonPanel.add(cancelButton, null);
        buttonPanel.add(helpButton, null);
    }

    /**
     * Called on each insert or remove in a listened document; only the last master report built by
     * loadForms is updated.
     */
    public void getFieldData()
    {
        if (this.masterReport != null) {
            this.masterReport.updateFields(Util.getSandbox(), this.file, this);
        }
    }

    /**
     * Update the master report when the form state changes.
     */
    public void onReportStateChanged(ChangeEvent e)
    {
        // A null event is ignored, so callers can't use it to force a refresh.
        if (e == null)
            return; // can't handle this

        // Tabs hold JScrollPanes, not the report panels directly, so each report panel is taken
        // from its scroll pane's viewport.
        for (int i = 0; i < this.tabPane.getComponentCount(); ++i) {
            Component c = this.tabPane.getComponent(i);
            if (c instanceof JScrollPane)
                c = ((JScrollPane) c).getViewport().getView();
            if (c instanceof MasterReport.ReportPanel) {
                MasterReport.ReportPanel p = (MasterReport.ReportPanel) c;
                // Each panel copies the file's current data into its fields, with this dialog
                // acting as the editable-field model.
                p.updateFields(this.file, this);
            }
        }
    }

    /**
     * Sets the file's document type id and workflow state, then rebuilds the forms and resizes. A
     * null type clears the workflow state; the result is false only when loadForms found no form.
     */
    public boolean applyDocumentType(DocumentType documentType)
    {
        if (documentType == null) {
            this.file.getBinaryDetails().setWorkflowState((WorkFlowState) null);
        }
        else {
            this.file.setDocumentTypeId(documentType.getTypeId());

            // A workflow item id of zero or below leaves any existing workflow state on the file
            // unchanged.
            if (documentType.getWorkFlowItemId() <= 0) {
                // nothing to do
            }
            else {
                WorkFlowItem item = Util.getSandbox().getWorkFlowItems()
                        .findItemById(documentType.getWorkFlowItemId());
                // An id that names no known workflow item clears the state, instead of keeping an
                // earlier one.
                if (item == null)
                    this.file.getBinaryDetails().setWorkflowState((WorkFlowState) null);
                else
                    this.file.getBinaryDetails().setWorkflowState(
                            new WorkFlowState(item, Client.getCurrentUser().getInternalID()));
            }
        }
        if (loadForms() == false) {
            return false;
        }
        validate();
        fitToScreen();
        return true;
    }

    /**
     * Derives the new file's owners from the parent node. For a work package node with sort id 42
     * in project 7, it gives project 7, work package 42 and tree id 0. For a project node with
     * sort id 5 and treeNodeId 9, it gives project 5, work package 0 and tree id 9.
     */
    private void initFile(ACL userACL, ACL adminACL)
    {
        long projectId = 0L;
        long workPackageId = 0L;
        long projectTreeId = 0L;
        long organizationId = 0L;
        if (parentNode.isProject)
            projectId = parentNode.getSortId();
        if (parentNode.isWorkPackage) {
            projectId = parentNode.workPackage.projectId;
            workPackageId = parentNode.getSortId();
        }
        else
            projectTreeId = treeNodeId;
        if (parentNode.isOrganization)
            organizationId = parentNode.getSortId();
        this.file = new ForumFile(projectId, workPackageId, organizationId, projectTreeId, userACL, adminACL,
                documentType != null ? documentType.getTypeId() : 0);
    }

    /**
     * Shows the wait cursor for the whole save; the outer finally pops it on every exit, including
     * the early returns.
     */
    public void onOk(ActionEvent e)
    {
        try {
            CursorMgr.pushWaitCursor();
            try {
                // Validate file parent.
                if (!checkResponsibleAccess())
                    return;

                // The access check returns before the buttons are disabled, so that path needs no
                // re-enabling. On success the buttons stay disabled because the dialog is
                // disposed.
                okButton.setEnabled(false);
                cancelButton.setEnabled(false);
                String path = file.getFilePath();
                // An unset path becomes empty so that validateFile reports that no file was chosen
                // instead of failing on null.
                if (path == null)
                    path = "";

                // Only the first constructor sets this flag. For a dialog from the second
                // constructor, OK closes with completed set and nothing is sent or saved.
                if (this.workflowPending == true) {
                    // Trigger workflow action on file.
                	WorkFlowInfoProvider.Utilities.sendAction(Util.getSandbox(), file,
                            36, 131072L, false);

                    // Save attachment to system.
                    DocumentType type = file.getDocumentType(Util.getSandbox());
                    // The type is read back from the file after the workflow action, so
                    // saveAttachment sees the file's current document type.
                    ForumAttachment attachment = saveAttachment(path, file, type);
                    // A null attachment means the path failed validation or the upload failed;
                    // buttons are re-enabled so the user can retry.
                    if (attachment == null) {
                        okButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                        return;
                    }
                }
            }
            catch (Throwable ex) {
                // Any failure in the action, upload or saves is reported, and the buttons come
                // back on so the user can retry or cancel.
                ErrorProcessing.report(ex);
                okButton.setEnabled(true);
                cancelButton.setEnabled(true);
                return;
            }
            // Reached only when no return was taken above.
            completed = true;
            dispose();
        }
        finally {
            CursorMgr.popCursor();
        }
    }

    /**
     * Uploads the file at path, then saves one version and the file record. It returns null when
     * the path fails validation. If the upload fails, null is returned without saving the version
     * or the file.
     */
    public static ForumAttachment saveAttachment(String path, ForumFile file, DocumentType type) throws ExtException
    {
        File f = validateFile(path);
        if (f == null) {
            return null;
        }

        // The attachment object is filled only from the validated file and the reserved keys
        // before it is uploaded.
        ForumAttachment attachment = new ForumAttachment();
        attachment.setFile(f);
        // One reservation yields three consecutive ids: with a base of 1000, the attachment key is
        // 1000, the file id 1001 and the version id 1002.
        long attachmentKey = Client.reserveIds(3); // 3 objects
        long fileKey = attachmentKey + 1;
        long versionKey = attachmentKey + 2;
        // The upload and version dates both come from the file's created date, not from the
        // current time.
        attachment.setUploadDate(file.getCreatedDate());
        attachment.setFileSize(f.length());
        attachment.setOwnerId(Client.getCurrentUser().getPersonID());
        attachment.setAttachmentKey(attachmentKey);
        attachment.setRevision(1);

        // Store attachment.
        try {
            // A false result from the upload also returns null.
            if (!CollaborationUtilities.saveAttachment(attachment, fileKey, false))
                return null;
        }
        catch (Throwable ex) {
            ErrorProcessing.report(ex);
            return null;
        }

        // Applies the type's workflow state the same way as applyDocumentType; a type whose
        // workflow item id is zero or below leaves the state unchanged.
        if (type == null) {
            file.getBinaryDetails().setWorkflowState((WorkFlowState) null);
        }
        else {
            file.setDocumentTypeId(type.getTypeId());

            if (type.getWorkFlowItemId() <= 0) {
                // nothing to do
            }
            else {
                WorkFlowItem item = Util.getSandbox().getWorkFlowItems().findItemById(type.getWorkFlowItemId());
                if (item == null)
                    file.getBinaryDetails().setWorkflowState((WorkFlowState) null);
                else
                    file.getBinaryDetails().setWorkflowState(
                            new WorkFlowState(item, Client.getCurrentUser().getInternalID()));
            }
        }

        // Now, set the file's pointer
        file.setFileId(fileKey);
        // File size and block count both come from the uploaded file's length.
        file.setFileSize(f.length());
        // The file's sequence holds the attachment key, the same value the version stores as its
        // binary file id.
        file.setSequence(attachment.getAttachmentKey());
        // The block count is stored both as the file's type value and as the version's segment
        // count.
        int blocks = ForumAttachment.countBlocks(f.length());
        file.setFileType(blocks);


        // Set the file path for this object.
    	Client.getUserOptions().getCollaborationOptions().setLocationName(fileKey, path);

        // Now, create the version info.
        ForumFileVersion version = new ForumFileVersion();
        // Links this version to the uploaded binary through the first reserved key.
        version.setBinaryFileId(attachment.getAttachmentKey());
        version.setVersionDate(file.getCreatedDate());
        version.setVersion(1);
        version.setVersionFilename(attachment.getFileName());
        version.setNotes(file.getSummary());
        version.setPosterId(Client.getCurrentUser().getPersonID());
        version.setInternalId(versionKey);
        // The file's folder id is set to the version's key, the third reserved id.
        file.setFolderId(versionKey);
        version.setSegmentCount(blocks);
        version.setFileSize(file.getFileSize());
        version.setFileId(fileKey);
        version.setPoster(Client.getCurrentUser().getPersonName().getFirst(),
            Client.getCurrentUser().getPersonName().getMiddle(), Client.getCurrentUser().getPersonName().getLast(),
            Client.getCurrentUser().getPersonName().getID());

        // The version is saved first and then added to file.versions, so the file save that
        // follows includes it.
        CollaborationDatabaseOperationResult result = CollaborationUtilities.saveObject(version, bundle
                .getString("Saving_file_version_information")); //$NON-NLS-1$
        
        // These version notices are shown whether or not the session is interactive; on failure a
        // notice appears only when result.changed is set.
        if (result.success) {
        	MessageDialog.showNotice(bundle, "PSNext_was_interrupted_during");
        }
        else {
	        if (result.changed) {
	            MessageDialog.showNotice(bundle, "One_or_more_errors_occurred");
	        }
        }

        // Add the version to the file
        file.versions.add(version);

        // Save the file as well
        result = CollaborationUtilities.saveObject((PersistentObject) file,
                bundle.getString("Saving_file_to_server_")); //$NON-NLS-1$
        
        // For the file save, each notice is shown only when interactive, and the same text is
        // thrown as ExtException when throw-on-error is on, so the caller then gets no attachment
        // back.
        if (result.success) {
            if (Util.isInteractive()) {
    	        MessageDialog.showNotice(bundle, "PSNext_was_interrupted_during2");
            }
    		if (Util.isThrowOnError())
    			throw new ExtException(bundle.getString("PSNext_was_interrupted_during2"));
        }
        else {
	        if (result.changed) {
	            if (Util.isInteractive()) {
	    	        MessageDialog.showNotice(bundle, "One_or_more_errors_occurred2");
	            }
	            if (Util.isThrowOnError())
	    			throw new ExtException(bundle.getString("One_or_more_errors_occurred2"));
	        }
        }

       	// Returned whatever the two save results were; only a failed path check or upload gives
       	// null.
       	return attachment;
    }

    /** The same check as validateFile (the name the API uses). */
    public static File checkFile(String path) throws ExtException
    {
        return validateFile(path);
    }

    /**
     * Checks, in order, that the path is non-empty, names an existing file and that the file has
     * at least one byte. Each failure shows a dialog when interactive, then throws when
     * throw-on-error is set, and otherwise returns null. The path itself must not be null.
     */
    public static File validateFile(String path) throws ExtException
    {
        // An empty string is the only case caught here, since length can't be negative.
        if (path.length() <= 0) {
            if (Util.isInteractive())
            	MessageDialog.showBundleMessage(bundle, "You_have_not", "Unable_To_Find_File", JOptionPane.ERROR_MESSAGE);//$NON-NLS-1$
            if (Util.isThrowOnError())
            	throw new ExtException(bundle.getString("You_have_not")); //$NON-NLS-1$
            return null;
        }
        File f = new File(path);
        // Existence is checked before size, because length() on a missing file gives 0 and would
        // report the wrong error.
        if (!f.exists()) {
            if (Util.isInteractive())
            	MessageDialog.showMessage(bundle.getString("PSNext_was_unable_to") + path, //$NON-NLS//$NON-NLS-1$
                    bundle.getString("File_Not_Found"), JOptionPane.ERROR_MESSAGE); //$NON-NLS//$NON-NLS-1$
            if (Util.isThrowOnError())
            	throw new ExtException(bundle.getString("PSNext_was_unable_to")); //$NON-NLS//$NON-NLS-1$
            return null;
        }
        // An existing file with zero bytes is rejected as an invalid file.
        if (f.length() == 0) {
            if (Util.isInteractive())
            	MessageDialog.showMessage(bundle.getString("The_file_you_specified_contains"), //$NON-NLS//$NON-NLS-1$
                    bundle.getString("Invalid_File"), JOptionPane.ERROR_MESSAGE); //$NON-NLS//$NON-NLS-1$
            if (Util.isThrowOnError())
            	throw new ExtException(bundle.getString("The_file_you_specified_contains")); //$NON-NLS//$NON-NLS-1$
            return null;
        }
        return f;
    }

    /**
     * Closes without saving and leaves completed false.
     */
    public void onCancel(ActionEvent e)
    {
        dispose();
    }

    public void onHelp(ActionEvent e)
    {
        openHelp("dlgCollaborationNewFile"); //$NON-NLS-1$
    }

    // EditableFieldModel impl
    @Override
    public boolean isEditable(FieldSandbox sandbox, FieldDataProvider dataProvider, Field field, Slot slot)
    {
        // enable fields that are on tabPanels, except where they are excluded
        if (field.getProviderId() == 22) {
            // In provider 22, field 6 is always read-only; its other fields follow isWritable with
            // no slot or context.
            if (field.getFieldId() == 6) {
                return false;
            }
            return field.isWritable(sandbox, dataProvider, (Slot) null, (FieldContext) null);
        }
        else {
            // Fields from any other provider are read-only in this dialog.
            return false;
        }
    }

    // DocumentListener impl
    public void insertUpdate(DocumentEvent e)
    {
        // Both inserts and removals re-push the file's data into the master report.
        getFieldData();
    }

    public void removeUpdate(DocumentEvent e)
    {
        getFieldData();
    }

    /**
     * Plain-text documents send attribute changes here, which don't alter field values, so nothing
     * is refreshed.
     */
    public void changedUpdate(DocumentEvent e)
    {
    }

    /**
     * Packs to the preferred size, then caps each side at the screen size minus 50 pixels. A
     * capped side means that direction will scroll, so room for a scroll bar is added to the other
     * side when it still fits.
     */
    public void fitToScreen()
    {
        this.pack();
        this.validate();

        Dimension size = this.getPreferredSize();

        double height = size.getHeight();
        double width = size.getWidth();

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // For example, on a 1280 by 800 screen with a preferred size of 600 by 900, the height is
        // capped to 750. With a 17-pixel scroll bar the width becomes 617, since 617 is below
        // 1230.
        if (height > screenSize.getHeight() - 50) {
            height = screenSize.getHeight() - 50;
            JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
            Dimension scrollBarSize = scrollBar.getPreferredSize();
            if (width + scrollBarSize.getWidth() < screenSize.getWidth() - 50) {
                width = width + scrollBarSize.getWidth();
            }
        }
        // Checked after the height step, so a width grown by the vertical scroll bar is capped
        // again here if it went over the limit.
        if (width > screenSize.getWidth() - 50) {
            width = screenSize.getWidth() - 50;
            JScrollBar scrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            Dimension scrollBarSize = scrollBar.getPreferredSize();
            if (height + scrollBarSize.getHeight() < screenSize.getHeight() - 50) {
                height = height + scrollBarSize.getHeight();
            }
        }
        size.setSize(width, height);
        this.setSize(size);
    }

    private boolean firstShow = true;

    // ComponentListener impl
    public void componentResized(ComponentEvent e)
    {
    }

    public void componentMoved(ComponentEvent e)
    {
    }

    public void componentShown(ComponentEvent e)
    {
        if (firstShow)
            firstShow = false;
    }

    public void componentHidden(ComponentEvent e)
    {
    }
}
