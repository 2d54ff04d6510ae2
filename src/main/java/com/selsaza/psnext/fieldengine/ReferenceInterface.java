package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

/**
 * Contract for a link in a dot-operator chain: it resolves one provider to a single target or to
 * an iterator.
 */
public interface ReferenceInterface {
	public boolean isLoop();
	
	public Object resolve2(FieldSandbox sandbox, FieldDataProvider provider, Slot slot);
	
	public ExtIterator getIterator(FieldSandbox sandbox);

	/**
	 * @return the kind of object the reference leads to; 0 for a reference of no particular
	 *         kind (a field that refers to organizations tells it by returning its own value)
	 */
	public default int getReferenceType() {
		return 0;
	}
	
	/**
	 * A reference whose candidates carry relationships of their own; Mutable is a marker for one
	 * that may also be changed.
	 */
	public interface WithRelationships extends ReferenceInterface {		
	/**
	 * Starts a fresh relationship list for this reference in the sandbox.
	 *
	 * @return the reference itself
	 */
	public Object newRelationships(FieldSandbox sandbox);

	public interface Mutable extends WithRelationships {};
	};
	
}
