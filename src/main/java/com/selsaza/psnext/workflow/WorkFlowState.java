/*
 * Keeps the workflow history of one data provider as an ordered list of node entries, each holding
 * the actions recorded while that node was current, and exposes parts of that history as read-only
 * grid fields. State changes go through advance, moveToNode and recordAction; each appends or
 * edits entries. Undo records for the current node id and for action edits are added only while an
 * undo sequence is active. The history fields share one base class: getIterator flattens the
 * entries and actions into time-ordered events, each wrapped as a dated slot. fetchData either
 * picks the last event at or before a slot start or derives the latest event straight from the
 * history. Every class writes a leading version number when externalized so older streams can
 * still be read.
 */
package com.selsaza.psnext.workflow;

import com.selsaza.psnext.client.Client;
import com.selsaza.psnext.collaboration.ResponsiblePeopleProvider;
import com.selsaza.psnext.fieldengine.DatedFieldDataSlot;
import com.selsaza.psnext.fieldengine.DefaultField;
import com.selsaza.psnext.fieldengine.FieldData;
import com.selsaza.psnext.fieldengine.FieldDataOperator;
import com.selsaza.psnext.fieldengine.FieldDataProvider;
import com.selsaza.psnext.fieldengine.FieldSandbox;
import com.selsaza.psnext.fieldengine.FieldStringData;
import com.selsaza.psnext.framework.BasicUser;
import com.selsaza.psnext.framework.FieldCellEditorContainer;
import com.selsaza.psnext.framework.FieldCellRendererContainer;
import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.projectplanner.UserDatedDataEditDialog;
import com.selsaza.psnext.spreadsheet.FieldGridCellEditorProvider;
import com.selsaza.psnext.spreadsheet.FieldGridTextEditor;
import com.selsaza.psnext.spreadsheet.GridCellEditor;
import com.selsaza.psnext.spreadsheet.GridCellRenderer;
import com.selsaza.psnext.spreadsheet.GridCellTextRenderer;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonEditor;
import com.selsaza.psnext.spreadsheet.GridCellWithButtonRenderer;
import com.selsaza.psnext.spreadsheet.NullFDPGridCellTextEditor;
import com.selsaza.psnext.undo.ExtUndo;
import com.selsaza.psnext.undo.ExtUndoManager;
import com.selsaza.psnext.undo.UndoArrayList;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.IndirectExtIterator;
import com.selsaza.psnext.util.LinkedNodeList;
import com.selsaza.psnext.util.PlainDate;
import com.selsaza.psnext.util.Slot;
import com.selsaza.psnext.util.Util;
import com.selsaza.psnext.util.Verify;
import com.selsaza.psnext.framework.StaticContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import unnamed.WorkflowActionEvent;

/**
 * The workflow state of one data provider.
 * The history is stored as a list of WorkFlowNodeState objects.
 */
public class WorkFlowState implements Externalizable {
    /**
     * Shared by every nested field for its label and by lookUpUserName and getTypeLabel for
     * user-facing text.
     */
    static public ResourceBundle resourceBundle =
            ExtResourceBundle.forBaseName("workflow.WorkFlowState");

    static public final long serialVersionUID = 2000000000000000007L;

    /**
     * An interface to data source objects that want to support the WorkFlow fields.
     */
    static public interface WorkFlowStateProvider {
        /**
         * Returns the WorkFlow state object, or null.
         */
        public WorkFlowState getState(Sandbox s);
    }

    /**
     * Shows the user behind an event: when an action is present its id is looked up as the user,
     * otherwise the node entry's recorded user id is looked up.
     */
    static public class UserHistoryField extends WorkFlowNodeStateHistoryField {
        public static final long serialVersionUID = 4250760028857789831L;

        public UserHistoryField() {
        }

        public UserHistoryField(Sandbox s, int pluginId, int fieldId) {
            super(s, pluginId, fieldId, resourceBundle, "WorkFlow_User");
        }

        @Override
        public FieldData createFieldData(FieldSandbox sb,RecordedAction action,WorkFlowNodeState state, WorkFlowNodeState previousState) {
            String name=null;
            if (action!=null)
                name=WorkFlowNodeState.lookUpUserName((Sandbox)sb,action.getActionId());
            else if (state!=null)
                name=WorkFlowNodeState.lookUpUserName((Sandbox)sb,state.getUserId());
            // Reached when both the action and the state are null, or when the user lookup yields
            // no display name, so the cell never holds a null string.
            if (name==null) {
                name = "";
            }
            return new FieldStringData(sb, name);
        }
    }

    /**
     * Shows the kind of event as a label from getTypeLabel.
     */
    static public class ActionTypeHistoryField extends WorkFlowNodeStateHistoryField {
        public static final long serialVersionUID = -5618754643320437972L;

        public ActionTypeHistoryField() {
        }

        public ActionTypeHistoryField(Sandbox s, int pluginId, int fieldId) {
            super(s, pluginId, fieldId, resourceBundle, "WorkFlow_Action_Type");
        }

        @Override
        public FieldData createFieldData(FieldSandbox sb,RecordedAction action,WorkFlowNodeState state, WorkFlowNodeState previousState) {
            // -1 is left only when both inputs are null, which getTypeLabel renders through its
            // default branch as the "BADTYPE" text followed by "-1". Any action yields 0, the
            // "USER_ACTION" label, whatever type the node entry has.
            int type = -1;
            if (action!=null)
                type = 0;
            else if (state!=null) {
                type = state.getType();
            }

            return new FieldStringData(sb,WorkFlowNodeState.getTypeLabel(type));
        }
    }
    /**
     * Shows the detail text, preferring the action's detail over the node entry's detail.
     */
    static public class DetailHistoryField extends WorkFlowNodeStateHistoryField {
        public static final long serialVersionUID = 8663080921240445499L;

