package com.selsaza.psnext.undo;

import com.selsaza.psnext.util.Swapper;

/*
 * Implement a class to handle an Undo command that is a swap or involutory type of action. For example a flip transformation, or 
 * transpose or a swap of the position of two elements of data.
 */
public class UndoSwapper extends ExtUndo {

	public Swapper swapper = null;

	public UndoSwapper(String name, Swapper swapper) {
		super(name);
		this.swapper = swapper;
	}


	// The transformation can just be applied as-is to perform the Undo operation.
	@Override
	public void undo() {
		super.undo();
		swapper.swap();
	}

	// Applying the same swap again restores the changed state.
	@Override
	public void redo() {
		super.redo();
		swapper.swap();		
	}
	

}
