/*
 * Chain operations a reference operator offers: loop detection, resolving a chain from a provider,
 * and the candidates of the last reference.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.util.ExtIterator;
import com.selsaza.psnext.util.Slot;

import java.util.ArrayList;

public interface ReferenceOperatorInterface {
	
	public boolean hasLoop(ArrayList chain);
	
	public Object evaluate(ArrayList chain, FieldSandbox sandbox, FieldDataProvider provider, Slot slot);
	
	public ExtIterator getIterator(ArrayList chain, FieldSandbox sandbox);
}
