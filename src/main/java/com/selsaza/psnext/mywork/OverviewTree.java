/*
 * Builds the Swing tree model for a personal work overview: two issue branches, a branch of
 * unsubmitted timesheets, and overdue and upcoming branches that group tasks, assignments and
 * timesheet estimates under project and work-package nodes. refresh() shows a loading node,
 * fetches OverviewContents on a background thread, and then on the Swing event thread stores the
 * result with setContents, calls rebuild() and asks the plugin to reload the model; on failure it
 * shows an error node instead. rebuild() copies the fetched lists into public fields through
 * applyContents and then rebuilds every branch from scratch. The projectNodes and workPackageNodes
 * tables are shared scratch state: addProjectNodes refills them, the add* methods hang items on
 * their entries, and attachWorkPackageNodes and addProjectNodesTo then move the non-empty ones
 * under a branch, so these calls must run in that order for each branch.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ForumThreadSearchResult;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.MyWorkTask;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * The model's root is a bare OverviewTreeNode, and every branch below it is discarded and
 * recreated on each rebuild, so no node reference outlives a rebuild except loadingNode and
 * errorNode.
 */
public class OverviewTree extends DefaultTreeModel {

   // ////////////////////////////////////////////////////////////////////
   // Instance data
   // ////////////////////////////////////////////////////////////////////

   public static final long serialVersionUID = 458454509312945313L;
   /**
    * Shared by all instances; it is loaded once, when the class is initialized, from the base name
    * "mywork.OverviewTree" through ExtResourceBundle.
    */
   public static ResourceBundle bundle = ExtResourceBundle.forBaseName("mywork.OverviewTree");

   /**
    * These item lists start empty and are replaced by the lists held in OverviewContents when
    * applyContents runs with the matching category flag set, so a disabled category keeps whatever
    * list it held before.
    */
   public ArrayList overdueIssues = new ArrayList();
   public ArrayList upcomingIssues = new ArrayList();
   public ArrayList unsubmittedTimesheets = new ArrayList();
   public ArrayList overdueOrRejectedManagedTasks = new ArrayList();
   public ArrayList overdueOrRejectedAssignments = new ArrayList();
   public ArrayList overdueOrRejectedTimesheetEstimates = new ArrayList();
   public ArrayList upcomingManagedTasks = new ArrayList();
   public ArrayList upcomingAssignments = new ArrayList();
   public ArrayList upcomingTimesheetEstimates = new ArrayList();
   public ArrayList missingManagedTasks = new ArrayList();
   public ArrayList missingAssignments = new ArrayList();
   public ArrayList missingTimesheetEstimates = new ArrayList();
   /**
    * These four stay null until applyContents runs with the matching flag; addProjectNodes reads
    * them only under hasManagedTasks or hasAssignments, so each flag and its lists must be set
    * together.
    */
   public ArrayList managedProjects = null;
   public ArrayList managedWorkPackages = null;
   public ArrayList assignedProjects = null;
   public ArrayList assignedWorkPackages = null;
   public ArrayList timesheetProjects = new ArrayList();
   public ArrayList timesheetWorkPackages = new ArrayList();
   /**
    * All four default to true and are overwritten from the contents on each applyContents; they
    * decide which lists are read and which branches rebuild attaches to the root.
    */
   public boolean hasIssues = true;
   public boolean hasTimesheets = true;
   public boolean hasManagedTasks = true;
   public boolean hasAssignments = true;

   public LinkedNodeList managedTaskParents = null;

   /**
    * Maps Long.toString of a project id to that project's node for the branch currently being
    * built; addProjectNodes clears and refills it, so it holds fresh nodes for the overdue branch
    * and then again for the upcoming branch.
    */
   public Hashtable projectNodes = new Hashtable();
   /**
    * Same scheme as projectNodes but keyed by the work package id; a node only reaches the tree
    * when attachWorkPackageNodes finds that it has children.
    */
   public Hashtable workPackageNodes = new Hashtable();
   public LinkedNodeList headerNodes = null;
   public int nodeCounter = 0;
   public boolean includeAll = true;
   public Hashtable projectTableCache = new Hashtable();
   public Hashtable workPackageTableCache = new Hashtable();

   /**
    * Recreated on every rebuild while hasIssues is set, then attached to the root together with
    * the upcoming-issues node.
    */
   public OverviewTreeNode issuesRootNode = null;
   public OverviewTreeNode upcomingIssuesRootNode = null;

   /**
    * Both marker nodes are made once and reused: refresh puts loadingNode under the root and the
    * failure path puts errorNode there, and clearNodes detaches whichever one is present.
    */
   public OverviewTreeNode loadingNode = null;
   public OverviewTreeNode errorNode = null;

   /**
    * Set by setContents from the loader's success callback and cleared by refresh; rebuild applies
    * it only when it is non-null.
    */
   private OverviewContents contents = null;

   /**
    * The plugin's reloadModel is called after each structural change made by refresh or its
    * callbacks, because clearNodes and add work on the nodes directly rather than through model
    * events.
    */
   private OverviewPlugin plugin = null;


   // ////////////////////////////////////////////////////////////////////
   // Constructor
   // ////////////////////////////////////////////////////////////////////

   public OverviewTree(OverviewPlugin plugin) {
      // The root cannot receive a back-reference to this model, because this cannot be passed to a
      // super constructor call, so the no-argument node constructor is used.
      super(new OverviewTreeNode());

      // The loading node carries only its loading flag and no payload.
      loadingNode = new OverviewTreeNode();
      loadingNode.loading = true;

      // The error node likewise carries only its unableToLoad flag; refresh shows it when fetching
      // the overview data throws.
      errorNode = new OverviewTreeNode();
      errorNode.unableToLoad = true;

      this.plugin = plugin;
   }


   // ////////////////////////////////////////////////////////////////////
   // Instance methods
   // ////////////////////////////////////////////////////////////////////

   public void clearNodes() {
      ((OverviewTreeNode) getRoot()).removeAllChildren();
   }


