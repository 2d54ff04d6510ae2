/*
 * Builds and keeps the collaboration outline, in which each node is a root, a filter, an
 * organization, project, work-package or task owner, an issues or documents folder, a document, an
 * issue or a post, told apart by boolean flags and nodeKind. Owners queue issue and document nodes
 * on pending lists, and populateIssues/populateDocuments then sort those lists and insert them
 * through a ForumTopicTree; flushIssues/flushDocuments rebuild a folder the same way. Access
 * levels come from ACLs held on owner nodes and reach items through findOwner and
 * computeEffectiveLevel. Static and instance builders copy a tree into a filtered, flat or
 * field-grouped copy for the documents (mode 22) or issues (mode 23) view, and record the anchor
 * and focus nodes while copying.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.BlobInputStream;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldGetDataException;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FilterList;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.ACL;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.FieldSortObject;
import com.selsaza.psnext.framework.FieldSortObjectList;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.SampleOrganization;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.ActiveFilterManager;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.OutlineNode;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.workflow.WorkFlowNode;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Extends Swing's DefaultMutableTreeNode, so child lists, parent links and depth come from the
 * library; every child and parent is cast to ForumTreeNode, so only nodes of this class may be
 * inserted.
 */
public class ForumTreeNode extends DefaultMutableTreeNode implements OutlineNode, FieldDataProvider, Comparable
{

  public static final long serialVersionUID = 8014839668048480133L;

  /**
   * One bundle shared by all nodes for label text; it is distinct from the per-node messages_list
   * of posts.
   */
  public static ResourceBundle messages = ExtResourceBundle
      .forBaseName("collaboration.ForumTreeNode");

  /**
   * The constructors overwrite this starting value with nextId(), so each node built through them
   * gets its own number from the static counter.
   */
  public long uniqueId = 10000;

  public String name;

  public long objectKey;

  public long dataId;

  public Date createdDate;

  public Date lastModified;

  /**
   * Hides the inherited field of the same name; getAllowsChildren and isExpandable read this copy,
   * which stays false until setChildrenAllowed(true).
   */
  public boolean allowsChildren = false;

  public boolean isProject = false;

  public boolean isWorkPackage = false;

  public boolean isOrganization = false;

  public boolean isFilterFolder = false;

  public boolean isTask = false;

  /** True for a node standing for a link to a task (see taskLink). */
  public boolean isTaskLinkNode = false;

  /** The task a task-link node stands for: its task and project ids. */
  public TaskLink taskLink = null;

  /** The ids a task-link node points to. */
  public static class TaskLink
  {
    public long taskId;
    public long projectId;

    public TaskLink(long taskId, long projectId)
    {
      this.taskId = taskId;
      this.projectId = projectId;
    }
  }

  public boolean isPost = false;

  public boolean isPortfolioFilter = false;

  public boolean isProjectsFilter = false;

  public boolean isProjectsRoot = false;

  public boolean isDocumentsRoot = false;

  public boolean isIssuesRoot = false;

  public boolean isIssuesFolder = false;

  public boolean isDocumentsFolder = false;

  /**
   * Set on the group rows that addSortGroups creates; getDisplayName shows their name.
   */
  public boolean isPlaceholder = false;

  private boolean docsHidden = false;

  private boolean issuesHidden = false;

  private boolean flagged = false;

  public boolean noOrgsAvailable = false;

  public boolean expanded = false;

  /**
   * Set from outside this class; getFieldDataProviderId reads it, while the hasOrgChild() method
   * inspects the first child instead.
   */
  public boolean hasOrgChild = false;

  private boolean isDummy = false;

  /**
   * The node's own flag; hasDocumentsCollaboration also checks the held project, work package and
   * organization.
   */
  public boolean hasCollaborationDocs = false;

  public boolean collaborationFlag = false;

  public boolean hasCollaborationIssues = false;

  public boolean inheritedFlag = false;

  /**
   * On issues folders, populateIssues leaves 2 when a status-0 issue is past its due date, 0 when
   * a status-0 issue exists, and 1 otherwise.
   */
  public int sortOrder;

  /**
   * Section and folder nodes
   */
  public ForumTreeNode issuesNode = null;

  /**
   * issuesNode and documentsNode are the owner's folder children, made on demand by
   * addIssuesFolder/addDocumentsFolder; copyFrom resets both to null, so copies start without
   * them.
   */
  public ForumTreeNode documentsNode = null;

  /**
   * Issue nodes queued by addIssue or flushIssues; populateIssues sorts, inserts and then clears
   * them. Only folder nodes get a list.
   */
  public List pendingIssues = null;

  /**
   * Same role for document nodes; flushDocuments creates the list when it is missing.
   */
  public List pendingDocuments = null;

  /**
   * PSNext objects
   */
  public BasicProject project = null;

  public BasicWorkPackage workPackage = null;

  public Organization organization = null;

  public ForumFile file;

  public ForumAttachment attachment;

  public ForumMessage message = null;

  public BasicTask task = null;

  public int rank;

  public Date sentinelDate;

  /**
   * Read through isEnabled; isExpanded reports its inverse.
   */
  private boolean enabled = true;

  /**
   * -1 means not computed yet; getAccessLevel fills it lazily from readAcl and then returns the
   * cached value whatever forFiles later calls pass.
   */
  public int accessLevel = -1; // Max level of two (read/write)

  /**
   * True only when the last computed or stored level is 4.
   */
  public boolean accessLevelMax = false;

  private boolean editing = false;

  /**
   * Forum objects
   */
  public static final int NT_DUMMY = -1;

  public static final int NT_ISSUE = 0;

  public static final int NT_FILE_VERSION = 1;

  /**
   * Owner, folder, root and post rows are labelled in the NT_DUMMY branch of getDisplayName;
   * addDummyNode uses 99, which falls into the default branches of getDisplayName and getSortId.
   */
  public int nodeKind = NT_DUMMY;

  public IssueObject issue;

  /**
   * Posts of an issue or file node; countUnreadPosts needs it non-null, and cleanUp queues each
   * post for deletion.
   */
  public LinkedNodeList messages_list;

  /**
   * Custom Object Instance ACLs
   */
  private ACL readAcl = null;

  /**
   * Set together with readAcl by updateAccessLevels; setAccessLevel and updateAccessLevel clear
   * it. syncIssueAccess and syncDocumentAccess pass it on only from work-package owners.
   */
  private ACL writeAcl = null;

  /**
   * Built by updateLabel for issue nodes; toString does not read it and uses getDisplayName
   * instead.
   */
  public String displayLabel;

  public transient ForumTopicTree topicTree = null;

  /**
   * Takes a fresh uniqueId and the source's fields through copyFrom, but starts with no parent or
   * children, no folder links, no pending lists and no posts list, because this path does not run
   * the no-argument constructor.
   */
  public ForumTreeNode(ForumTreeNode cacheCopy)
  {
    this.uniqueId = ForumTreeNode.nextId();
    copyFrom(cacheCopy);
  }

  /**
   * Queries the issues/documents tree node variables
   * 
   * @param docs true to return documents-hidden status. 
   * 
   * @return state of the tree node's hidden flags.
   */
  public boolean isHidden(boolean docs)
  {
    if (docs)
      return docsHidden;
    return issuesHidden;
  }

  public boolean isDisplayed()
  {
    // A node counts as displayed only while neither hidden flag is set.
    return !docsHidden && !issuesHidden;
  }

  public boolean isEditing()
  {
    return editing;
  }

  public void setEditing(boolean e)
  {
    editing = e;
  }

  public void setLabel(String label)
  {
  }

  public boolean isDummy()
  {
    return isDummy;
  }

  /**
   * Adds at most one dummy child: it returns early when a dummy is already present, and otherwise
   * appends a new one at the end through tree.insertNodeInto. isLoaded and selectDummy later look
   * for that child.
   */
  public void addDummyNode(ForumTopicTree tree)
  {
    if (hasChildren())
    {
      Enumeration en = children();
      while (en.hasMoreElements())
      {
        ForumTreeNode kid = (ForumTreeNode) en.nextElement();
        if (kid.isDummy())
        {
          return;
        }
      }
    }
    ForumTreeNode dummy = new ForumTreeNode();
    dummy.isDummy = true;
    // A kind outside the named ones, so the dummy shows an empty label
    dummy.nodeKind = 99;
    tree.insertNodeInto(dummy, this, getChildCount());
  }

  /**
   * Writes the flag onto this node and onto each domain object it holds; on an organization the
   * pair profileLoaded/checked carries it, and hasDocumentsCollaboration reads checked back.
   * Passing false also clears the project's and work package's shared
   * mHasCollaboration/hasCollaboration flag, even if the issues side still has items.
   */
  public void setCollaborationDocs(boolean newState)
  {
    hasCollaborationDocs = newState;
    if (project != null)
    {
      project.mHasCollaboration = newState;
      project.mHasCollaborationDocs = newState;
    }
    if (workPackage != null)
    {
      workPackage.hasCollaboration = newState;
      workPackage.hasCollaborationDocs = newState;
    }
    if (organization != null)
    {
      organization.profileLoaded = newState;
      organization.checked = newState;
    }
  }

  /**
   * Issues counterpart of setCollaborationDocs; on an organization the flag goes into
   * profileLoaded and changed, and hasIssuesCollaboration reads changed.
   */
  public void setCollaborationIssues(boolean newState)
  {
    hasCollaborationIssues = newState;
    if (project != null)
    {
      project.mHasCollaboration = newState;
      project.mHasCollaborationIssues = newState;
    }
    if (workPackage != null)
    {
      workPackage.hasCollaboration = newState;
      workPackage.hasCollaborationIssues = newState;
    }
    if (organization != null)
    {
      organization.profileLoaded = newState;
      organization.changed = newState;
    }
  }

  public boolean isDocsHidden()
  {
    return docsHidden;
  }

  public boolean isIssuesHidden()
  {
    return issuesHidden;
  }

  public boolean isFlagged()
  {
    return flagged;
  }

  public void setDocsHidden(boolean newState)
  {
    docsHidden = newState;
  }

  public void setIssuesHidden(boolean newState)
  {
    issuesHidden = newState;
  }

  public void setFlagged(boolean newState)
  {
    flagged = newState;
  }

