package com.selsaza.psnext.undo;

/*
 * This class implements the undoing as a generalized Object edit action. In order to allow the edits to be undone, a ObjectChanger callback is needed to perform the the actions.
 *
 * The UndoObjectEdit command is created before any changes are made, with a saved copy of the unaltered data.
 *
 * Upon Undo or redo, the data is restored to either the value in the Edit Command constructor or to the remembered value during the last undo.
 *
 * Only the thing being changed needs to be remembered to restore it. The index lets a single ObjectChanger handle several different fields.
 */
public class UndoObjectEdit extends ExtUndo {
	
	// Callback used to read and write the edited value
	public interface ObjectChanger {
		public Object get(int index);
		public void set(int index, Object value);
	}

	
	// Hold a reference to the changer callback containing the user defined methods to actually undo and redo
	public ObjectChanger changer = null;
	
	// Remember the previous value of the thing being edited.
	public Object value = null;
	
	// Index of the item being edited, passed to the changer
	public int index = 0;
	
	public UndoObjectEdit(ObjectChanger changer, String name) {
		this(changer, name, 0);
	}
	
	public UndoObjectEdit(ObjectChanger changer, String name, int index) {
		super(name);
		this.changer = changer;
		// Must be constructed before the edit so that get returns the old value.
		this.value = changer.get(index);
		this.index = index;
	}
	
	private void swap() {
		// Reads the live value before overwriting it, so alternating undo and redo keeps
		// exchanging the two values.
		Object tmp = changer.get(index);
		changer.set(index, value);
		value = tmp;
	}


	@Override
	public void undo() {
		super.undo();
		swap();
	}

	@Override
	public void redo() {
		super.redo();
		swap();
	}
}
