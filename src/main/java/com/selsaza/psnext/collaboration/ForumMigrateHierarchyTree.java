package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.ProjectHierarchyManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJTree;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree used by the forum dialogs. It shows projects, work packages, tasks and forums, loads their children lazily on
 * expansion and lets the user select nodes.
 */
public class ForumMigrateHierarchyTree extends ExtJTree implements TreeSelectionListener, TreeWillExpandListener {
  public static final long serialVersionUID = -8313855953978064595L;

  // Are we single selection or multiple selection?
  private boolean singleSelection = false;

  // View for specific collaboration allocation
  private int viewMode = 0;

  // Points to the dialog button
  private ExtJButton nextButton = null;

  // The tree model
  public ForumTopicTree topicTree = null;

  // The data cache
  public CollaborationDataCache dataCache = null;

  // Renderer
  public ForumHierarchyTreeCellRenderer cellRenderer = null;

  /**
   * ctor Configures this tree, see below.
   * 
   * @param ct
   *          the data cache.
   * @param nb
   *          the button we are associated with.
   * @param tm
   *          the tree model we are laying atop of.
   * @param bMulti
   *          true for single selection, false for multiple selection.
   * @param teci
   *          special cases for viewing collaboration items.
   */
  public ForumMigrateHierarchyTree(CollaborationDataCache ct, ExtJButton nb, ForumTopicTree tm, boolean bMulti, int teci) {
    // Various
    topicTree = tm;
    dataCache = ct;
    nextButton = nb;
    // The flag is stored as given: true selects single selection, despite the parameter name.
    singleSelection = bMulti;
    viewMode = teci;

    // Look and feel
    setModel(topicTree);
    // The root is hidden and root handles are shown, so the top-level nodes display as separate
    // expandable entries.
    setRootVisible(false);
    setShowsRootHandles(true);
    setRowHeight(19);
    setEditable(false);

    // Selection mode
    if (singleSelection)
      this.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    else
      this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    // Use this cell renderer
    cellRenderer = new ForumHierarchyTreeCellRenderer(true, this.isFilterEnabled());
    setCellRenderer(cellRenderer);

    // listeners
    addTreeSelectionListener(this);
    // Children are loaded in the will-expand callback, so the nodes are in place before Swing
    // shows the expanded path.
    addTreeWillExpandListener(this);

    // Button name
    nextButton.setName("bNext");
  }

  /**
   * Whether access filtering applies; asks the data cache when there is one, else depends on the view mode.
   */
  public boolean isFilterEnabled() {
    if (dataCache != null) return dataCache.isFilterEnabled();

    // Without a data cache, filtering is on in every view mode except 22.
    return (viewMode != 22);
  }

  /**
   * Handle change in tree node selection here
   */
  @Override
  public void valueChanged(TreeSelectionEvent tse) {
    // For each selected path
    TreePath[] tps = tse.getPaths();
    for (TreePath tp : tps) {
      // Added?
      if (tse.isAddedPath(tp) == true) {
        // Get reference to the node of concern
        ForumTreeNode mtn = (ForumTreeNode) tp.getLastPathComponent();

        // What we wind up doing depends on whether we are single selection or not
        if (singleSelection == false) {
          // Depending on where we are at, take alternate action
          if (mtn.selectionState == -1)
            // Take this off immediately, this is not valid
            removeSelectionPath(tp);
        } else {
          // Only project, work package, forum and data nodes can be selected. Nodes other than data nodes also need
          // an access level of at least 4.
          if (!mtn.isProject && !mtn.isWorkPackage && !mtn.isOrganization && !mtn.isTask)
            // Take this off immediately, this is not valid
            removeSelectionPath(tp);
          else if (!mtn.isTask) if (mtn.getAccessLevel(this.isFilterEnabled()) < 4)
            removeSelectionPath(tp);
        }
      }
    }

    // Enable the button only if we have selections, otherwise disable it
    if (getSelectionCount() > 0)
      nextButton.setEnabled(true);
    else
      nextButton.setEnabled(false);
  }