        public DetailHistoryField() {
        }

        public DetailHistoryField(Sandbox s, int pluginId, int fieldId) {
            super(s, pluginId, fieldId, resourceBundle, "WorkFlow_Detail");
        }

        @Override
        public FieldData createFieldData(FieldSandbox sb,RecordedAction action,WorkFlowNodeState state, WorkFlowNodeState previousState) {
            String detail=null;
            if (action!=null)
                detail = action.getDetail();
            else if (state!=null) {
                detail = state.getDetail();
            }
            if (detail==null) {
                detail = "";
            }
            return new FieldStringData(sb, detail);
        }
    }



    /**
     * Shows the name of the node reached by the event. For an action recorded inside a node,
     * getIterator and fetchData pass that same node as both state and previousState, so the To and
     * From columns then show the same name.
     */
    static public class ToStateHistoryField extends WorkFlowNodeStateHistoryField {
        public static final long serialVersionUID = -890581684882986391L;

        public ToStateHistoryField() {
        }

        public ToStateHistoryField(Sandbox s, int pluginId, int fieldId) {
            super(s, pluginId, fieldId, resourceBundle, "WorkFlow_To_State");
        }

        @Override
        public FieldData createFieldData(FieldSandbox sb,RecordedAction action,WorkFlowNodeState state, WorkFlowNodeState previousState) {
            String name=null;
            if (state!=null)
                name=state.getStateName();
            if (name==null)
                name = "";
            return new FieldStringData(sb, name);
        }

    }

    /**
     * Shows the name of the node the event came from, taken from previousState. It is empty for
     * the first entry, which has no predecessor.
     */
    static public class FromStateHistoryField extends WorkFlowNodeStateHistoryField {
        public static final long serialVersionUID = -2213833581154094419L;

        public FromStateHistoryField() {
        }

        public FromStateHistoryField(Sandbox s, int pluginId, int fieldId) {
            super(s, pluginId, fieldId, resourceBundle, "WorkFlow_From_State");
        }

        @Override
        public FieldData createFieldData(FieldSandbox sb,RecordedAction action,WorkFlowNodeState state, WorkFlowNodeState previousState) {
            String name=null;
            if (previousState!=null)
                name=previousState.getStateName();
            if (name==null)
                name = "";
            return new FieldStringData(sb, name);
        }
    }




    /**
     * Base for the history columns: one string column summed with the sum operator, whose
     * subclasses only choose which part of an (action, state, previousState) triple to show. Every
     * lookup first checks that the provider implements WorkFlowStateProvider and otherwise returns
     * an empty or null result.
     */
    abstract static public class WorkFlowNodeStateHistoryField extends DefaultField implements FieldGridCellEditorProvider {
        public static final long serialVersionUID = 7031630862526065043L;

        public WorkFlowNodeStateHistoryField() {
        }

        public WorkFlowNodeStateHistoryField(Sandbox s, int pluginId, int fieldId, ResourceBundle rb, String fieldKey) {
            super(pluginId, fieldId, 1, rb, fieldKey, new FieldStringData(s), FieldDataOperator.getSumOperator());
            setOptionOne(true);
        }

        /**
         * Builds the cell value for one event. Any of the three arguments may be null, and each
         * implementation falls back to an empty string or a default label.
         */
        abstract public FieldData createFieldData(FieldSandbox sb,RecordedAction action,WorkFlowNodeState state, WorkFlowNodeState previousState);


        @Override
        public FieldData fetchData(FieldSandbox s, FieldDataProvider p, Slot slot) {
            // With a slot, the value in force at the slot start is returned. Without one, the
            // value of the latest event is derived directly from the history list.
            if (p instanceof WorkFlowStateProvider) {
                if (slot != null) {
                    DatedFieldDataSlot currentDP = null;
                    ExtIterator it = getIterator(s, p);
                    // Relies on getIterator yielding events in history order. For example, with
                    // events at times 10, 20 and 30 and a slot starting at 25, the loop keeps 20
                    // and stops at 30. If every event starts after the slot, currentDP stays null
                    // and the empty string below is returned.
                    while (it.hasNext()) {
                        DatedFieldDataSlot c = (DatedFieldDataSlot) it.next();
                        if (c.getStart() > slot.getStart()) {
                            break;
                        }
                        currentDP = c;
                    }
                    if (currentDP != null) {
                        return currentDP.getData();
                    }
                } else {
                    WorkFlowState ws = ((WorkFlowState.WorkFlowStateProvider)p).getState((Sandbox)s);
                    if (ws!=null) {
                        List history = ws.getHistory();
                        if (history.size()>0) {
                            WorkFlowNodeState lastNodeState = (WorkFlowNodeState)history.get(history.size()-1);
                            WorkFlowNodeState previousNodeState = null;
                            if (history.size()>1)
                                previousNodeState = (WorkFlowNodeState)history.get(history.size()-2);
                            RecordedAction action = null;
                            // When the last entry has actions, its newest action is the latest
                            // event, and the entry is used as its own predecessor, matching
                            // History(action, ws, ws) in getIterator. When the last entry is of
                            // type 0 and has no actions, the previous entry's last action is the
                            // one that led into it, matching History(action, ws, previous).
                            if (lastNodeState.getActions()!=null && !lastNodeState.getActions().isEmpty()) {
                                action = (RecordedAction)lastNodeState.getActions().get(lastNodeState.getActions().size() - 1);
                                previousNodeState = lastNodeState;
                            } else if (lastNodeState.getType()==0 && previousNodeState!=null && previousNodeState.getActions()!=null && !previousNodeState.getActions().isEmpty()) {
                                action = (RecordedAction)previousNodeState.getActions().get(previousNodeState.getActions().size() - 1);
                            }
                            return createFieldData(s,action,lastNodeState,previousNodeState);
                        }
                    }
                }
            }
            // Returned for a provider without workflow support, a null state, an empty history, or
            // a slot that starts before every event.
            return new FieldStringData(s,"");
        }

