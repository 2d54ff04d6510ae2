package com.selsaza.psnext.projectplanner;

import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FDPHolder;
import com.selsaza.psnext.fieldengine.Field;
import com.selsaza.psnext.fieldengine.FieldBooleanData;
import com.selsaza.psnext.fieldengine.FieldContext;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldDataProviderProvider;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ResourceBundle;

/**
 * A simple class to hold a task step
 * data without managing any references. These
 * task step objects are conceptually owned
 * by their associated <code>Task</code>.
 */
public class TaskStep implements PermanentFieldDataProvider, Externalizable, PermissionProvider, TaskProvider, ModifyTracker, FieldPermissionProvider {

    /**
     * The resource bundle for this class.
     */
    static public ResourceBundle resourceBundle = ExtResourceBundle.forBaseName("projectplanner.TaskStep");

    // ///// SERIALIZATION ///////////

    static public final long serialVersionUID = -9165498902896785607L;

    /**
     * Externalize a task step object.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A format version number is written first; readExternal reads and discards it, so both
        // methods must keep the same field order after it.
        out.writeInt(1);
        out.writeObject(m_task);
        out.writeObject(m_name);
        out.writeBoolean(m_bStarted);
        out.writeBoolean(m_bFinished);
        m_userData.writeExternal(out);
    }

    /**
     * Internalize a task step object.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The version number is read and ignored; every later field is read in the exact order
        // writeExternal wrote it.
        in.readInt();
        m_task = (Task) in.readObject();
        m_name = (String) in.readObject();
        m_bStarted = in.readBoolean();
        m_bFinished = in.readBoolean();
        // m_userData is never reassigned here, so this reads into the block created by the
        // no-argument constructor that deserialization calls first.
        m_userData.readExternal(in);
    }

    // ////////////////////////////////////
    // CONSTRUCTORS //
    // ////////////////////////////////////

    /**
     * Creates a new task step
     */
    public TaskStep() {
        // Deserialization requires this public no-argument constructor; with a null sandbox no
        // field validation runs.
        this(null, null);
    }

    /**
     * Creates a task step needing data validation against the sandbox schema.
     * 
     * @param sb
     * @param t
     */
    public TaskStep(Sandbox sb, Task t) {
        m_task = t;
        // The name starts as an empty string rather than null, because setName calls m_name.equals
        // and would throw on null.
        m_name = "";
        m_bStarted = false;
        m_bFinished = false;
        m_userData = new UserDataBlock();
        // Validation runs only when a sandbox is given and validation is globally enabled.
        if (sb != null && Util.isDebug()) {
            FieldSandboxUtilities.validateFields(sb, this);
        }
    }

    /**
     * Copy constructor
     * 
     * @param obj
     */
    public TaskStep(TaskStep obj) {
        // The owning task is shared, not copied, so the copy still reports to the same task; only
        // the user data block is cloned.
        m_task = obj.m_task;
        m_name = obj.m_name;
        m_bStarted = obj.m_bStarted;
        m_bFinished = obj.m_bFinished;
        m_userData = (UserDataBlock) obj.m_userData.clone();
    }

    /**
     * TaskSteps always support undo
     */
    @Override
    public boolean isUndoable() {
        return true;
    }
    
    /**
     * Returns a (deep) clone of this TaskStep.
     * 
     * @return Object
     */
    @Override
    public Object clone() {
        return new TaskStep(this);
    }

    /**
     * For display purposes only.
     * 
     * @return String
     */
    @Override
    public String toString() {
        return resourceBundle.getString("TaskStepNameTxt");
    }

    /**
     * Returns fieldData provider identifier.
     */
    @Override
    public int getFieldDataProviderId() {
        // Provider id 4 matches the first argument passed to the field constructors below, which
        // tie those fields to task steps.
        return 4;
    }

    /**
     * Task steps have no internal id.
     */
    @Override
    public long getInternalId() {
        return -1;
    }

