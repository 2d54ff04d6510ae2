/*
 * Funnels many synonymous begin, end, commit, cancel and abort calls into a few calls on the
 * inherited undo manager. Every begin or start variant goes to open, and every end, commit or stop
 * variant goes to close. The cancel and discard variants erase what was recorded, and the abort
 * and rollback variants undo it. A depth counter tracks the open levels for isInTransaction, so
 * each begin needs exactly one closing call; cancel and abort leave the level open and still need
 * their end call.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.undo.ExtUndoManager;

/**
 * The sandbox's undo manager. Its callers open and close undoable edits under several names (edit, operation,
 * transaction, action, step ...): each opens or closes one undo sequence of the manager.
 */
public class SandboxEditSupport extends ExtUndoManager {
    private static final long serialVersionUID = 1L;

    /**
     * Count of open undo levels, raised by open and lowered by close; isInTransaction reports
     * whether it is above zero.
     */
    private int depth;
    private int mark;

    public SandboxEditSupport(Sandbox sandbox) {
        super(sandbox);
    }

    private void open(String title, String target, int value) {
        depth++;
        // A non-null target selects the formatted start, which receives title, target and value;
        // otherwise a plain start gets only title and value.
        if (target != null)
            startUndoFormattedValue(title, target, value);
        else
            startUndoWithValue(title, value);
    }

    private void close() {
        // Keeps depth from going below zero when an end call comes with no level open; endUndo is
        // still called in that case.
        if (depth > 0)
            depth--;
        endUndo();
    }

    /**
     * Drops what the open level recorded; the level stays open, for the end call its callers
     * always make next.
     */
    private void drop() {
        eraseUndo();
    }

    /** Takes back the changes the open level recorded; the level stays open until its end call. */
    private void rollBack() {
        undoUndo();
    }

    public void abort() {
        rollBack();
    }

    public void abortOperation() {
        rollBack();
    }

    public void begin() {
        open("", null, 0);
    }

    public void begin(String title, int value) {
        open(title, null, value);
    }

    public void beginAction(String title, int value) {
        open(title, null, value);
    }

    public void beginChange(String title, int value) {
        open(title, null, value);
    }

    public void beginCompoundEdit(String title, int value) {
        open(title, null, value);
    }

    public void beginEdit(String title, String target, int value) {
        open(title, target, value);
    }

    public void beginEdit(String title, int value) {
        open(title, null, value);
    }

    public void beginEdit(int value) {
        open("", null, value);
    }

    public void beginOperation(String title, String target, int value) {
        open(title, target, value);
    }

    public void beginOperation(String title, int value) {
        open(title, null, value);
    }

    public void beginSequence(String title, int value) {
        open(title, null, value);
    }

    public void beginStep(String title, int value) {
        open(title, null, value);
    }

    public void beginTransaction(String title, String target, int value) {
        open(title, target, value);
    }

    public void beginTransaction(String title, int value) {
        open(title, null, value);
    }

    public void beginUndoItem(String title, int value) {
        open(title, null, value);
    }

    public void cancel() {
        drop();
    }

    public void cancelEdit() {
        drop();
    }

    public void cancelOperation() {
        drop();
    }

    public void cancelSequence() {
        drop();
    }

    public void cancelUndoGroup() {
        drop();
    }

    public void clearSteps() {
        // Clears through requestKillUndo, the same call reset makes; depth is left as it is.
        requestKillUndo();
    }

    public void commit() {
        close();
    }

    public void commitEdits() {
        // Unlike commit, this closes only while the manager reports an active sequence, so calling
        // it with none open does nothing.
        if (isSequenceActive())
            close();
    }

    public void commitStep() {
        close();
    }

    public void discardEdit() {
        drop();
    }

    public void end() {
        close();
    }

    public void endAction() {
        close();
    }

    public void endChange() {
        close();
    }

    public void endCompoundEdit() {
        close();
    }

    public void endEdit() {
        close();
    }

    public void endOperation() {
        close();
    }

    public void endSequence() {
        close();
    }

    public void endStep() {
        close();
    }

    public void endTransaction() {
        close();
    }

    public void endUndoGroup() {
        close();
    }

    public void endUndoItem() {
        close();
    }

    public boolean isInTransaction() {
        return depth > 0;
    }

    public void reset() {
        requestKillUndo();
    }

    public void revertToMark(int mark) {
        undoToMark(mark);
    }

    public void rollback() {
        rollBack();
    }

    public void setEditName(String name) {
        changeUndoName(name);
    }

    public void setMark(int mark) {
        this.mark = mark;
        // Besides storing the mark, hands it to addMarkUndo; revertToMark passes its own argument
        // to undoToMark rather than this field.
        addMarkUndo(mark);
    }

    public void startCellEdit(String title, String target, int value) {
        open(title, target, value);
    }

    public void startEdit() {
        open("", null, 0);
    }

    public void startUndoGroup(String title, int value) {
        open(title, null, value);
    }

    public void stopEditing() {
        close();
    }

    public void undoEdit(int count) {
        undoUndoBy(count);
    }

}