  /**
   * Sets the documents or issues collaboration flags, as a unit.
   */
  public void setCollaboration(boolean docs, boolean newState)
  {
    if (docs)
      setCollaborationDocs(newState);
    else setCollaborationIssues(newState);
  }

  /**
   * True if node contains collaboration items for  documents or issues.
   */
  public boolean hasCollaboration(boolean docs)
  {
    if (docs)
      return hasDocumentsCollaboration();
    return hasIssuesCollaboration();
  }

  /**
   * A section is visible only on an owner row (task, project, work package or organization) whose
   * section is not hidden and which has items on that side, as hasDocumentsCollaboration or
   * hasIssuesCollaboration report.
   */
  public boolean isCollaborationVisible(boolean docsq)
  {
    if (docsq)
    {
      if (!docsHidden && isContainerNode() && hasDocumentsCollaboration())
        return true;
      return false;
    }

    if (!issuesHidden && isContainerNode() && hasIssuesCollaboration())
      return true;
    return false;
  }

  /**
   * Sets show/hide status of the docs tree if showDocs is true, or
   * the issues tree if showDocs is false.
   */
  public void setHidden(boolean showDocs, boolean newState)
  {
    if (showDocs)
      docsHidden = newState;
    else issuesHidden = newState;
  }

  public long getUniqueId()
  {
    return uniqueId;
  }

  public ACL getReadAcl(boolean isIssues)
  {
    return readAcl;
  }

  public ACL getWriteAcl(boolean isIssues)
  {
    return writeAcl;
  }

  /**
   * Created on first use and kept on the current StaticContainer, so every later call in that
   * container returns the same flavor, whose representation class is byte[].
   */
  public static DataFlavor getDataFlavor()
  {
    if (StaticContainer.getCurrentContainer().projectDataFlavor == null)
      StaticContainer.getCurrentContainer().projectDataFlavor = new NamedDataFlavor(
          ForumFile.class.getName(), byte[].class, "Collaboration Data");
    return StaticContainer.getCurrentContainer().projectDataFlavor;
  }

  /**
   * Casts the argument to byte[] and reads one ArrayList from it; a read failure propagates, while
   * a RuntimeException from close is ignored, so a list that was read is still returned.
   */
  public static ArrayList deserializeList(Object o)
      throws ClassNotFoundException, IOException
  {
    byte[] blob = (byte[]) o;
    ObjectInput input = new BlobInputStream(blob);
    ArrayList serializableList = (ArrayList) input.readObject();
    try
    {
      input.close();
    } catch (RuntimeException e)
    {
      // ignore
    }
    return serializableList;
  }

  /**
   * 
   * @return True if the node may have issues or documents as kids, 
   */
  public boolean isContainerNode()
  {
    // Folder, root, filter and item rows all return false.
    if (isTask)
      return true;
    if (isProject)
      return true;
    if (isWorkPackage)
      return true;
    if (isOrganization)
      return true;

    return false;
  }

  /**
   * Tests if two tree nodes are part of a common branch, which will be true
   * if they descend from the same filter.
   * 
   * @return If only one of the items is within a filter, returns false.
   */
  public boolean isSameBranch(ForumTreeNode choosey)
  {
    ForumTreeNode mine = null;
    ForumTreeNode him = null;
    ForumTreeNode item = this;
    while (item.getParent() != null)
    {
      item = (ForumTreeNode) item.getParent();
      if (item.isFilterFolder)
        mine = item;
    }
    item = choosey;
    while (item.getParent() != null)
    {
      item = (ForumTreeNode) item.getParent();
      if (item.isFilterFolder)
        him = item;
    }
    if (him == mine)
      return true;
    if ((him == null && mine != null) || (him != null && mine == null))
      return false;

    if (him.getSortId() == mine.getSortId())
      return true;
    return false;
  }

  /**
   * Tests for Tree node equality. We test because there are two representations
   * of the tree that will be hybridized:
   * the unfiltered version and the version already filtered by the DB.
   * 
   * @return True if the objects are the same item in the database
   * 
   */
  public boolean isSameItem(ForumTreeNode choosey)
  {
    if (choosey == this)
      return true;
    if (choosey == null)
    {
      int a = 357;
      a++;
      return false;
    }
    if (choosey.isDocumentsRoot && isDocumentsRoot)
      return true;
    if (choosey.isIssuesRoot && isIssuesRoot)
      return true;

    if (choosey.isProjectsRoot && isProjectsRoot)
      return true;
    if (choosey.isPortfolioFilter && isPortfolioFilter)
      return true;
    if (choosey.isProjectsFilter && isProjectsFilter)
      return true;

    if ((choosey.isFilterFolder && isFilterFolder)
        || (choosey.isWorkPackage && isWorkPackage)
        || (choosey.isOrganization && isOrganization)
        || (choosey.isProject && isProject))
    {
      if (choosey.dataId == dataId && isSameBranch(choosey))
        return true;
    }
    if (choosey.isTask && isTask)
    {
      if (choosey.task.internalId == task.internalId && isSameBranch(choosey))
        return true;
    }
    if (choosey.file != null && file != null)
      if (choosey.file.getInternalId() == file.getInternalId()
          && isSameBranch(choosey))
        return true;
    if (choosey.issue != null && issue != null)
      if (choosey.issue.getInternalId() == issue.getInternalId()
          && isSameBranch(choosey))
        return true;
    if (choosey.isPost && isPost)
    {
      if (choosey.message != null && message != null)
        if (choosey.message.getId() == message.getId() && isSameBranch(choosey))
          return true;
    }
    return false;
  }

  /**
   * Tests if any ancestor node of the given tree node matches `this'.
   * Only checked when `this' has no children.
   * 
   * @param choosey The item whose ancestors will be tested against
   * `this'.
   * 
   * @return true if any ancestor of the given item matches `this'.
   */
  public boolean hasMatchingAncestor(ForumTreeNode choosey)
  {

    if (!hasChildren())
    {

      ForumTreeNode parent = (ForumTreeNode) choosey.getParent();

      while (parent != null)
      {

        if (matchesItem(parent))
          return true;
        parent = (ForumTreeNode) parent.getParent();
      }
    }

    return false;
  }

  /**
   * 
   * @param choosey
   * @return True if the items represent the same filter, section, or DB object.
   */
  public boolean matchesItem(ForumTreeNode choosey)
  {

    if ((choosey.isFilterFolder && isFilterFolder)
        || (choosey.isWorkPackage && isWorkPackage)
        || (choosey.isOrganization && isOrganization)
        || (choosey.isProject && isProject))
    {
      if (choosey.dataId == dataId)
        return true;
    }
    if (choosey.isTask && isTask)
    {
      if (choosey.task.internalId == task.internalId)
        return true;
    }
    if (choosey.file != null && file != null)
      if (choosey.file.getInternalId() == file.getInternalId())
        return true;
    if (choosey.issue != null && issue != null)
      if (choosey.issue.getInternalId() == issue.getInternalId())
        return true;
    if (choosey.isPost && isPost)
    {
      if (choosey.message != null && message != null)
        if (choosey.message.getId() == message.getId())
          return true;
    }
    return false;
  }

  /**
   * Copies by reference, so the copy shares the project, work package, organization, task, file,
   * issue, message and ACL objects with the source, and a change through one node shows through
   * the other. The posts list, pending lists, folder links, tree links and uniqueId are not taken.
   */
  public void copyFrom(ForumTreeNode cacheCopy)
  {

    this.name = cacheCopy.name;
    this.objectKey = cacheCopy.objectKey;
    this.dataId = cacheCopy.dataId;
    createdDate = cacheCopy.createdDate; // Can use references
    lastModified = cacheCopy.lastModified;

    this.allowsChildren = cacheCopy.allowsChildren;
    this.isProject = cacheCopy.isProject;
    this.isWorkPackage = cacheCopy.isWorkPackage;
    this.isOrganization = cacheCopy.isOrganization;

    this.isFilterFolder = cacheCopy.isFilterFolder;
    this.isTask = cacheCopy.isTask;
    this.isTaskLinkNode = cacheCopy.isTaskLinkNode;
    this.taskLink = cacheCopy.taskLink;
    this.isPost = cacheCopy.isPost;
    this.isPortfolioFilter = cacheCopy.isPortfolioFilter;
    this.isProjectsFilter = cacheCopy.isProjectsFilter;
    this.isProjectsRoot = cacheCopy.isProjectsRoot;
    this.isDocumentsRoot = cacheCopy.isDocumentsRoot;
    this.isIssuesRoot = cacheCopy.isIssuesRoot;
    this.isIssuesFolder = cacheCopy.isIssuesFolder;
    this.isDocumentsFolder = cacheCopy.isDocumentsFolder;

    this.expanded = cacheCopy.expanded;

    this.docsHidden = cacheCopy.docsHidden;
    this.issuesHidden = cacheCopy.issuesHidden;
    this.flagged = cacheCopy.flagged;

    this.noOrgsAvailable = cacheCopy.noOrgsAvailable;
    this.hasOrgChild = cacheCopy.hasOrgChild;
    this.isDummy = cacheCopy.isDummy;
    this.isPlaceholder = cacheCopy.isPlaceholder;
    this.inheritedFlag = cacheCopy.inheritedFlag;
    this.sortOrder = cacheCopy.sortOrder;

    // Folder links point at the source's own children, so the copy must start without them;
    // addIssue and addDocument recreate them on demand.
    issuesNode = null;
    documentsNode = null;

    project = cacheCopy.project;
    workPackage = cacheCopy.workPackage;
    file = cacheCopy.file;
    attachment = cacheCopy.attachment;
    message = cacheCopy.message;
    task = cacheCopy.task;
    rank = cacheCopy.rank;
    sentinelDate = cacheCopy.sentinelDate;
    enabled = cacheCopy.enabled;

    accessLevel = cacheCopy.accessLevel;
    accessLevelMax = cacheCopy.accessLevelMax;

    nodeKind = cacheCopy.nodeKind;
    issue = cacheCopy.issue;
    readAcl = cacheCopy.readAcl;
    writeAcl = cacheCopy.writeAcl;

    displayLabel = cacheCopy.displayLabel;

    hasCollaborationDocs = cacheCopy.hasCollaborationDocs;
    hasCollaborationIssues = cacheCopy.hasCollaborationIssues;
    collaborationFlag = cacheCopy.collaborationFlag;
    organization = cacheCopy.organization;
  }

