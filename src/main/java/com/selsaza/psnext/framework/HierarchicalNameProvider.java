/*
 * Declares naming access: a name, a substring, and lookup by ancestor name.
 */
package com.selsaza.psnext.framework;

public abstract interface HierarchicalNameProvider {

	public abstract String getName8();

	public abstract String substring(int start, int end);

	public abstract Object lookup(String ancestorName);

}
