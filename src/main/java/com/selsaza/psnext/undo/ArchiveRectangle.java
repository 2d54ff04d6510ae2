/*
 * Saves a shape's bounding frame so an undo sequence can restore it. The static archive method
 * records a snapshot only while the active manager has a sequence running. Undo and redo each swap
 * the current frame with the saved one.
 */
package com.selsaza.psnext.undo;

import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

public class ArchiveRectangle extends ExtUndo {

    private RectangularShape shape;
    private Rectangle2D savedFrame;

    static public void archive(RectangularShape r, String name) {
        if (ExtUndoManager.getActiveManager() != null &&
                ExtUndoManager.getActiveManager().isSequenceActive()) 
            ExtUndoManager.getActiveManager().addUndo(
                    new ArchiveRectangle(r, name));
    }
    
    public ArchiveRectangle(RectangularShape r, String name) {
        super(name);
        shape = r;
        savedFrame = shape.getFrame();
    }


    private void swapFrame() {
        Rectangle2D tmp = shape.getFrame();
        shape.setFrame(savedFrame);
        // savedFrame is overwritten in place with the frame just replaced, so the next undo or
        // redo swaps back to it.
        savedFrame.setFrame(tmp);
    }

    @Override
    public void undo() {
        super.undo();
        swapFrame();
    }

    
    @Override
    public void redo() {
        super.redo();
        swapFrame();
    }

}