  /**
   * Loads the task (data) nodes under a project or work package node, flags their collaboration and hangs them into
   * the tree by WBS parent.
   * 
   * @param tn
   *          tree node under which we are loading children
   */
  public void loadChildNodes(ForumTreeNode tn) {
    // Tasks of the node, and the tasks with collaboration of each kind
    ArrayList<BasicTask> bpPrimary = new ArrayList<BasicTask>();
    ArrayList<BasicTask> bcdDocsWith = new ArrayList<BasicTask>();
    ArrayList<BasicTask> bcdIssuesWith = new ArrayList<BasicTask>();
    ArrayList<BasicTask> bcdIssuesWithout = new ArrayList<BasicTask>();

    if (tn == null) tn = tn;

    // Can we even do this?
    if (tn.getAccessLevel(this.isFilterEnabled()) < 4) return;

    // Tasks of the project or work package
    if (tn.isProject)
      bpPrimary = Client.getServer().getProjectTasks(tn.getSortId());
    else if (tn.isWorkPackage) bpPrimary = Client.getServer().getWorkPackageTasks(tn.getSortId(), true);

    // Depending on the view mode, load the tasks with documents and/or with issues
    if (tn.isProject) {
      // Tasks with documents
      if (viewMode != 22) bcdDocsWith = Client.getServer().getProjectCollaborationTasks(tn.getSortId(), false, 0);

      // Tasks with issues
      if (viewMode != 23) {
        // Kind 1 gives tasks with issues and kind 2 gives tasks with secondary issues; both are
        // skipped in view mode 23, just as documents (kind 0) are skipped in view mode 22.
        bcdIssuesWith = Client.getServer().getProjectCollaborationTasks(tn.getSortId(), false, 1);

        bcdIssuesWithout = Client.getServer().getProjectCollaborationTasks(tn.getSortId(), false, 2);
      }
    } else if (tn.isWorkPackage) {
      // Tasks with documents
      if (viewMode != 22) bcdDocsWith = Client.getServer().getWorkPackageCollaborationTasks(tn.getSortId(), 0);

      // Tasks with issues
      if (viewMode != 23) {
        bcdIssuesWith = Client.getServer().getWorkPackageCollaborationTasks(tn.getSortId(), 1);

        bcdIssuesWithout = Client.getServer().getWorkPackageCollaborationTasks(tn.getSortId(), 2);
      }
    }

    // Index the task ids for each kind of collaboration
    HashMap<String, String> primaryDocs = new HashMap<String, String>();
    HashMap<String, String> primaryIss = new HashMap<String, String>();
    HashMap<String, String> primaryIssTS = new HashMap<String, String>();
    Iterator<BasicTask> itTask = null;

    // Documents
    if (viewMode != 22) {
      itTask = bcdDocsWith.iterator();

      // Add the ID and primary
      while (itTask.hasNext()) {
        BasicTask bct = itTask.next();

        primaryDocs.put(Long.toString(bct.internalId), ".");
      }
    }

    // Issues
    if (viewMode != 23) {
      // Add the ID and primary
      itTask = bcdIssuesWith.iterator();
      while (itTask.hasNext()) {
        BasicTask bct = itTask.next();

        primaryIss.put(Long.toString(bct.internalId), ".");
      }

      // Add the ID and primary
      itTask = bcdIssuesWithout.iterator();
      while (itTask.hasNext()) {
        BasicTask bct = itTask.next();

        primaryIssTS.put(Long.toString(bct.internalId), ".");
      }
    }

    // Cycle the primaries now.
    Iterator<BasicTask> bpRun = bpPrimary.iterator();
    // Keyed by the WBS index as a string. Two tasks with the same WBS index keep only the later
    // node in the map, though both are still inserted into the tree.
    HashMap<String, ForumTreeNode> mDataNodes = new HashMap<String, ForumTreeNode>();
    ArrayList<ForumTreeNode> alAdded = new ArrayList<ForumTreeNode>();
    // Dull nodes are gathered first and pruned only after every node has been hung into the tree,
    // because a removal needs the final parent links.
    ArrayList<ForumTreeNode> tnDullNodes = new ArrayList<ForumTreeNode>();
    while (bpRun.hasNext()) {
      // Entry in the primary list
      BasicTask bctFinal = (BasicTask) bpRun.next();

      // Add it
      ForumTreeNode tmpAdd = new ForumTreeNode();

      // This is a data node
      tmpAdd.isTask = true;

      // Save entry info
      tmpAdd.task = bctFinal;

      // Add this node and ID
      tmpAdd.setDataId(bctFinal.internalId);

      // Disabled
      tmpAdd.setEnabled(false);

      // Allow children
      tmpAdd.setChildrenAllowed(true);

      // Copy the task's child flag
      tmpAdd.hasChildTasks = bctFinal.summary;

      // Handle matches
      tmpAdd.hasCollaborationDocs = (primaryDocs.get(Long.toString(bctFinal.internalId)) != null);
      // Membership in each id set decides the flag. A task listed in several sets gets several
      // flags, and a task missing from the primary list is never shown even when it appears in a
      // collaboration list.
      tmpAdd.hasCollaborationIssues = (primaryIss.get(Long.toString(bctFinal.internalId)) != null);
      tmpAdd.hasSecondaryIssues = (primaryIssTS.get(Long.toString(bctFinal.internalId)) != null);

      // Set this entry level
      if (viewMode == 22)
        tmpAdd.dull = (!tmpAdd.hasCollaborationIssues && !tmpAdd.hasSecondaryIssues);
      else if (viewMode == 23)
        tmpAdd.dull = (!tmpAdd.hasCollaborationDocs);
      else
        tmpAdd.dull = ((!tmpAdd.hasCollaborationDocs && !tmpAdd.hasCollaborationIssues) && !tmpAdd.hasSecondaryIssues);

      // Add dulls
      if (tmpAdd.dull == true) tnDullNodes.add(tmpAdd);

      // We do have possible children actually, and nodes that are dull will have none
      if ((!singleSelection && !tmpAdd.dull)) tmpAdd.addDummyNode(topicTree);

      // Pushed into the hash, using the WBS indexing
      mDataNodes.put(Integer.toString(bctFinal.outlineLevel), tmpAdd);

      // Save for later
      alAdded.add(tmpAdd);
    }

    // Sequence these nodes
    Iterator<ForumTreeNode> mtnRun2 = alAdded.iterator();
    // nSeq holds the WBS index of each node in turn and is used as the key to look up a parent
    // node in mDataNodes.
    int nSeq = 0, nHash = 0;
    while (mtnRun2.hasNext()) {
      // Set once a parent was found
      boolean bVictory = false;

      // Next node
      ForumTreeNode mtn = (ForumTreeNode) mtnRun2.next();

      // What is the WBS index of it?
      nSeq = mtn.getWbsIndex();

      // Do we have one?
      if (nSeq != -1) {
        // Find the mapped entry, or null
        ForumTreeNode parDude = (ForumTreeNode) mDataNodes.get(Integer.toString(nSeq));

        // Do we have one?
        if (parDude != null) {
          // Hang this under here somewhere.
          parDude.insertSorted(topicTree, mtn);

          // Victory
          bVictory = true;
        }
      }

      // Something happened?
      if (bVictory == false)
        // No parent, hang directly beneath the main node we are processing.
        tn.insertSorted(topicTree, mtn);
    }

    // If we are not single selection, cycle the dull nodes. Dull data nodes without collaboration are removed, and
    // so are their dull data ancestors
    if (!singleSelection) {
      // Only nodes flagged dull are candidates. The walk climbs from each one and removes data
      // nodes that carry no collaboration of either kind, stopping at the first container node,
      // non-data node or node with collaboration, so a task that still has collaboration below it
      // keeps its ancestors.
      Iterator<ForumTreeNode> mtnForCuts = tnDullNodes.iterator();
      while (mtnForCuts.hasNext()) {
        // For the dull node in question
        ForumTreeNode mtn = mtnForCuts.next();

        // Skip container nodes
        if (mtn.isContainerNode() == true) continue;

        // If this node has no parent, then whatever we are stands alone. This is "easy"
        if (mtn.getParent() == null) continue;

        // Start at this node
        ForumTreeNode ftnCurrent = (ForumTreeNode) mtn;

        // Walk up the tree while nodes can be removed
        while (ftnCurrent != null) {
          // Found any good things? Then we stand alone, there is no reason to work with our parents
          if ((ftnCurrent.isContainerNode() == false) && (ftnCurrent.hasCollaboration(true) == false) && (ftnCurrent.hasCollaboration(false) == false)) {
            // If we are a data node, and a dull node (otherwise we wouldn't be here at all), then we can be whacked.
            if (ftnCurrent.isTask == true) {
              // Save parent
              ForumTreeNode mtnSave = (ForumTreeNode) ftnCurrent.getParent();

              // Whack him
              topicTree.removeNodeFromParent(ftnCurrent);

              // Jump to next level
              ftnCurrent = mtnSave;

              // Iterate
              continue;
            }
          }

          // Stop walking
          ftnCurrent = null;
        }
      }
    }

    // DONE
    int nCounter = 532;
  }