   /**
    * Copies each enabled category's lists from the fetched contents into this model's fields,
    * keeping the same list objects rather than copies. It builds no nodes itself; rebuild calls it
    * first and then reads the fields.
    */
   public void applyContents(OverviewContents contents) {
      Iterator e;

      // The flags are copied before any list, because each block below reads a list only when its
      // flag is set.
      hasIssues = contents.mHasIssues;
      hasTimesheets = contents.mHasTimesheets;
      hasManagedTasks = contents.mHasManagedTasks;
      hasAssignments = contents.mHasAssignments;

      if (hasIssues) {
         // setIssueNames runs on the contents before its issue lists are taken, so the issue lists
         // are read only after that call has run on them.
         contents.setIssueNames();
         overdueIssues = contents.mOverdueIssues;
         upcomingIssues = contents.mUpcomingIssues;
      }

      // The unsubmitted timesheet entries arrive as ready-made OverviewTreeNode objects, so each
      // one has its tree field pointed at this model here before rebuild adds it under the
      // timesheet branch.
      if (hasTimesheets) {
         unsubmittedTimesheets = contents.mUnsubmittedTimesheets;
         for (e = unsubmittedTimesheets.iterator(); e.hasNext();) {
            ((OverviewTreeNode) e.next()).tree = this;
         } // for timesheets

         overdueOrRejectedTimesheetEstimates = contents.mOverdueOrRejectedTimesheetEstimates;
         upcomingTimesheetEstimates = contents.mUpcomingTimesheetEstimates;
         // The timesheet projects and work packages are later merged with the managed and assigned
         // ones in addProjectNodes to form the parent nodes for every branch.
         timesheetProjects = contents.mTimesheetProjects;
         timesheetWorkPackages = contents.mTimesheetWorkPackages;
         missingTimesheetEstimates = contents.mMissingTimesheetEstimates;
      } // if timesheets

      if (hasManagedTasks) {
         overdueOrRejectedManagedTasks = contents.mOverdueOrRejectedManagedTasks;
         upcomingManagedTasks = contents.mUpcomingManagedTasks;
         missingManagedTasks = contents.mMissingManagedTasks;
         // managedTaskParents is copied along with the managed-task lists, though nothing else in
         // this class reads it.
         managedProjects = contents.mManagedProjects;
         managedWorkPackages = contents.mManagedWorkPackages;
         managedTaskParents = contents.mManagedTaskParents;
      } // if managed tasks

      if (hasAssignments) {
         overdueOrRejectedAssignments = contents.mOverdueOrRejectedAssignments;
         upcomingAssignments = contents.mUpcomingAssignments;
         missingAssignments = contents.mMissingAssignments;
         assignedProjects = contents.mAssignedProjects;
         assignedWorkPackages = contents.mAssignedWorkPackages;
      } // if assignments
   } // applyContents


   /**
    * Must be called on the Swing event thread, since it changes the tree at once. It clears the
    * tree, shows the loading node and starts a new thread to fetch the data; the tree is filled
    * later by a callback queued with SwingUtilities.invokeLater.
    */
   public void refresh() {
      clearNodes();
      // Dropping the old contents means a rebuild before the fetch completes reuses the lists from
      // the previous applyContents instead of reapplying stale contents.
      contents = null;

      // go into the loading state quickly
      OverviewTreeNode root = (OverviewTreeNode) getRoot();
      // insertNodeInto notifies the model's listeners, and reloadModel then refreshes the view, so
      // the loading marker shows before the slow query starts.
      insertNodeInto(loadingNode, root, 0);
      plugin.reloadModel();

      // Clearing the lookup tables here drops nodes from the previous build; rebuild refills them
      // anyway through addProjectNodes.
      projectNodes.clear();
      workPackageNodes.clear();

      // query and retrieve the overview contents in a background thread
      Runnable loader = new Runnable() {

         public void run() {
            OverviewContents contents;
            try {
               // The query for the current user's person runs off the event thread; any Throwable,
               // not only exceptions, sends control to the failure path.
               contents = OverviewRequestProcessor.getOverviewData(Client.getUser().getPerson());
            } catch (final Throwable exception) {
               // The failure path also runs on the event thread: it replaces the loading node with
               // errorNode, reloads the view and then hands the exception to
               // ErrorProcessing.report.
               SwingUtilities.invokeLater(new Runnable() {

                  public void run() {
                     clearNodes();
                     OverviewTreeNode root = (OverviewTreeNode) getRoot();
                     insertNodeInto(errorNode, root, 0);
                     getPlugin(OverviewTree.this).reloadModel();
                     ErrorProcessing.report(exception);
                  }
               });
               // Returning here keeps the success callback from being queued with contents that
               // were never assigned.
               return;
            }

            // On success, the tree is touched only inside this queued Runnable, so every node
            // change happens on the event thread.
            SwingUtilities.invokeLater(new Runnable() {

               public void run() {
                  // The order matters: the contents must be stored before rebuild, which applies
                  // them, and reloadModel must come last so the view picks up the new structure.
                  setContents(OverviewTree.this, contents);
                  rebuild();
                  getPlugin(OverviewTree.this).reloadModel();
               } // run
            });
         } // run
      };

      // Each refresh starts its own thread; the thread does no tree work and only queues one of
      // the two callbacks.
      new Thread(loader).start();
   }


