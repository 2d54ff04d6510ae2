/*
 * Shows a tree dialog for choosing performing organizations, labor resources and costs. create
 * builds one node per organization under its parent's node and adds nodes for the resources and
 * costs already in the given list. It then sorts the tree and preselects the nodes matching the
 * list's entries. Two check boxes add or remove further resource and cost nodes. In sandbox mode
 * these come from the sandbox; otherwise they come from server lists loaded once and kept in
 * basicPersons and basicCosts. POHash maps internal ids to nodes and accepts either a Long or any
 * InternalIdProvider as key.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.costmgr.Cost;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.resourcemgr.LaborResource;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtJCheckBox;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.InternalIdProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.fieldengine.FieldListData;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JTree;

public class PerformingOrgsDialog extends CategoryTreeBrowseDialog implements ActionListener {
    /**
     * Root of the tree; when built through create, it is the node of the sandbox's top
     * organization.
     */
    private PerformingOrgNode rootNode;
    /**
     * Holds the organization nodes and the resource and cost nodes made by create, but not nodes
     * added later through the check boxes, so those later nodes are never found as parents.
     */
    private POHash nodeMap;
    private ExtJCheckBox resourceCheckBox = new ExtJCheckBox(PerformingOrgsField.bundle, "ShowResBtn");
    private ExtJCheckBox costCheckBox = new ExtJCheckBox(PerformingOrgsField.bundle, "ShowCostBtn");
    /**
     * Flipped by each toggle before it acts; true means the extra nodes are currently shown.
     */
    private boolean showingResources = false;
    private boolean showingCosts = false;
    /**
     * Cached server lists: null means not loaded yet, and after a failed load they hold an empty
     * list that is not reloaded.
     */
    public List basicPersons = null;
    public List basicCosts = null; 
    public Sandbox sandbox = null;
    public boolean sandboxMode = false; 
    
    public static PerformingOrgsDialog create(Sandbox session, LinkedNodeList poList, ResourceBundle bundle, String title, boolean sandboxMode) {
        POHash phash = new POHash();
        LinkedNodeList selection = new LinkedNodeList();
        // Create the root node, which always represents the top organization
        PerformingOrgNode root = new PerformingOrgNode(session.getTopOrganization());
        phash.putNode(root);
        PerformingOrgNode focus = root;
        // Insert each Organization node under the node of its parent
        ExtIterator orgs = session.getTopOrganization().descendantIterator();
        PerformingOrgNode son;
        PerformingOrgNode mom;
        orgs.reset();
        while (orgs.hasNext()) {
            Organization org = (Organization) orgs.next();
            // An organization is attached only when its parent's node is already in phash, so a
            // child that comes before its parent in the descendant iterator is left out along with
            // its branch.
            if (org.getParent() != null) {
                // Passing the Organization itself works because POHash.get turns an
                // InternalIdProvider key into its id.
                son = (PerformingOrgNode) phash.get(org.getParent());
                if (son != null) {
                    mom = new PerformingOrgNode(org);
                    phash.putNode(mom);
                    son.addChild(mom);
                }
            }
        }
        // Append Orgs' Labor Resources and Costs
        Object item;
        // Only labor resources and costs get new nodes here, each under its organization's node.
        // Organization entries already have nodes, and entries whose organization has no node are
        // dropped.
        if (poList != null) {
            orgs = poList.extIterator();
            orgs.reset();
            while (orgs.hasNext()) {
                item = orgs.next();
                if (item instanceof LaborResource) {
                    LaborResource rez = (LaborResource) item;
                    son = (PerformingOrgNode) phash.getByProvider(rez.getOrganization());
                    if (son != null) {
                        mom = new PerformingOrgNode(rez);
                        phash.putNode(mom);
                        son.addChild(mom);
                    }
                } else if (item instanceof Cost) {
                    Cost cost = (Cost) item;
                    son = (PerformingOrgNode) phash.getByProvider(cost.getOrganization());
                    if (son != null) {
                        mom = new PerformingOrgNode(cost);
                        phash.putNode(mom);
                        son.addChild(mom);
                    }
                }
            }
        }
        // Sort all PerformingOrgNode tree by their user objects
        focus.sortChildren(new MyComparator());
        // Set nodes in the selection that were recreated. Discard nodes from previous selection
        // that have been deleted under the organization node
        selection.clear();
        // Reuses the poList iterator; when poList is null nothing is selected.
        orgs.reset();
        while (poList != null && orgs.hasNext()) {
            // A poList entry whose id has no node, such as a resource dropped above, is not
            // selected.
            son = (PerformingOrgNode) phash.get(orgs.next());
            if (son != null) {
                selection.add(son);
            }
        }
        return new PerformingOrgsDialog(session, focus, phash, selection, bundle, title, sandboxMode);
    }
    /**
     * Orders nodes by their user objects, the same way as PerformingOrgs.PerformingOrgsComparator,
     * and also ranks server-loaded BasicPerson with labor resources and BasicCost with costs.
     * Example: an organization node against a BasicCost node gives -1; pairs not ranked by kind
     * fall back to text comparison.
     */
    public static class MyComparator implements Comparator {
        public MyComparator() {
        }
        @Override
        public int compare(Object son, Object mom) {
//          Compare by type, then by user object.
            int res;
            son = ((PerformingOrgNode) son).getUserObject3();
            mom = ((PerformingOrgNode) mom).getUserObject3();
            if (son instanceof Organization) {
                if (mom instanceof Organization) {
                    res = ((Organization) son).getLevel() - ((Organization) mom).getLevel();
                    if (res != 0) {
                        return res;
                    }
                } else {
                    return -1;
                }
            } else if (son instanceof BasicPerson || son instanceof LaborResource) {
                if (mom instanceof Organization) {
                    return 1;
                } else if (mom instanceof BasicCost || mom instanceof Cost) {
                    return -1;
                }
            } else if (son instanceof BasicCost || son instanceof Cost) {
                if (mom instanceof Organization || mom instanceof BasicPerson || mom instanceof LaborResource) {
                    return 1;
                }
            }
            return Util.compareStrings(son.toString(), mom.toString());
        }
    }
    /**
     * The check boxes go into rows 3 and 4 of the content panel using GridBagConstraints, which
     * only a grid bag layout accepts, hence the assertion. The dialog listens to both boxes.
     */
    public PerformingOrgsDialog(Sandbox session, PerformingOrgNode rootNode, POHash nodeMap, LinkedNodeList selectedNodes, ResourceBundle bundle, String title, boolean sandboxMode) {
        super(true, false, sandboxMode, rootNode, selectedNodes, bundle, title);
        setName("dlgPerformOrgs");
        this.rootNode = rootNode;
        this.nodeMap = nodeMap;
        this.sandbox = session;
        this.sandboxMode = sandboxMode;
        Verify.assertTrue(getContentPanel().getLayout() instanceof ExtGridBagLayout);
        getContentPanel().add(resourceCheckBox, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        getContentPanel().add(costCheckBox, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        resourceCheckBox.addActionListener(this);
        costCheckBox.addActionListener(this);
    }
    /**
     * Removes the children that are instances of clas or clas2 unless they are selected, and
     * searches the other children recursively; the search only continues below organization nodes.
     * Example: unchecking resources with R1 selected and R2 not keeps R1 and removes R2, so the
     * current selection survives.
     */
    private void removeNodesNotOf(PerformingOrgNode focus, Class clas, Class clas2) {
        Object user;
        if (focus.getUserObject3() instanceof Organization) {
            ExtIterator yer = focus.getChildren();
            if (yer != null) {
                yer.reset();
                PerformingOrgNode son;
                while (yer.hasNext()) {
                    son = (PerformingOrgNode) yer.next();
                    user = son.getUserObject3();
                    if (!(clas.isInstance(user) || clas2.isInstance(user))) {
                        removeNodesNotOf(son, clas, clas2);
                    } else {
                        if (getSelection().indexOf(son) < 0) {
                            son.removeFromParent();
                        }
                    }
                }
            }
        }
    }
    /**
     * Respond to the ActionEvents of the resource and cost check boxes.
     * 
     * @param e the event to process.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == resourceCheckBox) {
            toggleResources();
        } else if (e.getSource() == costCheckBox) {
            toggleCosts();
        }
    }
    // Adds nodes for the published persons loaded from the server
    public void addBasicPersonNodes() {
        // Loads only on the first call; later calls reuse basicPersons.
        basicPersons = PerformingOrgs.loadBasicPersons(basicPersons);
        for(Iterator iter = basicPersons.iterator(); iter.hasNext();) {
            PerformingOrgs.OrgBasicPerson bp = (PerformingOrgs.OrgBasicPerson) iter.next();
            // Skips persons whose id is already a node in the tree, because create has already added
            // a node for them.
            if(!containsNodeId(bp.getInternalId()) && !treeContainsNodeId(rootNode, bp.getInternalId())) {
                PerformingOrgNode son;
                // The parent is found by the person's parent id in nodeMap, so a person whose
                // parent has no node there is not shown. When the parent is an organization node,
                // its organization is stored on the person.
                PerformingOrgNode mom = (PerformingOrgNode) nodeMap.getByInternalId(bp.getParentId());
                if(mom != null) {
                    if(PerformingOrgNode.userObjectOf(mom) instanceof Organization) {
                        bp.organization = (Organization) PerformingOrgNode.userObjectOf(mom);
                    }
                    son = new PerformingOrgNode(bp);
                    // New nodes are not added to nodeMap, so unchecking and rechecking builds
                    // fresh nodes for the persons that were removed.
                    mom.addChild(son);
                }
            }
        }
    }
    // Adds nodes for the labor resources of the sandbox
    public void addSandboxResourceNodes() {
        // Considers every labor resource in the sandbox. A resource that is already selected, or
        // already a non-organization node in the tree, is skipped; each new node goes under its
        // organization's node.
        ExtIterator resources = sandbox.getResources().iterateAll();
        PerformingOrgNode son, mom;
        resources.reset();
        while (resources.hasNext()) {
            LaborResource rez = (LaborResource) resources.next();
            if (!containsNodeId(rez.getInternalId()) && !treeContainsNodeId(rootNode, rez.getInternalId())) {
                mom = (PerformingOrgNode) nodeMap.getByInternalId(rez.getOrganization().getInternalId());
                if (mom != null) {
                    son = new PerformingOrgNode(rez);
                    mom.addChild(son);
                }
            }
        }
    }
    // Adds nodes for the current costs loaded from the server
    public void addBasicCostNodes() {
        // Loaded once and reused, as with persons. A cost already selected or in the tree is
        // skipped, and one whose parent id has no node is not shown.
        basicCosts = PerformingOrgs.loadBasicCosts(basicCosts);
        for(Iterator iter = basicCosts.iterator(); iter.hasNext();) {
            PerformingOrgs.OrgBasicCost bc = (PerformingOrgs.OrgBasicCost) iter.next();
            if(!containsNodeId(bc.getInternalId()) && !treeContainsNodeId(rootNode, bc.getInternalId())) {
                PerformingOrgNode mom = (PerformingOrgNode) nodeMap.getByInternalId(bc.getParentId());
                if(mom != null){
                    if(PerformingOrgNode.userObjectOf(mom) instanceof Organization) {
                        bc.organization = (Organization) PerformingOrgNode.userObjectOf(mom);
                    }
                    PerformingOrgNode son = new PerformingOrgNode(bc);
                    mom.addChild(son);
                }
            }
        }
    }
    // Adds nodes for the costs of the sandbox
    public void addSandboxCostNodes() {
        PerformingOrgNode son, mom;
        // Considers every cost in the sandbox and places each under the node of its organization.
        ExtIterator costs = sandbox.getCosts().iterateAll();
        costs.reset();
        while (costs.hasNext()) {
            Cost cost = (Cost) costs.next();
            if (!containsNodeId(cost.getInternalId()) && !treeContainsNodeId(rootNode, cost.getInternalId())) {
                mom = (PerformingOrgNode) nodeMap.getByInternalId(cost.getOrganization().getInternalId());
                if (mom != null) {
                    son = new PerformingOrgNode(cost);
                    mom.addChild(son);
                }
            }
        }
    }
    /**
     * Sandbox mode takes resources from the sandbox, and otherwise from the server list. Children
     * are resorted only after adding, because removal keeps the order of the remaining nodes.
     */
    private void toggleResources() {
        showingResources = !showingResources;
        if (showingResources) {
            if(sandboxMode) { 
                addSandboxResourceNodes();
            } else {
                addBasicPersonNodes();
            }
            rootNode.sortChildren(new MyComparator()); // resort the list
        } else {
            removeNodesNotOf(rootNode, LaborResource.class, BasicPerson.class);
        }
        // The model is told that the whole tree under root changed, and only then is the selection
        // synced, so the sync works on the rebuilt nodes.
        treeModel.nodeStructureChanged(rootNode);
        syncTreeSelection();
    }
    /**
     * Same steps as toggleResources, for costs; unchecking removes unselected Cost and BasicCost
     * nodes.
     */
    private void toggleCosts() {
        showingCosts = !showingCosts;
        if (showingCosts) {
            if(sandboxMode) {
                addSandboxCostNodes();
            } else {
                addBasicCostNodes();
            }
            rootNode.sortChildren(new MyComparator()); // resort the list
        } else {
            removeNodesNotOf(rootNode, Cost.class, BasicCost.class);
        }
        treeModel.nodeStructureChanged(rootNode);
        syncTreeSelection();
    }
    /**
     * The selected entities as the field's cell text: the names of the selected nodes (those of
     * their organizations, resources or costs), joined by the field list separator.
     */
    public String getSelectionText() {
        StringBuffer buffer = new StringBuffer();
        ExtIterator it = getSelection().extIterator();
        it.reset();
        while (it.hasNext()) {
            PerformingOrgNode node = (PerformingOrgNode) it.next();
            // The separator goes only between names; an empty selection gives an empty string.
            if (buffer.length() > 0) {
                buffer.append(FieldListData.separator);
            }
            buffer.append(node.getName());
        }
        return buffer.toString();
    }

    /**
     * Compares ids against the selected nodes only, of any kind, organizations included.
     */
    private boolean containsNodeId(long iid) {
        ExtIterator yer = getSelection().extIterator();
        yer.reset();
        while (yer.hasNext()) {
            PerformingOrgNode pon = (PerformingOrgNode) yer.next();
            if (pon.getInternalId() == iid) {
                return true;
            }
        }
        return false;
    }
    /**
     * Depth-first search below focus. Organization nodes never match, so an organization sharing
     * an id with a person or cost does not hide it; example: a person with id 7 is found even when
     * an organization also has id 7.
     */
    private boolean treeContainsNodeId(PerformingOrgNode focus, long iid) {
        if (!(focus.getUserObject3() instanceof Organization) && focus.getInternalId() == iid) {
            return true;
        }
        ExtIterator yer = focus.getChildren();
        if (yer != null) {
            yer.reset();
            while (yer.hasNext()) {
                if (treeContainsNodeId((PerformingOrgNode) yer.next(), iid)) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public boolean isSelectedIn(Object obj, JTree tree) {
        // A category counts as selected when a selected node has its id; the tree argument is not
        // used.
        if (obj instanceof HierarchicalCategory) {
            return containsNodeId(((HierarchicalCategory) obj).getInternalId());
        } else {
            return false;
        }
    }
    /**
     * Keyed by Long id; putNode replaces an earlier node that has the same id.
     */
    static class POHash extends HashMap {
        public POHash() {
        }
        public void putNode(PerformingOrgNode po) {
            put(new Long(po.getInternalId()), po);
        }
        public Object getByInternalId(long iid) {
            return get(new Long(iid));
        }
        public Object getByProvider(InternalIdProvider iip) {
            return getByInternalId(iip.getInternalId());
        }
        @Override
        public Object get(Object key) {
            // Lets callers pass an entity instead of its id; any other key, such as a Long, goes
            // to the plain map lookup.
            if (key instanceof InternalIdProvider) {
                return getByProvider((InternalIdProvider) key);
            } else {
                return super.get(key);
            }
        }
    }
    /**
     * Wraps one organization, labor resource, cost, BasicPerson or BasicCost, taking the node's id
     * and display name from it. The overrides returning null, -1, true or false, and the empty
     * processColumns, give the node no table, database columns, data flavor or field list.
     */
    public static class PerformingOrgNode extends HierarchicalCategory implements IconProvider {
        private Object userObject;
        public PerformingOrgNode(Organization org) {
            super(null, org.getInternalId(), org.getName());
            userObject = org;
        }
        public PerformingOrgNode(LaborResource rez) {
            super(null, rez.getInternalID(), rez.getName());
            userObject = rez;
        }
        public PerformingOrgNode(Cost cost) {
            super(null, cost.getInternalID(), cost.getCostName());
            userObject = cost;
        }
        public PerformingOrgNode(BasicPerson bPerson) {
            super(null, bPerson.getPersonId(), bPerson.getPersonName().getDisplayName());
            userObject = bPerson;
        }
        public PerformingOrgNode(BasicCost bCost) {
            super(null, bCost.getInternalId(), bCost.getLabel());
            userObject = bCost;
        }
        @Override
        public boolean isLocalOnly() {
            return true;
        }
        @Override
        public ComparingField getSortField(Sandbox session) {
            return null;
        }
        @Override
        public int getFieldDataProviderId() {
            return -1;
        }
        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException {
        }
        @Override
        public boolean usesBlobRecords() {
            return false;
        }
        @Override
        public BasicHierarchicalCategory loadRemote(long iid) {
            return null;
        }
        @Override
        public Hashtable getIdMapping() {
            return null;
        }
        public Object getUserObject3() {
            return userObject;
        }
        @Override
        public DataFlavor getDataFlavor() {
            return null;
        }
        @Override
        public FieldListProvider getFieldListProvider(FieldSandbox session) {
            return null;
        }
        @Override
        public BasicHierarchicalCategory createInstance(FieldSandbox session, long iid) {
            return null;
        }
        @Override
        public TableDef getTableDef() {
            return null;
        }
        @Override
        public Icon getIcon() {
            // Uses the wrapped object's icon when it provides one, and null otherwise.
            if (userObject instanceof IconProvider) {
                return ((IconProvider) userObject).getIcon();
            }
            return null;
        }
        /**
         * Static access to the same object that getUserObject3 returns.
         */
        public static Object userObjectOf(PerformingOrgNode node) {
            return node.userObject;
        }
    }
}
