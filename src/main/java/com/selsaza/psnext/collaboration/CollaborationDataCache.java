package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.AccessControlList;
import com.selsaza.psnext.framework.AccessControlManager;
import com.selsaza.psnext.framework.AccessDialogListener;
import com.selsaza.psnext.framework.BasicTask;
import com.selsaza.psnext.framework.DockableComponent;
import com.selsaza.psnext.framework.OrgACLDialog;
import com.selsaza.psnext.framework.OrgACLInfoProvider;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The shared state of the collaboration (issues) and documents workspaces of one sandbox: the two
 * topic trees the views copy from (issueTree holds portfolios, projects and work packages,
 * documentTree the organizations), the current and selected nodes of both sides, the posts,
 * issues and attachments waiting to be written, the search hits on show and the flags that enable
 * the views' actions.
 * <p>
 * The views hold copies of the tree nodes; a copy shares its file or issue object with the node it
 * was made from, and {@link #findMatchingNode} leads from a copy back to the node here.
 * <p>
 * Messages sent to the views: 181 issue selection changed, 182/183 issue saved (183 when its
 * responsible or state changed), 184 issue posts saved, 185 show the current issue, 188 issues
 * moved or removed, 156 issue data refreshed; 193 document selection changed, 194 document saved,
 * 196 document posts saved, 197 show the current document, 200 documents moved or removed, 189
 * document data refreshed.
 */
public class CollaborationDataCache
{
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("collaboration.CollaborationDataCache");

    // Access levels of ForumTreeNode.getAccessLevel: none, may post, may create and change.
    private static final int NO_ACCESS = 0;
    private static final int REPLY_ACCESS = 2;
    private static final int WRITE_ACCESS = 3;

    /** Portfolios, projects and work packages with their documents and issues. */
    public ForumTopicTree issueTree = new ForumTopicTree(false);

    /** Organizations with their documents and issues. */
    public ForumTopicTree documentTree = new ForumTopicTree(true);

    /** Expansion state kept by the documents view, handed to the next one built. */
    public CollaborationNodeExpansionState issueExpansionState = null;

    /** Expansion state kept by the issues view, handed to the next one built. */
    public CollaborationNodeExpansionState documentExpansionState = null;

    /** The post search hit being activated, set only while its node is selected. */
    public ForumPostSearchResult lastSearchResult = null;

    // Action flags, recomputed on every selection change (see updateFlags for which action each
    // one enables).
    public boolean issueLinkFlag = false;
    public boolean documentSearchFlag = false;
    public boolean issueEditFlag = false;
    public boolean issueDeleteFlag = false;
    public boolean documentDeleteFlag = false;
    public boolean issueRefreshFlag = false;
    public boolean issueSearchFlag = false;
    public boolean documentEditFlag = false;
    public boolean documentRefreshFlag = false;
    public boolean issueMoveFlag = false;

    private Sandbox sandbox;

    private ForumTreeNode documentNode = null;
    private ForumTreeNode issueNode = null;
    private List selectedDocuments = new ArrayList();
    private List selectedIssues = new ArrayList();

    private List pendingPostWrites = new ArrayList();
    private List pendingPostUpdates = new ArrayList();
    private List pendingPostDeletes = new ArrayList();
    private List pendingIssueUpdates = new ArrayList();
    private List pendingAttachments = new ArrayList();

    private long refreshCount = 0;
    private boolean upToDate = false;
    private boolean suppressRefresh = false;
    private boolean selectionFlag = false;
    private boolean modified = false;
    private boolean notificationsEnabled = true;
    private boolean refreshQueued = false;

    // Owner nodes whose documents (docs) or issues have been read from the server.
    private Set loadedDocumentOwners = new HashSet();
    private Set loadedIssueOwners = new HashSet();

    // Node found by refreshIfSelected, moved by moveIssueNode.
    private ForumTreeNode movingIssueNode = null;

    private CollaborationSearchHandler searchHandler;
    private SearchResults searchResults = new SearchResults();

    public CollaborationDataCache(Sandbox sandbox)
    {
        this.sandbox = sandbox;
        this.searchHandler = new CollaborationSearchHandler(this);
    }

    // =========================================================================================
    // Current nodes and selection
    // =========================================================================================

    public ForumTreeNode getDocumentNode()
    {
        return documentNode;
    }

    public ForumTreeNode getIssueNode()
    {
        return issueNode;
    }

    /**
     * The current node of the documents side (docs true) or of the issues side.
     */
    public ForumTreeNode getNodeForFlag(boolean docs)
    {
        return docs ? documentNode : issueNode;
    }

    public IssueObject getSelectedIssue()
    {
        return (issueNode != null) ? issueNode.issue : null;
    }

    public ForumFile getSelectedDocument()
    {
        return (documentNode != null) ? documentNode.file : null;
    }

    /**
     * The id the last read date of the current node is kept under: the issue's object id, or the
     * file id; -1 without a current item.
     */
    public long getSelectedId(boolean docs)
    {
        ForumTreeNode node = getNodeForFlag(docs);
        if (node == null)
            return -1;
        if (node.issue != null)
            return node.issue.getInternalId();
        if (node.file != null)
            return node.file.getFileId();
        return -1;
    }

    /**
     * Makes node the current node of one side and tells the views. Ignored while a view sets its
     * grid selection itself (see setSelectionFlag).
     */
    public void setCurrentNode(ForumTreeNode node, boolean docs)
    {
        if (selectionFlag)
            return;
        // The details panels take the user's level on the current item from its node.
        if (node != null && (node.file != null || node.issue != null))
            node.accessLevel = node.getEffectiveLevel(docs);
        if (docs)
            documentNode = node;
        else
            issueNode = node;
        updateFlags();
        fireMessage(docs ? 193 : 181);
    }

    public void setSelectedNodes(List nodes, boolean docs)
    {
        if (selectionFlag)
            return;
        List copy = (nodes != null) ? new ArrayList(nodes) : new ArrayList();
        if (docs)
            selectedDocuments = copy;
        else
            selectedIssues = copy;
        updateFlags();
    }

    /**
     * While set, the selection changes a view makes while rebuilding its grid do not change the
     * current nodes.
     */
    public void setSelectionFlag(boolean flag)
    {
        selectionFlag = flag;
    }

    /**
     * Selects node as the current node of one side, loading the data of a file or issue first.
     */
    public void selectNode(ForumTreeNode node, boolean docs)
    {
        if (node == null)
            return;
        if (node.file != null)
            loadDocument(node, false);
        if (node.issue != null)
            loadIssue(node, false);
        ArrayList list = new ArrayList();
        list.add(node);
        boolean saved = selectionFlag;
        selectionFlag = false;
        setCurrentNode(node, docs);
        setSelectedNodes(list, docs);
        selectionFlag = saved;
    }

    /**
     * Opens the ancestors of node in the side's expansion state, makes it current and asks the
     * views to show it.
     */
    public void showNode(ForumTreeNode node, boolean docs)
    {
        if (node == null)
            return;
        CollaborationNodeExpansionState state = getExpansionState(docs);
        if (state != null && findMatchingNode(node) != null)
            state.addAncestors(node, this);
        selectNode(node, docs);
        fireMessage(docs ? 197 : 185);
    }

    /**
     * The expansion state kept for the documents side (docs) or the issues side.
     */
    private CollaborationNodeExpansionState getExpansionState(boolean docs)
    {
        // The documents view stores its state in issueExpansionState and the issues view in
        // documentExpansionState (see their getExpansionState).
        return docs ? issueExpansionState : documentExpansionState;
    }

    public boolean isEditFlag(boolean docs)
    {
        return docs ? issueEditFlag : documentEditFlag;
    }

    /**
     * Recomputes the action flags from the current and selected nodes. The views read them under
     * these names: documents view: issueLinkFlag new document, documentSearchFlag delete,
     * issueEditFlag new post, issueDeleteFlag link to task, documentDeleteFlag unlink from task;
     * issues view: issueSearchFlag new issue, issueRefreshFlag delete, documentEditFlag new post,
     * documentRefreshFlag link to task, issueMoveFlag unlink from task.
     */
    public void updateFlags()
    {
        issueLinkFlag = canCreateItem(getDocumentTargetNode(), true);
        documentSearchFlag = canChangeAll(selectedDocuments, true, false);
        issueEditFlag = documentNode != null && documentNode.file != null
                && documentNode.getEffectiveLevel(true) >= REPLY_ACCESS;
        issueDeleteFlag = canChangeAll(selectedDocuments, true, true);
        documentDeleteFlag = canChangeAll(selectedDocuments, true, true) && anyLinked(selectedDocuments);

        issueSearchFlag = canCreateItem(getIssueTargetNode(), false);
        issueRefreshFlag = canChangeAll(selectedIssues, false, false);
        documentEditFlag = issueNode != null && issueNode.issue != null
                && issueNode.getEffectiveLevel(false) >= REPLY_ACCESS;
        documentRefreshFlag = canChangeAll(selectedIssues, false, true);
        issueMoveFlag = canChangeAll(selectedIssues, false, true) && anyLinked(selectedIssues);
    }

    /**
     * True when nodes hold at least one item and the user may change every item among them;
     * inProject also asks that each item belongs to a project or work package (task links).
     */
    private boolean canChangeAll(List nodes, boolean docs, boolean inProject)
    {
        int count = 0;
        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            ForumTreeNode node = (ForumTreeNode) i.next();
            if (node == null)
                continue;
            if ((docs && node.file == null) || (!docs && node.issue == null))
                continue;
            if (node.getEffectiveLevel(docs) < WRITE_ACCESS)
                return false;
            if (inProject && getProjectIdOf(node) <= 0)
                return false;
            count++;
        }
        return count > 0;
    }

    private boolean anyLinked(List nodes)
    {
        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            ForumTreeNode node = (ForumTreeNode) i.next();
            if (node == null)
                continue;
            if (node.file != null && node.file.getTaskId() > 0 && node.file.getTaskId() != node.file.getProjectId())
                return true;
            if (node.issue != null && node.issue.getTaskId() > 0)
                return true;
        }
        return false;
    }

    // =========================================================================================
    // Trees
    // =========================================================================================

    /**
     * Counts the rebuilds of the trees; expansion states made before a rebuild start empty.
     */
    public long getRefreshCount()
    {
        return refreshCount;
    }

    public boolean isSuppressRefresh()
    {
        return suppressRefresh;
    }

    public void setUpToDate(boolean flag)
    {
        upToDate = flag;
    }

    public void setModified(boolean flag)
    {
        modified = flag;
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Rebuilds both trees from the server when they are out of date.
     */
    public void refreshTrees()
    {
        if (upToDate)
            return;
        suppressRefresh = true;
        try
        {
            boolean viewPrivate = Client.getCurrentUserRights().secondaryContainsAll(Rights.rightBit45Set);
            boolean allOrganizations = Client.getCurrentUserRights().secondaryContainsAll(Rights.rightBit67Set);

            ForumTopicTree projects = new ForumTopicTree(false);
            projects.populate(false, viewPrivate, true, viewPrivate, true);

            // The organization tree serves both views: its load flags the organizations holding
            // documents, this one those holding issues.
            Client.getOrgHierarchyManager().loadHierarchy(false);
            ForumTopicTree organizations = new ForumTopicTree(true);
            ((ForumTreeNode) organizations.getRoot()).isOrganization = true;
            if (!organizations.loadOrganizations(true, allOrganizations, viewPrivate))
                return;

            issueTree = projects;
            documentTree = organizations;
            loadedDocumentOwners.clear();
            loadedIssueOwners.clear();
            refreshCount++;
            upToDate = true;
            modified = false;

            // The current nodes are copies of nodes of the old trees; they keep their file or
            // issue objects and are found again through findMatchingNode.
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
        finally
        {
            suppressRefresh = false;
        }
    }

    /**
     * Marks the trees out of date and lets the views rebuild once the current event is done.
     */
    public void queueRefresh()
    {
        upToDate = false;
        if (refreshQueued)
            return;
        refreshQueued = true;
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                refreshQueued = false;
                fireMessage(156);
                fireMessage(189);
            }
        });
    }

    /**
     * Reads the documents (docs) or issues of the owner nodes whose id is in ids (all owner nodes
     * when ids is null) that have not been read yet. Work packages are also taken when their
     * class id is in classIds.
     */
    public void loadTreeNodes(boolean docs, Set ids, Set classIds)
    {
        loadOwners(docs, ids, classIds, false);
    }

    /**
     * As loadTreeNodes, but reads the owners again even when they were read before.
     */
    public void reloadTreeNodes(boolean docs, Set ids, Set classIds)
    {
        loadOwners(docs, ids, classIds, true);
    }

    private void loadOwners(boolean docs, Set ids, Set classIds, boolean reload)
    {
        refreshTrees();
        ForumTopicTree[] trees = { issueTree, documentTree };
        for (int t = 0; t < trees.length; t++)
        {
            ArrayList owners = new ArrayList();
            for (Enumeration e = ((ForumTreeNode) trees[t].getRoot()).breadthFirstEnumeration(); e.hasMoreElements(); )
            {
                ForumTreeNode node = (ForumTreeNode) e.nextElement();
                if (!(node.isProject || node.isWorkPackage || node.isOrganization || node.isTask))
                    continue;
                boolean wanted = (ids == null) || ids.contains(Long.toString(node.getSortId()));
                if (!wanted && node.isWorkPackage && classIds != null)
                    wanted = classIds.contains(Long.toString(node.workPackage.projectId));
                if (wanted)
                    owners.add(node);
            }
            for (Iterator i = owners.iterator(); i.hasNext(); )
            {
                ForumTreeNode node = (ForumTreeNode) i.next();
                if (reload || !isLoaded(node, docs))
                    loadOwner(node, docs, trees[t]);
            }
        }
    }

    private String ownerKey(ForumTreeNode node)
    {
        String kind = node.isTask ? "T" : node.isWorkPackage ? "W" : node.isProject ? "P" : "O";
        long id = node.isTask ? node.task.internalId : node.dataId;
        return kind + id + "@" + node.getUniqueId();
    }

    public boolean isLoaded(ForumTreeNode node, boolean docs)
    {
        return (docs ? loadedDocumentOwners : loadedIssueOwners).contains(ownerKey(node));
    }

    /**
     * Reads the documents or issues of one owner node from the server into the tree, in place of
     * its dummy child and of what it held before.
     */
    private void loadOwner(ForumTreeNode node, boolean docs, ForumTopicTree tree)
    {
        if (node.getAccessLevel(docs) <= NO_ACCESS)
            return;
        removeDummies(node, tree);
        ForumTreeNode folder = docs ? node.documentsNode : node.issuesNode;
        if (folder != null && folder.getParent() != null)
            tree.removeNode(folder);
        if (docs)
            node.documentsNode = null;
        else
            node.issuesNode = null;
        CollaborationUtilities.populateTreeNode(docs, node, false, tree);
        (docs ? loadedDocumentOwners : loadedIssueOwners).add(ownerKey(node));
        node.setEnabled(true);
        // The other side keeps its dummy until it is read too.
        if (!isLoaded(node, !docs))
            node.addDummyNode(tree);
        if (node.isProject)
            loadTaskOwners(node, docs, tree);
    }

    /**
     * Reads again the task nodes under a project node, and adds those of the project's tasks that
     * hold documents (docs) or issues, with their items.
     */
    private void loadTaskOwners(ForumTreeNode project, boolean docs, ForumTopicTree tree)
    {
        HashMap taskNodes = new HashMap();
        for (Enumeration e = project.children(); e.hasMoreElements(); )
        {
            ForumTreeNode child = (ForumTreeNode) e.nextElement();
            if (child.isTask && child.task != null)
                taskNodes.put(new Long(child.task.internalId), child);
        }
        ArrayList tasks = Client.getServer().getProjectCollaborationTasks(project.dataId, false, docs ? 0 : 1);
        if (!docs)
            tasks.addAll(Client.getServer().getProjectCollaborationTasks(project.dataId, false, 2));
        for (Iterator i = tasks.iterator(); i.hasNext(); )
        {
            BasicTask task = (BasicTask) i.next();
            Long key = new Long(task.internalId);
            if (!taskNodes.containsKey(key))
                taskNodes.put(key, addTaskNode(project, task, tree));
        }
        for (Iterator i = taskNodes.values().iterator(); i.hasNext(); )
            loadOwner((ForumTreeNode) i.next(), docs, tree);
    }

    private ForumTreeNode addTaskNode(ForumTreeNode owner, BasicTask task, ForumTopicTree tree)
    {
        ForumTreeNode taskNode = new ForumTreeNode();
        taskNode.isTask = true;
        taskNode.task = task;
        taskNode.setName(task.name);
        taskNode.setDataId(task.internalId);
        taskNode.setChildrenAllowed(true);
        taskNode.setDocsHidden(false);
        taskNode.setIssuesHidden(false);
        taskNode.setEnabled(true);
        tree.insertNodeInto(taskNode, owner, owner.getChildCount());
        return taskNode;
    }

    private void removeDummies(ForumTreeNode node, ForumTopicTree tree)
    {
        ArrayList dummies = new ArrayList();
        for (Enumeration e = node.children(); e.hasMoreElements(); )
        {
            ForumTreeNode child = (ForumTreeNode) e.nextElement();
            if (child.isDummy())
                dummies.add(child);
        }
        for (Iterator i = dummies.iterator(); i.hasNext(); )
            tree.removeNode((ForumTreeNode) i.next());
    }

    /**
     * Loads what lies under node (a copy shown by a view) when the user opens it: the documents
     * or issues of an owner, the posts of a file or issue. The new children are copied to node.
     */
    public void loadChildren(ForumTreeNode node, boolean docs)
    {
        if (node == null)
            return;
        if (node.file != null)
        {
            loadDocument(node, false);
            return;
        }
        if (node.issue != null)
        {
            loadIssue(node, false);
            return;
        }
        ForumTreeNode match = findMatchingNode(node);
        if (match == null)
            return;
        ForumTopicTree tree = getTopicTree(match);
        if (match.isProject || match.isWorkPackage || match.isOrganization || match.isTask)
        {
            if (!isLoaded(match, docs))
                loadOwner(match, docs, tree);
        }
        if (match == node)
            return;
        // Bring the view's copy in line with the node here.
        ArrayList old = new ArrayList();
        for (Enumeration e = node.children(); e.hasMoreElements(); )
            old.add(e.nextElement());
        for (Iterator i = old.iterator(); i.hasNext(); )
            node.remove((ForumTreeNode) i.next());
        ForumTreeNode copy = copySubtree(match, docs);
        while (copy.getChildCount() > 0)
            node.add((ForumTreeNode) copy.getChildAt(0));
    }

    /**
     * A copy of source and what it holds on one side (docs), without the other side's folder and
     * without the dummy that stands for the other side once this side is read.
     */
    private ForumTreeNode copySubtree(ForumTreeNode source, boolean docs)
    {
        ForumTreeNode copy = new ForumTreeNode(source);
        for (Enumeration e = source.children(); e.hasMoreElements(); )
        {
            ForumTreeNode child = (ForumTreeNode) e.nextElement();
            if ((docs ? child.isIssuesFolder : child.isDocumentsFolder) || (child.isDummy() && isLoaded(source, docs)))
                continue;
            ForumTreeNode childCopy = copySubtree(child, docs);
            copy.add(childCopy);
            if (child == source.documentsNode)
                copy.documentsNode = childCopy;
            if (child == source.issuesNode)
                copy.issuesNode = childCopy;
        }
        return copy;
    }

    /**
     * Loads the versions and posts of the file of node unless they are loaded (or always, with
     * force), with a post row per post in place of its post placeholder.
     */
    public void loadDocument(ForumTreeNode node, boolean force)
    {
        if (node == null || node.file == null)
            return;
        if (force || node.file.versions == null || node.file.versions.size() == 0)
        {
            if (node.file.versions != null)
                node.file.versions.clear();
            CollaborationUtilities.loadFileVersions(node.file);
        }
        if (force || node.messages_list == null)
            CollaborationUtilities.loadPostMessages(node);
        loadPostNodes(node);
    }

    /**
     * Loads the posts of the issue of node unless they are loaded (or always, with force).
     */
    public void loadIssue(ForumTreeNode node, boolean force)
    {
        if (node == null || node.issue == null)
            return;
        if (force || node.messages_list == null)
            CollaborationUtilities.loadIssuePosts(node);
        loadPostNodes(node);
    }

    /**
     * Puts one post row per message of node in place of its post placeholder (and of the post
     * rows it had).
     */
    private void loadPostNodes(ForumTreeNode node)
    {
        ArrayList old = new ArrayList();
        for (Enumeration e = node.children(); e.hasMoreElements(); )
        {
            ForumTreeNode child = (ForumTreeNode) e.nextElement();
            if (child.isPost)
                old.add(child);
        }
        if (old.isEmpty() || node.messages_list == null)
            return;
        for (Iterator i = old.iterator(); i.hasNext(); )
            node.remove((ForumTreeNode) i.next());
        for (Iterator i = node.messages_list.iterator(); i.hasNext(); )
        {
            ForumTreeNode postNode = new ForumTreeNode();
            postNode.isPost = true;
            postNode.setMessage((ForumMessage) i.next());
            node.add(postNode);
        }
    }

    /**
     * Reads the posts of the file or issue of node.
     */
    public void loadPostsForNode(ForumTreeNode node, boolean force)
    {
        if (node == null)
            return;
        if (node.file != null)
        {
            if (force || node.messages_list == null)
                CollaborationUtilities.loadPostMessages(node);
        }
        else if (node.issue != null)
        {
            loadIssue(node, force);
        }
    }

    /**
     * Reads the issue of node again from the server, then its posts.
     */
    public void loadThreadForNode(ForumTreeNode node, boolean force)
    {
        if (node == null || node.issue == null)
            return;
        if (force)
        {
            CollaborationDatabaseOperationResult result = CollaborationUtilities.loadTopic(node.issue.getInternalId());
            if (result.data instanceof IssueObject)
                node.issue.copyFrom((IssueObject) result.data);
        }
        loadIssue(node, force);
    }

    /**
     * The tree that holds node, or the node matching it.
     */
    public ForumTopicTree getTopicTree(ForumTreeNode node)
    {
        if (node == null)
            return issueTree;
        Object root = node.getRoot();
        if (root == documentTree.getRoot())
            return documentTree;
        if (root == issueTree.getRoot())
            return issueTree;
        ForumTreeNode match = findMatchingNode(node);
        if (match != null && match.getRoot() == documentTree.getRoot())
            return documentTree;
        return issueTree;
    }

    /**
     * The node of the trees here that stands for the same item as node (node itself when it lies
     * in them). Nodes in the same filter branch are taken first.
     */
    public ForumTreeNode findMatchingNode(ForumTreeNode node)
    {
        if (node == null)
            return null;
        ForumTopicTree[] trees = { issueTree, documentTree };
        for (int t = 0; t < trees.length; t++)
        {
            if (node.getRoot() == trees[t].getRoot())
                return node;
        }
        for (int t = 0; t < trees.length; t++)
        {
            for (Enumeration e = ((ForumTreeNode) trees[t].getRoot()).depthFirstEnumeration(); e.hasMoreElements(); )
            {
                ForumTreeNode candidate = (ForumTreeNode) e.nextElement();
                if (candidate.isSameItem(node))
                    return candidate;
            }
        }
        // Flat views keep no filter folders: match items by their ids alone.
        for (int t = 0; t < trees.length; t++)
        {
            for (Enumeration e = ((ForumTreeNode) trees[t].getRoot()).depthFirstEnumeration(); e.hasMoreElements(); )
            {
                ForumTreeNode candidate = (ForumTreeNode) e.nextElement();
                if (node.file != null && candidate.file != null
                        && candidate.file.getInternalId() == node.file.getInternalId())
                    return candidate;
                if (node.issue != null && candidate.issue != null
                        && candidate.issue.getInternalId() == node.issue.getInternalId())
                    return candidate;
            }
        }
        return null;
    }

    /**
     * Finds the node with the given data id (a project, work package or organization) in tree,
     * in the branch of nearNode when one is given, and reads its documents (docs) or issues.
     */
    public ForumTreeNode findNodeInTree(boolean docs, ForumTopicTree tree, long id, ForumTreeNode nearNode,
            ForumTreeNode resourceNode)
    {
        // The caller's tree (documentTree or issueTree, read before the call) is taken anew
        // after the refresh, which may replace both.
        boolean organizations = (tree == null) ? docs : tree == documentTree;
        refreshTrees();
        tree = organizations ? documentTree : issueTree;
        ForumTreeNode branch = (nearNode != null) ? findMatchingNode(nearNode) : resourceNode;
        ForumTreeNode root = (ForumTreeNode) tree.getRoot();
        ForumTreeNode found = null;
        for (Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements() && found == null; )
        {
            ForumTreeNode node = (ForumTreeNode) e.nextElement();
            if (node.dataId != id)
                continue;
            if (!(node.isProject || node.isWorkPackage || node.isOrganization))
                continue;
            if (branch == null || node.isSameBranch(branch))
                found = node;
        }
        if (found != null && !isLoaded(found, docs))
            loadOwner(found, docs, tree);
        return found;
    }

    /**
     * Finds the node of the task taskId under parent (a project, work package or task node),
     * adding it from the project's task list when it is not there yet, reads its documents (docs)
     * or issues and selects it.
     */
    public ForumTreeNode findAndSelectChild(ForumTreeNode parent, boolean docs, long taskId, ForumTreeNode nearNode)
    {
        if (parent == null)
            return null;
        ForumTreeNode owner = findMatchingNode(parent);
        if (owner == null)
            owner = parent;
        ForumTopicTree tree = getTopicTree(owner);
        ForumTreeNode found = null;
        for (Enumeration e = owner.breadthFirstEnumeration(); e.hasMoreElements() && found == null; )
        {
            ForumTreeNode node = (ForumTreeNode) e.nextElement();
            if (node.isTask && node.task != null && node.task.internalId == taskId)
                found = node;
        }
        if (found == null)
        {
            long projectId = getProjectIdOf(owner);
            if (projectId <= 0)
                return null;
            BasicTask task = null;
            ArrayList tasks = Client.getTaskManager().getTaskList(projectId);
            for (Iterator i = tasks.iterator(); i.hasNext() && task == null; )
            {
                BasicTask t = (BasicTask) i.next();
                if (t.internalId == taskId)
                    task = t;
            }
            if (task == null)
                return null;
            found = addTaskNode(owner, task, tree);
        }
        if (!isLoaded(found, docs))
            loadOwner(found, docs, tree);
        selectNode(found, docs);
        return found;
    }

    /**
     * Finds a project node, within the portfolio folder portId when it is not 0, or an
     * organization node, and reads its documents (docs) or issues.
     */
    public ForumTreeNode findNodeByIds(long portId, long projId, boolean docs)
    {
        refreshTrees();
        ForumTreeNode found = null;
        if (portId != 0)
        {
            for (Enumeration e = ((ForumTreeNode) issueTree.getRoot()).breadthFirstEnumeration(); e.hasMoreElements() && found == null; )
            {
                ForumTreeNode folder = (ForumTreeNode) e.nextElement();
                if (folder.isFilterFolder && folder.dataId == portId)
                {
                    for (Enumeration c = folder.children(); c.hasMoreElements() && found == null; )
                    {
                        ForumTreeNode child = (ForumTreeNode) c.nextElement();
                        if (child.dataId == projId && (child.isProject || child.isWorkPackage))
                            found = child;
                    }
                }
            }
        }
        if (found == null)
            found = findOwnerById(issueTree, projId);
        if (found == null)
            found = findOwnerById(documentTree, projId);
        if (found != null && !isLoaded(found, docs))
            loadOwner(found, docs, getTopicTree(found));
        return found;
    }

    private ForumTreeNode findOwnerById(ForumTopicTree tree, long id)
    {
        for (Enumeration e = ((ForumTreeNode) tree.getRoot()).breadthFirstEnumeration(); e.hasMoreElements(); )
        {
            ForumTreeNode node = (ForumTreeNode) e.nextElement();
            if (node.dataId == id && (node.isProject || node.isWorkPackage || node.isOrganization))
                return node;
        }
        return null;
    }

    /**
     * Reads again the documents (docs) or issues of a project and of its work packages.
     */
    public void refreshOwnerNodes(long projectId, boolean docs)
    {
        refreshTrees();
        ArrayList owners = new ArrayList();
        for (Enumeration e = ((ForumTreeNode) issueTree.getRoot()).breadthFirstEnumeration(); e.hasMoreElements(); )
        {
            ForumTreeNode node = (ForumTreeNode) e.nextElement();
            if ((node.isProject && node.dataId == projectId)
                    || (node.isWorkPackage && node.workPackage != null && node.workPackage.projectId == projectId))
                owners.add(node);
        }
        for (Iterator i = owners.iterator(); i.hasNext(); )
            loadOwner((ForumTreeNode) i.next(), docs, issueTree);
    }

    /**
     * Reads again the owner of node with all it holds and lets the views rebuild.
     */
    public void refreshNodeAndParent(ForumTreeNode node, boolean docs)
    {
        ForumTreeNode owner = findOwnerNode(node);
        if (owner != null)
            loadOwner(owner, docs, getTopicTree(owner));
        fireMessage(docs ? 200 : 188);
    }

    /**
     * Called after an edit took the current item out of the view's filter: it is no longer the
     * current node, and the views rebuild without it.
     */
    public void refreshNodeState(ForumTreeNode node, boolean filtered)
    {
        if (node == null)
            return;
        boolean docs = node.file != null;
        if (filtered)
        {
            if (docs && documentNode == node)
                documentNode = null;
            if (!docs && issueNode == node)
                issueNode = null;
            updateFlags();
        }
        fireMessage(docs ? 200 : 188);
    }

    /**
     * Puts the current item of one side in its sorted place again after its fields changed, and
     * lets the views rebuild.
     */
    public void moveSelectedNode(boolean docs)
    {
        ForumTreeNode current = getNodeForFlag(docs);
        ForumTreeNode match = findMatchingNode(current);
        if (match != null && match.getParent() != null)
        {
            ForumTreeNode folder = (ForumTreeNode) match.getParent();
            ForumTopicTree tree = getTopicTree(match);
            if (docs && folder.isDocumentsFolder)
                folder.flushDocuments(tree, false);
            else if (!docs && folder.isIssuesFolder)
                folder.flushIssues(tree, false);
        }
        fireMessage(docs ? 200 : 188);
    }

    /**
     * As moveSelectedNode, and also shows the views the changed state of the current item (a file
     * checked in or out, an issue saved).
     */
    public void moveSelectedNodeUp(boolean docs)
    {
        moveSelectedNode(docs);
        fireMessage(docs ? 193 : 181);
    }

    // =========================================================================================
    // Creating items
    // =========================================================================================

    /**
     * The owner node (project, work package, task or organization) in which a new item of a side
     * goes: the owner of its current node.
     */
    public ForumTreeNode getDocumentTargetNode()
    {
        return findOwnerNode(documentNode);
    }

    public ForumTreeNode getIssueTargetNode()
    {
        return findOwnerNode(issueNode);
    }

    private ForumTreeNode findOwnerNode(ForumTreeNode node)
    {
        ForumTreeNode match = findMatchingNode(node);
        while (match != null && !(match.isProject || match.isWorkPackage || match.isOrganization || match.isTask))
            match = (ForumTreeNode) match.getParent();
        if (match != null)
            return match;
        // A copy in a flat view: find the owner from the ids of its item.
        if (node != null && node.file != null)
        {
            ForumFile f = node.file;
            long id = (f.getOrganizationId() > 0) ? f.getOrganizationId() : f.getProjectId();
            ForumTreeNode owner = findOwnerById(f.getOrganizationId() > 0 ? documentTree : issueTree, id);
            if (owner != null)
                return owner;
        }
        if (node != null && node.issue != null)
        {
            long id = node.issue.getEffectiveParentId();
            ForumTreeNode owner = findOwnerById(issueTree, id);
            if (owner == null)
                owner = findOwnerById(documentTree, id);
            return owner;
        }
        return null;
    }

    /**
     * True when node is an owner (or lies in one) in which the user may create documents (docs)
     * or issues.
     */
    public boolean canCreateItem(ForumTreeNode node, boolean docs)
    {
        ForumTreeNode owner = findOwnerNode(node);
        if (owner == null)
            return false;
        return owner.getAccessLevel(docs) >= WRITE_ACCESS;
    }

    /**
     * Creates a document of docType in the owner of node through the new file dialog. Returns the
     * new node, or null.
     */
    public ForumTreeNode createDocumentInNode(ForumTreeNode node, DocumentType docType)
    {
        ForumTreeNode target = findOwnerNode(node);
        if (target == null || !canCreateItem(target, true))
            return null;
        ForumTreeNode owner = target.isTask ? target.findOwner() : target;
        long treeNodeId = target.isTask ? target.task.internalId : 0;
        ForumFileInsertDialog dialog = new ForumFileInsertDialog(Client.getMainFrame(), owner, treeNodeId,
                owner.getWriteAcl(false), owner.getReadAcl(false), docType);
        if (dialog.failed)
            return null;
        dialog.showCentered(Client.getMainFrame().getBounds());
        if (!dialog.completed || dialog.file == null)
            return null;
        ForumTreeNode fileNode = new ForumTreeNode();
        fileNode.file = dialog.file;
        fileNode.nodeKind = ForumTreeNode.NT_FILE_VERSION;
        ForumTopicTree tree = getTopicTree(target);
        if (!isLoaded(target, true))
            loadOwner(target, true, tree);
        else
        {
            target.addDocument(fileNode, tree);
            target.populateDocuments(tree);
        }
        ForumTreeNode added = findMatchingNode(fileNode);
        if (added == null)
            added = fileNode;
        showNode(added, true);
        fireMessage(200);
        return added;
    }

    /**
     * Creates a document in the current documents target and opens its ancestors in state.
     */
    public ForumTreeNode createDocumentInNode(CollaborationNodeExpansionState state, DocumentType docType)
    {
        ForumTreeNode created = createDocumentInNode(getDocumentTargetNode(), docType);
        if (created != null && state != null)
            state.addAncestors(created, this);
        return created;
    }

    /**
     * Creates an issue of issueType in the owner of node through the new issue dialog. Returns the
     * new node, or null.
     */
    public ForumTreeNode createIssueInNode(ForumTreeNode node, IssueType issueType)
    {
        ForumTreeNode target = findOwnerNode(node);
        if (target == null || !canCreateItem(target, false))
            return null;
        long[] ids = ownerIds(target);
        ForumNewIssueDialog dialog;
        try
        {
            dialog = new ForumNewIssueDialog(target, ids[0], ids[1], ids[2], 0L,
                    target.getReadAcl(true), target.getWriteAcl(true), issueType);
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
            return null;
        }
        if (dialog.dialogHidden)
            return null;
        dialog.show();
        if (!dialog.saved)
            return null;
        ForumTreeNode added = addIssueNode(dialog.issue, target, null);
        fireMessage(188);
        CollaborationUtilities.sendIssueWorkflowEmail(dialog.issue, 12);
        return added;
    }

    public ForumTreeNode createIssueInNode(CollaborationNodeExpansionState state, IssueType issueType)
    {
        ForumTreeNode created = createIssueInNode(getIssueTargetNode(), issueType);
        if (created != null && state != null)
            state.addAncestors(created, this);
        return created;
    }

    /**
     * The ids a new item of owner is filed under: project (or 0), work package or task (or 0),
     * organization (or 0).
     */
    private long[] ownerIds(ForumTreeNode owner)
    {
        long projectId = 0, taskId = 0, organizationId = 0;
        if (owner.isTask)
        {
            projectId = owner.task.projectId;
            taskId = owner.task.internalId;
        }
        else if (owner.isWorkPackage)
        {
            projectId = owner.workPackage.projectId;
            taskId = owner.workPackage.workPackageId;
        }
        else if (owner.isProject)
        {
            projectId = owner.dataId;
        }
        else if (owner.isOrganization)
        {
            organizationId = owner.dataId;
        }
        return new long[] { projectId, taskId, organizationId };
    }

    private long getProjectIdOf(ForumTreeNode node)
    {
        ForumTreeNode owner = findOwnerNode(node);
        if (owner == null)
            return 0;
        return ownerIds(owner)[0];
    }

    /**
     * A new issue, not saved, as it would be created in the owner of node; null when no issue
     * can be created there.
     */
    public IssueObject buildIssueForNode(ForumTreeNode node)
    {
        ForumTreeNode target = findOwnerNode(node);
        if (target == null)
            return null;
        long[] ids = ownerIds(target);
        return new IssueObject(ids[0], ids[1], ids[2], 0L, target.getReadAcl(true), target.getWriteAcl(true), 0L);
    }

    /**
     * A new file, not saved, as it would be created in the owner of node; null when no document
     * can be created there.
     */
    public ForumFile buildFileForNode(ForumTreeNode node)
    {
        ForumTreeNode target = findOwnerNode(node);
        if (target == null)
            return null;
        long[] ids = ownerIds(target);
        return new ForumFile(ids[0], ids[1], ids[2], 0L, target.getWriteAcl(false), target.getReadAcl(false), 0L);
    }

    /**
     * Adds a node for issue under the owner node parent (or the matching node here), makes it the
     * current issue and shows it; ancestors are opened in state when given.
     */
    public ForumTreeNode addIssueNode(IssueObject issue, ForumTreeNode parent, CollaborationNodeExpansionState state)
    {
        if (issue == null || parent == null)
            return null;
        ForumTreeNode owner = findOwnerNode(parent);
        if (owner == null)
            owner = parent;
        ForumTopicTree tree = getTopicTree(owner);
        ForumTreeNode node = new ForumTreeNode();
        node.issue = issue;
        node.nodeKind = ForumTreeNode.NT_ISSUE;
        owner.addIssue(node, tree);
        owner.populateIssues(tree);
        if (state != null)
            state.addAncestors(node, this);
        showNode(node, false);
        return node;
    }

    // =========================================================================================
    // Edits of the views
    // =========================================================================================

    /**
     * Adds a new post to the current file (docs) or issue through the post dialog.
     */
    public void handleReply(ActionEvent e, boolean docs)
    {
        ForumTreeNode node = getNodeForFlag(docs);
        if (node == null || (docs ? node.file == null : node.issue == null))
            return;
        try
        {
            ForumMessage message = new ForumMessage();
            message.setId(Client.getNewIds(1));
            message.getPost().setAuthor(Client.getCurrentUser().getPersonName());
            message.getPost().setAuthorId(Client.getCurrentUser().getPersonID());
            ForumMessageEditDialog dialog = docs
                    ? new ForumMessageEditDialog(message, null, false, false, this, null, node.file)
                    : new ForumMessageEditDialog(message, null, false, false, this, node.issue, null);
            dialog.show();
            if (!dialog.getFieldData())
                return;
            message.setThreadId(docs ? node.file.getFileId() : node.issue.getThreadKey());
            message.setDate(new Date(Util.getCurrentDate()));
            long[] ids = ownerIds(findOwnerNode(node) != null ? findOwnerNode(node) : node);
            if (ids[0] > 0)
                message.getPost().setProjectId(ids[0]);
            if (ids[1] > 0)
                message.getPost().setWorkPackageId(ids[1]);
            if (ids[2] > 0)
                message.getPost().setOrganizationId(ids[2]);
            if (node.messages_list == null)
                node.messages_list = new LinkedNodeList();
            node.messages_list.add(message);
            node.setDate(message.getDate());
            node.rank++;
            Date now = new Date();
            if (docs)
            {
                node.file.setFlags(node.file.getFlags() + 1);
                node.file.setLastPostDate(now);
            }
            else
            {
                node.issue.setPostCount(node.issue.getPostCount() + 1L);
                addPendingIssueUpdate(node.issue);
            }
            addPendingPostWrite(message.getPost());
            fireSaveEvent();
            // The dialog locked the file or issue to post; the lock is released as replyToMessage does.
            if (docs)
                CollaborationUtilities.unlockFile(node.file, true);
            else
            {
                CollaborationUtilities.unlockThread((BasicForumThread) node.issue);
                // the issue's workflow mail, as replyToMessage sends it
                if (node.issue.getStatus() == 2)
                    CollaborationUtilities.sendIssueWorkflowEmailWithDelay(node.issue, 26, message.getPost().getPostId());
            }
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Asks, then deletes the files (docs) or issues of nodes.
     */
    public void handleDelete(ActionEvent e, List nodes, boolean docs)
    {
        if (nodes == null || nodes.isEmpty())
            return;
        int answer = MessageDialog.showConfirm(resourceBundle,
                docs ? "Delete_the_selected_documents" : "Delete_the_selected_issues", "Confirm_Delete");
        if (answer != JOptionPane.YES_OPTION)
            return;
        deleteNodes(nodes);
    }

    /**
     * Deletes the files and issues of nodes with their posts, and takes them out of the trees.
     */
    public void deleteNodes(List nodes)
    {
        boolean docsChanged = false;
        boolean issuesChanged = false;
        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            ForumTreeNode node = (ForumTreeNode) i.next();
            if (node == null)
                continue;
            ForumTreeNode match = findMatchingNode(node);
            try
            {
                if (node.file != null)
                {
                    ForumFile locked = CollaborationUtilities.lockFile(node.file);
                    if (locked == null)
                        continue;
                    if (node.messages_list == null)
                        CollaborationUtilities.loadPostMessages(node);
                    node.cleanUp(this);
                    if (documentNode != null && documentNode.file == locked)
                        documentNode = null;
                    docsChanged = true;
                }
                else if (node.issue != null)
                {
                    IssueObject locked = CollaborationUtilities.lockIssue(node.issue);
                    if (locked == null)
                        continue;
                    if (node.messages_list == null)
                        CollaborationUtilities.loadIssuePosts(node);
                    node.cleanUp(this);
                    savePendingChanges();
                    CollaborationUtilities.deleteObject(node.issue, resourceBundle.getString("Deleting_issue_"));
                    if (issueNode != null && issueNode.issue == node.issue)
                        issueNode = null;
                    issuesChanged = true;
                }
                else
                {
                    continue;
                }
                if (match != null && match.getParent() != null)
                    getTopicTree(match).removeNode(match);
            }
            catch (Throwable t)
            {
                ErrorProcessing.report(t);
            }
        }
        updateFlags();
        if (docsChanged)
            fireMessage(200);
        if (issuesChanged)
            fireMessage(188);
    }

    /**
     * Links the selected files (docs) or issues to a task the user picks.
     */
    public void handleTaskLink(ActionEvent e, CollaborationNodeExpansionState state, boolean docs)
    {
        List nodes = docs ? selectedDocuments : selectedIssues;
        if (nodes.isEmpty())
            return;
        long projectId = getProjectIdOf((ForumTreeNode) nodes.get(0));
        if (projectId <= 0)
            return;
        ForumTaskLinkDialog dialog = new ForumTaskLinkDialog(Client.getMainFrame(), projectId, false);
        dialog.pack();
        dialog.showCentered(Client.getMainFrame().getBounds());
        if (!dialog.accepted || dialog.selectedNode == null || dialog.selectedNode.task == null)
            return;
        setTaskOfItems(nodes, dialog.selectedNode.task.internalId, state, docs);
    }

    /**
     * Takes the selected files (docs) or issues off their tasks.
     */
    public void handleTaskUnlink(ActionEvent e, CollaborationNodeExpansionState state, boolean docs)
    {
        List nodes = docs ? selectedDocuments : selectedIssues;
        if (nodes.isEmpty())
            return;
        setTaskOfItems(nodes, 0L, state, docs);
    }

    private void setTaskOfItems(List nodes, long taskId, CollaborationNodeExpansionState state, boolean docs)
    {
        ArrayList items = new ArrayList();
        HashSet projects = new HashSet();
        for (Iterator i = nodes.iterator(); i.hasNext(); )
        {
            ForumTreeNode node = (ForumTreeNode) i.next();
            if (node == null)
                continue;
            long projectId = getProjectIdOf(node);
            if (docs && node.file != null)
            {
                node.file.setTaskId(taskId > 0 ? taskId : node.file.getProjectId());
                items.add(node.file);
                projects.add(new Long(projectId));
            }
            if (!docs && node.issue != null)
            {
                node.issue.setTaskId(taskId);
                items.add(node.issue);
                projects.add(new Long(projectId));
            }
        }
        if (items.isEmpty())
            return;
        CollaborationDatabaseOperationResult result = CollaborationUtilities.updateObjectList(items,
                resourceBundle.getString("Saving_task_links_"), false);
        if (result.changed)
            MessageDialog.showMessage(resourceBundle, "One_or_more_errors_occurred", "Task_Link", 0);
        for (Iterator i = projects.iterator(); i.hasNext(); )
            refreshOwnerNodes(((Long) i.next()).longValue(), docs);
        ForumTreeNode current = getNodeForFlag(docs);
        if (state != null && current != null && findMatchingNode(current) != null)
            state.addAncestors(current, this);
        fireMessage(docs ? 200 : 188);
    }

    /**
     * Moves the items of the nodes in fieldData, which the move dialog or the drop has saved, to
     * the owner targetNode in the trees (copied, when removeFromSource is false). A task of the
     * move dialog's tree has no node here: its project's node is read again, which puts the items
     * under their task. Returns true when an
     * item moved. moveKind is the kind of move the views ask for (2: move to another owner).
     */
    public boolean moveNodes(int moveKind, List fieldData, ForumTreeNode targetNode, boolean isDocument,
            boolean removeFromSource, CollaborationNodeExpansionState state)
    {
        if (fieldData == null || fieldData.isEmpty() || targetNode == null)
            return false;
        ForumTreeNode target = findOwnerNode(targetNode);
        boolean toTask = target == null && targetNode.task != null;
        if (toTask)
            target = findOwnerById(issueTree, targetNode.task.projectId);
        if (target == null && targetNode.task == null)
        {
            // An owner published after the trees were read: read them again.
            upToDate = false;
            refreshTrees();
            target = findOwnerNode(targetNode);
            if (target == null)
                return false;
        }
        ForumTopicTree targetTree = (target != null) ? getTopicTree(target) : null;
        boolean moved = false;
        suppressRefresh = true;
        try
        {
            for (Iterator i = fieldData.iterator(); i.hasNext(); )
            {
                ForumTreeNode node = (ForumTreeNode) i.next();
                ForumTreeNode match = findMatchingNode(node);
                if (removeFromSource && match != null && match.getParent() != null)
                    getTopicTree(match).removeNode(match);
                if (toTask || target == null || !isLoaded(target, isDocument))
                {
                    // An owner not read yet gets the moved items when it is read, below.
                    moved = moved || node.file != null || node.issue != null;
                    continue;
                }
                ForumTreeNode added = new ForumTreeNode();
                if (node.file != null)
                {
                    added.file = node.file;
                    added.nodeKind = ForumTreeNode.NT_FILE_VERSION;
                    target.addDocument(added, targetTree);
                }
                else if (node.issue != null)
                {
                    added.issue = node.issue;
                    added.nodeKind = ForumTreeNode.NT_ISSUE;
                    target.addIssue(added, targetTree);
                }
                else
                {
                    continue;
                }
                moved = true;
            }
            if (target != null)
            {
                if (toTask || !isLoaded(target, isDocument))
                    loadOwner(target, isDocument, targetTree);
                target.populateDocuments(targetTree);
                target.populateIssues(targetTree);
            }
        }
        finally
        {
            suppressRefresh = false;
        }
        if (moved && state != null)
        {
            ForumTreeNode first = findMatchingNode((ForumTreeNode) fieldData.get(0));
            if (first != null)
                state.addAncestors(first, this);
        }
        return moved;
    }

    /**
     * Opens the move dialog for the current issue.
     */
    public void migrateIssues()
    {
        migrate(false);
    }

    /**
     * Opens the move dialog for the current document.
     */
    public void migrateDocuments()
    {
        migrate(true);
    }

    private void migrate(boolean docs)
    {
        ForumTreeNode node = getNodeForFlag(docs);
        if (node == null)
            return;
        CollaborationGrid.showMigrationDialog(docs, node, getTopicTree(node), this, getExpansionState(docs));
    }

    /**
     * Shows the permissions of the organizations for documents (in the documents workspace) or
     * issues.
     */
    public void showPermissionsDialog()
    {
        final boolean docs = sandbox.getActiveComponent() instanceof DocumentsComponent;
        Organization root = Util.getSession().getRootOrganization();
        if (root == null)
            return;
        OrgACLInfoProvider provider = new OrgACLInfoProvider()
        {
            public AccessControlList getAccessControlList(Organization object)
            {
                return docs ? object.getDocumentAcl() : object.getIssueAcl();
            }

            public AccessControlManager getAccessControlManager()
            {
                return docs ? AccessControlManager.getOrganizationDocumentManager()
                        : AccessControlManager.getOrganizationIssueManager();
            }

            public int getPermissionLevel()
            {
                return docs ? 3 : 2;
            }

            public AccessDialogListener getAccessDialogListener(Organization object)
            {
                return null;
            }
        };
        LinkedNodeList selection = new LinkedNodeList();
        ForumTreeNode owner = findOwnerNode(getNodeForFlag(docs));
        if (owner != null && owner.organization != null)
            selection.add(owner.organization);
        OrgACLDialog dialog = new OrgACLDialog(root, resourceBundle,
                resourceBundle.getString(docs ? "Document_Permissions" : "Issue_Permissions"), provider, selection, true);
        dialog.show();
        upToDate = false;
        queueRefresh();
    }

    /**
     * Opens the search dialog of the documents (documentMode) or collaboration workspace.
     */
    public void showSearchDialog(DockableComponent component, boolean documentMode)
    {
        ForumSearchDialog dialog = new ForumSearchDialog(Client.getMainFrame(), component, this, documentMode);
        dialog.pack();
        dialog.showCentered(Client.getMainFrame().getBounds());
    }

    /**
     * True when a filter is set in the views' document (22) or issue (17) filters.
     */
    public boolean isFilterEnabled()
    {
        DockableComponent component = sandbox.getActiveComponent();
        if (component == null)
            return false;
        return !component.getInstanceState().createFilterManager(22).getFilters(131072L).isEmpty()
                || !component.getInstanceState().createFilterManager(17).getFilters(64L).isEmpty();
    }

    // =========================================================================================
    // Pending writes
    // =========================================================================================

    public void addPendingPostWrite(ForumPost post)
    {
        if (post == null)
            return;
        // State 2: the save inserts it (see PersistentObject.remoteStateUpdate).
        post.setDBstate(2);
        if (!pendingPostWrites.contains(post))
            pendingPostWrites.add(post);
    }

    public void addPendingPostUpdate(ForumPost post)
    {
        if (post != null && !pendingPostUpdates.contains(post) && !pendingPostWrites.contains(post))
            pendingPostUpdates.add(post);
    }

    public void addPendingPostDelete(ForumPost post)
    {
        if (post == null)
            return;
        // A post never written needs no delete.
        if (pendingPostWrites.remove(post))
            return;
        pendingPostUpdates.remove(post);
        if (!pendingPostDeletes.contains(post))
            pendingPostDeletes.add(post);
    }

    public void addPendingIssueUpdate(IssueObject issue)
    {
        if (issue != null && !pendingIssueUpdates.contains(issue))
            pendingIssueUpdates.add(issue);
    }

    /**
     * An attachment uploaded for a post being edited; kept until the post is saved.
     */
    public void addPendingAttachment(ForumAttachment attachment)
    {
        if (attachment != null)
            pendingAttachments.add(attachment);
    }

    /**
     * Drops the attachment at position of attachmentId from the pending attachments and deletes
     * its stored blocks.
     */
    public void removePendingAttachment(long attachmentId, int position)
    {
        for (Iterator i = pendingAttachments.iterator(); i.hasNext(); )
        {
            ForumAttachment attachment = (ForumAttachment) i.next();
            if (attachment.getAttachmentKey() == attachmentId && attachment.position == position)
                i.remove();
        }
        // The link's position is the attachment's block count.
        CollaborationUtilities.deleteAttachments(attachmentId, position);
    }

    /**
     * Deletes the stored blocks of an attachment.
     */
    public void deleteAttachment(ForumAttachment attachment)
    {
        if (attachment == null)
            return;
        pendingAttachments.remove(attachment);
        CollaborationUtilities.deleteAttachments(attachment.getAttachmentKey(),
                ForumAttachment.countBlocks(attachment.getFileSize()));
    }

    /**
     * Writes the pending attachments, posts and issues to the server.
     */
    public void savePendingChanges()
    {
        try
        {
            // New post attachments first, in segments, as NotesDialog.saveAllChanges stores a
            // message's (no plaintext extraction).
            for (Iterator i = pendingAttachments.iterator(); i.hasNext(); )
                CollaborationUtilities.saveAttachment((ForumAttachment) i.next(), -1L, false);
            if (!pendingPostWrites.isEmpty())
            {
                List posts = new ArrayList(pendingPostWrites);
                pendingPostWrites.clear();
                CollaborationUtilities.saveObjectList(posts, resourceBundle.getString("Saving_posts_"));
                saveSearchFragments(posts, false);
            }
            if (!pendingPostUpdates.isEmpty())
            {
                List posts = new ArrayList(pendingPostUpdates);
                pendingPostUpdates.clear();
                CollaborationUtilities.updateObjectList(posts, resourceBundle.getString("Saving_posts_"), false);
                saveSearchFragments(posts, true);
            }
            if (!pendingPostDeletes.isEmpty())
            {
                List posts = new ArrayList(pendingPostDeletes);
                pendingPostDeletes.clear();
                CollaborationUtilities.deleteObjectList(posts, resourceBundle.getString("Deleting_posts_"));
            }
            if (!pendingIssueUpdates.isEmpty())
            {
                List issues = new ArrayList(pendingIssueUpdates);
                pendingIssueUpdates.clear();
                CollaborationUtilities.updateObjectList(issues, resourceBundle.getString("Saving_issues_"), false);
            }
            pendingAttachments.clear();
            modified = false;
        }
        catch (Throwable t)
        {
            ErrorProcessing.report(t);
        }
    }

    /**
     * Writes the search table's fragments of the posts: their text split to the content column's
     * length, each inserted under a new id; replace first drops the fragments the posts had.
     */
    private void saveSearchFragments(List posts, boolean replace)
    {
        List fragments = new ArrayList();
        for (Iterator i = posts.iterator(); i.hasNext(); )
        {
            ForumPost post = (ForumPost) i.next();
            if (replace)
            {
                CollaborationDatabaseOperationResult old = CollaborationUtilities.loadSearchFragments(post, null);
                if (!old.changed && old.data != null && !((List) old.data).isEmpty())
                    CollaborationUtilities.deleteObjectList((List) old.data, resourceBundle.getString("Saving_posts_"));
            }
            List pieces = Util.splitText(post.getDocument().getPlainText(), 3600, 256, null);
            long id = pieces.isEmpty() ? 0 : Client.getNewIds(pieces.size());
            for (int p = 0; p < pieces.size(); p++)
            {
                ForumPostFragment fragment = new ForumPostFragment();
                fragment.setDBstate(2);
                fragment.setInternalId(id + p);
                fragment.setPostId(post.getPostId());
                fragment.setThreadId(post.getForumId());
                fragment.setTitle(post.getSubject());
                fragment.setPostContent((String) pieces.get(p));
                fragments.add(fragment);
            }
        }
        if (!fragments.isEmpty())
            CollaborationUtilities.saveObjectList(fragments, resourceBundle.getString("Saving_posts_"));
    }

    /**
     * Writes the pending changes and tells the views that posts changed.
     */
    public void fireSaveEvent()
    {
        savePendingChanges();
        fireMessage(196);
        fireMessage(184);
    }

    /**
     * Writes the pending changes and tells the views that the current issue changed
     * (stateChanged: its responsible or workflow state too).
     */
    public void fireIssueEvent(boolean stateChanged)
    {
        savePendingChanges();
        fireMessage(stateChanged ? 183 : 182);
    }

    /**
     * Takes the node of a deleted post out of the current file's or issue's message list, and
     * queues the post's delete for the next save.
     */
    public void deletePostFromTree(ForumPost post)
    {
        addPendingPostDelete(post);
        ForumTreeNode[] nodes = { documentNode, issueNode };
        for (int n = 0; n < nodes.length; n++)
        {
            ForumTreeNode node = nodes[n];
            if (node == null || node.messages_list == null)
                continue;
            for (Iterator i = node.messages_list.iterator(); i.hasNext(); )
            {
                ForumMessage message = (ForumMessage) i.next();
                if (message.getPost() == post || message.getPost().getPostId() == post.getPostId())
                {
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * Drops the search fragments of a changed or deleted post from the search index and from the
     * hits on show.
     */
    public void analyzePostSearch(ForumPost post)
    {
        if (post == null)
            return;
        if (sandbox.getIssueTypeObject().getCustomIcons())
        {
            try
            {
                SolrRequestProcessor.clearDocumentsInSolr(Long.toString(post.getPostId()));
            }
            catch (Throwable t)
            {
                ErrorProcessing.handle(t);
            }
        }
        searchResults.removePost(post.getPostId());
    }

    // =========================================================================================
    // Issues moved by the API
    // =========================================================================================

    /**
     * Called before the API moves issue: true when the issue has a node in the trees, which
     * moveIssueNode then moves.
     */
    public boolean refreshIfSelected(IssueObject issue)
    {
        movingIssueNode = null;
        if (issue == null)
            return false;
        ForumTreeNode probe = new ForumTreeNode();
        probe.issue = issue;
        probe.nodeKind = ForumTreeNode.NT_ISSUE;
        movingIssueNode = findMatchingNode(probe);
        if (movingIssueNode != null && issueNode != null && issueNode.issue != null
                && issueNode.issue.getInternalId() == issue.getInternalId())
            fireMessage(182);
        return movingIssueNode != null;
    }

    /**
     * Moves the node found by refreshIfSelected under the owner issue now belongs to.
     */
    public void moveIssueNode(IssueObject issue)
    {
        ForumTreeNode node = movingIssueNode;
        movingIssueNode = null;
        if (node == null)
            return;
        if (node.getParent() != null)
            getTopicTree(node).removeNode(node);
        long ownerId = issue.getEffectiveParentId();
        ForumTreeNode owner = findOwnerById(issueTree, ownerId);
        if (owner == null)
            owner = findOwnerById(documentTree, ownerId);
        if (owner != null)
        {
            ForumTopicTree tree = getTopicTree(owner);
            ForumTreeNode moved = new ForumTreeNode();
            moved.issue = issue;
            moved.nodeKind = ForumTreeNode.NT_ISSUE;
            owner.addIssue(moved, tree);
            owner.populateIssues(tree);
        }
        fireMessage(188);
    }

    // =========================================================================================
    // Search
    // =========================================================================================

    public CollaborationSearchHandler getSearchHandler()
    {
        return searchHandler;
    }

    public SearchResults getSearchResults()
    {
        return searchResults;
    }

    /**
     * The search hits on show in the search dialogs.
     */
    public class SearchResults
    {
        private ArrayList results = new ArrayList();

        public void add(Object result)
        {
            if (result != null && !results.contains(result))
                results.add(result);
        }

        public void remove(Object result)
        {
            results.remove(result);
        }

        public void clear()
        {
            results.clear();
        }

        /**
         * The file hit with the given internal id.
         */
        public ForumFileSearchResult findById(long internalId)
        {
            for (Iterator i = results.iterator(); i.hasNext(); )
            {
                Object o = i.next();
                if (o instanceof ForumFileSearchResult && ((ForumFileSearchResult) o).getInternalId() == internalId)
                    return (ForumFileSearchResult) o;
            }
            return null;
        }

        public ForumFileSearchResult findByFileId(long fileId)
        {
            return findById(fileId);
        }

        /**
         * Drops a hit whose document changed, so the next search reads it again, and tells the
         * views.
         */
        public void refresh(ForumFileSearchResult result)
        {
            results.remove(result);
            fireMessage(189);
        }

        /**
         * Opens the issue of a hit in the collaboration workspace.
         */
        public void select(ForumThreadSearchResult result)
        {
            if (result != null)
                searchHandler.activateThread(result);
        }

        void removePost(long postId)
        {
            for (Iterator i = results.iterator(); i.hasNext(); )
            {
                Object o = i.next();
                if (o instanceof ForumPostSearchResult && ((ForumPostSearchResult) o).getInternalId() == postId)
                    i.remove();
            }
        }
    }

    // =========================================================================================
    // Notifications
    // =========================================================================================

    /**
     * While off, changes send no messages; notifyListeners sends one refresh at the end.
     */
    public void setNotificationsEnabled(boolean enabled)
    {
        notificationsEnabled = enabled;
    }

    /**
     * Turns notifications on again and lets the views refresh their data.
     */
    public void notifyListeners()
    {
        notificationsEnabled = true;
        fireMessage(156);
        fireMessage(189);
    }

    private void fireMessage(int id)
    {
        if (!notificationsEnabled)
            return;
        Util.getInstance().getEventManager().fireEvent(this, id);
    }
}
