/*
 * Exposes, as a long, the resource id of an object that carries one.
 */
package com.selsaza.psnext.fieldengine;

public interface ResIDProvider {
	public long getResourceId();
}
