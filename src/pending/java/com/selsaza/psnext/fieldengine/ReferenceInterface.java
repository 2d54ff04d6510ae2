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
	 * Marker subinterfaces; they add no methods.
	 */
	public interface WithRelationships extends ReferenceInterface {		
	public interface Mutable extends WithRelationships {};
	};
	
}
