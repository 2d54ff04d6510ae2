/*
 * Models one dependency edge between a predecessor task and a successor task, holding its link
 * type, lag, optional calendar, time scales, user data and a critical-chain flag. The nested field
 * classes expose these values to the field engine and grid. Their storeData and combineProvider
 * methods write through the link's setters, then call markModified and successor.update. Each
 * setter records an UndoLinkEdit snapshot before it changes anything, and setTasks records an
 * UndoTaskLinkSet, but only while the active undo manager has a sequence open. writeExternal and
 * readExternal share one versioned field order. MLUTaskLink holds task ids in place of tasks and
 * loads the tasks on first access.
 */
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
import com.selsaza.psnext.fieldengine.FieldDurationData;
import com.selsaza.psnext.fieldengine.FieldListProvider;
import com.selsaza.psnext.fieldengine.FieldPermissionProvider;
import com.selsaza.psnext.fieldengine.FieldPutDataException;
import com.selsaza.psnext.fieldengine.FieldReferenceData;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldSandboxUtilities;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.fieldengine.GenericFieldWithSuppressValues;
import com.selsaza.psnext.fieldengine.IndirectField;
import com.selsaza.psnext.fieldengine.PermanentFieldDataProvider;
import com.selsaza.psnext.fieldengine.ReferenceField;
import com.selsaza.psnext.fieldengine.UserDataBlock;
import com.selsaza.psnext.fieldengine.ValueMapProvider;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.ProjectHash;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.TimeScale;
import com.selsaza.psnext.framework.WorkSchedule;
import com.selsaza.psnext.importexport.XMLFieldItem;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridCellRendererProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxEditor;
import com.selsaza.psnext.spreadsheet.GridCellComboBoxRenderer;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.util.CriteriaExtIterator;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.IteratorListModel;
import com.selsaza.psnext.util.ModifyTracker;
import com.selsaza.psnext.util.PermissionProvider;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.SuppressableValues;
import com.selsaza.psnext.util.TabIdProvider;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Represents a link between two tasks in a project. <P>
 *
 * Note that a "predecessor" or "successor" may actually be an external task,
 * rather than a real task.
 */

