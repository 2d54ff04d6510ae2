/*
 * A plugin that names a component by id and name and applies links.
 */
package com.selsaza.psnext.framework;

import com.selsaza.psnext.util.LinkData;

public interface ComponentPlugin extends Plugin 
{	
	String getComponentId();
	String getComponentName();
	
	void applyLink(LinkData link);
}
