package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Sandbox;

/**
 * A provider that can report the holder that keeps it, for memory management.
 */
public interface MemoryManagedFieldDataProvider extends FieldDataProvider {

	/**
	 * Provides the holder of this provider
	 *
	 * @param sandbox the calling sandbox
	 * @return the holder of this provider
	 */
	FieldDataProviderProvider getFDPHolder(Sandbox sandbox);

}
