package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.DBWorkerStatus;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.tree.TreePath;

/**
 * Dialog box to move Collaboration data
 * from one topic to another.
 */
public class CollaborationMigrationDialog extends ExtJDialog
{
  /**
   * Shared by the dialog and the static save helper, which reads its status messages from it.
   */
  public static ResourceBundle resourceBundle =
   ExtResourceBundle.getBundle("collaboration.CollaborationMigrationDialog");

  // This dialog has cards to control paging through user input
  private JPanel cardPanel = new JPanel();
  private CardLayout cardLayout = new CardLayout();

  // Components for first card panel
  private JPanel firstCardPanel = new JPanel();
  private ExtGridBagLayout firstCardLayout = new ExtGridBagLayout();
  private JScrollPane topicScroll = new JScrollPane();
  private JScrollPane targetScroll = new JScrollPane();
  private JPanel topicPanel = new JPanel();
  private JPanel buttonHostPanel = new JPanel();
  private JPanel buttonPanel = new JPanel();
  private ExtJButton helpButton = new ExtJButton();
  private ExtJButton cancelButton = new ExtJButton();
  private BorderLayout borderLayout = new BorderLayout();
  private ExtJLabel selectLabel = new ExtJLabel(false);
  private ExtGridBagLayout topicPanelLayout = new ExtGridBagLayout();

  // Components for second card panel
  private ExtJButton secondHelpButton = new ExtJButton();
  private ExtGridBagLayout secondCardLayout = new ExtGridBagLayout();
  private ExtJButton secondCancelButton = new ExtJButton();
  private JPanel targetPanel = new JPanel();
  private JPanel targetButtonHost = new JPanel();
  private ExtGridBagLayout targetPanelLayout = new ExtGridBagLayout();
  private JPanel targetButtonPanel = new JPanel();
  private BorderLayout targetBorderLayout = new BorderLayout();
  private JPanel secondCardPanel = new JPanel();
  private ExtJLabel targetLabel = new ExtJLabel(false);
  // Used to keep buttons from bleeding out to edges of dialog
  private Border emptyBorder;

  // Tree cache to provide refresh information for this tree. 
  private CollaborationDataCache dataCache;

  // Tells the caller whether this dialog successfully terminated or not
  public boolean finished = false;

  // This is a separate instance used just for displaying Collaboration data
  // on the selection tree for this dialog.
  private ForumTopicTree topicTree = null;
  // This is a separate instance used just for displaying Collaboration data
  // on the target selection tree for this dialog.
  private ForumTopicTree targetTopicTree = null;
  // This tree adds support for reading and writing migrate-related user
  // selection state
  private ForumMigrateHierarchyTree topicHierarchyTree = null;
  private ForumMigrateHierarchyTree targetHierarchyTree = null;
  // This will hold the list of topics selected to be moved
  private LinkedNodeList selectedNodes = new LinkedNodeList();
  // The selected target of the move operation
  private ForumTreeNode selectedTarget = null;
  
  public ExtJButton nextButton = new ExtJButton();
  public ExtJButton backButton = new ExtJButton();
  public GridLayout buttonGridLayout = new GridLayout();
  public ExtJButton finishButton = new ExtJButton();
  public ExtJButton finishBackButton = new ExtJButton();
  public GridLayout targetButtonLayout = new GridLayout();

  public boolean noTopicSelection = false;
  public boolean documentMode = false;
  public int helpTopicId = 0;
  public ForumTreeNode sourceNode;
  
