package com.selsaza.psnext.undo;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.reports.MasterReport;
import com.selsaza.psnext.reports.ReportComponent;
import com.selsaza.psnext.util.CursorMgr;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.ScalarArrayList;
import com.selsaza.psnext.util.Verify;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/*
 * Undo manager that groups undoable operations into nested compound edits.
 *   A series of undoable operations is delimited by calls to the 'start' and 'end' methods.
 * Extend brackets look up an earlier edit in the history and add to it instead of creating a new one.
 * The manager keeps the undo/redo history and a position marker into it.
 */
public class ExtUndoManager extends ExtCompoundEdit {

    public static ResourceBundle bundle = ExtResourceBundle.forBaseName("undo.ExtUndoManager");

    /** The undo manager of the current container (see getActiveManager). */
    public static ExtUndoManager getInstance() {
        return getActiveManager();
    }

    /** The word put before the name of the edit to undo ("Undo"). */
    public static String undoLabel() {
        return bundle.getString("Undo");
    }

    /** The word put before the name of the edit to redo ("Redo"). */
    public static String redoLabel() {
        return bundle.getString("Redo");
    }

    public static ExtUndoManager getCurrent() {
        return getActiveManager();
    }

    public static ExtUndoManager getActive() {
        return getActiveManager();
    }

    // ---- the undo steps under the other names they are called by ----

    /** Stops the recording of undo steps (until resumeRecording). */
    public static void suspendRecording() {
        incrementGuard();
    }

    public static void resumeRecording() {
        decrementGuard();
    }

    public static void suspendUndo() {
        suspendRecording();
    }

    public static void resumeUndo() {
        resumeRecording();
    }

    private static final ThreadLocal<ArrayList<ExtUndoManager>> sideEffectManagers =
            ThreadLocal.withInitial(ArrayList::new);

    /**
     * Opens a bracket whose changes are added to the last recorded edit, as its side effects
     * (startExtendUndo on the active manager); endSideEffects closes it on the same manager.
     */
    public static void beginSideEffects() {
        ExtUndoManager m = getActiveManager();
        sideEffectManagers.get().add(m);
        if (m != null)
            m.startExtendUndo();
    }

    public static void endSideEffects() {
        ArrayList<ExtUndoManager> stack = sideEffectManagers.get();
        ExtUndoManager m = stack.isEmpty() ? null : stack.remove(stack.size() - 1);
        if (m != null)
            m.endExtendUndo();
    }

    /** Drops the edit being recorded (nothing was changed, or the change failed). */
    public void discardUndo() {
        eraseUndo();
    }

    public void cancelEdit() {
        eraseUndo();
    }

    public void discardEdit() {
        eraseUndo();
    }

    /** Forgets the whole history (a newly opened or saved file starts without one). */
    public void reset() {
        requestKillUndo();
    }

    public void beginUndo(String entityTitle) {
        startUndo(entityTitle);
    }

    public void beginCheckpoint(String entityTitle) {
        startUndo(entityTitle);
    }

    public void endCheckpoint() {
        endUndo();
    }

    public void beginEdit(String entityTitle, int userValue) {
        startUndoWithValue(entityTitle, userValue);
    }

    public void endEdit() {
        endUndo();
    }

    public boolean isRecording() {
        return isSequenceActive();
    }

    public void undoLast() {
        undo();
    }

    public static String runUndoables() {
        return bundle.getString("Undo");
    }

    public static String undoAll() {
        return bundle.getString("Redo");
    }



    public ExtUndoManager(Sandbox sandbox) {
        super();
        undoPosition = 0;
        maxStackSize = 100;
        sequenceStack = new Vector<SequenceData>();
        nestingLevel = -1;
        guardDepth = -1;
        touchedObjects = new HashSet<Object>();

        this.sandbox = sandbox;
        this.report = null;

        setManager(this);
    }

    public ExtUndoManager(MasterReport report) {
        super();
        undoPosition = 0;
        maxStackSize = 100;
        sequenceStack = new Vector<SequenceData>();
        nestingLevel = -1;
        guardDepth = -1;
        touchedObjects = new HashSet<Object>();

        this.sandbox = null;
        this.report = report;

        setManager(this);
    }

    public ExtUndoManager() {
        this((Sandbox) null);
        setManager(this);
    }

    @Override
    public synchronized String getUndoPresentationName() {
        if (canUndo()) {
            ExtUndoElement elt = findUndoElement();
            return elt.getUndoPresentationName();
        }
        return runUndoables();
    }

    @Override
    public synchronized String getRedoPresentationName() {
        if (canRedo()) {
            ExtUndoElement elt = findRedoElement();
            return elt.getRedoPresentationName();
        }
        return undoAll();
    }

    // Bracket functions

    /**
     * This method opens a new level in the nesting of undoable edits.
     */
    private void startUndoSequence(String entityTitle, String actionPresentation, Object userData) {
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "StartUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return;
        }

        // Inside a guard the start is ignored; the matching endUndo returns early on the same
        // guard, so the pair stays balanced.
        if (guardDepth >= 0) {
            return;
        }

