package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Represents a permission item pertaining to an Organization.
 */
public class OrganizationPermissionItem extends PermissionItem {
    
    /**
     * The resource bundle.
     */
    public static ResourceBundle res = ExtResourceBundle.load("api.OrganizationPermissionItem");
    
    /**
     * The cost resource bundle.
     */
    private static final ResourceBundle costRes = ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessCostBundle", new Locale(""));
    
    /**
     * The resource resource bundle.
     */
    private static final ResourceBundle resourceRes = ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessResourceBundle", new Locale(""));
    
    /**
     * The collaboration resource bundle.
     */
    private static final ResourceBundle collabRes = ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessOrgCollaborationBundle", new Locale(""));
    
    /**
     * The document resource bundle.
     */
    private static final ResourceBundle docRes = ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessOrgDocBundle", new Locale(""));
    
    /**
     * The issue resource bundle.
     */
    private static final ResourceBundle issueRes = ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessOrgIssueBundle", new Locale(""));
    
    /**
     * The permission resource bundle.
     */
    private static final ResourceBundle permissionRes = ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessOrgSetupBundle", new Locale(""));
    
    /**
     * Read access for resources.
     */
    public static final long READ_RESOURCES = initMasks(resourceRes, "Read");
    
    /**
     * Write access for resources.
     */
    public static final long WRITE_RESOURCES = initMasks(resourceRes, "Write");
    
    /**
     * Write access for resource permissions.
     */
    public static final long WRITE_RESOURCE_PERMISSIONS = initMasks(permissionRes, "Resource");
    
    /**
     * Read access for cost items.
     */
    public static final long READ_COSTITEMS = initMasks(costRes, "Read");
    
    /**
     * Write access for cost items.
     */
    public static final long WRITE_COSTITEMS = initMasks(costRes, "Write");
    
    /**
     * Write access for cost item permissions.
     */
    public static final long WRITE_COSTITEM_PERMISSIONS = initMasks(permissionRes, "Cost");
    
    /**
     * Read access for contracts.
     */
    public static final long READ_CONTRACT = initMasks(resourceRes, "ReadContract");
    
    /**
     * Write access for contracts.
     */
    public static final long WRITE_CONTRACT = initMasks(resourceRes, "WriteContract");
    
    /**
     * Read access for documents.
     */
    public static final long READ_DOC = initMasks(docRes, "CL1");
    
    /**
     * Post access for documents.
     */
    public static final long POST_DOC = initMasks(docRes, "CL2");
    
    /**
     * Initiate access for documents.
     */
    public static final long INITIATE_DOC = initMasks(docRes, "CL3");
    
    /**
     * Administer access for documents.
     */
    public static final long ADMINISTER_DOC = initMasks(docRes, "CL4");
    
    /**
     * Read access for issues.
     */
    public static final long READ_ISSUE = initMasks(issueRes, "CL1");
    
    /**
     * Post access for issues.
     */
    public static final long POST_ISSUE = initMasks(issueRes, "CL2");
    
    /**
     * Initiate access for issues.
     */
    public static final long INITIATE_ISSUE = initMasks(issueRes, "CL3");
    
    /**
     * Administer access for issues.
     */
    public static final long ADMINISTER_ISSUE = initMasks(issueRes, "CL4");
    
    /**
     * Write access for document permissions.
     */
    public static final long WRITE_DOC_PERMISSIONS = initMasks(permissionRes, "Doc");
    
    /**
     * Write access for issue permissions.
     */
    public static final long WRITE_ISSUE_PERMISSIONS = initMasks(permissionRes, "Issue");

    /**
     * The organization to which this permission item belongs.
     */
    private Organization org;
    
    /**
     * The type of list to which this item belongs.
     */
    private int owningListType;


    /**
     * Creates a new OrganizationPermissionItem object.
     * 
     * @param ai the permission to wrap.
     * @param org the organization to which this permission belongs.
     * @param owningListType the type of list to which this item belongs.
     */
    public OrganizationPermissionItem(AccessItem ai, Organization org, int owningListType) {
        // Wraps an existing access item; owningListType selects which checks setPermission
        // applies.
        super(ai);
        this.org = org;
        this.owningListType = owningListType;
    }

    /**
     * Creates a new OrganizationPermissionItem object.
     * 
     * @param type the type of granted permission to which this permission applies.
     * @param org the organization to which this item applies.
     * @throws InvalidDataException if the type is invalid.
     * @throws PSException if an error occurs.
     */
    public OrganizationPermissionItem(int type, Organization org) throws InvalidDataException, PSException {
        // A null grantee name is passed through to the superclass constructor.
        this(type, null, org);
    }
    
    /**
     * Creates a new OrganizationPermissionItem object.
     * 
     * @param type the type of granted permission to which this permission applies.
     * @param granteeName the name of the grantee object.
     * @param org the organization to which this item applies.
     * @throws InvalidDataException if an attribute is invalid.
     * @throws PSException if an error occurs.
     */
    public OrganizationPermissionItem(int type, String granteeName, Organization org) throws InvalidDataException, PSException {
        // owningListType stays 0 here, so setPermission on such an item matches no case and
        // applies no cascade or check.
        super(type, granteeName);
        this.org = org;
    }
    
    /**
     * Returns the database record ID of the containing object.
     * @return the database record ID of the containing object.
     */
    @Override
    public long getContainingObjsInternalID() {
        // Uses the private organization's internal ID as the containing record.
        return org.getOrganization().getInternalId();
    }
    