  /**
   * Builds the target tree always and the source tree only when noTopicSelection is false. When it
   * is true, sourceNode is the only item that gets moved. Initialization errors are reported
   * rather than thrown, so the dialog can come back partly built.
   */
  public CollaborationMigrationDialog(CollaborationDataCache dataCache,
      boolean docMode, boolean noTopicSelection,
      ForumTreeNode sourceNode)
  {
    super(Client.getMainFrame());
    this.dataCache = dataCache;
    this.documentMode = docMode;
    if (documentMode)
      helpTopicId = 23; // move supporting documents
    else
      helpTopicId = 22; // move collaboration
    this.noTopicSelection = noTopicSelection;
    this.sourceNode = sourceNode;
    // Seeds the move list with the source node. When there is no source card this is the only
    // entry, and onNext clears and replaces it otherwise.
    selectedNodes.add(sourceNode);
    try
    {
      // Create our own topic tree to support this container
      // for collaboration data selection.
      if (!noTopicSelection)
        topicTree = new ForumTopicTree(docMode);
      // The target tree is needed in both modes, so it has no noTopicSelection guard.
      targetTopicTree = new ForumTopicTree(docMode);
      // Reset all the filters
      if (!noTopicSelection)
        topicTree.populate(docMode, false, false, true, false);
      targetTopicTree.populate(docMode, false, true, true, true);
      // Set the display options
      if (!noTopicSelection)
        topicTree.loadOrganizations(docMode, false, true);
      targetTopicTree.loadOrganizations(docMode, true, true);
      // Configure hierarchy trees, using above configured topic tree
      if (!noTopicSelection)
        topicHierarchyTree
            = new ForumMigrateHierarchyTree(dataCache, nextButton,
            topicTree, false, helpTopicId);
      // The target tree enables finishButton on a valid selection and gets help id 0. The source
      // tree drives nextButton instead.
      targetHierarchyTree
          = new ForumMigrateHierarchyTree(dataCache, finishButton,
          targetTopicTree, true, 0);
      // Set up form layout
      initComponents();

      // Set top page initial state (no other details to worry about)
      nextButton.setEnabled(false);
      // Both forward buttons start disabled until the hierarchy trees enable them on a selection.
      finishButton.setEnabled(false);
      // Set the title
      setTitleFromBundle(resourceBundle, docMode ? "Move_Documents"
          : "Move_Collaboration");
    }
    catch (Exception e)
    {
      ErrorProcessing.reportWithContext(e,
        "Initialization error in CollaborationMigrationDialog");
    }
  }

  public void show()
  {
    // A fixed 700 by 500 size is set on every show, before centering, so the centering uses the
    // final bounds.
    setSize(new Dimension(700, 500));

    if (Client.getMainFrame() != null)
    {
       showCentered(Client.getMainFrame().getBounds());
    }
    else
    {
       // Falls back to the default placement when there is no main frame to center on.
       super.show();
    }
  }