  /**
   * Writes a trace line to standard output; a null date prints as NULL.
   */
  private void printDate(String tag, Date date)
  {
    if (date == null)
    {
      System.out.println(tag + " : NULL");
      return;
    }
    PlainDate pd = new PlainDate();
    pd.setMillis(date.getTime());
    System.out.println(tag + " : " + pd.formatTimestampNoMillis() + " : "
        + date.getTime());
  }

  /**
   * File nodes answer with the file id, issue nodes with the issue's internal id, and all other
   * nodes with -1.
   */
  public long getItemId()
  {
    if (this.file != null)
      return this.file.getFileId();
    if (issue != null)
      return issue.getInternalId();
    return -1;
  }

  /**
   * The id for the last-read lookup is the file id when a file is present, else the issue's
   * internal id, else -1. Every post later than the stored last-read time counts as unread, and
   * with no stored time every post counts. Posts judged read are also marked invisible, so
   * counting changes the posts list. messages_list must not be null.
   */
  public int countUnreadPosts()
  {
    int unread = 0;
    long objId = -1;
    if (issue != null)
      objId = issue.getInternalId();

    if (file != null)
      objId = file.getFileId();

    Date lastRead = Client.getUserOptions().getCollaborationOptions().getLastRead(objId);
    printDate("LastRead", lastRead);

    Iterator cursor = this.messages_list.iterator();

    long lr = -1; // Means read nothing

    if (lastRead != null)
    {
      lr = lastRead.getTime();
    }

    while (cursor.hasNext())
    {
      ForumMessage node = (ForumMessage) cursor.next();

      if (lastRead != null)
      {
        printDate("cursor.getPostDate()", node.getDate());
        // Example: with last read at 5000 ms, a post at 5015 ms is treated as read and hidden,
        // while one at 5021 ms counts as unread.
        long postDate = node.getDate().getTime();

        // Posts within 20 ms of the last read time count as read
        if (postDate > (lr + 20))
          unread++;
        else
          node.visible = false;
      } else unread++;
    }
    return unread;
  }

  /**
   * Applies only to issue nodes. With unread posts, the label joins the bundle pieces _HTML_,
   * _STRONG_ and unread_posts_STRONG around the title and the count; otherwise it is the plain
   * title. It calls countUnreadPosts, so it also hides read posts.
   */
  public void updateLabel()
  {
    if (issue == null)
      return;

    int unread = countUnreadPosts();

    if (unread > 0)
      displayLabel = messages.getString("_HTML_") + issue.getTitle()
          + messages.getString("_STRONG_") + Integer.toString(unread)
          + messages.getString("unread_posts_STRONG");
    else
    {
      displayLabel = issue.getTitle();

    }

  }

  /**
   * Runs the no-argument constructor first, so the node gets a fresh id; setDataId takes effect
   * because nodeKind is still NT_DUMMY. The node starts disabled, which isExpanded reports as
   * expanded.
   */
  public ForumTreeNode(Organization myOrgInstance)
  {
    this();
    setName(SampleOrganization.getDisplayName(myOrgInstance));
    setDataId(myOrgInstance.getInternalId());
    setChildrenAllowed(true);
    isOrganization = true;
    setChildrenAllowed(true);
    setEnabled(false);
  }

  /**
   * Defaults for a new node; sentinelDate starts one millisecond after the epoch, and lastModified
   * is a separate Date object equal to createdDate.
   */
  public ForumTreeNode()
  {
    allowsChildren = false;
    isProject = false;
    isPost = false;
    isWorkPackage = false;

    messages_list = null;
    name = "Unnamed Forum Object";
    objectKey = 51;
    createdDate = new Date();
    lastModified = (Date) createdDate.clone();
    issue = null;
    sentinelDate = new Date(1);
    uniqueId = ForumTreeNode.nextId();
  }

  /**
   * Returns the counter and then increments it, so the first id handed out is 10000; the counter
   * is static and shared by all nodes.
   */
  public static long nextId()
  {
    return ForumTreeNode.idCounter++;
  }

  private static long idCounter = 10000;

  @Override
  public boolean getAllowsChildren()
  {
    return allowsChildren;
  }

  /**
   * Returns the display label instead of a stored user object, so a value given to setUserObject
   * is not reported here.
   */
  @Override
  public Object getUserObject()
  {
    return this.toString();
  }

  @Override
  public String toString()
  {
    return getDisplayName(false);
  }

  public boolean isAllowsChildren()
  {
    return allowsChildren;
  }

  public void setChildrenAllowed(boolean allowChildren)
  {
    allowsChildren = allowChildren;
  }

  public IssueObject getIssue()
  {
    return issue;
  }

  public ForumFile getFile()
  {
    return file;
  }

  /**
   * Splits task.ownerPath on dots and returns the number before the last dot; the part after the
   * last dot is never parsed. Example: "2.4.7" gives 4 with or without a parent, while "2.4" gives
   * 2 without a parent and -1 with one; a path with no dot gives -1. A segment that is not a
   * number goes to ErrorProcessing and leaves the previous number. Non-task nodes return -1.
   */
  public int getWbsIndex()
  {
    if (task != null)
    {
      String ownerPath = task.ownerPath;

      int i = ownerPath.indexOf('.');
      String preDot;
      int number = -1;

      // Tasks with a parent skip the first segment of the path
      boolean capture = false;
      if (task.parentId > 0)
        capture = true;
      while (i != -1)
      {
        preDot = ownerPath.substring(0, i);
        if (i != -1)
        {
          ownerPath = ownerPath.substring((i + 1), ownerPath
              .length());
        }

        if (capture)
          capture = false;
        else
        {
          try
          {
            number = (new Integer(preDot)).intValue();
          } catch (Throwable thr)
          {
            ErrorProcessing.handle(thr);
          }
        }
        // Repeat
        i = ownerPath.indexOf('.');
      }
      return number;
    }
    return -1;
  }

  /**
   * Creates a fresh issues folder with an empty pending list and links it as issuesNode. It is
   * placed second when the first child is a documents folder and first otherwise, so documents
   * stay above issues; placement goes through tree.insertIfVisible.
   */
  public void addIssuesFolder(ForumTopicTree tree)
  {
    this.issuesNode = new ForumTreeNode();
    issuesNode.setChildrenAllowed(true);
    issuesNode.isIssuesFolder = true;
    this.issuesNode.setEnabled(false);
    issuesNode.setName(messages.getString("Issues"));
    this.issuesNode.pendingIssues = new LinkedNodeList();
    issuesNode.sortOrder = 1;

    if (hasChildren())
    {
      int pos = 0;
      ForumTreeNode child = (ForumTreeNode) getChildAt(pos);

      if (child.isDocumentsFolder)
        pos++;

      tree.insertIfVisible(issuesNode, this, pos);
    }
    else
    {
      tree.insertIfVisible(issuesNode, this, getChildCount());
    }

  }

  /**
   * Always asks for position 0, so a documents folder ends up above an issues folder.
   */
  public void addDocumentsFolder(ForumTopicTree tree)
  {
    this.documentsNode = new ForumTreeNode();
    documentsNode.setChildrenAllowed(true);
    documentsNode.isDocumentsFolder = true;
    this.documentsNode.setEnabled(false);
    documentsNode.setName(messages.getString("Documents"));
    this.documentsNode.pendingDocuments = new ArrayList();

    tree.insertIfVisible(documentsNode, this, 0);
  }

  /**
   * Rebuilds an issues folder, this one or the owner's issuesNode, in sorted order: current
   * children are queued on pendingIssues, a blank node goes in at position 0,
   * tree.clearChildrenExcept removes everything else, populateIssues re-inserts the queue, and the
   * blank node is removed last. pendingIssues must already exist, as addIssuesFolder creates it.
   */
  public void flushIssues(ForumTopicTree tree, boolean onePass)
  {
    ForumTreeNode pane = issuesNode;
    // At top
    if (isIssuesFolder)
      pane = this;

    if (pane != null)
    {
      Enumeration en = pane.children();
      while (en.hasMoreElements())
      {
        ForumTreeNode node = (ForumTreeNode) en.nextElement();
        pane.pendingIssues.add(node);
      }

      ForumTreeNode dummy = new ForumTreeNode();
      tree.insertIfVisible(dummy, pane, 0);
      tree.clearChildrenExcept(pane, dummy);

      pane.populateIssues(tree);
      tree.removeNode(dummy);
    }
  }

  /**
   * Same rebuild sequence as flushIssues for a documents folder, except that a missing pending
   * list is created first.
   */
  public void flushDocuments(ForumTopicTree tree, boolean onePass)
  {
    ForumTreeNode pane = documentsNode;
    // At top
    if (isDocumentsFolder)
      pane = this;

    if (pane != null)
    {

      if (pane.pendingDocuments == null)
        pane.pendingDocuments = new ArrayList();
      Enumeration en = pane.children();
      while (en.hasMoreElements())
      {
        ForumTreeNode node = (ForumTreeNode) en.nextElement();
        pane.pendingDocuments.add(node);
      }

      ForumTreeNode dummy = new ForumTreeNode();
      tree.insertIfVisible(dummy, pane, 0);
      tree.clearChildrenExcept(pane, dummy);

      pane.populateDocuments(tree);
      tree.removeNode(dummy);
    }
  }

  /**
   * Appends the sorted queue after any existing children and copies the owner's ACLs onto each
   * issue. Every queued node must hold an issue, because its status is read. Example: queued
   * statuses 1, 0 (due tomorrow) and 0 (due yesterday) leave sortOrder 2; without the overdue one
   * it is 0; with no status-0 issue it stays 1.
   */
  public void populateIssues(ForumTopicTree tree)
  {
    ForumTreeNode pane = this.issuesNode;
    // At top
    if (isIssuesFolder)
      pane = this;

    if (pane != null)
    {
      pane.sortIssues();
      Iterator i = pane.pendingIssues.iterator();
      boolean setFirst = false;
      pane.sortOrder = 1;

      while (i.hasNext())
      {
        ForumTreeNode node = (ForumTreeNode) i.next();
        tree.insertIfVisible(node, pane, pane.getChildCount());
        node.syncIssueAccess();

        if (!setFirst)
        {
          if (node.issue.getStatus() == (long) 0)
          {
            Date today = new Date();
            if (node.issue.getDueDate() != null && today.getTime() > node.issue.getDueDate().getTime())
            {
              pane.sortOrder = 2; // overdue
              setFirst = true;
            } else
            {
              pane.sortOrder = 0;
            }
          }
        }
      }

      // Cleared so that the next flush or populate does not insert the same nodes twice.
      pane.pendingIssues.clear();
    }
  }

