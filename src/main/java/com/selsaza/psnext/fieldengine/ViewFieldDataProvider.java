package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.dbinterface.DBInterfaceException;
import com.selsaza.psnext.dbinterface.DynamicPersistentObject;
import com.selsaza.psnext.dbinterface.PersistentObject;
import com.selsaza.psnext.dbinterface.ProcessColControl;
import com.selsaza.psnext.dbinterface.ViewDefinition;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.ViewHash;
import com.selsaza.psnext.projectplanner.Project;
import com.selsaza.psnext.projectplanner.Task;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.HttpIOException;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.workflow.WorkFlowInfoProvider;
import com.selsaza.psnext.workflow.WorkFlowItem;
import com.selsaza.psnext.workflow.WorkFlowNode;
import com.selsaza.psnext.workflow.WorkFlowState;
import com.selsaza.psnext.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One record of a data view. Its column values live in its user data block (the view's columns
 * are read and written as extension fields of the select), its keys (one per internal id kind of
 * ViewDefinition.iidDescriptors: 0 project, 1 version, 2 task, 3 resource, 4 organization,
 * 5 job classification, 6 portfolio folder, 7 issue, 8 document) are taken from the key columns.
 * A key of Long.MIN_VALUE is absent; Long.MAX_VALUE means the column holds a code, given by
 * getKeyString. Changes are written through a DynamicPersistentObject, queued on the delayed save
 * when there is one.
 */
