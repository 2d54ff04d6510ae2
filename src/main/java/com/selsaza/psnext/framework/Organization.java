/*
 * Models one node of an organization tree on top of HierarchicalCategory: an outline code, three
 * manager user ids, a link to a pending re-organization target, a corporate preference set and
 * workflow id, and seven access control lists that drive the current user's rights through
 * hasAccess. Access edits follow a fixed order: saveChangeLists/backupAccess keeps copies, and
 * then applyAccessChanges keeps the edits or cancelAccessChanges/restoreAccess puts the copies
 * back. propagateAccessChanges pushes the changed lists down the subtree. Persistence works two
 * ways: processColumns maps OrganizationTable columns, and writeExternal/readExternal stream the
 * fields in one fixed order. Saving collects the modified nodes into one remote save session in
 * writeList, then sends each node to updateOrgAccess. Nested field classes expose the code, lock
 * date, managers, re-org target, preference set and references to the field engine.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.TableDef;
import com.selsaza.psnext.fieldengine.ComparingField;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDateData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IconProvider;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.NamedDataFlavor;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SlotLinkedList;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.costmgr.CostCategory;
import com.selsaza.psnext.costmgr.CostList;
import com.selsaza.psnext.dbinterface.DBMetaData;
import com.selsaza.psnext.fieldengine.OrganizationProvider;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.projectplanner.LaborAssignment;
import com.selsaza.psnext.projectplanner.NonLaborAssignment;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.setup.PermRolesSetupItem;
import com.selsaza.psnext.util.CollectionExtIterator;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ServletConnection;
import com.selsaza.psnext.util.ServletError;
import com.selsaza.psnext.workflow.WorkFlow;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Collections;
import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the organization tree (the resource breakdown structure): a hierarchical category with an outline
 * code, up to three managers, the access control lists of the resources, cost items, contracts, documents, issues
 * and permissions it holds, the organization it moves to on a re-organization, and its generation number.
 */
public class Organization extends HierarchicalCategory implements OrganizationProvider, IconProvider {
    public static final long serialVersionUID = 2843027613394019123L;

    /**
     * Shared label bundle; every nested field class passes it with its own key ("Code",
     * "Manager_1", "Reorganize_To" ...) to its super constructor.
     */
    public static ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("framework.Organization");

    /**
     * One table definition shared by all organizations and returned by getTableDef; it is built
     * once when the class loads.
     */
    private static final TableDef tableDef = new OrganizationTable();

    /** Category type of organizations (see HierarchicalCategory.getCategoryType). */
    public static final int CATEGORY_TYPE = 13;

    /**
     * Never null: setCode maps null to "" and stores toString() of anything else.
     */
    private String code = "";
    /**
     * Manager ids use 0 for "no manager": findUser returns null for 0, and ManagerField.storeData
     * turns a negative resolved id into 0.
     */
    private long manager1Id;
    private long manager2Id;
    private long manager3Id;
    /**
     * -1 means no re-organization target; setReOrg(null) writes -1, and getReOrg only looks up ids
     * greater than 0.
     */
    private long reOrgId = -1;
    /**
     * Cached target that getReOrg resolves lazily from the pending organization root. getReOrgId
     * prefers its id over reOrgId, and setReOrgId drops it when the ids disagree.
     */
    private transient ReOrganization reOrg;
    /**
     * 0 means no workflow: getWorkFlow returns null without a lookup in that case.
     */
    private long workFlowId;
    /**
     * Milliseconds, or a negative value for no lock date; getLockDate returns null for any
     * negative value.
     */
    private long timesheetLockDate = -1;
    /**
     * 0 means no own preference set; getPreferenceSet then falls back to the parent when asked for
     * the inherited set.
     */
    private long corporatePreferenceSetId;
    private String customName;
    /**
     * Each list starts empty, so the getters, hasAccess and the isXxxPermissionEnabled checks have
     * a list to work on right after construction.
     */
    private AccessControlList resourceAcl = new AccessControlList();
    private AccessControlList contractAcl = new AccessControlList();
    private AccessControlList costAcl = new AccessControlList();
    private AccessControlList issueAcl = new AccessControlList();
    private AccessControlList documentAcl = new AccessControlList();
    private AccessControlList permissionAcl = new AccessControlList();
    private AccessControlList userAcl = new AccessControlList();
    /** Copies of the access lists taken by backupAccess, put back by restoreAccess. */
    private transient AccessControlList[] accessBackup;
    /**
     * Forces hasPendingAccessChanges to report true without comparing lists; copyAccessLists and
     * setAccessModified set it, and restoreAccess and applyAccessChanges clear it.
     */
    private transient boolean accessModified;
    /** The provisional id an import gives the organization until it is saved (0 when none). */
    private transient long temporaryId;

    public Organization() {
        super();
    }

    public Organization(FieldSandbox sandbox, long internalId) {
        super(sandbox, internalId);
    }

    /**
     * The generation becomes the user version through an int cast, so a long outside int range
     * wraps.
     */
    public Organization(FieldSandbox sandbox, long internalId, String name, String description, long parentId,
            String code, long generation) {
        super(sandbox, internalId, name, description, parentId);
        setCode(code);
        setUserVersion((int) generation);
    }

