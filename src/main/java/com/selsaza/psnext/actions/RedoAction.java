/*
 * Redoes the last undone edit in a Sandbox's undo manager. applyEnabled copies the manager's redo
 * state onto an action: enabled when canRedo is true, with its menu text and short description set
 * to the redo presentation name. actionPerformed calls redo on that same manager, so both methods
 * reach it through the sandbox given at construction.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RedoAction extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.RedoAction");
    /**
     * Kept for the life of the action; every call goes through it to the undo manager.
     */
    private Sandbox sandbox;

    public RedoAction(final Sandbox sandbox) {
        super(bundle, "Redo_ctrlY", "Redo_last_operation", ImageUtil.loadMenuIcon("redo.png"), null);
        setResourceKey("Redo");
        this.sandbox = sandbox;
        setPrimaryText("tbactionRedo");
    }

    @Override
    public void applyEnabled(ExtAction action) {
        // Writes to the passed action rather than to this one and reads the manager on each call,
        // so the shown text is current only as of the last call.
        action.setEnabled(sandbox.getUndoManager().canRedo());
        action.setMenuText(sandbox.getUndoManager().getRedoPresentationName());
        action.setShortDescription(sandbox.getUndoManager().getRedoPresentationName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        sandbox.getUndoManager().redo();
    }
}