   /**
    * Rebuilds the whole tree below the root from the model's fields; it sends no model
    * notification itself, so callers reload the model afterwards, as the success callback in
    * refresh does.
    */
   public void rebuild() {
      clearNodes();

      // With contents null, such as right after refresh, the fields from the last applyContents
      // are used as they stand.
      if (contents != null) {
         applyContents(contents);
      }

      // ///////////////////////////////////////////////
      // Part 1: Issues
      // ///////////////////////////////////////////////

      if (hasIssues) {
         // The overdue and upcoming issue branches are built separately from their own lists, with
         // true and false passed to buildResultNodes to mark the kind of result row.
         issuesRootNode = new OverviewTreeNode(this);
         issuesRootNode.overdueIssues = true;
         issuesRootNode.setChildrenAllowed(true);

         upcomingIssuesRootNode = new OverviewTreeNode(this);
         upcomingIssuesRootNode.upcomingIssues = true;
         upcomingIssuesRootNode.setChildrenAllowed(true);

         addIssueNodes(issuesRootNode);
         addUpcomingIssueNodes(upcomingIssuesRootNode);
      }

      // ///////////////////////////////////////////////
      // Part 2: Unsubmitted timesheets
      // ///////////////////////////////////////////////

      OverviewTreeNode timesheetRootNode = null;

      // Each prebuilt timesheet node is filtered by date below before it is added under the
      // timesheet branch.
      if (hasTimesheets) {
         timesheetRootNode = new OverviewTreeNode(this);
         timesheetRootNode.unsubmitted = true;
         timesheetRootNode.setChildrenAllowed(true);

         Iterator e = unsubmittedTimesheets.iterator();
         while (e.hasNext()) {
            OverviewTreeNode aNode = (OverviewTreeNode) e.next();

            // The node is shown only when a client date filter exists and either has no cutoff
            // date or the period starts after the cutoff. For example, with a cutoff at time 1000,
            // a period starting at 1500 is shown and one at 900 is not; with a cutoff set, a node
            // without a period start stays hidden, and with no date filter every node stays
            // hidden.
            boolean bShow = false;

            if (Client.getDateFilter() != null) {
               if (Client.getDateFilter().getCutoffDate() != null) {
                  if (aNode.periodStart != null) {
                     if (aNode.periodStart.getTime().getTime() > Client.getDateFilter().getCutoffDate().getTime()) {
                        bShow = true;
                     } else {
                        bShow = false;
                     }
                  }
               } else {
                  bShow = true;
               }
            }

            // Whatever the filter decided, a period that starts before the person's start date is
            // hidden; a period starting at 1500 for a person who started at 2000 is dropped.
            if (aNode.periodStart != null) {
               if (Client.getUser().getPerson().getStartDate() != null) {
                  if (aNode.periodStart.getTime().getTime() < Client.getUser().getPerson().getStartDate().getTime().getTime()) {
                     bShow = false;
                  }
               }
            }

            if (bShow) {
               timesheetRootNode.add(aNode);
            }

         } // while (timesheets)
      } // end if

      // ///////////////////////////////////////////////
      // Part 3: Overdue/Upcoming, all other classes
      // ///////////////////////////////////////////////

      addProjectNodes();

      // Two branch nodes are made even when neither will be shown. The overdue branch is filled
      // from the project and work-package nodes made by the call just above; addProjectNodes then
      // makes a fresh set for the upcoming branch, so the two branches never share nodes.
      OverviewTreeNode overdueBranchNode = new OverviewTreeNode(this);
      overdueBranchNode.overdueOrRejected = true;
      overdueBranchNode.setChildrenAllowed(true);

      OverviewTreeNode upcomingBranchNode = new OverviewTreeNode(this);
      upcomingBranchNode.upcomingTracking = true;
      upcomingBranchNode.setChildrenAllowed(true);

      // The overdue branch also takes the missing items; all of them are hung on the current
      // project and work-package nodes before those nodes are attached.
      if (hasManagedTasks) {
         addOverdueOverviewTasks();
      }

      if (hasAssignments) {
         addOverdueAssignments();
      }

      if (hasTimesheets) {
         addOverdueTimesheetEstimates();
      }

      if (hasManagedTasks) {
         addMissingTasks();
      }

      if (hasAssignments) {
         addMissingAssignments();
      }

      if (hasTimesheets) {
         addMissingTimesheetEstimates();
      }

      // Work packages must be moved under their projects before projects are picked, because a
      // project whose only children are work packages would otherwise count as empty and be left
      // out.
      attachWorkPackageNodes();

      // Only projects that received at least one child are moved under the overdue branch; the
      // rest are discarded along with the empty work-package nodes.
      addProjectNodesTo(overdueBranchNode);

      // A second call replaces the table entries with new, empty nodes, because the old ones are
      // now children of the overdue branch and would otherwise also take the upcoming items.
      addProjectNodes();

      if (hasManagedTasks) {
         addUpcomingTasks();
      }

      if (hasAssignments) {
         // The boolean selects the node kind: false makes plain assignment nodes, while true makes
         // tracked timesheet nodes, filtered to projects that track work.
         addTimesheetNodes(upcomingAssignments, false);
      }

      if (hasTimesheets) {
         addTimesheetNodes(upcomingTimesheetEstimates, true);
      }

      attachWorkPackageNodes();

      // The same attach-then-add sequence as for the overdue branch now fills the upcoming branch.
      addProjectNodesTo(upcomingBranchNode);

      // ///////////////////////////////////////////////
      // All parts: add a placeholder node to any
      // branch without children
      // ///////////////////////////////////////////////

      OverviewTreeNode root = (OverviewTreeNode) getRoot();

      // The branches are added to the root in a fixed order, and each expanded branch left without
      // children gets one node flagged isNone so it does not show up empty.
      if (hasIssues) {
         root.add(issuesRootNode);
         issuesRootNode.setExpanded(true);
         if (issuesRootNode.getChildCount() == 0) {
            OverviewTreeNode aNode = new OverviewTreeNode(this);
            aNode.isNone = true;
            issuesRootNode.add(aNode);
         }

         root.add(upcomingIssuesRootNode);
         upcomingIssuesRootNode.setExpanded(true);
         if (upcomingIssuesRootNode.getChildCount() == 0) {
            OverviewTreeNode aNode = new OverviewTreeNode(this);
            aNode.isNone = true;
            upcomingIssuesRootNode.add(aNode);
         }

      } // end if

      // The timesheet branch appears only for people who are resources, even when hasTimesheets is
      // set.
      if (Client.getUser().getPerson().isResource()) {
         if (hasTimesheets) {
            root.add(timesheetRootNode);
            if (timesheetRootNode.getChildCount() == 0) {
               OverviewTreeNode aNode = new OverviewTreeNode(this);
               aNode.isNone = true;
               timesheetRootNode.add(aNode);
            }

         }
      }

      // The overdue and upcoming branches appear for anyone with managed tasks, or for a resource
      // with timesheets or assignments; both are added together, each with an isNone placeholder
      // when empty.
      if (hasManagedTasks
            || (Client.getUser().getPerson().isResource() && (hasTimesheets || hasAssignments))) {
         root.add(overdueBranchNode);
         overdueBranchNode.setExpanded(true);
         if (overdueBranchNode.getChildCount() == 0) {
            OverviewTreeNode aNode = new OverviewTreeNode(this);
            aNode.isNone = true;
            overdueBranchNode.add(aNode);
         }

         root.add(upcomingBranchNode);
         upcomingBranchNode.setExpanded(true);
         if (upcomingBranchNode.getChildCount() == 0) {
            OverviewTreeNode aNode = new OverviewTreeNode(this);
            aNode.isNone = true;
            upcomingBranchNode.add(aNode);
         }

      } // end if


   } // end rebuild()

