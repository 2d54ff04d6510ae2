/*
 * Opens a popup list of undoable edits for a Sandbox's undo manager. applyEnabled enables a given
 * action when the manager can undo, and actionPerformed builds an UndoList over the manager with
 * the triggering event and a true flag. It differs from RedoActionList only in that flag, the
 * canUndo check and its keys.
 */
package com.selsaza.psnext.actions;

import com.selsaza.psnext.framework.Sandbox;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.undo.UndoList;
import com.selsaza.psnext.util.ExtAction;
import com.selsaza.psnext.util.ExtResourceBundle;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class UndoActionList extends ExtAction {

    static public ResourceBundle bundle = ExtResourceBundle.forBaseName("actions.UndoActionList");
    private Sandbox sandbox;

    public UndoActionList(final Sandbox sandbox) {
        super(bundle, "Undo1", "Show_undo_list", ImageUtil.loadMenuIcon("droparrow.png"), null);
        setResourceKey("UndoList");
        this.sandbox = sandbox;
        setPrimaryText("tbactionUndo");
    }

    @Override
    public void applyEnabled(ExtAction action) {
        action.setEnabled(sandbox.getUndoManager().canUndo());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selsaza.psnext.util.ExtAction#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // UndoList tracks an open popup statically, so a second click while any list is showing
        // does nothing instead of stacking another popup.
        if (!UndoList.isPopupOpen()) {
            final UndoList ul = new UndoList(sandbox.getUndoManager(), e, true);
            // A list that is not displayable is dropped without being shown.
            if (ul.isDisplayable()) {
                ul.showPopup();
            }
        }
    }
}
