/*
 * Shows an issue's forms as tabs so the user can create a new issue or edit an existing one, then
 * saves it on OK or rolls it back on Cancel. Each constructor sets up the issue and takes a
 * snapshot with buildIssueCopy. It then adds the buttons, builds one tab per available master
 * report in buildReportPanels, and sizes the window in getFieldData. While creating, text edits
 * push the issue back into the report fields through refreshReports. A change event from the
 * issue-type field re-applies the type, rebuilds the tabs and retitles the dialog. If no form is
 * available, the dialog disposes itself and sets dialogHidden.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.fieldengine.EditableFieldModel;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldIteratorProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.FormHelper;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.setup.TemplateSetup;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Iterator;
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
 * Dialog for creating or editing an issue in the forum tree.
 */
public class ForumNewIssueDialog extends ExtJDialog implements EditableFieldModel, DocumentListener, ComponentListener {
  /**
   * Shared by every instance for titles, button texts and message texts.
   */
  public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.ForumNewIssueDialog");

  public JPanel contentPanel = new JPanel();
  public ExtJTabbedPane tabbedPane = new ExtJTabbedPane();

  /**
   * Set by buildReportPanels to the report duplicated last. With several tabs, only that one is
   * refreshed by refreshReports.
   */
  private MasterReport masterReport = null;

  /** Returns true if this field should appear in the reports. */
  @Override
  public boolean isEditable(FieldSandbox fieldsandbox, FieldDataProvider fielddataprovider, Field field, Slot slot) {
    // Only the issue's own fields (provider 17) are editable; any other field is rejected before
    // its id or visibility are checked.
    if (field.getProviderId() != 17) {
      return false;
    }
    // The workflow state (field 24) is set by the workflow, not typed.
    if (field.getFieldId() == 24) {
      return false;
    }
    return field.isVisibleAndEditable(fieldsandbox, fielddataprovider, null, null);
  }

  /**
   * Inserting or removing text refreshes the report fields through refreshReports.
   */
  public void insertUpdate(DocumentEvent documentevent) {
    refreshReports();
  }

  public void removeUpdate(DocumentEvent documentevent) {
    refreshReports();
  }

  /**
   * Attribute-only changes do not refresh anything.
   */
  public void changedUpdate(DocumentEvent documentevent) {}

  /**
   * Runs only in create mode, and not while updates are suspended or the creating constructor is
   * still running. The constructor skips it because buildReportPanels already fills each report
   * once.
   */
  private void refreshReports() {
    if (!creating) {
      return;
    }
    if (updatesSuspended) {
      return;
    }
    if (initializing) {
      return;
    }
    if (masterReport != null) {
      masterReport.updateFields(Util.getSandbox(), issue, this);
    }
  }

  public ExtGridBagLayout mainLayout = new ExtGridBagLayout();
  public JPanel buttonPanel = new JPanel();
  public ExtJButton helpButton = new ExtJButton();
  public ExtJButton cancelButton = new ExtJButton();
  public ExtJButton okButton = new ExtJButton();



  /**
   * Snapshot taken by buildIssueCopy before any form can change the live issue. onCancel copies it
   * back.
   */
  public IssueObject workingIssue = null;
  public IssueType issueType;
  /**
   * Only the creating constructor sets this to true. It selects the "New" or "Edit" titles, gates
   * refreshReports, and decides whether onOk may clear the workflow state.
   */
  public boolean creating = false;
  /**
   * While true, document edits leave the report fields alone.
   */
  public boolean updatesSuspended = false;
  public long ownerId = 0;
  public long subjectId = 0;
  public long topicId = 0;
  public long subjectTypeId = 0;
  private ArrayList reportPanels = null;
  private ArrayList pendingFields = new ArrayList();
  /**
   * Set to true by onOk just after the issue is saved, and never reset here.
   */
  public boolean saved = false;
  /**
   * The live issue that the form fields read and write. Each constructor replaces this default.
   */
  public IssueObject issue = new IssueObject();