  /**
   * The order comes from preference 16 of the active dockable component when there is one, and
   * otherwise from the user's issue preference. The pending list is sorted in place, and
   * Collections.sort is stable, so issues the comparator ties keep their queue order.
   */
  public void sortIssues()
  {
    DockableComponent comp = Util.getSandbox().getActiveComponent();
    ForumIssuePreference pref = null;
    if (comp != null)
      pref = (ForumIssuePreference) comp.getInstanceState()
          .getPreference(16);
    if (pref == null)
      pref = (ForumIssuePreference) Client.getInstance().getUserOptions().issuePreference
          .getValue();
    Collections.sort(this.pendingIssues, new ForumIssueComparator(pref));
  }

  /**
   * Only queues the node: it reaches the tree on the next populateIssues or flushIssues. The
   * issues folder is created first if this owner has none. Only this node's hasCollaborationIssues
   * is set, not the domain-object flags that setCollaborationIssues updates.
   */
  public void addIssue(ForumTreeNode topicNode, ForumTopicTree tree)
  {
    ForumTreeNode pane = null;

    if (isIssuesFolder)
      pane = this;
    else pane = issuesNode;

    if (pane == null)
    {
      addIssuesFolder(tree);
      pane = issuesNode;
    }
    pane.pendingIssues.add(topicNode);

    hasCollaborationIssues = true;
  }

  /**
   * Sorts the queue, appends each node after any existing children, copies the owner's ACLs onto
   * its file, and then clears the queue.
   */
  public void populateDocuments(ForumTopicTree tree)
  {
    ForumTreeNode pane = this.documentsNode;
    // At top
    if (isDocumentsFolder)
      pane = this;

    if (pane != null)
    {
      pane.sortDocuments();
      Iterator i = pane.pendingDocuments.iterator();
      while (i.hasNext())
      {
        ForumTreeNode node = (ForumTreeNode) i.next();
        tree.insertIfVisible(node, pane, pane.getChildCount());
        node.syncDocumentAccess();
      }

      pane.pendingDocuments.clear();
    }
  }

  /**
   * Same lookup as sortIssues, but with preference 15 and the user's document preference.
   */
  public void sortDocuments()
  {
    DockableComponent comp = Util.getSandbox().getActiveComponent();
    ForumDocumentPreference pref = null;
    if (comp != null)
      pref = (ForumDocumentPreference) comp.getInstanceState()
          .getPreference(15);
    if (pref == null)
      pref = (ForumDocumentPreference) Client.getInstance().getUserOptions().documentPreference
          .getValue();
    Collections.sort(this.pendingDocuments, new ForumDocumentComparator(pref));
  }

  /**
   * Documents counterpart of addIssue: it queues only, creates the documents folder if needed, and
   * sets only this node's flag.
   */
  public void addDocument(ForumTreeNode fileNode, ForumTopicTree tree)
  {
    ForumTreeNode pane = null;

    if (isDocumentsFolder)
      pane = this;
    else pane = documentsNode;

    if (pane == null)
    {
      addDocumentsFolder(tree);
      pane = documentsNode;
    }

    pane.pendingDocuments.add(fileNode);

    hasCollaborationDocs = true;
  }

  /**
   * Climbs recursively to the nearest organization, project, work package or task, this node
   * included; unlike findOwner, tasks count. Reaching the root without an owner fails Verify.check
   * and returns null.
   */
  public ForumTreeNode getOwnerNode()
  {
    if (isOrganization || isProject || isWorkPackage || isTask)
    {
      return this;
    } else
    {
      if (this.getParent() == null)
      {
        Verify.check(false,
            "ForumTreeNode:getOwnerParent -- reached root without finding owner");
        return null;
      }
      return ((ForumTreeNode) getParent()).getOwnerNode();
    }

  }

  /**
   * Task nodes defer to the nearest project, work package or organization above them, because
   * findOwner skips tasks. Other nodes compute once from readAcl with access control on and cache
   * the result, so a later call with the other forFiles value returns the same level until
   * updateAccessLevel, updateAccessLevels or setAccessLevel replaces it.
   */
  public int getAccessLevel(boolean forFiles)
  {

    if (this.isTask)
    {

      ForumTreeNode owner = findOwner();
      if (owner == null)
      {
        int a = 5893;
        a++;
      }
      return owner.getAccessLevel(forFiles);
    }
    if (accessLevel < 0)
    {
      accessLevel = computeAccessLevel(readAcl, forFiles, true);
      return accessLevel;
    } else return accessLevel;
  }

  public void setAccessLevel(int level, ACL readAcl2, boolean forFiles)
  {

    this.readAcl = readAcl2;
    this.writeAcl = null;
    // Level 4 is the top level computeAccessLevel can reach.
    this.accessLevelMax = (level == 4);
    accessLevel = level;
  }

  public void updateAccessLevel(ACL acl, boolean forFiles)
  {
    this.readAcl = acl;
    this.writeAcl = null;
    accessLevel = computeAccessLevel(acl, forFiles, true);
  }

  /**
   * Project-side keys depend on the level and on forFiles, organization keys only on the level;
   * any level other than 2, 3 or 4 maps to the level-1 key. Example: (3, true, true) gives "D3",
   * (3, false, true) gives "I3" and (0, true, false) gives "CL1".
   */
  public static String getAccessKey(int i, boolean forFiles, boolean proj)
  {
    if (proj)
    {
      if (i == 4)
        return forFiles ? "D4" : "I4";
      if (i == 3)
        return forFiles ? "D3" : "I3";
      if (i == 2)
        return forFiles ? "D2" : "I2";
      return forFiles ? "D1" : "I1";
    } else
    {
      if (i == 4)
        return "CL4";
      if (i == 3)
        return "CL3";
      if (i == 2)
        return "CL2";
      return "CL1";
    }
  }

  /**
   * Projects and work packages use the project manager with D/I keys; organizations use the
   * document or issue manager with CL keys; any other node returns 0 without touching
   * accessLevelMax. Levels are climbed in order, each needing its key; levels above 1 also need
   * the license right when accessControl is set. Example: an ACL granting keys 1 to 3 gives 3 with
   * the license and 1 without it. aclToCheck must be non-null for owner nodes.
   */
  public int computeAccessLevel(ACL aclToCheck, boolean forFiles,
      boolean accessControl)
  {

    AccessControlManager mgr = null;
    boolean project = isProject || isWorkPackage;

    if (project)
      mgr = AccessControlManager.getProjectManager();

    if (isOrganization)
    {
      if (forFiles)
        mgr = AccessControlManager.getOrganizationDocumentManager();
      else mgr = AccessControlManager.getOrganizationIssueManager();
    }

    if (mgr == null)
      return 0;

    this.accessLevelMax = false;
    boolean verified = true;

    if (accessControl)
    {
      // License right 0 is checked for documents and 1 for issues.
      int index = (forFiles ? 0 : 1);
      verified = Client.getRights().hasLicenseRight(index);
    }

    int currentLevel = 0;
    if (aclToCheck.hasAccess(mgr, getAccessKey(1, forFiles, project)))
    {
      currentLevel = 1;

      if (aclToCheck.hasAccess(mgr, getAccessKey(2, forFiles, project))
          && verified)
      {
        currentLevel = 2;

        if (aclToCheck.hasAccess(mgr, getAccessKey(3, forFiles, project))
            && verified)
        {
          currentLevel = 3;

          if (aclToCheck.hasAccess(mgr, getAccessKey(4, forFiles, project))
              && verified)
          {
            currentLevel = 4;
            this.accessLevelMax = true;
          }
        }
      }
    }
    return currentLevel;
  }

  /**
   * Sets both ACLs and keeps the higher of their two access levels.
   * @param readAcl First ACL.
   * @param writeAcl Second ACL.
   * @param forFiles True to check document access, false for issues.
   */
  public void updateAccessLevels(ACL readAcl, ACL writeAcl,
      boolean forFiles)
  {

    this.readAcl = readAcl;
    this.writeAcl = writeAcl;

    int readLevel = computeAccessLevel(readAcl, forFiles, true);
    int writeLevel = computeAccessLevel(writeAcl, forFiles, true);

    // Both calls above also set accessLevelMax, and this step replaces that with the result for
    // the higher level. Example: read 2 and write 3 give 3, with accessLevelMax false.
    accessLevel = readLevel > writeLevel ? readLevel : writeLevel;
    this.accessLevelMax = (accessLevel == 4);
  }

  /**
   * Returns the number of children at the front end of the
   * child list which are work packages.
   */

  public int countLeadingWorkPackages()
  {

    int result = 0;
    Enumeration kids = children();
    while (kids.hasMoreElements())
    {
      ForumTreeNode child = (ForumTreeNode) kids.nextElement();
      if (child.isWorkPackage)
        result++;
      else
        return result;
    }
    return result;
  }

  /**
   * Inserts the child before the first node whose outline level is
   * deeper than the child's.
   * 
   * @param tree
   * @param child
   */

  public void insertSorted(ForumTopicTree tree, ForumTreeNode child)
  {
    // Only task and work-package children are positioned; any other child is appended at the end,
    // as is a child when no deeper node exists. Children holding neither a task nor a work package
    // never stop the scan. Example: a level-2 work package among children at levels 1, 2, 3 and 2
    // goes to index 2, before the level-3 node.
    int pos = 0;

    Enumeration en = children();
    while (en.hasMoreElements())
    {
      ForumTreeNode node = (ForumTreeNode) en.nextElement();
      if ((child.isWorkPackage
          && ((node.task != null && node.task.outlineLevel > child.workPackage.getOutlineLevel())
              || (node.workPackage != null && node.workPackage
                  .getOutlineLevel() > child.workPackage.getOutlineLevel())))
          || (child.isTask
              && ((node.task != null && node.task.outlineLevel > child.task.outlineLevel)
                  || (node.workPackage != null && node.workPackage
                      .getOutlineLevel() > child.task.outlineLevel))))
      {
        break;
      }
      pos++;
    }
    tree.insertIfVisible(child, this, pos);
  }