    /**
     * DummyOrganization calls this with a null stream to build a placeholder that carries only an
     * internal id.
     */
    public Organization(ObjectOutput out, long internalId) {
        super(out, internalId);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Hierarchical category
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Indent and outdent (BasicHierarchicalCategory) hand a moved organization the parent it now
     * sits under: its row is written again with its new place.
     */
    public boolean adoptChild(Organization parent) {
        // Always marks the organization modified so its row is written. The result is true only
        // when the current parent category is the given organization, that is, when the move has
        // already taken effect.
        markModified();
        return getParentCategory() == parent;
    }

    public static DataFlavor organizationDataFlavor() {
        // One flavor per StaticContainer: the first call creates it and later calls return the
        // same instance. The flavor carries the data as a byte array under the name
        // "Organization".
        StaticContainer ct = StaticContainer.getCurrentContainer();
        if (ct.organizationDataFlavor == null)
            ct.organizationDataFlavor = new NamedDataFlavor(Organization.class.getName(), byte[].class, "Organization");
        return ct.organizationDataFlavor;
    }

    @Override
    public DataFlavor getDataFlavor() {
        return organizationDataFlavor();
    }

    @Override
    public boolean usesBlobRecords() {
        // Matches processColumns, which handles the OrgObj blob column before the plain columns.
        return true;
    }

    @Override
    public BasicHierarchicalCategory createInstance(FieldSandbox sandbox, long internalId) {
        return new Organization(sandbox, internalId);
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sandbox) {
        return ((Sandbox) sandbox).getOrgFieldList();
    }

    @Override
    public ComparingField getSortField(Sandbox sandbox) {
        return sandbox.getOrgFieldList().sortField;
    }

    @Override
    public BasicHierarchicalCategory loadRemote(long internalId) {
        // Any Throwable, Errors included, is reported through ErrorProcessing and turned into a
        // null result. load() treats null as "keep the current fields".
        try {
            return HCProcessor.requestOrganizationBranch(Client.getDBReqHeader(), Client.getSessionData(), internalId,
                    getSandbox());
        } catch (Throwable ex) {
            ErrorProcessing.report(ex);
            return null;
        }
    }

    @Override
    public boolean isLocalOnly() {
        // No client context means the code runs without a client session, and the organization is
        // then treated as local only.
        return Util.getClientContext() == null;
    }

    @Override
    public Hashtable getIdMapping() {
        // Without a sandbox there is no id map, and null is returned.
        return getSandbox() != null ? getSandbox().getIdMap() : null;
    }

    @Override
    public TableDef getTableDef() {
        return tableDef;
    }

    @Override
    public int getFieldDataProviderId() {
        // The same provider id 7 is passed by the XML manager fields below, tying them to this
        // provider.
        return 7;
    }

    /** The organization of the tree with this internal id, this one included. */
    public Organization findDescendant(long internalId, boolean searchSandbox) {
        // The lookup result is cast to Organization, so a non-Organization node with that id would
        // throw ClassCastException.
        return (Organization) getChildById(internalId, searchSandbox);
    }

    public Organization findById(long internalId, boolean searchSandbox) {
        return findDescendant(internalId, searchSandbox);
    }

    public Organization findByInternalId(long internalId, boolean searchSandbox) {
        return findDescendant(internalId, searchSandbox);
    }

    public HierarchicalCategory findCategory(long internalId, boolean searchSandbox) {
        return findDescendant(internalId, searchSandbox);
    }

    /** The organization of the tree whose full path (or name) is the given one. */
    public Organization getOrganizationByName(String name) {
        // First tries the full path as of every time (Long.MAX_VALUE). If that finds nothing, it
        // scans the descendants for a plain name match and returns the first one in iteration
        // order. For example, "Sales" that is not a full path still finds a descendant named
        // Sales.
        Object found = findByFullName(name, Long.MAX_VALUE);
        if (found instanceof Organization)
            return (Organization) found;
        for (ExtIterator it = descendants(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization && name.equals(((Organization) o).getName()))
                return (Organization) o;
        }
        return null;
    }

    public boolean isDescendantOf(Organization other) {
        // Strict: the organization itself is excluded, whereas isWithin below counts it.
        return other != null && isDescendantOrSelf(other) && other != this;
    }

    public boolean isWithin(Organization other) {
        return other != null && isDescendantOrSelf(other);
    }

    public ExtIterator getChildIterator() {
        return getChildren();
    }

    public Iterator childIterator() {
        return getChildren();
    }

    public ExtIterator subtreeIterator() {
        return getSubtreeIterator();
    }

    public ExtIterator subOrganizationIterator() {
        return getDescendants();
    }

    public int getHierarchyDepth() {
        return getDepth();
    }

    /** The names of the levels fromLevel to toLevel of this organization's path. */
    public String getHierarchyName(int fromLevel, int toLevel) {
        // Long.MAX_VALUE asks for the level names as of every time, not for a past date.
        return getPathRange(fromLevel, toLevel, Long.MAX_VALUE);
    }

    public String getNameAsOf(long when) {
        return getNameForSlot(when);
    }

    public String getNameAt(long when) {
        return getNameForSlot(when);
    }

    public String getDescriptionAt(long when) {
        return getDescriptionFor(when);
    }

    public double getRateAt(long when) {
        return getCostAt(when);
    }

    public ExtIterator getRateIterator() {
        return getCostListIterator();
    }

    public String getPathName() {
        return getFullPath();
    }

    public String getDisplayName() {
        // A non-empty custom name wins. For example, custom "EMEA Ops" over name "Ops" shows "EMEA
        // Ops", while a null or "" custom name shows "Ops".
        return customName != null && customName.length() > 0 ? customName : getName();
    }

    /** The full dotted path (outline name) of the organization, as findOrganization reads it. */
    public String getOutlineName() {
        return getPath();
    }

    public String getShortName() {
        return getName();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////////////////////

    public String getCode() {
        return code;
    }

    public void setCode(Object code) {
        // Takes any object, so a code from a column or field value is stored as its toString();
        // null becomes "".
        this.code = code == null ? "" : code.toString();
    }

    public long getManager1Id() {
        return manager1Id;
    }

    public void setManager1Id(long id) {
        manager1Id = id;
    }

    public long getManager2Id() {
        return manager2Id;
    }

    public void setManager2Id(long id) {
        manager2Id = id;
    }

    public long getManager3Id() {
        return manager3Id;
    }

    public void setManager3Id(long id) {
        manager3Id = id;
    }

    private BasicUser findUser(long id) {
        Sandbox sb = getSandbox();
        // Returns null instead of looking up when the id is 0 or the sandbox or its user list is
        // missing.
        if (id == 0 || sb == null || sb.getUserList() == null)
            return null;
        return (BasicUser) sb.getUserList().findUser(id);
    }

    public BasicUser getManager1User() {
        return getPrimaryManager();
    }

    public BasicUser getManager2User() {
        return getSecondaryManager();
    }

    public BasicUser getManager3User() {
        return getFallbackManager();
    }

    public BasicUser getPrimaryManager() {
        return findUser(manager1Id);
    }

    public BasicUser getSecondaryManager() {
        return findUser(manager2Id);
    }

    public BasicUser getFallbackManager() {
        return findUser(manager3Id);
    }

    /** True when the current user is one of the managers of this organization or of one of its parents. */
    public boolean isManagedByCurrentUser() {
        // No signed-in user means no management at all.
        BasicUser user = Client.getCurrentUser();
        if (user == null)
            return false;
        long id = user.getInternalId();
        // Walks from this organization up through every parent category. Ancestors that are not
        // organizations are skipped, but the walk goes on past them. For example, a user who is
        // manager 2 of a parent is a manager of all its children.
        for (BasicHierarchicalCategory c = this; c != null; c = c.getParentCategory()) {
            if (c instanceof Organization) {
                Organization o = (Organization) c;
                if (id == o.manager1Id || id == o.manager2Id || id == o.manager3Id)
                    return true;
            }
        }
        return false;
    }

    public boolean isMine() {
        return isManagedByCurrentUser();
    }

    public long getReOrgId() {
        // The cached target wins over the stored id so that a target set by setReOrg reports its
        // own id.
        return reOrg != null ? reOrg.getInternalId() : reOrgId;
    }

    public void setReOrgId(long reOrgId) {
        this.reOrgId = reOrgId;
        // Dropping a cache whose id no longer matches makes the next getReOrg resolve the new id.
        if (reOrg != null && reOrg.getInternalId() != reOrgId)
            reOrg = null;
    }

    /** The organization this one moves to on the pending re-organization, or null. */
    public ReOrganization getReOrg() {
        // Resolves only a positive id and only when a pending organization root exists. A failed
        // lookup leaves the cache null, so the lookup runs again on each call.
        if (reOrg == null && reOrgId > 0 && getSandbox() != null && getSandbox().getPendingOrgRoot() != null)
            reOrg = (ReOrganization) getSandbox().getPendingOrgRoot().getChildById(reOrgId, true);
        return reOrg;
    }

    public void setReOrg(ReOrganization reOrg) {
        this.reOrg = reOrg;
        // Keeps the stored id in step with the object, using -1 when the target is cleared.
        this.reOrgId = reOrg != null ? reOrg.getInternalId() : -1;
    }

    public Organization getMappedReOrganization() {
        return getReOrg();
    }

    public long getWorkFlowId() {
        return workFlowId;
    }

    public void setWorkflowId(int workFlowId) {
        // The int argument is widened to the long field.
        this.workFlowId = workFlowId;
    }

    public PlainDate getLockDate() {
        if (timesheetLockDate < 0)
            return null;
        // A new PlainDate is built on each call, so callers may change the result freely.
        PlainDate date = new PlainDate();
        date.setTimeInMillis(timesheetLockDate);
        return date;
    }

    public long getTimesheetLockDate() {
        return timesheetLockDate;
    }

    public void setTimesheetLockDate(long millis) {
        timesheetLockDate = millis;
    }

    public void setGenerationNum(int generation) {
        setUserVersion(generation);
    }

    public CorporatePreferenceSet getPreferenceSet(boolean inherited) {
        Sandbox sb = getSandbox();
        // Only a non-zero own id is looked up in the sandbox; a missing sandbox or an unknown id
        // leaves set null.
        CorporatePreferenceSet set = sb != null && corporatePreferenceSetId != 0
                ? sb.findCorporatePreferenceSetById(corporatePreferenceSetId) : null;
        // With inherited set, the search goes up one Organization parent at a time and stops at
        // the first non-Organization parent. For example, a child with id 0 under a parent holding
        // set X gets X.
        if (set == null && inherited && getParentCategory() instanceof Organization)
            return ((Organization) getParentCategory()).getPreferenceSet(true);
        return set;
    }

    public CorporatePreferenceSet getCorporatePreferenceSet(boolean inherited) {
        return getPreferenceSet(inherited);
    }

    public void setPreferenceSet(CorporatePreferenceSet set) {
        // null clears the own set to id 0, and inherited lookups then fall through to the parent.
        corporatePreferenceSetId = set != null ? set.getInternalId() : 0;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Access control
    ////////////////////////////////////////////////////////////////////////////////

    public AccessControlList getResourceAcl() {
        // The getters here return the live lists, so edits through them change this organization
        // and count toward hasPendingAccessChanges.
        return resourceAcl;
    }

    public AccessControlList getCostAcl() {
        return costAcl;
    }

    public AccessControlList getCostItemAcl() {
        return costAcl;
    }

    public AccessControlList getIssueAcl() {
        return issueAcl;
    }

    public AccessControlList getDocumentAcl() {
        return documentAcl;
    }

    public AccessControlList getPermissionAcl() {
        return permissionAcl;
    }

    public AccessControlList getUserAcl() {
        return userAcl;
    }

    public AccessControlList getResourceAccessList() {
        return resourceAcl;
    }

    public AccessControlList getCostAccessList() {
        return costAcl;
    }

    public AccessControlList getDocumentAccessList() {
        return documentAcl;
    }

    public AccessControlList getIssueAccessList() {
        return issueAcl;
    }

    public AccessControlList getUserAccessList() {
        return userAcl;
    }

    public AccessControlList getPermissionAccessList() {
        return permissionAcl;
    }

    public AccessControlList getAccessControlList() {
        return permissionAcl;
    }

    public AccessControlList getResourceSnapshot() {
        // Snapshots are new lists built from the live ones, so callers can edit them without
        // touching this organization.
        return new AccessControlList(resourceAcl);
    }

    public AccessControlList getCostSnapshot() {
        return new AccessControlList(costAcl);
    }

    public AccessControlList getDocumentSnapshot() {
        return new AccessControlList(documentAcl);
    }

    public AccessControlList getIssueSnapshot() {
        return new AccessControlList(issueAcl);
    }

    /** The access list of a kind: 0 resources, 1 cost items, 2 issues, 3 documents, 4 contracts, 5 users, else permissions. */
    public AccessControlList getAccessListByType(int type) {
        // Type codes: 0 resources, 1 cost items, 2 issues, 3 documents, 4 contracts, 5 users. Any
        // other value, -1 included (as isReadable uses), gives the permission list.
        switch (type) {
        case 0:
            return resourceAcl;
        case 1:
            return costAcl;
        case 2:
            return issueAcl;
        case 3:
            return documentAcl;
        case 4:
            return contractAcl;
        case 5:
            return userAcl;
        default:
            return permissionAcl;
        }
    }

    public AccessControlList getACL(int type) {
        return getAccessListByType(type);
    }

    /**
     * True when the current user has an item in the list, as the server loads only what an access entry allows; in the
     * resource list the item must hold the read right, which the server stores as AllowLaborResRead and loads by.
     */
    private boolean hasAccess(AccessControlList acl) {
        BasicUser user = Client.getCurrentUser();
        // Without a user or a list there is no item, and the answer is false.
        AccessItem item = user != null && acl != null ? acl.findItemForUser(user) : null;
        // The identity test compares against the current resourceAcl field, so only the live
        // resource list requires right 0; a snapshot copy passed in would need only an entry.
        return item != null && (acl != resourceAcl || item.hasRight(0));
    }

    public boolean canAccess(int type) {
        return hasAccess(getAccessListByType(type));
    }

    public boolean canReadCosts() {
        // Reading and writing costs both only test for an entry in the cost list; hasAccess asks
        // for a specific right only on the resource list.
        return hasAccess(costAcl);
    }

    public boolean canWriteCosts() {
        return hasAccess(costAcl);
    }

    public boolean canReadResources() {
        return hasAccess(resourceAcl);
    }

    public boolean canWriteResources() {
        return hasAccess(resourceAcl);
    }

    public boolean canReadContracts() {
        return hasAccess(contractAcl);
    }

    public boolean canWriteContracts() {
        return hasAccess(contractAcl);
    }

    public boolean canManageDocuments() {
        return hasAccess(documentAcl);
    }

    public boolean canManageIssues() {
        return hasAccess(issueAcl);
    }

    public boolean canManageCosts() {
        return hasAccess(costAcl);
    }

    public boolean canManageResources() {
        return hasAccess(resourceAcl);
    }

    public boolean hasDocumentRights() {
        return hasAccess(documentAcl);
    }

    public boolean canCreateUsers() {
        return hasAccess(userAcl);
    }

    public boolean canWriteUserPermissions() {
        return hasAccess(permissionAcl);
    }

    public boolean canSetCostItemPermissions() {
        return hasAccess(permissionAcl);
    }

    public boolean canSetResourcePermissions() {
        return hasAccess(permissionAcl);
    }

    public boolean canSetUserPermissions() {
        return hasAccess(permissionAcl);
    }

    public boolean canEdit() {
        // Editing the organization itself depends on an entry in the permission list.
        return hasAccess(permissionAcl);
    }

    public boolean isMemberEditable() {
        return hasAccess(resourceAcl);
    }

    public boolean isEditable() {
        return canEdit();
    }

    public boolean areCostsEditable() {
        return canWriteCosts();
    }

    public boolean areUsersEditable() {
        return canCreateUsers();
    }

    public boolean isCostVisible() {
        return canReadCosts();
    }

    public boolean isReadable() {
        // canAccess(-1) reaches the permission list through the default case. So an entry in the
        // permission, cost or resource list (the last with right 0) makes the organization
        // readable.
        return canAccess(-1) || canReadCosts() || canWriteResources();
    }

    public boolean isWritable() {
        return canEdit();
    }

    public boolean isAccessible() {
        return isReadable();
    }

    public boolean hasCalendarAccess() {
        // Calendar access follows the resource list and so needs its read right.
        return canWriteResources();
    }

    public boolean isRequestVisible() {
        return canReadContracts();
    }

    /** Keeps copies of the access lists, to be put back by restoreAccess. */
    public void backupAccess() {
        // The order of this array is a contract: 0 resource, 1 contract, 2 cost, 3 issue, 4
        // document, 5 permission, 6 user. restoreAccess, hasPendingAccessChanges and
        // copyAccessFrom all index it this way. A second call replaces the earlier backup.
        accessBackup = new AccessControlList[] { new AccessControlList(resourceAcl), new AccessControlList(contractAcl),
                new AccessControlList(costAcl), new AccessControlList(issueAcl), new AccessControlList(documentAcl),
                new AccessControlList(permissionAcl), new AccessControlList(userAcl) };
    }

    public void restoreAccess() {
        // Without a backup there is nothing to restore, and the current lists and flag are left as
        // they are.
        if (accessBackup == null)
            return;
        // The backup copies themselves become the live lists, which is why the backup is dropped
        // afterwards and a second restore does nothing.
        resourceAcl = accessBackup[0];
        contractAcl = accessBackup[1];
        costAcl = accessBackup[2];
        issueAcl = accessBackup[3];
        documentAcl = accessBackup[4];
        permissionAcl = accessBackup[5];
        userAcl = accessBackup[6];
        accessBackup = null;
        accessModified = false;
    }

    /** An organization provides itself. */
    @Override
    public Organization getOrganization() {
        return this;
    }

    /** Gives this organization copies of the other organization's access lists. */
    public void copyAccessLists(Organization other) {
        // Each list is copied, so later edits on either organization stay separate; the flag makes
        // the copy count as a pending change even without a backup.
        resourceAcl = new AccessControlList(other.resourceAcl);
        contractAcl = new AccessControlList(other.contractAcl);
        costAcl = new AccessControlList(other.costAcl);
        issueAcl = new AccessControlList(other.issueAcl);
        documentAcl = new AccessControlList(other.documentAcl);
        permissionAcl = new AccessControlList(other.permissionAcl);
        userAcl = new AccessControlList(other.userAcl);
        accessModified = true;
    }

    public long getTemporaryId() {
        return temporaryId;
    }

    public void setTemporaryId(long temporaryId) {
        this.temporaryId = temporaryId;
    }

    /** Whether the access lists were changed since saveChangeLists took their copies (or marked changed). */
    public boolean hasPendingAccessChanges() {
        // The explicit flag wins. Without a backup there is nothing to compare, so the answer is
        // the flag (false). Otherwise each list is compared item by item with its backup in the
        // backupAccess order. For example, adding one user to documentAcl after saveChangeLists
        // makes index 4 differ and returns true.
        if (accessModified || accessBackup == null)
            return accessModified;
        AccessControlList[] lists = { resourceAcl, contractAcl, costAcl, issueAcl, documentAcl, permissionAcl, userAcl };
        for (int i = 0; i < lists.length; i++)
            if (lists[i] != null && !lists[i].matchesItems(accessBackup[i]))
                return true;
        return false;
    }

    public boolean isAccessChanged() {
        return hasPendingAccessChanges();
    }

    public void setAccessModified(boolean modified) {
        accessModified = modified;
    }

    public void setAccessDirty(boolean dirty) {
        accessModified = dirty;
    }

    /** Takes the access lists as they are; changed since saveChangeLists, the organization is to be written. */
    public void applyAccessChanges() {
        // The comparison must run before the backup is dropped below; afterwards nothing is left
        // to compare against.
        if (hasPendingAccessChanges())
            markModified();
        // With the backup gone, a later cancelAccessChanges has nothing to put back.
        accessBackup = null;
        accessModified = false;
    }

    public void cancelAccessChanges() {
        restoreAccess();
    }

    /** Copies this organization's access lists, those changed since its backup where it has one, to its descendants (in their place, or beside their own items). */
    public void propagateAccessChanges(boolean overwrite) {
        // Each descendant other than this organization copies from this one; copyAccessFrom reads
        // this organization's backup to find which lists changed.
        for (ExtIterator it = getDescendants(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization && o != this)
                ((Organization) o).copyAccessFrom(this, overwrite);
        }
    }

    public void propagateAccess(boolean overwrite) {
        propagateAccessChanges(overwrite);
    }

    public void copyAccessFrom(Organization other, boolean overwrite) {
        // Without a backup on the source, seven nulls are used, and copyAccess then treats every
        // list as changed and copies all of them.
        AccessControlList[] before = other.accessBackup == null ? new AccessControlList[7] : other.accessBackup;
        resourceAcl = copyAccess(resourceAcl, other.resourceAcl, before[0], overwrite);
        contractAcl = copyAccess(contractAcl, other.contractAcl, before[1], overwrite);
        costAcl = copyAccess(costAcl, other.costAcl, before[2], overwrite);
        issueAcl = copyAccess(issueAcl, other.issueAcl, before[3], overwrite);
        documentAcl = copyAccess(documentAcl, other.documentAcl, before[4], overwrite);
        permissionAcl = copyAccess(permissionAcl, other.permissionAcl, before[5], overwrite);
        userAcl = copyAccess(userAcl, other.userAcl, before[6], overwrite);
        // The descendant is marked modified even when no list changed, so write's collection picks
        // it up.
        markModified();
    }

    private static AccessControlList copyAccess(AccessControlList own, AccessControlList other, AccessControlList before,
            boolean overwrite) {
        // A source list still equal to its backup was not edited, and the descendant keeps its own
        // list unchanged.
        if (before != null && other.matchesItems(before))
            return own;
        // The source is copied first so the descendant never shares the source's list or item
        // collection.
        AccessControlList copy = new AccessControlList(other);
        if (overwrite)
            return copy;
        // Merge mode adds every source item the descendant lacks, in place. For example, own {A}
        // and source {A, B} give own {A, B}; items only the descendant holds stay.
        for (AccessItem item : (Iterable<AccessItem>) copy)
            if (!own.containsItem(item))
                own.addItem(item);
        return own;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Persistence
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processColumns(ProcessColControl control) throws DBInterfaceException {
        // The whole organization, with its document and user lists, travels in the OrgObj blob that
        // HCProcessor.buildOrganizationTree reads.
        processBlobColumn(control, OrganizationTable.orgObj, false);
        setInternalId(processColumn(control, OrganizationTable.internalId, getInternalId(), true));
        setInternalLock(processColumn(control, OrganizationTable.internalLock, getInternalLock(), false));
        setName(processColumn(control, OrganizationTable.name, getName(), false));
        setDescription(processColumn(control, OrganizationTable.description, getDescription(), false));
        setParentId(processColumn(control, OrganizationTable.parentOrgId, getParentId(), false));
        setCode(processColumn(control, OrganizationTable.rbsCode, getCode(), false));
        // The access lists come back from their columns as objects and are cast; a column that
        // yields null is patched below.
        resourceAcl = (AccessControlList) processColumn(control, OrganizationTable.resourceAcl, resourceAcl, false);
        contractAcl = (AccessControlList) processColumn(control, OrganizationTable.racAcl, contractAcl, false);
        costAcl = (AccessControlList) processColumn(control, OrganizationTable.costAcl, costAcl, false);
        issueAcl = (AccessControlList) processColumn(control, OrganizationTable.collabAcl, issueAcl, false);
        permissionAcl = (AccessControlList) processColumn(control, OrganizationTable.permissionsAcl, permissionAcl, false);
        manager1Id = processColumn(control, OrganizationTable.manager1Id, manager1Id, false);
        manager2Id = processColumn(control, OrganizationTable.manager2Id, manager2Id, false);
        manager3Id = processColumn(control, OrganizationTable.manager3Id, manager3Id, false);
        reOrgId = processColumn(control, OrganizationTable.toReOrgId, reOrgId, false);
        workFlowId = processColumn(control, OrganizationTable.workFlowId, workFlowId, false);
        setUserVersion(processColumn(control, OrganizationTable.generationNum, getUserVersion(), false));
        setUserDataBlock((UserDataBlock) processColumn(control, OrganizationTable.fieldDataBlock, getUserDataBlock(), false));
        setCostSlots((SlotLinkedList) processColumn(control, OrganizationTable.cost, getCostSlots(), false));
        // The time scale travels as its ordinal, and setTimeScaleOrdinal turns it back.
        setTimeScaleOrdinal(processColumn(control, OrganizationTable.timeScale, getTimeScale().getOrdinal(), false));
        // Lists that the columns left null are replaced with empty ones, so the five lists read
        // here are never null afterwards.
        if (resourceAcl == null)
            resourceAcl = new AccessControlList();
        if (contractAcl == null)
            contractAcl = new AccessControlList();
        if (costAcl == null)
            costAcl = new AccessControlList();
        if (issueAcl == null)
            issueAcl = new AccessControlList();
        if (permissionAcl == null)
            permissionAcl = new AccessControlList();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A leading int, 1 here, precedes the superclass data. readExternal reads the same fields
        // in exactly this order, so adding or reordering a field must change both methods.
        out.writeInt(1);
        super.writeExternal(out);
        out.writeObject(code);
        out.writeLong(manager1Id);
        out.writeLong(manager2Id);
        out.writeLong(manager3Id);
        // getReOrgId is written rather than the field, so the id of a cached target set by
        // setReOrg is the one saved.
        out.writeLong(getReOrgId());
        out.writeLong(workFlowId);
        out.writeLong(timesheetLockDate);
        out.writeLong(corporatePreferenceSetId);
        out.writeObject(customName);
        out.writeObject(resourceAcl);
        out.writeObject(contractAcl);
        out.writeObject(costAcl);
        out.writeObject(issueAcl);
        out.writeObject(documentAcl);
        out.writeObject(permissionAcl);
        out.writeObject(userAcl);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The leading int is read and discarded, so streams from both writeExternal and
        // DummyOrganization (which writes 0) get past it.
        in.readInt();
        super.readExternal(in);
        code = (String) in.readObject();
        manager1Id = in.readLong();
        manager2Id = in.readLong();
        manager3Id = in.readLong();
        reOrgId = in.readLong();
        workFlowId = in.readLong();
        timesheetLockDate = in.readLong();
        corporatePreferenceSetId = in.readLong();
        customName = (String) in.readObject();
        resourceAcl = (AccessControlList) in.readObject();
        contractAcl = (AccessControlList) in.readObject();
        costAcl = (AccessControlList) in.readObject();
        issueAcl = (AccessControlList) in.readObject();
        documentAcl = (AccessControlList) in.readObject();
        permissionAcl = (AccessControlList) in.readObject();
        userAcl = (AccessControlList) in.readObject();
    }

    @Override
    public void copyFieldsFrom(BasicHierarchicalCategory other) {
        // The superclass copies its own part first, and only an Organization source contributes
        // the fields below.
        super.copyFieldsFrom(other);
        if (other instanceof Organization) {
            Organization o = (Organization) other;
            code = o.code;
            manager1Id = o.manager1Id;
            manager2Id = o.manager2Id;
            manager3Id = o.manager3Id;
            reOrgId = o.reOrgId;
            workFlowId = o.workFlowId;
            timesheetLockDate = o.timesheetLockDate;
            corporatePreferenceSetId = o.corporatePreferenceSetId;
            customName = o.customName;
            // The lists are copied rather than shared, so the two organizations can be edited
            // apart.
            resourceAcl = new AccessControlList(o.resourceAcl);
            contractAcl = new AccessControlList(o.contractAcl);
            costAcl = new AccessControlList(o.costAcl);
            issueAcl = new AccessControlList(o.issueAcl);
            documentAcl = new AccessControlList(o.documentAcl);
            permissionAcl = new AccessControlList(o.permissionAcl);
            userAcl = new AccessControlList(o.userAcl);
        }
    }

    public void copyFrom(Organization other) {
        copyFieldsFrom(other);
    }

    /** Takes the data of an organization record of the layout before 2.0. */
    public void copyFromLegacy(Pre2_0_Organization legacy) {
        // The legacy record is an Organization subclass, so copyFieldsFrom takes its code,
        // managers and lists.
        copyFieldsFrom(legacy);
        setInternalId(legacy.getInternalId());
        // Afterwards the old collaboration list, if one was read, replaces the document and issue
        // lists.
        upgradeLegacyAcl(legacy.getLegacyAcl());
    }

    /** A placeholder for an organization given by its id only (as written to streams), resolved later. */
    public Organization createDummy() {
        // The placeholder keeps only the internal id; writeExternal of DummyOrganization writes
        // nothing else.
        return new DummyOrganization(getInternalId());
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Legacy data, placeholders
    ////////////////////////////////////////////////////////////////////////////////

    private AccessControlList legacyAcl;

    public void setResourceAcl(AccessControlList acl) {
        // The setters here turn null into an empty list, which keeps the no-null rule of the live
        // lists.
        resourceAcl = acl != null ? acl : new AccessControlList();
    }

    public void setCostAcl(AccessControlList acl) {
        costAcl = acl != null ? acl : new AccessControlList();
    }

    public void setDeleteAcl(AccessControlList acl) {
        // setDeleteAcl stores into documentAcl, and setAdminAcl below stores into issueAcl.
        documentAcl = acl != null ? acl : new AccessControlList();
    }

    public void setAdminAcl(AccessControlList acl) {
        issueAcl = acl != null ? acl : new AccessControlList();
    }

    public void setPermissionAcl(AccessControlList acl) {
        permissionAcl = acl != null ? acl : new AccessControlList();
    }

    public AccessControlList getLegacyAcl() {
        return legacyAcl;
    }

    public void setLegacyAcl(AccessControlList acl) {
        legacyAcl = acl;
    }

    /** The collaboration list of the layout before 5.0 gives both the document and the issue lists. */
    public void upgradeLegacyAcl(AccessControlList acl) {
        // null leaves the current document and issue lists in place.
        if (acl == null)
            return;
        // Two separate copies, so a later edit of the document list does not change the issue
        // list.
        documentAcl = new AccessControlList(acl);
        issueAcl = new AccessControlList(acl);
    }

    public SlotLinkedList getSlotList() {
        return getCostSlots();
    }

    /**
     * An organization given by its id only, as written to streams; it is replaced by the sandbox's organization of
     * that id when resolved.
     */
    public static class DummyOrganization extends Organization {
        public static final long serialVersionUID = 1L;

        public DummyOrganization() {
            // -1 stands for a placeholder read later by readExternal, which sets the real id.
            this(-1L);
        }

        public DummyOrganization(long id) {
            super((ObjectOutput) null, id);
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            // Writes only the leading int 0 and the id; readExternal below reads back exactly
            // these two values.
            out.writeInt(0);
            out.writeLong(getInternalId());
        }

        @Override
        public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
            in.readInt();
            setInternalId(in.readLong());
        }
    }

    /** An organization record of the table layout before 2.0, read to convert it. */
    public static class Pre2_0_Organization extends Organization {
        public static final long serialVersionUID = 1L;

        /**
         * The old layout's parent column goes here rather than through setParentId, so callers can
         * map it before linking the tree.
         */
        private long legacyParentId;

        public long getLegacyParentId() {
            return legacyParentId;
        }

        @Override
        public void processColumns(ProcessColControl control) throws DBInterfaceException {
            // Reads only the plain columns of the old layout, with no blob; its collaboration
            // column goes to the legacy list for copyFromLegacy.
            setInternalId(processColumn(control, OrganizationTable.internalId, getInternalId(), true));
            setInternalLock(processColumn(control, OrganizationTable.internalLock, getInternalLock(), false));
            setName(processColumn(control, OrganizationTable.name, getName(), false));
            setDescription(processColumn(control, OrganizationTable.description, getDescription(), false));
            legacyParentId = processColumn(control, OrganizationTable.parentOrgId, legacyParentId, false);
            setCode(processColumn(control, OrganizationTable.rbsCode, getCode(), false));
            setResourceAcl((AccessControlList) processColumn(control, OrganizationTable.resourceAcl, getResourceAcl(), false));
            setCostAcl((AccessControlList) processColumn(control, OrganizationTable.costAcl, getCostAcl(), false));
            setLegacyAcl((AccessControlList) processColumn(control, OrganizationTable.collabAcl, getLegacyAcl(), false));
            setPermissionAcl((AccessControlList) processColumn(control, OrganizationTable.permissionsAcl, getPermissionAcl(), false));
            setManager1Id(processColumn(control, OrganizationTable.manager1Id, getManager1Id(), false));
            setManager2Id(processColumn(control, OrganizationTable.manager2Id, getManager2Id(), false));
            setManager3Id(processColumn(control, OrganizationTable.manager3Id, getManager3Id(), false));
            setUserDataBlock((UserDataBlock) processColumn(control, OrganizationTable.fieldDataBlock, getUserDataBlock(), false));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////

    /** The organization's outline code. */
    public static class OrgCodeField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public OrgCodeField() {
        }

        public OrgCodeField(int providerId, int fieldId, int flags, Sandbox sandbox) {
            super(providerId, fieldId, flags, resourceBundle, "Code", new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The slot is not consulted, because the code has a single value over time.
            return new FieldStringData(sandbox, ((Organization) provider).getCode());
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            ((Organization) provider).setCode(data.toString());
            ((Organization) provider).markModified();
        }
    }

    /** The date up to which the timesheets of the organization's resources are locked. */
    public static class TimesheetLockDateField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public TimesheetLockDateField() {
        }

        public TimesheetLockDateField(int providerId, int fieldId, int flags, Sandbox sandbox) {
            super(providerId, fieldId, flags, resourceBundle, "Timesheet_Lock_Date", new FieldDateData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            return new FieldDateData(sandbox, ((Organization) provider).getTimesheetLockDate());
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            ((Organization) provider).setTimesheetLockDate(((FieldDateData) data).getLongValue());
            ((Organization) provider).markModified();
        }
    }

    /** One of the three managers of the organization, shown by name. */
    public abstract static class ManagerField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ManagerField() {
        }

        public ManagerField(int providerId, int fieldId, int flags, Sandbox sandbox, String key) {
            super(providerId, fieldId, flags, resourceBundle, key, new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        protected abstract long getManagerId(Organization org);

        protected abstract void setManagerId(Organization org, long id);

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The user name is looked up only for a non-zero id with a Sandbox and a user list;
            // otherwise the text is "" while the id still travels in the WithID data.
            long id = getManagerId((Organization) provider);
            BasicUser user = id != 0 && sandbox instanceof Sandbox && ((Sandbox) sandbox).getUserList() != null
                    ? (BasicUser) ((Sandbox) sandbox).getUserList().findUser(id) : null;
            return new FieldStringData.WithID(sandbox, user != null ? user.getName() : "", id);
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            // The user is resolved from the string data against the sandbox. A negative result,
            // meaning no user was found, is stored as 0 (no manager), not as the negative id.
            long id = AccessControlList.resolveInternalId((Sandbox) sandbox, (FieldStringData) data, true);
            setManagerId((Organization) provider, id < 0 ? 0 : id);
            ((Organization) provider).markModified();
        }
    }

    public static class Mgr1Field extends ManagerField {
        public static final long serialVersionUID = 1L;

        public Mgr1Field() {
        }

        public Mgr1Field(int providerId, int fieldId, int flags, Sandbox sandbox) {
            super(providerId, fieldId, flags, sandbox, "Manager_1");
        }

        @Override
        protected long getManagerId(Organization org) {
            return org.getManager1Id();
        }

        @Override
        protected void setManagerId(Organization org, long id) {
            org.setManager1Id(id);
        }
    }

    public static class Mgr2Field extends ManagerField {
        public static final long serialVersionUID = 1L;

        public Mgr2Field() {
        }

        public Mgr2Field(int providerId, int fieldId, int flags, Sandbox sandbox) {
            super(providerId, fieldId, flags, sandbox, "Manager_2");
        }

        @Override
        protected long getManagerId(Organization org) {
            return org.getManager2Id();
        }

        @Override
        protected void setManagerId(Organization org, long id) {
            org.setManager2Id(id);
        }
    }

    public static class Mgr3Field extends ManagerField {
        public static final long serialVersionUID = 1L;

        public Mgr3Field() {
        }

        public Mgr3Field(int providerId, int fieldId, int flags, Sandbox sandbox) {
            super(providerId, fieldId, flags, sandbox, "Manager_3");
        }

        @Override
        protected long getManagerId(Organization org) {
            return org.getManager3Id();
        }

        @Override
        protected void setManagerId(Organization org, long id) {
            org.setManager3Id(id);
        }
    }

    /** The managers as the XML import and export read and write them. */
    public static class XMLMgr1Field extends Mgr1Field {
        public static final long serialVersionUID = 1L;

        public XMLMgr1Field() {
        }

        public XMLMgr1Field(Sandbox sandbox) {
            // Provider 7 is the organization provider id from getFieldDataProviderId; field ids
            // 1003, 1004 and 1005 give the XML forms of managers 1 to 3.
            super(7, 1003, 1, sandbox);
        }
    }

    public static class XMLMgr2Field extends Mgr2Field {
        public static final long serialVersionUID = 1L;

        public XMLMgr2Field() {
        }

        public XMLMgr2Field(Sandbox sandbox) {
            super(7, 1004, 1, sandbox);
        }
    }

    public static class XMLMgr3Field extends Mgr3Field {
        public static final long serialVersionUID = 1L;

        public XMLMgr3Field() {
        }

        public XMLMgr3Field(Sandbox sandbox) {
            super(7, 1005, 1, sandbox);
        }
    }

    /** The organization this one moves to on the pending re-organization, by full path. */
    public static class ToReOrgField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public ToReOrgField() {
        }

        public ToReOrgField(int providerId, int fieldId, int flags, Sandbox sandbox) {
            super(providerId, fieldId, flags, resourceBundle, "Reorganize_To", new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // The target is shown by full path, or "" when there is none.
            Organization reOrg = ((Organization) provider).getReOrg();
            return new FieldStringData(sandbox, reOrg != null ? reOrg.getFullPath() : "");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            String path = data.toString();
            Organization org = (Organization) provider;
            // An empty string clears the target and returns at once.
            if (path.length() == 0) {
                org.setReOrg(null);
                return;
            }
            // The path is searched only under the pending re-organization root. No root, no match
            // or a non-ReOrganization node throws FieldPutDataException carrying the path.
            ReOrganization root = ((Sandbox) sandbox).getPendingOrgRoot();
            Object target = root != null ? root.findByPath(path) : null;
            if (!(target instanceof ReOrganization))
                throw new FieldPutDataException(path);
            org.setReOrg((ReOrganization) target);
            org.markModified();
        }
    }

    /** The corporate preference set of the organization, by name. */
    public static class CorporatePreferenceSetField extends DefaultField {
        public static final long serialVersionUID = 1L;

        public CorporatePreferenceSetField() {
        }

        public CorporatePreferenceSetField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 1, resourceBundle, "Preference_Set", new FieldStringData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public FieldData fetchData(FieldSandbox sandbox, FieldDataProvider provider, Slot slot) {
            // Shows only the organization's own set; an inherited set is not shown here.
            CorporatePreferenceSet set = ((Organization) provider).getPreferenceSet(false);
            return new FieldStringData(sandbox, set != null ? set.getName() : "");
        }

        @Override
        public void storeData(FieldSandbox sandbox, FieldDataProvider provider, FieldData data, Slot slot,
                FieldContext context) throws FieldPutDataException {
            String name = data.toString();
            // An empty name clears the set, while a non-empty name that matches no set throws
            // FieldPutDataException and leaves the old set.
            CorporatePreferenceSet set = name.length() == 0 ? null
                    : ((Sandbox) sandbox).findCorporatePreferenceSetByName(name);
            if (set == null && name.length() > 0)
                throw new FieldPutDataException(name);
            ((Organization) provider).setPreferenceSet(set);
            ((Organization) provider).markModified();
        }
    }

    /** Points from a resource, user or cost item to its organization. */
    public static class OrganizationReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public OrganizationReferenceField() {
        }

        public OrganizationReferenceField(Sandbox sandbox, int providerId, int fieldId) {
            super(providerId, fieldId, 16, resourceBundle, "OrganizationRefFld", new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            return false;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
            // Providers that are not OrganizedPO have no organization, and null is returned.
            return provider instanceof OrganizedPO ? ((OrganizedPO) provider).getOrganization() : null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Candidates are the descendants of the sandbox's root organization, or null when
            // there is no root.
            Organization root = sandbox instanceof Sandbox ? ((Sandbox) sandbox).getRootOrganization() : null;
            return root != null ? root.descendants() : null;
        }
    }

    /** Points from an organization to the cost items of it (and of its descendants for the "all" field). */
    protected abstract static class CostItemReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public CostItemReferenceField() {
        }

        public CostItemReferenceField(int providerId, int fieldId, Sandbox sandbox, String key) {
            super(providerId, fieldId, 16, resourceBundle, key, new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // The list of candidates is rebuilt from the sandbox's cost list on each call.
            return sandbox instanceof Sandbox ? ((Sandbox) sandbox).getCosts().rebuildList() : null;
        }
    }

    public static class AllCostItemReferenceField extends CostItemReferenceField {
        public static final long serialVersionUID = 1L;

        public AllCostItemReferenceField() {
        }

        public AllCostItemReferenceField(int providerId, int fieldId, Sandbox sandbox) {
            super(providerId, fieldId, sandbox, "AllCostItemRefFld");
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
            // All cost items of the organization, as the sandbox's allCosts computes them; the
            // direct field below asks directCosts instead.
            return sandbox instanceof Sandbox ? ((Sandbox) sandbox).allCosts((Organization) provider) : null;
        }
    }

    public static class DirectCostItemReferenceField extends CostItemReferenceField {
        public static final long serialVersionUID = 1L;

        public DirectCostItemReferenceField() {
        }

        public DirectCostItemReferenceField(int providerId, int fieldId, Sandbox sandbox) {
            super(providerId, fieldId, sandbox, "DirectCostItemRefFld");
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
            return sandbox instanceof Sandbox ? ((Sandbox) sandbox).directCosts((Organization) provider) : null;
        }
    }

    /** Points from an organization to the assignments of a report that belong to it. */
    protected abstract static class AssignmentReferenceField extends ReferenceField {
        public static final long serialVersionUID = 1L;

        public AssignmentReferenceField() {
        }

        public AssignmentReferenceField(Sandbox sandbox, int providerId, int fieldId, String key) {
            super(providerId, fieldId, 16, resourceBundle, key, new FieldReferenceData(sandbox),
                    FieldDataOperator.getParentOperator());
        }

        protected abstract Class<?> getAssignmentClass();

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider provider) {
            // Keeps the assignments whose organization is this provider by identity. The full
            // assignment list is rebuilt on every call, so the cost grows with the number of
            // projects and assignments.
            List<Object> result = new ArrayList<Object>();
            for (Object o : getAssignments(sandbox))
                if (o instanceof OrganizedPO && ((OrganizedPO) o).getOrganization() == provider)
                    result.add(o);
            return new CollectionExtIterator(result);
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            return new CollectionExtIterator(getAssignments(sandbox));
        }

        /** The assignments of this field's class in the projects the sandbox holds. */
        private List<Object> getAssignments(FieldSandbox sandbox) {
            // Walks every project of the sandbox and each of its assignments, keeping those of the
            // subclass's assignment class; a sandbox that is not a Sandbox gives an empty list.
            List<Object> all = new ArrayList<Object>();
            if (sandbox instanceof Sandbox)
                for (ExtIterator projects = ((Sandbox) sandbox).getProjects(); projects.hasNext();)
                    for (ExtIterator it = ((Project) projects.next()).getAssignmentIterator(); it.hasNext();) {
                        Object assignment = it.next();
                        if (getAssignmentClass().isInstance(assignment))
                            all.add(assignment);
                    }
            return all;
        }
    }

    public static class ReportSpecificLaborAssignmentReferenceField extends AssignmentReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificLaborAssignmentReferenceField() {
        }

        public ReportSpecificLaborAssignmentReferenceField(Sandbox sandbox, int providerId, int fieldId) {
            super(sandbox, providerId, fieldId, "LaborAssignmentRefFld");
        }

        @Override
        protected Class<?> getAssignmentClass() {
            return LaborAssignment.class;
        }
    }

    public static class ReportSpecificNonLaborAssignmentReferenceField extends AssignmentReferenceField {
        public static final long serialVersionUID = 1L;

        public ReportSpecificNonLaborAssignmentReferenceField() {
        }

        public ReportSpecificNonLaborAssignmentReferenceField(Sandbox sandbox, int providerId, int fieldId) {
            super(sandbox, providerId, fieldId, "NonLaborAssignmentRefFld");
        }

        @Override
        protected Class<?> getAssignmentClass() {
            return NonLaborAssignment.class;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Tree state flags used by the hierarchy manager and the topic tree
    ////////////////////////////////////////////////////////////////////////////////

    /** Set once the organization's profile (its users and resources) has been loaded. */
    public transient boolean profileLoaded;
    /** Set when the organization was looked at (for documents) by the hierarchy manager. */
    public transient boolean checked;
    /** Set when the organization's content changed since it was loaded. */
    public transient boolean changed;
    /** Set when the organization was initialized by the hierarchy manager. */
    public transient boolean initialized;

    /**
     * Transient state is not streamed by writeExternal, so after reading or copying it starts
     * empty, 0 or false.
     */
    private transient LinkedNodeList members;
    private transient List<Object> costCategories;
    private transient long groupId;
    private transient long lastUpdated;
    private transient boolean deleteChildren;
    private transient boolean propagate;
    private transient boolean propagatePermissions;
    private transient boolean pending;
    private transient boolean skipStore;
    private transient LinkedNodeList storeList;

    ////////////////////////////////////////////////////////////////////////////////
    // Short forms used by the cost items
    ////////////////////////////////////////////////////////////////////////////////

    /** True when the current user may change the cost items of this organization. */
    public boolean b_() {
        // Same answer as canWriteCosts.
        return canWriteCosts();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Labels
    ////////////////////////////////////////////////////////////////////////////////

    public long getInternalId2() {
        return getInternalId();
    }

    public long getInternalIdKey() {
        return getInternalId();
    }

    public String getReference() {
        return getOutlineName();
    }

    public String getLevelText(int fromLevel, int toLevel) {
        return getHierarchyName(fromLevel, toLevel);
    }

    public String getLabelPart(int fromLevel, int toLevel) {
        return getHierarchyName(fromLevel, toLevel);
    }

    public String getMaskedName(int fromLevel, int toLevel) {
        return getHierarchyName(fromLevel, toLevel);
    }

    /** The path levels kept by a mask: 0 the name only, 1 the full path, else the first maskType levels. */
    public String maskLabel(int position, int maskType) {
        // Mask 0 keeps the name and mask 1 the full path. Any other value keeps maskType levels
        // from position on; for example, position 2 and maskType 3 give levels 2 to 4.
        if (maskType == 0)
            return getName();
        if (maskType == 1)
            return getFullPath();
        return getHierarchyName(position, position + maskType - 1);
    }

    public int getHeading() {
        return getHierarchyDepth();
    }

    public String getPathAt(long when) {
        return getFullName(when);
    }

    public boolean isValidAt(long when) {
        // An organization counts as valid at a time when it has a name for that time.
        return getNameForSlot(when) != null;
    }

    /** Compares by position in the organization tree. */
    public int compareByOrder(Organization other) {
        // null ranks below any organization; otherwise the position in the tree decides.
        return other == null ? 1 : compareHierarchyPosition(other);
    }

    public Icon getIcon() {
        // A different icon marks organizations that have children.
        return ImageUtil.loadIcon(hasChildren() ? "orgparent.png" : "org.png");
    }

    public WorkFlow getWorkFlow() {
        Sandbox sb = getSandbox();
        // Looked up in the sandbox's workflow list only when there is a sandbox and a non-zero id.
        return sb != null && workFlowId != 0 ? sb.getWorkFlowsNode().getWorkFlowList().findByInternalId(workFlowId) : null;
    }

    public boolean isResourceOrg() {
        // A non-empty resource list is enough. Otherwise the sandbox is asked whether any resource
        // sits directly in this organization, which needs a sandbox.
        return !resourceAcl.isEmpty() || getSandbox() != null && getSandbox().directResources(this).hasNext();
    }

    public boolean isUserOrg() {
        return !userAcl.isEmpty();
    }

    public boolean isCostItemOrg() {
        // Cost categories come from addCostCategory, are transient, and are gone after streaming.
        return !costAcl.isEmpty() || costCategories != null && !costCategories.isEmpty();
    }

    public boolean isCostPermissionEnabled() {
        return !costAcl.isEmpty();
    }

    public boolean isUserPermissionEnabled() {
        return !userAcl.isEmpty();
    }

    public boolean isResourcePermissionEnabled() {
        return !resourceAcl.isEmpty();
    }

    public boolean isDocumentPermissionEnabled() {
        return !documentAcl.isEmpty();
    }

    public boolean isIssuePermissionEnabled() {
        return !issueAcl.isEmpty();
    }

    public AccessControlList getPermissionList() {
        return permissionAcl;
    }

    public AccessControlList getResourcePermissionList() {
        return resourceAcl;
    }

    public AccessControlList getCostItemPermissionList() {
        return costAcl;
    }

    public AccessControlList getDocumentPermissionList() {
        return documentAcl;
    }

    public AccessControlList getIssuePermissionList() {
        return issueAcl;
    }

    /** The key of this organization in the access manager's permissions. */
    public String getPermissionKey() {
        // For example, internal id 42 gives "Organization.42".
        return "Organization." + getInternalId();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////////

    public void addMember(Object member) {
        // The list is created on first use; the same object can be added twice.
        if (members == null)
            members = new LinkedNodeList();
        members.addLast2(member);
    }

    public void clearMembers() {
        // Also empties the linked children that fillTree added, so the tree views drop the members
        // too.
        if (getLinkedChildren() != null)
            getLinkedChildren().clear();
        members = null;
    }

    public void resetMembers() {
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization)
                ((Organization) o).clearMembers();
        }
    }

    public LinkedNodeList getMembers() {
        // Without members a fresh empty list is returned, and adding to it does not store anything
        // in this organization.
        return members != null ? members : new LinkedNodeList();
    }

    /**
     * Files a saved organized object under its organization in this organization tree: it leaves
     * the members of every organization it was filed under and, unless it was deleted, joins the
     * members of its own organization.
     */
    public void update(OrganizedPO po) {
        Organization own = po.getOrganization();
        // A deleted object is taken out of every member list but not filed again.
        boolean deleted = po instanceof PersistentObject
                && ((PersistentObject) po).getDBstate() == PersistentObject.DB_DELETE;
        // Removal goes through every organization of this subtree, since the object's earlier
        // organization is not known.
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization && ((Organization) o).members != null)
                ((Organization) o).members.remove(po);
        }
        // The object joins its own organization even when that organization lies outside this
        // subtree.
        if (!deleted && own != null)
            own.addMember(po);
    }

    /**
     * Refiles the sandbox's users, labor resources and cost items under their organizations in
     * this tree (see update(OrganizedPO)), after many of them changed at once (an import).
     */
    public void update(Sandbox sandbox) {
        // Users, labor resources and cost items are refiled in that order; each iterator is reset
        // before its walk.
        ExtIterator[] lists = { sandbox.getUsers().iterate(), sandbox.getLaborResources().items(),
                sandbox.getCostItems().items() };
        for (int i = 0; i < lists.length; i++) {
            for (lists[i].reset(); lists[i].hasNext();) {
                Object o = lists[i].next();
                if (o instanceof OrganizedPO)
                    update((OrganizedPO) o);
            }
        }
    }

    /**
     * Shows the members of this organization's subtree in trees of it (HCTreeNode lists linked
     * children): each member becomes a linked child of its organization, and the given node (the
     * all-members branch) one of this organization. clearMembers / resetMembers take them away.
     */
    public void fillTree(DefaultMutableTreeNode node) {
        // Each member is linked under the organization that holds it, walking the whole subtree.
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization && ((Organization) o).members != null)
                for (ExtIterator m = ((Organization) o).members.extIterator(); m.hasNext();)
                    ((Organization) o).linkMember(m.next());
        }
        // The given node is linked under this organization after its members.
        linkMember(node);
    }

    private void linkMember(Object member) {
        // The linked children list is created on first use.
        if (getLinkedChildren() == null)
            setLinkedChildren(new HierarchicalCategoryListWithHash());
        addLinkedChild(member);
    }

    public void buildTree(DefaultMutableTreeNode node) {
        fillTree(node);
    }

    public void attachTree(DefaultMutableTreeNode node) {
        fillTree(node);
    }

    public void addCostCategory(CostCategory category) {
        if (costCategories == null)
            costCategories = new ArrayList<Object>();
        // Duplicates, by equals, are not added twice.
        if (!costCategories.contains(category))
            costCategories.add(category);
    }

    public void removeCostCategory(CostCategory category) {
        if (costCategories != null)
            costCategories.remove(category);
    }

    public CostList getCosts() {
        return getSandbox() != null ? getSandbox().getCosts() : null;
    }

    public Iterator costIterator() {
        return getCostListIterator();
    }

    public ExtIterator getPrimaryIterator() {
        return getChildren();
    }

    public ExtIterator getSecondaryIterator() {
        return getDescendants();
    }

    public static ExtIterator iterateOrganizationTree(Organization top) {
        // Collects the tree into a new list, so changes to the tree during iteration do not change
        // what is returned.
        LinkedNodeList nodes = new LinkedNodeList();
        collectNodes(top, nodes);
        return nodes.extIterator();
    }

    /** Maps a category id through a table of re-mapped ids (old id to new id); unmapped ids stay. */
    public static long resolveCategoryId(long id, Hashtable mapping) {
        // Keys are Long objects. For example, with mapping {5 → Long 9}, id 5 gives 9; with {5 → a
        // category of id 12} it gives 12; an id not in the table, or a null table, gives the id
        // back.
        Object mapped = mapping != null ? mapping.get(Long.valueOf(id)) : null;
        if (mapped instanceof BasicHierarchicalCategory)
            return ((BasicHierarchicalCategory) mapped).getInternalId();
        if (mapped instanceof Number)
            return ((Number) mapped).longValue();
        return id;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Access updates
    ////////////////////////////////////////////////////////////////////////////////

    /** Marks the access lists changed or not; a descendant's lists are changed only by propagateAccessChanges. */
    public void updateAccessSelf(boolean modified, boolean updateChildren) {
        // updateChildren is not read: only this organization's flag is set.
        setAccessModified(modified);
    }

    public void updateAccessTree(boolean modified, boolean updateChildren) {
        // Sets the flag on each Organization that the subtree iterator yields.
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization)
                ((Organization) o).updateAccessSelf(modified, false);
        }
    }

    public static void upgradeLegacyList(AccessControlList acl) {
        // null lists are skipped; others are normalized with a null argument.
        if (acl != null)
            acl.normalize(null);
    }

    public static void upgradeLegacyItem(PermRolesSetupItem.RoleItem item) {
        if (item != null)
            item.setFlags(item.getFlags());
    }

    /** Checks this organization's references against the sandbox, noting what must be loaded. */
    public void validateSelf(Sandbox sandbox, ValidateRequirements requirements) {
        // Validates the resource, cost, issue, document and permission lists against the sandbox,
        // collecting needed loads in requirements.
        resourceAcl.validateItems(sandbox, requirements);
        costAcl.validateItems(sandbox, requirements);
        issueAcl.validateItems(sandbox, requirements);
        documentAcl.validateItems(sandbox, requirements);
        permissionAcl.validateItems(sandbox, requirements);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Re-organization
    ////////////////////////////////////////////////////////////////////////////////

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public int getEffectiveTime() {
        // Seconds from the stored milliseconds, cut to an int; for example, 1,500,000 ms gives
        // 1500.
        return (int) (lastUpdated / 1000L);
    }

    /** Moves this organization to the place of the re-organization it maps to, as of the given time. */
    public void applyReOrganization(ReOrganization target, long when) {
        // The link and the time are set even for a null target, which clears the link.
        setReOrg(target);
        setLastUpdated(when);
        if (target != null) {
            // Name, code and managers are taken from the target; the access lists and the parent
            // are left as they are.
            setName(target.getName());
            setCode(target.getCode());
            setManager1Id(target.getManager1Id());
            setManager2Id(target.getManager2Id());
            setManager3Id(target.getManager3Id());
        }
        markModified();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Saving
    ////////////////////////////////////////////////////////////////////////////////

    public void setDeleteChildren(boolean deleteChildren) {
        this.deleteChildren = deleteChildren;
    }

    public boolean shouldDetachChildren2() {
        return deleteChildren;
    }

    public void setPropagate(boolean propagate) {
        this.propagate = propagate;
    }

    public void setPropagatePermissions(boolean propagate) {
        this.propagatePermissions = propagate;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setSkipStore(boolean skipStore) {
        this.skipStore = skipStore;
    }

    public void setLockId(int lockId) {
        setInternalLock(lockId);
    }

    public boolean isDirty() {
        // Dirty when the row changed or the access lists differ from their backup or are flagged.
        return isModified() || isAccessChanged();
    }

    public void markChanged() {
        // Sets the tree flag and marks the row modified.
        changed = true;
        markModified();
    }

    public void setExpandedRecursive(boolean expanded) {
        // Each category of the subtree is expanded or collapsed.
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof BasicHierarchicalCategory)
                ((BasicHierarchicalCategory) o).setExpanded(expanded);
        }
    }

    /** Locks this organization on the server; returns the lock held (0 when it could not be taken). */
    public long tryLock() {
        try {
            // A remote save session holding only the lock request. An empty error list returns the
            // internal lock; errors or any Throwable return 0. A held lock whose value is 0 also
            // reads as failure.
            PersistentObject.RemoteSaveSession rss =
                    beginRemoteSave(Client.getSessionData(), Client.getRequestHeader(), false, null);
            remoteLock(rss);
            return endRemoteSave(rss).isEmpty() ? getInternalLock() : 0;
        } catch (Throwable ex) {
            return 0;
        }
    }

    public int acquireLock() {
        // The meaning is inverted: 0 when the lock was taken and 1 when it was not.
        return tryLock() != 0 ? 0 : 1;
    }

    /**
     * Locks this organization and its subtree; returns 0 when all were locked. An organization the
     * server refuses to lock gives a LockException naming it; a failing request an ExtException.
     */
    public long acquireLocks() throws LockException, ExtException {
        // Each organization gets its own remote session. The first refusal throws LockException
        // naming it, and locks taken before are not undone by this method.
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization) {
                Organization org = (Organization) o;
                PersistentObject.RemoteSaveSession rss =
                        org.beginRemoteSave(Client.getSessionData(), Client.getRequestHeader(), false, null);
                org.remoteLock(rss);
                if (!org.endRemoteSave(rss).isEmpty())
                    throw new LockException(org);
            }
        }
        return 0;
    }

