/*
 * Adds looking up the Resource itself, within a given Sandbox, to the id.
 */
package com.selsaza.psnext.fieldengine;

import com.selsaza.psnext.framework.Resource;
import com.selsaza.psnext.framework.Sandbox;

public interface ResourceProvider extends ResIDProvider {
	public Resource getResource(Sandbox sandbox);
}