  /**
   * Applies only to kind-2 issues. Under a work package, the issue takes the owner's readAcl and
   * writeAcl as primary and secondary; under a project or organization, the secondary is cleared.
   * The node needs an owner above it, since findOwner's result is used without a null check.
   */
  public void syncIssueAccess()
  {
    if (issue != null && issue.getKind() == 2)
    {
      ForumTreeNode owner = findOwner();
      if (owner.isWorkPackage)
      {
        issue.setAcl(owner.readAcl);
        issue.setSecondaryAcl(owner.writeAcl);
      } else if (owner.isProject || owner.isOrganization)
      {
        issue.setAcl(owner.readAcl);
        issue.setSecondaryAcl((ACL) null);
      }

    }
  }

  /**
   * Same rule as syncIssueAccess for files, using the type ACL for readAcl and the node ACL for
   * writeAcl.
   */
  public void syncDocumentAccess()
  {
    if (file != null)
    {
      ForumTreeNode owner = findOwner();
      if (owner.isWorkPackage)
      {
        file.setTypeAccessACL(owner.readAcl);
        file.setNodeAccessACL(owner.writeAcl);
      } else if (owner.isProject || owner.isOrganization)
      {
        file.setTypeAccessACL(owner.readAcl);
        file.setNodeAccessACL((ACL) null);
      }

    }
  }

  /** Effective level is the owner's level unless the file entry or
        issue object sets its own level  */

  public int getEffectiveLevel(boolean docs)
  {
    return computeEffectiveLevel(docs, false);
  }

  public int getEffectiveLevelStrict(boolean docs)
  {
    return computeEffectiveLevel(docs, true);
  }

  /**
   * 
   * @param docs True to use the documents access level of the owner.
   * 
   * @param strict Not used in the computation.
   *
   */
  public int computeEffectiveLevel(boolean docs, boolean strict)
  {
    // The bound comes from the nearest project, organization or work package, with tasks skipped,
    // and is 0 when there is none. Below 4, a file's own level or a kind-2 issue's own level
    // replaces it when not -1, whether higher or lower. Example: owner 2 with file 3 gives 3;
    // owner 4 with file 1 gives 4; owner 2 with file -1 gives 2.
    int bounding = 0;

    ForumTreeNode effectural = this;

    while (!effectural.isProject && !effectural.isOrganization
        && !effectural.isWorkPackage)
    {
      effectural = (ForumTreeNode) effectural.getParent();
      if (effectural == null)
        break;
    }
    if (effectural != null)
    {
      bounding = effectural.getAccessLevel(docs);
    }

    if (file != null && bounding < 4)
    {

      int fileLevel = file.getEffectivePermissionLevel();
      if (fileLevel != -1)
        return fileLevel;
    }
    if (issue != null && bounding < 4)
    {
      if (issue.getKind() == 2)
      {
        int issueLevel = issue.getAccessLevel();
        if (issueLevel != -1)
          return issueLevel;
      }
    }
    return bounding;
  }

  /**
   * Removes the first dummy child through the tree and stops; with no dummy child nothing happens.
   */
  public void selectDummy(ForumTopicTree tree)
  {
    Enumeration kids = this.children();
    while (kids.hasMoreElements())
    {
      ForumTreeNode child = (ForumTreeNode) kids.nextElement();
      if (child.isDummy)
      {
        tree.removeNode(child);
        return;
      }
    }
  }

  /**
   * File items are looked up among the documents folder's children and issue items among the
   * issues folder's; anything else, or a missing folder (reported through Verify.check), searches
   * this node's own children. matchesItem ignores branches. Returns null when no child matches.
   */
  public ForumTreeNode findMatchingChild(ForumTreeNode newItem)
  {
    ForumTreeNode checkChildrenNode = this;
    if (newItem.file != null)
    {
      checkChildrenNode = this.documentsNode;
    } else if (newItem.issue != null)
    {
      checkChildrenNode = this.issuesNode;
    }
    if (checkChildrenNode == null)
    {
      Verify
          .check(false,
              "Expected non-null checkChildrenNode in ForumTreeNode.getMatchingChild!");
      checkChildrenNode = this;
    }

    Enumeration childEn = checkChildrenNode.children();
    while (childEn.hasMoreElements())
    {
      ForumTreeNode child = (ForumTreeNode) childEn.nextElement();
      if (child.matchesItem(newItem))
      {
        return child;
      }
    }
    return null;
  }

  /**
   * Returns the nearest project at or above this node, or null; organizations and work packages
   * are passed over.
   */
  public ForumTreeNode getIssueAncestor()
  {
    ForumTreeNode ancestor = this;
    while (ancestor != null && ancestor.isProject == false)
      ancestor = (ForumTreeNode) ancestor.getParent();
    return ancestor;
  }

  /**
   * Returns the nearest project, organization or work package, this node included, with tasks
   * passed over; null when the root is passed.
   */
  public ForumTreeNode findOwner()
  {
    ForumTreeNode ancestor = this;
    while (ancestor != null && ancestor.isProject == false
        && ancestor.isOrganization == false && ancestor.isWorkPackage == false)
      ancestor = (ForumTreeNode) ancestor.getParent();
    return ancestor;
  }

  /**
   * Like findOwner, but a task also stops the climb.
   */
  public ForumTreeNode findOwnerOrTask()
  {
    ForumTreeNode ancestor = this;
    while (ancestor != null && ancestor.isProject == false
        && ancestor.isOrganization == false && ancestor.isWorkPackage == false
        && ancestor.isTask == false)
      ancestor = (ForumTreeNode) ancestor.getParent();
    return ancestor;
  }

  /**
   * NT_DUMMY rows sort by dataId, issues by sequence number and files by linked id; kind-99
   * dummies give 0. Filter code compares this value as a decimal string against the filters set.
   */
  public long getSortId()
  {
    long id = 0;
    switch (nodeKind)
    {
    case (NT_DUMMY):
      id = dataId;
      break;
    case (NT_ISSUE):
      id = (issue.getSequenceNumber());
      break;
    case (NT_FILE_VERSION):
      id = file.getLinkedId();
      break;

    default:
      id = 0;
    }
    return id;
  }

  /**
   * Ignored for issue and file nodes, whose ids live in their objects.
   */
  public void setDataId(long value)
  {
    if (this.nodeKind == NT_DUMMY)
      this.dataId = value;
  }

  /**
   * Looks only at the first child; it is separate from the hasOrgChild field that
   * getFieldDataProviderId reads.
   */
  public boolean hasOrgChild()
  {
    if (this.hasChildren())
    {
      ForumTreeNode child = (ForumTreeNode) this.getChildAt(0);
      if (child.isOrganization)
        return true;
    }
    return false;
  }

  /**
   * noFolders drops the type and workflow suffixes: files show the title or file name, and kind-2
   * issues the plain title. Example for a kind-2 issue with a workflow: "[42] Title (TypeName,
   * NodeName)"; without a workflow, the responsible name replaces NodeName; with no current node
   * or no issue type, only the title is shown. Kind-0 issues always show the title and post count.
   */
  public String getDisplayName(boolean noFolders)
  {
    switch (nodeKind)
    {

    case NT_FILE_VERSION:
      if (file == null)
      {
        return messages.getString("Unnamed");
      } else
      {
        if (noFolders)
          return file.getTitleOrFileName();
        DocumentType type = file.getDocumentType(Util.getSandbox());
        if (type != null)
        {
          WorkFlowNode node = file.getCurrentWorkflowNode(Util
              .getSandbox());
          if (node != null)
            return file.getTitleOrFileName() + " ("
                + type.getName() + ", "
                + node.getName() + ")";
          else
            return file.getTitleOrFileName() + " ("
                + type.getName() + ")";
        } else return file.getTitleOrFileName();
      }

    case NT_ISSUE:
      if (issue.getKind() == 0)
        return issue.getTitle() + " (" + Long.toString(issue.getPostCount())
            + ")";
      if (issue.getKind() == 2 && !noFolders)
      {
        IssueType type = issue.getIssueType(Util.getSandbox());
        if (type != null)
        {
          String classLabelPrefix = type.getName()
              + ", ";
          if (type.getWorkFlowItemId() <= 0)
          {
            return "[" + Long.toString(issue.getInternalId()) + "] "
                + issue.getTitle() + " (" + classLabelPrefix
                + issue.getResponsibleName() + ")";
          } else
          {
            WorkFlowNode node = issue
                .getCurrentNode(Util.getSandbox());
            if (node != null)
            {
              return "["
                  + Long.toString(issue.getInternalId())
                  + "] "
                  + issue.getTitle()
                  + " ("
                  + classLabelPrefix
                  + node.getName()
                  + ")";
            }
          }
        }
      }
      return issue.getTitle();

    // Flags are tested in order, so the root labels win over the later cases; tasks show
    // task.name, and posts show the post subject.
    case NT_DUMMY:
      if (isDocumentsRoot)
        return messages.getString("Documents1");
      if (isIssuesRoot)
        return messages.getString("Issues1");

      if (isProjectsRoot)
        return messages.getString("Projects");
      if (isPortfolioFilter)
        return messages.getString("Portfolio_Filters");
      if (isProjectsFilter || isPlaceholder)
        return name;
      if (noOrgsAvailable)
        return messages.getString("NoOrgsAvailable");
      if (isTask)
        return task.name;
      if (isPost)
      {
        if (message != null && message.post != null)
        {
          return message.post.getSubject();
        } else return "ERR: No Post (Dummy state: " + isDummy
            + ")";
      }
      return name;

    default:
      return "";
    }
  }

  /**
   * NT_DUMMY rows keep the label locally, while issues and files rename their object; kind 99
   * ignores it.
   */
  public void setName(String label)
  {
    switch (nodeKind)
    {
    case NT_DUMMY:
      name = label;
      break;
    case NT_ISSUE:
      issue.setTitle(label);
      break;
    case NT_FILE_VERSION:
      file.setTitle(label);
      break;
    }
  }

  public void setMessage(ForumMessage message)
  {
    this.message = message;
  }

  public ForumMessage getMessage()
  {
    return message;
  }