        /**
         * Spans from the date of the first entry to the time of the latest event. Long.MIN_VALUE
         * marks an end that could not be found.
         */
        @Override
        public Slot getSlot(FieldSandbox sb, FieldDataProvider fdp) {
            if (fdp instanceof WorkFlowStateProvider) {
                long start = Long.MIN_VALUE;
                long finish = Long.MIN_VALUE;
                WorkFlowState state = ((WorkFlowState.WorkFlowStateProvider)fdp).getState((Sandbox)sb);
                if (state != null && state.getHistory()!=null && state.getHistory().size()>0) {
                    WorkFlowNodeState ws = (WorkFlowNodeState) state.getHistory().get(0);
                    // Type 1 is the entry labeled "INITIAL" by getTypeLabel. The first entry must
                    // be of that type for the span to get a start.
                    if (ws.getType() == 1) {
                        start = ws.getDate().getMillis();
                    } else {
                        // start stays at Long.MIN_VALUE on this path, so the malformed-slot check
                        // below applies.
                        Verify.checkTrue(false,"Expected STATE_INITIAL as first history event.");
                    }
                    WorkFlowNodeState ne = (WorkFlowNodeState) state.getHistory().get(state.getHistory().size() - 1);
                    // The finish is taken, in order, from the last entry's newest action, then
                    // from the last entry's own date, then from the second-to-last entry's newest
                    // action.
                    if (ne.getActions()!=null && ne.getActions().size()>0) {
                        RecordedAction action = (RecordedAction)ne.getActions().get(ne.getActions().size()-1);
                        finish = action.getDate().getMillis();
                    } else if (ne.getDate()!=null) {
                        finish = ne.getDate().getMillis();
                    } else {
                        // Only reached when the last entry has neither actions nor a date, as with
                        // an entry read from stream version 0.
                        ne = (WorkFlowNodeState) state.getHistory().get(state.getHistory().size() - 2);
                        if (ne.getActions().size()==0) {
                            Verify.assertTrue(false,"Expected action history in second to last node state history.");
                            if (ne.getDate()!=null)
                                finish = ne.getDate().getMillis();
                        } else
                            finish = ((RecordedAction) ne.getActions().get(ne.getActions().size() - 1)).getDate().getMillis();
                    }
                }
                // Example: a history whose first entry is not of type 1 leaves start unset, so no
                // slot is built and null is returned.
                if (start == Long.MIN_VALUE || finish == Long.MIN_VALUE) {
                    Verify.assertTrue(false,"Wasn't expecting malformed slot.");
                    return null;
                }
                return new Slot(start, finish);
            }
            return null;
        }

        @Override
        public int getRangeKind() {
            return 2;
        }

