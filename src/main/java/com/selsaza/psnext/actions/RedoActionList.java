/*
 * Opens a popup list of redoable edits for a Sandbox's undo manager. applyEnabled enables a given
 * action when the manager can redo, and actionPerformed builds an UndoList over the manager with
 * the triggering event and a false flag. It differs from UndoActionList only in that flag, the
 * canRedo check and its keys.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.undo.UndoList;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class RedoActionList extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.RedoActionList");
    private Sandbox sandbox;

    public RedoActionList(Sandbox sandbox) {
        super(bundle, "Redo1", "Show_redo_list", ImageUtil.loadMenuIcon("droparrow.png"), null);
        setResourceKey("RedoList");
        this.sandbox = sandbox;
        setPrimaryText("tbactionRedo");
    }

    @Override
    public void applyEnabled(ExtAction action) {
        action.setEnabled(sandbox.getUndoManager().canRedo());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // UndoList tracks an open popup statically, so a second click while any list is showing
        // does nothing instead of stacking another popup.
        if (!UndoList.isPopupOpen()) {
            final UndoList ul = new UndoList(sandbox.getUndoManager(), e, false);
            // A list that is not displayable is dropped without being shown.
            if (ul.isDisplayable()) {
                ul.showPopup();
            }
        }
    }
}
