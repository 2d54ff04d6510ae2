/*
 * Saves the element references of a list so an undo sequence can put them back. The static archive
 * method records a snapshot only while the active manager has a sequence running. Undo and redo
 * each swap the live elements with the saved copy, so repeated calls alternate between the two
 * states.
 */
package com.selsaza.psnext.undo;

import com.selsaza.psnext.util.Verify;

import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class ArchiveList extends ExtUndo {
    private List items;
    private Vector savedItems; 

    static public void archive(List list, String name) {
        if (ExtUndoManager.getActiveManager() != null &&
        ExtUndoManager.getActiveManager().isSequenceActive()) 
            ExtUndoManager.getActiveManager().addUndo(new ArchiveList(list, name));
    }
    
    public ArchiveList(List list, String name) {
        super(name);
        items = list;
        // Stores references in list order. Only replacements at existing positions can be
        // reversed, because the list has to keep the size it had when the snapshot was taken.
        savedItems = new Vector(list.size());
        for (ListIterator i = list.listIterator(); i.hasNext(); ) {
            Object o = i.next();
            savedItems.add(o);
        }
    }

    private void swapContents() {
        Verify.expect(savedItems.size() == items.size(),"ArchiveList error: Mismatch in size of saved vs current list");
        for (ListIterator i = items.listIterator(),j = savedItems.listIterator();
        j.hasNext() && i.hasNext(); ) {
            Object tmp = i.next();
            i.set(j.next());
            j.set(tmp);
        }
    }

    @Override
    public void undo() {
        super.undo();
        swapContents();
    }
    
    @Override
    public void redo() {
        super.redo();
        swapContents();
    }

}