        /**
         * Readable only when the provider has a non-empty history. With a slot, the history must
         * also begin before the slot's end.
         */
        @Override
        public boolean canRead(FieldSandbox s, FieldDataProvider p, Slot slot) {
            if (p instanceof WorkFlowStateProvider) {
                WorkFlowState ws = ((WorkFlowState.WorkFlowStateProvider)p).getState((Sandbox)s);
                if (ws!=null && ws.getHistory()!=null && ws.getHistory().size()>0) {
                    if (slot != null) {
                        WorkFlowNodeState h = (WorkFlowNodeState) ws.getHistory().get(0);
                        // An entry read from stream version 0 has no date: its start is unknown.
                        if (h.getDate() == null)
                            return true;
                        long hs = ((PlainDate) h.getDate()).getTimeInMillis();
                        // The comparison is strict: a history that began at 100 cannot be read in
                        // a slot ending at 100, but can be read in one ending at 101.
                        return hs < slot.getEnd();
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public GridCellRenderer getRenderer(FieldCellRendererContainer container) {
            // The button renderer is used only when a state exists. Otherwise null is returned for
            // every provider.
            if (container.getFieldDataProvider() instanceof WorkFlowStateProvider) {
                if (((WorkFlowState.WorkFlowStateProvider)container.getFieldDataProvider()).getState(container.getSandbox()) != null) {
                    return new GridCellWithButtonRenderer(new GridCellTextRenderer(), 1);
                }
            }
            return null;
        }

        /**
         * The text is never editable here. When a state exists, a button opens a dialog for the
         * dated data of this provider and field.
         */
        @Override
        public GridCellEditor getEditor(FieldCellEditorContainer container) {
            Sandbox s=container.getSandbox();
            final FieldDataProvider fdp = container.getFieldDataProvider();
            if (fdp instanceof WorkFlowStateProvider) {
                FieldGridTextEditor editor = new FieldGridTextEditor(s);
                editor.getTextComponent().setEditable(false);
                if (((WorkFlowState.WorkFlowStateProvider)fdp).getState(container.getSandbox())!=null) {
                    final GridCellWithButtonEditor buttonEditor = new GridCellWithButtonEditor(editor, false);
                    buttonEditor.getButton().addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            (new UserDatedDataEditDialog(s, fdp, container.getField())).show();
                            // Runs after show returns, so the grid leaves edit mode once the
                            // dialog interaction ends.
                            buttonEditor.stopEditing();
                        }
                    });
                    buttonEditor.setNavigationEnabled(true);
                    return buttonEditor;
                } else {
                    editor.setNavigationEnabled(true);
                    return editor;
                }
            }
            // Any provider without workflow support gets this placeholder editor.
            return new NullFDPGridCellTextEditor();
        }


        /**
         * One event produced by getIterator: the node reached, the node it came from, and the
         * action that caused or belongs to it, or null for a bare node entry.
         */
        class History {
            public WorkFlowNodeState state;
            public WorkFlowNodeState previousState;
            public RecordedAction action;

            public History(RecordedAction action, WorkFlowNodeState state, WorkFlowNodeState previousState) {
                this.previousState = previousState;
                this.state = state;
                this.action = action;
            }

            public History(WorkFlowNodeState state, WorkFlowNodeState previousState) {
                this.state = state;
                this.previousState = previousState;
            }

            /**
             * The action's time is used when there is one, because several events can share one
             * node entry. Without an action the entry's own date must be set.
             */
            public long getTimeMillis() {
                if (action != null) {
                    return action.getDate().getTimeInMillis();
                } else {
                    return state.getDate().getTimeInMillis();
                }
            }
        }

        /**
         * Each event becomes a zero-length slot at its time, carrying the value the subclass
         * builds. Any other object gives an empty slot.
         */
        public Slot toDatedSlot(FieldSandbox s, Object object) {
            if (object instanceof History) {
                History h = (History) object;
                return new DatedFieldDataSlot(h.getTimeMillis(), h.getTimeMillis(), createFieldData(s,h.action,h.state,h.previousState));
            }
            return new DatedFieldDataSlot();
        }

        /**
         * Flattens the history into events in order. An entry not of type 0 gives its own event.
         * Each action gives (action, ws, ws), except the last action of an entry that has a
         * successor. That action is paired with the next entry: a type 0 successor is the node it
         * led to, giving one event (action, next, ws); any other successor gives the action event
         * on its own entry plus a separate event for the successor.
         */
        @Override
        public ExtIterator getIterator(FieldSandbox s, FieldDataProvider p) {
            if (p instanceof WorkFlowStateProvider) {
                WorkFlowState state = ((WorkFlowState.WorkFlowStateProvider)p).getState((Sandbox)s);
                if (state != null) {
                    Iterator historyIter = state.getHistory().iterator();
                    LinkedNodeList h = new LinkedNodeList();
                    WorkFlowNodeState previousState=null;
                    while (historyIter.hasNext()) {
                        WorkFlowNodeState ws = (WorkFlowNodeState) historyIter.next();
                        // Type 0 entries get no event of their own here. They appear only through
                        // the action paired with them in the inner loop.
                        if (ws.getType() != 0) {
                            h.add(new History(ws,previousState));
                        }
                        if (ws.getActions()!=null && !ws.getActions().isEmpty()) {
                            Iterator actionIter = ws.getActions().iterator();
                            while (actionIter.hasNext()) {
                                RecordedAction action = (RecordedAction) actionIter.next();
                                // The last action of a node leads into the next history entry.
                                if (!actionIter.hasNext() && historyIter.hasNext()) {
                                    WorkFlowNodeState previous=ws;
                                    // Consumes the next entry inside the inner loop, so the outer
                                    // loop does not visit it again. Example: [A type 1 with a1,
                                    // a2; B type 0 with b1] yields A, (a1,A,A), (a2,B,A) and
                                    // (b1,B,B).
                                    ws = (WorkFlowNodeState) historyIter.next();
                                    if (ws.getType() == 0) {
                                        h.add(new History(action, ws, previous));
                                    } else {
                                        h.add(new History(action, previous, previous));
                                        h.add(new History(ws, previous));
                                    }
                                    // Continues with the consumed entry's actions. When it has
                                    // none, the old iterator is already exhausted, so the inner
                                    // loop ends.
                                    if (ws.getActions() != null && !ws.getActions().isEmpty())
                                        actionIter = ws.getActions().iterator();
                                    continue;
                                }
                                h.add(new History(action, ws,ws));
                            }
                        }

                        // After a consumed entry, ws is that entry, so the next outer entry sees
                        // it as its predecessor.
                        previousState=ws;
                    }
                    // MySlotIterator turns each collected History into a dated slot through its
                    // map method.
                    return new MySlotIterator(s, h.extIterator());
                }
            }
            // Null for a provider without workflow support or with no state.
            return null;
        }

        /**
         * Adapts the list of History records into dated slots using the sandbox passed at
         * construction.
         */
        class MySlotIterator extends IndirectExtIterator {
            public FieldSandbox s;

            public MySlotIterator(FieldSandbox s, ExtIterator i) {
                super(i);
                this.s = s;
            }

            @Override
            public Object map(Object object) {
                return toDatedSlot(s, object);
            }
        }

    }

    /**
     * Kept alongside the history. advance and moveToNode set it to the node id of the entry they
     * append, and UndoCurrentStateID swaps it on undo and redo.
     */
    public long currentNodeId = 0;
    /**
     * Node entries in the order they were reached. getSlot expects the first one to be of type 1.
     */
    private UndoArrayList history = new UndoArrayList();

    /**
     * Not serialized. It is set to true after every write and read and cleared by ensureValidState
     * when it starts a new workflow.
     */
    private transient boolean dirty = false;

    public WorkFlowState() {
    }

    public WorkFlowState(WorkFlowState src) {
        copyFrom(src);
    }

