/*
 * Represents a permission entry limited to one work package of a project, where the work package
 * is a planner task. The mask constants are built once, when the class loads, by passing keys from
 * the access bundle to initMasks. One constructor path looks up the task by its code in the
 * project's wrapped planner project; the other takes an AccessItem and a task directly. Either
 * way, the task's internal ID serves as the containing object's ID.
 */
package com.selsaza.psnext.api;

import com.selsaza.psnext.framework.AccessItem;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.Locale;
import java.util.ResourceBundle;

public class WorkpackagePermissionItem extends PermissionItem {
    public static final ResourceBundle myres = ExtResourceBundle.loadBundle("api.WorkpackagePermissionItem");
    /**
     * Requested for the root locale rather than the JVM default. It must stay declared above the
     * mask constants, because static initialisers run in textual order and initMasks reads this
     * field.
     */
    private static final ResourceBundle res = 
        ResourceBundle.getBundle("com.selsaza.psnext.framework.AccessProjectWPBundle",new Locale("")); //$NON-NLS-1$ //$NON-NLS-2$
    
    public static final long READ_PUBLISHED = initMasks(res, "Read");
    public static final long READ_WORKING   = initMasks(res, "ReadWorking");
    public static final long READ_COST      = initMasks(res, "ReadCost");
    public static final long MYWORK_ADD_TASK = initMasks(res, "MyWorkRead");
    public static final long WRITE          = initMasks(res, "Write");
    public static final long WRITE_BASELINE = initMasks(res, "WriteBaseline");
    public static final long WRITE_COST     = initMasks(res, "WriteCost");
    public static final long WRITE_PERMISSION = initMasks(res, "WriteACL");

    /**
     * The collaboration, document and issue masks come from short keys in the same bundle. The
     * issue group uses the same keys as the collaboration group.
     */
    public static final long READ_COLLAB    = initMasks(res, "I1");
    public static final long POST_COLLAB    = initMasks(res, "I2");
    public static final long INITIATE_COLLAB = initMasks(res,"I3");
    public static final long ADMIN_COLLAB   = initMasks(res, "I4");
    public static final long READ_DOC    = initMasks(res, "D1");
    public static final long POST_DOC    = initMasks(res, "D2");
    public static final long INITIATE_DOC = initMasks(res,"D3");
    public static final long ADMIN_DOC   = initMasks(res, "D4");
    public static final long READ_ISSUE    = initMasks(res, "I1");
    public static final long POST_ISSUE    = initMasks(res, "I2");
    public static final long INITIATE_ISSUE = initMasks(res,"I3");
    public static final long ADMIN_ISSUE   = initMasks(res, "I4");

    public static final long INTERLINK_SOURCE = initMasks (res, "InterlinkSource");
    
    private com.selsaza.psnext.projectplanner.Task task;
    
    public WorkpackagePermissionItem(int type, Project project, String wpID)
            throws InvalidDataException, PSException {
        this(type, (String) null, project, wpID);
    }

    public WorkpackagePermissionItem(int type, String host, Project project,
            String wpID) throws InvalidDataException, PSException {
        super(type, host);

        // The project must wrap a projectplanner Project, or the cast throws ClassCastException.
        // If no task is found, the null check below throws PSException.
        this.task = 
            ((com.selsaza.psnext.projectplanner.Project) project.getWrappedObject())
                .findTaskByCode(wpID);
        if (this.task == null) {
            throw new PSException(myres.getString("A_Workpackage_with_specified"));
        }
    }
    
    public WorkpackagePermissionItem(AccessItem access, com.selsaza.psnext.projectplanner.Task task) {
        super(access);
        
        this.task = task;
    }
    public long getContainingObjsInternalID() {
        // Relies on the task stored by whichever constructor ran.
        return this.task.getInternalId();
    }

}