    /**
     * get the FieldListProvider associated with this TaskStep.
     */
    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox sb) {
        // The cast assumes the field sandbox is always a Sandbox; any other implementation throws
        // ClassCastException.
        return ((Sandbox) sb).getTaskStepFieldListProvider();
    }

    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return m_userData;
    }

    /**
     * Method used to pass on to the parent for handling.
     */
    @Override
    public boolean hasPermission(int permission) {
        // Permissions are delegated to the owning task, so this throws NullPointerException if the
        // step has no task.
        return m_task.hasPermission(permission);
    }

    @Override
    public boolean checkPermission(Field f, int permission) {
        return m_task.checkPermission(f, permission);
    }

    /**
     * Attaches the sandbox to the user data block. Implemented to refresh the extended fields.
     */
    public boolean attachSandbox(Sandbox sb) {
        m_userData.refresh(sb, this);
        return true;
    }

    // ////////////////////////////////////
    // ModifyTracker methods
    // ////////////////////////////////////
    @Override
    public void markModified() {
        // A step with no owning task has nothing to notify, so the call is skipped.
        if (m_task != null) {
            m_task.markModified();
        }
    }

    // ////////////////////////////////////
    // ACCESSORS //
    // ////////////////////////////////////

    /**
     * Returns the task owning this task step.
     * 
     * @return Task owner
     */
    @Override
    public Task getTask() {
        return m_task;
    }

    /**
     * Returns the name of this task step.
     * 
     * @return String name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of this task step.
     * 
     * @param name String name
     */
    public void setName(String name) {
        // Undo state is saved only on a real change, so setting the same value adds no edit; a
        // null argument gives false here and is stored.
        if (!m_name.equals(name)) {
            saveUndoState();
            m_name = name;
        }
    }

    /**
     * Returns whether this task step is started.
     * 
     * @return boolean flag
     */
    public boolean isStarted() {
        return m_bStarted;
    }

    /**
     * Sets whether this task step is started.
     * 
     * @param bStarted boolean flag
     */
    public void setStarted(boolean bStarted) {
        if (m_bStarted != bStarted) {
            saveUndoState();
            m_bStarted = bStarted;
        }
    }

    /**
     * Returns whether this task step is finished.
     * 
     * @return boolean flag
     */
    public boolean isFinished() {
        return m_bFinished;
    }

    /**
     * Sets whether this task step is finished.
     * 
     * @param bFinished boolean flag
     */
    public void setFinished(boolean bFinished) {
        if (m_bFinished != bFinished) {
            saveUndoState();
            m_bFinished = bFinished;
        }
    }

    // ////////////////////////////////////
    // UNDO SUPPORT //
    // ////////////////////////////////////

    /**
     * Records the current state of this task step for undo.
     */
    public void saveUndoState() {
        // An edit is recorded only inside an active undo sequence; outside one the change is
        // applied without undo history.
        if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
            ExtUndoManager.getActiveManager().addEdit(new UndoTaskStepEdit());
        }
    }

    /**
     * Restores the state of the task step from the undoable edit.
     */
    class UndoTaskStepEdit extends ExtUndo {
        public String savedName;

        public boolean savedStarted;

        public boolean savedFinished;

        public UndoTaskStepEdit() {
            super("Task step edit data");
            // The snapshot uses the static readers so it captures the raw fields before the setter
            // assigns the new value.
            savedName = TaskStep.readName(TaskStep.this);
            savedStarted = TaskStep.readStarted(TaskStep.this);
            savedFinished = TaskStep.readFinished(TaskStep.this);
        }

        /**
         * Undo and redo share this swap: each call writes the saved values back and keeps the
         * replaced ones, so the next call reverses it.
         */
        private void swapState() {
            String name = TaskStep.readName(TaskStep.this);
            // The static writers are used so restoring state doesn't call saveUndoState and record
            // another edit.
            TaskStep.writeName(TaskStep.this, savedName);
            savedName = name;

            boolean started = TaskStep.readStarted(TaskStep.this);
            TaskStep.writeStarted(TaskStep.this, savedStarted);
            savedStarted = started;

            boolean finished = TaskStep.readFinished(TaskStep.this);
            TaskStep.writeFinished(TaskStep.this, savedFinished);
            savedFinished = finished;
        }

        @Override
        public void undo() {
            super.undo();
            swapState();
        }

        @Override
        public void redo() {
            super.redo();
            swapState();
        }
    };

    /**
     * Gets the FieldDataProviderProvider associated with this object. This method is used to expose the underlying
     * internal state to field references and dependency tracking.
     */
    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox sb) {
        // Needs an owning task with a project; a client-side project uses this object directly,
        // otherwise a holder wraps it.
        if (getTask().getProject().isClientSide()) {
            // use ourselves as the task step is a client data holder
            return this;
        } else {
            return new FDPHolder.TaskStepHolder(sb, this);
        }
    }

    /**
     * Gets the client data object. Because our client has already been decoupled, we use ourselves rather than a
     * non-existent server copy.
     */
    @Override
    public FieldDataProvider getFieldDataProvider() {
        return this;
    }

    /**
     * Static methods to read data without recording undo.
     */
    public static String readName(TaskStep obj) {
        return obj.m_name;
    }

    public static boolean readStarted(TaskStep obj) {
        return obj.m_bStarted;
    }

    public static boolean readFinished(TaskStep obj) {
        return obj.m_bFinished;
    }

    /**
     * Static methods to write data without recording undo.
     */
    public static String writeName(TaskStep obj, String data) {
        // These writers skip both undo recording and markModified, so callers must handle those
        // themselves.
        return obj.m_name = data;
    }

    public static boolean writeStarted(TaskStep obj, boolean data) {
        return obj.m_bStarted = data;
    }

    public static boolean writeFinished(TaskStep obj, boolean data) {
        return obj.m_bFinished = data;
    }

    /**
     * Standard Fields.
     */
    protected static class TaskReferenceField extends ReferenceField {
        public static final long serialVersionUID = 7740194329385685671L;

        public TaskReferenceField() {
            /* for deserialization */
        }

        public TaskReferenceField(Sandbox sandbox) {
            // Field 4 of provider 4; its parent operator and resolveTarget lead from a step to its
            // owning task.
            super(4, 4, 16, resourceBundle, "TaskRefFld", new FieldReferenceData(sandbox), FieldDataOperator.getParentOperator());
        }

        @Override
        public boolean isLoop() {
            /*
             * return the default indicating that it is not a loop node.
             */
            return false;
        }

        // Returns the label used for this reference, like [Task]
        @Override
        public String getLabelName(boolean bUser) {
            return "[Task]";
        }

        @Override
        public Object resolveTarget(FieldSandbox fsb, FieldDataProvider fdp) {
            // Any provider other than a task step has no task target, so null is returned.
            if (fdp instanceof TaskStep) {
                return ((TaskStep) fdp).getTask();
            }
            return null;
        }

        @Override
        public ExtIterator getIterator(FieldSandbox fsb) {
            ExtIterator iter = null;
            // Only a Sandbox has a task store; any other field sandbox gives a null iterator.
            if (fsb instanceof Sandbox) {
                iter = ((Sandbox) fsb).getProjectManager().taskIterator();
            }
            return iter;
        }
    }

    protected static class NameField extends DefaultField {
        public static final long serialVersionUID = -9205933059792873694L;

        public NameField() {
            /* for deserialization */
        }

        public NameField(Sandbox sandbox) {
            super(4, 0, 1, resourceBundle, "NameFld", new FieldStringData(sandbox), FieldDataOperator.getBlankOperator());
            setLabel("fldTaskStep.Name");
        }

        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData pd, Slot slot, FieldContext context) throws FieldPutDataException {
            TaskStep ts = (TaskStep) fdp;
            ts.setName(((FieldStringData) pd).toString());
            ts.markModified();
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            TaskStep ts = (TaskStep) fdp;
            return new FieldStringData(fsb, ts.getName());
        }
    }

    protected static class StartedField extends DefaultField {
        public static final long serialVersionUID = 4675749457557818766L;

        public StartedField() {
            /* for deserialization */
        }

        public StartedField(Sandbox sandbox) {
            super(4, 1, 1, resourceBundle, "StartedFld", new FieldBooleanData(sandbox), FieldDataOperator.getBlankOperator());
            setLabel("fldTaskStep.Started");
        }

        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData pd, Slot slot, FieldContext context) throws FieldPutDataException {
            TaskStep ts = (TaskStep) fdp;
            ts.setStarted(((FieldBooleanData) pd).getValue());
            // Clearing Started also clears Finished, so a step is never finished without being
            // started.
            if (!ts.isStarted()) {
                ts.setFinished(false);
            }
            ts.markModified();
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            TaskStep ts = (TaskStep) fdp;
            return new FieldBooleanData(fsb, ts.isStarted());
        }

        @Override
        public boolean isWritable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
            // Writable whenever a provider is present, whatever the underlying field rules say.
            return (fdp != null);
        }
    }

    protected static class FinishedField extends DefaultField {
        public static final long serialVersionUID = 2252561247427488079L;

        public FinishedField() {
            /* for deserialization */
        }

        public FinishedField(Sandbox sandbox) {
            super(4, 2, 1, resourceBundle, "FinishFld", new FieldBooleanData(sandbox), FieldDataOperator.getBlankOperator());
            setLabel("fldTaskStep.Finished");
        }

        @Override
        public void storeData(FieldSandbox fsb, FieldDataProvider fdp, FieldData pd, Slot slot, FieldContext context) throws FieldPutDataException {
            TaskStep ts = (TaskStep) fdp;
            ts.setFinished(((FieldBooleanData) pd).getValue());
            // Setting Finished also sets Started, keeping the same rule from the other side.
            if (ts.isFinished()) {
                ts.setStarted(true);
            }
            ts.markModified();
        }

        @Override
        public FieldData fetchData(FieldSandbox fsb, FieldDataProvider fdp, Slot slot) {
            TaskStep ts = (TaskStep) fdp;
            return new FieldBooleanData(fsb, ts.isFinished());
        }

        @Override
        public boolean isWritable(FieldSandbox fsb, FieldDataProvider fdp, Slot slot, FieldContext context) {
            return (fdp != null);
        }
    }

    // ////////////////////////////////////
    // DATA MEMBERS //
    // ////////////////////////////////////
    private Task m_task;              // the task owner
    private String m_name;              // the task step's name
    private boolean m_bStarted;           // flag indicating whether or not the attached task step is started
    private boolean m_bFinished;          // flag indicating whether or not the attached task step is finished
    private UserDataBlock m_userData; // storage for user field data
}
