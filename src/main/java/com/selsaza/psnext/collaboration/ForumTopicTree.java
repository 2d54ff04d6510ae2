/*
 * Builds and indexes the Swing tree model behind the collaboration forum view from ForumTreeNode
 * nodes. populate fills it from the client project cache and the session's portfolio folders, with
 * a portfolio filter branch, a folder branch and a projects root branch; loadOrganizations instead
 * fetches the organization hierarchy on a worker thread and adds a node for the session's root
 * organization. The orgView field, set by the constructors, setOrgView or populate, selects which
 * access level node checks and insertIfVisible use. A separate flat row index (rowToNode,
 * nodeToRow) maps row numbers to nodes; it changes only when rebuildRowIndex runs, so callers must
 * rebuild it after any tree edit before using getRow or getNodeAt.
 */
package com.selsaza.psnext.collaboration;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.framework.BasicPortfolio;
import com.selsaza.psnext.framework.BasicProject;
import com.selsaza.psnext.framework.BasicWorkPackage;
import com.selsaza.psnext.framework.Organization;
import com.selsaza.psnext.framework.Rights;
import com.selsaza.psnext.portfoliocontrol.PortfolioFolder;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.SubTreeExtIterator;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.util.WorkerThreadManager;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public class ForumTopicTree extends DefaultTreeModel
    {
    public static final long serialVersionUID = -4991151101187839750L;
    static public ResourceBundle bundle = ExtResourceBundle.loadBundle("collaboration.ForumTopicTree");

    /**
     * Chooses which access level, organization or other, nodes are given and tested against;
     * several methods also take an orgView parameter that shadows this field.
     */
    private boolean orgView = true;
    
    public void clearChildren(ForumTreeNode node)
        {
        // Removing the first child until none are left avoids indexing into a child list that
        // shrinks on every removal.
        while( node.hasChildren() )
            {
            removeNode( (ForumTreeNode)node.getFirstChild() );
            }
        reload(node);
        }
    
    public void clearChildrenExcept(ForumTreeNode node, ForumTreeNode safeNode)
        {
        // Children are collected first and removed afterwards, so the children() enumeration is
        // not walked while the list it covers is changing.
        LinkedNodeList<ForumTreeNode> removed = new LinkedNodeList<ForumTreeNode>();
        for( Enumeration e = node.children(); e.hasMoreElements(); )
            {
            ForumTreeNode child = (ForumTreeNode) e.nextElement();
            if( child != safeNode )
                {
                removed.add( child );
                }
            }
        for( Iterator i = removed.iterator(); i.hasNext(); )
            {
            ForumTreeNode node2 = (ForumTreeNode) i.next();
            removeNode( node2 );
            }
        // Reloads only the subtree under node, telling listeners its structure changed.
        reload(node);
        }
    
    public ForumTopicTree()
        {
        super(new ForumTreeNode());
        this.orgView = true;
        }
    
    public ForumTopicTree( boolean orgView )
        {
        super(new ForumTreeNode());
        this.orgView = orgView;
        }
    
    public void setOrgView( boolean flag )
        {
        this.orgView = flag;
        }
    
    /**
     * Returns -1 for a node absent from the index: one under a disabled or childless branch, one
     * added after the last rebuildRowIndex, or the root itself, which is never indexed.
     */
    public int getRow( ForumTreeNode node )
        {
        Integer i = (Integer)nodeToRow.get( node );
        if( i == null )
            return -1;
        return i.intValue();
        }
    
    /**
     * Number of rows indexed by the last rebuildRowIndex; 0 until it first runs.
     */
    public int nodeCount = 0;
    
    /**
     * Numbers node's descendants in pre-order starting at row and returns the next free row.
     * Example: children A, which is enabled, allows children and has leaves A1 and A2, and B give
     * A=0, A1=1, A2=2, B=3, and a return value of 4.
     */
    public int indexNodes( ForumTreeNode node, int row )
        {
        boolean allowsChildren;
        boolean isIssue;
        ForumTreeNode child;
        int childCount;
        
        int i;
        int count;
        int added = 0;
        
        allowsChildren = false;
        isIssue = false;
        count = row;
        child = null;
        childCount = 0;
        
        added = 0;
        
        for( i = 0; i < node.getChildCount(); i++ )
            {
            child = (ForumTreeNode)node.getChildAt(i);
            allowsChildren = child.isAllowsChildren();
            isIssue = (child.issue!=null);
            // Every child gets a row, including disabled ones; only the recursion into its own
            // children is conditional.
            rowToNode.put( new Integer(count), (Object)child );
            nodeToRow.put( (Object)child, new Integer(count) );
            count++;
            // An issue node is descended into even when it does not allow children, but a disabled
            // node's children are never numbered.
            if( (allowsChildren || isIssue) && child.isEnabled() )
                {
                count = indexNodes( child, count );
                }
            }
        
        return( count );
        }
    
    public HashMap rowToNode = new HashMap();
    public HashMap nodeToRow = new HashMap();
    
    /**
     * Both maps are cleared first, so rows of removed nodes cannot survive a rebuild.
     */
    public void rebuildRowIndex()
        {
        rowToNode.clear();
        nodeToRow.clear();
        nodeCount = indexNodes( (ForumTreeNode)getRoot(), 0 );
        }
    
    /**
     * Appends branches to the existing root without clearing it, so calling it twice adds a second
     * set unless the root's children are cleared first. The top-level order is the portfolio
     * filter (only when portfolios exist), then the portfolio folder tree (when one is built),
     * then the projects root, which is always added. It always returns true.
     */
    public boolean populate(boolean orgView, boolean privilegedView,
    		                boolean hasMyWorkProjectsRight,
    		                boolean hasViewPrivateProjectsRight, boolean hasPortfolioManagement)
        {
        setOrgView( orgView );

        ForumTreeNode root = (ForumTreeNode)getRoot();

        Set portfolios = Client.getProjectCache().getPortfolios(orgView, privilegedView);
        Set projects = Client.getProjectCache().getProjects(orgView);
        Set workpackages = Client.getProjectCache().getWorkPackages(orgView);
        
        ForumTreeNode myDocuments = null;
        ForumTreeNode myIssues = null;
        ForumTreeNode projectRoot = null;
        
        // With no portfolios there is no filter node, and the portfolio loop below does not run.
        if( portfolios.size() > 0 )
            { // add something to hide underlying nodes
            myDocuments = new ForumTreeNode();
            myDocuments.setChildrenAllowed( true );
            myDocuments.isPortfolioFilter = true;
            myDocuments.setEnabled( false );
            }
        
        // Projects and work packages are attached to projectRoot before projectRoot itself is
        // inserted into the root.
        projectRoot = new ForumTreeNode();
        projectRoot.setChildrenAllowed( true );
        projectRoot.isProjectsRoot = true;
        projectRoot.setEnabled( true );

        for( Iterator i = projects.iterator(); i.hasNext(); )
            {
            BasicProject bp = (BasicProject) i.next();
            addProjectNode(projectRoot, bp, hasMyWorkProjectsRight, hasViewPrivateProjectsRight, hasPortfolioManagement);
            }

        for( Iterator i = portfolios.iterator(); i.hasNext(); )
            {
            BasicPortfolio bp = (BasicPortfolio) i.next();

            ForumTreeNode folder = new ForumTreeNode();
            folder.setName( bp.name );
            folder.setDataId( bp.internalId );
            folder.setChildrenAllowed( true );
            folder.isFilterFolder = true;
            folder.setDocsHidden( false );
            folder.setIssuesHidden( false );
            folder.setEnabled( false);
            folder.setAccessLevel(0, null, orgView); 
            for( Iterator j = bp.children.iterator(); j.hasNext(); )
                {
                BasicProject bproject = (BasicProject) j.next();
                addProjectNode(folder, bproject, hasMyWorkProjectsRight, hasViewPrivateProjectsRight, hasPortfolioManagement);
                }
            // myDocuments is created whenever the portfolio set is non-empty, which is the only
            // case in which this loop body runs, so it is not null here.
            insertNodeInto( folder, myDocuments, myDocuments.getChildCount() );
            }

        if( myDocuments != null )
            {
            insertNodeInto( myDocuments, root, root.getChildCount() );
            }

        ForumTreeNode root2 = buildPortfolioFolderNode(projects, hasMyWorkProjectsRight, hasViewPrivateProjectsRight, hasPortfolioManagement);
        if( root2 != null )
            {
            insertNodeInto( root2, root, root.getChildCount() );
            }
       
        // Work packages go through insertIfVisible inside addWorkPackageNode, but projects are
        // always inserted.
        for( Iterator j = workpackages.iterator(); j.hasNext(); )
            {
            BasicWorkPackage bwp= (BasicWorkPackage) j.next();
            addWorkPackageNode(projectRoot, bwp, hasMyWorkProjectsRight, hasViewPrivateProjectsRight, hasPortfolioManagement);
            }
      
        if( projectRoot != null )
            {
            insertNodeInto( projectRoot, root, root.getChildCount() );
            }
        
        return true;
        }


    
    /**
     * Mirrors the session's portfolio folder hierarchy, limited to folders that hold one of the
     * given projects or are ancestors of such a folder. It returns null when the session has no
     * portfolio root folder or no project's folder is found.
     */
    private ForumTreeNode buildPortfolioFolderNode(Set projects, boolean orgView, boolean hasMyWorkProjectsRight, boolean hasViewPrivateProjectsRight)
        {
        ForumTreeNode root = null;
        PortfolioFolder portfoliosRoot = Util.getSession().getPortfolioRootFolder();
        if( portfoliosRoot != null )
            {
            HashMap folderObjectsByID = new HashMap(); 
            // First pass: groups projects by portFolderID into BasicPortfolio entries and adds an
            // entry with no children for every ancestor folder, so each ancestor gets a node in
            // the second pass.
            for( Iterator i = projects.iterator(); i.hasNext(); )
                {
                BasicProject bp = (BasicProject) i.next();
                Long folderID = new Long(bp.portFolderID);
                BasicPortfolio bpf = (BasicPortfolio) folderObjectsByID.get(folderID);
                if( bpf == null )
                    {
                    // A project whose folder id is not found under the root is left out of this
                    // tree.
                    PortfolioFolder folder = (PortfolioFolder)portfoliosRoot.getFolderById(bp.portFolderID);
                    if( folder != null )
                        {
                        bpf = new BasicPortfolio();
                        bpf.name = folder.getName();
                        bpf.internalId = folder.getInternalId();
                        folderObjectsByID.put(folderID, bpf);
                        bpf.children.add( bp );
                        folder = (PortfolioFolder)folder.getParent();
                        // An ancestor that already has an entry keeps it, along with any projects
                        // recorded in it.
                        while( folder != null )
                            {
                            folderID = new Long(folder.getInternalId());
                            if( !folderObjectsByID.containsKey(folderID) )
                                {
                                bpf = new BasicPortfolio();
                                bpf.name = folder.getName();
                                bpf.internalId = folder.getInternalId();
                                folderObjectsByID.put(folderID, bpf);
                                }
                            
                            folder = (PortfolioFolder)folder.getParent();
                            }
                        }
                    }
                else
                    {
                    // The folder already has an entry, whether created for an earlier project or
                    // as an ancestor, so the project is simply added to it.
                    bpf.children.add( bp );
                    }
                }

            ForumTreeNode filterRoot = null;
            
            // Second pass: walks every folder under the portfolio root, building nodes only for
            // folders that received an entry in the first pass.
            ExtIterator i = new SubTreeExtIterator(Util.getSession().getPortfolioRootFolder());
            HashMap objectsByID = new HashMap();
            i.reset();
            while( i.hasNext() )
                {
                PortfolioFolder folder = (PortfolioFolder)i.next();
                Long folderID = new Long(folder.getInternalId() );
                BasicPortfolio bpf = (BasicPortfolio)folderObjectsByID.get(folderID);
                if( bpf != null )
                    {
                    // Level counts parent hops up to the top folder: 0 for the root folder itself,
                    // 1 for its direct subfolders.
                    int level = 0;
                    TreeNode f = folder.getParent();
                    while( f != null )
                        {
                        level++;
                        f = f.getParent();
                        }
                        
                    // Example: project P sits in folder C, whose parent is B, whose parent is root
                    // R. R at level 0 becomes filterRoot, B at level 1 goes under filterRoot, and
                    // C at level 2 goes under B's node together with P.
                    if( level == 0 )
                        {
                        if( filterRoot != null )
                            {
                            Verify.check(false, "Expected only one level 0 node.");
                            }
                        else
                            {
                            filterRoot = new ForumTreeNode();
                            filterRoot.setChildrenAllowed( true );
                            filterRoot.setName(folder.getName());
                            filterRoot.isProjectsFilter = true;
                            filterRoot.isFilterFolder = true;
                            filterRoot.setEnabled(false);
                            root = filterRoot;
                            for( Iterator j = bpf.children.iterator(); j.hasNext(); )
                                {
                                BasicProject bp = (BasicProject) j.next();
                                addProjectNode(filterRoot, bp, orgView, hasMyWorkProjectsRight, hasViewPrivateProjectsRight);
                                }
                            }
                        }
                    else // level > 0
                        {
                        ForumTreeNode folderNode = new ForumTreeNode();
                        folderNode.setName( bpf.name );
                        folderNode.setDataId( bpf.internalId );
                        folderNode.setChildrenAllowed( true );
                        folderNode.isFilterFolder = true;
                        folderNode.setDocsHidden( false );
                        folderNode.setIssuesHidden( false );
                        folderNode.setEnabled(false);
                        folderNode.setAccessLevel(0, null, this.orgView); 

                        // The level-0 folder is never put in objectsByID, so every level-1 folder
                        // takes the null branch and is placed under filterRoot. A deeper folder
                        // finds its parent's node only if the iterator has yielded that parent
                        // first.
                        PortfolioFolder p = (PortfolioFolder)folder.getParent();
                        ForumTreeNode parentFolderNode = (ForumTreeNode)objectsByID.get(new Long(p.getInternalId()));
                        if( parentFolderNode == null )
                            {
                            Verify.check(level == 1, "Expected level 1 when building portfolio folder tree.");
                            insertNodeInto( folderNode, filterRoot, filterRoot.getChildCount() );
                            }
                        else
                            {
                            insertNodeInto( folderNode, parentFolderNode, parentFolderNode.getChildCount() );
                            }
                        
                        // Registered only after insertion, so that its subfolders can find it as
                        // their parent node.
                        objectsByID.put(folderID, folderNode);
                        
                        for( Iterator j = bpf.children.iterator(); j.hasNext(); )
                            {
                            BasicProject bp = (BasicProject) j.next();
                            addProjectNode(folderNode, bp, orgView, hasMyWorkProjectsRight, hasViewPrivateProjectsRight);
                            }
                        }
                    }
                }
            }
        return( root );
        }
    
    /**
     * Builds a project node in the forum tree based on a basic project.
     *
     * @param node The node to add the passed in project to.
     * @param project The project.
     * @param orgView Whether we are looking at orgs or not.
     */
    public void addProjectNode( ForumTreeNode node, BasicProject project, boolean orgView, boolean privilegedView, boolean viewPrivateProjectsRight)
        {
        // The node's access level comes from the project's ACL, or is 0 without one, always
        // computed for this.orgView. Expansion instead depends on the orgView parameter. The node
        // is inserted through insertNodeInto, never insertIfVisible, so it is always added.
        ForumTreeNode childNode = new ForumTreeNode();
        childNode.setName(project.getName());
        childNode.setDataId(project.mInternalID);
        childNode.setChildrenAllowed(true);
        childNode.isProject = true;
        childNode.project = project;
        childNode.hasCollaborationDocs = project.mHasCollaborationDocs;
        childNode.hasCollaborationIssues = project.mHasCollaborationIssues || project.mHasCollaborationThreads;
        childNode.setDocsHidden(false);
        childNode.setIssuesHidden(false);
        childNode.setEnabled(false);
        if (project.mProjectACL != null)
            {
            childNode.updateAccessLevel(project.mProjectACL, this.orgView);
            }
        else
            {
            childNode.setAccessLevel(0, null, this.orgView); 
            }
        // Example: with the orgView parameter false, privilegedView true and access level 3, a
        // project with no work packages and no private-projects right stays unexpandable even if
        // mHasCollaboration is set; at access level 4 that flag alone makes it expandable.
        boolean allowExpand = project.hasWorkPackages() || viewPrivateProjectsRight;
        if( !orgView && (!privilegedView || (childNode.getAccessLevel(this.orgView)>=4)) )
            {
            allowExpand = allowExpand || project.mHasCollaboration;
            }
        
        if (allowExpand)
            {
            childNode.addDummyNode(this);
            }
        
        insertNodeInto(childNode, node, node.getChildCount());
        }

    /**
     * Builds a workpackage node in the forum tree based on a workpackage.
     *
     * @param node The node to add the passed in workpackage to.
     * @param workPackage The projectplan workpackage.
     * @param orgView Whether we are looking at orgs or not.
     */
    public void addWorkPackageNode(ForumTreeNode node, BasicWorkPackage workPackage, boolean orgView, boolean privilegedView, boolean viewPrivateProjectsRight)
        {
        // The node is stamped with the current time and takes its access levels from the work
        // package's project and read ACLs for this.orgView. It is added through insertIfVisible,
        // so it is dropped under an organization node whose access level is 0.
        ForumTreeNode childNode = new ForumTreeNode();
        childNode.setDate( new Date() );
        childNode.setName(workPackage.toString());
        childNode.setDataId(workPackage.workPackageId);
        childNode.setChildrenAllowed(true);
        childNode.isWorkPackage = true;
        childNode.setDocsHidden(false);
        childNode.setIssuesHidden(false);
        childNode.workPackage = workPackage;
        childNode.hasCollaborationDocs = workPackage.expanded;
        childNode.hasCollaborationIssues = workPackage.dirty || workPackage.loaded;
        childNode.updateAccessLevels(workPackage.projectAcl, workPackage.readAcl, this.orgView);
        // Only here is the node disabled and given a dummy child; otherwise its enabled state
        // stays whatever ForumTreeNode starts with.
        if( (workPackage.selected) && (!orgView) && (!privilegedView || (childNode.getAccessLevel(this.orgView)>=4)) )
            {
            childNode.addDummyNode(this);
            childNode.setEnabled(false);
            }
        if (orgView == true && viewPrivateProjectsRight == true)
            {
            int stop = 357;
            stop++;
            }
        insertIfVisible(childNode, node, node.getChildCount());
        }
    
    /**
     * Builds an organization node for the forum tree based on an organization.
     * This is done for one organization at a time, and this method will call itself
     * recursively for any children.
     *
     * @param node The node to add the passed in organization to.
     * @param organization The organization.
     * @param orgView Whether we are looking at orgs or not.
     */
    public void addOrganization(ForumTreeNode node, Organization organization, boolean orgView, boolean privilegedView)
        {
        // Passing node as rootNode and null as the parent fills the given node in place rather
        // than creating a new one; nothing is inserted at the top level.
        addOrganizationNode(node, null, organization, orgView, privilegedView);
        }
    
    /**
     * Builds an organization node for the forum tree based on an organization.
     * This is done for one organization at a time, and this method will call itself
     * recursively for any children.
     *
     * @param node The node to add the passed in organization to.
     * @param orgview Whether we are looking at orgs or not.
     */
    public void addOrganizationNode(ForumTreeNode rootNode, ForumTreeNode node, Organization organization, boolean orgView, boolean privilegedView)
        {
        // With rootNode given, that node is reused and keeps any organization it already has;
        // otherwise a new node is created for the organization.
        ForumTreeNode childNode;
        if (rootNode != null)
            {
            childNode = rootNode;
            if (childNode.organization == null)
                {
                childNode.organization = organization;
                }
            }
        else
            {
            childNode = new ForumTreeNode(organization);
            childNode.setDate( new Date() );
            childNode.organization = organization;
            childNode.hasCollaborationDocs = organization.checked;
            childNode.hasCollaborationIssues = organization.changed || organization.initialized;
            childNode.setDocsHidden(false);
            childNode.setIssuesHidden(false);
            }
        
        // The field this.orgView picks the ACL: the document ACL in organization view, the issue
        // ACL otherwise. Holding sub-right 67 or 68 respectively forces level 4; without it the
        // node's level comes from the ACL, or is 0 when the ACL is null.
        if (this.orgView)
            {
            if (Client.getCurrentUser().hasSubRight(67))
                {
                childNode.setAccessLevel(4, organization.getDocumentAcl(), true); 
                }
            else if (organization.getDocumentAcl() != null)
                {
                childNode.updateAccessLevel(organization.getDocumentAcl(), true);
                }
            else
                {
                childNode.setAccessLevel(0, null, true);
                }
            }
        else
            {
            if (Client.getCurrentUser().hasSubRight(68))
                {
                childNode.setAccessLevel(4, organization.getIssueAcl(), false);
                }
            else if (organization.getIssueAcl() != null)
                {
                childNode.updateAccessLevel(organization.getIssueAcl(), false);
                }
            else
                {
                childNode.setAccessLevel(0, null, false);
                }
            }
        
        // Children recurse with no rootNode and childNode as parent, so each child organization,
        // complete with its own descendants, is inserted into childNode at the end of its own
        // call.
        if (organization.hasChildren())
            {
            for (Iterator i = organization.getChildren(); i.hasNext(); )
                {
                Organization child = (Organization)i.next();
                addOrganizationNode(null, childNode, child, orgView, privilegedView);
                }
            }
        else if ((organization.profileLoaded) && (!orgView) && (!privilegedView || (childNode.getAccessLevel(this.orgView)>=4)) )
            {
            // A dummy child is added only to organizations without child organizations, and only
            // under the same view and access rule used for projects and work packages.
            childNode.addDummyNode(this);
            }
        
        // The top call made through addOrganization has no parent node, so only recursive calls
        // insert.
        if (node != null)
            {
            insertIfVisible(childNode, node, node.getChildCount());
            }
        }
    
    /**
     * Not a full subtree search: it checks the issuesNode chain first, where each issuesNode is
     * searched the same way, and then only parent's direct children, returning the first one whose
     * issue has that internal id.
     */
    public ForumTreeNode findByInternalId(ForumTreeNode parent, long findId)
        {
        if( parent.issuesNode != null )
            {
            ForumTreeNode node = findByInternalId(parent.issuesNode, findId);
            if( node != null )
                {
                return( node );
                }
            }
        
        for( Enumeration e = parent.children(); e.hasMoreElements(); )
            {
            ForumTreeNode node = (ForumTreeNode)e.nextElement();
            if( (node.issue != null) && (node.issue.getInternalId() == findId) )
                {
                return( node );
                }
            }
        
        return( null );
        }
    
    /**
     * The document node in parent's documents folder whose file id is findId (a file search hit's
     * internal id, a document post's thread id).
     */
    public ForumTreeNode findByWorkPackageId(ForumTreeNode parent, long findId)
        {
        // Only direct children of documentsNode are compared; with no documents folder the result
        // is null.
        if( parent.documentsNode != null )
            {
            for( Enumeration e = parent.documentsNode.children(); e.hasMoreElements(); )
                {
                ForumTreeNode node = (ForumTreeNode)e.nextElement();
                if( (node.file != null) && (node.file.getFileId() == findId) )
                    {
                    return( node );
                    }
                }
            }
        
        return( null );
        }
    
    /**
     * Parent itself is returned on a match without any branch check. Descendants are scanned in
     * depthFirstEnumeration order. When resourceNode is given, a match is returned only if it is
     * on the same branch as resourceNode, and the scan goes on past others.
     */
    public ForumTreeNode findNodeById(ForumTreeNode parent, long findId, ForumTreeNode resourceNode)
        {
        if( parent.dataId == findId )
            return( parent );
        
        for( Enumeration e = parent.depthFirstEnumeration(); e.hasMoreElements(); )
            {
            ForumTreeNode node2 = (ForumTreeNode)e.nextElement();
            if( node2.dataId == findId )
                {
                if( resourceNode != null )
                    {
                    if( node2.isSameBranch( resourceNode ) )
                        {
                        return( node2 );
                        }
                    }
                else
                    {
                    return( node2 );
                    }
                }
            }
        
        return( null );
        }
    
    public void removeNode(ForumTreeNode node)
        {
        // The label is set before the node is detached, so the removed node keeps it.
        node.setLabel("extRemoveNodeFromParent");
        
        ForumTreeNode parent = (ForumTreeNode)node.getParent();
        if (parent == null)
            {
            node.setLabel("weird");
            int stop = 35;
            }
        // removeNodeFromParent notifies tree listeners but does not touch the row index, which
        // stays stale until rebuildRowIndex.
        removeNodeFromParent(node);
        }
    
    /*
     *  Inserts newChild under parentNode unless parentNode is an organization node that
     *  the current user has no access to.
     *  */
    public void insertIfVisible(ForumTreeNode newChild, ForumTreeNode parentNode, int index)
        {
        // A parent that is not an organization always accepts the child, and an organization child
        // is always accepted. Only a non-organization child under an organization parent whose
        // access level for this.orgView is 0 is silently left out.
        if( !parentNode.isOrganization || newChild.isOrganization || parentNode.getAccessLevel(orgView)>0 )
            {
            insertNodeInto(newChild, parentNode, index);
            }
        }
    
    // *******************************************************************************************
    // LOAD ORGANIZATIONS
    // *******************************************************************************************
    // loads the organizations and initializes the tree root
    public boolean loadOrganizations(boolean fullLoad, boolean privilegedView, boolean hasViewPrivateProjectsRight)
        {
        // Returns false only when the worker is cancelled. The fetched hierarchy list is used only
        // to check for emptiness; the nodes themselves are built from the session's root
        // organization.
        ForumTreeNode root = (ForumTreeNode)getRoot();

        // The hierarchy is fetched inside doWork on the manager's worker rather than in the
        // caller, and an interrupted worker returns null.
        WorkerThreadManager manager = new WorkerThreadManager(10000)
            {
            @Override
            public Object doWork(WorkerThreadManager manager)
                {
                manager.setStatusMessage( bundle.getString( "Loading_Collaboration_Organization" ) );
                LinkedNodeList children = Client.getOrgHierarchyManager().getHierarchy(fullLoad);
                if( Thread.interrupted() )
                    {
                    return( null );
                    }
                return( children );
                }
            };
        manager.executeDefault();
        
        if( manager.isCancelled() )
            {
            return( false );
            }
        
        LinkedNodeList children = (LinkedNodeList)manager.getResult();
        
        // With no organizations, a single node flagged noOrgsAvailable is appended to the root,
        // and the method still returns true.
        if( children.size() <= 0 )
            {
            Object parentNode = null;
            ForumTreeNode newChild = new ForumTreeNode();
            newChild.noOrgsAvailable = true;
            insertNodeInto(newChild, root, root.getChildCount());
            return( true );
            }
        
        ((ForumTreeNode)getRoot()).isEnabled();
        
        // An organization root is replaced with a new root for the session's root organization,
        // which drops the old tree. Any other root keeps its children and gets the organization
        // node appended as its last child.
        if (root.isOrganization)
            {
            setRoot( new ForumTreeNode(Util.getSession().getRootOrganization()));
            root = (ForumTreeNode)getRoot();
            root.expanded = true;
            addOrganization(root, Util.getSession().getRootOrganization(), privilegedView, hasViewPrivateProjectsRight);
            }
        else
            {
            ForumTreeNode node = new ForumTreeNode( Util.getSession().getRootOrganization() );
            insertNodeInto(node, root, root.getChildCount());
            addOrganization(node, Util.getSession().getRootOrganization(), privilegedView, hasViewPrivateProjectsRight);
            }

        return( true );
        }
    

    /**
     * Returns null for a row that has no entry in the last rebuilt index, including negative rows
     * and rows at or beyond nodeCount.
     */
    public ForumTreeNode getNodeAt(int nodeIndex)
        {
        Integer index = new Integer(nodeIndex);
        return( (ForumTreeNode)rowToNode.get(index) );
        }
    
    public ForumTreeNode getProjectFolderNode()
        {
        ForumTreeNode root = (ForumTreeNode)getRoot();
        // Breadth-first order returns the shallowest node marked isProjectsRoot, which populate
        // places directly under the root.
        for( Enumeration e = root.breadthFirstEnumeration(); e.hasMoreElements(); )
            {
            ForumTreeNode node2 = (ForumTreeNode)e.nextElement();
            if( node2.isProjectsRoot )
                {
                return( node2 );
                }
            }
        
        // Reached only when no node is marked isProjectsRoot, for example when the tree was filled
        // by loadOrganizations rather than populate.
        Verify.require(false,  "Expected non-null project folder node for tree.");

        return( null );
        }
    }