   /**
    * Makes one expanded, empty node for every project and every work package in the enabled
    * categories and files them under their ids. A project or work package listed in more than one
    * category is replaced by the later put, so it ends up with a single node.
    */
   private void addProjectNodes() {
      Iterator e;

      // Clearing first makes each call start a new set of parent nodes, which rebuild relies on to
      // keep the overdue and upcoming branches separate.
      projectNodes.clear();
      workPackageNodes.clear();

      if (hasManagedTasks) {
         for (e = managedProjects.iterator(); e.hasNext();) {
            MyWorkProject mp = (MyWorkProject) e.next();
            OverviewTreeNode projectNode = new OverviewTreeNode(this);
            projectNode.isProjectNode = true;
            projectNode.setChildrenAllowed(true);
            projectNode.setExpanded(true);
            projectNode.project = mp;
            // Projects are keyed by mInternalID, and the add* methods later look them up by the id
            // fields of each item.
            projectNodes.put(Long.toString(mp.mInternalID), projectNode);
         } // for

      } // if managed tasks

      if (hasAssignments) {
         for (e = assignedProjects.iterator(); e.hasNext();) {
            MyWorkProject mp = (MyWorkProject) e.next();
            OverviewTreeNode projectNode = new OverviewTreeNode(this);
            projectNode.isProjectNode = true;
            projectNode.setChildrenAllowed(true);
            projectNode.setExpanded(true);
            projectNode.project = mp;
            projectNodes.put(Long.toString(mp.mInternalID), projectNode);
         } // for

      } // if assignments

      if (hasTimesheets) {
         for (e = timesheetProjects.iterator(); e.hasNext();) {
            MyWorkProject mp = (MyWorkProject) e.next();
            OverviewTreeNode projectNode = new OverviewTreeNode(this);
            projectNode.isProjectNode = true;
            projectNode.setChildrenAllowed(true);
            projectNode.setExpanded(true);
            projectNode.project = mp;
            projectNodes.put(Long.toString(mp.mInternalID), projectNode);
         } // for

      } // if timesheets

      // Work-package nodes are keyed by workPackageId; each one keeps its BasicWorkPackage so
      // attachWorkPackageNodes can find its projectId.
      if (hasManagedTasks) {
         for (e = managedWorkPackages.iterator(); e.hasNext();) {
            BasicWorkPackage bwp = (BasicWorkPackage) e.next();
            OverviewTreeNode wpNode = new OverviewTreeNode(this);
            wpNode.isWorkPackageNode = true;
            wpNode.setChildrenAllowed(true);
            wpNode.setExpanded(true);
            wpNode.workPackage = bwp;
            workPackageNodes.put(Long.toString(bwp.workPackageId), wpNode);
         } // for
      }

      if (hasAssignments) {
         for (e = assignedWorkPackages.iterator(); e.hasNext();) {
            BasicWorkPackage bwp = (BasicWorkPackage) e.next();
            OverviewTreeNode wpNode = new OverviewTreeNode(this);
            wpNode.isWorkPackageNode = true;
            wpNode.setChildrenAllowed(true);
            wpNode.setExpanded(true);
            wpNode.workPackage = bwp;
            workPackageNodes.put(Long.toString(bwp.workPackageId), wpNode);
         } // for
      }

      if (hasTimesheets) {
         for (e = timesheetWorkPackages.iterator(); e.hasNext();) {
            BasicWorkPackage bwp = (BasicWorkPackage) e.next();
            OverviewTreeNode wpNode = new OverviewTreeNode(this);
            wpNode.isWorkPackageNode = true;
            wpNode.setChildrenAllowed(true);
            wpNode.setExpanded(true);
            wpNode.workPackage = bwp;
            workPackageNodes.put(Long.toString(bwp.workPackageId), wpNode);
         } // for
      }

   } // addProjectNodes

   /**
    * Moves each work-package node that received children under its project node, found by the work
    * package's projectId; projects must therefore be loaded by addProjectNodes for every work
    * package listed.
    */
   private void attachWorkPackageNodes() {
      // ///////////////////////////////////////////////
      // Tack the work package nodes into the project
      // nodes.
      // ///////////////////////////////////////////////

      Enumeration e = workPackageNodes.elements();
      while (e.hasMoreElements()) {
         OverviewTreeNode wpNode = (OverviewTreeNode) e.nextElement();
         // Empty work-package nodes are skipped, so only work packages with items in this branch
         // appear.
         if (wpNode.getChildCount() > 0) {
            // The lookup result is checked with Verify.check before add is called on it.
            OverviewTreeNode projectNode = (OverviewTreeNode) projectNodes.get(Long.toString(wpNode.workPackage.projectId));
            Verify.check(projectNode != null, "OverviewTree:ProcessWorkPackages: A work package was found whose project was not preloaded.");
            projectNode.add(wpNode);
         } // if
      } // while
   }


   /**
    * Adds the sorted header nodes built from the overdue issue results; each result node sits
    * inside one of these headers.
    */
   private void addIssueNodes(OverviewTreeNode parent) {
      Iterator e;
      ArrayList mRootNodes;
      mRootNodes = buildResultNodes(overdueIssues, true);
      for (e = mRootNodes.iterator(); e.hasNext();) {
         OverviewTreeNode theNode = (OverviewTreeNode) e.next();
         parent.add(theNode);
      }
   }

   /**
    * Same as addIssueNodes but for upcoming issues, with false passed so the result rows get the
    * second row kind.
    */
   private void addUpcomingIssueNodes(OverviewTreeNode parent) {
      Iterator e;
      ArrayList mRootNodes;
      mRootNodes = buildResultNodes(upcomingIssues, false);
      for (e = mRootNodes.iterator(); e.hasNext();) {
         OverviewTreeNode theNode = (OverviewTreeNode) e.next();
         parent.add(theNode);
      }
   }

   /**
    * Projects are added in the Hashtable's enumeration order, which is not sorted, and only when
    * they have children, either items or attached work packages.
    */
   private void addProjectNodesTo(OverviewTreeNode parent) {
      Enumeration e = projectNodes.elements();
      while (e.hasMoreElements()) {
         OverviewTreeNode projectNode = (OverviewTreeNode) e.nextElement();
         if (projectNode.getChildCount() > 0) {
            parent.add(projectNode);
         }
      } // while
   }

