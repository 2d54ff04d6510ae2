package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.AccessItem;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A PermissionItem associated with a specific Project.
 */
public class ProjectPermissionItem extends PermissionItem {
    /**
     * An empty Locale selects the base bundle, so the permission masks do not change with the
     * platform's default locale.
     */
    private static final ResourceBundle res = ResourceBundle
            .getBundle("com.selsaza.psnext.framework.AccessProjectBundle", new Locale(""));

    /**
     * Read permission for Published version of a project.
     */
    public static final long READ_PUBLISHED = initMasks(res, "Read");

    /**
     * Read permission for Working version of a project.
     */
    public static final long READ_WORKING = initMasks(res, "ReadWorking");

    /**
     * Read permission for cost elements.
     */
    public static final long READ_COST = initMasks(res, "ReadCost");

    /**
     * Permission for the project in the My Work view.
     */
    public static final long MYWORK_ADD_TASK = initMasks(res, "MyWorkRead");

    /**
     * Write permission for a project.
     */
    public static final long WRITE = initMasks(res, "Write");

    /**
     * Write permission for project baselines.
     */
    public static final long WRITE_BASELINE = initMasks(res, "WriteBaseline");

    /**
     * Write permission for cost elements.
     */
    public static final long WRITE_COST = initMasks(res, "WriteCost");

    /**
     * Write permission to change project ACLS.
     */
    public static final long WRITE_PERMISSION = initMasks(res, "WriteACL");

    /**
     * Read permission for Collaboration. Same as READ_ISSUE.
     */
    public static final long READ_COLLAB = initMasks(res, "I1");

    /**
     * Post permission for Collaboration. Same as POST_ISSUE.
     */
    public static final long POST_COLLAB = initMasks(res, "I2");

    /**
     * Initiate permission for Collaboration. Same as INITIATE_ISSUE.
     */
    public static final long INITIATE_COLLAB = initMasks(res, "I3");

    /**
     * Admin permission for Collaboration. Same as ADMIN_ISSUE.
     */
    public static final long ADMIN_COLLAB = initMasks(res, "I4");

    /**
     * Read permission for Documents.
     */
    public static final long READ_DOC = initMasks(res, "D1");

    /**
     * Post permission for Documents.
     */
    public static final long POST_DOC = initMasks(res, "D2");

    /**
     * Initiate permission for Documents.
     */
    public static final long INITIATE_DOC = initMasks(res, "D3");

    /**
     * Admin permission for Documents.
     */
    public static final long ADMIN_DOC = initMasks(res, "D4");

    /**
     * Read permission for Issue.
     */
    public static final long READ_ISSUE = initMasks(res, "I1");

    /**
     * Post permission for Issue.
     */
    public static final long POST_ISSUE = initMasks(res, "I2");

    /**
     * Initiate permission for Issue.
     */
    public static final long INITIATE_ISSUE = initMasks(res, "I3");

    /**
     * Admin permission for Issue.
     */
    public static final long ADMIN_ISSUE = initMasks(res, "I4");

    /**
     * Permission for a project to act as an interlink source.
     */
    public static final long INTERLINK_SOURCE = initMasks(res, "InterlinkSource");

    private com.selsaza.psnext.projectplanner.Project project;

    /**
     * Takes the core project directly. The other constructors unwrap it from the API Project.
     */
    public ProjectPermissionItem(AccessItem item, com.selsaza.psnext.projectplanner.Project proj) {
        super(item);
        project = proj;
    }

    /**
     * Constructor for a ProjectPermission for given project, with default name.
     * 
     * @param acls
     *            list of permissions (see the READ, WRITE constants above).
     * @param proj
     *            the Project to which permission is given.
     * @exception InvalidDataException
     * @exception PSException
     */
    public ProjectPermissionItem(int acls, Project proj) throws InvalidDataException, PSException {
        this(acls, null, proj);
    }

    /**
     * Constructor for a ProjectPermission for given project, with specified name.
     * 
     * @param acls
     *            list of permissions (see the READ, WRITE constants above).
     * @param name
     *            the name for the PermissionItem
     * @param proj
     *            the Project to which permission is given.
     * @exception InvalidDataException
     * @exception PSException
     */
    public ProjectPermissionItem(int acls, String name, Project proj) throws InvalidDataException, PSException {
        super(acls, name);
        // The project must not be null. Otherwise this line throws, and so does
        // getContainingObjsInternalID later.
        project = (com.selsaza.psnext.projectplanner.Project) proj.getWrappedObject();
    }

    /**
     * Get the internal ID of the Project containing this PermissionItem.
     * 
     * @return the internal ID of the Project (as an long).
     */
    @Override
    public long getContainingObjsInternalID() {
        return project.getInternalId();
    }
}