  /**
   * Initialize the dialog's components.
   *
   * @exception java.lang.Exception
   */
  private void initComponents() throws Exception
  {
      // First card: the user selects the items to move and presses Next.
      // Second card: the user selects one target topic and presses Finish.

      // Keeps the buttons away from the dialog edges
      emptyBorder = BorderFactory.createEmptyBorder(6, 6, 6, 6);
      // cardPanel tracks which paging state we're in
      cardPanel.setLayout(cardLayout);
      // Built even in noTopicSelection mode, when topicHierarchyTree is null. The label and
      // viewport then get a null tree, but the card is never added to cardPanel.
      firstCardPanel.setLayout(firstCardLayout);
    helpButton.setName("bHelp");
    helpButton.setActionCommand(resourceBundle.getString("Help"));
    helpButton.setBundleText(resourceBundle, "Help");
    helpButton.setMinimumSize(new Dimension(74, 26));
    helpButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onTopHelp(event);
        }
      });
    cancelButton.setBundleText(resourceBundle, "Cancel");
    cancelButton.setMinimumSize(new Dimension(74, 26));
    cancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onCancel(event);
        }
      });
    buttonHostPanel.setLayout(borderLayout);
    buttonPanel.setLayout(buttonGridLayout);
      // Provide consistent identifier for testing
    selectLabel.setName("labelSelectCollaboration");
    selectLabel.setBundleText(resourceBundle, 
      documentMode ? "Select_documents" : "Select_collaboration");
    selectLabel.setLabelFor(topicHierarchyTree);
    topicPanel.setLayout(topicPanelLayout);
      topicPanel.setBorder(BorderFactory.createEtchedBorder());
    topicScroll.setBorder(BorderFactory.createLoweredBevelBorder());
      // Provide consistent identifier for testing
    secondHelpButton.setName("bHelp1");
    secondHelpButton.setBundleText(resourceBundle, "Help");
    secondHelpButton.setMinimumSize(new Dimension(74, 26));
    secondHelpButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onBottomHelp(event);
        }
      });
    // This overwrites nothing from the bundle; unlike helpButton, this button's command stays the
    // literal "Help".
    secondHelpButton.setActionCommand("Help");
    targetScroll.setBorder(BorderFactory.createLoweredBevelBorder());
    secondCancelButton.setBundleText(resourceBundle, "Cancel");
    secondCancelButton.setMinimumSize(new Dimension(74, 26));
    secondCancelButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onSecondCancel(event);
        }
      });
    targetPanel.setLayout(targetPanelLayout);
    targetPanel.setBorder(BorderFactory.createEtchedBorder());
    targetButtonHost.setLayout(targetBorderLayout);
    targetButtonPanel.setLayout(targetButtonLayout);
    secondCardPanel.setLayout(secondCardLayout);
      // Provide consistent identifier for testing
    targetLabel.setName("labelSelectNew");
    targetLabel.setBundleText(resourceBundle, documentMode
      ? "Select_new_doc_owner" : "Select_new_collab_owner");
    targetLabel.setLabelFor(targetHierarchyTree);
    buttonHostPanel.setBorder(emptyBorder);
      nextButton.setName("bNext");
    nextButton.setBundleText(resourceBundle, "Next_");
    nextButton.setMinimumSize(new Dimension(82, 26));
    nextButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onNext(event);
        }
      });
      backButton.setName("bBack");
    backButton.setEnabled(false);
    backButton.setBundleText(resourceBundle, "_Back");
    backButton.setMinimumSize(new Dimension(82, 26));
    backButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onBack(event);
        }
      });
    buttonGridLayout.setHgap(12);
      // Provide consistent identifier for testing
    finishButton.setName("bNext1");
    finishButton.setBundleText(resourceBundle, "Finish_");
    finishButton.setMinimumSize(new Dimension(82, 26));
    finishButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onFinish(event);
        }
      });
      // Provide consistent identifier for testing
    finishBackButton.setName("bBack1");
    finishBackButton.setBundleText(resourceBundle, "_Back");
    finishBackButton.setMinimumSize(new Dimension(82, 26));
    finishBackButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          onBack(event);
        }
      });
    // The first card the cardPanel receives is the one CardLayout shows at first. Without the
    // source card, the target card is therefore shown first.
    targetButtonLayout.setHgap(12);
      
      // Set up main out pane
      getContentPane().add(cardPanel, BorderLayout.CENTER);
      // If not no-topic-selection mode, then add card for user topic selection.
      if (!noTopicSelection)
        cardPanel.add(firstCardPanel, "jFirstCard");
      firstCardPanel.add(
        topicPanel,
        new GridBagConstraints(1, 0, 1, 1, 3.0, 1.0,
          GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
        topicPanel.add(
          selectLabel,
          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(12, 12, 6, 12), 0, 0));
        topicPanel.add(
          topicScroll,
          new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(6, 12, 12, 12), 0, 0));
          topicScroll.getViewport().add(topicHierarchyTree);
          topicScroll.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        firstCardPanel.add(
          buttonHostPanel,
          new GridBagConstraints(0, 1, 2, 1, 4.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
          buttonHostPanel.add(buttonPanel, BorderLayout.EAST);
            buttonPanel.add(backButton, null);
            buttonPanel.add(nextButton, null);
            buttonPanel.add(cancelButton, null);
            buttonPanel.add(helpButton, null);
      // If we are in no-topic-selection mode, only show one card -- the target selection.
      // Otherwise, include two card, one for each user selection operation.
      if (!noTopicSelection)
        targetButtonPanel.add(finishBackButton, null);
      targetButtonPanel.add(finishButton, null);
      targetButtonPanel.add(secondCancelButton, null);
      targetButtonPanel.add(secondHelpButton, null);
        targetButtonHost.add(targetButtonPanel, BorderLayout.EAST);
        secondCardPanel.add(
          targetPanel,
          new GridBagConstraints(1, 0, 1, 1, 3.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
          secondCardPanel.add(
            targetButtonHost,
            new GridBagConstraints(0, 1, 2, 1, 4.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(6, 6, 6, 6), 0, 0));
          targetPanel.add(
            targetLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(12, 12, 6, 12), 0, 0));
          targetPanel.add(
            targetScroll,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
              GridBagConstraints.CENTER, GridBagConstraints.BOTH,
              new Insets(6, 12, 12, 12), 0, 0));
            targetScroll.getViewport().add(targetHierarchyTree);
            targetScroll.setHorizontalScrollBarPolicy(
              JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      cardPanel.add(secondCardPanel, "jSecondCard");
      // Enter triggers Next on the first card. onNext and onBack switch the default button as the
      // cards change.
      getRootPane().setDefaultButton(noTopicSelection ? finishButton : nextButton);
   }   

   /**
    * Fills in field data from user selections
    */
   public void onNext(ActionEvent event)
   {
      // set up the selected topics list
      selectedNodes.clear();
      // Add lowest level selected nodes.  The hierarchy tree will provide 
      // proper brokered selection indirection. 
      TreePath[] selected = topicHierarchyTree.getSelectionPaths();
      // Rebuilds the move list from the current selection on every Next, so going Back and
      // changing the selection replaces the earlier choice. This relies on Next being enabled only
      // with a non-null selection.
      for (int i = 0; i < selected.length; i++)
      {
         ForumTreeNode node = (ForumTreeNode)selected[i].getLastPathComponent();
         selectedNodes.add(node);
      }
      ((CardLayout)cardPanel.getLayout()).show(cardPanel, "jSecondCard");
      targetHierarchyTree.grabFocus();
      getRootPane().setDefaultButton(finishButton);
   }

   /**
    * Get the help for this dialog
    */
   public void onTopHelp(ActionEvent event)
   {
      openHelp("dlgCollaborationMoveCollaboration");
   }

   /**
    * Returns the user back to the first card paging panel, where
    * they only have the option to select source items to move.
    */
   public void onBack(ActionEvent event)
   {
      ((CardLayout)cardPanel.getLayout()).show(cardPanel, "jFirstCard");
      // Reached only from the Back buttons, and finishBackButton is not added in noTopicSelection
      // mode, so topicHierarchyTree is non-null here.
      topicHierarchyTree.grabFocus();
      getRootPane().setDefaultButton(nextButton);     
   }

   /**
    * Finish the action, with target and source data defined at this point
    */
   public void onFinish(ActionEvent event)
   {
      // retrieve the target node
      selectedTarget
       = (ForumTreeNode)targetHierarchyTree
         .getSelectionPath()
         .getLastPathComponent();

      // finished is set only when the save succeeds. Cancel and failure paths leave finished false
      // so the caller can tell the two outcomes apart.
      finished = moveItems(dataCache, documentMode, selectedNodes, selectedTarget);
      
      dispose();
   }
   

  /**
   * Get the help for this dialog
   */
  public void onBottomHelp(ActionEvent event)
  {
    openHelp("dlgCollaborationMoveCollaboration");
  }

  /**
   * Cancel the action
   */
  public void onCancel(ActionEvent event)
  {
    dispose();
  }

  /**
   * Cancel the action
   */
  public void onSecondCancel(ActionEvent event)
  {
    dispose();
  }

  /**
   * Moves the selected items to the target in the database.
   * @return true if every moved item was saved
   */
  public static boolean moveItems(CollaborationDataCache dataCache,
      boolean documentMode, List selectedNodes, ForumTreeNode selectedTarget)
  {
    CursorMgr.pushWaitCursor();
    try
    {
      // Lists of the moved items to save
      LinkedNodeList issueList = new LinkedNodeList();
      LinkedNodeList fileList = new LinkedNodeList();
      // IDs of the selected target
      long newTaskID = 0, newProjectID = 0, newOrgID = 0;
      long cpID = 0;

      boolean docMode = documentMode;
      ForumTreeNode targetNode = selectedTarget;

      // For task nodes the sort id serves as the task ID and the project comes from the task
      // object. Task-link nodes take both IDs from the link instead.
      if (targetNode.isTask)
      {
        newTaskID = targetNode.getSortId();
        BasicTask task = (BasicTask)targetNode.task;
        long taskId = task.internalId;
        newProjectID = task.projectId;
      }
      if (targetNode.isTaskLinkNode)
      {
        newTaskID = targetNode.taskLink.taskId;
        newProjectID = targetNode.taskLink.projectId;
      }
      if (targetNode.isProject)
        newProjectID = targetNode.getSortId();
      if (targetNode.isOrganization)
        newOrgID = targetNode.getSortId();

      for (Iterator i = selectedNodes.iterator(); i.hasNext();)
      {
        ForumTreeNode moveNode = (ForumTreeNode)i.next();

        // A node may carry an issue, a file, both or neither. Nodes with neither are skipped.
        if (moveNode.issue != null)
        {
          moveNode.topicTree = dataCache.getTopicTree(moveNode);
          IssueObject issue = moveNode.issue;
          issue.setProjectId(newProjectID);
          issue.setTaskId(newTaskID);
          issue.setOrganizationId(newOrgID);
          issueList.add(issue);
        }

        if (moveNode.file != null)
        {
          moveNode.topicTree = dataCache.getTopicTree(moveNode);
          ForumFile forumFile = moveNode.file;
          forumFile.setProjectId(newProjectID);
          forumFile.setTaskId(newTaskID);
          forumFile.setOrganizationId(newOrgID);
          fileList.add(forumFile);
        }
      }

      // Save the new Issues and Files in the database.
      boolean saved = saveMovedItems(issueList, docMode);
      // Issues and files are saved in separate batches, each in its own remote-save session.
      return saveMovedItems(fileList, docMode) && saved;

    }
    finally
    {
      // Always restores the cursor, even if a cast or save throws.
      CursorMgr.popCursor();
    }
  }

  /**
   * Helper utility routine used by moveItems to support
   * saving collaboration data items moved to an alternate topic.
   * @param unadjustedObjectList The persistent objects to save
   * @param docMode True for a document operation, false for a Collaboration one.
   * @return true if the list was saved without errors
   */
  private static boolean saveMovedItems(
      LinkedNodeList unadjustedObjectList,
      boolean docMode)
  {
    ArrayList errors = null;

    // Empty lists return early; doWork would otherwise fail on getFirst().
    if (unadjustedObjectList.size() <= 0)
      // Return immediately if the list is empty.
      return true;

    final boolean myDocMode = docMode;

    // Define the save routine, run in a worker thread.
    WorkerThreadManager workerTask = new WorkerThreadManager(
      10000, unadjustedObjectList, null, null)
    {
      // Runs off the event thread. Errors and exceptions are carried back in a DBWorkerStatus, not
      // thrown.
      @Override
      public Object doWork(WorkerThreadManager task)
      {
        DBWorkerStatus status = new DBWorkerStatus();
        try
        {
          LinkedNodeList objectList = (LinkedNodeList)task.getFirstParam();
          // Set a status message
          task.setStatusMessage(myDocMode 
              ? resourceBundle.getString("Moving_documents_")
              : resourceBundle.getString("Moving_collaboration_data_"));
          // Save all the moved objects to their new location
          boolean lock = false;
          // The first object only opens and closes the session; every object, this one included,
          // is added in the loop below.
          PersistentObject po = (PersistentObject)objectList.getFirst();

          List errors = null;
          // begin the remote save, unlocked, and add all the objects
          PersistentObject.RemoteSaveSession session
                = po.beginRemoteSave(Client.getSession(),
                    Client.getDBReqHeader(), lock, errors);
          Iterator i = objectList.iterator();
          while (i.hasNext())
          {
            PersistentObject object = (PersistentObject)i.next();
            // Each object is queued on the session as it is updated. The workflow e-mails
            // follow once the batch is committed by endRemoteSave.
            object.remoteUpdate(session, errors);
          }

          status.errors = po.endRemoteSave(session);

          // Handle workflow notices.
          if (status.errors == null || status.errors.isEmpty())
          {
            i = objectList.iterator();
            while (i.hasNext())
            {
              PersistentObject object = (PersistentObject)i.next();
              if (object instanceof ForumFile)
                CollaborationUtilities.sendFileWorkflowEmail(
                  ((ForumFile)object), 16);
              else if (object instanceof IssueObject)
                CollaborationUtilities.sendIssueWorkflowEmail(
                  ((IssueObject)object), 13);
            }
          }

        }
        catch (Throwable e)
        {
          status.failure = e;
        }

        return status;
      }
    };

    // do the move in a worker thread manager
    workerTask.executeDefault();
    DBWorkerStatus status = new DBWorkerStatus();

    // If the user cancels, nothing is reported and the result is not read.
    if (workerTask.isCancelled())
      return false;

    status = (DBWorkerStatus)workerTask.getResult();

    // Report any technical failure that take place
    errors = status.errors;
    // Server-side save errors and local exceptions are reported separately, so both can appear for
    // one save.
    if (errors != null && errors.isEmpty() == false)
    {
      String message = "Database save errors issued by server:"
        + ServletError.errListToString(errors, true, true);
      ErrorProcessing.showErrorMessage(message);
    }
    if (status.failure != null)
      ErrorProcessing.report(status.failure);
    return (errors == null || errors.isEmpty()) && status.failure == null;
  }

  /**
   * Returns the field data collected from the user selections
   */
  public List getFieldData()
  {
    // Holds either the single source node or the nodes chosen on the first card.
    return selectedNodes;
  }

  /**
   * Returns the selected target of the move
   */
  public ForumTreeNode getSelectedTarget()
  {
    // Null until onFinish runs.
    return selectedTarget;
  }
}