    public void releaseLocks() {
        // Only sets each organization's internal lock value to 0; no request is sent.
        for (ExtIterator it = getSubtreeIterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof Organization)
                ((Organization) o).setInternalLock(0);
        }
    }

    public PersistentObject getLockInfo() {
        return this;
    }

    /** Gets the modified organizations of the subtree ready to be written (this one too when its access lists changed). */
    public void prepareWrite() {
        // An organization with changed access lists is marked modified first, so the collection
        // below includes it.
        if (isAccessChanged())
            markModified();
        // Collects the subtree's organizations into a new store list; write sends this list unless
        // it is cleared.
        storeList = new LinkedNodeList();
        collectNodes(this, storeList, true);
    }

    public void prepareStore(boolean propagate, boolean modifiedOnly) {
        this.propagate = propagate;
        storeList = new LinkedNodeList();
        collectNodes(this, storeList, modifiedOnly);
    }

    /** Writes the prepared organizations to the server (propagating the access lists first when asked, then collecting anew). */
    public void write(boolean propagate, boolean modifiedOnly) throws Throwable {
        // Propagation overwrites the descendants' changed lists and marks them modified. The
        // prepared list is dropped so the collection that follows picks them up.
        if (propagate || this.propagate || propagatePermissions) {
            propagateAccessChanges(true);
            storeList = null;
        }
        if (storeList == null)
            prepareStore(propagate, modifiedOnly);
        // skipStore leaves the prepared list unsent.
        if (!skipStore)
            writeList(storeList, null);
    }

    public void commitWrite() {
        // Clears the prepared list and access backup and the subtree's modified flags; it must run
        // only after write succeeded, or the pending changes are lost.
        storeList = null;
        applyAccessChanges();
        setModifiedRecursive(false);
        pending = false;
    }

    public void storeToServer() throws Throwable {
        // A write error propagates, so commitWrite does not run and the changes stay pending.
        write(false, true);
        commitWrite();
    }

    /** Keeps the access lists as they are before an edit, for cancelAccessChanges to put back. */
    public void saveChangeLists() {
        backupAccess();
    }

    public void saveTreeWithProgress() throws Throwable {
        writeOrganizationTree(this, null);
    }

    /** Saves this organization and returns its internal id. */
    public long saveAndGetId() throws Throwable {
        // Writes only this organization; after an insert the internal id can differ from the one
        // before.
        LinkedNodeList one = new LinkedNodeList();
        one.addLast2(this);
        writeList(one, null);
        return getInternalId();
    }

    /** Reads the organizations of the server into the tree under org (the callers' fresh copy of the tree). */
    public static void saveOrganization(Organization org) throws Throwable {
        // Despite its name this reads from the server: generation -1, not marked persistent, no
        // unassigned node, as of the current time.
        selectOrganizationBlobs(org, -1L, false, null, Util.getCurrentTime());
    }

    public static void save(Organization org) throws Throwable {
        saveOrganization(org);
    }

    /** Reloads this organization's branch from the server. */
    public void load() {
        BasicHierarchicalCategory loaded = loadRemote(getInternalId());
        if (loaded != null)
            copyFieldsFrom(loaded);
    }

    public void refresh() {
        load();
    }

    public void initialize() {
        profileLoaded = false;
        checked = false;
        changed = false;
        initialized = true;
        clearMembers();
    }

    /**
     * Writes the modified organizations of a tree to the server and deletes the given ones.
     */
    public static void writeOrganizationTree(Organization root, LinkedNodeList deleted) throws Throwable {
        // The modified flags are cleared only after writeList returns without an exception.
        LinkedNodeList nodes = new LinkedNodeList();
        collectNodes(root, nodes, true);
        writeList(nodes, deleted);
        root.setModifiedRecursive(false);
    }

    private static void writeList(LinkedNodeList nodes, LinkedNodeList deleted) throws Throwable {
        // The first organization, taken from the written ones or else from the deleted ones, only
        // opens and closes the session; with neither there is no request at all.
        Organization first = null;
        for (ExtIterator it = nodes.extIterator(); first == null && it.hasNext();)
            first = (Organization) it.next();
        if (first == null && deleted != null)
            for (ExtIterator it = deleted.extIterator(); first == null && it.hasNext();)
                first = (Organization) it.next();
        if (first == null)
            return;
        PersistentObject.RemoteSaveSession rss =
                first.beginRemoteSave(Client.getSessionData(), Client.getRequestHeader(), false, null);
        for (ExtIterator it = nodes.extIterator(); it.hasNext();) {
            Organization org = (Organization) it.next();
            // New organizations are inserted and the others updated in the same session as the
            // deletes below.
            if (org.getDBstate() == PersistentObject.DB_CREATE)
                org.remoteInsert(rss, null);
            else
                org.remoteUpdate(rss, null);
        }
        if (deleted != null)
            for (ExtIterator it = deleted.extIterator(); it.hasNext();)
                ((Organization) it.next()).remoteDelete(rss);
        // Server errors end the write with an ExtException holding their text, before any access
        // update is sent.
        ArrayList errors = first.endRemoteSave(rss);
        if (!errors.isEmpty())
            throw new ExtException(
                    ServletError.errListToString(errors, true, true));
        // the server loads by its access table, which the remote save leaves as it was
        for (ExtIterator it = nodes.extIterator(); it.hasNext();) {
            // One extra request per written organization: the header and the organization go out,
            // the response is opened and then closed in finally, even on failure.
            ServletConnection conn = new ServletConnection(Client.getSessionData(), "updateOrgAccess");
            try {
                conn.getRequestStream().writeObject(Client.getRequestHeader());
                conn.getRequestStream().writeObject(it.next());
                conn.closeRequest();
                conn.getResponseReader();
            } finally {
                conn.closeResponse();
            }
        }
    }

    /**
     * Reads the organization records of the server into a tree: the organizations valid at the given time go under
     * root, the ones without a valid parent under unassigned.
     */
    public static void selectOrganizationBlobs(Organization root, long generation, boolean markPersistent,
            Organization unassigned, long when) throws Throwable {
        Sandbox sb = root.getSandbox();
        // Selects the OrgObj blobs of all organizations in one request.
        ServletConnection conn = PersistentObject.beginRemoteBlobSelect(Client.getSessionData(),
                Client.getRequestHeader(), OrganizationTable.orgObj, null);
        List loaded;
        ArrayList errors;
        try {
            loaded = PersistentObject.getRemoteBlobSelectList(conn);
        } finally {
            // The select is always ended, even when reading the list fails, so its errors are
            // collected.
            errors = PersistentObject.endRemoteBlobSelect(conn);
        }
        if (!errors.isEmpty())
            throw new ExtException(
                    ServletError.errListToString(errors, true, true));
        LinkedNodeList nodes = new LinkedNodeList();
        // Each loaded organization gets the root's sandbox before it is merged, so lookups through
        // the sandbox work on it.
        for (Object o : loaded) {
            ((Organization) o).setSandbox(sb);
            nodes.add(o);
        }
        // by internal id, as loadTree reads a tree on the client: the top organization first
        Collections.sort(nodes, new MyIIDComparator());
        mergeIntoList(nodes, root, markPersistent, unassigned);
    }

    public static void selectOrganizationBlobs(Organization root, int generation, boolean markPersistent,
            Organization unassigned, long when) throws Throwable {
        // The int generation is widened and handed to the long overload.
        selectOrganizationBlobs(root, (long) generation, markPersistent, unassigned, when);
    }

    /** Builds the SQL conditions that keep the persons of the organizations the given user may see. */
    public static ArrayList buildPersonFilterClauses(long userId, Sandbox sandbox,
            DBMetaData meta, boolean includeChildren) {
        ArrayList<String> clauses = new ArrayList<String>();
        Organization root = sandbox != null ? sandbox.getRootOrganization() : null;
        // Without a sandbox or root organization the list stays empty.
        if (root == null)
            return clauses;
        String column = PersonTable.ORGANIZATION_ID.getFullName(meta);
        // includeChildren walks the whole subtree; otherwise only the root's direct children are
        // checked.
        for (ExtIterator it = includeChildren ? root.getSubtreeIterator() : root.getChildren(); it.hasNext();) {
            Object o = it.next();
            if (!(o instanceof Organization))
                continue;
            Organization org = (Organization) o;
            // One condition per organization the user manages, such as "<column> = 42"; combining
            // them is left to the caller.
            if (org.manager1Id == userId || org.manager2Id == userId || org.manager3Id == userId)
                clauses.add(column + " = " + org.getInternalId());
        }
        return clauses;
    }

    /** Prepares the organization for the local snapshot: caches dropped, access flags kept or cleared. */
    public void prepareForSnapshot(boolean keepAccess, boolean keepMembers) {
        // Caches go first; the access backup and the member list are dropped unless asked to be
        // kept.
        clearCaches();
        if (!keepAccess)
            accessBackup = null;
        if (!keepMembers)
            members = null;
    }

    /** The form written to streams: a placeholder of its own kind carrying the id (createDummy). */
    public Organization getExternalForm() {
        // The stream form is a DummyOrganization with only this id; the reader must resolve it
        // against its sandbox.
        return createDummy();
    }

    public Organization toTransferCopy() {
        return createDummy();
    }

    public Organization toSerializedForm() {
        return createDummy();
    }

    /** Makes sure the name slots exist up to the given index. */
    public void initPrimarySlot(int index) {
        // Creates an empty name slot list only when none exists, so existing slots are kept.
        if (getNameSlots() == null)
            setNameSlots(new SlotLinkedList());
    }

    public void ensureSecondarySlot(int index) {
        if (getDescriptionSlots() == null)
            setDescriptionSlots(new SlotLinkedList());
    }

    public void ensureTertiarySlot(int index) {
        // Cost slots get the same treatment as the name and description slots above.
        if (getCostSlots() == null)
            setCostSlots(new SlotLinkedList());
    }

    public String getOrgName() {
        // The plain name, without path or custom name.
        return getName();
    }
}
