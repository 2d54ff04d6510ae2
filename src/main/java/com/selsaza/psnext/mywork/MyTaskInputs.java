/*
 * Persistent record of one person's inputs on a project task: actual start and finish, actual
 * effort, remaining work, estimated dates, status flags and a user data block. These are read and
 * written column by column in processColumns. The same object serves the field engine as data
 * provider 16: it looks up the related Task through a Sandbox to derive task values, and it finds
 * or stores forum threads keyed by task id. Equality uses rowId, projectId and taskId. The nested
 * MyTaskReferenceField resolves its targets from the sandbox's MyTaskInputs hash.
 */
package com.selsaza.psnext.mywork;

import com.selsaza.psnext.collaboration.BasicForumThread;
import com.selsaza.psnext.collaboration.ForumThread;
import com.selsaza.psnext.collaboration.MutableForumThreadProvider;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.MemoryManagedFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.util.Date;
import java.util.ResourceBundle;

public class MyTaskInputs
        extends PersistentObject
        implements MemoryManagedFieldDataProvider,
            MutableForumThreadProvider
{
    public static ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("mywork.MyTaskInputs");

    public static final long serialVersionUID = -3482291331306538628L;

    public long projectId;
    public long taskId;
    private Date startDate = null;
    public Date actualStart = null;
    private Date finishDate = null;
    public Date scheduledDate = null;
    public Date earlyStart = null;
    public Date earlyFinish = null;
    /**
     * Stored in the personId column, so it identifies the person these inputs belong to.
     */
    public long rowId;
    public int flags = 0;
    /**
     * Starts at -1 until a stored value is loaded.
     */
    public double workValue = -1;
    public double workRemaining = -1;

    /**
     * Both constructors create a block, and processColumns replaces a null block with a new one,
     * so it is non-null after construction or loading.
     */
    public UserDataBlock userData;

    public MyTaskInputs() {
        userData = new UserDataBlock();
    }

    /**
     * Built from a forum thread: the project comes from the thread's parent id, rowId from its
     * user id, and scheduledDate from its modified date; effort values start at -1.
     */
    public MyTaskInputs(BasicForumThread t) {
        projectId = t.getParentId();
        taskId = t.getTaskId();
        startDate = null;
        actualStart = null;
        finishDate = null;
        earlyStart = null;
        earlyFinish = null;
        workValue = -1;
        workRemaining = -1;
        scheduledDate = t.getModifiedDate();
        rowId = t.getUserId();
        flags = 0;
        userData = new UserDataBlock();
    }

    /**
     * Start, actual start and finish are cloned only when the source's date is non-null; a null in
     * the source leaves this object's value unchanged. The early dates are shared by reference,
     * and ids, scheduledDate and flags are not copied.
     */
    public void copyFrom(MyTaskInputs other) {
        if (other.startDate != null)
            startDate = (Date) other.startDate.clone();
        if (other.actualStart != null)
            actualStart = (Date) other.actualStart.clone();
        if (other.finishDate != null)
            finishDate = (Date) other.finishDate.clone();
        workValue = other.workValue;
        workRemaining = other.workRemaining;
        earlyStart = other.earlyStart;
        earlyFinish = other.earlyFinish;
        userData = new UserDataBlock(other.userData);
    }

    @Override
    public String toString() {
        // Always returns an empty string.
        String result = "";
        return result;
    }

    @Override
    public void processColumns( ProcessColControl control ) throws DBInterfaceException {
        // Each call passes the current value and keeps the value returned. The three id columns
        // pass true as the last argument and all other columns pass false.
        rowId = processColumn( control, TaskInputTable.personId, rowId, true );

        projectId = processColumn( control, TaskInputTable.projectId, projectId, true );
        taskId = processColumn( control, TaskInputTable.taskId, taskId, true );
        // startDate is stored in the actualStart column and finishDate in completedDate; the
        // public actualStart field is not part of this mapping.
        startDate = processColumn( control, TaskInputTable.actualStart, startDate, false );
        finishDate = processColumn( control, TaskInputTable.completedDate, finishDate, false );
        workValue = processColumn( control, TaskInputTable.actualEffort, workValue, false );
        workRemaining = processColumn( control, TaskInputTable.remainingEstimate, workRemaining, false );
        // earlyStart is stored in the estimatedFinish column and earlyFinish in estimatedStart;
        // existing rows depend on this pairing.
        earlyStart = processColumn( control, TaskInputTable.estimatedFinish, earlyStart, false );
        earlyFinish = processColumn( control, TaskInputTable.estimatedStart, earlyFinish, false );
        // scheduledDate is the only column handled with processColumnWithDST.
        scheduledDate = processColumnWithDST( control, TaskInputTable.lastUpdateDate, scheduledDate, false );
        flags = processColumn( control, TaskInputTable.status, flags, false );
        userData = (UserDataBlock) processColumn( control, TaskInputTable.userDefinedData, userData, false );
        // Replaces a null block from storage, so getUserDataBlock and validateUserData never
        // receive null after loading.
        if( userData == null )
            userData = new UserDataBlock();
    }

    /**
     * INTERNAL. Defined in FieldDataProvider so the field API can tell what kind of parent referenced fields point to
     *
     * @return Field Data Provider Id
     */
    @Override
    public int getFieldDataProviderId() {
        // Matches the provider id 16 passed by MyTaskReferenceField's constructor, which ties the
        // reference fields to this provider.
        return 16;
    }


    /**
     * INTERNAL. Return the FieldListProvider relevant to this FieldDataProvider.
     */
    @Override
    public FieldListProvider getFieldListProvider( FieldSandbox sandbox ) {
        // The cast requires a Sandbox; any other FieldSandbox implementation throws
        // ClassCastException.
        return ((Sandbox)sandbox).getMyTaskFieldList();
    }

    /**
     * INTERNAL. This provider has no summary iterator.
     */
    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    /**
     * INTERNAL. Field data provider support
     */
    @Override
    public UserDataBlock getUserDataBlock() {
        return userData;
    }

    /**
     * INTERNAL. This object has no internal id.
     *
     * @return always -1
     */
    @Override
    public long getInternalId() {
        return -1;
    }

    /**
     * INTERNAL. This object is not undoable.
     *
     * @return boolean
     */
    @Override
    public boolean isUndoable() {
        return false;
    }

    /*
    *  User Field Reference implementation
    */

    public Task findTask( Sandbox sb )
    {
        // Looks in the sandbox's loaded tasks first and falls back to ProjectHash.findOrLoadTask;
        // returns null when the sandbox is null or neither lookup finds the task.
        Task t = null;
        if( sb != null )
        {
            t = sb.getTask( projectId, taskId, 0 );
            if( t == null )
                t = ProjectHash.findOrLoadTask( sb, projectId, taskId, 0 );
        }
        return t;
    }

    public Project findProject( Sandbox sb )
    {
        if( sb != null )
        {
            Task t = findTask( sb );
            if( t != null )
                return t.getProject();
        }
        return null;
    }

    public boolean isProjectClosed( Sandbox sb )
    {
        Project proj = findProject( sb );
        if( proj != null )
        {
            // Returns false when no project can be found; otherwise it compares the tracking
            // option type with 4.
            return (proj.getTrackingOptions().getType() == 4);
        }
        return false;
    }

    /**
     * The getters below each resolve the task on every call and read one Task accessor: duration
     * reads getMaxAssignmentValue2, ordinal getStart, index getFinish, priority getMinStart, level
     * getLevel, cost getLaborWork, effort getLaborEffort and remaining work getPercentDone. When
     * the task is missing, the long getters other than duration return -1, while duration and the
     * double getters return 0.
     */
    public long getTaskDuration( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getMaxAssignmentValue2();
        return 0;
    }

    public long getTaskOrdinal( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getStart();
        return -1;
    }

    public long getTaskIndex( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getFinish();
        return -1;
    }

    public long getTaskPriority( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getMinStart();
        return -1;
    }

    public long getTaskLevel( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getLevel();
        return -1;
    }

    public double getTaskCost( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getLaborWork();
        return 0;
    }

    public double getTaskEffort( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getLaborEffort();
        return 0;
    }

    public double getTaskRemainingWork( Sandbox sb )
    {
        Task t = findTask( sb );
        if( t != null )
            return t.getPercentDone();
        return 0;
    }


    /**
     * INTERNAL. Convert a date type into a long that can be exposed in the field engine
     *
     * @param dt Date object
     * @return long, -1 if date is null or earlier than 500 ms after the epoch
     */
    public static long dateToMillis(Date dt) {
        // For example, a null date or Date(499) gives -1, while Date(500) gives 500.
        long out;

        if (dt == null)
            out = -1;
        else {
            out = dt.getTime();

            if (out < 500)
                out = -1;
        }

        return out;
    }

    /**
     * INTERNAL. Validates the user data block against the given sandbox.
     */
    public boolean validateUserData(Sandbox sandbox) {
        // Delegates to the block's refresh and passes its result through; userData must be
        // non-null.
        return userData.refresh(sandbox, this);
    }

    @Override
    public ForumThread getThread(Sandbox sb, boolean create) {
        // Looks up the thread by taskId with 0 as the second key. When none is found and create is
        // true, a new thread carrying the project and task ids is returned but not stored;
        // updateThread must be called to store it. Otherwise the result may be null.
        ForumThread ret = sb.getForumThreads().find(sb, taskId, 0);
        if (ret == null) {
            if (create) {
                ret = new ForumThread();
                ret.setProjectId(projectId);
                ret.setTaskId(taskId);
            }
        }

        return ret;
    }

    @Override
    public void updateThread(Sandbox sb, ForumThread thread) {
        // Stored under the same taskId and 0 key that getThread looks up.
        sb.getForumThreads().put(taskId, 0, thread);
    }

    /**
     * Methods that need to be overridden for the Sandbox hash
     */
    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so an instance of a subclass never equals an instance of
        // this class.
        if (this == obj) {
            return true;
        } else if (obj != null && getClass().equals(obj.getClass())) {
            MyTaskInputs other = (MyTaskInputs) obj;

            return (rowId == other.rowId) && (projectId == other.projectId) && (taskId == other.taskId);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int hc = 0;
        // Mixes taskId with rowId shifted left by 16, then folds the high 32 bits into the low
        // ones. projectId is left out, which is consistent with equals because equal objects share
        // taskId and rowId. For example, taskId 5 and rowId 1 give 5 ^ 65536 = 65541.
        long temp = (long) taskId;

        temp ^= (long) rowId << 16;
        temp ^= temp >>> 32;
        hc = (int) temp;

        return hc;
    }

    /**
     * Base class for reference fields whose parent is this provider type (id 16). Subclasses
     * supply getReferencedId, and the target is fetched from the sandbox's MyTaskInputs hash using
     * that id.
     */
    public static abstract class MyTaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 6805925807617500387L;

        public MyTaskReferenceField() {
        }

        public MyTaskReferenceField(Sandbox sb, int dataType, int category, ResourceBundle bundle, String key) {
            super(dataType, category, 16, bundle, key, null,
                    new FieldReferenceData(sb), FieldDataOperator.getParentOperator());
        }

        public abstract long getReferencedId(FieldDataProvider fdp);

        /**
         * INTERNAL
         * Returns the label of this reference field.
         */
        @Override
        public String getLabelName(boolean description) {
            // The same label is returned whatever the description flag is.
            return resourceBundle.getString("_MyTask_");
        }

        @Override
        public boolean isLoop() {
            return true;
        }

        @Override
        public Object resolveTarget(FieldSandbox sandbox, FieldDataProvider fdp) {
            // Returns null for a FieldSandbox that is not a Sandbox, and also when the hash has no
            // entry for the id.
            if (sandbox instanceof Sandbox) {
                Sandbox target = (Sandbox) sandbox;
                return target.getMyTaskInputsHash().get(getReferencedId(fdp));
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox sandbox) {
            // Iterates the sandbox's MyTask field list; a FieldSandbox that is not a Sandbox
            // yields null.
            if (sandbox instanceof Sandbox) {
                Sandbox target = (Sandbox) sandbox;
                return target.getMyTaskFieldList().fieldIterator();
            }
            return null;
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    /**
     * Both setters store the Date reference as given, without cloning.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sandbox) {
        // A new holder is created on every call.
        return new FDPHolder.MyWorkTaskHolder(sandbox, this);
    }

}
