/*
 * Wraps an ArrayList so that add, set, remove, clear and sort record an undo item with the active
 * ExtUndoManager before changing the list, but only while that manager has a sequence active. Each
 * undo item is an inner class that captures the state it needs when it is constructed, so
 * recording must come before the change. Undo and redo reach the live list through itemsOf each
 * time they run, so they act on whatever list setItems last installed. Reads pass straight through
 * and record nothing.
 */
package com.selsaza.psnext.undo;

import com.selsaza.psnext.util.Verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class UndoArrayList {
	
	private ArrayList items = new ArrayList();

	public UndoArrayList() {
		super();
	}

	public UndoArrayList(Collection c) {
		super();
		// Copies the collection, so later changes to c are neither seen nor recorded.
		items = new ArrayList(c);
	}
	
	public UndoArrayList(int capacity) {
		super();
		items = new ArrayList(capacity);
	}

	public ArrayList getItems() {
		return items;
	}

	/**
	 * Replaces the wrapped list without recording anything; pending undo items will then operate
	 * on the new list.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}

	public boolean contains(Object elem) {
		return items.contains(elem);
	}

	public Object get(int index) {
		return items.get(index);
	}

	public Object get4(int index) {
		return get(index);
	}

	public int indexOf(Object elem) {
		return items.indexOf(elem);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size5() {
		return size();
	}

	public int size() {
		return items.size();
	}

	public Object[] toArray(Object[] a) {
		return items.toArray(a);
	}

	public boolean add(Object e) {
		// Recorded before the add so the item captures the pre-add size as the element's index;
		// for a list of 3, the element lands at index 3 and undo removes index 3.
		recordAdd(e);
		return items.add(e);
	}

	public boolean add5(Object e) {
		return add(e);
	}

	public void clear() {
		// The snapshot must be taken while the data still exists; clearing first would make undo
		// restore an empty list.
		recordClear();
		items.clear();
	}

    public Object remove(int index) {
		// When recording is on, the element at index is read before removal; an out-of-range index
		// throws from that read before the list is touched.
		recordRemove(index);
        return items.remove(index);
    }

    public Object set(int index, Object element) {
    	recordSet(index);
    	return items.set(index, element);
    }
    
    public void sort() {
    	// Each element is written back through set() so every change is recorded for undo
    	Object[] temp = items.toArray();
    	// Uses natural ordering, so every element must be Comparable to the others; each set below
    	// records its own item, so sorting n elements adds n Set steps.
    	Arrays.sort(temp);
    	for (int i = 0; i < temp.length; i++)
    		set(i, temp[i]);
    }
        
	// -------------------------------------------------------------
	// Methods here are used by the Undo classes defined below
	// -------------------------------------------------------------
    
    private void recordClear() {
		// Records only while a manager exists and has a sequence active; otherwise the change
		// still happens but cannot be undone. Every record method uses this same gate.
		if (ExtUndoManager.getActiveManager() != null && 
		    ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoArrayListAll undoItem = new UndoArrayListAll();
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
    }
    
	private void recordAdd(Object elem) {
		if (ExtUndoManager.getActiveManager() != null && 
		    ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoArrayListAdd undoItem = new UndoArrayListAdd(elem);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}
	
	
	private void recordRemove(int index) {
		if (ExtUndoManager.getActiveManager() != null && 
		    ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoArrayListRemove undoItem = new UndoArrayListRemove(index);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}
	
	private void recordSet(int index) {
		if (ExtUndoManager.getActiveManager() != null && 
		    ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoArrayListSet undoItem = new UndoArrayListSet(index);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
	}
	
	// Never call the following methods from application code
	// These are needed by the classes defined below
	
	public static ArrayList itemsOf(UndoArrayList obj) {
		// Gives the inner undo classes the raw list, so their own changes go around the record
		// methods and are not recorded again.
		return obj.items;
	}
	

	// -------------------------------------------------------------
	// Undo classes to implement Undo for Array Lists
	// -------------------------------------------------------------
	
	class UndoArrayListAdd extends ExtUndo {

		private int index;
		private Object element;

		public UndoArrayListAdd(Object elem) {
			super("Array List Add At End");
			// Taken before the element is appended, so it equals the index the element will
			// occupy.
			index = itemsOf(UndoArrayList.this).size();
			element = elem;
		}

		@Override
		public void undo() {
			super.undo();
			// Compares by identity, not equals, so the item at index must be the very object
			// added; that holds when later steps were undone first.
			if (itemsOf(UndoArrayList.this).get(index) != element)
				Verify.check(false, "UndoArrayListAdd error: Element to undo does not match that added" + "\n" + getManager().toString());
			itemsOf(UndoArrayList.this).remove(index);
		}

		@Override
		public void redo() {
			super.redo();
			itemsOf(UndoArrayList.this).add(index, element);
		}

	}

	class UndoArrayListRemove extends ExtUndo {

		private int index;
		private Object removed;

		public UndoArrayListRemove(int index) {
			super("Array List Remove");
			this.index = index;
			removed = itemsOf(UndoArrayList.this).get(index);
		}

		@Override
		public void undo() {
			super.undo();
			itemsOf(UndoArrayList.this).add(index, removed);
		}

		@Override
		public void redo() {
			super.redo();
			if (itemsOf(UndoArrayList.this).get(index) != removed)
				Verify.check(false, "UndoArrayListRemove error: Element to redo does not match that removed" + "\n" + getManager().toString());
			itemsOf(UndoArrayList.this).remove(index);
		}
	}
	
	class UndoArrayListSet extends ExtUndo {
		
		private int index;
		private Object previous;

		public UndoArrayListSet(int index) {
			super("Array List Set");
			this.index = index;
			previous = itemsOf(UndoArrayList.this).get(index);
		}
		
		private void swap() {
			// set returns the value it replaced, so one call restores the stored value and keeps
			// the current one: for [a] set to b, undo puts a back and holds b, redo puts b back
			// and holds a.
			previous = itemsOf(UndoArrayList.this).set(index, previous);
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
	
	/** 
	* This catches-all the operations that can be done on the ArrayList since it just makes a complete copy of the ArrayList's data
	* The overhead can be prohibitive if the ArrayList is very large, so use sparingly.  
	* Consider the precision needed before using this class.
	*/ 
	 class UndoArrayListAll extends ExtUndo {
		
		private ArrayList snapshot;
		

		public UndoArrayListAll() {
			super("Array List All Data");
			// Copies the full contents, so time and memory grow with the list size.
			snapshot = new ArrayList(itemsOf(UndoArrayList.this));
		}
		
		private void swap() {
			// Swap snapshot and items
			ArrayList temp = new ArrayList(itemsOf(UndoArrayList.this));
			// Contents are replaced in place, so the wrapped list object stays the same for
			// callers holding getItems; snapshot [a,b] with list [] becomes list [a,b] and
			// snapshot [] on undo, and back on redo.
			itemsOf(UndoArrayList.this).clear();
			itemsOf(UndoArrayList.this).addAll(snapshot);
			snapshot.clear();
			snapshot.addAll(temp);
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