  /**
   * Unwraps at most one level of nesting and then acts only on events from the issue-type field.
   * The type is re-read from the issue itself, and the tabs are rebuilt through applyIssueType.
   * For example, creating with a type named "Bug" gives a title formatted from "New_0" with "Bug".
   */
  public void onIssueTypeChanged(ChangeEvent changeevent) {
    if (changeevent == null) {
      return;
    }
    ChangeEvent changeevent1 = changeevent;
    // a nested change event carries the original event as its source
    if (changeevent1.getSource() instanceof ChangeEvent) {
      changeevent1 = (ChangeEvent) changeevent1.getSource();
    }
    if (changeevent1.getSource() == null) {
      return;
    }
    if (changeevent1.getSource() instanceof IssueObject.IssueTypeField) {
      issueType = issue.getIssueType(Util.getSandbox());
      applyIssueType(issueType);
      if (creating) {
        if (issueType != null) {
          setFormattedTitle(resourceBundle, "New_0", new Object[] { issueType.getName()});
        } else {
          setBundleTitle(resourceBundle, "New_Issue");
        }
      } else {
        if (issueType != null) {
          setFormattedTitle(resourceBundle, "Edit_0", new Object[] { issueType.getName()});
        } else {
          setBundleTitle(resourceBundle, "Edit_Issue");
        }
      }
      repaint();
    }
  }

  public GridLayout buttonLayout = new GridLayout();
  private ForumTreeNode treeNode = null;



  /**
   * The ACLs are stored in create mode and passed to the new IssueObject.
   */
  public ForumTreeNode forumNode = null;
  public ACL readAcl = null;
  public ACL writeAcl = null;

  /**
   * Creates ForumNewIssueDialog with specific issue
   */
  public ForumNewIssueDialog(final ForumTreeNode forumNode, final IssueObject issueObject, final ForumTreeNode issueTreeNode)
      {
    // Edit mode: creating stays false, so refreshReports never runs and onOk keeps any existing
    // workflow state.
    super( Client.getMainFrame());
    this.setName("dlgNewEditCollabIssue");

    try {
      this.issue = issueObject;
      this.issueType = this.issue.getIssueType( Util.getSandbox());
      this.forumNode = forumNode;
      this.treeNode = issueTreeNode;
      if (issueType != null) {
        setFormattedTitle(resourceBundle, "Edit_0", new Object[] { issueType.getName()});
      } else {
        setBundleTitle(resourceBundle, "Edit_Issue");
      }
      // The topic id is taken from the owning node only when that node is a work package;
      // otherwise it stays 0.
      ForumTreeNode ownerNode = issueTreeNode.findOwner();
      if (ownerNode.isWorkPackage) {
        this.topicId = ownerNode.workPackage.getInternalId();
      }

      // Must run before the tabs exist, so the snapshot holds the issue exactly as it was loaded.
      buildIssueCopy();

      setupButtons();
      // With no form available, buildReportPanels has already disposed the dialog, so sizing is
      // skipped.
      if (!buildReportPanels()) {
        this.dialogHidden = true;
        return;
      }
      getFieldData();
    } catch (Throwable e) {
      ErrorProcessing.handle( e);
    }
  }

  /**
   * True when a constructor found no form to show and disposed the dialog.
   */
  public boolean dialogHidden = false;

  private boolean visible = true;

  /**
   * True only while the creating constructor runs; it blocks refreshReports meanwhile.
   */
  private boolean initializing = false;

  /**
   * Creates ForumNewIssueDialog
   */
  public ForumNewIssueDialog( final ForumTreeNode forumNode, final long ownerId, final long topicId, final long subjectId,
      final long subjectTypeId, final ACL readAcl, final ACL writeAcl, final IssueType issueType) throws ExtException {
    super( Client.getMainFrame());
    this.setName("dlgNewEditCollabIssue");
    boolean avoidShowingHack = true;

    try {

      if (issueType != null) {
        setFormattedTitle(resourceBundle, "New_0", new Object[] { issueType.getName()});
      } else {
        setBundleTitle(resourceBundle, "New_Issue");
      }
      this.issueType = issueType;
      this.forumNode = forumNode;
      this.creating = true;
      this.readAcl = readAcl;
      this.writeAcl = writeAcl;
      this.ownerId = ownerId;
      this.subjectId = subjectId;
      this.topicId = topicId;
      this.subjectTypeId = subjectTypeId;
      // Set before the issue and its panels are built, so document events fired while the forms
      // fill in do not reach refreshReports.
      initializing = true;
      // Type id 0 is used when no issue type was given.
      this.issue = new IssueObject( this.ownerId, this.topicId, this.subjectId, this.subjectTypeId, this.readAcl, this.writeAcl, issueType != null?issueType.getTypeId(): 0);
      buildIssueCopy();
      setupButtons();

      // With a type, applyIssueType sets the type id and workflow state before building the tabs.
      // Without one, the tabs are built directly.
      if (this.issueType != null) {
        if (!applyIssueType(this.issueType)) {
          this.dialogHidden = true;
          return;
        }
        getFieldData();
      }
      else {
        if (!buildReportPanels()) {
          this.dialogHidden = true;
          return;
        }
        getFieldData();
      }
    } catch (Throwable e) {
      ErrorProcessing.handle( e);
    }
    initializing = false;

    if (avoidShowingHack == false)
    {
      throw new ExtException("avoidShowingHack");
    }
  }