    /**
     * Deep copy: every entry is rebuilt through the WorkFlowNodeState copy constructor, which also
     * copies its actions, so edits to the copy leave the source untouched. When the source history
     * is null, this object's list is left as it is.
     */
    public void copyFrom(WorkFlowState src) {
        currentNodeId = src.currentNodeId;
        if (src.history!=null) {
            history = new UndoArrayList();
            ArrayList items = (ArrayList)src.history.getItems();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                WorkFlowNodeState state = (WorkFlowNodeState)it.next();
                WorkFlowNodeState newState = new WorkFlowNodeState(state);
                history.add(newState);
            }
        }
    }
    /**
     * Starts at the item's start node with a single entry of type 1 whose detail is the item name
     * and whose user is userID. If the start node cannot be found, the history stays empty.
     */
    public WorkFlowState(WorkFlowItem item, long userID) {
        currentNodeId = item.getStartNode().getStateId();

        WorkFlowNode currentNode = (WorkFlowNode) item.findNodeById(currentNodeId);
        if (currentNode != null) {
            WorkFlowNodeState currentNodeState = new WorkFlowNodeState(currentNodeId, item.getInternalId(), currentNode.getName(), item.getName(), 1, userID);
            history.add(currentNodeState);
        } else {
            Verify.checkTrue(false, "Expected non-null node state when initializing WorkFlowState.");
        }

    }

    /**
     * Null on an empty history. recordAction and canAdvance call this without checking.
     */
    public WorkFlowNodeState getLatestState() {
        if (history.size()==0)
            return null;
        return (WorkFlowNodeState)history.get(history.size()-1);
    }

    /**
     * -1 stands for an empty history or a null last entry.
     */
    public long getLatestNodeId() {
        if (history.isEmpty()==false) {
            WorkFlowNodeState nodeState = (WorkFlowNodeState) history.get(history.size(  )-1);
            if (nodeState != null)
                return nodeState.getNodeId();
        }
        return -1;
    }


    /**
     * Version 1 layout: version, current node id, then the raw entry list. readExternal reads the
     * same order.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(1);
        out.writeLong(currentNodeId);
        out.writeObject(history.getItems());
        dirty = true;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        currentNodeId = in.readLong();
        if (version == 0) {
            in.readObject(); //skip past an object only stored by version 0.
        }
        // The entries replace the contents of this object's existing list rather than replacing
        // the list object.
        history.setItems((ArrayList)in.readObject());

        dirty = true;
    }

    /**
     * The second-to-last entry, or null when there are fewer than two entries.
     */
    public WorkFlowNodeState getPreviousState() {
        if (history==null || history.size()<=1)
            return null;
        return (WorkFlowNodeState)history.get(history.size()-2);
    }


    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Actions are recorded on the latest entry only, so the history must not be empty.
     */
    public void recordAction(long actionID,
                             int actionType,
                             String detail) {
        WorkFlowNodeState latestState = getLatestState();
        latestState.recordAction(actionID, actionType, detail);
    }

    /**
     * Records the action first so that resolveNextStateId sees it on the latest entry. If the node
     * does not change, the action stays recorded and false is returned.
     */
    public boolean advance(long actionID,
                           int actionType,
                           WorkFlowAction action,
                           WorkFlowItem flowDefinition,
                           ResponsiblePeopleProvider rpp,
                           FieldDataProvider dataProvider,
                           long eventTime) throws ExtException {
        recordAction(actionID, actionType, action.getName());
        long newStateID = flowDefinition.findNodeById(currentNodeId).resolveNextStateId(getLatestState(),rpp);
        if (newStateID!=currentNodeId) {
            // no events are sent for action type -1
            if (actionType!=-1)
                Util.getCurrentSandbox().getEventDispatcher().dispatchEvent(new WorkflowActionEvent(36, Util.getCurrentSandbox(), dataProvider, action,eventTime));
            currentNodeId = newStateID;

            WorkFlowNode currentNode = (WorkFlowNode)
                    flowDefinition.findNodeById(currentNodeId);

            // The new entry is of type 0 with a null detail, and the acting id becomes its user,
            // which lets getIterator pair it with the action just recorded.
            WorkFlowNodeState newNodeState = new WorkFlowNodeState(currentNodeId, flowDefinition.getInternalId(), currentNode.getName(), null,
                    0, actionID);
            history.add(newNodeState);
            if (actionType!=-1)
                Util.getCurrentSandbox().getEventDispatcher().dispatchEvent(new WorkflowActionEvent(35, Util.getCurrentSandbox(), dataProvider, action,eventTime));
            return true;
        }
        return false;
    }

    /**
     * Runs the same resolution as advance on a deep copy of the latest entry, so neither the
     * history nor the undo stack changes. The action's index stands in for the action type here.
     */
    public boolean canAdvance(long actionID,
                              WorkFlowAction action,
                              WorkFlowItem flowDefinition,
                              ResponsiblePeopleProvider rpp) {
        WorkFlowNodeState currentState=new WorkFlowNodeState(getLatestState());
        currentState.recordAction(actionID, action.getActionIndex(),action.getName());
        long newStateID = flowDefinition.findNodeById(currentNodeId).resolveNextStateId(currentState, rpp);
        if (newStateID!=currentNodeId) return true;
        return false;
    }


