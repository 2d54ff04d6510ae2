package com.selsaza.psnext.util;

/**
 * Utility class, which is a basic container
 *
 */
public class SimpleTypeContainer
{
	public Object value = null;
}
