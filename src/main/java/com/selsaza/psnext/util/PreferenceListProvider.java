/*
 * Marker interface that declares no methods.
 */
package com.selsaza.psnext.util;

public interface PreferenceListProvider
{
}