    /**
     * Appends an entry unless the history already ends at the target node of the same workflow
     * item. For example, with current node 7 in item 3, moving to node 7 of item 3 returns false,
     * while moving to node 7 of item 4 appends an entry.
     */
    public boolean moveToNode(long actionID, WorkFlowNode targetNode, WorkFlowItem flowDefinition, int type, String detail) {
        long targetID = targetNode.getStateId();
        long currentItemID = history.isEmpty() ? -1 : WorkFlowNodeState.getItemIdOf((WorkFlowNodeState) history.get(history.size() - 1));
        if (history.isEmpty() || targetID != currentNodeId || flowDefinition.getInternalId() != currentItemID) {
            // The undo record must be created before currentNodeId changes, because its
            // constructor captures the old value.
            if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
                ExtUndoManager.getActiveManager().addUndo(new UndoCurrentStateID());
            }
            currentNodeId = targetNode.getStateId();
            WorkFlowNodeState newNodeState = new WorkFlowNodeState(currentNodeId, flowDefinition.getInternalId(), targetNode.getName(), detail, type, actionID);
            history.add(newNodeState);
            return true;
        }
        return false;
    }

    // Undo for changes to currentNodeId.
    class UndoCurrentStateID extends ExtUndo {
        public long savedNodeId;

        public UndoCurrentStateID() {
            super("Workflow Current State ID data");
            savedNodeId = currentNodeId;
        }

        private void swapNodeId() {
            long temporaryNodeID;
            temporaryNodeID = currentNodeId;
            currentNodeId = savedNodeId;
            savedNodeId = temporaryNodeID;
        }

        @Override
        public void undo() {
            super.undo();
            swapNodeId();
        }

        @Override
        public void redo() {
            super.redo();
            swapNodeId();
        }
    }

    public List getHistory() {
        return history.getItems();
    }

    /**
     * One Long per entry in history order. Null is returned only if the history list itself is
     * null.
     */
    public List getHistoryNodeIds() {
        List historyStates = getHistory();
        List historyNodeIds = new ArrayList();
        if (historyStates == null) {
            Verify.assertTrue(false, "Expected non-null history during call for get history nodes.");
            return null;
        }
        Iterator stateItr = historyStates.iterator();
        while (stateItr.hasNext()) {
            WorkFlowNodeState state = (WorkFlowNodeState)stateItr.next();
            historyNodeIds.add(Long.valueOf(WorkFlowNodeState.getNodeIdOf(state)));
        }
        return historyNodeIds;
    }

    /**
     * Brings the history in line with the given definition. If the latest entry belongs to this
     * definition and its node still exists, nothing changes. If its node is gone, the history item
     * for that id says where to go, through its modifier id, and otherwise the start node is used.
     * Both of those moves use type 5. If the latest entry is from another workflow or is absent,
     * the state restarts at the start node with type 4. The result is always true.
     */
    public boolean ensureValidState(Sandbox s, WorkFlowItem flowDefinition) {
        if (flowDefinition!=null) {
            long recordedUser = -1;
            // The recorded user comes from the client instance on the client side and from the
            // sandbox otherwise.
            if (Util.isClient()) {
                recordedUser = Client.getInstance().getInternalID();
            } else {
                recordedUser = s.getClientId();
            }
            // Verify the state is valid.
            WorkFlowNodeState currentState = getLatestState();
            if (flowDefinition !=null && currentState !=null && flowDefinition.getInternalId()== currentState.getItemId()) {
                long stateId = currentState.getNodeId();
                if (flowDefinition.findNodeById(stateId)==null) {
                    // In which case, try to seek where we last were.
                    WorkFlowItem.HistoryItem historyItem = flowDefinition.findHistoryItem(stateId);
                    if (historyItem == null) {
                        Verify.checkTrue(false, "Expected non-null history item for deleted workflow state " + currentState.getStateName() + " (" + stateId + "). Resetting to initial state.");
                        moveToNode(recordedUser, flowDefinition.getStartNode(), flowDefinition, 5, flowDefinition.getName());
                    } else {
                        WorkFlowNode updatedNodeState = flowDefinition.findNodeById(historyItem.getModifierId());
                        if (updatedNodeState == null) {
                            Verify.checkTrue(false, "Expected non-null updated history destination for deleted workflow state " + currentState.getStateName() + " (" + stateId + "). Resetting to initial state.");
                            moveToNode(recordedUser, flowDefinition.getStartNode(), flowDefinition, 5, flowDefinition.getName());
                        } else {
                            moveToNode(recordedUser, updatedNodeState, flowDefinition, 5, flowDefinition.getName());
                        }
                    }
                }
            } else {
                moveToNode(recordedUser, flowDefinition.getStartNode(), flowDefinition, 4, flowDefinition.getName());
                // Follows the restart to the start node, which is the only move here that clears
                // the dirty flag.
                setDirty(false);
            }
        }
        return true;
    }

    /**
     * One entry of a workflow history: a node that was reached and the actions recorded there.
     */
    static public class WorkFlowNodeState implements Externalizable {
        public static final long serialVersionUID = 2000000000000000006L;

        /**
         * Node and workflow item ids of this entry. itemId is -1 for entries read from stream
         * version 0.
         */
        private long nodeId;
        private long itemId;
        /**
         * Records kept per acting id: recordAction updates or removes an existing record instead
         * of adding a second one.
         */
        private UndoArrayList actions = new UndoArrayList();

        private String stateName = null;
        private long userId = -1;
        private PlainDate date = null;
        private String detail = null;
        private int type = 0;

        public WorkFlowNodeState() {
        }

        /**
         * The date is set to a new PlainDate at construction, and modifiedBy is stored as the
         * entry's user.
         */
        public WorkFlowNodeState(long id, long ItemId, String stateName, String detail, int type, long modifiedBy) {
            this.nodeId = id;
            this.stateName = stateName;
            this.itemId = ItemId;
            this.detail = detail;
            this.type = type;
            date = new PlainDate();
            userId = modifiedBy;
        }

        public WorkFlowNodeState(WorkFlowNodeState src) {
            copyFrom(src);
        }

        /**
         * Copies every field and rebuilds each recorded action, so the two entries share no
         * mutable action objects.
         */
        public void copyFrom(WorkFlowNodeState src) {
            nodeId = src.nodeId;
            stateName = src.stateName;
            itemId = src.itemId;
            detail = src.detail;
            type = src.type;
            date = new PlainDate(src.date);
            userId = src.userId;

            //Deep copy the Actions
            actions = new UndoArrayList();
            ArrayList items = (ArrayList)src.actions.getItems();
            Iterator it = items.iterator();
            while (it.hasNext()) {
                RecordedAction action = (RecordedAction)it.next();
                RecordedAction newAction = new RecordedAction(action);
                actions.add(newAction);
            }
        }

        public String getStateName() {
            return stateName;
        }

        public long getItemId() {
            return itemId;
        }

        public long getNodeId() {
            return nodeId;
        }

        public String getDetail() {
            return detail;
        }

        public int getType() {
            return type;
        }

        public PlainDate getDate() {
            return date;
        }

        public long getUserId() {
            return userId;
        }

        /**
         * Keys are action types as decimal strings and values are Integer counts. For example,
         * actions of types 2, 2 and 3 give {"2"=2, "3"=1}.
         */
        public HashMap getActionTypeCounts() {
            HashMap actions = new HashMap();
            Iterator itr = this.actions.getItems().iterator();
            while (itr.hasNext()) {
                RecordedAction action = (RecordedAction) itr.next();
                String type = Integer.toString(action.getActionType());
                if (actions.get(type) == null) {
                    actions.put(type, new Integer(1));
                } else {
                    Integer count = (Integer)actions.get(type);
                    count = new Integer(count.intValue() + 1);
                    actions.put(type, count);
                }
            }
            return actions;
        }

        /**
         * Used as a set: the keys are the ids of matching actions as strings, and every value is
         * the same "." placeholder.
         */
        public HashMap getActionsOfType(int type) {
            HashMap acts = new HashMap();
            Iterator itr = this.actions.getItems().iterator();
            while (itr.hasNext()) {
                RecordedAction action = (RecordedAction) itr.next();
                if (action.getActionType() == type) {
                    acts.put(Long.toString(action.getActionId()), ".");
                }
            }
            return acts;
        }

        /**
         * Linear search that returns the first record with the id, or null.
         */
        public RecordedAction findAction(long actionId) {
            Iterator itr = this.actions.getItems().iterator();
            while (itr.hasNext()) {
                RecordedAction action = (RecordedAction) itr.next();
                if (action.getActionId() == actionId) {
                    return action;
                }
            }
            return null;
        }

        /** The action recorded by the user (actions are kept per user id, see RecordedAction). */
        public RecordedAction findRecordedAction(long userId) {
            return findAction(userId);
        }

        /**
         * Position of the first record with the id, or -1. It matches the order used by
         * findAction.
         */
        public int indexOfAction(long actionId) {
            int i = 0;
            Iterator itr = this.actions.getItems().iterator();
            while (itr.hasNext()) {
                RecordedAction action = (RecordedAction) itr.next();
                if (action.getActionId() == actionId) {
                    return i;
                }
                i++;
            }
            return -1;
        }

        /**
         * An existing record is edited in place, with type, detail and a fresh date each saving
         * undo state as they change. A new id appends a record, including one whose type is -1.
         */
        public void recordAction(long actionId, int actionType, String detail) {
            RecordedAction recordedAction = findAction(actionId);

            if (recordedAction != null) {
                // action type -1 removes an already recorded action
                if (actionType == -1) {
                    int index = indexOfAction(actionId);
                    actions.remove(index);
                } else {
                    recordedAction.setActionType(actionType);
                    recordedAction.setDetail(detail);
                    recordedAction.updateDate();
                }
            } else {
                recordedAction = new RecordedAction(actionId, actionType, detail);
                this.actions.add(recordedAction);
            }
        }

        public List getActions() {
            return this.actions.getItems();
        }

        /**
         * Field order must match readExternal, which reads version 1 data in the same sequence.
         */
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(1);
            out.writeLong(nodeId);
            out.writeLong(itemId);
            out.writeObject(actions.getItems());
            out.writeObject(stateName);
            out.writeObject(detail);
            out.writeObject(date);
            out.writeLong(userId);
            out.writeInt(type);
        }

        public static String getUserName(long userId) {
            return lookUpUserName(Util.getCurrentSandbox(), userId);
        }

        /**
         * A user the user manager does not know is shown as the "Unknown_User" text followed by
         * the numeric id.
         */
        public static String lookUpUserName(Sandbox s, long userId) {
            BasicUser u = (BasicUser) s.getUserManager().findUser(userId);
            String name = null;
            if (u == null) {
                name = resourceBundle.getString("Unknown_User") + userId;
            }
            else {
                name = u.getDisplayName2();
            }
            return name;
        }

        /**
         * Maps the entry types used in this class to resource keys. Any other value gives the
         * "BADTYPE" text with the number appended.
         */
        public static String getTypeLabel(int t) {
            String label;
            switch (t) {
                case 1:
                    label = resourceBundle.getString("INITIAL");
                    break;

                case 2:
                    label = resourceBundle.getString("ADMIN");
                    break;

                case 0:
                    label = resourceBundle.getString("USER_ACTION");
                    break;

                case 3:
                    label = resourceBundle.getString("TYPE_CHANGE");
                    break;

                case 4:
                    label = resourceBundle.getString("NEW_WORKFLOW");
                    break;

                case 5:
                    label = resourceBundle.getString("WORKFLOW_EDIT");
                    break;

                default:
                    label = resourceBundle.getString("BADTYPE") + Integer.toString(t);

            }
            return label;
        }

        @Override
        public String toString() {
            // The detail placeholder is added only when a detail exists. Each action then follows
            // on its own indented line, with its id looked up as a user name.
            StringBuffer buff = new StringBuffer(">>");
            //Format datetime into a string
            String format = "{0,date, short} {0,time,HH:mm:ss.SSS} {1}/User={2}/State={3}";
            if (getDetail() != null) {
                format += "/Detail={4}";
            }
            Object[] messageArgs = new Object[5];
            messageArgs[0] = new Date(getDate() .getMillis() );
            messageArgs[1] = getTypeLabel(getType());
            messageArgs[2] = getUserName(getUserId() );
            messageArgs[3] = getStateName();
            messageArgs[4] = getDetail();
            buff.append(MessageFormat.format( format, messageArgs));

            // Report all actions.
            List actions = getActions();
            if (actions != null && actions.size() > 0) {
                Iterator ai = actions.iterator();
                while (ai.hasNext()) {
                    RecordedAction recordedAction = (RecordedAction) ai.next();
                    long timeStamp = recordedAction.getDate().getMillis();
                    buff.append( MessageFormat.format( "\n  {0,date, short} {0,time,HH:mm:ss.SSS} \"{1}\" Action/User={2}",
                            new Object[] { new Date(timeStamp), recordedAction.getDetail(), getUserName(recordedAction.getActionId())} ));
                }
            }
            return buff.toString();
        }

        /**
         * Version 0 streams carry only the node id and the actions. The remaining fields get
         * defaults, including a null date that canRead and getSlot handle separately.
         */
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int version = in.readInt();
            nodeId = in.readLong();
            if (version >= 1) {
                itemId = in.readLong();
            }
            else {
                itemId = -1;
            }

            actions.setItems((ArrayList)in.readObject());
            if (version >= 1) {
                stateName = (String) in.readObject();
                detail = (String) in.readObject();
                date = (PlainDate) in.readObject();
                userId = (long) in.readLong();
                type = (int) in.readInt();
            }
            else {
                stateName = "";
                detail = null;
                date = null;
                userId = -1;
                type = 0;
            }
        }

        /**
         * Static accessors that read the fields directly, used by moveToNode and
         * getHistoryNodeIds.
         */
        public static long getItemIdOf(WorkFlowNodeState state) {
            return state.itemId;
        }

        public static long getNodeIdOf(WorkFlowNodeState state) {
            return state.nodeId;
        }
    }

    /**
     * One action recorded on a node entry. Its id is the value passed as the user id, and its date
     * comes from the current sandbox date in the container's time zone.
     */
    static public class RecordedAction implements Externalizable {
        public static final long serialVersionUID = 2000000000000000005L;

        private long actionId;
        private int actionType;
        public PlainDate date;
        private String detail;

        public RecordedAction() {

        }

        public RecordedAction(long userId, int actionType, String detail) {
            this.actionId = userId;
            this.actionType = actionType;
            this.detail = detail;
            this.date = new PlainDate(StaticContainer.getCurrentContainer().getPlainTimeZone(), Util.getCurrentSandbox().getCurrentDate());
        }

        public RecordedAction(RecordedAction src) {
            copyFrom(src);
        }

        public void copyFrom(RecordedAction src) {
            actionId = src.actionId;
            actionType = src.actionType;
            detail = src.detail;
            date = new PlainDate(src.date);
        }

        public long getActionId() {
            return actionId;
        }

        public int getActionType() {
            return actionType;
        }

        /**
         * Undo state is saved only when the type actually changes, so repeating the same action
         * adds no undo record.
         */
        public void setActionType(int newActionType) {
            if (this.actionType != newActionType) {
                saveUndoState();
                this.actionType = newActionType;
            }
        }

        /**
         * Like setActionType, this saves undo state only on a real change.
         */
        public void setDetail(String newDetail) {
            if (!this.detail.equals(newDetail)) {
                saveUndoState();
                this.detail = newDetail;
            }
        }

        public PlainDate getDate() {
            return date;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * Always saves undo state, because the date changes on every call.
         */
        public void updateDate() {
            saveUndoState();
            this.date = new PlainDate(StaticContainer.getCurrentContainer().getPlainTimeZone(), Util.getCurrentSandbox().getCurrentDate());
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(1);
            out.writeLong(actionId);
            out.writeInt(actionType);
            out.writeObject(date);
            out.writeObject(detail);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int version = in.readInt();
            actionId = in.readLong();
            actionType = in.readInt();
            date = (PlainDate) in.readObject();
            if (version >= 1) {
                detail = (String) in.readObject();
            }
            else {
                detail = "";
            }
        }


        /**
         * Undo entries are only recorded while an undo sequence is active, and they capture the
         * type, date and detail.
         */
        public void saveUndoState() {
            // The UndoEdit constructor captures the current type, date and detail, so this must
            // run before a field is changed, as every setter here does.
            if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
                ExtUndoManager.getActiveManager().addUndo(new UndoEdit());
            }
        }

        public void captureState(UndoEdit undo) {
            undo.previousType = actionType;
            undo.previousDate = date;
            undo.previousDetail = detail;
        }

        /**
         * Holds the values from before an edit. Undo and redo both call restoreState, which swaps
         * them, so the same record toggles. Example: type 2 is captured and changed to 3; undo
         * restores 2 and holds 3; redo restores 3.
         */
        private class UndoEdit extends ExtUndo {
            public int previousType;
            public PlainDate previousDate;
            public String previousDetail;

            public UndoEdit() {
                super("UndoRecordActionEdit data");
                captureState(this);
            }

            @Override
            public void undo() {
                super.undo();
                restoreState(this);
            }

            @Override
            public void redo() {
                super.redo();
                restoreState(this);
            }
        }

        /**
         * Swaps all three fields at once, so undoing an edit that only changed the type also
         * brings back the date and detail saved with it.
         */
        public void restoreState(UndoEdit undo) {
            int tempActionType;
            PlainDate tempDate;

            tempActionType = actionType;
            actionType = undo.previousType;
            undo.previousType = tempActionType;

            tempDate = date;
            date = undo.previousDate;
            undo.previousDate = tempDate;

            String tempDetail = detail;
            detail = undo.previousDetail;
            undo.previousDetail = tempDetail;
        }
    }
}