  /**
   * Event we receive before a child collapses up.
   */
  @Override
  public void treeWillCollapse(TreeExpansionEvent tee) {
    // Assign the test
    ForumTreeNode mtNode = (ForumTreeNode) tee.getPath().getLastPathComponent();

    // Disable it
    mtNode.setEnabled(false);
  }

  // Here's where the action takes place with children
  @Override
  public void treeWillExpand(TreeExpansionEvent tee) {
    // Any error is reported
    try {
      // Internal path
      ForumTreeNode mtNode = (ForumTreeNode) tee.getPath().getLastPathComponent();

      // Enabled
      mtNode.setEnabled(true);

      // Work package node
      if (mtNode.isWorkPackage) {
        // If all data is loaded, get out now
        if (mtNode.isDocsHidden() && mtNode.isIssuesHidden()) return;

        // Remove existing children
        topicTree.clearChildren(mtNode);

        // Load the task nodes
        loadChildNodes(mtNode);

        // If this is not single select, we want to show nodes with collaboration in them at this level
        if (!singleSelection) {
          // Only at access level 4
          if (mtNode.getAccessLevel(this.isFilterEnabled()) == 4) {
            // Docs
            if (viewMode != 22)
              // With collaboration underneath as well
              CollaborationUtilities.populateTreeNode(true, mtNode, true, topicTree);

            // Issues
            if (viewMode != 23)
              // With collaboration underneath as well
              CollaborationUtilities.populateTreeNode(false, mtNode, true, topicTree);
          }
        }

        // Set the flags now
        mtNode.setDocsHidden(true);
        // Both flags are set after loading, so the early return at the top of each branch skips
        // reloading on later expansions until something clears them.
        mtNode.setIssuesHidden(true);

        // Rebuild the model's row index
        topicTree.rebuildRowIndex();

        // Done
        return;
      }

      // Handle the same case as above if this is a data node
      if (mtNode.isTask) {
        // If all data is loaded, get out now
        if (mtNode.isDocsHidden() && mtNode.isIssuesHidden()) return;

        // Remove dummy children
        Enumeration taBull = mtNode.children();
        // The dummy placeholders go before the real children are populated, so they never show
        // next to the loaded items.
        while (taBull.hasMoreElements()) {
          // Temp
          ForumTreeNode mtTemp = (ForumTreeNode) taBull.nextElement();

          // Is this a dummy?
          if (mtTemp.isDummy() == true)
            // Whack it
            topicTree.removeNodeFromParent(mtTemp);
        }

        // If this is not single select and we have cases to show, add those as appropriate
        if ((!singleSelection) && (!mtNode.dull)) {
          // Docs
          if (viewMode != 22)
            // With collaboration underneath as well
            CollaborationUtilities.populateTreeNode(true, mtNode, true, topicTree);

          // Issues
          if (viewMode != 23)
            // With collaboration underneath as well
            CollaborationUtilities.populateTreeNode(false, mtNode, true, topicTree);
        }

        // Set the flags now
        mtNode.setDocsHidden(true);
        mtNode.setIssuesHidden(true);

        // Done
        return;
      }

      // Handle the same case as above if this is a forum node
      if (mtNode.isOrganization) {
        // If all data is loaded, get out now
        if (mtNode.isDocsHidden() && mtNode.isIssuesHidden()) return;

        // Remove dummy children
        Enumeration taBull = mtNode.children();
        while (taBull.hasMoreElements()) {
          // Temp
          ForumTreeNode mtTemp = (ForumTreeNode) taBull.nextElement();

          // Is this a dummy?
          if (mtTemp.isDummy() == true)
            // Whack it
            topicTree.removeNodeFromParent(mtTemp);
        }

        // If this is not single select and we have cases to show, add those as appropriate
        if (!singleSelection) {
          // Only at access level 4
          if (mtNode.getAccessLevel(this.isFilterEnabled()) == 4) {
            // Docs
            if (viewMode != 22)
              // With collaboration underneath as well
              CollaborationUtilities.populateTreeNode(true, mtNode, true, topicTree);

            // Issues
            if (viewMode != 23)
              // With collaboration underneath as well
              CollaborationUtilities.populateTreeNode(false, mtNode, true, topicTree);
          }
        }

        // Set the flags now
        mtNode.setDocsHidden(true);
        mtNode.setIssuesHidden(true);

        // Check to see if we even have children now, if not patch this
        if (mtNode.getChildCount() == 0) mtNode.expandable = false;

        // Fall through
      }

      // Project node
      if (mtNode.isProject) {
        // If all data is loaded, get out now
        if (mtNode.isDocsHidden() && mtNode.isIssuesHidden()) return;

        // Remove existing children
        topicTree.clearChildren(mtNode);

        // Load the project
        BasicProject bp = Client.getServer().getProject(this.isFilterEnabled(), mtNode.getSortId());
        // Without the project nothing can be loaded. The children were already cleared above and
        // the hidden flags stay false, so the next expansion tries again.
        if (bp == null) {
          Verify.check(false, "Unexpected behavior at treeExpanded() in ForumHierarchyTree.java: Owner ID is " + Long.toString(mtNode.getSortId()));
          return;
        }

        // Work package nodes by id, and the ids
        HashMap<String, ForumTreeNode> bpPrimary = new HashMap<String, ForumTreeNode>();
        ArrayList<String> al = new ArrayList<String>();

        // Add the work package nodes
        if (bp.hasWorkPackages() == true) {
          // Load the work packages
          bp.loadWorkPackages(Util.getClientSession());

          // Make tree nodes, but we *don't* know select yet about these
          Iterator<BasicWorkPackage> bba = bp.getWorkPackages().iterator();
          // One shared timestamp is given to every work package node, so the sort used by
          // insertSorted cannot tell them apart by date.
          Date dsTemp = new Date();
          while (bba.hasNext()) {
            // Temp
            BasicWorkPackage bwp = (BasicWorkPackage) bba.next();

            // Permission check, the result is not used
            bwp.hasPermission(0);

            // Create now
            ForumTreeNode mtRun = new ForumTreeNode();

            // Set the date with correct index, this will allow us to sort
            mtRun.setDate(dsTemp);

            // Set the display name
            mtRun.setName(bwp.taskName);

            // Points to an entity in the DB
            mtRun.setDataId(bwp.workPackageId);

            // Allow children
            mtRun.setChildrenAllowed(true);

            // Is a work package node
            mtRun.isWorkPackage = true;

            // Docs and issues are not loaded yet
            mtRun.setDocsHidden(false);
            mtRun.setIssuesHidden(false);

            // Save workpackage
            mtRun.workPackage = bwp;

            // Access levels
            mtRun.updateAccessLevels(bwp.projectAcl, bwp.readAcl, this.isFilterEnabled());

            // Into the hash
            bpPrimary.put(Long.toString(bwp.workPackageId), mtRun);

            // For select
            al.add(Long.toString(bwp.workPackageId));

            // Add to parent
            mtNode.insertSorted(topicTree, mtRun);
          }

          // If not single selection, we need to light up any combination of workpackages/tasks with collaboration
          if (!singleSelection) {
            // Work packages with documents, with issues, and with secondary issues
            ArrayList<TinyCollaborationTaskWPID> listOfIssueWithouts = new ArrayList<TinyCollaborationTaskWPID>();
            ArrayList<TinyCollaborationTaskWPID> listOfDocsWithWPs = new ArrayList<TinyCollaborationTaskWPID>();
            ArrayList<TinyCollaborationTaskWPID> listOfIssueWiths = new ArrayList<TinyCollaborationTaskWPID>();

            if (viewMode != 22) {
              // Work packages with documents
              listOfDocsWithWPs = ProjectHierarchyManager.getDocumentWorkPackages(al);
            }

            if (viewMode != 23) {
              // Work packages with issues
              listOfIssueWiths = ProjectHierarchyManager.getIssueWorkPackages(al);

              // Work packages with secondary issues
              listOfIssueWithouts = ProjectHierarchyManager.getSecondaryIssueWorkPackages(al);
            }

            // So far so good. Cycle through this. If we match an entry, then that node has a submerged dummy
            int nCycle = 0;
            // The slot order matters: the switch below maps slot 0 to documents, slot 1 to issues
            // and slot 2 to secondary issues.
            ArrayList<?>[] al_Union = new ArrayList[3];
            al_Union[0] = listOfDocsWithWPs;
            al_Union[1] = listOfIssueWiths;
            al_Union[2] = listOfIssueWithouts;
            // A work package listed in more than one set gets addDummyNode once for each listing.
            while (nCycle < 3) {
              // Walk all entries in this guy
              Iterator<?> mtNodeAll = al_Union[nCycle].iterator();
              while (mtNodeAll.hasNext()) {
                // Temp for last
                TinyCollaborationTaskWPID tctiwp = (TinyCollaborationTaskWPID) mtNodeAll.next();

                // cycle through defined workpackages, and when they match, enable the dummy
                ForumTreeNode mtTemp = (ForumTreeNode) bpPrimary.get(Long.toString(tctiwp.taskWPID));
                // An id the server returns that is not among the loaded work packages is reported
                // through Verify and then skipped.
                if (mtTemp != null) {
                  // Immediately set the flag
                  mtTemp.workPackage.hasCollaboration = true;

                  // Compute sets as well
                  switch (nCycle) {
                    case 0:
                      mtTemp.workPackage.hasCollaborationDocs = true;
                      break;

                    case 1:
                      mtTemp.workPackage.hasCollaborationIssues = true;
                      break;

                    case 2:
                      mtTemp.workPackage.hasSecondaryIssues = true;
                      break;
                  }

                  // Add dummy node
                  mtTemp.addDummyNode(topicTree);

                  // Disabled
                  mtTemp.setEnabled(false);

                  // Fall through to next
                  continue;
                }

                // Report the mismatch
                Verify.check(false, "Mismatch between hash and work packages with collaboration");
              }

              // Next
              nCycle++;
            }
            // Done
          } else {
            // Single select - far simpler
            ArrayList<?> listOfDocsWithouts = ProjectHierarchyManager.getCollaborationWorkPackages(al);

            // So far so good. Cycle through this. If we match an entry, then that node has a submerged dummy
            java.util.Iterator<?> mtNodeAll = listOfDocsWithouts.iterator();
            while (mtNodeAll.hasNext()) {
              // Temp for last
              TinyCollaborationTaskWPID tctiwp = (TinyCollaborationTaskWPID) mtNodeAll.next();

              // cycle through defined workpackages, and when they match, enable the dummy
              ForumTreeNode mtTemp = (ForumTreeNode) bpPrimary.get(Long.toString(tctiwp.taskWPID));
              if (mtTemp != null) {
                // Add dummy node
                mtTemp.addDummyNode(topicTree);

                // Disabled
                mtTemp.setEnabled(false);

                // Fall through to next
                continue;
              }

              // Report the mismatch
              Verify.check(false, "Mismatch between hash and work packages with collaboration #2");
            }
          }
        }

        // Load the task nodes
        loadChildNodes(mtNode);

        // If this is not single select, we want to show nodes with collaboration in them at this level
        if (!singleSelection) {
          // Only at access level 4
          if (mtNode.getAccessLevel(this.isFilterEnabled()) == 4) {
            // Docs
            if (viewMode != 22)
              // With collaboration underneath as well
              CollaborationUtilities.populateTreeNode(true, mtNode, true, topicTree);

            // Issues
            if (viewMode != 23)
              // With collaboration underneath as well
              CollaborationUtilities.populateTreeNode(false, mtNode, true, topicTree);
          }
        }

        // Set the flags now
        mtNode.setDocsHidden(true);
        mtNode.setIssuesHidden(true);

        // Done
        return;
      }

      // Nothing to load for these nodes
      if (mtNode.terminalNode) return;

      // We need a topic to go on
      if (mtNode.issue == null) return;

      // Posts are already loaded
      if (mtNode.messages_list != null) return;

      // Do we even have any collab under this node all all?
      if (mtNode.issue.getPostCount() <= 0)
        // Nothing to load
        return;

      // Reload the topic
      CollaborationDatabaseOperationResult cpir = CollaborationUtilities.loadTopic(mtNode.issue.getInternalId());
      // The cast happens before the null check; a null result simply skips the comparison block,
      // since casting null is allowed.
      IssueObject io2 = (IssueObject) cpir.data;
      if (cpir.data != null) {
        // Has changed?
        long wssTopic = 0;
        long nssTopic = 0;

        // Now
        wssTopic = mtNode.issue.getModifiedDate().getTime();
        nssTopic = io2.getLastPostDate().getTime();

        // Set as appropriate if we need to load children.
        if (mtNode.messages_list == null) mtNode.messages_list = new LinkedNodeList<ForumTreeNode>();
        boolean bReloaded = false;
        // The topic is reloaded only when the server copy is newer, or when the timestamps are
        // equal but no posts are held locally while the server reports posts. For example, local
        // 1000 and server 1000 with no local posts and a server count of 3 gives a reload; local
        // 1000 and server 900 never does.
        if (wssTopic > nssTopic)
          // Local copy is newer, no reload
          bReloaded = false;
        else if ((wssTopic == nssTopic) && (mtNode.messages_list.size() == 0) && (io2.getPostCount() > 0))
          // There has been changes in the children
          bReloaded = true;

        // Server copy is newer
        if (wssTopic < nssTopic)
          // Force reload
          bReloaded = true;

        // Do we reload issue posts?
        if (bReloaded == true) {
          // Assign this
          mtNode.issue = io2;

          // Load the posts
          CollaborationUtilities.loadIssuePosts(mtNode);
        }

        // Else do nothing, we are good to go
      }
    } catch (Throwable thr) {
      // Every failure during expansion, including runtime errors, is reported here and not
      // rethrown, so the expansion itself still goes ahead.
      ErrorProcessing.report(thr);
    }
  }
}