    /**
     * Sets the permission mask. Setup permissions also grant the matching permissions in the related lists,
     * and lists whose entries stem from setup permissions refuse to lower them.
     */
    @Override
    public void setPermission(long mask) throws PSException {
        AccessItem ai;
        OrganizationPermissionItem newpi;
        // The list types match the values that Organization passes to WrappedACL: 2 setup, 3
        // resources, 4 cost items, 6 documents, 7 issues.
        switch (owningListType) {
            case 2:
                // Granting a setup right also grants the matching right in the related list: an
                // existing entry is raised to 0xFFFF, otherwise a new entry is added. The new item
                // has list type 0, so its own setPermission does not cascade again.
                if ((mask & WRITE_DOC_PERMISSIONS) > 0) {
                    ai = org.getOrganization().getDocumentAcl().findItem(getWrappedAccessItem());
                    if (ai != null) {
                        ai.setMask(0xFFFF);
                    } else {
                        newpi = new OrganizationPermissionItem(getType(), getGranteeString(), getOrg());
                        // Issue masks are read from the issue bundle, so they may differ from
                        // the document masks.
                        newpi.setPermission(ADMINISTER_DOC);
                        getOrg().getDocumentPermissions().add(newpi);
                    }
                }
                if ((mask & WRITE_ISSUE_PERMISSIONS) > 0) {
                    ai = org.getOrganization().getIssueAcl().findItem(getWrappedAccessItem());
                    if (ai != null) {
                        ai.setMask(0xFFFF);
                    } else {
                        newpi = new OrganizationPermissionItem(getType(), getGranteeString(), getOrg());
                        newpi.setPermission(ADMINISTER_ISSUE);
                        getOrg().getIssuePermissions().add(newpi);
                    }
                }
                if ((mask & WRITE_COSTITEM_PERMISSIONS) > 0) {
                    ai = org.getOrganization().getCostAcl().findItem(getWrappedAccessItem());
                    if (ai != null) {
                        ai.setMask(0xFFFF);
                    } else {
                        newpi = new OrganizationPermissionItem(getType(), getGranteeString(), getOrg());
                        newpi.setPermission(WRITE_COSTITEMS);
                        getOrg().getCostItemPermissions().add(newpi);
                    }
                }
                if ((mask & WRITE_RESOURCE_PERMISSIONS) > 0) {
                    ai = org.getOrganization().getResourceAcl().findItem(getWrappedAccessItem());
                    if (ai != null) {
                        ai.setMask(0xFFFF);
                    } else {
                        newpi = new OrganizationPermissionItem(getType(), getGranteeString(), getOrg());
                        newpi.setPermission(WRITE_RESOURCES);
                        getOrg().getResourcePermissions().add(newpi);
                    }
                }
                break;
            case 3:
//              if below resource write level, make sure cannot remove original permission entry.
                if ((mask & WRITE_RESOURCES) != WRITE_RESOURCES) {
                    ai = getOrg().getOrganization().getPermissionAcl().findItem(getWrappedAccessItem());
                    if ( ai != null && ai.hasRight(0) ) {
                        throw new PSException(getOrg(), MessageFormat.format(res.getString("Resource_permissions_cannot"),
                                new Object[]{getGranteeString()}));
                    }
                }
                break;
            case 4:
//              if below cost write level, make sure cannot remove original permission entry.
                if ((mask & WRITE_COSTITEMS) != WRITE_COSTITEMS) {
                    ai = getOrg().getOrganization().getPermissionAcl().findItem(getWrappedAccessItem());
                    if ( ai != null && ai.hasRight(1) ) {
                        throw new PSException(getOrg(), MessageFormat.format(res.getString("Cost_Item_permissions_cannot"),
                                new Object[]{getGranteeString()}));
                    }
                }
                break;
            case 6:
//              if below doc administer level, make sure cannot remove original permission entry.
                if ((mask & ADMINISTER_DOC) != ADMINISTER_DOC) {
                    ai = getOrg().getOrganization().getPermissionAcl().findItem(getWrappedAccessItem());
                    if ( ai != null && ai.hasRight(3) ) {
                        throw new PSException(getOrg(), MessageFormat.format(res.getString("Doc_permissions"),
                                new Object[]{getGranteeString()}));
                    }
                }
                break;
            case 7:
//              if below issue administer level, make sure cannot remove original permission entry.
                if ((mask & ADMINISTER_ISSUE) != ADMINISTER_ISSUE) {
                    ai = getOrg().getOrganization().getPermissionAcl().findItem(getWrappedAccessItem());
                    if ( ai != null && ai.hasRight(2) ) {
                        throw new PSException(getOrg(), MessageFormat.format(res.getString("Issue_permissions"),
                                new Object[]{getGranteeString()}));
                    }
                }
                break;
        }
        // The mask is stored only after the checks and cascades pass; a refusal leaves it
        // unchanged.
        super.setPermission(mask);
    }
    
    /**
     * The organization affected by the permission.
     * @return the organization affected by the permission
     */
    public Organization getOrg() {
        return org;
    }
    
    /**
     * Sets the type of list to which this item belongs.
     * @param owningListType the type of list to which this item belongs
     */
    public void setOwningListType(int owningListType) {
        this.owningListType = owningListType;
    }



}
