/*
 * Leaf undo element whose undo and redo do nothing beyond the base active check. marked and
 * extended start false and are only switched on by mark and setExtended. A compound stores
 * extended elements in its deferred list, not among its children, and getKind 1 makes one pending
 * there.
 */
package com.selsaza.psnext.undo;

public class ExtUndo extends ExtUndoElement {

	private boolean marked;
	private boolean extended;
	
	public ExtUndo() {
		this("");
	}
	
	public ExtUndo(String s) {
		super(s);
		marked = false;
		extended = false;
	}
	
	@Override
	public boolean isCompound() { return false; }
	
	@Override
	public void undo() {
		super.undo();
	}
	
	@Override
	public void redo() {
		super.redo();
	} 
	
	public void applyPending() { return; }
	
	public int getKind() { return 0; }

	@Override
	public void dispose2() { return; }
	
	@Override
	public boolean isMarked() { return marked; }

	public void mark() { marked = true; }
	
	@Override
	public boolean isExtended() { return extended; }
	
	public void setExtended() { extended = true; }

	@Override
	public String getUndoPresentationName() {
		return ExtUndoManager.undoLabel();
	}

	@Override
	public String getRedoPresentationName() {
		return ExtUndoManager.redoLabel();
	}

}