public class TaskLink implements PermanentFieldDataProvider,
    Externalizable,
    PermissionProvider,
    ModifyTracker,
    FieldPermissionProvider {

    /**
     * Thrown by create when the successor already reports a predecessor link from the same
     * predecessor; the text comes from the bundle key LinkExistsMsg.
     */
    public static class AlreadyExistsException extends Exception {
        public AlreadyExistsException() {
            super(resourceBundle.getString("LinkExistsMsg"));
        }
    }

    /**
     * Thrown by create when predecessor.canLinkTo(successor) is false; the same bundle key is used
     * by the indirect fields when relinking fails.
     */
    public static class CircularException extends Exception {
        public CircularException() {
            super(resourceBundle.getString("CircleLinkMsg"));
        }
    }

    /**
     * Thrown by create when the two tasks return different projects; it is the first check made,
     * so it wins over the other two.
     */
    public static class DifferentProjectException extends Exception {
        public DifferentProjectException() {
            super(resourceBundle.getString("InterProjLinkMsg"));
        }
    }

    /**
     * Exposes the lag and its time scale as a duration field; the lead scale plays no part in
     * reading or writing it.
     */
    public static class LeadLagField extends DefaultField {
        public static final long serialVersionUID = -6866924852531202340L;
        public LeadLagField() {
        }
        public LeadLagField(Sandbox sb) {
            super(3, 4, 1,
                TaskLink.resourceBundle,
                "LeadLagFld", leadLagItem,
                new FieldDurationData(sb),
                FieldDataOperator.getParentOperator());
            setLabel("fldTaskLink.LeadLag");
        }
        /**
         * Writes the lag, then the scale only when the entered duration carries one, so an entry
         * without its own scale keeps the link's current lag scale. setLag records undo and fires
         * the project's links-changed event before markModified flags both tasks.
         */
        @Override
        public void storeData(FieldSandbox is, FieldDataProvider taskLink, FieldData fd, Slot s, FieldContext e) throws FieldPutDataException {
            ((TaskLink)taskLink).setLag(((FieldDurationData)fd).getDuration());
            if( ((FieldDurationData)fd).getTimeScale2() != null )
                ((TaskLink)taskLink).setLagScale(((FieldDurationData)fd).getTimeScale2());
            ((TaskLink)taskLink).markModified();
            // the successor moves with the new lag, as a task's own edit reschedules it
            ((TaskLink)taskLink).getSuccessor().update();
        }
        /**
         * Builds a fresh duration value from the lag and lag scale on each call; nothing is
         * cached.
         */
        @Override
        public FieldData fetchData(FieldSandbox is, FieldDataProvider taskLink, Slot s) {
            return new FieldDurationData(is, ((TaskLink)taskLink).getLag(), ((TaskLink)taskLink).getLagScale());
        }
    }

    /**
     * Shows the link type as a combo box of labels taken from FieldLinkLogicData.format4, where a
     * label's position is the link type stored.
     */
    protected static class LogicField extends DefaultField
        implements FieldGridCellEditorProvider, FieldGridCellRendererProvider,
            ValueMapProvider, SuppressableValues {
        public static final long serialVersionUID = 1219364564340208767L;
        /**
         * Built on the first getValueMap call and kept after that; maps Integer positions
         * 0..size-1 to labels in insertion order.
         */
        public Map valueMap = null;
        /**
         * Cached copy of the map's values, built once; later changes to valueMap are not reflected
         * in it.
         */
        private List labels = null;
        /**
         * Null until setSuppressed or applyFrom supplies a set; the set is held by reference.
         */
        private HashSet suppressedValues = null;
        public LogicField() {
        }
        public LogicField(Sandbox sb) {
            super(3, 5, 1,
                TaskLink.resourceBundle,
                "LogicFld", logicItem,
                new FieldLinkLogicData(sb),
                FieldDataOperator.getParentOperator());
            setLabel("fldTaskLink.Logic");
        }
        /**
         * The index comes either from the selected index of a logic value or, for text input, from
         * the map entry findEntryFor returns. The position of that entry's label in getValueList
         * is the index. For example, text whose entry holds the label at list position 2 gives val
         * 2. Any other data type leaves the sentinel -1.
         */
        @Override
        public void storeData(FieldSandbox is, FieldDataProvider taskLink, FieldData fd, Slot s, FieldContext e)
            throws FieldPutDataException {
            int val = -1;
            if( fd instanceof FieldLinkLogicData)
                val = ((FieldLinkLogicData)fd).getSelectedIndex();
            else if( fd instanceof FieldStringData )
            {
                Map.Entry entry = findEntryFor( fd );
                if( entry != null )
                    val = getValueList().indexOf( entry.getValue());
            }
            // A value that could not be matched is rejected here, before any state changes.
            if( val == -1 )
                throw new FieldPutDataException( TaskLink.resourceBundle.getString("InvalidLogicFieldValue" ));
            // Type 1 is refused when the predecessor is a parent task, and type 2 when the
            // successor is one. Both checks run before setLinkType, so a refused edit leaves the
            // link and the undo history untouched.
            if( ((TaskLink)taskLink).getPredecessor().isParent() && val == 1 )
                throw new FieldPutDataException( TaskLink.resourceBundle.getString("ParentNoSSPredMsg" ));
            if( ((TaskLink)taskLink).getSuccessor().isParent() && val == 2 )
                throw new FieldPutDataException( TaskLink.resourceBundle.getString("ParentNoFFSuccMsg" ));

            ((TaskLink)taskLink).setLinkType(val);
            ((TaskLink)taskLink).markModified();
            ((TaskLink)taskLink).getSuccessor().update();
        }
        @Override
        public FieldData fetchData(FieldSandbox is, FieldDataProvider taskLink, Slot s) {
            return new FieldLinkLogicData(is,((TaskLink)taskLink).getLinkType());
        }
        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer fcc) {
            // Renders the value as text inside a combo-box cell.
            return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
        }
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer fce) {
            // The drop-down choices come from iterateValues with a null argument, wrapped as a
            // list model.
            return new GridCellComboBoxEditor(new IteratorListModel(iterateValues( (Object) null )));
        }

        @Override
        public List getValueList()
        {
            // Because the map is filled in order 0..size-1, list position and map key agree, which
            // lets storeData convert a label back to a link type with indexOf.
            if( labels == null )
                labels = new ArrayList(getValueMap().values());
            return labels;
        }
        @Override
        public Map getValueMap()
        {
            if( valueMap == null )
            {
                // Initial capacity 3; the loop adds one entry per label in format4, however many
                // it has.
                valueMap = new LinkedHashMap(3);
                int n = 0;
                FieldLinkLogicData.LinkLogicFieldFormat lf = FieldLinkLogicData.format4;
                while( n < lf.size() )
                {
                    valueMap.put( new Integer(n), lf.getLabel(n) );
                    n++;
                }
            }
            return valueMap;
        }
        @Override
        public Field asGeneric()
        {
            // Wraps this field so that the generic copy carries suppressed values (the true flag).
            return new GenericFieldWithSuppressValues( this, true );
        }
        @Override
        public void applyFrom(Field field)
        {
            // Copies the other field's suppressed set by reference whenever that field supports
            // suppression.
            super.applyFrom( field );
             if( field instanceof SuppressableValues )
                 setSuppressed(((SuppressableValues)field).getSuppressed());
        }
		@Override
		public HashSet getSuppressed() {
			return suppressedValues;
		}
		@Override
		public void setSuppressed(HashSet suppressed) {
			// Stores the given set itself; it is not copied.
			this.suppressedValues = suppressed;
		}
        
    }

    /**
     * Needed for Externalizable. With no sandbox, the default duration and effort scales are used
     * and field validation is skipped.
     */
    public TaskLink() {
        this(null, null, null, 0, 0L);
    }

    public TaskLink(Sandbox sb, Task projIn, Task projOut) {
        this( sb, projIn, projOut, 0, 0L);
    }

    /**
     * c is the link type and l the lag. Scales come from the user's default time-scale options
     * only in client mode with a sandbox that has preferences; otherwise the TimeScale defaults
     * apply. The tasks are only stored, not registered in their link lists; create does that
     * afterwards through setTasks.
     */
    public TaskLink(Sandbox sb, Task projIn, Task projOut, int c, long l) {
        this.lag = l;
        this.linkType = c;
        this.calendar = null;
        this.predecessor = projIn;
        this.successor = projOut;
        this.critChainResLink = false;
        // Each link owns its own user data block; readExternal fills this existing block, so it
        // must exist before deserialization.
        this.userData = new UserDataBlock();
        if (Util.isClientMode() && sb != null && sb.getUserPreferences() != null)
        {
            DefaultTimeScaleOptions dto = sb.getUserPreferences().getDefaultTimeScaleOptions();
            this.lagScale = dto.getDurationScale();
            this.leadScale =  dto.getEffortScale();
        } else
        {
            this.lagScale = TimeScale.DEFAULT_DURATION_SCALE;
            this.leadScale = TimeScale.DEFAULT_EFFORT_SCALE;
        }
        if (null != sb)
        {
            if (Util.isClientMode())
            {
                // Field validation runs only in client mode and only when a sandbox is given.
                FieldSandboxUtilities.validateFields(sb, this);
            }
        }
    }

    /**
     * Shares the task and calendar references and gives the copy its own UserDataBlock built from
     * the source. critChainResLink is not copied and keeps its default false. The copy is not
     * added to either task's link lists.
     */
    public TaskLink(TaskLink t) {
        this.lag = t.lag;
        this.linkType = t.linkType;
        this.calendar = t.calendar;
        this.predecessor = t.predecessor;
        this.successor = t.successor;
        this.userData = new UserDataBlock(t.userData);
        this.lagScale = t.lagScale;
        this.leadScale = t.leadScale;
    }

    /**
     * Like the copy constructor but keeps this link's own ends; no undo is recorded, no
     * notification fires, and critChainResLink is left as it was.
     */
    public void copyFrom(TaskLink t) {
        this.lag = t.lag;
        this.linkType = t.linkType;
        this.calendar = t.calendar;
        this.userData = new UserDataBlock(t.userData);
        this.lagScale = t.lagScale;
        this.leadScale = t.leadScale;
    }

    @Override
    public boolean isUndoable()
    {
        // Link edits always take part in undo sequences.
        return true;
    }

    /**
     * Each end that exists must have no project or already have this project, as Verify.check
     * asserts; it is then assigned without recording undo.
     */
    public void setProject(Project project) {
        if (this.predecessor != null) {
            Verify.check(
                this.predecessor.getProject() == null
                    || this.predecessor.getProject() == project);
            this.predecessor.setProjectNoUndo(project);
        }
        if (this.successor != null) {
            Verify.check(
                this.successor.getProject() == null
                    || this.successor.getProject() == project);
            this.successor.setProjectNoUndo(project);
        }
    }

    public Project getProject() {
        // The predecessor's project wins; the successor's is used only when there is no
        // predecessor, and null when the link has neither end.
        if (this.predecessor != null)
            return this.predecessor.getProject();
        if (this.successor != null)
            return this.successor.getProject();
        return null;
    }

    @Override
    public Object clone() {
        // Goes through the copy constructor, so the clone shares tasks and calendar and has
        // critChainResLink false.
        return new TaskLink(this);
    }

    @Override
    public String toString() {
        // Reads the fields directly, not the getters, so it never triggers MLUTaskLink loading. A
        // missing end shows as "TID" plus getPredecessorId or getSuccessorId, which is -1 on a
        // plain link and the stored id on an unloaded MLUTaskLink.
        return resourceBundle.getString("TaskLinkName")
            + " From "
            + (
                predecessor != null
                    ? predecessor.getNotes()
                    : "TID " + getPredecessorId())
            + " To "
            + (
                successor != null
                    ? successor.getNotes()
                    : "TID " + getSuccessorId());
    }

    /**
     * Chooses what to write for one end according to the project's filter mode. Mode 0 writes the
     * task as is. Mode 1 writes it as is when it has flag 4 or is external, and otherwise writes
     * an external copy tagged in its WBS code. Any other mode writes it as is when it is external
     * or its parent is included, and otherwise writes an untagged external copy. A non-null task
     * must have a project.
     */
    private static void writeTask(ObjectOutput out, Task t)
        throws IOException {
        if (t == null) {
            // A null end is written as a null object so that readExternal's readObject stays
            // aligned.
            out.writeObject(t);
            return;
        }
        int nFilterMode =
            t.getProject().getFilterMode();
        if (nFilterMode == 0) {
            out.writeObject(t);
        } else if (nFilterMode == 1) {
            if (t.hasFlags(4) || t.isExternal()) {
                out.writeObject(t);
            } else {
                //write an external copy tagged with "TAG^^@#':;>," so it can be resolved later
                Task nt = t.createExternalTask();
                // This exact tag is what resolveTask checks for when reconcile runs with wpFlag
                // true.
                nt.setWbsCode("TAG^^@#':;>,");
                out.writeObject(nt);
            }
        } else {
            if (t.isExternal() || t.isParentIncluded()) {
                out.writeObject(t);
            } else {
                out.writeObject(t.createExternalTask());
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Stream version; readExternal reads critChainResLink only when this number is 1 or more.
        // The order written below must match readExternal exactly.
        out.writeInt(1);
        writeTask(out, predecessor);
        writeTask(out, successor);
        out.writeInt(linkType);
        out.writeLong(lag);
        // A copy of the schedule is written rather than the shared one; bindToSandbox later swaps
        // it for the sandbox's matching schedule through findSchedule.
        out.writeObject(calendar != null ? calendar.copy() : calendar);
        userData.writeExternal(out);
        out.writeInt(lagScale.getOrdinal());
        out.writeInt(leadScale.getOrdinal());
        out.writeBoolean(critChainResLink);
    }

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // Streams with version 0 end before the flag, which then keeps whatever value the object
        // already had.
        final int version = in.readInt();
        predecessor = (Task) in.readObject();
        successor = (Task) in.readObject();
        linkType = in.readInt();
        lag = in.readLong();
        calendar = (WorkSchedule) in.readObject();
        userData.readExternal(in);
        // Scales travel as ordinals, so TimeScale.fromOrdinal must map them back to the same
        // constants writeExternal used.
        lagScale = TimeScale.fromOrdinal(in.readInt());
        leadScale = TimeScale.fromOrdinal(in.readInt());
        if (version >= 1) {
            critChainResLink = in.readBoolean();
        }
    }

    public long getPredecessorId() {
        // -1 stands for no predecessor; MLUTaskLink overrides this to report its stored id.
        return this.predecessor != null
            ? this.predecessor.getInternalId()
            : -1L;
    }

    public long getProjectId() {
        // -1 when neither end supplies a project.
        return this.getProject() != null
          ? this.getProject().getInternalId()
          : -1L;
    }

    public boolean hasPredecessor() {
        return this.predecessor != null;
    }

    public long getSuccessorId() {
        return this.successor != null
            ? this.successor.getInternalId()
            : -1L;
    }

    public void setCritChainResLink(boolean crl) {
        // Undo is recorded only on a real change; unlike setLinkType, the project is not notified.
        if (critChainResLink != crl) {
            saveUndoState();
            critChainResLink = crl;
        }
    }

    public boolean isCritChainResLink() {
        return critChainResLink;
    }

    public static TaskLink create( Sandbox sb, Task predecessor, Task successor )
        throws Exception
    {
        // Both tasks must be non-null. The checks run in order: same project, no existing link
        // from this predecessor, then no cycle, so the first failing rule decides the exception.
        if (predecessor.getProject() != successor.getProject()) {
            throw new DifferentProjectException();
        }

        if (successor.findPredecessorLink(predecessor, (TaskLink) null) != null) {
            throw new AlreadyExistsException();
        }

        if( !predecessor.canLinkTo( successor ))
            throw new CircularException();

        // Built with null ends so that setTasks sees a change, registers the link in both tasks'
        // lists, notifies the project and records an UndoTaskLinkSet.
        TaskLink link = new TaskLink( sb, null, null, 0, 0L);
        link.setTasks(predecessor, successor);
        // Flags both tasks as modified.
        link.markModified();
        return link;
    }

    /**
     *  Attempt to link this task link properly to other tasks.
     *
     *  @param wpFlag "true" to allow work package tasks
     *
     *  @return  "false" if neither task is external, if the external task
     *  resolves to itself or if the link was moved to the resolved task;
     *  "true" otherwise
     */
    public boolean reconcile(boolean wpFlag) {
        // Both ends must be non-null here. Only one external end is resolved, against the project
        // of the other, internal end.
        if (predecessor.isExternal()) {
            if (successor.isExternal()) {
                // both external
                return true;
            }
            // Example: an external predecessor whose tag search finds no task gives temp null, and
            // the method falls through to return true.
            Task temp = resolveTask(successor.getProject(), predecessor, wpFlag);
            if (temp == predecessor) {
                return false;
            } else if (temp != null) {
                // With wpFlag the link itself is moved onto the resolved task when no cycle would
                // form. Without it, the resolved task gets a separate successor link and this link
                // stays external, returning true at the end.
                if (wpFlag) {
                    if (temp.canLinkTo(successor)) {
                        // establish link between temp and successor if no circular reference
                        setTasks(temp, successor);
                        return false;
                    } else {
                        // circular reference detected
                        return true;
                    }
                } else {
                    // establish successor from temp
                    temp.addSuccessor(successor);
                }
            }
        } else if (successor.isExternal()) {
            Task temp = resolveTask(predecessor.getProject(), successor, wpFlag);
            if (temp == successor) {
                return false;
            } else if (temp != null) {
                // Mirror of the predecessor case: with wpFlag the link is moved to the resolved
                // successor if no cycle would form; otherwise a predecessor link is added from it.
                if (wpFlag) {
                    if (predecessor.canLinkTo(temp)) {
                        setTasks(predecessor, temp);
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    // establish predecessor from temp
                    temp.addPredecessor(predecessor);
                }
            }
        } else {
            //both in the main tree
            return false;
        }           
        // Reached when resolution found no task, or when, without wpFlag, a separate link was
        // added to the resolved task.
        return true;
    }

    //Returns the task matched by name and parent code, the task itself if it needs no change,
    //or null if not found
    private Task resolveTask(Project proj, Task task, boolean wpFlag) {
        Task newParent = null;
        Task result = null;
        // With wpFlag, only tasks carrying the writeTask tag are resolved. A tag with a non-empty
        // parent code needs that parent to exist, otherwise null; an empty parent code searches
        // the whole project by name.
        if (wpFlag) {
            if (task.getWbsCode().equals("TAG^^@#':;>,")) {
                if (task.getParentCode().length() != 0) {
                    //grab parent task using code
                    newParent = proj.findTaskByCode(task.getParentCode());
                    if (newParent == null) {
                        return null;
                    }
                }
            } else {
                //not a tagged task, nothing to fix
                return task;
            }
        } else {
            // Without wpFlag the task is kept as it is when the project has critical tasks and
            // either the task has no type, or its parent code finds no task or a task with a work
            // package. Otherwise the name search below runs.
            if (task.getTaskType() == null) {
                if (proj.hasCriticalTasks()) {
                    return task;
                }
            } else {
                //search for parent task using code
                newParent = proj.findTaskByCode(task.getParentCode());
                if ((newParent == null || newParent.hasWorkPackage()) && proj.hasCriticalTasks()) {
                    return task;
                }
            }
        }
        //Find task with name
        if (newParent == null) {
            // With no parent, the search covers the project's task list filtered by
            // Task.getTaskCriteria(null).
            result = proj.findTaskByBrName(task.getName15(), new CriteriaExtIterator(proj.getTaskListIterator(), Task.getTaskCriteria(null)));
        } else {
            // A parent whose own name matches is the result. Otherwise only its children are
            // searched, and a non-parent leaves the result null.
            if (newParent.getName15().equals(task.getName15())) {
                result = newParent;
            } else if (newParent.isParent()) { // look among the parent's child tasks
                result = proj.findTaskByBrName(task.getName15(), newParent.getChildIterator(true));
            }
        }
        return result;
    }

    @Override
    public int getFieldDataProviderId() {
        // The same provider value 3 appears in every field constructor of this class.
        return 3;
    }

    @Override
    public long getInternalId() {
        // Always -1.
        return -1L;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox is) {
        // The field sandbox must actually be a Sandbox, or the cast fails.
        return ((Sandbox) is).getFieldList();
    }

    @Override
    public ExtIterator getSummaryIterator() {
        // Always null.
        return null;
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return userData;
    }

    public TimeScale getLagScale() {
        return lagScale;
    }

    public void setLagScale(TimeScale lagScale) {
        // Undo is recorded only on change, and no project notification follows.
        if (this.lagScale != lagScale) {
            saveUndoState();
            this.lagScale = lagScale;
        }
    }

    @Override
    public boolean hasPermission(int permission) {
        // Uses only the predecessor, so a predecessor must exist, unlike checkPermission, which
        // falls back.
        return predecessor.hasPermission(permission);
    }

    @Override
    public boolean checkPermission(Field field, int checkType) {
        // Predecessor first, then successor; a link with neither end allows every field.
        if (predecessor != null) {
            return predecessor.checkPermission(field, checkType);
        } else if (successor != null) {
            return successor.checkPermission(field, checkType);
        } else {
            return true;
        }
    }

    public boolean bindToSandbox(Sandbox sb) {
        // Refreshes the user data against this sandbox, then replaces the deserialized calendar
        // copy with the sandbox's matching schedule.
        userData.refresh(sb, this);
        calendar = sb.getWorkScheduleList().findSchedule(calendar, false);

        if (predecessor != null) {
            // Only external ends are bound here; tasks in the main tree are left to their project.
            // The method returns true on every path.
            if (predecessor.isExternal())
                predecessor.bindToSandbox(sb);
        }
        if (successor != null) {
            if (successor.isExternal())
                successor.bindToSandbox(sb);
        }
        return true;
    }

    @Override
    public void markModified() {
        // The link has no modified flag of its own; both existing ends are flagged instead.
        if (predecessor != null)
            predecessor.markModified();
        if (successor != null)
            successor.markModified();
    }

    public void notifyProjectChanged() {
        Project proj = getProject();
        // Without a project the change is not announced.
        if (proj != null) {
            proj.fireLinksChanged();
        }
    }

    public void setTasks( Task projIn, Task projOut ) {
        // Steps, in order: the link leaves the old predecessor's successor list, joins the new
        // predecessor's list unless that task is external or already returns this link, and the
        // same is done on the successor side. The fields and the undo record change only when an
        // end actually differs.
        boolean logChange = true;

        if ( predecessor != null) {
            predecessor.removeSuccessorLink(this);
        }
        if ( projIn != null ) {
            if (projIn.findSuccessorLink(projOut, (TaskLink) null) != this && !projIn.isExternal()) {
                projIn.addSuccessorLink(this);
            }
            // Notification fires once for each non-null new end, so a normal relink fires twice.
            notifyProjectChanged();
        }
        if ( successor != null) {
            successor.removePredecessorLink(this);
        }
        if ( projOut != null ) {
            if (projOut.findPredecessorLink(projIn, (TaskLink) null) != this && !projOut.isExternal()) {
                projOut.addPredecessorLink(this);
            }
            notifyProjectChanged();
        }

        if (predecessor == projIn && successor == projOut)
            logChange = false;

        if( logChange )
        {
            // The undo object is built before the fields are assigned, so it captures the old
            // ends; its undo swaps only these fields, not the tasks' link lists.
            ExtUndoManager um = ExtUndoManager.getActiveManager();
            if (um != null && um.isSequenceActive())
                um.addUndo( new UndoTaskLinkSet());
            predecessor = projIn;
            successor = projOut;
        }
    }

    /** takes the link out of its tasks' link lists (its ends are kept until setTasks) */
    public void remove() {
        // The predecessor and successor fields keep their values, so setTasks can still see and
        // unlink them later.
        if (predecessor != null) {
            predecessor.removeSuccessorLink(this);
        }
        if (successor != null) {
            successor.removePredecessorLink(this);
        }
        notifyProjectChanged();
    }

    public void detach() {
        // Same as remove; nothing else is done.
        remove();
    }

    /**
     *  Assign tasks just to tasks variable, used only for validation where
     *  we don't want to mess with modification to the tasks or the project
     *
     */
    public void assignTasks( Task projIn, Task projOut )
    {
        // No link lists, notification or undo are touched.
        predecessor = projIn;
        successor = projOut;
    }

    /**
     *  @return the linkType
     */
    public int getLinkType() {
        return linkType;
    }

    /**
     *  @param linkType the linkType to set
     */
    public void setLinkType(int linkType) {
        // saveUndoState runs before the assignment, so the snapshot holds the old type; the
        // project is then told the links changed.
        if (this.linkType != linkType) {
            saveUndoState();
            this.linkType = linkType;
            notifyProjectChanged();
        }
    }

    /**
     *  @return the lag
     */
    public long getLag() {
        return lag;
    }

    /**
     *  @param lag the lag to set
     */
    public void setLag(long lag) {
        if (this.lag != lag) {
            // Same order as setLinkType: snapshot the old lag, assign it, notify.
            saveUndoState();
            this.lag = lag;
            notifyProjectChanged();
        }
    }

    /**
     *  @return the calendar
     */
    public WorkSchedule getCalendar() {
        return calendar;
    }

    /**
     *  @param calendar the calendar to set
     */
    public void setCalendar(WorkSchedule calendar) {
        // Schedules are compared by reference, so an equal but different schedule object still
        // counts as a change.
        if (this.calendar != calendar) {
            saveUndoState();
            this.calendar = calendar;
            notifyProjectChanged();
        }
    }

    /**
     * @return the predecessor
     */
    public Task getPredecessor() {
        return predecessor;
    }

    /**
     * @return the successor
     */
    public Task getSuccessor() {
        return successor;
    }

    /**
     *  @return a work schedule to use in determining dates.  Will use the link
     * specific one, or the predecessor calendar.
     */
   public WorkSchedule getEffectiveCalendar()
    {
        // Null only when there is no link calendar and no predecessor; the adjust methods need a
        // calendar whenever the lag is non-zero.
        if (calendar != null)
        {
            return calendar;
        }
        return (predecessor != null) ? predecessor.getCalendar() : null;
    }

    public long adjustEarliest( long predOut, long succIn, long succOut )
    {
        // Long.MAX_VALUE serves as a pass-through value for predOut. The lag is applied negated
        // here, where adjustLatest applies it as given. For the default type with lag 0, predOut
        // comes back unchanged.
        switch( linkType )
        {
        case 1:
            // Type 1 returns Long.MAX_VALUE at once, before any lag or task adjustment.
            if( predOut == Long.MAX_VALUE )
                return predOut; // straight pass thru lowest value

            if( lag != 0L )
            {
                predOut = getEffectiveCalendar().nextWorkStart(predOut, -lag, true);
            }
            // Check predecessor
            if (this.predecessor.isAdjustmentDisabled() || this.predecessor.isDateFixed()) {
                return predOut;
            }
            return this.predecessor.adjustEarliestDate( predOut );


        case 2:
            // Any predOut not below succIn is replaced by succOut. Example: predOut 100, succIn
            // 80, succOut 150 gives 150 before the lag step, and a predOut of Long.MAX_VALUE
            // always takes this branch too.
            if( predOut >= succIn )
                predOut = succOut;
            else if( predOut != Long.MAX_VALUE )
            {
                // Check successor
                if (!successor.isAdjustmentDisabled() && !successor.isDateFixed()) {
                    predOut = successor.adjustEarliestDate( predOut );
                }
            }

            // The lag step is skipped when the result is still Long.MAX_VALUE.
            if( lag != 0L && predOut != Long.MAX_VALUE )
            {
                predOut = getEffectiveCalendar().nextWorkStart(predOut, -lag, true);
            }
            return predOut;
        default:
            // The default type only shifts by the lag, and leaves Long.MAX_VALUE alone.
            if( lag != 0L && predOut != Long.MAX_VALUE )
            {
                predOut = getEffectiveCalendar().nextWorkStart(predOut, -lag, true);
            }
            return predOut;
        }

    }

    public long adjustLatest( long predIn, long succIn, long succOut )
    {
        // Unlike adjustEarliest there is no Long.MAX_VALUE case, and the lag goes to nextWorkStart
        // as given rather than negated.
        switch( linkType )
        {
        case 1:
            // Type 1: when succOut is after succIn, the predecessor may adjust it unless it is
            // locked; otherwise predIn is used. The lag is then applied.
            if( succOut > succIn )
            {
                if( ! predecessor.isAdjustmentDisabled() && ! predecessor.isDateFixed() )
                    succOut = predecessor.adjustLatestDate( succOut );
            }
            else
                succOut = predIn;
            if( lag != 0L )
            {
                succOut = getEffectiveCalendar().nextWorkStart(succOut, lag, true);
            }
            return succOut;
        case 2:
            // Type 2 applies the lag first and lets the successor adjust the shifted date
            // afterwards, the reverse of the type 1 order.
            if( lag != 0L )
            {
                succOut = getEffectiveCalendar().nextWorkStart(succOut, lag, true);
            }
            if( ! successor.isAdjustmentDisabled() && ! successor.isDateFixed() )
                succOut = successor.adjustLatestDate( succOut );
            return succOut;
        default:
            if( lag != 0L )
            {
                succOut = getEffectiveCalendar().nextWorkStart(succOut, lag, true);
            }
            return succOut;
        }
    }

    public void saveUndoState()
    {
        // The snapshot is taken in UndoLinkEdit's constructor, so this must run before a field
        // changes, as every setter here does.
        if( ExtUndoManager.getActiveManager() != null &&
            ExtUndoManager.getActiveManager().isSequenceActive())
            ExtUndoManager.getActiveManager().addUndo(this.new UndoLinkEdit());
    }

    @Override
    public FieldDataProviderProvider getFDPHolder(Sandbox s) {
        // A summary-only project uses the link itself as the holder; otherwise it is wrapped in a
        // TaskLinkHolder for that sandbox. A project is required.
        return getProject().isSummaryOnly() ? ((FieldDataProviderProvider)this) :
            new FDPHolder.TaskLinkHolder(s,this);
    }

    @Override
    public FieldDataProvider getFieldDataProvider() {
        // The link is its own field data provider.
        return this;
    }


   /**
    * Shows the predecessor's number; an edit goes through PredIndirectField.combineProvider, with
    * duplicate links refused.
    */
   protected static class PredNumField extends PredIndirectField {
      public static final long serialVersionUID = -7745948853315418862L;
      public PredNumField() {}
      public PredNumField(Sandbox sb) {
           super(0, 1,
                   TaskLink.resourceBundle,
                   "PredNumFld", predNumItem,
                   new Task.WPIdAndField(sb, new Task.NumField(sb)),
                   FieldDataOperator.getParentOperator(), false);
           setLabel("fldTaskLink.PredecessorNumber");
       }
   }

   /**
    * Shows the predecessor's name; as with the other concrete indirect fields, a duplicate link is
    * an error.
    */
   protected static class PredNameField extends PredIndirectField {
      public static final long serialVersionUID = -111381957223716443L;
      public PredNameField() {}
      public PredNameField(Sandbox sb) {
           super(9, 1,
                   TaskLink.resourceBundle,
                   "Predecessor_Name", predNameItem,
                   new Task.WPIdAndField(sb, new Task.NameField(sb)),
                   FieldDataOperator.getParentOperator(), false);
           setLabel("fldTaskLink.PredecessorName");
       }
   }

   /**
    * Shows the predecessor's id field through the same relinking path.
    */
   protected static class PredIdField extends PredIndirectField {
      public static final long serialVersionUID = -4460084162704971296L;
      public PredIdField() {}
      public PredIdField(Sandbox sb) {
           super(1, 1,
                   TaskLink.resourceBundle,
                   "PredIdFld", predIdItem,
                   new Task.WPIdAndField(sb, new Task.IdField( sb )),
                   FieldDataOperator.getParentOperator(), false);
           setLabel("fldTaskLink.PredecessorID");

       }
   }

   /**
    * Shows the successor's number; edits relink through SuccIndirectField.combineProvider.
    */
   protected static class SuccNumField extends SuccIndirectField {
      public static final long serialVersionUID = -4341956853873941704L;
      public SuccNumField() {}
      public SuccNumField(Sandbox sb) {
           super(2, 1,
                   TaskLink.resourceBundle,
                   "SuccNumFld", succNumItem,
                   new Task.WPIdAndField(sb, new Task.NumField(sb)),
                   FieldDataOperator.getParentOperator(), false);
           setLabel("fldTaskLink.SuccessorNumber");
       }
   }

   /**
    * Shows the successor's name, with duplicate links refused.
    */
   protected static class SuccNameField extends SuccIndirectField {
      public static final long serialVersionUID = -6508016961031181814L;
      public SuccNameField() {}
      public SuccNameField(Sandbox sb) {
           super(8, 1,
                   TaskLink.resourceBundle,
                   "Successor_Name", succNameItem,
                   new Task.WPIdAndField(sb, new Task.NameField(sb)),
                   FieldDataOperator.getParentOperator(), false);
           setLabel("fldTaskLink.SuccessorName");
       }
   }

   /**
    * Shows the successor's id field.
    */
   protected static class SuccIdField extends SuccIndirectField {
      public static final long serialVersionUID = 3443630323968643285L;
      public SuccIdField() {}
      public SuccIdField(Sandbox sb) {
           super(3, 1,
                   TaskLink.resourceBundle,
                   "SuccIdFld", succIdItem,
                   new Task.WPIdAndField(sb, new Task.IdField( sb )),
                   FieldDataOperator.getParentOperator(), false);
           setLabel("fldTaskLink.SuccessorID");
       }
   }

   /**
    * Presents the critical-chain flag as a boolean field; only reading is overridden here.
    */
   protected static class CritChainResLinkField extends DefaultField {
      public static final long serialVersionUID = 1L;
      public CritChainResLinkField() {
      }
      public CritChainResLinkField(Sandbox sb) {
          super(3, 13, 1,
              TaskLink.resourceBundle,
              "CCResLinkFld",critChainResLinkItem,
              new FieldBooleanData(sb),
              FieldDataOperator.getParentOperator());
          // Option one is turned on and the label is cleared.
          this.setOptionOne(true);
          this.setLabel((String) null);
      }
      @Override
      public FieldData fetchData(FieldSandbox is, FieldDataProvider taskLink, Slot s) {
          // A new boolean value is built on each fetch from isCritChainResLink.
          return new FieldBooleanData(is, ((TaskLink) taskLink).isCritChainResLink());
      }
   }

   /**
    * Reference from a link to its predecessor task; its choices are every task from the project
    * manager.
    */
   protected static class PredecessorTaskReferenceField extends ReferenceField {
      public static final long serialVersionUID = -2416336215552922881L;
      public PredecessorTaskReferenceField(){}
      public PredecessorTaskReferenceField(Sandbox sb) {
          super(3, 6, 16, TaskLink.resourceBundle,"PredTaskFld",new FieldReferenceData(sb),FieldDataOperator.getParentOperator());
      }
      /**
       * @return false because this is not a loop
       */
      @Override
      public boolean isLoop()
      {
          return false;
      }
      @Override
      public String getLabelName( boolean suffix )
      {
          return "[Pred]";
      }
      @Override
      public Object resolveTarget(FieldSandbox is, FieldDataProvider source)
      {
          // Casts without a type check, unlike the other two reference fields, so the source must
          // be a TaskLink.
          return ((TaskLink)source).getPredecessor();
      }
      @Override
      public ExtIterator getIterator(FieldSandbox is)
      {
          // Without a real Sandbox there is nothing to iterate, and null is returned.
          return is instanceof Sandbox ? ((Sandbox)is).getProjectManager().taskIterator() : null;
      }
   }

   protected static class ProjectReferenceField extends ReferenceField {
      public static final long serialVersionUID = 439616819152782519L;
      public ProjectReferenceField(){}
      public ProjectReferenceField(Sandbox sb) {
          super(3, 12, 16, TaskLink.resourceBundle,"ProjectFld",null,new FieldReferenceData(sb),FieldDataOperator.getParentOperator());
      }
      /**
       * @return false because this is not a loop
       */
      @Override
      public boolean isLoop()
      {
          return false;
      }
      @Override
      public String getLabelName( boolean suffix )
      {
          return "[Project]";
      }
      @Override
      public Object resolveTarget(FieldSandbox is, FieldDataProvider source)
      {
          // A non-TaskLink source resolves to null; a link with no ends also yields null through
          // getProject.
          return source instanceof TaskLink ? ((TaskLink)source).getProject() : null;
      }
      @Override
      public ExtIterator getIterator(FieldSandbox is)
      {
          // Choices are the sandbox's projects, or null for a non-Sandbox.
          return is instanceof Sandbox ? ((Sandbox)is).getProjectList().getIterator() : null;
      }
   }

   protected static class SuccessorTaskReferenceField extends ReferenceField {
      public static final long serialVersionUID = -5545596593897582710L;
      public SuccessorTaskReferenceField(){}
      public SuccessorTaskReferenceField(Sandbox sb) {
          super(3, 7, 16, TaskLink.resourceBundle,"SuccTaskFld",new FieldReferenceData(sb),FieldDataOperator.getParentOperator());
      }
      /**
       * @return false because this is not a loop
       */
      @Override
      public boolean isLoop()
      {
          return false;
      }
      @Override
      public String getLabelName( boolean suffix )
      {
          return "[Succ]";
      }
      @Override
      public Object resolveTarget(FieldSandbox is, FieldDataProvider source)
      {
          // Reads through getSuccessor, so on an MLUTaskLink this can trigger loading.
          return source instanceof TaskLink ? ((TaskLink)source).getSuccessor() : null;
      }
      @Override
      public ExtIterator getIterator(FieldSandbox is)
      {
          return is instanceof Sandbox ? ((Sandbox)is).getProjectManager().taskIterator() : null;
      }
   }

   /**
    * Turns each task of a project into the base field's value, so the editors' drop-downs list
    * those values instead of task objects.
    */
   static class IndirectTaskIterator extends IndirectExtIterator {
       private Project project;
       private Field field;
       public IndirectTaskIterator( Project p, Field f ) {
           super(p.getTaskListIterator());
           project = p;
           field = f;
       }
       @Override
       public Object map(Object o) {
           Task task = (Task)o;
           // Needs the project's sandbox to be a FieldSandbox; each value is formatted with the
           // field's default format before it is listed.
           FieldData fd = field.fetchData((FieldSandbox)project.getSandbox(), (FieldDataProvider)task, (Slot) null);
           fd.setFormat( field.getDefaultFormat() );
           return fd;
       }
       @Override
       public Object clone() {
           // Builds a new iterator over a fresh task list of the same project, so the clone starts
           // from the first task.
           return new IndirectTaskIterator(project, field);
       }
   }

   /**
    * Field whose value is read from the predecessor task, and whose edits replace that
    * predecessor.
    */
   public static class PredIndirectField extends IndirectField
    implements FieldGridCellEditorProvider, FieldGridCellRendererProvider
   {
      public static final long serialVersionUID = 3879850329866645540L;
      /**
       * Set by the constructor; every concrete subclass in this class passes false.
       */
      private boolean allowDuplicate;

      public PredIndirectField() {};
      public PredIndirectField(int type, int id, ResourceBundle bets,
         String key, XMLFieldItem xmli, Field baseField, FieldDataOperator e,
         boolean allowDups)
      {
          super(3, type, id, bets, key, xmli, baseField, e);
          allowDuplicate = allowDups;
      }

      @Override
      public FieldDataProvider mapProvider(FieldDataProvider o) {
          return ((TaskLink)o).getPredecessor();
      }
      @Override
      public FieldDataProvider combineProvider(FieldDataProvider source, FieldDataProvider o) throws FieldPutDataException {
          // o is the chosen task. The successor is asked for a predecessor link from o, with this
          // link as the second argument. When none is found and o can link to the successor, this
          // link is moved to o and the successor is recomputed. An existing link is returned only
          // when duplicates are allowed.
          if( o != null )  {
              TaskLink tl = (TaskLink)source;
              TaskLink tl2 = tl.getSuccessor().findPredecessorLink((Task)o, tl);
              if( tl2 == null ) {
                  if( ((Task)o).canLinkTo( tl.getSuccessor() ))
                  {
                      tl.setTasks((Task)o, tl.getSuccessor());
                      tl.markModified();
                      // the successor moves after its new predecessor, as a lag edit moves it
                      tl.getSuccessor().update();
                      return source;
                  }
                  else
                      throw new FieldPutDataException(TaskLink.resourceBundle.getString("CircleLinkMsg"));
              } else if( allowDuplicate )
                  return tl2;
              else
                  throw new FieldPutDataException(TaskLink.resourceBundle.getString("LinkExistsMsg"));
          }
          // A null choice, meaning no matching task, always ends here.
          throw new FieldPutDataException(TaskLink.resourceBundle.getString("TaskNoExistMsg"));
      }
      @Override
      public ExtIterator iterate(FieldSandbox is, FieldDataProvider source) {
          // Choices come from the successor's project, and a successor must exist.
          return ((TaskLink)source).getSuccessor().getProject().getTaskListIterator();
      }
      @Override
      public GridCellRenderer getRenderer(FieldCellRendererContainer fcc) {
          return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
      }
      @Override
      public GridCellEditor getEditor(FieldCellEditorContainer fce) {
          // In order to provide the correct list of iterable values, the
          // reference must first be resolved.
          long nProjectId = fce.getSandbox().currentProjectId;
          if( fce.getOwner() instanceof TabIdProvider ) {
              nProjectId = ((TabIdProvider)fce.getOwner()).getTabId();
          }
          // resolve the reference
          Project proj = fce.getSandbox().getProject(nProjectId);

          IndirectTaskIterator ite = new IndirectTaskIterator(proj, getBaseField());
          GridCellComboBoxEditor edit2 = new GridCellComboBoxEditor(new IteratorListModel(ite));
          // Editable, so a value can be typed as well as picked.
          edit2.setEditable( true );
          return edit2;
      }
   }

   /**
    * Field whose value is read from the successor task, and whose edits replace that successor.
    */
   public static class SuccIndirectField extends IndirectField
    implements FieldGridCellEditorProvider, FieldGridCellRendererProvider
   {
      public static final long serialVersionUID = -8151879571769261745L;
      private boolean allowDuplicate;

      public SuccIndirectField() {};
      public SuccIndirectField(int type, int id, ResourceBundle bets,
          String key, XMLFieldItem xmli, Field baseField, FieldDataOperator e,
          boolean allowDups)
      {
          super(3, type, id, bets, key, xmli, baseField, e);
          allowDuplicate = allowDups;
      }

      @Override
      public FieldDataProvider mapProvider(FieldDataProvider o) {
          return ((TaskLink)o).getSuccessor();
      }
      @Override
      public FieldDataProvider combineProvider(FieldDataProvider source, FieldDataProvider o) throws FieldPutDataException {
          if( o != null )  {
              TaskLink tl = (TaskLink)source;
              // Mirror of PredIndirectField: the predecessor is asked for a successor link to o
              // before anything changes, and a cycle check runs in the other direction.
              TaskLink tl2 = tl.getPredecessor().findSuccessorLink((Task)o, tl);
              if( tl2 == null ) {
                  if( tl.getPredecessor().canLinkTo( ((Task)o) ))
                  {
                      tl.setTasks( tl.getPredecessor(), (Task)o );
                      tl.markModified();
                      // After setTasks, getSuccessor returns o, so the newly chosen task is the
                      // one recomputed.
                      tl.getSuccessor().update();
                      return source;
                  }
                  else
                      throw new FieldPutDataException(TaskLink.resourceBundle.getString("CircleLinkMsg"));
              } else if( allowDuplicate )
                  return tl2;
              else
                  throw new FieldPutDataException(TaskLink.resourceBundle.getString("LinkExistsMsg"));
          }
          throw new FieldPutDataException(TaskLink.resourceBundle.getString("TaskNoExistMsg"));
      }
      @Override
      public ExtIterator iterate(FieldSandbox is, FieldDataProvider source) {
          // Choices come from the predecessor's project.
          return ((TaskLink)source).getPredecessor().getProject().getTaskListIterator();
      }
      @Override
      public GridCellRenderer getRenderer(FieldCellRendererContainer fcc) {
          return new GridCellComboBoxRenderer(new FieldGridTextRenderer());
      }
      @Override
      public GridCellEditor getEditor(FieldCellEditorContainer fce) {
          // In order to provide the correct list of iterable values, the
          // reference must first be resolved.
          long nProjectId = fce.getSandbox().currentProjectId;
          // Same project lookup as the predecessor editor: the owner's tab id overrides the
          // current project.
          if( fce.getOwner() instanceof TabIdProvider ) {
              nProjectId = ((TabIdProvider)fce.getOwner()).getTabId();
          }
          // resolve the reference
          Project proj = fce.getSandbox().getProject(nProjectId);

          IndirectTaskIterator ite = new IndirectTaskIterator(proj, getBaseField());
          GridCellComboBoxEditor edit2 = new GridCellComboBoxEditor( new IteratorListModel(ite));
          edit2.setEditable( true );
          return edit2;
      }
   }

   /**
    * Edits the link's own calendar; clearing it makes getEffectiveCalendar fall back to the
    * predecessor's.
    */
   protected static class WorkScheduleField extends com.selsaza.psnext.framework.WorkScheduleField {
        public static final long serialVersionUID = -8406453102971640959L;
        public WorkScheduleField() {
        }
        public WorkScheduleField(Sandbox sb) {
            super(sb, 3, 10, calendarItem, true );
            setLabel("TaskLink_Calendar");
        }
        @Override
        public void putWorkSchedule(FieldDataProvider taskLink, WorkSchedule ws) throws FieldPutDataException {
            ((TaskLink)taskLink).setCalendar(ws);
            ((TaskLink)taskLink).markModified();
        }
        @Override
        public WorkSchedule getWorkSchedule(FieldDataProvider taskLink) {
            return ((TaskLink)taskLink).getCalendar();
        }
    }

   ///////////// Undo classes /////////////////
   class UndoLinkEdit extends ExtUndo {
       public int linkType;
       public long lag;
       public TimeScale lagScale;
       public WorkSchedule calendar;
       public boolean critChainResLink;

       /**
        * Captures type, lag, lag scale, calendar and the critical-chain flag through the static
        * accessors; the lead scale and user data are not part of the snapshot.
        */
       public UndoLinkEdit()
       {
            super("Task link edit data");
           linkType = TaskLink.linkTypeOf(TaskLink.this);
           lag = TaskLink.lagOf(TaskLink.this);
           lagScale = TaskLink.lagScaleOf(TaskLink.this);
           calendar = TaskLink.calendarOf(TaskLink.this);
           critChainResLink = TaskLink.critChainOf(TaskLink.this);
       }

       /**
        * Exchanges each stored value with the link's current one, so one object serves undo and
        * redo alternately. Example: a lag edit from 5 to 8 stores 5; undo restores 5 and keeps 8;
        * redo restores 8 and keeps 5. The static setters skip undo recording and notifications.
        */
       private void swapState()
       {
           int tempInt;
        long tempLong;
        TimeScale tempLag;
        WorkSchedule tempWS;
        boolean tempBoolean;

        tempInt = TaskLink.linkTypeOf(TaskLink.this);
        TaskLink.setLinkTypeOf(TaskLink.this,linkType);
        linkType = tempInt;
        tempLong = TaskLink.lagOf(TaskLink.this);
        TaskLink.setLagOf(TaskLink.this,lag);
        lag = tempLong;
        tempLag = TaskLink.lagScaleOf(TaskLink.this);
        TaskLink.setLagScaleOf(TaskLink.this,lagScale);
        lagScale = tempLag;
        tempWS = TaskLink.calendarOf(TaskLink.this);
        TaskLink.setCalendarOf(TaskLink.this,calendar);
        calendar = tempWS;
        tempBoolean = TaskLink.critChainOf(TaskLink.this);
        TaskLink.setCritChainOf(TaskLink.this,critChainResLink);
        critChainResLink = tempBoolean;
       }

       @Override
       public void undo()
       {
           // The base class runs first, then the values are swapped.
           super.undo();
           swapState();
       }

       @Override
       public void redo()
       {
           super.redo();
           swapState();
       }
   }

   class UndoTaskLinkSet extends ExtUndo {
       public Task oldPredecessor;
       public Task oldSuccessor;

       /**
        * Built by setTasks before the fields change, so these are the ends being replaced.
        */
       public UndoTaskLinkSet() {
            super("Task link set");
           oldPredecessor = predecessor;
           oldSuccessor = successor;
       }
       /**
        * Swaps the fields only; the tasks' link lists and the project are not touched.
        */
       private void swapTasks()
       {

            Task tempPred = predecessor;
            predecessor = oldPredecessor;
            oldPredecessor = tempPred;
            Task tempSucc = successor;
            successor = oldSuccessor;
            oldSuccessor = tempSucc;

       }
       @Override
       public void undo() {
           super.undo();
           swapTasks();
       }

       @Override
       public void redo() {
           super.redo();
           swapTasks();
       }
   }

    /**
     * The externally identified task from which this link originates.
     *
     */
    public Task predecessor;

    /**
     * The externally identified task to which this link goes to.
     *
     */
      public Task successor;

   /**
    * Position in the format4 labels; types 1 and 2 get special handling in the logic field and in
    * both adjust methods.
    */
   private int linkType;

   //lag is an offset from the predecessor's end or start (or -(offset) for lead)
   private long lag;
   /**
    * Null means the predecessor's calendar applies.
    */
   private WorkSchedule calendar;
   private UserDataBlock userData;
   private TimeScale lagScale; //used for lag
   /**
    * Set by the constructors, copies and deserialization; nothing in this class reads it apart
    * from writeExternal.
    */
   private TimeScale leadScale; //used for lead
   /**
    * Set only through setCritChainResLink, the undo swap or deserialization; copies and clones
    * start with false.
    */
   private boolean critChainResLink;

   /**
    * Loaded once by the static block; the exception constructors and the field labels read from
    * it.
    */
   public static ResourceBundle resourceBundle;

   /**
    * XML names for each field in import and export; each is passed to the matching field
    * constructor.
    */
   public static final XMLFieldItem predNumItem =      new XMLFieldItem("Pred#", false, false);
   public static final XMLFieldItem predIdItem =       new XMLFieldItem("PredId", false, false);
   public static final XMLFieldItem predNameItem  =    new XMLFieldItem("PredName", false, false);
   public static final XMLFieldItem succNumItem =      new XMLFieldItem("Succ#", false, false);
   public static final XMLFieldItem succIdItem  =      new XMLFieldItem("SuccId", false, false);
   public static final XMLFieldItem succNameItem  =    new XMLFieldItem("SuccName", false, false);
   public static final XMLFieldItem leadLagItem  =     new XMLFieldItem("LeadLag", false, false);
   public static final XMLFieldItem logicItem  =       new XMLFieldItem("Logic", false, false);
   public static final XMLFieldItem calendarItem  =    new XMLFieldItem("Calendar", false, false);
   public static final XMLFieldItem critChainResLinkItem  =    new XMLFieldItem("CCResLink", false, false);

   static {
       // Runs when the class loads, before any exception or field can use the bundle.
       resourceBundle = ExtResourceBundle.forBaseName("projectplanner.TaskLink");
   }

    /**
     * Direct field access for UndoLinkEdit; nothing is recorded and nothing is notified.
     */
    static public int linkTypeOf( TaskLink taskLink ) { return taskLink.linkType; }
    static public long lagOf( TaskLink taskLink ) { return taskLink.lag; }
    static public TimeScale lagScaleOf( TaskLink taskLink ) { return taskLink.lagScale; }
    static public WorkSchedule calendarOf( TaskLink taskLink ) { return taskLink.calendar; }
    static public boolean critChainOf( TaskLink taskLink ) { return taskLink.critChainResLink; }

    /**
     * Each setter assigns and returns the new value, with no undo record and no notification.
     */
    static public int setLinkTypeOf( TaskLink taskLink, int n ) { return taskLink.linkType = n; }
    static public long setLagOf( TaskLink taskLink, long n ) { return taskLink.lag = n; }
    static public TimeScale setLagScaleOf( TaskLink taskLink, TimeScale s ) { return taskLink.lagScale = s; }
    static public WorkSchedule setCalendarOf( TaskLink taskLink, WorkSchedule s ) { return taskLink.calendar = s; }
    static public boolean setCritChainOf( TaskLink taskLink, boolean v ) { return taskLink.critChainResLink = v; }

   static public final long serialVersionUID = 2795946873498293049L;

   /**
    * Holds the ids of the project, both tasks and the project version in place of the task
    * objects, and loads each task the first time its getter is called.
    */
   static public class MLUTaskLink extends TaskLink {
      static public final long serialVersionUID = 2269593568667247276L;
      public long predecessorId; // same as internal id
      public long successorId; // same as internal id
      public long projectId;
      public int projectVersion;
      public MLUTaskLink() {}
      /**
       * The base link must have both ends and a project. The ids are captured before the task
       * fields are cleared.
       */
      public MLUTaskLink( TaskLink baseTaskLink ) {
          super(baseTaskLink);
          predecessorId = predecessor.getInternalId();
          successorId = successor.getInternalId();
          projectId = getProject().getInternalId();
          projectVersion = getProject().getVersion();
          predecessor = null;
          successor = null;
      }
      @Override
      public long getPredecessorId() {
          // While a task has not been loaded the stored id is reported; after loading, the id is
          // -1 and the task's own id is used.
          return predecessorId != -1L ? predecessorId : super.getPredecessorId();
      }
      @Override
      public long getSuccessorId() {
          return successorId != -1L ? successorId : super.getSuccessorId();
      }
      @Override
      public long getProjectId() {
          // Always the stored id. The inherited getProject reads the fields, not the getters, so
          // it returns null until an end has been loaded.
          return projectId;
      }
      @Override
      public Task getSuccessor() {
          // The first call loads the task and sets the id to -1, so later calls return the cached
          // task. If loading finds nothing, the id is still cleared and null is returned from then
          // on.
          if( successorId != -1L )
          {
              successor = loadTask(successorId);
              successorId = -1L;
          }
          return successor;
      }
      @Override
      public Task getPredecessor() {
          if( predecessorId != -1L )
          {
              predecessor = loadTask(predecessorId);
              predecessorId = -1L;
          }
          return predecessor;
      }
      private Task loadTask( long taskId )
      {
          // Looks in the master sandbox first and falls back to ProjectHash.findOrLoadTask with
          // the same project, task id and version.
          Sandbox masterSb = Util.getMasterSandbox();
          Task task = masterSb.findTask( projectId, taskId, projectVersion );
          if( task == null )
              task = ProjectHash.findOrLoadTask(masterSb, projectId, taskId, projectVersion);
          return task;
      }
      @Override
      public void setProject( Project project ) {
      }
      @Override
      public void writeExternal(ObjectOutput out) throws IOException {
          // The base fields come first; an end that has not been loaded is written as null, and
          // the ids that follow let the reader find it again.
          super.writeExternal(out);
          out.writeLong(projectId);
          out.writeLong(predecessorId);
          out.writeLong(successorId);
          out.writeInt(projectVersion);
      }
      @Override
      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
          // Reads in the same order writeExternal wrote, after the base fields.
          super.readExternal(in);
          projectId = in.readLong();
          predecessorId = in.readLong();
          successorId = in.readLong();
          projectVersion = in.readInt();
      }
   }
}
