/*
 * Wraps a Map so that put, remove and clear record an undo item with the active ExtUndoManager
 * before changing it, only while that manager has a sequence active. put and remove share one item
 * type that remembers whether the key was present and its value, while clear records a full copy.
 * Undo items reach the live map through mapOf, so their own changes are not recorded.
 */
package com.selsaza.psnext.undo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UndoHashMap {
	
	private Map map;
	
	public UndoHashMap() {
		super();
		map = new HashMap();
	}

	public UndoHashMap(Map injectedMap) {
		super();
		// Wraps the given map itself without copying, so changes through either reference are
		// shared.
		map = injectedMap;
	}

	public Map getMap() {
		return map;
	}

	/**
	 * Replaces the map without recording; pending undo items then act on the new map.
	 */
	public void setMap(HashMap map) {
		this.map = map;
	}
	
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}


	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Object get2(Object key) {
		return get(key);
	}

	public Object put2(Object key, Object value) {
		return put(key, value);
	}

	public Object remove2(Object key) {
		return remove(key);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}
	
	public void clear() {
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoMapAll undoItem = new UndoMapAll();
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}		
		map.clear();
		
	}
	
	public Object remove(Object key) {
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoMapEntry undoItem = new UndoMapEntry(key);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}
		return map.remove(key);		
	}
	
	public Object put(Object key, Object value) {
		if (ExtUndoManager.getActiveManager() != null && ExtUndoManager.getActiveManager().isSequenceActive()) {
			UndoMapEntry undoItem = new UndoMapEntry(key);
			ExtUndoManager.getActiveManager().addUndo(undoItem);
		}		
		return map.put(key, value);
	}
	
	public Set entries() {
		// Returns a live view; changes made through entries, keys or values bypass recording and
		// cannot be undone.
		return map.entrySet();
	}
	
	public Set keys() {
		return map.keySet();
	}
	
	public Collection values() {
		return map.values();
	}


	public static Map mapOf(UndoHashMap obj) {
		return obj.map;
	}
 
	class UndoMapEntry extends ExtUndo {

		private Object key;
		private Object value;
		private boolean existed;

		public UndoMapEntry(Object k) {
			super("Hash Map Single Entry");
			key = k;
			// containsKey separates an absent key from one mapped to null, so undo can remove the
			// key instead of putting null.
			existed = mapOf(UndoHashMap.this).containsKey(k);
			if (existed)
				value = mapOf(UndoHashMap.this).get(k);
			else
				value = null;
		}
		
		/**
		 * Example: with k absent, put(k,v) records existed=false; undo reads existedNow=true and
		 * valueNow=v, removes k and stores true/v; redo then puts v back and stores false.
		 */
		private void swap() {
			// Remember the current state of the entry
			boolean existedNow = mapOf(UndoHashMap.this).containsKey(key);
			Object valueNow = null;
			if (existedNow)
				valueNow = mapOf(UndoHashMap.this).get(key);
			
			// Restore the previous values/state of the object
			if (existed)
				mapOf(UndoHashMap.this).put(key, value);
			else 
				mapOf(UndoHashMap.this).remove(key);
			
			// Update the potential states in the object
			existed = existedNow;
			value = valueNow;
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
	
	// This catches-all the operations that can be done on the Map. The overhead can be prohibitive if the Map is very large,
	// so use sparingly. Consider the precision needed before using this class.
	class UndoMapAll extends ExtUndo {
		
		private HashMap snapshot;
		
		public UndoMapAll() {
			super("Hash Map All Data");
			// Copies every entry, so cost grows with the map size.
			snapshot = new HashMap(mapOf(UndoHashMap.this));
		}
		
		private void swap() {
			// Swap snapshot and items
			HashMap temp = new HashMap(mapOf(UndoHashMap.this));
			// Refills the same map in place, so an injected map keeps its identity and type.
			mapOf(UndoHashMap.this).clear();
			mapOf(UndoHashMap.this).putAll(snapshot);
			snapshot.clear();
			snapshot.putAll(temp);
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