  /**
   * For NT_DUMMY rows objectKey becomes 0 whatever newId is; issues pass newId to setLastReplyId,
   * and files to setLastUserId.
   */
  public void setItemId(long newId)
  {
    switch (nodeKind)
    {
    case (NT_DUMMY):
      objectKey = 0;
      break;
    case (NT_ISSUE):
      issue.setLastReplyId(newId);
      break;
    case (NT_FILE_VERSION):
      file.setLastUserId(newId);
      break;

    }
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  /** Flags the migration tree keeps on its nodes (ForumMigrateHierarchyTree). */
  public boolean hasSecondaryIssues = false;

  public boolean dull = false;

  public boolean terminalNode = false;

  public boolean hasChildTasks = false;

  public boolean expandable = true;

  /** -1 marks a node that cannot be chosen, 1 a checked node. */
  public int selectionState = 0;

  /**
   * Unchecking gives 0, so it also clears a -1 mark.
   */
  public void setChecked(boolean checked)
  {
    selectionState = checked ? 1 : 0;
  }

  /**
   * Needs both the expandable flag and allowsChildren.
   */
  public boolean isExpandable()
  {
    return expandable && allowsChildren;
  }

  /** True once the node holds its real children rather than the single placeholder. */
  public boolean isLoaded()
  {
    return !(getChildCount() == 1 && ((ForumTreeNode) getChildAt(0)).isDummy());
  }

  public boolean hasAcl()
  {
    return readAcl != null || writeAcl != null;
  }

  public void setEnabled(boolean newBool)
  {

    enabled = newBool;
  }

  /**
   * Returns getSortId() as a string.
   */
  public String getSortIdString()
  {
    return Long.toString(getSortId());
  }

  /**
   * 
   * @return Date in the relevant object - can be null!
   */
  public Date getDate()
  {
    // The issue's date wins when a node holds both an issue and a file.
    if (issue != null)
    {
      return issue.getLastPostDate();
    }
    if (file != null)
      return file.getLastPostDate();
    return null;
  }

  /**
   * Sets the date on both objects when both are present.
   */
  public void setDate(Date d)
  {
    if (issue != null)
    {
      issue.setLastPostDate(d);
    }
    if (file != null)
      file.setLastPostDate(d);
  }

  /**
   * For issues, it only queues post deletes on the cache and leaves saving to the caller. For
   * files, it queues and saves the post deletes, then deletes the versions, per-segment attachment
   * records, search-data ids and finally the file record, and sets file to null. Any Throwable in
   * the file branch goes to ErrorProcessing. Other node kinds do nothing.
   */
  public void cleanUp(CollaborationDataCache cache)
  {

	if(nodeKind == NT_ISSUE) {
		if (messages_list != null)
		{
			int numMsgs = messages_list.size();
			for (int i = 0; i < numMsgs; i++)
			{
				ForumMessage message = (ForumMessage) messages_list.get(i);
				message.attachCache(cache);
				cache.addPendingPostDelete(message.getPost());
			}
		}
	} else if (nodeKind == NT_FILE_VERSION)
	{
		try
		{
			if (messages_list != null)
			{
				int numMsgs = messages_list.size();
				for (int i = 0; i < numMsgs; i++)
				{
					ForumMessage message = (ForumMessage) messages_list.get(i);
					message.attachCache(cache);
					cache.addPendingPostDelete(message.getPost());
				}
			}
			// Saved here, before any file records are removed.
			cache.savePendingChanges();

			ExtIterator versions = file.versions.getIterator();
			versions.reset();
			ArrayList attachments;

			ArrayList versionsVect;

			versionsVect = new ArrayList();
			attachments = new ArrayList();
			ArrayList docIds = new ArrayList();

			int i = 0;

			while (versions.hasNext())
			{

				ForumFileVersion version = (ForumFileVersion) versions
						.next();
				versionsVect.add(version);

				Date commitDate = new Date();

				// The version was already added to versionsVect, so it is still deleted, but it
				// gets no attachment entries.
				if (version.getDBstate() == 4)
					continue;

				if (version.getSegmentCount() >= 1)
				{
					// One attachment record per segment, numbered 0 to count minus 1, all sharing
					// the version's filename, binary file id and this pass's commit date.
					for (i = 0; i < version.getSegmentCount(); i++)
					{
						attachments.add(new ForumAttachment(version.getVersionFilename(),
								version.getBinaryFileId(), 0L, 0L, commitDate, i));
					}
				}

			}
			if (Util.getSandbox().getIssueTypeObject().getCustomIcons())
			{ // Start before the file is gone
				try
				{
					SolrRequestProcessor.clearDocumentsInSolr(Long.toString(file.getFileId()));
				} catch (Throwable t)
				{
					ErrorProcessing.handle(t);
				}
			}

			CollaborationDatabaseOperationResult responseList = CollaborationUtilities
					.loadFileFragments(file.getSequence());
			// When the fragment lookup returns no data, docIds stays an empty list.
			if (responseList.data != null)
			{
				docIds = (ArrayList) responseList.data;
			}
			CollaborationUtilities.deleteObjectList(versionsVect, messages
					.getString("Deleting_file_version_information"));
			CollaborationUtilities.deleteObjectList(attachments,
					messages.getString("Deleting_binary_file_images"));
			CollaborationUtilities.deleteObjectList(docIds,
					messages.getString("Deleting_file_search_data_"));

			PersistentObject[] folderList = new PersistentObject[1];
			folderList[0] = file;
			CollaborationDatabaseOperationResult result = CollaborationUtilities
					.deleteObjects(folderList, messages.getString("Deleting_file_from_server_"));
			if (result.success)
				MessageDialog.showError(messages,
						"PSNext_was_interrupted_during");
			else if (result.changed)
				MessageDialog.showError(messages, "One_or_more_errors_occurred");

			// Cleared only after the delete calls return; an exception earlier leaves it set.
			file = null;

		} catch (Throwable t)
		{
			ErrorProcessing.handle(t);
		}
	}
  }

  /**
   * Depth-0 nodes, the children of the tree's root, report no parent, so the root never appears as
   * an outline parent. Example: the root has getLevel 0 and depth -1, its children depth 0, and
   * its grandchildren depth 1.
   */
  @Override
  public OutlineNode getParent2()
  {
    if (getOutlineDepth() == 0)
      return null;
    return (OutlineNode) getParent();
  }

  public int getOutlineDepth()
  {
    return getLevel() - 1;
  }

  /** The outline's level is the depth below the tree's hidden root. */
  @Override
  public int getOutlineLevel()
  {
    return getOutlineDepth();
  }

  @Override
  public boolean isExpanded()
  {
    // A disabled node reports itself as expanded.
    return !isEnabled();
  }

  @Override
  public boolean hasChildren()
  {
    return getChildCount() > 0;
  }

  /**
   * An empty node, or one whose children are all dummies, gives false.
   */
  public boolean hasNonDummyChild()
  {
    if (getChildCount() == 0)
      return false;

    Enumeration nodes = children();
    while (nodes.hasMoreElements())
    {
      ForumTreeNode node = (ForumTreeNode) nodes.nextElement();

      if (!node.isDummy)
        return true;
    }
    return false;
  }

  @Override
  public ExtIterator getChildren()
  {
    MessageDialog.showMessage("getChildrenIterator() not implemented");
    return null;
  }

  /**
   * The first matching test wins: a project gives 1, a work package or any node with the
   * hasOrgChild field set gives 2, a file 22, a kind-2 issue 17, an organization 7, a filter
   * folder 19, and anything else -1. An organization with hasOrgChild set therefore reports 2.
   */
  @Override
  public int getFieldDataProviderId()
  {
    if (isProject)
    {
      return 1;
    }
    if (isWorkPackage)
    {
      return 2;
    }
    if (hasOrgChild)
    {
      return 2;
    }
    if (file != null)
    {
      return 22;
    }
    if (issue != null && issue.getKind() == 2)
    {
      return 17;
    }
    if (isOrganization)
    {
      return 7;
    }
    if (isFilterFolder)
    {
      return 19;
    }
    return -1;
  }

  /**
   * Casts the field sandbox to Sandbox; only file nodes and kind-2 issue nodes have a list
   * provider.
   */
  @Override
  public FieldListProvider getFieldListProvider(FieldSandbox sandbox)
  {
    if (file != null)
    {
      return ((Sandbox) sandbox).getDocumentFieldListProvider();
    }
    if (issue != null && issue.getKind() == 2)
    {
      return ((Sandbox) sandbox).getIssueFieldListProvider();
    }
    return null;
  }

  @Override
  public boolean isUndoable()
  {
    return false;
  }

  @Override
  public UserDataBlock getUserDataBlock()
  {

    // The file's block comes first, then a kind-2 issue's; all other nodes give null.
    if (file != null)
    {
      return file.getUserDataBlock();
    }
    if (issue != null && issue.getKind() == 2)
    {
      return issue.getUserDataBlock();
    }
    return null;
  }

  /**
   * Folds in the hash of every ancestor, through the inherited parent field, with this node's
   * noFolders display name, so equal names at equal paths give equal values, and the cost grows
   * with depth. Example: a root named n gives 31*(31+0)+n.hashCode(), which is 961+n.hashCode();
   * its child gives 31*(31+rootHash)+childName.hashCode().
   */
  public int computeHash()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((parent != null) ? ((ForumTreeNode) parent).computeHash() : 0);
    result = prime * result + getDisplayName(true).hashCode();
    return result;
  }

  @Override
  public ExtIterator getSummaryIterator()
  {
    return null;
  }

  @Override
  public long getInternalId()
  {
    return -1;
  }

  /**
   * Collects copies of all documents (mode 22) or issues (mode 23) found
   * under the two given roots that pass the filters, into a new root node.
   * 
   * @return New root node holding the copies, grouped if sort groups are set.
   */

