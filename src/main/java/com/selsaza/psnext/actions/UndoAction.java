/*
 * Undoes the last edit in a Sandbox's undo manager. applyEnabled copies the manager's undo state
 * onto an action: enabled when canUndo is true, with its menu text and short description set to
 * the undo presentation name. actionPerformed calls undo on that same manager, mirroring
 * RedoAction with the undo methods.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class UndoAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.UndoAction");
    /**
     * Kept for the life of the action; every call goes through it to the undo manager.
     */
    private Sandbox sandbox;

    public UndoAction(final Sandbox sandbox) {
        super(bundle, "Undo_ctrlZ", "Undo_last_operation", ImageUtil.loadMenuIcon("undo.png"), null);
        setResourceKey("Undo");
        this.sandbox = sandbox;
        setPrimaryText("tbactionUndo");
    }

    @Override
    public void applyEnabled(ExtAction action) {
        // Writes to the passed action rather than to this one and reads the manager on each call,
        // so the shown text is current only as of the last call.
        action.setEnabled(sandbox.getUndoManager().canUndo());
        action.setMenuText(sandbox.getUndoManager().getUndoPresentationName());
        action.setShortDescription(sandbox.getUndoManager().getUndoPresentationName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        sandbox.getUndoManager().undo();
    }
}
