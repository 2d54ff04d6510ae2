package com.selsaza.psnext.undo;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Base of the undo tree; undo and redo only check the active flag, and subclasses do the actual
 * work after calling super.
 */
public abstract class ExtUndoElement {
	
	private String label;
	public int sequenceNumber;
	public boolean active;
	private ExtUndoManager manager; 
	
	//  Construct an undoable with an empty name.
	public ExtUndoElement() {
		this("");
	}
	
	/**  Construct an undoable with a (one-word) name used in the user interface
	 *  to indicate what sort of action is undoable.
	 */
	public ExtUndoElement(String name) {
		// -1 means no sequence number has been assigned yet.
		sequenceNumber = -1;
		active = true;
		manager = null;
		this.label = name;
	}
	
	/**
	 * Throws when the element is inactive; the same flag governs both directions, so there is no
	 * undone/redone state tracking here.
	 */
	public void undo() throws CannotUndoException {
		if (!canUndo()) {
			throw new CannotUndoException();
		}
	}
	
	public void redo() throws CannotRedoException {
		if (!canRedo()) {
			throw new CannotRedoException();
		}
	}
	
	public abstract boolean isCompound();
	public abstract void dispose2();
	
	public synchronized boolean canUndo() {
		return active;
	}
	
	public synchronized boolean canRedo() {
		return active;
	}
	
	public abstract boolean isMarked();
	public abstract boolean isExtended();
	public boolean isMark() { return false; }
	public int getMarkNumber() { return -1; }
	public void setManager(ExtUndoManager m) { manager = m; }
	public ExtUndoManager getManager() { return manager; }
	public String getName5() { return label; }
	/** The name of the thing the element undoes (its name, as subclasses give it). */
	public String getEntityName() { return getName5(); }
	public void disposeElement() { dispose2(); }
	public abstract String getUndoPresentationName();
	public abstract String getRedoPresentationName();

}