  public static ForumTreeNode buildFilteredTree(
                                 ForumTreeNode issueRoot,
                                 ForumTreeNode docRoot,
                                 int mode,
                                 Set filters,
                                 Set classes,
                                 FilterList fl,
                                 ActiveFilterManager pFilter,
                                 Comparator objectComparator,
                                 CollaborationNodeExpansionState nodeState,
                                 CollaborationDataCache dataCache,
                                 FieldSortObjectList fSort) {

    // The result root is a fresh, enabled node flagged as the documents or issues root by mode;
    // the copies under it are flat, and no owner or folder rows are copied.
    ForumTreeNode resultNode = new ForumTreeNode();
    resultNode.setChildrenAllowed(true);
    if (mode == 22)
      resultNode.isDocumentsRoot = true;
    else
      resultNode.isIssuesRoot = true;
    resultNode.setEnabled(true);

    int phase;
    // TreeSet.add drops an element the comparator finds equal to one already present, so copies
    // the comparator ties, such as one item reached from both roots, end up only once.
    TreeSet sortedChildren = new TreeSet(objectComparator);
    Enumeration[] enums = new Enumeration[2];
    // depthFirstEnumeration gives children before their parents; the issues root is scanned first
    // and the documents root second, and each mode copies from both.
    enums[0] = issueRoot.depthFirstEnumeration();
    enums[1] = docRoot.depthFirstEnumeration();
    for (phase = 0; phase < 2; phase++) {
      Enumeration enumd = enums[phase];
      while (enumd.hasMoreElements()) {
        ForumTreeNode parentIssueNode = (ForumTreeNode) enumd.nextElement();

        boolean dontpass = false;

        // Only nodes holding a file (documents) or an issue (issues) are copied.
        if (dontpass == false) {
          switch (mode) {
          case 22:
            {
              if (parentIssueNode.file != null) {

                // The gates run in order: the sort-id sets through matchesFilter, then the filter
                // list, then the active filter with its flag value; a null list or null active
                // filter skips that gate.
                if (!matchesFilter(parentIssueNode, filters, classes))
                  dontpass = true;

                if (!dontpass) {
                  if (fl != null) {
                    if (!fl.evaluateAll(Util.getSandbox(), parentIssueNode.file)) {
                      dontpass = true;
                    }
                  }
                }

                if (!dontpass) {
                  if (pFilter != null)
                    if (!pFilter.accepts(131072L,
                                                          Util.getSandbox(), parentIssueNode.file,
                                                          null))
                      dontpass = true;
                }

                if (!dontpass) {
                  // A copy built by the copy constructor has no parent, so adding it under
                  // resultNode later needs no detaching.
                  ForumTreeNode newTreeNode = new ForumTreeNode(parentIssueNode);
                  sortedChildren.add(newTreeNode);

                  // When the cache's current document or issue node is the same item, the copy
                  // becomes nodeState's anchor or focus; dataCache and nodeState must not be null.
                  if (dataCache.getDocumentNode() != null)
                    if (parentIssueNode.isSameItem(dataCache.getDocumentNode())) {
                      nodeState.anchorNode = newTreeNode;
                    }

                  if (dataCache.getIssueNode() != null)
                    if (parentIssueNode.isSameItem(dataCache.getIssueNode())) {
                      nodeState.focusNode = newTreeNode;
                    }
                }
              }
            }
            break;
          case 23:
            {
              // Only kind-2 issues are candidates in mode 23.
              if (parentIssueNode.issue != null && (parentIssueNode.issue.getKind() == 2)) {

                if (!matchesFilter(parentIssueNode, filters, classes))
                  dontpass = true;

                if (!dontpass) {
                  if (fl != null) {
                    if (!fl.evaluateAll(Util.getSandbox(),
                                                          parentIssueNode.issue)) {
                      dontpass = true;
                    }
                  }
                }

                if (!dontpass) {
                  if (pFilter != null)
                    if (!pFilter.accepts(64L,
                                                          Util.getSandbox(), parentIssueNode.issue, null))
                      dontpass = true;
                }

                if (!dontpass) {
                  ForumTreeNode newTreeNode = new ForumTreeNode(parentIssueNode);
                  sortedChildren.add(newTreeNode);

                  if (dataCache.getDocumentNode() != null)
                    if (parentIssueNode.isSameItem(dataCache.getDocumentNode())) {
                      nodeState.anchorNode = newTreeNode;
                    }

                  if (dataCache.getIssueNode() != null)
                    if (parentIssueNode.isSameItem(dataCache.getIssueNode())) {
                      nodeState.focusNode = newTreeNode;
                    }
                }
              }
            }

            break;
          }
        }
      }
    }

    // With leading grouped sort fields, the copies are nested under group rows; otherwise they go
    // straight under resultNode in comparator order.
    if (fSort.countLeadingGrouped() > 0) {
      addSortGroups(sortedChildren, fSort, resultNode);
    } else {
      Iterator scan = sortedChildren.iterator();
      while (scan.hasNext()) {
        ForumTreeNode column = (ForumTreeNode) scan.next();
        resultNode.add(column);
      }
    }

    return resultNode;
  }

  /**
   * Walks the items in the given order with a stack holding the target folder at the bottom and
   * one group row per grouped field above it. For each item, every grouped field's value is
   * compared with the previous item's; at the first level that differs, the stack is cut back to
   * that level and a new "Field: value" row opens, and because the cut clears lastProvider, every
   * deeper level opens a new row too. Lookup failures count as null, and two nulls are equal.
   */
  private static void addSortGroups(Collection treeSet, FieldSortObjectList fSort,
                                    ForumTreeNode folder) {
    int relativeSize;
    Iterator observer = treeSet.iterator();
    ExtIterator currentSort = fSort.iterateGrouped();
    FieldData lastNodeData = null;
    FieldData futureNodeData;
    FieldDataProvider lastProvider = null;
    Sandbox usbox = Util.getSandbox();

    ExtIterator topkey;
    ForumTreeNode ancestor = folder;
    Stack ancestralStack = new Stack();
    ancestralStack.add(ancestor);

    FieldSortObject trunkItem;
    FieldDataProvider futureProvider;

    while (observer.hasNext()) {
      ForumTreeNode child = (ForumTreeNode) observer.next();

      futureNodeData = null;
      futureProvider = child;

      if (child.issue != null)
        futureProvider = child.issue;

      if (child.file != null)
        futureProvider = child.file;
      // The walk ends at the first node holding neither a file nor an issue; that node and every
      // node after it stay where they were.
      if (child.file == null && child.issue == null)
        break;

      // Open a new group node at each sort level whose value changed.
      topkey = currentSort;
      topkey.reset();
      relativeSize = -1;
      while (topkey.hasNext()) {
        relativeSize++;
        trunkItem = (FieldSortObject) topkey.next();
        if (lastProvider != null) {
          try {
            lastNodeData = trunkItem.field.getData(usbox, lastProvider, null);
          } catch (FieldGetDataException fgde) {
            lastNodeData = null;
          }
        }

        try {
          futureNodeData = trunkItem.field.getData(usbox, futureProvider, null);
        } catch (FieldGetDataException fgde) {
          futureNodeData = null;
        }

        // Example with fields A and B: items (a1,b1), (a1,b2) and (a2,b1) give A: a1 holding B: b1
        // and B: b2, then A: a2 holding B: b1; the third item differs at A, so the stack drops
        // back to the folder and B opens afresh.
        if (lastProvider == null || ((lastNodeData != null && !lastNodeData
                                                .equals(futureNodeData)) || (lastNodeData == null && futureNodeData != null))) {

          while ((ancestralStack.size() - 1) > relativeSize) {
            ancestor = (ForumTreeNode) ancestralStack.pop();
            lastProvider = null;
          }

          ForumTreeNode newSorter = new ForumTreeNode();
          newSorter.isPlaceholder = true;
          newSorter.setChildrenAllowed(true);

          newSorter.setName(trunkItem.field.getName() + ": "
                                  + ((futureNodeData == null) ? ("") : futureNodeData.toString()));
          ((ForumTreeNode) ancestralStack.peek()).add(newSorter);
          // Pushed so that deeper levels and the item itself go under this group row.
          ancestralStack.push(newSorter);
        }
      }

      ((ForumTreeNode) ancestralStack.peek()).add(child);

      // Kept so the next item compares its field values against this one's.
      lastProvider = futureProvider;
    }
  }

  /**
   * A null filters set passes every node; otherwise the node's sort id as a decimal string must be
   * in filters, or the node must be a work package whose project id is in classes. classes must be
   * non-null when filters is set and a work package is tested.
   */
  private static boolean matchesFilter(ForumTreeNode node, Set filters, Set classes) {
    if ((filters != null
                    && !filters.contains(Long.toString(node.getSortId())))) {
      if (node.isWorkPackage && classes.contains(Long.toString(node.workPackage.projectId)))
        return true;
      return false;
    }
    return true;
  }

  /**
   * Prints each filter string to standard output, then copies this subtree through
   * copyFilteredSubtree with this node as the source.
   */
  public ForumTreeNode buildTree(int mode,
                                 Set filters,
                                 Set classes,
                                 FilterList fl,
                                 ActiveFilterManager pFilter,
                                 CollaborationNodeExpansionState moodRing,
                                 CollaborationDataCache cache) {
    if (filters != null) {
      Iterator scan = filters.iterator();
      while (scan.hasNext()) {
        String ran = (String) scan.next();
        System.out.println(ran);
      }
    }
    return copyFilteredSubtree(this, mode,
        filters, classes, fl, pFilter, moodRing, cache);
  }

  /**
   * For each node that directly holds file or issue children, snapshots those children and
   * regroups them under group rows; the snapshot is needed because each add moves a child out of
   * the node being walked.
   */
  public void groupChildrenByField(FieldSortObjectList fSort) {
    HashSet<ForumTreeNode> set = new HashSet<ForumTreeNode>();
    collectParents(set, this);

    Iterator phant = set.iterator();
    while (phant.hasNext()) {

      ForumTreeNode benevolent = (ForumTreeNode) phant.next();

      ArrayList docsList = Collections.list(benevolent.children());

      addSortGroups(docsList, fSort, benevolent);
    }
  }

  /**
   * Rebuilds each documents or issues folder below this node that directly holds items.
   */
  public void refreshFolders(ForumTopicTree tree) {

    HashSet<ForumTreeNode> set = new HashSet<ForumTreeNode>();
    collectParents(set, this);

    Iterator phant = set.iterator();
    while (phant.hasNext()) {

      ForumTreeNode benevolent = (ForumTreeNode) phant.next();

      if (benevolent.isDocumentsFolder) {
        benevolent.flushDocuments(tree, false);
      }
      if (benevolent.isIssuesFolder) {
        benevolent.flushIssues(tree, false);
      }
    }
  }