        ExtCompoundEdit topEdit = null;
        if (nestingLevel < 0) // this is a 'top level' undo?
        {
            topEdit = this;
            Verify.check(StaticContainer.getCurrentContainer().undoManager == null, "Undo manager not null at start of top level sequence.");
            // Numbering of added elements restarts with each top-level sequence.
            updateCounter = 1; // Restart numbering on each first-level undo.

            nestingLevel = 0;
            touchedObjects.clear();
        } else {
            Verify.check(StaticContainer.getCurrentContainer().undoManager != null, "Undo manager is null at start of nested sequence.");
            topEdit = sequenceStack.lastElement().getEdit();
            nestingLevel++;
        }

        // Marks this manager as the one with the open sequence; describeConflict and
        // isSequenceActive depend on it.
        StaticContainer.getCurrentContainer().undoManager = this;
        ExtCompoundEdit newEdit = null;
        if (topEdit != null) {
            newEdit = new ExtCompoundEdit(entityTitle, actionPresentation, userData);
            newEdit.setManager(this);
        }

        sequenceMode = 1;
        sequenceStack.addElement(new SequenceData(sequenceMode, newEdit));

        // Invariant: the stack holds one entry per open level, so its size is always nestingLevel
        // + 1.
        Verify.check(sequenceStack.size() == nestingLevel + 1, "Level mismatch on startUndo");
    }

    private void startUndoByKey(String entityTitle, Object userData) {
        startUndoSequence(entityTitle, bundle.getString(entityTitle), userData);
    }

    private void startUndoFormatted(String entityTitle, String target, Object userObject) {
        startUndoSequence(entityTitle, MessageFormat.format(bundle.getString(entityTitle), target), userObject);
    }

    public void startUndoWithValue(String entityTitle, int userValue) {
        startUndoByKey(entityTitle, new Integer(userValue));
    }

    public void startUndoFormattedValue(String entityTitle, String target, int userValue) {
        startUndoFormatted(entityTitle, target, new Integer(userValue));
    }

    public void startUndo(String entityTitle) {
        startUndoByKey(entityTitle, null);
    }

    public void redoAll() {
        startUndoByKey("", null);
    }

    /**
     * This method will search the existing undo history for a coordinating undo-edit on the same
     * 'user object'.
     */
    private boolean tryStartExtendUndo(String matchTitle, Object matchData) {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return false;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "StartExtendUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return false;
        }

        ExtCompoundEdit matchEdit = null;
        // Inside a guard opened by an unmatched extend, nested extends only deepen the guard;
        // endExtendUndo undoes them one by one.
        if (guardDepth >= 0 && sequenceMode == 3) // If inside an edit-guard...
        {
            guardDepth++;
        } else if (guardDepth < 0) {
            sequenceMode = 2;

            if (nestingLevel < 0) // this is a 'top level' undo?
            {
                // Only the history before the marker is searched, newest first.
                matchEdit = findEdit(matchTitle, matchData);
                if (matchEdit != null) {
                    nestingLevel = 0;
                    touchedObjects.clear();
                    StaticContainer.getCurrentContainer().undoManager = this;
                    sequenceStack.addElement(new SequenceData(sequenceMode, matchEdit));

                    Verify.check(sequenceStack.size() == nestingLevel + 1, "Level mismatch on startExtendUndo");
                } else {
                    // No match at top level: nothing is recorded for this bracket, so a guard is
                    // opened and sequenceMode 3 marks it as closable by endExtendUndo.
                    guardDepth++;
                    sequenceMode = 3;
                }
            } else {
                Verify.check(StaticContainer.getCurrentContainer().undoManager != null, "Undo manager is null at start of nested sequence.");
                // Have a parent level, if that level has an edit yet...
                if (sequenceStack.lastElement().getEdit() != null) {
                    // A nested extend searches only within the edit of the enclosing level;
                    // without a match the level is pushed with a null edit and additions to it are
                    // dropped.
                    matchEdit = sequenceStack.lastElement().getEdit().findEdit(matchTitle, matchData);
                }
                nestingLevel++;

                sequenceStack.addElement(new SequenceData(sequenceMode, matchEdit));

                Verify.check(sequenceStack.size() == nestingLevel + 1, "Level mismatch on startExtendUndo");
            }
        }

        return matchEdit != null ? true : false;
    }

    public boolean startExtendUndo() {
        return tryStartExtendUndo(null, null);
    }

    /**
     * Clears the edit of the innermost level when it is a plain undo bracket; extend levels keep
     * their edits.
     */
    public void eraseUndo() {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "EraseUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return;
        }

        Verify.check(isSequenceActive(), "EraseUndo called outside of Undo sequence has no effect.");

        if (guardDepth < 0 && isSequenceActive()) {
            sequenceStack.lastElement().undoEdit();
        }
    }

    /** Takes back the changes of the undo being recorded. */
    public void undoUndo() {
        Verify.check(isSequenceActive(), "UndoUndo called outside of Undo sequence has no effect.");

        if (guardDepth < 0 && isSequenceActive()) {
            undoUndoBy(-1);
        }
    }

    /**
     * Undoes within the innermost open edit, or the history when no sequence is open, back to the
     * given mark. Ignored inside a guard or an extend level.
     */
    public void undoUndoBy(int count) {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "UndoUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return;
        }

        if (guardDepth >= 0) {
            return;
        }

        try {
            inUndoRedo = true;

            ExtCompoundEdit tempEdit = this;
            if (isSequenceActive()) {
                SequenceData sd = sequenceStack.lastElement();
                tempEdit = sd.getEdit();
                // If we are busy in an extend-Undo for matching, we
                // ignore this undo-undo request.
                if (sd.getMode() == 2) {
                    tempEdit = null;
                }
            }

            Verify.check(tempEdit != null, "UndoUndo called inside extend undo bracket is ignored.");

            // If all is copasetic, ... do the work
            if (tempEdit != null) {
                tempEdit.undoToMark(count);
            }
        } finally {
            inUndoRedo = false;
        }
    }

    /**
     * Undoes back to a mark through the base class, which sees only the entries already done; the
     * redo tail is lifted out first and put back afterwards in the same order.
     */
    @Override
    public int undoToMark(int count) {
        int undoCount = 0;

        // Everything from undoPosition to the end is the redo tail; removing at the same index
        // each time moves the whole tail, oldest first.
        Vector vec = new Vector();
        while (undoPosition < children.size()) {
            vec.add(children.remove(undoPosition));
        }

        undoCount = super.undoToMark(count);

        while (vec.size() > 0) {
            ((Vector) children).add(vec.remove(0));
        }

        // The base class undid undoCount entries, so the marker moves back by that many.
        undoPosition -= undoCount;

        // Once something was undone through a mark, the entries past the new position cannot be
        // redone, so they are disposed and the marker is left at the end.
        if (undoCount > 0) {
            discardRange(undoPosition, children.size() - 1);
            undoPosition = children.size();
        }

        return undoCount;
    }

    /**
     * Inside a sequence the current level is erased and the history is killed only when the
     * outermost bracket ends; outside, it is killed at once.
     */
    public void requestKillUndo() {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        if (isSequenceActive()) {
            eraseUndo();
            /*
             * The stacks are killed when the outermost sequence ends.
             */
            killPending = true;
        } else {
            killUndo(true);
        }
    }

    /**
     * Clears every open level from innermost outwards, disposes the whole history and leaves no
     * active manager and no guard.
     */
    private void killUndo(boolean assertOutOfSequence) {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "KillUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return;
        }

        Verify.check(!assertOutOfSequence || !isSequenceActive(), "Kill undo stacks called inside of top level start/end bracket.");

        while (nestingLevel >= 0) {
            sequenceStack.get(nestingLevel).undoEdit();
            sequenceStack.remove(nestingLevel);
            nestingLevel--;
        }
        sequenceMode = 0;
        clearStacks();

        nestingLevel = -1;
        StaticContainer.getCurrentContainer().undoManager = null;
        guardDepth = -1;
    }

    /**
     * Closes one plain bracket. The level's edit is added to its parent, or to the history at top
     * level, unless it is null or empty, or is a marked top-level edit.
     */
    public void endUndo() {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        if (StaticContainer.getCurrentContainer().undoManager != null
            && StaticContainer.getCurrentContainer().undoManager != this) {
            Verify.check(false,
                "EndUndo called for this undo manager while sequence already active on another. This instance disabled.");
            enabled = false;
            return;
        }

        if (guardDepth >= 0) {
            return;
        }

        Verify.check(sequenceMode != 2, "EndUndo doesn't match startExtendUndo");
        Verify.check(nestingLevel >= 0, "Too many endUndos");

        if (nestingLevel >= 0 && sequenceMode == 1) {
            // At level 0 the parent is the manager itself.
            SequenceData lastData = nestingLevel > 0 ? sequenceStack.get(nestingLevel - 1) : null;
            SequenceData newData = sequenceStack.lastElement();

            ExtCompoundEdit lastEdit = lastData != null ? lastData.getEdit() : this;
            ExtCompoundEdit newEdit = newData.getEdit();

            if (newEdit == null || newEdit.size() <= 0 || nestingLevel == 0 && newEdit.isMarked()
                || lastEdit == null) {

                /* This is OK. Will redo or undo to this point. */
            } else {
                lastEdit.addEdit(newEdit);
            }

            sequenceStack.remove(nestingLevel);
            nestingLevel--;
        }

        Verify.check(sequenceStack.size() == nestingLevel + 1, "Level mismatch on endUndo");

        // The enclosing level's mode becomes current again, so a plain bracket nested in an extend
        // bracket restores mode 2.
        if (nestingLevel >= 0) {
            sequenceMode = sequenceStack.lastElement().getMode();
        } else {
            sequenceStack.clear();
            sequenceMode = 0;
            touchedObjects.clear();
            StaticContainer.getCurrentContainer().undoManager = null;

            // A kill requested during the sequence runs only now that no level is open.
            if (killPending) {
                killUndo(true);
                killPending = false;
            }
        }
    }

    /**
     * Closes one extend bracket. Only the level is popped; the reused edit already lives in the
     * history, so nothing is added.
     */
    public void endExtendUndo() {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        if (StaticContainer.getCurrentContainer().undoManager != null
            && StaticContainer.getCurrentContainer().undoManager != this) {
            Verify.check(false,
                "EndExtendUndo called for this undo manager while sequence already active on another. This instance disabled.");
            enabled = false;
            return;
        }

        if (guardDepth >= 0) {
            // Only a guard opened by an unmatched extend-undo is closed here
            if (sequenceMode == 3) {
                guardDepth--;
                if (guardDepth < 0) {
                    sequenceMode = 0;
                }
            }
            return;
        }

        Verify.check(sequenceMode != 1, "EndExtendUndo doesn't match startUndo");
        Verify.check(nestingLevel >= 0, "Too many endExtendUndos");

        if (nestingLevel >= 0 && sequenceMode == 2) {
            sequenceStack.remove(nestingLevel);
            nestingLevel--;
        }

        Verify.check(sequenceStack.size() == nestingLevel + 1, "Level mismatch on endExtendUndo");

        if (nestingLevel >= 0) {
            sequenceMode = sequenceStack.lastElement().getMode();
        } else {
            sequenceStack.clear();
            sequenceMode = 0;
            touchedObjects.clear();
            StaticContainer.getCurrentContainer().undoManager = null;

            if (killPending) {
                killUndo(true);
                killPending = false;
            }
        }
    }

    /**
     * The undo/Redo item will change it's name to that which is passed in. Under extendundos or
     * extendredos, no name change occurs
     */
    private boolean changeBaseUndoName(String entityName, String entityValue) {
        boolean resp = false;
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return resp;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "BaseChangeUndoName called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return resp;
        }

        Verify.check(isSequenceActive(), "BaseChangeUndoName called outside of Undo sequence has no effect.");

        if (guardDepth < 0 && isSequenceActive()) {
            ExtCompoundEdit tempEdit = sequenceStack.lastElement().getEdit();
            if (sequenceMode != 2 && tempEdit != null) {
                tempEdit.setName(entityName);
                tempEdit.setDescription(entityValue);
                resp = true;
            }
        }

        return resp;
    }

    public boolean changeUndoName(String newEntity) {
        return changeBaseUndoName(newEntity, bundle.getString(newEntity));
    }

    public boolean changeUndoNameFormatted(String newEntity, String newValue) {
        return changeBaseUndoName(newEntity, MessageFormat.format(bundle.getString(newEntity), newValue));
    }


    /**
     * Only has an effect while the active manager has a sequence open; calls must be paired with
     * decrementGuard.
     */
    public static void incrementGuard() {
        if (getActiveManager() != null && getActiveManager().isSequenceActive()) {
            getActiveManager().guardDepth++;
        }
    }

    public static void decrementGuard() {
        if (getActiveManager() != null && getActiveManager().isSequenceActive()) {
            getActiveManager().guardDepth--;
        }
    }



    /*
     * Unwinds every open bracket of the active undo manager, erasing the edits of each level.
     */
    public static void unwindActiveUndo() {
        ExtUndoManager undoManager = ExtUndoManager.getActiveManager();

        if (undoManager != null && undoManager.isSequenceActive()) {
            undoManager.guardDepth = -1;
            while (undoManager.nestingLevel >= 0) {
                undoManager.eraseUndo();
                if (undoManager.sequenceMode == 2)
                    undoManager.endExtendUndo();
                else
                    undoManager.endUndo();
            }
        }
    }

    /**
     * Kills the active undo manager's sequence and stacks. Returns whether there was an active
     * undo manager.
     */
    public static boolean terminateActiveUndo() {
        // Reports the termination through Verify before killing, so the state is logged while it
        // still exists.
        boolean retValue = false;
        ExtUndoManager undoManager = ExtUndoManager.getActiveManager();

        if (undoManager != null) {
            String text = "" + undoManager;

            Verify.check(false,
                "Terminating active undo manager:\n" + text);

            undoManager.guardDepth = -1;
            undoManager.killUndo(false);
            retValue = true;
        }


        return retValue;
    }

    /**
     * Kills this manager's sequence and stacks. Returns whether this manager was the active one.
     */
    public boolean terminatePendingUndo() {
        boolean retValue = false;
        ExtUndoManager undoManager = ExtUndoManager.getActiveManager();

        if (undoManager == this) {
            String text = "" + this;

            Verify.check(false,
                "Terminating pending undo manager sequence:\n" + text);

            retValue = true;
        }

        guardDepth = -1;
        killUndo(false);
        killPending = false;

        return retValue;
    }

    /**
     * Adds a mark element to the edit of the open sequence, or to the history when no sequence
     * is open.
     */
    public void addMarkUndo(int message) {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "AddMarkUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return;
        }

        // Marks are not recorded under a guard or once a kill is pending.
        if (guardDepth >= 0 || killPending) {
            return;
        }

        ExtUndoElement newEdit = new ExtMarkUndo(message);
        newEdit.setManager(this);
        ExtCompoundEdit tempEdit = this;

        if (isSequenceActive())
            tempEdit = sequenceStack.lastElement().getEdit();

        newEdit.sequenceNumber = updateCounter++;
        if (sequenceMode == 2) {
            newEdit.sequenceNumber = -newEdit.sequenceNumber;
        }

        if (tempEdit != null) {
            tempEdit.addEdit(newEdit);
        }
    }

    /**
     * Removes a mark and keeps the undo position in front of the same redo element.
     */
    @Override
    public void removeMark(int mark) {
        if (guardDepth >= 0 || killPending) {
            return;
        }

        // The element that was next to redo is remembered so the marker can point in front of it
        // again after the mark is taken out of the list.
        ExtUndoElement saveElt = findRedoElement();

        super.removeMark(mark);

        undoPosition = -1;
        if (saveElt != null) {
            undoPosition = children.indexOf(saveElt);
        }
        // Without a redo element, or if it is no longer in the list, the marker goes to the end.
        if (undoPosition < 0) {
            undoPosition = children.size();
        }
    }


    /**
     * Adds an undoable to the edit of the currently open nested 'undo' sequence.
     */
    public boolean addUndo(ExtUndo undoItem) {
        boolean added = false;
        undoItem.setManager(this);

        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return added;
        }

        final String conflict = describeConflict();
        if (conflict != null) {
            Verify.check(false,
                "AddUndo called for this undo manager while sequence\n" + "already active on another. This instance disabled.\n" + conflict);
            enabled = false;
            return added;
        }

        if (guardDepth >= 0) {
            return added;
        }

        if (!isSequenceActive() || killPending) {
            return added;
        }

        ExtCompoundEdit topEdit = sequenceStack.lastElement().getEdit();


        ((ExtUndoElement) undoItem).sequenceNumber = updateCounter++;
        // Elements added in an extend level get negative sequence numbers, so they can be told
        // apart from the original ones.
        if (sequenceMode == 2) {
            ((ExtUndoElement) undoItem).sequenceNumber = -((ExtUndoElement) undoItem).sequenceNumber;
        }

        if (topEdit != null) {
            added = topEdit.addEdit(undoItem);
        }
        return added;
    }


    /**
     * This overridden method must operate differently after an undo: marks are inserted at the
     * current position; any other edit first discards the entries which have been 'undoed' but
     * not 'redoed', is then added to the end of the history, and the history is trimmed.
     */
    @Override
    public synchronized boolean addEdit(ExtUndoElement anEdit) {
        // A single step added while a sequence is open belongs to that sequence (its callers
        // record into the open sequence); only closed sequences and marks go into the history.
        if (anEdit instanceof ExtUndo && !anEdit.isMark() && isSequenceActive())
            return addUndo((ExtUndo) anEdit);
        // Mark elements go in at the undo position and do not discard the redo tail; any other
        // edit discards the tail first, then is appended and the history trimmed.
        anEdit.setManager(this);

        if (anEdit.isMark()) {
            super.children.insertElementAt(anEdit, undoPosition);
            undoPosition++;
        } else {
            // A new edit after an undo makes the undone entries unreachable, so they are disposed
            // here.
            discardRange(undoPosition, children.size() - 1);
            super.addEdit(anEdit);
            undoPosition = children.size();

            trimStack();
        }

        return true;
    }

    /**
     * This method will be used by nesting start-extendUndo operations to try and find the edit
     * which was performed for some entity already. It searches the undo history backwards until
     * it finds a match.
     */
    @Override
    public ExtCompoundEdit findEdit(String matchTitle, Object matchData) {
        ExtCompoundEdit tempEdit = null;

        for (int i = undoPosition - 1; i >= 0; i--) {
            ExtUndoElement tempElement = children.get(i);
            if (tempElement instanceof ExtCompoundEdit // If part of a compound...
            ) {// ...and it's entity match matches the guy
                tempEdit = ((ExtCompoundEdit) tempElement).findEdit(matchTitle, matchData);
                if (tempEdit != null) {
                    break; // break out of loop and return
                }
            }
        }

        return tempEdit;
    }

    /**
     * This is the start of the primary path into the activities of the manager.
     */
    @Override
    public void undo() {
        ExtUndoElement startElt = findUndoElement();
        undoTo(startElt);
    }

    /**
     * Undoes compound entries one by one until startElt has been undone or nothing more can be
     * undone; a null startElt does nothing.
     */
    public void undoTo(ExtUndoElement startElt) {
        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        if (startElt == null) {
            return;
        }

        CursorMgr.pushWaitCursor();
        // Raising the guard makes every bracket, addUndo and addMarkUndo call during the undo a
        // no-op, so the undo does not record new history.
        guardDepth++;

        try {
            ExtCompoundEdit tempEdit = null;
            ScalarArrayList intList = new ScalarArrayList();

            inUndoRedo = true;

            try {
                // Each pass takes the current nearest compound entry, so the loop walks backwards
                // through the history.
                do {
                    tempEdit = (ExtCompoundEdit) findUndoElement();
                    if (tempEdit != null) {
                        undoChecked(tempEdit);
                        if (sandbox != null) {
                            sandbox.getEditSupport().refresh();
                        }

                        Object tempObject = tempEdit.getUserObject();
                        if (sandbox != null) {
                            // With a sandbox each compound edit must carry an Integer user object;
                            // the values are collected and dispatched as updates after the loop.
                            Verify.checkStrict(tempObject instanceof Integer, "Wrong update type for Undo");
                            intList.addLong(((Integer) tempObject).intValue());
                        }
                    }
                } while (tempEdit != null && startElt != tempEdit && canUndoMore());
            }
            // Errors in the processing of an element are reported, and the updates below still run.
            catch (Throwable e) {
                String title = tempEdit == null ? "<null>" : tempEdit.getTitle();
                String desc = tempEdit == null ? "<null>" : tempEdit.getDescription();

                ErrorProcessing.reportWithContext(e, "Exception when undoing " + title + "(" + desc + ") sequence.");
            }

            if (sandbox != null) {
                for (int i = 0; i < intList.size(); i++) {
                    sandbox.getUpdateDispatcher().dispatch((Object) null, (int) intList.getLong(i));
                }
            } else if (report != null && report.getComponents() != null) {
                // Refresh every component of the report.
                ExtIterator iterator = report.getComponents().extIterator();
                iterator.rewind();
                while (iterator.hasNext()) {
                    ((ReportComponent) iterator.next()).refresh();
                }
            }
        }
        finally {
            inUndoRedo = false;
            guardDepth--;
            CursorMgr.popCursor();
        }
    }

    @Override
    public void redo() {
        ExtUndoElement startElt = findRedoElement();
        redoTo(startElt);
    }

    /**
     * Mirror of undoTo walking forwards: redoes compound entries until startElt has been redone.
     */
    public void redoTo(ExtUndoElement startElt) {

        // Guard: IF undo manager is disabled, go away.
        if (!StaticContainer.getCurrentContainer().undoEnabled || !enabled) {
            return;
        }

        if (startElt == null) {
            return;
        }

        CursorMgr.pushWaitCursor();
        // Raised for the same reason as in undoTo: edits issued during the redo are not recorded.
        guardDepth++;

        try {
            ExtCompoundEdit tempEdit = null;
            ScalarArrayList intList = new ScalarArrayList();

            inUndoRedo = true;

            try {
                do {
                    tempEdit = (ExtCompoundEdit) findRedoElement();
                    if (tempEdit != null) {
                        redoChecked(tempEdit);
                        if (sandbox != null) {
                            sandbox.getEditSupport().refresh();
                        }

                        Object tempObject = tempEdit.getUserObject();
                        if (sandbox != null) {
                            Verify.checkStrict(tempObject instanceof Integer, "Wrong update type for Undo");
                            intList.addLong(((Integer) tempObject).intValue());
                        }
                    }
                } while (tempEdit != null && startElt != tempEdit && canRedoMore());
            } catch (Throwable e) {
                String title = tempEdit == null ? "<null>" : tempEdit.getTitle();
                String desc = tempEdit == null ? "<null>" : tempEdit.getDescription();

                ErrorProcessing.reportWithContext(e, "Exception when redoing " + title + "(" + desc + ") sequence.");
            }

            if (sandbox != null) {
                for (int i = 0; i < intList.size(); i++) {
                    sandbox.getUpdateDispatcher().dispatch((Object) null, (int) intList.getLong(i));
                }
            } else if (report != null && report.getComponents() != null) {
                // Refresh every component of the report.
                ExtIterator iterator = report.getComponents().extIterator();
                iterator.rewind();
                while (iterator.hasNext()) {
                    ((ReportComponent) iterator.next()).refresh();
                }
            }
        } finally {
            inUndoRedo = false;
            guardDepth--;
            CursorMgr.popCursor();
        }
    }

    /**
     * Lists compound entries from the newest undoable back to the oldest; returns how many were
     * added.
     */
    public int fillUndoList(DefaultListModel listModel) {
        int retValue = 0;
        int pos = undoPosition - 1; // Next thing to undo
        int i;

            // Fill list with undoes
            if (pos >= 0) {
                for (i = pos; i >= 0; i--) {
                    ExtUndoElement tempElt = (ExtUndoElement) children.elementAt(i);
                if (tempElt.isCompound()) {
                    listModel.addElement(
                        new UndoList.UndoListElement(tempElt));
                    retValue++;
                }
            }
        }

        return retValue;
    }


    /**
     * Lists compound entries from the next redoable to the newest; returns how many were added.
     */
    public int fillRedoList(DefaultListModel listModel) {
        int retValue = 0;
        int pos = undoPosition;// Next thing to redo
        int i;

            // Fill list with redoes
            if (pos >= 0)
                for (i = pos; i < children.size(); i++) {
                    ExtUndoElement tempElt = children.elementAt(i);
                if (tempElt.isCompound()) {
                    listModel.addElement(
                        new UndoList.UndoListElement(tempElt));
                    retValue++;
                }
            }

        return retValue;
    }

    /**
     * True while a start/end bracket is open on this manager.
     */
    public boolean isSequenceActive() {
        return StaticContainer.getCurrentContainer().undoEnabled
            && enabled && StaticContainer.getCurrentContainer().undoManager != null && nestingLevel >= 0;
    }

    /**
     * Undo and redo from outside are refused while a sequence is open.
     */
    public boolean canUndoMore() {
        return StaticContainer.getCurrentContainer().undoEnabled
            && enabled && !isSequenceActive() && canUndo();
    }

    public boolean canRedoMore() {
        return StaticContainer.getCurrentContainer().undoEnabled
            && enabled && !isSequenceActive() && canRedo();
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    /**
     * The 'undoEnabled' value pertains to the whole current 'container instance'.
     */
    public static void setUndoEnabled(boolean enable) {
        StaticContainer.getCurrentContainer().undoEnabled = enable;
    }

    public static boolean isUndoEnabled() {
        return StaticContainer.getCurrentContainer().undoEnabled;
    }

    public static ExtUndoManager getActiveManager() {
        return StaticContainer.getCurrentContainer().undoManager;
    }

    /**
     * Event history and undo list stack code
     */
    public ExtUndoElement findUndoElement() {
        ExtUndoElement elem = null;
        int i = undoPosition;

        while (i > 0) {
            ExtUndoElement tempElt = (ExtUndoElement) children.elementAt(--i);
            if (tempElt.isCompound()) {
                elem = tempElt;
                break;
            }
        }

        return elem;
    }

    /**
     * Returns the first compound entry at or after the marker, skipping marks and plain entries;
     * null when there is none.
     */
    public ExtUndoElement findRedoElement() {
        ExtUndoElement elem = null;
        int cnt = children.size();
        int i = undoPosition;

        while (i < cnt) {
            ExtUndoElement tempElt = (ExtUndoElement) children.elementAt(i++);
            if (tempElt.isCompound()) {
                elem = tempElt;
                break;
            }
        }

        return elem;
    }

    /**
     * Can the indicated undo event be undone?
     */
    @Override
    public synchronized boolean canUndo() {
        ExtUndoElement event = findUndoElement();
        return event != null && event.canUndo();
    }

    @Override
    public synchronized boolean canRedo() {
        ExtUndoElement event = findRedoElement();
        return event != null && event.canRedo();
    }

    /**
     * Disposes every entry before replacing the vector, and resets the marker to an empty history.
     */
    private synchronized void clearStacks() {
        Enumeration e = children.elements();

        while (e.hasMoreElements()) {
            ((ExtUndoElement) e.nextElement()).disposeElement();
        }

        children = new Vector(maxStackSize);

        undoPosition = 0;
    }

    private synchronized void undoChecked(ExtUndoElement event) throws CannotUndoException {
        if (event == null) {
            throw new CannotUndoException();
        }

        undoUntil(event);
    }

    private synchronized void redoChecked(ExtUndoElement event) throws CannotRedoException {
        if (event == null) {
            throw new CannotRedoException();
        }

        redoUntil(event);
    }

    /**
     * Undoes history entries back to and including the given one.
     */
    public void undoUntil(ExtUndoElement event) throws CannotUndoException {
        ExtUndoElement tempEdit;
        boolean bound = false;
        while (!bound) {
            tempEdit = (ExtUndoElement) children.elementAt(undoPosition - 1);
            tempEdit.undo();
            undoPosition--;
            bound = tempEdit == event;
        }
    }

    /**
     * Redoes history entries up to and including the given one.
     */
    public void redoUntil(ExtUndoElement event) throws CannotRedoException {
        ExtUndoElement tempEdit;
        boolean bound = false;
        while (!bound) {
            tempEdit = (ExtUndoElement) children.elementAt(undoPosition);
            tempEdit.redo();
            undoPosition++;
            bound = tempEdit == event;
        }
    }


    /**
     * Disposes and removes the entries from start to end inclusive, last first so the lower
     * indices do not shift. Nothing happens when start > end, which lets callers pass an empty
     * range such as (size, size - 1).
     */
    private void discardRange(int start, int end) {
        if (start <= end) {
            for (int index = end; index >= start; index--) {
                children.elementAt(index).disposeElement();
                children.removeElementAt(index);
            }

            // A marker past the range moves back by the number removed; a marker inside the range
            // moves to start. Example: removing 3..5 with undoPosition 8 leaves 5; with
            // undoPosition 4 it leaves 3.
            if (undoPosition > end) {
                undoPosition -= (end - start + 1);
            } else if (undoPosition >= start) {
                undoPosition = start;
            }
        }
    }


    /**
     * Keeps at most maxStackSize entries in a window centred on the undo position. With
     * maxStackSize 100, 101 entries and undoPosition 101: trim 50 gives start 50 and end 150; the
     * window of 101 loses one at the start (51); end is past the last index, so both shift by 101
     * - 150 - 1 = -50 to start 1 and end 100; only entry 0 is discarded.
     */
    private void trimStack() {
        if (maxStackSize > 0) {
            int edits = children.size();
            if (edits > maxStackSize) {
                int trim = maxStackSize / 2;

                int start = undoPosition - 1 - trim;
                int end = undoPosition - 1 + trim;

                /*
                 * The kept range may not be larger than the maximum stack size.
                 */
                if (end - start + 1 > maxStackSize) {
                    // An even maxStackSize gives a window of maxStackSize + 1 entries, so the
                    // first index is dropped.
                    start++;
                }

                /*
                 * If the starting index is negative, right now, set it equal to zero, then adjust
                 * the end accordingly.
                 */
                if (start < 0) {
                    // A window running below zero is slid up; end grows by the amount start was
                    // negative.
                    end -= start;
                    start = 0;
                }

                /*
                 * If the end index is past the last edit, shift both indices down accordingly.
                 */
                if (end >= edits) {
                    // rotate is zero or negative here, moving the window down until end is the
                    // last index.
                    int rotate = edits - end - 1;
                    end += rotate;
                    start += rotate;
                }

                /*
                 * discard the last few, then the first few.
                 */
                discardRange(end + 1, edits - 1);
                discardRange(0, start - 1);
            }
        }
    }


    /**
     * Returns a description of both managers when another manager has a sequence open, otherwise
     * null.
     */
    private String describeConflict() {
        String retValue = null;
        ExtUndoManager activeManagerTemp = StaticContainer.getCurrentContainer().undoManager;

        if (activeManagerTemp != null && // If other manager active ...
            activeManagerTemp != this) // & they are not me ...
        {
            retValue = "===============================================\n"
                + "ID and Status for existing active undo manager:\n"
                + "===============================================\n" + activeManagerTemp
                + // (Do that describe thing again)
                "===============================================\n" + "     ID and Status for this undo manager:\n"
                + "===============================================\n" + this;
        }

        return retValue;
    }


    @Override
    public String toString() { // The state of the world, as usual
        String descrip = "UNDO Manager Identification: ";

        if (sandbox != null) {
            descrip += "Planner Undo\n";
        } else if (report != null) {
            descrip += "Reports Undo - Name: ";
            descrip += report.toString() + "\n";
        } else {
            descrip += "**Unidentified**\n";
        }

        if (undoPosition > 0) {
            descrip += "-----UNDO STACK: (read up)-----\n";
            descrip += describeStack(0, undoPosition - 1);
        }

        if (isSequenceActive()) {
            descrip += "-----UNDOs PENDING: (read up)-----\n";
            for (int i = 0; i < sequenceStack.size(); i++) {
                SequenceData data = sequenceStack.get(i);

                ExtCompoundEdit tempEdit = data.getEdit();
                if (tempEdit != null) {
                    ExtUndoElement lastElt = tempEdit.lastElement();
                    StaticContainer.getCurrentContainer().saving = lastElt == null ? true : false;
                    descrip += tempEdit.describe(i, tempEdit.getEntityName(), data.getMode());
                } else {
                    descrip += "" + i + "-";
                    for (int j = 0; j < i; j++) {
                        descrip += "  ";
                    }
                    descrip += "(Null sequence)\n";
                }
            }
        }

        if (undoPosition < children.size()) {
            descrip += "-----REDO STACK: (read down)-----\n";
            descrip += describeStack(undoPosition, -1);
        }

        descrip += "--------------\n";
        return descrip;
    }

    /**
     * A negative endIndex means up to the last entry. Entries before startIndex are skipped.
     */
    private String describeStack(int startIndex, int endIndex) {
        StaticContainer.getCurrentContainer().saving = false;
        String descrip = "";
        boolean skipping = startIndex > 0 ? true : false;

        if (endIndex < 0) {
            endIndex = children.size() - 1;
        }

        for (int i = 0; i < children.size() && i <= endIndex; i++) {
            ExtUndoElement tempEdit = (ExtUndoElement) children.get(i);
            if (!skipping || i == startIndex) {
                skipping = false;
                if (tempEdit instanceof ExtCompoundEdit) {
                    ExtCompoundEdit tempCom = (ExtCompoundEdit) tempEdit;
                    descrip += tempCom.describe(0, tempCom.getEntityName(), 1);
                }

                // Otherwise it has to be an ExtUndo
                else if (tempEdit instanceof ExtUndo) {
                    ExtUndo tempEvt = (ExtUndo) tempEdit;
                    descrip += "  " + tempEvt.getEntityName() + "\n";
                } else {
                    Verify.check(false, "Wrong class type in Undo history stack");
                }
            }
        }

        return descrip;
    }


    /**
     * Our members
     */
    // The internal size limit of this undo stack.
    private int maxStackSize;

    // The index of the NEXT undoable / redoable entry
    private int undoPosition = -1;

    // This is the vector which is going to hold stack points for each
    // nested level of an undo sequence which is in progress.
    // A startUndo tells the manager to add a Sequence to the head
    // of the stack. If there is no object (no edits made) during this
    // composite edit, it will be tossed out.
    private Vector<SequenceData> sequenceStack;

    // The number index of the level on which I must add my edit.
    private int nestingLevel;

    // This value will reflect the nature of the sequence currently active:
    // 0 inactive, 1 undo, 2 extend-undo, 3 guarding an unmatched extend-undo.
    private int sequenceMode;

    // This field is used to specify a ' no-op ' state of undo/redo
    // waiting to aid ' reset things ' which have strange state before
    // they issue an end-undo.
    // This way, results from a follow up refresh aren't saved up for
    // the previous extendUndo.
    private int guardDepth;

    // At the end of an undo sequence, we found that we would like
    // to get rid of the undo stacks altogether.
    // When the end of this sequence finally occurs, this value is
    // set and then the ' last' undo clears the stacks
    private boolean killPending = false;

    // This counter numbers each element added during a sequence.
    private int updateCounter = -1;

    // Objects collected for the current sequence; cleared when a sequence starts or ends.
    private HashSet<Object> touchedObjects;

    // The sandbox (project) this manager works for.
    private Sandbox sandbox;

    // If I'm working with a report instead of a project, this value
    // is the report whose components are refreshed after undo/redo.
    private MasterReport report;

    // a 'global-specific' flag to determine if this manager will handle any edits of this object
    // for the time being
    private boolean enabled = true;

    // Are we in the middle of an undo/redo sequence?
    private boolean inUndoRedo = false;

    /**
     * This private (undo) class is used to encapsulate the data used to 'describe' the state of
     * manager's 'nested undo operation' stack. When a start call is encountered, this stack is
     * appended with the mode of execution of the sequence (Undo or ExtendUndo).
     */
    private class SequenceData {
        private int mode;
        private ExtCompoundEdit edit;

        public SequenceData(int nMode, ExtCompoundEdit nEdit) {
            mode = nMode;
            edit = nEdit;
        }

        public int getMode() {
            return mode;
        }

        public ExtCompoundEdit getEdit() {
            return edit;
        }

        /**
         * Only plain undo levels are cleared; extend levels hold history edits, which are not
         * cleared here.
         */
        public boolean undoEdit() {
            if (edit != null && mode == 1) {
                edit.clear();
                return true;
            }
            return false;
        }
    }
}