  /**
   * Copies the issue's fields, attributes and values into a fresh IssueObject, and gives the copy
   * its own ForumThreadBinaryDetails made from the live details. The copy's workflow state is then
   * derived from the issue type and saved with the copy.
   */
  private void buildIssueCopy() {
    workingIssue = new IssueObject();
    workingIssue.copyFrom(this.issue);
    workingIssue.setAttributes(issue.getAttributes());
    workingIssue.setValues(issue.getValues());
    if ( this.issue.getDetails() != null)
    {
      workingIssue.setDetails( new ForumThreadBinaryDetails( this.issue.getDetails()));
    }


    IssueType process = workingIssue.getIssueType( Util.getSandbox());
    // Only a type whose workflow item id is above 0 gets a workflow state. A missing workflow item
    // or no type at all clears the state instead.
    if (process != null && process.getWorkFlowItemId() > 0) {

      WorkFlowItem item = Util.getSandbox().getWorkFlowItems(17).findByInternalId( process.getWorkFlowItemId());
      if (item == null) {
        workingIssue.getDetails().setWorkflowState(null);
      } else if (this.issue.getItem( Util.getSandbox()) != null) {
        this.issue.refreshState( Util.getSandbox(), false);
        WorkFlowNode node = this.issue.getCurrentNode( Util.getSandbox());
        workingIssue.getDetails().setWorkflowState(
            new WorkFlowState( item, Client.getCurrentUser().getInternalID()));
        workingIssue.getDetails().getWorkflowState().moveToNode(
            Client.getCurrentUser().getInternalID(), node, item, 5,
            "");
      }
    } else {
      workingIssue.getDetails().setWorkflowState(null);
    }
    workingIssue.save( Util.getSandbox());
  }

  /**
   * A null type clears the workflow state. A type with a workflow gets a fresh state for the
   * current user, or null if its item is not found. A type without a workflow leaves the state as
   * it is. The tabs are then rebuilt and the window resized. Returns false when no form is
   * available, in which case the dialog is already disposed.
   */
  public boolean applyIssueType( IssueType issueType) {
    if (issueType == null) {
      this.issue.getDetails().setWorkflowState( null);
    } else {
      this.issue.setIssueTypeId(issueType.getTypeId());
      if (issueType.getWorkFlowItemId() > 0) {
        WorkFlowItem item = Util.getSandbox().getWorkFlowItems(17).findByInternalId(
            issueType.getWorkFlowItemId());
        if (item == null) {
          this.issue.getDetails().setWorkflowState(null);
        } else {
          this.issue.getDetails().setWorkflowState(
              new WorkFlowState(item, Client.getCurrentUser().getInternalID()));
        }
      }
    }
    if (buildReportPanels()) {
      validate();
      getFieldData();
      return true;
    }
    return false;
  }

  /**
   * Returns the cached type, which onIssueTypeChanged keeps in step with the issue. onOk relies on
   * it.
   */
  private IssueType getIssueType() {
    return issueType;
  }

  public void show() {
    if (!creating) {
    }
    // Centers over the main frame when one exists.
    if (Client.getMainFrame() != null) {
      showCentered( Client.getMainFrame().getBounds());
    } else {
      super.show();
    }
  }