  /**
   * Adds node when a direct child holds an issue or file, and descends only through children
   * holding neither, so the children of item nodes are never scanned. Example: owner P with folder
   * D holding file F adds D but not P.
   */
  public void collectParents(HashSet<ForumTreeNode> phant, ForumTreeNode node) {
    if (node.hasChildren()) {
      Enumeration looper = node.children();
      while (looper.hasMoreElements()) {
        ForumTreeNode child = (ForumTreeNode) looper.nextElement();
        if (child.issue == null && child.file == null) {
          if (child.hasChildren())
            collectParents(phant, child);
        } else {
          phant.add(node);
        }
      }
    }
  }

  /**
   * Copies sourceNode and, recursively, the children the mode allows: mode 22 keeps documents and
   * drops issues and issues folders, while mode 23 keeps kind-2 issues and drops files and
   * documents folders. Items must also pass the filter list and the active filter, which must be
   * non-null when such a child is met. Returns null only for a childless owner or filter folder
   * that filters leave out.
   */
  public ForumTreeNode copyFilteredSubtree(ForumTreeNode sourceNode,
                                           int mode,
                                           Set filters,
                                           Set classes,
                                           FilterList fl,
                                           ActiveFilterManager pFilter,
                                           CollaborationNodeExpansionState moodRing,
                                           CollaborationDataCache cache) {
    ForumTreeNode newNode = new ForumTreeNode(sourceNode);

    // With an expansion state, copies of the cache's current document and issue become its anchor
    // and focus, and copies of nodes with children take their enabled flag from isNodeInSet; cache
    // must be non-null here.
    if (moodRing != null) {
      if (cache.getDocumentNode() != null)
        if (sourceNode.isSameItem(cache.getDocumentNode())) {
          moodRing.anchorNode = newNode;
        }

      if (cache.getIssueNode() != null)
        if (sourceNode.isSameItem(cache.getIssueNode())) {
          moodRing.focusNode = newNode;
        }

      if (sourceNode.hasChildren())
        newNode.setEnabled(moodRing.isNodeInSet(sourceNode, cache));
    }

    if (sourceNode.hasChildren()) {
      Enumeration en = sourceNode.children();
      while (en.hasMoreElements()) {
        ForumTreeNode child = (ForumTreeNode) en.nextElement();
        boolean dontpass = false;

        switch (mode) {
        case 22:
          {

            if (child.issue != null)
              dontpass = true;
            if (child.isIssuesFolder)
              dontpass = true;
            if ((fl != null) && (child.file != null)) {
              if (!fl.evaluateAll(Util.getSandbox(), child.file)) {
                dontpass = true;
              }
            }
            if (!dontpass)
              if (child.file != null)
                if (!pFilter.accepts(131072L,
                                                      Util.getSandbox(), child.file, null))
                  dontpass = true;

          }
          break;
        case 23:
          {
            if (child.file != null)
              dontpass = true;
            if ((child.issue != null) && (child.issue.getKind() != 2))
              dontpass = true;

            if (child.isDocumentsFolder)
              dontpass = true;
            if ((fl != null) && (child.issue != null)) {
              if (!fl.evaluateAll(Util.getSandbox(), child.issue)) {
                dontpass = true;
              }
            }
            if (!dontpass)
              if (child.issue != null)
                if (!pFilter.accepts(64L,
                                                      Util.getSandbox(), child.issue, null))
                  dontpass = true;
          }
          break;
        }

        // Dummy children stay only where the matching collaboration section may show
        if (child.isDummy) {
          if (mode == 22) {
            dontpass = true;
            if (newNode.isCollaborationVisible(true))
              dontpass = false;
            else if (newNode.project != null
                                    && newNode.project.mHasWorkPackages && !newNode.docsHidden
                                    && !newNode.issuesHidden)
              dontpass = false;
          } else if (mode == 23) {
            dontpass = true;
            if (newNode.isCollaborationVisible(false))
              dontpass = false;
            else if (newNode.project != null
                                    && newNode.project.mHasWorkPackages && !newNode.issuesHidden
                                    && !newNode.docsHidden)
              dontpass = false;
          }
        }

        // nor where this side of the owner is read already: the dummy stands for the other side
        if (child.isDummy && cache != null && cache.isLoaded(sourceNode, mode == 22))
          dontpass = true;

        // A filter folder absent from filters is dropped with its whole subtree.
        if (!dontpass && child.isFilterFolder && filters != null
                && !filters.contains(Long.toString(child.getSortId()))) {
          dontpass = true;
        }

        if (!dontpass) {
          ForumTreeNode childCopy = copyFilteredSubtree(child, mode,
                                    filters, classes, fl, pFilter,
                                    moodRing, cache);

          if (childCopy != null) {
            // The copied folder itself is discarded and its children are moved straight onto
            // newNode, so items hang directly on their owner in the copy; taking getChildAt(0)
            // each time works because add detaches the grandchild from childCopy.
            if (childCopy.isDocumentsFolder
                            && mode == 22) {
              // migrate data, ignore new folder
              while (childCopy.getChildCount() > 0) {
                ForumTreeNode grandkid1 = (ForumTreeNode) childCopy.getChildAt(0);
                newNode.add(grandkid1);
              }
            } else if (childCopy.isIssuesFolder
                            && mode == 23) {
              // migrate data, ignore new folder
              while (childCopy.getChildCount() > 0) {
                ForumTreeNode grandkid = (ForumTreeNode) childCopy.getChildAt(0);
                newNode.add(grandkid);
              }
            } else if (childCopy.isTask && childCopy.getChildCount() == 0) {
              // Don't add empty tasks
            } else if (newNode.file != null || newNode.issue != null) {
            } else {
              // Other children of a file or issue node are not added. Owners and filter folders
              // missing from filters are left out, but their project, work-package and
              // organization children are moved up onto newNode, while items and tasks under them
              // are dropped. Example: filter folder 3, not in filters, holding project 7, which is
              // in filters: folder 3's copy is discarded, and project 7's copy moves up to the
              // folder's parent.
              boolean merge = true; // Grab grandkids that are projects, orgs, WPS

              if ((childCopy.isProject || childCopy.isFilterFolder
                              || childCopy.isOrganization || childCopy.isWorkPackage) && filters != null) {
                if (!filters.contains(Long.toString(childCopy.getSortId()))) {
                  merge = false;
                  if (childCopy.isWorkPackage
                                        && classes.contains(Long.toString(childCopy.workPackage.projectId)))
                    merge = true;
                }
                if (!merge) {
                  // Put grandkids on their grandparent; iterate over a snapshot
                  // since adding moves them out of childCopy
                  Enumeration grandkids = Collections.enumeration(Collections.list(childCopy.children()));
                  while (grandkids.hasMoreElements()) {
                    ForumTreeNode grandkid = (ForumTreeNode) grandkids.nextElement();

                    if (!grandkid.isProject && !grandkid.isWorkPackage
                                              && !grandkid.isOrganization)
                      continue;
                    newNode.add(grandkid);
                  }
                }
              }

              if (merge) {
                newNode.add(childCopy);
              }
            }
          }
        }
      }
    }

    else if ((sourceNode.isProject || sourceNode.isFilterFolder || sourceNode
                      .isOrganization || sourceNode.isWorkPackage)
                      && filters != null
                      && !filters.contains(Long.toString(sourceNode.getSortId()))) {
      // A childless work package outside filters is still kept when its project id is in classes.
      if (sourceNode.isWorkPackage && classes.contains(Long.toString(sourceNode.workPackage.projectId)))
        return newNode;
      return null;
    }

    return newNode;
  }

  /**
   * True when the held project, the held work package, this node's own flag or the organization's
   * checked field says so.
   */
  public boolean hasDocumentsCollaboration() {
    if (this.project != null) {
      if (project.mHasCollaborationDocs)
        return true;
    }

    if (this.workPackage != null) {
      if (workPackage.hasCollaborationDocs)
        return true;
    }
    if (hasCollaborationDocs)
      return true;
    if (organization != null) {
      if (organization.checked)
        return true;
    }

    return false;
  }

  /**
   * Same test for issues; the organization's changed field carries its flag.
   */
  public boolean hasIssuesCollaboration() {

    if (this.project != null) {
      if (project.mHasCollaborationIssues)
        return true;
    }

    if (this.workPackage != null) {
      if (workPackage.hasCollaborationIssues)
        return true;
    }
    if (hasCollaborationIssues)
      return true;

    if (organization != null) {
      if (organization.changed)
        return true;
    }
    return false;
  }

  /**
   * Tests for simple equality of the nodes' files or issues
   * 
   * @return -1 if not equal, 0 if equal.
   */
  @Override
  public int compareTo(Object obj2) {
    // Two different nodes holding the same file or issue compare as 0 even when they sit under
    // different owners.
    ForumTreeNode that = (ForumTreeNode) obj2;
    if (that == this)
      return 0;
    if (that.file != null && file != null)
      if (that.file.getInternalId() == file.getInternalId())
        return 0;
    if (that.issue != null && issue != null)
      if (that.issue.getInternalId() == issue.getInternalId())
        return 0;

    return -1;
  }

  /**
   * Return true if node does not match at expected branch
   */
  public boolean isMoved() {
    // An owner row (organization, project, task) holds no item to move.
    if (issue == null && file == null)
      return false;
    // The owner found may also be a task; each owner id is -1 when the owner node does not hold
    // that object. The result is true only when the organization, project and task ids all differ.
    // Example: an owner holding project 5 with an issue in organization 3, project 7, task 9 gives
    // true; the same issue in project 5 gives false.
    ForumTreeNode owner = this.getOwnerNode();

    long ownerOrgId = owner.getOrgId();
    long ownerPsId = owner.getProjectId();
    long ownerTaskId = owner.getTaskId();

    long objOrgId = issue != null ? issue.getOrganizationId() : file.getOrganizationId();
    long objPsId = issue != null ? issue.getProjectId() : file.getProjectId();
    long objTaskId = issue != null ? issue.getTaskId() : file
      .getEffectiveTaskId();

    if (ownerOrgId != objOrgId
      && ownerPsId != objPsId
      && ownerTaskId != objTaskId)
      return true;

    return false;
  }

  /**
   * Returns -1 when the node holds no organization; getProjectId and getTaskId follow the same
   * rule.
   */
  private long getOrgId()
  {
    return organization != null ? organization.getInternalId() : -1;
  }

  private long getProjectId()
  {
    return project != null ? project.getInternalId() : -1;
  }

  private long getTaskId()
  {
    return task != null ? task.getInternalId() : -1;
  }

}