   /**
    * Hangs each upcoming managed task on its work-package node, or on its project node when it has
    * no work package or that work package has no node.
    */
   private void addUpcomingTasks() {
      Iterator e;
      OverviewTreeNode parentProjectNode = null;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode taskNode;

      // The task is prepared against the current sandbox before its getEarlyStart and
      // getEarlyFinish values are read for the lookups.
      Sandbox sandbox = Util.getSandbox();

      for (e = upcomingManagedTasks.iterator();  e.hasNext();) {

         MyWorkTask task = (MyWorkTask) e.next();

         // Prepare the task with the current sandbox
         task.prepare(sandbox);

         // Here getEarlyFinish() serves as the work-package key and getEarlyStart() as the project
         // key. A task with getEarlyFinish() of 42 goes under workPackageNodes entry "42"; with 0,
         // or with no entry "42", it goes under projectNodes entry for getEarlyStart(), such as
         // "17".
         if (task.getEarlyFinish() == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(task.getEarlyStart()));
            Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(task.getEarlyFinish()));
            // When a work-package node is found, parentProjectNode may still hold a value from an
            // earlier task, but it is used only when parentWPNode is null.
            if (parentWPNode == null) {
               parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(task.getEarlyStart()));
               Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            }
         }

         taskNode = createUpcomingTaskNode(task);

         if (parentWPNode == null) {
            parentProjectNode.add(taskNode);
         } else {
            parentWPNode.add(taskNode);
         }

      } // while


   } // addUpcomingTasks()

   /**
    * Hangs each upcoming assignment on its work-package node when sequenceNumber is non-zero,
    * otherwise on the project keyed by assignmentId. Unlike the task methods, there is no fallback
    * to the project when the work-package lookup fails.
    */
   private void addTimesheetNodes(ArrayList assignments, boolean tracksTimesheets) {
      Iterator e;
      OverviewTreeNode parentProjectNode;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode assignmentNode;

      // With tracksTimesheets set, the work goes to addTrackedTimesheetNodes, which applies its
      // own per-project filter.
      if (tracksTimesheets) {
         addTrackedTimesheetNodes(assignments);
         return;
      }

      for (e = assignments.iterator(); e.hasNext();) {

         OverviewTimesheetAssignment assignment = (OverviewTimesheetAssignment) e.next();

         // A sequenceNumber of 0 means the item has no work package; for example, 0 with an
         // assignmentId of 17 goes under projectNodes entry "17".
         if (assignment.sequenceNumber == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.assignmentId));
            Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(assignment.sequenceNumber));
            // A missing work-package node is only checked with Verify.check; the method does not
            // fall back to the project node.
            Verify.check(parentWPNode != null, "OverviewTree:populate -- parentWPNode is null.");
            parentProjectNode = null;
         }

         assignmentNode = createTimesheetAssignmentNode(assignment);

         if (parentWPNode == null) {
            parentProjectNode.add(assignmentNode);
         } else {
            parentWPNode.add(assignmentNode);
         }

      } // while
   }

   /**
    * Adds tracked timesheet nodes, looking up the project by assignmentId first because the
    * project's tracking options decide whether the item is shown at all.
    */
   private void addTrackedTimesheetNodes(ArrayList assignments) {
      Iterator e;
      OverviewTreeNode parentProjectNode;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode assignmentNode;

      for (e = assignments.iterator(); e.hasNext();) {

         OverviewTimesheetAssignment assignment = (OverviewTimesheetAssignment) e.next();

         parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.assignmentId));
         Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");

         // Items whose project does not track work get no node, so such projects can end up empty
         // and be skipped by addProjectNodesTo.
         if (parentProjectNode.project.trackingOptions.tracksWork()) {

            if (assignment.sequenceNumber == 0) {
               parentWPNode = null;
            } else {
               // A non-zero sequenceNumber without a matching work-package node yields null here,
               // so the item falls back to the project node.
               parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(assignment.sequenceNumber));
            }

            assignmentNode = createTrackedTimesheetNode(assignment);

            if (parentWPNode == null) {
               parentProjectNode.add(assignmentNode);
            } else {
               parentWPNode.add(assignmentNode);
            }

         } // if project tracks work

      } // while
   }


   /**
    * Hangs each overdue or rejected managed task on a parent, with projectUid used as the
    * work-package key and parentUid as the project key. A projectUid of 0, or one with no
    * work-package node, sends the task to the project node.
    */
   private void addOverdueOverviewTasks() {
      Iterator e;
      OverviewTreeNode taskNode;
      OverviewTreeNode parentProjectNode = null;
      OverviewTreeNode parentWPNode;

      for (e = overdueOrRejectedManagedTasks.iterator(); e.hasNext();) {

         OverviewTask task = (OverviewTask) e.next();

         if (task.projectUid == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(task.parentUid));
            Verify.check(parentProjectNode != null, "OverviewTree:addOverviewTasks -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(task.projectUid));
            if (parentWPNode == null) {
               parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(task.parentUid));
               Verify.check(parentProjectNode != null, "OverviewTree:addOverviewTasks -- parentProjectNode is null.");
            }
         }

         taskNode = createOverdueTaskNode(task);

         if (parentWPNode == null) {
            parentProjectNode.add(taskNode);
         } else {
            parentWPNode.add(taskNode);
         }

      } // while
   }

   /**
    * Same placement rule as addUpcomingTasks, using getEarlyFinish and getEarlyStart, but for the
    * missing managed tasks, which go under the overdue branch with noTasks nodes.
    */
   private void addMissingTasks() {
      Iterator e;
      OverviewTreeNode parentProjectNode = null;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode taskNode;

      Sandbox sandbox = Util.getSandbox();

      for (e = missingManagedTasks.iterator();  e.hasNext();) {

         MyWorkTask task = (MyWorkTask) e.next();

         // Prepare the task with the current sandbox
         task.prepare(sandbox);

         if (task.getEarlyFinish() == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(task.getEarlyStart()));
            Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(task.getEarlyFinish()));
            if (parentWPNode == null) {
               parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(task.getEarlyStart()));
               Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            }
         }

         taskNode = createMissingTaskNode(task);

         if (parentWPNode == null) {
            parentProjectNode.add(taskNode);
         } else {
            parentWPNode.add(taskNode);
         }

      } // while


   } // addMissingTasks()

   /**
    * Places each overdue or rejected assignment using overtimeWork as the work-package key and
    * resourceId as the project key; a zero or unmatched overtimeWork puts it directly under the
    * project.
    */
   private void addOverdueAssignments() {
      Iterator e;
      OverviewTreeNode parentProjectNode = null;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode assignmentNode;

      for (e = overdueOrRejectedAssignments.iterator(); e.hasNext();) {

         OverviewAssignment assignment = (OverviewAssignment) e.next();

         if (assignment.overtimeWork == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.resourceId));
            Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(assignment.overtimeWork));
            if (parentWPNode == null) {
               parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.resourceId));
               Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            }
         }

         assignmentNode = createOverdueAssignmentNode(assignment);

         if (parentWPNode == null) {
            parentProjectNode.add(assignmentNode);
         } else {
            parentWPNode.add(assignmentNode);
         }

      } // while
   }

   /**
    * Places missing assignments like addTimesheetNodes does, but falls back to the project node
    * when sequenceNumber names a work package with no node.
    */
   private void addMissingAssignments() {
      Iterator e;
      OverviewTreeNode parentProjectNode = null;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode assignmentNode;

      for (e = missingAssignments.iterator(); e.hasNext();) {

         OverviewTimesheetAssignment assignment = (OverviewTimesheetAssignment) e.next();

         if (assignment.sequenceNumber == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.assignmentId));
            Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(assignment.sequenceNumber));
            if (parentWPNode == null) {
               parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.assignmentId));
               Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            }
         }

         assignmentNode = createMissingAssignmentNode(assignment);

         if (parentWPNode == null) {
            parentProjectNode.add(assignmentNode);
         } else {
            parentWPNode.add(assignmentNode);
         }

      } // while
   }

   /**
    * Places overdue or rejected timesheet estimates, with periodId as the project key and
    * assignmentId as the work-package key, and only for projects whose tracking options track
    * work.
    */
   private void addOverdueTimesheetEstimates() {
      Iterator e;
      OverviewTreeNode parentProjectNode;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode assignmentNode;

      for (e = overdueOrRejectedTimesheetEstimates.iterator(); e.hasNext();) {

         OverviewTimesheetEstimate assignment = (OverviewTimesheetEstimate) e.next();

         parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.periodId));
         Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");

         if (parentProjectNode.project.trackingOptions.tracksWork()) {

            if (assignment.assignmentId == 0) {
               parentWPNode = null;
            } else {
               // An assignmentId with no matching work-package node yields null, so the estimate
               // goes directly under the project.
               parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(assignment.assignmentId));
            }

            assignmentNode = createOverdueTimesheetEstimateNode(assignment);

            if (parentWPNode == null) {
               parentProjectNode.add(assignmentNode);
            } else {
               parentWPNode.add(assignmentNode);
            }

         } // if project tracks work
      } // while
   }

   /**
    * Places missing timesheet estimates with the same keys as addTimesheetNodes, and likewise
    * without a fallback when the work-package lookup fails.
    */
   private void addMissingTimesheetEstimates() {
      Iterator e;
      OverviewTreeNode parentProjectNode;
      OverviewTreeNode parentWPNode;
      OverviewTreeNode assignmentNode;

      for (e = missingTimesheetEstimates.iterator(); e.hasNext();) {

         OverviewTimesheetAssignment assignment = (OverviewTimesheetAssignment) e.next();

         if (assignment.sequenceNumber == 0) {
            parentProjectNode = (OverviewTreeNode) projectNodes.get(Long.toString(assignment.assignmentId));
            Verify.check(parentProjectNode != null, "OverviewTree:populate -- parentProjectNode is null.");
            parentWPNode = null;
         } else {
            parentWPNode = (OverviewTreeNode) workPackageNodes.get(Long.toString(assignment.sequenceNumber));
            Verify.check(parentWPNode != null, "OverviewTree:populate -- parentWPNode is null.");
            parentProjectNode = null;
         }

         assignmentNode = createMissingTimesheetNode(assignment);

         if (parentWPNode == null) {
            parentProjectNode.add(assignmentNode);
         } else {
            parentWPNode.add(assignmentNode);
         }

      } // while
   }

   /**
    * Each factory below makes a leaf node that allows no children, sets exactly one kind flag and
    * stores the item it shows; this one marks an upcoming managed task.
    */
   public OverviewTreeNode createUpcomingTaskNode(MyWorkTask task) {
      OverviewTreeNode taskNode = new OverviewTreeNode(this);
      taskNode.setChildrenAllowed(false);

      taskNode.nextTaskTracking = true;
      taskNode.myWorkTask = task;

      return taskNode;
   }

   /**
    * Leaf for an upcoming assignment, flagged nextAssignmentTracking and holding the timesheet
    * assignment.
    */
   public OverviewTreeNode createTimesheetAssignmentNode(OverviewTimesheetAssignment assignment) {
      OverviewTreeNode assignmentNode = new OverviewTreeNode(this);
      assignmentNode.setChildrenAllowed(false);

      assignmentNode.nextAssignmentTracking = true;
      assignmentNode.timesheetAssignment = assignment;

      return assignmentNode;
   }

   /**
    * Leaf for an upcoming tracked timesheet entry, flagged upcomingTimesheet; it shares the
    * timesheetAssignment slot with the assignment kinds.
    */
   public OverviewTreeNode createTrackedTimesheetNode(OverviewTimesheetAssignment assignment) {
      OverviewTreeNode assignmentNode = new OverviewTreeNode(this);
      assignmentNode.setChildrenAllowed(false);

      assignmentNode.upcomingTimesheet = true;
      assignmentNode.timesheetAssignment = assignment;

      return assignmentNode;
   }


   /**
    * Leaf for an overdue or rejected managed task, holding the OverviewTask in overviewTask rather
    * than in myWorkTask.
    */
   public OverviewTreeNode createOverdueTaskNode(OverviewTask task) {
      OverviewTreeNode taskNode = new OverviewTreeNode(this);
      taskNode.setChildrenAllowed(false);

      taskNode.overdueTracking = true;
      taskNode.overviewTask = task;

      return taskNode;
   }

   /**
    * Leaf for an overdue or rejected assignment, flagged assignmentTracking.
    */
   public OverviewTreeNode createOverdueAssignmentNode(OverviewAssignment assignment) {
      OverviewTreeNode assignmentNode = new OverviewTreeNode(this);
      assignmentNode.setChildrenAllowed(false);

      assignmentNode.assignmentTracking = true;
      assignmentNode.overviewAssignment = assignment;

      return assignmentNode;
   }

   /**
    * Leaf for an overdue or rejected timesheet estimate, holding it in timesheetEstimate.
    */
   public OverviewTreeNode createOverdueTimesheetEstimateNode(OverviewTimesheetEstimate assignment) {
      OverviewTreeNode assignmentNode = new OverviewTreeNode(this);
      assignmentNode.setChildrenAllowed(false);

      assignmentNode.overdueTimesheet = true;
      assignmentNode.timesheetEstimate = assignment;

      return assignmentNode;
   }

   /**
    * Leaf for a missing managed task, flagged noTasks, which uses the same myWorkTask slot as the
    * upcoming-task kind.
    */
   public OverviewTreeNode createMissingTaskNode(MyWorkTask task) {
      OverviewTreeNode taskNode = new OverviewTreeNode(this);
      taskNode.setChildrenAllowed(false);

      taskNode.noTasks = true;
      taskNode.myWorkTask = task;

      return taskNode;
   }

   /**
    * Leaf for a missing assignment, flagged missingAssignment.
    */
   public OverviewTreeNode createMissingAssignmentNode(OverviewTimesheetAssignment assignment) {
      OverviewTreeNode assignmentNode = new OverviewTreeNode(this);
      assignmentNode.setChildrenAllowed(false);

      assignmentNode.missingAssignment = true;
      assignmentNode.timesheetAssignment = assignment;

      return assignmentNode;
   }

   /**
    * Leaf for a missing timesheet estimate, flagged missingTimesheet.
    */
   public OverviewTreeNode createMissingTimesheetNode(OverviewTimesheetAssignment assignment) {
      OverviewTreeNode assignmentNode = new OverviewTreeNode(this);
      assignmentNode.setChildrenAllowed(false);

      assignmentNode.missingTimesheet = true;
      assignmentNode.timesheetAssignment = assignment;

      return assignmentNode;
   }

   /**
    * Keeps work-package children first and in alphabetical order: the node goes before the first
    * child that is not a work package, or before the first work package whose text sorts after it,
    * else at the end. With children [WP "Beta", task "X"], "Alpha" goes to index 0 and "Gamma"
    * goes to index 1, before "X".
    */
   private void insertSorted(OverviewTreeNode parentNode, OverviewTreeNode theNode) {
      int childCount = parentNode.getChildCount();
      if (childCount == 0) {
         parentNode.add(theNode);
      } else {
         for (int i = 0; i < childCount; i++) {
            OverviewTreeNode child = (OverviewTreeNode) parentNode.getChildAt(i);
            if (!child.isWorkPackageNode) {
               parentNode.insert(theNode, i);
               return;
            } else {
               if (child.defaultText.compareTo(theNode.defaultText) > 0) {
                  parentNode.insert(theNode, i);
                  return;
               }
            }
         } // for
         parentNode.add(theNode);
      } // if
   } // insertSorted()

   /**
    * Sorts among the non-work-package children only: work-package children are stepped over, and
    * the node goes before the first other child whose text sorts after it, else at the end. With
    * children [WP "A", task "M"], task "K" goes to index 1 and task "Z" goes last.
    */
   private void insertSortedSkippingHeaders(OverviewTreeNode parentNode, OverviewTreeNode theNode) {
      int childCount = parentNode.getChildCount();
      if (childCount == 0) {
         parentNode.add(theNode);
      } else {
         for (int i = 0; i < childCount; i++) {
            OverviewTreeNode child = (OverviewTreeNode) parentNode.getChildAt(i);
            if (!child.isWorkPackageNode) {
               if (child.defaultText.compareTo(theNode.defaultText) > 0) {
                  parentNode.insert(theNode, i);
                  return;
               }
            }
         } // for
         parentNode.add(theNode);
      } // if
   } // insertSortedSkippingHeaders()

   /**
    * Groups search results under header nodes: a project header, then an optional work-package
    * header, then an optional task header, with the result at the lowest level present; results
    * without a project are grouped under an organization header instead. It returns the top-level
    * headers, sorted by nodeOrderComparator.
    */
   private ArrayList buildResultNodes(ArrayList searchResults, boolean issueRow) {
      Iterator itr;

      // HashMaps for lookups, don't care about sorted order.
      HashMap orgHeaderTable = new HashMap();
      HashMap wpHeaderTable = new HashMap();
      HashMap taskHeaderTable = new HashMap();
      HashMap projectHeaderTable = new HashMap();

      // collect outstanding header nodes (need sorting)
      ArrayList headerNodes = new ArrayList();

      // make each result node
      for (itr = searchResults.iterator(); itr.hasNext();) {
         ForumThreadSearchResult result = (ForumThreadSearchResult) itr.next();

         // Only ids above zero count as present; here getThreadId() is the work-package key.
         long projectKey = result.getProjectId();
         long wpKey = result.getThreadId();
         long taskKey = result.getTaskId();
         long orgKey = result.getOrganizationId();

         // The result node is made before its parent is known; it is placed further down, or left
         // unplaced when neither a positive project id nor a positive organization id is present.
         OverviewTreeNode resultNode = createResultNode(issueRow, result);

         // gather/get header nodes for grouping hierarchy
         OverviewTreeNode projectHeader = null;
         OverviewTreeNode workHeader = null;
         OverviewTreeNode taskHeader = null;

         // ///////////////////////////////////////////////////
         //  Level 1: Project
         // ///////////////////////////////////////////////////

         if (projectKey > 0) {
            // if need a new project header node, make one
            projectHeader = (OverviewTreeNode) projectHeaderTable.get(Long.toString(projectKey));
            // A new project header takes its text from the first result seen for that project. The
            // header is then appended to headerNodes once per result, so a header shared by
            // several results appears that many times in the returned list.
            if (projectHeader == null) {
               projectHeader = new OverviewTreeNode(this);
               projectHeader.isProjectNode = true;
               projectHeader.defaultText = result.getProjectName();
               projectHeaderTable.put(Long.toString(projectKey), projectHeader);
            }

            // save project header
            headerNodes.add(projectHeader);

            // ////////////////////////////////////////////////
            // Level 2: Work Package
            // ////////////////////////////////////////////////

            if (wpKey > 0) {
               // if need a new wp header node, make one
               workHeader = (OverviewTreeNode) wpHeaderTable.get(Long.toString(wpKey));
               // The work-package header is inserted into its project header through insertSorted
               // on every result that reaches it, not only when it is created.
               if (workHeader == null) {
                  workHeader = new OverviewTreeNode(this);
                  workHeader.isWorkPackageNode = true;
                  workHeader.defaultText = result.getWorkPackageName();
                  wpHeaderTable.put(Long.toString(wpKey), workHeader);
               } // if need new node

               // insert in correct order
               insertSorted(projectHeader, workHeader);

               // ////////////////////////////////////////////////
               // Level 3: Task
               // ////////////////////////////////////////////////

               if ((taskKey > 0) && (taskKey != wpKey)) {
                  // if need a new task header node, make one
                  taskHeader = (OverviewTreeNode) taskHeaderTable.get(Long.toString(taskKey));
                  // Runs only when the task id differs from the work-package id; a result with
                  // wpKey 7 and taskKey 7 attaches directly to the work-package header with no
                  // task level.
                  if (taskHeader == null) {
                     taskHeader = new OverviewTreeNode(this);
                     taskHeader.isTaskRow = true;
                     taskHeader.defaultText = result.getTaskName();
                     taskHeaderTable.put(Long.toString(taskKey), taskHeader);
                  } // if need new node

                  // insert in correct order
                  insertSortedSkippingHeaders(workHeader, taskHeader);

                  // parent node is task
                  workHeader = taskHeader;
               } // if got a task-level parent

               // parent node is wp
               projectHeader = workHeader;

            } // if got a work package

            // ////////////////////////////////////////////////
            // Task with no associated work package
            // ////////////////////////////////////////////////

            else {
               // Without a work package, a positive task id gives a task header directly under the
               // project; otherwise the result goes on the project header itself.
               if (taskKey > 0) {
                  workHeader = (OverviewTreeNode) taskHeaderTable.get(Long.toString(taskKey));
                  if (workHeader == null) {
                     workHeader = new OverviewTreeNode(this);
                     workHeader.isTaskRow = true;
                     workHeader.defaultText = result.getTaskName();
                     taskHeaderTable.put(Long.toString(taskKey), workHeader);
                  }

                  // insert in correct order
                  insertSortedSkippingHeaders(projectHeader, workHeader);

                  // parent node is task
                  projectHeader = workHeader;

               } // if got a task

            } // if no work package

            // ////////////////////////////////////////////////
            // All other result types and titles,
            // @ the lowest valid parent.
            // ////////////////////////////////////////////////

            // insert result node at the lowest parent
            // the result node already has the name it needs, so
            // no need to sort.
            projectHeader.add(resultNode);
         } // if the result has a project

         // ////////////////////////////////////////////////////
         // Level 0: Organization
         // ////////////////////////////////////////////////////

         if (orgKey > 0 && projectKey <= 0) {
            // if need a new org header node, make one
            projectHeader = (OverviewTreeNode) orgHeaderTable.get(Long.toString(orgKey));
            // Reached only when the result has no positive project id but a positive organization
            // id; the result goes straight under the organization header, and the header is
            // recorded for sorting.
            if (projectHeader == null) {
               projectHeader = new OverviewTreeNode(this);
               projectHeader.isAclOrgNode = true;
               projectHeader.defaultText = result.getOrganizationName();
               orgHeaderTable.put(Long.toString(orgKey), projectHeader);
            }

            // insert result node in lowest parent
            // if need to place the node
            projectHeader.add(resultNode);

            // save org header for sorting later
            headerNodes.add(projectHeader);

         } // if the result has an organization

      } // for loop (each result)

      // sort the header nodes into the desired order
      Collections.sort(headerNodes, nodeOrderComparator);
      // The sort puts project headers ahead of organization headers and orders the rest by their
      // text.
      return headerNodes;
   }

   /**
    * Makes an unsorted leaf wrapping one search result; issueRow and issueRow2 are always
    * opposite, marking overdue or upcoming rows.
    */
   public OverviewTreeNode createResultNode(boolean issueRow, ForumThreadSearchResult theResult) {
      // make another node
      OverviewTreeNode theNode = new OverviewTreeNode(this);
      theNode.forumSearchResult = theResult;
      theNode.issueRow = issueRow;
      theNode.issueRow2 = !issueRow;
      return theNode;
   }

   // /////////////////////////////////////////////////////////
   // Work/tracking logic
   // /////////////////////////////////////////////////////////


   public static long getTrackingStartTime(MyWorkProject project) {
      // Returns the previous occurrence from the project's tracking options, measured against the
      // calendar of the current sandbox.
      return project.trackingOptions.previousOccurrence(Util.getSandbox().getCalendar());
   }

   public long getTrackingEndTime(MyWorkProject project) {
      // Returns the next occurrence from the same tracking options and calendar; unlike the
      // start-time method, it is an instance method.
      return project.trackingOptions.nextOccurrence(Util.getSandbox().getCalendar());
   }