public class ViewFieldDataProvider extends PersistentObject
    implements FieldDataProvider, WorkFlowInfoProvider, WorkFlowState.WorkFlowStateProvider
{
    private static final long serialVersionUID = 1L;

    /** Field context of a workflow state change that comes from a vote: the state is not refreshed. */
    public interface CastVote {
    }

    private static final int KEY_COUNT = ViewDefinition.iidDescriptors.length;

    /** The view (field data provider id, below -1) this record belongs to. */
    public int providerId = -1;

    /** The data category the view is attached to (1 project, 2 task ...), -1 if none. */
    public int contextId = -1;

    /** The pending save object of this record, null when nothing waits to be written. */
    public transient DynamicPersistentObject dynamicObject;

    private transient DelayedSaveProvider.DelayedSave delayedSave;

    private UserDataBlock userDataBlock = new ViewUserDataBlock(this);

    private transient Field[] keyFields;

    private long[] keys = emptyKeys();

    private String[] keyStrings = new String[KEY_COUNT];

    private long internalId = -1;

    private long workFlowItemId = -1;

    private WorkFlowState workFlowState;

    public ViewFieldDataProvider() {
        setDBstate(DB_CURRENT);
    }

    private static long[] emptyKeys() {
        long[] k = new long[KEY_COUNT];
        Arrays.fill(k, Long.MIN_VALUE);
        return k;
    }

    /**
     * Makes a new record (DB state 2) of the view, keyed to the given parent provider, and takes
     * the parent's delayed save. With addToView it is also put in the view's record cache.
     */
    public static ViewFieldDataProvider create(Sandbox sandbox, ViewFieldListProvider vflp, FieldDataProvider parent, boolean addToView) {
        ViewFieldDataProvider record = new ViewFieldDataProvider();
        record.providerId = vflp.getFieldDataProviderId();
        record.contextId = vflp.getViewType();
        record.setFields(vflp.pkFields);
        record.setDBstate(DB_CREATE);
        if (parent instanceof ViewFieldDataProvider) {
            ViewFieldDataProvider other = (ViewFieldDataProvider) parent;
            record.keys = other.keys.clone();
            record.keyStrings = other.keyStrings.clone();
            record.delayedSave = other.delayedSave;
        } else if (parent != null) {
            if (record.keyFields != null) {
                for (int i = 0; i < record.keyFields.length; i++) {
                    if (!(record.keyFields[i] instanceof ViewField))
                        continue;
                    ViewField vf = (ViewField) record.keyFields[i];
                    Field source = vf.getField();
                    if (source == null || source instanceof ViewDefinition.InternalIDField)
                        continue;
                    try {
                        FieldData data = source.fetchData(sandbox, parent, (Slot) null);
                        if (data != null)
                            vf.storeData(sandbox, record, data, null, new PersistentObject.NoDBUpdate());
                    } catch (Throwable t) {
                        ErrorProcessing.report(t);
                    }
                }
            }
            if (parent instanceof DelayedSaveProvider)
                record.delayedSave = ((DelayedSaveProvider) parent).getDelayedSave();
        }
        record.initialize(sandbox);
        if (parent != null && !(parent instanceof ViewFieldDataProvider))
            record.takeKeysFrom(sandbox, parent);
        if (addToView)
            record.addToCache(sandbox);
        return record;
    }

    /** Fills the keys that the key columns left empty from the parent's own ids. */
    private void takeKeysFrom(Sandbox sandbox, FieldDataProvider parent) {
        Object project = FieldIteratorProvider.resolveFieldDataProvider(sandbox, parent, 1);
        if (keys[0] == Long.MIN_VALUE && project instanceof Project) {
            keys[0] = ((Project) project).getInternalId();
            if (keys[1] == Long.MIN_VALUE)
                keys[1] = ((Project) project).getVersion();
        }
        Object task = FieldIteratorProvider.resolveFieldDataProvider(sandbox, parent, 2);
        if (keys[2] == Long.MIN_VALUE && task instanceof Task)
            keys[2] = ((Task) task).getInternalId();
        if (keys[3] == Long.MIN_VALUE && parent instanceof ResIDProvider)
            keys[3] = ((ResIDProvider) parent).getResourceId();
        int own = keyIndexOfContext(parent.getFieldDataProviderId());
        if (own >= 0 && keys[own] == Long.MIN_VALUE)
            keys[own] = parent.getInternalId();
    }

    /** The key kind (index in ViewDefinition.iidDescriptors) that holds ids of the given data category. */
    private static int keyIndexOfContext(int context) {
        switch (context) {
            case 1: return 0;
            case 2: return 2;
            case 3:
            case 6:
            case 10:
            case 11: return 3;
        }
        for (int i = 0; i < KEY_COUNT; i++) {
            if (ViewDefinition.iidDescriptors[i].ownerType == context)
                return i;
        }
        return -1;
    }

    /** Sets the view's primary key fields. */
    public void setFields(Field[] fields) {
        keyFields = fields;
    }

    /** Recomputes the keys and the record id from the data held; called after loading. */
    public void initialize(Sandbox sandbox) {
        if (userDataBlock == null)
            userDataBlock = new ViewUserDataBlock(this);
        ViewDefinition def = sandbox == null ? null : sandbox.getViewDefinition(providerId);
        if (def == null)
            return;
        for (Iterator it = def.getViewFields().iterator(); it.hasNext();) {
            Object o = it.next();
            if (!(o instanceof ViewField))
                continue;
            ViewField vf = (ViewField) o;
            FieldData data = userDataBlock.getFieldData(sandbox, vf, null);
            if (data != null)
                updateKey(vf, data);
            if (vf.getColDef() != null && vf.getColDef() == def.getColDefAt(0) && data instanceof FieldDoubleData)
                internalId = (long) ((FieldDoubleData) data).getDoubleValue();
        }
    }

    /** Takes the value of a key column into the record's keys. */
    public void updateKey(ViewField field, FieldData data) {
        int kind = ViewDefinition.internalIdTypeOf(field);
        if (kind < 0 || kind >= KEY_COUNT || data == null)
            return;
        if (field.getColDef() != null && field.getColDef().isExternalID()) {
            keys[kind] = Long.MAX_VALUE;
            keyStrings[kind] = data.format2((FieldFormat) null);
        } else if (data instanceof FieldDoubleData) {
            keys[kind] = (long) ((FieldDoubleData) data).getDoubleValue();
            keyStrings[kind] = null;
        }
    }

    public long getKey(int kind) {
        return keys[kind];
    }

    public String getKeyString(int kind) {
        return keyStrings[kind];
    }

    /** The project version of the record, -1 when it holds for every version. */
    public int getVersion() {
        return keys[1] == Long.MIN_VALUE ? -1 : (int) keys[1];
    }

    /** The organization key, -1 if none. */
    public long getDetailKey() {
        return numericKey(4);
    }

    /** The resource key, -1 if none. */
    public long getResourceId() {
        return numericKey(3);
    }

    /** The job classification key, -1 if none. */
    public long getAuxKey() {
        return numericKey(5);
    }

    /** The id of the object of the view's category this record belongs to, -1 if none. */
    public long getObjectId() {
        int kind = keyIndexOfContext(contextId);
        return kind < 0 ? -1 : numericKey(kind);
    }

    private long numericKey(int kind) {
        long k = keys[kind];
        return (k == Long.MIN_VALUE || k == Long.MAX_VALUE) ? -1 : k;
    }

    /** True when both records have the same keys (and codes for code keys). */
    public boolean hasSameKeys(ViewFieldDataProvider other) {
        for (int i = 0; i < KEY_COUNT; i++) {
            if (keys[i] != other.keys[i])
                return false;
            if (keys[i] == Long.MAX_VALUE && keyStrings[i] != null && !keyStrings[i].equals(other.keyStrings[i]))
                return false;
        }
        return true;
    }

    // ---- objects the keys name ----

    public Project getProject(Sandbox sandbox) {
        if (keys[0] == Long.MIN_VALUE)
            return null;
        if (keys[0] == Long.MAX_VALUE)
            return sandbox.findProject(keyStrings[0], getVersion(), 0L);
        return sandbox.findProject(keys[0], getVersion());
    }

    public Task getTask(Sandbox sandbox) {
        if (keys[2] == Long.MIN_VALUE)
            return null;
        Project project = getProject(sandbox);
        if (project == null)
            return null;
        if (keys[2] == Long.MAX_VALUE)
            return project.findTaskByCode(keyStrings[2]);
        return project.findTaskById(keys[2]);
    }

    /** Finds the provider of the given data category that this record's keys name. */
    public FieldDataProvider resolveField(Sandbox sandbox, int targetId) {
        Object found = null;
        switch (targetId) {
            case 1:
                found = getProject(sandbox);
                break;
            case 2:
                found = getTask(sandbox);
                break;
            case 3:
            case 6:
            case 10:
            case 11:
                if (keys[3] == Long.MAX_VALUE)
                    found = sandbox.getResourceManager().findByKey(keyStrings[3]);
                else if (keys[3] != Long.MIN_VALUE)
                    found = sandbox.getResourceManager().findById(keys[3]);
                break;
            case 8:
                if (numericKey(4) != -1)
                    found = sandbox.getOrganizationById(keys[4]);
                break;
            case 19:
                if (numericKey(6) != -1)
                    found = sandbox.findPortfolioFolder(keys[6]);
                break;
        }
        return found instanceof FieldDataProvider ? (FieldDataProvider) found : null;
    }

    /** As resolveField, with resources looked up through the iterator provider (archive too). */
    public FieldDataProvider resolveIteratorField(FieldIteratorProvider fip, int targetId) {
        if ((targetId == 3 || targetId == 6 || targetId == 10 || targetId == 11) && keys[3] != Long.MIN_VALUE
                && keys[3] != Long.MAX_VALUE) {
            Object res = fip.resolveResource(null, keys[3], this, false);
            return res instanceof FieldDataProvider ? (FieldDataProvider) res : null;
        }
        return resolveField(fip.getSandbox(), targetId);
    }

    /** The sandbox's own provider for the record's category, or this record when none is found. */
    public FieldDataProvider resolveProvider(Sandbox sandbox, int category) {
        FieldDataProvider found = resolveField(sandbox, category);
        return found != null ? found : this;
    }

    /** A holder standing for the project or task the record belongs to, null for other categories. */
    public FieldDataProviderProvider createHolder(Sandbox sandbox) {
        if (contextId == 1 && keys[0] != Long.MIN_VALUE)
            return new FDPHolder.ProjectHolder(sandbox, numericKey(0), getVersion(), keyStrings[0]);
        if (contextId == 2 && keys[2] != Long.MIN_VALUE)
            return new FDPHolder.TaskHolder(sandbox, numericKey(0), numericKey(2), getVersion());
        return null;
    }

    // ---- delayed save ----

    public void setDelayedSave(DelayedSaveProvider.DelayedSave save) {
        delayedSave = save;
    }

    public DelayedSaveProvider.DelayedSave getDelayedSave2() {
        return delayedSave;
    }

    /** The record's delayed save, else the one of the object it belongs to (sandbox given). */
    public DelayedSaveProvider.DelayedSave resolveDelayedSave(Sandbox sandbox) {
        if (delayedSave != null || sandbox == null)
            return delayedSave;
        FieldDataProvider owner = resolveField(sandbox, contextId);
        if (owner instanceof DelayedSaveProvider)
            return ((DelayedSaveProvider) owner).getDelayedSave();
        return null;
    }

    // ---- writing ----

    /**
     * Writes the record according to its DB state (2 insert, 4 delete, else update of the given
     * field, all data fields when null), queued on the delayed save when there is one.
     */
    public void persist(Sandbox sandbox, DefaultField field) throws ExtException, HttpIOException {
        int state = getDBstate();
        if (state != DB_CREATE && state != DB_DELETE)
            state = DB_UPDATE;
        if (dynamicObject == null) {
            dynamicObject = new DynamicPersistentObject(sandbox, this, state);
        } else {
            dynamicObject.setDBstate(state);
        }
        if (state == DB_UPDATE) {
            if (field != null) {
                dynamicObject.loadField(sandbox, this, field);
            } else {
                ViewDefinition def = sandbox.getViewDefinition(providerId);
                for (Iterator it = def.getDataFields().iterator(); it.hasNext();)
                    dynamicObject.loadField(sandbox, this, (DefaultField) it.next());
            }
        }
        setDBstate(state);
        dynamicObject.saveUsing(this, true);
    }

    /** Saves a new record, putting it in the view's cache when the view is given. */
    public void saveRecord(Sandbox sandbox, ViewFieldListProvider vflp) throws FieldPutDataException {
        if (vflp != null)
            addToCache(sandbox);
        try {
            persist(sandbox, null);
        } catch (ExtException e) {
            FieldPutDataException failure = new FieldPutDataException(e.getMessage());
            failure.initCause(e);
            throw failure;
        }
    }

    /** Deletes the record from the database and from the view's cache. */
    public void deleteRecord(Sandbox sandbox) {
        dynamicObject = null;
        setDBstate(DB_DELETE);
        try {
            persist(sandbox, null);
        } catch (ExtException e) {
            ErrorProcessing.report(e);
            return;
        }
        evictFromCache(sandbox);
    }

    /** A copy of the record's keys and data; a new record (state 2) unless keepState. */
    public ViewFieldDataProvider copyFor(Sandbox sandbox, boolean keepState) {
        ViewFieldDataProvider copy = new ViewFieldDataProvider();
        copy.providerId = providerId;
        copy.contextId = contextId;
        copy.keyFields = keyFields;
        copy.keys = keys.clone();
        copy.keyStrings = keyStrings.clone();
        copy.delayedSave = delayedSave;
        copy.workFlowItemId = workFlowItemId;
        copy.workFlowState = workFlowState == null ? null : new WorkFlowState(workFlowState);
        ViewUserDataBlock data = new ViewUserDataBlock(copy);
        data.copyFrom(sandbox, userDataBlock);
        copy.userDataBlock = data;
        if (keepState) {
            copy.internalId = internalId;
            copy.setDBstate(getDBstate());
        } else {
            copy.setDBstate(DB_CREATE);
        }
        if (sandbox != null)
            copy.addToCache(sandbox);
        return copy;
    }

    /** Links a record read from the database to the object it belongs to: it takes that object's delayed save. */
    public void attachTo(Sandbox sandbox, Object parent) {
        if (parent instanceof DelayedSaveProvider)
            delayedSave = ((DelayedSaveProvider) parent).getDelayedSave();
        else if (parent instanceof ViewFieldDataProvider)
            delayedSave = ((ViewFieldDataProvider) parent).resolveDelayedSave(sandbox);
    }

    /** Writes the record after its dated user field was edited (a new record is inserted). */
    public void attachTo(Sandbox sandbox, UserField field) throws ExtException, HttpIOException {
        if (getDBstate() == DB_CREATE)
            addToCache(sandbox);
        Object f = field;
        persist(sandbox, f instanceof DefaultField ? (DefaultField) f : null);
    }

    private void addToCache(Sandbox sandbox) {
        ViewHash hash = sandbox.getViewHash(providerId);
        if (hash != null)
            hash.addToHashes(this);
    }

    /** Drops the record from the sandbox's cache of the view. */
    public void evictFromCache(Sandbox sandbox) {
        ViewHash hash = sandbox.getViewHash(providerId);
        if (hash != null)
            hash.removeFromHashes(this);
    }

    /** All the view's columns are read and written as extension fields into the user data block. */
    @Override
    public void processColumns(ProcessColControl pc) throws DBInterfaceException {
        if (userDataBlock == null)
            userDataBlock = new ViewUserDataBlock(this);
    }

    // ---- FieldDataProvider ----

    @Override
    public int getFieldDataProviderId() {
        return providerId;
    }

    @Override
    public UserDataBlock getUserDataBlock() {
        return userDataBlock;
    }

    @Override
    public FieldListProvider getFieldListProvider(FieldSandbox fs) {
        return ((Sandbox) fs).getViewFieldListProvider(providerId);
    }

    /** A record has no rows below it. */
    @Override
    public ExtIterator getSummaryIterator() {
        return null;
    }

    @Override
    public long getInternalId() {
        return internalId;
    }

    @Override
    public boolean isUndoable() {
        return delayedSave != null && delayedSave.isUndoable();
    }

    // ---- workflow ----

    /** Puts the record under the given workflow (null: none), at its start node. */
    public void setWorkFlow(WorkFlowItem flow, long startNodeId) {
        if (flow == null) {
            workFlowItemId = -1;
            workFlowState = null;
            return;
        }
        workFlowItemId = flow.getInternalId();
        workFlowState = new WorkFlowState(flow, Client.getCurrentUser().getInternalID());
        if (startNodeId != -1 && startNodeId != workFlowState.getLatestNodeId())
            applyNodeId(startNodeId);
    }

    /** Moves the workflow state to the node; with refresh the state is marked for re-evaluation. */
    public void setNodeIdRefresh(long nodeId, boolean refresh) {
        applyNodeId(nodeId);
        if (workFlowState != null && refresh)
            workFlowState.setDirty(true);
    }

    /** Moves the workflow state to the given node of the record's workflow. */
    public void applyNodeId(long nodeId) {
        WorkFlowItem item = findItem(null);
        if (item == null || workFlowState == null)
            return;
        WorkFlowNode node = item.findNodeById(nodeId);
        if (node != null)
            workFlowState.moveToNode(Client.getCurrentUser().getInternalID(), node, item, 2, null);
    }

    private WorkFlowItem findItem(Sandbox sandbox) {
        if (workFlowItemId == -1)
            return null;
        if (sandbox == null)
            sandbox = Util.getSandbox();
        List items = sandbox.getWorkFlowItems(providerId);
        if (items == null)
            return null;
        for (Iterator it = items.iterator(); it.hasNext();) {
            WorkFlowItem item = (WorkFlowItem) it.next();
            if (item.getInternalId() == workFlowItemId)
                return item;
        }
        return null;
    }

    @Override
    public WorkFlowItem getItem(Sandbox sandbox) {
        return findItem(sandbox);
    }

    @Override
    public WorkFlowState getState(Sandbox sandbox) {
        return findItem(sandbox) == null ? null : workFlowState;
    }

    @Override
    public WorkFlowNode getNode(Sandbox sandbox) {
        WorkFlowItem item = getItem(sandbox);
        if (item == null || workFlowState == null)
            return null;
        return item.findNodeById(workFlowState.getLatestNodeId());
    }

    @Override
    public List getAssignees(Sandbox sandbox) {
        WorkFlowItem item = getItem(sandbox);
        WorkFlowState state = getState(sandbox);
        if (item == null || state == null)
            return null;
        List nodes = state.getHistoryNodeIds();
        if (nodes == null || nodes.isEmpty())
            return null;
        List result = new ArrayList();
        for (Iterator it = nodes.iterator(); it.hasNext();)
            result.add(item.findNodeById(((Long) it.next()).longValue()));
        return result;
    }

    /** A view record has no access list of its own to judge by. */
    @Override
    public Boolean isActive3() {
        return null;
    }

    @Override
    public boolean isActionAllowed(Sandbox sandbox, int actionType) {
        return WorkFlowInfoProvider.Utilities.sendAction(sandbox, this, actionType, System.currentTimeMillis(), false);
    }

    @Override
    public String getLabel() {
        return describe(false);
    }

    /** The view, state and keys of the record; with full also its data. */
    public String describe(boolean full) {
        StringBuilder sb = new StringBuilder("VFDP[view=").append(providerId)
            .append(", context=").append(contextId).append(", ").append(getDBstateString());
        for (int i = 0; i < KEY_COUNT; i++) {
            if (keys[i] == Long.MIN_VALUE)
                continue;
            sb.append(", ").append(ViewDefinition.iidDescriptors[i].columnName).append('=');
            sb.append(keys[i] == Long.MAX_VALUE ? keyStrings[i] : String.valueOf(keys[i]));
        }
        if (full && userDataBlock != null)
            sb.append(", data=").append(userDataBlock);
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return describe(false);
    }

    /**
     * The record's data block: a value stored without a PersistentObject.NoDBUpdate context is
     * written to the database at once (or queued on the delayed save), and key columns update the
     * record's keys.
     */
    public static class ViewUserDataBlock extends UserDataBlock {
        private static final long serialVersionUID = 1L;

        public ViewFieldDataProvider record;

        public ViewUserDataBlock() {
        }

        public ViewUserDataBlock(ViewFieldDataProvider record) {
            this.record = record;
        }

        @Override
        public boolean putFieldDataInContext(FieldSandbox sb, Field field, FieldDataProvider fdp,
                FieldData value, Slot slot, FieldContext context) throws FieldPutDataException {
            if (!putFieldData(sb, field, fdp, value, slot))
                return false;
            if (field instanceof ViewField)
                record.updateKey((ViewField) field, value);
            if (!(context instanceof PersistentObject.NoDBUpdate) && sb instanceof Sandbox
                    && field instanceof DefaultField && record.getDBstate() != DB_DELETE) {
                try {
                    record.persist((Sandbox) sb, (DefaultField) field);
                } catch (Throwable t) {
                    throw new FieldPutDataException(t.getMessage());
                }
            }
            return true;
        }
    }
}