  /**
   * Names the tabbed pane and the buttons, gives the buttons text and a fixed 79x27 size, and
   * wires each one to its handler. OK is the default button, so Enter runs onOk.
   */
  private void setupButtons() throws Exception {
    this.tabbedPane.setName("tbpNewIssueDlg");
    helpButton.setName("bHelp");
    helpButton.setBundleText(resourceBundle, "Help");
    helpButton.setMinimumSize(new Dimension(79, 27));
    helpButton.setPreferredSize(new Dimension(79, 27));
    helpButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent) {
        onHelp(actionevent);
      }
    });
    cancelButton.setBundleText(resourceBundle, "Cancel");
    cancelButton.setMinimumSize(new Dimension(79, 27));
    cancelButton.setPreferredSize(new Dimension(79, 27));
    cancelButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent) {
        onCancel(actionevent);
      }
    });
    getRootPane().setDefaultButton(okButton);
    okButton.setBundleText(resourceBundle, "OK");
    okButton.setMinimumSize(new Dimension(79, 27));
    okButton.setPreferredSize(new Dimension(79, 27));
    okButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent actionevent) {
        onOk(actionevent);
      }
    });
    buttonPanel.setLayout(buttonLayout);
    buttonLayout.setHgap(12);
    buttonLayout.setVgap(12);

    contentPanel.setLayout( new BorderLayout());

    getContentPane().setLayout(new GridBagLayout());
    // Row 0 holds the form area and takes all spare space. Row 1 holds the button row, kept at its
    // own size and pinned to the right.
    getContentPane().add(
        contentPanel,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(okButton, null);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
    getContentPane().add(
        buttonPanel,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(6, 6, 12, 14), 0, 0));
    // The dialog listens to its own component events, and those handlers do nothing.
    addComponentListener(this);
  }

  /**
   * Clears both containers and then adds one scrollable tab per master report available for the
   * issue. The reports are duplicated, so each tab edits its own copy. For example, two reports
   * give two tabs, and masterReport ends up holding the second.
   */
  private boolean buildReportPanels() {
    contentPanel.removeAll();
    this.tabbedPane.removeAll();

    Sandbox sandbox = Util.getSandbox();
    // The sandbox's iterator provider is swapped for one that carries the issue as context. The
    // finally block restores the old one even if loading a report throws.
    FieldIteratorProvider oldProvider = sandbox.iteratorProvider;
    FieldIteratorProvider fieldIteratorProvider = new FieldIteratorProvider(sandbox, 64L);
    fieldIteratorProvider.putContext( issue.getFieldDataProviderId(), issue);
    sandbox.iteratorProvider = fieldIteratorProvider;
    boolean didWork = false;

    try {

    ArrayList masterReports = (ArrayList) FormHelper.getMasterReports(sandbox, issue, 64L);

    for (Iterator it = masterReports.iterator(); it.hasNext();) {
      TemplateSetup.TemplateMasterReport masterReportVO = (TemplateSetup.TemplateMasterReport) it.next();

      MasterReport.ReportPanel reportPanel = new MasterReport.ReportPanel(true);
      MasterReport reportCopy = masterReportVO.duplicate(sandbox);
      reportPanel.loadReport(reportCopy, fieldIteratorProvider);
      reportPanel.setName(reportCopy.toString());
      // Overwritten on each pass, so the last report wins.
      this.masterReport = reportCopy;
      // Fills the new report from the issue once, before the tab is shown.
      reportCopy.updateFields( fieldIteratorProvider.getSandbox(), issue, this);

      // Every change event from a panel is forwarded. onIssueTypeChanged filters out all but
      // issue-type changes.
      reportPanel.addChangeListener(new ChangeListener() {

        public void stateChanged(ChangeEvent e) {
          onIssueTypeChanged(e);
        }
      });
      JScrollPane scrollPane = new JScrollPane();
      scrollPane.setViewportView(reportPanel);
      // Scrolls 20 pixels per arrow step in both directions.
      scrollPane.getVerticalScrollBar().setUnitIncrement(20);
      scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
      this.tabbedPane.addTab(reportPanel.getName(), scrollPane);
      didWork = true;

    }

    } finally {
      sandbox.iteratorProvider = oldProvider;
    }



    // No tab was added, so a message is shown and the dialog is disposed.
    if (!didWork) {
      MessageDialog
        .showBundleMessage(
            resourceBundle,
            "Missing_permissions_to_all_forms",
            "No_forms_available_for_document",
        JOptionPane.OK_OPTION);
      dispose();
      return false;
    }

    // The tabbed pane is added only once at least one tab exists.
    contentPanel.add(this.tabbedPane);
    return true;
  }



  public void componentResized(ComponentEvent componentevent) {
  }

  public void componentMoved(ComponentEvent componentevent) {
  }

  public void componentShown(ComponentEvent componentevent) {
  }

  public void componentHidden(ComponentEvent componentevent) {
  }

  /**
   * A null or empty title shows a message and keeps the dialog open. Otherwise the type id is
   * applied and the issue saved. The workflow state is then adjusted, and state is cleared only in
   * create mode. Finally the modification state is set to -1 when a stored issue exists, and the
   * dialog closes.
   */
  public void onOk(ActionEvent actionevent) {
    if (this.issue.getTitle() == null || (this.issue.getTitle() != null && this.issue.getTitle().isEmpty())) {
      MessageDialog.showMessage( resourceBundle.getString("You_need_to_enter_a"),
          resourceBundle.getString("Missing_Name"), JOptionPane.OK_OPTION);
      return;
    }
    IssueType process = getIssueType();
    if (process != null) {
      this.issue.setIssueTypeId(process.getTypeId());
    }
    this.issue.save( Util.getSandbox());
    this.saved = true;
    if (process != null && process.getWorkFlowItemId() > 0) {
      WorkFlowItem item = Util.getSandbox().getWorkFlowItems(17).findByInternalId(
          process.getWorkFlowItemId());
      if (item == null) {
        if (creating) {
          this.issue.getDetails().setWorkflowState( null);
        }
      } else if (this.issue.getDetails().getWorkflowState() == null) {
        this.issue.getDetails().setWorkflowState(
            new WorkFlowState(item, Client.getCurrentUser().getInternalID()));
      }
    } else if (creating) {
      this.issue.getDetails().setWorkflowState( null);
    }

    if (this.issue.getStoredIssue( Util.getSandbox()) != null) {
      this.issue.setModificationState( -1);
    }


    dispose();
  }

  public void onCancel(ActionEvent actionevent) {
    // The title field writes the issue at once (IssueObject.TitleField), so Cancel puts back the
    // issue as it was loaded and writes a changed title back the same way.
    if (!creating && workingIssue != null) {
      // The typed title and the live details are kept because copyFrom overwrites the issue.
      // Putting the details back keeps the live issue's own details object.
      String typedTitle = this.issue.getTitle();
      ForumThreadBinaryDetails details = this.issue.getDetails();
      this.issue.copyFrom(workingIssue);
      this.issue.setDetails(details);
      // Null-safe title comparison. For example, loaded "Plan" and typed "Plan v2" differ, so the
      // restored title is written at once. Equal titles need no write.
      if (typedTitle == null ? workingIssue.getTitle() != null : !typedTitle.equals(workingIssue.getTitle())) {
        try {
          this.issue.lockAndUpdateImmediate(Util.getSandbox(), null);
        } catch (FieldPutDataException e) {
          // A failed write is reported, and the dialog still closes.
          ErrorProcessing.handle(e);
        }
      }
    }
    dispose();
  }

  public void onHelp(ActionEvent actionevent) {
    openHelp("dlgCollaborationNewEditIssue");
  }

  /**
   * Packs the dialog to its preferred size and clamps each side to the screen minus 50 pixels.
   * When one side is cut, room for that side's scrollbar is added to the other side if it still
   * fits. For example, a preferred size of 600x1200 on a 1080-high screen gives height 1030 and
   * width 600 plus the vertical bar's width.
   */
  public void getFieldData() {
    pack();
    validate();
    Dimension preferred = this.getPreferredSize();
    double height = preferred.getHeight();
    double width = preferred.getWidth();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    if (height > screenSize.getHeight() - 50) {
      height = screenSize.getHeight() - 50;
      JScrollBar testBar = new JScrollBar(JScrollBar.VERTICAL);
      double barWidth = testBar.getPreferredSize().getWidth();
      if (width + barWidth < screenSize.getWidth() - 50) {
        width = width + barWidth;
      }
    }
    if (width > screenSize.getWidth() - 50) {
      width = screenSize.getWidth() - 50;
      JScrollBar testBar = new JScrollBar(JScrollBar.HORIZONTAL);
      double barHeight = testBar.getPreferredSize().getHeight();
      if (height + barHeight < screenSize.getHeight() - 50) {
        height = height + barHeight;
      }
    }
    // Only the size changes here. show() handles the position.
    preferred.setSize(width, height);
    this.setSize(preferred);
  }
}
