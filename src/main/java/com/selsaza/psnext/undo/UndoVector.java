/*
 * Wraps a Vector so that insert, add, remove and set record an undo item with the active
 * ExtUndoManager before changing it, only while that manager has a sequence active; the aliases
 * items, toList, getCount, removeAt and append route to the same methods. Undo items capture their
 * state when constructed and reach the live Vector through itemsOf, so their own changes are not
 * recorded. equals, hashCode and toString delegate to the wrapped Vector.
 */
package com.selsaza.psnext.undo;

import com.selsaza.psnext.util.Verify;

import java.util.Enumeration;
import java.util.Vector;

public class UndoVector {
	
	private Vector items = new Vector();

	public UndoVector() {
		super();
	}

	public UndoVector(int capacity) {
		super();
		items = new Vector(capacity);
	}
	
	public Vector getItems() {
		return items;
	}

	public void setItems(Vector items) {
		// Replaces the Vector without recording; pending undo items then act on the new one.
		this.items = items;
	}
	
	public Object elementAt(int index) {
		return items.elementAt(index);
	}

	public Enumeration enumerate() {
		return items.elements();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Another UndoVector is compared by its wrapped Vector; any other object is compared with
		// the wrapped Vector directly.
		if (obj instanceof UndoVector)
			return items.equals(((UndoVector) obj).items);
		return items.equals(obj);
	}

	public Object get(int index) {
		return items.get(index);
	}

	@Override
	public int hashCode() {
		// Uses the same wrapped Vector as equals, so two wrappers over equal contents have equal
		// hashes.
		return items.hashCode();
	}

	public int indexOf(Object elem) {
		return items.indexOf(elem);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return items.toString();
	}
	
	public void insert(int index, Object element) {
		// Records the given index before inserting; inserting x at 1 into [a,b] gives [a,x,b], and
		// undo removes index 1.
		recordInsert(index, element);
		items.add(index, element);
	}
	
	public boolean add(Object e) {
		// Recorded first so the item captures the pre-add size as the element's index.
		recordAdd(e);
		return items.add(e);
	}

	public Vector items() {
		return getItems();
	}

	public Vector toList() {
		return getItems();
	}

	public int getCount() {
		return size();
	}

	public Object removeAt(int index) {
		return remove(index);
	}

	public void append(Object e) {
		add(e);
	}

    public Object remove(int index) {
    	// With recording on, the element is read before removal so undo can put it back at the
    	// same index.
    	recordRemove(index);
    	return items.remove(index);
    }

    public Object set(int index, Object element) {
    	recordSet(index);
    	return items.set(index, element);
    }
    
    
	// -------------------------------------------------------------
	// Methods here are used by the Undo classes defined below
	// -------------------------------------------------------------
    
	private void recordInsert(int index, Object args) {
		if (ExtUndoManager.getActiveManager() != null && 
			ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoVectorAdd undoItem = new UndoVectorAdd(index, args);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}
	
	private void recordAdd(Object args) {
		if (ExtUndoManager.getActiveManager() != null && 
			ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoVectorAdd undoItem = new UndoVectorAdd(args);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}
	
	private void recordRemove(int index) {
		if (ExtUndoManager.getActiveManager() != null && 
			ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoVectorRemove undoItem = new UndoVectorRemove(index);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}
	
	private void recordSet(int index) {
		if (ExtUndoManager.getActiveManager() != null && 
			ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoVectorSet undoItem = new UndoVectorSet(index);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}

	// Never call the following methods from application code
	// These are needed by the classes defined below
	
	public static Vector itemsOf(UndoVector obj) {
		// Raw access for the undo classes, so their changes go around the record methods and are
		// not recorded again.
		return obj.items;
	}

	// -------------------------------------------------------------
	// Undo classes to implement Undo for Vectors
	// -------------------------------------------------------------

	class UndoVectorAdd extends ExtUndo {

		private int index;
		private Object element;

		public UndoVectorAdd(int index, Object elem) {
			super("Vector Add Index");
			this.index = index;
			element = elem;
		}

		public UndoVectorAdd(Object elem) {
			super("Vector Add At End");
			index = itemsOf(UndoVector.this).size();
			element = elem;
		}

		@Override
		public void undo() {
			super.undo();
			// Identity comparison: the element at index must be the very object added, which holds
			// when later steps were undone first.
			if (itemsOf(UndoVector.this).get(index) != element)
				Verify.check(false, "UndoVectorAdd error: Element to undo does not match that added" + "\n" + getManager().toString());
			itemsOf(UndoVector.this).remove(index);
		}

		@Override
		public void redo() {
			super.redo();
			itemsOf(UndoVector.this).add(index, element);
		}

	}

	class UndoVectorRemove extends ExtUndo {

		private int index;
		private Object removed;

		public UndoVectorRemove(int index) {
			super("Vector Remove");
			this.index = index;
			removed = itemsOf(UndoVector.this).get(index);
		}

		@Override
		public void undo() {
			super.undo();
			// Reinserts at the original index, shifting later elements up.
			itemsOf(UndoVector.this).add(index, removed);
		}

		@Override
		public void redo() {
			super.redo();
			if (itemsOf(UndoVector.this).get(index) != removed)
				Verify.check(false, "UndoVectorRemove error: Element to redo does not match that removed" + "\n" + getManager().toString());
			itemsOf(UndoVector.this).remove(index);
		}
	}

	class UndoVectorSet extends ExtUndo {
		
		private int index;
		private Object previous;

		public UndoVectorSet(int index) {
			super("Vector Set");
			this.index = index;
			previous = itemsOf(UndoVector.this).get(index);
		}
		
		private void swap() {
			// set returns the replaced value, so each swap restores the stored value and keeps the
			// current one for the next undo or redo.
			previous = itemsOf(UndoVector.this).set(index, previous);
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
	
	/** This catches-all the operations that can be done on the vector since it just makes a complete copy of the vectors data.
	 The overhead can be prohibitive if the vector is very large, so use sparingly.  Consider the precision needed
	before using this class.  **/
	 class UndoVectorAll extends ExtUndo {
		
		/**
		 * The snapshot is copied when the item is created, so it must be created before the Vector
		 * changes; cost grows with the Vector's size.
		 */
		private Vector snapshot = new Vector(itemsOf(UndoVector.this));
		 
		public UndoVector owner = UndoVector.this;
		  
		private void swap() {
			// Swap snapshot and items
			Vector tmp = new Vector(itemsOf(owner));
			// Refills the same Vector in place so the wrapped object keeps its identity; undo and
			// redo alternate the two contents.
			itemsOf(owner).clear();
			itemsOf(owner).addAll(snapshot);
			snapshot.clear();
			snapshot.addAll(tmp);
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
	
}
