/*
 * Supplies a sandbox and the current field data provider for an id.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;

/**
 * Interface FDPContextProvider
 */
public interface FDPContextProvider {
	Sandbox getSandbox();

	FieldDataProvider getCurrent(int id);

}