// //////////////////////////////////////////////////////////////////
// Class data
// //////////////////////////////////////////////////////////////////

   public static final Comparator threadTitleComparator = new Comparator() {

      // Orders search results by title, using String.compareTo, which is case-sensitive.
      public int compare(Object o1, Object o2) {
         ForumThreadSearchResult tr1 = (ForumThreadSearchResult) o1;
         ForumThreadSearchResult tr2 = (ForumThreadSearchResult) o2;
         return tr1.getTitle().compareTo(tr2.getTitle());
      }
   };

   public static final Comparator nodeOrderComparator = new Comparator() {

      // A project header sorts before an organization header whichever side it is on; any other
      // pair, including two headers of the same kind, is ordered by defaultText.
      public int compare(Object o1, Object o2) {
         OverviewTreeNode n1 = (OverviewTreeNode) o1;
         OverviewTreeNode n2 = (OverviewTreeNode) o2;
         // project headers come before organization headers
         if (n1.isProjectNode && n2.isAclOrgNode) {
            return -1;
            // organization headers come after project headers
         } else if (n1.isAclOrgNode && n2.isProjectNode) {
            return 1;
            // otherwise, compare the two strings
         } else {
            return n1.defaultText.compareTo(n2.defaultText);
         }
      }
   };

   /**
    * Lets the anonymous loader callbacks in refresh reach this model's plugin.
    */
   public static OverviewPlugin getPlugin(OverviewTree tree) {
      return tree.plugin;
   }

   /**
    * Stores the fetched contents for the next rebuild and returns that same value; the success
    * callback in refresh calls it right before rebuild.
    */
   public static OverviewContents setContents(OverviewTree tree, OverviewContents contents) {
      return tree.contents = contents;
   }
}
